/*
 * Shows a bookmarks screen for one item, whose title and serialized bookmark list come from the
 * launching intent. onCreate sets up the toolbar with Up navigation and attaches a single-tab
 * pager; that tab's fragment receives the list and the bookmark type as arguments. Leaving by
 * either Up or back returns result code 1, with the static sRefreshBookMarkFlag placed in the
 * REFRESH_BOOKMARK extra.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AnnotationEntity;
import com.galridex.reader.fragments.AnnotationsFragment;

import java.util.ArrayList;

public class AnnotationsActivity extends AppCompatActivity
{
    public static final String ANNOTATION_TYPE_BOOKMARK = "bookmark";
    public static final String ANNOTATION_TYPE_NOTE = "note";
    public static final String ANNOTATION_TYPE_HIGHLIGHT = "highlight";

    /**
     * Static, so other classes can set it without a reference to this activity; whatever value it
     * holds at back-press time is returned to the caller, and nothing here resets it.
     */
    public static boolean sRefreshBookMarkFlag = false;

    private String mTitle = "";
    private TabLayout mTabLayout;
    private ArrayList<AnnotationEntity> mBookMarks;

    private ViewPager mViewPager;
    private AnnotationPagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mViewPager = (ViewPager) findViewById(R.id.annotation_view_pager);
        mPagerAdapter = new AnnotationPagerAdapter(getSupportFragmentManager());
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("ITEM_TITLE");
        // Unchecked cast of the serialized extra; if the extra is absent this is null, and that
        // null is passed on unchanged to the fragment arguments.
        mBookMarks=(ArrayList<AnnotationEntity>)getIntent().getSerializableExtra("BOOKMARKS_LIST");
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is routed through onBackPressed so the refresh result is set exactly as for a
                // hardware back press.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent refreshIntent = new Intent();
        refreshIntent.putExtra("REFRESH_BOOKMARK", sRefreshBookMarkFlag);
        // setResult must run before finish so the result reaches the calling activity.
        setResult(1, refreshIntent);
        finish();
        super.onBackPressed();
    }

    private class AnnotationPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The page count and tab titles both come from this array, so its single entry yields
         * exactly one page.
         */
        private final String[] TITLES = { "Bookmarks" };

        public AnnotationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Position is ignored and the bookmarks fragment is always built; FragmentPagerAdapter
            // calls this only when that page's fragment is not already held by the fragment
            // manager.
            Fragment f = new AnnotationsFragment();
            Bundle args = new Bundle();
            args.putSerializable("ITEM_LIST",mBookMarks);
            args.putString("ITEM_TYPE",ANNOTATION_TYPE_BOOKMARK);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount()
        {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return TITLES[position];
        }
    }

}
