/*
 * Shows a two-page reader guide overlay held in a ViewFlipper. The first button advances the
 * flipper to its next page and the second closes the screen. A Localytics screen tag is sent on
 * each resume when tracking is enabled.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.Utility;

public class ReaderScreenOverlayActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_screen_overlay);
        final ViewFlipper vp =(ViewFlipper) findViewById(R.id.readerGuidelineFlipper);

        Button gotItButton = (Button) findViewById(R.id.guideLineGotItButton);
        Button gotItButton2 = (Button) findViewById(R.id.guideLineGotItButton2);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNext moves to the following child, and wraps to the first child after the
                // last one.
                vp.showNext();
            }
        });
        gotItButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        if(Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Reader Guide Screen");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating a menu leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
