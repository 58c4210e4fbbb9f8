/*
 * Lets the signed-in user edit their profile and send it to the server. onCreate fills the fixed
 * fields from the session and, for "internal" users, adds one EditText per entry in the
 * organization's userProfileFields, tagging each with its key. The save button checks the phone,
 * and saveProfileData gathers the non-empty values into one JSON object. saveProfileInBackground
 * posts that object and, only on HTTP 200, merges it into the stored user with saveuserDataInPrefs
 * and closes the screen. mFlag records whether dynamic fields were added, so saving only looks
 * them up when they exist.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    ApplicationLevel mApp;
    SessionUtility session;
    /**
     * Filled from the inputs on each save click; saveProfileData reads fName and address from here
     * but takes the phone as an argument.
     */
    String fName = "", phone = "", address = "";
    private Activity mActivity;
    private Toolbar mToolbar;
    private LinearLayout mInnerContainer;
    /**
     * Set once any dynamic profile field is inflated; saveProfileData relies on it to skip
     * rebuilding the field list when none were shown.
     */
    private boolean mFlag = false;
    private String mCountry = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mActivity = this;
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mApp = ApplicationLevel.getInstance();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        session = SessionUtility.getInstance(EditProfileActivity.this);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);

        final EditText mFirstName = (EditText) findViewById(R.id.first_name);
        final EditText mEmailId = (EditText) findViewById(R.id.edit_profile_email);
        final Button mSaveButton = (Button) findViewById(R.id.save_button);
        final EditText mPhone = (EditText) findViewById(R.id.edit_profile_phone);
        final EditText addressEditView = (EditText) findViewById(R.id.address);

        // Only "internal" users get the organization-defined fields; other users see only the
        // fixed inputs.
        if (session.getUserInfoByStringKey("type").equalsIgnoreCase("internal")) {
            try {
                JSONObject jsonObj = new JSONObject(session.getOrganization()).getJSONObject("response");

                if (jsonObj.has("userProfileFields")) {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    JSONArray userArray = jsonObj.getJSONArray("userProfileFields");
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(Utility.pixelsToDip(mActivity, getResources().getInteger(R.integer.login_screen_editbox_width)), Utility.pixelsToDip(mActivity, 40));
                    lparams.setMargins(0, 0, 0, 10);
                    for (byte index = 0; index < userArray.length(); index++) {
                        mFlag = true;
                        JSONObject obj = userArray.getJSONObject(index);
                        EditText view = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                        view.setLayoutParams(lparams);
                        // The field key is stored as the view tag so saveProfileData can find this
                        // view again with findViewWithTag.
                        view.setTag(obj.getString("key"));
                        view.setEnabled(obj.getBoolean("isEditable"));
                        view.setHint(obj.getString("displayName"));
                        view.setText(session.getUserInfoByStringKey(obj.getString("key")));
                        mInnerContainer.addView(view);
                    }
                }
            } catch (JSONException e) {
                // A malformed organization JSON leaves the dynamic fields partly or wholly absent
                // rather than stopping the screen.
                e.printStackTrace();
            }
        }

        mCountry = getResources().getString(R.string.country);
        // For this country build the phone box always starts with the "+91 " prefix, and the
        // LengthFilter caps it at 14 characters, which is the 4-character prefix plus 10 digits.
        if (mCountry.equalsIgnoreCase("India")) {
            mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
            if (session.getUserInfoByStringKey("phone").length() > 0)
                mPhone.setText("+91 " + session.getUserInfoByStringKey("phone"));
            else
                mPhone.setText("+91 ");
            // Puts the cursor after the prefix so typing continues after it.
            android.text.Selection.setSelection(mPhone.getText(), mPhone.getText().length());
            mPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // If an edit removes any part of the prefix, the whole text is reset to "+91
                    // ", which also throws away the digits typed. The nested setText fires this
                    // watcher again, but the new text contains the prefix, so it does not recurse
                    // further.
                    if (!s.toString().contains("+91 ")) {
                        mPhone.setText("+91 ");
                        android.text.Selection.setSelection(mPhone.getText(), mPhone.getText().length());
                    }
                }
            });
        } else{
            if (session.getUserInfoByStringKey("phone").length() > 0){
                mPhone.setText(session.getUserInfoByStringKey("phone"));
            }
        }
        mFirstName.setText(session.getUserInfoByStringKey("fname"));
        addressEditView.setText(session.getUserInfoByStringKey("address"));
        mEmailId.setText(session.getUseremailWithoutAlias());

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fName = mFirstName.getText().toString();
                phone = mPhone.getText().toString();
                address = addressEditView.getText().toString();
                if (mCountry.equalsIgnoreCase("India")) {
                    // Example: "+91 98765" has length 9 and is rejected; "+91 9876543210" has
                    // length 14 and sends "9876543210" (characters 4 to 13); a bare "+91 " has
                    // length 4 and sends an empty phone, so no phone is saved.
                    if (phone.length() > 4 && phone.length() < 14) {
                        String mErrorMessage = "Invalid Phone number!";
                        Utility.alertdialog(mActivity, "Error", mErrorMessage);
                    } else if (phone.length() == 14) {
                        saveProfileData(phone.substring(4, 14));
                    } else {
                        saveProfileData("");
                    }
                } else {
                    // Other country builds send the phone text as typed, with no length check.
                    saveProfileData(phone);
                }
            }
        });

        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Edit Profile Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The phone parameter shadows the phone field, so the already-checked, prefix-free number is
     * what gets saved.
     */
    private void saveProfileData(String phone) {

        JSONObject userData = new JSONObject();
        try {
            // Empty values are left out, so a cleared field is not sent and the server and stored
            // copies keep their old value.
            if (fName.length() > 0)
                userData.put("fname", this.fName);
            if (address.length() > 0)
                userData.put("address", this.address);
            if (phone.length() > 0)
                userData.put("phone", phone);

            if (mFlag) {
                // The field list is read again from the session, in the same order used in
                // onCreate, and each key is matched to its view by tag.
                JSONArray userArray = new JSONObject(session.getOrganization()).getJSONObject("response").getJSONArray("userProfileFields");
                for (byte index = 0; index < userArray.length(); index++) {
                    JSONObject obj = userArray.getJSONObject(index);
                    EditText view = (EditText) mInnerContainer.findViewWithTag(obj.getString("key"));
                    if (view.getText().length() > 0)
                        userData.put(obj.getString("key"), view.getText());
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Runs even if JSON building failed partway, sending whatever keys were added before the
        // exception.
        saveProfileInBackground(userData.toString());
    }

    /**
     * Merges the saved values into the stored user JSON: each key whose value is a non-empty
     * String overwrites the old one, other keys keep their old value, and the merged object
     * replaces the stored user.
     */
    private void saveuserDataInPrefs(String userData) throws JSONException {
        JSONObject userData2 = new JSONObject(session.getUser());

        JSONObject userDataNew = new JSONObject(userData);
        Iterator<String> keys = userDataNew.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (userDataNew.get(key) instanceof String && userDataNew.getString(key).length() > 0) {
                userData2.put(key, userDataNew.get(key));
            }
        }

        session.saveUserInPrefs(userData2.toString());
    }

    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(EditProfileActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Saving...");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            protected String doInBackground(Void... params) {
                ServiceResponse response;
                // Starts with the null status code, so an exception in the request leaves a
                // non-200 status and the task reports "false".
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("userData", userData);
                try {
                    response = ApiClient.doPostRequest("/users" + "/" + mApp.getUserId_2()
                            + "/profile", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The result is passed as the strings "true"/"false", which onPostExecute compares
                // against.
                return (response.getStatusCode() == 200) ? "true" : "false";
            }

            @Override
            protected void onPostExecute(String result) {

                // progressDialog can be null here if onDestroy ran before the task finished.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (result.equals("true")) {
                    Toast.makeText(mActivity, "Profile updated successfully.", Toast.LENGTH_LONG).show();
                    try {
                        // The local copy of the user is updated only after the server accepted the
                        // change, so a failed request leaves it as it was.
                        saveuserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On failure the activity stays open with the user's edits, so they can try
                    // again.
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.error_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Edit profile Screen");
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(EditProfileActivity.this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed while a save is running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up-navigation behaves like Back; other items go to the default handling.
        boolean retVal = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
