/*
 * Shows a downloaded or sample book as swipeable pages, with a seek bar, a page counter and a
 * table-of-contents drawer. onCreate works out the book id and file path, either from intent
 * extras or from a VIEW intent's data string, and wires the pager and seek bar listeners.
 * getOfflineToc opens the shared PdfFileDecryptManager and fills the title and section ids.
 * onTocLoaded must run after it: it builds the page adapter, restores the last read page and
 * schedules the toolbar to hide. The static sIsFullScreen flag records whether the toolbar and
 * seek bar are currently shown, and hide, show and the toggling methods keep it in step.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.adapters.PdfPagerAdapter;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderActivity extends AppCompatActivity {

    SessionUtility prefs;

    private ReaderBookView mViewPager;
    private PdfPagerAdapter mReaderAdapter;
    private String mBookWebUrl;

    private BookEntity mBook;

    private DrawerLayout mDrawerLayout;

    private String mBookIdExist;
    /**
     * Static so that the static getSection can read from it. It is assigned in getOfflineToc and
     * released through destroyInstance in onDestroy.
     */
    private static PdfFileDecryptManager mBookDecryptManager;

    private String mBookPath = "";
    private String mBookTitle = "";

    /**
     * Public and static, so it holds its value across instances. It is restored from saved state
     * and then overwritten by the intent extras whenever extras are present.
     */
    public static boolean isSample = false;
    private ProgressBar mProgressBar;

    /**
     * Both lists only grow: setSampleSectionIds, setSectionIds and getOfflineToc append to them
     * and nothing here clears them. Pager positions, the seek bar range and the page label are all
     * indexes into mSectionIds.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<String>();
    private ArrayList<String> mSectionIds = new ArrayList<String>();

    private AppCompatSeekBar mSeekBar;

    private RelativeLayout mSeekBarContainer;
    private LinearLayout mToolBarContainer;

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;

    private TextView mPageNumberView;

    /**
     * True while the toolbar and seek bar are visible: toggleActionBar hides them when it is true
     * and shows them when it is false.
     */
    public static boolean sIsFullScreen = true;

    Handler mHideHandler = new Handler();
    /**
     * Posted 1500 ms after onTocLoaded, so the chrome slides away once the first page is up.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            sIsFullScreen = false;
        }
    };

    ApplicationLevel mApp;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // Only isSample and the web URL survive recreation; the book id and path are rebuilt from
        // the intent below.
        if (savedInstanceState != null) {
            isSample = savedInstanceState.getBoolean("isSample");
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays while book
        // pages are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pdf_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        prefs = SessionUtility.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
            mBookTitle = bundle.getString("BOOK_TITLE");
            isSample = bundle.getBoolean("IS_SAMPLE");
            mBookWebUrl = bundle.getString("BOOK_WEB_URL");

            if (!isSample) {
                // Builds base/userId/bookId.spk, for example base "/books", user "42" and id "abc"
                // give "/books/42/abc.spk". Samples keep the empty path.
                mBookPath = prefs.getDownloadedBooksBasePath()
                        + File.separator + mApp.getUserId_2()
                        + File.separator + mBookIdExist + ".spk";
            }
        } else {
            // No extras, so the book comes from a VIEW intent whose data string names the file.
            String action = getIntent().getAction();
            String data = getIntent().getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null
                    && data.length() > 0) {

                mBookTitle = "";

                // Data that does not end in ".spk" is treated as a download-manager entry: its
                // last path segment is the lookup key, and the resolved path replaces data.
                if (!data.endsWith(".spk")) {
                    // Book reading started from advance download manager
                    data = Utility.getBookPathFromDownloadManager(this,
                            data.substring(data.lastIndexOf("/") + 1,
                                    data.length()));
                    mBookPath = data;
                }

                if (data.startsWith("file://")) {
                    mBookPath = data.substring(7, data.length());
                } else {
                    mBookPath = data;
                }

                mBookIdExist = data.substring(data.lastIndexOf("/") + 1,
                        data.length() - 4);

                getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
            }
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mBookTitle);

        getSupportActionBar().setHomeAsUpIndicator(
                getResources().getDrawable(R.drawable.ic_toc));

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.reader_home_progress_bar);

        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);

        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        mPageNumberView.setVisibility(View.GONE);

        setUpDrawer();

        mViewPager = (ReaderBookView) findViewById(R.id.pdfViewPager);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // The first page change while the chrome is shown hides it.
                if (sIsFullScreen) {
                    sIsFullScreen = false;
                    hide();
                }

                updatePageNumView(pos);
                mSeekBar.setProgress(pos);
                // pos indexes the full section list even in sample mode.
                FixedFormatTocAdapter.currentSectionId = mSectionIds.get(pos);
            }

        });

        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager jumps to the released position first. In sample mode the bar is then
                // pulled back to the sample count: with 5 sample ids, releasing at 8 leaves the
                // bar at 5.
                mViewPager.setCurrentItem(seekBar.getProgress());

                if (isSample && mSampleSectionIds.size() < seekBar.getProgress()) {
                    seekBar.setProgress(mSampleSectionIds.size());
                } else {
                    seekBar.setProgress(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Only drags update the label here; programmatic setProgress calls come from
                // onPageSelected, which updates the label itself.
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

        });
    }

    /**
     * Shows a 1-based position over the full section count, so index 0 of 12 sections reads "1 /
     * 12", in sample mode too.
     */
    private void updatePageNumView(int index) {
        if (null != mPageNumberView) {
            mPageNumberView.setText(String.format("%d / %d", (index + 1),
                    mSectionIds.size()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("isSample", isSample);
        savedInstanceState.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The screen is tagged in Localytics only when Utility reports analytics enabled for this
        // context.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Sample Pdf Reader Screen");
        }
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releases the decrypt manager shared with getSection before the activity goes away.
        PdfFileDecryptManager.destroyInstance(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When nothing is below this activity, a screen is started to return to before finishing:
        // store detail for a sample, otherwise home on the "My eBooks" tab.
        if (Utility.isLastActivityInStack(this)) {
            if (isSample) {
                Intent bookDetailIntent = new Intent(this,
                        StoreBookDetailActivity.class);
                bookDetailIntent.putExtra("BOOK_WEB_URL", mBookWebUrl);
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

    /**
     * Adds no items; returning true still shows the (empty) menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item ids are handled here, so every selection goes to the superclass, which includes
        // the drawer toggle's home button handling.
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends each trimmed string, keeping whatever ids are already in the list.
     */
    public void setSectionIds(JSONArray sectionIds) throws JSONException {
        for (int i = 0; i < sectionIds.length(); i++) {
            mSectionIds.add(sectionIds.getString(i).trim());
        }
    }

    /**
     * Same as setSectionIds but for the sample list, which bounds sample navigation and backs the
     * sample adapter.
     */
    public void setSampleSectionIds(JSONArray sectionIds) throws JSONException {
        for (int i = 0; i < sectionIds.length(); i++) {
            mSampleSectionIds.add(sectionIds.getString(i).trim());
        }
    }

    public void setBookEntity(BookEntity book) {
        this.mBook = book;
    }

    /**
     * Opens the book file, returns its TOC, and fills the title and section ids from
     * galridex:resource / galridex:documents / galridex:document[].id. On any failure the exception is
     * printed and whatever was read is kept. The TOC is "" if getToc failed, and the ids may be
     * partly filled.
     */
    public String getOfflineToc() {

        String toc = "";

        // Gets the manager for this book id and path and stores it in the static field that
        // getSection reads.
        mBookDecryptManager = PdfFileDecryptManager.getInstance(this,
                mBookIdExist, mBookPath);

        try {
            toc = mBookDecryptManager.getToc();

            JSONObject metaObj = new JSONObject(
                    mBookDecryptManager.getMeta()).getJSONObject("galridex:resource");
            mBookTitle = metaObj.getString("galridex:title");

            JSONArray sectionIds = metaObj.getJSONObject("galridex:documents")
                    .getJSONArray("galridex:document");
            for (int i = 0; i < sectionIds.length(); i++) {
                // Each document entry contributes its trimmed "id", appended after any ids already
                // present.
                mSectionIds.add(sectionIds.getJSONObject(i).getString("id")
                        .trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toc;
    }

    /**
     * Expects getOfflineToc to have filled mSectionIds; the seek bar range and the restored page
     * both come from that list.
     */
    public void onTocLoaded() {

        getSupportActionBar().setTitle(mBookTitle);
        mProgressBar.setVisibility(View.GONE);
        // Progress runs from 0 to size minus 1, matching zero-based pager positions; 12 sections
        // give a maximum of 11.
        mSeekBar.setMax(mSectionIds.size() - 1);

        int currentSectionIndex = -1;

        try {
            if (isSample) {
                currentSectionIndex = 0;
                updatePageNumView(currentSectionIndex);
            } else {
                // The restored page is tried in order: the offline last-read id, then the online
                // one, then page 0. An id missing from the list yields -1 and falls through.
                currentSectionIndex = getCurrentIndexById(prefs
                        .getLastReadLocationOffLine(mBookIdExist));
                if (currentSectionIndex == -1) {
                    currentSectionIndex = getCurrentIndexById(prefs
                            .getLastReadLocationOnLine(mBookIdExist));
                }
                if (currentSectionIndex == -1) {
                    currentSectionIndex = 0;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A sample pages only over its own ids, while the seek bar and label still use the full
        // list.
        if (isSample) {
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(),
                    mSampleSectionIds, mBookIdExist, this.mBook);
        } else {
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(),
                    mSectionIds, mBookIdExist, this.mBook);
        }

        mViewPager.setAdapter(mReaderAdapter);

        // Index 0 needs no jump because the newly set adapter starts there.
        if (currentSectionIndex > 0) {
            mViewPager.setCurrentItem(currentSectionIndex, true);
        }

        // Schedules hide, which also clears sIsFullScreen.
        mHideHandler.postDelayed(mHideRunnable, 1500);
    }

    /**
     * Linear search returning the first match, or -1 when the id is absent or null, since
     * String.equals(null) is false.
     */
    private int getCurrentIndexById(String id) {
        int index = -1;
        for (int i = 0; i < mSectionIds.size(); i++) {
            if (mSectionIds.get(i).equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Advances one page with animation while the current position is below the section count.
     */
    public void goToNextPage() {
        if (mViewPager.getCurrentItem() < mSectionIds.size()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Steps back one page with animation; does nothing on the first page.
     */
    public void goToPrevPage() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Checks membership in the sample list only, not in the full section list.
     */
    public boolean hasSectionId(String sectionId) {

        if (mSampleSectionIds.size() >= 0
                && mSampleSectionIds.contains(sectionId)) {
            return true;
        }

        return false;
    }

    /**
     * Finds the first matching position in the full list; an unknown id changes nothing. In sample
     * mode the target is capped at the sample count: with 3 sample ids, index 7 goes to 3.
     */
    public void goToPageBySectionId(final String sectionId)
            throws JSONException {

        int index = -1;
        if (null != mSectionIds && mSectionIds.size() > 0) {

            for (int i = 0; i < mSectionIds.size(); i++) {
                if (sectionId.equals(mSectionIds.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        if (index >= 0) {
            hideTocPanel();

            if (isSample) {
                if (index <= mSampleSectionIds.size()) {
                    mViewPager.setCurrentItem(index);
                } else {
                    mViewPager.setCurrentItem(mSampleSectionIds.size());
                }
            } else {
                mViewPager.setCurrentItem(index);
            }

            if (sIsFullScreen) {
                sIsFullScreen = false;
                hide();
            }
        }
    }

    /**
     * Static, so it reads the manager set by the last getOfflineToc. Any exception, including
     * calls before a manager exists, is printed and null is returned.
     */
    public static byte[] getSection(String sectionId) {

        byte[] doc = null;

        try {

            doc = mBookDecryptManager.getDocument(sectionId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Closes the left drawer and hides the chrome if it is shown, keeping sIsFullScreen in step.
     */
    public void hideTocPanel() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);

        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        }
    }

    /**
     * Flips sIsFullScreen and hides or shows the toolbar and seek bar to match.
     */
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
     * Skips the animation when the toolbar container is already INVISIBLE, so repeated calls do
     * not re-run it. The toolbar slides up by its own height and the seek bar down by its own
     * height over 200 ms. Each becomes INVISIBLE only at the end, so its layout space is kept.
     */
    public void hide() {
        if (null != getSupportActionBar() && mToolBarContainer.getVisibility() != View.INVISIBLE) {

            mPageNumberView.setVisibility(View.GONE);

            // hide toolbar
            Animation toolBarAnim = new TranslateAnimation(0, 0, 0,
                    -mToolBarContainer.getHeight());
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
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }
            });

            mToolBarContainer.startAnimation(toolBarAnim);

            // hide seekbar
            Animation seekBarAnim = new TranslateAnimation(0, 0, 0,
                    mSeekBarContainer.getHeight());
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

    /**
     * Has no visibility guard. Each bar starts one height off-screen and slides back in over 200
     * ms, becoming VISIBLE when its animation starts so the slide can be seen.
     */
    public void show() {
        if (null != getSupportActionBar()) {

            // show toolbar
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

            // show seekbar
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

            // Makes the page number visible at once; the seek bar animation's end sets it visible
            // again.
            mPageNumberView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toggle refreshes the options menu on open and close, and dims the toolbar as the drawer
     * slides: fully open gives 1 - 1/2 = 0.5 alpha.
     */
    private void setUpDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.drawer_open, R.string.drawer_close) {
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
                    mToolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Posted so syncState runs once the drawer layout is ready, after which the navigation
        // icon is replaced with the gray TOC drawable.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }
}
