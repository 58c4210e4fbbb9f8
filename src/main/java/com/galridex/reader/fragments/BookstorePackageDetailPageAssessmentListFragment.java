/*
 * Shows a grid of the assessments in one store package. The package id is read from
 * StorePackageDetailActivity.packageId when the fragment is constructed. The entries live in a
 * static list that outlives any single fragment, tagged with the package id that filled it.
 * onActivityCreated reuses that list when the tag matches and starts an AsyncTask load only when
 * the list is empty. The task parses into its own list off the main thread, and onPostExecute
 * appends the results to the shared list and refreshes the adapter; onDestroyView empties the list
 * and cancels the pending load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstorePackageDetailPageAssessmentListFragment extends Fragment {

    public RecyclerView bsBooksGridView;
    private StorePackageDetailPageAssessmentListAdapter mAdapter;
    public ProgressBar mProgressBar;
    public Activity mActivity;

    private LoadPackageAssessment mLoadPackageAssessment;

    /**
     * Set once in the constructor, so a later change to the activity's packageId does not reach an
     * existing fragment.
     */
    String packageId = "";

    /**
     * Static and shared by every instance; the adapter is handed this same list object, so entries
     * added here are the ones it shows.
     */
    public static ArrayList<AssessmentEntity> BS_ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();

    // The package whose entries BS_ASSESSMENT_LIST holds.
    private static String BS_ASSESSMENT_LIST_PACKAGE_ID = null;

    /**
     * The activity's packageId must already be set when this runs, because it is copied only here.
     */
    public BookstorePackageDetailPageAssessmentListFragment() {
        packageId = StorePackageDetailActivity.packageId;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        bsBooksGridView = (RecyclerView) view.findViewById(R.id.bs_books_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bookstore_progress_bar);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // TextUtils.equals treats two nulls as equal. Example: the tag is "12" and packageId is
        // "34", so a new empty list is made, tagged "34", and the load below starts.
        if (!TextUtils.equals(packageId, BS_ASSESSMENT_LIST_PACKAGE_ID)) {
            BS_ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();
            BS_ASSESSMENT_LIST_PACKAGE_ID = packageId;
        }
        mAdapter = new StorePackageDetailPageAssessmentListAdapter(BS_ASSESSMENT_LIST);
        bsBooksGridView.setAdapter(mAdapter);
        // An empty list means nothing is cached. A package whose response had no entries also
        // leaves it empty, so each new view fetches again.
        if (BS_ASSESSMENT_LIST.size() == 0) {
            mLoadPackageAssessment = new LoadPackageAssessment();
            mLoadPackageAssessment.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the child fragment manager through reflection so the fragment can be attached again
        try {
            // Reaches a private field of the support Fragment class; if that field is absent, the
            // exception is rethrown unchecked and detach fails.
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
    public void onDestroyView() {
        bsBooksGridView = null;
        // Because the list is cleared here, the next onActivityCreated sees size 0 and reloads,
        // even for the same package.
        BS_ASSESSMENT_LIST.clear();
        if (mLoadPackageAssessment != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its parsed items
            // never reach the shared list.
            mLoadPackageAssessment.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageAssessment extends AsyncTask<String, Void, String> {

        /**
         * Filled on the background thread so that the shared list read by the adapter is changed
         * only on the main thread, in onPostExecute.
         */
        private final ArrayList<AssessmentEntity> mLoaded = new ArrayList<AssessmentEntity>();

        @Override
        protected String doInBackground(String... params) {
            // If the request throws, this default keeps NULL_STATUS_CODE, so the 200 check below
            // skips parsing instead of reading a null response.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            try {
                // The id becomes a path segment, e.g. "7" gives "packages/7/assessments"; the
                // parameter map is sent empty.
                serviceResponse = ApiClient.doGetRequest("packages/" + params[0] + "/assessments", inputMap);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int statusCode = serviceResponse.getStatusCode();
            if (statusCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // A response without a "data" array throws here and leaves mLoaded empty.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AssessmentEntity ae = new AssessmentEntity();
                        // Each element needs a "galridex:resource" object with a "galridex:title". If
                        // one is missing, a JSONException ends the loop, and the items added
                        // before it stay in the list.
                        JSONObject itemObject = jsonArray.getJSONObject(i).getJSONObject("galridex:resource");
                        // Fields the response does not supply get fixed values; optString falls
                        // back to "" when publisher or totalQuestions is absent.
                        ae.setAssessmentId("");
                        ae.setAuthor("");
                        ae.setPublisher(itemObject.optString("galridex:publisher", ""));
                        ae.setTitle(itemObject.getString("galridex:title"));
                        ae.setThumbnailUrl("");
                        ae.setTotalQuestionCount(itemObject.optString("galridex:totalQuestions", ""));
                        ae.setDiscount("0");
                        ae.setMrp("0");
                        mLoaded.add(ae);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result is unused; mLoaded carries the output to onPostExecute.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden whether or not anything loaded, so an empty or failed load shows an empty
            // grid.
            mProgressBar.setVisibility(View.GONE);
            // Appends rather than replaces, which relies on the list having been empty when the
            // load started.
            BS_ASSESSMENT_LIST.addAll(mLoaded);
            if (BS_ASSESSMENT_LIST != null && BS_ASSESSMENT_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_ASSESSMENT_LIST);
            }

        }
    }
}
