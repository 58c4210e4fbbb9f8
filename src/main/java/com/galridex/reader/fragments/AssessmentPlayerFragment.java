/*
 * Runs a timed assessment: it pages through questions in a ViewPager, tracks how many are
 * answered, skipped or unattempted, counts down the time left and sends the user's answers to the
 * server. Setup happens in onActivityCreated, which reads the launching intent's extras, wires the
 * header controls and creates both CountDownTimers. SyncAnswers is the single path to the server:
 * with false it only posts the attempted answers, and with true it posts them, then calls submit
 * and opens a results screen chosen by course mode, assessment type and the result flag. Much of
 * the state is static and shared with the pager adapter, the left revise pane and
 * LoadAssessmentTask, so onDestroy resets it. For course quizzes a java.util.Timer also reports
 * study time every 15 seconds while the fragment is resumed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentBaseActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentOfflineAnalyticsActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.OnBackPressedListener;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the question pager inside an AssessmentBaseActivity. onAttach casts the activity to that
 * type, so attaching to any other activity throws ClassCastException.
 */
public class AssessmentPlayerFragment extends Fragment {
	
	/**
	 * Static so other classes can reach the pager and timers without a reference to this fragment;
	 * only one player can hold these at a time.
	 */
	public static ViewPager mViewPager;
	static TextView timer = null;
	public static CountDownTimer countDownTimer;
	public static CountDownTimer syncTimer;
	public static String mLanguageKey = "def";
	/**
	 * currentPosition is the 1-based number of the question on screen. previousPosition is
	 * recalculated on each page change as the 0-based index of the question being left.
	 */
	public static int currentPosition = 1;
	public static int previousPosition = 1;
	public static boolean mSolutionMode;
	private AssessmentQuestionsViewPagerAdapter mAssessmentQuestionsViewPagerAdapter;
	public  HashMap<String, String> mKeyLanguageMap;
	/**
	 * Counters shown in the result dialog. They start from the bundle's total, and a question
	 * moves from unattempted to skipped when the user leaves it without answering.
	 */
	public static int answeredQuestionsCount = 0;
	public static int skippedQuestionsCount = 0;
	public static int unattemptedQuestionsCount = 0;
	private ProgressDialog progressDialog;
	private  String defaultPackage="";
	/**
	 * Static guard that keeps repeated back presses from stacking several confirm dialogs while
	 * one is already open.
	 */
	private static boolean mConfirmDialogFlag = false;
	public static String assessmentId="";
	/**
	 * totalTimeInMillis sets the countdown length. prevAttemptTimeInMillis and
	 * startDateTimeInMillis are combined into the elapsed time sent with each sync.
	 */
	long totalTimeInMillis = 0;
	long prevAttemptTimeInMillis = 0;
	long startDateTimeInMillis = 0;
	/**
	 * Set when the language changes, so the revise pane is rebuilt on its next opening even in
	 * solution mode.
	 */
	private boolean mRefereshLeftPaneFlag = false;
	private String assessmentType = "";
	public String assessmentTitle;
	private String mAssessmentInstruction;
	private String postSubmitMessage = "";
	private int mErrorCounter = 0;
	private boolean isCourseQuiz = false;
	private boolean isCourseOffline = false;
	private boolean mIsRunning = false;
	private AssessmentBaseActivity assessmentBaseActivity;
	public static final String ASSESSMENT_ANALYTICS_DATA_KEY = "assessment_analytics_data";
	private String mCourseId = "";

	private Spinner mLanguageSpinner;
	private ImageView playPauseButton;

	Bundle bundle;

