/*
 * Shows one of three assessment tabs (subject categories, upcoming assessments or recent attempts)
 * in a single RecyclerView grid, picking the tab from the "TAB_TITLE" argument. onActivityCreated
 * binds the tab's adapter to a list field and, when that list is still empty, starts the matching
 * AsyncTask. The task fetches JSON through ApiClient on a worker thread, refills the list and
 * returns a status string. onPostExecute reads that string, hides the progress bar, then shows the
 * data, an empty-state icon and message, a no-connection notice, a generic error toast, or the
 * login screen when the server reports a token mismatch. onDestroyView cancels any running task,
 * and item clicks open a subject's chapters or load a chosen upcoming assessment.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentChaptersActivity;
import com.galridex.reader.adapters.AssessmentRecentAdapter;
import com.galridex.reader.adapters.LibraryAssessmentCategoryAdapter2;
import com.galridex.reader.adapters.UpcomingAssessmentAdapter;
import com.galridex.reader.entities.AssessmentCategoryEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for both the category adapter and the upcoming adapter; the two
 * onItemClick overloads are told apart by their entity parameter type.
 */
public class MyAssessmentsFragment extends Fragment implements LibraryAssessmentCategoryAdapter2.OnItemClickListener,
        UpcomingAssessmentAdapter.OnItemClickListener {

    /**
     * The three tab titles compared with the "TAB_TITLE" argument; in onActivityCreated and
     * onResume each one selects its own list, adapter and load task.
     */
    public static final String UPCOMING_ASSESSMENTS = "Upcoming";
    public static final String ALL_ASSESSMENTS = "All Assessments";
    public static final String RECENT_ASSESSMENTS = "Recent";
    /**
     * Stays empty when no arguments are set, in which case no tab branch matches and nothing is
     * bound or loaded.
     */
    public String mCurrentTab = "";
    private ProgressBar mProgressBar;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    /**
     * One RecyclerView shared by all tabs; only the adapter set on it differs.
     */
    RecyclerView orgAssessmentCategoryGridView;
    private LibraryAssessmentCategoryAdapter2 mAdapter;
    /**
     * Set in onAttach and used by the tasks for the connectivity check, toasts and the login
     * redirect.
     */
    private Activity mActivity;
    private UpcomingAssessmentAdapter mUpcomingListAdapter;
    private AssessmentRecentAdapter mRecentAssessmentAdapter;
    /**
     * At most one task of each kind is held; starting a new one cancels the previous, and
     * onDestroyView cancels all three.
     */
    private LoadUpcomingListTask mLoadUpcomingListTask;
    private LoadAssessmentCategoryTask mLoadAssessmentDataTask;
    private LoadRecentAssessmentTask mLoadRecentAssessmentTask;

    /**
     * Backing lists live on the fragment rather than the view, so when the view is rebuilt on the
     * same instance the existing entries are rebound and no new request is made. Each is cleared
     * and refilled by its task's doInBackground.
     */
    private ArrayList<AssessmentEntity> mUpcomingList = new ArrayList<>();
    private ArrayList<AssessmentCategoryEntity> ASSESSMENT_CATEGORY_LIST = new ArrayList<>();
    private ArrayList<AssessmentRecentEntity> ASSESSMENT_RECENT_LIST = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other kind of context leaves mActivity unset.
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.library_assessment_category_fragment, container, false);

        orgAssessmentCategoryGridView = (RecyclerView) view.findViewById(R.id.org_assessments_category_gridview);

        mProgressBar = (ProgressBar) view.findViewById(R.id.assessment_progress_bar);
        mNoContentMessage = (TextView) view.findViewById(R.id.library_no_assessment_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration; the upcoming and recent tabs use the same grid.
        orgAssessmentCategoryGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));

        // Empty-state views start hidden; onResume and the task callbacks reveal them.
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        return view;
    }

    /**
     * Runs after onActivityCreated has started any needed load, so on first display the list is
     * still empty and the empty-state views show until the task's onPostExecute hides them. On a
     * later resume they reflect the entries already fetched. The icon and text shown are whatever
     * was last set on them.
     */
    public void onResume() {
        super.onResume();
        if (mCurrentTab.equals(ALL_ASSESSMENTS)) {
            if (ASSESSMENT_CATEGORY_LIST.size() <= 0) {
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
            }
        } else if (mCurrentTab.equals(UPCOMING_ASSESSMENTS)) {
            if (mUpcomingList.size() <= 0) {
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
            }
        } else if (mCurrentTab.equals(RECENT_ASSESSMENTS)) {
            if (ASSESSMENT_RECENT_LIST.size() <= 0) {
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches subject summaries for the All Assessments tab. doInBackground returns "true" after a
     * full parse, "false" for a non-200 status or bad JSON, "no internet" when offline, or the
     * server's token-mismatch text, and onPostExecute branches on exactly those strings.
     */
    private class LoadAssessmentCategoryTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentCategoryTask", "Task onPreExecute ");
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            if (Utility.isInternetConnected(mActivity)) {
                // Placeholder kept if the request throws, so the status check below reads
                // Utility.NULL_STATUS_CODE instead of dereferencing a null response.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                try {
                    response = ApiClient.doGetRequest("v1/users/assessments/subjects", inputMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only a 200 reaches parsing; any other status becomes "false" and ends in the
                // error toast.
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                }
                else {
                    return "false";
                }
                // A 200 whose trimmed body is exactly this phrase is passed through unchanged so
                // onPostExecute can send the user to login.
                if (!result.trim().equals("Auth token do not match")) {
                    try {
                        // The body is parsed before the list is cleared, so a body that is not a
                        // JSON array keeps the previous entries; an exception partway through the
                        // loop leaves only the entries added so far.
                        JSONArray jsonArray = new JSONArray(result);
                        ASSESSMENT_CATEGORY_LIST.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject assessmentCategory = jsonArray.getJSONObject(i);

                            AssessmentCategoryEntity ace = new AssessmentCategoryEntity();
                            // The subject name sits inside the "_id" object of each group.
                            ace.setSubjectName(assessmentCategory.getJSONObject("_id").getString("subject"));
                            ace.setAssessmentCount(assessmentCategory.getString("assessment-count"));
                            ace.setGoalsCount(assessmentCategory.getString("total-goals"));
                            int totalGoals = assessmentCategory.getInt("total-goals");
                            // Completion is an integer percentage of goals, rounded down, and zero
                            // goals gives 0 so there is no division by zero; for example 3
                            // completed of 8 total gives 300 / 8 = 37.
                            int percentage = totalGoals == 0 ? 0 : (assessmentCategory.getInt("goals-completed") * 100) / totalGoals;
                            ace.setCompletedCount("" + percentage);
                            JSONArray chapterList = assessmentCategory.getJSONArray("chapter-names");
                            // Nested arrays contribute each of their chapters to the count
                            int count = 0;
                            if (chapterList.length() > 0) {
                                // For example ["Algebra", ["Sets", "Logic"], "Geometry"] counts 1
                                // + 2 + 1 = 4 chapters.
                                for (int j = 0; j < chapterList.length(); j++) {
                                    if (chapterList.get(j) instanceof JSONArray) {
                                        count = count + chapterList.getJSONArray(j).length();
                                    } else {
                                        count++;
                                    }
                                }
                            }
                            ace.setChapterCount("" + count);
                            ASSESSMENT_CATEGORY_LIST.add(ace);
                        }
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return result;
                }
            } else {
                return "no internet";
            }
        }

        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Hidden before any branch, so the progress bar clears on every outcome.
            mProgressBar.setVisibility(View.GONE);
            if (res.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                // Finishing the host after starting login takes this screen off the back stack.
                mActivity.finish();
            } else if (res.equals("no internet")) {
                // The no-connection icon and text reuse the empty-state views; nothing here
                // retries, and the task starts again only when onActivityCreated finds the list
                // empty.
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentMessage.setText("Please check your internet connection to and try again.");
            } else if (res.equals("true") && ASSESSMENT_CATEGORY_LIST != null) {
                if (ASSESSMENT_CATEGORY_LIST.size() > 0) {
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    // mAdapter was created in onActivityCreated for this tab, and updateEntries
                    // receives the same list object it was built with.
                    mAdapter.updateEntries(ASSESSMENT_CATEGORY_LIST);
                } else {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    // Publisher stores get a plain message; otherwise the message is HTML and
                    // LinkMovementMethod makes its links tappable.
                    if (SessionUtility.getInstance(mActivity).isPublisherStore())
                        mNoContentMessage.setText(getResources().getString(R.string.no_assessment_message));
                    else {
                        mNoContentMessage.setText(Html.fromHtml(getResources().getString(R.string.org_no_item_message)));
                        mNoContentMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other result, which is "false" from a failed request or parse, shows a
                // generic error toast and leaves the empty-state views as they were.
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // TAB_TITLE decides which of the three lists, adapters and tasks this instance uses.
        Bundle args = getArguments();

        if (args != null) {
            mCurrentTab = args.getString("TAB_TITLE");
        }

        if (mCurrentTab.equals(ALL_ASSESSMENTS)) {
            mAdapter = new LibraryAssessmentCategoryAdapter2(getActivity(), ASSESSMENT_CATEGORY_LIST, this);
            orgAssessmentCategoryGridView.setAdapter(mAdapter);
            // A load starts only for an empty list, and any earlier task is cancelled first so its
            // result is not delivered over the new one.
            if (ASSESSMENT_CATEGORY_LIST.size() == 0) {
                if (mLoadAssessmentDataTask != null)
                    mLoadAssessmentDataTask.cancel(true);
                mLoadAssessmentDataTask = new LoadAssessmentCategoryTask();
                mLoadAssessmentDataTask.execute();
            }
        } else if (mCurrentTab.equals(UPCOMING_ASSESSMENTS)) {
            mUpcomingListAdapter = new UpcomingAssessmentAdapter(mActivity, mUpcomingList, this);
            orgAssessmentCategoryGridView.setAdapter(mUpcomingListAdapter);

            if (mUpcomingList.size() == 0) {
                if (mLoadUpcomingListTask != null)
                    mLoadUpcomingListTask.cancel(true);
                mLoadUpcomingListTask = new LoadUpcomingListTask();
                mLoadUpcomingListTask.execute();
            }

        } else if (mCurrentTab.equals(RECENT_ASSESSMENTS)) {
            // The recent adapter gets no click listener, so recent entries do not reach this
            // fragment's onItemClick.
            mRecentAssessmentAdapter = new AssessmentRecentAdapter(mActivity, ASSESSMENT_RECENT_LIST);
            orgAssessmentCategoryGridView.setAdapter(mRecentAssessmentAdapter);
            if (ASSESSMENT_RECENT_LIST.size() == 0) {
                if (mLoadRecentAssessmentTask != null)
                    mLoadRecentAssessmentTask.cancel(true);
                mLoadRecentAssessmentTask = new LoadRecentAssessmentTask();
                mLoadRecentAssessmentTask.execute();
            }
        }
    }


    /**
     * A cancelled AsyncTask skips onPostExecute, so no callback touches the views after they are
     * destroyed; cancel(true) may also interrupt a request in flight.
     */
    public void onDestroyView() {
        if (mLoadAssessmentDataTask != null)
            mLoadAssessmentDataTask.cancel(true);
        if (mLoadUpcomingListTask != null)
            mLoadUpcomingListTask.cancel(true);
        if (mLoadRecentAssessmentTask != null)
            mLoadRecentAssessmentTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * Clears the support library's child fragment manager reference through reflection.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Fragment.class here is the support-library Fragment imported above, and the lookup
            // is by exact private field name; if that field does not exist, detaching fails with a
            // RuntimeException instead of continuing.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onItemClick(AssessmentCategoryEntity item) {
        // The subject name is the only data passed, under the "SUBJECT_NAME" key.
        Intent assessmentChaptersIntent = new Intent(mActivity, AssessmentChaptersActivity.class);
        assessmentChaptersIntent.putExtra("SUBJECT_NAME", item.getSubjectName());
        startActivity(assessmentChaptersIntent);
    }

    @Override
    public void onItemClick(final AssessmentEntity item) {
        LoadAssessmentTask mLoadAssessmentTask = new LoadAssessmentTask(getActivity(), item.getTitle(), item.getAssessmentId(), false, "");
        // From Honeycomb on, execute() runs AsyncTasks one at a time on a shared serial executor,
        // so the thread pool lets this load run alongside a list task still in progress.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mLoadAssessmentTask.execute();
    }

    /**
     * Fetches upcoming assessments with the same status-string protocol as the category task,
     * using "No Upcoming Assessment(s)." as its empty message.
     */
    private class LoadUpcomingListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            if (Utility.isInternetConnected(mActivity)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                // Asks for the first page only: skip 0 and at most 100 entries.
                inputMap.put("limit", "100");
                inputMap.put("skip", "0");
                try {
                    response = ApiClient.doGetRequest("users/assessments/upcoming", inputMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                }
                else {
                    return "false";
                }
                if (!result.trim().equals("Auth token do not match")) {
                    try {
                        // The array sits under "data" in a JSON object; both are parsed before the
                        // list is cleared, so a malformed body keeps the previous entries.
                        JSONArray jsonArray = (new JSONObject(result)).getJSONArray("data");
                        mUpcomingList.clear();
                        // Built once per load and reused for every item; it formats with the
                        // device's default locale and time zone as month abbreviation, day, year
                        // and 24-hour time.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Display fields sit under "galridex:resource", while the assessment id
                            // is the outer item's "_id".
                            JSONObject obj = (jsonArray.getJSONObject(i)).getJSONObject("galridex:resource");
                            AssessmentEntity ae = new AssessmentEntity();
                            ae.setAssessmentId(jsonArray.getJSONObject(i).getString("_id"));
                            ae.setTitle(obj.getString("galridex:title"));
                            ae.setSubject(obj.getString("galridex:subject-category"));
                            // The raw value gets " minutes" appended, so the entity holds display
                            // text rather than a number.
                            ae.setTotalTime(obj.getString("galridex:totaltime") + " minutes");
                            long timeInFuture = obj.getLong("galridex:startTime");
                            // startTime is epoch milliseconds; a start still in the future is
                            // shown as a formatted date, while one already reached or passed is
                            // shown as "Take Test".
                            if (timeInFuture > System.currentTimeMillis()) {
                                Date date = new Date(timeInFuture);
                                ae.setStartTime(sdf.format(date));
                            } else {
                                String startTime = "Take Test";
                                ae.setStartTime(startTime);
                            }
                            mUpcomingList.add(ae);
                        }
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return result;
                }
            } else {
                return "no internet";
            }
        }

        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            if (res.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (res.equals("no internet")) {
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setText("Please check your internet connection to and try again.");
            } else if (res.equals("true") && mUpcomingList != null) {
                if (mUpcomingList.size() > 0) {
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    // mUpcomingListAdapter was bound in onActivityCreated and receives the same
                    // list it wraps.
                    mUpcomingListAdapter.updateEntries(mUpcomingList);
                } else {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText("No Upcoming Assessment(s).");
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the user's recent attempts with the same status-string protocol; an empty result
     * shows the recent-history icon and a no-attempts message.
     */
    private class LoadRecentAssessmentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadRecentAssessmentTask", "Task onPreExecute ");
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            if (Utility.isInternetConnected(mActivity)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("skip", "0");
                // Asks for at most 10 recent attempts, starting from the first.
                inputMap.put("limit", "10");
                try {
                    response = ApiClient.doGetRequest("assessments/users/recent", inputMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                }
                else{
                    return "false";
                }
                if (!result.trim().equals("Auth token do not match")) {
                    try {
                        // As in the other tasks, the "data" array is parsed before the list is
                        // cleared.
                        JSONArray jsonArray = (new JSONObject(result)).getJSONArray("data");
                        ASSESSMENT_RECENT_LIST.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            AssessmentRecentEntity entity = new AssessmentRecentEntity();
                            entity.setId(obj.getString("_id"));
                            entity.setAssessmentId(obj.getString("assessmentId"));
                            entity.setAssessmentTitle(obj.getString("assessmentTitle"));
                            // totalQuestions and assessmentTotalMarks are read as ints and
                            // marksObtained as a double, so fractional marks are kept; a missing
                            // or mistyped field throws JSONException and the whole load becomes
                            // "false".
                            entity.setTotalQuestions(obj.getInt("totalQuestions"));
                            entity.setAssessmentTotalMarks(obj.getInt("assessmentTotalMarks"));
                            entity.setMarksObtained(obj.getDouble("marksObtained"));
                            entity.setAssessmentType(obj.getString("assessmentType"));
                            ASSESSMENT_RECENT_LIST.add(entity);
                        }
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return result;
                }
            } else {
                return "no internet";
            }
        }

        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            if (res.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (res.equals("no internet")) {
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentMessage.setText("Please check your internet connection to and try again.");
            } else if (res.equals("true") && ASSESSMENT_RECENT_LIST != null) {
                if (ASSESSMENT_RECENT_LIST.size() > 0) {
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    // mRecentAssessmentAdapter was bound in onActivityCreated and receives the
                    // same list it wraps.
                    mRecentAssessmentAdapter.updateEntries(ASSESSMENT_RECENT_LIST);
                } else {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                    mNoContentMessage.setText("You have attempted no assessments yet.");
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

}
