package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.service.common.CommonHelper;

import util.ErrorReporter;

/**
 * The lists of talk subjects and of congregations (GeneralPreference.OpenListPublicTalkSubject and
 * OpenListCongregation). A row opens the group dialog that renames or deletes it, the neutral
 * button adds one. The dialog's search button picks the talks of the subject (request 1015) or the
 * speakers of the congregation (1025) in a checkable list; the host activity hands that answer to
 * ActionUtils.handleSelectionResult, which links them and opens the list again. For a group not
 * yet saved the picked ids wait in ActionUtils.pendingListIds for its insert.
 */
public class TalkGroupList implements CommonHelper.GroupSearchListener {

	public static final int REQUEST_SUBJECT_TALKS = 1015;
	public static final int REQUEST_CONGREGATION_SPEAKERS = 1025;

	private final Activity activity;
	private final boolean congregations;

	private TalkGroupList(Activity activity, boolean congregations) {
		this.activity = activity;
		this.congregations = congregations;
	}

	public static void showSubjects(Activity activity) {
		Cursor cursor = queryGroups(activity, false);
		if (cursor != null)
			CommonHelper.showCursorDialogWithNeutral(cursor, R.string.talks_subjects, R.string.newCategory,
					activity, new TalkGroupList(activity, false));
	}

	public static void showCongregations(final Activity activity) {
		final Cursor cursor = queryGroups(activity, true);
		if (cursor == null)
			return;
		new AlertDialog.Builder(activity).setTitle(R.string.talks_congregations)
				.setAdapter(CommonHelper.createCursorAdapter(activity, cursor), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						showCongregation(activity, CommonHelper.firstRowToBundle(cursor), new TalkGroupList(activity, true));
					}
				})
				.setNeutralButton(R.string.add_congregation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCongregation(activity, new Bundle(), new TalkGroupList(activity, true));
					}
				})
				.setNegativeButton(R.string.close, null).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cursor.close();
					}
				});
	}

	/**
	 * The group dialog of one congregation row; a row without "_id" adds a congregation.
	 */
	public static void showCongregation(Activity activity, Bundle row, CommonHelper.GroupCreateListener listener) {
		View view = CommonHelper.inflateLayout(activity, R.layout.congregation_dialog);
		((CheckBox) view.findViewById(R.id.id_7f0900ab)).setChecked(row.getInt("Favorite") == 1);
		((EditText) view.findViewById(R.id.id_7f090221)).setText(row.getString("Coordinator"));
		((EditText) view.findViewById(R.id.id_7f090220)).setText(row.getString("Contact"));
		CommonHelper.showGroupDialog(row.getString("Name"), row.getLong("_id", -2L), activity,
				R.string.talks_congregation, R.string.add_congregation, view, listener);
	}

	/**
	 * The rows are read before the database closes; null after an error.
	 */
	private static Cursor queryGroups(Activity activity, boolean congregations) {
		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		try {
			db.open();
			Cursor cursor = congregations ? db.queryWithAllOption("congregation", ",Favorite,Coordinator,Contact", "")
					: db.queryAllItems("publictalks_subjects");
			cursor.getCount();
			return cursor;
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
			return null;
		} finally {
			db.closeHelper();
		}
	}

	@Override
	public long onNewGroup(String name, View view) {
		ScheduleDatabase db = new ScheduleDatabase(activity, false);
		try {
			db.open();
			return congregations ? ActionUtils.insertCongregation(name, view, db) : ActionUtils.insertPublicTalkSubject(name, db);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
			return -1L;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * hasPublicTalkSubject renames the subject.
	 */
	@Override
	public boolean onEditGroup(long id, String name, View view) {
		ScheduleDatabase db = new ScheduleDatabase(activity, false);
		try {
			db.open();
			return congregations ? db.updateCongregation(id, name, view) : db.hasPublicTalkSubject(id, name);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * hasCongregation deletes the congregation.
	 */
	@Override
	public boolean onDeleteGroup(long id) {
		ScheduleDatabase db = new ScheduleDatabase(activity, false);
		try {
			db.open();
			return congregations ? db.hasCongregation(id) : db.deletePublicTalkSubject(id);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onSearchClick(long id) {
		Intent intent = new Intent(activity, congregations ? SpeakerListActivity.class : PublicTalkListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra("IdParent", id);
		activity.startActivityForResult(intent, congregations ? REQUEST_CONGREGATION_SPEAKERS : REQUEST_SUBJECT_TALKS);
	}
}
