/*
 * Checks the report tab of a completed course for the second test account. It opens the course's
 * contents screen and selects tab 1, then reads progress, time spent, the level-4 marker and the
 * credits message. It then taps the certificate button and, standing in for the browser, fetches
 * the linked file with PDFBox. The PDF's text must hold the learner's name, the completion phrase
 * and the course title.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.CourseTocActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The course report: progress, time and levels, and the certificate of a completed course. */
@RunWith(RobolectricTestRunner.class)
public class CourseReportFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state freshStart sets up.
        TestSupport.freshStart();
    }

    @Test
    public void aCompletedCoursesReportOffersItsCertificate() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses(CourseTestSupport.SECOND_EMAIL, CourseTestSupport.SECOND_PASSWORD), "Foundation Course");
        ((TabLayout) toc.findViewById(R.id.tabs)).getTabAt(1).select();
        // The report view is taken as fragment index 1 of the activity's fragment manager,
        // matching tab 1 just selected; another fragment order would pick a different view.
        View report = toc.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("100%", ((TextView) report.findViewById(R.id.course_progress_view)).getText().toString());
        // The time is shown as two-digit hours, minutes and seconds, so 00:43:15 is 43 minutes 15
        // seconds of recorded time.
        assertEquals("00:43:15", ((TextView) report.findViewById(R.id.time_spent_view)).getText().toString());
        assertEquals(View.VISIBLE, report.findViewById(R.id.post_level_4).getVisibility());
        assertTrue(((TextView) report.findViewById(R.id.course_success_message)).getText().toString().contains("earned 2 Credits"));

        // the browser's part: the certificate the button opens
        Intent browser = CourseTestSupport.tap(report.findViewById(R.id.download_certificate_button));
        // The button's intent must be a VIEW intent; its data string is the certificate's address,
        // opened directly below.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Try-with-resources closes the document and then the stream, even when an assertion
        // inside fails.
        try (InputStream in = new URL(browser.getDataString()).openStream(); PDDocument pdf = PDDocument.load(in)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Ravi Kumar") && text.contains("has completed the course") && text.contains("Foundation Course"));
        }
    }
}
