/*
 * Shows store items of one type in a grid and loads more from the organization's sub-filter
 * endpoint, 12 at a time. The arguments pick the mode. With "IS_SEARCH" the grid starts empty and
 * the first page for the search query is fetched at once. With "ITEM_LIST" the fragment shows the
 * list it was given, along with that list's query data and level, and starts no load of its own.
 * LoadStoreItemListTask advances the shared skip offset before each request, builds the request
 * from the fragment's type, query data and level, and hands the parsed entries to the grid
 * adapter; tapping an item opens the detail screen for its type.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.adapters.StoreEndLevelItemGridViewAdapter2;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreEndLevelItemsFragment extends Fragment implements StoreEndLevelItemGridViewAdapter2.OnItemClickListener {

    /**
     * Sent as "type" and matched case-insensitively in onItemClick: "eBooks", "packages",
     * "assessments" and "videos" open a detail screen, and any other value does nothing on tap.
     */
    public String mType = "";
    ArrayList<BookEntity> mItemsList;
    /**
     * Holds the most recent load; in search mode any earlier task is cancelled before this field
     * is replaced.
     */
    public LoadStoreItemListTask mLoadStoreItemListTask;
    private RecyclerView mItemGridView;
    private ProgressBar mFooterProgressBar;
    private TextView mNoDataTextView;
    /**
     * Offset of the page last requested. Each load adds 12 before it sends, so successive requests
     * go out with skip 0, 12, 24 and so on.
     */
    private int skip = 0;
    /**
     * JSON string sent as "queryData"; in search mode it is an empty JSON object.
     */
    private String mQueryData = "";
    private String mLevel = "";
    Bundle args;
    Activity parentActivity;
    private StoreEndLevelItemGridViewAdapter2 mAdapter;
    /**
     * Set only in onActivityCreated; when true the request also carries "searchQuery".
     */
    private boolean isSearch = false;
    private String mSearchQuery = "";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps these fields and any running task when the host is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("skip", skip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_items_grid_view, container,
                false);

        // Takes skip back from the "skip" entry written by onSaveInstanceState, so paging
        // continues from the same offset; a view built with no saved state starts at 0.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }

        mItemGridView = (RecyclerView) view.findViewById(R.id.store_items_list);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.store_footer_progress_bar);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);

        // The column count comes from an integer resource, so it can differ by configuration.
        mItemGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list)));
        // The arguments are read here but applied in onActivityCreated.
        args = getArguments();

        return view;


    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (args != null && args.containsKey("IS_SEARCH")) {
            isSearch = true;
            mQueryData = new JSONObject().toString();
            mLevel = "1";
            // Set to -12 so that the +12 in onPreExecute sends the first search request with skip
            // 0.
            skip = -12;
            mType = args.getString("ITEM_TYPE");
            mSearchQuery = args.getString("SEARCH_QUERY");
            // Starts with an empty list; search results reach it only through upDateEntries in
            // onPostExecute.
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, new ArrayList<BookEntity>(), StoreEndLevelItemsFragment.this, this);
            mItemGridView.setAdapter(mAdapter);
            if (mLoadStoreItemListTask != null) {
                mLoadStoreItemListTask.cancel(true);
            }
            mLoadStoreItemListTask = new LoadStoreItemListTask();
            // On API 11 and later the task runs on the thread-pool executor instead of the default
            // serial one, so it does not queue behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= 11) {
                mLoadStoreItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mLoadStoreItemListTask.execute("");
            }
        } else if (args != null && args.containsKey("ITEM_LIST")) {
            // This unchecked cast supplies the adapter's first data. skip keeps the value set in
            // onCreateView, so a later load asks for the page after it: 0 becomes 12.
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            // The query data and level are sent unchanged as "queryData" and "categoryLevel" in
            // any later load.
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, mItemsList, StoreEndLevelItemsFragment.this, this);
            mItemGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // After cancel(true), a load that finishes late does not run onPostExecute, so it does not
        // touch views that are being released.
        if (mLoadStoreItemListTask != null) {
            mLoadStoreItemListTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookEntity item) {
        // Only the assessment screen gets the whole entity; the other screens get just its web URL
        // id, each under its own extra key.
        if (mType.equalsIgnoreCase("eBooks")) {
            Intent bookDetailIntent = new Intent(parentActivity, StoreBookDetailActivity.class);
            bookDetailIntent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
            parentActivity.startActivity(bookDetailIntent);
        } else if (mType.equalsIgnoreCase("packages")) {
            Intent packageDetailIntent = new Intent(parentActivity, StorePackageDetailActivity.class);
            packageDetailIntent.putExtra("PACKAGE_URL", item.getWebUrlId());
            parentActivity.startActivity(packageDetailIntent);
        } else if (mType.equalsIgnoreCase("assessments")) {
            Intent assessmentDetailIntent = new Intent(parentActivity, StoreAssessmentDetailActivity.class);
            assessmentDetailIntent.putExtra("BOOK_Entity", item);
            parentActivity.startActivity(assessmentDetailIntent);
        } else if (mType.equalsIgnoreCase("videos")) {
            Intent videoDetailIntent = new Intent(parentActivity, StoreVideoDetailActivity.class);
            videoDetailIntent.putExtra("VIDEO_WEB_URL", item.getWebUrlId());
            parentActivity.startActivity(videoDetailIntent);
        }
    }

    public class LoadStoreItemListTask extends
            AsyncTask<String, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the request reads the offset
            // already advanced: from -12 the first search goes out at 0, and from 0 the next goes
            // out at 12.
            skip = skip + 12;
            mFooterProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {
            // Starts from NULL_STATUS_CODE, so a request that throws IllegalStateException fails
            // the 200 check and yields an empty list. An IOException yields null.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();

            // The search query is added only in search mode; all other parameters are the same in
            // both modes.
            if (isSearch) {
                inputMap.put("searchQuery", mSearchQuery);
            }

            inputMap.put("type", mType);
            // The page size of 12 must match the step added in onPreExecute, or pages would
            // overlap or leave gaps.
            inputMap.put("limit", "12");
            inputMap.put("skip", "" + skip);
            inputMap.put("isVerticalFilters", "false");
            inputMap.put("queryData", mQueryData);
            inputMap.put("categoryLevel", "" + mLevel);

            try {
                serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> itemsList = new ArrayList<BookEntity>();
            // Any status other than 200, including the NULL_STATUS_CODE left after an
            // IllegalStateException, skips parsing and returns an empty list.
            if (serviceResponse.getStatusCode() == 200) {
                JSONObject response;
                try {
                    response = new JSONObject(serviceResponse.getResponse());
                    // Expects the items at "sub-home" → "data"; each element is parsed according
                    // to mType.
                    JSONArray itemsListArray = response.getJSONObject("sub-home").getJSONArray("data");
                    for (int i = 0; i < itemsListArray.length(); i++) {
                        BookEntity item = Utility.parseProductResponse(itemsListArray.getJSONObject(i), mType);
                        // If an element fails to parse partway through, the items added before it
                        // remain in the returned list, so a partial page can still be shown.
                        itemsList.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return itemsList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> entries) {
            mFooterProgressBar.setVisibility(View.GONE);
            // doInBackground returns null on an I/O error, which shows the error message; parse
            // failures end up in the "No result found." branch.
            if (entries != null) {
                if (entries.size() > 0) {
                    mNoDataTextView.setVisibility(View.GONE);
                    mAdapter.upDateEntries(entries);
                } else if (skip == 0) {
                    mNoDataTextView.setText("No result found.");
                    mNoDataTextView.setVisibility(View.VISIBLE);

                }
            } else {
                Toast.makeText(parentActivity, parentActivity
                        .getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
            }
            // This static adapter flag is cleared after every load that reaches onPostExecute,
            // whatever the outcome. A cancelled load never gets here and leaves the flag as it
            // was.
            if (StoreEndLevelItemGridViewAdapter2.isLoading)
                StoreEndLevelItemGridViewAdapter2.isLoading = false;
        }
    }

}
