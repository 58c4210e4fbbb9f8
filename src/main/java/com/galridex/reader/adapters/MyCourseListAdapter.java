/*
 * Lists the user's courses in a RecyclerView and runs each course's offline download from start to
 * removal. The stages are starting a DownloadManager job, tracking it, unzipping the finished
 * archive, reporting it to the server and later deleting it again. A tap on a row's download icon
 * does one of three things: refuses while another download is active, starts a download after a
 * per-course device-limit check, or removes the local copy after a confirmation. The pending
 * download is saved in SessionUtility as JSON (course_id, download_id, course_json) and read back
 * by initDownloadVariables, so refreshList and the broadcast receivers can resume tracking after
 * the adapter is rebuilt. The static MyCoursesFragment.mDownloading flag is the shared busy
 * signal; callers must pair registerReceiver with unRegisterRecivers, and AsyncTasks do the unzip
 * and server calls before updating preferences and row status on the UI thread.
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
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ImageLoaderUtility;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row's BookEntity carries a status string that chooses the icon and what a tap on it does:
 * "download" means not downloaded, "downloading" means in flight, and any other value is treated
 * as downloaded.
 */
public class MyCourseListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row-tap callback; it receives the bound BookEntity for taps anywhere on the row except the
     * download icon, which the adapter handles itself.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }
    private  final OnItemClickListener listener;
    /**
     * Course id of the download recorded in preferences; "" means none is known.
     * initDownloadVariables fills it and resetDownLoadVariables clears it.
     */
    private String pendingCourseId = "";

    private SessionUtility prefs;
    private ArrayList<BookEntity> courseList;
    public static final String TAG = "MyCourseListAdapter";
    private ImageLoaderUtility imageLoader;
    private Context mContext;
    ProgressDialog progressDialog;

    /**
     * DownloadManager id restored from preferences; -1 means none, and getStatus and
     * getSavedFilePath return -1 and "" for it without querying.
     */
    long pendingDownloadId = -1L;
    private String mDownloadFileUrl = "";
    /**
     * Id of the job enqueued by this adapter instance. It stays -1 when the download was started
     * by an earlier instance, and that makes both receivers fall back to refreshList2 and the
     * persisted record.
     */
    private long downloadReferenceId = -1L;
    private String downloadingCourseId;

    private BroadcastReceiver mDownloadCompleteReciever;
    private BroadcastReceiver mNotificationClickedReciever;

    /**
     * JSON of the course being downloaded, saved with the pending id so the stored record also
     * carries the course details.
     */
    private String mDownloadingCourseJson = "";
    /**
     * Guard for onDownloadSuccess: set when processing of a course begins, and cleared instead of
     * reprocessing when success is reported again for the same id.
     */
    private String updateInProgressCourseId = "";

    private  DownloadManager mDownloadManager;

    private ApplicationLevel mApp;
    private String mSupportEmail = "";

    /**
     * Keeps the caller's list reference, so status changes made here to its BookEntity objects are
     * seen wherever that list is shared.
     */
    public MyCourseListAdapter(Context context, ArrayList<BookEntity> courseAdapterData,OnItemClickListener listener) {
        super();
        courseList = courseAdapterData;
        this.listener = listener;

        mContext = context;
        prefs = SessionUtility.getInstance(context);
        imageLoader = new ImageLoaderUtility(context,TAG);

        mApp = ApplicationLevel.getInstance();
        // One DownloadManager handle is reused for every enqueue and query in this adapter.
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The address is only used in the device-limit message; an empty organization value is
        // replaced by a fixed default.
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");

        if(mSupportEmail.length()==0)
            mSupportEmail = "support@mail.example";

    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows use one layout, so viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_list_item, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holderV, int position) {
        VideoViewHolder holder = (VideoViewHolder) holderV;
        // The position indexes courseList directly, so the list must not change without a matching
        // notify call.
        holder.bind(courseList.get(position),listener);
    }
    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != courseList ? courseList.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a slot in the list, not a particular course.
        return position;
    }

    /**
     * After swapping the list, refreshList reloads the saved pending download and reconciles it
     * with DownloadManager before redrawing; if that download has already succeeded, this can
     * start unzipping.
     */
    public void upDateEntries(ArrayList<BookEntity> entries) {
        courseList = entries;
        refreshList();
    }



    /**
     * Caches the row's views. bind sets both click listeners again on every call because holders
     * are reused for other courses.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView thumbnail;
        TextView instructor;
        TextView validity;
        ImageView downloadIcon;

         VideoViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.course_item_title);
            instructor = (TextView) itemView.findViewById(R.id.course_item_subject);
            validity = (TextView) itemView.findViewById(R.id.course_item_author);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_course_imageview);
            thumbnail = (ImageView)itemView.findViewById(R.id.course_item_thumnail);
        }
         public void bind(final BookEntity item,final OnItemClickListener listener) {

            title.setText(item.getTitle());
            instructor.setText(item.getSubject());
            validity.setText(item.getPublisher());

            String url = item.getThumbnailUrl();

            // With no URL, neither the tag nor the image is set, so a reused holder keeps whatever
            // the previous row showed.
            if (url != null && url.length() != 0) {
                thumbnail.setTag(url);
                imageLoader.showImage(url, thumbnail);
            }

             // Case-insensitive choice: "download" shows the idle icon, "downloading" the animated
             // system icon, and any other value (such as "remove") the downloaded mark.
             if(item.getDonloadStatus().equalsIgnoreCase("download")){
                 downloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
             }else if(item.getDonloadStatus().equalsIgnoreCase("downloading")){
                 downloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                 // The cast depends on the system stat_sys_download drawable being a frame
                 // animation.
                 AnimationDrawable frameAnimation =
                         (AnimationDrawable) downloadIcon.getBackground();
                 frameAnimation.start();
             }else{
                 downloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);
             }

             // A tap on the rest of the row goes to the external listener, unchanged.
             itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     listener.onItemClick(item);
                 }
             });

             downloadIcon.setOnClickListener(new View.OnClickListener() {

                 @Override
                 public void onClick(View v) {
                     // The busy check comes first. checkForCurrentDownLoadProgress may also clear
                     // a dead pending download before it answers, so a failed job does not block
                     // new downloads.
                     if(checkForCurrentDownLoadProgress()){
                         Toast.makeText(mContext, "Download in progress. Please try again after the completion.", Toast.LENGTH_SHORT).show();
                     }else {

                         // Unlike the icon choice, this test is case-sensitive: only the exact
                         // string "download" starts a download, and every other status goes to the
                         // removal branch.
                         if(item.getDonloadStatus().equals("download")){

                             // The device limit is checked before connectivity, so the limit
                             // message appears even when offline.
                             if (isCourseDownloadable(item.getBookId())) {
                                 if (Utility.isInternetConnected(mContext)) {
                                     onDownLoadButtonclicked(item);
                                 } else {
                                     Toast.makeText(mContext, "No internet connection.", Toast.LENGTH_LONG).show();
                                 }
                             } else {

                                 // The limit is parsed again for the message; Integer.parseInt
                                 // throws NumberFormatException if the organization value is not a
                                 // whole number.
                                 int val = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
                                 String msg = " You have exceeded device limit for this Course. You can download this course on " + val
                                         + " device only. If you have any doubt, write to us on: " + mSupportEmail;
                                 Utility.alertdialog(mContext, "Download failed", msg);

                             }

                         }else{
                             // Removal needs a connection because the server is told first and
                             // local files are deleted only after it answers 200.
                             if (Utility.isInternetConnected(mContext)) {
                             ((ApplicationLevel) ((Activity) mContext).getApplication())
                                     .sendAnalyticsEvent("MyCourseListAdapter", "CourseRemoveButtonClicked ", "CourseDownloadButtonClicked ", 1L);

                             // Only "Ok" starts deleteCourseInBackground; "Cancel" or a cancel
                             // from outside leaves everything as it was.
                             new AlertDialog.Builder(mContext)
                                     .setTitle("Delete Course")
                                     .setMessage("Do you really want to remove this Course from this device ?")
                                     .setCancelable(true)
                                     .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog,
                                                             int id) {
                                             deleteCourseInBackground(item.getBookId());
                                         }

                                     })
                                     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int whichButton) {
                                             dialog.dismiss();
                                         }
                                     })
                                     .show();
                              } else {
                                 Toast.makeText(mContext, "No internet connection. You need internet connection to remove course from the device.", Toast.LENGTH_LONG).show();
                             }

                         }
                     }
                 }
             });
         }
     }

    /**
     * Clears the in-memory pending fields only; callers clear the saved record on their own with
     * savePendingCourseDownloadId("").
     */
    private void resetDownLoadVariables() {

        pendingCourseId = "";
        pendingDownloadId = -1L;
        downloadingCourseId = "";
        mDownloadingCourseJson = "";


    }

    /**
     * Used by the receivers when this instance did not enqueue the job. On success it goes
     * straight to onDownloadcompleted and marks the row downloaded without the unzip and server
     * report that onDownloadSuccess runs.
     */
    private void refreshList2() {

        GalridexLogger.info(TAG, "within refreshList2");
        initDownloadVariables();
        // getStatus returns -1 when there is no id, 0 when DownloadManager has no row for it, and
        // otherwise a DownloadManager STATUS_ constant.
        int status = getStatus(pendingDownloadId);

        if (status == DownloadManager.STATUS_SUCCESSFUL) {

            GalridexLogger.info(TAG, "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId" + pendingCourseId);
            onDownloadcompleted(pendingCourseId);
        } else {
            // On failure the row goes back to "download" and the saved record is cleared, but the
            // in-memory pending fields are kept.
            if (status == DownloadManager.STATUS_FAILED ) {
                GalridexLogger.info(TAG, "within refreshList2 STATUS_FAILED ");
                MyCoursesFragment.mDownloading = false;
                updateCourseDownloadStatusInListItem(pendingCourseId, "download");

                prefs.savePendingCourseDownloadId("");

            }  else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                GalridexLogger.info(TAG, "within refreshList2 STATUS_RUNNING || STATUS_PENDING ");
                MyCoursesFragment.mDownloading = true;
                // The icon test ignores case, so "Downloading" still shows the animated icon.
                updateCourseDownloadStatusInListItem(pendingCourseId,"Downloading");
            } else if (status == 0) {
                MyCoursesFragment.mDownloading = false;
                prefs.savePendingCourseDownloadId("");
            }

            // Only the non-success paths redraw here; the success path relies on the notify in
            // onDownloadcompleted.
            notifyDataSetChanged();
        }
    }

    /**
     * Full reconciliation used when entries change. Success hands the downloaded file to
     * onDownloadSuccess for unzip and server report, and PAUSED counts as a failure here, unlike
     * in refreshList2.
     */
    private void refreshList() {
        GalridexLogger.info(TAG, "within refreshList ");
        initDownloadVariables();
        int status = getStatus(pendingDownloadId);

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            GalridexLogger.info(TAG, "within refreshList STATUS_SUCCESSFUL");
            MyCoursesFragment.mDownloading = false;
            // The local file path is needed because onDownloadSuccess derives the stored base
            // directory from it.
            String savedFilePath = getSavedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingCourseId, savedFilePath);
            // The saved record is cleared at once while the background unzip is still running;
            // pendingCourseId stays in memory.
            prefs.savePendingCourseDownloadId("");

        } else {
            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) {
                GalridexLogger.info(TAG, "within refreshList STATUS_FAILED || STATUS_PAUSED");

                MyCoursesFragment.mDownloading = false;
                // Failure deletes any extracted folder, resets the row, and then clears both the
                // in-memory and the saved state.
                onDownloadFailed(pendingCourseId);
                resetDownLoadVariables();
                prefs.savePendingCourseDownloadId("");

            } else if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                GalridexLogger.info(TAG, "within refreshList STATUS_RUNNING || STATUS_PENDING");
                MyCoursesFragment.mDownloading = true;
                updateCourseDownloadStatusInListItem(pendingCourseId, "downloading");

            } else if (status == 0) {
                MyCoursesFragment.mDownloading = false;
                prefs.savePendingCourseDownloadId("");
            }
            notifyDataSetChanged();
        }
    }



    /**
     * Returns true while a download should block new ones. If the static flag is already set, that
     * is the answer. Otherwise the saved record is reloaded when memory is empty, and
     * DownloadManager is asked whether that job is really alive. The method can only lower the
     * flag, never raise it.
     */
    private boolean checkForCurrentDownLoadProgress() {
        if (MyCoursesFragment.mDownloading) {
            return MyCoursesFragment.mDownloading;
        }  else {
            GalridexLogger.info(TAG, "checkForCurrentDownLoadProgress 111" + MyCoursesFragment.mDownloading);
            if (pendingDownloadId == -1L || pendingCourseId.equals("")) {
                initDownloadVariables();
            }

            // The > 0 test excludes both the -1 "none" marker and 0.
            if (pendingDownloadId > 0 && pendingCourseId.length() > 0) {
                GalridexLogger.info(TAG, "checkForCurrentDownLoadProgress 222" + MyCoursesFragment.mDownloading);
                int status = getStatus(pendingDownloadId);
                // A failed job is abandoned: its extracted folder is removed and the saved and
                // in-memory records are cleared, so the answer becomes false.
                if (status == DownloadManager.STATUS_FAILED) {
                    MyCoursesFragment.mDownloading = false;
                    deleteCourseOnFileSystem(pendingCourseId);
                    prefs.savePendingCourseDownloadId("");
                    pendingDownloadId = -1L;
                    pendingCourseId = "";
                } else if ((status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING)) {
                    // A pending or running job whose reason column holds one of the four ERROR_
                    // codes that getErrorMessage checks is abandoned the same way.
                    String error = getErrorMessage(pendingDownloadId);
                    if (error.equals("error")) {
                        MyCoursesFragment.mDownloading = false;
                        deleteCourseOnFileSystem(pendingCourseId);
                        prefs.savePendingCourseDownloadId("");
                        pendingDownloadId = -1L;
                        pendingCourseId = "";
                    }
                }
            }
        }
        return MyCoursesFragment.mDownloading;
    }



    /**
     * Under the limit, the course is always allowed; at or over it, it is allowed only if
     * SessionUtility reports this device id as allowed. Example: limit 2, count 1 gives true at
     * once; count 2 leaves the decision to the device-id check.
     */
    private boolean isCourseDownloadable(String courseId) {

        int limit = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        int count = prefs.getCourseDownloadCountByCourseId(courseId);
        return (count < limit) ? true : prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));

    }

    /**
     * Tests membership in the saved comma-separated list of downloaded course ids, using exact
     * string matches.
     */
    public boolean isCourseDownloaded(String courseId){
        ArrayList<String> downloadedCoursesIdList = new ArrayList<String>();
        boolean returnVal = false;

        // Whitespace around commas is absorbed, so "a, b ,c" splits into a, b and c.
        String regex = "\\s*,\\s*";
        String myList =  prefs.getDownloadedCoursesIdList();
        downloadedCoursesIdList = new ArrayList<String>(Arrays.asList(myList.split(regex)));
        returnVal = downloadedCoursesIdList.contains(courseId);


        return returnVal;
    }

    /**
     * Asks for confirmation before enqueueing. The dialog can't be dismissed by back or outside
     * taps, and the connection is checked again at confirm time.
     */
    public void onDownLoadButtonclicked(final BookEntity be) {
        new AlertDialog.Builder(mContext)
                .setMessage("Course Videos and Articles will be downloaded. You need to come online for the assessments")
                .setCancelable(false)
                .setPositiveButton("Start Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Start download
                        if(Utility.isInternetConnected(mContext)) {
                            // The course JSON is captured before enqueueing so
                            // savePendingDownloadId can store it without searching the list.
                            mDownloadingCourseJson = be.getBookJsonObject();
                            GalridexLogger.info(TAG, "onDownLoadStart");
                            // The row is marked before enqueueing so the animated icon shows at
                            // once.
                            be.setDonloadStatus("downloading");
                            onDownLoadStart(be);
                            notifyDataSetChanged();
                        }else{
                            Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_LONG).show();
                        }
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })

                .show();
    }

    /**
     * Last step of a successful download. The "remove" status shows the downloaded mark, and the
     * next icon tap offers deletion.
     */
    public void onDownloadcompleted(String courseId) {
        GalridexLogger.info(TAG, "Within onDownloadcompleted");
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(courseId, "remove");

        resetDownLoadVariables();
        notifyDataSetChanged();
  }
    /**
     * Toggle keyed on course id. The first success report for a course starts processing; a repeat
     * report for the same course (the receiver and refreshList can both report it) only clears the
     * marker instead of unzipping again.
     */
    public void onDownloadSuccess(String courseId, String savedFilePath) {
      if (updateInProgressCourseId.equals(courseId)) {
          updateInProgressCourseId = "";
      } else {
          updateInProgressCourseId = courseId;
          // Removes the file name, then the per-user folder. Example: "/x/Download/42/c7.spk"
          // becomes "/x/Download/42" and then "/x/Download". An empty path makes lastIndexOf
          // return -1, and substring then throws StringIndexOutOfBoundsException.
          String basePath = savedFilePath.substring(0, savedFilePath.lastIndexOf('/'));
          basePath = basePath.substring(0, basePath.lastIndexOf('/'));
          prefs.setDownloadedBooksBasePath(basePath);
          GalridexLogger.info(TAG, "within onDownloadSuccess, init updateBookDowloadStatusInBackground");
          updateCourseDowloadStatusInBackground(courseId);

      }
  }

    /**
     * deleteCourseOnFileSystem removes the extracted folder (base/user/courseId), not the .spk
     * archive. The row then returns to "download".
     */
    public void onDownloadFailed(String courseId) {
        MyCoursesFragment.mDownloading = false;
        GalridexLogger.info(TAG, "within onDownloadFailed >> deleteBookOnFileSystem");
        deleteCourseOnFileSystem(courseId);
        GalridexLogger.info(TAG, "within onDownloadFailed >> updateBookDownloadStatusInListItem");
        updateCourseDownloadStatusInListItem(courseId,"download");
        notifyDataSetChanged();
    }
    /**
     * Runs after a confirmed removal: the row goes back to "download" and the in-memory pending
     * fields are cleared.
     */
    private void onCheckIncompleted(String courseId) {
      GalridexLogger.info(TAG, "Within onCheckIncompleted ");
      updateCourseDownloadStatusInListItem(courseId, "download");

      resetDownLoadVariables();
        notifyDataSetChanged();
  }

    /**
     * Updates only the first entry with a matching id and trims the status; with no match the list
     * is unchanged. It does not notify, so callers redraw.
     */
    private void updateCourseDownloadStatusInListItem(String courseId, String msg) {
        GalridexLogger.info(TAG, "Within updateCourseDownloadStatusInListItem" + msg);
        for (BookEntity be : courseList) {
            if (be.getBookId().equals(courseId)) {
                be.setDonloadStatus(msg.trim());
                break;
            }
        }
    }

    /**
     * The archive path ends in ".spk", and dropping the last four characters gives the target
     * folder, so ".../c7.spk" extracts into ".../c7", the folder that deleteCourseOnFileSystem
     * removes. An entry that fails is logged and skipped, and extraction continues with the rest.
     */
    private void processFiles(String destinationPath) throws IOException {

        File source = new File(destinationPath);
        // If the archive can't be opened, the IOException leaves before the loop, and the archive
        // is not deleted.
        ZipFile courseFile = new ZipFile(source);

        File destination = new File(destinationPath.substring(0,destinationPath.length()-4));

        Enumeration e1 = courseFile.entries();
        try {
            while(e1.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e1.nextElement();

                try {
                    unzipEntry(courseFile, entry, destination);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The zip is closed even if an unchecked exception, such as createDir's
            // RuntimeException, ends the loop.
            courseFile.close();
        }

        // The archive is deleted only after every entry has been tried; the result of delete is
        // not checked.
        source.delete();
    }
    /**
     * An existing directory is accepted. A failed mkdirs throws an unchecked RuntimeException,
     * which the IOException handlers around unzipEntry do not catch.
     */
    private void createDir(File dir) {
        if(dir.exists())
            return;
        if( !dir.mkdirs() )
            throw new RuntimeException("Can not create dir "+dir);
    }


    private void unzipEntry(ZipFile courseFile, ZipEntry entry, File outputDir) throws IOException {

        // reject entries that would be written outside the output directory
        File entryFile = new File(outputDir, entry.getName());
        // Canonical paths resolve ".." segments, and the trailing separator stops a sibling such
        // as ".../c7x" from passing the prefix test. The IOException is caught per entry in
        // processFiles, so the entry is skipped.
        if (!entryFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside target dir: " + entry.getName());
        }

        if(entry.isDirectory()) {
            createDir(new File(outputDir, entry.getName()));
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        // The parent is created for file entries whose directory entry is missing or comes later
        // in the archive.
        if(!outputFile.getParentFile().exists()){
            createDir(outputFile.getParentFile());
        }

        // Nested finally blocks close the output stream first and then the input stream, even if
        // the copy throws.
        InputStream zin = courseFile.getInputStream(entry);
        BufferedInputStream inputStream = new BufferedInputStream(zin);
        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            try {
                Utility.CopyStream(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }
  /**
   * Post-download pipeline run off the UI thread: unzip the archive, GET the course report, save
   * it, then POST the download record with one retry. The result is the server's downloadedCourses
   * array as a string, or "false" or "" on failure, and onPostExecute acts on it.
   */
  private void updateCourseDowloadStatusInBackground(final String courseId) {

      new AsyncTask<Void, Void, String>() {
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              // The dialog field is shared with the delete task; an existing dialog is reused as
              // it is, message included.
              if (progressDialog == null) {
                  progressDialog = new ProgressDialog(mContext);
                  progressDialog.setCancelable(false);
                  progressDialog.setCanceledOnTouchOutside(false);
                  progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                  progressDialog.setMessage("Processing... ");
              }
              if (!progressDialog.isShowing()) {progressDialog.show();}
          }
          @Override
          protected String doInBackground(Void... params) {

              // unzip process starts here
              try {
              // Rebuilt from the base path stored by onDownloadSuccess, so it must follow the
              // Downloads/<userId>/<courseId>.spk layout set in onDownLoadStart.
              String destinationPath = prefs.getDownloadedBooksBasePath() + File.separator + mApp.getUserId_2() + File.separator + courseId + ".spk";

                  processFiles(destinationPath);
              } catch (IOException e) {
                  e.printStackTrace();
                  // An unzip failure returns "false", so onPostExecute deletes what was extracted
                  // and shows the error.
                  return "false";
              }
              // unzip process ends here

          String UserDownloadedCoursesJsonArray = "";
          // If a request throws, the response keeps this placeholder status, and the 200 checks
          // below see that code.
          ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
          Map<String, String> inputMap = new HashMap<String, String>();
          try {
              response = ApiClient.doGetRequest("courses/"+courseId+"/report/get", inputMap);
          } catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}


          // The report must come back with 200 before the device is registered; any other code
          // ends with "false".
          if (response.getStatusCode() == 200) {
              JSONObject obj = null;
              try {
                  obj = new JSONObject();
                  obj.put("course_id",courseId);
                  // Saved as {"course_id": id, "report": server body}. A JSON error is only logged
                  // and the flow goes on without the saved report.
                  obj.put("report",new JSONObject(response.getResponse()));
                  prefs.saveCourseReportJsonArray(courseId, obj);
              } catch (JSONException e) {e.printStackTrace();}
              // The same map, empty for the GET, now carries the device id and model for the POST.
              inputMap.put("deviceId", Utility.getDeviceId(mContext));
              inputMap.put("model", mApp.getDeviceName());
              try {
                  response = ApiClient.doPostRequest("/offline/courses/"+courseId+"/downloaded", inputMap);
              } catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
              if (response.getStatusCode() == 200) {
                  GalridexLogger.info(TAG, "downloaded response 200");
                  try {
                      // If parsing fails the result stays "", which onPostExecute treats as
                      // failure because it requires a non-empty string.
                      UserDownloadedCoursesJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedCourses").toString();
                  } catch (JSONException e) {e.printStackTrace();}

              } else if (Utility.isInternetConnected(mContext)) {

                  GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground");
                  try {
                      response = ApiClient.doPostRequest("/offline/courses/"+courseId+"/downloaded", inputMap);
                  } catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}

                  if (response.getStatusCode() == 200) {
                      GalridexLogger.info(TAG, "Retry updateBookDowloadStatusInBackground response 200");
                      try {
                          UserDownloadedCoursesJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedCourses").toString();

                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                  }else{
                      UserDownloadedCoursesJsonArray = "false";
                  }
              }
          }else{
              UserDownloadedCoursesJsonArray = "false";
          }
          return UserDownloadedCoursesJsonArray;
          }

          @Override
          protected void onPostExecute(String res) {
              super.onPostExecute(res);
              // The dialog is dismissed and nulled so the next task builds a new one.
              if (progressDialog != null && progressDialog.isShowing()) {progressDialog.dismiss();progressDialog = null;}
              // Success needs a non-empty string other than "false".
              if (!res.equals("false") && res.length() > 0) {

                  GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute success");

                  // Adds the course to the downloaded list and saves the server's
                  // downloadedCourses array before the row is marked downloaded.
                  prefs.updateCourseDownLoadList(courseId);
                  prefs.saveCourseDownloadCountJson(res);
                  onDownloadcompleted(courseId);

              } else {
                  GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute Failure");

                  String message = mContext.getResources().getString(R.string.error_message);
                  // Failure removes the extracted folder and resets the row before the alert
                  // appears.
                  onDownloadFailed(courseId);
                  Utility.alertdialog(mContext, "Download Error", message);

              }
          }
      }.execute(null, null, null);
  }

    /**
     * Server first, then disk: POST the removal, retry once if it fails while connected, and
     * delete the local folder only after a 200. The result is the downloadedCourses array string,
     * or "false" or "" on failure.
     */
    private void deleteCourseInBackground(final String bookId) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.info("delete course Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing course from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String UserDownloadedCoursesJsonArray = "";
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                // The removal request identifies both the device and the student.
                inputMap.put("deviceId", Utility.getDeviceId(mContext));
                inputMap.put("studentUserId", mApp.getUserId_2());
                try {


                    GalridexLogger.info("REMOVE_COURSE_CALL", "doInBackground remove call 1");
                    response = ApiClient.doPostRequest("/offline/courses/" + bookId + "/remove", inputMap);
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {

                    GalridexLogger.info("REMOVE_COURSE_CALL", "doInBackground status 200 ");

                    try {
                        UserDownloadedCoursesJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A missing local folder turns a 200 into "false", so preferences are left
                    // unchanged even though the server answered 200.
                    if (removeCourseData(bookId)) {
                        GalridexLogger.info("REMOVE_COURSE_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                    } else{
                        GalridexLogger.info("REMOVE_COURSE_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");
                        UserDownloadedCoursesJsonArray = "false";
                    }

                } else if (Utility.isInternetConnected(mContext)) {

                    try {
                        response = ApiClient.doPostRequest("/offline/courses/" + bookId + "/remove", inputMap);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The retry follows the same rules as the first attempt; a second non-200
                    // gives "false".
                    if (response.getStatusCode() == 200) {
                        try {
                            UserDownloadedCoursesJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!removeCourseData(bookId)) {
                            UserDownloadedCoursesJsonArray = "false";
                        }
                    }else{
                        UserDownloadedCoursesJsonArray = "false";
                    }
                }
                // When the first call fails while offline, the result stays "", which
                // onPostExecute also treats as failure.
                return UserDownloadedCoursesJsonArray;
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // On success the course leaves the downloaded list, the new counts are stored, and
                // the row goes back to "download".
                if (!res.equals("false") && res.length() > 0) {
                    prefs.removeCourseFromDownloadedCourseList(bookId);
                    prefs.saveCourseDownloadCountJson(res);
                    onCheckIncompleted(bookId);
                    Toast.makeText(mContext, "Course removed from the device.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }

            // True only when the course folder existed at deletion time.
            private boolean removeCourseData(String bookId) {
                boolean returnVal = false;
                if (deleteCourseOnFileSystem(bookId)) {
                    GalridexLogger.info("REMOVE_COURSE_CALL", "doInBackground status 200 within removeCourseData(bookId) book found and deleted on file system");
                    returnVal = true;
                }
                return returnVal;
            }

        }.execute(null, null, null);
    }
  /**
   * Path is base/userId/courseId. Returns false when no base path is stored or the folder is
   * absent, and true otherwise. FileUtils.deleteQuietly does not throw, and its result is not
   * checked.
   */
  private boolean deleteCourseOnFileSystem(String CourseId) {

        boolean returnVal = true;
        String path = prefs.getDownloadedBooksBasePath();
        if (path.length() > 0) {
            path = path + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + CourseId;
            File f = new File(path);
            if (f.exists()) {FileUtils.deleteQuietly(f);} else {returnVal = false;}
        } else {returnVal = false;}
        return returnVal;
  }
    /**
     * Reads the record written by savePendingDownloadId. Malformed JSON is logged and the fields
     * are left as they were; a non-numeric download_id makes Long.parseLong throw
     * NumberFormatException, which is not caught. An empty record only lowers the busy flag.
     */
    private void initDownloadVariables() {

        String json = prefs.getPendingCourseDownloadId();
        if (json.length() > 0) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                // The id is saved as a string, so it is parsed back to a long here.
                pendingDownloadId = Long.parseLong(jsonObj.getString("download_id"));
                pendingCourseId = jsonObj.getString("course_id");
                mDownloadingCourseJson = jsonObj.getString("course_json");
            } catch (JSONException e) {e.printStackTrace();}
        } else {
            MyCoursesFragment.mDownloading = false;
        }

    }
    /**
     * Saves {"course_id", "download_id" as a string, "course_json"} so a later adapter can resume
     * tracking the job.
     */
    private void savePendingDownloadId(String course_id, long downloadId) {
        JSONObject json = new JSONObject();
        try {
            json.put("course_id", course_id);
            json.put("download_id", downloadId + "");

            // If the JSON wasn't captured at click time, it comes from the first list entry with
            // the same id; with no match, the stored value is "".
            if (mDownloadingCourseJson.equals("")) {
                for (BookEntity be : courseList) {
                    if (be.getBookId().equals(course_id)) {
                        mDownloadingCourseJson = be.getBookJsonObject();
                        break;
                    }
                }
            }
            json.put("course_json", mDownloadingCourseJson);
        } catch (JSONException e) {e.printStackTrace();}

        prefs.savePendingCourseDownloadId(json.toString());
    }

    /**
     * Builds the download URL from course, device, organization, user and session values, points
     * DownloadManager at app-specific external storage, and persists the job id.
     */
    @TargetApi(11)
    public void onDownLoadStart(BookEntity be) {

        downloadingCourseId = be.getBookId();
        updateInProgressCourseId = "";
        mDownloadFileUrl = "https://learn.courses.example/readerapi/offline/course/" + downloadingCourseId + "/download?deviceId=" +Utility.getDeviceId(mContext)+"&orgId="+mApp.getOrgId()+"&userId="+mApp.getUserId_2()+"&authToken="+mApp.getSessionId();

        Uri uri = Uri.parse(mDownloadFileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(be.getTitle());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // HONEYCOMB_MR2 is API 13, so the notification setting is applied only on API 14 and
        // above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        File destination = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mApp.getUserId_2().trim() + "/" + downloadingCourseId + ".spk");
        if (destination.exists()) {
            destination.delete();
        }
        request.setMimeType("application/course");
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS + "/" + mApp.getUserId_2().trim(), downloadingCourseId + ".spk");

        // enqueue returns the id that the completion receiver matches against; the busy flag is
        // raised and the record saved after it.
        downloadReferenceId = mDownloadManager.enqueue(request);
        MyCoursesFragment.mDownloading = true;

        GalridexLogger.info(TAG, "mDownloadManager Starting download Id>>" + downloadReferenceId);
        Toast.makeText(mContext, "Starting download...", Toast.LENGTH_SHORT).show();

        GalridexLogger.info(TAG, "savePendingDownloadId>>");
        savePendingDownloadId(downloadingCourseId, downloadReferenceId);
    }

    /**
     * Registers two receivers on mContext; unRegisterRecivers must be called with the same adapter
     * to remove them.
     */
    @SuppressLint("InlinedApi")
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mNotificationClickedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String extraId = DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS;
                intent.getLongArrayExtra(extraId);
                // Only acts when this instance has not enqueued a job, and then reconciles from
                // the saved record through refreshList2.
                if (downloadReferenceId == -1L) {
                    refreshList2();
                }
            }
        };

        mContext.registerReceiver(mNotificationClickedReciever, filter);

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        mDownloadCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                //check if the broadcast message is for our enqueued download
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // With no local job, any completion broadcast triggers a reconcile from
                // preferences; otherwise only the id enqueued here is handled and others are
                // ignored.
                if (downloadReferenceId == -1L) {

                    GalridexLogger.info(TAG, "within mDownloadCompleteReciever -1");
                    refreshList2();

                } else if (downloadReferenceId == reference) {
                    GalridexLogger.info(TAG, "within mDownloadCompleteReciever");
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    Cursor cursor = mDownloadManager.query(query);
                    // The result of moveToFirst is not used; an empty cursor is handled by the
                    // getCount test.
                    cursor.moveToFirst();

                    // Check if download manager has any record of this downloadReferenceId
                    if (cursor.getCount() == 0) {

                        cursor.close();
                        mDownloadManager.remove(downloadReferenceId);
                        updateCourseDownloadStatusInListItem(downloadingCourseId, "download");
                        prefs.savePendingDownloadId("");
                        notifyDataSetChanged();

                    } else {

                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);

                        int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        String savedFilePath = cursor.getString(fileNameIndex);

                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        cursor.getInt(columnReason);

                        // SUCCESSFUL starts unzip and reporting, FAILED cleans up, and any other
                        // status leaves everything as it is.
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL");
                                onDownloadSuccess(downloadingCourseId, savedFilePath);
                                prefs.savePendingCourseDownloadId("");
                                break;

                            case DownloadManager.STATUS_FAILED:
                                GalridexLogger.info(TAG, "within mDownloadCompleteReciever active tab >> STATUS_FAILED");
                                onDownloadFailed(downloadingCourseId);
                                prefs.savePendingCourseDownloadId("");

                                break;
                            default:
                                break;
                        }

                        cursor.close();

                    }
                }
            }
        };

        mContext.registerReceiver(mDownloadCompleteReciever, intentFilter);

    }

    /**
     * Any exception is swallowed; the second unregister runs only if the first one succeeds.
     */
    public void unRegisterRecivers() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
            mContext.unregisterReceiver(mNotificationClickedReciever);
        } catch (Exception e) {}
    }

    /**
     * Returns -1 for the -1 id, 0 when the query gives no row or a null cursor, and otherwise the
     * job's STATUS_ value.
     */
    public int getStatus(long downloadId) {

        if (downloadId == -1) return -1;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        Cursor cursor = null;
        int status = 0;

        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return status;
    }

    /**
     * Returns "" for the -1 id, for a missing row and for a missing column; otherwise
     * DownloadManager's local file path.
     */
    @SuppressLint("InlinedApi")
    public String getSavedFilePath(long downloadId) {

        if (downloadId == -1) return "";

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        Cursor cursor = null;
        String savedFilePath = "";

        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {

                int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                if (fileNameIndex < 0) {
                    return "";
                }
                savedFilePath = cursor.getString(fileNameIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return savedFilePath;
    }

    /**
     * Returns "error" only for the four listed DownloadManager reason codes, and "" for any other
     * reason or when there is no row; checkForCurrentDownLoadProgress calls it only with positive
     * ids.
     */
    private String getErrorMessage(long downloadId) {

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int errorCode = cursor.getInt(columnReason);
                    switch (errorCode) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_CANNOT_RESUME");
                            return "error";
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_DEVICE_NOT_FOUND");
                            return "error";
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_FILE_ALREADY_EXISTS");
                            return "error";
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            GalridexLogger.error("DOWNLOAD_ERROR", "ERROR_INSUFFICIENT_SPACE");
                            return "error";
                    }
                    return "";
                }
            } finally {
                cursor.close();
            }
        }
        return "";
    }
}
