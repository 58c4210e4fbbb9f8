/*
 * Checks taking a test as the seeded student, each test starting from the chapter screen that
 * setUp opens. One test answers four of six questions, switches the language, lets the clock run
 * out and checks the report's score. One checks how a blank answer is counted in the submit
 * dialog. One cancels an attempt and checks that reopening the test keeps its answers. Questions,
 * language and given answers sit in static fields of the load task, the player fragment and the
 * pager adapter, which the tests read directly.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AssessmentTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.fragments.AssessmentPlayerFragment;
import com.galridex.reader.utility.LoadAssessmentTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking a test: two languages, answering, the clock running out, submitting, resuming. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentPlayerActivityTest {

    /**
     * The chapter screen; each test taps a test button on it to start the player.
     */
    private Activity detail;

    @Before
    public void setUp() throws Exception {
        AssessmentTestSupport.freshStart();
        HomeScreenActivity home = AssessmentTestSupport.openMyAssessments(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
        detail = AssessmentTestSupport.openChapter(home, "General Studies", "Polity and Economy");
    }

    @Test
    public void answersInTwoLanguagesAndSubmitsWhenTheTimeRunsOut() throws Exception {
        AssessmentPlayerActivity player = AssessmentTestSupport.startPlayer(
                AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_take_test_button));
        // The static list the load task fills holds the test's six questions. Option 1 of the
        // first question must have content under the key hi.
        assertEquals(6, LoadAssessmentTask.questionsList.size());
        assertEquals("अनुच्छेद 17", LoadAssessmentTask.questionsList.get(0).getOptions().get(1).getContent().get("hi"));

        // Each answer gives the question's index, its id, its type and the chosen values as a JSON
        // array string. Together the four calls cover the objective, multichoice, match and
        // numerical types.
        AssessmentTestSupport.answer(0, "q1", "objective", "[\"b\"]");
        AssessmentTestSupport.answer(1, "q2", "multichoice", "[\"a\",\"c\"]");
        AssessmentTestSupport.answer(2, "q3", "match", "[\"r1Q\",\"r2Q\"]");
        AssessmentTestSupport.answer(3, "q4", "numerical", "[\"10.0\"]");
        ((Spinner) player.findViewById(R.id.language_filter)).setSelection(1);
        AssessmentTestSupport.settle();
        // Choosing position 1 of the language spinner must switch the shared language key to hi.
        assertEquals("hi", AssessmentPlayerFragment.mLanguageKey);

        // Moves the looper's clock on 30 minutes, enough for the test's timer to run down to
        // 00:00:00. The app then opens its submit dialog by itself, and getLatestDialog returns
        // that dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        // Four answered, indices 0 to 3; the language switch must not have dropped any of them.
        assertEquals("4", ((TextView) result.findViewById(R.id.answered_text_count)).getText().toString());
        result.findViewById(R.id.submit_test).performClick();

        // The report screen opens here, unlike the offline case, because this test's result is
        // declared.
        Intent report = TestSupport.nextStartedActivity();
        assertEquals(AssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        Activity analytics = TestSupport.launch(report);
        TestSupport.waitUntil(() -> analytics.findViewById(R.id.analytics_score) != null);
        // three right (9 marks), one wrong (-1), two skipped
        assertEquals("8.00", ((TextView) analytics.findViewById(R.id.analytics_score)).getText().toString());
    }

    @Test
    public void aBlankAnswerToAQuestionNotYetAttemptedCountsItSkipped() throws Exception {
        AssessmentPlayerActivity player = AssessmentTestSupport.startPlayer(
                AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_take_test_button));
        // An empty answer given to a question that had no answer before.
        AssessmentTestSupport.answer(3, "q4", "numerical", "");

        player.findViewById(R.id.assessment_submit_textview).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        // The counts 0 answered, 1 skipped (index 3) and 5 unattempted add up to the six
        // questions.
        assertEquals("0", ((TextView) summary.findViewById(R.id.answered_text_count)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.skipped_text_count)).getText().toString());
        assertEquals("5", ((TextView) summary.findViewById(R.id.unattempted_text_count)).getText().toString());
    }

    @Test
    public void aCancelledAttemptResumesWithItsAnswers() throws Exception {
        AssessmentPlayerActivity player = AssessmentTestSupport.startPlayer(
                AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_take_test_button));
        AssessmentTestSupport.answer(0, "q1", "objective", "[\"b\"]");
        AssessmentTestSupport.answer(4, "q5", "objective", "[\"a\"]");
        // Back asks for confirmation; the dialog's cancel button ends the attempt, and the player
        // must finish.
        player.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_cancel).performClick();
        assertTrue(player.isFinishing());
        // the answers sent on cancelling have reached the server before the test is reopened
        AtomicBoolean sent = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this flag is set only after
        // every AsyncTask queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> sent.set(true));
        TestSupport.waitUntil(sent::get);

        AssessmentPlayerActivity resumed = AssessmentTestSupport.startPlayer(
                AssessmentTestSupport.tapTestButton(detail, "Prelims Mock Test 1", R.id.asmt_take_test_button));
        // The submit dialog is opened only to read its counts.
        resumed.findViewById(R.id.assessment_submit_textview).performClick();
        assertEquals("2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.answered_text_count)).getText().toString());
        // Both answers given before cancelling, to q1 and q5, come back: 2 answered, and q5 still
        // holds exactly the chosen value.
        assertEquals("[\"a\"]", AssessmentQuestionsViewPagerAdapter.userAnswers.getJSONArray("q5").toString());
    }
}
