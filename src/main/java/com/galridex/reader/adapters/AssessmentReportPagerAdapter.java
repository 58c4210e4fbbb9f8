/*
 * Gives a swipeable pager one AssessmentReportFragment per report entity, in list order, with each
 * page's title taken from that report's title.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentReportFragment;

import java.util.ArrayList;

public class AssessmentReportPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<AssessmentReportEntity> reportsData;

    public AssessmentReportPagerAdapter(FragmentManager fm, ArrayList<AssessmentReportEntity> data) {
        super(fm);
        reportsData = data;
    }


    @Override
    public Fragment getItem(int pos) {
        // Each fragment receives its report as a serializable argument under REPORT_ENTITY, so the
        // report is still available when the fragment is recreated from its arguments.
        AssessmentReportFragment f = new AssessmentReportFragment();
        Bundle args = new Bundle();
        args.putSerializable("REPORT_ENTITY", reportsData.get(pos));
        f.setArguments(args);
        return f;
    }


    @Override
    public int getCount() {
        return reportsData.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return reportsData.get(position).getReportTitle();
    }
}
