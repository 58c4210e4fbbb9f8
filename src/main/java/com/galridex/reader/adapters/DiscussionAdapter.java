/*
 * Feeds a RecyclerView with a discussion feed: position 0 is a header card and each later position
 * shows mDataList at index position - 1. The header holds the user's avatar, a post-a-question box
 * and a horizontal strip of filter tags drawn by GroupsAdapter. The tags come from the shared
 * mGroupList, which is filled by a background request for the "All" feed or with fixed labels for
 * other feed types. Tapping a tag clears the list, sets the owning DiscussionFragment's skip to 0
 * and reloads through loadFeedTask with a filter key. Binding the last post asks the fragment for
 * another page. Deleting a post runs a background request behind a progress dialog and, on
 * success, removes that row.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only one delete task is tracked; starting another delete cancels the one held here.
     */
    private DeleteDiscussionTask mDeleteDiscussionTask;
    private DiscussionFragment mItemParent;
    private ArrayList<DiscussionEntity> mDataList = new ArrayList<DiscussionEntity>();
    private ArrayList<GroupEntity> mGroupList = new ArrayList<GroupEntity>();
    private ApplicationLevel mApp;
    /**
     * Feed type: "All" versus any other value decides who gets the options icon, which tags are
     * built, which filter key a tag sends and whether the post box shows.
     */
    private String mType = "All";
    /**
     * Shared by every delete task; it is created lazily in onPreExecute and set to null when
     * dismissed, so the next delete builds a fresh one.
     */
    private ProgressDialog progressDialog;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    private String userId = "", mCourseID, mItemId, discussionCircleId;
    private ImageLoader mImageLoader;

    /**
     * The user id and image loader are read from the application singleton once, here, and reused
     * for every bind.
     */
    public DiscussionAdapter(DiscussionFragment itemParent, String type, boolean isFromCourseTab, String discussionCircleId, String courseId, String itemId, boolean isDownloaded) {
        this.discussionCircleId = discussionCircleId;
        this.mType       = type;
        this.mCourseID = courseId;
        this.mItemId     = itemId;
        this.mItemParent = itemParent;
        this.isFromCourse = isFromCourseTab;
        this.isCourseDownloaded = isDownloaded;
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mImageLoader = mApp.getImageLoader();
    }

    // The onCreateViewHolder(ViewGroup, int) method that instantiates
    // the views corresponding to the two types of views. As with a ListView,
    // the ViewHolder allows us to avoid re-running findViewById() unnecessarily.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type other than the two constants, but getItemViewType only ever
        // returns those two.
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();

        View v1;
        switch (viewType) {
            case TYPE_HEADER: // Here we inflate a header
                v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
                viewHolder = new HeaderViewHolder(v1);
                break;
            case TYPE_ITEM: // Here we inflate a cell
                View itemView = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
                viewHolder = new ItemViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, int position) {
        if (rawHolder instanceof ItemViewHolder) {
            // Position 1 is the first post (index 0), position 2 is index 1, and so on.
            final int pos = position - 1; //adjust for extra card at position 0

            // With 12 posts, binding position 12 gives pos 11, the last index, so another page is
            // requested; the static isLoading flag, set in loadMoreData, stops further requests
            // while it is true.
            if (closeToEnd(pos) && !isLoading) {
                loadMoreData();
            }
            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            final DiscussionEntity item = mDataList.get(pos);
            // In the "All" feed only the current user's own posts get the options icon; in any
            // other feed type it shows on every post.
            if(mType.equalsIgnoreCase("All") && !item.getOwnerId().equalsIgnoreCase(userId)) {
                holder.otherOptionsIcon.setVisibility(View.GONE);
            } else {
                holder.otherOptionsIcon.setVisibility(View.VISIBLE);
                holder.otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu menu = new PopupMenu(mItemParent.getActivity(), v);
                        menu.getMenu().add("Delete Post");
                        menu.show();

                        // The menu holds a single "Delete Post" entry, so any click on it starts
                        // the delete.
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // pos is captured at bind time and is the index the task removes
                                // from mDataList on success.
                                deletePostInBackground(pos, item.getFeedId());
                                return false;
                            }
                        });

                    }
                });
            }

            // The session token is joined with "&", so the profile image URL from the entity must
            // already contain a query string.
            holder.mProfileImageView.setImageUrl(item.getProfileImageUrl() + "&authToken=" + mApp.getSessionId(), mImageLoader);
            holder.mProfileImageView.setErrorImageResId(R.drawable.avatar);
            holder.mProfileName.setText(item.getName());
            // LinkMovementMethod makes the links in the HTML set on the next lines clickable.
            holder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());

            holder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
            holder.mTimeStamp.setText(item.getCreatedDate());
            // The count shows only when there is at least one comment; INVISIBLE keeps its space
            // in the layout, unlike GONE.
            if(item.getComments() != null && item.getComments().size() > 0) {
                holder.mCommentCount.setText("" + item.getComments().size());
                holder.mCommentCount.setVisibility(View.VISIBLE);
            } else {
                holder.mCommentCount.setVisibility(View.INVISIBLE);
            }
            // The whole card and the answer button both open CommentDetailActivity with the same
            // extras; the course extras are added only for the course tab.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent commentIntent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
                    commentIntent.putExtra("comments_data", item);
                    if(isFromCourse) {
                        commentIntent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        commentIntent.putExtra("COURSE_ID", mCourseID);
                        commentIntent.putExtra("ITEM_ID",   mItemId);
                    }
                    mItemParent.getActivity().startActivity(commentIntent);
                }
            });

            holder.mAnswerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent commentIntent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
                    commentIntent.putExtra("comments_data", item);
                    if(isFromCourse) {
                        commentIntent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        commentIntent.putExtra("COURSE_ID", mCourseID);
                        commentIntent.putExtra("ITEM_ID",   mItemId);
                    }
                    mItemParent.getActivity().startActivity(commentIntent);
                }
            });

        } else if (rawHolder instanceof HeaderViewHolder) {
            final HeaderViewHolder holder = (HeaderViewHolder) rawHolder;

            // On the course tab the tag strip is hidden; otherwise setData runs on every header
            // bind and either fills the tags or redraws them.
            if(isFromCourse) {
                holder.tagsViewList.setVisibility(View.GONE);
            } else {
                holder.tagsAdapter.setData();
                holder.tagsViewList.setVisibility(View.VISIBLE);
            }

            // Header avatar address, built from the current user id and session token; it is also
            // passed on to the post screen.
            final String url = "https://learn.example/readerapi/profile/" + mApp.getUserId_2() + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();

            holder.mProfileImageView.setImageUrl(url, mImageLoader);
            holder.mProfileImageView.setErrorImageResId(R.drawable.avatar);

            holder.mPostQuestionConatiner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(!isFromCourse) {
                        // The first entry of mGroupList is always the synthetic "All" tag, so a
                        // size of 1 means no real group; a size of 0 means the groups have not
                        // arrived yet, and both cases block posting.
                        if(mGroupList == null || mGroupList.size() <=1) {
                            Toast.makeText(mItemParent.getActivity(), "You are not part of any group. Please contact your institute admin.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    final Intent intent = new Intent(mItemParent.getActivity(), StartDiscussionActivity.class);
                    intent.putExtra("profile_url", url);
                    // Course posts carry the circle and course ids; feed posts carry the group
                    // list instead.
                    if(isFromCourse) {
                        intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        intent.putExtra("IS_FROM_COURSE", true);
                        intent.putExtra("CIRCLE_ID", discussionCircleId);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("ITEM_ID", mItemId);
                    } else {
                        intent.putExtra("groups_data", mGroupList);
                    }
                    mItemParent.getActivity().startActivity(intent);

                }
            });

            // Feed types other than "All" hide the post box and both dividers.
            if(!mType.equalsIgnoreCase("All")) {
                holder.mPostQuestionConatiner.setVisibility(View.GONE);
                holder.devider1.setVisibility(View.GONE);
                holder.devider2.setVisibility(View.GONE);
            }

        }
    }

    /**
     * getItemViewType and onCreateViewHolder both rely on these two values.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // With no posts the count is 1, so the header still shows.
        return mDataList.size() + 1; // add 1 for cell at position 0
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so it changes whenever rows shift.
        return position; // this is what we would normally return (listview approach)
    }

    /**
     * Called before a filtered reload so that old posts are not mixed with the new page.
     */
    public void clearAdapterData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends a page to the existing list and redraws everything.
     */
    public void updateEntries(ArrayList<DiscussionEntity> entries) {
        mDataList.addAll(entries);
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // With 12 posts only position 11 matches; with an empty list the target is -1, which no
        // bound index equals.
        return (mDataList.size() - 1) == position;
    }

    public static boolean isLoading = false;

    private void loadMoreData() {
        // More data is requested only when the list holds at least skip + 12 posts: with getSkip()
        // returning 0, 12 posts request a page and 7 do not. The empty filter "" is the same key
        // the "All" tag sends.
        if ((mDataList.size() >= mItemParent.getSkip() + 12)) {
            isLoading = true;
            mItemParent.loadFeedTask("");

        }
    }


    private void deletePostInBackground(int pos, String id) {
        // Cancelling the previous task keeps a second delete from racing the first.
        if(mDeleteDiscussionTask != null) {
            mDeleteDiscussionTask.cancel(true);
        }
        mDeleteDiscussionTask = new DeleteDiscussionTask(pos);
        // The thread pool lets the delete run alongside other AsyncTasks instead of queueing
        // behind them.
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    public ArrayList<GroupEntity> getUserGroups() {
        return mGroupList;
    }

    /**
     * Lets LoadGroupDataTask hand its result to GroupsAdapter from onPostExecute, on the UI
     * thread.
     */
    private interface GroupDelegate {
        void onTaskFinishGettingData(ArrayList<GroupEntity> result);
    }

    /**
     * Fetches the discussion groups for the "All" feed and returns them as tag entries.
     */
    private class LoadGroupDataTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {

        GroupDelegate delegate;

        private void setDelegate(GroupDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> inputMap = new HashMap<String, String>();
            try {
                // A GET with no parameters; a thrown IllegalStateException or IOException returns
                // null, which the post-execute step reports with a toast.
                response = ApiClient.doGetRequest("/circles/discussions/enabled/get", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            ArrayList<GroupEntity> items = new ArrayList<>();
            // A status other than 200 returns an empty list with no toast; a parse failure keeps
            // any entries already added.
            if (response.getStatusCode() == 200) {

                try {

                    JSONObject obj = new JSONObject(response.getResponse());
                    JSONArray groupsArray = obj.getJSONArray("data");

                    // A synthetic "All" entry with id "All" goes first and starts active, which
                    // the <= 1 check in the header's post box relies on.
                    GroupEntity item = new GroupEntity();
                    item.setGroupId("All");
                    item.setGroupName("  All  ");
                    item.setIsActive(true);
                    items.add(item);

                    for (int i = 0; i < groupsArray.length(); i++) {
                        GroupEntity item1 = new GroupEntity();
                        JSONObject jsonMember = groupsArray.getJSONObject(i);

                        item1.setGroupId(jsonMember.getString("_id"));
                        item1.setGroupName(jsonMember.getString("name"));
                        // Real groups start inactive, so "All" is the only selected tag after
                        // loading.
                        item1.setIsActive(false);
                        items.add(item1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> result) {
            // getActivity() is null once the fragment has detached, so the toast is shown only
            // while it is attached.
            if (result == null && mItemParent.getActivity() != null) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
            if (delegate != null) {
                delegate.onTaskFinishGettingData(result);
            }
        }

    }

    /**
     * Makes the first entry, the "All" tag, the only active tag; it does not redraw, so the strip
     * updates on the next setData.
     */
    public void refreshAllGroupData() {
        if(mGroupList != null && mGroupList.size() > 0) {
            for(GroupEntity ge : mGroupList) {
                ge.setIsActive(false);
            }
            GroupEntity ge = mGroupList.get(0);
            ge.setIsActive(true);
        }
    }

    /**
     * Draws the tag strip from the outer mGroupList and receives the loaded groups through
     * GroupDelegate.
     */
    private class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupDelegate {


        @Override
        public void onTaskFinishGettingData(ArrayList<GroupEntity> result) {
            addData(result);
        }

        private class GroupViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public GroupViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.tag_textview);
            }
        }

        private LoadGroupDataTask mLoadGroups;

        /**
         * An empty list is filled: from the network for the "All" feed, or with the four fixed
         * labels "All", "Started", "Commented" and "Tagged" otherwise; a filled list is only
         * redrawn.
         */
        public void setData() {

            // The list stays empty until the request returns, so each header bind in that time
            // starts a new fetch, and loadGroupData cancels the previous one.
            if(mGroupList.size() == 0) {

                if(mType.equalsIgnoreCase("All")) {
                    loadGroupData();
                } else {
                    GroupEntity item = new GroupEntity();
                    item.setGroupName("  All  ");
                    item.setGroupId("All");
                    item.setIsActive(true);
                    mGroupList.add(item);


                    GroupEntity item1 = new GroupEntity();
                    item1.setGroupName("Started");
                    // The fixed labels have empty ids because a tap on them sends the label name
                    // as the filter key, not the id.
                    item1.setGroupId("");
                    item1.setIsActive(false);
                    mGroupList.add(item1);

                    GroupEntity item2 = new GroupEntity();
                    item2.setGroupName("Commented");
                    item2.setGroupId("");
                    item2.setIsActive(false);
                    mGroupList.add(item2);

                    GroupEntity item3 = new GroupEntity();
                    item3.setGroupName("Tagged");
                    item3.setGroupId("");
                    item3.setIsActive(false);
                    mGroupList.add(item3);

                    notifyDataSetChanged();
                }

            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * A null result from a failed request adds nothing but still redraws the strip.
         */
        public void addData(ArrayList<GroupEntity> data) {
            if (data != null) {
                mGroupList.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
            GroupViewHolder holder = new GroupViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
            GroupViewHolder holder = (GroupViewHolder) rawHolder;
            final GroupEntity groupEntity = mGroupList.get(position);
            holder.tag.setText(groupEntity.getGroupName());
            // Active and inactive tags differ only in their background drawable.
            if(!groupEntity.isActive()) {
                holder.tag.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                holder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }

            holder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tag that is already active does nothing. Any other tap makes it
                    // the only active tag, clears the posts, sets skip to 0 and reloads.
                    if(!groupEntity.isActive()) {
                        for(GroupEntity ge : mGroupList) {
                            ge.setIsActive(false);
                        }
                        GroupEntity ge = mGroupList.get(position);
                        ge.setIsActive(true);

                        clearAdapterData();
                        mItemParent.setSkip(0);
                        // The "All" tag sends "" in either feed type; other tags send the group id
                        // in the "All" feed and the label name, such as "Started", in other types.
                        if (mType.equalsIgnoreCase("All")) {
                            if ( groupEntity.getGroupName().trim().equalsIgnoreCase("All") ) {
                                mItemParent.loadFeedTask("");
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupId());
                            }
                        } else {
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All") ) {
                                mItemParent.loadFeedTask("");
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupName());
                            }
                        }

                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mGroupList.size();
        }


        private void loadGroupData() {
            if (mLoadGroups != null) {
                mLoadGroups.cancel(true);
            }
            mLoadGroups = new LoadGroupDataTask();
            mLoadGroups.setDelegate(this);
            // executeOnExecutor exists only from Honeycomb on; older versions fall back to
            // execute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mLoadGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mLoadGroups.execute("");
            }
        }

    }

    /**
     * Each header holder builds its own GroupsAdapter on a horizontal list; nested scrolling is
     * off so the strip does not take over the outer list's scrolling.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mPostQuestionConatiner;
        private NetworkImageView mProfileImageView;
        private RecyclerView tagsViewList;
        private GroupsAdapter tagsAdapter;
        private View devider1, devider2;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();

            tagsViewList = (RecyclerView) itemView.findViewById(R.id.discussion_groups_recycler_view);
            mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            mPostQuestionConatiner = (LinearLayout) itemView.findViewById(R.id.post_question_container);
            devider1 = itemView.findViewById(R.id.devider1);
            devider2 = itemView.findViewById(R.id.devider2);

            tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            tagsViewList.setNestedScrollingEnabled(false);
            tagsAdapter = new GroupsAdapter();
            tagsViewList.setAdapter(tagsAdapter);
        }
    }

    /**
     * Caches the post card's views so binding does not repeat findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private NetworkImageView mProfileImageView;
        private ImageView otherOptionsIcon;
        private TextView mProfileName, mTimeStamp;
        private TextView mQuestionTextView, mAnswerTextView, mCommentCount;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.mProfileImageView = (NetworkImageView) itemView.findViewById(R.id.profile_pic);
            this.otherOptionsIcon = (ImageView) itemView.findViewById(R.id.drop_down_icon);
            this.mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            this.mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            this.mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            this.mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            this.mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);

        }
    }


    /**
     * Deletes one post by its feed id and reports back with a string: "true", "false",
     * "no_internet" or the auth mismatch text.
     */
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {
        int pos;

        DeleteDiscussionTask(int pos) {
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is reused and shown only if it is hidden, so overlapping deletes
            // share one spinner.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Deleting post... ");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String result;
            // Without a connection no request is sent and the result is "no_internet".
            if (Utility.isInternetConnected(mItemParent.getActivity())) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);


                Map<String, String> inputMap = new HashMap<String, String>();

                try {
                    response = ApiClient.doPostRequest("/activities/" + params[0] + "/delete", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth mismatch is found by an exact match on the response body and is checked
                // before the status code.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    result = "true";
                } else {
                    result = "false";
                }

            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An auth mismatch opens the login screen and finishes the host activity.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mItemParent.getActivity());
                mItemParent.getActivity().finish();
            } else if (result.equals("true")) {

                // On success the "All" feed sets DiscussionFragment's static mRefreshMyFeed flag,
                // and any other feed type sets mRefreshFeed.
                if(mType.equalsIgnoreCase("All")) {
                    DiscussionFragment.mRefreshMyFeed = true;
                } else {
                    DiscussionFragment.mRefreshFeed = true;
                }

                // Removes the index captured when the row was bound, then redraws; once the last
                // post is gone the fragment's empty view is shown.
                mDataList.remove(pos);
                notifyDataSetChanged();
                if(mDataList.size() == 0) {
                    mItemParent.showNoContentView();
                }


            } else if (result.equals("no_internet")) {

                Toast.makeText(mItemParent.getActivity(), "No internet! Please check your connection.", Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }


        }
    }
}
