/*
 * Lists notification entities in a RecyclerView, each row showing a network thumbnail,
 * HTML-rendered text and a date. The row's type string, compared case-insensitively, chooses the
 * thumbnail height, the fallback image and which activity a tap opens. Thumbnail sizes are
 * converted from dp once in the constructor. Images are fetched through the application-wide
 * Volley ImageLoader, and updateData swaps in a new list and redraws.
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
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NotificationEntity> mDataList;
    private Context mContext;

    public NotificationAdapter(Context context, ArrayList<NotificationEntity> data) {
        this.mDataList = data;
        mContext = context;
        mApp = ApplicationLevel.getInstance();
        mImageLoader = mApp.getImageLoader();
        // Book covers get 60dp and other thumbnails 40dp, both converted to pixels for the current
        // display density.
        bookThumbnailHeight = (int) Utility.dipToPixels(context, 60.0f);
        thumbnailHeight = (int) Utility.dipToPixels(context, 40.0f);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final NotificationEntity item = mDataList.get(position);

        // Height is set on every bind because a recycled row may have held a different type.
        if (item.getType().equalsIgnoreCase("recommended-book")) {
            itemViewHolder.mProfileImageView.getLayoutParams().height = bookThumbnailHeight;
            itemViewHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl(), mImageLoader);
            itemViewHolder.mProfileImageView.setErrorImageResId(R.drawable.store_item_bg);
        } else if(item.getType().equalsIgnoreCase("assessment-result")){
            itemViewHolder.mProfileImageView.getLayoutParams().height = thumbnailHeight;
            itemViewHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl(), mImageLoader);
            itemViewHolder.mProfileImageView.setErrorImageResId(R.drawable.ic_test);
        } else {
            itemViewHolder.mProfileImageView.getLayoutParams().height = thumbnailHeight;
            // Thumbnails of any other type get the session id appended as an authToken query
            // parameter before loading.
            itemViewHolder.mProfileImageView.setImageUrl(item.getThumbnailUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            itemViewHolder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
        }


        // Html.fromHtml turns markup in the notification text into styled text.
        itemViewHolder.mNotificationTextView.setText(Html.fromHtml(item.getNotificationText()));
        itemViewHolder.mNotificationTime.setText(item.getDate());
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any type other than the four handled here, a tap does nothing.
                if (item.getType().equalsIgnoreCase("discussion-comment") || item.getType().equalsIgnoreCase("discussion-tagged")) {
                    Intent intent = new Intent(mContext, CommentDetailActivity.class);
                    intent.putExtra("post_id", item.getItemId());
                    intent.putExtra("item_type", "");
                    intent.putExtra("comment_id", "");
                    mContext.startActivity(intent);
                } else if (item.getType().equalsIgnoreCase("assessment-result")) {
                    Intent intent = new Intent(mContext, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", item.getItemId());
                    // The title is the notification text with "result declared" removed. For
                    // example, "Algebra Test result declared" becomes "Algebra Test ".
                    intent.putExtra("ASSESSMENT_TITLE", item.getNotificationText().replace("result declared", ""));
                    intent.putExtra("ASSESSMENT_TYPE", "live");
                    mContext.startActivity(intent);
                } else if (item.getType().equalsIgnoreCase("recommended-book")) {
                    Intent i = new Intent(mContext, StoreBookDetailActivity.class);
                    i.putExtra("BOOK_WEB_URL", item.getItemWebUrl());
                    mContext.startActivity(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private TextView mNotificationTextView;
        private TextView mNotificationTime;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            mNotificationTextView = (TextView) itemView.findViewById(R.id.notification_text_view);
            mNotificationTime = (TextView) itemView.findViewById(R.id.notification_time);
        }
    }

    public void updateData(ArrayList<NotificationEntity> data) {
        this.mDataList = data;
        notifyDataSetChanged();
    }

    /**
     * These are assigned in the constructor and read on every bind.
     */
    private ImageLoader mImageLoader;
    private ApplicationLevel mApp;
    private int bookThumbnailHeight;
    private int thumbnailHeight;

}
