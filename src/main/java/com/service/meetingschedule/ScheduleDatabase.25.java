package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.db.BaseDatabase;
import app.db.MenuAdapter;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs the schedule, assignment, public talk and student queries. Bind arguments are
 * collected in lists whose order must match the order of the "?" placeholders in the SQL text as
 * it is assembled.
 */
public class ScheduleDatabase extends BaseDatabase {
    public static final String yearWeek = "Year".concat("Week");
    public static final String monthWeek = "Month".concat("Week");
    public static final String dayIni = "Day".concat("Ini");
    public static final String yearIni = "Year".concat("Ini");

    /**
     * One display row read from a cursor. Column positions are passed in, so the same constructor
     * serves queries whose columns sit in different places.
     */
    public static class ScheduleRow extends BaseItem {
        String description;
        String name2;
        int status;

        ScheduleRow(Context context, Cursor cursor, int idIndex, int nameIndex, int firstFlagIndex, int secondNameIndex, int secondFlagIndex, int statusIndex, int unsetIndex, boolean withSuffix) {
            // Starts as id -1, empty name and code 0. A row whose unset column is 1 keeps that id
            // and code and leaves name2 null.
            super(-1L, "", 0);
            status = cursor.getInt(statusIndex);
            // An unset row gets only a resource string as its name; id, name2 and the flag columns
            // are not read.
            if (cursor.getInt(unsetIndex) == 1) {
                name = context.getString(2131755827);
            } else {
                id = cursor.getLong(idIndex);
                name = cursor.getString(nameIndex);
                name2 = cursor.getString(secondNameIndex);
                // The fallback second name is used only when the stored one is null or empty and
                // the status asks for a default.
                if (StringUtils.isNullOrEmpty(name2) && PersonUtils.needsDefaultName(status)) {
                    name2 = CommonHelper.formatString(context, 2131755825, context.getString(2131755050));
                }
                // Code becomes 1 when either flag column is 1; otherwise it stays 0.
                if (cursor.getInt(firstFlagIndex) == 1 || cursor.getInt(secondFlagIndex) == 1) {
                    code = 1;
                }
            }
            // The description is filled for unset rows as well, from the same status column.
            if (withSuffix) {
                description = PersonUtils.getDescriptionText(context, cursor, statusIndex, "");
            } else {
                description = PersonUtils.getDescription(context, cursor, statusIndex);
            }
        }

        boolean isSecondNameEmpty() {
            return StringUtils.isNullOrEmpty(name2);
        }
    }

