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
	/** The value of each key by default, as in pref_export_s140_excel. */
	private static final int[] DEFAULTS = {10, 8, 6, 1, 3, 3, 4, 5, 7, 11, 12, 13, 16, 17, 18, 19, 23, 24, 25, 26, 29, 32};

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
	 * The stored column or row of KEYS[index], else its default.
	 */
	public static int getPosition(Context context, int index) {
		return CommonHelper.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEYS[index], ""), DEFAULTS[index]);
	}

	public static SettingsCard GetSettingsCard(Context context) {
		return new SettingsCard(getPosition(context, 21));
	}
}
