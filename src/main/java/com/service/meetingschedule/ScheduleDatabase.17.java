package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import java.util.ArrayList;
import java.util.List;

import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

public class ScheduleDatabase extends BaseDatabase
{
    public static final String YEAR_END = "Year".concat("End");

    static public class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;
        
        /**
         * Column indexes are passed in by the caller, so they must refer to the cursor's own
         * layout.
         */
        ScheduleRow(Context context, Cursor cursor, int ID_PERSON, int NAME, int ASSIGNED, int NOTES
                , int CHAIRMAN, int STATUS, int EXTRA_TWEAK, boolean isStudentMode) {
            super(-1, "", 0);

            status = cursor.getInt( STATUS );

            // Rows flagged this way only carry a fixed label instead of a person
            if( cursor.getInt(EXTRA_TWEAK) == 1 ) {
                // In this branch id, name2 and mark are never set from the cursor. id and mark
                // keep what the base constructor gave them.
                name = context.getString(R.string.label_service_not_discuss);
            } else {
                id = cursor.getLong(ID_PERSON);
                name = cursor.getString(NAME);

                // Fall back to a default label when the notes are empty
                name2 = cursor.getString(NOTES);
                if( StringUtils.isEmpty(name2) && PersonUtils.usesDefaultName(status) ) {
                    name2 = CommonHelper.formatString(context, R.string.label_person_with_role
                            , context.getString(R.string.label_brother));
                }

                // Only an assigned or chairman flag of 1 marks the row. Otherwise mark keeps its
                // initial value.
                if( cursor.getInt(ASSIGNED) == 1 || cursor.getInt(CHAIRMAN) == 1 ) {
                    mark = 1;
                }
            }

            // The description is built for every row, including the rows that show only the fixed
            // label.
            if( isStudentMode ) {
                description = PersonUtils.formatStatus(context, cursor, STATUS, "");
            } else {
                description = PersonUtils.describeStatus(context, cursor, STATUS);
            }
        }

