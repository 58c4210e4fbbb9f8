/*
 * Lists the user's library books in a RecyclerView with read, download and remove buttons, and
 * runs book downloads through the system DownloadManager. A started download is persisted in prefs
 * as JSON (download id, book id, book JSON) so that initDownloadVariables can reload it, and
 * refreshList, refreshList2 and the completion receiver query its status to bring the rows up to
 * date. On success the book is registered with the server in a background task, its JSON is
 * appended to the stored library, and its row label becomes "Remove". Removal posts to the server
 * first, then deletes the stored entry and the file and updates the row according to the current
 * tab. registerReceiver must be paired with unRegisterRecivers.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ImageLoaderUtility;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's button label ("Download", "Downloading" or "Remove") is both the text shown and the
 * state the click handler reads back to choose an action, so BookEntity's download status and the
 * label must stay in step. The click handlers cast context to Activity, so the adapter must be
 * built with an Activity context.
 */
public class MyBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;

    private MyBooksFragment mFragment;

    /**
     * Passed into every bind and called with the row's BookEntity when the whole row is tapped.
     */
    private final MyBookListAdapter.OnItemClickListener mListener;

    private SessionUtility prefs;

    private ImageLoaderUtility imageLoader;

    /**
     * updateEntries replaces this reference, while removeBookFromAdapter and the status updates
     * change it in place. Positions stored as view tags index into it, so they are only valid
     * until the list changes.
     */
    private ArrayList<BookEntity> libraryBookList;

    private ApplicationLevel mApp;

    /**
     * Starts true and stays true when the organization JSON cannot be parsed or lacks the key.
     * When true, fixed-layout and reflow books may be opened online even past the per-book
     * download limit.
     */
    private boolean mReadOnlineOnApp = true;

    /**
     * Appended to the device-limit messages. A built-in address is used when the organization
     * setting is empty.
     */
    private String mSupportEmail = "";

    private BroadcastReceiver mNotificationClickedReciever;
    private BroadcastReceiver mDownloadCompleteReciever;
    private DownloadManager mDownloadManager;

    /**
     * Book id of the download this instance started. The completion receiver passes it to the
     * success and failure handlers. resetDownLoadVariables clears it.
     */
    private String downloadingBookIdExist;

    /**
     * The id returned by enqueue, or -1 when this instance has started no download. In that case
     * both receivers fall back to refreshList2, which works from the pending download saved in
     * prefs.
     */
    private long downloadReferenceId = -1;

    /**
     * Shared spinner for book removal. It is created lazily and nulled on dismiss, so each removal
     * gets a fresh one.
     */
    ProgressDialog progressDialog;

    /**
     * Filled from prefs by initDownloadVariables. "" and -1 mean no pending download.
     */
    String pendingBookId = "";
    long pendingDownloadId = -1;

    public static final String TAG = "MyBookListAdapter";
    /**
     * JSON of the book being downloaded. It is saved with the pending id and written into the
     * stored library once the server confirms the download. It is cleared only by a successful DB
     * insert or by resetDownLoadVariables.
     */
    private String mDownloadingBookJson = "";
    /**
     * Makes onDownloadSuccess act on only one of two back-to-back calls for the same book. The
     * first call stores the id and registers the download, and a second call with the same id just
     * clears it. onDownLoadStart resets it for each new download.
     */
    private String updateInProgressBookId = "";


    public interface OnItemClickListener {
        void onItemClick(BookEntity book);
    }


    /**
     * Reads the organization settings once. Later changes to prefs are not seen until the adapter
     * is rebuilt.
     */
    public MyBookListAdapter(Context mContext, ArrayList<BookEntity> library_BOOK_LIST, MyBooksFragment mFragment, OnItemClickListener listener) {
        this.libraryBookList = library_BOOK_LIST;
        this.context = mContext;
        this.mFragment = mFragment;
        this.mListener = listener;
        prefs = SessionUtility.getInstance(mContext);

        try {
            // The organization JSON is expected to hold the flag under "response". optBoolean
            // yields true when the key is absent.
            mReadOnlineOnApp = new JSONObject(prefs.getOrganization()).getJSONObject("response").optBoolean("readOnlineOnApp", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");

        if (mSupportEmail.length() == 0) {
            mSupportEmail = "support@vendor.example";
        }
        imageLoader = new ImageLoaderUtility(context,"MyBookListAdapter");

        mApp = ApplicationLevel.getInstance();

        // Every status, path and error query below goes through this one DownloadManager handle.
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_book_list_row_view, parent, false);

        return new BookViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        BookViewHolder spHolder = (BookViewHolder) holder;
        // The position is passed along so that bind can tag each button with it for the click
        // handlers.
        spHolder.bind(libraryBookList.get(position), position, mListener);

    }

    @Override
    public int getItemCount() {
        return libraryBookList.size();
    }


    /**
     * Ids are just positions, so removing a row shifts the ids of every row below it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * After swapping the list, refreshList reconciles it with any download still pending in prefs.
     * Otherwise the new entries would show stale labels.
     */
    public void updateEntries(ArrayList<BookEntity> entries) {
        libraryBookList = entries;
        refreshList();
    }


    /**
     * Clears the in-memory download state only. Callers clear the persisted pending id in prefs
     * separately.
     */
    private void resetDownLoadVariables() {

        pendingBookId = "";
        pendingDownloadId = -1;
        downloadingBookIdExist = "";
        mDownloadingBookJson = "";

    }

    /**
     * Called by the broadcast receivers when this instance has no download reference of its own,
     * for example after the process restarted during a download. A successful download goes
     * straight to onDownloadcompleted, without the server call or base-path save that refreshList
     * does. A failed one only resets the row label and clears prefs.
     */
    private void refreshList2() {

        GalridexLogger.info(TAG, "within refreshList2");

        initDownloadVariables();

        // getStatus returns -1 when nothing is pending, so none of the branches below match and
        // only notifyDataSetChanged runs.
        int nStatus = getStatus(pendingDownloadId);

        if (nStatus == DownloadManager.STATUS_SUCCESSFUL) {
            GalridexLogger.info(TAG, "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId" + pendingBookId);
            onDownloadcompleted(pendingBookId);
        } else {
            if (nStatus == DownloadManager.STATUS_FAILED) {
                GalridexLogger.info(TAG, "within refreshList2 STATUS_FAILED " + mFragment.mCurrentTab);
                updateBookDownloadStatusInListItem(pendingBookId, "Download");
                prefs.savePendingDownloadId("");
            } else if (nStatus == DownloadManager.STATUS_RUNNING || nStatus == DownloadManager.STATUS_PENDING) {
                GalridexLogger.info(TAG, "within refreshList2 STATUS_RUNNING || STATUS_PENDING " + mFragment.mCurrentTab);
                LibraryFragment.mDownloading = true;
                updateBookDownloadStatusInListItem(pendingBookId, "Downloading");
            } else if (nStatus == DownloadManager.STATUS_PAUSED) {
                // A paused download changes nothing, so the row keeps whatever label it had.
                System.out.println("DownloadManager STATUS_PAUSED 11");
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Reconciles the list with the pending download saved in prefs. A success saves the file's
     * base path and registers the download with the server through onDownloadSuccess, and the row
     * refreshes later from that task's onPostExecute. A failure removes the stored book entry and
     * the file, resets the row to "Download" and clears all pending state.
     */
    private void refreshList()
    {

        GalridexLogger.info(TAG, "within refreshList " + mFragment.mCurrentTab);

        initDownloadVariables();

        int nStatus = getStatus(pendingDownloadId);

        if(nStatus==DownloadManager.STATUS_SUCCESSFUL){
            GalridexLogger.info(TAG, "within refreshList STATUS_SUCCESSFUL" + mFragment.mCurrentTab);
            LibraryFragment.mDownloading = false;
            // The path is read while pendingDownloadId is still set. prefs are cleared only after
            // the success handling has used it.
            String filePath = getSavedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingBookId, filePath);
            prefs.savePendingDownloadId("");
        } else {
            if(nStatus == DownloadManager.STATUS_FAILED){
                GalridexLogger.info(TAG, "within refreshList STATUS_FAILED" + mFragment.mCurrentTab);
                LibraryFragment.mDownloading = false;
                onDownloadFailed(pendingBookId);
                resetDownLoadVariables();
                prefs.savePendingDownloadId("");
            } else if(nStatus == DownloadManager.STATUS_RUNNING|| nStatus == DownloadManager.STATUS_PENDING){
                GalridexLogger.info(TAG, "within refreshList STATUS_RUNNING || STATUS_PENDING" );
                LibraryFragment.mDownloading = true;
                updateBookDownloadStatusInListItem(pendingBookId,"Downloading");
            } else if(nStatus==DownloadManager.STATUS_PAUSED){
                System.out.println("DownloadManager STATUS_PAUSED 11");
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Returns the static downloading flag. When that flag is false, it reloads the pending
     * download from prefs and asks the DownloadManager about it. A failed download, or one still
     * queued or running with a fatal reason, is discarded: the file is deleted and the pending
     * state cleared. For example, a running download whose reason is ERROR_INSUFFICIENT_SPACE is
     * dropped so a new one can start. This method only ever sets the flag to false, never to true.
     */
    private boolean checkForCurrentDownLoadProgress() {


        if(!LibraryFragment.mDownloading){

            // Reloads from prefs only when the in-memory values are empty, so values already set
            // by this instance are kept.
            if(pendingDownloadId == -1 || pendingBookId.equals("")){

                initDownloadVariables();
            }

            // An id of -1 or an empty book id skips the DownloadManager query altogether.
            if(pendingDownloadId > 0 && pendingBookId.length() > 0){

                int nStatus = getStatus(pendingDownloadId);

                if (nStatus == DownloadManager.STATUS_FAILED) {

                    LibraryFragment.mDownloading = false;
                    deleteBookOnFileSystem(pendingBookId);
                    prefs.savePendingDownloadId("");
                    pendingDownloadId = -1;
                    pendingBookId = "";

                } else if (nStatus == DownloadManager.STATUS_RUNNING ||
                        nStatus == DownloadManager.STATUS_PENDING ) {

                    String errMsg = getErrorMessage(pendingDownloadId);

                    if (errMsg.equals("error")) {

                        LibraryFragment.mDownloading = false;
                        deleteBookOnFileSystem(pendingBookId);
                        prefs.savePendingDownloadId("");
                        pendingDownloadId = -1;
                        pendingBookId = "";

                    }
                }

            }
        }


        return LibraryFragment.mDownloading;
    }

    /**
     * A book can be downloaded while its download count is below the organization's
     * "downloadsPerBook" limit, or when prefs already allow it for this device's id. For example,
     * with a limit of 2 and a count of 2, it is allowed only if this device is registered for it.
     * parseInt throws NumberFormatException if the setting is empty or not numeric.
     */
    private boolean isBookdownloadable(String bookIdExist) {

        int downloadLimitPerBook = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerBook"));
        int bookDownloadCount = prefs.getBookDownloadCountByBookId(bookIdExist);

        return bookDownloadCount < downloadLimitPerBook || prefs.isBookDownloadableByDeviceId(bookIdExist, Utility.getDeviceId(context));
    }


    /**
     * The downloaded list is stored as one comma-separated string. The split regex removes spaces
     * around commas, so "a1, b2" becomes ["a1","b2"], and the check is an exact match on one
     * element.
     */
    public boolean isBookdownloaded(String bookID) {

        List<String> downloadedBooksArray = new ArrayList<String>();

        GalridexLogger.info("Reflowreader prefs.getDownloadedBookList()", prefs.getDownloadedBookList());

        String[] bookId = prefs.getDownloadedBookList().split("\\s*,\\s*");

        List<String> bookList = Arrays.asList(bookId);

        boolean containsBook = bookList.contains(bookID);

        return containsBook;
    }

    /**
     * Sets the flag that makes the all-books tab refresh. It also captures the book's JSON before
     * enqueueing, so that the later DB insert and the saved pending entry have it.
     */
    public void onDownLoadButtonclicked(BookEntity be) {

        LibraryFragment.sRefreshAllBooksFragment = true;

        if (Utility.isInternetConnected(context)) {

            mDownloadingBookJson = be.getBookJsonObject();

            GalridexLogger.info(TAG, "onDownLoadStart");
            onDownLoadStart(be);
        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * savedFilePath must hold at least two '/' characters. An empty path, which getSavedFilePath
     * returns when the download is unknown, makes substring throw.
     */
    public void onDownloadSuccess(String bookIdExist, String savedFilePath) {

        if (updateInProgressBookId.equals(bookIdExist)) {

            updateInProgressBookId = "";

        } else {

            updateInProgressBookId = bookIdExist;

            // Two trailing segments are stripped to get the base directory. For
            // ".../Download/u42/b7.spk", dropping the file name gives ".../Download/u42", and
            // dropping the user folder gives ".../Download". deleteBookOnFileSystem later rebuilds
            // base + "/" + userId + "/" + id + ".spk" from this.
            String filepathParts = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
            filepathParts = filepathParts.substring(0, filepathParts.lastIndexOf('/'));
            prefs.setDownloadedBooksBasePath(filepathParts);

            GalridexLogger.info(TAG,"within onDownloadSuccess, init updateBookDowloadStatusInBackground"+  mFragment.mCurrentTab);

            updateBookDowloadStatusInBackground(bookIdExist);

        }
    }

    /**
     * Undoes a download in three steps: the stored library entry, then the .spk file, then the row
     * label back to "Download". The list is refreshed at the end.
     */
    public void onDownloadFailed(String bookIdExist) {

        GalridexLogger.info(TAG, "within onDownloadFailed >> removeBookJsonFromDb" +  mFragment.mCurrentTab);
        removeBookJsonFromDb(bookIdExist);
        GalridexLogger.info(TAG, "within onDownloadFailed >> deleteBookOnFileSystem" +  mFragment.mCurrentTab);
        deleteBookOnFileSystem(bookIdExist);
        GalridexLogger.info(TAG, "within onDownloadFailed >> updateBookDownloadStatusInListItem" + mFragment.mCurrentTab);
        updateBookDownloadStatusInListItem(bookIdExist, "Download");
        notifyDataSetChanged();
    }

    /**
     * Marks the row as downloaded ("Remove"), flags the download tab for refresh and clears the
     * in-memory pending state. The persisted pending id is cleared by the callers.
     */
    public void onDownloadcompleted(String bookId) {

        GalridexLogger.info(TAG, "Within onDownloadcompleted" + mFragment.mCurrentTab);

        LibraryFragment.sRefreshDownloadFragment = true;

        updateBookDownloadStatusInListItem(bookId, "Remove");

        resetDownLoadVariables();

        notifyDataSetChanged();
    }



    /**
     * Runs after a book was removed from the device. On the "Downloaded" tab the row is dropped
     * and the all-books tab is flagged. On "Recent" and "All eBooks" the row reverts to "Download"
     * and the other tabs are flagged. Tab names are compared literally, and any other tab only
     * gets the reset and refresh.
     */
    private void onCheckIncompleted(String bookIdExist) {

        GalridexLogger.info(TAG, "Within onCheckIncompleted "+  mFragment.mCurrentTab);

        if (mFragment.mCurrentTab.equals("Downloaded")) {

            LibraryFragment.sRefreshAllBooksFragment = true;
            removeBookFromAdapter(bookIdExist);

        } else if (mFragment.mCurrentTab.equals("Recent")) {

            LibraryFragment.sRefreshDownloadFragment = true;
            LibraryFragment.sRefreshAllBooksFragment = true;
            updateBookDownloadStatusInListItem(bookIdExist, "Download");

        } else if (mFragment.mCurrentTab.equals("All eBooks")) {

            LibraryFragment.sRefreshDownloadFragment = true;
            updateBookDownloadStatusInListItem(bookIdExist, "Download");

        }

        resetDownLoadVariables();
        notifyDataSetChanged();

        // Checked after removal and notify, so the Downloaded tab shows its empty-state view once
        // its last book is gone.
        if(mFragment.mCurrentTab.equals("Downloaded")&& libraryBookList.size()==0){
            mFragment.showNoContentView();
        }
    }

    /**
     * Only the first entry with a matching id is changed. The status is trimmed because the click
     * handler later compares the label text exactly.
     */
    private void updateBookDownloadStatusInListItem(String bookId, String status) {
        GalridexLogger.info(TAG, "Within updateBookDownloadStatusInListItem" + status) ;

        for(BookEntity entity:libraryBookList){
            if(entity.getBookIdExist().equals(bookId)){
                entity.setDonloadStatus(status.trim());
                break;
            }
        }
    }

    /**
     * Rewrites the stored library JSON without the entries whose galridex:resource id matches. The
     * DB is written only after the whole array is read. If any entry lacks galridex:resource or its
     * id, the exception skips the write and nothing changes. Empty stored data is left as is.
     */
    public void removeBookJsonFromDb(String bookIdExist) {


        JSONArray actualData;
        JSONObject book;
        JSONObject json = new JSONObject();
        JSONArray finalArray = new JSONArray();
        String offLineBooksJson = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), context).trim();

        if (offLineBooksJson != null) {
            try {
                if (offLineBooksJson.length() > 0) {
                    actualData = new JSONObject(offLineBooksJson).getJSONArray("data");
                    for (int i = 0; i < actualData.length(); i++) {
                        book = actualData.getJSONObject(i);
                        JSONObject galridex        = book.getJSONObject("galridex:resource");
                        // The ids are compared with exact string equality, and the entry is kept
                        // unless it matches.
                        if (!galridex.getString("id").equals(bookIdExist)){
                            finalArray.put(book);
                        }
                    }
                    json.put("data", finalArray);
                    GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(), context, json.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * Appends one book's JSON to the stored "data" array and writes the whole document back. For
     * example, a stored {"data":[A]} plus B becomes {"data":[A,B]}. Duplicates are not checked
     * here; addBookJsonToOfflineBookList calls checkOfflineBookById first. Returns the id from
     * insertUpdateLibraryBooksTable, or -1 when either JSON string cannot be parsed.
     */
    public long addBookJsonToDb(String bookJson) {

        GalridexLogger.info(TAG, "Within addBookJsonToDb ");

        JSONArray actualData;
        String offLineBooksJson;
        JSONObject json = new JSONObject();

        offLineBooksJson = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), context).trim();
        long returnId = -1;
        try {
            // With no stored data, a new array is started, so the first download creates the
            // document.
            if (offLineBooksJson != null && offLineBooksJson.length() > 0) {
                actualData = new JSONObject(offLineBooksJson).getJSONArray("data");
            } else {
                actualData = new JSONArray();
            }
            actualData.put(new JSONObject(bookJson));
            json.put("data", actualData);

            returnId = GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(), context, json.toString());

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return returnId;
    }

    /**
     * Runs on the background task's worker thread after the server has accepted the download. It
     * is skipped when the book's id already appears in the stored library. If no book JSON was
     * captured, it is looked up in the current list by id.
     */
    private void addBookJsonToOfflineBookList(final String bookIdExist) {

            GalridexLogger.info(TAG, "Within addBookJsonToOfflineBookList ");

            if (!checkOfflineBookById(bookIdExist)) {

                if (mDownloadingBookJson.equals("")) {

                    for (BookEntity be : libraryBookList) {

                        if (be.getBookIdExist().equals(bookIdExist)) {
                            mDownloadingBookJson = be.getBookJsonObject();
                            break;
                        }
                    }
                }

                if (mDownloadingBookJson.length() > 0) {

                    long rowId = addBookJsonToDb(mDownloadingBookJson);

                    // A failed insert is tried once more. If that also fails, the download is
                    // undone through deleteBookInBackground so the book is not left on the device
                    // without its DB entry. mDownloadingBookJson is cleared only after an insert
                    // succeeds. This runs on the download task's worker thread, so the toast and the
                    // removal start on the main thread.
                    if (rowId < 0L) {

                        long returnVal = addBookJsonToDb(mDownloadingBookJson);
                        if (returnVal < 0L) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                                    deleteBookInBackground(bookIdExist);
                                }
                            });
                        } else {

                            mDownloadingBookJson = "";
                        }
                    } else {
                        mDownloadingBookJson = "";
                    }
                }

            }
        }

    /**
     * The check is a substring search of the raw stored JSON text, not a field comparison. An id
     * of "12" therefore also matches when "123" is stored anywhere in the document.
     */
    private boolean checkOfflineBookById(String id) {

        String offlineBooksJson = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), context).trim();

        if (offlineBooksJson.length() > 0 && offlineBooksJson.contains(id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers the finished download with the server by posting the device id and model. A
     * non-200 reply is retried once, but only while the device reports a connection. The task's
     * result is the server's "downloadedBooks" array as a string on success. "" or "false" means
     * failure, including a 200 reply without that array, since the exception fires before the DB
     * insert.
     */
    private void updateBookDowloadStatusInBackground(final String b_id_exist) {


        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String UserDownloadedBooksJsonArray = "";

                // The placeholder status keeps the non-200 path running when the request throws,
                // so an exception leads to the retry or to failure.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("deviceId", Utility.getDeviceId(context));
                inputMap.put("model", mApp.getDeviceName());
                try {

                    response = ApiClient.doPostRequest("/offline/bookId/" + b_id_exist + "/downloaded", inputMap);

                } catch (IllegalStateException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }


                if (response.getStatusCode() == 200) {
                    GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground response 200"+ mFragment.mCurrentTab);
                    try {

                        UserDownloadedBooksJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedBooks").toString();
                        // Reached only after the array parsed, so the local library entry is added
                        // only once the server has confirmed the download.
                        addBookJsonToOfflineBookList(b_id_exist);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    if(Utility.isInternetConnected(context)){
                        GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground"+ mFragment.mCurrentTab);
                        try {

                            response = ApiClient.doPostRequest("/offline/bookId/" + b_id_exist + "/downloaded", inputMap);

                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }


                        if (response.getStatusCode() == 200) {
                            GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground response 200");
                            try {

                                UserDownloadedBooksJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedBooks").toString();
                                addBookJsonToOfflineBookList(b_id_exist);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // An empty result is also treated as failure, so this marker only
                            // distinguishes a failed retry from the offline case.
                            UserDownloadedBooksJsonArray = "false";
                        }
                    }
                }

                return UserDownloadedBooksJsonArray;
            }

            // Runs on the main thread. Success updates the downloaded list and download counts in
            // prefs before marking the row "Remove". Failure undoes the download and shows an
            // error dialog.
            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);

                if (!res.equals("false") && res.length() > 0) {

                    GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute success");

                    prefs.updateBookDownLoadList(b_id_exist);

                    prefs.saveBookDownloadCountJson(res);

                    onDownloadcompleted(b_id_exist);

                } else {

                    GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute Failure");

                    String message = context.getResources().getString(R.string.error_message);
                    onDownloadFailed(b_id_exist);
                    Utility.alertdialog(context, "Download Error", message);

                }

            }

        }.execute(null, null, null);

    }

    /**
     * Removes a downloaded book: it posts a remove request to the server and deletes the local
     * data only after a 200 reply. A non-200 reply is retried once while the device is connected.
     * The result is the server's "downloadedBooks" array string, or "false" or "" on failure, and
     * onPostExecute updates prefs and rows only on success.
     */
    private void deleteBookInBackground(final String b_id_exist) {


        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();


                GalridexLogger.info("delete book Task", "Task onPreExecute ");

                // An existing dialog is reused and shown only if hidden, so overlapping removals
                // share one spinner.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }


            }

            @Override
            protected String doInBackground(Void... params) {

                String UserDownloadedBooksJsonArray = "";

                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("deviceId", Utility.getDeviceId(context));
                try {

                    GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground remove call 1");

                    response = ApiClient.doPostRequest("/offline/bookId/" + b_id_exist + "/remove", inputMap);

                } catch (IllegalStateException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }


                if (response.getStatusCode() == 200) {

                    GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 ");
                    try {

                        UserDownloadedBooksJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedBooks").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (removeBookData(b_id_exist)) {
                        GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                    } else {

                        GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");

                        UserDownloadedBooksJsonArray = "false";
                    }


                } else {

                    if (Utility.isInternetConnected(context)) {
                        try {

                            response = ApiClient.doPostRequest("/offline/bookId/" + b_id_exist + "/remove", inputMap);

                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }


                        if (response.getStatusCode() == 200) {
                            try {

                                UserDownloadedBooksJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedBooks").toString();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (removeBookData(b_id_exist)) {
                                // remove book was successful

                            } else {
                                UserDownloadedBooksJsonArray = "false";
                            }

                        } else {
                            UserDownloadedBooksJsonArray = "false";
                        }
                    }
                }

                return UserDownloadedBooksJsonArray;
            }


            // Deletes the stored library entry and then the book's .spk file. If no file exists,
            // it deletes the book's rows in the database instead: the "<id>_toc" row, the
            // "<id>_css" row and one row per id in the TOC's "chapterIds". For a TOC of
            // {"chapterIds":["c1","c2"]}, rows "b7_toc", "b7_css", "c1" and "c2" go. Returns false
            // when there is neither a file nor a TOC, or when the TOC cannot be read.
            private boolean removeBookData(String bookId) {

                boolean success = true;

                removeBookJsonFromDb(bookId);

                if (deleteBookOnFileSystem(bookId)) {

                    GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");

                } else {

                    String tocData = GalridexDbUtility.loadBookTocFromDb(bookId, context);

                    JSONArray sectionIds;
                    if (tocData.length() > 0) {

                        GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");

                        try {
                            JSONObject tocDataJson = new JSONObject(tocData);
                            sectionIds = tocDataJson.getJSONArray("chapterIds");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Returning here happens before any book-data row is deleted, so a TOC
                            // that cannot be parsed leaves those rows in place. The library entry
                            // removed above stays removed.
                            return false;
                        }

                        // first delete the table of content row
                        GalridexDbUtility.deleteBookDataRow(bookId + "_toc", context);

                        // now delete the style(css) row
                        GalridexDbUtility.deleteBookDataRow(bookId + "_css", context);

                        // now delete each of the section data row
                        for (int i = 0; i < sectionIds.length(); i++) {
                            String row_id;
                            try {
                                row_id = sectionIds.getString(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A chapter id that cannot be read stops the loop, so rows deleted
                                // before it stay deleted and later ones remain.
                                return false;
                            }
                            GalridexDbUtility.deleteBookDataRow(row_id, context);
                        }
                    } else {
                        success = false;
                    }

                }

                return success;
            }


            // Runs on the main thread. The dialog is dismissed and nulled before the outcome is
            // handled, so a failure also closes the spinner.
            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // prefs are updated before onCheckIncompleted, which relabels or drops the row
                // according to mFragment.mCurrentTab.
                if (!res.equals("false") && res.length() > 0) {

                    prefs.removeBookFromDownloadedBookList(b_id_exist);

                    prefs.saveBookDownloadCountJson(res);

                    onCheckIncompleted(b_id_exist);

                    Toast.makeText(context, "Book removed from the device.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }

            }

        }.execute(null, null, null);

    }

    /**
     * Removes only the first entry with a matching id and does not notify; onCheckIncompleted
     * refreshes afterwards.
     */
    private void removeBookFromAdapter(String bookId) {


        for (int i = 0; i < libraryBookList.size(); i++) {
            BookEntity entity = libraryBookList.get(i);
            if (entity.getBookIdExist().equals(bookId)) {

                libraryBookList.remove(i);
                break;
            }
        }
    }


    /**
     * Rebuilds the path that onDownLoadStart saved to, from the stored base path, the current user
     * id and "<id>.spk". Returns true whenever the file existed, whatever delete returned. An
     * empty base path, meaning no download has succeeded yet, gives false.
     */
    private boolean deleteBookOnFileSystem(String bookIdExist) {
        String bookPath = prefs.getDownloadedBooksBasePath();
        if (bookPath.length() > 0) {

            bookPath = bookPath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookIdExist + ".spk";

            File bookFile = new File(bookPath);

            if (bookFile.exists()) {
                bookFile.delete();
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the JSON written by savePendingDownloadId, where the download id is stored as a
     * string. An empty entry clears the static downloading flag and leaves the in-memory fields as
     * they are. A parse failure partway through keeps the fields already assigned.
     */
    private void initDownloadVariables() {

        String extractedData = prefs.getPendingDownloadId();
        JSONObject json;

        if (extractedData.length() > 0) {
            try {
                json = new JSONObject(extractedData);

                pendingDownloadId = Long.parseLong(json.getString("download_id"));
                pendingBookId = json.getString("book_id_exist");
                mDownloadingBookJson = json.getString("book_json");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LibraryFragment.mDownloading = false;
        }
    }

    /**
     * Persists {"book_id_exist", "download_id", "book_json"}, the keys initDownloadVariables reads
     * back. For example, book "b7" with download 15 is saved as "download_id":"15" with the book's
     * JSON. When no JSON was captured, it is looked up in the current list by id.
     */
    private void savePendingDownloadId(String bookIdExist, long downloadId) {

        JSONObject json = new JSONObject();
        try {
            json.put("book_id_exist", bookIdExist);
            json.put("download_id", downloadId + "");

            if (mDownloadingBookJson.equals("")) {

                for (BookEntity be : libraryBookList) {

                    if (be.getBookIdExist().equals(bookIdExist)) {
                        mDownloadingBookJson = be.getBookJsonObject();
                        break;
                    }
                }
            }

            json.put("book_json", mDownloadingBookJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        prefs.savePendingDownloadId(json.toString());
    }


    /**
     * Enqueues the book's download with the system DownloadManager. The device, organization, user
     * and session token are passed as query parameters. The file goes into the app's external
     * Downloads folder under <userId>/<bookId>.spk, which is the layout deleteBookOnFileSystem
     * rebuilds. Wi-Fi and mobile networks are both allowed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDownLoadStart(BookEntity be)
    {
        downloadingBookIdExist = be.getBookIdExist();
        updateInProgressBookId = "";
        String downloadFileUrl = "https://learn.vendor.example/readerapi/v3/offline/book/" + downloadingBookIdExist+"/download?deviceId="+Utility.getDeviceId(context)+"&orgId="+mApp.getOrgId()+"&userId="+mApp.getUserId_2()+"&authToken="+mApp.getSessionId();

        Uri uri 			= Uri.parse(downloadFileUrl);
        DownloadManager.Request request 	= new DownloadManager.Request(uri);
        request.setDescription("").setTitle(be.getTitle());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        // On API levels above 13, the system notification stays visible after the download
        // completes; clicking it reaches the notification receiver.
        if (Build.VERSION.SDK_INT > 13)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        File destination =  new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mApp.getUserId_2().trim()+ "/"+downloadingBookIdExist+".spk");
        // An older copy is removed first so the new download can be saved under the same name.
        // getErrorMessage treats ERROR_FILE_ALREADY_EXISTS as fatal.
        if(destination.exists()){
            destination.delete();
        }
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS +"/"+mApp.getUserId_2().trim(),downloadingBookIdExist+".spk");
        downloadReferenceId =  mDownloadManager.enqueue(request);
        // Set before the pending id is saved, so checkForCurrentDownLoadProgress refuses other
        // download clicks from this point.
        LibraryFragment.mDownloading = true;
        GalridexLogger.info(TAG, "mDownloadManager Starting download Id>>"+downloadReferenceId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        GalridexLogger.info(TAG, "savePendingDownloadId>>");
        // Saved after enqueue so that the id survives a restart and refreshList or refreshList2
        // can pick the download up again.
        savePendingDownloadId(downloadingBookIdExist,downloadReferenceId);

    }

    /**
     * Registers two receivers on the adapter's context; they must be released with
     * unRegisterRecivers. A notification click acts only when this instance has no download of its
     * own. A completion either falls back to refreshList2 or handles the broadcast whose id equals
     * this instance's download; completions for other ids are ignored.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {

        @SuppressWarnings("deprecation")
        IntentFilter intentFilter = new IntentFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? DownloadManager.ACTION_NOTIFICATION_CLICKED: DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mNotificationClickedReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String extraId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS:DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;

                // The clicked download ids are read but not used; the reaction depends only on
                // downloadReferenceId.
                long[] references = intent.getLongArrayExtra(extraId);

                if(downloadReferenceId == -1){
                    refreshList2();
                }

            }
        };

        context.registerReceiver(mNotificationClickedReciever, intentFilter);

        IntentFilter downloadComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        mDownloadCompleteReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if(downloadReferenceId == -1){

                    GalridexLogger.info(TAG, "within mDownloadCompleteReciever -1" + mFragment.mCurrentTab);

                    LibraryFragment.sRefreshDownloadFragment = true;
                    refreshList2();

                } else if(downloadReferenceId == reference){
                    GalridexLogger.info(TAG, "within mDownloadCompleteReciever" +  mFragment.mCurrentTab);
                    LibraryFragment.mDownloading = false;

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    Cursor c = mDownloadManager.query(query);

                    // A count of 0 means the DownloadManager no longer has a record for the id.
                    // The row is reset to "Download" and the pending id cleared.
                    c.moveToFirst();
                    int count = c.getCount();
                    if(count==0){
                        mDownloadManager.remove(downloadReferenceId);
                        updateBookDownloadStatusInListItem(downloadingBookIdExist, "Download");
                        prefs.savePendingDownloadId("");
                        notifyDataSetChanged();
                    } else {
                        // active tab code
                        String filePath="";
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        int fileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        filePath = c.getString(fileNameIndex);
                        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                        c.getInt(columnReason);
                        // Only the successful and failed statuses are handled; any other status
                        // leaves the row and prefs unchanged.
                        switch(status){

                            case DownloadManager.STATUS_SUCCESSFUL:
                                GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + mFragment.mCurrentTab);

                                onDownloadSuccess(downloadingBookIdExist,filePath);
                                prefs.savePendingDownloadId("");
                                break;

                            case DownloadManager.STATUS_FAILED:
                                GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_FAILED"+ mFragment.mCurrentTab);
                                onDownloadFailed(downloadingBookIdExist);
                                prefs.savePendingDownloadId("");
                                break;
                        }
                        c.close();
                    }
                }
            }
        };

        context.registerReceiver(mDownloadCompleteReciever, downloadComplete);
    }

    /**
     * Any exception is swallowed, so a call made before registerReceiver or a repeated call does
     * not propagate. If the first unregister throws, the second is not attempted.
     */
    public void unRegisterRecivers() {

        try{

            context.unregisterReceiver(mDownloadCompleteReciever);
            context.unregisterReceiver(mNotificationClickedReciever);

        }catch(Exception e){

        }

    }
    /**
     * Returns the path where file is saved
     **/
    @SuppressLint("InlinedApi")
    public String getSavedFilePath(long downloadIdItem) {
        // Returns "" for an id of -1, for an id the DownloadManager does not know, and when the
        // local-filename column is missing. The cursor is closed in the finally block on every
        // path.
        String filePath = "";

        if(downloadIdItem == -1){
            return filePath;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadIdItem);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c!= null && c.moveToFirst()) {

                int fileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                if (fileNameIndex < 0) {
                    return "";
                }

                filePath = c.getString(fileNameIndex);
            }
        } finally {
            if (c != null) {
                c.close();

            }
        }

        return filePath;
    }

    /**
     * Returns "error" only for insufficient space, device not found, cannot resume and file
     * already exists. Every other reason code, or an unknown id, gives "".
     * checkForCurrentDownLoadProgress calls it only for queued or running downloads.
     */
    private String getErrorMessage(long refId) {
        String res = "";

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(refId);
        Cursor cursor = mDownloadManager.query(query);

        if (cursor!=null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int errorCode = cursor.getInt(column);

            switch (errorCode) {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_INSUFFICIENT_SPACE");
                    res = "error";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    GalridexLogger.error("DOWNLOAD_ERROR","ERROR_DEVICE_NOT_FOUND");
                    res = "error";
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_CANNOT_RESUME");
                    res = "error";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_FILE_ALREADY_EXISTS");
                    res = "error";
                    break;
            }
        }

        return res;
    }

    /**
     * Gets the current status of the download
     **/
    public int getStatus(long downloadId) {

        // Returns -1 for no download. An id the DownloadManager has no row for returns 0, which
        // matches none of the STATUS_* constants, so callers take no status branch.
        if(downloadId == -1) {
            return -1;
        }

        int result = 0;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                result = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }


    /**
     * Crops the bitmap to a centered square of its shorter side, paints an opaque oval over the
     * whole square, then draws the image with SRC_IN so only pixels inside the oval remain. A
     * 200x300 cover, for example, becomes a 200x200 square with a 200-pixel circle. Only the
     * mask's alpha matters, not its red color.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output = null;

        int sice = Math.min(bitmap.getWidth(), bitmap.getHeight());

        bitmap = ThumbnailUtils.extractThumbnail(bitmap, sice, sice);

        output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(color);

        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Fallback shortcut icon for a book without a cached cover: a white oval filling the given
     * size with the text drawn over it. The text is 18 px in the default paint color, centered and
     * wrapped to the width minus 8. It starts 6 px in and 40 px down, so a 48-pixel icon wraps at
     * 40 px.
     */
    public Bitmap drawBitmap(String text, int width, int height) {

        Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint1 = new Paint();
        final Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());
        final RectF rectF = new RectF(rect);

        paint1.setAntiAlias(true);
        paint1.setDither(true);
        paint1.setFilterBitmap(true);

        canvas.drawARGB(0, 0, 0, 0);

        paint1.setColor(Color.WHITE);

        canvas.drawOval(rectF, paint1);

        canvas.drawBitmap(output, 0, 0, null);

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(18);

        StaticLayout sl = new StaticLayout(text, paint, output.getWidth() - 8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        canvas.translate(6, 40);
        sl.draw(canvas);

        return output;
    }

    /*  **************************** View Holder Class *************************** */

    private class BookViewHolder extends RecyclerView.ViewHolder  {

        /**
         * Views are looked up once per holder in the constructor and reused on every bind as the
         * RecyclerView recycles rows.
         */
        TextView title, author;
        ImageView thumbnail;
        Button readBookButton, downloadButton;
        ImageButton moreButton;

        public BookViewHolder(View convertView) {

            super(convertView);

            title = (TextView) convertView.findViewById(R.id.library_book_title);
            thumbnail 		= (ImageView) convertView.findViewById(R.id.library_book_thumbnail);
            author= (TextView) convertView.findViewById(R.id.library_book_author);
            readBookButton 		= (Button) convertView.findViewById(R.id.library_button_read);
            downloadButton 		= (Button) convertView.findViewById(R.id.library_button_download);
            moreButton = (ImageButton) convertView.findViewById(R.id.library_book_more);

        }

        /**
         * Sets content and attaches fresh listeners on every bind because holders are recycled.
         * The position is stored as each button's tag and read back when it is clicked.
         */
        public void bind(final BookEntity be, final int position, final OnItemClickListener listener) {

            title.setText(be.getTitle());
            // The placeholder is set first so a recycled row does not keep the previous book's
            // cover while the new one loads.
            thumbnail.setImageResource(R.drawable.book_background);
            if(be.getAuthor()!=null && !be.getAuthor().equals("{}") && be.getAuthor().length()>0){
                author.setText(be.getAuthor());
            }

            readBookButton.setTag(position);
            moreButton.setTag(position);
            downloadButton.setTag(position);
            downloadButton.setText(be.getDonloadStatus());
            // "Remove" means the book is on the device, so the button is dimmed and the shortcut
            // menu button appears.
            if(be.getDonloadStatus().equals("Remove")){
                downloadButton.setAlpha(0.75f);
                moreButton.setVisibility(View.VISIBLE);
            }else{
                downloadButton.setAlpha(0.99f);
                moreButton.setVisibility(View.GONE);
            }

            // Fixed-layout and pdf books get a read button only once downloaded; every other type
            // always has one.
            if((!be.getBookType().equalsIgnoreCase("fixed") && !be.getBookType().equalsIgnoreCase("pdf")) || be.getDonloadStatus().equals("Remove")){
                readBookButton.setVisibility(View.VISIBLE);
            } else {
                readBookButton.setVisibility(View.GONE);
            }

            String url = be.getThumbnailUrl();
            if(url.length() != 0 && url != null) {
                thumbnail.setTag(url);
                imageLoader.showImage(url, thumbnail);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(be);
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shortcuts are offered only for books listed as downloaded, because the
                    // shortcut is meant to open the local copy.
                    final Integer pos = (Integer) v.getTag();

                    if(isBookdownloaded(libraryBookList.get(pos).getBookIdExist())){

                        createReadShortcut(pos);

                    } else {
                        Toast.makeText(context, "Shortcuts are allowed for Downloaded books only.", Toast.LENGTH_LONG).show();
                    }

                }

            });

            // Chooses how to open the book from its type and download state. Fixed and reflow
            // books open offline when downloaded, open online when allowed and connected, and
            // otherwise show the device-limit or no-connection dialog. A pdf opens only when
            // downloaded; when blocked it shows the device-limit dialog, and in any other case
            // nothing happens.
            readBookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    ((ApplicationLevel) ((Activity) context).getApplication()).sendAnalyticsEvent("LIBRARY BOOKS", "BookReadButtonClicked ", "BookReadButtonClicked ", 1L);
                    final Integer pos  = (Integer) view.getTag();
                    // The tag is the bind-time position, so a list that has since shrunk could
                    // make it out of range. The click is ignored in that case.
                    if(pos < 0 || pos >= libraryBookList.size()) return;

                    if(libraryBookList.get(pos).getBookType().equalsIgnoreCase("fixed")){

                        if(isBookdownloaded(libraryBookList.get(pos).getBookIdExist())){
                            mFragment.openFixedFormatReader(libraryBookList.get(pos),true);
                        }else if(isBookdownloadable(libraryBookList.get(pos).getBookIdExist()) || mReadOnlineOnApp) {

                            if(Utility.isInternetConnected(context)){
                                mFragment.openFixedFormatReader(libraryBookList.get(pos),false);
                            }else{
                                Utility.alertdialog(context, "Error","No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                            }

                        } else {
                            Utility.alertdialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: "+mSupportEmail);
                        }
                    }else if(libraryBookList.get(pos).getBookType().equalsIgnoreCase("pdf")){
                        if(isBookdownloaded(libraryBookList.get(pos).getBookIdExist())){
                            mFragment.openPdfReader(libraryBookList.get(pos));
                        }else if(!isBookdownloadable(libraryBookList.get(pos).getBookIdExist()) && !mReadOnlineOnApp) {
                            Utility.alertdialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: "+mSupportEmail);
                        }
                    }else{ // Reflow Books Code

                        if(isBookdownloaded(libraryBookList.get(pos).getBookIdExist())){

                            GalridexLogger.info("Reflowreader", "Read Reflow book offline");
                            mFragment.openBook(libraryBookList.get(pos), true);

                        }else if(isBookdownloadable(libraryBookList.get(pos).getBookIdExist()) || mReadOnlineOnApp) {

                            if(Utility.isInternetConnected(context)){
                                GalridexLogger.info("Reflowreader", "Read Reflow book onLine");
                                mFragment.openBook(libraryBookList.get(pos),false);
                            }else{
                                Utility.alertdialog(context, "Error","No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                            }

                        } else {
                            Utility.alertdialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: "+mSupportEmail);
                        }
                    }

                }
            });


            // Refuses any action while checkForCurrentDownLoadProgress reports a download.
            // Otherwise the label text decides what happens: "Download" starts a download if the
            // limit and connection allow it, "Remove" confirms and removes the book. A
            // "Downloading" label does nothing.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final int pos = (Integer) view.getTag();

                    if(checkForCurrentDownLoadProgress()){
                        Toast.makeText(context,"Download in progress. Please try again after the completion.",Toast.LENGTH_SHORT).show();
                    }else {

                        if(downloadButton.getText().equals("Download")){

                            ((ApplicationLevel) ((Activity) context).getApplication()).sendAnalyticsEvent("LIBRARY BOOKS", "BookRemoveButtonClicked ", "BookDownloadButtonClicked ", 1L);
                            if(isBookdownloadable(libraryBookList.get(pos).getBookIdExist())){
                                if(Utility.isInternetConnected(context)){
                                    // The label and the entity's status change before enqueueing,
                                    // so the row shows progress at once and a rebind keeps
                                    // "Downloading".
                                    downloadButton.setPressed(true);
                                    downloadButton.setText("Downloading");
                                    libraryBookList.get(pos).setDonloadStatus("Downloading");
                                    GalridexLogger.info(TAG, "onDownLoadButtonclicked");
                                    onDownLoadButtonclicked(libraryBookList.get(pos));
                                }else{
                                    Toast.makeText(context, "No internet connection.",Toast.LENGTH_LONG).show();
                                }
                            }else{
                                // Reads the organization's per-book limit again to show it.
                                // parseInt throws on an empty or non-numeric setting.
                                String msg =  " You have exceeded device limit for this book. You can download this book on "+Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerBook"))+" device only. If you have any doubt, write to us on: "+mSupportEmail;
                                Utility.alertdialog(context, "Download failed", msg);
                            }
                        } else if(downloadButton.getText().equals("Remove")){

                            if(Utility.isInternetConnected(context)){

                                ((ApplicationLevel) ((Activity) context).getApplication()).sendAnalyticsEvent("LIBRARY BOOKS", "BookRemoveButtonClicked ", "BookDownloadButtonClicked ", 1L);

                                new AlertDialog.Builder(context).setTitle("Delete Book").setMessage("Do you really want to remove this eBook from this device ?").setCancelable(true).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Only checks that the list is not empty. pos is still the
                                        // position tagged when the row was bound.
                                        if (libraryBookList != null && libraryBookList.size() > 0) {

                                           deleteBookInBackground(libraryBookList.get(pos).getBookIdExist());
                                        }

                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

                            } else {
                                Toast.makeText(context, "No internet connection. You need internet connection to remove book from the device.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

        }
        /**
         * Builds a launcher shortcut that opens SplashScreenActivity with the book's id, title,
         * web id and type. Fixed-layout and reflow books also get the downloaded flag. The icon is
         * the cached cover, made circular and scaled to the app icon size, or a title icon when no
         * cover is cached. The same extras are broadcast first as an uninstall and then as an
         * install, so a launcher that honours both replaces an earlier shortcut rather than adding
         * a duplicate. Always returns true.
         */
        public boolean createReadShortcut(final int pos){

            Intent shortcutIntent = new Intent(context	,SplashScreenActivity.class);

            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("BOOK_ID_EXIST", libraryBookList.get(pos).getBookIdExist());
            shortcutIntent.putExtra("BOOK_TITLE",libraryBookList.get(pos).getTitle());
            shortcutIntent.putExtra("BOOK_WEB_URL",libraryBookList.get(pos).getWebUrlId());
            if(libraryBookList.get(pos).getBookType().equalsIgnoreCase("fixed")){
                shortcutIntent.putExtra("BOOK_TYPE",libraryBookList.get(pos).getBookType());
                shortcutIntent.putExtra("BOOK_DOWNLOAD_FLAG",isBookdownloaded(libraryBookList.get(pos).getBookIdExist()));
            }else if(libraryBookList.get(pos).getBookType().equalsIgnoreCase("pdf")){
                shortcutIntent.putExtra("BOOK_TYPE",libraryBookList.get(pos).getBookType());
            }else{
                shortcutIntent.putExtra("BOOK_TYPE",libraryBookList.get(pos).getBookType());
                shortcutIntent.putExtra("BOOK_DOWNLOAD_FLAG",isBookdownloaded(libraryBookList.get(pos).getBookIdExist()));
            }
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,libraryBookList.get(pos).getTitle());

            Bitmap bitmap = imageLoader.getBitmap(libraryBookList.get(pos).getThumbnailUrl());
            // getDimension returns pixels for this device, and the cast truncates, so both icon
            // paths get the same integer size.
            int icon_size = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
            if(bitmap != null){
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,Bitmap.createScaledBitmap(getCircularBitmap(bitmap),icon_size, icon_size, false));
            }else{
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,drawBitmap(libraryBookList.get(pos).getTitle(),icon_size, icon_size));
            }

            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(addIntent);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            context.sendBroadcast(addIntent);
            Toast.makeText(context, "Shortcut Added", Toast.LENGTH_SHORT).show();

            return true;
        }

    }


}
