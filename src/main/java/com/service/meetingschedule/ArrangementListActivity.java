/*
 * Shows arrangements in a MeetingScheduleFragment, filtered by a group spinner and sorted or
 * grouped by settings kept in the "Arrangements" preferences. onCreate reads those settings, fills
 * the spinner and gives the fragment its first filter. Later menu choices change sortId,
 * sortAscending or groupBy, save them and push a new filter through refreshList. In
 * multi-selection mode the floating button either returns the checked ids or opens a share/export
 * dialog. That dialog's choice is kept in lastMenuId and checkedIds, both saved with the instance
 * state, so runPendingAction can run it again after a permission result.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import base.BaseListActivity;
import lists.CheckableListFragment;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils;
import app.db.AccountSpinner;
import app.db.BaseDatabase;
import app.db.MenuAdapter;
import app.db.MenuAdapter.MenuItem2;
import app.export.FileExportUtils.ExportMode;
import helper.KeyboardUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on currentItem, forSelection, multiSelection and searchView from BaseListActivity;
 * currentItem is the Bundle of the row most recently clicked or long-pressed.
 */
public class ArrangementListActivity extends BaseListActivity  {
	// Group that was selected before a header click, so Back can return to it.
	private class GroupState {
		/**
		 * Id of the group that was showing before selectGroup switched away from it.
		 */
		public long idGroup;
		/**
		 * True only between a selectGroup change and the next Back key, which clears it through
		 * applyTo.
		 */
		public boolean lastChanged = false;
		
		/**
		 * Reads the keys written by save; a Bundle without "idGroup" gives 0.
		 */
		public void restore(Bundle icicle) {
			lastChanged = icicle.getBoolean("lastChanged", false);
			idGroup = icicle.getLong("idGroup");
		}
		
		public void applyTo(AccountSpinner ts) {
			lastChanged = false;
			ts.setSelectedId(idGroup, false);
		}
		
		public void save(Bundle b) {
			b.putBoolean("lastChanged", lastChanged);
			b.putLong("idGroup", idGroup);			
		}
	}
		
	/**
	 * Comes from the "SelectToShare" extra; it makes the floating button open the share dialog and
	 * makes runPendingAction act on the checked items.
	 */
	private boolean selectToShare = false;
	
	/**
	 * Starts at 0, the value of RESULT_CANCELED, until finishWithOk sets RESULT_OK; it is saved
	 * and restored so the result survives recreation.
	 */
	private int resultCode = 0;
	/**
	 * Snapshot of the checked ids as CSV, taken when the share dialog opens and read later by
	 * runSelectedAction.
	 */
	private String checkedIds;
	private MenuItem sortMenuItem = null;
	
	private boolean groupBy = true;
	private Boolean sortAscending = true; 
	private int sortId = MENU_SORT_NAME;

	private MenuItem sortByNameItem;
	private MenuItem sortByDateItem;
	private AccountSpinner listAdapter;
	/**
	 * Package-visible so SearchTextListener can reach it; it is null until onCreate builds it,
	 * which the helper methods check for.
	 */
	MeetingScheduleFragment listFragment;
	
	/**
	 * These ids serve as sort submenu item ids and as switch keys in buildSortQuery and
	 * getSortColumn.
	 */
	private static final int MENU_SORT_NAME = 6;
	private static final int MENU_SORT_DATE= 7; 
	
	private final BaseListActivity.SearchListener queryListener = new SearchTextListener(this);
	
	private GroupState groupState = new GroupState();

	/**
	 * -1 matches no case in runMenuAction or runSelectedAction, so a pending action with that
	 * value does nothing.
	 */
	private int lastMenuId = -1;

	/**
	 * The same four ids label option submenu entries, share dialog entries and row menu entries,
	 * and onContextItemSelected gives them its own meanings.
	 */
	private static final int MENU_SHARE_GROUP = 13;
	private static final int MENU_EXPORT_GROUP = 14;
	private static final int MENU_SHARE_SEL = 11;
	private static final int MENU_EXPORT_SEL = 12;
	
	private String buildTitle(boolean sameDay) {
		return buildItemTitle(sameDay, this, currentItem);
	}
	
