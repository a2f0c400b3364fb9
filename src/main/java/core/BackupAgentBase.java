package core;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * The system backup of the app's settings: the default preferences file, where the settings
 * screens write. An app's agent adds the helpers of its own files after super.onCreate().
 */
public class BackupAgentBase extends BackupAgentHelper {
	private static final String PREFS = "prefDefault";

	@Override
	public void onCreate() {
		super.onCreate();
		addHelper(PREFS, new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
	}
}
