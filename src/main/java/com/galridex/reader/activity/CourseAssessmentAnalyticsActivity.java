/*
 * Shows a user's result for one course assessment and offers the next action. onCreate reads the
 * assessment and course ids from the launching intent, wires the two action labels and starts
 * getCourseAssessmentReport. That task fetches the user's report, fills the activity's count
 * arrays and score strings on a background thread, and works out the percentage and pass state.
 * For offline courses it also records unlocks and scores in SessionUtility. onPostExecute then
 * fills the views, draws up to two bar charts and picks which action labels show from the course
 * stage and pass state; the click handlers branch on the label text it may set.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.ColoredBarChart;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

	private LoadAssessmentTask mLoadAssessmentTask;
	private String mAssessmentTitle = "";
	private String mAssessmentId = "";
	private String mCourseStage = "";
	/**
	 * Only assigned when the stage is midCourse or postCourse; other stages keep the initial
	 * false, which sends them to the Re Attempt branch in onPostExecute.
	 */
	private boolean isPaasInMidCourseQuiz = false;// For a midCourse or postCourse quiz: true if the user reached the passing percentage, else false.
	private CardView mMarksCard, mPreCourseCard;
	private String mCourseId = "";
	private boolean isCourseOffline = false;
	/**
	 * Bar heights for openChart in mLabels order: index 0 total, 1 correct, 2 incorrect, 3
	 * skipped, filled by doInBackground from the latest attempt.
	 */
	int[] expense = new int[4];
	/**
	 * Marks for up to five attempts; slots that doInBackground does not fill stay 0 and still plot
	 * as empty bars with blank labels.
	 */
	int[] comparisonData = {0, 0, 0, 0, 0};
	/**
	 * Only the length (5) matters to the comparison loops; doInBackground writes each slot with
	 * its own position, so the values never change.
	 */
	int[] index = {0, 1, 2, 3, 4};

	/**
	 * Must stay aligned with expense, since openChart pairs mLabels[i] with expense[i].
	 */
	private String[] mLabels = new String[]{"Total", "Correct", "Incorrect", "Skipped"};
	/**
	 * Date labels for the comparison bars, set in the same slot order as comparisonData.
	 */
	private String[] mComparisonChartLabels = new String[]{"", "", "", "", ""};
	private View chart;
	private View comparisonChart;
	/**
	 * Taken from assessmentTotalMarks; it is the divisor for the percentage and the y-axis maximum
	 * of the comparison chart.
	 */
	int totalMarks;
	private CardView mPostQuizCard2;
	private TextView marksTextView, correctQuestions, inCorrectQuestions, skippedQuestions, nextItemTextView, viewSolutionTextView;
	private SessionUtility mPrefs;
	View seperatorView;
	private ProgressBar mProgressBar;
	private Toolbar mToolbar;
	/**
	 * Written on the background thread and read only in onPostExecute, after the task has
	 * finished.
	 */
	String marksObtained;
	private String correctCount, inCorrectCount, skippedCount;
	String totalTimeTaken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_assessment_analytics);
		mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mProgressBar = (ProgressBar) findViewById(R.id.course_report_progress_bar);
		nextItemTextView = (TextView) findViewById(R.id.next_item_label);
		viewSolutionTextView = (TextView) findViewById(R.id.view_solution_label);
		marksTextView = (TextView) findViewById(R.id.marks_obtained);
		correctQuestions = (TextView) findViewById(R.id.correct_count);
		inCorrectQuestions = (TextView) findViewById(R.id.incorrect_count);
		skippedQuestions = (TextView) findViewById(R.id.skipped_count);
		mMarksCard = (CardView) findViewById(R.id.marks_card);
		mPreCourseCard = (CardView) findViewById(R.id.pre_course_card);
		seperatorView = (View) findViewById(R.id.view_seperator);
		// Assumes the launching intent carries extras with these exact keys, including the
		// mixed-case ASSESSMENT_id.
		Bundle bundle = getIntent().getExtras();
		mAssessmentTitle = bundle.getString("ASSESSMENT_TITLE");
		mAssessmentId = bundle.getString("ASSESSMENT_id");
		isCourseOffline = bundle.getBoolean("IS_COURSE_OFFLINE", false);
		mCourseId = bundle.getString("COURSE_ID");
		getSupportActionBar().setTitle(mAssessmentTitle);
		mPrefs = SessionUtility.getInstance(this);
		// "Next Item" tells the course screen to open the next item and closes this one; "Re
		// Attempt" reloads the assessment with the same arguments the other label uses for a
		// re-attempt.
		nextItemTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nextItemTextView.getText().equals("Next Item")) {
					openCourseItem(mAssessmentId, "next", true);
					finish();
				} else if (nextItemTextView.getText().equals("Re Attempt")) {
					mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId, mCourseId, false, isCourseOffline, true);
					// On API 11 and later, plain execute() runs tasks one at a time, so the thread
					// pool lets this load run without waiting behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11)
						mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mLoadAssessmentTask.execute();
				}
			}
		});

		// "View Solution" loads the assessment in solution mode (fifth argument true, last false);
		// any other text, such as the "Re Attempt" set by onPostExecute, loads it for a re-attempt
		// instead.
		viewSolutionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewSolutionTextView.getText().equals("View Solution")) {
					mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId, mCourseId, true, isCourseOffline, false);
					if (Build.VERSION.SDK_INT >= 11)
						mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mLoadAssessmentTask.execute();
				} else {
					mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId, mCourseId, false, isCourseOffline, true);
					if (Build.VERSION.SDK_INT >= 11)
						mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						mLoadAssessmentTask.execute();
				}

			}
		});

		// The report loads in the background; every score view and chart stays unset until its
		// onPostExecute runs.
		new getCourseAssessmentReport().execute();
		// Google Analytics
		// Get tracker.
		Tracker t = ((ApplicationLevel) CourseAssessmentAnalyticsActivity.this.getApplication()).getTracker();
		// Set screen name.
		t.setScreenName("Course Assessment Report Screen");
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// END: Google Analytics
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so Google Analytics can follow this activity's
		// visible lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered for "OPEN_COURSE_ITEM"
	 * in this app's process receive it; the extras carry the current item id, the action and the
	 * enable flag.
	 */
	private void openCourseItem(String currentItemId, String action, boolean isEnableNextItem) {
		Intent intent = new Intent("OPEN_COURSE_ITEM");
		intent.putExtra("CURRENT_ITEM_ID", currentItemId);
		intent.putExtra("ACTION", action);
		intent.putExtra("ENABLE_NEXT_ITEM", isEnableNextItem);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			// Up navigation goes through onBackPressed so it also sets the refresh flag below.
			case android.R.id.home:
				onBackPressed();
				retValue = true;
				break;

			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	@Override
	public void onBackPressed() {
		// Both back and Up reach this line, but the finish() after "Next Item" does not pass
		// through here.
		CourseTocActivity.sRefreshItemFlag = true;
		super.onBackPressed();
	}

	public void finishActivity() {
		finish();
	}


	/**
	 * Draws one series of four bars from expense, labelled by mLabels at x positions 0 to 3; it is
	 * called only for non-preCourse stages.
	 */
	private void openChart() {

		int[] x = {0, 1, 2, 3};

		// Creating an XYSeries for the question counts
		XYSeries expenseSeries = new XYSeries("Questions Chart");
		// Adding data to the series
		for (int i = 0; i < x.length; i++) {
			expenseSeries.add(i, expense[i]);
		}

		// Creating a dataset to hold the series
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Adding the series to the dataset
		dataset.addSeries(expenseSeries);

		// Creating XYSeriesRenderer to customize the series
		XYSeriesRenderer expenseRenderer = new XYSeriesRenderer();
		expenseRenderer.setColor(0xff08a3f5);
		expenseRenderer.setFillPoints(true);
		expenseRenderer.setChartValuesTextSize(20);
		expenseRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
		expenseRenderer.setLineWidth(2);
		expenseRenderer.setDisplayChartValues(true);

		// Creating a XYMultipleSeriesRenderer to customize the whole chart
		XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

		multiRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// Zero numeric x labels, so only the text labels added below appear under the bars.
		multiRenderer.setXLabels(0);
		multiRenderer.setChartTitle("");
		multiRenderer.setXTitle("");
		multiRenderer.setYTitle("Number of questions");
		multiRenderer.setChartTitleTextSize(32);
		multiRenderer.setAxisTitleTextSize(30);
		multiRenderer.setLabelsTextSize(30);
		multiRenderer.setLegendTextSize(25);
		multiRenderer.setZoomButtonsVisible(false);
		multiRenderer.setPanEnabled(false, false);
		multiRenderer.setClickEnabled(false);
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setShowGridY(false);
		multiRenderer.setShowGridX(false);
		multiRenderer.setFitLegend(true);
		multiRenderer.setShowGrid(false);
		multiRenderer.setZoomEnabled(false);
		multiRenderer.setExternalZoomEnabled(false);
		multiRenderer.setAntialiasing(true);
		multiRenderer.setInScroll(false);
		multiRenderer.setLegendHeight(30);
		multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
		multiRenderer.setYLabelsAlign(Paint.Align.LEFT);
		multiRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
		multiRenderer.setYLabels(8);
		// Ten units of headroom above the Total bar, e.g. 20 questions gives an axis up to 30.
		multiRenderer.setYAxisMax(expense[0] + 10);
		// With -0.5 to 4 the bar at 0 is fully visible and there is room after the bar at 3.
		multiRenderer.setXAxisMin(-0.5);
		multiRenderer.setXAxisMax(4);
		multiRenderer.setBarSpacing(1);
		multiRenderer.setBackgroundColor(Color.WHITE);
		multiRenderer.setMarginsColor(getResources().getColor(R.color.white));
		multiRenderer.setApplyBackgroundColor(true);
		multiRenderer.setMargins(new int[]{40, 40, 40, 40});

		// Each text label goes at the same x the data loop used, so labels sit under their bars.
		for (int i = 0; i < x.length; i++) {
			multiRenderer.addXTextLabel(i, mLabels[i]);
		}

		// Adding the series renderer to the multiple renderer
		// Note: The order of adding dataseries to dataset and renderers to multipleRenderer
		// should be same
		multiRenderer.addSeriesRenderer(expenseRenderer);

		// Getting a reference to the chart container
		LinearLayout chartContainer = (LinearLayout) findViewById(R.id.chart_container);
		// Clearing first means a redraw replaces the old chart instead of stacking a second one.
		chartContainer.removeAllViews();
		// Creating a Bar Chart
		chart = ColoredBarChart.getBarChartView(this, dataset, multiRenderer, BarChart.Type.DEFAULT);

		// Adding the Bar Chart to the chart Container
		chartContainer.addView(chart);

		chartContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws five bars of comparisonData with date labels, scaled to the assessment's full marks;
	 * it runs only when the task's flag is set.
	 */
	private void openCompariosionChart() {

		// Creating an XYSeries for the previous attempts
		XYSeries expenseSeries = new XYSeries("Comparison with previous attempts");
		// Adding data to the series
		for (int i = 0; i < index.length; i++) {
			expenseSeries.add(i, comparisonData[i]);
		}

		// Creating a dataset to hold the series
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Adding the series to the dataset
		dataset.addSeries(expenseSeries);

		// Creating XYSeriesRenderer to customize the series
		XYSeriesRenderer expenseRenderer = new XYSeriesRenderer();
		expenseRenderer.setColor(0xff08a3f5);
		expenseRenderer.setFillPoints(true);
		expenseRenderer.setChartValuesTextSize(20);
		expenseRenderer.setChartValuesTextAlign(Paint.Align.CENTER);
		expenseRenderer.setLineWidth(2);
		expenseRenderer.setDisplayChartValues(true);

		// Creating a XYMultipleSeriesRenderer to customize the whole chart
		XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

		multiRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		multiRenderer.setXLabels(0);
		multiRenderer.setChartTitle("");
		multiRenderer.setXTitle("");
		multiRenderer.setYTitle("");
		multiRenderer.setChartTitleTextSize(32);
		multiRenderer.setAxisTitleTextSize(30);
		multiRenderer.setLabelsTextSize(30);
		multiRenderer.setLegendTextSize(25);
		multiRenderer.setZoomButtonsVisible(false);
		multiRenderer.setPanEnabled(false, false);
		multiRenderer.setClickEnabled(false);
		multiRenderer.setZoomEnabled(false, false);
		multiRenderer.setShowGridY(false);
		multiRenderer.setShowGridX(false);
		multiRenderer.setFitLegend(true);
		multiRenderer.setShowGrid(false);
		multiRenderer.setZoomEnabled(false);
		multiRenderer.setExternalZoomEnabled(false);
		multiRenderer.setAntialiasing(true);
		multiRenderer.setInScroll(false);
		multiRenderer.setLegendHeight(30);
		multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
		multiRenderer.setYLabelsAlign(Paint.Align.LEFT);
		multiRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
		multiRenderer.setYLabels(8);
		// The axis spans the full marks, e.g. 0 to 50 for a 50-mark assessment, so bars from
		// different attempts share one scale.
		multiRenderer.setYAxisMax(totalMarks);
		multiRenderer.setXAxisMin(-0.5);
		// Upper bound 5 leaves room for the five bars placed at 0 to 4.
		multiRenderer.setXAxisMax(5);
		multiRenderer.setBarSpacing(1);
		multiRenderer.setBackgroundColor(Color.WHITE);
		multiRenderer.setMarginsColor(getResources().getColor(R.color.white));
		multiRenderer.setApplyBackgroundColor(true);
		multiRenderer.setMargins(new int[]{40, 40, 40, 40});

		for (int i = 0; i < index.length; i++) {
			multiRenderer.addXTextLabel(i, mComparisonChartLabels[i]);
		}

		// Adding the series renderer to the multiple renderer
		// Note: The order of adding dataseries to dataset and renderers to multipleRenderer
		// should be same
		multiRenderer.addSeriesRenderer(expenseRenderer);

		// Getting a reference to the comparison chart container
		LinearLayout chartContainer = (LinearLayout) findViewById(R.id.comparision_chart_container);
		// Cleared for the same reason as the question chart container.
		chartContainer.removeAllViews();

		// Creating a Bar Chart
		comparisonChart = ChartFactory.getBarChartView(this, dataset, multiRenderer, BarChart.Type.DEFAULT);

		// Adding the Bar Chart to the chart Container
		chartContainer.addView(comparisonChart);

		chartContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Fetches and parses the report off the main thread and writes the results into the activity's
	 * fields. doInBackground returns "true", "false" or the auth-mismatch text unchanged, and
	 * onPostExecute branches on that value.
	 */
	private class getCourseAssessmentReport extends AsyncTask<Void, Void, String> {

		/**
		 * Set only when the report holds at least two attempts; it decides whether the comparison
		 * chart is drawn.
		 */
		boolean flag = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request starts; onPostExecute hides it whatever the result.
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... voids) {

			String reponseString;
			// Starts with a placeholder status so the variable is set before the request; any
			// non-200 code, including this one, ends in "false".
			ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("assessmentId", mAssessmentId);
			inputMap.put("courseId", mCourseId);
			try {
				serviceResponse = ApiClient.doGetRequest("v1/assessments/" + mAssessmentId + "/users", inputMap);
				if (serviceResponse.getStatusCode() == 200) {
					// This exact body, once trimmed, is passed through so onPostExecute can send
					// the user to log in.
					if (serviceResponse.getResponse().trim().equals("Auth token do not match")) {
						return serviceResponse.getResponse();
					}
					JSONArray mQuestionarray;
					JSONObject quesObj1 = null;
					JSONObject parentObj = new JSONObject(serviceResponse.getResponse());
					JSONObject mObj1;
					// The report comes from liveReport or else practiceReport, both holding
					// userAssessmentLevelReport, and entry 0 is read as the attempt shown. With
					// neither key, quesObj1 stays null, the later getInt throws, and the catch
					// below turns it into "false".
					if (parentObj.has("liveReport")) {
						mObj1 = new JSONObject(serviceResponse.getResponse());
						mObj1 = mObj1.getJSONObject("liveReport");
						mQuestionarray = mObj1.getJSONArray("userAssessmentLevelReport");
						quesObj1 = mQuestionarray.getJSONObject(0);
					} else if (new JSONObject(serviceResponse.getResponse()).has("practiceReport")) {
						mObj1 = new JSONObject(serviceResponse.getResponse());
						mObj1 = mObj1.getJSONObject("practiceReport");
						mQuestionarray = mObj1.getJSONArray("userAssessmentLevelReport");
						quesObj1 = mQuestionarray.getJSONObject(0);
					} else {
						mQuestionarray = new JSONArray();
					}
					// At most the five most recent attempts are compared
					int limit = mQuestionarray.length() >= 5 ? 4 : mQuestionarray.length() - 1;
					if (limit > 0) {
						flag = true;
						byte x = 0;
						// Walks the array backwards, so slot x holds entry limit minus x and entry
						// 0 ends up in the last filled slot.
						for (int i = limit; i >= 0; i--) {
							index[x] = x;
							JSONObject createdDateObj = mQuestionarray.getJSONObject(i).getJSONObject("createdDate");
							long timeInMillies = createdDateObj.getLong("time");
							// createdDate.time is read as epoch milliseconds and turned into a
							// day-month-year label.
							mComparisonChartLabels[x] = Utility.getDateFromTimeInMillies(timeInMillies, "dd-MM-yyyy");
							comparisonData[x] = mQuestionarray.getJSONObject(i).getInt("marksObtained");
							x++;
						}
					}
					int obtainedMarks = quesObj1.getInt("marksObtained");
					totalMarks = quesObj1.getInt("assessmentTotalMarks");
					// The counts are kept as text for the views, while the getInt calls below read
					// the same keys and throw if one is missing.
					correctCount =  quesObj1.optString("correctQuestions","");
					inCorrectCount =   quesObj1.optString("incorrectQuestions","");
					skippedCount =   quesObj1.optString("skippedQuestions","");
					expense[0] = quesObj1.getInt("totalQuestions");
					expense[1] = quesObj1.getInt("correctQuestions");
					expense[2] = quesObj1.getInt("incorrectQuestions");
					expense[3] = quesObj1.getInt("skippedQuestions");
					marksObtained = String.valueOf(obtainedMarks) + "/" + totalMarks;

					// Integer percentage, truncated: 37 of 50 gives 74, 2 of 3 gives 66; a total
					// of 0 throws and the task returns "false".
					int result = obtainedMarks * 100 / totalMarks;
					mCourseStage = parentObj.getJSONObject("assessment").getJSONObject("galridex:resource").getString("galridex:courseStage");
					if (mCourseStage.equals("midCourse") || mCourseStage.equals("postCourse")) {
						// Pass means the truncated percentage is at least passingPercentage, e.g.
						// 74 against 70 passes while 69 does not.
						int passingPercentage = parentObj.getJSONObject("assessment").getJSONObject("galridex:resource").getInt("galridex:passingPercentage");
						if (result >= passingPercentage) {
							isPaasInMidCourseQuiz = true;
						} else {
							isPaasInMidCourseQuiz = false;
						}
					}

					// For offline courses the unlock and scores are stored locally. A preCourse
					// result always unlocks the item and saves the pre score; a passed mid or post
					// quiz unlocks it, and postCourse also saves the post score.
					if (isCourseOffline) {
						// if preCourse then enable the item and save the pre-course score.

						if (mCourseStage.equals("preCourse")) {
							mPrefs.enableCourseItem(mCourseId, mAssessmentId);
							mPrefs.savePrePostCourseScore(mCourseId, "pre", obtainedMarks, result);
						}

						if (isPaasInMidCourseQuiz) {
							mPrefs.enableCourseItem(mCourseId, mAssessmentId);
							if (mCourseStage.equals("postCourse")) {
								mPrefs.savePrePostCourseScore(mCourseId, "post", obtainedMarks, result);
							}
						}
					}
					reponseString = "true";
				} else {
					reponseString = "false";
				}
			} catch (Exception e) {
				e.printStackTrace();
				reponseString = "false";

			}
			return reponseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			// Trimmed before comparing, matching the check in doInBackground.
			if (result.trim().equals("Auth token do not match")) {
				this.cancel(true);
				Utility.startLoginActivity(CourseAssessmentAnalyticsActivity.this);
			} else if (result.equals("true")) {
				marksTextView.setText(marksObtained);
				correctQuestions.setText(correctCount);
				inCorrectQuestions.setText(inCorrectCount);
				skippedQuestions.setText(skippedCount);
				mMarksCard.setVisibility(View.VISIBLE);
				// The pre-course card starts hidden here and is shown again below only for the
				// preCourse stage.
				mPreCourseCard.setVisibility(View.GONE);
				// preCourse gets no question chart, because the pre-course card replaces the marks
				// card below.
				if (!mCourseStage.equals("preCourse"))
					openChart();
				// flag is true only with two or more attempts, so a first attempt shows no
				// comparison.
				if (flag) {
					openCompariosionChart();

				}
				if (mCourseStage.equals("preCourse")) {
					viewSolutionTextView.setVisibility(View.GONE);
					seperatorView.setVisibility(View.GONE);
					nextItemTextView.setVisibility(View.VISIBLE);
					mPreCourseCard.setVisibility(View.VISIBLE);
					mMarksCard.setVisibility(View.GONE);
				} else if (mCourseStage.equals("postCourse")) {
					if (isPaasInMidCourseQuiz) {
						viewSolutionTextView.setVisibility(View.VISIBLE);
						seperatorView.setVisibility(View.GONE);
						nextItemTextView.setVisibility(View.GONE);
					} else {
						viewSolutionTextView.setText("Re Attempt");
						viewSolutionTextView.setVisibility(View.VISIBLE);
						seperatorView.setVisibility(View.GONE);
						nextItemTextView.setVisibility(View.GONE);
					}

				} else {
					if (isPaasInMidCourseQuiz) {
						viewSolutionTextView.setVisibility(View.VISIBLE);
						seperatorView.setVisibility(View.VISIBLE);
						nextItemTextView.setVisibility(View.VISIBLE);
					} else {
						viewSolutionTextView.setText("Re Attempt");
						viewSolutionTextView.setVisibility(View.VISIBLE);
						seperatorView.setVisibility(View.GONE);
						nextItemTextView.setVisibility(View.GONE);
					}
				}

			} else {
				// Reached for "false", whether from a non-200 status or a failure during parsing.
				Toast.makeText(CourseAssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}


}
