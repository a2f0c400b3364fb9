/*
 * Builds the language and date settings screen and exports the app's strings to a spreadsheet for
 * translators. LoadPreferences runs from each constructor: it fills the list preferences, wires
 * their change listeners and removes date items that the resources or the OS level don't support.
 * The static getters read the stored date choices from the default SharedPreferences, so other
 * code can format dates without this screen. Choosing a translation source opens a target-language
 * dialog. The chosen pair is kept in two fields that survive instance state, and a background
 * thread writes an XLSX file with the source text, existing translation, notes and helper
 * formulas, then shares it.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.AbsListView;

import app.export.FileExportUtils;

import com.service.common.CommonHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.ErrorReporter;
import util.StringUtils;

import core.AppApplication;

import xlsx.StyleSheet;

public class LanguagePreference extends PreferenceBase {

    /**
     * Key of the app language list preference; the stored value is one of the entry values
     * supplied by the application object.
     */
    public static final String KeyPrefConflanguage = "prefConflanguage";

    // Date
    private static final String KeyPrefDateFormat = "prefDateFormat";
    /**
     * Holds a Calendar day constant as a string, either Calendar.SUNDAY or Calendar.MONDAY.
     */
    private static final String KeyPrefDateFirstDay = "prefDateFirstDay";

    /**
     * Stored values of the date format list. Besides selecting a fixed order in
     * getDateFormatOrder, getDateFormatPattern parses them as indexes into getEntriesPattern, so
     * "1" to "3" must stay aligned with that array's positions.
     */
    private static final String DateFormatSystem = "0";
    private static final String DateFormatDDMMYYYY = "1";
    private static final String DateFormatYYYYMMDD = "2";
    private static final String DateFormatMMDDYYYY = "3";

    // Other (ISO 639-1)
    private final String Other_ISO = "Other (ISO 639-1)";
    /**
     * Code reported by getLanguage and getLanguageName when the last target position is chosen; no
     * target strings are loaded for it.
     */
    private final String Other = "Other";

    /**
     * Bundle keys for the pending export's source code and target position.
     */
    private static final String KEY_TranslateFrom = "TranslateFrom";
    private static final String KEY_TranslateTo = "TranslateTo";

    public LanguagePreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    public LanguagePreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    /**
     * Shows the label of the entry matching value, falling back to the first entry when the value
     * is unknown or null (index -1). The length check skips the summary if the list has no
     * entries.
     */
    private static void setSummaryPrefDateFirstDay(String value, ListPreference listPreference) {
        int index = listPreference.findIndexOfValue(value);
        if (index < 0) index = 0;
        if (index < listPreference.getEntries().length) listPreference.setSummary(listPreference.getEntries()[index]);
    }

    private void setSummaryPrefDateFirstDay(String value) {
        setSummaryPrefDateFirstDay(value, prefDateFirstDay);
    }

    /**
     * Reuses the generic summary helper; the name only reflects where it was first used.
     */
    private void setSummaryPrefDateFormat(String value) {
        setSummaryPrefDateFirstDay(value, prefDateFormat);
    }

    private void setSummaryPrefDateFirstDay() {
        setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
    }

    private void setSummaryPrefDateFormat() {
        setSummaryPrefDateFormat(prefDateFormat.getValue());
    }

    private static CharSequence[] getEntriesFirstDay(Context context) {
        return new CharSequence[]{context.getString(R.string.firstDaySunday), context.getString(R.string.firstDayMonday)};
    }

    /**
     * Labels come from localized, upper-cased day, month and year words, so entry 1 reads
     * DAY/MONTH/YEAR in the current language. Positions match the DateFormat* values set in
     * LoadPrefDateFormatEntries.
     */
    private static CharSequence[] getEntriesDialog(Context context) {
        CharSequence[] entries = new CharSequence[4];
        entries[0] = context.getString(R.string.systemDefault);

        String D = context.getString(R.string.day).toUpperCase(); // dia
        String M = context.getString(R.string.month).toUpperCase(); // Mes
        String A = context.getString(R.string.year).toUpperCase(); // Ano

        entries[1] = D + "/" + M + "/" + A;
        entries[2] = A + "/" + M + "/" + D;
        entries[3] = M + "/" + D + "/" + A;

        return entries;
    }

    /**
     * Fixed-letter twins of getEntriesDialog, used only to derive a SimpleDateFormat-style
     * pattern; position 0 is never turned into a pattern.
     */
    private static CharSequence[] getEntriesPattern(Context context) {
        CharSequence[] entries = new CharSequence[4];
        entries[0] = context.getString(R.string.systemDefault);
        entries[1] = "DD/MM/YYYY";
        entries[2] = "YYYY/MM/DD";
        entries[3] = "MM/DD/YYYY";
        return entries;
    }

    private void LoadPrefDateFormatEntries() {
        prefDateFormat.setEntries(getEntriesDialog(mContext));
        CharSequence[] entryValues = { DateFormatSystem, DateFormatDDMMYYYY, DateFormatYYYYMMDD, DateFormatMMDDYYYY };
        prefDateFormat.setEntryValues(entryValues);
    }

    private void LoadPrefDateFirstDayEntries() {
        prefDateFirstDay.setEntries(getEntriesFirstDay(mContext));
        // Values are the Calendar constants as strings, so getFirstDayOfWeek can parse them
        // straight back to day numbers.
        CharSequence[] entryValues = { String.valueOf(Calendar.SUNDAY), String.valueOf(Calendar.MONDAY) };
        prefDateFirstDay.setEntryValues(entryValues);
    }

    /**
     * Set only when the date category is shown; prefDateFirstDay is used only when the first-day
     * option is also available.
     */
    private ListPreference prefDateFormat, prefDateFirstDay;

    private void LoadPreferences() {
        AppApplication app = (AppApplication) mContext.getApplicationContext();

        final ListPreference prefLanguage = (ListPreference) findPreference(KeyPrefConflanguage);
        prefLanguage.setEntries(app.getLanguageEntries());
        prefLanguage.setEntryValues(app.getLanguageEntryValues());
        // A stored value that isn't among the current entries leaves getEntry null, so the first
        // language is selected to keep the summary non-empty.
        if (prefLanguage.getEntry() == null) prefLanguage.setValueIndex(0);
        prefLanguage.setSummary(prefLanguage.getEntry());
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Flags the backup before recreating the activity so the new language is saved and
                // the screen is rebuilt in that locale.
                backupManagerDataChanged();
                restartActivity();
                return true;
            }
        });

        // A boolean resource decides whether the whole "prefDate" category stays; without it, both
        // date preferences are removed and their fields stay null.
        if (mContext.getResources().getBoolean(R.bool.showDatePreferences)) {
            prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
            LoadPrefDateFormatEntries();
            setSummaryPrefDateFormat();
            prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setSummaryPrefDateFormat((String) newValue);
                    backupManagerDataChanged();
                    return true;
                }
            });

            prefDateFirstDay = (ListPreference) findPreference(KeyPrefDateFirstDay);
            // The first-day option is offered only from Lollipop on; otherwise it is removed from
            // its category and gets no entries or listener.
            if (FirstDayOfWeekAvailable()) {
                LoadPrefDateFirstDayEntries();
                setSummaryPrefDateFirstDay();
                prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        setSummaryPrefDateFirstDay((String) newValue);
                        backupManagerDataChanged();
                        return true;
                    }
                });
            } else {
                PreferenceCategory pref_Category_z_Date = (PreferenceCategory) findPreference("prefDate");
                pref_Category_z_Date.removePreference(prefDateFirstDay);
            }

        } else {
            PreferenceCategory pref_Category_z_Date = (PreferenceCategory) findPreference("prefDate");
            removePreference(pref_Category_z_Date);
        }

        // This list serves only as a trigger for the export dialog. Its value is cleared on every
        // load, so no earlier pick appears selected.
        final ListPreference prefLanguageTranslate = (ListPreference) findPreference("prefLanguageTranslate");
        prefLanguageTranslate.setEntries(R.array.array_languageNames_new);
        prefLanguageTranslate.setEntryValues(R.array.array_languageCodes_new);
        prefLanguageTranslate.setValue(null);
        prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // From is a language code taken from array_languageCodes_new, and its display name
                // is found again by index for the dialog title.
                final String From = (String) newValue;
                String[] To = mContext.getResources().getStringArray(R.array.array_languageNames_new);
                // Drops the first name and appends Other_ISO, so dialog position i shows names[i +
                // 1]. With five names, the dialog lists names 1 to 4 and then Other_ISO, and
                // Other_ISO is preselected.
                for (int f = 0; f < To.length - 1; f++) To[f] = To[f + 1];
                To[To.length - 1] = Other_ISO;
                new AlertDialog.Builder(mContext).setTitle(
                        mContext.getString(R.string.translateFrom, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(From)]))
                        .setSingleChoiceItems(To, To.length - 1, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AbsListView lw = ((AlertDialog) dialog).getListView();
                        exportTranslationFrom = From;
                        // The checked position is stored as is; getLanguage and getLanguageName
                        // add one when mapping it back to the code and name arrays.
                        exportTranslationTo = lw.getCheckedItemPosition();

                        ExportExcelTranslation();
                    }
                }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });
    }

    /**
     * Gates the first-day preference on API 21 or later; other classes can call it to know whether
     * a stored first day applies.
     */
    public static boolean FirstDayOfWeekAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns a Calendar day number from 1 to 7. A missing, empty or non-numeric value falls back
     * to Monday, as does a parsed number outside that range, such as 9.
     */
    public static int getFirstDayOfWeek(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String CalendarValue = sharedPreferences.getString(KeyPrefDateFirstDay, "");
        int value = CommonHelper.parseIntOrDefault(CalendarValue, Calendar.MONDAY);
        if (value < 1 || value > 7) value = Calendar.MONDAY;
        return value;
    }

    /**
     * Returns the order of day, month and year as 'd', 'M' and 'y' characters. The system value,
     * an empty value or any unknown value defers to the platform's order for the current locale.
     */
    public static char[] getDateFormatOrder(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String DateFormatValue = sharedPreferences.getString(KeyPrefDateFormat, DateFormatSystem);
        char[] dateFormatOrder;

        if (StringUtils.isEmpty(DateFormatValue) || DateFormatValue.equals(DateFormatSystem))
            dateFormatOrder = DateFormat.getDateFormatOrder(context);
        else {
            switch (DateFormatValue) {
                case DateFormatDDMMYYYY:
                    dateFormatOrder = new char[]{'d', 'M', 'y'};
                    break;
                case DateFormatYYYYMMDD:
                    dateFormatOrder = new char[]{'y', 'M', 'd'};
                    break;
                case DateFormatMMDDYYYY:
                    dateFormatOrder = new char[]{'M', 'd', 'y'};
                    break;
                default:
                    dateFormatOrder = DateFormat.getDateFormatOrder(context);
                    break;
            }
        }
        return dateFormatOrder;
    }

    /**
     * Returns null when the system format is chosen, which tells callers to use the locale
     * default. Otherwise it converts the stored entry, so "2" picks "YYYY/MM/DD" and becomes
     * "yyyy/MM/dd".
     */
    public static String getDateFormatPattern(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String DateFormatValue = sharedPreferences.getString(KeyPrefDateFormat, DateFormatSystem);

        if (StringUtils.isEmpty(DateFormatValue) || DateFormatValue.equals(DateFormatSystem)) return null;

        CharSequence[] entries = getEntriesPattern(context);
        // An unparsable value becomes 0, which gives "System default", a text without Y or D runs.
        int index = CommonHelper.parseIntOrZero(DateFormatValue);
        if (index < entries.length) {
            return entries[index].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
        }

        return null;
    }

    /**
     * Selection for the pending export. It is set by the dialog and restored from instance state,
     * so a permission callback that arrives after recreation can rerun the same export.
     */
    private String exportTranslationFrom;
    private int exportTranslationTo;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TranslateFrom, exportTranslationFrom);
        outState.putInt(KEY_TranslateTo, exportTranslationTo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        exportTranslationFrom = savedInstanceState.getString(KEY_TranslateFrom);
        exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
    }

    /**
     * After write access is granted for either request code, the export restarts with the saved
     * selection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = CommonHelper.isPermissionGranted(mActivity, requestCode, grantResults);
        if (granted) {
            if (requestCode == 8501 || requestCode == 8502) {
                ExportExcelTranslation();
            }
        } else {
            switch (requestCode) {
                case 8502: {
                    ExportExcelTranslation();
                }
            }
        }
    }

    /**
     * The last dialog position is the Other entry. This assumes the code and name arrays have the
     * same length.
     */
    private boolean isOtherLanguage(int index) {
        return index == mContext.getResources().getStringArray(R.array.array_languageCodes_new).length - 1;// "Other"
    }

    /**
     * Maps a dialog position to a language code by skipping the first array element, which the
     * dialog dropped.
     */
    private String getLanguage(int index) {
        return isOtherLanguage(index) ? Other : mContext.getResources().getStringArray(R.array.array_languageCodes_new)[index + 1];
    }

    private String getLanguageName(int index) {
        return isOtherLanguage(index) ? Other : mContext.getResources().getStringArray(R.array.array_languageNames_new)[index + 1];
    }

    /**
     * The export runs on a plain thread, so the file work never blocks the UI thread.
     */
    private void ExportExcelTranslation() {
        Activity activity = mActivity;
        Runnable runnable = GetRunnableExport(activity, exportTranslationFrom, exportTranslationTo);
        new Thread(runnable).start();
    }

    /**
     * The request code passed to hasWritePermission is one of those handled in
     * onRequestPermissionsResult. When that call returns false, nothing is exported in this run.
     */
    private Runnable GetRunnableExport(final Activity mActivity, final String From, final int To) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    FileExportUtils.ExportTarget exportFolder = FileExportUtils.getExportXlsFolder(mActivity);
                    if (exportFolder.hasWritePermission(mActivity, 8501)) {
                        ErrorReporter.showToast(mContext, R.string.exportInProgress);
                        String subject = mActivity.getString(R.string.exportSubject);
                        Uri uri = ExportResourcesToXLSX(mActivity, From, To, exportFolder);
                        // A null uri means ExportResourcesToXLSX failed and already logged the
                        // failure, so nothing is shared.
                        if (uri != null)
                            FileExportUtils.shareXlsxSimple(FileExportUtils.ExportMode.Export, uri, mActivity, subject, getLanguageName(To), 0, R.drawable.exporticon);
                    }
                } catch (Error e) {
                    ErrorReporter.logError(e, mActivity);
                } catch (Exception e) {
                    ErrorReporter.logException(e, mActivity);
                }
            }
        };
    }

    /**
     * One spreadsheet row. Quantity marks the kind: -1 is an item of a string array (Index is the
     * position), 0 is a plain string, and a positive value is a plural form for that count.
     */
    private static class ResourceItem {
        public int Id;
        public String Key;
        public String ValueFrom, ValueTo;

        public int Quantity, Index;

        public String Obs;

        private String GetStringRes(String str) {
            return str.replace("\n", "\\n");
        }

        /**
         * Escapes newlines like the source text does, and blanks a translation identical to the
         * source so untranslated entries show as empty cells.
         */
        public void setValueTo(String value) {
            ValueTo = GetStringRes(value);
            if (ValueTo.equals(ValueFrom)) ValueTo = "";
        }

        public ResourceItem(int id, String key, String[] value, int index) {
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(value[index]);
            Index = index;

            Quantity = -1;
        }

        public ResourceItem(int id, String key, String value, int quantity) {
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(value);
            Quantity = quantity;

            Index = -1;

            // Notes which plural form the row holds: "=1" for one, ">1" for any other count.
            if (quantity == 1) Obs = "=1";
            else Obs = ">1";
        }

        /**
         * Builds the translator note. For key "x_plural" with value "%d items", the builder holds
         * "plural; %d is a numeric parameter; ". Only the first matching suffix is noted, but
         * every placeholder hint is added.
         */
        public ResourceItem(int id, String key, String value) {
            Id = id;
            Key = key;
            ValueFrom = GetStringRes(value);
            Quantity = 0;
            Index = -1;

            StringBuilder sb = new StringBuilder();
            if (key.endsWith("_plural")) sb.append("plural; ");
            else if (key.endsWith("_short")) sb.append("if too long, use shorter word; ");
            else if (key.endsWith("_abrev")) sb.append("abbreviated; ");
            else if (key.endsWith("_feminine")) sb.append("feminine; ");
            else if (key.equals("com_alphabet")) sb.append("The alphabet, for indexing purpose; ");

            if (ValueFrom.contains("\\n")) sb.append("\\n is a break line; ");
            if (ValueFrom.contains("%d")) sb.append("%d is a numeric parameter; ");
            if (ValueFrom.contains("%s")) sb.append("%s is a parameter; ");

            // Wraps the hints in parentheses and drops the trailing "; ", which gives "(plural; %d
            // is a numeric parameter)". Obs stays null when no hint applies.
            if (sb.length() > 0) {
                sb.insert(0, '(');
                Obs = sb.substring(0, sb.length() - 2).concat(")");
            }
        }
    }

    /**
     * Returns the saved file's Uri, or null on any exception after logging the last key and id
     * read, which identifies the string that failed to load.
     */
    private Uri ExportResourcesToXLSX(Activity mActivity, String sourceLanguage, int targetLanguageIndex, FileExportUtils.ExportTarget mExportFolder) {
        int Id = 0;
        String Key = null;
        try {
            AppApplication app = (AppApplication) mContext.getApplicationContext();
            Resources res;
            Configuration configuration = new Configuration();

            // Strings are read from a separate Resources built for each language, so the app's
            // shared Resources are left untouched. The finally block reapplies the saved language.
            configuration.locale = CommonHelper.parseLocale(sourceLanguage);
            res = mContext.createConfigurationContext(configuration).getResources();

            // Only string fields whose names pass translateResource are exported, each read in the
            // source locale and built as a plain string item.
            java.util.List<ResourceItem> array = new ArrayList<ResourceItem>();
            for (final Field f : app.getStringIdFields()) {
                Key = f.getName();
                if (translateResource(Key)) {
                    Id = f.getInt(R.string.class);
                    array.add(new ResourceItem(Id, Key, res.getString(Id)));
                }
            }

            // For the Other target, no second locale is loaded, so every ValueTo stays null and
            // the header uses the source resources.
            String LanguageTo = getLanguage(targetLanguageIndex);
            if (!isOtherLanguage(targetLanguageIndex)) {
                configuration = new Configuration();
                configuration.locale = CommonHelper.parseLocale(LanguageTo);
                res = mContext.createConfigurationContext(configuration).getResources();
                for (ResourceItem resourceItem : array) {
                    // Dispatches on the item kind set by the constructors; every item built above
                    // has Quantity 0, so getString is the branch taken here.
                    if (resourceItem.Quantity == -1)
                        resourceItem.setValueTo(res.getStringArray(resourceItem.Id)[resourceItem.Index]);
                    else if (resourceItem.Quantity != 0)
                        resourceItem.setValueTo(res.getQuantityString(resourceItem.Id, resourceItem.Quantity));
                    else resourceItem.setValueTo(res.getString(resourceItem.Id));
                }
            }

            StyleSheet workbook = new StyleSheet();
            StyleSheet.Sheet sheet = workbook.addSheet("Strings");

            StyleSheet.CellXf cellStyle = workbook.createDefaultCellXf();
            cellStyle.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Automatic);
            cellStyle.alignment.wrapText = 1;

            StyleSheet.Font font = workbook.createFont();
            font.bold = true;
            font.color = new StyleSheet.Color(StyleSheet.Color.ColorName.Red);
            StyleSheet.CellXf cellHighLightStyle = workbook.createXf(font);
            cellHighLightStyle.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Center);

            font = workbook.createFont();
            cellHighLightStyle.font = font;
            font.bold = true;
            font.color = new StyleSheet.Color(StyleSheet.Color.ColorName.Red);

            // Chave
            final StyleSheet.Sheet.Column column = sheet.insertColumn(0, 0);
            // Column 0 holds the key, and the G formula reads it, so it stays in the file while
            // hidden.
            column.hidden = 1;

            // Texto original
            sheet.insertColumn(1, 32).style(cellStyle);

            // Texto traduzido
            sheet.insertColumn(2, 32).style(cellStyle);

            // Obs
            sheet.insertColumn(3, 32).style(cellStyle);

            // Original String
            sheet.insertColumn(4, 0).hidden = 1;

            // Changes
            StyleSheet.Sheet.Column column5 = sheet.insertColumn(5, 0);
            // Column F flags edited rows and stays hidden, with red bold text.
            column5.hidden = 1;
            column5.style(cellHighLightStyle);

            // Column G holds a ready-made resource line for each translated row.
            StyleSheet.Sheet.Column Key_String = sheet.insertColumn(6, 0);
            Key_String.hidden = 1;

            font = workbook.createFont();
            font.bold = true;

            StyleSheet.Border border = workbook.addBorder();
            border.bottom.style = StyleSheet.BorderPr.BorderStyle.thin;

            StyleSheet.CellXf cellXf = workbook.createXf(font);
            cellXf.border = border;

            // Observations heading comes from res, which holds target-language resources unless
            // the target is Other.
            StyleSheet.Sheet.Row rowHeader = sheet.addRow();
            rowHeader.setString(0, "Key").applyStyle(cellXf);
            rowHeader.setString(1, sourceLanguage).applyStyle(cellXf);
            rowHeader.setString(2, LanguageTo).applyStyle(cellXf);
            rowHeader.setString(3, res.getString(R.string.observations)).applyStyle(cellXf);
            rowHeader.setString(4, "Original String").applyStyle(cellXf);
            rowHeader.setString(5, "Changes").applyStyle(cellXf);
            rowHeader.setString(6, "Key String").applyStyle(cellXf);
            rowHeader.setString(7, "to submit, please send to translations@mail.example");

            // Column E holds a hidden copy of the exported translation, so the F formula can
            // detect cells the translator changed.
            for (ResourceItem resourceItem : array) {
                final StyleSheet.Sheet.Row row = sheet.addRow();
                row.setString(0, resourceItem.Key);

                row.setString(1, resourceItem.ValueFrom).applyStyle(cellStyle);
                row.setString(2, resourceItem.ValueTo).applyStyle(cellStyle);
                row.setString(3, resourceItem.Obs).applyStyle(cellStyle);

                // Original String Hidden
                row.setString(4, resourceItem.ValueTo);

                // The row number is put into the A, C and E references. The F formula shows "X"
                // when column C no longer exactly matches column E.
                String rowIndex = String.valueOf(row.rowNumber);

                // Change Status
                row.setFormula(5, "IF(EXACT(C" + rowIndex + ",E" + rowIndex + "), \"\", \"X\")").applyStyle(cellHighLightStyle);
                // When C is non-empty, this yields a string resource line whose name comes from
                // column A and whose text comes from column C.
                row.setFormula(6, "IF(C" + rowIndex + "=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A" + rowIndex + ", \"\"\">\", C" + rowIndex + ", \"</string>\"))");
            }

            final StyleSheet.Sheet.Row footer = sheet.addRow();
            footer.setString(7, "to submit, please send to translations@mail.example");

            // Adds an empty row five rows below the footer.
            sheet.insertRow(footer.rowNumber + 5);

            // Example: source "en" and target "pt" give "Strings_from_en_to_pt"; the extension is
            // left to saveSheetAs.
            String fileName = "Strings_from_".concat(sourceLanguage).concat("_").concat("to_").concat(LanguageTo);
            return mExportFolder.saveSheetAs(mActivity, workbook, fileName);
        } catch (Exception e) {
            Log.e("Error", "Key=" + Key);
            Log.e("Error", "Id=" + Id);
            ErrorReporter.logException(e, mActivity);
            return null;
        } finally {
            CommonHelper.applySavedLanguage(mActivity);
        }
    }

    /**
     * Key prefixes select which string resources go into the spreadsheet. Keys with any other
     * prefix are skipped.
     */
    private boolean translateResource(String Key) {
        //noinspection RedundantIfStatement
        if (Key.startsWith("com_") || Key.startsWith("loc_") || Key.startsWith("pdf_")
                || Key.startsWith("gps_") || Key.startsWith("scan_") || Key.startsWith("scan_com_")
                || Key.startsWith("bil_") || Key.startsWith("ads_") || Key.startsWith("pub_")
                || Key.startsWith("rpt_")) return true;
        return false;
    }
}
