package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.annotation.NonNull;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

// Database access for the meeting schedule: students, assignments, public talks and special weeks.
public class ScheduleDatabase extends BaseDatabase {
    /**
     * Column names shared by the week join conditions below.
     */
    public static final String yearWeek = "Year".concat("Week");
    public static final String dayWeek = "Day".concat("Week");
    public static final String monthWeek = "Month".concat("Week");
    public static final String dayIni = "Day".concat("Ini");
    public static final String YEAR_END = "Year".concat("End");

    public static class ScheduleRow extends BaseItem {
        String description;
        String name2;
        int status;

        ScheduleRow(Context context, Cursor cursor, int idIndex, int nameIndex, int flagIndex, int name2Index, int flagIndex2, int statusIndex, int unsetIndex, boolean longForm) {
            super(-1L, "", 0);
            this.status = cursor.getInt(statusIndex);
            // An unset row keeps id -1 and code 0 and shows the localized unset text; name2 stays
            // null.
            if (cursor.getInt(unsetIndex) == 1) {
                this.name = context.getString(R.string.unset);
            } else {
                this.id = cursor.getLong(idIndex);
                this.name = cursor.getString(nameIndex);
                this.name2 = cursor.getString(name2Index);
                // An empty second name is replaced by a formatted placeholder when the status
                // calls for one.
                if (StringUtils.isEmpty(this.name2) && PersonUtils.needsPlaceholderName(this.status)) {
                    String uName = CommonHelper.formatString(context, R.string.hidden_name, context.getString(R.string.text_me));
                    this.name2 = uName;
                }
                // code becomes 1 when either flag column holds 1.
                if (cursor.getInt(flagIndex) == 1 || cursor.getInt(flagIndex2) == 1) {
                    this.code = 1;
                }
            }

            // The description is built for unset rows too.
            if (longForm)
                this.description = PersonUtils.describeStatusLong(context, cursor, statusIndex, "");
            else
                this.description = PersonUtils.describeStatus(context, cursor, statusIndex);
        }

        boolean hasName() {
            return StringUtils.isEmpty(this.name2);
        }
    }

    public Long countStudents(String fields, String studentCongregation) {
        if (StringUtils.isEmpty(fields)) {
            return 0L;
        }
        boolean noCongregation = StringUtils.isEmpty(studentCongregation);
        StringBuilder sb = new StringBuilder();

        List<String> args = new ArrayList<>();

        sb.append("idCongregation");
        sb.append(" Is Null ");

        if (!noCongregation) {
            // studentCongregation is spliced in as a column name and compared with 1.
            sb.append(" AND ").append(studentCongregation).append("=?");
            args.add("1");
        }
        // The value returned here is treated as a count; zero triggers the retry below.
        long count = findId("students", sb.append(studentClause(fields)), args);
        // nothing found with the extra filter: search again without it
        if (count == 0L && !noCongregation) {
            // The retry passes null, so noCongregation is true there and the recursion stops after
            // one level.
            return countStudents(fields, null);
        }
        return count;
    }


    public void replaceScheduleHours(@NonNull List<ImportPreference.Times> arrTimes)
    {
        StringBuilder whereIn = new StringBuilder();
        for (ImportPreference.Times time : arrTimes) {
            whereIn.append(",").append(time.rowId);
        }
        // Skipped for an empty list; substring(1) drops the leading comma, e.g. rowIds 3 and 7
        // give ",3,7" and then "3,7".
        if (whereIn.length() > 0) {
            deleteWhere("publishers_schedules_hours", "idSchedule".concat(" IN (").concat(whereIn.substring(1)).concat(")"));
        }

        // Inserts happen only after the delete, so entries sharing a rowId all survive as separate
        // rows.
        for (ImportPreference.Times time : arrTimes) {
            ContentValues cv = new ContentValues();

            cv.put("idSchedule", time.rowId);
            cv.put("DayOfWeek", time.dayOfWeek);

            putNullableString(cv, "HourStart", time.hourStart);
            putNullableString(cv, "HourEnd", time.hourEnd);

            insert("publishers_schedules_hours", cv);
        }
    }

