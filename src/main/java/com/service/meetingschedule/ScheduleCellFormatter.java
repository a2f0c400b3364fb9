/*
 * Overrides how chosen cursor columns are written in the schedule sheet export. writeCell returns
 * true when it has written or deliberately left a cell empty, and false to let the default writer
 * handle the column. It turns column 6 into a weekday plus an optional frequency, and column 19
 * into a date-range phrase. It writes columns 25 and 27 as plain text and leaves null counts in
 * columns 10 and 11 empty. cellStyle stays null until writeTotalHeader sees column 6.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import com.service.common.DateUtils;
import util.StringUtils;
import xlsx.BorderSide;
import xlsx.StyleSheet.Alignment;
import xlsx.StyleSheet.Alignment.HorizontalAlignment;
import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;
import xlsx.StyleSheet.Sheet.Row;

class ScheduleCellFormatter implements BorderSide {
	CellXf cellStyle;

	final ScheduleExportTask exportTask;

	/**
	 * Fixed at construction, so every row of one export is compared against the same day.
	 */
	DateUtils.CivilDate timeRange;

	ScheduleCellFormatter(ScheduleExportTask exportTask) {
		this.exportTask = exportTask;
		timeRange = DateUtils.today();
	}

	@Override
	public boolean writeCell(Sheet sheet, Cursor cursor, int selectColumn, int output_col, Row row) {
		// Uses cellStyle, which only writeTotalHeader assigns, and only for column 6.
		if (selectColumn == 6) {
			String value = DateUtils.getWeekdayName(exportTask.activity, cursor.getInt(selectColumn));
			int weekType = cursor.getInt(7);
			if (weekType > 0 & weekType < 5) {
				value = value.concat("\n").concat(exportTask.activity.getResources().getStringArray(R.array.weekFrecuency)[weekType]);
			}
			row.setOrAddString(output_col, value).setStyle(cellStyle);
			return true;
		} else if (selectColumn == 10 || selectColumn == 11) {
			// A null count gives an empty cell. Non-null values fall through to return false and
			// default writing.
			if (cursor.isNull(selectColumn)) {
				return true;
			}
		} else if (selectColumn == 25 || selectColumn == 27) {
			row.setOrAddString(output_col, cursor.getString(selectColumn)).setStyle(cellStyle);
			return true;
		} else if (selectColumn == 19) {

			// Unlike the list, the single-date case writes the bare date, with no forThisDate text
			// and no parentheses. When no case applies, the cell stays empty but true is still
			// returned.
			DateUtils.CivilDate dateStart = new DateUtils.CivilDate(cursor, 19, 18, 17);

			DateUtils.CivilDate endDate = new DateUtils.CivilDate(cursor, 22, 21, 20);

			// a) start date after today
			if (!dateStart.isEmpty() && dateStart.isAfter(timeRange)) {
				// a) end date on the start date: only that date
				if (!endDate.isEmpty() && endDate.isSameDate(dateStart)) {
					row.setOrAddString(output_col, dateStart.formatDate(exportTask.fragment.context));
				}
				// b) show with start date
				else {
					row.setOrAddString(output_col, StringUtils.getFormattedString(exportTask.fragment.context, R.string.fromDate, dateStart.formatDate(exportTask.fragment.context)));
				}
			}
			// c) end date set
			else if (!endDate.isEmpty()) {
				row.setOrAddString(output_col, StringUtils.getFormattedString(exportTask.fragment.context, R.string.dateUntil, endDate.formatDate(exportTask.fragment.context)));
			}
			return true;
		}
		return false;
	}

	@Override
	public void writeTotalHeader(Sheet sheet, Cursor cursor, int selectColumn, Sheet.Cell cellOut, Row row) {
		if (selectColumn == 6) {
			cellStyle = sheet.newCellFormat();
			cellStyle.alignment = new Alignment(HorizontalAlignment.Automatic);
			cellStyle.alignment.wrapText = 1;
		}

	}

	@Override
	public void writeTotal(Sheet sheet, Cursor cursor, int selectColumn, int output_col, Row row) {
		// Do nothing

	}

}
