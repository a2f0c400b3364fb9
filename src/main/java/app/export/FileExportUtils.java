/*
 * Exports, shares and picks files across Android storage models. An ExportTarget wraps either a
 * content Uri (a persisted document tree, a single document or a MediaStore row) or a plain file
 * path, and its methods branch on which one is set and on the SDK level. Writing runs
 * findOrCreate, then createTarget, then openOutputStream2; this leaves the written location in
 * resultUri and, for plain paths, the file in tempFile, which getResultUri and deleteTemp read
 * afterwards. Spreadsheet export fills a StyleSheet from a Cursor and saves it to a target read
 * from preferences, then hands the Uri to the share chain. The share chain starts a view or send
 * intent and, when notifications are allowed, posts a notification with view and share actions.
 * The remaining static helpers map MIME types to type codes, build picker intents, take persisted
 * Uri grants and copy streams, files and Uris.
 */
package app.export;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.service.common.CommonHelper;
import com.service.common.CursorHelper;
import com.service.common.FileListActivity;
import com.service.common.DateUtils.CivilDate;
import com.service.common.preferences.PreferenceBase;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import app.db.GroupedCursorAdapter;
import core.AppApplication;
import notification.NotificationHelper;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;
import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;
import xlsx.StyleSheet.Sheet.Cell;
import xlsx.StyleSheet.Sheet.Column;
import xlsx.StyleSheet.Sheet.Row;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Every member is static, and because the class is abstract it cannot be instantiated directly.
 */
public abstract class FileExportUtils {
	/**
	 * Default-preferences key that records whether the notification permission has been asked for
	 * yet; when the key is absent it reads as true, meaning not yet asked.
	 */
	private static final String FirstTimeNotification = "FirstTimeNotification";

	/**
	 * Export opens the file in a viewer; Share and Send both take the send branch in startShare,
	 * which treats them alike.
	 */
	public enum ExportMode {
		Export,
		Share,
		Send
	}

	/**
	 * Result of getNotificationPermission: Asked means a request was just started and nothing
	 * should be shown yet, Denied shares without a notification, and Granted posts one.
	 */
	public enum NotificationPermission {
		Asked,
		Denied,
		Granted
	}

	/**
	 * Every mode maps to the same code, so a permission result cannot tell the modes apart by its
	 * request code.
	 */
	public static int getRequestCode(ExportMode mode) {
		return 8501;
	}

	/**
	 * Each constructor fills either uri or path. Most methods test uri first and fall back to
	 * path, and an empty target, with neither set, is what lookups return to mean "not found".
	 */
	public static class ExportTarget {
		public ExportTarget(File root) {
			this(root.getAbsolutePath());
		}

		/**
		 * folderName only affects the fallback in getRelativePath, where it replaces the default
		 * Downloads directory as the first relative-path component.
		 */
		public ExportTarget(File root, String folderName) {
			this(root);

			this.folderName = folderName;
		}

		public ExportTarget(String path) {
			this.path = path;
		}

		/**
		 * Restores what saveState wrote. A PickUri entry wins; otherwise PickFile is read, which
		 * is null when the bundle holds neither key.
		 */
		public ExportTarget(Bundle savedState) {
			if (savedState.containsKey("PickUri"))
				uri = Uri.parse(savedState.getString("PickUri"));
			else
				path = savedState.getString("PickFile");
		}
		
		public ExportTarget(Context context, String keyUri, String keyFolder) {
			this(context, PreferenceManager.getDefaultSharedPreferences(context), keyUri, keyFolder);
		}

		/**
		 * On scoped storage (Android R and later) a stored Uri is used only if it is still among
		 * the persisted grants, so a revoked Uri leaves the target empty; earlier versions read
		 * the folder path preference instead.
		 */
		public ExportTarget(Context context, SharedPreferences preferences, String keyUri, String keyFolder) {
			if (FileExportUtils.usesScopedStorage()) {
				uri = findPersistedUri(context, preferences.getString(keyUri, ""));
			} else {
				path = preferences.getString(keyFolder, "");
			}
		}

		public ExportTarget(Uri uri) {
			this.uri = uri;
		}

		public static ExportTarget fromString(String text) {
			if (text != null && text.startsWith("content"))
				return new ExportTarget(Uri.parse(text));
			else
				return new ExportTarget(text);
		}

		public static ExportTarget fromPreferences(Context context, SharedPreferences preferences, String keyUri,
		                                           String keyFolder) {
			return fromPreferencesWithMode(context, preferences, keyUri, keyFolder, FileExportUtils.isAndroidROrLater());
		}

		/**
		 * fromPreferences passes isAndroidROrLater as scoped. A null keyUri forces the folder
		 * preference even when scoped. The flag set below lets getLabel show the default Downloads
		 * label on Android R and later.
		 */
		public static ExportTarget fromPreferencesWithMode(Context context, SharedPreferences preferences, String keyUri,
		                                                   String keyFolder, boolean scoped) {
			ExportTarget target;
			if (scoped && keyUri != null)
				target = new ExportTarget(findPersistedUri(context, preferences.getString(keyUri, "")));
			else
				target = new ExportTarget(preferences.getString(keyFolder, ""));
			target.fromPreferences = true;
			return target;
		}

		/**
		 * Switches on Lollipop rather than Android R, so from Lollipop on only the persisted Uri
		 * is read and the folder preference is ignored; fromPreferences stays false here.
		 */
		public static ExportTarget fromPreferencesForLollipop(Context context, SharedPreferences preferences, String keyUri,
		                                                      String keyFolder) {
			if (isLollipopOrLater())
				return new ExportTarget(findPersistedUri(context, preferences.getString(keyUri, "")));
			else
				return new ExportTarget(preferences.getString(keyFolder, ""));
		}

		/**
		 * Set by openOutputStream2 to the Uri that createTarget produced, or to null on failure;
		 * callers read it through getResultUri once writing has finished.
		 */
		private Uri resultUri;
		/**
		 * Non-null only when createTarget fell through to a plain file under path.
		 * openOutputStream2 then writes to this file directly, and deleteTemp later hands it to
		 * the media scanner.
		 */
		private File tempFile;
		private String folderName = Environment.DIRECTORY_DOWNLOADS;
		private boolean fromPreferences = false;
		Uri uri;
		String path;

		public Uri getUri2() {
			return uri;
		}

		/**
		 * A path target is wrapped in a FileProvider Uri so it can be handed to other apps. Path
		 * must be set, because getFile builds a File from it.
		 */
		public Uri getUriOrProviderUri(Context context) {
			if (uri != null)
				return uri;
			else
				return getFileProviderUri(context, getFile());
		}
		public boolean hasPath() {
			return !StringUtils.isEmpty(path);
		}

		public boolean hasUri() {
			return uri != null;
		}

		public boolean isEmpty() {
			return uri == null && StringUtils.isEmpty(path);
		}

		/**
		 * A Uri is judged by the MIME type its provider reports, a path only by its suffix, and
		 * that suffix check is case-sensitive: "a.pdf" matches but "a.PDF" does not.
		 */
		public boolean isPdf(Context context) {
			if (uri != null) {
				return StringUtils.areEqual(getUriMimeType(context, uri), getMimeForType(8));
			} else {
				return isPdfName(path);
			}
		}

		/**
		 * Returns 0 when the document cannot be resolved or the target is empty. For a path that
		 * names no file, File.length also yields 0.
		 */
		public long getSize(Context context) {
			if (uri != null) {
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				if (node != null)
					return node.length();
			} else if (!isEmpty()) {
				return getFile().length();
			}
			return 0;
		}

		/**
		 * For a path, the extension is lowercased and mapped through MimeTypeMap before
		 * getTypeCode. For example, "scan.PDF" gives "pdf", then "application/pdf", then 8. A MIME
		 * type that getTypeCode does not know gives -2, which matches no listed code.
		 */
		public boolean matchesType(Context context, int type) {
			String mimeType;
			if (uri != null)
				mimeType = FileExportUtils.getUriMimeType(context, uri);
			else
				mimeType = FileExportUtils.getMimeFromExtension(FileExportUtils.getExtension(path));
			return getTypeCode(mimeType) == type;
		}

		/**
		 * Reads the target into sheet. Any exception is logged, and an OutOfMemoryError from a
		 * large file shows a toast; both cases return false.
		 */
		public boolean writeTo(Context context, StyleSheet sheet) {
			try {
				if (uri != null)
					return sheet.loadFromUri(context, uri);
				else
					return sheet.loadFromPath(path);
			} catch (Exception ex) {
				ErrorReporter.logException(ex, context);
			} catch (OutOfMemoryError exm) {
				ErrorReporter.showToast(context,
                        R.string.ErrorFinLarge);
			}
			return false;
		}

		/**
		 * Writes the bundle keys that the Bundle constructor reads back; a Uri target stores its
		 * string form.
		 */
		public void saveState(Bundle outState) {
			if (uri != null) {
				outState.putString("PickUri", uri.toString());
			} else {
				outState.putString("PickFile", path);
			}
		}

