/*
 * Wraps one SQLite database for the app: a subclass supplies the schema and the domain queries,
 * while this base opens the file through a private SQLiteOpenHelper. It also offers query, insert,
 * update and delete helpers, and builds SQL fragments for columns, joins, ordering, date periods,
 * name search and group pickers. Writes made through execSql, insertRow, deleteRows and
 * updateWhereArgs call scheduleBackup, which notifies the backup manager and, when auto backup is
 * on, posts one delayed local or Drive backup or marks it pending until close. Static methods copy
 * the database file out to a backup file or content Uri, and copy a file, Uri or byte stream back
 * in after the application has closed its own copy. Period clauses and their argument arrays come
 * from paired methods that must get the same filter type, so that placeholders and values line up.
 */
package app.db;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;

import app.drive.DriveBackupManager;
import app.export.FileExportUtils;
import core.AppApplication;
import app.AppBackupManager;
import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseDatabase implements CommonHelper.DatabaseCallback {

	/**
	 * Null until open succeeds. After closeHelper it still refers to the database the helper
	 * closed, which the query helpers detect through isOpen and answer with a null cursor.
	 */
	protected SQLiteDatabase database;
	protected final Context context;
	/**
	 * Created only for writable instances, and only when AppBackupManager reports it is available;
	 * it is told of every successful write.
	 */
	private AppBackupManager backupManager = null;        // Local
	private DriveBackupManager onlineBackup = null;    // Online

	/**
	 * The auto flags are read once in the constructor, so later preference changes do not reach an
	 * instance that is already built.
	 */
	private boolean autoLocalBackup = false;
	private boolean autoOnlineBackup = false;
	private boolean pendingBackup = false;

	private Handler handler = null;
	private Runnable backupRunnable;

	private boolean readOnly;
	private OpenHelper openHelper = null;

	/**
	 * Read-only instances never back up. Without a looper there is no Handler, so writes only set
	 * pendingBackup, and the backup then runs synchronously in close() or closeHelper().
	 * backupRunnable exists exactly when some auto backup is enabled, which is the only case where
	 * pendingBackup can become true.
	 */
	public BaseDatabase(Context context, boolean readOnly) {
		this.context = context;
		this.readOnly = readOnly;
		if (!readOnly) {
			if (AppBackupManager.isAvailable())
				backupManager = AppBackupManager.getInstance(context);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// When the preference has never been set, the local auto-backup default comes from a
			// boolean resource.
			autoLocalBackup = preferences.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(R.bool.backupAutoDefault));
			// Online auto backup needs both the default-account preference and its own auto
			// preference. Only then is the Drive manager built, so onlineBackup is non-null
			// whenever autoOnlineBackup is true.
			autoOnlineBackup = preferences.getBoolean("prefDBOnlineAccountDefault", false)
					&& preferences.getBoolean("prefDBOnlineBackupAuto", false);
			if (autoOnlineBackup)
				onlineBackup = new DriveBackupManager(context);

			if (isAutoBackupEnabled()) {
				if (ErrorReporter.hasLooper())
					handler = new Handler();
				// Runs the local copy first and then the Drive upload, each only if its flag is
				// set.
				backupRunnable = new Runnable() {

					@Override
					public void run() {
						Log.w("Backup!", "Backup auto");
						if (autoLocalBackup)
							backupDefault(context, true, false);
						if (autoOnlineBackup)
							onlineBackup.uploadBackup(true);
					}
				};
			}
		}
	}

	/**
	 * Opens the named file at the requested version and sends creation and version changes back to
	 * the owner, whose hooks supply the subclass schema steps.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		private final BaseDatabase owner;
		private final int libNewVersion;
		private final Context context;

		OpenHelper(BaseDatabase owner, String dbFileName, int libNewVersion) {
			super(owner.context, dbFileName, null, libNewVersion);
			context = owner.context;
			this.owner = owner;
			this.libNewVersion = libNewVersion;

		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			try {
				// The security tables come before the subclass schema. An SQLException from either
				// is logged and swallowed, so the helper still finishes opening and records the
				// new version even if creation stopped partway.
				createSecurityTables(db);
				owner.onCreateDb(db);
			} catch (final SQLException sqlEx) {
				ErrorReporter.log(sqlEx);
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Thrown so that openWithVersion can catch this subclass and send the user to the
			// store page instead of only logging an error.
			throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

			// Steps run one version at a time: from 3 to 5, the owner's onDowngradeDb is called
			// with 4 and then with 5. A failing step is logged and the loop goes on to the next
			// one.
			if (owner.needsUpgrade(db, oldVersion, newVersion)) {
				Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will ???");

				for (int i = oldVersion + 1; i <= newVersion; i++) {
					try {
						owner.onDowngradeDb(db, i);
					} catch (Exception ex) {
						ErrorReporter.logError(ex, context);
					}
				}
			}
		}
	}

	/**
	 * Extends SQLiteException, which is why openWithVersion has to catch it before its general
	 * SQLiteException handler.
	 */
	private static class DowngradeException extends SQLiteException {

		public DowngradeException(String error) {
			super(error);
		}
	}

	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath(databaseFileName(context));
	}

	/**
	 * An empty databaseName resource falls back to the file name "datas". The helper, the backup
	 * code and the import code all resolve the file through this method, so they always name the
	 * same file.
	 */
	private static String databaseFileName(Context context) {
		String res = context.getString(R.string.databaseName);
		return StringUtils.isEmpty(res) ? "datas" : res;
	}

	public abstract boolean isValid();

	public abstract void setModified(boolean modified);

	public abstract boolean isModified();

	public abstract void trimShortcuts();

	public abstract boolean updateShortcuts();

	public abstract boolean upgradeDatabase();

	/**
	 * A null ShortcutInfo is ignored. Dynamic plus manifest shortcuts are counted against the
	 * per-activity limit; when the limit is reached, the new shortcut is not added and
	 * trimShortcuts runs instead. Any exception is logged rather than thrown.
	 */
	protected void addShortcut(ShortcutInfo shInfo) {
		if (shInfo == null)
			return;

		try {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			int count = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
			if (count < shortcutManager.getMaxShortcutCountPerActivity()) {
				shortcutManager.addDynamicShortcuts(Arrays.asList(shInfo));
			} else {
				trimShortcuts();
			}
		}
		catch (Exception ex){
			ErrorReporter.logError(ex, context);
		}
	}

	/**
	 * The dynamic shortcut id is the row id as a decimal string. Nothing happens below API 25
	 * (N_MR1). If the count still equals the limit after the removal, trimShortcuts runs.
	 */
	protected void removeShortcut(long id) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));
				int count = shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size();
				if (count == shortcutManager.getMaxShortcutCountPerActivity())
					trimShortcuts();
			}
		} catch (Exception ex) {
			ErrorReporter.logError(ex, context);
		}
	}

	/**
	 * Runs the work that waits for READ_CONTACTS (request 24219): people are linked to their
	 * contacts and thumbnails through upgradeDatabase.
	 */
	public static void resetDatabase(Context context) {
		BaseDatabase db = ((AppApplication) context.getApplicationContext()).openDatabase(context, false);
		try {
			db.upgradeDatabase();
		} catch (SQLException e) {
			ErrorReporter.logError(e, context);
		} finally {
			// Closing in finally also runs any pending backup, so the changes made by
			// upgradeDatabase get backed up even when it threw.
			db.closeHelper();
		}
	}

	/**
	 * Uses close, not closeHelper, so the database field is released too. db stays null if opening
	 * throws, which is why finally checks it.
	 */
	public static void updateAllShortcuts(Context context) {
		BaseDatabase db = null;
		try {
			db = ((AppApplication) context.getApplicationContext()).openDatabase(context, false);
			db.updateShortcuts();
		} catch (SQLException e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns true as soon as one row of tableName has a non-null IdContact, since the query is
	 * limited to one row. Without READ_CONTACTS it answers false without querying, and query
	 * errors are logged and also give false.
	 */
	protected boolean hasLinkedContacts(final Context context, final SQLiteDatabase db, final String tableName) {
		String idColName = "_id";
		Cursor cursor = null;
		boolean linkedContacts = false;

		if (!CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS"))
			return false;

		try {

			String where = " Not " + "IdContact" + " Is null ";
			cursor = db.query(tableName, new String[] { idColName }, where, null, null, null, null, "1");

			if (cursor != null && cursor.moveToFirst()) {
				linkedContacts = true;
			}


		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return linkedContacts;

	}

	/**
	 * Fills IdContact for each row where it is null, matching by whichever of Email and
	 * PhoneMobile the table has. Returns true when at least one row was visited, even if every
	 * lookup found nothing and wrote null back. Updates go through the static updateById, so no
	 * backup is scheduled. This method checks no permission itself; updateThumbnails does that
	 * before calling it.
	 */
	protected boolean linkContacts(final Context context, final SQLiteDatabase db, final String tableName) {
		final String idColName = "_id";
		final String emailColName = "Email";
		final String phoneColName = "PhoneMobile";
		Cursor cursor = null;
		boolean linkedContacts = false;

		try {
			boolean hasEmail = false, hasPhone = false;
			cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String colname = cursor.getString(1);

						if (emailColName.equals(colname))
							hasEmail = true;
						else if (phoneColName.equals(colname))
							hasPhone = true;

					} while (cursor.moveToNext());
				}
				// Closed and nulled here so that finally does not close it a second time, and so
				// the variable can hold the next cursor.
				cursor.close();
				cursor = null;
			}

			if (!hasEmail && !hasPhone) // Nothing to match a contact with
				return false;

			String where = "IdContact" + " Is null ";
			SelectBuilder select = new SelectBuilder(tableName);
			select.addColumn(idColName);

			if (hasEmail)
				select.addColumn(emailColName);
			if (hasPhone)
				select.addColumn(phoneColName);

			// The SelectBuilder is aliased with the table name, so the columns come out as
			// tableName._id AS _id and so on, which the plain query on tableName accepts.
			cursor = db.query(tableName, select.toColumnArray(), where, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int colId = cursor.getColumnIndex(idColName);
				int colEmail = (hasEmail ? cursor.getColumnIndex(emailColName) : -1);
				int colPhone = (hasPhone ? cursor.getColumnIndex(phoneColName) : -1);

				do {
					long id = cursor.getLong(colId);

					String email = null, phone = null;

					if (colEmail != -1)
						email = cursor.getString(colEmail);
					if (colPhone != -1)
						phone = cursor.getString(colPhone);

					// A column the table lacks is passed to the lookup as null.
					String uri = ImportPreferenceBase.getContactUri(context, email, phone);

					ContentValues values = new ContentValues();

					if (uri == null)
						values.putNull("IdContact");
					else
						values.put("IdContact", uri);

					updateById(db, tableName, values, id);
					linkedContacts = true;


				} while (cursor.moveToNext());

			}


		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return linkedContacts;

	}

	/**
	 * Links unmatched rows first. Then, for every row with an IdContact, it stores the Uri from
	 * ButtonContact.getThumbnailUri, or NULL when that returns null. Returns true when any linked
	 * row was rewritten; an error is logged and ends the pass early.
	 */
	protected boolean updateThumbnails(final Context context, final SQLiteDatabase db, final String tableName) {
		if (!CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS"))
			return false;

		final String idApex = "_id";
		final String contactIdApex = "IdContact";
		Cursor cursor = null;
		boolean addressUpdated = false;

		linkContacts(context, db, tableName);

		try {
			String where = " Not " + contactIdApex + " Is null ";
			SelectBuilder select = new SelectBuilder(tableName);
			select.addColumn(idApex);
			select.addColumn(contactIdApex);

			cursor = db.query(tableName, select.toColumnArray(), where, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int colId = cursor.getColumnIndex(idApex);
				int colContactId = cursor.getColumnIndex(contactIdApex);

				do {
					long id = cursor.getLong(colId);

					String sThumbnailUri = null;
					ContentValues values = new ContentValues();
					Uri contact = CommonHelper.parseUriOrNull(cursor.getString(colContactId));
					contact = ButtonContact.getThumbnailUri(context, contact);

					if (contact != null)
						sThumbnailUri = contact.toString();

					if (sThumbnailUri == null)
						values.put("thumbnailUri", (String) null);
					else
						values.put("thumbnailUri", sThumbnailUri);

					updateById(db, tableName, values, id);

					addressUpdated = true;
				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return addressUpdated;

	}

	/**
	 * Errors are handled here rather than thrown. A DowngradeException shows a toast, opens the
	 * store page and finishes the activity if the context is one; any other SQLiteException is
	 * logged. Either way this instance is returned with database unset or unchanged, so callers
	 * see the failure only through null cursors from the query helpers.
	 */
	private BaseDatabase openWithVersion(final int dVersion) {
		openHelper = new OpenHelper(this, databaseFileName(context), dVersion);
		try {
			if (readOnly)
				database = openHelper.getReadableDatabase();
			else {
				database = openHelper.getWritableDatabase();
				database.execSQL("PRAGMA foreign_keys = ON");
			}
		} catch (final DowngradeException dex) {
			ErrorReporter.showToast(context, R.string.downgradeError);
			CommonHelper.openOwnPlayStore(context);
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} catch (final SQLiteException ex) {
			ErrorReporter.logError(ex, context);
		}
		return this;
	}

	public BaseDatabase open(int version) {
		return openWithVersion(version);
	}

	/**
	 * Passed through the import methods to AppApplication.onDatabaseImported.
	 */
	public interface ChangeListener {
		void onChanged();
		void onReset();
	}

	/**
	 * Splits a full name on single spaces; which side counts as first follows isLastNameFirst. One
	 * word fills only the last part (last name first) or only the first part, and two words take
	 * one part each. Longer names are cut in half, unless includeMiddle asks for one word at each
	 * end with the rest in middlePart. Otherwise middlePart stays null.
	 */
	public static class NameParts {
		public String firstPart;
		public String middlePart;
		public String lastPart;

		public NameParts(Context context, String fullName) {
			this(context, fullName, false);
		}

		public NameParts(Context context, String fullName, boolean includeMiddle) {
			if (fullName == null)
				fullName = "";
			else
				fullName = fullName.trim();
			// A null or empty name gives one empty word, so the one-word case applies with an
			// empty string. Consecutive spaces produce empty words, and these still count toward
			// the split.
			String[] names = fullName.split(" ");

			int half;

			if (isLastNameFirst(context)) {

				switch (names.length) {
					case 1:
						firstPart = null;
						lastPart = names[0];
						break;

					case 2:
						firstPart = names[1];
						lastPart = names[0];
						break;

					default:
						// Example with last name first and the four words "A B C D". Without
						// middle, half is 2, so lastPart is "A B" and firstPart is "C D". With
						// includeMiddle, lastPart is "A", middlePart is "B C", and half moves to
						// 3, so firstPart is "D".
						half = (includeMiddle ? 1 : names.length / 2);
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i <= half - 1; i++) {
							builder.append(names[i]).append(" ");
						}
						lastPart = builder.toString().trim();

						if (includeMiddle) {
							StringBuilder builderMiddle = new StringBuilder();
							for (int i = 1; i <= names.length - 2; i++) {
								builderMiddle.append(names[i]).append(" ");
							}
							middlePart = builderMiddle.toString().trim();
							half = names.length - 1;
						}

						StringBuilder builderFirst = new StringBuilder();
						for (int i = half; i <= names.length - 1; i++) {
							builderFirst.append(names[i]).append(" ");
						}
						firstPart = builderFirst.toString().trim();
						break;
				}

			} else {

				switch (names.length) {
					case 1:
						firstPart = names[0];
						lastPart = null;
						break;

					case 2:
						firstPart = names[0];
						lastPart = names[1];
						break;

					default:
						// Example with first name first and the three words "A B C". Half is 3/2 =
						// 1, giving firstPart "A" and lastPart "B C". With includeMiddle the
						// result is firstPart "A", middlePart "B" and lastPart "C".
						half = (includeMiddle ? 1 : names.length / 2);
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i <= half - 1; i++) {
							builder.append(names[i]).append(" ");
						}
						firstPart = builder.toString().trim();

						if (includeMiddle) {
							StringBuilder builderMiddle = new StringBuilder();
							for (int i = 1; i <= names.length - 2; i++) {
								builderMiddle.append(names[i]).append(" ");
							}
							middlePart = builderMiddle.toString().trim();
							half = names.length - 1;
						}

						StringBuilder builderLast = new StringBuilder();
						for (int i = half; i <= names.length - 1; i++) {
							builderLast.append(names[i]).append(" ");
						}
						lastPart = builderLast.toString().trim();
						break;
				}
			}

		}
	}

	/**
	 * IF EXISTS makes a missing table harmless. Any other failure is logged and swallowed, so
	 * callers cannot tell whether the drop happened.
	 */
	protected static void dropTable(SQLiteDatabase db, String tableName) {
		try {
			db.execSQL("  DROP TABLE if exists " + tableName);
		} catch (Exception e) {
			ErrorReporter.log(e);
		}
	}

	/**
	 * Collects select-list entries of the form expr AS name. The builder's alias qualifies plain
	 * columns. Computed entries (Count, IfNull, raw) get no prefix of their own and qualify their
	 * inner columns through qualify.
	 */
	public static class SelectBuilder {
		private String alias;
		private List<SelectBuilder.Column> columns;

		public SelectBuilder() {
			this(null);
		}

		public SelectBuilder(String alias) {
			this.alias = alias;
			this.columns = new ArrayList<>();
		}

		public void addColumn(String column) {
			addAliased(column, column);
		}

		public void addAliased(String column, String name) {
			addFrom(alias, column, name);
		}

		public void addFrom(String alias, String column, String name) {
			columns.add(new Column(alias, column, name));
		}

		public void addCountDistinct(String column, String name) {
			addCountDistinctFrom(alias, column, name);
		}

		public void addCountDistinctFrom(String alias, String column, String name) {
			// Example: alias p and column Name give Count(Distinct p.Name) AS name.
			columns.add(new Column(null, "Count(Distinct ".concat(BaseDatabase.qualify(alias, column)).concat(")"), name));
		}

		public void addIfNullSame(String column1, String column2, String name) {
			addIfNullFrom(alias, column1, alias, column2, name);
		}

		public void addIfNullWith(String alias, String column, String valueIfNull, String name) {
			// valueIfNull is pasted into the SQL as it is, so a text default must already be
			// quoted.
			columns.add(new Column(null, "IfNull(".concat(BaseDatabase.qualify(alias, column)).concat(",").concat(valueIfNull).concat(")"), name));
		}

		public void addIfNullFrom(String alias1, String column1, String alias2, String column2, String name) {
			columns.add(new Column(null, "IfNull(".concat(BaseDatabase.qualify(alias1, column1)).concat(",").concat(BaseDatabase.qualify(alias2, column2)).concat(")"), name));
		}

		public void addIfNullOfColumn(String column, String valueIfNull) {
			addIfNullWith(alias, column, valueIfNull, column);
		}

		public void addAddressColumns() {
			addColumn("Street");
			addColumn("City");
			addColumn("dbl_NE_Latitude");
			addColumn("dbl_NE_Longitude");
			addColumn("dbl_SW_Latitude");
			addColumn("dbl_SW_Longitude");
		}

		public void addRaw(String rawColumn, String name) {
			columns.add(new Column(null, rawColumn, name));
		}

		public void addRawBuilder(StringBuilder rawColumn, String name) {
			addRaw(rawColumn.toString(), name);
		}

		/**
		 * addYearMonthDay and the wrappers below it all add the same Year, Month and Day columns
		 * with no suffix.
		 */
		public void addYearMonthDay() {
			addDateParts("");
		}

		public void addDefaultColumns() {
			addYearMonthDay();
		}

		public void addStandardColumns() {
			addYearMonthDay();
		}

		public void addDerivedColumns() {
			addYearMonthDay();
		}

		public void addTimeColumns() {
			addYearMonthDay();
		}

		/**
		 * Adds Year, Month and Day with the suffix appended, qualified by the builder alias;
		 * suffix End gives alias.YearEnd AS YearEnd and so on.
		 */
		public void addRawOrder(String suffix) {
			addDateParts(suffix);
		}

		public void addTableColumns(String alias, String suffix) {
			addDatePartsFrom(alias, suffix);
		}

		public void addDateParts(String suffix) {
			addDatePartsFrom(alias, suffix);
		}

		public void addDatePartsFrom(String alias, String suffix) {
			addFrom(alias, "Year".concat(suffix), "Year".concat(suffix));
			addFrom(alias, "Month".concat(suffix), "Month".concat(suffix));
			addFrom(alias, "Day".concat(suffix), "Day".concat(suffix));
		}

		/**
		 * Produces one string per column, as the columns argument of SQLiteDatabase.query expects.
		 */
		public String[] toColumnArray() {
			List<String> strs = new ArrayList<>();
			for (Column col : columns)
				strs.add(col.toString());
			return BaseDatabase.toStringArray(strs);
		}

		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			for (Column col : columns) {
				res.append(", ").append(col.toString());
			}
			// Each entry is preceded by ", ", so dropping one character leaves a leading space, as
			// in " p.a AS a, p.b AS b". With no columns the substring call throws.
			return res.substring(1); //Ignore first comma
		}

		public class Column {
			private String alias;
			private String column;
			private String name;

			public Column(String alias, String column, String name) {
				this.alias = alias;
				this.column = column;
				this.name = name;
			}

			@Override
			public String toString() {
				StringBuilder res = new StringBuilder();
				// A null alias leaves the column bare. This is how computed entries appear, since
				// their text is already complete.
				if (alias != null)
					res.append(alias).append(".");
				res.append(column).append(" AS ").append(name);
				return res.substring(0);
			}
		}
	}

	/**
	 * Builds an ORDER BY list. Plain terms keep the direction that was current when they were
	 * added, while date, name and raw terms read the builder's direction when the text is
	 * produced.
	 */
	public static class OrderBuilder {

		private String alias;
		private boolean ascending;
		private String direction;
		private List<OrderBuilder.OrderTerm> terms;

		public OrderBuilder(String alias, boolean ascending) {
			this.alias = alias;
			this.ascending = ascending;
			direction = directionFor(ascending);
			terms = new ArrayList<>();
		}

		private static String directionFor(boolean ascending) {
			// Ascending is the SQL default, so it adds nothing. Descending adds " DESC", leading
			// space included.
			return ascending ? "" : " DESC";
		}

		public void addAscending(String term) {
			addTerm(alias, term);
		}

		public void addTerm(String alias, String term) {
			terms.add(new OrderBuilder.OrderTerm(alias, term, direction));
		}

		public void addTermWithOrder(String alias, String term, boolean ascending) {
			terms.add(new OrderBuilder.OrderTerm(alias, term, directionFor(ascending)));
		}

		public void addOrdered(String term, boolean ascending) {
			terms.add(new OrderBuilder.OrderTerm(alias, term, directionFor(ascending)));
		}

		public void addEmptyDefault() {
			addDefault("");
		}

		/**
		 * Same as addEmptyDefault: appends the Year, Month, Day ordering with no suffix as the
		 * last terms.
		 */
		public void finish() {
			addEmptyDefault();
		}

		/**
		 * Adds the name terms: LastName first when byLastName is set, otherwise FirstName first.
		 */
		public void setByLastName(boolean byLastName) {
			terms.add(new OrderBuilder.NameOrder(alias, !byLastName, false, direction));
		}

		/**
		 * Date and name terms read the direction when the text is built, so this also turns the
		 * ones already added.
		 */
		public void setDescending(boolean descending) {
			direction = directionFor(!descending);
		}

		public void addDefault(String dateColumn) {
			addDate(alias, dateColumn);
		}

		public void addDate(String alias, String dateColumn) {
			terms.add(new OrderBuilder.DateOrder(alias, dateColumn, direction));
		}

		public void addNameOrder(Context context, String alias, boolean includeMiddle) {
			// The name order follows the isLastNameFirst preference as it stands when this is
			// called.
			terms.add(new OrderBuilder.NameOrder(alias, !isLastNameFirst(context), includeMiddle, direction));
		}

		public void addNameOrderDefault(Context context, boolean includeMiddle) {
			addNameOrder(context, alias, includeMiddle);
		}

		public void addNameFirstOrder(boolean includeMiddle) {
			terms.add(new OrderBuilder.NameOrder(alias, true, includeMiddle, direction));
		}

		public void addNameLastOrder(boolean includeMiddle) {
			terms.add(new OrderBuilder.NameOrder(alias, false, includeMiddle, direction));
		}

		public void addRawOrder(String orderClause) {
			terms.add(new OrderBuilder.RawOrder(orderClause, direction));
		}

		public void addCollated(String alias, String term) {
			// A collated term puts COLLATE LOCALIZED, Android's locale-aware collation, before the
			// direction.
			terms.add(new OrderBuilder.OrderTerm(alias, term, direction, true));
		}

		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			for (OrderBuilder.OrderTerm term : terms) {
				res.append(",").append(term.toString());
			}
			// Terms are joined by bare commas. With no terms the result is empty, and the query
			// methods then add no ORDER BY.
			if (res.length() == 0)
				return "";
			else
				return res.substring(1); //Ignore first comma
		}


		private class OrderTerm {
			private boolean collate = false;
			private String alias;
			protected String fullTerm;
			private String term;
			private String direction;

			public OrderTerm(String alias, String term, String direction) {
				this.alias = alias;
				// An empty alias is treated like null, so no leading dot is produced. This differs
				// from qualify, which checks only for null.
				if (StringUtils.isEmpty(alias))
					fullTerm = "";
				else
					fullTerm = alias.concat(".");
				this.term = term;
				this.direction = direction;
			}

			@Override
			public String toString() {
				StringBuilder res = new StringBuilder();
				res.append(fullTerm).append(term);
				if (collate)
					res.append(" COLLATE LOCALIZED ");
				res.append(direction);
				return res.toString();
			}

			public OrderTerm(String alias, String term, String direction, boolean collate) {
				this(alias, term, direction);
				this.collate = collate;
			}
		}

		private class DateOrder extends OrderBuilder.OrderTerm {
			private String dateColumn;

			public DateOrder(String alias, String dateColumn, String direction) {
				super(alias, null, direction);

				if (dateColumn == null)
					this.dateColumn = "";
				else
					this.dateColumn = dateColumn;

			}

			@Override
			public String toString() {
				String direction = OrderBuilder.this.direction;
				// Example: alias m, column Start, descending gives m.YearStart DESC,m.MonthStart
				// DESC,m.DayStart DESC.
				return fullTerm + "Year" + dateColumn + direction + "," + fullTerm + "Month" + dateColumn + direction + "," + fullTerm + "Day" + dateColumn + direction;
			}
		}

		private class NameOrder extends OrderBuilder.OrderTerm {
			private boolean first;
			private boolean includeMiddle;

			public NameOrder(String alias, boolean first, boolean includeMiddle, String direction) {
				super(alias, null, direction);
				this.first = first;
				this.includeMiddle = includeMiddle;
			}

			@Override
			public String toString() {
				// Every name part gets COLLATE LOCALIZED, so the order follows the device locale
				// rather than byte order.
				String direction = OrderBuilder.this.direction;
				StringBuilder res = new StringBuilder();
				if (first) {
					res.append(fullTerm).append("FirstName").append(" COLLATE LOCALIZED ").append(direction).append(",");
					if (includeMiddle)
						res.append(fullTerm).append("MiddleName").append(" COLLATE LOCALIZED ").append(direction).append(",");
					res.append(fullTerm).append("LastName").append(" COLLATE LOCALIZED ").append(direction);
				} else {
					res.append(fullTerm).append("LastName").append(" COLLATE LOCALIZED ").append(direction).append(",");
					if (includeMiddle)
						res.append(fullTerm).append("MiddleName").append(" COLLATE LOCALIZED ").append(direction).append(",");
					res.append(fullTerm).append("FirstName").append(" COLLATE LOCALIZED ").append(direction);
				}
				return res.toString();
			}
		}

		private class RawOrder extends OrderBuilder.OrderTerm {
			private String orderClause;

			public RawOrder(String orderClause, String direction) {
				super(null, null, direction);
				this.orderClause = orderClause;
			}

			@Override
			public String toString() {
				// orderClause must be non-null. It is used as given, followed by the builder's
				// current direction.
				return orderClause.concat(OrderBuilder.this.direction);
			}

		}

	}

	/**
	 * With ascending true the direction is empty, so alias m and column Start give
	 * m.YearStart,m.MonthStart,m.DayStart.
	 */
	public static String dateOrderBy(String alias, String dateColumn, boolean ascending) {
		OrderBuilder order = new OrderBuilder(alias, ascending);
		order.addDefault(dateColumn);
		return order.toString();
	}

	/**
	 * A null parameters array selects the execSQL overload without bindings. A backup is scheduled
	 * only after the statement succeeds; any exception is logged and returns false instead of
	 * propagating.
	 */
	protected boolean execSql(String sql, Object[] parameters){
		try{
			if (parameters == null)
				database.execSQL(sql);
			else
				database.execSQL(sql, parameters);
			scheduleBackup();
			return true;
		}
		catch(Exception ex){
			ErrorReporter.log(ex);
			return false;
		}
	}

	public void clearSecurity() {
		clearTable("security");
	}

	public void clearDataReset() {
		clearTable("datareset");
	}

	/**
	 * Clearing first keeps at most one credentials row, and querySecurity hands back its cursor
	 * already on the first row.
	 */
	public void saveSecurity(String password, String salt) {
		clearSecurity();

		ContentValues values = new ContentValues();
		values.put("Password", password);
		values.put("Salt", salt);
		insertInto("security", values);
	}

	public void saveDataReset(String password, String salt) {
		clearDataReset();

		ContentValues values = new ContentValues();
		values.put("Password", password);
		values.put("Salt", salt);
		insertInto("datareset", values);
	}

	/**
	 * Empty selection, grouping and order strings add no clauses. The cursor comes back moved to
	 * its first row, so an empty table leaves it with no current row.
	 */
	public Cursor querySecurity() {
		return queryTableRows("security", new String[]{"Password", "Salt"}, "", new String[0], "", "");
	}

	public Cursor queryDataReset() {
		return queryTableRows("datareset", new String[]{"Password", "Salt"}, "", new String[0], "", "");
	}

	public static boolean isBusy(Context context) {
		return ((AppApplication) context.getApplicationContext()).isDatabaseBusy(context);
	}

	/**
	 * Read fresh on each call, with a boolean resource as the default. NameParts, the full-name
	 * expressions and the name ordering all follow this value.
	 */
	public static boolean isLastNameFirst(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(R.bool.lastNameFirstDefault));
	}

	/**
	 * The given file is the only target. backupUri stays unset, so backupWithResult takes the file
	 * branch.
	 */
	public static boolean backupToFile(Context context, boolean suppressAlertMessages, boolean showSuccessfulBackup, File file) {
		LocalBDPreference.BackupResult result = new LocalBDPreference.BackupResult();
		result.backupFile = file;
		return backupWithResult(context, suppressAlertMessages, showSuccessfulBackup, result);
	}

	/**
	 * Only a file target needs the write-storage permission; when the request returns false, no
	 * backup is attempted now. A Uri target goes straight to the copy.
	 */
	public static boolean backupDatabase(Activity activity, int requestCodeWriteStoragePermission, boolean suppressAlertMessages, boolean showSuccessfulBackup) {

		LocalBDPreference.BackupResult result = LocalBDPreference.GetBackupUri(activity);
		if (result.backupFile != null) {
			if (!CommonHelper.requestWriteStoragePermission(activity, requestCodeWriteStoragePermission))
				return false;
		}

		return backupWithResult(activity, suppressAlertMessages, showSuccessfulBackup, result);

	}

	/**
	 * The target comes from the stored backup preference. The auto-backup runnable calls this.
	 */
	private static boolean backupDefault(Context context, boolean suppressAlertMessages, boolean showSuccessfulBackup) {
		LocalBDPreference.BackupResult result = LocalBDPreference.GetBackupUri(context);
		return backupWithResult(context, suppressAlertMessages, showSuccessfulBackup, result);
	}

	/**
	 * Returns false without copying while the application reports the database as busy. A file
	 * target is preferred over a Uri; when neither is set, the path is shown and nothing is
	 * copied. Every exception is logged and turned into false.
	 */
	public static boolean backupWithResult(Context context, boolean suppressAlertMessages, boolean showSuccessfulBackup, LocalBDPreference.BackupResult result) {
		try {
			if (isBusy(context)) {
				if (!suppressAlertMessages)
					ErrorReporter.showAlert(context, R.string.databaseBusy);
				return false;
			}

			try {
				File dbFile = getDatabaseFile(context);
				if (result.backupFile != null) {
					if (!FileExportUtils.copyFile(dbFile, result.backupFile, context, !suppressAlertMessages)) {
						// Only a silent, automatic backup that failed without write permission
						// asks whether to turn off local auto backup. The key is the one the
						// constructor reads, so instances built later stop scheduling local
						// backups.
						if (suppressAlertMessages && !CommonHelper.hasWriteStoragePermission(context)) {
							String mess = StringUtils.join(context, R.string.backupFailed, R.string.disableAutoBackupQuestion);
							if (ErrorReporter.confirm(context, mess)) {
								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("prefDBLocalBackupAuto", false);
								editor.apply();
							}
						}
						return false;
					}
				} else if (result.backupUri != null) {
					if (!FileExportUtils.copyFileToUri(dbFile, result.backupUri, context, !suppressAlertMessages))
						return false;

					// On API 30 and later, a MediaStore entry gets a fresh date_modified in
					// seconds and has is_favorite cleared after the overwrite.
					if (result.fromMediaStore && Build.VERSION.SDK_INT >= 30)
					{
						ContentValues values = new ContentValues();
						values.put(
								"date_modified" /* in seconds. */,
								System.currentTimeMillis() / 1000);
						values.put("is_favorite", 0);
						context.getContentResolver().update(result.backupUri, values, null);
					}


				} else {
					String mess = StringUtils.format(context.getString(R.string.backupPathMissing), result.getPath());
					ErrorReporter.showMessage(context,mess);
					return false;
				}

				// The success message is shown only on request; automatic runs pass false.
				if (showSuccessfulBackup) {
					String mess = StringUtils.format(context.getString(R.string.backupSaved), result.getPath());
					ErrorReporter.showMessage(context,mess);
				}
				return true;
			} catch (Exception e) {
				ErrorReporter.logError(e, context);
				return false;
			}
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
			return false;
		}
	}

	/**
	 * The whole buffer is copied over the database file after the application closes its database.
	 * The listener is notified through AppApplication only when the copy succeeds; errors are
	 * shown to the user and give false.
	 */
	public static boolean importFromStream(Activity activity, ChangeListener changeListener, ByteArrayOutputStream stream){
		try {
			ensureInitialized(activity);
			if (FileExportUtils.copyInputStream(new ByteArrayInputStream(stream.toByteArray()), BaseDatabase.getDatabaseFile(activity), activity, true)) {
				notifyImported(activity, changeListener);
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
		return false;
	}

	/**
	 * A null Uri returns false at once. The input stream is closed in finally after importStream
	 * returns, whether or not the copy worked.
	 */
	public static boolean importFromUri(Activity activity, ChangeListener changeListener, Uri strDatabaseSrc) {
		if (strDatabaseSrc != null) {
			InputStream inputStream = null;
			try {
				inputStream = activity.getContentResolver().openInputStream(strDatabaseSrc);

				return importStream(activity, changeListener, inputStream);
			} catch (Exception ex) {
				ErrorReporter.showError(ex, activity);
			} finally {
				FileExportUtils.closeQuietly(inputStream);
			}
		}
		return false;
	}

	private static boolean importStream(Activity activity, ChangeListener changeListener, InputStream inputStream) {
		try {
			ensureInitialized(activity);
			if (FileExportUtils.copyInputStream(inputStream, BaseDatabase.getDatabaseFile(activity), activity, true)) {
				notifyImported(activity, changeListener);
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}

		return false;
	}

	/**
	 * A missing source file shows its absolute path in a message and returns false. The open
	 * database is closed only once the file is known to exist.
	 */
	public static boolean importFromFile(Activity activity, ChangeListener changeListener, File file) {

		try {
			if (file.exists()) {
				ensureInitialized(activity);
				if (FileExportUtils.copyFile(file, BaseDatabase.getDatabaseFile(activity), activity, true)) {
					notifyImported(activity, changeListener);
					return true;
				}
			} else {
				String mess = StringUtils.format(activity.getString(R.string.fileNotFound), file.getAbsolutePath());
				ErrorReporter.showMessage(activity,mess);
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}

		return false;
	}

	/**
	 * Closing the application's database first means no open connection is using the file while it
	 * is overwritten.
	 */
	private static void ensureInitialized(Activity activity) {
		AppApplication appListener = (AppApplication) activity.getApplicationContext();
		appListener.closeDatabase();
	}

	private static void notifyImported(Activity activity, ChangeListener changeListener) {
		ErrorReporter.showToast(activity, R.string.importDone);
		((AppApplication) activity.getApplicationContext()).onDatabaseImported(activity, changeListener);
	}

	/**
	 * moreColumns holds further key pairs, left then right, each adding an AND condition. An odd
	 * count throws ArrayIndexOutOfBoundsException at the last index.
	 */
	protected static StringBuilder innerJoin(String alias1, String tableName, String alias2, String keyColumn1, String keyColumn2, String... moreColumns) {
		return buildJoin("   INNER JOIN ", alias1, tableName, alias2, keyColumn1, keyColumn2, moreColumns);
	}

	/**
	 * Example: qualify("p", "Name") gives p.Name, while a null alias returns the field alone.
	 */
	protected static final String qualify(String alias, String fieldName) {
		if (alias == null)
			return fieldName;
		else
			return alias.concat(".").concat(fieldName);
	}

	protected static StringBuilder leftJoinSimple(String alias1, String tableName, String key1, String key2) {
		return leftJoin(alias1, tableName, null, key1, key2);
	}

	protected static StringBuilder innerJoinSimple(String alias1, String tableName, String key1, String key2) {
		return innerJoin(alias1, tableName, null, key1, key2);
	}

	protected static StringBuilder leftJoin(String alias1, String tableName, String alias2, String keyColumn1, String keyColumn2, String... moreColumns) {
		return buildJoin("   LEFT OUTER JOIN ", alias1, tableName, alias2, keyColumn1, keyColumn2, moreColumns);
	}

	/**
	 * Without alias2, the right side is qualified by the table name itself. Example: leftJoin("p",
	 * "Groups", "g", "idGroup", "_id") gives "   LEFT OUTER JOIN Groups AS g ON p.idGroup=g._id".
	 * The leading spaces let it follow a FROM clause directly.
	 */
	private static StringBuilder buildJoin(String joinType, String alias1, String tableName, String alias2, String keyColumn1, String keyColumn2, String... moreColumns) {
		StringBuilder sb = new StringBuilder();
		sb.append(joinType).append(tableName);
		String as;
		if (alias2 != null) {
			sb.append(" AS ").append(alias2);
			as = alias2;
		} else
			as = tableName;
		sb.append(" ON ").append(alias1).append(".").append(keyColumn1).append("=").append(as).append(".").append(keyColumn2);

		for (int i = 0; i < moreColumns.length; i += 2) {
			sb.append(" AND ").append(alias1).append(".").append(moreColumns[i]).append("=").append(as).append(".").append(moreColumns[i + 1]);
		}
		return sb;
	}

	protected static String fullNameExpr(Context context, String alias) {

		// The people tables of this app have no MiddleName column.
		String leading = "FirstName", trailing = "LastName";
		if (isLastNameFirst(context)) {
			leading = "LastName";
			trailing = "FirstName";
		}

		StringBuilder exp = new StringBuilder();

		// ' ' || NULL is NULL, so IfNull drops the separator for a missing trailing part, and Trim
		// removes the leading space when the first part is null.
		exp.append("Trim(IfNull(")
				.append(alias).append(".").append(leading)
				.append(",'') ")
				.append("||  IfNull(' ' || ")
				.append(alias).append(".").append(trailing)
				.append(", ''))");
		return exp.toString();
	}

	protected String fullNameFor(String alias) {
		return fullNameExpr(context, alias);
	}

	/**
	 * Unlike fullNameExpr, this always puts a space between the parts and relies on Trim. With the
	 * second part null, 'A' || ' ' || '' gives 'A ', and Trim leaves 'A'.
	 */
	protected static String firstLastNameExpr(Context context, String alias) {

		String first = "FirstName", second = "LastName";
		if (isLastNameFirst(context)) {
			first = "LastName";
			second = "FirstName";
		}

		StringBuilder exp = new StringBuilder();

		exp.append("Trim(IfNull(")
				.append(alias).append(".").append(first)
				.append(",'') ")
				.append("|| ' ' || ")
				.append("IfNull(")
				.append(alias).append(".").append(second)
				.append(",''))");
		return exp.toString();
	}

	protected String firstLastFor(String alias) {
		return firstLastNameExpr(context, alias);
	}

	// Unix timestamp built from the Year, Month (zero based) and Day columns
	protected static StringBuilder dateTimestampExpr(String alias) {
		// A null Year becomes 1970, and a null Month or Day becomes 1. A '0' is prefixed and the
		// last two characters are kept, so Month 4 gives '05' and Month 11 gives '012' and then
		// '12'. strftime('%s', ...) turns the resulting YYYY-MM-DD text into seconds.
		return new StringBuilder()
				.append(" strftime('%s', ifNull(").append(alias).append(".").append("Year").append(",1970)")
				.append(" || '-' || substr('0' || ifNull(").append(alias).append(".").append("Month").append("+1, 1), -2, 2) ")
				.append(" || '-' || substr('0' || ifNull(").append(alias).append(".").append("Day").append(",1), -2, 2) ")
				.append(") ");
	}

	/**
	 * Returns null when StringUtils.isEmpty reports the value empty, otherwise the value without
	 * surrounding whitespace.
	 */
	protected String trimOrNull(String value) {
		if (StringUtils.isEmpty(value))
			return null;
		return value.trim();
	}

	/**
	 * The boolean says whether a real value was stored; empty text is written as SQL NULL rather
	 * than as an empty string.
	 */
	protected static boolean putTextOrNull(ContentValues values, String key, String value) {
		if (StringUtils.isEmpty(value)) {
			values.putNull(key);
			return false;
		}
		values.put(key, value);
		return true;
	}

	/**
	 * Zero is stored as NULL and reported as false; any other int is stored as it is.
	 */
	protected static boolean putIntOrNull(ContentValues values, String key, int value) {
		if (value == 0) {
			values.putNull(key);
			return false;
		}
		values.put(key, value);
		return true;
	}

	private boolean isAutoBackupEnabled() {
		return (autoLocalBackup || autoOnlineBackup);
	}

	/**
	 * Runs a pending backup synchronously before closing the helper. Closing the helper closes the
	 * database it opened, but the database field keeps its reference, so the query helpers later
	 * see a closed database and return null.
	 */
	public void closeHelper() {
		if (pendingBackup) {
			pendingBackup = false;
			backupRunnable.run();
		}
		if (openHelper != null)
		{
			openHelper.close();
			openHelper = null;
		}
	}

	/**
	 * Same as closeHelper, but it also closes and clears the database field, returning the
	 * instance to its state before open.
	 */
	public void close() {
		if (pendingBackup) {
			pendingBackup = false;
			backupRunnable.run();
		}
		if (openHelper != null) {
			openHelper.close();
			openHelper = null;
		}
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public void closeAll() {
		close();
	}

	/**
	 * Puts the data back as a new install has it: every table is dropped and created again, as
	 * OpenHelper.onCreate does. No backup is scheduled, so the last backup keeps the old data.
	 */
	public void resetData() {
		List<String> tables = new ArrayList<>();
		// Table names are collected and the cursor closed before any DROP, so the schema does not
		// change while sqlite_master is still being read. Internal sqlite_ tables and
		// android_metadata are left alone.
		Cursor cursor = database.rawQuery("select name from sqlite_master where type = ? and name not like ? and name <> ?",
				new String[]{"table", "sqlite_%", "android_metadata"});
		try {
			while (cursor.moveToNext())
				tables.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		// Off while dropping, so no table is refused for rows that still refer to it.
		database.execSQL("PRAGMA foreign_keys = OFF");
		for (String table : tables)
			dropTable(database, table);
		database.execSQL("PRAGMA foreign_keys = ON");
		// Recreated in the same order as OpenHelper.onCreate: security tables first, then the
		// subclass schema.
		createSecurityTables(database);
		onCreateDb(database);
	}

	/**
	 * removeCallbacks before postDelayed restarts the 2000 ms delay on every write, so a burst of
	 * writes leads to one backup about two seconds after the last. The backup manager is notified
	 * on every write, whether or not auto backup is on.
	 */
	private void scheduleBackup() {
		if (backupManager != null)
			backupManager.notifyChanged();

		if (isAutoBackupEnabled()) {
			if (null != handler) {
				handler.removeCallbacks(backupRunnable);
				handler.postDelayed(backupRunnable, 2000);
			} else {
				pendingBackup = true;
			}
		}
	}

	/**
	 * Looks the table up in sqlite_master, with the name bound as an argument and the result
	 * limited to one row. Query exceptions propagate, unlike in most helpers here.
	 */
	protected boolean tableExists(SQLiteDatabase db, String tableName) {

		Cursor cursor = null;
		boolean stat = false;
		try {
			String conditions = "type=? AND name=?";
			cursor = db.query("sqlite_master",
					new String[]{"name"},
					conditions,
					new String[]{"table", tableName}, "", "", "", "1");

			if (cursor != null && cursor.getCount() > 0)
				stat = true;

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stat;
	}

	/**
	 * SqlPart goes into the LIKE pattern unescaped, so % and _ inside it act as wildcards, and the
	 * match ignores ASCII case. True when the table's CREATE statement contains the text.
	 */
	protected boolean tableSqlContains(SQLiteDatabase db, String tableName, String SqlPart) {

		Cursor cursor = null;
		boolean stat = false;
		try {
			String conditions = "type=? AND name=? AND sql like '%" + SqlPart + "%'";
			cursor = db.query("sqlite_master",
					new String[]{"rootpage"},
					conditions,
					new String[]{"table", tableName}, "", "", "", "1");

			if (cursor != null && cursor.getCount() > 0)
				stat = true;

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stat;
	}

	protected void addNullableInteger(SQLiteDatabase db, String tableName, String fieldName) {

		addInteger(db, tableName, fieldName, true);
	}

	/**
	 * Example: addInteger(db, "T", "X", true) runs ALTER TABLE T ADD X integer null. Errors are
	 * not caught here.
	 */
	protected void addInteger(SQLiteDatabase db, String tableName, String fieldName, boolean allowEmpty) {
		addColumnDef(db, tableName, fieldName, "integer " + (allowEmpty ? "null" : "not null"));
	}

	protected void addNullableText(SQLiteDatabase db, String tableName, String fieldName) {
		addText(db, tableName, fieldName, true);
	}

	protected void addText(SQLiteDatabase db, String tableName, String fieldName, boolean allowEmpty) {
		addColumnDef(db, tableName, fieldName, "text " + (allowEmpty ? "null" : "not null"));
	}

	protected void addColumnDef(SQLiteDatabase db, String tableName, String fieldName, String def) {
		db.execSQL("ALTER TABLE " + tableName + " ADD " + fieldName + " " + def);
	}

	protected void rebuildTableWithColumns(SQLiteDatabase db, String tableName, String columns, String createSql) {
		rebuildTable(db, tableName, columns, columns, createSql);
	}

	/**
	 * Copies the data into a freshly created tmp table, drops the original and renames tmp back.
	 * columnsFirst is read from the old table and written to columnsSecond of the new one, so both
	 * lists need the same count and order. createSql is everything after the table name in the
	 * CREATE statement. A leftover tmp is dropped first.
	 */
	protected void rebuildTable(SQLiteDatabase db, String tableName, String columnsFirst, String columnsSecond, String createSql) {

		dropTable(db, "tmp");
		//Create Temp table
		db.execSQL(" Create table tmp " + createSql);
		//Copy data from existing to Temp
		db.execSQL("INSERT INTO tmp (" + columnsSecond + ")  SELECT " + columnsFirst + " FROM " + tableName);
		//Drop old table
		db.execSQL("  DROP TABLE " + tableName);
		//Rename temp to old
		db.execSQL(" ALTER TABLE tmp RENAME TO " + tableName);

	}

	protected static StringBuilder dateAfter(String alias) {
		return dateAfterWithSuffix(alias, "");
	}

	protected static StringBuilder dateAfterOrEqual(String alias) {
		return dateAfterOrEqualWithSuffix(alias, "");
	}

	protected static StringBuilder dateBefore(String alias) {
		return dateBeforeWithSuffix(alias, "");
	}

	protected static StringBuilder dateBeforeOrEqual(String alias) {
		return dateBeforeOrEqualWithSuffix(alias, "");
	}

	protected static StringBuilder dateAfterWithSuffix(String alias, String suffix) {
		return getCompareDate(alias, suffix, ">", false);
	}

	protected static StringBuilder dateAfterOrEqualWithSuffix(String alias, String suffix) {
		return getCompareDate(alias, suffix, ">", true);
	}

	protected static StringBuilder dateBeforeWithSuffix(String alias, String suffix) {
		return getCompareDate(alias, suffix, "<", false);
	}

	protected static StringBuilder dateBeforeOrEqualWithSuffix(String alias, String suffix) {
		return getCompareDate(alias, suffix, "<", true);
	}

	/**
	 * Builds a Year, then Month, then Day comparison with six placeholders in the order Year,
	 * Year, Month, Year, Month, Day, exactly as nameFields supplies them. Only the day test takes
	 * the equality; after-or-equal gives (Y>? Or (Y=? And M>?) Or (Y=? And M=? And D>=?)). The
	 * alias must be non-null.
	 */
	private static StringBuilder getCompareDate(String alias, String suffix, String oper, boolean orEqual) {

		String yearField = alias.concat(".").concat("Year").concat(suffix);
		String monthField = alias.concat(".").concat("Month").concat(suffix);
		String dayField = alias.concat(".").concat("Day").concat(suffix);

		return new StringBuilder()
				.append(" (").append(yearField).append(oper).append("?")
				.append(" Or (").append(yearField).append("=?").append(" And ").append(monthField).append(oper).append("?)")
				.append(" Or (").append(yearField).append("=?").append(" And ").append(monthField).append("=?").append(" And ").append(dayField).append(oper).append((orEqual ? "=" : "")).append("?)")
				.append(")");
	}

	protected static StringBuilder monthAfterOrEqual(String alias, String suffix) {
		return monthCompare(alias, suffix, ">", true);
	}

	/**
	 * Same idea at month level, with three placeholders Year, Year, Month that match
	 * yearMonthFields.
	 */
	private static StringBuilder monthCompare(String alias, String suffix, String oper, boolean orEqual) {

		String yearField = alias.concat(".").concat("Year").concat(suffix);
		String monthField = alias.concat(".").concat("Month").concat(suffix);

		return new StringBuilder()
				.append(" (").append(yearField).append(oper).append("?")
				.append(" Or (").append(yearField).append("=?").append(" And ").append(monthField).append(oper).append((orEqual ? "=" : "")).append("?)")
				.append(")");
	}

	/**
	 * Twelve placeholders: the start date's six, then the end date's six, as weekRangeFields
	 * supplies them for type 6.
	 */
	private String dateRangeClause(String alias, String suffix) {
		return dateAfterOrEqualWithSuffix(alias, suffix).append(" AND ").append(dateBeforeOrEqualWithSuffix(alias, suffix)).toString();
	}

	/**
	 * Three placeholders, Year, Month and Day, matching nameFieldsShort.
	 */
	protected StringBuilder dateEquals(String alias, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(" (").append(alias).append(".").append("Year").append(suffix)
				.append("=?").append(" AND ").append(alias).append(".").append("Month").append(suffix).append("=?")
				.append(" AND ").append(alias).append(".").append("Day").append(suffix).append("=?")
				.append(")");
		return sb;
	}

	protected StringBuilder dateEqualsDefault(String alias) {
		return dateEquals(alias, "");
	}

	public String periodClauseFor(String alias, DateUtils.CivilDate date, int filterType) {
		return periodClauseWithSuffix(alias, "", date, filterType);
	}

	public String periodClause(String alias, DateUtils.PeriodSpec spec) {
		return buildPeriodClause(alias, "", spec);
	}

	public String periodClauseWithSuffix(String alias, String suffix, DateUtils.CivilDate date, int filterType) {
		return buildPeriodClause(alias, suffix, new DateUtils.PeriodSpec(date, filterType));
	}

	/**
	 * Every clause starts with " AND " so it can be appended to an existing condition, and its
	 * placeholders are filled by periodFields. Both methods must get the same spec, so that the
	 * count and order of values match. An unknown type gives an empty clause here and null values
	 * there.
	 */
	public String buildPeriodClause(String alias, String suffix, DateUtils.PeriodSpec spec) {
		StringBuilder sb = new StringBuilder();
		switch (spec.type) {
			case 101:
			case 102:
				// Open-ended range: either bound may be empty. Each bound that is present adds six
				// placeholders, start before end, in the same way periodFields adds its values.
				if (!spec.start.isEmpty())
					sb.append(" AND ").append(dateAfterOrEqualWithSuffix(alias, suffix));
				if (!spec.end.isEmpty())
					sb.append(" AND ").append(dateBeforeOrEqualWithSuffix(alias, suffix));
				break;

			case 0:
				sb.append(" AND ").append(dateEquals(alias, suffix));
				break;

			case 1:
				sb
						.append(" AND ")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append(" AND ")
						.append(alias).append(".").append("Month").append(suffix).append("=?");
				break;

			case 2:
				sb.append(monthRangeClauseFor(alias, suffix, -2, spec.start));
				break;

			case 3:
				sb.append(monthRangeClauseFor(alias, suffix, -5, spec.start));
				break;

			case 4:
				sb.append(" AND ")
						.append(alias).append(".").append("Year").append(suffix).append("=?");
				break;

			case 5: // Starts in the selected year, finishes in the next
				sb
						.append(" AND ((")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append(" AND ")
						.append(alias).append(".").append("Month").append(suffix).append(">=8")
						.append("  ) OR (")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append(" AND ")
						.append(alias).append(".").append("Month").append(suffix).append("<8")
						.append("       ))");
				break;

			case 6:
				sb.append(" AND ").append(dateRangeClause(alias, suffix));
				break;

			case 8:
				sb.append(monthRangeClauseFor(alias, suffix, -1, spec.start));
				break;

			// Three placeholders, filled by periodFields with year-1, year+1 and year. They cover
			// month 8 onward of year-1, all of year, and months before 8 of year+1.
			case 9:
				sb
						.append(" AND ((")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append(" AND ")
						.append(alias).append(".").append("Month").append(suffix).append(">=8")
						.append("  ) OR (")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append(" AND ")
						.append(alias).append(".").append("Month").append(suffix).append("<8")
						.append("  ) OR (")
						.append(alias).append(".").append("Year").append(suffix).append("=?")
						.append("       ))");
				break;

			// Both types select the start month and everything after it, through monthAfterOrEqual
			// and yearMonthFields.
			case 10:
			case 11:
				sb.append(" AND ").append(monthAfterOrEqual(alias, suffix));
				break;

			default:
				break;

		}

		return sb.toString();
	}

	/**
	 * The start is valueDate moved by monthOffset months, so -2 covers three months ending in
	 * valueDate's month. offsetFields computes the same start for the values.
	 */
	public String monthRangeClauseFor(String alias, String suffix, int monthOffset, DateUtils.CivilDate valueDate) {
		DateUtils.CivilDate startDate = valueDate.copy();
		startDate.addMonths(monthOffset);
		return yearMonthRangeSql(alias, suffix, startDate, valueDate);
	}

	private String yearMonthRangeSql(String alias, String suffix, DateUtils.CivilDate startDate,
									 DateUtils.CivilDate endDate) {
		if (suffix == null) {
			suffix = "";
		}
		StringBuilder sb = new StringBuilder();
		// Within one year, three placeholders suffice: Year, first Month and last Month. Across
		// years the range splits into (start year from start month, or later) AND (end year up to
		// end month, or earlier). That needs six placeholders ordered start year, start month,
		// start year, end year, end month, end year, as rangeFields returns them.
		if (startDate.year == endDate.year) {
			sb.append(" AND ").append(alias).append(".").append("Year")
					.append(suffix).append("=?");
			sb.append(" AND ").append(alias).append(".").append("Month")
					.append(suffix).append(">=?");
			sb.append(" AND ").append(alias).append(".").append("Month")
					.append(suffix).append("<=?");
			return sb.toString();
		}
		sb.append(" AND ((").append(alias).append(".").append("Year")
				.append(suffix).append("=?");
		sb.append(" AND ").append(alias).append(".").append("Month")
				.append(suffix).append(">=?");
		sb.append(") OR ").append(alias).append(".").append("Year")
				.append(suffix).append(">?");
		sb.append(")");
		sb.append(" AND ((").append(alias).append(".").append("Year")
				.append(suffix).append("=?");
		sb.append(" AND ").append(alias).append(".").append("Month")
				.append(suffix).append("<=?");
		sb.append(") OR ").append(alias).append(".").append("Year")
				.append(suffix).append("<?");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Example: [a, b] becomes [a, b, a, b].
	 */
	protected String[] doubleArray(String[] array) {
		String[] res = new String[array.length * 2];
		for (int i = 0, lim = array.length; i < lim; i++) {
			res[i] = array[i];
			res[i + lim] = array[i];
		}
		return res;
	}

	/* fields[] = Year, Year, Month
	 */
	protected static String[] yearMonthFields(DateUtils.CivilDate startDate) {

		return new String[]{
				String.valueOf(startDate.year),
				String.valueOf(startDate.year),
				String.valueOf(startDate.month)};
	}

	/**
	 * Six values for the start day, then six for the day six days later, filling the twelve
	 * placeholders of dateRangeClause.
	 */
	private String[] weekRangeFields(DateUtils.CivilDate monday) {
		DateUtils.CivilDate endDate = monday.copy();
		endDate.addDays(6);
		return concatArrays(nameFields(monday), nameFields(endDate));
	}

	/* fields[] = Year, Month, Day
	 */
	protected static String[] nameFieldsShort(DateUtils.CivilDate startDate) {

		return new String[]{
				String.valueOf(startDate.year),
				String.valueOf(startDate.month),
				String.valueOf(startDate.day)};
	}

	/* fields[] = Year, Year, Month, Year, Month, Day
	 */
	protected static String[] nameFields(DateUtils.CivilDate startDate) {
		return new String[]{
				String.valueOf(startDate.year),
				String.valueOf(startDate.year),
				String.valueOf(startDate.month), String.valueOf(startDate.year),
				String.valueOf(startDate.month), String.valueOf(startDate.day)};
	}

	public String[] periodFieldsFor(DateUtils.CivilDate date, int filterType) {
		return periodFields(new DateUtils.PeriodSpec(date, filterType));
	}

	/**
	 * Returns the values for the placeholders that buildPeriodClause writes for the same spec.
	 * Types without a clause give null, which the query methods accept as no arguments.
	 */
	public String[] periodFields(DateUtils.PeriodSpec spec) {
		String[] res = null;
		switch (spec.type) {
			case 101:
			case 102: {
				ArrayList<String> fields = new ArrayList<>();
				if (!spec.start.isEmpty())
					addAllArray(fields, nameFields(spec.start));
				if (!spec.end.isEmpty())
					addAllArray(fields, nameFields(spec.end));
				res = toStringArray(fields);
				break;
			}

			case 0:
				res = nameFieldsShort(spec.start);
				break;

			case 1:
				res = new String[]{
						CommonHelper.integerToString(spec.start.year),
						CommonHelper.integerToString(spec.start.month)};
				break;

			case 2:
				res = offsetFields(-2, spec.start);
				break;

			case 3:
				res = offsetFields(-5, spec.start);
				break;

			case 4:
				res = new String[]{
						CommonHelper.integerToString(spec.start.year)};
				break;

			case 5: { // Starts in the selected year, finishes in the next
				// Case 5 takes its year from getAcademicYear rather than the calendar year: that
				// year, then the next.
				int year = spec.start.getAcademicYear();
				res = new String[]{
						CommonHelper.integerToString(year),
						CommonHelper.integerToString(year + 1)};
				break;
			}

			case 6:
				res = weekRangeFields(spec.start);
				break;

			case 8:
				res = offsetFields(-1, spec.start);
				break;

			case 9: {
				int year = spec.start.getAcademicYear();
				res = new String[]{
						CommonHelper.integerToString(year - 1),
						CommonHelper.integerToString(year + 1),
						CommonHelper.integerToString(year)};
				break;
			}

			case 10:
			case 11:
				res = yearMonthFields(spec.start);
				break;

			default:
				break;
		}

		return res;
	}

	/**
	 * The start is endDate moved by monthOffset months. The values follow rangeFields, matching
	 * monthRangeClauseFor with the same offset.
	 */
	public String[] offsetFields(int monthOffset, DateUtils.CivilDate endDate) {
		DateUtils.CivilDate startDate = endDate.copy();
		startDate.addMonths(monthOffset);
		return rangeFields(startDate, endDate);
	}

	/**
	 * fields[] = Year, Month, Month when both dates share the year,
	 * else Year, Month, Year, Year, Month, Year
	 */
	private String[] rangeFields(DateUtils.CivilDate startDate, DateUtils.CivilDate endDate) {
		boolean onlyMonths = (startDate.year == endDate.year);

		if (onlyMonths)
			return new String[]{
					CommonHelper.integerToString(startDate.year),
					CommonHelper.integerToString(startDate.month), CommonHelper.integerToString(endDate.month)};
		else
			return new String[]{
					CommonHelper.integerToString(startDate.year),
					CommonHelper.integerToString(startDate.month),
					CommonHelper.integerToString(startDate.year),
					CommonHelper.integerToString(endDate.year),
					CommonHelper.integerToString(endDate.month),
					CommonHelper.integerToString(endDate.year)};

	}

	/**
	 * Returns zero when no row matches or the database is not open.
	 */
	protected int readIntOrZero(String tableName, String columnName, String whereClause, String[] whereArgs) {
		return readIntWhere(tableName, columnName, whereClause, whereArgs, 0);
	}

	protected int readIntWhereId(String tableName, String columnName, long id, int defaultVal) {
		String where = "_id".concat("=?");
		return readIntWhere(tableName, columnName, where, new String[]{String.valueOf(id)}, defaultVal);
	}

	protected int readIntWhere(String tableName, String columnName, String whereClause, String[] whereArgs, int defaultVal) {
		return readIntQuery(tableName, columnName, whereClause, whereArgs, null, null, defaultVal);
	}

	/**
	 * A closed database gives a null cursor, which reads as a count of 0, so the table is then
	 * reported empty.
	 */
	public boolean isTableEmpty(String tableName) {
		return readCount("SELECT Count(*) FROM " + tableName, null) == 0;
	}

	/**
	 * groupBy and orderBy are passed in the order-by and limit positions of queryDatabase; the
	 * callers shown pass null for both.
	 */
	protected int readIntQuery(String tableName, String columnName, String whereClause, String[] whereArgs,
							   String groupBy, String orderBy, int defaultValue) {
		return readIntOrDefault(queryDatabase(false, tableName, new String[]{columnName}, whereClause, whereArgs,
				null, null, groupBy, orderBy), defaultValue);
	}

	protected int countWithList(String sql, List<String> args) {
		return readCount(sql, toStringArray(args));
	}

	protected int readCount(String sql, String[] args) {
		// Reads the first column of the first row and closes the cursor; no row or a closed
		// database gives 0.
		return readFirstInt(rawQuery(sql, args));
	}

	public Cursor queryWithArgList(String tableName, String[] columns,
								   String whereClause, List<String> args, String groupBy, String having, String orderBy) {
		return queryTable(tableName, columns, whereClause, toStringArray(args),
				groupBy, having, orderBy);
	}

	protected Cursor queryListArgs(String tableName, String[] columns,
								   String whereClause, List<String> args, String groupBy, String orderBy) {
		return queryTableRows(tableName, columns, whereClause, toStringArray(args),
				groupBy, orderBy);
	}

	protected long readLongWhere(String tableName, String columnName, String whereClause, String[] whereArgs) {
		return readLongWhereWithDefault(tableName, columnName, whereClause, whereArgs, 0);
	}

	protected long readLongWithList(String tableName, String columnName, String whereClause, List<String> whereArgs) {
		return readLongWithListDefault(tableName, columnName, whereClause, whereArgs, 0);
	}

	protected long readLongWithListDefault(String tableName, String columnName, String whereClause, List<String> whereArgs, long defaultValue) {
		return readLongWhereWithDefault(tableName, columnName, whereClause, toStringArray(whereArgs), defaultValue);
	}

	public Cursor queryTable(String tableName,
							 String[] projection, String whereClause, String[] whereArgs,
							 String groupBy, String having, String sortOrder) {
		return queryIfOpen(database, tableName, projection, whereClause, whereArgs,
				groupBy, having, sortOrder);
	}

	public Cursor rawQuery(String query, String[] selectionArg) {
		return rawQueryIfOpen(database, query, selectionArg);
	}

	public Cursor rawQueryList(String query, List<String> selectionArg) {
		return rawQuery(query, toStringArray(selectionArg));
	}


	public Cursor rawQueryNoArgs(String query) {
		return rawQuery(query, null);
	}

	public Cursor queryDatabase(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return queryDistinct(database, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

	}

	/**
	 * These static wrappers return null instead of throwing when the database is null or closed,
	 * so callers must handle a null cursor.
	 */
	public static Cursor queryIfOpen(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		if (db != null && db.isOpen()) {
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		} else {
			return null;
		}
	}

	public static Cursor rawQueryIfOpen(SQLiteDatabase db, String query, String[] selectionArg) {
		if (db != null && db.isOpen()) {
			return db.rawQuery(query, selectionArg);
		} else {
			return null;
		}
	}

	public static Cursor queryDistinct(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		if (db != null && db.isOpen()) {
			return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} else {
			return null;
		}
	}

	protected Cursor rawQueryFirst(String query, String[] selectionArg) {
		return firstRow(rawQuery(query, selectionArg));
	}

	/** Moves a cursor to its first row, as ActionUtils' bundle loaders read it. */
	protected static Cursor firstRow(Cursor cursor) {
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	protected Cursor queryWithArgs(String query, List<String> selectionArg) {
		return rawQueryFirst(query, toStringArray(selectionArg));
	}

	/**
	 * A null list stays null, which SQLite treats as no bound arguments.
	 */
	protected static String[] toStringArray(List<String> args) {
		String[] strs;
		if (args == null)
			strs = null;
		else
			strs = args.toArray(new String[0]);
		return strs;
	}

	public static String[] appendArgs(String[] array, String... moreArgs) {
		return concatArrays(array, moreArgs);
	}

	protected Cursor queryTableRows(String table, String[] columnsToQuery, String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return queryFirstRow(database, table, columnsToQuery, selection, selectionArgs,
				groupBy, orderBy);
	}

	/**
	 * db.query receives null for group-by and having, so the groupBy parameter fills the ORDER BY
	 * position and orderBy fills the LIMIT; empty strings add neither. Unlike queryIfOpen, this
	 * does not check that db is open. The cursor is returned on its first row when there is one.
	 */
	protected Cursor queryFirstRow(SQLiteDatabase db, String table, String[] columnsToQuery, String selection, String[] selectionArgs, String groupBy, String orderBy) {
		Cursor cursor = db.query(false, table, columnsToQuery, selection, selectionArgs, null, null, groupBy, orderBy);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Ordering by Disabled returns the matching row with the lowest Disabled value, with NULLs
	 * first as SQLite sorts them. Gives 0 when nothing matches.
	 */
	protected long readFirstIdMatching(String tableName, StringBuilder restrictCondition, List<String> restrictParameters) {
		String sql = "Select _id From " + tableName + " Where " + restrictCondition + " Order By Disabled Limit 1";

		return readLongList(sql, restrictParameters);
	}

	protected long readLongWhereWithDefault(String tableName, String columnName, String whereClause, String[] whereArgs, long defaultValue) {
		return readLongOrDefault(queryDatabase(false, tableName, new String[]{columnName}, whereClause, whereArgs,
				null, null, null, "1"), defaultValue);
	}

	protected long readLongArray(String sql, String[] args) {
		return readLongOrZero(rawQuery(sql, args));
	}

	protected long readLongList(String sql, List<String> parameters) {
		return readLongArray(sql, toStringArray(parameters));
	}

	private int readFirstInt(Cursor cursor) {
		return readIntOrDefault(cursor, 0);
	}

	/**
	 * The cursor is always closed, whether a value was read or the default was returned.
	 */
	private int readIntOrDefault(Cursor cursor, int defaultValue) {

		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			} else {
				return defaultValue;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	private static long readLongOrZero(Cursor cursor) {
		return readLongOrDefault(cursor, 0L);
	}

	private static long readLongOrDefault(Cursor cursor, long defaultValue) {

		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			} else {
				return defaultValue;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	protected long readLongById(String tableName, String columnName, long id) {
		return readLongWhereId(tableName, columnName, id, 0);
	}

	protected long readLongWhereId(String tableName, String columnName, long id, long defaultValue) {
		String where = "_id".concat("=?");
		return readLongWhereWithDefault(tableName, columnName, where, new String[]{String.valueOf(id)}, defaultValue);
	}

	/**
	 * Returns the _id of the first matching row, or 0 when no row matches or the database is
	 * closed.
	 */
	protected long findFirstId(String tableName, String whereClause, String[] whereArgs) {
		return readLongOrZero(queryDatabase(false, tableName, new String[]{"_id"}, whereClause, whereArgs, null, null, null, "1"));
	}

	/**
	 * Returns the first matching _id through findFirstId, or 0 when no row matches; the validate
	 * methods test for that zero.
	 */
	protected long countWhereList(String tableName, String whereClause, List<String> whereArgs) {
		return findFirstId(tableName, whereClause, toStringArray(whereArgs));
	}

	/**
	 * A null value returns 0 without querying. extraCondition is appended with AND and must have
	 * no placeholders of its own, since only value is bound.
	 */
	protected long findIdWhere(String tableName, String columnName, String value, String extraCondition) {
		if (value != null) {
			String where = columnName.concat(" = ?");
			return findFirstId(tableName, extraCondition != null ? where.concat(" AND ").concat(extraCondition) : where, new String[]{value});
		}
		return 0L;
	}

	protected long findIdByColumn(String tableName, String columnName, String value) {
		return findIdWhere(tableName, columnName, value, null);
	}

	public Long findIdByName(String tableName, String name) {
		return findIdByColumn(tableName, "Name", name);
	}

	/**
	 * Builds a UNION ALL of the table's rows (idGroup 2) and optional fixed rows: All with _id -2
	 * (idGroup 0), None with 0 (idGroup 1), Other with -2 (idGroup 3) and Manage with -3 (idGroup
	 * 4). Sorting by idGroup and then Name gives All, None, the table rows, Other, Manage.
	 * extraColumns must start with a comma, and extraValues must supply matching values for each
	 * fixed row. The labels are escaped for single-quoted literals.
	 */
	protected String buildGroupSelect(String tableName, boolean includeAll, boolean includeOther, boolean includeNone, boolean includeManage, int allCaptionLabel, int noneLabel, int otherLabel, String extraColumns, String extraValues) {
		StringBuilder builder = new StringBuilder("SELECT ");
		builder.append("_id").append(",").append("Name").append(",").append("Name").append(" AS ").append("Caption").append(",").append(" 2 AS ").append("idGroup").append(extraColumns);
		builder.append(" FROM ").append(tableName);

		if (includeAll) {
			builder.append(" UNION ALL SELECT ")
					.append(-2).append(", ")
					.append(" '").append(escapedString(context, R.string.all)).append("',")
					.append(" '").append(escapedString(context, allCaptionLabel)).append("',")
					.append(" 0 ").append(extraValues);
		}

		if (includeNone) {
			builder.append(" UNION ALL SELECT ")
					.append("0, ")
					.append(" '").append(escapedString(context, noneLabel)).append("',")
					.append(" '").append(escapedString(context, noneLabel)).append("',")
					.append(" 1 ").append(extraValues);
		}

		if (includeOther) {
			builder.append(" UNION ALL SELECT ")
					.append(-2).append(", ")
					.append(" '").append(escapedString(context, otherLabel)).append("',")
					.append(" '").append(escapedString(context, otherLabel)).append("',")
					.append(" 3 ").append(extraValues);
		}

		if (includeManage) {
			builder.append(" UNION ALL SELECT ")
					.append(-3).append(", ")
					.append(" '").append(escapedString(context, R.string.manageGroups)).append("',")
					.append(" '").append(escapedString(context, R.string.manageGroups)).append("',")
					.append(" 4 ").append(extraValues);
		}

		return builder.toString();
	}

	private Cursor queryGroupsDefault(String tableName, boolean includeAll, boolean includeOther, boolean includeNone, boolean includeManage, int allCaptionLabel, String extraColumns, String extraValues) {
		return queryGroupsSorted(tableName, includeAll, includeOther, includeNone, includeManage, allCaptionLabel, R.string.none, R.string.other, extraColumns, extraValues);
	}

	protected Cursor queryGroupsSorted(String tableName, boolean includeAll, boolean includeOther, boolean includeNone, boolean includeManage, int allCaptionLabel, int noneLabel, int otherLabel, String extraColumns, String extraValues) {
		return rawQuery(buildGroupSelect(tableName, includeAll, includeOther, includeNone, includeManage, allCaptionLabel, noneLabel, otherLabel, extraColumns, extraValues).concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), new String[0]);
	}

	protected Cursor queryGroupItemsDefault(String tableName, int allCaptionLabel, int noneLabel) {
		return queryGroupItemsOrdered(tableName, allCaptionLabel, noneLabel, noneLabel, "", "");
	}

	protected Cursor queryGroupItemsOrdered(String tableName, int allCaptionLabel, int noneLabel, int otherLabel, String extraColumns, String extraValues) {
		return rawQuery(buildGroupSelect(tableName, false, false, false, false, allCaptionLabel, noneLabel, otherLabel, extraColumns, extraValues).concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), new String[0]);
	}

	protected Cursor queryGroupItemsWithNone(String tableName, int allCaptionLabel, int noneLabel, int otherLabel) {
		return queryAllGroupsOrdered(tableName, true, allCaptionLabel, noneLabel, otherLabel, "", "");
	}

	protected Cursor queryAllGroupsOrdered(String tableName, boolean includeNone, int allCaptionLabel, int noneLabel, int otherLabel, String extraColumns, String extraValues) {
		return rawQuery(buildGroupSelect(tableName, false, true, includeNone, false, allCaptionLabel, noneLabel, otherLabel, extraColumns, extraValues).concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"), new String[0]);
	}

	public List<CommonHelper.GroupItem> buildGroupItemsDefault(String tableName, boolean includeNone, CommonHelper.GroupItem... itemsToAdd) {
		return buildGroupItems(tableName, includeNone, R.string.none, itemsToAdd);
	}

	/**
	 * The list order is All (-2), the optional None (0), the caller's extra items, the table rows
	 * by Name, and last Manage (-3). The third GroupItem argument is true only for the first table
	 * row and for Manage.
	 */
	public List<CommonHelper.GroupItem> buildGroupItems(String tableName, boolean includeNone, int noneLabel, CommonHelper.GroupItem... itemsToAdd) {
		List<CommonHelper.GroupItem> groups = new ArrayList<CommonHelper.GroupItem>();
		groups.add(new CommonHelper.GroupItem(-2L, context.getString(R.string.all)));
		if (includeNone) {
			groups.add(new CommonHelper.GroupItem(0L, context.getString(noneLabel)));
		}

		if (itemsToAdd.length > 0) {
			for (CommonHelper.GroupItem item : itemsToAdd) {
				groups.add(item);
			}
		}

		Cursor c = null;
		try {
			// Through queryFirstRow, "Name" lands in the ORDER BY position and the empty string in
			// LIMIT, so the rows come sorted by name.
			c = queryTableRows(tableName, new String[]{"_id", "Name"},
					"", null, "Name", "");
			if (c != null && c.moveToFirst()) {

				int colId = c.getColumnIndex("_id");
				int colName = c.getColumnIndex("Name");
				boolean isFirst = true;
				do {
					groups.add(new CommonHelper.GroupItem(c.getLong(colId), c.getString(colName), isFirst));

					isFirst = false;

				} while (c.moveToNext());

			}

		} finally {
			if (c != null)
				c.close();
		}

		groups.add(new CommonHelper.GroupItem(-3L, context.getString(R.string.manageGroups), true));
		return groups;
	}

	protected String[] buildArgs(String mainString, String... moreStrings) {
		return buildGroupArgs(mainString, null, moreStrings);
	}

	/**
	 * The group's parameters come first, then each non-null extra string in order; null entries
	 * are skipped.
	 */
	protected String[] buildGroupArgs(String mainString, CommonHelper.GroupItem group, String... moreStrings) {
		List<String> collection = new ArrayList<String>();

		if (group != null)
			group.addParams(collection);

		for (String s : moreStrings) {
			if (s != null)
				collection.add(s);
		}

		return toStringArray(collection);
	}

	public Cursor queryWithAllOption(String tableName, String extraColumns, String extraValues) {
		return queryGroupsDefault(tableName, false, false, false, false, R.string.all, extraColumns, extraValues);
	}

	public Cursor queryAllItems(String tableName) {
		return queryWithAllOption(tableName, "", "");
	}

	public Cursor queryGroupsWithNone(String tableName) {
		return queryGroups(tableName, true);
	}

	public Cursor queryGroups(String tableName, boolean includeNone) {
		return queryGroupsWithExtra(tableName, includeNone, "", "");
	}

	public Cursor queryGroupsWithExtra(String tableName, boolean includeNone, String extraColumns, String extraValues) {
		return queryGroupsDefault(tableName, false, true, includeNone, false, R.string.all, extraColumns, extraValues);
	}

	public String nameSearchOn(String alias, String text, String name) {
		return buildNameSearch(text, alias.concat(".").concat(name));
	}

	protected String nameSearchFor(String alias, String text, boolean fullName) {
		return buildNameSearch(text, fullName ? fullNameFor(alias) : firstLastFor(alias));
	}

	/**
	 * Drops the first four characters, the " AND" of a clause built by these helpers, leaving "
	 * (...)". Strings shorter than five characters come back unchanged. The text must start with "
	 * AND" for the result to be valid.
	 */
	protected String removeLeadingAnd(String condition) {
		return condition != null && condition.length() >= 5 ? condition.substring(4) : condition;
	}

	protected StringBuilder stripLeadingAnd(StringBuilder condition) {
		if (condition != null && condition.length() >= 5)
			condition.delete(0, 4);
		return condition;
	}

	/**
	 * When one side is null, the other array itself is returned, not a copy; when both are null,
	 * the result is null.
	 */
	public static String[] concatArrays(String[] array1, String[] array2) {
		if (array2 == null)
			return array1;
		if (array1 == null)
			return array2;

		String[] res = new String[array1.length + array2.length];
		for (int i = 0, lim = array1.length; i < lim; i++)
			res[i] = array1[i];

		for (int i = 0, k = array1.length, lim = array2.length; i < lim; i++)
			res[k + i] = array2[i];

		return res;
	}

	/**
	 * Deletes the rows of every table listed in sqlite_master but keeps the tables; each table
	 * that had rows schedules a backup. isFirst is true only when moveToFirst found a row.
	 */
	public void clearAllTables() {
		Cursor c = null;
		try {
			c = queryWhereEquals("sqlite_master", new String[]{"name"}, "type", "table", "", "");
			if (c != null && c.isFirst())
				do {
					clearTable(c.getString(0));
				} while (c.moveToNext());
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * customerId -1 means a new row, so no row is excluded; otherwise the row being edited is
	 * excluded so that it does not clash with itself. On a clash the field shows an error and
	 * takes focus.
	 */
	public boolean validateUniqueInt(String tableName, String fieldId, EditText value, int intValue, long customerId) {
		String where = "";
		List<String> whereParams = new ArrayList<String>();

		where += fieldId + "=?";
		whereParams.add(String.valueOf(intValue));

		if (customerId != -1) {
			where += " AND NOT " + "_id" + "=?";
			whereParams.add(String.valueOf(customerId));
		}
		long count = countWhereList(tableName, where, whereParams);
		if (count == 0) {
			value.setError(null);
			return true;
		} else {
			value.setError(context.getString(R.string.alreadyExists));
			value.requestFocus();
		}

		return false;
	}

	/**
	 * The table name doubles as the column qualifier in the date test, and the three values come
	 * from the field's date.
	 */
	public boolean validateUniqueDate(String tableName, EditTextDate value, long customerId) {
		String where = "";
		List<String> whereParams = new ArrayList<String>();

		where += dateEqualsDefault(tableName);
		addAllArray(whereParams, nameFieldsShort(value.getDate()));

		if (customerId != -1) {
			where += " AND NOT " + "_id" + "=?";
			whereParams.add(String.valueOf(customerId));
		}
		long count = countWhereList(tableName, where, whereParams);
		if (count == 0) {
			value.setError(null);
			return true;
		} else {
			value.setError(context.getString(R.string.alreadyExists));
			value.requestFocus();
		}

		return false;
	}

	/**
	 * The stored suffixed date is compared with the start of the week that contains the chosen
	 * date, as DateUtils.startOfWeek returns it.
	 */
	public boolean validateUniqueDateWithSuffix(String tableName, EditTextDate value, String suffix, long customerId) {
		String where = "";
		List<String> whereParams = new ArrayList<String>();

		where += dateEquals(tableName, suffix);

		DateUtils.CivilDate monday = DateUtils.startOfWeek(value.getDate());
		addAllArray(whereParams, nameFieldsShort(monday));

		if (customerId != -1) {
			where += " AND NOT " + "_id" + "=?";
			whereParams.add(String.valueOf(customerId));
		}
		long count = countWhereList(tableName, where, whereParams);
		if (count == 0) {
			value.setError(null);
			return true;
		} else {
			value.setError(context.getString(R.string.alreadyExists));
			value.requestFocus();
		}

		return false;
	}

	public void addAllArray(List<String> list, String... elements) {
		if (elements != null) {
			for (String s : elements) {
				list.add(s);
			}
		}
	}

	/**
	 * Appends all elements once and then all again; [y, m] gives y, m, y, m.
	 */
	public void addAllTwice(List<String> list, String... elements) {
		if (elements != null) {
			for (String s : elements) {
				list.add(s);
			}
			for (String s : elements) {
				list.add(s);
			}
		}
	}

	public void addAllList(List<String> list, List<String> elements) {
		if (elements != null) {
			list.addAll(elements);
		}
	}

	/**
	 * The size is captured before the loop, so the list gains one copy of its original elements
	 * instead of growing forever.
	 */
	public void duplicateList(List<String> list) {
		for (int i = 0, size = list.size(); i < size; i++) {
			list.add(list.get(i));
		}
	}

	public List<String> copyList(List<String> list) {
		List<String> res = new ArrayList<String>();
		if (list != null)
			for (String s : list)
				res.add(s);
		return res;
	}

	public String escapedResString(int stringId) {
		return escapedString(context, stringId);
	}

	/**
	 * Doubles single quotes so the text can sit inside a SQL string literal; l'a becomes l''a.
	 */
	public static String escapedString(Context context, int stringId) {
		return context.getString(stringId).replace("'", "''");
	}

	/**
	 * Builds " AND (lower(col) GLOB 'p' Or ...)" over every column and pattern, or an empty string
	 * for empty search text. Text shorter than three characters matches only at the start, so Jo
	 * gives j[oóòöôõ]*. Otherwise each space becomes " *" and the pattern starts with *, so each
	 * word may begin anywhere after a space. A trailing * is added unless the text ends with a
	 * space.
	 */
	public String buildNameSearch(String fullTextSearch, String... names) {
		StringBuilder sb = new StringBuilder();

		if (!StringUtils.isEmpty(fullTextSearch)) {
			String comparisonFull = accentInsensitivePattern(fullTextSearch);

			List<String> words = new ArrayList<String>();
			if (fullTextSearch.length() < 3) { //Text too short
				words.add(comparisonFull.concat("*"));
			} else if (fullTextSearch.endsWith(" ")) {
				words.add("*".concat(comparisonFull.replace(" ", " ".concat("*"))));
				words.add("*".concat(comparisonFull.trim().replace(" ", " ".concat("*"))));
			} else {
				words.add("*".concat(comparisonFull.replace(" ", " ".concat("*"))).concat("*"));
			}

			for (String columnName : names) {
				for (String word : words) {
					sb.append(" Or lower(")
							.append(columnName)
							.append(") GLOB '")
							.append(word)
							.append("'");
				}
			}

			if (sb.length() > 0) {
				// Removes the first " Or", so the list starts with the first comparison.
				sb.delete(0, 3);
				sb.insert(0, " AND (").append(")");
			}

		}
		return sb.toString();
	}

	/**
	 * Prefixes each name with the alias in place, so the caller's array is changed. Empty search
	 * text returns "" before that happens.
	 */
	public String nameSearchColumns(String alias, String fullTextSearch, String... names) {
		if (StringUtils.isEmpty(fullTextSearch))
			return "";

		for (int i = 0; i < names.length; i++) {
			names[i] = alias.concat(".").concat(names[i]);
		}

		return buildNameSearch(fullTextSearch, names);
	}

	/**
	 * No wildcards are added, so the lowered name expression must match the whole text, apart from
	 * accent differences.
	 */
	protected StringBuilder nameGlobClause(String alias, String text, boolean fullName) {
		String expr = fullName ? fullNameFor(alias) : firstLastFor(alias);
		StringBuilder res = new StringBuilder();
		res.append(" AND lower(").append(expr).append(") GLOB '").append(
				accentInsensitivePattern(text)).append("' ");
		return res;
	}

	// GLOB pattern that matches the text regardless of accents
	private String accentInsensitivePattern(String text) {
		// Lower-cases and trims the text, then replaces each listed letter with a bracket class of
		// its accented forms. It also doubles single quotes for the SQL literal, and puts * and ?
		// in brackets so they match literally instead of acting as GLOB wildcards. Null gives "".
		if (text == null)
			return "";
		return text.trim().toLowerCase()
				.replaceAll("[aáàäâãă]", "\\[aáàäâãă\\]")
				.replaceAll("[eéèëêě]", "\\[eéèëêě\\]")
				.replaceAll("[iíìïî]", "\\[iíìïî\\]")
				.replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]")
				.replaceAll("[uúùüûů]", "\\[uúùüûů\\]")
				.replaceAll("[sšș]", "\\[sšș\\]")
				.replaceAll("[zž]", "\\[zž\\]")
				.replaceAll("[cč]", "\\[cč\\]")
				.replaceAll("[yý]", "\\[yý\\]")
				.replaceAll("[rř]", "\\[rř\\]")
				.replaceAll("[nň]", "\\[nň\\]")
				.replaceAll("[dď]", "\\[dď\\]")
				.replaceAll("[tťț]", "\\[tťț\\]")
				.replace("'", "''")
				.replace("*", "[*]")
				.replace("?", "[?]");
	}

	protected String queryStringById(String table, String valueColumn, long idColumnValue) {
		String where = "_id".concat("=?");
		return queryStringWhere(table, valueColumn, where, new String[]{String.valueOf(idColumnValue)});
	}

	protected String queryStringWhere(String table, String valueColumn, String selection, String[] selectionArgs) {
		return queryStringFrom(table, valueColumn, selection, selectionArgs, "");
	}

	protected String queryStringFrom(String table, String valueColumn, String selection, String[] selectionArgs, String orderBy) {
		return queryStringOrdered(database, table, valueColumn, selection, selectionArgs, orderBy);
	}

	protected static String queryString(SQLiteDatabase db, String table, String valueColumn, String selection, String[] selectionArgs) {
		return queryStringOrdered(db, table, valueColumn, selection, selectionArgs, "");
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row matches or the
	 * database is null or closed. The query is limited to one row.
	 */
	protected static String queryStringOrdered(SQLiteDatabase db, String table, String valueColumn, String selection, String[] selectionArgs, String orderBy) {
		Cursor cursor = null;
		String value = null;
		try {
			cursor = BaseDatabase.queryDistinct(db, false, table, new String[]{valueColumn}, selection, selectionArgs, null, null, orderBy, "1");
			if (cursor != null) {
				if (cursor.moveToFirst())
					value = cursor.getString(0);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return value;
	}

	protected boolean clearTable(String tableName) {
		return deleteRows(tableName, null, null);
	}

	/**
	 * A null where clause deletes every row. A backup is scheduled only when at least one row was
	 * removed, and a delete that removes nothing returns false.
	 */
	protected boolean deleteRows(String tableName, String whereClause, String[] whereArgs) {

		boolean stat = database.delete(tableName, whereClause, whereArgs) > 0;
		if (stat)
			scheduleBackup();
		return stat;
	}

	/**
	 * @return row id or -1 on error
	 */
	protected long insertRow(SQLiteDatabase db, String tableName, ContentValues newRow) {
		long id = db.insert(tableName, null, newRow);
		if (id != -1) {
			scheduleBackup();
		}

		return id;
	}

	/**
	 * An empty column array makes SQLiteDatabase select every column.
	 */
	protected Cursor queryRowById(String mainTable, long id) {
		return queryById(mainTable, new String[]{}, id);
	}

	protected Cursor queryById(String mainTable, String[] columns, long id) {
		return queryWhereColumnId(mainTable, columns, "_id", id);
	}

	protected Cursor queryByIdWhere(String mainTable, StringBuilder joins, long id) {
		return queryWhereId(mainTable, joins, String.valueOf(id));
	}

	protected Cursor queryWhereColumnId(String mainTable, String[] columns, String idColumn, long idColumnValue) {
		return queryWhereEquals(mainTable, columns, idColumn, String.valueOf(idColumnValue), null, null);
	}

	private Cursor queryWhereEquals(String mainTable, String[] columns, String columnName, String value, String groupBy, String orderBy) {
		return queryTableRows(mainTable, columns, new StringBuilder(columnName).append("=?").toString(), new String[]{value}, groupBy, orderBy);
	}

	/**
	 * Appends the WHERE to the caller's builder, so that builder is changed and holds the full
	 * query afterwards. joins must already contain the SELECT and FROM text naming mainTable.
	 */
	protected Cursor queryWhereId(String mainTable, StringBuilder joins, String idCustomer) {
		joins.append(" WHERE ").append(mainTable).append(".").append("_id").append("=?");
		return rawQueryFirst(joins.toString(), new String[]{idCustomer});
	}

	protected boolean deleteWhere(String tableName, String selection) {
		return deleteRows(tableName, selection, new String[]{});
	}

	protected boolean deleteWhereList(String tableName, String selection, List<String> args) {
		return deleteRows(tableName, selection, toStringArray(args));
	}

	protected boolean deleteByColumn(String tableName, String columnName, long id) {
		return deleteRows(tableName, new StringBuilder(columnName).append("=?").toString(), new String[]{CommonHelper.longToString(id)});
	}

	protected boolean deleteById(String tableName, long id) {
		return deleteByColumn(tableName, "_id", id);
	}

	protected long insertName(String tableName, String value) {
		return insertInto(tableName, nameValues(value));
	}

	protected long insertInto(String tableName, ContentValues values) {
		return insertRow(database, tableName, values);
	}

	/**
	 * The name is trimmed but null is kept, and it is then stored as NULL.
	 */
	private ContentValues nameValues(String value) {
		ContentValues values = new ContentValues();
		if (value != null)
			value = value.trim();
		values.put("Name", value);
		return values;
	}

	/**
	 * Static, so it cannot schedule a backup. The contact-linking code uses it on the db passed to
	 * it.
	 */
	protected static boolean updateById(SQLiteDatabase db, String tableName, ContentValues newValue, long id) {
		return updateWhereId(db, tableName, newValue, "_id", id);
	}

	protected static boolean updateWhereId(SQLiteDatabase db, String tableName, ContentValues values, String idColumn, long id) {
		return updateWhere(db, tableName, values, new StringBuilder(idColumn).append("=?").toString(), CommonHelper.longToString(id));
	}

	protected boolean updateName(String tableName, long id, String value) {
		return updateRow(tableName, nameValues(value), id);
	}

	protected boolean updateRow(String tableName, ContentValues newValue, long id) {
		return updateRowColumn(tableName, newValue, "_id", id);
	}

	protected boolean updateRowColumn(String tableName, ContentValues newValue, String columnName, long id) {
		return updateWhereArgs(tableName, newValue, new StringBuilder(columnName).append("=?").toString(), CommonHelper.longToString(id));
	}

	protected boolean updateWhereList(String tableName, ContentValues newValue, String selection, List<String> args) {
		return updateWhereArgs(tableName, newValue, selection, toStringArray(args));
	}

	/**
	 * True when at least one row changed.
	 */
	protected static boolean updateWhere(SQLiteDatabase db, String tableName, ContentValues newValues, String selection, String... selectionArgs) {
		return db.update(tableName, newValues, selection, selectionArgs) > 0;
	}

	protected boolean updateWhereArgs(String tableName, ContentValues newValues, String selection, String... selectionArgs) {
		boolean updated = updateWhere(database, tableName, newValues, selection, selectionArgs);
		if (updated)
			scheduleBackup();
		return updated;
	}

	/**
	 * ids is a comma-separated id list placed as it is inside IN (...), and groupId is written as
	 * a number. An empty ids string does nothing and returns false. The update runs through
	 * execSQL directly, so no backup is scheduled, and true only means no SQLException occurred.
	 */
	public boolean updateIdsColumn(String tableName, String ids, long groupId, String columnName) {
		try {
			if (ids.length() > 0) {
				database.execSQL("UPDATE " + tableName + " Set " + columnName + "=" + groupId + " Where _id IN (" + ids + ")");
				return true;
			}
		} catch (SQLException sqlEx) {
			ErrorReporter.logError(sqlEx, context);
		}
		return false;
	}

	public boolean setGroupFor(String tableName, String ids, long groupId) {
		return updateIdsColumn(tableName, ids, groupId, "idGroup");
	}

	/**
	 * Plain CREATE TABLE, so calling this on a database that already has either table throws.
	 * onCreate and resetData call it only after the tables are absent.
	 */
	public static void createSecurityTables(SQLiteDatabase db) {
		db.execSQL("create table security(Password text not null, Salt text not null)");
		db.execSQL("create table datareset(Password text not null, Salt text not null)");
	}
}
