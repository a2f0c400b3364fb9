/*
 * Supplies the app-specific parts of a shared application base: database creation, preference
 * screens, settings headers, resource ids and reminder state. The action strings such as
 * "PREFS_GENERAL" tie the methods together. addDataPreferences and addSettingsPreferences create
 * entries tagged with them, and createPreference, createPreferenceFragment and
 * getPreferenceFragmentName each dispatch on the same strings. A new screen therefore needs a
 * matching branch in all of these. The header methods name the same fragment classes by string for
 * the header-based settings layout.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import androidx.multidex.MultiDex;

import app.db.BaseDatabase;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.CongregationTasksPreferenceFragment;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS140ExcelPreference;
import com.service.meetingschedule.preferences.ExportS140ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS99Preference;
import com.service.meetingschedule.preferences.ExportS99PreferenceFragment;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.GeneralPreferenceFragment;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.ImportPreferenceFragment;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment;

import util.ErrorReporter;

import java.lang.reflect.Field;
import java.util.List;

import core.AppApplication;

public class MyApplication extends AppApplication {
	@Override
	protected void attachBaseContext(Context base) {
		// The base context is attached before MultiDex.install receives this instance.
		super.attachBaseContext(base);

		// MultiDex.install lets classes in secondary dex files load on platforms without built-in
		// multidex support, so it runs here before the rest of the application starts.
		MultiDex.install(this);
	}

	/**
	 * Adds the import and backup entries, tagged "PREFS_IMPORT" and "PREFS_EXPORT", which the
	 * create methods below must recognise.
	 */
	@Override
	public void addDataPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener onPreferenceClickListener) {
		target.addPreference(PreferenceBase.getPreference(R.string.importData, "PREFS_IMPORT", context, fragment, onPreferenceClickListener));
		target.addPreference(PreferenceBase.getPreference(R.string.backupData, "PREFS_EXPORT", context, fragment, onPreferenceClickListener));
	}

	/**
	 * Adds the four settings entries in display order; each tag has a matching branch in
	 * createPreference, createPreferenceFragment and getPreferenceFragmentName.
	 */
	@Override
	public void addSettingsPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener onPreferenceClickListener) {
		target.addPreference(PreferenceBase.getPreference(R.string.typeGeneral, "PREFS_GENERAL", context, fragment, onPreferenceClickListener));
		target.addPreference(PreferenceBase.getPreference(R.string.localCongregation, "PREFS_LOCALCONGREGATION", context, fragment, onPreferenceClickListener));
		target.addPreference(PreferenceBase.getPreference(R.string.congregationTasks, "PREFS_CONGREGATION_TASKS", context, fragment, onPreferenceClickListener));
		target.addPreference(PreferenceBase.getPreference(R.string.predefinedTexts, "PREFS_PREDEFINED_TEXTS", context, fragment, onPreferenceClickListener));
	}

	@Override
	public String getDbTag() {
		return "bks";
	}

	/**
	 * The database is initialized before it is returned, so callers get it ready to use; the
	 * upgrade flag is only passed through to the constructor.
	 */
	@Override
	public BaseDatabase createDatabase(Context context, boolean upgrade) {
		ScheduleDatabase database = new ScheduleDatabase(context, upgrade);
		database.initialize();
		return database;
	}

	@Override
	public String getDataName() {
		return "dataMeeting";
	}

	/**
	 * Each branch first loads the screen's preference XML into the activity and then returns the
	 * handler object for that screen. The about action and any unknown action return null. Because
	 * equals is called on action, a null action throws NullPointerException.
	 */
	@Override
	public PreferenceBase createPreference(PreferenceActivity context, String action) {
		if (action.equals("PREFS_GENERAL")) {
			context.addPreferencesFromResource(R.xml.pref_general);
			return new GeneralPreference(context);
		} else if (action.equals("PREFS_LOCALCONGREGATION")) {
			context.addPreferencesFromResource(R.xml.pref_localcongregation);
			return new LocalCongregationPreference(context);
		} else if (action.equals("PREFS_CONGREGATION_TASKS")) {
			context.addPreferencesFromResource(R.xml.pref_congregation_tasks);
			return new CongregationTasksPreference(context);
		} else if (action.equals("PREFS_PREDEFINED_TEXTS")) {
			context.addPreferencesFromResource(R.xml.pref_predefined_texts);
			return new PredefinedTextsPreference(context);
		} else if (action.equals("PREFS_IMPORT")) {
			context.addPreferencesFromResource(2131951617);
			return new ImportPreference(context);
		} else if (action.equals("PREFS_EXPORT")) {
			context.addPreferencesFromResource(2131951625);
			return new ExportPreference(context);
		} else if (action.equals("PREFS_EXPORT_S89_PDF")) {
			context.addPreferencesFromResource(R.xml.pref_export_s89_pdf);
			return new ExportS89PdfPreference(context);
		} else if (action.equals("PREFS_EXPORT_S89_EXCEL")) {
			context.addPreferencesFromResource(R.xml.pref_export_s89_excel);
			return new ExportS89ExcelPreference(context);
		} else if (action.equals("PREFS_EXPORT_S99")) {
			context.addPreferencesFromResource(R.xml.pref_export_s99);
			return new ExportS99Preference(context);
		} else if (action.equals("PREFS_EXPORT_S140_EXCEL")) {
			context.addPreferencesFromResource(R.xml.pref_export_s140_excel);
			return new ExportS140ExcelPreference(context);
		} else if (action.equals(PreferenceBase.ACTION_PREFS_ABOUT)) {
			// About has nothing to run: its version and privacy policy entries are filled here.
			context.addPreferencesFromResource(R.xml.pref_about);
			// The version entry's summary is the versionLabel string with the version from
			// ErrorReporter filled in.
			context.findPreference("prefAboutVersion").setSummary(context.getString(R.string.versionLabel, ErrorReporter.getAppVersion(context)));
			// Tapping the privacy entry fires a VIEW intent for the address from
			// getPrivacyPolicyUrl.
			context.findPreference("prefAboutPrivacy").setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getPrivacyPolicyUrl(context))));
		}
		return null;
	}

	/**
	 * Covers the same ten actions as createPreference but not the about action, which therefore
	 * yields null here.
	 */
	@Override
	public PreferenceFragmentBase createPreferenceFragment(String action) {
		if (action.equals("PREFS_GENERAL")) {
			return new GeneralPreferenceFragment();
		} else if (action.equals("PREFS_LOCALCONGREGATION")) {
			return new LocalCongregationPreferenceFragment();
		} else if (action.equals("PREFS_CONGREGATION_TASKS")) {
			return new CongregationTasksPreferenceFragment();
		} else if (action.equals("PREFS_PREDEFINED_TEXTS")) {
			return new PredefinedTextsPreferenceFragment();
		} else if (action.equals("PREFS_IMPORT")) {
			return new ImportPreferenceFragment();
		} else if (action.equals("PREFS_EXPORT")) {
			return new ExportPreferenceFragment();
		} else if (action.equals("PREFS_EXPORT_S89_PDF")) {
			return new ExportS89PdfPreferenceFragment();
		} else if (action.equals("PREFS_EXPORT_S89_EXCEL")) {
			return new ExportS89ExcelPreferenceFragment();
		} else if (action.equals("PREFS_EXPORT_S99")) {
			return new ExportS99PreferenceFragment();
		} else if (action.equals("PREFS_EXPORT_S140_EXCEL")) {
			return new ExportS140ExcelPreferenceFragment();
		}
		return null;
	}

	/**
	 * Must stay in step with createPreferenceFragment: each action maps to the class name of the
	 * fragment that method would create.
	 */
	@Override
	public String getPreferenceFragmentName(String action) {
		if (action.equals("PREFS_GENERAL")) {
			return GeneralPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_LOCALCONGREGATION")) {
			return LocalCongregationPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_CONGREGATION_TASKS")) {
			return CongregationTasksPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_PREDEFINED_TEXTS")) {
			return PredefinedTextsPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_IMPORT")) {
			return ImportPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_EXPORT")) {
			return ExportPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_EXPORT_S89_PDF")) {
			return ExportS89PdfPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_EXPORT_S89_EXCEL")) {
			return ExportS89ExcelPreferenceFragment.class.getName();
		} else if (action.equals("PREFS_EXPORT_S99")) {
			return ExportS99PreferenceFragment.class.getName();
		} else if (action.equals("PREFS_EXPORT_S140_EXCEL")) {
			return ExportS140ExcelPreferenceFragment.class.getName();
		}
		return null;
	}

	@Override
	public String getPrivacyPolicyUrl(Context context) {
		return "http://app.example/meetings/privacy-policy";
	}

	@Override
	public int getIconResId() {
		return 2130903040;
	}

	@Override
	public int getIconResIdAlt() {
		return 2130903041;
	}

	@Override
	public int getLogoResId() {
		return 2130903180;
	}

	@Override
	public int getLogoResIdAlt() {
		return 2130903181;
	}

	/**
	 * Reflection on R.string returns its public static fields, letting shared code walk the string
	 * resources by field name.
	 */
	@Override
	public Field[] getStringFields() {
		return R.string.class.getFields();
	}

	@Override
	public String getNotificationChannelId() {
		return "invitations_talks";
	}

	/**
	 * True only when the public talk reminder is enabled and no matching alarm exists yet.
	 * FLAG_NO_CREATE makes findPendingIntent return null instead of creating one, so true means
	 * the reminder is wanted but not yet scheduled.
	 */
	@Override
	public boolean hasPublicTalkReminder(Context context) {
		return GeneralPreference.isPublictalkReminderEnabled(
				context) &&
				AlarmReceiver.findPendingIntent(context, PendingIntent.FLAG_NO_CREATE) == null;
	}

	/**
	 * Header fragments are given as fully qualified class-name strings, so renaming or moving
	 * those classes requires updating these strings too.
	 */
	@Override
	public void addImportExportHeaders(List headers, Context context) {
		PreferenceActivity.Header importHeader = new PreferenceActivity.Header();
        importHeader.fragment = "com.service.meetingschedule.preferences.ImportPreferenceFragment";
        importHeader.titleRes = R.string.importData;
		headers.add(importHeader);

		PreferenceActivity.Header exportHeader = new PreferenceActivity.Header();
        exportHeader.fragment = "com.service.meetingschedule.preferences.ExportPreferenceFragment";
        exportHeader.titleRes = R.string.backupData;
		headers.add(exportHeader);
	}

	/**
	 * Adds the same four settings screens, in the same order, as addSettingsPreferences.
	 */
	@Override
	public void addSettingsHeaders(List headers) {
		PreferenceActivity.Header generalPrefsHeader = new PreferenceActivity.Header();
        generalPrefsHeader.fragment = "com.service.meetingschedule.preferences.GeneralPreferenceFragment";
        generalPrefsHeader.titleRes = R.string.typeGeneral;
		headers.add(generalPrefsHeader);

		PreferenceActivity.Header localCongregationPrefsHeader = new PreferenceActivity.Header();
        localCongregationPrefsHeader.fragment = "com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment";
        localCongregationPrefsHeader.titleRes = R.string.localCongregation;
		headers.add(localCongregationPrefsHeader);

        PreferenceActivity.Header congregationTasksPrefsHeader = new PreferenceActivity.Header();
        congregationTasksPrefsHeader.fragment = "com.service.meetingschedule.preferences.CongregationTasksPreferenceFragment";
        congregationTasksPrefsHeader.titleRes = R.string.congregationTasks;
		headers.add(congregationTasksPrefsHeader);

		PreferenceActivity.Header predefinedTextsPrefsHeader = new PreferenceActivity.Header();
        predefinedTextsPrefsHeader.fragment = "com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment";
        predefinedTextsPrefsHeader.titleRes = R.string.predefinedTexts;
		headers.add(predefinedTextsPrefsHeader);
	}
}
