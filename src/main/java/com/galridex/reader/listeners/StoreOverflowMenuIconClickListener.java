/*
 * Handles a tap on a store item's overflow icon: it logs an analytics event and shows a popup
 * whose first entry reads as a priced buy option or as a free add. Picking the buy entry adds the
 * tapped book to the cart and refreshes the activity's options menu. The context is cast to
 * Activity, so it must be one.
 */
package com.galridex.reader.listeners;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.ShoppingCartUtil;

public class StoreOverflowMenuIconClickListener implements View.OnClickListener {

    private Context mContext;
    private String mCurrencySymbol = "";

    public StoreOverflowMenuIconClickListener(Context context) {
        mContext = context;
        // Read once here, so every priced label built in onClick reuses the same symbol.
        mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
    }

    @Override
    public void onClick(View v) {


        ((ApplicationLevel) ((Activity) mContext).getApplication()).sendAnalyticsEvent("STORE", "StoreOverflowMenuClicked ", "StoreOverflowMenuClicked ", 1L);

        // The tapped view's tag must hold a BookEntity. Any other type makes the cast throw, and a
        // missing tag fails at the price check below.
        final BookEntity be = (BookEntity) v.getTag();
        PopupMenu popup = new PopupMenu(mContext, v, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_store, popup.getMenu());

        // Price and MRP must both differ from "0". Price "199" with MRP "250" gives "Buy " +
        // symbol + " 199", and either one being "0" gives "Add To Library". Only item 0's title
        // changes, so both labels fire the same menu id.
        if (!be.getPrice().equals("0") && !be.getMrp().equals("0")) {
            popup.getMenu().getItem(0).setTitle("Buy " + mCurrencySymbol + " "+ be.getPrice());
        }
        else
            popup.getMenu().getItem(0).setTitle("Add To Library");


        popup.show();


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_store_buy) {

                    ((ApplicationLevel) ((Activity) mContext).getApplication()).sendAnalyticsEvent("STORE", "StoreMenuBuyButtonClicked ", "StoreMenuBuyButtonClicked ", 1L);
                    ShoppingCartUtil.addProductToCart(be, mContext, false);
                    ((Activity) mContext).invalidateOptionsMenu();
                }

                // Returns false for every item, including the buy entry.
                return false;
            }
        });
    }
}
