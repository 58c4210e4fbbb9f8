/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer (org.achartengine.renderer), which no registry
 * serves. Written from the app's calls: how one series (or one pie slice) is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

public class SimpleSeriesRenderer implements Serializable {

    private int mColor = Color.BLUE;
    private boolean mDisplayBoundingPoints = true;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private BasicStroke mStroke;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public boolean isDisplayBoundingPoints() {
        return mDisplayBoundingPoints;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }

    /** Whether each value is written beside its bar. */
    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    /** The outline style; null draws no outline. */
    public BasicStroke getStroke() {
        return mStroke;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }
}
