/*
 * Wraps whichever PreferenceActivity or PreferenceFragment the constructor receives and sends
 * screen edits, lookups and activity launches to that host. mContext and mActivity both point at
 * the host activity. Settings go to the default SharedPreferences, and writes made through the
 * instance helpers tell the backup manager, when one exists, that data changed. On Android R and
 * later a user-picked "asset" folder is kept as a tree URI with persistable permissions; the
 * downloads target is used when none is set. Static helpers build the top-level preference list,
 * where each entry opens a host class with a per-section action. After dispose() or close(),
 * methods that need the context must not be called.
 */
package com.service.common.preferences;

import com.service.meetingschedule.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.export.FileExportUtils;

import com.service.common.CommonHelper;

import util.ErrorReporter;
import util.StringUtils;

import core.AppApplication;
import app.AppBackupManager;

public abstract class PreferenceBase {

    /**
     * Extra set to true on the intent that setActivityRestart returns as the result, so the caller
     * can tell it should recreate itself.
     */
    public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";

    /**
     * Each action string is used both as a Preference key and as the intent action in
     * getPreference, so the launched screen can tell which section to show.
     */
    public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
    public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
    public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
    public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
    public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";

    /**
     * Request code for the section screens opened by openPreference and by the click listener in
     * buildPreferenceScreen.
     */
    public static final int RESULT_INTENT_PREFERENCE = 96;

    /**
     * Set by the constructors to the same activity and cleared by dispose.
     */
    public Context mContext;
    public Activity mActivity;

    //region AssetFolder

    private static final String prefFolderAssetUri = "prefFolderAssetUri";
    /**
     * The first key holds a tree URI string and the second a file name. saveSettingsUri writes the
     * URI and removes the file key, and saveSettingsFile does the reverse, so each save leaves
     * only one of them set.
     */
    private static final String prefFolderAssetFile = "prefFolderAssetFile";

    /**
     * Request code for the folder picker launched by startActivityForFolderAsset.
     */
    protected static final int GET_FOLDER_ASSET = 7642;

    /**
     * On Android R and later a stored folder is used if there is one. In every other case the
     * downloads target is returned.
     */
    public static FileExportUtils.ExportTarget GetFolderAsset(Context context) {
        FileExportUtils.ExportTarget exportTarget = null;
        if (FileExportUtils.isAndroidROrLater()) {
            exportTarget = GetPrefFolderAsset(context);
            // An empty target means no folder was stored under the two asset keys, so the code
            // falls through to downloads.
            if (!exportTarget.isEmpty()) return exportTarget;
        }
        return FileExportUtils.getDownloadsTarget(context);
    }

    /**
     * Builds the target from the two asset keys in the default SharedPreferences. It does not fall
     * back to downloads.
     */
    protected static FileExportUtils.ExportTarget GetPrefFolderAsset(Context context) {
        return FileExportUtils.ExportTarget.fromPreferencesForLollipop(context, PreferenceManager.getDefaultSharedPreferences(context),
                prefFolderAssetUri, prefFolderAssetFile);
    }

    /**
     * Finds or creates fileName inside whichever folder GetFolderAsset chose, so on older versions
     * this is the downloads target.
     */
    public static FileExportUtils.ExportTarget GetFolderAssetFileResult(Context context, String fileName) {
        FileExportUtils.ExportTarget dir = GetFolderAsset(context);
        return dir.findOrCreate(context, fileName, false);
    }

    /**
     * Checks only the stored choice and ignores the downloads fallback. It is false until the user
     * has picked a folder.
     */
    public static boolean HasFolderAsset(Context context) {
        FileExportUtils.ExportTarget exportTarget = GetPrefFolderAsset(context);
        return !exportTarget.isEmpty();
    }

    /**
     * Returns true only when the picker was launched and the result will arrive later. It returns
     * false before Android R, where no folder is required, or when a folder is already stored.
     */
    protected boolean DefineFolderAsset() {
        if (isFolderAssetMandatory()) {
            if (!HasFolderAsset(mContext)) {
                startActivityForFolderAsset();
                return true;
            }
        }
        return false;
    }

    protected static boolean isFolderAssetMandatory() {
        return FileExportUtils.isAndroidROrLater();
    }

