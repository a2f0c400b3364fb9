/*
 * Edits or creates one assignment row. onCreate fills the form from the intent extras, and those
 * same extras are the baseline that hasChanges compares the form against. The student and
 * assistant come either from autocomplete or from the picker that openPicker launches; its reply
 * arrives in onActivityResult. The overrides validate, save and delete use recordId, which is
 * positive for a stored row and otherwise becomes the id returned by insert. The week of the
 * chosen date decides whether the study point is checked and stored as text or as a number.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.db.ContactPhotoLoader;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Editor of one student assignment (a row of assignments): date, hall, part, number, minutes,
 * study point, student, assistant, absent and notes. The extras are the row with StudentName and
 * AssistantName, or idStudent and StudentName for a new assignment of that student, or none.
 * Returns RESULT_OK with "_id" after a save or a delete.
 */
public class AssignmentDetailSave extends RecordEditActivity {
    /**
     * Request codes for the picker; onActivityResult sends REQUEST_ASSISTANT to the assistant
     * field and any other code to the student field.
     */
    private static final int REQUEST_STUDENT = 1;
    private static final int REQUEST_ASSISTANT = 2;

    /**
     * Kept for the activity's life because hasChanges reads the starting values from it, and save
     * takes Video from it since no field edits that column.
     */
    private Bundle arguments;
    /**
     * Shared by both person fields and released in onDestroy.
     */
    private ContactPhotoLoader photoLoader;
    private EditTextDate dateField;
    private Spinner hallSpinner;
    private Spinner typeSpinner;
    private EditText otherField;
    private EditText numberField;
    private EditText timeField;
    private EditText studyPointField;
    private EditTextAutoComplete studentField;
    private EditTextAutoComplete assistantField;
    private CheckBox absentCheck;
    private EditText notesField;

    /**
     * Part titles (Bible reading, treasures, living parts) belong to the programme that began in
     * January 2016.
     */
    public static boolean supportsTitles(DateUtils.CivilDate date) {
        // Only the year is compared, so every date of 2016 or later counts.
        return date.year >= 2016;
    }

    /**
     * From January 2024 the study point of a part is a text (the lesson and point), stored in
     * StudyPointTxt; before, it is the number of StudyPoint. week is the Monday of the week.
     */
    public static boolean usesStudyPointText(DateUtils.CivilDate week) {
        // Only the year of the week's Monday counts, so a week whose Monday falls in the previous
        // year keeps the numeric point even for its days in the new year.
        return week.year >= 2024;
    }

