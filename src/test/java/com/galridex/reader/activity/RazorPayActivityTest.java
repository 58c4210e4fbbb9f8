/*
 * Robolectric tests of the Razorpay gateway that reach RazorPayActivity through
 * PaymentsTestSupport. One leaves Razorpay's screen unpaid and expects a cancelled outcome. The
 * other reports success with a payment id that was never captured and expects an error toast with
 * no course granted.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;

/** Razorpay: the served Checkout opens Razorpay's screen, which takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class RazorPayActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void leavingRazorpaysScreenUnpaidCancelsThePayment() throws Exception {
        // Leaving unpaid is handled as a cancel, passed to PostPaymentActivity.
        PaymentsTestSupport.leaveRazorpayUnpaid((RazorPayActivity) PaymentsTestSupport.gateway("razorpay"));

        Intent outcome = TestSupport.nextStartedActivity();
        assertEquals(PostPaymentActivity.class.getName(), outcome.getComponent().getClassName());
        assertEquals("cancel", outcome.getStringExtra("RESPONSE"));
    }

    @Test
    public void aPaymentIdThatWasNeverCapturedIsRefused() throws Exception {
        final RazorPayActivity razorpay = (RazorPayActivity) PaymentsTestSupport.gateway("razorpay");
        // Completes the served Checkout step before success is reported.
        PaymentsTestSupport.razorpayCheckout();
        // Calls the success callback directly with an id that no captured payment has.
        razorpay.onPaymentSuccess("pay_000000000000000000000000");

        // The server check runs before the toast appears, so the test polls for the error text.
        TestSupport.waitUntil(() -> razorpay.getString(R.string.error_message).equals(ShadowToast.getTextOfLatestToast()));
        // The refused id grants nothing: the owned course list stays empty.
        assertEquals("[]", ReaderBackend.ownedItems(PaymentsTestSupport.CENTRE_ID, "courses"));
    }
}
