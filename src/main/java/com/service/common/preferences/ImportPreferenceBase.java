/*
 * Base for import preference screens. Tapping the import preference opens a file picker. The
 * picked target is matched against the subclass's import items, either by sheet name or by
 * PDF/JWPUB type, and the user confirms them in a checklist dialog. Once the contacts permission
 * is granted where an item needs it, a background thread calls the subclass listener once per
 * checked item while a handler drives a progress dialog on the UI thread. The fields itemsDialog
 * and fileResult carry the pending import across the permission request and instance-state saves.
 * Static helpers turn sheet cells into dates, times, phone numbers and contact URIs for the
 * listeners.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;

import app.db.BaseDatabase;
import app.export.FileExportUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.ButtonContact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.ErrorReporter;
import util.StringUtils;


import xlsx.StyleSheet;

public abstract class ImportPreferenceBase extends PreferenceBase {

	/**
	 * Builds the how-to-import text shown for one import item, labelling spreadsheet columns in
	 * order with a letter taken from alfabet at the current column counter.
	 */
	public static class iStringBuilder {
		private final Context context;
		private final StringBuilder text;
		private final String alfabet;
		private int column;
		/**
		 * Set through setPdf or setJWPUB. LoadPreferences reads these flags to widen the accepted
		 * file types, and ShowHowImport reads them to choose the short PDF/JWPUB instructions.
		 */
		public boolean isPdf = false;
        public boolean isJWPUB = false;

		public iStringBuilder(Context context) {
			this.context = context;
			text = new StringBuilder();
			column = 0;
			alfabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}

		public iStringBuilder append(int resId) {
			return append(context.getString(resId));
		}

		public iStringBuilder append(String text) {
			this.text.append(text);
			return this;
		}

		/**
		 * The letter comes from column, so column 0 gives A and column 25 gives Z. A 27th column
		 * makes charAt throw, because alfabet holds only 26 letters.
		 */
		private String GetColumnName() {
			return context.getString(R.string.column_name, alfabet.charAt(column));
		}

		public iStringBuilder appendColumn(int resId) {
			return appendColumn(context.getString(resId));
		}

		/**
		 * Writes a bullet line such as "\n • <name of column A><separator> text" and then advances
		 * the letter. Two calls produce A and B, and a later skipColumn makes the next call
		 * produce D instead of C.
		 */
		public iStringBuilder appendColumn(String string) {
			text.append("\n \u2022 ")
					.append(GetColumnName())
					.append(context.getString(R.string.label_separator))
					.append(" ")
					.append(string);
			column++;
			return this;
		}

		public iStringBuilder appendInfo(int resId) {
			text.append(" (").append(context.getString(resId)).append(")");
			return this;
		}

		public iStringBuilder appendInfoLong(int resId) {
			return appendInfoLong(context.getString(resId));
		}

		/**
		 * Adds a continuation line indented under the current bullet, preceded by a semicolon that
		 * ends the previous text.
		 */
		public iStringBuilder appendInfoLong(String string) {
			text.append(";\n   ").append(string);
			return this;
		}

		public iStringBuilder appendManWoman() {
			return appendInfoLong(R.string.info_man_woman);
		}

		public iStringBuilder appendNewLine() {
			text.append("\n");
			return this;
		}

		public iStringBuilder appendTitle(int resId) {
			return appendTitle(context.getString(resId));
		}

		public iStringBuilder appendTitle(String string) {
			text.append(string)
					.append(context.getString(R.string.label_separator));
			return this;
		}

		public iStringBuilder appendYesNo() {
			return appendInfoLong(R.string.info_yes_no);
		}

		public iStringBuilder setJWPUB(boolean isJWPUB) {
			this.isJWPUB = isJWPUB;
			return this;
		}

		public iStringBuilder setPdf(boolean pdf) {
			isPdf = pdf;
			return this;
		}

		/**
		 * Advances the column letter without writing anything, for spreadsheet columns the import
		 * ignores.
		 */
		public iStringBuilder skipColumn() {
			column++;
			return this;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	/**
	 * Describes one importable table. index is the id handed to the import listener, resTitle is
	 * its label, key is matched against sheet names, and sheetId is the sheet to read. The Bundle
	 * constructor and saveInstanceState let a pending selection survive activity recreation.
	 */
	public static class ImportItem {

		private static final String Key_index = "index",
				Key_resTitle = "resTitle",
				Key_key = "key",
				Key_isChecked = "isChecked",
				Key_sheetId = "sheetId",
				Key_rowsCount = "rowsCount",
				Key_checkContactPermission = "checkContactPermission";

		public enum Type {XLSX, PDF, JWPUB}

		public ImportItem(int index, int resTitle, String key,
					boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}

		/**
		 * Each field is stored under its key plus the position suffix (position 0 gives "index0",
		 * "key0" and so on), so many items can share one Bundle. The Bundle constructor must be
		 * given the same ix.
		 */
		public void saveInstanceState(Bundle savedInstanceState, int ix) {
			savedInstanceState.putInt(Key_index + ix, index);
			savedInstanceState.putInt(Key_resTitle + ix, resTitle);
			savedInstanceState.putString(Key_key + ix, key);
			savedInstanceState.putBoolean(Key_isChecked + ix, isChecked);
			savedInstanceState.putInt(Key_sheetId + ix, sheetId);
			savedInstanceState.putBoolean(Key_checkContactPermission + ix, checkContactPermission);
			savedInstanceState.putInt(Key_rowsCount + ix, rowsCount);

		}

		public ImportItem(int index, int resTitle, String key, Type type) {
			this(index, resTitle, key);
			this.type = type;
		}

		/**
		 * Items built here default to XLSX, so CheckReadyToImport matches them by sheet name and
		 * never offers them for PDF or JWPUB targets.
		 */
		public ImportItem(int index, int resTitle, String key) {
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
			this.type = Type.XLSX;
		}

		public ImportItem(Bundle savedInstanceState, int ix) {
			this.index = savedInstanceState.getInt(Key_index + ix);
			this.resTitle = savedInstanceState.getInt(Key_resTitle + ix);
			this.key = savedInstanceState.getString(Key_key + ix);
			this.isChecked = savedInstanceState.getBoolean(Key_isChecked + ix);
			this.sheetId = savedInstanceState.getInt(Key_sheetId + ix);
			this.checkContactPermission = savedInstanceState.getBoolean(Key_checkContactPermission + ix);
			this.rowsCount = savedInstanceState.getInt(Key_rowsCount + ix);
		}

		int index;
		int resTitle;
		String key;
		Type type;
		boolean isChecked, checkContactPermission = false;
		int sheetId;

		public int rowsCount;
	}

	/**
	 * Runs on the thread that created it, which is the UI thread in the shown callers. It applies
	 * progress messages sent by the import thread. Weak references let the activity and dialog be
	 * collected if the screen goes away, and every message is ignored once the activity is gone.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;

		public MyHandler(Activity activity, ProgressDialog progressDlg) {
			wActivity = new WeakReference<>(activity);
			wProgressDlg = new WeakReference<>(progressDlg);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity activity = wActivity.get();
			if (activity != null) {
				ProgressDialog progressDlg = wProgressDlg.get();
				switch (msg.what) {
					case ImportPreferenceBase.Key_UpdateTitle:
						if (progressDlg != null) progressDlg.setTitle(msg.arg1);
						break;
					case ImportPreferenceBase.Key_UpdateMax:
						if (progressDlg != null) progressDlg.setMax(msg.arg1);
						break;
					case ImportPreferenceBase.Key_Progress:
						// Each Key_Progress message advances the bar by exactly one, so a listener
						// must call Performstep once per processed row for the bar to reach the
						// maximum set from rowsCount.
						if (progressDlg != null) progressDlg.incrementProgressBy(1);
						break;
					case ImportPreferenceBase.Key_Close:
						if (progressDlg != null) {
							progressDlg.dismiss();
						}

						// arg1 carries the failed count and arg2 the imported count, as packed by
						// CloseProgressBar.
						int Failed = msg.arg1;
						int Imported = msg.arg2;

						StringBuilder strMsg = new StringBuilder();

						// With zero imported and zero failed the summary reads "nothing imported".
						// With zero imported but some failures, the summary starts empty and only
						// the failure part follows.
						if (Imported > 0)
							strMsg.append(activity.getResources().getQuantityString(
									R.plurals.rows_imported, Imported, Imported));
						else if (Failed == 0)
							strMsg.append(activity.getString(R.string.nothing_imported));

						// obj holds the failed row list. With 3 imported and rows " 4, 7" failed,
						// the message becomes " • <3 rows imported>\n • <failed rows> 4, 7" and is
						// shown in a modal alert instead of the plain message.
						if (msg.obj != null) {
							if (strMsg.length() > 0)
								strMsg.insert(0, " " + "\u2022" + " ").append("\n \u2022 ");
							strMsg.append(activity.getString(R.string.failed_rows)).append(msg.obj);

							new AlertDialog.Builder(activity)
									.setIcon(CommonHelper.getAlertIcon(activity))
									.setTitle(R.string.import_title)
									.setMessage(strMsg.toString())
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						} else {
							if (Failed > 0) {
								if (strMsg.length() > 0)
									strMsg.append("\n");
								strMsg.append(activity.getResources().getQuantityString(
										R.plurals.rows_failed, Failed, Failed));
							}

							ErrorReporter.showMessage(activity, strMsg.toString());
						}

						// Lets the hosting activity reload its data after every import, whether or
						// not rows failed.
						if (activity instanceof CallbacksRefresh)
							((CallbacksRefresh) activity).onRefresh();
						break;
				}
			}
		}
	}

	/**
	 * Shared by the import thread and the UI. It counts imported and failed rows and posts
	 * progress messages to MyHandler instead of touching the dialog directly, because the listener
	 * runs off the UI thread. It must be created on the UI thread, since the dialog is shown and
	 * the handler bound there.
	 */
	public static class ProgressImport {
		private final Handler progressHandler;
		public int Imported = 0;
		private int Failed = 0;
		private StringBuilder strFailed;
		private Context context;

		public ProgressImport(Activity context, List<ImportItem> itemsImport) {
			this.context = context;
			// Calcola il valore massimo dei records
			int pbMax = 0;
			for (ImportItem item : itemsImport)
				if (item.isChecked)
					pbMax += item.rowsCount;

			// Prepara il progress bar
			ProgressDialog progressDlg = new ProgressDialog(context);
			progressDlg.setIcon(CommonHelper.getIconPrimary(context));
			progressDlg.setMessage(context.getString(R.string.importing));
			progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDlg.setProgress(0);
			progressDlg.setTitle(R.string.importing);
			progressDlg.setMax(pbMax);
			progressDlg.show();

			progressHandler = new MyHandler(context, progressDlg);
		}

		/**
		 * Called from the finally block of the import runnable, so the dialog is dismissed and the
		 * summary shown even when the listener throws.
		 */
		private void CloseProgressBar() {
			Message msg = progressHandler.obtainMessage();
			msg.what = ImportPreferenceBase.Key_Close;
			msg.arg1 = this.Failed;
			msg.arg2 = this.Imported;

			if (this.strFailed != null)
				msg.obj = this.strFailed.toString();

			progressHandler.sendMessage(msg);
		}

		private void UpdateTitle(int resId) {
			Message msg = progressHandler.obtainMessage();
			msg.what = ImportPreferenceBase.Key_UpdateTitle;
			msg.arg1 = resId;
			progressHandler.sendMessage(msg);
		}

		public void Performstep() {
			Message msg = progressHandler.obtainMessage();
			msg.what = ImportPreferenceBase.Key_Progress;
			progressHandler.sendMessage(msg);
		}

		public void UpdateMax(int max) {
			Message msg = progressHandler.obtainMessage();
			msg.what = ImportPreferenceBase.Key_UpdateMax;
			msg.arg1 = max;
			progressHandler.sendMessage(msg);
		}

		public void addRowFailed(StyleSheet.Sheet.Row row) {
			addRowFailed(row.rowNumber);
		}

		/**
		 * Builds a comma-separated list with a leading space. Rows 4 then 7 give " 4, 7", and the
		 * failed count rises by one each time.
		 */
		public void addRowFailed(int rowNumber) {
			this.Failed++;

			if (strFailed == null)
				strFailed = new StringBuilder();
			else
				strFailed.append(",");

			strFailed.append(" ").append(rowNumber);
		}
	}

	/**
	 * Optional hook for the hosting activity, called after each import finishes so it can refresh.
	 */
	public static interface CallbacksRefresh {
		void onRefresh();
	}

	/**
	 * Implemented by the subclass to import one item. item_id is ImportItem.index, sheetId is the
	 * 1-based sheet to read, and progressBar receives steps, failures and the Imported count. It
	 * is called on a background thread.
	 */
	public static interface OnClickImportListener {
		public void onClick(FileExportUtils.ExportTarget target, int item_id, int sheetId, ProgressImport progressBar);
	}

	/**
	 * Request code passed to ensurePermissions. onRequestPermissionsResult resumes the import only
	 * for this code.
	 */
	public static final int PERMISSION_READ_CONTACT = 2874;
	protected static final int RESULT_GETFILE = 36;
	public static final String Key_itemsDialogSize = "itemsDialogSize";
	/**
	 * Message codes understood by MyHandler.handleMessage.
	 */
	private static final int
			Key_UpdateTitle = 101,
			Key_UpdateMax = 102,
			Key_Progress = 103,
			Key_Close = 104;
	protected FileExportUtils.ExportTarget fileResult;
	/**
	 * Items offered or chosen for the current file. Filled by CheckReadyToImport or by the manual
	 * pick in ConfirmImport, and reread after the permission grant.
	 */
	private List<ImportItem> itemsDialog;
	private boolean hasPdf = false;
    private boolean hasJWPUB = false;

	public ImportPreferenceBase(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	public ImportPreferenceBase(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();
	}

	private static boolean CheckReadyToImport(Activity activity,
											  List<ImportItem> itemsDialog,
											  FileExportUtils.ExportTarget target,
											  List<ImportItem> itemsExpected,
											  OnClickImportListener onClickImport) {
		return CheckReadyToImport(activity, itemsDialog, target, itemsExpected, onClickImport, false);
	}

	/**
	 * Fills itemsDialog from the target and, when anything matched, shows the confirmation
	 * checklist and returns true. It returns false when the file cannot be read, nothing matches,
	 * or an error occurred (after reporting it). The caller then falls back to a manual choice.
	 */
	public static boolean CheckReadyToImport(Activity activity,
											  List<ImportItem> itemsDialog,
											  FileExportUtils.ExportTarget target,
											  List<ImportItem> itemsExpected,
											  OnClickImportListener onClickImport,
											  boolean flagAlert) {
		int rowsCount = 0;

		try {

			// A target matching type code 8 offers every PDF-typed expected item, and type code
			// 512 offers every JWPUB-typed one. These items are not pre-checked, and their
			// rowsCount is left unchanged.
			if (target.matchesType(activity, 8)) {
				for (ImportItem item : itemsExpected)
					if (item.type == ImportItem.Type.PDF)
						itemsDialog.add(item);
			} else if (target.matchesType(activity, 512)) {
                for (ImportItem item : itemsExpected)
                    if (item.type == ImportItem.Type.JWPUB)
                        itemsDialog.add(item);
            } else {
				StyleSheet sheet = new StyleSheet();

				// Carica le righe dal file
				if (!target.writeTo(activity, sheet))
					return false;

				// Carica il programma presente nel file nella lista degli elementi
				for (int ix = 0; ix < sheet.getSheetCount(); ix++) {
					StyleSheet.Sheet item = sheet.getSheet(ix);

					rowsCount = item.getRowCount();
					for (ImportItem i : itemsExpected) {
						if (StringUtils.areEqual(i.key, item.name)) {
							i.sheetId = item.getIndex() + 1; // 1-based, like the sheet picked by hand
							i.isChecked = true;
							i.rowsCount = rowsCount;

							itemsDialog.add(i);
							break;
						}
					}
				}
			}

			// Se c'e' solo un elemento lo seleziona
			if (itemsDialog.size() == 1)
				itemsDialog.get(0).isChecked = true;

			if (itemsDialog.size() > 0) {
				// Finestra di dialogo da presentare all'utente per confermare l'import
				final boolean[] itemsChecked = new boolean[itemsDialog.size()];
				for (int i = 0; i < itemsDialog.size(); i++)
					itemsChecked[i] = itemsDialog.get(i).isChecked;

				new AlertDialog.Builder(activity)
						.setIcon(CommonHelper.getIconPrimary(activity))
						.setTitle(StringUtils.getStringWithSuffix(activity, R.string.import_title, "\n".concat(target.getDisplayName(activity))))
						.setMultiChoiceItems(getCharSequence(activity, itemsDialog), itemsChecked,
								(dialog, item, isChecked) ->
										itemsDialog.get(item).isChecked = isChecked)
						.setPositiveButton(android.R.string.ok, (dialog, which) ->
								ConfirmDialogImportCheckPermission(activity, itemsDialog, target, onClickImport))
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false)
						.show();

				return true;
			} else {
				// Without an alert, each expected item gets the row count of the last sheet read
				// (0 for PDF/JWPUB targets), so the manual sheet choice in ConfirmImport still has
				// a progress maximum.
				if (flagAlert)
					ErrorReporter.showAlert(activity, R.string.no_data_to_import);
				else
					for (ImportItem i : itemsExpected)
						i.rowsCount = rowsCount;
			}
		} catch (Exception ex) {
			ErrorReporter.showError(ex, activity);
		}

		return false;
	}

	public static void callImport(Activity activity, String className) {
		callImport(activity, null, className);
	}

	/**
	 * Asks another app, identified by className used as both package and class prefix, to hand
	 * over a database through an ordered broadcast. The final receiver reads the URI the other
	 * side left as result data. The initial data is null, so if no receiver answers, the
	 * import-failed message is shown.
	 */
	public static void callImport(Activity activity, PreferenceFragment fragment, String className) {
		Intent importIntent = new Intent();
		importIntent.setClassName(className, className + ".AlarmReceiver");
		importIntent.setAction("com.service.import");
		importIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		importIntent.putExtra("fromPackage", activity.getPackageName());

		activity.sendOrderedBroadcast(importIntent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String uriString = getResultData();
					if (StringUtils.isEmpty(uriString))
						ErrorReporter.showErrorMessage(activity, R.string.import_failed);
					else {
						BaseDatabase.ChangeListener callbacks = (activity instanceof BaseDatabase.ChangeListener) ?
								(BaseDatabase.ChangeListener) activity : null;

						Uri uri = Uri.parse(uriString);
						BaseDatabase.importFromUri(activity, callbacks, uri);

						// From Android O, the read grant on the returned URI is given up once the
						// database has been imported from it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							activity.revokeUriPermission(activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception ex) {
					ErrorReporter.logError(ex, context);
					ErrorReporter.showErrorMessage(activity, R.string.import_failed);
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Shows the progress dialog on the calling (UI) thread before the worker thread starts, so the
	 * handler exists before any message is sent.
	 */
	public static void ConfirmDialogImport(Activity activity,
											final List<ImportItem> itemsImport,
											FileExportUtils.ExportTarget target,
											OnClickImportListener onClickImport) {

		final ProgressImport progressBar = new ProgressImport(activity, itemsImport);

		new Thread(GetRunnableImport(activity, itemsImport, target, onClickImport, progressBar)).start();
	}

	private static void ConfirmDialogImportCheckPermission(Activity activity, final List<ImportItem> itemsImport,
														   FileExportUtils.ExportTarget target,
														   OnClickImportListener onClickImport) {
		// Se almeno uno richiede il permesso Contacts e non e' ancora stato abilitato
		// allora blocca tutto in attesa che l'utente abiliti i "Contacts"
		for (ImportItem item : itemsImport)
			if (item.isChecked && item.checkContactPermission) {
				if (!CommonHelper.ensurePermissions(activity, PERMISSION_READ_CONTACT, android.Manifest.permission.READ_CONTACTS))
					return;
				break;
			}

		// Conferma l'importazione
		ConfirmDialogImport(activity, itemsImport, target, onClickImport);
	}

	/**
	 * Builds the worker body. It imports each checked item in list order under its own progress
	 * title, then notifies a BaseDatabase.ChangeListener activity on the UI thread. An exception
	 * stops the remaining items.
	 */
	private static Runnable GetRunnableImport(Activity activity,
											  List<ImportItem> itemsImport,
											  FileExportUtils.ExportTarget target,
											  OnClickImportListener onClickImport,
											  ProgressImport progressBar) {

		return () -> {
			try {
				for (ImportItem item : itemsImport) {
					if (item.isChecked) {
						progressBar.UpdateTitle(item.resTitle);
						onClickImport.onClick(target, item.index, item.sheetId, progressBar);
					}
				}

				if (activity instanceof BaseDatabase.ChangeListener) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((BaseDatabase.ChangeListener) activity).onChanged();
						}
					});
				}
			} catch (Exception ex) {
				ErrorReporter.showError(ex, activity);
			} finally {
				progressBar.CloseProgressBar();
			}
		};
	}

	private CharSequence[] getCharSequence(List<ImportItem> allItems) {
		return getCharSequence(mContext, allItems);
	}

	/**
	 * Returns the item titles in list order, so a dialog position equals the index into allItems.
	 */
	private static CharSequence[] getCharSequence(Context context, List<ImportItem> allItems) {
		CharSequence[] txt = new CharSequence[allItems.size()];
		int count = 0;
		for (ImportItem item : allItems)
			txt[count++] = context.getText(item.resTitle);

		return txt;
	}

	/**
	 * The first argument is looked up as an email address. Only if that finds nothing are the
	 * remaining arguments tried in order as phone numbers, stopping at the first empty-safe match.
	 * The result is null when nothing matches.
	 */
	public static String getContactUri(Context context, String phone1, String... phones) {
		String uri = null;

		if (!StringUtils.isEmpty(phone1))
			uri = getContactUriFromEmail(phone1, context);

		if (uri == null)
			for (String phone : phones) {
				if (!StringUtils.isEmpty(phone)) {
					uri = getContactUriFromPhone(phone, context);

					if (uri != null)
						break;
				}
			}

		return uri;
	}

	/**
	 * Queries the filter URI for a lookup key and id and turns the first hit into a contact lookup
	 * URI with the id appended. No hit or any query error yields null, with errors logged.
	 */
	private static String getContactUri(Uri uri, Context context) {
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					uri, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY,
							ContactsContract.PhoneLookup._ID}, null, null, null);
			if (cur.moveToFirst()) {
				return ContentUris.withAppendedId(Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_LOOKUP_URI, cur.getString(0)), cur.getInt(1))
						.toString();
			}
			return null;

		} catch (Exception ex) {
			ErrorReporter.logError(ex, context);
			return null;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	public static String getContactUriFromEmail(String email, Context context) {
		return getContactUri(
				Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
						Uri.encode(email)), context);
	}

	public static String getContactUriFromPhone(String numberPhone, Context context) {
		return getContactUri(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(numberPhone)), context);
	}

	/**
	 * Turns dots and dashes into spaces and trims, so "12.34-56" becomes "12 34 56". Empty input
	 * is returned unchanged.
	 */
	public static String getPhoneNumber(String phone) {
		if (!StringUtils.isEmpty(phone)) {
			phone = phone.replace(".", " ").replace("-", " ").trim();

			if (phone.equals("")) // Se ha separato solo .- da' errore
				phone = null;
		}

		return phone;
	}

	public static String getPhotoUri(Context context, String photoUri) {
		if (!StringUtils.isEmpty(photoUri)) {
			Uri uri = ButtonContact.getPhotoUri(context, Uri.parse(photoUri));

			if (uri != null)
				return uri.toString();
		}

		return null;
	}

	/**
	 * Reads a cell as a date. A number in YYYYMMDD digit form is split directly. Any other
	 * non-zero number is a day serial added to a base day (month 11 is zero-based, as the -1 in
	 * getValueDate shows), so serial 1 gives the day after the base. Text is parsed the same way
	 * or with the context's format. Zero, boolean, empty and null cells give a default CivilDate.
	 */
	public static DateUtils.CivilDate getValueDate(Context context, StyleSheet.Sheet.Row row, int columnIndex) {
		if (row != null)
			switch (row.getType(columnIndex)) {
				case Number:
					int dateValue = row.getInteger(columnIndex, 0);
					if (dateValue != 0) {
						String dateString = String.valueOf(dateValue);

						if (IsFormatYYYYDDMM(dateString))
							return getValueDate(dateString);

						DateUtils.CivilDate dateCivil = new DateUtils.CivilDate(1899, 11, 30);

						dateCivil.addDays(dateValue);

						return dateCivil;
					}
					break;

				case Boolean:
					break;

				case Date:
					if (row.getDate(columnIndex).getTime() != 0)
						return new DateUtils.CivilDate(row.getDate(columnIndex));

					break;

				default:
					String value = row.getString(columnIndex, "");

					if (IsFormatYYYYDDMM(value))
						return getValueDate(value);
					else
						return new DateUtils.CivilDate(value, context);
			}

		return new DateUtils.CivilDate();
	}

	/**
	 * Splits eight digits as 4, 2 and 2 and lowers the month by one for the zero-based CivilDate
	 * constructor. The caller must have checked the shape with IsFormatYYYYDDMM.
	 */
	private static DateUtils.CivilDate getValueDate(String valueAsString) {
		return new DateUtils.CivilDate(
				Integer.parseInt(valueAsString.substring(0, 4)),
				Integer.parseInt(valueAsString.substring(4, 6)) - 1,
				Integer.parseInt(valueAsString.substring(6)));
	}

	/**
	 * Accepts only 8 numeric characters whose first four digits are 1900–2199, the next two 1–12
	 * and the last two 1–31. Any other input, even a valid day serial, falls back to the other
	 * parsing paths.
	 */
	private static boolean IsFormatYYYYDDMM(String dateValue) {
		if (StringUtils.isNumeric(dateValue) && dateValue.length() == 8) {
			int year = Integer.parseInt(dateValue.substring(0, 4)),
					month = Integer.parseInt(dateValue.substring(4, 6)),
					day = Integer.parseInt(dateValue.substring(6));

			return year >= 1900 && year <= 2199 &&
					month >= 1 && month <= 12 &&
					day >= 1 && day <= 31;
		} else
			return false;
	}

	/**
	 * Reads a cell as an hour-minute string. A numeric cell is taken as a fraction of a day, so
	 * 0.5 gives 0.5 × 24 × 60 = 720 minutes. A date cell uses its hours and minutes, and text is
	 * parsed by TimeOfDay. A zero, boolean or unparsable value, or a null row, gives null.
	 */
	public static String getValueTime(StyleSheet.Sheet.Row row, int columnIndex) {
		if (row != null)
			switch (row.getType(columnIndex)) {
				case Number:
					double totalMinutes = row.getDouble(columnIndex, 0);

					if (totalMinutes != 0)
						return new DateUtils.TimeOfDay(0, (int) (totalMinutes * 24D * 60D)).toHourMinuteString();
					break;

				case Boolean:
					break;

				case Date:
					Date dateTime = row.getDate(columnIndex);

					if (dateTime.getTime() != 0)
						return new DateUtils.TimeOfDay(dateTime.getHours(), dateTime.getMinutes()).toHourMinuteString();

					break;

				default:
					String valueAsString = row.getString(columnIndex, "");
					DateUtils.TimeOfDay time = new DateUtils.TimeOfDay(valueAsString);

					if (!time.isZero())
						return time.toHourMinuteString();
			}

		return null;
	}

	/**
	 * size must be the count saved under Key_itemsDialogSize, because items are read back by the
	 * same position suffixes SaveInstanceState wrote.
	 */
	public static void RestoreInstanceState(Bundle savedInstanceState, int size,
											List<ImportItem> itemsDialog) {
		for (int ix = 0; ix < size; ix++)
			itemsDialog.add(new ImportItem(savedInstanceState, ix));
	}

	public static void SaveInstanceState(Bundle savedInstanceState, List<ImportItem> itemsDialog) {
		if (itemsDialog != null) {
			savedInstanceState.putInt(Key_itemsDialogSize, itemsDialog.size());

			int ix = 0;
			for (ImportItem item : itemsDialog)
				item.saveInstanceState(savedInstanceState, ix++);
		}
	}

	public abstract OnClickImportListener GetImportListener();

	public abstract List<iStringBuilder> getHowToImport();

	public abstract List<ImportItem> getItemsToImport();

	@Override
	public void close() {
		dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
			if (requestCode == RESULT_GETFILE)
				try {
					fileResult = FileExportUtils.getPickedTarget(data);

					itemsDialog = new ArrayList<>();
					ConfirmImport(fileResult);

				} catch (Exception e) {
					ErrorReporter.showError(e, mActivity);
				}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// Resuming here relies on itemsDialog and fileResult still describing the pending import,
		// which onRestoreInstanceState rebuilds after recreation.
		if (CommonHelper.isPermissionGranted(mActivity, requestCode, grantResults)) {
			switch (requestCode) {
				case PERMISSION_READ_CONTACT:
					ConfirmDialogImport(mActivity, itemsDialog, fileResult, GetImportListener());
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		fileResult = new FileExportUtils.ExportTarget(savedInstanceState);

		int size = savedInstanceState.getInt(Key_itemsDialogSize, 0);
		// When nothing was saved, itemsDialog is left as it was instead of being replaced with an
		// empty list.
		if (size > 0)
			RestoreInstanceState(savedInstanceState, size, (itemsDialog = new ArrayList<>()));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		if (fileResult != null)
			fileResult.saveState(savedInstanceState);

		SaveInstanceState(savedInstanceState, itemsDialog);
	}

	/**
	 * Runs from both constructors, so getHowToImport and getItemsToImport are already being called
	 * while the base is built. The file-type codes offered to the picker follow the PDF and JWPUB
	 * flags gathered here.
	 */
	protected void LoadPreferences() {
		Preference prefImportTables = (PreferenceScreen) findPreference("prefImportTables");

		// Elenca i formati di file accettati
		StringBuilder formats = new StringBuilder("XSLX");
		// Each format is appended at most once. Because of the else-if, a builder flagged both PDF
		// and JWPUB only adds PDF on that pass.
		for (iStringBuilder how : getHowToImport()) {
			if (!hasPdf && how.isPdf) {
				formats.append(", PDF");
				hasPdf = true;
			} else if (!hasJWPUB && how.isJWPUB) {
				formats.append(", JWPUB");
				hasJWPUB = true;
			}
		}
		prefImportTables.setSummary(mContext.getString(R.string.import_formats, formats));

		prefImportTables.setOnPreferenceClickListener(preference -> {
			List<Integer> fileTypes = new ArrayList<>();
			fileTypes.add(64);
			if (hasPdf)
				fileTypes.add(8);
			if (hasJWPUB)
				fileTypes.add(512);

			Intent intent = FileExportUtils.getFilterIntent(mContext, fileTypes);
			try {
				startActivityForResult(intent, RESULT_GETFILE);
			} catch (Exception e) {
				ErrorReporter.showError(e, mActivity);
			}
			return true;
		});

		((PreferenceScreen) findPreference("prefImportHowTo")).setOnPreferenceClickListener(preference -> {
			List<ImportItem> itemsImport = getItemsToImport();

			// With a single item its instructions open directly. Otherwise the chosen position
			// indexes getHowToImport, so that list must line up by position with getItemsToImport.
			if (itemsImport.size() == 1)
				ShowHowImport(0);
			else
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.import_how_to)
						.setIcon(CommonHelper.getAlertIcon(mActivity))
						.setSingleChoiceItems(getCharSequence(itemsImport), 0, null)
						.setPositiveButton(android.R.string.ok, (dialog, which) ->
								ShowHowImport(CommonHelper.getDialogCheckedPosition(dialog)))
						.setCancelable(true)
						.setNegativeButton(android.R.string.cancel, null)
						.show();

			return true;
		});
	}

	/**
	 * Tries automatic matching first. If it fails, the user picks one item by hand; that item is
	 * read from sheet 1, checked, and added to itemsDialog before the same permission-and-import
	 * path runs.
	 */
	private void ConfirmImport(FileExportUtils.ExportTarget target) {
		List<ImportItem> itemsImport = getItemsToImport();

		OnClickImportListener onClickImport = GetImportListener();

		if (!CheckReadyToImport(mActivity, itemsDialog, target, itemsImport, onClickImport)) {
			new AlertDialog.Builder(mContext)
					.setIcon(CommonHelper.getIconPrimary(mContext))
					.setTitle(StringUtils.getStringWithSuffix(mContext, R.string.import_title, "\n".concat(target.getDisplayName(mContext))))
					.setSingleChoiceItems(getCharSequence(itemsImport), -1, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						int item_id = CommonHelper.getDialogCheckedPosition(dialog);
						// With no selection the checked position is outside the list range, so the
						// guard makes OK do nothing.
						if (item_id >= 0 && item_id < itemsImport.size()) {
							ImportItem selectedItem = itemsImport.get(item_id);
							selectedItem.sheetId = 1;
							selectedItem.isChecked = true;

							itemsDialog.add(selectedItem);

							ConfirmDialogImportCheckPermission(mActivity, itemsDialog, target, onClickImport);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setCancelable(true)
					.show();
		}
	}

	/**
	 * PDF and JWPUB instructions show the builder text followed by the shorter step list.
	 * Otherwise the builder text is placed as the column description inside the spreadsheet steps.
	 */
	private void ShowHowImport(int position) {
		ImportPreferenceBase.iStringBuilder how = getHowToImport().get(position);

		if (how.isPdf || how.isJWPUB)
			ShowHowImportFilePDF(how.toString());
		else
			ShowHowImportFileExcel(how.toString());
	}

	private void ShowHowImportFile(StringBuilder txt) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.import_how_to)
				.setIcon(CommonHelper.getAlertIcon(mContext))
				.setMessage(txt.toString())
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(true)
				.show();
	}

	private void ShowHowImportFileExcel(String columns) {
		StringBuilder txt = new StringBuilder()
				.append(mContext.getString(R.string.import_steps_intro))
				.append("\n\n")
				.append("1- ")
				.append(StringUtils.concatStrings(mContext, R.string.import_step1_part1, R.string.import_step1_part2))
				.append("\n\n")
				.append("2- ")
				.append(mContext.getString(R.string.import_step2))
				.append("\n\n")
				.append(columns)
				.append("\n\n")
				.append("3- ")
				.append(mContext.getString(R.string.import_step3))
				.append("\n\n")
				.append("4- ")
				.append(mContext.getString(R.string.import_step4))
				.append("\n\n")
				.append("5- ")
				.append(mContext.getString(R.string.import_step5))
				.append("\n\n")
				.append("6- ")
				.append(mContext.getString(R.string.import_step6))
				.append("\n\n")
				.append("7- ")
				.append(mContext.getString(R.string.import_step7))
				.append("\n\n")
				.append("8- ")
				.append(mContext.getString(R.string.import_step8));

		ShowHowImportFile(txt);
	}

	/**
	 * Reuses spreadsheet steps 4 to 7, renumbered 1 to 4, after the builder text.
	 */
	private void ShowHowImportFilePDF(String info) {
		StringBuilder txt = new StringBuilder()
				.append(info)
				.append("\n\n")
				.append(mContext.getString(R.string.import_steps_intro))
				.append("\n\n")
				.append("1- ")
				.append(mContext.getString(R.string.import_step4))
				.append("\n\n")
				.append("2- ")
				.append(mContext.getString(R.string.import_step5))
				.append("\n\n")
				.append("3- ")
				.append(mContext.getString(R.string.import_step6))
				.append("\n\n")
				.append("4- ")
				.append(mContext.getString(R.string.import_step7));

		ShowHowImportFile(txt);
	}
}