		/**
		 * The dot is one of the characters sanitizeFileName strips, so the extension is appended
		 * after sanitizing: "Report 1.5/x" becomes "Report 15x" and then "Report 15x.xlsx". The
		 * returned Uri is the resultUri that openOutputStream2 sets as a side effect; any
		 * exception is logged and gives null.
		 */
		public Uri saveSheetAs(Context context, StyleSheet sheet, String fileName) {
			try {
				fileName = FileExportUtils.sanitizeFileName(fileName);
				sheet.writeTo(context, this.openOutputStream2(context, fileName.concat(".xlsx")));
				return this.getResultUri();
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
			return null;
		}

		/**
		 * Folder and name are joined with an underscore by joinNames and then sanitized as a
		 * single name, so the folder becomes part of the file name rather than a subdirectory.
		 */
		public Uri saveSheetWithName(Context context, StyleSheet sheet, String folder, String fileName) {
			return saveSheetAs(context, sheet, joinNames(folder, fileName));
		}

		/**
		 * Only a plain-path target before Android R goes through the storage-permission helper,
		 * and its result is returned unchanged. Any Uri target, and any device on R or later, is
		 * treated as writable.
		 */
		public boolean hasWritePermission(Activity activity, int requestCode) {
			if (!isAndroidROrLater() && uri == null) {
				return CommonHelper.requestWriteStoragePermission(activity, requestCode);
			} else
				return true;
		}
		
		public boolean hasWritePermissionFor(Activity activity, ExportMode mode) {
			return hasWritePermission(activity, FileExportUtils.getRequestCode(mode));
		}

		/**
		 * The file is not removed. It is passed to the media scanner with the PDF MIME type, and
		 * the reference is then dropped, so a second call does nothing.
		 */
		public void deleteTemp(Context context) {
			if (tempFile != null) {
				scanPdfFile(context, tempFile);
				tempFile = null;
			}
		}

		/**
		 * A Uri target only has to exist as a document; a path target must also be readable. An
		 * empty target returns false without showing a message.
		 */
		public boolean checkReadable(Context context, boolean notify) {
			if (uri != null) {
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				return checkDocumentFile(node, context, notify);
			} else if (!isEmpty()) {
				return canReadFile(getFile(), context, notify);
			}
			return false;
		}

		/**
		 * A path target deletes the file directly, while a Uri target goes through DocumentFile.
		 * Exceptions, such as one caused by a null path, are logged and give false.
		 */
		public boolean deleteContent(Context context) {
			try {
				if (uri == null)
					return this.getFile().delete();
				else {
					DocumentFile node = DocumentFile.fromSingleUri(context, uri);
					if (node != null)
						return node.delete();
				}
			} catch (Exception e) {
	            ErrorReporter.logException(e, context);
			}
			return false;
		}

		/**
		 * An unresolvable document and an empty target both count as not existing.
		 */
		public boolean exists2(Context context) {
			if (uri != null) {
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				if (node != null)
					return node.exists();
			} else if (!isEmpty()) {
				return this.getFile().exists();
			}
			return false;
		}

		/**
		 * uri must be a document-tree Uri, because the child listing is built from its tree
		 * document id. Returns null below Lollipop, for path targets, or when the query throws.
		 * The caller owns any returned cursor and must close it.
		 */
		public Cursor queryChildren(Context context, String[] projection, String where, String[] args, String order) {
			if (isLollipopOrLater() && uri != null) {
				Uri parentDocumentUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
						DocumentsContract.getTreeDocumentId(uri));
				try {
					return context.getContentResolver().query(parentDocumentUri, projection, where, args, order);
				} catch (Exception ex) {
					ErrorReporter.logException(ex, context);
				}
			}
			return null;
		}

		/**
		 * path must not be null, because the File constructor rejects null; an empty path yields a
		 * File with an empty name.
		 */
		public File getFile() {
			return new File(path);
		}

		public String getDisplayName(Context context) {
			try {
				if (uri != null)
					return FileExportUtils.getDisplayName(context, uri);
				else
					return new File(path).getName();
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
			return null;
		}

		/**
		 * Nothing is created here. It returns a target for an existing item, or an empty target
		 * that createTarget reads as the signal to create one. A tree Uri lists its children.
		 * Otherwise, before Android R, the name is simply joined to path. On Android R and later
		 * it checks path when allowCreate is false, or MediaStore when allowCreate is true.
		 */
		public ExportTarget findOrCreate(Context context, String displayName, boolean allowCreate) {
			if (isLollipopOrLater() && uri != null) {
				String[] projection = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
						DocumentsContract.Document.COLUMN_DISPLAY_NAME };
				String where = DocumentsContract.Document.COLUMN_DISPLAY_NAME.concat(" Like ?");
				// The dot is widened to "%." for LIKE, so "report.xlsx" becomes "report%.xlsx" and
				// would also match "report (1).xlsx"; the exact-name comparison in the loop keeps
				// only the real name.
				String[] whereArgs = { displayName.replace(".", "%.") };

				Cursor cursor = null;
				try {
					cursor = queryChildren(context, projection, where, whereArgs, null);
					if (cursor != null && cursor.moveToFirst()) {
						int docIdIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						int nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
						do {
							if (displayName.equals(cursor.getString(nameIdx))) {
								return new ExportTarget(DocumentsContract.buildDocumentUriUsingTree(uri,
										cursor.getString(docIdIdx)));
							}
						} while (cursor.moveToNext());

					}
				} catch (Exception ex) {
					ErrorReporter.logException(ex, context);
				} finally {
					closeCursor(cursor);
				}
			} else if (!isAndroidROrLater()) {
				// The name is joined to path without checking that the file exists. A pre-R target
				// therefore never comes back empty from here, and createTarget goes on to its
				// plain-file branch.
				return new ExportTarget(new File(path, displayName));
			} else {
				// When creation is not allowed, only an existing, readable file under path counts
				// as found.
				if (!allowCreate) {
					if (!StringUtils.isEmpty(path)) {
						File file = new File(path, displayName);
						if (file.exists() && file.canRead()) {
							return new ExportTarget(new File(path, displayName));
						} else if (file.exists() && file.canRead()) {
							return new ExportTarget(file);
						}
					}
				}
				if (allowCreate) {
					Cursor cursor = null;
					try {
						String[] projection = { MediaStore.Files.FileColumns._ID,
								MediaStore.Files.FileColumns.RELATIVE_PATH,
								MediaStore.Files.FileColumns.DISPLAY_NAME };
						String where = MediaStore.Files.FileColumns.DISPLAY_NAME.concat(" Like ?");
						where += " And ";
						where += MediaStore.Files.FileColumns.RELATIVE_PATH + "=? ";
						// The same wildcard pattern is used here, and the exact-name check below
						// keeps only the real name. Rows are ordered by DATE_ADDED, so the earliest
						// added entry with this name in this relative path is reused.
						String[] args = new String[] { displayName.replace(".", "%."),
								this.getRelativePath(context) };
						cursor = context.getContentResolver().query(
								FileExportUtils.getExternalFilesUri(), projection, where, args,
								MediaStore.MediaColumns.DATE_ADDED);
						if (cursor != null && cursor.moveToFirst()) {
							// The indices follow the projection order: _ID comes first and
							// DISPLAY_NAME third.
							int idIdx = 0;
							int nameIdx = 2;
							do {
								if (displayName.equals(cursor.getString(nameIdx)))
									return new ExportTarget(ContentUris.withAppendedId(
											FileExportUtils.getExternalFilesUri(), cursor.getInt(idIdx)));
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						ErrorReporter.logException(e, context);
					} finally {
						closeCursor(cursor);
					}
				}
			}
			// An empty path with no Uri is the "not found" result that createTarget checks with
			// isEmpty.
			return new ExportTarget("");
		}

		/**
		 * The caller must close the returned stream. A Uri that cannot be opened, or a missing
		 * file, throws FileNotFoundException.
		 */
		public InputStream openInputStream2(Context context) throws FileNotFoundException {
			if (uri != null) {
				return context.getContentResolver().openInputStream(uri);
			} else {
				return new FileInputStream(this.getFile());
			}
		}

		/**
		 * A path target maps its lowercase extension through MimeTypeMap, which gives null for an
		 * unknown extension; a Uri target uses the type its provider reports.
		 */
		public String getMimeType(Context context) {
			String mime = null;
			if (uri != null) {
				mime = FileExportUtils.getUriMimeType(context, uri);
			} else {
				mime = FileExportUtils.getMimeFromPath(path);
			}
			return mime;
		}

		public String getName2(Context context) {
			if (uri != null)
				return FileExportUtils.getDisplayName(context, uri);
			else
				return this.getFile().getName();
		}

		/**
		 * For a path target the whole path is returned, not only its last part.
		 */
		public String getLastSegment() {
			if (uri != null)
				return FileExportUtils.getUriName(uri);
			else
				return path;
		}

		/**
		 * Falls back to a not-found message only when there is neither a Uri nor a non-empty path.
		 */
		public String getDisplayLocation(Context context) {
			if (uri != null)
				return FileExportUtils.getDisplayPath(context, uri);
			else if (!StringUtils.isEmpty(path))
				return path;
			else
				return context.getString(R.string.FileNotFound);
		}

		/**
		 * On Android R and later, unless PreferenceBase.HasFolderAsset reports true, the location
		 * itself is not shown and a fixed save-to-downloads label is used instead.
		 */
		public String getTitle(Context context) {
			if (!FileExportUtils.isAndroidROrLater() || PreferenceBase.HasFolderAsset(context)) {
				if (uri != null)
					return FileExportUtils.getDisplayPath(context, uri);
				else if (!StringUtils.isEmpty(path))
					return path;
				else
					return context.getString(R.string.StorageLocation);
			} else
				return context.getString(R.string.SaveToDownloads);
		}

		/**
		 * On Android R and later a path target is summarised as the Downloads folder label rather
		 * than by its path.
		 */
		public String getSummary(Context context) {
			if (uri != null)
				return FileExportUtils.getUriName(uri);
			else if (FileExportUtils.isAndroidROrLater())
				return context.getString(R.string.DownloadsFolder);
			else
				return path;
		}

		/**
		 * Builds the MediaStore RELATIVE_PATH for this target. When path contains a Downloads or
		 * Documents component, everything from that component on is kept, ending with a separator:
		 * "/storage/emulated/0/Download/App" gives "Download/App/". Otherwise it falls back to
		 * folderName plus the app folder name, e.g. "Download/<app folder>/" with the default
		 * folderName.
		 */
		public String getRelativePath(Context context) {
			if (hasPath()) {
				String partPath = path;
				// partPath may point to a file or path
				if (!partPath.endsWith(File.separator))
					partPath += File.separator;
				// The leading separator stops a folder such as "MyDownload" from matching; idx + 1
				// then drops that separator from the result.
				String target = File.separator + Environment.DIRECTORY_DOWNLOADS;
				int idx = partPath.indexOf(target);
				if (idx >= 0) {
					return partPath.substring(idx + 1);
				}
				// Documents is only looked for from API 19 on, the level at which the
				// DIRECTORY_DOCUMENTS constant exists.
				if (Build.VERSION.SDK_INT >= 19) {
					target = File.separator + Environment.DIRECTORY_DOCUMENTS;
					idx = partPath.indexOf(target);
					if (idx >= 0) {
						return partPath.substring(idx + 1);
					}
				}
			}
			return folderName + File.separator + FileExportUtils.getAppFolderName(context) + File.separator;
		}

		/**
		 * tempFile is reset before createTarget runs, so a file left over from an earlier call is
		 * never written to. When createTarget sets tempFile, it takes precedence over resultUri.
		 * Mode "wt" truncates any existing content, which matters when findOrCreate returned an
		 * existing document. Returns null when nothing could be created or opened; the caller owns
		 * the stream and must close it.
		 */
		public OutputStream openOutputStream2(Context context, String displayName) {
			OutputStream os = null;
			try {
				tempFile = null;
				resultUri = this.createTarget(context, displayName);
				if (tempFile != null)
					os = new FileOutputStream(tempFile);
				else if (resultUri != null) {
					os = context.getContentResolver().openOutputStream(resultUri, "wt");
				}
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
				resultUri = null;
			}
			return os;
		}

		public Uri getResultUri() {
			return resultUri;
		}

		/**
		 * Tries, in order: an existing item found by findOrCreate; a new document under the tree
		 * root on Lollipop and later; a MediaStore row in the target's relative path on Android R
		 * and later; and finally a plain file under path, which is remembered in tempFile and
		 * returned as a FileProvider Uri. A failed createDocument is only logged and falls through
		 * to the next step; any other exception gives null.
		 */
		public Uri createTarget(Context context, String displayName) {
            try {
                ExportTarget exportTarget = findOrCreate(context, displayName, true);

                if (exportTarget.isEmpty()) {
                    if (FileExportUtils.isLollipopOrLater() && uri != null) {
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                        try {
                            return DocumentsContract.createDocument(context.getContentResolver(), docUri,
                                    FileExportUtils.getMimeFromPath(displayName), displayName);
                        } catch (FileNotFoundException e) {
                            ErrorReporter.log(e);
                        }
                    }
                    if (FileExportUtils.isAndroidROrLater()) {
                        // The MIME type comes from the lowercase extension, and the RELATIVE_PATH
                        // added next decides which folder the new row belongs to.
                        ContentValues values = FileExportUtils.buildMediaValues(context, displayName, getExtension(displayName));
                        values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, getRelativePath(context));
                        return context.getContentResolver().insert(FileExportUtils.getExternalFilesUri(), values);
                    }
                } else {
                    if (exportTarget.getUri2() != null)
                        return exportTarget.getUri2();
                }
                if (!StringUtils.isEmpty(path)) {
                    tempFile = new File(path, displayName);
                    return FileExportUtils.getFileProviderUri(context, tempFile);
                }
            } catch (Exception e) {
                ErrorReporter.logException(e, context);
            }
            return null;
        }

		/**
		 * An empty path read from preferences on Android R and later means the default Downloads
		 * location, so that label replaces the empty path.
		 */
		public String getLabel(Context context) {
			if (uri != null)
				return FileExportUtils.getUriName(uri);
			if (FileExportUtils.isAndroidROrLater() && fromPreferences)
				return context.getString(R.string.DefaultDownloads);
			return path;
		}
	}
	
