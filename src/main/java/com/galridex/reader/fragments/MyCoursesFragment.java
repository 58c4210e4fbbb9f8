/*
 * Shows the signed-in user's courses in a grid and opens a tapped course's table of contents. In
 * onActivityCreated the fragment reads the downloaded-course IDs from session preferences, builds
 * the adapter over the shared mItemsList, and starts LoadMyCourseListTask when that list is empty.
 * The task fills mItemsList in the background, either from the network (saving the raw response
 * locally when it yields courses) or, offline, from the cached JSON. onPostExecute then shows the
 * list, an empty-store state, a retry state or an error toast, based on the outcome string. The
 * empty-state button's label, set by that step, decides whether a click retries the load or
 * switches the home screen to the store.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCoursesFragment extends Fragment implements
        MyCourseListAdapter.OnItemClickListener {

    /**
     * Static, so the task and the click listeners can reach the last attached activity; onAttach
     * sets it only when the context is an Activity.
     */
    public static Activity mActivity;

    public static boolean mDownloading = false;
    private SessionUtility mPrefs;

    private MyCourseListAdapter mAdapter;
    private RecyclerView mItemsRecyclerView;

    private ProgressBar mProgressBar;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private Button mNoContentButton;

    /**
     * This same instance is handed to the adapter and is cleared and refilled by parseResponse on
     * the task's background thread, so upDateEntries always receives the current contents.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private Context mContext;
    public String mType = "courses";
    /**
     * Filled once in onActivityCreated and read by getCourse to choose each course's download
     * status.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();

    /**
     * Kept so that a new load can cancel the one before it.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof Activity)
            mActivity = (Activity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);

        mItemsRecyclerView = (RecyclerView) v.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.course_progress_bar);

        mNoContentMessage = (TextView) v.findViewById(R.id.no_data_text);
        mNoContentIcon = (ImageView) v.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) v.findViewById(R.id.no_content_button);

        getActivity().setTitle("My Courses");

        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources()
                .getInteger(R.integer.store_columns_count_list)));

        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);

        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set in onPostExecute picks the action, compared ignoring case; any
                // other label makes the click do nothing.
                String buttonText = mNoContentButton.getText().toString();
                if (buttonText.equalsIgnoreCase("TRY AGAIN")) {
                    // A retry starts only when a connection is present; otherwise the click is
                    // ignored and the retry state stays.
                    if (Utility.isInternetConnected(mContext)) {
                        loadCourseListTask();
                    }
                } else if (buttonText.equalsIgnoreCase("GOTO STORE")) {
                    ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        // mAdapter is created in onActivityCreated, which runs before onStart, so it exists here;
        // receivers registered here are unregistered in onStop.
        mAdapter.registerReceiver();
        if (mItemsList != null) {
            // Items kept from an earlier load are pushed back to the adapter, so a restarted
            // screen shows them without waiting for a reload.
            if (mItemsList.size() > 0) {
                mAdapter.upDateEntries(mItemsList);
            }
        }
        GoogleAnalytics.getInstance(mActivity).reportActivityStart(mActivity);
        super.onStart();
    }

    @Override
    public void onStop() {
        mAdapter.unRegisterRecivers();
        GoogleAnalytics.getInstance(mActivity).reportActivityStop(getActivity());
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SessionUtility.getInstance(mContext);
        // The preference holds comma-separated IDs; the pattern also drops whitespace around
        // commas, so "a1 , b2" becomes ["a1", "b2"].
        downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));

        this.mAdapter = new MyCourseListAdapter(mContext, mItemsList, this);
        this.mItemsRecyclerView.setAdapter(mAdapter);
        // A load starts only while the list is empty, so items this instance already holds are
        // reused instead of being fetched again.
        if (this.mItemsList.size() == 0) {
            loadCourseListTask();
        }

        Tracker t = ((ApplicationLevel) mActivity.getApplication()).getTracker();
        t.setScreenName("My Courses Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void loadCourseListTask() {
        if (mLoadMyCourseListTask != null) {
            // cancel(true) asks the old task to stop (interrupting its thread if running), and
            // AsyncTask then calls onCancelled instead of onPostExecute, so a stale result cannot
            // replace the views.
            mLoadMyCourseListTask.cancel(true);
            // An AsyncTask can only be executed once
            mLoadMyCourseListTask = new LoadMyCourseListTask();
            mLoadMyCourseListTask.execute("");
        } else {
            mLoadMyCourseListTask = new LoadMyCourseListTask();
            mLoadMyCourseListTask.execute("");
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        // "Expired" is the subject getCourse sets when the course JSON has isValid false; such
        // courses only show a toast.
        if (item.getSubject().equals("Expired")) {
            Toast.makeText(getActivity(), "This Course has Expired.", Toast.LENGTH_SHORT).show();
        } else if (mAdapter.isCourseDownloaded(item.getBookId())) {
            Intent intent = new Intent(getActivity(), CourseTocActivity.class);
            intent.putExtra("IS_DOWNLOADED", true);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("COURSE_ID", item.getBookId());
            startActivity(intent);
        } else {
            if (Utility.isInternetConnected(getActivity())) {
                Intent intent = new Intent(getActivity(), CourseTocActivity.class);
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("TITLE", item.getTitle());
                intent.putExtra("COURSE_ID", item.getBookId());
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the course list. The string it returns ("true", "no_data", "no_internet", "false" or the
     * auth-mismatch text) selects what onPostExecute shows.
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {

        /**
         * The outcome read by onPostExecute, which checks this field rather than its own argument.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(mContext)) {

                // Placeholder, so the checks after the try still have an object when the request
                // throws; after a caught exception the status check below decides the result.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                String serviceUrl = "";
                Map<String, String> serviceParams = new HashMap<>();
                // Asks for the first 100 courses (skip 0) at category level 1, with an empty JSON
                // object as query data.
                serviceUrl = "v1/users/circleData/get";
                serviceParams.put("type", "courses");
                serviceParams.put("queryData", new JSONObject().toString());
                serviceParams.put("categoryLevel", "1");
                serviceParams.put("isVerticalFilters", "false");
                serviceParams.put("limit", "100");
                serviceParams.put("skip", "0");

                try {
                    response = ApiClient.doGetRequest(serviceUrl, serviceParams, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // This text is checked before the status code, so a body equal to it leads to the
                // login screen whatever the status.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    parseResponse(response.getResponse());
                    // Only a response that produced at least one course is written to the local
                    // table; an empty list gives "no_data" and writes nothing.
                    if (mItemsList.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(ApplicationLevel.getInstance().getUserId_2(), mActivity, response.getResponse());
                        result = "true";
                    } else {
                        result = "no_data";
                    }
                } else {
                    //Show Alert Message
                    result = "false";
                }
            } else {
//No Internet - Strait Way To OffLine
                result = GalridexDbUtility.getMyCoursesJsonFromDb(ApplicationLevel.getInstance().getUserId_2(), mActivity).trim();

                // Here result briefly holds the cached JSON text, not an outcome code; the check
                // below always replaces it with "true" or "no_internet".
                if (result != null && !result.isEmpty()) {
                    parseResponse(result);
                } else {
                    result = "no_data";
                }

                // Offline, the outcome depends only on whether parsing produced items. Without
                // cached courses, or with unparseable cached JSON, the retry state is shown.
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_internet";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // The progress bar is hidden before the attachment check, so it goes away even when
            // the views are otherwise left as they were.
            mProgressBar.setVisibility(View.GONE);
            // The views are not touched once the host is gone or finishing, or this fragment is
            // detached from it.
            if (mActivity != null && isAdded()) {
                if (!mActivity.isFinishing()) {
                    // On an auth mismatch the task cancels itself, opens the login screen and
                    // finishes the host activity.
                    if (result.equals("Auth token do not match")) {
                        cancel(true);
                        Utility.startLoginActivity(mContext);
                        getActivity().finish();
                    } else if (result.equals("true")) {
//Show List
                        mAdapter.upDateEntries(mItemsList);
                        mNoContentIcon.setVisibility(View.GONE);
                        mNoContentMessage.setVisibility(View.GONE);
                        mNoContentButton.setVisibility(View.GONE);
                    } else if (result.equals("no_data")) {
//Show No Data Message
                        mNoContentIcon.setImageDrawable(getResources().getDrawable(com.galridex.learn.reader.R.drawable.ic_no_data_large));
                        mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                        mNoContentButton.setText("GOTO STORE");
                        mNoContentIcon.setVisibility(View.VISIBLE);
                        mNoContentMessage.setVisibility(View.VISIBLE);
                        mNoContentButton.setVisibility(View.VISIBLE);
                    } else if (result.equals("no_internet")) {
//Show No Internet Message
                        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                        mNoContentMessage.setText("Please check your connection and try again.");
                        mNoContentButton.setText("TRY AGAIN");
                        mNoContentIcon.setVisibility(View.VISIBLE);
                        mNoContentMessage.setVisibility(View.VISIBLE);
                        mNoContentButton.setVisibility(View.VISIBLE);
                    } else {
                        // "false" or any other outcome shows only a toast; icon, message and
                        // button keep the state they had before.
                        Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Expects {"data":{"data":[...]}}. The list is cleared only after both levels are found,
         * so a body without them keeps the earlier items. An exception from getCourse stops the
         * loop and keeps the courses added before it. Errors are caught here, so callers judge the
         * outcome by the list size alone.
         */
        private void parseResponse(String result) {
            try {
                JSONObject obj = new JSONObject(result);
                JSONArray dataArray = obj.getJSONObject("data").getJSONArray("data");
                mItemsList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    mItemsList.add(getCourse(dataArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * "_id" and "galridex:resource" are required; if either is missing, getCourse throws
         * JSONException to parseResponse.
         */
        private BookEntity getCourse(JSONObject courseJson) throws JSONException {
            BookEntity be = new BookEntity();
            // The full course JSON stays on the entity alongside the extracted fields.
            be.setBookJsonObject(courseJson.toString());
            be.setBookId(courseJson.getString("_id"));
            be.setThumbnailUrl("https://learn.galridex.com/readerapi//courses/" + courseJson.getString("_id") + "/cover");
            be.setTitle(courseJson.getJSONObject("galridex:resource").optString("galridex:title", ""));

            // When isValid is present, true gives "Valid till " plus validTill (milliseconds)
            // formatted as dd-MM-yyyy, and getLong throws if validTill is missing; false gives
            // "Expired", the value onItemClick checks. Without isValid, the subject category is
            // used.
            if (courseJson.has("isValid")) {
                if (courseJson.optBoolean("isValid")) {
                    String validity = Utility.getDateFromTimeInMillies(courseJson.getLong("validTill"), "dd-MM-yyyy");
                    be.setSubject("Valid till " + validity);
                } else be.setSubject("Expired");
            } else {
                be.setSubject(courseJson.getJSONObject("galridex:resource").optString("galridex:subject-category", ""));
            }
            be.setDisplayLanguage(courseJson.getJSONObject("galridex:resource").optString("galridex:language", ""));
            be.setPublisher(courseJson.getJSONObject("galridex:resource").optString("galridex:publisher", ""));

            //set download status
            if (downloadedCoursesIdList.contains(courseJson.getString("_id"))) {
                be.setDonloadStatus("remove");
            } else {
                be.setDonloadStatus("download");
            }
            return be;
        }
    }
}
