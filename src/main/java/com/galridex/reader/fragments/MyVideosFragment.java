/*
 * Shows a grid of videos passed in through the fragment arguments and plays the tapped one. Links
 * containing "youtube.com" open in a web view activity, and all other links go to
 * VideoPlayerActivity with session parameters added to the URL. setRetainInstance keeps this
 * instance and its fields across configuration changes while the view is rebuilt, and onAttach
 * refreshes mActivity with the new host. Arguments captured in onCreateView are applied in
 * onActivityCreated only when they contain "ITEM_LIST".
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;
import java.util.Locale;

public class MyVideosFragment extends Fragment implements
        VideoListAdapter.OnItemClickListener {

    private RecyclerView bsVideosGridView;

    private VideoListAdapter mAdapter;

    private ArrayList<BookEntity> mItemsList = new ArrayList<>();

    private String mQueryData = "";
    private String mLevel = "";
    private String mType = "";
    private Bundle args;
    private Activity mActivity;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so onCreate runs once while onCreateView and onActivityCreated
        // run again for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = (RecyclerView) v.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.video_progress_bar);
        mProgressBar.setVisibility(View.GONE);
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.video_columns_count_extra)));
        args = getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (args != null) {
            // Without an "ITEM_LIST" entry no adapter is set and the grid stays empty.
            if (args.containsKey("ITEM_LIST")) {
                mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
                mType = args.getString("ITEM_TYPE");
                mQueryData = args.getString("OUERY_DATA");
                mLevel = args.getString("ITEM_LEVEL");
                mAdapter = new VideoListAdapter(mActivity, mItemsList, this);
                bsVideosGridView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        // The substring may appear anywhere in the URL; a match opens the page in the web view
        // instead of the native player.
        if (item.getVideoUrl().indexOf("youtube.com") > -1) {
            Intent videoIntent = new Intent(mActivity, SecondaryWebViewActivity.class);
            videoIntent.putExtra("url_extra", item.getVideoUrl());
            startActivity(videoIntent);
        } else {

            ApplicationLevel app = ApplicationLevel.getInstance();
            // The session id, user id and org id are appended as authToken, userId and orgId query
            // parameters. content_id is the title in lower case (Locale.US) with all whitespace
            // removed, so "Intro To Cells" becomes "introtocells".
            Intent mpdIntent = new Intent(mActivity, VideoPlayerActivity.class)
                    .setData(Uri.parse(item.getVideoUrl() + "?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId()))
                    .putExtra("content_id", item.getTitle().toLowerCase(Locale.US).replaceAll("\\s", ""))
                    .putExtra("content_type", 2)
                    .putExtra("provider", "");
            startActivity(mpdIntent);
        }
    }
}
