/*
 * Builds the tabs of a package detail page from a list of tab titles. The title at each position
 * decides which fragment is created: a book, assessment or video list fragment, or a description
 * fragment that receives the package's web URL as an argument. Page count and page titles come
 * straight from the same list, so its order is the tab order.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> TITLES;
    private Activity mActivity;
    /**
     * Handed to the description tab under the ITEM_WEB_URL key.
     */
    private String packageWebUrl = "";

    public StorePackageDetailViewPagerAdapter(FragmentManager fm, ArrayList<String> titles, Activity mActivity, String mWebUrl) {
        super(fm);
        this.mActivity = mActivity;
        this.packageWebUrl = mWebUrl;

        TITLES = titles;

    }

    @Override
    public Fragment getItem(int position) {

        Fragment mFragment = null;

        // Titles are matched by exact, case-sensitive text. Choosing Description also sends an
        // analytics event. The event fires only when the pager asks for a new fragment at that
        // position, because FragmentPagerAdapter keeps and reuses fragments it has already
        // created.
        if (TITLES.get(position).equals("eBooks"))
            mFragment = new BookstorePackageDetailPageBookListFragment();

        else if (TITLES.get(position).equals("Assessments"))
            mFragment = new BookstorePackageDetailPageAssessmentListFragment();

        else if (TITLES.get(position).equals("Videos"))
            mFragment = new BookstorePackageDetailPageVideoListFragment();

        else if (TITLES.get(position).equals("Description")) {
            ((ApplicationLevel) mActivity.getApplication()).sendAnalyticsEvent("STORE", "PackagesDescriptionTabClicked ", "PackagesDescriptionTabClicked ", (long) 1);

            mFragment = new StoreItemDescriptionFragment();
            // The arguments give the description fragment the item type "packages" and the package
            // URL.
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            args.putString("ITEM_WEB_URL", packageWebUrl);
            mFragment.setArguments(args);
        }
        return mFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }
}
