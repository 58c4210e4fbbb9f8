package com.galridex.reader.customviews;

import android.content.Context;
import android.view.View;

import com.galridex.learn.reader.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Bar chart whose bars each get their own colour instead of the one series colour. The colours
 * follow the order of the question chart's bars: the first bar (total) keeps the series colour,
 * then correct is green, incorrect red and skipped blue, as in the test player's question list.
 * Bars past the fourth fall back to the series colour.
 */
public class ColoredBarChart extends BarChart {

    private final int[] mBarColors;

    private ColoredBarChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer, type);
        mBarColors = new int[] {
                context.getResources().getColor(R.color.galridex_green),
                context.getResources().getColor(R.color.red),
                context.getResources().getColor(R.color.galridex_blue)};
    }

    /**
     * Builds the chart view; the caller adds it to its layout.
     */
    public static View getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, new ColoredBarChart(context, dataset, renderer, type));
    }

    @Override
    protected int getBarColor(int seriesIndex, int pointIndex, int seriesColor) {
        if (pointIndex >= 1 && pointIndex <= mBarColors.length) {
            return mBarColors[pointIndex - 1];
        }
        return seriesColor;
    }
}
