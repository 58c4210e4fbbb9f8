/*
 * Shows one store item's HTML description in a WebView, with an ad shown only under set
 * conditions. The item's web URL and type come from the arguments. On first display,
 * getItemDataFromServer fetches the item from that type's description endpoint and loads either
 * its description or a "No Description Found" placeholder. The fetched text is kept in
 * mBookDescription and saved in the instance state, so a recreated view reloads it from the bundle
 * instead of fetching again.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemDescriptionFragment extends Fragment {

    WebView mDescriptionView;
    public Activity mActivity;
    private ProgressBar mProgressBar;
    Bundle args;
    String itemWebUrl = "";
    /**
     * Holds the description from the last successful fetch or from the saved bundle; it stays
     * empty until then, and an empty value is never restored.
     */
    private String mBookDescription = "";
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute, only when the flag
     * comes back "true".
     */
    private BookEntity mBook;
    String itemType = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DESCRIPTION", mBookDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.bookstore_book_description_fragment,
                container, false);

        mDescriptionView = (WebView) rootView.findViewById(R.id.bookstore_book_description_textview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.description_progress_bar);

        // An ad is requested only when the device is online and Utility.isAdOnStore allows ads;
        // otherwise the ad view gets no request.
        if (Utility.isInternetConnected(getActivity()) && Utility.isAdOnStore(getActivity())) {
            NativeExpressAdView mAdView = (NativeExpressAdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        args = getArguments();
        if (args != null) {
            itemWebUrl = args.getString("ITEM_WEB_URL");
            itemType = args.getString("ITEM_TYPE");
        }
        // Only the saved bundle entry decides whether to refetch. The text shown is restored from
        // that entry into the field mBookDescription.
        if (savedInstanceState != null && savedInstanceState.getString("DESCRIPTION") != null
                && savedInstanceState.getString("DESCRIPTION").length() > 0) {
            mBookDescription = savedInstanceState.getString("DESCRIPTION");
            mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
        } else {
            // Uses plain execute, so this fetch runs on the default AsyncTask executor.
            new getItemDataFromServer().execute(itemWebUrl);
        }
    }

    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            ApplicationLevel.getInstance().getOrgId();
            Map<String, String> inputMap = new HashMap<String, String>();

            String url = "";
            // The item type picks the path prefix. A type that matches none leaves the prefix
            // empty, so the request path is just the encoded web URL.
            if (itemType.equalsIgnoreCase("eBooks")) {
                url = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                url = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                url = "packages/description/";
            } else if (itemType.equalsIgnoreCase("videos")) {
                url = "videos/description/";
            }

            try {
                // The web URL is URL-encoded as UTF-8 before it is appended to the path. If either
                // caught exception occurs, the status stays NULL_STATUS_CODE and the flag stays
                // "false".
                serviceResponse = ApiClient.doGetRequest(url + URLEncoder.encode(params[0], "UTF-8"), inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            JSONObject book;
            // A string flag, "true" or "false", that onPostExecute compares to choose between the
            // description and the placeholder.
            String flag = "false";
            if (serviceResponse.getStatusCode() == 200) {
                JSONObject response;
                try {
                    response = new JSONObject(serviceResponse.getResponse());
                    JSONArray books = response.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array makes
                    // getJSONObject(0) throw, which turns the flag to "false".
                    book = books.getJSONObject(0);
                    mBook = Utility.parseProductResponse(book, itemType);
                    flag = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    flag = "false";
                }
            }

            return flag;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // The placeholder is shown for a failed fetch and also for a description that is null,
            // empty or the literal "{}".
            if (result.equals("true")) {
                mBookDescription = mBook.getDescription();
                if (mBookDescription == null
                        || mBookDescription.length() == 0
                        || mBookDescription.equals("{}")) {
                    mDescriptionView.loadDataWithBaseURL(null,
                            "No Description Found", "text/html", "UTF-8", null);
                } else {
                    mDescriptionView.loadDataWithBaseURL(null, mBookDescription,
                            "text/html", "UTF-8", null);

                }
            } else {
                mDescriptionView.loadDataWithBaseURL(null, "No Description Found", "text/html", "UTF-8", null);
            }
        }
    }
}
