/*
 * Shows a grid of the videos in one store package. The package id is read from
 * StorePackageDetailActivity.packageId when the fragment is constructed. Videos are held as
 * BookEntity items in a static list shared across instances and reused while it is non-empty.
 * Otherwise an AsyncTask fetches the package's videos and passes each element to
 * Utility.parseProductResponse before appending the results on the main thread. The fragment
 * registers itself as the adapter's click listener, and onDestroyView clears the list and cancels
 * the load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstorePackageDetailPageVideoListFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

    private RecyclerView bsVideosGridView;
    private VideoListAdapter mAdapter;
    public ProgressBar mProgressBar;
    public Activity mActivity;
    /**
     * Static and shared by every instance; the adapter displays this same list object.
     */
    public static ArrayList<BookEntity> BS_VIDEO_LIST = new ArrayList<BookEntity>();
    String packageId = "";


    LoadPackageVideos mLoadPackageVideos;

    public BookstorePackageDetailPageVideoListFragment() {
        packageId = StorePackageDetailActivity.packageId;
    }


    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = (RecyclerView) view.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
        // Uses its own column-count resource, separate from the one the book and assessment grids
        // use.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes this fragment as the adapter's OnItemClickListener, so taps arrive at onItemClick
        // below.
        mAdapter = new VideoListAdapter(mActivity, this.BS_VIDEO_LIST, this);
        bsVideosGridView.setAdapter(mAdapter);
        // A non-empty list from an earlier load is shown at once and no request is made.
        if (BS_VIDEO_LIST.size() == 0) {
            mLoadPackageVideos = new LoadPackageVideos();
            mLoadPackageVideos.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the child fragment manager through reflection so the fragment can be attached again
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        bsVideosGridView = null;
        // Emptying the shared list forces the next view creation to fetch again.
        BS_VIDEO_LIST.clear();
        if (mLoadPackageVideos != null) {
            // Cancelling prevents onPostExecute, so results arriving after the view is gone are
            // dropped.
            mLoadPackageVideos.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookEntity item) {

    }

    private class LoadPackageVideos extends AsyncTask<String, Void, String> {

        private final ArrayList<BookEntity> mParsed = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            try {
                // For id "7" the path is "/packages/7/videos"; a thrown request leaves the default
                // status, and parsing is skipped.
                serviceResponse = ApiClient.doGetRequest("/packages/" + params[0] + "/videos", inputMap);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int statusCode = serviceResponse.getStatusCode();
            if (statusCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is parsed by Utility.parseProductResponse with the type
                        // "videos"; a JSONException from it ends the loop and keeps the earlier
                        // items.
                        BookEntity be = Utility.parseProductResponse(jsonArray.getJSONObject(i), "videos");
                        mParsed.add(be);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden whether or not any videos arrived.
            mProgressBar.setVisibility(View.GONE);
            BS_VIDEO_LIST.addAll(mParsed);
            if (BS_VIDEO_LIST != null && BS_VIDEO_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_VIDEO_LIST);
            }

        }
    }

}
