package app.export;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage folders before API 8 and 19: paths on the external storage's root.
 */
class StorageLegacy {
	static File getDataDir(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
	}

	static File getRootDir(Context context) {
		return Environment.getExternalStorageDirectory();
	}
}
