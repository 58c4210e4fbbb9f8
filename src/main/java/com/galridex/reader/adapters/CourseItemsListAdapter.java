/*
 * Shows course item entities as simple rows of title and subject text, with no click handling. The
 * list passed to the constructor backs the adapter directly. onCreateViewHolder inflates a row and
 * caches its two text views, and onBindViewHolder copies the entry's title and subject into them
 * by position.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseItemEntity;

import java.util.ArrayList;

public class CourseItemsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * This empty list is overwritten by the constructor argument, so the adapter uses the caller's
     * list rather than this one.
     */
    private ArrayList<CourseItemEntity> mCourseList = new ArrayList<CourseItemEntity>();
    private ImageLoader mImageLoader;

    public CourseItemsListAdapter(Context context, ArrayList<CourseItemEntity> courseList) {
        mCourseList = courseList;
        mContext = context;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mSubTitle;
        private TextView mTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mSubTitle = (TextView) itemView.findViewById(R.id.course_item_subtitle);
            mTitle = (TextView) itemView.findViewById(R.id.course_item_title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.course_end_level_list_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) rawHolder;
        holder.mTitle.setText(mCourseList.get(position).getTitle());
        holder.mSubTitle.setText(mCourseList.get(position).getSubject());
    }


    @Override
    public int getItemCount() {
        // Calls size directly, so the list given to the constructor must not be null.
        return mCourseList.size();
    }

}
