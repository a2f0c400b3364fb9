/*
 * Shows the S-99 export settings: the base setup runs, pref_export_s99 is inflated, and then an
 * ExportS99Preference wires the size item.
 */
package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

public class ExportS99PreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_export_s99);

		setPreferenceBase(new ExportS99Preference(this));
	}
}
