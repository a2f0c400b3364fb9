/*
 * Backs up the app's database file to the hidden appDataFolder of a Google Drive account, restores
 * it from there and deletes old copies, and also lists and downloads ordinary Drive files.
 * uploadBackup, restoreBackup and deleteBackups check Play services and the network, build the
 * Drive client into the drive field with one OAuth scope, and only then queue Drive calls as Tasks
 * on the shared executor. Their success and failure listeners do the UI work: dialogs, toasts,
 * preference changes, and auth resolution with request codes 1006, 1007 and 1009. When
 * uploadBackup finds no network, the database goes to a local file and an upload job is scheduled
 * instead.
 */
package app.drive;

import com.service.meetingschedule.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.api.client.http.FileContent;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.FileListFragment.FileEntry;
import com.service.common.drive.UploadWorker;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import util.ErrorReporter;
import util.StringUtils;

import core.AppApplication;

import app.export.FileExportUtils;

import app.db.BaseDatabase;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

public class DriveBackupManager {

	/**
	 * One page of a folder listing for getFolderPage: files holds FileEntry objects, and
	 * nextPageToken stays null unless the listing was paged, and also on the last page.
	 */
	public class FilePage {
		public List files;
		public String nextPageToken;
	}

	/**
	 * Receives download progress for one backup file; file is kept so the completion message can
	 * show its description, date and size. It posts through manager.activity, which only the
	 * Activity constructors set.
	 */
	class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
		final DriveBackupManager manager;
		final File file;

		DownloadProgressListener(File f) {
			this.manager = DriveBackupManager.this;
			this.file = f;
		}

