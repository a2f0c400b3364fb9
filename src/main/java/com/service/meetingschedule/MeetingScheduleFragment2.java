/*
 * Shows a meeting schedule as a list fed by a loader, and builds spreadsheet workbooks from the
 * same schedule data to share or import. The fields filter, date, option, includeHidden and
 * groupBy are set through setSettings, changeOption or restoreState. onSaveInstanceState saves
 * them under the same keys that ScheduleLoader reads back from its args, and both the loader and
 * the export tasks read them. For the list, buildAdapter maps cursor columns to row views and
 * sends each bind through bindRow, while ScheduleLoader queries ScheduleDatabase off the main
 * thread. Each start method runs one Runnable on a new thread that checks write permission,
 * queries its own database connection, fills a StyleSheet and hands it to FileExportUtils or
 * ImportPreference. The export and import paths close their cursor and helper in a finally block,
 * while the loader closes only the helper and returns its cursor.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.PeriodSpec;
import com.service.meetingschedule.preferences.ImportPreference;

import java.util.ArrayList;
import java.util.List;

import app.db.GroupedCursorAdapter;
import app.db.MenuAdapter;
import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportMode;
import app.export.FileExportUtils.ExportTarget;
import lists.CheckableListFragment;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;

/**
 * List of meeting schedule entries.
 *
 */
