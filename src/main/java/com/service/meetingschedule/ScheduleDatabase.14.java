package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;
import com.service.meetingschedule.preferences.CongregationTasksPreference;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {

    public static final String yearBirth = "Year" + "Birth";
    public static final String yearBapt = "Year" + "Bapt";
    public static final String yearWeek = "Year" + "Week";
    public static final String dayWeek = "Day" + "Week";
    public static final String monthWeek = "Month" + "Week";
    public static final String yearPrev = "Year" + "Prev";
    public static final String monthIni = "Month" + "Ini";
    public static final String yearIni = "Year" + "Ini";
    public static final String DAY_END = "Day" + "End";
    public static final String YEAR_END = "Year" + "End";

    public static class LabeledDate {
        String label;
        DateUtils.CivilDate date;
    }

    private enum JoinType {
        NoJoin,
        LeftJoin,
        InnerJoin
    }

    public static class BaseItem {
        long id;
        String name;
        int code;
        BaseItem(Cursor cursor, int idIndex, int nameIndex, int codeIndex) {
            this(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(codeIndex));
        }
        boolean isUnset() {
            // Only an id of 0 counts as unset. The -1 that ScheduleRow uses does not.
            return id == 0;
        }
        BaseItem(long id, String name, int code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
    }

    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;
        ScheduleRow(Context context, Cursor cursor, int idIndex, int nameIndex,
                        int colorIndex,
                         int name2Index,
                        int flagColumnIndex,
                         int statusIndex,
                        int excludedColumnIndex,
                        boolean useDescription) {
            // Starts with id -1 and code 0. An excluded row keeps that id, so isUnset is false for
            // it. Its name comes from a string resource, and name2 stays null.
            super(-1, "", 0);
            status = cursor.getInt(statusIndex);
            if (cursor.getInt(excludedColumnIndex) == 1) {
                name = context.getString(R.string.action_request_menu_title);
            } else {
                id = cursor.getLong(idIndex);
                name = cursor.getString(nameIndex);
                name2 = cursor.getString(name2Index);
                // Inactive people with no second name get a coloured disabled label in its place.
                if (StringUtils.isEmpty(name2) && PersonUtils.isInactive(status)) {
                    name2 = CommonHelper.formatColoredTextFromRes(context, R.string.disabled_participant_text,
                            context.getString(R.string.disabled_participation));
                }
                // code becomes 1 when either the colour column or the flag column is 1.
                if (cursor.getInt(colorIndex) == 1 ||
                        cursor.getInt(flagColumnIndex) == 1) {
                    code = 1;
                }
            }
            // useDescription picks between the long and the short status text.
            if (useDescription) {
                description = PersonUtils.describeStatus(context, cursor, statusIndex, "");
            } else {
                description = PersonUtils.describeStatusShort(context, cursor, statusIndex);
            }
        }
        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
    }

    public static class MeetingRow {
        public String firstName;
        public String lastName;
        public long id;
        public long groupId;
        public String groupNames;
        public int dayIni;
        public String coordinatorName;
        public int assignment;
        public int assistant;
        public int count;
        public String congregationName;
        public String firstName2;
        public int absent;
        public int congregationId;
        public int elder;
        public int chairman;
        public int chairmanFavorite;
        public int chairmanId;
        public int baptizedBrother;
        public int confirmed;
        public int discussion;
        public int hour;
        public int assignment2;
        public int bibleStudy;
        public int status;
        public String notes;
        public String address;
        public String email;
    }

    public static class AssignmentRecord {
        public long id;
        public DateUtils.CivilDate startDate;
        public DateUtils.CivilDate endDate;
        public int availability;
        public String notes;
        public String query;
    }

    /**
     * Builds in-memory records from the assignment query and fills in weeks with no assignment. A
     * header record is inserted before each date group. Both cursors are always closed.
     */
    private Cursor loadWeekAssignments(DateUtils.PeriodSpec period, boolean forward, String sql, List args,
            boolean plainText, boolean fillWeeks) {
        boolean richText = !plainText;
        // A period type of -10 skips the week pass below, so only weeks that hold rows are listed.
        boolean noWeeks = period.periodType == -10;
        List<AssignmentRecord3> records = new ArrayList<>();
        Cursor cursor = null;
        Cursor weeksCursor = null;
        try {
            cursor = queryWithArgList(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int yearWeekIndex = cursor.getColumnIndex(yearWeek);
                int monthWeekIndex = cursor.getColumnIndex(monthWeek);
                int dayWeekIndex = cursor.getColumnIndex(dayWeek);
                int yearIndex = cursor.getColumnIndex("Year");
                int monthIndex = cursor.getColumnIndex("Month");
                int dayIndex = cursor.getColumnIndex("Day");
                int meetingIndex = cursor.getColumnIndex("Meeting");
                int taskIdIndex = cursor.getColumnIndex("idTask");
                int taskIndex = cursor.getColumnIndex("Task");
                int notesIndex = cursor.getColumnIndex("Notes");
                int assignedIdIndex = cursor.getColumnIndex("idAssigned");
                int assignedNameIndex = cursor.getColumnIndex("AssignedName");
                int favoriteIndex = cursor.getColumnIndex("Favorite");
                int groupDescIndex = cursor.getColumnIndex("GroupDesc");
                int weekTypeIndex = cursor.getColumnIndex("WeekType");
                int specialEventIndex = cursor.getColumnIndex("idSpecialEvent");
                StringBuilder summary = new StringBuilder();
                StringBuilder plainSummary;
                if (plainText) {
                    plainSummary = new StringBuilder();
                } else {
                    plainSummary = null;
                }
                AssignmentRecord3 record = new AssignmentRecord3();
                record.id = -1L;
                long taskId = -1L;
                do {
                    // a new assignment row starts when the id changes
                    if (record.id != cursor.getLong(idIndex)) {
                        // On the first row this closes the placeholder with id -1, which was never
                        // added to the list, so nothing visible is written.
                        applySummary(record, summary, plainSummary);
                        record = new AssignmentRecord3();
                        records.add(record);
                        record.id = cursor.getLong(idIndex);
                        record.week = new DateUtils.CivilDate(cursor, yearWeekIndex, monthWeekIndex, dayWeekIndex);
                        record.date = new DateUtils.CivilDate(cursor, yearIndex, monthIndex, dayIndex);
                        record.meeting = cursor.getInt(meetingIndex);
                        record.weekType = cursor.getInt(weekTypeIndex);
                        record.specialEventId = cursor.getInt(specialEventIndex);
                        record.summary = "";
                        record.plainSummary = "";
                        record.notes = cursor.getString(notesIndex);
                        record.assignedIds = "";
                        summary.setLength(0);
                        if (plainText) {
                            plainSummary.setLength(0);
                        }
                        taskId = -1L;
                    }
                    // A change of idTask starts a new line in the summary, and the task name heads
                    // that line. Further rows of the same task add "; " and then the next
                    // assignee.
                    if (taskId != cursor.getLong(taskIdIndex)) {
                        taskId = cursor.getLong(taskIdIndex);
                        if (plainText) {
                            if (plainSummary.length() > 0) {
                                summary.append("\n");
                                plainSummary.append("\n");
                            }
                        } else if (summary.length() > 0) {
                            summary.append("<br></br>");
                        }
                        if (!cursor.isNull(taskIndex)) {
                            if (plainText) {
                                plainSummary.append(StringUtils.translate(context, cursor.getString(taskIndex)));
                            } else {
                                summary.append(CommonHelper.formatColoredTextWithColorRes(context,
                                        StringUtils.translate(context, cursor.getString(taskIndex)),
                                        2131099722));
                                summary.append(" ");
                            }
                        }
                    } else if (!plainText || (!cursor.isNull(assignedIdIndex)
                            || !cursor.isNull(groupDescIndex))) {
                        summary.append("; ");
                    }
                    if (!cursor.isNull(groupDescIndex)) {
                        summary.append(cursor.getString(groupDescIndex));
                    } else if (cursor.isNull(assignedIdIndex)) {
                        if (!plainText) {
                            ActionUtils.appendUnassigned(summary, context);
                        }
                    } else {
                        // The list starts with a comma. For ids 12 and 15 it becomes ",12,15".
                        record.assignedIds = record.assignedIds.concat(",")
                                .concat(String.valueOf(cursor.getLong(assignedIdIndex)));
                        summary.append(cursor.getString(assignedNameIndex));
                        if (!plainText && cursor.getInt(favoriteIndex) == 1) {
                            ActionUtils.appendFavoriteMark(summary, context);
                        }
                    }
                } while (cursor.moveToNext());
                applySummary(record, summary, plainSummary);
            }
            if (!noWeeks) {
                List<CongregationTasksPreference.Task> tasks = CongregationTasksPreference.getTasks(context);
                DateUtils.CivilDate currentWeek = period.startDate.copy();
                DateUtils.CivilDate lastWeek = period.startDate.copy();
                int dayStep;
                if (forward) {
                    applySlotChange(currentWeek, lastWeek, period);
                    if (fillWeeks) {
                        // Both ends are moved onto a Monday so that steps of 7 days from
                        // currentWeek land exactly on lastWeek. The do-while below only ends on an
                        // exact match.
                        currentWeek.advanceToMonday();
                        // lastWeek is shifted one day past the period before aligning. The fill
                        // loop stops on lastWeek without filling it, so lastWeek acts as the first
                        // week outside the range.
                        lastWeek.addDays(1);
                        lastWeek.advanceToMonday();
                    }
                    dayStep = 7;
                } else {
                    // When walking backwards the two ends swap roles, so the start and end of the
                    // period are passed in reverse order.
                    applySlotChange(lastWeek, currentWeek, period);
                    if (fillWeeks) {
                        currentWeek.backToMonday();
                        lastWeek.addDays(-1);
                        lastWeek.backToMonday();
                    }
                    dayStep = -7;
                }
                weeksCursor = queryNonSpecialWeeks(period, forward);
                if (weeksCursor != null) {
                    weeksCursor.moveToFirst();
                    if (!fillWeeks) {
                        // Two passes over the same weeks cursor, first with false and then with
                        // true. The cursor is rewound between them, because the first pass leaves
                        // it at its end.
                        addAssignments(currentWeek, lastWeek, dayStep, forward, records, tasks, weeksCursor,
                                richText, plainText, false);
                        weeksCursor.moveToFirst();
                        addAssignments(currentWeek, lastWeek, dayStep, forward, records, tasks, weeksCursor,
                                richText, plainText, true);
                    } else {
                        // insert an empty week wherever no assignment exists for it
                        int index = 0;
                        do {
                            // This relies on records being ordered by week in the walk's
                            // direction, with index tracking the current week. An empty week
                            // record is inserted wherever the week at that position differs from
                            // the current week.
                            if (index >= records.size() || !records.get(index).week.isSameDate(currentWeek)) {
                                records.add(index, new AssignmentRecord3(context, currentWeek, currentWeek, false,
                                        weeksCursor, tasks, forward, richText, plainText));
                            }
                            index++;
                            currentWeek.addDays(dayStep);
                        } while (!currentWeek.isSameDate(lastWeek));
                    }
                }
            }
            // insert a header row before each new group of dates
            DateUtils.CivilDate lastHeader = new DateUtils.CivilDate();
            for (int index = 0; index < records.size(); index++) {
                DateUtils.CivilDate headerDate;
                if (fillWeeks) {
                    headerDate = records.get(index).week;
                } else {
                    headerDate = records.get(index).date;
                }
                // After an insert, index points at the new header. index++ then reaches the
                // shifted record, which now matches lastHeader, so each group gets exactly one
                // header.
                if (!lastHeader.isSameGroup(headerDate)) {
                    records.add(index, new AssignmentRecord3(headerDate));
                    lastHeader = headerDate;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (weeksCursor != null) {
                weeksCursor.close();
            }
        }
        // Never null. With no rows and no week pass the cursor is empty.
        return new WeekAssignmentCursor(records);
    }

    private void insertAssignmentGroups(
            final long assignmentId,
            boolean selective,
            String groupIds) {
        // Existing group links are always removed first, so the call replaces the set. A
        // non-selective assignment ends with no group links.
        deleteServiceGroupAssignment(assignmentId);
        if (selective) {
            // Ids reach the SQL only through toIdList, as parsed numbers. If no id survives, the
            // IN list is empty and no row is inserted.
            final String sql = " INSERT INTO service_assignments_groups (idAssignment,idGroup) " +
                    "SELECT " + assignmentId + ",_id FROM service_groups WHERE " +
                    "_id" + " IN (" + toIdList(groupIds) + ")";
            execSql(sql, null);
        }
    }

    private static BaseDatabase.SelectBuilder buildStudentColumns(Context context) {

        BaseDatabase.SelectBuilder statement = new BaseDatabase.SelectBuilder("students");

        statement.addColumn("_id");
        statement.addAliased(null, studentNameSql(context), "FullName");
        statement.addColumn("FirstName");
        statement.addColumn("LastName");
        statement.addColumn("SexMF");
        statement.addColumn("Disabled");
        statement.addColumn("IdContact");
        statement.addColumn("thumbnailUri");
        statement.addColumn("BibleReading");
        statement.addColumn("Assistant");
        statement.addColumn("InitialCall");
        statement.addColumn("ReturnVisits");
        statement.addColumn("Explaining");
        statement.addColumn("BibleStudy");
        statement.addColumn("Talk");
        statement.addColumn("Frequency");
        statement.addColumn("Prayers");
        statement.addColumn("PrayersFrequency");
        statement.addColumn("ChairmanLAMM");
        statement.addColumn("ChairmanLAMMFrequency");
        statement.addColumn("Treasures");
        statement.addColumn("TreasuresFrequency");
        statement.addColumn("Gems");
        statement.addColumn("GemsFrequency");
        statement.addColumn("discussion");
        statement.addColumn("DiscussionFrequency");
        statement.addColumn("Counselor");
        statement.addColumn("CounselorFrequency");
        statement.addColumn("Living");
        statement.addColumn("LivingFrequency");
        statement.addColumn("CongregationBS");
        statement.addColumn("CongregationBSFrequency");
        statement.addColumn("ReaderBS");
        statement.addColumn("ReaderBSFrequency");
        statement.addColumn("Chairman");
        statement.addColumn("ChairmanFrequency");
        statement.addColumn("ReaderW");
        statement.addColumn("ReaderWFrequency");
        statement.addColumn("Status");
        statement.addDateColumns("Bapt");
        statement.addDateColumns("Birth");
        statement.addColumn("Pioneer");
        statement.addColumn("Favorite");
        statement.addColumn("idGroup");
        statement.addColumn("FieldServiceMeeting");
        statement.addColumn("FieldServiceMeetingFrequency");
        statement.addColumn("PublicWitnessing");
        statement.addColumn("PublicWitnessingFrequency");
        statement.addColumn("PublicMetropolitan");
        statement.addColumn("Transport");
        statement.addColumn("PhoneMobile");
        statement.addColumn("Email");
        statement.addColumn("Notes");
        return statement;
    }

    private long insertInvitationDates(long id, DateUtils.CivilDate startDate) {
        final ContentValues values = new ContentValues();
        values.put("idInvitation", id);
        startDate.putValues(values, "Week");
        final String table = "invitations_dates";
        return insert(table, values);
    }

    /**
     * Builds one record per schedule, with a summary listing one bullet line per weekday and hour
     * range.
     */
    private Cursor loadPublisherSchedules(
            String publisherColumnSql,
            boolean hasIdPublisher, boolean isPublisherDataFetched, StringBuilder where, String[] whereArgs) {
        // Join schedules with schedule hours

        BaseDatabase.SelectBuilder select = buildScheduleColumns(hasIdPublisher);
        select.addAliased("publishers_schedules_hours", "DayOfWeek", "DayOfWeek");
        select.addAliased("publishers_schedules_hours", "HourStart", "HourStart");
        select.addAliased("publishers_schedules_hours", "HourEnd", "HourEnd");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(select);
        sql.append(" FROM ");
        sql.append("publishers_schedules");

        if (hasIdPublisher) {
            sql.append(BaseDatabase.innerJoin(
                    "publishers_schedules", "students",
                    "idPublisher",
                    "_id"));
        }
        // A left join, so a schedule with no hour rows still yields one row. Its DayOfWeek is
        // null, and it gets an empty summary below.
        sql.append(BaseDatabase.leftJoin(
                "publishers_schedules", "publishers_schedules_hours",
                "_id",
                "idSchedule"
        ));
        sql.append(" WHERE ");
        sql.append(where);

        // Ordering by schedule _id keeps all hour rows of a schedule adjacent, which the grouping
        // loop below depends on. publisherColumnSql may be empty, and then no leading comma is
        // added.
        StringBuilder orderBy = new StringBuilder(publisherColumnSql);
        if (orderBy.length() > 0) {
            orderBy.append(",");
        }
        orderBy.append("publishers_schedules");
        orderBy.append(".");
        orderBy.append("_id");
        // Sunday (0) sorts after the other days of the week
        orderBy.append(", Case When ");
        orderBy.append("publishers_schedules_hours");
        orderBy.append(".");
        orderBy.append("DayOfWeek");
        orderBy.append("=0 Then 7 Else ");
        orderBy.append("publishers_schedules_hours");
        orderBy.append(".");
        orderBy.append("DayOfWeek");
        orderBy.append(" End ");

        orderBy.append(",");
        orderBy.append("publishers_schedules_hours");
        orderBy.append(".");
        orderBy.append("HourStart");
        orderBy.append(",");
        orderBy.append("publishers_schedules_hours");
        orderBy.append(".");
        orderBy.append("HourEnd");

        sql.append(" ORDER BY ");
        sql.append(orderBy);

        Cursor cursor = rawQuery(sql.toString(), whereArgs);

        // The raw cursor is returned open, and the caller must close it. On the other path the
        // cursor is consumed and closed here.
        if (isPublisherDataFetched) {
            return cursor; // returned raw cursor
        }

        int yearIniIndex, yearEndIndex;
        int monthIniIndex, monthEndIndex;

        int dayIniIndex, dayEndIndex;

        int notesIndex;
        int availabilityIndex;

        int daysWeekIndex;
        int startHourIndex;
        int endHourIndex;

        int idColumn;

        List<AssignmentRecord> assignmentRecords = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                idColumn = cursor.getColumnIndex("_id");

                yearIniIndex = cursor.getColumnIndex(yearIni);
                monthIniIndex = cursor.getColumnIndex("Month" + "Ini");
                dayIniIndex = cursor.getColumnIndex("Day" + "Ini");

                yearEndIndex = cursor.getColumnIndex(YEAR_END);
                monthEndIndex = cursor.getColumnIndex("Month" + "End");
                dayEndIndex = cursor.getColumnIndex("Day" + "End");
                availabilityIndex = cursor.getColumnIndex("availability");
                notesIndex = cursor.getColumnIndex("Notes");

                daysWeekIndex = cursor.getColumnIndex("DayOfWeek");
                startHourIndex = cursor.getColumnIndex("HourStart");
                endHourIndex = cursor.getColumnIndex("HourEnd");

                AssignmentRecord assignRecord;
                StringBuilder sb = new StringBuilder();

                assignRecord = new AssignmentRecord();
                assignRecord.id = -1;

                do {
                    if (assignRecord.id != cursor.getLong(idColumn)) {
                        // assign a summary to Previous Record
                        setQuery(assignRecord, sb);

                        assignRecord = new AssignmentRecord();
                        assignmentRecords.add(assignRecord);
                        assignRecord.id = cursor.getLong(idColumn);
                        assignRecord.startDate = new DateUtils.CivilDate(cursor, yearIniIndex, monthIniIndex,
                                dayIniIndex);
                        assignRecord.endDate = new DateUtils.CivilDate(cursor, yearEndIndex, monthEndIndex,
                                dayEndIndex);
                        assignRecord.availability = cursor.getInt(availabilityIndex);
                        assignRecord.notes = cursor.getString(notesIndex);
                        sb.setLength(0);
                    }
                    // Rows from the left join with no hours add no bullet line.
                    if (!cursor.isNull(daysWeekIndex)) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(" \u2022 ");
                        sb.append(DateUtils.getWeekdayName(context, cursor.getInt(daysWeekIndex)));
                        sb.append(context.getString(R.string.title_hours));
                        sb.append(" ");

                        ActionUtils.appendArrowPair(context, sb, cursor.getString(startHourIndex), cursor.getString(endHourIndex));
                    }

                } while (cursor.moveToNext());

                setQuery(assignRecord, sb);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new AssignmentCursor(assignmentRecords);
    }

    private Cursor loadStudentsByGroup(
            String columns, long exceptionId, int groupFilterValue, boolean allowSearchInAllGroups,
            Bundle queryBundle,
            boolean addPicture,
            boolean cartMode,
            StringBuilder where, String[] selectionArgs) {
        // -2000 goes to separate queries. Which one depends on whether the bundle carries a
        // grouping option.
        if (groupFilterValue == -2000) {
            if (GroupingSettings.hasOption(queryBundle)) {
                return buildStudentsQuery(columns, exceptionId, groupFilterValue,
                        allowSearchInAllGroups,
                        queryBundle, addPicture, cartMode, where, selectionArgs);
            }
            return queryAssignmentNeighbors(columns, exceptionId,
                    groupFilterValue,
                    allowSearchInAllGroups,
                    queryBundle,
                    addPicture, cartMode, where, selectionArgs);
        }
        StringBuilder sql = new StringBuilder();

        BaseDatabase.SelectBuilder sqlBuilder = buildStudentListQuery(context, addPicture);
        // Adds a Checked column: 1 when the student's _id is in the ListIds value, 0 otherwise.
        if (queryBundle != null && queryBundle.containsKey("ListIds")) {
            // mark the students whose ids are listed
            sqlBuilder.addExpression(" Case When " + "students" + "." + "_id" + " In (" +
                    toIdList(queryBundle.getString("ListIds")) + ")" +
                            " Then 1 Else 0 End" , "Checked");
        }

        // Students with no group, or a missing group row from the left join, are labelled with the
        // ungrouped text. This lets them sort and head a group like any other.
        String groupDesc = "ifnull(" + "service_groups" + "." + "Name" + ", '"
                + getString(R.string.groups_ungrouped) + "') ";
        sql.append(" SELECT ");
        sql.append(sqlBuilder.toString());
        sql.append(", ");
        sql.append("idGroup");
        sql.append(", 1 AS ");
        sql.append("GroupSort");
        sql.append(",");
        sql.append(groupDesc);
        sql.append(" AS ");
        sql.append("GroupDesc");
        sql.append(" FROM ");
        sql.append("students");
        // add groups info
        appendGroupJoin(sql);

        sql.append(" WHERE ");
        sql.append(where);
        // The UNION's second SELECT must have as many columns as the first. The Nulls fill the
        // student columns for header rows. One extra Null is needed when the Checked column was
        // added above.
        if (GroupingSettings.isGroupDescVisible(groupFilterValue, allowSearchInAllGroups, cartMode)) {
            // header rows for each group, with the other columns left empty
            appendUnionNulls(sql, "Null", addPicture);
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", Null");
            if ( queryBundle != null && queryBundle.containsKey("ListIds")) {
                sql.append(", Null");
            }

            sql.append( ", ");
            sql.append( "idGroup");
            // Header rows carry GroupSort 0 and student rows carry 1. After sorting by GroupDesc,
            // each header therefore comes right before its group's students.
            sql.append( ", 0 AS ");
            sql.append( "GroupSort");
            sql.append( "," + groupDesc );
            sql.append( " AS ");
            sql.append( "GroupDesc");
            sql.append(" FROM ");
            sql.append("students");
            // add groups info
            appendGroupJoin(sql);

            sql.append(" WHERE ");
            sql.append(where);

            // The WHERE clause now appears twice, so its arguments must be supplied twice and in
            // the same order.
            selectionArgs = duplicateArgs(selectionArgs);

            sql.append(" ORDER BY ");
            sql.append("GroupDesc");
            sql.append(", ");
            sql.append("GroupSort");
            sql.append(", ");
        } else {
            sql.append(" ORDER BY ");
        }
        // columns is used as the final sort expression, not as a select list.
        sql.append(columns);
        return rawQuery(sql.toString(), selectionArgs);
    }

    private static BaseDatabase.SelectBuilder buildStudentSummaryColumns(Context context, boolean withDetails) {
        BaseDatabase.SelectBuilder statement = new BaseDatabase.SelectBuilder("students");
        statement.addColumn("_id");
        statement.addAliased(null, studentNameSql(context), "FullName");
        statement.addColumn("FirstName");
        statement.addColumn("LastName");
        statement.addColumn("Favorite");
        statement.addColumn("IdContact");
        statement.addColumn("thumbnailUri");
        statement.addColumn("Status");
        statement.addDateColumns("Bapt");
        statement.addDateColumns("Birth");
        statement.addColumn("Pioneer");
        if (withDetails) {
            statement.addColumn("Disabled");
            statement.addColumn("PhoneMobile");
            statement.addColumn("Email");
            statement.addColumn("Notes");
        }
        return statement;
    }

    /**
     * Splits a comma-separated string and keeps only entries that parse as a long. Blank entries,
     * non-numeric text and values outside the long range are dropped. For example " 3, x,,12 "
     * gives "3,12", and null or "" gives "".
     */
    private static String toIdList(String ids) {
        StringBuilder list = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                try {
                    long value = Long.parseLong(trimmed);
                    if (list.length() > 0) {
                        list.append(",");
                    }
                    list.append(value);
                } catch (NumberFormatException e) {
                    // not an id, left out of the list
                }
            }
        }
        return list.toString();
    }

    /**
     * Left outer join, so students without a group stay in the result.
     */
    private void appendGroupJoin(StringBuilder sql) {
        sql.append("  LEFT OUTER JOIN ");
        sql.append("service_groups");
        sql.append(" ON ");
        sql.append("students");
        sql.append(".");
        sql.append("idGroup");
        sql.append("=");
        sql.append("service_groups");
        sql.append(".");
        sql.append("_id");
    }
}
