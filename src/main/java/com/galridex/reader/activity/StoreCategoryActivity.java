/*
 * Shows one level of a store category tree. The launching intent supplies the category path, and a
 * background task asks the server for the next level's sub-filters and a first page of items. If
 * sub-filters come back, they go into two tabs; if none do, the activity replaces itself with the
 * end-level item list. On success the task updates the lists, query data, breadcrumb and level
 * held on the activity, and the pager adapter copies them into fragment arguments, so the adapter
 * is attached only after success, or at once on recreation. The action bar cart badge reads the
 * shared cart fragment instance.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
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

public class StoreCategoryActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private CategoriesViewPagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private ProgressBar mProgressBar;
    private AdView mAdView;

    /**
     * Sub-filters of the next level, replaced on each successful response and handed by reference
     * to the Categories tab.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<StoreCategoryEntity>();
    /**
     * First page of items for the Home tab, refilled alongside the sub-filter list.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();

    private String mType = "";
    /**
     * Filter values already chosen; entry i-1 is sent as filter i in the query.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<String>();

    private String mTitle = "";
    /**
     * Level of the category named by mTitle; the task increments it only after a successful parse.
     */
    private int mLevel = 1;
    /**
     * JSON string of the filters in the last successful request; it stays as the intent's value
     * until the task succeeds.
     */
    private String mQueryData = "";
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private LoadStoreSubCategoriesData mLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        Intent intent = getIntent();

        mType = intent.getStringExtra("ITEM_TYPE");
        mTitle = intent.getStringExtra("ITEM_TITLE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        // The list is copied so the task appends to a list owned here; the copy constructor throws
        // NullPointerException if the intent has no BREAD_CRUM extra.
        mBreadCrum = new ArrayList<String>(intent.getStringArrayListExtra("BREAD_CRUM"));
        mLevel =  intent.getIntExtra("ITEM_LEVEL",1);

        // Non-null because setSupportActionBar was called above.
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //AdView
        mAdView = (AdView) findViewById(R.id.adView);

        // Ads load only when both checks pass; otherwise the ad view stays empty.
        if (Utility.isInternetConnected(this) && Utility.isAdOnStore(this)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B2F6EFE303420515A9D899113A43FF30")
                    .build();
            mAdView.loadAd(adRequest);
        }

        // On recreation the request is made again. Pages saved by the state pager adapter come back
        // with their own arguments until the lists held here are refilled.
        if (savedInstanceState != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
        // The request runs on every creation, including recreation, using the level and breadcrumb
        // from the intent.
        mLoadTask = new LoadStoreSubCategoriesData();
        mLoadTask.execute(mTitle);
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Categories Screen");
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        // Cancelling means onPostExecute is not run, so the task does not touch views or start
        // activities after destroy.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When Utility.isLastActivityInStack reports true, HomeScreenActivity is started before
        // the default back handling finishes this screen.
        if(Utility.isLastActivityInStack(this)) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);

        MenuItem share = menu.findItem(R.id.share);
        // Share is hidden here, and its selection is consumed without action below.
        share.setVisible(false);
        View notificaitonView = menu.findItem(R.id.store_cart_item).getActionView();

        TextView txtViewCount = (TextView) notificaitonView.findViewById(R.id.txtCount);

        // The badge count is read only when the menu is built; for example, three cart items show
        // "3", and an empty cart hides the badge.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility(View.VISIBLE);
            txtViewCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtViewCount.setVisibility(View.GONE);
        }

        notificaitonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE",
                        "CartIconClicked ", "CartIconClicked ", 1L);
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                // An empty cart gives a toast instead of opening the order dialog.
                if (cart.isCartEmpty()) {
                    Toast.makeText(StoreCategoryActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow logs an event and then follows the same path as the back key,
            // home-screen check included.
            case android.R.id.home:
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE",
                        "StoreSubCategoriesBackButtonClicked ", "StoreSubCategoriesBackButtonClicked ", 1L);
                onBackPressed();
                return true;
            case R.id.store_search:
                Intent i = new Intent(this, SearchActivity.class);
                startActivity(i);
                return true;
            case R.id.share:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns "true" when the next level has sub-filters and "false" when it has none; "NULL"
     * means the request failed, the status was not 200, or parsing threw.
     */
    private class LoadStoreSubCategoriesData extends AsyncTask<String, Void, String> {

        /**
         * Starts with the null status code so that a thrown request leaves a status that fails the
         * 200 check and yields "NULL".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        /**
         * Kept so onPostExecute can forward the whole response to the end-level screen.
         */
        JSONObject json;

        @Override
        protected void onPreExecute(){
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> inputMap = new HashMap<String, String>();
            JSONObject queryData = new JSONObject();

            try {
                // Example: breadcrumb ["Fiction","Mystery"], level 3, title "Cozy" gives
                // galridex:resource.galridex:filter1 = Fiction, filter2 = Mystery, then filter3 =
                // Cozy from the line below.
                for(int i = 1; i <= mBreadCrum.size(); i++) {
                    queryData.put("galridex:resource."+"galridex:filter"+i, mBreadCrum.get(i - 1));
                }
                // The key number comes from mLevel, not from the breadcrumb size, so the two must
                // agree for the filters to run 1..n without a gap or overwrite.
                queryData.put("galridex:resource."+"galridex:filter"+mLevel, params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            inputMap.put("type", mType);
            // Only the first page is requested: 12 items, skipping none.
            inputMap.put("limit", "12");
            inputMap.put("skip", "0");
            inputMap.put("isVerticalFilters", "true");
            inputMap.put("queryData", queryData.toString());
            inputMap.put("categoryLevel", mLevel+"");

            try {
                // IllegalStateException or IOException leaves response at its initial value.
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().
                        getOrgId() + "/subFilters/v3", inputMap);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String returnString = "NULL";

            if (response.getStatusCode() == 200) {
                try {
                    json = new JSONObject(response.getResponse());
                    JSONArray categories = json.getJSONArray("verticalFilters");
                    // Cleared only once the body parses, so a failed request keeps the previous
                    // entries.
                    mVerticalList.clear();

                    for (int i = 0; i < categories.length(); i++) {

                        StoreCategoryEntity item = new StoreCategoryEntity();
                        // Each entry's title is read one level deeper: at level 3 the key ends in
                        // filter4.
                        String title = categories.getJSONObject(i).
                                getJSONObject("_id").getString("galridex:resource."+"galridex:filter" + (mLevel + 1));

                        // Blank titles and the literal strings "{}" and "null" are skipped, so the
                        // count of tabs reflects only named sub-filters.
                        if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                            item.setTitle(title);
                            item.setCount(categories.getJSONObject(i).getInt("count"));
                            mVerticalList.add(item);
                        }
                    }

                    // Items come from sub-home.data, and each is parsed by
                    // Utility.parseProductResponse for the current type.
                    JSONArray jsonArray = json.getJSONObject("sub-home").getJSONArray("data");
                    mItemsList.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        mItemsList.add(Utility.parseProductResponse(jsonArray.getJSONObject(i), mType));
                    }

                    // State advances only after both arrays have parsed; a JSONException earlier
                    // leaves query data, breadcrumb and level unchanged, though the lists may
                    // already be partly refilled.
                    mQueryData = queryData.toString();
                    mBreadCrum.add(params[0]);
                    // Example: "Cozy" at level 3 leaves breadcrumb [Fiction, Mystery, Cozy] and
                    // level 4.
                    mLevel++;
                    // At least one named sub-filter keeps the user on this screen with tabs; zero
                    // sends them to the item list.
                    return mVerticalList.size() > 0? "true" : "false";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return returnString;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (!result.equals("NULL")) {
                if (result.equals("true")) {
                    // The adapter is attached now so its fragments are built from the lists just
                    // refilled.
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else {
                    // The incremented level and the new query data go with the raw response,
                    // sorted by createdDate with direction "-1" and an empty filter label.
                    Intent intent = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                    intent.putExtra("HOME_ITEMS_JSON", json.toString());
                    intent.putExtra("ITEMS_TYPE", mType);
                    intent.putExtra("ITEMS_TITLE", mTitle);
                    intent.putExtra("QUERY_DATA", mQueryData);
                    intent.putExtra("ITEM_LEVEL", mLevel);
                    intent.putExtra("SORT_BY", "createdDate");
                    intent.putExtra("SORT_DIR", "-1");
                    intent.putExtra("FILTER_LABEL","");

                    // Finishing first keeps this screen off the back stack, so back from the item
                    // list skips it.
                    finish();
                    startActivity(intent);
                }
            } else {
                Toast.makeText(StoreCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This class handles fragments to be loaded in view pager of Store sub categories screen
     */
    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab labels and page count both come from this array, so adding a page means adding a
         * title and a case in getItem.
         */
        private final String[] TITLES = {"Categories", "Home"};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Only positions 0 and 1 build a fragment; any other position returns null, which
            // getCount of two keeps from being asked.
            Fragment f = null;

            switch(position){
                case 0:

                    f = new StoreCategoriesFragment();
                    Bundle args = new Bundle();
                    // Arguments hold the field values at the moment the fragment is created, and
                    // the state adapter restores them on recreation.
                    args.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    args.putInt("ITEM_LEVEL", mLevel);
                    args.putString("ITEM_TYPE", mType);
                    args.putString("QUERY_DATA", mQueryData);
                    args.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    f.setArguments(args);
                    break;

                case 1:
                    f = new StoreEndLevelItemsFragment();
                    Bundle args1 = new Bundle();
                    args1.putSerializable("ITEM_LIST", mItemsList);
                    args1.putString("ITEM_TYPE", mType);
                    args1.putString("OUERY_DATA", mQueryData);
                    // The level is passed as a string for this tab but as an int for the
                    // Categories tab.
                    args1.putString("ITEM_LEVEL", mLevel + "");
                    f.setArguments(args1);
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

    }
}
