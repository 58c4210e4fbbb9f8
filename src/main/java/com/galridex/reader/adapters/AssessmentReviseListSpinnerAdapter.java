package com.galridex.reader.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter for the filter of the test player's question list. Option i is written in
 * colors[i], the colour of the questions it filters, both in the closed spinner and in its
 * drop-down. The layout resource must be a single TextView.
 */
public class AssessmentReviseListSpinnerAdapter extends ArrayAdapter<String> {

    private int[] mColors;

    public AssessmentReviseListSpinnerAdapter(Context context, int resource, String[] items, int[] colors) {
        super(context, resource, items);
        mColors = colors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        colourOption((TextView) view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        colourOption((TextView) view, position);
        return view;
    }

    private void colourOption(TextView textView, int position) {
        if (position < mColors.length) {
            textView.setTextColor(mColors[position]);
        }
    }
}
