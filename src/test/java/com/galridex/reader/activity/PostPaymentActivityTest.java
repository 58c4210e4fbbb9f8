/*
 * Robolectric tests of the success screen after a Razorpay payment that PaymentsTestSupport marks
 * paid. One pays for the standard cart and checks the order id, the amount, the emptied cart and
 * the owned course and video. The other buys a package from its store page and checks that its
 * book, assessment and video are owned as well as the package.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.StoreTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The outcome of a payment that a test marked paid: order, amount, and the items in the library. */
@RunWith(RobolectricTestRunner.class)
public class PostPaymentActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    /**
     * Returns the centre account's owned ids of one kind as a JSON array string read from the
     * backend.
     */
    private static String owned(String kind) {
        return ReaderBackend.ownedItems(PaymentsTestSupport.CENTRE_ID, kind);
    }

    @Test
    public void aPaidOrderShowsItsIdAndAmountAndPutsItsItemsInTheLibrary() throws Exception {
        // payOnRazorpay returns the order id, which the success screen must show.
        String orderId = PaymentsTestSupport.payOnRazorpay((RazorPayActivity) PaymentsTestSupport.gateway("razorpay"));

        AppCompatActivity outcome = (AppCompatActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("Payment Successful", outcome.getSupportActionBar().getTitle());
        assertEquals(orderId, ((TextView) outcome.findViewById(R.id.orderIdText)).getText().toString());
        // The amount is shown as the currency sign followed by the double total.
        assertEquals("₹1700.0", ((TextView) outcome.findViewById(R.id.subTotalText)).getText().toString());
        // A paid order empties the shared cart fragment.
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        assertEquals("[\"" + PaymentsTestSupport.COURSE + "\"]", owned("courses"));
        assertEquals("[\"" + PaymentsTestSupport.VIDEO + "\"]", owned("videos"));
        outcome.findViewById(R.id.go_to_library_btn).performClick();
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // GO_TO_TAB makes the home screen open on My eBooks.
        assertEquals("My eBooks", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void aPackageBoughtOnItsStorePageBringsItsBookTestAndVideo() throws Exception {
        // The field value is given as JSON, so the string is quoted.
        ReaderBackend.setOrgField("paymentGateway", "\"razorpay\"");
        TestSupport.logIn(PaymentsTestSupport.CENTRE_EMAIL, PaymentsTestSupport.CENTRE_PASSWORD);
        HomeScreenActivity store = StoreTestSupport.openStore();
        ((TabLayout) store.findViewById(R.id.tabs)).getTabAt(3).select();
        StoreTestSupport.tapNear(store, "Prelims Combo", R.id.img_store_item);
        Activity pack = TestSupport.launch(TestSupport.nextStartedActivity());
        // The summary text appears only once the package's details have loaded.
        StoreTestSupport.waitForText(pack, "1 eBook(s) ,1 Assessment(s),1 Video(s)");
        pack.findViewById(R.id.bs_book_buy).performClick();
        // Idles the main looper so the cart fragment shows its view before the checkout button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShoppingCartFragment.getInstance().getView().findViewById(R.id.btn_checkout).performClick();
        BillingDetailsActivity billing = (BillingDetailsActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        PaymentsTestSupport.payOnRazorpay((RazorPayActivity) PaymentsTestSupport.proceedToPay(billing));

        AppCompatActivity outcome = (AppCompatActivity) TestSupport.launch(TestSupport.nextStartedActivity());
        assertEquals("₹500.0", ((TextView) outcome.findViewById(R.id.subTotalText)).getText().toString());
        // A package grants its own id under packages and each item it contains under that item's
        // own kind.
        assertEquals("[\"5c3a1f0e2b7d4e0011b0f001\"]", owned("packages"));
        assertEquals("[\"5c3a1f0e2b7d4e0011b0b001\"]", owned("books"));
        assertEquals("[\"5c3a1f0e2b7d4e0011b0a001\"]", owned("assessments"));
        assertEquals("[\"5c3a1f0e2b7d4e0011b0e001\"]", owned("videos"));
    }
}