    /**
     * listType -17 filters to location group 2 and -16 to group 1; any other value adds no group
     * filter and passes group id -2 on. The left joins give one row per assignment, group and
     * publisher combination. For example, an assignment in 2 groups with 3 publishers yields 6
     * rows, and one with no groups or publishers still yields a single row with nulls.
     */
    public Cursor getServiceAssignments(int listType, DateUtils.PeriodSpec periodSpec, boolean sortAscending, boolean orderDesc, boolean listFlag, boolean detailFlag, boolean locationFirst) {
        long groupId;
        List arrayList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        SelectBuilder selectBuilder = createServiceSelect(true);
        selectBuilder.addExpression("1", "GroupSort");
        selectBuilder.addColumnAs("service_groups", "_id", "GroupListIds");
        selectBuilder.addColumnAs("service_groups", "Name", "GroupListNames");
        selectBuilder.addColumnAs("service_assignments_publishers", "_id", "PublicWitnessing");
        selectBuilder.addColumnAs("service_assignments_publishers", "HourStart", "HourStartPW");
        selectBuilder.addColumnAs("service_assignments_publishers", "HourEnd", "HourEndPW");
        selectBuilder.addColumnAs("publishers", "_id", "idPublisher");
        selectBuilder.addExpression(fullNameExpression(this.context, "publishers"), "PublisherName");
        selectBuilder.addColumnAs("publishers", "Favorite", "PublisherFavorite");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ");
        sqlBuilder.append(selectBuilder);
        sqlBuilder.append(" FROM ");
        sqlBuilder.append("service_assignments");
        sqlBuilder.append(leftJoin("service_assignments", "locations", "idLocation", "_id"));
        sqlBuilder.append(leftJoin("service_assignments", "students", "idConductor", "_id"));
        sqlBuilder.append(leftJoin("service_assignments", "service_assignments_groups", "_id", "idAssignment"));
        sqlBuilder.append(leftJoin("service_assignments_groups", "service_groups", "idGroup", "_id"));
        sqlBuilder.append(leftJoin("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
        sqlBuilder.append(leftJoinAs("service_assignments_publishers", "students", "publishers", "idPublisher", "_id"));
        // The period condition comes first, so its arguments must be added before the group id
        // below.
        sb.append(periodWhere("service_assignments", periodSpec));
        addArgs(arrayList, periodArgs(periodSpec));
        if (listType != -17) {
            if (listType != -16) {
                groupId = -2;
            } else {
                sb.append(" AND ");
                sb.append("locations");
                sb.append(".");
                sb.append("idGroup");
                sb.append("=?");
                arrayList.add(String.valueOf(1));
                groupId = 1;
            }
        } else {
            sb.append(" AND ");
            sb.append("locations");
            sb.append(".");
            sb.append("idGroup");
            sb.append("=?");
            arrayList.add(String.valueOf(2));
            groupId = 2;
        }
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append(finishWhere(sb));
        OrderBuilder order = new OrderBuilder("service_assignments", sortAscending);
        order.addDateOrder();
        sqlBuilder.append(" ORDER BY ");
        sqlBuilder.append(order);
        // Every branch below ends its item with a comma, and the list always closes with
        // ConductorName, so no trailing comma is left.
        sqlBuilder.append(",");
        // The only difference is whether the location name sorts before or after the assignment
        // hours.
        if (locationFirst) {
            sqlBuilder.append("LocationName");
            sqlBuilder.append(",");
            sqlBuilder.append("service_assignments");
            sqlBuilder.append(".");
            sqlBuilder.append("HourStart");
            sqlBuilder.append(",");
            sqlBuilder.append("service_assignments");
            sqlBuilder.append(".");
            sqlBuilder.append("HourEnd");
            sqlBuilder.append(",");
        } else {
            sqlBuilder.append("service_assignments");
            sqlBuilder.append(".");
            sqlBuilder.append("HourStart");
            sqlBuilder.append(",");
            sqlBuilder.append("service_assignments");
            sqlBuilder.append(".");
            sqlBuilder.append("HourEnd");
            sqlBuilder.append(",");
            sqlBuilder.append("LocationName");
            sqlBuilder.append(",");
        }
        // Publisher hours and id come last, so the witnessing rows of one assignment stay together
        // in their own time order.
        sqlBuilder.append("HourStartPW");
        sqlBuilder.append(",");
        sqlBuilder.append("HourEndPW");
        sqlBuilder.append(",");
        sqlBuilder.append("service_assignments_publishers");
        sqlBuilder.append(".");
        sqlBuilder.append("_id");
        sqlBuilder.append(",");
        sqlBuilder.append("GroupListNames");
        sqlBuilder.append(",");
        sqlBuilder.append("ConductorName");
        // Special week ordering is added only for period type -10.
        if (periodSpec.type == -10) {
            sqlBuilder.append(",").append(specialWeekOrder("specialweeks", "", sortAscending));
        }
        // The group id chosen above (1, 2 or -2) is passed along with the finished SQL.
        return loadSchedule(periodSpec, sortAscending, orderDesc, new CommonHelper.GroupItem(groupId), sqlBuilder.toString(), arrayList, listFlag, detailFlag, locationFirst);
    }


    /**
     * The year range is inclusive at both ends; yearFrom equal to yearTo selects a single year.
     * Only assignments with no congregation are returned.
     */
    public Cursor getTalkAssignmentsByYear(int yearFrom, int yearTo) {
        String talks = "publictalks_assignments";
        StringBuilder sb = new StringBuilder()
                .append(talks).append(".").append("idCongregation").append(" Is Null AND ")
                .append(talks).append(".").append("Year").append(">=? AND ")
                .append(talks).append(".").append("Year").append("<=?");
        List arrayList = new ArrayList();
        arrayList.add(String.valueOf(yearFrom));
        arrayList.add(String.valueOf(yearTo));
        SelectBuilder selectBuilder = new SelectBuilder("publictalks");
        selectBuilder.addColumn("Number");
        selectBuilder.addDateColumns(talks, "");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ");
        sqlBuilder.append(selectBuilder);
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(talks);
        // The inner join drops assignments whose talk row does not exist.
        sqlBuilder.append(innerJoin(talks, "publictalks", "idTalk", "_id"));
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append(sb);
        // Rows sort ascending by talk number first, then by date.
        OrderBuilder order = new OrderBuilder(talks, true);
        order.addTableColumn("publictalks", "Number");
        order.addDateOrder();
        sqlBuilder.append(" ORDER BY ").append(order.toString());
        return queryWithArgs(sqlBuilder.toString(), arrayList);
    }


    /**
     * ids is a comma-separated list of student ids placed directly into the SQL text.
     */
    public Cursor getStudentsByIds(String ids, String extra) {
        SelectBuilder builder = new SelectBuilder();
        // extra is passed both before and after the default name expression.
        builder.addFields(extra, getDefaultStudentName(), extra);
        return queryTable("students", builder.toColumns(), "students._id IN (" + ids + ")", null, null, null, null);
    }


    /**
     * idFamily is a comma-separated list of student ids written directly into the SQL, not bound.
     * Links are stored in either direction between idStudent and each listed id.
     */
    public void syncFamilyLinks(long idStudent, String idFamily, boolean operation) {
        ContentValues values = new ContentValues();
        // The first step clears the operation marker on links that already exist in either
        // direction.
        values.putNull("operation");
        // With the flag true, only rows marked 2 are cleared; otherwise only rows marked 1. This
        // runs before the insert, so rows inserted below keep their marker.
        updateWhere("family", values, "operation = ?  AND ((idFamily = ? AND idStudent IN (" + idFamily + "))  OR (idStudent = ? AND idFamily IN (" + idFamily + ")))", operation ? String.valueOf(2) : String.valueOf(1), String.valueOf(idStudent), String.valueOf(idStudent));

        // Insert the links that do not exist yet in either direction
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" INSERT INTO ");
        sqlBuilder.append("family");
        sqlBuilder.append(" (");
        sqlBuilder.append("idStudent");
        sqlBuilder.append(",");
        sqlBuilder.append("idFamily");
        // This column and the value appended under the same condition further down must stay
        // paired. New rows get operation 1 only when the flag is true; otherwise the column is
        // left out.
        if (operation) {
            sqlBuilder.append(",");
            sqlBuilder.append("operation");
        }
        sqlBuilder.append(")");
        sqlBuilder.append(" Select ");
        sqlBuilder.append(idStudent);
        sqlBuilder.append(",");
        sqlBuilder.append("_id");
        if (operation) {
            sqlBuilder.append(",");
            sqlBuilder.append(1);
        }
        // Only ids that exist in students are linked; ids missing from that table are skipped.
        sqlBuilder.append(" From ").append("students").append(" Where ").append("_id").append(" IN (").append(idFamily).append(")");
        sqlBuilder.append("   And ").append("_id").append(" NOT IN (").append(" Select ").append("idFamily").append(" From ").append("family").append(" Where ").append("idStudent").append(" = ? ");
        sqlBuilder.append("   And ").append("idFamily").append(" IN (").append(idFamily).append("))");
        sqlBuilder.append("   And ").append("_id").append(" NOT IN (").append(" Select ").append("idStudent").append(" From ").append("family").append(" Where ").append("idFamily").append(" = ? ");
        sqlBuilder.append("   And ").append("idStudent").append(" IN (").append(idFamily).append("))");
        execSql(sqlBuilder.toString(), new String[]{String.valueOf(idStudent)});

    }


    /**
     * Talks and shortcuts are touched only when the update changed a row; on false, nothing else
     * is done.
     */
    public boolean updateStudent(long studentId, ContentValues values) {
        if (updateById("students", values, studentId)) {
            saveListTalks(studentId, values, false);
            trimShortcuts();
            return true;
        }
        return false;
    }


    public boolean deletePublicTalkSubject(long id) {
        return deleteById("publictalks_subjects", id);
    }


    public Cursor getScheduleByItem(MenuAdapter.MenuItem2 menuItem, DateUtils.CivilDate civilDate, int kind, boolean withLocation, boolean withEstablishment, boolean withInitials, boolean wonr, boolean showAll) {
        return queryMeetingSchedule(menuItem.getKind(), civilDate, kind, withLocation, withEstablishment, withInitials, wonr, showAll);
    }


    /**
     * timeFilter 1 keeps upcoming talks and 2 keeps past ones. Any other value adds no date
     * condition. orderDescriptor is appended as raw SQL.
     */
    public Cursor getPublicTalkAssignmentsForPublisher(String orderDescriptor, long publisherId, long timeFilter) {
        StringBuilder whereClause = new StringBuilder()
                .append("publictalks_assignments").append(".").append("idStudent").append(" = ? ");
        List<String> bindArgs = new ArrayList<>();
        bindArgs.add(String.valueOf(publisherId));

        SelectBuilder selectBuilder = new SelectBuilder("publictalks");
        selectBuilder.addColumnAs("publictalks_assignments", "_id", "_id");
        selectBuilder.addColumn("Number");
        selectBuilder.addColumn("Title");
        selectBuilder.addDateColumns("publictalks_assignments", "");
        selectBuilder.addColumnAs("publictalks_assignments", "Confirmed", "Confirmed");
        selectBuilder.addColumnAs("publictalks_assignments", "Prayer", "Prayer");
        selectBuilder.addColumnAs("publictalks_subjects", "Name", "Subject");
        selectBuilder.addColumnAs("congregation", "_id", "idCongregation");
        selectBuilder.addColumnAs("congregation", "Name", "Congregation");
        selectBuilder.addColumnAs("publictalks_assignments", "Notes", "Notes");

        StringBuilder query = new StringBuilder();
        // All joins are left joins, so an assignment without a talk, subject or congregation still
        // appears with null columns.
        query.append(" SELECT ").append(selectBuilder)
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id"))
                .append(leftJoin("publictalks_assignments", "congregation", "idCongregation", "_id"))
                .append(" WHERE ");
        query.append(whereClause);

        // The long is cast to int before matching, so only exact values 1 and 2 add a condition.
        switch ((int) timeFilter) {
            case 1:
                query.append(" AND ").append(upcomingCondition("publictalks_assignments"));
                addArgs(bindArgs, dateToArgs(DateUtils.today()));
                break;
            case 2:
                query.append(" AND ").append(pastCondition("publictalks_assignments"));
                addArgs(bindArgs, dateToArgs(DateUtils.today()));
                break;
        }

        query.append(" ORDER BY ").append(orderDescriptor);
        return queryWithArgs(query.toString(), bindArgs);
    }



    public Cursor searchStudents(String orderDescriptor, Bundle extras) {
        return queryStudentsFiltered("FullName", orderDescriptor, -2, -220, false, extras, false, false);
    }


    /**
     * favorite must not be null, because the comparison below unboxes it after the update has
     * already run. Any value other than 1 counts as removal and drops the student's shortcut.
     */
    public boolean setStudentFavorite(long studentId, Integer favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        if (updateById("students", values, studentId)) {
            if (favorite == 1) {
                ErrorReporter.showMessage(context, 2131755212);
                trimShortcuts();
            } else {
                ErrorReporter.showMessage(context, 2131755215);
                removeShortcut(studentId);
            }
            return true;
        }
        return false;
    }


    public boolean deletePublisherSchedule(long id) {
        return deleteById("publishers_schedules", id);
    }


    /**
     * The conductor id is bound first, then the date arguments, in the same order as the WHERE
     * text.
     */
    public Cursor getConductorAssignments(long conductorId, DateUtils.CivilDate date, int kind) {
        StringBuilder query = new StringBuilder()
                .append(" SELECT ").append("service_assignments").append(".")
                .append("_id").append(",")
                .append("Year").append(",")
                .append("Month").append(",")
                .append("Day").append(",")
                .append("HourStart").append(",")
                .append("locations").append(".")
                .append("Name").append(" AS ")
                .append("LocationName")
                .append(" FROM ").append("service_assignments")
                .append(leftJoin("service_assignments", "locations", "idLocation", "_id"));

        // The special weeks join is added only for kind -10.
        if (kind == -10) {
            String yearPrefix = "Year".concat("Week");
            String monthPrefix = "Month".concat("Week");
            String dayPrefix = "Day".concat("Week");
            query.append(leftJoinAs("publictalks_assignments", "specialweeks", null,
                    yearPrefix, yearPrefix, monthPrefix, monthPrefix, dayPrefix, dayPrefix));
        }

        query.append(" WHERE ")
                .append("idConductor").append("=?")
                .append(dateWhere("service_assignments", date, kind));

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(conductorId));
        addArgs(args, dateArgs(date, kind));
        return rawQueryWithArgs(query.toString(), args);
    }



