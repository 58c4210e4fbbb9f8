package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.localytics.android.Localytics;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

/**
 * Search Result fragment pager adapter
 *
 */
public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    // Property declaration
    // Adapter pager titles
    private ArrayList<String> TITLES;
    // Activity class instance
    private Activity mActivity;
    // Search query
    private String mSearchQuery = "";

    /**
     * Create SearchResultPagerAdapter instance
     *
     * @param fm  FragmentManager instance
     * @param act Activity instance
     * @param searchQuery search query string
     */
    public SearchResultPagerAdapter(FragmentManager fm, Activity act, String searchQuery) {
        super(fm);
        mActivity = act;
        mSearchQuery = searchQuery;
        initializeTitles();
    }

    /**
     * Builds a new fragment on every call. ITEM_TYPE follows the tab title, and "eBooks" keeps its
     * capital letters while the other types are lower case. A title matching no branch leaves
     * ITEM_TYPE unset.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment mFragment = new StoreEndLevelItemsFragment();
        Bundle args = new Bundle();

        //If Fragment is EBooks Fragment
        if (TITLES.get(position).equals("eBooks")) {

            args.putString("ITEM_TYPE","eBooks");

            // Localytics Handler
            if (Utility.isLocalyticsEnabled(mActivity)) {
                // This runs each time the tab's fragment is built. Since every query update
                // rebuilds all fragments, the same tab is tagged again per update.
                Localytics.tagSearched("eBooks", mSearchQuery, 1, null);
            }
        }

        //If Fragment is Assessment Fragment
        else if (TITLES.get(position).equals("Assessments")) {

            args.putString("ITEM_TYPE", "assessments");

            // Localytics Handler
            if (Utility.isLocalyticsEnabled(mActivity)) {
                Localytics.tagSearched("assessments", mSearchQuery, 1, null);
            }
        }

        //If Fragment is Videos Fragment
        else if (TITLES.get(position).equals("Videos")) {

            args.putString("ITEM_TYPE", "videos");

            // Localytics Handler
            if (Utility.isLocalyticsEnabled(mActivity)) {
                Localytics.tagSearched("videos", mSearchQuery, 1, null);
            }
        }

        //If Fragment is Packages Fragment
        else if (TITLES.get(position).equals("Packages")) {

            args.putString("ITEM_TYPE", "packages");

            // Localytics Handler
            if (Utility.isLocalyticsEnabled(mActivity)) {
                Localytics.tagSearched("packages", mSearchQuery, 1, null);
            }
        }

        //Set search query
        args.putBoolean("IS_SEARCH", true);
        // Every tab gets the search flag and query, whatever its item type.
        args.putString("SEARCH_QUERY", mSearchQuery);
        mFragment.setArguments(args);

        //Return fragment
        return mFragment;
    }

    /**
     * Update search result with new text
     *
     * @param searchQuery String query to be searched
     */
    public void updateSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        // Old fragments are replaced only because getItemPosition returns POSITION_NONE. Without
        // it, the new query would not reach pages already created.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and rebuild every page on notifyDataSetChanged, so each page
        // gets fresh arguments.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        //returns pager title
        return TITLES.get(position);
    }


    /**
     *
     * Initialize paging titles
     */
    private void initializeTitles() {
        //Initialize titles according to the session settings from the organization
        final SessionUtility prefs = SessionUtility.getInstance(mActivity);
        // Tab order is fixed as eBooks, Assessments, Videos, Packages, and each tab appears only
        // when its organisation flag is set. With no flags set, the pager has no pages.
        TITLES = new ArrayList<String>();
        if (prefs.getBooleanFromOrgByTag("storeEbooks")) {
            TITLES.add("eBooks");
        }
        if (prefs.getBooleanFromOrgByTag("storeAssessments")) {
            TITLES.add("Assessments");
        }
        if (prefs.getBooleanFromOrgByTag("storeVideos")) {
            TITLES.add("Videos");
        }
        if (prefs.getBooleanFromOrgByTag("storePackages")) {
            TITLES.add("Packages");
        }
    }
}
