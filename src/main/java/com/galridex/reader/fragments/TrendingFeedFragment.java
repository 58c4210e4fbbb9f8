/*
 * Lists trending hashtags with their counts for the user's organization. LoadTrendingFeedTask
 * fetches up to 100 entries from the "trendinghashtags" endpoint, and parseFeedResponse turns the
 * JSON array into TrendsFeedItem objects. onPostExecute then appends them to ITEM_LIST, which the
 * adapter displays. The list is saved in the instance state and restored in onCreateView, and
 * onActivityCreated fetches only when the list is still empty. Setting the static sRefreshFlag
 * makes the next onResume clear the list and load it again; an auth-token mismatch opens the login
 * screen and finishes the host activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedAdapter;
import com.galridex.reader.entities.TrendsFeedItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFeedFragment extends Fragment {

    /**
     * Static and public, so it is set from outside this fragment; the first onResume that sees it
     * resets it, giving exactly one reload each time it is set.
     */
    public static boolean sRefreshFlag = false;
    private ProgressBar mProgressBar;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private RecyclerView mRecyclerView;
    private Activity mActivity;
    private TrendingFeedAdapter mAdapter;
    /**
     * The task appends to this list and the adapter shows it. It is restored from the "data" entry
     * in onCreateView and saved whole in onSaveInstanceState.
     */
    private ArrayList<TrendsFeedItem> ITEM_LIST = new ArrayList<TrendsFeedItem>();
    ApplicationLevel mApp;
    private SessionUtility prefs;
    /**
     * loadFeedTask cancels the task held here before it replaces it, so only the newest load is
     * tracked.
     */
    public LoadTrendingFeedTask mLoadFeedTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        if (savedInstanceState != null) {
            // Restored before onActivityCreated builds the adapter, so that method's size check
            // skips the fetch when a non-empty list comes back.
            ITEM_LIST = (ArrayList<TrendsFeedItem>) savedInstanceState.getSerializable("data");
        }

        rootView = inflater.inflate(R.layout.discussion_fragment, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.discussion_progress_bar);
        mNoContentMessage = (TextView) rootView.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sRefreshFlag) {
            sRefreshFlag = false;
            // A load appends to ITEM_LIST, so it is cleared first to avoid duplicate entries.
            ITEM_LIST.clear();
            loadFeedTask("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = SessionUtility.getInstance(getActivity());
        // The adapter receives ITEM_LIST itself, and later updateEntries calls pass the same list
        // object.
        mAdapter = new TrendingFeedAdapter(mActivity, ITEM_LIST);
        mRecyclerView.setAdapter(mAdapter);

        // A fetch starts only when nothing was restored; with a restored list the saved data is
        // shown without a request.
        if (ITEM_LIST.size() == 0) {
            loadFeedTask("");
        }
    }


    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
    }

    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", ITEM_LIST);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reports the host activity's start to Google Analytics, paired with the stop report in
        // onStop.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the support Fragment's private mChildFragmentManager field to
            // null after detach. A missing field or a denied access is rethrown as a
            // RuntimeException, which crashes the detach.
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
        // The load touches the views and the host, so it is cancelled before they go away.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void loadFeedTask(String type) {
        // Cancels any earlier load first, so at most one task is tracked and a stale task does not
        // run onPostExecute.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }

        mLoadFeedTask = new LoadTrendingFeedTask();
        // On API 11 and later the task runs on the thread-pool executor instead of the default
        // serial one.
        if (Build.VERSION.SDK_INT >= 11) {
            mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
        } else {
            mLoadFeedTask.execute(type);
        }
    }

    public class LoadTrendingFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Starts as "". doInBackground sets it, and onPostExecute reads this field rather than its
         * argument, which holds the same value.
         */
        String result = "";
        ArrayList<TrendsFeedItem> items;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();

            String suffix = mApp.getOrgId() + "/trendinghashtags";

            // A single request for the first 100 entries at offset 0; this fragment does no
            // paging.
            inputMap.put("limit", "100");
            inputMap.put("skip", "0");

            try {
                serviceResponse = ApiClient.doGetRequest(suffix, inputMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // The body text is checked before the status. After a caught exception the default
            // body is "", so this check fails and result keeps "false".
            if (serviceResponse.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
            } else {
                // A status other than 200 with no exception leaves result as "", which
                // onPostExecute treats like "false" and shows the error toast.
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        // Items are appended to ITEM_LIST in onPostExecute, so a cancelled load adds
                        // none.
                        items = parseFeedResponse(serviceResponse.getResponse());
                        result = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(android.view.View.GONE);
            // On a token mismatch the task marks itself cancelled, then Utility opens the login
            // screen and the host activity is finished.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                ITEM_LIST.addAll(items);
                mAdapter.updateEntries(ITEM_LIST);
                // Example: a response of [] parses to zero items, so result is "true", the list
                // stays empty, and the no-content icon and message are shown.
                if (ITEM_LIST.size() == 0) {
                    showNoContentView();
                } else {
                    hideNoContentView();
                }
            } else {
                // Reached for "false" and for "", so every failure other than a token mismatch
                // ends in this short toast.
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Expects a top-level JSON array of objects, each with "count" and "_id"; "_id" becomes the
     * label. A missing key throws, and no items are returned.
     */
    private ArrayList<TrendsFeedItem> parseFeedResponse(String res) throws JSONException {
        // Each element's "count" and "_id" are read as strings, in response order; an empty array
        // gives an empty list.
        ArrayList<TrendsFeedItem> items = new ArrayList<>();
        JSONArray responseArray = new JSONArray(res);
        for (int i = 0; i < responseArray.length(); i++) {
            TrendsFeedItem theItem = new TrendsFeedItem();
            JSONObject theObj = responseArray.getJSONObject(i);
            theItem.setTrendCount(theObj.getString("count"));
            theItem.setTrendLabel(theObj.getString("_id"));
            items.add(theItem);
        }
        return items;
    }
}