    /**
     * Assignment changes happen only when the special week row was updated. A restricted week
     * removes its linked assignments; otherwise the linked assignment is updated or inserted with
     * idSpecialEvent. The caller's cv is changed by that put.
     */
    public boolean saveSpecialWeek(long id, ContentValues cv)
    {
        if (updateById("specialweeks", cv, id)){
            boolean isUnavailable = isRestrictedWeek(cv);
            if (!isUnavailable) {
                // add assignment
                if (!updateAssignmentWeek(cv, id)) {
                    cv.put("idSpecialEvent", id);
                    insert("assignments", cv);
                }
            } else {
                deleteByColumn("assignments", "idSpecialEvent", id);
            }

            // Returns true once the week was updated, whatever the assignment step did.
            return true;
        }
        return false;
    }

    public long insertAbsence (ContentValues cv) {
        return insert("absences", cv);
    }

    public void deleteServiceGroupAssignment(long id)
    {
        deleteByColumn("service_assignments_groups", "idAssignment", id);
    }

    public Cursor getPublicTalkAssignments(long talkId, @NonNull DateUtils.CivilDate date, int hall, String fldTalkID)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT ")
                .append("publictalks_assignments").append(".").append("_id")
                .append(",").append("publictalks_assignments").append(".").append("Year")
                .append(",").append("publictalks_assignments").append(".").append("Month")
                .append(",").append("publictalks_assignments").append(".").append("Day")
                .append(",").append("publictalks").append(".").append("Number")
                .append(",").append("publictalks").append(".").append("Title")
                .append(",").append("publictalks_assignments").append(".").append("Song")
                .append(",").append(getDefaultStudentName()).append(" AS ").append("FullName")
                .append(",").append("congregation").append(".").append("Name").append(" AS ").append("Congregation")
                .append(",").append(fullNameExpression(context, "Symposium")).append(" AS ").append("SymposiumName")
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(leftJoin("publictalks_assignments", "students", "idStudent", "_id"))
                .append(leftJoin("students", "congregation", "idCongregation", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "Symposium", "idSymposium", "_id"));

        if (hall == -10){
            sb.append(leftJoinAs("publictalks_assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
        }

        // talkId is bound first, then the group arguments, matching the order of the placeholders
        // in this clause.
        sb.append(" WHERE ").append(fldTalkID).append("=?").append(buildPublicTalkClause(date, hall));

        List<String> params = new ArrayList<>();
        params.add(String.valueOf(talkId));
        params.addAll(buildGroupArgs(date, hall));

        return rawQueryList(sb.toString(), params);
    }

    /**
     * Finds other publishers on the same part whose start and end hours are exactly equal strings,
     * leaving out publisherId.
     */
    public Cursor findConflictingPublishers(long partId, String hourStart, String hourEnd, long publisherId)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ").append(getDefaultStudentName())
                .append(" FROM ")
                .append("service_assignments_publishers")
                .append(innerJoin("service_assignments_publishers", "students", "idPublisher", "_id"))
                .append(" WHERE ")
                .append("idAssignment").append("=?")
                .append("   AND ").append("HourStart").append("=?")
                .append("   AND ").append("HourEnd").append("=?")
                .append("   AND ").append("idPublisher").append("!=?");

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(partId));
        args.add(hourStart);
        args.add(hourEnd);
        args.add(String.valueOf(publisherId));

