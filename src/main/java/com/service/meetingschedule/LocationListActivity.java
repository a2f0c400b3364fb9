/*
 * Shows a list of saved locations, with sorting, grouping, a group spinner, context-menu
 * edit/share/delete and file export or share, in single, dual-pane or multi-select mode. onCreate
 * reads the sort and grouping preferences and the spinner's group, then hands them to
 * LocationListFragment; later menu choices change these fields, store them in the "locations"
 * preferences and reload the fragment through refreshFragment. Export choices are kept in
 * menuAction, and checkedIds when run on checked rows, so resumePendingAction can repeat them
 * after a permission result. In dual-pane mode a LocationDetailActivity.DetailPanel gets the first
 * chance at context menus, activity results and pending actions, and its presence also stops this
 * activity from setting its own result.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;

import base.BaseListActivity;
import app.export.FileExportUtils.ExportMode;
import app.db.AccountSpinner;
import app.db.MenuAdapter;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends BaseListActivity {	
	
	/**
	 * Maps a sort submenu id to its column name; any id outside 6 to 8 gives null.
	 */
	public static String sortColumnFor(int idMenuSort) {
		switch (idMenuSort) {
		case 6:
			return "Name";
		case 7:
			return "Street";
		case 8:
			return "City";
		default:
			return null;
		}
	}

	public static boolean checkedValue(boolean fragmentChecked) {
		return fragmentChecked;
	}

	private AccountSpinner groupController;
	private MenuItem sortByName;
	private MenuItem sortByStreet;
	private MenuItem sortByCity;
	private LocationDetailActivity.DetailPanel detailPanel = null;
	private boolean selectToShare = false;
	/**
	 * Held so onSelectionDone can switch the result to RESULT_OK and onSaveInstanceState can keep
	 * it.
	 */
	private int resultCode = RESULT_CANCELED;
	/**
	 * Filled as a side effect of showShareDialog and read later by runChosenActionOnChecked, so an
	 * export chosen from the dialog still has its ids after a permission prompt or a restore.
	 */
	private String checkedIds;
	private MenuItem sortMenu = null;
	/**
	 * The three sort fields and groupBy hold defaults that onCreate replaces with any stored
	 * preference values.
	 */
	private boolean groupBy = true;
	private Boolean sortAscending = true;
	private int sortMenuId = 6;
	final private BaseListActivity.SearchCallback searchCallback = new BaseListActivity.SearchCallback() {
		@Override
		public void onSearch(String value) {
			listFragment.search(value);
		}
	};

	private SharedPreferences getLocationPrefs() {
		return getSharedPreferences("locations", 0);
	}

	private String getItemName() {
		return getNameFrom(this, currentItem);
	}
	
	public static String getNameFrom(Context context, Bundle savedCurrent){
		return savedCurrent.getString("Name");
	}

	/**
	 * Before switching, stores the group that was showing so the back key can return to it;
	 * clicking the header of the group already selected changes nothing.
	 */
	private void selectGroup(long groupId) {
		long idSelected = getSelectedGroup().id;
		if (idSelected == groupId)
			return;
		groupSelection.lastChanged = true;
		groupSelection.idGroup = idSelected;
		groupController.selectGroup(groupId, false);

	}

	/**
	 * True only when the spinner's current group reports isAllGroups; false if no group is
	 * selected. buildRowContextMenu uses it to offer delete (id 12) or remove (id 14).
	 */
	private boolean isSelectedChecked() {
		CommonHelper.GroupItem ga = getSelectedGroup();
		if (ga == null)
			return false;
		return ga.isAllGroups();
	}

	/**
	 * Adds the three checkable sort fields to the submenu with ids 6, 7 and 8, the same ids that
	 * sortColumnFor, buildSortQuery and onOptionsItemSelected switch on.
	 */
	private void initSortMenu(Menu menu) {
		initSearchMenu(menu, searchCallback);
		menu.findItem(R.id.groupBy).setChecked(groupBy);
		sortMenu = menu.findItem(R.id.sortField);
		initSortMenuItem(sortMenu);
		Menu subMenu = sortMenu.getSubMenu();
		sortByName = subMenu.add(0, 6, 2,
				R.string.name);
		sortByStreet = subMenu.add(0, 7, 3,
				R.string.street);
		sortByCity = subMenu.add(0, 8, 4, R.string.city);
		sortByName.setCheckable(true);
		sortByStreet.setCheckable(true);
		sortByCity.setCheckable(true);
	}

	LocationListFragment listFragment;

	private void launchMultiSelect(int requestCode) {
		launchMultiSelect(this, requestCode);
	}

	/**
	 * With request code 0 this activity opens in share mode through startActivity and sends no
	 * result back; any other code starts multi-select for a result returned under "ListIds".
	 */
	public static void launchMultiSelect(Activity activitySelector,
			int requestCode) {
		Intent intent = new Intent(activitySelector, LocationListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		if (requestCode == 0) {
			intent.putExtra("SelectToShare", true);
			activitySelector.startActivity(intent);
		} else
			activitySelector.startActivityForResult(intent, requestCode);
	}
	
	private int menuAction = -1;
	
	/**
	 * Shows a message if no rows are checked. Otherwise the title counts checked ids against the
	 * fragment's total: with checkedIds "4,9,12" and 20 rows it ends in "3 / 20".
	 */
	private void showShareDialog( List<MenuAdapter.MenuItem2> itemList, DialogInterface.OnClickListener itemClickListener) {
		if (StringUtils.isEmpty(checkedIds = getCheckedIds()))
			ErrorReporter.showMessage(this, 2131755086);
		else {
			String ids[] = checkedIds.split(",");
			int checkCount = getCheckedCount();
			MenuAdapter ad = new MenuAdapter(this, itemList);
			StringBuilder title = new StringBuilder(groupController.getSelectedName())
					.append(getString(R.string.selected))
					.append(" ").append(ids.length).append(" / ").append(checkCount);
			new AlertDialog.Builder(this).setTitle(title)
					.setIcon(CommonHelper.getThemedIcon(this, 2131230937))
					.setAdapter(ad, itemClickListener).setCancelable(true)
					.setNegativeButton(android.R.string.cancel,
							null).show();
		}
	}

	private void editSelected() {
		startEditor(currentItem);
	}

	private void startEditor(Bundle item) {
		ActionUtils.openLocationDetail(this, item.getLong("_id"), item.getString("Name"), 1500);
	}
	
	/**
	 * The two header entries carry no id; of the others, FIRST+12 and FIRST+13 go to the
	 * fragment's exportList with the checked ids, and FIRST+10 and FIRST+11 go to exportItems, as
	 * mapped in runChosenActionOnChecked.
	 */
	private void showExportOptions(){
		List<MenuAdapter.MenuItem2> items = new ArrayList<>();
		
		items.add(new MenuAdapter.MenuItem2(getString(R.string.export_selected)));
		items.add(new MenuAdapter.MenuItem2(Menu.FIRST + 12, getString(R.string.share_file)));
		items.add(new MenuAdapter.MenuItem2(Menu.FIRST + 13, getString(R.string.export_file)));
		
		items.add(new MenuAdapter.MenuItem2(getString(R.string.export_checked)));
		items.add(new MenuAdapter.MenuItem2(Menu.FIRST + 10, getString(R.string.share_file)));
		items.add(new MenuAdapter.MenuItem2(Menu.FIRST + 11, getString(R.string.export_file)));
		
		showShareDialog(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored first so the same choice can run again from resumePendingAction if a
				// permission request interrupts it.
				menuAction = items.get(which).getGroupId();				
				runChosenActionOnChecked();
			}
		});
	}

	private void updateFragmentSelection(long id) {
		if(listFragment != null)
			listFragment.selectItem(id);
	}

	/**
	 * Opens its own database helper for one call, closes it in every case, and returns false after
	 * showing the error.
	 */
	private boolean removeSelected() {
		ScheduleDatabase mdb = new ScheduleDatabase(this, false);
		try {
			mdb.open();
			return mdb.deleteLocation(currentItem.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
		} finally {
			mdb.closeHelper();
		}
		return false;
	}

	/**
	 * The ids -2, 1, 2 and -3 are the values getSelectedGroup later returns to selectGroup,
	 * isSelectedChecked and the add button.
	 */
	private void showGroupOptions(long idGroupSelected) {
		List<CommonHelper.GroupItem> groups = new ArrayList<>();

		groups.add(new CommonHelper.GroupItem(-2L, getString(R.string.all)));
		groups.add(new CommonHelper.GroupItem(1L, getString(R.string.no_group), true));
		groups.add(new CommonHelper.GroupItem(2L, getString(R.string.all_groups)));
		groups.add(new CommonHelper.GroupItem(-3L, getString(R.string.help), true));
		groupController.setGroups(
				getString(R.string.locations), groups,
				idGroupSelected);
	}

	private void confirmRemove() {
		CommonHelper.showConfirmDialog(this, getItemName(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (removeSelected()) {
							onSelectionDone();
							onItemRemoved();
						}
					}
				});
	}

	/**
	 * The panel is built once, on the first selection, and bound to list refresh through its
	 * change listener; later selections only load the new item into it and show it if the detail
	 * area is visible.
	 */
	private void showDetail( ) {
		if(detailPanel == null){
			setDetailTitle(R.string.locations);
			detailPanel = new LocationDetailActivity.DetailPanel(this, getDetailContainer(), currentItem);
			detailPanel.init();
			detailPanel.attach(getDetailToolbar(), new BaseListActivity.ItemChangedListener() {
			
				@Override
				public void onItemChanged(long idSelect) {
					updateFragmentSelection(idSelect);
					refreshList();
				}
			});
			detailPanel.setMode(0);
			detailPanel.setItem(currentItem);
			detailPanel.setMenu(getDetailMenu(2131558408));
		} else {
			detailPanel.setItem(currentItem);
			detailPanel.loadItem(currentItem);
			if(isDetailVisible())
				detailPanel.show();
		}
}

	private boolean removeCurrentLocation() {
		return removeLocation(this, currentItem);
	}

	/**
	 * In dual-pane mode the detail panel exists and no result is set here.
	 */
	private void setResultIfNoDetail() {
		if (detailPanel == null) {
			Intent intent = new Intent();
			setResult(resultCode, intent);
		}
	}
	
	/**
	 * Unlike removeSelected, this calls removeLocation rather than deleteLocation and only logs an
	 * error without showing it.
	 */
	public static boolean removeLocation(Context context, Bundle item) {
		final ScheduleDatabase mdb = new ScheduleDatabase(context, false);
		try {
			mdb.open();
		    return mdb.removeLocation(item.getLong("_id"));
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		} finally {
			mdb.closeHelper();
		}
		return false;
	}

	/**
	 * With a detail panel only the panel refreshes; otherwise the list refreshes and the caller
	 * receives RESULT_OK.
	 */
	private void onSelectionDone() {
		if(detailPanel != null)
			detailPanel.refresh();
		else 	{
			refreshList();
			resultCode = RESULT_OK;
			setResultIfNoDetail();
		}	
	}



	private void confirmRemoveCurrent() {
		CommonHelper.showYesNoDialog(this, getItemName(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (removeCurrentLocation()) {
							onSelectionDone();
							onItemRemoved();
						}
					}
				});
	}

	/**
	 * Unchecks all three fields and clears their icons, then marks the chosen one; a backward
	 * arrow icon shows that it sorts descending.
	 */
	private void updateSortChecks(MenuItem item) {
		sortByName.setChecked(false);
		sortByStreet.setChecked(false);
		sortByCity.setChecked(false);
		item.setChecked(true);
		sortByName.setIcon(null);
		sortByStreet.setIcon(null);
		sortByCity.setIcon(null);
		if (!sortAscending) {
			item.setIcon(R.drawable.ic_arrow_backward_black_18dp);
		}
	}
	
	private LocationListActivity.GroupSelection groupSelection = new GroupSelection();

	private CommonHelper.GroupItem getSelectedGroup() {
		return groupController.getSelectedGroup();
	}

	/**
	 * Remembers the group shown before the last header click, and whether a click happened, so the
	 * back key can undo it; saveState and restoreState keep both across recreation.
	 */
	private class GroupSelection {
		
		public boolean lastChanged = false;
		public long idGroup;
		
		public void restoreState(Bundle savedInstanceState) {
			lastChanged = savedInstanceState.getBoolean("lastChanged", false);
			idGroup = savedInstanceState.getLong("idGroup");
		}

		public void clearAndApply(AccountSpinner groupController) {
			this.lastChanged = false;
			groupController.selectGroup(idGroup, false);
		}

		public void saveState(Bundle outState) {
			outState.putBoolean("lastChanged", lastChanged);
			outState.putLong("idGroup", idGroup);
		}
		
	}

	private void startShare() {
		ActionUtils.openLocationSave(this, currentItem, 1500);
	}

	private String getCheckedIds() {
		return listFragment != null ? listFragment.getCheckedIds() : null;
	}
	
	private int getCheckedCount() {
		return listFragment != null ? listFragment.getTotalCount() : 0;
	}
	
	private String getSortOrderKey() {
		return buildSortQuery(sortMenuId, sortAscending);
	}
	
	/**
	 * Case 7 falls through into the shared branch, so Street gets Name as a second term; the check
	 * stops the City term from being added there. Id 8 gives City then Name, id 6 gives Name only,
	 * and any other id gives just the Name term.
	 */
	public static String buildSortQuery(int idSortMenu, boolean bSortAscending ){
		BaseDatabase.OrderBuilder order = new BaseDatabase.OrderBuilder("locations", bSortAscending);
		switch (idSortMenu) {
		case 6:
			order.addAscending("Name");
			break;
		case 7:
			order.addAscending("Street");
		default: 
		case 8:
			if (idSortMenu == 8)
				order.addAscending("City");
			order.addTerm(null, "Name");
			break;
		}
		return order.toString();
	}

	private String getSortColumn() {
		return sortColumnFor(sortMenuId);
	}

	/**
	 * Flips the item's checked state, stores it under "GroupBy" and reloads the fragment with the
	 * new grouping.
	 */
	private void toggleGroupBy(MenuItem item) {
			item.setChecked(!item.isChecked());
			groupBy = item.isChecked();
			SharedPreferences.Editor prefs = getLocationPrefs().edit();
			prefs.putBoolean("GroupBy", groupBy);
			prefs.apply();
			refreshFragment();
	}

	/**
	 * Runs on the ids saved in checkedIds; with a menuAction outside FIRST+10 to FIRST+13, such as
	 * the initial -1, nothing happens.
	 */
	private void  runChosenActionOnChecked(){
		switch(menuAction){
		case Menu.FIRST + 10:
			runActionOnChecked(ExportMode.Export, checkedIds);
			break;
		case Menu.FIRST + 11:
			runActionOnSelected(ExportMode.Export, checkedIds);
		break;	
		case Menu.FIRST + 12:
			runActionOnChecked(ExportMode.Share, checkedIds);
			break;
		case Menu.FIRST + 13:
			runActionOnSelected(ExportMode.Share, checkedIds);
		break;	
		}
	}
	
	/**
	 * Same mapping as runChosenActionOnChecked but for the options menu: FIRST+10 and FIRST+12
	 * export the list under the spinner's export filter, FIRST+11 and FIRST+13 export items with
	 * no id list.
	 */
	private void  runChosenAction(){
		switch(menuAction){
		case Menu.FIRST + 10:
			runActionOnCurrent(ExportMode.Export);
			break;
		case Menu.FIRST + 11:
			runActionOnSelected(ExportMode.Export, null);
		break;	
		case Menu.FIRST + 12:
			runActionOnCurrent(ExportMode.Share);
			break;
		case Menu.FIRST + 13:
			runActionOnSelected(ExportMode.Share, null);
		break;	
		}
	}
	
	private void runActionOnCurrent(ExportMode shareFile) {
		if (listFragment != null) 
			listFragment.exportList(shareFile, groupController.getExportFilter(), null);	
	}

	private void runActionOnChecked(ExportMode shareFile, String ids) {
		listFragment.exportList(shareFile, null, ids);		
	}
	
	private void runActionOnSelected(ExportMode share, String ids) {
		if (listFragment != null) 
			listFragment.exportItems(share, ids);			
	}
	
	/**
	 * Share mode repeats the dialog's choice on the checked ids; otherwise the detail panel's
	 * pending action wins over the last options-menu action.
	 */
	private void resumePendingAction(){
		if (selectToShare) 
			runChosenActionOnChecked();
		else if (detailPanel != null && detailPanel.actionPending)
			detailPanel.resumeAction();
		else runChosenAction();
	}

	private void refreshList() {
		if (listFragment != null)
			listFragment.refresh();
	}


	/**
	 * Reads the current sort, column, spinner filter and grouping, so each caller must update
	 * those fields first.
	 */
	private void refreshFragment() {
		if (listFragment != null)
			listFragment.reload(getSortOrderKey(), sortMenuId, getSortColumn(), groupController.getFilter(), groupBy);	
	}

	/**
	 * Reads the group id from the clicked header's data and switches the spinner to that group.
	 */
	public void HeaderClickHandler(View v) {
		Bundle item = listFragment.getHeaderData(v);
		long groupId = item.getLong("idGroup");
		selectGroup(groupId);
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		// In multi-select mode a single-pane click does nothing here; in dual-pane mode the row
		// always goes to the detail panel, even when selecting.
		if(isDualPane()) {
			currentItem = CommonHelper.firstRowToBundle(cursor);
			showDetail();
		} else if (multiSelection)
			return;
		else {
		currentItem = CommonHelper.firstRowToBundle(cursor);
		if(forSelection) 
			 returnSelectedResult();
		else editSelected();
		}
	}
	
	

	private void returnSelectedResult() {
		Intent intent = new Intent();
		intent.putExtras(currentItem);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The new direction comes from the item's state before updateSortChecks changes it: an
	 * unchecked field sorts ascending, and a checked field whose icon shows descending goes back
	 * to ascending.
	 */
	private void applySortChoice(MenuItem item) {
		// tapping the already checked field without a direction icon switches to descending
		sortAscending = item.getIcon() != null || !item.isChecked();

		sortMenuId = item.getItemId();
		refreshFragment();
		final SharedPreferences.Editor prefs = getLocationPrefs().edit();
		prefs.putInt("IdMenuSort", sortMenuId);
		prefs.putBoolean("sortASC", sortAscending);
		prefs.apply();
		updateSortChecks(item);
	}

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
				// The returned bundle becomes currentItem, which the edit, share and remove
				// actions in onContextItemSelected then use.
				if(!multiSelection)
					currentItem = buildRowContextMenu(this, menu, v, menuInfo, isSelectedChecked());
	}
	
	
	/**
	 * Returns null and adds no entries when no location loads from the menu info.
	 */
	public static Bundle buildRowContextMenu(Context context, ContextMenu menu, 
			View v, ContextMenu.ContextMenuInfo menuInfo, boolean isSelectedChecked) {
		Bundle m = ActionUtils.loadLocationFromMenu(menuInfo, context);
		if (m != null) {
			menu.setHeaderTitle(getNameFrom(context, m));
			String locationTag = context.getString(R.string.location).toLowerCase();
			menu.add(0, 10, 0,
					context.getString(R.string.edit_item, locationTag));
			menu.add(0, 11, 0, context.getString(R.string.share_item, locationTag));
			if (isSelectedChecked)
				menu.add(0, 12, 0, context.getString(R.string.delete_item, locationTag));
			else
				menu.add(0, 14, 0, context.getString(R.string.remove_item, locationTag));
		}
		return m;
	}

	@Override
	public void onCreateDetailContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(detailPanel != null)
			detailPanel.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// The panel handles its own request codes first; anything it consumes stops here.
		if(detailPanel != null && detailPanel.onActivityResult(requestCode, resultCode, intent))
			return;
		
		// A result asking for a restart closes this screen and opens it again with the same
		// intent, passing the result on.
		if (intent != null && intent.getBooleanExtra("RESTART_ACTIVITY", false)) {
			Intent restart = getIntent();
			setResult(resultCode, intent);
			finish();
			startActivity(restart);
			return;
		}

		if (requestCode == 0) {
			refreshFragment();
			onSelectionDone();
		}
		
		if (resultCode == RESULT_OK) {
			long id = getReturnExtraId(intent);
			// Request code 1500 is used for the editor, the share screen and the add button, so
			// any of them returning RESULT_OK selects the returned id in the list.
			if (requestCode == 1500){
				updateFragmentSelection(id);
				onSelectionDone();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// A detail panel that handles the item ends processing before the row entries 10, 11, 12
		// and 14 are checked.
		if( detailPanel != null && detailPanel.onContextItemSelected(item))
			return true;
		
		switch (item.getItemId()) {
		case 12:
			confirmRemove();
			return true;
		case 14:
			confirmRemoveCurrent();
			return true;
		case 11:
			startShare();
			return true;
		case 10:
			editSelected();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is set before the base class builds the layout
		// and menus.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{selectToShare = extras.getBoolean("SelectToShare", false);
			}
		
		super.onCreate(savedInstanceState);
		initLayout(2131492958,
				2131492960, R.string.locations, false);
		groupController =  new AccountSpinner(this, "locations");

		groupController.setOnGroupSelectedListener(new AccountSpinner.AccountSelectionListener() {
			@Override
			public void onGroupSelected(int pos, long id, boolean quiet) {
				// A choice in the spinner reloads the list; a quiet selectGroup does not.
				if (!quiet)
					refreshFragment();
			}
		});
		SharedPreferences prefs = getLocationPrefs();

		// Preferences are loaded before listFragment.init because getSortOrderKey and
		// getSortColumn read these fields.
		sortMenuId = prefs.getInt("IdMenuSort", sortMenuId);
		sortAscending = prefs.getBoolean("sortASC",
				sortAscending);
		groupBy = prefs.getBoolean("GroupBy", groupBy);
		
		long idGroupSelected = groupController.getSelectedGroupId();
		
		showGroupOptions(idGroupSelected);

		listFragment = (LocationListFragment) getListFragment();
		
		listFragment.init(getSortOrderKey(),
				sortMenuId, getSortColumn(), groupBy, idGroupSelected, multiSelection);
		
		initList();
		((FloatingActionButton) addButton).setIcon(multiSelection ? R.drawable.ic_action_done_b : R.drawable.ic_action_add_b);
		
		// In multi-select mode the add button is hidden and a second button either opens the
		// export dialog, in share mode, or returns the checked ids, with IdParent copied from the
		// starting intent.
		if(multiSelection){
			addButton.setVisibility(View.GONE);
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(selectToShare) 
						showExportOptions();
					else
					{
					    Intent data=new Intent();
					    data.putExtra("ListIds", getCheckedIds());
					 
					    if(extras != null)
					    	data.putExtra("IdParent", extras.getLong("IdParent"));
					    setResult(RESULT_OK, data);
					    finish();	
					}
				}
			});
			
		} else 
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New locations are opened for the spinner's current group, with its id taken
				// through getSafeId.
				ActionUtils.openLocationForGroup( LocationListActivity.this, getSelectedGroup().getSafeId(), 1500);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.location_list_options, menu);
		initSortMenu(menu);
		Menu subMenu = sortMenu.getSubMenu();
		// If the stored sort id is not one of the three fields, the Name field is marked instead.
		MenuItem item = subMenu.findItem(sortMenuId);
		updateSortChecks(item != null ? item : sortByName);
		
		boolean bEnableShare = true;
		if (forSelection){
			bEnableShare = false;
			menu.findItem(R.id.save_prog_item).setVisible(true);
		} 
		
		if(multiSelection){
			menu.findItem(R.id.select_all).setVisible(true);
			menu.findItem(R.id.deselect_all).setVisible(true);
		}
		
		// The export submenu gets FIRST+12 and FIRST+13 and the share submenu gets FIRST+10 and
		// FIRST+11; all four reach runChosenAction. In selection mode both submenus and the
		// multi-select entry are hidden.
		if(bEnableShare){
		subMenu = menu.findItem(R.id.export_item).getSubMenu();
		subMenu.add(Menu.FIRST, Menu.FIRST + 12, 2, R.string.share_file);
		subMenu.add(Menu.FIRST, Menu.FIRST + 13, 3, R.string.export_file);
		subMenu = menu.findItem(R.id.share_item).getSubMenu();
		subMenu.add(Menu.FIRST, Menu.FIRST + 10, 2, R.string.share_file);
		subMenu.add(Menu.FIRST, Menu.FIRST + 11, 3, R.string.export_file);
		}
		else {
			menu.findItem(R.id.export_item).setVisible(false);
			menu.findItem(R.id.share_item).setVisible(false);
			menu.findItem(R.id.select_border).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(groupController != null)
			groupController.clear();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The search key opens the search view only while it is visible; the back key is consumed
		// only when a header click can be undone.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH && searchItem.isVisible()) {
				searchItem.expandActionView();
				return true;
			}
		} else if (groupSelection.lastChanged) {
			// back returns to the group shown before the last header click
			groupSelection.clearAndApply(groupController);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onItemSelected(Cursor cursor, View view, int position, boolean checked) {
		
		if(detailPanel != null){
			detailPanel.onListItemSelected(cursor, checked);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(super.onOptionsItemSelected(item))
			return true;
		
		// Clears the panel's pending flag so resumePendingAction repeats this menu's action and
		// not an older panel action.
		if(detailPanel != null)
			detailPanel.actionPending = false;
		
		switch (item.getItemId()) {
		case Menu.FIRST + 10:
		case Menu.FIRST + 11:
		case Menu.FIRST + 12:
		case Menu.FIRST + 13:
			menuAction = item.getItemId();
			runChosenAction();
			return true;
		case R.id.select_border:
			launchMultiSelect(0);
			return true;
		case R.id.select_all:
			listFragment.selectAll();
			return true;
		case R.id.deselect_all:
			listFragment.deselectAll();
			return true;
		case R.id.save_prog_item:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case 6:
		case 7:
		case 8:
			applySortChoice(item);
			return true;
		case R.id.groupBy:
			toggleGroupBy(item);
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 8501 and 8502 resume the pending action when granted; 8502 also resumes when
		// denied, and a denied 24219 only refreshes the list.
		if(CommonHelper.isPermissionGranted(this, requestCode, grantResults)){
			if(requestCode == 8501
					|| requestCode == 8502)
				resumePendingAction();
		} else {
			if(requestCode == 8502)
				resumePendingAction();
			else if (requestCode == 24219)
				refreshList();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		resultCode = savedInstanceState.getInt("ResultOk");
		menuAction = savedInstanceState.getInt("lastIdMenu");
		checkedIds = savedInstanceState.getString("listIdsChecked");
		groupSelection.restoreState(savedInstanceState);
		// A result already set to RESULT_OK before recreation is set again, because the new
		// activity starts with none.
		if (resultCode == RESULT_OK) 
			setResultIfNoDetail();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		outState.putString("listIdsChecked", checkedIds);
		outState.putInt("lastIdMenu", menuAction);
		
		groupSelection.saveState(outState);
	}

}
