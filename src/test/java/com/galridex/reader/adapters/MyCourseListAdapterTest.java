/*
 * Logs in to My Courses and downloads the Foundation course before each test. The first test goes
 * offline and reads the article from the device. It then plays the video from a local HTTP server
 * whose playlist, key and first segment decrypt to the lecture text. The video is finished while
 * still offline, and that completion reaches the server after going back online and leaving the
 * course. The second test confirms the downloaded key file and the download count, then removes
 * the course through its download icon's dialog. It waits until the count is zero, the course
 * directory is gone and the course id is no longer in the downloaded list.
 */
package com.galridex.reader.adapters;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.LibraryTestSupport;
import com.galridex.reader.NewsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.utility.SessionUtility;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course downloaded to the device: read offline, decrypted, its progress synced, removed. */
@RunWith(RobolectricTestRunner.class)
public class MyCourseListAdapterTest {

    private HomeScreenActivity home;
    private SessionUtility prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        home = CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        prefs = SessionUtility.getInstance(home);
        CourseTestSupport.download(home);
    }

    @Test
    public void aDownloadedCourseIsReadOfflineDecryptedAndItsProgressSynced() throws Exception {
        // Going offline before the course opens means the article and the video must come from the
        // downloaded files.
        NewsTestSupport.setOnline(false);
        CourseTocActivity toc = CourseTestSupport.openCourse(home, "Foundation Course");
        WebviewActivity article = (WebviewActivity) CourseTestSupport.openItem(toc, "Getting started");
        assertTrue(CourseTestSupport.page((WebView) article.findViewById(R.id.webview)).contains("walks through the Constitution"));
        CourseTestSupport.leaveItem();

        // the player's part: the playlist and the decrypted key from the app's NanoHTTPD on localhost
        VideoPlayerActivity player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        VideoView view = (VideoView) player.findViewById(R.id.video_player_view);
        String playlist = shadowOf(view).getVideoURIString();
        assertTrue(playlist.startsWith("http://localhost:"));
        // Unlike the online player's playlist, the key URI here is the relative "key.dat". The key
        // and segment URLs are built by swapping the file name at the end of the playlist URL.
        assertTrue(IOUtils.toString(new URL(playlist), StandardCharsets.UTF_8).contains("URI=\"key.dat\""));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // As with the online stream, the key file's bytes are the AES key and a 16-byte IV is
        // used. doFinal strips the PKCS5 padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(IOUtils.toByteArray(new URL(playlist.replace("index.m3u8", "key.dat"))), "AES"),
                new IvParameterSpec(new byte[16]));
        String text = new String(cipher.doFinal(IOUtils.toByteArray(new URL(playlist.replace("index.m3u8", "seg0.ts")))), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("The Preamble states the objectives"));

        // Fires the player's completion listener as if playback had ended. Null is passed where
        // the MediaPlayer would go.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        CourseTestSupport.leaveItem();
        // Back online before the course is left, so the completion recorded offline can reach the
        // server. The wait below polls the server's completed flag.
        NewsTestSupport.setOnline(true);
        CourseTestSupport.leaveCourse();
        TestSupport.waitUntil(() -> CourseTestSupport.serverItem("c001-preamble").getBoolean("completed"));
    }

    @Test
    public void removingADownloadedCourseDeletesItsFilesAndFreesTheDevice() throws Exception {
        // The download sits under the downloaded-books base path, then an id directory, then the
        // course id. Each item has its own folder holding its key.dat.
        File dir = new File(prefs.getDownloadedBooksBasePath() + "/5c3a1f0e2b7d4e0011a1f001/" + CourseTestSupport.FOUNDATION);
        assertTrue(new File(dir, "c001-preamble/key.dat").isFile());
        // Exactly one download of this course is counted after setUp.
        assertEquals(1, prefs.getCourseDownloadCountByCourseId(CourseTestSupport.FOUNDATION));

        CourseTestSupport.downloadIcon(home).performClick();
        // Removal is confirmed with the neutral button of the dialog that the download icon
        // opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Polled because the count reaches zero only once removal finishes. The directory and the
        // id list are checked after that.
        TestSupport.waitUntil(() -> prefs.getCourseDownloadCountByCourseId(CourseTestSupport.FOUNDATION) == 0);
        assertFalse(dir.exists());
        assertFalse(prefs.getDownloadedCoursesIdList().contains(CourseTestSupport.FOUNDATION));
    }
}
