/*
 * Checks a chapter's screen reached from My Assessments, for two users. For the seeded student,
 * the earlier attempt changes the test button and gives remarks to the goals. The second user gets
 * the test through a package it owns and can start it like any other test.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.LoadAssessmentTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A subject's chapter: its tests (also those of an owned package) and the figures per goal. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentDetailActivityTest {

    /**
     * Each test logs in on its own after this reset, so the two users never share a session.
     */
    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
    }

    @Test
    public void showsTheChaptersTestsAndTheGoalsFromTheStudentsAttempt() throws Exception {
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);

        Activity detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");

        RecyclerView tests = (RecyclerView) detail.findViewById(R.id.assessment_detail_gridview);
        // The button reads "Retake Test" because the student has already attempted this test.
        assertEquals("Retake Test", ((TextView) AssessmentTestSupport.row(tests, "Prelims Mock Test 1")
                .findViewById(R.id.asmt_take_test_button)).getText().toString());
        RecyclerView goals = (RecyclerView) detail.findViewById(R.id.assessments_goals_gridview);
        // The pattern "|Not attempted yet." matches an empty text or that placeholder, so the wait
        // ends only when both goals show a real remark. For example, a goal whose row is not built
        // yet gives "" and keeps the wait going.
        TestSupport.waitUntil(() -> !remark(goals, "Constitution").matches("|Not attempted yet.")
                && !remark(goals, "Economy").matches("|Not attempted yet."));
        assertEquals("Good performance. Keep practising.", remark(goals, "Constitution"));
        assertEquals("Needs improvement. Practise more.", remark(goals, "Economy"));
    }

    @Test
    public void aTestOfAnOwnedPackageOpensTheSameWay() throws Exception {
        // A user other than the seeded student, logged in with its own email and password.
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments("second@reader.example", "secret2");
        Activity detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");

        Intent play = AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_take_test_button);
        assertEquals(AssessmentPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries the test's id under ASSESSMENT_ID. The static question list then
        // holds this test's 6 questions, as it does for the student.
        assertEquals("5c3a1f0e2b7d4e0011b0a001", play.getStringExtra("ASSESSMENT_ID"));
        assertEquals(6, LoadAssessmentTask.questionsList.size());
    }

    /**
     * Gives "" instead of failing when the goal has no row yet, so the wait above can poll it
     * safely.
     */
    private static String remark(RecyclerView goals, String goal) {
        View row = AssessmentTestSupport.row(goals, goal);
        return row == null ? "" : ((TextView) row.findViewById(R.id.asmt_remark_textview)).getText().toString();
    }
}
