package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;
import com.service.placepicker.EditTextPlace;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.BaseDatabase;
import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportMode;
import app.export.FileExportUtils.ExportTarget;
import geo.Coordinate;
import lists.CheckableListFragment;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border;

/**
 * The locations of LocationListActivity: one location type (idGroup 1 field-service meetings, 2
 * public witnessing), all enabled ones (-2) or the disabled ones (-3), searched by name, in the
 * activity's order and, when grouped, with a header row before each type. Exports the list as a
 * sheet and the located places as KML.
 */
public class LocationListFragment extends CheckableListFragment {

	private int sortId;
	private boolean groupBy;
	/** The row to scroll to when the next load arrives; 0 for none. */
	private long selectedId;

	/**
	 * Location names for an autocomplete field; the caller sets its filter query
	 * (searchLocations) and the text converter.
	 */
	public static BaseListAdapter createLocationsAdapter(Context context) {
		return new BaseListAdapter(context, android.R.layout.simple_dropdown_item_1line, null,
				new String[]{"Name"}, new int[]{android.R.id.text1}, 0);
	}

	/**
	 * Enabled locations whose name contains the text, with "_id", "Name" and "idGroup".
	 */
	public static Cursor searchLocations(ScheduleDatabase db, CharSequence text) {
		return db.rawQuery("SELECT _id, Name, idGroup FROM locations WHERE Disabled=? AND Name LIKE ? ORDER BY Name",
				new String[]{"0", "%" + text + "%"});
	}

	/**
	 * Locations of the group (see the class comment) whose name contains search, ordered by
	 * orderBy (LocationListActivity.buildSortQuery). Grouped, each type starts with a header row
	 * of id 0 that holds only its idGroup.
	 */
	static Cursor queryLocations(ScheduleDatabase db, String orderBy, String search, long groupId, boolean groupBy) {
		CommonHelper.GroupItem group = new CommonHelper.GroupItem(groupId);
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<>();
		group.appendGroupFilter(where, "locations");
		group.addParams(args);
		if (!StringUtils.isEmpty(search)) {
			where.append(" AND locations.Name LIKE ?");
			args.add("%" + search + "%");
		}
		BaseDatabase.SelectBuilder columns = new BaseDatabase.SelectBuilder("locations");
		columns.addColumn("_id");
		columns.addColumn("Name");
		columns.addColumn("idGroup");
		columns.addAddressColumns();
		columns.addColumn("Disabled");
		columns.addColumn("Notes");
		// where starts with " AND "
		String from = " FROM locations WHERE " + where.substring(5);
		StringBuilder sql = new StringBuilder(" SELECT ").append(columns).append(", 1 AS GroupSort").append(from);
		if (groupBy) {
			sql.append(" UNION ALL SELECT DISTINCT 0, Null, idGroup, Null, Null, Null, Null, Null, Null, Null, Null, 0")
					.append(from).append(" ORDER BY idGroup, GroupSort, ");
			args.addAll(new ArrayList<>(args));
		} else
			sql.append(" ORDER BY ");
		return db.rawQueryList(sql.append(orderBy).toString(), args);
	}

	/**
	 * Runs the list query off the UI thread with the fragment's loader arguments.
	 */
	public static final class LocationLoader extends AsyncTaskLoader<Cursor> {
		private final Bundle args;

		public LocationLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		@Override
		public Cursor loadInBackground() {
			boolean grouped = args.getBoolean("GroupBy");
			ScheduleDatabase db = new ScheduleDatabase(getContext(), true);
			try {
				db.open();
				Cursor cursor = queryLocations(db, args.getString(KEY_ORDER_BY), args.getString(SEARCH_KEY),
						args.getLong(KEY_GROUP_ID), grouped);
				if (grouped)
					return new CheckableListFragment.GroupedCursor(cursor);
				// Run the query while the database is open
				cursor.getCount();
				return cursor;
			} finally {
				db.closeHelper();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoLoad = true;
	}

	/**
	 * Called by the activity before the list is shown.
	 */
	public void init(String orderBy, int sortId, String sortColumn, boolean groupBy, long idGroup, boolean multiSelection) {
		this.orderBy = orderBy;
		this.sortId = sortId;
		this.sortColumn = sortColumn;
		this.groupBy = groupBy;
		this.groupId = idGroup;
		this.multipleChoice = multiSelection;
	}

	/**
	 * Applies a new order, group or grouping; the adapter is rebuilt only when its layout or its
	 * index column changes.
	 */
	public void reload(String orderBy, int sortId, String sortColumn, long idGroup, boolean groupBy) {
		boolean newAdapter = this.groupBy != groupBy || !StringUtils.areEqual(this.sortColumn, sortColumn);
		init(orderBy, sortId, sortColumn, groupBy, idGroup, multipleChoice);
		if (newAdapter)
			setListAdapter(buildAdapter());
		refresh();
	}

	public void refresh() {
		restartLoader(false, getLoaderArgs());
	}

	public void search(String text) {
		if (!searchText.equals(text)) {
			searchText = text;
			refresh();
		}
	}

	/**
	 * Scrolls to the location once the list is loaded again.
	 */
	public void selectItem(long id) {
		selectedId = id;
	}

	public void deselectAll() {
		clearSelection();
	}

	public String getCheckedIds() {
		return getCheckedIdsCsv();
	}

	/**
	 * The locations listed, header rows left out.
	 */
	public int getTotalCount() {
		ListAdapter adapter = getListAdapter();
		int count = 0;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.isEnabled(i))
				count++;
		return count;
	}

