/*
 * Builds a swipeable pager of assessment questions. Each page is a fragment that renders one
 * question as HTML in a WebView and takes the learner's answers back through a JavaScript bridge.
 * The adapter constructor fills static fields (question list, context, language key, answer store,
 * font helper) that every fragment and the bridge read later, so it must run before any page is
 * created. Answers are kept in the static userAnswers object, keyed by question id. The bridge
 * updates that object, the colour of each option, the status of each question in the review list,
 * and the answered, skipped and unattempted counters on the player.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentLeftFragment;
import com.galridex.reader.fragments.AssessmentPlayerFragment;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields outlive any single adapter instance, so a new adapter built after a language
 * change or a return to the player sees the answers already given.
 */
public class AssessmentQuestionsViewPagerAdapter extends FragmentStatePagerAdapter {
	public static ArrayList<QuestionEntity> assessmentquestionList = null;
	private static Context context;
	public static JSONObject userAnswers;
	private static String mLanguageKey;

	public static FontsUtil mFontsUtil;
	public AssessmentQuestionsViewPagerAdapter(FragmentManager fm, Context mContext){
		super(fm);
		context = mContext;
		assessmentquestionList = LoadAssessmentTask.questionsList;
		mLanguageKey = AssessmentPlayerFragment.mLanguageKey;
		try {
			// On the first build, each question gets an empty answer array. On a later build, each
			// question that already has an answer is counted again as answered and turned green in
			// the review list. For example, with five questions and two answered,
			// answeredQuestionsCount goes up by 2 and unattemptedQuestionsCount goes down by 2.
			// getJSONArray throws JSONException for an id that is not in the store, and the catch
			// then ends the whole loop.
			if (userAnswers == null) {
				userAnswers = new JSONObject();
				for (int i = 0; i < assessmentquestionList.size(); i++) {
					userAnswers.put(assessmentquestionList.get(i).getQuestionId(), new JSONArray());
				}
			} else{
				for (int i = 0; i < assessmentquestionList.size(); i++) {
					QuestionEntity qe = assessmentquestionList.get(i);
					JSONArray answers = userAnswers.getJSONArray(qe.getQuestionId().trim());
					if(answers != null && answers.length()>0) {
						AssessmentPlayerFragment.answeredQuestionsCount++;
						AssessmentPlayerFragment.unattemptedQuestionsCount--;
						AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(i).setQuestionStatus("answered");
						AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(i).setBackgroundColor(context.getResources().getColor(R.color.galridex_green));
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mFontsUtil = new FontsUtil(context);
	}

	/**
	 * The page count follows the shared question list, which was read from LoadAssessmentTask when
	 * the adapter was built.
	 */
	@Override
	public int getCount() {
		return assessmentquestionList.size();
	}

	@Override
	public Fragment getItem(int position) {
		return AssessmentQuestionFragment.newInstance(position);
	}

	/**
	 * POSITION_NONE tells the pager that every existing page is out of date. Each
	 * notifyDataSetChanged therefore destroys the fragments and builds them again from onCreate.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Picks up the player's current language key before notifying, so the pages rebuilt because of
	 * POSITION_NONE render their text in that language.
	 */
	public void refreshQuestion() {
		mLanguageKey = AssessmentPlayerFragment.mLanguageKey;
		notifyDataSetChanged();
	}
	/**
	 * One page of the pager. onCreate collects the question's texts for the chosen language and
	 * builds optionsHtml for its type. onCreateView wraps all of it into a full HTML page in a
	 * WebView.
	 */
	public static class AssessmentQuestionFragment extends Fragment { 
		private String questionText;
		private String questionType = "objective";
		private String questionId 	="";
		private String solutionText = "";
		private boolean isGroupQuestion;
		private String groupInstruction = "", groupText = "";
		private String mEncoding = "";
		private String mLangKey;
		/**
		 * The options list is the same object held by the shared QuestionEntity, so colours set on
		 * it here or by the bridge stay after the page is rebuilt.
		 */
		ArrayList<OptionsEntity> optionList = null;
		int mNum;
		private String solutionRemark;
		//optionsHtml is used for multichocie, single choice, matchlist, fill in the blanks
		private String optionsHtml = "";
		/**
		 * The index travels in the arguments Bundle, so a fragment the system recreates still
		 * knows which question it shows.
		 */
		public static Fragment newInstance(int questionNum){
			AssessmentQuestionFragment f = new AssessmentQuestionFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", questionNum);
			f.setArguments(args);

			return f;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Labels cover sixteen options, A to P; optionLabel[i] is read for each option of an
			// objective or multichoice question.
			final char [] optionLabel = {(char)'A',(char)'B',(char)'C',(char)'D',(char)'E',(char)'F',(char)'G',
					(char)'H',(char)'I',(char)'J',(char)'K',(char)'L',(char)'M',(char)'N',(char)'O',(char)'P'};
			// Questions that are not multilingual always read the "def" entry of their text maps.
			// Others use the language key the adapter last recorded.
			mNum = getArguments() != null ? getArguments().getInt("num") : 0;
			if (!assessmentquestionList.get(mNum).isMultiLangual()) {
				mLangKey = "def";
			}else{
				mLangKey = mLanguageKey;
			}
			questionText = assessmentquestionList.get(mNum).getQuestionText().get(mLangKey);
			mEncoding = assessmentquestionList.get(mNum).getEncoding().get(mLangKey);
			questionId = assessmentquestionList.get(mNum).getQuestionId();
			isGroupQuestion = assessmentquestionList.get(mNum).isGroupQuestion();
			questionType = assessmentquestionList.get(mNum).getQuestionType();
			if(isGroupQuestion) {
				groupInstruction = assessmentquestionList.get(mNum).getGroupInstruction().get(mLangKey);
				groupText = assessmentquestionList.get(mNum).getGroupText().get(mLangKey);
			}
			optionList = assessmentquestionList.get(mNum).getOptions();
			// Solution text and remark are read only in solution mode; outside it solutionRemark
			// stays null.
			if (AssessmentPlayerFragment.mSolutionMode) {
				solutionRemark = assessmentquestionList.get(mNum).getSolutionRemark();
				solutionText = assessmentquestionList.get(mNum).getSolutionText().get(mLangKey);
			}
			// An option is marked checked and green when its id equals the first stored answer, or
			// when its colour is already the green that the bridge sets on every chosen option. In
			// a multichoice question, options chosen after the first one therefore stay checked
			// through their colour. An option coloured red gets the bg-red class instead.
			if (questionType.equals("objective") || questionType.equals("multichoice")) {
				String mPreviouslySelectedOption = "";
				try {
					if (userAnswers.getJSONArray(questionId).length() > 0) {
						mPreviouslySelectedOption = userAnswers.getJSONArray(questionId).getString(0).trim();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
					for (byte i = 0; i < optionList.size(); i++) {
						String checked = "", bgClass = "";
						if ((mPreviouslySelectedOption.equals(optionList.get(i).getOptionId())) || (optionList.get(i).getColor() == context.getResources().getColor(R.color.galridex_green))) {
							bgClass = "bg-green";
							checked = "checked";
							optionList.get(i).setColor(context.getResources().getColor(R.color.galridex_green));
							System.out.println("mPreviouslySelectedOption (s)>>" + optionList.get(i).getOptionId());
						} else if (optionList.get(i).getColor() == context.getResources().getColor(R.color.red)) {
							bgClass = "bg-red";
						}
						optionsHtml = optionsHtml + "<div class='option " + checked + "' data-id='" + optionList.get(i).getOptionId() + "'><div class='option-count galridex-font " + bgClass + "'>" + optionLabel[i] + "</div><div class=\"option-content\" >" + optionList.get(i).getContent().get(mLangKey) + "</div></div>";
					}
			} else if (questionType.equals("match")) {
				// Outside solution mode each option row gets its own multi-select listing every
				// match option. An entry is preselected when checkForoptionInJsonArray finds it in
				// the stored answer at the same index as the option. Without a stored answer, one
				// shared select with nothing selected is built once and repeated for every row.
				if (!AssessmentPlayerFragment.mSolutionMode) {
					String matchOptionsHtml = "<select multiple>";
					ArrayList<String> matchOptionList = assessmentquestionList.get(mNum).getMatchOptions();
					try {
						if (userAnswers.getJSONArray(questionId).length() > 0) {
							JSONArray mPreviouslySelectedOptions = userAnswers.getJSONArray(questionId);
							// The stored answer array is read by option index, so it is expected
							// to hold one entry per option in option order.
							for (byte i = 0; i < optionList.size(); i++) {
								matchOptionsHtml = "<select multiple>";
								for (String option : matchOptionList) {
									if ((mPreviouslySelectedOptions.getString(i) != null) && checkForoptionInJsonArray(option, mPreviouslySelectedOptions.getString(i))) {
										matchOptionsHtml = matchOptionsHtml + "<option value='" + option + "' selected>" + option + "</option>";
									} else {
										matchOptionsHtml = matchOptionsHtml + "<option value='" + option + "'>" + option + "</option>";
									}
								}
								matchOptionsHtml = matchOptionsHtml + "</select>";
								optionsHtml = optionsHtml + "<div class='option' data-id='" + optionList.get(i).getOptionId() + "'><div class=\"option-match-content\" ><div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + matchOptionsHtml + " </div></div>";
							}
						} else {

							for (String option : matchOptionList) {

								matchOptionsHtml = matchOptionsHtml + "<option value='" + option + "'>" + option + "</option>";

							}
							matchOptionsHtml = matchOptionsHtml + "</select>";

							for (byte i = 0; i < optionList.size(); i++) {
								optionsHtml = optionsHtml + "<div class='option' data-id='" + optionList.get(i).getOptionId() + "'><div class=\"option-match-content\" ><div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + matchOptionsHtml + " </div></div>";
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The save button is written as disabled; the page script decides when it
					// becomes usable.
					optionsHtml = optionsHtml + "<div><input type='button' value='Save your choices' class='match-ok-button' disabled=true/></div>";
				} else {
					// In solution mode the correct answer array is read by option index as well.
					// Each entry loses its first occurrence of the option id, and what is left is
					// shown after the option text.
					try {
						JSONArray mCorrectOptions = new JSONArray(assessmentquestionList.get(mNum).getCorrectOption());
						for (byte i = 0; i < optionList.size(); i++) {
							optionsHtml = optionsHtml + "<div class='option'><div class=\"option-match-content\" ><div class='option-match-count'>" + optionList.get(i).getContent().get(mLangKey) + "</div> - " + mCorrectOptions.getString(i).replaceFirst(optionList.get(i).getOptionId(), "") + " </div></div>";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (questionType.equals("numerical")) {

				// A numerical question shows a text field, prefilled with the first stored value
				// if there is one, followed by an OK button written as disabled. In solution mode
				// it shows the first entry of the correct-answer array.
				if (!AssessmentPlayerFragment.mSolutionMode) {

					try {
						JSONArray mPreviouslyEnteredValue = userAnswers.getJSONArray(questionId);
						if (mPreviouslyEnteredValue.length() > 0 && mPreviouslyEnteredValue.getString(0) != null) {
							optionsHtml = optionsHtml + "<div class='option'>Your answer : <input type='text' value='" + mPreviouslyEnteredValue.getString(0) + "'/></div><div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";
						} else {
							optionsHtml = optionsHtml + "<div class='option'>Your answer : <input type='text'/></div><div><input type='button' value='OK' class='match-ok-button' disabled=true/></div>";
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONArray array = new JSONArray(assessmentquestionList.get(mNum).getCorrectOption());
						optionsHtml = optionsHtml + "<div class='option'>Correct answer : <b>" + array.getString(0) + "</b></div>";
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		/**
		 * A match at index 0 counts as no match, so only text after the first character is found.
		 * For example, option "A" in the entry "p1A" is at index 2 and gives true, while "p1" in
		 * the same entry is at index 0 and gives false.
		 */
		private boolean checkForoptionInJsonArray(String optionName, String questionId) {
			if (questionId.indexOf(optionName) > 0) {
				return true;
			}
			return false;
		}
		@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.assessment_webview, container, false);
			WebView mAssessmentWebView = (WebView)v.findViewById(R.id.assessment_webview);
			final ProgressBar mProgressBar = (ProgressBar)v.findViewById(R.id.assessment_progress_bar);
			// JavaScript must be on, because the page's script both renders the question and calls
			// back into AssessmentJSHandler under the name "TestJsInterface".
			mAssessmentWebView.getSettings().setJavaScriptEnabled(true);
			mAssessmentWebView.getSettings().setLoadWithOverviewMode(true);
			mAssessmentWebView.getSettings().setLoadsImagesAutomatically(true);
			mAssessmentWebView.setHorizontalScrollBarEnabled(false);
			mAssessmentWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			mAssessmentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			mAssessmentWebView.addJavascriptInterface(new AssessmentJSHandler(), "TestJsInterface");
			if (Build.VERSION.SDK_INT >= 19) {
			}
			mAssessmentWebView.getSettings().setBuiltInZoomControls(false);
			// Requests for .ttf files are answered from a local font file through loadFont. Every
			// other request goes through the default handling.
			mAssessmentWebView.setWebViewClient(new WebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
					return url.endsWith(".ttf") ? loadFont(url) : super.shouldInterceptRequest(view, url);
				}
				// Returning true keeps the WebView from following any link, so the question page
				// is never replaced.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return true;
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					mProgressBar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					mProgressBar.setVisibility(View.GONE);
				}
			});
			// Console output from the page goes to the log with its line and source, and the true
			// return stops WebView's own console handling.
			mAssessmentWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId() );
					return true;
				}
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
					return super.onJsAlert(view, url, message, result);
				}
			});
			// Relative paths in the question HTML, such as images and the /font/ URL written by
			// fontCss, resolve against this assessment-specific base URL.
			String mImageBaseUrl = "https://learn.example/readerapi/assessments/"+AssessmentPlayerFragment.assessmentId+"/";
			mAssessmentWebView.loadDataWithBaseURL(mImageBaseUrl, loadAssessmentHtml(mEncoding, groupInstruction, groupText, questionText, optionsHtml, solutionText, questionType, questionId,mNum, solutionRemark),"text/html","UTF-8",null);

			return v;
		}


		/**
		 * The encoding is the file name after the last slash, without ".ttf"; for example,
		 * ".../font/abc.ttf" gives "abc". FontsUtil is given the remote font URL for that encoding
		 * together with the name, and returns a local path. If no file exists at that path, the
		 * stream stays null and the response is built with a null body.
		 */
		private static WebResourceResponse loadFont(String url) {
			String encoding = url.substring(url.lastIndexOf("/") + 1).replace(".ttf", "");
			String url1 = "https://s3-ap-southeast-1.amazonaws.com/example-static/font/"+encoding+".ttf";
			String fontPath = mFontsUtil.getFontPath(encoding, url1);
			FileInputStream is = null;
			try {
				is = new FileInputStream(fontPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			WebResourceResponse response = new WebResourceResponse(Utility.getMimeType(url), "UTF-8", is);
			return response;
		}
		
		/**
		 * The page is assembled in a fixed order. The head holds the style sheet, any custom font,
		 * jQuery, the assessment script and MathJax. The body holds the group instruction, group
		 * text, question, options and, in solution mode, the solution. The data-id, data-type and
		 * data-number attributes carry the values the script needs to pass back to
		 * updateUserSelectedOptions.
		 */
		private static String loadAssessmentHtml(String mEncoding, String groupInstruction, String groupText,
				String questionText, String optionsHtml, String solutionText, String questionType, String questionId, int questionNumber, String solutionRemark) {
			String assessmentCss = "", assessmentJs = "", jquery = "" , mJax="", fontCss="",mSolutionHtml="";
			String htmlString = "";
			Resources resources = context.getResources();
			// A custom @font-face is added only when an encoding is given and it is not "unicode".
			// Its URL ends in .ttf, so the WebView client serves it through loadFont.
			if (!((mEncoding == null) || mEncoding.equals("unicode"))) {
				String url = String.format("/font/%s.ttf", mEncoding);
				fontCss = "<style type=\"text/css\">@font-face{ font-family: '" + mEncoding + "'; src: url('" + url + "')} body {font-family: '"+mEncoding+"';font-size:20px;}</style>";
			}

			// The heading colour of the solution follows the remark. It is green when the remark
			// equals the "right" string resource, red when it equals the "wrong" string, and blue
			// for any other remark.
			if (AssessmentPlayerFragment.mSolutionMode) {
				if (solutionRemark.equals(resources.getString(R.string.right_question_remark))) {
					mSolutionHtml = "<div id=\"solution_text\" ><h4 class='galridex-font fg-green'>" + solutionRemark + "</h4><h3 class='galridex-font'>Explanation:</h3><br>\n" + solutionText + "\n</div> ";
				} else if (solutionRemark.equals(resources.getString(R.string.wrong_question_remark))) {
					mSolutionHtml = "<div id=\"solution_text\" ><h4 class='galridex-font fg-red'>" + solutionRemark + "</h4><h3 class='galridex-font'>Explanation:</h3><br>\n" + solutionText + "\n</div> ";
				} else {
					mSolutionHtml = "<div id=\"solution_text\" ><h4 class='galridex-font fg-blue'>" + solutionRemark + "</h4><h3 class='galridex-font'>Explanation:</h3><br>\n" + solutionText + "\n</div> ";
				}

			}
			// Each raw resource is read whole into a buffer sized by available(). The texts become
			// inline script and style blocks, so the page needs no local file access. If any read
			// throws, that block and every later one stay empty strings.
			try {
				InputStream is = resources.openRawResource(R.raw.assessment);
				byte buffer[] = new byte[is.available()];
				is.read(buffer);
				assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(
						buffer) + "\n</script>\n\n";
				is.close();
				is = resources.openRawResource(R.raw.jquery_min);
				buffer = new byte[is.available()];
				is.read(buffer);
				jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(
						buffer) + "\n</script>\n\n";
				is.close();

				is = resources.openRawResource(R.raw.test);
				buffer = new byte[is.available()];
				is.read(buffer);
				assessmentCss = "<style type=\"text/css\">\n\n" + new String(buffer
						) + "\n\n</style>";

			} catch (Exception e) {
				e.printStackTrace();
			}

			mJax = "<script type='text/javascript' src='https://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML'></script>";

			htmlString ="<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" 
					+ assessmentCss + "\n\n" + fontCss + "\n\n" + jquery + "\n\n" + assessmentJs +"\n\n" + mJax + "\n\n"
					+ "</head><body><div id=\"group_instruction\">\n" + groupInstruction + "\n</div> " +
					"<div id=\"group_text\">\n" + groupText + "\n</div> " +
					"<div id=\"question_text\" data-id='" + questionId + "' data-type='" + questionType +"' data-number='" + questionNumber +"'>\n" + questionText + "\n</div> " +
					"<div id=\"option_text\" data-type='" + questionType +"'>\n" + optionsHtml + "\n</div> "+mSolutionHtml+"</body>\n\n</html>";

			return htmlString;

		}

		/**
		 * Methods exposed to the page's script. They change the shared answer store, option
		 * colours, review-list statuses and player counters that the rest of this adapter reads.
		 */
		public static class AssessmentJSHandler{
			@JavascriptInterface
			public void updateUserSelectedOptions(String questionNo, String questionId, String questionType, String userAnswerJson) {
				int questionNumber = Integer.parseInt(questionNo);
				JSONArray answers = null;
				try {
					if (userAnswerJson.length() > 0) {
						answers = new JSONArray(userAnswerJson);
					} else{
						answers = new JSONArray();
					}
					userAnswers.put(questionId, answers);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// For objective and multichoice questions every option is first reset to dark
				// grey. Only the ids in the new answer are then turned green, so an option that is
				// deselected loses the green that onCreate treats as checked.
				if (questionType.equals("objective") || questionType.equals("multichoice")) {
					for (byte i = 0; i < assessmentquestionList.get(questionNumber).getOptions().size(); i++) {
						assessmentquestionList.get(questionNumber).getOptions().get(i).setColor(context.getResources().getColor(R.color.dark_grey));
					}
				}
				if (answers.length() > 0) {
					if (questionType.equals("objective") || questionType.equals("multichoice")) {
						try {
							for (byte i = 0; i < answers.length(); i++) {
								String optionId = answers.getString(i);
								for (byte j = 0; j < assessmentquestionList.get(questionNumber).getOptions().size(); j++) {
									if (assessmentquestionList.get(questionNumber).getOptions().get(j).getOptionId().equals(optionId)) {
										assessmentquestionList.get(questionNumber).getOptions().get(j).setColor(context.getResources().getColor(R.color.galridex_green));
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Each counter moves only when the status changes. Going from unAttempted to
					// answered adds one to answered and takes one from unattempted. Going from
					// skipped to answered adds one to answered and takes one from skipped. A
					// question that was already answered changes no counter.
					if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).getQuestionStatus().equals("unAttempted")) {
						AssessmentPlayerFragment.answeredQuestionsCount++;
						AssessmentPlayerFragment.unattemptedQuestionsCount--;
					}else if(AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).getQuestionStatus().equals("skipped")){
						AssessmentPlayerFragment.answeredQuestionsCount++;
						AssessmentPlayerFragment.skippedQuestionsCount--;
					}
					AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).setQuestionStatus("answered");
					AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).setBackgroundColor(context.getResources().getColor(R.color.galridex_green));
				} else {
					// An empty answer moves the count of the question's earlier status to skipped.
					if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).getQuestionStatus().equals("answered")) {
						AssessmentPlayerFragment.answeredQuestionsCount--;
						AssessmentPlayerFragment.skippedQuestionsCount++;
					} else if (AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).getQuestionStatus().equals("unAttempted")) {
						AssessmentPlayerFragment.unattemptedQuestionsCount--;
						AssessmentPlayerFragment.skippedQuestionsCount++;
					}
					AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).setQuestionStatus("skipped");
					AssessmentLeftFragment.REVISE_QUESTIONS_LIST.get(questionNumber).setBackgroundColor(context.getResources().getColor(R.color.galridex_blue));
				}
			}

			/**
			 * Opens the image zoom screen. Data URIs are passed unchanged, and any other path is
			 * resolved against the same assessment base URL the page uses. TABLE_HTML is sent
			 * empty because only an image is shown.
			 */
			@JavascriptInterface
			public void openImageZoomer(String url) {
				Intent mImageZoomer = new Intent(context,ImageZoomerActivity.class);
				if(url.startsWith("data:")){
					mImageZoomer.putExtra("URL",url);
				}else{
					mImageZoomer.putExtra("URL","https://learn.example/readerapi/assessments/"+AssessmentPlayerFragment.assessmentId+"/"+url);
				}
				mImageZoomer.putExtra("TABLE_HTML","");
				context.startActivity(mImageZoomer);
			}
		}
	}
}
