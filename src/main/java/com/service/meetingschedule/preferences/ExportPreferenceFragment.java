/*
 * Shows the export settings screen: onCreate runs the base setup, inflates its preference
 * resource, and then attaches an ExportPreference to the inflated items.
 */
package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

public class ExportPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.xml_7f130009);

		setPreferenceBase(new ExportPreference(this));
	}
}
