/*
 * Opens a protected book file, reads its table of contents and section list through
 * PdfFileDecryptManager, and shows its pages with MuPDF in a PDFReaderView2 with a page seek bar
 * and a page counter. onCreate works out mBookPath from the launch extras or from an ACTION_VIEW
 * data URI. getOfflineToc then fills mSectionIds, mBookTitle and mFinalBookPath, and it must run
 * before onTocLoaded, which builds the MuPDF core and view and jumps to the last read section. A
 * section's index in mSectionIds is also its page index for the seek bar, the document view and
 * the saved reading position. onStop stores the displayed section locally and, when online, posts
 * it to the server; the static sIsFullScreen flag records whether the toolbar and seek bar are
 * showing.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.PDFPageAdapter2;
import com.artifex.mupdfdemo.PDFReaderView2;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MainPdfReaderTocAdapter;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderActivity extends AppCompatActivity {


    private static final String TAG = "MainPdfReaderActivity";
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ProgressBar mProgressBar;
    /**
     * Static, so it is shared by every instance of this activity. getOfflineToc assigns it, and
     * onTocLoaded uses it to fetch the PDF key, so onTocLoaded depends on getOfflineToc having run
     * first.
     */
    private static PdfFileDecryptManager mBookDecryptManager;
    private RelativeLayout mWrapper;
    private MuPDFCore mCore;
    private PDFReaderView2 mDocView;
    private PDFPageAdapter2 mAdapter;
    private AppCompatSeekBar mSeekBar;
    private RelativeLayout mSeekBarContainer;
    private LinearLayout mToolBarContainer;
    private TextView mPageNumberView;
    /**
     * Keeps the analytics start and stop calls paired: onResume or onTocLoaded starts a session
     * only when none is open, and onPause stops only one that was started.
     */
    private boolean isAnalyticsSessionStarted = false;
    private String mBookIdExist;
    private String mBookPath = "";
    private String mBookTitle = "";
    private String mBookWebUrl;
    /**
     * Set when state is saved and cleared on resume; onStop destroys the decrypt manager instance
     * only while this is false.
     */
    private boolean destroyFlag = false;
    private Toolbar mToolbar;
    ApplicationLevel mApp;
    /**
     * Section ids in metadata document order; position i is the page index used by goToPage, the
     * seek bar and the last-read lookups.
     */
    private ArrayList<String> mSectionIds = new ArrayList();
    /**
     * True while the toolbar and seek bar are showing: toggleActionBar hides them when it is true
     * and shows them when it is false. Starts true and is cleared by mHideRunnable after the first
     * delayed hide.
     */
    public static boolean sIsFullScreen = true;
    /**
     * Stays empty until getOfflineToc reads a path from the decrypt manager; onTocLoaded treats an
     * empty value as a failed load.
     */
    private String mFinalBookPath = "";

    SessionUtility prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalridexLogger.info(TAG, "getOfflineToc onCreate ");

        mApp = ApplicationLevel.getInstance();

        // Restores the web URL after recreation; launch extras, if present, overwrite it further
        // down.
        if (savedInstanceState != null) {
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }


        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; the
        // keep-screen-on flag is cleared again in onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_pdf_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        prefs = SessionUtility.getInstance(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
            mBookTitle = bundle.getString("BOOK_TITLE");
            mBookWebUrl = bundle.getString("BOOK_WEB_URL");
            // Built from the download base path, the user id and the book id, e.g. base "/books",
            // user "u1", id "42" gives "/books/u1/42.spk".
            mBookPath = prefs.getDownloadedBooksBasePath() + File.separator + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";

        } else {
            // With no extras the activity was opened for a file, so the book comes from the
            // intent's data URI.
            String action = getIntent().getAction();
            String bookFilePath = getIntent().getDataString();

            if (Intent.ACTION_VIEW.equals(action) && bookFilePath != null && bookFilePath.length() > 0) {
                mBookTitle = "";

                // A URI not ending in ".spk" is resolved through the download manager, using only
                // its last path segment as the lookup name.
                if (!bookFilePath.endsWith(".spk")) {
                    bookFilePath = Utility.getBookPathFromDownloadManager(this, bookFilePath.substring(bookFilePath.lastIndexOf("/") + 1, bookFilePath.length()));
                    mBookPath = bookFilePath;
                }

                if (bookFilePath.startsWith("file://")) {
                    mBookPath = bookFilePath.replace("file://", "");
                } else {
                    mBookPath = bookFilePath;
                }

                // The file is accepted only when a user is logged in and the path contains that
                // user's id; the book id is the file name without ".spk", e.g. "42". Otherwise the
                // activity finishes, but finish() only schedules that, so the rest of onCreate
                // still runs.
                if (prefs.isLoggedIn() && mBookPath.contains(mApp.getUserId_2())) {
                    mBookIdExist = bookFilePath.substring(bookFilePath.lastIndexOf("/") + 1, bookFilePath.length()).replace(".spk", "");
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                } else {
                    mBookIdExist = "";
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    this.finish();
                }

            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(mBookTitle);
            // The home indicator is replaced by a table-of-contents icon that opens the drawer.
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_toc_gray));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_pdf);
        mProgressBar = (ProgressBar) findViewById(R.id.pdf_reader_home_progress_bar);
        mWrapper = (RelativeLayout) findViewById(R.id.mainPageWrapper);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.INVISIBLE);

        // While the user drags, only the page label follows the thumb; the actual page jump
        // happens once, when the thumb is released.
        mSeekBar.setOnSeekBarChangeListener(new AppCompatSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser){
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                goToPage(seekBar.getProgress());
            }
        });

        setUpDrawer();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        destroyFlag = true;
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        destroyFlag = false;

        // Files opened by ACTION_VIEW have an empty title here, so their session starts in
        // onTocLoaded once the title has been read from the metadata.
        if (mBookTitle != null && !isAnalyticsSessionStarted && !mBookTitle.isEmpty()) {

            isAnalyticsSessionStarted = true;
            prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
        }

        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Main Pdf Reader Screen");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isAnalyticsSessionStarted) {
            isAnalyticsSessionStarted = false;
            prefs.stopReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mDocView != null) {
            // mDocView exists only after onTocLoaded authenticated the document. The displayed
            // index is mapped to its section id, which is posted to the server only when a
            // connection exists and is always saved locally.
            if (Utility.isInternetConnected(MainPdfReaderActivity.this) && mSectionIds.size() > 0) {
                updateInBackground(mSectionIds.get(mDocView.getDisplayedViewIndex()), mBookIdExist, mApp.getUserId_2());
            }

            try {
                if(mSectionIds.size() > 0) {
                    prefs.saveLastReadLoacationOffLineJson(mBookIdExist, mSectionIds.get(mDocView.getDisplayedViewIndex()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Wakes any thread waiting on this activity's monitor.
        synchronized (MainPdfReaderActivity.this) {
            notifyAll();
        }

        // After a state save the decrypt manager is kept for the recreated activity; otherwise it
        // is torn down, and a NullPointerException from that is ignored.
        if (!destroyFlag) {

            try{
                PdfFileDecryptManager.destroyInstance(MainPdfReaderActivity.this);
            }catch (NullPointerException e){

            }

        }
    }

    /**
     * Posts the section id to "users/{userId}/books/{bookId}/lastreadlocation/update" on an
     * AsyncTask thread. Failures are only printed, and nothing is reported back to the activity.
     */
    private void updateInBackground(final String sectionId, final String bookId, final String userId) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("sectionId", sectionId);

                try {

                    ApiClient.doPostRequest("users/" + userId + "/books/" + bookId + "/lastreadlocation/update", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(null, null, null);
    }

    @Override
    public void onBackPressed() {


        // When this is the last activity in the task, the home screen is started on its "My
        // eBooks" tab so Back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {

            Intent i = new Intent(MainPdfReaderActivity.this, HomeScreenActivity.class);
            i.putExtra("GO_TO_TAB", "My eBooks");
            startActivity(i);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating a menu, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private void setUpDrawer() {
        // The toggle binds the drawer to the toolbar and rebuilds the options menu whenever the
        // drawer settles open or closed.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to at most half transparency: slideOffset runs from 0 to 1 and
                // alpha from 1 to 0.5, e.g. an offset of 0.6 gives alpha 0.7.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mToolbar.setAlpha(1 - (slideOffset / 2));

            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Posted so it runs after the drawer is laid out; setting the icon after syncState keeps
        // the table-of-contents icon in place of the toggle's own.
        mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });

    }


    /**
     * Returns the TOC text from the decrypt manager. From the metadata JSON it reads
     * galridex:resource, takes galridex:title as the book title and appends each trimmed "id"
     * under galridex:documents/galridex:document to mSectionIds. Any exception is only printed, so
     * the fields keep whatever was set before the failure, and the result stays "" if getToc
     * failed.
     */
    public String getOfflineToc() {


        String toc = "";
        mBookDecryptManager = PdfFileDecryptManager.getInstance(MainPdfReaderActivity.this, mBookIdExist, mBookPath);
        try {
            toc = mBookDecryptManager.getToc();

            JSONObject metaJsonObj = new JSONObject(mBookDecryptManager.getMeta());
            JSONObject resourceObj = metaJsonObj.getJSONObject("galridex:resource");
            mBookTitle = resourceObj.getString("galridex:title");

            JSONObject docsObj = resourceObj.getJSONObject("galridex:documents");
            JSONArray docArray = docsObj.getJSONArray("galridex:document");

            for (int i = 0; i < docArray.length(); i++) {
                JSONObject docObj = docArray.getJSONObject(i);
                String docId = docObj.getString("id");
                mSectionIds.add(docId.trim());
            }

            mFinalBookPath = mBookDecryptManager.getBookPath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return toc;
    }

    /**
     * Runs after getOfflineToc and uses the title, section ids, book path and decrypt manager it
     * set up.
     */
    public void onTocLoaded() {

        GalridexLogger.info(TAG, "onTocLoaded init");

        if (getSupportActionBar() != null && !mBookTitle.isEmpty()) {
            getSupportActionBar().setTitle(mBookTitle);
            if (!isAnalyticsSessionStarted) {
                isAnalyticsSessionStarted = true;
                prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
            }
        }

        // Lets progress run from 0 to count minus 1, matching section indices, e.g. three sections
        // give a maximum of 2.
        mSeekBar.setMax(mSectionIds.size() - 1);
        int currentSectionIndex = -1;
        try {
            // Resumes at the locally saved section; an id that is missing from the list gives -1
            // and falls back to the first section.
            currentSectionIndex = getCurrentIndexById(prefs.getLastReadLocationOffLine(mBookIdExist));

            if (currentSectionIndex == -1) {
                currentSectionIndex = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            GalridexLogger.info(TAG, "onTocLoaded MuPDFCore init");
            if (mFinalBookPath.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else {

                mCore = new MuPDFCore(getApplicationContext(), mFinalBookPath);


                // The reader view is built only inside this branch, after MuPDF accepts the key
                // the decrypt manager returns for this book id.
                if (mCore != null && mCore.needsPassword()) {

                    GalridexLogger.info(TAG, "onTocLoaded mCore.needsPassword() init");

                    if (mCore.authenticatePassword(mBookDecryptManager.getPdfKey(mBookIdExist))) {

                        GalridexLogger.info(TAG, "onTocLoaded mCore.authenticate success");
                        // Keeps the page label and seek bar in step with swipes. A tap toggles the
                        // bars, and any document motion hides them if they are showing.
                        mDocView = new PDFReaderView2(this) {
                            @Override
                            protected void onMoveToChild(int i) {
                                if (mCore == null)
                                    return;
                                updatePageNumView(i);
                                mSeekBar.setProgress(i);
                                super.onMoveToChild(i);
                            }

                            @Override
                            protected void onTapMainDocArea() {
                                toggleActionBar();

                            }

                            @Override
                            protected void onDocMotion() {

                                if (sIsFullScreen) {
                                    sIsFullScreen = false;
                                    hide();
                                }
                            }
                        };
                        mAdapter = new PDFPageAdapter2(this, mCore);
                        mDocView.setAdapter(mAdapter);
                        mWrapper.addView(mDocView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        goToPage(currentSectionIndex);

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }

                    mProgressBar.setVisibility(View.GONE);
                    // Hides the bars 1.5 seconds after loading, which also sets sIsFullScreen to
                    // false.
                    mHideHandler.postDelayed(mHideRunnable, 1500);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Linear search returning the first matching index, or -1 when the id is absent or null.
     */
    private int getCurrentIndexById(String id) {
        GalridexLogger.info(TAG, "getCurrentIndexById:" + id);

        int sectionIndex = -1;

        for (int i = 0; i < mSectionIds.size(); i++) {
            if (mSectionIds.get(i).equals(id)) {
                sectionIndex = i;
                break;
            }
        }

        return sectionIndex;
    }

    /**
     * Out-of-range numbers are ignored. The seek bar and the TOC adapter's static current section
     * id are updated even when the view does not exist yet.
     */
    private void goToPage(int pageNo) {
        GalridexLogger.info(TAG, "goToPage:" + pageNo);

        if (pageNo >= 0 && pageNo < mSectionIds.size()) {

            mSeekBar.setProgress(pageNo);
            MainPdfReaderTocAdapter.currentSectionId = mSectionIds.get(pageNo);

            if (mDocView != null) {
                mDocView.setDisplayedViewIndex(pageNo);
            }
        }
    }

    /**
     * Null, empty or unknown ids do nothing; a match closes the drawer and then jumps to its
     * index.
     */
    public void goToPageBySectionId(String sectionId) {
        GalridexLogger.info(TAG, "goToPageBySectionId:" + sectionId);

        if (sectionId != null && !sectionId.equals("")) {

            int pageNo = -1;
            if (mSectionIds != null && mSectionIds.size() > 0) {
                for (int i = 0; i < mSectionIds.size(); i++) {
                    if (sectionId.equals(mSectionIds.get(i))) {
                        pageNo = i;
                        break;
                    }
                }
            }

            if (pageNo >= 0) {
                hideTocPanel();
                goToPage(pageNo);
            }

        }

    }

    /**
     * Shows a one-based page over MuPDF's page count, e.g. index 0 of a 12-page file reads "1 /
     * 12".
     */
    private void updatePageNumView(int index) {
        if (mCore == null)
            return;
        mPageNumberView.setText(String.format("%d / %d", index + 1, mCore.countPages()));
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
     * Slides the toolbar up and the seek bar down by their own heights over 200 ms. The views are
     * made invisible only when the animations end, and nothing happens if the toolbar is already
     * invisible.
     */
    public void hide() {
        if (getSupportActionBar() != null) {

            if (mToolBarContainer.getVisibility() != View.INVISIBLE) {
                Animation animation = new TranslateAnimation(0, 0, 0, -(mToolBarContainer.getHeight()));
                animation.setDuration(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mToolBarContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mToolBarContainer.startAnimation(animation);

                Animation translateAnim = new TranslateAnimation(0, 0, 0, mSeekBarContainer.getHeight());
                translateAnim.setDuration(200);
                translateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mPageNumberView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSeekBarContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mSeekBarContainer.startAnimation(translateAnim);
            }
        }
    }

    /**
     * Reads mDocView without a null check, so it relies on onTocLoaded having built the view; it
     * syncs the label and seek bar before sliding the bars back in.
     */
    public void show() {

        if (getSupportActionBar() != null) {

            updatePageNumView(mDocView.getDisplayedViewIndex());
            mSeekBar.setProgress(mDocView.getDisplayedViewIndex());

            Animation animation = new TranslateAnimation(0, 0, -(mToolBarContainer.getHeight()), 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(animation);

            Animation translateAnim = new TranslateAnimation(0, 0, mSeekBarContainer.getHeight(), 0);
            translateAnim.setDuration(200);
            translateAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSeekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSeekBarContainer.startAnimation(translateAnim);

        }
    }

    /**
     * Created with the activity on the main thread, so the delayed hide runs on the UI thread.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            sIsFullScreen = false;
        }
    };
}
