/*
 * Robolectric test of a failed PayUmoney payment for the seeded organisation's account. It logs
 * in, proceeds to pay from the cart's billing details and plays PayU's page until it answers
 * unpaid. It then checks the failure screen, that no course was added to the library, and that
 * retrying starts PayuActivity again for the same total.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Button;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** PayUmoney, the seeded organisation's gateway: the signed form goes to PayU's page, which takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class PayuActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void theUnpaidOrderFailsLeavesTheLibraryAndOffersARetry() throws Exception {
        // the seeded organisation's gateway
        TestSupport.logIn(PaymentsTestSupport.CENTRE_EMAIL, PaymentsTestSupport.CENTRE_PASSWORD);
        // proceedToPay selects the gateway from the organisation, so logging in first decides that
        // PayuActivity opens.
        Activity payu = PaymentsTestSupport.proceedToPay(PaymentsTestSupport.billingForCart());
        final WebView page = (WebView) payu.findViewById(R.id.payu_web_view);
        // The signed form is loaded as HTML data only after the server signs it, so the test waits
        // for it.
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // Runs the loaded form page through to its unpaid answer.
        PaymentsTestSupport.playPage(page);

        AppCompatActivity outcome = (AppCompatActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("Payment Failed", outcome.getSupportActionBar().getTitle());
        // An empty JSON array shows that no course was granted.
        assertEquals("[]", ReaderBackend.ownedItems(PaymentsTestSupport.CENTRE_ID, "courses"));
        // On failure the library button is relabelled and reused for a retry.
        Button retry = (Button) outcome.findViewById(R.id.go_to_library_btn);
        assertEquals("RE-TRY PAYMENT", retry.getText().toString());
        retry.performClick();
        Intent again = TestSupport.nextStartedActivity();
        assertEquals(PayuActivity.class.getName(), again.getComponent().getClassName());
        // Doubles are compared with a delta; 1700.0 is the same cart total as the first attempt.
        assertEquals(1700.0, again.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
    }
}
