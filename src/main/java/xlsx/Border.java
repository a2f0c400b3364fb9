package xlsx;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns a cursor export writes, in sheet order: each with its cursor column, caption and
 * width, plus the title options of the exported sheet.
 */
public class Border {
	public final List<ColumnSpec> columns = new ArrayList<>();
	public String title;
	public String filter;
	public boolean hideTitle;
	/** No title rows: the caption row becomes the first row of the sheet. */
	public boolean noHeader;
	/** Set by the builders of the IMPORT_*_MS sheets. */
	public boolean forImport;

	private final Context context;
	private final Cursor cursor;

	/** The cursor may be null: the columns then get no cursor index. */
	public Border(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
	}

	public void addColumn(String column, int captionId, float width) {
		addColumn(column, context.getString(captionId), width);
	}

	/**
	 * Width in units of 8 characters. A column the cursor lacks is left out, since it has no
	 * values to write.
	 */
	public void addColumn(String column, String caption, float width) {
		int index = cursor == null ? -1 : cursor.getColumnIndex(column);
		if (cursor == null || index >= 0)
			columns.add(new ColumnSpec(index, width, caption));
	}

	public void addTextColumn(String column, String caption, float width) {
		addColumn(column, caption, width);
	}

	public boolean hasFilter() {
		return filter != null && filter.length() > 0;
	}

	/** The text shown after the filter: the title the list gave its export. */
	public String getFilterDetails() {
		return title;
	}

	public static class ColumnSpec {
		/** Cursor column index. */
		public int index;
		public float width;
		/** Caption written above the column. */
		public String total;

		ColumnSpec(int index, float width, String total) {
			this.index = index;
			this.width = width;
			this.total = total;
		}
	}
}
