package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.CommonHelper;

import core.AppApplication;

/**
 * The settings activity on small screens. Started without an action it lists the app's settings
 * screens and then the common ones; each entry starts this activity again with its "PREFS_*" key
 * as the action, and that instance shows the one screen, run by the PreferenceBase built for it.
 */
public class MainPreferencesBase extends PreferenceActivity {

    private PreferenceBase preferenceBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the screen is built, so it comes in the saved language.
        CommonHelper.applySavedLanguage(this);
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();
        if (action == null)
            setPreferenceScreen(buildMainScreen());
        else {
            preferenceBase = createPreference(action);
            if (savedInstanceState != null && preferenceBase != null)
                preferenceBase.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * The app's entries come first and open the same way as the common entries after them.
     */
    private PreferenceScreen buildMainScreen() {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ((AppApplication) getApplicationContext()).addSettingsPreferences(screen, this, MainPreferencesBase.class, null);
        int count = screen.getPreferenceCount();
        PreferenceBase.buildPreferenceScreen(screen, this, MainPreferencesBase.class);
        Preference.OnPreferenceClickListener listener = screen.getPreference(count).getOnPreferenceClickListener();
        for (int i = 0; i < count; i++)
            screen.getPreference(i).setOnPreferenceClickListener(listener);
        return screen;
    }

    /**
     * The common screens are built here, every other action by the app. Returns null for an
     * action neither has.
     */
    private PreferenceBase createPreference(String action) {
        switch (action) {
            case PreferenceBase.ACTION_PREFS_LANGUAGES:
                addPreferencesFromResource(R.xml.preferences_layout);
                return new LanguagePreference(this);
            case PreferenceBase.ACTION_PREFS_ONLINEBD:
                addPreferencesFromResource(R.xml.preferences_layout_online_bd);
                return new OnlineBDPreference(this);
            case PreferenceBase.ACTION_PREFS_LOCALBD:
                addPreferencesFromResource(R.xml.preferences_layout_local_bd);
                return new LocalBDPreference(this);
            case PreferenceBase.ACTION_PREFS_SECURITY:
                addPreferencesFromResource(R.xml.security_preferences);
                return new SecurityPreference(this);
            default:
                return ((AppApplication) getApplicationContext()).createPreference(this, action);
        }
    }

    /**
     * A screen opened from here that asked for a restart (a new language) restarts this one too,
     * which passes the request on to whoever opened it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PreferenceBase.RESULT_INTENT_PREFERENCE && data != null
                && data.getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false)) {
            Intent intent = getIntent();
            PreferenceBase.setActivityRestart(this);
            startActivity(intent);
        } else if (preferenceBase != null)
            preferenceBase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (preferenceBase != null)
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preferenceBase != null)
            preferenceBase.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (preferenceBase != null)
            preferenceBase.close();
        super.onDestroy();
    }
}
