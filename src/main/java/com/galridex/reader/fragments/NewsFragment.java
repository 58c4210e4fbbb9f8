/*
 * Hosts the news tabs: builds one NewsFeedMetaEntity per tab from the stored organization value
 * "rssFields", a JSON array, and hands the list to a NewsViewPagerAdapter tied to the activity's
 * TabLayout. A "Saved Articles" entry always comes first, and the feed entries are added only when
 * the device is online. The static refreshfavList flag is shared with NewsFeedFragment, which sets
 * it after a save and clears it when the saved tab reloads. Screen views and start/stop events are
 * reported to analytics.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NewsViewPagerAdapter;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    private Activity mActivity;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList<NewsFeedMetaEntity> rssMetaDataList;
    /**
     * Static, so every feed fragment sees the same value; true means the saved-articles list is
     * out of date.
     */
    public static boolean refreshfavList = false;
    private NewsViewPagerAdapter mViewPagerAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.organizationLibraryViewPager);
        // The tabs are part of the activity's layout, not this fragment's view, so they are looked
        // up through mActivity.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        return view;
    }

    /**
     * Each array object needs rssLabel, rssPage and rssURL, or getString throws JSONException;
     * rssDescDomPath is optional and defaults to "". An empty string leaves rssMetaDataList as it
     * was.
     */
    private void initMetaRss(String rssString) throws JSONException {
        if (rssString.length() > 0) {
            rssMetaDataList = new ArrayList<>();
            JSONArray mRssJsonArray = new JSONArray(rssString);
            NewsFeedMetaEntity md = new NewsFeedMetaEntity();
            md.setLabel("Saved Articles");
            md.setPageNo(0);
            // The "offline" paged label and the empty URL describe the saved-articles entry.
            md.setPagedLabel("offline");
            md.setUrl("");
            md.setCleanRegex("");
            rssMetaDataList.add(md);
            // When offline only the saved-articles tab is built.
            if (Utility.isInternetConnected(getActivity())) {
                for (byte i = 0; i < mRssJsonArray.length(); i++) {
                    md = new NewsFeedMetaEntity();
                    JSONObject jObject = mRssJsonArray.getJSONObject(i);
                    md.setLabel(jObject.getString("rssLabel"));
                    md.setPageNo(0);
                    md.setPagedLabel(jObject.getString("rssPage"));
                    md.setUrl(jObject.getString("rssURL"));
                    md.setCleanRegex(jObject.optString("rssDescDomPath",""));
                    rssMetaDataList.add(md);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("News Update");
        SessionUtility session = SessionUtility.getInstance(mActivity);
        try {
            // A JSONException is logged, and the adapter then gets whatever rssMetaDataList holds
            // at that point.
            initMetaRss(session.getOrganizationInfoByString("rssFields"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The pages are nested fragments, so they are managed by this fragment's child manager.
        mViewPagerAdapter = new NewsViewPagerAdapter(getChildFragmentManager(), mActivity, rssMetaDataList);
        mViewPager.setAdapter(mViewPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        Tracker t = ((ApplicationLevel) mActivity.getApplication()).getTracker();
        t.setScreenName("News Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(mActivity).reportActivityStart(mActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(mActivity).reportActivityStop(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the private mChildFragmentManager field to null by reflection after detaching;
            // if the field is missing or access is refused, the error is rethrown as a
            // RuntimeException.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
