package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.FixedFormatReaderAdapter;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader screen for a fixed-format book: one WebView page (BookViewFragment) per section id in a
 * pager, with the table of contents (FixedFormatTocFragment) in a drawer and a seek bar with page
 * numbers. Pages come from a downloaded .spk through BookDecryptManager, from an older download
 * kept in the database, or from the server; a sample shows its sample sections and then an end of
 * sample page that offers the book. The toolbar and seek bar slide in and out over the pages; the
 * toolbar opens the book's bookmarks and the resources of the page shown.
 */
public class FixedFormatReaderActivity extends AppCompatActivity {

    /**
     * Static, so the pages and the TOC fragment read them without a reference to this screen.
     * They are set again from the launch extras (or the saved state) each time the screen is
     * created.
     */
    public static boolean isDownloaded = false;
    public static boolean isNewDownLoad = false;
    public static boolean isSample = false;

    /**
     * Static so the static getSection and loadResourceByUrl can reach it. It is set in
     * getOfflineToc for downloaded books and stays null otherwise.
     */
    private static BookDecryptManager mBookDecryptManager;

    private SessionUtility prefs;
    private ApplicationLevel mApp;

    private ReaderBookView mViewPager;
    private FixedFormatReaderAdapter mReaderAdapter;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private LinearLayout mToolBarContainer;
    private RelativeLayout mSeekBarContainer;
    private AppCompatSeekBar mSeekBar;
    private TextView mPageNumberView;
    private ProgressBar mProgressBar;

    private String mBookIdExist = "";
    private String mBookTitle = "";
    private String mBookWebUrl = "";
    private String mBookPath = "";
    private BookEntity mBook;

    private ArrayList<String> mSectionIds = new ArrayList<String>();
    private ArrayList<String> mSampleSectionIds = new ArrayList<String>();
    /**
     * The section ids the pager shows: every section of a book, or the sample sections of a
     * sample (whose pager adds the end of sample page after them).
     */
    private ArrayList<String> mPageIds = mSectionIds;

    private boolean isAnalyticsSessionStarted = false;

    /**
     * True while the toolbar and seek bar are shown, as in the other readers.
     */
    private boolean sIsFullScreen = true;

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            sIsFullScreen = false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isBookDownloaded", isDownloaded);
        savedInstanceState.putBoolean("isNewDownloaded", isNewDownLoad);
        savedInstanceState.putBoolean("isSample", isSample);
        savedInstanceState.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();

        if (savedInstanceState != null) {
            isDownloaded = savedInstanceState.getBoolean("isBookDownloaded");
            isNewDownLoad = savedInstanceState.getBoolean("isNewDownloaded");
            isSample = savedInstanceState.getBoolean("isSample");
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE blocks screenshots and display on non-secure screens while the book is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fixed_format_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        prefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && !(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)) {
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
            mBookTitle = bundle.getString("BOOK_TITLE");
            isDownloaded = bundle.getBoolean("BOOK_DOWNLOAD_FLAG");
            isNewDownLoad = false;

            if (intent.hasExtra("IS_SAMPLE")) {
                isSample = bundle.getBoolean("IS_SAMPLE");
            }
            if (intent.hasExtra("BOOK_WEB_URL")) {
                mBookWebUrl = bundle.getString("BOOK_WEB_URL");
            }

            if (isDownloaded) {
                // Downloaded books are stored as <base>/<userId>/<bookId>.spk. A book downloaded
                // before the .spk format has no such file and is read from the database.
                mBookPath = prefs.getDownloadedBooksBasePath() + File.separator
                        + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";
                isNewDownLoad = Utility.isNewDownload(mBookPath);
            }
        } else {
            String action = intent.getAction();
            String data = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {

                isDownloaded = true;
                isNewDownLoad = true;
                isSample = false;
                mBookTitle = "";

                if (!data.endsWith(".spk")) {
                    // Book reading started from the download manager.
                    data = Utility.getBookPathFromDownloadManager(this,
                            data.substring(data.lastIndexOf("/") + 1, data.length()));
                }

                if (data.startsWith("file://")) {
                    mBookPath = data.replace("file://", "");
                } else {
                    mBookPath = data;
                }

                // A file is opened only for a logged-in user whose id is in its path.
                if (prefs.isLoggedIn() && mBookPath.contains(mApp.getUserId_2())) {
                    mBookIdExist = data.substring(data.lastIndexOf("/") + 1, data.length()).replace(".spk", "");
                } else {
                    mBookIdExist = "";
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    finish();
                }
                // The TOC fragment reads the id from the intent.
                getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
            }
        }

