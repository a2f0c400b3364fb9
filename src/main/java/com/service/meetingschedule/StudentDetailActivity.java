/*
 * Shows one person's assignment history, availability periods and absences as three tabs, and lets
 * the menu edit, favourite, export or delete the person. The extras give the id, name and
 * favourite mark, and saved state overrides the name and mark after recreation. The field page
 * follows the visible tab, so the add button, row clicks and exports act on that tab.
 * StudentDetailTabs builds each tab's fragment when first needed and keeps it for reloads and
 * exports. Each change sets RESULT_OK, and the result intent is rewritten at once, so the caller
 * gets the current id and name however the screen closes.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;

import app.export.FileExportUtils.ExportMode;
import lists.CheckableListFragment;
import pager.TabPagerAdapter;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Read-only screen of one person ("_id", "FullName", "Favorite") with three tabs: the assignment
 * history, the availability periods and the absences. The menu edits the person in
 * StudentDetailSaveActivity, marks the favourite, exports the tab shown and deletes the person;
 * the button adds an assignment, a period or an absence. The result carries "_id" and "FullName" and is
 * RESULT_OK once anything changed.
 */
public class StudentDetailActivity extends AppCompatActivity implements CheckableListFragment.Callbacks {

	/**
	 * REQUEST_EDIT is the person's editor and REQUEST_ITEM any editor opened from a tab;
	 * onActivityResult reloads different things for each.
	 */
	private static final int REQUEST_EDIT = 530, REQUEST_ITEM = 531;

	private long studentId;
	private String fullName;
	private boolean favorite;
	/**
	 * Kept in saved state as "ResultOk", so a change made before a rotation is still reported
	 * after it.
	 */
	private int resultCode = RESULT_CANCELED;
	private FloatingActionButton fab;
	private StudentDetailTabs tabs;
	private int page = StudentDetailTabs.PAGE_HISTORY;

