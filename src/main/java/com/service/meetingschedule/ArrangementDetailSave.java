/*
 * State lives in three places: the extras hold the row as loaded and are the base of hasChanges,
 * the fields locationId, groupId and selection hold what is not a plain view value, and the views
 * hold the rest. onCreate reads the fields from the saved state or the extras, fills the views
 * only on first creation, then wires the location input and both pickers. Saving validates, builds
 * the row with buildScheduleValues, inserts or updates it and then writes groups and conductors
 * with saveArrangement. Each database use opens its own ScheduleDatabase and closes it before
 * returning.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import java.util.Arrays;
import java.util.List;

import app.db.BaseListAdapter;
import util.ErrorReporter;
import util.StringUtils;

/**
 * The edit screen of one recurring field-service arrangement. Its location's type (idGroup)
 * decides the form as in ServiceAssignmentDetailSave: 1, a field-service meeting, keeps groups and
 * conductors; 2, public witnessing, keeps an end hour, shifts, publishers per shift and the roles
 * a shift needs. Both keep a weekday, a week frequency ("Option", R.array.weekFrecuency), a start
 * hour, a period and notes. Opened with the arrangement's row, or without "_id" (and with the
 * list's location type as "idGroup") for a new one; returns RESULT_OK with "_id". Request codes:
 * 1 location, 2 conductors.
 */
public class ArrangementDetailSave extends AppCompatActivity {

	/**
	 * The groups and conductors of one arrangement, as ScheduleDatabase.saveArrangement writes
	 * them. Read from the "GroupList..." and "ConductorList..." keys of a row or a saved state; a
	 * row carries no "...IdsPrev", so its ids count as unchanged.
	 */
	public static class SelectionState {
		/**
		 * The service groups chosen with showGroupPicker.
		 */
		public ActionUtils.SelectionState groupSelection;
		/**
		 * The conductors chosen in StudentListActivity (request 2).
		 */
		public ActionUtils.SelectionState conductorSelection;

		public SelectionState(Bundle bundle) {
			groupSelection = read(bundle, "GroupList");
			conductorSelection = read(bundle, "ConductorList");
		}

		private static ActionUtils.SelectionState read(Bundle bundle, String prefix) {
			ActionUtils.SelectionState selection = new ActionUtils.SelectionState(bundle, prefix);
			if (!bundle.containsKey(prefix + "IdsPrev"))
				selection.idsPrev = selection.ids;
			return selection;
		}

		/**
		 * Written under the same prefixes the constructor reads, so a saved state reads back the
		 * same way as a row.
		 */
		void saveTo(Bundle outState) {
			groupSelection.saveToBundle(outState, "GroupList");
			conductorSelection.saveToBundle(outState, "ConductorList");
		}
	}

	public interface GroupSelectionCallback {
		void onGroupSelected(ActionUtils.SelectionState selection);
	}