	/**
	 * Joins the weekday name for DayOfWeek with HourStart; with sameDay false, LocationName is
	 * added through formatWithLocation, and with sameDay true the title is only weekday and hour.
	 */
	public static String buildItemTitle(boolean sameDay, Context context, Bundle row) {
		int dayOfWeek = row.getInt("DayOfWeek");
		String hour = row.getString("HourStart");
		String dayHour = StringUtils.join(DateUtils.getWeekdayName(context, dayOfWeek), hour);
		if (sameDay)
			return dayHour;
		else
			return StringUtils.formatWithLocation(context, row.getString("LocationName"), dayHour);
	}

	/**
	 * When the chosen id differs from the current group, the current group's id is stored for Back
	 * before the spinner moves to id.
	 */
	private void selectGroup(long id) {
		GroupItem group = getCurrentGroup();

		long groupId = group.id;
		if (groupId != id) {

			groupState.lastChanged = true;
			groupState.idGroup = groupId;

			listAdapter.setSelectedId(id, false);
		}
	}

	public static boolean identity(boolean value) {
		return value;
	}
	
	/**
	 * True only when a group is selected and it is the all-groups entry; the row menu uses this to
	 * choose its third entry.
	 */
	private boolean isSelectionChecked() {
		GroupItem group = getCurrentGroup();
		if (group == null)
			return false;
		
		return group.isAllGroups();
	}
	
	/**
	 * Assigns sortMenuItem, sortByNameItem and sortByDateItem, so it must run before
	 * updateSortIcons reads them.
	 */
	private void setupSortMenu(Menu menu) {
		setupSearch(menu, queryListener);
		
		MenuItem groupByMenu = menu.findItem(R.id.menu_group_by);
		groupByMenu.setChecked(groupBy);
		
		sortMenuItem = menu.findItem(R.id.menu_sort_by);
		setupSortItem(sortMenuItem);
		Menu subMenu = sortMenuItem.getSubMenu();
		
		sortByNameItem = subMenu.add(0, MENU_SORT_NAME, 2, R.string.title_name);
		sortByDateItem = subMenu.add(0, MENU_SORT_DATE, 3, R.string.title_date);
		
		sortByNameItem.setCheckable(true);
		sortByDateItem.setCheckable(true);
	}
	
	private void startSelection(int requestCode) {
		startForMultiSelection(this, requestCode);
	}
	
	/**
	 * The activity is always started with "ForMultiSelection"; only a non-zero request code sends
	 * a result back to the caller.
	 */
	public static void startForMultiSelection(Activity activity, int requestCode) {
		Intent myIntent = new Intent(activity, ArrangementListActivity.class);
		myIntent.putExtra("ForMultiSelection", true);
		
		// Request code 0 opens the list only to share the checked items
		if (requestCode == 0) {
			myIntent.putExtra("SelectToShare", true);
			activity.startActivity(myIntent);
		
		} else {
			activity.startActivityForResult(myIntent, requestCode);
		}
	}

	/**
	 * Stores the checked ids in checkedIds before showing anything; with no ids it shows an error
	 * instead. For ids "4,9,12" the title ends in " 3 / " followed by the fragment's checked
	 * count.
	 */
	private void showShareDialog(List items, DialogInterface.OnClickListener listener) {
		String ids = checkedIds = getCheckedIds();
		
		if (StringUtils.isEmpty(ids))
			ErrorReporter.showError(this, R.string.msg_noItemContained);
		
		else {
			String[] split = ids.split(",");
			int count = getCheckedCount();
			
			MenuAdapter adapter = new MenuAdapter(this, items);
			
			StringBuilder builder = new StringBuilder(listAdapter.getTitleText());
			builder.append(getString(R.string.title_selected));
			builder.append(" ");
			builder.append(split.length);
			builder.append(" / ").append(count);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(builder);
			
			dialog.setIcon(CommonHelper.getThemedIcon(this, R.drawable.ic_action_share_b))
				.setAdapter(adapter, listener)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
			.show();
						
		}
	}
		
