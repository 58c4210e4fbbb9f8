/*
 * Runs the account sign-up screen. It collects email, password and confirmation, plus extra
 * profile fields that are built at runtime from the stored organization JSON. It validates them on
 * the UI thread, then starts UserSignUpTask, which posts the new user, logs in with the same
 * credentials, saves the session and fetches the stored user record. onPostExecute then routes to
 * billing, back to the caller or to the home screen. The `user` JSON object is shared state: the
 * click handler fills it with custom fields, and the background task adds credentials and role
 * before sending it.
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
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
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
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSignUpActivity extends AppCompatActivity {
    /**
     * Context for alert dialogs and intents; doInBackground also passes it to the session
     * download-list sync.
     */
    public Activity mActivity;
    private SessionUtility mSession;
    ApplicationLevel mApp;
    private EditText mPassword;
    private EditText mEmail;
    private EditText mConfirmPassword;
    private UserSignUpTask mUserSignUpTask;
    /**
     * Read with getStringExtra, so it is null when the extra is absent; later checks use
     * "true".equals, which accepts null, and it is forwarded unchanged to the login screen.
     */
    private String mIsCartReady;
    /**
     * Stays false unless the launching intent carries BOOK_ENTITY_FLAG; when true, a successful
     * sign-up just finishes this screen.
     */
    private boolean mBookEntityFlag;
    /**
     * Set true only when at least one profile field marked isPartOfSignup was inflated; it gates
     * the second validation pass in the sign-up click handler.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * Created lazily by the task's onPreExecute and reused on later runs; onPostExecute and
     * onDestroy both dismiss it if it is showing.
     */
    public ProgressDialog progressDialog;
    private LinearLayout mInnerContainer;
    /**
     * Built in onCreate from the organization alias and read later by the two clickable spans.
     */
    String termsOfUseUrl = "", privacyPolicyUrl = "";
    /**
     * Sign-up payload built in two steps: custom fields are put on the UI thread, then
     * doInBackground adds password, email, type and role. The same object persists across clicks,
     * so a repeated put replaces the value under that key.
     */
    JSONObject user = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();
        }
        mActivity = this;
        mSession = SessionUtility.getInstance(getApplicationContext());
        mApp = ApplicationLevel.getInstance();
        mIsCartReady = getIntent().getStringExtra("IS_CART_READY");

        if (getIntent().hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        setContentView(R.layout.activity_user_sign_up);

        mPassword = (EditText) findViewById(R.id.signupPassword);
        mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        mEmail = (EditText) findViewById(R.id.signupUserName);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);
        TextView termsOfUseTextView = (TextView) findViewById(R.id.terms_of_use);

        Button signupButton = (Button) findViewById(R.id.signupButton);
        Button signInButton = (Button) findViewById(R.id.alreadyUserButton);


        // Prefills the email box below, but only when a non-empty address is returned.
        String mRegisteredEmailId = Utility.getRegisteredEmailId(this);


        String alias = mSession.getOrganizationInfoByString("alias");
        termsOfUseUrl = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/"+ alias + "/termsofuse.html";
        privacyPolicyUrl = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/"+ alias + "/privacypolicy.html";

        // The span offsets below are hard-coded against this exact sentence. "Terms" begins at
        // index 32, and "Privacy Policy" runs from 49 to the end at 63, so any change to the text
        // means recomputing them.
        SpannableString SpanString = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");

        ClickableSpan teremsAndCondition = new ClickableSpan() {

            @Override

            public void onClick(View textView) {
                Intent mIntent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                mIntent.putExtra("TITLE", "Terms of use");
                mIntent.putExtra("URL", termsOfUseUrl);
                startActivity(mIntent);
            }


        };
        ClickableSpan privacy = new ClickableSpan() {

            @Override

            public void onClick(View textView) {
                Intent mIntent = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                mIntent.putExtra("TITLE", "Privacy Policy");
                mIntent.putExtra("URL", privacyPolicyUrl);
                startActivity(mIntent);
            }


        };


        // Each link gets three spans over the same range: click handling, blue colour and
        // underline.
        SpanString.setSpan(teremsAndCondition, 32, 45, 0);

        SpanString.setSpan(privacy, 49, 63, 0);
        SpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        SpanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);
        SpanString.setSpan(new UnderlineSpan(), 32, 45, 0);
        SpanString.setSpan(new UnderlineSpan(), 49, 63, 0);

        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());

        termsOfUseTextView.setText(SpanString, TextView.BufferType.SPANNABLE);
        termsOfUseTextView.setSelected(true);

        if (mRegisteredEmailId.length() > 0) {
            mEmail.setText(mRegisteredEmailId);
        }

       // dynamic view edit text view
        try {
            // The organization JSON's "response" object may list userProfileFields. Each entry
            // with isPartOfSignup true becomes an extra EditText in the inner container.
            JSONObject jsonObj = new JSONObject(mSession.getOrganization()).getJSONObject("response");
            if (jsonObj.has("userProfileFields")) {
                LayoutInflater inflaterEdit = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userArray = null;
                userArray = jsonObj.getJSONArray("userProfileFields");
                // One LayoutParams instance is shared by every inflated field: width comes from an
                // integer resource, height is 40, and there is a 10 bottom margin.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Utility.pixelsToDip(this, getResources().getInteger(R.integer.login_screen_editbox_width)), Utility.pixelsToDip(this, 40));
                lparams.setMargins(0, 0, 0, 10);
                for (byte b = 0; b < userArray.length(); b++) {
                    JSONObject obj = userArray.getJSONObject(b);
                    if (obj.optBoolean("isPartOfSignup", false)) {
                        mCustomFieldFlag = true;
                        EditText viewEdit = (EditText) inflaterEdit.inflate(R.layout.dynamic_edit_text, null);
                        viewEdit.setLayoutParams(lparams);
                        // The tag is the field's JSON key. The click handler finds the view again
                        // with findViewWithTag and uses the same key in the user payload.
                        viewEdit.setTag(obj.getString("key"));
                        // getBoolean and getString throw when the key is missing. The catch below
                        // then ends the loop, and fields already added stay on screen.
                        viewEdit.setEnabled(obj.getBoolean("isEditable"));
                        viewEdit.setHint(obj.getString("displayName"));
                        mInnerContainer.addView(viewEdit);
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        assert signupButton != null;
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each empty required box appends ", <name>". substring(1) then drops the leading
                // comma, so empty email and confirm give "Please enter" followed by " Email Id,
                // Confirm Password".
                String emailId = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                String cPassword = mConfirmPassword.getText().toString();
                String errorMessage = "";

                if (emailId.length() == 0) {
                    errorMessage += ", Email Id";
                }
                if (password.length() == 0) {
                    errorMessage += ", Password";
                }
                if (cPassword.length() == 0) {
                    errorMessage += ", Confirm Password";
                }
                if (errorMessage.length() != 0) {
                    errorMessage = "Please enter " + errorMessage.substring(1, errorMessage.length());
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else if (!password.equals(cPassword)) {
                    errorMessage = "Password and confirm-password are not same";
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else if (!Utility.isValidEmail(emailId)) {
                    errorMessage = "Invalid Email address!!!";
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else {
                    // Second pass over the same organization JSON. It reads each signup field's
                    // view by its key tag and copies non-empty text into `user`. errorMessage is
                    // still empty here because the first check passed.
                    if (mCustomFieldFlag) {
                        try {
                            JSONObject jsonObj = new JSONObject(mSession.getOrganization()).getJSONObject("response");
                            JSONArray userProfileItems = jsonObj.getJSONArray("userProfileFields");
                            for (byte b = 0; b < userProfileItems.length(); b++) {
                                JSONObject obj = userProfileItems.getJSONObject(b);
                                if (obj.optBoolean("isPartOfSignup", false)) {
                                    EditText view = (EditText) mInnerContainer.findViewWithTag(obj.getString("key"));
                                    if(view.getText().length()>0){
                                        user.put(obj.getString("key"),view.getText());
                                    }else{
                                        errorMessage += ", "+obj.getString("displayName");
                                    }
                                }
                            }
                            if (errorMessage.length() != 0) {
                                errorMessage = "Please enter " + errorMessage.substring(1, errorMessage.length());
                                Utility.alertdialog(mActivity, "Error", errorMessage);
                                // Returning here stops the task from starting when any custom
                                // field is blank.
                                return;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    System.out.println("user json = "+user.names());
                    mUserSignUpTask = new UserSignUpTask();

                    // From Honeycomb onward, executeOnExecutor uses the thread pool. params[0] is
                    // the email and params[1] the password in doInBackground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mUserSignUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailId, password);
                    } else {
                        mUserSignUpTask.execute(emailId, password);
                    }
                }

            }
        });

        assert signInButton != null;
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the cart and book flags so the login screen can route the user the same
                // way after login.
                Intent mLoginIntent = new Intent(mActivity, LoginScreenActivity.class);
                mLoginIntent.putExtra("IS_CART_READY", mIsCartReady);
                mLoginIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                startActivity(mLoginIntent);
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        // Get tracker.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName("User Sign up Screen");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Localytics tagging happens only when the utility reports it enabled.
        if(Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("User Sign up Screen");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so Google Analytics can track this activity's
        // visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running sign-up and dismisses the dialog so it is not left attached to a
        // destroyed activity window.
        if (mUserSignUpTask != null) {
            mUserSignUpTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class UserSignUpTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the body of a 400 response so onPostExecute can tell a duplicate account from
         * other errors.
         */
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
            // The dialog is built only once and cannot be cancelled by the user, so it stays up
            // until onPostExecute or onDestroy dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait while we prepare your account.");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }


        @Override
        protected String doInBackground(String... params) {

            // Starts with NULL_STATUS_CODE so that, if the request throws, neither the 200 nor the
            // 400 branch matches and the result is "failure".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<>();
            String orgId = "";
            String orgName = "";

            try {
                orgId = mSession.getOrganizationInfoByString("_id");
                orgName = mSession.getOrganizationInfoByString("alias") + "-";
                user.put("password", params[1]);
                user.put("email", orgName + params[0]);
                user.put("type", "external");
                user.put("role", "student");

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The whole user object goes as one JSON string under "user". SendEmail asks the
            // server side to send mail.
            inputMap.put("user", user.toString());
            inputMap.put("SendEmail", "true");
            mApp.setOrgId(orgId);
            GalridexLogger.info("Error", "signup orgId:" + orgId);
            try {
                response = ApiClient.doPostRequest("users", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Outcome of the create call: 200 continues to login, 400 returns "400" with the body
            // kept in msg, and anything else returns "failure".
            if (response.getStatusCode() == 200) {
                inputMap.clear();
                inputMap.put("email", orgName + params[0]);
                inputMap.put("password", params[1]);
                inputMap.put("app", "android");
                inputMap.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
                inputMap.put("model", mApp.getDeviceName());
                inputMap.put("osversion", mApp.getOsVersion());
                // pubId is sent only when an institute login publisher id is stored.
                if(mSession.getInstituteLoginPubId().length()>0)
                    inputMap.put("pubId", mSession.getInstituteLoginPubId());

                ServiceResponse responseNew = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                try {
                    responseNew = ApiClient.doPostRequest("login", inputMap);
                    // On a 200 login, the org id, user id and auth token go to the application
                    // object before the session is saved.
                    if (responseNew.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(responseNew.getResponse());
                        mApp.setOrgId(jsonObject.getString("_id"));
                        mApp.setUserId(jsonObject.getString("userId"));
                        mApp.setSessionId(jsonObject.getString("authToken"));
                        // Only one list is synced: downloaded books take precedence, and courses
                        // are used only when books are absent.
                        if (jsonObject.has("downloadedBooks")) {
                            mSession.saveBookDownloadCountJson(jsonObject.getJSONArray("downloadedBooks").toString());
                            mSession.syncDownloadBookListOnReLogin(mActivity, jsonObject.getString("userId"));

                        }else if(jsonObject.has("downloadedCourses")){
                            mSession.saveCourseDownloadCountJson(jsonObject.getJSONArray("downloadedCourses").toString());
                            mSession.syncDownloadCourseListOnReLogin(mActivity,jsonObject.getString("userId"));
                        }
                        // Phone falls back to an empty string. The other fields use getString, so
                        // a missing key throws and the outer catch turns the result into
                        // "failure".
                        mSession.createLoginSession(orgName + params[0], params[1], jsonObject.optString("phone", ""), jsonObject.getString("_id"), jsonObject.getString("name"), "", jsonObject.getString("type"),
                                "theme", jsonObject.getString("alias"), jsonObject.getString("userId"), jsonObject.getString("authToken"));

                        // The push id update runs only when a registration id exists, and its
                        // returned status is ignored.
                        if (SplashScreenActivity.regid.length() > 0) {
                            updatePushNotificationId(mSession.getPushNotificationId(), jsonObject.getString("userId"));
                        }
                        inputMap.clear();

                        // Fetches the full user record by the prefixed email. A 200 stores it and
                        // returns "200"; any other status returns "202", which onPostExecute shows
                        // as a generic error.
                        response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        inputMap.put("email", orgName + params[0]);

                        try {
                            response = ApiClient.doGetRequest("/user/get", inputMap);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (response.getStatusCode() == 200) {
                            JSONObject jsonObject1 = new JSONObject(response.getResponse());
                            mSession.saveUserInPrefs(jsonObject1.toString());
                            return "200";
                        } else {
                            return "202";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getStatusCode() == 400) {
                msg = response.getResponse();
                return "400";
            }
            return "failure";
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The comparison is by reference. It matches only because doInBackground returns these
            // same string literals, so a result built at runtime would not match.
            if (result == "200") {
                // Tells the home screen it was restarted when the utility flag is set.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                // Routing priority: a ready cart goes to billing details, then the book flag
                // simply finishes, otherwise home opens on the Store tab.
                if ("true".equals(mIsCartReady)) {
                    Intent billingDetailsActivity = new Intent(UserSignUpActivity.this, BillingDetailsActivity.class);
                    startActivity(billingDetailsActivity);
                    finish();
                } else if (mBookEntityFlag) {
                    finish();
                } else {
                    Intent homeintent = new Intent(UserSignUpActivity.this, HomeScreenActivity.class);
                    homeintent.putExtra("GO_TO_TAB", "Store");
                    startActivity(homeintent);
                    finish();
                }
            } else if(result == "400") {
                // A 400 whose body starts with "Account exists" is shown as a duplicate email; any
                // other 400 shows a network error.
                if(msg.startsWith("Account exists")){
                    Toast.makeText(UserSignUpActivity.this, "Email Id already exists.", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(UserSignUpActivity.this, "Network Error !", Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Covers "failure" and "202".
                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Posts to notification/<nId>/edit with the global registration id and a user id. The
     * application's second user id is used when non-empty, otherwise the passed userId. Returns
     * the status code as a string, e.g. "200", or the null status code if the request threw.
     */
    private String updatePushNotificationId(String nId, String userId) {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        Map<String, String> inputMap = new HashMap<>();
        JSONObject notificationData = new JSONObject();
        try {
            notificationData.put("androidNotificationId", SplashScreenActivity.regid);
            if (mApp.getUserId_2().length() > 0)
                notificationData.put("userId", mApp.getUserId_2());
            else
                notificationData.put("userId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        inputMap.put("updatedData", notificationData.toString());

        try {
            response = ApiClient.doPostRequest("notification/" + nId + "/edit", inputMap);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response.getStatusCode() + "";
    }
}
