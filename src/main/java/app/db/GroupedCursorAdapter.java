package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter for lists whose query puts a header row before each group. Header rows are drawn with
 * the group layout, bound with the same columns (views missing from a layout are skipped), and
 * cannot be clicked or checked.
 */
public class GroupedCursorAdapter extends BaseListAdapter {
	private final int groupLayout;

	public GroupedCursorAdapter(Context context, int layout, int groupLayout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to, 0);
		this.groupLayout = groupLayout;
	}

	public GroupedCursorAdapter(Context context, int layout, int groupLayout, Cursor cursor, List<String> from, List<Integer> to) {
		this(context, layout, groupLayout, cursor, toStringArray(from), toIntArray(to));
	}

	/**
	 * Header rows carry no record id: the queries give them 0 and CheckableListFragment.GroupedCursor
	 * a negative one.
	 */
	public static boolean isGroupId(long id) {
		return id <= 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isGroupId(getItemId(position)) ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isGroupId(getItemId(position));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isGroupId(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))))
			return LayoutInflater.from(context).inflate(groupLayout, parent, false);
		return super.newView(context, cursor, parent);
	}
}
