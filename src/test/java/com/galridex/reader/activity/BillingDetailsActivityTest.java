/*
 * Robolectric tests for the billing screen that a centre user reaches from a cart, with the
 * organisation set to use two payment gateways. Each test starts from a reset app and a fresh
 * login. The tests read the profile fields prefilled on the screen and check that a missing phone
 * number is caught. They apply promo codes through the coupon field and wait for the server's
 * reply. They also check which gateway screen the pay button starts, and the amount and code it
 * passes on.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Billing details: the profile's fields and their check, a promo code, then the org's second gateway. */
@RunWith(RobolectricTestRunner.class)
public class BillingDetailsActivityTest {

    /**
     * Screen opened by setUp for the cart; each test reads and clicks its views.
     */
    private BillingDetailsActivity billing;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        // Each value is given with its own double quotes inside the string, as setOrgField
        // receives it.
        ReaderBackend.setOrgField("paymentGateway", "\"payumoney\"");
        // The second gateway is set as well, and the first test expects its screen to open.
        ReaderBackend.setOrgField("paymentGateway2", "\"razorpay\"");
        TestSupport.logIn(PaymentsTestSupport.CENTRE_EMAIL, PaymentsTestSupport.CENTRE_PASSWORD);
        billing = PaymentsTestSupport.billingForCart();
    }

    private String text(int id) {
        return ((TextView) billing.findViewById(id)).getText().toString();
    }

    /**
     * Applying a code is answered asynchronously, so this waits until the message view is no
     * longer empty; a code that got no reply would keep waiting.
     */
    private void applyPromoCode(final String code) throws Exception {
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText(code);
        billing.findViewById(R.id.apply_discount_coupon_button).performClick();
        TestSupport.waitUntil(() -> !text(R.id.promo_code_message).isEmpty());
    }

    @Test
    public void aPromoCodeLowersTheAmountPaidThroughTheGateway() throws Exception {
        assertEquals("Meera Iyer", text(R.id.firstName));
        assertEquals("centre.student@reader.example", text(R.id.billingAddressEmail));
        assertEquals("₹1700.00", text(R.id.total_payable_amount_text));
        ((EditText) billing.findViewById(R.id.phoneNumber)).setText("");
        billing.findViewById(R.id.paymentButton).performClick();
        assertEquals("Please Enter Phone Number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        applyPromoCode("WELCOME10");
        assertEquals("Promo Code Successfully Applied.", text(R.id.promo_code_message));
        // The offer is 170.00 out of 1700.00, and 1700.00 − 170.00 leaves the 1530.00 checked
        // next.
        assertEquals("₹170.00", text(R.id.offer_amount_text));
        assertEquals("₹1530.00", text(R.id.total_payable_amount_text));
        ((EditText) billing.findViewById(R.id.phoneNumber)).setText("9123456780");
        billing.findViewById(R.id.paymentButton).performClick();
        Intent gateway = TestSupport.nextStartedActivity();
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName()); // paymentGateway2 wins
        // The total travels as a double extra, compared within 0.001; the default 0 shows up if
        // the extra is missing.
        assertEquals(1530.0, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertEquals("WELCOME10", gateway.getStringExtra("PROMO_CODE"));
    }

    @Test
    public void anUnknownPromoCodeIsRefusedWithTheServersMessage() throws Exception {
        applyPromoCode("NOSUCHCODE");
        assertEquals("Invalid promo code NOSUCHCODE.", text(R.id.promo_code_message));
        // A refused code leaves the total at the undiscounted 1700.00.
        assertEquals("₹1700.00", text(R.id.total_payable_amount_text));
    }
}
