package com.service.meetingschedule;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;
import util.ErrorReporter;

/**
 * Editor of a special week (a row of specialweeks): its date, week type (week_types, 1 to 6) and
 * notes. One per week. The extras are the row, or empty for a new one. Returns RESULT_OK with
 * "_id" after a save or a delete.
 */
public class SpecialEventsDetailSave extends RecordEditActivity {
    private Bundle arguments;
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

    @Override
    protected boolean hasChanges() {
        return CommonHelper.isDateChanged(dateField, arguments) || typeSpinner.getSelectedItemPosition() != arguments.getInt("WeekType")
                || CommonHelper.isTextChanged(notesField, "Notes", arguments);
    }

    @Override
    protected int getDeleteTitle() {
        return R.string.title_activity_special_event;
    }

    @Override
    protected boolean delete() {
        return ensureDatabase().deleteSpecialWeek(recordId);
    }

    /**
     * A date, a week type other than the regular week (0), and no other special week that week.
     */
    @Override
    protected boolean validate() {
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
    @Override
    protected boolean save() {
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
}
