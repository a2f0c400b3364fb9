/*
 * Adapts a cursor for a list that also supplies section data: every row is its own section,
 * labelled with the integer from the named column. The section array is rebuilt in the constructor
 * and on each swapCursor, before the base adapter takes the new cursor.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

import app.db.BaseListAdapter;

public class SectionedCursorAdapter extends BaseListAdapter implements SectionIndexer {
    /**
     * Overwritten by updateSections whenever a column name is set; with no name it keeps the value
     * from setIdColumn, 0 by default.
     */
    protected int idColumn;
    private Object[] sections;
    private String sectionColumnName;

    public SectionedCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String columnName) {
        super(context, layout, cursor, from, to, flags);
        this.sections = null;
        this.sectionColumnName = columnName;
        updateSections(cursor);
    }

    private int findColumnIndex(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || this.sectionColumnName == null) {
            return -1;
        }
        return cursor.getColumnIndex(this.sectionColumnName);
    }

    @Override // android.widget.SectionIndexer
    public int getPositionForSection(int section) {
        return section;
    }

    @Override // android.widget.SectionIndexer
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override // android.widget.SectionIndexer
    public Object[] getSections() {
        return this.sections;
    }

    @Override // app.db.BaseListAdapter
    public Cursor swapCursor(Cursor cursor) {
        updateSections(cursor);
        return super.swapCursor(cursor);
    }

    public void setIdColumn(int column) {
        this.idColumn = column;
    }

    public void updateSections(Cursor cursor) {
        ArrayList arrayList = new ArrayList();
        if (cursor != null) {
            if (this.sectionColumnName != null) {
                setIdColumn(findColumnIndex(cursor));
            }
            // A closed cursor or a column it lacks gives -1, which skips the scan and leaves
            // sections empty.
            if (this.idColumn >= 0 && cursor.getCount() > 0) {
                int position = cursor.getPosition();
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(Integer.valueOf(cursor.getInt(this.idColumn)));
                    } while (cursor.moveToNext());
                }
                // Puts the cursor back where the caller left it after the scan.
                cursor.moveToPosition(position);
            }
        }
        this.sections = arrayList.toArray(new Object[0]);
    }
}
