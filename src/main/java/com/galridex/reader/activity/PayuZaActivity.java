/*
 * Runs a checkout through an external hosted payment page shown in a WebView. onCreate reads the
 * buyer, promo and amount extras, makes an order id and starts SavePreTransactionDetailOnServer.
 * That task expands package items, posts the profile, gets a gateway reference from the backend
 * and records a pre-transaction; only when all of that succeeds does proceedToPay load a
 * self-submitting form carrying the reference. Page script reports back through the PayUZA bridge,
 * whose methods run ProcessPostPayment to confirm the outcome with the backend. Both tasks share
 * the progressDialog field, which is built on demand and set to null once dismissed.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuZaActivity extends AppCompatActivity {

    /**
     * Action of the form built in proceedToPay; the reference reaches it as a query parameter
     * because that form uses GET.
     */
    String base_url = "https://secure.payu.co.za/rpp.do";
    String action1 = "";
    int error = 0;
    String txnid = "";
    WebView webView;
    JSONObject productInfo;
    /**
     * Defaults apply only until onCreate reads the intent; getStringExtra returns null for a
     * missing extra, so the string fields below can end up null rather than empty.
     */
    private Double mAmount = 0.0;
    private String mEmail = "", mPhone = "", mFirstName = "", mPromoCodeId = "", mPromoCode = "";
    private Double mOfferDiscount = 0.0;
    private String mCurrencySymbol = "";
    /**
     * Copied unchanged into the pre-transaction record as paymentGateway.
     */
    private String paymentGateway;
    private Context mContext;
    ApplicationLevel mApp;
    SessionUtility session;
    /**
     * Generated once per activity instance and reused as the txnid payment identifier, the
     * pre-transaction ORDERID, the checkout orderId and the ORDER_ID extra, so all these records
     * share one key.
     */
    String mOrderId;
    /**
     * Shared by both AsyncTasks; null means no dialog exists, and each onPostExecute dismisses it
     * and nulls it so the next task builds its own with its own message.
     */
    private ProgressDialog progressDialog;

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is the whole content view and stays blank until proceedToPay loads the
        // redirect form.
        webView = new WebView(this);
        setContentView(webView);

        mContext = this;
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        Intent mIntent = getIntent();
        mEmail = mIntent.getStringExtra("EMAIL_ID");
        mPhone = mIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = mIntent.getStringExtra("NAME");
        mPromoCode = mIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = mIntent.getStringExtra("PROMO_CODE_ID");
        // Numeric extras fall back to 0.0 when absent, so a missing total shows as 0.0 in every
        // message built later.
        mOfferDiscount = mIntent.getDoubleExtra("PROMO_DISCOUNT", 0.0);
        mAmount = mIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
        paymentGateway = mIntent.getStringExtra("paymentGateway");

        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(mContext);

        // Created before any network call so the pre-transaction, the checkout request and the
        // result screen all refer to the same order.
        mOrderId = Utility.createOrderID();

        // Builds one payment part per cart item plus one txnid identifier; an eBook named "Tom &
        // Jerry" with subtotal 50 becomes name "Tom  Jerry" (the ampersand removed, both spaces
        // kept), description "book", value 50, isRequired "true".
        productInfo = new JSONObject();
        JSONArray paymentParts = new JSONArray();
        try {
            for (ShoppingCartOrderEntity orderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
                JSONObject paymentPart = new JSONObject();
                paymentPart.accumulate("name", orderEntity.getItemName().replaceAll("&","")); // strip ampersands from name
                // Item types other than eBooks, assessments and packages get no description key at
                // all.
                if (orderEntity.getItemType().equals("eBooks")) {
                    paymentPart.accumulate("description", "book");
                } else if (orderEntity.getItemType().equals("assessments")) {
                    paymentPart.accumulate("description", "assessment");
                } else if (orderEntity.getItemType().equals("packages")) {
                    paymentPart.accumulate("description", "package");
                }
                paymentPart.accumulate("value", orderEntity.getSubTotal());
                paymentPart.accumulate("isRequired", "true");
                paymentPart.accumulate("settlementEvent", "EmailConfirmation");
                paymentParts.put(paymentPart);
            }
            productInfo.accumulate("paymentParts", paymentParts);
            JSONArray paymentIdentifiers = new JSONArray();
            JSONObject paymentIdentifier = new JSONObject();
            paymentIdentifier.accumulate("field", "txnid");
            paymentIdentifier.accumulate("value", mOrderId);
            paymentIdentifiers.put(paymentIdentifier);
            productInfo.accumulate("paymentIdentifiers", paymentIdentifiers);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts the whole chain; the WebView loads nothing until this task reports success.
        new SavePreTransactionDetailOnServer().execute();

        // Sends one screen-view hit through the tracker held by the application object.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Payment Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Localytics tagging happens only when the Utility check allows it, and again on every
        // resume.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Pay U-ZA Payment Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees this screen's visible span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // The back key never leaves at once; the dialog cannot be dismissed by touch or back, so
        // the user must choose. Yes is handled only on the device, with no call to the backend
        // cancel endpoint.
        new AlertDialog.Builder(this).setTitle("Cancel transaction").setMessage("Do you really want to cancel the transaction?").setCancelable(false)
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // String.valueOf on the Double gives its plain form, so 150 appears as
                        // "150.0" after the currency symbol.
                        String msg = "Oops! Payment of" + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                        Intent mPostPaymentActivityIntent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
                        mPostPaymentActivityIntent.putExtra("RESPONSE", "cancel");
                        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
                        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
                        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                        // SUB_TOTAL is a display string (symbol plus amount), while
                        // TOTAL_PAYABLE_AMOUNT carries the raw double.
                        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
                        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
                        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
                        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "payuza");
                        startActivity(mPostPaymentActivityIntent);
                        // Finishing removes the payment page, so going back from
                        // PostPaymentActivity does not return here.
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "NewApi"})
    private void proceedToPay(String referenceId) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default implementation returns false, so the WebView itself loads every
                // navigation, including the gateway's own redirects.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // this will ignore the Error
                return;
            }

            // Any certificate problem cancels the load instead of proceeding, leaving the page
            // wherever it stopped.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // abort the load on any SSL error
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is needed both for the body onload submit and for gateway pages to call the
        // bridge object.
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script sees this object as PayUZA; only its methods marked @JavascriptInterface can
        // be called from the page.
        webView.addJavascriptInterface(new PayUJavaScriptInterface(), "PayUZA");

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>" + "<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "</head>");
        // The onload handler submits the form as soon as the page loads, so the user only briefly
        // sees the redirect text.
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", base_url, "GET"));
        // htmlEncode escapes quotes, angle brackets and ampersands, so a reference containing a
        // quote cannot end the value attribute early.
        sb.append(String.format("<input name='PayUReference' type='hidden' value='%s' />", TextUtils.htmlEncode(referenceId)));
        sb.append("</form>Redirecting to payment gateway...</body></html>");

        // Remote WebView debugging is switched on only for debuggable builds on API 19 or later,
        // the level where setWebContentsDebuggingEnabled exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // With a null base URL the page has no origin of its own; the form action is absolute, so
        // submission still reaches the gateway.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    /**
     * Each bridge method starts ProcessPostPayment with a type that becomes the last path segment
     * of the backend call, "final" or "cancel", passing the reference the page supplies.
     */
    public class PayUJavaScriptInterface {

        @JavascriptInterface
        public void complete(String payuReferenceId) {
            new ProcessPostPayment("final").execute(payuReferenceId);
        }

        @JavascriptInterface
        public void cancel(String payuReferenceId) {
            new ProcessPostPayment("cancel").execute(payuReferenceId);
        }
    }

    /**
     * Runs four backend steps in order (package expansion, profile update, checkout,
     * pre-transaction save), and any failed step ends the chain with "failure".
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        /**
         * Reused for each request in turn and reset to this placeholder between steps, so each
         * status check reads only the latest call.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        /**
         * Set from the checkout body on the background thread and read in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        String refferenceId = "";

        @Override
        protected void onPreExecute() {

            // A dialog left by an earlier task is reused as it is, keeping its earlier message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Initiating Payment...");
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            String s;

            JSONObject preTransaction = new JSONObject();
            Map<String, String> inputMap = new HashMap<String, String>();
            JSONArray itemsArray = new JSONArray();

            try {
                // Each package is expanded by two GETs; a cart holding an eBook and package 42
                // calls packages/42/books then packages/42/assessments and stores both data arrays
                // on the package's JSON, while the eBook JSON is copied as is.
                for (ShoppingCartOrderEntity orderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (orderEntity.getItemType().equals("packages")) {
                        response = ApiClient.doGetRequest("packages/" + orderEntity.getItemId() + "/books", inputMap);
                        // Only the books call also rejects the auth-mismatch body; a failure here
                        // returns before the profile or checkout requests are made.
                        if (response.getStatusCode() == 200 && !response.getResponse().toString().equals("Auth token do not match")) {
                            JSONArray jsonArray = new JSONObject(response.getResponse()).getJSONArray("data");
                            JSONObject obj = new JSONObject(orderEntity.getItemJsonObject());
                            obj.put("books", jsonArray);
                            response = ApiClient.doGetRequest("packages/" + orderEntity.getItemId() + "/assessments", inputMap);
                            if (response.getStatusCode() == 200) {
                                jsonArray = new JSONObject(response.getResponse()).getJSONArray("data");
                                obj.put("assessments", jsonArray);
                                itemsArray.put(obj);
                            } else {
                                return "failure";
                            }
                        } else {
                            return "failure";
                        }
                    } else {
                        itemsArray.put(new JSONObject(orderEntity.getItemJsonObject()));
                    }
                }

                preTransaction.put("userEmail", "payuza");
                preTransaction.put("userEmail", mEmail);
                preTransaction.put("ORDERID", mOrderId);
                // accumulate on a key that is not yet set simply stores the array.
                preTransaction.accumulate("items", itemsArray);
                preTransaction.put("PAYMENTMODE", "NA");
                preTransaction.put("RESPCODE", "123456");
                preTransaction.put("RESPMSG", "Initiated Payment");
                preTransaction.put("CHANNELID", "WAP");
                // TXNAMOUNT is stored as a number here, while checkout later sends totalAmount as
                // a string.
                preTransaction.put("TXNAMOUNT", mAmount);
                preTransaction.put("paymentGateway", paymentGateway);

                // Formats the device's local time with the pattern shown.
                DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                preTransaction.put("TXNDATE", date.format(new Date()));
                preTransaction.put("orgId", mApp.getOrgId());
                preTransaction.put("userId", mApp.getUserId_2());
                preTransaction.put("userPhone", mPhone);
                preTransaction.put("isOrderProcessed", false);
                // Promo fields are written only for a non-empty code, and the discount and total
                // are sent as strings.
                if (mPromoCode.length() > 0) {
                    preTransaction.put("promocode", mPromoCode);
                    preTransaction.put("promocodeId", mPromoCodeId);
                    preTransaction.put("promoDiscount", mOfferDiscount.toString());
                    preTransaction.put("totalWOPromo", mAmount.toString());
                }

                JSONObject userData = new JSONObject();
                userData.put("phone", mPhone);
                userData.put("fname", mFirstName);
                inputMap.put("userData", userData.toString());
                // Sends phone and first name as a JSON string under userData; a status other than
                // 200 here ends the task with "failure" before checkout is requested.
                response = ApiClient.doPostRequest("users/" + mApp.getUserId_2() + "/profile", inputMap);

                // The local copy of the user gets the phone and name only when the profile post
                // succeeds.
                if (response.getStatusCode() == 200) {
                    // Merges the new phone and name into the stored user JSON and saves it back to
                    // preferences.
                    JSONObject userData1 = new JSONObject(session.getUser());
                    userData1.put("phone", mPhone);
                    userData1.put("fname", mFirstName);
                    session.saveUserInPrefs(userData1.toString());
                }

                // The same profile status gates the checkout request.
                if (response.getStatusCode() == 200) {
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    inputMap.clear();

                    JSONObject data = new JSONObject();
                    data.put("alias", session.getOrganizationInfoByString("alias"));
                    data.put("fname", mFirstName);
                    data.put("email", mEmail);
                    data.put("mobile", mPhone);
                    data.put("isMobile", "true");
                    data.put("orderId", mOrderId);
                    data.put("orgId", mApp.getOrgId());
                    data.put("totalAmount", mAmount.toString());
                    inputMap.put("data", data.toString());

                    // The whole response body, not parsed, is taken as the gateway reference that
                    // proceedToPay posts to the payment page.
                    response = ApiClient.doPostRequest("payuza/checkout", inputMap);

                    if (response.getStatusCode() == 200) {
                        refferenceId = response.getResponse();
                        response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        inputMap.clear();

                        // The pre-transaction carries the PayU reference as its TXNID.
                        preTransaction.put("TXNID", refferenceId);
                        inputMap.put("transaction", preTransaction.toString());
                        response = ApiClient.doPostRequest("pretransactions", inputMap);
                        if (response.getStatusCode() == 200) {
                            s = "success";
                        } else {
                            s = "failure";
                        }
                    } else {
                        s = "failure";
                    }

                } else {
                    s = "failure";
                }
            } catch (Exception e) {
                e.printStackTrace();
                s = "failure";
            }

            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Clearing the field makes ProcessPostPayment build a fresh dialog with its
            // "Processing..." message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Success loads the redirect form; any other result shows a toast and closes the
            // screen without opening PostPaymentActivity.
            if (result.equals("success")) {
                proceedToPay(refferenceId);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                PayuZaActivity.this.finish();
            }
        }
    }

    /**
     * Confirms with the backend what the gateway page reported; type selects the endpoint and how
     * the reply is read.
     */
    private class ProcessPostPayment extends AsyncTask<String, Void, String> {

        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String type = "";

        public ProcessPostPayment(String type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Processing...");
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            Map<String, String> inputMap = new HashMap<String, String>();
            JSONObject jsonObj = new JSONObject();

            try {

                jsonObj.put("alias", session.getOrganizationInfoByString("alias"));
                jsonObj.put("orgId", mApp.getOrgId());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            inputMap.put("data", jsonObj.toString());
            // params[0] is the reference passed in by page script through the bridge.
            inputMap.put("payuReference", params[0]);

            try {
                response = ApiClient.doPostRequest("payuza/checkout/" + type, inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                // Only a successful flag plus state SUCCESSFUL gives "success", and the flag plus
                // FAILED gives "failure"; anything else returns the raw state, so successful false
                // with state PENDING returns "PENDING", and a missing state returns an empty
                // string.
                if (type.equals("final")) {
                    try {
                        JSONObject obj = new JSONObject(response.getResponse());
                        if (obj.optBoolean("successful", false) && obj.optString("transactionState").equalsIgnoreCase("SUCCESSFUL"))
                            return "success";
                        else if (obj.optBoolean("successful", false) && obj.optString("transactionState").equalsIgnoreCase("FAILED"))
                            return "failure";
                        else
                            return obj.optString("transactionState");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "failure";
                    }
                } else {
                    // For a cancel request any 200 reply means "cancel"; the body is not read.
                    return "cancel";
                }
            } else {
                return "failure";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The three known results each open PostPaymentActivity with RESPONSE equal to the
            // result and a matching message, then finish.
            if (result.equals("success")) {
                String msg = "Your payment for " + mCurrencySymbol + String.valueOf(mAmount) + " is done!";
                Intent mPostPaymentActivityIntent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
                mPostPaymentActivityIntent.putExtra("RESPONSE", "success");
                mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
                mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
                mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
                mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "payuza");
                startActivity(mPostPaymentActivityIntent);
                finish();
            } else if (result.equals("cancel")) {
                String msg = "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.";
                Intent mPostPaymentActivityIntent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
                mPostPaymentActivityIntent.putExtra("RESPONSE", "cancel");
                mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
                mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
                mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
                mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "payuza");
                startActivity(mPostPaymentActivityIntent);
                finish();
            } else if (result.equals("failure")) {
                String msg = "Sorry, your payment for " + mCurrencySymbol + String.valueOf(mAmount) + " has failed.";
                Intent mPostPaymentActivityIntent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
                mPostPaymentActivityIntent.putExtra("RESPONSE", "failure");
                mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
                mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
                mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
                mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
                mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "payuza");
                startActivity(mPostPaymentActivityIntent);
                finish();
            } else {
                // Any other result, such as a raw transaction state, becomes the dialog title;
                // pressing Ok closes this screen without opening PostPaymentActivity.
                new AlertDialog.Builder(mContext).setTitle(result).setMessage("You will be notified, once payment status changes.").setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
            }
        }
    }
}
