/*
 * Robolectric test that takes a checkout to the Paytm gateway through PaymentsTestSupport. It
 * checks that PostPaymentActivity is started with the cancel response and the message returned for
 * an unpaid Paytm payment.
 */
package com.galridex.reader.activity;

import android.content.Intent;

import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Paytm: the server's checksum, then the Paytm SDK, which takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class PaytmActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theSdksUnpaidAnswerCancelsThePayment() throws Exception {
        // Drives the cart and billing steps and then selects the "paytm" gateway.
        PaymentsTestSupport.gateway("paytm");

        Intent outcome = TestSupport.nextStartedActivity();
        assertEquals(PostPaymentActivity.class.getName(), outcome.getComponent().getClassName());
        // The outcome is passed in the RESPONSE and MESSAGE extras, not as an activity result.
        assertEquals("cancel", outcome.getStringExtra("RESPONSE"));
        assertEquals("Paytm payments are not available in this build. No payment was made.", outcome.getStringExtra("MESSAGE"));
    }
}
