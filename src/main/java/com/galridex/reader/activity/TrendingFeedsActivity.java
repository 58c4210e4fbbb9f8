/*
 * Shows one hashtag's discussion feed in a vertical list, fetching posts from the server twelve at
 * a time. The feed id comes from an intent extra or from a deep-link URI, and becomes the toolbar
 * title and the request path. onCreate builds the views and starts a LoadFeedTask when no restored
 * list exists. The task picks the page offset on the UI thread, fetches and parses JSON on a
 * worker thread into the shared ITEM_LIST, then hands the list to the adapter. mLoadMoreFlag and
 * skip are shared between the activity and the task, and decide whether a load starts over or
 * fetches the next page.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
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

public class TrendingFeedsActivity extends AppCompatActivity {

    /**
     * Parsed posts are appended here by parseFeedResponse and never cleared, so each successful
     * load adds to what is already shown; the list is also saved across recreation.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private SessionUtility prefs;
    public LoadFeedTask mLoadFeedTask;
    private TrendingFeedsAdapter mDiscussionAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private int skip = 0;
    /**
     * When true, the next task's onPreExecute resets skip to 0 and shows the full-screen spinner;
     * when false it advances skip by one page and shows the footer spinner. onPostExecute always
     * sets it back to false.
     */
    private boolean mLoadMoreFlag = false;
    private String mFeedId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trending_feeds);

        // Restoring skip and the saved list lets recreation skip the network call below, because a
        // non-empty list fails the size check at the end of onCreate.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }

        mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);

        mRecyclerView = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        prefs = SessionUtility.getInstance(TrendingFeedsActivity.this);

        Intent intent = getIntent();
        if (intent.hasExtra("FEED_ID")) {
            mFeedId = intent.getStringExtra("FEED_ID");
        } else {
            Uri data = getIntent().getData();
            String[] splits = data.toString().split("/");
            mFeedId = splits[3];
        }
        getSupportActionBar().setTitle("#" + mFeedId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDiscussionAdapter = new TrendingFeedsAdapter(TrendingFeedsActivity.this, ITEM_LIST);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // The flag is set before starting so that onPreExecute takes the reset branch and requests
        // from offset 0.
        if (ITEM_LIST.size() == 0 && mLoadMoreFlag == false) {
            mLoadMoreFlag = true;
            loadFeedTask("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Setting the flag means the next task's onPreExecute takes the reset branch and sets skip
     * back to 0.
     */
    public void setSkip(int skip) {
        mLoadMoreFlag = true;
        this.skip = skip;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("skip", skip);
        savedInstanceState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a pending task from updating views or finishing an activity that
        // is already destroyed.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The group argument is passed to doInBackground but not read there; the request path is built
     * from mFeedId instead.
     */
    public void loadFeedTask(String group) {
        // Only one load runs at a time: any earlier task is cancelled before the new one replaces
        // the field.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask();
        // From Honeycomb on, plain execute() runs tasks one after another on a shared serial
        // executor, so the thread pool is chosen explicitly there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group);
        } else {
            mLoadFeedTask.execute(group);
        }
    }

    /**
     * Runs one page request. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread, and all three touch the activity's fields.
     */
    public class LoadFeedTask extends AsyncTask<String, Void, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                // Paging example: after a first load at skip 0, the next non-reset load uses skip
                // 12 and asks for items 12 through 23.
                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... entityId) {
            // This default response is used when the request throws, so the checks below still
            // have a non-null response to read.
            ServiceResponse serviceReponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<>();

            String groupParam = mFeedId + "/hashtagfeed";

            inputMap.put("limit", "12");
            inputMap.put("skip", skip + "");

            try {
                serviceReponse = ApiClient.doGetRequest(groupParam, inputMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // The server's token-mismatch text is checked before the status code, so that case is
            // reported even without a 200. Any other non-200 status leaves result as "" or
            // "false".
            if (serviceReponse.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
                return result;
            } else if (serviceReponse.getStatusCode() == 200) {
                try {
                    // Parsing runs on the worker thread and appends straight to ITEM_LIST, which
                    // the adapter is only told about later in onPostExecute.
                    parseFeedResponse(serviceReponse.getResponse());
                    result = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Both spinners and both loading flags are cleared first, so the list can request
            // another page whatever the outcome.
            mLoadMoreFlag = false;
            TrendingFeedsAdapter.isLoading = false;

            // This reads the task's own result field, which holds the same value doInBackground
            // returned as res.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                // On a token mismatch the user goes to login and this activity closes, so the feed
                // is not left open without a valid session.
                Utility.startLoginActivity(TrendingFeedsActivity.this);
                finish();
            } else if (result.equals("true")) {
                mDiscussionAdapter.updateEntries(ITEM_LIST);
                if (mDiscussionAdapter.getItemCount() == 0) {
                }
            } else {
                // The error toast covers parse failures, network exceptions and any non-200 status
                // other than the token mismatch.
                Toast.makeText(TrendingFeedsActivity.this, TrendingFeedsActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Expects an object with a "data" array. getString and getJSONObject throw JSONException on
     * any missing required field, and the items already added before that point stay in the list.
     */
    private void parseFeedResponse(String responseString) throws JSONException {
        JSONObject responseJson = new JSONObject(responseString);
        JSONArray array = responseJson.getJSONArray("data");
        DiscussionEntity item;

        for (int i = 0; i < array.length(); i++) {
            item = new DiscussionEntity();
            JSONObject innerJson = array.getJSONObject(i);

            item.setFeedId(innerJson.getString("_id"));
            item.setPostHtml(innerJson.getString("post-html-text"));
            item.setOwnerId(innerJson.getString("ownerId"));
            // The avatar URL is built from the owner id, which appears both in the path and as the
            // userId query value.
            item.setProfileImageUrl("https://learn.example/readerapi/profile/" + innerJson.getString("ownerId")
                    + "/pic?userId=" + innerJson.getString("ownerId"));

            JSONObject ownerInfo = innerJson.getJSONObject("owner-info");
            item.setName(ownerInfo.getString("fname"));
            JSONObject createdDate = innerJson.getJSONObject("createdDate");
            item.setCreatedDate(createdDate.getString("$date"));

            ArrayList<CommentsEntity> commentsEntities = new ArrayList<>();

            // Posts without a "comments" key get no comment list set. Within a comment only the
            // commenter's first name is optional and defaults to an empty string, while the other
            // comment fields are required.
            if (innerJson.has("comments")) {
                JSONArray comments = innerJson.getJSONArray("comments");
                for (int j = 0; j < comments.length(); j++) {
                    CommentsEntity entity = new CommentsEntity();
                    JSONObject ownerInfo1 = comments.getJSONObject(j);
                    JSONObject commentInfo = ownerInfo1.getJSONObject("comment-owner-info");

                    entity.setName(commentInfo.optString("fname", ""));
                    entity.setCommentHtml(ownerInfo1.getString("comment-html-text"));
                    JSONObject createdDate1 = ownerInfo1.getJSONObject("createdDate");
                    entity.setTime(createdDate1.getString("$date"));
                    entity.setUserId(ownerInfo1.getString("userId"));
                    entity.setProfileUrl("https://learn.example/readerapi/profile/" + ownerInfo1.getString("userId")
                            + "/pic?userId=" + ownerInfo1.getString("userId"));

                    commentsEntities.add(entity);
                }
                item.setComments(commentsEntities);
            }
            ITEM_LIST.add(item);
        }
    }

}
