/*
 * Stand-in for AChartEngine's BasicStroke (org.achartengine.renderer), which no registry serves.
 * Written from the app's calls: a line style; SOLID is an unbroken line. Charts use it for the
 * outline drawn around a pie slice.
 */
package org.achartengine.renderer;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

import java.io.Serializable;

public class BasicStroke implements Serializable {

    public static final BasicStroke SOLID = new BasicStroke(Paint.Cap.BUTT, Paint.Join.MITER, null);

    private final Paint.Cap mCap;
    private final Paint.Join mJoin;
    private final float[] mIntervals;

    private BasicStroke(Paint.Cap cap, Paint.Join join, float[] intervals) {
        mCap = cap;
        mJoin = join;
        mIntervals = intervals;
    }

    /** Sets this style's cap, join and dash pattern on a paint. */
    public void applyTo(Paint paint) {
        paint.setStrokeCap(mCap);
        paint.setStrokeJoin(mJoin);
        PathEffect effect = mIntervals == null ? null : new DashPathEffect(mIntervals, 0);
        paint.setPathEffect(effect);
    }
}
