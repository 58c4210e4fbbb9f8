/*
 * Checks the My Assessments section for the student. setUp resets the state and opens the section,
 * and each test opens tabs by label to get their lists. One test counts and finds rows in Recent,
 * All Assessments and Upcoming. The other clicks Take Test on two upcoming tests and reads the
 * alert each one shows, with no test screen started.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Assessments: the student's recent attempts, subjects and upcoming tests. */
@RunWith(RobolectricTestRunner.class)
public class MyAssessmentsFragmentTest {

    /**
     * Set again by setUp before each test, so each test starts on a freshly opened section.
     */
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
        home = AssessmentTestSupport.openMyAssessments(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
    }

    @Test
    public void listsTheRecentAttemptsTheSubjectsAndTheUpcomingTests() throws Exception {
        RecyclerView recent = AssessmentTestSupport.openTab(home, "Recent");
        // A single recent attempt, scored 7 out of 18 in the seeded data.
        assertEquals(1, recent.getAdapter().getItemCount());
        assertNotNull(AssessmentTestSupport.row(recent, "Your Score : 7.00/18"));

        RecyclerView subjects = AssessmentTestSupport.openTab(home, "All Assessments");
        // Two subjects are listed, and one of them shows a test count of 2.
        assertEquals(2, subjects.getAdapter().getItemCount());
        assertNotNull(AssessmentTestSupport.row(subjects, "General Studies"));
        assertNotNull(AssessmentTestSupport.row(subjects, "2 Test(s)"));

        RecyclerView upcoming = AssessmentTestSupport.openTab(home, "Upcoming");
        assertEquals(2, upcoming.getAdapter().getItemCount());
        assertNotNull(AssessmentTestSupport.row(upcoming, "Upcoming Live Test"));
        // The button label must read Take Test even for a test that only answers with a message.
        assertEquals("Take Test", ((TextView) AssessmentTestSupport.row(upcoming, "Mains Answer Test")
                .findViewById(R.id.take_test_button)).getText().toString());
    }

    @Test
    public void aTestNotYetOpenOrAwaitingItsResultShowsAMessageInsteadOfThePlayer() throws Exception {
        RecyclerView upcoming = AssessmentTestSupport.openTab(home, "Upcoming");

        // A test not yet open names a start time, so only the fixed beginning of the message is
        // compared.
        assertTrue(messageOnTapping(upcoming, "Upcoming Live Test").startsWith("You can take this assessment from"));
        assertEquals("Your answers are with the evaluators. The result will be declared next week.",
                messageOnTapping(upcoming, "Mains Answer Test"));
        // Neither click may start an activity, so the message dialogs are the only result.
        assertNull(shadowOf(home.getApplication()).getNextStartedActivity());
    }

    private static String messageOnTapping(RecyclerView upcoming, String title) throws Exception {
        // Robolectric's record of dialogs is cleared first, so a dialog from the previous call
        // cannot end this wait.
        ShadowAlertDialog.reset();
        AssessmentTestSupport.row(upcoming, title).findViewById(R.id.take_test_button).performClick();
        // A ProgressDialog is also an AlertDialog, so it is excluded; otherwise the wait could end
        // on a loading dialog before the message appears.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Returns the message of the newest non-progress dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
