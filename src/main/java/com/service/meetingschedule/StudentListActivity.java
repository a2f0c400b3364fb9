package com.service.meetingschedule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import base.BaseListActivity;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import app.db.AccountSpinner;
import app.export.FileExportUtils.ExportMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The people list (GroupingSettings) in its list types Students, Publishers and Brothers, and the
 * app's person picker. "ForSelection" returns the clicked row, so "_id" and "FullName";
 * "ForMultiSelection" returns the checked ids as "ListIds" and echoes "IdParent". Pickers send
 * "IdItem" -2000 with the "Assistant" bundle, "SelectToPublisher" or "SelectToOther" choosing the
 * publishers or the brothers list; "idStudent" and "FullName" list the family of that person.
 */
public class StudentListActivity extends BaseListActivity {

	/** Options of congregation tasks lie at and below this value: option = TASK_OPTION - idTask. */
	private static final int TASK_OPTION = -100000;
	/** Sort ids as GroupingSettings.buildSelectColumns reads them; 6 to 8 need option -2000. */
	private static final int SORT_NAME = 23, SORT_LAST_NAME = 11, SORT_FIRST_NAME = 12,
			SORT_BIRTH = 13, SORT_BAPTISM = 21, SORT_FREQUENCY = 22, SORT_STUDENT_DATE = 6, SORT_LAST_DATE = 7, SORT_DATE = 8;
	private static final int SORT_GROUP = 1;
	private static final int REQUEST_DETAIL = 500;

	GroupingSettings listFragment;
	private Bundle extras;
	private GroupingSettings.ListType listType = GroupingSettings.ListType.Students;
	private int option;
	private int sortId;
	private boolean sortAscending;
	private boolean groupBy;
	private MenuItem exportItem;

	public static int getOptionForTask(long idTask) {
		return (int) (TASK_OPTION - idTask);
	}

	public static boolean isTaskFilter(int option) {
		return option <= TASK_OPTION;
	}

	public static boolean isFilterWithValue(int option) {
		return isTaskFilter(option);
	}

	/**
	 * The task id that an option from getOptionForTask stands for.
	 */
	public static long getFilterValue(int option) {
		return TASK_OPTION - option;
	}

	/**
	 * The picker's own sort: the time since the last assignment.
	 */
	private int getDateSort() {
		if (listType == GroupingSettings.ListType.Brothers)
			return SORT_LAST_DATE;
		return listType == GroupingSettings.ListType.Students ? SORT_STUDENT_DATE : SORT_DATE;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("Students", Context.MODE_PRIVATE);
	}

