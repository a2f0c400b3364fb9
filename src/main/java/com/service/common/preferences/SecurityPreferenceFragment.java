/*
 * Loads the security preferences XML and then hands the fragment to a SecurityPreference, which
 * needs those items inflated before it can find and wire them.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;


@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.security_preferences);
		setPreferenceBase(new SecurityPreference(this));
	}
}
