/*
 * Feeds a RecyclerView from a list of TrendsFeedItem objects. onCreateViewHolder inflates a row
 * and caches its two text views, and onBindViewHolder fills them for a position and attaches a
 * click listener. That listener starts TrendingFeedsActivity from the Context given to the
 * constructor. updateEntries replaces the list and asks for every row to be rebound.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.TrendsFeedItem;

import java.util.ArrayList;

/**
 * One row per trending hashtag: "#label" and its post count. Tapping a row opens the hashtag's
 * posts in TrendingFeedsActivity, which takes the label as FEED_ID.
 */
public class TrendingFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<TrendsFeedItem> mDataList;

    public TrendingFeedAdapter(Context context, ArrayList<TrendsFeedItem> data) {
        mContext = context;
        mDataList = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_feed_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) rawHolder;
        final TrendsFeedItem item = mDataList.get(position);
        // The "#" is added only for display; the label itself is stored without it.
        holder.mTrendLabel.setText("#" + item.getTrendLabel());
        holder.mTrendCount.setText(item.getTrendCount());
        // A fresh listener is set on each bind because a recycled holder still carries the one for
        // its previous row; the final item captured here is the one that gets opened.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TrendingFeedsActivity.class);
                // The extra carries the bare label, without the "#" shown in the row.
                intent.putExtra("FEED_ID", item.getTrendLabel());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so no position is bound until updateEntries supplies a
        // list.
        return mDataList != null ? mDataList.size() : 0;
    }

    /**
     * Keeps the given list itself and redraws every row.
     */
    public void updateEntries(ArrayList<TrendsFeedItem> entries) {
        mDataList = entries;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mTrendLabel;
        private TextView mTrendCount;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTrendLabel = (TextView) itemView.findViewById(R.id.trend_label);
            mTrendCount = (TextView) itemView.findViewById(R.id.trend_count);
        }
    }
}
