package com.galridex.reader;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the profile, support and notification tests share: the home screen of the logged-in
 * student and its drawer, and the host's parts these jobs rest on.
 */
public final class ProfileTestSupport {

    private ProfileTestSupport() {
    }

    /** Starts the app, logs the student in and opens the home screen the splash leads to. */
    public static HomeScreenActivity homeOfStudent() throws Exception {
        TestSupport.freshStart();
        TestSupport.logInAsStudent();
        return (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
    }

    /** Taps the drawer's item with this title. */
    public static void openSection(HomeScreenActivity home, String title) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The message of the alert the app shows last, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
