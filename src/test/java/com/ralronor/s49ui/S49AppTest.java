/*
 * Drives the S49 activity end to end under Robolectric through S49Host, which before each test
 * resets the process statics, starts and binds both services and sets up the activity, and after
 * each test stops the Modbus worker, the adapter and the activity. Tests advance the main looper
 * in step with real time through host.run or host.runUntil so posted work and timers fire, then
 * click views and read back the pager position, grid adapter counts, view text and the resource
 * each background was created from. Most checks rest on the 24 demo devices that
 * host.enterDemoMode loads, since no adapter is attached unless d2xx.port is set.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 1, 2, 3, 4, 9, 10 and 11 of S49, through S49 as its host starts it, with no adapter. */
@RunWith(RobolectricTestRunner.class)
public class S49AppTest {
    /**
     * A new host per test, so no test sees services, threads or statics left by another.
     */
    private S49Host host;
    private S49 s49;

    /**
     * S49Host's constructor clears the static ModbusService and S49 fields before anything starts,
     * so the order of tests does not matter.
     */
    @Before
    public void start() {
        host = S49Host.start();
        s49 = host.activity;
    }

    /**
     * Stops the Modbus executor and the adapter before the next test, so no worker thread keeps
     * touching views of a finished activity.
     */
    @After
    public void stop() {
        host.close();
    }

    private ViewPager pager() {
        return s49.findViewById(R.id.container);
    }