        boolean isName2Empty() {
            return StringUtils.isEmpty(name2);
        }
    }


    // Every given name must resolve to a student, otherwise nothing is saved
    public boolean importMidweekAssignment( DateUtils.CivilDate week, String chairman, String tProspectors
            , String t1, String t2
            , String e1, String e2, String e3
            , String e4, String e5, String e6
            , String tTalk, String TMS
            , String ME ) {

        // Every name is resolved before anything is written, so one unknown name returns false and
        // leaves the week untouched. The chairman, treasures and ministry parts are looked up with
        // 3; prayer, talk and TMS are looked up with 2.
        long idChairman = 0;
        if( !StringUtils.isEmpty(chairman) ) {
            idChairman = findFirstAvailableStudent(chairman.trim(), 3);
            if (idChairman == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idPrayer = 0;
        if( !StringUtils.isEmpty(tProspectors) ) {
            idPrayer = findFirstAvailableStudent(tProspectors.trim(), 2);
            if (idPrayer == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTreasures34 = 0;
        if( !StringUtils.isEmpty(t1) ) {
            idTreasures34 = findFirstAvailableStudent(t1.trim(), 3);
            if (idTreasures34 == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idGems = 0;
        if( !StringUtils.isEmpty(t2) ) {
            idGems = findFirstAvailableStudent(t2.trim(), 3);
            if (idGems == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        // chairmanID ends as 2 when e2 is given, else 1 when only e1 is given, else 0. The later
        // assignment wins, so with both e1 and e2 present the value is 2.
        int chairmanID = 0;
        long idReading = 0;
        if( !StringUtils.isEmpty(e1) ) {
            idReading = findFirstAvailableStudent(e1.trim(), 3);
            if (idReading == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            chairmanID = 1;
        }

        long idInitialCall = 0;
        if( !StringUtils.isEmpty(e2) ) {
            idInitialCall = findFirstAvailableStudent(e2.trim(), 3);
            if (idInitialCall == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            chairmanID = 2;
        }

        long idFirstReturnVisit = 0;
        if( !StringUtils.isEmpty(e3) ) {
            idFirstReturnVisit = findFirstAvailableStudent(e3.trim(), 3);
            if (idFirstReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        // studyTitle follows the same last-wins rule: 3 when e5 is given, else 2 when e4 is given,
        // else 0. e6 does not change it.
        int studyTitle = 0;
        long idSecondReturnVisit = 0;
        if( !StringUtils.isEmpty(e4) ) {
            idSecondReturnVisit = findFirstAvailableStudent(e4.trim(), 3);
            if (idSecondReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            studyTitle = 2;
        }

        long idThirdReturnVisit = 0;
        if( !StringUtils.isEmpty(e5) ) {
            idThirdReturnVisit = findFirstAvailableStudent(e5.trim(), 3);
            if (idThirdReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            studyTitle = 3;
        }

        long idStudy = 0;
        if( !StringUtils.isEmpty(e6) ) {
            idStudy = findFirstAvailableStudent(e6.trim(), 3);
            if (idStudy == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTalk = 0;
        if( !StringUtils.isEmpty(tTalk) ) {
            idTalk = findFirstAvailableStudent(tTalk.trim(), 2);
            if (idTalk == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTmsConductor = 0;
        if( !StringUtils.isEmpty(TMS) ) {
            TMS = TMS.trim();
            idTmsConductor = findFirstAvailableStudent(TMS, 2);
            if (idTmsConductor == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        ContentValues assignment = buildMidweekAssignmentValues( week
                , idChairman, idPrayer
                , idTreasures34, idGems
                , idReading, idInitialCall, idFirstReturnVisit, idSecondReturnVisit, idThirdReturnVisit, idStudy
                , idTalk, idTmsConductor
                , chairmanID, studyTitle, ME );

        StringBuilder args = new StringBuilder();
        args.append( weekClause("midweek_assignments", "Week") );

        List<String> l = new ArrayList<>();
        // The row is matched on the start of the week, so any day inside that week updates the
        // same row.
        DateUtils.CivilDate start = DateUtils.startOfWeek(week);
        String[] st = nameFieldsShort(start);
        addArgs(l, st);
        // A re-import of a week overwrites the existing row instead of adding a second one. An
        // insert happens only when the update matched nothing.
        if( updateWhere("midweek_assignments", assignment, args.toString(), l) ) {
            return true;
        }

        long assignmentId = addMidweekAssignment(assignment);
        return assignmentId != -1;
    }


    public boolean disablePublicTalk(long id) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);
        boolean ok = updateById( "publictalks", cs, id );
        return ok;
    }

    public Cursor getUnassignedPublicTalks( DateUtils.CivilDate week ) {
        StringBuilder where = weekClause("publictalks_assignments", "Week");

        where.append( " AND  " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), nameFieldsShort(week) );
    }

    public Cursor getTaskAssignments( DateUtils.CivilDate date, int meeting ) {
        SelectBuilder cols = new SelectBuilder("tasks_congregation");
        cols.addColumn("_id");
        cols.addColumn("Name");

        StringBuilder select = new StringBuilder();
        // DISTINCT lists a task once even when several brothers share it in the period. A meeting
        // of -1 means any meeting.
        select.append(" SELECT DISTINCT ").append(cols.toString());
        select.append(" FROM ").append("tasks_assignments");
        // The inner join to tasks_congregation drops assignments that have no brother row, even
        // though the first join is a left join.
        select.append(leftJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
        select.append(innerJoin("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));

        DateUtils.PeriodSpec periods = new DateUtils.PeriodSpec(date, 1);

        StringBuilder args = new StringBuilder();
        args.append(periodClause("tasks_assignments", periods));
        List<String> l = new ArrayList<>();
        addArgs(l, periodArgs(periods));

        if (meeting != -1) {
            args.append(" AND ");
            args.append("tasks_assignments").append(".").append("Meeting").append("=?");
            l.add(CommonHelper.asString(Integer.valueOf(meeting)));
        }

        select.append( " WHERE " ).append( toWhere(args) );

        OrderBuilder cols2 = new OrderBuilder( "tasks_congregation", true );
        cols2.addAscending( "Number" );
        cols2.addAscending( "Name" );

        select.append( " ORDER BY " ).append( cols2.toString() );
        return rawQueryList( select.toString(), l );
    }


    public boolean savePublicTalk(int number, String subject ) {
        // A null subject stays null and is stored that way.
        subject = (null != subject) ? subject.trim() : subject;

        ContentValues cs = new ContentValues();
        cs.put("Number", number );
        cs.put("Title", subject);

        // Update first, insert when no row matched
        final String where = "Number".concat("=?");
        if( !updateWhereArgs("publictalks", cs, where, CommonHelper.asString(number)) ) {
            // Disabled is set only when a new talk is inserted. Updating an existing number keeps
            // its current flag.
            cs.put("Disabled", 0);
            return addPublicTalk(cs) != -1;
        }

        return true;
    }

    public boolean disableStudent( long studentId ) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);

        boolean ok = updateById( "students", cs, studentId );
        return ok;
    }


    public Cursor getInvitation(long idInvitation) {
        SelectBuilder cols = new SelectBuilder("invitations");
        cols.addColumn("_id");
        cols.addColumnFrom("students", "_id", "idStudent");
        cols.addExpression( getDefaultStudentName(), "StudentName" );
        cols.addColumnFrom("students", "idCongregation", "idCongregation");
        // The left join gives one row per invitation date, ordered by week. An invitation without
        // dates still yields one row with a null Week.
        cols.addDateColumnFrom("invitations_dates", "Week");

        String id = String.valueOf(idInvitation);
        String sql = " SELECT " + cols.toString() +
                " FROM " + "invitations" +
                innerJoin("invitations", "students", "idStudent", "_id") +
                leftJoin("invitations", "invitations_dates", "_id", "idInvitation") +
                " WHERE " + "invitations" + "." + "_id" +  " = ? " +
                " ORDER BY " + dateOrder("invitations_dates", "Week", true);

        return rawQuery(sql, new String[]{id});
    }

    public Cursor getUnassignedPublicTalksExcept( DateUtils.CivilDate week, long idExcluded ) {
        StringBuilder where = weekClause("publictalks_assignments", "Week");
        List<String> l = new ArrayList<>();
        addArgs(l, nameFieldsShort(DateUtils.startOfWeek(week)));

        // -1 means nothing is excluded. The week arguments are added before the id to match the
        // placeholder order.
        if (idExcluded != -1) {
            where.append(" AND NOT ");
            where.append("publictalks_assignments").append(".").append("_id").append("=?");
            l.add(String.valueOf(idExcluded));
        }

        where.append( " AND  " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), toArgArray(l));
    }

    public Cursor getTaskAssignmentDetails( DateUtils.PeriodSpec periods, int meeting ) {
        SelectBuilder cols = new SelectBuilder("tasks_assignments");
        cols.addDateColumn("Week");
        cols.addColumnFrom("tasks_congregation", "_id", "idTask");
        cols.addExpression(fullNameColumn(context, "students"), "AssignedName");
        cols.addColumnFrom("service_groups", "Name", "GroupDesc");
        cols.addColumn("Notes");

        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append(cols.toString());
        select.append(" FROM ").append("tasks_assignments");
        select.append(leftJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
        select.append(innerJoin("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        // One row comes back per brother row. The left joins keep rows that have only a person or
        // only a group.
        select.append(leftJoin("tasks_assignments_brothers", "students", "idAssigned", "_id"));
        select.append(leftJoin("tasks_assignments_brothers", "service_groups", "idGroup", "_id"));

        StringBuilder args = new StringBuilder();
        args.append(periodClause("tasks_assignments", periods));
        List<String> l = new ArrayList<>();
        addArgs(l, periodArgs(periods));

        if (meeting != -1) {
            args.append(" AND ");
            args.append("tasks_assignments").append(".").append("Meeting").append("=?");
            l.add(CommonHelper.asString(Integer.valueOf(meeting)));
        }

        select.append( " WHERE " ).append( toWhere(args) );

        OrderBuilder order = new OrderBuilder( "tasks_assignments", true );
        order.addDateOrder();
        order.addAscendingFrom( "tasks_congregation", "Number" );
        order.addAscendingFrom( "tasks_congregation", "Name" );
        // Sorting last by the brother row id keeps rows within one task in ascending id order.
        order.addAscendingFrom( "tasks_assignments_brothers", "_id" );

        select.append( " ORDER BY " ).append( order.toString() );
        return rawQueryList( select.toString(), l );
    }

    public boolean importPublicTalk(int number, String subject, long idGroup, int disabled, String notes) {
        subject = (null != subject) ? subject.trim() : subject;

        ContentValues cs = new ContentValues();
        cs.put("Number", number);
        cs.put("Title", subject);
        cs.put("Disabled", disabled);
        // Notes and group are written only when given, so an update keeps the stored values.
        // Disabled is always overwritten.
        if (!StringUtils.isEmpty(notes)) {
            cs.put("Notes", notes);
        }
        if (idGroup != 0) {
            cs.put("idGroup", idGroup);
        }

        if( updateWhereArgs("publictalks", cs, "Number".concat("=?"), CommonHelper.asString(number)) ) {
            return true;
        }

        return addPublicTalk(cs) != -1;
    }

    public ContentValues buildTimeSlotValues( long idPerson, DateUtils.CivilDate start, DateUtils.CivilDate end, String options) {
        ContentValues cv = new ContentValues();
        cv.put("idPublisher", idPerson);
        start.putValues(cv, "Ini");
        end.putValues(cv, "End");
        cv.put("Notes", clean(options));
        return cv;
    }

    public long insertPublicTalkAssignment(ContentValues cs) {
        return insert("publictalks_assignments", cs);
    }

    public long insertMaleStudent(ContentValues cs) {
        // The caller's ContentValues is changed in place. The same object, with SexMF set, is
        // handed to the follow-up calls.
        cs.put( "SexMF", 1 );
        long id = insert("students", cs);

        saveListTalks(id, cs, true);
        updateShortcut(id, cs, false);

        return id;
    }

    public boolean deactivateStudent( long studentId ) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);

        boolean ok = updateById( "students", cs, studentId );
        return ok;
    }

    public Cursor getInvitationTalks(long idInvitation) {
        String sql = " SELECT " + "invitations_talks" + "." + "idTalk" +
                " FROM " + "invitations" +
                innerJoin("invitations", "invitations_talks", "_id", "idInvitation") +
                " WHERE " + "invitations" + "." + "_id" + " = ? ";

        return rawQuery(sql, new String[]{String.valueOf(idInvitation)});
    }

    public Cursor getOtherCongregationPublicTalks( DateUtils.CivilDate week ) {
        StringBuilder where = weekClause("publictalks_assignments", "Week");

        where.append( " AND NOT " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), nameFieldsShort(week) );
    }

    public Cursor getParticipantTasks(long idParticipant) {
        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append("tasks_congregation").append(".").append("_id").append(" AS ").append("idTask").append(",");
        select.append("tasks_congregation").append(".").append("Name").append(",");
        select.append("tasks_congregation").append(".").append("Elders").append(",");
        select.append("tasks_congregation").append(".").append("Assistants").append(",");
        select.append("tasks_congregation").append(".").append("BaptizedBrothers").append(",");
        select.append("tasks_congregation").append(".").append("PublishersMale").append(",");
        select.append("tasks_congregation").append(".").append("BaptizedSisters").append(",");
        select.append("tasks_participants").append(".").append("idParticipant").append(",");
        // A task without a row for this participant counts as frequency 100.
        select.append("IfNull(").append("tasks_participants").append(".").append("Frequency").append(", 100) AS ").append("Frequency");
        select.append(" FROM ").append("tasks_congregation");

        // The participant filter is part of the join so tasks without a row still show up
        select.append(leftJoin("tasks_congregation", "tasks_participants", "_id", "idTask"));
        select.append(" AND ").append("tasks_participants").append(".").append("idParticipant").append("=? ");
        select.append(" WHERE ").append("tasks_congregation").append(".").append("Disabled").append(" =? ");

        select.append(" ORDER BY ").append("tasks_congregation").append(".").append("Number").append(",");
        select.append("tasks_congregation").append(".").append("Name");

        // Arguments follow placeholder order: the participant id for the join, then "0" for
        // Disabled.
        return rawQuery(select.toString(), new String[]{String.valueOf(idParticipant), "0"});
    }

    public boolean importServiceAssignment(long idLocation, DateUtils.CivilDate date, String hourStart, String hourEnd
            , String publishers, String notes) {
        String start = hourStart;
        String end = hourEnd;
        // Without a location and both hours nothing is read or written and the import reports
        // false.
        if (idLocation != 0 && !StringUtils.isEmpty(hourStart) && !StringUtils.isEmpty(hourEnd)) {
            // Look for an existing slot at this location that overlaps the given hours
            StringBuilder where = new StringBuilder();
            where.append(dateClause("service_assignments"));
            where.append(" AND ").append("service_assignments").append(".").append("idLocation").append(" =? ");
            where.append(" AND ").append("service_assignments").append(".").append("HourStart").append(" <=? ");
            where.append(" AND ").append("service_assignments").append(".").append("HourEnd").append(" >=? ");

            List<String> l = new ArrayList<>();
            addArgs(l, nameFieldsShort(date));
            l.add(String.valueOf(idLocation));
            // Binding follows placeholder order, so hourEnd goes before hourStart. A slot matches
            // when its start <= the new end and its end >= the new start. For example, stored
            // 09:00-11:00 and new 10:30-12:00 overlap because 09:00 <= 12:00 and 11:00 >= 10:30.
            // The comparison is textual, so hours need the same zero-padded format.
            l.add(hourEnd);
            l.add(hourStart);

            long existingId = 0;
            Cursor cursor = null;
            try {
                cursor = query("service_assignments", new String[]{"_id", "HourStart", "HourEnd"}
                        , where.toString(), l, null, null);
                // Only the first overlapping slot is merged with the new hours. Any other
                // overlapping slots are left as they are.
                if (cursor != null && cursor.moveToFirst()) {
                    existingId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    start = StringUtils.mergeStart(hourStart, cursor.getString(cursor.getColumnIndexOrThrow("HourStart")));
                    end = StringUtils.mergeEnd(hourEnd, cursor.getString(cursor.getColumnIndexOrThrow("HourEnd")));
                }
            } catch (Exception e) {
                ErrorReporter.report(e, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            List<Long> attendants = new ArrayList<>();
            if (!StringUtils.isEmpty(publishers)) {
                // Names may be separated by ';' or ','. Blank entries are skipped. One unknown
                // name returns false before any slot is written.
                for (String name : publishers.replace(";", ",").split(",")) {
                    if (!StringUtils.isEmpty(name)) {
                        Long idPublisher = findStudentId(name.trim());
                        if (idPublisher.longValue() == 0) {
                            return false;
                        }
                        attendants.add(idPublisher);
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("HourStart", start);
            values.put("HourEnd", end);
            if (!StringUtils.isEmpty(notes)) {
                values.put("Notes", notes);
            }

            if (existingId != 0) {
                if (!updateById("service_assignments", values, existingId)) {
                    return false;
                }
                // Attendants are saved with the hours as passed in, not the merged start and end
                // written to the slot.
                saveServiceAssignmentBrothers(existingId, hourStart, hourEnd, attendants);
            } else {
                // Location, date and weekday are set only on insert. An update leaves them as
                // stored.
                values.put("idLocation", idLocation);
                date.writeTo(values);
                values.put("DayOfWeek", date.getDayOfWeek());
                long newId = insertServiceAssignment(values);
                if (newId == -1) {
                    return false;
                }
                saveServiceAssignmentBrothers(newId, hourStart, hourEnd, attendants);
            }
            return true;
        }
        return false;
    }

    public Cursor getStudentAssignments( long idStudent ) {
        return queryInvitations( "idStudent".concat("=?"), new String[] { String.valueOf(idStudent) });
    }


    public Cursor getPublicTalkSpeakers(String criteria, long idTalk, boolean option) {
        StringBuilder query = new StringBuilder();
        query.append("publictalks_speakers").append(".").append("idTalk").append("=? ");
        query.append(" AND ").append("students").append(".").append("Disabled").append("=? ");
        query.append(" AND ").append("students").append(".").append("Approved").append("=? ");

        // Arguments follow placeholder order: talk id, then Disabled = 0, then Approved = 1.
        List<String> l = new ArrayList<>();
        l.add( String.valueOf(idTalk) );
        l.add("0");
        l.add("1");

        return queryStudentsWithTalks(criteria, query, l, 2, false, option, false, idTalk);
    }

    public Cursor getParticipantTaskFrequencies(long idParticipant) {

        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append("tasks_congregation").append(".").append("Name").append(",");
        select.append("IfNull(").append("tasks_participants").append(".").append("Frequency").append(", 100) AS ").append("Frequency");
        select.append(" FROM ").append("tasks_congregation");

        // The inner joins return only tasks that have a row for this participant. IfNull still
        // covers a stored null Frequency.
        select.append(innerJoin("tasks_congregation", "tasks_participants", "_id", "idTask"));
        select.append(innerJoin("tasks_participants", "students", "idParticipant", "_id"));
        select.append(" WHERE ").append("tasks_participants").append(".").append("idParticipant").append("=? AND ");
        select.append("tasks_congregation").append(".").append("Disabled").append(" =? ");
        select.append(elderTaskClause());

        select.append(" ORDER BY ").append("tasks_congregation").append(".").append("Number").append(",");
        select.append("tasks_congregation").append(".").append("Name");

        List<String> l = new ArrayList<>();
        l.add(String.valueOf(idParticipant));
        l.add("0");
        // The flags from defaultFlags are appended last and must line up with the placeholders
        // added by elderTaskClause.
        l.addAll(defaultFlags());

        return selectList(select.toString(), l);
    }

    public boolean saveStudent(Long studentId, String fname1, String lname1, String fname2, String picture1
            , boolean sex, int participateInAss, int participateInAssFrequency
            , int participateInSchool, int participateInSchoolFrequency
            , int participateInBothWitnessing
            , int transportation, long idGroup
            , int isPioneerTemp, int isPioneer, int isMinisterial, int isElder, int disabled
            , DateUtils.CivilDate birth, DateUtils.CivilDate baptism, String phone, String email, String description) {

        // The highest flag wins: elder 4, ministerial 3, temporary pioneer 2, otherwise 1. For
        // example, isMinisterial = 1 with isPioneerTemp = 1 gives 3. isPioneer does not affect the
        // status and is stored on its own.
        int status = isElder == 1 ? 4 : ( isMinisterial == 1 ? 3 : ( isPioneerTemp == 1 ? 2 : 1 ) );

        ContentValues cv = new ContentValues();
        cv.put("FirstName", clean(fname1));
        cv.put("LastName", clean(lname1));
        cv.put("IdContact", fname2);
        cv.put("thumbnailUri", picture1);
        cv.put("FieldServiceMeeting", participateInAss);
        cv.put("FieldServiceMeetingFrequency", normalizePercent(participateInAssFrequency));
        cv.put("PublicWitnessing", participateInSchool);
        cv.put("PublicWitnessingFrequency", normalizePercent(participateInSchoolFrequency));
        cv.put("PublicMetropolitan", participateInBothWitnessing);
        cv.put("Transport", transportation);
        cv.put("Disabled", disabled);
        cv.put("SexMF", sex);
        cv.put("Status", status);
        cv.put("Pioneer", isPioneer);
        // A group of 0 is not written, so an update keeps the current group.
        if (idGroup != 0) {
            cv.put("idGroup", idGroup);
        }

        // Empty dates are not written, so an update keeps the stored birth and baptism.
        if (!birth.isEmpty()) {
            birth.putValues(cv, "Birth");
        }

        if (!baptism.isEmpty()) {
            baptism.putValues(cv, "Bapt");
        }

        // Phone, email and notes are written only when given, so blank input never clears a stored
        // value.
        if (!StringUtils.isEmpty(phone)) {
            cv.put("PhoneMobile", phone);
        }
        if (!StringUtils.isEmpty(email)) {
            cv.put("Email", email);
        }

        if (!StringUtils.isEmpty(description)) {
            cv.put("Notes", description);
        }

        // Match an existing student by name, insert a new one otherwise
        StringBuilder query = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();

        query.append(toWhere(scopedStudentClause(fname1, lname1)));
        long id = queryLong("students", "_id", query.toString(), args, -1);
        if (-1 == id) {
            // Chairman starts at 0 only for new students. An update leaves it unchanged.
            cv.put("Chairman", 0);
            long newID = insert("students", cv);
            return newID != -1;
        }

        return updateById("students", cv, id);
    }

}
