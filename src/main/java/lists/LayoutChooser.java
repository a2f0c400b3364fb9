package lists;

import android.content.Context;
import android.view.View;

/**
 * Picks a list row layout by the width the list has.
 */
public class LayoutChooser {
	/** At least this wide (dp) takes the large layout, narrower than COMPACT_WIDTH the compact one. */
	private static final int LARGE_WIDTH = 600, COMPACT_WIDTH = 360;

	public static int getItemLayout(Context context, CheckableListFragment list, int large, int normal, int compact) {
		int width = getListWidthDp(context, list);
		return width >= LARGE_WIDTH ? large : width < COMPACT_WIDTH ? compact : normal;
	}

	public static int getCompactLayout(Context context, CheckableListFragment list, int large, int compact) {
		return getItemLayout(context, list, large, compact, compact);
	}

	/**
	 * The list's own width once it is laid out (half the screen beside a detail pane), otherwise
	 * the screen's. A null list stands for a full-width one.
	 */
	private static int getListWidthDp(Context context, CheckableListFragment list) {
		View view = list == null ? null : list.getView();
		if (view != null && view.getWidth() > 0)
			return Math.round(view.getWidth() / context.getResources().getDisplayMetrics().density);
		return context.getResources().getConfiguration().screenWidthDp;
	}
}
