package com.service.meetingschedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import base.BaseListActivity;
import com.service.common.CommonHelper;
import app.db.AccountSpinner;
import app.export.FileExportUtils.ExportMode;
import util.ErrorReporter;

/**
 * The public talks (PublicTalkListFragment), filtered by subject in the action bar and sorted by
 * number, by title or under their subjects. A talk opens in PublicTalkDetailActivity.
 * "ForSelection" returns the clicked row; "ForMultiSelection" returns the checked ids as "ListIds"
 * and echoes "IdParent" (the talks of a subject, TalkGroupList).
 */
public class PublicTalkListActivity extends BaseListActivity implements CommonHelper.Refreshable {

	/** Sort ids as PublicTalkListFragment takes them; 5 gives one section per talk number. */
	private static final int SORT_NUMBER = 5, SORT_TITLE = 6, SORT_SUBJECT = 7;
	private static final int SORT_GROUP = 1;
	private static final int REQUEST_DETAIL = 1;
	private static final int MENU_EDIT = 10, MENU_DELETE = 11;
	/** The last entry of the subject spinner (BaseDatabase.buildGroupItems) manages the subjects. */
	private static final long MANAGE_SUBJECTS = -3L;

	private PublicTalkListFragment listFragment;
	private AccountSpinner subjectSpinner;
	private long subjectId;
	private int sortId;
	private int exportId;

	/**
	 * Header rows of the subjects come only with the subject sort and never in one speaker's talks.
	 */
	public static boolean isGroupedView(int sortIndex, long studentId) {
		return sortIndex == SORT_SUBJECT && studentId == 0;
	}

	/**
	 * The subject order puts each header row (GroupSort 0) before the talks of its subject.
	 */
	private static String getOrderBy(int sortId) {
		switch (sortId) {
		case SORT_TITLE:
			return "Title, Number";
		case SORT_SUBJECT:
			return "idGroup, GroupSort, Number";
		default:
			return "Number";
		}
	}

	private static String getSectionColumn(int sortId) {
		return sortId == SORT_TITLE ? "Title" : sortId == SORT_NUMBER ? "Number" : null;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("publictalks", Context.MODE_PRIVATE);
	}

	/**
	 * All (-2), no subject (0), each subject, then the entry that manages them.
	 */
	private void loadSubjects() {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		try {
			db.open();
			subjectSpinner.show(getString(R.string.PublicTalks), db.buildGroupItems("publictalks_subjects", true, R.string.no_group), subjectSpinner.getSelectedId());
			subjectId = subjectSpinner.getSelectedId();
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
		} finally {
			db.closeHelper();
		}
	}

	private boolean deleteTalk(long id) {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.deletePublicTalk(id);
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	private void runExport(int menuId) {
		ExportMode mode = menuId == R.id.talks_share_list || menuId == R.id.talks_share_importable ? ExportMode.Share : ExportMode.Export;
		if (menuId == R.id.talks_export_importable || menuId == R.id.talks_share_importable)
			listFragment.startImport(mode, subjectSpinner.getExportFilter());
		else
			listFragment.startLoading(mode, subjectSpinner.getExportFilter(), null);
	}

	/**
	 * Reads the subjects again, as the subject list may have changed them.
	 */
	@Override
	public void refresh() {
		loadSubjects();
		listFragment.setFilterId(subjectId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.setupScreenRes(this, R.layout.activity_listview, R.string.PublicTalks, false);

		sortId = getPrefs().getInt("IdMenuSort", SORT_NUMBER);
		subjectSpinner = new AccountSpinner(this, "PublicTalks");
		loadSubjects();
		subjectSpinner.setOnSelectionListener(new AccountSpinner.AccountSelectionListener() {
			@Override
			public void onAccountSelected(int position, long id, boolean quiet) {
				if (id == MANAGE_SUBJECTS) {
					subjectSpinner.selectGroup(subjectId, true);
					TalkGroupList.showSubjects(PublicTalkListActivity.this);
				} else if (id != subjectId) {
					subjectId = id;
					listFragment.setFilterId(id);
				}
			}
		});

		// Pickers are offered the talks in use only (PublicTalkListFragment's availability).
		listFragment = new PublicTalkListFragment();
		listFragment.setAvailabilityArgs(getOrderBy(sortId), sortId, getSectionColumn(sortId), subjectId, false, !forSelection);
		attachListFragment(listFragment);

		setupFab(listFragment, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActionUtils.openPublicTalkForGroup(PublicTalkListActivity.this, subjectSpinner.getSelectedGroup().getSafeId(), REQUEST_DETAIL);
			}
		});
	}

