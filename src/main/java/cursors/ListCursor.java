package cursors;

import android.database.AbstractCursor;

import java.util.List;

/**
 * Read-only cursor over an in-memory list, one row per element. Subclasses fill columnNames in
 * their constructor and read rows.get(position) in each getter; position follows the cursor's
 * moves.
 */
public abstract class ListCursor extends AbstractCursor {
	private final List rows;
	protected List<String> columnNames;
	protected int position = -1;

	public ListCursor(List rows) {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		return columnNames.toArray(new String[0]);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		position = newPosition;
		return true;
	}
}
