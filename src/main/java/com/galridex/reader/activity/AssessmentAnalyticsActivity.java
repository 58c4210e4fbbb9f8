/*
 * Fetches one assessment's report from the API on a background task and shows its live and
 * practice sections as pager tabs. onCreate reads the title, type and id extras, then starts the
 * task. The task's background step parses each section present into the shared reportsData list.
 * onPostExecute then does one of three things: sends the user to login on an auth-mismatch reply,
 * builds the pager through setUpUI on success, or shows an error toast. Screen views go to Google
 * Analytics, and also to Localytics when that is enabled.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentReportPagerAdapter;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentAnalyticsActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;

    /**
     * Filled on the background thread in doInBackground and read on the UI thread in setUpUI only
     * after onPostExecute; it holds at most one live entry followed by at most one practice entry.
     */
    private ArrayList<AssessmentReportEntity> reportsData = new ArrayList<AssessmentReportEntity>();

    private ViewPager mViewPager;
    private AssessmentReportPagerAdapter mPagerAdapter;
    private PagerSlidingTabStrip tabs;

    private String mAssessmentTitle = "";
    private String mAssessmentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_report);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressBar = ((ProgressBar) findViewById(R.id.assessment_report_progress_bar));
        mViewPager = (ViewPager) findViewById(R.id.report_pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.report_tabs);

        Bundle extras = getIntent().getExtras();

        mAssessmentTitle = extras.getString("ASSESSMENT_TITLE");
        // Read by setUpUI to choose which tab opens first when both reports exist.
        mAssessmentType = extras.getString("ASSESSMENT_TYPE");


        // The id becomes params[0] for the task; the extra key must match the caller's exact
        // spelling.
        new getAssessmentReport().execute(extras.getString("ASSESSMENT_id"));

        // GA code to track activities
        Tracker t = ((ApplicationLevel) getApplication()).getTracker();
        t.setScreenName("Assessment Report Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private class getAssessmentReport extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... params)
        {
            // Starts with a null-status response, so if the request throws before assignment the
            // method falls through to returning "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String,String> reqParams = new HashMap<>();
            // The id is sent both in the request path and as a query parameter.
            reqParams.put("assessmentId", params[0]);

            try
            {
                response = ApiClient.doGetRequest("v1/assessments/"+params[0]+"/users", reqParams);
                // Any non-200 status falls through to "false", which makes onPostExecute show the
                // error toast.
                if(response.getStatusCode() == 200) {

                    // The server reports a token mismatch as this plain-text body on a 200 status;
                    // it is returned verbatim so onPostExecute can match the same marker.
                    if (response.getResponse().trim().equals("Auth token do not match"))
                    {
                        return response.getResponse();
                    }

                    else
                    {
                        // Each section is optional; if neither key is present, reportsData stays
                        // empty but "true" is still returned.
                        if(new JSONObject(response.getResponse()).has("liveReport"))
                        {
                            AssessmentReportEntity report = new AssessmentReportEntity();
                            report.setReportData(parseReportData(response, params[0], "liveReport"));
                            report.setReportTitle("Live Test Report");
                            reportsData.add(report);
                        }
                        if (new JSONObject(response.getResponse()).has("practiceReport")) {
                            AssessmentReportEntity report = new AssessmentReportEntity();
                            report.setReportData(parseReportData(response, params[0], "practiceReport"));
                            report.setReportTitle("Practice Test Report");
                            reportsData.add(report);
                        }
                        return "true";
                    }
                }
            }
            catch(Exception e)
            {
                // Parsing failures such as JSONException or NumberFormatException land here and
                // yield "false"; entries already added to reportsData before the failure stay in
                // the list.
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            if (result.trim().equals("Auth token do not match")) {
                // The auth marker is checked before "true" so a token mismatch always leads to the
                // login screen rather than the report.
                cancel(true);
                Utility.startLoginActivity(AssessmentAnalyticsActivity.this);
            }
            else if (result.equals("true")) {
                setUpUI();
            } else {
                Toast.makeText(AssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Reads the keyType section of the response; overall counts come only from the first
         * element of userAssessmentLevelReport. A missing section, array or field throws
         * JSONException, which doInBackground catches.
         */
        private AssessmentAnalyticsData  parseReportData(ServiceResponse response, String assessmentId, String keyType) throws JSONException {
            JSONObject jsonObject = new JSONObject(response.getResponse());
            JSONObject jsonObject1 = jsonObject.getJSONObject(keyType);
            JSONObject jsonObject2 = jsonObject1.getJSONArray("userAssessmentLevelReport").getJSONObject(0);
            AssessmentAnalyticsData assessmentAnalyticsData = new AssessmentAnalyticsData();

            if (keyType.equals("liveReport")) {
                // Rank is read only for the live section and falls back to an empty string when
                // absent.
                JSONObject rankObj = new JSONObject(response.getResponse()).getJSONObject(keyType);
                String rank = rankObj.optString("rank", "");
                assessmentAnalyticsData.setRank(rank);
            }

            assessmentAnalyticsData.setCorrectQuestionsCount(jsonObject2.getString("correctQuestions"));
            assessmentAnalyticsData.setInCorrectQuestionsCount(jsonObject2.getString("incorrectQuestions"));
            assessmentAnalyticsData.setSkippedQuestionsCount(jsonObject2.getString("skippedQuestions"));

            // The pattern always gives two decimals but no leading zero below 1, so 0.5 formats as
            // ".50".
            DecimalFormat numberFormat = new DecimalFormat("#.00");

            // totalTime is divided by 60000, treating it as milliseconds; for example 90000
            // becomes 1.5 and formats as "1.50".
            assessmentAnalyticsData.setTotalTimeTakenInMinutes(numberFormat.format(Double.parseDouble(jsonObject2.getString("totalTime")) / 60000));
            assessmentAnalyticsData.setTotalQuestionsCount(jsonObject2.getString("totalQuestions"));
            assessmentAnalyticsData.setMarksObtained(numberFormat.format(Double.parseDouble(jsonObject2.getString("marksObtained"))));
            assessmentAnalyticsData.setAssessmentId(assessmentId);
            assessmentAnalyticsData.setAssessmentTitle(mAssessmentTitle);

            JSONArray goalsArray = new JSONObject(response.getResponse()).getJSONObject(keyType).getJSONArray("userGoalLevelReport");
            ArrayList<AssessmentGoalsEntity> goalList = new ArrayList<AssessmentGoalsEntity>();

            for (int i = 0; i < goalsArray.length(); i++)
            {
                JSONObject jsonObj = goalsArray.getJSONObject(i);
                AssessmentGoalsEntity mGoalEntity = new AssessmentGoalsEntity();
                mGoalEntity.setGoalTitle(jsonObj.optString("goalName", ""));
                byte completePercentage;
                // Percentage of marks obtained: 7.5 marks of totalMarks 10 gives 750/10 = 75.
                // Without totalMarks, each question counts as 3 marks, so 6 marks over 4 questions
                // gives 600/12 = 50.
                if (jsonObj.has("totalMarks")) {
                    // The int cast truncates toward zero, so 66.6 becomes 66; results from 0 to
                    // 100 pass through the byte cast unchanged.
                    completePercentage = (byte) (int) ((jsonObj.getDouble("marksObtained") * 100.0) / jsonObj.getInt("totalMarks"));
                } else {
                    completePercentage = (byte) (int) ((jsonObj.getDouble("marksObtained") * 100.0) / (jsonObj.getInt("totalQuestions") * 3));
                }
                // Negative percentages, such as from negative marks, are clamped to 0.
                if (completePercentage < 0) {
                    completePercentage = 0;
                }
                mGoalEntity.setCompletePercentage((completePercentage) + "");
                goalList.add(mGoalEntity);
            }
            assessmentAnalyticsData.setAssessmentGoalList(goalList);

            return assessmentAnalyticsData;
        }
    }

    private void setUpUI()
    {
        // Called only after a successful fetch; the adapter builds one page per entry in
        // reportsData, in list order.
        mPagerAdapter = new AssessmentReportPagerAdapter(getSupportFragmentManager(), reportsData);
        mViewPager.setAdapter(mPagerAdapter);
        // Converts 4dp to pixels for the gap between pages on the current screen density.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        tabs.setViewPager(mViewPager);
        tabs.setIndicatorColor(getResources().getColor(R.color.colorPrimary));
        // If both reports exist, the tab strip stays visible, and when the assessment type is not
        // "live" the practice tab opens first. With only one report the tab strip is hidden.
        if(reportsData.size() == 2) {
            if (!mAssessmentType.equalsIgnoreCase("live")) {
                mViewPager.setCurrentItem(1);
            }
        } else {
            // This branch also runs when the response had neither section, leaving an empty pager
            // with no tabs.
            tabs.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Localytics tagging happens only when Utility reports it enabled; Google Analytics
        // tracking is unconditional.
        if(Utility.isLocalyticsEnabled(this))
            Localytics.tagScreen("Assessment Report Screen");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with reportActivityStop in onStop so Google Analytics sees the activity's visible
        // lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves exactly like a back press.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
