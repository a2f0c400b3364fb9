package app.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

/**
 * Root of the app's cursor adapters: a SimpleCursorAdapter with the converters the lists and the
 * autocomplete fields set up.
 */
public class BaseListAdapter extends SimpleCursorAdapter {

	/**
	 * Text put into an autocomplete field when a suggestion row is picked.
	 */
	public interface TextConverter {
		CharSequence convert(Cursor cursor);
	}

	public BaseListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
	}

	public static String[] toStringArray(List<String> list) {
		return list.toArray(new String[0]);
	}

	public static int[] toIntArray(List<Integer> list) {
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.get(i);
		return values;
	}

	public void setNameFormatter(CursorToStringConverter formatter) {
		setCursorToStringConverter(formatter);
	}

	public void setTextConverter(TextConverter converter) {
		setCursorToStringConverter(converter::convert);
	}

	public void setFilterProvider(FilterQueryProvider provider) {
		setFilterQueryProvider(provider);
	}

	public void setColumnBinder(ViewBinder binder) {
		setViewBinder(binder);
	}
}
