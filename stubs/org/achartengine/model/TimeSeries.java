/*
 * Stand-in for AChartEngine's TimeSeries (the chart library can't be had here): a titled series
 * of (time in ms, value) points kept in time order. Safe to read from a background task while
 * the UI thread adds points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimeSeries {
    private String title;
    private final List<double[]> points = new ArrayList<>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setTitle(String title) {
        this.title = title;
    }

    /** Inserts the point after every point that is not later than it. */
    public synchronized void add(Date time, double value) {
        double x = time.getTime();
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > x) {
            i--;
        }
        points.add(i, new double[] {x, value});
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    /** The earliest time, or Double.MAX_VALUE when there are no points. */
    public synchronized double getMinX() {
        return points.isEmpty() ? Double.MAX_VALUE : points.get(0)[0];
    }

    /** The index of the first point at time x, or -1. */
    public synchronized int getIndexForKey(double x) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i)[0] == x) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void remove(int index) {
        points.remove(index);
    }

    /** A copy of the points with start <= time <= stop. */
    public synchronized SortedMap<Double, Double> getRange(double start, double stop, boolean beforeAfterPoints) {
        SortedMap<Double, Double> range = new TreeMap<>();
        for (double[] p : points) {
            if (p[0] >= start && p[0] <= stop) {
                range.put(p[0], p[1]);
            }
        }
        return range;
    }
}
