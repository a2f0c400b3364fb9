package xlsx;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An xlsx workbook (Office Open XML): built in memory and written as a zip of SpreadsheetML
 * parts, or loaded from a file to read its cells or to fill a template in place. Rows are
 * numbered from 1 as in Excel, columns from 0.
 */
public class StyleSheet {
	static final float DEFAULT_HEIGHT = 15f;
	static final float DEFAULT_WIDTH = 8.43f;

	final List<Sheet> sheets = new ArrayList<>();
	/** Zip entries of a loaded file: all but the sheets are written back as they were. */
	Map<String, byte[]> parts;
	private final Font defaultFont = new Font();

	public enum CellType { Text, Number, Boolean, Date }

	public Sheet addSheet() {
		return addSheet(null);
	}

	public Sheet createSheet() {
		return addSheet();
	}

	public Sheet addSheet(String name) {
		Sheet sheet = new Sheet(this, name, sheets.size() + 1);
		sheets.add(sheet);
		return sheet;
	}

	/** The sheet with this name, added when there is none. */
	public Sheet getSheet(String name) {
		for (Sheet sheet : sheets)
			if (name.equals(sheet.name))
				return sheet;
		return addSheet(name);
	}

	public Sheet getSheet(int index) {
		return sheets.get(index);
	}

	public int getSheetCount() {
		return sheets.size();
	}

	/** The sheet with this sheetId (workbook.xml), or null. */
	public Sheet findSheetById(int sheetId) {
		for (Sheet sheet : sheets)
			if (sheet.sheetId == sheetId)
				return sheet;
		return null;
	}

	public CellXf createDefaultCellXf() {
		return new CellXf();
	}

	public CellXf createFormat() {
		return createDefaultCellXf();
	}

	public CellXf createXf(Font font) {
		CellXf xf = new CellXf();
		xf.font = font;
		return xf;
	}

	public CellXf copyFormat(CellXf xf) {
		return xf.copy();
	}

	public Font createFont() {
		return new Font();
	}

	public Font newFont() {
		return createFont();
	}

	public Font addFont() {
		return createFont();
	}

	public Font createDefaultFont() {
		return createFont();
	}

	public Font addBoldFont() {
		Font font = new Font();
		font.bold = true;
		return font;
	}

	/** The normal font, shared: not to be changed. */
	public Font getDefaultFont() {
		return defaultFont;
	}

	public Font defaultFont() {
		return getDefaultFont();
	}

	public Border addBorder() {
		return new Border();
	}

	public Border newBorder() {
		return addBorder();
	}

	public Color createColor(String hex) {
		return new Color(hex);
	}

