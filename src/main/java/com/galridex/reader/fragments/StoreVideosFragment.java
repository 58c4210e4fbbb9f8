/*
 * Shows the video store screen: a header row of tappable category tags above one horizontally
 * scrolling row per video category, with each row paging its videos from the server twelve at a
 * time. The category rows come from the organization JSON cached in session preferences. The tags
 * and every further page are fetched by AsyncTasks on the thread pool. VerticalAdapter puts the
 * header at position 0 and shifts the rows down by one. Each row's HorizontalAdapter works against
 * a StoreHomeEntity whose skip and loading flag coordinate paging with LoadHorizontalData, and
 * taps on tags, More buttons and thumbnails open other store activities.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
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

/**
 * Keeps its row list and adapters in fields, so they outlive a destroyed view for as long as this
 * fragment instance lives.
 */
public class StoreVideosFragment extends Fragment {

    /**
     * Set in onAttach and read in onActivityCreated to obtain the image loader.
     */
    ApplicationLevel mApp;
    private Activity mActivity;
    /**
     * Stays empty until onActivityCreated reads the resource, and is then put in front of every
     * mrp and price shown on a card.
     */
    private String mCurrencySymbol = "";
    private Bundle mArgs;
    private RecyclerView mStoreHomeScreenRecyclerView;

    private ProgressBar mProgressBar;
    private ImageLoader imageLoader;
    private SessionUtility prefs;
    private VerticalAdapter mVerticalAdapter;
    /**
     * Filled once from the cached organization JSON; entry i is drawn at vertical adapter position
     * i + 1 because the header takes position 0.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<StoreHomeEntity>();
    /**
     * Sent as "type" in both server requests and checked by the thumbnail click; nothing here
     * reassigns it, so it stays "videos".
     */
    private String mType = "videos";
    private int mLevel = 0;

