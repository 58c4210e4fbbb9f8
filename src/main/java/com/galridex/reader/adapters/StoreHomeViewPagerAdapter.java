/*
 * Gives the store home pager one tab for each store section that the organisation settings enable.
 * Titles are read once, in the constructor, in the fixed order eBooks, Assessments, Videos,
 * Packages. getItem maps each title back to a fragment: a StoreFragment with an ITEM_TYPE argument
 * for books, assessments and packages, and a StoreVideosFragment with no arguments for videos.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class StoreHomeViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> TITLES;
    private Activity mActivity;

    public StoreHomeViewPagerAdapter(FragmentManager fm, Activity context) {
        super(fm);
        this.mActivity = context;
        initializeTitles();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment mFragment;
        // The position indexes the enabled titles, not a fixed table. If only assessments and
        // videos are enabled, position 0 is Assessments.
        if (TITLES.get(position).equals("eBooks")) {
            mFragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "eBooks"); // change Bundle items here
            mFragment.setArguments(args);
        } else if (TITLES.get(position).equals("Assessments")) {
            mFragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "assessments");
            mFragment.setArguments(args);
        } else if (TITLES.get(position).equals("Videos")) {
            mFragment = new StoreVideosFragment();
        } else if (TITLES.get(position).equals("Packages")) {
            mFragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            mFragment.setArguments(args);
        } else
            mFragment = null;

        // A title outside the four known ones yields null.
        return mFragment;
    }


    @Override
    public int getCount() {
        return TITLES.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }


    /**
     * Each enabled flag adds its title, so both the tab count and the tab order follow these
     * settings.
     */
    private void initializeTitles() {
        SessionUtility prefs = SessionUtility.getInstance(mActivity);
        TITLES = new ArrayList<String>();
        if (prefs.getBooleanFromOrgByTag("storeEbooks"))
            TITLES.add("eBooks");
        if (prefs.getBooleanFromOrgByTag("storeAssessments"))
            TITLES.add("Assessments");
        if (prefs.getBooleanFromOrgByTag("storeVideos")) {
            TITLES.add("Videos");
        }
        if (prefs.getBooleanFromOrgByTag("storePackages"))
            TITLES.add("Packages");
    }
}
