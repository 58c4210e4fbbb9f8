package com.galridex.reader.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose pages cannot be changed by swiping. Touches go to the page's own views, and the
 * page changes only through setCurrentItem, as the search screen's tabs do.
 */
public class UnScrollableViewPager extends ViewPager {

    public UnScrollableViewPager(Context context) {
        super(context);
    }

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never takes a touch away from the page's children to start a swipe.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the pager itself does not drag the pages.
        return false;
    }
}
