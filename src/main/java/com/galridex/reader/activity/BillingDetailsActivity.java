/*
 * Collects the buyer's name, email and phone for the items in the shopping cart, shows the amount
 * due, and hands off to the activity of the configured payment gateway. onCreate totals the cart
 * subtotals into the payable amount and picks gateway buttons from organization settings. An
 * optional promo code is redeemed by applyCoupon on a background task, which replaces the payable
 * amount and discount on success. startPayment validates the form and forwards contact details,
 * promo data and amounts as intent extras, then closes this screen.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingDetailsActivity extends AppCompatActivity {

	private Activity mActivity;
	private ProgressDialog progressDialog;
	private Button mProceedToPayButton;
	private Button mApplyPromoCodeButton;
	private Button mPayWithPaytm;

	private EditText mEmail;
	private EditText mFirstName;
	private EditText mPhone;
	private EditText mApplyPromoCode;

	/**
	 * Primary gateway name from organization settings; used only when paymentGateway2 is empty and
	 * also decides whether the separate Paytm button is shown.
	 */
	private String paymentGateway;
	/**
	 * Secondary gateway name; when non-empty it takes precedence over paymentGateway for the main
	 * pay button.
	 */
	private String paymentGateway2 = "";
	private String mCountry;
	private String mCurrencySymbol = "";

	private LinearLayout mTotalAmountLayout;
	private LinearLayout mOfferAmountLayout;
	private LinearLayout mPromocodeLayout;
	private LinearLayout mDeviderLayout;

	/**
	 * Read from the organization flag "promoCodeSupport"; when false the promo entry row stays
	 * hidden, so applyCoupon is never reached from the UI.
	 */
	private boolean isPromoCodeSupported = false;

	private TextView mTotalAmountText;
	private TextView mOfferAmountText;
	private TextView mPayableAmountText;
	private TextView mPromoCodeMessageText;

	private Toolbar mToolbar;

	/**
	 * Set from the redeem response "_id" on success and forwarded as PROMO_CODE_ID; reset to empty
	 * when redemption throws.
	 */
	private String mPromoCodeId = "";
	private String mPromoCode = "";

	/**
	 * Discount returned by the server; stays 0.0 unless a code is redeemed, and is forwarded as
	 * PROMO_DISCOUNT.
	 */
	private Double mOfferDiscount = 0.0;
	/**
	 * Amount actually charged: the cart total at first, then the server's "total" after a valid
	 * promo code.
	 */
	private Double mTotalPayableAmount = 0.0;
	/**
	 * Cart total before any discount, kept so the original price can be displayed and restored if
	 * redemption fails with an exception.
	 */
	private Double mTotalWoPromoAmount = 0.0;
	private ShoppingCartFragment mCart;

	/**
	 * Focus sink: requesting focus here keeps the edit fields from grabbing focus and opening the
	 * keyboard.
	 */
	View dummy_view;

	DecimalFormat numberFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.activity_billing_details);

		// The toolbar id is looked up through the Play services R class, so the layout must
		// contain a view with that id.
		mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
		setSupportActionBar(mToolbar);
		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle("Billing Details");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		SessionUtility session = SessionUtility.getInstance(mActivity);
		paymentGateway = session.getOrganizationInfoByString("paymentGateway");
		paymentGateway2 = session.getOrganizationInfoByString("paymentGateway2");
		isPromoCodeSupported = session.getBooleanFromOrgByTag("promoCodeSupport");

		// Below API 19 the secondary gateway is forced to "payumoney", which also makes it
		// override whatever paymentGateway says.
		if(Build.VERSION.SDK_INT < 19) {
			paymentGateway2 = "payumoney";
		}

		mCountry = getResources().getString(R.string.country);
		mCurrencySymbol = getResources().getString(R.string.currency_symbol);
		dummy_view = (View)findViewById(R.id.dummy_view);
		mEmail = (EditText) findViewById(R.id.billingAddressEmail);
		mFirstName = (EditText) findViewById(R.id.firstName);
		mApplyPromoCode = (EditText) findViewById(R.id.discount_coupon_editText);
		mApplyPromoCodeButton = (Button) findViewById(R.id.apply_discount_coupon_button);
		mTotalAmountText = (TextView) findViewById(R.id.total_amount_text);
		mOfferAmountText = (TextView) findViewById(R.id.offer_amount_text);
		mPayableAmountText = (TextView) findViewById(R.id.total_payable_amount_text);
		mPromoCodeMessageText = (TextView) findViewById(R.id.promo_code_message);
		mTotalAmountLayout = (LinearLayout) findViewById(R.id.total_amount_layout);
		mOfferAmountLayout = (LinearLayout) findViewById(R.id.offer_amount_layout);
		mPromocodeLayout = (LinearLayout) findViewById(R.id.promocode_layout);
		mPhone = (EditText) findViewById(R.id.phoneNumber);
		mDeviderLayout = (LinearLayout)findViewById(R.id.h_devider);

		mPayWithPaytm = (Button) findViewById(R.id.pay_with_paytm);
		mProceedToPayButton = (Button) findViewById(R.id.paymentButton);

		// The separate Paytm button and its divider appear only when the primary gateway is
		// exactly "paytm".
		if(paymentGateway.equals("paytm")){
			mPayWithPaytm.setVisibility(View.VISIBLE);
			mDeviderLayout.setVisibility(View.VISIBLE);
		}else{
			mPayWithPaytm.setVisibility(View.GONE);
			mDeviderLayout.setVisibility(View.GONE);
		}

		mCart = ShoppingCartFragment.getInstance();
		// Sums each item's string subtotal as a double, e.g. "120.50" and "79.50" give 200.0; an
		// empty cart shows an error and closes the screen.
		if (mCart.getCartItems().size() > 0) {
			for (ShoppingCartOrderEntity orderEntity : mCart.getCartItems()) {
				mTotalPayableAmount = mTotalPayableAmount + Double.parseDouble(orderEntity.getSubTotal());
			}
			mTotalWoPromoAmount = mTotalPayableAmount;
		} else {
			Toast.makeText(this, "Oops! Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
			finish();
		}
		// Both branches hide the total and offer rows; they are shown only after a successful
		// redemption in onPostExecute.
		if(isPromoCodeSupported) {
			mPromocodeLayout.setVisibility(View.VISIBLE);
			mOfferAmountLayout.setVisibility(View.GONE);
			mTotalAmountLayout.setVisibility(View.GONE);
		} else {
			mPromocodeLayout.setVisibility(View.GONE);
			mOfferAmountLayout.setVisibility(View.GONE);
			mTotalAmountLayout.setVisibility(View.GONE);
		}

		// "#.00" always shows two decimals, so 200.0 displays as "200.00" and 0.5 as ".50".
		numberFormat = new DecimalFormat("#.00");
		mPayableAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalPayableAmount));

		dummy_view.requestFocus();
		// The email is prefilled from the session and made non-focusable, so the user cannot edit
		// it here.
		mEmail.setText(session.getUseremailWithoutAlias());
		mEmail.setFocusable(false);
		mPhone.setText(session.getUserInfoByStringKey("phone"));
		// The length filter caps typed digits at 10 for India and 15 elsewhere; startPayment
		// additionally requires exactly 10 for India.
		if(mCountry.equalsIgnoreCase("India")) {
			mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		} else {
			mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		}

		mFirstName.setText(session.getUserInfoByStringKey("fname"));

		mApplyPromoCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are stripped anywhere in the code, so "SAVE 10" is sent as "SAVE10".
				mPromoCode = mApplyPromoCode.getText().toString().replaceAll(" ", "");
				if (mPromoCode.length() > 0) {
					if (Utility.isInternetConnected(BillingDetailsActivity.this)) {
						// Hides the soft keyboard from whichever view has focus before the coupon
						// request starts.
						View view = BillingDetailsActivity.this.getCurrentFocus();
						if (view != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
						applyCoupon();
					} else {
						Toast.makeText(BillingDetailsActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(BillingDetailsActivity.this, "Please enter coupon code.", Toast.LENGTH_LONG).show();
				}
			}
		});

		mPayWithPaytm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This button always launches the Paytm activity, regardless of the secondary
				// gateway setting.
				Intent paymentGatewayIntent = new Intent(mActivity, PaytmActivity.class);
				paymentGatewayIntent.putExtra("paymentGateway", "paytm");
				startPayment(paymentGatewayIntent);
			}
		});

		mProceedToPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent paymentGatewayIntent = null;

				// When no secondary gateway is set, the primary one chooses the activity; if it is
				// empty or unrecognised nothing happens and no error is shown.
				if (paymentGateway2 == null || paymentGateway2.length() <= 0) {

					if (paymentGateway == null || paymentGateway.length() <= 0) {
						return;
					}
					// "payumoney" must match exactly, while the other gateway names are compared
					// ignoring case.
					if(paymentGateway.equals("payumoney")) {
						paymentGatewayIntent = new Intent(mActivity, PayuActivity.class);
					} else if (paymentGateway.equalsIgnoreCase("payuza")) {
						paymentGatewayIntent = new Intent(mActivity, PayuZaActivity.class);
					} else if(paymentGateway.equalsIgnoreCase("razorpay")) {
						paymentGatewayIntent = new Intent(mActivity, RazorPayActivity.class);
					} else if(paymentGateway.equalsIgnoreCase("paytm")) {
						paymentGatewayIntent = new Intent(mActivity, PaytmActivity.class);
					}
					if (paymentGatewayIntent != null) {
						paymentGatewayIntent.putExtra("paymentGateway", paymentGateway);
						startPayment(paymentGatewayIntent);
					}
				} else {

					if(paymentGateway2.equals("payumoney")) {
						paymentGatewayIntent = new Intent(mActivity, PayuActivity.class);
					} else if (paymentGateway2.equalsIgnoreCase("payuza")) {
						paymentGatewayIntent = new Intent(mActivity, PayuZaActivity.class);
					} else if (paymentGateway2.equalsIgnoreCase("razorpay")) {
						paymentGatewayIntent = new Intent(mActivity, RazorPayActivity.class);
					} else if(paymentGateway2.equalsIgnoreCase("paytm")) {
						paymentGatewayIntent = new Intent(mActivity, PaytmActivity.class);
					}
					if (paymentGatewayIntent != null) {
						paymentGatewayIntent.putExtra("paymentGateway", paymentGateway2);
						startPayment(paymentGatewayIntent);
					}
				}
			}
		});

		// Sends one screen-view hit to the application's analytics tracker each time the activity
		// is created.
		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("Billing Detail Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Validates the form and, only when every check passes, fills the gateway intent with payment
	 * extras, starts it and finishes this activity so back does not return here.
	 */
	private void startPayment(Intent paymentGatewayIntent){
		((ApplicationLevel) getApplication()).sendAnalyticsEvent("BILLING DETAILS", "ProceedToPayButtonClicked ", "ProceedToPayButtonClicked ", 1L);

		String email = mEmail.getText().toString();
		String firstName = mFirstName.getText().toString();
		String phone = mPhone.getText().toString();


		// Missing fields are appended with a leading ", ", e.g. empty name and phone give ", Name,
		// Phone Number"; substring(1) drops the comma and the prefix yields "Please Enter Name,
		// Phone Number".
		String errorMsg = "";

		if (firstName.length() == 0) {
			errorMsg += ", Name";
		}

		if (email.length() == 0) {
			errorMsg += ", EmailId";
		}

		if (phone.length() == 0) {
			errorMsg += ", Phone Number";
		}
		if (errorMsg.length() != 0) {
			errorMsg = "Please Enter" + errorMsg.substring(1, errorMsg.length());
			Utility.alertdialog(mActivity, "Error", errorMsg);
		}

		else if (!Utility.isValidEmail(email)) {
			errorMsg = "Invalid Email address!!!";
			Utility.alertdialog(mActivity, "Error", errorMsg);
		}

		else if(mCountry.equalsIgnoreCase("India") && phone.length() != 10) {
			errorMsg = "Invalid Phone Number!!!";
			Utility.alertdialog(mActivity, "Error", errorMsg);
		}

		else {
			if (Utility.isLocalyticsEnabled(mActivity)) {
				// Totals for the checkout event are whole numbers: each subtotal is truncated, so
				// "120.50" and "79.50" report 199 rather than 200.
				long totalPrice = 0, count = 0;
				count = mCart.getCartItems().size();
				for (ShoppingCartOrderEntity kartEntity : mCart.getCartItems()) {
					// Subtotals may carry decimals, so parse them as doubles
					totalPrice += (long) Double.parseDouble(kartEntity.getSubTotal());
				}
				Localytics.tagStartedCheckout(totalPrice, count, null);
			}
			paymentGatewayIntent.putExtra("EMAIL_ID", email);
			paymentGatewayIntent.putExtra("NAME", firstName);
			paymentGatewayIntent.putExtra("PHONE_NUMBER", phone);
			paymentGatewayIntent.putExtra("PROMO_CODE", mPromoCode);
			paymentGatewayIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
			// Sends the promo-adjusted amount and discount; without a redeemed code these are the
			// cart total and 0.0.
			paymentGatewayIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mTotalPayableAmount);
			paymentGatewayIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
			startActivity(paymentGatewayIntent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(BillingDetailsActivity.this)) {
			Localytics.tagScreen("Billing Detail Screen");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the coupon spinner when the screen leaves the foreground so the dialog is not
		// left attached to a paused window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed and the reference cleared before destruction so it does not
		// outlive the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated; returning true still lets the toolbar show its menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			// The toolbar's up arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Redeems mPromoCode against the server off the UI thread, showing a non-cancellable spinner
	 * while it runs and updating the amounts and messages in onPostExecute.
	 */
	private void applyCoupon() {
		new AsyncTask<Void, Void, String>() {
			// Message shown to the user when the task ends; isCoupanSuccessFull decides whether it
			// is styled as success or error.
			String res = "";
			boolean isCoupanSuccessFull = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Builds the dialog lazily; onPostExecute nulls it, so each apply builds a fresh
				// one.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(BillingDetailsActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Applying Coupon...");
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				JSONArray itemsArray = new JSONArray();
				JSONArray jsonArray;
				JSONObject obj;
				try{
					// Each cart item is sent as its stored JSON; package items are first enriched
					// with "books" and "assessments" arrays fetched for that package id.
					for (ShoppingCartOrderEntity orderEntity : mCart.getCartItems()) {
						if(orderEntity.getItemType().equals("packages")){
							serviceResponse = ApiClient.doGetRequest("/packages/"+orderEntity.getItemId()+"/books", inputMap);
							// A 200 response whose body is a session-expiry or token-mismatch
							// message is treated as failure, so the bare text "failure" becomes
							// the red message shown.
							if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse().toString().equals("Session time out") && !serviceResponse.getResponse().toString().equals("Auth token do not match") ) {
								jsonArray = new JSONObject(serviceResponse.getResponse()).getJSONArray("data");
								obj = new JSONObject(orderEntity.getItemJsonObject());
								obj.put("books", jsonArray);
								serviceResponse = ApiClient.doGetRequest("/packages/"+orderEntity.getItemId()+"/assessments", inputMap);
								if (serviceResponse.getStatusCode() == 200) {
									jsonArray = new JSONObject(serviceResponse.getResponse()).getJSONArray("data");
									obj.put("assessments", jsonArray);
									itemsArray.put(obj);
								} else {
									res = "failure";
									return res;
								}
							} else {
								res = "failure";
								return res;
							}
						} else {
							itemsArray.put(new JSONObject(orderEntity.getItemJsonObject()));
						}
					}
					// The redeem request carries every item's JSON and the current payable amount
					// as form values.
					inputMap.put("itemsData", itemsArray.toString());
					inputMap.put("amount", mTotalPayableAmount.toString());
					serviceResponse = ApiClient.doPostRequest("promocodes/" + mPromoCode + "/redeem", inputMap);
					obj = new JSONObject(serviceResponse.getResponse());
					if (serviceResponse.getStatusCode() == 200) {
						// A 200 response counts only when "valid" is true; otherwise the server's
						// "error" text, or the generic message, is shown.
						boolean flag = obj.optBoolean("valid", false);
						if ( flag ) {
							mPromoCodeId = obj.getString("_id");
							mTotalPayableAmount = obj.getDouble("total");
							mOfferDiscount = obj.getDouble("discount");
							isCoupanSuccessFull = true;
							res = "Promo Code Successfully Applied.";
						} else {
							isCoupanSuccessFull = false;
							res = obj.optString("error", getResources().getString(R.string.error_message));
						}
					} else{
						isCoupanSuccessFull = false;
						res = getResources().getString(R.string.error_message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mPromoCodeId = "";
					mTotalPayableAmount = mTotalWoPromoAmount;
					mOfferDiscount = 0.0;
					isCoupanSuccessFull = false;
					res = getResources().getString(R.string.error_message);
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Dismissing and clearing the dialog here pairs with the lazy creation in
				// onPreExecute.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				mPromoCodeMessageText.setText(result);
				// On success the original total, discount and new payable amount are shown and the
				// promo entry row is hidden, so only one code can be applied.
				if(isCoupanSuccessFull) {
					mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
					mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(mOfferDiscount));
					mPayableAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalPayableAmount));
					mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.galridex_green));
					mPromocodeLayout.setVisibility(View.GONE);
					mOfferAmountLayout.setVisibility(View.VISIBLE);
					mTotalAmountLayout.setVisibility(View.VISIBLE);
				} else {
					// Clearing the code on failure keeps a rejected code out of the PROMO_CODE
					// extra sent to the gateway.
					mPromoCode = "";
					mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.red));
				}
				// The input is emptied and focus moved to the dummy view so the keyboard stays
				// closed after either outcome.
				mApplyPromoCode.setText("");
				mApplyPromoCode.clearFocus();
				dummy_view.requestFocus();
				mPromoCodeMessageText.setVisibility(View.VISIBLE);
			}

		}.execute(null, null, null);
	}
}
