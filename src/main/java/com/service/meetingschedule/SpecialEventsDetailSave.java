package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;
import util.ErrorReporter;

/**
 * Editor of a special week (a row of specialweeks): its date, week type (week_types, 1 to 6) and
 * notes. One per week. The extras are the row, or empty for a new one. Returns RESULT_OK with
 * "_id" after a save or a delete.
 */
public class SpecialEventsDetailSave extends AppCompatActivity {
    private Bundle arguments;
    private long recordId = -1L;
    private ScheduleDatabase database;
    private EditTextDate dateField;
    private Spinner typeSpinner;
    private EditText notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_special_event);
        setContentView(R.layout.activity_special_event_save);
        arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (arguments.containsKey("_id"))
            recordId = arguments.getLong("_id");
        dateField = (EditTextDate) findViewById(R.id.special_date);
        typeSpinner = (Spinner) findViewById(R.id.special_type);
        notesField = (EditText) findViewById(R.id.special_notes);
        if (savedInstanceState == null) {
            dateField.setDate(arguments);
            typeSpinner.setSelection(arguments.getInt("WeekType"));
            notesField.setText(arguments.getString("Notes"));
        }
    }

    private ScheduleDatabase ensureDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, false);
            database.open();
        }
        return database;
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_record, menu);
        menu.findItem(R.id.delete_record).setVisible(recordId > 0L);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save_record) {
            if (validate() && save())
                finishOk();
            else
                ErrorReporter.showNotSaved(this);
            return true;
        } else if (id == R.id.delete_record) {
            CommonHelper.showConfirmDialog(this, getString(R.string.title_activity_special_event), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ensureDatabase().deleteSpecialWeek(recordId))
                        finishOk();
                }
            });
            return true;
        } else if (id == R.id.cancel_record) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return confirmExit();
        return super.onKeyDown(keyCode, event);
    }

    private boolean confirmExit() {
        boolean changed = CommonHelper.isDateChanged(dateField, arguments) || typeSpinner.getSelectedItemPosition() != arguments.getInt("WeekType")
                || CommonHelper.isTextChanged(notesField, "Notes", arguments);
        return CommonHelper.confirmExit(this, changed, R.string.msg_any_changes_in_this_record_will_be_lost, R.string.caption_yes, R.string.caption_no, false);
    }

    /**
     * A date, a week type other than the regular week (0), and no other special week that week.
     */
    private boolean validate() {
        if (!dateField.validate(true, true))
            return false;
        TextView typeLabel = (TextView) findViewById(R.id.special_type_label);
        typeLabel.setError(typeSpinner.getSelectedItemPosition() == 0 ? getString(R.string.MUST_NOT_BE_EMPTY) : null);
        if (typeLabel.getError() != null)
            return false;
        return ensureDatabase().validateUniqueDateWithSuffix("specialweeks", dateField, "Week", recordId);
    }

    /**
     * A new week is inserted, an existing one saved with its linked assignment rows
     * (ScheduleDatabase.insertSpecialWeek / saveSpecialWeek).
     */
    private boolean save() {
        try {
            DateUtils.CivilDate date = dateField.getDate();
            ContentValues values = ensureDatabase().buildSpecialWeekValues(date, typeSpinner.getSelectedItemPosition(),
                    notesField.getText().toString().trim());
            if (recordId > 0L)
                return ensureDatabase().saveSpecialWeek(recordId, values);
            recordId = ensureDatabase().insertSpecialWeek(values);
            return recordId != -1L;
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    private void finishOk() {
        Intent data = new Intent();
        data.putExtra("_id", recordId);
        setResult(RESULT_OK, data);
        finish();
    }
}