	/**
	 * A new fragment for every list type, so that its adapter and loader start afresh.
	 */
	private void showList() {
		listFragment = new GroupingSettings();
		Bundle assistant = extras.getBundle("Assistant");
		if (listType == GroupingSettings.ListType.Publishers)
			listFragment.setPublishersArgs(-2L, sortId, sortAscending, option, groupBy, multiSelection, assistant);
		else if (listType == GroupingSettings.ListType.Brothers)
			listFragment.setBrothersArgs(-2L, sortId, sortAscending, option, groupBy, multiSelection, assistant);
		else
			listFragment.setArgs(-2L, sortId, sortAscending, option, groupBy, multiSelection,
					extras.getLong("idStudent"), extras.getString("FullName"),
					extras.getBoolean(GroupingSettings.ExtraFilterEnabled),
					extras.getBoolean(GroupingSettings.ExtraFilterValue), assistant);
		attachListFragment(listFragment);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CommonHelper.setupScreenRes(this, R.layout.activity_listview, R.string.people_title, false);

		extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		option = extras.getInt("IdItem");
		if (extras.getBoolean("SelectToPublisher"))
			listType = GroupingSettings.ListType.Publishers;
		else if (extras.getBoolean("SelectToOther"))
			listType = GroupingSettings.ListType.Brothers;
		else if (option != -2000 && !extras.containsKey("idStudent")) {
			// Outside the pickers the list type is chosen in the action bar and kept for next time.
			AccountSpinner typeSpinner = new AccountSpinner(this, "Students");
			List<GroupItem> types = new ArrayList<>();
			types.add(new GroupItem(GroupingSettings.ListType.Students.getValue(), getString(R.string.students)));
			types.add(new GroupItem(GroupingSettings.ListType.Publishers.getValue(), getString(R.string.publishers)));
			types.add(new GroupItem(GroupingSettings.ListType.Brothers.getValue(), getString(R.string.people_brothers)));
			typeSpinner.show(getString(R.string.people_title), types, typeSpinner.getInitialId());
			listType = GroupingSettings.ListType.fromValue((int) typeSpinner.getSelectedId());
			typeSpinner.setOnSelectionListener(new AccountSpinner.AccountSelectionListener() {
				@Override
				public void onAccountSelected(int position, long id, boolean quiet) {
					listType = GroupingSettings.ListType.fromValue((int) id);
					showList();
				}
			});
		}

		// The pickers always open on their own sort, without group headers.
		SharedPreferences prefs = getPrefs();
		sortId = option == -2000 ? getDateSort() : prefs.getInt("IdMenuSort", SORT_NAME);
		sortAscending = option == -2000 || prefs.getBoolean("sortASC", true);
		groupBy = option != -2000 && prefs.getBoolean("GroupBy", false);
		showList();

		setupFab(listFragment, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActionUtils.openNewStudent(StudentListActivity.this, REQUEST_DETAIL);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.student_list, menu);
		setupSearch(menu, new StudentSearchListener(this));

		Menu sortMenu = menu.findItem(R.id.people_sort).getSubMenu();
		if (option == -2000)
			sortMenu.add(SORT_GROUP, getDateSort(), 0, R.string.title_date);
		sortMenu.add(SORT_GROUP, SORT_NAME, 1, R.string.title_name);
		sortMenu.add(SORT_GROUP, SORT_LAST_NAME, 2, R.string.colLastName);
		sortMenu.add(SORT_GROUP, SORT_FIRST_NAME, 3, R.string.colFirstName);
		sortMenu.add(SORT_GROUP, SORT_BIRTH, 4, R.string.prompt_lbl_birth);
		sortMenu.add(SORT_GROUP, SORT_BAPTISM, 5, R.string.prompt_lbl_baptism);
		sortMenu.add(SORT_GROUP, SORT_FREQUENCY, 6, R.string.brief_frequency);
		sortMenu.setGroupCheckable(SORT_GROUP, true, true);
		MenuItem sortItem = sortMenu.findItem(sortId);
		if (sortItem != null)
			sortItem.setChecked(true);

		// Option -2000 never shows group headers (GroupingSettings.isGroupDescVisible).
		menu.findItem(R.id.people_group_by).setChecked(groupBy).setVisible(option != -2000);
		menu.findItem(R.id.people_select_all).setVisible(multiSelection);
		menu.findItem(R.id.people_clear_selection).setVisible(multiSelection);
		menu.findItem(R.id.people_cancel).setVisible(forSelection || multiSelection);
		menu.findItem(R.id.people_absences).setVisible(!forSelection && !multiSelection);
		menu.findItem(R.id.people_export).setVisible(!forSelection && !multiSelection);
		menu.findItem(R.id.people_share).setVisible(!forSelection && !multiSelection);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (id == R.id.people_group_by) {
			groupBy = !item.isChecked();
			item.setChecked(groupBy);
			getPrefs().edit().putBoolean("GroupBy", groupBy).apply();
			listFragment.setGroupBy(groupBy);
		} else if (id == R.id.people_select_all)
			listFragment.selectAll();
		else if (id == R.id.people_clear_selection)
			listFragment.clearSelection();
		else if (id == R.id.people_absences)
			startActivity(new Intent(this, AbsenceListActivity.class));
		else if (item.getGroupId() == R.id.people_export_group || item.getGroupId() == R.id.people_share_group)
			runExport(exportItem = item);
		else if (id == R.id.people_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getGroupId() == SORT_GROUP) {
			// Choosing the current sort again turns its direction.
			sortAscending = id != sortId || !sortAscending;
			sortId = id;
			item.setChecked(true);
			if (option != -2000)
				getPrefs().edit().putInt("IdMenuSort", sortId).putBoolean("sortASC", sortAscending).apply();
			listFragment.setSort(sortId, sortAscending);
		} else
			return false;
		return true;
	}

	/**
	 * The groups sheet, or the export GroupingSettings.startExport runs for the item's id (the
	 * importable workbook or a report) of the list type shown, named after both.
	 */
	private void runExport(MenuItem item) {
		ExportMode mode = item.getGroupId() == R.id.people_share_group ? ExportMode.Share : ExportMode.Export;
		if (item.getItemId() == R.id.people_export_groups || item.getItemId() == R.id.people_share_groups)
			listFragment.exportGroups(mode);
		else
			listFragment.startExport(mode, item.getItemId(), getString(listType == GroupingSettings.ListType.Publishers
					? R.string.publishers : listType == GroupingSettings.ListType.Brothers ? R.string.people_brothers
					: R.string.students), item.getTitle().toString(), null, null);
	}

	/**
	 * An export waits for the export folder's permission (8501) or for the notification's (8502,
	 * which goes on either way).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (exportItem != null && (requestCode == 8502 || requestCode == 8501 && CommonHelper.isPermissionGranted(this, requestCode, grantResults)))
			runExport(exportItem);
	}

	/**
	 * A picker returns the row; otherwise the person opens. Clicks in a checkable list only check.
	 */
	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		if (!pickRow(cursor))
			ActionUtils.openStudentDetail(this, currentItem.getLong("_id"), currentItem.getString("FullName"),
					currentItem.getInt("Favorite"), REQUEST_DETAIL);
	}

	/**
	 * The person screen and the editor may have changed, added or deleted people.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DETAIL)
			listFragment.reloadList();
	}
}
