package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import app.LayoutResources;

@TargetApi(11)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before LocalBDPreference is built, because its
        // constructor looks them up by key.
        addPreferencesFromResource(LayoutResources.PREFERENCES_LAYOUT);
        setPreferenceBase(new LocalBDPreference(this));
    }
}
