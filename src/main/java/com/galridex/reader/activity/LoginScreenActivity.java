/*
 * Shows a login form, checks the entered identifier and password, and signs the user in on a
 * background task. The task posts the credentials to the "login" endpoint, stores the returned ids
 * and token in the application object and the session, then fetches the full user record before
 * this screen is left. Organization JSON from the session decides whether sign-up is offered,
 * which home tab opens, and whether an alternate login identifier is accepted instead of an email.
 * A second background task looks the user up by email and requests a password reset. Both tasks
 * share one progress dialog field, which is created on demand and cleared once dismissed.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreenActivity extends AppCompatActivity {
    public Activity mActivity;
    ApplicationLevel mApp;
    /**
     * Set from the ERROR_MESSAGE extra and shown in an alert at the end of onCreate when
     * non-empty. The login task declares its own field with the same name, which hides this one
     * inside that task.
     */
    private String mErrorMessage = "";

    //Views for layout
    private CheckBox mShowPasswordCheckbox;
    private EditText mEmail, mPassword;
    private Button mLoginButton, mSignUpButton;
    private TextView mInstituteLoginButton;
    TextView forgot_password;

    private ProgressDialog progressDialog;
    /**
     * Read from the organization JSON in onCreate and stays empty if parsing fails. An empty value
     * hides sign-up, and on a 403 reply it means no dialog appears unless the error code is 100.
     */
    String orgType = "";

    /**
     * Non-empty only when the organization enables alternate login. Its emptiness is the flag that
     * decides whether the email format is checked, whether the org alias is prefixed, and how
     * error messages are worded.
     */
    private String mEmailHintText = "";

    /**
     * Tab name handed to the home screen after login. Because it is static and nothing here sets
     * it back to "Store", once it becomes "My eBooks" it keeps that value for later instances in
     * the same process.
     */
    private static String mGoToTab = "Store";


    /**
     * Raw string extra, null when absent. Only the exact text "true" routes a successful login to
     * billing details.
     */
    private String isCartReady;
    /**
     * When true, a successful login only closes this screen, so control returns to the screen that
     * launched it.
     */
    private boolean mBookEntityFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();
        }

        mActivity = this;
        final SessionUtility session = SessionUtility.getInstance(mActivity);

        // retrieving intent value
        final Intent intent = getIntent();
        isCartReady = intent.getStringExtra("IS_CART_READY");

        if (intent.hasExtra("ERROR_MESSAGE")) {
            mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
        }

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        // Must be set before any task runs: the login task and updatePushNotificationId read the
        // device name, OS version and user ids from it.
        mApp = ApplicationLevel.getInstance();

        setContentView(R.layout.activity_login_screen);