    protected void startActivityForFolderAsset() {
        // Sent through startActivityForResult so that a launch failure is reported instead of
        // thrown.
        Intent intent = FileExportUtils.getOpenTreeIntent(mContext,
                prefFolderAssetUri, prefFolderAssetFile, mContext.getString(R.string.FOLDER_PROMPT));
        startActivityForResult(intent, GET_FOLDER_ASSET);
    }

    protected void DeleteFolderAsset() {
        // Must run before the keys are removed, because the URI to release is read back from
        // prefFolderAssetUri.
        releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        settings.remove(prefFolderAssetUri).remove(prefFolderAssetFile);
        settings.apply();
    }

    protected void saveFolderAsset(Intent data) {
        // The write variant takes the URI path from Lollipop on and asks for read plus write
        // grants, which matches the flags DeleteFolderAsset releases.
        saveSettingsFolderWrite(data, prefFolderAssetUri, prefFolderAssetFile);
    }

    //endregion

    protected PreferenceFragment fPreference;

    /**
     * Set only by the activity constructor; the fragment constructor sets fPreference instead. The
     * routing methods check this field first.
     */
    private PreferenceActivity aPreference;

    public PreferenceBase(PreferenceActivity prefs) {
        aPreference = prefs;
        // The context is assigned before initialize() because the backup manager is built from
        // mContext.
        mContext = mActivity = prefs;
        initialize();
    }

    @TargetApi(11)
    public PreferenceBase(PreferenceFragment prefs) {
        fPreference = prefs;
        // getActivity() returns null when the fragment is not attached, so it must be attached at
        // construction time.
        mContext = mActivity = prefs.getActivity();
        initialize();
    }

    /**
     * After this call the routing methods do nothing and findPreference returns null.
     */
    public void dispose() {
        mContext = mActivity = null;
        aPreference = null;
        fPreference = null;
    }

    protected void saveSettings(String key, float value) {
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        settings.putFloat(key, value);
        // apply() writes asynchronously, so the backup notice can come before the value reaches
        // disk.
        settings.apply();
        backupManagerDataChanged();
    }

    protected void saveSettings(String key, String value) {
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        settings.putString(key, value);
        settings.apply();
        backupManagerDataChanged();
    }

    protected void saveSettings(String key, int value) {
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        settings.putInt(key, value);
        settings.apply();
        backupManagerDataChanged();
    }

