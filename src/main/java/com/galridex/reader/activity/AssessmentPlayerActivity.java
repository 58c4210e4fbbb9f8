package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AssessmentPlayerFragment;

/**
 * The test player screen, started by LoadAssessmentTask with the loaded test in its extras
 * (ASSESSMENT_ID, ASSESSMENT_TITLE, ASSESSMENT_TOTAL_QUESTION, SOLUTION_MODE, IS_COURSE,
 * IS_COURSE_OFFLINE, COURSE_ID, ASSESSMENT_TIME, ASSESSMENT_TYPE, POST_SUBMIT_MESSAGE,
 * ASSESSMENT_INSTRUCTION, LANGUAGE_MAP, PREVIOUS_ASSESSMENT_TIME, START_DATE). The base class adds
 * the question list panel; this screen hosts AssessmentPlayerFragment, which reads those extras,
 * runs the test and, after submitting, opens the report and finishes the screen.
 */
public class AssessmentPlayerActivity extends AssessmentBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player);

        // After recreation the fragment manager restores the player itself. It is added after the
        // panel fragment (base class), so the panel's question list is built before the player's
        // pages use it.
        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.assessment_player_frame, new AssessmentPlayerFragment());
            t.commit();
        }
    }
}
