/*
 * Shows annotation entries in a RecyclerView, each row with the selected text, its creation date
 * and a delete control. Tapping delete starts a background task that posts a delete request for
 * the entry's id. On an HTTP 200 reply the entry is removed from the list, a static refresh flag
 * on AnnotationsActivity is raised and the list redraws; any other outcome shows an error toast.
 * One progress dialog, held in a public field, is shown while a request runs and is dismissed and
 * cleared when it finishes. Only the latest delete task is kept, and starting a new one cancels
 * the previous.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AnnotationsActivity;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so removals made after a delete are also seen by whoever
     * passed the list in.
     */
    private ArrayList<AnnotationEntity> mDataList;
    private Context mContext;
    /**
     * Created lazily in onPreExecute and set back to null after dismissal, so the next request
     * after a finished one builds a fresh dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Latest delete task, kept only so a following tap can cancel it before starting its own.
     */
    private RemoveBookMark mRemoveBookMark;

    public AnnotationAdapter(Context context, ArrayList<AnnotationEntity> data) {
        mDataList = data;
        mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the layout
        View view = inflater.inflate(R.layout.annotation_item_view, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;


        final AnnotationEntity item = mDataList.get(position);
        // The position is fixed when the row is bound; the delete task later removes whatever
        // entry sits at this index.
        final int pos = position;
        itemViewHolder.mAnnotationText.setText(item.getSelectedText());
        itemViewHolder.mDateTextView.setText(item.getCreatedDate());
        itemViewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBookMark(item.getId(), pos);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mItemIconImageView;
        private TextView mAnnotationText;
        private TextView mDeleteButton;
        private TextView mDateTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mItemIconImageView = (ImageView) itemView.findViewById(R.id.annotation_icon);
            mAnnotationText = (TextView) itemView.findViewById(R.id.annotation_text);
            mDateTextView = (TextView) itemView.findViewById(R.id.annotation_date);
            mDeleteButton = (TextView) itemView.findViewById(R.id.annotation_delete_btn);
        }
    }

    private void removeBookMark(String bookMarkId, int pos) {
        // A cancelled AsyncTask does not run onPostExecute, so the earlier tap gets neither a list
        // removal nor a toast.
        if (mRemoveBookMark != null) mRemoveBookMark.cancel(true);
        mRemoveBookMark = new RemoveBookMark(pos);
        // The thread pool executor lets this task run in parallel instead of queuing behind other
        // tasks on the default serial executor.
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookMarkId);
    }

    private class RemoveBookMark extends AsyncTask<String, Void, String> {

        int position;

        public RemoveBookMark(int pos) {
            position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // An existing dialog is reused, so overlapping requests share a single dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Removing bookmark...");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts from a response carrying NULL_STATUS_CODE, so when the request throws, the
            // status check below falls through to "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();

            try {
                // The id goes into the path with an empty body map, e.g. id "42" posts to
                // "activities/42/delete".
                response = ApiClient.doPostRequest("activities/" + params[0] + "/delete", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only exactly 200 counts as success; any other code, including other 2xx codes,
            // returns "false".
            if (response.getStatusCode() == 200) {
                return "true";
            } else return "false";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (res.equalsIgnoreCase("true")) {
                mDataList.remove(position);
                // Raised on every successful removal, never cleared here.
                AnnotationsActivity.sRefreshBookMarkFlag = true;
                // A full redraw rebinds every row, so the positions captured in the click
                // listeners match the shortened list.
                notifyDataSetChanged();
                Toast.makeText(mContext, "Bookmark removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Oops something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