        if (mBookTitle == null) {
            mBookTitle = "";
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mBookTitle);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.reader_home_progress_bar);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.GONE);

        setUpDrawer();

        mViewPager = (ReaderBookView) findViewById(R.id.ffViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                if (sIsFullScreen) {
                    sIsFullScreen = false;
                    hide();
                }
                updatePageNumView(pos);
                mSeekBar.setProgress(pos);
                // The end of sample page has no section of its own.
                if (pos < mPageIds.size()) {
                    FixedFormatTocAdapter.currentSectionId = mPageIds.get(pos);
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The page turns once, on release, not on every step of the drag.
                mViewPager.setCurrentItem(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; page changes update it in onPageSelected.
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isAnalyticsSessionStarted && mBookTitle != null && !mBookTitle.isEmpty()) {
            isAnalyticsSessionStarted = true;
            prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
        }

        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Fixed Format Reader Screen");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isAnalyticsSessionStarted) {
            isAnalyticsSessionStarted = false;
            prefs.stopReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        String sectionId = getCurrentSectionId();
        if (sectionId.length() > 0) {
            // A full book that was downloaded reports where the reader stopped, when online.
            if (!isSample && isDownloaded && Utility.isInternetConnected(this)) {
                updateInBackground(sectionId, mBookIdExist, mApp.getUserId_2());
            }
            try {
                prefs.saveLastReadLoacationOffLineJson(mBookIdExist, sectionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        mHideHandler.removeCallbacks(mHideRunnable);
        // Releases the shared decrypt manager that getOfflineToc obtained.
        if (isDownloaded && isNewDownLoad && mBookDecryptManager != null) {
            mBookDecryptManager = null;
            BookDecryptManager.destroyInstance(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If this is the last activity, back would leave the app. A sample returns to its store
        // detail page and a full book to the My eBooks tab.
        if (Utility.isLastActivityInStack(this)) {
            if (isSample) {
                Intent bookDetailIntent = new Intent(this, StoreBookDetailActivity.class);
                bookDetailIntent.putExtra("BOOK_WEB_URL", mBookWebUrl);
                startActivity(bookDetailIntent);
            } else {
                Intent i = new Intent(this, HomeScreenActivity.class);
                i.putExtra("GO_TO_TAB", "My eBooks");
                startActivity(i);
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fixed_format_reader_menu, menu);
        return true;
    }

    /**
     * Bookmarks lists the book's bookmarks (AnnotationsActivity, which deletes them); Resources
     * lists those of the page shown (ResourcesActivity, by its section id).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reader_bookmarks:
                new LoadBookmarksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.reader_resources:
                Intent resources = new Intent(this, ResourcesActivity.class);
                resources.putExtra("BOOK_ID_EXIST", mBookIdExist);
                resources.putExtra("SECTION_ID", getCurrentSectionId());
                startActivity(resources);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the book's bookmarks ({data: [{_id, selectedText, createdDate}]}) and opens them in
     * AnnotationsActivity; a failed fetch shows the error message.
     */
    private class LoadBookmarksTask extends AsyncTask<Void, Void, ArrayList<AnnotationEntity>> {

        @Override
        protected ArrayList<AnnotationEntity> doInBackground(Void... params) {
            ArrayList<AnnotationEntity> bookmarks = new ArrayList<AnnotationEntity>();
            try {
                ServiceResponse response = ApiClient.doGetRequest("users/" + mApp.getUserId_2() + "/books/"
                        + mBookIdExist + "/bookmarks", new HashMap<String, String>());
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    AnnotationEntity bookmark = new AnnotationEntity();
                    bookmark.setId(data.getJSONObject(i).getString("_id"));
                    bookmark.setSelectedText(data.getJSONObject(i).getString("selectedText"));
                    bookmark.setCreatedDate(data.getJSONObject(i).getString("createdDate"));
                    bookmarks.add(bookmark);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
            return bookmarks;
        }

        @Override
        protected void onPostExecute(ArrayList<AnnotationEntity> bookmarks) {
            if (bookmarks == null) {
                Toast.makeText(FixedFormatReaderActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(FixedFormatReaderActivity.this, AnnotationsActivity.class);
            intent.putExtra("ITEM_TITLE", mBookTitle);
            intent.putExtra("BOOKMARKS_LIST", bookmarks);
            startActivity(intent);
        }
    }

    private String getCurrentSectionId() {
        if (mViewPager != null && mViewPager.getAdapter() != null
                && mViewPager.getCurrentItem() < mPageIds.size()) {
            return mPageIds.get(mViewPager.getCurrentItem());
        }
        return "";
    }

    /**
     * Fire-and-forget POST of the last-read section. Errors are only printed.
     */
    private void updateInBackground(final String sectionId, final String bookId, final String userId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("sectionId", sectionId);
                try {
                    ApiClient.doPostRequest("users/" + userId + "/books/" + bookId
                            + "/lastreadlocation/update", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    private void updatePageNumView(int index) {
        if (index >= mPageIds.size()) {
            // The end of sample page has no number.
            mPageNumberView.setText("");
            return;
        }
        // Shown 1-based against the whole book; index 0 of 12 sections reads "1 / 12".
        int pageNumber = mSectionIds.indexOf(mPageIds.get(index)) + 1;
        if (pageNumber == 0) {
            pageNumber = index + 1;
        }
        mPageNumberView.setText(String.format("%d / %d", pageNumber,
                Math.max(mSectionIds.size(), mPageIds.size())));
    }

    /**
     * Appends to the existing list. Ids are trimmed of surrounding whitespace.
     */
    public void setSectionIds(JSONArray sectionIds) throws JSONException {
        for (int i = 0; i < sectionIds.length(); i++) {
            mSectionIds.add(sectionIds.getString(i).trim());
        }
    }

    public void setSampleSectionIds(JSONArray sectionIds) throws JSONException {
        for (int i = 0; i < sectionIds.length(); i++) {
            mSampleSectionIds.add(sectionIds.getString(i).trim());
        }
    }

    public void setBookEntity(BookEntity book) {
        this.mBook = book;
    }

    /**
     * Opens the downloaded book and returns its table of contents as a JSON array, filling the
     * title and the section ids on the way. A .spk book is read through BookDecryptManager (its
     * meta.json lists the sections); an older download holds the server's TOC reply
     * ({chapterIds, toc}) in the database. On a failure the exception is printed and "" or what
     * was read so far is returned.
     */
    public String getOfflineToc() {
        String toc = "";
        try {
            if (isNewDownLoad) {
                mBookDecryptManager = BookDecryptManager.getInstance(this, mBookIdExist, mBookPath);
                toc = mBookDecryptManager.getToc();

                JSONObject metaObj = new JSONObject(mBookDecryptManager.getMeta())
                        .getJSONObject("galridex:resource");
                if (mBookTitle.isEmpty()) {
                    mBookTitle = metaObj.optString("galridex:title", "");
                }
                Object documents = metaObj.getJSONObject("galridex:documents").get("galridex:document");
                if (documents instanceof JSONArray) {
                    JSONArray sectionIds = (JSONArray) documents;
                    for (int i = 0; i < sectionIds.length(); i++) {
                        mSectionIds.add(sectionIds.getJSONObject(i).getString("id").trim());
                    }
                } else {
                    mSectionIds.add(((JSONObject) documents).getString("id").trim());
                }
            } else {
                String storedToc = GalridexDbUtility.loadBookTocFromDb(mBookIdExist, this);
                if (storedToc.length() > 0) {
                    JSONObject tocObj = new JSONObject(storedToc);
                    toc = tocObj.getJSONArray("toc").toString();
                    setSectionIds(tocObj.getJSONArray("chapterIds"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toc;
    }

    /**
     * Called by the TOC fragment once the tree is shown: builds the pager and opens the book at the
     * last-read section (a sample opens at its first page).
     */
    public void onTocLoaded() {
        if (getSupportActionBar() != null && !mBookTitle.isEmpty()) {
            getSupportActionBar().setTitle(mBookTitle);
            if (!isAnalyticsSessionStarted) {
                isAnalyticsSessionStarted = true;
                prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
            }
        }
        mProgressBar.setVisibility(View.GONE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int totalWidth = metrics.widthPixels;

        int currentSectionIndex = 0;
        if (isSample) {
            mPageIds = mSampleSectionIds;
            mReaderAdapter = new FixedFormatReaderAdapter(getSupportFragmentManager(), mPageIds,
                    mBookIdExist, totalWidth, mBook);
        } else {
            mPageIds = mSectionIds;
            mReaderAdapter = new FixedFormatReaderAdapter(getSupportFragmentManager(), mPageIds,
                    mBookIdExist, totalWidth);
            try {
                // The offline last-read id first, then the online one, then the first page.
                int index = mPageIds.indexOf(prefs.getLastReadLocationOffLine(mBookIdExist));
                if (index == -1) {
                    index = mPageIds.indexOf(prefs.getLastReadLocationOnLine(mBookIdExist));
                }
                if (index != -1) {
                    currentSectionIndex = index;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mReaderAdapter.getCount() == 0) {
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        // One seek bar step per pager page, so progress equals the page index.
        mSeekBar.setMax(mReaderAdapter.getCount() - 1);
        mViewPager.setAdapter(mReaderAdapter);
        if (currentSectionIndex > 0) {
            mViewPager.setCurrentItem(currentSectionIndex, false);
        }
        updatePageNumView(currentSectionIndex);
        mSeekBar.setProgress(currentSectionIndex);
        if (currentSectionIndex < mPageIds.size()) {
            FixedFormatTocAdapter.currentSectionId = mPageIds.get(currentSectionIndex);
        }

        // The bars hide on their own 1.5 s after the book loads.
        mHideHandler.postDelayed(mHideRunnable, 1500);
    }

    public void goToNextPage() {
        if (mReaderAdapter != null && mViewPager.getCurrentItem() < mReaderAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    public void goToPrevPage() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * True for the sections included in the sample.
     */
    public boolean hasSectionId(String sectionId) {
        return mSampleSectionIds.contains(sectionId);
    }

    /**
     * Opens the page of a TOC entry. In a sample, a section outside the sample opens the end of
     * sample page. Unknown ids are ignored and the drawer stays open.
     */
    public void goToPageBySectionId(String sectionId) throws JSONException {
        if (mReaderAdapter == null || sectionId == null) {
            return;
        }
        int index = mPageIds.indexOf(sectionId);
        if (index == -1 && isSample && mSectionIds.contains(sectionId)) {
            index = mPageIds.size();
        }
        if (index >= 0 && index < mReaderAdapter.getCount()) {
            hideTocPanel();
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * The page HTML of a section of the downloaded book, or null if it cannot be read.
     */
    public static String getSection(String sectionId) {
        String doc = null;
        try {
            doc = mBookDecryptManager.getDocument(sectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * A resource of the downloaded book for a page's WebView, or null to let the WebView load the
     * URL itself. The pages point their resources at their own host; the decrypt manager names
     * entries by the path after "readerapi/" under its host, so only that path is passed on.
     */
    public static WebResourceResponse loadResourceByUrl(String url) {
        int pathStart = url.indexOf("/readerapi/");
        if (mBookDecryptManager == null || pathStart == -1) {
            return null;
        }
        return mBookDecryptManager.getAsset("https://reader.example/readerapi/"
                + url.substring(pathStart + "/readerapi/".length()));
    }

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

    public void hide() {
        // Skipped when the toolbar is already hidden, so repeated calls do not replay the slide.
        if (getSupportActionBar() != null && mToolBarContainer.getVisibility() != View.INVISIBLE) {

            Animation toolBarAnim = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            toolBarAnim.setDuration(200);
            toolBarAnim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the container's height, which show() uses as its slide.
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }
            });
            mToolBarContainer.startAnimation(toolBarAnim);

            Animation seekBarAnim = new TranslateAnimation(0, 0, 0, mSeekBarContainer.getHeight());
            seekBarAnim.setDuration(200);
            seekBarAnim.setAnimationListener(new AnimationListener() {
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
            mSeekBarContainer.startAnimation(seekBarAnim);
        }
    }

    public void show() {
        if (getSupportActionBar() != null) {
            updatePageNumView(mViewPager.getCurrentItem());
            mSeekBar.setProgress(mViewPager.getCurrentItem());

            Animation toolBarAnim = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            toolBarAnim.setDuration(200);
            toolBarAnim.setAnimationListener(new AnimationListener() {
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
            mToolBarContainer.startAnimation(toolBarAnim);

            Animation seekBarAnim = new TranslateAnimation(0, 0, mSeekBarContainer.getHeight(), 0);
            seekBarAnim.setDuration(200);
            seekBarAnim.setAnimationListener(new AnimationListener() {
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
            mSeekBarContainer.startAnimation(seekBarAnim);
        }
    }

    private void setUpDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The toolbar fades from alpha 1 to 0.5 as the drawer opens.
                    mToolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so it runs after layout. syncState installs the toggle's own icon, so the TOC
        // icon is set again afterwards.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }
}
