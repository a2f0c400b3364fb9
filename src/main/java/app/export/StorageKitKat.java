package app.export;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage folders from API 19 on: the shared Documents folder holds the app's exports.
 */
class StorageKitKat {
	static File getRootDir(Context context) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
	}
}
