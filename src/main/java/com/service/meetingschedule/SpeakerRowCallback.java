/*
 * Formats single cells for SpeakerListTask's sheet export. writeTotalHeader builds the
 * congregation and talk-list styles and labels the _id column. writeCell then writes congregation
 * header rows, status names, pioneer labels and wrapped talk lists. It returns true when it
 * handled a cell and false to let the exporter write the raw value.
 */
package com.service.meetingschedule;

import android.database.Cursor;

import xlsx.BorderSide;
import xlsx.StyleSheet;

/**
 * writeTotalHeader creates the styles that writeCell uses. Headers must be written before any cell, or
 * the style stays null.
 */
class SpeakerRowCallback implements BorderSide
{
    final SpeakerListTask task;
    StyleSheet.CellXf congregationStyle;
    StyleSheet.CellXf listTalksStyle;

    SpeakerRowCallback(SpeakerListTask task)
    {
        this.task = task;
    }

    @Override
    public boolean writeCell(StyleSheet.Sheet sheet, Cursor sourceCursor, int columnIndex, int outColumn, StyleSheet.Sheet.Row row)
    {
        // _id cells stay blank for speakers; only rows with id 0 get the congregation name in the
        // congregation style.
        if (columnIndex == sourceCursor.getColumnIndex("_id"))
        {
            // rows with id 0 are congregation headers
            if (sourceCursor.getLong(columnIndex) == 0L)
                row.setString(outColumn, sourceCursor.getString(sourceCursor.getColumnIndex("Congregation"))).setStyle(congregationStyle);
            return true;
        }
        if (columnIndex == sourceCursor.getColumnIndex("Status"))
        {
            // The status value indexes a string array. A null or out-of-range value leaves the
            // cell blank; a value of 2 with a four-entry array shows entry 2.
            if (!sourceCursor.isNull(columnIndex))
            {
                int sourceColumnIndex = sourceCursor.getInt(columnIndex);
                String as[] = task.activity.getResources().getStringArray(2130903179);
                if (sourceColumnIndex >= 0 && sourceColumnIndex < as.length)
                    row.setString(outColumn, as[sourceColumnIndex]);
            }
            return true;
        }
        if (columnIndex == sourceCursor.getColumnIndex("Pioneer"))
        {
            // A Pioneer value of 1 writes a label; any other value leaves the cell blank.
            if (sourceCursor.getInt(columnIndex) == 1)
                row.setString(outColumn, task.activity.getString(2131755359));
            return true;
        }
        // Talk lists are written with the wrapping style built in writeTotalHeader.
        if (columnIndex == sourceCursor.getColumnIndex("ListTalks"))
        {
            row.setString(outColumn, sourceCursor.getString(columnIndex)).setStyle(listTalksStyle);
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void writeTotalHeader(StyleSheet.Sheet sheet, Cursor sourceCursor, int columnIndex, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row)
    {
        // The _id header takes the same header text as FullName in SpeakerListTask, and forms a
        // format range over this cell and the one to its right.
        if (columnIndex == sourceCursor.getColumnIndex("_id")) {
            (congregationStyle = sheet.newCellFormat()).font = sheet.workbook.getDefaultFont();
            cell.setSharedString(task.activity.getString(2131755278));
            int cellIndex = cell.column;
            int rowIndex = row.rowNumber;
            sheet.addFormatRange(cellIndex, rowIndex, cellIndex + 1, rowIndex);
        } else if (columnIndex == sourceCursor.getColumnIndex("ListTalks")) {
            (listTalksStyle = sheet.newCellFormat()).alignment = new StyleSheet.Alignment();
            // wrapText 1 turns on wrapping, so long talk lists break within the cell.
            listTalksStyle.alignment.wrapText = 1;
        }
    }

    @Override
    public void writeTotal(StyleSheet.Sheet sheet, Cursor sourceCursor, int columnIndex, int outColumn, StyleSheet.Sheet.Row row)
    {
    }
}
