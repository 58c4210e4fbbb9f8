/*
 * Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer), which no registry
 * serves. Written from the app's calls: how one XY series is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private boolean mFillPoints;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
    private float mLineWidth = 1;

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    /** Alignment of a value's text against the middle of its bar. */
    public Paint.Align getChartValuesTextAlign() {
        return mChartValuesTextAlign;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }

    /** Width in pixels of the outline drawn round each bar. */
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
