/*
 * Stand-in for AChartEngine's chart base (org.achartengine.chart), which no registry serves.
 * Written for the app's charts: a chart draws itself into a rectangle of a canvas; this base holds
 * the parts pie and bar charts share (background, title, legend, number text).
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.renderer.DefaultRenderer;

public abstract class AbstractChart {

    /** Draws the whole chart into the rectangle (x, y, x + width, y + height). */
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Paints the background colour over the rectangle when the renderer asks for it. */
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, float left, float top,
                                  float right, float bottom, Paint paint, int color) {
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * Writes the chart title centred under the top edge and returns the height it took (0 when
     * there is no title).
     */
    protected float drawTitle(DefaultRenderer renderer, Canvas canvas, float left, float top,
                              float right, Paint paint) {
        String title = renderer.getChartTitle();
        if (title == null || title.length() == 0) {
            return 0;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float height = renderer.getChartTitleTextSize() * 1.5f;
        canvas.drawText(title, (left + right) / 2, top + renderer.getChartTitleTextSize(), paint);
        return height;
    }

    /**
     * Height kept for the legend of these titles in the given width: the renderer's legend height
     * when set (or, with a fitted legend, the height its lines need if that is more), else the
     * height of its lines.
     */
    protected float legendHeight(DefaultRenderer renderer, String[] titles, float width, Paint paint) {
        if (titles.length == 0) {
            return 0;
        }
        float needed = legendLines(renderer, titles, width, paint) * renderer.getLegendTextSize() * 1.5f;
        if (renderer.getLegendHeight() > 0) {
            return renderer.isFitLegend() ? Math.max(needed, renderer.getLegendHeight()) : renderer.getLegendHeight();
        }
        return needed;
    }

    private int legendLines(DefaultRenderer renderer, String[] titles, float width, Paint paint) {
        paint.setTextSize(renderer.getLegendTextSize());
        float size = renderer.getLegendTextSize();
        int lines = 1;
        float used = 0;
        for (String title : titles) {
            float w = size * 1.5f + paint.measureText(title) + size;
            if (used > 0 && used + w > width) {
                lines++;
                used = 0;
            }
            used += w;
        }
        return lines;
    }

    /**
     * Draws the legend (a colour square and a title per entry) from the top-left corner given,
     * wrapping onto a further line when an entry does not fit the width.
     */
    protected void drawLegend(DefaultRenderer renderer, Canvas canvas, String[] titles, int[] colors,
                              float left, float top, float width, Paint paint) {
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = left;
        float lineTop = top;
        for (int i = 0; i < titles.length; i++) {
            float w = size * 1.5f + paint.measureText(titles[i]) + size;
            if (x > left && x + w > left + width) {
                x = left;
                lineTop += size * 1.5f;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawRect(new RectF(x, lineTop + size * 0.25f, x + size, lineTop + size * 1.25f), paint);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(titles[i], x + size * 1.5f, lineTop + size * 1.1f, paint);
            x += w;
        }
    }

    /** A value as text: whole numbers without decimals, others with up to two. */
    protected static String format(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        String text = String.format(java.util.Locale.US, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
