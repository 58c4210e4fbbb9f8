/*
 * Binds a list of ResourceEntity objects to recycled ListView rows. Each row is inflated once, and
 * its three child views are cached in a ViewHolder stored in the row's tag, so getView only
 * rebinds them. The entity type picks one of two widgets: a NetworkImageView fed through the
 * ImageLoader taken from ApplicationLevel, or a plain text view. upDateEntries swaps the backing
 * list and triggers a redraw.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ResourceEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

/**
 * ListView adapter for a section's resources. A Video row shows its title and the YouTube
 * thumbnail; a Link row shows its title and the link text. getItem returns the ResourceEntity, which
 * the list's click listener reads.
 */
public class ResourceListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<ResourceEntity> mDataList;
    private ImageLoader mImageLoader;

    public ResourceListAdapter(Context context, ArrayList<ResourceEntity> data) {
        mContext = context;
        mDataList = data;
        // The loader is fetched once and passed to every NetworkImageView this adapter binds.
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    /**
     * Keeps the given list itself and redraws the rows. Null is accepted and shows no rows.
     */
    public void upDateEntries(ArrayList<ResourceEntity> entries) {
        mDataList = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no null check here. With a null list getCount reports zero rows, so the list
        // has no position to ask for.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse. The holder is built here once,
        // so later binds of this row skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.resources_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.resource_list_item_title);
            holder.link = (TextView) convertView.findViewById(R.id.resource_list_item_url);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.resource_list_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ResourceEntity item = mDataList.get(position);
        holder.title.setText(item.getTitle());
        // The match is exact and case-sensitive: a type such as "video" or "Link" takes the text
        // branch.
        if (item.getType().equals("Video")) {
            // Both visibilities are set in each branch because a recycled row may have shown the
            // other kind of resource.
            holder.link.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // The default picture shows while the thumbnail loads.
            holder.image.setDefaultImageResId(R.drawable.default_video_thumbnail);
            holder.image.setImageUrl(Utility.youtubeUrlToThumbnailUrl(item.getResourceUrl()), mImageLoader);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.link.setVisibility(View.VISIBLE);
            holder.link.setText(item.getResourceUrl());
        }
        return convertView;
    }

    /**
     * Holds the row's views so that a recycled row is rebound without looking them up again.
     */
    private static class ViewHolder {
        TextView title;
        TextView link;
        NetworkImageView image;
    }
}
