/*
 * Drives the redeem screen through Robolectric against the in-process ReaderBackend. Each test
 * types a code, clicks apply, and waits for a new alert dialog before reading its message. The
 * success case also reads the backend's owned packages for the student and follows the dialog's
 * neutral button to the home screen's My eBooks tab. The refusal case checks only the server's
 * text. setUp calls TestSupport.freshStart before each test, since redeeming changes what the
 * backend holds.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Access codes: a valid one adds its item to the library once; a used one is refused. */
@RunWith(RobolectricTestRunner.class)
public class RedeemCouponActivityTest {

    /**
     * Id under which the backend records the student's owned items; the success test reads that
     * student's packages with it.
     */
    private static final String STUDENT = "5c3a1f0e2b7d4e0011a1f001";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    /**
     * Returns the dialog this click produced, not one left from earlier. It notes the latest
     * dialog first, then waits until Robolectric reports a different one. Without that snapshot, a
     * dialog from an earlier step would satisfy the wait at once.
     */
    private AlertDialog redeem(final RedeemCouponActivity screen, String code) throws Exception {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) screen.findViewById(R.id.redeemCoupanEditText)).setText(code);
        screen.findViewById(R.id.applyCouponButton).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aValidAccessCodeAddsItsPackageToTheLibrary() throws Exception {
        // Reaches the redeem screen from the profile's menu entry rather than by launching it
        // directly.
        RedeemCouponActivity screen = (RedeemCouponActivity) PaymentsTestSupport.fromProfile(R.id.redeem_coupon_view);
        AlertDialog answer = redeem(screen, "DIAS-COMBO-2026");

        assertEquals("Congratulations. Access code applied successfully.", shadowOf(answer).getMessage().toString());
        // The exact string checks that one package id, and only one, was added, as a JSON array.
        assertEquals("[\"5c3a1f0e2b7d4e0011b0f001\"]", ReaderBackend.ownedItems(STUDENT, "packages"));
        // The neutral button is the way on from the success dialog; it leads to the home screen
        // opened on My eBooks.
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My eBooks", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aUsedAccessCodeIsRefusedWithTheServersMessage() throws Exception {
        TestSupport.logInAsStudent();
        // Unlike the first test, this one logs in itself and launches the screen by intent,
        // without going through the profile.
        RedeemCouponActivity screen = (RedeemCouponActivity) TestSupport.launch(
                new Intent(RuntimeEnvironment.getApplication(), RedeemCouponActivity.class));

        // The backend already holds this code as used, so the dialog shows the server's refusal
        // text unchanged.
        assertEquals("This access code has already been used.", shadowOf(redeem(screen, "DIAS-ATLAS-2025")).getMessage().toString());
    }
}