	/**
	 * The list view exists from here on: a picker of several talks checks its rows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (multiSelection)
			listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.public_talk_list, menu);
		initSearchMenu(menu, new SearchCallback() {
			@Override
			public void onSearch(String text) {
				listFragment.setSearchQuery(text);
			}
		});

		Menu sortMenu = menu.findItem(R.id.talks_sort).getSubMenu();
		sortMenu.add(SORT_GROUP, SORT_NUMBER, 0, R.string.item_number);
		sortMenu.add(SORT_GROUP, SORT_TITLE, 1, R.string.lesson);
		sortMenu.add(SORT_GROUP, SORT_SUBJECT, 2, R.string.subject);
		sortMenu.setGroupCheckable(SORT_GROUP, true, true);
		sortMenu.findItem(sortId).setChecked(true);

		boolean picker = forSelection || multiSelection;
		menu.findItem(R.id.talks_export).setVisible(!picker);
		menu.findItem(R.id.talks_share).setVisible(!picker);
		menu.findItem(R.id.talks_select_all).setVisible(multiSelection);
		menu.findItem(R.id.talks_clear_selection).setVisible(multiSelection);
		menu.findItem(R.id.talks_cancel).setVisible(picker);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (item.getGroupId() == SORT_GROUP) {
			sortId = id;
			item.setChecked(true);
			getPrefs().edit().putInt("IdMenuSort", sortId).apply();
			listFragment.updateFilter(getOrderBy(sortId), sortId, getSectionColumn(sortId), subjectId);
		} else if (id == R.id.talks_export_list || id == R.id.talks_export_importable
				|| id == R.id.talks_share_list || id == R.id.talks_share_importable) {
			exportId = id;
			runExport(id);
		} else if (id == R.id.talks_select_all)
			listFragment.selectAll();
		else if (id == R.id.talks_clear_selection)
			listFragment.clearSelection();
		else if (id == R.id.talks_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else
			return false;
		return true;
	}

	/**
	 * An export waits for the export folder's permission (8501) or for the notification's (8502,
	 * which goes on either way).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 8502 || requestCode == 8501 && CommonHelper.isPermissionGranted(this, requestCode, grantResults))
			runExport(exportId);
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		if (!pickRow(cursor))
			ActionUtils.openPublicTalkDetail(this, currentItem.getLong("_id"), currentItem.getInt("Number"),
					currentItem.getString("Title"), REQUEST_DETAIL);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (multiSelection)
			return;
		currentItem = ActionUtils.loadPublicTalkFromMenu(menuInfo, this);
		if (currentItem != null) {
			menu.setHeaderTitle(currentItem.getString("Title"));
			menu.add(0, MENU_EDIT, 0, R.string.talks_edit);
			menu.add(0, MENU_DELETE, 1, R.string.action_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			ActionUtils.openPublicTalkSave(this, currentItem, REQUEST_DETAIL);
			return true;
		case MENU_DELETE:
			CommonHelper.showConfirmDialog(this, getString(R.string.deleteItem, currentItem.getString("Title")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteTalk(currentItem.getLong("_id")))
						listFragment.refreshList();
				}
			});
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The talk screens may have changed talks; the subject list's pick of talks is linked here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == TalkGroupList.REQUEST_SUBJECT_TALKS)
			ActionUtils.handleSelectionResult(requestCode, resultCode, data, this);
		refresh();
	}
}
