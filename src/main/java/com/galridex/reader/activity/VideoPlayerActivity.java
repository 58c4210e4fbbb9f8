package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.NanoHTTPD;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Full-screen player for the video named by the intent's data Uri (or the extra VIDEO_URL): an HLS
 * playlist (callers pass content_type 2) or a progressive file, from a course, the library or the
 * store. The platform player finds the format itself, so content_id, content_type and provider are
 * not needed. A YouTube link is handed to SecondaryWebViewActivity instead.
 *
 * Course videos carry COURSE_ID and ITEM_ID. They start at SEEK_TO (milliseconds), report 15 s of
 * time spent every 15 s while the screen is visible, keep the position reached for the next visit
 * and, when played to the end, mark the item completed so the next item unlocks (IS_COMPLETED true
 * means there is nothing left to unlock). A downloaded course (IS_DOWNLOADED) keeps all of this in
 * the local course report; an online one posts it to the server.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String VIDEO_URL = "VIDEO_URL";

    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private Uri mContentUri;

    private boolean isCourse = false;
    private boolean isDownloaded = false;
    private boolean isCompleted = false;
    private String mCourseId = "";
    private String mItemId = "";
    private SessionUtility mPrefs;

    /** Position in milliseconds to continue from when the video is (re)opened. */
    private int mResumePosition = 0;
    private boolean isPlayedToEnd = false;
    private PlaylistServer mPlaylistServer;

    Timer timer;
    TimerTask timerTask;
    Map<String, String> inputMap = new HashMap<String, String>();

    /**
     * Runs while the screen is visible, from onResume until onPause, like the course's other item
     * screens: the first report comes after 15 s.
     */
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 15000, 15000);
    }

    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        // Downloaded courses record time locally. All others post it to the server.
                        if (isDownloaded) {
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15L);
                        } else {
                            inputMap.put("itemId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mContentUri = intent.getData();
        if (mContentUri == null && intent.hasExtra(VIDEO_URL)) {
            mContentUri = Uri.parse(intent.getStringExtra(VIDEO_URL));
        }

        if (mContentUri == null) {
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A YouTube page cannot be played by the platform player; the web view embeds it.
        if (Utility.youtubeUrlToVideoId(mContentUri.toString()).length() > 0) {
            Intent webIntent = new Intent(this, SecondaryWebViewActivity.class);
            webIntent.putExtra(SecondaryWebViewActivity.URL_EXTRA, mContentUri.toString());
            startActivity(webIntent);
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.video_player_view);
        mProgressBar = (ProgressBar) findViewById(R.id.video_player_progress_bar);

        mPrefs = SessionUtility.getInstance(this);

        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            mCourseId = intent.getStringExtra("COURSE_ID");
            mItemId = intent.getStringExtra("ITEM_ID");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            mResumePosition = (int) intent.getLongExtra("SEEK_TO", 0L);
        }

        if (savedInstanceState != null) {
            mResumePosition = savedInstanceState.getInt("position", mResumePosition);
            isCompleted = savedInstanceState.getBoolean("completed", isCompleted);
            isPlayedToEnd = savedInstanceState.getBoolean("played_to_end", false);
        }

        Uri playUri = mContentUri;
        if (isDownloaded && "file".equals(mContentUri.getScheme())) {
            playUri = serveDownloadedPlaylist(mContentUri);
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoURI(playUri);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A video played to the end stays at its end until the user plays it again.
        if (mVideoView != null && !isPlayedToEnd) {
            if (mResumePosition > 0) {
                mVideoView.seekTo(mResumePosition);
            }
            mVideoView.start();
        }
        if (isCourse) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isCourse) {
            stopTimerTask();
        }
        if (mVideoView != null && isPlayedToEnd && mVideoView.isPlaying()) {
            isPlayedToEnd = false;
        }
        // After the end the player reports the full length as its position, so nothing is kept
        // then: the next visit starts from the beginning.
        if (mVideoView != null && !isPlayedToEnd) {
            int position = mVideoView.getCurrentPosition();
            if (position > 0) {
                mResumePosition = position;
            }
            mVideoView.pause();
            if (isCourse) {
                saveCourseVideoProgress(mResumePosition, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mResumePosition);
        outState.putBoolean("completed", isCompleted);
        outState.putBoolean("played_to_end", isPlayedToEnd);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Played to the end: the next visit starts from the beginning, and a course item not yet
     * completed is marked completed, which unlocks the next item.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlayedToEnd = true;
        mResumePosition = 0;
        if (isCourse) {
            saveCourseVideoProgress(0, !isCompleted);
            isCompleted = true;
            CourseTocActivity.sRefreshItemFlag = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Unable to play this video.", Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isCourse) {
            // The course screen reloads on its next resume, so it shows the saved position and
            // any item unlocked here.
            CourseTocActivity.sRefreshItemFlag = true;
            stopTimerTask();
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (isCourse) {
            stopTimerTask();
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        if (mPlaylistServer != null) {
            mPlaylistServer.stop();
            mPlaylistServer = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the position to resume at and, with completed true, marks the item completed. A
     * downloaded course writes its local report; an online course posts
     * /courses/{courseId}/videos/{itemId}/progress/update with seekTime (ms) and completed.
     */
    private void saveCourseVideoProgress(final long seekTime, final boolean completed) {
        if (isDownloaded) {
            mPrefs.updateCourseVideoSeekTime(mCourseId, mItemId, seekTime);
            if (completed) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("seekTime", "" + seekTime);
                    params.put("completed", "" + completed);
                    try {
                        ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/progress/update", params);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * A downloaded course video is an HLS folder (index.m3u8, its segments and key.dat, the segment
     * key encrypted for this user). The platform player reads HLS only over HTTP, so the app's
     * NanoHTTPD serves the folder on localhost, with the key decrypted through
     * CourseDecryptManager. When the server cannot start, the file Uri is played as it is.
     */
    private Uri serveDownloadedPlaylist(Uri playlistUri) {
        File playlist = new File(playlistUri.getPath());
        File videoDir = playlist.getParentFile();
        try {
            byte[] key = null;
            File keyFile = new File(videoDir, "key.dat");
            if (keyFile.exists()) {
                CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(this, mCourseId,
                        videoDir.getParentFile().getAbsolutePath());
                RandomAccessFile plainKey = decryptManager.getKey(keyFile.getAbsolutePath());
                if (plainKey != null) {
                    key = new byte[(int) plainKey.length()];
                    plainKey.readFully(key);
                    plainKey.close();
                }
                // getKey leaves the plain key in a temporary file; it is only kept in memory.
                decryptManager.deleteTempFile(keyFile.getAbsolutePath());
            }
            mPlaylistServer = new PlaylistServer(videoDir, key);
            mPlaylistServer.start();
            return Uri.parse("http://localhost:" + mPlaylistServer.getListeningPort() + "/" + playlist.getName());
        } catch (IOException e) {
            e.printStackTrace();
            return playlistUri;
        }
    }

    /**
     * Serves the files of one video folder to this device only (localhost, a free port). Playlists
     * are rewritten so that their key URI names key.dat, which is answered with the decrypted key.
     */
    private static class PlaylistServer extends NanoHTTPD {
        private static final Pattern KEY_URI = Pattern.compile("URI=\"[^\"]*\"");

        private final File mDir;
        private final byte[] mKey;

        PlaylistServer(File dir, byte[] key) {
            super("localhost", 0);
            mDir = dir;
            mKey = key;
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> header,
                Map<String, String> parameters, Map<String, String> files) {
            // "/sub/name.ts" names the file sub/name.ts inside the folder
            String path = uri.replaceFirst("^/+", "");
            File file = new File(mDir, path);
            byte[] body = null;
            String type = "application/octet-stream";
            try {
                if (path.contains("..")) {
                    // nothing outside the folder is served
                } else if (path.endsWith("key.dat") && mKey != null) {
                    body = mKey;
                } else if (path.length() > 0 && file.isFile()) {
                    InputStream in = new FileInputStream(file);
                    body = IOUtils.toByteArray(in);
                    in.close();
                    if (path.endsWith(".m3u8")) {
                        Matcher matcher = KEY_URI.matcher(new String(body, "UTF-8"));
                        body = matcher.replaceAll("URI=\"key.dat\"").getBytes("UTF-8");
                        type = "application/vnd.apple.mpegurl";
                    } else if (path.endsWith(".ts")) {
                        type = "video/mp2t";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (body == null) {
                return new Response(Response.Status.NOT_FOUND, "text/plain", null, 0);
            }
            return new Response(Response.Status.OK, type, new ByteArrayInputStream(body), body.length);
        }
    }
}
