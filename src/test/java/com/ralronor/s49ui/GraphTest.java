/*
 * Robolectric tests of the graph page with the app in demo mode. Setup starts the host, enters
 * demo mode and finds the Graph fragment, then the tests read its dataset and renderer through
 * reflection. Lines are added either through the long-press dialogs on the device grid or by
 * calling addGraphLine directly. repaint redraws before the axes are read.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/** Job 5: the graph page, in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    private static final long MINUTE = 60_000;
    private S49Host host;
    private S49 s49;
    private Graph graph;

    @Before
    public void start() {
        host = S49Host.start();
        s49 = host.activity;
        host.enterDemoMode();
        // Graph is a child fragment of StatusGraph under the tag "Graph", so it is looked up
        // through that fragment's child manager. graph stays null if no StatusGraph is attached.
        for (Fragment f : s49.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatusGraph) {
                graph = (Graph) f.getChildFragmentManager().findFragmentByTag("Graph");
            }
        }
    }

    @After
    public void stop() {
        host.close();
    }

    private XYMultipleSeriesDataset lines() {
        return ReflectionHelpers.getField(graph, "mTemperatureSeries");
    }

    private XYMultipleSeriesRenderer renderer() {
        return ReflectionHelpers.getField(graph, "mRenderer");
    }

    private void longPressTile(int position) {
        GridView grid = s49.findViewById(R.id.bigListGrid);
        // Calls the grid's long-click listener directly with the tile at that position and id 0,
        // then waits 300 ms so the dialog can appear.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        host.run(300);
    }

    /**
     * The message is read before the button is pressed, because the click closes the dialog.
     */
    private String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.run(300);
        return message;
    }

    private void repaint() {
        graph.rePaintGraph();
        host.run(500);
    }

    @Test
    public void addFeedWindowAndRemoveALine() {
        longPressTile(0);
        // An ungraphed tile offers to add itself, and the positive button adds one line titled
        // from the device tag.
        assertEquals("Add node to Graph?", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, lines().getSeriesCount());
        assertTrue(lines().getSeriesAt(0).getTitle().startsWith("Foreline #1"));
        TextView help = s49.findViewById(R.id.graph_text);
        assertEquals("", help.getText().toString());
        // Once a line exists, the help text and the help image are cleared.
        assertNull(((ImageView) s49.findViewById(R.id.graphHelp)).getDrawable());
        host.run(1200);
        GridView grid = s49.findViewById(R.id.bigListGrid);
        // A graphed tile's temperature gets a bordered background.
        assertEquals(R.drawable.roundedge_rectangle_border,
                shadowOf(grid.getChildAt(0).findViewById(R.id.currenttemp).getBackground()).getCreatedFromResId());

        host.run(7000);
        TimeSeries line = lines().getSeriesAt(0);
        assertTrue(line.getItemCount() >= 2);
        for (int i = 0; i < line.getItemCount(); i++) {
            // Demo readings for this device stay within 1 of 132.
            assertTrue(Math.abs(line.getY(i) - 132) <= 1);
        }

        s49.findViewById(R.id.button1hr).performClick();
        host.run(500);
        // The window width is checked as the axis maximum minus the minimum in milliseconds, with
        // 1 ms tolerance.
        assertEquals(60 * MINUTE, renderer().getXAxisMax() - renderer().getXAxisMin(), 1);
        s49.findViewById(R.id.button15min).performClick();
        host.run(500);
        assertEquals(15 * MINUTE, renderer().getXAxisMax() - renderer().getXAxisMin(), 1);

        longPressTile(0);
        // A long press on a graphed tile shows the stop-graphing dialog, and Cancel keeps the line
        // and the graphing flag.
        assertEquals("Node is being graphed. Stop graphing it?", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, lines().getSeriesCount());
        assertTrue(s49.findDeviceByModbusAddress(1).isGraphing());

        longPressTile(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Stop removes the last line, which brings back the help text and image.
        assertEquals(0, lines().getSeriesCount());
        assertEquals(s49.getString(R.string.no_graph_message), help.getText().toString());
        assertTrue(((ImageView) s49.findViewById(R.id.graphHelp)).getDrawable() != null);
    }

    /**
     * Points 130 and 126 minutes old are dropped, while those at 120 minutes and now are kept, so
     * the first kept point has y = 3.
     */
    @Test
    public void trimDropsPointsOlderThan125Minutes() {
        graph.addGraphLine(5, "Demo 1");
        TimeSeries line = lines().getSeriesAt(0);
        long now = System.currentTimeMillis();
        line.add(new Date(now - 130 * MINUTE), 1);
        line.add(new Date(now - 126 * MINUTE), 2);
        line.add(new Date(now - 120 * MINUTE), 3);
        line.add(new Date(now), 4);
        graph.trimGraphData();
        host.run(500);
        assertEquals(2, line.getItemCount());
        assertEquals(3, line.getY(0), 0);
    }

    @Test
    public void yRangeFollowsThePointsInTheWindow() {
        graph.addGraphLine(5, "");
        // An empty name gives "Device" followed by the address right-aligned in three characters.
        assertEquals("Device   5", lines().getSeriesAt(0).getTitle());
        TimeSeries line = lines().getSeriesAt(0);
        long now = System.currentTimeMillis();
        // This point, 10 minutes back, lies outside the shown window and does not widen the range
        // below.
        line.add(new Date(now - 10 * MINUTE), 100);
        line.add(new Date(now), 20.3);
        line.add(new Date(now + 1), 22.1);
        repaint();
        // With 20.3 and 22.1 visible, the axis must run from 19 to 25.
        assertEquals(19, renderer().getYAxisMin(), 0);
        assertEquals(25, renderer().getYAxisMax(), 0);

        line.add(new Date(now + 2), 28);
        repaint();
        // Adding 28 moves the axis to 20–31, and adding 40 below moves it to 19.3–41.
        assertEquals(20, renderer().getYAxisMin(), 0);
        assertEquals(31, renderer().getYAxisMax(), 0);

        line.add(new Date(now + 3), 40);
        repaint();
        assertEquals(19.3, renderer().getYAxisMin(), 1e-9);
        assertEquals(41, renderer().getYAxisMax(), 0);

        // the axis never starts above the lowest point
        graph.removeGraphLine(5, "");
        // A fresh line on another device starts a new range from its own points.
        graph.addGraphLine(6, "");
        line = lines().getSeriesAt(0);
        now = System.currentTimeMillis();
        line.add(new Date(now), 10.9);
        line.add(new Date(now + 1), 15.8);
        repaint();
        assertEquals(10, renderer().getYAxisMin(), 0);
        assertEquals(16, renderer().getYAxisMax(), 0);
        line.add(new Date(now + 2), 20.4);
        repaint();
        // Adding a higher point leaves the minimum at 10, and only the maximum grows to 21.
        assertEquals(10, renderer().getYAxisMin(), 0);
        assertEquals(21, renderer().getYAxisMax(), 0);
    }
}
