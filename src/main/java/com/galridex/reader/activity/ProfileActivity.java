package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;

/**
 * Hosts the profile screens in R.id.content_frame, where they replace each other. It opens on the
 * profile (ProfileFragment), or with IS_ZOOM=true straight on the edit screen (ProfileZoomFragment),
 * as StartDiscussionActivity asks so that the user can enter a name. Back or Up on an edit screen
 * reached from the profile zooms out to the profile again; otherwise it closes the activity.
 */
public class ProfileActivity extends AppCompatActivity {

    private boolean mIsZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mIsZoom = getIntent().getBooleanExtra("IS_ZOOM", false);
        // After a re-creation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            Fragment fragment = mIsZoom ? new ProfileZoomFragment() : new ProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            getSupportActionBar().setTitle(mIsZoom ? "Edit Profile" : "Profile");
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!mIsZoom && current instanceof ProfileZoomFragment) {
            // The zoom-out animation ends by replacing the edit screen with ProfileFragment.
            ((ProfileZoomFragment) current).zoomOut();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
