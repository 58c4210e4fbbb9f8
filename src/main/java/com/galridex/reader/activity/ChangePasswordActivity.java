/*
 * Lets a signed-in user change their password. The save button's listener reads the three fields
 * and checks three things in order: that none is empty, that the new and confirmation values
 * match, and that the current value equals the password held in the session's user details. Only
 * then does it start a background task, which posts the old and new passwords to the user's
 * changePassword endpoint and turns a 200 status into "true". Back on the UI thread, success
 * stores the new password in the session and closes the screen, and any other result shows a
 * generic error toast. The password fields and session are set by the listener and read later by
 * the task, so the task must run only after validation has filled them.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ChangePasswordActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    public Activity mActivity;
    private HashMap<String, String> userData;
    SessionUtility session;
    /**
     * Copied from the input fields on each save click; the task reads these fields after
     * validation, so it sends exactly the values that were checked.
     */
    String currentPassword = "";
    String newPassword = "";
    String confirmNewPassword = "";
    /**
     * Created lazily by the task's onPreExecute and reused on later saves; onDestroy dismisses and
     * clears it so it does not outlive the window.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        mActivity = this;
        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Shows the up arrow; its click arrives as android.R.id.home in onOptionsItemSelected,
        // which maps it to back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final EditText mCurrentPassword = (EditText) findViewById(R.id.current_password);
        final EditText mNewPassword = (EditText) findViewById(R.id.new_password);
        final EditText mConfirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);
        Button mSaveButton = (Button) findViewById(R.id.save_password_button);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPassword = mCurrentPassword.getText().toString();
                newPassword = mNewPassword.getText().toString();
                confirmNewPassword = mConfirmNewPassword.getText().toString();

                // A leading ", " is added before each missing field name; for example, empty
                // current and confirm fields give ", Current Password, Confirm New Password".
                String errorMessage = "";

                if (currentPassword.length() == 0) {
                    errorMessage = errorMessage + ", Current Password";
                }
                if (newPassword.length() == 0) {
                    errorMessage = errorMessage + ", New Password";
                }

                if (confirmNewPassword.length() == 0) {
                    errorMessage = errorMessage + ", Confirm New Password";
                }

                if (errorMessage.length() != 0) {
                    // substring(1) drops only the leading comma, so the example above becomes
                    // "Please enter " followed by " Current Password, Confirm New Password".
                    errorMessage = "Please enter " + errorMessage.substring(1, errorMessage.length());
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else if (!newPassword.equals(confirmNewPassword)) {
                    errorMessage = "New Password and confirm-new-password are not same";
                    Utility.alertdialog(mActivity, "Error", errorMessage);
                } else {
                    session = SessionUtility.getInstance(mActivity);
                    userData = session.getUserDetails();
                    // The session is read only after the local checks pass, and the request is
                    // sent only when the entered current password equals the stored "password"
                    // value.
                    if (!userData.get("password").equals(currentPassword)) {
                        errorMessage = "Current password is wrong.";
                        Utility.alertdialog(mActivity, "Error", errorMessage);
                    } else {
                        // The session field assigned just above is used again in onPostExecute to
                        // store the new password.
                        changePasswordInBackground();
                    }
                }
            }
        });

        // Reports one screen view per creation through the application's shared tracker.
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Change Password Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Builds a new AsyncTask on every call, because an AsyncTask instance can be executed only
     * once.
     */
    private void changePasswordInBackground() {

        final AsyncTask<Void, Void, String> changePasswordTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");

                // Non-cancelable so the user cannot dismiss it or touch outside while the request
                // runs.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ChangePasswordActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Updating your password...");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starts with the null status placeholder, so a caught IllegalStateException or
                // IOException leaves a non-200 status and the method returns "false" instead of
                // failing.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                ApplicationLevel mApp = ApplicationLevel.getInstance();
                inputMap.put("oldPassword", currentPassword);
                inputMap.put("newPassword", newPassword);

                try {
                    // The path uses the application's stored user id; the map carries oldPassword
                    // and newPassword as the POST input.
                    response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/changePassword", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only status 200 counts as success; the outcome reaches onPostExecute as the
                // string "true" or "false".
                return response.getStatusCode() == 200 ? "true" : "false";
            }

            @Override
            protected void onPostExecute(String result) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The session copy is updated so the next local current-password check matches the
                // new value, then the screen closes.
                if (result.equals("true")) {
                    session.changePaswword(newPassword);
                    Toast.makeText(ChangePasswordActivity.this, "Password changed successfully.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        };
        // The three nulls fill the Void varargs; doInBackground ignores them.
        changePasswordTask.execute(null, null, null);
    }

    /********************************* Life Cycle methods ******************************************/
    @Override
    protected void onResume() {
        super.onResume();

        // Tags the screen only when the utility reports analytics as enabled for this context.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Change Password Screen");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so activity reporting covers the visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the reference means a later onPostExecute sees null and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    /********************************* Menu methods ************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the only action handled below is the home/up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
