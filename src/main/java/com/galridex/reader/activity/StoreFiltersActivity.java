/*
 * Lets the user choose store search filters from four lists (price, language, author and
 * publisher) and returns a rebuilt JSON query to the caller. onCreate reads the lists and the
 * current query from the launch extras, then init binds a single list adapter to them, with one
 * clickable tab label per list, and restorefilters draws a removable tag for each entry already
 * checked. The FiltersEntity lists are shared state: the adapter, the tag close icons and
 * clearFilters all flip the same checked flags in place, and applyFilter reads those flags to
 * write the result. applyFilter, reached from the Apply button or from back after a clear, merges
 * the checked values into the incoming query, sets result code 1 and finishes.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreFilterListAdapter;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFiltersActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mItemList;
    private TextView mPriceLabel, mLanguageLabel, mAuthorLabel, mPublisherLabel;
    private Button mApplyButton;
    StoreFilterListAdapter mAdapter;

    /**
     * Holds the JSON query string from the launch extras; applyFilter parses it as the base
     * object, so keys it does not manage are passed back unchanged.
     */
    private String mQueryData = "";

    /**
     * Each list is null when its extra was missing; restorefilters, applyFilter and clearFilters
     * all skip a null list.
     */
    private ArrayList<FiltersEntity> mAuthorsData;
    private ArrayList<FiltersEntity> mPublishersData;
    private ArrayList<FiltersEntity> mPriceFilters;
    private ArrayList<FiltersEntity> mLanguageFilters;
    /**
     * Set only by clearFilters; once true, back and Up apply the now-empty selection instead of
     * leaving without a result.
     */
    public boolean clearFilterFlag = false;
    private LinearLayout mTagsParentView;

    /**
     * These values are stored as the tag of each tag's text view and compared in the close
     * handler, and they equal the type strings passed to the adapter.
     */
    public static final String FILTER_TYPE_PRICE = "price";
    public static final String FILTER_TYPE_LANGUAGE = "language";
    public static final String FILTER_TYPE_AUTHOR = "author";
    public static final String FILTER_TYPE_PUBLISHER = "publisher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);
        mTagsParentView = (LinearLayout)findViewById(R.id.filter_tags);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // These extra keys match the ones applyFilter puts in its result, so a result can be
        // passed back in unchanged; its query comes as FILTER_QUERY_DATA.
        mQueryData = bundle.getString("QUERY_DATA", bundle.getString("FILTER_QUERY_DATA"));

        mAuthorsData = (ArrayList<FiltersEntity>) bundle
                .getSerializable("AUTHOR_FILTER");
        mPriceFilters = (ArrayList<FiltersEntity>) bundle
                .getSerializable("PRICE_FILTER");
        mLanguageFilters = (ArrayList<FiltersEntity>) bundle
                .getSerializable("LANGUAGE_FILTER");
        mPublishersData = (ArrayList<FiltersEntity>) bundle
                .getSerializable("PUBLISHER_FILTER");
        // Must run after the four lists are read, because init builds the adapter and the tag row
        // from them.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Filters  Screen");
        }

    }

    @Override
    public void onBackPressed() {
        // After a clear, the cleared state is sent back so the caller drops the filter keys;
        // otherwise back leaves with no result set.
        if(clearFilterFlag){
            clearFilters();
            try {
                applyFilter();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Public entry point for callers outside this class: pos is the entry's index in the list for
     * filterType and is kept on the tag's close icon, while removal matches the tag by its shown
     * text.
     */
    public void addRemoveTags(String filterType, String filterText, boolean addRemoveFlag,int pos){
        if(addRemoveFlag){
            if(filterType.equals(FILTER_TYPE_PRICE)){
                // Only one price tag is shown at a time
                removePriceTagView();
                addTagView(filterText,filterType,pos);
            } else {
                addTagView(filterText,filterType,pos);
            }
        } else{
            removeTagView(filterText);
        }

    }

    private void removeTagView(String label){
        if(mTagsParentView.getChildCount() > 0){
            // Only the first tag with a matching label is removed; the break also stops the loop
            // before it walks indexes shifted by the removal.
            for(int n = 0;n<mTagsParentView.getChildCount();n++){
                View v = mTagsParentView.getChildAt(n);
                TextView tagTilteView = (TextView) v.findViewById(R.id.tag_text);
                if(tagTilteView.getText().equals(label)){
                    mTagsParentView.removeView(v);
                    break;
                }
            }
        }
    }

    private void removePriceTagView(){
        if(mTagsParentView.getChildCount() > 0){
            for(int n = 0;n<mTagsParentView.getChildCount();n++){
                View v = mTagsParentView.getChildAt(n);
                TextView tagTilteView = (TextView) v.findViewById(R.id.tag_text);
                // The text view's tag holds the filter type set in addTagView, which is how a
                // price tag is told apart from tags of other types.
                if (tagTilteView.getTag().equals(FILTER_TYPE_PRICE)) {
                    mTagsParentView.removeView(v);
                    break;
                }
            }
        }
    }

    /**
     * Inflates one removable tag whose close icon removes the tag and unchecks the entry it stands
     * for. The stored pos must stay a valid index into that type's list, so the lists must not be
     * reordered while tags exist.
     */
    private void addTagView(String label, String type,int pos) {
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.removable_tags, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the spacing does not scale with screen density.
        params.setMargins(5,10,5,10);
        v.setLayoutParams(params);
        final TextView tagTilteView = (TextView) v.findViewById(R.id.tag_text);
        tagTilteView.setText(label.trim());
        tagTilteView.setTag(type);

        final ImageView closeTagIcon = (ImageView)v.findViewById(R.id.tag_icon);
        closeTagIcon.setTag(pos);
        closeTagIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon's parent view is what gets detached from the tag row.
                View parent = (View)v.getParent();
                mTagsParentView.removeView(parent);
                String type = (String)tagTilteView.getTag();
                int pos = (Integer)closeTagIcon.getTag();
                if(type.equals(FILTER_TYPE_PRICE)){
                    mPriceFilters.get(pos).setChecked(false);
                }
                else if(type.equals(FILTER_TYPE_PUBLISHER)){
                    mPublishersData.get(pos).setChecked(false);
                }else if(type.equals(FILTER_TYPE_AUTHOR)){
                    mAuthorsData.get(pos).setChecked(false);
                }else if(type.equals(FILTER_TYPE_LANGUAGE)){
                    mLanguageFilters.get(pos).setChecked(false);
                }
                // Refreshes whichever list the adapter currently shows, so an unchecked box is
                // redrawn if that list is the one on screen.
                mAdapter.notifyDataSetChanged();
            }
        });


        mTagsParentView.addView(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_filters_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for Up and Clear, marking those items as handled here.
        boolean flag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so a clear followed by Up also sends the cleared
                // query back.
                onBackPressed();
                break;
            case R.id.clear_filter:
                // Clearing only resets state and the tags; nothing is returned until Apply, back
                // or Up.
                clearFilters();
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    private void init() {
        mItemList = (RecyclerView) findViewById(R.id.filter_item_list);
        mPriceLabel = (TextView) findViewById(R.id.price_label);
        mLanguageLabel = (TextView) findViewById(R.id.language_label);
        mAuthorLabel = (TextView) findViewById(R.id.author_label);
        mPublisherLabel = (TextView) findViewById(R.id.publisher_label);
        mApplyButton = (Button) findViewById(R.id.apply_filter_button);
        mItemList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));

        // The adapter starts on the price list, matching the highlight for index 0 set just below.
        mAdapter = new StoreFilterListAdapter(this, mPriceFilters,"price");

        mItemList.setAdapter(mAdapter);

        // Tab indexes are 0 price, 1 language, 2 author and 3 publisher; the selected label turns
        // white and the others gray.
        setBackgroundColor(0);

        mApplyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    applyFilter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mPriceLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every tab reuses the one adapter, handing it a different list and type string,
                // so checked flags persist across tab switches.
                mAdapter.updateData(mPriceFilters, "price");
                setBackgroundColor(0);
            }
        });

        mLanguageLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapter.updateData(mLanguageFilters, "language");
                setBackgroundColor(1);
            }
        });

        mAuthorLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapter.updateData(mAuthorsData, "author");
                setBackgroundColor(2);
            }
        });

        mPublisherLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAdapter.updateData(mPublishersData, "publisher");
                setBackgroundColor(3);
            }
        });
        // Runs last because it hides labels for empty lists and needs the label views already
        // found.
        restorefilters();
    }

    private void restorefilters(){
        // Clearing the row first keeps a repeated call from duplicating tags.
        mTagsParentView.removeAllViews();
        // Every checked price entry gets a tag here; the one-price rule is applied only in
        // addRemoveTags, not during this restore.
        if(mPriceFilters != null && mPriceFilters.size() > 0){
            for(int i=0;i<mPriceFilters.size();i++){
               FiltersEntity fe = mPriceFilters.get(i);
                if(fe.isChecked()){
                    addTagView(fe.getLabel(), FILTER_TYPE_PRICE, i);
                }
            }

        } else{
            // A null or empty list hides its tab label, so the user cannot switch to it.
            mPriceLabel.setVisibility(View.GONE);
        }

        if(mAuthorsData != null && mAuthorsData.size() > 0){
            for(int i=0;i<mAuthorsData.size();i++){
                FiltersEntity fe = mAuthorsData.get(i);
                if(fe.isChecked()){
                    addTagView(fe.getLabel(), FILTER_TYPE_AUTHOR, i);
                }
            }

        } else{
            mAuthorLabel.setVisibility(View.GONE);
        }

        if(mLanguageFilters != null && mLanguageFilters.size() > 0){
            for(int i=0;i<mLanguageFilters.size();i++){
                FiltersEntity fe = mLanguageFilters.get(i);
                if(fe.isChecked()){
                    addTagView(fe.getLabel(), FILTER_TYPE_LANGUAGE, i);
                }
            }

        } else{
            mLanguageLabel.setVisibility(View.GONE);
        }

        if(mPublishersData != null && mPublishersData.size() > 0){
            for(int i=0;i<mPublishersData.size();i++){
                FiltersEntity fe = mPublishersData.get(i);
                if(fe.isChecked()){
                    addTagView(fe.getLabel(), FILTER_TYPE_PUBLISHER, i);
                }
            }

        } else{
            mPublisherLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Removes key from obj in place when present and leaves obj as it was otherwise.
     */
    private void removeKeyFromJson(JSONObject obj, String key) {
        if (obj.has(key)) {
            obj.remove(key);
        }
    }

    /**
     * Each list that is not null either writes its key when at least one entry is checked or
     * removes that key when none is; a null list leaves any existing key untouched. A
     * JSONException from a malformed incoming query propagates, and both callers only print it, so
     * the screen stays open.
     */
    private void applyFilter() throws JSONException {
        JSONObject queryData;
        // An empty query string starts a fresh object, because parsing an empty string would
        // throw.
        if (mQueryData.length() > 0) {
            queryData = new JSONObject(mQueryData);
        } else {
            queryData = new JSONObject();
        }

        String label = "";
        if (mPriceFilters != null) {
            // Price is written as one string, while the other three filters are written as JSON
            // arrays.
            String price = createPriceFilterData(mPriceFilters);
            if (price.length() > 0) {
                queryData.put("galridex:resource.galridex:price", price);
                label += ", Price";
            } else {
                if (queryData
                        .has("galridex:resource.galridex:price")) {
                    queryData.remove("galridex:resource.galridex:price");
                }
            }
        }
        if (mLanguageFilters != null) {
            // Language uses each entry's language key rather than its shown label.
            JSONArray lang = createLanguageFilterData(mLanguageFilters);
            if (lang.length() > 0) {
                queryData
                        .put("galridex:resource.galridex:language", lang);
                label += ", Lang";
            } else {
                if (queryData
                        .has("galridex:resource.galridex:language")) {
                    queryData.remove("galridex:resource.galridex:language");
                }
            }
        }
        if (mAuthorsData != null) {
            JSONArray authors = createFilterData(mAuthorsData);
            if (authors.length() > 0) {
                queryData
                        .put("galridex:resource.galridex:authors.galridex:author",
                                authors);
                label += ", Author";
            } else {
                if (queryData
                        .has("galridex:resource.galridex:authors.galridex:author")) {
                    queryData
                            .remove("galridex:resource.galridex:authors.galridex:author");
                }
            }
        }
        if (mPublishersData != null) {
            JSONArray pub = createFilterData(mPublishersData);
            if (pub.length() > 0) {
                queryData.put("galridex:resource.galridex:publisher", pub);
                label += ", Publisher";
            } else {
                if (queryData.has("galridex:resource.galridex:publisher")) {
                    queryData.remove("galridex:resource.galridex:publisher");
                }
            }
        }

        if (label.length() > 0) {
            // Drops the leading comma: with price and author checked the label builds as ", Price,
            // Author" and becomes " Price, Author", keeping the leading space.
            label = label.substring(1, label.length());
        }

        Intent intent = new Intent();
        intent.putExtra("FILTER_QUERY_DATA", queryData.toString());
        intent.putExtra("FILTER_LABEL", label);
        // The lists go back with their checked flags, under the same keys onCreate reads, so the
        // next launch can restore the selection.
        intent.putExtra("PRICE_FILTER", mPriceFilters);
        intent.putExtra("LANGUAGE_FILTER", mLanguageFilters);
        intent.putExtra("AUTHOR_FILTER", mAuthorsData);
        intent.putExtra("PUBLISHER_FILTER", mPublishersData);
        // The result code is the literal 1, not RESULT_OK, so the caller has to test for 1.
        setResult(1, intent);
        finish();
    }

    /**
     * Collects the trimmed labels of checked entries in list order; an empty array means nothing
     * was checked, and duplicate labels are kept.
     */
    private JSONArray createFilterData(ArrayList<FiltersEntity> data) {
        JSONArray retData = new JSONArray();
        for (FiltersEntity fe : data) {
            if (fe.isChecked()) {
                retData.put(fe.getLabel().trim());
            }
        }
        return retData;
    }

    private JSONArray createLanguageFilterData(ArrayList<FiltersEntity> data) {
        JSONArray retData = new JSONArray();
        for (FiltersEntity fe : data) {
            if (fe.isChecked()) {
                retData.put(fe.getLanguageKey().trim());
            }
        }
        return retData;
    }

    /**
     * Only the first checked entry counts, with all whitespace stripped, for example a label "10 -
     * 20" becomes "10-20"; the result is "" when none is checked.
     */
    private String createPriceFilterData(ArrayList<FiltersEntity> data) {
        String retData = "";
        for (FiltersEntity fe : data) {
            if (fe.isChecked()) {
                retData = fe.getLabel().replaceAll("\\s+", "");
                break;
            }
        }
        return retData;
    }

    /**
     * Unchecks every entry in all four lists and removes every tag without finishing; the flag
     * makes the next back or Up return the cleared query.
     */
    private void clearFilters(){
        mTagsParentView.removeAllViews();
        clearFilterFlag = true;
        if(mPriceFilters!=null && mPriceFilters.size()>0){
            for(FiltersEntity fe:mPriceFilters){
                fe.setChecked(false);
            }
        }
        if(mAuthorsData!=null && mAuthorsData.size()>0){
            for(FiltersEntity fe:mAuthorsData){
                fe.setChecked(false);
            }
        }
        if(mLanguageFilters!=null && mLanguageFilters.size()>0){
            for(FiltersEntity fe:mLanguageFilters){
                fe.setChecked(false);
            }
        }
        if(mPublishersData!=null && mPublishersData.size()>0){
            for(FiltersEntity fe:mPublishersData){
                fe.setChecked(false);
            }
        }
        // Resets the view to the price tab, as at startup.
        mAdapter.updateData(mPriceFilters, "price");
        setBackgroundColor(0);
    }

    /**
     * Highlights the tab for index; any value outside 0 to 3 changes no colors.
     */
    private void setBackgroundColor(int index) {
        switch (index) {
            case 0:
                mLanguageLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mPriceLabel.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            case 1:
                mPriceLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            case 2:
                mPriceLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            case 3:
                mPriceLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(
                        R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(
                        R.color.white));
                break;
            default:
                break;
        }
    }

}
