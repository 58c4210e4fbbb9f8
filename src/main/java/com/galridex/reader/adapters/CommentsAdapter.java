/*
 * Shows a discussion post as a header row followed by its comments, and lets the signed-in user
 * delete their own comments. Row 0 renders the post fields copied from the DiscussionEntity at
 * construction, and row n shows comment n-1 from mDataList. Deleting goes through
 * deleteCommentInBackground, which starts a DeleteCommentTask that posts to the server behind a
 * blocking progress dialog. On success it removes the comment at the bound index and flags
 * DiscussionFragment's feeds for refresh. An auth token mismatch sends the user to login and
 * closes the hosting activity.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed as the activity rather than a plain Context because an auth failure must finish it.
     */
    private CommentDetailActivity mContext;
    private ArrayList<CommentsEntity> mDataList;
    /**
     * Compared case-insensitively with each comment's author id to decide which comments show the
     * delete option.
     */
    private String userId = "";
    /**
     * The post's feed id, sent with every delete request as activityId.
     */
    private String activityId = "";
    private ApplicationLevel mApp;
    private ImageLoader mImageLoader;

    private String mQuestionText;
    private String mProfilePic;
    private String mTimeStamp;
    private String mUserName;

    /**
     * Only the latest delete task is kept; starting another cancels this one first.
     */
    private DeleteCommentTask mDeleteCommentTask;
    /**
     * Shared by all delete tasks and set back to null after it is dismissed, so the next task
     * builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The header is always position 0; every other position is a comment.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public CommentsAdapter(CommentDetailActivity context, DiscussionEntity data) {
        mContext = context;
        mDataList = data.getComments();
        mQuestionText = data.getPostHtml();
        mProfilePic = data.getProfileImageUrl();
        mTimeStamp = data.getCreatedDate();
        mUserName = data.getName();
        activityId = data.getFeedId();
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mImageLoader = mApp.getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        Context context = parent.getContext();
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_header, parent, false);
            holder = new HeaderViewHolder(v);

        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.comment_item_view, parent, false);
            holder = new ItemViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {

        if (rawHolder instanceof ItemViewHolder) {
            // Comment rows are offset by one because the header takes position 0; for example row
            // 3 shows mDataList.get(2). The index is final because the delete listener uses it
            // later.
            final int pos = position - 1;
            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            final CommentsEntity item = mDataList.get(pos);

            // The else branch hides the icon again, which matters when a recycled row last showed
            // one of the user's own comments.
            if (item.getUserId().equalsIgnoreCase(userId)) {
                holder.otherOptionsIcon.setVisibility(View.VISIBLE);
                holder.otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu menu = new PopupMenu(mContext, v);
                        // The menu has a single entry, so any item click means delete.
                        menu.getMenu().add("Delete Comment");
                        menu.show();
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                deleteCommentInBackground(pos, item.getCommentId());
                                return false;
                            }
                        });
                    }
                });
            } else {
                holder.otherOptionsIcon.setVisibility(View.GONE);
            }

            // The session id is appended as an extra authToken parameter; the avatar drawable is
            // shown if the image fails to load.
            holder.mProfileImageView.setImageUrl(item.getProfileUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            holder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
            holder.mProfileName.setText(item.getName());
            holder.mCommentTextView.setText(Html.fromHtml(item.getCommentHtml()));
            holder.mTimetampTextView.setText(item.getTime());
        } else if (rawHolder instanceof HeaderViewHolder) {
            final HeaderViewHolder holder = (HeaderViewHolder) rawHolder;
            // The header draws from the strings captured in the constructor, not from the entity
            // itself.
            holder.mProfileImageView.setImageUrl(mProfilePic + "&authToken=" + mApp.getSessionId(), mImageLoader);
            holder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
            holder.mProfileName.setText(mUserName);
            holder.mCommentTextView.setText(Html.fromHtml(mQuestionText));
            holder.mTimetampTextView.setText(mTimeStamp);

        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // A missing or empty comment list still yields one row for the header; otherwise the count
        // is comments plus one, so 3 comments give 4 rows.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() + 1 : 1;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private NetworkImageView mProfileImageView;
        private ImageView otherOptionsIcon;
        private TextView mProfileName;
        private TextView mTimetampTextView;
        private TextView mCommentTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimetampTextView = (TextView) itemView.findViewById(R.id.timestamp);
            mCommentTextView = (TextView) itemView.findViewById(R.id.txt_comment);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimetampTextView;
        private TextView mCommentTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimetampTextView = (TextView) itemView.findViewById(R.id.timestamp);
            mCommentTextView = (TextView) itemView.findViewById(R.id.txt_question);
        }
    }

    /**
     * The list is created on first use so a post with no comments can gain one; the new comment
     * becomes the last row.
     */
    public void addComment(CommentsEntity comment) {
        if (mDataList == null) {
            mDataList = new ArrayList<CommentsEntity>();
        }
        mDataList.add(comment);
        notifyDataSetChanged();
    }

    /**
     * pos is the comment index captured when the row was bound; the task carries it and uses it to
     * remove the entry once the server confirms.
     */
    private void deleteCommentInBackground(final int pos, String id) {
        // A still-running earlier delete is cancelled; a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so its result is not applied.
        if (mDeleteCommentTask != null) {
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask(pos);
        // Runs on the shared thread pool from Honeycomb onward so the delete is not queued behind
        // other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mDeleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        else
            mDeleteCommentTask.execute(id);
    }

    public class DeleteCommentTask extends AsyncTask<String, Void, String> {
        int pos;

        DeleteCommentTask(int pos) {
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by back or outside touches, so the user waits until
            // the result arrives.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Deleting comment... ");
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The result is one of four strings, true, false, no_internet or the auth mismatch
            // text, and onPostExecute branches on it.
            String response = "false";
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("activityId", activityId);

                String commentId = params[0];
                try {
                    // The comment id goes in the path and the post's feed id in the body; an
                    // IllegalStateException or IOException ends the task with false.
                    serviceResponse = ApiClient.doPostRequest("/comments/" + commentId + "/delete", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return response;
                } catch (IOException e) {
                    e.printStackTrace();
                    return response;
                }

                // The server's auth mismatch text is passed through unchanged so onPostExecute can
                // recognise it; any other response counts as success only with status 200.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    if (serviceResponse.getStatusCode() == 200)
                        response = "true";
                    else
                        response = "false";
                }
            } else {
                response = "no_internet";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // On an auth mismatch the user is sent to login and the comment screen is closed.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                mContext.finish();
            } else if (result.equals("true")) {
                // Static flags tell DiscussionFragment to reload both its feed and the user's own
                // feed.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
                // Removes by the index bound when the menu was shown, then redraws all rows.
                mDataList.remove(pos);
                notifyDataSetChanged();
            } else if (result.equals("no_internet")) {
                Toast.makeText(mContext, "No internet! Please check your connection.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
