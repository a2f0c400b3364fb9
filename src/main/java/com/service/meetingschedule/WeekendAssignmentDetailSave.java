/*
 * Loads one weekend meeting row from the launching extras into the form, resolves typed
 * congregation and people names to row ids through the database, and writes the row back. Names
 * typed into the autocomplete fields become ids through dropdown picks or the congregation
 * validator. The other people fields get theirs from the brothers picker, whose answer comes back
 * through onActivityResult. Row ids and their changed flags live in the EditTextAutoComplete
 * fields and are carried across recreation by onSaveInstanceState and onRestoreInstanceState.
 * saveRecord runs validate, asks for confirmation when the date is not a weekend, and then save
 * inserts or updates through the database from ensureDatabase.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import app.db.BaseListAdapter;
import app.db.ContactPhotoLoader;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Editor of a weekend meeting (a row of publictalks_assignments): talk, speaker, congregation,
 * symposium, chairman, reader, closing prayer, song, confirmed and notes. A row with a
 * congregation (idCongregation, -1 for a new one) is a talk of our speaker given there; at home
 * the congregation only narrows the speakers offered. Extras: the row (MeetingCursor columns),
 * idStudent + StudentName (speaker), idTalk + Number + Title, or idCongregation -1.
 */
public class WeekendAssignmentDetailSave extends RecordEditActivity {
    /**
     * Codes 1 to 4 index OPTIONS, ID_COLUMNS and PRIVILEGES as code - 1, and fieldIdFor maps them
     * back to the field that gets the picked person.
     */
    private static final int REQUEST_CHAIRMAN = 1;
    private static final int REQUEST_READER = 2;
    private static final int REQUEST_PRAYER = 3;
    private static final int REQUEST_SYMPOSIUM = 4;
    /**
     * Per request code (1 to 4): the brothers list's filter ("Option"), the column of the last
     * assignment and the privilege whose frequency ranks them.
     */
    private static final int[] OPTIONS = {-430, -440, -250, 0};
    private static final String[] ID_COLUMNS = {"idChairman", "idReader", "idPrayerC", "idSymposium"};
    private static final String[] PRIVILEGES = {"Chairman", "ReaderW", "Prayers", ""};

