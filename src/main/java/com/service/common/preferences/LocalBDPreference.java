/*
 * Runs the local database backup section of a settings screen: back up, restore, share a backup,
 * toggle automatic backup and pick a backup folder. The backup location is resolved in a fixed
 * order: a persisted document tree URI on Lollipop and later, then the MediaStore
 * Documents/backups folder on Android R and later, then a plain File folder from the folder
 * preference or a default. BackupResult carries whichever form was found, either a File or a URI,
 * along with a display path and a date. Screen summaries are refreshed from it. Restores pass
 * through a confirmation dialog, an existence and read-permission check, SQLite verification and
 * then import. Activity results and permission grants re-enter these flows by request code.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import java.io.File;

import app.db.BaseDatabase;
import app.export.FileExportUtils;

import util.ErrorReporter;
import util.StringUtils;

import core.AppApplication;

/**
 * Both constructors wire listeners at once, so the preference XML must already be loaded by the
 * host before construction.
 */
public class LocalBDPreference extends PreferenceBase {
	
	/**
	 * Folder name used under external storage, under the first secondary storage root, and under
	 * Documents in MediaStore.
	 */
	private static final String Backups = "backups";
	public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
	public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
	public static final String Key_Data = "data";
	/**
	 * GET_FOLDER and GET_FILE come back through onActivityResult, while the PERMISSION_* codes
	 * come back through onRequestPermissionsResult, so they are dispatched separately.
	 */
	private static final int GET_FOLDER = 2;
	private static final int GET_FILE = 3;
	public static final int PERMISSION_BACKUP_REQUEST = 3;
	public static final int PERMISSION_RESTORE_REQUEST = 4;
	public static final int PERMISSION_SEND_REQUEST = 5;
	public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
	/**
	 * Used when creating tree documents, inserting MediaStore rows, filtering the file picker, and
	 * as the send type when the URI's type is unknown.
	 */
	private static final String defaultBackupMimeType = "application/octet-stream";
	private PreferenceScreen prefDBLocalBackup, prefDBLocalRestore, prefBackupFolder;
	private CheckBoxPreference prefDBLocalBackupAuto;
	/**
	 * Round-trips through instance state as a string under Key_Data.
	 */
	private Uri data;

