/*
 * Runs one Paytm checkout for the cart that the caller passes in through Intent extras, then hands
 * the outcome to PostPaymentActivity. onCreate generates an order id and starts a background task.
 * That task builds a pre-transaction record from the cart items, updates the user's profile if the
 * phone number changed, posts the record, and fetches a checksum hash. Only when every one of
 * those server calls succeeds does onPostExecute call onStartTransaction, which sends the same
 * order fields plus the hash to the Paytm SDK. Every SDK outcome that has a body ends in onSuccess
 * or onCancel; both forward the order details and close this screen.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields are filled once in onCreate and then read by the dialog, the SDK callbacks and the
 * background task, so they hold one order for the life of the screen.
 */
public class PaytmActivity extends AppCompatActivity {
    private Context mContext;
    private Double mAmount = 0.0;
    /**
     * Shared by the pre-transaction record, the checksum request, the SDK order and the result
     * intent, so all four refer to the same order.
     */
    private String mOrderId;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private Double mOfferDiscount = 0.0;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String paymentGateway;
    private TextView mProgressText;
    private String mCurrencySymbol = "";
    int error = 0;
    /**
     * These defaults are replaced by string resources in onCreate before anything reads them.
     */
    String Mid = "YOUR_PAYTM_MERCHANT_ID";
    String industryTypeId = "Retail108";
    String website = "EXAMPLEWAP";
    private ApplicationLevel mApp;
    /**
     * Written by the background task and read by onStartTransaction, which runs only after the
     * task has returned success.
     */
    private String mCheckSumHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mApp = ApplicationLevel.getInstance();
        mProgressText = (TextView) findViewById(R.id.progress_text);
        // Reads the merchant values from resources so the checksum request and the SDK order both
        // use the same configured strings.
        Mid = getResources().getString(R.string.mid);
        industryTypeId = getResources().getString(R.string.industry_type_id);
        website = getResources().getString(R.string.website);
        mContext = this;
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        Intent mIntent = getIntent();
        mEmail = mIntent.getStringExtra("EMAIL_ID");
        mPhone = mIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = mIntent.getStringExtra("NAME");
        mPromoCode = mIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = mIntent.getStringExtra("PROMO_CODE_ID");
        mOfferDiscount = mIntent.getDoubleExtra("PROMO_DISCOUNT", 0.0);
        mAmount = mIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
        paymentGateway = mIntent.getStringExtra("paymentGateway");
        // Generated once per activity instance, so recreating the activity starts a new order id.
        mOrderId = Utility.createOrderID();
        // Runs on the thread-pool executor, so the network calls stay off the main thread and do
        // not queue behind other serial AsyncTasks.
        new SavePreTransactionDetailOnServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // To set Analytics
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Paytm Payment Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Paytm Payment Screen");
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
    public void onBackPressed() {
        // Asks before leaving the payment. setCancelable(false) means only the two buttons close
        // the dialog: "Yes" reports a cancellation, and "No" dismisses the dialog and stays on
        // this screen.
        new AlertDialog.Builder(this)
                .setTitle("Cancel transaction")
                .setMessage("Do you really want to cancel the transaction?")
                .setCancelable(false)
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // String.valueOf on a Double always prints a decimal part. For example, a
                        // symbol of "₹" and an amount of 250 give "Oops! Payment of ₹250.0 has
                        // been cancelled."
                        String msg = "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                        onCancel(msg);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Must run after mCheckSumHash is set. It is called only from onPostExecute on a "success"
     * result, and it opens the Paytm payment UI with the order built here.
     */
    public void onStartTransaction() {
        // init paytm pg service

        PaytmPGService Service;
        // A package name containing "teststore" selects the staging service; any other value
        // selects production.
        if (getResources().getString(R.string.packageName).contains("teststore")) {
            Service = PaytmPGService.getStagingService();
        } else {
            Service = PaytmPGService.getProductionService();
        }


// Create the order object
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("MID", Mid);
        paramMap.put("INDUSTRY_TYPE_ID", industryTypeId);
        paramMap.put("WEBSITE", website);
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("REQUEST_TYPE", "DEFAULT");
        paramMap.put("CUST_ID", mApp.getUserId_2());
        paramMap.put("ORDER_ID", mOrderId);
        // Concatenating with "" formats the amount exactly as String.valueOf does in the checksum
        // request, for example "250.0", so the two amount strings match.
        paramMap.put("TXN_AMOUNT", "" + mAmount);
        paramMap.put("EMAIL", mEmail);
        paramMap.put("MOBILE_NO", mPhone);
        paramMap.put("CALLBACK_URL", "https://app.example/readerapi/validate/checksum");
        // The only key here that is not also sent to the checksum endpoint; it carries the hash
        // that the background task received.
        paramMap.put("CHECKSUMHASH", mCheckSumHash);
        PaytmOrder Order = new PaytmOrder(paramMap);


// Intialize the service with order
        Service.initialize(Order, null);


// Start payment transaction
        Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {


            @Override
            public void onTransactionResponse(Bundle inResponse) {
                // Only a RESPCODE of "01" counts as success; any other code goes to onCancel.
                if (inResponse.getString("RESPCODE").equalsIgnoreCase("01")) {
                    onSuccess();
                } else {
                    // Prefers the gateway's own message when it is present and non-empty, and
                    // otherwise uses the standard cancellation text.
                    if (inResponse.getString("RESPMSG") != null && inResponse.getString("RESPMSG").length() > 0) {
                        onCancel(inResponse.getString("RESPMSG"));
                    } else {
                        String msg = "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                        onCancel(msg);
                    }
                }
            }

            @Override
            public void networkNotAvailable() {
            }

            @Override
            public void clientAuthenticationFailed(String inErrorMessage) {
            }

            @Override
            public void someUIErrorOccurred(String inErrorMessage) {
            }

            @Override
            public void onErrorLoadingWebPage(int iniErrorCode,
                                              String inErrorMessage, String inFailingUrl) {
            }

            @Override
            public void onBackPressedCancelTransaction() {
                // Reached when the user backs out of the SDK's own payment screen, and handled the
                // same way as "Yes" in this activity's back dialog.
                String msg = "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                onCancel(msg);
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                // Shows a toast first, then forwards the generic cancellation message rather than
                // inErrorMessage.
                Toast.makeText(getBaseContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                String msg = "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                onCancel(msg);
            }

        });
    }

    /**
     * Sends RESPONSE "cancel" with the given message and the same order, promo and contact extras
     * that onSuccess sends, so PostPaymentActivity receives one extras layout for both outcomes.
     */
    private void onCancel(String msg) {
        Intent mPostPaymentActivityIntent = new Intent(this, PostPaymentActivity.class);
        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
        mPostPaymentActivityIntent.putExtra("RESPONSE", "cancel");
        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        // A display string made from the symbol and the amount, for example "₹250.0".
        // TOTAL_PAYABLE_AMOUNT carries the raw double.
        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "paytm");
        startActivity(mPostPaymentActivityIntent);
        // Finishing here means that pressing back from PostPaymentActivity does not return to this
        // payment screen.
        finish();
    }

