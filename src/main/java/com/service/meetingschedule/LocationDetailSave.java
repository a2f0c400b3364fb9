package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.placepicker.EditTextPlace;

import util.ErrorReporter;

/**
 * The edit screen of one location: name, type (idGroup 1 field-service meetings, 2 public
 * witnessing), address and map area, disabled and notes. Opened with the location's row, or with
 * no "_id" (and an optional "idGroup") for a new one. Returns RESULT_OK with "_id", "idGroup" and
 * "Name".
 */
public class LocationDetailSave extends AppCompatActivity {

	private Bundle extras;
	/**
	 * Location id, or -1 for a new one.
	 */
	private long locationId = -1L;
	private boolean isNew;
	private EditText nameInput;
	private RadioButton meetingType;
	private RadioButton witnessingType;
	private EditTextPlace placeInput;
	private CheckBox disabledCheck;
	private EditText notesInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.initActivity(this, R.string.location);
		setContentView(R.layout.location_detail_save);

		extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		nameInput = (EditText) findViewById(R.id.name);
		meetingType = (RadioButton) findViewById(R.id.type_meeting);
		witnessingType = (RadioButton) findViewById(R.id.type_witnessing);
		placeInput = (EditTextPlace) findViewById(R.id.place);
		disabledCheck = (CheckBox) findViewById(R.id.check_disabled);
		notesInput = (EditText) findViewById(R.id.notes);

		if (extras.containsKey("_id"))
			locationId = extras.getLong("_id");
		isNew = locationId == -1;

		// After recreation the views restore their own state; only the map area is kept here.
		if (savedInstanceState == null) {
			nameInput.setText(extras.getString("Name"));
			meetingType.setChecked(extras.getLong("idGroup") == 1);
			witnessingType.setChecked(extras.getLong("idGroup") == 2);
			placeInput.setText(extras);
			disabledCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Disabled")));
			notesInput.setText(extras.getString("Notes"));
		} else
			placeInput.restoreBounds(savedInstanceState);

		if (isNew)
			getSupportActionBar().setTitle(R.string.location_new);
		else
			getSupportActionBar().setTitle(getString(R.string.edit_item, getString(R.string.location)));
	}

	/**
	 * 0 while no type is chosen.
	 */
	private long getGroupId() {
		return witnessingType.isChecked() ? 2 : meetingType.isChecked() ? 1 : 0;
	}

	private boolean validateInputs() {
		boolean valid = CommonHelper.validateRequired(nameInput, this, true);
		// Both are checked so each shows its own error.
		return CommonHelper.validateRadioChecked(this, valid, meetingType, witnessingType) && valid;
	}

	/**
	 * Every failure, including a failed check, ends in ErrorReporter.showError.
	 */
	private boolean saveLocation() {
		ScheduleDatabase data = new ScheduleDatabase(this, false);
		try {
			if (validateInputs()) {
				data.open();
				ContentValues values = data.buildPlaceValues(nameInput.getText().toString().trim(), getGroupId(),
						placeInput, CommonHelper.getCheckedValue(disabledCheck), notesInput.getText().toString());
				if (isNew) {
					locationId = data.addLocation(values);
					if (locationId != -1)
						return true;
				} else if (data.updateLocation(locationId, values))
					return true;
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex, this);
		} finally {
			data.closeHelper();
		}
		ErrorReporter.showError(this);
		return false;
	}

	public boolean hasChanges() {
		return CommonHelper.isTextChanged(nameInput, "Name", extras)
				|| getGroupId() != extras.getLong("idGroup")
				|| placeInput.hasSavedState(extras)
				|| CommonHelper.isCheckChanged(disabledCheck, "Disabled", extras)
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
				if (saveLocation()) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("_id", locationId);
					returnIntent.putExtra("idGroup", getGroupId());
					returnIntent.putExtra("Name", nameInput.getText().toString().trim());
					setResult(RESULT_OK, returnIntent);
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
	 * 627 is the map picker started by the place field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 627)
			placeInput.onActivityResult(resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		placeInput.saveState(outState);
	}
}
