package lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;

import app.db.BaseListAdapter;
import app.db.GroupedCursorAdapter;

/**
 * List fragment fed by one cursor loader, with checkable rows. Clicks and row context menus go to
 * the host activity through {@link Callbacks}. The loader arguments carry the filter fields below
 * under the KEY_ and ARG_ keys, plus everything onSaveInstanceState writes, so a loader reads the
 * same keys as restoreState.
 */
public abstract class CheckableListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Implemented by the host activity.
	 */
	public interface Callbacks {
		void onRowClick(Cursor cursor, View view, int position, boolean checked);

		void onCreateRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * Wraps a grouped query result. Group header rows all come with id 0; here each gets its own
	 * negative id, so the list's checked ids stay unique. Walking the rows once fills the cursor
	 * while the loader's database is still open.
	 */
	public static class GroupedCursor extends android.database.CursorWrapper {
		private final int idColumn;

		public GroupedCursor(Cursor cursor) {
			super(cursor);
			idColumn = cursor.getColumnIndex("_id");
			cursor.getCount();
		}

		@Override
		public long getLong(int column) {
			long value = super.getLong(column);
			return column == idColumn && GroupedCursorAdapter.isGroupId(value) ? -1 - getPosition() : value;
		}
	}

	public static final String KEY_FILTER = "Filter";
	public static final String KEY_SECOND_FILTER = "SecondFilter";
	public static final String KEY_GROUP_ID = "idGroup";
	public static final String KEY_NAME = "Name";
	public static final String KEY_QUERY = "Query";
	public static final String KEY_ORDER_BY = "OrderBy";
	public static final String SEARCH_KEY = "Search";
	public static final String ARG_FILTER_TEXT = "FilterText";
	public static final String ARG_FILTER_ID = "idFilter";
	public static final String ARG_FILTER_COLUMN = "FilterColumn";

	private static final int LIST_LOADER = 0;

	public Context context;
	protected Activity activity;
	protected ListView listView;

	protected long groupId;
	protected long filterId;
	public String searchText = "";
	protected String filterText = "";
	protected String query;
	protected String name = "";
	protected String filter = "";
	protected String secondFilter;
	protected String orderBy;
	protected String sortColumn;
	protected String searchQuery = "";
	protected String filterColumn;

	/** Set in onCreate by subclasses; applied when the activity is created. */
	protected int titleResId;
	protected int emptyTextId;
	protected boolean hasOptionsMenu;
	protected boolean multipleChoice;
	/** Reload the list each time the fragment is started again, so edits made elsewhere show. */
	protected boolean autoLoad;
	/**
	 * Whether the options menu items are enabled; menuChanged asks for the menu to be prepared
	 * again on resume.
	 */
	protected boolean menuEnabled = true;
	protected boolean menuChanged;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = getListView();
		if (multipleChoice)
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setFastScrollEnabled(true);
		registerForContextMenu(listView);
		setHasOptionsMenu(hasOptionsMenu);
		if (titleResId != 0)
			activity.setTitle(titleResId);
		if (emptyTextId != 0)
			setEmptyText(getText(emptyTextId));
		initList();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter holds no cursor yet on the first start, so only a later start reloads.
		ListAdapter adapter = getListAdapter();
		if (autoLoad && adapter instanceof CursorAdapter && ((CursorAdapter) adapter).getCursor() != null)
			restartLoader(false, getLoaderArgs());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (menuChanged) {
			menuChanged = false;
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		for (int i = 0; !menuEnabled && i < menu.size(); i++)
			menu.getItem(i).setEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	/**
	 * Sets up the list once the activity exists. Subclasses override this or one of the hooks it
	 * leads to (setupList, loadContent, onActivityCreated(), updateTitle), which they name
	 * differently.
	 */
	public void initList() {
		setupList();
	}

	public void setupList() {
		loadContent();
	}

	public void loadContent() {
		onActivityCreated();
	}

	public void onActivityCreated() {
		updateTitle();
	}

	public void updateTitle() {
	}

	public void restoreState(Bundle savedInstanceState) {
		loadArguments(savedInstanceState);
	}

	public void loadArguments(Bundle bundle) {
	}

	public void saveState(Bundle outState) {
		putArguments(outState);
	}

	public void putArguments(Bundle bundle) {
	}

	public Bundle getLoaderArgs() {
		Bundle args = new Bundle();
		args.putString(KEY_FILTER, filter);
		// The speaker list's loader searches the names for this text (secondFilter names its index column).
		args.putString(KEY_SECOND_FILTER, searchText);
		args.putLong(KEY_GROUP_ID, groupId);
		args.putString(KEY_NAME, name);
		args.putString(KEY_QUERY, query);
		args.putString(KEY_ORDER_BY, orderBy);
		args.putString(SEARCH_KEY, searchText);
		args.putString(ARG_FILTER_TEXT, filterText);
		args.putLong(ARG_FILTER_ID, filterId);
		// The talk list's loader searches Number and Title for this text (filterColumn names its sections).
		args.putString(ARG_FILTER_COLUMN, searchQuery);
		onSaveInstanceState(args);
		return args;
	}

	public Bundle buildLoaderArgs() {
		return getLoaderArgs();
	}

	/**
	 * Plain AsyncTaskLoaders do not start themselves, hence forceLoad.
	 */
	public void initLoader(Bundle args) {
		LoaderManager.getInstance(this).initLoader(LIST_LOADER, args, this).forceLoad();
	}

	public void initListLoader(Bundle args) {
		initLoader(args);
	}

	/**
	 * With showProgress the list gives way to the progress indicator until the new cursor
	 * arrives.
	 */
	public void restartLoader(boolean showProgress, Bundle args) {
		if (showProgress)
			setListShown(false);
		LoaderManager.getInstance(this).restartLoader(LIST_LOADER, args, this).forceLoad();
	}

	public void reload(boolean showProgress, Bundle args) {
		restartLoader(showProgress, args);
	}

	public void restartListLoader(boolean showProgress, Bundle args) {
		restartLoader(showProgress, args);
	}

	public void restartLoaderWith(boolean showProgress, Bundle args) {
		restartLoader(showProgress, args);
	}

	public void reloadLoaderWith(boolean showProgress, boolean clearChecked, Bundle args) {
		if (clearChecked)
			clearSelection();
		restartLoader(showProgress, args);
	}

	public boolean isLoaderReady() {
		return LoaderManager.getInstance(this).getLoader(LIST_LOADER) != null;
	}

	/**
	 * Shows the adapter in the list, if it is not there yet, and starts loading its rows.
	 */
	public void ensureListShown(ListAdapter adapter) {
		if (getListAdapter() != adapter)
			setListAdapter(adapter);
		initLoader(getLoaderArgs());
	}

	public void updateListView(boolean showProgress, ListAdapter adapter) {
		if (getListAdapter() != adapter)
			setListAdapter(adapter);
		restartLoader(showProgress, getLoaderArgs());
	}

	public void setAdapter(BaseListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void setCursorAdapter(BaseListAdapter adapter) {
		setListAdapter(adapter);
	}

	public void addHeaderView(View view) {
		listView.addHeaderView(view);
	}

	public int getHeaderCount() {
		return listView.getHeaderViewsCount();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	}

	public void onCursorLoaded(Loader loader, Cursor cursor) {
		restoreCheckedItems(loader, cursor);
	}

	/**
	 * Puts the loaded cursor into the list; the list view itself keeps the checked rows by id.
	 */
	public void restoreCheckedItems(Loader loader, Cursor cursor) {
		if (getListAdapter() instanceof CursorAdapter)
			((CursorAdapter) getListAdapter()).swapCursor(cursor);
		if (getView() != null)
			setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (getListAdapter() instanceof CursorAdapter)
			((CursorAdapter) getListAdapter()).swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		Object row = list.getItemAtPosition(position);
		if (row instanceof Cursor && activity instanceof Callbacks)
			((Callbacks) activity).onRowClick((Cursor) row, view, position, list.isItemChecked(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (activity instanceof Callbacks)
			((Callbacks) activity).onCreateRowContextMenu(menu, view, menuInfo);
	}

	/**
	 * The row that holds the view, for example a button inside a group header.
	 */
	public Bundle getRowBundle(View view) {
		int position = listView.getPositionForView(view);
		return CommonHelper.firstRowToBundle((Cursor) listView.getItemAtPosition(position));
	}

	public int countChecked() {
		return listView.getCheckedItemCount();
	}

	public String getCheckedIdsCsv() {
		StringBuilder ids = new StringBuilder();
		for (long id : listView.getCheckedItemIds())
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		return ids.toString();
	}

	public void selectAll() {
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < listView.getCount(); i++)
			if (adapter.isEnabled(i))
				listView.setItemChecked(i, true);
	}

	public void clearSelection() {
		listView.clearChoices();
		listView.invalidateViews();
	}

	public boolean canShowSubtitle() {
		return activity instanceof AppCompatActivity
				&& ((AppCompatActivity) activity).getSupportActionBar() != null;
	}

	public void setSubtitle(boolean show, String subtitle) {
		ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
		actionBar.setSubtitle(show ? subtitle : null);
	}
}
