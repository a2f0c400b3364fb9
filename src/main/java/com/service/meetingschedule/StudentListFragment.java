/*
 * Shows a checkable list fed by getAbsencesByStudent when a publisher id is set and by
 * getScheduleForDay otherwise, loaded off the main thread through the loader callbacks, and
 * exports or imports that data as spreadsheets. The setPublisherId, setGroupBy, setSortOption and
 * setSortMenu setters all funnel into applyOptions. applyOptions stores the grouping and sort
 * state and reloads. When grouping or the -2000 sort option changes, it also installs a new
 * adapter from createListAdapter. StudentCursorLoader builds its query from the loader arguments
 * and wraps the result in GroupedCursor when grouping is on. Menu actions start a background
 * thread that runs either an export task or an import task, which builds its sheet through
 * buildReport.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.db.ContactPhotoLoader;
import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import app.db.BaseDatabase.OrderBuilder;
import app.export.FileExportUtils;
import app.export.FileExportUtils.ExportMode;
import app.export.FileExportUtils.ExportTarget;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils.CivilDate;
import com.service.meetingschedule.preferences.ImportPreference;
import util.ErrorReporter;
import lists.CheckableListFragment;
import xlsx.Border;
import xlsx.StyleSheet;
import xlsx.StyleSheet.Sheet;

import java.util.ArrayList;
import java.util.List;

public class StudentListFragment extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Bundle key for sortOption, shared by onSaveInstanceState, restoreState and the argument read
	 * in StudentCursorLoader.
	 */
	private static String itemKey = "Item";
	/**
	 * Zero means no publisher; any other value makes the loader and the export task query
	 * getAbsencesByStudent instead of getScheduleForDay.
	 */
	private long publisherId = 0;
	private boolean groupBy;
	private int sortMenuId;
	private int sortOption;
	private boolean sortAscending;
	private ContactPhotoLoader dataHelper;
	private BaseListAdapter adapter;
	/**
	 * Set by applyOptions when the adapter kind must change and cleared only by rebuildAdapter, so
	 * a change made while the fragment is not added stays pending.
	 */
	boolean reloadPending = false;

	/**
	 * Runs the query for one loader request. Every setting is read once from the Bundle in the
	 * constructor, so new options need a new loader instance.
	 */
	public static final class StudentCursorLoader extends AsyncTaskLoader<Cursor> {
		private final String filterText;
		private final String sortField;
		private final long groupId;
		private final long publisherId;
		private boolean groupBy;
		private final int sortOption;
		private final Context context;

		/**
		 * Missing keys fall back to Bundle's defaults: null for the strings, 0 for the ids and
		 * sort option, and false for GroupBy.
		 */
		public StudentCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			filterText = args.getString(KEY_QUERY);
			sortField = args.getString(SEARCH_KEY);
			groupId = args.getLong(KEY_GROUP_ID);
			sortOption = args.getInt(itemKey);
			publisherId = args.getLong("idPublisher");
			groupBy = args.getBoolean("GroupBy");
		}

		@Override
		public Cursor loadInBackground() {
			// Opens its own helper for each load and closes it in the finally block on every path,
			// including when the query returns null or throws.
			ScheduleDatabase dbHelper = new ScheduleDatabase(context, true);
			try {
				dbHelper.open();
				Cursor cursor;
				if (publisherId != 0)
					cursor = dbHelper.getAbsencesByStudent(publisherId);
				else
					cursor = dbHelper.getScheduleForDay(filterText, 
								sortField, groupId, sortOption, groupBy);
				if (cursor != null)
				{
					// This grouping test must agree with the one in createListAdapter, which picks
					// GroupedCursorAdapter for the same flag; the flat path returns the raw
					// cursor.
					if(isGrouped(groupBy))
					{
						GroupedCursor wrapper = new GroupedCursor(cursor );
						return wrapper;
					}
					else
					{
						// Ensure the cursor window is filled
				        cursor.getCount();
				        return cursor;
					}
				}
			} finally {
				dbHelper.closeHelper();
			}
			// Reached only when the query returned null.
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasOptionsMenu = true;
		// The photo loader lives as long as the fragment and is handed to every adapter it builds;
		// onStop and rebuildAdapter call destroy on it without replacing it.
		dataHelper = new ContactPhotoLoader(context);
	}

	/**
	 * Stores the options and refreshes the list while the fragment is added. A new adapter is
	 * needed when isGrouped flips or sortOption moves to or from -2000. For example, 5 to -2000
	 * compares false with true and sets reloadPending, while 5 to 7 just reloads with the current
	 * adapter.
	 */
	public void applyOptions(long groupId, 
				int sortMenu, boolean sortAsc, int sortOption, boolean groupBy)
	{
		if(isGrouped(this.groupBy) != isGrouped(groupBy))
		{	//reset the query adapter
			reloadPending = true;
		}
		else if((this.sortOption == -2000) != (sortOption == -2000))
		{	//reset the query adapter
			reloadPending = true;
		}
		// Fields are updated before reloadData and rebuildAdapter, and createAdapter reads
		// groupId, sortOption, groupBy and sortColumn from them.
		this.groupId = groupId;
		this.sortOption = sortOption;
		this.groupBy = groupBy;
		applySortOptions(sortMenu, sortAsc, sortOption);
		if(this.isAdded())
		{
			// When a rebuild is pending, the list has no adapter while the reload starts and gets
			// one from rebuildAdapter afterwards. Outside isAdded nothing reloads, and
			// reloadPending carries over to a later call.
			if(reloadPending)
				this.setListAdapter(null); //clear the adapter
			reloadData();
			if(reloadPending)
				rebuildAdapter();
		}
	}
	
    /**
     * Grouping and sort state are passed unchanged, so this only triggers a reload, not an adapter
     * rebuild, unless a rebuild was already pending.
     */
    public void setPublisherId(long publisherId)
    {
        this.publisherId = publisherId;
        applyOptions(groupId, sortMenuId, sortAscending, sortOption , groupBy);
    }
    
    public void setGroupBy(boolean groupBy)
    {
    	applyOptions(groupId, sortMenuId, sortAscending, sortOption , groupBy);
    }
    
	public void setSortOption(int sortOption)
	{
		applyOptions(groupId, sortMenuId, sortAscending, sortOption , groupBy);
	}

    public void setSortMenu(int sortMenu, boolean sortASC)
    {
		applyOptions(groupId, sortMenu, sortASC, sortOption , groupBy);
    }
    
    /**
     * Always equal to groupBy, because isGroupEnabled is called with comesFromAbsences set to
     * false.
     */
    public static boolean isGrouped(boolean groupBy)
    {
    	return isGroupEnabled(groupBy, false);
    }
    
    /**
     * Returns false whenever comesFromAbsences is true, whatever groupBy says.
     */
    public static boolean isGroupEnabled(boolean groupBy, boolean comesFromAbsences)
    {
    	if(comesFromAbsences)
    		return false;
    	return groupBy;
    }
    
	/**
	 * The photo loader is reset, and the same dataHelper instance is handed to the new
	 * adapter.
	 */
	public void rebuildAdapter()
	{
		dataHelper.destroy();
        this.setListAdapter(adapter = createAdapter());
        // Clearing the flag here ends the rebuild that applyOptions requested.
        reloadPending = false;
	}

	@Override
    public void restoreState(Bundle savedInstanceState)
    {
    	// sortMenuId must be restored before getSortColumnName runs on the next line, because that
    	// method reads it. groupId is not restored from this Bundle.
    	sortMenuId = savedInstanceState.getInt("IdMenuSort");
    	sortColumn = getSortColumnName();
    	sortAscending = savedInstanceState.getBoolean("sortASC");
    	groupBy = savedInstanceState.getBoolean("GroupBy");
    	sortOption = savedInstanceState.getInt(itemKey);
    	publisherId = savedInstanceState.getLong("idPublisher");
    }
    
    /**
     * Sets sort, group and grouping state without reloading and without touching reloadPending.
     */
    public void restoreState(long groupId, int sortMenu, boolean sortAsc, int sortOption, boolean groupBy)
    {
    	applySortOptions(sortMenu, sortAsc, sortOption);
    	this.groupId = groupId;
    	this.groupBy = groupBy;
    }

	@Override
	public void restoreCheckedItems(Loader loader, Cursor cursor)
	{
		super.restoreCheckedItems(loader, cursor);
	}
    
	@Override
	public void onStop()
	{
		super.onStop();
		// Stops photo work on the shared loader whenever the fragment stops.
		dataHelper.destroy();
	}

	/**
	 * Only sets the menu flags; nothing here redraws the menu.
	 */
	public void setActionsEnabled(boolean enabled)
	{
		menuEnabled = enabled;
		menuChanged = true;
	}

	/**
	 * Menu ids 33 and 32 select LastName and FirstName, the same ids buildStudentQuery orders on.
	 * Any other id gives null, leaving no sort column.
	 */
	private String getSortColumnName()
	{
		switch (sortMenuId) 
		{
		case 33:
			return "LastName";
		case 32:
			return "FirstName";
		}
		return null;
	}
	
	private void applySortOptions(int sortMenu, boolean sortAsc, int sortOption)
	{
		this.sortOption = sortOption;
    	this.sortMenuId = sortMenu;
    	this.sortAscending = sortAsc;
    	sortColumn = getSortColumnName();
	}
	
    private BaseListAdapter createAdapter()
    {
    	return createListAdapter(context, this, dataHelper, groupId, 
    				sortOption, groupBy, sortColumn, sortMenuId);
	}
    
	/**
	 * Builds the import-sheet job. It returns early, writing nothing, when the export folder lacks
	 * write permission for the mode's request code. Otherwise it builds the sheet with buildReport
	 * and passes it on only if buildReport returned true. query, groupId and sortOption are read
	 * when the task runs, not when it is created.
	 */
	private Runnable createImportTask(final ExportMode mode, final int requestCode, 
			final Activity act, final String title, final String settings)
	{
		return new Runnable()
			{
				public void run() 
				{
					try
					{
						ExportTarget exportTarget = FileExportUtils.getExportXlsFolder(act);
						if(!exportTarget.hasWritePermission(act, FileExportUtils.getRequestCode(mode)))
							return;
						ErrorReporter.showMessage(act, act.getString(R.string.msg_exporting_meetings)); 
						StyleSheet sheet = new StyleSheet();
						if(buildReport(sheet, act, query, new GroupItem(groupId), sortOption) )
						{
							String msg = act.getString(R.string.txt_import_absences);
							ImportPreference.sendReadyToImport(mode, act, sheet, 
									exportTarget, ActionUtils.rankKey900(groupId, sortOption), msg, settings, groupId);
						}
					}
					catch(Error e)
					{
						ErrorReporter.reportError(e, act);
					}  
					catch(Exception ex)
					{
			        	ErrorReporter.reportException(ex, act);
			        }
				}
			};
	}
	
	/**
	 * Builds the export job. It picks the cursor the same way StudentCursorLoader does, but with
	 * an empty sort field, and closes the helper in finally whether printCursor returns or the
	 * query throws.
	 */
	private Runnable createExportTask(final ExportMode mode, final int requestCode, 
			final Activity act, final String title, final String settings, final String shareMsg)
	{
		return new Runnable()
			{
				public void run() 
				{
					ScheduleDatabase dbHelper = new ScheduleDatabase(act, true);
					try
					{
						dbHelper.open();
						Cursor cursor = publisherId != 0 ? dbHelper.getAbsencesByStudent(publisherId)
								: dbHelper.getScheduleForDay(query, "", groupId, sortOption, groupBy);
						printCursor(mode, act, title, settings, shareMsg, 
								cursor, ActionUtils.rankKey180000(publisherId, groupId, sortOption));
					}
					catch(Error e)
					{
						ErrorReporter.reportError(e, act);
					}  
					catch(Exception ex)
					{
			        	ErrorReporter.reportException(ex, act);
			        }
					finally
					{
						dbHelper.closeHelper();
					}
				}
			};
	}
		
	/**
	 * Reloads only when the text actually changes; searchText must be non-null here, because
	 * equals is called on it.
	 */
	public void setFilterText(String name)
	{
		if(!searchText.equals(name))
		{
			searchText = name;
			reloadData();
		}
	}
	
	/**
	 * Lays out four columns with relative widths 3, 1.5, 1.5 and 4 and hands the cursor to
	 * shareSheet. Failures are reported rather than thrown, so callers never see an exception.
	 */
	public static void printCursor(ExportMode mode, Activity act, 
			String title, String settings, String shareMsg, Cursor cursor, int keyId)
	{
		try
		{
			Border border = new Border(act, cursor);
			border.title = shareMsg;
			border.addColumn("FullName", R.string.txt_students, 3);
			border.addColumn(ScheduleDatabase.yearIni, R.string.txt_starting_date, 1.5F);
			border.addColumn(ScheduleDatabase.YEAR_END, R.string.txt_ending_date, 1.5F);
			border.addColumn("Notes", R.string.txt_description, 4);
			FileExportUtils.shareSheet(mode, 
					cursor, border, act, title, settings, keyId, R.drawable.ic_settings_holo_light, 
					null, ActionUtils.getMeetingsLabel(act));
		}
		catch(Error e)
		{
			ErrorReporter.reportError(e, act);
		}  
		catch(Exception ex)
		{
        	ErrorReporter.reportException(ex, act);
        }
	}
	
	public void runMenuAction(ExportMode mode, int actionId, final CharSequence title, 
				final CharSequence settings, final CharSequence shareMsg)
	{
		// Any action other than the two import ids runs an export. Each call starts its own
		// thread. The CharSequence arguments are cast to String, so each must be a String or null.
		if(actionId != R.id.menu_import_file && actionId != R.id.menu_import_schedule)
			new Thread(createExportTask(mode, actionId, getActivity(), 
					(String) title, (String) settings, (String) shareMsg)).start();
		else
			new Thread(createImportTask(mode, actionId, getActivity(), 
					(String) title, (String) settings)).start();
	}
	
	/**
	 * Fills an IMPORT_ABSENCES_MS sheet with the same four columns as printCursor and never
	 * groups. It returns false on a null cursor or any caught failure, and true once the sheet is
	 * filled. The finally block closes the cursor and the helper on every path, including the
	 * early return.
	 */
	public static boolean buildReport(StyleSheet sheet, 
						Activity act, String query, GroupItem group, int sortOption)
	{
		ScheduleDatabase dbHelper = new ScheduleDatabase(act, true);
		Cursor cursor = null;
		try
		{
			dbHelper.open();
			cursor = dbHelper.getScheduleForDay(query, "", group.id, sortOption, false);
			if( cursor == null )
				return false;
			Border border = new Border(act, cursor);
			border.forImport = true;
			border.addColumn("FullName", R.string.txt_students, 3);
			border.addColumn(ScheduleDatabase.yearIni, R.string.txt_starting_date, 1.5F);
			border.addColumn(ScheduleDatabase.YEAR_END, R.string.txt_ending_date, 1.5F);
			border.addColumn("Notes", R.string.txt_description, 4);
			Sheet assignmets = sheet.addSheet("IMPORT_ABSENCES_MS");
			assignmets.lastRow--;
			FileExportUtils.fillSheetFromCursor(act, assignmets, cursor, border , null);
		}
		catch(Error e)
		{
			ErrorReporter.reportError(e, act);
			return false;
		}  
		catch(Exception ex)
		{
        	ErrorReporter.reportException(ex, act);
        	return false;
        }
		finally 
		{
        	FileExportUtils.closeCursor(cursor);
        	dbHelper.closeHelper();
		}
		return true;
	}

	public void reloadData() 
	{
		restartLoader(false, getLoaderArgs());
	}

	/**
	 * Installs a fresh adapter built from the current options before starting the loader with the
	 * current arguments.
	 */
	@Override
	public void updateTitle() 
	{
        this.setListAdapter(adapter = createAdapter());
    	initLoader(getLoaderArgs());
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new StudentCursorLoader(context, args);
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor data) {
	    // Hands the finished cursor to restoreCheckedItems, which here only calls the superclass
	    // version.
	    restoreCheckedItems(loader, (Cursor) data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("IdMenuSort", sortMenuId);
		outState.putBoolean("sortASC", sortAscending);
		outState.putBoolean("GroupBy", groupBy);
		outState.putInt(itemKey, sortOption);
		outState.putLong("idPublisher", publisherId);
        // KEY_QUERY stores the string built from the sort menu, not the search text.
        outState.putString(KEY_QUERY, buildQuery());
	}
	
	private String buildQuery()
	{
		return buildStudentQuery(context, sortMenuId, sortAscending);
	}
	
	/**
	 * Orders by last name for menu id 33 or first name for 32, then always by the absences Ini
	 * date; only other ids add the default name order after the date. For example, 33 gives last
	 * name then date, while 0 gives date then default name.
	 */
	public static String buildStudentQuery(Context context, int sortMenuId, boolean sortAscending)
	{
		OrderBuilder ordeBuilder = new OrderBuilder("students", sortAscending);
		boolean defaultSort = true;
		switch (sortMenuId) 
		{
		case 33:
			ordeBuilder.addNameLastOrder(false);
			defaultSort = false;
			break;
		case 32:
			ordeBuilder.addNameFirstOrder(false);
			defaultSort = false;
			break;
		}
		ordeBuilder.addDate("absences", "Ini");
		if(defaultSort)
			ordeBuilder.addNameOrderDefault(context, false);
		return ordeBuilder.toString();
	}

	private static BaseListAdapter createListAdapter(
				final Context context, CheckableListFragment fragment, 
				final ContactPhotoLoader dataHelper, 
				long groupId, final int sortOption, boolean groupBy, String sortBy, int sortMenu)
	{
		// Each column name is added together with the view id it pairs with, keeping both lists
		// the same length and order.
		List columns = new ArrayList();
		List labels = new ArrayList();
		columns.add("IdContact");
		labels.add(R.id.txt_photo);
		columns.add("FullName");
		labels.add(R.id.txt_students);
		columns.add(ScheduleDatabase.yearIni);
		labels.add(R.id.txt_dates);
		
		// Checked once per adapter, so a permission change shows only after the adapter is
		// rebuilt.
		final boolean hasContactPermission = 
				CommonHelper.hasPermission(context, Manifest.permission.READ_CONTACTS);

		BaseListAdapter adapter;
		// Must agree with the loader's isGrouped check. The grouped adapter adds the GroupDesc
		// column, and the flat adapter adds the Status column instead.
		if(isGrouped(groupBy))
		{
			columns.add("GroupDesc");
			labels.add(R.id.txt_group);
			adapter = new GroupedCursorAdapter(context, R.layout.row_student, R.layout.group_row_publisher, 
						null, columns, labels);
		}
		else
		{
			columns.add("Status");
			labels.add(R.id.lbl_status);
			adapter = new CursorListAdapter(context, R.layout.row_student, null, columns, 
					labels, 0, sortBy);
		}

		// Returning true marks the view as bound here; the final return of false lets the adapter
		// bind the remaining columns itself.
		adapter.setViewBinder( 
			new ViewBinder(){
	
				@Override
				public boolean setViewValue(View view,
						Cursor cursor, int columnIndex) {
					if (columnIndex == cursor.getColumnIndex("IdContact")) {
						return GroupingSettings.loadContactPhoto(dataHelper, hasContactPermission, view, cursor, columnIndex);
					}
					if (columnIndex == cursor.getColumnIndex(ScheduleDatabase.yearIni)) {
						// Reads the Ini and End columns by name rather than the yearIni index
						// passed in. When End is empty, only the formatted start text is shown.
						CivilDate ini = new CivilDate(cursor, "Ini");
						CivilDate end = new CivilDate(cursor, "End");
						StringBuilder buf = new StringBuilder();
						buf.append(context.getString(R.string.txt_starting_date_format, ini.formatDate(context)));
						//if the end absence date is set, then add it	
						if(!end.isEmpty())
						{
							buf.append(" ");
							buf.append(context.getString(R.string.txt_ending_date_format, end.formatDate(context)));
						}
						((TextView) view).setText(buf.toString());
						return true;
					}
					if (columnIndex == cursor.getColumnIndex("Status")) {
						// Makes the view visible before bindStatusText, whose return value becomes
						// the binder's result.
						view.setVisibility(View.VISIBLE);
						return GroupingSettings.bindStatusText(context, view, cursor, columnIndex);
					}
					return false;
				}
			});
		return adapter;
	}
	
}
