/*
 * Exports list rows into a spreadsheet sheet and reads them back. A cursor of rows and a Border
 * mapping cursor columns to captions and widths go through FileExportUtils.fillSheetFromCursor,
 * and line joins a sheet row's first five cells for comparison. A second test covers how the
 * export file name is built.
 */
package app.export;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import xlsx.Border;
import xlsx.StyleSheet;

/** A list exported as a spreadsheet: captions, group rows, dates in the chosen format, numbers, file name. */
@RunWith(RobolectricTestRunner.class)
public class SheetExportTest {

    @Test
    public void listRowsBecomeSheetRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Date format choice 1 gives day/month/year, as the asserted 05/03/2024 and 30/11/2024
        // show.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "1").commit();
        Calendar changed = Calendar.getInstance();
        changed.set(2024, Calendar.NOVEMBER, 30, 12, 0);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "GroupDesc", "Name", "YearStart", "MonthStart", "DayStart", "Hours", "dataChange"});
        // _id 0 marks a group row: only its first cell is filled, with GroupDesc indented by two
        // spaces.
        cursor.addRow(new Object[]{0, "Group A", null, null, null, null, null, null});
        // MonthStart is zero-based, so 2024, 2, 5 becomes 05/03/2024 in the Start column.
        cursor.addRow(new Object[]{5, "Group A", "Ana", 2024, 2, 5, 12, changed.getTimeInMillis()});
        cursor.addRow(new Object[]{6, "Group A", "Rui", null, null, null, 7, changed.getTimeInMillis()});
        Border border = new Border(context, cursor);
        border.addColumn("Name", "Name", 12);
        border.addColumn("YearStart", "Start", 10);
        border.addColumn("Hours", "Hours", 6);
        border.addColumn("dataChange", "Changed", 10);
        // No cursor column is called Missing, so it gets no cell, not even a caption.
        border.addColumn("Missing", "Missing", 10);
        StyleSheet.Sheet sheet = new StyleSheet().addSheet("Sheet");

        FileExportUtils.fillSheetFromCursor(context, sheet, cursor, border, null);
        cursor.close();

        assertEquals("Name|Start|Hours|Changed|null", line(sheet, 2));
        assertEquals("  Group A|null|null|null|null", line(sheet, 3));
        assertEquals("Ana|05/03/2024|12|30/11/2024|null", line(sheet, 4));
        assertEquals("Rui||7|30/11/2024|null", line(sheet, 5));
        assertEquals(StyleSheet.CellType.Number, sheet.getRow(4).getType(2));
        assertEquals(StyleSheet.CellType.Text, sheet.getRow(4).getType(1));
    }

    /** The exported file is named from the list, its query and its filter, without characters files can't hold. */
    @Test
    public void exportFileName() {
        // The empty middle part adds no underscore, and sanitizing drops the slash, so Talks_Group
        // A/B becomes Talks_Group AB.
        assertEquals("Talks_Group AB", FileExportUtils.sanitizeFileName(FileExportUtils.joinThreeNames("Talks", "", "Group A/B")));
        assertEquals("Talks_North", FileExportUtils.joinThreeNames("Talks", "North", null));
        assertEquals("Talks_North_Open", FileExportUtils.joinThreeNames("Talks", "North", "Open"));
    }

    private static String line(StyleSheet.Sheet sheet, int row) {
        StringBuilder text = new StringBuilder();
        // A missing cell comes back as null and is appended as the text null.
        for (int c = 0; c < 5; c++)
            text.append(c == 0 ? "" : "|").append(sheet.getRow(row).getString(c, null));
        return text.toString();
    }
}