    /**
     * The launching extras, kept as the baseline that hasChanges compares the fields against.
     */
    private Bundle arguments;
    private boolean away;
    private ContactPhotoLoader photoLoader;
    private EditTextDate dateField;
    private EditText numberField;
    private EditText titleField;
    private EditTextAutoComplete congregationField;
    private EditTextAutoComplete speakerField;
    private EditTextAutoComplete symposiumField;
    private EditTextAutoComplete chairmanField;
    private EditTextAutoComplete readerField;
    private EditTextAutoComplete prayerField;
    private EditText songField;
    private CheckBox confirmedCheck;
    private EditText notesField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_weekend_assignment);
        setContentView(R.layout.activity_weekend_assignment_save);
        arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (arguments.containsKey("_id"))
            recordId = arguments.getLong("_id");
        // A missing idCongregation reads as 0, which means a home meeting; -1, for a new
        // congregation, counts as away just like a real id.
        away = arguments.getLong("idCongregation") != 0L;
        photoLoader = new ContactPhotoLoader(this);

        dateField = (EditTextDate) findViewById(R.id.weekend_date);
        numberField = (EditText) findViewById(R.id.weekend_talk_number);
        titleField = (EditText) findViewById(R.id.weekend_talk_title);
        congregationField = (EditTextAutoComplete) findViewById(R.id.weekend_congregation);
        speakerField = (EditTextAutoComplete) findViewById(R.id.weekend_speaker);
        symposiumField = (EditTextAutoComplete) findViewById(R.id.weekend_symposium);
        chairmanField = (EditTextAutoComplete) findViewById(R.id.weekend_chairman);
        readerField = (EditTextAutoComplete) findViewById(R.id.weekend_reader);
        prayerField = (EditTextAutoComplete) findViewById(R.id.weekend_prayer);
        songField = (EditText) findViewById(R.id.weekend_song);
        confirmedCheck = (CheckBox) findViewById(R.id.weekend_confirmed);
        notesField = (EditText) findViewById(R.id.weekend_notes);

        setupCongregationField();
        setupSpeakerField();
        setupPersonField(chairmanField, REQUEST_CHAIRMAN);
        setupPersonField(readerField, REQUEST_READER);
        setupPersonField(prayerField, REQUEST_PRAYER);
        setupPersonField(symposiumField, REQUEST_SYMPOSIUM);
        // The joined coordinator and contact are shown only for an away talk with something to
        // show; otherwise the view keeps its layout visibility.
        String coordinator = StringUtils.join(arguments.getString("Coordinator"), arguments.getString("Contact"));
        if (away && !StringUtils.isEmpty(coordinator)) {
            TextView coordinatorText = (TextView) findViewById(R.id.weekend_coordinator);
            coordinatorText.setText(getString(R.string.meetings_coordinator, coordinator));
            coordinatorText.setVisibility(View.VISIBLE);
        }

        // Fields are filled from the extras only on a fresh start; after recreation, the views and
        // restoreState bring back what the user had.
        if (savedInstanceState == null) {
            dateField.setDate(arguments);
            if (arguments.getInt("Number") != 0)
                numberField.setText(String.valueOf(arguments.getInt("Number")));
            titleField.setText(arguments.getString("Title"));
            String congregation = arguments.getString("Congregation");
            if (!StringUtils.isEmpty(congregation)) {
                // The congregation is stored by name in the extras, so its id is looked up; an
                // unknown name gives 0, and setPerson then leaves the field empty.
                Long congregationId = ensureDatabase().findIdByName("congregation", congregation);
                setPerson(congregationField, congregationId == null ? 0L : congregationId, congregation);
            }
            setPerson(speakerField, arguments.getLong("idStudent"), arguments.getString("StudentName"));
            // A speaker with no id, such as one known only by name, still shows the name as free
            // text.
            if (speakerField.getRowId() == 0L)
                speakerField.setText(arguments.getString("StudentName"));
            setPerson(symposiumField, arguments.getLong("idSymposium"), arguments.getString("SymposiumName"));
            setPerson(chairmanField, arguments.getLong("idChairman"), arguments.getString("ChairmanName"));
            setPerson(readerField, arguments.getLong("idReader"), arguments.getString("ReaderName"));
            // Prayer 1: the speaker says the closing prayer.
            if (arguments.getInt("Prayer") == 1)
                setPerson(prayerField, speakerField.getRowId(), speakerField.getText().toString());
            else
                setPerson(prayerField, arguments.getLong("idPrayerC"), arguments.getString("PrayerName_C"));
            if (arguments.getInt("Song") != 0)
                songField.setText(String.valueOf(arguments.getInt("Song")));
            confirmedCheck.setChecked(arguments.getInt("Confirmed") == 1);
            notesField.setText(arguments.getString("Notes"));
        }
    }

    /**
     * The fields' inner views share ids, so their own state is restored after the views'.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (EditTextAutoComplete field : getPersonFields())
            field.restoreState(savedInstanceState);
    }

    /**
     * Only ids above 0 are applied, so 0 or -1 from missing extras leaves the field as it was.
     * Setting the id directly does not mark the row as changed.
     */
    private static void setPerson(EditTextAutoComplete field, long id, String name) {
        if (id > 0L) {
            field.setRowId(id);
            field.setText(name);
        }
    }

    /**
     * The order matters nowhere; the same six fields are saved, restored and checked for
     * rowChanged.
     */
    private EditTextAutoComplete[] getPersonFields() {
        return new EditTextAutoComplete[]{congregationField, speakerField, symposiumField, chairmanField, readerField, prayerField};
    }

    /**
     * Each field's button opens the brothers picker with arguments chosen by its request code. For
     * example, REQUEST_READER (2) uses index 1: Option -440, IdLast "idReader" and Frequency
     * "ReaderWFrequency". Symposium (4) sends Option 0 and plain "Frequency". The row's _id is
     * sent only once the record is saved.
     */
    private void setupPersonField(final EditTextAutoComplete field, final int requestCode) {
        MidweekAssignmentDetailSave.setupPersonField(this, ensureDatabase(), photoLoader, field, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                dateField.getDate().putIntoBundle(args);
                args.putString("Hint", field.getHint().toString());
                args.putInt("Option", OPTIONS[requestCode - 1]);
                args.putString("IdLast", ID_COLUMNS[requestCode - 1]);
                args.putString("Frequency", PRIVILEGES[requestCode - 1] + "Frequency");
                if (recordId > 0L)
                    args.putLong("_id", recordId);
                ActionUtils.openStudentSelectForOther(WeekendAssignmentDetailSave.this, args, requestCode);
            }
        }, false);
    }

    /**
     * Any code that is not 1 to 3, including 4, maps to the symposium field.
     */
    private static int fieldIdFor(int requestCode) {
        switch (requestCode) {
            case REQUEST_CHAIRMAN:
                return R.id.weekend_chairman;
            case REQUEST_READER:
                return R.id.weekend_reader;
            case REQUEST_PRAYER:
                return R.id.weekend_prayer;
            default:
                return R.id.weekend_symposium;
        }
    }

    /**
     * Congregations by part of their name; a typed name must be one of them.
     */
    private void setupCongregationField() {
        // The converter reads columns by position, so the query below must keep selecting _id
        // first and Name second.
        BaseListAdapter adapter = new BaseListAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
                new String[]{"Name"}, new int[]{android.R.id.text1}, 0);
        adapter.setTextConverter(new BaseListAdapter.TextConverter() {
            @Override
            public CharSequence convert(Cursor cursor) {
                congregationField.setRowIdChanged(cursor.getLong(0));
                return cursor.getString(1);
            }
        });
        adapter.setFilterProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filterBy) {
                // A cleared text filters with null, which drops the chosen id and shows no
                // dropdown.
                if (filterBy == null) {
                    congregationField.clearRowId();
                    return null;
                }
                // The text is bound as a LIKE argument wrapped in %, so a part anywhere in the
                // name matches, e.g. "ast" finds "Eastside".
                return ensureDatabase().rawQuery("SELECT _id, Name FROM congregation WHERE Name LIKE ? ORDER BY Name",
                        new String[]{"%" + filterBy + "%"});
            }
        });
        congregationField.setAdapter(adapter);
        // On validation the trimmed text must equal a congregation name exactly. The lookup sets
        // the row id, or 0 when no name matches. fixText returns the text unchanged, so a wrong
        // name stays visible for validateSelection to flag.
        congregationField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                Long id = ensureDatabase().findIdByName("congregation", text.toString().trim());
                congregationField.setRowIdChanged(id == null ? 0L : id);
                return congregationField.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
    }

    /**
     * Speakers of the congregation entered (of our own without one). A name typed without a
     * choice is kept as the speaker's name only.
     */
    private void setupSpeakerField() {
        BaseListAdapter adapter = new BaseListAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"FullName", "Congregation"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setTextConverter(new BaseListAdapter.TextConverter() {
            @Override
            public CharSequence convert(Cursor cursor) {
                speakerField.setRowIdChanged(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filterBy) {
                if (filterBy == null) {
                    speakerField.clearRowId();
                    return null;
                }
                // Away, the congregation field names where our speaker goes, so it must not narrow
                // the search and 0 is passed instead.
                return ensureDatabase().searchStudents(filterBy.toString(), away ? 0L : congregationField.getRowId());
            }
        });
        speakerField.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker answers with "_id" and "FullName". setRowIdChanged marks the field so
        // hasChanges sees the new person. A cancelled picker leaves the field untouched.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            EditTextAutoComplete field = (EditTextAutoComplete) findViewById(fieldIdFor(requestCode));
            field.setRowIdChanged(data.getExtras().getLong("_id"));
            field.setText(data.getExtras().getString("FullName"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with restoreState in onRestoreInstanceState; each field stores its row id under
        // its own key.
        super.onSaveInstanceState(outState);
        for (EditTextAutoComplete field : getPersonFields())
            field.saveState(outState);
    }

    @Override
    public void onDestroy() {
        // The photo loader is released before the activity tears down its views.
        photoLoader.destroy();
        super.onDestroy();
    }

    /** A weekend meeting on a weekday is saved once the user confirms it. */
    @Override
    protected void saveRecord() {
        // A failed validation only shows the not-saved notice; the field errors set by validate
        // tell what to correct.
        if (!validate()) {
            ErrorReporter.showNotSaved(this);
        } else if (dateField.getDate().isWeekend()) {
            saveAndFinish();
        } else {
            // On a weekday, saveAndFinish runs only from the confirmation dialog's listener, so
            // dismissing it saves nothing.
            ScheduleActivity.confirmWeekendOnWeekday(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish();
                }
            });
        }
    }

    @Override
    protected boolean hasChanges() {
        // Text and numbers are compared with the extras they came from. Absent extras read as 0,
        // null or false, so a new record is compared against empty values.
        boolean changed = CommonHelper.isDateChanged(dateField, arguments) || CommonHelper.isTextChanged(notesField, "Notes", arguments)
                || CommonHelper.isTextChanged(titleField, "Title", arguments)
                || CommonHelper.isTextChanged(speakerField.getTextView(), "StudentName", arguments)
                || CommonHelper.getIntText(numberField) != arguments.getInt("Number")
                || CommonHelper.getIntText(songField) != arguments.getInt("Song")
                || confirmedCheck.isChecked() != (arguments.getInt("Confirmed") == 1);
        // Every people field also counts as changed once its row id was set by a pick, the
        // validator or the picker.
        for (EditTextAutoComplete field : getPersonFields())
            changed |= field.rowChanged;
        return changed;
    }

    @Override
    protected int getDeleteTitle() {
        return R.string.title_activity_weekend_assignment;
    }

    @Override
    protected boolean delete() {
        return ensureDatabase().deletePublicTalkAssignment(recordId);
    }

    /**
     * The date is required and, away, the congregation; a home week has one home talk. Typed
     * names must match a person, a talk number a talk.
     */
    @Override
    protected boolean validate() {
        // Checks run in order and stop at the first failure, so only one field shows an error at a
        // time.
        if (!dateField.validate(true, true))
            return false;
        // Away, the congregation must resolve to a row. At home it is optional, but typed text
        // must still match a congregation.
        if (away ? !congregationField.validateRowRequired(true) : !congregationField.validateSelection(true))
            return false;
        // The speaker is left out here, since a free name without a row is allowed for the
        // speaker.
        for (EditTextAutoComplete field : new EditTextAutoComplete[]{symposiumField, chairmanField, readerField, prayerField}) {
            if (!field.validateSelection(true))
                return false;
        }
        // getTalkId returns -1 only for a number with no talk, e.g. 250 when no talk has that
        // number; 0 (no number) passes.
        if (getTalkId() == -1L) {
            numberField.setError(getString(R.string.MUST_CONTAIN_VALID_VALUE));
            numberField.requestFocus();
            return false;
        }
        if (!away) {
            // At home, no other home row (idCongregation null) may fall in the same week. The
            // row's own _id is excluded so that editing it does not collide with itself.
            String[] week = ScheduleActivity.weekArgs(dateField.getDate());
            Cursor cursor = ensureDatabase().rawQuery("SELECT _id FROM publictalks_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE
                    + " AND idCongregation Is Null AND _id<>?", new String[]{week[0], week[1], week[2], String.valueOf(recordId)});
            try {
                if (cursor.moveToFirst()) {
                    dateField.setError(getString(R.string.alreadyExists));
                    return false;
                }
            } finally {
                // Closed in finally so the early return on a duplicate week does not leak the
                // cursor.
                cursor.close();
            }
        }
        return true;
    }

    /**
     * The talk of the number entered, 0 without a number, -1 for an unknown number.
     */
    private long getTalkId() {
        // Example: an empty or zero number gives 0, meaning no talk; 35 gives the talk's id, or -1
        // when the lookup finds nothing or returns 0.
        int number = CommonHelper.getIntText(numberField);
        if (number == 0)
            return 0L;
        Long id = ensureDatabase().findPublicTalkId(number);
        return id == null || id == 0L ? -1L : id;
    }

    private void saveAndFinish() {
        // On failure the editor stays open with the not-saved notice.
        if (save())
            finishOk();
        else
            ErrorReporter.showNotSaved(this);
    }

    /**
     * buildMidweekAssignmentValues fills a publictalks_assignments row; its arguments are, in
     * order: date, chairman, song, talk, title, speaker, speaker's name, symposium, the speaker
     * says the prayer (1), confirmed, reader, closing prayer, notes.
     */
    @Override
    protected boolean save() {
        try {
            long talkId = getTalkId();
            long speakerId = speakerField.getRowId();
            // The closing prayer is stored as a flag when it is the speaker. Speaker 12 with
            // prayer 12 gives Prayer 1 and closing-prayer id 0, the case onCreate reads back. A
            // speaker without an id never sets the flag.
            boolean speakerPrays = speakerId > 0L && prayerField.getRowId() == speakerId;
            ContentValues values = ensureDatabase().buildMidweekAssignmentValues(dateField.getDate(), chairmanField.getRowId(),
                    CommonHelper.getIntText(songField), talkId, titleField.getText().toString().trim(), speakerId,
                    speakerField.getText().toString(), symposiumField.getRowId(), speakerPrays ? 1 : 0, confirmedCheck.isChecked() ? 1 : 0,
                    readerField.getRowId(), speakerPrays ? 0L : prayerField.getRowId(), notesField.getText().toString());
            // idCongregation is written only away. At home it is not written, so an edited row
            // keeps its stored value.
            if (away)
                values.put("idCongregation", congregationField.getRowId());
            // A saved row is updated; otherwise the new id is kept in recordId, so a second save
            // updates instead of inserting again. An insert returning -1 counts as failure.
            if (recordId > 0L)
                return ensureDatabase().updatePublicTalkAssignment(recordId, values);
            recordId = ensureDatabase().insertPublicTalkAssignment(values);
            return recordId != -1L;
        } catch (Exception e) {
            // Exceptions are reported here, and save returns false, so saveAndFinish also shows
            // the not-saved notice.
            ErrorReporter.showException(e, this);
        }
        return false;
    }
}
