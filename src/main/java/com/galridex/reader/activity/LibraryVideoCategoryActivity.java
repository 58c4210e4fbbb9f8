/*
 * Loads one level of the user's video library categories and either shows them in two tabs or
 * hands off to an end-level list. onCreate reads the title, query data, breadcrumb and level from
 * the launching intent, then runs LoadUserVideos in the background. That task builds a filter
 * query from the breadcrumb plus the selected title, calls the circle data endpoint, fills the
 * shared category and item lists, and advances the level and breadcrumb. Its result string decides
 * in onPostExecute whether to attach the pager adapter or to finish and open the end-level
 * activity. The adapter is attached only after the lists are filled, since getItem puts the
 * current lists into each fragment's arguments.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryVideoCategoryActivity extends AppCompatActivity {


    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private CategoriesViewPagerAdapter mPagerAdapter;
    /**
     * Categories for the next level, filled from verticalFilters and handed to the Categories tab;
     * if it ends up empty, the screen is replaced by the end-level list.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<StoreCategoryEntity>();
    /**
     * Items matching the current filter, appended from the response's data array and passed to the
     * Home tab or to the end-level activity.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    private String mType = "videos";
    /**
     * Titles chosen at earlier levels, in order; entry i-1 becomes filter key i in the query.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<String>();
    private String mTitle = "";
    //Items Level starting from 0;
    private int mLevel = 0;
    /**
     * JSON filter query, overwritten only after a successful load so the tabs and the next screen
     * receive the query that produced their data.
     */
    private String mQueryData = "";
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());

        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        mProgressBar = (ProgressBar)findViewById(R.id.store_progress_bar);


        Intent intent = getIntent();
        mTitle = intent.getStringExtra("ITEM_TITLE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        // The launching intent must supply BREAD_CRUM, because the ArrayList copy constructor
        // throws on null; the copy lets this screen append to its own list.
        mBreadCrum = new ArrayList<String>(intent.getStringArrayListExtra("BREAD_CRUM"));
        // Falls back to the field's initial 0 when the extra is absent.
        mLevel = intent.getIntExtra("ITEM_LEVEL", mLevel);

        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // The lists start empty in every new instance, so the request also runs on recreation
        // and the adapter is attached once it completes.
        if (savedInstanceState == null || mVerticalList.isEmpty()) {
            // The title is passed as the value selected at the current level.
            new LoadUserVideos().execute(mTitle);
        } else {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }

    }

    /**
     * Two fixed tabs: position 0 shows next-level categories, position 1 the videos matching the
     * current filter.
     */
    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] TITLES = {"Categories", "Home"};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        /**
         * Reads the activity's fields at the moment the pager asks, so the fragments see whatever
         * LoadUserVideos last stored.
         */
        @Override
        public Fragment getItem(int position) {

             Fragment f = null;
             Bundle args;
            switch (position) {
                case 0:
                    //For getting categories
                    f = new MyVideosCategoriesFragment();
                    args = new Bundle();
                    args.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    args.putInt("ITEM_LEVEL", mLevel);
                    args.putString("QUERY_DATA", mQueryData);
                    args.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    f.setArguments(args);
                    break;
                case 1:
                    //For getting the items
                    f = new MyVideosFragment();
                    args = new Bundle();
                    args.putSerializable("ITEM_LIST", mItemsList);
                    args.putString("ITEM_TYPE", mType);
                    args.putString("OUERY_DATA", mQueryData);
                    // The level goes to this tab as a string but to the categories tab as an int.
                    args.putString("ITEM_LEVEL", mLevel + "");
                    f.setArguments(args);
                    break;
            }
            return f;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tagged only when Utility reports analytics as enabled.
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Library Video Categories Screen");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button behaves like Back.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Runs the request off the UI thread and returns "true" when next-level categories exist,
     * "false" when none do, and "NULL" when the request fails, returns a status other than 200, or
     * cannot be parsed.
     */
    private class LoadUserVideos extends AsyncTask<String, Void, String> {

        JSONObject json;
        @Override
        protected String doInBackground(String... obj) {

            // Placeholder with no success code, so a thrown request leaves the status non-200 and
            // the task returns "NULL".
            ServiceResponse res = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            JSONObject queryData = new JSONObject();


            try {
                // At level 0 the query stays an empty object. Example: at level 2 with breadcrumb
                // ["A"] and selected "B", the keys are filter1=A and filter2=B.
                if (mLevel > 0) {
                    for (byte i = 1; i <= mBreadCrum.size(); i++) {
                        queryData.put("galridex:resource.galridex:filter" + i, mBreadCrum.get(i - 1));
                    }
                    queryData.put("galridex:resource.galridex:filter" + mLevel, obj[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            inputMap.put("type", "videos");
            // Only the first 100 items are requested; there is no paging.
            inputMap.put("limit", "100");
            inputMap.put("skip", "0");
            inputMap.put("queryData", queryData.toString());
            inputMap.put("categoryLevel", mLevel + "");
            // Asks the server to include the verticalFilters array read below.
            inputMap.put("isVerticalFilters", "true");

            try {
                res = ApiClient.doGetRequest("v1/users/circleData/get", inputMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (res.getStatusCode() == 200) {
                try {
                    json = new JSONObject(res.getResponse());

                    JSONArray categories = json.getJSONArray("verticalFilters");
                    mVerticalList.clear();
                    StoreCategoryEntity item;
                    for (int i = 0; i < categories.length(); i++){
                       item = new StoreCategoryEntity();
                        // Each category's name sits under the key for the level below the current
                        // one, for example filter1 when loading level 0.
                        String title = categories.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter" + (mLevel + 1));
                        // Entries without a usable name are skipped, so they neither appear nor
                        // count toward a "true" result.
                        if(title.isEmpty() || title == null || title.equals("{}") || title.equals("null")){
                            continue;
                        }
                        item.setTitle(title);
                        item.setCount(categories.getJSONObject(i).getInt("count"));
                        mVerticalList.add(item);
                    }


                    // The response is parsed again to reach the nested data.data array of items.
                    JSONObject dataObject = new JSONObject(res.getResponse()).getJSONObject("data");
                    JSONArray dataArray = dataObject.getJSONArray("data");

                    BookEntity be;
                    for (int count = 0; count < dataArray.length(); count++) {
                        be = Utility.parseProductResponse(dataArray.getJSONObject(count), "videos");
                        mItemsList.add(be);
                    }

                    // These updates run only on full success, so a failed load leaves the level,
                    // breadcrumb and query as they were.
                    mQueryData = queryData.toString();
                    if (mLevel > 0){
                        // At level 0 the selected title was not part of the query, so it is not
                        // recorded.
                        mBreadCrum.add(obj[0]);
                    }
                    // The level now matches the filter key the loaded categories came from; for
                    // example, level 0 reads filter1 and becomes 1.
                    mLevel = mLevel + 1;
                    return mVerticalList.size() > 0 ? "true" : "false";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "NULL";
        }

        @Override
        protected void onPostExecute(String status) {

            super.onPostExecute(status);

            // The progress bar is hidden on every outcome, including errors.
            mProgressBar.setVisibility(View.GONE);
            if (!status.equals("NULL")) {

                if(status.equals("true")) {
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                }else{
                    Intent intent = new Intent(LibraryVideoCategoryActivity.this, LibraryEndLevelVideoListActivity.class);
                    intent.putExtra("ITEMS_TYPE", mType);
                    intent.putExtra("ITEMS_TITLE", mTitle);
                    intent.putExtra("QUERY_DATA", mQueryData);
                    intent.putExtra("ITEM_LEVEL", mLevel);
                    intent.putExtra("ITEM_LIST", mItemsList);
                    // Finishing first means Back from the end-level list skips this screen.
                    LibraryVideoCategoryActivity.this.finish();
                    startActivity(intent);
                }
            } else {
                // On failure the screen stays up without tabs, showing only the generic error
                // message.
                Toast.makeText(LibraryVideoCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
