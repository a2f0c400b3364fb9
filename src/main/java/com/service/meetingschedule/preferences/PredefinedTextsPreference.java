/*
 * Controller of the predefined texts screen: the header and footer text settings each show their
 * stored value as summary and report every change to backup. Its static helper is shared with
 * other screens, such as the local congregation one.
 */
package com.service.meetingschedule.preferences;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;

// preference -> Predefined texts
public class PredefinedTextsPreference extends PreferenceBase {

	public PredefinedTextsPreference(PreferenceActivity activity) {
		super(activity);
		prepareTextPreferences(this, "prefTextHeader", "prefTextFooter");
	}

	public PredefinedTextsPreference(PreferenceFragment fragment) {
		super(fragment);
		prepareTextPreferences(this, "prefTextHeader", "prefTextFooter");
	}

	/**
	 * Each text setting shows its value as summary, kept current on change; every change is
	 * reported to the backup manager.
	 */
	static void prepareTextPreferences(PreferenceBase screen, String... keys) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(screen.mContext);
		// Fetched once before the loop and shared by the listener of every key.
		Preference.OnPreferenceChangeListener backup = screen.getPrefBackupChangeListener();
		for (String key : keys)
			screen.setPreparePreference(settings, (preference, newValue) -> {
				// The cast assumes a text setting. The summary changes first, and the backup
				// listener's return value decides whether the new value is saved.
				preference.setSummary((String) newValue);
				return backup.onPreferenceChange(preference, newValue);
			}, key);
	}
}
