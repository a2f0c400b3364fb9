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
import com.service.common.CommonHelper.GroupItem;
import app.db.AccountSpinner;
import app.export.FileExportUtils.ExportMode;
import util.ErrorReporter;

/**
 * The speakers (SpeakerListFragment), filtered by congregation in the action bar and sorted by
 * name or under their congregations. The extras are the fragment's own state keys: "idTalk" lists
 * the speakers of a talk; "SelectOption" (a SpeakerType ordinal) lists those for a talk, the
 * symposium speakers, or the local speakers visiting elsewhere on the date of the extras, with
 * "idStudent" and "StudentName". "ForSelection" returns the clicked row; "ForMultiSelection"
 * returns the checked ids as "ListIds" and echoes "IdParent" (the speakers of a congregation,
 * TalkGroupList).
 */
public class SpeakerListActivity extends BaseListActivity implements CommonHelper.Refreshable {

	/**
	 * Every speaker, the speakers for a talk, the symposium speakers, the local speakers who visit
	 * other congregations. Stored by ordinal.
	 */
	public enum SpeakerType {none, speaker, symposium, visiting}

	private static final int SORT_NAME = 2, SORT_CONGREGATION = 5;
	private static final int SORT_GROUP = 1;
	private static final int REQUEST_DETAIL = 1;
	private static final int MENU_EDIT = 10, MENU_DELETE = 11;
	/** The speakers of all other congregations, and the last spinner entry, which manages them. */
	private static final long OTHER_CONGREGATIONS = -5L, MANAGE_CONGREGATIONS = -3L;
	/** The speakers' filter of ScheduleDatabase: the ones approved for public talks. */
	private static final int APPROVED = 0;
	/** The filter of the speakers who have invitations. */
	private static final int INVITATIONS = 4;

	private SpeakerListFragment listFragment;
	private AccountSpinner congregationSpinner;
	private SpeakerType selectOption;
	private long congregationId;
	private int sortId;
	private int filterId = APPROVED;
	private int exportId;
	private ExportMode exportMode;

	/**
	 * Congregation header rows come with the congregation sort and never in a talk's speakers.
	 */
	public static boolean isGrouped(int menuSort, long talkId) {
		return menuSort == SORT_CONGREGATION && talkId == 0;
	}

	/**
	 * The query adds header rows only when it names the congregations as well (withNames).
	 */
	public static boolean isGrouped(int menuSort, long talkId, boolean withNames) {
		return withNames && isGrouped(menuSort, talkId);
	}

	private static String getOrderBy(int sortId) {
		return sortId == SORT_CONGREGATION ? "Congregation, GroupSort, FullName" : "FullName";
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("SpeakersList", Context.MODE_PRIVATE);
	}

	/**
	 * All (-2), the local congregation (0), the other congregations, each of them, then the entry
	 * that manages them.
	 */
	private void loadCongregations() {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		try {
			db.open();
			congregationSpinner.show(getString(R.string.talks_speakers), db.buildGroupItems("congregation", true, R.string.localCongregation,
					new GroupItem(OTHER_CONGREGATIONS, getString(R.string.interCong))), congregationSpinner.getSelectedId());
			congregationId = congregationSpinner.getSelectedId();
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
		} finally {
			db.closeHelper();
		}
	}

	private boolean deleteSpeaker(long id) {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			return db.deleteStudent(id);
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * The items of the Share menu are twins of the Export items: the fragment reads the same kind
	 * of list for both.
	 */
	private void runExport() {
		listFragment.runExport(exportMode, exportId, getString(R.string.talks_speakers), congregationSpinner.getExportFilter(), null);
	}

	@Override
	public void refresh() {
		loadCongregations();
		listFragment.updateFilter(getOrderBy(sortId), sortId, "", congregationId, filterId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.setupScreenRes(this, R.layout.activity_listview, R.string.talks_speakers, false);

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		selectOption = SpeakerType.values()[extras.getInt("SelectOption")];
		sortId = getPrefs().getInt("IdMenuSort", SORT_NAME);
		congregationSpinner = new AccountSpinner(this, "Speakers");
		loadCongregations();
		congregationSpinner.setOnSelectionListener(new AccountSpinner.AccountSelectionListener() {
			@Override
			public void onAccountSelected(int position, long id, boolean quiet) {
				if (id == MANAGE_CONGREGATIONS) {
					congregationSpinner.selectGroup(congregationId, true);
					TalkGroupList.showCongregations(SpeakerListActivity.this);
				} else if (id != congregationId) {
					congregationId = id;
					listFragment.updateFilter(getOrderBy(sortId), sortId, "", id, filterId);
				}
			}
		});

		listFragment = new SpeakerListFragment();
		listFragment.loadArguments(extras);
		listFragment.setTalkArgs(getOrderBy(sortId), sortId, "", congregationId, APPROVED, false, false, selectOption);
		attachListFragment(listFragment);

		setupFab(listFragment, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new speaker starts in the congregation shown; -5 leaves it open.
				ActionUtils.openSpeakerDetailForType(SpeakerListActivity.this, selectOption,
						congregationId >= 0 ? congregationId : OTHER_CONGREGATIONS, REQUEST_DETAIL);
			}
		});
	}

