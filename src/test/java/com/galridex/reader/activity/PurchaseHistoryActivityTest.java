/*
 * Robolectric test of purchase history opened from the profile. It waits for the single order row,
 * checks its items and amount, and opens its transaction detail. From there it checks the order
 * and transaction ids and the mail the contact button prepares.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Purchase history from the profile, one order's detail and its support mail. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void anOrderOfTheHistoryOpensWithItsDetailAndSupportMail() throws Exception {
        // fromProfile taps the given profile entry and returns the activity it starts.
        PurchaseHistoryActivity history = (PurchaseHistoryActivity) PaymentsTestSupport.fromProfile(R.id.purchase_history_view);
        final RecyclerView orders = (RecyclerView) history.findViewById(R.id.recycler_view);
        // The list is filled after the history loads; exactly one order is expected.
        TestSupport.waitUntil(() -> orders.getChildCount() == 1);
        View order = orders.getChildAt(0);
        assertEquals("Indian Polity", ((TextView) order.findViewById(R.id.items_view)).getText().toString());
        // The history shows a space between the currency sign and the whole amount.
        assertEquals("₹ 250", ((TextView) order.findViewById(R.id.amount_view)).getText().toString());
        order.performClick();

        PurchaseTransactionActivity detail = (PurchaseTransactionActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("SEEDA1767960900000", ((TextView) detail.findViewById(R.id.order_id_view)).getText().toString());
        assertEquals("pay_5c3a1f0e2b7d4e0011e0a001", ((TextView) detail.findViewById(R.id.transaction_id_view)).getText().toString());
        detail.findViewById(R.id.contact_us_button).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = TestSupport.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mailto URI is percent-encoded: %40 for the at sign, %20 for spaces and %3A for the
        // colon; the body is empty.
        assertEquals("mailto:support%40reader.example?subject=Enquiry%20for%20Order%20Id%3A%20SEEDA1767960900000&body=",
                mail.getDataString());
    }
}
