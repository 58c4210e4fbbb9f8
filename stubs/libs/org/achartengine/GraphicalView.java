/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine), which no registry serves.
 * Written from the app's calls: the View that shows a chart. It draws the chart over its whole
 * area (less padding) and redraws on repaint(). Inside a scroll view, where it gets no height of
 * its own, it takes a default height.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {

    private static final int DEFAULT_HEIGHT_DP = 300;

    private final AbstractChart mChart;
    private final Paint mPaint = new Paint();

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        mChart = chart;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
        } else {
            height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width > 0 && height > 0) {
            mPaint.reset();
            mChart.draw(canvas, getPaddingLeft(), getPaddingTop(), width, height, mPaint);
        }
    }

    /** Redraws the chart, from any thread. */
    public void repaint() {
        postInvalidate();
    }
}
