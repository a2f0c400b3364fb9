package xlsx;

import android.database.Cursor;

/**
 * Hooks of the cursor export (FileExportUtils.fillSheetFromCursor), called per column of the
 * Border specs: column is the cursor column, outColumn the sheet column.
 */
public interface BorderSide {
	/**
	 * Called once per column before the data rows, with the column's caption cell and row (both
	 * null when no column has a caption). Implementers create their styles here.
	 */
	void writeTotalHeader(StyleSheet.Sheet sheet, Cursor cursor, int column, StyleSheet.Sheet.Cell cell,
			StyleSheet.Sheet.Row row);

	/** Writes one data cell; true when it was handled here, false leaves it to the default writer. */
	boolean writeCell(StyleSheet.Sheet sheet, Cursor cursor, int column, int outColumn, StyleSheet.Sheet.Row row);

	/** Called once per column on the extra row after the data rows. */
	void writeTotal(StyleSheet.Sheet sheet, Cursor cursor, int column, int outColumn, StyleSheet.Sheet.Row row);
}
