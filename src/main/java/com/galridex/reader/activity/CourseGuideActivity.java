/*
 * Shows a two-page course guide in a ViewFlipper: the first button flips to the second page and
 * the second button closes the screen. Each resume records a screen view with Localytics when the
 * app's setting allows it.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

public class CourseGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_guide);
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.course_guide_flipper);
        Button gotItButton = (Button) findViewById(R.id.course_guide_got_it_button_1);
        Button gotItButton2 = (Button) findViewById(R.id.course_guide_got_it_button_2);
        gotItButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewFlipper.showNext();
            }
        });

        gotItButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only this second button ends the guide; the first one just advances the flipper.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no items, so returning true enables a menu that has nothing in it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Tagging in onResume rather than onCreate counts every return to this screen as another
        // view, and it is skipped whenever Utility reports Localytics disabled.
        super.onResume();

        /** Tag screen */
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Course Guide Screen");
    }
}
