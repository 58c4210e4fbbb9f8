/*
 * Shows one store package, a bundle of eBooks, assessments and videos, and lets the user buy it or
 * add it to the cart. onNewIntent works out a package id from the intent and starts a background
 * task that fetches and parses the package description into a PackageEntity. When the fetch
 * succeeds, setUpUI fills the header, prices, item counts and a tab pager from that entity and
 * starts an app-indexing view action. onStart and onStop restart and end that action only after a
 * load has succeeded, and the options menu shows a cart badge that is refreshed whenever the buy
 * button adds an item.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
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

/**
 * This is book store package detail screen activity implementation class.
 */

public class StorePackageDetailActivity extends AppCompatActivity {

    /**
     * Holds one tab per content kind the package has, plus a Description tab that is always last.
     */
    private ViewPager mViewPager;
    private TabLayout tabs;
    private TextView packageMrpTextView, packageDiscountTextView;
    private TextView packageTitleTextView, packageAuthorTextView, packageItemCountTextView, packageImgTitle, packageImgPublisher;
    private Button packageBuyButton;
    private NetworkImageView packageThumbnailImageView;
    /**
     * Holds the most recent load task; onNewIntent replaces it on each call, and onDestroy cancels
     * only this latest one.
     */
    private getPackageDataFromServer mLoadPackageDataFromServer;
    /**
     * Created lazily by the task's onPreExecute and set to null after dismissal, so each load
     * builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    public static Activity mActivity;
    public static final String TAG = "BookstorePackageDetailActivity";
    /**
     * Static, so it is shared by every instance; it holds the empty string until setUpUI copies in
     * the id of a successfully loaded package.
     */
    public static String packageId = "";
    private String mCurrencySymbol = "";
    /**
     * Written on the background thread in doInBackground and read on the main thread only after
     * onPostExecute has reported success.
     */
    private PackageEntity mPackageEntity;
    private Toolbar mToolbar;
    private ImageLoader mImageLoader;
    /**
     * Parsed from the entity's count strings in setUpUI; a count above zero adds that content
     * kind's tab and its item-count text.
     */
    int mBookCount = 0, mAssessmentCount = 0, mVideoCount = 0;
    /**
     * Built in setUpUI; it stays null until the first load succeeds, which is why onStart and
     * onStop check it before use.
     */
    private GoogleApiClient mClient;
    /**
     * mTitle is non-null only once setUpUI has run, so the share action and the indexing lifecycle
     * use it as a "loaded" flag.
     */
    private String mTitle, mDescription;
    private Uri mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference always points at the latest instance created, and is cleared when
        // that instance is destroyed.
        mActivity = this;
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        setContentView(R.layout.activity_store_package_detail);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mViewPager = (ViewPager) findViewById(R.id.bookStoreBookDetailViewPager);
        tabs = (TabLayout) findViewById(R.id.tabs);
        packageMrpTextView = (TextView) findViewById(R.id.bs_item_price);
        packageDiscountTextView = (TextView) findViewById(R.id.bs_item_discount);
        packageTitleTextView = (TextView) findViewById(R.id.bs_book_detail_title);
        packageAuthorTextView = (TextView) findViewById(R.id.bs_book_detail_author);
        packageItemCountTextView = (TextView) findViewById(R.id.bs_item_count);

