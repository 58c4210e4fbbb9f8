/*
 * Holds a shopping cart in memory and shows it as a dialog with one row per item, a live item
 * count, and buttons to close, keep shopping or check out. Callers reach the cart through
 * getInstance, then add items with addItemToCart and read or clear them, while onAttach keeps that
 * shared instance pointing at whichever fragment the framework attaches. The cart list is a single
 * object handed from instance to instance. The inner adapter reads that list directly, so every
 * change to it, including removals from a row's overflow menu, shows up the next time the list is
 * rebound. Checkout sends logged-in users to billing and everyone else to login.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

/**
 * Dialog that shows the in-memory cart. An attached instance takes over the item list of the
 * previous shared instance, so only the first instance starts with an empty cart.
 */
public class ShoppingCartFragment extends DialogFragment {

	ListView shoppingCartOrdersListView;
	/**
	 * Owned by the current shared instance; onAttach reassigns this reference rather than copying
	 * it, so every attached instance reads and changes the same list object.
	 */
	private ArrayList<ShoppingCartOrderEntity> mOrderList = new ArrayList<ShoppingCartOrderEntity>();
	public OrderAdapter mAdapter;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private String mCurrencySymbol = "";
	/**
	 * Set lazily by getInstance and overwritten by onAttach, so it always refers to the most
	 * recently created or attached fragment.
	 */
	private static ShoppingCartFragment mInstance;
	TextView cartCountTextview;

