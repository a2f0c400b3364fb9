/*
 * Moves a StyleSheet to and from an xlsx zip. write() builds every part for a new workbook, or
 * copies a loaded workbook's parts and swaps in fresh worksheet XML. read() fills the parts map
 * and the sheets, resolving the workbook relationships first, then the shared strings and date
 * styles the cells refer to, then each sheet. In a new workbook the worksheets are written before
 * styles.xml, because the Styles object only learns its fonts, fills, borders and formats while
 * the cells and columns are written.
 */
package xlsx;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;
import xlsx.StyleSheet.Sheet.Cell;
import xlsx.StyleSheet.Sheet.Column;
import xlsx.StyleSheet.Sheet.Row;

/**
 * Reads and writes the zip of SpreadsheetML parts. A new workbook gets all its parts written; a
 * loaded one keeps every part as it was except its worksheets, whose columns and cells are
 * written anew between the original XML before and after them. Text is written as inline
 * strings, so a loaded sharedStrings part stays valid as it is.
 */
final class XlsxPackage {
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
	private static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	private static final String NS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private static final String NS_PKG = "http://schemas.openxmlformats.org/package/2006/relationships";
	/**
	 * Common prefix of the SpreadsheetML content types; each use appends the part's own suffix,
	 * such as "worksheet+xml".
	 */
	private static final String CT = "application/vnd.openxmlformats-officedocument.spreadsheetml.";

	private XlsxPackage() {
	}

