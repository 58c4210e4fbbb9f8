/*
 * Lets the user redeem an access code: a button click checks the entered text and the network,
 * then a background task posts the code to the server and turns the JSON reply into a message.
 * That message is shown in a non-cancelable dialog once the task finishes on the UI thread. A
 * success flag, set by the task and read by the dialog's Ok button, decides whether the user goes
 * to a fresh home screen or stays here. The apply button stays disabled from the click until the
 * reply is handled, so only one code is in flight at a time.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponActivity extends AppCompatActivity {
    Button mApplyCouponBtn;
    EditText enterCouponEditText;
    View mCouponContainer;
    AlertDialog.Builder alertDialogBuilder;
    /**
     * Set to true by the background task only when the reply counts as success; the dialog's Ok
     * handler reads it and resets it to false before leaving for the home screen.
     */
    private boolean isCoupanSuccessfull = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        mCouponContainer = findViewById(R.id.coupom_container);
        enterCouponEditText = (EditText) findViewById(R.id.redeemCoupanEditText);
        mApplyCouponBtn = (Button) findViewById(R.id.applyCouponButton);
        mApplyCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = enterCouponEditText.getText().toString();
                // An empty field shows a prompt instead of sending a request; whitespace-only text
                // still counts as a code and is sent.
                if (code.length() > 0) {
                    if(Utility.isInternetConnected(RedeemCouponActivity.this)) {
                        // Disabled before the task starts so repeated taps cannot post the same
                        // code twice; onPostExecute enables it again whatever the outcome.
                        mApplyCouponBtn.setEnabled(false);
                        applyCoupon(code);
                    }else{
                        Toast.makeText(RedeemCouponActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(RedeemCouponActivity.this, "Please enter access code.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Redeem Coupon Screen");
        }
    }

    /**
     * Returns true without inflating anything, so the action bar gets an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new task is built for each call and captures the code as final; the request runs on a
     * worker thread and every view change happens in onPostExecute on the main thread.
     */
    private void applyCoupon(final String code) {

        AsyncTask<Void, Void, String> applyCoupon = new AsyncTask<Void, Void, String>() {
            String res = "";
            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                mApplyCouponBtn.setPressed(true);

            }
            @Override
            protected String doInBackground(Void... voids) {
                String url = "";
                // Default kept when the POST throws: an empty body with the null status code,
                // which the JSON parse below rejects.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                url = "v1/coupans/code";
                // Sent as the single form field "code"; the reply's status code is never checked,
                // only its JSON body.
                inputMap.put("code", code);

                try {
                    response = ApiClient.doPostRequest(url, inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(response.getResponse());
                    // Any value other than the string "false" counts as success. A missing key or
                    // an unparsable body, including the empty default left by a failed request,
                    // shows a generic failure message.
                    if (obj.getString("response").equals("false")) {
                        // On a "false" response the server's "error" text becomes the message; a
                        // reply without "error" falls into the catch below.
                        res = obj.getString("error");
                    } else {
                        res = "Congratulations. Access code applied successfully.";
                        isCoupanSuccessfull = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    res = "Unable to apply access code. Please try again.";
                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Hides the soft keyboard from whichever view holds focus, then empties the field
                // so the next attempt starts blank.
                View view = RedeemCouponActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) RedeemCouponActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                enterCouponEditText.setText("");
                enterCouponEditText.clearFocus();
                mApplyCouponBtn.setPressed(false);
                mApplyCouponBtn.setEnabled(true);
                // setCancelable(false) leaves the Ok button as the only way to dismiss the dialog,
                // so the success branch always runs after a successful redeem.
                alertDialogBuilder = new AlertDialog.Builder(RedeemCouponActivity.this)
                        .setTitle("")
                        .setMessage(result)
                        .setCancelable(false)
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(isCoupanSuccessfull){
                                    isCoupanSuccessfull = false;
                                    Intent mHomeScreenIntent = new Intent(RedeemCouponActivity.this, HomeScreenActivity.class);
                                    // CLEAR_TASK together with NEW_TASK clears the activity stack,
                                    // so pressing back on the home screen does not return here.
                                    mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The organization flag picks which home tab opens: "My
                                    // Courses" when storeCourses is true, otherwise "My eBooks".
                                    if(SessionUtility.getInstance(RedeemCouponActivity.this)
                                            .getBooleanFromOrgByTag("storeCourses")){
                                        mHomeScreenIntent.putExtra("GO_TO_TAB", "My Courses");
                                    }else{
                                        mHomeScreenIntent.putExtra("GO_TO_TAB", "My eBooks");
                                    }
                                    dialog.dismiss();
                                    RedeemCouponActivity.this.finish();
                                    RedeemCouponActivity.this.startActivity(mHomeScreenIntent);
                                }else{
                                    dialog.dismiss();
                                }
                            }
                        });
                // A dialog needs a live window, so none is shown once the activity is finishing.
                if (!isFinishing()) {
                    alertDialogBuilder.show();
                }

            }
        };
        applyCoupon.execute(null, null, null);


    }
}