	public LocalBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment activity) {
		super(activity);
		LoadPreferences();
	}

	/**
	 * Summaries refresh only when backupDatabase returns true; otherwise they stay unchanged, and
	 * a later PERMISSION_BACKUP_REQUEST grant re-enters this method.
	 */
	private void BackupFile() {
		if (BackupFile(PERMISSION_BACKUP_REQUEST, true))
			SetSummaryBackup();
	}

	/**
	 * KitKat and later always use the external storage root. Older versions prefer the first
	 * SECONDARY_STORAGE entry and fall back to the external root when that variable is unset.
	 */
	private static File GetBackupFolderDefault() {
		File folder;
		if (CommonHelper.getSdkVersion() >= Build.VERSION_CODES.KITKAT)
			folder = GetBackupFolderDefaultExt();
		else {
			folder = GetBackupFolderDefaultSd();
			if (folder == null)
				folder = GetBackupFolderDefaultExt();
		}
		return folder;
	}

	private static File GetBackupFolderDefaultExt() {
		return new File(Environment.getExternalStorageDirectory(), Backups);
	}

	private static File GetBackupFolderDefaultSd() {
		// The variable may list several mounts joined by the path separator, and only the first is
		// used: "/storage/sdcard1:/storage/usb" gives /storage/sdcard1/backups.
		String sdCard = System.getenv("SECONDARY_STORAGE");
		if (sdCard != null) {
			String[] sdCards = sdCard.split(File.pathSeparator);
			if (sdCards.length > 0)
				return new File(sdCards[0], Backups);
		}
		return null;
	}

	/**
	 * An unset folder preference selects the default folder. The directory is ensured before
	 * returning so that callers can build child files inside it.
	 */
	private static File GetBackupFolderFile(Context context) {
		String path = getPrefBackupFolder(context);
		final File folder;
		if (StringUtils.isEmpty(path))
			folder = GetBackupFolderDefault();
		else
			folder = new File(path);
		FileExportUtils.ensureDirectory(folder);
		return folder;
	}

	/**
	 * Text for the folder summary, following the same priority as the backup lookup: tree name,
	 * then MediaStore relative path, then absolute file path.
	 */
	private static String GetBackupPath(Context context) {
		if (FileExportUtils.isLollipopOrLater()) {
			Uri tree = getPrefBackupTreeUri(context);
			if (tree != null)
				return FileExportUtils.getUriName(tree);
		}
		if (FileExportUtils.isAndroidROrLater())
			return getMediaStoreFolderBackup();
		return GetBackupFolderFile(context).getAbsolutePath();
	}

	/**
	 * Lookup for writing a backup: when nothing exists yet, it creates an empty target document or
	 * MediaStore row so the caller gets a URI to write into. Without a tree on pre-R devices, the
	 * File from the lookup is returned even though it does not exist yet. Exceptions are reported,
	 * and the partly filled result is returned.
	 */
	public static BackupResult GetBackupUri(Context context) {
		BackupResult backup = GetBackupUri(context, false);
		try {
			// No backup yet: create the target document in the chosen folder or in the media store
			if (!backup.exists()) {
				String backupFileName = GetDefaultBackupFileName(context);
				if (FileExportUtils.isLollipopOrLater()) {
					Uri uriFolder = getPrefBackupTreeUri(context);
					if (uriFolder != null) {
						Uri uriParent = DocumentsContract.buildDocumentUriUsingTree(uriFolder,
							DocumentsContract.getTreeDocumentId(uriFolder));
						// createDocument can return null. In that case backupUri stays null,
						// exists() stays false, and pathUri keeps the folder name set by the
						// lookup.
						Uri uriFile = DocumentsContract.createDocument(context.getContentResolver(), uriParent,
							defaultBackupMimeType, backupFileName);
						backup.backupUri = uriFile;
						if (uriFile != null)
							backup.pathUri = FileExportUtils.getUriName(uriFile);
						// A new document has no modification time read back, so the creation
						// moment is used for the summary date.
						backup.date = System.currentTimeMillis();
						// Returning here keeps a tree-based backup from also getting a MediaStore
						// row.
						return backup;
					}
				}
				if (FileExportUtils.isAndroidROrLater()) {
					ContentValues values = FileExportUtils.buildMediaValuesWithTitle(context, backupFileName,
						StringUtils.combineStrings(context, R.string.BACKUP_DESCRIPTION, R.string.CHOOSE_FILE_PROMPT), null);
					values.put(MediaStore.MediaColumns.MIME_TYPE, defaultBackupMimeType);
					// SIZE is filled from the current database file length.
					values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(BaseDatabase.getDatabaseFile(context).length()));
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, getMediaStoreFolderBackup());
					backup.backupUri = context.getContentResolver().insert(FileExportUtils.getExternalFilesUri(), values);
					// Gives a display path such as Documents/backups/base.ext, matching the
					// RELATIVE_PATH inserted above.
					backup.pathUri = getMediaStoreFolderBackup() + File.separator + backupFileName;
					backup.date = System.currentTimeMillis();
					backup.fromMediaStore = true;
				}
			}
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, context);
		}
		return backup;
	}

	/**
	 * checkDefault only affects the plain-file branch. The tree branch returns from inside its try
	 * block whether or not the file is found, so only an exception there falls through to the
	 * MediaStore or File branches.
	 */
	private static BackupResult GetBackupUri(Context context, boolean checkDefault) {
		BackupResult backup = new BackupResult();
		String backupFileName = GetDefaultBackupFileName(context);
		if (FileExportUtils.isLollipopOrLater()) {
			Uri uriFolder = getPrefBackupTreeUri(context);
			if (uriFolder != null) {
				Cursor c = null;
				try {
					Uri uriChildren = DocumentsContract.buildChildDocumentsUriUsingTree(uriFolder,
						DocumentsContract.getTreeDocumentId(uriFolder));
					String nameColumn = Document.COLUMN_DISPLAY_NAME;
					String[] projection = new String[]{Document.COLUMN_DOCUMENT_ID, nameColumn,
						Document.COLUMN_LAST_MODIFIED};
					// The loop below re-checks each display name, so a provider that returns
					// unfiltered children still yields only an exact match.
					String selection = nameColumn + " = ? ";
					String[] selectionArgs = new String[]{backupFileName};
					c = context.getContentResolver().query(uriChildren, projection, selection, selectionArgs, null);
					if (c != null && c.moveToFirst()) {
						int idCol = c.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
						int nameCol = c.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
						int dateCol = c.getColumnIndex(Document.COLUMN_LAST_MODIFIED);
						do {
							if (backupFileName.equals(c.getString(nameCol))) {
								backup.backupUri = DocumentsContract.buildDocumentUriUsingTree(uriFolder,
									c.getString(idCol));
								backup.pathUri = FileExportUtils.getUriName(backup.backupUri);
								backup.date = c.getLong(dateCol);
								return backup;
							}
						} while (c.moveToNext());
					}
					// Not found: only the folder name is set, with no URI, so exists() is false
					// and messages show the folder.
					backup.pathUri = FileExportUtils.getUriName(uriFolder);
					return backup;
				} catch (SecurityException ex) {
					ErrorReporter.reportError(ex, context);
				} catch (Exception ex) {
					ErrorReporter.reportError(ex, context);
				} finally {
					FileExportUtils.closeCursor(c);
				}
			}
		}
		if (FileExportUtils.isAndroidROrLater()) {
			Cursor c = null;
			try {
				String[] proj = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME};
				// The trailing % also finds the name MediaStore gave it, with ".bin" added for its MIME type.
				String selection =
					MediaStore.MediaColumns.DISPLAY_NAME + " Like '" + backupFileName.replace(".", "%.") + "%'";
				// replace turns each dot into "%.", so "base.ext" becomes the pattern
				// "base%.ext%", which also matches names with text inserted before the dot. The
				// first row returned is taken, since no sort order is given.
				c = context.getContentResolver().query(FileExportUtils.getExternalFilesUri(), proj, selection, null,
					null);
				if (c != null && c.moveToFirst()) {
					// Cursor columns follow the projection order: 0 id, 1 relative path, 2 date
					// modified, 3 display name.
					backup.backupUri = ContentUris.withAppendedId(FileExportUtils.getExternalFilesUri(), c.getInt(0));
					backup.pathUri = c.getString(1) + c.getString(3);
					// MediaStore DATE_MODIFIED is in seconds. Multiplying by 1000 gives the
					// millisecond timestamps used by the tree branch and System.currentTimeMillis.
					backup.date = c.getLong(2) * 1000;
					backup.fromMediaStore = true;
				}
			} catch (Exception ex) {
				ErrorReporter.reportError(ex, context);
			} finally {
				FileExportUtils.closeCursor(c);
			}
		} else {
			// Pre-R with no usable tree: a plain File in the configured or default folder.
			File folder = GetBackupFolderFile(context);
			backup.backupFile = new File(folder, backupFileName);
			// If the configured folder lacks the file, the default external folder's file is used
			// whether or not it exists. When neither exists, the result points at the default path
			// and exists() is false.
			if (checkDefault)
				if (!backup.backupFile.exists())
					backup.backupFile = new File(GetBackupFolderDefaultExt(), backupFileName);
		}
		return backup;
	}

	/**
	 * Base name, a dot, then the backup extension; base "app" with extension "db" gives "app.db".
	 */
	private static String GetDefaultBackupFileName(Context context) {
		AppApplication application = (AppApplication)context.getApplicationContext();
		return application.getBaseName().concat(".").concat(application.getBackupExtension());
	}

	/**
	 * Enables the default-folder fallback, so a plain-file backup left in the default folder is
	 * still found after the folder preference points elsewhere.
	 */
	public static BackupResult GetRestoreUri(Context context) {
		return GetBackupUri(context, true);
	}

	/**
	 * Each key looked up here must exist in the loaded XML, since every result is cast and used
	 * directly.
	 */
	private void LoadPreferences() {
		PreferenceScreen prefDBLocalWarning = (PreferenceScreen) findPreference("prefDBLocalWarning");
		prefDBLocalWarning.setSummary(StringUtils.buildWarningText(mContext, R.string.WARNING_PART1,
			R.string.WARNING_PART2, R.string.WARNING_PART3));
		prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
		prefDBLocalBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				BackupFile();
				return true;
			}
		});
		prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
		prefDBLocalRestore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The backup is looked up again on each click, so a backup made since the screen
				// opened is found.
				RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, GetRestoreUri(mActivity));
				return true;
			}
		});
		// Must run after prefDBLocalRestore is assigned, because it enables or disables that item.
		SetSummaryBackup();
		PreferenceScreen prefDBLocalSend = (PreferenceScreen) findPreference("prefDBLocalSend");
		prefDBLocalSend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SendBackup();
				return true;
			}
		});
		prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = (Boolean)newValue;
				// Enabling needs write permission; returning false leaves the box unchecked, and a
				// later PERMISSION_AUTOBACKUP_REQUEST grant checks it. Disabling needs no
				// permission.
				if (value)
				{
					if (!CommonHelper.requestWriteStoragePermission(mActivity, PERMISSION_AUTOBACKUP_REQUEST))
						return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});
		prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		prefBackupFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// The picker receives both preference keys; its result arrives as GET_FOLDER
					// and is stored by saveUriBackup.
					Intent intent = FileExportUtils.getOpenTreeIntent(mContext, LocalBDPreference.KeyPrefDBLocalUriTree, LocalBDPreference.KeyPrefDBLocalFolder, mContext.getString(R.string.FOLDER_PICKER_TITLE));
					startActivityForResult(intent, GET_FOLDER);
				} catch (Exception ex) {
					ErrorReporter.handleError(ex, mActivity);
				}
				return true;
			}
		});
		PreferenceScreen prefSelectFile = (PreferenceScreen) findPreference("prefDBLocalSelectFile");
		// Picking an arbitrary file uses ACTION_OPEN_DOCUMENT, which exists from KitKat; older
		// versions remove the item from the prefDBLocalMain category instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			prefSelectFile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
						// browser.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.setType("*/*");
						String[] mimeTypes = new String[] { "text/message", defaultBackupMimeType};
						intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							intent.putExtra("android.provider.extra.PROMPT",
								mContext.getString(R.string.CHOOSE_FILE_PROMPT));
						// From Oreo, the picker opens at the persisted backup tree when one is
						// available.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Uri tree = getPrefBackupTreeUri(mContext);
							if (tree != null)
								intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
									DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)));
						}
						startActivityForResult(intent, GET_FILE);
					} catch (Exception ex) {
						ErrorReporter.handleError(ex, mActivity);
					}
					return true;
				}
			});
		else {
			PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("prefDBLocalMain");
			preferenceCategory.removePreference(prefSelectFile);
		}
	}

	/**
	 * Resolves the backup again and restores without a dialog; this is the path a
	 * PERMISSION_RESTORE_REQUEST grant resumes.
	 */
	public static void RestoreBackupFile(Activity context, int requestId) {
		RestoreBackupFile(context, requestId, GetRestoreUri(context));
	}

	/**
	 * A missing backup only shows a message. Otherwise a non-cancelable dialog means only OK or
	 * Cancel closes it, and OK runs the checked restore.
	 */
	public static void RestoreFile(final Activity mActivity, final int requestId, final BackupResult backup) {
		if (!backup.exists())
			ErrorReporter.showMessageRes(mActivity, R.string.NO_FILE_TO_RESTORE);
		else
			new AlertDialog.Builder(mActivity).setIcon(CommonHelper.getDialogIcon(mActivity))
				.setTitle(R.string.RESTORE_DIALOG_TITLE)
				.setMessage(getMessageRestoring(mActivity, backup))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RestoreBackupFile(mActivity, requestId, backup);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
	}
	/**
	 * Existence is checked again when OK is pressed, with a toast showing the path if it is gone.
	 * The read-permission step applies only to File backups; if it returns false, the grant later
	 * re-enters through RestoreBackupFile(Activity, int).
	 */
	private static void RestoreBackupFile(final Activity context, final int requestId, final LocalBDPreference.BackupResult backup) {
		try {
			if (backup.existsBackup(context))
				if (backup.CheckPermissionRead(context, requestId))
					RestoreBackupFile(context, backup);
		} catch (Exception ex) {
			ErrorReporter.handleError(ex, context);
		}
	}

	/**
	 * URI backups are turned into a File before verification. Import gets the activity as
	 * ChangeListener only when it implements that interface. Returns false when there is nothing
	 * to restore, verification fails (an error is shown) or an exception occurs.
	 */
	private static boolean RestoreBackupFile(final Activity context, final LocalBDPreference.BackupResult backup) {
		try {
			File backupFile = backup.backupFile;
			if (backupFile == null) {
				Uri backupUri = backup.backupUri;
				if (backupUri == null)
					return false;
				backupFile = FileExportUtils.getFileFromUri(context, backupUri);
			}
			if (verifyBackup(context, backupFile))
				return BaseDatabase.importFromFile(context,
						(BaseDatabase.ChangeListener) (context instanceof BaseDatabase.ChangeListener ? context :
							null), backupFile);
			ErrorReporter.showErrorRes(context, R.string.INVALID_BACKUP_MESSAGE);
		} catch (Exception ex) {
			ErrorReporter.handleError(ex, context);
		}
		return false;
	}

	/**
	 * Returns false when the intent has no URI or no display path can be derived. Otherwise it
	 * returns true once the dialog is shown, and OK restores directly without the existence and
	 * permission checks used for stored backups.
	 */
	public static boolean RestoringFile(final Activity activity, final Intent data) {
		LocalBDPreference.BackupResult backup;
		if (data == null || data.getData() == null)
			return false;
		backup = new BackupResult(activity, data.getData());
		if (backup.pathUri == null)
			return false;
		data.setData(null);
		new AlertDialog.Builder(activity).setIcon(CommonHelper.getDialogIcon(activity))
			.setTitle(R.string.RESTORE_DIALOG_TITLE)
			.setMessage(getMessageRestoring(activity, backup))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					RestoreBackupFile(activity, backup);
				}
			})
			.setNegativeButton(android.R.string.cancel, null).setCancelable(false).show();
		return true;
	}

	/**
	 * Callers continue or refresh only when this returns true.
	 */
	private boolean BackupFile(int requestId, boolean autoBackup) {
		return BaseDatabase.backupDatabase(mActivity, requestId, false, autoBackup);
	}

	/**
	 * Makes a fresh non-automatic backup first, then finds it with the restore lookup and shares
	 * it through an ACTION_SEND chooser. The application label serves as subject, title and
	 * chooser title.
	 */
	private void SendBackup() {
		try {
			if (!BackupFile(PERMISSION_SEND_REQUEST, false))
				return;
			BackupResult backup = GetRestoreUri(mContext);
			if (!backup.existsBackup(mContext))
				return;
			// File backups are wrapped in a file-provider URI; tree and MediaStore backups are
			// shared by their own URI.
			Uri uri = backup.getUriFile(mContext);
			String label = mActivity.getText(mActivity.getApplicationInfo().labelRes).toString();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			String mimeType = FileExportUtils.getUriMimeType(mContext, uri);
			intent.setType(mimeType != null ? mimeType : defaultBackupMimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// The read grant lets the receiving app open the content URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, label);
			intent.putExtra(Intent.EXTRA_TITLE, label);
			mContext.startActivity(Intent.createChooser(intent, label));
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, mContext);
		}
	}

	/**
	 * Opens the file read-only and asks for _id from the app's table with a limit of 1. Any
	 * exception, such as a file that is not a database or lacks the table or column, gives false.
	 * An empty table still passes, because a non-null cursor with zero rows counts as valid.
	 */
	private static boolean verifyBackup(Context context, File backupFile) {
		boolean backupVerification = true;
		SQLiteDatabase backupDB = null;
		Cursor backupResponse = null;
		try {
			String tableName = ((AppApplication)context.getApplicationContext()).getTableName();
			backupDB = SQLiteDatabase.openDatabase(backupFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
			backupResponse = backupDB.query(tableName, new String[]{"_id"}, null, null, null, null, null, "1");
			if (backupResponse == null)
				backupVerification = false;
		} catch (Exception ex) {
			backupVerification = false;
		} finally {
			if (backupResponse != null)
				backupResponse.close();
			if (backupDB != null)
				backupDB.close();
		}

		return backupVerification;
	}

	/**
	 * With a backup present, the backup item shows its date and the enabled restore item shows its
	 * path. Without one, both show the NO_BACKUP_FOUND text and restore is disabled.
	 */
	private void SetSummaryBackup() {
		String summary, pathSummary;
		BackupResult backup = GetRestoreUri(mContext);
		if (backup.exists()) {
			summary = StringUtils.formatLabelValue(mContext.getString(R.string.BACKUP_DATE_FORMAT), backup.GetDateTime());
			prefDBLocalRestore.setEnabled(true);
			pathSummary = backup.getPath();
		} else {
			summary = mContext.getString(R.string.NO_BACKUP_FOUND);
			prefDBLocalRestore.setEnabled(false);
			pathSummary = summary;
		}
		prefDBLocalBackup.setSummary(summary);
		prefDBLocalRestore.setSummary(pathSummary);
	}

	private void SetSummaryBackupFolder() {
		prefBackupFolder.setSummary(getSummaryTip(GetBackupPath(mContext), mContext.getString(R.string.BACKUP_FOLDER_TIP)));
	}

	/**
	 * Relative path Documents/backups, used both as the MediaStore RELATIVE_PATH and in the folder
	 * summary.
	 */
	@TargetApi(Build.VERSION_CODES.Q)
	private static String getMediaStoreFolderBackup() {
		return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
	}

	/**
	 * Holds a plain-file backup in backupFile, or a tree document or MediaStore row in backupUri.
	 * When backupFile is set, every accessor uses it first.
	 */
	public static class BackupResult {
		public File backupFile;
		public Uri backupUri;
		public boolean fromMediaStore;
		String pathUri;
		/**
		 * Milliseconds. It stays 0 for results built from a picked URI, where backupFile is null
		 * as well.
		 */
		long date;

		public BackupResult() {
		}

		public BackupResult(Context context, Uri uri) {
			backupUri = uri;
			pathUri = FileExportUtils.getDisplayPath(context, uri);
		}

		/**
		 * Only File backups need the media read permission, and the request's result decides
		 * whether restore proceeds now. URI backups return true without a request.
		 */
		public boolean CheckPermissionRead(Activity activity, int requestId) {
			if (backupFile != null)
				return CommonHelper.requestReadMediaPermission(activity, requestId);
			return true;
		}

		public String GetDateTime() {
			if (backupFile != null)
				return DateUtils.formatTimestamp(backupFile.lastModified());
			else
				return DateUtils.formatTimestamp(date);
		}

		/**
		 * A URI counts as existing without being queried; a File is checked on disk.
		 */
		public boolean exists() {
			if (backupFile != null)
				return backupFile.exists();
			else
				return backupUri != null;
		}

		/**
		 * Shows a toast with the path when the backup is missing, so callers only need to stop on
		 * false.
		 */
		public boolean existsBackup(Context context) {
			if (exists())
				return true;
			ErrorReporter.showToast(context, StringUtils.formatMessage(context.getString(R.string.BACKUP_NOT_FOUND_MESSAGE), getPath()));
			return false;
		}

		public String getPath() {
			if (backupFile != null)
				return backupFile.getAbsolutePath();
			else
				return pathUri;
		}

		public Uri getUriFile(Context context) {
			if (backupFile != null)
				return FileExportUtils.getFileProviderUri(context, backupFile);
			else
				return backupUri;
		}
	}

	/**
	 * Stores the picked tree and folder, then refreshes both summaries, since the backup lookup
	 * depends on the folder.
	 */
	private void saveUriBackup(final Intent data) {
		saveSettingsFolderWrite(data, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		SetSummaryBackup();
	}

	/**
	 * A null result means no usable persisted tree, which sends callers on to the MediaStore or
	 * File branches.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Uri getPrefBackupTreeUri(final Context context) {
		return FileExportUtils.findPersistedUri(context, getPrefBackupTreeString(context));
	}


	/**
	 * Builds prefix, two spaces plus the path, a space, then the suffix.
	 */
	private static String getMessageRestoring(Context context, BackupResult backup) {
		return StringUtils.concatParts(context.getString(R.string.RESTORE_MESSAGE_PREFIX), "  ".concat(backup.getPath()), " ",
			context.getString(R.string.RESTORE_MESSAGE_SUFFIX));
	}

	/**
	 * Empty when unset, which findPersistedUri receives as-is.
	 */
	private static String getPrefBackupTreeString(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalUriTree, "");
	}

	/**
	 * Empty when unset, which GetBackupFolderFile treats as "use the default folder".
	 */
	private static String getPrefBackupFolder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalFolder, "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers are ignored; only RESULT_OK results are dispatched.
		if (resultCode == Activity.RESULT_OK)
			try {
				switch (requestCode) {
					case GET_FOLDER:
						saveUriBackup(data);
						break;
					case GET_FILE:
						RestoringFile(mActivity, data);
						break;
					default:
						break;
				}
			} catch (Exception ex) {
				ErrorReporter.handleError(ex, mActivity);
			}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Nothing runs unless the grant is confirmed. Each code resumes the action that asked for
		// permission: backup, send, restore (looked up again), or checking the auto-backup box.
		if (CommonHelper.isPermissionGranted(mActivity, requestCode, grantResults))
			switch (requestCode) {
				case PERMISSION_BACKUP_REQUEST:
					BackupFile();
					break;
				case PERMISSION_SEND_REQUEST:
					SendBackup();
					break;
				case PERMISSION_RESTORE_REQUEST:
					RestoreBackupFile(mActivity, requestCode);
					break;
				case PERMISSION_AUTOBACKUP_REQUEST:
					prefDBLocalBackupAuto.setChecked(true);
					break;
				case 24219:
					BaseDatabase.resetDatabase(mContext);
					break;
				default:
					break;
			}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A stored value is parsed back only when non-empty, so data stays null otherwise.
		String value = savedInstanceState.getString(Key_Data);
		if (!StringUtils.isEmpty(value))
			data = Uri.parse(value);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (data != null)
			outState.putString(Key_Data, data.toString());
	}
}
