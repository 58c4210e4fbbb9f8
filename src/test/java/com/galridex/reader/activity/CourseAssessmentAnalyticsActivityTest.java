/*
 * Robolectric test of a course's final quiz taken from the course contents as a learner. It
 * answers three questions, submits through the confirmation dialog and pauses the player. The
 * result screen that is started next must show the marks and no next item, and the course progress
 * must read 100% once the course is reopened.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.CourseTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** A course's quiz: taken within the course, its result, and the course done once it is passed. */
@RunWith(RobolectricTestRunner.class)
public class CourseAssessmentAnalyticsActivityTest {

    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
    }

    @Test
    public void aPassedFinalQuizShowsItsResultAndCompletesTheCourse() throws Exception {
        CourseTocActivity toc = CourseTestSupport.openCourse(
                CourseTestSupport.openMyCourses("learner@reader.example", "secret4"), "Foundation Course");
        AssessmentPlayerActivity player = AssessmentTestSupport.startPlayer(CourseTestSupport.tap(CourseTestSupport.item(toc, "Final quiz")));
        // Each answer gives the question's index, its id, its type and the chosen options as a
        // JSON array.
        AssessmentTestSupport.answer(0, "f1", "objective", "[\"a\"]");
        AssessmentTestSupport.answer(1, "f2", "objective", "[\"b\"]");
        AssessmentTestSupport.answer(2, "f3", "objective", "[\"a\"]");
        player.findViewById(R.id.assessment_submit_textview).performClick();
        // Submitting first opens a dialog, and the test is only sent from that dialog's button.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        // The result screen's intent is only looked for after the player is paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(player); // it closes

        Intent result = TestSupport.nextStartedActivity();
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), result.getComponent().getClassName());
        Activity analytics = TestSupport.launch(result);
        TextView marks = (TextView) analytics.findViewById(R.id.marks_obtained);
        // Marks arrive from the server, so the test waits for the exact "9/12" text.
        TestSupport.waitUntil(() -> marks.getText().toString().equals("9/12"));
        // a passed final quiz leads nowhere next: the course is done
        assertEquals(View.GONE, analytics.findViewById(R.id.next_item_label).getVisibility());

        analytics.onBackPressed();
        CourseTestSupport.reopenCourse();
        // The progress view lives in the fragment at index 1 of the course screen.
        TextView progress = (TextView) toc.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.course_progress_view);
        assertEquals("100%", progress.getText().toString());
    }
}