	/** Reads an xlsx file; false when it holds no worksheet. */
	public boolean loadFromUri(Context context, Uri uri) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return in != null && XlsxPackage.read(this, in);
		}
	}

	public boolean loadFromPath(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return XlsxPackage.read(this, in);
		}
	}

	/** Writes the workbook as an xlsx file and closes the stream. */
	public void writeTo(Context context, OutputStream out) throws IOException {
		try {
			XlsxPackage.write(this, out);
		} finally {
			out.close();
		}
	}

	public boolean saveToUri(Context context, Uri uri) throws IOException {
		OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
		if (out == null)
			return false;
		writeTo(context, out);
		return true;
	}

	public static class Sheet {
		public final StyleSheet workbook;
		public String name;
		/** Number of the last row; 0 on an empty sheet. */
		public int lastRow;
		final int sheetId;
		final List<Row> rows = new ArrayList<>();
		final List<Column> columns = new ArrayList<>();
		/** Merged ranges as {column1, row1, column2, row2}. */
		final List<int[]> merges = new ArrayList<>();
		/** Of a loaded sheet: its part name, and its XML before the columns and after the cells. */
		String part, head, tail;
		private CellXf totalFormat, blueFormat, plainFormat, borderedFormat;

		Sheet(StyleSheet workbook, String name, int sheetId) {
			this.workbook = workbook;
			this.name = name;
			this.sheetId = sheetId;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** Writes the title, large and bold, on the next row. */
		public void addTitleRow2(String title) {
			CellXf xf = new CellXf();
			xf.font = workbook.addBoldFont();
			xf.font.size = 14;
			Row row = addRow();
			row.setString(0, title).setStyle(xf);
			row.adjustHeight(4);
		}

		public void setTitle(String title) {
			addTitleRow2(title);
		}

		/** Writes a subtitle in italics on the next row; nothing when it is empty. */
		public void addTitleRow(String subtitle) {
			if (subtitle == null || subtitle.isEmpty())
				return;
			CellXf xf = new CellXf();
			xf.font = workbook.createFont();
			xf.font.italic = true;
			addRow().setString(0, subtitle).setStyle(xf);
		}

		/** The subtitle, then the filter with its details on the row below. */
		public void addCellWithStyle(String title, String filter, String filterDetails) {
			addTitleRow(title);
			addTitleRow(filterDetails == null || filterDetails.isEmpty() ? filter : filter + " (" + filterDetails + ")");
		}

		/** A new row numbered n, even when one has that number (the caller renumbers one of them). */
		public Row insertRow(int n) {
			Row row = new Row(n);
			rows.add(row);
			lastRow = Math.max(lastRow, n);
			return row;
		}

		/** The row numbered n, added when missing. */
		public Row getRow(int n) {
			for (int i = rows.size() - 1; i >= 0; i--)
				if (rows.get(i).rowNumber == n)
					return rows.get(i);
			return insertRow(n);
		}

		public Row addRow(int n) {
			return getRow(n);
		}

		public Row addRows(int n) {
			return getRow(n);
		}

		public Row getFirstRow() {
			return getRow(1);
		}

		public Row addRow() {
			return insertRow(lastRow + 1);
		}

		/** The row at a 0-based index, as template cells are addressed. */
		public Row getOrCreateRow(int index) {
			return getRow(index + 1);
		}

		/** Sets the text of a template cell, keeping its style; row is 0-based. */
		public void setValueAt(int column, int row, String value) {
			getOrCreateRow(row).setString(column, value);
		}

		public int getRowCount() {
			return lastRow;
		}

		/** Position of the sheet in the workbook, for getSheet(int). */
		public int getIndex() {
			return workbook.sheets.indexOf(this);
		}

		/** The column, split out of a loaded range of columns when it lies in one. */
		public Column getColumn(int c) {
			for (Column col : columns)
				if (col.min <= c && c <= col.max) {
					if (col.min < c)
						columns.add(col.copy(col.min, c - 1));
					if (c < col.max)
						columns.add(col.copy(c + 1, col.max));
					col.min = col.max = c;
					return col;
				}
			Column col = new Column(c, c);
			columns.add(col);
			return col;
		}

		/** Sets the width of a column, in characters. */
		public Column insertColumn(int c, float width) {
			Column col = getColumn(c);
			col.setWidth(width);
			return col;
		}

		public void setColumnWidth(int c, float width) {
			getColumn(c).setWidth(width);
		}

		/** Sets the width of the column right of those already set. */
		public void addColumnWithWidth(float width) {
			int next = 0;
			for (Column col : columns)
				next = Math.max(next, col.max + 1);
			setColumnWidth(next, width);
		}

		/** Merges the cells from (c1, r1) to (c2, r2). */
		public void addFormatRange(int c1, int r1, int c2, int r2) {
			merges.add(new int[] { c1, r1, c2, r2 });
		}

		public void mergeCells(int c1, int r1, int c2, int r2) {
			addFormatRange(c1, r1, c2, r2);
		}

		/** Format of the column captions: bold, centred, on grey, underlined. */
		public CellXf getTotalFormat() {
			if (totalFormat == null) {
				totalFormat = new CellXf();
				totalFormat.font = workbook.addBoldFont();
				totalFormat.border = new Border();
				totalFormat.border.bottom.style = BorderPr.BorderStyle.thin;
				totalFormat.fill = new Color("F2F2F2");
				totalFormat.alignment = new Alignment(Alignment.VerticalAlignment.Center, Alignment.HorizontalAlignment.Center);
			}
			return totalFormat;
		}

		/** Format of group rows: italics on light blue. */
		public CellXf getBlueFormat() {
			if (blueFormat == null) {
				blueFormat = new CellXf();
				blueFormat.font = workbook.createFont();
				blueFormat.font.italic = true;
				blueFormat.fill = new Color("DCE6F1");
			}
			return blueFormat;
		}

		/** Format of plain header cells: underlined. */
		public CellXf getPlainFormat() {
			if (plainFormat == null) {
				plainFormat = new CellXf();
				plainFormat.border = new Border();
				plainFormat.border.bottom.style = BorderPr.BorderStyle.thin;
			}
			return plainFormat;
		}

		/** Format of table cells: thin lines all round, centred. */
		public CellXf getBorderedFormat() {
			if (borderedFormat == null) {
				borderedFormat = new CellXf();
				borderedFormat.border = new Border();
				borderedFormat.border.side.style = BorderPr.BorderStyle.thin;
				borderedFormat.alignment = new Alignment(Alignment.HorizontalAlignment.Center);
			}
			return borderedFormat;
		}

		public CellXf newCellFormat() {
			return new CellXf();
		}

		public CellXf createCellXf() {
			return newCellFormat();
		}

		public CellXf addStyle() {
			return newCellFormat();
		}

		public CellXf createFormat() {
			return newCellFormat();
		}

		public CellXf createCellStyle() {
			return newCellFormat();
		}

		public CellXf createHeaderFormat() {
			return newCellFormat();
		}

		/** A new format made as a copy of the given one. */
		public CellXf registerFormat(CellXf xf) {
			return xf.copy();
		}

		public CellXf copyFormat(CellXf xf) {
			return registerFormat(xf);
		}

		/** A solid fill colour, hex RGB with or without '#'. */
		public Color createFill(String hex) {
			return new Color(hex);
		}

		public Color newSolidFill(String hex) {
			return createFill(hex);
		}

		public Color createColor(String hex) {
			return createFill(hex);
		}

		public Border createBorder() {
			return new Border();
		}

		public static class Row {
			public int rowNumber;
			public int hidden;
			/** Height in points; 0 for the default. */
			float height;
			int span;
			/** Style index of a loaded row. */
			int xfIndex;
			final TreeMap<Integer, Cell> cells = new TreeMap<>();

			Row(int rowNumber) {
				this.rowNumber = rowNumber;
			}

			/** The cell in this column, added when missing. */
			public Cell getCell(int column) {
				Cell cell = cells.get(column);
				if (cell == null)
					cells.put(column, cell = new Cell(column));
				return cell;
			}

			public Cell createCell(int column) {
				return getCell(column);
			}

			/** Sets a text value; the cell keeps its style. */
			public Cell setString(int column, String value) {
				return getCell(column).set(value);
			}

			public Cell setCell(int column, String value) {
				return setString(column, value);
			}

			public Cell setOrAddString(int column, String value) {
				return setString(column, value);
			}

			public Cell setText(int column, String value) {
				return setString(column, value);
			}

			public Cell setNumber(int column, double value) {
				return getCell(column).set(value);
			}

			public Cell setInteger(int column, int value) {
				return setNumber(column, value);
			}

			/** A formula without the leading '=', with A1 references. */
			public Cell setFormula(int column, String formula) {
				Cell cell = getCell(column).set(null);
				cell.formula = formula;
				return cell;
			}

			/** The sum of this column from row fromRow to row toRow. */
			public Cell setSum(int column, int fromRow, int toRow) {
				String name = XlsxPackage.columnName(column);
				return setFormula(column, "SUM(" + name + fromRow + ":" + name + toRow + ")");
			}

			public void setHeight(float height) {
				this.height = height;
			}

			/** Makes the row taller by this many points. */
			public void adjustHeight(float points) {
				height = (height > 0 ? height : DEFAULT_HEIGHT) + points;
			}

			/** Number of columns the row uses (the spans hint of the file). */
			public void setSpan(int columns) {
				span = columns;
			}

			public CellType getType(int column) {
				Cell cell = cells.get(column);
				Object value = cell == null ? null : cell.value;
				if (value instanceof Double)
					return cell.date ? CellType.Date : CellType.Number;
				return value instanceof Boolean ? CellType.Boolean : CellType.Text;
			}

			public String getString(int column, String defaultValue) {
				Cell cell = cells.get(column);
				if (cell == null || cell.value == null)
					return defaultValue;
				if (cell.value instanceof Double)
					return XlsxPackage.number((Double) cell.value);
				return cell.value instanceof Boolean ? ((Boolean) cell.value ? "TRUE" : "FALSE") : (String) cell.value;
			}

			public double getDouble(int column, double defaultValue) {
				Cell cell = cells.get(column);
				if (cell != null && cell.value instanceof Double)
					return (Double) cell.value;
				if (cell != null && cell.value instanceof Boolean)
					return (Boolean) cell.value ? 1 : 0;
				try {
					return Double.parseDouble(getString(column, "").trim());
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}

			public int getInteger(int column, int defaultValue) {
				double value = getDouble(column, Double.NaN);
				return Double.isNaN(value) ? defaultValue : (int) value;
			}

			/** A number read as days since 1899-12-30 in local time; Date(0) for other cells. */
			public Date getDate(int column) {
				Cell cell = cells.get(column);
				if (cell == null || !(cell.value instanceof Double))
					return new Date(0);
				long millis = Math.round((Double) cell.value * 86400000d);
				Calendar calendar = Calendar.getInstance();
				calendar.clear();
				calendar.set(1899, Calendar.DECEMBER, 30);
				calendar.add(Calendar.DATE, (int) (millis / 86400000L));
				calendar.add(Calendar.MILLISECOND, (int) (millis % 86400000L));
				return calendar.getTime();
			}
		}

		public static class Cell {
			/** 0-based. */
			public int column;
			/** Formula without the leading '=', or null; empty in the other cells of a loaded shared formula. */
			public String formula;
			/** The attributes of a loaded formula, such as a shared formula's t, ref and si, as written. */
			String formulaAttributes;
			/** String, Double, Boolean or null. */
			Object value;
			/** A loaded number with a date format. */
			boolean date;
			CellXf style;
			/** Style index of a loaded cell. */
			int xfIndex;

			Cell(int column) {
				this.column = column;
			}

			Cell set(Object value) {
				this.value = value;
				formula = null;
				formulaAttributes = null;
				date = false;
				return this;
			}

			public void setStyle(CellXf style) {
				this.style = style;
			}

			public void applyStyle(CellXf style) {
				setStyle(style);
			}

			public void setFormat(CellXf style) {
				setStyle(style);
			}

			public CellXf getStyle() {
				return style;
			}

			public void setSharedString(String value) {
				set(value);
			}
		}

		/** A column, or a range of columns read from a file. */
		public static class Column {
			public int hidden;
			/** In characters; negative for the default. */
			float width = -1;
			CellXf style;
			int xfIndex;
			int min, max;

			Column(int min, int max) {
				this.min = min;
				this.max = max;
			}

			Column copy(int min, int max) {
				Column col = new Column(min, max);
				col.hidden = hidden;
				col.width = width;
				col.style = style;
				col.xfIndex = xfIndex;
				return col;
			}

			public void setWidth(float width) {
				this.width = width;
			}

			public float getWidth() {
				return width >= 0 ? width : DEFAULT_WIDTH;
			}

			/** The format of the column's empty cells. */
			public void style(CellXf style) {
				this.style = style;
			}
		}
	}

	/** A cell format. Unset parts take the defaults. */
	public static class CellXf {
		public Font font;
		/** Solid background. */
		public Color fill;
		public Border border;
		public Alignment alignment;

		CellXf copy() {
			CellXf xf = new CellXf();
			xf.font = font;
			xf.fill = fill;
			xf.border = border;
			xf.alignment = alignment;
			return xf;
		}
	}

	public static class Font {
		public boolean bold;
		public boolean italic;
		public float size = 11;
		public Color color;
	}

	public static class Color {
		public enum ColorName {
			Red("FF0000");

			final String rgb;

			ColorName(String rgb) {
				this.rgb = rgb;
			}
		}

		/** ARGB, as in the file. */
		final String argb;

		/** Hex RGB, with or without '#'. */
		public Color(String hex) {
			argb = "FF" + (hex.startsWith("#") ? hex.substring(1) : hex).toUpperCase();
		}

		public Color(ColorName name) {
			this(name.rgb);
		}
	}

	public static class Alignment {
		public enum HorizontalAlignment { Automatic, Left, Center, Right }

		public enum VerticalAlignment { Center }

		public HorizontalAlignment horizontal;
		public VerticalAlignment vertical;
		public int wrapText;
		public int indent;

		public Alignment() {
		}

		public Alignment(HorizontalAlignment horizontal) {
			this.horizontal = horizontal;
		}

		public Alignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
			this.vertical = vertical;
			this.horizontal = horizontal;
		}
	}

	/** One side of a cell border. */
	public static class BorderPr {
		public enum BorderStyle { none, thin }

		public BorderStyle style;
	}

	/** Cell border. */
	public static class Border {
		public final BorderPr left = new BorderPr();
		public final BorderPr right = new BorderPr();
		public final BorderPr top = new BorderPr();
		public final BorderPr bottom = new BorderPr();
		/** Style of every side whose own style is not set. */
		public final BorderPr side = new BorderPr();
	}
}
