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

/**
 * Store guide shown over the home screen the first time the store opens. Its pages are flipped
 * with the first button, and the button on the last page closes the guide.
 */
public class HomeScreenOverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen_overlay);
        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.store_guide_flipper);

        Button gotItButton = (Button) findViewById(R.id.store_guide_got_it_button_1);
        Button gotItButton2 = (Button) findViewById(R.id.store_guide_got_it_button_2);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.showNext();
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
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Guide Screen");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The guide has no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
