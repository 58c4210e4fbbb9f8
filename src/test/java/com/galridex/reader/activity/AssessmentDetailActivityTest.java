package com.galridex.reader.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A subject's chapter: its tests and the student's figures per goal. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void showsTheChaptersTestsAndTheGoalsFromTheStudentsAttempt() throws Exception {
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);

        Activity detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");

        RecyclerView tests = (RecyclerView) detail.findViewById(R.id.assessment_detail_gridview);
        assertEquals("Retake Test", ((TextView) AssessmentTestSupport.row(tests, "Prelims Mock Test 1")
                .findViewById(R.id.asmt_take_test_button)).getText().toString());
        RecyclerView goals = (RecyclerView) detail.findViewById(R.id.assessments_goals_gridview);
        TestSupport.waitUntil(() -> !remark(goals, "Constitution").matches("|Not attempted yet."));
        assertEquals("Good performance. Keep practising.", remark(goals, "Constitution"));
        assertEquals("Needs improvement. Practise more.", remark(goals, "Economy"));
    }

    private static String remark(RecyclerView goals, String goal) {
        View row = AssessmentTestSupport.row(goals, goal);
        return row == null ? "" : ((TextView) row.findViewById(R.id.asmt_remark_textview)).getText().toString();
    }
}
