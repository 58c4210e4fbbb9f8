/*
 * Shows one discussion post with its comments and lets the user add a comment. The post comes
 * either serialized in the launching intent under "comments_data", optionally with course ids that
 * mark it as a course item, or is fetched by "post_id" through LoadPostTask. In that second case,
 * parseFeedResponse turns the JSON into a DiscussionEntity on the worker thread, and the adapter
 * is built afterwards on the UI thread. PostCommentTask sends the edit text to the post's
 * addComment endpoint. On success it appends a locally built comment to the adapter and raises
 * static refresh flags on the discussion and course screens. Both tasks share one progress dialog,
 * and either one sends the user to login when the server body is the auth-mismatch text.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CommentsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends Activity {

    private RecyclerView mRecyclerView;
    private NetworkImageView mProfilePic;
    /**
     * The post being shown; set from the intent or by parseFeedResponse, and it must be non-null
     * before a comment can be posted, since the click listener checks it.
     */
    private DiscussionEntity item;
    private CommentsAdapter mAdapter;
    private ImageLoader imageLoader;
    private TextView mAddCommentBtn;
    private EditText mCommentEditText;

    private String mProfileName;
    private String mProfileImageUrl;
    /**
     * The text typed when add was tapped; PostCommentTask uses it both in the request body and for
     * the local comment it appends.
     */
    private String mCommentHtml;
    /**
     * Shared by both tasks: each creates it if null, and their onPostExecute methods dismiss and
     * clear it so the next task builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;

    /**
     * The latest instance of each task, kept so a new start or onDestroy can cancel it.
     */
    private PostCommentTask mPostCommentTask;
    private LoadPostTask mLoadPostTask;

    /**
     * Course context, set only when the intent carries COURSE_ID; sent with the comment and used
     * to enable the course item after posting.
     */
    private String mCourseId;

    private String mItemId;

    private boolean isCourseDownloaded;


    /**
     * True only when the intent carried COURSE_ID, which adds courseId and courseItemId to the
     * comment request.
     */
    private boolean isFromCourse = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isCourseDownloaded = false;

        setContentView(R.layout.activity_comment_detail);

        mRecyclerView = (RecyclerView) findViewById(R.id.comment_vertical_list);
        mProfilePic = (NetworkImageView) findViewById(R.id.profile_pic_add_comment);
        mAddCommentBtn = (TextView) findViewById(R.id.add_comment_btn);
        mCommentEditText = (EditText) findViewById(R.id.add_comment_edit_text);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mApp = ApplicationLevel.getInstance();
        imageLoader = mApp.getImageLoader();

        mPrefs = SessionUtility.getInstance(this);

        mProfileName = mPrefs.getUserInfoByStringKey("fname");
        // The current user's thumbnail URL carries the user id and session token as query
        // parameters; it is also reused as the avatar of comments added on this screen.
        mProfileImageUrl = "https://app.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();

        mProfilePic.setImageUrl(mProfileImageUrl, imageLoader);
        mProfilePic.setErrorImageResId(R.drawable.avatar);

        Intent intent = getIntent();

        // A post handed over by the caller is shown at once with no network call; COURSE_ID is
        // optional inside this branch.
        if (intent.hasExtra("comments_data")) {
            item = (DiscussionEntity) intent.getSerializableExtra("comments_data");

            if (intent.hasExtra("COURSE_ID")) {
                mCourseId = intent.getStringExtra("COURSE_ID");
                mItemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse = true;
            }

            mAdapter = new CommentsAdapter(this, item);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // With no serialized post, only an id is expected; the adapter is created later in
            // LoadPostTask.onPostExecute, so until then the list is empty and the add button does
            // nothing.
            String post_id = intent.getStringExtra("post_id");
            LoadPostTask(post_id);
            //Get Post data from server
        }
        mAddCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentHtml = mCommentEditText.getText().toString();
                // Empty text, or a post that has not loaded yet, makes the tap a no-op.
                if (mCommentHtml != null && mCommentHtml.length() > 0 && item != null) {
                    postCommentTask();
                }
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The color is only a cue; the button stays clickable, and the empty-text check
                // happens in the click listener.
                if (mCommentEditText.length() > 0) {
                    mAddCommentBtn.setTextColor(getResources().getColor(R.color.galridex_blue));
                } else {
                    mAddCommentBtn.setTextColor(getResources().getColor(R.color.text_color_normal));
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker and stops onPostExecute from running against this
        // destroyed activity.
        if (mPostCommentTask != null) {
            mPostCommentTask.cancel(true);
        }
        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Posts mCommentHtml as a comment on the current post and, on success, appends it to the list
     * without reloading. Outcomes are passed as strings: "no_internet", "Auth token do not match",
     * "true" or "false".
     */
    public class PostCommentTask extends AsyncTask<Void, Void, String> {

        /** The new comment's id, from the post with its comments that the reply holds. */
        private String mCommentId = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Posting comment... ");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Checked on the worker thread before any request, so an offline tap gets its own
            // message.
            if (!Utility.isInternetConnected(CommentDetailActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("commentHtml", mCommentHtml);
            if (isFromCourse == true) {
                inputMap.put("courseId", mCourseId);
                inputMap.put("courseItemId", mItemId);
            }

            try {
                // Unlike the other requests, this path has no leading slash; an exception returns
                // "false" at once.
                response = ApiClient.doPostRequest("activities/" + item.getFeedId() + "/addComment", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return "false";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }

            // The auth-mismatch body is matched literally and takes precedence over the status
            // code.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }

            try {
                // The last entry of the returned comments array is taken as the one just added; on
                // a parse failure mCommentId stays empty and the comment still counts as posted
                // when the status is 200.
                JSONArray comments = new JSONObject(response.getResponse()).getJSONArray("comments");
                mCommentId = comments.getJSONObject(comments.length() - 1).getJSONObject("comment-owner-info").optString("_id", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Success depends only on status 200, not on whether the id was parsed.
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The keyboard is hidden for every outcome, before any toast or navigation.
            hideSoftKeyboard();

            if (result.equals("Auth token do not match")) {
                // Sends the user to the login screen and closes this one.
                cancel(true);
                Utility.startLoginActivity(CommentDetailActivity.this);
                CommentDetailActivity.this.finish();
            } else if (result.equals("true")) {
                // Builds the comment locally from the typed text, the cached name and the avatar,
                // with a fixed relative time; this local item shadows the post field of the same
                // name.
                CommentsEntity item = new CommentsEntity();
                item.setUserId(mApp.getUserId_2());
                item.setCommentId(mCommentId);
                item.setCommentHtml(mCommentHtml);
                item.setProfileUrl(mProfileImageUrl);
                item.setTime("Few seconds ago");
                item.setName(mProfileName);
                mAdapter.addComment(item);
                mCommentEditText.setText("");
                // Static flags on the discussion screen are raised so its feeds can refresh.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;

                if (isFromCourse) {
                    CourseTocActivity.sRefreshItemAfterDiscussion = true;

                    // For a downloaded course, the item is also enabled in the session data, keyed
                    // by course id and item id.
                    if (isCourseDownloaded) {
                        mPrefs.enableCourseItem(mCourseId, mItemId);
                    }
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(CommentDetailActivity.this,
                        "No internet! Please check your connection.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CommentDetailActivity.this,
                        getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels any earlier post before starting a new one; THREAD_POOL_EXECUTOR lets it run
     * alongside a load task instead of queueing on the serial executor.
     */
    public void postCommentTask() {

        if (mPostCommentTask != null) {
            mPostCommentTask.cancel(true);
        }
        mPostCommentTask = new PostCommentTask();
        mPostCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Fetches one post by the id passed to execute and parses it into item; the adapter is created
     * only after a successful parse.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading... ");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (!Utility.isInternetConnected(CommentDetailActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();


            try {
                // params[0] is the post id given to LoadPostTask(String); an empty input map is
                // passed.
                response = ApiClient.doGetRequest("/userfeed/" + params[0] + "/get", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return "false";
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }

            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }

            if (response.getStatusCode() == 200) {
                try {
                    // Fills the item field from the worker thread; onPostExecute reads it on the
                    // UI thread after this returns.
                    parseFeedResponse(response.getResponse());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clears a partly filled item so the click listener ignores later add taps.
                    item = null;
                    return "false";
                }
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CommentDetailActivity.this);
                CommentDetailActivity.this.finish();
            } else if (result.equals("true")) {
                // Replaces any previous adapter with one for the loaded post.
                mAdapter = new CommentsAdapter(CommentDetailActivity.this, item);
                mRecyclerView.setAdapter(mAdapter);
            } else if (result.equals("no_internet")) {
                Toast.makeText(CommentDetailActivity.this,
                        "No internet! Please check your connection.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CommentDetailActivity.this,
                        getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares the task's name: cancels a prior load, then starts a new one with the given post id
     * as params[0].
     */
    public void LoadPostTask(String post_id) {

        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }
        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post_id);

    }


    /**
     * Parses the "data" array of the feed response. Each entry overwrites item, so after the loop
     * item holds the last entry's post, and for an empty array item keeps its earlier value.
     */
    private void parseFeedResponse(String jsonString) throws JSONException {
        DiscussionEntity mFeedItem;

        // The pattern has a literal T and Z and is parsed in UTC, so the device's time zone does
        // not shift the instant.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String date;

        imageLoader = mApp.getImageLoader();

        JSONObject mainJson = new JSONObject(jsonString);
        JSONArray list = mainJson.getJSONArray("data");

        for (int i = 0; i < list.length(); i++) {

            mFeedItem = new DiscussionEntity();
            item = mFeedItem;
            JSONObject obj = list.getJSONObject(i);
            mFeedItem.setFeedId(obj.getString("_id"));
            mFeedItem.setPostHtml(parseHtmlForHashTags(obj.getString("post-html-text")));
            mFeedItem.setOwnerId(obj.getString("ownerId"));
            mFeedItem.setProfileImageUrl("https://app.example/readerapi/profile/" + obj.getString("ownerId") + "/thumb?userId=" + mApp.getUserId_2());
            // A missing first name falls back to "User", but owner-info itself must be present or
            // getJSONObject throws and the load fails.
            mFeedItem.setName(obj.getJSONObject("owner-info").optString("fname", "User"));
            // The creation date is nested as an object under "$date" and is turned into relative
            // text by the utility.
            date = obj.getJSONObject("createdDate").getString("$date");
            mFeedItem.setCreatedDate(Utility.getTimeDifferenceFromDate(date, sdf));

            ArrayList<CommentsEntity> comments = new ArrayList<CommentsEntity>();
            // A post without a comments key never gets setComments, so its comment list is
            // whatever DiscussionEntity starts with.
            if (obj.has("comments")) {
                JSONArray comments_array = obj.getJSONArray("comments");

                for (int j = 0; j < comments_array.length(); j++) {
                    CommentsEntity comment = new CommentsEntity();

                    JSONObject comment_obj = comments_array.getJSONObject(j);

                    comment.setName(comment_obj.getJSONObject("comment-owner-info").optString("fname", ""));
                    comment.setCommentId(comment_obj.getJSONObject("comment-owner-info").optString("_id", ""));
                    comment.setCommentHtml(comment_obj.getString("comment-html-text"));
                    comment.setTime(Utility.getTimeDifferenceFromDate(comment_obj.getJSONObject("createdDate").getString("$date"), sdf));
                    comment.setUserId(comment_obj.getString("userId"));
                    // Comment avatars carry the viewer's user id but no session token, unlike the
                    // current user's own avatar URL.
                    comment.setProfileUrl("https://app.example/readerapi/profile/" + comment_obj.getString("userId") + "/thumb?userId=" + mApp.getUserId_2());

                    comments.add(comment);
                }

                mFeedItem.setComments(comments);
            }
        }
    }

    /**
     * Uses the decor view's window token, so it works whichever view has focus; HIDE_NOT_ALWAYS
     * leaves a keyboard that was force-shown in place.
     */
    private void hideSoftKeyboard() {
        InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Turns each hashtag in the post HTML into a custom-scheme link; &nbsp; is first turned into a
     * space so tags after it can match.
     */
    private String parseHtmlForHashTags(String text) {
        String htmlText = text.replace("&nbsp;", " ");

        // A tag must start the text or follow whitespace, then one or more '#', then a run of tag
        // characters; for "see #java" the match is " #java".
        String patternStr = "(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(htmlText);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String result = matcher.group();
            // Drops the space so the link text is only the tag, and search drops every '#': "
            // #java" gives result "#java" and search "java".
            result = result.replace(" ", "");
            String search = result.replace("#", "");
            String searchHTML = "<a href='sphashtag://com.galridex.reader.activity/" + search + "/'>" + result + "</a>";
            // Replaces only the tag inside the match, keeping the preceding space;
            // quoteReplacement stops '$' or '\' in the text from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group().replace(result, searchHTML)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
