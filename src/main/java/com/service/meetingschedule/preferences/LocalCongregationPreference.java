/*
 * Controller of the local congregation settings screen. The congregation name shows its value as
 * summary and reports changes to backup, and hall changes also report to backup. The service
 * groups entry opens a list dialog that reads the groups from ScheduleDatabase and writes each
 * insert, rename and delete through its own short-lived connection. Picking publishers for a group
 * starts StudentListActivity, whose result arrives in onActivityResult. The static getters let
 * other code read the name and hall count from the default shared preferences.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.ActionUtils;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;
import com.service.meetingschedule.StudentListActivity;

import util.ErrorReporter;

// preference -> Local congregation
public class LocalCongregationPreference extends PreferenceBase {
	private static final String KEY_prefCongregationName = "prefCongregationName";
	private static final String KEY_prefHalls = "prefHalls";
	/**
	 * The publishers picked for a service group come back under this code.
	 */
	private static final int REQUEST_SERVICE_GROUP_PUBLISHERS = 1016;

	public LocalCongregationPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LocalCongregationPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Run from both constructors once the base class holds the screen; the screen's XML must
	 * contain prefServiceGroups, or the click listener cannot be attached.
	 */
	private void LoadPreferences() {
		PredefinedTextsPreference.prepareTextPreferences(this, KEY_prefCongregationName);
		addBackupChangeListener(KEY_prefHalls);
		findPreference("prefServiceGroups").setOnPreferenceClickListener(preference -> {
			OpenListGroupsService(mActivity);
			// Returning true marks the click as handled.
			return true;
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result of the publisher pick is passed on; a cancelled pick or any other
		// request code does nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SERVICE_GROUP_PUBLISHERS)
			ActionUtils.handleSelectionResult(requestCode, resultCode, data, mActivity);
	}

	public static String getCongregationName(Context context) {
		// Gives an empty string when no name has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefCongregationName, "");
	}

	/**
	 * The auxiliary classes besides the main hall: 0, 1 or 2.
	 */
	public static int getHalls(Context context) {
		// The value is stored as a string with "0" as its default and parsed with 0 as the
		// fallback.
		return CommonHelper.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_prefHalls, "0"), 0);
	}

	public static void UpdateServiceGroup(Activity activity, long id, String name) {
		ScheduleDatabase db = new ScheduleDatabase(activity, false);
		// A failure is shown to the user instead of being thrown, and the helper is closed either
		// way.
		try {
			db.open();
			db.updateServiceGroup(id, name);
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * The service groups: a row opens the group dialog that renames or deletes it, the neutral
	 * button adds one. The dialog's search button picks the group's publishers; the host hands
	 * them to ActionUtils.handleSelectionResult, or, for a group not yet saved, they wait in
	 * ActionUtils.pendingListIds for its insert.
	 */
	public static void OpenListGroupsService(final Activity activity) {
		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		try {
			db.open();
			Cursor cursor = db.getAllServiceGroups();
			// Read now: the dialog shows the rows after the database is closed.
			cursor.getCount();
			// The callbacks run later from the dialog, so each opens its own database instead of
			// using db, which the finally block closes once the dialog is up.
			CommonHelper.showCursorDialogWithNeutral(cursor, R.string.serviceGroups, R.string.newGroup, activity,
					new CommonHelper.GroupSearchListener() {
						@Override
						public long onNewGroup(String name, View view) {
							ScheduleDatabase database = new ScheduleDatabase(activity, false);
							try {
								database.open();
								// Returns the id the insert produced. An exception is not caught
								// here; only the database is closed before it propagates.
								return ActionUtils.insertServiceGroup(name, database);
							} finally {
								database.closeHelper();
							}
						}

						@Override
						public boolean onEditGroup(long id, String name, View view) {
							UpdateServiceGroup(activity, id, name);
							// Always reports success, because UpdateServiceGroup shows its own
							// errors instead of returning them.
							return true;
						}

						@Override
						public boolean onDeleteGroup(long id) {
							ScheduleDatabase database = new ScheduleDatabase(activity, false);
							try {
								database.open();
								// The dialog receives the result of the delete as it comes.
								return database.deleteServiceGroup(id);
							} finally {
								database.closeHelper();
							}
						}

						@Override
						public void onCancel() {
						}

						@Override
						public void onSearchClick(long id) {
							// Opens the student list in multi-selection mode to pick publishers,
							// with IdParent naming the group they are for.
							Intent intent = new Intent(activity, StudentListActivity.class);
							intent.putExtra("ForMultiSelection", true);
							intent.putExtra("SelectToPublisher", true);
							intent.putExtra("IdParent", id);
							// The result comes back under REQUEST_SERVICE_GROUP_PUBLISHERS, the
							// only code onActivityResult acts on.
							activity.startActivityForResult(intent, REQUEST_SERVICE_GROUP_PUBLISHERS);
						}
					});
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		} finally {
			db.closeHelper();
		}
	}
}
