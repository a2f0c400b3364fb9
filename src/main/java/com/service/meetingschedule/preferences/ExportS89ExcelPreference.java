package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;

/**
 * preference -> Export -> S-89 Excel: where the values go on a card of the 4-per-page template, as
 * 0-based columns and rows from the card's top-left cell (ExportPreference.ResetS89 clears them).
 */
public class ExportS89ExcelPreference extends PreferenceBase {
	private static final String[] FIELDS = {"Student", "Assistant", "Date", "Assignment", "Hall0", "Hall1", "Hall2", "Sep"};
	/** Column and row of each field by default, as in pref_export_s89_excel. */
	private static final int[][] DEFAULTS = {{1, 1}, {1, 2}, {1, 3}, {1, 4}, {2, 14}, {2, 16}, {2, 18}, {5, 22}};

	public static class SettingsCard {
		public static class Position {
			public final int Col;
			public final int Row;

			Position(int col, int row) {
				Col = col;
				Row = row;
			}
		}
	}

	public ExportS89ExcelPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS89ExcelPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		for (String field : FIELDS)
			PredefinedTextsPreference.prepareTextPreferences(this, "prefExport89" + field + "Col", "prefExport89" + field + "Row");
	}

	/**
	 * The stored cell of FIELDS[field], else its default.
	 */
	public static SettingsCard.Position getPosition(Context context, int field) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return new SettingsCard.Position(CommonHelper.parseIntOrDefault(settings.getString("prefExport89" + FIELDS[field] + "Col", ""), DEFAULTS[field][0]),
				CommonHelper.parseIntOrDefault(settings.getString("prefExport89" + FIELDS[field] + "Row", ""), DEFAULTS[field][1]));
	}

	/**
	 * Offset of the right-hand and of the lower cards from the first one.
	 */
	public static SettingsCard.Position getSeparator(Context context) {
		return getPosition(context, 7);
	}
}
