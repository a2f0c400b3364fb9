package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import app.db.BaseDatabase;
import app.db.MenuAdapter;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.StringUtils;

public class ScheduleDatabase extends BaseDatabase {

    /**
     * These hold "YearWeek" and "YearEnd".
     */
    public static final String yearWeek="Year".concat("Week"),YEAR_END="Year".concat("End");

    public static class ScheduleRow extends BaseItem {

        String name2;
        String description;
        int status;

        /**
         * The row starts as id -1, empty name and code 0. When the names column is 1, it keeps
         * that id and code and shows the "no one" text. Otherwise code becomes 1 if column a or b
         * is 1, and an empty name2 for a disabled status is filled with the disability text.
         */
        ScheduleRow(Context c, Cursor rs, int i_id, int i_name, int i_a, int i_a2, int i_b, int i_status, int i_names, boolean showMarks) {
            super(-1L, "", 0);
            status = rs.getInt(i_status);
            if (rs.getInt(i_names) == 1) {
                name = c.getString(R.string.schedule_noone);
            } else {
                id = rs.getLong(i_id);
                name = rs.getString(i_name);
                name2=rs.getString(i_a2);
                if (StringUtils.isEmpty(name2) && PersonUtils.isDisabled(status)) {
                    name2 = CommonHelper.getFormattedString(c, R.string.Disabled, c.getString(R.string.Disability));
                }
                if (rs.getInt(i_a) == 1 || rs.getInt(i_b) == 1) {
                    code = 1;
                }
            }
            // showMarks selects the detailed status text over the short one.
            if (showMarks) {
                description = PersonUtils.formatStatusDetail(c, rs, i_status, "");
            } else {
                description = PersonUtils.formatStatus(c, rs, i_status);
            }
        }