	/**
	 * A multiple-choice list of the service groups with those of ids (comma list) checked; OK
	 * hands the checked ones, ids and "; " names, to the callback.
	 */
	public static void showGroupPicker(Activity activity, String ids, final GroupSelectionCallback callback) {
		// The groups come as one comma list of ids and one "; " list of names in the same order,
		// so index i of both is the same group.
		final ActionUtils.SelectionState groups = ActionUtils.readSelectionFromCursor(getServiceGroups(activity));
		// An empty list gives no items; splitting "" would give one empty id.
		final String[] groupIds = StringUtils.isEmpty(groups.ids) ? new String[0] : groups.ids.split(",");
		// Null ids become "", which matches no group: with groups "1,2,3" and ids "2,7", checked
		// is false, true, false.
		List<String> selected = Arrays.asList(StringUtils.nullToEmpty(ids).split(","));
		final boolean[] checked = new boolean[groupIds.length];
		for (int i = 0; i < groupIds.length; i++)
			checked[i] = selected.contains(groupIds[i]);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.select_groups)
				.setIcon(CommonHelper.getDialogIcon(activity))
				.setMultiChoiceItems(StringUtils.isEmpty(groups.names) ? new String[0] : groups.names.split("; "), checked,
						(dialog, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The lists are rebuilt in the cursor's order, not the click order:
						// checking groups 3 and then 1 of "1,2,3" gives ids "1,3".
						ActionUtils.SelectionState selection = new ActionUtils.SelectionState();
						selection.ids = "";
						selection.names = "";
						String[] names = groups.names.split("; ");
						for (int i = 0; i < groupIds.length; i++)
							if (checked[i]) {
								selection.ids = StringUtils.joinWith(selection.ids, ",", groupIds[i]);
								selection.names = StringUtils.joinWith(selection.names, "; ", names[i]);
							}
						// Cancel has no listener, so the callback and the selection stay
						// untouched.
						callback.onGroupSelected(selection);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static Cursor getServiceGroups(Context context) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			Cursor cursor = db.getServiceGroups();
			// getCount makes the cursor run its query before the helper is closed in finally.
			cursor.getCount();
			return cursor;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * The count a spinner over R.array.spinner_count shows (its position plus one).
	 */
	public static int getSpinnerValue(Spinner spinner) {
		// Position 0 is a count of 1.
		return spinner.getSelectedItemPosition() + 1;
	}

	/**
	 * The publishers per shift: a new record starts with the count last saved by
	 * savePublishers, an existing one has its own "publishers".
	 */
	public static int getPublishersCount(Activity activity, boolean isNew, Bundle args) {
		// 1 when nothing is stored.
		return isNew ? getPrefs(activity).getInt("publishers", 1) : args.getInt("publishers", 1);
	}

	/**
	 * Called only when a new record is saved, so the remembered count is the last one used for a
	 * new arrangement.
	 */
	public static void savePublishers(Activity activity, Spinner spinner) {
		getPrefs(activity).edit().putInt("publishers", getSpinnerValue(spinner)).apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("Arrangements", Context.MODE_PRIVATE);
	}

	private Bundle extras;
	/**
	 * Stays -1 without "_id" in the extras, which marks a new arrangement.
	 */
	private long arrangementId = -1L;
	private boolean isNew;
	/**
	 * 0 means no location is chosen.
	 */
	private long locationId;
	/**
	 * The chosen location's type: 0 none, 1 meeting, 2 public witnessing.
	 */
	private long groupId;
	private SelectionState selection;
	private EditTextAutoComplete locationInput;
	private Spinner daySpinner;
	private Spinner frequencySpinner;
	private EditTextHour startInput;
	private EditTextHour endInput;
	private View endLabel;
	private Spinner shiftsSpinner;
	private Spinner publishersSpinner;
	private CheckBox transportCheck;
	private CheckBox pioneerCheck;
	private CheckBox elderCheck;
	private CheckBox servantCheck;
	private CheckBox baptizedCheck;
	private Button groupsButton;
	private Button conductorsButton;
	private EditTextDate iniDate;
	private EditTextDate endDate;
	private EditText notesInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.initActivity(this, R.string.ministry_assistant);
		setContentView(R.layout.arrangement_detail_save);
		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		locationInput = (EditTextAutoComplete) findViewById(R.id.location);
		daySpinner = (Spinner) findViewById(R.id.day_of_week);
		frequencySpinner = (Spinner) findViewById(R.id.frequency);
		startInput = (EditTextHour) findViewById(R.id.hour_start);
		endInput = (EditTextHour) findViewById(R.id.hour_end);
		endLabel = findViewById(R.id.hour_end_label);
		shiftsSpinner = (Spinner) findViewById(R.id.shifts);
		publishersSpinner = (Spinner) findViewById(R.id.publishers);
		transportCheck = (CheckBox) findViewById(R.id.transport);
		pioneerCheck = (CheckBox) findViewById(R.id.pioneer);
		elderCheck = (CheckBox) findViewById(R.id.elder);
		servantCheck = (CheckBox) findViewById(R.id.servant);
		baptizedCheck = (CheckBox) findViewById(R.id.baptized);
		groupsButton = (Button) findViewById(R.id.group_member);
		conductorsButton = (Button) findViewById(R.id.conductors);
		iniDate = (EditTextDate) findViewById(R.id.date_ini);
		endDate = (EditTextDate) findViewById(R.id.date_end);
		notesInput = (EditText) findViewById(R.id.notes);

		// The spinner position is the weekday index 0 to 6 that is stored as "DayOfWeek".
		String[] weekdays = new String[7];
		for (int i = 0; i < weekdays.length; i++)
			weekdays[i] = DateUtils.getWeekdayName(this, i);
		ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, weekdays);
		dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(dayAdapter);
		frequencySpinner.setAdapter(CommonHelper.createArrayAdapter(this, R.array.weekFrecuency));
		shiftsSpinner.setAdapter(CommonHelper.createArrayAdapter(this, R.array.spinner_count));
		publishersSpinner.setAdapter(CommonHelper.createArrayAdapter(this, R.array.spinner_count));

		if (extras.containsKey("_id"))
			arrangementId = extras.getLong("_id");
		isNew = arrangementId == -1;
		// The saved state wins over the extras for the location, its type and the selections, so a
		// pick made before rotation is kept.
		Bundle state = savedInstanceState != null ? savedInstanceState : extras;
		selection = new SelectionState(state);
		locationId = state.getLong("idLocation");
		// Runs on every creation so the rows of the location type are shown before the user sees
		// the form.
		setGroup(state.getLong("idGroup"));
		// After recreation the views restore their own state.
		if (savedInstanceState == null) {
			locationInput.setText(extras.getString("LocationName"));
			CommonHelper.setSpinnerSelection(daySpinner, extras.getInt("DayOfWeek"));
			CommonHelper.setSpinnerSelection(frequencySpinner, extras.getInt("Option"));
			startInput.setText(extras.getString("HourStart"));
			endInput.setText(extras.getString("HourEnd"));
			// Counts are stored from 1 and positions start at 0: 3 shifts select position 2.
			CommonHelper.setSpinnerSelection(shiftsSpinner, extras.getInt("shifts", 1) - 1);
			CommonHelper.setSpinnerSelection(publishersSpinner, getPublishersCount(this, isNew, extras) - 1);
			transportCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Transport")));
			pioneerCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Pioneer")));
			elderCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Elder")));
			servantCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Servant")));
			baptizedCheck.setChecked(CommonHelper.toBoolean(extras.getInt("BaptizedBrother")));
			// The dates are read with the same prefixes onSaveInstanceState uses.
			iniDate.restoreStateWithPrefix(extras, "Ini");
			endDate.restoreStateWithPrefix(extras, "End");
			notesInput.setText(extras.getString("Notes"));
		}
		// Runs on both paths, since the button texts come from the selection and not from view
		// state.
		updateSelectionTexts();
		setupLocationInput();
		groupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroupPicker(ArrangementDetailSave.this, selection.groupSelection.ids, new GroupSelectionCallback() {
					@Override
					public void onGroupSelected(ActionUtils.SelectionState picked) {
						// Only ids and names are copied, so the idsPrev loaded with the
						// arrangement stay the base of hasChanges.
						selection.groupSelection.ids = picked.ids;
						selection.groupSelection.names = picked.names;
						updateSelectionTexts();
					}
				});
			}
		});
		conductorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Option -220: the brothers who conduct field-service meetings.
				Intent intent = new Intent(ArrangementDetailSave.this, StudentListActivity.class);
				intent.putExtra("SelectToPublisher", true);
				intent.putExtra("ForMultiSelection", true);
				intent.putExtra("IdItem", -220);
				startActivityForResult(intent, 2);
			}
		});
		if (isNew)
			getSupportActionBar().setTitle(R.string.new_schedule_arranged);
		else
			getSupportActionBar().setTitle(getString(R.string.edit_action_custom, getString(R.string.ministry_assistant)));
	}

	/**
	 * Shows the rows of the location type: 1 field-service meeting, 2 public witnessing, 0 none
	 * chosen yet.
	 */
	private void setGroup(long groupId) {
		this.groupId = groupId;
		// Type 0 hides both sets of rows.
		findViewById(R.id.meeting_rows).setVisibility(groupId == 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.witnessing_rows).setVisibility(groupId == 2 ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the end hour's space in the row.
		endLabel.setVisibility(groupId == 2 ? View.VISIBLE : View.INVISIBLE);
		endInput.setVisibility(groupId == 2 ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateSelectionTexts() {
		groupsButton.setText(StringUtils.isEmpty(selection.groupSelection.names)
				? getString(R.string.select_groups) : selection.groupSelection.names);
		conductorsButton.setText(StringUtils.isEmpty(selection.conductorSelection.names)
				? getString(R.string.arrangement_select_conductors) : selection.conductorSelection.names);
	}

	private void applyLocation(long id, long idGroup) {
		// The location and its type always change together so the form matches the chosen
		// location.
		locationId = id;
		setGroup(idGroup);
	}

	/**
	 * As in ServiceAssignmentDetailSave: suggestions and typed names set the location and its
	 * type, the search button picks one from the list, a long press opens it or a new one.
	 */
	private void setupLocationInput() {
		locationInput.setHint(R.string.location);
		BaseListAdapter adapter = LocationListFragment.createLocationsAdapter(this);
		adapter.setNameFormatter(new BaseListAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor c) {
				// Choosing a suggestion sets the location and its type before its name is shown.
				applyLocation(c.getLong(c.getColumnIndexOrThrow("_id")), c.getLong(c.getColumnIndexOrThrow("idGroup")));
				return c.getString(c.getColumnIndexOrThrow("Name"));
			}
		});
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Cleared text resets to no location and hides the type's rows.
				if (constraint == null) {
					applyLocation(0, 0);
					return null;
				}
				// Each query opens its own database, and getCount runs it before the helper
				// closes.
				ScheduleDatabase db = new ScheduleDatabase(ArrangementDetailSave.this, true);
				try {
					db.open();
					Cursor cursor = LocationListFragment.searchLocations(db, constraint);
					cursor.getCount();
					return cursor;
				} finally {
					db.closeHelper();
				}
			}
		});
		locationInput.setAdapter(adapter);
		// A typed name counts as valid only when a location with that name is found, which also
		// sets the location and its type.
		locationInput.setValidator(new AutoCompleteTextView.Validator() {
			@Override
			public boolean isValid(CharSequence text) {
				ScheduleDatabase db = new ScheduleDatabase(ArrangementDetailSave.this, true);
				Cursor c = null;
				try {
					db.open();
					c = db.getLocationByName(text.toString());
					if (c != null && c.moveToFirst())
						applyLocation(c.getLong(c.getColumnIndexOrThrow("_id")), c.getLong(c.getColumnIndexOrThrow("idGroup")));
					else
						applyLocation(0, 0);
				} finally {
					if (c != null)
						c.close();
					db.closeHelper();
				}
				return locationId != 0L;
			}

			@Override
			public CharSequence fixText(CharSequence invalidText) {
				// An invalid name clears the location and its type.
				applyLocation(0, 0);
				return null;
			}
		});
		locationInput.setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ArrangementDetailSave.this, LocationListActivity.class);
				intent.putExtra("ForSelection", true);
				startActivityForResult(intent, 1);
			}
		});
		locationInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Without a location a new one of the current type is opened; otherwise the chosen
				// one opens; both come back as request 1.
				if (locationId == 0)
					ActionUtils.openLocationForGroup(ArrangementDetailSave.this, groupId, 1);
				else
					ActionUtils.openLocationDetail(ArrangementDetailSave.this, locationId, locationInput.getText().toString(), 1);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without data change nothing.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == 1) {
			// The list returns the location's id, type and name, so the form switches to that
			// type.
			applyLocation(data.getLongExtra("_id", 0), data.getLongExtra("idGroup", 0));
			locationInput.setText(data.getStringExtra("Name"));
		} else if (requestCode == 2) {
			// A null result keeps the current conductors.
			ActionUtils.SelectionState picked = ActionUtils.parseSelection(this, data.getStringExtra("ListIds"));
			if (picked != null) {
				// The ids loaded with the arrangement stay the base of hasChanges.
				picked.idsPrev = selection.conductorSelection.idsPrev;
				selection.conductorSelection = picked;
				updateSelectionTexts();
			}
		}
	}

	/**
	 * Without a location the save is refused with the field's own error. A public-witnessing
	 * arrangement also needs an end hour after its start.
	 */
	private boolean validateInputs() {
		// Runs the validator on typed text, so locationId matches the text before the required
		// check.
		locationInput.validateIfEdited();
		boolean valid = locationInput.validateRowIdRequired(true, locationId);
		// Each validate runs before "&& valid", so every field shows its error.
		valid = startInput.validate(valid, true) && valid;
		if (groupId == 2) {
			valid = endInput.validate(valid, true) && valid;
			// The hour texts are compared as strings: start "09:00" with end "08:30" gives a
			// negative result and an equal end gives 0, so both are refused.
			if (valid && endInput.getText().toString().compareTo(startInput.getText().toString()) <= 0) {
				endInput.setError(getString(R.string.hour_end_invalid));
				endInput.requestFocus();
				valid = false;
			}
		}
		return valid;
	}

	private boolean saveArrangement() {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			// Day and frequency are stored as spinner positions and the counts as values;
			// "Disabled" is carried over from the extras, 0 for a new arrangement.
			ContentValues values = db.buildScheduleValues(locationId, groupId, daySpinner.getSelectedItemPosition(),
					frequencySpinner.getSelectedItemPosition(), startInput.getText().toString(), endInput.getText().toString(),
					getSpinnerValue(shiftsSpinner), getSpinnerValue(publishersSpinner),
					CommonHelper.getCheckedValue(transportCheck), CommonHelper.getCheckedValue(pioneerCheck),
					CommonHelper.getCheckedValue(elderCheck), CommonHelper.getCheckedValue(servantCheck),
					CommonHelper.getCheckedValue(baptizedCheck), iniDate.getDate(), endDate.getDate(),
					extras.getInt("Disabled"), notesInput.getText().toString());
			if (isNew) {
				// The count is remembered before the insert, so the next new arrangement starts
				// with it.
				savePublishers(this, publishersSpinner);
				arrangementId = db.insertArrangement(values);
				if (arrangementId == -1) {
					ErrorReporter.showGenericError(this);
					return false;
				}
			} else if (!db.updateArrangement(arrangementId, values)) {
				ErrorReporter.showGenericError(this);
				return false;
			}
			// Groups and conductors are written only once the row has an id, for both insert and
			// update.
			db.saveArrangement(arrangementId, selection);
			return true;
		} catch (Exception e) {
			// The error is reported and shown, and the screen stays open.
			ErrorReporter.reportError(e, this);
			ErrorReporter.showGenericError(this);
			return false;
		} finally {
			// Closed on every path, including after a failed insert or update.
			db.closeHelper();
		}
	}

	private boolean hasChanges() {
		// Each value is compared with the extras; a new arrangement's extras hold only defaults,
		// so any entered value counts as a change.
		return locationId != extras.getLong("idLocation")
				|| daySpinner.getSelectedItemPosition() != extras.getInt("DayOfWeek")
				|| frequencySpinner.getSelectedItemPosition() != extras.getInt("Option")
				|| CommonHelper.isTextChanged(startInput, "HourStart", extras)
				|| CommonHelper.isTextChanged(endInput, "HourEnd", extras)
				|| getSpinnerValue(shiftsSpinner) != extras.getInt("shifts", 1)
				|| getSpinnerValue(publishersSpinner) != getPublishersCount(this, isNew, extras)
				|| CommonHelper.isCheckChanged(transportCheck, "Transport", extras)
				|| CommonHelper.isCheckChanged(pioneerCheck, "Pioneer", extras)
				|| CommonHelper.isCheckChanged(elderCheck, "Elder", extras)
				|| CommonHelper.isCheckChanged(servantCheck, "Servant", extras)
				|| CommonHelper.isCheckChanged(baptizedCheck, "BaptizedBrother", extras)
				|| CommonHelper.isDateChangedIn(iniDate, "Ini", extras)
				|| CommonHelper.isDateChangedIn(endDate, "End", extras)
				|| selection.groupSelection.hasChanges()
				|| selection.conductorSelection.hasChanges()
				|| CommonHelper.isTextChanged(notesInput, "Notes", extras);
	}

	/**
	 * Returns false while the discard dialog is shown.
	 */
	private boolean confirmExit() {
		return CommonHelper.confirmExit(this, hasChanges(), R.string.message_discard_changes, R.string.yes, R.string.no, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return confirmExit();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (super.onOptionsItemSelected(menuItem))
			return true;
		switch (menuItem.getItemId()) {
			case R.id.action_save_close:
				// Invalid input shows a generic error besides the field errors; a failed save
				// keeps the screen open after its own error.
				if (!validateInputs())
					ErrorReporter.showGenericError(this);
				else if (saveArrangement()) {
					// The caller gets the id of the new or updated row.
					setResult(RESULT_OK, new Intent().putExtra("_id", arrangementId));
					finish();
				}
				return true;
			case 2131296471:
				confirmExit();
				return true;
		}
		return false;
	}

	/**
	 * Both date fields hold the same inner view id, so their dates are kept under their own keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The location and its type are not view state, so they are saved here.
		outState.putLong("idLocation", locationId);
		outState.putLong("idGroup", groupId);
		selection.saveTo(outState);
		iniDate.saveStateWithPrefix(outState, "Ini");
		endDate.saveStateWithPrefix(outState, "End");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored after super, so each date's own keys replace what the shared inner id restored.
		iniDate.restoreStateWithPrefix(savedInstanceState, "Ini");
		endDate.restoreStateWithPrefix(savedInstanceState, "End");
	}
}
