package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.BaseListAdapter;
import app.db.ContactPhotoLoader;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of one week's midweek assignments: the persons of its midweek_assignments row (chairman,
 * prayers, treasures, gems, counselors of the other halls, living parts, congregation Bible study)
 * and the student and assistant of each student part per hall, as the programme (ScheduleActivity)
 * laid them out. The extras are a week: a midweek row, or Year/Month/Day or the week columns.
 */
public class MidweekAssignmentDetailSave extends RecordEditActivity {
    /**
     * Person columns of midweek_assignments in the order buildMidweekValues takes them, and the
     * name column of each in the week bundles.
     */
    private static final String[] ID_COLUMNS = {"idChairmanLAMM", "idPrayerO", "idTreasures", "idGems", "idCounselor1",
            "idCounselor2", "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS", "idPrayerC"};
    private static final String[] NAME_COLUMNS = {"ChairmanLAMMName", "PrayerName_O", "TreasuresName", "GemsName", "Counselor1Name",
            "Counselor2Name", "Living1Name", "Living2Name", "Living3Name", "CongregationBSName", "ReaderBSName", "PrayerName_C"};
    /**
     * The brothers list's filter per person column ("Option") and the privilege whose frequency
     * ranks them; columns of one option share the last-assignment search (IdLast, IdLast2...).
     */
    private static final int[] OPTIONS = {-260, -250, -270, -280, -290, -290, -400, -400, -400, -410, -420, -250};
    private static final String[] PRIVILEGES = {"ChairmanLAMM", "Prayers", "Treasures", "Gems", "Counselor", "Counselor",
            "Living", "Living", "Living", "CongregationBS", "ReaderBS", "Prayers"};
    /**
     * View ids, and so picker request codes: the week fields are 1 to 12, a part's student is
     * PART_ID + 2 * its row and its assistant the id after.
     */
    private static final int PART_ID = 100;

    private Bundle week;
    private DateUtils.CivilDate date;
    private int halls;
    private int livings;
    private int weekType;
    private ContactPhotoLoader photoLoader;
    private LinearLayout fieldsContainer;
    private EditText notesField;
    private EditTextAutoComplete[] fields = new EditTextAutoComplete[ID_COLUMNS.length];
    private List<PartRow> parts = new ArrayList<>();

    /**
     * Adds field's person with task as text, unless field is except or has no person. For the
     * picker's hints, see putAssignedStudents.
     */
    public static void addAssignedStudent(List list, EditTextAutoComplete except, EditTextAutoComplete field, String task) {
        if (field != except && field.hasRowId())
            list.add(new Pair<>(field.getRowId(), task));
    }

    /**
     * Puts each person's tasks under the person's id as a string, e.g. "7" = "Chairman, Prayer";
     * the person list shows that text on the person's row.
     */
    public static void putAssignedStudents(Bundle bundle, List list) {
        for (Object item : list) {
            Pair<Long, String> assigned = (Pair<Long, String>) item;
            String key = String.valueOf(assigned.first);
            bundle.putString(key, StringUtils.joinWith(bundle.getString(key), ", ", assigned.second));
        }
    }

