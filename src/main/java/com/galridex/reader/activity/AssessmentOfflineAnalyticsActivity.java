/*
 * Shows the result summary of a finished assessment from the AssessmentAnalyticsData passed in the
 * Intent: accuracy, total time, time per question, score, and a three-slice pie chart of correct,
 * incorrect and skipped counts. When the IS_SHOW_SOLUTION extra is true or absent, the solution
 * button opens the assessment in solution mode at once. When it is false, UpdateAssessmentStatus
 * first asks the server whether results may be shown. A "true" answer opens the solution, "false"
 * shows a not-declared message, and anything else shows an error. Screen views are reported to the
 * analytics trackers.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentOfflineAnalyticsActivity extends AppCompatActivity {
	/**
	 * The counts are kept as strings and parsed with Integer.parseInt wherever arithmetic or the
	 * chart needs numbers.
	 */
	private String correctCount;
	private String IncorrectCount;
	private String skippedCount;
	private String mScore;
	private String totalTimeTaken;
	private String assessmentId;
	private String assessmentTitle;
	private DefaultRenderer renderer;
	/**
	 * Formatted with "#.00": 12.5 minutes over 10 questions gives "1.25", and 5 over 10 gives
	 * ".50", because '#' drops a leading zero.
	 */
	private String timePerQuestion = "";
	private AssessmentAnalyticsData assessmentAnalyticsData;
	private GraphicalView mChart;
	private Context mContext;
	private boolean mIsShowSolution;
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assessment_offline_analytics);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mContext = this;
		assessmentAnalyticsData = (AssessmentAnalyticsData) getIntent().getSerializableExtra("assessment_analytics_data");
		// Defaults to true, so a launch without this extra skips the server check.
		mIsShowSolution = getIntent().getBooleanExtra("IS_SHOW_SOLUTION", true);

		correctCount = assessmentAnalyticsData.getCorrectQuestionsCount();
		mScore = assessmentAnalyticsData.getMarksObtained();
		IncorrectCount = assessmentAnalyticsData.getInCorrectQuestionsCount();
		skippedCount = assessmentAnalyticsData.getSkippedQuestionsCount();
		totalTimeTaken = assessmentAnalyticsData.getTotalTimeTakenInMinutes();
		timePerQuestion = new DecimalFormat("#.00").format(Double.parseDouble(totalTimeTaken)
				/ Integer.parseInt(assessmentAnalyticsData.getTotalQuestionsCount()));
		assessmentId = assessmentAnalyticsData.getAssessmentId();
		assessmentTitle = assessmentAnalyticsData.getAssessmentTitle();

		LinearLayout layout_graph = (LinearLayout) findViewById(R.id.offline_chart);
		TextView textviewAccuracy = (TextView) findViewById(R.id.offline_analytics_accuracy);
		TextView textviewTotalTimeTaken = (TextView) findViewById(R.id.offline_analytics_total_time_taken);
		TextView textviewTimePerQues = (TextView) findViewById(R.id.offline_analytics_time_per_question);
		TextView textviewScore = (TextView) findViewById(R.id.offline_analytics_score);

		Button showSolutionButton = (Button) findViewById(R.id.asmt_show_offline_solution_button);
		showSolutionButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A new UpdateAssessmentStatus is created for each click, since an AsyncTask
				// instance can run only once.
				if (mIsShowSolution)
					showSolution();
				else
					new UpdateAssessmentStatus().execute();
			}
		});

		// Skipped questions are left out. For example, 7 correct and 3 incorrect give 700/10 = 70,
		// and integer division truncates, so 2 correct and 1 incorrect give 66.
		int answeredCount = Integer.parseInt(correctCount) + Integer.parseInt(IncorrectCount);
		// no answered questions means zero accuracy
		int accuracy = answeredCount > 0 ? (Integer.parseInt(correctCount) * 100) / answeredCount : 0;

		// show summary values in analytics
		textviewAccuracy.setText(accuracy + "%");
		textviewTotalTimeTaken.setText(totalTimeTaken + " Mins");
		textviewTimePerQues.setText(timePerQuestion + " Mins");
		textviewScore.setText(mScore);

		// The slice order here must match the color order below, because the i-th series renderer
		// styles the i-th slice.
		CategorySeries series = new CategorySeries("pie");
		series.add("CORRECT", Integer.parseInt(correctCount));
		series.add("INCORRECT ", Integer.parseInt(IncorrectCount));
		series.add("SKIPPED ", Integer.parseInt(skippedCount));

		List<Integer> colors = new ArrayList<>();
		// Three colors, one for each slice added above; the loop copies exactly these three into
		// the list.
		int[] colorr = {Color.parseColor("#00BFC0"), Color.parseColor("#FF8497"),
				Color.parseColor("#56ADDB"),};
		for (int i = 0; i < 3; i++) {
			colors.add(colorr[i]);
		}
		renderer = new DefaultRenderer();
		for (int color = 0; color < colors.size(); color++) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(colors.get(color));
			r.setDisplayBoundingPoints(false);
			r.setDisplayChartValues(false);
			r.setChartValuesTextSize(18);
			r.setStroke(BasicStroke.SOLID);
			renderer.addSeriesRenderer(r);
		}
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false);
		renderer.setZoomButtonsVisible(false);
		renderer.setApplyBackgroundColor(false);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setChartTitle("Result");
		renderer.setLabelsColor(Color.BLACK);
		renderer.setMargins(new int[]{20, 100, 20, 15});
		renderer.setLabelsTextSize(20);
		renderer.setChartTitleTextSize(30);
		// Slice labels are hidden; the legend and displayed values identify the slices instead.
		renderer.setShowLabels(false);
		renderer.setLegendTextSize(25);
		renderer.setDisplayValues(true);
		// Rotates the first slice (CORRECT) to begin at 90 degrees.
		renderer.setStartAngle(90);
		mChart = ChartFactory.getPieChartView(this, series, renderer);
		mChart.repaint();
		layout_graph.addView(mChart);

		// Assumes the application object is an ApplicationLevel that supplies the shared tracker.
		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("Assessment Offline Report Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(this))
			Localytics.tagScreen("Assessment Offline Report Screen");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so the analytics library sees matching
		// activity start and stop events.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the toolbar shows only the home (up) action.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@SuppressLint("NewApi")
	private void showSolution() {
		LoadAssessmentTask task = new LoadAssessmentTask(mContext, assessmentTitle, assessmentId, true, "");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * Returns "true" or "false" from the resource's showResult flag, or null when the request
	 * fails, the status is not 200, parsing fails or the flag is missing.
	 */
	private class UpdateAssessmentStatus extends AsyncTask<Void, Void, String> {
		/**
		 * Starts with the NULL status code, so an IOException falls through to a null result
		 * instead of reading an unset response.
		 */
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		/**
		 * Belongs to this task instance, so it is always null in onPreExecute and a new dialog is
		 * built for each run.
		 */
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GalridexLogger.error("saveAssessmentAnalyticsDataTask", "Task onPreExecute ");
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(AssessmentOfflineAnalyticsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Loading...");
			}

			if (!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			Map<String, String> inputMap = new HashMap<String, String>();
			// The assessment id is sent both in the path and as a request parameter.
			inputMap.put("assessmentId", assessmentId);
			try {
				response = ApiClient.doGetRequest("/assessments/" + assessmentId + "/info", inputMap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					JSONObject jsonObject = new JSONObject(response.getResponse());
					JSONObject galridexResourceObj = jsonObject.getJSONObject("galridex:resource");
					// If the key is absent, result stays null and onPostExecute shows the generic
					// error.
					if (galridexResourceObj.has("galridex:showResult")) {
						result = galridexResourceObj.getBoolean("galridex:showResult") ? "true" : "false";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if ("true".equals(result)) {
				showSolution();
			} else if ("false".equals(result)) {
				String msg = "Result is not yet declared by your Institute.";
				// A non-empty message held statically by AssessmentGridViewAdapter2 replaces the
				// default text.
				if (AssessmentGridViewAdapter2.mOnSubmitMessage.length() > 0)
					msg = AssessmentGridViewAdapter2.mOnSubmitMessage;

				Toast.makeText(AssessmentOfflineAnalyticsActivity.this, msg, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(AssessmentOfflineAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
		}
	}
}
