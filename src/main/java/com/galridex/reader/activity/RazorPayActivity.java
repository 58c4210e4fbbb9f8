/*
 * Runs a Razorpay checkout for the current shopping cart. onCreate reads the buyer, promo and
 * amount extras, creates an order id and starts SavePreTransactionDetailOnServer. That task builds
 * the cart's item JSON, expanding packages with their books and assessments. It updates the user's
 * phone and name on the server if the phone changed, then posts a pretransaction record. Only when
 * that post returns 200 does startPayment open the Checkout form; otherwise the screen shows an
 * error and closes. The checkout result reaches onPaymentSuccess or onPaymentError, which lead to
 * onSuccess, onFail or onCancel, and each of these hands the same order and buyer details to
 * PostPaymentActivity with a different RESPONSE value.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.razorpay.Checkout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RazorPayActivity extends Activity {

    public RazorPayActivity() {
    }

    ApplicationLevel mApp;
    Map<String, String> params;
    String merchant_key = "";
    String base_url = "";
    /**
     * Created once in onCreate and reused as the pretransaction ORDERID, the checkout note and the
     * ORDER_ID extra for PostPaymentActivity, so the server record and the payment share one id.
     */
    String mOrderId;
    int error = 0;
    private Context mContext;
    private TextView mProgressText;
    /**
     * Total payable in whole currency units; startPayment converts it to the smallest unit for the
     * checkout form.
     */
    private Double mAmount = 0.0;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private Double mOfferDiscount = 0.0;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    /**
     * Filled in by the background task from the organization info, and read later by startPayment
     * as the checkout name.
     */
    private String mMerchantName = "";
    private String paymentGateway;
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);

        mApp = ApplicationLevel.getInstance();
        mProgressText = (TextView)findViewById(R.id.progress_text);
        merchant_key = getResources().getString(R.string.merchant_key);
        base_url = getResources().getString(R.string.base_url);
        mContext = this;

        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        Intent mIntent = getIntent();
        mEmail = mIntent.getStringExtra("EMAIL_ID");
        mPhone = mIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = mIntent.getStringExtra("NAME");
        mPromoCode = mIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = mIntent.getStringExtra("PROMO_CODE_ID");
        // Both the discount and the payable amount default to 0 when their extra is missing.
        mOfferDiscount = mIntent.getDoubleExtra("PROMO_DISCOUNT", 0);
        mAmount = mIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);

        paymentGateway = mIntent.getStringExtra("paymentGateway");

        params = new HashMap<String, String>();
        mOrderId = Utility.createOrderID();
        params.put("key", merchant_key);
        params.put("txnid", mOrderId);
        params.put("amount", mAmount.toString());
        // Only the first space-separated word is kept, so a name such as "first middle last"
        // becomes "first".
        params.put("firstname", mFirstName.split(" ")[0]);
        params.put("email", mEmail);
        params.put("phone", mPhone);
        params.put("udf1", mApp.getOrgId());
        params.put("udf2", mOrderId);
        params.put("udf3", mApp.getUserId_2());
        params.put("udf4", "WAP");
        params.put("surl", "https://learn.vendor.example/readerapi/payum/checkout/final");
        params.put("furl", "https://learn.vendor.example/readerapi/payum/checkout/failure");
        params.put("curl", "https://learn.vendor.example/readerapi/payum/checkout/cancel");
        params.put("service_provider", "payu_paisa");

        // Product info is capped at 100 characters before it is stored in params.
        productInfo = productInfo.length() > 100 ? productInfo.substring(0, 100) : productInfo;
        params.put("productinfo", productInfo);

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on
        // the default serial executor.
        new SavePreTransactionDetailOnServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Sends a screen-view hit through the application's shared Google Analytics tracker.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Rayzor Pay Payment Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags the screen again on every resume, but only when the Localytics helper reports that
        // tracking is enabled.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Rayzor Pay Payment Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so Analytics sees matching start and stop
        // calls.
        GoogleAnalytics.getInstance(RazorPayActivity.this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(RazorPayActivity.this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly. The dialog cannot be dismissed by tapping outside it or by
        // pressing back, so one of its buttons must be chosen. Yes routes to onCancel, which
        // reports a cancelled payment to PostPaymentActivity, and No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Cancel transaction")
                .setMessage("Do you really want to cancel the transaction?")
                .setCancelable(false)
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onCancel();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Background task that prepares and records the pretransaction. Its result string, "success"
     * or "failure", decides in onPostExecute whether the checkout opens.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        /**
         * Starts with the null status code and is replaced by each API call, so every status check
         * below reads whichever call ran last.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected String doInBackground(Void... params) {
            JSONObject preTransaction = new JSONObject();
            Map<String, String> inputMap = new HashMap<String, String>();
            JSONArray itemsArray = new JSONArray();
            try {
                // Each cart item must carry non-empty item JSON, or the whole task fails. Items of
                // type "packages" are expanded: their books and assessments are fetched and
                // attached as "books" and "assessments" arrays. Any other item type is copied as
                // it is.
                for (ShoppingCartOrderEntity o : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (o.getItemJsonObject() != null && o.getItemJsonObject().length() > 0) {
                        if (o.getItemType().equals("packages")) {

                            response  = ApiClient.doGetRequest("/packages/"+o.getItemId()+"/books", inputMap);
                            if(response.getStatusCode() == 200) {
                                String resp = response.getResponse();
                                // These two bodies arrive with status 200 but signal an expired or
                                // mismatched session, so they count as failure.
                                if (resp.toString().equals("Session time out") || resp.toString().equals("Auth token do not match")) {
                                    return "failure";
                                } else {
                                    JSONObject jobj = new JSONObject(resp);
                                    JSONArray jArray = jobj.getJSONArray("data");

                                    JSONObject obj = new JSONObject(o.getItemJsonObject());
                                    obj.put("books", jArray);

                                    response  = ApiClient.doGetRequest("/packages/"+ o.getItemId() +"/assessments", inputMap);
                                    if(response.getStatusCode() == 200) {
                                        jobj = new JSONObject(response.getResponse());
                                        jArray = jobj.getJSONArray("data");

                                        obj.put("assessments", jArray);

                                        itemsArray.put(obj);
                                    }else {
                                        return "failure";
                                    }
                                }
                            }else {
                                return "failure";
                            }
                        }else {
                            itemsArray.put(new JSONObject(o.getItemJsonObject()));
                        }
                    } else {
                        return "failure";
                    }
                }

                preTransaction.put("userEmail", "razorpay");
                preTransaction.put("userEmail", mEmail);
                preTransaction.put("userPhone", mPhone);
                preTransaction.put("ORDERID", mOrderId);
                preTransaction.accumulate("items", itemsArray);
                // The payment fields hold initial values and isOrderProcessed is false, because no
                // payment has been made when this record is posted.
                preTransaction.put("PAYMENTMODE", "NA");
                preTransaction.put("TXNID", "NA");
                preTransaction.put("RESPCODE", "123456");
                preTransaction.put("RESPMSG", "Initiated Payment");
                preTransaction.put("CHANNELID", "WAP");
                preTransaction.put("TXNAMOUNT", mAmount);
                preTransaction.put("paymentGateway", paymentGateway);
                // TXNDATE uses the device's default time zone in 24-hour form.
                DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                preTransaction.put("TXNDATE", date.format(new Date()));
                preTransaction.put("orgId", mApp.getOrgId());
                preTransaction.put("userId", mApp.getUserId_2());
                preTransaction.put("isOrderProcessed", false);
                // Promo fields are sent only when a promo code was passed in, and totalWOPromo
                // carries mAmount as a string.
                if (mPromoCode.length() > 0) {
                    preTransaction.put("promocode", mPromoCode);
                    preTransaction.put("promocodeId", mPromoCodeId);
                    preTransaction.put("promoDiscount", mOfferDiscount.toString());
                    preTransaction.put("totalWOPromo", mAmount.toString());
                }
                // The merchant name is read here on the background thread and stored for
                // startPayment, which only runs after this task succeeds.
                SessionUtility session = SessionUtility.getInstance(mContext);
                mMerchantName = session.getOrganizationInfoByString("name");

                // Update the user's profile on the server when the entered phone differs from the stored one
                if(!session.getUserInfoByStringKey("phone").equals(mPhone)){
                    JSONObject userData = new JSONObject();
                    userData.put("phone", mPhone);
                    userData.put("fname", mFirstName);
                    inputMap.put("userData", userData.toString());
                    response = ApiClient.doPostRequest("/users/"+mApp.getUserId_2()+"/profile", inputMap);
                    // The locally stored user copy changes only after the server has accepted the
                    // profile update, so both keep the same phone.
                    if (response.getStatusCode() == 200) {
                        userData = new JSONObject(session.getUser());
                        userData.put("phone",mPhone);
                        userData.put("fname",mFirstName);
                        session.saveUserInPrefs(userData.toString());
                    }
                }else{
                    // When the phone is unchanged, no profile call is made, so the status is
                    // forced to 200 to let the pretransaction post below run.
                    response.setStatusCode(200);
                }
                if(response.getStatusCode() == 200) {
                    // Reset so the check after the post depends only on the pretransaction call.
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    // Clearing removes the userData entry, so the pretransaction post sends only
                    // the "transaction" field.
                    inputMap.clear();
                    inputMap.put("transaction", preTransaction.toString());
                    response  = ApiClient.doPostRequest("/pretransactions", inputMap);

                    if(response.getStatusCode() == 200) {
                        return "success";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "failure";
            }

            // Reached when the profile update or the pretransaction post returns a status other
            // than 200.
            return "failure";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only success opens the checkout. A failure shows the generic error and closes the
            // screen, so checkout never opens without a stored pretransaction.
            if (result.equals("success")) {
                startPayment();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    String productInfo = "";

    /**
     * Builds the Checkout options from the fields filled in by onCreate and the background task,
     * then opens the payment form over this activity.
     */
    public void startPayment() {
        final Activity activity = this;
        final Checkout co = new Checkout();
        co.setPublicKey("YOUR_RAZORPAY_KEY_ID");
        co.setImage(R.drawable.ic_launcher);
        try {
            // The base options are parsed from a lenient literal, which org.json accepts with
            // unquoted keys and single-quoted strings. Currency is fixed to INR.
            JSONObject options = new JSONObject("{description: 'Digital-content-payment',image: 'http://www.vendor.example/images/learnapp.png',currency: 'INR'}");
            // The amount goes in the smallest currency unit as a whole number, so 499.5 becomes
            // 49950. Casting to long drops any fraction left after multiplying by 100.
            options.put("amount", String.valueOf((long) (mAmount*100)));
            options.put("name", mMerchantName);
            // The notes carry the order and organization ids with the payment, tying it to the
            // pretransaction record.
            JSONObject notes = new JSONObject();
            notes.put("orderId", mOrderId);
            notes.put("orgId", mApp.getOrgId());
            options.put("notes", notes);
            // The prefill block fills the form with the buyer's email and phone.
            JSONObject prefill = new JSONObject();
            prefill.put("email", mEmail);
            prefill.put("contact", mPhone);
            options.put("prefill", prefill);
            co.open(activity, options);
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Forwards the payment id to onSuccess, which confirms it with the server before reporting
     * success.
     */
    public void onPaymentSuccess(String razorpayPaymentID) {
        onSuccess(razorpayPaymentID);
    }

    // Error code 0 means the user cancelled the checkout
    public void onPaymentError(int code,String response) {
        // Any non-zero code is reported as a failed payment.
        if (code == 0) {
            onCancel();
        } else {
            onFail();
        }
    }

    /**
     * With currency symbol "Rs." and mAmount 250.0, the message reads "Sorry, your payment for
     * Rs.250.0 has failed." because concatenating a Double keeps the ".0". The extras match those
     * of onCancel and onSuccess except RESPONSE and MESSAGE.
     */
    private void onFail() {
        String msg = "Sorry, your payment for " + mCurrencySymbol + mAmount + " has failed.";
        Intent mPostPaymentActivityIntent = new Intent(this, PostPaymentActivity.class);
        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
        mPostPaymentActivityIntent.putExtra("RESPONSE", "failure");
        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol+mAmount);
        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "razorpay");

        startActivity(mPostPaymentActivityIntent);
        // Finishing removes this screen, so back from PostPaymentActivity does not return to the
        // checkout.
        finish();
    }

    /**
     * Sends the same extras as onFail but with RESPONSE "cancel". It is reached from the back
     * dialog's Yes button and from error code 0.
     */
    private void onCancel() {
        String msg = "Oops! Payment of " + mCurrencySymbol + mAmount + " has been cancelled.";
        Intent mPostPaymentActivityIntent = new Intent(this, PostPaymentActivity.class);
        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
        mPostPaymentActivityIntent.putExtra("RESPONSE", "cancel");
        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol+mAmount);
        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "razorpay");

        startActivity(mPostPaymentActivityIntent);
        finish();
    }

    /**
     * Posts the payment id to the server's final checkout endpoint before moving on. onPreExecute
     * first updates the progress text on the UI thread.
     */
    private void onSuccess(final String paymentId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressText.setText("We have successfully received the payment. Now adding purchased items to your Library. Please wait...");
            }

            @Override
            protected String doInBackground(Void... params) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("paymentId", paymentId);
                try {
                    response = ApiClient.doPostRequest("rzp/checkout/final", inputMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(response.getStatusCode() == 200) {
                    return "true";
                } else  {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // PostPaymentActivity opens only after the server confirms the payment. Otherwise
                // only a toast is shown, and this activity is not finished.
                if (result.equals("true")) {
                    String msg = "Your payment for "+ mCurrencySymbol + String.valueOf(mAmount) + " is done!";

                    Intent mPostPaymentActivityIntent = new Intent(RazorPayActivity.this, PostPaymentActivity.class);
                    mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
                    mPostPaymentActivityIntent.putExtra("RESPONSE", "success");
                    mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
                    mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
                    mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol+String.valueOf(mAmount));
                    mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
                    mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
                    mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
                    mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "razorpay");

                    startActivity(mPostPaymentActivityIntent);
                    finish();
                } else{
                    Toast.makeText(RazorPayActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
