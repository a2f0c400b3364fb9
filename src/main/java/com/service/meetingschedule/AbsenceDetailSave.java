/*
 * On first creation the inputs are filled from the extras; after recreation the person and dates
 * come from the saved state. hasChanges compares the inputs with the extras, so back and cancel
 * ask before discarding. Saving validates, writes the row through insertAbsence or updateAbsence
 * on the lazily opened database and returns RESULT_OK with "_id"; a confirmed delete returns the
 * same way. The photo loader and the database stay open until onDestroy.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import app.db.BaseListAdapter;
import app.db.ContactPhotoLoader;
import util.ErrorReporter;

/**
 * Edit screen of one absence: the person, start, end and notes. The extras are the absence's row,
 * only the person ("idPublisher", "FullName") for a new absence of that person, or none. The
 * person is typed with suggestions or picked in StudentListActivity (request 1).
 */
public class AbsenceDetailSave extends AppCompatActivity {

    private static final int REQUEST_PERSON = 1;

    private Bundle extras;
    /**
     * -1 marks a new absence: it selects insert over update and hides the delete item.
     */
    private long absenceId = -1L;
    /**
     * The person the screen was opened with, 0 without "idPublisher"; hasChanges compares the
     * chosen row id with it.
     */
    private long personId;
    private ScheduleDatabase database;
    private ContactPhotoLoader photoLoader;
    private EditTextAutoComplete personInput;
    private EditTextDate iniInput;
    private EditTextDate endInput;
    private EditText notesInput;

