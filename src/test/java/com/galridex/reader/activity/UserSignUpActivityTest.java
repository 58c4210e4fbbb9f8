/*
 * Opens the sign-up screen directly after startApp and checks three paths. A new email signs up,
 * starts the home screen and leaves the session logged in. An email already in use gets a refusal
 * toast and no session. The terms link opens the web view screen. The signUp helper fills every
 * field the form has, including the organisation's extra field, and then clicks the button.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Signing up: a new account lands logged in; a taken email is refused; the terms page opens. */
@RunWith(RobolectricTestRunner.class)
public class UserSignUpActivityTest {

    private Activity mSignUp;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        TestSupport.startApp();
        // IS_CART_READY is passed as the string "false", not as a boolean.
        mSignUp = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), UserSignUpActivity.class)
                .putExtra("IS_CART_READY", "false"));
    }

    /**
     * Both password fields get the same value, so only the email differs between the tests that
     * call this.
     */
    private void signUp(String email) {
        ((EditText) mSignUp.findViewById(R.id.signupUserName)).setText(email);
        ((EditText) mSignUp.findViewById(R.id.signupPassword)).setText("newpass1");
        ((EditText) mSignUp.findViewById(R.id.confirmPassword)).setText("newpass1");
        // the organisation's sign-up field
        ((EditText) ((LinearLayout) mSignUp.findViewById(R.id.inner_container)).findViewWithTag("city")).setText("Pune");
        mSignUp.findViewById(R.id.signupButton).performClick();
    }

    @Test
    public void aNewAccountLandsLoggedInOnTheStore() throws Exception {
        signUp("new.reader@reader.example");

        Intent next = TestSupport.nextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The session is checked after the home screen's intent has been started.
        assertTrue(SessionUtility.getInstance(mSignUp).isLoggedIn());
    }

    @Test
    public void aTakenEmailIsRefused() throws Exception {
        // Signs up with the email of the student account that other tests log in with, so the
        // address is already taken.
        signUp(TestSupport.STUDENT_EMAIL);

        // Polled because the refusal arrives as a toast some time after the button is clicked.
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Email Id already exists.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The refusal must leave no session behind.
        assertFalse(SessionUtility.getInstance(mSignUp).isLoggedIn());
    }

    @Test
    public void theTermsOfUseOpenInTheWebView() throws Exception {
        TextView terms = (TextView) mSignUp.findViewById(R.id.terms_of_use);
        // Collects every ClickableSpan across the whole text. The first one is the terms link.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        links[0].onClick(terms);

        Intent next = TestSupport.nextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        // Only the end of the URL is checked, so the host it points to may vary.
        assertTrue(next.getStringExtra("URL").endsWith("/dhyeyaias/termsofuse.html"));
    }
}
