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

// preference -> Export -> S-99: the text size of the filled form fields
public class ExportS99Preference extends PdfSettingsPreferences {
	/**
	 * Private, so the stored size is read here and through the base class only.
	 */
	private static final String KEY_prefExport99PdfSize = "prefExport99PdfSize";

	public ExportS99Preference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS99Preference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		setSummarySize(PreferenceManager.getDefaultSharedPreferences(mContext), KEY_prefExport99PdfSize, R.string.sizeDefaultSummary);
		// The summary is set first; findPreference returns null when the screen has no item with
		// this key, and this line would then throw.
		findPreference(KEY_prefExport99PdfSize).setOnPreferenceClickListener(getSizeClickListener());
	}
}
