package app.export;

import android.content.Context;

import java.io.File;

/**
 * Storage folders from API 8 on: the app's own folder on the external storage.
 */
class StorageFroyo {
	static File getDataDir(Context context) {
		return context.getExternalFilesDir(null);
	}
}
