/*
 * Stand-in for the Localytics push-open activity (com.localytics.android), which no registry serves.
 * The real one records the open with the Localytics service; this one records nothing and, like it,
 * opens the app's launcher screen.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushTrackingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
