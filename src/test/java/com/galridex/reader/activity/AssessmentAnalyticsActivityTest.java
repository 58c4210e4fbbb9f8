/*
 * Checks the report of the seeded student's finished attempt and the solution view it leads to.
 * setUp logs in, opens the chapter, taps the report button of one test and waits until the score
 * view exists. Both tests then read the report activity kept in a shared field.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The report of the student's attempt, and its solutions. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentAnalyticsActivityTest {

    /**
     * The report activity opened in setUp; each test starts from it.
     */
    private Activity report;

    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        Activity detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");
        report = TestSupport.launch(AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_show_report_button));
        // The report may lay out its figures only after launch, so the tests read it once the
        // score view is found.
        TestSupport.waitUntil(() -> report.findViewById(R.id.analytics_score) != null);
    }

    @Test
    public void showsTheScoreTimeGoalsAndChartOfTheAttempt() throws Exception {
        // 3 right, 2 wrong, 1 skipped: 9 - 2 marks in 15 minutes
        assertEquals("7.00", text(R.id.analytics_score));
        assertEquals("15.00 Mins", text(R.id.analytics_total_time_taken));
        ViewGroup goals = (ViewGroup) report.findViewById(R.id.asmt_analytics_goals_gridview);
        // Two goals are expected, Constitution and Economy. Each row is found by its goal's name
        // rather than its position, so their order does not matter.
        TestSupport.waitUntil(() -> goals.getChildCount() == 2);
        assertEquals("Good performance. Keep practising.", ((TextView) AssessmentTestSupport.row(goals, "Constitution")
                .findViewById(R.id.asmt_remark_textview)).getText().toString());
        assertEquals("Needs improvement. Practise more.", ((TextView) AssessmentTestSupport.row(goals, "Economy")
                .findViewById(R.id.asmt_remark_textview)).getText().toString());
        // The chart is only checked to hold one child, not for the values it plots.
        assertEquals(1, ((ViewGroup) report.findViewById(R.id.chart)).getChildCount());
    }

    @Test
    public void showSolutionOpensTheTestWithTheRightAndTheChosenAnswers() throws Exception {
        report.findViewById(R.id.asmt_show_solution_button).performClick();
        Intent solutions = TestSupport.nextStartedActivity();
        // The solution view is the same player activity used to take a test, told apart by the
        // SOLUTION_MODE extra.
        assertTrue(solutions.getBooleanExtra("SOLUTION_MODE", false));
        AssessmentPlayerActivity player = (AssessmentPlayerActivity) TestSupport.launch(solutions);

        // Index 5 is the sixth question, answered wrongly in the attempt. The right option (index
        // 1) must be coloured green and the chosen one (index 2) red. These are read from the
        // static list the load task filled.
        QuestionEntity q6 = LoadAssessmentTask.questionsList.get(5);
        assertEquals("Wrong answer", q6.getSolutionRemark());
        int green = report.getResources().getColor(R.color.galridex_green);
        int red = report.getResources().getColor(R.color.red);
        assertEquals(green, q6.getOptions().get(1).getColor());
        assertEquals(red, q6.getOptions().get(2).getColor());
        // Index 3, the fourth question, was left unanswered in the attempt.
        assertEquals("Skipped", LoadAssessmentTask.questionsList.get(3).getSolutionRemark());

        Spinner filter = (Spinner) player.findViewById(R.id.assessment_revise_list_filter);
        assertEquals("Wrong", filter.getAdapter().getItem(2));
        // Position 2 of the filter is "Wrong". The attempt has two wrong answers, the -2 in the
        // score, so the filtered list must hold exactly 2 questions.
        filter.setSelection(2);
        AssessmentTestSupport.settle();
        ListView questions = (ListView) player.findViewById(R.id.assessment_revise_list);
        assertEquals(2, questions.getAdapter().getCount());
    }

    private String text(int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }
}