        return rawQueryList(sb.toString(), args);
    }

    /**
     * Builds one parameter list while the SQL text grows, so every value is added at the moment
     * its placeholder is appended; reordering any append breaks the binding.
     */
    public Cursor getEligibleStudents(String fldOrderStudent,
                                      String fieldValue,
                                      long groupId,
                                      int fieldType,
                                      boolean withNoAvailable,
                                      final long currentStudent,
                                      boolean repeatable,
                                      boolean avoidSameFamily,
                                      boolean withName2)
    {
        List<String> query_params = new ArrayList<>();
        StringBuilder sbQuery = new StringBuilder();
        StringBuilder sbFiltered = new StringBuilder();
        StringBuilder selectColumn = buildGroupDescSelect();

        sbQuery.append(" SELECT ")
                .append(createFieldFilter(context, withName2))
                .append(", 1 AS ").append("GroupSort")
                .append(selectColumn)
                .append(" FROM ").append("students");

        if (repeatable) {
            sbFiltered.append(" (")
                    .append("students").append(".").append("_id")
                    .append(" IN (")
                    .append(buildFamilyQuery(currentStudent, avoidSameFamily, false, query_params))
                    .append(" ) OR ")
                    .append("students").append(".").append("_id")
                    .append(" IN (")
                    .append(buildFamilyQuery(currentStudent, avoidSameFamily, true, query_params))
                    .append(")) ");
        } else {
            sbFiltered.append("students").append(".").append("_id").append(" <> ? ");
            query_params.add(String.valueOf(currentStudent));

            sbFiltered.append("  AND ")
                    .append("students").append(".").append("Disabled").append(" = ? ");
            query_params.add("0");

            sbFiltered
                    .append("   AND ").append("students").append(".").append("_id")
                    .append(" NOT IN (")
                    .append(buildFamilyQuery(currentStudent, avoidSameFamily, false, query_params))
                    .append(" ) AND ")
                    .append("students").append(".").append("_id").append(" NOT IN (")
                    .append(buildFamilyQuery(currentStudent, avoidSameFamily, true, query_params))
                    .append(") ");
        }

        CommonHelper.GroupItem group = new CommonHelper.GroupItem(groupId);

        sbFiltered
                .append("  AND ")
                .append(buildAssignmentFilter(fieldValue, group, fieldType, null));
        addArgs(query_params, buildArgs(fieldValue, group, fieldType, null));


        sbQuery.append(" WHERE ").append(sbFiltered);

        if (GroupingSettings.isGroupDescShown(fieldType, withNoAvailable)) {
            // second part of the union: the same students with empty columns, sorted before the others
            appendUnionNulls(sbQuery, "Status", withName2);
            // A UNION needs the same column count in both halves, so these Nulls, plus what
            // appendUnionNulls writes, must match the columns produced by createFieldFilter in the
            // first half.
            sbQuery
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", Null")
                    .append(", 0 AS ")
                    .append("GroupSort")
                    .append(selectColumn)
                    .append(" FROM ")
                    .append("students")
                    .append(" WHERE ");
            sbQuery.append(sbFiltered);

            // Runs after all filter arguments are collected, because the second half of the union
            // repeats the whole WHERE text and needs the same values a second time, in the same
            // order.
            duplicateArgs(query_params);

            // With GroupSort 0 for the second half and 1 for the first, rows with equal Status
            // list the empty-column copy before the real student rows.
            sbQuery.append(" ORDER BY ")
                    .append("Status")
                    .append(", ").append("GroupSort").append(", ")
                    .append(fldOrderStudent);
        } else {
            sbQuery.append(" ORDER BY ")
                    .append(fldOrderStudent);
        }
        return rawQueryList(sbQuery.toString(), query_params);
    }

    /**
     * publisherId is bound as idTask. With no match, the count falls back to all students without
     * a congregation for the same fields.
     */
    public Long countStudentsForTask(String fields, long publisherId)
    {
        if (StringUtils.isEmpty(fields)) {
            return 0L;
        }
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        sb.append("idCongregation")
                .append(" Is Null ")
                .append(" AND ")
                .append("students").append(".").append("_id")
                .append(" IN (Select ").append("idParticipant")
                .append(" From ").append("tasks_participants")
                .append(" WHERE ").append("idTask").append("=?")
                .append(")");

        args.add(String.valueOf(publisherId));

        long count = findId("students", sb.append(studentClause(fields)), args);
        if (count == 0L) {
            return countStudents(fields, null);
        }
        return count;
    }

    public void saveMidweekMeeting(@NonNull DateUtils.CivilDate date, @NonNull ScheduleActivity.WeekData weekData)
    {
        // Midweek rows are keyed on the week start; the date itself and the week start with suffix
        // "Week" are both stored.
        ContentValues values = new ContentValues();
        date.putValues(values);
        DateUtils.CivilDate weekStart = DateUtils.startOfWeek(date);
        weekStart.putValuesWithSuffix(values, "Week");
        values.put("halls", weekData.classCount);
        values.put("livings", weekData.livingCount);
        putNullableInt(values, "living1Time", weekData.living1Time);
        putNullableInt(values, "living2Time", weekData.living2Time);
        putNullableInt(values, "living3Time", weekData.living3Time);
        putNullableInt(values, "SongS", weekData.songFirst);
        putNullableInt(values, "SongM", weekData.songMiddle);
        putNullableInt(values, "SongE", weekData.songLast);
        // Empty titles are not put, so an update leaves the stored titles as they are.
        if (!StringUtils.isEmpty(weekData.titleBibleReading)) {
            values.put("titleBibleReading", weekData.titleBibleReading);
        }
        if (!StringUtils.isEmpty(weekData.titleTreasures)) {
            values.put("titleTreasures", weekData.titleTreasures);
        }
        if (!StringUtils.isEmpty(weekData.titleLiving1)) {
            values.put("titleLiving1", weekData.titleLiving1);
        }
        if (!StringUtils.isEmpty(weekData.titleLiving2)) {
            values.put("titleLiving2", weekData.titleLiving2);
        }
        if (!StringUtils.isEmpty(weekData.titleLiving3)) {
            values.put("titleLiving3", weekData.titleLiving3);
        }

        StringBuilder where = new StringBuilder();

        where.append(dateClause("midweek_assignments", "Week"));

        List<String> args = new ArrayList<>();

        // The week-start values fill the placeholders of dateClause in order; if no row is
        // updated, a new row is added.
        addArgs(args, nameFieldsShort(weekStart));

        boolean exists = updateWithArgs("midweek_assignments", values, where.toString(), args);

        if (!exists) {
            addMidweekAssignment(values);
        }
    }

    public boolean saveStudent(long studentId, ContentValues cv)
    {
        // Family data and shortcuts are refreshed only after a successful update.
        if (updateById("students", cv, studentId)) {
            seedFamilyOperations();
            updateShortcuts();
            return true;
        }
        return false;
    }

    public long insertArrangement(ContentValues cv) {
        return insert("arrangements", cv);
    }

    public void deleteAssignmentHours(long partId)
    {
        deleteByColumn("service_assignments_publishers", "idAssignment", partId);
    }

    public Cursor getWeekAssignments(DateUtils.CivilDate end, int hall, boolean filterByAvailability, boolean student)
    {
        return queryWeekAssignments(end, hall, filterByAvailability, student, false);
    }

    public Cursor getStudentDetails(String studentIdsString)
    {
        SelectBuilder sb = new SelectBuilder();
        sb.addColumn("Transport");
        sb.addColumn("Pioneer");
        sb.addColumn("Status");
        sb.addColumn("SexMF");

        // studentIdsString is spliced into the IN list as is, e.g. "4,9".
        return queryTable("students", sb.toColumnArray(),
                "students._id IN (" + studentIdsString + ")", null, null, null, null);
    }

    public Cursor getStudentNames(String studentIdsString) {
        SelectBuilder sb = new SelectBuilder("students");
        sb.addColumn("_id");
        sb.addExpression(null, getDefaultStudentName(), "Name");

        String sql = " SELECT " + sb + " FROM students WHERE _id IN (" + studentIdsString + ") ORDER BY Name";

        Cursor result = rawQuery(sql);

        return result;
    }

    public long countCongregationStudents(long logicId)
    {
        return countWhere("students", "idCongregation", logicId);
    }

    public void saveAssignment(@NonNull DateUtils.CivilDate date,
                               @NonNull MeetingParts.AssignmentEntry assignment,
                               int hall)
    {
        DateUtils.CivilDate week = DateUtils.startOfWeek(date);

        StringBuilder whereClause = new StringBuilder();

        whereClause.append(dateClause("assignments", "Week"))
                .append(" AND ").append("Hall").append("=? ")
                .append(" AND ").append("Assignment").append("=? ")
                .append(" AND ").append("Video").append("=? ");

        List<String> args = new ArrayList<>();

        addArgs(args, nameFieldsShort(week));

        args.add(String.valueOf(hall));
        args.add(String.valueOf(assignment.assignmentType));
        args.add(CommonHelper.booleanToString(assignment.isVideo));

        // Row key: week start, hall, assignment type and video flag. Non-video rows also match on
        // Number when it is non-zero, otherwise on StudyPoint from 2019 on, with 0 matching a null
        // StudyPoint.
        if (!assignment.isVideo) {
            if (assignment.number != 0) {
                whereClause.append(" AND ").append("Number").append("=? ");
                args.add(String.valueOf(assignment.number));
            } else if (week.year >= 2019) {
                if (assignment.studyPoint == 0) {
                    whereClause.append(" AND ").append("StudyPoint").append(" Is Null ");
                } else {
                    whereClause.append(" AND ").append("StudyPoint").append("=? ");
                    args.add(String.valueOf(assignment.studyPoint));
                }
            }
        }

        ContentValues values = new ContentValues();
        date.putValues(values);
        week.putValuesWithSuffix(values, "Week");
        putNullableInt(values, "Time", assignment.time);
        putNullableInt(values, "Number", assignment.number);
        putNullableInt(values, "StudyPoint", assignment.studyPoint);
        values.put("StudyPointTxt", formatSpecial(assignment.studyPointText));
        values.put("Assignment", assignment.assignmentType);
        values.put("OtherTxt", formatSpecial(assignment.otherText));
        values.put("Video", assignment.isVideo);
        values.put("Hall", hall);

        // Updates the row matched by the key; an insert follows only when no row was updated.
        boolean t = updateWithArgs("assignments", values, whereClause.toString(), args);
        if (!t) {
            insert("assignments", values);
        }
    }

    public boolean setStudentFavorite2(long studentId, Integer favorite) {
        ContentValues cv = new ContentValues();
        cv.put("Favorite", favorite);

        boolean result = updateById("students", cv, studentId);
        if (result) {
            // Only 1 counts as added; any other value removes the shortcut. Messages show only
            // after a successful update.
            if (favorite.intValue() == 1){
                ErrorReporter.showMessage(context, R.string.msg_added_to_favorites);
                updateShortcuts();
            } else {
                ErrorReporter.showMessage(context, R.string.msg_removed_from_favorites);
                removeShortcut(studentId);
            }
        }
        return result;
    }

    public long insertCongregationTask(ContentValues cv){
        return insert("tasks_congregation", cv);
    }

    public boolean deleteServiceGroup(long groupId) {
        return deleteById("service_groups", groupId);
    }

    /**
     * Arguments pass on by position: filterByAvailability becomes forSchedule, isStudent becomes
     * allContent, dateColumnsInResultSet becomes showCodeField.
     */
    public Cursor queryWeekAssignments(DateUtils.CivilDate end,
                                       int hall,
                                       boolean filterByAvailability,
                                       boolean isStudent,
                                       boolean dateColumnsInResultSet)
    {
        return queryAssignmentsDetail(new DateUtils.PeriodSpec(end, hall), filterByAvailability, isStudent, dateColumnsInResultSet);
    }

    public Cursor getPublisherSchedule(long pubId)
    {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("publishers_schedules").append(".")
                .append("_id")
                .append("=?");

        // pubId is matched against publishers_schedules._id.
        return rawQueryArray(buildPublisherSchedulesQuery(null, true, whereClause).toString(), new String[]{String.valueOf(pubId)});
    }

    public Cursor getStudentsSortedByName(String fields)
    {
        SelectBuilder computedColumns = new SelectBuilder();
        computedColumns.addColumn("_id");
        computedColumns.addExpression(null, getDefaultStudentName(), "FullName"); // computed columns
        computedColumns.addColumn("Favorite");

        return queryTable("students", computedColumns.toColumnArray(),
                "students._id IN (" + fields + ")", null, null, null, "FullName");
    }

    public Long findPublicTalkId(int talkNumber)
    {
        return lookupLong("publictalks", "_id", "Number".concat("=?"), new String[]{String.valueOf(talkNumber)});
    }

    public int countBrotherAssignments(long pubId, long assignmentId)
    {
        int count = 0;

        List<String> args = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        whereClause
                .append("idAssignment")
                .append(" = ? ")

                .append(" AND ")
                .append("idTask")
                .append(" =? ")

                .append(" AND NOT ")
                .append("idAssigned")
                .append(" IS Null ");

        // pubId is bound to idAssignment and assignmentId to idTask, in that order. Only rows with
        // a non-null idAssigned are counted.
        args.add(String.valueOf(pubId));
        args.add(String.valueOf(assignmentId));

        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT ")
                .append(" Count(").append("idAssignment").append(") ")
                .append(" FROM ").append("tasks_assignments_brothers")
                .append(" WHERE ").append(whereClause);

        count = queryInt(sb.toString(), args);

        return count;
    }

    public void updateServiceAssignment(long id, ServiceAssignmentDetailSave.AssignmentData assignmentData, boolean multiple)
    {
        if (multiple) {
            insertAssignmentGroups(id, assignmentData.groupPublishers.hasSelection(), assignmentData.groupPublishers.selectedIds);
        }
    }

    public boolean updateStudentsField(String field, int value, String fields) {
        ContentValues cv = new ContentValues();
        cv.put(field, value);

        // field is used as a column name and fields as a comma-separated id list.
        return updateWhere("students", cv, "_id".concat(" IN (").concat(fields).concat(")"));
    }

    public boolean deleteStudent(long studentId)
    {
        boolean result = deleteById("students", studentId);
        return result;
    }


    /**
     * A hall of -10 selects special-weeks mode: rows come from specialweeks with WeekType 1, a
     * NotesSpecial column is added and loadSchedule is used. Any other hall reads
     * publictalks_assignments for the period and goes through loadCards. The three -10 tests must
     * stay in agreement.
     */
    public Cursor queryAssignmentsDetail(DateUtils.PeriodSpec arg,
                                         boolean forSchedule,
                                         boolean allContent,
                                         boolean showCodeField)
    {
        List<String> args = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        // whereClause always starts with " AND ", which trimLeadingAnd removes before the WHERE,
        // so every later condition is appended with its own leading AND. Only rows with a null
        // idCongregation are returned.
        whereClause.append(" AND ")
                .append("publictalks_assignments").append(".").append("idCongregation")
                .append(" Is Null ");

        SelectBuilder sbMain = publicTalksColumns();

        if (arg.hall == -10) {
            sbMain.addExpression("specialweeks", "Notes", "Notes".concat("Special"));
        }

        StringBuilder sb = new StringBuilder();

        sb.append(" SELECT ")
                .append(sbMain)
                .append(", ")
                .append("publictalks").append(".").append("Number")
                .append(" AS ").append("Number")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("Title").append(", ")
                .append("publictalks").append(".").append("Title").append(") AS ").append("Title")
                .append(", IFNULL(").append("publictalks_assignments").append(".").append("StudentName").append(", ")
                .append(getDefaultStudentName()).append(") AS ").append("StudentName")
                .append(", ")
                .append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite")
                .append(", ")
                .append("congregation").append(".").append("Name").append(" AS ").append("Congregation")
                .append(", ")
                .append(fullNameExpression(context, "symposium")).append(" AS ").append("SymposiumName")
                .append(", ")
                .append("symposium").append(".").append("Favorite").append(" AS ").append("SymposiumFavorite")
                .append(", ")
                .append(fullNameExpression(context, "chairman")).append(" AS ").append("ChairmanName")
                .append(", ")
                .append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanFavorite")
                .append(", ")
                .append(fullNameExpression(context, "reader")).append(" AS ").append("ReaderName")
                .append(", ")
                .append("reader").append(".").append("Favorite").append(" AS ").append("ReaderFavorite")
                .append(", ")
                .append(fullNameExpression(context, "prayer_C")).append(" AS ").append("PrayerName_C")
                .append(", ")
                .append("prayer_C").append(".").append("Favorite").append(" AS ").append("PrayerFavorite_C")
                .append(", ")
                .append("specialweeks").append(".").append("Year")
                .append(" AS ").append("Year").append("Special").append(", ")
                .append("specialweeks").append(".").append("Month")
                .append(" AS ").append("Month").append("Special").append(", ")
                .append("specialweeks").append(".").append("Day")
                .append(" AS ").append("Day").append("Special").append(", ");

        sb.append("specialweeks").append(".").append("WeekType")
                .append(" AS ").append("WeekType").append(", ");

        sb.append("specialweeks").append(".").append("_id")
                .append(" AS ").append("idSpecialEvent");

        if (arg.hall != -10) {
            sb.append(" FROM ").append("publictalks_assignments")
                    .append(leftJoinAs("publictalks_assignments", "specialweeks", null,
                            yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
            // showCodeField chooses whether the period is matched on the week columns (suffix
            // "Week") or on the plain date columns.
            whereClause.append(periodClause("publictalks_assignments", !showCodeField ? "" : "Week", arg));
            addArgs(args, periodArgs(arg));
        } else {
            // special weeks: the talks are read from the special weeks table
            sb.append(" FROM ").append("specialweeks")
                    .append(leftJoinAs("specialweeks", "publictalks_assignments", null,
                            yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));

            whereClause.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
            args.add(String.valueOf(1));
        }

        // The aliases chairman, symposium, reader and prayer_C must match the names used in the
        // column list above.
        sb
                .append(leftJoin("publictalks_assignments", "students", "idStudent", "_id"))

                .append(leftJoinAs("publictalks_assignments", "students", "chairman", "idChairman", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "symposium", "idSymposium", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "reader", "idReader", "_id"))
                .append(leftJoinAs("publictalks_assignments", "students", "prayer_C", "idPrayerC", "_id"))
                .append(leftJoin("students", "congregation", "idCongregation", "_id"))
                .append(leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"));

        sb.append(" WHERE ").append(trimLeadingAnd(whereClause))
                .append(" ORDER BY ")
                .append(publicTalksAssignmentsSelection(forSchedule));

        if (arg.hall != -10) {
            return loadCards(arg, forSchedule, sb.toString(), args, allContent, showCodeField);
        }
        // The special-weeks date order is appended after the regular ORDER BY terms, so it only
        // breaks ties.
        return loadSchedule(sb.append(",").append(orderByDate("specialweeks", "", forSchedule)).toString(), args, allContent);
    }

}
