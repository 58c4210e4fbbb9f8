package com.galridex.reader.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Page pager of the page-by-page readers. Each page of the book is one pager page, turned by a
 * swipe or by setCurrentItem from the seek bar, the table of contents and the tap zones.
 */
public class ReaderBookView extends ViewPager {

    public ReaderBookView(Context context) {
        super(context);
    }

    public ReaderBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
