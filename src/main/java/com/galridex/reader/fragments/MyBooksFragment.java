/*
 * Shows one tab of the user's book library: recent, downloaded or all books, picked by matching
 * the "TAB_TITLE" argument against the three public title constants. Books come from the
 * recent-books JSON in SessionUtility, from the local database through GalridexDbUtility, or from
 * the server through ApiClient. Each source is turned into BookEntity items by getBook and placed
 * in the shared mBookList, which MyBookListAdapter displays. AsyncTasks do the loading:
 * LoadBookListTask fills the tab, LoadCategoryDataTask fills the subject chips shown only on the
 * all-books tab, and LoadSubjectWiseBooks reloads the grid when a chip is tapped. Static flags on
 * LibraryFragment pass download and refresh state between the tabs, and tapping a book opens the
 * reader activity that matches its format.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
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

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.adapters.MyBookListAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.SubjectCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handed to MyBookListAdapter at construction so that taps on book cards arrive in onItemClick.
 */
public class MyBooksFragment extends Fragment implements MyBookListAdapter.OnItemClickListener {

    /**
     * Set in onAttach; used for connectivity checks, SessionUtility and the category chip layout
     * manager.
     */
    private Context mContext;
    /**
     * The three tab titles are compared with the "TAB_TITLE" argument. ALL_BOOKS is also the title
     * of the first category chip, which lets a chip tap tell "all books" apart from a subject.
     */
    public static final String DOWNLOADED_BOOKS = "Downloaded";
    public static final String RECENT_BOOKS = "Recent";
    public static final String ALL_BOOKS = "All eBooks";
    private RecyclerView mBookListView;
    /**
     * Built by splitting the comma-separated id string from SessionUtility on commas with any
     * surrounding spaces, so "a, b ,c" gives [a, b, c]. Arrays.asList returns a fixed-size list,
     * so the field is always replaced, never added to.
     */
    private List<String> downloadedBooksIdList = new ArrayList<>();
    private MyBookListAdapter mAdapter;
    private SessionUtility mPrefs;
    /**
     * Filled by the parse methods (often on a background thread) and passed to the adapter on the
     * main thread; every load clears it first.
     */
    private ArrayList<BookEntity> mBookList = new ArrayList<BookEntity>();
    /**
     * Starts as "" so no tab branch matches until onActivityCreated reads the argument.
     */
    public String mCurrentTab = "";
    /**
     * Set when a book is opened from the recent tab, so the list is rebuilt on return; kept across
     * recreation through onSaveInstanceState.
     */
    private boolean mRefreshRecentBooksOnResume = false;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    private Button mNoContentButton;
    /**
     * Static and overwritten by each attach; used for intents, toasts, dialogs and the login
     * redirect.
     */
    public static Activity mActivity;
    /**
     * The task handles let a new load cancel the previous one of the same kind, and let
     * onDestroyView cancel all of them.
     */
    private LoadBookListTask mLoadBookListTask;
    private ProgressBar mProgressBar;
    private RecyclerView mSubjectCategoriesRecyclerView;
    private CategoriesAdapter mCategoriesAdapter;
    private LoadCategoryDataTask mLoadCategories;
    private LoadSubjectWiseBooks mLoadSubjectWiseBooks;
    /**
     * Set in onActivityCreated; supplies the user id used as the database key.
     */
    ApplicationLevel mApp;

