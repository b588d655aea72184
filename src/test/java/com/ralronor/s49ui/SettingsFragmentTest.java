/*
 * Hosts SettingsFragment in a plain Activity with a settingType argument and checks which
 * preferences each type builds. The Modbus screen holds the timeout list, whose summary follows
 * the chosen value once the main looper idles, and no baud rate; the RS485 screen holds the baud
 * rate and no timeout; any other type gives no preference screen at all.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the settings screen, opened by a host activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * A new host activity on every call, so each screen is built from scratch.
     */
    private static SettingsFragment open(String type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // The arguments are set before the fragment is added, so they are present when it is
        // attached.
        Bundle args = new Bundle();
        args.putString("settingType", type);
        settings.setArguments(args);
        // commitNow attaches the fragment at once, so findPreference works as soon as open
        // returns.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        return settings;
    }

    @Test
    public void modbusScreenShowsTheChosenTimeout() {
        SettingsFragment settings = open("Modbus");
        ListPreference timeout = (ListPreference) settings.findPreference(SettingsFragment.KEY_PREF_MODBUS_TIMEOUT);
        // Idling after each setValue runs whatever the change posted before the summary is read:
        // "300" shows as the long choice and "75" as the short one.
        timeout.setValue("300");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Long (300 ms)", timeout.getSummary().toString());
        timeout.setValue("75");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Short (75 ms)", timeout.getSummary().toString());
        assertNull(settings.findPreference("pref_rs485BaudRate"));
    }

    @Test
    public void rs485ScreenHoldsTheLineSettings() {
        SettingsFragment settings = open("RS485");
        assertNotNull(settings.findPreference("pref_rs485BaudRate"));
        assertNull(settings.findPreference(SettingsFragment.KEY_PREF_MODBUS_TIMEOUT));
        // any other type: an empty screen that resumes
        assertNull(open("Other").getPreferenceScreen());
    }
}
