package com.galridex.reader.activity;

import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
        assertEquals("https://www.youtube.com/embed/Q1xfIhzyqqA?autoplay=1&rel=0",
                shadowOf((WebView) video.findViewById(R.id.secondary_webview)).getLastLoadedUrl());

        TestSupport.waitUntil(() -> CourseTestSupport.serverItem("c001-rights").getLong("totalTime") == 480 + 15);
        CourseTestSupport.leaveItem();
    }
}
