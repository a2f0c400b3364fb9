/*
 * Shows the general settings screen: the base setup runs, pref_general is inflated, and then a
 * GeneralPreference wires the inflated items by key.
 */
package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

public class GeneralPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);

		setPreferenceBase(new GeneralPreference(this));
	}
}
