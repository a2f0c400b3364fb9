package app;

import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;

/**
 * Tells Android's backup service that the settings or the data changed, so the app's backup
 * agent runs at the next backup pass.
 */
public class AppBackupManager {
	private final BackupManager backupManager;

	public AppBackupManager(Context context) {
		backupManager = new BackupManager(context);
	}

	public static AppBackupManager getInstance(Context context) {
		return new AppBackupManager(context);
	}

	/**
	 * The backup service exists from Android 2.2 (API 8).
	 */
	public static boolean isAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public void dataChanged() {
		backupManager.dataChanged();
	}

	public void notifyChanged() {
		dataChanged();
	}
}
