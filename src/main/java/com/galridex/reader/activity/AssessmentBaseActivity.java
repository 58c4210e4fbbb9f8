/*
 * Base activity with a sliding left menu. It makes the window fullscreen, places an
 * AssessmentLeftFragment in the behind view, and configures the menu's offsets, shadow, fade and
 * full-screen touch mode. The menu is exposed through the static sm and cleared in onDestroy. Back
 * presses go first to an optional listener, which may consume them.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AssessmentLeftFragment;
import com.galridex.reader.utility.OnBackPressedListener;

public class AssessmentBaseActivity extends SlidingFragmentActivity {

    /**
     * Static, so other classes can reach the menu; it refers to the most recently created instance
     * and is set to null in onDestroy.
     */
    public static SlidingMenu sm;
    protected Fragment mFrag;
    protected OnBackPressedListener onBackPressedListener;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBehindContentView(R.layout.assessment_left_frame);

        // The fragment is only added on a fresh start; after recreation the fragment manager
        // restores it, so the existing one is looked up instead.
        if (savedInstanceState == null)
        {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new AssessmentLeftFragment();
            t.replace(R.id.assessment_menu_frame, mFrag);
            t.commit();
        }
        else
        {
            mFrag = this.getSupportFragmentManager().findFragmentById(R.id.assessment_menu_frame);
        }

        sm = getSlidingMenu();
        sm.setRightBehindOffset(this.getApplicationContext().getResources().getInteger(R.integer.sliding_menu_right_offset));
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade degree of 0.35 partly fades the behind view while the menu slides.
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onDestroy() {
        mFrag = null;
        sm = null;
        super.onDestroy();
    }

    public void toggleLeftPanel() {
        toggle();
    }

    @Override
    public void onBackPressed() {
        // If the listener's doBack returns true the press is consumed; with no listener, or a
        // false result, the default back handling runs.
        if (onBackPressedListener != null && onBackPressedListener.doBack()) {
           return;
        } else {
            super.onBackPressed();
        }
    }

}
