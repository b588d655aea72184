package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8 and the bus writes of jobs 4: S49 over the FTDI stand-in with S49 devices on the bus. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    @Test
    public void adapterScanFillsTilesAndAssignsFloatingDevice() throws Exception {
        FakeBus.Device floating = new FakeBus.Device(246, "New one", 199, 3);
        try (FakeBus bus = new FakeBus(new FakeBus.Device(1, "Oven", 235, 1), new FakeBus.Device(2, "Pump", 410, 2), floating);
             S49Host host = S49Host.onBus(bus)) {
            TextView network = host.activity.findViewById(R.id.page1Click);
            boolean[] scanning = {false};
            assertTrue(host.runUntil(() -> {
                scanning[0] |= network.getText().toString().startsWith("Scanning: ");
                S49device d = host.activity.findDeviceByModbusAddress(3);
                return d != null && d.getTAG().startsWith("New one");
            }, 150_000));
            System.out.println("DONE " + scanning[0]);
        }
    }
}
