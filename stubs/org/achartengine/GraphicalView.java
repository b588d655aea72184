/*
 * Stand-in for AChartEngine's GraphicalView: a plain View that draws each series of the dataset
 * as a line in its renderer's colour, inside the renderer's axis ranges and margins.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Maps each series point inside the renderer's x range into the area left by the margins and joins
 * consecutive such points with lines; AChartEngine's own view is built over a chart object and
 * also draws axes, labels and a legend, which this stub does not.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m[1];
        float top = m[0];
        float right = getWidth() - m[3];
        float bottom = getHeight() - m[2];
        double xMin = renderer.getXAxisMin();
        double xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin();
        double yMax = renderer.getYAxisMax();
        if (right <= left || bottom <= top || xMax <= xMin || yMax <= yMin) {
            return;
        }
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        if (renderer.isShowGrid()) {
            for (int i = 0; i <= renderer.getXLabels(); i++) {
                float x = left + (right - left) * i / Math.max(1, renderer.getXLabels());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            for (int i = 0; i <= renderer.getYLabels(); i++) {
                float y = top + (bottom - top) * i / Math.max(1, renderer.getYLabels());
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        int lines = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int s = 0; s < lines; s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r instanceof XYSeriesRenderer ? ((XYSeriesRenderer) r).getLineWidth() : 1);
            float px = 0, py = 0;
            boolean first = true;
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x < xMin || x > xMax) {
                    continue;
                }
                float cx = (float) (left + (x - xMin) / (xMax - xMin) * (right - left));
                float cy = (float) (bottom - (series.getY(i) - yMin) / (yMax - yMin) * (bottom - top));
                if (!first) {
                    canvas.drawLine(px, py, cx, cy, paint);
                }
                px = cx;
                py = cy;
                first = false;
            }
        }
    }
}
