/*
 * Robolectric tests of the firmware page: opening it from the drawer, unlocking it, choosing a
 * file through the system chooser, rejecting bad files and sending a good file to one device. The
 * helpers are meant to run in order: openPage first, then choose, because choose presses the
 * browse button on the unlocked page. The bus test checks the frames FakeBus recorded, which are
 * the preparatory writes, one 0x67 init and one 0x68 per 240-byte block.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 7: choosing a firmware file and sending it to a device. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Drawer row 4 opens the page. A wrong code must leave the lock field showing, and only the
     * unlock string hides it.
     */
    private static View openPage(S49Host host) {
        ListView drawer = host.activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(4), 4, 0);
        host.run(300);
        TextView lock = host.activity.findViewById(R.id.firmwareupdate_locked);
        lock.requestFocus();
        lock.setText("1234");
        lock.clearFocus();
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.requestFocus();
        lock.setText(host.activity.getString(R.string.firmware_unlock_string));
        lock.clearFocus();
        assertEquals(View.GONE, lock.getVisibility());
        return host.activity.getWindow().getDecorView();
    }

    /** Browse, then the chooser answers with the given file (or is cancelled when null). */
    private static void choose(S49Host host, View page, File file) {
        page.findViewById(R.id.fwupdateFileBrowseButtonA).performClick();
        // The browse button must start a chooser that wraps a GET_CONTENT intent. The result is
        // then fed back as if the user picked a file or cancelled.
        ShadowActivity.IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        shadowOf(host.activity).receiveResult(chooser.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        host.run(200);
    }

    /**
     * Byte i is i*7 cut to 8 bits, so the first byte of each block shows which file offset it came
     * from.
     */
    private static File firmware(int length) throws Exception {
        File file = File.createTempFile("s49fw", ".bin");
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void chosenFileIsCheckedBeforeItIsSent() throws Exception {
        try (S49Host host = S49Host.start()) {
            View page = openPage(host);
            TextView name = page.findViewById(R.id.fwupdateFileNameA);
            TextView progress = page.findViewById(R.id.fwupdateProgressTextErase);
            // A cancelled chooser leaves the page reporting that no file is selected.
            choose(host, page, null);
            assertEquals("No file selected", progress.getText().toString());

            // 10 bytes is not a multiple of 8, so pressing Update shows a toast and leaves the
            // button disabled.
            File odd = firmware(10);
            choose(host, page, odd);
            assertEquals(odd.getPath(), name.getText().toString());
            assertEquals("File selected", progress.getText().toString());
            page.findViewById(R.id.fwupdateUpdateButton).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("length: 10 is not a multiple of 8 bytes"));
            assertTrue(!page.findViewById(R.id.fwupdateUpdateButton).isEnabled());

            // A typed path is checked when Update is pressed, whether it is absolute or relative.
            name.setText("/no/such/firmware.bin");
            page.findViewById(R.id.fwupdateUpdateButton).performClick();
            assertEquals("No such file '/no/such/firmware.bin'; please select a file", ShadowToast.getTextOfLatestToast());
            name.setText("firmware.bin");
            page.findViewById(R.id.fwupdateUpdateButton).performClick();
            assertEquals("No such file 'firmware.bin'; please select a file", ShadowToast.getTextOfLatestToast());

            // Done in the name field drops its focus and hides the keyboard
            name.requestFocus();
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertFalse(name.hasFocus());
        }
    }

    /**
     * Sends a 600-byte file to device 2 after a scan and follows the progress text until it
     * reports completion.
     */
    @Test
    public void validFileGoesToTheChosenDeviceBlockByBlock() throws Exception {
        try (FakeBus bus = new FakeBus(new FakeBus.Device(1, "Oven", 235, 1), new FakeBus.Device(2, "Pump", 410, 2));
             S49Host host = S49Host.onBus(bus)) {
            host.awaitScan();
            View page = openPage(host);
            choose(host, page, firmware(600));
            Spinner device = page.findViewById(R.id.fwupdateDevice);
            // The list is "0 - all devices" plus one entry per scanned device, so position 2 is
            // the device at address 2.
            assertEquals(3, device.getAdapter().getCount());
            assertEquals("0 - all devices", device.getItemAtPosition(0));
            device.setSelection(2);
            page.findViewById(R.id.fwupdateUpdateButton).performClick();
            // Browse stays disabled while the transfer runs.
            assertTrue(!page.findViewById(R.id.fwupdateFileBrowseButtonA).isEnabled());

            TextView progress = page.findViewById(R.id.fwupdateProgressTextErase);
            boolean[] writing = {false};
            // Polls until the update is finished, recording that the block progress text appeared
            // at least once.
            assertTrue(progress.getText().toString(), host.runUntil(() -> {
                writing[0] |= progress.getText().toString().startsWith("Writing block: ");
                return progress.getText().toString().equals("Finished firmware update");
            }, 40_000));
            assertTrue(writing[0]);
            ProgressBar bar = page.findViewById(R.id.progressBarErase);
            assertEquals(bar.getMax(), bar.getProgress());
            assertTrue(page.findViewById(R.id.fwupdateFileBrowseButtonA).isEnabled());
            assertTrue(page.findViewById(R.id.fwupdateUpdateButton).isEnabled());

            // Before the transfer come a write of 0x0549 to register 0 and a write of 0x0258 to
            // register 0x36. 0x0258 is 600, the length of the file.
            assertTrue(bus.wrote(2, 0, 0x0549));
            assertTrue(bus.wrote(2, 0x36, 0x0258));
            int[] init = bus.framesOf(0x67).get(0);
            assertEquals(2, init[0]);
            // Index 4 is the low byte of the block count: 600 bytes in 240-byte blocks gives 3,
            // the last one partial.
            assertEquals(3, init[4]);
            List<int[]> blocks = bus.framesOf(0x68);
            assertEquals(3, blocks.size());
            for (int i = 0; i < 3; i++) {
                // Index 4 is the low byte of the sequence number and index 8 is the used size:
                // 240, 240, then 600 - 480 = 120.
                assertEquals(i, blocks.get(i)[4]);
                assertEquals(i < 2 ? 240 : 120, blocks.get(i)[8]);
            }
            // Index 9 is the first data byte, and block 1 starts at file byte 240, whose value is
            // 240*7 & 0xFF.
            assertEquals((240 * 7) & 0xFF, blocks.get(1)[9]);
            // The bytes after the 120 used ones are zero, so the last block is padded to its full
            // length.
            assertEquals(0, blocks.get(2)[9 + 120]);
            // Once the update ends, the app asks for a device rescan.
            assertTrue(host.runUntil(() -> "Rescan devices".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        }
    }
}
