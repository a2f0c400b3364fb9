package com.service.meetingschedule;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of a speaker's invitation (a row of invitations): its date and hour, the talks (typed as
 * their numbers, kept as ids in invitations_talks) and the weeks the speaker is invited for,
 * checked in a list of weeks (invitations_dates). The extras are "idStudent" and "StudentName",
 * with "_id" and the row's date and "Hour" (ScheduleDatabase.getStudentAssignments) for one to
 * open. ScheduleDatabase has no update of an invitation, so saving an opened one replaces it.
 * Returns RESULT_OK with "_id" after a save or a delete.
 */
public class InvitationDetailSave extends RecordEditActivity {
    /** The weeks offered from this week on. */
    private static final int WEEKS = 26;

    private Bundle arguments;
    private EditTextDate dateField;
    private EditText hourField;
    private EditText talksField;
    private ListView weeksList;
    private final List<DateUtils.CivilDate> weeks = new ArrayList<>();
    private String savedTalks = "";
    private String savedWeeks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.talks_invitation);
        setContentView(R.layout.invitation_detail_save);
        arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        recordId = arguments.getLong("_id", -1L);
        if (recordId <= 0L)
            DateUtils.today().putIntoBundle(arguments);
        getSupportActionBar().setSubtitle(arguments.getString("StudentName"));
        dateField = (EditTextDate) findViewById(R.id.invitation_date);
        hourField = (EditText) findViewById(R.id.invitation_hour);
        talksField = (EditText) findViewById(R.id.invitation_talks);
        weeksList = (ListView) findViewById(R.id.invitation_weeks);

        List<DateUtils.CivilDate> invited = loadInvitation();
        // From the earlier of this week and the first week invited, WEEKS weeks and up to the last one.
        DateUtils.CivilDate week = DateUtils.startOfWeek(DateUtils.today());
        if (!invited.isEmpty() && week.isAfter(invited.get(0)))
            week = invited.get(0).copy();
        DateUtils.CivilDate last = invited.isEmpty() ? week.copy() : invited.get(invited.size() - 1);
        List<String> texts = new ArrayList<>();
        while (weeks.size() < WEEKS || !week.isAfter(last)) {
            weeks.add(week.copy());
            texts.add(week.formatWeek(this));
            week.addDays(7);
        }
        weeksList.setAdapter(new ArrayAdapter<>(this, R.layout.invitation_row, R.id.id_7f090234, texts));
        if (savedInstanceState == null) {
            dateField.setDate(arguments);
            hourField.setText(arguments.getString("Hour"));
            talksField.setText(savedTalks);
            for (int i = 0; i < weeks.size(); i++) {
                for (DateUtils.CivilDate date : invited) {
                    if (date.isSameDate(weeks.get(i)))
                        weeksList.setItemChecked(i, true);
                }
            }
        }
        savedWeeks = checkedWeeks().toString();
    }

    /**
     * The opened invitation's weeks (getInvitation, in week order) and its talks
     * (getInvitationTalks), whose numbers go to savedTalks.
     */
    private List<DateUtils.CivilDate> loadInvitation() {
        List<DateUtils.CivilDate> invited = new ArrayList<>();
        if (recordId <= 0L)
            return invited;
        Cursor cursor = ensureDatabase().getInvitation(recordId);
        while (cursor.moveToNext()) {
            DateUtils.CivilDate week = new DateUtils.CivilDate(cursor, "Week");
            if (!week.isEmpty())
                invited.add(week);
        }
        cursor.close();
        cursor = ensureDatabase().getInvitationTalks(recordId);
        while (cursor.moveToNext()) {
            Cursor talk = ensureDatabase().getPublicTalk(cursor.getLong(0));
            if (talk.moveToFirst())
                savedTalks = StringUtils.join(savedTalks, ", ", talk.getString(talk.getColumnIndex("Number")));
            talk.close();
        }
        cursor.close();
        return invited;
    }

    private List<DateUtils.CivilDate> checkedWeeks() {
        List<DateUtils.CivilDate> dates = new ArrayList<>();
        for (int i = 0; i < weeks.size(); i++) {
            if (weeksList.isItemChecked(i))
                dates.add(weeks.get(i));
        }
        return dates;
    }

    /**
     * The ids of the talks typed; a number that no talk has is left out.
     */
    private String getTalkIds() {
        String ids = "";
        for (String number : talksField.getText().toString().split("[, ]+")) {
            if (number.isEmpty())
                continue;
            Cursor talk = ensureDatabase().getGroup(Integer.parseInt(number));
            if (talk.moveToFirst())
                ids = StringUtils.join(ids, ",", talk.getString(talk.getColumnIndex("_id")));
            talk.close();
        }
        return ids;
    }

    @Override
    protected boolean hasChanges() {
        return CommonHelper.isDateChanged(dateField, arguments) || CommonHelper.isTextChanged(hourField, "Hour", arguments)
                || !talksField.getText().toString().equals(savedTalks) || !checkedWeeks().toString().equals(savedWeeks);
    }

    @Override
    protected int getDeleteTitle() {
        return R.string.talks_invitation;
    }

    @Override
    protected boolean delete() {
        return ensureDatabase().deleteInvitation(recordId);
    }

    @Override
    protected boolean validate() {
        return dateField.validate(true, true);
    }

    @Override
    protected boolean save() {
        try {
            ContentValues values = new ContentValues();
            values.put("idStudent", arguments.getLong("idStudent"));
            dateField.getDate().putValues(values);
            values.put("Hour", hourField.getText().toString().trim());
            String talkIds = getTalkIds();
            if (recordId > 0L && !ensureDatabase().deleteInvitation(recordId))
                return false;
            recordId = ensureDatabase().addInvitation(values, checkedWeeks(), talkIds);
            return recordId != -1L;
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }
}
