/*
 * Backs the export settings screen: it binds checkboxes and folder entries to system document
 * pickers, stores each picked location under a pair of preference keys, and prepares and opens two
 * spreadsheet templates copied from the assets folder. LoadPreferences gives each preference a
 * listener that launches a picker with one of the GET_* request codes. onActivityResult matches
 * that code and calls a save method, which stores the result and refreshes the matching summary.
 * Template writes and resets take a PERMISSION_* code, and onRequestPermissionsResult re-runs the
 * matching open or reset once access is granted. The static getters let other code read the same
 * stored targets and enabled flags without building this screen.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.pdf.PdfExportPreferences;
import app.export.FileExportUtils;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.StyleSheet;

// preference -> Export
public class ExportPreference extends PdfExportPreferences
{
	/**
	 * Serves both as the checkbox key bound in LoadPreferences and as the flag read by
	 * GetS99Enabled, so the screen and the export code share one stored boolean.
	 */
	public static final String KEY_prefExportS99 = "prefExportS99";
	/**
	 * Each folder key is paired with the matching ...FolderUri key below; getStorageTarget and
	 * getOpenTreeIntent always receive both keys of a pair together.
	 */
	private static final String KEY_prefExportS99Folder = "prefExportS99Folder";
	private static final String KEY_prefExportS89Folder = "prefExportS89Folder";
	private static final String KEY_prefExportS89ExcelFolder = "prefExportS89ExcelFolder";
	private static final String KEY_prefExportS140ExcelFolder = "prefExportS140ExcelFolder";
	private static final String KEY_prefExportS89Excelx4 = "prefExportS89Excelx4";
	private static final String KEY_prefExportS140Excel = "prefExportS140Excel";

	// file/folder preferences
	public static final String KEY_prefExportS99FolderUri = "prefExportS99FolderUri";
	public static final String KEY_prefExportS89FolderUri = "prefExportS89FolderUri";
	public static final String KEY_prefExportS89ExcelFolderUri = "prefExportS89ExcelFolderUri";
	public static final String KEY_prefExportS140ExcelFolderUri = "prefExportS140ExcelFolderUri";

	/**
	 * Each checkbox key has a File key and a Uri key. The PDF picker intent and the ExportTarget
	 * getters get the same pair, so a picked result is read back from the keys it was saved under.
	 */
	public static final String KEY_prefExportS89x1 = "prefExportS89x1";
	public static final String KEY_prefExportS89x1File = "prefExportS89x1File";
	public static final String KEY_prefExportS89x1Uri = "prefExportS89x1Uri";
	public static final String KEY_prefExportS89x4 = "prefExportS89x4";
	public static final String KEY_prefExportS89x4File = "prefExportS89x4File";
	public static final String KEY_prefExportS89x4Uri = "prefExportS89x4Uri";
	public static final String KEY_prefExportS99File = "prefExportS99File";
	public static final String KEY_prefExportS99Uri = "prefExportS99Uri";

	/**
	 * Permission request codes. Each is passed to hasWritePermission or exportAssetByName and
	 * matched again in onRequestPermissionsResult to decide what to re-run, so the four values
	 * must stay distinct.
	 */
	public static final int PERMISSION_OPEN_S140 = 244;
	public static final int PERMISSION_OPEN_S89x4 = 124;
	public static final int PERMISSION_RESET_S140 = 1140;
	public static final int PERMISSION_RESET_S89 = 1200;

	/**
	 * Assigned in LoadPreferences, which both constructors call. Every SetSummary* method
	 * dereferences these fields, so none may run before LoadPreferences has found its preference.
	 */
	private CheckBoxPreference prefConfS99;
	private PreferenceScreen prefExportS89Folder;
	private PreferenceScreen prefExportS89ExcelFolder;
	private PreferenceScreen prefExportS140ExcelFolder;
	private PreferenceScreen prefExportS89Excelx4;
	private PreferenceScreen prefExportS140Excel;
	private PreferenceScreen prefExportS99Folder;
	private PreferenceScreen prefExportTemplatesFolder;

	private CheckBoxPreference prefS89x1;
	private CheckBoxPreference prefS89x4;

	// constants
	private static final int GET_S89_FOLDER = 32,
			GET_S99_FILE = 35,
			GET_S99_FOLDER = 36,
			GET_S89EXCEL_FOLDER = 112,
			GET_S140EXCEL_FOLDER = 0x203;
	/**
	 * Request codes for startActivityForResult. The switch in onActivityResult dispatches on them,
	 * so they must differ from each other and from the templates-folder case handled there.
	 */
	private static final int GET_S89x1_FILE = 30,
			GET_S89x4_FILE = 31;

	// methods
	public static void DeleteCurrentS140Excel(Context context)
	{
		// Once the generated copy is deleted, the next call to GetFileS140Excel(Activity, int)
		// finds no file and builds a fresh one from the template.
		FileExportUtils.deleteTarget(context, GetFileS140Excel(context));
	}

	public static void DeleteCurrentS89x4Excel(Context context)
	{
		FileExportUtils.deleteTarget(context, GetFileS89x4Excel(context));
	}

	/**
	 * The workbook summaries are titles resolved inside the templates folder, so they are
	 * refreshed right after that folder is cleared.
	 */
	private void DeleteFolderAssetExport()
	{
		this.DeleteFolderAsset();
		this.SetSummaryExportS140ExcelFile();
		this.SetSummaryExportS89ExcelFilex4();
	}

	/**
	 * Each folder getter resolves a target from its Uri key and its plain key and reads the
	 * current preferences on every call.
	 */
	public static FileExportUtils.ExportTarget GetExportS140ExcelFolder(Context context)
	{
		return FileExportUtils.getStorageTarget(context,
				KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);
	}

	public static FileExportUtils.ExportTarget GetExportS89ExcelFolder(Context context)
	{
		return FileExportUtils.getStorageTarget(context,
				KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
	}

	public static FileExportUtils.ExportTarget GetExportS89PdfFolder(Context context)
	{
		return FileExportUtils.getStorageTarget(context,
				KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
	}

	public static FileExportUtils.ExportTarget GetExportS99Folder(Context context)
	{
		return FileExportUtils.getStorageTarget(context,
				KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
	}

	/**
	 * Resolves the workbook's name inside the templates folder without creating it. The public
	 * overload taking an Activity and a request code is the one that generates the file.
	 */
	private static FileExportUtils.ExportTarget GetFileS140Excel(Context context)
	{
		return PreferenceBase.GetFolderAssetFileResult(context, "S140.xlsx");
	}

	private static FileExportUtils.ExportTarget GetFileS89x4Excel(Context context)
	{
		return PreferenceBase.GetFolderAssetFileResult(context, "S89x4.xlsx");
	}

	/**
	 * Returns false when the key was never written, so the export starts out disabled.
	 */
	public static boolean GetS89x1Enabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_prefExportS89x1, false);
	}

	/**
	 * Builds a new target from the stored Uri and File keys on each call, so it always reflects
	 * the last picker result saved by saveS89x1File.
	 */
	public static FileExportUtils.ExportTarget GetS89x1File(Context context)
	{
		return new FileExportUtils.ExportTarget(context, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
	}

	public static boolean GetS89x4Enabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_prefExportS89x4, false);
	}

	public static FileExportUtils.ExportTarget GetS89x4File(Context context)
	{
		return new FileExportUtils.ExportTarget(context, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
	}

	public static boolean GetS99Enabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_prefExportS99, false);
	}

	public static FileExportUtils.ExportTarget GetS99File(Context context)
	{
		return new FileExportUtils.ExportTarget(context, KEY_prefExportS99Uri, KEY_prefExportS99File);
	}

	/**
	 * The overloads form a chain: a resource id is turned into its string, an index becomes the
	 * prefix "index. ", and the last overload joins label and doctype. Example: index 4, label "L"
	 * and doctype "X" give "4. L " followed by the formatted resource text.
	 */
	public static String getTitleMin(Context context, int rStringLabel, String docLabel)
	{
		return getTitleMin(context, context.getString(rStringLabel), docLabel);
	}

	public static String getTitleMin(Context context, String label, String doctype)
	{
		// The doctype is the format argument of the resource string, so its wording and placement
		// come from the string resource.
		return label + " " + context.getString(2131755510, doctype);
	}

	public static String getTitleMin(Context context, int index, int rstringLabel, String doctype)
	{
		return getTitleMin(context, index, context.getString(rstringLabel), doctype);
	}

	public static String getTitleMin(Context context, int index, String label, String doctype)
	{
		return getTitleMin(context, index + ". " + label, doctype);
	}

	/**
	 * Clears the generated S140 workbook and every stored S140 layout key, then refreshes the
	 * screen. Each step runs only after the previous one succeeds.
	 */
	private void ResetS140()
	{
		FileExportUtils.ExportTarget tempFile = ExportPreference.GetFileS140Excel(mActivity);
		// When access is missing, the method stops here. The request code passed in makes
		// onRequestPermissionsResult call ResetS140 again once access is granted.
		if (!tempFile.hasWritePermission(mActivity, PERMISSION_RESET_S140))
		{
			return;
		}
		// existing file, then delete content
		if (tempFile.exists2(mActivity) && !tempFile.deleteContent(mActivity))
		{
			// A failed content delete aborts before any preference is touched, so the stored
			// layout keys still match the file that remains.
			ErrorReporter.showMessage(mContext, 2131755209);
			return;
		}

		// The permission release runs while KEY_prefExportS140ExcelFolderUri still holds its
		// value, before the editor below removes that key.
		this.releasePersistableUriPermissionDocument(KEY_prefExportS140ExcelFolderUri);

		// Removing the keys lets later reads fall back to their defaults. The list must name every
		// key that stores S140 column and row positions, or the stale value survives the reset.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.remove("prefExport140Hall0Col");
		editor.remove("prefExport140Hall1Col");
		editor.remove("prefExport140Hall2Col");

		editor.remove("prefExport140RowChairman");
		editor.remove("prefExport140RowCounselor1");
		editor.remove("prefExport140RowCounselor2");
		editor.remove("prefExport140RowPrayerO");
		editor.remove("prefExport140RowPrayerC");
		editor.remove("prefExport140RowTreasures");
		editor.remove("prefExport140RowGems");
		editor.remove("prefExport140RowBibleReading");
		editor.remove("prefExport140RowMinistry1");
		editor.remove("prefExport140RowMinistry2");
		editor.remove("prefExport140RowMinistry3");
		editor.remove("prefExport140RowMinistry4");

		editor.remove("prefExport140RowLiving1");
		editor.remove("prefExport140RowLiving2");
		editor.remove("prefExport140RowLiving3");
		editor.remove("prefExport140RowCongregationBS");

		editor.remove("prefExport140DateCol");
		editor.remove("prefExport140DateRow");
		editor.remove("prefExport140SepRow");
		editor.remove(KEY_prefExportS140ExcelFolderUri);
		editor.remove(KEY_prefExportS140ExcelFolder);
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background, so the summary refresh below already sees the removed keys.
		editor.apply();

		// Clears the templates folder and refreshes both workbook summaries.
		this.DeleteFolderAssetExport();

		// Reports the changed preferences to the backup mechanism so the reset is included in the
		// next backup.
		this.backupManagerDataChanged();

		ErrorReporter.showMessage(mContext, 2131755139);
	}

	/**
	 * Same sequence as ResetS140, applied to the S89x4 workbook, the S89 Excel folder and the
	 * prefExport89 layout keys.
	 */
	private void ResetS89()
	{
		FileExportUtils.ExportTarget fs89 = GetFileS89x4Excel(mActivity);
		if (!fs89.hasWritePermission(mActivity, PERMISSION_RESET_S89))
		{
			return;
		}
		// existing file, then delete content
		if (fs89.exists2(mActivity) && !fs89.deleteContent(mActivity))
		{
			ErrorReporter.showMessage(mContext, 2131755209);
			return;
		}

		// Released before the editor removes the same key, matching the order in ResetS140.
		this.releasePersistableUriPermissionDocument(ExportPreference.KEY_prefExportS89ExcelFolderUri);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

		// Column and row pairs for each field of the card, plus the separator position that
		// getSeparator reads when laying out four cards.
		editor.remove("prefExport89StudentCol");
		editor.remove("prefExport89StudentRow");
		editor.remove("prefExport89AssistantCol");
		editor.remove("prefExport89AssistantRow");
		editor.remove("prefExport89DateCol");
		editor.remove("prefExport89DateRow");
		editor.remove("prefExport89AssignmentCol");
		editor.remove("prefExport89AssignmentRow");

		editor.remove("prefExport89Hall0Col");
		editor.remove("prefExport89Hall0Row");
		editor.remove("prefExport89Hall1Col");
		editor.remove("prefExport89Hall1Row");
		editor.remove("prefExport89Hall2Col");
		editor.remove("prefExport89Hall2Row");

		editor.remove("prefExport89SepCol");
		editor.remove("prefExport89SepRow");

		editor.remove(KEY_prefExportS89ExcelFolderUri);
		editor.remove(KEY_prefExportS89ExcelFolder);
		editor.apply();

		this.DeleteFolderAssetExport();

		this.backupManagerDataChanged();

		ErrorReporter.showMessage(mContext, 2131755139);
	}

	/**
	 * The file summaries show the workbook title, while the folder summaries below show only the
	 * last segment of the stored location.
	 */
	private void SetSummaryExportS140ExcelFile()
	{
		prefExportS140Excel.setSummary(ExportPreference.GetFileS140Excel(mContext).getTitle(mContext));
	}

	private void SetSummaryExportS140ExcelFolder()
	{
		prefExportS140ExcelFolder.setSummary(ExportPreference.GetExportS140ExcelFolder(mContext).getLastSegment());
	}

	private void SetSummaryExportS89ExcelFilex4()
	{
		prefExportS89Excelx4.setSummary(ExportPreference.GetFileS89x4Excel(mContext).getTitle(mContext));
	}

	private void SetSummaryExportS89ExcelFolder()
	{
		prefExportS89ExcelFolder.setSummary(ExportPreference.GetExportS89ExcelFolder(mContext).getLastSegment());
	}

	private void SetSummaryExportS89PdfFolder()
	{
		prefExportS89Folder.setSummary(ExportPreference.GetExportS89PdfFolder(mContext).getLastSegment());
	}

	private void SetSummaryExportS99Folder()
	{
		prefExportS99Folder.setSummary(ExportPreference.GetExportS99Folder(mContext).getLastSegment());
	}

	/**
	 * Without a templates folder, the summary shows a fixed resource string instead of a location.
	 */
	private void SetSummaryExportTemplatesFolder()
	{
		if (PreferenceBase.HasFolderAsset(mContext))
		{
			FileExportUtils.ExportTarget fi = PreferenceBase.GetPrefFolderAsset(mContext);
			prefExportTemplatesFolder.setSummary(fi.getLastSegment());
		} else
		{
			prefExportTemplatesFolder.setSummary(2131755316);
		}
	}

	/**
	 * setSummaryOn is shown only while the box is checked. The off summary is set once in
	 * LoadPreferences.
	 */
	private void SetSummaryS89x1File()
	{
		FileExportUtils.ExportTarget tg = ExportPreference.GetS89x1File(mContext);
		prefS89x1.setSummaryOn(tg.getDisplayLocation(mContext));
	}

	private void SetSummaryS89x4File()
	{
		FileExportUtils.ExportTarget tg = ExportPreference.GetS89x4File(mContext);
		prefS89x4.setSummaryOn(tg.getDisplayLocation(mContext));
	}

	private void SetSummaryS99()
	{
		FileExportUtils.ExportTarget tg = ExportPreference.GetS99File(mContext);
		prefConfS99.setSummaryOn(tg.getDisplayLocation(mContext));
	}

	/**
	 * Both constructors call LoadPreferences after the base constructor, so every field is bound
	 * before the object is used.
	 */
	public ExportPreference(PreferenceActivity activity)
	{
		super(activity);
		this.LoadPreferences();
	}

	public ExportPreference(PreferenceFragment fragment)
	{
		super(fragment);
		this.LoadPreferences();
	}

	/**
	 * The base preferences are loaded first. Then each entry is found by key, its summary is
	 * filled and its listener attached. The dialogs and pickers run later, on the user's click.
	 */
	@Override
	protected void LoadPreferences()
	{
		super.LoadPreferences();

		prefExportTemplatesFolder = (PreferenceScreen) this.findPreference("prefExportTemplatesFolder");
		// When the templates folder is not mandatory, its entry is removed from the
		// "prefExportXls" group and no listener is attached.
		if (PreferenceBase.isFolderAssetMandatory())
		{
			this.SetSummaryExportTemplatesFolder();
			prefExportTemplatesFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					startActivityForFolderAsset();
					return true;
				}
			});
		} else
		{
			this.removePreference("prefExportXls", prefExportTemplatesFolder);
		}
		prefS89x1 = (CheckBoxPreference) this.findPreference(KEY_prefExportS89x1);
		// The off summary nests one resource string as the format argument of another.
		prefS89x1.setSummaryOff(mContext.getString(2131755857, mContext.getString(2131755517)));
		SetSummaryS89x1File();
		prefS89x1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object o)
			{
				// Returning false keeps the box unchecked while the picker is open. It becomes
				// checked only in saveS89x1File after a picked file is stored, so a cancelled
				// picker leaves it off.
				if (o.equals(Boolean.TRUE))
				{
					Intent intent = FileExportUtils.getPdfPickerIntent(mContext, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
					startActivityForResult(intent, GET_S89x1_FILE);
					return false;
				} else
				{
					// Unchecking gives up the held document permission and reports the change for
					// backup. Returning true lets the box turn off.
					releasePersistableUriPermissionDocument(KEY_prefExportS89x1Uri);
					backupManagerDataChanged();
				}
				return true;
			}
		});
		prefS89x4 = (CheckBoxPreference) this.findPreference(KEY_prefExportS89x4);
		// Unlike the other two checkboxes, the off summary comes from the base helper
		// getSummaryPdfOff.
		prefS89x4.setSummaryOff(PdfExportPreferences.getSummaryPdfOff(mContext, 2131755517));
		SetSummaryS89x4File();
		prefS89x4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object o)
			{
				if (o.equals(Boolean.TRUE))
				{
					// Same flow as the S89x1 checkbox: picking the file happens first, and the
					// check mark is set only by saveS89x4File.
					Intent intent = FileExportUtils.getPdfPickerIntent(mContext, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
					startActivityForResult(intent, GET_S89x4_FILE);
					return false;
				} else
				{
					releasePersistableUriPermissionDocument(KEY_prefExportS89x4Uri);
					backupManagerDataChanged();
				}
				return true;
			}
		});
		prefExportS89Folder = (PreferenceScreen) this.findPreference(KEY_prefExportS89Folder);
		SetSummaryExportS89PdfFolder();
		prefExportS89Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The folder picker gets both keys and the entry title. Its result returns under
				// GET_S89_FOLDER and is stored by saveS89PdfFolder.
				Intent intent = FileExportUtils.getOpenTreeIntent(mContext, KEY_prefExportS89FolderUri,
						KEY_prefExportS89Folder, (String) prefExportS89Folder.getTitle());
				startActivityForResult(intent, GET_S89_FOLDER);
				return true;
			}
		});
		// sc is reused for each sub-screen entry that only needs a click listener and no stored
		// field.
		PreferenceScreen sc = (PreferenceScreen) this.findPreference("prefExportS89Conf");
		sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// open values for pdf
				return ExportPreference.this.openPreference("PREFS_EXPORT_S89_PDF");
			}
		});
		prefExportS89ExcelFolder = (PreferenceScreen) this.findPreference(KEY_prefExportS89ExcelFolder);
		SetSummaryExportS89ExcelFolder();
		prefExportS89ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = FileExportUtils.getOpenTreeIntent(mContext, KEY_prefExportS89ExcelFolderUri,
						KEY_prefExportS89ExcelFolder, (String) prefExportS89ExcelFolder.getTitle());
				startActivityForResult(intent, GET_S89EXCEL_FOLDER);
				return true;
			}
		});
		prefExportS89Excelx4 = (PreferenceScreen) this.findPreference(KEY_prefExportS89Excelx4);
		SetSummaryExportS89ExcelFilex4();
		// The click opens the S89x4 workbook through openS89Excelx4, which may first have to
		// generate it.
		prefExportS89Excelx4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				openS89Excelx4();
				return true;
			}
		});

		sc = (PreferenceScreen) this.findPreference("prefExportS89ExcelConf");
		sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// open values for excel
				return ExportPreference.this.openPreference("PREFS_EXPORT_S89_EXCEL");
			}
		});
		// The reset runs only from the OK button. Cancel has a null listener, so it just dismisses
		// the dialog.
		sc = (PreferenceScreen) this.findPreference("prefExportS89ExcelReset");
		sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				(new AlertDialog.Builder(mContext))
						.setIcon(CommonHelper.getDialogIcon(mContext))
						.setTitle(2131755524)
						.setMessage(StringUtils.formatStrings(mContext, 2131755552, 2131755179))
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ExportPreference.this.ResetS89();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				return true;
			}
		});

		// The S99 checkbox follows the same picker pattern as the S89 checkboxes.
		prefConfS99 = (CheckBoxPreference) this.findPreference(KEY_prefExportS99);
		prefConfS99.setSummaryOff(mContext.getString(2131755857, mContext.getString(2131755525)));
		SetSummaryS99();
		prefConfS99.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue.equals(Boolean.TRUE))
				{
					Intent intent = FileExportUtils.getPdfPickerIntent(mContext, KEY_prefExportS99Uri, KEY_prefExportS99File);
					startActivityForResult(intent, GET_S99_FILE);
					return false;
				} else
				{
					releasePersistableUriPermissionDocument(KEY_prefExportS99Uri);
					backupManagerDataChanged();
					// Unlike the S89 checkboxes, unchecking S99 also deletes the stored file
					// setting.
					deleteSettings(KEY_prefExportS99File);
				}
				return true;
			}
		});
		prefExportS99Folder = (PreferenceScreen) this.findPreference(KEY_prefExportS99Folder);
		SetSummaryExportS99Folder();
		prefExportS99Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = FileExportUtils.getOpenTreeIntent(mContext, KEY_prefExportS99FolderUri,
						KEY_prefExportS99Folder, (String) prefExportS99Folder.getTitle());
				startActivityForResult(intent, GET_S99_FOLDER);
				return true;
			}
		});
		sc = (PreferenceScreen) this.findPreference("prefExportS99Conf");

		sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// open values for pdf
				return ExportPreference.this.openPreference("PREFS_EXPORT_S99");
			}
		});

		prefExportS140ExcelFolder = (PreferenceScreen) this.findPreference(KEY_prefExportS140ExcelFolder);
		SetSummaryExportS140ExcelFolder();
		// The result comes back under GET_S140EXCEL_FOLDER and is stored by saveS140ExcelFolder.
		prefExportS140ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = FileExportUtils.getOpenTreeIntent(mContext, KEY_prefExportS140ExcelFolderUri,
						KEY_prefExportS140ExcelFolder, (String) prefExportS140ExcelFolder.getTitle());
				startActivityForResult(intent, GET_S140EXCEL_FOLDER);
				return true;
			}
		});
		prefExportS140Excel = (PreferenceScreen) this.findPreference(KEY_prefExportS140Excel);
		SetSummaryExportS140ExcelFile();
		prefExportS140Excel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				openS140Excel();
				return true;
			}
		});
		// Same confirm-then-reset pattern as the S89 reset entry, but it calls ResetS140.
		sc = (PreferenceScreen) this.findPreference("prefExportS140ExcelReset");
		sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				(new AlertDialog.Builder(mContext))
						.setIcon(CommonHelper.getDialogIcon(mContext))
						.setTitle(2131755514)
						.setMessage(StringUtils.formatStrings(mContext, 2131755552, 2131755179))
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ExportPreference.this.ResetS140();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				return true;
			}
		});
	}

	/**
	 * The base class handles the result first. This class then handles only successful results
	 * with its own request codes, and every case returns right after its save.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);
		// Cancelled pickers fall through untouched, so a checkbox whose listener returned false
		// stays unchecked.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				switch (requestCode)
				{
					// templates folder chosen
					case 7642:
						// Both workbook summaries are refreshed as well, because their titles are
						// resolved inside the newly chosen folder.
						saveFolderAsset(resultData);
						this.SetSummaryExportTemplatesFolder();
						this.SetSummaryExportS89ExcelFilex4();
						this.SetSummaryExportS140ExcelFile();
						return;
					case GET_S89x1_FILE:
						saveS89x1File(resultData);
						return;
					case GET_S89x4_FILE:
						saveS89x4File(resultData);
						return;
					case GET_S89_FOLDER:
						saveS89PdfFolder(resultData);
						return;
					case GET_S89EXCEL_FOLDER:
						saveS89ExcelFolder(resultData);
						return;
					case GET_S140EXCEL_FOLDER:
						saveS140ExcelFolder(resultData);
						return;
					case GET_S99_FILE:
						saveS99File(resultData);
						return;
					case GET_S99_FOLDER:
						saveS99Folder(resultData);
						return;
				}
			} catch (Exception e)
			{
				// Any failure while saving a result is reported instead of being thrown back into
				// the activity.
				ErrorReporter.reportException(e, mActivity);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Nothing is re-run on a denial, so the open or reset that asked for access is simply
		// dropped.
		if (CommonHelper.isPermissionGranted(mActivity, requestCode, grantResults))
		{
			switch (requestCode)
			{
				case PERMISSION_OPEN_S140:
					this.openS140Excel();
					break;
				case PERMISSION_OPEN_S89x4:
					this.openS89Excelx4();
					break;
				case ExportPreference.PERMISSION_RESET_S140:
					this.ResetS140();
					break;
				case ExportPreference.PERMISSION_RESET_S89:
					this.ResetS89();
					break;
			}
		}
	}

	// copy S140.xlsx template into the asset folder and fill in the localized labels
	public static FileExportUtils.ExportTarget GetFileS140Excel(Activity activity, int PERMISSION_REQUEST_CODE)
	{
		// Returns the existing copy when there is one. Otherwise it copies the template, writes
		// localized labels into both sheets, and saves it. The result is the saved target on
		// success, a target with a null Uri when loading or saving fails, or the original missing
		// target when the copy yields no Uri.
		FileExportUtils.ExportTarget ftarg = ExportPreference.GetFileS140Excel(activity);
		if (ftarg.exists2(activity))
		{
			return ftarg;
		}
		// copy from assets folder
		Uri uri = FileExportUtils.exportAssetByName(activity, PreferenceBase.GetFolderAsset(activity), "S140.xlsx", PERMISSION_REQUEST_CODE);
		// A null Uri returns ftarg, which does not exist, so callers such as openS140Excel skip
		// viewing after their exists2 check.
		if (uri != null)
		{
			// adjust file
			try
			{
				StyleSheet book = new StyleSheet();
				if (book.loadFromUri(activity, uri))
				{
					// get default values
					ExportS140ExcelPreference.SettingsCard card = ExportS140ExcelPreference.GetSettingsCard(activity);

					// Page 2 takes the default branch and reuses the sheet found on page 1.
					// Because of this, the loop must start at page 1.
					StyleSheet.Sheet sheet = null;
					String concong = LocalCongregationPreference.getCongregationName(activity);
					// A blank congregation name is replaced by a resource string so the heading
					// cell is never blank.
					if (StringUtils.isBlank(concong))
					{
						concong = activity.getString(2131755507);
					}
					String chair = StringUtils.localizeText(activity, activity.getString(2131755572) +
							"/" + activity.getString(2131755439));
					String auch = activity.getString(2131755278) + "/" +
							activity.getString(2131755278);
					String prayer = StringUtils.localizeText(activity, activity.getString(2131755456) +
							"/" + activity.getString(2131755497));
					// With zero halls, column 10 is halved on both sheets below.
					int halls = LocalCongregationPreference.getHalls(activity);
					// page 1 and 3 start a new sheet, page 2 is the second card below the separator
					for (int page = 1; page <= 3; page++)
					{
						boolean first;
						int rowSep;
						// Page 1 uses sheet id 1 with offset 0, page 2 uses the same sheet offset
						// by card.rowSeparator, and page 3 uses sheet id 2 with offset 0. Example:
						// with rowSeparator 32, page 2 writes its section heading at row 35
						// instead of row 3.
						switch (page)
						{
							case 1:
								sheet = book.findSheetById(1);
								if (halls == 0)
								{
									// Example: a column width of 20 becomes 10.
									sheet.getColumn(10).setWidth(sheet.getColumn(10).getWidth() * 0.5F);
								}
								first = true;
								rowSep = 0;
								break;
							case 3:
								sheet = book.findSheetById(2);
								if (halls == 0)
								{
									sheet.getColumn(10).setWidth(sheet.getColumn(10).getWidth() * 0.5F);
								}
								first = true;
								rowSep = 0;
								break;
							default:
								rowSep = card.rowSeparator;
								first = false;
								break;
						}
						// adjustments
						if (first)
						{
							// update title
							sheet.setValueAt(10, 0, activity.getString(2131755512));
							// and heading
							sheet.setValueAt(1, 0, concong);
						}
						String parts = " | ";
						// Every position below is relative to rowSep, so the same block of writes
						// fills any card. Only the offset changes between pages.
						sheet.setValueAt(1, rowSep + 3, activity.getString(2131755185).toUpperCase() + parts +
								activity.getString(2131755516));
						sheet.setValueAt(10, rowSep + 3, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 4, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 5, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 7, activity.getString(2131755278));
						sheet.setValueAt(9, rowSep + 3, StringUtils.localizeRes(activity, 2131755607));
						sheet.setValueAt(9, rowSep + 4, StringUtils.localizeRes(activity, 2131755508));
						sheet.setValueAt(9, rowSep + 5, StringUtils.localizeRes(activity, 2131755509));
						sheet.setValueAt(9, rowSep + 7, StringUtils.localizeRes(activity, 2131755484));
						sheet.setValueAt(3, rowSep + 7, activity.getString(2131755513));
						sheet.setValueAt(3, rowSep + 8, getTitleMin(activity, 2131755511, "1"));
						sheet.setValueAt(1, rowSep + 10, activity.getString(2131755475).toUpperCase());
						sheet.setValueAt(3, rowSep + 11, getTitleMin(activity, 1,
								2131755515, "10"));
						sheet.setValueAt(3, rowSep + 12, getTitleMin(activity, 2,
								2131755422, "10"));
						sheet.setValueAt(3, rowSep + 13, getTitleMin(activity, 3,
								2131755526, "4"));
						sheet.setValueAt(6, rowSep + 10, activity.getString(2131755671));
						sheet.setValueAt(8, rowSep + 10, activity.getString(2131755669));
						sheet.setValueAt(10, rowSep + 10, activity.getString(2131755668));
						sheet.setValueAt(10, rowSep + 11, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 12, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 13, activity.getString(2131755278));
						sheet.setValueAt(6, rowSep + 13, activity.getString(2131755278));
						sheet.setValueAt(8, rowSep + 13, activity.getString(2131755278));
						sheet.setValueAt(5, rowSep + 13, StringUtils.localizeRes(activity, 2131755572));
						sheet.setValueAt(1, rowSep + 15, activity.getString(2131755474).toUpperCase());
						sheet.setValueAt(3, rowSep + 16, getTitleMin(activity, 4,
								2131755515, "X"));
						sheet.setValueAt(3, rowSep + 17, getTitleMin(activity, 5,
								2131755515, "X"));
						sheet.setValueAt(3, rowSep + 18, getTitleMin(activity, 6,
								2131755515, "X"));
						sheet.setValueAt(3, rowSep + 19, getTitleMin(activity, 7,
								2131755515, "X"));
						sheet.setValueAt(5, rowSep + 16, chair);
						sheet.setValueAt(5, rowSep + 17, chair);
						sheet.setValueAt(5, rowSep + 18, chair);
						sheet.setValueAt(5, rowSep + 19, chair);
						sheet.setValueAt(6, rowSep + 16, auch);
						sheet.setValueAt(6, rowSep + 17, auch);
						sheet.setValueAt(6, rowSep + 18, auch);
						sheet.setValueAt(6, rowSep + 19, auch);
						sheet.setValueAt(8, rowSep + 16, auch);
						sheet.setValueAt(8, rowSep + 17, auch);
						sheet.setValueAt(8, rowSep + 18, auch);
						sheet.setValueAt(8, rowSep + 19, auch);
						sheet.setValueAt(10, rowSep + 16, auch);
						sheet.setValueAt(10, rowSep + 17, auch);
						sheet.setValueAt(10, rowSep + 18, auch);
						sheet.setValueAt(10, rowSep + 19, auch);
						sheet.setValueAt(1, rowSep + 21, activity.getString(2131755473).toUpperCase());
						sheet.setValueAt(3, rowSep + 22, activity.getString(2131755513));
						sheet.setValueAt(3, rowSep + 23, getTitleMin(activity, 8,
								2131755515, "XX"));
						sheet.setValueAt(3, rowSep + 24, getTitleMin(activity, 9,
								2131755515, "XX"));
						sheet.setValueAt(3, rowSep + 25, getTitleMin(activity, 10,
								2131755515, "XX"));
						sheet.setValueAt(3, rowSep + 26, getTitleMin(activity, 11,
								2131755420, "30"));
						sheet.setValueAt(3, rowSep + 27, getTitleMin(activity, 2131755506, "3"));
						sheet.setValueAt(3, rowSep + 28, getTitleMin(activity, 2131755515, "30"));
						sheet.setValueAt(3, rowSep + 29, activity.getString(2131755513));
						sheet.setValueAt(10, rowSep + 23, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 24, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 25, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 26, auch);
						sheet.setValueAt(9, rowSep + 26, prayer);
						sheet.setValueAt(10, rowSep + 28, activity.getString(2131755278));
						sheet.setValueAt(10, rowSep + 29, activity.getString(2131755278));
						sheet.setValueAt(9, rowSep + 29, StringUtils.localizeRes(activity, 2131755484));
						int r = rowSep + 29;
						// The row at offset 29 of each card is marked hidden once its labels are
						// written.
						sheet.getOrCreateRow(r).hidden = 1;

						// The workbook is saved only once, after page 3 has filled the second
						// sheet.
						if (page >= 3)
						{
							// save and return
							if (book.saveToUri(activity, uri))
							{
								return new FileExportUtils.ExportTarget(uri);
							}
							// A failed save leaves the loop and falls through to the cleanup
							// below.
							break;
						}
					}
				}

			} catch (Error e)
			{
				ErrorReporter.reportError(e, activity);
			} catch (Exception e)
			{
				ErrorReporter.reportException(e, activity);
			}
			// Any failure path deletes the partial copy, so the next call starts over from the
			// template instead of finding a half-filled file.
			FileExportUtils.deleteTarget(activity, ftarg);
			return new FileExportUtils.ExportTarget((Uri) null);
		}
		return ftarg;
	}

	// copy S89x4.xlsx template into the asset folder and fill in the localized labels
	public static FileExportUtils.ExportTarget GetFileS89x4Excel(Activity activity, int PERMISSION_REQUEST_CODE)
	{
		// Same flow as the S140 generator, but all four cards are filled on one sheet and saved
		// once.
		FileExportUtils.ExportTarget ftarg = ExportPreference.GetFileS89x4Excel(activity);
		if (ftarg.exists2(activity))
		{
			return ftarg;
		}
		// copy from assets folder
		Uri uri = FileExportUtils.exportAssetByName(activity, PreferenceBase.GetFolderAsset(activity), "S89x4.xlsx", PERMISSION_REQUEST_CODE);
		if (uri != null)
		{
			try
			{
				StyleSheet book = new StyleSheet();
				if (book.loadFromUri(activity, uri))
				{
					// get default values
					ExportS89ExcelPreference.SettingsCard.Position separator = ExportS89ExcelPreference.getSeparator(activity);

					// four cards on one sheet: top left, top right, bottom left, bottom right
					for (int page = 0; page < 4; page++)
					{
						// Page 0 is the card at (0,0), page 1 is offset by separator.Col, page 2
						// by separator.Row, and page 3 by both. Example: with Col 5 and Row 22,
						// the last card's heading goes to (5,22) and its footer to (5,42).
						int cs = 0;
						int rs = 0;
						switch (page + 1)
						{
							case 2:
								cs = separator.Col;
								break;
							case 3:
								rs = separator.Row;
								break;
							case 4:
								cs = separator.Col;
								rs = separator.Row;
								break;
						}
						// The same sheet is looked up on each pass; only cs and rs move the writes
						// between the four cards.
						StyleSheet.Sheet sheet = book.findSheetById(1);
						sheet.setValueAt(cs, rs, activity.getString(2131755518));
						sheet.setValueAt(cs, rs + 1, StringUtils.localizeRes(activity, 2131755278));
						sheet.setValueAt(cs, rs + 2, StringUtils.localizeRes(activity, 2131755439));
						sheet.setValueAt(cs, rs + 3, StringUtils.localizeRes(activity, 2131755185));
						sheet.setValueAt(cs, rs + 4, StringUtils.localizeRes(activity, 2131755292));
						sheet.setValueAt(cs, rs + 13, activity.getString(2131755581));
						sheet.setValueAt(cs + 3, rs + 14, activity.getString(2131755668));
						sheet.setValueAt(cs + 3, rs + 16, activity.getString(2131755669));
						sheet.setValueAt(cs + 3, rs + 18, activity.getString(2131755671));
						String parts = " ";
						sheet.setValueAt(cs, rs + 20, activity.getString(2131755519) + parts +
								activity.getString(2131755520) + parts + activity.getString(2131755521));
					}
					// save and return
					if (book.saveToUri(activity, uri))
					{
						return new FileExportUtils.ExportTarget(uri);
					}
				}

			} catch (Error e)
			{
				ErrorReporter.reportError(e, activity);
			} catch (Exception e)
			{
				ErrorReporter.reportException(e, activity);
			}
			// Loading or saving failures end here: the partial copy is removed and a target with a
			// null Uri is returned.
			FileExportUtils.deleteTarget(activity, ftarg);
			return new FileExportUtils.ExportTarget((Uri) null);
		}
		return ftarg;
	}

	/**
	 * Opens the S140 workbook, generating it first when it does not exist yet.
	 */
	private void openS140Excel()
	{
		try
		{
			// When DefineFolderAsset returns true, opening stops here.
			if (DefineFolderAsset()) return;
			// PERMISSION_OPEN_S140 is the code that makes onRequestPermissionsResult call this
			// method again after access is granted.
			FileExportUtils.ExportTarget fi = GetFileS140Excel(mActivity, PERMISSION_OPEN_S140);
			if (fi.exists2(mContext))
			{
				FileExportUtils.viewXls(fi.getUriOrProviderUri(mContext), mActivity, (String) prefExportS140Excel.getTitle());
				// The summary is refreshed because the file may have just been created.
				this.SetSummaryExportS140ExcelFile();
			}
		} catch (Exception e)
		{
			ErrorReporter.reportException(e, mActivity);
		}
	}

	private void openS89Excelx4()
	{
		try
		{
			// Same flow as openS140Excel, using PERMISSION_OPEN_S89x4 and the S89x4 workbook.
			if (DefineFolderAsset()) return;
			FileExportUtils.ExportTarget fi = GetFileS89x4Excel(mActivity, PERMISSION_OPEN_S89x4);
			if (fi.exists2(mContext))
			{
				FileExportUtils.viewXls(fi.getUriOrProviderUri(mContext), mActivity, (String) prefExportS89Excelx4.getTitle());
				this.SetSummaryExportS89ExcelFilex4();
			}
		} catch (Exception e)
		{
			ErrorReporter.reportException(e, mActivity);
		}
	}

	private void saveS140ExcelFolder(Intent resultData)
	{
		// The base method stores the picked folder under both keys. The summary is then refreshed
		// from what was stored.
		saveSettingsFolderWrite(resultData, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);
		this.SetSummaryExportS140ExcelFolder();
	}

	private void saveS89ExcelFolder(Intent resultData)
	{
		saveSettingsFolderWrite(resultData, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
		this.SetSummaryExportS89ExcelFolder();
	}

	private void saveS89PdfFolder(Intent resultData)
	{
		saveSettingsFolderWrite(resultData, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
		this.SetSummaryExportS89PdfFolder();
	}

	private void saveS89x1File(Intent resultData)
	{
		// The summary and check mark change only when the base save reports success, so a failed
		// save leaves the box unchecked.
		if (saveSettingsFilePDF(resultData, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File))
		{
			this.SetSummaryS89x1File();
			// setChecked stores true without calling the change listener, so this does not reopen
			// the picker.
			prefS89x1.setChecked(true);
		}
	}

	private void saveS89x4File(Intent resultData)
	{
		if (saveSettingsFilePDF(resultData, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File))
		{
			this.SetSummaryS89x4File();
			prefS89x4.setChecked(true);
		}
	}

	private void saveS99File(Intent resultData)
	{
		if (saveSettingsFilePDF(resultData, KEY_prefExportS99Uri, KEY_prefExportS99File))
		{
			// Mirrors saveS89x1File for the S99 checkbox.
			this.SetSummaryS99();
			prefConfS99.setChecked(true);
		}
	}

	private void saveS99Folder(Intent resultData)
	{
		// Same pattern as the other folder saves, using the S99 key pair.
		saveSettingsFolderWrite(resultData, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
		this.SetSummaryExportS99Folder();
	}
}
