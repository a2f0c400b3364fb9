package core;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.db.BaseDatabase;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application base the common code reaches through getApplicationContext(): it creates and
 * holds the app's database, names its files and languages, and lets the app add its settings
 * screens, headers, icons and notification channel.
 */
public abstract class AppApplication extends Application {
	private BaseDatabase database;
	private final AtomicInteger opening = new AtomicInteger();

	/**
	 * Returns a database that is ready for use; readOnly is passed on to BaseDatabase.
	 */
	public abstract BaseDatabase createDatabase(Context context, boolean readOnly);

	public abstract Field[] getStringFields();

	/**
	 * Loads the screen of a "PREFS_*" action into the activity and returns its controller, or
	 * null for an action the app does not have.
	 */
	public abstract PreferenceBase createPreference(PreferenceActivity context, String action);

	public abstract PreferenceFragmentBase createPreferenceFragment(String action);

	public abstract String getPreferenceFragmentName(String action);

	public abstract String getDataName();

	public abstract String getDbTag();

	public abstract String getNotificationChannelId();

	public abstract String getPrivacyPolicyUrl(Context context);

	public abstract boolean hasPublicTalkReminder(Context context);

	public abstract int getIconResId();

	public abstract int getIconResIdAlt();

	public abstract int getLogoResId();

	public abstract int getLogoResIdAlt();

	public abstract void addDataPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener onPreferenceClickListener);

	public abstract void addSettingsPreferences(PreferenceScreen target, Activity context, Class fragment, Preference.OnPreferenceClickListener onPreferenceClickListener);

	public abstract void addImportExportHeaders(List headers, Context context);

	public abstract void addSettingsHeaders(List headers);

	/**
	 * Hook for entries of the app's own next to the online and local backup; this app has none.
	 */
	public void addBackupPreferences(PreferenceScreen target, Activity context, Class<?> fragment, Preference.OnPreferenceClickListener onPreferenceClickListener) {
	}

	/**
	 * Hooks CommonHelper runs at each start: onAppUpdated after an app or OS update, onAppStarted
	 * otherwise. This app adds nothing to them.
	 */
	public void onAppUpdated(Activity activity) {
	}

	public void onAppStarted(Activity activity) {
	}

	/**
	 * The last database opened is held so that closeDatabase can close it before an import
	 * overwrites its file. Callers still close what they get.
	 */
	public BaseDatabase openDatabase(Context context, boolean readOnly) {
		opening.incrementAndGet();
		try {
			return database = createDatabase(context, readOnly);
		} finally {
			opening.decrementAndGet();
		}
	}

	public BaseDatabase getDatabase(Context context, boolean readOnly) {
		return openDatabase(context, readOnly);
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Busy while a database is being created, which opens and upgrades the file: a copy taken then
	 * would be half upgraded.
	 */
	public boolean isDatabaseBusy(Context context) {
		return opening.get() > 0;
	}

	/**
	 * The launcher shortcuts point at rows of the replaced data, so they are rebuilt; the listener
	 * then reloads everything it shows.
	 */
	public void onDatabaseImported(Activity activity, BaseDatabase.ChangeListener changeListener) {
		BaseDatabase.updateAllShortcuts(activity);
		if (changeListener != null)
			changeListener.onReset();
	}

	/**
	 * Exports go to a folder of this name, and a local backup is named
	 * getBaseName().getBackupExtension(), e.g. "dataMeeting.bks".
	 */
	public String getFolderName() {
		return getDataName();
	}

	public String getBaseName() {
		return getDataName();
	}

	public String getBackupExtension() {
		return getDbTag();
	}

	/**
	 * The backup file is uploaded as "application/" plus this, the type local backups are saved
	 * with.
	 */
	public String getMimeSubtype() {
		return "octet-stream";
	}

	/**
	 * A file taken as a backup of this app must have this table, with an _id column.
	 */
	public String getTableName() {
		return "students";
	}

	/**
	 * The languages offered for the app: names, and the codes stored in "prefConflanguage".
	 */
	public CharSequence[] getLanguageEntries() {
		return getResources().getTextArray(R.array.array_languageNames_new);
	}

	public CharSequence[] getLanguageEntryValues() {
		return getResources().getTextArray(R.array.array_languageCodes_new);
	}

	public Field[] getStringIdFields() {
		return getStringFields();
	}

	/**
	 * What's-new notes, index-aligned with the version codes they came with.
	 */
	public int getVersionCodesResId() {
		return R.array.versionCodes;
	}

	public int getVersionNotesResId() {
		return R.array.versionNotes;
	}
}