        packageImgTitle = (TextView) findViewById(R.id.thumbnail_title);
        packageImgPublisher = (TextView) findViewById(R.id.thumbnail_publisher);
        packageBuyButton = (Button) findViewById(R.id.bs_book_buy);
        packageThumbnailImageView = (NetworkImageView) findViewById(R.id.bs_book_detail_thumbnail);
        // Sends an analytics event, converts the package to a book entity and adds it to the cart,
        // then invalidates the menu so onCreateOptionsMenu runs again and the badge shows the new
        // count.
        packageBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ApplicationLevel) StorePackageDetailActivity.this.getApplication()).sendAnalyticsEvent("STORE", "StorePackageDetailBuyButtonClicked ", "StorePackageDetailBuyButtonClicked ", 1L);
                ShoppingCartUtil.addProductToCart(Utility.packageEntityToBookEntity(mPackageEntity), StorePackageDetailActivity.this, true);
                StorePackageDetailActivity.this.invalidateOptionsMenu();
            }
        });

        // Passing the launching intent here means the first load and any later re-delivered intent
        // go through the same id-resolution and fetch path.
        onNewIntent(getIntent());
        // Get the shared instance of the Tracker.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("package detail Screen");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Runs on the main thread from onPostExecute after a successful parse, so it expects
     * mPackageEntity to be filled in. Because it builds a new API client each time it runs, every
     * successful load starts its own indexing action.
     */
    private void setUpUI() {
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mClient.connect();
        mUrl = Uri.parse("android-app://" + getResources().getString(R.string.packageName) + "/http/" + getResources().getString(R.string.org_domain_name) + "/store/packages/description/" + mPackageEntity.getWebUrlId());
        mTitle = mPackageEntity.getPackageTitle();
        // Jsoup strips the HTML markup from the description, so the index receives plain text
        // only.
        mDescription = Jsoup.parse(mPackageEntity.getDescription()).text();
        AppIndex.AppIndexApi.start(mClient, getAction());

        // doInBackground always sets these counts either to a JSON array length written as a
        // decimal string or to "0", so parseInt receives digits.
        mBookCount = Integer.parseInt(mPackageEntity.getBookCount());
        mVideoCount = Integer.parseInt(mPackageEntity.getVideoCount());
        mAssessmentCount = Integer.parseInt(mPackageEntity.getAssessmentCount());
        packageId = mPackageEntity.getPackageId();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle != null ? mTitle : "");
        }
        packageImgTitle.setText(mPackageEntity.getPackageTitle());
        packageImgPublisher.setText(mPackageEntity.getPublisher());
        packageThumbnailImageView.setImageUrl(mPackageEntity.getThumbnailUrl(), mImageLoader);
        // Each part after the first is prefixed with a comma. For example, 3 books and 2
        // assessments give "3 eBook(s) ,2 Assessment(s)", while 0 books, 2 assessments and 3
        // videos give ",2 Assessment(s),3 Video(s)", which the check below trims.
        String itemCount = "";
        // Tab titles are added in the fixed order eBooks, Assessments, Videos, Description, so the
        // pager has between one and four tabs.
        ArrayList<String> titles = new ArrayList<>();
        if (mBookCount > 0) {
            itemCount = mBookCount + " eBook(s) ";
            titles.add("eBooks");
        }
        if (mAssessmentCount > 0) {
            itemCount = itemCount + "," + mAssessmentCount + " Assessment(s)";
            titles.add("Assessments");
        }
        if (mVideoCount > 0) {
            itemCount = itemCount + "," + mVideoCount + " Video(s)";
            titles.add("Videos");
        }
        titles.add("Description");

        // A leading comma appears only when the package has no books, because the assessment or
        // video text is then the first part.
        if (itemCount.length() > 0 && itemCount.charAt(0) == ',') {
            itemCount = itemCount.substring(1, itemCount.length());
        }
        // The adapter receives the titles in order together with webUrlId; setupWithViewPager then
        // builds one tab per page with matching labels.
        mViewPager.setAdapter(new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), titles, this, mPackageEntity.getWebUrlId()));
        tabs.setupWithViewPager(mViewPager);

        String discount = mPackageEntity.getDiscount();

        // The discount string is parsed as a double. When it is positive, the MRP is struck
        // through and the rounded percentage is shown; for example, "12.5" rounds to 13 and
        // displays "(13% OFF)".
        if (Double.parseDouble(discount) > 0) {
            packageMrpTextView.setText(mCurrencySymbol + mPackageEntity.getMrp());
            packageMrpTextView.setPaintFlags(packageMrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            packageDiscountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            packageMrpTextView.setText(mCurrencySymbol + mPackageEntity.getMrp());
            packageDiscountTextView.setText("");
        }

        packageTitleTextView.setText(mPackageEntity.getPackageTitle());
        packageAuthorTextView.setText(mPackageEntity.getPublisher());
        packageBuyButton.setText("BUY " + mCurrencySymbol + mPackageEntity.getPrice());
        packageItemCountTextView.setText(itemCount);
        // Only the exact strings "0" for price or MRP count as free. In that case the price and
        // discount text set above is replaced by "FREE", and the button reads "ADD".
        if (mPackageEntity.getPrice().equals("0") || mPackageEntity.getMrp().equals("0")) {
            packageMrpTextView.setText("");
            packageDiscountTextView.setText("FREE");
            packageBuyButton.setText("ADD");
        }
        // The content-viewed tag is sent only when Localytics is enabled for this context.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagContentViewed(mPackageEntity.getPackageTitle(), mPackageEntity.getPackageId(), "packages", null);
        }
    }

    /**
     * The package id comes from the PACKAGE_URL extra when present; otherwise it is the text after
     * the last slash of the intent data, so ".../packages/description/abc" yields "abc". When
     * neither is present, the id stays empty and the request is still sent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String packageDescriptionId = "";
        // A new task is created on every call because a single AsyncTask instance can be executed
        // only once.
        mLoadPackageDataFromServer = new getPackageDataFromServer();
        if (intent.hasExtra("PACKAGE_URL")) {
            packageDescriptionId = intent.getStringExtra("PACKAGE_URL");
        } else {
            String data = intent.getDataString();
            if (data != null && data.length() > 0) {
                // the package id is the last path segment of the link
                packageDescriptionId = data.substring(data.lastIndexOf("/") + 1);
            }
        }

        // The thread-pool executor lets this fetch run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        mLoadPackageDataFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageDescriptionId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the task means its onPostExecute is not delivered after destruction, and
     * dismissing the dialog stops its window from outliving the activity.
     */
    @Override
    public void onDestroy() {
        if (mLoadPackageDataFromServer != null) {
            mLoadPackageDataFromServer.cancel(true);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Package detail Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // The first onStart runs before any load finishes, while mClient is still null, so setUpUI
        // makes the first connection. Later starts reconnect only when a load has succeeded and
        // the client is neither connected nor connecting.
        if (mClient != null && mTitle != null && !mClient.isConnected() && !mClient.isConnecting()) {
            mClient.connect();
            AppIndex.AppIndexApi.start(mClient, getAction());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // mTitle is non-null only after a successful load, so end and disconnect pair with the
        // start in setUpUI or onStart.
        if (mClient != null && mTitle != null) {
            AppIndex.AppIndexApi.end(mClient, getAction());
            mClient.disconnect();
        }
    }

    /**
     * Inner class used for fetching data from the service. This class runs
     * <code>AsyncTask</code> in background and updated the UI.
     */
    private class getPackageDataFromServer extends AsyncTask<String, Void, String> {
        /**
         * Reuses a dialog that is still shown from an earlier load; otherwise it creates a spinner
         * that the user cannot dismiss by back or by touching outside.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(StorePackageDetailActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("Loading... ");
            }
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        /**
         * The result is the string "true" or "false". The response starts with NULL_STATUS_CODE,
         * so a request that throws leaves a non-200 status and the method falls through to
         * "false".
         */
        @Override
        protected String doInBackground(String... packageDescriptionId) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            ApplicationLevel.getInstance().getOrgId();
            Map<String, String> inputMap = new HashMap<>();
            try {
                // The id is URL-encoded as UTF-8 before being put in the path, so characters such
                // as spaces or slashes cannot split the path; for example, "a b" becomes "a+b".
                serviceResponse = ApiClient.doGetRequest("packages/description/" + URLEncoder.encode(packageDescriptionId[0], "UTF-8"), inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a 200 status is parsed; any other status, and any JSONException during parsing,
            // returns "false".
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonPackArray = new JSONObject(serviceResponse.getResponse());
                    // Only the first element of the "data" array is used; an empty or missing
                    // array throws JSONException and results in "false".
                    JSONObject jsonObj = jsonPackArray.getJSONArray("data").getJSONObject(0);
                    BookEntity bookEntity = Utility.parseProductResponse(jsonObj, "packages");
                    mPackageEntity = new PackageEntity();
                    mPackageEntity.setPackageId(bookEntity.getBookId());
                    mPackageEntity.setPackageTitle(bookEntity.getTitle());
                    mPackageEntity.setPublisher(bookEntity.getPublisher());
                    mPackageEntity.setPrice(bookEntity.getPrice());
                    mPackageEntity.setMrp(bookEntity.getMrp());
                    mPackageEntity.setDiscount(bookEntity.getDiscount());
                    mPackageEntity.setDescription(bookEntity.getDescription());
                    mPackageEntity.setThumbnailUrl(bookEntity.getThumbnailUrl());
                    mPackageEntity.setPackageObject(bookEntity.getBookJsonObject());
                    mPackageEntity.setWebUrlId(bookEntity.getWebUrlId());
                    // optJSONArray returns null when a key is missing or its value is not an
                    // array, and such a case is stored as a count of "0".
                    JSONArray booksJsonArray = jsonObj.optJSONArray("galridex:books");
                    JSONArray assessmentJsonArray = jsonObj.optJSONArray("galridex:assessments");
                    JSONArray videoJsonArray = jsonObj.optJSONArray("galridex:videos");
                    if (booksJsonArray != null && booksJsonArray.length() > 0) {
                        mPackageEntity.setBookCount("" + booksJsonArray.length());
                    } else {
                        mPackageEntity.setBookCount("0");
                    }
                    if (assessmentJsonArray != null && assessmentJsonArray.length() > 0) {
                        mPackageEntity.setAssessmentCount("" + assessmentJsonArray.length());
                    } else {
                        mPackageEntity.setAssessmentCount("0");
                    }
                    if (videoJsonArray != null && videoJsonArray.length() > 0) {
                        mPackageEntity.setVideoCount("" + videoJsonArray.length());
                    } else {
                        mPackageEntity.setVideoCount("0");
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        /**
         * The dialog is dismissed before the UI is built, so a parse that succeeded and a failure
         * both end with the spinner gone.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (result.equals("true")) {
                setUpUI();
            } else {
                Toast.makeText(StorePackageDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the same completed VIEW action from the current title, description and URL, so the
     * start and end calls describe the same item. A null title or description is sent as an empty
     * string.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName(mTitle != null ? mTitle : "")
                .setDescription(mDescription != null ? mDescription : "")
                .setUrl(mUrl)
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }


    /**
     * When this is the only activity left in the task, the home screen is launched first, so going
     * back leads there instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        if (Utility.isLastActivityInStack(this)) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    /**
     * Runs again on every invalidateOptionsMenu call, such as after the buy button is pressed, so
     * the badge always reflects the current cart size.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // The share item is hidden whenever Localytics is disabled.
        if (!Utility.isLocalyticsEnabled(this)) {
            menu.findItem(R.id.share).setVisible(false);
        }

        View notificaitonView = menu.findItem(R.id.store_cart_item).getActionView();
        final TextView txtViewCount = (TextView) notificaitonView.findViewById(R.id.txtCount);
        // The badge shows the number of cart items, for example "3" for three items, and is
        // removed from the layout when the cart is empty.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility(View.VISIBLE);
            txtViewCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtViewCount.setVisibility(View.GONE);
        }
        notificaitonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel) StorePackageDetailActivity.this.getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", 1L);
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                // An empty cart only shows a toast; otherwise the cart fragment is shown as a
                // dialog.
                if (cart.isCartEmpty()) {
                    Toast.makeText(StorePackageDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through onBackPressed, so the home-screen fallback applies
                // here too.
                onBackPressed();
                return true;
            case R.id.store_search:
                Intent i = new Intent(this, SearchActivity.class);
                startActivity(i);
                return true;
            case R.id.share:
                // mTitle is non-empty only after a successful load has filled mPackageEntity, so
                // the share link can read its web URL id and thumbnail.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil b = new BranchUtil();
                    b.shareProductLinkWithBranch(this, mTitle, mPackageEntity.getWebUrlId(), "packages", mPackageEntity.getThumbnailUrl());
                } else {
                    Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
