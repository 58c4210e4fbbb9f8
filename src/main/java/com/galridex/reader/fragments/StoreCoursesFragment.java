/*
 * Loads one page of store courses from the server in the background and shows them in a grid;
 * tapping a course opens its detail screen. When its activity is created, the fragment asks for
 * storage and account permissions if they are missing, attaches the adapter, and starts the load
 * task only while its own item list is empty. The task fills in the request from the fragment's
 * type, query, level and sort fields and the shared static skip offset. It parses the response on
 * the worker thread and passes the parsed list to the adapter on the UI thread. A one-time store
 * guide overlay may open at the same time.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenOverlayActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show store courses
 */
public class StoreCoursesFragment extends Fragment implements
        CourseAdapter.OnItemClickListener {

    private RecyclerView mItemsRecyclerView;
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    private CourseAdapter mAdapter;
    /**
     * Static, so one paging offset is shared by every instance of this fragment; this class only
     * reads it.
     */
    public static int skip = 0;
    public String mType = "courses";
    private ProgressBar mProgressBar;
    private TextView mNoItemTextLabel;
    private String mQueryData = "";
    private int mLevel = 1;
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    public LoadStoreCourseListTask mLoadStoreCourseListTask;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        mNoItemTextLabel = (TextView) view.findViewById(R.id.no_data_text);
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list)));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Store");
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS};
        // The permission request does not block; the course load below goes ahead whether or not
        // permission is granted.
        if (!Utility.hasPermissions(getActivity(), PERMISSIONS)) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, PERMISSION_ALL);

        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        // The load runs only while this fragment's own list is empty. Any task still running is
        // cancelled first so that two loads don't both update the adapter.
        if (mItemsList.size() == 0) {
            if (mLoadStoreCourseListTask != null) {
                mLoadStoreCourseListTask.cancel(true);
                // An AsyncTask can run only once, so a fresh one is needed
                mLoadStoreCourseListTask = new LoadStoreCourseListTask();
                mLoadStoreCourseListTask.execute("");
            } else {
                mLoadStoreCourseListTask = new LoadStoreCourseListTask();
                mLoadStoreCourseListTask.execute("");
            }
        }

        showStoreGuide();

    }

    private void showStoreGuide() {

        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        // The flag is cleared before the overlay starts, so the guide opens only once even when
        // this fragment is created again.
        if (prefs.isUserGuideShownOnStore()){

            prefs.updateUserGuideFlagForStore(false);
            startActivity(new Intent(getActivity(), HomeScreenOverlayActivity.class));
        }

    }

    public class LoadStoreCourseListTask extends
            AsyncTask<String, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mNoItemTextLabel.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {

            // The response defaults to NULL_STATUS_CODE. A caught network exception returns null,
            // so onPostExecute shows the error message.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("type", mType);
            inputMap.put("limit", "12");
            // Each page holds at most 12 items, starting at the offset in skip; for example, skip
            // 24 asks for items 25 to 36.
            inputMap.put("skip", "" + skip);
            inputMap.put("isVerticalFilters", "true");

            if (mQueryData.length() > 0) {
                inputMap.put("queryData", mQueryData);
            } else {
                // An empty query is sent as the empty JSON object "{}" and never as an empty
                // string.
                inputMap.put("queryData", new JSONObject().toString());
            }
            inputMap.put("categoryLevel", "" + mLevel);
            inputMap.put("sortBy", mSortBy);
            inputMap.put("sortDir", mSortDir);

            try {
                // The organization id comes from the application singleton and forms part of the
                // request path.
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> itemsList = new ArrayList<BookEntity>();
            if (response.getStatusCode() == 200) {
                JSONArray itemsListArray;
                try {
                    // The items are read from the "data" array inside the "sub-home" object of the
                    // response body.
                    itemsListArray = new JSONObject(response.getResponse()).getJSONObject("sub-home").getJSONArray("data");

                    for (byte b = 0; b < itemsListArray.length(); b++) {
                        itemsList.add(Utility.parseProductResponse(itemsListArray.getJSONObject(b),mType));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // The result is empty on a non-200 status or a parse error, and
            // onPostExecute then shows the no-course label.
            return itemsList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> entries) {

            mProgressBar.setVisibility(View.GONE);
            // Only a null result, which comes from a network exception, counts as an error. An
            // empty list is a normal result that brings up the no-course label.
            if (entries != null) {
                mAdapter.upDateEntries(entries);
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText("No Course Found.");
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (isAdded()) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void onItemClick(BookEntity item) {

		Intent courseDetailIntent = new Intent(getActivity(),
				StoreCourseDetailActivity.class);
		// Only the item's web URL id is passed, so the detail screen has to load everything else
		// itself.
		courseDetailIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        startActivity(courseDetailIntent);


    }

}
