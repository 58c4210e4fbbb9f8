/*
 * Shows the chapters of assessments for one subject, named by the SUBJECT_NAME intent extra.
 * onCreate sets up the toolbar and list, then starts a background task that fetches the subject's
 * assessments. The task fills two lists: a flat list of every assessment, and chapters grouped
 * from those assessments. It then hands the chapter list to the adapter on the UI thread. Tapping
 * a chapter collects that chapter's assessments by id from the flat list and opens the detail
 * screen with them. An auth-token mismatch sends the user to login, other failures show a toast,
 * and onDestroy cancels the task and dismisses the progress dialog it shares with the task.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentChapterListAdapter;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentChaptersActivity extends AppCompatActivity {

    private ListView chapterListView;
    private Activity mActivity;
    private String subjectName;
    /**
     * Chapters built by the task; the adapter is created over this same list object, and the task
     * clears, refills and returns it.
     */
    private ArrayList<AssessmentChaptersEntity> ASSESSMENT_CHAPTERS_LIST = new ArrayList<>();
    /**
     * Every assessment from the last fetch, in response order; the click handler resolves a
     * chapter's assessment ids against this list.
     */
    private ArrayList<AssessmentEntity> ASSESSMENT_LIST = new ArrayList<>();
    private AssessmentChapterListAdapter mAdapter;
    /**
     * Kept so onDestroy can cancel a fetch still running.
     */
    private LoadAssessmentChapterListTask mLoadAssessmentChapterListTask;
    /**
     * Null means no dialog exists; onPreExecute creates one lazily, while onPostExecute and
     * onDestroy dismiss it and reset it to null.
     */
    private ProgressDialog progressDialog;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = null;
        ASSESSMENT_LIST.clear();
        ASSESSMENT_CHAPTERS_LIST.clear();
        mActivity = this;
        setContentView(R.layout.activity_assessment_chapters);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Used as the toolbar title, forwarded to the detail screen, and URL-encoded into the
        // request path by the task.
        subjectName = getIntent().getStringExtra("SUBJECT_NAME");
        getSupportActionBar().setTitle(subjectName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        chapterListView = (ListView)findViewById(R.id.assessment_chapters_listview);
        mAdapter = new AssessmentChapterListAdapter(this, ASSESSMENT_CHAPTERS_LIST);
        chapterListView.setAdapter(mAdapter);
        chapterListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                ((ApplicationLevel) getApplication()).sendAnalyticsEvent("TEST CHAPTER", "TestChapterCardClicked ","TestChapterCardClicked ", 1L);
                // Items are AssessmentChaptersEntity because the adapter was built over the
                // chapter list.
                Object o = chapterListView.getItemAtPosition(position);
                AssessmentChaptersEntity assessmentChapterEntity = (AssessmentChaptersEntity) o;
                ArrayList<String> assessmentIds = assessmentChapterEntity.getAssessmentIdList();
                ArrayList<AssessmentEntity> chapterAssessmentList = new ArrayList<>();
                // For each id in the chapter's order, scans the flat list and takes the first
                // match; ids with no match are skipped. Example: chapter ids [b, a] and
                // assessments [a, b, c] give [b, a].
                for(String assessmentId : assessmentIds){
                    for(AssessmentEntity assessment : ASSESSMENT_LIST){
                        if(assessmentId.equals(assessment.getAssessmentId())){
                            chapterAssessmentList.add(assessment);
                            break;
                        }
                    }
                }
                Intent assessmentDetailIntent = new Intent(mActivity, AssessmentDetailActivity.class);
                // The chapter entity and assessment list travel as intent extras, so their types
                // must be storable in a Bundle.
                assessmentDetailIntent.putExtra("ASSESSMENT_CHAPTER_ENTITY", assessmentChapterEntity);
                assessmentDetailIntent.putExtra("CHAPTER_ASSESSMENTS", chapterAssessmentList);
                assessmentDetailIntent.putExtra("SUBJECT_NAME", subjectName);
                startActivity(assessmentDetailIntent);
            }
        });

        // The lists were just cleared, so this check passes and each new instance of the screen
        // fetches again.
        if (ASSESSMENT_CHAPTERS_LIST.size() == 0) {
            mLoadAssessmentChapterListTask = new LoadAssessmentChapterListTask();
            mLoadAssessmentChapterListTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen tagging happens only when Utility reports Localytics as enabled; it runs on every
        // resume, not just once.
        if(Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Assessment Chapters Screen");
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts a running doInBackground, and AsyncTask then skips
        // onPostExecute. Dismissing the dialog here avoids it outliving the activity window.
        if (mLoadAssessmentChapterListTask != null)
            mLoadAssessmentChapterListTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the menu stays empty; the only item handled below is the
        // toolbar's up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retStatus = false;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                retStatus = true;
                break;
            default:
                retStatus = super.onOptionsItemSelected(item);
        }

        return retStatus;
    }

    private class LoadAssessmentChapterListTask  extends AsyncTask<Void, Void, ArrayList<AssessmentChaptersEntity>> {

        /**
         * Raw body of a 200 response, kept so onPostExecute can check for the auth message. It
         * stays "" after a non-200 status or a network failure, so those cases take the toast
         * branch.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
            // Reuses an existing dialog; it cannot be cancelled by back or an outside touch, so it
            // stays up until the task ends.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading chapters list...");
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected ArrayList<AssessmentChaptersEntity> doInBackground(Void... params) {
            // Defaults to NULL_STATUS_CODE so that, if the request throws, the status check below
            // fails and null is returned.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            try {
                // The subject name is URL-encoded into the path, for example "Class 9" becomes
                // "Class+9".
                response = ApiClient.doGetRequest("v1/users/assessments/subjects/" + URLEncoder.encode(subjectName), inputMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                // Only HTTP 200 is parsed; any other status returns null and leads to the error
                // toast.
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                    // The auth mismatch arrives as plain text with status 200. Returning null here
                    // lets onPostExecute tell it apart through result.
                    if(result.trim().equals("Auth token do not match")){
                        return null;
                    }else {
                        // The body must be a JSON array of assessment objects; anything else
                        // throws and is caught below, returning null.
                        JSONArray jsonArray = new JSONArray(result);
                        // Both lists are cleared only after the body parses as an array. A later
                        // exception leaves them partly refilled.
                        ASSESSMENT_CHAPTERS_LIST.clear();
                        ASSESSMENT_LIST.clear();

                        for(int i = 0;i<jsonArray.length();i++) {
                                final JSONObject assessment = jsonArray.getJSONObject(i);
                                AssessmentEntity ae = new AssessmentEntity();
                                // _id, attempted, title, totalQuestions and totalTime are
                                // required, and a missing one aborts the whole parse. The
                                // remaining fields fall back to defaults: showResult true, status
                                // "active", type "practice", and empty strings.
                                ae.setAssessmentId(assessment.getString("_id"));
                                ae.setIsAttempted(assessment.getString("attempted"));
                                ae.setTitle(assessment.getString("title"));
                                ae.setTotalQuestionCount(assessment.getString("totalQuestions"));
                                ae.setTotalTime(assessment.getString("totalTime"));
                                ae.setShowResult(assessment.optBoolean("showResult",true));
                                ae.setStatus(assessment.optString("status", "active"));
                                ae.setPreInstruction(assessment.optString("preInstruction","").trim());
                                ae.setPostInstruction(assessment.optString("postInstruction","").trim());
                                ae.setType(assessment.optString("type","practice").trim());
                                ae.setStartTime(assessment.optString("startTime","").trim());
                                // Each assessment is recorded before its chapters, so the click
                                // handler can find it by _id.
                                ASSESSMENT_LIST.add(ae);
                                JSONArray chapterArray = new JSONArray();
                                // chapter-names may be an array or a single object. A single
                                // object is wrapped in a one-element array so the loop below
                                // handles both shapes; a missing key throws.
                                if(assessment.get("chapter-names") instanceof  JSONArray){
                                    chapterArray = assessment.getJSONArray("chapter-names");
                                }else{
                                    chapterArray.put(assessment.getJSONObject("chapter-names"));
                                }
                                for(int j = 0;j<chapterArray.length();j++){
                                    // Each chapter entry must carry "galridex:objectives" and
                                    // "galridex:chapter-name", otherwise parsing aborts.
                                    JSONObject chapterobj = chapterArray.getJSONObject(j).getJSONObject("galridex:objectives");
                                    String chapterName = chapterArray.getJSONObject(j).getString("galridex:chapter-name");
                                    JSONArray goalsArray;
                                    // The same array-or-single-value shape applies to
                                    // "galridex:objective". A single objective is read as a string
                                    // and wrapped.
                                    if(chapterobj.get("galridex:objective") instanceof  JSONArray){
                                        goalsArray = chapterobj.getJSONArray("galridex:objective");
                                    }else{
                                        goalsArray = new JSONArray();
                                        goalsArray.put(chapterobj.getString("galridex:objective"));
                                    }
                                    // Chapters are merged by name across assessments. Example: A1
                                    // lists [Algebra] and A2 lists [Algebra, Geometry], giving
                                    // Algebra with ids [A1, A2] and Geometry with [A2].
                                    if(ASSESSMENT_CHAPTERS_LIST.size() > 0){
                                        int flagIndex = -1;
                                        // Keeps the last matching index, but names are unique in
                                        // the list because a chapter is only added when no match
                                        // exists.
                                        for(int k = 0;k<ASSESSMENT_CHAPTERS_LIST.size();k++){
                                            if(ASSESSMENT_CHAPTERS_LIST.get(k).getChapterName().equals(chapterName)){
                                                flagIndex = k;
                                            }
                                        }
                                        if(flagIndex != -1){
                                            ArrayList<AssessmentGoalsEntity> goalList = ASSESSMENT_CHAPTERS_LIST.get(flagIndex).getGoalList();
                                            for(int l = 0;l <goalsArray.length();l++){
                                                // Goals must be JSON strings; any other value throws
                                                // ClassCastException, which the outer catch turns
                                                // into null.
                                                String goal = (String)goalsArray.get(l);
                                                // Goals are deduplicated by title. Example: existing
                                                // [x, y] plus incoming [y, z] gives [x, y, z].
                                                boolean flag = true;
                                                for(AssessmentGoalsEntity entity : goalList){
                                                    if(entity.getGoalTitle().equals(goal)){
                                                        flag = false;
                                                        break;
                                                    }
                                                }
                                                if(flag){
                                                    AssessmentGoalsEntity mAssessmentGoalsEntity = new AssessmentGoalsEntity();
                                                    mAssessmentGoalsEntity.setGoalTitle(goal);
                                                    // "nan" marks an unknown completion; nothing in this
                                                    // class computes a percentage.
                                                    mAssessmentGoalsEntity.setCompletePercentage("nan");
                                                    goalList.add(mAssessmentGoalsEntity);
                                                }
                                            }
                                            ASSESSMENT_CHAPTERS_LIST.get(flagIndex).setGoalList(goalList);
                                            ArrayList<String> assessmentIdsList = ASSESSMENT_CHAPTERS_LIST.get(flagIndex).getAssessmentIdList();
                                            // An assessment naming the same chapter twice still
                                            // adds its id only once.
                                            if(!assessmentIdsList.contains(assessment.getString("_id"))){
                                                assessmentIdsList.add(assessment.getString("_id"));
                                            }
                                            ASSESSMENT_CHAPTERS_LIST.get(flagIndex).setAssessmentIdList(assessmentIdsList);
                                        }else{
                                            // First sighting of this chapter name: a new entry
                                            // starts with this assessment's id and all of its
                                            // goals.
                                            AssessmentChaptersEntity ace = new AssessmentChaptersEntity();
                                            ace.setChapterName(chapterName);
                                            ArrayList<String> assessmentIdList = new ArrayList<>();
                                            assessmentIdList.add(assessment.getString("_id"));
                                            ace.setAssessmentIdList(assessmentIdList);
                                            ArrayList<AssessmentGoalsEntity> goalList = new ArrayList<>();
                                            for(int l = 0;l <goalsArray.length();l++){
                                                AssessmentGoalsEntity mAssessmentGoalsEntity = new AssessmentGoalsEntity();
                                                mAssessmentGoalsEntity.setGoalTitle((String) goalsArray.get(l));
                                                mAssessmentGoalsEntity.setCompletePercentage("nan");
                                                goalList.add(mAssessmentGoalsEntity);
                                            }
                                            ace.setGoalList(goalList);
                                            ASSESSMENT_CHAPTERS_LIST.add(ace);
                                        }
                                    }else{
                                        // Same construction as the new-chapter branch above, for
                                        // the first chapter seen overall.
                                        AssessmentChaptersEntity ace = new AssessmentChaptersEntity();
                                        ace.setChapterName(chapterName);
                                        ArrayList<String> assessmentIdList = new ArrayList<>();
                                        assessmentIdList.add(assessment.getString("_id"));
                                        ace.setAssessmentIdList(assessmentIdList);
                                        ArrayList<AssessmentGoalsEntity> goalList = new ArrayList<>();
                                        for(int k = 0;k <goalsArray.length();k++){
                                            AssessmentGoalsEntity mAssessmentGoalsEntity = new AssessmentGoalsEntity();
                                            mAssessmentGoalsEntity.setGoalTitle((String) goalsArray.get(k));
                                            mAssessmentGoalsEntity.setCompletePercentage("nan");
                                            goalList.add(mAssessmentGoalsEntity);
                                        }
                                        ace.setGoalList(goalList);
                                        ASSESSMENT_CHAPTERS_LIST.add(ace);
                                    }

                                }
                        }
                        // Returns the field itself, the same object the adapter was created with.
                        return ASSESSMENT_CHAPTERS_LIST;
                    }
                }else{
                    return null;
                }

            }catch(Exception e){
                // Any failure, including JSONException and ClassCastException, ends as null and a
                // toast.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AssessmentChaptersEntity> entries){
            // Dismisses and drops the dialog so a later onPreExecute builds a fresh one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Both auth failure and parse errors yield null entries, so the raw body decides which
            // case applies.
            if(result.trim().equals("Auth token do not match")){
                cancel(true);
                // Opens login and finishes this screen so back does not return to an
                // unauthenticated list.
                Utility.startLoginActivity(mActivity);
                finish();
            }else if (entries != null) {
                // invalidateViews redraws the rows already on screen with the new data.
                mAdapter.updateEntries(entries);
                chapterListView.invalidateViews();
            } else {
                // Shown for a non-200 status, a network failure, or a malformed body.
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }

    }

}
