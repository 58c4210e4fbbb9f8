package com.galridex.reader.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The outcome of a payment that a test marked paid: order, amount, and the items in the library. */
@RunWith(RobolectricTestRunner.class)
public class PostPaymentActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aPaidOrderShowsItsIdAndAmountAndPutsItsItemsInTheLibrary() throws Exception {
        RazorPayActivity razorpay = (RazorPayActivity) PaymentsTestSupport.gateway("razorpay");
        Intent checkout = PaymentsTestSupport.razorpayCheckout();
        String orderId = new JSONObject(checkout.getStringExtra("OPTIONS")).getJSONObject("notes").getString("orderId");
        // the test alone pays; Checkout hands the captured payment's id to the app
        razorpay.onPaymentSuccess(ReaderBackend.markPaid(orderId));

        AppCompatActivity outcome = (AppCompatActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("Payment Successful", outcome.getSupportActionBar().getTitle());
        assertEquals(orderId, ((TextView) outcome.findViewById(R.id.orderIdText)).getText().toString());
        assertEquals("₹1700.0", ((TextView) outcome.findViewById(R.id.subTotalText)).getText().toString());
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        assertEquals("[\"" + PaymentsTestSupport.COURSE + "\"]", ReaderBackend.ownedItems(PaymentsTestSupport.CENTRE_ID, "courses"));
        assertEquals("[\"" + PaymentsTestSupport.VIDEO + "\"]", ReaderBackend.ownedItems(PaymentsTestSupport.CENTRE_ID, "videos"));
        outcome.findViewById(R.id.go_to_library_btn).performClick();
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My eBooks", home.getStringExtra("GO_TO_TAB"));
    }
}