    /**
     * Get a reference to the Activity once it is attached so that its easier to
     * manage its life-cycle
     */
    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateView and onActivityCreated, so mActivity and mApp are set
        // by the time those read them.
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        mStoreHomeScreenRecyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);
        // The outer list scrolls vertically, and each of its rows holds its own horizontal list.
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Store");
        // mApp is non-null here because onAttach has already run.
        imageLoader = mApp.getImageLoader();
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        prefs = SessionUtility.getInstance(getActivity());
        mArgs = getArguments();
        // Parsing only while the list is empty keeps a reused fragment instance from appending the
        // same categories again when its view is recreated.
        if (BS_ITEM_LIST.size() == 0) {
            JSONArray storeItems = new JSONArray();
            try {
                // A missing cached organization, a missing key or a parse error lands in the empty
                // catch. Entries parsed before the failure stay, and an empty list leaves only the
                // header row on screen.
                JSONObject organizationResp = new JSONObject(prefs.getOrganization());
                storeItems = organizationResp.getJSONObject("response").getJSONArray("storeVideosCategories");
                for (byte b = 0; b < storeItems.length(); b++) {
                    // Each category object becomes a StoreHomeEntity parsed for the "videos" type.
                    BS_ITEM_LIST.add(Utility.parseStoreUrl(storeItems.getJSONObject(b), "videos"));
                }
            } catch (Exception exception) {

            }
        }
        // The adapter is given the same list object, so changes to BS_ITEM_LIST show after a
        // notify.
        mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);
        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees the host activity as visible
        // only while this fragment is started.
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
            // Clears the support Fragment's private child-manager field by reflection on every
            // detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // If the field is absent under that name or cannot be written, the reflective failure
            // is rethrown unchecked and detaching crashes.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Header at position 0, then one category row per list entry; with 3 entries getItemCount is
     * 4, and positions 1 to 3 map to entries 0 to 2.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int TYPE_HEADER = 0;
        private final static int TYPE_ITEM = 1;
        private ArrayList<StoreHomeEntity> mDataList;

        public VerticalAdapter(ArrayList<StoreHomeEntity> data) {
            this.mDataList = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView;
            RecyclerView.ViewHolder finalHolder = null;
            // getItemViewType only ever yields these two types, so the null fallback is never
            // returned.
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                finalHolder = new HeaderViewHolder(v);
            } else if (viewType == TYPE_ITEM) {
                itemView = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                finalHolder = new HorizontalListViewHolder(itemView);
            }
            return finalHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HorizontalListViewHolder) {
                // Subtracts one because the header occupies position 0; pos is final so the click
                // listener below captures it.
                final int pos = position - 1;
                HorizontalListViewHolder horizontalListHoldrListViewHolder = ((HorizontalListViewHolder) holder);
                horizontalListHoldrListViewHolder.title.setText(mDataList.get(pos).getTitle());
                // A recycled holder receives a different entity here, which replaces the entity
                // its adapter was showing.
                horizontalListHoldrListViewHolder.horizontalAdapter.setData(mDataList.get(pos));
                // The listener is replaced on every bind so it reads the entity for the current
                // position, not one from an earlier bind.
                horizontalListHoldrListViewHolder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationLevel application = (ApplicationLevel) getActivity().getApplication();
                        application.sendAnalyticsEvent("STORE", "StoreHomeMoreButtonClicked", "StoreHomeMoreButtonClicked", 1L);
                        Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                        // Copies the row's type, title, query, level, sort settings and filter
                        // label into extras for the end-level list screen.
                        intent.putExtra("HOME_ITEMS_JSON", "");
                        intent.putExtra("ITEMS_TYPE", mDataList.get(pos).getType());
                        intent.putExtra("ITEMS_TITLE", mDataList.get(pos).getTitle());
                        intent.putExtra("QUERY_DATA", mDataList.get(pos).getQueryData());
                        intent.putExtra("ITEM_LEVEL", mDataList.get(pos).getLevel());
                        intent.putExtra("SORT_BY", mDataList.get(pos).getSortBy());
                        intent.putExtra("SORT_DIR", mDataList.get(pos).getSortDir());
                        intent.putExtra("FILTER_LABEL", mDataList.get(pos).getFilterLabel());
                        startActivity(intent);
                    }
                });
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = ((HeaderViewHolder) holder);
                // setData requests categories only while the tag list is empty, so rebinding the
                // same header does not fetch again once tags have loaded.
                headerViewHolder.tagsAdapter.setData();
            }
        }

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
            // One extra slot for the header row.
            return mDataList.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids simply equal adapter positions.
            return position;
        }

        /**
         * Each new header holder builds its own CategoriesAdapter, so a freshly created header
         * starts with no tags and loads them again.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();
                tagsViewList = (RecyclerView) itemView.findViewById(R.id.tags_horizontal_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                tagsViewList.setLayoutManager(layoutManager);
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }

        /**
         * Acts as the HideProgressListener of its nested adapter, so that adapter can hide this
         * row's secondary progress bar.
         */
        private class HorizontalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener {
            private TextView title;
            private Button mMoreBtn;
            private ProgressBar secondryProgressBar;
            private RecyclerView horizontalList;
            private HorizontalAdapter horizontalAdapter;

            public HorizontalListViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();
                title = (TextView) itemView.findViewById(R.id.store_category_title);
                mMoreBtn = (Button) itemView.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = (ProgressBar) itemView.findViewById(R.id.secondary_progress_bar);
                horizontalList = (RecyclerView) itemView.findViewById(R.id.item_horizontal_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                horizontalList.setLayoutManager(layoutManager);
                // Turns off nested scrolling for the horizontal list inside the vertical one.
                horizontalList.setNestedScrollingEnabled(false);
                horizontalAdapter = new HorizontalAdapter();
                // Must be set before any bind, because the nested onBindViewHolder calls
                // hideDelegate without a null check.
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);
            }

            @Override
            public void hide() {
                secondryProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows one category's videos and asks for further pages when the last card is bound. The
     * entity's skip holds the offset of the last requested page, and its loading flag limits each
     * entity to one running request.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {

        private LoadHorizontalData mLoadHorizontalData;
        /**
         * The entity currently bound. LoadHorizontalData compares its captured entity with this to
         * tell whether the row still shows the same category.
         */
        StoreHomeEntity item;

        HideProgressListener hideDelegate;

        /**
         * Called once from HorizontalListViewHolder's constructor.
         */
        void setHideDelegate(HideProgressListener hideDelegate) {
            this.hideDelegate = hideDelegate;
        }

        /**
         * setData replaces this with the entity's item list, and finished pages are appended to
         * it.
         */
        private ArrayList<BookEntity> mStoreEntityList = new ArrayList<BookEntity>();

        @Override
        public void onTaskFisnishGettingData(ArrayList<BookEntity> result) {
            addData(result);
        }

        /**
         * An empty item list triggers loadMoreData, whose own guard decides whether a request
         * actually goes out; a filled list is redrawn at once.
         */
        public void setData(StoreHomeEntity item) {
            this.mStoreEntityList = item.getItemList();
            this.item = item;
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else {
                notifyDataSetChanged();
            }
        }

        public void addData(ArrayList<BookEntity> data) {
            if (data != null) {
                this.mStoreEntityList.addAll(data);
            }
            // Refreshes even when the page was empty, so the row redraws.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            ItemViewHolder storeViewHolder = new ItemViewHolder(itemView);
            return storeViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder storeItemViewHolder = ((ItemViewHolder) holder);
            // Only the last card can trigger paging. With 12 items, binding position 11 calls
            // loadMoreData, and if that started a request, this card's small spinner is shown.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if (item.isLoading()) {
                    storeItemViewHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                // Runs for every card other than the last, and for the last card while a request
                // is still running. It hides the row's secondary bar and this card's spinner.
                hideDelegate.hide();
                storeItemViewHolder.smallProgressBar.setVisibility(View.GONE);
            }
            storeItemViewHolder.mTitle.setText(mStoreEntityList.get(position).getTitle());
            // A card counts as paid only when neither price nor mrp is the string "0". For
            // example, price "0" with mrp "299" is shown as "Free".
            if (!mStoreEntityList.get(position).getPrice().equals("0") && !mStoreEntityList.get(position).getMrp().equals("0")) { //Paid
                // getDiscount must hold a number, because parseDouble throws on text that is not
                // numeric.
                if (Double.parseDouble(mStoreEntityList.get(position).getDiscount()) > 0) {
                    storeItemViewHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    // With a discount above zero, mrp is shown struck through next to the price.
                    storeItemViewHolder.mrp.setPaintFlags(storeItemViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    storeItemViewHolder.price.setText(mCurrencySymbol + mStoreEntityList.get(position).getPrice());
                } else {
                    storeItemViewHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    // The strike flag is cleared explicitly because a recycled view may still
                    // carry it from a discounted item bound earlier.
                    storeItemViewHolder.mrp.setPaintFlags(storeItemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    storeItemViewHolder.price.setText("");
                }
            } else {
                storeItemViewHolder.mrp.setText("");
                storeItemViewHolder.mrp.setPaintFlags(storeItemViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                storeItemViewHolder.price.setText("Free");
            }
            storeItemViewHolder.mThumbnail.setImageUrl(mStoreEntityList.get(position).getThumbnailUrl(), imageLoader);
            storeItemViewHolder.mThumbnailTitle.setText(mStoreEntityList.get(position).getTitle());
            // A non-empty question count replaces the publisher line, for example "25 Questions".
            if (mStoreEntityList.get(position).getTotalQuestionCount() != null && mStoreEntityList.get(position).getTotalQuestionCount().length() > 0) {
                storeItemViewHolder.mPublisher.setText(mStoreEntityList.get(position).getTotalQuestionCount() + " Questions");
            } else {
                storeItemViewHolder.mPublisher.setText(mStoreEntityList.get(position).getPublisher());
            }
            // The thumbnail click listener reads this position tag, and the overflow icon carries
            // the entity bound at this position.
            storeItemViewHolder.mThumbnail.setTag(position);
            storeItemViewHolder.mOverflowMenuIcon.setTag(mStoreEntityList.get(position));
        }

        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }

        /**
         * True only for the last index. For an empty list, size - 1 is -1, so no position matches.
         */
        private boolean closeToEnd(int position) {
            if (mStoreEntityList.size() - 1 == position) {
                return true;
            }
            return false;
        }

        /**
         * Requests a page only when no request is running for this entity and the list holds at
         * least skip + 12 items, meaning every page asked for so far came back full. Example: skip
         * 0 with 12 items passes because 12 >= 12. The task moves skip to 12, and if that page
         * brings 5 items the list holds 17, which is below 24, so paging stops.
         */
        private void loadMoreData() {
            if (!item.isLoading() && mStoreEntityList.size() >= item.getSkip() + 12) {
                // The flag is set before the task starts, so a bind that happens meanwhile cannot
                // start a second request for the same entity.
                item.setIsLoading(true);
                if (mLoadHorizontalData != null) {
                    // A previous task still running here may belong to an entity this holder
                    // showed earlier. Cancelling it runs its onCancelled, which rolls back that
                    // entity's skip and loading flag.
                    mLoadHorizontalData.cancel(true);
                }
                mLoadHorizontalData = new LoadHorizontalData();
                mLoadHorizontalData.setDelegate(this);
                // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
                // lets several rows load pages in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    mLoadHorizontalData.execute("");
                }
            }
        }

        /**
         * Click listeners are attached once per holder. They find the item to act on through the
         * view tags set in onBindViewHolder.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private NetworkImageView mThumbnail;
            private TextView mTitle;
            private TextView mThumbnailTitle;
            private TextView mPublisher;
            private ProgressBar smallProgressBar;
            private ImageView mOverflowMenuIcon;
            private TextView mrp;
            private TextView price;

            public ItemViewHolder(View itemView) {
                super(itemView);
                mrp = (TextView) itemView.findViewById(R.id.mrp_store_item);
                price = (TextView) itemView.findViewById(R.id.price_store_item);
                mThumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
                mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
                mPublisher = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
                mThumbnail = (NetworkImageView) itemView.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationLevel application = (ApplicationLevel) getActivity().getApplication();
                        application.sendAnalyticsEvent("STORE", "StoreHomeProductCardClicked", "StoreHomeProductCardClicked", 1L);
                        // The tag is the adapter position from the last bind and indexes
                        // mStoreEntityList.
                        int pos = (Integer) v.getTag();
                        if (mType.equalsIgnoreCase("videos")) {
                            BookEntity video = mStoreEntityList.get(pos);
                            Intent videoDetailIntent = new Intent(mActivity, StoreVideoDetailActivity.class);
                            videoDetailIntent.putExtra("VIDEO_WEB_URL", video.getWebUrlId());
                            mActivity.startActivity(videoDetailIntent);
                        }
                    }
                });
            }
        }

        /**
         * Fetches one page of twelve items for a single category entity and hands the result back
         * through TaskDelegate.
         */
        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {
            TaskDelegate delegate;
            /**
             * Captured when the task is constructed, so skip, the loading flag and the results
             * stay with the category that started the request even if the holder is rebound.
             */
            final StoreHomeEntity item = HorizontalAdapter.this.item;

            void setDelegate(TaskDelegate delegate) {
                this.delegate = delegate;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground reads skip; a task started with skip
                // 0 asks the server for skip 12, limit 12.
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... params) {
                // Starts with a non-200 status. If the request throws, nothing is parsed and null
                // is returned.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                // The query repeats the entity's filter, level and sort settings, so the new page
                // continues the same listing.
                inputMap.put("type", mType);
                inputMap.put("limit", "12");
                inputMap.put("skip", "" + item.getSkip());
                inputMap.put("isVerticalFilters", "false");
                inputMap.put("queryData", item.getQueryData());
                inputMap.put("categoryLevel", "" + item.getLevel());
                inputMap.put("sortBy", item.getSortBy());
                inputMap.put("sortDir", item.getSortDir());
                try {
                    // If the request throws, response keeps its initial non-200 status.
                    response = ApiClient.doGetRequest("/bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() != 200) {
                    return null;
                }
                ArrayList<BookEntity> itemsList = new ArrayList<BookEntity>();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject mainObj = new JSONObject(response.getResponse());
                        // A JSON error keeps the items parsed before it, and an empty or partial
                        // list is still treated as success.
                        JSONArray itemsListArray = mainObj.getJSONObject("sub-home").getJSONArray("data");
                        for (byte b = 0; b < itemsListArray.length(); b++) {
                            itemsList.add(Utility.parseProductResponse(itemsListArray.getJSONObject(b), mType));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return itemsList;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> entries) {
                // Every finished task, failed or not, reveals the vertical list and hides the
                // fragment's main progress bar.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                // Clearing the flag lets the next bind of the last card request again.
                if (item.isLoading()) {
                    item.setIsLoading(false);
                }
                if (entries == null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    // The page is asked again on the next bind of the last item. No refresh here:
                    // it would rebind that item at once and retry in a loop while offline.
                    item.setSkip(item.getSkip() - 12);
                    return;
                }
                if (delegate != null) {
                    // If the row still shows this entity, the adapter appends the page and
                    // redraws. Otherwise the entries go straight into the captured entity's list,
                    // so they appear when a row is later bound to it.
                    if (item == HorizontalAdapter.this.item) {
                        delegate.onTaskFisnishGettingData(entries);
                    } else {
                        item.getItemList().addAll(entries);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                item.setIsLoading(false);
                item.setSkip(item.getSkip() - 12);
            }
        }
    }

    /**
     * Fills the header's tag row with categories fetched from the server, loading once per
     * adapter.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private LoadCategoryDataTask mLoadCategories;

        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();

        @Override
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> result) {
            addData(result);
        }

        /**
         * Loads only while no tags are held, so repeated header binds do not refetch.
         */
        public void setData() {
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        /**
         * A null result adds nothing, but the row is still redrawn.
         */
        public void addData(ArrayList<StoreCategoryEntity> data) {
            if (data != null) {
                this.mCategoryList.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView;
            itemView = LayoutInflater.from(context).inflate(R.layout.store_category_tags_view, parent, false);
            CategoryViewHolder categoryViewHolder = new CategoryViewHolder(itemView);
            return categoryViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder categoryItemHolder = ((CategoryViewHolder) holder);
            final StoreCategoryEntity categoryEntity = mCategoryList.get(position);
            categoryItemHolder.tag.setText(categoryEntity.getTitle());
            categoryItemHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Top-level tags pass level 1 with an empty query and breadcrumb. Second-level
                    // tags pass level 2 with their filter1 query and breadcrumb.
                    Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", mType);
                    intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
                    intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
                    intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
                    intent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
                    getActivity().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private void loadCategoryData() {
            // Cancelling a running task drops its result, so only the newest task delivers tags.
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mLoadCategories.execute("");
            }
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.store_category_tag_text);
            }
        }

        /**
         * Fetches level-0 categories and, when exactly one exists, its level-1 subcategories too,
         * building one tag list from both.
         */
        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate delegate) {
                this.delegate = delegate;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... params) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                // Starts empty, so the first request sends "{}" at level 0. The same object is
                // filled in and reused for the second request.
                JSONObject queryData = new JSONObject();
                inputMap.put("type", mType);
                inputMap.put("queryData", queryData.toString());
                inputMap.put("level", "0");
                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<StoreCategoryEntity> categoryList = new ArrayList<StoreCategoryEntity>();
                // A non-200 or failed request returns an empty list, and the header then shows no
                // tags.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray categoryListArray = new JSONArray(response.getResponse());
                        JSONArray topLevelArray = categoryListArray;
                        // A single top-level category: also load its second-level categories
                        if (categoryListArray.length() == 1) {
                            // The breadcrumb holds the single top category's filter1 value, and
                            // every second-level entry receives this same list instance.
                            ArrayList<String> breadCrum = new ArrayList<>();
                            breadCrum.add(categoryListArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            queryData.put("galridex:resource.galridex:filter1", categoryListArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            inputMap.put("queryData", queryData.toString());
                            inputMap.put("level", "1");
                            // This second request sits inside the try, so an IOException from it
                            // goes to the catch before any category is added, and an empty list is
                            // returned.
                            response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", inputMap);
                            if (response.getStatusCode() == 200) {
                                categoryListArray = new JSONArray(response.getResponse());
                                // Only more than one subcategory produces second-level tags. Three
                                // subcategories give three level-2 tags followed by the one
                                // level-1 tag, while exactly one subcategory gives just the
                                // level-1 tag.
                                if (categoryListArray.length() > 1) {
                                    for (int i = 0; i < categoryListArray.length(); i++) {
                                        String title = categoryListArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Titles that are empty, "{}" or "null" are skipped.
                                        if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                                            StoreCategoryEntity category = new StoreCategoryEntity();
                                            category.setTitle(title);
                                            category.setBreadCrum(breadCrum);
                                            // At this point queryData holds the parent's filter1
                                            // value, so each tag opens its category already
                                            // filtered by its parent.
                                            category.setQueryData(queryData.toString());
                                            category.setLevel(2);
                                            category.setCount(categoryListArray.getJSONObject(i).getInt("count"));
                                            categoryList.add(category);
                                        }
                                    }
                                }
                            }
                        }
                        // The top-level response is restored before this loop reads filter1.
                        categoryListArray = topLevelArray;
                        // Top-level entries are added after any second-level ones, so they appear
                        // at the end of the tag row.
                        for (int i = 0; i < categoryListArray.length(); i++) {
                            String title = categoryListArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                                StoreCategoryEntity category = new StoreCategoryEntity();
                                category.setTitle(title);
                                category.setBreadCrum(new ArrayList<String>());
                                category.setQueryData("");
                                category.setLevel(1);
                                category.setCount(categoryListArray.getJSONObject(i).getInt("count"));
                                categoryList.add(category);
                            }
                        }
                    } catch (Exception e) {
                        // Any JSON or request error returns the categories gathered before it.
                        e.printStackTrace();
                    }
                }
                return categoryList;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> entries) {
                // entries is never null here because doInBackground always returns a list, so the
                // adapter appends and redraws.
                if (delegate != null) {
                    delegate.onTaskFisnishGettingData(entries);
                }
            }
        }
    }

    /**
     * Receives a page from LoadHorizontalData on the UI thread once that page has loaded.
     */
    private interface TaskDelegate {
        public void onTaskFisnishGettingData(ArrayList<BookEntity> result);
    }

    /**
     * Receives the finished tag list from LoadCategoryDataTask on the UI thread.
     */
    private interface CategoryDelegate {
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> result);
    }

    /**
     * Lets a nested adapter hide a progress bar that belongs to the row holding it.
     */
    private interface HideProgressListener {
        public void hide();
    }
}
