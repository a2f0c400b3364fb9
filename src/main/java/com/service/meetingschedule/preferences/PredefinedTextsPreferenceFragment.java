/*
 * Settings fragment for the predefined texts: it inflates pref_predefined_texts first, then
 * creates the PredefinedTextsPreference controller, which prepares the inflated text entries.
 */
package com.service.meetingschedule.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

public class PredefinedTextsPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_predefined_texts);

		setPreferenceBase(new PredefinedTextsPreference(this));
	}
}