        /**
         * True when name2 is empty.
         */
        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }

    }

    public ContentValues buildPersonValues(String _first, String _last, String idContact, String thumbnail, boolean sex, Integer Disability, int bibleReading, int i_assistants, int i_body, int i_return, int i_studies, int i_explaining, int Talk, int i_frequency, int Prayers, int ChairmanLAMM, int Treasures, int Gems, int discussion, int Counselor, int Living, int CongregationBS, int ReaderBS, int Chairman, int ReaderW, int PrayersFrequency, int ChairmanLAMMFrequency, int TreasuresFrequency, int GemsFrequency, int DiscussionFrequency, int CounselorFrequency, int LivingFrequency, int CongregationBSFrequency, int ReaderBSFrequency, int ChairmanFrequency, int ReaderWFrequency,
                                           int _status, DateUtils.CivilDate _birth, DateUtils.CivilDate Bapt, int i_pioneer, long idGroup, int FieldServiceMeeting, int FieldServiceMeetingFrequency, int PublicWitnessing, int PublicWitnessingFrequency, int PublicMetropolitan, int Transport, int Favorite, String phone, String Email, String Notes) {
        ContentValues values = new ContentValues();
        values.put("FirstName", toDbString(_first));
        values.put("LastName", toDbString(_last));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnail);
        // Only when sex is true are these parts written. Otherwise every one of them and its
        // frequency is set to NULL, so switching a person to 0 clears the earlier values instead
        // of leaving them in place. The reader parts below are stored for both.
        if (sex) {
            values.put("SexMF", 1);
            values.put("BibleReading", bibleReading);
            values.put("Talk", Talk);
            values.put("Prayers", Prayers);
            values.put("ChairmanLAMM", ChairmanLAMM);
            values.put("Treasures", Treasures);
            values.put("Gems", Gems);
            values.put("discussion", discussion);
            values.put("Counselor", Counselor);
            values.put("Living", Living);
            values.put("CongregationBS", CongregationBS);
            values.put("Chairman", Chairman);
            values.put("PrayersFrequency", PrayersFrequency);
            values.put("ChairmanLAMMFrequency", ChairmanLAMMFrequency);
            values.put("TreasuresFrequency", TreasuresFrequency);
            values.put("GemsFrequency", GemsFrequency);
            values.put("DiscussionFrequency", DiscussionFrequency);
            values.put("CounselorFrequency", CounselorFrequency);
            values.put("LivingFrequency", LivingFrequency);
            values.put("CongregationBSFrequency", CongregationBSFrequency);
            values.put("ChairmanFrequency", ChairmanFrequency);
        } else {
            values.put("SexMF", 0);
            values.putNull("BibleReading");
            values.putNull("Talk");
            values.putNull("Prayers");
            values.putNull("ChairmanLAMM");
            values.putNull("Treasures");
            values.putNull("Gems");
            values.putNull("discussion");
            values.putNull("Counselor");
            values.putNull("Living");
            values.putNull("CongregationBS");
            values.putNull("Chairman");

            values.putNull("PrayersFrequency");
            values.putNull("ChairmanLAMMFrequency");
            values.putNull("TreasuresFrequency");
            values.putNull("GemsFrequency");
            values.putNull("DiscussionFrequency");
            values.putNull("CounselorFrequency");
            values.putNull("LivingFrequency");
            values.putNull("CongregationBSFrequency");
            values.putNull("ChairmanFrequency");
        }
        values.put("ReaderBS", ReaderBS);
        values.put("ReaderBSFrequency", ReaderBSFrequency);
        values.put("ReaderW", ReaderW);
        values.put("ReaderWFrequency", ReaderWFrequency);

        values.put("Disabled", Disability);
        values.put("InitialCall", i_body);
        values.put("ReturnVisits", i_return);
        values.put("BibleStudy", i_studies);
        values.put("Explaining", i_explaining);
        values.put("Assistant", i_assistants);
        // A negative frequency is stored as 100 rather than as given, so -1 becomes 100; zero and
        // positive values pass through unchanged.
        values.put("Frequency", i_frequency<0?100:i_frequency);
        values.put("Status", _status);
        // Pioneer is kept only from status 2 upward; for 0 or 1 it is cleared even if i_pioneer is
        // set.
        if(_status<2){
            values.putNull("Pioneer");
        }else{
            values.put("Pioneer",i_pioneer);
        }
        // Approved is nulled only for status below 3. At 3 or above it is left out of the values,
        // so an update keeps whatever the row already holds.
        if (_status < 3) {
            values.putNull("Approved");
        }
        // An idGroup of 0 means no group and is stored as NULL, not as 0.
        if(idGroup==0L){
            values.putNull("idGroup");
        }else{
            values.put("idGroup",idGroup);
        }

        values.put("FieldServiceMeeting", FieldServiceMeeting);
        values.put("FieldServiceMeetingFrequency", FieldServiceMeetingFrequency);
        values.put("PublicWitnessing", PublicWitnessing);
        values.put("PublicWitnessingFrequency", PublicWitnessingFrequency);
        values.put("PublicMetropolitan", PublicMetropolitan);
        values.put("Transport", Transport);
        values.put("Favorite", Favorite);

        // Both dates are written under their column prefixes, "Birth" and "Bapt".
        _birth.putValues(values, "Birth");
        Bapt.putValues(values, "Bapt");

        values.put("PhoneMobile", toDbString(phone));
        values.put("Email", toDbString(Email));
        values.put("Notes", toDbString(Notes));
        return values;
    }

    public ContentValues buildAssignmentValues(long idStudent, long idAssistant, DateUtils.CivilDate date, String Time, String StudyPoint, String TXTStudyPoint, String Number, int Absent, int Assignment, String other, int Video, int Hall, String notes) {
        ContentValues values = new ContentValues();

        // A zero id means no student or assistant and becomes NULL in the column.
        if (idStudent == 0L) {
            values.putNull("idStudent");
        } else {
            values.put("idStudent", idStudent);
        }
        if (idAssistant == 0L) {
            values.putNull("idAssistant");
        } else {
            values.put("idAssistant", idAssistant);
        }

        date.putValues(values);
        // the week the assignment falls in is stored beside its own date
        DateUtils.startOfWeek(date).putValues(values, "Week");

        values.put("Absent", Absent);
        // Time, StudyPoint and Number arrive as text and are stored as integers through
        // putNullableInt.
        putNullableInt(values, "Time", CommonHelper.parseInteger(Time));
        putNullableInt(values, "StudyPoint", CommonHelper.parseInteger(StudyPoint));
        values.put("StudyPointTxt", toDbString(TXTStudyPoint));

        putNullableInt(values, "Number", CommonHelper.parseInteger(Number));
        values.put("Assignment", Assignment);
        // An empty other text is stored as NULL rather than as an empty string.
        if (StringUtils.isEmpty(other)) {
            values.putNull("OtherTxt");
        } else {
            values.put("OtherTxt", other);
        }
        values.put("Video", Video);
        values.put("Hall", Hall);
        values.put("Notes", toDbString(notes));
        return values;
    }


    public boolean hasArrangement(long i_id) {
        return hasRecord("arrangements", i_id);
    }

    public boolean hasCongregation(long i_id) {
        return hasRecord("congregation", i_id);
    }

    public boolean hasPublicTalkSubject(long i_id, String i_subject) {
        return hasRecordWithText("publictalks_subjects", i_id, i_subject);
    }

    @Override
    public void onCreateDb(SQLiteDatabase db) {
        createTables2(db);
    }

    /**
     * Group id -4 reads assignments, passing the first-part flag and its negation. Any other group
     * reads speaker assignments, with the third flag true only for group id -2.
     */
    public Cursor queryScheduleRows(MenuAdapter.MenuItem2 menuItem,MenuAdapter.MenuItem2 menuItemSaved,DateUtils.CivilDate date,int i_get_talk_param,boolean updateIndispos,boolean speaker) {
        if(menuItem.getGroupId()==-4){
            boolean is1st=PersonUtils.isFirstPart(i_get_talk_param,speaker);
            return getAssignments(menuItemSaved, date, i_get_talk_param, updateIndispos, is1st, !is1st);
        }
        return getSpeakerAssignments(menuItemSaved, date, i_get_talk_param, updateIndispos, true, false, menuItem.getGroupId()==-2, false);
    }

    public Cursor searchSchedule(String c_keywords, String c_congregation, CommonHelper.GroupItem modelCongregation, int day, boolean order, Bundle lookupOptions, boolean adminOptions) {
        // The filter and its arguments are built from the same inputs so their placeholders and
        // values line up.
        return queryStudents(c_keywords, day, order, lookupOptions, adminOptions,
            buildAssignmentFilter(c_congregation,modelCongregation,day,lookupOptions),
            buildArgs(c_congregation,modelCongregation,day,lookupOptions));
    }
}