		@Override
		public void progressChanged(MediaHttpDownloader downloader) {
			// Called on the download thread; the task fills the dialog, so it runs on the UI thread.
			this.manager.activity.runOnUiThread(new DownloadProgressTask(this, downloader));
		}
	}

	/**
	 * Counts from deleteAllFiles: total is the number listed and each listed file ends in deleted
	 * or failed, so deleted + failed == total.
	 */
	private class DeleteResult {
		int deleted;
		int failed;
		int total;
	}

	/**
	 * Compared by DownloadProgressTask; a backup whose description equals it gets no description
	 * line in the completion message.
	 */
	static String backupTag = "Backup";

	/**
	 * Null when built through the Context constructors; runOnUiThread, startResolution and the
	 * restore import all go through it.
	 */
	Activity activity;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	/**
	 * A single thread runs all Drive calls in submission order, those of every instance: each
	 * database has its own manager, and two automatic backups of one slot must not both look for
	 * the slot's file before either has made it. The drive field is reassigned by
	 * initDriveService and read from this thread.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	Context context;
	ProgressDialog progressDialog;
	private BaseDatabase.ChangeListener callback;
	private final int pageSize = 8;
	/**
	 * Extra MIME types for buildFolderQuery; null until setMimeFilter runs, and null or empty adds
	 * no type clause at all.
	 */
	private List mimeFilters;
	private String accountName;
	/**
	 * Set by uploadBackup before each upload and read later by uploadFile, findExistingBackup and
	 * the upload listeners; false on a new manager.
	 */
	private boolean autoSave;
	/**
	 * Replaced by every initDriveService call, so the scope of the last one decides what later
	 * Drive calls may do.
	 */
	private Drive drive;
	
	public DriveBackupManager(Activity activity) {
		this(activity, getSavedAccountName(activity));
	}

	/**
	 * The callback is handed to BaseDatabase.importFromStream when a restored backup is written.
	 */
	public DriveBackupManager(Activity activity, BaseDatabase.ChangeListener callback) {
		this(activity);
		this.callback = callback;
	}

	public DriveBackupManager(Activity activity, String accountName) {
		this.activity = activity;
		this.context = activity;
		this.accountName = accountName;
	}

	/**
	 * The Context constructors leave activity null; methods that show dialogs, run on the UI
	 * thread or start auth resolution need it set.
	 */
	public DriveBackupManager(Context context) {
		this(context, getSavedAccountName(context));
	}

	public DriveBackupManager(Context context, String accountName) {
		this.activity = null;
		this.context = context;
		this.accountName = accountName;
	}

	/**
	 * Shows its own dialog or message on failure, so callers just return on false.
	 */
	private boolean canBackup() {
		return checkPlayServices(this.context, this.activity);
	}

	public static boolean canUsePlayServices(Activity activity) {
		return checkPlayServices(activity, activity);
	}

	/**
	 * isGooglePlayServicesAvailable returning 0 means the services are usable. A resolvable error shows the platform
	 * dialog (request code 1010) only when an Activity is available. Otherwise, or if showing the
	 * dialog throws, a plain message is shown.
	 */
	private static boolean checkPlayServices(Context context, Activity activity) {
		GoogleApiAvailability ps = GoogleApiAvailability.getInstance();
		if (ps != null) {
			int errorCode = ps.isGooglePlayServicesAvailable(context);
			if (errorCode == 0) {
				return true;
			}
			try {
				if (activity != null && ps.isUserResolvableError(errorCode)) {
					ps.getErrorDialog(activity, errorCode, 1010).show();
					return false;
				}
			} catch (Exception ignored) {
				// falls through to the message below
			}
		}
		ErrorReporter.showMessage(context, "Latest version of Google Play Service not found!");
		return false;
	}

	private Task deleteOldBackups() {
		// Runs on the executor after an upload. Example: with 11 backups the loop runs for i =
		// 0..2 and deletes the three oldest; with 8 or fewer it does nothing. A failing delete
		// throws, ends the loop and fails the task, so the remaining old files stay.
		return Tasks.call(this.executor, new Callable<Integer>() {
			public Integer call() throws IOException {
				FileList result = DriveBackupManager.this.listAppDataFiles();
				int count = 0;
				// the list is ordered oldest first; keep the newest 8
				for (int i = 0; i < result.getFiles().size() - 8; i++) {
					DriveBackupManager.this.drive.files().delete(((File) result.getFiles().get(i)).getId()).execute();
					count++;
				}
				return Integer.valueOf(count);
			}
		});
	}

	private boolean initDriveService(Account account, String scope) {
		try {
			// Builds the client only, with no request, so true means the client exists, not that
			// the account granted the scope; auth problems surface later from Drive calls as
			// UserRecoverableAuthIOException. The app name comes from the label resource, the
			// server from getRootUrl.
			this.drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
					createCredential(account, scope)).setApplicationName(
					this.context.getString(this.context.getApplicationInfo().labelRes)).setRootUrl(
					getRootUrl(this.context, Drive.DEFAULT_ROOT_URL)).build();
			return true;
		} catch (ExceptionInInitializerError error) {
			// The exception is thrown before the assignment, so drive keeps its previous client; a
			// static initializer failure is reported as fatal, anything else as an ordinary error.
			ErrorReporter.reportFatal(error, this.context);
			return false;
		} catch (Exception ex) {
			ErrorReporter.reportError(ex, this.context);
			return false;
		}
	}

	private boolean initDriveForAppData(Account account) {
		return initDriveService(account, "https://www.googleapis.com/auth/drive.appdata");
	}

	private boolean initDriveReadOnly(Account account) {
		return initDriveService(account, "https://www.googleapis.com/auth/drive.readonly");
	}

	private Task deleteAllFiles() {
		// Unlike deleteOldBackups, a failing delete is logged and counted so the rest still run;
		// only a failing listing fails the whole task.
		return Tasks.call(this.executor, new Callable<DeleteResult>() {
			public DeleteResult call() throws IOException {
				DeleteResult result = new DeleteResult();
				result.deleted = 0;
				result.failed = 0;
				result.total = 0;
				FileList docFiles = DriveBackupManager.this.listAppDataFiles();
				if (docFiles != null && docFiles.getFiles().size() > 0) {
					result.total = docFiles.getFiles().size();
					for (File docFile : docFiles.getFiles()) {
						try {
							DriveBackupManager.this.drive.files().delete(docFile.getId()).execute();
							result.deleted++;
						} catch (Exception ex) {
							ErrorReporter.logError(ex);
							result.failed++;
						}
					}
				}
				return result;
			}
		});
	}

	private Task downloadMedia(final Drive.Files.Get request) {
		// The whole file is held in memory; the stream goes to restoreFile's success listener,
		// which imports it or closes it.
		return Tasks.call(this.executor, new Callable<ByteArrayOutputStream>() {
			public ByteArrayOutputStream call() throws IOException {
				ByteArrayOutputStream outStr = new ByteArrayOutputStream();
				request.executeMediaAndDownloadTo(outStr);
				return outStr;
			}
		});
	}

	private void restoreFile(File file) {
		// Progress events are only wanted when there is a dialog to fill; without one the
		// downloader gets a null listener.
		MediaHttpDownloaderProgressListener progressListener = this.progressDialog != null ?
				new DownloadProgressListener(file) : null;
		try {
			if (CommonHelper.isNetworkAvailable(this.context, true)) {
				Drive.Files.Get request = this.drive.files().get(file.getId());
				request.getMediaHttpDownloader().setChunkSize(chunkSize(file))
						.setProgressListener(progressListener);
				downloadMedia(request).addOnSuccessListener(new OnSuccessListener<ByteArrayOutputStream>() {
					public void onSuccess(final ByteArrayOutputStream outStr) {
						// No dialog means restoreBackup ran with run false, so the download is
						// imported at once without asking.
						if (DriveBackupManager.this.progressDialog == null) {
							DriveBackupManager.this.writeRestoredFile(outStr);
							return;
						}
						// let the user confirm the restore once the download is done
						View okButton = DriveBackupManager.this.progressDialog.getButton(-1);
						okButton.setVisibility(0);
						// Setting the button's view listener replaces the dialog's own click
						// handling, so the dialog stays open until dismissProgress; this button
						// imports first, then closes.
						okButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								DriveBackupManager.this.writeRestoredFile(outStr);
								DriveBackupManager.this.dismissProgress();
							}
						});
						// Cancel drops the downloaded bytes instead of importing them.
						DriveBackupManager.this.progressDialog.getButton(-2).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View view) {
										FileExportUtils.closeQuietly(outStr);
										DriveBackupManager.this.dismissProgress();
									}
								});
					}
				}).addOnFailureListener(new OnFailureListener() {
					public void onFailure(Exception ex) {
						DriveBackupManager.this.dismissProgress();
						ErrorReporter.reportError(ex, DriveBackupManager.this.context);
					}
				});
			}
		} catch (Exception ex1) {
			// Errors raised while building the request, before any task exists, close the dialog
			// here.
			dismissProgress();
			ErrorReporter.reportError(ex1, this.context);
		}
	}

	private Task hasAnyBackup() {
		// The cheapest list call, one id at most; updatePreference only cares whether it succeeds,
		// not what it returns.
		return Tasks.call(this.executor, new Callable<FileList>() {
			public FileList call() throws IOException {
				return (FileList) DriveBackupManager.this.drive.files().list()
						.setSpaces("appDataFolder").setFields("files(id)").setPageSize(1).execute();
			}
		});
	}

	private Task listBackupFiles() {
		// At most 8, newest first, the same number deleteOldBackups keeps.
		return Tasks.call(this.executor, new Callable<FileList>() {
			public FileList call() throws IOException {
				return (FileList) DriveBackupManager.this.drive.files().list()
						.setSpaces("appDataFolder").setFields("files(id, description,size,modifiedTime)")
						.setPageSize(8).setOrderBy("modifiedTime desc").execute();
			}
		});
	}

	// download chunk size, scaled to the file size
	private int chunkSize(File file) {
		long len = file.getSize().longValue();
		// Worked values: a 100,000-byte file gets 33554432, far above its size, so one request;
		// 200,000 gets 100001 (two chunks); 400,000 gets 133334 (three); 1,000,000 gets 250001
		// (four); 2,000,000 gets 333334 (six). Above 2097152 bytes the chunk is fixed at 419430.
		if (((double) len) <= 104857.6d) {
			return 33554432;
		}
		if (((double) len) <= 262144.0d) {
			return (int) ((len / 2) + 1);
		}
		if (((double) len) <= 524288.0d) {
			return (int) ((len / 3) + 1);
		}
		if (len <= 1048576) {
			return (int) ((len / 4) + 1);
		}
		if (len <= 2097152) {
			return (int) ((len / 6) + 1);
		}
		return 419430;
	}

	private GoogleAccountCredential createCredential(Account account, String scope) {
		return buildCredential(this.context, account, scope);
	}

	/**
	 * Credential for exactly one OAuth scope and a fixed account; tokens are fetched when a
	 * request runs, not here.
	 */
	public static GoogleAccountCredential buildCredential(Context context, Account account, String scope) {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(scope));
		credential.setSelectedAccount(account);
		return credential;
	}

	/**
	 * The Google API server the Drive and Gmail clients talk to: defaultUrl unless the setting
	 * "prefGoogleApiRootUrl" names another one (a stand-in server).
	 */
	public static String getRootUrl(Context context, String defaultUrl) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefGoogleApiRootUrl", defaultUrl);
	}

	/**
	 * Uses account type "com.google" with the stored name, which is empty when getSavedAccountName
	 * found the default-account setting off.
	 */
	private Account getAccount() {
		return new Account(this.accountName, "com.google");
	}

	/**
	 * Reads prefAccounDefault only when prefDBOnlineAccountDefault is true; otherwise, or when
	 * nothing is stored, gives an empty string.
	 */
	public static String getSavedAccountName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("prefDBOnlineAccountDefault", false)) {
			return preferences.getString("prefAccounDefault", "");
		}
		return "";
	}

	private Task loadFolderPage(final FileEntry parent, final String folderId, final String pageToken,
			final boolean isPage) {
		return Tasks.call(this.executor, new Callable<FilePage>() {
			public FilePage call() throws IOException {
				// Without isPage no page size or token is sent and nextPageToken stays null. The
				// parent entry goes only on a first page, where there is no token yet, so later
				// pages don't repeat it, and never in "root".
				Drive.Files.List request = DriveBackupManager.this.drive.files().list().setSpaces("drive").setFields(
						"nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)").setQ(
								DriveBackupManager.this.buildFolderQuery(folderId)).setOrderBy("folder, name");
				if (isPage) {
					request.setPageSize(100);
					if (pageToken != null) {
						request.setPageToken(pageToken);
					}
				}
				FileList result = (FileList) request.execute();
				FilePage page = new FilePage();
				page.files = new ArrayList();
				// entry leading back to the parent folder
				if ((!isPage || pageToken == null) && !StringUtils.isEqual(folderId, "root")) {
					page.files.add(new FileEntry(parent));
				}
				if (isPage) {
					page.nextPageToken = result.getNextPageToken();
				}
				for (File child : result.getFiles()) {
					// Folders are recognised by the Google folder MIME type; a null size, as
					// folders have, becomes 0.
					page.files.add(new FileEntry(child.getId(), child.getName(),
							child.getModifiedTime().getValue(), child.getSize() != null ? child.getSize().longValue
									() : 0, StringUtils.isEqual(child.getMimeType(),
									"application/vnd.google-apps.folder"), parent));
				}
				// a full page means there may be more to load
				if (isPage && result.getFiles().size() == 100) {
					// The marker entry is added whenever a page holds the full 100 files.
					page.files.add(new FileEntry(parent, true));
				}
				return page;
			}
		});
	}

	private void dismissProgress() {
		// Does nothing for a missing or already closed dialog, and leaves the dialog alone once
		// the activity is gone.
		if (this.progressDialog != null && this.progressDialog.isShowing() && !isActivityGone()) {
			this.progressDialog.dismiss();
		}
	}

	private FileList listAppDataFiles() throws IOException {
		// Ids only, oldest first by modifiedTime; deleteOldBackups relies on this order to choose
		// what to delete.
		return (FileList) this.drive.files().list().setSpaces("appDataFolder").setFields("files(id)").setOrderBy(
				"modifiedTime").execute();
	}

	private void writeRestoredFile(ByteArrayOutputStream outStr) {
		try {
			// The import goes through BaseDatabase with the change callback from the constructor;
			// the stream is closed only after a successful import.
			BaseDatabase.importFromStream(this.activity, this.callback, outStr);
			FileExportUtils.closeQuietly(outStr);
		} catch (Exception ex2) {
			ErrorReporter.reportError(ex2, this.context);
		}
	}

	private String buildFolderQuery(String folderId) {
		// Example: folderId "abc" with filters [image/png] gives " trashed=false  and 'abc' in
		// parents and (mimeType='application/vnd.google-apps.folder' or mimeType = 'image/png')".
		// Folders always pass the filter so the user can still move between folders.
		StringBuilder queryString = new StringBuilder();
		queryString.append(" trashed=false ");
		queryString.append(" and '").append(folderId).append("' in parents");
		if (this.mimeFilters != null && !this.mimeFilters.isEmpty()) {
			queryString.append(" and (mimeType='").append("application/vnd.google-apps.folder").append("'");
			for (String mimeType : (List<String>) this.mimeFilters) {
				queryString.append(" or mimeType = '").append(mimeType).append("'");
			}
			queryString.append(")");
		}
		return queryString.toString();
	}

	private static Intent buildSignInIntent(Context context, String scopeUri) {
		// Signing out first makes the sign-in flow ask for an account again instead of reusing the
		// last one.
		GoogleSignInClient gsClient = GoogleSignIn.getClient(context,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(
						new Scope(scopeUri)).requestEmail().build());
		gsClient.signOut();
		return gsClient.getSignInIntent();
	}

	final String formatDate(DateTime date, boolean noTime) {
		// Needs dateFormat and timeFormat, which only restoreBackup sets, so it may only be called
		// after restoreBackup has started.
		return formatDateTime(new Date(date.getValue()), noTime);
	}

	public static Intent getAppDataSignInIntent(Context context) {
		return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.appdata");
	}

	private String formatDateTime(Date dateTime, boolean noTime) {
		// Both branches print date and time; the flag only picks the separator, a bullet when true
		// (chooser rows) and a comma when false (completion message).
		if (noTime) {
			return this.dateFormat.format(dateTime).concat("  •  ").concat(this.timeFormat.format(dateTime));
		}
		return this.dateFormat.format(dateTime).concat(",  ").concat(this.timeFormat.format(dateTime));
	}

	public static Intent getReadOnlySignInIntent(Context context) {
		return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.readonly");
	}

	private String deviceName() {
		// Stored as the description of new backups and shown in the chooser.
		return Build.BRAND.concat(" - ").concat(Build.MODEL);
	}

	// a backup made in the current time slot (3 hours for auto saves, 1 minute otherwise) gets overwritten
	private File findExistingBackup() throws IOException {
		int interval = this.autoSave ? 10800000 : 60000;
		String append = "";
		if (this.autoSave) {
			append = " And Not appProperties has { key='AutoSave' and value='false' }";
		}
		// runDate is now rounded down to a multiple of the interval since the epoch, so slots
		// start at fixed UTC times: for an auto save at 10:47 UTC it is 09:00 UTC. Auto saves skip
		// files marked AutoSave=false, so they only overwrite automatic backups; a manual save may
		// overwrite any backup from the same minute.
		DateTime runDate = new DateTime((System.currentTimeMillis() / ((long) interval)) * ((long) interval));
		FileList result = (FileList) this.drive.files().list().setSpaces("appDataFolder").setFields(
				"files(id, description,size,modifiedTime)").setPageSize(1).setQ(
						"modifiedTime >= '" + runDate.toStringRfc3339() + "' " + append).setOrderBy(
								"modifiedTime desc").execute();
		if (!result.getFiles().isEmpty()) {
			return (File) result.getFiles().get(0);
		}
		return null;
	}

	private String getDriveTitle() {
		return "My App Drive (".concat(this.accountName).concat(")");
	}

	private void startResolution(UserRecoverableAuthIOException ex, int requestCode) {
		// Needs an Activity; the result comes back to it under requestCode.
		this.activity.startActivityForResult(ex.getIntent(), requestCode);
	}

	private void showProgressDialog() {
		// Any older dialog is closed first, so the field refers to a single dialog. The -1 button
		// has no handler here and is hidden after show(), because getButton gives null before
		// that; restoreFile shows it and attaches the import.
		dismissProgress();
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setIcon(CommonHelper.getIconPrimary(this.context));
		this.progressDialog.setTitle(R.string.restoreTitle);
		this.progressDialog.setMessage(this.context.getString(R.string.restoreProgress));
		this.progressDialog.setProgressStyle(1);
		this.progressDialog.setProgress(0);
		this.progressDialog.setMax(100);
		this.progressDialog.setButton(-1, this.context.getString(17039370), (DialogInterface.OnClickListener) null);
		this.progressDialog.setButton(-2, this.context.getString(17039360), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DriveBackupManager.this.dismissProgress();
			}
		});
		this.progressDialog.show();
		this.progressDialog.getButton(-1).setVisibility(8);
	}

	/**
	 * True when the activity is gone, so its dialogs are neither shown nor dismissed.
	 */
	private boolean isActivityGone() {
		return CommonHelper.isActivityGone(this.activity);
	}

	public static String getAccountNameFromIntent(final Context context, Intent data) {
		// The sign-in task from the returned intent is checked with isSuccessful right away; a
		// failure is logged and reported and gives null. The account's e-mail is used as the
		// account name.
		GoogleSignIn.getLastSignedInAccount(context);
		Task task = GoogleSignIn.getSignedInAccountFromIntent(data);
		GoogleSignInAccount account = task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				Log.e("ContentValues", "Unable to sign in.", e);
				ErrorReporter.reportError(e, context);
			}
		}).isSuccessful() ? (GoogleSignInAccount) task.getResult() : null;
		if (account == null) {
			return null;
		}
		return account.getEmail();
	}

	private void showError(Exception ex) {
		// Picks the most specific text: a storageQuotaExceeded reason in the first error gives the
		// quota strings, otherwise the JSON message, otherwise the exception's own message; the
		// result is prefixed with backupFailed.
		String message = null;
		if (ex instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException jsonEx = (GoogleJsonResponseException) ex;
			GoogleJsonError errorInfo = jsonEx.getDetails();
			if (errorInfo != null) {
				List<GoogleJsonError.ErrorInfo> errors = errorInfo.getErrors();
				if (errors != null && errors.size() > 0) {
					Object reason = ((GoogleJsonError.ErrorInfo) errors.get(0)).get("reason");
					if (!(reason == null || !(reason instanceof String) || !StringUtils.isEqual(
							(String) reason, "storageQuotaExceeded"))) {
						message = StringUtils.getStringPair(this.context, R.string.storageQuotaExceeded,
								R.string.storageQuotaExceededDetail);
					}
				}
				if (StringUtils.isEmpty(message)) {
					Object msg = errorInfo.get("message");
					if (msg instanceof String) {
						message = (String) msg;
					}
				}
			}
		}
		if (StringUtils.isEmpty(message)) {
			message = ex.getMessage();
		}
		ErrorReporter.showMessage(this.context, StringUtils.concat(StringUtils.getString(this.context,
				R.string.backupFailed), message));
	}

	private void saveLocalBackup() {
		// Used when uploadBackup finds no network: the database goes to getLocalBackupFile and the
		// upload is left to WorkManager.
		BaseDatabase.backupToFile(this.context, true, false, getLocalBackupFile());
		scheduleUpload();
	}

	private void setPreferenceOff(CheckBoxPreference preference) {
		// Both setters keep the preference enabled and set the same off summary; only the checked
		// state differs.
		preference.setEnabled(true);
		preference.setChecked(false);
		preference.setSummaryOff(R.string.autoBackupSummaryOff);
	}

	private void setPreferenceOn(CheckBoxPreference preference) {
		preference.setEnabled(true);
		preference.setChecked(true);
		preference.setSummaryOff(R.string.autoBackupSummaryOff);
	}

	// uploads the local copy once a network connection is available
	private void scheduleUpload() {
		WorkManager workManager = WorkManager.getInstance(this.context);
		// Cancelling the earlier tagged request first keeps repeated offline saves from piling up
		// uploads.
		workManager.cancelAllWorkByTag("Backup");
		OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class).setConstraints(
				new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).addTag(
				"Backup").build();
		workManager.enqueue(uploadWorkRequest);
	}

	private void showBackupChooser(final List backups) {
		// Each row shows the backup's device description, then date and time with a bullet
		// separator and the size in brackets.
		ArrayAdapter<File> adapter = new ArrayAdapter<File>(this.context, R.layout.two_line_list_item,
				16908308, backups) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				TextView text1 = (TextView) row.findViewById(16908308);
				TextView text2 = (TextView) row.findViewById(16908309);
				File file = (File) backups.get(position);
				text1.setText(file.getDescription());
				text2.setText(new StringBuilder(DriveBackupManager.this.formatDate(file.getModifiedTime(),
						true)).append("   (").append(FileExportUtils.formatFileSize(file.getSize().longValue
								(), true)).append(")"));
				return row;
			}
		};
		// The list dialog is only built while the activity is alive; picking a row restores that
		// file, and cancel closes the progress dialog.
		if (!isActivityGone()) {
			new AlertDialog.Builder(this.context).setIcon(CommonHelper.getIconPrimary(this.context)).setTitle(
					R.string.restoreTitle).setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DriveBackupManager.this.restoreFile((File) backups.get(which));
				}
			}).setCancelable(false).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DriveBackupManager.this.dismissProgress();
				}
			}).show();
		}
	}

	private Task uploadBackupFile() {
		// Runs on the executor, so the slot lookup in uploadFile and the write that follows it
		// finish before the next queued Drive call starts.
		return Tasks.call(this.executor, new Callable<File>() {
			public File call() throws IOException {
				return DriveBackupManager.this.uploadFile(BaseDatabase.getDatabaseFile(DriveBackupManager.this
						.context));
			}
		});
	}

	/**
	 * Overwrites the current slot's backup if findExistingBackup finds one, otherwise creates a
	 * new file in appDataFolder. Manual saves tag the file AutoSave=false on create and on update,
	 * so later automatic saves skip it; automatic saves set no property. The MIME type is
	 * "application/" plus the subtype from the application class.
	 */
	private File uploadFile(java.io.File docFile) throws IOException {
		File meta;
		FileContent fileContent = new FileContent("application/".concat(((AppApplication) this.context.
				getApplicationContext()).getMimeSubtype()), docFile);
		File existFile = findExistingBackup();
		if (existFile == null) {
			meta = new File();
			meta.setParents(Collections.singletonList("appDataFolder"));
			meta.setName(docFile.getName());
			meta.setDescription(deviceName());
			if (!this.autoSave) {
				Map appProperties = new HashMap();
				appProperties.put("AutoSave", String.valueOf(this.autoSave));
				meta.setAppProperties(appProperties);
			}
			return (File) this.drive.files().create(meta, fileContent).execute();
		}
		meta = new File();
		// An update sets modifiedTime explicitly, so the overwritten file sorts as the newest and
		// counts as inside the current slot.
		meta.setModifiedTime(new DateTime(System.currentTimeMillis()));
		if (!this.autoSave) {
			Map appProperties = new HashMap();
			appProperties.put("AutoSave", String.valueOf(this.autoSave));
			meta.setAppProperties(appProperties);
		}
		return (File) this.drive.files().update(existFile.getId(), meta, fileContent).execute();
	}

	public void deleteBackups() {
		try {
			if (!canBackup()) {
				return;
			}
			if (CommonHelper.isNetworkAvailable(this.context, true)) {
				if (initDriveForAppData(getAccount())) {
					ErrorReporter.showToast(this.context, R.string.deletingBackups);
					// Picks one message: none found, all deleted, all failed, or, when both
					// happened, a count of failures; for example 5 total with 2 failed shows
					// someBackupsNotDeleted plus the plural text for 2.
					deleteAllFiles().addOnSuccessListener(new OnSuccessListener<DeleteResult>() {
						public void onSuccess(DeleteResult result) {
							if (result.total == 0) {
								ErrorReporter.showToast(DriveBackupManager.this.context, R.string.noBackupsToDelete);
								return;
							}
							if (result.deleted == result.total) {
								ErrorReporter.showToast(DriveBackupManager.this.context, R.string.backupsDeleted);
								return;
							}
							if (result.failed == result.total) {
								ErrorReporter.showToast(DriveBackupManager.this.context, R.string.backupsNotDeleted);
								return;
							}
							ErrorReporter.showMessageText(DriveBackupManager.this.context,
									StringUtils.concat(DriveBackupManager.this.context.getString(
									R.string.someBackupsNotDeleted),
									DriveBackupManager.this.context.getResources().getQuantityString(
									R.plurals.backupFiles, result.failed, Integer.valueOf(result.failed))));
						}
					}).addOnFailureListener(new OnFailureListener() {
						public void onFailure(Exception e) {
							ErrorReporter.reportError(e, DriveBackupManager.this.context);
						}
					});
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, this.context);
		}
	}

	public boolean hasReadOnlyAccess() {
		// Switches drive to a read-only client for the current account; true only means the client
		// was built, since no request is sent.
		return initDriveReadOnly(getAccount());
	}

	public boolean checkAccountAccess(String name) {
		// Replaces the stored account name for every later call, not just this check.
		this.accountName = name;
		return hasReadOnlyAccess();
	}

	public void updatePreference(final CheckBoxPreference preference) {
		try {
			// Any successful listing, even an empty one, turns the checkbox on, since the appdata
			// scope then works; a failed listing turns it off and may start auth resolution with
			// 1009. Every earlier failure falls through to the off state.
			if (canBackup() && CommonHelper.isNetworkAvailable(this.context, true)) {
				if (initDriveForAppData(getAccount())) {
					hasAnyBackup().addOnSuccessListener(new OnSuccessListener<FileList>() {
						public void onSuccess(FileList result) {
							DriveBackupManager.this.setPreferenceOn(preference);
						}
					}).addOnFailureListener(new OnFailureListener() {
						public void onFailure(Exception e) {
							DriveBackupManager.this.setPreferenceOff(preference);
							DriveBackupManager.this.handleAuthException(e, 1009);
						}
					});
					return;
				}
			}
		} catch (Exception e2) {
			ErrorReporter.reportError(e2, this.context);
		}
		setPreferenceOff(preference);
	}

	public java.io.File getLocalBackupFile() {
		// Named "backup@" plus the account name's text before the first "@": "abc@…" gives
		// "backup@abc", and an empty name gives "backup@".
		return new java.io.File(this.context.getFilesDir(), "backup@".concat(this.accountName.split("@")[0]));
	}

	public void handleAuthException(Exception ex, int requestCode) {
		// Only a recoverable auth error leads to the consent screen; anything else is reported.
		if (ex instanceof UserRecoverableAuthIOException) {
			startResolution((UserRecoverableAuthIOException) ex, requestCode);
		} else {
			ErrorReporter.reportError(ex, this.context);
		}
	}

	public Task getFolderPage(FileEntry parent, String folderId, String nextPageToken, boolean isPage) {
		// drive must already hold a client, for example from hasReadOnlyAccess, because this path
		// does not build one.
		return loadFolderPage(parent, folderId, nextPageToken, isPage);
	}

	/**
	 * Downloads a file picked from Drive into the app's own files folder under its Drive name, not
	 * the cache, because the setting that takes it keeps its path. The task gives that path.
	 */
	public Task<String> downloadFile(final String fileId, final String name) {
		return Tasks.call(this.executor, new Callable<String>() {
			public String call() throws IOException {
				java.io.File localFile = new java.io.File(DriveBackupManager.this.context.getFilesDir(),
						new java.io.File(name).getName());
				try (FileOutputStream outStr = new FileOutputStream(localFile)) {
					DriveBackupManager.this.drive.files().get(fileId).executeMediaAndDownloadTo(outStr);
				}
				return localFile.getPath();
			}
		});
	}

	public void setMimeFilter(int fileFilter) {
		// Bits add types independently: 10 (2 | 8) gives the six image types plus PDF, and 0 gives
		// an empty list and so no type clause. With both 512 and 32 set, application/octet-stream
		// appears twice in the query.
		this.mimeFilters = new ArrayList();
		if ((fileFilter & 2) == 2) {
			this.mimeFilters.add("image/jpeg");
			this.mimeFilters.add("image/png");
			this.mimeFilters.add("image/gif");
			this.mimeFilters.add("image/bmp");
			this.mimeFilters.add("image/jpg");
			this.mimeFilters.add("image/webp");
		}
		if ((fileFilter & 64) == 64) {
			this.mimeFilters.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		if ((fileFilter & 4) == 4) {
			this.mimeFilters.add("application/vnd.ms-excel");
		}
		if ((fileFilter & 8) == 8) {
			this.mimeFilters.add("application/pdf");
		}
		if ((fileFilter & 16) == 16) {
			this.mimeFilters.add("application/vnd.google-earth.kml+xml");
		}
		if ((fileFilter & 128) == 128) {
			this.mimeFilters.add("text/xml");
		}
		if ((fileFilter & 256) == 256) {
			this.mimeFilters.add("application/epub+zip");
		}
		if ((fileFilter & 512) == 512) {
			this.mimeFilters.add("application/octet-stream");
		}
		if ((fileFilter & 32) == 32) {
			this.mimeFilters.add("text/dat");
			this.mimeFilters.add("application/octet-stream");
		}
	}

	public void backupNow() {
		// A manual backup: the user sees the result, the file is tagged AutoSave=false and the
		// slot is one minute.
		uploadBackup(false);
	}

	public void restoreBackup(boolean run) {
		try {
			if (!canBackup()) {
				return;
			}
			if (CommonHelper.isNetworkAvailable(this.context, true)) {
				// run decides whether a progress dialog is used; without it the single or chosen
				// backup is imported as soon as it downloads.
				if (run) {
					showProgressDialog();
				}
				if (initDriveForAppData(getAccount())) {
					// Set here, before any listing, because the chooser and the completion message
					// both format dates.
					this.dateFormat = DateUtils.getDateFormat(this.context);
					this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
					listBackupFiles().addOnSuccessListener(new OnSuccessListener<FileList>() {
						public void onSuccess(FileList docFiles) {
							if (docFiles == null || docFiles.getFiles().size() == 0) {
								ErrorReporter.showMessage(DriveBackupManager.this.context, StringUtils.join3(
										DriveBackupManager.this.context.getString(R.string.noBackupFound),
										DriveBackupManager.this.getDriveTitle(),
										DriveBackupManager.this.context.getString(R.string.noBackupFoundSuffix)));
								DriveBackupManager.this.dismissProgress();
							} else if (docFiles.getFiles().size() > 1) {
								DriveBackupManager.this.showBackupChooser(docFiles.getFiles());
							} else {
								DriveBackupManager.this.restoreFile((File) docFiles.getFiles().get(0));
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						public void onFailure(Exception ex) {
							DriveBackupManager.this.dismissProgress();
							DriveBackupManager.this.handleAuthException(ex, 1007);
						}
					});
				}
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, this.context);
		}
	}

	public void uploadBackup(boolean saveAuto) {
		if (canBackup()) {
			this.autoSave = saveAuto;
			// Offline, the database is saved locally and a network-constrained upload is scheduled
			// instead of failing.
			if (CommonHelper.isNetworkAvailable(this.context, false)) {
				if (initDriveForAppData(getAccount())) {
					uploadBackupFile().addOnSuccessListener(new OnSuccessListener<File>() {
						public void onSuccess(File file) {
							Log.i("ContentValues", "Backup drive Success!");
							// The local copy from an earlier offline save is no longer needed once
							// an upload succeeds.
							FileExportUtils.deleteFile(DriveBackupManager.this.context, DriveBackupManager.this.getLocalBackupFile());
							if (!DriveBackupManager.this.autoSave) {
								ErrorReporter.showMessageText(DriveBackupManager.this.context, StringUtils.concat(DriveBackupManager.this.context.getString
										(R.string.backupSaved), DriveBackupManager.this.getDriveTitle()));
							}
							// Pruning runs as a separate executor task after the upload, and its
							// result is not awaited.
							DriveBackupManager.this.deleteOldBackups();
						}
					}).addOnFailureListener(new OnFailureListener() {
						public void onFailure(Exception ex) {
							if (ex instanceof UserRecoverableAuthIOException) {
								if (DriveBackupManager.this.autoSave) {
									// no user to ask for consent: turn automatic backups off
									ErrorReporter.showMessageText(DriveBackupManager.this.context, StringUtils.concat(DriveBackupManager.this.context.getString
											(R.string.autoBackupFailed), ex.getMessage()));
									SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(DriveBackupManager.this.context).edit();
									prefEditor.putBoolean("prefDBOnlineBackupAuto", false);
									prefEditor.commit();
									return;
								}
								// A manual save asks the user for consent; the result returns to
								// the activity with request code 1006.
								DriveBackupManager.this.startResolution((UserRecoverableAuthIOException) ex, 1006);
								return;
							}
							ErrorReporter.logError(ex);
							DriveBackupManager.this.showError(ex);
						}
					});
				}
			} else {
				saveLocalBackup();
			}
		}
	}

	public boolean backupFile(java.io.File localFile) {
		// Calls uploadFile on the calling thread rather than the executor, so it must not run on
		// the main thread. It returns true once the client is built, even when localFile does not
		// exist, and uploads under whatever autoSave the manager holds, false on a new one. An
		// IOException gives false and keeps the local file.
		boolean success = false;
		try {
			if (canBackup() && initDriveForAppData(getAccount())) {
				if (localFile.exists()) {
					uploadFile(localFile);
					FileExportUtils.deleteFile(this.context, localFile);
				}
				success = true;
			}
		} catch (IOException ex) {
			ErrorReporter.logError(ex);
		}
		return success;
	}
}
