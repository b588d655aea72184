/*
 * Drives the Advanced Access terminal page through an S49Host, first against a FakeBus holding two
 * devices, then in demo mode. Each test unlocks the page and then uses the helpers to act as a
 * user would. It checks what reaches the bus, what the fields show and which toasts appear,
 * waiting through host.run and host.runUntil between steps.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the Advanced Access terminal. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    /**
     * Switches to the fourth page, unlocks it and returns the terminal frame, which later lookups
     * are scoped to; the GONE check stops the test here if the unlock string no longer hides the
     * lock.
     */
    private static View open(S49Host host) {
        host.activity.findViewById(R.id.page4Click).performClick();
        host.run(300);
        TextView lock = host.activity.findViewById(R.id.terminal_locked);
        edit(host, lock, host.activity.getString(R.string.advanced_access_unlock_string));
        assertEquals(View.GONE, lock.getVisibility());
        return host.activity.findViewById(R.id.framestatusterminal);
    }

    private static void edit(S49Host host, TextView field, String value) {
        // Focus, new text, then leaving the field, as typing would; requestFocus must return true,
        // so a field that cannot take focus fails here instead of quietly taking the text.
        assertTrue(field.requestFocus());
        field.setText(value);
        field.clearFocus();
        host.run(100);
    }

    private static void select(S49Host host, View page, int spinner, int position) {
        ((Spinner) page.findViewById(spinner)).setSelection(position);
        host.run(300);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void selectEditAndBroadcastReachTheBus() throws Exception {
        FakeBus.Device pump = new FakeBus.Device(2, "Pump", 410, 2);
        // Register 27 set to 3 comes back as "PID" in the CMS spinner and is written back
        // unchanged; 133 and 134 show up as the two ADC counts.
        pump.registers[27] = 3;
        pump.registers[133] = 111;
        pump.registers[134] = 222;
        try (FakeBus bus = new FakeBus(new FakeBus.Device(1, "Oven", 235, 1), pump);
             S49Host host = S49Host.onBus(bus)) {
            host.awaitScan();
            View page = open(host);
            // with no device chosen an edit goes nowhere
            edit(host, (TextView) page.findViewById(R.id.HTA_reg_value), "30");
            select(host, page, R.id.register_modbusaddress, 2);
            assertEquals(2, ((Spinner) page.findViewById(R.id.reg_usertag_value)).getSelectedItemPosition());
            assertTrue(host.runUntil(() -> text(page, R.id.output_text).contains("Register inputs now set to edit mode: 1"), 15_000));
            // The 291 written to register 0 is 0x123, the value PSWW then shows; the second test
            // types the same 123 to reach edit mode 1.
            assertTrue(bus.wrote(2, 0, 291));
            assertEquals("2", text(page, R.id.MDA_reg_value));
            assertEquals("41.0\u00b0", text(page, R.id.TADJ2_reg_value));
            assertEquals("0x123", text(page, R.id.PSWW_reg_value));
            assertEquals("111", text(page, R.id.ADC1_TS_CNT_reg_value));
            assertEquals("222", text(page, R.id.ADC2_TS_CNT_reg_value));
            assertEquals("PID", ((Spinner) page.findViewById(R.id.CMS_reg_value)).getSelectedItem());
            // The CMS value goes out to register 27 only; register 25 must not receive it.
            assertTrue(host.runUntil(() -> bus.wrote(2, 27, 3), 5_000));
            assertFalse(bus.wrote(2, 25, 3));

            // SLA is disabled before edit mode 1 (see the second test), and once enabled its value
            // goes to register 23.
            TextView sla = page.findViewById(R.id.SLA_reg_value);
            assertTrue(sla.isEnabled());
            edit(host, sla, "100");
            assertTrue(host.runUntil(() -> bus.wrote(2, 23, 100), 10_000));

            // After the reset the counter must drop below this number, even though the broadcast
            // and polling keep adding to it.
            int sentBefore = Integer.parseInt(text(page, R.id.sent_stat_value));
            assertTrue(sentBefore > 0);
            page.findViewById(R.id.reset_stat).performClick();
            // Position 3 is register 24 (HTA); the write must go to bus address 0, and device 1
            // must get no write of its own.
            select(host, page, R.id.broadcast_reg_value, 3);
            ((TextView) page.findViewById(R.id.broadcast_value)).setText("30");
            page.findViewById(R.id.broadcast_send).performClick();
            assertTrue(host.runUntil(() -> bus.wrote(0, 24, 30), 10_000));
            assertTrue(text(page, R.id.output_text).contains("Broadcast to register: 24 (HTA)  value: 30"));
            assertTrue(host.runUntil(() -> Integer.parseInt(text(page, R.id.sent_stat_value)) < sentBefore, 10_000));
            assertFalse(bus.wrote(1, 24, 30));
        }
    }

    @Test
    public void editModesAndRangesDecideWhatIsSent() {
        try (S49Host host = S49Host.start()) {
            host.enterDemoMode();
            View page = open(host);
            select(host, page, R.id.register_modbusaddress, 1);
            host.run(3500);
            TextView sla = page.findViewById(R.id.SLA_reg_value);
            TextView kp = page.findViewById(R.id.KP_reg_value);
            // Before any PSWW entry only HTA of these three is editable; 123 then opens SLA, 549
            // opens KP, and FWV stays read-only throughout.
            assertTrue(((TextView) page.findViewById(R.id.HTA_reg_value)).isEnabled());
            assertFalse(sla.isEnabled());
            assertFalse(page.findViewById(R.id.FWV_reg_value).isEnabled());

            edit(host, (TextView) page.findViewById(R.id.PSWW_reg_value), "123");
            host.run(3500);
            assertTrue(text(page, R.id.output_text).contains("Register inputs now set to edit mode: 1"));
            assertTrue(sla.isEnabled());
            assertFalse(kp.isEnabled());
            edit(host, (TextView) page.findViewById(R.id.PSWW_reg_value), "549");
            host.run(3500);
            assertTrue(kp.isEnabled());
            assertFalse(page.findViewById(R.id.FWV_reg_value).isEnabled());

            edit(host, (TextView) page.findViewById(R.id.HTA_reg_value), "150");
            // The toast reads min < value < max, so HTA's range is 5 to 99; CST reports a max of 0
            // when edited here but 1000 on the broadcast path.
            assertEquals("Invalid HTA value(5 < 150 < 99)", ShadowToast.getTextOfLatestToast());
            edit(host, (TextView) page.findViewById(R.id.HTA_reg_value), "abc");
            assertEquals("The value 'abc' must be a number", ShadowToast.getTextOfLatestToast());
            edit(host, (TextView) page.findViewById(R.id.CST_reg_value), "100");
            assertEquals("Invalid CST value(0 < 100 < 0)", ShadowToast.getTextOfLatestToast());

            // Broadcast needs a register chosen, then a value, then a number in range.
            page.findViewById(R.id.broadcast_send).performClick();
            assertEquals("Please select a Register first", ShadowToast.getTextOfLatestToast());
            select(host, page, R.id.broadcast_reg_value, 1);
            page.findViewById(R.id.broadcast_send).performClick();
            assertEquals("Please Enter a value first", ShadowToast.getTextOfLatestToast());
            ((TextView) page.findViewById(R.id.broadcast_value)).setText("1500");
            page.findViewById(R.id.broadcast_send).performClick();
            assertEquals("Invalid CST value(0 < 1500 < 1000)", ShadowToast.getTextOfLatestToast());
            ((TextView) page.findViewById(R.id.broadcast_value)).setText("abc");
            page.findViewById(R.id.broadcast_send).performClick();
            assertEquals("The value 'abc' must be a number", ShadowToast.getTextOfLatestToast());

            // A long click on the output swaps the register area for the alert data; a second one
            // brings the registers back.
            page.findViewById(R.id.output_text).performLongClick();
            assertTrue(text(page, R.id.output_text).contains("--- HIGHEST PRIORITY ALERT DATA ---"));
            assertEquals(View.GONE, page.findViewById(R.id.registerScrollArea).getVisibility());
            page.findViewById(R.id.output_text).performLongClick();
            assertEquals(View.VISIBLE, page.findViewById(R.id.registerScrollArea).getVisibility());

            // a device that is gone: the spinners go back without writing to the one shown before
            select(host, page, R.id.register_modbusaddress, 6);
            host.run(3500);
            assertEquals("PID", ((Spinner) page.findViewById(R.id.CMS_reg_value)).getSelectedItem());
            // 99 matches no device: the CMS spinner resets to 0 while device 6 keeps CMS 3, shown
            // before as "PID".
            host.activity.onDeviceSelected(99);
            host.run(3500);
            assertEquals(0, ((Spinner) page.findViewById(R.id.CMS_reg_value)).getSelectedItemPosition());
            assertEquals(3, host.activity.findDeviceByModbusAddress(6).getCMS());
        }
    }
}