	/**
	 * The row of a group header, whose "idGroup" the activity selects.
	 */
	public Bundle getHeaderData(View view) {
		return getRowBundle(view);
	}

	@Override
	public void setupList() {
		setListAdapter(buildAdapter());
		initLoader(getLoaderArgs());
	}

	@Override
	public void saveState(Bundle outState) {
		outState.putInt("IdMenuSort", sortId);
		outState.putBoolean("GroupBy", groupBy);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new LocationLoader(context, args);
	}

	@Override
	public void onCursorLoaded(Loader loader, Cursor cursor) {
		super.onCursorLoaded(loader, cursor);
		ListAdapter adapter = getListAdapter();
		for (int i = 0; selectedId != 0 && i < adapter.getCount(); i++)
			if (adapter.getItemId(i) == selectedId) {
				listView.setSelection(i);
				selectedId = 0;
			}
	}

	/**
	 * Grouped, the header (list_head) shows the location type of its idGroup.
	 */
	private BaseListAdapter buildAdapter() {
		String[] from = {"Name", "Street", "City", "Notes", "idGroup"};
		int[] to = {R.id.toptext, R.id.colComposite1, R.id.colComposite2, R.id.bottomText, R.id.section_name};
		BaseListAdapter adapter = groupBy
				? new GroupedCursorAdapter(context, R.layout.talk_item, R.layout.list_head, null, from, to)
				: new CursorListAdapter(context, R.layout.talk_item, null, from, to, 0, sortColumn);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int column) {
				if (view.getId() == R.id.section_name) {
					((TextView) view).setText(getTypeName(context, cursor.getLong(column)));
					return true;
				}
				view.setVisibility(StringUtils.isEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
				return false;
			}
		});
		return adapter;
	}

	/**
	 * The name of a location type: 2 public witnessing, any other a field-service meeting.
	 */
	public static String getTypeName(Context context, long idGroup) {
		return context.getString(idGroup == 2 ? R.string.hint_public_witnessing : R.string.hint_field_service);
	}

	/**
	 * Shares or saves the listed locations as a sheet, or only the checked ones when ids is given.
	 */
	public void exportList(final ExportMode mode, final String filterTitle, final String ids) {
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ScheduleDatabase db = new ScheduleDatabase(activity, true);
				Cursor cursor = null;
				try {
					db.open();
					cursor = StringUtils.isEmpty(ids) ? queryLocations(db, orderBy, searchText, groupId, false)
							: db.queryLocations(orderBy, ids, sortId, true);
					Border border = new Border(activity, cursor);
					border.filter = filterTitle;
					border.addColumn("Name", R.string.name, 3f);
					border.addColumn("Street", R.string.street, 3f);
					border.addColumn("City", R.string.city, 2f);
					border.addColumn("Notes", R.string.notes, 3f);
					String title = activity.getString(R.string.locations);
					FileExportUtils.shareSheet(mode, cursor, border, activity, title, title,
							ActionUtils.keyFromHolder7000(new CommonHelper.GroupItem(groupId)), R.drawable.ic_spreadsheet, null, "");
				} catch (Exception e) {
					ErrorReporter.reportException(e, activity);
				} finally {
					FileExportUtils.closeCursor(cursor);
					db.closeHelper();
				}
			}
		}).start();
	}

	/**
	 * Shares or saves, as KML placemarks at the centre of each map area, the located places of
	 * the listed group or of the checked ids.
	 */
	public void exportItems(final ExportMode mode, final String ids) {
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ExportTarget target = FileExportUtils.getExportXlsFolder(activity);
				if (!target.hasWritePermissionFor(activity, mode))
					return;
				ScheduleDatabase db = new ScheduleDatabase(activity, true);
				Cursor cursor = null;
				OutputStream os = null;
				try {
					db.open();
					cursor = db.queryLocations(ids, new CommonHelper.GroupItem(groupId));
					String title = activity.getString(R.string.locations);
					StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
							.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
							.append(TextUtils.htmlEncode(title)).append("</name>\n");
					while (cursor.moveToNext()) {
						Coordinate center = EditTextPlace.boundsFromBundle(CommonHelper.firstRowToBundle(cursor)).center();
						String address = StringUtils.joinWith(cursor.getString(cursor.getColumnIndexOrThrow("Street")), ", ",
								cursor.getString(cursor.getColumnIndexOrThrow("City")));
						kml.append("<Placemark><name>").append(TextUtils.htmlEncode(cursor.getString(cursor.getColumnIndexOrThrow("Name"))))
								.append("</name><description>").append(TextUtils.htmlEncode(StringUtils.nullToEmpty(address)))
								.append("</description><Point><coordinates>").append(center.lng).append(",").append(center.lat)
								.append("</coordinates></Point></Placemark>\n");
					}
					os = target.openOutputStream2(activity, FileExportUtils.sanitizeFileName(title).concat(".kml"));
					os.write(kml.append("</Document></kml>\n").toString().getBytes("UTF-8"));
					os.close();
					os = null;
					FileExportUtils.shareKml(mode, target.getResultUri(), activity, title, title,
							ActionUtils.keyForBase6000(groupId), R.drawable.ic_file_kml, null, "");
				} catch (Exception e) {
					ErrorReporter.reportException(e, activity);
				} finally {
					FileExportUtils.closeQuietly(os);
					FileExportUtils.closeCursor(cursor);
					db.closeHelper();
				}
			}
		}).start();
	}
}