    /**
     * Opened lazily and kept for the suggestions until the screen closes.
     */
    private ScheduleDatabase getDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, false);
            database.open();
        }
        return database;
    }

    private void setupPersonInput() {
        photoLoader = new ContactPhotoLoader(this);
        BaseListAdapter adapter = GroupingSettings.createStudentsAdapter(this, photoLoader);
        adapter.setNameFormatter(new BaseListAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor c) {
                // Choosing a suggestion also chooses its person.
                personInput.setRowIdChanged(c.getLong(c.getColumnIndexOrThrow("_id")));
                return c.getString(c.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Cleared text also clears the chosen person and shows no suggestions.
                if (constraint == null) {
                    personInput.clearRowId();
                    return null;
                }
                // Each typed filter queries the students by "FullName" on the screen's shared
                // database.
                return getDatabase().getStudents("FullName", constraint.toString(), -2L, 0, false, null);
            }
        });
        personInput.setAdapter(adapter);
        personInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsenceDetailSave.this, StudentListActivity.class);
                intent.putExtra("ForSelection", true);
                startActivityForResult(intent, REQUEST_PERSON);
            }
        });
    }

    private boolean hasChanges() {
        // The person is compared by row id, the dates and notes with their keys in the extras.
        return personInput.getRowId() != personId
                || CommonHelper.isDateChangedIn(iniInput, "Ini", extras)
                || CommonHelper.isDateChangedIn(endInput, "End", extras)
                || CommonHelper.isTextChanged(notesInput, "Notes", extras);
    }

    /**
     * Returns true when the screen closes at once, false when the discard dialog is shown.
     */
    private boolean confirmExit() {
        return CommonHelper.confirmExit(this, hasChanges(), R.string.confirm_exit_message, R.string.discard, R.string.cancel, false);
    }

    /**
     * The person and the start are required; the end, when given, may not come before the start.
     */
    private boolean validate() {
        // Each field's validate runs before "&& valid", so every field is checked and marked even
        // after an earlier one failed; the end is optional, the start required.
        boolean valid = personInput.validateRowRequired(true);
        valid = iniInput.validate(valid, true) && valid;
        valid = endInput.validate(valid, false) && valid;
        // Compared only when all fields passed and an end is given; isAfter is strict, so start
        // and end on the same day pass, while a start of 10 March with an end of 9 March puts the
        // error on the end.
        if (valid && !endInput.isEmptyDate() && iniInput.getDate().isAfter(endInput.getDate())) {
            endInput.setError(getString(R.string.MUST_CONTAIN_VALID_VALUE));
            valid = false;
        }
        return valid;
    }

    private void save() {
        if (!validate())
            return;
        ContentValues values = new ContentValues();
        // The dates are written by putValues under the same "Ini" and "End" prefixes the extras
        // use.
        values.put("idPublisher", personInput.getRowId());
        iniInput.getDate().putValues(values, "Ini");
        endInput.getDate().putValues(values, "End");
        values.put("Notes", notesInput.getText().toString());
        boolean saved = false;
        try {
            // Keeping the new id in absenceId sends it back in the result and makes a later save
            // update this row.
            if (absenceId == -1L) {
                absenceId = getDatabase().insertAbsence(values);
                saved = absenceId != -1L;
            } else
                saved = getDatabase().updateAbsence(absenceId, values);
        } catch (Exception e) {
            // After a thrown error saved stays false, so the error is also shown below and the
            // screen stays open.
            ErrorReporter.report(e, this);
        }
        if (saved)
            finishWithOk();
        else
            ErrorReporter.showError(this);
    }

    private void finishWithOk() {
        Intent data = new Intent();
        // The caller gets the row id both after a save and after a delete.
        data.putExtra("_id", absenceId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void confirmDelete() {
        // The dialog names the absence by its person's name as typed.
        CommonHelper.showConfirmDialog(this, personInput.getText().toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // hasAbsence removes the row, as hasArrangement does for arrangements.
                    if (getDatabase().hasAbsence(absenceId))
                        finishWithOk();
                } catch (Exception e) {
                    ErrorReporter.report(e, AbsenceDetailSave.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.initActivity(this, R.string.people_absence);
        setContentView(R.layout.absence_detail_save);

        // Without extras an empty bundle gives the defaults: "_id" -1 for a new absence and
        // "idPublisher" 0 for no person.
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        absenceId = extras.getLong("_id", -1L);
        personId = extras.getLong("idPublisher");

        personInput = (EditTextAutoComplete) findViewById(R.id.absence_student);
        iniInput = (EditTextDate) findViewById(R.id.absence_ini);
        endInput = (EditTextDate) findViewById(R.id.absence_end);
        notesInput = (EditText) findViewById(R.id.absence_notes);
        setupPersonInput();

        // After recreation the notes are left to the EditText's own saved state; only the person
        // and the dates are restored here.
        if (savedInstanceState == null) {
            personInput.setRowId(personId);
            personInput.setText(extras.getString("FullName"));
            iniInput.setDate(new DateUtils.CivilDate(extras, "Ini"));
            endInput.setDate(new DateUtils.CivilDate(extras, "End"));
            notesInput.setText(extras.getString("Notes"));
        } else {
            // The keys match those written in onSaveInstanceState.
            personInput.restoreState(savedInstanceState);
            iniInput.restoreStateWithPrefix(savedInstanceState, "Ini");
            endInput.restoreStateWithPrefix(savedInstanceState, "End");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        personInput.saveState(outState);
        iniInput.saveStateWithPrefix(outState, "Ini");
        endInput.saveStateWithPrefix(outState, "End");
    }

    @Override
    public void onDestroy() {
        photoLoader.destroy();
        // The database is closed only if a suggestion, save or delete opened it.
        if (database != null)
            database.closeHelper();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_record, menu);
        // Delete is offered only for a stored absence.
        menu.findItem(R.id.delete_record).setVisible(absenceId != -1L);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles its own items, such as home, first.
        if (super.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case R.id.save_record:
                save();
                return true;
            case R.id.delete_record:
                confirmDelete();
                return true;
            case R.id.cancel_record:
                // The result is ignored: the dialog either closes the screen or keeps it open.
                confirmExit();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips the default handling and goes only through confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return confirmExit();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data keeps the current person.
        if (requestCode == REQUEST_PERSON && resultCode == RESULT_OK && data != null) {
            // setRowIdChanged marks the person as changed; a missing "_id" gives 0.
            personInput.setRowIdChanged(data.getLongExtra("_id", 0L));
            personInput.setText(data.getStringExtra("FullName"));
        }
    }
}