	/**
	 * Requires the application object to be an AppApplication; otherwise the cast throws.
	 */
	private static String getAppFolderName(Context context) {
		return ((AppApplication) context.getApplicationContext()).getFolderName();
	}

	/**
	 * Case-sensitive suffix check; null gives false.
	 */
	public static boolean isPdfName(String path) {

		return path != null && path.endsWith(".pdf");
	}

	/**
	 * Entry point of the share chain: shareUri, then shareUriWithExtension, then startShare, then
	 * shareWithNotification. This overload sends no extra message text.
	 */
	public static boolean shareUri(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, int requestCode, int iconId, Bitmap largeIcon, String extension, String message,
			String... toEmail) {
		return shareUriWithExtension(mode, uri, activity, shareSubject, messageTitle,
				"", requestCode, iconId, largeIcon, extension, message, toEmail);
	}

	public static boolean shareUriWithExtension(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, String messageText, int requestCode, int iconId, Bitmap largeIcon, String extension,
			String message, String... toEmail) {
		// The MIME type is looked up from the bare extension, so "pdf" gives "application/pdf"; an
		// unknown extension leaves fileType null.
		String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return startShare(mode, uri, activity, shareSubject, messageTitle, messageText, requestCode, fileType, iconId,
				largeIcon, message, toEmail);
	}
	
	public static boolean shareKml(ExportMode mode, Uri uri, Activity activity, String shareSubject, String messageTitle,
			int requestCode, int iconId, Bitmap largeIcon, String message) {
		return shareUri(mode, uri, activity, shareSubject, messageTitle, requestCode, iconId, largeIcon,
				"kml", message);
	}

	public static boolean shareXlsxNoText(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle,
			int requestCode, int iconId, Bitmap largeIcon) {
		return shareXlsxWithText(mode, uri, activity, shareSubject, messageTitle, requestCode, iconId, largeIcon,
				"");
	}

	/**
	 * Shares without a large icon, without a message and without recipients.
	 */
	public static boolean shareXlsxSimple(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle,
			int requestCode, int iconId) {
		return shareXlsxNoText(mode, uri, activity, shareSubject, messageTitle, requestCode, iconId, null);
	}
		
	public static boolean shareXlsxWithText(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, int requestCode, int iconId, Bitmap largeIcon, String message, String... toEmail) {
		return shareUri(mode, uri, activity, shareSubject, messageTitle, requestCode, iconId, largeIcon,
				"xlsx", message, toEmail);
	}

	public static boolean sharePdf(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, int requestCode, int iconId, Bitmap largeIcon, String message, String... toEmail) {
		return sharePdfWithText(mode, uri, activity, shareSubject, messageTitle,
				"", requestCode, iconId, largeIcon, message, toEmail);
	}

	/**
	 * messageText becomes EXTRA_TEXT on the send intent that startShare launches; message is the
	 * expanded notification text.
	 */
	public static boolean sharePdfWithText(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, String messageText, int requestCode, int iconId,
			Bitmap largeIcon, String message, String... toEmail) {
		return shareUriWithExtension(mode, uri, activity, shareSubject, messageTitle, messageText,
				requestCode, iconId, largeIcon,
				"pdf", message, toEmail);
	}

	/**
	 * Export mode opens the viewer intent directly. Share and Send start the ACTION_SEND intent
	 * itself, not the chooser; the chooser is used only by the notification's share action.
	 * messageText is added only here, after the notification has been built. Returns false when
	 * shareWithNotification declines, for example for a null Uri or while a
	 * notification-permission request is pending, and also when starting the activity throws.
	 */
	public static boolean startShare(ExportMode mode, Uri uri, Activity activity, String shareSubject,
			String messageTitle, String messageText, int requestCode, String fileType, int iconId, Bitmap largeIcon,
			String message, String... toEmail) {
		try {
			Intent view = new Intent();
			Intent share = new Intent();

			if (shareWithNotification(view, share, uri, activity, shareSubject, messageTitle, requestCode, iconId, largeIcon,
					fileType, message, toEmail)) {
				if (mode == ExportMode.Export)
					activity.startActivity(view);
				else {
					if (!StringUtils.isEmpty(messageText))
						share.putExtra(Intent.EXTRA_TEXT, messageText);

					activity.startActivity(share);
				}
				return true;
			}
		} catch (Exception ex) {
			ErrorReporter.showException(ex, activity);
		} catch (Error err) {
			ErrorReporter.showError(err, activity);
		}
		return false;
	}

