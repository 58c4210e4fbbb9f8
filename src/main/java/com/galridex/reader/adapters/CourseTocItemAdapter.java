/*
 * Shows the table-of-contents entries of a course. Each row has an icon chosen by entry type, an
 * extra view marking sub-items, and a title colour that reflects progress. A tap reports the entry
 * to the listener, along with "first", "last" or "" depending on where its id sits in the current
 * list. updateLitData replaces the list only when the new one has entries.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;

import java.util.ArrayList;

public class CourseTocItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<CourseTocEntity> mItems;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        /**
         * The position string is "first", "last" or an empty string, as set by the row click
         * handler.
         */
        void onItemClick(CourseTocEntity item, String position);
    }

    public CourseTocItemAdapter(Context context, ArrayList<CourseTocEntity> items, OnItemClickListener listener) {

        this.listener = listener;
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_toc_item, parent, false);
        return new CourseTocItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderV, int position) {
        CourseTocItemViewHolder holder = (CourseTocItemViewHolder) holderV;
        holder.bind(mItems.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // mItems must not be null, since size is called on it directly.
        return mItems.size();
    }

    private class CourseTocItemViewHolder extends  RecyclerView.ViewHolder {
        TextView itemTitleView;
        ImageView itemIconView;
        View alterNateView;

        public CourseTocItemViewHolder(View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            alterNateView = itemView.findViewById(R.id.alternate_view);
        }

        public void bind(final CourseTocEntity item, final OnItemClickListener listener) {
            itemTitleView.setText(item.getTitle());

            // "video" and "assessment" must match exactly, while "discussion" matches as a
            // substring, so a type such as "group_discussion" gets the chat icon. Every other type
            // falls back to the article icon, and a null type throws.
            if(item.getType().equals("video")) {
                itemIconView.setImageResource(R.drawable.ic_video);
            } else if(item.getType().equals("assessment")) {
                itemIconView.setImageResource(R.drawable.ic_test);
            } else if(item.getType().contains("discussion")) {
                itemIconView.setImageResource(R.drawable.ic_chat);
            } else {
                itemIconView.setImageResource(R.drawable.ic_article);
            }

            // Sub-items show the alternate view. Other rows set it to GONE so they take no space
            // for it and a recycled row does not keep it.
            if(item.isSubItem()) {
                alterNateView.setVisibility(View.VISIBLE);
            } else {
                alterNateView.setVisibility(View.GONE);
            }

            // Completion is checked first, so a completed entry is green whether or not it is
            // enabled. Only entries that are not completed but enabled are blue.
            if(item.isCompleted()) {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.galridex_green_light));
            } else if(item.isEnabled()){
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.galridex_blue_light));
            } else {
                itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            }



            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first and last ids are read from mItems at tap time, so they follow any
                    // list swapped in later. Ids are compared ignoring case. In a one-entry list
                    // the first check wins and reports "first".
                    if(mItems.get(0).getId().equalsIgnoreCase(item.getId())) {
                        listener.onItemClick(item, "first");
                    }
                    else if(mItems.get(mItems.size() -1).getId().equalsIgnoreCase(item.getId())){
                        listener.onItemClick(item, "last");
                    }
                    else {
                        listener.onItemClick(item, "");
                    }
                }
            });
        }
    }

    /**
     * A null or empty list is ignored, so the rows already shown stay in place.
     */
    public void updateLitData(ArrayList<CourseTocEntity> items) {
        if (items != null && items.size() > 0) {
            mItems = items;
            notifyDataSetChanged();
        }
    }
}
