/*
 * Fragment that inflates the preferences layout XML and hands itself to a LanguagePreference,
 * which wires up the language and date settings.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.os.Bundle;


@TargetApi(11)
public class LanguagePreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_layout);

        setPreferenceBase(new LanguagePreference(this));
    }
}