    @Override
    public void onAttach(Context context) {
        // Keeps the context for later calls and also stores it in the static mActivity when it is
        // an Activity.
        super.onAttach(context);
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        // Returning from a reader or from another screen can change the recent order or the
        // download state, so the visible data is refreshed here.
        super.onResume();

        // The recent list is rebuilt synchronously on the main thread, only after a book was
        // opened from this tab. The flag is cleared first so this happens once per opening.
        if (mCurrentTab.equals(RECENT_BOOKS) && mRefreshRecentBooksOnResume) {
            mRefreshRecentBooksOnResume = false;
            // Ids are read again because a download or removal may have happened while the
            // fragment was paused.
            this.downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
            mBookList.clear();
            getRecentBooks();
            // The placeholder is hidden only when books were found; an empty result leaves the
            // views and the adapter unchanged.
            if (mBookList.size() > 0) {
                mAdapter.updateEntries(mBookList);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
            }
        } else if (mCurrentTab.equals(ALL_BOOKS) && mBookList.size() > 0 && (LibraryFragment.mDownloading || LibraryFragment.sRefreshAllBooksFragment)) {
            this.downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
            // While a download is running the cards are only redrawn and no statuses are
            // recomputed; otherwise each book's label is set again from the fresh id list.
            if (LibraryFragment.mDownloading) {
                mAdapter.updateEntries(mBookList);
            } else if (LibraryFragment.sRefreshAllBooksFragment) {
                // The shared flag is cleared before the loop so a later resume or visibility
                // change does not redo the refresh.
                LibraryFragment.sRefreshAllBooksFragment = false;
                for (BookEntity be : mBookList) {
                    if (downloadedBooksIdList.contains(be.getBookIdExist())) {
                        // "Remove" and "Download" are the same labels getBook assigns, so cards
                        // look the same whichever path set them.
                        be.setDonloadStatus("Remove");
                    } else {
                        be.setDonloadStatus("Download");
                    }
                }
                mAdapter.updateEntries(mBookList);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The ViewPager calls this when a page becomes visible or hidden; each branch acts only
        // when the page becomes visible.
        super.setUserVisibleHint(isVisibleToUser);
        // The downloaded tab reloads in the background only when sRefreshDownloadFragment is set,
        // which updatePendingBookDownloadTask does after a completed download.
        if (mCurrentTab.equals(DOWNLOADED_BOOKS) && isVisibleToUser && LibraryFragment.sRefreshDownloadFragment) {
            LibraryFragment.sRefreshDownloadFragment = false;
            this.downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
            mBookList.clear();
            loadBookListTask();
        } else if (isVisibleToUser && mCurrentTab.equals(RECENT_BOOKS) && !mRefreshRecentBooksOnResume) {
            mRefreshRecentBooksOnResume = false;
            this.downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
            mBookList.clear();
            getRecentBooks();
            if (mBookList.size() > 0) {
                mAdapter.updateEntries(mBookList);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
            }
        } else if (isVisibleToUser && mCurrentTab.equals(ALL_BOOKS) && mBookList.size() > 0) {
            this.downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
            if (LibraryFragment.mDownloading) {
                mAdapter.updateEntries(mBookList);
            } else if (LibraryFragment.sRefreshAllBooksFragment) {
                LibraryFragment.sRefreshAllBooksFragment = false;
                for (BookEntity be : mBookList) {
                    if (downloadedBooksIdList.contains(be.getBookIdExist())) {
                        be.setDonloadStatus("Remove");
                    } else {
                        be.setDonloadStatus("Download");
                    }
                }
                mAdapter.updateEntries(mBookList);
            }
        }
    }

    public void showNoContentView() {
        // Shows the placeholder with whatever icon, message and button text LoadBookListTask last
        // set.
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_book_category_fragment, container, false);
        mBookListView = (RecyclerView) view.findViewById(R.id.org_book_gridview);
        mSubjectCategoriesRecyclerView = (RecyclerView) view.findViewById(R.id.book_subject_category_list);
        mNoContentMessage = (TextView) view.findViewById(R.id.library_no_book_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.book_progress_bar);
        // The grid column count comes from an integer resource, so it can differ by screen
        // configuration.
        mBookListView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        // The placeholder starts hidden; LoadBookListTask's onPostExecute shows and fills it.
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's action depends on its current text, which onPostExecute sets to
                // match the empty or offline state.
                String clickTitle = mNoContentButton.getText().toString();
                if (clickTitle.equalsIgnoreCase("TRY AGAIN")) {
                    // Retrying reloads both the book list and the category chips, and only when
                    // online; offline the tap does nothing.
                    if (Utility.isInternetConnected(mContext)) {
                        loadBookListTask();
                        loadCategoryData();
                    }

                } else if (clickTitle.equalsIgnoreCase("GOTO STORE")) {
                    ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
                } else if (clickTitle.equalsIgnoreCase("START READING NOW") || clickTitle.equalsIgnoreCase("DOWNLOAD NOW")) {
                    // The pager is looked up inside the container the fragment was inflated into.
                    // It moves to the third page only when the pager exists and has exactly three
                    // pages.
                    if (container != null) {
                        ViewPager viewPager = (ViewPager) container.findViewById(R.id.organizationLibraryViewPager);
                        if (viewPager != null && viewPager.getAdapter().getCount() == 3) {
                            viewPager.setCurrentItem(2);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The steps here run in order: restore the refresh flag, read the tab, load preferences
        // and ids, then build the adapter. getBook reads downloadedBooksIdList, so the ids must be
        // loaded before any list task starts.
        mApp = ApplicationLevel.getInstance();
        if (savedInstanceState != null) {
            // Restores the flag saved in onSaveInstanceState, so a rebuilt recent tab still
            // reloads after a book was opened.
            mRefreshRecentBooksOnResume = savedInstanceState.getBoolean("refresh_recent_books");
        }

        Bundle args = getArguments();
        if (args != null) {
            mCurrentTab = args.getString("TAB_TITLE");
        }
        mPrefs = SessionUtility.getInstance(mContext);
        downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            BluetoothAdapter.getDefaultAdapter();
        }

        mAdapter = new MyBookListAdapter(getActivity(), mBookList, this, this);
        mBookListView.setAdapter(mAdapter);
        // A fragment that still holds books skips the reload and only hides the progress bar.
        if (mBookList.size() == 0) {
            loadBookListTask();
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

        // Subject chips appear only on the all-books tab; the other tabs hide the strip.
        if (mCurrentTab.equals(ALL_BOOKS)) {
            mSubjectCategoriesRecyclerView.setVisibility(View.VISIBLE);
            mCategoriesAdapter = new CategoriesAdapter();
            // The chip strip scrolls horizontally, separate from the book grid.
            mSubjectCategoriesRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mSubjectCategoriesRecyclerView.setAdapter(mCategoriesAdapter);
            if (mCategoriesAdapter.mCategoryList.size() == 0) {
                loadCategoryData();
            }
        } else {
            mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
        }
    }

    private void loadBookListTask() {
        // Cancelling stops the old task's onPostExecute from running, so only the newest load
        // updates the views.
        if (mLoadBookListTask != null) {
            mLoadBookListTask.cancel(true);
        }
        mLoadBookListTask = new LoadBookListTask();
        // Plain execute uses AsyncTask's default executor, which is serial from API 11, and runs
        // queued tasks one after another.
        mLoadBookListTask.execute();
    }

    @Override
    public void onDestroyView() {
        // All three tasks are cancelled before the views go away, so none of their onPostExecute
        // callbacks touches destroyed views.
        if (mLoadBookListTask != null) {
            mLoadBookListTask.cancel(true);
        }
        if (mLoadCategories != null) {
            mLoadCategories.cancel(true);
        }
        if (mLoadSubjectWiseBooks != null) {
            mLoadSubjectWiseBooks.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private mChildFragmentManager field by reflection once
            // the fragment is detached. If the field does not exist under that name, the exception
            // is rethrown unchecked and the detach crashes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemClick(final BookEntity be) {
        // The format comparison ignores case, so "PDF" or "Fixed" also match. Fixed-format and PDF
        // books open only when downloaded; tapping one that is not downloaded does nothing here.
        if (be.getBookType().equalsIgnoreCase("fixed")) {
            boolean isDownloaded = mAdapter.isBookdownloaded(be.getBookIdExist());
            if (isDownloaded) {
                openFixedFormatReader(be, true);
            }
        } else if (be.getBookType().equalsIgnoreCase("pdf")) {
            boolean isDownloaded = mAdapter.isBookdownloaded(be.getBookIdExist());
            if (isDownloaded) {
                openPdfReader(be);
            }
        } else {
            // Every other format, including the "reflow" default from getBook, opens the local
            // copy when downloaded, opens with the download flag false when online, and otherwise
            // shows an error dialog.
            boolean isDownloaded = mAdapter.isBookdownloaded(be.getBookIdExist());
            if (isDownloaded) {
                openBook(be, true);
            } else if (Utility.isInternetConnected(mActivity)) {
                openBook(be, false);
            } else {
                Utility.alertdialog(mActivity, "Error", "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
            }
        }
    }

    @Override
    public void onStop() {
        // Unregisters the adapter's receivers, which onStart registers; the two calls stay paired
        // over the visible lifetime.
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    @Override
    public void onStart() {
        // mAdapter exists by this point because onActivityCreated runs before onStart.
        mAdapter.registerReceiver();
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the recent-refresh flag so onActivityCreated can restore it after recreation.
        bundle.putBoolean("refresh_recent_books", mRefreshRecentBooksOnResume);
    }

    public void openFixedFormatReader(final BookEntity be, boolean isbookdownloaded) {
        // Records a "Book opened" event through Utility.tagLocalystEvent, with the source and book
        // format as attributes.
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("source", "card");
        attributes.put("book type", "Fixed format");
        Utility.tagLocalystEvent(mActivity, "Book opened", attributes);

        // The save to recent books is posted to handler, so it runs on that handler's thread after
        // this method returns. Only non-empty book JSON is saved, and a JSON parse failure is
        // printed and skipped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (be.getBookJsonObject().length() > 0) {
                    try {
                        mPrefs.saveRecentBooks(new JSONObject(be.getBookJsonObject()), be.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The flag is set only on the recent tab, so that when the reader closes, onResume
        // rebuilds the list including this book.
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }
        // The reader receives the book id, title, web URL id and download flag as extras, with
        // IS_SAMPLE always false.
        Intent intentBook = new Intent(mActivity, FixedFormatReaderActivity.class);
        intentBook.putExtra("BOOK_ID_EXIST", be.getBookIdExist());
        intentBook.putExtra("BOOK_TITLE", be.getTitle());
        intentBook.putExtra("BOOK_DOWNLOAD_FLAG", isbookdownloaded);
        intentBook.putExtra("IS_SAMPLE", false);
        intentBook.putExtra("BOOK_WEB_URL", be.getWebUrlId());
        startActivity(intentBook);
    }

    public void openPdfReader(final BookEntity be) {
        // Works like openFixedFormatReader but targets the PDF reader and sends no download or
        // sample extras.
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("source", "card");
        attributes.put("book type", "pdf");
        Utility.tagLocalystEvent(mActivity, "Book opened", attributes);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (be.getBookJsonObject().length() > 0) {
                    try {
                        mPrefs.saveRecentBooks(new JSONObject(be.getBookJsonObject()), be.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }
        Intent intentBook = new Intent(mActivity, MainPdfReaderActivity.class);
        intentBook.putExtra("BOOK_ID_EXIST", be.getBookIdExist());
        intentBook.putExtra("BOOK_TITLE", be.getTitle());
        intentBook.putExtra("BOOK_WEB_URL", be.getWebUrlId());
        startActivity(intentBook);
    }

    /**
     * The no-argument constructor ties the handler to the looper of the thread that creates the
     * fragment, normally the main thread.
     */
    Handler handler = new Handler();

    @SuppressLint("NewApi")
    public void openBook(final BookEntity book, boolean isbookdownloaded) {
        // Opens the reflowable reader. onItemClick passes false for isbookdownloaded when the book
        // has no local copy but the device is online.
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("source", "card");
        attributes.put("book type", "Reflowable");
        Utility.tagLocalystEvent(mActivity, "Book opened", attributes);

        // Saves to recent books on the handler thread, the same way as the other two openers.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        mPrefs.saveRecentBooks(new JSONObject(book.getBookJsonObject()), book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Sets the recent-tab flag the same way as the other openers.
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }

        Intent intentBook = new Intent(mActivity, ReflowReaderActivity.class);
        intentBook.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intentBook.putExtra("BOOK_TITLE", book.getTitle());
        intentBook.putExtra("BOOK_DOWNLOAD_FLAG", isbookdownloaded);
        intentBook.putExtra("IS_SAMPLE", false);
        intentBook.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intentBook);
    }

    private void getRecentBooks() {
        // Stored as a JSON array whose elements wrap each book under "book_json"; only that inner
        // object reaches getBook.
        String recentBooks = "";
        try {
            // If reading the stored value throws, recentBooks stays "" and the list ends up empty.
            recentBooks = mPrefs.getRecentBooks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always clears first, so an empty or unreadable store gives an empty list. A JSON error
        // partway through keeps the books already added.
        mBookList.clear();
        if (recentBooks.length() > 0) {
            JSONArray recentBooksArray = null;
            try {
                recentBooksArray = new JSONArray(recentBooks);
                // Called on the main thread from onResume and setUserVisibleHint, and on a
                // background thread from LoadBookListTask.
                for (byte index = 0; index < recentBooksArray.length(); index++) {

                    JSONObject recentBookWithDate = recentBooksArray.getJSONObject(index);

                    JSONObject bookJson = recentBookWithDate.getJSONObject("book_json");
                    mBookList.add(getBook(bookJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a stored array of subject categories into the downloaded-books list. Each category's
     * "_id.subject" selects that subject's cached book JSON from the database, and only books
     * whose resource id is in downloadedBooksIdList are kept. For example, with categories [Math,
     * Art], downloaded ids [b1], and a Math cache holding b1 and b2, the result is [b1].
     */
    private String createBookDownLoadList(String result) {
        JSONObject json = new JSONObject();
        JSONArray actualData = new JSONArray();
        try {
            JSONArray dataJsonArray = new JSONArray(result);
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject category = dataJsonArray.getJSONObject(i);
                JSONObject categoryId = category.getJSONObject("_id");
                String subjectName = categoryId.getString("subject");
                String res = GalridexDbUtility.getSubjectWiseBooksDataFromDb(ApplicationLevel.getInstance().getUserId_2(), mActivity, subjectName);

                // A subject with no cached data gives "" and is skipped.
                if (!res.equals("")) {
                    JSONArray subjectWiseBookList = (new JSONObject(res)).getJSONArray("data");
                    for (int j = 0; j < subjectWiseBookList.length(); j++) {
                        JSONObject book = subjectWiseBookList.getJSONObject(j);
                        JSONObject bookspayee = book.getJSONObject("galridex:resource");
                        if (downloadedBooksIdList.contains(bookspayee.getString("id"))) {
                            actualData.put(subjectWiseBookList.getJSONObject(j));
                        }
                    }
                }
            }
            // The filtered books are written back to the library table wrapped as {"data": [...]},
            // so the next load takes the object path into parseOfflineBooks.
            json.put("data", actualData);
            GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(), mActivity, json.toString());
        } catch (JSONException e) {
        }
        // Returns the books collected so far even when a JSON error stops the loop before the
        // write-back.
        return actualData.toString();
    }

    private void parseOfflineBooks(String result) {
        try {
            // Expects an object with a "data" array, the form written by createBookDownLoadList.
            JSONArray dataJsonArray = new JSONObject(result).getJSONArray("data");
            mBookList.clear();
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject bookJson = dataJsonArray.getJSONObject(i);
                BookEntity be = getBook(bookJson);
                // Books no longer in the downloaded id list are removed from the database through
                // the adapter, so the stored list shrinks as books are removed.
                if (downloadedBooksIdList.contains(be.getBookIdExist())) {
                    mBookList.add(be);
                } else {
                    mAdapter.removeBookJsonFromDb(be.getBookIdExist());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseDownloadedBooks(String result) {
        try {
            // Expects a plain array that createBookDownLoadList has already filtered, so every
            // book is kept.
            JSONArray dataJsonArray = new JSONArray(result);
            mBookList.clear();
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject bookJson = dataJsonArray.getJSONObject(i);
                BookEntity be = getBook(bookJson);
                mBookList.add(be);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseResponse(String result) {
        try {
            // The server's all-books reply nests the list as data.data.
            JSONArray dataJsonArray = new JSONObject(result).getJSONObject("data").getJSONArray("data");
            mBookList.clear();
            for (int i = 0; i < dataJsonArray.length(); i++) {
                JSONObject bookJson = dataJsonArray.getJSONObject(i);
                BookEntity be = getBook(bookJson);
                mBookList.add(be);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseSubjectWiseBooksData(String result) {
        try {
            // The subject endpoint's reply holds the list directly under "data".
            JSONArray jsonArray = (new JSONObject(result)).getJSONArray("data");
            mBookList.clear();
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject bookJson = jsonArray.getJSONObject(index);
                BookEntity be = getBook(bookJson);
                mBookList.add(be);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws JSONException when "galridex:resource", its "id", "galridex:authors" or "_id" is missing.
     * Callers then stop their loop, keeping the books already added. A missing format defaults to
     * "reflow", which onItemClick handles as reflowable.
     */
    private BookEntity getBook(JSONObject bookJson) throws JSONException {
        BookEntity be = new BookEntity();
        // Keeps the full JSON so the openers can later save it to recent books.
        be.setBookJsonObject(bookJson.toString());
        be.setBookIdExist(bookJson.getJSONObject("galridex:resource").getString("id"));

        if (bookJson.getJSONObject("galridex:resource").has("galridex:format")) {
            be.setBookType(bookJson.getJSONObject("galridex:resource").optString("galridex:format"));
        } else {
            be.setBookType("reflow");
        }

        JSONArray authorsArray = null;
        String authors = "";
        // "galridex:author" may hold one string or an array; a single string is wrapped in a
        // one-element array so the join loop below handles both.
        if (bookJson.getJSONObject("galridex:resource").getJSONObject("galridex:authors").has("galridex:author")) {
            if (bookJson.getJSONObject("galridex:resource").getJSONObject("galridex:authors").get("galridex:author") instanceof JSONArray) {
                authorsArray = bookJson.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getJSONArray("galridex:author");
            } else {
                authorsArray = new JSONArray();
                authorsArray.put(bookJson.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getString("galridex:author"));
            }

            for (byte j = 0; j < authorsArray.length(); j++) {
                authors += "," + authorsArray.getString(j);
            }
            // Drop the leading comma added by the loop: ["A", "B"] builds ",A,B", which becomes
            // "A,B". With no author key or an empty array, authors stays "".
            if (authors.length() > 0) {
                authors = authors.substring(1, authors.length());
            }
        }

        be.setAuthor(authors);
        be.setBookId(bookJson.getString("_id"));

        // The status label comes from the current downloadedBooksIdList, so that list must be up
        // to date before any parse method runs.
        if (downloadedBooksIdList.contains(bookJson.getJSONObject("galridex:resource").getString("id"))) {
            be.setDonloadStatus("Remove");
        } else {
            be.setDonloadStatus("Download");
        }
        // The thumbnail URL is built from the resource id; it is not read from the JSON.
        be.setThumbnailUrl("https://books.reader.example/readerapi/" + "/books/" + bookJson.getJSONObject("galridex:resource").getString("id") + "/cover");
        // A missing title becomes "".
        be.setTitle(bookJson.getJSONObject("galridex:resource").optString("galridex:title", ""));
        return be;
    }

    /**
     * Loads the current tab's books off the main thread and reports one of "true", "empty_db",
     * "no_internet", "false" or the server's auth-mismatch text. doInBackground stores this in the
     * result field, and onPostExecute reads that field.
     */
    private class LoadBookListTask extends AsyncTask<Void, Void, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar shows while loading and is hidden in onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (mCurrentTab.equals(RECENT_BOOKS)) {
                // Any pending download is settled first because it can change the downloaded ids
                // and the LibraryFragment flags before the recent list is built.
                updatePendingBookDownloadTask();
                getRecentBooks();
                if (mBookList.size() > 0) {
                    result = "true";
                } else {
                    result = "empty_db";
                }
            } else if (mCurrentTab.equals(DOWNLOADED_BOOKS)) {
                // The database holds either an array of subject categories, which is filtered and
                // rewritten through createBookDownLoadList, or the {"data": [...]} object that
                // rewrite produces.
                result = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), mActivity).
                        trim();

                if (result != null && !result.isEmpty()) {
                    if (result.startsWith("[")) {
                        parseDownloadedBooks(createBookDownLoadList(result));
                    } else {
                        parseOfflineBooks(result);
                    }
                } else {
                    result = "empty_db";
                }
                // The final result depends only on whether books were found, replacing any value
                // set above.
                if (mBookList.size() > 0) {
                    result = "true";
                } else {
                    result = "empty_db";
                }

            } else if (mCurrentTab.equals(ALL_BOOKS)) {
                // All books come from the server and need a connection; offline leads to the
                // no-connection placeholder.
                if (Utility.isInternetConnected(mContext)) {
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> inputMap = new HashMap<String, String>();
                    String url = "v1/users/circleData/get";

                    inputMap.put("type", "books");
                    inputMap.put("queryData", (new JSONObject()).toString());
                    inputMap.put("categoryLevel", "1");
                    inputMap.put("isVerticalFilters", "false");
                    // Asks for at most the first 100 books, starting at offset 0.
                    inputMap.put("limit", "100");
                    inputMap.put("skip", "0");

                    try {
                        // If the request throws, response keeps its initial empty value and status
                        // code.
                        response = ApiClient.doGetRequest(url, inputMap, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        result = "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = "false";
                    }

                    // This reply text means the session is no longer valid; the task returns at
                    // once so onPostExecute can send the user to login.
                    if (response.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                        return result;
                    }

                    // Only a 200 reply is parsed; any other status leads to the error toast.
                    if (response.getStatusCode() == 200) {
                        parseResponse(response.getResponse());
                        if (mBookList.size() > 0) {
                            result = "true";
                        } else {
                            result = "empty_db";
                        }
                    } else {
                        result = "false";
                    }
                } else {
                    result = "no_internet";
                }
            } else {
                // A tab title that matches none of the three constants reports "no_internet".
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            // An auth mismatch opens the login screen and finishes the host activity.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                // The adapter is updated only on the main thread, after the background parse has
                // finished.
                mAdapter.updateEntries(mBookList);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
            } else if (result.equals("empty_db")) {
                if (mCurrentTab.equals(RECENT_BOOKS)) {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                    mNoContentMessage.setText("No eBook in your recent List.");
                    mNoContentButton.setText("START READING NOW");
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                } else if (mCurrentTab.equals(DOWNLOADED_BOOKS)) {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_large));
                    mNoContentMessage.setText("No downloaded eBooks");
                    mNoContentButton.setText("DOWNLOAD NOW");
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                } else if (mCurrentTab.equals(ALL_BOOKS)) {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText(getResources().getString(R.string.no_book_message));
                    mNoContentButton.setText("GOTO STORE");
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                    // With no books, the all-books tab also hides the subject chip strip.
                    mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
                }
            } else if (result.equals("no_internet")) {
                // Sets the "TRY AGAIN" text, which the placeholder button treats as a retry
                // request.
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText("Please check your connection and try again.");
                mNoContentButton.setText("TRY AGAIN");
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
            } else {
                // "false" and any other unrecognised result end up here.
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updatePendingBookDownloadTask() {
        // The pending entry is a JSON object with "download_id", "book_id_exist" and "book_json";
        // "" means no download is waiting. If parsing fails, the id stays -1 and the status is
        // looked up for -1.
        String json = mPrefs.getPendingDownloadId();
        long pendingDownloadId = -1;
        String pendingBookId = "";
        String downloadingBookJson = "";

        if (json.length() > 0) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);
                pendingDownloadId = Long.parseLong(jsonObj.getString("download_id"));
                pendingBookId = jsonObj.getString("book_id_exist");
                downloadingBookJson = jsonObj.getString("book_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int status = mAdapter.getStatus(pendingDownloadId);

            // A finished download is reported to the server only while online.
            if (status == DownloadManager.STATUS_SUCCESSFUL && Utility.isInternetConnected(mContext)) {
                LibraryFragment.mDownloading = false;
                String savedFilePath = mAdapter.getSavedFilePath(pendingDownloadId);
                // Removes the last two path parts of the saved file: "/sd/books/u1/b7.spk" becomes
                // "/sd/books/u1" and then "/sd/books". The failure branch rebuilds the same kind
                // of path from this base.
                String basePath = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
                basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                mPrefs.setDownloadedBooksBasePath(basePath);

                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("deviceId", Utility.getDeviceId(mContext));

                try {
                    // Tells the server this device finished downloading the book.
                    response = ApiClient.doPostRequest("/offline/bookId/" + pendingBookId + "/downloaded", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The pending entry is cleared only after the server reply is handled. A non-200
                // reply or a JSON error leaves it in place for the next call.
                if (response.getStatusCode() == 200) {
                    try {
                        String UserDownloadedBooksJsonArray = (new JSONObject(response.getResponse())).getJSONArray("downloadedBooks").toString();
                        mPrefs.updateBookDownLoadList(pendingBookId);
                        mPrefs.saveBookDownloadCountJson(UserDownloadedBooksJsonArray);

                        // These flags tell the downloaded and all-books tabs to refresh when they
                        // are next shown.
                        LibraryFragment.sRefreshDownloadFragment = true;
                        LibraryFragment.sRefreshAllBooksFragment = true;
                        mAdapter.addBookJsonToDb(downloadingBookJson);
                        // Ids are read again so books parsed after this call show the new book as
                        // "Remove".
                        downloadedBooksIdList = Arrays.asList(mPrefs.getDownloadedBookList().split("\\s*,\\s*"));
                        mPrefs.savePendingDownloadId("");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (status == DownloadManager.STATUS_FAILED) {
                LibraryFragment.mDownloading = false;
                String path = mPrefs.getDownloadedBooksBasePath();
                if (path.length() > 0) {
                    // Rebuilds the partial file's path as base, user id and book id with ".spk",
                    // and deletes the file if it exists. With no saved base path nothing is
                    // deleted.
                    path = path + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + pendingBookId + ".spk";
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                mPrefs.savePendingDownloadId("");
            } else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                // download still in progress, keep the pending entry
            } else {
                // Any other status, including the one returned for an id the adapter cannot find,
                // drops the pending entry.
                LibraryFragment.mDownloading = false;
                mPrefs.savePendingDownloadId("");
            }
        } else {
            // With no pending entry, no download is in progress.
            LibraryFragment.mDownloading = false;
        }
    }

    /**
     * Shows the subject chips. LoadCategoryDataTask puts the ALL_BOOKS chip first and selected,
     * and a chip tap keeps exactly one chip selected.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<SubjectCategoryEntity> mCategoryList;

        public CategoriesAdapter() {
            mCategoryList = new ArrayList<>();
        }

        public void updateData(ArrayList<SubjectCategoryEntity> data) {
            // Replaces the list reference itself rather than copying into it, then redraws every
            // chip.
            mCategoryList = data;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            final Context context = parent.getContext();
            final View itemView = LayoutInflater.from(context).inflate(R.layout.store_category_tags_view, parent, false);
            final CategoryViewHolder holder = new CategoryViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
            final CategoryViewHolder holder = (CategoryViewHolder) rawHolder;
            final SubjectCategoryEntity subjectName = mCategoryList.get(position);
            holder.tag.setText(subjectName.getTitle());
            // A gray background marks unselected chips; the other background marks the selected
            // one.
            if (!subjectName.isSelected()) {
                holder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right_gray);
            } else {
                holder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }
            holder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray booksArray = new JSONArray();
                    // Tapping the chip that is already selected does nothing. Otherwise the
                    // selection moves, the grid is emptied at once, and either the full list or
                    // the subject's books are loaded.
                    if (!mCategoryList.get(position).isSelected()) {
                        for (SubjectCategoryEntity entity : mCategoryList) {
                            entity.setSelected(false);
                        }
                        mCategoryList.get(position).setSelected(true);
                        mBookList.clear();
                        mAdapter.updateEntries(mBookList);
                        if (mCategoryList.get(position).getTitle().equals(ALL_BOOKS)) {
                            loadBookListTask();
                        } else {
                            loadSubjectWiseBooks(mCategoryList.get(position).getTitle());
                        }
                        // Redraws all chips so both the old and the new selection change
                        // background.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.store_category_tag_text);
            }
        }
    }

    private void loadSubjectWiseBooks(String subjectName) {
        // A tap on another chip cancels the previous subject load, so only the latest selection
        // fills the grid.
        if (mLoadSubjectWiseBooks != null) {
            mLoadSubjectWiseBooks.cancel(true);
        }
        mLoadSubjectWiseBooks = new LoadSubjectWiseBooks();
        // From API 11 the serial executor queues this behind the book list task, so the two never
        // fill mBookList at the same time.
        if (Build.VERSION.SDK_INT >= 11) {
            mLoadSubjectWiseBooks.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, subjectName);
        } else {
            mLoadSubjectWiseBooks.execute(subjectName);
        }
    }

    /**
     * Loads one subject's books into mBookList. The results are "true", "no_internet", "false" or
     * the auth-mismatch text, stored in the result field for onPostExecute.
     */
    private class LoadSubjectWiseBooks extends AsyncTask<String, String, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (!Utility.isInternetConnected(mContext)) {
                result = "no_internet";
            } else {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("limit", "500");
                // Asks for at most 500 books, starting at offset 0.
                inputMap.put("skip", "0");

                try {
                    // URLEncoder encodes spaces as "+", which the code then replaces with "%20"
                    // for the URL path, so "Life Science" becomes "Life%20Science".
                    response = ApiClient.doGetRequest("/books/subjects/" + URLEncoder.encode(params[0]).replace("+", "%20"), inputMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                    // The auth-mismatch text is returned as it is, so onPostExecute can send the
                    // user to login.
                    if (result.trim().equals("Auth token do not match")) {
                        return result;
                    }
                    parseSubjectWiseBooksData(result);
                    // "true" is reported even when parsing found no books; the grid is then left
                    // empty with no placeholder.
                    result = "true";
                } else {
                    result = "false";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            // An auth mismatch opens the login screen and finishes the host activity.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                mAdapter.updateEntries(mBookList);
            } else if (result.equals("no_internet")) {
                Toast.makeText(mActivity, "No internet connection.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<SubjectCategoryEntity>> {
        String result = "";

        @Override
        protected ArrayList<SubjectCategoryEntity> doInBackground(String... params) {
            // If the request throws, response keeps its initial empty value, so no chips are
            // built.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();

            try {
                response = ApiClient.doGetRequest("v1/users/books/circles", inputMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                result = response.getResponse();
                if (result.trim().equals("Auth token do not match")) {
                    // Returns null here; onPostExecute finds the auth text in the result field and
                    // opens the login screen.
                    return null;
                }
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    ArrayList<SubjectCategoryEntity> list = new ArrayList<>();
                    list.clear();
                    // The ALL_BOOKS chip is always first and starts selected, followed by one
                    // unselected chip per subject taken from "_id.subject".
                    SubjectCategoryEntity sce = new SubjectCategoryEntity();
                    sce.setTitle(ALL_BOOKS);
                    sce.setSelected(true);
                    list.add(sce);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject subjectCategory = jsonArray.getJSONObject(i);
                        SubjectCategoryEntity sce1 = new SubjectCategoryEntity();
                        sce1.setTitle(subjectCategory.getJSONObject("_id").getString("subject"));
                        sce1.setSelected(false);
                        list.add(sce1);
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A non-200 status or a JSON error returns null, which leaves the chip strip
            // unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SubjectCategoryEntity> entries) {
            super.onPostExecute(entries);
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (entries != null && entries.size() > 1) {
                mSubjectCategoriesRecyclerView.setVisibility(View.VISIBLE);
                mCategoriesAdapter.updateData(entries);
            }
        }
    }

    /**
     * Loads the category chips only when online; offline the strip is hidden.
     */
    private void loadCategoryData() {
        if (Utility.isInternetConnected(mContext)) {
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            if (Build.VERSION.SDK_INT >= 11) {
                // The thread pool executor lets the chip request run alongside the book list task
                // instead of waiting behind it on the serial executor.
                mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mLoadCategories.execute("");
            }
        } else {
            mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
        }
    }
}
