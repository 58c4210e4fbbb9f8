/*
 * Builds the tabs of a library screen from a type string. The constructor fills the title list,
 * which fixes the tab count and labels. getItem creates the fragment that matches the type, passes
 * it its tab title under "TAB_TITLE", and sends an analytics event. An unknown type yields no
 * titles and so no tabs.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.MyAssessmentsFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.fragments.MyVideosFragment;

import java.util.ArrayList;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> TITLES;
    /**
     * Overwritten by the constructor before initializeTitles reads it.
     */
    private String mCurrentType = "My eBooks";
    /**
     * Static and shared, and reset to 0 by each known type. An unknown type leaves its previous
     * value.
     */
    public static int defaultTab = 0;
    private Activity mActivity;

    public LibraryPagerAdapter(FragmentManager fm, Activity act, String currentType) {
        super(fm);
        this.mCurrentType = currentType;
        this.mActivity = act;
        initializeTitles();
    }

    /**
     * Titles must exist before getCount or getPageTitle is called, which is why the constructor
     * calls this last.
     */
    private void initializeTitles() {
        TITLES = new ArrayList<String>();
        if (mCurrentType.equals("My eBooks")) {
            TITLES.add("Recent");
            TITLES.add("Downloaded");
            TITLES.add("All eBooks");
            LibraryPagerAdapter.defaultTab = 0;
        } else if (mCurrentType.equals("My Assessments")) {
            TITLES.add("Recent");
            TITLES.add("All Assessments");
            TITLES.add("Upcoming");
            LibraryPagerAdapter.defaultTab = 0;
        } else if (mCurrentType.equals("My Videos")) {
            TITLES.add("All Videos");
            LibraryPagerAdapter.defaultTab = 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment libFragment = null;
        // The analytics event is sent each time the pager creates a fragment, not just when a tab
        // is selected.
        if (this.mCurrentType.equals("My eBooks")) {
            ((ApplicationLevel) mActivity.getApplication()).sendAnalyticsEvent("LIBRARY", "LibraryBooksTabClicked ", "LibraryBooksTabClicked ", 1);
            libFragment = new MyBooksFragment();
            Bundle b = new Bundle();
            // The fragment learns its tab only from this argument. For example, position 2 of "My
            // eBooks" gets "All eBooks".
            b.putString("TAB_TITLE", TITLES.get(position));
            libFragment.setArguments(b);
        } else if (this.mCurrentType.equals("My Assessments")) {
            ((ApplicationLevel) mActivity.getApplication()).sendAnalyticsEvent("LIBRARY", "LibraryTestsTabClicked ", "LibraryTestsTabClicked ", 1);
            libFragment = new MyAssessmentsFragment();
            Bundle b = new Bundle();
            b.putString("TAB_TITLE", TITLES.get(position));
            libFragment.setArguments(b);
        } else if (this.mCurrentType.equals("My Videos")) {
            ((ApplicationLevel) mActivity.getApplication()).sendAnalyticsEvent("LIBRARY", "LibraryVideosTabClicked ", "LibraryVideosTabClicked ", 1);
            libFragment = new MyVideosFragment();
            Bundle b = new Bundle();
            b.putString("TAB_TITLE", TITLES.get(position));
            libFragment.setArguments(b);
        }
        return libFragment;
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
