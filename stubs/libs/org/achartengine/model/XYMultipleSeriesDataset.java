/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine.model), which no registry
 * serves. Written from the app's calls: the ordered series of an XY chart; series i is drawn with
 * series renderer i of the chart's XYMultipleSeriesRenderer.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public synchronized int getSeriesCount() {
        return mSeries.size();
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
