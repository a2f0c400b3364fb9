package base;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.meetingschedule.R;

import app.db.GroupedCursorAdapter;
import lists.CheckableListFragment;

/**
 * Screen with a list fragment and, on wide screens, a detail pane beside it. The launching intent
 * may ask for a checkable list ("ForMultiSelection") or for picking one row ("ForSelection").
 * Row clicks and row context menus arrive from the fragment and are passed on to the onItem and
 * onCreate...Menu hooks.
 */
public abstract class BaseListActivity extends AppCompatActivity implements CheckableListFragment.Callbacks {

	public interface ItemChangedListener {
		void onItemChanged(long id);
	}

	public interface SearchCallback {
		void onSearch(String text);
	}

	/**
	 * Search listener bound to its activity; subclasses override onSearch or onQueryChanged.
	 */
	public abstract class SearchListener implements SearchCallback {
		@Override
		public void onSearch(String text) {
			onQueryChanged(text);
		}

		public void onQueryChanged(String text) {
		}
	}

	/** Lists at least this wide (dp) get the two-pane layout. */
	private static final int DUAL_PANE_WIDTH = 600;

	protected boolean multiSelection;
	protected boolean forSelection;
	protected Bundle currentItem;
	protected View addButton;
	protected MenuItem searchItem;
	protected SearchView searchView;
	private boolean dualPane;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			multiSelection = extras.getBoolean("ForMultiSelection");
			forSelection = extras.getBoolean("ForSelection");
		}
	}

	/**
	 * Sets the single-pane or, on wide screens, the two-pane layout. Both hold the list in
	 * list_container and the add button as fab.
	 */
	public void initLayout(int layoutRes, int dualPaneLayoutRes, int titleRes, boolean noElevation) {
		dualPane = getResources().getConfiguration().screenWidthDp >= DUAL_PANE_WIDTH;
		CommonHelper.setupScreenRes(this, dualPane ? dualPaneLayoutRes : layoutRes, titleRes, noElevation);
	}

	public void initList() {
		addButton = findViewById(R.id.fab);
	}

	public void attachListFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.list_container, fragment).commit();
	}

	public Fragment getListFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.list_container);
	}

	public boolean isDualPane() {
		return dualPane;
	}

	public boolean isDetailVisible() {
		return dualPane && getDetailContainer().isShown();
	}

	public ViewGroup getDetailContainer() {
		return findViewById(R.id.detail_container);
	}

	public Toolbar getDetailToolbar() {
		return findViewById(R.id.detail_toolbar);
	}

	public Menu getDetailMenu(int menuRes) {
		Toolbar toolbar = getDetailToolbar();
		toolbar.getMenu().clear();
		toolbar.inflateMenu(menuRes);
		return toolbar.getMenu();
	}

	public void setDetailTitle(int titleRes) {
		getDetailToolbar().setTitle(titleRes);
	}

	public void initSortMenuItem(MenuItem item) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	public void setupSortItem(MenuItem item) {
		initSortMenuItem(item);
	}

	/**
	 * Adds a collapsible search field to the menu. Every change of its text goes to the callback.
	 */
	public void initSearchMenu(Menu menu, final SearchCallback callback) {
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchItem = menu.add(Menu.NONE, Menu.NONE, 0, android.R.string.search_go);
		searchItem.setIcon(R.drawable.ic_action_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem.setActionView(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				callback.onSearch(newText);
				return true;
			}
		});
	}

	public void setupSearch(Menu menu, SearchListener listener) {
		initSearchMenu(menu, listener);
	}

	/**
	 * The record id a child screen sent back, 0 without one.
	 */
	public long getReturnExtraId(Intent intent) {
		return intent == null ? 0 : intent.getLongExtra("_id", 0);
	}

	/**
	 * The current row was deleted, so there is no current item any more.
	 */
	public void onItemRemoved() {
		currentItem = null;
	}

	/**
	 * Reloads the list after a change made elsewhere.
	 */
	public void refreshContent() {
		Fragment fragment = getListFragment();
		if (fragment instanceof CheckableListFragment) {
			CheckableListFragment list = (CheckableListFragment) fragment;
			list.restartLoader(false, list.getLoaderArgs());
		}
	}

	/**
	 * A checkable list reports the new check state first and the two-pane layout lets the detail
	 * pane follow; every click then reaches onItemClick.
	 */
	@Override
	public void onRowClick(Cursor cursor, View view, int position, boolean checked) {
		if (multiSelection)
			onItemChecked(cursor, view, position, checked);
		if (dualPane)
			onItemSelected(cursor, view, position, checked);
		onItemClick(cursor, view, position, checked);
	}

	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
	}

	/**
	 * Keeps the clicked row as currentItem. A picker returns it and closes, and a picker of
	 * several rows leaves clicks to the checks; both give true.
	 */
	protected boolean pickRow(Cursor cursor) {
		if (multiSelection)
			return true;
		currentItem = CommonHelper.firstRowToBundle(cursor);
		if (!forSelection)
			return false;
		setResult(RESULT_OK, new Intent().putExtras(currentItem));
		finish();
		return true;
	}

	/**
	 * The floating button: a picker of several rows returns the ids checked in list ("ListIds")
	 * with the intent's "IdParent"; other lists add a row with add.
	 */
	protected void setupFab(final CheckableListFragment list, View.OnClickListener add) {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (multiSelection) {
			fab.setIcon(R.drawable.ic_action_done_b);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent data = new Intent();
					data.putExtra("ListIds", list.getCheckedIdsCsv());
					data.putExtra("IdParent", getIntent().getLongExtra("IdParent", 0L));
					setResult(RESULT_OK, data);
					finish();
				}
			});
		} else {
			fab.setIcon(R.drawable.ic_action_add_b);
			fab.setOnClickListener(add);
		}
	}

	public void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
	}

	public void onItemChecked(Cursor cursor, View view, int position, boolean checked) {
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (GroupedCursorAdapter.isGroupId(((AdapterView.AdapterContextMenuInfo) menuInfo).id))
			onCreateHeaderMenu(menu, view, menuInfo);
		else
			onCreateRowMenu(menu, view, menuInfo);
	}

	public void onCreateHeaderMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public void onCreateRowMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		onCreateItemContextMenu(menu, view, menuInfo);
	}

	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Views of the detail pane register themselves here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		onCreateDetailContextMenu(menu, view, menuInfo);
	}

	public void onCreateDetailContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}
}
