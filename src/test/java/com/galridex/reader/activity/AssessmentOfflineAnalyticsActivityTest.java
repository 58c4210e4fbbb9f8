/*
 * Checks what follows the submission of a test whose result is not declared yet. The second user
 * answers three of four questions and submits from the summary dialog. The app then opens the
 * offline summary instead of the report. That screen shows accuracy and score but refuses the
 * solutions with a toast.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.LoadAssessmentTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The summary of a submitted test whose result is not declared yet. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentOfflineAnalyticsActivityTest {

    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
    }

    @Test
    public void summarisesTheAttemptAndHoldsBackTheSolutions() throws Exception {
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments("second@reader.example", "secret2");
        Activity detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");
        AssessmentPlayerActivity player = AssessmentTestSupport.startPlayer(
                AssessmentTestSupport.tapTestButton(detail, "Polity Practice Test", R.id.asmt_take_test_button));
        // The test has 4 questions. Answers go to indices 0, 2 and 3, which leaves index 1
        // skipped.
        assertEquals(4, LoadAssessmentTask.questionsList.size());
        AssessmentTestSupport.answer(0, "p1", "objective", "[\"a\"]");
        AssessmentTestSupport.answer(2, "p3", "match", "[\"w1P\"]");
        AssessmentTestSupport.answer(3, "p4", "numerical", "[\"11\"]");
        player.findViewById(R.id.assessment_submit_textview).performClick();
        // Tapping submit opens a dialog first; the test goes in only when the dialog's own submit
        // button is tapped.
        Dialog result = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.submit_test).performClick();

        Intent next = TestSupport.nextStartedActivity();
        // The class of the next screen is what shows the result is held back; a declared result
        // opens AssessmentAnalyticsActivity instead.
        assertEquals(AssessmentOfflineAnalyticsActivity.class.getName(), next.getComponent().getClassName());
        // Accuracy counts only answered questions: 2 right of 3 is 66.7%, and the screen shows it
        // as 66%. The score is 6 - 1 = 5.00.
        Activity summary = TestSupport.launch(next);
        // two right (6 marks), one wrong (-1), one skipped
        assertEquals("66%", ((TextView) summary.findViewById(R.id.offline_analytics_accuracy)).getText().toString());
        assertEquals("5.00", ((TextView) summary.findViewById(R.id.offline_analytics_score)).getText().toString());

        summary.findViewById(R.id.asmt_show_offline_solution_button).performClick();
        // Waits for any toast to appear, then checks its text separately so a wrong message fails
        // with both texts shown.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your institute will publish the solutions after the evaluation.", ShadowToast.getTextOfLatestToast());
    }
}
