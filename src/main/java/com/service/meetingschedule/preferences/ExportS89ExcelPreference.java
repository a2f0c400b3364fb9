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
	 * Offset of the right-hand and of the lower cards from the first one. The defaults are those of
	 * pref_export_s89_excel.
	 */
	public static SettingsCard.Position getSeparator(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return new SettingsCard.Position(CommonHelper.parseIntOrDefault(settings.getString("prefExport89SepCol", "5"), 5),
				CommonHelper.parseIntOrDefault(settings.getString("prefExport89SepRow", "22"), 22));
	}
}