    /**
     * Clears the URI stored under key and stores a file name under skey, so a stale URI does not
     * override the new file.
     */
    protected void saveSettingsFile(String key, String skey, String value) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        settings.remove(key);
        settings.putString(skey, value);
        settings.apply();
        backupManagerDataChanged();
    }

    /**
     * Mirror of saveSettingsFile: it stores the URI under key and drops the file name under skey.
     */
    protected void saveSettingsUri(String key, String skey, String value) {
        SharedPreferences.Editor settings = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();
        settings.putString(key, value);
        settings.remove(skey);
        settings.apply();
        backupManagerDataChanged();
    }

    public void close() {
        dispose();
    }

    public void addPreference(PreferenceCategory prefCategory) {
        // Exactly one host is set from construction until dispose, so at most one branch runs.
        // After dispose nothing runs.
        if (aPreference != null)
            aPreference.getPreferenceScreen().addPreference(prefCategory);
        else if (fPreference != null)
            fPreference.getPreferenceScreen().addPreference(prefCategory);
    }

    public void removePreference(PreferenceCategory prefCategory) {
        if (aPreference != null)
            aPreference.getPreferenceScreen().removePreference(prefCategory);
        else if (fPreference != null)
            fPreference.getPreferenceScreen().removePreference(prefCategory);
    }

    public void startActivity(Intent intent) {
        if (aPreference != null)
            aPreference.startActivity(intent);
        else if (fPreference != null)
            fPreference.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // A launch failure, for example when no activity handles the intent, is reported through
        // ErrorReporter and not propagated.
        try {
            if (aPreference != null)
                aPreference.startActivityForResult(intent, requestCode);
            else if (fPreference != null)
                fPreference.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ErrorReporter.reportException(e, mActivity);
        }
    }

    public void restartActivity() {
        // getIntent returns the activity's own intent, and setActivityRestart adds the restart
        // extra to that same object before finishing. The new instance is therefore started with
        // KEY_RESTART_ACTIVITY set to true.
        Intent intent = mActivity.getIntent();
        setActivityRestart(mActivity);
        startActivity(intent);
    }

    public static void setActivityRestart(Activity activity) {
        setActivityRestart(activity, true);
    }

    public static void setActivityRestart(Activity activity, boolean finish) {
        // Reusing the activity's intent sends its extras back with the result. A new empty intent
        // is created only when the activity has none.
        Intent intent = activity.getIntent();
        if (intent == null)
            intent = new Intent();
        intent.putExtra(KEY_RESTART_ACTIVITY, true);
        activity.setResult(Activity.RESULT_OK, intent);
        if (finish)
            activity.finish();
    }

    //region Settings

    protected void deleteSettings(String key) {
        // Only this instance version notifies the backup manager; the static version just removes
        // the key.
        deleteSettings(mContext, key);
        backupManagerDataChanged();
    }

    protected static void deleteSettings(Context context, String key) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.remove(key);
        settings.apply();
    }

    //endregion

    //region Permissions

    protected Uri getSettingsUri(String key) {
        return getSettingsUri(mContext, key);
    }

    protected static Uri getSettingsUri(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or empty value gives null, so callers test one case for "no URI". Uri.parse
        // does not validate the string.
        String zipFolder = prefs.getString(key, "");
        if (!StringUtils.isEmpty(zipFolder))
            return Uri.parse(zipFolder);
        return null;
    }

    private void takePersistableUriPermission(Uri treeUri, int modeFlags) {
        FileExportUtils.takePermission(mContext, treeUri, modeFlags);
    }

    protected void releasePersistableUriPermissionDocument(String key) {
        // Releases only the read grant, the one a read-only document choice holds.
        releasePersistableUriPermission(key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    protected static void releasePersistableUriPermissionDocument(Context context, String key) {
        releasePersistableUriPermission(context, key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    protected void releasePersistableUriPermission(String key, int modeFlags) {
        releasePersistableUriPermission(getSettingsUri(key), modeFlags);
    }

    protected static void releasePersistableUriPermission(Context context, String key, int modeFlags) {
        releasePersistableUriPermission(context, getSettingsUri(context, key), modeFlags);
    }

    protected void releasePersistableUriPermission(Uri treeUri, int modeFlags) {
        // Uses mActivity as the context for the content resolver.
        releasePersistableUriPermission(mActivity, treeUri, modeFlags);
    }

    protected static void releasePersistableUriPermission(Context context, Uri treeUri, int modeFlags) {
        try {
            // Persistable URI grants exist from KitKat on, so on older versions and for a null URI
            // nothing is done.
            if (treeUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                context.getContentResolver().releasePersistableUriPermission(treeUri, modeFlags);
            }
        } catch (Exception e) {
            // Failures are logged, not reported or rethrown, so releasing a grant that is not held
            // does not break the caller.
            ErrorReporter.logException(e, context);
        }
    }

    //endregion

    //region Backup

    private AppBackupManager backupManager;

    private void initialize() {
        // When no backup manager is available the field stays null, and backupManagerDataChanged
        // does nothing.
        if (AppBackupManager.isAvailable())
            backupManager = new AppBackupManager(mContext);
    }

    protected void saveSettingsFolderRead(Intent data, String key, String fileKey) {
        // The read variant stores a URI only on Android R and later, while the write variant does
        // so from Lollipop on. Below those versions both store the "FileName" extra.
        saveSettingsFolder(data, key, fileKey, FileExportUtils.isAndroidROrLater(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    protected void saveSettingsFolderWrite(Intent data, String key, String fileKey) {
        saveSettingsFolder(data, key, fileKey, FileExportUtils.isLollipopOrLater(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * With a tree URI and no previous one, it takes the grant and saves the URI. If the URI equals
     * the stored one it only takes the grant again. If it differs, it releases the old grant with
     * the same flags, takes the new one and saves it. A result without data or without a tree URI
     * changes nothing.
     */
    private void saveSettingsFolder(Intent data, String key, String fileKey, boolean useUri, int takePermission) {
        if (data != null) {
            if (useUri && key != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    Uri prevDownloadsUri = getSettingsUri(key);
                    if (prevDownloadsUri == null) {
                        takePersistableUriPermission(treeUri, takePermission);
                        saveSettingsUri(key, fileKey, treeUri.toString());
                    } else {
                        // The stored value is already correct here, so nothing is written and no
                        // backup notice is sent.
                        if (treeUri.equals(prevDownloadsUri))
                            takePersistableUriPermission(treeUri, takePermission);
                        else {
                            releasePersistableUriPermission(prevDownloadsUri, takePermission);
                            takePersistableUriPermission(treeUri, takePermission);
                            saveSettingsUri(key, fileKey, treeUri.toString());
                        }
                    }
                }
            } else {
                // Used before the version cutoff or when key is null: the picked file name comes
                // from the "FileName" extra and goes to fileKey, and key is cleared.
                Bundle extras = data.getExtras();
                if (extras != null)
                    saveSettingsFile(key, fileKey, extras.getString("FileName"));
            }
        }
    }

    /**
     * Returns true for any non-null result, whichever storage path is taken. With scoped storage
     * it takes only a read grant on the picked document.
     */
    public boolean saveSettingsFile(Intent data, String key, String fileKey) {
        if (data != null) {
            if (FileExportUtils.usesScopedStorage()) {
                Uri treeUri = data.getData();
                FileExportUtils.takeReadPermission(mContext, treeUri);
                saveSettingsUri(key, fileKey, treeUri.toString());
            } else {
                Bundle extras = data.getExtras();
                saveSettingsFile(key, fileKey, extras.getString("FileName"));
            }
            return true;
        }
        return false;
    }

    protected void backupManagerDataChanged() {
        if (backupManager != null)
            backupManager.dataChanged();
    }

    public void addBackupChangeListener(String... keys) {
        // One listener is shared by all the given keys. Keys that are not on the current screen
        // are skipped.
        Preference.OnPreferenceChangeListener listener = getPrefBackupChangeListener();
        for (String key : keys) {
            Preference pref = findPreference(key);
            if (pref != null)
                pref.setOnPreferenceChangeListener(listener);
        }
    }

    public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                backupManagerDataChanged();
                // Returning true lets the new value be saved. Android calls this listener before
                // it persists the value.
                return true;
            }
        };
    }

    //endregion

    //region Preferences

    @TargetApi(11)
    public boolean openPreference(String action) {
        // On small screens the section opens as its own MainPreferencesBase activity, and the
        // result comes back under RESULT_INTENT_PREFERENCE. Otherwise it returns false and the
        // caller must show the section itself.
        if (CommonHelper.isSmallScreen(mContext)) {
            Intent intent = getIntentPreference(action, mContext, MainPreferencesBase.class);
            mActivity.startActivityForResult(intent, RESULT_INTENT_PREFERENCE);
            return true;
        }
        return false;
    }

    public static Intent getIntentPreference(String action, Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        return intent;
    }

    /**
     * Entries are added in this order: languages, the application's backup entries, online backup,
     * local backup, the application's data entries, security, about. Every entry opens cls with
     * its own action through the shared listener.
     */
    public static PreferenceScreen buildPreferenceScreen(PreferenceScreen parent, Activity activity, Class<?> cls) {

        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                try {
                    activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
                    return true;
                } catch (Exception e) {
                    // Both Exceptions and Errors are reported. The click then returns false, so
                    // the click is not treated as handled.
                    ErrorReporter.reportException(e, activity);
                } catch (Error e) {
                    ErrorReporter.reportError(e, activity);
                }
                return false;
            }

        };

        parent.addPreference(getPreference(R.string.LANGUAGES, ACTION_PREFS_LANGUAGES, activity, cls, listener));

        // The application object must be an AppApplication, or this cast throws.
        AppApplication aApp = ((AppApplication) activity.getApplicationContext());
        aApp.addBackupPreferences(parent, activity, cls, listener);
        parent.addPreference(getPreference(R.string.ONLINE_BACKUP, ACTION_PREFS_ONLINEBD, activity, cls, listener));
        parent.addPreference(getPreference(R.string.LOCAL_BACKUP, ACTION_PREFS_LOCALBD, activity, cls, listener));
        aApp.addDataPreferences(parent, activity, cls, listener);
        parent.addPreference(getPreference(R.string.SECURITY, ACTION_PREFS_SECURITY, activity, cls, listener));
        parent.addPreference(getPreference(R.string.ABOUT, ACTION_PREFS_ABOUT, activity, cls, listener));

        return parent;
    }

    public static Preference getPreference(int titleId, String key, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener listener) {
        // Resolves the string resource against the activity and delegates to the String overload.
        return getPreference(activity.getString(titleId), key, activity, cls, listener);
    }

    public static Preference getPreference(String title, String key, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener listener) {
        Preference pref = new Preference(activity);

        pref.setKey(key);
        pref.setTitle(title);
        // The key is also used as the intent action, which is how the opened cls finds out which
        // section was clicked.
        pref.setIntent(getIntentPreference(key, activity, cls));
        pref.setOnPreferenceClickListener(listener);

        return pref;
    }

    /**
     * Empty hooks: a host that forwards these callbacks gets no effect unless a subclass overrides
     * them.
     */
    protected void onSaveInstanceState(Bundle outState) {

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

    }

    public void removePreference(String category, Preference pref) {
        // category must be the key of a PreferenceCategory on the current screen. Any other
        // preference fails the cast.
        PreferenceCategory prefCategory = (PreferenceCategory) findPreference(category);
        prefCategory.removePreference(pref);
    }

    public void setPreparePreference(SharedPreferences settings, Preference.OnPreferenceChangeListener listener,
                                     String key) {
        // setSummaryValue returns CheckBoxPreferences too, so their listener is attached even
        // though their summary is left alone.
        Preference pref = setSummaryValue(settings, key);
        if (pref != null)
            pref.setOnPreferenceChangeListener(listener);
    }

    public Preference setSummaryValue(SharedPreferences settings, String key) {
        Preference pref = findPreference(key);
        // Checkboxes are skipped because they hold a boolean, not the string this code reads.
        if (pref != null && !(pref instanceof CheckBoxPreference)) {
            String format = null;
            if (pref instanceof EditTextPreference) {
                EditTextPreference eTPref = (EditTextPreference) pref;
                format = (String) eTPref.getDialogMessage();
            }
            // A non-empty dialog message on an EditTextPreference is used as the format for
            // StringUtils.formatSummary together with the stored value. In every other case the
            // raw stored string is shown, or "" when the key is missing.
            if (StringUtils.isEmpty(format))
                pref.setSummary(settings.getString(key, ""));
            else
                pref.setSummary(StringUtils.formatSummary(mContext, format, settings.getString(key, "")));
        }
        return pref;
    }

    //endregion

    public Preference findPreference(CharSequence key) {
        // Follows the same routing order as the other host methods and returns null after dispose.
        if (aPreference != null) {
            return aPreference.findPreference(key);
        } else if (fPreference != null) {
            return fPreference.findPreference(key);
        } else
            return null;
    }

    protected String getSummaryTip(String type, String onFrom) {
        return getTipSummary(type, onFrom, R.string.TIP);
    }

    /**
     * The int overloads take string resource ids and resolve them with mContext before joining.
     */
    protected String getSummaryTip(int type, int onFrom) {
        return getTipSummary(type, onFrom, R.string.TIP);
    }

    private String getSummaryWarning(int type, int onFrom) {
        return getTipSummary(type, onFrom, R.string.WARNING);
    }

    protected String getSummaryWarning(String type, String onFrom) {
        return getTipSummary(type, onFrom, R.string.WARNING);
    }

    private String getTipSummary(int type, int onFrom, int warning) {
        return getTipSummary(mContext.getString(type), mContext.getString(onFrom), warning);
    }

    /**
     * Concatenation is nested: with type "A", a label "L" from the TIP or WARNING resource and
     * onFrom "B", the result is concat("A", concat("L", "B")).
     */
    private String getTipSummary(String type, String onFrom, int warning) {
        return StringUtils.concat(type, StringUtils.concat(StringUtils.getStringRes(mContext, warning), onFrom));
    }

}
