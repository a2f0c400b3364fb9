/*
 * Shows meeting schedule rows in a checkable list and exports them to spreadsheets. The filter
 * fields (name, query, groupId, sortId, groupBy) are set through setFilterState or updateFilter.
 * They reach ScheduleCursorLoader as a Bundle, and the loader queries ScheduleDatabase off the
 * main thread. The adapter built by createListAdapter then routes mapped cursor columns through
 * bindCellValue. Grouped and flat modes use different adapter classes, so a change of groupBy
 * rebuilds the adapter before the loader restarts. Exports run on new threads: exportFiltered
 * hands the filter to ScheduleExportTask, and exportSelected builds a grid of publishers against
 * arrangements.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import com.service.common.DateUtils;
import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportTarget;
import app.export.FileExportUtils.ExportMode;
import lists.CheckableListFragment;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.StyleSheet;
import xlsx.StyleSheet.Alignment;
import xlsx.StyleSheet.Alignment.HorizontalAlignment;
import xlsx.StyleSheet.Alignment.VerticalAlignment;
import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;
import xlsx.StyleSheet.Sheet.Row;

public class MeetingScheduleFragment extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Binds one list cell. columnIndex is the cursor column being bound, so the numeric branches
	 * depend on the column order of the loaded query. Returning true means the view was fully set
	 * here. Returning false lets the adapter put the column text into the view as usual.
	 */
	private static boolean bindCellValue(final Context context, final View view, final Cursor cursor, final int columnIndex) {
		// Column 6 becomes multi-line text. It holds the weekday name and column 8, or the 8/9
		// pair when column 3 is 2. An optional frequency line and an optional date line follow.
		if ((columnIndex == 6)) {

			StringBuilder sb = new StringBuilder();
			sb.append(DateUtils.getWeekdayName(context, cursor.getInt(columnIndex)));
			sb.append(" ");

			if (cursor.getInt(3) == 2) {
				final String weekOddName = cursor.getString(8);
				final String weekEvenName = cursor.getString(9);
				ActionUtils.appendArrowPair(context, sb, weekOddName, weekEvenName);
			} else {
				sb.append(cursor.getString(8));
			}

			// Only values 1 to 4 index the weekFrecuency array. Zero, negative or larger values
			// add no line.
			int weekType = cursor.getInt(7);
			if (weekType > 0 & weekType < 5) {
				sb.append("\n");
				final String[] weekFrecList = context.getResources().getStringArray(R.array.weekFrecuency);
				sb.append(weekFrecList[weekType]);
			}

			DateUtils.CivilDate dateStart = new DateUtils.CivilDate(cursor, 19, 18, 17);

			DateUtils.CivilDate endDate = new DateUtils.CivilDate(cursor, 22, 21, 20);

			// Dates are compared with today on every bind. When the start is today or earlier and
			// there is no end date, no date line is added. Example: a start of tomorrow with an
			// end of tomorrow gives the forThisDate line. A start of tomorrow with a later end
			// gives only fromDate, so the end is not shown.
			DateUtils.CivilDate today = DateUtils.today();

			// a) start date after today
			if (!dateStart.isEmpty() && dateStart.isAfter(today)) {
				// a) end date on the start date: only that date
				if (!endDate.isEmpty() && endDate.isSameDate(dateStart)) {
					sb.append("\n (");
					sb.append(StringUtils.getFormattedString(context, R.string.forThisDate, dateStart.formatDate(context)));
					sb.append(")");
				}
				// b) show with start date
				else {
					sb.append("\n (");
					sb.append(StringUtils.getFormattedString(context, R.string.fromDate, dateStart.formatDate(context)));
					sb.append(")");
				}
			}
			// c) end date set
			else if (!endDate.isEmpty()) {
				sb.append("\n (");
				sb.append(StringUtils.getFormattedString(context, R.string.dateUntil, endDate.formatDate(context)));
				sb.append(")");
			}

			((TextView) view).setText(sb);
			return true;
		} else if (columnIndex == 3) {
			// Column 3 holds a role code whose value is never shown. The view gets role-specific
			// details instead. Roles other than 1 and 2 leave the view as it is but still return
			// true.
			final int role = cursor.getInt(columnIndex);
			switch (role) {
				case 1 :
					// Role 1 joins columns 25 and 27, each prefixed with a bullet when present,
					// and passes the result through Html.fromHtml. The view is hidden when both
					// are empty.
					String speech = cursor.getString(25);
					if (!StringUtils.isEmpty(speech)) {
						speech = " \u2022 ".concat(speech);
					}
					String speaker = cursor.getString(27);
					if (!StringUtils.isEmpty(speaker)) {
						speaker = " \u2022 ".concat(speaker);
					}
					final String result = StringUtils.concatWithSeparator(speech, speaker);
					if (StringUtils.isEmpty(result)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(Html.fromHtml(result));
					}
					break;
				case 2 :
					final StringBuilder sb = new StringBuilder();
					// Role 2 treats column 10 as a count of arrangements and column 11 as a count
					// of assigned publishers. Both appear as plural strings joined by " x ", and
					// only when column 10 is positive; for example, 3 and 5 pick the plural forms
					// for 3 and for 5.
					final int linesCount = cursor.getInt(10);
					if (linesCount > 0) {
						final int assignedCount = cursor.getInt(11);
						sb.append(" \u2022 ");
						sb.append(context.getResources().getQuantityString(R.plurals.arrangementsCount, linesCount, linesCount));
						sb.append(" x ");
						sb.append(context.getResources().getQuantityString(R.plurals.publishersCount, assignedCount, assignedCount));
					}
					// Every flag appended below starts with ", ", so the separator before the
					// first one can be cut off later.
					final StringBuilder extraInfo = new StringBuilder();
					if (cursor.getInt(12) == 1) {
						extraInfo.append(", ");
						extraInfo.append(context.getString(R.string.only_pioneers));
					}
					// Flags 12 and 13 are added independently. Of columns 14, 15 and 16, only the
					// first one set to 1 is shown.
					if (cursor.getInt(13) == 1) {
						extraInfo.append(", ");
						extraInfo.append(context.getString(R.string.year));
					}
					// condition
					if (cursor.getInt(14) == 1) {
						extraInfo.append(", ");
						extraInfo.append(context.getString(R.string.family));
					} else if (cursor.getInt(15) == 1) {
						extraInfo.append(", ");
						extraInfo.append(context.getString(R.string.married));
					} else if (cursor.getInt(16) == 1) {
						extraInfo.append(", ");
						extraInfo.append(context.getString(R.string.both_sexes));
					}

					if (extraInfo.length() > 0) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						// substring(2) drops the leading ", ", so ", A, B" becomes "(A, B)" after
						// the indent. When counts were written, the line break puts the flags on
						// their own line.
						sb.append("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0(");
						sb.append(extraInfo.substring(2));
						sb.append(")");
					}
					// The view is hidden when neither the counts nor any flag produced text.
					if (sb.length() > 0) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(sb.toString());
					} else {
						view.setVisibility(View.GONE);
					}
					break;
			}
			return true;
		} else {
			// For any other column, the view is hidden when its text is empty, yet false is still
			// returned so the adapter writes the text.
			final String textToShow = cursor.getString(columnIndex);
			int visibility = View.GONE;
			if (!StringUtils.isEmpty(textToShow)) {
				visibility = View.VISIBLE;
			}
			view.setVisibility(visibility);
		}
		return false;

	}

	/**
	 * Reads its filter from the Bundle given to onCreateLoader. idMenuSortKey and "GroupBy" are
	 * the same keys that onSaveInstanceState writes.
	 */
	public static final class ScheduleCursorLoader extends AsyncTaskLoader<Cursor> {
		private final Context context;
		private final String name;
		private final String query;
		private final long groupId;
		private final int sortId;
		private boolean groupBy;

		public ScheduleCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			name = args.getString(CheckableListFragment.KEY_NAME);
			// the name filter of queryRowsForTalk is the search text
			query = args.getString(CheckableListFragment.SEARCH_KEY);
			groupId = args.getLong(CheckableListFragment.KEY_GROUP_ID);
			sortId = args.getInt(idMenuSortKey);
			groupBy = args.getBoolean("GroupBy");
		}

		@Override
		public Cursor loadInBackground() {
			// The helper is closed in finally on every path, including a null query result.
			ScheduleDatabase helper = new ScheduleDatabase(context, true);
			Cursor cursor;
			try {
				helper.openReadable();
				boolean forPrint = false;
				cursor = helper.queryRowsForTalk(name, query, groupId, sortId, groupBy, forPrint);
				if (cursor == null)
					return null;
				// The grouped path returns the wrapped cursor at once and skips the getCount
				// below. The finally block still closes the helper afterwards.
				if (LocationListActivity.checkedValue(groupBy)) {
					return new CheckableListFragment.GroupedCursor(cursor);
				}
				// Run the query while the database is open
				cursor.getCount();
			} finally {
				helper.closeHelper();
			}
			return cursor;
		}
	}

	/**
	 * Package-private so that ScheduleExportTask can read the current sort through its fragment
	 * reference.
	 */
	int sortId;

	private boolean groupBy;
	private BaseListAdapter adapter;

	/**
	 * Reloads only on a real change. searchText must be non-null here, because equals is called on
	 * it.
	 */
	public void setSearchText(final String newText) {
		if (!searchText.equals(newText)) {
			searchText = newText;
			reloadLoader();
		}
	}

	/**
	 * Runs the filtered export on a new thread. path must be a String at runtime because of the
	 * cast.
	 */
	public void exportFiltered(ExportMode mode, CharSequence path, String filterQuery) {
		new Thread(buildExportTask(mode, getActivity(), (String) path, filterQuery, name, groupId, sortId, groupBy)).start();
	}

	/**
	 * Builds the grid of publishers against the selected arrangements on a new thread.
	 */
	public void exportSelected(final ExportMode mode, final CharSequence path, final String selected) {

		new Thread(buildPrintTask(mode, getActivity(), selected)).start();
	}

	/**
	 * ScheduleExportTask takes the sort from fragment.sortId when it runs, so the sort in force at
	 * that moment is the one exported.
	 */
	private Runnable buildExportTask(final ExportMode mode, final Activity activity, final String fileWithPath, final String alternativeQuery, final String searchText, final long groupId, final int sortId, final boolean groupBy) {
		return new ScheduleExportTask(this, activity, alternativeQuery, searchText, groupId, groupBy, fileWithPath, mode);

	}

	/**
	 * Produces a sheet with publishers as rows and the selected arrangements as columns. Each
	 * assignment is marked with 1 and each column is totalled. Without write permission for the
	 * chosen mode, it returns before opening the database.
	 */
	private Runnable buildPrintTask(final ExportMode method, final Activity activity, final String selected) {
		return new Runnable() {
			@Override
			public void run() {
				ExportTarget output = FileExportUtils.getExportXlsFolder(activity);
				if (!output.hasWritePermissionFor(activity, method)) {
					return;
				}
				ScheduleDatabase helper = new ScheduleDatabase(activity, true);
				// Holds one cursor per arrangement in column order, so sheet column i reads entry
				// i - 1. All of them are closed in finally.
				List<Cursor> assignedStudents = new ArrayList<Cursor>();
				Cursor students = null;
				Cursor arrangements = null;
				try {
					helper.openReadable();
					arrangements = helper.getArrangements(searchText, selected);
					if (arrangements != null) {

						String labelTitle = activity.getString(R.string.publiManagerTitle);
						String labelSheetName = activity.getString(R.string.servicesAssignations);

						StyleSheet workbook = new StyleSheet();
						Sheet worksheet = workbook.addSheet(labelSheetName);
						worksheet.addTitleRow2(labelTitle);
						worksheet.addTitleRow(labelSheetName);
						CellXf plainFmt = worksheet.getPlainFormat();
						CellXf italicFmt = worksheet.getBlueFormat();
						CellXf boldFmt = worksheet.newCellFormat();

						// header row: one column per arrangement
						Row headerRow = worksheet.insertRow(worksheet.lastRow + 2);
						headerRow.adjustHeight(16);
						Alignment alignTopCenter = new Alignment(VerticalAlignment.Center, HorizontalAlignment.Center);
						alignTopCenter.wrapText = 1;
						CellXf headerFmt = worksheet.registerFormat(plainFmt);
						headerFmt.alignment = alignTopCenter;
						CellXf groupFmt = null;
						if (groupBy) {
							groupFmt = worksheet.getTotalFormat();
						}
						CellXf totalFmt = worksheet.registerFormat(italicFmt);

						totalFmt.alignment = alignTopCenter;
						italicFmt.alignment = alignTopCenter;
						boldFmt.alignment = alignTopCenter;

						// Column 0 holds names at width 32. Each arrangement then adds a column of
						// width 16 at index counterAssign.
						worksheet.insertColumn(0, 32);
						headerRow.setString(0, activity.getString(R.string.top_weekday)).setStyle(plainFmt);
						int counterAssign = 0;
						if (arrangements.moveToFirst()) {
							int colForDayOfWeek = arrangements.getColumnIndex("DayOfWeek");
							int colForHourStart = arrangements.getColumnIndex("HourStart");
							int colForHourEnd = arrangements.getColumnIndex("HourEnd");
							do {
								int digitOfDow = arrangements.getInt(colForDayOfWeek);
								final String hourStart = arrangements.getString(colForHourStart);
								final String hourEnd = arrangements.getString(colForHourEnd);

								// Header text is the weekday name, a newline, then start and end
								// joined by "-"; for example, hours 09:00 and 11:00 give
								// "09:00-11:00" on the second line.
								String dayWeekHour = DateUtils.getWeekdayName(activity, digitOfDow).concat("\n").concat(hourStart).concat("-").concat(hourEnd);

								counterAssign++;
								worksheet.insertColumn(counterAssign, 16);
								headerRow.setString(counterAssign, dayWeekHour).setStyle(headerFmt);

								// Fetches the students assigned to this day and time now, so the
								// list index stays aligned with column counterAssign.
								assignedStudents.add(helper.getStudentsForAssignment(digitOfDow, hourStart, hourEnd));
							} while (arrangements.moveToNext());
						}

						// read publishers
						SharedPreferences prefs = activity.getSharedPreferences("studentsPublisher", Context.MODE_PRIVATE);

						// Sort and grouping come from the "studentsPublisher" preferences, not
						// from this fragment's filter. The defaults are sort 11, ascending and
						// grouped.
						int idMenuSort = prefs.getInt("IdMenuSort", 11);
						boolean sortAsc = prefs.getBoolean("sortASC", true);
						boolean groupPrints2 = prefs.getBoolean("GroupBy", true);
						// Group rows need a style even when the fragment itself is not grouped.
						if (groupPrints2 && groupFmt == null) {
							groupFmt = worksheet.getTotalFormat();
						}

						students = helper.queryStudents(GroupingSettings.buildSelectColumns(activity, idMenuSort, sortAsc, -200, groupPrints2, GroupingSettings.ListType.Publishers, Boolean.FALSE), null, -2L, -200, groupPrints2, null);

						if (students != null) {
							if (students.moveToFirst()) {
								int colForId = students.getColumnIndex("_id");
								int colForName = students.getColumnIndex("FullName");
								int sectionNameCol = students.getColumnIndex("GroupDesc");
								int rowCurrent = worksheet.lastRow + 1;
								int nameCounter = 0;
								do {
									Row studentRow = worksheet.insertRow(rowCurrent);
									// In grouped output, rows whose id GroupedCursorAdapter treats
									// as a group id are section headers. They get the group name
									// and a format range spanning every arrangement column, and
									// they are not counted in nameCounter.
									if (groupPrints2 && (!students.isNull(colForId) && GroupedCursorAdapter.isGroupId(students.getLong(colForId)))) {
										studentRow.setString(0, "  " + students.getString(sectionNameCol)).setStyle(groupFmt);
										studentRow.adjustHeight(3);
										worksheet.addFormatRange(0, rowCurrent, counterAssign, rowCurrent);
									} else {
										nameCounter++;
										studentRow.setString(0, students.getString(colForName));
										// mark the arrangements the publisher is assigned to
										for (int i = 1; i <= counterAssign; i++) {
											// containsId rescans this column's cursor for every
											// publisher, so the work grows as publishers ×
											// arrangements × assigned rows.
											if (containsId(students.getLong(colForId), assignedStudents.get(i - 1))) {
												studentRow.setInteger(i, 1).setStyle(boldFmt);
											}
										}
									}
									rowCurrent++;
								} while (students.moveToNext());

								Row totalRow = worksheet.insertRow(rowCurrent);
								totalRow.setString(0, activity.getString(R.string.assigned).concat(" (").concat(String.valueOf(nameCounter)).concat(")")).setStyle(italicFmt);
								// Each column sum runs from the row after the header to the row
								// just above the total. Group rows hold no numbers, so three
								// marked publishers in column 2 give 3 there.
								int start = headerRow.rowNumber + 1;
								for (int i = 1; i <= counterAssign; i++) {
									totalRow.setSum(i, start, totalRow.rowNumber - 1).setStyle(totalFmt);
								}
							}

							// The sheet is saved whenever the publisher query returned a cursor,
							// even an empty one, which gives headers only. Sharing is skipped when
							// saving yields no uri.
							final Uri uri = output.saveSheetAs(activity, workbook, labelSheetName);
							if (uri != null) {
								FileExportUtils.shareXlsxWithText(method, uri, activity, labelTitle, labelSheetName, ActionUtils.minusFiveFlag, 2131230918, null,
										ActionUtils.getPublishersLabel(activity));
							}
						}
					}
				} catch (Error e) {
					ErrorReporter.reportError(e, activity);
				} catch (Exception e) {
					ErrorReporter.reportException(e, activity);
				} finally {
					// Every cursor is closed here, including each per-arrangement cursor, before
					// the helper is closed.
					FileExportUtils.closeCursor(students);
					FileExportUtils.closeCursor(arrangements);
					for (Cursor c : assignedStudents) {
						FileExportUtils.closeCursor(c);
					}
					helper.closeHelper();
				}

			}
		};
	}

	/**
	 * Scans column 0 linearly for the id and moves the given cursor each call. Returns false for
	 * an empty cursor.
	 */
	private static boolean containsId(long idStudent, Cursor cursor) {
		boolean contains = false;

		if (cursor.moveToFirst()) {
			do {
				if (cursor.getLong(0) == idStudent) {
					contains = true;
					break;
				}

			} while (cursor.moveToNext());
		}
		return contains;

	}

	public void reloadLoader() {
		restartLoader(false, buildLoaderArgs());
	}

	/**
	 * The adapter is rebuilt only when the grouping mode or the name changes. query is updated
	 * only together with a new name, and the loader always restarts. name must be non-null here.
	 */
	public void updateFilter(String searchText, int sort, String searchQuery, long idFilterGroup, boolean filterGroupBy) {
		boolean refreshAdapter = false;
		if (groupBy != filterGroupBy) {
			refreshAdapter = true;
		}
		groupId = idFilterGroup;
		sortId = sort;
		groupBy = filterGroupBy;

		if (!name.equals(searchText)) {
			name = searchText;
			query = searchQuery;
			refreshAdapter = true;
		}
		if (refreshAdapter) {
			refreshAdapter();
		}
		reloadLoader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasOptionsMenu = true;
		autoLoad = true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

		// The loader id is ignored, so every loader of this fragment builds the same schedule
		// query from args.
		return new ScheduleCursorLoader(context, args);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Reads back the keys that onSaveInstanceState writes.
		sortId = savedInstanceState.getInt(idMenuSortKey);
		groupBy = savedInstanceState.getBoolean("GroupBy");
	}


	@Override
	public void updateTitle() {
		//recreate list adapter:
		refreshAdapter();
		// The adapter is rebuilt first so that its grouping mode matches the cursor the loader
		// delivers.
		initLoader(buildLoaderArgs());

	}

	/**
	 * Only stores the filter. Nothing reloads until updateTitle, reloadLoader or updateFilter
	 * runs.
	 */
	public void setFilterState(String name, int sortId, String query, boolean groupBy, long groupId, boolean isChecked) {
		this.name = name;
		this.sortId = sortId;
		this.query = query;
		this.groupId = groupId;
		this.groupBy = groupBy;
		this.multipleChoice = isChecked;
	}

	/**
	 * Shared key for the sort, used both in saved state and in loader arguments.
	 */
	private static String idMenuSortKey = "IdMenuSort";

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt(idMenuSortKey, sortId);
		outState.putBoolean("GroupBy", groupBy);
	}

	private BaseListAdapter buildAdapter() {
		// Built with a null cursor and the current query, sort and grouping.
		return createListAdapter(context, this, query, sortId, groupBy, null);
	}

	/**
	 * Maps query columns to item views and sends each mapped column through bindCellValue first.
	 * GroupDesc goes to the section header when grouped and to bottomText2 otherwise.
	 */
	private static BaseListAdapter createListAdapter(final Context context, final CheckableListFragment fragment, final String query, final int sort, final boolean groupBy, Cursor aCursor) {
		List<String> fromColumns = new ArrayList<String>();
		List<Integer> toTextViews = new ArrayList<Integer>();
		BaseListAdapter adapter;

		fromColumns.add("LocationName");
		toTextViews.add(R.id.toptext);

		fromColumns.add("DayOfWeek");
		toTextViews.add(R.id.colComposite1);

		fromColumns.add("idGroup");
		toTextViews.add(R.id.colComposite2);

		fromColumns.add("Notes");
		toTextViews.add(R.id.bottomText);

		if (LocationListActivity.checkedValue(groupBy)) {
			fromColumns.add("GroupDesc");
			toTextViews.add(R.id.section_name);
			adapter = new GroupedCursorAdapter(context, R.layout.talk_item, R.layout.list_head, aCursor, fromColumns, toTextViews);
		} else {
			fromColumns.add("GroupDesc");
			toTextViews.add(R.id.bottomText2);
			adapter = new CursorListAdapter(context, R.layout.talk_item, aCursor, fromColumns, toTextViews, 0, query);
		}
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
				return bindCellValue(context, view, cursor, columnIndex);
			}
		});
		return adapter;
	}

	public void refreshAdapter() {
		// A new adapter is needed because grouped and flat modes use different adapter classes.
		adapter = buildAdapter();
		setListAdapter(adapter);
	}
}
