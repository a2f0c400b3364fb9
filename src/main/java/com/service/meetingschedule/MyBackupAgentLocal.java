/*
 * Backs up and restores fifteen named SharedPreferences files under the helper key "prefLocal".
 * After a restore it reschedules the notification reminder and removes saved export and outline
 * locations from the default preferences, because those stored file and folder references are left
 * out of the restored state.
 */
package com.service.meetingschedule;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.export.FileExportUtils;

import com.service.meetingschedule.preferences.GeneralPreference;

import core.BackupAgentBase;

public class MyBackupAgentLocal extends BackupAgentBase {
	private static final String PREFS = "prefLocal";

	@Override
	public void onCreate() {
		super.onCreate();
		addHelper(PREFS, new SharedPreferencesBackupHelper(this, "meeting", "publictalk",
				"publictalks", "publictalksAssign",
				"schedule", "speaker", "SpeakersList",
                "Chairman", "Speakers", "Symposium",
                "Visiting", "specialEvents", "student",
                "students", "studentsS89"));
	}

	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();
		// Runs after the base restore handling, so the reminder is scheduled from the restored
		// preference values.
		GeneralPreference.scheduleNotificationReminder(this);

		// remove saved export uris and file names after a restore
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Each export target follows the same rule. If a Uri entry exists, its name and Uri are
		// removed; otherwise, on Android R or later, its name and File path are removed. Below R
		// with no Uri entry, both the name and the File entry are kept.
		if (prefs.contains("prefExportS89x1Uri"))
		{
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1Uri");
		}
		else if (FileExportUtils.isAndroidROrLater())
		{
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1File");
		}
		if (prefs.contains("prefExportS89x4Uri"))
		{
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4Uri");
		}
		else if (FileExportUtils.isAndroidROrLater())
		{
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4File");
		}
		// Folder Uris are removed whatever the platform version.
		editor.remove("prefExportS89FolderUri");
		editor.remove("prefExportS89ExcelFolderUri");
		if (prefs.contains("prefExportS99Uri"))
		{
			editor.remove("prefExportS99");
			editor.remove("prefExportS99Uri");
		}
		else if (FileExportUtils.isAndroidROrLater())
		{
			editor.remove("prefExportS99");
			editor.remove("prefExportS99File");
		}
		editor.remove("prefExportS99FolderUri");
		editor.remove("prefOutlinesUri");
		// apply writes the removals asynchronously, so this method does not block on disk.
		editor.apply();
	}
}