    private GridView grid() {
        return s49.findViewById(R.id.bigListGrid);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records which drawable resource a background was inflated from, so tile and page
     * states are compared by resource id rather than by pixels.
     */
    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsPanelPagesDrawerAndNoUsbMessage() {
        // 1500 ms lets the start-up USB check finish and post its toast and network message.
        host.run(1500);
        assertTrue(s49.getSupportActionBar().isShowing());
        // Pages, drawer entries and dots all count 5: one of each per page.
        assertEquals(5, pager().getAdapter().getCount());
        ListView drawer = s49.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Firmware Update", ((DrawerItem) drawer.getAdapter().getItem(4)).getItemName());
        assertEquals(5, ((LinearLayout) s49.findViewById(R.id.dots)).getChildCount());
        // With no adapter the network field on the panel reports the missing adapter instead of a
        // network.
        assertEquals("No USB adapter connected", text(s49.getWindow().getDecorView(), R.id.page1Click));
        assertEquals("No USB FTDI devices found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoModeFillsListAndPanelCounts() {
        host.enterDemoMode();
        assertEquals("Enter demo mode", ShadowToast.getTextOfLatestToast());
        // No wait is needed here: enterDemoMode returns only once the grid holds 24 devices.
        assertEquals(24, grid().getAdapter().getCount());
        // 3500 ms lets the panel counters refresh; counts are right-aligned to three characters,
        // so 24 reads " 24" and 2 reads "  2".
        host.run(3500);
        View panel = s49.getWindow().getDecorView();
        assertEquals(" 24", text(panel, R.id.numberdevices));
        assertEquals("  2", text(panel, R.id.numberalerts));
        assertEquals("  8", text(panel, R.id.numberalarms));
    }

    @Test
    public void tilesShowDevicesAndPanelFiltersSelectThem() {
        host.enterDemoMode();
        View first = grid().getChildAt(0);
        assertEquals("[1]", text(first, R.id.deviceid));
        assertTrue(text(first, R.id.usertag).startsWith("Foreline #1"));
        assertEquals("130.0\u2103", text(first, R.id.currenttemp));
        // Device 1 is drawn green/green and the eighth tile (index 7) red/off.
        assertEquals(R.drawable.s49_lgrn_rgrn, resId(first.findViewById(R.id.framelittlenode)));
        assertEquals(R.drawable.s49_lred_roff, resId(grid().getChildAt(7).findViewById(R.id.framelittlenode)));
        // The fade overlay stays hidden until the device is waiting on a reply.
        assertEquals(View.GONE, first.findViewById(R.id.fadeViewLittleNode).getVisibility());

        // Marking device 1 pending and running 1200 ms lets the grid redraw and show the overlay.
        s49.findDeviceByModbusAddress(1).setPending(true);
        host.run(1200);
        assertEquals(View.VISIBLE, grid().getChildAt(0).findViewById(R.id.fadeViewLittleNode).getVisibility());

        // Starting on page 2 shows that a panel filter click also brings the pager back to the
        // list page.
        pager().setCurrentItem(2);
        s49.findViewById(R.id.alerts).performClick();
        host.run(200);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(2, grid().getAdapter().getCount());
        // The two alert devices are listed with device 8 first.
        assertEquals(8, ((S49device) grid().getAdapter().getItem(0)).getMDA());
        s49.findViewById(R.id.alarms).performClick();
        host.run(200);
        assertEquals(8, grid().getAdapter().getCount());
        // A short click on the Devices label drops the filter and lists all 24; a long click is
        // what enters demo mode.
        s49.findViewById(R.id.deviceLabel).performClick();
        host.run(200);
        assertEquals(24, grid().getAdapter().getCount());
    }

    @Test
    public void tappingTileShowsItOnDevicePage() {
        host.enterDemoMode();
        // Position 2 is the third tile, device [3].
        grid().performItemClick(grid().getChildAt(2), 2, 0);
        host.run(1200);
        assertEquals(1, pager().getCurrentItem());
        View page = s49.findViewById(R.id.framestatusbignode);
        assertEquals("Device [3]", text(page, R.id.deviceid));
        assertTrue(text(page, R.id.usertag).startsWith("Foreline #3"));
        // The device page puts a space before the unit, unlike the tile's "130.0℃".
        assertEquals("148.0 \u2103", text(page, R.id.CurrentTemp));
        assertEquals("150.0 \u2103", text(page, R.id.setPointNumber));
        assertEquals("\u0394 20.0 \u2103", text(page, R.id.LTANumber));
        assertEquals("\u0394 20.0 \u2103", text(page, R.id.HTANumber));
        assertEquals(R.drawable.s49_lgrn_rgrn, resId(page.findViewById(R.id.bignodeimage)));

        // a value that is no number is refused, a comma reads as the decimal point, and Done
        // hides the keyboard with no field left focused
        TextView setPoint = page.findViewById(R.id.setPointNumber);
        // Each field is checked when it loses focus, so every edit ends with clearFocus.
        edit(setPoint, "abc");
        assertEquals("The value 'abc' must be a number", ShadowToast.getTextOfLatestToast());
        edit(page.findViewById(R.id.HTANumber), "x");
        assertEquals("The value 'x' must be a number", ShadowToast.getTextOfLatestToast());
        // "3,4" is read as 3.4 and LTA then reads back as 3, while the refused entries leave the
        // set point at 150 and HTA at 20.
        edit(page.findViewById(R.id.LTANumber), "3,4");
        S49device third = s49.findDeviceByModbusAddress(3);
        assertEquals(150, third.getCST());
        assertEquals(20, third.getHTA());
        assertEquals(3, third.getLTA());
        // Done is sent while the field holds focus, so losing it proves the action cleared focus.
        setPoint.requestFocus();
        setPoint.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(setPoint.hasFocus());

        // the marquee keeps its text through two pauses in a row
        TextView marquee = page.findViewById(R.id.marqueetextview);
        String shown = marquee.getText().toString();
        assertFalse(shown.isEmpty());
        // Two pause/resume cycles in a row must not blank the marquee text.
        host.controller.pause().resume().pause().resume();
        assertEquals(shown, marquee.getText().toString());
    }

    private static void edit(TextView field, String value) {
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    @Test
    public void recreatedActivityFindsItsPagesAndLetsGoOfTheOld() {
        // Recreating with the pager on page 2 checks that the new instance finds the fragments the
        // framework restores.
        pager().setCurrentItem(2);
        host.controller.recreate();
        S49 again = host.controller.get();
        // After 2500 ms exactly one unbound connection means the old activity released its service
        // binding.
        host.run(2500);
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // The alerts click goes to the new instance's view and must move the new pager, not the
        // old one.
        again.findViewById(R.id.alerts).performClick();
        host.run(300);
        assertEquals(0, ((ViewPager) again.findViewById(R.id.container)).getCurrentItem());
        // Counts the grid fragments held under every StatusBigList; exactly 1 means the restored
        // list was not added a second time.
        int lists = 0;
        for (Fragment f : again.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatusBigList) {
                lists += f.getChildFragmentManager().getFragments().size();
            }
        }
        assertEquals(1, lists);
    }

    @Test
    public void drawerPageLinksAndBackNavigate() {
        ListView drawer = s49.findViewById(R.id.left_drawer);
        // Drawer entry 2 moves the pager to page 2, and the title and selected dot follow.
        drawer.performItemClick(drawer.getChildAt(2), 2, 0);
        host.run(200);
        assertEquals(2, pager().getCurrentItem());
        assertEquals("S49 Graph", s49.getTitle().toString());
        ImageView dot = (ImageView) ((LinearLayout) s49.findViewById(R.id.dots)).getChildAt(2);
        assertEquals(R.drawable.pager_dot_selected, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // The panel's page links jump straight to a page: page4Click to index 3, page1Click back
        // to index 0.
        s49.findViewById(R.id.page4Click).performClick();
        host.run(200);
        assertEquals(3, pager().getCurrentItem());
        s49.findViewById(R.id.page1Click).performClick();
        host.run(200);
        assertEquals(0, pager().getCurrentItem());

        // Back steps one page down while not on the first page, so 2 goes to 1; the second press
        // does not finish the activity and the third does.
        pager().setCurrentItem(2);
        s49.onBackPressed();
        assertEquals(1, pager().getCurrentItem());
        assertEquals("S49 Single", s49.getTitle().toString());
        s49.onBackPressed();
        assertFalse(s49.isFinishing());
        s49.onBackPressed();
        assertTrue(s49.isFinishing());
    }

    @Test
    public void panelShowsAboutOpensSiteAndFetchesManual() throws Exception {
        // The about text is read from the dialog's standard message view.
        s49.findViewById(R.id.aboutClick).performClick();
        host.run(200);
        String about = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
        assertTrue(about, about.contains("VERSION: 2.0.0.8") && about.contains("Release Date: September 3, 2019"));

        s49.findViewById(R.id.logo).performClick();
        Intent site = shadowOf(s49).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://localhost/", site.getDataString());

        // Tapping the manual link queues exactly one download for the manual file.
        s49.findViewById(R.id.userManualClick).performClick();
        DownloadManager downloads = (DownloadManager) s49.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://localhost/S49_UserManual.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // Writes a one-byte file where the download lands, so the completion broadcast finds a
        // file to open.
        Files.write(new File(s49.getExternalFilesDir(null), "S49_UserManual.pdf").toPath(), new byte[] {'%'});
        // On the completion broadcast the app starts a viewer for the downloaded file as
        // application/pdf.
        s49.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        host.run(200);
        Intent viewer = shadowOf(s49).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getDataString().endsWith("S49_UserManual.pdf"));
    }

    @Test
    public void logFileIsWritten() throws Exception {
        // 500 ms lets onResume be logged; flush pushes buffered lines to the file before it is
        // read.
        host.run(500);
        FileLogger.flush();
        File log = new File(s49.getFilesDir(), "S49log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // "I/" marks an info-level line.
        assertTrue(text.contains("I/") && text.contains("onResume"));
    }
}
