/*
 * Shows one store assessment and lets the user add it to the cart, from either a BookEntity passed
 * in the intent or a deep link whose last path segment is fetched from the server. Both paths end
 * in setUpUI, which fills the header, price, tabs and thumbnail and starts an App Indexing view
 * action through a GoogleApiClient. onStart and onStop reconnect that client and start or end the
 * action only once a title has been set. The options menu shows a cart badge that is rebuilt after
 * each add through invalidateOptionsMenu. The menu also offers search and a Branch share link.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreAssessmentDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class StoreAssessmentDetailActivity extends AppCompatActivity {

    public Activity mActivity;
    private Uri mUrl;
    /**
     * Set either from the intent extra or by the background fetch. It stays null until one of them
     * succeeds, so setUpUI and the share action must run only after that.
     */
    BookEntity mBook;
    private ViewPager mViewPager;
    private TabLayout tabs;
    private TextView titleTextView, authorTextView, mrpTextView, discountTextView, questionCountTextView, thumbnailTitle, thumbnailPublisher;
    private Button buyButton;
    private ImageLoader mImageLoader;
    private NetworkImageView thumbnailImageView;
    private getAssessmentDataFromServer mLoadDataFromServer;
    private ProgressDialog mProgressDialog;
    private String mTitle, mDescription;
    /**
     * Resource string put in front of every price shown on this screen.
     */
    private String mCurrencySymbol = "";
    private GoogleApiClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_store_assessment_detail);
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mViewPager = (ViewPager) findViewById(R.id.store_assessment_detail_viewPager);
        tabs = (TabLayout)findViewById(R.id.tabs);

        titleTextView = (TextView)findViewById(R.id.assessment_title);
        authorTextView = (TextView)findViewById(R.id.assessment_author);
        mrpTextView = (TextView)findViewById(R.id.assessment_price);
        discountTextView = (TextView)findViewById(R.id.assessment_discount);
        questionCountTextView = (TextView)findViewById(R.id.question_count);
        thumbnailTitle = (TextView)findViewById(R.id.thumbnail_title);
        thumbnailPublisher = (TextView)findViewById(R.id.thumbnail_publisher);
        buyButton = (Button)findViewById(R.id.assessment_buy);
        thumbnailImageView = (NetworkImageView)findViewById(R.id.bs_assessment_thumbnail);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE","StoreAssessmentDetailBuyButtonClicked ","StoreAssessmentDetailBuyButtonClicked ",1);
                // Adding changes the cart size, so the options menu is invalidated to redraw the
                // count badge in onCreateOptionsMenu.
                ShoppingCartUtil.addProductToCart(mBook, mActivity, true);
                invalidateOptionsMenu();
            }
        });

        // Routes the launching intent through the same handling as later intents, so a first
        // launch and a reused activity load data the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Assessment Detail Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // mClient exists only after setUpUI, so before data has loaded nothing connects. The
        // not-connected and not-connecting checks stop a second connect when setUpUI has just
        // connected in the same start cycle.
        if (mClient != null && !mClient.isConnected() && !mClient.isConnecting() && mTitle != null && mTitle.length() > 0) {
            mClient.connect();
            AppIndex.AppIndexApi.start(mClient, getAction());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // setUpUI is the only place that creates mClient and sets mTitle; it and onStart start the
        // App Indexing action. So end() and disconnect() only run when that start happened.
        if (mClient != null && mTitle != null && mTitle.length() > 0) {
            AppIndex.AppIndexApi.end(mClient, getAction());
            mClient.disconnect();
        }

    }

    /**
     * Builds the indexed item from the current title, plain-text description and deep link, with
     * empty strings in place of null. onStop calls it again with the same fields, so the action
     * that ends matches the one started.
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

    @Override
    protected void onNewIntent(Intent intent) {
        // An explicit BookEntity wins over any data URI, and no network call is made in that case.
        if(intent.hasExtra("BOOK_Entity")) {
            mBook = (BookEntity)intent.getSerializableExtra("BOOK_Entity");
            setUpUI();
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle(mTitle != null ? mTitle : "");
            }
        } else {
            final String data = intent.getDataString();
            if(data != null && data.length() > 0) {
                // The last path segment of the deep link is the assessment id
                String testDescriptionId = data.substring(data.lastIndexOf("/") + 1);
                mLoadDataFromServer = new getAssessmentDataFromServer();
                // From API 11, executeOnExecutor with the thread pool lets this task run alongside
                // other AsyncTasks instead of waiting on the serial default executor. Older
                // versions only have execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    mLoadDataFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, testDescriptionId);
                } else {
                    mLoadDataFromServer.execute(testDescriptionId);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mLoadDataFromServer != null) {
            // Cancels the fetch with interrupt so onPostExecute does not run against this
            // destroyed activity.
            mLoadDataFromServer.cancel(true);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Dismisses the dialog before the activity goes away so it is not left attached to a
            // dead window.
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroy();
    }

    private void setUpUI() {
        // Creates a new client on every call, so each book shown gets its own connection and index
        // action.
        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mClient.connect();
        mUrl = Uri.parse("android-app://"+getResources().getString(R.string.packageName)+"/http/"+getResources().getString(R.string.org_domain_name)+"/store/assessments/description/"+mBook.getWebUrlId());
        mTitle = mBook.getTitle();
        // The description may contain HTML. Jsoup reduces it to its text for the index entry.
        mDescription = Jsoup.parse(mBook.getDescription()).text();
        AppIndex.AppIndexApi.start(mClient, getAction());

        titleTextView.setText(mBook.getTitle());
        authorTextView.setText(mBook.getAuthor());
        questionCountTextView.setText(mBook.getTotalQuestionCount()+" questions");

        mViewPager.setAdapter(new StoreAssessmentDetailViewPagerAdapter(getSupportFragmentManager(),mBook.getWebUrlId()));
        tabs.setupWithViewPager(mViewPager);

        // The discount is a numeric string. A value that is not numeric makes parseDouble throw
        // here.
        if(Double.parseDouble(mBook.getDiscount()) > 0) {
            mrpTextView.setText(mCurrencySymbol+mBook.getMrp());
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Rounds to a whole percent, e.g. "12.6" gives "(13% OFF)".
            discountTextView.setText("("+Math.round(Double.parseDouble(mBook.getDiscount()))+"% OFF)");
        } else {
            mrpTextView.setText(mCurrencySymbol+mBook.getMrp());
            // Clears strike-through left from an earlier discounted book, since setUpUI can run
            // again on the same views through onNewIntent.
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("");
        }

        buyButton.setText("BUY "+mCurrencySymbol+mBook.getPrice());
        // Runs after the pricing branch and overrides it. It uses an exact string match on "0", so
        // either a zero price or a zero MRP shows FREE and an ADD button.
        if(mBook.getPrice().equals("0") || mBook.getMrp().equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("FREE");
            buyButton.setText("ADD");
        }

        thumbnailImageView.setImageUrl(mBook.getThumbnailUrl(), mImageLoader);
        thumbnailTitle.setText(mBook.getTitle());
        thumbnailPublisher.setText(mBook.getPublisher());

        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagContentViewed(mBook.getTitle(), mBook.getBookIdExist(), "assessments", null);
        }

    }

    @Override
    public void onBackPressed() {
        // When this screen is the only one in the task, the home screen is started first so Back
        // does not leave the app.
        if (Utility.isLastActivityInStack(mActivity)) {
            Intent i = new Intent(mActivity, HomeScreenActivity.class);
            startActivity(i);

        }
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // Sharing goes through Branch and is offered only when Localytics is enabled.
        if(!Utility.isLocalyticsEnabled(this)){
            menu.findItem(R.id.share).setVisible(false);
        }
        final View notificationView = menu.findItem(R.id.store_cart_item).getActionView();
        final TextView txtViewCount = (TextView) notificationView.findViewById(R.id.txtCount);
        // The badge shows the cart size held by the ShoppingCartFragment singleton and is hidden
        // when the cart has no items.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility(View.VISIBLE);
            txtViewCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtViewCount.setVisibility(View.GONE);
        }

        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE","CartIconClicked ","CartIconClicked ",1);
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                if (cart.isCartEmpty())
                    Toast.makeText(StoreAssessmentDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                else
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.share:
                // mTitle is set only in setUpUI, so before the book has loaded this shows an error
                // instead of building a link.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil uBranch = new BranchUtil();
                    uBranch.shareProductLinkWithBranch(this, mTitle, mBook.getWebUrlId(), "assessments", mBook.getThumbnailUrl());
                } else {
                    Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.store_search:
                Intent i = new Intent(this, SearchActivity.class);
                startActivity(i);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one assessment by id. It shows a blocking spinner, parses the first item of the
     * response, and on success hands off to setUpUI on the main thread.
     */
    private class getAssessmentDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses an existing dialog if one is present. onPostExecute nulls it after
            // dismissing, so each fetch normally builds a fresh one.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(StoreAssessmentDetailActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("Loading... ");
            }
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // If the request throws, this placeholder with Utility.NULL_STATUS_CODE stays in
            // place, and the status check below decides the result.
            ServiceResponse aResponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);
            ApplicationLevel.getInstance().getOrgId();
            Map<String, String> inputMap = new HashMap<String, String>();
            String result = "";
            try {
                // The id is URL-encoded as a single path segment.
                aResponse = ApiClient.doGetRequest("assessments/description/"+URLEncoder.encode(params[0], "UTF-8"), inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (aResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {

                try {
                    JSONObject bookObject = new JSONObject(aResponse.getResponse());
                    JSONObject book = null;
                    // Only the first element of "data" is used. A missing or empty array throws
                    // JSONException and yields "false".
                    book = bookObject.getJSONArray("data").getJSONObject(0);
                    // Assigned on the worker thread and read in onPostExecute on the main thread
                    // after the task completes.
                    mBook = Utility.parseProductResponse(book, "assessments");
                    result = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }

            } else {
                result = "false";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // The result is the string "true" or "false" from doInBackground. Only "true" fills
            // the screen.
            if (result.equals("true")) {
                getSupportActionBar().setTitle(mBook.getTitle());
                setUpUI();
            }
            else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }

    }
}
