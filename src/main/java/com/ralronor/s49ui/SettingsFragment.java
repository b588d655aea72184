/*
 * Loads the RS485 or the Modbus preference screen, as named by the "settingType" argument. While
 * resumed, it keeps the Modbus timeout entry's summary showing the label that matches its stored
 * value.
 */
package com.ralronor.s49ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener{

	public static final String KEY_PREF_MODBUS_TIMEOUT = "pref_modbusTimeoutType";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be set. Any other type loads no screen, which is why onResume and
		// onPause check for null.
		String settings = getArguments().getString("settingType");
		if ("RS485".equals(settings)) {
			addPreferencesFromResource(R.xml.preferences_rs485);
		} else if ("Modbus".equals(settings)) {
			addPreferencesFromResource(R.xml.preferences_modbus);
		}

	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(KEY_PREF_MODBUS_TIMEOUT)) {
			Preference timeoutPref = findPreference(key);
			String timeoutValue = sharedPreferences.getString(key, "");
			// Labels and stored values are paired by position in these two arrays.
			String[] texts = getResources().getStringArray(R.array.pref_modbusTimeout_entries);
			String[] value = getResources().getStringArray(R.array.pref_modbusTimeoutValues_values);
			int i = 0;
			int index = 0;
			for (String s : value) {
				// matches treats the stored value as a regular expression over the whole entry.
				// The last match wins, and no match leaves index 0, the first label; for example,
				// a match at position 1 sets the summary to the second label.
				if (s.matches(timeoutValue)) index = i;
				i++;
			}
			timeoutPref.setSummary(texts[index]);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes; an empty screen has nothing to listen to
		if (getPreferenceScreen() != null)
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume, so no change events arrive
		// while the fragment is paused.
		if (getPreferenceScreen() != null)
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
