/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset: the list of series a chart draws.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<>();

    /**
     * Takes only a TimeSeries, where AChartEngine's dataset accepts any XYSeries.
     */
    public synchronized void addSeries(TimeSeries s) {
        series.add(s);
    }

    public synchronized void removeSeries(int index) {
        series.remove(index);
    }

    public synchronized TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