//      Check permission for device
        final int PERMISSION_ALL = 1;
        // The permission is requested only when it is missing. Nothing in this class waits for or
        // handles the answer, so login works the same whether it is granted or not.
        final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS};

        if (!Utility.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // UI Components
        mLoginButton = (Button) findViewById(R.id.loginButton);
        mSignUpButton = (Button) findViewById(R.id.signUpButton);
        mInstituteLoginButton = (TextView) findViewById(R.id.institute_login_button);
        forgot_password = (TextView) findViewById(R.id.forgotPassword);
        mPassword = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.emailId);

        mShowPasswordCheckbox = (CheckBox) findViewById(R.id.chkShowPassword);


        // With alternate login, the hint joins the localized email label and the organization's
        // display name with "/", giving for example "Email/Member ID". That combined text is
        // reused in the validation and failure messages.
        if (session.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")) {

            mEmailHintText = getResources().getString(R.string.email) + "/" + session.getOrganizationInfoByString("altLoginDispName");

            mEmail.setHint(mEmailHintText);
        }

        // The institute login link is offered only when Localytics is enabled for this app.
        if (!Utility.isLocalyticsEnabled(this)) {
            mInstituteLoginButton.setVisibility(View.GONE);
        }


        mShowPasswordCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((CheckBox) v).isChecked()) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }

                // Changing the transformation method resets the cursor, so the move to the end of
                // the text is posted to run after the view has applied the change.
                mPassword.post(new Runnable() {
                    @Override
                    public void run() {
                        mPassword.setSelection(mPassword.getText().length());
                    }
                });
            }
        });

        try {
            JSONObject JSOParent = null;
            // A missing "response" or "type" key throws JSONException, which is caught here, so
            // orgType keeps its empty default.
            JSOParent = new JSONObject(session.getOrganization());
            orgType = JSOParent.getJSONObject("response")
                    .getString("type");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any type other than exactly "publisher-store", including an empty one, hides sign-up and
        // its separator and sends users to the "My eBooks" tab after login.
        if (!orgType.equals("publisher-store")) {
            mSignUpButton.setVisibility(View.GONE);
            LinearLayout mSeperator = (LinearLayout) findViewById(R.id.login_signup_seperator);
            mSeperator.setVisibility(View.GONE);
            mGoToTab = "My eBooks";
        }

        //Listeners
        // On click of Institute Login button go to Institute User Login Screen
        mInstituteLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Forwards both routing extras so the institute login screen can pick the same
                // destination, then finishes so Back does not return here.
                Intent mInstituteLoginIntent = new Intent(mActivity,
                        InstituteUserLoginActivity.class);
                // Forwarding intent data to next screen
                mInstituteLoginIntent.putExtra("IS_CART_READY", isCartReady);
                mInstituteLoginIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                startActivity(mInstituteLoginIntent);
                finish();

            }
        });


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doLoginTask(session);
            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input is checked in order: empty, then malformed, each with its own alert. Only
                // a valid address reaches the confirmation dialog, and connectivity is checked
                // only when Ok is tapped.
                final String email = mEmail.getText().toString();

                String errorMessage = "";
                if (email.length() == 0) {
                    errorMessage = "Please Enter your Email Id to reset your password !";
                } else if (!Utility.isValidEmail(email)) {
                    errorMessage = "Please Enter a valid Email Id !!!";
                }

                if (errorMessage.length() != 0) {
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else {
                    new AlertDialog.Builder(LoginScreenActivity.this)
                            .setTitle("Re-set Password").setMessage("Do you really want to update your password ?").setCancelable(true).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                                        new ResetPasswordTask(session).execute(email);
                                    } else {
                                        Toast.makeText(LoginScreenActivity.this,
                                                "You are not connected to internet. Please check your internet connection", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .show();
                }

            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards both extras, unlike the SIGN UP button in the 403 dialog, which
                // forwards only IS_CART_READY.
                Intent mUserSignUpIntent = new Intent(mActivity,
                        UserSignUpActivity.class);
                mUserSignUpIntent.putExtra("IS_CART_READY", isCartReady);
                mUserSignUpIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                startActivity(mUserSignUpIntent);
                finish();
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
            }
        });

        // Runs after every listener is attached, so the screen is fully usable once the alert is
        // dismissed.
        if (mErrorMessage.length() > 0) {
            Utility.alertdialog(LoginScreenActivity.this, "Error",
                    mErrorMessage);
        }

        Tracker mTracker;
        // Sends one screen view per onCreate, so a recreated activity, for example after rotation,
        // reports the screen again.
        ApplicationLevel application = (ApplicationLevel) getApplication();
        mTracker = application.getTracker();

        mTracker.setScreenName("Login Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Utility.isLocalyticsEnabled(this)) {
            // Tags the screen on every resume, but only when Localytics is enabled.
            Localytics.tagScreen("Login Screen");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics sees matching start and stop
        // events.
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
        // The dialog is dismissed but the reference is kept. A later onPostExecute then sees
        // isShowing false and leaves the field set, so the next task reuses this dialog with its
        // old message.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Dropping the reference means a task that finishes after destruction finds null and skips
        // dismissal.
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Checks run in order: empty id, empty password, email format (only without alternate login),
     * then connectivity, and the first failure shows its message and stops. For example, with
     * alternate login enabled, "12345" skips the format check and goes on to login.
     */
    private void doLoginTask(SessionUtility session) {
        String emailId, password;

        emailId = mEmail.getText().toString();
        password = mPassword.getText().toString();

        if (emailId.equals("")) {

            if (mEmailHintText.length() == 0) {
                Utility.alertdialog(mActivity, "Error",
                        "Please enter Email Id.");

            } else {
                Utility.alertdialog(mActivity, "Error",
                        "Please Enter " + mEmailHintText);
            }


        } else if (password.equals("")) {
            Utility.alertdialog(mActivity, "Error", "Please enter Password.");
        } else if (mEmailHintText.length() == 0 && !Utility.isValidEmail(emailId)) {
            // in case of if alternate login email to be displayed do not check for valid email

            Utility.alertdialog(mActivity, "Error",
                    "Invalid Email Id!");
        } else if (Utility.isInternetConnected(getApplicationContext())) {

            // The keyboard opened by the focused field is closed before the task starts; with no
            // focused view there is nothing to hide.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // The task reads the identifier from params[0] and the password from params[1].
            String[] user = {emailId, password};
            new doBackgroundTask(session).execute(user);
        } else {
            Toast.makeText(this,
                    "No Internet Connection", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds {"androidNotificationId", "userId"} as a JSON string in "updatedData" and posts it to
     * notification/<nId>/edit. The request runs on the caller's thread, and its only caller here
     * is doInBackground. It returns the status code as text, or the NULL_STATUS_CODE text if the
     * request threw; the caller ignores it.
     */
    private String updatePushNotificationId(String nId, String userId) {

        ServiceResponse response = new ServiceResponse("",
                Utility.NULL_STATUS_CODE);

        Map<String, String> inputMap = new HashMap<String, String>();

        JSONObject notificationData = new JSONObject();
        try {
            notificationData.put("androidNotificationId",
                    SplashScreenActivity.regid);

            // A non-empty second user id held by the application object takes priority over the id
            // from the login reply.
            if (mApp.getUserId_2().length() > 0) {
                notificationData.put("userId", mApp.getUserId_2());
            } else {
                notificationData.put("userId", userId);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        inputMap.put("updatedData", notificationData.toString());

        try {
            response = ApiClient.doPostRequest("notification/" + nId + "/edit",
                    inputMap);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "" + response.getStatusCode();

    }

    /**
     * Returns a status string: "200" when login and the user fetch both succeed, "202" when login
     * succeeded but the fetch did not, "403" when rejected with a server message, "404" for any
     * other login status including no reply, and null when parsing throws.
     */
    private class doBackgroundTask extends AsyncTask<String, String, String> {

        SessionUtility session;

        ServiceResponse response = new ServiceResponse("",
                Utility.NULL_STATUS_CODE);
        /**
         * email stays empty unless the alias prefix is applied or the reply supplies userEmail.
         * Both email and password are later stored through createLoginSession.
         */
        String mErrorMessage, email = "", password = "";
        int mErrorCode = 0;

        public doBackgroundTask(
                SessionUtility session) {
            this.session = session;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("Login Task", "Task onPreExecute ");

            // A new dialog gets this task's message only when the field is null. If a previous
            // dialog is still held, it is reused as it stands.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading... ");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String status = null;



            Map<String, String> inputMap = new HashMap<String, String>();

            if ((mEmailHintText.length() == 0) || (params[0].indexOf('@') > 0)) {
                String orgAlias = "";

                try {
                    JSONObject JSOParent;
                    JSOParent = new JSONObject(
                            session.getOrganization());
                    orgAlias = JSOParent.getJSONObject("response")
                            .getString("alias")
                            + "-";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                email = orgAlias + params[0];
                inputMap.put("email",
                        email);

            } else {

                inputMap.put("email",
                        params[0]);
            }

            password = params[1];

            inputMap.put("password",
                    params[1]);

            inputMap.put("app", "android");

            inputMap.put("model", mApp.getDeviceName());

            inputMap.put("deviceId",
                    Utility.getDeviceId(LoginScreenActivity.this));

            inputMap.put("osversion", mApp.getOsVersion());

            // pubId is sent only when an institute login publisher id is stored in the session.
            if (session.getInstituteLoginPubId().length() > 0) {
                inputMap.put("pubId", session.getInstituteLoginPubId());
            }


            // If the post throws, response keeps its initial NULL_STATUS_CODE value, which falls
            // to the "404" branch below.
            try {
                response = ApiClient.doPostRequest(
                        "login", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any exception in this block is caught below and leaves status null. It may come from
            // a missing getString key or unparsable JSON, even after the application object has
            // been updated, and the caller then shows the generic error toast.
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(
                            response.getResponse());


                    // When the identifier was sent without the prefix, the real address comes from
                    // the reply, so the session and the user/get lookup use an email.
                    if (email.length() == 0 && mEmailHintText.length() > 0) {
                        email = jsonObject.getString("userEmail");
                    }

                    mApp.setOrgId(jsonObject.getString("_id"));
                    mApp.setUserId(jsonObject.getString("userId"));
                    mApp.setSessionId(jsonObject.getString("authToken"));


                    if (jsonObject.has("booksLastReadLocation")) {
                        session.saveLastReadLoacationOnLineJson(jsonObject.getJSONObject("booksLastReadLocation").toString());
                    }

                    // Only one list is handled: downloaded books take priority, and courses are
                    // read only when the books key is absent.
                    if (jsonObject.has("downloadedBooks")) {

                        session.saveBookDownloadCountJson(jsonObject.getJSONArray("downloadedBooks").toString());

                        session.syncDownloadBookListOnReLogin(mActivity, jsonObject.getString("userId"));

                    } else if (jsonObject.has("downloadedCourses")) {

                        session.saveCourseDownloadCountJson(jsonObject.getJSONArray("downloadedCourses").toString());

                        session.syncDownloadCourseListOnReLogin(mActivity, jsonObject.getString("userId"));

                    }

                    // A missing phone becomes "" through optString, while every other field uses
                    // getString and throws when absent.
                    session.createLoginSession(email, password, jsonObject.optString("phone",""),
                            jsonObject.getString("_id"), jsonObject
                                    .getString("name"), "" ,
                            jsonObject.getString("type"), "theme",
                            jsonObject.getString("alias"), jsonObject.getString("userId"), jsonObject.getString("authToken"));


                    // update user push notification id

                    if (SplashScreenActivity.regid.length() > 0) {
                        // Runs synchronously on this background thread, and only when a
                        // registration id exists.
                        updatePushNotificationId(session.getPushNotificationId(), jsonObject.getString("userId"));
                    }

                    // The map is cleared and response reset so a failed user/get cannot be
                    // mistaken for the earlier 200 from login.
                    inputMap.clear();
                    response = new ServiceResponse("",
                            Utility.NULL_STATUS_CODE);
                    inputMap.put("email", email);

                    try {
                        response = ApiClient.doGetRequest(
                                "user/get", inputMap);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Only a 200 here stores the user JSON and reports "200". Anything else gives
                    // "202", which onPostExecute sends to its generic error toast even though the
                    // session was already created.
                    if (response.getStatusCode() == 200) {
                        jsonObject = new JSONObject(
                                response.getResponse());
                        session.saveUserInPrefs(jsonObject.toString());
                        status = "200";
                    } else {
                        status = "202";
                    }

                } else if (response.getStatusCode() == 403) {
                    // If the 403 body lacks "message" or "errorCode", the exception is caught
                    // below and status stays null.
                    mErrorMessage = (new JSONObject(response.getResponse())).getString("message");
                    mErrorCode = (new JSONObject(response.getResponse())).getInt("errorCode");
                    status = "403";
                } else {
                    status = "404";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clearing the field after dismissal makes the next task build a fresh dialog with its
            // own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result == "200") {


                // Every success branch finishes this screen, and the branches only choose what
                // starts next: billing for "true", nothing for the book flag, otherwise home with
                // mGoToTab.
                finish();
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;

                }

                if ("true".equals(isCartReady)) {
                    Intent billingDetailsActivity = new Intent(LoginScreenActivity.this, BillingDetailsActivity.class);
                    startActivity(billingDetailsActivity);
                    finish();
                } else if (mBookEntityFlag) {
                    finish();
                } else {
                    Intent homeIntent = new Intent(LoginScreenActivity.this, HomeScreenActivity.class);
                    homeIntent.putExtra("GO_TO_TAB", mGoToTab);
                    startActivity(homeIntent);
                    finish();
                }


            } else if (result == "404") {
                String msg;

                // The wording follows the hint, for example "Incorrect Email/Member ID Or
                // Password" with alternate login.
                if (mEmailHintText.length() == 0) {
                    msg = "Incorrect Email Id Or Password";
                } else {
                    msg = "Incorrect " + mEmailHintText + " Or Password";
                }

                Toast.makeText(
                        LoginScreenActivity.this,
                        msg,
                        Toast.LENGTH_LONG)
                        .show();

            } else if ("403".equals(result) && !LoginScreenActivity.this.isFinishing()) {


                // Dialogs are built only while the activity is not finishing. Error code 100 gets
                // a plain alert. Otherwise publisher-store organizations get SIGN UP and TRY AGAIN
                // choices, coaching organizations a plain alert, and any other type sees nothing.
                if (mErrorCode == 100) {
                    Utility.alertdialog(mActivity, "Error", mErrorMessage);
                } else {
                    if (orgType.equals("publisher-store")) {

                        new AlertDialog.Builder(LoginScreenActivity.this)
                                .setTitle("Authentication Error").setMessage(mErrorMessage).setCancelable(true).setPositiveButton("SIGN UP", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        Intent mUserSignUpIntent = new Intent(mActivity,
                                                UserSignUpActivity.class);
                                        mUserSignUpIntent.putExtra("IS_CART_READY", isCartReady);
                                        startActivity(mUserSignUpIntent);
                                    }
                                }).setNegativeButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else if (orgType.equals("coaching")) {
                        Utility.alertdialog(mActivity, "Error", mErrorMessage);
                    }
                }


            } else {


                // Reached for "202", for a null status, and for any other value.
                Toast.makeText(LoginScreenActivity.this , LoginScreenActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Looks the user up by alias-prefixed email at "/user/get", then posts an empty body to
     * users/<_id>/resetPassword, and reports the outcome as an alert.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {
        SessionUtility session;

        public ResetPasswordTask(
                SessionUtility session) {
            this.session = session;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("ResetPasswordTask", "Task onPreExecute ");

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(
                        LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Re-setting your password... ");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String status = null;
            String orgName = "";

            ServiceResponse response = new ServiceResponse("",
                    Utility.NULL_STATUS_CODE);

            Map<String, String> inputMap = new HashMap<String, String>();

            try {
                JSONObject JSOParent = new JSONObject(session.getOrganization());
                orgName = JSOParent.getJSONObject("response").getString(
                        "alias")
                        + "-";
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The alias prefix is always applied here, unlike login, where an alternate identifier
            // is sent without it.
            inputMap.put("email", orgName + params[0]);

            try {
                response = ApiClient.doGetRequest(
                        "/user/get", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Outcomes: lookup 200 and reset 200 give "OK"; lookup 200 with a failed or throwing
            // reset gives "NO"; no reply or a status of 500 or above gives "NO"; any other lookup
            // status, for example 404, gives "500", shown as "not registered".
            if (response.getStatusCode() == 200) {
                // User Fetched from server. So send request for reset password
                try {
                    String userId = (new JSONObject(response.getResponse())).getString("_id");
                    // Cleared before the reset call so that if it throws, response stays null and
                    // the null check below reports "NO".
                    response = null;
                    inputMap.clear();
                    response = ApiClient.doPostRequest(
                            "users/" + userId + "/resetPassword", inputMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (response != null && response.getStatusCode() == 200) {
                    status = "OK";
                } else {
                    status = "NO";
                }
            } else if (response.getStatusCode() == Utility.NULL_STATUS_CODE
                    || response.getStatusCode() >= 500) {
                status = "NO";
            } else {
                status = "500";
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Each result has its own alert; "NO" and any unexpected value fall to the
            // connectivity message.
            if (result.equals("OK")) {
                // Password successfully updated. Please login with your new password that was sent to your registered email id
                Utility.alertdialog(mActivity, "Success",
                        "Password successfully updated. Please Login with your new password which is sent to your registered email id.");
            } else if (result.equals("500")) {
                // User not registered with us
                Utility.alertdialog(mActivity,
                        "Error",
                        "Sorry !!! you are not registered with us. Please register by clicking on sign-up button");
            } else {
                Utility.alertdialog(
                        mActivity,
                        "Error",
                        "Something went wrong !!!. Please check your internet connection and try again later");
            }
        }

    }


}
