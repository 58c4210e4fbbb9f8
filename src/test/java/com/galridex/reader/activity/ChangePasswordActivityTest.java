/*
 * Robolectric tests for changing the password from a student's profile. Each test reaches the
 * screen through the home screen's Profile section and fills the current, new and confirm fields.
 * It then taps save and reads the outcome from an alert, a toast, whether the screen finishes, and
 * whether a restarted app logs in again. Replies from the server arrive asynchronously, so the
 * tests wait for a toast before checking one.
 */
package com.galridex.reader.activity;

import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.ProfileTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Changing the password from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /**
     * Screen opened by the last openAndSave; a test can tap its save button again with the fields
     * still filled.
     */
    private ChangePasswordActivity mScreen;

    private void openAndSave(String current, String newPassword, String confirm) throws Exception {
        HomeScreenActivity home = ProfileTestSupport.homeOfStudent();
        TestSupport.openSection(home, "Profile");
        home.findViewById(R.id.profile_change_password_view).performClick();
        // The tap on the profile entry only records an intent, and the screen exists only once
        // that intent is launched.
        mScreen = (ChangePasswordActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        ((EditText) mScreen.findViewById(R.id.current_password)).setText(current);
        ((EditText) mScreen.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) mScreen.findViewById(R.id.confirm_new_password)).setText(confirm);
        mScreen.findViewById(R.id.save_password_button).performClick();
    }

    private void waitForToast() throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast counts, so this only works when no earlier toast of the test is still
                // the latest.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void theNewPasswordLogsInWhenTheAppReopens() throws Exception {
        openAndSave(TestSupport.STUDENT_PASSWORD, "newsecret9", "newsecret9");
        waitForToast();

        assertEquals("Password changed successfully.", ShadowToast.getTextOfLatestToast());
        // Finishing the screen is how success closes it.
        assertTrue(mScreen.isFinishing());
        // reopening logs in again with the stored password, the new one
        assertEquals(HomeScreenActivity.class.getName(), TestSupport.startApp().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAreAskedFor() throws Exception {
        openAndSave("", "newsecret9", "");

        // The message names every empty field in one line, separated by a comma; the double space
        // after "enter" is part of the expected text.
        assertEquals("Please enter  Current Password, Confirm New Password", ProfileTestSupport.alertMessage());
        assertFalse(mScreen.isFinishing());
    }

    @Test
    public void aWrongOldPasswordIsRefused() throws Exception {
        openAndSave("not-mine", "newsecret9", "newsecret9");
        // This refusal comes from the password stored on the device, not from the server.
        assertEquals("Current password is wrong.", ProfileTestSupport.alertMessage());

        // the password stored on the device is out of date: the server refuses it
        SessionUtility.getInstance(mScreen).changePaswword("not-mine");
        mScreen.findViewById(R.id.save_password_button).performClick();
        waitForToast();
        // A refusal from the server shows the app's generic error string as a toast, and the
        // screen stays open.
        assertEquals(mScreen.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(mScreen.isFinishing());
    }
}
