/*
 * Loads one assessment from the server on a background thread, either to take it or to review its
 * solutions, and turns the JSON into QuestionEntity objects in the static questionsList.
 * onPreExecute shows a blocking progress dialog. doInBackground fetches the data through
 * ApiClient, checks the live status or reads the user's report, and calls parseAssessmentResponse,
 * which builds each question through addQuestionToQuestionList. In solution mode it then colours
 * each question's options and sets its remark. onPostExecute closes the dialog and, going by the
 * returned string, opens the login screen, shows a status dialog, starts AssessmentPlayerActivity
 * or shows an error toast.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result string acts as a status code: "success", "noData", "preLive", "postLive", or the raw
 * auth-mismatch text from the server. onPostExecute branches on exactly these values.
 */
public class LoadAssessmentTask extends AsyncTask<Void, String, String> {

    /**
     * Filled only in solution mode, from galridex:answers.answer. Entries are read by position, so
     * entry n must belong to the n-th question entity that is built, counting each question inside
     * a group separately.
     */
    public JSONArray answeresJsonArray;
    public ProgressDialog progressDialog;
    /**
     * Static, so it outlives the task; it is the only place the parsed questions are kept, because
     * the bundle carries just its size. Both constructors and parseAssessmentResponse clear it.
     */
    public static ArrayList<QuestionEntity> questionsList = new ArrayList<QuestionEntity>();
    /**
     * In solution mode this holds the "assessment" object inside the response; otherwise it holds
     * the whole response. Either way parseAssessmentResponse reads galridex:resource from it.
     */
    public static JSONObject assessmentResource;
    /**
     * Maps each language key to its encoding, plus a "def" entry for the default language. The
     * "def" entry is overwritten for every question. Language keys accumulate across all questions
     * in the assessment and are never removed. Insertion order keeps "def" (put first) ahead of the
     * language keys, as addQuestionToQuestionList needs.
     */
    public HashMap<String, String> mKeyEncodingMap = new LinkedHashMap<String, String>();
    private Context context;
    /**
     * Set only on the preLive and postLive paths and shown by showResultMessage.
     */
    private String mStatusMessage = "";
    private String assessmentId;
    private boolean mSolutionMode;
    private String assessmentTitle;
    /**
     * Both are in milliseconds. previousAttemptTime comes from incompleteAttempt.totalTime and
     * stays 0 when there is none.
     */
    private long assessmentTime = 0, previousAttemptTime = 0;
    private String assessmentType = "";
    private Date startDate;
    private String postSubmitMessage = "";
    private String assessmentInstruction = "";
    /**
     * Names the report object read from the solution response. When it is empty, doInBackground
     * picks "liveReport" or "practiceReport".
     */
    String keyType = "";
    /**
     * Set to true only by the course constructor. It adds the courseId parameter and the isValid
     * check to the requests.
     */
    private boolean isCourseQuiz = false;
    private boolean isCourseOffline = false;
    /**
     * When true and the context is the analytics screen, onPostExecute finishes that screen.
     */
    private boolean closeParentFlag = false;
    private String mCourseId = "";
    /**
     * Reset at the start of each parse and set when any JSONException interrupts it; both callers
     * then return "noData".
     */
    private boolean mParseFailed = false;
    /**
     * Counts every question entity built, including each question inside a group, and serves as
     * the index into answeresJsonArray.
     */
    int answersCounter = 0;