	/**
	 * The list view exists from here on: a picker of several speakers checks its rows.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (multiSelection)
			listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.speaker_list, menu);
		initSearchMenu(menu, new SearchCallback() {
			@Override
			public void onSearch(String text) {
				listFragment.setFilterText(text);
			}
		});

		Menu sortMenu = menu.findItem(R.id.speakers_sort).getSubMenu();
		sortMenu.add(SORT_GROUP, SORT_NAME, 0, R.string.name);
		sortMenu.add(SORT_GROUP, SORT_CONGREGATION, 1, R.string.talks_congregation);
		sortMenu.setGroupCheckable(SORT_GROUP, true, true);
		sortMenu.findItem(sortId).setChecked(true);
		menu.findItem(R.id.speakers_invitations).setChecked(filterId == INVITATIONS);

		boolean picker = forSelection || multiSelection;
		menu.findItem(R.id.speakers_export).setVisible(!picker);
		menu.findItem(R.id.speakers_share).setVisible(!picker);
		menu.findItem(R.id.speakers_select_all).setVisible(multiSelection);
		menu.findItem(R.id.speakers_clear_selection).setVisible(multiSelection);
		menu.findItem(R.id.speakers_cancel).setVisible(picker);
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
			listFragment.updateFilter(getOrderBy(sortId), sortId, "", congregationId, filterId);
		} else if (id == R.id.speakers_invitations) {
			filterId = filterId == INVITATIONS ? APPROVED : INVITATIONS;
			item.setChecked(filterId == INVITATIONS);
			listFragment.updateFilter(getOrderBy(sortId), sortId, "", congregationId, filterId);
		} else if (item.getGroupId() == R.id.speakers_export_group || item.getGroupId() == R.id.speakers_share_group) {
			exportMode = item.getGroupId() == R.id.speakers_share_group ? ExportMode.Share : ExportMode.Export;
			exportId = id;
			runExport();
		} else if (id == R.id.speakers_select_all)
			listFragment.selectAll();
		else if (id == R.id.speakers_clear_selection)
			listFragment.clearSelection();
		else if (id == R.id.speakers_cancel) {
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
			runExport();
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean checked) {
		if (!pickRow(cursor))
			ActionUtils.openSpeakerDetail(this, currentItem.getLong("_id"), currentItem.getString("FullName"),
					currentItem.getInt("Favorite"), REQUEST_DETAIL);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (multiSelection)
			return;
		currentItem = ActionUtils.loadSpeakerFromMenu(menuInfo, this);
		if (currentItem != null) {
			menu.setHeaderTitle(currentItem.getString("FullName"));
			menu.add(0, MENU_EDIT, 0, R.string.talks_edit);
			menu.add(0, MENU_DELETE, 1, R.string.action_delete);
		}
	}

	/**
	 * openSpeakerSave opens the speaker's row in SpeakerDetailSave.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			ActionUtils.openSpeakerSave(this, currentItem, REQUEST_DETAIL);
			return true;
		case MENU_DELETE:
			CommonHelper.showConfirmDialog(this, getString(R.string.deleteItem, currentItem.getString("FullName")), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteSpeaker(currentItem.getLong("_id")))
						listFragment.reloadList();
				}
			});
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The speaker screens may have changed speakers; the congregation list's pick of speakers is
	 * linked here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == TalkGroupList.REQUEST_CONGREGATION_SPEAKERS)
			ActionUtils.handleSelectionResult(requestCode, resultCode, data, this);
		refresh();
	}
}