public class MeetingScheduleFragment2
        extends CheckableListFragment
{
    /**
     * Menu selection passed to getScheduleByItem. It is written to and read from the saved-state
     * bundle, so it must be set before onSaveInstanceState runs.
     */
    private MenuAdapter.MenuItem2 filter;
    /**
     * Reference date of the period, combined with option into the PeriodSpec for queries and
     * exports. changeOption calls isSameDate on it, so it must be set before that call.
     */
    private CivilDate        date;
    /**
     * Period selector paired with date. applyOption treats -1 and -10 as reasons to rebuild the
     * adapter, the meeting export skips its subtitle row for 1, and the weekly exports name the
     * first sheet after the subtitle for 6.
     */
    private int              option;
    /**
     * Passed to every query as the include-hidden flag. The background export tasks read it when
     * they run, not when they are started.
     */
    public boolean        includeHidden;
    /**
     * Picks the grouped row layout, adds the Day column mapping and changes what bindRow writes
     * for columns 6 and 9. It is also passed to the loader's query.
     */
    public boolean        groupBy;

    /**
     * Today's date, captured on each buildAdapter call. bindRow compares every row's date with it
     * to mark today's rows, so it only moves forward when the adapter is rebuilt.
     */
    private CivilDate currentDate;

    /**
     * Queries service assignments with publishers for the period of date and option and writes
     * them into one named sheet of the given workbook. It returns false after reporting any Error
     * or Exception and true otherwise, and the cursor and helper are closed on both paths.
     * createImportTask calls it on a background thread after importServiceMeetings, which fills a
     * different sheet of the same workbook.
     */
    public static boolean importPublicWitnessing(
            StyleSheet pfXls, final Activity activity, CivilDate date, int option, boolean hidden)
    {
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        Cursor list = null;

        try {
            db.open();
            // Rows must arrive so that publishers of the same entry and start time sit next to
            // each other, because writeCell merges only consecutive rows.
            list = db.getServiceAssignmentsWithPublishers(new PeriodSpec(date, option), hidden);
            // Custom writer that handles three columns. writeCell returns true for Year,
            // PublisherName and Notes and false for all others, and both total callbacks are
            // empty, so this writer adds no totals.
            BorderSide side = new BorderSide() {
                @Override
                public boolean writeCell(StyleSheet.Sheet pg, Cursor cursor, int colNo, int outColumn, StyleSheet.Sheet.Row row) {
                    // Year is only one part of the date, so the cell shows the whole date of the
                    // row, formatted with the activity.
                    if (colNo == cursor.getColumnIndex("Year")) {
                        CivilDate dt = new CivilDate(cursor);
                        row.setString(outColumn, dt.formatDate(activity));
                        return true;
                    } else if (colNo == cursor.getColumnIndex("PublisherName")) {
                        // publishers of the same entry and start time are joined into one cell
                        StringBuilder sb = new StringBuilder();
                        sb.append(cursor.getString(colNo));
                        int indexWeekId = cursor.getColumnIndex("_id");
                        int indexTimeStart = cursor.getColumnIndex("HourStartPW");
                        long weekId = cursor.getLong(indexWeekId);
                        String timeStart = cursor.getString(indexTimeStart);

                        // Collects the names of the following rows while they share the _id and
                        // start time of the current row. For example, rows (5, 09:00, Ann), (5,
                        // 09:00, Bob), (5, 10:00, Cid) give "Ann, Bob" for the first row.
                        while (cursor.moveToNext() && cursor.getLong(indexWeekId) == weekId && cursor.getString(indexTimeStart).equals(timeStart)) {
                            sb.append(", ");
                            sb.append(cursor.getString(colNo));
                        }
                        // The loop stops on the first row that does not match, or past the end.
                        // Moving back one leaves the cursor on the last merged row, Bob in the
                        // example, so the caller's next advance lands on Cid.
                        cursor.moveToPrevious();
                        row.setString(outColumn, sb.toString());
                        // The cell after the names is filled from the cursor column that follows
                        // PublisherName, so the column order of the query matters here. outColumn + 1
                        // is the next position in the same output row.
                        colNo++;
                        // A null in the following cursor column leaves the next output cell
                        // untouched.
                        if (!cursor.isNull(colNo)) {
                            row.setString(outColumn + 1, cursor.getString(colNo));
                        }
                        return true;
                    } else if (colNo == cursor.getColumnIndex("Notes")) {
                        // Notes is added right after PublisherName in the border columns, so its
                        // cell may already have been written through outColumn + 1. Returning true
                        // without writing leaves that value in place.
                        return true;
                    }
                    return false;
                }

                @Override
                public void writeTotalHeader(StyleSheet.Sheet pg, Cursor cursor, int column, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {

                }

                @Override
                public void writeTotal(StyleSheet.Sheet pg, Cursor cursor, int colNo, int outColumn, StyleSheet.Sheet.Row row) {

                }
            };
            // Columns are added in output order, and each entry names a cursor column, its header
            // text and a width.
            Border border = new Border(activity, list);
            border.forImport = true;
            border.addColumn("LocationName", activity.getString(R.string.location), 2.5f);
            border.addColumn("Year", activity.getString(R.string.date), 1.4f);
            border.addColumn("HourStartPW", activity.getString(R.string.start_time), 1.0f);
            border.addColumn("HourEndPW", activity.getString(R.string.end_time), 1.0f);
            border.addColumn("PublisherName", activity.getString(2131755875), 3.5f);
            border.addColumn("Notes", activity.getString(R.string.notes), 3.0f);

            StyleSheet.Sheet pg = pfXls.getSheet("IMPORT_PUBLIC_WITNESSING_MS");
            // Both import methods step lastRow back by one on their sheet before filling it.
            pg.lastRow--;
            FileExportUtils.fillSheetFromCursor(activity, pg, list, border, side);
        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
            return false;
        } catch (Exception e) {
            ErrorReporter.re(e, activity);
            return false;
        } finally {
            // Runs even when open or the query failed, in which case list is still null.
            FileExportUtils.closeCursor(list);
            db.closeHelper();
        }
        return true;
    }

    /**
     * Same flow as importPublicWitnessing, but for service meetings: it queries the meeting
     * schedule for the period and writes it into its own sheet. Only Year gets custom handling
     * here, and success becomes true only after the sheet has been filled.
     */
    public static boolean importServiceMeetings(
            StyleSheet pfXls, final Activity activity, CivilDate date, int option, boolean hidden)
    {
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        boolean success = false;
        Cursor list = null;

        try {
            db.open();
            list = db.queryMeetingSchedule(-16, date, option, hidden, false, false, true, true);

            BorderSide side = new BorderSide() {
                @Override
                public boolean writeCell(StyleSheet.Sheet pg, Cursor cursor, int colNo, int outColumn, StyleSheet.Sheet.Row row) {
                    if (colNo == cursor.getColumnIndex("Year")) {
                        CivilDate dt = new CivilDate(cursor);
                        row.setString(outColumn, dt.formatDate(activity));
                        return true;
                    }
                    return false;
                }

                @Override
                public void writeTotalHeader(StyleSheet.Sheet pg, Cursor cursor, int column, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {

                }

                @Override
                public void writeTotal(StyleSheet.Sheet pg, Cursor cursor, int colNo, int outColumn, StyleSheet.Sheet.Row row) {

                }
            };

            Border border = new Border(activity, list);
            border.forImport = true;
            border.addColumn("LocationName", activity.getString(R.string.location), 2.5f);
            border.addColumn("Year", activity.getString(R.string.date), 1.4f);
            border.addColumn("HourStart", activity.getString(2131755349), 1.0f);
            border.addColumn("ConductorName", activity.getString(R.string.conductor), 2.5f);
            border.addColumn("GroupListNames", activity.getString(R.string.groups_list), 2.5f);
            border.addColumn("Notes", activity.getString(R.string.notes), 3.0f);

            StyleSheet.Sheet pg = pfXls.getSheet("IMPORT_SERVICE_MEETINGS_MS");
            pg.lastRow--;
            FileExportUtils.fillSheetFromCursor(activity, pg, list, border, side);
            success = true;

        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
            success = false;
        } catch (Exception e) {
            ErrorReporter.re(e, activity);
            success = false;
        } finally {
            FileExportUtils.closeCursor(list);
            db.closeHelper();
        }

        return success;
    }

    /**
     * ViewBinder logic for one view of a list row, chosen by cursor column index. Under
     * SimpleCursorAdapter.ViewBinder, true means the view was fully bound here and false lets the
     * adapter apply its default text binding afterwards; index 8 and the fallback return false for
     * that reason. Columns 6, 7 and 8 together form the row's date, and column 3 is the entry type
     * that decides the detail text.
     */
    private boolean bindRow(Context context, View view, Cursor cursor, int index, boolean groupBy)
    {
        // The date view gets the full date built from columns 6 to 8, that is index - 1 through
        // index + 1.
        if (index == 7) {
            ((TextView) view).setText(new CivilDate(cursor, index - 1, index, index + 1).formatDate(context));
            return true;
        }
        // In grouped mode the column 6 view shows a fixed string resource; otherwise it shows the
        // weekday name of the row's date.
        if (index == 6) {
            if (groupBy) {
                ((TextView) view).setText(2131755162);
            } else {
                ((TextView) view).setText(new CivilDate(cursor, index, index + 1, index + 2).getWeekdayLongName(context));
            }
            return true;
        }
        if (index == 8) {
            // Marks the row when its date equals currentDate, then returns false so the adapter
            // still writes column 8's text into the view.
            ScheduleViews.markToday(context, view,
                    new CivilDate(cursor.getInt(6), cursor.getInt(7), cursor.getInt(index)).isSameDate(currentDate));
            return false;
        }
        // Column 9 text appears only for type 1 rows, judged by column 3. In grouped mode, rows
        // with no positive week type in column 5 get the weekday name and a space as a prefix. For
        // example, a grouped type 1 row with week type 0 and column 9 "19:00" shows the weekday
        // name followed by " 19:00", while a type 2 row shows only that prefix.
        if (index == 9) {
            String prefix;
            if (groupBy && cursor.getInt(5) <= 0) {
                prefix = new CivilDate(cursor, 6, 7, 8).getWeekdayLongName(context).concat(" ");
            } else {
                prefix = "";
            }
            String text = cursor.getInt(3) == 1 ? prefix.concat(cursor.getString(index)) : prefix;
            ((TextView) view).setText(text);
            return true;
        }
        // A week type of zero or less hides the view; a positive value shows its text from
        // MeetingTexts.
        if (index == 5) {
            int weekType = cursor.getInt(5);
            if (weekType <= 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(MeetingTexts.getWeekTypeText(context, weekType));
            }
            return true;
        }
        // Column 3 holds the entry type. Type 1 builds an HTML bullet list of conductor, topic and
        // groups, type 2 shows the topic or a placeholder line, and any other value hides the
        // view.
        if (index == 3) {
            int type = cursor.getInt(index);
            if (type == 1) {
                StringBuilder builder = new StringBuilder();
                int classroomType = cursor.getInt(3);
                if (classroomType == 1 || classroomType == 2) {
                    if (classroomType == 1) {
                        builder.append(" \u2022 ");
                        builder.append(StringUtils.getLabel(context, R.string.conductor));
                        // A null column 13 means no conductor is assigned. Otherwise the name
                        // comes from column 14, and column 15 equal to 1 marks a favourite.
                        if (cursor.isNull(13)) {
                            // A null in column 13 means no conductor is assigned, so the
                            // unassigned marker is appended in place of a name.
                            ActionUtils.appendUnassigned(builder, context);
                        } else {
                            builder.append(cursor.getString(14));
                            if (cursor.getInt(15) == 1) {
                                ActionUtils.appendFavoriteMark(builder, context);
                            }
                        }
                    }
                    // Column 22 holds the topic, which is appended with its own bullet only when
                    // it is not empty.
                    String topic = cursor.getString(22);
                    if (!StringUtils.isEmpty(topic)) {
                        builder.append(" \u2022 ");
                        builder.append(topic);
                    }
                }
                // Column 18 holds the group names. A line break separates them from any conductor
                // or topic text already in the builder, and without that text they start the
                // content.
                String groups = cursor.getString(18);
                if (!StringUtils.isEmpty(groups)) {
                    if (builder.length() > 0) {
                        builder.append("<br></br>");
                    }
                    builder.append(" \u2022 ");
                    builder.append(groups);
                }
                // With no conductor, topic or groups the view is hidden instead of being left
                // blank.
                if (builder.length() == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    ((TextView) view).setText(Html.fromHtml(builder.toString()));
                }
            } else if (type == 2) {
                String topic = cursor.getString(22);
                view.setVisibility(View.VISIBLE);
                TextView textView = (TextView) view;
                // Without a topic, a placeholder line is built: a bullet, columns 9 and 10 joined
                // by appendArrowPair, a string resource, a space and the unassigned marker.
                if (StringUtils.isEmpty(topic)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(" \u2022 ");
                    ActionUtils.appendArrowPair(context, builder, cursor.getString(9), cursor.getString(10));
                    builder.append(context.getString(2131755335));
                    builder.append(" ");
                    ActionUtils.appendUnassigned(builder, context);
                    textView.setText(Html.fromHtml(builder.toString()));
                } else {
                    textView.setText(Html.fromHtml(topic));
                }
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        // Any other column is shown only when its text is not empty, and returning false leaves
        // the text itself to the adapter.
        view.setVisibility(!StringUtils.isEmpty(cursor.getString(index)) ? View.VISIBLE : View.GONE);
        return false;
    }

    /**
     * Detaches the adapter so the list shows nothing until a new adapter is set.
     */
    private void clearList()
    {
        setListAdapter(null);
    }

    /**
     * Creates the list adapter; the layout depends on {@link #groupBy}.
     */
    private SimpleCursorAdapter buildAdapter() {
        // Refreshed here so that bindRow's today marker follows the date of the latest rebuild.
        currentDate = DateUtils.today();
        // copyColumnsFrom and copyColumnsTo are parallel lists: the n-th column name binds to the
        // n-th view id, so every add to one needs a matching add to the other. Day is mapped only
        // in grouped mode, which also uses the grouped layout.
        List<String> copyColumnsFrom = new ArrayList<>();
        List<Integer> copyColumnsTo = new ArrayList<>();
        copyColumnsFrom.add("LocationName");
        copyColumnsTo.add(R.id.label_row);

        copyColumnsFrom.add("HourStart");
        copyColumnsTo.add(R.id.label_start_time);

        if (groupBy) {
            copyColumnsFrom.add("Day");
            copyColumnsTo.add(R.id.label_day);
        }

        copyColumnsFrom.add("WeekType");
        copyColumnsTo.add(R.id.label_content);

        copyColumnsFrom.add("idGroup");
        copyColumnsTo.add(R.id.label_group_name);

        copyColumnsFrom.add("Notes");
        copyColumnsTo.add(R.id.sofr);

        copyColumnsFrom.add("Month");
        copyColumnsTo.add(R.id.du);

        copyColumnsFrom.add("Year");
        copyColumnsTo.add(R.id.dt);

        // The adapter starts with no cursor. The row layout follows groupBy at build time, so a
        // change of groupBy needs a rebuild before the layout changes.
        SimpleCursorAdapter adapter = new GroupedCursorAdapter(
                activity,
                groupBy ? R.layout.row_schedule2g : R.layout.row_schedule2,
                2131493023,
                null, copyColumnsFrom, copyColumnsTo
        );

        // The binder reads the groupBy field on each bind, not a value fixed when the adapter was
        // built.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int index) {
                return bindRow(activity, view, cursor, index, groupBy);
            }
        });
        return adapter;
    }

    /**
     * Builds a one-sheet workbook that lists meeting assignments as label and value pairs under
     * month headers, then saves and shares it. It reads filter, date, option and includeHidden
     * when it runs on the background thread, so later changes to those fields before it starts do
     * affect the export.
     */
    private Runnable createMeetingPdfTask(final ExportMode mode, final Activity activity)
    {
        return new Runnable() {
            @Override
            public void run() {
                // Without write permission for mode, the task ends here and does nothing.
                final ExportTarget exportXlsFolder = FileExportUtils.getExportXlsFolder(activity);
                if (exportXlsFolder.hasWritePermissionFor(activity, mode)) {
                    ErrorReporter.showMessage(activity, activity.getString(R.string.exporting_data));
                    ScheduleDatabase db = new ScheduleDatabase(activity, true);
                    Cursor cursor = null;
                    try {
                        db.open();
                        // Same arguments as ScheduleLoader's query, except that grouping is always
                        // passed as false.
                        cursor = db.getScheduleByItem(filter, date, option, includeHidden, false,
                                true, false, false);

                        String title = activity.getString(R.string.meeting_assignments);
                        String subTitle = AssignmentRows.getSubtitle(activity, date, option);
                        StyleSheet xls = new StyleSheet();
                        StyleSheet.Sheet page = xls.addSheet();
                        page.addTitleRow2(title);

                        // For option 1 no subtitle row is added, but the subtitle is still passed
                        // to saveSheetWithName and to the share call.
                        if (option != 1) {
                            page.addTitleRow(subTitle);
                        }

                        // Column 0 holds the labels and column 1 the values, and month headers and
                        // empty-day rows are merged across both columns.
                        page.addColumnWithWidth(24.0f);
                        page.addColumnWithWidth(62.4f);
                        StyleSheet.CellXf formatMonth = page.createHeaderFormat();
                        formatMonth.font = page.workbook.createFont();
                        formatMonth.font.bold = true;
                        formatMonth.font.size++;
                        formatMonth.fill = page.createColor("#d9e5fa");

                        StyleSheet.CellXf formatHeader = page.createFormat();
                        formatHeader.font = page.workbook.createFont();
                        formatHeader.font.italic = true;
                        formatHeader.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Right);

                        StyleSheet.CellXf formatHeaderDark = page.copyFormat(formatHeader);
                        formatHeaderDark.font = page.workbook.createFont();
                        formatHeaderDark.font.italic = true;
                        formatHeaderDark.font.bold = true;
                        formatHeaderDark.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Right);

                        StyleSheet.CellXf formatHeaderGray = page.createFormat();
                        formatHeaderGray.font = page.workbook.defaultFont();
                        formatHeaderGray.fill = page.createColor("#F1F1F1");

                        StyleSheet.CellXf formatWeekday = page.createFormat();
                        formatWeekday.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Left);
                        formatWeekday.alignment.indent = 1;

                        StyleSheet.CellXf formatNormalCell = page.copyFormat(formatWeekday);
                        formatNormalCell.font = page.workbook.defaultFont();

                        StyleSheet.CellXf formatNameCell = page.copyFormat(formatNormalCell);
                        formatNameCell.font = page.workbook.createFont();
                        formatNameCell.font.bold = true;
                        formatNameCell.font.italic = true;
                        formatNameCell.font.color = new StyleSheet.Color("C0392B");

                        // Anchor row. Every later row is added at the previous row's number plus
                        // one, so the sheet grows downward from here.
                        StyleSheet.Sheet.Row row = page.addRow(4);
                        CivilDate lastMonth;
                        StyleSheet.Sheet.Cell cell;

                        // A null or empty cursor still produces a saved workbook that holds only
                        // the title rows.
                        if (cursor != null && cursor.moveToFirst()) {
                            // lastMonth starts as a fresh CivilDate. Whenever a row's month
                            // differs from it, a merged month header is written and lastMonth
                            // moves to that row's date.
                            lastMonth = new CivilDate();
                            do {
                                CivilDate currentDay = new CivilDate(cursor, 6, 7, 8);
                                if (!lastMonth.isSameMonth(currentDay)) {
                                    row = page.addRow(row.rowNumber + 1);
                                    row.adjustHeight(6.0f);
                                    cell = row.setString(0, currentDay.formatMonthYear(activity));
                                    cell.setFormat(formatMonth);
                                    page.mergeCells(0, row.rowNumber, 1, row.rowNumber);
                                    lastMonth = currentDay;
                                }

                                // A zero id marks a day with no entry. It gets one merged gray row
                                // with the date and weekday, and no blank spacer row follows it.
                                if (cursor.getLong(0) == 0L) { // empty record
                                    row = page.addRow(row.rowNumber + 1);
                                    cell = row.setString(0, "   " + currentDay.formatDate(activity)
                                            .concat("  (").concat(currentDay.getWeekdayLongName(activity)).concat(")")
                                    );
                                    cell.setFormat(formatHeaderGray);
                                    row.getCell(1).setFormat(formatHeaderGray);
                                    page.mergeCells(0, row.rowNumber, 1, row.rowNumber);

                                } else {
                                    // A non-null week type in column 5 turns the entry into a
                                    // single red line with the matching week_types name; values
                                    // outside 0 to 6 leave that row empty.
                                    if (!cursor.isNull(5)) {
                                            /*
                                            Full line row that shows the week type.
                                             */
                                        row = page.addRow(row.rowNumber + 1);
                                        int index = cursor.getInt(5);
                                        if (index >= 0 && index <= 6) {
                                            cell = row.setString(1, activity.getResources().getStringArray(R.array.week_types)[index]);
                                            cell.setFormat(formatNameCell);
                                        }
                                    } else {
                                        // Column 3 is the entry type. Type 1 gets time, location,
                                        // conductor and optional groups rows, type 2 gets location
                                        // and a publisher row, and other types get only the
                                        // location row.
                                        int ctype =  cursor.getInt(3);
                                            /*
                                            Time row, midweek meetings only.
                                             */
                                        if (ctype ==  1) {
                                            row = page.addRow(row.rowNumber + 1);
                                            cell = row.setString(0, StringUtils.getString(activity, 2131755349));
                                            cell.setFormat(formatHeader);
                                            cell = row.setString(1, cursor.getString(9));
                                            cell.setFormat(formatWeekday);
                                        }
                                            /*
                                            Line showing the location.
                                             */
                                        row = page.addRow(row.rowNumber + 1);
                                        cell = row.setString(0, StringUtils.getString(activity, R.string.location));
                                        cell.setFormat(formatHeader);
                                        cell = row.setString(1, cursor.getString(2));
                                        cell.setFormat(formatWeekday);

                                        if (ctype ==  1) {
                                            row = page.addRow(row.rowNumber + 1);
                                            cell = row.setString(0, StringUtils.getString(activity, R.string.conductor));
                                            cell.setFormat(formatHeaderDark);
                                            cell = row.setString(1, cursor.getString(14));
                                            cell.setFormat(formatNormalCell);

                                            if (!cursor.isNull(18)) {
                                                row = page.addRow(row.rowNumber + 1);
                                                cell = row.setString(0, StringUtils.getString(activity, R.string.groups_list));
                                                cell.setFormat(formatHeader);
                                                cell = row.setString(1, cursor.getString(18));
                                                cell.setFormat(formatWeekday);
                                            }
                                        } else if (ctype ==  2) {
                                            row = page.addRow(row.rowNumber + 1);
                                            cell = row.setString(0, StringUtils.getString(activity, 2131755875));
                                            cell.setFormat(formatHeaderDark);

                                            // The publisher text comes from the HTML topic in
                                            // column 22, turned into plain text with " ★" removed;
                                            // a null topic leaves the cell empty.
                                            String name = "";
                                            if (!cursor.isNull(22)) {
                                                Spanned topicHtml = Html.fromHtml(cursor.getString(22));
                                                name = topicHtml.toString().replace(" ★", "");
                                            }
                                            cell = row.setString(1, name);
                                            cell.setFormat(formatWeekday);
                                        }

                                        // When column 16 is not null, it adds a row with text in
                                        // the value column only.
                                        if (!cursor.isNull(16)) {
                                            row = page.addRow(row.rowNumber + 1);
                                            cell = row.setString(1, cursor.getString(16));
                                        }
                                    }

                                    // Blank spacer row written after each real entry.
                                    row = page.addRow(row.rowNumber + 1);
                                }
                            } while (cursor.moveToNext());
                        }

                        // A null uri skips sharing, and the task then only closes its resources.
                        Uri uri = exportXlsFolder.saveSheetWithName(activity, xls, title, subTitle);
                        if (uri != null) {

                            int rankKey = ActionUtils.rankKey140000(date, option);
                            String pdfFolderName = ActionUtils.getMeetingsLabel(activity);

                            FileExportUtils.shareXlsxWithText(mode, uri, activity,
                                    title, subTitle, rankKey, R.drawable.ic_menu_notepad, null, pdfFolderName);
                        }

                    } catch (Exception e) {
                        // Only Exceptions are caught here; an Error ends the thread after the
                        // finally block has run.
                        ErrorReporter.re(e, activity);
                    } finally {
                        FileExportUtils.closeCursor(cursor);
                        db.closeHelper();
                    }
                }
            }
        };
    }

    /**
     * Builds a workbook of service assignments laid out week by week, one sheet per month. Each
     * weekday, and each run of increasing times within a day, gets its own column. Like the
     * meeting export, it reads date, option and includeHidden at run time.
     */
    private Runnable createWeeklyPdfTask(final ExportMode mode, final Activity activity)
    {
        return new Runnable() {
            @Override
            public void run() {
                final ExportTarget exportXlsFolder = FileExportUtils.getExportXlsFolder(activity);
                if (exportXlsFolder.hasWritePermissionFor(activity, mode)) {
                    ErrorReporter.showMessage(activity, activity.getString(R.string.exporting_data));

                    ScheduleDatabase db = new ScheduleDatabase(activity, true);
                    Cursor cursor = null;
                    try {
                        db.open();
                        // The period is widened so that its start falls on a Monday and its end on
                        // a Sunday before the query runs.
                        PeriodSpec period = new PeriodSpec(date, option);
                        CivilDate startDate = DateUtils.getRangeStart(period);
                        startDate.moveToWeekday(CivilDate.DayOfWeek.monday);
                        CivilDate endDate = DateUtils.getRangeEnd(period);
                        endDate.moveToWeekday(CivilDate.DayOfWeek.sunday);
                        period = new PeriodSpec(startDate, endDate);
                        cursor = db.getServiceAssignments(-16, period, includeHidden, false, false, false, true);


                        String title = activity.getString(R.string.meeting_assignments_by_idStudent);
                        String subTitle = AssignmentRows.getSubtitle(activity, date, option);
                        StyleSheet xls = new StyleSheet();
                        StyleSheet.Sheet pg = xls.addSheet();
                        pg.addTitleRow2(title);
                        // For option 6 the first sheet takes the subtitle as its name, but when
                        // the cursor has rows, the first row renames the sheet after its month.
                        if (option == 6) {
                            pg.name = subTitle;
                        }
                        StyleSheet.Alignment centered = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Center);
                        StyleSheet.CellXf pf_weekday = xls.createFormat();
                        pf_weekday.alignment = centered;
                        pf_weekday.font = xls.createFont();
                        pf_weekday.font.bold = true;// bold
                        pf_weekday.font.size++;
                        pf_weekday.fill = xls.createColor("#A4C2F4");

                        StyleSheet.CellXf pf_type = xls.copyFormat(pf_weekday);
                        pf_type.font = xls.defaultFont();
                        pf_type.fill = xls.createColor("#E9E9E9");

                        StyleSheet.CellXf pf_name = xls.copyFormat(pf_weekday);
                        pf_name.font = xls.defaultFont();
                        pf_name.fill = xls.createColor("#bfd4f7");

                        StyleSheet.CellXf pf_gray = xls.createFormat();
                        pf_gray.font = xls.defaultFont();
                        pf_gray.fill = xls.createColor("#D1D1D1");

                        // rowNo is the next free row in the current column, and colNo is the
                        // current data column. nextRowNo is the deepest row used in the current
                        // week, row is the week's title row and rowName is its weekday header row.
                        if (cursor != null && cursor.moveToFirst()) {
                            int rowNo = 2;
                            int colNo = -1;
                            int currentWeekday = -1;
                            CivilDate currentMonth = new CivilDate();
                            CivilDate currentWeek = new CivilDate();
                            String currentRecord = "";
                            String currentName = "";
                            StyleSheet.Sheet.Row row = null;
                            StyleSheet.Sheet.Row rowName = null;
                            int nextRowNo = 2;
                            boolean hasData;

                            do {
                                // This local date hides the field only inside the loop; the
                                // rankKey call after the loop uses the field again.
                                CivilDate date = new CivilDate(cursor, 6, 7, 8);
                                CivilDate startWeek = DateUtils.startOfWeek(date);
                                // A sheet covers the weeks whose start falls in one month. A week
                                // that starts in one month and ends in the next stays on the sheet
                                // of the first month.
                                if (currentMonth.isEmpty()) {
                                    currentMonth = startWeek.copy();
                                    pg.name = date.formatMonthYear(MeetingScheduleFragment2.this.activity);
                                } else if (!currentMonth.isSameMonth(startWeek)) {
                                    currentMonth = startWeek.copy();
                                    if (row != null) {
                                        pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                                    }
                                    pg = xls.addSheet();
                                    pg.addTitleRow2(title);
                                    pg.name = date.formatMonthYear(MeetingScheduleFragment2.this.activity);

                                    nextRowNo = 2;
                                    colNo = -1;
                                    rowNo = 2;
                                    row = null;
                                }

                                // Each week gets a gray title row at nextRowNo + 1 and a weekday
                                // header row at nextRowNo + 2, with entries below. For example,
                                // the first week on a sheet uses rows 3 and 4, with entries from
                                // row 5. The previous week's title is merged only now, because its
                                // last column is known at this point.
                                if (!currentWeek.isSameDate(startWeek)) {
                                    currentWeek = startWeek;
                                    if (row != null) {
                                        pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                                    }
                                    row = pg.addRow(nextRowNo + 1);
                                    row.adjustHeight(2.0f);
                                    CivilDate lastDayOfWeek = startWeek.copy();
                                    lastDayOfWeek.addDays(6);
                                    String date1 = startWeek.formatDate(activity);
                                    String str = " " + date1 + " " + activity.getString(R.string.to, lastDayOfWeek.formatDate(activity));
                                    StyleSheet.Sheet.Cell cell = row.setString(0, str);
                                    cell.setFormat(pf_gray);

                                    rowNo = nextRowNo + 3;

                                    rowName = pg.addRow(nextRowNo + 2);
                                    rowName.adjustHeight(16.0f);
                                    colNo = -1;
                                    currentWeekday = -1;
                                }

                                // a new column starts for each weekday and whenever the time does not increase
                                if (currentWeekday != date.getWeekday() || currentName.compareTo(cursor.getString(9)) >= 0) {
                                    currentWeekday = date.getWeekday();
                                    pg.setColumnWidth(colNo + 1, 2.8f);
                                    colNo = colNo + 2;
                                    pg.setColumnWidth(colNo, 24.0f);
                                    StyleSheet.Sheet.Cell cell = rowName.setString(colNo, date.getWeekdayLongName(activity));
                                    cell.setFormat(pf_weekday);

                                    // A new column restarts just below the weekday header and
                                    // clears currentRecord, so the next row writes its heading.
                                    rowNo = rowName.rowNumber + 1;
                                    currentRecord = "";
                                }

                                currentName = cursor.getString(9);
                                // Column 2 names the record. When it changes within a column, one
                                // empty row is left before the new heading, unless the column is
                                // still empty.
                                if (!StringUtils.isEqual(currentRecord, cursor.getString(2))) {
                                    if (!currentRecord.isEmpty()) {
                                        rowNo++;
                                    }
                                    currentRecord = cursor.getString(2);
                                    StyleSheet.Sheet.Cell cell = pg.getRow(rowNo).setString(colNo, currentRecord);
                                    cell.setFormat(pf_name);
                                    rowNo++;
                                }

                                // Each entry takes two rows: the time from column 9 in the gray
                                // format, and the publisher from column 14 below it.
                                String publisherName = cursor.getString(14);
                                pg.getRow(rowNo).setString(colNo, currentName).setFormat(pf_type);
                                pg.getRow(rowNo + 1).setString(colNo, publisherName);
                                rowNo += 2;
                                // nextRowNo keeps the deepest row of any column in this week, so
                                // the next week starts below the longest column.
                                nextRowNo = Math.max(nextRowNo, rowNo);

                                hasData = cursor.moveToNext();
                            } while (hasData);

                            // Merges the last week's title row after the loop, since no later week
                            // is left to do it.
                            if (row != null) {
                                pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                            }
                        }

                        // Saved even when the cursor had no rows; the workbook then holds the
                        // first sheet with only its title.
                        Uri uri = exportXlsFolder.saveSheetWithName(activity, xls, title, subTitle);
                        if (uri != null) {

                            int rankKey = ActionUtils.rankKey160000(date, option);
                            String pdfFolderName = ActionUtils.getMeetingsLabel(activity);
                            FileExportUtils.shareXlsxWithText(mode, uri, activity,
                                    title, subTitle, rankKey, R.drawable.ic_menu_notepad, null, pdfFolderName
                            );
                        }

                    } catch (Exception e) {
                        ErrorReporter.re(e, activity);
                    } finally {
                        FileExportUtils.closeCursor(cursor);
                        db.closeHelper();
                    }
                }
            }
        };
    }

    /**
     * Same sheet, week and column layout as createWeeklyPdfTask, but each entry lists group
     * members and their participants instead of a time and publisher.
     */
    private Runnable createGroupedWeeklyPdfTask(final ExportMode mode, final Activity activity)
    {
        return new Runnable() {
            @Override
            public void run() {
                final ExportTarget exportXlsFolder = FileExportUtils.getExportXlsFolder(activity);
                if (exportXlsFolder.hasWritePermissionFor(activity, mode)) {
                    ErrorReporter.showMessage(activity, activity.getString(R.string.exporting_data));

                    ScheduleDatabase db = new ScheduleDatabase(activity, true);
                    Cursor cursor = null;
                    try {
                        db.open();
                        PeriodSpec period = new PeriodSpec(date, option);
                        CivilDate startDate = DateUtils.getRangeStart(period);
                        startDate.moveToWeekday(CivilDate.DayOfWeek.monday);
                        CivilDate endDate = DateUtils.getRangeEnd(period);
                        endDate.moveToWeekday(CivilDate.DayOfWeek.sunday);
                        period = new PeriodSpec(startDate, endDate);
                        cursor = db.getServiceAssignments(-17, period, includeHidden, false, false, false, true);

                        String title = activity.getString(R.string.meeting_assignments_by_group_leader);
                        String subTitle = AssignmentRows.getSubtitle(activity, date, option);
                        StyleSheet xls = new StyleSheet();
                        StyleSheet.Sheet pg = xls.addSheet();
                        pg.addTitleRow2(title);
                        if (option == 6) {
                            pg.name = subTitle;
                        }
                        StyleSheet.Alignment centered = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Center);
                        StyleSheet.CellXf pf_weekday = xls.createFormat();
                        pf_weekday.alignment = centered;
                        pf_weekday.font = xls.createFont();
                        pf_weekday.font.bold = true;// bold
                        pf_weekday.font.size++;
                        pf_weekday.fill = xls.createColor("#A4C2F4");

                        StyleSheet.CellXf pf_type = xls.copyFormat(pf_weekday);
                        pf_type.font = xls.defaultFont();
                        pf_type.fill = xls.createColor("#E9E9E9");

                        StyleSheet.CellXf pf_name = xls.copyFormat(pf_weekday);
                        pf_name.font = xls.defaultFont();
                        pf_name.fill = xls.createColor("#bfd4f7");

                        StyleSheet.CellXf pf_gray = xls.createFormat();
                        pf_gray.font = xls.defaultFont();
                        pf_gray.fill = xls.createColor("#D1D1D1");

                        if (cursor != null && cursor.moveToFirst()) {
                            int rowNo = 2;
                            int colNo = -1;
                            int currentWeekday = -1;
                            CivilDate currentMonth = new CivilDate();
                            CivilDate currentWeek = new CivilDate();
                            String currentRecord = "";
                            String currentName = "";
                            boolean hasData;
                            StyleSheet.Sheet.Row row = null;
                            StyleSheet.Sheet.Row rowName = null;
                            int nextRowNo = 2;

                            do {
                                CivilDate date = new CivilDate(cursor, 6, 7, 8);
                                CivilDate startWeek = DateUtils.startOfWeek(date);
                                if (currentMonth.isEmpty()) {
                                    currentMonth = startWeek.copy();
                                    pg.name = date.formatMonthYear(MeetingScheduleFragment2.this.activity);
                                } else if (!currentMonth.isSameMonth(startWeek)) {
                                    currentMonth = startWeek.copy();
                                    if (row != null) {
                                        pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                                    }
                                    pg = xls.addSheet();
                                    pg.addTitleRow2(title);
                                    pg.name = date.formatMonthYear(MeetingScheduleFragment2.this.activity);

                                    nextRowNo = 2;
                                    colNo = -1;
                                    rowNo = 2;
                                    row = null;
                                }

                                if (!currentWeek.isSameDate(startWeek)) {
                                    if (row != null) {
                                        pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                                    }
                                    row = pg.addRow(nextRowNo + 1);
                                    row.adjustHeight(2.0f);
                                    CivilDate lastDayOfWeek = startWeek.copy();
                                    lastDayOfWeek.addDays(6);
                                    String date1 = startWeek.formatDate(activity);
                                    String str = " " + date1 + " " + activity.getString(R.string.to, lastDayOfWeek.formatDate(activity));
                                    StyleSheet.Sheet.Cell cell = row.setString(0, str);
                                    cell.setFormat(pf_gray);

                                    rowNo = nextRowNo + 3;

                                    rowName = pg.addRow(nextRowNo + 2);
                                    rowName.adjustHeight(16.0f);
                                    currentWeek = startWeek;
                                    colNo = -1;
                                    currentWeekday = -1;
                                }

                                // a new column starts for each weekday and whenever the time does not increase
                                if (currentWeekday != date.getWeekday() || currentName.compareTo(cursor.getString(9)) >= 0) {
                                    currentWeekday = date.getWeekday();
                                    pg.setColumnWidth(colNo + 1, 2.8f);
                                    colNo = colNo + 2;
                                    pg.setColumnWidth(colNo, 24.0f);
                                    StyleSheet.Sheet.Cell cell = rowName.setString(colNo, date.getWeekdayLongName(activity));
                                    cell.setFormat(pf_weekday);

                                    rowNo = rowName.rowNumber + 1;
                                    currentRecord = "";
                                }

                                currentName = cursor.getString(9);

                                if (!StringUtils.isEqual(currentRecord, cursor.getString(2))) {
                                    if (!currentRecord.isEmpty()) {
                                        rowNo++;
                                    }
                                    currentRecord = cursor.getString(2);
                                    StyleSheet.Sheet.Cell cell = pg.getRow(rowNo).setString(colNo, currentRecord);
                                    cell.setFormat(pf_name);
                                    rowNo++;
                                }

                                // Column 22 holds the participants and column 23 the members, both
                                // split by newlines, with one participant line per member line.
                                String participant = cursor.getString(22);
                                String member = cursor.getString(23);

                                // Without participants, the member text is written once and rowNo
                                // moves down by one plus the count in column 12. For example, a
                                // count of 3 moves rowNo down by 4, and a negative count never
                                // moves it back.
                                if (StringUtils.isEmpty(participant)) {
                                    pg.getRow(rowNo).setString(colNo, member).setFormat(pf_type);

                                    int memberRowCount = cursor.getInt(12);
                                    rowNo = Math.max(rowNo, rowNo + 1 + memberRowCount);

                                } else {
                                    // one line per member, followed by that member's participants
                                    String[] memberList = member.split("\n");
                                    String[] participantList = participant.split("\n");

                                    // Lines are paired by index, so member needs at least as many
                                    // lines as participant. For example, member "A\nB" and
                                    // participant "x; y\nz" give the rows A, x, y, B, z.
                                    int rowIndex = rowNo;
                                    int listIndex = 0;
                                    for (String p : participantList) {
                                        StyleSheet.Sheet.Cell cell = pg.getRow(rowIndex).setString(colNo, memberList[listIndex]);
                                        cell.setFormat(pf_type);
                                        listIndex++;
                                        rowIndex++;
                                        String[] studentList = p.split("; ");
                                        for (String s : studentList) {
                                            pg.getRow(rowIndex).setString(colNo, s.trim());
                                            rowIndex++;
                                        }
                                    }

                                    // Moves rowNo below the last participant row written.
                                    rowNo = Math.max(rowNo, rowIndex);
                                }

                                nextRowNo = Math.max(nextRowNo, rowNo);
                                hasData = cursor.moveToNext();
                            } while (hasData);

                            if (row != null) {
                                pg.mergeCells(0, row.rowNumber, colNo, row.rowNumber);
                            }
                        }

                        Uri uri = exportXlsFolder.saveSheetWithName(activity, xls, title, subTitle);
                        if (uri != null) {

                            int rankKey = ActionUtils.rankKey150000(date, option);
                            String pdfFolderName = ActionUtils.getMeetingsLabel(activity);
                            FileExportUtils.shareXlsxWithText(mode, uri, activity,
                                    title, subTitle, rankKey, R.drawable.ic_menu_notepad, null, pdfFolderName
                            );
                        }
                    } catch (Exception e) {
                        ErrorReporter.re(e, activity);
                    } finally {
                        FileExportUtils.closeCursor(cursor);
                        db.closeHelper();
                    }
                }
            }
        };
    }

    /**
     * Runs both import sheet builders into one workbook and hands it to ImportPreference when at
     * least one of them succeeded. Unlike the export tasks, the permission check uses the request
     * code for mode, and the whole body, including that check, is inside the try. Each builder
     * reports its own failures and returns false.
     */
    private Runnable createImportTask(final ExportMode mode, final Activity activity)
    {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    final ExportTarget exportXlsFolder = FileExportUtils.getExportXlsFolder(activity);
                    if (exportXlsFolder.hasWritePermission(activity, FileExportUtils.getRequestCode(mode))) {
                        ErrorReporter.showMessage(activity, activity.getString(R.string.exporting_data));

                        StyleSheet xls = new StyleSheet();

                        // both imports run, even if the first one fails
                        boolean success1 = importServiceMeetings(xls, activity, date, option, includeHidden);
                        boolean success2 = importPublicWitnessing(xls, activity, date, option, includeHidden);
                        // Both flags are already computed, so the workbook is sent if either sheet
                        // was filled.
                        boolean success = success1 | success2;
                        if (success) {
                            int rankKey = ActionUtils.rankKey200000(date, option);
                            ImportPreference.sendReadyToImport(
                                    mode,
                                    activity,
                                    xls,
                                    exportXlsFolder,
                                    rankKey,
                                    activity.getString(R.string.meeting_assignments),
                                    AssignmentRows.getSubtitle(activity, date, option),
                                    0L);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.re(e, activity);
                }
            }
        };
    }

    /**
     * Creates the meeting schedule .xlsx export on a background thread.
     */
    public void startMeetingPdf(final ExportMode mode)
    {
        // getActivity() is evaluated here on the calling thread, while the task reads the
        // fragment's settings fields only when it runs.
        Thread thread = new Thread(createMeetingPdfTask(mode, getActivity()));
        thread.start();
    }

    public void startImport(final ExportMode mode)
    {
        // Same pattern as startMeetingPdf, here for the import workbook.
        Thread thread = new Thread(createImportTask(mode, getActivity()));
        thread.start();
    }

    /**
     * Creates the weekly .xlsx export on a background thread.
     */
    public void startWeeklyPdf(final ExportMode mode, Activity activity)
    {
        // Uses the activity passed in instead of getActivity(), although the weekly tasks still
        // use the fragment's activity field to name their sheets.
        Thread thread = new Thread(createWeeklyPdfTask(mode, activity));
        thread.start();
    }

    /**
     * Creates the weekly .xlsx export grouped by member on a background thread.
     */
    public void startGroupedWeeklyPdf(final ExportMode mode, Activity activity)
    {
        Thread thread = new Thread(createGroupedWeeklyPdfTask(mode, activity));
        thread.start();
    }

    /**
     * Restarts the loader with args built from the current fields; the adapter is left as it is.
     */
    public void restartLoader() {
        restartLoaderWith(false, getLoaderArgs());
    }

    /**
     * Reloads only when the option or the date differs. The stored date must already be set, since
     * isSameDate is called on it.
     */
    public void changeOption(int option, CivilDate date)
    {
        boolean reload = this.option != option || !this.date.isSameDate(date);
        applyOption(option, date, reload);
    }

    public void applyOption(int option, CivilDate date, boolean reload)
    {
        // For example, going from 3 to -10 or from -10 to 3 rebuilds the adapter, 3 to 5 only
        // reloads, and going from -1 to any option rebuilds. The fields are updated before the
        // reload, and the new adapter is set after it.
        if (reload) {
            // the adapter is rebuilt when switching to or from option -10, or when the old option was -1
            boolean setAdapter = this.option == -1;
            if ((this.option == -10) != (option == -10)) {
                setAdapter = true;
            }

            setOptionAndDate(option, date);

            if (setAdapter) {
                clearList();
            }
            reloadLoaderWith(false, false, getLoaderArgs());

            if (setAdapter) {
                setListAdapter(buildAdapter());
            }
        }
    }

    /**
     * Clears the list, restarts the loader and sets a fresh adapter, which also refreshes
     * currentDate.
     */
    public void refreshAll()
    {
        clearList();
        restartLoader();
        setListAdapter(buildAdapter());
    }

    /**
     * Rebuilds the adapter without touching the loader.
     */
    public void refreshList() {
        clearList();
        setListAdapter(buildAdapter());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // Uses the fragment's activity as context and takes every query setting from args.
        return new ScheduleLoader(activity, args);
    }

    /**
     * @param filter (PL) pole {@link #filter}
     * @param option (PL) pole {@link #option}
     * @param date (PL) pole {@link #date}
     * @param hidden (PL) pole {@link #includeHidden}
     */
    public void setSettings(
            MenuAdapter.MenuItem2 filter, int option, CivilDate date, boolean hidden, boolean groupBy)
    {
        // Stores every list setting without reloading anything.
        this.filter = filter;
        setOptionAndDate(option, date);
        this.includeHidden = hidden;
        this.groupBy = groupBy;
    }

    public void setFilter(MenuAdapter.MenuItem2 filter) {
        this.filter = filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hasOptionsMenu = false;
        titleResId = 2131755781;
    }

    public void setOptionAndDate(int option, CivilDate date) {
        this.option = option;
        this.date = date.copy();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Reads the same keys that onSaveInstanceState writes, while date and filter restore from
        // their own bundle entries.
        date = new CivilDate(savedInstanceState);
        option = savedInstanceState.getInt("Option");
        includeHidden = savedInstanceState.getBoolean(ActionUtils.KEY_INCLUDE_HIDDEN);
        groupBy = savedInstanceState.getBoolean("GroupBy");
        filter = new MenuAdapter.MenuItem2(savedInstanceState);
    }

    @Override
    public void setupList() {
        setListAdapter(buildAdapter());
        initLoader(getLoaderArgs());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Needs date and filter to be set. These keys must stay in step with restoreState and with
        // ScheduleLoader's constructor.
        date.putIntoBundle(outState);
        outState.putInt("Option", option);
        outState.putBoolean(ActionUtils.KEY_INCLUDE_HIDDEN, includeHidden);
        outState.putBoolean("GroupBy", groupBy);
        filter.saveToBundle(outState);
    }

    /**
     * Loads the schedule cursor for the list in the background. Its settings are read from the
     * args bundle once, in the constructor, and stay fixed, so new settings need a restarted or
     * reloaded loader.
     */
    public static final
    class ScheduleLoader extends CursorLoader {
        private Context context;
        private final CivilDate               date;
        private final int                     option;
        private final boolean                 includeHidden;
        private final boolean                 groupBy;
        private final MenuAdapter.MenuItem2 filter;

        public ScheduleLoader(Context context, Bundle args)
        {
            super(context);
            this.context = context;

            date = new CivilDate(args);
            option = args.getInt("Option");
            includeHidden = args.getBoolean(ActionUtils.KEY_INCLUDE_HIDDEN);
            groupBy = args.getBoolean("GroupBy");
            filter = new MenuAdapter.MenuItem2(args);
        }

        @Override
        public Cursor loadInBackground()
        {
            // Opens its own database connection. An exception from open or from the query passes
            // to the caller after the helper has been closed.
            ScheduleDatabase db = new ScheduleDatabase(context, true);
            Cursor cursor = null;
            try {
                db.open();
                cursor = db.getScheduleByItem(
                        filter, date, option, includeHidden, groupBy, true, false, false);
                if (cursor != null) {
                    cursor.getCount(); // runs the query before the database is closed
                }
            } finally {
                db.closeHelper();
            }
            // The cursor may be null; otherwise the caller owns it and must close it.
            return cursor;
        }
    }
}
