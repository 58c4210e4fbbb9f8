/*
 * Shows a paged list of RSS news items in a RecyclerView, optionally preceded by one native ad row
 * at position 0 when Utility.isAdOnNews reports ads on. The constructor fixes the mode flags
 * (favourites, ads, learn build) once, and getItemViewType, getItemCount and onBindViewHolder all
 * apply the same isAdsOn shift between adapter positions and list indexes. Binding the last item
 * of a non-favourites list starts the owning NewsFeedFragment's loadRSSFeedItems task. The
 * isLoading and isLastpage flags, which callers read and set through the public accessors, guard
 * that call. Save, delete, share and comment buttons hand their work to the fragment, BranchUtil
 * or NewsDiscussionActivity.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDiscussionActivity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.NewsFeedFragment;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class NewsListAdapter2 extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, indexed by adapter position minus one when ads are on; refreshData replaces it
     * wholesale.
     */
    ArrayList<RSSItem> mRssItemList;
    private LayoutInflater mInflater;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Set true by loadData when a page request starts; nothing here resets it, so automatic loads
     * stay blocked until setLoading(false) is called.
     */
    private boolean isLoading = false;
    /**
     * When true, reaching the last item no longer triggers loadData.
     */
    private boolean isLastpage = false;
    /**
     * Favourites mode: rows show Delete instead of Save, and scrolling to the end never loads
     * more.
     */
    private boolean isFav = false;
    /**
     * True when the packageName string resource contains "learn"; only then are the share and
     * comment buttons visible.
     */
    private boolean isLearn = false;
    /**
     * Read once in the constructor, so the header row and the index shift stay consistent for the
     * adapter's lifetime.
     */
    private boolean isAdsOn = false;
    private final OnItemClickListener listener;
    private Context mContext;
    private NewsFeedFragment mNewsFeedFragment;

    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    public NewsListAdapter2(Context context, ArrayList<RSSItem> itemlist, NewsFeedFragment newsFeedFragment, boolean isFav, OnItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mRssItemList = itemlist;
        mNewsFeedFragment = newsFeedFragment;
        this.listener = listener;
        this.isFav = isFav;
        mContext = context;
        if (Utility.isAdOnNews(mContext))
            isAdsOn = true;
        else
            isAdsOn = false;

        String packageName = context.getResources().getString(
                R.string.packageName);
        if (packageName.contains("learn")) {
            isLearn = true;
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isLastpage() {
        return isLastpage;
    }

    public void setLastpage(boolean isLastpage) {
        this.isLastpage = isLastpage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder = null;
        View v = null;
        // Any other view type leaves holder null; getItemViewType only ever returns the two known
        // values.
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(context).inflate(R.layout.rss_item_list_row, parent, false);
            holder = new NewsViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(context).inflate(R.layout.news_fragment_native_ad_layout, parent, false);
            holder = new HeaderViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // With ads on, position 0 is the ad header, so items are shifted by one
        int pos = position;
        if (isAdsOn)
            pos = position - 1;
        if (viewHolder instanceof NewsViewHolder) {
            NewsViewHolder holder = (NewsViewHolder) viewHolder;
            holder.bind(mRssItemList.get(pos), listener);
            // Pagination triggers only when the very last list item is bound. With 10 items,
            // binding index 9 (adapter position 10 with ads on) calls loadMoreData.
            if (!isFav && !isLoading && !isLastpage && closeToEnd(pos)) {
                loadMoreData();
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.bind();
        }
    }


    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return isAdsOn && position == 0;
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        private Button addToFav;
        private Button commentBtn;
        private Button shareBtn;
        TextView date;

        public NewsViewHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.news_description);
            title = (TextView) itemView.findViewById(R.id.news_title);
            date = (TextView) itemView.findViewById(R.id.pub_date);
            addToFav = (Button) itemView.findViewById(R.id.news_add_to_fav);
            commentBtn = (Button) itemView.findViewById(R.id.news_comment);
            shareBtn = (Button) itemView.findViewById(R.id.news_share);
        }

        public void bind(final RSSItem item, final OnItemClickListener listener) {


            // Text, icon and visibility are set on every bind because holders are recycled across
            // rows.
            if (isFav) {
                addToFav.setText("Delete");
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_delete), null, null, null);

            } else {
                addToFav.setText("Save");
                addToFav.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_download), null, null, null);
            }

            if (!isLearn) {
                shareBtn.setVisibility(View.INVISIBLE);
                commentBtn.setVisibility(View.INVISIBLE);
            } else {
                shareBtn.setVisibility(View.VISIBLE);
                commentBtn.setVisibility(View.VISIBLE);
            }

            description.setText(item.getDescription());
            title.setText(item.getTitle());
            date.setText(item.getPubdate());

            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isInternetConnected(mContext)) {
                        BranchUtil branchUtil = new BranchUtil();
                        // The context is cast to Activity, so sharing needs the adapter to have
                        // been created with an Activity context.
                        branchUtil.shareNewsLink((Activity) mContext,
                                item.getLink(), item.getTitle(),
                                item.getCleanRegex(), item.getPubdate());
                    } else
                        Toast.makeText(mContext,
                                "No internet connection.", Toast.LENGTH_SHORT)
                                .show();
                }
            });

            addToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In favourites mode the database id comes from the offline URI: the part
                    // after the last slash, minus its last five characters. For example,
                    // "a/b/item.html" gives "item".
                    if (isFav) {
                        String id = item.getOfflineUri();
                        id = id.substring(id.lastIndexOf("/") + 1);
                        id = id.substring(0, id.length() - 5);
                        mNewsFeedFragment.removeNewsFromDb(id);
                    } else {
                        mNewsFeedFragment.saveNewsInDb(item);
                    }
                }
            });
            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isInternetConnected(mContext)) {
                        // The discussion screen receives the article link and title as the
                        // page_url and page_title extras.
                        Intent discussionIntent = new Intent(mContext,
                                NewsDiscussionActivity.class);
                        discussionIntent.putExtra("page_url", item.getLink());
                        discussionIntent.putExtra("page_title", item.getTitle());
                        mContext.startActivity(discussionIntent);

                    } else {
                        Toast.makeText(mContext,
                                "No internet connection.", Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            });

            // A tap anywhere on the row goes to the listener passed to the constructor.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }


    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private NativeExpressAdView adView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            adView = (NativeExpressAdView) itemView.findViewById(R.id.adView);
        }

        public void bind() {
            // An ad is requested on each bind only when online and ads are on; otherwise the view
            // is GONE so the header row collapses.
            if (Utility.isInternetConnected(mContext) && isAdsOn) {
                adView.setVisibility(View.VISIBLE);
                AdRequest request = new AdRequest.Builder().addTestDevice("B2F6EFE303420515A9D899113A43FF30").build();
                adView.loadAd(request);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are adapter positions, so with ads on the header has id 0 and list index 0 has id 1.
        return position;
    }

    @Override
    public int getItemCount() {
        // For example, 10 items with ads gives 11 rows; without ads it gives 10.
        return isAdsOn ? mRssItemList.size() + 1 : mRssItemList.size();
    }

    public void refreshData(ArrayList<RSSItem> entries) {
        // Keeps the caller's list reference rather than copying it, then redraws every row.
        this.mRssItemList = entries;
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // True only for the last index; an empty list gives -1, which never matches.
        return mRssItemList.size() - 1 == position;
    }

    private void loadMoreData() {

        // A load task still held by the fragment is cancelled before a new one is started;
        // loadData runs in both branches.
        if (mNewsFeedFragment.mloadRSSFeedItems != null) {
            mNewsFeedFragment.mloadRSSFeedItems.cancel(true);
            loadData();
        } else {
            loadData();
        }

    }

    @SuppressLint("NewApi")
    private void loadData() {
        isLoading = true;
        // From Honeycomb on, the task runs on the thread-pool executor so it can run alongside
        // other AsyncTasks; older versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mNewsFeedFragment.new loadRSSFeedItems().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mNewsFeedFragment.new loadRSSFeedItems().execute();
        }
    }
}
