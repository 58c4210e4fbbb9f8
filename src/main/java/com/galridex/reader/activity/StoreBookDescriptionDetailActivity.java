/*
 * Shows a book's description in a WebView together with fixed purchase and library instructions.
 * The instructions are built from organization settings held in SessionUtility: domain, download
 * limit per device and support email. Whether the store sells courses decides both the label and
 * which download limit is read.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    WebView mDescriptionView;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_book_description_detail);
        mDescriptionView = (WebView)findViewById(R.id.book_description_webview);
        mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));

        String orgDomain = null;
        SessionUtility pref = SessionUtility.getInstance(this);
        try {
            // The stored organization is JSON with a "response" object. If parsing fails,
            // orgDomain stays null and the page shows "null" in the link.
            JSONObject orgObj = new JSONObject(pref.getOrganization()).getJSONObject("response");
            // domainName can be either an array or a single string. For an array, only the first
            // domain is used.
            if(orgObj.get("domainName") instanceof JSONArray) {
                orgDomain = orgObj.getJSONArray("domainName").getString(0);
            } else {
                orgDomain = orgObj.getString("domainName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String deviceCount;
        // storeCourses chooses the per-course or per-book download limit. The same flag picks the
        // matching label below.
        if (pref.getBooleanFromOrgByTag("storeCourses")) {
            deviceCount = pref.getOrganizationInfoByString("downloadsPerCourse");
        } else {
            deviceCount = pref.getOrganizationInfoByString("downloadsPerBook");
        }
        String helpEmailId = pref.getOrganizationInfoByString("supportEmailBCC");
        String itemLabel;
        if (pref.getBooleanFromOrgByTag("storeCourses")) {
            itemLabel = "course";
        } else {
            itemLabel = "eBook";
        }

        // The intent's BOOK_DESCRIPTION is inserted as raw HTML ahead of the fixed instructions.
        String html = "<html><body style=\"margin:20px;\">"+ getIntent().getStringExtra("BOOK_DESCRIPTION")+"<div><br/>" +
                "<br/><h4>How to use:</h4><p>After successful purchase, this " + itemLabel + " would be added to your Library.</p>" +
                "<p>You can access the Library in the following ways :</p>" +
                "<ul><li>In Android app, you can download " + itemLabel + " from My " + itemLabel + "s section </li>" +
                "<li>From Computer/iPhone/iPad, you can access your library by login on <a href=\"http://" + orgDomain + "\">" + orgDomain + "</a></li></ul>" +
                "<h4>Note:</h4>" +
                "<p>You can download this " + itemLabel + " on " + deviceCount + " devices only. For downloading on other devices, please remove the " + itemLabel + " from previous device. For any issue, just drop an email to " + helpEmailId + "</p></div>"
                +"</body></html>";
        // A null base URL means the page has no base for relative links. Only the absolute domain
        // link is built here.
        mDescriptionView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Book Description Detail Screen");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
