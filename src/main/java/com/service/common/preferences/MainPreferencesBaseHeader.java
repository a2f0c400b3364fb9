package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.service.common.CommonHelper;

import core.AppApplication;

import java.util.List;

/**
 * The settings activity on larger screens: the screens as headers beside the one shown. A
 * "PREFS_*" screen is opened by passing getPreferenceFragmentName in ":android:show_fragment".
 */
public class MainPreferencesBaseHeader extends PreferenceActivity {

    /**
     * The fragment class that shows the screen of an action: the common screens here, the others
     * from the app (null for an action neither has).
     */
    public static String getPreferenceFragmentName(String action, Context context) {
        switch (action) {
            case PreferenceBase.ACTION_PREFS_LANGUAGES:
                return LanguagePreferenceFragment.class.getName();
            case PreferenceBase.ACTION_PREFS_ONLINEBD:
                return OnlineBDPreferenceFragment.class.getName();
            case PreferenceBase.ACTION_PREFS_LOCALBD:
                return LocalBDPreferenceFragment.class.getName();
            case PreferenceBase.ACTION_PREFS_SECURITY:
                return SecurityPreferenceFragment.class.getName();
            default:
                return ((AppApplication) context.getApplicationContext()).getPreferenceFragmentName(action);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the headers and the first screen are built, so they come in the saved language.
        CommonHelper.applySavedLanguage(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * The entries of MainPreferencesBase that have a fragment, in its order: the app's settings,
     * languages, online and local backup, the app's import and export, then security.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        AppApplication application = (AppApplication) getApplicationContext();
        application.addSettingsHeaders(target);
        addHeader(target, R.string.LANGUAGES, PreferenceBase.ACTION_PREFS_LANGUAGES);
        addHeader(target, R.string.ONLINE_BACKUP, PreferenceBase.ACTION_PREFS_ONLINEBD);
        addHeader(target, R.string.LOCAL_BACKUP, PreferenceBase.ACTION_PREFS_LOCALBD);
        application.addImportExportHeaders(target, this);
        addHeader(target, R.string.SECURITY, PreferenceBase.ACTION_PREFS_SECURITY);
    }

    private void addHeader(List<Header> target, int titleRes, String action) {
        Header header = new Header();
        header.titleRes = titleRes;
        header.fragment = getPreferenceFragmentName(action, this);
        target.add(header);
    }

    /**
     * Only settings screens may be opened by name.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        try {
            return PreferenceFragmentBase.class.isAssignableFrom(Class.forName(fragmentName));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
