/*
 * Supplies the three pages of a discussion pager: two DiscussionFragment instances that get their
 * feed type ("All" or "Mine") through the "FEED_TYPE" argument, then a TrendingFeedFragment with
 * no arguments. TITLES gives each tab its label by the same index.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

public class DiscussionFeedViewPagerAdapter extends FragmentPagerAdapter{
    private Activity mActivity;
    public DiscussionFeedViewPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        mActivity = activity;
    }

    /**
     * The length sets the page count, so the order here must match the cases in getItem.
     */
    private final String[] TITLES = { "All","Mine", "Trending"};

    @Override
    public Fragment getItem(int position) {

        // Only positions 0 to 2 build a fragment, and getCount keeps the pager inside that range.
        Fragment mFragment = null;
        switch (position){

            case 0:
                mFragment = new DiscussionFragment();
                Bundle args1 = new Bundle();
                args1.putString("FEED_TYPE","All");
                mFragment.setArguments(args1);
                break;
            case 1:
                mFragment = new DiscussionFragment();
                Bundle args3 = new Bundle();
                args3.putString("FEED_TYPE","Mine");
                mFragment.setArguments(args3);
                break;
            case 2:
                mFragment = new TrendingFeedFragment();
                break;
        }
        return mFragment;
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
