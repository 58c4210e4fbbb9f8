/*
 * Shows one store eBook's detail page. It takes a book identifier from the launching intent and
 * fetches the book's metadata on a background task. Only after that succeeds does it fill the
 * header, price and description views and start two more tasks: one for the table of contents and
 * one for paged related books. The parsed BookEntity in mBook is shared state read by the click
 * handlers and the later tasks, so anything touching it depends on the metadata task having
 * finished. A horizontal adapter requests the next page of related books when its last row is
 * bound, using the shared skip counter. The page also runs an app-indexing session tied to onStart
 * and onStop, reports analytics screens and events, and keeps the cart badge in the options menu
 * current.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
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
import com.galridex.reader.utility.SessionUtility;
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

public class StoreBookDetailActivity extends AppCompatActivity{

    private Toolbar mToolbar;
    private RecyclerView mSimilarBooksRecyclerView;
    /**
     * Related-books adapter; pages are appended to it and never cleared.
     */
    private HorizontalAdapter mHorizontalAdapter;
    private ImageLoader mImageLoader;
    /**
     * Currency prefix read from resources in onCreate, put before every price shown on the page
     * and in the related rows.
     */
    private String mCurrencySymbol = "";
    /**
     * Metadata task, kept so onDestroy can cancel it.
     */
    private getItemDataFromServer mLoadBookMetatask;

    private TextView mDescriptionText, mTocTextView, mReadMoreDescription, mTocReadMore,sizeTextView;
    private TextView mDescriptionLabel;
    private LinearLayout mDescriptionContainer;
    private RelativeLayout mProgressBar;
    /**
     * mBookDescription holds the raw description HTML that is passed to the description detail
     * screen. mTocText accumulates the HTML preview built by parseTocResponse.
     */
    private String mBookDescription = "", mTocText = "";
    /**
     * Raw TOC JSON body, written on the TOC task's worker thread and handed unparsed to the TOC
     * detail screen; it stays null until that task gets a 200 response.
     */
    private String mTocResponse;
    /**
     * Book parsed by the metadata task on its worker thread; it stays null until that task
     * succeeds, and onPostExecute reads it afterwards.
     */
    BookEntity mBook;

    private LoadBookTocTask mLoadBookTocTask;

    public static final String TAG = "StoreBookDetailActivity";

   /*
    * TextViews
   */
    TextView titleTextView,
            authorTextView,
            publisherTextView,
            mrpTextView,
            displayLanguageTextView,
            discountTextView,
            bookTypeTextView;

   /*
    * ImageViews
    */

    NetworkImageView bsBookThumbnailImageView;

  /*
   * Buttons
   */

    Button bookBuyButton;
    Button viewSampleButton;

    /**
     * Title of the loaded book, empty until setUpUI runs. onStart, onStop and the share item treat
     * a non-empty value as proof that a book was set up.
     */
    private String mTitle = "";
    /**
     * Deep-link URI for app indexing, built in setUpUI from resource strings and the book's web
     * URL id.
     */
    private Uri mUrl;
    /**
     * App-indexing client; null until setUpUI creates and connects it.
     */
    private GoogleApiClient mClient;
    /**
     * Book description with HTML stripped, used as the indexed item's description.
     */
    private String mDescription;

    // Starts one page before the first so the first load fetches skip = 0
    private int skip = -12;
    /**
     * Current related-books page task, cancelled and replaced on each new page request and
     * cancelled in onDestroy.
     */
    private LoadRelatedBooks mLoadRelatedBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_book_detail_page);
        // Shared Volley image loader, used for both the header thumbnail and the related-book
        // cards.
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mProgressBar = (RelativeLayout) findViewById(R.id.book_description_progress_bar);

        /*
        * Setup UI References
        */

        mDescriptionText = (TextView) findViewById(R.id.description_text);
        mDescriptionLabel = (TextView) findViewById(R.id.description_label);
        sizeTextView = (TextView)findViewById(R.id.bs_item_size);
        mReadMoreDescription = (TextView) findViewById(R.id.read_more_description);
        mTocTextView = (TextView) findViewById(R.id.toc_text);
        mTocReadMore = (TextView) findViewById(R.id.read_more_toc);
        mDescriptionContainer = (LinearLayout)findViewById(R.id.description_container);

        titleTextView = (TextView) findViewById(R.id.bs_book_detail_title);
        authorTextView = (TextView) findViewById(R.id.bs_book_detail_author);
        publisherTextView = (TextView) findViewById(R.id.bs_book_detail_publisher);
        mrpTextView = (TextView) findViewById(R.id.bs_item_price);
        displayLanguageTextView = (TextView) findViewById(R.id.bs_item_count);
        discountTextView = (TextView) findViewById(R.id.bs_item_discount);
        bookTypeTextView = (TextView) findViewById(R.id.bs_book_detail_type);

        bsBookThumbnailImageView = (NetworkImageView) findViewById(R.id.bs_book_detail_thumbnail);

        bookBuyButton = (Button) findViewById(R.id.bs_book_buy);
        viewSampleButton = (Button) findViewById(R.id.preview_sample_button);

        mSimilarBooksRecyclerView = (RecyclerView) findViewById(R.id.similar_books_horizontal_list);
        mSimilarBooksRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mHorizontalAdapter = new HorizontalAdapter();
        mSimilarBooksRecyclerView.setNestedScrollingEnabled(false);
        mSimilarBooksRecyclerView.setAdapter(mHorizontalAdapter);

        bookBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel) getApplication()).sendAnalyticsEvent("STORE", "StoreBookDetailBuyButtonClicked ", "StoreBookDetailBuyButtonClicked ", (long) 1);
                // Reads mBook, so this handler relies on the metadata task having succeeded.
                ShoppingCartUtil.addProductToCart(mBook, StoreBookDetailActivity.this, true);
                // Rebuilds the options menu so onCreateOptionsMenu recounts the cart badge after
                // the add.
                invalidateOptionsMenu();
            }

        });

        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bookDetailIntent = new Intent(StoreBookDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                bookDetailIntent.putExtra("BOOK_TITLE",mTitle);
                // Passes the raw HTML description, not the stripped text shown on this page.
                bookDetailIntent.putExtra("BOOK_DESCRIPTION", mBookDescription);
                startActivity(bookDetailIntent);
            }
        });

        mTocReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tocIntent = new Intent(StoreBookDetailActivity.this, StoreBookTocDetailActivity.class);
                tocIntent.putExtra("BOOK_TITLE", mTitle);
                // The extra is null if the TOC task has not yet succeeded.
                tocIntent.putExtra("BOOK_TOC", mTocResponse);
                startActivity(tocIntent);

            }
        });


        viewSampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utility.isLocalyticsEnabled(StoreBookDetailActivity.this)){
                    Map<String, String> attributes = new HashMap<String, String>();
                    attributes.put("book title", mBook.getTitle());
                    attributes.put("book id", mBook.getBookIdExist());
                    Localytics.tagEvent("Sample Viewed", attributes);
                }
                // A case-sensitive match on the book type picks the reader: "fixed" opens the
                // fixed-format reader, "pdf" the PDF reader, and anything else the reflowable
                // reader. Every branch opens the book as a sample, identified by its web URL id.
                if(mBook.getBookType().equals("fixed")) {
                    Intent intentBook = new Intent(StoreBookDetailActivity.this, FixedFormatReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intentBook.putExtra("BOOK_TITLE", mBook.getTitle());
                    intentBook.putExtra("BOOK_DOWNLOAD_FLAG", false);
                    intentBook.putExtra("IS_SAMPLE", true);
                    intentBook.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intentBook);
                }
                else if(mBook.getBookType().equals("pdf")) {
                    // The PDF branch sends no BOOK_DOWNLOAD_FLAG extra.
                    Intent intentBook = new Intent(StoreBookDetailActivity.this, PdfReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intentBook.putExtra("BOOK_TITLE", mBook.getTitle());
                    intentBook.putExtra("IS_SAMPLE", true);
                    intentBook.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intentBook);
                }
                else {
                    Intent intentBook = new Intent(StoreBookDetailActivity.this, ReflowReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intentBook.putExtra("BOOK_TITLE", mBook.getTitle());
                    intentBook.putExtra("BOOK_DOWNLOAD_FLAG", false);
                    intentBook.putExtra("IS_SAMPLE", true);
                    intentBook.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intentBook);
                }
            }
        });

        // onCreate passes its own launch intent through onNewIntent, so a first launch and a later
        // delivered intent load a book the same way.
        onNewIntent(getIntent());

        // GoogleAnalytics Setup
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Books detail Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onResume() {

        super.onResume();
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Store Books detail Screen");

    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // A session ended in onStop is started again when the screen returns.
        if (mClient != null && mTitle != null && mTitle.length() > 0 && !mClient.isConnected() && !mClient.isConnecting()) {
            // Reconnects only when setUpUI has run (non-empty title) and the client is idle, then
            // restarts the same view action that onStop ended.
            mClient.connect();
            AppIndex.AppIndexApi.start(mClient, getAction());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Ends the indexing action and disconnects only once a book has been set up; before that,
        // mTitle is empty and mClient is null.
        if(mClient!= null && mTitle != null && mTitle.length() >0){
            AppIndex.AppIndexApi.end(mClient, getAction());
            mClient.disconnect();
        }
    }

    /**
     * Builds the indexing view action from the current title, plain description and deep link.
     * start and end receive equal actions only while these fields stay unchanged between onStart
     * and onStop.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName(mTitle)
                .setDescription(mDescription != null ? mDescription : "")
                .setUrl(mUrl)
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }




    @Override
    public void onDestroy() {
        // cancel(true) interrupts each running task, and a cancelled AsyncTask skips
        // onPostExecute, so none of them touches the views of a destroyed activity.
        if (mLoadBookMetatask != null) {
            mLoadBookMetatask.cancel(true);
        }
        if (mLoadBookTocTask != null){
            mLoadBookTocTask.cancel(true);
        }
        if (mLoadRelatedBooks != null) {
            mLoadRelatedBooks.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stays empty when neither the extra nor a data URI is present; the metadata task is then
        // started with an empty id.
        String bookDescriptionId = "";
        if(intent.hasExtra("BOOK_WEB_URL")){
            bookDescriptionId = intent.getStringExtra("BOOK_WEB_URL");
        }
        else {
            // Falls back to the last path segment of the data URI: for data "a/b/book-id" the id
            // is "book-id". With no slash, lastIndexOf returns -1 and the whole string is used.
            String data = intent.getDataString();
            if(data != null && data.length() > 0)
                bookDescriptionId = data.substring(data.lastIndexOf("/") + 1);
        }
        mLoadBookMetatask = new getItemDataFromServer();
        // Runs on the thread-pool executor so it does not wait behind other AsyncTasks on the
        // serial executor.
        mLoadBookMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookDescriptionId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // The share item is hidden when Localytics is disabled.
        if (!Utility.isLocalyticsEnabled(this))
            menu.findItem(R.id.share).setVisible(false);
        View notificaitonView = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtViewCount = (TextView) notificaitonView.findViewById(R.id.txtCount);
        // The badge shows the number of items in the shared cart fragment and is hidden at zero.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility(View.VISIBLE);
            txtViewCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else
            txtViewCount.setVisibility(View.GONE);

        notificaitonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                (((ApplicationLevel)getApplication())).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", (long) 1);

                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                // An empty cart gets a toast instead of the cart dialog.
                if (cart.isCartEmpty())
                    Toast.makeText(StoreBookDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                else
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity left in the task, home is started first, so going back
        // lands on the home screen instead of leaving the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share: {
                // Sharing reads mBook; a non-empty mTitle shows that setUpUI ran and mBook is set.
                if (mTitle != null && mTitle.length() > 0) {
                    new BranchUtil().shareProductLinkWithBranch(this, mTitle, mBook.getWebUrlId(), "eBooks", mBook.getThumbnailUrl());
                }
                else {
                    Toast.makeText(this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            case R.id.store_search:
                Intent i = new Intent(this, SearchActivity.class);
                startActivity(i);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills the page from mBook, so it must run after the metadata task has set mBook. It also
     * starts the indexing session that onStart and onStop then keep up.
     */
    private void setUpUI() {

        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        mClient.connect();
        mUrl =  Uri.parse("android-app://" + getResources().getString(R.string.packageName) + "/http/" + getResources().getString(R.string.org_domain_name) + "/store/eBooks/description/" + mBook.getWebUrlId());
        mTitle = mBook.getTitle();
        // Jsoup strips the markup so the indexed description is plain text.
        mDescription = Jsoup.parse(mBook.getDescription()).text();
        AppIndex.AppIndexApi.start(mClient, getAction());

        bookBuyButton.setVisibility(View.VISIBLE);

        // The sample button shows only when the book has a sample and the organisation flag
        // "readSampleBookSupport" is on. INVISIBLE keeps its layout space.
        if (mBook.isSample() && SessionUtility.getInstance(this).getBooleanFromOrgByTag("readSampleBookSupport"))
            viewSampleButton.setVisibility(View.VISIBLE);
        else
            viewSampleButton.setVisibility(View.INVISIBLE);

        bsBookThumbnailImageView.setImageUrl(mBook.getThumbnailUrl(), mImageLoader);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mTitle != null ? mTitle : "");
        authorTextView.setText(Html.fromHtml("By: <font color='#e66f47'>" + mBook.getAuthor() + "</font>"));
        displayLanguageTextView.setText(Html.fromHtml("Language: <font color='#e66f47'>"+ mBook.getDisplayLanguage() + "</font>"));
        publisherTextView.setText(Html.fromHtml("Publisher: <font color='#e66f47'>" + mBook.getPublisher() + "</font>"));

        if (mBook.getBookType().equalsIgnoreCase("fixed"))
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>Fixed Layout</font>"));
        else if(mBook.getBookType().equalsIgnoreCase("pdf"))
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>PDF</font>"));
        else
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>Reflowable</font>"));

        // Size is hidden when the value is null or the literal string "null".
        if(mBook.getSizeInMb()!= null && !mBook.getSizeInMb().equals("null"))
        sizeTextView.setText(Html.fromHtml("Size: <font color='#e66f47'>"+ mBook.getSizeInMb() + "</font>"));
        else
          sizeTextView.setVisibility(View.GONE);
        titleTextView.setText(mBook.getTitle());

        final String discount = mBook.getDiscount();
        final String bookMrp = mBook.getMrp();
        // The discount string is parsed as a number. A positive value strikes through the MRP and
        // shows the rounded percentage: "12.6" rounds to 13, giving "(13% OFF)". Otherwise the
        // strike flag is cleared with AND-NOT, which leaves the other paint flags set.
        if (Double.parseDouble(discount) > 0) {
            mrpTextView.setText(mCurrencySymbol + bookMrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            mrpTextView.setText(mCurrencySymbol + bookMrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            discountTextView.setText("");
        }

        bookBuyButton.setText("BUY " + mCurrencySymbol + mBook.getPrice());
        // Runs after the price block so a zero price or zero MRP overrides it: the MRP is blanked,
        // "FREE" is shown and the button reads "ADD".
        if (mBook.getPrice().equals("0") || bookMrp.equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("FREE");
            bookBuyButton.setText("ADD");
        }

        // Localytics : Book Viewed
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagContentViewed(mBook.getTitle(),mBook.getBookIdExist(),"eBooks",null);

        // An ad is requested only when the device is online and store ads are enabled.
        if(Utility.isInternetConnected(this) && Utility.isAdOnStore(this)) {
            final NativeExpressAdView adView = (NativeExpressAdView)findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("B2F6EFE303420515A9D899113A43FF30")
                    .build();
            adView.loadAd(request);
        }
    }


    /**
     * Builds an HTML preview from the "label" of at most the first five entries of the "toc" array
     * in mTocResponse, joined with "<br>". It is called on the TOC task's worker thread and
     * appends to mTocText, so it expects mTocText to start empty.
     */
    public void parseTocResponse() {
        JSONObject jsonObjectToc = null;
        try {
            jsonObjectToc = new JSONObject(mTocResponse);
            JSONArray jsonArray = jsonObjectToc.getJSONArray("toc");
            JSONObject header;
            // Only the first five headers are shown in the preview
            for(int i = 0; i < jsonArray.length(); i++) {
                // Reaching index 5 breaks out, so only entries 0 to 4 are used.
                if (i != 5) {
                    header = jsonArray.getJSONObject(i);
                    mTocText += header.getString("label") + "<br>";
                } else
                    break;
            }

            // Drops the trailing "<br>" (four characters), so "A<br>B<br>" becomes "A<br>B". With
            // an empty array, mTocText is "" and substring throws; the catch logs it and mTocText
            // stays empty.
            mTocText = mTocText.substring(0, mTocText.length() - 4);
            mTocText = "<html></body>" + mTocText + "</body></html>";

        }
        catch (Exception e) {
            // JSON and string errors are only logged, and the calling task still reports success.
            e.printStackTrace();
        }
    }



    /**
     * Backs the horizontal related-books list. Rows are appended page by page, and binding the
     * last row asks for the next page.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookEntity> mBooksList = new ArrayList<BookEntity>();
        /**
         * True from the start of a page request until LoadRelatedBooks.onPostExecute. It stops
         * repeated binds of the last row from starting parallel requests.
         */
        private boolean isLoading = false;

        //add data to adapter
        public void setData(ArrayList<BookEntity> data) {
            // Appends rather than replaces; a null page leaves the list unchanged but still
            // notifies the view.
            if (data != null) {
                mBooksList.addAll(data);
            }
            notifyDataSetChanged();
        }


        public HorizontalAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.store_end_level_grid_view_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(itemView);
            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {

            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            // Only the last row starts a page load, and only when none is in flight. Its spinner
            // shows only if loadMoreData actually started a request.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
                if (isLoading == true)
                    holder.smallProgressBar.setVisibility(View.VISIBLE);
            } else
                holder.smallProgressBar.setVisibility(View.GONE);

            holder.mTitle.setText(mBooksList.get(position).getTitle());

            // A zero price or MRP shows "Free". The strike flag is cleared because recycled
            // holders may still carry it from an earlier row.
            if (mBooksList.get(position).getPrice().equals("0") || mBooksList.get(position).getMrp().equals("0")) {
                holder.mrp.setText("");
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.price.setText("Free");
            } else {
                if (Double.parseDouble(mBooksList.get(position).getDiscount()) > 0) {
                    holder.mrp.setText(mCurrencySymbol + mBooksList.get(position).getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.price.setText(mCurrencySymbol + mBooksList.get(position).getPrice());
                } else {
                    holder.mrp.setText(mCurrencySymbol + mBooksList.get(position).getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.price.setText("");
                }
            }

            holder.mThumbnail.setImageUrl(mBooksList.get(position).getThumbnailUrl(), mImageLoader);
            holder.mThumbnailTitle.setText(mBooksList.get(position).getTitle());
            // Shows the question count when it is non-empty, otherwise the publisher.
            if(mBooksList.get(position).getTotalQuestionCount() != null && mBooksList.get(position).getTotalQuestionCount().length() > 0) {
                holder.mPublisher.setText(mBooksList.get(position).getTotalQuestionCount() + " Questions");
            }else {
                holder.mPublisher.setText(mBooksList.get(position).getPublisher());
            }
            // The position tag is read by the thumbnail click handler; the overflow icon's tag
            // carries the row's BookEntity for its listener.
            holder.mThumbnail.setTag(position);
            holder.mOverflowMenuIcon.setTag(mBooksList.get(position));
        }

        @Override
        public int getItemCount() {
            return mBooksList.size();
        }

        /**
         * True only for the last index. With an empty list no row is bound, so it is never
         * reached.
         */
        private boolean closeToEnd(int position) {
            if ((mBooksList.size() - 1) == position)
                return true;
            else
                return false;
        }

        private void loadMoreData() {

            // Requests another page only if the previous page came back full; skip is the offset
            // of the last requested page. After the first page, skip is 0: 12 books gives 12 >=
            // 12, so a request at skip 12 follows; 7 books gives 7 >= 12, false, so paging stops.
            if(mBooksList.size() >= (skip + 12)){
                isLoading = true;
                // Any older page task is cancelled before the field is replaced.
                if (mLoadRelatedBooks != null) {
                    mLoadRelatedBooks.cancel(true);
                }
                mLoadRelatedBooks = new LoadRelatedBooks();
                // Uses the thread-pool executor on API 11 and above, and the serial execute
                // otherwise.
                if (Build.VERSION.SDK_INT >= 11)
                    mLoadRelatedBooks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    mLoadRelatedBooks.execute();
            }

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
                // Each holder gets its own listener bound to this activity.
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(StoreBookDetailActivity.this));


                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (((ApplicationLevel)getApplication())).sendAnalyticsEvent("STORE", "StoreHomeProductCardClicked", "StoreHomeProductCardClicked", (long) 1);
                        // Reads the position tag set in onBindViewHolder.
                        int pos = (Integer) v.getTag();
                        BookEntity book = mBooksList.get(pos);
                        Intent bookDetailIntent = new Intent(StoreBookDetailActivity.this, StoreBookDetailActivity.class);
                        bookDetailIntent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                        // Finishes this page and opens a fresh one for the chosen book, by web URL
                        // id, instead of stacking detail pages.
                        StoreBookDetailActivity.this.finish();
                        StoreBookDetailActivity.this.startActivity(bookDetailIntent);
                    }
                });
            }
        }
    }

    /**
     * Fetches one page of up to 12 related books for mBook into its own list. The list is handed
     * to the adapter on the UI thread.
     */
    private class LoadRelatedBooks extends AsyncTask<Void, Void, String> {
        ArrayList<BookEntity> itemsList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Advances the offset on the UI thread before the request: starting from -12, the
            // first run uses 0, then 12, 24 and so on.
            skip = skip + 12;
        }


        @Override
        protected String doInBackground(Void... params) {
            // The default response carries Utility.NULL_STATUS_CODE, so a caught network exception
            // falls through to "error".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("queryData", "{}");
            inputMap.put("type", "eBooks");
            inputMap.put("skip", "" + skip);
            inputMap.put("limit", "12");

            try {
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/content/" + mBook.getBookId() + "/related/get/v2", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any status other than 200, or a JSON error, returns "error" and discards items
            // already parsed.
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray itemsListArray = new JSONObject(response.getResponse()).getJSONArray("data");
                    BookEntity book;
                    for (byte b = 0; b < itemsListArray.length(); b++) {
                        book = Utility.parseProductResponse(itemsListArray.getJSONObject(b), "eBooks");
                        itemsList.add(book);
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
            // Reset on both success and failure, so a failed page is retried the next time the
            // last row is bound.
            mHorizontalAdapter.isLoading = false;
            if(res.equals("success")){
                mHorizontalAdapter.setData(itemsList);
            }
        }
    }

    /**
     * Loads the table of contents for mBook, builds the five-entry preview and shows it.
     */
    private class LoadBookTocTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared progress overlay; onPostExecute hides it whatever the outcome.
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> inputMap = new HashMap<String, String>();

            try {
                // The TOC is fetched by getBookIdExist, with an empty query map.
                response = ApiClient.doGetRequest("/books/" + mBook.getBookIdExist() + "/toc", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (response.getStatusCode() == 200) {
                    // The raw body is kept for the TOC detail screen before parsing. Any 200
                    // response yields "success", because parseTocResponse catches its own errors.
                    mTocResponse = response.getResponse();
                    parseTocResponse();
                    return "success";
                } else
                    return "error";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // This hide is also what clears the overlay that the metadata task showed.
            mProgressBar.setVisibility(View.GONE);
            if (res.equals("success"))
                mTocTextView.setText(Html.fromHtml(mTocText));

        }
    }

    /**
     * Fetches book metadata for the identifier in params[0] and sets mBook. On the UI thread it
     * then fills the description and starts the tasks that depend on mBook.
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }
        @Override
        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            ApplicationLevel.getInstance().getOrgId();
            HashMap<String, String> inputMap = new HashMap<String, String>();
            String url = "books/description/";

            try {
                // The id is URL-encoded as UTF-8 so it stays a single path segment; for example, a
                // space becomes "+".
                response = ApiClient.doGetRequest(url + URLEncoder.encode(params[0], "UTF-8"), inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            if (response.getStatusCode() == 200) {
                try {
                    // Only the first element of the "data" array is used.
                    JSONObject book = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                    mBook = Utility.parseProductResponse(book,"eBooks");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                mBookDescription = mBook.getDescription();
                //set BookDescription Text to the proper View.
                if (mBookDescription != null && mBookDescription.length() > 0 && (!mBookDescription.equals("{}"))) {
                    Document doc = Jsoup.parse(mBookDescription);
                    // Only the body text is shown; markup is dropped.
                    mDescriptionText.setText(doc.body().text());
                } else {
                    mDescriptionLabel.setVisibility(View.GONE);
                    String html = "<html><body style=\"margin:20px;\"><div>" +
                            "<h3>How to use</h3>" +
                            "<p>After successful purchase, this eBook would be added to your Library." +
                            "You can access the Library in the following ways :</p>" +
                            "<ul><li>In Android app, you can download eBook from My eBooks section </li></ul></div></body></html>";
                    mDescriptionText.setText(Html.fromHtml(html));
                }
                // The TOC and related-books tasks start here because both read mBook, which is
                // only set at this point.
                mLoadBookTocTask = new LoadBookTocTask();
                if (Build.VERSION.SDK_INT >= 11) {
                    mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadBookTocTask.execute();
                }

                mLoadRelatedBooks = new LoadRelatedBooks();
                if (Build.VERSION.SDK_INT >= 11) {
                    mLoadRelatedBooks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadRelatedBooks.execute();
                }
                // setUpUI runs last. The overlay stays visible until the TOC task finishes.
                setUpUI();
            } else {
                // On failure the overlay is hidden and a generic error toast is shown. No further
                // tasks start and mBook is not set.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(StoreBookDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
