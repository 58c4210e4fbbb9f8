/*
 * Lets a user sign in through an institute. On creation it fetches the institute list for the
 * application's org id in the background, and only once that list has at least one entry does it
 * build the form, with the first institute's name in the spinner. Submitting checks the id and
 * password, then a second background task posts the login with device details and the first
 * institute's id, stores the returned ids, token and download records, opens the login session and
 * fetches the user record. Both tasks share one progress dialog field, which is created on demand
 * and cleared when dismissed. The login outcome reaches onPostExecute as a status string ("200",
 * "202", "403", "404" or null), which picks the next screen or the message to show.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstituteUserLoginActivity extends AppCompatActivity {

	/**
	 * Set from the organization JSON's response.type in setUpUi, and left as "" if that parse
	 * fails.
	 */
	String orgType = "";
	private ProgressDialog progressDialog;
	private SessionUtility mSession;
	ApplicationLevel mApp;
	/**
	 * Stays false unless the launching intent carries BOOK_ENTITY_FLAG; when true, a successful
	 * login just finishes this screen.
	 */
	private boolean mBookEntityFlag;
	/**
	 * Used as the noun in the empty-id alert; while it is non-empty the email format check in
	 * doLoginTask is skipped, so a CLID without '@' is accepted.
	 */
	private String mEmailHintText = "Enter Email Id or CLID";
	private EditText mEmailId;
	private EditText mPassword;
	private Button mLoginButton;
	/**
	 * Copied from the IS_CART_READY extra; the value "true" sends a successful login to
	 * BillingDetailsActivity.
	 */
	private String isCartReady;
	/**
	 * Filled by getInstituteListTask; only index 0 is read, for the spinner label and the pubId
	 * sent at login.
	 */
	private ArrayList<InstituteEntity> InstituteList = new ArrayList<InstituteUserLoginActivity.InstituteEntity>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = ApplicationLevel.getInstance();
		mSession = SessionUtility.getInstance(this);

		// A fresh instance starts with an empty list, so creation takes the fetch branch, and
		// setUpUi runs later from the task's onPostExecute once entries exist.
		if (InstituteList.size() == 0) {
			new getInstituteListTask().execute();
		} else {
			setUpUi();
		}

	}
	
	
	private void setUpUi() {
		// The layout is inflated here rather than in onCreate, so no form appears until the
		// institute list has loaded.
		setContentView(R.layout.activity_institute_user_login);
		Intent intent = getIntent();
		isCartReady = intent.getStringExtra("IS_CART_READY");
		if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
			mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
		}
		Spinner InstituteSpinner = (Spinner) findViewById(R.id.institute_spinner);
		mEmailId = (EditText) findViewById(R.id.email_id);
		mPassword = (EditText) findViewById(R.id.password);
		CheckBox show_hide_password = (CheckBox) findViewById(R.id.chk_show_hide_password);
		mLoginButton = (Button) findViewById(R.id.login_button);

		// orgType is best effort: malformed organization JSON is logged and orgType stays "".
		try {
			JSONObject mOrgJson = new JSONObject(mSession.getOrganization());
			JSONObject bookJson = mOrgJson.getJSONObject("response");
			orgType = bookJson.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		List<String> InstituteNames = new ArrayList<String>();
		// Only the first institute is offered; getInstituteListTask returns "true" only for a
		// non-empty list, so index 0 exists here.
		InstituteNames.add(InstituteList.get(0).getPubName());
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, InstituteNames);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		InstituteSpinner.setAdapter(dataAdapter);
		
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLoginTask();
			}
		});

		show_hide_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* To show Password */
				if (((CheckBox) v).isChecked()) {
					mPassword.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} 
				else {
					/* To Hide Password */
					mPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				// Swapping the transformation method can move the cursor, so the posted call puts
				// it back at the end of the text after the change is applied.
				mPassword.post(new Runnable() {
					@Override
					public void run() {
						mPassword.setSelection(mPassword.getText().length());
					}
				});
			}
		});

		
		
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed ends this screen, and the new intent then reopens the general login
		// screen with the same cart and book flags.
		super.onBackPressed();
		Intent mLoginIntent = new Intent(this, LoginScreenActivity.class);
		mLoginIntent.putExtra("IS_CART_READY", isCartReady);
		mLoginIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
		startActivity(mLoginIntent);
		finish();
	}


	/**
	 * Checks run in order: empty id, empty password, email format (only when the hint text is
	 * empty), then connectivity. The first failure shows its message and stops, and only input
	 * that passes every check reaches doBackgroundTask.
	 */
	private void doLoginTask() {
		String id = mEmailId.getText().toString();
		String password = mPassword.getText().toString();
		if (id.equals("")) {
			if (mEmailHintText.length() == 0) {
				Utility.alertdialog(InstituteUserLoginActivity.this, "Error",
						"Please enter Email Id.");
			} else {
				Utility.alertdialog(InstituteUserLoginActivity.this, "Error",
						"Please Enter " + mEmailHintText);
			}
		} else if (password.equals("")) {
			Utility.alertdialog(InstituteUserLoginActivity.this, "Error",
					"Please enter Password.");
		} else if (mEmailHintText.length() == 0 && !Utility.isValidEmail(id)) {
			Utility.alertdialog(InstituteUserLoginActivity.this, "Error",
					"Invalid Email Id!");		
		} else if (Utility.isInternetConnected(getApplicationContext())) {

			/* to hide the keyboard */
			View view = this.getCurrentFocus();
			// getCurrentFocus returns null when no view has focus, so the keyboard is hidden only
			// when one does.
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			// Index 0 is the id and index 1 the password, the order in which doInBackground reads
			// them.
			String[] param = { id, password };
			new doBackgroundTask().execute(param);

		} else {
			Toast.makeText(InstituteUserLoginActivity.this,
					"No Internet Connection", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One institute row from the list response: pubId from "_id", pubName from "publisherName",
	 * emailHint from "altLoginDispName".
	 */
	private class InstituteEntity implements Serializable {
		String pubId;
		String pubName;
		String emailHint;
		public String getEmailHint() {
			return emailHint;
		}
		public void setEmailHint(String emailHint) {
			this.emailHint = emailHint;
		}
		public String getPubId() {
			return pubId;
		}
		public void setPubId(String pubId) {
			this.pubId = pubId;
		}
		public String getPubName() {
			return pubName;
		}
		public void setPubName(String pubName) {
			this.pubName = pubName;
		}
	}

	/**
	 * Runs the login post and the user fetch off the UI thread; its fields keep the email finally
	 * used and the text and code from a 403 reply.
	 */
	private class doBackgroundTask extends AsyncTask<String, String, String> {
		String mErrorMessage;
		/**
		 * Starts at NULL_STATUS_CODE, so if the post throws, the status check finds neither 200
		 * nor 403 and the result becomes "404".
		 */
		ServiceResponse response = new ServiceResponse("",
				Utility.NULL_STATUS_CODE);
		String email = "";
		String password = "";
		int mErrorCode = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalridexLogger.error("Login Task", "Task onPreExecute ");
			// The dialog field is shared with getInstituteListTask; an existing dialog is reused
			// and shown only if not already showing.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Loading... ");
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			Map<String, String> inputMap = new HashMap<String, String>();

			String orgAlias = "";

			password = params[1];
			if (params[0].indexOf('@') > 0) {
				try {
					JSONObject mOrgJson = new JSONObject(mSession.getOrganization());
					JSONObject bookJson = mOrgJson.getJSONObject("response");
					orgAlias = bookJson.getString("alias") + "-";
				} catch (JSONException e) {
					e.printStackTrace();
				}
				email = orgAlias + params[0];
				inputMap.put("email", email);
			} else {
				inputMap.put("email", params[0]);
			}
			inputMap.put("password", params[1]);
			inputMap.put("app", "android");
			inputMap.put("deviceId",
					Utility.getDeviceId(InstituteUserLoginActivity.this));
			inputMap.put("model", mApp.getDeviceName());
			inputMap.put("osversion", mApp.getOsVersion());
			// Always the first institute's id, matching the only choice in the spinner.
			inputMap.put("pubId", InstituteList.get(0).getPubId());
			try {
				response = ApiClient.doPostRequest("login",
						inputMap);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Any exception in this block, including a missing key, goes to the catch below and
			// leaves result null, which onPostExecute answers with the generic error message.
			try {
				if (response.getStatusCode() == 200) {

					JSONObject jsonObject = new JSONObject(
							response.getResponse());
					// The email is replaced by the server's userEmail, and that value is what the
					// session and the user request use.
					email = jsonObject.getString("userEmail");
					GalridexLogger.info("email>>>>>", email + "");
					mApp.setOrgId(jsonObject.getString("_id"));
					mApp.setUserId(jsonObject.getString("userId"));
					mApp.setSessionId(jsonObject.getString("authToken"));

					if (jsonObject.has("booksLastReadLocation")) {
						mSession.saveLastReadLoacationOnLineJson(jsonObject
								.getJSONObject("booksLastReadLocation")
								.toString());
					}

					// save downloaded books, or else downloaded courses
					if (jsonObject.has("downloadedBooks")) {
						mSession.saveBookDownloadCountJson(jsonObject
								.getJSONArray("downloadedBooks").toString());
						mSession.syncDownloadBookListOnReLogin(InstituteUserLoginActivity.this, jsonObject.getString("userId"));
					} else if (jsonObject.has("downloadedCourses")) {
						mSession.saveCourseDownloadCountJson(jsonObject
								.getJSONArray("downloadedCourses").toString());
						mSession.syncDownloadCourseListOnReLogin(InstituteUserLoginActivity.this, jsonObject.getString("userId"));
					}

					// The stored pubId is the first institute's id rather than a value from the
					// login reply, and "theme" is passed as a literal.
					mSession.createLoginSession(email, password,
							jsonObject.optString("phone", ""),
							jsonObject.getString("_id"),
							jsonObject.getString("name"), InstituteList.get(0).getPubId(),
							jsonObject.getString("type"), "theme",
							jsonObject.getString("alias"),
							jsonObject.getString("userId"),
							jsonObject.getString("authToken"));

					// Clearing the map and resetting the response means the user request does not
					// resend the credentials and cannot see the earlier 200 if it throws.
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

					if (response.getStatusCode() == 200) {
						JSONObject userJsonObject = new JSONObject(
								response.getResponse());
						mSession.saveUserInPrefs(userJsonObject.toString());
						result = "200";

					} else {
						// "202" means the login succeeded but the user record was not fetched;
						// onPostExecute has no branch for it and shows the generic error.
						result = "202";
					}

				} else if (response.getStatusCode() == 403) {
					// A 403 body must carry both message and errorCode; if either is missing, the
					// JSONException leaves result null.
					mErrorMessage = new JSONObject(response.getResponse())
							.getString("message");
					mErrorCode = new JSONObject(response.getResponse())
							.getInt("errorCode");
					result = "403";
				} else {
					result = "404";
				}

			}

			catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Clearing the field lets the next task build a new dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			System.out.println("result" + result);
			if (result == "200") {
				if (Utility.mRestartHomeScreen) {
					HomeScreenActivity.mActivitityRestartedFlag = true;
				}
				// On success a ready cart goes to billing first, then a set book-entity flag just
				// finishes, and otherwise the home screen opens on its Store tab.
				if (isCartReady.equals("true")) {
					Intent billingDetailsActivity = new Intent(
							InstituteUserLoginActivity.this,
							BillingDetailsActivity.class);
					startActivity(billingDetailsActivity);
					finish();

				} else if (mBookEntityFlag) {
					finish();
				} else {
					Intent homeIntent = new Intent(
							InstituteUserLoginActivity.this,
							HomeScreenActivity.class);
					homeIntent.putExtra("GO_TO_TAB", "Store");
					startActivity(homeIntent);
					finish();
				}

			} else if (result == "404") {
				// "404" covers every status other than 200 and 403, including a request that
				// threw.
				String msg = "Incorrect Email Id/CLID Or Password";
				Toast.makeText(InstituteUserLoginActivity.this, msg,
						Toast.LENGTH_LONG).show();

			} else if (result == "403") {
				// Shows the server's own message taken from the 403 body.
				Utility.alertdialog(InstituteUserLoginActivity.this, "Error",
						mErrorMessage);

			} else {
				Toast.makeText(
						InstituteUserLoginActivity.this,
						getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Loads the institutes for the current org id. Returns "true" only on status 200 with every
	 * entry parsed and at least one entry. Entries added before a JSONException stay in the list.
	 */
	private class getInstituteListTask extends
			AsyncTask<Void, String, String> {
		/**
		 * If the request throws, this NULL_STATUS_CODE response stays in place and the task
		 * returns "false".
		 */
		ServiceResponse response = new ServiceResponse("",
				Utility.NULL_STATUS_CODE);

		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(
						InstituteUserLoginActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Loading... ");
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			String result;
			Map<String, String> inputMap = new HashMap<String, String>();

			try {
				// The org id is read from ApplicationLevel, and the request sends no parameters.
				response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/institutes/list", 
						inputMap);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				
				
				JSONArray json;
				try {
					// The reply must be an object with a "data" array whose elements each have
					// string altLoginDispName, _id and publisherName.
					json = new JSONObject(response.getResponse()).getJSONArray("data");
					for (int i = 0; i < json.length(); i++) {

						JSONObject obj = json.getJSONObject(i);
						InstituteEntity ie = new InstituteEntity();
						ie.setEmailHint(obj.getString("altLoginDispName"));
						ie.setPubId(obj.getString("_id"));
						ie.setPubName(obj.getString("publisherName"));
						InstituteList.add(ie);
					}
					// An empty "data" array gives "false", so setUpUi never runs with nothing at
					// index 0.
					result = InstituteList.isEmpty() ? "false" : "true";
				} catch (JSONException e) {
					e.printStackTrace();
					result = "false";
				}
			} else {
				result = "false";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result.equals("true")) {
				setUpUi();
			} else {
				Toast.makeText(InstituteUserLoginActivity.this,
						getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
				// Back to the general login screen with the same flags, as onBackPressed does.
				Intent mLoginIntent = new Intent(InstituteUserLoginActivity.this, LoginScreenActivity.class);
				// The extras are read straight from the intent because setUpUi, which fills
				// isCartReady and mBookEntityFlag, has not run on this path.
				mLoginIntent.putExtra("IS_CART_READY", getIntent().getStringExtra("IS_CART_READY"));
				mLoginIntent.putExtra("BOOK_ENTITY_FLAG", getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false));
				startActivity(mLoginIntent);
				finish();
			}

		}
	}

}
