package com.service.meetingschedule;

import android.database.Cursor;
import xlsx.BorderSide;
import xlsx.StyleSheet.Alignment;
import xlsx.StyleSheet.BorderPr;
import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;

/**
 * Export hooks for the CBE and LMMO sheets. State is kept between calls: rendering column 0 sets
 * publisherView, cellStyle, currentCell and resumeIndex, and the later columns and the totals row
 * read them. Column 0 must therefore be rendered first.
 */
class ColumnRenderer implements BorderSide {
    final ReportLoaderTask task;
    int resumeIndex;
    public boolean publisherView = false;
    Sheet.Row currentCell;
    CellXf cellStyle;

    ColumnRenderer(ReportLoaderTask task) {
        this.task = task;
    }

    @Override
    public boolean writeCell(Sheet sheet, Cursor cursor, int sourceColumn, int destinationColumn, Sheet.Row dataRow) {
        if (sourceColumn == cursor.getColumnIndex("SexMF")) {
            // 1 = male
            int sex = cursor.getInt(sourceColumn);
            // Any value other than 1, including 0, is labelled female.
            dataRow.setString(destinationColumn, sex == 1 ? task.activity.getString(R.string.male) : task.activity.getString(R.string.female));
            return true;
        }
        else if (
            (sourceColumn == cursor.getColumnIndex("BibleReading") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Assistant") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("InitialCall") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReturnVisits") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Explaining") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("BibleStudy") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Talk") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Pioneer") && (cursor.getInt(sourceColumn) == 0)) ||

                    (sourceColumn == cursor.getColumnIndex("Prayers") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ChairmanLAMM") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Treasures") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Gems") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("discussion") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Counselor") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Living") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("CongregationBS") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReaderBS") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Chairman") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReaderW") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("FieldServiceMeeting") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicWitnessing") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicMetropolitan") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Frequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicWitnessingFrequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100)) ||
                    (sourceColumn == cursor.getColumnIndex("FieldServiceMeetingFrequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100))
            ) return true;

        else if (sourceColumn == cursor.getColumnIndex("Status")) {
            int status = cursor.getInt(sourceColumn);
            String[] labels = task.activity.getResources().getStringArray(R.array.status_labels);
            // A status outside the label array leaves the cell blank, but still returns true so
            // the raw number is not written.
            if (status >= 0 && status < labels.length)
                dataRow.setString(destinationColumn, labels[status]);

            return true;
        }

        return false;
    }

    @Override
    public void writeTotalHeader(Sheet sheet, Cursor cursor, int sourceColumn, Sheet.Cell cell, Sheet.Row dataRow) {

        // publisherView is only recomputed for the four CBE/LMMO menu ids. For any other menu it
        // keeps its last value, which starts as false.
        if (cell.column == 0) {
            ReportLoaderTask currentTask = task;
            switch (currentTask.menuId) {
                case R.id.cbe_menu_item_sub_print_cbe:
                case R.id.cbe_menu_item_sub_print_lmmo:
                case R.id.schedule_menu_item_sub_cbe:
                case R.id.schedule_menu_item_sub_lmmo:
                    publisherView = currentTask.settings.listType == GroupingSettings.ListType.Publishers;
                    break;
                default:
                    break;
            }
            if (publisherView) {
                // The chained assignment sets the source style's border to thin and keeps that
                // value. It is then copied onto the fresh border the registered format receives.
                BorderPr.BorderStyle borderStyle = cell.getStyle().border.side.style = BorderPr.BorderStyle.thin;
                (cellStyle = sheet.registerFormat(cell.getStyle())).border = sheet.createBorder();
                CellXf style = cellStyle;
                style.border.side.style = borderStyle;
                style.alignment = new Alignment(Alignment.VerticalAlignment.Center, Alignment.HorizontalAlignment.Center);

                // insert a header row above the data
                Sheet.Row headerRow = currentCell = sheet.insertRow(dataRow.rowNumber);
                int nextRow = dataRow.rowNumber + 1;
                dataRow.rowNumber = nextRow;
                sheet.lastRow = nextRow;
                int column = cell.column;
                // Merges column 0 from the new header row down to the data row.
                sheet.addFormatRange(
                        column,
                        headerRow.rowNumber,
                        column,
                        nextRow);
            } else {
                // Without the extra header row, the header row is made taller and the totals
                // format wraps text instead.
                dataRow.adjustHeight(12.0F);
                sheet.getTotalFormat().alignment.wrapText = 1;
            }

            // save this row, to use with the total of every column's row beneath it.
            resumeIndex = dataRow.rowNumber + 1;
        } else if (sourceColumn == cursor.getColumnIndex("PublicWitnessing")) {
            if (publisherView) {
                // This heading spans three columns: PublicWitnessing, PublicWitnessingFrequency
                // and PublicMetropolitan. That relies on the order in which ReportLoaderTask adds
                // them.
                currentCell.setString(cell.column, task.settings.context.getString(R.string.meetingDayOfWeekPubTalk)).setStyle(cellStyle);
                int column = cell.column;
                int headerRowNumber = currentCell.rowNumber;
                sheet.addFormatRange(
                        column,
                        headerRowNumber,
                        column + 2,
                        headerRowNumber);
            }
        } else if (sourceColumn == cursor.getColumnIndex("FieldServiceMeeting")) {
            if (publisherView) {
                // This heading spans FieldServiceMeeting and FieldServiceMeetingFrequency, the
                // next column added.
                currentCell.setString(cell.column, task.settings.context.getString(R.string.scheduleTime)).setStyle(cellStyle);
                int column = cell.column;
                int headerRowNumber = currentCell.rowNumber;
                sheet.addFormatRange(
                        column,
                        headerRowNumber,
                        column + 1,
                        headerRowNumber);
            }
        } else if (
                sourceColumn != cursor.getColumnIndex("FieldServiceMeetingFrequency") &&
                        sourceColumn != cursor.getColumnIndex("PublicWitnessingFrequency") &&
                        sourceColumn != cursor.getColumnIndex("PublicMetropolitan")) {
            // These three columns are skipped because they are already covered by the horizontal
            // ranges above. Every other column merges vertically.
            if (publisherView) {
                // merge the header cell down to the data row
                int column = cell.column;
                sheet.addFormatRange(
                        column,
                        currentCell.rowNumber,
                        column,
                        dataRow.rowNumber);
            }
        }
    }

    @Override
    public void writeTotal(Sheet sheet, Cursor cursor, int sourceColumn, int destinationColumn, Sheet.Row dataRow) {
        if (destinationColumn == 0) {
            dataRow.setString(destinationColumn, task.activity.getString(R.string.workbookNumberSign)).setStyle(sheet.getBorderedFormat());
        } else if (
                sourceColumn == cursor.getColumnIndex("BibleReading") || sourceColumn == cursor.getColumnIndex("Assistant") ||
                        sourceColumn == cursor.getColumnIndex("InitialCall") || sourceColumn == cursor.getColumnIndex("ReturnVisits") ||
                        sourceColumn == cursor.getColumnIndex("Explaining") || sourceColumn == cursor.getColumnIndex("BibleStudy") ||
                        sourceColumn == cursor.getColumnIndex("Talk") || sourceColumn == cursor.getColumnIndex("Pioneer") ||

                        sourceColumn == cursor.getColumnIndex("Prayers") || sourceColumn == cursor.getColumnIndex("ChairmanLAMM") ||
                        sourceColumn == cursor.getColumnIndex("Treasures") || sourceColumn == cursor.getColumnIndex("Gems") ||
                        sourceColumn == cursor.getColumnIndex("discussion") || sourceColumn == cursor.getColumnIndex("Counselor") ||
                        sourceColumn == cursor.getColumnIndex("Living") || sourceColumn == cursor.getColumnIndex("CongregationBS") ||
                        sourceColumn == cursor.getColumnIndex("ReaderBS") || sourceColumn == cursor.getColumnIndex("Chairman") ||
                        sourceColumn == cursor.getColumnIndex("ReaderW") || sourceColumn == cursor.getColumnIndex("PublicWitnessing") ||
                        sourceColumn == cursor.getColumnIndex("FieldServiceMeeting")) {
            // column total
            dataRow.setSum(destinationColumn, resumeIndex, dataRow.rowNumber - 1).setStyle(sheet.getBorderedFormat());
        } else {
            dataRow.createCell(destinationColumn).setStyle(sheet.getBorderedFormat());
        }
    }
}