    public Cursor getPublicTalkSubjects() {
        return queryListItems("publictalks_subjects", 2131755166, 2131755801);
    }

    /**
     * -1 is the fallback value handed to the lookup.
     */
    public int getStudentSex(long studentId) {
        return getIntById("students", "SexMF", studentId, -1);
    }


    public boolean updatePublicTalkAssignment(long talkId, ContentValues values) {
        return updateById("publictalks_assignments", values, talkId);
    }


    /**
     * Removes every hour row that belongs to the schedule.
     */
    public void deleteScheduleHours(long scheduleId) {
        deleteByColumn("publishers_schedules_hours", "idSchedule", scheduleId);
    }


    /**
     * The first select returns assignments where the student is the main student. With
     * includeAssistantView, a second select adds those where the student is the assistant. In that
     * half, the names swap sides, the assignment is copied into AssignmentAssistant and the notes
     * move to AssignmentNotes. timeFilter values other than 1 and 2 leave dateRange null, so no
     * date condition is added.
     */
    public Cursor getAssignmentsForStudent(long studentId, long timeFilter, String orderDescriptor, boolean includeAssistantView) {
        List<String> bindArgs = new ArrayList<>();
        String[] dateRange = null;
        StringBuilder dateClause = new StringBuilder();

        switch ((int) timeFilter) {
            case 1:
                dateClause.append(" AND ").append(upcomingCondition("assignments"));
                dateRange = dateToArgs(DateUtils.today());
                break;
            case 2:
                dateClause.append(" AND ").append(pastCondition("assignments"));
                dateRange = dateToArgs(DateUtils.today());
                break;
        }

        SelectBuilder selectBuilder = new SelectBuilder("assignments");
        selectBuilder.addColumn("_id");
        selectBuilder.addSuffixedDate("Week");
        selectBuilder.addDate();
        selectBuilder.addColumn("Hall");
        selectBuilder.addColumn("Video");
        selectBuilder.addColumn("Assignment");
        selectBuilder.addColumn("OtherTxt");
        selectBuilder.addColumn("Time");
        selectBuilder.addColumn("StudyPoint");
        selectBuilder.addColumn("StudyPointTxt");

        StringBuilder query = new StringBuilder()
                .append(" SELECT ").append(selectBuilder)
                .append(", '' AS ").append("StudentName")
                .append(", ").append(fullNameExpression(context, "assistant")).append(" AS ").append("AssistantName")
                .append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType")
                .append(", Null AS ").append("AssignmentAssistant")
                .append(", ").append("assignments").append(".").append("Notes").append(" AS ").append("Notes")
                .append(", Null AS ").append("AssignmentNotes")
                .append(" FROM ").append("assignments")
                .append(leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(leftJoinAs("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")))
                .append(" WHERE ").append("assignments").append(".").append("idStudent").append("=?");

        // Bind order is: student id, date arguments, then the same again for the second half. For
        // example, an upcoming filter with assistants gives id, today's date, id, today's date.
        bindArgs.add(String.valueOf(studentId));

        if (dateRange != null) {
            query.append(dateClause);
            addArgs(bindArgs, dateRange);
        }

        if (includeAssistantView) {
            // UNION ALL matches columns by position, so this select must list the same number of
            // columns in the same order as the first. Column names come from the first select.
            query.append(" UNION ALL SELECT ").append(selectBuilder)
                    .append(", ").append(getDefaultStudentName()).append(" AS ").append("StudentName")
                    .append(", '' AS ").append("AssistantName")
                    .append(", ").append("specialweeks").append(".").append("WeekType")
                    .append(", ").append("assignments").append(".").append("Assignment").append(" AS ").append("AssignmentAssistant")
                    .append(", Null AS ").append("Notes")
                    .append(", ").append("assignments").append(".").append("Notes").append(" AS ").append("AssignmentNotes")
                    .append(" FROM ").append("assignments")
                    .append(leftJoin("assignments", "students", "idStudent", "_id"))
                    .append(leftJoinAs("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")))
                    .append(" WHERE ").append("assignments").append(".").append("idAssistant").append("=?");

            bindArgs.add(String.valueOf(studentId));

            if (dateRange != null) {
                query.append(dateClause);
                addArgs(bindArgs, dateRange);
            }
        }

