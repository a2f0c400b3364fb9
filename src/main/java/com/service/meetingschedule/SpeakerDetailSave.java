package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import app.db.CursorListAdapter;
import util.ErrorReporter;

/**
 * Adds or edits a speaker. A speaker's row (with "_id") is edited; without it "Visiting" or
 * "Symposium" (1) and "idCongregation" preset the new speaker. The talks are typed as their
 * numbers ("ListTalks"). Answers RESULT_OK with the speaker's "_id".
 */
public class SpeakerDetailSave extends AppCompatActivity implements CommonHelper.GroupCreateListener {

	/** The congregation spinner's "Other" row (BaseDatabase.queryGroups) adds a congregation. */
	private static final long NEW_CONGREGATION = -2L;

	private Bundle extras;
	private long speakerId;
	private long congregationId;
	private EditText firstName, lastName, talks, phone, email, notes;
	private Spinner congregationSpinner, ratingSpinner;
	private CheckBox elder, servant, pioneer, approved, visiting, symposium, disabled;
	private CursorListAdapter congregationAdapter;

	/**
	 * One star per point of a rating from 1 to 10.
	 */
	public static String getRatingText(int rating) {
		return new String(new char[rating]).replace('\0', '\u2605');
	}

	/**
	 * None (the local congregation, 0), the congregations, then "Other"; the one of congregationId
	 * is selected.
	 */
	private void loadCongregations() {
		ScheduleDatabase db = new ScheduleDatabase(this, true);
		try {
			db.open();
			Cursor cursor = db.queryGroupsWithNone("congregation");
			congregationAdapter.changeCursor(cursor);
			for (int i = 0; i < congregationAdapter.getCount(); i++)
				if (congregationAdapter.getItemId(i) == congregationId)
					congregationSpinner.setSelection(i);
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
		} finally {
			db.closeHelper();
		}
	}

	private CheckBox initCheckBox(int id, boolean checked) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(checked);
		return checkBox;
	}

	private EditText initText(int id, String key) {
		EditText editText = (EditText) findViewById(id);
		editText.setText(extras.getString(key));
		return editText;
	}

	/**
	 * An unchanged talk list (ListTalks as it came) leaves the speaker's talks as they are.
	 */
	private boolean save() {
		if (!CommonHelper.validateRequired(firstName, this, true))
			return false;
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			ContentValues values = db.buildPublisherValues(firstName.getText().toString(), lastName.getText().toString(),
					extras.getString("IdContact"), extras.getString("thumbnailUri"), CommonHelper.getCheckedValue(approved),
					CommonHelper.getCheckedValue(symposium), CommonHelper.getCheckedValue(visiting), CommonHelper.getCheckedValue(disabled),
					ratingSpinner.getSelectedItemPosition(), talks.getText().toString(), extras.getString("ListTalks"),
					Math.max(0L, CommonHelper.getSelectedId(congregationSpinner)), CommonHelper.getCheckedValue(elder),
					CommonHelper.getCheckedValue(servant), CommonHelper.getCheckedValue(pioneer), extras.getInt("Favorite"),
					phone.getText().toString(), email.getText().toString(), notes.getText().toString());
			if (speakerId == 0L) {
				final long newId = db.insertMaleStudent(values);
				if (newId != -1L)
					speakerId = newId;
				return newId != -1L;
			}
			return db.updateStudent(speakerId, values);
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * The congregation added from the spinner's "Other" row.
	 */
	@Override
	public long onNewGroup(String name, View view) {
		ScheduleDatabase db = new ScheduleDatabase(this, false);
		try {
			db.open();
			congregationId = ActionUtils.insertCongregation(name, view, db);
		} catch (Exception e) {
			ErrorReporter.showError(e, this);
		} finally {
			db.closeHelper();
		}
		loadCongregations();
		return congregationId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.initActivity(this, R.string.talks_speaker);
		setContentView(R.layout.speaker_detail_save);

		extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		speakerId = extras.getLong("_id");
		congregationId = extras.getLong("idCongregation");
		int status = extras.getInt("Status");

		firstName = initText(R.id.speaker_first_name, "FirstName");
		lastName = initText(R.id.speaker_last_name, "LastName");
		talks = initText(R.id.speaker_talks, "ListTalks");
		phone = initText(R.id.speaker_phone, "PhoneMobile");
		email = initText(R.id.speaker_email, "Email");
		notes = initText(R.id.speaker_notes, "Notes");
		elder = initCheckBox(R.id.speaker_elder, status == 3);
		servant = initCheckBox(R.id.speaker_servant, status == 4);
		pioneer = initCheckBox(R.id.speaker_pioneer, extras.getInt("Pioneer") == 1);
		approved = initCheckBox(R.id.speaker_approved, speakerId == 0L || extras.getInt("Approved") == 1);
		visiting = initCheckBox(R.id.speaker_visiting, extras.getInt("Visiting") == 1);
		symposium = initCheckBox(R.id.speaker_symposium, extras.getInt("Symposium") == 1);
		disabled = initCheckBox(R.id.speaker_disabled, extras.getInt("Disabled") == 1);

		String[] ratings = new String[11];
		ratings[0] = "";
		for (int i = 1; i < ratings.length; i++)
			ratings[i] = getRatingText(i);
		ratingSpinner = (Spinner) findViewById(R.id.speaker_rating);
		ratingSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ratings));
		ratingSpinner.setSelection(Math.min(extras.getInt("Rating"), 10));

		congregationSpinner = (Spinner) findViewById(R.id.speaker_congregation);
		congregationAdapter = CommonHelper.createGroupAdapter(this, null);
		congregationSpinner.setAdapter(congregationAdapter);
		loadCongregations();
		congregationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (id == NEW_CONGREGATION) {
					loadCongregations();
					TalkGroupList.showCongregation(SpeakerDetailSave.this, new Bundle(), SpeakerDetailSave.this);
				} else
					congregationId = id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		if (speakerId != 0L)
			getSupportActionBar().setSubtitle(extras.getString("FullName"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save_close:
			if (save()) {
				setResult(RESULT_OK, new Intent().putExtra("_id", speakerId));
				finish();
			}
			return true;
		case R.id.id_7f0900d7:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		congregationAdapter.changeCursor(null);
		super.onDestroy();
	}
}