    /**
     * Mirrors onCancel but sets RESPONSE to "success" and uses a fixed confirmation message.
     */
    private void onSuccess() {
        String msg = "Your payment for " + mCurrencySymbol + mAmount + " is done!";
        Intent mPostPaymentActivityIntent = new Intent(this, PostPaymentActivity.class);
        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
        mPostPaymentActivityIntent.putExtra("RESPONSE", "success");
        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "paytm");
        startActivity(mPostPaymentActivityIntent);
        finish();
    }

    /**
     * Returns "success" only when every step completes with status 200; any other status, a
     * session error text, or an exception gives "failure".
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected String doInBackground(Void... params) {
            JSONObject preTransaction = new JSONObject();
            Map<String, String> inputMap = new HashMap<>();
            JSONArray itemsArray = new JSONArray();
            try {
                // A single cart item with a null or empty item JSON makes the whole order fail
                // before any record is posted.
                for (ShoppingCartOrderEntity orderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (orderEntity.getItemJsonObject() != null && orderEntity.getItemJsonObject().length() > 0) {
                        // Package items are expanded with two GET calls: the "books" result is
                        // attached first, then the "assessments" result. A non-200 status on
                        // either call ends the task with failure.
                        if (orderEntity.getItemType().equals("packages")) {
                            response = ApiClient.doGetRequest("/packages/" + orderEntity.getItemId() + "/books", inputMap);
                            if (response.getStatusCode() == 200) {
                                // The server can return these texts with status 200, so they are
                                // checked before the body is parsed as JSON.
                                if (response.getResponse().toString().equals("Session time out") || response.getResponse().toString().equals("Auth token do not match")) {
                                    return "failure";
                                }
                                JSONObject data = new JSONObject(response.getResponse());
                                JSONArray jsonArray = data.getJSONArray("data");
                                // Builds a new JSONObject from the item's stored string, so adding
                                // "books" and "assessments" here does not change the cart entity
                                // itself.
                                JSONObject obj = new JSONObject(orderEntity.getItemJsonObject());
                                obj.put("books", jsonArray);
                                response = ApiClient.doGetRequest("/packages/" + orderEntity.getItemId() + "/assessments", inputMap);
                                if (response.getStatusCode() == 200) {
                                    data = new JSONObject(response.getResponse());
                                    jsonArray = data.getJSONArray("data");
                                    obj.put("assessments", jsonArray);
                                    itemsArray.put(obj);
                                } else {
                                    return "failure";
                                }
                            } else {
                                return "failure";
                            }
                        } else {
                            // Non-package items are copied into the record unchanged.
                            JSONObject obj = new JSONObject(orderEntity.getItemJsonObject());
                            itemsArray.put(obj);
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
                // Creating fake entries
                preTransaction.put("PAYMENTMODE", "NA");
                preTransaction.put("TXNID", "NA");
                preTransaction.put("RESPCODE", "123456");
                preTransaction.put("RESPMSG", "Initiated Payment");
                preTransaction.put("CHANNELID", "WAP");
                // The amount is stored here as a number. The promo branch below stores amounts as
                // strings.
                preTransaction.put("TXNAMOUNT", mAmount);
                preTransaction.put("paymentGateway", paymentGateway);
                // The pattern gives a 24-hour timestamp in the device's default time zone, with no
                // zone marker.
                java.text.DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = date.format(new Date());
                preTransaction.put("TXNDATE", currentDateandTime);
                preTransaction.put("orgId", mApp.getOrgId());
                preTransaction.put("userId", mApp.getUserId_2());
                preTransaction.put("isOrderProcessed", false);
                // A null PROMO_CODE extra makes length() throw; the catch below then turns that
                // into failure.
                if (mPromoCode.length() > 0) {
                    preTransaction.put("promocode", mPromoCode);
                    preTransaction.put("promocodeId", mPromoCodeId);
                    preTransaction.put("promoDiscount", mOfferDiscount.toString());
                    preTransaction.put("totalWOPromo", mAmount.toString());
                }

                SessionUtility session = SessionUtility.getInstance(mContext);
                // The profile is updated only when the entered phone differs from the saved user's
                // phone. On success, the local session copy gets the same phone and first name so
                // the next checkout skips this call.
                if (!session.getUserInfoByStringKey("phone").equals(mPhone)) {
                    JSONObject userData = new JSONObject();
                    userData.put("phone", mPhone);
                    userData.put("fname", mFirstName);
                    inputMap.put("userData", userData.toString());
                    response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", inputMap);
                    if (response.getStatusCode() == 200) {
                        JSONObject userData1 = new JSONObject(session.getUser());
                        userData1.put("phone", mPhone);
                        userData1.put("fname", mFirstName);
                        session.saveUserInPrefs(userData1.toString());
                    }
                } else {
                    // With no profile call made, this is the status carried into the check below;
                    // it marks the step as passed.
                    response.setStatusCode(200);
                }
                if (response.getStatusCode() == 200) {
                    // Clears the profile-call result and its inputs so that only the
                    // pretransactions response decides the next branch.
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    inputMap.clear();
                    inputMap.put("transaction", preTransaction.toString());
                    response = ApiClient.doPostRequest("/pretransactions", inputMap);
                    if (response.getStatusCode() == 200) {
                        inputMap.clear();
                        // These keys and values match paramMap in onStartTransaction, apart from
                        // CHECKSUMHASH. The amount string is built from mAmount in the same way.
                        inputMap.put("MID", Mid);
                        inputMap.put("INDUSTRY_TYPE_ID", industryTypeId);
                        inputMap.put("WEBSITE", website);
                        inputMap.put("CHANNEL_ID", "WAP");
                        inputMap.put("REQUEST_TYPE", "DEFAULT");
                        inputMap.put("ORDER_ID", mOrderId);
                        inputMap.put("CUST_ID", mApp.getUserId_2());
                        inputMap.put("TXN_AMOUNT", "" + String.valueOf(mAmount));
                        inputMap.put("EMAIL", mEmail);
                        inputMap.put("MOBILE_NO", mPhone);
                        inputMap.put("CALLBACK_URL", "https://app.example/readerapi/validate/checksum");
                        response = ApiClient.doPaytmPostRequest("generate/checksum", inputMap);
                        if (response.getStatusCode() == 200) {
                            JSONObject obj1 = new JSONObject(response.getResponse());
                            // Stored on the background thread. It is read only in onPostExecute's
                            // path, on the main thread, after doInBackground has returned.
                            mCheckSumHash = obj1.getString("CHECKSUMHASH");
                            return "success";
                        } else {
                            return "failure";
                        }
                    } else {
                        return "failure";
                    }
                } else {
                    return "failure";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "failure";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Failure shows the generic error and closes the screen without opening
            // PostPaymentActivity, so the Paytm UI is never started for this order.
            if (result.equals("success")) {
                onStartTransaction();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
