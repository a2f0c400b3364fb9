package com.service.common;

import android.database.Cursor;

/**
 * Cursor helpers for the spreadsheet export.
 */
public class CursorHelper {

	/**
	 * The Cursor.FIELD_TYPE_* of the column in the current row, except that an integer column
	 * named "_id" or "id...", or holding a value beyond the int range, gives 8, the code the
	 * export writes as a long (and cursor bundles hold as a long, as their readers ask).
	 */
	public static int getColumnType(Cursor cursor, String name, int index) {
		int type = cursor.getType(index);
		if (type == Cursor.FIELD_TYPE_INTEGER) {
			long value = cursor.getLong(index);
			if ("_id".equals(name) || name.startsWith("id") || value != (int) value)
				return 8;
		}
		return type;
	}
}