	//Variable for Timer
	Timer courseTimer;
	TimerTask timerTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		assessmentBaseActivity = (AssessmentBaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.assessment_player_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		// Clears the static session state and the adapter's shared answers and questions, so the
		// next assessment does not inherit this one's data. Both countdowns are cancelled and
		// nulled so they stop ticking after the fragment is gone.
		assessmentId="";
		AssessmentGridViewAdapter2.mIsShowResult = true;
		AssessmentGridViewAdapter2.mIsPostActive = false;
		AssessmentQuestionsViewPagerAdapter.userAnswers = null;
		AssessmentQuestionsViewPagerAdapter.assessmentquestionList = null;
		if (syncTimer != null) {
			syncTimer.cancel();
			syncTimer = null;
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if(isCourseQuiz){
			stopTimerTask();
		}
		super.onDestroy();
	}

	/**
	 * Creates a fresh Timer on each call, because a cancelled java.util.Timer cannot be scheduled
	 * again. The first report is sent 15 s after resume, then one every 15 s, and each report adds
	 * 15 seconds.
	 */
	public void startTimer() {
		//set a new Timer
		courseTimer = new Timer();

		//initialize the TimerTask's job
		initializeTimerTask();

		//schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
		courseTimer.schedule(timerTask, 15000, 15000);
	}

	/**
	 * Cancels the Timer and drops it, so a later startTimer starts cleanly. Calling this when no
	 * timer is running does nothing.
	 */
	public void stopTimerTask() {
		//stop the timer, if it's not already null
		if (courseTimer != null) {
			courseTimer.cancel();
			courseTimer = null;
		}
	}

	/**
	 * Each run starts its own thread to do the reporting. Offline courses record the 15 seconds
	 * locally through SessionUtility, and online courses post the item id and "15" to the course's
	 * time update endpoint. Network errors are only printed, so a failed report is not retried.
	 */
	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						if(isCourseOffline) {
							SessionUtility.getInstance(getContext()).updateCourseProgress(mCourseId, assessmentId,
									15L);
						}
						else{
							inputMap.put("itemId", assessmentId);
							inputMap.put("time", "15");
							try {
								ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
							}catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}}).start();

			}
		};
	}

	/**
	 * Reused by every time report. The same map is refilled with the item id and time before each
	 * post.
	 */
	Map<String, String> inputMap = new HashMap<String, String>();

	@Override
	public void onResume() {
		// mIsRunning gates the periodic answer sync in SyncTimer, so answers are pushed only while
		// the fragment is resumed. Course time is likewise counted only between onResume and
		// onPause.
		mIsRunning = true;
		if (isCourseQuiz) {
			startTimer();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mIsRunning = false;
		if(isCourseQuiz){
			stopTimerTask();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the question list, the answers as JSON text and the chosen language, so
		// onActivityCreated can rebuild the session after recreation.
		savedInstanceState.putSerializable("QUESTION_LIST", AssessmentQuestionsViewPagerAdapter.assessmentquestionList);
		savedInstanceState.putString("USER_ANSWERS", AssessmentQuestionsViewPagerAdapter.userAnswers.toString());
		savedInstanceState.putString("LANGUAGE_KEY", mLanguageKey);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		defaultPackage=assessmentBaseActivity.getResources().getString(R.string.packageName);
		bundle = getActivity().getIntent().getExtras();

		// On recreation, the saved questions go into LoadAssessmentTask.questionsList and the
		// saved answers are parsed back into the adapter's JSONObject. An empty or missing answer
		// string leaves the current answers untouched.
		if (savedInstanceState != null) {
			try {
				LoadAssessmentTask.questionsList = (ArrayList) savedInstanceState.getSerializable("QUESTION_LIST");
				String answerJson = savedInstanceState.getString("USER_ANSWERS");
				if (answerJson != null && answerJson.length() > 0)
					AssessmentQuestionsViewPagerAdapter.userAnswers = new JSONObject(answerJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mLanguageKey = savedInstanceState.getString("LANGUAGE_KEY");

		}
		else {
			mLanguageKey = "def";
		}

		// Resets position and counters on every creation. The unattempted count starts at the
		// total, for example "20" gives 20 unattempted, 0 answered and 0 skipped, and parseInt
		// throws if the extra is missing or not numeric.
		currentPosition = 1;
		previousPosition = 1;
		answeredQuestionsCount = 0 ;
		skippedQuestionsCount = 0 ;
		unattemptedQuestionsCount = Integer.parseInt(bundle.getString("ASSESSMENT_TOTAL_QUESTION"));
		mAssessmentInstruction=bundle.getString("ASSESSMENT_INSTRUCTION");
		postSubmitMessage=bundle.getString("POST_SUBMIT_MESSAGE");
		assessmentType=bundle.getString("ASSESSMENT_TYPE");
		mSolutionMode=bundle.getBoolean("SOLUTION_MODE");
		isCourseQuiz=bundle.getBoolean("IS_COURSE");
		isCourseOffline = bundle.getBoolean("IS_COURSE_OFFLINE");
		mCourseId=bundle.getString("COURSE_ID");
		assessmentTitle=bundle.getString("ASSESSMENT_TITLE");
		assessmentId=bundle.getString("ASSESSMENT_ID");
		totalTimeInMillis=bundle.getLong("ASSESSMENT_TIME");
		prevAttemptTimeInMillis=bundle.getLong("PREVIOUS_ASSESSMENT_TIME");
		startDateTimeInMillis=bundle.getLong("START_DATE");
		mKeyLanguageMap = (HashMap<String, String>) bundle.getSerializable("LANGUAGE_MAP");

		// Sends back presses to handleBackPress. That method returns true when it has shown the
		// confirm dialog and false when back should go on as usual.
		assessmentBaseActivity.setOnBackPressedListener(new OnBackPressedListener() {

			@Override
			public boolean doBack() {
				return handleBackPress();
			}

		});

		mLanguageSpinner = (Spinner)getActivity().findViewById(R.id.language_filter);
		playPauseButton = (ImageView)getActivity().findViewById(R.id.assessment_play_pause_icon);
		ImageView reviseAssessment = (ImageView)getActivity().findViewById(R.id.assessment_revise_icon);
		TextView currentQuestionNo = (TextView)getActivity().findViewById(R.id.assessment_current_question);
		TextView totalQuestions = (TextView)getActivity().findViewById(R.id.assessment_total_question);
		TextView asmtSubmit = (TextView)getActivity().findViewById(R.id.assessment_submit_textview);
		timer = (TextView)getActivity().findViewById(R.id.assessment_timer);
		mViewPager = (ViewPager) getActivity().findViewById(R.id.questionViewPager);
		// A course quiz turns the revise icon into a back arrow, and its click leaves the player
		// instead of opening the revise pane.
		if(isCourseQuiz){
			reviseAssessment.setImageResource(com.artifex.mupdfdemo.R.drawable.ic_arrow_left);
		}

		mAssessmentQuestionsViewPagerAdapter = new AssessmentQuestionsViewPagerAdapter(getChildFragmentManager(), getActivity());
		mViewPager.setAdapter(mAssessmentQuestionsViewPagerAdapter);
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mViewPager.setPageMargin(pageMargin);
		currentQuestionNo.setText("1/");
		// languages and keys are filled in the same iteration, so spinner position i maps to
		// keys.get(i). The "def" key is labelled Default, and every other key is looked up as a
		// string resource of that name in the app package.
		List<String> languages	= new ArrayList<String>();
		final List<String> keys=new ArrayList<String>();
		Iterator<Map.Entry<String, String>> it = mKeyLanguageMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
			String key=pairs.getKey();
			keys.add(key);
			if(key.equals("def")) {
				languages.add("Default");
			}
			else {
				languages.add(getActivity().getResources().getString(getResources().getIdentifier(key,"string",defaultPackage)));
			}
		}
		// The spinner is shown only when there is more than one language and the first question is
		// multilingual. After that, onPageSelected shows or hides it for each question.
		if (languages.size() > 1) {
			ArrayAdapter<String> LanguageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.white_spinner_dropdown_item, languages);
			LanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLanguageSpinner.setAdapter(LanguageAdapter);
			mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores the selected key in the static mLanguageKey, then asks the adapter to
					// redraw its questions in that language.
					mLanguageKey = keys.get(position);
					mRefereshLeftPaneFlag = true;
					mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			if (!LoadAssessmentTask.questionsList.get(0).isMultiLangual()) {
				mLanguageSpinner.setVisibility(View.GONE);
			}
		}
		else {
			mLanguageSpinner.setVisibility(View.GONE);
		}

		/*
		# Handles the click event on Icon used for Displaying the CheckList
		 */
		reviseAssessment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestReviseListIconClicked ", "TestReviseListIconClicked ", 1L);
				// In solution mode the revise list is rebuilt only after a language change.
				// Outside solution mode it is refreshed on every opening, because question
				// statuses keep changing.
				if(!isCourseQuiz){
					assessmentBaseActivity.toggleLeftPanel();
					if (!mSolutionMode ||  mRefereshLeftPaneFlag) {
						mRefereshLeftPaneFlag = false;
						AssessmentLeftFragment.udateReviseQuestionAdapter();
					}
				}else{
					// Stops the course time reports before leaving, so no extra 15 seconds is
					// recorded after the user exits.
					stopTimerTask();
					getActivity().onBackPressed();
				}
			}
		});

		/*
		# Handles the click event on Question Number View
		 */
		currentQuestionNo.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestReviseListIconClicked ", "TestReviseListIconClicked ", 1L);
				assessmentBaseActivity.toggleLeftPanel();
				if (!mSolutionMode ||  mRefereshLeftPaneFlag) {
					mRefereshLeftPaneFlag = false;
					AssessmentLeftFragment.udateReviseQuestionAdapter();
				}
			}
		});

		/*
		# Handles the click event on Pause Icon and Displays the result dialog
		 */
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResultDialog();
			}
		});
		asmtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResultDialog();
			}
		});
		timer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResultDialog();
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				// Shows the language spinner only for questions that have translations.
				if(LoadAssessmentTask.questionsList.get(position).isMultiLangual())
					mLanguageSpinner.setVisibility(View.VISIBLE);
				else
					mLanguageSpinner.setVisibility(View.GONE);
				// While taking the test, any page move checks the question being left. If it is
				// still "unAttempted", it is marked "skipped", coloured blue, and moved from the
				// unattempted count to the skipped count. Solution mode runs the same position
				// arithmetic without changing any status.
				if (!mSolutionMode) {
					if (currentPosition == position + 1) {
						previousPosition--;
						if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals("unAttempted")) {
							skippedQuestionsCount++;
							unattemptedQuestionsCount--;
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus("skipped");
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setBackgroundColor(getActivity().getResources().getColor(R.color.galridex_blue));
						}
						currentQuestionNo.setText(currentPosition + "/");
					} else if (currentPosition < position + 1) {
						// Forward
					
						previousPosition=currentPosition;
						previousPosition--;
						if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals("unAttempted")) {
							skippedQuestionsCount++;
							unattemptedQuestionsCount--;
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus("skipped");
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setBackgroundColor(getActivity().getResources().getColor(R.color.galridex_blue));
						}
						currentPosition++;
						currentQuestionNo.setText(currentPosition + "/");
					} else {
						
						// Going back from question 4 to page index 2 sets previousPosition to 3,
						// which is question 4's index, checks that question, then lowers
						// currentPosition to 3.
						previousPosition=currentPosition;
						previousPosition--;
						if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals("unAttempted")) {
							skippedQuestionsCount++;
							unattemptedQuestionsCount--;
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus("skipped");
							AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(previousPosition).setBackgroundColor(getActivity().getResources().getColor(R.color.galridex_blue));
						}
						currentPosition--;
						currentQuestionNo.setText(currentPosition + "/");
					}
				} else {
					if (currentPosition == position + 1) {
						previousPosition--;
						currentQuestionNo.setText(currentPosition + "/");
					} else if (currentPosition < position + 1) {
						previousPosition=currentPosition;
						previousPosition--;
						currentPosition++;
						currentQuestionNo.setText(currentPosition + "/");
					} else {
						previousPosition=currentPosition;
						previousPosition--;
						currentPosition--;
						currentQuestionNo.setText(currentPosition + "/");
					}
				}
			}
		});
		totalQuestions.setText(bundle.getString("ASSESSMENT_TOTAL_QUESTION"));
		// Solution mode hides the timer and submit controls. Only a live attempt opens the
		// instructions dialog, which receives the instruction text through its arguments.
		if (mSolutionMode) {
			timer.setVisibility(View.GONE);
			playPauseButton.setVisibility(View.GONE);
			asmtSubmit.setVisibility(View.GONE);
		} else {
			AssessmentInstructionsDialogFragment mInstructionDialog = new AssessmentInstructionsDialogFragment();
			Bundle args = new Bundle();
			args.putString("ASSESSMENT_INSTRUCTION", mAssessmentInstruction);
			mInstructionDialog.setArguments(args);
			mInstructionDialog.show(getChildFragmentManager(), "");
		}
		// The display timer ticks every second over the whole duration. The sync timer runs over
		// the same span but ticks every 30 s, and each tick pushes answers in the background.
		countDownTimer = new AssessmentTimer(totalTimeInMillis, 1000);
		syncTimer = new SyncTimer(totalTimeInMillis, 30000);
	}

	/**
	 * Confirmation dialog shown on back press for submitting or cancelling the test
	 */
	private boolean handleBackPress() {
		boolean shown = true;
		// The dialog appears only during a live attempt, when the sliding menu is closed and no
		// confirm dialog is already showing. Otherwise false is returned and back press handling
		// goes on as usual.
		if (!mSolutionMode && !AssessmentBaseActivity.sm.isMenuShowing() && !mConfirmDialogFlag) {
			mConfirmDialogFlag = true;
			final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.assessment_confirm_dialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			TextView cancelBtn = (TextView) dialog.findViewById(R.id.confirm_dialog_cancel);
			TextView submitBtn = (TextView) dialog.findViewById(R.id.confirm_dialog_submit);
			TextView titleText=(TextView) dialog.findViewById(R.id.confirm_dialog_title);
			TextView messageText=(TextView) dialog.findViewById(R.id.confirm_dialog_message);
			// Only non-live assessments relabel the cancel button "Cancel Test", since only they
			// can be left without submitting.
			if (!assessmentType.equalsIgnoreCase("live")) {
				cancelBtn.setText("Cancel Test");
			}
			titleText.setText("Submit Test");
			submitBtn.setText("SUBMIT");
			messageText.setText("Do you really want to end the test ?");
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the answers without submitting. For non-live tests it then clears the
					// shared answers and closes the player. A live test stays open and only the
					// dialog closes.
					new SyncAnswers(false).execute();
					dialog.dismiss();
					mConfirmDialogFlag = false;
					if(isCourseQuiz){
						CourseTocActivity.sRefreshItemFlag = true;
					}
					if (!assessmentType.equalsIgnoreCase("live")) {
						AssessmentQuestionsViewPagerAdapter.userAnswers = null;
						getActivity().finish();
					}

				}
			});
			submitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					mConfirmDialogFlag = false;
					// The flag is cleared before the submit starts, so if the submit fails the
					// user can press back again and retry.
					new SyncAnswers(true).execute();
				}
			});
			dialog.show();
		}
		else {
			shown = false;
		}
		return shown;
	}

	/**
	 * Dialog Shows User the Test Statistics
	 */
	@SuppressWarnings("static-access")
	public void showResultDialog() {
		// Switches the icon to play while the dialog is open. The dismiss listener below switches
		// it back to pause.
		playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.assessment_result_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		TextView answeredText = (TextView) dialog.findViewById(R.id.answered_text_count);
		TextView skippedText = (TextView) dialog.findViewById(R.id.skipped_text_count);
		TextView unattemptedText = (TextView) dialog.findViewById(R.id.unattempted_text_count);
		TextView timeLeftTextview = (TextView) dialog.findViewById(R.id.time_left_textview);
		Button continueTestButton = (Button) dialog.findViewById(R.id.continue_test);
		Button submitTestButton = (Button) dialog.findViewById(R.id.submit_test);
		ImageView closeDialogImg = (ImageView) dialog.findViewById(R.id.close_button);
		continueTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestSubmitPopContinueClicked ", "TestSubmitPopContinueClicked ", 1L);
				// Once the timer text reads "00:00:00", continue and close no longer dismiss the
				// dialog, so submitting is the only way out after time runs out.
				if (!timer.getText().toString().equals("00:00:00")) {
					dialog.dismiss();
				}
			}
		});
		closeDialogImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestSubmitPopupClosed ", "TestSubmitPopupClosed ", 1L);
				if (!timer.getText().toString().equals("00:00:00")) {
					dialog.dismiss();
				}
			}
		});
		submitTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestFinalSubmitButtonClicked ", "TestFinalSubmitButtonClicked ", 1L);
				dialog.dismiss();
				new SyncAnswers(true).execute();
			}
		});
		// Copies the current time left and the three counters at the moment the dialog opens. The
		// dialog does not update while it stays open.
		timeLeftTextview.setText(timer.getText());
		answeredText.setText(answeredQuestionsCount+"");
		skippedText.setText(skippedQuestionsCount+"");
		unattemptedText.setText(unattemptedQuestionsCount+"");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
			}
		});
		dialog.show();
	}

	/**
	 * Custom Timer used for displaying the total-time left to complete the Test
	 */
	private class AssessmentTimer extends CountDownTimer {
		public AssessmentTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long milliseconds) {
			// Splits the remaining time into zero-padded hours, minutes and seconds. For 3,725,000
			// ms: 3725 s gives 5 seconds, 62 minutes gives 2 minutes and 1 hour, so the text is
			// "01:02:05". Hours wrap at 24.
			int seconds = (int) (milliseconds / 1000) % 60;
			String sec=seconds+"";
			int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
			String mints=minutes+"";
			int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);
			if (seconds < 10) {
				sec = "0" + seconds;
			}
			if (minutes < 10) {
				mints= "0" + minutes;
			}
			timer.setText((hours < 10 ? "0" + hours : "" + hours) +":"+ mints +":" + sec);
		}
		@SuppressWarnings("static-access")
		@Override
		public void onFinish() {
			((ApplicationLevel)getActivity().getApplication()).sendAnalyticsEvent("TEST PLAYER", "TestTimeStopped ", "TestTimeStopped ", 1L);
			// Sets the exact text that the result dialog's continue and close buttons check for,
			// then opens that dialog so the user must submit.
			timer.setText("00:00:00");
			showResultDialog();
		}
	}

	/**
	 * Custom Timer for sending User Answers to the server every 30 seconds
	 */
	private class SyncTimer extends CountDownTimer {
		public SyncTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long milliseconds) {
			// Skips the sync while paused. The timer keeps counting, so the next tick after resume
			// sends the answers again.
			if (mIsRunning) {
				new SyncAnswers(false).execute();
			}
		}
		@Override
		public void onFinish() {

		}
	}

	/**
	 * The summary of a submitted attempt from the submit's reply {correctQuestions,
	 * incorrectQuestions, skippedQuestions, totalQuestions, totalTime (ms), marksObtained}.
	 */
	private AssessmentAnalyticsData attemptSummary(String reply) {
		// The id and title are set before parsing. If the reply is not valid JSON or lacks a
		// field, the fields parsed before the failure are kept and the rest stay unset.
		AssessmentAnalyticsData data = new AssessmentAnalyticsData();
		data.setAssessmentId(assessmentId);
		data.setAssessmentTitle(assessmentTitle);
		try {
			JSONObject score = new JSONObject(reply);
			data.setCorrectQuestionsCount(score.getString("correctQuestions"));
			data.setInCorrectQuestionsCount(score.getString("incorrectQuestions"));
			data.setSkippedQuestionsCount(score.getString("skippedQuestions"));
			data.setTotalQuestionsCount(score.getString("totalQuestions"));
			data.setMarksObtained(new DecimalFormat("#.00").format(score.getDouble("marksObtained")));
			// totalTime arrives in milliseconds and is shown in minutes with two decimals. For
			// example, 90000 ms becomes 1.5 minutes, formatted "1.50".
			data.setTotalTimeTakenInMinutes(new DecimalFormat("#.00").format(score.getDouble("totalTime") / 60000));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * AsyncTask for syncing and submitting User Answers to the server in the background
	 */
	private class SyncAnswers extends AsyncTask<Void, Void, String> {
		/**
		 * Starts with a response holding Utility.NULL_STATUS_CODE. If the post throws, that
		 * placeholder is what the status checks below see.
		 */
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		boolean syncAndSubmit;
		long totalTimeTakenInMiliSeconds;
		String courseResponse;
		// the submit's reply: the score of this attempt
		String submitResponse;
		// Answers captured when the task is created, as they may be cleared before the background work runs
		String answers;

		SyncAnswers(boolean flag) {
			syncAndSubmit = flag;
			// Elapsed time is now minus the start time plus the earlier attempts' time. For
			// example, a start ten minutes ago (600000) plus 120000 from an earlier attempt gives
			// 720000.
			totalTimeTakenInMiliSeconds=new Date().getTime()-startDateTimeInMillis+prevAttemptTimeInMillis;
			answers = AssessmentQuestionsViewPagerAdapter.userAnswers != null
					? AssessmentQuestionsViewPagerAdapter.userAnswers.toString() : null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A submit cancels both countdowns first, so no further periodic sync or time-up
			// dialog can run during submission. The progress dialog is created once and reused on
			// later submit attempts.
			if (syncAndSubmit) {
				syncTimer.cancel();
				countDownTimer.cancel();
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Saving...");
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> inputMap = new HashMap<String, String>();

			inputMap.put("totalTime", ""+totalTimeTakenInMiliSeconds);
			if(isCourseQuiz){
				inputMap.put("courseId", mCourseId);
			}
			inputMap.put("answers", answers);

			try {
				// Every run posts the attempted answers first. The submit call is made only when
				// that post returns 200, so the server always holds the latest answers before
				// scoring.
				response = ApiClient.doPostRequest("assessments/" + assessmentId + "/questions/attempted/update", inputMap);
			}catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String status;
			if (response.getStatusCode() == 200) {
				if (syncAndSubmit) {
					inputMap.clear();
					if(isCourseQuiz){
						inputMap.put("courseId", mCourseId);
					}
					try {
						response = ApiClient.doPostRequest("v1/assessments/"+ assessmentId.trim() +"/submit", inputMap);
					}catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (response.getStatusCode() == 200) {
						// On a successful submit the reply holds this attempt's score, which
						// attemptSummary later reads.
						if (isCourseQuiz) {
							courseResponse = response.getResponse();
						}
						submitResponse = response.getResponse();
						status = "true";
					} else {
						status = "false";
					}
				} else {
					status = "true";
				}
			} else if (response.getResponse().trim().equals("Auth token do not match")) {
				status = response.getResponse();
			} else if (response.getStatusCode() != 200 && Utility.isInternetConnected(getActivity()) != true) {
				mErrorCounter++;
				status = "noInternet";
			} else if (response.getStatusCode() != 200) {
				mErrorCounter++;
				status = "false";
			} else {
				status = "false";
			}
			return status;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (syncAndSubmit) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// After a successful submit, a course quiz goes to the course analytics screen.
				// Otherwise, a live test shows a message (postSubmitMessage if it is not empty), a
				// test whose result is hidden shows the attempt summary, and any other test opens
				// the full analytics. In every branch the player finishes.
				if (result.equals("true")) {
					if(isCourseQuiz){
						stopTimerTask();
						Intent intent=new Intent(getActivity(), CourseAssessmentAnalyticsActivity.class);
						intent.putExtra("ASSESSMENT_id", assessmentId);
						intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
						intent.putExtra("ASSESSMENT_TYPE", assessmentType);
						intent.putExtra("IS_COURSE", isCourseQuiz);
						intent.putExtra("IS_COURSE_OFFLINE", isCourseOffline);
						intent.putExtra("COURSE_ID", mCourseId);
						getActivity().startActivity(intent);

						AssessmentQuestionsViewPagerAdapter.userAnswers = null;
						getActivity().finish();
					}else{
						AssessmentDetailActivity.mRecentlyTakenAssessmentId=assessmentId;
						AssessmentQuestionsViewPagerAdapter.userAnswers = null;
						AssessmentQuestionsViewPagerAdapter.assessmentquestionList = null;
						if (assessmentType.equalsIgnoreCase("live")) {
							String msg="For Results, Please Check Back After Sometime.";
							if(postSubmitMessage.length()>0) msg=postSubmitMessage;
							new AlertDialog.Builder(getActivity())
							.setTitle("Successfully submitted")
							.setMessage(msg)
							.setCancelable(true)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									getActivity().finish();
								}
							}).show();
						}
						else if (!AssessmentGridViewAdapter2.mIsShowResult) {
							// The result is not declared yet: the summary of this attempt, whose
							// solutions wait for the declaration.
							Intent intent = new Intent(getActivity(), AssessmentOfflineAnalyticsActivity.class);
							intent.putExtra(ASSESSMENT_ANALYTICS_DATA_KEY, attemptSummary(submitResponse));
							intent.putExtra("IS_SHOW_SOLUTION", false);
							getActivity().startActivity(intent);
							getActivity().finish();
						}
						else {
							Intent intent = new Intent(getActivity(),AssessmentAnalyticsActivity.class);
							intent.putExtra("ASSESSMENT_id", assessmentId);
							intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
							intent.putExtra("ASSESSMENT_TYPE", assessmentType);
							getActivity().startActivity(intent);
							getActivity().finish();
						}
					}
				}
				else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message),
							Toast.LENGTH_LONG).show();
				}
			}

			else {
				if (result.equals("true")) {
				}
				else if (result.equals("Auth token do not match")) {
					// A token mismatch during a background sync clears the answers and sends the
					// user to login.
					cancel(true);
					AssessmentQuestionsViewPagerAdapter.userAnswers = null;
					Utility.startLoginActivity(getActivity());
					getActivity().finish();
				}else {
					// The counter keeps growing with each failed sync, so the error toast or
					// no-internet alert appears only for the first failure rather than on every 30
					// s tick.
					if (mErrorCounter == 1 && getActivity() != null) {
						if (result.equals("false")) {
							Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message),
									Toast.LENGTH_LONG).show();
						}
						else if (result.equals("noInternet")) {
							Utility.alertdialog(getActivity(), "", "You are not connected to internet. Make" +
									" sure you have a working internet connection while submitting the test.");
						}
					}
				}
			}
		}
	}
}
