/*
 * Builds and drives the side panel that lists every question of the loaded assessment for
 * navigation and filtering. onActivityCreated turns LoadAssessmentTask.questionsList into
 * ReviseQuestionsEntity rows, binds them to a ListView, and sets up a spinner whose choices filter
 * the rows by background color. Tapping a row moves AssessmentPlayerFragment's static ViewPager to
 * that question and closes the panel through the host AssessmentBaseActivity. The row list,
 * adapter, spinner and activity are static, which lets other classes call
 * udateReviseQuestionAdapter, and the list is emptied again when the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentBaseActivity;
import com.galridex.reader.adapters.AssessmentReviseListAdapter;
import com.galridex.reader.adapters.AssessmentReviseListSpinnerAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;

public class AssessmentLeftFragment extends Fragment {

	/**
	 * Holds the full set of rows in question order; it is cleared and rebuilt on each
	 * onActivityCreated and cleared again in onDestroyView.
	 */
	public static ArrayList<ReviseQuestionsEntity> REVISE_QUESTIONS_LIST = new ArrayList<ReviseQuestionsEntity>();
	public static AssessmentReviseListAdapter mAdapter;
	private static Spinner spinner;
	private AssessmentReviseListSpinnerAdapter mSpinnerAdapter;
	private static AssessmentBaseActivity assessmentBaseActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the fragment to be hosted by an AssessmentBaseActivity; the static
        // reference is later used to build the adapter and to toggle the panel.
        assessmentBaseActivity = (AssessmentBaseActivity) activity;

    }

    @Override
    public void onDetach() {
        // Cleared so the static field does not keep the detached activity alive.
        assessmentBaseActivity = null;
        super.onDetach();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assessment_left_fragment, container, false);

		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    	// A missing SOLUTION_MODE key reads as false, but the intent must carry an extras bundle.
    	final boolean mSolutionMode = getActivity().getIntent().getExtras().getBoolean("SOLUTION_MODE");

		// this array for spinner's drop down items colors
		int[] colors = {getResources().getColor(R.color.black), getResources().getColor(R.color.galridex_green), getResources().getColor(R.color.galridex_blue), getResources().getColor(R.color.dark_grey)};
		// Each array lines up with the spinner entries by index: entry 0 (black) stands for all
		// questions, and entries 1 to 3 use the same colors that the filters below compare
		// against.
		int[] colorsSolutionMode = {getResources().getColor(R.color.black), getResources().getColor(R.color.galridex_green), getResources().getColor(R.color.red), getResources().getColor(R.color.galridex_blue)};

		REVISE_QUESTIONS_LIST.clear();
    	// Rows are numbered from 1 by list position, so the question at index i gets questionNo
    	// i+1.
    	for(int i=0;i<LoadAssessmentTask.questionsList.size();i++){
    		QuestionEntity qe = LoadAssessmentTask.questionsList.get(i);
			ReviseQuestionsEntity reviseQuestionsEntity = new ReviseQuestionsEntity();
			reviseQuestionsEntity.setMultilingual(qe.isMultiLangual());
    		// The "def" entry must be present; when it is empty, the group instruction supplies
    		// the row text.
    		if(qe.getQuestionText().get("def").length()>0){
        		reviseQuestionsEntity.setQuestionText(qe.getQuestionText());
    		}else{
        		reviseQuestionsEntity.setQuestionText(qe.getGroupInstruction());
    		}
    		// Outside solution mode every row starts dark grey, so spinner position 3 matches all
    		// rows, and positions 1 and 2 match none unless a row's color is changed later.
    		if(mSolutionMode){
    			reviseQuestionsEntity.setBackgroundColor(qe.getReviseListColor());
    		}else{
    			reviseQuestionsEntity.setBackgroundColor((assessmentBaseActivity.getResources().getColor(R.color.dark_grey)));
    		}
    		reviseQuestionsEntity.setQuestionId(qe.getQuestionId());
    		reviseQuestionsEntity.setQuestionNo((i+1));
    		reviseQuestionsEntity.setEncoding(qe.getEncoding());
    		REVISE_QUESTIONS_LIST.add(reviseQuestionsEntity);
    	}

		mAdapter = new AssessmentReviseListAdapter(assessmentBaseActivity,REVISE_QUESTIONS_LIST,mSolutionMode);
		// Both views are looked up in the activity's layout, not in this fragment's own view.
		ListView assessmentReviseList = (ListView)getActivity().findViewById(R.id.assessment_revise_list);
		spinner = (Spinner)getActivity().findViewById(R.id.assessment_revise_list_filter);
		
		if(mSolutionMode) {
			mSpinnerAdapter = new AssessmentReviseListSpinnerAdapter(getActivity(), 
				 android.R.layout.simple_spinner_item,
				 getResources().getStringArray(R.array.assessment_revise_list_options_solutionmode),colorsSolutionMode);
		} else {
			mSpinnerAdapter = new AssessmentReviseListSpinnerAdapter(getActivity(), 
				 android.R.layout.simple_spinner_item,
				 getResources().getStringArray(R.array.assessment_revise_list_options),colors);
		}
		
		spinner.setAdapter(mSpinnerAdapter);
		
		assessmentReviseList.setAdapter(mAdapter);
		
		assessmentReviseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ApplicationLevel appLevel = (ApplicationLevel) getActivity().getApplication();
				appLevel.sendAnalyticsEvent("TEST PLAYER", "TestReviseListFilterQuestionClicked ", "TestReviseListFilterQuestionClicked ", 1l);
				// previousPosition is saved before currentPosition changes, and currentPosition is
				// 1-based: a row with questionNo 5 gives pager index 4 and currentPosition 5.
				AssessmentPlayerFragment.previousPosition = AssessmentPlayerFragment.currentPosition;
				ReviseQuestionsEntity entity = (ReviseQuestionsEntity) parent.getItemAtPosition(position);
				int pos = entity.getQuestionNo()-1;
				AssessmentPlayerFragment.currentPosition = pos+1;
				AssessmentPlayerFragment.mViewPager.setCurrentItem(pos);
				assessmentBaseActivity.toggleLeftPanel();
			}
			
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				ArrayList<ReviseQuestionsEntity> filterList = new ArrayList<ReviseQuestionsEntity>();
				ApplicationLevel appLevel = (ApplicationLevel) getActivity().getApplication();
				appLevel.sendAnalyticsEvent("TEST PLAYER", "TestReviseListFilterOptionSelected ", "TestReviseListFilterOptionSelected ", 1l);
				// Position 0 hands over REVISE_QUESTIONS_LIST itself; the other positions collect
				// rows whose background equals the color for that entry.
				if(!mSolutionMode) {
					switch(position){
						case 0:	filterList = REVISE_QUESTIONS_LIST;
								break;
						
						case 1:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.galridex_green)){
										filterList.add(rqe);
									}
								}
										
								break;
							
						case 2:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.galridex_blue)){
										filterList.add(rqe);
									}
								}
								break;
							
						case 3:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.dark_grey)){
										filterList.add(rqe);
									}
								}
								break;
							
					}
				} else {
					// In solution mode positions 1 to 3 match green, red and blue; in the other
					// mode they match green, blue and dark grey.
					switch(position){
						case 0:	filterList = REVISE_QUESTIONS_LIST;
								break;
						
						case 1:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.galridex_green)){
										filterList.add(rqe);
									}
								}
										
								break;
							
						case 2:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.red)){
										filterList.add(rqe);
									}
								}
								break;
							
						case 3:	filterList.clear();
								for(ReviseQuestionsEntity rqe:REVISE_QUESTIONS_LIST){
									if(rqe.getBackgroundColor() == getResources().getColor(R.color.galridex_blue)){
										filterList.add(rqe);
									}
								}
								break;
					}
				}
				// A position outside 0 to 3 leaves filterList empty, so the list then shows no
				// rows.
				mAdapter.updateEntries(filterList);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	
	
	/**
	 * Requires onActivityCreated to have set mAdapter and spinner first; it restores the full list
	 * and puts the filter back on position 0, the all-rows entry.
	 */
	public static void udateReviseQuestionAdapter(){
		mAdapter.updateEntries(REVISE_QUESTIONS_LIST);
		spinner.setSelection(0);
	}	

	@Override
    public void onDestroyView(){
		// Empties the shared rows so that a later onActivityCreated starts from a clean list.
		REVISE_QUESTIONS_LIST.clear();
		super.onDestroyView();
	}
}
