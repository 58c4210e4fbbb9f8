package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter;
import com.galridex.reader.customviews.CustomGridView;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Report screen for one assessment attempt: score, time taken, goals grid and a pie chart of
 * correct, incorrect and skipped answers.
 */
public class AssessmentReportFragment extends Fragment
{
	LinearLayout layout_graph; 

	private DefaultRenderer renderer ;

	LinearLayout rankParentLayout;
 
	TextView  textviewScore;
	TextView  textviewTotalTimeTaken;
	
	TextView remarkTextView;
	
	Button showSolutionButton;
	
	private String correctCount ;
	private String mScore ; 
	private String IncorrectCount; 
	private String skippedCount ;
	private String totalTimeTaken ;
	private String keyType = "";
	
	private GraphicalView mChart;
	private CustomGridView  mGoslsGridView ;
	
	private AssessmentGoalsGridViewAdapter mAdapter ;

	private AssessmentAnalyticsData assessmentAnalyticsData;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.activity_assessment_analytics, container,false);
		layout_graph = (LinearLayout) view.findViewById(R.id.chart);
		rankParentLayout = (LinearLayout) view.findViewById(R.id.rank_parent_layout);
		mGoslsGridView = (CustomGridView) view.findViewById(R.id.asmt_analytics_goals_gridview);
		textviewTotalTimeTaken = (TextView) view.findViewById(R.id.analytics_total_time_taken);
		textviewScore = (TextView) view.findViewById(R.id.analytics_score);
		remarkTextView = (TextView) view.findViewById(R.id.report_remark);
		showSolutionButton = (Button) view.findViewById(R.id.asmt_show_solution_button);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The entity comes from the "REPORT_ENTITY" argument. Without arguments a fresh entity is
		// used, so its title and report data must still be readable here.
		AssessmentReportEntity reportEntity = (AssessmentReportEntity) (getArguments()!=null?getArguments().getSerializable("REPORT_ENTITY"):new AssessmentReportEntity());
		assessmentAnalyticsData = reportEntity.getReportData();
		
		// A title containing "Live" selects the live layout with the rank. Anything else gets the
		// practice layout with the remark. keyType is passed on to LoadAssessmentTask when
		// solutions are opened.
		if(reportEntity.getReportTitle().contains("Live"))
		{
			rankParentLayout.setVisibility(View.VISIBLE);
			TextView rankTextView = (TextView) rankParentLayout.findViewById(R.id.analytics_rank);
			rankTextView.setText(assessmentAnalyticsData.getRank().trim());
			keyType = "liveReport";
		}
		else
		{
			remarkTextView.setVisibility(View.VISIBLE);
			keyType  = "practiceReport";
		}

		setUpUI();
	}
		
	
	private void setUpUI() {

		correctCount = assessmentAnalyticsData.getCorrectQuestionsCount();
		mScore=assessmentAnalyticsData.getMarksObtained();
		IncorrectCount=assessmentAnalyticsData.getInCorrectQuestionsCount();
		skippedCount=assessmentAnalyticsData.getSkippedQuestionsCount();
		totalTimeTaken= assessmentAnalyticsData.getTotalTimeTakenInMinutes();
		
		mAdapter = new AssessmentGoalsGridViewAdapter(this.getActivity(),assessmentAnalyticsData.getAssessmentGoalList());
		
		
		showSolutionButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				
				LoadAssessmentTask loadAssessmentTask = new LoadAssessmentTask(AssessmentReportFragment.this.getActivity(), assessmentAnalyticsData.getAssessmentTitle(),assessmentAnalyticsData.getAssessmentId(),true,keyType);
				// From API 11, executeOnExecutor with the thread pool lets this task run alongside
				// other AsyncTasks instead of queueing behind them on the serial default.
				if (Build.VERSION.SDK_INT >= 11)
					loadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					loadAssessmentTask.execute();
				
			}
		});
		
		textviewTotalTimeTaken.setText(totalTimeTaken+" Mins");
		textviewScore.setText(mScore);
		mGoslsGridView.setAdapter(mAdapter);
		CategorySeries series = new CategorySeries("pie");
		// The counts arrive as strings. A null or non-numeric value makes parseInt throw, and the
		// chart and everything after it are never set up.
		series.add("CORRECT", Integer.parseInt(correctCount));
		series.add("INCORRECT ", Integer.parseInt(IncorrectCount));
		series.add("SKIPPED ", Integer.parseInt(skippedCount));
		List<Integer> colors= new ArrayList<Integer>();
		// Colours follow the order the slices were added: correct, incorrect, skipped. Renderer i
		// styles slice i.
		int[] colours = new int[] {Color.parseColor("#00BFC0"), Color.parseColor("#FF8497"), Color.parseColor("#56ADDB")};
		for (int color : colours) {
			colors.add(color);
		}
		
		renderer = new DefaultRenderer();

		for(int i = 0 ; i < colors.size() ;i++)
		{
			SimpleSeriesRenderer seriesRenderer = new SimpleSeriesRenderer();

			seriesRenderer.setColor(colors.get(i));

			seriesRenderer.setDisplayBoundingPoints(false);

			seriesRenderer.setDisplayChartValues(false);

			seriesRenderer.setChartValuesTextSize(18f);

			seriesRenderer.setStroke(BasicStroke.SOLID);

			renderer.addSeriesRenderer(seriesRenderer);
		}

		renderer.setZoomEnabled(false);

		renderer.setPanEnabled(false);

		renderer.setZoomButtonsVisible(false);

		renderer.setApplyBackgroundColor(false);

		renderer.setBackgroundColor(Color.WHITE);

		renderer.setChartTitle("Result");

		renderer.setLabelsColor(Color.BLACK);

		// The margins are in pixels, ordered top, left, bottom, right.
		renderer.setMargins(new int[] { 20, 100, 20, 15 });

		renderer.setLabelsTextSize(20f);

		renderer.setChartTitleTextSize(30f);

		renderer.setShowLabels(false);

		renderer.setLegendTextSize(25f);

		renderer.setDisplayValues(true);

		renderer.setStartAngle(90);

		mChart = ChartFactory.getPieChartView(this.getActivity(), series, renderer);
		mChart.repaint();

		layout_graph.addView(mChart);
		
	}

}