        // The ORDER BY applies to the combined result, so orderDescriptor must refer to its
        // columns.
        query.append(" ORDER BY ").append(orderDescriptor);
        return rawQueryWithArgs(query.toString(), bindArgs);
    }


    public Cursor getPublicTalkSubjectList() {
        return queryListItemsExtra("publictalks_subjects", 2131755166, 2131755802, 2131755801);
    }


    public Cursor getStudentAssignments2(long studentId) {
        return queryStudentSchedule(getStudentOrder(context), "", -2, 0, false, studentId, true, false);
    }



    /**
     * The hour list is rewritten only when hasChanges is true; then hours must not be null and
     * must hold HourItem elements. An empty list removes every hour of the schedule.
     */
    public void saveScheduleHours(long scheduleId, List hours, boolean hasChanges) {
        // The hours are only rewritten when they were changed
        if (hasChanges) {
            // Old rows are deleted first, so the inserted hours replace the stored set rather than
            // adding to it.
            deleteScheduleHours(scheduleId);

            for (PublisherScheduleDetailSave.HourItem hour : (List<PublisherScheduleDetailSave.HourItem>) hours) {
                ContentValues values = new ContentValues();
                values.put("idSchedule", scheduleId);
                values.put("DayOfWeek", hour.dayOfWeek);
                putValue(values, "HourStart", hour.hourStart);
                putValue(values, "HourEnd", hour.hourEnd);
                insert("publishers_schedules_hours", values);
            }
        }
    }


    /**
     * Updates every talk assignment matching the date and slot type, not a single row by id.
     */
    public boolean updateAssignment(DateUtils.CivilDate date, int slotType, ContentValues values) {
        return updateWhere("publictalks_assignments", values,
                finishWhereText(dateWhere("publictalks_assignments", date, slotType)),
                dateArgs(date, slotType));
    }


    public boolean deleteServiceAssignment(long id) {
        return deleteById("service_assignments", id);
    }

    /**
     * The first half lists assignments where the student is the main student (Assistant 0), with
     * the assistant's name. The second half lists those where the student is the assistant
     * (Assistant 1), with the main student's name. No ORDER BY is added, so the row order is not
     * defined.
     */
    public Cursor getAssignmentsForAssistant(long studentId, DateUtils.CivilDate date, int slotType) {
        StringBuilder firstQuery = new StringBuilder()
                .append(" SELECT ").append("assignments").append(".")
                .append("_id").append(",")
                .append("Year").append(",")
                .append("Month").append(",")
                .append("Day").append(",")
                .append("StudyPoint").append(",")
                .append("StudyPointTxt").append(",")
                .append("Number").append(",")
                .append("Assignment").append(",")
                .append("OtherTxt").append(",")
                .append("Hall").append(",")
                .append("Time").append(",")
                .append(" 0 AS ").append("Assistant").append(",")
                .append(getDefaultStudentName()).append(" AS ").append("FullName")
                .append(" FROM ").append("assignments")
                .append(leftJoin("assignments", "students", "idAssistant", "_id"));

        // Both halves add the special weeks join under the same condition, so each half has the
        // same tables.
        if (slotType == -10) {
            String yearWeek = "Year".concat("Week");
            String monthWeek = "Month".concat("Week");
            String dayWeek = "Day".concat("Week");
            firstQuery.append(leftJoinAs("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
        }

        firstQuery.append(" WHERE ").append("idStudent").append("=?")
                .append(buildHallWhere(-5, date, slotType));

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(studentId));
        // The student id comes before the week arguments because idStudent=? precedes the hall
        // condition in the text.
        args.addAll(buildWeekArgs(-5, date, slotType));

        StringBuilder secondQuery = new StringBuilder()
                .append(" UNION ALL SELECT ").append("assignments").append(".")
                .append("_id").append(",")
                .append("Year").append(",")
                .append("Month").append(",")
                .append("Day").append(",")
                .append("StudyPoint").append(",")
                .append("StudyPointTxt").append(",")
                .append("Number").append(",")
                .append("Assignment").append(",")
                .append("OtherTxt").append(",")
                .append("Hall").append(",")
                .append("Time").append(",")
                .append(" 1 AS ").append("Assistant").append(",")
                .append(getDefaultStudentName()).append(" AS ").append("FullName")
                .append(" FROM ").append("assignments")
                .append(leftJoin("assignments", "students", "idStudent", "_id"));

        if (slotType == -10) {
            String yearWeek = "Year".concat("Week");
            String monthWeek = "Month".concat("Week");
            String dayWeek = "Day".concat("Week");
            secondQuery.append(leftJoinAs("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
        }

        secondQuery.append(" WHERE ").append("idAssistant").append("=?")
                .append(buildHallWhere(-5, date, slotType));

        // The second half of the union needs the same arguments again
        duplicateArgs(args);

        firstQuery.append(secondQuery);
        return rawQueryWithArgs(firstQuery.toString(), args);
    }


    /**
     * Always filtered to location group 2. The output has one row per assignment and publisher
     * pair; an assignment with no publishers gives one row with null publisher columns.
     */
    public Cursor getServiceAssignmentsWithPublishers(DateUtils.PeriodSpec periodSpec, boolean sortAscending) {
        List args = new ArrayList();
        StringBuilder where = new StringBuilder();

        SelectBuilder selectBuilder = new SelectBuilder("service_assignments");
        selectBuilder.addColumn("_id");
        selectBuilder.addColumnAs("locations", "Name", "LocationName");
        selectBuilder.addDate();
        selectBuilder.addColumn("HourStart");

        selectBuilder.addColumnAs("service_assignments_publishers", "_id", "PublicWitnessing");
        selectBuilder.addColumnAs("service_assignments_publishers", "HourStart", "HourStartPW");
        selectBuilder.addColumnAs("service_assignments_publishers", "HourEnd", "HourEndPW");

        selectBuilder.addExpression(fullNameExpression(this.context, "publishers"), "PublisherName");
        selectBuilder.addColumn("Notes");

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ").append(selectBuilder)
                .append(" FROM ").append("service_assignments")
                .append(leftJoin("service_assignments", "locations", "idLocation", "_id"))
                .append(leftJoin("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
                .append(leftJoinAs("service_assignments_publishers", "students", "publishers", "idPublisher", "_id"));

        where.append(periodWhere("service_assignments", periodSpec));
        // The period arguments are added before the group id to match placeholder order.
        addArgs(args, periodArgs(periodSpec));
        where.append(" AND ").append("locations").append(".").append("idGroup").append("=?");
        args.add(String.valueOf(2));

        sqlBuilder.append(" WHERE ").append(finishWhere(where));

        OrderBuilder orderBuilder = new OrderBuilder("service_assignments", sortAscending);
        orderBuilder.addDateOrder();

        // Publisher hours and id order the witnessing rows within each location on a date.
        sqlBuilder.append(" ORDER BY ").append(orderBuilder).append(",")
                .append("LocationName").append(",")
                .append("HourStartPW").append(",")
                .append("HourEndPW").append(",")
                .append("PublicWitnessing");

        return queryWithArgs(sqlBuilder.toString(), args);
    }

    /**
     * Passes every argument through, with false added as the last one.
     */
    public Cursor queryStudentSchedule(String orderBy, String filterBy, long filterId, int study, boolean historic, long idStudent, boolean assistant, boolean group) {
        return getEligibleStudents(orderBy, filterBy, filterId, study, historic, idStudent, assistant, group, false);
    }
}
