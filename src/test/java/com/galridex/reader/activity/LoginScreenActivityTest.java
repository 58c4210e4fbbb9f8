/*
 * Robolectric tests of logging in. Each test resets the app, starts it and launches the login
 * screen directly. The tests fill the email and password fields and tap login. They then read the
 * outcome from the next started screen, from the stored session, or from the latest alert that is
 * not a progress dialog. The tests cover a successful login, a wrong password, an empty email, a
 * forgotten-password reset checked against the backend's mail record, and the institute login
 * screen reached from a button.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with email and password, the institute login and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenActivityTest {

    /**
     * Login screen launched in setUp; its context is also used to read the session.
     */
    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.startApp();
        // IS_CART_READY is passed as the string "false", not as a boolean extra.
        mLogin = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class)
                .putExtra("IS_CART_READY", "false"));
    }

    /**
     * The view ids are parameters, so the same helper fills both the login screen and the
     * institute screen.
     */
    private void logIn(Activity screen, int emailId, int passwordId, int buttonId, String email, String password) {
        ((EditText) screen.findViewById(emailId)).setText(email);
        ((EditText) screen.findViewById(passwordId)).setText(password);
        screen.findViewById(buttonId).performClick();
    }

    private static String waitForAlert() throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog, so it is excluded or a spinning request would
                // be taken for the answer.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theStudentLogsInAndLandsOnTheStore() throws Exception {
        logIn(mLogin, R.id.emailId, R.id.password, R.id.loginButton, TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);

        Intent next = TestSupport.nextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is told to open on its Store tab.
        assertEquals("Store", next.getStringExtra("GO_TO_TAB"));
        SessionUtility session = SessionUtility.getInstance(mLogin);
        assertTrue(session.isLoggedIn());
        // The session stores the email with the prefix shown, not as typed.
        assertEquals("dhyeyaias-" + TestSupport.STUDENT_EMAIL, session.getUserInfoByStringKey("email"));
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        logIn(mLogin, R.id.emailId, R.id.password, R.id.loginButton, TestSupport.STUDENT_EMAIL, "wrong");

        // Only the word "password" is required, in any case, because the exact text comes from the
        // server.
        assertTrue(waitForAlert().toLowerCase().contains("password"));
        assertFalse(SessionUtility.getInstance(mLogin).isLoggedIn());
    }

    @Test
    public void anEmptyEmailIsCaughtBeforeAnyRequest() throws Exception {
        logIn(mLogin, R.id.emailId, R.id.password, R.id.loginButton, "", TestSupport.STUDENT_PASSWORD);

        assertEquals("Please enter Email Id.", waitForAlert());
    }

    @Test
    public void aForgottenPasswordIsResetAndMailed() throws Exception {
        ((EditText) mLogin.findViewById(R.id.emailId)).setText(TestSupport.STUDENT_EMAIL);
        mLogin.findViewById(R.id.forgotPassword).performClick();
        // The neutral button of the dialog that forgot-password opens sends the reset for the
        // typed email.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        assertTrue(waitForAlert().startsWith("Password successfully updated"));
        // The backend recorded a mail to the prefixed address, the same form the session stores.
        assertNotNull(ReaderBackend.lastMailTo("dhyeyaias-" + TestSupport.STUDENT_EMAIL));
    }

    @Test
    public void anInstituteUserLogsInWithTheirClid() throws Exception {
        mLogin.findViewById(R.id.institute_login_button).performClick();
        final Activity institute = TestSupport.launch(TestSupport.nextStartedActivity());
        // Waits until the institute screen's login button exists before filling its fields.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return institute.findViewById(R.id.login_button) != null;
            }
        });

        // "CL1001" goes into the institute screen's email field.
        logIn(institute, R.id.email_id, R.id.password, R.id.login_button, "CL1001", "secret3");

        assertEquals(HomeScreenActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // The session is read through the first login screen's context, yet reports the institute
        // login.
        assertTrue(SessionUtility.getInstance(mLogin).isLoggedIn());
    }
}
