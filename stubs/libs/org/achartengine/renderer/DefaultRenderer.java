/*
 * Stand-in for AChartEngine's DefaultRenderer (org.achartengine.renderer), which no registry
 * serves. Written from the app's calls: the chart-wide settings (title, labels, legend, margins,
 * background) and the ordered series renderers; series renderer i styles series (or pie slice) i.
 * Charts here are drawn once and cannot be zoomed, panned or clicked: those settings are kept but
 * the app only ever turns them off.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer implements Serializable {

    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int mLabelsColor = Color.DKGRAY;
    private float mLabelsTextSize = 10;
    private boolean mShowLabels = true;
    private float mLegendTextSize = 12;
    private int mLegendHeight;
    private boolean mFitLegend;
    private boolean mDisplayValues;
    private float mStartAngle;
    private int[] mMargins = new int[] {20, 30, 10, 20};
    private boolean mAntialiasing = true;
    private String mTextTypefaceName = Typeface.SERIF.toString();
    private int mTextTypefaceStyle = Typeface.NORMAL;
    private boolean mZoomEnabled = true;
    private boolean mZoomButtonsVisible;
    private boolean mExternalZoomEnabled;
    private boolean mPanEnabled = true;
    private boolean mClickEnabled;
    private boolean mInScroll;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitle(String title) {
        mChartTitle = title == null ? "" : title;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setChartTitleTextSize(float textSize) {
        mChartTitleTextSize = textSize;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /** Whether the background colour is painted; when false the chart is drawn on its parent. */
    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    /** Colour of the title, labels, axes and legend text. */
    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    /** Whether category names are written beside the pie slices. */
    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    /** Height in pixels kept for the legend; 0 sizes it from its text. */
    public int getLegendHeight() {
        return mLegendHeight;
    }

    public void setLegendHeight(int height) {
        mLegendHeight = height;
    }

    /** Whether the legend may grow past the set legend height to fit all its lines. */
    public boolean isFitLegend() {
        return mFitLegend;
    }

    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    /** Whether each pie slice shows its value. */
    public boolean isDisplayValues() {
        return mDisplayValues;
    }

    public void setDisplayValues(boolean display) {
        mDisplayValues = display;
    }

    /** Angle in degrees, clockwise from 3 o'clock, where the first pie slice starts. */
    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
    }

    /** Margins in pixels: top, left, bottom, right. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public Typeface getTextTypeface() {
        return Typeface.create(mTextTypefaceName, mTextTypefaceStyle);
    }

    public void setTextTypeface(String name, int style) {
        mTextTypefaceName = name;
        mTextTypefaceStyle = style;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isZoomButtonsVisible() {
        return mZoomButtonsVisible;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public boolean isExternalZoomEnabled() {
        return mExternalZoomEnabled;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        mExternalZoomEnabled = enabled;
    }

    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public boolean isInScroll() {
        return mInScroll;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }
}
