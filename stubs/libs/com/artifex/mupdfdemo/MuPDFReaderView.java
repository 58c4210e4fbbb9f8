/*
 * Stand-in for MuPDFReaderView of the MuPDF Android viewer (com.artifex.mupdfdemo), which no Maven
 * repository serves. Written from the app's calls. It shows the adapter's page views one at a time,
 * filling the space it is given: a horizontal fling turns the page, a tap calls onTapMainDocArea,
 * a drag or fling calls onDocMotion, and every move to a page calls onMoveToChild. There is no
 * zoom and no rendering.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

    private Adapter adapter;
    private int displayedIndex = 0;
    private final GestureDetector gestureDetector;

    public MuPDFReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                onDocMotion();
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    setDisplayedViewIndex(velocityX < 0 ? displayedIndex + 1 : displayedIndex - 1);
                }
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        displayedIndex = 0;
        showPage();
    }

    public int getDisplayedViewIndex() {
        return displayedIndex;
    }

    /**
     * Shows the page at index; an index outside the document is ignored.
     */
    public void setDisplayedViewIndex(int index) {
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        displayedIndex = index;
        showPage();
        onMoveToChild(index);
    }

    private void showPage() {
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        removeAllViews();
        if (adapter != null && adapter.getCount() > 0) {
            addView(adapter.getView(displayedIndex, old, this),
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A document view takes all the room its parent offers, whatever its layout params say.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Called after the view moves to the page at index i.
     */
    protected void onMoveToChild(int i) {
    }

    /**
     * Called on a tap on the page.
     */
    protected void onTapMainDocArea() {
    }

    /**
     * Called while the user drags or flings the page.
     */
    protected void onDocMotion() {
    }
}
