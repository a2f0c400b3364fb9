package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import app.LayoutResources;

/**
 * PreferenceFragment exists from API 11.
 */
@TargetApi(11)
public class LanguagePreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before LanguagePreference is built, because its constructor looks up these
        // preferences.
        addPreferencesFromResource(LayoutResources.preferencesLayout);

        setPreferenceBase(new LanguagePreference(this));
    }
}
