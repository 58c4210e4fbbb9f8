/*
 * Shows one chapter's assessments and its goals in two RecyclerViews, using the subject name, the
 * assessment list and the chapter entity passed in the launching Intent. On create, a background
 * task requests a report for each goal. It writes a completion percentage into that goal entity
 * and then refreshes the goals adapter. The task runs again on restart, but only when the static
 * recently-taken id matches an assessment in this list. The progress dialog field is shared
 * between the activity and that task. openAssessment starts a LoadAssessmentTask and keeps its
 * handle, so onDestroy can cancel it along with the goal task.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentDetailActivity extends AppCompatActivity {

	/**
	 * Current goal-report task; onRestart cancels it and replaces it with a new one, and onDestroy
	 * cancels it.
	 */
	private LoadGoalCompleteData mLoadGoalCompleteData;
	private Activity mActivity;
	/**
	 * Shared with LoadGoalCompleteData, which creates it lazily when null and sets it back to null
	 * after dismissing, so each run gets a fresh dialog.
	 */
	private ProgressDialog progressDialog;
	private String mSubjectName;
	private String mChapterName;
	private LoadAssessmentTask mLoadAssessmentTask;
	RecyclerView goalsGridView;
	RecyclerView assessmentGridView;
	AssessmentGoalsGridViewAdapter2 mAssessmentGoalsGridViewAdapter;
	AssessmentGridViewAdapter2 mAssessmentGridViewAdapter;
	ArrayList<AssessmentGoalsEntity> mGoalsList;
	private Toolbar mToolbar;
	/**
	 * Static, so it outlives any single instance of this screen; onRestart clears it to "" once it
	 * matches, so one taken assessment triggers at most one refresh.
	 */
	public static String mRecentlyTakenAssessmentId = "";
	ArrayList<AssessmentEntity> mCurrentAssessmentList = new ArrayList<>();
	private GridLayoutManager mGridLayoutManager;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		progressDialog = null;
		setContentView(R.layout.activity_assessment_detail);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		Intent mIntent = getIntent();
		mSubjectName = mIntent.getStringExtra("SUBJECT_NAME");
		mCurrentAssessmentList = (ArrayList<AssessmentEntity>) mIntent.getSerializableExtra("CHAPTER_ASSESSMENTS");
		AssessmentChaptersEntity mAssessmentChaptersEntity = (AssessmentChaptersEntity) mIntent.getSerializableExtra("ASSESSMENT_CHAPTER_ENTITY");
		// The goal entities are shared by reference with the goals adapter and the background
		// task; the task sets percentages on these same objects, and updateEntries then shows
		// them.
		mGoalsList = mAssessmentChaptersEntity.getGoalList();
		mChapterName = mAssessmentChaptersEntity.getChapterName();

		// onPostExecute runs on the main thread after onCreate returns, so the goals adapter
		// assigned below already exists when the task touches it.
		mLoadGoalCompleteData = new LoadGoalCompleteData();
		// On HONEYCOMB and later, the thread-pool executor lets this task run in parallel instead
		// of queueing behind other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mLoadGoalCompleteData.execute();

		getSupportActionBar().setTitle(mChapterName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		goalsGridView = (RecyclerView) findViewById(R.id.assessments_goals_gridview);
		assessmentGridView = (RecyclerView) findViewById(R.id.assessment_detail_gridview);
		goalsGridView.setNestedScrollingEnabled(false);
		assessmentGridView.setNestedScrollingEnabled(false);

		mAssessmentGoalsGridViewAdapter = new AssessmentGoalsGridViewAdapter2(this, mGoalsList);
		goalsGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		mAssessmentGridViewAdapter = new AssessmentGridViewAdapter2(this, mCurrentAssessmentList);
		// The column count comes from an integer resource that can differ per configuration, which
		// is why onConfigurationChanged builds a new manager.
		mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
		assessmentGridView.setLayoutManager(mGridLayoutManager);

		goalsGridView.setAdapter(mAssessmentGoalsGridViewAdapter);
		assessmentGridView.setAdapter(mAssessmentGridViewAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Utility.isLocalyticsEnabled(this))
			Localytics.tagScreen("Assessment Detail Screen (Test List with Goals)");
	}

	@SuppressLint("NewApi")
	@Override
	public void onRestart() {
		super.onRestart();
		boolean mIsAssessmentTaken = false;

		// Refresh when the recently taken assessment belongs to this list
		if (mRecentlyTakenAssessmentId.length() > 0) {
			// Linear scan; stops at the first assessment whose id equals the recently taken one.
			for (AssessmentEntity assessment : mCurrentAssessmentList) {
				if (mRecentlyTakenAssessmentId.equals(assessment.getAssessmentId())) {
					mRecentlyTakenAssessmentId = "";
					mIsAssessmentTaken = true;
					break;
				}
			}

			if (mIsAssessmentTaken) {
				mAssessmentGridViewAdapter.updateEntries(mCurrentAssessmentList);

				// Cancels any still-running report task first, so that two tasks never update the
				// goal entities at the same time.
				if (mLoadGoalCompleteData != null) {
					mLoadGoalCompleteData.cancel(true);
				}
				mLoadGoalCompleteData = new LoadGoalCompleteData();
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					mLoadGoalCompleteData.execute();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when the activity handles the change itself rather than being recreated, so
		// the grid must be given the new column count here.
		mGridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.assessment_catagory_columns));
		assessmentGridView.setLayoutManager(mGridLayoutManager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Drops the list reference before navigating back; onDestroy does the same.
				mCurrentAssessmentList = null;
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled and the dialog is dismissed before super.onDestroy, so later
		// callbacks do not show UI on a destroyed window.
		mCurrentAssessmentList = null;
		if (mLoadGoalCompleteData != null)
			mLoadGoalCompleteData.cancel(true);
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (mLoadAssessmentTask != null)
			mLoadAssessmentTask.cancel(true);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void openAssessment(AssessmentEntity assessment, boolean solutionMode, String keyTypeForReport) {
		mLoadAssessmentTask = new LoadAssessmentTask(this, assessment.title, assessment.assessmentId, solutionMode, keyTypeForReport);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			mLoadAssessmentTask.execute();
	}

	/**
	 * Fetches one report per goal and turns it into a percentage. An empty goal list returns
	 * false, which shows the error toast.
	 */
	private class LoadGoalCompleteData extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Body of the last 200 response; it stays "" if none arrived, and onPostExecute reads it
		 * to detect an auth mismatch.
		 */
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
			// Reuses an existing dialog rather than stacking a second one.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.setMessage("Loading Assessments...");
			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			boolean isServiceCalledSuccessfully = false;
			Map<String, String> inputMap = new HashMap<String, String>();
			// One GET per goal. The loop stops at the first non-200 status or auth mismatch, and
			// any exception returns false, leaving the remaining goals untouched.
			for (AssessmentGoalsEntity mAssessmentGoalsEntity : mGoalsList) {
				String mGoalName = mAssessmentGoalsEntity.getGoalTitle();
				// The same map is reused for each goal, so it is cleared before the three keys are
				// put.
				inputMap.clear();
				inputMap.put("subjectName", mSubjectName);
				inputMap.put("chapterName", mChapterName);
				inputMap.put("goalName", mGoalName);
				try {
					response = ApiClient.doGetRequest("/assessments/goalName/report", inputMap, true);
					if (response.getStatusCode() == 200) {
						result = response.getResponse();
						// The server reports a bad token as a 200 response with this body;
						// breaking here lets onPostExecute send the user to login.
						if (result.trim().equals("Auth token do not match")) {
							isServiceCalledSuccessfully = false;
							break;
						}
						isServiceCalledSuccessfully = true;
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// An empty data array leaves the goal's previous percentage as it was.
						if (jsonArray.length() > 0) {
							JSONObject goalObj = jsonArray.getJSONObject(0);
							double value;
							if (goalObj.has("totalMarks")) {
								// Example: marksObtained 18 and totalMarks 24 give 18*100/24 =
								// 75.0. Without totalMarks, 18 marks out of 10 questions gives
								// 18*100/(10*3) = 60.0.
								value = ((goalObj.getDouble("marksObtained") * 100) / (goalObj.getDouble("totalMarks")));
							} else
								value = ((goalObj.getDouble("marksObtained") * 100) / (goalObj.getDouble("totalQuestions") * 3));
							if (value < 0)
								value = 0;
							else
								value = (int) Math.round(value);
							mAssessmentGoalsEntity.setCompletePercentage("" + value);
						}
					} else {
						isServiceCalledSuccessfully = false;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			return isServiceCalledSuccessfully;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {

			// The dialog is dismissed and nulled so the next run's onPreExecute builds a new one.
			if ((progressDialog != null) && (progressDialog.isShowing())) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Checks the saved body rather than isSuccess, because an auth mismatch also returns
			// false and must not show the generic error.
			if (result.trim().equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				AssessmentDetailActivity.this.finish();
			} else {
				// The goal objects were updated in place, so passing the same list refreshes the
				// shown percentages.
				if (isSuccess)
					mAssessmentGoalsGridViewAdapter.updateEntries(mGoalsList);
				else
					Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