    /**
     * Course variant: it marks the task as a course quiz and leaves keyType empty so the report
     * type is detected from the response. It clears the shared questionsList at construction,
     * before the task runs.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId,
                              String courseId, boolean solutionMode, boolean isCourseOffline, boolean closeParentFlag) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        mSolutionMode = solutionMode;
        isCourseQuiz = true;
        mCourseId = courseId;
        this.isCourseOffline = isCourseOffline;
        this.closeParentFlag = closeParentFlag;
        questionsList.clear();
        GalridexLogger.info("LoadAssessmentTask ", "Task " + assessmentTitle);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Non-course variant: the caller-supplied keyType picks the report object in solution mode,
     * and no courseId is sent.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId,
                              boolean solutionMode, String keyType) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        mSolutionMode = solutionMode;
        this.keyType = keyType;
        questionsList.clear();
        GalridexLogger.info("LoadAssessmentTask ", "Task " + assessmentTitle);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        GalridexLogger.info("LoadAssessmentTask", "Task onPreExecute " + assessmentTitle);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage("Loading " + assessmentTitle);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        String results = "";
        // If the request throws before returning, this placeholder with Utility.NULL_STATUS_CODE
        // is what the status check below sees.
        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        // Solution mode fetches the user's attempt together with the correct answers, then marks
        // each parsed question.
        if (mSolutionMode) {
            Map<String, String> inputmap = new HashMap();

            if (isCourseQuiz) {
                inputmap.put("courseId", mCourseId);
            }
            try {
                // The response is parsed again from its text for each field read below. The
                // answers array must be present here, or the catch returns "noData" before any
                // parsing.
                serviceResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users",
                        inputmap, true);
                assessmentResource = (new JSONObject(serviceResponse.getResponse()))
                        .getJSONObject("assessment");
                answeresJsonArray = assessmentResource.getJSONObject("galridex:resource")
                        .getJSONObject("galridex:answers")
                        .getJSONArray("answer");
                // An empty keyType is resolved once: "liveReport" if the response has that key,
                // otherwise "practiceReport".
                if (keyType.length() == 0) {
                    if ((new JSONObject(serviceResponse.getResponse())).has("liveReport")) {
                        keyType = "liveReport";
                    } else {
                        keyType = "practiceReport";
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return "noData";
            }
            // This must run before the marking loop, which walks the questionsList that this call
            // builds.
            parseAssessmentResponse();
            if (mParseFailed) {
                return "noData";
            }
            try {
                // Only the first entry of userQuestionLevelReport is used for the correct and
                // incorrect ids and the selected options.
                JSONArray mCorrectQuestionsIds = (new JSONObject(serviceResponse.getResponse())).getJSONObject(keyType)
                        .getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0)
                        .getJSONArray("correctQuestionIds");

                JSONArray mInCorrectQuestionsIds = (new JSONObject(serviceResponse.getResponse())).getJSONObject(keyType)
                        .getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0)
                        .getJSONArray("incorrectQuestionIds");

                JSONObject mUserSelectedOptions;

                // userSelectedOptions can arrive either as an array or as an object. The array
                // form goes through Utility.toJSONObject so that both can be looked up by question
                // id below.
                if ((new JSONObject(serviceResponse.getResponse())).getJSONObject(keyType)
                        .getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0).get("userSelectedOptions") instanceof JSONArray) {

                    mUserSelectedOptions = Utility.toJSONObject((new JSONObject(serviceResponse.getResponse())).getJSONObject(keyType)
                            .getJSONArray("userQuestionLevelReport")
                            .getJSONObject(0)
                            .getJSONArray("userSelectedOptions"));

                } else {
                    mUserSelectedOptions = (new JSONObject(serviceResponse.getResponse())).getJSONObject(keyType)
                            .getJSONArray("userQuestionLevelReport")
                            .getJSONObject(0)
                            .getJSONObject("userSelectedOptions");
                }

                // Any exception from here on stops marking at that question and ends the load as
                // "noData", so solutions that are only partly marked are not shown.
                for (int i = 0; i < questionsList.size(); i++) {
                    QuestionEntity mQuestionEntity = questionsList.get(i);

                    String currentQuestionId = mQuestionEntity.getQuestionId();
                    // A question id missing from userSelectedOptions is read as no picks at all.
                    JSONArray userAnswers = mUserSelectedOptions.optJSONArray(currentQuestionId.trim());
                    if (userAnswers == null) {
                        userAnswers = new JSONArray();
                    }
                    // correctOption holds JSON array text written by addQuestionToQuestionList,
                    // for example "[\"B\"]", so it is parsed back into an array here.
                    JSONArray actualAnswers = new JSONArray(mQuestionEntity.getCorrectOption());

                    String msg;

                    // A question is classed as correct, incorrect or skipped by which id list
                    // contains it. Ids found in neither list count as skipped.
                    if (checkJsonArrayContainsString(mCorrectQuestionsIds, currentQuestionId)) {

                        msg = context.getResources().getString(R.string.right_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color.galridex_green));

                        // Only objective and multichoice questions have options coloured; other
                        // types get just the row colour and the remark.
                        if (mQuestionEntity.getQuestionType().equals("objective") ||
                                mQuestionEntity.getQuestionType().equals("multichoice")) {

                            // For a correct answer only the user's own picks turn green. A
                            // JSONException stops colouring the remaining picks of this question
                            // but not the loop over questions.
                            for (byte k = 0; k < userAnswers.length(); k++) {
                                try {
                                    String optionId = userAnswers.getString(k);

                                    for (byte j = 0; j < mQuestionEntity.getOptions().size(); j++) {
                                        if (mQuestionEntity.getOptions().get(j).getOptionId().equals(optionId)) {

                                            mQuestionEntity.getOptions().get(j).setColor(context.getResources().getColor(R.color.galridex_green));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                    } else if (checkJsonArrayContainsString(mInCorrectQuestionsIds, currentQuestionId)) {

                        msg = context.getResources().getString(R.string.wrong_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color.red));

                        if (mQuestionEntity.getQuestionType().equals("objective") ||
                                mQuestionEntity.getQuestionType().equals("multichoice")) {

                            try {
                                for (byte k = 0; k < userAnswers.length(); k++) {

                                    String optionId = userAnswers.getString(k);

                                    for (byte j = 0; j < mQuestionEntity.getOptions().size(); j++) {
                                        if (mQuestionEntity.getOptions().get(j).getOptionId().equals(optionId)) {

                                            mQuestionEntity.getOptions().get(j).setColor(context.getResources().getColor(R.color.red));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (mQuestionEntity.getQuestionType().equals("objective") ||
                                mQuestionEntity.getQuestionType().equals("multichoice")) {

                            for (byte k = 0; k < actualAnswers.length(); k++) {
                                String optionId = actualAnswers.getString(k);

                                for (byte j = 0; j < mQuestionEntity.getOptions().size(); j++) {
                                    if (mQuestionEntity.getOptions().get(j).getOptionId().equals(optionId)) {

                                        mQuestionEntity.getOptions().get(j).setColor(context.getResources().getColor(R.color.galridex_green));
                                    }
                                }
                            }
                        }
                    } else {
                        msg = context.getResources().getString(R.string.skipped_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color.galridex_blue));

                        if (mQuestionEntity.getQuestionType().equals("objective") ||
                                mQuestionEntity.getQuestionType().equals("multichoice")) {

                            for (byte k = 0; k < actualAnswers.length(); k++) {
                                String optionId = actualAnswers.getString(k);

                                for (byte j = 0; j < mQuestionEntity.getOptions().size(); j++) {
                                    if (mQuestionEntity.getOptions().get(j).getOptionId().equals(optionId)) {

                                        mQuestionEntity.getOptions().get(j).setColor(context.getResources().getColor(R.color.galridex_green));
                                    }
                                }
                            }
                        }
                    }

                    mQuestionEntity.setSolutionRemark(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "noData";
            }

            return "success";
        } else {
            // Normal mode: course quizzes first call the isValid endpoint with an empty parameter
            // map and ignore its body. courseId is added only afterwards, for the assessment
            // request. An exception in either request skips the assessment request and leaves the
            // placeholder response.
            try {
                Map<String, String> inputmap = new HashMap();
                if (isCourseQuiz) {
                    ApiClient.doGetRequest("courses/" + mCourseId + "/assessments/" +
                            assessmentId + "/isValid", inputmap, true);
                    inputmap.put("courseId", mCourseId);
                }
                serviceResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId, inputmap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only status 200 goes on to parsing; any other status code, including the
            // placeholder's, ends as "noData".
            if (serviceResponse.getStatusCode() == 200) {
                // The server can answer 200 with this plain text. It is returned unchanged so
                // onPostExecute can send the user to login.
                if (serviceResponse.getResponse().trim().equals("Auth token do not match")) {
                    return serviceResponse.getResponse();
                }
                try {

                    assessmentResource = (new JSONObject(serviceResponse.getResponse()));
                    // The status decides whether the player opens. preLive, any postLive and an
                    // attempted live assessment return early with a message; other statuses, or a
                    // live one not yet attempted, fall through to parsing.
                    results = assessmentResource.optString("status", "");

                    if (results.equalsIgnoreCase("preLive")) {
                        // Start and end times are epoch milliseconds and appear in the message in
                        // Date.toString form.
                        Date startTime = new Date(assessmentResource.getJSONObject("galridex:resource")
                                .getLong("galridex:startTime"));
                        Date endTime = new Date(assessmentResource.getJSONObject("galridex:resource").
                                getLong("galridex:endTime"));
                        mStatusMessage = "You can take this assessment from " +
                                startTime + "  till " + endTime;
                        return results;
                    } else if (results.equalsIgnoreCase("postLive")) {
                        if (assessmentResource.optBoolean("attempted", false)) {
                            if (assessmentResource.getBoolean("resultDeclared")) {
                                mStatusMessage = " The result has been declared. Please check your report by clicking on Report button";
                                return results;
                            } else {
                                mStatusMessage = assessmentResource.getJSONObject("galridex:resource")
                                        .optString("galridex:postSubmitMessage", "The result has not been declared yet. Please Check Back After Sometime.");
                                return results;
                            }
                        } else {
                            Date startTime = new Date(assessmentResource.getJSONObject("galridex:resource")
                                    .getLong("galridex:startTime"));
                            Date endTime = new Date(assessmentResource.getJSONObject("galridex:resource").
                                    getLong("galridex:endTime"));
                            mStatusMessage = "You failed to submit this assessment from " +
                                    startTime + "  till " + endTime + "\nOnce the result is declared, this assessment will be available for practice.";
                            return results;
                        }
                    } else if (results.equalsIgnoreCase("live")) {
                        // An attempted live assessment is reported as "postLive" so the user sees
                        // the pending-result dialog instead of the player.
                        if (assessmentResource.optBoolean("attempted", false)) {
                            mStatusMessage = assessmentResource.getJSONObject("galridex:resource")
                                    .optString("galridex:postSubmitMessage", "The result has not been declared yet. Please Check Back After Sometime.");
                            return "postLive";
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "noData";
                }

                // Reached only when the status did not return early; the parse fills questionsList
                // and the timing fields that the bundle passes on.
                parseAssessmentResponse();
                if (mParseFailed) {
                    return "noData";
                }
                return "success";
            }
            return "noData";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // The dialog is set to null after dismissal, so a later onPreExecute on this object would
        // build a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The analytics screen is finished before the next step, so it is gone whether the player
        // or the login screen follows. It stays open when a status dialog is shown on it.
        if (closeParentFlag && context instanceof CourseAssessmentAnalyticsActivity
                && !s.equalsIgnoreCase("preLive") && !s.equalsIgnoreCase("postLive")) {
            ((CourseAssessmentAnalyticsActivity) context).finishActivity();
        }

        // cancel(true) is called before the login screen opens; the player is not started on this
        // path.
        if (s.equals("Auth token do not match")) {
            this.cancel(true);
            Utility.startLoginActivity(context);
        } else if (s.equalsIgnoreCase("preLive")
                || s.equalsIgnoreCase("postLive")) {
            showResultMessage();
        } else if (!s.equals("noData")) {
            // Only "success" reaches here, and both paths that return it call
            // parseAssessmentResponse first, so startDate is non-null.
            Intent intent = new Intent(context, AssessmentPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ASSESSMENT_ID", assessmentId);
            bundle.putString("ASSESSMENT_TITLE", assessmentTitle);
            // The questions themselves are not in the bundle; only their count is passed, and the
            // list stays in the static questionsList.
            bundle.putString("ASSESSMENT_TOTAL_QUESTION", questionsList.size() + "");
            bundle.putBoolean("SOLUTION_MODE", mSolutionMode);
            bundle.putBoolean("IS_COURSE", isCourseQuiz);
            bundle.putBoolean("IS_COURSE_OFFLINE", isCourseOffline);
            bundle.putString("COURSE_ID", mCourseId);
            bundle.putLong("ASSESSMENT_TIME", assessmentTime);
            bundle.putString("ASSESSMENT_TYPE", assessmentType);
            bundle.putString("POST_SUBMIT_MESSAGE", postSubmitMessage);
            bundle.putString("ASSESSMENT_INSTRUCTION", assessmentInstruction);
            // The map passed on is the LinkedHashMap of every language key seen across all
            // questions, plus "def" holding the last question's default encoding.
            bundle.putSerializable("LANGUAGE_MAP", mKeyEncodingMap);
            bundle.putLong("PREVIOUS_ASSESSMENT_TIME", previousAttemptTime);
            bundle.putLong("START_DATE", startDate.getTime());
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            // "noData" covers network failures, non-200 statuses and parse failures alike, so all
            // of them show the same generic error toast.
            Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows mStatusMessage in a cancelable dialog on the task's context; the OK button only
     * dismisses it.
     */
    private void showResultMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(mStatusMessage).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Compares each element to value with equals and scans the whole array without stopping early.
     * An element stored as the number 12 is not equal to the string "12". Elements that cannot be
     * read are skipped.
     */
    public boolean checkJsonArrayContainsString(JSONArray jsonArray, String value) {

        boolean mFlag = false;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i).equals(value)) {
                    mFlag = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mFlag;
    }

    /**
     * Fills questionsList, the timing fields, the type, the instruction and the language map from
     * assessmentResource. On a JSONException it sets mParseFailed and leaves questionsList with
     * whatever had been added so far.
     */
    public void parseAssessmentResponse() {

        // startDate is the moment of parsing. The end time below and the START_DATE bundle value
        // are both measured from it.
        startDate = new Date();
        mParseFailed = false;

        try {

            // A missing galridex:type defaults to "practice". That value decides below whether
            // previous attempt time is deducted.
            assessmentType = assessmentResource.getJSONObject("galridex:resource")
                    .optString("galridex:type", "practice");

            postSubmitMessage = assessmentResource.getJSONObject("galridex:resource")
                    .optString("galridex:postSubmitMessage", "");

            JSONArray jsonArray = assessmentResource.getJSONObject("galridex:resource")
                    .getJSONObject("galridex:questions").getJSONArray("question");

            // A resumable attempt supplies the time already spent and seeds the adapter's static
            // userAnswers with its selected options. Without one, userAnswers is left as it was.
            if (assessmentResource.has("incompleteAttempt")) {

                previousAttemptTime = assessmentResource.getJSONObject("incompleteAttempt")
                        .getLong("totalTime");

                AssessmentQuestionsViewPagerAdapter.userAnswers = assessmentResource.getJSONObject("incompleteAttempt")
                        .getJSONObject("selectedOptions");
            }

            // galridex:totaltime is in minutes and is converted to milliseconds. For example, 30
            // gives 1,800,000 ms.
            assessmentTime = (long) (assessmentResource.getJSONObject("galridex:resource")
                    .getDouble("galridex:totaltime") * 60 * 1000);

            // A live assessment keeps its full time. Any other type loses the time already spent:
            // 30 minutes with 600,000 ms used gives 1,800,000 - 600,000 = 1,200,000 ms.
            Date endTime = new Date(startDate.getTime() + assessmentTime);

            if (!assessmentType.equalsIgnoreCase("live")) {
                endTime = new Date(endTime.getTime() - previousAttemptTime);
            }

            // After this line assessmentTime is the remaining time, not the configured total.
            assessmentTime = endTime.getTime() - startDate.getTime();

            // The instruction stays empty when the resource has none.
            if (assessmentResource.getJSONObject("galridex:resource").has("galridex:instruction")) {
                assessmentInstruction = assessmentResource.getJSONObject("galridex:resource")
                        .getString("galridex:instruction");
            }

            // The list and the answer counter are reset together, because answer n is matched to
            // the n-th entity built from here on.
            questionsList.clear();

            answersCounter = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject question = jsonArray.getJSONObject(i);

                // "def" takes this question's default encoding, or "unicode" when the question
                // gives none, before the question is built.
                if (question.has("defEncoding")) {
                    mKeyEncodingMap.put("def", question.getString("defEncoding"));
                } else {
                    mKeyEncodingMap.put("def", "unicode");
                }

                // Language keys from this question are added before addQuestionToQuestionList
                // runs, so its own languages are included.
                if (question.has("lang")) {
                    Iterator<String> iter =  question.getJSONObject("lang").keys();

                    while(iter.hasNext()) {
                        String key = iter.next();
                        mKeyEncodingMap.put(key, question.getJSONObject("lang").getJSONObject(key).
                                getString("encoding"));
                    }
                }

                // A JSONException thrown inside stops the loop, and the catch below marks the
                // parse as failed.
                addQuestionToQuestionList(question);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mParseFailed = true;
        }
    }

    /**
     * Walks the language map once per question. The "def" entry creates new entities and appends
     * them to questionsList. Every other key patches those just-appended entities with that
     * language's text, options and encoding. A wrong key shape throws JSONException, which fails
     * the whole parse.
     */
    private void addQuestionToQuestionList(JSONObject question)
            throws Resources.NotFoundException, JSONException {

        Iterator it = mKeyEncodingMap.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pairs = (Map.Entry)it.next();

            String key = (String) pairs.getKey();
            String mEncoding = (String) pairs.getValue();

            if (key.equals("def")) {

                // A group arrives as one entry whose "question" array holds its member questions.
                // Each member becomes its own entity carrying the group's id, text and
                // instruction.
                if (question.has("questiongroup")
                        && question.getString("questiongroup").equals("true")) {

                    HashMap<String, String> groupText = new HashMap<>();
                    HashMap<String, String> groupInstructions = new HashMap<>();
                    JSONArray groupTextArray;

                    String gText = "";

                    // An array grouptext is joined into paragraphs, for example ["a","b"] becomes
                    // "<P>a</p><P>b</p>". A plain string is used as it is, and a missing grouptext
                    // leaves it empty.
                    if (question.has("grouptext")) {

                        if (question.get("grouptext") instanceof JSONArray) {
                            groupTextArray = question.getJSONArray("grouptext");
                            for (byte j = 0; j < groupTextArray.length(); j++) {
                                gText = gText.concat("<P>" + groupTextArray.getString(j) + "</p>");
                            }
                        } else {
                            gText = question.getString("grouptext");
                        }
                    }

                    groupText.put(key, gText);
                    // groupinstruction is required here; a group without it throws, and the parse
                    // fails.
                    groupInstructions.put(key,question.getString("groupinstruction"));

                    String groupId = question.getString("id");

                    JSONArray groupQuestionJsonArray = question.getJSONArray("question");

                    for (int k = 0; k <groupQuestionJsonArray.length(); k++) {

                        HashMap<String, String> encoding = new HashMap<>();
                        HashMap<String, String> questionText = new HashMap<>();
                        HashMap<String, String> solutionText = new HashMap<>();

                        JSONObject groupQuestion = groupQuestionJsonArray.getJSONObject(k);

                        JSONObject answer = null;
                        // The counter advances in both modes, so in solution mode the answer taken
                        // is always the entry at this entity's position.
                        if (mSolutionMode) {
                            answer = answeresJsonArray.getJSONObject(answersCounter);
                        }

                        answersCounter++;

                        QuestionEntity groupqe = new QuestionEntity() ;
                        ArrayList<OptionsEntity> groupOptionsList = new ArrayList<OptionsEntity>();

                        groupqe.setMultiLangual(false);
                        groupqe.setGroupInstruction(groupInstructions);
                        groupqe.setGroupQuestion(true);
                        groupqe.setGroupText(groupText);
                        groupqe.setGroupId(groupId);

                        encoding.put(key,mEncoding);
                        groupqe.setEncoding(encoding);
                        groupqe.setQuestionType(groupQuestion.getString("type"));

                        // Match questions also carry their second column of options as a plain
                        // string list.
                        if (groupQuestion.getString("type").equals("match")) {

                            ArrayList<String> matchOptions = new ArrayList<>();
                            JSONArray matchOptionsAraay = groupQuestion.getJSONObject("matchOptions")
                                    .getJSONArray("option");

                            for (byte b = 0; b < matchOptionsAraay.length(); b++) {
                                matchOptions.add(matchOptionsAraay.getString(b));
                            }
                            groupqe.setMatchOptions(matchOptions);
                        }

                        // A text equal to the literal "{}" is stored as an empty string.
                        if (!groupQuestion.getString("text").equals("{}")) {
                            questionText.put(key, groupQuestion.getString("text"));
                        } else {
                            questionText.put(key, "");
                        }

                        groupqe.setQuestionText(questionText);
                        groupqe.setQuestionId(groupQuestion.getString("id"));

                        // The correct option and solution are set only when the positional
                        // answer's questionId equals this question's id. A single option string is
                        // wrapped, so "B" is stored as ["B"].
                        if (mSolutionMode
                                && groupQuestion.getString("id").equals(answer.getString("questionId"))) {

                            if (answer.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                groupqe.setCorrectOption(answer
                                        .getJSONObject("correctOptions").getJSONArray("option").toString());
                            } else {
                                groupqe.setCorrectOption(new JSONArray().put(answer
                                        .getJSONObject("correctOptions").getString("option")).toString());
                            }

                            solutionText.put(key, answer.getJSONObject("solution").getString("text"));
                            groupqe.setSolutionText(solutionText);
                        }

                        // Only the first member of a group is flagged.
                        if (k == 0) {
                            groupqe.setFirstQuestionOfGroup(true);
                        } else {
                            groupqe.setFirstQuestionOfGroup(false);
                        }

                        // Numerical questions get no options. A single option object is wrapped
                        // into an array so that both forms go through the same loop.
                        if (!groupQuestion.getString("type").equals("numerical")) {

                            JSONArray groupQuestionOptionsArray = new JSONArray();

                            if (groupQuestion.getJSONObject("options").get("option") instanceof JSONArray) {
                                groupQuestionOptionsArray = groupQuestion.getJSONObject("options")
                                        .getJSONArray("option");
                            } else {
                                groupQuestionOptionsArray.put(groupQuestion.getJSONObject("options")
                                        .getJSONObject("option"));
                            }

                            for (int j = 0; j < groupQuestionOptionsArray.length(); j++) {
                                JSONObject options = groupQuestionOptionsArray.getJSONObject(j);

                                OptionsEntity option = new OptionsEntity();

                                HashMap<String, String> optionContent = new HashMap<>();
                                optionContent.put(key, options.getString("content").trim());

                                option.setContent(optionContent);
                                // Every option starts dark grey; the solution marking in
                                // doInBackground recolours the ones it matches.
                                option.setColor(context.getResources().getColor(R.color.dark_grey));
                                // Option ids are trimmed here so that they match the trimmed
                                // question id lookups and the selected-option ids compared later.
                                option.setOptionId(options.getString("id").trim());
                                groupOptionsList.add(option);
                            }
                            groupqe.setOptions(groupOptionsList);
                        }
                        questionsList.add(groupqe);
                    }
                } else {

                    // Non-group question: the same steps as a group member, but with group fields
                    // empty or null and one entity appended.
                    HashMap<String, String> encoding = new HashMap<>();
                    HashMap<String, String> questionText = new HashMap<>();
                    HashMap<String, String> solutionText = new HashMap<>();

                    QuestionEntity qe = new QuestionEntity() ;
                    ArrayList<OptionsEntity> optionsList = new ArrayList<OptionsEntity>();

                    JSONObject answer = null;

                    if (mSolutionMode) {
                        // Same positional pairing as for group members: answersCounter is this
                        // entity's index in questionsList.
                        answer = answeresJsonArray.getJSONObject(answersCounter);
                    }

                    answersCounter++;

                    qe.setMultiLangual(false);
                    qe.setGroupInstruction(null);
                    qe.setGroupQuestion(false);
                    qe.setGroupText(null);
                    qe.setGroupId("");

                    encoding.put(key,mEncoding);
                    qe.setEncoding(encoding);
                    qe.setQuestionType(question.getString("type"));

                    if (question.getString("type").equals("match")) {

                        ArrayList<String> matchOptions = new ArrayList<>();
                        JSONArray matchOptionsAraay = question.getJSONObject("matchOptions")
                                .getJSONArray("option");

                        for (byte b = 0; b < matchOptionsAraay.length(); b++) {
                            matchOptions.add(matchOptionsAraay.getString(b));
                        }
                        qe.setMatchOptions(matchOptions);
                    }

                    if (!question.getString("text").equals("{}")) {
                        questionText.put(key, question.getString("text"));
                    } else {
                        questionText.put(key, "");
                    }

                    qe.setQuestionText(questionText);
                    qe.setQuestionId(question.getString("id"));

                    // As for group members, a question whose positional answer has a different
                    // questionId gets no correct option or solution text.
                    if (mSolutionMode &&
                            question.getString("id").equals(answer.getString("questionId"))) {

                        if (answer.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                            qe.setCorrectOption(answer
                                    .getJSONObject("correctOptions").getJSONArray("option").toString());
                        } else {
                            qe.setCorrectOption(new JSONArray().put(answer
                                    .getJSONObject("correctOptions").getString("option")).toString());
                        }

                        solutionText.put(key, answer.getJSONObject("solution").getString("text"));
                        qe.setSolutionText(solutionText);
                    }

                    // As above, a single option object is wrapped so the loop handles both shapes.
                    if (!question.getString("type").equals("numerical")) {

                        JSONArray optionsArray = new JSONArray();

                        if (question.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionsArray = question.getJSONObject("options").getJSONArray("option");
                        } else {
                            optionsArray.put(question.getJSONObject("options").getJSONObject("option"));
                        }

                        for (int j = 0; j < optionsArray.length(); j++) {
                            JSONObject options = optionsArray.getJSONObject(j);

                            OptionsEntity option = new OptionsEntity();

                            HashMap<String, String> optionContent = new HashMap<>();
                            optionContent.put(key, options.getString("content").trim());

                            option.setContent(optionContent);
                            option.setColor(context.getResources().getColor(R.color.dark_grey));
                            option.setOptionId(options.getString("id").trim());
                            optionsList.add(option);
                        }
                        qe.setOptions(optionsList);
                    }
                    questionsList.add(qe);
                }
            } else {
                // This branch needs a "langData" entry for the key on the question. A question
                // without one keeps only its default language for that key.
                JSONObject langData = question.optJSONObject("langData");
                if (langData == null || !langData.has(key)) {
                    continue;
                }
                // updatedQuestion holds this question's fields in the language named by key.
                JSONObject updatedQuestion = langData.getJSONObject(key);

                if (question.has("questiongroup")
                        && question.getString("questiongroup").equals("true")) {

                    JSONArray gQuesJsonArray = question.getJSONArray("question");
                    int index = 0;

                    // the group's questions were just appended for the default language
                    if (questionsList.size() > 0) {
                        // The group's first member sits at size minus the group length; for
                        // example with 5 entities after appending a 3-question group, index starts
                        // at 2.
                        index = questionsList.size() - gQuesJsonArray.length();
                    }

                    String gText = "";
                    JSONArray groupTextArray;
                    // The translated groupinstruction is required here too; without it the parse
                    // fails.
                    String gInstruction = updatedQuestion.getString("groupinstruction");

                    if (updatedQuestion.has("grouptext")) {
                        if (updatedQuestion.get("grouptext") instanceof JSONArray) {
                            groupTextArray = updatedQuestion.getJSONArray("grouptext");
                            for (byte j = 0; j < groupTextArray.length(); j++) {
                                gText = gText.concat("<P>" + groupTextArray.getString(j) + "</p>");
                            }
                        } else {
                            gText = updatedQuestion.getString("grouptext");
                        }
                    }

                    // Members are matched to entities by order: the k-th question in the array
                    // patches the entity at index + k.
                    for (int k = 0; k < gQuesJsonArray.length(); k++) {
                        JSONObject gQuestion = gQuesJsonArray.getJSONObject(k);
                        questionsList.get(index).setMultiLangual(true);
                        // The language's encoding, instruction and group text are added under the
                        // same key used for the question text.
                        questionsList.get(index).getEncoding().put(key,mEncoding);

                        questionsList.get(index).getGroupInstruction().put(key, gInstruction);
                        questionsList.get(index).getGroupText().put(key, gText);

                        if (mSolutionMode) {
                            // The translated solution is read from answeresJsonArray at the
                            // entity's list position, which matches answersCounter because both
                            // start at 0 and advance per entity. Every answer must then have
                            // langData for this key.
                            questionsList.get(index).getSolutionText().put(key, answeresJsonArray
                                    .getJSONObject(index).getJSONObject("langData")
                                    .getJSONObject(key).getJSONObject("solution").getString("text"));
                        }

                        // Each member needs its own langData entry for this key; one without it
                        // throws and fails the parse.
                        if (!gQuestion.getJSONObject("langData").getJSONObject(key)
                                .getString("text").equals("{}")) {

                            questionsList.get(index).getQuestionText().put(key, gQuestion
                                    .getJSONObject("langData").getJSONObject(key).getString("text"));
                        } else {
                            questionsList.get(index).getQuestionText().put(key, "");
                        }

                        if (!questionsList.get(index).getQuestionType().equals("numerical")) {

                            JSONArray gQuestionOptionsArray = new JSONArray();

                            if (gQuestion.getJSONObject("langData").getJSONObject(key)
                                    .getJSONObject("options").get("option") instanceof JSONArray) {

                                gQuestionOptionsArray = gQuestion.getJSONObject("langData")
                                        .getJSONObject(key).getJSONObject("options")
                                        .getJSONArray("option");

                            } else {
                                gQuestionOptionsArray.put(gQuestion.getJSONObject("langData")
                                        .getJSONObject(key).getJSONObject("options")
                                        .getJSONObject("option"));
                            }

                            // Translated options are matched by position j to the default-language
                            // options, so the translation must list them in the same order and no
                            // more of them.
                            for (byte j = 0; j < gQuestionOptionsArray.length(); j++) {

                                JSONObject options = gQuestionOptionsArray.getJSONObject(j);

                                questionsList.get(index).getOptions().get(j).getContent().
                                        put(key, options.getString("content").trim());
                            }
                        }
                        index++;
                    }
                } else {
                    int index = 0;

                    // the question was just appended for the default language
                    if (questionsList.size() > 0) {
                        // A single question appended just before is the last entity in the list.
                        index = questionsList.size() - 1;
                    }

                    questionsList.get(index).setMultiLangual(true);

                    if (!updatedQuestion.getString("text").equals("{}")) {

                        questionsList.get(index).getQuestionText().put(key,
                                updatedQuestion.getString("text"));
                    } else {
                        questionsList.get(index).getQuestionText().put(key, "");
                    }

                    // The encoding is added under the same key as the text, so each language's
                    // text keeps its own encoding.
                    questionsList.get(index).getEncoding().put(key, mEncoding);

                    if (mSolutionMode) {
                        // The solution text comes from the answer at the same list position, under
                        // that answer's langData for this key.
                        questionsList.get(index).getSolutionText().put(key, answeresJsonArray.getJSONObject(index).getJSONObject("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                    }

                    // The type was already set when the default language was built, so numerical
                    // questions skip option patching in every language.
                    if (!questionsList.get(index).getQuestionType()
                            .equals("numerical")) {

                        JSONArray optionsArray = new JSONArray();

                        if (updatedQuestion.getJSONObject("options").get("option")
                                instanceof JSONArray) {
                            optionsArray = updatedQuestion.getJSONObject("options")
                                    .getJSONArray("option");
                        }  else {
                            optionsArray.put(updatedQuestion.getJSONObject("options")
                                    .getJSONObject("option"));
                        }

                        // As with group members, options are paired by position, so a translation
                        // with more options than the default throws.
                        for (int j = 0; j < optionsArray.length(); j++) {
                            JSONObject options = optionsArray.getJSONObject(j);

                            questionsList.get(index).getOptions().get(j)
                                    .getContent().put(key, options.getString("content").trim());
                        }

                    }
                }
            }
        }
    }
}
