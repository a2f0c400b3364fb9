/*
 * Supplies a list's fast-scroll sections through an AlphabetIndexer over one column. The indexer
 * is rebuilt from each cursor given to the constructor or to swapCursor. The three SectionIndexer
 * methods pass through to it, and answer empty or 0 while it is null.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;

import java.util.List;

/**
 * List adapter whose fast-scroll sections are the first letters of the column the list is sorted
 * by. A null or missing column gives no sections.
 */
public class CursorListAdapter extends BaseListAdapter implements SectionIndexer {
	/**
	 * Each character is one section, in this order, so section 0 is the space.
	 */
	private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final String sectionColumn;
	private AlphabetIndexer indexer;

	public CursorListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String sectionColumn) {
		super(context, layout, cursor, from, to, flags);
		this.sectionColumn = sectionColumn;
		updateIndexer(cursor);
	}

	public CursorListAdapter(Context context, int layout, Cursor cursor, List<String> from, List<Integer> to, int flags, String sectionColumn) {
		this(context, layout, cursor, toStringArray(from), toIntArray(to), flags, sectionColumn);
	}

	public CursorListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		this(context, layout, cursor, from, to, flags, null);
	}

	public void setDropDownLayout(int layout) {
		setDropDownViewResource(layout);
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The indexer is rebuilt before the swap, since the swap notifies the list, which may then
		// ask for sections of the new cursor.
		updateIndexer(cursor);
		return super.swapCursor(cursor);
	}

	private void updateIndexer(Cursor cursor) {
		// getColumnIndex gives -1 for a column the cursor lacks, which leaves the indexer null.
		int column = cursor == null || sectionColumn == null ? -1 : cursor.getColumnIndex(sectionColumn);
		indexer = column < 0 ? null : new AlphabetIndexer(cursor, column, ALPHABET);
	}

	@Override
	public Object[] getSections() {
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer == null ? 0 : indexer.getSectionForPosition(position);
	}
}
