/*
 * Shows the local database backup settings in a fragment: it inflates preferences_layout_local_bd,
 * then attaches a LocalBDPreference that finds those preferences.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.os.Bundle;


@TargetApi(11)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_layout_local_bd);
        setPreferenceBase(new LocalBDPreference(this));
    }
}
