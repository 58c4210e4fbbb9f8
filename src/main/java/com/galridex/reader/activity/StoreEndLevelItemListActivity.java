/*
 * Shows a paged grid of store items of one type and category level, with sorting and filter
 * facets. onCreate seeds the list and the author, publisher, language and price facets from a JSON
 * string in the starting intent, and starts a LoadStoreItemListTask only when that seed holds no
 * items. The task pages through the subFilters endpoint twelve items at a time, using the static
 * skip counter and mLoadMoreFlag to tell a fresh load from a next page. Choosing a sort option or
 * returning from StoreFiltersActivity clears the list and starts a fresh load that keeps the facet
 * lists already held.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreEndLevelItemRecyclerViewAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the item list; it is also the click listener for the sort popup menu.
 */
public class StoreEndLevelItemListActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    /**
     * Backing list handed to the adapter in onCreate; onCreate fills it from the seed JSON, and
     * refreshData and onActivityResult clear it before a fresh load.
     */
    private ArrayList<BookEntity> mItemsList=new ArrayList<>();
    /**
     * Item type sent as the type parameter, passed to the product parser and used to word the
     * empty-list message.
     */
    public String mType="";
    private String mTitle="";
    public int mColumnCount=1;
    private StoreEndLevelItemRecyclerViewAdapter mAdapter;
    /**
     * Filter query as a JSON string; when it is empty the request sends an empty JSON object
     * instead. It is replaced by the filter screen's result.
     */
    private String mQueryData="";
    /**
     * Category level sent as categoryLevel; stays 3 when the intent carries no ITEM_LEVEL.
     */
    private int mLevel=3;
    private LinearLayout mFilterLayout;
    private TextView mNoItemTextLabel;
    /**
     * True means the next task run is a fresh load from the first item; false means it fetches the
     * page after the current one. onPostExecute sets it back to false after every run.
     */
    private boolean mLoadMoreFlag=false;
    /**
     * Facet lists for the filter screen, sent to it as extras and replaced from its result; each
     * entry carries a label, a count and a checked state.
     */
    private ArrayList<FiltersEntity> mAuthorsData;
    private ArrayList<FiltersEntity> mPublishersData;
    private ArrayList<FiltersEntity> mLanguageFilters;
    private ArrayList<FiltersEntity> mPriceFilters;
    private TextView mFilterLabel;
    /**
     * Most recent load task; onDestroy cancels it.
     */
    public LoadStoreItemListTask mLoadStoreItemListTask;
    /**
     * Offset of the first item to request. It is static, so every instance of this activity shares
     * it; onCreate, refreshData and onActivityResult reset it to 0. Pages are 12 items, so offsets
     * run 0, 12, 24 and so on.
     */
    public static int skip=0;
    /**
     * Sort field and direction sent with each request; the sort menu pairs "-1" with descending
     * and "1" with ascending. onCreate overwrites both from the intent.
     */
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    private TextView mSortByLabel;
    /**
     * Request code for StoreFiltersActivity; onActivityResult compares the result code against
     * this same value.
     */
    public static final int FILTER_REQUEST = 1;

    /**
     * Binds views and click handlers, reads the list settings from the intent, seeds items and
     * facets from HOME_ITEMS_JSON, sets up the grid and adapter, and starts a fetch only if the
     * seed produced no items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_end_level_item_list);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        mItemsRecyclerView=(RecyclerView) findViewById(R.id.items_recycler_view);
        mProgressBar=(ProgressBar) findViewById(R.id.store_progress_bar);
        mFooterProgressBar=(ProgressBar) findViewById(R.id.store_footer_progress_bar);
        mFilterLayout=(LinearLayout) findViewById(R.id.filter_layout);
        mNoItemTextLabel=(TextView) findViewById(R.id.no_item_text);
        mFilterLabel=(TextView) findViewById(R.id.filter_label);
        mSortByLabel=(TextView) findViewById(R.id.sort_by_label);
        final TextView filterText=(TextView) findViewById(R.id.filter_btn);
        final TextView sortByText=(TextView) findViewById(R.id.sort_by_btn);
        final Intent intent=getIntent();
        ((View) filterText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen with the current facet lists and the QUERY_DATA from the
                // starting intent, not the current mQueryData.
                Intent filterIntent=new Intent(StoreEndLevelItemListActivity.this, StoreFiltersActivity.class);
                filterIntent.putExtra("PRICE_FILTER",mPriceFilters);
                filterIntent.putExtra("LANGUAGE_FILTER",mLanguageFilters);
                filterIntent.putExtra("AUTHOR_FILTER",mAuthorsData);
                filterIntent.putExtra("PUBLISHER_FILTER",mPublishersData);
                filterIntent.putExtra("QUERY_DATA",intent.getStringExtra("QUERY_DATA"));
                startActivityForResult(filterIntent,FILTER_REQUEST);
            }
        });
        // Same action as the parent row's handler, so a tap on the label text itself also opens
        // the filters.
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filterIntent=new Intent(StoreEndLevelItemListActivity.this, StoreFiltersActivity.class);
                filterIntent.putExtra("PRICE_FILTER",mPriceFilters);
                filterIntent.putExtra("LANGUAGE_FILTER",mLanguageFilters);
                filterIntent.putExtra("AUTHOR_FILTER",mAuthorsData);
                filterIntent.putExtra("PUBLISHER_FILTER",mPublishersData);
                filterIntent.putExtra("QUERY_DATA",intent.getStringExtra("QUERY_DATA"));
                startActivityForResult(filterIntent,FILTER_REQUEST);
            }
        });

        ((View) sortByText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the sort row and its label open the sort popup anchored at the tapped view.
                showMenu(v);
            }
        });

        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        // Reset the shared offset, since it is static and an earlier instance may have left it
        // above 0.
        skip=0;
        mType=intent.getStringExtra("ITEMS_TYPE");
        mTitle=intent.getStringExtra("ITEMS_TITLE");
        mQueryData=intent.getStringExtra("QUERY_DATA");
        mLevel=intent.getIntExtra("ITEM_LEVEL",3);
        mSortBy=intent.getStringExtra("SORT_BY");
        mSortDir=intent.getStringExtra("SORT_DIR");
        if(intent.hasExtra("FILTER_LABEL")) {
            mFilterLabel.setText(intent.getStringExtra("FILTER_LABEL"));
        }
        // Column count comes from an integer resource, so it can differ by screen configuration.
        mColumnCount= getResources().getInteger(R.integer.store_columns_count_list);
        // Runs after mSortBy and mSortDir are read from the intent so the label matches the
        // incoming sort.
        setsortByLabel();
        try {
            String homeItemJson=intent.getStringExtra("HOME_ITEMS_JSON");
            JSONArray jsonArray;
            // An empty seed string yields an empty array, which later leads to a network fetch.
            if(homeItemJson.length()>0) {
                JSONObject obj=new JSONObject(homeItemJson);
                if(obj.has("authorFilters")) {
                    // Facets from the seed get an empty preFiltered string, so none of them start
                    // checked.
                    mAuthorsData=parseData(obj.getJSONArray("authorFilters").toString(),"");
                }
                if(obj.has("publisherFilters")) {
                    mPublishersData=parseData(obj.getJSONArray("publisherFilters").toString(),"");
                }
                if(obj.has("langFilters")) {
                    mLanguageFilters=parseLanguageFilterData(obj.getJSONArray("langFilters").toString(),"");
                }
                if(obj.has("priceFilters")) {
                    mPriceFilters=parsePriceData(obj.getJSONArray("priceFilters").toString(),"");
                }
                // Items sit under sub-home.data, the same path the network task reads.
                jsonArray=obj.getJSONObject("sub-home").getJSONArray("data");
            }else{
                jsonArray=new JSONArray();
            }
            mItemsList.clear();
            for(int i=0;i<jsonArray.length();i++){
                mItemsList.add(Utility.parseProductResponse(jsonArray.getJSONObject(i),mType));
            }
        } catch (JSONException e) {
            // A malformed seed is only logged; items parsed before the failure stay in the list.
            e.printStackTrace();
        }
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Grid with mColumnCount columns; fixed size is off because the item count changes as
        // pages arrive.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount));
        mItemsRecyclerView.setHasFixedSize(false);
        mAdapter = new StoreEndLevelItemRecyclerViewAdapter(StoreEndLevelItemListActivity.this, mItemsList, mType);
        mItemsRecyclerView.setAdapter(mAdapter);
        // Only an empty seed causes a request; a non-empty seed is shown as is. With mLoadMoreFlag
        // true the task starts at offset 0 with the full-screen progress bar.
        if(mItemsList.size()==0){
            mLoadMoreFlag=true;
            if(mLoadStoreItemListTask != null) {
                mLoadStoreItemListTask.cancel(true);
                mLoadStoreItemListTask.execute("");
            }
            else {
                mLoadStoreItemListTask = new LoadStoreItemListTask(false);
                mLoadStoreItemListTask.execute("");
            }
        }

    }

    /**
     * Tags the screen for analytics each time it becomes visible, when Utility reports analytics
     * enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(Utility.isLocalyticsEnabled(StoreEndLevelItemListActivity.this)) {
            Localytics.tagScreen("Store End Level Item List Screen");
        }
    }

    /**
     * Takes the query and facet lists returned by the filter screen, empties the list and starts a
     * fresh load. The task is built with resetFiltersData true, so the returned facet lists are
     * kept rather than rebuilt from the response.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == FILTER_REQUEST){
            mQueryData=data.getStringExtra("FILTER_QUERY_DATA");
            mAuthorsData=(ArrayList<FiltersEntity>)data.getSerializableExtra("AUTHOR_FILTER");
            mPriceFilters=(ArrayList<FiltersEntity>)data.getSerializableExtra("PRICE_FILTER");
            mLanguageFilters=(ArrayList<FiltersEntity>)data.getSerializableExtra("LANGUAGE_FILTER");
            mPublishersData=(ArrayList<FiltersEntity>)data.getSerializableExtra("PUBLISHER_FILTER");
            skip=0;
            mItemsList.clear();
            // The adapter gets the emptied list at once, so old items disappear while the new page
            // loads.
            mAdapter.upDateEntries(mItemsList);
            mFilterLabel.setText(data.getStringExtra("FILTER_LABEL"));
            mLoadMoreFlag=true;
            mLoadStoreItemListTask = new LoadStoreItemListTask(true);
            mLoadStoreItemListTask.execute("");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the running task; a cancelled AsyncTask does not run onPostExecute, so no views of
     * this finished screen are updated.
     */
    @Override
    public void onDestroy() {
        if(mLoadStoreItemListTask != null)
            mLoadStoreItemListTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Fetches one page of items off the main thread and updates the views when done.
     * resetFiltersData true skips rebuilding the facet lists from the response, as after a sort or
     * filter change; false rebuilds them, marking checked whatever the current query selects.
     */
    public class LoadStoreItemListTask extends AsyncTask<String,String,ArrayList<BookEntity>> {
        boolean resetFiltersData=false;
        public LoadStoreItemListTask(boolean resetFiltersData){
            this.resetFiltersData=resetFiltersData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // Fresh load: start at 0, hide the filter bar and show the main progress bar.
            // Otherwise advance the offset by one page, e.g. from 12 to 24, and show the footer
            // bar below the current items.
            if(mLoadMoreFlag){
                skip=0;
                mFilterLayout.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }else{
                skip=skip+12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {
            // Starts as an empty response with Utility's null status, so a request that throws
            // leaves a non-200 code and an empty item list.
            ServiceResponse response=new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap=new HashMap<>();
            inputMap.put("type", mType);
            // Page size 12 must match the step added to skip in onPreExecute.
            inputMap.put("limit","12");
            inputMap.put("skip",skip+"");
            inputMap.put("isVerticalFilters", "true");
            // An empty query is sent as {} rather than as an empty string.
            if(mQueryData.length()>0)
                inputMap.put("queryData",mQueryData);
            else
                inputMap.put("queryData", new JSONObject().toString());
            inputMap.put("categoryLevel", mLevel + "");
            inputMap.put("sortBy", mSortBy);
            inputMap.put("sortDir", mSortDir);
            try {
                // The endpoint path includes the organisation id from the application singleton;
                // the parameter map goes to ApiClient with it.
                response= ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", inputMap);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch (IOException ie) {
                ie.printStackTrace();
            }
            ArrayList<BookEntity> itemsList=new ArrayList<>();
            if(response.getStatusCode()==200){
                try {
                    JSONObject obj=new JSONObject(response.getResponse());
                    // The current query is parsed so each facet can be marked checked when its
                    // value appears in the stored selection under that field's key.
                    JSONObject queryData=mQueryData.length()>0 ? new JSONObject(mQueryData) : new JSONObject();
                    // After a sort or filter change the facet lists are left as they are.
                    if(!resetFiltersData) {
                        if (obj.has("authorFilters")) {
                            mAuthorsData = parseData(obj.getJSONArray("authorFilters").toString(), queryData.optString("galridex:resource.galridex:authors.galridex:author", ""));
                        }
                        if (obj.has("publisherFilters")) {
                            mPublishersData = parseData(obj.getJSONArray("publisherFilters").toString(), queryData.optString("galridex:resource.galridex:publisher", ""));
                        }
                        if (obj.has("langFilters")) {
                            mLanguageFilters = parseLanguageFilterData(obj.getJSONArray("langFilters").toString(), queryData.optString("galridex:resource.galridex:language", ""));
                        }
                        if (obj.has("priceFilters")) {
                            mPriceFilters = parsePriceData(obj.getJSONArray("priceFilters").toString(), queryData.optString("galridex:resource.galridex:price", ""));
                        }
                    }
                    // A missing sub-home or data key throws and is only logged, so the task
                    // returns whatever items were parsed before it, often none.
                    JSONArray itemsListArray = obj.getJSONObject("sub-home").getJSONArray("data");
                    for (int i = 0; i < itemsListArray.length(); i++) {
                        itemsList.add(Utility.parseProductResponse(itemsListArray.getJSONObject(i), mType));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns a list in every case, possibly empty; a failed request and an empty result
            // look the same to onPostExecute.
            return itemsList;
        }

        /**
         * Hides both progress bars, shows the filter bar and clears mLoadMoreFlag, so the next run
         * fetches the following page unless mLoadMoreFlag is set again first.
         */
        @Override
        protected void onPostExecute(ArrayList<BookEntity> entries) {
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mFilterLayout.setVisibility(View.VISIBLE);
            mLoadMoreFlag=false;
            if(entries!=null) {
                // Hands the page to the adapter, whose item count then decides whether the empty
                // message shows.
                mAdapter.upDateEntries(entries);
                if (mAdapter.getItemCount() == 0) {
                    // Types starting with assess or package get fixed wording; any other type is
                    // inserted as is, e.g. type books gives No books Found.
                    if(mType.startsWith("assess")){
                        mNoItemTextLabel.setText("No Assessment(s) Found.");
                    }
                    else if(mType.startsWith("package")){
                        mNoItemTextLabel.setText("No Package(s) Found.");
                    }
                    else {
                        mNoItemTextLabel.setText("No " + mType + " Found.");
                    }
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            }else{
                Toast.makeText(StoreEndLevelItemListActivity.this,getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
            }
            // The adapter's static isLoading flag is cleared when each fetch ends, whatever its
            // outcome.
            if(StoreEndLevelItemRecyclerViewAdapter.isLoading)
                StoreEndLevelItemRecyclerViewAdapter.isLoading=false;
        }
    }

    /**
     * Builds language facets from entries shaped {_id:{filter}, count}. Entries whose key is
     * empty, the text null, or whose count is not above 0 are dropped. The label is the key's
     * display language from Locale with its first letter upper-cased, e.g. fr may show as French;
     * if Locale gives no name the raw key is used. Counts go through Integer.parseInt, and only
     * JSONException is caught here.
     */
    private ArrayList<FiltersEntity> parseLanguageFilterData(String jsonArray,String preFiltered){
        ArrayList<FiltersEntity> data=new ArrayList<>();
        try {
            JSONArray array=new JSONArray(jsonArray);
            for(int i=0;i<array.length();i++){
                FiltersEntity fe=new FiltersEntity();
                JSONObject obj=array.getJSONObject(i);
                String langKey=obj.getJSONObject("_id").getString("filter");
                if(!langKey.equalsIgnoreCase("null") && langKey.length()>0 && Integer.parseInt(obj.getString("count"))>0) {
                    Locale locale = new Locale(langKey);
                    fe.setLanguageKey(langKey);
                    String lang = locale.getDisplayLanguage().toString();
                    if (lang.length() > 0)
                        fe.setLabel(lang.substring(0, 1).toUpperCase() + lang.substring(1));
                    else
                        fe.setLabel(obj.getJSONObject("_id").getString("filter"));
                    fe.setCount(obj.getString("count"));
                    // Checked when the stored selection contains the key as a substring; with an
                    // empty selection nothing is checked.
                    if (preFiltered.length() > 0 && preFiltered.contains(langKey)) {
                        fe.setChecked(true);
                    } else
                        fe.setChecked(false);
                    data.add(fe);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads only the first array element, an object whose keys other than _id are price bands
     * mapped to counts. Each band with a count above 0 becomes a facet labelled by its key, in the
     * order the object's key iterator gives.
     */
    private ArrayList<FiltersEntity> parsePriceData(String jsonArray,String preFiltered) {
        ArrayList<FiltersEntity> data = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonArray);
            // An empty array makes getJSONObject(0) throw JSONException, which is logged and
            // yields an empty list.
            JSONObject obj = array.getJSONObject(0);
            Iterator<String> priceList = obj.keys();
            while (priceList.hasNext()) {
                FiltersEntity fe = new FiltersEntity();
                String key = priceList.next();
                if (!key.equals("_id") && Integer.parseInt(obj.getString(key))>0) {
                    fe.setLabel(key);
                    fe.setCount(obj.getString(key));
                    if (preFiltered.length() > 0 && preFiltered.contains(key)) {
                        fe.setChecked(true);
                    } else
                        fe.setChecked(false);
                    data.add(fe);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Facet parser for authors and publishers: each entry {_id:{filter}, count} with a count above
     * 0 and a non-empty filter value becomes a facet labelled by that value, checked when the
     * stored selection contains it.
     */
    private ArrayList<FiltersEntity> parseData(String jsonArray,String preFiltered){
        ArrayList<FiltersEntity> data=new ArrayList<>();
        try {
            JSONArray array=new JSONArray(jsonArray);
            for(int i=0;i<array.length();i++){
                FiltersEntity fe=new FiltersEntity();
                JSONObject obj=array.getJSONObject(i);
                if(Integer.parseInt(obj.getString("count"))>0 && obj.getJSONObject("_id").getString("filter").length()>0) {
                    fe.setLabel(obj.getJSONObject("_id").getString("filter"));
                    fe.setCount(obj.getString("count"));
                    if (preFiltered.length() > 0 && preFiltered.contains(obj.getJSONObject("_id").getString("filter"))) {
                        fe.setChecked(true);
                    } else
                        fe.setChecked(false);
                    data.add(fe);
                }
            }
        } catch (JSONException e) {
            // A parse error stops the loop but keeps the facets built so far.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Opens the sort popup and checks the entry matching the current label text. Indexes 0 to 4
     * rely on the menu resource listing newly added, recommended, price low to high, price high to
     * low and title in that order; an unmatched label checks the first entry.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(StoreEndLevelItemListActivity.this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.sort_by_popup_menu);
        popup.show();
        if(mSortByLabel.getText().equals(getResources().getString(R.string.newly_added))){
            popup.getMenu().getItem(0).setChecked(true);
        }
        else if(mSortByLabel.getText().equals(getResources().getString(R.string.recommended))){
            popup.getMenu().getItem(1).setChecked(true);
        }
        else if(mSortByLabel.getText().equals(getResources().getString(R.string.price_low_to_high))){
            popup.getMenu().getItem(2).setChecked(true);
        }
        else if(mSortByLabel.getText().equals(getResources().getString(R.string.price_high_to_low))){
            popup.getMenu().getItem(3).setChecked(true);
        }
        else if(mSortByLabel.getText().equals(getResources().getString(R.string.sort_by_title))){
            popup.getMenu().getItem(4).setChecked(true);
        }
        else {
            popup.getMenu().getItem(0).setChecked(true);
        }
    }

    /**
     * Maps mSortBy and mSortDir to the label text. Price needs the direction too, since both price
     * options share one field; createdDate, title and recommendLevel match on the field alone. An
     * unknown pair leaves the label as it was.
     */
    private void setsortByLabel() {
        if(mSortBy.equals("createdDate")) {
            mSortByLabel.setText(getResources().getString(R.string.newly_added));
        }
        else if(mSortBy.equals("galridex:resource.galridex:price") && "1".equals(mSortDir))
        {
            mSortByLabel.setText(getResources().getString(R.string.price_low_to_high));
        }
        else if(mSortBy.equals("galridex:resource.galridex:price") && "-1".equals(mSortDir))
        {
            mSortByLabel.setText(getResources().getString(R.string.price_high_to_low));
        }
        else if(mSortBy.equals("galridex:resource.galridex:title"))
        {
            mSortByLabel.setText(getResources().getString(R.string.sort_by_title));
        }
        else if(mSortBy.equals("galridex:resource.galridex:recommendLevel"))
        {
            mSortByLabel.setText(getResources().getString(R.string.recommended));
        }
    }

    /**
     * Applies the chosen sort and refreshes only when it differs from the current one, so picking
     * the active option does nothing. Newest and recommended sort descending, title ascending. Any
     * other id resets to newest first and refreshes every time. Returns true to mark the click
     * handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_added:
                if(!mSortBy.equals("createdDate")) {
                    mSortBy = "createdDate";
                    mSortDir = "-1";
                    refreshData(getResources().getString(R.string.newly_added));
                }
                break;
            case R.id.recommended:
                if(!mSortBy.equals("galridex:resource.galridex:recommendLevel")) {
                    mSortBy = "galridex:resource.galridex:recommendLevel";
                    mSortDir = "-1";
                    refreshData(getResources().getString(R.string.recommended));
                }
                break;
            case R.id.price_lth:
                // Both price entries use the same field, so the direction is part of the test;
                // going from high-to-low to low-to-high changes only mSortDir from -1 to 1 and
                // still refreshes.
                if(!(mSortBy.equals("galridex:resource.galridex:price") && "1".equals(mSortDir))) {
                    mSortBy = "galridex:resource.galridex:price";
                    mSortDir = "1";
                    refreshData(getResources().getString(R.string.price_low_to_high));
                }
                break;
            case R.id.price_htl:
                if(!(mSortBy.equals("galridex:resource.galridex:price") && "-1".equals(mSortDir))) {
                    mSortBy = "galridex:resource.galridex:price";
                    mSortDir = "-1";
                    refreshData(getResources().getString(R.string.price_high_to_low));
                }
                break;
            case R.id.sort_by_title:
                if(!mSortBy.equals("galridex:resource.galridex:title")) {
                    mSortBy = "galridex:resource.galridex:title";
                    mSortDir = "1";
                    refreshData(getResources().getString(R.string.sort_by_title));
                }
                break;
            default:
                mSortBy = "createdDate";
                mSortDir = "-1";
                refreshData(getResources().getString(R.string.newly_added));
                break;
        }
        return true;
    }

    /**
     * Starts a fresh load for a new sort: updates the label, resets the offset, empties the shown
     * list and runs a task that keeps the current facet lists and query.
     */
    private void refreshData(String sortByLabel){
        mSortByLabel.setText(sortByLabel);
        skip=0;
        mItemsList.clear();
        mAdapter.upDateEntries(mItemsList);
        mLoadMoreFlag=true;
        mLoadStoreItemListTask = new LoadStoreItemListTask(true);
        mLoadStoreItemListTask.execute("");
    }

    @Override
    public void onBackPressed() {
        // When Utility reports this as the last activity in the stack, the home screen is started
        // before the normal back handling finishes this one.
        if(Utility.isLastActivityInStack(StoreEndLevelItemListActivity.this)){
            Intent i=new Intent(StoreEndLevelItemListActivity.this,HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    /**
     * Inflates the store action bar, hides share and sets the cart badge from the shopping cart
     * singleton's item count, hiding it at zero. The count is read only when the menu is built,
     * e.g. three cart items show 3.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setVisible(false);

        /** Setup the Cart Icon **/

        View notificaitonView=menu.findItem(R.id.store_cart_item).getActionView();
        final TextView txtViewCount = (TextView)notificaitonView.findViewById(R.id.txtCount);

        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtViewCount.setVisibility (View.VISIBLE);
            txtViewCount.setText (Integer.toString (ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtViewCount.setVisibility (View.GONE);
        }
        // Tapping the cart logs an analytics event, then shows a toast if the cart is empty or
        // otherwise shows the cart as a dialog.
        notificaitonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ApplicationLevel)getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", 1L);
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                if (cart.isCartEmpty()) {
                    Toast.makeText(StoreEndLevelItemListActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes through onBackPressed so the home-screen fallback applies; search opens
     * SearchActivity; share is consumed with no action; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            b = true;
        }

        else if (item.getItemId() == R.id.store_search) {
            Intent i = new Intent(StoreEndLevelItemListActivity.this, SearchActivity.class);
            startActivity(i);
            b = true;
        }

        else if (item.getItemId() == R.id.share) {
            b = true;
        }

        else {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }
}
