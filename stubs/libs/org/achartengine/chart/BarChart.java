/*
 * Stand-in for AChartEngine's bar chart (org.achartengine.chart), which no registry serves.
 * Written for the app's calls (ChartFactory.getBarChartView): each (x, y) point of each series is a
 * bar standing on the x axis at x, filled with its series renderer's colour; series share the slot
 * of an x value side by side (Type.DEFAULT). Axes, y values, x text labels, axis titles, the chart
 * title, values over the bars and a legend are drawn from the XYMultipleSeriesRenderer.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Extends AbstractChart directly in this stub, whereas AChartEngine's BarChart extends XYChart;
 * the bars here always stand upright, since the renderer's orientation is never read, unlike
 * AChartEngine, which can lay them horizontally.
 */
public class BarChart extends AbstractChart {

    /** DEFAULT: the bars of several series stand side by side. */
    public enum Type {
        /**
         * Only DEFAULT exists in this stub; AChartEngine's BarChart.Type also offers STACKED,
         * which piles the bars of the series on one another.
         */
        DEFAULT
    }

    private static final int LEGEND_INSET = 10;

    protected final XYMultipleSeriesDataset mDataset;
    protected final XYMultipleSeriesRenderer mRenderer;
    protected final Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        mDataset = dataset;
        mRenderer = renderer;
        mType = type;
    }

    private SimpleSeriesRenderer rendererAt(int series) {
        int count = mRenderer.getSeriesRendererCount();
        return count == 0 ? null : mRenderer.getSeriesRendererAt(series % count);
    }

    /**
     * Colour of one bar. Here every bar of a series has the series colour; a subclass may colour
     * each bar on its own.
     */
    protected int getBarColor(int seriesIndex, int pointIndex, int seriesColor) {
        return seriesColor;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        paint.setAntiAlias(r.isAntialiasing());
        paint.setTypeface(r.getTextTypeface());
        int[] margins = r.getMargins();
        int seriesCount = mDataset.getSeriesCount();

        // the data range, where the renderer does not fix it
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        minX = Double.isNaN(r.getXAxisMin()) ? minX - 0.5 : r.getXAxisMin();
        maxX = Double.isNaN(r.getXAxisMax()) ? maxX + 0.5 : r.getXAxisMax();
        // Only the maximum of the y axis is taken from the renderer here: a y axis minimum set on
        // it is ignored, and the range always reaches down to 0 or the lowest value, unlike
        // AChartEngine, which honours a set minimum.
        maxY = Double.isNaN(r.getYAxisMax()) ? maxY : r.getYAxisMax();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }

        // series titles for the legend
        String[] titles = new String[seriesCount];
        int[] colors = new int[seriesCount];
        for (int s = 0; s < seriesCount; s++) {
            titles[s] = mDataset.getSeriesAt(s).getTitle();
            SimpleSeriesRenderer sr = rendererAt(s);
            colors[s] = sr == null ? Color.BLUE : sr.getColor();
        }

        // the whole view in the margins colour, the plot area in the background colour
        drawBackground(r, canvas, x, y, x + width, y + height, paint, r.getMarginsColor());
        float top = y + margins[0];
        top += drawTitle(r, canvas, x, top, x + width, paint);
        float legend = legendHeight(r, titles, width - 2 * LEGEND_INSET, paint);
        float bottom = y + height - margins[2] - legend;
        drawLegend(r, canvas, titles, colors, x + LEGEND_INSET, bottom, width - 2 * LEGEND_INSET, paint);

        float labelSize = r.getLabelsTextSize();
        float axisTitleSize = r.getAxisTitleTextSize();
        boolean hasXTitle = r.getXTitle().length() > 0;
        boolean hasYTitle = r.getYTitle().length() > 0;
        bottom -= labelSize * 1.5f + (hasXTitle ? axisTitleSize * 1.5f : 0);

        // the column left of the y axis that holds its labels
        int yLabels = Math.max(0, r.getYLabels());
        paint.setTextSize(labelSize);
        float yLabelWidth = 0;
        for (int i = 0; i <= yLabels && yLabels > 0 && yTick(minY, maxY, yLabels, i) <= maxY + 1e-9; i++) {
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(format(yTick(minY, maxY, yLabels, i))));
        }
        float left = x + margins[1] + (hasYTitle ? axisTitleSize * 1.5f : 0) + yLabelWidth + labelSize / 2;
        float right = x + width - margins[3];
        if (right - left < 1 || bottom - top < 1) {
            return;
        }
        drawBackground(r, canvas, left, top, right, bottom, paint, r.getBackgroundColor());

        double xScale = (right - left) / (maxX - minX);
        double yScale = (bottom - top) / (maxY - minY);
        int axesColor = r.getLabelsColor();

        // y labels and horizontal grid lines
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelSize);
        for (int i = 0; i <= yLabels && yLabels > 0 && yTick(minY, maxY, yLabels, i) <= maxY + 1e-9; i++) {
            double value = yTick(minY, maxY, yLabels, i);
            float py = (float) (bottom - (value - minY) * yScale);
            if (r.isShowGridY()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(left, py, right, py, paint);
            }
            paint.setColor(axesColor);
            Paint.Align align = r.getYLabelsAlign();
            paint.setTextAlign(align);
            float column = left - labelSize / 2;
            float px = align == Paint.Align.RIGHT ? column
                    : align == Paint.Align.LEFT ? column - yLabelWidth : column - yLabelWidth / 2;
            canvas.drawText(format(value), px, py + labelSize / 3, paint);
        }

        // x labels: numbers, when asked for, and the text labels
        paint.setTextAlign(r.getXLabelsAlign());
        float labelY = bottom + labelSize * 1.2f;
        int xLabels = r.getXLabels();
        for (int i = 0; i <= xLabels && xLabels > 0; i++) {
            double value = minX + (maxX - minX) * i / xLabels;
            float px = (float) (left + (value - minX) * xScale);
            if (r.isShowGridX()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            paint.setColor(axesColor);
            canvas.drawText(format(value), px, labelY, paint);
        }
        paint.setColor(axesColor);
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            double value = label.getKey();
            if (value < minX || value > maxX) {
                continue;
            }
            float px = (float) (left + (value - minX) * xScale);
            canvas.drawText(label.getValue(), px, labelY, paint);
        }

        // bars
        float zeroY = (float) (bottom - (Math.max(0, minY) - minY) * yScale);
        double slot = xScale / (1 + Math.max(0, r.getBarSpacing()));
        double barWidth = slot / Math.max(1, seriesCount);
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = rendererAt(s);
            int seriesColor = sr == null ? Color.BLUE : sr.getColor();
            for (int i = 0; i < series.getItemCount(); i++) {
                double xv = series.getX(i);
                double yv = series.getY(i);
                if (xv < minX || xv > maxX) {
                    continue;
                }
                float barLeft = (float) (left + (xv - minX) * xScale - slot / 2 + barWidth * s);
                float barRight = (float) (barLeft + barWidth);
                float barTop = (float) (bottom - (Math.min(yv, maxY) - minY) * yScale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getBarColor(s, i, seriesColor));
                canvas.drawRect(barLeft, Math.min(barTop, zeroY), barRight, Math.max(barTop, zeroY), paint);
                if (sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).getLineWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(((XYSeriesRenderer) sr).getLineWidth());
                    paint.setColor(darker(getBarColor(s, i, seriesColor)));
                    canvas.drawRect(barLeft, Math.min(barTop, zeroY), barRight, Math.max(barTop, zeroY), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                if (sr != null && sr.isDisplayChartValues()) {
                    paint.setColor(axesColor);
                    paint.setTextSize(sr.getChartValuesTextSize());
                    Paint.Align align = sr instanceof XYSeriesRenderer
                            ? ((XYSeriesRenderer) sr).getChartValuesTextAlign() : Paint.Align.CENTER;
                    paint.setTextAlign(align);
                    canvas.drawText(format(yv), (barLeft + barRight) / 2, Math.min(barTop, zeroY) - 4, paint);
                }
            }
        }

        // axes
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, zeroY, right, zeroY, paint);

        // axis titles
        paint.setTextSize(axisTitleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        if (hasXTitle) {
            canvas.drawText(r.getXTitle(), (left + right) / 2, labelY + axisTitleSize * 1.3f, paint);
        }
        if (hasYTitle) {
            float tx = x + margins[1] + axisTitleSize;
            float ty = (top + bottom) / 2;
            canvas.save();
            canvas.rotate(-90, tx, ty);
            canvas.drawText(r.getYTitle(), tx, ty, paint);
            canvas.restore();
        }
    }

    /**
     * The i-th y label value: steps of 1, 2 or 5 times a power of ten, at least (max - min) / count
     * apart, so that about count labels fit.
     */
    private static double yTick(double minY, double maxY, int count, int i) {
        return minY + niceStep((maxY - minY) / count) * i;
    }

    private static double niceStep(double rawStep) {
        if (rawStep <= 0) {
            return 1;
        }
        double power = Math.pow(10, Math.floor(Math.log10(rawStep)));
        for (double factor : new double[] {1, 2, 5, 10}) {
            if (factor * power >= rawStep - 1e-9) {
                return factor * power;
            }
        }
        return 10 * power;
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4,
                Color.blue(color) * 3 / 4);
    }
}