	/**
	 * The list holds two entries made without an id, each followed by a pair of share/export
	 * entries; a click stores the chosen entry's group id in lastMenuId and runs the checked-items
	 * path.
	 */
	private void showExportShareDialog() {
		final List items = new ArrayList();
		
		items.add(new MenuItem2(getString(R.string.download_sel)));
		items.add(new MenuItem2(MENU_SHARE_GROUP, getString(R.string.arrangements)));
		items.add(new MenuItem2(MENU_EXPORT_GROUP, getString(R.string.schedule)));
		
		items.add(new MenuItem2(getString(R.string.download_all)));
		items.add(new MenuItem2(MENU_SHARE_SEL, getString(R.string.arrangements)));
		items.add(new MenuItem2(MENU_EXPORT_SEL, getString(R.string.schedule)));
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// which indexes the same list the adapter shows, so a position maps straight back
				// to its MenuItem2.
				lastMenuId = ((MenuItem2)items.get(which)).getGroupId();
				runSelectedAction();
			}
		};
		
		showShareDialog(items, listener);
	}
	
	/**
	 * Four fixed groups with ids -2, 1, 2 and -3; initialId picks which one the spinner shows
	 * first.
	 */
	private void loadGroups(long initialId) { 
		List values = new ArrayList();
		values.add(new GroupItem(-2, getString(R.string.group_scheduleToday)));
		values.add(new GroupItem(1, getString(R.string.title_arrangRecurring), true));		
		values.add(new GroupItem(2, getString(R.string.arrangementsTemp)));
		values.add(new GroupItem(-3, getString(R.string.allItems), true));
		listAdapter.show(getString(R.string.arrangements), values, initialId);		
	}

	/**
	 * Sets the result with an empty intent and the current resultCode, but does not finish the
	 * activity.
	 */
	private void returnResult() {
		Intent i = new Intent();
		setResult(resultCode, i);
	}
	
	/**
	 * Reloads the fragment and marks the result OK while the activity stays open.
	 */
	private void finishWithOk() {
		resetListSelection();

		resultCode = RESULT_OK;
		
		returnResult();	
	}
	
	/**
	 * Clears both checks and icons, then checks the chosen item; the down icon appears only for
	 * descending order, and applySortItem reads it to decide the next direction.
	 */
	private void updateSortIcons(MenuItem selectedItem) {
		sortByNameItem.setChecked(false);
		sortByDateItem.setChecked(false);
		
		selectedItem.setChecked(true);
		
		sortByNameItem.setIcon(null);
		sortByDateItem.setIcon(null);
		
		if (!sortAscending)
			selectedItem.setIcon(R.drawable.ic_action_down_b);
	}

	/**
	 * Opens the database, asks hasArrangement for the current item's _id and returns that answer;
	 * on an exception it reports it and returns false, and the helper is closed in every case.
	 */
	private boolean deleteCurrent() {
		boolean ret = false;
		
		ScheduleDatabase gdb = new ScheduleDatabase(this, false);
		try {
			gdb.open();
			
			long idArr = currentItem.getLong("_id");
			ret = gdb.hasArrangement(idArr);

		} catch (Exception e) {
			ErrorReporter.report(e, this);
		
		} finally {
			gdb.closeHelper();
		}

		return ret;
	}
	
	/**
	 * The list is reloaded and marked OK only when deleteCurrent returns true.
	 */
	private void confirmDeleteCurrent() {
	    CommonHelper.showConfirmDialog(this, buildTitle(false), new DialogInterface.OnClickListener() {
	    	@Override
			public void onClick(DialogInterface dialog, int which) {
	    		if (deleteCurrent()) {
	    			finishWithOk();
	    			refreshContent();
	    		}
	    	}
	    });
	}

	private boolean deleteHeader() {
		return deleteArrangement(this, currentItem);
	}
	
	/**
	 * Static so other callers can pass their own context and row; it returns what
	 * disableArrangement reports for the row's _id, or false after a reported exception.
	 */
	public static boolean deleteArrangement(Context context, Bundle row) {
		boolean ret = false;
		
		ScheduleDatabase gdb = new ScheduleDatabase(context, false);
		try {
			gdb.open();
			
			long idArr = row.getLong("_id");
			ret = gdb.disableArrangement(idArr);

		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		
		} finally {
			gdb.closeHelper();
		}

		return ret;
	}
	
	/**
	 * Unlike confirmDeleteCurrent, a true result only marks OK and does not call refreshContent.
	 */
	private void confirmDeleteHeader() {
	    CommonHelper.showYesNoDialog(this, buildTitle(false), new DialogInterface.OnClickListener() {
	    	@Override public void onClick(DialogInterface dialog, int which) {
	    		if (deleteHeader()) {
	    			finishWithOk();
	    		}
	    	}
	    });
	}
	
	@Override
	public void onItemChecked(Cursor cursor, View view, int pos, boolean checked) {
	}
	
	@Override
	public void onItemClick(Cursor cursor, View view, int pos, boolean checked) {
		// Clicks are ignored while checking items in multi-selection mode.
		if (this.multiSelection)
			return;
		
		// The cursor row becomes currentItem, which is either returned to the caller or opened for
		// editing.
		currentItem = CommonHelper.firstRowToBundle(cursor);
		
		if (forSelection) {
			finishWithSelection();
		} else {
			openDetail();
		}
	}

	private void openDetail() {
		ActionUtils.openArrangementSave(this, currentItem, REQUEST_DETAIL);
	}
	
	/**
	 * Returns null before the fragment exists, which showShareDialog treats as nothing checked.
	 */
	private String getCheckedIds() {
		CheckableListFragment fr = listFragment;
		
		if (fr == null)
			return null;
		
		return fr.getCheckedIdsCsv();
	}
	
	private int getCheckedCount() {
		CheckableListFragment fr = listFragment;
		
		if (fr == null)
			return 0;
		
		return fr.countChecked();
	}
	
	private String getSortQuery() {
		return buildSortQuery(sortId, sortAscending);
	}
	
	/**
	 * Builds the order on the "arrangements" table. Name order is LocationName, Ini, End,
	 * DayOfWeekSort, HourStart; date order uses the same keys but puts LocationName last. Any
	 * other id adds no terms.
	 */
	public static String buildSortQuery(int sortId, boolean sortAscending) {
		String ret;
		BaseDatabase.OrderBuilder ob = new BaseDatabase.OrderBuilder("arrangements", sortAscending);
	
		switch (sortId) {
		case MENU_SORT_NAME:
			ob.addTerm(null, "LocationName");
			ob.addDate(null, "Ini");
			ob.addDate(null, "End");
			ob.addTerm(null, "DayOfWeekSort");
			ob.addTerm(null, "HourStart");
			break;
			
		case MENU_SORT_DATE:
			ob.addDate(null, "Ini");
			ob.addDate(null, "End");
			ob.addTerm(null, "DayOfWeekSort");
			ob.addTerm(null, "HourStart");
			ob.addTerm(null, "LocationName");
			break;
			
		default:
			break;
		}
		
		ret = ob.toString();
		
		return ret;
	}

	/**
	 * Flips the checkbox, saves "GroupBy" and reloads the list with the new flag.
	 */
	private void toggleGroupBy(MenuItem item) {
		item.setChecked(!item.isChecked());

		groupBy = item.isChecked();

		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putBoolean("GroupBy", groupBy);
		edit.apply();
		
		refreshList();
	}
	
	// Acts on the checked items only
	private void runSelectedAction() {
		// Both EXPORT ids go to shareSelected and both SHARE ids go to exportSelected; GROUP ids
		// use Share mode, SEL ids use Export mode, and each passes the stored checkedIds.
		switch (lastMenuId) {
		case MENU_EXPORT_GROUP:
			shareSelected(ExportMode.Share, checkedIds);
			break;
			
		case MENU_EXPORT_SEL:
			shareSelected(ExportMode.Export, checkedIds);
			break;
			
		case MENU_SHARE_GROUP:
			exportSelected(ExportMode.Share, checkedIds);
			break;
			
		case MENU_SHARE_SEL:
			exportSelected(ExportMode.Export, checkedIds);
			break;

		}
	}
	
	// Acts on the whole selected group
	private void runMenuAction() {
		// Uses the same id-to-method mapping as runSelectedAction, but filters by the spinner's
		// group text instead of by checked ids.
		switch (lastMenuId) {
		case MENU_EXPORT_GROUP:
			shareGroup(ExportMode.Share);
			break;
			
		case MENU_SHARE_GROUP:
			exportGroup(ExportMode.Share);
			break;
			
		case MENU_EXPORT_SEL:
			shareGroup(ExportMode.Export);
			break;
			
		case MENU_SHARE_SEL:
			exportGroup(ExportMode.Export);
			break;
		}
	}
	
	/**
	 * Each of the next four helpers does nothing without a fragment; the group forms pass the
	 * spinner text and null ids, the selected forms pass null text and the ids.
	 */
	private void exportGroup(ExportMode mode) {
		MeetingScheduleFragment fragment = listFragment;

		if (fragment != null) {
			fragment.exportFiltered(mode, listAdapter.getSelectedText(), null);
		}
	}
	
	private void exportSelected(ExportMode mode, String checkedIds) {
		MeetingScheduleFragment fragment = listFragment;

		if (fragment != null) {
			fragment.exportFiltered(mode, null, checkedIds);
		}
	}
	
	private void shareGroup(ExportMode mode) {
		MeetingScheduleFragment fragment = listFragment;

		if (fragment != null) {
			fragment.exportSelected(mode, listAdapter.getSelectedText(), null);
		}
	}
	
	private void shareSelected(ExportMode mode, String checkedIds) {
		MeetingScheduleFragment fragment = listFragment;

		if (fragment != null) {
			fragment.exportSelected(mode, null, checkedIds);
		}
	}

	/**
	 * Runs the stored lastMenuId again, on the checked items when opened to share, otherwise on
	 * the whole group.
	 */
	private void runPendingAction() {
		if (selectToShare)
			runSelectedAction();
		else
			runMenuAction();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				
		// A grant of 8501 or 8502 runs the pending action; 8502 runs it even when denied, and a
		// denied 24219 only reloads the list.
		if (CommonHelper.isPermissionGranted(this, requestCode, grantResults)) {
			if (requestCode == 8501 || requestCode == 8502) {
				runPendingAction();
			}
		
		} else {
			if (requestCode == 8502) {
				runPendingAction();
			
			} else if (requestCode == 24219) {
				resetListSelection();
			}
		}
	}
	
	private static final int REQUEST_DETAIL = 510;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// A "RESTART_ACTIVITY" flag forwards the child's result, finishes and restarts with the
		// same intent; the return skips the checks below.
		if (data != null && (data.getBooleanExtra("RESTART_ACTIVITY", false))) {
			Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		
		// Request code 0 reloads the list and marks the result OK whatever the child returned.
		if (requestCode == 0) {
			refreshList();
			finishWithOk();
		}
		
		// An OK from the detail screen marks this screen's result OK as well.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_DETAIL:
				finishWithOk();
				break;
			}
		}
	}
	
	private void resetListSelection() {
		MeetingScheduleFragment fragment = listFragment;
		
		if (fragment != null) {
			// Reloading the loader rebuilds the list, which also drops any checked rows.
			fragment.reloadLoader();
		}
	}

	private void refreshList() {
		MeetingScheduleFragment fragment = listFragment;
		
		if (fragment != null) {
			// Sends the sort order, sort id, sort column, spinner group id and grouping flag
			// together, so every reload uses all current settings.
			fragment.updateFilter(getSortQuery(), sortId, getSortName(), listAdapter.getSelectedId(), groupBy);
		}
	}
	
	private void finishWithSelection() {
		Intent resultado = new Intent();
		// Hands the clicked row's values to the caller as extras.
		resultado.putExtras(currentItem);
		setResult(RESULT_OK, resultado);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles its items first, such as search.
		if (super.onOptionsItemSelected(item))
			return true;
		
		int id = item.getItemId();
		
		switch (id) {
		case R.id.menu_group_by:
			toggleGroupBy(item);
			return true;
		
		case R.id.menu_select:
			startSelection(0);
			return true;
			
		// These two item ids check all rows and clear the checks.
		case R.id.menu_show_keyboard:
			listFragment.selectAll();
			return true;
			
		case R.id.menu_hide_keyboard:
			listFragment.clearSelection();
			return true;
			
		// Ids added in code are matched as plain ints next to the resource ids.
		case MENU_SORT_NAME:
		case MENU_SORT_DATE:
			applySortItem(item);
			return true;
		
		case R.id.menu_cancelSelection:
			setResult(RESULT_CANCELED);
			finish();
			return true;
			
		case MENU_SHARE_GROUP:
		case MENU_EXPORT_GROUP:
		case MENU_SHARE_SEL:
		case MENU_EXPORT_SEL:
			lastMenuId = item.getItemId();
			runMenuAction();
			return true;
		}

		return false;
	}

	// Choosing the checked sort item again (without the descending icon) flips to descending
	private void applySortItem(MenuItem item) {
		// Reads the item before updateSortIcons changes it. A checked item without an icon, that
		// is ascending, gives false, so descending; a checked item with the down icon gives true;
		// an unchecked item always starts ascending.
		sortAscending = (item.getIcon() != null || !item.isChecked());
		sortId = item.getItemId();
		
		refreshList();
		
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putInt("IdMenuSort", sortId);
		edit.putBoolean("sortASC", sortAscending);
		edit.apply();
				
		updateSortIcons(item);
	}
	
	private GroupItem getCurrentGroup() {
		return listAdapter.getSelectedGroup();
	}
	
	private String getSortName() {
		return getSortColumn(sortId);
	}
	
	/**
	 * Only name order has a column, "Name"; date order returns null.
	 */
	public static String getSortColumn(int sortId) {
		String column = null;
		
		switch (sortId) {
		case MENU_SORT_NAME:
			column = "Name";
			break;
		}

		return column;
	}
	
	/**
	 * Private preference file holding "IdMenuSort", "sortASC" and "GroupBy".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("Arrangements", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads "idGroup" from the tapped header's row bundle and moves the spinner there through
	 * selectGroup, which also makes Back return to the previous group.
	 */
	public void HeaderClickHandler(View v) {
		long idGroup = listFragment.getRowBundle(v).getLong("idGroup");
		selectGroup(idGroup);
	}
	
	@Override
	public void onCreateHeaderMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Builds nothing in multi-selection mode or when no arrangement loads. Otherwise the title is
	 * weekday and hour only, followed by a manage entry, a send entry whose id depends on
	 * isSelectionChecked, and one entry per person in "ConductorListIds".
	 */
	@Override
	public void onCreateRowMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (multiSelection)
			return;
		
		currentItem = ActionUtils.loadArrangementFromMenu(menuInfo, this);
		
		if (currentItem != null) {
			menu.setHeaderTitle(buildItemTitle(true, this, currentItem));

			String studentsText = getString(R.string.students).toLowerCase();
			menu.add(0, MENU_SHARE_SEL, 0, getString(R.string.manage_sel, studentsText));
			if (isSelectionChecked())
				menu.add(0, MENU_EXPORT_SEL, 0, getString(R.string.send_sel, studentsText));
			else
				menu.add(0, MENU_EXPORT_GROUP, 0, getString(R.string.send_all, studentsText));

			
			Bundle row = listFragment.getRowBundle(v);
			if (row != null) {
				String listIds = row.getString("ConductorListIds");
				ActionUtils.populateStudentMenu(this, menu, listIds);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Negative ids come from the per-person entries of the row menu
		if (id < 0) {
			// Negating restores the positive id; the entry's title and group id go along to the
			// person's detail screen.
			ActionUtils.openStudentDetail(this, -id, item.getTitle().toString(), item.getGroupId(), REQUEST_DETAIL);
			return true;
		}
		
		switch (id) {
		// In this menu these ids mean open detail, confirm delete of the current item and confirm
		// delete of the header.
		case MENU_SHARE_SEL:
			openDetail();
			break;
		case MENU_EXPORT_SEL:
			confirmDeleteCurrent();
			break;
		case MENU_EXPORT_GROUP:
			confirmDeleteHeader();
			break;
		
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}	

	@Override
	protected void onCreate(Bundle icicle) {
		// Read before super.onCreate so selectToShare is set before the base class builds
		// anything; the same extras give "IdParent" to the floating button.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selectToShare   = extras.getBoolean("SelectToShare", false);
		}
		
		super.onCreate(icicle);

		CommonHelper.setupScreenRes(this, R.layout.activity_listview, R.string.arrangements, false);

		listAdapter = new AccountSpinner(this, "Arrangements");
		// A quiet selection, such as the one from selectGroup or GroupState, does not reload the
		// list.
		listAdapter.setOnSelectionListener(new AccountSpinner.AccountSelectionListener() {
			
			// A choice in the spinner reloads the list; a quiet selectGroup does not.
			@Override public void onAccountSelected(int position, long id, boolean quiet) {
				if (!quiet)
					refreshList();
			}
		});

		SharedPreferences prefs = getPrefs();
		// Saved settings replace the defaults before the fragment is built, so its first filter
		// already uses them.
		sortId = prefs.getInt("IdMenuSort", sortId);
		sortAscending = prefs.getBoolean("sortASC", true);
		groupBy = prefs.getBoolean("GroupBy", true);
		
		long initialId = listAdapter.getInitialId();
		loadGroups(initialId);
		
		listFragment = new MeetingScheduleFragment();
		// Needs loadGroups and the preferences read first, because it takes initialId and the sort
		// settings.
		listFragment.setFilterState(getSortQuery(), sortId, getSortName(), groupBy, initialId, multiSelection);
		
		attachListFragment(listFragment);
		
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (multiSelection) {
			fab.setIcon(R.drawable.ic_action_done_b);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					if (selectToShare) {
						showExportShareDialog();
						
					} else {
						Intent data = new Intent();
						// Returns the checked ids as CSV, plus "IdParent" when the caller passed
						// extras.
						data.putExtra("ListIds", getCheckedIds());
						if (extras != null) {
							data.putExtra("IdParent", extras.getLong("IdParent"));
						}
		
						setResult(RESULT_OK, data);			
						finish();
					}
				}
			});
		
		} else {
			fab.setIcon(R.drawable.ic_action_add_b);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Opens a new arrangement for the current group's safe id and waits for an OK
					// under REQUEST_DETAIL.
					ActionUtils.openArrangementForGroup(ArrangementListActivity.this, getCurrentGroup().getSafeId(), REQUEST_DETAIL);
				}
			});			
		}
	}
	
	@Override protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		
		resultCode = icicle.getInt("ResultOk");
		lastMenuId = icicle.getInt("lastIdMenu");
		checkedIds = icicle.getString("listIdsChecked");
		
		groupState.restore(icicle);
		
		// Sets the OK result again, because a recreated activity starts without it.
		if (resultCode == RESULT_OK) { 
			returnResult();		
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onRestoreInstanceState and GroupState.restore.
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds); 
		outState.putInt("lastIdMenu", lastMenuId);
		
		groupState.save(outState);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.arrangements, menu);
		setupSortMenu(menu);
		
		Menu sortSubMenu = sortMenuItem.getSubMenu();
		
		MenuItem currItem = sortSubMenu.findItem(sortId);
		// A saved sort id missing from the submenu falls back to name order for the icons.
		if (currItem == null)
			currItem = sortByNameItem;
		updateSortIcons(currItem);
		
		boolean showAdd = true;
		
		// When returning a row, the cancel entry shows and the export, import and select menus are
		// hidden.
		if (forSelection) {
			menu.findItem(R.id.menu_cancelSelection).setVisible(true);
			showAdd = false;
		}
		
		if (multiSelection) {
			menu.findItem(R.id.menu_show_keyboard).setVisible(true);
			menu.findItem(R.id.menu_hide_keyboard).setVisible(true);
		}
		
		if (showAdd) {
			// Adds two entries each to the export and import submenus in group 1, using the same
			// ids that the option handler routes to runMenuAction.
			Menu subMenu = menu.findItem(R.id.menu_exportList).getSubMenu();
			subMenu.add(1, MENU_SHARE_GROUP, 2, R.string.arrangements);
			subMenu.add(1, MENU_EXPORT_GROUP, 3, R.string.schedule);
			
			subMenu = menu.findItem(R.id.menu_importList).getSubMenu();
			subMenu.add(1, MENU_SHARE_SEL, 2, R.string.arrangements);
			subMenu.add(1, MENU_EXPORT_SEL, 3, R.string.schedule);
		
		} else {
			menu.findItem(R.id.menu_exportList).setVisible(false);
			menu.findItem(R.id.menu_importList).setVisible(false);
			menu.findItem(R.id.menu_select).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// The search key only hides the keyboard while the search view is showing.
			if (searchView.isShown()) {
				KeyboardUtils.hide(searchView);
				return true;
			}
			break;
			
		case KeyEvent.KEYCODE_BACK:
			// Back goes to the group shown before the last header change and keeps the activity
			// open; applyTo clears the flag, so a second Back behaves normally.
			if (groupState.lastChanged) {
				groupState.applyTo(listAdapter);
				return true;
			}
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// Clears the spinner before the base class tears down.
		if (listAdapter != null) {
			listAdapter.clear();
		}
		super.onDestroy();		
	}

	private static class SearchTextListener extends BaseListActivity.SearchListener {
	    final ArrangementListActivity activity;

	    SearchTextListener(ArrangementListActivity activity) {
	        // The qualified super call is needed because SearchListener is an inner class of
	        // BaseListActivity and needs an enclosing instance.
	        activity.super();
	        this.activity = activity;
	    }

	    @Override
	    public void onQueryChanged(String newText) {
	        // Each change in the query text goes straight to the fragment's filter.
	        activity.listFragment.setSearchText(newText);
	    }
	}
}
