/*
 * Adds one purchased item to the signed-in user's library through the backend and reports the
 * outcome in the UI. Callers set the static itemId and itemLabel before executing; the label names
 * both the item kind and the endpoint, as in "addBook". onPreExecute shows a progress dialog.
 * doInBackground first repeats the stored login when started from a deep link, then posts to the
 * library endpoint. onPostExecute turns the "OK" or "NO" result into a confirmation dialog or an
 * error toast. The static fields are shared by every instance, so two tasks running at once see
 * the same item.
 */
package com.galridex.reader.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProductToLibrary extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private ProgressDialog progressDialog;
    /**
     * These are static, so they must be set before execute and stay unchanged until the dialog
     * closes. The Go To Library handler reads itemLabel again when tapped.
     */
    public static String itemId = "";
    public static String itemLabel = "";
    /**
     * Display name derived from itemLabel in onPreExecute and reused by the failure toast.
     */
    private String item = "";
    ApplicationLevel mApp;

    SessionUtility session;
    /**
     * True when the task starts from a deep link; only then does doInBackground log in again
     * first.
     */
    private boolean deepLinkFlag;


    public AddProductToLibrary(Context mainActivity, boolean flag) {
        this.mContext = mainActivity;
        this.deepLinkFlag = flag;
        mApp = ApplicationLevel.getInstance();
        this.session = SessionUtility.getInstance(mainActivity);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.e("AddProductToLibraryTask", "Task onPreExecute ");
        // Drops the three-letter "add" prefix, so "addAssessment" becomes "Assessment". itemLabel
        // must therefore be at least three characters long.
        item = itemLabel.substring(3, itemLabel.length());
        // The dialog is created lazily and made non-cancellable, so the user cannot dismiss it
        // while the request runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage("Adding " + item + " to your Library ...");

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    @Override
    protected String doInBackground(Void... params) {
        String Result = "";

        // Re-login needs both the deep-link flag and a stored session. A JSONException from it is
        // only logged, and the add request below still runs with whatever ids mApp holds.
        if (deepLinkFlag && session.isLoggedIn()) {
            try {
                doLoginInBackground();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Result = addItemToUserLibrary();

        return Result;
    }

    private void doLoginInBackground() throws JSONException {

        Utility.offLineMode = false;
        // The organization id from the cached organization JSON is set first, but it is
        // immediately overwritten by the organisation_id stored with the user details.
        JSONObject org = new JSONObject(session.getOrganization());
        mApp.setOrgId(org.getJSONObject("response")
                .getString("_id"));


        HashMap<String, String> userData = session.getUserDetails();
        // Starts with NULL_STATUS_CODE, so a network exception leaves a non-200 status and the
        // success branch is skipped.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> inputMap = new HashMap<String, String>();
        mApp.setOrgId(userData.get("organisation_id"));
        mApp.setUserId(userData.get("user_id"));
        inputMap.put("email", userData.get("email"));
        inputMap.put("password", userData.get("password"));

        inputMap.put("app", "android");
        inputMap.put("deviceId", Utility.getDeviceId(mApp.getApplicationContext()));
        inputMap.put("model", mApp.getDeviceName());
        inputMap.put("osversion", mApp.getOsVersion());

        // pubId is sent only when the session holds a non-empty institute publisher id.
        if (session.getInstituteLoginPubId().length() > 0) {
            inputMap.put("pubId", session.getInstituteLoginPubId());
        }

        try {
            response = ApiClient.doPostRequest("/login", inputMap);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200) {
            JSONObject jsonObject = new JSONObject(response.getResponse());
            // Session ids are updated only when the server's organization id matches the stored
            // one; otherwise mApp keeps the values set above.
            if (jsonObject.getString("_id").equals(
                    userData.get("organisation_id"))) {
                mApp.setOrgId(jsonObject.getString("_id"));
                mApp.setUserId(jsonObject.getString("userId"));
                mApp.setSessionId(jsonObject.getString("authToken"));

                // When the cached profile belongs to a different email than the stored
                // credentials, the profile is fetched again from /user/get and saved to prefs.
                if(!session.getUserInfoByStringKey("email").equalsIgnoreCase(userData.get("email"))){

                    //call get user for userDetails
                    inputMap.clear();
                    ServiceResponse response1 = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    inputMap.put("email", userData.get("email"));
                    try {
                        response1 = ApiClient.doGetRequest("/user/get", inputMap);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(response1.getStatusCode()==200){
                        JSONObject jsonObject1 = new JSONObject(response1.getResponse());

                        session.saveUserInPrefs((jsonObject1.toString()));
                    }
                }

            }

        }
    }

    @Override
    protected void onPostExecute(final String result) {
        try {
            // Dismissal is guarded and its exceptions are swallowed. The field is cleared either
            // way, so a later run creates a fresh dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ie) {
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }

        // The book, video and assessment labels get their own wording; addPackage, addCourse and
        // any other label fall through to the package wording.
        if (result.equals("OK")) {
            String alertMessage = "";
            if (itemLabel.equals("addBook")) {
                alertMessage = "Purchase successful. Book has been added to your Library. Would you like to go to your Library now?";
            } else if (itemLabel.equals("addVideo")) {
                alertMessage = "Purchase successful. Video has been added to your Library. Would you like to go to your library now?";
            } else if (itemLabel.equals("addAssessment")) {
                alertMessage = "Purchase successful. Assessment has been added to your Library. Would you like to go to your library now?";
            } else {
                alertMessage = "Purchase successful. Package items has been added to your Library. Would you like to go to your library now?";
            }
            new AlertDialog.Builder(mContext).setTitle("Success")
                    .setMessage(alertMessage)
                    .setCancelable(true)
                    .setPositiveButton("Go To Library",
                            new DialogInterface.OnClickListener() {
                                @SuppressLint("InlinedApi")
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    ((Activity) mContext).finish();
                                    dialog.dismiss();

                                    // The finish call above casts mContext, so it must be an
                                    // Activity. CLEAR_TASK together with NEW_TASK makes the home
                                    // screen the only activity in a fresh task.
                                    Intent homeIntent = new Intent(mContext.getApplicationContext(), HomeScreenActivity.class);
                                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // addVideo, addAssessment and addCourse open their own tabs;
                                    // addBook, addPackage and any other label open All eBooks
                                    // under My eBooks.
                                    if (itemLabel.equals("addVideo")) {
                                        homeIntent.putExtra("GO_TO_TAB", "My Videos");
                                    } else if(itemLabel.equals("addAssessment")){
                                        homeIntent.putExtra("GO_TO_TAB", "My Assessments");
                                    } else if(itemLabel.equals("addCourse")){
                                        homeIntent.putExtra("GO_TO_TAB", "My Courses");
                                    }else{
                                        homeIntent.putExtra("GO_TO_TAB", "My eBooks");
                                        homeIntent.putExtra("GO_TO_SUB_TAB", "All eBooks");
                                    }
                                    mContext.startActivity(homeIntent);


                                }
                            })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // Any result other than "OK" ends here, including an add that failed because re-login
            // left stale ids.
            Toast.makeText(
                    mContext,
                    "Network error while adding " + item
                            + " to library. Please try again later.",
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * The label doubles as the endpoint path and picks the id field: "addVideo" posts videoId to
     * /bs/users/addVideo. An unrecognised label posts only userId, which comes from
     * mApp.getUserId_2().
     */
    public String addItemToUserLibrary() {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> inputMap = new HashMap<String, String>();
        inputMap.put("userId", mApp.getUserId_2());
        if (this.itemLabel.equals("addBook")) {
            inputMap.put("bookId", itemId);
        } else if (this.itemLabel.equals("addAssessment")) {
            inputMap.put("assessmentId", itemId);
        } else if (this.itemLabel.equals("addVideo")) {
            inputMap.put("videoId", itemId);
        } else if (this.itemLabel.equals("addPackage")) {
            inputMap.put("packageId", itemId);
        }else if (this.itemLabel.equals("addCourse")) {
            inputMap.put("courseId", itemId);
        }
        try {
            response = ApiClient.doPostRequest("/bs/users/" + itemLabel, inputMap);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only HTTP 200 counts as success; a network exception leaves the NULL_STATUS_CODE status
        // and yields "NO".
        if (response.getStatusCode() == 200)
            return "OK";
        return "NO";
    }
}