    /**
     * Suggestions of the congregation's students, or brothers, while typing; a chosen suggestion
     * or a typed name that resolves sets the field's person. search runs on the search button.
     */
    static void setupPersonField(Activity activity, final ScheduleDatabase db, ContactPhotoLoader photoLoader,
                                 final EditTextAutoComplete field, View.OnClickListener search, final boolean students) {
        final Activity context = activity;
        BaseListAdapter adapter = students ? GroupingSettings.createStudentsAdapter(activity, photoLoader)
                : GroupingSettings.createBrothersAdapter(activity, photoLoader);
        adapter.setTextConverter(new BaseListAdapter.TextConverter() {
            @Override
            public CharSequence convert(Cursor cursor) {
                field.setRowIdChanged(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filterBy) {
                if (filterBy == null) {
                    field.clearRowId();
                    return null;
                }
                return students ? db.getStudents("FullName", filterBy.toString(), -2L, 0, false, null)
                        : db.searchStudents(filterBy.toString(), 0, null);
            }
        });
        field.setAdapter(adapter);
        field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                field.setRowIdChanged(ActionUtils.countByName0To(context, text, null));
                return field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        field.setOnClickSearchListener(search);
    }

    /**
     * A person picked in StudentListActivity ("_id", "FullName") goes to the field whose view id
     * is the request code. False when there is no such field.
     */
    static boolean applyPick(Activity activity, int requestCode, Bundle data) {
        View view = activity.findViewById(requestCode);
        if (!(view instanceof EditTextAutoComplete) || data == null)
            return false;
        EditTextAutoComplete field = (EditTextAutoComplete) view;
        field.setRowIdChanged(data.getLong("_id"));
        field.setText(data.getString("FullName"));
        return true;
    }

    /**
     * 0 for no person, stored as NULL.
     */
    static void putPerson(ContentValues values, String column, EditTextAutoComplete field) {
        if (field.hasRowId())
            values.put(column, field.getRowId());
        else
            values.putNull(column);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_midweek_assignment);
        setContentView(R.layout.activity_midweek_assignment_save);
        fieldsContainer = (LinearLayout) findViewById(R.id.midweek_fields);
        notesField = (EditText) findViewById(R.id.midweek_notes);
        photoLoader = new ContactPhotoLoader(this);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        date = new DateUtils.CivilDate(extras);
        // The week overview gives only the week: the meeting falls on the configured day.
        if (date.isEmpty()) {
            date = new DateUtils.CivilDate(extras, "Week");
            if (!date.isEmpty())
                date.setDayOfWeek(ScheduleActivity.getMeetingDayIndex(this, date));
        }
        try {
            loadWeek(extras);
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
            week = extras;
        }
        ((TextView) findViewById(R.id.midweek_title)).setText(StringUtils.join(date.getWeekdayLongName(this), date.formatDate(this)));
        TextView weekTypeText = (TextView) findViewById(R.id.midweek_week_type);
        weekTypeText.setText(MeetingTexts.getWeekTypeText(this, weekType));
        weekTypeText.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
        addFields();
        if (savedInstanceState == null)
            notesField.setText(week.getString("Notes"));
    }