	/**
	 * Synchronized so that two threads calling at once can't both see null and each create an
	 * instance with its own empty cart.
	 */
	public static synchronized ShoppingCartFragment getInstance() {

		if (mInstance == null) {

			mInstance = new ShoppingCartFragment();

		}

		return mInstance;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Makes the attached fragment the one getInstance returns, even when the framework created
		// it rather than getInstance. The previous instance's items are carried over.
		if (mInstance != null && mInstance != this) {
			mOrderList = mInstance.mOrderList;
		}
		mInstance = this;
	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes are seen by the dialog and the
	 * adapter.
	 */
	public ArrayList<ShoppingCartOrderEntity> getCartItems() {

		return mOrderList;
	}

	public void clearCart() {

		mOrderList.clear();
	}

	/**
	 * An empty cart gives true; a cart holding one item gives false.
	 */
	public boolean isCartEmpty() {

		return mOrderList.size() == 0;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout to use as dialog or embedded fragment
		View rootView = inflater.inflate(R.layout.shoppinng_cart_fragment,
				container, false);
		// Both values come from the dialog, so this method needs the fragment to be shown as a
		// dialog; getDialog returns null otherwise.
		mInflater = LayoutInflater.from(this.getDialog().getContext());
		mContext = this.getDialog().getContext();
		mCurrencySymbol = mContext.getResources().getString(
				R.string.currency_symbol);
		imageLoader = ApplicationLevel.getInstance().getImageLoader();

		// Must run before the dialog's content is set. DialogFragment sets it after onCreateView,
		// so asking for no title here still takes effect.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		ImageView closeCartDialog = (ImageView) rootView
				.findViewById(R.id.close_cart_dialog);
		cartCountTextview = (TextView) rootView
				.findViewById(R.id.cart_count_textview);
		shoppingCartOrdersListView = (ListView) rootView
				.findViewById(R.id.shopping_cart_orders_listview);
		Button continueShoppingButton = (Button) rootView
				.findViewById(R.id.btn_continue_shopping);
		Button checkoutButton = (Button) rootView.findViewById(R.id.btn_checkout);
		// The count is set once when the view is built. After that only a removal in the row menu
		// updates it; addItemToCart does not.
		cartCountTextview.setText("Cart(" + mOrderList.size() + ")");
		mAdapter = new OrderAdapter();
		shoppingCartOrdersListView.setAdapter(mAdapter);
		continueShoppingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ApplicationLevel) getDialog().getOwnerActivity()
						.getApplication()).sendAnalyticsEvent("STORE",
						"CartPopupAddMoreButtonClicked ",
						"CartPopupAddMoreButtonClicked ", 1L);
				getDialog().dismiss();
			}
		});
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ApplicationLevel) getDialog().getOwnerActivity()
						.getApplication()).sendAnalyticsEvent("STORE",
						"CartPopupBuyNowButtonClicked ",
						"CartPopupBuyNowButtonClicked ", 1L);
				// Closed first so that the dialog is not left open behind the billing or login
				// screen.
				getDialog().dismiss();
				SessionUtility session = SessionUtility.getInstance(mContext);
				if(session.isLoggedIn()){
					Intent billingDetailsActivity = new Intent(getDialog()
							.getOwnerActivity(), BillingDetailsActivity.class);

					startActivity(billingDetailsActivity);
				}else{
					Toast.makeText(mContext, "Please Login to continue checkout process!!!", Toast.LENGTH_LONG).show();
					Intent i = new Intent(mContext,LoginScreenActivity.class);
					// The extra is a string "true", not a boolean, so the receiving screen must
					// read it as a string.
					i.putExtra("IS_CART_READY", "true");
					Utility.mRestartHomeScreen = true;
					mContext.startActivity(i);
				}

			}
		});
		closeCartDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ApplicationLevel) getDialog().getOwnerActivity()
						.getApplication()).sendAnalyticsEvent("STORE",
						"CartPopupCloseButtonClicked ",
						"CartPopupCloseButtonClicked ", 1L);
				getDialog().dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Each call appends a new entry, even for an itemId that is already in the cart, so adding the
	 * same item twice gives two rows. The price argument is stored as the item's subtotal.
	 */
	public void addItemToCart(String itemJsonObject, String discount,
			String thumNailUrl, String title, String mrp, String price,
			String itemId, String itemType) {

		ShoppingCartOrderEntity mShoppingCartOrderEntity = new ShoppingCartOrderEntity();
		mShoppingCartOrderEntity.setItemJsonObject(itemJsonObject);
		mShoppingCartOrderEntity.setDiscount(discount);
		mShoppingCartOrderEntity.setImageSrc(thumNailUrl);
		mShoppingCartOrderEntity.setItemName(title);
		mShoppingCartOrderEntity.setMrp(mrp);
		mShoppingCartOrderEntity.setSubTotal(price);
		mShoppingCartOrderEntity.setItemId(itemId);
		mShoppingCartOrderEntity.setItemType(itemType);
		mOrderList.add(mShoppingCartOrderEntity);

	}

	public class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return mOrderList.size();
		}

		@Override
		public ShoppingCartOrderEntity getItem(int position) {

			return mOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row position doubles as the id, so ids shift when an item above is removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled row keeps its ViewHolder in the view tag, so the child views are looked
			// up only once per inflated row.
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.shopping_cart_order_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.itemNameTextView.setText(mOrderList.get(position)
					.getItemName());
			holder.mrpTextView.setText("Mrp:" + mOrderList.get(position).getMrp());
			// Discount must be a numeric string, because it is parsed here and again below for the
			// label.
			if (Double.parseDouble(mOrderList.get(position).getDiscount()) > 0.0) {

				holder.mrpTextView.setText(mCurrencySymbol
						+ mOrderList.get(position).getMrp());
				// Views are recycled, so the strike-through is added here with OR and removed in
				// the else branch with AND NOT. Without that, a row reused from a discounted item
				// would stay struck through.
				holder.mrpTextView.setPaintFlags(holder.mrpTextView
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				// The percentage is rounded to a whole number; for example "12.6" gives 13 and the
				// label " (13% OFF)".
				holder.discountTextView.setText(" ("
						+ Math.round(Double.parseDouble(mOrderList
								.get(position).getDiscount())) + "% OFF)");
			} else {

				holder.mrpTextView.setText(mCurrencySymbol
						+ mOrderList.get(position).getMrp());
				holder.mrpTextView.setPaintFlags(holder.mrpTextView
						.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.discountTextView.setText("");
			}

			holder.subTotalTextView.setText("Sub Total:"+mOrderList.get(position)
					.getSubTotal());

			// The row's position is stored on the view and read back when it is clicked. This
			// works because rebinding the adapter after each removal refreshes every tag.
			holder.overFlowMenuImageView.setTag(position);
			holder.overFlowMenuImageView
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							((ApplicationLevel) getDialog().getOwnerActivity()
									.getApplication()).sendAnalyticsEvent(
									"STORE", "CartPopUpOverflowMenuClicked ",
									"CartPopUpOverflowMenuClicked ", 1L);
							final int pos = (Integer) v.getTag();
							PopupMenu popup = new PopupMenu(mContext, v);
							MenuInflater inflater = popup.getMenuInflater();
							inflater.inflate(
									R.menu.overflow_menu_remove_item_from_cart,
									popup.getMenu());
							popup.show();
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

										@Override
										public boolean onMenuItemClick(
												MenuItem item) {

											((ApplicationLevel) getDialog()
													.getOwnerActivity()
													.getApplication())
													.sendAnalyticsEvent(
															"STORE",
															"ItemRemovedFromCartClicked ",
															"ItemRemovedFromCartClicked ",
															1L);

											// For example, removing position 1 from a three-item
											// cart leaves two items. The title then reads
											// "Cart(2)", and setting the adapter again redraws the
											// rows and refreshes the position tags. When the last
											// item goes, the dialog closes instead.
											mOrderList.remove(pos);
											if (mOrderList.size() > 0) {
												cartCountTextview
														.setText("Cart("
																+ mOrderList
																		.size()
																+ ")");
												shoppingCartOrdersListView
														.setAdapter(mAdapter);
											} else {
												getDialog().dismiss();
												Toast.makeText(mContext,
														"cart is empty",
														Toast.LENGTH_SHORT)
														.show();
											}
											// Runs in both branches so that the owner activity
											// rebuilds its options menu after any removal.
											getDialog().getOwnerActivity()
													.invalidateOptionsMenu();
											return false;
										}
									});
						}
					});

			// The no_cover image is shown whenever no URL is loaded.
			holder.thumbnail.setDefaultImageResId(R.drawable.no_cover);
			// Only items whose type is exactly "eBooks" load a remote thumbnail, and the item type
			// must be non-null here. Passing null in the other branches also clears an image left
			// on a recycled row.
			if (mOrderList.get(position).getItemType().equals("eBooks")) {
				String url = mOrderList.get(position).getImageSrc();
				if (url != null && url.length() != 0) {
					holder.thumbnail.setImageUrl(url, imageLoader);
				} else {
					holder.thumbnail.setImageUrl(null, imageLoader);
				}
			} else {
				holder.thumbnail.setImageUrl(null, imageLoader);
			}

			return convertView;
		}

		class ViewHolder {
			NetworkImageView thumbnail;
			ImageView overFlowMenuImageView;
			TextView itemNameTextView;
			TextView mrpTextView;
			TextView discountTextView;
			TextView subTotalTextView;

			ViewHolder(View v) {
				itemNameTextView = (TextView) v
						.findViewById(R.id.order_item_name);
				mrpTextView = (TextView) v.findViewById(R.id.order_item_mrp);
				discountTextView = (TextView) v
						.findViewById(R.id.order_item_discount);
				subTotalTextView = (TextView) v
						.findViewById(R.id.order_item_subtotal);
				thumbnail = (NetworkImageView) v
						.findViewById(R.id.order_item_image);
				overFlowMenuImageView = (ImageView) v
						.findViewById(R.id.order_item_remove_image);
			}
		}
	}
}