	/**
	 * Fills the caller's view and share intents, which startShare then launches, and may post a
	 * notification. Returns false for a null Uri, while a first permission request is pending
	 * (Asked), or on an exception. With Denied it returns true without posting anything, so
	 * sharing still goes ahead.
	 */
	private static boolean shareWithNotification(Intent view, Intent share, Uri uri, Activity activity, String title,
			String text, int requestCode, int iconId, Bitmap largeIcon, String fileType, String message,
			String... toEmail) {
		if (uri == null)
			return false;
		try {
			view.setAction(Intent.ACTION_VIEW);
			view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			view.setDataAndType(uri, fileType);

			// The viewer's pending intent uses the negated request code so it stays distinct from
			// the share action's pending intent; a request code of 7, for example, gives -7 and 7.
			PendingIntent viewIntent = CommonHelper.getActivityPendingIntent(activity, -requestCode, view,
					PendingIntent.FLAG_UPDATE_CURRENT);

			share.setAction(Intent.ACTION_SEND);
			share.setType(fileType);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_SUBJECT, title);
			share.putExtra(Intent.EXTRA_TITLE, title);
			// Recipients are attached only when the first address is non-empty; an empty varargs
			// array skips this step.
			if (toEmail.length > 0 && !StringUtils.isEmpty(toEmail[0]))
				share.putExtra(Intent.EXTRA_EMAIL, toEmail);

			// The chooser is used only inside the notification's share action.
			Intent extra = Intent.createChooser(share, title);

			NotificationPermission permission = getNotificationPermission(activity);
			if (permission == NotificationPermission.Asked) {
				return false;
			} else if (permission == NotificationPermission.Granted) {
				PendingIntent shareIntent = CommonHelper.getActivityPendingIntent(activity, requestCode, extra,
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationHelper.Action action = new NotificationHelper.Action(R.drawable.share_icon,
						activity.getString(R.string.Share), shareIntent);
				NotificationHelper.Builder builder = new NotificationHelper.Builder(activity,
						createDocumentChannel(activity)).setTitle(title)
						.setText(text).setTicker(text).setSmallIcon(iconId)
						.setColor(CommonHelper.getPrimaryColor(activity))
						.setContentIntent(viewIntent).addAction(action).setCategory("service")
						.setBigText(message).setWhen(System.currentTimeMillis());
				if (largeIcon != null)
					builder.setLargeIcon(largeIcon);

				builder.show(activity, requestCode);
			}
			return true;
		} catch (Exception ex) {
			ErrorReporter.showException(ex, activity);
		}
		return false;
	}

	/**
	 * Only Android 13 and later need a runtime grant; older versions always get Granted. The first
	 * call clears the preference flag before asking, so this method requests the permission only
	 * once. If the helper returns false, the caller gets Asked. Later calls return Denied or
	 * Granted according to the current permission state.
	 */
	public static NotificationPermission getNotificationPermission(Activity activity) {
		if (CommonHelper.isAndroid13OrLater()) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
			if (shared.getBoolean(FirstTimeNotification, true)) {
				shared.edit().putBoolean(FirstTimeNotification, false).apply();
				if (!CommonHelper.requestNotificationPermission(activity, 8502))
					return NotificationPermission.Asked;
			} else if (!CommonHelper.hasNotificationPermission(activity))
				return NotificationPermission.Denied;
		}
		return NotificationPermission.Granted;
	}

	/**
	 * Persisting may be retried once after a grant is freed; the first call passes popPermission
	 * as true.
	 */
	public static boolean takePermission(Context context, Uri uri, int flags) {
		return takeUriPermission(context, uri, flags, true);
	}

