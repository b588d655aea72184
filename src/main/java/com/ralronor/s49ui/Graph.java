/*
 * Plots readings over time as one line per device address, with an x-axis covering a chosen time
 * window and a y-axis fitted to the data inside that window. One index ties three lists together:
 * the address list, the dataset's series and mRenderer's series renderers, and adding or removing
 * a line changes all three at that index. Points arrive through updateGraphPoint. When lines
 * change or a window button is pressed, an AsyncTask fits both axes off the UI thread and then
 * repaints. A trim task drops points past the retention limit and then refits. Both tasks and
 * removeGraphLine lock the dataset, and onCreateView must run before lines are added or removed.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.SortedMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Graph extends Fragment {
    /**
     * Used in seconds by the trim task: points older than now minus this many seconds are removed.
     */
    private final static int MAXIMUM_SECONDS_RETAIN = 60 * 5 * 25; // 125 minutes
	private View mView;

	/**
	 * Eight line colours. A new line takes the lowest-indexed colour no current line uses, or its
	 * own position modulo 8 when all are taken.
	 */
	private final String[] graphColors = {"#fbb4ae", "#b3cde3", "#ccebc5", "#decbe4", "#fed9a6", "#ffffcc", "#e5d8bd", "#fddaec"};
	private TextView tvNoGraph;
	private ImageView ivGraphHelp;
	private int nextColorToUse;
	/**
	 * Address of each graphed device, at the same index as its TimeSeries in mTemperatureSeries
	 * and its renderer in mRenderer. Every method finds a line by indexOf on this list.
	 */
	private ArrayList <Integer> listGraphSeriestoModbus;
	private XYMultipleSeriesDataset mTemperatureSeries;
	private XYMultipleSeriesRenderer mRenderer;
	private GraphicalView chartView;
	private LinearLayout llChart;

	private enum graphTimeAmounts {T5MIN, T15MIN, T30MIN, T1HR, T2HR}
	/**
	 * Width of the x-axis window; the axis task maps the values to 5, 15, 30, 60 or 120 minutes.
	 */
	private graphTimeAmounts graphTime;
	/**
	 * The x-axis never starts before this time. addGraphLine resets it to now when the first line
	 * is added.
	 */
	private GregorianCalendar graphStartDate;

	public static Graph newInstance() {
		Graph fragment = new Graph();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.nextColorToUse = 0;
		this.listGraphSeriestoModbus = new ArrayList<Integer>();
		this.mTemperatureSeries = new XYMultipleSeriesDataset();
		this.mRenderer = new XYMultipleSeriesRenderer();
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 12 sp to pixels for this screen's density, so the legend and axis labels follow
		// the user's font scale.
		final float textsizeval = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
		// Pan and zoom are off, so the axis ranges come only from the axis task.
		this.mRenderer.setPanEnabled(false, false);
		this.mRenderer.setZoomEnabled(false, false);
		this.mRenderer.setLegendTextSize(textsizeval);
		this.mRenderer.setLabelsTextSize(textsizeval);
		this.mRenderer.setMargins(new int[] {10, 100, 30, 0});
		this.mRenderer.setYLabelsPadding(30);
		this.mRenderer.setXRoundedLabels(true);

		this.mRenderer.setXLabels(7);
		this.mRenderer.setYLabels(7);
		this.mRenderer.setShowGrid(true);
		this.graphStartDate = (GregorianCalendar) GregorianCalendar.getInstance();
		this.graphTime = graphTimeAmounts.T5MIN;
		// The lists were just created empty, so this starts no axis task.
		rePaintGraph();
		// Drop graph data older than the retention window
		trimGraphData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mView = inflater.inflate(R.layout.fragment_graph, container, false);

		// Fill the parent, aligned to the bottom and to the right of the system status frame
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.RIGHT_OF, R.id.framesystemstatus);

		this.mView.setLayoutParams(params2);

		this.llChart = (LinearLayout) this.mView.findViewById(R.id.graph);
		// The chart draws straight from mTemperatureSeries and mRenderer, so later changes to
		// either show on the next repaint.
		this.chartView = ChartFactory.getTimeChartView(getActivity(), this.mTemperatureSeries, this.mRenderer, "%tT");
		this.llChart.addView(this.chartView);

		this.tvNoGraph = (TextView) this.mView.findViewById(R.id.graph_text);
		this.tvNoGraph.setText(getResources().getString(R.string.no_graph_message));
		this.tvNoGraph.setTextSize(getResources().getDimension(R.dimen.nograph_big));
		ivGraphHelp = (ImageView) this.mView.findViewById(R.id.graphHelp);
		// The help image is looked up by resource name at runtime; removeGraphLine restores it the
		// same way.
		ivGraphHelp.setImageDrawable(this.mView.getResources().getDrawable(this.mView.getResources().getIdentifier("@drawable/graph_help", "drawable", getActivity().getPackageName()), null));



		// Button 5min handler
		Button lbutton = (Button) this.mView.findViewById(R.id.button5m);
		// Each window button stores its window, starts the axis task and sets an x label count.
		// The task also sets its own x label count for the window when it runs.
		lbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Graph.this.graphTime = graphTimeAmounts.T5MIN;
				resetAxisMinMax();
				Graph.this.mRenderer.setXLabels(7);
			}
		});

		// Button 15min handler
		lbutton = (Button) this.mView.findViewById(R.id.button15min);
		lbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Graph.this.graphTime = graphTimeAmounts.T15MIN;
				resetAxisMinMax();
				// The 15 minute and 2 hour buttons ask for 10 labels here; the others ask for 7.
				Graph.this.mRenderer.setXLabels(10);
			}
		});
		// Button 30min handler
		lbutton = (Button) this.mView.findViewById(R.id.button30min);
		lbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Graph.this.graphTime = graphTimeAmounts.T30MIN;
				resetAxisMinMax();
				Graph.this.mRenderer.setXLabels(7);
			}
		});
		// Button 1hr handler
		lbutton = (Button) this.mView.findViewById(R.id.button1hr);
		lbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Graph.this.graphTime = graphTimeAmounts.T1HR;
				resetAxisMinMax();
				Graph.this.mRenderer.setXLabels(7);
			}
		});
		// Button 2hr handler
		lbutton = (Button) this.mView.findViewById(R.id.button2hr);
		lbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Graph.this.graphTime = graphTimeAmounts.T2HR;
				resetAxisMinMax();
				Graph.this.mRenderer.setXLabels(10);
			}
		});

		return this.mView;

	}


	/**
	 * Adds a line for the address, or only renames it if it is already graphed. An empty tag
	 * becomes a padded default: address 7 gives "Device   7", because %3d pads the number to three
	 * places.
	 */
	public void addGraphLine(int modBusAddress, String userTag) {
		if (userTag.equals("")) {
			userTag = String.format("Device %3d", modBusAddress);
		}
		int i = listGraphSeriestoModbus.indexOf(modBusAddress);

		if (i != -1) {
			TimeSeries tempSeries = (TimeSeries) this.mTemperatureSeries.getSeriesAt(i);
			String oldUserTag = tempSeries.getTitle();
			if (!oldUserTag.equals(userTag)) {
				tempSeries.setTitle(userTag);
			}
		} else {
			// The first line hides the no-graph message and the help image and moves the time
			// origin to now, so the x-axis begins when graphing began.
			if (listGraphSeriestoModbus.size() == 0) {
				tvNoGraph.setText("");
				tvNoGraph.setTextSize(getResources().getDimension(R.dimen.nograph_small));
				ivGraphHelp.setImageDrawable(null);
				this.graphStartDate = (GregorianCalendar) GregorianCalendar.getInstance();
			}
			listGraphSeriestoModbus.add(modBusAddress);
			TimeSeries tempSeries = new TimeSeries(userTag);
			this.mTemperatureSeries.addSeries(tempSeries);
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setLineWidth(2);
			// The address was just appended, so i is the new line's position. The modulo keeps
			// that position inside the colour table as the fallback colour.
			i = listGraphSeriestoModbus.indexOf(modBusAddress);
			i = i % this.graphColors.length;
			// A removed line frees its colour: the first colour no line has is taken, if any.
			for (int c = this.graphColors.length - 1; c >= 0; c--) {
				boolean used = false;
				for (int r = 0; r < this.mRenderer.getSeriesRendererCount(); r++)
					used |= this.mRenderer.getSeriesRendererAt(r).getColor() == Color.parseColor(this.graphColors[c]);
				// Counting down means the last free colour found is the lowest index. For example,
				// with colours 0, 1 and 2 in use and the line using 1 removed, the next new line
				// gets colour 1.
				if (!used) i = c;
			}
			renderer.setColor(Color.parseColor(this.graphColors[i]));
			this.mRenderer.addSeriesRenderer(renderer);
		}
		// Starts the axis task, so the new or renamed line is drawn after the axes are refitted.
		rePaintGraph();
	}

	/**
	 * Drops the address's line from all three parallel lists. An address that is not graphed
	 * changes none of them, but the empty-state check and repaint still run.
	 */
	public void removeGraphLine(int modBusAddress, String userTag) {
		int i = listGraphSeriestoModbus.indexOf(modBusAddress);

		if (i != -1) {
			// i is an int, so this removes by position, not by the Integer value.
			listGraphSeriestoModbus.remove(i); //Removes modBusAddress;
			// Held while the series goes, so that a background task walking the dataset never
			// sees it half removed.
			synchronized (this.mTemperatureSeries) {
				this.mTemperatureSeries.removeSeries(i);
				// The renderer is fetched by the same index as the series, so the renderer removed
				// is the one that drew the series just removed.
				SimpleSeriesRenderer renderer = this.mRenderer.getSeriesRendererAt(i);
				this.mRenderer.removeSeriesRenderer(renderer);
			}
			resetAxisMinMax();
		}
		// With no lines left, the large no-graph message and the help image return.
		if (listGraphSeriestoModbus.size() == 0) {
			tvNoGraph.setText(getResources().getString(R.string.no_graph_message));
			tvNoGraph.setTextSize(getResources().getDimension(R.dimen.nograph_big));
			ivGraphHelp.setImageDrawable(this.mView.getResources().getDrawable(this.mView.getResources().getIdentifier("@drawable/graph_help", "drawable", getActivity().getPackageName()), null));
		}
		rePaintGraph();
	}

	/**
	 * Starts the axis task only when at least one line is graphed.
	 */
	public void rePaintGraph() {
		if (listGraphSeriestoModbus.size() != 0) {
			resetAxisMinMax();
		}
	}

	public void resetAxisMinMax() {
        // Each call builds a new task, because an AsyncTask instance can be executed only once.
        new setGraphAxisTask().execute();
	}


    /**
     * Fits both axes to the chosen window and to the data inside it on a background thread, then
     * repaints the chart on the UI thread.
     */
    private class setGraphAxisTask extends AsyncTask<Void,Integer,Integer> {
        XYMultipleSeriesRenderer localRenderer;
        graphTimeAmounts localGraphTime;
        XYMultipleSeriesDataset localTemperatureSeries;
        GregorianCalendar localGraphStartDate;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread when the task starts, so the window and start
            // date are fixed for this run. A later button press, or a new start date assigned by
            // addGraphLine, does not change a task already running. The renderer and dataset are
            // the shared objects themselves.
            localRenderer = mRenderer;
            localGraphTime = graphTime;
            localTemperatureSeries = mTemperatureSeries;
            localGraphStartDate = graphStartDate;
        }

        @Override
        protected Integer doInBackground(Void...params) {
            GregorianCalendar x = (GregorianCalendar) GregorianCalendar.getInstance();

            // The start is the later of two times: now minus the window, and the graph start date.
            Date xStartDate = getStartTime(localGraphTime, localGraphStartDate);
            localRenderer.setXAxisMin(xStartDate.getTime());
            // x is moved to the start time, and getEndTime then adds the window to it in place.
            x.setTime(xStartDate);

            Date xStopDate = getEndTime(x, localGraphTime);
            localRenderer.setXAxisMax(xStopDate.getTime());

            switch (localGraphTime) {
                case T5MIN:
                    localRenderer.setXLabels(5);
                    break;
                case T15MIN:
                    localRenderer.setXLabels(5);
                    break;
                case T30MIN:
                    localRenderer.setXLabels(6);
                    break;
                case T1HR:
                    localRenderer.setXLabels(6);
                    break;
                case T2HR:
                    localRenderer.setXLabels(6);
                    break;
            }



            // Now handle y-axis

            Double localMinYvalue = java.lang.Double.MAX_VALUE;
            // Seeded so that any real value replaces them. If no point falls in the window, they
            // keep these seeds: the spread is then negative and the average 0, so the first branch
            // below gives an axis from -2 to 4.
            Double localMaxYvalue = -java.lang.Double.MAX_VALUE;

            // Need to iterate through all of the TimeSeries to find the values with minX < time < maxX
            // The dataset is held, so the UI thread can not remove a series in between.

            synchronized (localTemperatureSeries) {
                for (int i=0; i < localTemperatureSeries.getSeriesCount(); i++) {
                    TimeSeries tempSeries = (TimeSeries) localTemperatureSeries.getSeriesAt(i);
                    // Only points whose time lies within the window count toward the y range.
                    SortedMap<Double,Double> map = tempSeries.getRange(xStartDate.getTime(), xStopDate.getTime(), false);
                    Collection<Double> c = map.values();
                    Iterator<Double> itr = c.iterator();
                    while (itr.hasNext()) {
                        double tDouble = itr.next();
                        localMinYvalue = Math.min(tDouble, localMinYvalue);
                        localMaxYvalue = Math.max(tDouble, localMaxYvalue);
                    }
                }
            }

            // Now set y-axis
            Double averageY = (localMaxYvalue + localMinYvalue) / 2;
            // A spread under 5 gets a 6-unit axis from average - 2, or from the lowest value when
            // that is lower, rounded down. For example, 20.3 to 22.1 averages 21.2 and gives 19 to
            // 25, and 10.9 to 15.8 gives 10 to 16. A spread under 10 gets an 11-unit axis from
            // average - 4 in the same way. Wider data is padded by 1 on each side.
            if ((localMaxYvalue - localMinYvalue) < 5) {
                int lowerYvalueInt = (int) Math.floor(Math.min(averageY - 2, localMinYvalue));
                localRenderer.setYAxisMin(lowerYvalueInt);
                localRenderer.setYAxisMax(lowerYvalueInt + 6);
                localRenderer.setYLabels(5);
            } else if ((localMaxYvalue - localMinYvalue) < 10) {
                // Example: 12.0 to 19.0 averages 15.5, and 15.5 - 4 = 11.5 is below 12, so the
                // floor gives an axis from 11 to 22.
                int lowerYvalueInt = (int) Math.floor(Math.min(averageY - 4, localMinYvalue));
                localRenderer.setYAxisMin(lowerYvalueInt);
                localRenderer.setYAxisMax(lowerYvalueInt + 11);
                localRenderer.setYLabels(5);
            } else {
                // Example: 15.0 to 30.0 gives 14.0 to 31.0, unrounded. The y label count stays as
                // last set: 7 from onCreate, or 5 after a narrower fit.
                localRenderer.setYAxisMin(localMinYvalue - 1);
                localRenderer.setYAxisMax(localMaxYvalue + 1);
            }
            return (0);
        }

        /**
         * Example: with a 5 minute window and graphing started 2 minutes ago, the start date is
         * later and wins, so the axis runs from the start date to 3 minutes from now. Once more
         * than 5 minutes have passed, it runs from 5 minutes ago to now.
         */
        private Date getStartTime(graphTimeAmounts graphTime, GregorianCalendar mGraphStartDate) {
            int timeAmount;
            switch (graphTime) {
                case T5MIN:
                    timeAmount = -5;
                    break;
                case T15MIN:
                    timeAmount = -15;
                    break;
                case T30MIN:
                    timeAmount = -30;
                    break;
                case T1HR:
                    timeAmount = -60;
                    break;
                case T2HR:
                    timeAmount = -120;
                    break;
                default:
                    timeAmount = -5;
                    break;
            }




            GregorianCalendar x = (GregorianCalendar) GregorianCalendar.getInstance();
            x.add(GregorianCalendar.MINUTE, timeAmount);
            double earliestX = mGraphStartDate.getTimeInMillis();
            double timeMinusTimeAmount = x.getTimeInMillis();
            if (earliestX < timeMinusTimeAmount) {
                long startTimeMillis = (long) timeMinusTimeAmount;
                x.setTimeInMillis(startTimeMillis);
            } else {
                long startTimeMillis = (long) earliestX;
                x.setTimeInMillis(startTimeMillis);
            }
            Date xDate = x.getTime();
            return(xDate);
        }

        /**
         * Moves the caller's calendar forward by the window and returns the result; the calendar
         * passed in is changed.
         */
        private Date getEndTime(GregorianCalendar x, graphTimeAmounts graphTime) {

            switch (graphTime) {
                case T5MIN:
                    x.add(GregorianCalendar.MINUTE, 5);
                    break;
                case T15MIN:
                    x.add(GregorianCalendar.MINUTE, 15);
                    break;
                case T30MIN:

                    x.add(GregorianCalendar.MINUTE, 30);
                    break;
                case T1HR:

                    x.add(GregorianCalendar.MINUTE, 60);
                    break;
                case T2HR:

                    x.add(GregorianCalendar.MINUTE, 120);
                    break;
                default:
                    x.add(GregorianCalendar.MINUTE, 5);
                    break;
            }
            Date xDate = x.getTime();
            return(xDate);
        }
        @Override
        protected void onPostExecute(Integer result) { // When task is over

            // Runs on the UI thread after both axes are set, so the chart draws with the new
            // ranges.
            chartView.repaint();
        }
    }


	/**
	 * Appends a point stamped with the current time to the address's line. An address that is not
	 * graphed is ignored, and nothing is repainted here, so the point appears on the next repaint.
	 */
	public void updateGraphPoint(int modBusAddress, float currentTemp) {
		int i = listGraphSeriestoModbus.indexOf(modBusAddress);
		if (i != -1) {
			TimeSeries tempSeries = (TimeSeries) this.mTemperatureSeries.getSeriesAt(i);
			GregorianCalendar x = (GregorianCalendar) GregorianCalendar.getInstance();
			tempSeries.add(x.getTime(), currentTemp);
		}
	}

	/**
	 * True when the address currently has a line.
	 */
	public boolean isUnitGraphing(int modBusAddress) {
		return(listGraphSeriestoModbus.indexOf(modBusAddress) != -1);
	}
    /**
     * Each call starts a fresh trim task on the shared dataset.
     */
    public void trimGraphData() {
        FileLogger.appendLog(true, "Creating new trimDataTask");
        new trimGraphDataTask().execute(this.mTemperatureSeries);
    }

    /**
     * Removes points older than the retention limit from each series while holding the dataset
     * lock, then refits the axes.
     */
    private class trimGraphDataTask extends AsyncTask<XYMultipleSeriesDataset,Integer,String> {
        @Override
        protected String doInBackground(XYMultipleSeriesDataset...mMultipleTempSeries) {
            String returnString = "";
            if (mMultipleTempSeries.length > 0) {
                XYMultipleSeriesDataset mTempSeries = mMultipleTempSeries[0];
                GregorianCalendar xCurrentTime = (GregorianCalendar) GregorianCalendar.getInstance();
                // This is the same calendar object as xCurrentTime, so shifting it back by 7500
                // seconds turns the current time into the cutoff.
                GregorianCalendar xOldestTime = xCurrentTime;
                xOldestTime.add(Calendar.SECOND, -MAXIMUM_SECONDS_RETAIN);
                Date xOldestDate = xOldestTime.getTime();
                // Held like the axis task holds it, so no series goes while this walks them.
                synchronized (mTempSeries) {
                    for (int i=0; i<mTempSeries.getSeriesCount(); i++) {
                        TimeSeries tempSeries = (TimeSeries)mTempSeries.getSeriesAt(i);
                        Double minXdouble = tempSeries.getMinX();
                        // Only a series whose oldest point is before the cutoff needs trimming.
                        if (minXdouble < xOldestDate.getTime()) {
                            int indexMinX = tempSeries.getIndexForKey(minXdouble);
                            int indexOldestX = indexMinX;
                            boolean found = false;
                            // Scans forward while points are older than the cutoff, so
                            // indexOldestX ends on the last old point. Example: with points from
                            // 130, 126 and 2 minutes ago and a cutoff of 125 minutes ago, indices
                            // 0 and 1 are old, so indexOldestX is 1.
                            for (int j = indexMinX;
                                 (j < tempSeries.getItemCount()) & (found == false);
                                 j++) {
                                if (tempSeries.getX(j) < xOldestDate.getTime()) {
                                    indexOldestX = j;
                                } else {
                                    found = true;
                                }
                            }
                            // We should be at the oldest time to retain
                            // Iterate through the list backwards and delete anything time older
                            for (int j = indexOldestX; j >= indexMinX; j--) {
                                tempSeries.remove(j);
                            }
                        }
                    }
                }
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String resultString) {
            // this should reset the graph axis
            resetAxisMinMax();
        }
    }


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