    /**
     * The fields' inner views share ids, so their own state is restored after the views'.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (EditTextAutoComplete field : allFields())
            field.restoreState(savedInstanceState);
    }

    /**
     * The stored row of the week, with names, else the extras. Week type 1 has no student parts,
     * counselors or Bible study (as the week list reads it).
     */
    private void loadWeek(Bundle extras) {
        ScheduleDatabase db = ensureDatabase();
        week = extras;
        Cursor cursor = db.rawQuery("SELECT _id FROM midweek_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE, ScheduleActivity.weekArgs(date));
        try {
            recordId = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
        if (recordId > 0L) {
            cursor = db.queryMidweekAssignment(recordId);
            try {
                if (cursor.moveToFirst()) {
                    week = CommonHelper.firstRowToBundle(cursor);
                    date = new DateUtils.CivilDate(week);
                }
            } finally {
                cursor.close();
            }
        }
        halls = Math.max(week.getInt("halls"), 1);
        livings = Math.max(week.getInt("livings"), 1);
        weekType = db.getSpecialWeekType(date);
    }

    private void addFields() {
        int shownHalls = weekType == 1 ? 0 : halls;
        for (int i = 0; i < ID_COLUMNS.length; i++) {
            boolean shown;
            if (i == 4 || i == 5)
                shown = shownHalls >= i - 2;
            else if (i >= 6 && i <= 8)
                shown = i - 6 < livings;
            else
                shown = weekType != 1 || (i != 9 && i != 10);
            if (shown) {
                fields[i] = addField(i + 1, getFieldLabel(i));
                if (week.getLong(ID_COLUMNS[i]) > 0L) {
                    fields[i].setRowId(week.getLong(ID_COLUMNS[i]));
                    fields[i].setText(week.getString(NAME_COLUMNS[i]));
                }
            }
        }
        for (int hall = 0; hall < shownHalls; hall++)
            addParts(hall, shownHalls > 1);
    }

    private String getFieldLabel(int index) {
        switch (index) {
            case 0:
                return getString(R.string.chairmanLAMM);
            case 1:
                return getString(R.string.meetings_opening_prayer);
            case 2:
                return getString(R.string.treasures);
            case 3:
                return getString(R.string.gems);
            case 4:
            case 5:
                return getString(R.string.meetings_counselor_hall, AssignmentDetailSave.getHallLabel(this, index - 3));
            case 9:
                return getString(R.string.assignment_congregation_bible_study);
            case 10:
                return getString(R.string.assignment_reader_bible_study);
            case 11:
                return getString(R.string.meetings_closing_prayer);
            default:
                return getString(R.string.meetings_living_part, index - 5);
        }
    }

    /**
     * The student parts of one hall, in programme order, with their persons.
     */
    private void addParts(int hall, boolean withHeading) {
        if (withHeading) {
            TextView heading = new TextView(this);
            heading.setText(AssignmentDetailSave.getHallLabel(this, hall));
            fieldsContainer.addView(heading);
        }
        String name = ScheduleDatabase.studentNameSql(this);
        String[] args = ScheduleActivity.weekArgs(date);
        Cursor cursor = ensureDatabase().rawQuery("SELECT _id, Assignment, Number, OtherTxt, idStudent, idAssistant, "
                + "(SELECT " + name + " FROM students WHERE students._id=assignments.idStudent) AS StudentName, "
                + "(SELECT " + name + " FROM students WHERE students._id=assignments.idAssistant) AS AssistantName "
                + "FROM assignments WHERE " + ScheduleActivity.WEEK_CLAUSE + " AND Hall=? AND Assignment>=0 ORDER BY Number, Assignment",
                new String[]{args[0], args[1], args[2], String.valueOf(hall)});
        try {
            while (cursor.moveToNext()) {
                PartRow part = new PartRow();
                part.id = cursor.getLong(0);
                part.type = cursor.getInt(1);
                String title = part.type == 0 && !StringUtils.isEmpty(cursor.getString(3)) ? cursor.getString(3)
                        : PersonUtils.getPartTitle(this, part.type, date);
                if (cursor.getInt(2) != 0)
                    title = StringUtils.join(cursor.getString(2), title);
                int id = PART_ID + 2 * parts.size();
                part.student = addField(id, title);
                if (!cursor.isNull(4)) {
                    part.student.setRowId(cursor.getLong(4));
                    part.student.setText(cursor.getString(6));
                }
                if (PersonUtils.hasAssistant(part.type)) {
                    part.assistant = addField(id + 1, getString(R.string.assignment_assistant));
                    if (!cursor.isNull(5)) {
                        part.assistant.setRowId(cursor.getLong(5));
                        part.assistant.setText(cursor.getString(7));
                    }
                }
                parts.add(part);
            }
        } finally {
            cursor.close();
        }
    }

    private EditTextAutoComplete addField(int id, String hint) {
        final EditTextAutoComplete field = new EditTextAutoComplete(this, null);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        setupPersonField(this, ensureDatabase(), photoLoader, field, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker(field);
            }
        }, id >= PART_ID);
        fieldsContainer.addView(field);
        return field;
    }

    private List<EditTextAutoComplete> allFields() {
        List<EditTextAutoComplete> list = new ArrayList<>();
        for (EditTextAutoComplete field : fields) {
            if (field != null)
                list.add(field);
        }
        for (PartRow part : parts) {
            list.add(part.student);
            if (part.assistant != null)
                list.add(part.assistant);
        }
        return list;
    }