	/**
	 * The result is set again each time, so the intent always carries the latest name, e.g. after
	 * a rename.
	 */
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra("_id", studentId);
		data.putExtra("FullName", fullName);
		setResult(resultCode, data);
	}

	private void setChanged() {
		resultCode = RESULT_OK;
		returnResult();
	}

	private void deleteStudent() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			// The screen closes only when the delete succeeds; a false return leaves it open with
			// no message.
			if (db.deleteStudent(studentId)) {
				// The deleted favourite's shortcut is gone; the next favourite takes its slot.
				db.trimShortcuts();
				setChanged();
				finish();
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
	}

	private void toggleFavorite(MenuItem item) {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			// The field flips only after the database accepts the new value, so the icon below
			// shows the stored mark even after a failure or an exception.
			if (db.setStudentFavorite(studentId, CommonHelper.toInt(!favorite))) {
				favorite = !favorite;
				setChanged();
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
		item.setIcon(favorite ? R.drawable.ic_action_favorite : R.drawable.ic_action_not_favorite);
	}

	private void showPage(int page) {
		this.page = page;
	}

	/**
	 * Any page other than the history and availability tabs is treated as the absences tab.
	 */
	private void addItem() {
		if (page == StudentDetailTabs.PAGE_HISTORY)
			ActionUtils.openAssignmentForStudent(this, studentId, fullName, REQUEST_ITEM);
		else if (page == StudentDetailTabs.PAGE_AVAILABILITY)
			ActionUtils.openPublisherScheduleForPublisher(this, studentId, fullName, REQUEST_ITEM);
		else {
			// The absence editor gets a new row holding only the person, under the same
			// "idPublisher" key the absences tab filters by.
			Bundle absence = new Bundle();
			absence.putLong("idPublisher", studentId);
			absence.putString("FullName", fullName);
			ActionUtils.openAbsenceSave(this, absence, REQUEST_ITEM);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are required; without them getLong throws a NullPointerException.
		Bundle extras = getIntent().getExtras();
		studentId = extras.getLong("_id");
		fullName = extras.getString("FullName");
		favorite = CommonHelper.isOne(extras.getInt("Favorite"));
		// The name and favourite mark may have changed in this session, so the saved values win
		// over the extras.
		if (savedInstanceState != null) {
			favorite = savedInstanceState.getBoolean("Favorite");
			fullName = savedInstanceState.getString("FullName");
			resultCode = savedInstanceState.getInt("ResultOk");
		}
		// Publishes the result before anything else, so leaving at once still returns the id and
		// name.
		returnResult();

		CommonHelper.setupScreen(this, R.layout.student_pager, fullName, true);
		// Runs after setupScreen has set the layout and title, since it writes the action bar's
		// subtitle.
		showTasks();
		fab = (FloatingActionButton) findViewById(R.id.fab_button);
		fab.setIcon(R.drawable.ic_action_add_b);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addItem();
			}
		});

		// Tabs are added in page order, so each page constant equals its tab position.
		tabs = new StudentDetailTabs(this, (ViewPager) findViewById(R.id.pager), studentId);
		tabs.addTab(R.string.hint_assignments, StudentDetailTabs.PAGE_HISTORY);
		tabs.addTab(R.string.people_availability, StudentDetailTabs.PAGE_AVAILABILITY);
		tabs.addTab(R.string.people_absences, StudentDetailTabs.PAGE_ABSENCES);
		tabs.setOnTabChangeListener(new TabPagerAdapter.OnTabChangeListener() {
			@Override
			public void onTabChanged(int visibleIndex, int page, boolean visible, boolean isSliding) {
				showPage(page);
			}
		});
		showPage(StudentDetailTabs.PAGE_HISTORY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Favorite", favorite);
		outState.putString("FullName", fullName);
		outState.putInt("ResultOk", resultCode);
	}

	/**
	 * The congregation tasks the person takes part in, each with its frequency, under the name.
	 */
	private void showTasks() {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getParticipantTaskFrequencies(studentId);
			String tasks = "";
			// A row ("Sound", 50) adds "Sound 50%" to the string; with no rows the subtitle is
			// empty.
			while (cursor.moveToNext())
				tasks = StringUtils.join(tasks, cursor.getString(0) + " " + cursor.getInt(1) + "%");
			getSupportActionBar().setSubtitle(tasks);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.student_detail, menu);
		menu.findItem(R.id.people_favorite).setIcon(favorite ? R.drawable.ic_action_favorite : R.drawable.ic_action_not_favorite);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (id == R.id.people_favorite)
			toggleFavorite(item);
		else if (id == R.id.people_edit) {
			// The editor gets a fresh row from the database, not the extras; if the row can't be
			// loaded, nothing opens.
			Bundle student = ActionUtils.loadStudentBundle(studentId, this);
			if (student != null)
				ActionUtils.openStudentSave(this, student, REQUEST_EDIT);
		} else if (id == R.id.export_spreadsheet)
			tabs.export(page, ExportMode.Export, fullName);
		else if (id == R.id.share_spreadsheet)
			tabs.export(page, ExportMode.Share, fullName);
		else if (id == R.id.people_delete)
			CommonHelper.showConfirmDialog(this, getString(R.string.people_delete_confirm, fullName),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteStudent();
						}
					});
		else
			return false;
		return true;
	}

	/**
	 * A row of a tab opens in its editor.
	 */
	@Override
	public void onRowClick(Cursor cursor, View view, int position, boolean checked) {
		// The page decides both which table the id is loaded from and which editor opens; the
		// history tab is the fallback.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		Bundle row = page == StudentDetailTabs.PAGE_AVAILABILITY ? ActionUtils.loadPublisherBundle(id, this)
				: page == StudentDetailTabs.PAGE_ABSENCES ? ActionUtils.loadAbsenceBundle(id, this) : ActionUtils.loadAssignmentBundle(id, this);
		// A row that can't be loaded, e.g. one deleted meanwhile, is ignored.
		if (row == null)
			return;
		if (page == StudentDetailTabs.PAGE_HISTORY)
			ActionUtils.openAssignmentSave(this, row, REQUEST_ITEM);
		else if (page == StudentDetailTabs.PAGE_AVAILABILITY)
			ActionUtils.openPublisherScheduleSave(this, row, REQUEST_ITEM);
		else
			ActionUtils.openAbsenceSave(this, row, REQUEST_ITEM);
	}

	/**
	 * Tab rows offer no context menu here.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor leaves everything as it was.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQUEST_ITEM)
			tabs.refresh();
		else if (requestCode == REQUEST_EDIT && data != null && data.hasExtra("FullName")) {
			fullName = data.getStringExtra("FullName");
			getSupportActionBar().setTitle(fullName);
			showTasks();
			tabs.refresh();
		}
		// Any OK result from a child editor counts as a change for the caller.
		setChanged();
	}

	/**
	 * The tabs of the person screen. Each fragment keeps the person's id in its saved state.
	 */
	public static class StudentDetailTabs extends TabPagerAdapter {
		/**
		 * Page numbers also index the tabs and pick the fragment in createFragment.
		 */
		static final int PAGE_HISTORY = 0, PAGE_AVAILABILITY = 1, PAGE_ABSENCES = 2;

		private final long studentId;
		/**
		 * Set by createFragment or, after recreation, by restoreFragment; each stays null until
		 * its tab is built, which refresh and export allow for.
		 */
		private ScheduleFragment2 historyFragment;
		private ScheduleFragment availabilityFragment;
		private StudentListFragment absencesFragment;

		public StudentDetailTabs(AppCompatActivity activity, ViewPager pager, long studentId) {
			super(activity, pager);
			this.studentId = studentId;
		}

		@Override
		public Fragment createFragment(int page) {
			switch (page) {
				case PAGE_HISTORY:
					historyFragment = new ScheduleFragment2();
					historyFragment.setQuery(studentId, 0L, null, false);
					return historyFragment;
				case PAGE_AVAILABILITY:
					// The filter text is also the loader's first sort term, so it must not be null.
					availabilityFragment = new ScheduleFragment();
					availabilityFragment.setState(studentId, 0L, "");
					return availabilityFragment;
				default:
					Bundle absences = new Bundle();
					absences.putLong("idPublisher", studentId);
					absencesFragment = new StudentListFragment();
					absencesFragment.restoreState(absences);
					return absencesFragment;
			}
		}

		@Override
		public void restoreFragment(Fragment fragment, int page) {
			switch (page) {
				case PAGE_HISTORY:
					historyFragment = (ScheduleFragment2) fragment;
					break;
				case PAGE_AVAILABILITY:
					availabilityFragment = (ScheduleFragment) fragment;
					break;
				default:
					absencesFragment = (StudentListFragment) fragment;
					break;
			}
		}

		/**
		 * Reloads the tabs already built.
		 */
		public void refresh() {
			// Fragments not attached to the activity are skipped, since restarting their loaders
			// needs a host.
			if (historyFragment != null && historyFragment.isAdded())
				historyFragment.restartLoader();
			if (availabilityFragment != null && availabilityFragment.isAdded())
				availabilityFragment.restartLoader();
			if (absencesFragment != null && absencesFragment.isAdded())
				absencesFragment.reloadData();
		}

		/**
		 * Exports only the visible page, and only if its fragment exists; an unbuilt tab makes the
		 * menu item do nothing.
		 */
		public void export(int page, ExportMode mode, String caption) {
			if (page == PAGE_HISTORY && historyFragment != null)
				historyFragment.startReport(mode, null);
			else if (page == PAGE_AVAILABILITY && availabilityFragment != null)
				availabilityFragment.shareInBackground(mode, caption);
			else if (page == PAGE_ABSENCES && absencesFragment != null)
				absencesFragment.runMenuAction(mode, R.id.export_spreadsheet, caption, null, caption);
		}
	}
}
