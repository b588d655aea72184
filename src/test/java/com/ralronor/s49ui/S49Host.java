package com.ralronor.s49ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for S49 under Robolectric, as the device would: a fresh process, the two
 * services started and bound, the permissions granted, the FTDI adapter on the USB bus when
 * d2xx.port is set, and the main looper kept in step with real time while the app runs.
 */
final class S49Host implements AutoCloseable {
    final Application app;
    final ModbusService modbus;
    final FTDIUartService uart;
    final ActivityController<S49> controller;
    final S49 activity;

    private S49Host() {
        // statics live as long as the process; each run starts a new one
        ReflectionHelpers.setStaticField(ModbusService.class, "mFTDIUARTService", null);
        ReflectionHelpers.setStaticField(ModbusService.class, "ftD2xx", null);
        ReflectionHelpers.setStaticField(ModbusService.class, "USBconnected", false);
        ReflectionHelpers.setStaticField(S49.class, "mModbusService", null);
        ReflectionHelpers.setStaticField(FileLogger.class, "logFile", new java.io.File("/sdcard/S49log.txt"));

        app = RuntimeEnvironment.getApplication();
        ServiceController<ModbusService> modbusController = Robolectric.buildService(ModbusService.class).create();
        modbus = modbusController.get();
        uart = Robolectric.buildService(FTDIUartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ModbusService.class),
                new ComponentName(app, ModbusService.class), modbus.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FTDIUartService.class),
                new ComponentName(app, FTDIUartService.class), uart.onBind(null));
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET");
        if (System.getProperty("d2xx.port") != null) {
            attachAdapter();
        }
        controller = Robolectric.buildActivity(S49.class).setup();
        activity = controller.get();
        // S49's startService: the command reaches the service after the activity's onCreate
        modbusController.startCommand(0, 0);
    }

    static S49Host start() {
        return new S49Host();
    }

    /** Starts S49 with an FTDI adapter whose RS-485 bus is the given fake bus. */
    static S49Host onBus(FakeBus bus) {
        System.setProperty("d2xx.port", Integer.toString(bus.port()));
        return new S49Host();
    }

    /** An FTDI adapter (vendor id 1027) appears on the USB bus. */
    void attachAdapter() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 1027);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** The adapter is pulled out. */
    void detachAdapter() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** A long press on "Devices" with no adapter: the 24 demo devices fill the list. */
    void enterDemoMode() {
        activity.findViewById(R.id.deviceLabel).performLongClick();
        android.widget.GridView grid = activity.findViewById(R.id.bigListGrid);
        // the demo task makes the devices on a background thread, then the UI thread lists them
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!runUntil(() -> grid.getAdapter().getCount() == 24, 10_000)) {
            throw new AssertionError("demo devices did not arrive");
        }
        run(1500);
    }

    /** Runs until the rescan is over and the network field shows the network as found. */
    void awaitScan() {
        android.widget.TextView network = activity.findViewById(R.id.page1Click);
        String ok = activity.getString(R.string.s49networkmsg);
        if (!runUntil(() -> ok.contentEquals(network.getText()), 90_000)) {
            throw new AssertionError("no network after the scan: " + network.getText());
        }
    }

    /** Lets the app run for the given real time, the main looper's clock following. */
    void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs until the condition holds (checked on the main thread) or the time is up. */
    boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long start = System.nanoTime();
        long last = start;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now - start > maxMillis * 1_000_000L) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Ends the process's work: the Modbus worker stops and the adapter is closed. */
    @Override
    public void close() {
        ThreadPoolExecutor exec = ReflectionHelpers.getField(modbus, "execService");
        exec.shutdownNow();
        uart.disconnectFunction();
        controller.pause().stop();
        System.clearProperty("d2xx.port");
    }
}