	static void write(StyleSheet book, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		// A loaded workbook: the parts are copied in the order they were read, and only the part
		// named by a sheet's part field gets new XML. The null styles argument makes its cells and
		// columns keep the style indices they were loaded with.
		if (book.parts != null) {
			Map<String, Sheet> sheets = new HashMap<>();
			for (Sheet sheet : book.sheets)
				sheets.put(sheet.part, sheet);
			for (Map.Entry<String, byte[]> part : book.parts.entrySet()) {
				Sheet sheet = sheets.get(part.getKey());
				put(zip, part.getKey(), sheet == null ? part.getValue() : sheetXml(sheet, null));
			}
		} else {
			// A new workbook: sheet i (from 1) gets sheetId i, relationship rId i and part sheet
			// i.xml. The styles relationship takes rId count+1, so with 2 sheets it is rId3 and
			// cannot clash with a sheet's id.
			int count = book.sheets.size();
			StringBuilder types = new StringBuilder(XML).append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
					.append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
					.append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
					.append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"").append(CT).append("sheet.main+xml\"/>")
					.append("<Override PartName=\"/xl/styles.xml\" ContentType=\"").append(CT).append("styles+xml\"/>");
			StringBuilder workbook = new StringBuilder(XML).append("<workbook xmlns=\"").append(NS_MAIN)
					.append("\" xmlns:r=\"").append(NS_REL).append("\"><sheets>");
			StringBuilder rels = new StringBuilder(XML).append("<Relationships xmlns=\"").append(NS_PKG).append("\">");
			Set<String> names = new HashSet<>();
			for (int i = 1; i <= count; i++) {
				types.append("<Override PartName=\"/xl/worksheets/sheet").append(i).append(".xml\" ContentType=\"")
						.append(CT).append("worksheet+xml\"/>");
				workbook.append("<sheet name=\"").append(escape(sheetName(book.sheets.get(i - 1).name, i, names)))
						.append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
				rels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(NS_REL)
						.append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
			}
			// Formulas are written without results: the spreadsheet program computes them on opening.
			workbook.append("</sheets><calcPr fullCalcOnLoad=\"1\"/></workbook>");
			rels.append("<Relationship Id=\"rId").append(count + 1).append("\" Type=\"").append(NS_REL)
					.append("/styles\" Target=\"styles.xml\"/></Relationships>");
			put(zip, "[Content_Types].xml", types.append("</Types>").toString().getBytes(StandardCharsets.UTF_8));
			put(zip, "_rels/.rels", (XML + "<Relationships xmlns=\"" + NS_PKG + "\"><Relationship Id=\"rId1\" Type=\"" + NS_REL
					+ "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>").getBytes(StandardCharsets.UTF_8));
			put(zip, "xl/workbook.xml", workbook.toString().getBytes(StandardCharsets.UTF_8));
			put(zip, "xl/_rels/workbook.xml.rels", rels.toString().getBytes(StandardCharsets.UTF_8));
			// One Styles object serves all sheets, so equal formats on different sheets share one
			// index. styles.xml is put last because writing the sheets is what fills it.
			Styles styles = new Styles();
			for (int i = 1; i <= count; i++)
				put(zip, "xl/worksheets/sheet" + i + ".xml", sheetXml(book.sheets.get(i - 1), styles));
			put(zip, "xl/styles.xml", styles.toXml().getBytes(StandardCharsets.UTF_8));
		}
		// finish() ends the zip without closing the stream; StyleSheet.writeTo closes it.
		zip.finish();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** A name Excel accepts: no []:*?/\, at most 31 characters, unique. */
	private static String sheetName(String name, int position, Set<String> used) {
		// For example "Q1/Q2" becomes "Q1_Q2". A null, empty or blank name becomes "Sheet" plus
		// its position.
		String result = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "_");
		if (result.length() > 31)
			result = result.substring(0, 31);
		if (result.trim().isEmpty())
			result = "Sheet" + position;
		String base = result;
		// used holds lower-case names, so "Data" and "data" clash. On a clash the base is cut to
		// make room for the suffix: a second "Data" becomes "Data (2)", and a 31-character name
		// keeps its first 27 characters before " (2)".
		for (int i = 2; !used.add(result.toLowerCase()); i++) {
			String suffix = " (" + i + ")";
			result = base.substring(0, Math.min(base.length(), 31 - suffix.length())) + suffix;
		}
		return result;
	}

	/** Worksheet XML; styles is null for a loaded workbook, whose cells keep their style index. */
	private static byte[] sheetXml(Sheet sheet, Styles styles) {
		// A loaded sheet starts with its original XML up to the columns; a new one starts with a
		// bare worksheet element.
		StringBuilder x = new StringBuilder(sheet.head != null ? sheet.head
				: XML + "<worksheet xmlns=\"" + NS_MAIN + "\" xmlns:r=\"" + NS_REL + "\">");
		// getColumn appends the pieces of a split range at the end of the list, so the columns are
		// sorted by min to write them in ascending order. File columns are 1-based, hence min + 1
		// and max + 1.
		List<Column> columns = new ArrayList<>(sheet.columns);
		Collections.sort(columns, (a, b) -> a.min - b.min);
		if (!columns.isEmpty())
			x.append("<cols>");
		for (Column col : columns) {
			x.append("<col min=\"").append(col.min + 1).append("\" max=\"").append(col.max + 1)
					.append("\" width=\"").append(number(col.getWidth())).append('"');
			// The width is always written, the default 8.43 when unset, but customWidth only when
			// a width was set.
			if (col.width >= 0)
				x.append(" customWidth=\"1\"");
			// Style index 0 is the default format, so it is left out.
			int s = col.style != null && styles != null ? styles.index(col.style) : col.xfIndex;
			if (s > 0)
				x.append(" style=\"").append(s).append('"');
			if (col.hidden != 0)
				x.append(" hidden=\"1\"");
			x.append("/>");
		}
		if (!columns.isEmpty())
			x.append("</cols>");

		// Rows sharing a number (one inserted and not renumbered) are written as one row.
		TreeMap<Integer, List<Row>> rows = new TreeMap<>();
		// Example: two Row objects numbered 3 become one row 3 with the greater height and span,
		// hidden if either is hidden, and the cells of both. For a column in both, the cell of the
		// row added later wins.
		for (Row row : sheet.rows) {
			if (!rows.containsKey(row.rowNumber))
				rows.put(row.rowNumber, new ArrayList<>());
			rows.get(row.rowNumber).add(row);
		}
		x.append("<sheetData>");
		for (Map.Entry<Integer, List<Row>> entry : rows.entrySet()) {
			float height = 0;
			int hidden = 0, span = 0, rowXf = 0;
			TreeMap<Integer, Cell> cells = new TreeMap<>();
			for (Row row : entry.getValue()) {
				height = Math.max(height, row.height);
				hidden |= row.hidden;
				span = Math.max(span, row.span);
				rowXf = Math.max(rowXf, row.xfIndex);
				cells.putAll(row.cells);
			}
			// Rows numbered below 1 are dropped, and so are rows with no cells, height, hidden
			// flag or row format, since they would show nothing.
			if (entry.getKey() < 1 || cells.isEmpty() && height == 0 && hidden == 0 && rowXf == 0)
				continue;
			x.append("<row r=\"").append(entry.getKey()).append('"');
			if (span > 0)
				x.append(" spans=\"1:").append(span).append('"');
			if (rowXf > 0)
				x.append(" s=\"").append(rowXf).append("\" customFormat=\"1\"");
			if (height > 0)
				x.append(" ht=\"").append(number(height)).append("\" customHeight=\"1\"");
			if (hidden != 0)
				x.append(" hidden=\"1\"");
			x.append('>');
			for (Cell cell : cells.values())
				appendCell(x, cell, columnName(cell.column) + entry.getKey(), styles);
			x.append("</row>");
		}
		x.append("</sheetData>");

		// A loaded sheet ends with its original XML after sheetData; the merges list is written
		// only for a sheet without that tail.
		if (sheet.tail != null)
			return x.append(sheet.tail).toString().getBytes(StandardCharsets.UTF_8);
		StringBuilder merges = new StringBuilder();
		int count = 0;
		// Ranges of a single cell, where the two corners are equal, are skipped and not counted.
		for (int[] m : sheet.merges)
			if (m[0] != m[2] || m[1] != m[3]) {
				merges.append("<mergeCell ref=\"").append(columnName(m[0])).append(m[1]).append(':')
						.append(columnName(m[2])).append(m[3]).append("\"/>");
				count++;
			}
		if (count > 0)
			x.append("<mergeCells count=\"").append(count).append("\">").append(merges).append("</mergeCells>");
		return x.append("</worksheet>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void appendCell(StringBuilder x, Cell cell, String ref, Styles styles) {
		x.append("<c r=\"").append(ref).append('"');
		// The same style rule as for columns: the index comes from Styles for a new workbook, from
		// the loaded xfIndex otherwise, and 0 is omitted.
		int s = cell.style != null && styles != null ? styles.index(cell.style) : cell.xfIndex;
		if (s > 0)
			x.append(" s=\"").append(s).append('"');
		Object value = cell.value;
		// A formula cell keeps any cached result in v, with t marking a text or boolean result. A
		// formula set by setFormula has a null value, so no v is written, and the workbook's
		// fullCalcOnLoad makes the spreadsheet program compute it.
		if (cell.formula != null) {
			if (value instanceof String)
				x.append(" t=\"str\"");
			else if (value instanceof Boolean)
				x.append(" t=\"b\"");
			// Loaded attributes (t, ref, si of a shared formula) were escaped when read and are
			// written back as they are.
			x.append("><f").append(cell.formulaAttributes != null ? cell.formulaAttributes : "").append('>').append(escape(cell.formula)).append("</f>");
			if (value != null)
				x.append("<v>").append(value instanceof Double ? number((Double) value)
						: value instanceof Boolean ? ((Boolean) value ? "1" : "0") : escape(value.toString())).append("</v>");
			x.append("</c>");
		} else if (value instanceof String)
			x.append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(escape((String) value)).append("</t></is></c>");
		else if (value instanceof Double)
			x.append("><v>").append(number((Double) value)).append("</v></c>");
		else if (value instanceof Boolean)
			x.append(" t=\"b\"><v>").append((Boolean) value ? 1 : 0).append("</v></c>");
		else
			x.append("/>");
	}

	/** The styles part of a new workbook, built from the formats its cells and columns use. */
	private static final class Styles {
		/**
		 * Each list holds the XML of one entry in its section of styles.xml; a position in a list
		 * is the index the xf and cell attributes refer to.
		 */
		final List<String> fonts = new ArrayList<>();
		final List<String> fills = new ArrayList<>();
		final List<String> borders = new ArrayList<>();
		final List<String> xfs = new ArrayList<>();
		/**
		 * Keyed by object identity: a CellXf changed after its first cell was written keeps the
		 * index it got then. Two different CellXf objects with the same content give the same XML,
		 * and add() maps them to one index.
		 */
		final Map<CellXf, Integer> known = new IdentityHashMap<>();

		Styles() {
			// The first two fills are the reserved none and gray125 pattern fills, so a solid fill
			// gets index 2 or more and fill 0 means no fill.
			fills.add("<fill><patternFill patternType=\"none\"/></fill>");
			fills.add("<fill><patternFill patternType=\"gray125\"/></fill>");
			// Registering an empty format first makes xf 0, font 0 (Calibri 11) and border 0 (no
			// lines) the defaults that index 0 stands for.
			index(new CellXf());
		}

		int index(CellXf xf) {
			Integer index = known.get(xf);
			if (index == null)
				known.put(xf, index = add(xfs, xfXml(xf)));
			return index;
		}

		/**
		 * Returns the position of an equal entry when there is one, so each distinct XML string is
		 * stored once.
		 */
		private static int add(List<String> list, String item) {
			int index = list.indexOf(item);
			if (index < 0) {
				list.add(item);
				index = list.size() - 1;
			}
			return index;
		}

		private String xfXml(CellXf xf) {
			StyleSheet.Font f = xf.font != null ? xf.font : new StyleSheet.Font();
			int font = add(fonts, "<font>" + (f.bold ? "<b/>" : "") + (f.italic ? "<i/>" : "") + "<sz val=\"" + number(f.size) + "\"/>"
					+ (f.color != null ? "<color rgb=\"" + f.color.argb + "\"/>" : "") + "<name val=\"Calibri\"/><family val=\"2\"/></font>");
			int fill = xf.fill == null ? 0 : add(fills, "<fill><patternFill patternType=\"solid\"><fgColor rgb=\""
					+ xf.fill.argb + "\"/><bgColor indexed=\"64\"/></patternFill></fill>");
			StyleSheet.Border b = xf.border != null ? xf.border : new StyleSheet.Border();
			int border = add(borders, "<border>" + side("left", b.left, b) + side("right", b.right, b) + side("top", b.top, b)
					+ side("bottom", b.bottom, b) + "<diagonal/></border>");
			StringBuilder x = new StringBuilder("<xf numFmtId=\"0\" fontId=\"").append(font).append("\" fillId=\"").append(fill)
					.append("\" borderId=\"").append(border).append("\" xfId=\"0\"");
			// Index 0 is the default, so apply flags are set only for parts that differ from it.
			if (font > 0)
				x.append(" applyFont=\"1\"");
			if (fill > 0)
				x.append(" applyFill=\"1\"");
			if (border > 0)
				x.append(" applyBorder=\"1\"");
			StyleSheet.Alignment a = xf.alignment;
			if (a == null)
				return x.append("/>").toString();
			x.append(" applyAlignment=\"1\"><alignment");
			if (a.horizontal != null)
				x.append(" horizontal=\"").append(a.horizontal == StyleSheet.Alignment.HorizontalAlignment.Automatic
						? "general" : a.horizontal.name().toLowerCase()).append('"');
			if (a.vertical != null)
				x.append(" vertical=\"").append(a.vertical.name().toLowerCase()).append('"');
			if (a.indent > 0)
				x.append(" indent=\"").append(a.indent).append('"');
			if (a.wrapText != 0)
				x.append(" wrapText=\"1\"");
			return x.append("/></xf>").toString();
		}

		private static String side(String name, StyleSheet.BorderPr side, StyleSheet.Border border) {
			// A side with no style of its own takes the border's side style; getBorderedFormat
			// sets only that one, and so gets thin lines on all four sides.
			StyleSheet.BorderPr.BorderStyle style = side.style != null ? side.style : border.side.style;
			if (style == null || style == StyleSheet.BorderPr.BorderStyle.none)
				return "<" + name + "/>";
			return "<" + name + " style=\"" + style.name() + "\"><color indexed=\"64\"/></" + name + ">";
		}

		String toXml() {
			StringBuilder x = new StringBuilder(XML).append("<styleSheet xmlns=\"").append(NS_MAIN).append("\">");
			list(x, "fonts", fonts);
			list(x, "fills", fills);
			list(x, "borders", borders);
			// A single cell style record, "Normal", which every xf points to through xfId 0.
			x.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
			list(x, "cellXfs", xfs);
			return x.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles></styleSheet>").toString();
		}

		private static void list(StringBuilder x, String tag, List<String> items) {
			x.append('<').append(tag).append(" count=\"").append(items.size()).append("\">");
			for (String item : items)
				x.append(item);
			x.append("</").append(tag).append('>');
		}
	}

	static boolean read(StyleSheet book, InputStream in) throws IOException {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		// The whole zip is read into memory so that write() can copy the other parts back byte for
		// byte.
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[8192];
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int n; (n = zip.read(buffer)) > 0; )
				data.write(buffer, 0, n);
			if (!entry.isDirectory())
				parts.put(entry.getName(), data.toByteArray());
		}
		// Without the workbook part and its relationships there is no way to find the sheets, so
		// the file is treated as holding none.
		if (!parts.containsKey("xl/workbook.xml") || !parts.containsKey("xl/_rels/workbook.xml.rels"))
			return false;
		try {
			Map<String, String> worksheets = new HashMap<>();
			String strings = null, styles = null;
			XmlPullParser p = parser(parts.get("xl/_rels/workbook.xml.rels"));
			for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (event != XmlPullParser.START_TAG || !p.getName().equals("Relationship"))
					continue;
				String type = p.getAttributeValue(null, "Type"), target = p.getAttributeValue(null, "Target");
				// Targets are relative to the xl folder unless they start with '/', which makes
				// them relative to the package root.
				String path = target.startsWith("/") ? target.substring(1) : "xl/" + target;
				if (type.endsWith("/worksheet"))
					worksheets.put(p.getAttributeValue(null, "Id"), path);
				else if (type.endsWith("/sharedStrings"))
					strings = path;
				else if (type.endsWith("/styles"))
					styles = path;
			}
			// Shared strings and date styles are read before any sheet, since cells refer to them
			// by index.
			List<String> sharedStrings = strings == null ? new ArrayList<>() : readStrings(parts.get(strings));
			List<Boolean> dateStyles = styles == null ? new ArrayList<>() : readDateStyles(parts.get(styles));

			p = parser(parts.get("xl/workbook.xml"));
			for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
				if (event != XmlPullParser.START_TAG || !p.getName().equals("sheet"))
					continue;
				String id = null;
				// The relationship id is found by any attribute name ending in ":id", so it does
				// not depend on which prefix the file uses for that namespace.
				for (int i = 0; i < p.getAttributeCount(); i++)
					if (p.getAttributeName(i).endsWith(":id"))
						id = p.getAttributeValue(i);
				String path = worksheets.get(id);
				// A sheet whose relationship or part is missing is skipped instead of failing the
				// load.
				if (path == null || !parts.containsKey(path))
					continue;
				Sheet sheet = new Sheet(book, p.getAttributeValue(null, "name"), Integer.parseInt(p.getAttributeValue(null, "sheetId")));
				sheet.part = path;
				readSheet(sheet, parts.get(path), sharedStrings, dateStyles);
				book.sheets.add(sheet);
			}
		} catch (XmlPullParserException | RuntimeException e) {
			// Bad XML and errors such as missing attributes or unparsable numbers all surface as
			// one IOException; book.parts then stays unset.
			throw new IOException("Not a valid xlsx file", e);
		}
		book.parts = parts;
		return !book.sheets.isEmpty();
	}

	private static XmlPullParser parser(byte[] data) throws XmlPullParserException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new ByteArrayInputStream(data), null);
		return p;
	}

	private static List<String> readStrings(byte[] data) throws XmlPullParserException, IOException {
		List<String> strings = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		int phonetic = 0;
		XmlPullParser p = parser(data);
		// Each si becomes one entry, so an s cell's value indexes this list. The t texts of
		// rich-text runs within one si are joined, while text inside rPh phonetic runs is skipped
		// by the nesting counter.
		for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			String tag = p.getName();
			if (event == XmlPullParser.START_TAG && tag.equals("rPh"))
				phonetic++;
			else if (event == XmlPullParser.START_TAG && tag.equals("t") && phonetic == 0)
				text.append(p.nextText());
			else if (event == XmlPullParser.END_TAG && tag.equals("rPh"))
				phonetic--;
			else if (event == XmlPullParser.END_TAG && tag.equals("si")) {
				strings.add(text.toString());
				text.setLength(0);
			}
		}
		return strings;
	}

	/** For each cell format (cellXfs) whether its number format shows a date or time. */
	private static List<Boolean> readDateStyles(byte[] data) throws XmlPullParserException, IOException {
		Map<Integer, String> formats = new HashMap<>();
		List<Boolean> dates = new ArrayList<>();
		boolean cellXfs = false;
		XmlPullParser p = parser(data);
		// The result has one entry per xf inside cellXfs, in order, so a cell's s attribute
		// indexes it. The flag keeps the xf entries of cellStyleXfs out. The numFmts section comes
		// before cellXfs in the styles part, so custom formats are known by the time the xf
		// entries are reached.
		for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			String tag = p.getName();
			if (event == XmlPullParser.END_TAG && tag.equals("cellXfs"))
				cellXfs = false;
			if (event != XmlPullParser.START_TAG)
				continue;
			if (tag.equals("numFmt"))
				formats.put(Integer.parseInt(p.getAttributeValue(null, "numFmtId")), p.getAttributeValue(null, "formatCode"));
			else if (tag.equals("cellXfs"))
				cellXfs = true;
			else if (cellXfs && tag.equals("xf")) {
				String value = p.getAttributeValue(null, "numFmtId");
				int id = value == null ? 0 : Integer.parseInt(value);
				String code = formats.get(id);
				// Built-in date and time formats are 14-22 and 45-47; custom ones show d, y, h or s
				// outside quoted text and [..] tokens.
				dates.add(id >= 14 && id <= 22 || id >= 45 && id <= 47
						|| code != null && code.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]|\\\\.", "").matches("(?is).*[dyhs].*"));
			}
		}
		return dates;
	}

	private static void readSheet(Sheet sheet, byte[] data, List<String> strings, List<Boolean> dateStyles)
			throws XmlPullParserException, IOException {
		String xml = new String(data, StandardCharsets.UTF_8);
		// head runs up to cols, or up to sheetData when there is no cols before it, so the columns
		// and the rows are the parts written anew.
		int cells = xml.indexOf("<sheetData"), cols = xml.indexOf("<cols");
		sheet.head = xml.substring(0, cols >= 0 && cols < cells ? cols : cells);
		int end = xml.indexOf("</sheetData>", cells);
		// For a self-closing sheetData with no end tag, the tail starts right after the sheetData
		// tag.
		sheet.tail = end >= 0 ? xml.substring(end + "</sheetData>".length()) : xml.substring(xml.indexOf('>', cells) + 1);

		XmlPullParser p = parser(data);
		Row row = null;
		Cell cell = null;
		String type = null, value = null;
		StringBuilder text = new StringBuilder();
		int rowNumber = 0, column = -1, phonetic = 0;
		for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
			String tag = p.getName();
			if (event == XmlPullParser.START_TAG) {
				switch (tag) {
					case "col":
						Column col = new Column(Integer.parseInt(p.getAttributeValue(null, "min")) - 1,
								Integer.parseInt(p.getAttributeValue(null, "max")) - 1);
						String width = p.getAttributeValue(null, "width");
						if (width != null)
							col.width = Float.parseFloat(width);
						col.hidden = flag(p.getAttributeValue(null, "hidden"));
						col.xfIndex = integer(p.getAttributeValue(null, "style"));
						sheet.columns.add(col);
						break;
					case "row":
						String r = p.getAttributeValue(null, "r");
						// A row without r takes the number after the previous row, and a cell
						// without r the column after the previous cell. column is reset so that a
						// row's first unnumbered cell gets column 0.
						rowNumber = r != null ? Integer.parseInt(r) : rowNumber + 1;
						// insertRow and not getRow: a file lists each row once, so no lookup is
						// needed.
						row = sheet.insertRow(rowNumber);
						column = -1;
						// The height is taken only for a custom height, so a row with the default
						// height keeps height 0.
						if (flag(p.getAttributeValue(null, "customHeight")) != 0)
							row.height = Float.parseFloat(p.getAttributeValue(null, "ht"));
						row.hidden = flag(p.getAttributeValue(null, "hidden"));
						if (flag(p.getAttributeValue(null, "customFormat")) != 0)
							row.xfIndex = integer(p.getAttributeValue(null, "s"));
						break;
					case "c":
						String ref = p.getAttributeValue(null, "r");
						column = ref != null ? columnIndex(ref) : column + 1;
						cell = row.getCell(column);
						cell.xfIndex = integer(p.getAttributeValue(null, "s"));
						type = p.getAttributeValue(null, "t");
						value = null;
						// value and text are cleared per cell, so a cell without v or t does not
						// take the previous cell's content.
						text.setLength(0);
						break;
					case "v":
						value = p.nextText();
						break;
					case "f":
						// A shared formula's other cells hold only its attributes, so these are kept too.
						StringBuilder attributes = new StringBuilder();
						for (int i = 0; i < p.getAttributeCount(); i++)
							attributes.append(' ').append(p.getAttributeName(i)).append("=\"").append(escape(p.getAttributeValue(i))).append('"');
						String formula = p.nextText();
						// An empty f with no attributes is ignored. The other cells of a shared
						// formula have empty text but t and si attributes, and keep an empty
						// formula.
						if (!formula.isEmpty() || attributes.length() > 0) {
							cell.formula = formula;
							cell.formulaAttributes = attributes.toString();
						}
						break;
					case "rPh":
						phonetic++;
						break;
					case "t":
						if (phonetic == 0)
							text.append(p.nextText());
						break;
				}
			} else if (event == XmlPullParser.END_TAG && tag.equals("rPh"))
				phonetic--;
			else if (event == XmlPullParser.END_TAG && tag.equals("c")) {
				// The type decides the value: inline text from the collected t, a shared-string
				// index for s, 1 for true with b, and raw text for str, e and d. Any other type is
				// a number, which is a date when its xf index has a date format in dateStyles.
				if ("inlineStr".equals(type))
					cell.value = text.toString();
				else if (value == null || value.isEmpty())
					cell.value = null;
				else if ("s".equals(type))
					cell.value = strings.get(Integer.parseInt(value.trim()));
				else if ("b".equals(type))
					cell.value = value.trim().equals("1");
				else if ("str".equals(type) || "e".equals(type) || "d".equals(type))
					cell.value = value;
				else {
					cell.value = Double.valueOf(value);
					cell.date = cell.xfIndex < dateStyles.size() && dateStyles.get(cell.xfIndex);
				}
			}
		}
	}

	private static int flag(String value) {
		// Missing or any other value counts as 0.
		return "1".equals(value) || "true".equals(value) ? 1 : 0;
	}

	private static int integer(String value) {
		// A missing attribute means index 0, the default.
		return value == null ? 0 : Integer.parseInt(value);
	}

	/** "A" is column 0, "AB12" column 27. */
	static int columnIndex(String ref) {
		int index = 0;
		// Stops at the first digit. For "AB12": A gives 1, then B gives 1*26+2 = 28, and 28-1 =
		// 27.
		for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++)
			index = index * 26 + Character.toUpperCase(ref.charAt(i)) - 'A' + 1;
		return index - 1;
	}

	static String columnName(int column) {
		StringBuilder name = new StringBuilder();
		// The bijective base-26 inverse of columnIndex: for 27, n = 28 gives 'B' from (28-1)%26 =
		// 1, then n = 27/26 = 1 gives 'A', so the result is "AB".
		for (int n = column + 1; n > 0; n = (n - 1) / 26)
			name.insert(0, (char) ('A' + (n - 1) % 26));
		return name.toString();
	}

	/** Whole numbers without a decimal point. */
	static String number(double value) {
		// For example 3.0 gives "3" and 2.5 gives "2.5". The bound keeps the cast to long exact,
		// so larger values such as 1e15 use Double.toString.
		return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
	}

	private static String escape(String text) {
		StringBuilder x = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&')
				x.append("&amp;");
			else if (ch == '<')
				x.append("&lt;");
			else if (ch == '>')
				x.append("&gt;");
			else if (ch == '"')
				x.append("&quot;");
			else if (ch >= 0x20 && ch < 0xFFFE || ch == '\t' || ch == '\n' || ch == '\r')
				x.append(ch);
		}
		return x.toString();
	}
}
