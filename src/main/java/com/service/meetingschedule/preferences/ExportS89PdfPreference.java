/*
 * Both constructors let PdfSettingsPreferences set up the screen and then wire its one size item,
 * so its summary shows the stored size and a tap runs the base class's size listener.
 */
package com.service.meetingschedule.preferences;

import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.meetingschedule.R;
import com.service.pdf.PdfSettingsPreferences;

// preference -> Export -> S-89 PDF: the text size of the filled form fields
public class ExportS89PdfPreference extends PdfSettingsPreferences {
	/**
	 * Public, unlike the S-99 key, so code outside this class can read the same setting.
	 */
	public static final String KEY_prefExport89PdfSize = "prefExport89PdfSize";

	public ExportS89PdfPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS89PdfPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		setSummarySize(PreferenceManager.getDefaultSharedPreferences(mContext), KEY_prefExport89PdfSize, R.string.sizeDefaultSummary);
		// findPreference returns null when the screen has no item with this key, and this line
		// would then throw.
		findPreference(KEY_prefExport89PdfSize).setOnPreferenceClickListener(getSizeClickListener());
	}
}
