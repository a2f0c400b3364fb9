/*
 * Fills and styles the cells of a meeting schedule spreadsheet, one cursor record and column at a
 * time. writeTotalHeader builds the shared cell styles when it reaches the StudentName column, so
 * it must run before writeCell uses them. For each record, the columnName column must be handled
 * before the other columns, because it sets currentRow, the row that gets that record's text. When
 * a new week starts, it inserts a thin separator row and moves currentRow down one row, so each
 * later column of that record paints its cell on the separator row instead of writing data.
 * writeTotal uses the notes flag gathered by writeCell to decide whether the Notes column is
 * hidden.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;
import com.service.common.DateUtils;
import xlsx.BorderSide;
import xlsx.StyleSheet;

class ScheduleCellStyler implements BorderSide {
    private final String columnName;
    private final boolean groupByWeek;
    private final PersonUtils owner;
    private final Activity activity;
    /**
     * Week of the last separator written, which starts as a fresh CivilDate; a header with a
     * different week gets a new separator.
     */
    private DateUtils.CivilDate previousEntry;
    private StyleSheet.CellXf titleStyle;
    private StyleSheet.CellXf holidayStyle;
    private StyleSheet.CellXf hallStyle;
    private StyleSheet.CellXf separatorStyle;
    /**
     * Row that gets the current record's text; it differs from the row passed in only after a
     * separator row was inserted for that record.
     */
    private StyleSheet.Sheet.Row currentRow;
    /**
     * Set once any record has a non-empty note; read by writeTotal.
     */
    private boolean hasNotes;

    ScheduleCellStyler(PersonUtils owner, String columnName, boolean groupByWeek, Activity activity) {
        this.owner = owner;
        this.columnName = columnName;
        this.groupByWeek = groupByWeek;
        this.activity = activity;
        this.previousEntry = new DateUtils.CivilDate();
        this.hasNotes = false;
    }

    @Override
    public void writeTotalHeader(StyleSheet.Sheet sheet, Cursor c, int column, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {
        // The styles are created only here, so until the StudentName header is written every style
        // field is null.
        if (column == c.getColumnIndex("StudentName")) {
            this.holidayStyle = sheet.createCellXf();
            this.holidayStyle.font = sheet.workbook.createFont();
            this.holidayStyle.font.color = new StyleSheet.Color("C0392B");

            this.hallStyle = sheet.createCellXf();
            this.hallStyle.font = sheet.workbook.createFont();
            this.hallStyle.font.bold = true;

            this.titleStyle = sheet.createCellXf();
            this.titleStyle.font = sheet.workbook.createDefaultFont();

            this.separatorStyle = sheet.createCellXf();
            this.separatorStyle.font = sheet.workbook.createDefaultFont();
            this.separatorStyle.fill = sheet.createFill("d9e5fa");

            // All four border sides are set to none so the 3-point separator row shows as a plain
            // coloured band.
            this.separatorStyle.border = sheet.createBorder();
            this.separatorStyle.border.left.style = StyleSheet.BorderPr.BorderStyle.none;
            this.separatorStyle.border.right.style = StyleSheet.BorderPr.BorderStyle.none;
            this.separatorStyle.border.top.style = StyleSheet.BorderPr.BorderStyle.none;
            this.separatorStyle.border.bottom.style = StyleSheet.BorderPr.BorderStyle.none;
        }
    }

    /**
     * Returns true when the cell was written (or deliberately left empty) here.
     */
    @Override
    public boolean writeCell(StyleSheet.Sheet sheet, Cursor c, int column, int col, StyleSheet.Sheet.Row row) {
        if (column == c.getColumnIndex(columnName)) {
            currentRow = row;

            long id = c.getLong(c.getColumnIndex("_id"));
            // A record whose _id is 0 is a week header and not an assignment; only these records
            // get a date title.
            if (id == 0) {
                DateUtils.CivilDate week = new DateUtils.CivilDate(c, "Week");
                // With grouping off, or with a header for the week already separated (such as a
                // second hall of that week), the row keeps its normal 15-point height and gets no
                // separator.
                if (!groupByWeek || previousEntry.isSameDate(week)) {
                    row.setHeight(15.f);
                } else {
                    // A new week starts: thin separator row, then the title on the next row
                    row.setHeight(3.f);
                    // A copy is kept so later headers of the same week compare equal and add no
                    // second separator.
                    previousEntry = week.copy();
                    row.setCell(col, week.formatWeek(activity)).setStyle(separatorStyle);
                    row = sheet.getRow(row.rowNumber+1);
                    currentRow = row;
                }
                // When a separator was inserted, row now points one row lower, so the date title
                // lands under the band.
                row.setCell(col, "    ".concat(week.formatDate(activity))).setStyle(titleStyle);
            }
            return true;

        } else if (column == c.getColumnIndex("Assignment")) {
            // row and currentRow differ only when a separator was inserted for this record, so the
            // cell is filled with the band style.
            if (currentRow != row) {
                row.getCell(col).setStyle(separatorStyle);
            } else {
                long id = c.getLong(c.getColumnIndex("_id"));
                // Header records leave the Assignment cell empty.
                if (id != 0) {
                    row.setCell(col, PersonUtils.getAssignmentText(activity, c, column));
                }
            }
            return true;

        } else if (column == c.getColumnIndex("StudyPointTxt")) {
            long id = c.getLong(c.getColumnIndex("_id"));
            if (id == 0) {
                if (groupByWeek) {
                    if (currentRow != row) {
                        row.getCell(col).setStyle(separatorStyle);
                    }
                    // The label goes on currentRow, next to the date title: WeekType 1 writes the
                    // holiday text in red, and any other value writes the hall name in bold.
                    if (c.getInt(c.getColumnIndex("WeekType")) == 1) {
                        currentRow.setCell(col, activity.getString(R.string.week_type_holiday)).setStyle(holidayStyle);
                    } else {
                        currentRow.setCell(col, AssignmentRows.formatHallName(activity, c, c.getColumnIndex("Hall"))).setStyle(hallStyle);
                    }
                }
            } else {
                int video = c.getInt(c.getColumnIndex("Video"));
                if (video != 1) {
                    // A record that is not a video returns true, leaving the cell empty, only when
                    // both study point columns are null; if either has a value it returns false.
                    return c.isNull(column) && c.isNull(c.getColumnIndex("StudyPoint"));
                }
            }
            return true;

        } else if (column == c.getColumnIndex("StudentName")) {
            if (currentRow != row) {
                row.getCell(col).setStyle(separatorStyle);
                return true;
            }
            int video = c.getInt(c.getColumnIndex("Video"));
            if (video == 1) {
                // Video assignments show the video text in bold in place of a student name.
                row.setCell(col, activity.getString(R.string.text_video)).setStyle(hallStyle);
                return true;
            }
            return false;

        } else if (column == c.getColumnIndex("Notes")) {
            if (currentRow != row) {
                row.getCell(col).setStyle(separatorStyle);
                return true;
            }
            if (!util.StringUtils.isNullOrEmpty(c.getString(column))) {
                hasNotes = true;
            }
            int assignment = c.getInt(c.getColumnIndex("Assignment"));
            // For a negative Assignment the notes go into fixed column 2, not col, in bold.
            if (assignment < 0) {
                String notes = c.getString(column);
                row.setCell(2, notes).setStyle(hallStyle);
                return true;
            }
            return false;

        } else {
            // Any other column is handled here only to paint the separator band.
            if (currentRow != row) {
                row.getCell(col).setStyle(separatorStyle);
                return true;
            }
            return false;
        }
    }

    @Override
    public void writeTotal(StyleSheet.Sheet sheet, Cursor c, int column, int col, StyleSheet.Sheet.Row row) {
        // Hide the notes column when no row had any notes
        if (column == c.getColumnIndex("Notes") && !hasNotes) {
            // The Notes column stays visible only if some earlier writeCell call set hasNotes.
            sheet.getColumn(col).hidden = 1;
        }
    }
}
