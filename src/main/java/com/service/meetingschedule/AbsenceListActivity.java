/*
 * Builds the list fragment with the saved group-by flag, passes the search text to its filter and
 * the group-by, export, import and share items to it, and reloads it when the edit screen returns
 * RESULT_OK. The group-by flag is the only value kept between visits.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import base.BaseListActivity;
import com.service.common.CommonHelper;
import app.export.FileExportUtils.ExportMode;

/**
 * Everybody's absences (StudentListFragment without a person), with search, grouping, export and
 * the importable export. A row opens in AbsenceDetailSave, and the button adds an absence.
 */
public class AbsenceListActivity extends BaseListActivity {

	/**
	 * Used for both the new and the edit screen, so either one's RESULT_OK reloads the list.
	 */
	private static final int REQUEST_ABSENCE = 540;

	private StudentListFragment listFragment;
	private boolean groupBy;

	/**
	 * A private store that holds only the "GroupBy" flag.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("Absences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		CommonHelper.setupScreenRes(this, R.layout.activity_listview, R.string.people_absences, false);

		// Grouping is off until the user turns it on once.
		groupBy = getPrefs().getBoolean("GroupBy", false);
		listFragment = new StudentListFragment();
		// Group -2 and option 0: every person's absences, sorted by name.
		listFragment.restoreState(-2L, 0, true, 0, groupBy);
		attachListFragment(listFragment);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setIcon(R.drawable.ic_action_add_b);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActionUtils.openAbsenceNew(AbsenceListActivity.this, REQUEST_ABSENCE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.absence_list, menu);
		setupSearch(menu, new SearchListener() {
			@Override
			public void onQueryChanged(String text) {
				listFragment.setFilterText(text);
			}
		});
		menu.findItem(R.id.people_group_by).setChecked(groupBy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		String title = getString(R.string.people_absences);
		if (id == R.id.people_group_by) {
			// A checkable menu item does not toggle itself, so the new state is derived from the
			// old one and set here.
			groupBy = !item.isChecked();
			item.setChecked(groupBy);
			// Saved so the next opening of the list starts with the same grouping.
			getPrefs().edit().putBoolean("GroupBy", groupBy).apply();
			listFragment.setGroupBy(groupBy);
		} else if (id == R.id.export_spreadsheet || id == R.id.menu_import_file)
			listFragment.runMenuAction(ExportMode.Export, id, title, null, title);
		else if (id == R.id.share_spreadsheet)
			listFragment.runMenuAction(ExportMode.Share, id, title, null, title);
		else
			return false;
		// Only the items handled above report true; any other id returned false before this line.
		return true;
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		// The row is read again by its id; when nothing is found no screen opens.
		Bundle absence = ActionUtils.loadAbsenceBundle(cursor.getLong(cursor.getColumnIndexOrThrow("_id")), this);
		if (absence != null)
			ActionUtils.openAbsenceSave(this, absence, REQUEST_ABSENCE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit leaves the list as it is.
		if (requestCode == REQUEST_ABSENCE && resultCode == RESULT_OK)
			listFragment.reloadData();
	}
}
