/*
 * Robolectric test of the PayU South Africa gateway. It reaches PayuZaActivity through
 * PaymentsTestSupport, waits for the page to load in its webView field and plays it. It then
 * checks that PostPaymentActivity is started with the failure response.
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
import static org.robolectric.Shadows.shadowOf;

/** PayU South Africa: the server's reference, then PayU's page, which takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class PayuZaActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void payUsPageTakesNoPaymentAndTheOrderFails() throws Exception {
        // The returned activity's webView field is read directly, since its page is needed here.
        PayuZaActivity payu = (PayuZaActivity) PaymentsTestSupport.gateway("payuza");
        TestSupport.waitUntil(() -> shadowOf(payu.webView).getLastLoadDataWithBaseURL() != null);
        PaymentsTestSupport.playPage(payu.webView);

        Intent outcome = TestSupport.nextStartedActivity();
        assertEquals(PostPaymentActivity.class.getName(), outcome.getComponent().getClassName());
        // This gateway reports "failure", where Paytm and Razorpay report "cancel".
        assertEquals("failure", outcome.getStringExtra("RESPONSE"));
    }
}
