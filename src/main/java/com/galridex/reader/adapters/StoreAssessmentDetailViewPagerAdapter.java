/*
 * Feeds a one-page pager that shows an assessment's description: a StoreItemDescriptionFragment
 * given the type assessments and the URL passed to the constructor.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.StoreItemDescriptionFragment;

public class StoreAssessmentDetailViewPagerAdapter extends FragmentPagerAdapter {

    private final String[] TITLES = { "Description"};

    //url of the assessment to show the content
    private String assessmentWebUrl = "";

    //constructor
    public StoreAssessmentDetailViewPagerAdapter(FragmentManager fm, String aWebUrl) {
        super(fm);
        this.assessmentWebUrl = aWebUrl;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 return null, but getCount is 1, so the pager only requests
        // position 0.
        Fragment fragment = null;
        if(position == 0) {
            fragment = new StoreItemDescriptionFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "assessments");
            args.putString("ITEM_WEB_URL", assessmentWebUrl);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }
}
