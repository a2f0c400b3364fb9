/*
 * Checks FileExportUtils against small inputs: fillSheetFromCursor turning a MatrixCursor
 * described by a Border into caption, group and data rows; the file name helpers; and StyleSheet
 * keeping a shared formula when a loaded workbook is saved again. The sheet is read back cell by
 * cell through line, with unset cells shown as "null".
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import xlsx.Border;
import xlsx.StyleSheet;

/** A list exported as a spreadsheet: captions, group rows, dates in the chosen format, numbers, file name. */
@RunWith(RobolectricTestRunner.class)
public class SheetExportTest {

    @Test
    public void listRowsBecomeSheetRows() {
        Context context = RuntimeEnvironment.getApplication();
        // With prefDateFormat "1" the dates below come out as day/month/year, zero-padded, as
        // 05/03/2024 shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "1").commit();
        Calendar changed = Calendar.getInstance();
        // Calendar.NOVEMBER is month 10 of a zero-based count, so this date exports as 30/11/2024.
        changed.set(2024, Calendar.NOVEMBER, 30, 12, 0);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "GroupDesc", "Name", "YearStart", "MonthStart", "DayStart", "Hours", "dataChange"});
        // The row with _id 0 and only GroupDesc set becomes the group caption row.
        cursor.addRow(new Object[]{0, "Group A", null, null, null, null, null, null});
        // YearStart 2024, MonthStart 2, DayStart 5 export as 05/03/2024: the month is zero-based,
        // and the three columns make one date under the YearStart column.
        cursor.addRow(new Object[]{5, "Group A", "Ana", 2024, 2, 5, 12, changed.getTimeInMillis()});
        // Without a start date the cell stays empty text, while Hours 7 is still written.
        cursor.addRow(new Object[]{6, "Group A", "Rui", null, null, null, 7, changed.getTimeInMillis()});
        Border border = new Border(context, cursor);
        border.addColumn("Name", "Name", 12);
        border.addColumn("YearStart", "Start", 10);
        border.addColumn("Hours", "Hours", 6);
        border.addColumn("dataChange", "Changed", 10);
        // No cursor column has this name, so its cells stay unset in every row.
        border.addColumn("Missing", "Missing", 10);
        StyleSheet.Sheet sheet = new StyleSheet().addSheet("Sheet");

        // Fills the sheet: captions on row 2, the group on row 3, data from row 4.
        FileExportUtils.fillSheetFromCursor(context, sheet, cursor, border, null);
        cursor.close();

        // getString with a null default shows unset cells as "null", so the group row fills only
        // its first cell.
        assertEquals("Name|Start|Hours|Changed|null", line(sheet, 2));
        assertEquals("  Group A|null|null|null|null", line(sheet, 3));
        assertEquals("Ana|05/03/2024|12|30/11/2024|null", line(sheet, 4));
        assertEquals("Rui||7|30/11/2024|null", line(sheet, 5));
        // Hours becomes a number cell, while the formatted date stays text.
        assertEquals(StyleSheet.CellType.Number, sheet.getRow(4).getType(2));
        assertEquals(StyleSheet.CellType.Text, sheet.getRow(4).getType(1));
    }

    /** The exported file is named from the list, its query and its filter, without characters files can't hold. */
    @Test
    public void exportFileName() {
        // The empty middle part is skipped and sanitizeFileName drops the "/" from "Group A/B".
        assertEquals("Talks_Group AB", FileExportUtils.sanitizeFileName(FileExportUtils.joinThreeNames("Talks", "", "Group A/B")));
        // A null third part is left out together with its separator.
        assertEquals("Talks_North", FileExportUtils.joinThreeNames("Talks", "North", null));
        assertEquals("Talks_North_Open", FileExportUtils.joinThreeNames("Talks", "North", "Open"));
    }

    /** A formula filled down a column of an edited template (a shared formula) stays one in the saved copy. */
    @Test
    public void sharedFormulaOfALoadedWorkbookIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File template = new File(context.getCacheDir(), "template.xlsx");
        // Copies the S89x4.xlsx asset, replacing the empty sheetData in every entry with two rows:
        // A1 owns the shared formula over A1:A2 and A2 refers to it by si="0" only.
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open("S89x4.xlsx"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(template))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(new String(in.readAllBytes(), "UTF-8").replace("<sheetData></sheetData>", "<sheetData>"
                        + "<row r=\"1\"><c r=\"A1\"><f t=\"shared\" ref=\"A1:A2\" si=\"0\">B1*2</f><v>2</v></c><c r=\"B1\"><v>1</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\"><f t=\"shared\" si=\"0\"/><v>4</v></c><c r=\"B2\"><v>2</v></c></row></sheetData>").getBytes("UTF-8"));
            }
        }
        StyleSheet book = new StyleSheet();
        assertTrue(book.loadFromPath(template.getAbsolutePath()));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saved to memory, then sheet1.xml is taken from the new zip.
        book.writeTo(context, saved);
        String sheet = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().endsWith("sheet1.xml"))
                    sheet = new String(zip.readAllBytes(), "UTF-8");
        }
        // Both cells must survive: the owner with its ref and text, the reference written as an
        // empty f element with an explicit closing tag.
        assertTrue(sheet, sheet.contains("<c r=\"A1\"><f t=\"shared\" ref=\"A1:A2\" si=\"0\">B1*2</f><v>2</v></c>")
                && sheet.contains("<c r=\"A2\"><f t=\"shared\" si=\"0\"></f><v>4</v></c>"));
    }

    /**
     * Reads cells 0 to 4 of a row, an unset cell showing as "null".
     */
    private static String line(StyleSheet.Sheet sheet, int row) {
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < 5; c++)
            text.append(c == 0 ? "" : "|").append(sheet.getRow(row).getString(c, null));
        return text.toString();
    }
}
