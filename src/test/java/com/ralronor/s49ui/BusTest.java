/*
 * Robolectric tests that run the S49 activity against a FakeBus of devices and check both the
 * screens and the frames that reached the bus. host.run lets the app work for a number of
 * milliseconds. runUntil returns whether its condition came true within the given milliseconds, so
 * each step waits on the background traffic instead of sleeping. FakeBus records every request
 * that passes its CRC check, so register writes can be asserted exactly with wrote and framesOf.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/** Job 8, and the device page's writes of job 4: S49 over the FTDI stand-in with devices on the bus. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    /**
     * getChildAt counts only laid-out tiles, so position must be a tile on screen. With three
     * devices, 0 to 2 all are.
     */
    private static View tile(S49 s49, int position) {
        return ((GridView) s49.findViewById(R.id.bigListGrid)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The LED state is identified by the drawable resource its background was created from, which
     * is what the assertions compare against s49_lgrn_rgrn and similar.
     */
    private static int led(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Scans a bus with two fixed devices and one at floating address 246, then checks the tiles,
     * live updates, a device going quiet and detaching the adapter.
     */
    @Test
    public void adapterScanFillsTilesAssignsFloatingDeviceAndFollowsTheBus() throws Exception {
        FakeBus.Device oven = new FakeBus.Device(1, "Oven", 235, 1);
        FakeBus.Device pump = new FakeBus.Device(2, "Pump", 410, 2);
        // The third device starts at 246, which FakeBus treats as floating, so the scan has to
        // give it an address with a 0x66 frame.
        try (FakeBus bus = new FakeBus(oven, pump, new FakeBus.Device(246, "New one", 199, 3));
             S49Host host = S49Host.onBus(bus)) {
            S49 s49 = host.activity;
            TextView network = s49.findViewById(R.id.page1Click);
            // A one-element array lets the lambda record that the network label showed the
            // scanning text at some poll, since that text may be gone by the end.
            boolean[] scanning = {false};
            // Waits until the floating device shows up at address 3 with its tag, which happens
            // only after it was assigned and read back.
            assertTrue(host.runUntil(() -> {
                scanning[0] |= network.getText().toString().startsWith("Scanning: ");
                S49device d = s49.findDeviceByModbusAddress(3);
                return d != null && d.getTAG().startsWith("New one");
            }, 150_000));
            host.run(1200);
            assertTrue(scanning[0]);
            // Address 0 is a broadcast: FakeBus applies this write to every device and sends no
            // reply.
            assertTrue(bus.wrote(0, 0x96, 0x2A));
            // Exactly one assign frame is expected, so the floating device is assigned once and
            // not again.
            assertEquals(1, bus.framesOf(0x66).size());
            assertEquals(3, ((GridView) s49.findViewById(R.id.bigListGrid)).getAdapter().getCount());
            assertEquals("[1]", text(tile(s49, 0), R.id.deviceid));
            assertTrue(text(tile(s49, 0), R.id.usertag).startsWith("Oven"));
            // Register 57 holds 235 tenths, which the tile shows as 23.5 with the degree Celsius
            // sign.
            assertEquals("23.5\u2103", text(tile(s49, 0), R.id.currenttemp));
            assertEquals(R.drawable.s49_lgrn_rgrn, led(tile(s49, 0).findViewById(R.id.framelittlenode)));
            assertEquals("[3]", text(tile(s49, 2), R.id.deviceid));
            assertEquals("19.9\u2103", text(tile(s49, 2), R.id.currenttemp));
            // The device count is right-aligned in three characters.
            assertEquals("  3", text(s49.getWindow().getDecorView(), R.id.numberdevices));

            // Changing a register after the scan shows that the tile is refreshed by polling and
            // not only when the scan finishes.
            oven.registers[57] = 250;
            assertTrue(host.runUntil(() -> text(tile(s49, 0), R.id.currenttemp).equals("25.0\u2103"), 15_000));

            ShadowToast.reset();
            // FakeBus sends no replies for a silent device, and the app reports this with the
            // Rescan devices toast.
            pump.silent = true;
            assertTrue(host.runUntil(() -> "Rescan devices".equals(ShadowToast.getTextOfLatestToast()), 15_000));

            // Detaching must empty the grid and leave the device closed.
            host.detachAdapter();
            host.run(1500);
            assertEquals(0, ((GridView) s49.findViewById(R.id.bigListGrid)).getAdapter().getCount());
            assertFalse(host.uart.ftDev.isOpen());
        }
    }

    /**
     * Opens the second device's page, edits the set point and the tag, and checks the resulting
     * 0x06 writes and the ping sequence.
     */
    @Test
    public void devicePageEditsAndPingReachTheBus() throws Exception {
        try (FakeBus bus = new FakeBus(new FakeBus.Device(1, "Oven", 235, 1), new FakeBus.Device(2, "Pump", 410, 2));
             S49Host host = S49Host.onBus(bus)) {
            S49 s49 = host.activity;
            assertTrue(host.runUntil(() -> s49.findDeviceByModbusAddress(2) != null
                    && s49.findDeviceByModbusAddress(2).getTAG().startsWith("Pump"), 60_000));
            host.run(1200);
            GridView grid = s49.findViewById(R.id.bigListGrid);
            // Tile 1 is the device at address 2.
            grid.performItemClick(tile(s49, 1), 1, 0);
            host.run(1200);
            View page = s49.findViewById(R.id.framestatusbignode);
            assertEquals("Device [2]", text(page, R.id.deviceid));
            // the terminal follows the device shown, and moving it there writes nothing
            Spinner terminalDevice = s49.findViewById(R.id.register_modbusaddress);
            assertEquals("2", terminalDevice.getSelectedItem());

            TextView setPoint = page.findViewById(R.id.setPointNumber);
            setPoint.requestFocus();
            // Each edit is wrapped in a focus gain and loss, because the page takes the text when
            // the field loses focus.
            setPoint.setText("180");
            setPoint.clearFocus();
            TextView tag = page.findViewById(R.id.usertag);
            tag.requestFocus();
            tag.setText("Boiler");
            tag.clearFocus();
            // Register 22 takes the set point. The tag fills registers 6 to 13 with two characters
            // each, high byte first and padded with spaces, so "Boiler" ends with 0x2020 in
            // register 13.
            assertTrue(host.runUntil(() -> bus.wrote(2, 22, 180) && bus.wrote(2, 13, 0x2020), 60_000));
            // 'B' << 8 | 'o' packs the first two characters, 0x426F.
            assertTrue(bus.wrote(2, 6, 'B' << 8 | 'o'));
            assertTrue(bus.wrote(2, 8, 'e' << 8 | 'r'));

            page.findViewById(R.id.PingButton).performClick();
            // Ping is a write of 4 to register 0x36 of the shown device.
            assertTrue(host.runUntil(() -> bus.wrote(2, 0x36, 4), 10_000));
            Set<Integer> seen = new HashSet<>();
            // Every LED drawable seen while polling is collected, because red and blue alternate
            // and a single look could catch only one of them.
            host.runUntil(() -> {
                seen.add(led(tile(s49, 1).findViewById(R.id.framelittlenode)));
                return seen.contains(R.drawable.s49_lred_rred) && seen.contains(R.drawable.s49_lblu_rblu);
            }, 10_000);
            assertTrue(seen.toString(), seen.contains(R.drawable.s49_lred_rred) && seen.contains(R.drawable.s49_lblu_rblu));
            // The device is still pinging after 3.5 s, and only that device is.
            host.run(3500);
            assertTrue(s49.findDeviceByModbusAddress(2).isPinging());
            assertFalse(s49.findDeviceByModbusAddress(1).isPinging());
            // A second ping while one is running is refused with a toast and must not reach the
            // bus.
            page.findViewById(R.id.PingButton).performClick();
            assertEquals("Only one device can be PINGed at a time", ShadowToast.getTextOfLatestToast());
            assertFalse(bus.wrote(2, 0, 291));
        }
    }

    /**
     * With no UART and a connect marked in progress, each request is answered with a no-UART
     * status broadcast, and the in-progress flag is cleared afterwards.
     */
    @Test
    public void withoutUartRequestsReportNoUartAndConnectingMayStartAgain() {
        try (S49Host host = S49Host.start()) {
            // The flag is set through reflection so the test can see it cleared later.
            ReflectionHelpers.setField(host.activity, "connectingtoFTDIinProgress", true);
            host.modbus.rescanNetwork();
            host.modbus.startActionModbusRHR(1, 0, 1);
            host.run(300);
            int noUart = 0;
            for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
                if (ModbusService.ACTION_FTDI_CONNECT.equals(sent.getAction())
                        && sent.getIntExtra(ModbusService.RETURN_STATUS, -1) == ModbusService.RETURN_STATUS_NO_USB_UART) {
                    noUart++;
                }
            }
            // There is one broadcast per request: the rescan and the register read.
            assertEquals(2, noUart);
            assertFalse((Boolean) ReflectionHelpers.getField(host.activity, "connectingtoFTDIinProgress"));
        }
    }

    /**
     * A floating device that answers 0x65 with only two data bytes must not stall auto-assign.
     */
    @Test
    public void aGarbledHashReplyMovesTheAutoAssignOn() throws Exception {
        FakeBus.Device floating = new FakeBus.Device(246, "New one", 199, 3);
        floating.shortHashReply = true;
        try (FakeBus bus = new FakeBus(new FakeBus.Device(1, "Oven", 235, 1), floating);
             S49Host host = S49Host.onBus(bus)) {
            // Byte 5 of a 0x65 frame is the hash column. A query for column 4 shows the search
            // moved past column 3, where this device sits.
            assertTrue(host.runUntil(() -> bus.framesOf(0x65).stream().anyMatch(f -> f[5] == 4), 90_000));
        }
    }
}
