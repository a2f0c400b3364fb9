/*
 * Exports the schedule rows filtered in MeetingScheduleFragment to a sheet, on a worker thread. It
 * picks the query by whether an id query was given. It then scans the rows once to learn which
 * optional columns carry data and lays the columns out on a Border. Finally it hands the cursor,
 * layout and a ScheduleCellFormatter to FileExportUtils.shareSheetForMode. Any Error or Exception
 * is reported, and the cursor and helper are closed in finally.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportMode;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border;

class ScheduleExportTask implements Runnable {
	final MeetingScheduleFragment fragment;
	final Activity activity;
	final String query;
	final String name;
	final long groupId;
	final boolean groupBy;
	final String fileName;
	final ExportMode exportMode;

	ScheduleExportTask(MeetingScheduleFragment fragment, Activity activity, String query, String name, long groupId, boolean groupBy, String fileName, ExportMode exportMode) {
		this.fragment = fragment;
		this.activity = activity;
		this.query = query;
		this.name = name;
		this.groupId = groupId;
		this.groupBy = groupBy;
		this.fileName = fileName;
		this.exportMode = exportMode;
	}

	@Override
	public void run() {
		Cursor cursor = null;
		ScheduleDatabase helper = new ScheduleDatabase(activity, true);
		try {
			helper.openReadable();
			// A non-empty query goes to queryArrangementsByIds in place of the group filter.
			// Otherwise the list's query is repeated with an empty search and the print flag set
			// to true.
			if (!StringUtils.isEmpty(query)) {
				cursor = helper.queryArrangementsByIds(name, query, fragment.sortId, true);
			} else {
				cursor = helper.queryRowsForTalk(name, "", groupId, fragment.sortId, groupBy, true);
			}
			// find which optional columns are needed
			boolean showGroup = false;
			boolean showHours = false;
			boolean showSteps = false;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Role 1 in column 3 adds the speech and conductor columns, and role 2 adds
					// the hour, shift and publisher columns. A non-zero column 7 gives the weekday
					// cell a frequency line, so that column widens from 2 to 4.2.
					switch (cursor.getInt(3)) {
						case 1 :
							showSteps = true;
							break;
						case 2 :
							showHours = true;
							break;

						default :
							break;
					}
					if (cursor.getInt(7) != 0) {
						showGroup = true;
					}
				} while (cursor.moveToNext());
			}

			ScheduleCellFormatter formatter = new ScheduleCellFormatter(this);
			Border border = new Border(activity, cursor);
			// The group column is added only when all groups are shown (-2) or an id query is
			// exported, and only if the sheet is not already grouped.
			if (groupId == -2 || !StringUtils.isEmpty(query)) {
				if (!LocationListActivity.checkedValue(groupBy)) {
					border.addColumn("GroupDesc", R.string.groupText, 3);
				}
			}
			border.addColumn("LocationName", R.string.location_name, 4.5f);
			if (showGroup) {
				border.addColumn("DayOfWeek", R.string.dayOfWeekLocalName, 4.2f);
			} else {
				border.addColumn("DayOfWeek", R.string.dayOfWeekLocalName, 2f);
			}
			if (showHours) {
				border.addColumn("HourStart", R.string.startHour, 1.2f);
				border.addColumn("HourEnd", R.string.dateUntil, 1.2f);
				border.addColumn("shifts", R.string.shifts, 1.2f);
				border.addColumn("publishers", R.string.publishers, 1.5f);
			} else {
				border.addColumn("HourStart", R.string.startHour, 1.2f);
			}
			border.addColumn(ScheduleDatabase.assign_effectiveYear, R.string.forThisDate, 2.5f);
			if (showSteps) {
				border.addColumn("GroupListNames", R.string.speech, 4.5f);
				border.addColumn("ConductorListNames", R.string.conductor, 4.5f);
			}
			border.addColumn("Notes", R.string.notes, 4);

			final String sheetName = activity.getString(R.string.groupText);
			FileExportUtils.shareSheetForMode(exportMode, cursor, border, null, formatter, activity, sheetName, fileName, ActionUtils.keyForBase8000(groupId), 2131230918, null, ActionUtils.getMeetingsLabel(activity));
		} catch (Error e) {
			ErrorReporter.reportError(e, activity);
		} catch (Exception e) {
			ErrorReporter.reportException(e, activity);
		} finally {
			FileExportUtils.closeCursor(cursor);
			helper.closeHelper();
		}
	}
}
