/*
 * Builds the congregation-tasks settings screen from two pieces: a popup menu that chooses whether
 * tasks are scheduled weekly or per meeting, stored in the default shared preferences, and a
 * category with one preference per task read from the schedule database plus a trailing
 * placeholder for adding a task. Each task preference's key is the "task_" prefix plus its row id,
 * which getTask parses back to find the matching Task in the list built for the screen. Clicking a
 * task opens a dialog whose fields are validated, copied into that Task and saved by insert or
 * update, while deletion goes through a confirmation dialog. The static getTasks lets other
 * callers read tasks, by default only enabled ones with at least one participant.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.common.widgets.EditTextNumber;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.util.ArrayList;
import java.util.List;

import util.ErrorReporter;
import util.StringUtils;

/**
 * Relies on PreferenceBase for findPreference, mContext, mActivity and saveSettings; both
 * constructors wire up the whole screen at once.
 */
public class CongregationTasksPreference extends PreferenceBase {
	public CongregationTasksPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public CongregationTasksPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Shows the stored schedule type as the summary, then on each click fills the simple menu and
	 * opens it; the menu item id is the schedule constant itself, so the item listener can store
	 * it directly.
	 */
	private void LoadPreferences() {
		final SimpleMenuPreference prefAttendantsSchedule = (SimpleMenuPreference) findPreference(KEY_prefAttendantsSchedule);
		setTasksScheduleSummary(prefAttendantsSchedule);
		prefAttendantsSchedule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final SimpleMenuPreference prefAttendantsSchedule = (SimpleMenuPreference) preference;
				Menu simpleMenu = prefAttendantsSchedule.getSimpleMenu();
				// Runs from schedule_Weekly (0) to schedule_Meeting (1), adding two items, each
				// titled by getTasksSchedule(int).
				for (int i = schedule_Weekly; i <= schedule_Meeting; i++) {
					simpleMenu.add(Menu.NONE, i, Menu.NONE, (getTasksSchedule(i)));
				}
				prefAttendantsSchedule.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int scheduleType = item.getItemId();
						setTasksScheduleSummary(prefAttendantsSchedule, scheduleType);
						// The summary is set from the chosen id first so the screen reflects it,
						// then the same id is saved under the preference key that
						// getTasksSchedule(Context) reads back.
						saveSettings(prefAttendantsSchedule.getKey(), scheduleType);
						return true;
					}
				});
				prefAttendantsSchedule.showSimpleMenu();
				return true;
			}
		});

		loadTaksPreferences();

	}

	/**
	 * Returns false when an exception occurs; the error is reported and the database helper is
	 * closed in every case.
	 */
	private boolean deleteTask(Task task) {
		boolean result = false;
		ScheduleDatabase scheduleDatabase = new ScheduleDatabase(mContext, false);
		try {
			scheduleDatabase.openDatabase();
			result = scheduleDatabase.deleteCongregationTask(task.id);
		} catch (Exception e) {
			ErrorReporter.reportError(e, mContext);
		} finally {
			scheduleDatabase.closeHelper();
		}
		return result;
	}

	private Task getTask(Preference preference, List<Task> tasks) {
		// Strips the "task_" prefix and parses the rest as the id, e.g. "task_42" gives 42 and the
		// placeholder's "task_0" gives 0, matching the new task whose id is 0.
		final long id = CommonHelper.parseLongOrZero(preference.getKey().substring(key_Task.length()));
		Task task = null;
		// Returns the first task with that id, or null when none matches, in which case the click
		// handler ignores the click.
		for (Task taskItem : tasks) {
			if (taskItem.id == id) {
				task = taskItem;
				break;
			}
		}
		return task;
	}

	public static List<Task> getTasks(Context context) {
		return getTasks(context, true);
	}

	/**
	 * Reads every row in cursor order and keeps all of them when onlyActive is false; on an
	 * exception the error is reported and the rows read so far are returned, with the cursor and
	 * helper closed in finally.
	 */
	public static List<Task> getTasks(Context context, boolean onlyActive) {
		List<Task> list = new ArrayList<>();
		ScheduleDatabase scheduleDatabase = new ScheduleDatabase(context, true);
		Cursor cursor = null;
		try {
			scheduleDatabase.openDatabase();
			cursor = scheduleDatabase.queryCongregationTasks();
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws when a column is missing, which lands in the catch
				// and yields an empty list.
				final int indexId = cursor.getColumnIndexOrThrow("_id");
				final int indexName = cursor.getColumnIndexOrThrow("Name");
				final int indexNumber = cursor.getColumnIndexOrThrow("Number");
				final int indexDisabled = cursor.getColumnIndexOrThrow("Disabled");
				final int indexParticipants = cursor.getColumnIndexOrThrow("Participants");
				final int indexElders = cursor.getColumnIndexOrThrow("Elders");
				// The "Assistants" column feeds the servants field.
				final int indexServants = cursor.getColumnIndexOrThrow("Assistants");
				final int indexBaptizedBrothers = cursor.getColumnIndexOrThrow("BaptizedBrothers");
				final int indexPublishersMale = cursor.getColumnIndexOrThrow("PublishersMale");
				final int indexBaptizedSisters = cursor.getColumnIndexOrThrow("BaptizedSisters");
				final int indexServiceGroups = cursor.getColumnIndexOrThrow("ServiceGroups");
				final int indexMidweek = cursor.getColumnIndexOrThrow("Midweek");
				final int indexWeekend = cursor.getColumnIndexOrThrow("Weekend");
				do {
					// Only enabled tasks with participants, unless all tasks are requested
					if (!onlyActive || (cursor.getInt(indexDisabled) == 0 && cursor.getInt(indexParticipants) > 0)) {
						final Task task = new Task();
						task.id = cursor.getLong(indexId);
						task.number = cursor.getInt(indexNumber);
						task.name = cursor.getString(indexName);
						// Flags are stored as integers and only exactly 1 reads as true, while the
						// filter above treats only 0 as enabled.
						task.disabled = cursor.getInt(indexDisabled) == 1;
						task.participants = cursor.getInt(indexParticipants);
						task.elders = cursor.getInt(indexElders) == 1;
						task.servants = cursor.getInt(indexServants) == 1;
						task.baptizedBrothers = cursor.getInt(indexBaptizedBrothers) == 1;
						task.publishersMale = cursor.getInt(indexPublishersMale) == 1;
						task.baptizedSisters = cursor.getInt(indexBaptizedSisters) == 1;
						task.serviceGroups = cursor.getInt(indexServiceGroups) == 1;
						task.midweek = cursor.getInt(indexMidweek) == 1;
						task.weekend = cursor.getInt(indexWeekend) == 1;
						list.add(task);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		} finally {
			if (cursor != null)
				cursor.close();
			scheduleDatabase.closeHelper();
		}
		return list;
	}

	/**
	 * Loads all tasks, disabled ones included, and appends an unsaved task with default values
	 * that serves as the "add" entry at the end of the list.
	 */
	private List<Task> getTasksPreference() {
		List<Task> tasks = getTasks(mContext, false);
		// Takes the number of the last row returned, e.g. 5 gives the placeholder number 6; with
		// no tasks the placeholder gets 1.
		final int lastNumber = tasks.isEmpty() ? 0 : tasks.get(tasks.size() - 1).number;
		{
			// Default values
			final Task task = new Task();
			// An id of 0 makes isNew true, so saveTask will insert this task rather than update
			// it.
			task.id = 0;
			task.number = lastNumber + 1;
			task.name = mContext.getString(R.string.title_task);
			task.disabled = false;
			task.participants = 1;
			task.elders = true;
			task.servants = true;
			task.baptizedBrothers = true;
			task.publishersMale = true;
			task.baptizedSisters = false;
			task.serviceGroups = false;
			task.midweek = true;
			task.weekend = true;
			tasks.add(task);
		}
		return tasks;
	}
	/**
	 * Plain holder for one task row; an id of 0 means it has not been stored yet.
	 */
	public static class Task {
		public long id;
		int number;
		public String name;
		public boolean disabled;
		public int participants;
		boolean elders;
		boolean servants;
		boolean baptizedBrothers;
		boolean publishersMale;
		boolean baptizedSisters;
		public boolean serviceGroups;
		public boolean midweek;
		public boolean weekend;

		public String getName() {
			return getName(number, name);
		}

		/**
		 * A number of 3 with name "N" gives "3. N"; a number of 0 or below returns the name alone.
		 */
		public static String getName(int number, String name) {
			if (number > 0)
				return String.valueOf(number) + ". " + name;
			return name;
		}

		public boolean isNew() {
			return id == 0;

		}
	}
	/**
	 * Builds a fresh task list and one click listener shared by every task preference; the
	 * listener works on the Task objects of this list, so a saved edit updates the same object the
	 * preference was built from.
	 */
	private void loadTaksPreferences() {
		final List<Task> tasks = getTasksPreference();
		final PreferenceCategory prefCategory = (PreferenceCategory)findPreference("prefTasksCatList");
		Preference.OnPreferenceClickListener taskClickListener = new Preference.OnPreferenceClickListener() {
			@SuppressWarnings("unused")
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final Task task = getTask(preference, tasks);
		        if (task == null)
		        	return false;
				final View view = CommonHelper.inflateLayout(mActivity, R.layout.dialogpref_task);
				StringUtils.setupSection(mActivity, view, R.id.sectionTasks, R.id.layoutTasks);

				final EditText txtName = (EditText)view.findViewById(R.id.txtName);
				final EditTextNumber txtNumber = (EditTextNumber)view.findViewById(R.id.txtNumber);
				final EditTextNumber txtParticipants = (EditTextNumber)view.findViewById(R.id.txtParticipants);
				final CheckBox chkDisabled = (CheckBox)view.findViewById(R.id.chkDisabled);
				final TextView ViewFor = (TextView)view.findViewById(R.id.caption_TaskFor);
				final CheckBox chkElders = (CheckBox)view.findViewById(R.id.chkElders);
				final CheckBox chkServants = (CheckBox)view.findViewById(R.id.chkServants);
				final CheckBox chkBaptizedBrothers = (CheckBox)view.findViewById(R.id.chkBaptizedBrothers);
				final CheckBox chkPublishersMale = (CheckBox)view.findViewById(R.id.chkPublishersMale);
				final CheckBox chkBaptizedSisters = (CheckBox)view.findViewById(R.id.chkBaptizedSisters);
				final CheckBox chkServiceGroups = (CheckBox)view.findViewById(R.id.chkServiceGroups);
				final View viewMeetings = view.findViewById(R.id.layoutMeetings);
				final TextView viewMeetingsCaption = (TextView)view.findViewById(R.id.caption_TaskDuring);
				final CheckBox chkMidweek = (CheckBox)view.findViewById(R.id.chkMidweek);
				final CheckBox chkWeekend = (CheckBox)view.findViewById(R.id.chkWeekend);

				// A new task opens with an empty name field and an unset number of 0 leaves the
				// number field empty, so the placeholder's default name and number are not carried
				// into the form.
				if (!task.isNew())
					txtName.setText(task.name);
		        if (task.number > 0)
		        	txtNumber.setValue(task.number);
				txtParticipants.setValue(task.participants);
				chkDisabled.setChecked(task.disabled);

				chkElders.setChecked(task.elders);
				chkServants.setChecked(task.servants);
				chkBaptizedBrothers.setChecked(task.baptizedBrothers);
				chkPublishersMale.setChecked(task.publishersMale);
				chkBaptizedSisters.setChecked(task.baptizedSisters);
				chkServiceGroups.setChecked(task.serviceGroups);

				// Individual role boxes and service groups exclude each other: checking any role
				// clears service groups, and checking service groups clears every role.
				CompoundButton.OnCheckedChangeListener sharedChangeListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							chkServiceGroups.setChecked(false);
					}
				};
				chkElders.setOnCheckedChangeListener(sharedChangeListener);
				chkServants.setOnCheckedChangeListener(sharedChangeListener);
				chkBaptizedBrothers.setOnCheckedChangeListener(sharedChangeListener);
				chkPublishersMale.setOnCheckedChangeListener(sharedChangeListener);
				chkBaptizedSisters.setOnCheckedChangeListener(sharedChangeListener);
				chkServiceGroups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							chkElders.setChecked(false);
							chkServants.setChecked(false);
							chkBaptizedBrothers.setChecked(false);
							chkPublishersMale.setChecked(false);
							chkBaptizedSisters.setChecked(false);
						}
					}
				});
				// With a weekly schedule the meeting checkboxes are hidden, but their values are
				// still loaded, validated and saved.
				if (isTasksScheduleWeekly(mActivity))
					viewMeetings.setVisibility(View.GONE);
				chkMidweek.setChecked(task.midweek);
				chkWeekend.setChecked(task.weekend);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(task.isNew() ? R.string.title_task : R.string.title_edit)
					.setView(view)
					.setCancelable(false)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			        		}
			        })
			        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                        // Noop.
			                }
			        });
				if (!task.isNew())
					builder.setNeutralButton(mActivity.getResources().getString(R.string.title_delete, ""), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		            });
				// The dialog must be shown before getButton is used, since its buttons are only
				// created then.
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// The neutral button's handler is replaced so the edit dialog stays open while the
				// confirmation is shown; it is dismissed only after the row is really deleted.
				if (!task.isNew())
					alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CommonHelper.showMessageDialog(mActivity, task.name, 
										StringUtils.joinStrings(mActivity, R.string.action_delete, R.string.msg_AreYouSure, R.string.msg_Task_WillBeDeleted),
										new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) {
		                                    	// On success only the preference is removed; the
		                                    	// Task stays in the captured list, but no preference
		                                    	// key points to it any longer.
		                                    	if (deleteTask(task)) {
		                	                		prefCategory.removePreference(preference);
				                	                alertDialog.dismiss();
		                                    	}
		                                    }
					                	});
							}
					});

				// Replacing the positive handler keeps the dialog open while validation fails, so
				// the user can correct the fields.
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
		           	{
	           	    @Override           
	           	    public void onClick(View v) {
	           	    	boolean isValid = CommonHelper.validateTextNotEmpty(txtName, mActivity, true);
	           	    	// The "&& isValid" keeps a failure from the name check from being
	           	    	// overwritten by a passing participants check.
	           	    	isValid = CommonHelper.validateTextNotEmpty(txtParticipants, mActivity, isValid) && isValid;
	           	    	ViewFor.setError(null);
	           	    	// At least one audience box must be checked, otherwise the "for" caption
	           	    	// shows an error.
	           	    	if (!chkElders.isChecked() && !chkServants.isChecked() && !chkBaptizedBrothers.isChecked() && !chkPublishersMale.isChecked() && !chkBaptizedSisters.isChecked() && !chkServiceGroups.isChecked())	{
	           	    		ViewFor.setError(mActivity.getString(R.string.msg_Field_Empty));
	           	    		isValid = false;
	           	    	}
	           	    	viewMeetingsCaption.setError(null);
	           	    	// At least one meeting must be chosen, even when the meeting section is
	           	    	// hidden.
	           	    	if (!chkMidweek.isChecked() && !chkWeekend.isChecked())	{
	           	    		viewMeetingsCaption.setError(mActivity.getString(R.string.msg_Field_Empty));
	           	    		isValid = false;
	           	    	}
	           	    	if (!isValid)	{
	           	    		return;
	           	    	}
	           	        // Values are copied into the shared Task only after validation passes; if
	           	        // saving then fails, the Task keeps the new values and the dialog stays
	           	        // open.
	           	        task.name = txtName.getText().toString();
	           	        task.number = txtNumber.getInt();
	           	        task.participants = txtParticipants.getInt();
	           	        task.disabled = chkDisabled.isChecked();

	           	        task.elders = chkElders.isChecked();
	           	        task.servants = chkServants.isChecked();
	           	        task.baptizedBrothers = chkBaptizedBrothers.isChecked();
	           	        task.publishersMale = chkPublishersMale.isChecked();
	           	        task.baptizedSisters = chkBaptizedSisters.isChecked();
          	        	task.serviceGroups = chkServiceGroups.isChecked();

	           	        task.midweek = chkMidweek.isChecked();
	           	        task.weekend = chkWeekend.isChecked();
	           	        // Captured before saving because saveTask writes the new id into the task
	           	        // on insert, which makes isNew false afterwards.
	           	        final boolean wasNew = task.isNew();
	           	        if (saveTask(task)) {
	           	        	if (wasNew) {
	           	        		// After an insert the whole category is rebuilt, so the new task
	           	        		// gets a key with its real id and a fresh placeholder is appended;
	           	        		// an update just refreshes the one preference.
	           	        		prefCategory.removeAll();
	           	        		loadTaksPreferences();
	           	        	}
	           	        	else
	           	        		setPreferenceTask(preference, task);
	                        alertDialog.dismiss();
	           	        }
	           	    }
	           	});
		        // Returning false leaves the click unhandled as far as the preference framework is
		        // concerned; the dialog was already opened here.
		        return false;
			}
		};
		for (Task task : tasks) {
			Preference preference = new Preference(mContext);
			// The key ties the preference back to its task through getTask.
			preference.setKey(key_Task + task.id);
	        setPreferenceTask(preference, task);
			prefCategory.addPreference(preference);
			preference.setOnPreferenceClickListener(taskClickListener);
		}
	}

	/**
	 * Inserts a new task and writes the returned row id back into it, with -1 treated as failure,
	 * or updates an existing task by id; any exception is reported and gives false.
	 */
	private boolean saveTask(Task task) {
		ScheduleDatabase scheduleDatabase = new ScheduleDatabase(mContext, false);
		try {
			scheduleDatabase.openDatabase();
			ContentValues values = scheduleDatabase.buildCongregationValues(task.name, task.number, task.participants,
				task.disabled, task.elders, task.servants, task.baptizedBrothers, task.publishersMale, task.baptizedSisters,
				task.serviceGroups, task.midweek, task.weekend);
			if (task.isNew()) {
				final long newId = scheduleDatabase.insertCongregationTask(values);
				if (newId != -1) {
					task.id = newId;
					return true;
				}
			}
			else if (scheduleDatabase.updateTask(task.id, values))
				return true;
		} catch (Exception e) {
			ErrorReporter.reportError(e, mContext);
		} finally {
			scheduleDatabase.closeHelper();
		}
		return false;
	}

	/**
	 * A disabled task shows only the disabled title and the placeholder shows the add prompt;
	 * otherwise the summary lists participants, the audiences, and a meeting line when it applies.
	 */
	private void setPreferenceTask(Preference preference, Task task) {
		preference.setTitle(task.getName());
		if (task.disabled)	{
			preference.setSummary(mContext.getString(R.string.title_Disabled));
		}
		else {
			if (task.isNew())
				preference.setSummary(mContext.getString(R.string.title_task_add));
			else {
				// Add participants to the summary
				StringBuilder summary = new StringBuilder();
				// The participants line is omitted when the count is 0 or below.
				if (task.participants > 0)	{
					summary.append(StringUtils.formatString(mContext, R.string.title_Participants, String.valueOf(task.participants)));
					summary.append("\n");
				}
				// Add who participate where to the summary
				summary.append(mContext.getString(R.string.caption_TaskFor));
				summary.append(" ");
				StringBuilder summaryTaskFor = new StringBuilder();
				if (task.elders) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForElders));
				if (task.servants) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForServants));
				if (task.baptizedBrothers) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForBaptizedBrothers));
				if (task.publishersMale) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForPublishersMale));
				if (task.baptizedSisters) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForBaptizedSisters));
				if (task.serviceGroups) summaryTaskFor.append(", ").append(mContext.getString(R.string.caption_TaskForServiceGroups));
				// Each audience is prefixed with ", ", so substring(2) drops the leading
				// separator, e.g. ", A, B" becomes "A, B".
				summary.append(summaryTaskFor.substring(2));
				// The meeting line appears only for per-meeting scheduling and when exactly one of
				// midweek or weekend is set; with both set there is nothing to single out.
				if (!isTasksScheduleWeekly(mContext) && task.midweek != task.weekend) {
					// Add where the tasks should be performed
					summary.append("\n");
					if (task.midweek) summary.append(mContext.getString(R.string.caption_TaskDuringMidweek));
					if (task.weekend) summary.append(mContext.getString(R.string.caption_TaskDuringWeekend));
				}
				preference.setSummary(summary);
			}
		}
	}

	public static boolean isTasksScheduleWeekly(Context context) {
		return getTasksSchedule(context) == schedule_Weekly;
	}
	private static int getTasksSchedule(Context context) {
		// Falls back to weekly when no schedule has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_prefAttendantsSchedule, schedule_Weekly);
	}
	private void setTasksScheduleSummary(SimpleMenuPreference prefTasksSchedule) {
		setTasksScheduleSummary(prefTasksSchedule, getTasksSchedule(mContext));
	}
	private void setTasksScheduleSummary(SimpleMenuPreference prefTasksSchedule, int scheduleType) {
		prefTasksSchedule.setSummary(getTasksSchedule(scheduleType));
	}
	/**
	 * Any value other than schedule_Meeting gets the weekly title.
	 */
	private String getTasksSchedule(int scheduleType) {
		if (scheduleType == schedule_Meeting)
			return mContext.getString(R.string.title_ScheduleMeeting);
		return mContext.getString(R.string.title_ScheduleWeekly);
	}

	/**
	 * Prefix of every task preference key, followed by the task id.
	 */
	private final String key_Task = "task_";

	private static final String KEY_prefAttendantsSchedule = "prefAttendantsSchedule";
	private static final String KEY_prefAttendantsStage = "prefAttendantsStage";
	private static final String KEY_prefAttendantsSoundVideo = "prefAttendantsSoundVideo";
	private static final String KEY_prefAttendantsMicrophones = "prefAttendantsMicrophones";
	private static final String KEY_prefAttendantsReception = "prefAttendantsReception";
	private static final String KEY_prefAttendantsVideoconference = "prefAttendantsVideoconference";
	private static final String KEY_prefAttendantsHall = "prefAttendantsHall";
	/**
	 * These values are both the menu item ids and the values stored in shared preferences, so they
	 * must stay consecutive for the menu loop.
	 */
	private static final int schedule_Weekly = 0;
	private static final int schedule_Meeting = 1;

}
