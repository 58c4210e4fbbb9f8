/*
 * Covers the screen that shows a web video. Opened from a course's table of contents, it loads the
 * embed form of the video with autoplay, and the time spent on it is reported to the course
 * backend. A second test builds the activity directly from an intent, as a resource's thumbnail
 * does, and drives it through a pause and a resume to check that its WebView is paused and resumed
 * along with it.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A course's YouTube video, and the time spent on it reported every 15 s. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryWebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aCourseYouTubeVideoPlaysEmbeddedAndItsTimeIsReported() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(CourseTestSupport.SECOND_EMAIL, CourseTestSupport.SECOND_PASSWORD), "Foundation Course");
        SecondaryWebViewActivity video = (SecondaryWebViewActivity) CourseTestSupport.openItem(toc, "Lecture: Fundamental Rights");
        // The course's video is loaded in its embed form, with autoplay=1 and rel=0 added.
        assertEquals("https://www.youtube.com/embed/Q1xfIhzyqqA?autoplay=1&rel=0",
                shadowOf((WebView) video.findViewById(R.id.secondary_webview)).getLastLoadedUrl());

        // The server held 480 seconds for this item; one 15-second report brings it to 495, so the
        // wait ends after the first report.
        TestSupport.waitUntil(() -> CourseTestSupport.serverItem("c001-rights").getLong("totalTime") == 480 + 15);
        CourseTestSupport.leaveItem();
    }

    @Test
    public void aVideoLeftAndReturnedToRunsAgain() throws Exception {
        // as a resource's thumbnail opens it
        ActivityController<SecondaryWebViewActivity> video = Robolectric.buildActivity(SecondaryWebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondaryWebViewActivity.class)
                        .putExtra("url_extra", "https://www.youtube.com/watch?v=Hm4l4y4s001")).setup();
        // The shadow records calls on the WebView, so the lifecycle below can be checked without a
        // real page.
        ShadowWebView page = shadowOf((WebView) video.get().findViewById(R.id.secondary_webview));

        // A full round trip of the activity's lifecycle: the WebView's own onPause and onResume
        // must both have been called on the way.
        video.pause().stop().restart().start().resume();
        assertTrue(page.wasOnPauseCalled());
        assertTrue(page.wasOnResumeCalled());
    }
}
