/*
 * Shows one discussion activity from a course's table of contents, which arrives as a serialized
 * CourseTocEntity in the launching intent. It lets the user start or reply to a discussion, view
 * their finished post, or step to a neighbouring item. Navigation never opens another screen
 * directly: openCourseItem sends a local OPEN_COURSE_ITEM broadcast with the current item id and
 * an action word, and each click handler that calls it then finishes this screen. The completion
 * flag read once in onCreate sets the button label, decides what the action button does and
 * whether Next may proceed. onCreate also fires a background GET for the item.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CourseDiscussionItemActivity extends AppCompatActivity {

    /**
     * Compared case-insensitively with the item type; any other type, including replydiscussion,
     * takes the reply branch everywhere below.
     */
    public static final String ITEM_TYPE_START_DISCUSSION = "startdiscussion";

    private Toolbar mToolbar;
    private TextView mNextItemView;
    private TextView mPrevItemView;
    private LinearLayout mBottomContainer;
    private View mBottomDevider;
    private String mItemId = "";
    private String mCourseId = "";
    private String mItemType = "";
    /**
     * Position marker from the INDEX extra; only the values "first" and "last" change the layout.
     */
    private String mItemIndexInToc = "";
    public boolean settingFlag = false;
    private CourseTocEntity mItem;
    /**
     * Read once from the item in onCreate and never updated by this screen, so it stays as it was
     * at launch.
     */
    private boolean isCompleted;
    private boolean isDownloaded;

    private Button mDiscussionActionButton;

    String htmlText;
    private String activityDataJson;

    private TextView mDiscussionMessageTextView;

    private boolean isCourse = false;

    private SessionUtility mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_discussion_item);

        mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        mBottomDevider = (View) findViewById(R.id.bottom_devider);
        mNextItemView = (TextView) findViewById(R.id.next_item_label);
        mPrevItemView = (TextView) findViewById(R.id.prev_item_label);

        View seperator = (View) findViewById(R.id.view_seperator);
        mDiscussionMessageTextView = (TextView) findViewById(R.id.discussion_message);
        mDiscussionActionButton = (Button) findViewById(R.id.discussion_action_button);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();

        mPrefs = SessionUtility.getInstance(this);
        isCourse = true;

        // The ITEM extra must hold a CourseTocEntity; its id, type, instruction text and
        // completion flag drive everything below.
        mItem = (CourseTocEntity) intent.getSerializableExtra("ITEM");
        mItemId = mItem.getId();
        htmlText = mItem.getPostInstruction();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemType = mItem.getType();
        mItemIndexInToc = intent.getStringExtra("INDEX");
        // Defaults to false when the launcher omits IS_DOWNLOADED.
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isCompleted = mItem.isCompleted();

        getSupportActionBar().setTitle(mItem.getTitle());

        // A first item loses the Prev link and a last item loses Next, each along with the
        // separator; for any other value both links stay visible.
        if (mItemIndexInToc.equals("first")) {
            mPrevItemView.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        } else if (mItemIndexInToc.equals("last")) {
            mNextItemView.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }

        // Completed items clear the instruction text and relabel the button to view the user's own
        // post or comment.
        if (isCompleted) {

            if(mItemType.equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                mDiscussionMessageTextView.setText("");
                mDiscussionActionButton.setText("See your post");
            } else {
                mDiscussionMessageTextView.setText("");
                mDiscussionActionButton.setText("See your comment");
            }

        } else {
            if(mItemType.equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {

                // Falls back to built-in sample instructions when the item's post instruction is
                // null or empty.
                if (htmlText == null || htmlText.isEmpty()) {
                    htmlText = "<p>This activity requires you to start a discussion. The discussion must be related to course and can be in the form of a query, suggestion or general sharing of idea.</p></br>" +
                            "<p>Here’s a sample to help you understand.</p>" +
                            "<ol><li>a. Title: Welcome - Why are you here?</li>" +
                                    "<li>b. Description: As we start this course together, take a minute or two to answer the following questions:</li>" +
                                    "<ul class=\"unstyled\">" +
                                    "<li>Why are you taking this course? What do you hope to get from this course?</li>" +
                                    "<li>Do you expect to have any specific changes in your classroom?</li>" +
                                    "</ul>" +
                                    "<li>c. Tag: Week 1 Activity</li>" +
                            "</ol>";
                }

                // Html.fromHtml renders the markup as styled text instead of showing raw tags.
                mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
                mDiscussionActionButton.setText("Start a discussion");
            } else {

                // Reply items get a one-line default instruction under the same null-or-empty
                // rule.
                if(htmlText == null || htmlText.isEmpty()) {
                    htmlText = "This activity requires you to reply a discussion.";
                }

                mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
                mDiscussionActionButton.setText("Reply to a discussion");
            }
        }

        mDiscussionActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a completed item the entity's post and comment ids open
                // CommentDetailActivity, and this screen stays open beneath it.
                if (isCompleted) {
                    Intent commentIntent = new Intent(CourseDiscussionItemActivity.this, CommentDetailActivity.class);
                    commentIntent.putExtra("post_id", mItem.getPostId());
                    commentIntent.putExtra("item_type", mItemType);
                    commentIntent.putExtra("comment_id", mItem.getCommentId());

                    startActivity(commentIntent);
                } else {
                    // For an unfinished item the request goes out as a broadcast and this screen
                    // closes, leaving the receiver to open the discussion screen.
                    if (mItemType.equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
                        openCourseItem(mItemId, "startdiscussion", false);
                        finish();
                    } else {
                        openCourseItem(mItemId, "replydiscussion", false);
                        finish();
                    }
                }
            }
        });

        mNextItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is gated on completion, and this is the only call that passes
                // ENABLE_NEXT_ITEM as true.
                if(isCompleted) {
                    openCourseItem(mItemId, "next", true);
                    finish();
                } else {
                    // An unfinished item stays on screen; the toast names the step still missing.
                    String message = "";
                    if(mItemType.equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION))
                        message = "Please start a discussion before going to next item.";
                    else
                        message = "Please reply to a discussion before going to next item.";
                    Toast.makeText(CourseDiscussionItemActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });

        mPrevItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back needs no completion and always passes ENABLE_NEXT_ITEM as false.
                openCourseItem(mItemId, "prev", false);
                finish();
            }
        });

        updateCourseStatusInBackground();
    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this app process for
     * OPEN_COURSE_ITEM get the item id, the action word (next, prev, startdiscussion or
     * replydiscussion) and the flag.
     */
    private void openCourseItem(String currentItemId, String action, boolean isEnableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", isEnableNextItem);
        LocalBroadcastManager.getInstance(CourseDiscussionItemActivity.this).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing the Up arrow through onBackPressed makes it raise the same refresh flag
                // as the Back key.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Set before super, so the static flag is already true when this activity finishes.
        CourseTocActivity.sRefreshItemFlag = true;
        super.onBackPressed();
    }

    private void updateCourseStatusInBackground() {
        // Runs the request off the main thread; onCreate does not wait for it and no response is
        // read.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> inputMap = new HashMap<String, String>();
                try {
                    // Example: type StartDiscussion, course 12, item 7 gives
                    // /courses/12/startdiscussion/7/get; every other type uses replydiscussion in
                    // that segment.
                    if(mItemType.equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION))
                        ApiClient.doGetRequest("/courses/" + mCourseId + "/" + "startdiscussion" + "/" + mItemId + "/get", inputMap);
                    else
                        ApiClient.doGetRequest("/courses/" + mCourseId + "/" + "replydiscussion" + "/" + mItemId + "/get", inputMap);
                } catch (IllegalStateException e) {
                    // State and network errors are only printed, so a failed request leaves the
                    // screen unchanged.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute(null, null, null);
    }
}
