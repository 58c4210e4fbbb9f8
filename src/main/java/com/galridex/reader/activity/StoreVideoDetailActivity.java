/*
 * Shows the store detail screen for one video and the related videos beside it. onNewIntent takes
 * an id from the "VIDEO_WEB_URL" extra or from the last path segment of the launch URI, then runs
 * getItemDataFromServer. When that task succeeds it fills mVideo, shows the description, starts
 * LoadRelatedVideos and calls setUpUI, which fills the views and starts app indexing.
 * HorizontalAdapter shows related videos in pages of 12 and asks for the next page when its last
 * item is bound, using the shared skip counter. The buy button and cart icon hand off to
 * ShoppingCartUtil and ShoppingCartFragment.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class StoreVideoDetailActivity extends AppCompatActivity {

    /**
     * Image loader from the application, shared by the main thumbnail and every related-video
     * thumbnail.
     */
    private ImageLoader mImageLoader;
    private NetworkImageView mVideoThumbnail;
    TextView titleTextView, publisherTextView, mrpTextView, discountTextView;
    private RecyclerView mRelatedVideosRecyclerView;
    private HorizontalAdapter mHorizontalAdapter;
    private Button mVideoBuyButton;
    private RelativeLayout mProgressBar;
    /**
     * Null until getItemDataFromServer succeeds; setUpUI, the buy button, the related-videos
     * request and sharing all read it.
     */
    BookEntity mVideo;
    private LinearLayout mDescriptionContainer;
    private TextView mDescriptionText, mReadMoreDescription;

    /**
     * The task references are kept so that onDestroy can cancel whatever is still pending.
     */
    private getItemDataFromServer mLoadVideoMetatask;

    private LoadRelatedVideos mLoadRelatedVideos;

    /**
     * mTitle stays empty until setUpUI runs, so onStart, onStop and the share action treat a
     * non-empty title as the sign that the video has loaded.
     */
    private String mCurrencySymbol = "", mVideoDescription = "", mTitle = "";
    private Toolbar mToolbar;

    /**
     * Worked example: the first request runs with skip 0; if it returns 12 items, loadMoreData
     * sees 12 >= 0 + 12 and the next request runs with skip 12.
     */
    private int skip = -12;// advanced by 12 before each related videos request, so the first page starts at 0

    /**
     * Built only in setUpUI, so it is null until the video details have loaded.
     */
    private GoogleApiClient mClient;
    private Uri mUrl;
    /**
     * Plain text of the HTML description, used only for the indexing action.
     */
    private String mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_video_detail);
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressBar = (RelativeLayout) findViewById(R.id.video_description_progress_bar);
        mDescriptionContainer = (LinearLayout) findViewById(R.id.description_container);
        mDescriptionText = (TextView) findViewById(R.id.description_text);
        mReadMoreDescription = (TextView) findViewById(R.id.read_more_description);
        titleTextView = (TextView) findViewById(R.id.video_title);
        publisherTextView = (TextView) findViewById(R.id.video_publisher);
        mrpTextView = (TextView) findViewById(R.id.item_price);
        discountTextView = (TextView) findViewById(R.id.item_discount);
        mVideoBuyButton = (Button) findViewById(R.id.video_buy_btn);
        mVideoThumbnail = (NetworkImageView) findViewById(R.id.video_thumbnail);
        mRelatedVideosRecyclerView = (RecyclerView) findViewById(R.id.related_videos_horizontal_list);

        Window window = this.getWindow();
        // Lets the layout draw behind the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mRelatedVideosRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mHorizontalAdapter = new HorizontalAdapter();
        mRelatedVideosRecyclerView.setAdapter(mHorizontalAdapter);

        mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE", "StoreVideoDetailBuyButtonClicked ",
                        "StoreVideoDetailBuyButtonClicked ", 1);
                // setUpUI makes this button visible only after mVideo is loaded, so the product
                // passed to the cart is the one on screen.
                ShoppingCartUtil.addProductToCart(mVideo, StoreVideoDetailActivity.this, true);
            }
        });

        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw description, still HTML, to the full description screen along with
                // the title.
                Intent videoDetailIntent = new Intent(StoreVideoDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                videoDetailIntent.putExtra("BOOK_TITLE", mTitle);
                videoDetailIntent.putExtra("BOOK_DESCRIPTION", mVideoDescription);
                startActivity(videoDetailIntent);
            }
        });

        // Sends the launch intent down the same path as an intent delivered later, so both load
        // their video the same way.
        onNewIntent(getIntent());

        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Store Video detail Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Video detail Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // A session ended in onStop is started again when the screen returns.
        if (mClient != null && mTitle.length() > 0 && !mClient.isConnected() && !mClient.isConnecting()) {
            mClient.connect();
            AppIndex.AppIndexApi.start(mClient, getAction());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Ends the indexing view only when setUpUI has started one, which a non-empty title shows.
        if (mClient != null && mTitle.length() > 0) {
            AppIndex.AppIndexApi.end(mClient, getAction());
            mClient.disconnect();
        }
    }

    /**
     * Reads mTitle, mDescription and mUrl, which are all set in setUpUI, so it must only be called
     * after setUpUI has run.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName(mTitle)
                .setDescription(mDescription)
                .setUrl(mUrl)
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onDestroy() {
        // Cancelling a running AsyncTask means its onPostExecute is not called, so neither task
        // updates views after the screen is gone.
        if (mLoadVideoMetatask != null) {
            mLoadVideoMetatask.cancel(true);
        }
        if (mLoadRelatedVideos != null) {
            mLoadRelatedVideos.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stays empty when the intent has neither the extra nor a data URI, and the request is
        // then sent with an empty id.
        String videoDescriptionId = "";
        if (intent.hasExtra("VIDEO_WEB_URL")) {
            videoDescriptionId = intent.getStringExtra("VIDEO_WEB_URL");
        } else {
            String data = intent.getDataString();
            if (data != null && data.length() > 0) {
                // For a URI ending in "/store/videos/description/abc" this yields "abc"; if there
                // is no slash, i is -1 and the whole string is used.
                int i = data.lastIndexOf("/");
                videoDescriptionId = data.substring(i + 1);
            }
        }
        // A new detail task is created for every intent, and the field is replaced with it.
        mLoadVideoMetatask = new getItemDataFromServer();
        // The thread-pool executor lets this request run in parallel with other AsyncTasks instead
        // of waiting in the serial queue.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mLoadVideoMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoDescriptionId);
        } else {
            mLoadVideoMetatask.execute(videoDescriptionId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem menuItem = menu.findItem(R.id.share);
        // The share item is hidden on this screen, so the share case in onOptionsItemSelected is
        // reached only if something makes it visible.
        menuItem.setVisible(false);
        View notificaitonView = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtViewCount = (TextView) notificaitonView.findViewById(R.id.txtCount);
        // The badge shows how many items are in the cart and is hidden when the cart is empty.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility(View.VISIBLE);
            txtViewCount.setText(Integer.toString(ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtViewCount.setVisibility(View.GONE);
        }
        notificaitonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ",
                        "CartIconClicked ", 1);
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreVideoDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in the task, the home screen is opened first, so going
        // back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    private void setUpUI() {
        // The client connects here and indexing starts here; onStop and onStart then end and
        // restart it.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mClient.connect();
        mUrl = Uri.parse("android-app://" + getResources().getString(R.string.packageName) +
                "/http/" + getResources().getString(R.string.org_domain_name) + "/store/videos/description/" + mVideo.getWebUrlId());
        mTitle = mVideo.getTitle();
        getSupportActionBar().setTitle(mTitle);
        // Jsoup strips the HTML so the index entry gets plain text.
        mDescription = Jsoup.parse(mVideo.getDescription()).text();
        AppIndex.AppIndexApi.start(mClient, getAction());

        mVideoBuyButton.setVisibility(View.VISIBLE);
        mVideoThumbnail.setImageUrl(mVideo.getThumbnailUrl(), mImageLoader);
        publisherTextView.setText(mVideo.getPublisher());
        titleTextView.setText(mVideo.getTitle());
        String discount = mVideo.getDiscount();
        String videoMrp = mVideo.getMrp();
        // The discount is parsed as a number; for example "12.6" keeps the MRP struck through and
        // shows "(13% OFF)" after Math.round.
        if (Double.parseDouble(discount) > 0) {
            mrpTextView.setText(mCurrencySymbol + videoMrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            mrpTextView.setText(mCurrencySymbol + videoMrp);
            // The strike-through flag is cleared so that an undiscounted price is drawn normally.
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            discountTextView.setText("");
        }
        mVideoBuyButton.setText("BUY " + mCurrencySymbol + mVideo.getPrice());
        // The prices are compared as text, so only an exact "0" switches the view to the free
        // layout, which overrides the price texts set above.
        if (mVideo.getPrice().equals("0") || videoMrp.equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("FREE");
            mVideoBuyButton.setText("ADD");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow follows the same path as the back button, including the
            // home-screen case.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.store_cart_item:
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ",
                        "CartIconClicked ", 1);
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                result = true;
                break;
            case R.id.share:
                // A non-empty title means mVideo has loaded, so its web URL id and thumbnail are
                // available for the link.
                if (mTitle.length() > 0) {
                    BranchUtil branchUtil = new BranchUtil();
                    branchUtil.shareProductLinkWithBranch(this, mTitle, mVideo.getWebUrlId(), "packages", mVideo.getThumbnailUrl());
                } else {
                    Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Fetches one page of up to 12 videos related to mVideo and appends it to the adapter on
     * success.
     */
    private class LoadRelatedVideos extends AsyncTask<Void, Void, String> {

        /**
         * Each task fills its own list, and only a successful task hands it to the adapter.
         */
        ArrayList<BookEntity> itemsList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the request always reads the already
            // advanced offset.
            skip += 12;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The default status is not 200, so if the request throws, the result falls through to
            // "error".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("queryData", "{}");
            inputMap.put("type", "videos");
            inputMap.put("skip", skip+"");
            inputMap.put("limit", "12");
            try {
                // The path combines the organization id with mVideo's book id, so this task must
                // start only after mVideo is set.
                response = ApiClient.doGetRequest("bs/organizations/"+ApplicationLevel.getInstance().getOrgId()+"/content/"+ mVideo.getBookId()+"/related/get", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject mainObject = new JSONObject(response.getResponse());
                    JSONArray itemsListArray = mainObject.getJSONArray("data");
                    for (int i = 0; i < itemsListArray.length(); i++) {
                        // Each element of "data" is turned into a BookEntity with the "videos"
                        // type.
                        itemsList.add(Utility.parseProductResponse(itemsListArray.getJSONObject(i), "videos"));
                    }
                    return "success";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // The loading flag is cleared whether the page succeeded or failed, so a later bind of
            // the last item can start another request.
            mHorizontalAdapter.isLoading = false;
            if (res.equals("success")) {
                mHorizontalAdapter.setData(itemsList);
            }
        }
    }

    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookEntity> mVideosList = new ArrayList<>();
        private boolean isLoading = false;

        /**
         * Appends the new page instead of replacing the list; a null list only triggers a refresh.
         */
        public void setData(ArrayList<BookEntity> data) {
            if (data != null) {
                mVideosList.addAll(data);
            }
            notifyDataSetChanged();
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView mrp, price, mThumbnailTitle, mTitle, mPublisher;
            private NetworkImageView mThumbnail;
            private ImageView mOverflowMenuIcon;
            private ProgressBar smallProgressBar;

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
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(StoreVideoDetailActivity.this));
                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE",
                                "StoreHomeProductCardClicked", "StoreHomeProductCardClicked", 1);
                        // The position comes from the tag set in onBindViewHolder, so it matches
                        // the item currently bound to this view.
                        int pos = (int) v.getTag();
                        BookEntity video = mVideosList.get(pos);
                        Intent bookDetailIntent = new Intent(StoreVideoDetailActivity.this, StoreVideoDetailActivity.class);
                        bookDetailIntent.putExtra("VIDEO_WEB_URL", video.getWebUrlId());
                        // The current screen is closed and a new instance is opened for the tapped
                        // video, using the same "VIDEO_WEB_URL" extra that onNewIntent reads.
                        finish();
                        startActivity(bookDetailIntent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View bookView = inflater.inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(bookView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder mHolder = (ItemViewHolder) holder;
            // Paging starts only when the last item is bound and no page is loading; the small
            // progress bar shows only if loadMoreData actually started a request.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
                if (isLoading) {
                    mHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                mHolder.smallProgressBar.setVisibility(View.GONE);
            }
            mHolder.mTitle.setText(mVideosList.get(position).getTitle());

            // An item with a price or MRP of exactly "0" shows "Free" with no struck-through MRP.
            if (mVideosList.get(position).getPrice().equals("0") || mVideosList.get(position).getMrp().equals("0")) {
                mHolder.mrp.setText("");
                mHolder.mrp.setPaintFlags(mHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                mHolder.price.setText("Free");
            } else {
                // Discounted items show the MRP struck through beside the selling price, and
                // undiscounted items show only the MRP.
                if (Double.parseDouble(mVideosList.get(position).getDiscount()) > 0) {
                    mHolder.mrp.setText(mCurrencySymbol + mVideosList.get(position).getMrp());
                    mHolder.mrp.setPaintFlags(mHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    mHolder.price.setText(mCurrencySymbol + mVideosList.get(position).getPrice());
                } else {
                    mHolder.mrp.setText(mCurrencySymbol + mVideosList.get(position).getMrp());
                    mHolder.mrp.setPaintFlags(mHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    mHolder.price.setText("");
                }
            }
            mHolder.mThumbnail.setImageUrl(mVideosList.get(position).getThumbnailUrl(), mImageLoader);
            // The position tag drives the thumbnail tap, and the entity tag is for the overflow
            // menu listener.
            mHolder.mThumbnail.setTag(position);
            mHolder.mOverflowMenuIcon.setTag(mVideosList.get(position));
        }

        @Override
        public int getItemCount() {
            return mVideosList.size();
        }

        private boolean closeToEnd(int position) {
            // True only for the last index; for an empty list no item is bound, so this is never
            // reached.
            if (mVideosList.size() - 1 == position) {
                return true;
            } else {
                return false;
            }
        }

        private void loadMoreData() {
            // Loads another page only if the previous page came back full. For example, with 12
            // items and skip 0 the test 12 >= 12 passes; if that page brings 5, the list has 17
            // items and skip is 12, so 17 >= 24 fails and paging stops.
            if (mVideosList.size() >= skip + 12) {
                isLoading = true;
                // Any earlier related-videos task is cancelled, so only the newest task can append
                // to the list.
                if (mLoadRelatedVideos != null) {
                    mLoadRelatedVideos.cancel(true);
                }
                mLoadRelatedVideos = new LoadRelatedVideos();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    mLoadRelatedVideos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadRelatedVideos.execute();
                }
            }
        }
    }

    // fetch Video detail from server
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        /**
         * Shows the full-screen progress layout while the video details load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            ApplicationLevel.getInstance().getOrgId();

            Map<String, String> inputMap = new HashMap<>();
            String url = "videos/description/";

            String res ="";
            try {
                // The id is URL-encoded as UTF-8 and appended to "videos/description/".
                response = ApiClient.doGetRequest(url + URLEncoder.encode(params[0], "UTF-8"), inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject mainObject = new JSONObject(response.getResponse());
                    JSONArray dataArray = mainObject.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array makes getJSONObject
                    // throw, and the task then returns "false".
                    JSONObject video = dataArray.getJSONObject(0);
                    // mVideo is assigned here, before onPostExecute and everything it starts reads
                    // it.
                    mVideo = Utility.parseProductResponse(video, "videos");
                    res = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    res = "false";
                }
            } else {
                res = "false";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mVideoDescription = mVideo.getDescription();
                // A null, empty or "{}" description hides the whole description block.
                if (mVideoDescription != null && mVideoDescription.length() > 0 && !mVideoDescription.equals("{}")) {
                    Document doc = Jsoup.parse(mVideoDescription);
                    mDescriptionText.setText(doc.body().text());
                } else {
                    mDescriptionContainer.setVisibility(View.GONE);
                }
                // The first related-videos page is requested only once mVideo exists, because its
                // path needs the book id.
                mLoadRelatedVideos = new LoadRelatedVideos();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    mLoadRelatedVideos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadRelatedVideos.execute();
                }
                // setUpUI sets mTitle and builds mClient, which are the conditions that onStart
                // and onStop check.
                setUpUI();
            } else {
                // On failure only a toast is shown, so the screen stays without video data and the
                // buy button stays as the layout left it.
                Toast.makeText(StoreVideoDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