    /**
     * Hall 0 is the main hall; 1 and 2 the other halls.
     */
    static String getHallLabel(Context context, int hall) {
        // Hall 0 needs its own label because getHallName gives "" for it.
        return hall == 0 ? context.getString(R.string.meetings_main_hall) : AssignmentRows.getHallName(context, hall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_assignment);
        setContentView(R.layout.activity_assignment_save);
        // With no extras, an empty bundle makes every later get return its default (0 or null)
        // instead of failing.
        arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // Without "_id", recordId keeps its inherited value, and save inserts unless that value is
        // positive.
        if (arguments.containsKey("_id"))
            recordId = arguments.getLong("_id");
        photoLoader = new ContactPhotoLoader(this);

        dateField = (EditTextDate) findViewById(R.id.assignment_date);
        hallSpinner = (Spinner) findViewById(R.id.assignment_hall);
        typeSpinner = (Spinner) findViewById(R.id.assignment_type);
        otherField = (EditText) findViewById(R.id.assignment_other);
        numberField = (EditText) findViewById(R.id.assignment_number);
        timeField = (EditText) findViewById(R.id.assignment_time);
        studyPointField = (EditText) findViewById(R.id.assignment_study_point);
        studentField = (EditTextAutoComplete) findViewById(R.id.assignment_student);
        assistantField = (EditTextAutoComplete) findViewById(R.id.assignment_assistant);
        absentCheck = (CheckBox) findViewById(R.id.assignment_absent);
        notesField = (EditText) findViewById(R.id.assignment_notes);

        ArrayAdapter<String> halls = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        // Three entries at positions 0 to 2, so a spinner position is the hall number itself,
        // which save writes unchanged.
        for (int hall = 0; hall < 3; hall++)
            halls.add(getHallLabel(this, hall));
        halls.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hallSpinner.setAdapter(halls);
        // The adapter is built once here, so the part types listed follow the starting date, or
        // today for a new row, and not later edits of the date field.
        DateUtils.CivilDate date = new DateUtils.CivilDate(arguments);
        typeSpinner.setAdapter(MeetingPartFragment.createTypeAdapter(this, date.isEmpty() ? DateUtils.today() : date));
        MidweekAssignmentDetailSave.setupPersonField(this, ensureDatabase(), photoLoader, studentField, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker(false);
            }
        }, true);
        MidweekAssignmentDetailSave.setupPersonField(this, ensureDatabase(), photoLoader, assistantField, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker(true);
            }
        }, true);

        // Only on a fresh start; after recreation the views restore themselves and
        // onRestoreInstanceState restores the person fields, so refilling from the extras would
        // overwrite the user's edits.
        if (savedInstanceState == null) {
            dateField.setDate(arguments);
            // Clamped to 0..2, so 5 selects 2 and -1 selects 0; hasChanges clamps the same way, so
            // the comparison matches.
            hallSpinner.setSelection(Math.min(Math.max(arguments.getInt("Hall"), 0), 2));
            typeSpinner.setSelection(MeetingPartFragment.indexOfType(arguments.getInt("Assignment")));
            otherField.setText(arguments.getString("OtherTxt"));
            numberField.setText(getText(arguments, "Number"));
            timeField.setText(getText(arguments, "Time"));
            // The text column wins whenever its key is present, even with a null value (which
            // gives ""); hasChanges makes the same choice.
            studyPointField.setText(arguments.containsKey("StudyPointTxt") ? getText(arguments, "StudyPointTxt") : getText(arguments, "StudyPoint"));
            // A missing or zero idStudent leaves the field blank, as for a new assignment without
            // a student.
            setPerson(studentField, arguments.getLong("idStudent"), arguments.getString("StudentName"));
            setPerson(assistantField, arguments.getLong("idAssistant"), arguments.getString("AssistantName"));
            // Only the value 1 checks the box; any other value, or a missing key, leaves it
            // unchecked.
            absentCheck.setChecked(arguments.getInt("Absent") == 1);
            notesField.setText(arguments.getString("Notes"));
        }
    }

    /**
     * The fields' inner views share ids, so their own state is restored after the views'.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        studentField.restoreState(savedInstanceState);
        assistantField.restoreState(savedInstanceState);
    }

    /**
     * A number column of the row bundle as text; a missing (NULL) column gives "".
     */
    private static String getText(Bundle bundle, String key) {
        Object value = bundle.get(key);
        // For example, an Integer 3 gives "3" and a missing key gives "", so an untouched empty
        // field compares equal in hasChanges.
        return value == null ? "" : value.toString();
    }

    private static void setPerson(EditTextAutoComplete field, long id, String name) {
        // Only positive ids count as a chosen person; getLong returns 0 for a missing key.
        if (id > 0L) {
            field.setRowId(id);
            field.setText(name);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        studentField.saveState(outState);
        assistantField.saveState(outState);
    }

    @Override
    public void onDestroy() {
        photoLoader.destroy();
        super.onDestroy();
    }

    /**
     * The student list ranks the persons for the part on the date; an assistant pick leaves out
     * the student chosen.
     */
    private void openPicker(boolean assistant) {
        Bundle args = new Bundle();
        // The current value of the date field is sent, not the date from the extras, so the
        // ranking follows edits.
        dateField.getDate().putIntoBundle(args);
        if (recordId > 0L)
            args.putLong("_id", recordId);
        if (assistant) {
            args.putBoolean("AssignmentAssistant", true);
            // The student is sent only when the field holds a row id; typed text alone is not
            // passed.
            if (studentField.hasRowId()) {
                args.putLong("idStudent", studentField.getRowId());
                args.putString("StudentName", studentField.getText().toString());
            }
        } else {
            // A student pick sends the selected part type, plus the assistant's id when one is
            // chosen.
            args.putInt("Assignment", getType());
            if (assistantField.hasRowId())
                args.putLong("idAssistant", assistantField.getRowId());
        }
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", args);
        startActivityForResult(intent, assistant ? REQUEST_ASSISTANT : REQUEST_STUDENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a reply without extras, leaves both fields as they were.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            EditTextAutoComplete field = requestCode == REQUEST_ASSISTANT ? assistantField : studentField;
            // The reply's "_id" and "FullName" fill whichever field the request code names.
            field.setRowIdChanged(data.getExtras().getLong("_id"));
            field.setText(data.getExtras().getString("FullName"));
        }
    }

    private int getType() {
        // The spinner position indexes PART_TYPES directly to give the stored type code.
        return MeetingPartFragment.PART_TYPES[typeSpinner.getSelectedItemPosition()];
    }

    @Override
    protected boolean hasChanges() {
        // Each field is compared with the same defaults and clamping used in onCreate, so an
        // untouched form gives false; the person fields use their rowChanged flags rather than
        // their text.
        return CommonHelper.isDateChanged(dateField, arguments) || studentField.rowChanged || assistantField.rowChanged
                || CommonHelper.isTextChanged(notesField, "Notes", arguments)
                || CommonHelper.isTextChanged(otherField, "OtherTxt", arguments)
                || hallSpinner.getSelectedItemPosition() != Math.min(Math.max(arguments.getInt("Hall"), 0), 2)
                || typeSpinner.getSelectedItemPosition() != MeetingPartFragment.indexOfType(arguments.getInt("Assignment"))
                || !numberField.getText().toString().equals(getText(arguments, "Number"))
                || !timeField.getText().toString().equals(getText(arguments, "Time"))
                || !studyPointField.getText().toString().equals(arguments.containsKey("StudyPointTxt") ? getText(arguments, "StudyPointTxt") : getText(arguments, "StudyPoint"))
                || absentCheck.isChecked() != (arguments.getInt("Absent") == 1);
    }

    @Override
    protected int getDeleteTitle() {
        return R.string.title_activity_assignment;
    }

    @Override
    protected boolean delete() {
        return ensureDatabase().deleteAssignment(recordId);
    }

    /**
     * The date and the student are required, the assistant must be a known person, and weeks with
     * study-point text need the part's number (as ScheduleDatabase.saveAssignment asks).
     */
    @Override
    protected boolean validate() {
        // The checks run in order, date, then student, then assistant, and the first failure
        // stops; the number check comes after because it needs a valid date.
        if (!dateField.validate(true, true) || !studentField.validateRowRequired(true) || !assistantField.validateSelection(true))
            return false;
        // In study-point-text weeks a number read as 0 is refused; earlier weeks accept it.
        if (usesStudyPointText(DateUtils.startOfWeek(dateField.getDate())) && CommonHelper.getIntText(numberField) == 0) {
            numberField.setError(getString(R.string.MUST_NOT_BE_EMPTY));
            numberField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected boolean save() {
        try {
            DateUtils.CivilDate date = dateField.getDate();
            // The same week test as in validate picks the column: in text weeks the trimmed point
            // goes to the text argument and the number argument gets "", otherwise the reverse, so
            // only one of the two holds the value.
            boolean pointAsText = usesStudyPointText(DateUtils.startOfWeek(date));
            String studyPoint = studyPointField.getText().toString().trim();
            // The other-part text is kept only for type 0; every other type passes null.
            ContentValues values = ensureDatabase().buildAssignmentValues(studentField.getRowId(), assistantField.getRowId(), date,
                    timeField.getText().toString(), pointAsText ? "" : studyPoint, pointAsText ? studyPoint : "",
                    numberField.getText().toString(), absentCheck.isChecked() ? 1 : 0, getType(),
                    getType() == 0 ? otherField.getText().toString().trim() : null, arguments.getInt("Video"),
                    hallSpinner.getSelectedItemPosition(), notesField.getText().toString());
            // An existing row is updated in place. Otherwise the new id is stored in recordId, so
            // a later save updates instead of inserting again; -1 means the insert failed.
            if (recordId > 0L)
                return ensureDatabase().updateAssignment(recordId, values);
            recordId = ensureDatabase().insertAssignment(values);
            return recordId != -1L;
        } catch (Exception e) {
            // Any exception is shown to the user, and save then returns false.
            ErrorReporter.showException(e, this);
        }
        return false;
    }
}
