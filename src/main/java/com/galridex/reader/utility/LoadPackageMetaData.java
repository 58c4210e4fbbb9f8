/*
 * Builds a PackageEntity for a store item in the background, then opens the package detail screen
 * with it. onPreExecute shows a spinner that cannot be cancelled. doInBackground copies the book's
 * fields into the entity and adds book, assessment and video counts from the package description
 * endpoint. onPostExecute dismisses the spinner and starts StorePackageDetailActivity with the
 * entity as the PACKAGE_ENTITY extra.
 */
package com.galridex.reader.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadPackageMetaData extends AsyncTask<BookEntity, Void, PackageEntity>
{
    private ProgressDialog mProgressDialog;
    private Context mContext;

    /**
     * Starts with an empty body and NULL_STATUS_CODE and keeps them when the request throws, so
     * the status check below decides whether parsing happens.
     */
    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

    public LoadPackageMetaData(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage("Loading Package Details...");
        }

        if (!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
    }

    @Override
    protected PackageEntity doInBackground(BookEntity... params)
    {
        // Only the first argument is used; the task needs at least one BookEntity.
        BookEntity bookEntity = params[0];
        PackageEntity pe = new PackageEntity() ;

        pe.setPackageId(bookEntity.getBookId());
        pe.setPackageTitle(bookEntity.getTitle());
        pe.setPublisher(bookEntity.getPublisher());
        pe.setPrice(bookEntity.getPrice());
        pe.setMrp(bookEntity.getMrp());
        pe.setDiscount(bookEntity.getDiscount());
        pe.setDescription(bookEntity.getDescription());
        pe.setThumbnailUrl(bookEntity.getThumbnailUrl());
        pe.setPackageObject(bookEntity.getBookJsonObject());
        pe.setWebUrlId(bookEntity.getWebUrlId());

        Map<String, String> mInputMap = new HashMap<String, String>();
        try
        {
            // The package is looked up by its web URL id, not its book id, and no query parameters
            // are sent.
            response = ApiClient.doGetRequest("packages/description/" + bookEntity.getWebUrlId(), mInputMap);
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }catch (IOException e)
        {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200)
        {
            try
            {
                JSONObject mJsonObj  = new JSONObject(response.getResponse());
                // getString throws when a key is absent: a missing bookcount skips the other two
                // counts, and a missing assessmentcount leaves only bookcount set; videocount
                // alone defaults to "0".
                pe.setBookCount(mJsonObj.getString("bookcount"));
                pe.setAssessmentCount(mJsonObj.getString("assessmentcount"));
                pe.setVideoCount(mJsonObj.optString("videocount","0"));
            }catch (JSONException e)
            {
               e.printStackTrace();
            }
        }
        return pe;
    }

    @Override
    protected void onPostExecute(PackageEntity result)
    {
        super.onPostExecute(result);

        if (mProgressDialog !=null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            // Cleared after dismissal so this dialog is not reused.
            mProgressDialog = null;
        }

        // The activity starts whether or not the request succeeded; on failure the entity holds
        // only the copied book fields.
        Intent packageDetailIntent = new Intent(mContext, StorePackageDetailActivity.class);
        packageDetailIntent.putExtra("PACKAGE_ENTITY",result);

        mContext.startActivity(packageDetailIntent);

    }
}
