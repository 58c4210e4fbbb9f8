/*
 * Shows a store popup menu for a book and routes a buy or add request. A paid item, where neither
 * price nor MRP is "0", goes into the ShoppingCartFragment singleton without duplicates, and the
 * cart dialog is then shown. A free item goes to the library through an AddProductToLibrary task
 * if the session is logged in. Otherwise a dialog offers login or sign-up. Context is cast to
 * Activity and FragmentActivity, so callers must pass one.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;

import java.util.List;

public class ShoppingCartUtil {

	public static void overflowMenuItemClicked(final BookEntity be, final Context mContext, boolean isFromItemDetailPage, View v, String currencySymbol) {

		PopupMenu popup = new PopupMenu(mContext, v,Gravity.CENTER);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.overflow_menu_store, popup.getMenu());
		// Price and MRP are compared as strings, so only the exact text "0" counts as free; "0.00"
		// takes the Buy branch.
		if (!be.getPrice().equals("0") && !be.getMrp().equals("0")) {
			// With currencySymbol "$" and price "199" the first item reads "Buy $ 199".
			popup.getMenu().getItem(0).setTitle("Buy " + currencySymbol + " " + be.getPrice());
		} else {
			popup.getMenu().getItem(0).setTitle("Add To Library");
		}
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Only the buy item acts here; returning false reports the click as not handled to
				// PopupMenu.
				if (item.getItemId() == R.id.menu_store_buy) {
					((ApplicationLevel) ((Activity) mContext).getApplication()).sendAnalyticsEvent("STORE", "StoreMenuBuyButtonClicked ", "StoreMenuBuyButtonClicked ", 1);
					addProductToCart(be, mContext, isFromItemDetailPage);
					((Activity) mContext).invalidateOptionsMenu();
				}
				return false;
			}
		});
	}

	public static void addProductToCart(BookEntity bookEntity, final Context context, boolean isFromItemDetailPage) 
	{
		if (bookEntity != null)
		{
			// This is the same test the menu uses, so the title shown and the action taken agree.
			if (!bookEntity.getPrice().equals("0") && !bookEntity.getMrp().equals("0")) 
			{
				if (Utility.isLocalyticsEnabled(context)) {
					// Long.parseLong throws NumberFormatException for a price such as "199.50",
					// but only when Localytics is enabled.
					Localytics.tagAddedToCart(bookEntity.getTitle(), bookEntity.getBookId(), bookEntity.getProductType(), Long.parseLong(bookEntity.getPrice()), null);
				}

				ShoppingCartFragment cart = ShoppingCartFragment.getInstance();

				// An empty cart skips the duplicate scan and adds directly.
				if (!cart.isCartEmpty()) {
					boolean addReq = true;
					List<ShoppingCartOrderEntity> items;
					items = cart.getCartItems();
					for (ShoppingCartOrderEntity orderEntity : items) {
						// Duplicates are matched by cart item id against book id; an existing
						// entry is left as it is.
						if (orderEntity.getItemId().equals(bookEntity.getBookId())) {
							addReq = false;
							break;
						}
					}
					if (addReq) {
						cart.addItemToCart(bookEntity.getBookJsonObject(), bookEntity.getDiscount(), bookEntity.getThumbnailUrl(), bookEntity.getTitle(),
								bookEntity.getMrp(), bookEntity.getPrice(), bookEntity.getBookId(), bookEntity.getProductType());
					}
				} else {
					cart.addItemToCart(bookEntity.getBookJsonObject(), bookEntity.getDiscount(), bookEntity.getThumbnailUrl(), bookEntity.getTitle(),
							bookEntity.getMrp(), bookEntity.getPrice(), bookEntity.getBookId(), bookEntity.getProductType());
				}

				// The cart dialog is shown even when the item was already present.
				cart.show(((FragmentActivity) context).getSupportFragmentManager(), "Order Dialog Fragment");
			} 
			else 
			{
				final SessionUtility sessionUtils = SessionUtility.getInstance(context);
				boolean isUserLoggedIn = sessionUtils.isLoggedIn();
				if (isUserLoggedIn) 
				{
					// These static fields are set before the task is created; a product type not
					// listed below leaves itemLabel at its previous value.
					AddProductToLibrary.itemId = bookEntity.getBookId();
					if (bookEntity.getProductType().equals("eBooks")) {
						AddProductToLibrary.itemLabel = "addBook";
					} else if (bookEntity.getProductType().equals("assessments")) {
						AddProductToLibrary.itemLabel = "addAssessment";
					} else if (bookEntity.getProductType().equals("videos")) {
						AddProductToLibrary.itemLabel = "addVideo";
					} else if (bookEntity.getProductType().equals("packages")) {
						AddProductToLibrary.itemLabel = "addPackage";
					} 
					if(bookEntity.getProductType().equals("courses"))
					{
						AddProductToLibrary.itemLabel = "addCourse";
					}

					ApplicationLevel appInstance = ApplicationLevel.getInstance();
					// The boolean passed is true when the application-level session id is null or
					// empty.
					if (appInstance.getSessionId() == null || appInstance.getSessionId().equals("")) {
						new AddProductToLibrary(context, true).execute(new Void[0]);
					} else {
						new AddProductToLibrary(context, false).execute(new Void[0]);
					}

				} else {
					// For an unlisted product type the dialog title stays empty.
					String titleLabel = "";
					if (bookEntity.getProductType().equals("eBooks")) {
						titleLabel = "Add Book To Library";
					} else if (bookEntity.getProductType().equals("assessments")) {
						titleLabel = "Add Test To Library";
					} else if (bookEntity.getProductType().equals("packages")) {
						titleLabel = "Add Package To Library";
					} else if (bookEntity.getProductType().equals("videos")) {
						titleLabel = "Add Video To Library";
					}
					if(bookEntity.getProductType().equals("courses"))
					{
						titleLabel = "Add Course To Library";
					}
					new AlertDialog.Builder(context).setTitle(titleLabel)
					.setMessage(context.getResources().getString(R.string.add_popup_message))
					.setCancelable(true).setNeutralButton("LOG IN", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((ApplicationLevel) ((Activity) context).getApplication()).sendAnalyticsEvent("ADD WITHOUT LOGIN", "LogInButtonClicked ", "LogInButtonClicked ", 1);
							dialog.dismiss();
							// The restart flag is set before the login activity starts.
							Utility.mRestartHomeScreen=true;
							Intent mUserSignInIntent = new Intent(context, LoginScreenActivity.class);
							// IS_CART_READY is sent as the string "false", not a boolean.
							mUserSignInIntent.putExtra("IS_CART_READY", "false");
							// The caller's isFromItemDetailPage is forwarded as BOOK_ENTITY_FLAG.
							mUserSignInIntent.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
							context.startActivity(mUserSignInIntent);
						}
					}).setNegativeButton("SIGN UP", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((ApplicationLevel) ((Activity) context).getApplication()).sendAnalyticsEvent("ADD WITHOUT LOGIN", "SignUpButtonClicked ", "SignUpButtonClicked ", 1);
							dialog.dismiss();
							Utility.mRestartHomeScreen=true;
							Intent mUserSignUpIntent = new Intent(context, UserSignUpActivity.class);
							// Sign-up gets the same extras as login.
							mUserSignUpIntent.putExtra("IS_CART_READY", "false");
							mUserSignUpIntent.putExtra("BOOK_ENTITY_FLAG", isFromItemDetailPage);
							context.startActivity(mUserSignUpIntent);
						}
					}).show();
				}
			}
		}
	}
}
