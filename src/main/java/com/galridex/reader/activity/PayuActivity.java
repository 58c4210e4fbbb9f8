package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for the cart on the PayUmoney hosted payment page (gateway "payumoney"). The cart is first
 * saved on the server as a pre-transaction, then the server signs the payment fields
 * ("payum/checkout"; the merchant salt never reaches the app), and a WebView posts the signed form
 * to PayU. PayU sends its result to surl, furl or curl on the server, whose page calls back through
 * the "PayUMoney" JavaScript bridge. Cancel goes straight to PostPaymentActivity. Complete asks the
 * server for the order's status ("payum/checkout/status"), and only a "success" there, which the
 * server records after checking PayU's signed reply, counts as paid.
 */
public class PayuActivity extends AppCompatActivity {

    String merchant_key = "";
    String base_url = "";
    String action1 = "";
    WebView webView;
    Map<String, String> params;
    String productInfo = "";
    private Double mAmount = 0.0;
    private String mEmail = "", mPhone = "", mFirstName = "", mPromoCodeId = "", mPromoCode = "";
    private Double mOfferDiscount = 0.0;
    private String mCurrencySymbol = "";
    private String paymentGateway;
    private Context mContext;
    ApplicationLevel mApp;
    SessionUtility session;
    String mOrderId;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payu);
        webView = (WebView) findViewById(R.id.payu_web_view);

        mContext = this;
        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(mContext);
        merchant_key = getResources().getString(R.string.merchant_key);
        // base_url is PayU's address, ending with a slash; the signed form is posted to its
        // "_payment" entry point.
        base_url = getResources().getString(R.string.base_url);
        action1 = base_url + "_payment";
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

        // One order id per activity instance: it is PayU's txnid, the pre-transaction ORDERID and
        // the order whose status is asked for after the payment page.
        mOrderId = Utility.createOrderID();

        // productinfo names the cart items, e.g. "Book A, Book B". PayU takes at most 100
        // characters.
        StringBuilder itemNames = new StringBuilder();
        for (ShoppingCartOrderEntity orderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
            if (itemNames.length() > 0) {
                itemNames.append(", ");
            }
            itemNames.append(orderEntity.getItemName());
        }
        productInfo = itemNames.toString();
        productInfo = productInfo.length() > 100 ? productInfo.substring(0, 100) : productInfo;

        // The form fields, in the order they are posted. The hash is added once the server has
        // signed them.
        params = new LinkedHashMap<String, String>();
        params.put("key", merchant_key);
        params.put("txnid", mOrderId);
        params.put("amount", mAmount.toString());
        params.put("productinfo", productInfo);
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

        // The WebView stays blank until this task succeeds and proceedToPay loads the form.
        new SavePreTransactionDetailOnServer().execute();

        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("PayU Money Payment Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("PayU Money Payment Screen");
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
        // Yes goes straight to PostPaymentActivity with RESPONSE "cancel", with no server call.
        new AlertDialog.Builder(this).setTitle("Cancel transaction").setMessage("Do you really want to cancel the transaction?").setCancelable(false)
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResult("cancel", "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.");
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Configures the WebView and loads a local page that posts the signed fields to PayU at once.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void proceedToPay() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Load errors are ignored, as on the other payment pages.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                return;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // abort the load on any SSL error
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The server's result pages reach PayUJavaScriptInterface under the name "PayUMoney".
        webView.addJavascriptInterface(new PayUJavaScriptInterface(), "PayUMoney");

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>" + "<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">" + "</head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", TextUtils.htmlEncode(action1), "POST"));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Values sit inside single-quoted attributes, so they are HTML-encoded.
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />",
                    TextUtils.htmlEncode(entry.getKey()), TextUtils.htmlEncode(entry.getValue() == null ? "" : entry.getValue())));
        }
        sb.append("</form>Redirecting to payment gateway...</body></html>");

        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    /**
     * Bridge for the server's result pages. complete asks the server for this order's status; the
     * page's word alone never makes a payment count as paid. cancel ends as "cancel".
     */
    public class PayUJavaScriptInterface {

        @JavascriptInterface
        public void complete() {
            // Bridge calls arrive on a background thread; the task must start on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ProcessPostPayment().execute();
                }
            });
        }

        @JavascriptInterface
        public void cancel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResult("cancel", "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.");
                }
            });
        }
    }

    /**
     * Starts PostPaymentActivity with the given RESPONSE ("success", "failure" or "cancel") and
     * MESSAGE, and the details needed for a retry.
     */
    private void onResult(String result, String msg) {
        Intent mPostPaymentActivityIntent = new Intent(PayuActivity.this, PostPaymentActivity.class);
        mPostPaymentActivityIntent.putExtra("ORDER_ID", mOrderId);
        mPostPaymentActivityIntent.putExtra("RESPONSE", result);
        mPostPaymentActivityIntent.putExtra("MESSAGE", msg);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE", mPromoCode);
        mPostPaymentActivityIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        mPostPaymentActivityIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        mPostPaymentActivityIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        mPostPaymentActivityIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
        mPostPaymentActivityIntent.putExtra("EMAIL_ID", mEmail);
        mPostPaymentActivityIntent.putExtra("FIRST_NAME", mFirstName);
        mPostPaymentActivityIntent.putExtra("PHONE_NUMBER", mPhone);
        mPostPaymentActivityIntent.putExtra("PAYMENT_GATEWAY", "payumoney");
        startActivity(mPostPaymentActivityIntent);
        finish();
    }

    /**
     * The steps run in order, and each depends on the last succeeding: fetch package contents,
     * update the profile if the phone changed, post the pre-transaction, then have the server sign
     * the form fields. Any non-200 step, or any exception, yields "failure", and onPostExecute then
     * shows a toast and finishes the activity.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String hash = "";

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Initiating Payment...");
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            JSONObject preTransaction = new JSONObject();
            Map<String, String> inputMap = new HashMap<String, String>();
            JSONArray itemsArray = new JSONArray();

            try {
                for (ShoppingCartOrderEntity orderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (orderEntity.getItemJsonObject() != null && orderEntity.getItemJsonObject().length() > 0) {
                        if (orderEntity.getItemType().equals("packages")) {
                            // Package items are sent with their book and assessment lists added.
                            response = ApiClient.doGetRequest("/packages/" + orderEntity.getItemId() + "/books", inputMap);
                            if (response.getStatusCode() == 200) {
                                if (response.getResponse().equals("Session time out") || response.getResponse().equals("Auth token do not match")) {
                                    return "failure";
                                }
                                JSONArray jsonArray = new JSONObject(response.getResponse()).getJSONArray("data");
                                JSONObject obj = new JSONObject(orderEntity.getItemJsonObject());
                                obj.put("books", jsonArray);
                                response = ApiClient.doGetRequest("/packages/" + orderEntity.getItemId() + "/assessments", inputMap);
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
                    } else {
                        return "failure";
                    }
                }

                preTransaction.put("userEmail", mEmail);
                preTransaction.put("userPhone", mPhone);
                preTransaction.put("ORDERID", mOrderId);
                preTransaction.accumulate("items", itemsArray);
                preTransaction.put("PAYMENTMODE", "NA");
                preTransaction.put("TXNID", "NA");
                preTransaction.put("RESPCODE", "123456");
                preTransaction.put("RESPMSG", "Initiated Payment");
                preTransaction.put("CHANNELID", "WAP");
                preTransaction.put("TXNAMOUNT", mAmount);
                preTransaction.put("paymentGateway", paymentGateway);
                DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                preTransaction.put("TXNDATE", date.format(new Date()));
                preTransaction.put("orgId", mApp.getOrgId());
                preTransaction.put("userId", mApp.getUserId_2());
                preTransaction.put("isOrderProcessed", false);
                if (mPromoCode.length() > 0) {
                    preTransaction.put("promocode", mPromoCode);
                    preTransaction.put("promocodeId", mPromoCodeId);
                    preTransaction.put("promoDiscount", mOfferDiscount.toString());
                    preTransaction.put("totalWOPromo", mAmount.toString());
                }

                // The profile is updated only when the entered phone differs from the stored one.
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
                    response.setStatusCode(200);
                }

                if (response.getStatusCode() != 200) {
                    return "failure";
                }
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                inputMap.clear();
                inputMap.put("transaction", preTransaction.toString());
                response = ApiClient.doPostRequest("/pretransactions", inputMap);
                if (response.getStatusCode() != 200) {
                    return "failure";
                }

                // The server signs exactly the fields that are posted to PayU and answers
                // {"hash": "..."}.
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                inputMap.clear();
                inputMap.put("data", new JSONObject(params).toString());
                response = ApiClient.doPostRequest("payum/checkout", inputMap);
                if (response.getStatusCode() == 200) {
                    hash = new JSONObject(response.getResponse()).getString("hash");
                    return "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "failure";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("success")) {
                params.put("hash", hash);
                proceedToPay();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                PayuActivity.this.finish();
            }
        }
    }

    /**
     * Asks the server for the status of this order. The reply is {"status": ...}: "success",
     * "failure" or "cancel" lead to PostPaymentActivity; any other text (e.g. "pending") is shown
     * in a dialog, and Ok finishes without starting PostPaymentActivity. A failed request is a
     * "failure".
     */
    private class ProcessPostPayment extends AsyncTask<Void, Void, String> {

        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Processing...");
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {

            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("txnid", mOrderId);

            try {
                response = ApiClient.doPostRequest("payum/checkout/status", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    String status = new JSONObject(response.getResponse()).optString("status");
                    if (status.equalsIgnoreCase("success"))
                        return "success";
                    else if (status.equalsIgnoreCase("failure"))
                        return "failure";
                    else if (status.equalsIgnoreCase("cancel"))
                        return "cancel";
                    else
                        return status;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "failure";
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

            if (result.equals("success")) {
                onResult("success", "Your payment for " + mCurrencySymbol + String.valueOf(mAmount) + " is done!");
            } else if (result.equals("cancel")) {
                onResult("cancel", "Oops! Payment of " + mCurrencySymbol + String.valueOf(mAmount) + " has been cancelled.");
            } else if (result.equals("failure")) {
                onResult("failure", "Sorry, your payment for " + mCurrencySymbol + String.valueOf(mAmount) + " has failed.");
            } else {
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
