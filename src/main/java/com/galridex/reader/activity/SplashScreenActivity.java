/*
 * Decides where the app goes at launch. Reader shortcuts open a book directly, and Branch links,
 * notification URLs and deep links route to store, news or library screens. Otherwise the
 * organization record is fetched or refreshed and the stored login is checked again before the
 * home, login or no-connection screen opens. onCreate drops launches that only bring the task to
 * front and records device info, and onStart picks the route once per instance.
 * checkForDeepLinkByPushNotification either starts a detail screen or sets mgoToTab and calls
 * proceedAsNormalFlow, which runs saveOrgInPreferenceTask (with GCM registration) or
 * UpdateOrganization; both can end in proceedToLogin and validateUserTask. The fields mgoToTab,
 * regid, mIsBackButtonPressed and mCurrentVersion are shared by these steps and by the background
 * tasks, which write to the session and application singletons.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.batch.android.Batch;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

	
	/**
	 * GCM client, set in saveOrgInPreferenceTask.onPostExecute and proceedToLogin; the
	 * registration tasks create it themselves if it is still null when they run.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Sender id passed to gcm.register by both updateInBackground and registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Tag for Play Services and GCM log lines; TAG_SPLASH is used for routing log lines.
	 */
	static final String TAG = "GCM Demo";
	static final String TAG_SPLASH = "SplashScreenActivity";
	/**
	 * Application context set in onCreate; used for preferences, connectivity checks and some
	 * intents, so it does not hold on to this activity.
	 */
	Context context;
	/**
	 * Static, so it keeps its value across instances in one process; empty means no usable
	 * registration id is known, and proceedToLogin reloads it from preferences only in that case.
	 */
	public static String regid = "";
	/**
	 * Key of the registration id in the per-organization GCM preferences file built by
	 * getGcmPreferences.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key of the versionCode stored with the registration id; getRegistrationId compares it with
	 * the installed version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	SessionUtility session;
	private HashMap<String, String> userData;

	/**
	 * Set by onBackPressed and read before async callbacks start further screens, so a user who
	 * backs out of the splash is not moved on.
	 */
	private boolean mIsBackButtonPressed = false;
	/**
	 * Becomes true in proceedAsNormalFlow when session.isFirstTime() returns false; it then turns
	 * on the three user-guide flags and forces the full organization fetch.
	 */
	private boolean mOnFirstTimeFlag = false;
    /**
     * Tab name sent to HomeScreenActivity as GO_TO_TAB; starts as "Store" and is overwritten by
     * deep-link paths and by proceedToLogin for coaching organizations.
     */
    private String mgoToTab = "Store";

	/**
	 * Installed versionCode read in onCreate; it stays 0 if the package lookup fails, and it is
	 * compared with session.getAppVersion() and passed to saveOrganization.
	 */
	int mCurrentVersion = 0;
    ApplicationLevel mApp;
    /**
     * Data string of the launch intent, null when the launch carried no URI.
     */
    String dataUrl;
    /**
     * onStart runs again each time the user returns to this activity; this guard makes the routing
     * run only on the first onStart.
     */
    private boolean isActivityStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		mApp = ApplicationLevel.getInstance();
		session = SessionUtility.getInstance(getApplicationContext());
        context = getApplicationContext();
        // Read once here; later routing uses this field unless a Branch link supplies its own URL.
        dataUrl = getIntent().getDataString();

        // Continues only for a reader shortcut (BOOK_TYPE extra), a launch with a data URI, or an
        // intent without FLAG_ACTIVITY_BROUGHT_TO_FRONT; a launch that only brings the existing
        // task forward finishes here, and no routing happens for it.
        if(getIntent().hasExtra("BOOK_TYPE") || (dataUrl != null && dataUrl.length() != 0) || (getIntent().getFlags()& Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {

            ImageView image = (ImageView) findViewById(R.id.SplashImageView);

            String pattern = getResources().getString(R.string.packageName);

            // The splash image is hidden when the packageName string resource contains any of
            // these substrings; otherwise bg_splash_screen is shown.
            if(pattern.contains("learn") || pattern.contains("dhyeyaias") || pattern.contains("suraasa") || pattern.contains("coursedemo") || pattern.contains("vivlia")){
                image.setVisibility(View.GONE);
            }else{
                image.setImageResource(R.drawable.bg_splash_screen);
                image.setVisibility(View.VISIBLE);
            }

			PackageManager manager = context.getPackageManager();
			try {
				// On NameNotFoundException the trace is printed and mCurrentVersion keeps its
				// default of 0.
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				mCurrentVersion = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
            // Stores device name, OS version and app version on the application singleton;
            // validateUserTask later sends the first two as model and osversion.
            mApp.setDeviceName(Utility.getDeviceName());
	        mApp.setOsVersion(Utility.getOsVersion());
	        mApp.setAppVersion(Utility.getAppVersion(context));
        }else{
            finish();
        }
	}


    @Override
    protected void onStart() {
        super.onStart();
        if(!isActivityStarted){
            isActivityStarted = true;
            // Shortcut launch: BOOK_TYPE picks the reader case-insensitively, "fixed" for
            // FixedFormatReaderActivity, "pdf" for MainPdfReaderActivity and any other value for
            // ReflowReaderActivity; for example "PDF" opens the PDF reader.
            if(getIntent().hasExtra("BOOK_TYPE")){
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("source", "Shortcut");
                if(getIntent().getStringExtra("BOOK_TYPE").equalsIgnoreCase("fixed")){
                    attributes.put("book type", "Fixed format");

                    Intent intentBook = new Intent(this, FixedFormatReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    intentBook.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    // BOOK_DOWNLOAD_FLAG defaults to true when the shortcut lacks it, and
                    // IS_SAMPLE is always false here because the shortcut points to an owned book.
                    intentBook.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
                    intentBook.putExtra("IS_SAMPLE", false);
                    if(getIntent().getStringExtra("BOOK_WEB_URL") != null){
                        intentBook.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));
                    }
                    startActivity(intentBook);
                }else if(getIntent().getStringExtra("BOOK_TYPE").equalsIgnoreCase("pdf")){
                    attributes.put("book type", "pdf");

                    Intent intentBook = new Intent(this, MainPdfReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    intentBook.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    // The PDF branch copies BOOK_WEB_URL even when it is null; the other two
                    // branches add it only when present.
                    intentBook.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));
                    startActivity(intentBook);
                }else{
                    attributes.put("book type", "Reflowable");
                    Intent intentBook = new Intent(this, ReflowReaderActivity.class);
                    intentBook.putExtra("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
                    intentBook.putExtra("BOOK_TITLE", getIntent().getStringExtra("BOOK_TITLE"));
                    intentBook.putExtra("BOOK_DOWNLOAD_FLAG", getIntent().getBooleanExtra("BOOK_DOWNLOAD_FLAG", true));
                    intentBook.putExtra("IS_SAMPLE", false);
                    if(getIntent().getStringExtra("BOOK_WEB_URL") != null){
                        intentBook.putExtra("BOOK_WEB_URL", getIntent().getStringExtra("BOOK_WEB_URL"));
                    }
                    startActivity(intentBook);
                }
                // The analytics event is tagged after the reader starts, with the source
                // "Shortcut" and the chosen book type, and the splash then finishes without any
                // organization or login work.
                Utility.tagLocalystEvent(this, "Book opened", attributes);
                finish();
            }else{
                // The Localytics identity is set only when it is enabled: the customer id only if
                // getUserId_2() is non-empty, and the segment as custom dimension 0 and as an
                // organization profile attribute only if it is stored.
                if(Utility.isLocalyticsEnabled(this)){
                    if(mApp.getUserId_2().length() > 0){
                        Localytics.setCustomerId(mApp.getUserId_2());
                    }
                    Localytics.setCustomerEmail(Utility.getRegisteredEmailId(this));
                    if(session.getUserInfoByStringKey("segment").length() > 0){
                        Localytics.setCustomDimension(0, session.getUserInfoByStringKey("segment"));
                        Localytics.setProfileAttribute("Segment", session.getUserInfoByStringKey("segment"), Localytics.ProfileScope.ORGANIZATION);
                    }
                }

                GalridexLogger.info(TAG_SPLASH, "onStart");
                // Batch.onStart pairs with the Batch.onStop and Batch.onDestroy calls in the
                // lifecycle methods below.
                Batch.onStart(this);
                Branch branch = Branch.getInstance();
                // Crashlytics is started through Fabric before any later code tags crash reports
                // with user details.
                Fabric.with(this, new Crashlytics());
                // Branch is asked only when Localytics is enabled and the launch carried a data
                // URI; in all other cases the intent's own data or its data_url extra is used.
                if(Utility.isLocalyticsEnabled(this) && dataUrl != null && dataUrl.length() > 0){
                    GalridexLogger.info(TAG_SPLASH, "checking for branch link");
                    branch.setIdentity(Utility.getRegisteredEmailId(this));
                    // initSession answers asynchronously, so onStart returns first and routing
                    // continues in the listener on a later callback.
                    branch.initSession(new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {

                            if (error == null) {
                                GalridexLogger.info(TAG_SPLASH, "Branch Link found");
                                // item_type picks the target case-insensitively; this local
                                // dataUrl is the link's data_url parameter and shadows the field.
                                String itemType = referringParams.optString("item_type","");
                                String dataUrl = referringParams.optString("data_url", "");
                                GalridexLogger.debug("ItemType", itemType);

                                if(itemType.equalsIgnoreCase("news")){
                                    String newsurl = referringParams.optString("news_detail_url", "");
                                    String title = referringParams.optString("news_title", "");
                                    String cleanRegex = referringParams.optString("news_clean_regex", "");
                                    String pubDate = referringParams.optString("pub_date", "");

                                    // A news link opens its detail screen only when both the
                                    // article URL and the title are non-empty.
                                    if(newsurl.length() > 0 && title.length() > 0) {
                                        GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> startNewsDetailActivity");
                                        startNewsDetailActivity(newsurl, title, cleanRegex, pubDate);
                                        finish();
                                    }
                                }else if(itemType.equalsIgnoreCase("eBooks")){
                                    Intent intent = new Intent(SplashScreenActivity.this, StoreBookDetailActivity.class);
                                    // Each store type passes item_web_url in its own way: eBooks
                                    // as BOOK_WEB_URL, assessments as the intent's data URI,
                                    // packages as PACKAGE_URL and videos as VIDEO_WEB_URL.
                                    intent.putExtra("BOOK_WEB_URL", referringParams.optString("item_web_url",""));
                                    startActivity(intent);
                                    finish();
                                }else if(itemType.equalsIgnoreCase("assessments")){
                                    Intent intent = new Intent(SplashScreenActivity.this, StoreAssessmentDetailActivity.class);
                                    intent.setData(Uri.parse(referringParams.optString("item_web_url","")));
                                    startActivity(intent);
                                    finish();
                                }else if(itemType.equalsIgnoreCase("packages")){
                                    Intent intent = new Intent(SplashScreenActivity.this, StorePackageDetailActivity.class);
                                    intent.putExtra("PACKAGE_URL",referringParams.optString("item_web_url",""));
                                    startActivity(intent);
                                    finish();
                                }else if(itemType.equalsIgnoreCase("videos")){
                                    Intent intent = new Intent(SplashScreenActivity.this, StoreVideoDetailActivity.class);
                                    intent.putExtra("VIDEO_WEB_URL", referringParams.optString("item_web_url", ""));
                                    startActivity(intent);
                                    finish();
                                }else if(dataUrl.length() > 0) {
                                    GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> checkForDeepLinkByPushNotification with dataUrl");
                                    checkForDeepLinkByPushNotification(Intent.ACTION_VIEW, dataUrl);
                                }else{
                                    GalridexLogger.info(TAG_SPLASH, "  Inside Branch -->> checkForDeepLinkByPushNotification ");
                                    checkForDeepLinkByPushNotification("", "");
                                }
                            }else {
                                GalridexLogger.info(TAG_SPLASH, "Not a Branch Link calling checkForDeepLinkByPushNotification");
                                // A Branch error means the URI is routed as an ordinary deep link
                                // from the launch intent.
                                checkForDeepLinkByPushNotification("", "");
                            }
                        }
                    }, getIntent().getData(), this);
                }else{
                    GalridexLogger.info(TAG_SPLASH, "starting checkForDeepLinkByPushNotification");
                    // if the activity is not launched by clicking on notification
                    if (!getIntent().hasExtra("data_url")) {
                        checkForDeepLinkByPushNotification("", "");
                    } else {
                        checkForDeepLinkByPushNotification(Intent.ACTION_VIEW, getIntent().getStringExtra("data_url"));
                    }
                }
            }
        }
    }

    /**
     * Routes from an action and URL; the pair ("", "") means the launch intent's action and
     * dataUrl are used instead. Paths are matched by substring in a fixed order and the first
     * match wins. Detail paths start a screen, finish and return, while tab paths only set
     * mgoToTab and fall through to proceedAsNormalFlow.
     */
    private void checkForDeepLinkByPushNotification(String branchAction, String branchdata) {
        // Trimmed organization domain, needed by parseStoreUrl to split the store URL into list
        // parameters.
        String host = getResources().getString(R.string.org_domain_name).trim();
        Intent mIntent = getIntent();
        Intent newIntent;
        String action = "";
        String data = "";

        if (branchAction.equals("") && branchdata.equals("")) {
            action = getIntent().getAction();
            data = dataUrl;
        } else {
            action = branchAction;
            data = branchdata;
        }

        // An explicit GO_TO_TAB extra wins over any URL and skips all path matching.
        if (mIntent.hasExtra("GO_TO_TAB")) {
            mgoToTab = mIntent.getStringExtra("GO_TO_TAB");
        } else if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {

            // The order matters: "/static/news/description" is checked before "/static/news",
            // otherwise an article link would only select the News Update tab.
            if (data.contains("/static/news/description")) {
                // Query values are URL-decoded with UTF-8 and missing keys become empty strings;
                // for example title=Hello%20World gives "Hello World".
                HashMap<String, String> extras = Utility.getQueryParams(data);
                try {
                    String newsurl = decodeQueryParam(extras, "page_url");
                    String title = decodeQueryParam(extras, "title");
                    String cleanRegex = decodeQueryParam(extras, "clean_regex");
                    String pubDate = decodeQueryParam(extras, "pub_date");
                    startNewsDetailActivity(newsurl, title, cleanRegex, pubDate);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Finishes even when decoding failed and no news screen was started.
                finish();
                return;
            } else if (data.contains("/store/eBooks/description")) {

                newIntent = new Intent(context, StoreBookDetailActivity.class);
                newIntent.setData(Uri.parse(data));
                startActivity(newIntent);
                finish();
                return;

            } else if (data.contains("/store/assessments/description")) {


                newIntent = new Intent(context, StoreAssessmentDetailActivity.class);
                newIntent.setData(Uri.parse(data));
                startActivity(newIntent);
                finish();
                return;
            } else if (data.contains("/store/packages/description")) {

                newIntent = new Intent(context, StorePackageDetailActivity.class);
                newIntent.setData(Uri.parse(data));
                startActivity(newIntent);
                finish();
                return;

            } else if (data.contains("/store/content/")) {
                // The category URL becomes list parameters for StoreEndLevelItemListActivity;
                // HOME_ITEMS_JSON is passed empty.
                StoreHomeEntity item = Utility.parseStoreUrl(data, host);
                final Intent mIntentItemList = new Intent(SplashScreenActivity.this, StoreEndLevelItemListActivity.class);
                mIntentItemList.putExtra("HOME_ITEMS_JSON", "");
                mIntentItemList.putExtra("ITEMS_TYPE", item.getType());
                mIntentItemList.putExtra("ITEMS_TITLE", item.getTitle());
                mIntentItemList.putExtra("QUERY_DATA", item.getQueryData());
                mIntentItemList.putExtra("ITEM_LEVEL", item.getLevel());
                mIntentItemList.putExtra("SORT_BY", item.getSortBy());
                mIntentItemList.putExtra("SORT_DIR", item.getSortDir());
                mIntentItemList.putExtra("FILTER_LABEL", item.getFilterLabel());

                newIntent = mIntentItemList;
                startActivity(newIntent);
                finish();
                return;
            } else if (data.contains("/store/eBooks/read")) {
                // The last path segment is taken as the book's web id; for example
                // ".../store/eBooks/read/my-book" gives "my-book".
                String bookWebUrl = data.substring(data.lastIndexOf("/") + 1);
                // Returns without proceedAsNormalFlow because openBookSample calls it itself when
                // the book cannot be loaded.
                openBookSample(bookWebUrl);
                return;
            } else if (data.contains("/static/offers")) {
                mgoToTab = "Offers";
            } else if (data.contains("/library/books")) {
                mgoToTab = "My eBooks";
            } else if (data.contains("/library/assessments")) {
                mgoToTab = "My Assessments";
            } else if (data.contains("/library/videos")) {
                mgoToTab = "My Videos";
            } else if (data.contains("/static/news")) {
                mgoToTab = "News Update";
            }
        } else {
            mgoToTab = "Store";
        }
        GalridexLogger.info(TAG_SPLASH, "starting proceedAsNormalFlow");
        // Reached for GO_TO_TAB launches, non-VIEW intents, tab paths and URLs that match no
        // pattern.
        proceedAsNormalFlow();
    }

    /**
     * Builds an RSSItem from the link fields, with the title also used as description, an empty
     * offline URI and IS_OFFLINE false, then opens the article with CLEAR_TOP and NEW_TASK;
     * callers finish the splash afterwards.
     */
    private void startNewsDetailActivity(String newsurl, String title, String cleanRegex, String pubData) {
        Intent in = new Intent(SplashScreenActivity.this, NewsDetailActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RSSItem item = new RSSItem();
        item.setTitle(title);
        item.setCleanRegex(cleanRegex);
        item.setLink(newsurl);
        item.setOfflineUri("");
		item.setPubdate(pubData);
        item.setDescription(title);
        in.putExtra("ITEM", item);
        in.putExtra("IS_OFFLINE", false);
        startActivity(in);
	}

    /**
     * Returns the URL-decoded value for key, or "" when the key is absent; for example "a+b%2Fc"
     * decodes to "a/b c" order-preserved as "a b/c".
     */
    private static String decodeQueryParam(HashMap<String, String> params, String key) throws UnsupportedEncodingException {
        String value = params.get(key);
        return value != null ? URLDecoder.decode(value, "UTF-8") : "";
    }

    /**
     * Looks up the book description for webUrl, URL-encoded into the path, on a background thread
     * and opens it as a sample. A 200 response has the first element of its "data" array parsed as
     * an eBooks product. A network error, a non-200 status or a JSON error all leave the result
     * null, and onPostExecute then falls back to proceedAsNormalFlow.
     */
    private void openBookSample(final String webUrl) {
        AsyncTask<Void, Void, BookEntity> loadBookSampleTask = new AsyncTask<Void, Void, BookEntity>() {
            @Override
            protected BookEntity doInBackground(Void... params) {
                BookEntity entity = null;
                // The NULL_STATUS_CODE default is never 200, so a thrown request leaves the parse
                // skipped and the result null.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                try {
                    response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(webUrl, "UTF-8"), inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        entity = Utility.parseProductResponse(new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0), "eBooks");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return entity;
            }

            @Override
            protected void onPostExecute(final BookEntity res) {
                super.onPostExecute(res);

                if (res != null) {

                    // A type other than "fixed" opens the reflowable reader; both readers get
                    // IS_SAMPLE true and BOOK_DOWNLOAD_FLAG false.
                    if (!res.getBookType().equals("fixed")) {
                        Intent intentBook = new Intent(SplashScreenActivity.this, ReflowReaderActivity.class);
                        intentBook.putExtra("BOOK_ID_EXIST", res.getBookIdExist());
                        intentBook.putExtra("BOOK_TITLE", res.getTitle());
                        intentBook.putExtra("BOOK_DOWNLOAD_FLAG", false);
                        intentBook.putExtra("IS_SAMPLE", true);
                        intentBook.putExtra("BOOK_WEB_URL", res.getWebUrlId());
                        startActivity(intentBook);
                    } else if (res.getBookType().equals("fixed")) {
                        Intent intentBook = new Intent(SplashScreenActivity.this, FixedFormatReaderActivity.class);
                        intentBook.putExtra("BOOK_ID_EXIST", res.getBookIdExist());
                        intentBook.putExtra("BOOK_TITLE", res.getTitle());
                        intentBook.putExtra("BOOK_DOWNLOAD_FLAG", false);
                        intentBook.putExtra("IS_SAMPLE", true);
                        intentBook.putExtra("BOOK_WEB_URL", res.getWebUrlId());
                        startActivity(intentBook);
                    }
                    finish();
                } else {
                    proceedAsNormalFlow();
                }
            }
        };
        loadBookSampleTask.execute(null, null, null);
    }

    /**
     * Chooses between the full organization fetch and a refresh. The full fetch runs when
     * mOnFirstTimeFlag is set or the installed versionCode exceeds the session's stored one; for
     * example installed 42 against stored 41 creates the app session and runs
     * saveOrgInPreferenceTask. Otherwise, unless back was pressed, an online device runs
     * UpdateOrganization and an offline one calls proceedToLogin directly with the saved
     * organization.
     */
    private void proceedAsNormalFlow() {
	  if(!session.isFirstTime()) {
		  mOnFirstTimeFlag = true;
	  }

	  if(mOnFirstTimeFlag) {
		  session.updateUserGuideFlagForStore(true);
		  session.updateUserGuideFlagForReader(true);
		  session.updateUserGuideFlagForCoursePlayer(true);
	  }

	  if(mOnFirstTimeFlag || mCurrentVersion > session.getAppVersion()) {
		  GalridexLogger.info(TAG_SPLASH,"within proceedAsNormalFlow "+mOnFirstTimeFlag);
		  session.createAppSession();
		  // From HONEYCOMB on, AsyncTask.execute uses a serial executor, so the thread pool is
		  // chosen here to keep this fetch from waiting behind other queued tasks.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			  GalridexLogger.info(TAG_SPLASH,"within proceedAsNormalFlow >> saveOrgInPreferenceTask"+mOnFirstTimeFlag);
			  new saveOrgInPreferenceTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		  } else {
			  new saveOrgInPreferenceTask(getApplicationContext()).execute();
		  }
	  }else if(!mIsBackButtonPressed){
		  if (Utility.isInternetConnected(getApplicationContext())) {
			  // refresh the organization, then verify the login
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				  GalridexLogger.info(TAG_SPLASH,"within proceedAsNormalFlow >> UpdateOrganization");
				  new UpdateOrganization().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			  } else {
				  new UpdateOrganization().execute();
			  }
		  }else{
			  try {
				  GalridexLogger.info(TAG_SPLASH,"within proceedAsNormalFlow >> proceedToLogin");
				  proceedToLogin();
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }
		  }
	 }
	}

	@Override
	protected void onResume() {
		super.onResume();
        // An empty app version on the singleton means the device info is missing there, so all
        // three values are filled again.
        if (mApp.getAppVersion().length() <= 0) {
            mApp.setDeviceName(Utility.getDeviceName());
            mApp.setOsVersion(Utility.getOsVersion());
            mApp.setAppVersion(Utility.getAppVersion(context));
        }
		// Runs on every resume, so a missing Play Services install can show its dialog or finish
		// the activity while the splash is visible.
		checkPlayServices();
	}
	

	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    // Besides the dialog case, a non-recoverable result finishes the activity; either failure
	    // returns false, which the caller uses to skip GCM registration.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            GalridexLogger.info(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	  /**
     * Stores the registration id and app versionCode in the
     * organization's {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration id
     */
    private void storeRegistrationId(Context context, String regId, String orgAlias) {
        // The versionCode saved next to the id is what getRegistrationId later compares to discard
        // ids from older installs; commit writes at once, and the callers run it on a background
        // thread.
        final SharedPreferences prefs = getGcmPreferences(context, orgAlias);
        int appVersion = getAppVersion(context);
        GalridexLogger.info(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
	
	 /**
     * Gets the current registration id for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     *         complete.
     */
    private String getRegistrationId(Context context, String orgAlias) {
        final SharedPreferences prefs = getGcmPreferences(context, orgAlias);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
    
    
    /**
     * Fetches the organization by domain name and saves it in the preferences,
     * then sets up GCM registration and continues to login.
     */
    private class saveOrgInPreferenceTask extends AsyncTask<Void, Void, String> {
        /**
         * Starts with NULL_STATUS_CODE so that a request that throws leaves a non-200 status and
         * the task reports "failure".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Context context;

        saveOrgInPreferenceTask(Context context) {

            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> inputMap = new HashMap<String, String>();
            // The organization is looked up by the domain name from resources, the same query
            // UpdateOrganization uses.
            inputMap.put("domainName", context.getResources().getString(R.string.org_domain_name));
            try {
                response = ApiClient.doGetRequest("/organizations/domainName", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {

                try {
                    // Any 200 response yields "success"; saveOrganization also receives
                    // mCurrentVersion.
                    session.saveOrganization(response.getResponse(), mCurrentVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "success";
            } else {
                return "failure";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("success")) {

                // A stored push-notification id means a server record already exists, so a new GCM
                // id updates it; with none, registerInBackground creates one. Either way
                // registration starts only when no valid id is stored for this organization alias.
                if (session.getPushNotificationId().length() > 0) {

                    // Check device for Play Services APK. If check succeeds, proceed with
                    //  GCM registration.
                    if (checkPlayServices()) {
                        String alias = session.getOrganizationInfoByString("alias");
                        gcm = GoogleCloudMessaging.getInstance(SplashScreenActivity.this);
                        regid = getRegistrationId(context, alias);

                        if (regid.isEmpty()) {
                            updateInBackground(alias);
                        }
                    } else {
                        GalridexLogger.info(TAG, "No valid Google Play Services APK found.");
                    }

                } else {

                    // Check device for Play Services APK. If check succeeds, proceed with
                    //  GCM registration.
                    if (checkPlayServices()) {
                        String alias = session.getOrganizationInfoByString("alias");
                        gcm = GoogleCloudMessaging.getInstance(SplashScreenActivity.this);
                        regid = getRegistrationId(context, alias);
                        if (regid.isEmpty()) {
                            registerInBackground(alias);
                        }
                    } else {
                        GalridexLogger.info(TAG, "No valid Google Play Services APK found.");
                    }
                }

                try {
                    // Login continues right away; the registration task started above runs in
                    // parallel and is not awaited.
                    proceedToLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // Any fetch failure sends the user to NoConnectionActivity, which also finishes
                // the splash.
                startNoConnectionActivity();
            }
        }
    }

    /**
     * Gets a fresh GCM id, forwards it to Localytics when enabled, edits the existing server
     * notification record, and only then stores the id per alias. An IOException from register
     * skips the update and the store, so the preferences stay unchanged and a later run requests
     * an id again.
     */
    private void updateInBackground(final String orgAlias) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    if(Utility.isLocalyticsEnabled(SplashScreenActivity.this)){
                        Localytics.setPushRegistrationId(regid);
                    }
                    msg = "Device registered, registration ID=" + regid;

                    // Update the existing notification record on the server with the new ID.
                    updateRegistrationIdAtBackend(session.getPushNotificationId());

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid, orgAlias);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final String orgAlias) {
        // Creating the server record saves its response as the push-notification id, which sends
        // later runs down the updateInBackground path instead.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    if(Utility.isLocalyticsEnabled(SplashScreenActivity.this)){
                        Localytics.setPushRegistrationId(regid);
                    }
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid, orgAlias);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    ex.printStackTrace();
                }
                return msg;
            }
        }.execute(null, null, null);
    }


    @Override
    public void onBackPressed() {
        // The flag is set before the activity finishes so callbacks still in flight see it.
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(Utility.isLocalyticsEnabled(context)){
            Localytics.onNewIntent(this, intent);
        }
        Batch.onNewIntent(this, intent);
        // setIntent makes later getIntent() calls see this intent, but isActivityStarted is
        // already true, so onStart does not route it again.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }
    
    /**
     * Refreshes the organization for returning users and yields "true" after saving a 200
     * response. It yields "no internet" when the request failed while the device is offline, and
     * "false" for any other outcome, including a JSON error. Only "true" continues to
     * proceedToLogin; the other two results show a toast.
     */
    private class UpdateOrganization extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
    		Map<String,String> inputMap = new HashMap<String,String>();
    		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
    		inputMap.put("domainName", context.getResources()
					.getString(R.string.org_domain_name));
			try {
				response = ApiClient.doGetRequest("/organizations/domainName", inputMap);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(response.getStatusCode() == 200){
				try {
					 GalridexLogger.info(TAG_SPLASH,"within UpdateOrganization >> on api response");
					 session.saveOrganization(response.getResponse(),mCurrentVersion);
					
					 return "true";
				} catch (JSONException e) {
					GalridexLogger.info(TAG_SPLASH,"within UpdateOrganization >> JSONException");
					e.printStackTrace();
				}	
			}else {
				// Connectivity is checked again after a failure to tell an offline device apart
				// from a server-side error.
				if(!Utility.isInternetConnected(SplashScreenActivity.this)){
					return "no internet";
				}
			}
			return "false";
		}
		
		@Override
		protected void onPostExecute (String res){
			if(res.equals("true")){
				try {
					proceedToLogin();
				} catch (JSONException e) {				
					e.printStackTrace();
				}
			}else if(res.equals("no internet")){
				Toast.makeText(SplashScreenActivity.this, "No Internet Connection.", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
    	
    }
    
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    // Unlike the lookup in onCreate, which keeps 0 on failure, this throws, because the app's
	    // own package is always installed.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context, String orgAlias) {
	    // The file name is the organization alias followed by the class name, so each alias keeps
	    // its own registration id; for example alias "abc" gives "abcSplashScreenActivity".
	    return getSharedPreferences(orgAlias +
	            SplashScreenActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}

	/**
	 * Posts updatedData to notification/{nId}/edit with the current regid, the pre-login email
	 * and, when known, the user id; the response is not read and errors are only printed, so a
	 * failed edit is not retried here.
	 */
	private void updateRegistrationIdAtBackend(String nId) {
		Map<String,String> inputMap = new HashMap<String,String>();
		JSONObject notificationData = new JSONObject();
		
		try {
    		notificationData.put("androidNotificationId", regid);
    		notificationData.put("preLoginEmail",Utility.getRegisteredEmailId(this));
    		if(mApp.getUserId_2().length() > 0){
    			notificationData.put("userId", mApp.getUserId_2());
    		}
    	}catch (JSONException e1) {
    		e1.printStackTrace();
    	}
		
		inputMap.put("updatedData", notificationData.toString());
		
		try {
			ApiClient.doPostRequest("notification/"+nId+ "/edit", inputMap);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
    
    /**
     * Builds registrationIdData with regid, the organization id, the user id when known and the
     * pre-login email, then posts it to notification/add. A 200 response body is saved as the
     * push-notification id.
     */
    private void sendRegistrationIdToBackend() {
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		Map<String,String> inputMap = new HashMap<String,String>();
		JSONObject notificationData = new JSONObject();
		try {
			notificationData.put("androidNotificationId", regid);
			// With no organization id on the singleton, it is taken from the session's
			// organisation_id and also stored back on mApp.
			if(mApp.getOrgId().length() > 0){
				notificationData.put("orgId", mApp.getOrgId());
			}else{
				mApp.setOrgId((String) session.getUserDetails().get("organisation_id"));
				notificationData.put("orgId", mApp.getOrgId());
		
			}
			if(mApp.getUserId_2().length() > 0){
				notificationData.put("userId", mApp.getUserId_2());
			}
			notificationData.put("preLoginEmail",Utility.getRegisteredEmailId(this));
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		inputMap.put("registrationIdData", notificationData.toString());

		try {
			response = ApiClient.doPostRequest("notification/add", inputMap);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (response.getStatusCode() == 200 ){
			session.savePushNotificationId(response.getResponse());
		}
	}

	/**
	 * Reloads regid from preferences when it is empty, since a registration task may not have
	 * finished yet. It then parses the saved organization JSON, whose "response" object supplies
	 * the organization id and the type; a coaching type forces the My eBooks tab. Missing fields
	 * throw JSONException to the caller.
	 */
	public void proceedToLogin() throws JSONException {
		if (regid.isEmpty()) {
			String alias = session.getOrganizationInfoByString("alias");
			gcm = GoogleCloudMessaging.getInstance(SplashScreenActivity.this);
			regid = getRegistrationId(context, alias);
		}
		JSONObject org1 = new JSONObject(session.getOrganization());
		mApp.setOrgId(org1.getJSONObject("response").getString("_id"));

        if (org1.getJSONObject("response").getString("type").equals("coaching")) {
            mgoToTab = "My eBooks";
        }

        // A logged-in user online is checked again by validateUserTask with [email, password,
        // organisation_id, user_id], the order its doInBackground reads through params[0] to
        // params[3].
        if (session.isLoggedIn()) {
            GalridexLogger.info(TAG_SPLASH, "within proceedToLogin >> session.isLoggedIn() true");
            userData = session.getUserDetails();
            if (Utility.isInternetConnected(getApplicationContext())) {
                Utility.offLineMode = false;
                String[] userInfo = {userData.get("email"), userData.get("password"),
                        userData.get("organisation_id"), userData.get("user_id")};

                new validateUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo);
            } else {
                // Offline with a saved login, the home screen opens in offline mode with an empty
                // session id, on My Courses when the organization flag storeCourses is set and on
                // My eBooks otherwise; mgoToTab is not used here.
                Utility.offLineMode = true;
                mApp.setUserId(userData.get("user_id"));
                mApp.setOrgId(userData.get("organisation_id"));
                mApp.setSessionId("");

                Intent homeIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (session.getBooleanFromOrgByTag("storeCourses")) {
					homeIntent.putExtra("GO_TO_TAB", "My Courses");
				} else {
					homeIntent.putExtra("GO_TO_TAB", "My eBooks");
				}
                startActivity(homeIntent);
                finish();
            }
        } else {
            if (Utility.isInternetConnected(getApplicationContext())) {

                boolean isCartReady = false;
                // Without a login, a publisher-store organization opens home on mgoToTab, clearing
                // the whole task for Offers or News Update and only the top otherwise; a coaching
                // organization opens the login screen with IS_CART_READY "false".
                if (org1.getJSONObject("response").getString("type").equals("publisher-store")) {
                    Utility.offLineMode = false;
                    Intent homeIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                    if (mgoToTab.equals("Offers") || mgoToTab.equals("News Update")) {
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("GO_TO_TAB", mgoToTab);
                    startActivity(homeIntent);
                    finish();
                } else if (org1.getJSONObject("response").getString("type").equals("coaching")) {
                    Intent mUserSignInIntent = new Intent(SplashScreenActivity.this, LoginScreenActivity.class);
                    mUserSignInIntent.putExtra("IS_CART_READY", String.valueOf(isCartReady));
                    startActivity(mUserSignInIntent);
                    finish();
                }

            } else {
                // Offline and not logged in: News Update opens when the session allows it;
                // otherwise the no-connection screen opens unless back was pressed, and the splash
                // finishes either way.
                if (session.isNewsUpdate()) {
                    mgoToTab = "News Update";
                    Intent homeIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("GO_TO_TAB", mgoToTab);
                    startActivity(homeIntent);
                    finish();
                } else {
                    if (!mIsBackButtonPressed) {
                        startNoConnectionActivity();
                    }
                    finish();
                }
            }
        }
	
	}
	
	/**
	 * Logs in again with the stored credentials. doInBackground yields "true" when the response's
	 * _id equals the stored organization id and a user record was saved, and "false" when the ids
	 * differ or the user fetch is not 200. It yields null when the login request fails, returns a
	 * non-200 status, or any step throws.
	 */
	public class validateUserTask extends AsyncTask<String, String, String>{
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

		@Override
		protected String doInBackground(String... params) {
			// null means the login could not be verified
			String s = null;
			GalridexLogger.info(TAG_SPLASH,"within validateUserTask >> doInBackground start");
			Map<String,String> inputMap = new HashMap<String,String>();
			// The ids are set on the singleton before the request, so they are present even when
			// the login fails.
			mApp.setOrgId(params[2]);
			mApp.setUserId(params[3]);
			
			inputMap.put("email", params[0]);
			inputMap.put("password", params[1]);
			inputMap.put("app", "android");
			inputMap.put("deviceId", Utility.getDeviceId(SplashScreenActivity.this));
			inputMap.put("model", mApp.getDeviceName());
			inputMap.put("osversion", mApp.getOsVersion());
			// pubId is sent only when an institute-login publisher id is stored.
			if(session.getInstituteLoginPubId().length() > 0){
				inputMap.put("pubId", session.getInstituteLoginPubId());
			}
			try {
				response = ApiClient.doPostRequest("login", inputMap);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
			try {
				if(response.getStatusCode() == 200){
					JSONObject jsonObject = new JSONObject(response.getResponse());
					if(jsonObject.getString("_id").equals(params[2])) {

                        mApp.setOrgId(jsonObject.getString("_id"));
                        mApp.setUserId(jsonObject.getString("userId"));
                        mApp.setSessionId(jsonObject.getString("authToken"));

                        if(jsonObject.has("booksLastReadLocation")){
                            session.saveLastReadLoacationOnLineJson(jsonObject.getJSONObject("booksLastReadLocation").toString());
                        }

                        // downloadedBooks takes priority; downloadedCourses is used only when the
                        // response has no book list.
                        if(jsonObject.has("downloadedBooks")){
                                session.saveBookDownloadCountJson(jsonObject.getJSONArray("downloadedBooks").toString());
                            session.syncDownloadBookListOnReLogin(context, jsonObject.getString("userId"));
                        }else if(jsonObject.has("downloadedCourses")){
                            session.saveCourseDownloadCountJson(jsonObject.getJSONArray("downloadedCourses").toString());
                            session.syncDownloadCourseListOnReLogin(context, jsonObject.getString("userId"));
                        }

						logUserForCrashalytics(params[0]);

                        // When the stored email matches case-insensitively, the stored user JSON
                        // is saved again; otherwise the user is fetched from /user/get by email.
                        if (session.getUserInfoByStringKey("email").equalsIgnoreCase(params[0])) {
                            JSONObject resp = new JSONObject(session.getUser());
                            try {
                                session.saveUserInPrefs(resp.toString());
                                s = "true";
                            } catch (Exception e) {
                            }
                        }else{
                            inputMap.clear();
                            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                            inputMap.put("email",params[0]);
                            try {
                                response = ApiClient.doGetRequest("/user/get", inputMap);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (response.getStatusCode() == 200) {
                                JSONObject resp = new JSONObject(response.getResponse());
                                try {
                                    session.saveUserInPrefs(resp.toString());
                                    s = "true";
                                } catch (Exception e) {
                                }							
                            } else {
                                s = "false";
                            }
                        }
					} else {
						s = "false";
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
                // "true" opens home on mgoToTab unless back was pressed, and "false" logs out with
                // an empty message. A null result is handled by status: online with no status or a
                // status of 500 or more opens the no-connection screen; online with any other
                // status logs out with the password message; offline logs out with the connection
                // message. For example a 401 login leaves the result null, and 401 is below 500,
                // so the password message is shown.
                if (result == "true" && !mIsBackButtonPressed) {
                    Intent homeIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("GO_TO_TAB", mgoToTab);
                    startActivity(homeIntent);
                    finish();
                } else if (result == "false") {
                    session.logoutUser("");
                    finish();
                } else if (!mIsBackButtonPressed) {
                    // A login that failed or met a server error is not a refusal: the user stays
                    // logged in and can retry from the no-connection screen.
                    if (Utility.isInternetConnected(context) && (response.getStatusCode() == Utility.NULL_STATUS_CODE
                            || response.getStatusCode() >= 500)) {
                        startNoConnectionActivity();
                    } else if (Utility.isInternetConnected(context)) {
                        session.logoutUser("You recently changed your password. Please log In with your new password.");
                    } else {
                        session.logoutUser("You are not connected to internet. Please check your internet connection.");
                    }
                    finish();
                }
			}catch(Exception e){
			}
		}
	}

	/**
	 * Opens NoConnectionActivity and finishes the splash, so it is the last step of whichever flow
	 * calls it.
	 */
	public void startNoConnectionActivity(){
		Intent noConnectionIntent = new Intent(context, NoConnectionActivity.class);
		startActivity(noConnectionIntent);
		finish();
	}
	
	/**
	 * Tags crash reports with getUserId_2() and the login email; it is called only after the
	 * organization id in the login response matched.
	 */
	private void logUserForCrashalytics(String email){
		Crashlytics.setUserIdentifier(mApp.getUserId_2());
    	Crashlytics.setUserEmail(email);
	}
}
