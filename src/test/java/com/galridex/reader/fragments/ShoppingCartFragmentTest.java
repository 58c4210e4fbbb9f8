/*
 * Drives the shopping cart from the home screen. Items are added with
 * PaymentsTestSupport.addToCart, and the returned fragment's buttons close its dialog. The first
 * test reads the count badge in the options menu, opens the cart, removes a row through its popup
 * menu, and checks that checkout sends a logged-out user to the login screen. The second recreates
 * the home screen while a cart dialog is open and checks that the cart still holds both items.
 * ShoppingCartFragment.getInstance() is read again after each step, so the assertions see the
 * current instance.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.PaymentsTestSupport;
import com.galridex.reader.TestSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The cart: items added by the store's cart code, opened from the home screen, removed, checked out. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @Test
    public void aLoggedOutUserFillsTheCartAndIsAskedToLogInAtCheckout() throws Exception {
        HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        // Continue shopping closes the first dialog, so the second item can be added to the same
        // cart.
        PaymentsTestSupport.addToCart(home, Utility.ITEM_TYPE_COURSES, PaymentsTestSupport.COURSE)
                .getView().findViewById(R.id.btn_continue_shopping).performClick();
        PaymentsTestSupport.addToCart(home, Utility.ITEM_TYPE_COURSES, "5c3a1f0e2b7d4e0011b0c002")
                .getView().findViewById(R.id.close_cart_dialog).performClick();

        // The badge lives in the options menu. The menu is invalidated and the main looper idled,
        // so it is rebuilt with the new count before it is read.
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        View cartIcon = shadowOf(home).getOptionsMenu().findItem(R.id.store_cart_item).getActionView();
        assertEquals("2", ((TextView) cartIcon.findViewById(R.id.txtCount)).getText().toString());
        cartIcon.performClick();
        TestSupport.waitUntil(() -> ShoppingCartFragment.getInstance().isVisible());
        View cart = ShoppingCartFragment.getInstance().getView();
        ListView rows = (ListView) cart.findViewById(R.id.shopping_cart_orders_listview);
        // Under Robolectric a ListView has no child rows until populateItems lays them out.
        // Without it, getChildAt(0) would be null.
        shadowOf(rows).populateItems();
        assertEquals("Sub Total:1500", ((TextView) rows.getChildAt(0).findViewById(R.id.order_item_subtotal)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.order_item_remove_image).performClick();
        // The remove icon opens a popup, and choosing Remove drops the first row. The count falls
        // from 2 to 1, and the item left at index 0 is the other course.
        PaymentsTestSupport.clickPopupItem("Remove");

        assertEquals("Cart(1)", ((TextView) cart.findViewById(R.id.cart_count_textview)).getText().toString());
        assertEquals("Crash Course 2025", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemName());
        cart.findViewById(R.id.btn_checkout).performClick();
        Intent next = TestSupport.nextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        // The extra is the string "true", not a boolean, so getStringExtra is used to read it.
        assertEquals("true", next.getStringExtra("IS_CART_READY"));
    }

    @Test
    public void theOpenCartKeepsItsItemsWhenTheHomeScreenIsRecreated() throws Exception {
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, TestSupport.startApp()).setup();
        PaymentsTestSupport.addToCart(home.get(), Utility.ITEM_TYPE_COURSES, PaymentsTestSupport.COURSE)
                .getView().findViewById(R.id.btn_continue_shopping).performClick();
        PaymentsTestSupport.addToCart(home.get(), Utility.ITEM_TYPE_COURSES, "5c3a1f0e2b7d4e0011b0c002"); // left open

        home.recreate(); // the device is rotated
        // Idling lets the recreated activity restore the cart fragment and its views before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        View cart = ShoppingCartFragment.getInstance().getView();
        assertEquals("Cart(2)", ((TextView) cart.findViewById(R.id.cart_count_textview)).getText().toString());
        // Both items survive: the one added before and the one whose dialog was left open.
        assertEquals(2, ShoppingCartFragment.getInstance().getCartItems().size());
    }
}
