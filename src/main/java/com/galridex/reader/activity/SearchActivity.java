/*
 * Drives a search screen built on a SearchBox: typing refreshes a suggestion list, and submitting
 * a term or picking a suggestion shows paged results below. Suggestions come from
 * LoadAutoSuggestData, which for an empty term may use a comma-separated default list stored for
 * the organization and otherwise asks the server's suggest endpoint. Only the newest suggestion
 * task is kept; each new one cancels the previous one. The results pager is created on the first
 * search and afterwards only receives the new query.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.localytics.android.Localytics;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SearchActivity extends AppCompatActivity {

    private SearchBox search;
    private TabLayout mTabLayout;
    private UnScrollableViewPager mViewPager;
    private SearchResultPagerAdapter mAdapter;
    private String mSearchQuery = "";
    private LinearLayout mSearchContainer;
    /**
     * The most recent suggestion task, cancelled whenever a newer one starts.
     */
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private ApplicationLevel mApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        search = (SearchBox) findViewById(R.id.searchbox);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (UnScrollableViewPager) findViewById(R.id.search_result_view_pager);
        mSearchContainer = (LinearLayout) findViewById(R.id.search_container);
        mApp = ApplicationLevel.getInstance();
        search.enableVoiceRecognition(this);
        // A query passed in the intent is shown in the box and searched at once; otherwise the box
        // opens and loads suggestions for an empty term.
        if(getIntent().hasExtra("PRE_SEARCH_QUERY")){
            search.preSearch(getIntent().getStringExtra("PRE_SEARCH_QUERY"));
            doSearch(getIntent().getStringExtra("PRE_SEARCH_QUERY"));
        }else {
            search.openSearch(false);
            loadAutoSuggestData("",true);
        }

        search.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {
                // Hamburger has been clicked
                onBackPressed();
            }

        });

        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchTermChanged(String term) {
                // React to the search term changing
                hideSearchContainer();
                // Results stay hidden while typing until the next doSearch; the reload passes
                // false as the flag later given to openSearch.
                loadAutoSuggestData(term,false);
            }

            @Override
            public void onSearch(String searchTerm) {
                doSearch(searchTerm);

            }

            @Override
            public void onResultClick(SearchResult result) {
                //React to a result being clicked
                doSearch(result.title);
            }

            @Override
            public void onSearchCleared() {

            }

        });

    }

    /**
     * mAdapter doubles as the first-search marker: it is built and wired to the tabs once, and
     * later calls only update its query.
     */
    private void doSearch(String query){
        mSearchQuery = query;
        if(mAdapter != null) {
            mAdapter.updateSearchQuery(mSearchQuery);
        } else {
            mAdapter = new SearchResultPagerAdapter(getSupportFragmentManager(), SearchActivity.this, query);
            mViewPager.setAdapter(mAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
        mSearchContainer.setVisibility(View.VISIBLE);
    }


    private void hideSearchContainer(){
        mSearchContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume(){
        super.onResume();
        if(Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Search Screen");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1234 with RESULT_OK; the first entry of EXTRA_RESULTS is the
        // recognizer's best match and is placed in the box.
        if (requestCode == 1234 && resultCode == RESULT_OK) {

            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            search.populateEditText(matches.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void loadAutoSuggestData(String searchKey,boolean openKeyboard){
        // cancel(true) makes AsyncTask skip onPostExecute, so a slower earlier lookup cannot add
        // stale suggestions.
        if(mLoadAutoSuggestData!= null){
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData(openKeyboard);
        // On these releases execute() runs tasks one at a time; the thread pool lets a new lookup
        // start without waiting for a cancelled one to finish.
        if (Build.VERSION.SDK_INT >= 11) {
            mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchKey);
        }else {
            mLoadAutoSuggestData.execute(searchKey);
        }
    }

    private class LoadAutoSuggestData extends AsyncTask<String, Void, String> {
        private boolean openKeyboardFlag = false;
        /**
         * Filled on the worker thread and handed to the SearchBox only in onPostExecute, on the UI
         * thread.
         */
        private ArrayList<SearchResult> mResults = new ArrayList<SearchResult>();
        public LoadAutoSuggestData(boolean flag){
            this.openKeyboardFlag = flag;
        }
        @Override
        protected String doInBackground(String ... search) {
            // Only an empty term can use the stored defaults, e.g. "math,science" yields two
            // suggestions; an empty stored string falls through to the server with an empty query.
            if(search[0].equals("")) {
                String offlineAutoSuggestData = SessionUtility.getInstance(SearchActivity.this).getOrganizationInfoByString("defaultSearchSuggest");
                if(offlineAutoSuggestData.length() > 0){
                    String[] suggestions = offlineAutoSuggestData.split(",");
                    for(String query : suggestions){
                        SearchResult option = new SearchResult(query, getResources().getDrawable(R.drawable.ic_history));
                        mResults.add(option);
                    }
                    return "true";
                }

            }
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            // The term is lowercased and the suggestions are limited to type eBooks.
            inputMap.put("query", search[0].toLowerCase());
            inputMap.put("type", "eBooks");

            try {
                String url = "bs/organizations/"+mApp.getOrgId()+"/suggest";
                response = ApiClient.doGetRequest(url, inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A non-200 status, including the null status left by a thrown request, still returns
            // "true", so the box opens with no new suggestions.
            if (response.getStatusCode() == 200) { // SUCCESS
                try {
                    JSONArray mJSONArrat = new JSONArray(response.getResponse());
                    for (int i = 0; i < mJSONArrat.length(); i++) {
                        // Each suggestion's text is the object's "_id" value.
                        SearchResult option = new SearchResult(mJSONArrat.getJSONObject(i).getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                        mResults.add(option);
                    }
                    return "true";
                } catch (Exception e) {
                    // A parse failure returns "false": suggestions read before it are still added,
                    // but the box is not reopened.
                    return "false";
                }

                }else {
                    return "true";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            for (SearchResult option : mResults) {
                search.addSearchable(option);
            }
            if(s.equals("true")) {
                search.openSearch(openKeyboardFlag);
            }
        }
    }
}
