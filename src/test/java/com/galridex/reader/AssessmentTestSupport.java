package com.galridex.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.fragments.MyAssessmentsFragment;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the tests area share: reaching My Assessments from the start, finding a tab's
 * list and a row in it, and the question page's script (Robolectric runs no JavaScript, so the
 * answers go to the player's TestJsInterface as the page's script sends them).
 */
public final class AssessmentTestSupport {

    private AssessmentTestSupport() {
    }

    /**
     * TestSupport.freshStart, and the player's answers, a static that its onDestroy clears on a
     * device but that outlives a test whose player is never destroyed. The device's clock shows
     * today (Robolectric's starts at the epoch), as the tests' time windows need.
     */
    public static void freshStart() throws Exception {
        TestSupport.freshStart();
        AssessmentQuestionsViewPagerAdapter.userAnswers = null;
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Starts the app, logs in and opens My Assessments from the home screen's drawer. */
    public static HomeScreenActivity openMyAssessments(String email, String password) throws Exception {
        TestSupport.startApp();
        Activity login = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class)
                .putExtra("IS_CART_READY", "false"));
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        TestSupport.openSection(home, "My Assessments");
        TestSupport.waitUntil(() -> "My Assessments".equals(String.valueOf(home.getTitle())));
        return home;
    }

    /** Taps a tab of My Assessments and returns its list once it holds rows. */
    public static RecyclerView openTab(HomeScreenActivity home, String title) throws Exception {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        final RecyclerView[] list = new RecyclerView[1];
        TestSupport.waitUntil(() -> {
            for (Fragment library : home.getSupportFragmentManager().getFragments()) {
                for (Fragment page : library.getChildFragmentManager().getFragments()) {
                    if (page instanceof MyAssessmentsFragment && title.equals(((MyAssessmentsFragment) page).mCurrentTab)
                            && page.getView() != null) {
                        list[0] = (RecyclerView) page.getView().findViewById(R.id.org_assessments_category_gridview);
                    }
                }
            }
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * From My Assessments, taps a subject, then a chapter, and returns the chapter's screen (the
     * test list with its goals) once it shows its tests.
     */
    public static Activity openChapter(HomeScreenActivity home, String subject, String chapter) throws Exception {
        RecyclerView subjects = openTab(home, "All Assessments");
        row(subjects, subject).performClick();
        Activity chapters = TestSupport.launch(TestSupport.nextStartedActivity());
        ListView list = (ListView) chapters.findViewById(R.id.assessment_chapters_listview);
        TestSupport.waitUntil(() -> row(list, chapter) != null);
        int position = list.getPositionForView(row(list, chapter));
        list.performItemClick(row(list, chapter), position, position);
        Activity detail = TestSupport.launch(TestSupport.nextStartedActivity());
        RecyclerView tests = (RecyclerView) detail.findViewById(R.id.assessment_detail_gridview);
        TestSupport.waitUntil(() -> tests.getChildCount() > 0);
        return detail;
    }

    /** On a chapter's screen, taps a test's button (Take Test, Report) and returns the intent it starts. */
    public static Intent tapTestButton(Activity detail, String title, int buttonId) throws Exception {
        RecyclerView tests = (RecyclerView) detail.findViewById(R.id.assessment_detail_gridview);
        row(tests, title).findViewById(buttonId).performClick();
        return TestSupport.nextStartedActivity();
    }

    /** Starts the player that LoadAssessmentTask asked for and taps Continue on its instructions. */
    public static AssessmentPlayerActivity startPlayer(Intent play) throws Exception {
        AssessmentPlayerActivity player = (AssessmentPlayerActivity) TestSupport.launch(play);
        Fragment playerFragment = player.getSupportFragmentManager().findFragmentById(R.id.assessment_player_frame);
        ((DialogFragment) playerFragment.getChildFragmentManager().getFragments().get(0)).getDialog()
                .findViewById(R.id.assessment_instruction_diaog_button).performClick();
        settle();
        return player;
    }

    /** Lets the device draw its next frames (and a little time pass), as it does between two taps. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row of a list whose views show this text (null when none does). */
    public static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The question page's script sending an answer (a JSON array) of question number n (0-based). */
    public static void answer(int n, String questionId, String type, String answersJson) {
        new AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler()
                .updateUserSelectedOptions(String.valueOf(n), questionId, type, answersJson);
    }
}
