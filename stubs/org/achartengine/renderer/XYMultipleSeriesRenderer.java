/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: the axis ranges and chart settings, and
 * one renderer per series of the dataset, at the same index.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    /**
     * Axis limits start at 0 in this stub and are never fitted to the data as AChartEngine does
     * for unset limits, so GraphicalView draws nothing until each max is set above its min.
     */
    private double xAxisMin;
    private double xAxisMax;
    private double yAxisMin;
    private double yAxisMax;
    private int xLabels;
    private int yLabels;
    private float yLabelsPadding;
    private float legendTextSize;
    private float labelsTextSize;
    private int[] margins = {0, 0, 0, 0};
    private boolean showGrid;
    private boolean xRoundedLabels;
    private boolean panEnabled;
    private boolean zoomEnabled;

    public synchronized void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.remove(renderer);
    }

    public synchronized SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public synchronized int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized double getXAxisMin() {
        return xAxisMin;
    }

    public synchronized void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public synchronized double getXAxisMax() {
        return xAxisMax;
    }

    public synchronized void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public synchronized double getYAxisMin() {
        return yAxisMin;
    }

    public synchronized void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public synchronized double getYAxisMax() {
        return yAxisMax;
    }

    public synchronized void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public synchronized int getXLabels() {
        return xLabels;
    }

    public synchronized void setXLabels(int count) {
        xLabels = count;
    }

    public synchronized int getYLabels() {
        return yLabels;
    }

    public synchronized void setYLabels(int count) {
        yLabels = count;
    }

    public void setYLabelsPadding(float padding) {
        yLabelsPadding = padding;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setXRoundedLabels(boolean rounded) {
        xRoundedLabels = rounded;
    }

    /**
     * Keeps one flag for both axes, and nothing in this stub reads it or the padding, text size or
     * rounding settings, which AChartEngine uses when drawing and on touch.
     */
    public void setPanEnabled(boolean x, boolean y) {
        panEnabled = x || y;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomEnabled = x || y;
    }
}
