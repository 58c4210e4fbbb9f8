/*
 * Shows a book as paged, column-based HTML inside a WebView, drawing on one of four sources: a
 * sample fetched from the server, a book read online, a packaged download read through
 * BookDecryptManager, or an older download whose sections and CSS come from the local database.
 * onTocLoaded sizes the page, sets up the WebView and starts LoadMetaTask. That task fills the
 * section list and scrubber labels, then loadHtml builds the host page, and LoadBookSectionTask
 * delivers each section to page script through addContentToWebView. Swipes, taps, the seek bar,
 * link and table-of-contents clicks, and calls coming back from ReaderWebviewJSHandler all end in
 * loadSectionById or in goToColumn script calls. The static source flags are read by the loaders,
 * the request interceptors and the lifecycle methods, so they must be set before onTocLoaded runs.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.NanoHTTPD;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.galridex.reader.utility.VideoEnabledWebChromeClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderActivity extends AppCompatActivity {

    /**
     * Class names for text alignment. The settings panel writes them into justify, loadHtml puts
     * them on the body element, and changeTextAlignment passes them to page script.
     */
    public static final String JUSTIFY = "justify";

    public static final String JUSTIFY_LEFT = "justify-left";

    public static final String JUSTIFY_CENTER = "justify-center";

    /**
     * Theme names, used the same way as the alignment names: stored in theme, written as a body
     * class and passed to the page's changeTheme function.
     */
    public static final String THEME_NIGHT = "night";

    public static final String THEME_WHITE = "white";

    public static final String THEME_SEPIA = "sepia";

    /**
     * Line-height names, stored in lineHeight and handled the same way as the theme and alignment
     * names.
     */
    public static final String LINE_HEIGHT_SMALL = "line-height-small";

    public static final String LINE_HEIGHT_MEDIUM = "line-height-medium";

    public static final String LINE_HEIGHT_LARGE = "line-height-large";

    /**
     * Static, so the value outlives this instance and is seen by any later one. onCreate
     * overwrites it from the intent or the saved state. When true, both loading tasks read local
     * storage instead of calling the network API.
     */
    public static boolean isDownloaded = false;

    /**
     * Also static. onDestroy resets it to false so the next book opened does not inherit sample
     * mode. A recreated instance gets its value back through the saved state instead.
     */
    public static boolean isSample = false;

    /**
     * True for the packaged download format, whose meta, sections and assets are read through
     * mBookDecryptManager. False for downloads kept in the local database. The view-intent path in
     * onCreate sets it together with isDownloaded.
     */
    public static boolean isNewDownLoad = false;

    /**
     * Id of the section last requested, or empty before any has loaded. onStop saves and syncs it
     * as the reading position, and handleIntraLinkClick compares against it to tell same-section
     * links from links to other sections.
     */
    public static String currentSectionId = "";

    /**
     * Index of the current section in mSectionIds, starting at -1. LoadMetaTask sets it from the
     * saved reading location, falling back to 0. The seek bar, next/previous loading and link
     * handling then move it.
     */
    private static int currentSectionIndex = -1;

    private String mBookTitle = "";

    /**
     * Scaled density from the display metrics. Screen sizes are divided by it before they are sent
     * to page script, and it is also passed to the script as a parameter of addContentToWebView.
     */
    private float scaleDensity;

    private int displayWidth;

    private int displayHeight;

    /**
     * Touch x at the last onDown, then shifted by each scroll delta. onUp compares it with lastX
     * to pick a swipe direction, and the tap handler compares it with the middle band between
     * prevWidth and nextWidth.
     */
    private int currXPosition;

    private int currYPosition;

    /**
     * Page width in pixels, rebuilt from the scaled width, so the truncation in
     * setReaderDimentions can make it a few pixels narrower than the screen.
     */
    private int totalWidth;

    /**
     * Right edge of the middle tap band, three quarters of totalWidth. prevWidth below is the left
     * edge, at one quarter.
     */
    private int nextWidth;

    private int prevWidth;

    /**
     * Book id used in API paths, database lookups, the download file name and saved reading
     * locations. It is set to empty when a viewed file cannot be matched to the logged-in user.
     */
    private String mBookIdExist;

    private GestureDetector gestureDetector;

    private View.OnTouchListener gestureListener;

    private ImageLoader imageLoader;

    ApplicationLevel mApp;

    private WebView mReaderWebview;

    private boolean isAnalyticsSessionStarted = false;

    /**
     * True while the toolbar and seek bar are shown; it starts true. Every path that calls hide()
     * clears it, and toggleActionBar sets it before calling show().
     */
    public boolean sIsFullScreen = true;

    /**
     * Set in onPreExecute of both loading tasks and cleared in their onPostExecute. While it is
     * true, loadNextPrevSection requests from the page are ignored, so one swipe past a section
     * edge cannot start two loads.
     */
    public boolean isLoading = false;

    private ActionMode mActionMode;

    private BookDecryptManager mBookDecryptManager;

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    private ReaderWebviewJSHandler myJavaScriptInterface = null;

    /**
     * Tracks whether the settings panel is meant to be open. The menu item toggles it, and flings
     * and taps clear it together with hiding the panel.
     */
    public boolean settingFlag = false;

    /**
     * Set by shouldOverrideUrlLoading when a link is tapped. The delayed tap runnable consumes it
     * and then skips toggling the bars, so following a link does not also show or hide the
     * toolbar.
     */
    public boolean onSingleTapFlag = false;

    /**
     * Set by onLongPress and cleared by the next fling or single tap. While it is set, lifting the
     * finger does not snap the page to a column in onUp.
     */
    public boolean onLongPressFlag = false;

    /**
     * Passed to page script with the next section so that section opens at its last column. It is
     * set when paging backwards and cleared after each delivery.
     */
    private boolean mMoveToLastColumnFlag = false;

    /**
     * Computed from currentSectionIndex just before a section load, sent with the content, then
     * cleared by resetFirstAndLastSectionFlags. isLastSection works the same way.
     */
    private boolean isFirstSection = false;

    private boolean isLastSection = false;

    /**
     * True once the overlay guide has been launched. While it is true, delayedHideActionBar from
     * the page does not auto-hide the toolbar, so the bars stay visible under the guide.
     */
    private boolean isGuideLineShown = false;

    private Toolbar mToolbar;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private AppCompatSeekBar mSeekBar;

    private RelativeLayout mSeekBarContainer;

    private LinearLayout mToolBarContainer;

    private ProgressBar mProgressBar;

    private TextView mPageNumberView;

    private ViewStub mEndOfSampleStub;

    private ViewStub mSettingStub;

    private View mEndOfSampleView;

    private View settingsView;

    private ProgressDialog progressDialog;

    private SessionUtility prefs;

    /**
     * Both task references are kept only so that onDestroy can cancel them.
     */
    private LoadMetaTask mLoadBookMeta;

    private LoadBookSectionTask mLoadBookSection;

    /**
     * Local HTTP server on port 8080 that serves audio and video files for downloaded books.
     * loadHtml starts it, onPause stops it, onResume restarts it and onDestroy stops it.
     */
    private WebServer server;

    /**
     * Position of the finger at touch-down, recorded by onDown. lastX is the origin from which
     * onUp measures the swipe distance.
     */
    int lastX, lastY;

    /**
     * Last direction passed to goToColumn: "next", "prev" or "no".
     */
    String dir = "no";

    /**
     * Entries in the form sectionId#label. They must be supplied through setTocData before
     * LoadMetaTask finishes, because createScrubberData iterates them and splits each one on '#'.
     */
    private ArrayList<String> tocEntries;

    private String mBookPath = "";

    /**
     * Product details, filled only for samples by LoadMetaTask. The end-of-sample page reads
     * cover, price and discount from it.
     */
    private BookEntity mBook;

    /**
     * Lookup key for a sample's description request. It is also handed back to the store detail
     * screen when the user leaves a sample with back.
     */
    private String mBookWebUrl = "";

    /**
     * Saves the source flags and the sample key. onDestroy clears the static isSample, so this
     * saved copy is what lets a recreated instance keep sample mode.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isBookDownloaded", isDownloaded);
        savedInstanceState.putBoolean("isNewDownloaded", isNewDownLoad);
        savedInstanceState.putBoolean("isSample", isSample);
        savedInstanceState.putString("bookWebUrl", mBookWebUrl);
    }

    /**
     * Works out where the book comes from, either intent extras or a viewed .spk file, and derives
     * mBookPath and mBookIdExist from that. It then wires up the toolbar, seek bar, drawer and
     * video-capable chrome client and loads the saved display settings. Loading of the book itself
     * does not start here; it waits for onTocLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // Clears the static section id left over from any previously opened book, so onStop does
        // not save or sync a stale location before a section loads.
        currentSectionId = "";

        if (savedInstanceState != null) {
            isDownloaded = savedInstanceState.getBoolean("isBookDownloaded");
            isNewDownLoad = savedInstanceState.getBoolean("isNewDownloaded");
            isSample = savedInstanceState.getBoolean("isSample");
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }

        // Keeps the screen on while reading; onStop clears the flag. FLAG_SECURE stops the window
        // content from appearing in screenshots and on non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reflow_reader);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        prefs = SessionUtility.getInstance(this);
        imageLoader = mApp.getImageLoader();

        // The extras path is taken unless the intent is ACTION_VIEW with data, so a view intent
        // that also carries extras still goes through the file-path branch.
        if (bundle != null && !(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)) {

            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
            mBookTitle = bundle.getString("BOOK_TITLE");
            isDownloaded = bundle.getBoolean("BOOK_DOWNLOAD_FLAG");

            if (intent.hasExtra("IS_SAMPLE")) {
                isSample = bundle.getBoolean("IS_SAMPLE");
            }

            if (intent.hasExtra("BOOK_WEB_URL")) {
                mBookWebUrl = bundle.getString("BOOK_WEB_URL");
            }

            if (isDownloaded) {
                // For example, a base path B, user u7 and book id 4411 give B/u7/4411.spk.
                // Utility.isNewDownload then decides from that file whether it is the packaged
                // format.
                mBookPath = prefs.getDownloadedBooksBasePath() + File.separator
                        + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";
                isNewDownLoad = Utility.isNewDownload(mBookPath);
            }

        } else {

            String action = intent.getAction();
            String data = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {

                // A viewed file is always treated as a packaged download. The title starts empty
                // and parseBookMeta fills it from the book's metadata.
                isDownloaded = true;
                isNewDownLoad = true;
                mBookTitle = "";

                // When the data does not end in .spk, its last path segment is resolved to a book
                // path through the download manager, and that result replaces data for both the
                // path and the id below.
                if (!data.endsWith(".spk")) {
                    data = Utility.getBookPathFromDownloadManager(ReflowReaderActivity.this, data.substring(data.lastIndexOf("/") + 1, data.length()));
                }

                if (data.startsWith("file://")) {
                    mBookPath = data.replace("file://", "");
                } else {
                    mBookPath = data;
                }

                if (prefs.isLoggedIn() && mBookPath.contains(mApp.getUserId_2())) {
                    mBookIdExist = data.substring(data.lastIndexOf("/") + 1, data.length()).replace(".spk", "");
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                } else {
                    mBookIdExist = "";
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.INVISIBLE);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.reflow_reader_home_progress_bar);
        // Dragging only updates the section label. The chosen section is loaded once the thumb is
        // released, and the bounds check guards against an empty section list.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                currentSectionIndex = seekBar.getProgress();
                if (currentSectionIndex != -1 && currentSectionIndex < mSectionIds.size())
                    loadSectionById(mSectionIds.get(currentSectionIndex), "no");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    updatePageNumView(progress);
            }
        });
        setUpDrawer();

        mReaderWebview = (WebView) findViewById(R.id.readerWebview);
        registerForContextMenu(mReaderWebview);
        mSettingStub = (ViewStub) findViewById(R.id.stub_settings);
        mEndOfSampleStub = (ViewStub) findViewById(R.id.stub_book_sample);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The chrome client swaps between the normal layout and the video layout for full-screen
        // video. Returning true from onConsoleMessage marks each page console message as handled
        // after it is logged.
        videoEnabledWebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mReaderWebview) {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

        };
        videoEnabledWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void toggledFullscreen(boolean fullscreen) {
                // Full-screen video adds the full-screen and keep-screen-on window flags and, from
                // API 14, dims the system bars. Leaving full screen removes both flags again.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        // Settings are stored as JSON with the keys font_size, theme, line_height and justify.
        // Missing keys fall back to 18, white, small and justify. A parse error leaves the field
        // initializers, which hold the same defaults.
        String settings = prefs.getReaderSettings();
        if (settings.isEmpty()) {
            fontSize = 18;
            theme = THEME_WHITE;
            lineHeight = LINE_HEIGHT_SMALL;
            justify = JUSTIFY;
        } else {
            try {
                JSONObject settingsObj = new JSONObject(settings);
                fontSize = settingsObj.optInt("font_size", 18);
                theme = settingsObj.optString("theme", THEME_WHITE);
                lineHeight = settingsObj.optString("line_height", LINE_HEIGHT_SMALL);
                justify = settingsObj.optString("justify", JUSTIFY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Records a screen view on the application's analytics tracker.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Reader Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Starts the actual book load. Dimensions must be known before the WebView is set up and
     * content is sent, and the script interface is registered before loadMetaAndCss leads to
     * loadHtml, so the host page can reach ReaderJsInterface from its first load.
     */
    public void onTocLoaded() {

        setReaderDimentions();

        initializeWebview();

        myJavaScriptInterface = new ReaderWebviewJSHandler();
        mReaderWebview.addJavascriptInterface(myJavaScriptInterface, "ReaderJsInterface");

        loadMetaAndCss();

        showReaderGuide();
    }

    /**
     * Stores the table-of-contents entries that createScrubberData reads later. The list is kept
     * as given.
     */
    public void setTocData(ArrayList<String> tocList) {
        this.tocEntries = tocList;
    }

    /**
     * Returns the table of contents as a string, read from the package for packaged downloads and
     * from the database otherwise. The decrypt manager obtained here is the same field that
     * LoadMetaTask, the request interceptors and WebServer use later. If decryption throws, the
     * method returns an empty string.
     */
    public String getOfflineToc() {
        String toc = "";
        if (isNewDownLoad) {
            mBookDecryptManager = BookDecryptManager.getInstance(this, mBookIdExist, mBookPath);
            try {
                toc = mBookDecryptManager.getToc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            toc = GalridexDbUtility.loadBookTocFromDb(mBookIdExist, this);
        }
        return toc;
    }

    /**
     * Back first closes full-screen video, then steps back in WebView history. When this activity
     * is the last one in the stack, it opens the store detail screen for a sample or the My eBooks
     * tab otherwise before finishing, so the user is not dropped out of the app.
     */
    @Override
    public void onBackPressed() {
        if (!videoEnabledWebChromeClient.onBackPressed()) {
            if (mReaderWebview != null && mReaderWebview.canGoBack()) {
                mReaderWebview.goBack();
            } else if (Utility.isLastActivityInStack(this)) {
                if (isSample) {
                    Intent bookDetailIntent= new Intent(this, StoreBookDetailActivity.class);
                    bookDetailIntent.putExtra("BOOK_WEB_URL" , mBookWebUrl);
                    startActivity(bookDetailIntent);
                } else {
                    Intent i = new Intent(this, HomeScreenActivity.class);
                    i.putExtra("GO_TO_TAB", "My eBooks");
                    startActivity(i);
                }
                super.onBackPressed();

            } else {
                super.onBackPressed();
            }
        }
    }

    private void showReaderGuide() {
        // When the stored flag is true, it is cleared and the overlay guide is launched, so the
        // guide appears once until something sets the flag again.
        if (prefs.isUserGuideShownOnReader()) {
            isGuideLineShown = true;
            prefs.updateUserGuideFlagForReader(false);
            startActivity(new Intent(this, ReaderScreenOverlayActivity.class));
        }
    }

    /**
     * Stylesheet text for older downloads, built by parseOldBookcss from the database and inlined
     * by loadHtml. It is also passed to the table zoomer.
     */
    String mBookCss = "";

    /**
     * CSS file names from the metadata's asset list. loadHtml turns them into stylesheet links.
     */
    private ArrayList<String> mCssFileNames = new ArrayList<String>();

    /**
     * Section ids in reading order, taken from the metadata documents. currentSectionIndex, the
     * seek bar positions and mScrubberData all index into this list.
     */
    private ArrayList<String> mSectionIds = new ArrayList<String>();

    /**
     * Section ids a sample may open. Any other id leads to the end-of-sample page instead of a
     * load.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<String>();

    /**
     * One label per entry of mSectionIds, in the same order. updatePageNumView shows the label for
     * a seek bar position.
     */
    private ArrayList<String> mScrubberData = new ArrayList<String>();

    /**
     * Set when a sample reader pages forward past its last allowed section. A right fling on the
     * end-of-sample page then reloads that section so the user lands back on its final column.
     */
    private boolean isEmpltyBodyflag = false;

    /**
     * Builds the host page: book CSS, the reader stylesheet, jQuery and the reader script in the
     * head, and empty container divs in the body. Section text arrives later through
     * addContentToWebView. The base URL chosen at the end decides how relative asset names in the
     * content resolve.
     */
    private void loadHtml() {

        String bookCss = "", readerCss = "", readerJs = "", jqueryText = "";

        // Older downloads have their stylesheet text from the database inlined in a style element
        // instead of linked.
        if (isDownloaded && !isNewDownLoad) {
            bookCss = "<style type=\"text/css\">%s</style>";
            bookCss = String.format(bookCss, mBookCss);
        }

        // Links are added only when the metadata listed CSS files. For downloads the local media
        // server is started here. Packaged downloads link to the assets path, which
        // shouldInterceptRequest answers from the package. Online reading links to the free-book
        // or paid-book style path of this book.
        if (mCssFileNames != null && mCssFileNames.size() > 0) {
            if (isDownloaded) {
                server = new WebServer();
                try {
                    server.start();
                } catch (IOException ioe) {
                    Log.w("Httpd", "The server could not start.");
                }

                if (isNewDownLoad) {
                    for (String fileName : mCssFileNames) {
                        bookCss = bookCss + "<link rel=\"stylesheet\" href='https://reader.example/readerapi/assets/" + fileName + "'/>";
                    }
                }
            } else {
                if (isSample) {
                    for (String fileName : mCssFileNames) {
                        bookCss = bookCss + "<link rel=\"stylesheet\" href='https://reader.example/readerapi/free/books/" + mBookIdExist + "/styles/" + fileName + "'/>";
                    }
                } else {
                    for (String fileName : mCssFileNames) {
                        bookCss = bookCss + "<link rel=\"stylesheet\" href='https://reader.example/readerapi/books/" + mBookIdExist + "/styles/" + fileName + "'/>";
                    }
                }
            }
        }


        // The reader script, jQuery and the reader stylesheet are read whole from raw resources
        // and wrapped in script or style tags. An exception partway leaves the later pieces empty,
        // and the finally block closes whichever stream is still open.
        byte[] buffer = null;
        InputStream inputStream = null;
        try {

            Resources resources = getResources();
            inputStream = resources.openRawResource(R.raw.reader);
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            readerJs = "\n" + "\n" + "<script type=\"text/javascript\">" + "\n" + "\n" + new String(buffer) + "\n" + "</script>" + "\n" + "\n";
            inputStream.close();

            inputStream = resources.openRawResource(R.raw.jquery_min);
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            jqueryText = "\n" + "\n" + "<script type=\"text/javascript\">" + "\n" + "\n" + new String(buffer) + "\n" + "</script>" + "\n" + "\n";
            inputStream.close();

            inputStream = resources.openRawResource(R.raw.book);
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            readerCss = "<style type=\"text/css\">" + "\n" + "\n" + new String(buffer) + "\n" + "\n" + "</style>";
            // The regex matches a backslash followed by a double quote in the stylesheet and
            // replaces each such pair with &quot;.
            readerCss = readerCss.replaceAll("\\\\\"", "&quot;");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Book CSS comes before the reader CSS, so reader rules of equal specificity win the
        // cascade. jQuery comes before the reader script that may use it. The body classes apply
        // the saved theme, line height and alignment on first render.
        String htmlString = "<html> <head>" + "\n" + "\n"
                + "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">"
                + "\n" + "\n" + "\n" + "\n" + bookCss + "\n" + "\n" + readerCss + jqueryText + readerJs + "\n" + "\n"
                + "</head><body class=\"" + theme + " " + lineHeight + " " + justify + "\">"
                + "<div id=\"readerViewer\"> <div id=\"readerContent\"></div>  </div>" + "<div id=\"readerOverlay\"></div>"
                + "</body>" + "\n" + "\n" + "</html>";

        // Online and packaged books use the reader API base, so their asset URLs reach the server
        // or the interceptor. Older downloads use the book's local folder, so the bare file names
        // left in their content resolve to local files.
        if (!isDownloaded) {
            mReaderWebview.loadDataWithBaseURL("https://reader.example/readerapi/", htmlString, "text/html", "UTF-8", null);
        } else {
            if (isNewDownLoad) {
                mReaderWebview.loadDataWithBaseURL("https://reader.example/readerapi/", htmlString, "text/html", "UTF-8", null);
            } else {
                String offlinePath = getOfflineUri() + File.separator;
                mReaderWebview.loadDataWithBaseURL(offlinePath, htmlString, "text/html", "UTF-8", null);
            }
        }
    }

    public String getOfflineUri() {
        File destination;
        String mFileName = String.format("%s", mBookIdExist);

        File cacheDir;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            cacheDir = this.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        destination = new File(cacheDir, mFileName);

        if (!destination.exists()) {
            destination.mkdirs();
        }

        return Uri.fromFile(destination).toString();
    }

    /**
     * Runs on the thread pool instead of the default serial executor, so metadata loading does not
     * wait behind tasks started with execute(), such as updateInBackground.
     */
    private void loadMetaAndCss() {

        mLoadBookMeta = new LoadMetaTask();
        mLoadBookMeta.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Current display settings. They are loaded in onCreate, changed by the settings panel through
     * the update methods and saved as JSON in onPause.
     */
    int fontSize = 18;

    String theme = THEME_WHITE;

    String lineHeight = LINE_HEIGHT_SMALL;

    String justify = JUSTIFY;

    /**
     * Inflates the settings stub on first use; a ViewStub can be inflated only once, so later
     * calls just show the view. Listeners and selection marks are set again on each show to
     * reflect the current fields.
     */
    private void showSettingsPopup() {

        if (settingsView == null) {
            settingsView = mSettingStub.inflate();
        } else {
            settingsView.setVisibility(View.VISIBLE);
        }

        mPageNumberView.setVisibility(View.GONE);

        final Button decreaseFont = (Button) settingsView.findViewById(R.id.decrease_font_btn);
        final Button increaseFont = (Button) settingsView.findViewById(R.id.increase_font_btn);
        final TextView fontSizeLabel = (TextView) settingsView.findViewById(R.id.text_size_label);

        fontSizeLabel.setText("" + fontSize);

        decreaseFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The font size is read back from the label. At 15 or below the click disables the
                // button instead of shrinking, so 15 is the smallest reachable size: from 16 one
                // click gives 15, and the next only disables.
                int currentFontSize = Integer.parseInt(fontSizeLabel.getText().toString());
                if (currentFontSize <= 15) {
                    decreaseFont.setEnabled(false);
                } else {
                    currentFontSize--;
                    increaseFont.setEnabled(true);
                    fontSizeLabel.setText("" + currentFontSize);
                    updateFont(currentFontSize);
                }
            }
        });

        increaseFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentFontSize = Integer.parseInt(fontSizeLabel.getText().toString());
                // Mirror of the decrease rule with an upper bound of 22: 21 goes to 22, and a
                // further click disables the button.
                if (currentFontSize >= 22) {
                    increaseFont.setEnabled(false);
                } else {
                    currentFontSize++;
                    decreaseFont.setEnabled(true);
                    fontSizeLabel.setText("" + currentFontSize);
                    updateFont(currentFontSize);
                }
            }
        });


        final ImageView whiteBackgroundText = (ImageView) settingsView.findViewById(R.id.white_background);
        final ImageView blackBackgroundText = (ImageView) settingsView.findViewById(R.id.black_background);
        final ImageView sepiaBackgroundText = (ImageView) settingsView.findViewById(R.id.sepia_background);

        final ImageView lineHeightSmall = (ImageView) settingsView.findViewById(R.id.line_height_small);
        final ImageView lineHeightMedium = (ImageView) settingsView.findViewById(R.id.line_height_medium);
        final ImageView lineHeightLarge = (ImageView) settingsView.findViewById(R.id.line_height_large);

        final ImageView justifyLeft = (ImageView) settingsView.findViewById(R.id.justify_left);
        final ImageView justifyCenter = (ImageView) settingsView.findViewById(R.id.justify_center);
        final ImageView justifyImageView = (ImageView) settingsView.findViewById(R.id.justify);

        whiteBackgroundText.setImageResource(android.R.color.transparent);
        blackBackgroundText.setImageResource(android.R.color.transparent);
        sepiaBackgroundText.setImageResource(android.R.color.transparent);

        // Only one of the three theme checkmarks is set. The night theme uses a different check
        // icon from the white and sepia themes.
        if (theme.equals(THEME_WHITE)) {
            whiteBackgroundText.setImageResource(R.drawable.ic_right_gray);
        } else if (theme.equals(THEME_NIGHT)) {
            blackBackgroundText.setImageResource(R.drawable.ic_right);
        } else {
            sepiaBackgroundText.setImageResource(R.drawable.ic_right_gray);
        }

        whiteBackgroundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteBackgroundText.setImageResource(R.drawable.ic_right_gray);
                blackBackgroundText.setImageResource(android.R.color.transparent);
                sepiaBackgroundText.setImageResource(android.R.color.transparent);

                changeBgColor(THEME_WHITE);
            }
        });
        blackBackgroundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteBackgroundText.setImageResource(android.R.color.transparent);
                blackBackgroundText.setImageResource(R.drawable.ic_right);
                sepiaBackgroundText.setImageResource(android.R.color.transparent);

                changeBgColor(THEME_NIGHT);
            }
        });
        sepiaBackgroundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteBackgroundText.setImageResource(android.R.color.transparent);
                blackBackgroundText.setImageResource(android.R.color.transparent);
                sepiaBackgroundText.setImageResource(R.drawable.ic_right_gray);

                changeBgColor(THEME_SEPIA);
            }
        });


        // Highlights the active alignment. Any value other than left or center highlights full
        // justify.
        if (justify.equals(JUSTIFY_LEFT)) {
            justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);
        } else if (justify.equals(JUSTIFY_CENTER)) {
            justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
        } else {
            justifyImageView.setBackgroundResource(R.drawable.bg_image_enabled);
        }

        justifyLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                justifyImageView.setBackgroundResource(R.drawable.bg_image_gray);
                justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
                justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);

                changeTextAlignment(JUSTIFY_LEFT);
            }
        });
        justifyCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                justifyImageView.setBackgroundResource(R.drawable.bg_image_gray);
                justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
                justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);

                changeTextAlignment(JUSTIFY_CENTER);
            }
        });
        justifyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                justifyImageView.setBackgroundResource(R.drawable.bg_image_enabled);
                justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
                justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);

                changeTextAlignment(JUSTIFY);
            }
        });

        // Highlights the active line height. Any value other than small or medium highlights
        // large.
        if (lineHeight.equals(LINE_HEIGHT_SMALL)) {
            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
        } else if (lineHeight.equals(LINE_HEIGHT_MEDIUM)) {
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
        } else {
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);
        }

        lineHeightSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);

                changeLineHeight(LINE_HEIGHT_SMALL);
            }
        });
        lineHeightMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);

                changeLineHeight(LINE_HEIGHT_MEDIUM);
            }
        });
        lineHeightLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
                lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);

                changeLineHeight(LINE_HEIGHT_LARGE);
            }
        });
    }

    /**
     * Only hides the panel. Callers update settingFlag themselves.
     */
    private void hideSettingsPopup() {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
            settingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown instead of section content when a sample reaches a section outside its allowed list.
     * It offers the cover, the price and a buy button that adds mBook to the cart. mBook must
     * already be filled by LoadMetaTask.
     */
    private void loadEndOfSamplePage() {

        mProgressBar.setVisibility(View.GONE);

        if (mEndOfSampleView == null) {
            mEndOfSampleView = mEndOfSampleStub.inflate();
        } else {
            mEndOfSampleView.setVisibility(View.VISIBLE);
        }

        String mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        NetworkImageView coverImageView = (NetworkImageView) mEndOfSampleView.findViewById(R.id.sample_cover);
        TextView sampleMrpText = (TextView) mEndOfSampleView.findViewById(R.id.sample_mrp);
        TextView sampleDiscountText = (TextView) mEndOfSampleView.findViewById(R.id.sample_discount);
        Button sampleBuyButton = (Button) mEndOfSampleView.findViewById(R.id.sample_buy_button);

        coverImageView.setImageUrl(mBook.getThumbnailUrl(), imageLoader);

        // A positive discount shows the list price struck through plus the rounded percentage; a
        // discount of 12.6 shows as "(13 % OFF)". Otherwise both texts are cleared.
        if (Double.parseDouble(mBook.getDiscount()) > 0) {
            sampleMrpText.setText(mCurrencySymbol + mBook.getMrp());
            sampleMrpText.setPaintFlags(sampleMrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            sampleDiscountText.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
        } else {
            sampleMrpText.setText("");
            sampleDiscountText.setText("");
        }

        sampleBuyButton.setText("Buy " + mCurrencySymbol + mBook.getPrice());
        sampleBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartUtil.addProductToCart(mBook, ReflowReaderActivity.this, true);
            }
        });

    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Syncs the reading position to the server only for non-sample downloaded books with a
        // connection and a known section. The local save that follows happens for any book with a
        // known section.
        super.onStop();
        if (!isSample) {
            if (isDownloaded) {
                if (Utility.isInternetConnected(this) && currentSectionId.length() > 0)
                    updateInBackground(currentSectionId, mBookIdExist, mApp.getUserId_2());
            }
        }

        try {
            if (currentSectionId.length() > 0)
                prefs.saveLastReadLoacationOffLineJson(mBookIdExist, currentSectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Posts the section id to the user's last-read-location endpoint for this book. Request
     * failures are only logged.
     */
    private void updateInBackground(final String sectionId, final String bookId, final String userId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("sectionId", sectionId);
                try {
                    ApiClient.doPostRequest("users/" + userId + "/books/"
                            + bookId + "/lastreadlocation/update", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    // ------------------------------ Custom Action Menu @start
    // -----------------------------------
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Inflates the reader context menu when a selection action mode starts.
        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.reader_context_menu, menu);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.addHighlightAnnotation:

                    return true;
                case R.id.addNoteAnnotation:

                    return true;
                case R.id.dictionaryAnnotation:

                    return true;
                case R.id.weblookupAnnotation:

                    return true;
                default:
                    return false;
            }
        }

        // Clearing mActionMode lets the gesture handlers, which back off while it is set, resume
        // paging.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
        }
    };


    /**
     * Runs mHideRunnable on the main thread. delayedHide removes any pending run first, so only
     * the latest request counts.
     */
    Handler mHideHandler = new Handler();

    Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {

            hide();
            sIsFullScreen = false;
        }
    };

    // ---------------------------- Action Menu @end --------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bookmark item is inflated but kept hidden.
        getMenuInflater().inflate(R.menu.reader_action_bar_menu_normal, menu);
        menu.findItem(R.id.reader_bookmark).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isEventHandled = true;
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.reader_settings_menu:
                ((ApplicationLevel) getApplication()).sendAnalyticsEvent("READER",
                        "ReaderSettingsButtonClicked ",
                        "ReaderSettingsButtonClicked ", 1);
                // The settings menu item toggles the panel and keeps settingFlag in step with it.
                if (!settingFlag) {
                    showSettingsPopup();
                    settingFlag = true;
                } else {
                    hideSettingsPopup();
                    settingFlag = false;
                }
                break;

            default:
                isEventHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isEventHandled;
    }

    /**
     * Hides the page behind the progress bar, recomputes sizes and asks page script to re-lay out
     * columns. The page's hideReaderProgressBar call brings it back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mReaderWebview.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        setReaderDimentions();
        resetReader();
    }


    /**
     * Converts the screen size to scaled units for page script. For a 1080-pixel width and a
     * density of 3.0, displayWidth is 360 and totalWidth is 1080. A width of 1081 also gives 360,
     * so totalWidth stays 1080.
     */
    private void setReaderDimentions() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        scaleDensity = metrics.scaledDensity;

        displayWidth = (int) (display.getWidth() / scaleDensity);
        displayHeight = (int) (display.getHeight() / scaleDensity);
        setTotalWidth((int) (displayWidth * scaleDensity));
    }

    /**
     * Recomputes the tap band only when the width changes. A width of 1080 gives nextWidth 810 and
     * prevWidth 270.
     */
    public void setTotalWidth(int totalWidth) {
        if (this.totalWidth != totalWidth) {
            this.totalWidth = totalWidth;
            nextWidth = (int) (this.totalWidth * 0.75);
            prevWidth = (int) (this.totalWidth * 0.25);
        }
    }

    /**
     * Prepares the WebView for script-driven paging: JavaScript and file access on, no cache, no
     * zoom or scroll bars, no long-click menu. It also attaches the URL and chrome clients and a
     * touch listener that feeds GestureDetector.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initializeWebview() {

        mReaderWebview.clearView();
        mReaderWebview.clearFormData();

        WebSettings settings = mReaderWebview.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes each load fetch content again instead of reusing cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }

        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);
        mReaderWebview.setHorizontalScrollBarEnabled(false);
        mReaderWebview.setVerticalScrollBarEnabled(false);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mReaderWebview.setLongClickable(false);

        if (Build.VERSION.SDK_INT >= 21) {
            // Mode 0 is MIXED_CONTENT_ALWAYS_ALLOW, so the secure base page can still load
            // plain-HTTP resources such as the local media server on port 8080.
            settings.setMixedContentMode(0);
        }

        if (android.os.Build.VERSION.SDK_INT >= 19) {

        }

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        settings.setBuiltInZoomControls(false);

        mReaderWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (mActionMode != null) {


                } else {

                }

                return false;
            }
        });

        mReaderWebview.setWebViewClient(new ReaderwebviewInterface());
        mReaderWebview.setWebChromeClient(videoEnabledWebChromeClient);


        gestureDetector = new GestureDetector(this, new OnGestureListenerClass());


        // Gestures the detector does not report still get handled: a plain finger lift, without a
        // long press or selection mode, calls onUp to snap to a column. Returning false leaves the
        // event to the WebView as well, so links and scripts still receive touches.
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (gestureDetector.onTouchEvent(event)) {

                } else {

                    if (!onLongPressFlag) {
                        if (mActionMode == null) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                onUp();
                            }
                        }
                    }
                }
                return false;
            }
        };

        mReaderWebview.setOnTouchListener(gestureListener);
    }

    /**
     * Decides the page turn from how far the finger moved since touch-down. Dragging 200 pixels
     * left gives distaX 200, which is over 150, so the turn is "next". Within 150 pixels either
     * way the script is told "no" and settles on the current column. Each case animates over 250
     * ms.
     */
    public void onUp() {

        int distaX = currXPosition - lastX;

        if (distaX > 150) {
            dir = "next";
            mReaderWebview.loadUrl("javascript: goToColumn('" + dir + "',250);");
        } else if (-distaX > 150) {
            dir = "prev";
            mReaderWebview.loadUrl("javascript: goToColumn('" + dir + "',250);");
        } else {
            dir = "no";
            mReaderWebview.loadUrl("javascript: goToColumn('" + dir + "',250);");
        }
    }

    public void addContentToWebView(String sectionContent, boolean moveToLastColumnFlag, String paraId, boolean isFirstSection, boolean isLastSection) {

        mReaderWebview.loadUrl("javascript: addContentTowebview(\"" + sectionContent.replace("%", "\\u0025") + "\"," + displayWidth + ","
                + displayHeight + "," + moveToLastColumnFlag + "," + "'" + paraId + "'," + fontSize + "," + scaleDensity + "," + isFirstSection + "," + isLastSection + ");");

        resetFirstAndLastSectionFlags();
    }

    public void moveToPara(String paraId) {
        // The paragraph id is escaped because it comes from link targets and is placed inside a
        // single-quoted script string.
        mReaderWebview.loadUrl("javascript: moveToPara('" + escapeJsString(paraId) + "');");
    }

    /**
     * Escapes for a script string literal, then replaces '%' for the same loadUrl reason as in
     * addContentToWebView.
     */
    private static String escapeJsString(String value) {
        return StringEscapeUtils.escapeEcmaScript(value).replace("%", "\\u0025");
    }

    /**
     * Sends the new sizes and the current font size so the script can rebuild its columns after a
     * configuration change.
     */
    public void resetReader() {
        mReaderWebview.loadUrl("javascript: resetReaderOnConfigChange('" + displayWidth + "'," + displayHeight + "," + fontSize + ");");
    }

    /**
     * Each of these setters stores the value, so onPause saves it and showSettingsPopup marks it,
     * and then forwards it to the matching page function.
     */
    public void updateFont(int val) {
        fontSize = val;
        mReaderWebview.loadUrl("javascript: updateFontSize('" + val + "');");
    }

    public void changeBgColor(String val) {
        theme = val;
        mReaderWebview.loadUrl("javascript: changeTheme('" + val + "');");
    }

    public void changeLineHeight(String val) {
        lineHeight = val;
        mReaderWebview.loadUrl("javascript: changeLineHeight('" + val + "');");
    }

    public void changeTextAlignment(String val) {
        justify = val;
        mReaderWebview.loadUrl("javascript: changeTextAlignment('" + val + "');");
    }

    public void clearHtml() {
        mReaderWebview.loadUrl("javascript: clearHtml();");

    }

    /**
     * Shows a URL in a zoomable WebView inside a dialog that closes on outside touch or back.
     */
    @SuppressLint("NewApi")
    public void showImageDialog(String url) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.reader_image_zoomer_dialog);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        WebView mImgaeWebView;

        mImgaeWebView = (WebView) dialog.findViewById(R.id.image_zoomer_webview);

        mImgaeWebView.getSettings().setBuiltInZoomControls(true);
        mImgaeWebView.getSettings().setDisplayZoomControls(true);
        mImgaeWebView.getSettings().setSupportZoom(true);
        mImgaeWebView.loadUrl(url);

        dialog.show();
    }

    /**
     * Closes the table-of-contents drawer and hides the bars if they are showing.
     */
    public void hideTocPanel() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        }
    }

    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    /**
     * Restarts the countdown, so repeated calls within the delay end in a single hide.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Out-of-range indexes, including -1 before any section loads, and an empty label list all
     * show a blank label.
     */
    private void updatePageNumView(int index) {
        if (mScrubberData != null && mScrubberData.size() > 0) {
            if (index >= 0 && index < mScrubberData.size()) {
                mPageNumberView.setText(mScrubberData.get(index));
            } else {
                mPageNumberView.setText("");
            }
        } else {
            mPageNumberView.setText("");
        }
    }

    /**
     * Slides the toolbar up and the seek bar down by their own heights over 200 ms. Visibility is
     * switched to INVISIBLE only when each animation ends, because a TranslateAnimation moves only
     * the drawing, not the view. The check on the toolbar's visibility skips the animation when
     * the bars are already hidden.
     */
    public void hide() {
        if (getSupportActionBar() != null) {
            if (mToolBarContainer.getVisibility() != View.INVISIBLE) {

                Animation anim = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mToolBarContainer.setVisibility(View.INVISIBLE);
                    }
                });
                mToolBarContainer.startAnimation(anim);

                anim = new TranslateAnimation(0, 0, 0, mSeekBarContainer.getHeight());
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mPageNumberView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSeekBarContainer.setVisibility(View.INVISIBLE);
                    }
                });
                mSeekBarContainer.startAnimation(anim);

                mReaderWebview.requestFocus();
            }
        }
    }

    /**
     * Syncs the label and seek position to the current section first, then slides both bars back
     * in. The page number appears once the seek bar animation finishes.
     */
    public void show() {
        if (getSupportActionBar() != null) {
            updatePageNumView(currentSectionIndex);
            mSeekBar.setProgress(currentSectionIndex);

            Animation anim = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            mToolBarContainer.startAnimation(anim);

            anim = new TranslateAnimation(0, 0, mSeekBarContainer.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSeekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }
            });
            mSeekBarContainer.startAnimation(anim);

        }
    }

    /**
     * Connects the drawer to the toolbar. While the drawer slides open, the toolbar fades from
     * full opacity to half.
     */
    private void setUpDrawer() {

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @SuppressLint("NewApi")
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    mToolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posted so syncState runs after the layout is attached. The table-of-contents icon is set
        // afterwards in the same runnable, so it is the one that stays.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }

    public boolean isVideoFullscreen() {
        return videoEnabledWebChromeClient != null && videoEnabledWebChromeClient.isVideoFullscreen();
    }

    /**
     * Keeps every link tap inside the reader's own handling. It also feeds requests from packaged
     * downloads, other than audio and video, from the decrypt manager.
     */
    private class ReaderwebviewInterface extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Marks that this tap followed a link, so the delayed single-tap runnable does not
            // also toggle the bars.
            onSingleTapFlag = true;

            if (url.indexOf("youtube.com") > -1) {
                Intent viewIntent = new Intent(ReflowReaderActivity.this, SecondaryWebViewActivity.class);
                viewIntent.putExtra("url_extra", url);
                startActivity(viewIntent);
            } else if (url.startsWith("https://reader.example/readerapi/")) {

                // Internal links from online or packaged books, and file links from older
                // downloads, are reduced to their last path segment, decoded, and passed to page
                // script. A link ending in sec5-p2 sends "sec5-p2", which the page may send back
                // through handleIntraLink.
                url = url.substring(url.lastIndexOf('/') + 1);
                mReaderWebview.loadUrl("javascript: handleIntralinkClick('" + escapeJsString(Uri.decode(url)) + "');");

            } else if (url.startsWith("file:///")) {

                url = url.substring(url.lastIndexOf('/') + 1);
                mReaderWebview.loadUrl("javascript: handleIntralinkClick('" + escapeJsString(Uri.decode(url)) + "');");

            } else {
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = "http://" + url;
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            // Always true, so the WebView itself never navigates away from the host page.
            return true;
        }

        /**
         * Two overloads cover older and newer WebView APIs with the same rule. Any URL containing
         * video or audio is left to the network, where the local media server answers.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (isNewDownLoad && isDownloaded && !url.contains("video") && !url.contains("audio")) {
                return loadResourceByUrl(url);
            }

            return super.shouldInterceptRequest(view, url);
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            if (isNewDownLoad && isDownloaded && !request.getUrl().toString().contains("video") && !request.getUrl().toString().contains("audio")) {
                return loadResourceByUrl(request.getUrl().toString());
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Returns whatever the decrypt manager has for the URL, including the API assets links
         * that loadHtml and the section rewriting produce.
         */
        private WebResourceResponse loadResourceByUrl(String url) {
            return mBookDecryptManager.getAsset(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Turns detector events into paging. Each handler declines while a selection action mode is
     * open, so selecting text does not turn pages.
     */
    private class OnGestureListenerClass implements GestureDetector.OnGestureListener {

        /**
         * Records the touch origin for onUp and for the tap-band check. Returning true lets the
         * detector go on to report scroll, fling and tap events.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            if (mActionMode != null) {
                return false;
            } else {
                currXPosition = (int) e.getX();
                lastX = (int) e.getX();
                lastY = (int) e.getY();
                currYPosition = (int) e.getY();
                return true;
            }
        }

        /**
         * Counts as a page turn when the finger travels more than 40 pixels horizontally. Either
         * direction hides the bars and the settings panel first. The vertical distance and the
         * velocity do not affect the choice.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mActionMode != null) {
                return false;

            } else {
                onLongPressFlag = false;
                int distance = (int) Math.abs(velocityX);
                boolean isFlingHandled = false;

                if (e1.getX() > e2.getX()) {
                    if (e1.getX() - e2.getX() > 40) {
                        isFlingHandled = true;
                        if (sIsFullScreen) {
                            sIsFullScreen = false;
                            hide();
                        }
                        if (settingFlag && settingsView != null) {
                            settingFlag = false;
                            settingsView.setVisibility(View.GONE);
                        }
                        // On a sample's end page, a leftward fling does nothing, because there is
                        // nothing further the sample may show.
                        if (isSample && mEndOfSampleView != null && mEndOfSampleView.getVisibility() == View.VISIBLE) {
                            // handle nothing
                        } else {
                            dir = "next";
                            mReaderWebview.loadUrl("javascript:goToColumn('" + dir + "',150);");
                        }
                    }
                } else {
                    if (e2.getX() - e1.getX() > 40) {
                        isFlingHandled = true;
                        if (sIsFullScreen) {
                            sIsFullScreen = false;
                            hide();
                        }
                        if (settingFlag && settingsView != null) {
                            settingFlag = false;
                            settingsView.setVisibility(View.GONE);
                        }
                        // A rightward fling on the end page closes it. If the user had paged past
                        // the last sample section, that section is reloaded. The last-column flag
                        // set just after the load starts is still seen, because onPostExecute runs
                        // on the main thread after this handler returns.
                        if (isSample && mEndOfSampleView != null && mEndOfSampleView.getVisibility() == View.VISIBLE) {
                            mEndOfSampleView.setVisibility(View.GONE);
                            if (isEmpltyBodyflag) {
                                handleTocItemClick(currentSectionId);
                                isEmpltyBodyflag = false;
                                mMoveToLastColumnFlag = true;
                            }
                        } else {
                            dir = "prev";
                            mReaderWebview.loadUrl("javascript: goToColumn('" + dir + "',150);");
                        }

                    }
                }
                return isFlingHandled;
            }
        }

        /**
         * Ends any selection mode, then waits 30 ms so a link tap can set onSingleTapFlag first.
         * Without a link, the tap closes the panel and hides the bars if shown. Otherwise only a
         * tap in the middle band toggles them: with a width of 1080, x from 270 to 810.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {

            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }

            onLongPressFlag = false;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    if (onSingleTapFlag) {
                        onSingleTapFlag = false;
                    } else {

                        if (settingFlag && settingsView != null) {
                            settingFlag = false;
                            settingsView.setVisibility(View.GONE);
                        }
                        if (sIsFullScreen) {
                            sIsFullScreen = false;
                            hide();
                        } else {
                            if (!(currXPosition <= nextWidth && currXPosition >= prevWidth)) {
                                return;
                            }
                            toggleActionBar();
                        }
                    }
                }
            }, 30);

            return true;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
            onLongPressFlag = true;
            if (mActionMode != null) {

            }
        }

        /**
         * distanceX is the previous x minus the current x, so dragging left makes currXPosition
         * grow; onUp relies on this sign to pick "next".
         */
        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX, float distanceY) {
            if (mActionMode != null) {
                return false;
            } else {
                currXPosition = currXPosition + (int) distanceX;
                currYPosition = currYPosition + (int) distanceY;
                return true;
            }
        }
    }

    /**
     * Methods callable from page script as ReaderJsInterface. WebView calls them on a background
     * thread, so anything that touches views is posted to the main thread.
     */
    public class ReaderWebviewJSHandler {

        /**
         * Closes the custom video view when the page reports that a video has ended.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (videoEnabledWebChromeClient != null) {
                        videoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }

        /**
         * Older downloads send names relative to the book folder, so the local folder URI is put
         * in front. Other sources send full URLs that the zoomer can load as they are.
         */
        @JavascriptInterface
        public void openImageZoomer(String imgUrl) {
            String s = imgUrl;
            if (isDownloaded && !isNewDownLoad) {
                s = getOfflineUri() + File.separator + imgUrl;
            }
            Intent mImageZoomer = new Intent(ReflowReaderActivity.this, ImageZoomerActivity.class);
            mImageZoomer.putExtra("URL", s);
            mImageZoomer.putExtra("TABLE_HTML", "");
            mImageZoomer.putExtra("IS_NEW_DOWNLOAD", isNewDownLoad);
            mImageZoomer.putExtra("IS_DOWNLOADED", isDownloaded);
            mImageZoomer.putExtra("OLD_BOOK_CSS", "");
            mImageZoomer.putExtra("BOOK_ID_EXIST", mBookIdExist);
            mImageZoomer.putStringArrayListExtra("CSS_FILE_NAMES", null);
            startActivity(mImageZoomer);
        }

        /**
         * Opens the zoomer in table mode, passing the inline book CSS and the linked CSS file
         * names so the table keeps the book's styling.
         */
        @JavascriptInterface
        public void openTableZoomer(String tableHtml) {

            Intent mImageZoomer = new Intent(ReflowReaderActivity.this, ImageZoomerActivity.class);
            mImageZoomer.putExtra("URL", "");
            mImageZoomer.putExtra("TABLE_HTML", tableHtml);
            mImageZoomer.putExtra("IS_NEW_DOWNLOAD", isNewDownLoad);
            mImageZoomer.putExtra("IS_DOWNLOADED", isDownloaded);
            mImageZoomer.putExtra("OLD_BOOK_CSS", mBookCss);
            mImageZoomer.putExtra("BOOK_ID_EXIST", mBookIdExist);
            mImageZoomer.putStringArrayListExtra("CSS_FILE_NAMES", mCssFileNames);
            startActivity(mImageZoomer);
        }

        @JavascriptInterface
        public void hideReaderProgressBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mReaderWebview != null && mProgressBar != null) {
                        mReaderWebview.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showReaderProgressBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Hides the bars after 1.5 s, unless the overlay guide was launched.
         */
        @JavascriptInterface
        public void delayedHideActionBar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isGuideLineShown) {
                        delayedHide(1500);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showToast(final String toast) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Utility.alertdialog(ReflowReaderActivity.this, "Javascript Alert", toast);
                }
            });
        }

        /**
         * Ignored while a load is in progress, so one edge swipe cannot start a second section
         * load before the first delivers.
         */
        @JavascriptInterface
        public void loadNextPrevSection(final String dir) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isLoading) {
                        nextPreviousSection(dir);
                    }
                }
            });
        }

        @JavascriptInterface
        public void handleIntraLink(final String paraId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleIntraLinkClick(paraId);
                }
            });
        }

        @JavascriptInterface
        public void setBgColor() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeBgColor(THEME_WHITE);
                }
            });
        }

        /**
         * Loads the section at currentSectionIndex, so it relies on LoadMetaTask having set a
         * valid index. If the section list is still empty, it checks once more after 100 ms and
         * otherwise does nothing.
         */
        @JavascriptInterface
        public void isDomReady() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if(mSectionIds.size()>0) {
                        loadSectionById(mSectionIds.get(currentSectionIndex), "no");
                    }else{
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if(mSectionIds.size()>0) {
                            loadSectionById(mSectionIds.get(currentSectionIndex), "no");
                        }
                    }

                }

            });
        }
    }


    /**
     * Moves one section forward or back; anything other than "next" counts as back. Going back
     * sets the last-column flag so the previous section opens at its end. The index changes even
     * when it passes the list bounds, but a load happens only inside them.
     */
    public void nextPreviousSection(String direction) {
        String paraId = "no";
        if (direction.equalsIgnoreCase("next")) {
            currentSectionIndex++;
            mMoveToLastColumnFlag = false;
        } else {
            currentSectionIndex--;
            mMoveToLastColumnFlag = true;
        }

        if (currentSectionIndex >= 0 && currentSectionIndex < mSectionIds.size()) {
            loadSectionById(mSectionIds.get(currentSectionIndex), paraId);
        }
    }

    /**
     * Splits a link target at its first hyphen into section and paragraph: "sec12-p3" gives sec12
     * and p3, and "sec12" alone gives paragraph "no". A target in the current section just scrolls
     * to the paragraph; another known section is loaded, and an unknown one is ignored.
     */
    public void handleIntraLinkClick(String id) {
        String paraIdTemp = "no";
        String temp = id;
        if (temp.split("-").length > 1) {
            paraIdTemp = temp.substring(temp.indexOf('-') + 1);
        }
        if (currentSectionId.equals(temp.split("-")[0])) {
            hideTocPanelAndMoveToPara(paraIdTemp);
        } else {
            currentSectionId = temp.split("-")[0];
            int index = getCurrentIndexById(currentSectionId);
            if (index != -1) {
                currentSectionIndex = index;
                loadSectionById(currentSectionId, paraIdTemp);
            }
        }
    }
    private int getCurrentIndexById(String id) {
        return mSectionIds.indexOf(id);
    }

    public void hideTocPanelAndMoveToPara(final String paraId) {
        hideTocPanel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moveToPara(paraId);
            }
        });
    }

    /**
     * True only when the id is in the sample section list.
     */
    public boolean hasSectionId(String sectionId) {
        return mSampleSectionIds.size() >= 0 && mSampleSectionIds.contains(sectionId);
    }

    /**
     * Samples go to the end page for any section outside their list. Other ids load only when they
     * appear in mSectionIds.
     */
    public void handleTocItemClick(String sectionId) {

        if (isSample && !mSampleSectionIds.contains(sectionId)) {
            loadEndOfSamplePage();
        } else {
            int index = getCurrentIndexById(sectionId);
            if (index != -1) {
                currentSectionIndex = index;
                loadSectionById(sectionId, "no");
            }
        }
    }

    /**
     * Only sets the flags. resetFirstAndLastSectionFlags clears them after each delivery, so a
     * section that is neither first nor last sends false.
     */
    private void updateFirstAndLastSectionFlags() {
        if (currentSectionIndex == 0) {
            isFirstSection = true;
        }
        if (currentSectionIndex == mSectionIds.size() - 1) {
            isLastSection = true;
        }
    }

    private void resetFirstAndLastSectionFlags() {
        isFirstSection = false;
        isLastSection = false;
    }

    /**
     * The single entry point for showing a section. A sample gets the end page for ids outside its
     * list; otherwise any end page is hidden, edge flags are computed, the current id and seek
     * position are updated, and the content is fetched off the main thread.
     */
    private void loadSectionById(String sectionId, String paraId) {
        if (isSample && !mSampleSectionIds.contains(sectionId)) {
            // Remembers that the user paged forward from the last sample section, not backward. A
            // right fling on the end page can then return to it.
            if (currentSectionId.equals(mSampleSectionIds.get(mSampleSectionIds.size() - 1)) && !mMoveToLastColumnFlag) {
                isEmpltyBodyflag = true;
            }
            loadEndOfSamplePage();
        } else {

            if (mEndOfSampleView != null) {
                mEndOfSampleView.setVisibility(View.GONE);
            }

            updateFirstAndLastSectionFlags();

            currentSectionId = sectionId;
            mSeekBar.setProgress(getCurrentIndexById(currentSectionId));
            mLoadBookSection = new LoadBookSectionTask();
            mLoadBookSection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    sectionId);
        }
    }

    /**
     * Fetches one section on the thread pool and returns "success", "noResult" or the
     * auth-mismatch text. sectionData holds the escaped content that onPostExecute hands to the
     * page.
     */
    public class LoadBookSectionTask extends AsyncTask<String, Void, String> {

        String sectionData = "";

        @Override
        protected void onPreExecute() {
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the old content before loading, except while the index is still 0.
                    if (currentSectionIndex > 0) {
                        clearHtml();
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // The response starts with a non-200 status, so a request that throws ends as
            // "noResult" rather than with a missing response.
            ServiceResponse response;
            String responseString;
            currentSectionId = params[0];
            if (isSample) {
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> inputMap = new HashMap<String, String>();
                try {
                    response = ApiClient.doGetRequest("free/books/" + mBookIdExist + "/" + params[0], inputMap);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    responseString = response.getResponse();
                    if (responseString.trim().equals("Auth token do not match")) {
                        return responseString;
                    } else {

                        try {
                            JSONObject json = new JSONObject(responseString);
                            sectionData = json.getString("content");
                            // Relative asset, audio and video paths in sample content become
                            // absolute URLs under this book's free-book path, since the host
                            // page's base is the API root.
                            sectionData = sectionData.replaceAll("[.][.]/assets", "https://reader.example/readerapi/free/books/" + mBookIdExist + "/mob/assets");
                            sectionData = sectionData.replaceAll("[.][.]/audio", "https://reader.example/readerapi/free/books/" + mBookIdExist + "/mob/audio");
                            sectionData = sectionData.replaceAll("[.][.]/video", "https://reader.example/readerapi/free/books/" + mBookIdExist + "/mob/video");
                            // Escaped as Java string text so it can sit inside the double-quoted
                            // script call built by addContentToWebView.
                            sectionData = StringEscapeUtils.escapeJava(sectionData);
                        } catch (JSONException jerr) {
                            jerr.printStackTrace();
                            return "noResult";
                        }
                        return "success";
                    }
                } else {
                    return "noResult";
                }

            } else {

                if (isDownloaded) {
                    if (isNewDownLoad) {
                        try {
                            sectionData = mBookDecryptManager.getDocument(params[0]);
                            // Packaged content points assets at the API assets path, which the
                            // interceptor serves from the package, and points audio and video at
                            // the local server on port 8080.
                            sectionData = sectionData.replaceAll("[.][.]/assets", "https://reader.example/readerapi/assets");
                            sectionData = sectionData.replaceAll("[.][.]/audio", "http://localhost:8080/audio");
                            sectionData = sectionData.replaceAll("[.][.]/video", "http://localhost:8080/video");
                            sectionData = StringEscapeUtils.escapeJava(sectionData);
                            return "success";
                        } catch (IOException e) {
                            e.printStackTrace();
                            return "noResult";
                        }
                    } else {

                        sectionData = GalridexDbUtility.loadBookSectionFromDb(params[0], ReflowReaderActivity.this);
                        try {
                            JSONObject json = new JSONObject(sectionData);
                            sectionData = json.getString("content");
                            // Older downloads keep bare asset file names, which resolve against
                            // the local folder used as the base URL. A parse failure still returns
                            // "success", with the stored text left as it was.
                            sectionData = sectionData.replaceAll("[.][.]/assets/", "");
                            sectionData = StringEscapeUtils.escapeJava(sectionData);
                        } catch (JSONException jerr) {
                            jerr.printStackTrace();
                        }
                        return "success";
                    }
                } else {

                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);


                    Map<String, String> inputMap = new HashMap<String, String>();
                    try {
                        response = ApiClient.doGetRequest("books/" + mBookIdExist + "/" + params[0], inputMap);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        responseString = response.getResponse();
                        if (responseString.trim().equals("Auth token do not match")) {
                            return responseString;
                        } else {

                            try {
                                JSONObject json = new JSONObject(responseString);
                                sectionData = json.getString("content");
                                sectionData = sectionData.replaceAll("[.][.]/assets", "https://reader.example/readerapi/books/" + mBookIdExist + "/mob/assets");
                                sectionData = sectionData.replaceAll("[.][.]/audio", "https://reader.example/readerapi/books/" + mBookIdExist + "/mob/audio");
                                sectionData = sectionData.replaceAll("[.][.]/video", "https://reader.example/readerapi/books/" + mBookIdExist + "/mob/video");
                                sectionData = StringEscapeUtils.escapeJava(sectionData);
                            } catch (JSONException jerr) {
                                jerr.printStackTrace();
                                return "noResult";
                            }
                            return "success";
                        }
                    } else {
                        return "noResult";
                    }
                }

            }
        }

        /**
         * The auth-mismatch text sends the user to login and closes the reader. runOnUiThread runs
         * at once here because onPostExecute is already on the main thread, so the last-column
         * flag is read before it is cleared below.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(ReflowReaderActivity.this);
                finish();
            } else if (response.equals("noResult")) {
                Toast.makeText(ReflowReaderActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addContentToWebView(sectionData, mMoveToLastColumnFlag, "no", isFirstSection, isLastSection);
                    }
                });
                mMoveToLastColumnFlag = false;

            }
            isLoading = false;

        }
    }

    /**
     * Loads metadata and returns "success", "noData" or "auth_token_expires". On success,
     * onPostExecute restores the reading position, builds scrubber labels, sizes the seek bar and
     * calls loadHtml.
     */
    private class LoadMetaTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            // The dialog is created once, cannot be dismissed by the user and stays up until
            // onPostExecute.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ReflowReaderActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading " + mBookTitle);

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            if (isSample) {

                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                String responseString;
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("detailed", "true");
                try {
                    // The sample description is looked up by the URL-encoded web URL. The first
                    // data entry supplies the product, the allowed sample sections and, through
                    // parseBookMeta, the section list.
                    response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(mBookWebUrl, "UTF-8"), inputMap);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                }catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    responseString = response.getResponse();

                    try {

                        JSONObject json = new JSONObject(responseString);
                        JSONArray mDataArray = json.getJSONArray("data");

                        JSONObject mObject = mDataArray.getJSONObject(0);
                        mBook = Utility.parseProductResponse(mObject, "eBooks");
                        JSONArray sampleSectionIds = mObject.getJSONArray("sampleSectionIds");
                        for (int i = 0; i < sampleSectionIds.length(); i++) {
                            mSampleSectionIds.add(sampleSectionIds.getString(i).trim());
                        }
                        parseBookMeta(mObject.toString());
                        // parseBookMeta empties the section list on a parse error, so an empty
                        // list is treated as no data.
                        return mSectionIds.isEmpty() ? "noData" : "success";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "noData";
                    }
                } else {
                    return "noData";
                }
            } else {

                if (isDownloaded) {
                    if (isNewDownLoad) {
                        try {
                            parseBookMeta(mBookDecryptManager.getMeta());
                            return mSectionIds.isEmpty() ? "noData" : "success";
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "noData";
                        }
                    } else {
                        // For older downloads, success depends only on the database having
                        // stylesheet text for this book.
                        String css = GalridexDbUtility.loadBookCssFromDb(mBookIdExist, ReflowReaderActivity.this);
                        parseOldBookcss(css);
                        if (mBookCss.length() > 0) {
                            return "success";
                        } else {
                            return "noData";
                        }
                    }
                } else {
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    String responseString;
                    Map<String, String> inputMap = new HashMap<String, String>();
                    try {
                        response = ApiClient.doGetRequest("books/exist/" + mBookIdExist + "/meta", inputMap);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        responseString = response.getResponse();
                        // The server signals an expired session with this body text on a 200
                        // response.
                        if (responseString.trim().equals("Auth token do not match")) {
                            return "auth_token_expires";
                        } else {

                            parseBookMeta(responseString);
                            return mSectionIds.isEmpty() ? "noData" : "success";
                        }
                    } else {
                        return "noData";
                    }

                }
            }
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            isLoading = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (res.equals("auth_token_expires")) {
                cancel(true);
                Utility.startLoginActivity(ReflowReaderActivity.this);
                finish();
            } else if (res.equals("noData")) {
                Toast.makeText(ReflowReaderActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            } else {

                // The title and the reading analytics session are started only once a title is
                // known, and only once per session.
                if (getSupportActionBar() != null && !mBookTitle.isEmpty()) {
                    getSupportActionBar().setTitle(mBookTitle);
                    if (!isAnalyticsSessionStarted) {
                        isAnalyticsSessionStarted = true;
                        prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
                    }
                }

                // For downloaded books the offline position is tried first, then the online one;
                // online books use only the online one. Either lookup gives -1 for an unknown
                // section.
                try {
                    // Check for last read location
                    if (isDownloaded) {
                        currentSectionIndex = getCurrentIndexById(prefs.getLastReadLocationOffLine(mBookIdExist));
                        if (currentSectionIndex == -1) {
                            currentSectionIndex = getCurrentIndexById(prefs.getLastReadLocationOnLine(mBookIdExist));
                        }
                    } else {
                        currentSectionIndex = getCurrentIndexById(prefs.getLastReadLocationOnLine(mBookIdExist));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a saved position, reading starts at the first section, which is flagged
                // as first.
                if (currentSectionIndex == -1) {
                    isFirstSection = true;
                    currentSectionIndex = 0;
                }

                createScrubberData();
                // With n sections the seek bar runs from 0 to n−1, matching list indexes.
                mSeekBar.setMax(mSectionIds.size() - 1);
                loadHtml();
            }
        }
    }

    /**
     * Builds one seek bar label per section. A section takes the label of the first
     * table-of-contents entry whose id equals it or starts with it plus a hyphen, and gets an
     * empty string otherwise. Empty labels after the first named one are then filled in from the
     * label before them.
     */
    private void createScrubberData() {
        for (String sectionId : mSectionIds) {

            boolean flag = false;
            for (String val : tocEntries) {
                String id = val.split("#")[0];
                String label = val.split("#")[1];
                if (id.equals(sectionId)) {
                    mScrubberData.add(label);
                    flag = true;
                    break;
                }else if(id.startsWith(sectionId+"-")){
                    mScrubberData.add(label);
                    flag = true;
                    break;
                }
            }
            if (flag == false) {
                mScrubberData.add("");
            }
        }

        if (mScrubberData.size() != 0) {
            int index = 0;
            String tocLabel = "";
            // Skips leading unnamed sections, which keep empty labels. index ends one past the
            // first named entry.
            while (tocLabel.equals("") && index < mScrubberData.size()) {
                tocLabel = mScrubberData.get(index);
                index++;
            }

            // Entries without a label of their own get the preceding label with a percentage
            for (int i = index - 1; i < mScrubberData.size(); ) {
                String label = mScrubberData.get(i);
                int total = 1;
                boolean flag = true;
                int j = i + 1;
                while (flag && j < mScrubberData.size()) {
                    if (mScrubberData.get(j).isEmpty()) {
                        total++;
                    } else {
                        flag = false;
                    }
                    j++;
                }
                // For labels [A, "", ""], total is 3, so entry 1 becomes "A [33%]" (100/3) and
                // entry 2 becomes "A [66%]" (200/3). The integer division truncates before
                // Math.round sees the value. i then jumps past the group to the next named label.
                int k, value = 1;
                for (k = i + 1; k < i + total; k++) {
                    int percentage = Math.round((value * 100) / total);
                    mScrubberData.set(k, label + " [" + percentage + "%]");
                    value++;
                }
                i += (total);
            }
        }
    }

    /**
     * Reads the resource's title (only when none is set yet), the CSS asset names and the ordered
     * section ids. Each of the asset and document entries may be either an array or a single
     * value, so both forms are handled. Results are appended to the lists, not replacing them.
     */
    private void parseBookMeta(String metaJson) {
        try {
            JSONObject mObject = new JSONObject(metaJson);
            JSONObject mRootObject = mObject.getJSONObject("galridex:resource");

            if (mBookTitle.equals("")) {
                mBookTitle = mRootObject.optString("galridex:title", "");
            }

            if (mRootObject.getJSONObject("galridex:assets").has("galridex:asset")) {
                if (mRootObject.getJSONObject("galridex:assets").get("galridex:asset") instanceof JSONArray) {
                    JSONArray assetsArray = mRootObject.getJSONObject("galridex:assets").getJSONArray("galridex:asset");
                    for (int i = 0; i < assetsArray.length(); i++) {
                        if (assetsArray.getJSONObject(i).getString("src").endsWith(".css")) {
                            mCssFileNames.add((assetsArray.getJSONObject(i).getString("src")));
                        }
                    }
                } else {
                    String asset = mRootObject.getJSONObject("galridex:assets").getString("galridex:asset");
                    if (asset.endsWith(".css")) {
                        mCssFileNames.add(asset);
                    }
                }

            }

            if (mRootObject.getJSONObject("galridex:documents").get("galridex:document") instanceof JSONArray) {
                JSONArray sectionIdsArray = mRootObject.getJSONObject("galridex:documents").getJSONArray("galridex:document");
                for (int i = 0; i < sectionIdsArray.length(); i++) {
                    mSectionIds.add(sectionIdsArray.getJSONObject(i).getString("id").trim());
                }
            } else {
                mSectionIds.add(mRootObject.getJSONObject("galridex:documents").getJSONObject("galridex:document").getString("id").trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On any parse error the section list is emptied, which the callers report as no data.
            // CSS names already added are kept.
            mSectionIds.clear();
        }
    }

    /**
     * Appends each entry of the style array to mBookCss with a leading space and returns the
     * combined text.
     */
    private String parseOldBookcss(String css) {
        try {
            JSONObject mOldBookJson = new JSONObject(css);
            JSONArray jsonArray = mOldBookJson.getJSONArray("style");
            for (int i = 0; i < jsonArray.length(); i++) {
                mBookCss = mBookCss.concat(" ").concat(jsonArray.optString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mBookCss;
    }

    /**
     * Ends the analytics session, saves the display settings as the JSON that onCreate reads, and
     * stops the media server while the reader is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (isAnalyticsSessionStarted) {
            isAnalyticsSessionStarted = false;
            prefs.stopReadAnalyticsSession(mBookIdExist, mBookTitle);
        }

        JSONObject settingsObj = new JSONObject();
        try {
            settingsObj.put("font_size", fontSize);
            settingsObj.put("theme", theme);
            settingsObj.put("line_height", lineHeight);
            settingsObj.put("justify", justify);

            prefs.saveReaderSettings(settingsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isDownloaded && server != null) {
            server.stop();
        }
    }

    /**
     * Restarts the analytics session once a title is known and restarts the media server stopped
     * in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mBookTitle != null) {
            if (!isAnalyticsSessionStarted && !mBookTitle.isEmpty()) {
                isAnalyticsSessionStarted = true;
                prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
            }
        }

        if (isDownloaded && server != null) {
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Reflow Reader Screen");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the static sample flag so the next book opened does not start in sample mode.
        isSample = false;

        if (mLoadBookSection != null) {
            mLoadBookSection.cancel(true);
        }

        // Releases the shared decrypt manager used by packaged downloads.
        if (isDownloaded) {
            if (isNewDownLoad) {
                BookDecryptManager.destroyInstance(ReflowReaderActivity.this);
            }
        }

        mEndOfSampleView = null;
        progressDialog = null;

        if (mLoadBookMeta != null) {
            mLoadBookMeta.cancel(true);
        }
        if (isDownloaded && server != null) {
            server.stop();
        }
    }

    /**
     * Serves audio and video from the book's folder on port 8080 with HTTP range support, so media
     * elements can seek. The length field is the size of the file looked up last, and
     * createResponse passes it with every response.
     */
    private class WebServer extends NanoHTTPD {

        long length;

        public WebServer() {
            super(8080);
        }

        /**
         * Looks up the file for the requested path, records its size for createResponse, and then
         * serves it with the MIME type derived from the path.
         */
        @Override
        public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {

            File file = mBookDecryptManager.getAudioVideoFile(uri);
            // null when the uri names no file inside the book's folder
            if (file == null) {
                return createResponse(Response.Status.FORBIDDEN, "text/plain", null);
            }
            length = file.length();

            return serveFile(uri, header, file, Utility.getMimeType(uri));
        }

        /**
         * Every response advertises byte-range support, so clients know they may request partial
         * content.
         */
        private Response createResponse(Response.Status status, String mimeType, InputStream message) {
            Response res = new Response(status, mimeType, message, length);
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }

        private Response serveFile(String uri, Map<String, String> header, File file, String mime) {
            Response res;
            try {
                // The ETag hashes the path, modification time and size, so it changes whenever the
                // file is replaced or resized.
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
                long startFrom = 0;
                long endAt = -1;
                // Only the bytes=start-end form sets values. For bytes=100- the start parses but
                // the empty end throws, so the end stays -1 and is treated as open. For bytes=-500
                // there is no start before the hyphen, so both values keep their defaults and
                // serving begins at byte 0.
                String range = header.get("range");
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        if (minus > 0) {
                            try {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }

                long fileLen = file.length();
                // Any range header gives a partial response. For a 1000-byte file, bytes=100-199
                // sends 100 bytes with Content-Range bytes 100-199/1000, bytes=100- sends bytes
                // 100 to 999, and a start of 1000 or more gives 416 with Content-Range bytes
                // 0-0/1000.
                if (range != null && startFrom >= 0) {
                    if (startFrom >= fileLen) {
                        res = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
                        res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        res.addHeader("ETag", etag);
                    } else {
                        if (endAt < 0) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        final long dataLen = newLen;
                        // available() returns the range length instead of the remaining file size,
                        // and skip moves the stream to the start of the range.
                        FileInputStream fis = new FileInputStream(file) {
                            public int available() throws IOException {
                                return (int) dataLen;
                            }
                        };
                        fis.skip(startFrom);

                        res = createResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                        res.addHeader("Content-Length", "" + dataLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                } else {

                    // Without a range, a matching If-None-Match ETag gets 304 with no body;
                    // otherwise the whole file is sent with its length and ETag.
                    if (etag.equals(header.get("if-none-match")))
                        res = createResponse(Response.Status.NOT_MODIFIED, mime, null);
                    else {
                        res = createResponse(Response.Status.OK, mime, new FileInputStream(file));
                        res.addHeader("Content-Length", "" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                }
            } catch (IOException ioe) {
                res = createResponse(Response.Status.FORBIDDEN, "text/plain", null);
            }

            return res;
        }
    }
}
