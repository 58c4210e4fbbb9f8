package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.LibraryPagerAdapter;

import java.lang.reflect.Field;

/**
 * The user's library for one content type ("My eBooks", "My Assessments" or "My Videos"): the
 * LibraryPagerAdapter pages of that type, with the host activity's tabs following the pager. It
 * also holds the download flags that the eBook pages share.
 */
public class LibraryFragment extends Fragment {

    private static final String ARG_SECTION_TITLE = "SECTION_TITLE";
    private static final String ARG_SUB_TAB = "SUB_TAB";

    /**
     * True while an eBook download is running. Only one book downloads at a time across the app.
     */
    public static boolean mDownloading = false;
    /**
     * Set when a download or removal changed which books are on the device; the "All eBooks" page
     * recomputes its Download/Remove labels when it is next resumed or shown, and clears it.
     */
    public static boolean sRefreshAllBooksFragment = false;
    /**
     * Set when the downloaded books changed; the "Downloaded" page reloads when it next becomes
     * visible, and clears it.
     */
    public static boolean sRefreshDownloadFragment = false;

    private Activity mActivity;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private LibraryPagerAdapter mPagerAdapter;
    private String mSectionTitle = "My eBooks";
    private String mSubTab;

    /**
     * @param sectionTitle "My eBooks", "My Assessments" or "My Videos"
     * @param subTab       the title of the page to open first (e.g. "All eBooks"), or null for the
     *                     adapter's default page
     */
    public static LibraryFragment newInstance(String sectionTitle, String subTab) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_TITLE, sectionTitle);
        args.putString(ARG_SUB_TAB, subTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.organizationLibraryViewPager);
        // The tabs belong to the activity layout, which must contain R.id.tabs.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getString(ARG_SECTION_TITLE) != null) {
                mSectionTitle = args.getString(ARG_SECTION_TITLE);
            }
            mSubTab = args.getString(ARG_SUB_TAB);
        }
        getActivity().setTitle(mSectionTitle);

        // Pages are nested fragments, so they use the child fragment manager.
        mPagerAdapter = new LibraryPagerAdapter(getChildFragmentManager(), mActivity, mSectionTitle);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // The start page is chosen only on the first creation; after a recreation the pager
        // restores the page the user was on.
        if (savedInstanceState == null) {
            mViewPager.setCurrentItem(getStartPage());
        }
    }

    /**
     * The page whose title is the requested sub-tab, or the adapter's default page when no
     * sub-tab was given or this section has no page of that title.
     */
    private int getStartPage() {
        if (mSubTab != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                if (mSubTab.equals(mPagerAdapter.getPageTitle(i).toString())) {
                    return i;
                }
            }
        }
        return LibraryPagerAdapter.defaultTab;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same reflective reset of the child fragment manager as in the library pages.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
