package com.service.meetingschedule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;

import java.util.ArrayList;
import java.util.List;

import app.db.AccountSpinner;
import app.db.MenuAdapter;
import app.export.FileExportUtils.ExportMode;
import base.BaseListActivity;

/**
 * The dated field-service meetings and public-witnessing shifts of one week, month or year
 * (MeetingScheduleFragment2), with the recurring arrangements that fall in it. The action bar
 * filters by location type (-16 field-service meetings, -17 public witnessing); the menu moves
 * the period, groups the rows and runs the fragment's exports. A row opens its
 * ServiceAssignmentDetailSave, the button a new one.
 */
public class ServiceScheduleActivity extends BaseListActivity {

	private static final int REQUEST_EDIT = 1600;
	/** Export items: Menu.FIRST + 10 + n exports, + 20 + n shares export n. */
	private static final int[] EXPORT_TITLES = {R.string.meeting_assignments, R.string.meeting_assignments_by_idStudent,
			R.string.meeting_assignments_by_group_leader, R.string.service_schedule_importable};

	private AccountSpinner typeSpinner;
	private MeetingScheduleFragment2 listFragment;
	private SharedPreferences prefs;
	/** Period type of BaseDatabase.buildPeriodClause: 6 week, 1 month, 4 year. */
	private int option;
	private CivilDate date;
	private int lastExport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.setupScreenRes(this, R.layout.activity_listview, 2131755781, false);
		prefs = getSharedPreferences("ServiceSchedule", MODE_PRIVATE);
		option = prefs.getInt("Option", 1);
		date = savedInstanceState != null ? new CivilDate(savedInstanceState) : DateUtils.today();
		if (option == 6)
			date = DateUtils.startOfWeek(date);

		typeSpinner = new AccountSpinner(this, "ServiceSchedule");
		List<CommonHelper.GroupItem> types = new ArrayList<>();
		types.add(new CommonHelper.GroupItem(-2L, getString(R.string.all)));
		types.add(new CommonHelper.GroupItem(-16L, getString(R.string.hint_field_service)));
		types.add(new CommonHelper.GroupItem(-17L, getString(R.string.hint_public_witnessing)));
		typeSpinner.setGroups(getString(2131755781), types, typeSpinner.getSelectedGroupId());
		typeSpinner.setOnGroupSelectedListener(new AccountSpinner.AccountSelectionListener() {
			@Override
			public void onGroupSelected(int position, long id, boolean quiet) {
				if (!quiet) {
					listFragment.setFilter(getFilter());
					listFragment.restartLoader();
				}
			}
		});

		listFragment = new MeetingScheduleFragment2();
		// ScheduleDatabase.getScheduleByItem takes the "hidden" flag as the ascending order.
		listFragment.setSettings(getFilter(), option, date, true, prefs.getBoolean("GroupBy", true));
		attachListFragment(listFragment);
		updateSubtitle();

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setIcon(R.drawable.ic_action_add_b);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionUtils.openServiceAssignmentNew(ServiceScheduleActivity.this, REQUEST_EDIT);
			}
		});
	}

	private MenuAdapter.MenuItem2 getFilter() {
		CommonHelper.GroupItem type = typeSpinner.getSelectedGroup();
		return new MenuAdapter.MenuItem2((int) type.id, type.toString());
	}

	private void updateSubtitle() {
		getSupportActionBar().setSubtitle(AssignmentRows.getSubtitle(this, date, option));
	}

	/**
	 * Shows the period of this type that holds the date; a week starts on its Monday.
	 */
	private void setPeriod(int option, CivilDate date) {
		this.option = option;
		this.date = option == 6 ? DateUtils.startOfWeek(date) : date;
		prefs.edit().putInt("Option", option).apply();
		listFragment.changeOption(option, this.date);
		updateSubtitle();
		invalidateOptionsMenu();
	}

	private void movePeriod(int step) {
		CivilDate next = date.copy();
		if (option == 6)
			next.addDays(7 * step);
		else
			next.addMonths(option == 1 ? step : 12 * step);
		setPeriod(option, next);
	}

	private void runExport(int item) {
		lastExport = item;
		ExportMode mode = item < Menu.FIRST + 20 ? ExportMode.Export : ExportMode.Share;
		switch ((item - Menu.FIRST) % 10) {
			case 0:
				listFragment.startMeetingPdf(mode);
				break;
			case 1:
				listFragment.startWeeklyPdf(mode, this);
				break;
			case 2:
				listFragment.startGroupedWeeklyPdf(mode, this);
				break;
			case 3:
				listFragment.startImport(mode);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service_schedule, menu);
		int periodItem = option == 6 ? R.id.period_week : option == 4 ? R.id.period_year : R.id.period_month;
		menu.findItem(periodItem).setChecked(true);
		menu.findItem(R.id.groupBy).setChecked(listFragment.groupBy);
		SubMenu export = menu.findItem(R.id.export_item).getSubMenu();
		SubMenu share = menu.findItem(R.id.share_item).getSubMenu();
		for (int i = 0; i < EXPORT_TITLES.length; i++) {
			export.add(Menu.FIRST, Menu.FIRST + 10 + i, i, EXPORT_TITLES[i]);
			share.add(Menu.FIRST, Menu.FIRST + 20 + i, i, EXPORT_TITLES[i]);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;
		int id = item.getItemId();
		if (id == R.id.period_previous || id == R.id.period_next)
			movePeriod(id == R.id.period_next ? 1 : -1);
		else if (id == R.id.period_week || id == R.id.period_month || id == R.id.period_year)
			setPeriod(id == R.id.period_week ? 6 : id == R.id.period_year ? 4 : 1, date);
		else if (id == R.id.groupBy) {
			listFragment.groupBy = !item.isChecked();
			item.setChecked(listFragment.groupBy);
			prefs.edit().putBoolean("GroupBy", listFragment.groupBy).apply();
			listFragment.refreshAll();
		} else if (id >= Menu.FIRST + 10 && id < Menu.FIRST + 20 + EXPORT_TITLES.length)
			runExport(id);
		else
			return false;
		return true;
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		ActionUtils.openServiceAssignmentSave(this, CommonHelper.firstRowToBundle(cursor), REQUEST_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
			listFragment.restartLoader();
	}

	/**
	 * An export that waited for the storage (8501) or notification (8502) permission runs again;
	 * only the notification may be refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 8502 || requestCode == 8501 && CommonHelper.isPermissionGranted(this, requestCode, grantResults))
			runExport(lastExport);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		date.putIntoBundle(outState);
	}

	@Override
	public void onDestroy() {
		typeSpinner.clear();
		super.onDestroy();
	}
}
