/*
 * Shows a paged discussion feed in a RecyclerView: either the organization-wide "All" feed,
 * optionally narrowed to one circle, or the user's own feed split into started, commented and
 * tagged posts. loadFeedTask starts a LoadFeedTask and cancels any task still running.
 * onPreExecute sets the skip offset from mLoadMoreFlag, doInBackground fetches twelve items and
 * parseFeedResponse puts them into ITEM_LIST, and onPostExecute passes the list to
 * DiscussionAdapter and shows the content, empty or offline view. Other screens can set the static
 * refresh flags to ask for a reload, which happens on the next onResume or when the page becomes
 * visible.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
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

public class DiscussionFragment extends Fragment {


    private Activity mActivity;
    private Bundle mArgs;

    private RecyclerView mRecyclerView;
    private DiscussionAdapter mDiscussionAdapter;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private TextView mNoContentMessage;
    private Button mNoContentButton;
    private ImageView mNoContentIcon;

    /**
     * "All" selects the organization feed; any other value selects the user feed, whose sub-type
     * comes from the argument given to loadFeedTask.
     */
    private String mType = "All";
    /**
     * Holds only the most recently parsed page, because parseFeedResponse replaces the list rather
     * than appending to it; it is saved and restored through the instance-state bundle.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST;

    private ImageLoader imageLoader;
    SimpleDateFormat format;
    ApplicationLevel mApp;

    private SessionUtility prefs;

    /**
     * Offset sent as the "skip" query parameter; it moves in steps of 12 to match the "limit" of
     * 12.
     */
    private int skip = 0;
    /**
     * True means the next request is a full reload from offset 0; false means a next-page load.
     * onPostExecute clears it after every finished request.
     */
    private boolean mLoadMoreFlag = false;

    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;

    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemID = "";
    private String mDiscussionType = "";

    /**
     * Static so that any screen can request a reload: the first flag is for "All" feeds and the
     * second for user feeds. onPause clears both, so only a request raised after this fragment
     * pauses causes a reload on its next onResume.
     */
    public static boolean mRefreshFeed = false;
    public static boolean mRefreshMyFeed = false;

    public DiscussionFragment() {
        ITEM_LIST = new ArrayList<>();
    }



    @Override
    public void onResume() {
        super.onResume();
        // A full reload empties both the local list and the adapter, forces offset 0 through
        // mLoadMoreFlag, and loads with an empty type, which means no circle filter (or the course
        // circle) for "All" and the started feed otherwise.
        if (mType.equalsIgnoreCase("All") && mRefreshFeed) {
            mRefreshFeed = false;
            ITEM_LIST.clear();
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask("");
        }
        if (!mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
            mRefreshMyFeed = false;
            ITEM_LIST.clear();
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mRefreshFeed = false;
        mRefreshMyFeed = false;
    }

    /**
     * Runs the same reload when a ViewPager brings this page on screen, because pages that are off
     * screen can stay resumed and so never see onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mDiscussionAdapter == null) {
            return; // not set up yet: onActivityCreated loads the feed
        }
        if (isVisibleToUser && mType.equalsIgnoreCase("All") && mRefreshFeed) {
            mRefreshFeed = false;
            ITEM_LIST.clear();
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask("");
        }
        if (isVisibleToUser && !mType.equalsIgnoreCase("All") && mRefreshMyFeed) {
            mRefreshMyFeed = false;
            ITEM_LIST.clear();
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Restores the offset, feed type and last page; onActivityCreated then shows the restored
        // list without making a new request, although arguments can still override mType there.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            mType = savedInstanceState.getString("type");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else
            skip = 0;

        View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.discussion_footer_progress_bar);
        mNoContentMessage = (TextView) view.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        // On the "All" feed the button opens StartDiscussionActivity; on a user feed it switches
        // the surrounding pager to its first page.
        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType.equalsIgnoreCase("All")) {
                    ArrayList<GroupEntity> groupEntities = mDiscussionAdapter.getUserGroups();

                    // Outside a course, a group list with one entry or fewer counts as not
                    // belonging to any group.
                    if (!isFromCourse && (groupEntities == null || groupEntities.size() <= 1)) {
                        Toast.makeText(
                                getActivity(),
                                "You are not part of any group. Please contact your institute admin.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The profile picture URL carries the user id twice and the session id as
                        // the auth token.
                        String profileImgUrl = "https://portal.example/readerapi/profile/" + mApp.getUserId_2()
                                + "/pic?" + "userId=" + mApp.getUserId_2() + "&authToken="
                                + mApp.getSessionId();

                        Intent i = new Intent(getActivity(), StartDiscussionActivity.class);
                        i.putExtra("profile_url", profileImgUrl);
                        // From a course the new discussion is tied to the course's circle, course
                        // and item ids; otherwise the user chooses from the group list.
                        if (isFromCourse) {
                            i.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            i.putExtra("IS_FROM_COURSE", true);
                            i.putExtra("CIRCLE_ID", mCircleId);
                            i.putExtra("COURSE_ID", mCourseId);
                            i.putExtra("ITEM_ID", mItemID);
                        } else
                            i.putExtra("groups_data", groupEntities);

                        getActivity().startActivity(i);
                    }

                } else if (container != null) {
                    // The pager is looked up inside the fragment's parent container; if it is not
                    // found the click does nothing.
                    ViewPager pager = (ViewPager) container.findViewById(R.id.store_home_viewpager);
                    if (pager != null) {
                        pager.setCurrentItem(0);
                    }
                }
            }
        });

        return view;
    }

    public void showNoContentView() {
        // Leaves the list's visibility unchanged and shows the button so the user can start a
        // discussion or switch page.
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentMessage.setText("Nothing to show");
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.VISIBLE);
    }
	
	public void showNoInternetView() {
        // Unlike the empty view, this hides the list and the button, since neither is useful while
        // offline.
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
		mNoContentMessage.setText("Please check your connection and try again.");
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.GONE);
	}

    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Parses millisecond-precision ISO-8601 timestamps as UTC. It is created here, before any
        // load starts, because parseFeedResponse relies on it.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        imageLoader = mApp.getImageLoader();
        prefs = SessionUtility.getInstance(getActivity());

        mArgs = getArguments();
        // Arguments override the restored or default feed type; course fields are read only when
        // FROM_COURSE_TAB is present, and otherwise keep their empty defaults.
        if (mArgs != null && mArgs.containsKey("FEED_TYPE")) {
            mType = mArgs.getString("FEED_TYPE");

            if (mArgs.containsKey("FROM_COURSE_TAB")) {
                isCourseDownloaded = mArgs.getBoolean("IS_DOWNLOADED");
                isFromCourse = mArgs.getBoolean("FROM_COURSE_TAB");
                mCircleId = mArgs.getString("CIRCLE_ID");
                mItemID = mArgs.getString("ITEM_ID");
                mCourseId = mArgs.getString("COURSE_ID");
                mDiscussionType = mArgs.getString("DISCUSSION_TYPE");
            }
        }

        // The adapter is built only after the arguments are read, because it takes the feed type
        // and course ids.
        mDiscussionAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemID, isCourseDownloaded);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // The first load starts only when nothing was restored and no load is pending; a restored
        // list is handed straight to the adapter.
        if (ITEM_LIST.size() == 0 && !mLoadMoreFlag) {
            mLoadMoreFlag = true;
            loadFeedTask("");
        } else if (ITEM_LIST.size() > 0) {
            mDiscussionAdapter.updateEntries(ITEM_LIST);
        }


    }

    public int getSkip() {
        return skip;
    }

    /**
     * Because this also sets mLoadMoreFlag, the next loadFeedTask resets skip to 0 in
     * onPreExecute.
     */
    public void setSkip(int count) {
        mLoadMoreFlag = true;
        this.skip = count;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved values are read back in onCreateView.
        outState.putString("type", mType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onStart() {
        super.onStart();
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
            // Sets the support Fragment's private mChildFragmentManager to null by reflection; if
            // that field does not exist, the failure is rethrown unchecked and crashes the app.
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
        // Cancelling with interruption means onPostExecute will not run, so it never touches views
        // that have already been destroyed.
        if (mLoadFeedTask != null)
            mLoadFeedTask.cancel(true);
        super.onDestroyView();
    }

    public LoadFeedTask mLoadFeedTask;

    /**
     * Only one feed task runs at a time. For "All", type is a circle id (empty for none); for user
     * feeds it is "Started", "Commented", "Tagged" or empty.
     */
    public void loadFeedTask(String type) {
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask();
        // Uses the thread pool so the request does not wait behind other AsyncTasks on the default
        // serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }


    public class LoadFeedTask extends AsyncTask<String, Void, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A reload starts at 0; each later page call adds 12, so the offsets go 0, 12, 24, and
            // the main spinner or the footer spinner shows which kind of load is running.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
			if (Utility.isInternetConnected(mActivity)) {

                // Starts with an empty placeholder response so the checks below still have an
                // object to read when the request throws.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> inputMap = new HashMap<String, String>();
                String url = "";

                if (mType.equalsIgnoreCase("All")) {
                    url = "activities/organization/" + mApp.getOrgId();
                    // A circle id passed by the caller takes precedence over the course's circle.
                    if (params[0].length() > 0)
                        inputMap.put("circleId", params[0]);
                    else if (isFromCourse && mCircleId.length() > 0) {
                        inputMap.put("circleId", mCircleId);
                    }
                } else {
                    // An unrecognized sub-type leaves the URL empty.
                    if (params[0].isEmpty())
                        url = "userfeed/get";
                    else if (params[0].equalsIgnoreCase("Started"))
                        url = "userfeed/get";
                    else if (params[0].equalsIgnoreCase("Commented")) {
                        url = "commentedUserfeed/get";
                    } else if (params[0].equalsIgnoreCase("Tagged")) {
                        url = "taggedUserfeed/get";
                    }
                }
                inputMap.put("limit", "12");
                inputMap.put("skip", "" + skip);
                System.out.println("jordan skip = " + skip);
				try {
                    response = ApiClient.doGetRequest(url, inputMap, true);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					result = "false";
				} catch (IOException e) {
					e.printStackTrace();
					result = "false";
				}

				// An auth failure is recognized by its exact body text and is checked before the
				// status code.
				if (response.getResponse().equals("Auth token do not match")) {
					result = "Auth token do not match";
				} else {
					// Any other status leaves result at its earlier value ("" or "false"), which
					// onPostExecute shows as a generic error toast.
					if (response.getStatusCode() == 200) {
						try {
							parseFeedResponse(response.getResponse());
							result = "true";
						} catch (JSONException e) {
							e.printStackTrace();
							result = "false";
						}

					}
				}
			} else {
				result = "no_internet";
			}

            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // A failed next-page load undoes the step: for example, skip 24 returns to 12, so the
            // next scroll asks for the same page again.
            if (!mLoadMoreFlag && !result.equals("true"))
                skip -= 12;
            mLoadMoreFlag = false;
			// Clears the adapter's shared loading flag so it can ask for another page.
			DiscussionAdapter.isLoading = false;

			// An auth mismatch sends the user to login and closes the hosting activity.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				getActivity().finish();
			} else {
				if (result.equals("true")) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mDiscussionAdapter.updateEntries(ITEM_LIST);

                    // Whether the empty view shows depends on the adapter's item count, not on the
                    // size of the page just parsed.
                    if (mDiscussionAdapter.getItemCount() > 0)
                        hideNoContentView();
                    else
                        showNoContentView();
				} else if (result.equals("no_internet")) {
                    showNoInternetView();
				} else {
					Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT)
							.show();
				}
			}
        }
    }

    /**
     * Missing required keys (_id, post-html-text, ownerId, owner-info, createdDate) throw
     * JSONException, and the task then reports "false"; a missing first name falls back to "User".
     */
    private void parseFeedResponse(String response) throws JSONException {

        JSONObject jsonObj = new JSONObject(response);
        JSONArray arr = jsonObj.getJSONArray("data");

        ArrayList<DiscussionEntity> list = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            DiscussionEntity item = new DiscussionEntity();
            JSONObject obj = arr.getJSONObject(i);

            item.setFeedId(obj.getString("_id"));
            item.setPostHtml(parseHtmlForHashTags(obj.getString("post-html-text")));
            item.setOwnerId(obj.getString("ownerId"));

            item.setProfileImageUrl("https://portal.example/readerapi/profile/" + obj.getString("ownerId") + "/thumb?userId=" + mApp.getUserId_2());

            item.setName(obj.getJSONObject("owner-info").optString("fname", "User"));
            // The server's createdDate.$date string is turned into a relative time using the UTC
            // format.
            item.setCreatedDate(Utility.getTimeDifferenceFromDate(obj.getJSONObject("createdDate").getString("$date"), format));


            ArrayList<CommentsEntity> comments = new ArrayList<CommentsEntity>();
            // Comments are set only when the key is present; otherwise the entity keeps whatever
            // comments it was created with.
            if (obj.has("comments")) {
                JSONArray array = obj.getJSONArray("comments");

                for (int j = 0; j < array.length(); j++) {
                    CommentsEntity c = new CommentsEntity();
                    JSONObject o = array.getJSONObject(j);

                    c.setName(o.getJSONObject("comment-owner-info").optString("fname", ""));
                    // The comment id is taken from the _id inside comment-owner-info.
                    c.setCommentId(o.getJSONObject("comment-owner-info").optString("_id", ""));
                    c.setCommentHtml(o.getString("comment-html-text"));
                    c.setTime(Utility.getTimeDifferenceFromDate(o.getJSONObject("createdDate").getString("$date"), format));
                    c.setUserId(o.getString("userId"));

                    c.setProfileUrl("https://portal.example/readerapi/profile/" + o.getString("userId") + "/thumb?userId=" + mApp.getUserId_2());

                    comments.add(c);
                }
                item.setComments(comments);
            }
            list.add(item);
        }
        // Assigned on the background thread and read in onPostExecute, which runs after
        // doInBackground returns.
        ITEM_LIST = list;
    }

    /**
     * Wraps hashtags in anchors with an sphashtag link, keeping the text before each tag outside
     * the link.
     */
    private String parseHtmlForHashTags(String text) {
        text = text.replace("&nbsp;", " ");

        // A match needs whitespace or the start of the text, then one or more '#', then letters,
        // digits, '-' or '_'. In " see #java2", the match " #java2" gives lead " ", link text
        // "#java2" and link target "java2"; "##tag" gives target "tag".
        final String regexStr = "(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)";

        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(text);
        // The matcher keeps scanning the original string while replacements build a new string.
        // Each match is replaced in place.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String result = matcher.group();
            // The lead is the matched whitespace, or empty at the start of the text.
            String lead = result.substring(0, result.indexOf('#'));
            result = result.substring(lead.length());
            String search = result.replace("#", "");
            String searchHTML = "<a href='sphashtag://com.galridex.reader.activity/" +
                    search + "/'>" + result + "</a>";
            // quoteReplacement stops a '$' or '\' in the post text from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(lead + searchHTML));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

}