    /**
     * Week fields pick among the brothers, parts among the students with the part, its row and
     * the other person of the part, so the list can rank and filter them. Every other field's
     * person comes along with its label.
     */
    private void openPicker(EditTextAutoComplete field) {
        Bundle args = new Bundle();
        date.putIntoBundle(args);
        args.putString("Hint", field.getHint().toString());
        List assigned = new ArrayList();
        for (EditTextAutoComplete other : allFields())
            addAssignedStudent(assigned, field, other, other.getHint().toString());
        putAssignedStudents(args, assigned);
        PartRow part = null;
        for (PartRow row : parts) {
            if (row.student == field || row.assistant == field)
                part = row;
        }
        if (part == null) {
            int index = field.getId() - 1;
            args.putInt("Option", OPTIONS[index]);
            args.putInt("Week", 1);
            args.putString("Frequency", PRIVILEGES[index] + "Frequency");
            for (int i = 0, n = 0; i < OPTIONS.length; i++) {
                if (OPTIONS[i] == OPTIONS[index])
                    args.putString(++n == 1 ? "IdLast" : "IdLast" + n, ID_COLUMNS[i]);
            }
            if (recordId > 0L)
                args.putLong("_id", recordId);
            ActionUtils.openStudentSelectForOther(this, args, field.getId());
            return;
        }
        args.putLong("_id", part.id);
        if (field == part.assistant) {
            args.putBoolean("AssignmentAssistant", true);
            if (part.student.hasRowId()) {
                args.putLong("idStudent", part.student.getRowId());
                args.putString("StudentName", part.student.getText().toString());
            }
        } else {
            args.putInt("Assignment", part.type);
            if (part.assistant != null && part.assistant.hasRowId())
                args.putLong("idAssistant", part.assistant.getRowId());
        }
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", args);
        startActivityForResult(intent, field.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null)
            applyPick(this, requestCode, data.getExtras());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (EditTextAutoComplete field : allFields())
            field.saveState(outState);
    }

    @Override
    public void onDestroy() {
        photoLoader.destroy();
        super.onDestroy();
    }

    @Override
    protected boolean hasChanges() {
        for (EditTextAutoComplete field : allFields()) {
            if (field.rowChanged)
                return true;
        }
        return CommonHelper.isTextChanged(notesField, "Notes", week);
    }

    @Override
    protected int getDeleteTitle() {
        return R.string.title_activity_midweek_assignment;
    }

    /**
     * Deletes the week's midweek_assignments row; the programme's parts stay.
     */
    @Override
    protected boolean delete() {
        return ensureDatabase().deleteMidweekAssignment(recordId);
    }

    /**
     * A typed name that matches nobody refuses the save.
     */
    @Override
    protected boolean validate() {
        for (EditTextAutoComplete field : allFields()) {
            if (!field.validateSelection(true))
                return false;
        }
        return true;
    }

    /**
     * Hidden week fields stay as stored (-1); the week row is added when the week has none yet.
     */
    @Override
    protected boolean save() {
        try {
            ScheduleDatabase db = ensureDatabase();
            long[] ids = new long[ID_COLUMNS.length];
            for (int i = 0; i < ids.length; i++)
                ids[i] = fields[i] == null ? -1L : fields[i].getRowId();
            ContentValues values = db.buildMidweekValues(date, ids[0], ids[1], ids[2], ids[3], ids[4], ids[5], ids[6],
                    ids[7], ids[8], ids[9], ids[10], ids[11], halls, livings, notesField.getText().toString());
            if (recordId > 0L ? !db.updateMidweekAssignment(recordId, values) : db.addMidweekAssignment(values) == -1L)
                return false;
            for (PartRow part : parts) {
                ContentValues persons = new ContentValues();
                putPerson(persons, "idStudent", part.student);
                if (part.assistant != null)
                    putPerson(persons, "idAssistant", part.assistant);
                db.updateAssignment(part.id, persons);
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    /**
     * One student part of the week (a row of assignments) and its person fields.
     */
    private static class PartRow {
        private long id;
        private int type;
        private EditTextAutoComplete student;
        private EditTextAutoComplete assistant;
    }
}
