/*
 * Stand-in for AChartEngine's pie chart (org.achartengine.chart), which no registry serves.
 * Written for the app's calls (ChartFactory.getPieChartView): one slice per category of the
 * series, sized by its share of the total, filled with the colour of the series renderer of the
 * same index, starting at the renderer's start angle and going clockwise. Title on top, legend at
 * the bottom; values on the slices when the renderer displays values, category names beside them
 * when it shows labels.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Extends AbstractChart directly in this stub, whereas AChartEngine's PieChart extends RoundChart.
 */
public class PieChart extends AbstractChart {

    private static final int LEGEND_INSET = 10;

    private final CategorySeries mDataset;
    private final DefaultRenderer mRenderer;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    private int colorAt(int index) {
        int count = mRenderer.getSeriesRendererCount();
        return count == 0 ? Color.GRAY : mRenderer.getSeriesRendererAt(index % count).getColor();
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setTypeface(mRenderer.getTextTypeface());
        int[] margins = mRenderer.getMargins();
        float left = x + margins[1];
        float top = y + margins[0];
        float right = x + width - margins[3];
        float bottom = y + height - margins[2];
        drawBackground(mRenderer, canvas, x, y, x + width, y + height, paint, mRenderer.getBackgroundColor());

        int count = mDataset.getItemCount();
        String[] titles = new String[count];
        int[] colors = new int[count];
        double total = 0;
        for (int i = 0; i < count; i++) {
            titles[i] = mDataset.getCategory(i);
            colors[i] = colorAt(i);
            total += Math.max(0, mDataset.getValue(i));
        }

        // the title and the legend span the whole width, the pie keeps inside the margins
        top += drawTitle(mRenderer, canvas, x, top, x + width, paint);
        float legend = legendHeight(mRenderer, titles, width - 2 * LEGEND_INSET, paint);
        bottom -= legend;
        drawLegend(mRenderer, canvas, titles, colors, x + LEGEND_INSET, bottom, width - 2 * LEGEND_INSET, paint);

        float labelRoom = mRenderer.isShowLabels() ? mRenderer.getLabelsTextSize() * 2 : 0;
        float radius = Math.min(right - left, bottom - top) / 2 - labelRoom;
        if (radius <= 0) {
            return;
        }
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        if (total <= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.LTGRAY);
            canvas.drawOval(oval, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }

        float angle = mRenderer.getStartAngle();
        for (int i = 0; i < count; i++) {
            double value = Math.max(0, mDataset.getValue(i));
            float sweep = (float) (value / total * 360);
            if (sweep <= 0) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawArc(oval, angle, sweep, true, paint);
            SimpleSeriesRenderer slice = mRenderer.getSeriesRendererCount() == 0 ? null
                    : mRenderer.getSeriesRendererAt(i % mRenderer.getSeriesRendererCount());
            if (slice != null && slice.getStroke() != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(Color.WHITE);
                slice.getStroke().applyTo(paint);
                canvas.drawArc(oval, angle, sweep, true, paint);
                paint.setPathEffect(null);
            }
            double middle = Math.toRadians(angle + sweep / 2);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            if (mRenderer.isDisplayValues()) {
                paint.setColor(mRenderer.getLabelsColor());
                paint.setTextSize(mRenderer.getLabelsTextSize());
                float tx = (float) (cx + Math.cos(middle) * radius * 0.6);
                float ty = (float) (cy + Math.sin(middle) * radius * 0.6) + mRenderer.getLabelsTextSize() / 3;
                canvas.drawText(format(value), tx, ty, paint);
            }
            if (mRenderer.isShowLabels()) {
                paint.setColor(mRenderer.getLabelsColor());
                paint.setTextSize(mRenderer.getLabelsTextSize());
                float tx = (float) (cx + Math.cos(middle) * (radius + mRenderer.getLabelsTextSize()));
                float ty = (float) (cy + Math.sin(middle) * (radius + mRenderer.getLabelsTextSize()))
                        + mRenderer.getLabelsTextSize() / 3;
                canvas.drawText(titles[i].trim(), tx, ty, paint);
            }
            angle += sweep;
        }
    }
}
