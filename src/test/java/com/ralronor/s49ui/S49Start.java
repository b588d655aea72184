package com.ralronor.s49ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts S49 on its host (README: mvn -q test -Dtest=S49Start). Settings: -Ds49.seconds=N (how
 * long it runs, default 10) and -Dd2xx.port=P (an FTDI adapter whose RS-485 bus is the TCP
 * peer on localhost:P). Prints what the screen shows and where the log is.
 */
@RunWith(RobolectricTestRunner.class)
public class S49Start {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("s49.seconds", "10"));
        try (S49Host host = S49Host.start()) {
            host.run(seconds * 1000);
            System.out.println("=== S49 after " + seconds + " s ===");
            System.out.println("title: " + host.activity.getTitle());
            print(host.activity.getWindow().getDecorView());
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            File log = ReflectionHelpers.getStaticField(FileLogger.class, "logFile");
            FileLogger.flush();
            // the host's storage goes when the run ends: keep a copy of the log
            File copy = new File("target", log.getName());
            Files.copy(log.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("log: " + log.getAbsolutePath() + " (kept as " + copy.getAbsolutePath() + ")");
        }
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            System.out.println("[" + (item == null ? "" : item) + " v]");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
