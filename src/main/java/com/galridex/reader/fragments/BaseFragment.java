/*
 * Abstract fragment base that gives subclasses two pixel sizes read from the host activity: the
 * theme's action bar height and the current height of the activity's content view. Both return 0
 * while the fragment has no activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;

import io.smooch.ui.R;

public abstract class BaseFragment extends Fragment {

    /**
     * Resolves the actionBarSize attribute through a styled-attribute lookup and returns 0 when
     * detached.
     */
    protected int getActionBarSize() {
        Activity activity = getActivity();
        int actionBarHeight = 0;

        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            int[] textSizeAttr = new int[]{R.attr.actionBarSize};
            int indexOfAttrTextSize = 0;
            TypedArray a = activity.obtainStyledAttributes(typedValue.data, textSizeAttr);

            // If the attribute cannot be read as a dimension, the -1 default is returned rather
            // than 0.
            actionBarHeight = a.getDimensionPixelSize(indexOfAttrTextSize, -1);

            // The TypedArray is recycled only after the value has been copied out.
            a.recycle();
        }
        return actionBarHeight;
    }


    protected int getScreenHeight() {

        Activity activity = getActivity();
        if (activity == null) {
            return 0;
        }

        // The content view reports 0 until it has been laid out.
        View contentView = activity.findViewById(android.R.id.content);
        return contentView.getHeight();

    }
}
