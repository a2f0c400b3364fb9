package com.service.meetingschedule.preferences;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;

/**
 * preference -> Export -> S-140 Excel: the 0-based columns of the halls and the date and the rows of
 * the parts on a card of the template (ExportPreference.ResetS140 clears them).
 */
public class ExportS140ExcelPreference extends PreferenceBase {
	private static final String[] KEYS = {"prefExport140Hall0Col", "prefExport140Hall1Col", "prefExport140Hall2Col",
			"prefExport140DateCol", "prefExport140DateRow", "prefExport140RowChairman", "prefExport140RowCounselor1",
			"prefExport140RowCounselor2", "prefExport140RowPrayerO", "prefExport140RowTreasures", "prefExport140RowGems",
			"prefExport140RowBibleReading", "prefExport140RowMinistry1", "prefExport140RowMinistry2",
			"prefExport140RowMinistry3", "prefExport140RowMinistry4", "prefExport140RowLiving1", "prefExport140RowLiving2",
			"prefExport140RowLiving3", "prefExport140RowCongregationBS", "prefExport140RowPrayerC", "prefExport140SepRow"};

	public static class SettingsCard {
		/**
		 * Rows between the first card of a sheet and the second one below it.
		 */
		public final int rowSeparator;

		SettingsCard(int rowSeparator) {
			this.rowSeparator = rowSeparator;
		}
	}

	public ExportS140ExcelPreference(PreferenceActivity activity) {
		super(activity);
		PredefinedTextsPreference.prepareTextPreferences(this, KEYS);
	}

	public ExportS140ExcelPreference(PreferenceFragment fragment) {
		super(fragment);
		PredefinedTextsPreference.prepareTextPreferences(this, KEYS);
	}

	/**
	 * The default is that of pref_export_s140_excel.
	 */
	public static SettingsCard GetSettingsCard(Context context) {
		return new SettingsCard(CommonHelper.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("prefExport140SepRow", "32"), 32));
	}
}
