/*
 * Provides a preference-screen base for the PDF export settings: it shows the current export
 * folder as a summary, opens a folder picker when that entry is clicked, and stores the picked
 * folder when the result comes back. LoadPreferences must run before any click or result, because
 * it looks up the folder entry that the summary and result handling use. The static
 * saveSettingsFilePDF checks that a chosen PDF has form fields and writes back any fields it had
 * to register. It then hands the choice to the base class to store under the given keys.
 */
package com.service.pdf;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.preferences.PreferenceBase;

import app.export.FileExportUtils;
import util.ErrorReporter;

public abstract class PdfExportPreferences extends PreferenceBase {

    /**
     * Request code that onActivityResult matches to tell the folder pick apart from other results
     * this screen may start.
     */
    private static final int GET_XLS_FOLDER = 10;
    private PreferenceScreen prefExportXlsFolder;

    /**
     * Builds a two-line summary: the pdfOff text with the string for textId filled in, a newline,
     * then the pdfOff hint.
     */
    public static String getSummaryPdfOff(Context mContext, int textId) {
        return mContext.getString(R.string.pdfOffSummary, mContext.getString(textId))
                .concat("\n").concat(mContext.getString(R.string.pdfOffHint));
    }

    public PdfExportPreferences(PreferenceActivity activity) {
        super(activity);
    }

    public PdfExportPreferences(PreferenceFragment fragment) {
        super(fragment);
    }

    /**
     * The folder entry must exist in the loaded preference screen; otherwise the lookup gives null
     * and updateFolderSummary throws.
     */
    protected void LoadPreferences() {
        prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
        updateFolderSummary();
        prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // These two keys are the same ones onFolderPicked saves under, so the picker and
                // the stored setting stay in step.
                Intent intent = FileExportUtils.getOpenTreeIntent(mContext,
                        "prefExportXlsUri",
                        "prefExportXlsFolder",
                        (String) prefExportXlsFolder.getTitle());
                startActivityForResult(intent, GET_XLS_FOLDER);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; an error while storing a pick is shown to the user instead
        // of being thrown.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == GET_XLS_FOLDER) {
                    onFolderPicked(data);
                }
            } catch (Exception e) {
                ErrorReporter.showException(e, mActivity);
            }
        }
    }

    private void updateFolderSummary() {
        prefExportXlsFolder.setSummary(FileExportUtils.getExportXlsFolder(mContext).getLabel(mContext));
    }

    /**
     * Saves the picked folder under the uri and folder keys, then rebuilds the summary from the
     * stored setting so it shows the new label.
     */
    private void onFolderPicked(Intent data) {
        saveSettingsFolderWrite(data, "prefExportXlsUri",
                "prefExportXlsFolder");
        updateFolderSummary();
    }

    protected boolean saveSettingsFilePDF(Intent data, String uriKey, String fileKey) {
        return saveSettingsFilePDF(this, data, uriKey, fileKey);
    }

    /**
     * With no result data nothing is checked, and null goes straight to the base class. Otherwise
     * the file comes from the returned Uri under scoped storage, or from the FileName extra. A
     * missing extras bundle, an unloadable file or a form without fields returns false without
     * storing anything. An exception is shown to the user and then still falls through to storing
     * the setting, and the form's resources are released in every case.
     */
    public static boolean saveSettingsFilePDF(PreferenceBase preferences, Intent data,
                                              String uriKey, String fileKey) {
        if (data != null) {
            PdfFormFiller pdfForm = new PdfFormFiller(preferences.mActivity);
            try {
                FileExportUtils.ExportTarget exportTarget;
                if (FileExportUtils.usesScopedStorage()) {
                    Uri uri = data.getData();
                    exportTarget = new FileExportUtils.ExportTarget(uri);
                } else {
                    Bundle ex = data.getExtras();
                    if (ex == null) {
                        return false;
                    }
                    String fileName = ex.getString("FileName");
                    exportTarget = new FileExportUtils.ExportTarget(fileName);
                }

                if (!pdfForm.load(exportTarget)) {
                    return false;
                }

                if (!pdfForm.hasFields()) {
                    pdfForm.showErrorDialog(exportTarget);
                    return false;
                }

                // ensureFormFields sets fieldsAdded when it registered page annotations as fields
                // in memory; only then does the file need rewriting so those fields persist.
                if (pdfForm.fieldsAdded) {
                    pdfForm.saveToFile(exportTarget);
                }
            } catch (Exception exception) {
                ErrorReporter.showException(exception, preferences.mActivity);
            } finally {
                pdfForm.closeResources();
            }
        }
        return preferences.saveSettingsFile(data, uriKey, fileKey);
    }
}
