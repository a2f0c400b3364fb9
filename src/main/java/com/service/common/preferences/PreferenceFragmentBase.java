package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A settings screen shown in MainPreferencesBaseHeader. Subclasses load their XML and then hand
 * over the PreferenceBase that runs the screen; it gets the results, permission answers and saved
 * state that reach the fragment, and is closed with it.
 */
@TargetApi(11)
public abstract class PreferenceFragmentBase extends PreferenceFragment {

    private PreferenceBase preferenceBase;

    protected void setPreferenceBase(PreferenceBase preferenceBase) {
        this.preferenceBase = preferenceBase;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && preferenceBase != null)
            preferenceBase.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preferenceBase != null)
            preferenceBase.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preferenceBase != null)
            preferenceBase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (preferenceBase != null)
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        if (preferenceBase != null)
            preferenceBase.close();
        super.onDestroy();
    }
}