	/**
	 * Below KitKat there are no persistable grants, so true is returned. On a SecurityException
	 * with popPermission set and at least 512 grants held, the first listed grant is released and
	 * the call is retried once with popPermission false, which stops further recursion. Every
	 * other failure is logged and gives false.
	 */
	private static boolean takeUriPermission(Context context, Uri uri, int flags, boolean popPermission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				final ContentResolver resolver = context.getContentResolver();
				resolver.takePersistableUriPermission(uri, flags);
				return true;
			} catch (SecurityException ex) {
				if (popPermission) {
					ContentResolver resolver = context.getContentResolver();
					List<UriPermission> permissions = resolver.getPersistedUriPermissions();
					// free the oldest grant when the persisted limit is reached
					if (permissions.size() >= 512) {
						if (releaseUriPermission(context, permissions.get(0).getUri(), flags))
							return takeUriPermission(context, uri, flags, false);
					}
				}
				ErrorReporter.logException(ex, context);
			} catch (Exception ex) {
				ErrorReporter.logException(ex, context);
			}
			return false;
		}
		else
			return true;
	}

	/**
	 * Only a read grant is persisted, so write access to the tree does not survive once the
	 * picker's grant is gone.
	 */
	public static boolean takeReadPermission(Context context, Uri treeUri) {
		return takePermission(context, treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * Any failure, including releasing a Uri that holds no grant, is swallowed and reported as
	 * false; below KitKat the method returns true.
	 */
	public static boolean releaseUriPermission(Context context, Uri uri, int flags) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				final ContentResolver resolver = context.getContentResolver();
				resolver.releasePersistableUriPermission(uri, flags);
				return true;
			} catch (Throwable ex) {
				// ignore
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Both streams are closed here whatever happens. A target that cannot be opened yields a null
	 * output stream, which copyStream reports as false. On success, the written location is
	 * available from target.getResultUri.
	 */
	public static boolean copyAssetToTarget(Context context, ExportTarget target, String assetName,
			String targetName) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getAssets().open(assetName);
			os = target.openOutputStream2(context, targetName);

			return copyStream(is, os);
		} catch (IOException ex) {
			ErrorReporter.logException(ex, context);
		} catch (Exception ex) {
			ErrorReporter.logException(ex, context);
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
		return false;
	}

	/**
	 * The same string is used as the asset name and as the output file name.
	 */
	public static Uri exportAssetByName(Activity activity, ExportTarget target, String assetAndTarget,
			int requestCode) {
		return exportAssetToUri(activity, target, assetAndTarget, assetAndTarget, requestCode);
	}

	/**
	 * Null-tolerant; any Throwable from close is discarded.
	 */
	public static void closeDescriptor(ParcelFileDescriptor pfd) {
		if (pfd != null) {
			try {
				pfd.close();
			} catch (Throwable ex) {
				// do nothing
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until the end of the stream; neither stream is flushed or closed
	 * here. Returns false without reading when either stream is null, which is how callers find
	 * out that opening a stream failed.
	 */
	public static boolean copyStream(InputStream is, OutputStream os) throws IOException {
		if (is != null && os != null) {
			final byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			return true;
		}
		return false;
	}

	/**
	 * Null-tolerant; any Throwable from close is discarded, so the method can sit in a finally
	 * block after a failed copy.
	 */
	public static void closeQuietly(Closeable obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	// type codes are bit flags so that several can be summed into one filter
	public static String getMimeForType(int type) {
		switch (type) {
		case 4:
			return "application/vnd.ms-excel";
		case 64:
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		case 512:
			return "application/octet-stream";
		case 128:
			return "text/xml";
		case 2:
			return "image/*";
		case 1024:
			return "text/calendar";
		case 8:
			return "application/pdf";
		case 16:
			return "application/vnd.google-earth.kml+xml";
		case 32:
			return "text/dat";
		case 256:
			return "application/epub+zip";
		default:
			return "*/*";
		}
	}

	public static int getTypeCode(String mimeType) {
		if (StringUtils.areEqual(mimeType, "image/jpeg")
				|| StringUtils.areEqual(mimeType, "image/png")
				|| StringUtils.areEqual(mimeType, "image/gif")
				|| StringUtils.areEqual(mimeType, "image/bmp")
				|| StringUtils.areEqual(mimeType, "image/jpg")
				|| StringUtils.areEqual(mimeType, "image/webp"))
			return 2;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(64)))
			return 64;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(4)))
			return 4;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(8)))
			return 8;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(16)))
			return 16;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(128)))
			return 128;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(32)))
			return 32;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(1024)))
			return 1024;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(256)))
			return 256;
		else if (StringUtils.areEqual(mimeType, FileExportUtils.getMimeForType(512)))
			return 512;
		else
			return -2;
	}

	/**
	 * Removes the listed characters rather than replacing them, and keeps spaces and all other
	 * characters: "a:b/c.d" becomes "abcd". Because dots are removed too, names must be passed
	 * without their extension.
	 */
	public static String sanitizeFileName(String path) {
		String[] words = new String[] { "|", "\\", "?", "*", "<", "\"", "/", ":", ">", ";", ",", ".", "=", "+" };
		for (String w : words) {
			path = path.replace(w, "");
		}
		return path;
	}

	/**
	 * Tries the DATA column first and falls back to RELATIVE_PATH when DATA is null; _ID is
	 * requested but never read. A SecurityException returns null silently, other failures are
	 * logged, and a query with no row also gives null.
	 */
	public static String getDataPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.MediaColumns._ID };
			
			cursor = cr.query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
				// Index 0 is DATA and index 1 is RELATIVE_PATH, following the projection order.
				int index = 0;
				if (!cursor.isNull(index))
					return cursor.getString(index);
				else
					return cursor.getString(index + 1);
			}
		} catch (SecurityException ex) {
			// no access to the path columns
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		} finally {
			closeCursor(cursor);
		}
		return null;
	}

	/**
	 * Tries three sources in order: the provider's display-name column for content Uris, then the
	 * name DocumentFile reports, then the last path segment cut at its last separator. The first
	 * source needs API 26, the level where this four-argument query overload exists. For example,
	 * "primary:Download/report.xlsx" gives "report.xlsx". A SecurityException skips straight to
	 * the last step. Null results only for a null Uri or one with no path segment.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			if (uri != null) {
				if (StringUtils.areEqual(uri.getScheme(), ContentResolver.SCHEME_CONTENT) 
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String[] projection = { DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
							DocumentsContract.Document.COLUMN_DOCUMENT_ID };
							
					cursor = cr.query(uri, projection, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				}
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				if (node != null && node.getName() != null) {
					return node.getName();
				}
			}
		} catch (SecurityException ex) {
			// fall back to the last path segment
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		} finally {
			closeCursor(cursor);
		}
		if (uri != null) {
			String result = uri.getLastPathSegment();
			if (result != null) {
				String[] fileSegments = result.split(File.separator);
				if (fileSegments.length > 0) {
					return fileSegments[fileSegments.length - 1];
				}
			}
		}
		return null;
	}

	/**
	 * Prefers the MediaStore data path. Next it accepts a last segment that contains both a colon
	 * and a separator, such as "primary:Download/a.pdf", as is. Otherwise it puts the DocumentFile
	 * name in place of the last segment within the Uri path, prefixed by a label chosen from the
	 * authority. Returns a not-found message when no name is known, and null for a null Uri or on
	 * failure.
	 */
	public static String getDisplayPath(Context context, Uri uri) {
		if (uri != null) {
			try {
				String name = getDataPath(context, uri);
				if (name != null)
					return name;
				String lastSegment = uri.getLastPathSegment();
				if (lastSegment != null && lastSegment.contains(":") && lastSegment.contains(File.separator))
					return lastSegment;
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				if (node != null)
					name = node.getName();
				if (StringUtils.isEmpty(name))
					return context.getString(R.string.FileNotFound);
				// prefix the path with the name of known cloud providers
				String authority = uri.getEncodedAuthority();
				String provider;
				if (authority.equals("com.google.android.apps.docs.storage"))
					provider = "Drive";
				else if (authority.contains("dropbox"))
					provider = "Dropbox";
				else
					provider = "";
				// For example, path "/document/42" with name "a.pdf" becomes "/document/a.pdf";
				// replace swaps every occurrence of the segment text, not only the last one.
				return provider + uri.getPath().replace(lastSegment, name);
			} catch (Exception ex) {
				ErrorReporter.logException(ex, context);
				return null;
			}
		}
		return null;
	}

	/**
	 * Null-tolerant; for a path Uri this is just the final path component.
	 */
	public static String getUriName(Uri uri) {
		if (uri == null)
			return null;
		else
			return uri.getLastPathSegment();
	}

	/**
	 * Always declares the MIME type that MimeTypeMap gives for "xls", whatever the file's real
	 * format, and lets the user pick the app through a chooser titled selectProgram. A null Uri
	 * shows a no-file toast instead.
	 */
	public static void viewXls(Uri uri, Activity activity, String selectProgram) {
		try {
			if (uri != null) {
				Intent view = new Intent(Intent.ACTION_VIEW);
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
				view.setDataAndType(uri, mime);
				view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent extra = Intent.createChooser(view, selectProgram);
				activity.startActivity(extra);
			} else {
				ErrorReporter.showToast(activity, R.string.TitleNoFileExcel);
			}
		} catch (Exception ex) {
            ErrorReporter.showException(ex, activity);
		}
	}

	/**
	 * A file: Uri maps straight to its path. Any other scheme is copied into a temporary file, so
	 * later changes to the source do not reach the result. uri must not be null, and null is
	 * returned when the copy fails.
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath());
		}

		return copyUriToTempFile(context, uri);
	}

	/**
	 * From KitKat on, the system picker returns the choice as the intent data. Older devices use
	 * the in-app list, which returns it in the FileName extra; missing extras give an empty
	 * target.
	 */
	public static ExportTarget getPickedTarget(Intent data) {
		if (isKitKatOrLater())
			return new ExportTarget(data.getData());
		Bundle extras = data.getExtras();
		if (extras == null)
			return new ExportTarget("");
		return new ExportTarget(extras.getString("FileName"));
	}

	/**
	 * Created in the default temporary directory because the directory argument is null, and
	 * marked for deletion when the VM exits. popUp is true, so write problems are shown to the
	 * user.
	 */
	private static File copyUriToTempFile(Context context, Uri uri) {
		try {
			File targetFile = File.createTempFile("temp", ".bk", null);
			targetFile.deleteOnExit();
			if (copyUriToFile(uri, targetFile, context, true))
				return targetFile;
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		}
		return null;
	}

	/**
	 * Creates missing ancestors first, recursing up to the first one that exists: for /a/b/c with
	 * only /a present, /a/b and then /a/b/c are made. Returns false for null, for a path with no
	 * existing ancestor, or when any mkdir fails. An existing path counts as success even if it is
	 * a plain file.
	 */
	public static boolean ensureDirectory(File path) {
		if (path == null)
			return false;
		else if (!path.exists()) {
			return ensureDirectory(path.getParentFile()) && path.mkdir();
		} else
			return true;
	}

	public static boolean ensureDirectoryPath(String dirPath) {
		return ensureDirectory(new File(dirPath));
	}

	public static Intent getPickerIntent(Context context, String prefFolderUri, String prefFolderLocation, int... types) {
		return getFolderPickerIntent(context, prefFolderUri, prefFolderLocation, null, types);
	}

	/**
	 * Read and write grants, with the tree picker used from Lollipop on.
	 */
	public static Intent getOpenTreeIntent(Context context, String prefFolderUri, String prefFolderLocation, String title) {
		return getFolderTreeIntent(context, prefFolderUri, prefFolderLocation, title,
				Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
				isLollipopOrLater());
	}

	/**
	 * Read grant only, and the tree picker is used only from Android R; earlier versions get the
	 * in-app folder list.
	 */
	public static Intent getDocumentTreeIntent(Context context, String prefFolderUri, String prefFolderLocation, String title) {
		return getFolderTreeIntent(context, prefFolderUri, prefFolderLocation, title,
				Intent.FLAG_GRANT_READ_URI_PERMISSION, isAndroidROrLater());
	}

	/**
	 * The tree picker is used only when openTree is set, a Uri preference key is given and the
	 * device is on Lollipop or later. Its flags ask for a persistable, prefix-wide grant so the
	 * result can be kept with takePermission. Otherwise the in-app list opens at the saved folder
	 * path.
	 */
	private static Intent getFolderTreeIntent(Context context, String prefFolderUri, String prefFolderLocation,
	                                   String title, int permissionFlags, boolean openTree) {
		Intent intent;
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		if (openTree && prefFolderUri != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(permissionFlags
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(title))
                intent.putExtra(DocumentsContract.EXTRA_PROMPT, title);
            // On API 26 and later the picker starts at the saved tree Uri; when none is saved, an
            // empty string is parsed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        Uri.parse(shared.getString(prefFolderUri, "")));
		} else {
			intent = new Intent(context, FileListActivity.class);
			intent.putExtra("FilterTypeFile", -1); // Only allow
																// folders
			intent.putExtra("DefaultFolder",
					shared.getString(prefFolderLocation, ""));
		}
		return intent;
	}

	/**
	 * On Android R and later, with a Uri key given, the system open-document picker chooses a
	 * single file and starts at the saved Uri. Otherwise the in-app list receives the type codes
	 * summed into one filter: 8 and 64 give 72.
	 */
	public static Intent getFolderPickerIntent(Context context, String prefFolderUri, String prefFolderLocation,
	                                    String title, int... fileTypes) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		if (usesScopedStorage() && prefFolderUri != null) {
			String defaultUri = shared.getString(prefFolderUri,
					"");
			return getOpenDocumentIntent(title, defaultUri, fileTypes);
		} else {
			Intent intent = new Intent(context, FileListActivity.class);
			int total = 0;
			for (int type : fileTypes)
				total += type;

			intent.putExtra("DefaultFolder",
					shared.getString(prefFolderLocation, ""));
			intent.putExtra("FilterTypeFile", total);
			return intent;
		}
	}

	/**
	 * Unboxes the list into the varargs array that getFileChooserIntent expects.
	 */
	public static Intent getFilterIntent(Context context, List<Integer> fileTypes) {
		int[] filterTypes = new int[fileTypes.size()];
		for (int i = 0; i < fileTypes.size(); i++) {
			filterTypes[i] = fileTypes.get(i);
		}
		return getFileChooserIntent(context, filterTypes);
	}

	/**
	 * The prompt is added only from API 23 and the initial location only from API 26, each only
	 * when a value is given.
	 */
	public static Intent getOpenDocumentIntent(String title, String defaultUri, int... docs) {
		Intent intent = createOpenIntent(Intent.ACTION_OPEN_DOCUMENT, docs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(title))
			intent.putExtra(DocumentsContract.EXTRA_PROMPT, title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StringUtils.isEmpty(defaultUri)) {
        	Uri parse = Uri.parse(defaultUri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, parse);
        }
		return intent;
	}

	private static Intent createOpenIntent(String type, int... fileTypes) {
		Intent intent = new Intent(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (fileTypes.length == 1)
			intent.setType(FileExportUtils.getMimeForType(fileTypes[0]));
		else if (fileTypes.length > 1) {
			intent.setType("*/*");
			String[] mimeTypes = new String[fileTypes.length];
			int idx = 0;
			for (int id : fileTypes) {
				mimeTypes[idx++] = FileExportUtils.getMimeForType(id);
			}
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}
		return intent;
	}

	/**
	 * From KitKat on this uses ACTION_GET_CONTENT with the same MIME rules as createOpenIntent;
	 * older devices get the in-app list with the codes summed into one filter.
	 */
	public static Intent getFileChooserIntent(Context context, int... fileTypes) {
		Intent intent;
		if (isKitKatOrLater()) {
			intent = createOpenIntent(Intent.ACTION_GET_CONTENT, fileTypes);
		} else {
			intent = new Intent(context, FileListActivity.class);
			int total = 0;
			for (int type : fileTypes) {
				total += type;
			}
			intent.putExtra("FilterTypeFile", total);
		}
		return intent;
	}

	public static Intent getPdfPickerIntent(Context context, String prefFolderUri, String prefFolderLocation) {
		return FileExportUtils.getPickerIntent(context, prefFolderUri, prefFolderLocation, 8);
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static boolean isAndroidROrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/**
	 * Scoped storage is tied to Android R here; the test is the same as isAndroidROrLater.
	 */
	public static boolean usesScopedStorage() {
		return isAndroidROrLater();
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor == null)
			return;
		try {
			cursor.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Returns null when the permission check fails, when copying fails, or on an exception, which
	 * is shown to the user; otherwise it returns the Uri the target recorded while writing.
	 */
	public static Uri exportAssetToUri(Activity activity, ExportTarget target, String assetName,
			String targetName, int requestCode) {
		Uri result = null;
		try {
			if (target.hasWritePermission(activity, requestCode)) {
				if (copyAssetToTarget(activity, target, assetName, targetName)) {
					result = target.getResultUri();
				}
			}
		} catch (Exception ex) {
            ErrorReporter.showException(ex, activity);
		}
		return result;
	}

	/**
	 * Path target at the app's storage directory; folderName is set to Downloads, which only
	 * matters for the fallback in getRelativePath.
	 */
	public static ExportTarget getDownloadsTarget(Context context) {
		return new ExportTarget(getStorageDir(context), Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * An empty preference target falls back to the default app folder, which getDefaultFolder has
	 * already tried to create; before Android R the directory is ensured once more.
	 */
	public static ExportTarget getFolderTarget(Context context, String prefFolderUri, String prefFolderLocation) {
		ExportTarget target = ExportTarget.fromPreferences(context, PreferenceManager.getDefaultSharedPreferences(context),
				prefFolderUri, prefFolderLocation);
		if (target.isEmpty()) {
			String folderName = getDefaultFolder(context, null).getAbsolutePath();
			if (isAndroidROrLater()) {
				target.path = folderName;
			} else {
				target.path = folderName;
				ensureDirectoryPath(folderName);
			}
		}
		return target;
	}

	public static ExportTarget getExportXlsFolder(Context context) {
		return getStorageTarget(context, "prefExportXlsUri", "prefExportXlsFolder");
	}

	/**
	 * From Lollipop on, the persisted tree Uri is kept only while DocumentFile still reports it as
	 * writable. Otherwise, and when no preference is set, the target becomes a path to the app
	 * folder inside the app data directory; that folder is created here only before Android R.
	 */
	public static ExportTarget getStorageTarget(Context context, String prefFolderUri, String prefFolderLocation) {
		ExportTarget target = ExportTarget.fromPreferencesForLollipop(context, PreferenceManager.getDefaultSharedPreferences(context), prefFolderUri,
				prefFolderLocation);
		boolean empty = target.isEmpty();
		boolean sharedFound = !empty;
		if (!empty) {
			Uri uri = target.getUri2();
			if (uri != null) {
				DocumentFile node = DocumentFile.fromTreeUri(context, uri);
				if (node == null || !node.canWrite()) {
					target = new ExportTarget("");
					sharedFound = false;
				}
			}
		}
		
		if (!sharedFound) {
			String folderName = getAppFile(context).getAbsolutePath();
			if (isAndroidROrLater()) {
				target.path = folderName;
			} else {
				target.path = folderName;
				ensureDirectoryPath(folderName);
			}
		}
		return target;
	}	

	/**
	 * Picks the storage helper by SDK level, switching at level 8.
	 */
	public static File getAppDataDir(Context context) {
		if (CommonHelper.getSdkVersion() >= 8)
			return StorageFroyo.getDataDir(context);
		else
			return StorageLegacy.getDataDir(context);
	}

	/**
	 * Returns the app-specific external files directory when external storage is emulated on
	 * KitKat and later, and the internal files directory otherwise.
	 */
	public static File getStorageDir(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
		Environment.isExternalStorageEmulated())
			return context.getExternalFilesDir(null);
		else
			return context.getFilesDir();
	}

	/**
	 * An empty defaultPath means the app folder under a storage root chosen by SDK level 19. The
	 * directory is created if missing and returned in either case.
	 */
	private static File getDefaultFolder(Context context, String defaultPath) {
		File appRootDir;
		if (StringUtils.isEmpty(defaultPath)) {
			File root = CommonHelper.getSdkVersion() >= 19 ? StorageKitKat.getRootDir(context)
					: StorageLegacy.getRootDir(context);
			appRootDir = new File(root, getAppFolderName(context));
		} else {
			appRootDir = new File(defaultPath);
		}

		ensureDirectory(appRootDir);
		return appRootDir;
	}
	
	/**
	 * No directory is created here; each caller decides whether to create it.
	 */
	private static File getAppFile(Context context) {
		File appRootDir = getAppDataDir(context);
		return new File(appRootDir, getAppFolderName(context));
	}

	/**
	 * An existing file must be writable. A missing file only needs a writable parent folder. A
	 * null file, or a missing file without a parent, gives false silently. popUp controls only
	 * whether a message names the blocking path.
	 */
	public static boolean canWriteFile(File file, Context context, boolean popUp) {
		if (file != null) {
			if (file.exists() && !file.canWrite()) {
				if (popUp)
					ErrorReporter.showMessageText(context, StringUtils.formatMessage(context.getString(R.string.NoFileWrite),
							file.getAbsolutePath()));
			} else if (file.exists()) {
				return true;
			} else {
	            File folder = file.getParentFile();
	            if (folder != null) {
	                if (folder.canWrite())
	                    return true;
	                else {
	                    if (popUp)
	                        ErrorReporter.showMessageText(context, StringUtils.formatMessage(context.getString(R.string.NoFileWrite), folder.getAbsolutePath()));
	                }
	            }
			}
		}
		return false;
	}

	/**
	 * A null node and a missing document both give false; only the second case names the location
	 * in its message.
	 */
	private static boolean checkDocumentFile(DocumentFile node, Context context, boolean popUp) {
		if (node == null) {
			if (popUp)
				ErrorReporter.showMessage(context, R.string.FileNotFound);
		} else if (node.exists()) {
			return true;
		} else if (popUp)
			ErrorReporter.showMessageText(context, StringUtils.formatMessage(context.getString(R.string.FileNotFound),
					getDisplayPath(context, node.getUri())));
		return false;
	}

	/**
	 * Three failures get distinct messages: a missing file, an unreadable file without the
	 * read-media permission (a warning that names no file), and an unreadable file even with that
	 * permission. popUp controls only whether the messages are shown; the result is the same
	 * either way.
	 */
	public static boolean canReadFile(File file, Context context, boolean popUp) {
		if (file == null) {
			if (popUp)
				ErrorReporter.showMessage(context, R.string.FileNotFound);
		} else if (file.exists()) {
			if (file.canRead())
				return true;
			else if (!CommonHelper.hasReadMediaPermission(context)) {
				if (popUp)
					ErrorReporter.showMessage(context, R.string.WarningRead);
			} else {
				if (popUp)
					ErrorReporter.showMessageText(context, StringUtils.formatMessage(context.getString(R.string.NoFileRead),
							file.getAbsolutePath()));
			}
		} else if (popUp)
			ErrorReporter.showMessageText(context, StringUtils.formatMessage(context.getString(R.string.FileNotFound),
					file.getAbsolutePath()));
		return false;
	}	

	/**
	 * Success is reported once the copy returns without an exception. Only the file stream is
	 * closed here; the input stream stays open for the caller.
	 */
	public static boolean writeStreamToFile(InputStream is, File file, Context context, boolean popUp) {
		if (canWriteFile(file, context, popUp)) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(file);
				copyStream(is, os);
				return true;
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
			} catch (Exception ex) {
                ErrorReporter.logException(ex, context);
			} catch (Error e) {
                ErrorReporter.showError(e, context);
			} finally {
				closeQuietly(os);
			}
		}
		return false;
	}

	/**
	 * Writes the whole buffer in one call and leaves the buffer unchanged, so the caller can still
	 * use it.
	 */
	public static boolean writeBytesToFile(ByteArrayOutputStream bytes, File file, Context context, boolean popUp) {
		if (canWriteFile(file, context, popUp)) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(file);
				bytes.writeTo(os);
				return true;
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
			} catch (Exception ex) {
                ErrorReporter.logException(ex, context);
			} catch (Error e) {
                ErrorReporter.showError(e, context);
			} finally {
				closeQuietly(os);
			}
		}
		return false;
	}
	
	/**
	 * Cuts at the last dot anywhere in the string: "a.b.txt" gives "a.b", ".profile" gives an
	 * empty string, and "dir.v1/file" gives "dir".
	 */
	public static String removeExtension(String fileName) {
		int pos = fileName.lastIndexOf('.');
		if (pos >= 0)
			return fileName.substring(0, pos);
		else
			return fileName;
	}

	/**
	 * An existing file gives its folder. A directory, or a path that does not exist, is returned
	 * itself as an absolute path. An empty path gives null.
	 */
	public static String getParentPath(String path) {
		if (!StringUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isFile())
				return file.getParent();
			else
				return file.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Deletes only what currently exists, so a missing or null target gives false rather than an
	 * error.
	 */
	public static boolean deleteTarget(Context context, ExportTarget target) {
		try {
			if (target != null && target.exists2(context))
				return target.deleteContent(context);
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		}
		return false;
	}

	/**
	 * A missing or null file gives false; failures are logged.
	 */
	public static boolean deleteFile(Context context, File file) {
		try {
			if (file != null && file.exists())
				return file.delete();
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		}
		return false;
	}

	/**
	 * The file name is sheetName, queryAddOn and the border filter joined with underscores;
	 * saveSheetAs later sanitizes it and adds ".xlsx". The argument named startFolderPreference
	 * becomes the worksheet name in buildSheetUri.
	 */
	public static Uri exportCursorAsSheet(Activity activity, int requestCode, String startFolderPreference,
			String sheetName, String queryAddOn,
			Cursor cursor, Border border, BorderSide side) {
		String exportName = joinThreeNames(sheetName, queryAddOn, border.filter);

		return exportCursorWithTarget(activity, requestCode, startFolderPreference, sheetName, queryAddOn, cursor, border, side,
				exportName);
	}	

	/**
	 * The target comes from the spreadsheet-export preferences. Without write permission nothing
	 * is built and null is returned.
	 */
	public static Uri exportCursorWithTarget(Activity activity, int requestCode, String startFolderPreference,
			String sheetName,
			String queryAddOn, Cursor cursor, Border border, BorderSide side, String exportName) {
		Uri result;
		ExportTarget target = getExportXlsFolder(activity);
		
		result = null;
		if (target.hasWritePermission(activity, requestCode)) {
			ErrorReporter.showToastText(activity, activity.getString(R.string.GeneratingFile));

			result = buildSheetUri(activity, startFolderPreference, sheetName, queryAddOn, cursor, border, side, exportName, target);
		}
		return result;
	}

	/**
	 * Takes ownership of the cursor and closes it on every path. Unless noHeader is set, the
	 * header is a title row with sheetName followed by a row with queryAddOn, which is null when
	 * hideTitle is set and also carries the filter text and details when a filter exists. With
	 * noHeader, lastRow is stepped back by one so the data start a row higher. Exceptions are
	 * shown to the user and give null.
	 */
	public static Uri buildSheetUri(Activity activity, String startFolderPreference, String sheetName,
			String queryAddOn, Cursor cursor,
			Border border, BorderSide side, String exportName, ExportTarget target) {
		Uri result = null;
		try {
			if (cursor != null) {
				StyleSheet sheet = new StyleSheet();
				Sheet sheet0 = sheet.addSheet(startFolderPreference);
				if (border.noHeader) {
					sheet0.lastRow--;
				} else {
					sheet0.addTitleRow2(sheetName);
					String mainTitle = border.hideTitle ? null : queryAddOn;
					if (border.hasFilter()) {
						sheet0.addCellWithStyle(mainTitle, border.filter,
								border.getFilterDetails());
					} else {
						sheet0.addTitleRow(mainTitle);
					}
				}

				fillSheetFromCursor(activity, sheet0, cursor, border, side);
				result = target.saveSheetAs(activity, sheet, exportName);
			}
		} catch (Exception ex) {
            ErrorReporter.showException(ex, activity);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Lays out one column per ColumnSpec, an optional totals row, one row per cursor record with
	 * group header rows for grouped cursors, and a closing row of side totals. The cursor is moved
	 * to its first row here, so an empty cursor gets columns but no rows. side gets the first
	 * chance at each cell, and only cells it leaves unhandled are typed from the cursor.
	 */
	public static void fillSheetFromCursor(Context context, Sheet sheet, Cursor cursor, Border border,
			BorderSide side) {
		Row rowTotal = null;
		CellXf totalFormat = null;
		for (Border.ColumnSpec span : border.columns) {
			if (!StringUtils.isEmpty(span.total)) {
				// A totals row is inserted two rows below the header as soon as any column has
				// total text; otherwise rowTotal stays null.
				rowTotal = sheet.insertRow(sheet.lastRow + 2);
				rowTotal.adjustHeight(5f);
				totalFormat = sheet.getTotalFormat();
				break;
			}
		}

		cursor.moveToFirst();
		int column = 0;
		for (Border.ColumnSpec span : border.columns) {
			// Width is in spec units multiplied by 8, so width 12 gives 96; a width of 0 hides the
			// column.
			Column col = sheet.insertColumn(column, span.width * 8.0f);
			if (span.width == 0) {
				col.hidden = 1;
			}
			Cell totalCell = null;
			if (rowTotal != null) {
				totalCell = rowTotal.setString(column, span.total);
				totalCell.setStyle(totalFormat);
			}

			// isFirst is true right after a successful moveToFirst, so the header totals are
			// written once for each column, and never for an empty cursor.
			if (side != null && cursor.isFirst())
				side.writeTotalHeader(sheet, cursor, span.index, totalCell, rowTotal);
			column++;
		}

		// Data start one row below a totals row, or two rows below the header when there is none,
		// which leaves a blank separator row.
		int insertRow = rowTotal == null ? sheet.lastRow + 2 : sheet.lastRow + 1;
		if (cursor.isFirst()) {
			boolean hasGroups = false;
			int groupId = -1;
			int groupDesc = -1;
			String columnName;
			CellXf groupFormat = null;

			groupId = cursor.getColumnIndex("_id");
			groupDesc = cursor.getColumnIndex("GroupDesc");
			// Grouping needs an _id column and a GroupDesc column at a position above 0.
			hasGroups = groupId >= 0 && groupDesc > 0;

			if (hasGroups) {
				groupFormat = sheet.getBlueFormat();
			}
			// Types are read once for the whole export; a type of 0 is resolved later, the first
			// time that column is written.
			int[] columnTypes = CommonHelper.getColumnTypes(cursor);
			do {
				Row row = sheet.insertRow(insertRow);

				// A row whose _id is a group id and whose GroupDesc is set becomes an indented
				// group header spanning all columns, styled and registered as one format range. A
				// group id without a description is written as a normal record.
				if (hasGroups && !cursor.isNull(groupId)
						&& GroupedCursorAdapter.isGroupId(cursor.getLong(groupId))) {
					if (!cursor.isNull(groupDesc)) {
						column = 0;
						for (Border.ColumnSpec span : border.columns) {
							if (column == 0) {
								row.setString(column, "  " + cursor.getString(groupDesc))
										.setStyle(groupFormat);
								row.adjustHeight(3f);
							} else {
								row.createCell(column).setStyle(groupFormat);
							}
							column++;
						}
						sheet.addFormatRange(0, insertRow, border.columns.size() - 1, insertRow);
						insertRow++;
						// continue inside a do-while still runs moveToNext, so the group header
						// does not stall the loop.
						continue;
					}
				}
				
				column = 0;
				for (Border.ColumnSpec span : border.columns) {
					boolean handled = side != null && side.writeCell(sheet, cursor, span.index, column, row);
					if (!handled) {
						// A column type of 0 is looked up through CursorHelper from API 11 on, and
						// the result is cached for the rows that follow.
						if (columnTypes[span.index] == 0 && CommonHelper.getSdkVersion() >= 11) {
							columnTypes[span.index] = CursorHelper.getColumnType(cursor,
									cursor.getColumnName(span.index), span.index);
						}
						switch (columnTypes[span.index]) {
						case Cursor.FIELD_TYPE_FLOAT:
							row.setNumber(column, cursor.getFloat(span.index));
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							columnName = cursor.getColumnName(span.index);
							// Integer columns whose names start with Year are shown as formatted
							// dates. The prefix is cut off and the remainder names the date for
							// CivilDate, so "YearStart" gives "Start".
							if (columnName.startsWith("Year")) {
								columnName = cursor.getColumnName(span.index).substring(4);
								CivilDate date = new CivilDate(cursor, columnName);
								row.setString(column, date.formatDate(context));
							}
							else
								row.setInteger(column, cursor.getInt(span.index));
							break;
						case Cursor.FIELD_TYPE_STRING:
							row.setString(column, cursor.getString(span.index));
							break;
						// Values here are read as longs; when the column name starts with "data"
						// in any letter case they become formatted dates, otherwise numbers.
						case 8:
							columnName = cursor.getColumnName(span.index);
							if (columnName.toLowerCase().startsWith("data")) {
								row.setString(column, new CivilDate(cursor.getLong(span.index)).formatDate(context));
							} else
								row.setNumber(column, cursor.getLong(span.index));
							break;
						}
					}
					column++;
					// Recomputed after each cell, so the next record goes directly below whatever
					// row the sheet now reports as its last.
					insertRow = sheet.lastRow + 1;
				}
			} while (cursor.moveToNext());
			
			// Side totals go into one extra row after the last record; by the time writeTotal
			// runs, the cursor is already past its end.
			if (side != null) {
				Row row = sheet.insertRow(insertRow);
				column = 0;
				for (Border.ColumnSpec span : border.columns) {
					side.writeTotal(sheet, cursor, span.index, column++, row);
				}
				insertRow = sheet.lastRow;
			}
			
			// Inserting a row three below the last used row leaves two blank rows after the data.
			sheet.insertRow(insertRow + 3);
		}

	}

	/**
	 * Returns the lowercased text after the last dot: "Report.PDF" gives "pdf" and "a.tar.gz"
	 * gives "gz". No dot, or null, gives an empty string.
	 */
	public static String getExtension(String fileName) {
		if (fileName == null)
			return "";
		else {
			int pos = fileName.lastIndexOf('.');
			if (pos >= 0)
				return fileName.substring(pos + 1).toLowerCase();
			else
				return "";
		}
	}

	public static String getMimeFromPath(String path) {
		String extension = getExtension(path);
		return getMimeFromExtension(extension);
	}

	/**
	 * MimeTypeMap returns null for an extension it does not know, and callers pass that null on.
	 */
	public static String getMimeFromExtension(String extension) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * The primary external volume of MediaStore Files. Both the lookup in findOrCreate and the
	 * insert in createTarget use it, so rows that are found and rows that are created come from
	 * the same table.
	 */
	public static Uri getExternalFilesUri() {
		return MediaStore.Files.getContentUri("external_primary");
	}

	/**
	 * Shares a sheet without a named worksheet and without side callbacks.
	 */
	public static void shareSheet(ExportMode mode, Cursor cursor, Border border, Activity activity,
	                                 String shareSubject, String dialogTitle, int requestCode, int iconId, Bitmap largeIcon,
	                                 String title) {
		shareSheetForMode(mode, cursor, border, null, null, activity, shareSubject, dialogTitle, requestCode, iconId,
				largeIcon, title);
	}	

	public static void shareSheetWithSide(ExportMode mode, Cursor cursor, Border border, String sheet,
	                                      BorderSide side, Activity activity, String shareSubject, String dialogTitle,
	                                      int requestCode, int iconId, Bitmap largeIcon) {
		shareSheetForMode(mode, cursor, border, sheet, side, activity, shareSubject, dialogTitle, requestCode, iconId,
				largeIcon, "");
	}

	/**
	 * The export request code is derived from mode and kept separate from requestCode, which the
	 * notification and its pending intents use.
	 */
	public static void shareSheetForMode(ExportMode mode, Cursor cursor, Border border, String sheet,
	                                        BorderSide side, Activity activity, String shareSubject, String dialogTitle,
	                                        int requestCode, int iconId, Bitmap largeIcon, String title, String... toEmail) {
		shareCursorAsSheet(mode, cursor, border, sheet, side, activity, getRequestCode(mode), shareSubject,
				dialogTitle, requestCode, iconId, largeIcon, title, toEmail);
	}	

	/**
	 * Exports first and then shares. A failed export gives a null Uri, which the share chain
	 * rejects without showing anything. The arguments shift position: sheet becomes the worksheet
	 * name, shareSubject the file's base name and title row, and messageTitle the second title
	 * row.
	 */
	public static void shareCursorAsSheet(ExportMode mode, Cursor cursor, Border border, String sheet,
	                                         BorderSide side, Activity activity, int exportRequestCode,
	                                         String shareSubject, String messageTitle, int requestCode, int iconId, Bitmap largeIcon,
	                                         String message, String... toEmail) {
		Uri exportUri = exportCursorAsSheet(activity, exportRequestCode, sheet, shareSubject, messageTitle, cursor,
				border, side);
		shareXlsxWithText(mode, exportUri, activity, shareSubject,
				StringUtils.combine(messageTitle, border.filter), requestCode, iconId, largeIcon, message, toEmail);
	}
	
	/**
	 * Reports the type the provider gives for a single document; exceptions are logged and give
	 * null.
	 */
	public static String getUriMimeType(Context context, Uri uri) {
		try {
			if (uri != null) {
				DocumentFile node = DocumentFile.fromSingleUri(context, uri);
				if (node != null)
					return node.getType();
			}
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		}
		return null;
	}

	/**
	 * The authority is the package name plus ".provider" and must match a FileProvider declared in
	 * the manifest. FileProvider throws IllegalArgumentException for a file outside its configured
	 * paths.
	 */
	public static Uri getFileProviderUri(Context context, File file) {
		if (file == null)
			return null;
		String authority = context.getApplicationInfo().packageName + ".provider"; 
		return FileProvider.getUriForFile(context, authority, file);
	}
	
	/**
	 * Every document notification goes to the channel with id "Document".
	 */
	public static NotificationChannel createDocumentChannel(Context context) {
		return NotificationHelper.createChannel(context, "Document", R.string.NotificationChannel);
	}

	/**
	 * Readability is checked first, with messages shown when popUp is set. Returns copyStream's
	 * result, which is false when the provider hands back no stream; both streams are closed here.
	 */
	public static boolean copyFileToUri(File file, Uri uri, Context context, boolean popUp) {
		if (canReadFile(file, context, popUp)) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(file);
				os = context.getContentResolver().openOutputStream(uri);
				return copyStream(is, os);
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
			} catch (Exception ex) {
	            ErrorReporter.logException(ex, context);
			} catch (Error err) {
	            ErrorReporter.showError(err, context);
			}
			finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		}
		return false;
	}
	
	/**
	 * Writability is checked first. The Uri is opened through the content resolver, the file is
	 * overwritten, and both streams are closed here.
	 */
	public static boolean copyUriToFile(Uri uri, File file, Context context, boolean popUp) {
		if (canWriteFile(file, context, popUp)) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = context.getContentResolver().openInputStream(uri);
				os = new FileOutputStream(file);
				return copyStream(is, os);
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
			} catch (Exception ex) {
	            ErrorReporter.logException(ex, context);
			} catch (Error err) {
	            ErrorReporter.showError(err, context);
			}
			finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		}
		return false;
	}

	/**
	 * Writes the stream into file and closes both; used to import a database.
	 */
	public static boolean copyInputStream(InputStream is, File file, Context context, boolean popUp) {
		if (canWriteFile(file, context, popUp)) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(file);
				return copyStream(is, os);
			} catch (Exception ex) {
	            ErrorReporter.logException(ex, context);
			}
			finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		}
		return false;
	}

	/**
	 * Both checks run before either file is opened; the target is overwritten, and both streams
	 * are closed here after the channel copy.
	 */
	public static boolean copyFile(File source, File target, Context context, boolean popUp) {
		if (canReadFile(source, context, popUp) && canWriteFile(target, context, popUp)) {
			FileInputStream is = null;
			FileOutputStream os = null;
			try {
				is = new FileInputStream(source);
				os = new FileOutputStream(target);
				return transferChannel(is, os, context);
			} catch (FileNotFoundException ex) {
				ErrorReporter.showToast(context, R.string.FileNotFound);
			} catch (Exception ex) {
	            ErrorReporter.logException(ex, context);
			} catch (Error err) {
	            ErrorReporter.showError(err, context);
			}
			finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		}
		return false;
	}

	/**
	 * Copies from the start of the target for the full size of the source in a single transferFrom
	 * call, and returns true when that call does not throw.
	 */
	private static boolean transferChannel(FileInputStream is, FileOutputStream os, Context context) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		
		try {
			inChannel = is.getChannel();
			outChannel = os.getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			return true;
		} catch (FileNotFoundException ex) {
			ErrorReporter.showToast(context, R.string.FileNotFound);
		} catch (Exception ex) {
            ErrorReporter.logException(ex, context);
		} finally {
			closeQuietly(inChannel);
			closeQuietly(outChannel);
		}
		return false;
	}

	public static String joinNames(String name0, String name1) {
		return StringUtils.join(name0, "_", name1);
	}

	/**
	 * Joins the last two names first and then prefixes name0, so the underscores follow the
	 * argument order.
	 */
	public static String joinThreeNames(String name0, String name1, String name2) {
		return joinNames(name0, StringUtils.join(name1, "_", name2));
	}

	/**
	 * The MediaStore title is set to the display name.
	 */
	public static ContentValues buildMediaValues(Context context, String displayName, String extension) {
		return buildMediaValuesWithTitle(context, displayName, displayName, extension);
	}

	/**
	 * Dates are in seconds since the epoch, the unit MediaStore uses, so the milliseconds are
	 * divided by 1000. The MIME type is set only for a non-empty extension, and OWNER_PACKAGE_NAME
	 * only on API 29 and later.
	 */
	public static ContentValues buildMediaValuesWithTitle(Context context, String displayName, String title,
			String extension) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		if (!StringUtils.isEmpty(extension))
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
		if (Build.VERSION.SDK_INT >= 29)
			values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
		return values;
	}

	/**
	 * Returns the parsed Uri only if it exactly equals one of this app's persisted grants. An
	 * empty value or a revoked grant gives null, which leaves any target built from it empty.
	 */
	public static Uri findPersistedUri(Context context, String defaultValue) {
		if (!StringUtils.isEmpty(defaultValue)) {
			Uri targetUri = Uri.parse(defaultValue);
			ContentResolver resolver = context.getContentResolver();
			for (UriPermission permission : resolver.getPersistedUriPermissions()) {
				if (permission.getUri().equals(targetUri))
					return targetUri;
			}
		}
		return null;
	}
	
	public static void scanPdfFile(Context context, File targetFile) {
		scanMediaFile(context, targetFile, getMimeForType(8));
	}	

	/**
	 * Asks the media scanner to index the file with the given MIME type. No callback is passed, so
	 * the scan is not awaited; a null file is ignored.
	 */
	private static void scanMediaFile(Context context, File file, String mimeType) {
		if (file != null) {
			try {
				MediaScannerConnection.scanFile(context, new String[] { file.toString() },
						new String[] { mimeType }, null);
			} catch (Exception e) {
				ErrorReporter.logException(e, context);
			}
		}
	}
	
	/**
	 * Uses the power of 1000 (si) or 1024 below the size as the unit. 999 gives "999 B"; 1536
	 * without si gives exponent 1, prefix "Ki" and "1.5 KiB"; 1500 with si gives "1.5 kB". The
	 * decimal separator follows the default locale.
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Compares only the type the intent declares, not its content; a null intent gives false.
	 */
	public static boolean isXlsxIntent(Intent data) {
		if (data != null) {
			String type = data.getType();
			return StringUtils.areEqual(type,
					FileExportUtils.getMimeForType(64));
		}
		return false;
	}

	/**
	 * Shows the collected errors in a list dialog headed with the share label; any failure to show
	 * it is reported as an exception instead.
	 */
	public static void showErrorList(Activity activity, ArrayList<String> errors, int titleId) {
		try {
			ErrorReporter.showListDialog(activity, activity.getString(R.string.Share), activity.getString(titleId), null, errors);
		} catch (Exception ex) {
            ErrorReporter.showException(ex, activity);
		}
	}
}
