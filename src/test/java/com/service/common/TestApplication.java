package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

import java.lang.reflect.Field;
import java.util.List;

import app.db.BaseDatabase;
import core.AppApplication;

/**
 * Stands in for MyApplication until it is in the build: what the common screens ask of it, with a
 * database of one data table ("students") beside the security tables. The app's own screens are left out.
 */
public class TestApplication extends AppApplication {
    public static class Db extends BaseDatabase {
        Db(Context context) {
            super(context, false);
            open(1);
        }

        public SQLiteDatabase sql() {
            return database;
        }

        public void onCreateDb(SQLiteDatabase db) {
            db.execSQL("create table students(_id integer primary key, Name text)");
        }

        public boolean needsUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { return false; }
        public void onDowngradeDb(SQLiteDatabase db, int version) {}
        public boolean isValid() { return true; }
        public void setModified(boolean modified) {}
        public boolean isModified() { return false; }
        public void trimShortcuts() {}
        public boolean updateShortcuts() { return false; }
        public boolean upgradeDatabase() { return false; }
    }

    public Db createDatabase(Context context, boolean readOnly) { return new Db(context); }
    public Field[] getStringFields() { return R.string.class.getFields(); }
    public PreferenceBase createPreference(PreferenceActivity context, String action) { return null; }
    public PreferenceFragmentBase createPreferenceFragment(String action) { return null; }
    public String getPreferenceFragmentName(String action) { return null; }
    public String getDataName() { return "dataMeeting"; }
    public String getDbTag() { return "bks"; }
    public String getNotificationChannelId() { return "invitations_talks"; }
    public String getPrivacyPolicyUrl(Context context) { return null; }
    public boolean hasPublicTalkReminder(Context context) { return false; }
    public int getIconResId() { return 0; }
    public int getIconResIdAlt() { return 0; }
    public int getLogoResId() { return 0; }
    public int getLogoResIdAlt() { return 0; }
    public void addDataPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener listener) {}
    public void addSettingsPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener listener) {}
    public void addImportExportHeaders(List headers, Context context) {}
    public void addSettingsHeaders(List headers) {}
}
