/*
 * Shows discussion posts in a scrolling feed and asks the owning activity for more posts when the
 * last row is bound. Each row shows the poster's avatar, name, post body rendered from HTML, date
 * and comment count. Clicking the row or its answer view opens the comment detail screen for that
 * post. The static isLoading flag keeps a request from being repeated while one is pending. The
 * list is replaced as a whole through updateEntries.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<DiscussionEntity> mDataList;
    /**
     * Static, so every instance of this adapter shares it; this class only ever sets it to true.
     */
    public static boolean isLoading = false;
    private ImageLoader mImageLoader;
    private ApplicationLevel mApp;
    private TrendingFeedsActivity mItemParent;

    public TrendingFeedsAdapter(TrendingFeedsActivity itemParent, ArrayList<DiscussionEntity> data) {
        mDataList = data;
        mItemParent = itemParent;
        mApp = ApplicationLevel.getInstance();
        mImageLoader = mApp.getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int pos) {
        // Checked before binding, so the request starts as soon as the last row comes on screen;
        // isLoading stops it from firing again each time that row is rebound.
        if (closeToEnd(pos) && !isLoading) {
            loadMoreData();
        }
        ItemViewHolder holder = (ItemViewHolder) rawHolder;
        final DiscussionEntity item = mDataList.get(pos);
        // The session id is appended with '&', so the stored profile URL is expected to carry a
        // query string already.
        holder.mProfileImageView.setImageUrl(item.getProfileImageUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
        // Makes a failed avatar download show the default avatar.
        holder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
        holder.mProfileName.setText(item.getName());
        holder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
        holder.mTimeStamp.setText(item.getCreatedDate());

        // A null or empty comment list hides the counter with INVISIBLE, which keeps its space so
        // the row layout does not shift. Otherwise the size is shown, so three comments show "3".
        if (item.getComments() != null && item.getComments().size() > 0) {
            holder.mCommentCount.setText("" + item.getComments().size());
            holder.mCommentCount.setVisibility(View.VISIBLE);
        } else {
            holder.mCommentCount.setVisibility(View.INVISIBLE);
        }

        // Listeners are set on every bind because holders are reused; each new listener captures
        // the item at this position and replaces the one left from the row's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(mItemParent, CommentDetailActivity.class);
                // Passes the whole entity as an extra, so it has to be Serializable or Parcelable
                // for this call to compile.
                commentIntent.putExtra("comments_data", item);
                mItemParent.startActivity(commentIntent);
            }
        });
        holder.mAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(mItemParent, CommentDetailActivity.class);
                commentIntent.putExtra("comments_data", item);
                mItemParent.startActivity(commentIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    public void updateEntries(ArrayList<DiscussionEntity> entries) {
        mDataList = entries;
        notifyDataSetChanged();
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private TextView mCommentCount;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);
        }
    }

    private boolean closeToEnd(int position) {
        // True only for the last index: with 20 items, only position 19 triggers loading.
        return (mDataList.size() - 1 == position);
    }

    private void loadMoreData() {
        // Asks for more only when the list holds at least skip plus 12 items. With a skip of 24, a
        // list of 36 or more triggers a new request, while a list of 30 does not.
        if (mDataList.size() >= mItemParent.getSkip() + 12) {
            isLoading = true;
            mItemParent.loadFeedTask("");
        }
    }
}
