/*
 * Opens a course video from My Courses and checks the player in two ways. First it fetches the HLS
 * playlist the player was given and follows it to the key and the first segment, which decrypt to
 * the lecture's text. Then it seeks to a new position and leaves the item. On reopening, the saved
 * position must come back as the SEEK_TO extra.
 */
package com.galridex.reader.activity;

import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course's uploaded video: its HLS stream, and the position it was left at kept for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aCourseVideoPlaysItsHlsStreamFromWhereItWasLeft() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD), "Foundation Course");
        VideoPlayerActivity player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        // The first opening resumes at 30000 ms, the position held for this item before the test
        // seeks anywhere.
        assertEquals(30000L, player.getIntent().getLongExtra("SEEK_TO", 0));

        // the player's part: the playlist, its key and its segment, decrypted
        VideoView view = (VideoView) player.findViewById(R.id.video_player_view);
        String playlist = IOUtils.toString(new URL(shadowOf(view).getVideoURIString()), StandardCharsets.UTF_8);
        // Captures the quoted URI attribute of the playlist's key line.
        Matcher key = Pattern.compile("URI=\"([^\"]+)\"").matcher(playlist);
        // Captures the first https line that names a .ts file, keeping any query after the
        // extension.
        Matcher segment = Pattern.compile("\n(https://[^\n]+\\.ts[^\n]*)").matcher(playlist);
        assertTrue(key.find() && segment.find());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The bytes fetched from the key URI become the AES key, with a fixed 16-byte IV. PKCS5
        // padding is removed by doFinal.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(IOUtils.toByteArray(new URL(key.group(1))), "AES"),
                new IvParameterSpec(new byte[16]));
        String text = new String(cipher.doFinal(IOUtils.toByteArray(new URL(segment.group(1)))), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("The Preamble states the objectives"));

        // 45000 ms differs from the 30000 the item started at, so the checks below can tell the
        // new save from the old one.
        view.seekTo(45000);
        CourseTestSupport.leaveItem();
        // Polls the server's copy of the item until its seekTime shows the position saved on
        // leaving.
        TestSupport.waitUntil(() -> CourseTestSupport.serverItem("c001-preamble").getLong("seekTime") == 45000);
        CourseTestSupport.reopenCourse();
        player = (VideoPlayerActivity) CourseTestSupport.openItem(toc, "Lecture: The Preamble");
        // The reopened item must be given the saved position as its SEEK_TO extra.
        assertEquals(45000L, player.getIntent().getLongExtra("SEEK_TO", 0));
        CourseTestSupport.leaveItem();
    }
}
