package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.db.BaseDatabase;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {

    public static final String yearWeek      = "Year".concat("Week");
    public static final String monthWeek     = "Month".concat("Week");
    public static final String yearLast      = "Year".concat("Last");
    public static final String yearPrev      = "Year".concat("Prev");

    public static final String yearIni       = "Year".concat("Ini");
    public static final String DAY_END       = "Day".concat("End");
    public static final String YEAR_END      = "Year".concat("End");

    public Cursor getScheduleHours(long schedId) {
        String DAY_OF_WEEK = "DayOfWeek";
        String HOUR_START  = "HourStart";
        String HOUR_END    = "HourEnd";

        SelectBuilder s = new SelectBuilder("publishers_schedules_hours");
        s.addColumn(DAY_OF_WEEK);
        s.addColumn(HOUR_START);
        s.addColumn(HOUR_END);

        // Day 0 is sorted as 7, so it comes after days 1 to 6. Within a day, rows sort by start
        // hour, then end hour.
        return query("publishers_schedules_hours", s.toColumnArray(), "idSchedule".concat("=?"), new String[]{String.valueOf(schedId)}, null, null,
                "Case When ".concat(DAY_OF_WEEK).concat("=0 Then 7 Else ").concat(DAY_OF_WEEK).concat(" End ")
                        .concat(",").concat(HOUR_START).concat(",").concat(HOUR_END));
    }

    public Cursor getStudentsByFilter(String name) {
        // -2 is the same id the "all" entry uses in getPickerItems.
        GroupItem item1 = new GroupItem(-2L);
        StringBuilder w = buildAssignmentFilter(name, item1, 0, null);

        String[] args = buildArgs(name, item1, 0, null);

        String _ID = "_id";
        String FULL_NAME = "FullName";

        SelectBuilder s = new SelectBuilder("students");
        s.addColumn(_ID);
        s.addColumnAs(null, studentNameSql(context), FULL_NAME);
        s.addColumn("IdContact");
        s.addColumn("thumbnailUri");

        s.addSubquery(groupDescCase(), "GroupDesc");

        return query("students", s.toColumnArray(), w.toString(), args, null, null, FULL_NAME);
    }

    public Long getPublicTalkIdByTitle(String title) {
        // An empty title returns 0 without a query.
        if (StringUtils.isEmpty(title))
            return 0L;

        String TITLE = "Title";

        StringBuilder where = new StringBuilder();
        where.append(TITLE).append("=?");

        List whereArgs = new ArrayList();
        whereArgs.add(title);

        return findId("publictalks", where, whereArgs);
    }

    public boolean updateAssignment(long id, ContentValues v) {
        return update("assignments", v, id);
    }

    @Override
    public void setReadOnly(boolean p1) {
        GeneralPreference.scheduleNotificationReminder(context);
    }

    public long addInvitation(ContentValues invitation, List dates, String subjects) {
        long id = insert("invitations", invitation);

        // -1 is the failure result of insert. On failure no dates or talks are written, and -1 is
        // returned to the caller.
        if (id != -1L) {
            for (DateUtils.CivilDate date : (List<DateUtils.CivilDate>) dates) {
                // Every date is stored as the start of its week, so two dates in the same week
                // give the same week value.
                insertInvitationDates(id, DateUtils.startOfWeek(date));
            }

            if (!StringUtils.isEmpty(subjects)) {
                String _ID = "_id";

                // INSERT ... SELECT links only the listed ids that exist in publictalks; unknown
                // ids are silently skipped.
                String query = "INSERT INTO invitations_talks (idInvitation,idTalk) SELECT " + id + "," + _ID
                        + " FROM publictalks WHERE " + _ID + " IN (" + toIdList(subjects) + ")";

                execSql(query, null);
            }
        }

        return id;
    }

    public boolean deletePublicTalkAssignment(long id) {
        return delete("publictalks_assignments", id);
    }

    public Cursor getTaskAssignments(DateUtils.PeriodSpec period, boolean sortAsc) {
        List args = new ArrayList();
        StringBuilder w = new StringBuilder();

        String _ID = "_id";
        String TASK = "Task";
        String ASSIGNED_NAME = "AssignedName";
        String NO = "Number";
        String GROUP_DESC = "GroupDesc";

        SelectBuilder sb = new SelectBuilder("tasks_assignments");
        sb.addColumn(_ID);
        sb.addDefaultColumns();
        sb.addColumnAs("tasks_congregation", "Name", TASK);

        String SG_BR_DESC = "IfNull(".concat("service_groups").concat(".").concat("Name").concat(", ")
                .concat(fullNameExpr(context, "students")).concat(")");
        sb.addExpression(SG_BR_DESC, ASSIGNED_NAME);
        sb.addColumnAs("service_groups", "Name", GROUP_DESC);
        sb.addColumn("Notes");

        StringBuilder subQSQL = new StringBuilder();
        subQSQL.append(" SELECT ").append(sb)
                .append(" FROM ").append("tasks_assignments")
                .append(leftJoin("tasks_assignments", "tasks_assignments_brothers", _ID, "idAssignment"))

                .append(leftJoin("tasks_assignments_brothers", "students", "idAssigned", _ID))
                .append(leftJoin("tasks_assignments_brothers", "service_groups", "idGroup", _ID))
                .append(innerJoin("tasks_assignments_brothers", "tasks_congregation", "idTask", _ID));

        w.append(periodClause("tasks_assignments", period));
        addArgs(args, periodArgs(period));

        StringBuilder q = new StringBuilder();

        q.append(subQSQL)
        .append(" WHERE ").append(nonEmptyWhere(w));

        OrderBuilder o = new OrderBuilder("tasks_assignments", sortAsc);
        o.addDefaultOrder();
        o.add("tasks_congregation", NO);
        o.add("tasks_assignments_brothers", _ID);

        q.append(" ORDER BY ").append(o);

        return runQuery(q.toString(), args);
    }

    public Cursor getAssignments(long date, String side, long idHour, boolean sortAsc) {
        return loadPublisherSchedules(side, false, sortAsc, buildScheduleFilter(date, idHour), buildMeetingArgs(date, idHour));
    }

    public long getServiceGroupId(String desc) {
        return findIdByName("service_groups", desc);
    }

    public boolean updateAssignmentsWhere(DateUtils.CivilDate date, int day, List l, ContentValues v) {
        StringBuilder where = new StringBuilder();
        List whereArgs = new ArrayList();

        appendWeekFilter(date, day, l, where, whereArgs);
        return updateWhere("assignments", v, where.toString(), whereArgs);
    }

    @Override
    public boolean isReady() {
        return tableHasData(context, database, "students");
    }

    public boolean deleteSpecialWeek(long id) {
        return delete("specialweeks", id);
    }

    public Cursor getArrangements(String dateColumn, String specialClause) {
        String DAY_OF_WEEK = "DayOfWeek";
        String HOUR_START = "HourStart";
        String HOUR_END = "HourEnd";

        SelectBuilder s = new SelectBuilder("arrangements");
        s.addColumn(DAY_OF_WEEK);
        s.addColumn(HOUR_START);
        s.addColumn(HOUR_END);

        StringBuilder query = new StringBuilder();

        query.append(" SELECT DISTINCT ")
            .append(s)
            .append(" FROM ")
            .append("arrangements");

        appendLocationJoin(query);

        GroupItem dateItem = new GroupItem(2L);
        String locationSql = buildLocationQuery(dateItem, dateColumn);
        // These arguments bind the location clause. The today arguments appended below bind the
        // end and start clauses, in that textual order.
        List args = collectItems(dateItem, dateColumn);

        // A null YearEnd means the arrangement has no end, and a null YearIni means it has no
        // start. Either one passes that side of the range check.
        query.append(" WHERE ").append(locationSql)
             .append("   AND (").append("arrangements")
                 .append(".").append(YEAR_END).append(" Is Null Or ")
                 .append(endDateClause("arrangements", "End"))
             .append(")")
             .append("   AND (").append("arrangements")
                 .append(".").append(yearIni).append(" Is Null Or ")
                 .append(startDateClause("arrangements", "Ini"))
             .append(")");

        appendArgs(args, dateArgs(DateUtils.today()));

        // specialClause is inserted as raw SQL with no arguments. It must be a complete subquery
        // or id list yielding arrangement ids.
        if (!StringUtils.isEmpty(specialClause)) {
            query.append(" AND ")
                 .append("arrangements")
                 .append(".")
                 .append("_id")
                 .append(" IN (")
                 .append(specialClause)
                 .append(")");
        }

        // Same day order as getScheduleHours: day 0 is listed last.
        query.append(" ORDER BY ")
             .append(" Case When ").append(DAY_OF_WEEK).append("=0 Then 7 Else ").append(DAY_OF_WEEK).append(" End,")
             .append(HOUR_START).append(",")
             .append(HOUR_END);

        return rawQuery(query.toString(), args);
    }

    public Long countStudents(String speakerName, boolean excludeLocalCongregation) {
        // An empty speaker name returns 0 without a query.
        if (StringUtils.isEmpty(speakerName))
            return 0L;

        StringBuilder where = new StringBuilder();
        where.append(sqlBuilderFor(speakerName));
        where.append(approvedClause());
        if (excludeLocalCongregation) {
            where.append(" AND ")
                 .append("idCongregation")
                 .append(" Is Null ");
        }

        // findId gets exactly one argument, "1". The clauses built above must hold exactly one
        // placeholder between them.
        List whereArgs = new ArrayList();
        whereArgs.add("1");

        return findId("students", where, whereArgs);
    }

    public String getStudentThumbnail(long studentId) {
        return getStudentThumbnailById(studentId);
    }

    public void saveAssignmentHours(long id, List slots, boolean log) {
        // When log is true, the existing hours of this assignment are deleted first, so the slots
        // replace them rather than add to them.
        if (log)
            deleteAssignmentHours(id);

        for (ServiceAssignmentDetailSave.AssignmentSlot item : (List<ServiceAssignmentDetailSave.AssignmentSlot>) slots) {
            // One ContentValues is reused for a slot. idPublisher is overwritten before each
            // insert, giving one row per selected publisher id.
            ContentValues v = new ContentValues();

            v.put("idAssignment", Long.valueOf(id));
            v.put("HourStart", item.startTime);
            v.put("HourEnd", item.endTime);

            if (item.publishers != null && item.publishers.hasSelection()) {
                String[] ids = item.publishers.ids.split(",");
                for (String idS : ids) {
                    long idL = CommonHelper.parseLongOrZero(idS);
                    v.put("idPublisher", Long.valueOf(idL));
                    insert("service_assignments_publishers", v);
                }
            } else {
                // A slot with no publisher selection is still stored, as a single row without
                // idPublisher.
                insert("service_assignments_publishers", v);
            }
        }
    }

    public boolean existsPublicTalk(String name, long idSubject) {
        return nameExists("publictalks", name, idSubject);
    }

    @Override
    public void trimShortcuts() {
        updateShortcuts(context, database);
    }

    public boolean deleteStudent2(long id) {
        return delete("students", id);
    }

    public Cursor getStudentsForAssignment(int hall, String includeClause, String exceptionClause) {
        StringBuilder q = new StringBuilder();

        q.append(" SELECT ")
            .append("_id")
        .append(" FROM ")
            .append("students");

        GroupItem item1 = new GroupItem(-2L);

        StringBuilder w = buildStudentFilter(null, item1, -200, null);
        List args = new ArrayList();

        args.addAll(Arrays.asList(buildFilterArgs(null, item1, -200, null)));

        DateUtils.CivilDate d = DateUtils.today();
        // Moves the date within the current week to the weekday given by hall: forward if today is
        // earlier, back if later, unchanged if equal.
        if (d.getWeekday() < hall)
            d.moveToWeekdayIndex(hall);
        else if (d.getWeekday() > hall)
            d.backToWeekdayIndex(hall);

        appendAvailableStudentsClause(w);

        appendAvailabilityArgs(args, d, includeClause, exceptionClause);

        q.append(" WHERE ").append(w);

        return rawQuery(q.toString(), args);
    }

    public Cursor getConductors(long meetingId) {
        String _ID = "_id";
        String NAME = "Name";

        SelectBuilder s = new SelectBuilder("students");
        s.addColumn(_ID);
        s.addColumnAs(null, getDefaultStudentName(), NAME);

        StringBuilder q = new StringBuilder();

        q.append(" SELECT ")
            .append(s)
        .append(" FROM ")
            .append("students")
            .append(innerJoin("students", "arrangements_conductors", _ID, "idConductor"))
         .append(" WHERE ").append("arrangements_conductors").append(".").append("idArrangement").append("=?")
         .append(" ORDER BY ").append(NAME);

        return rawQueryArray(q.toString(), new String[]{String.valueOf(meetingId)});
    }

    public Cursor queryStudents(String coApprovedClause, String excludeClause, long groupId, int roleMask, boolean sortAsc, Bundle args) {
        return queryStudentsFull(coApprovedClause, excludeClause, groupId, roleMask, sortAsc, args, false, false);
    }

    public Long findStudentIdByName(String name) {
        // Trimming comes before the empty check, so a name made only of spaces returns 0 without a
        // query.
        if (name != null)
            name = name.trim();

        if (StringUtils.isEmpty(name))
            return 0L;

        StringBuilder extra = new StringBuilder().append(sqlBuilderFor(name));

        return findId("students", extra, new ArrayList());
    }

    public String getStudentThumbnailById(long id) {
        return queryString("students", "thumbnailUri", "_id".concat("=?"), new String[]{CommonHelper.longToString(id)});
    }

    public boolean updateTaskAssignment(long id, ContentValues v) {
        return update("tasks_assignments", v, id);
    }

    @Override
    public boolean upgradeDatabase() {
        // Shortcuts are refreshed only after a successful migration.
        if (migrateDatabase(context, database)) {
            updateShortcuts(context, database);
            return true;
        }

        return false;
    }

    public boolean deleteAssignment(long id) {
        return delete("assignments", id);
    }

    public Cursor getServiceGroupsWithChecked(String checkedIds) {
        // An empty selection falls back to -2, the id of the "all" row added below, so that row
        // shows as checked.
        if (StringUtils.isEmpty(checkedIds))
            checkedIds = String.valueOf(-2);

        String GROUP_SORT = "GroupSort";
        String CHECKED = "Checked";

        StringBuilder q = new StringBuilder();

        SelectBuilder s = new SelectBuilder("service_groups");
        s.addColumn("_id");
        s.addColumn("Name");
        s.addColumnAs(null, "1", GROUP_SORT);
        s.addExpression(" Case When ".concat("service_groups").concat(".").concat("_id").concat(" In (").concat(toIdList(checkedIds)).concat(")").concat(" Then 1 Else 0 End"), CHECKED);

        // The appended "all" row has id -2 and GroupSort 0. Real groups have GroupSort 1, so the
        // "all" row always sorts first.
        q.append(" SELECT ")
        .append(s)
        .append(" FROM ").append("service_groups")
        .append(" UNION ALL SELECT ")
        .append(-2).append(", ")
        .append("'").append(getResString(R.string.todos)).append("',")
        .append("0,");

        // The "all" row is checked only when the selection is exactly -2, not when -2 appears in a
        // longer list.
        if (checkedIds.equals(String.valueOf(-2)))
            q.append("1 ");
        else
            q.append("0 ");

        q.append(" ORDER BY ")
        .append(GROUP_SORT)
        .append(",")
        .append("Name");

        return rawQueryAll(q.toString());
    }

    public Cursor queryStudentsFull(String coApprovedClause, String excludeClause, long groupId, int roleMask, boolean sortAsc, Bundle args, boolean includeAction, boolean isMidweek) {
        return queryStudentsForHelper(coApprovedClause, excludeClause, new GroupItem(groupId), roleMask, sortAsc, args, includeAction, isMidweek);
    }

    public Long findStudentIdWithHour(String name, long day) {
        // An empty name returns 0 without a query.
        if (StringUtils.isEmpty(name))
            return 0L;

        StringBuilder w = new StringBuilder();
        List whereArgs = new ArrayList();

        appendCongregationClause(w, whereArgs, day);
        w.append(studentClause(name));

        return findId("students", w, whereArgs);
    }

    public int getSpecialWeekType(DateUtils.CivilDate dateDate) {
        return queryInt("specialweeks", "WeekType", weekClause("specialweeks", "Week").toString(), BaseDatabase.weekArgs(DateUtils.startOfWeek(dateDate)));
    }

    public boolean updateTaskBrothers(DateUtils.CivilDate date, int day, long taskId, ContentValues v) {
        String w = whereText(weekDayClause("tasks_assignments", date, day));
        List whereArgs = new ArrayList();

        // The week and day arguments bind the subquery's clause; taskId comes last for the
        // trailing idTask placeholder.
        addArgs(whereArgs, weekDayArgs(date, day));
        whereArgs.add(String.valueOf(taskId));

        // Brothers rows are matched through their assignment's week and day, not by a direct key.
        return updateWhere("tasks_assignments_brothers", v, "idAssignment IN (Select _id From tasks_assignments Where ".concat(w).concat(") AND idTask =? "), whereArgs);
    }

    public long addLocation(ContentValues c) {
        return insert("locations", c);
    }

    public boolean countHallAssignments(DateUtils.CivilDate date, int day) {
        String HALL = "Hall";

        StringBuilder w = new StringBuilder();
        List whereArgs = new ArrayList();

        w.append(weekClause("assignments", "Week")).append(" AND ")
                .append("assignments").append(".").append(HALL).append("=?");

        // The date is passed to weekArgs as given, with no move to the start of its week.
        addArgs(whereArgs, BaseDatabase.weekArgs(date));
        // day is bound to the Hall column.
        whereArgs.add(String.valueOf(day));

        return exists("assignments", w.toString(), whereArgs);
    }

    public Cursor getCongregation(long id) {
        return queryById("congregation", id);
    }

    public Cursor getServiceGroups() {
        return queryAll("service_groups");
    }

    public Cursor queryStudentsForHelper(String coApprovedClause, String excludeClause, GroupItem groupItem, int roleMask, boolean sortAsc, Bundle args, boolean includeAction, boolean isMidweek) {
        // A null groupItem sends -2 as the group id, while the filter builders receive null.
        return loadStudentsByGroup(coApprovedClause, groupItem != null ? groupItem.id : -2L, roleMask, sortAsc, args, includeAction, isMidweek,
                buildStudentFilter(excludeClause, groupItem, roleMask, args), buildFilterArgs(excludeClause, groupItem, roleMask, args));
    }

    /**
     * Returns the id of the public talk subject with this name; when none is found,
     * the id comes from getPublicTalkId.
     */
    public long findPublicTalkId(String subject) {
        long idTalk = 0;

        if (!StringUtils.isEmpty(subject)) {
            idTalk = findIdByName("publictalks_subjects", subject);

            if (idTalk == 0)
                idTalk = getPublicTalkId(subject);
        }

        return idTalk;
    }

    public boolean countMidweekAssignments(DateUtils.CivilDate date, long excludeId) {

        StringBuilder sb = weekClause("midweek_assignments", "Week");
        List whereArgs = new ArrayList();

        addArgs(whereArgs, BaseDatabase.weekArgs(DateUtils.startOfWeek(date)));

        // -1 means nothing to exclude. Any other id leaves that row out, so a record being edited
        // does not count against itself.
        if (excludeId != -1L) {
            sb.append(" AND NOT ").append("midweek_assignments").append(".").append("_id").append("=?");
            whereArgs.add(String.valueOf(excludeId));

        }

        return count("midweek_assignments", sb.toString(), whereArgs) != 0L;


    }

    public void updateAssignedBrother(long day, long taskId, boolean isGroup, long assignedId) {
        String idColumn = isGroup ? "idGroup" : "idAssigned";

        ContentValues cLast = new ContentValues();
        cLast.put(idColumn, Long.valueOf(assignedId));

        // Only a row whose id column is still null is updated, so an existing group or brother
        // assignment is never overwritten here. The value passed as day is bound to idAssignment.
        String whereClause = "idAssignment = ? " +
                " AND idTask =? " +
                " AND " + idColumn + " IS Null ";

        List whereArgs = new ArrayList();
        whereArgs.add(String.valueOf(day));
        whereArgs.add(String.valueOf(taskId));

        update("tasks_assignments_brothers", cLast, findIdWhere("tasks_assignments_brothers", "_id", whereClause, whereArgs));
    }

    public long addMidweekAssignment(ContentValues v) {
        return insert("midweek_assignments", v);
    }

    public boolean deleteTaskAssignment(long id) {
        return delete("tasks_assignments", id);
    }

    public Cursor getCongregationsByName(String name) {
        StringBuilder w = new StringBuilder();
        w.append(nameFilter("congregation", name, "Name"));

        return query("congregation", new String[]{"_id",
                        "Name",
                        "Favorite",
                        "Coordinator",
                        "Contact"},
                nonEmptyWhere(w).toString(),
                null, null, null, "Name");
    }

    public Cursor getAllServiceGroups() {
        return queryAllOrdered("service_groups");
    }

    public Cursor queryStudentsExcluding(String coApprovedClause, String excludeClause, long groupId, int roleMask, int methodId, long excludeId) {
        GroupItem item2 = new GroupItem(groupId);
        StringBuilder w = buildStudentBaseFilter(excludeClause, item2, roleMask);
        // The given student id is left out of the result.
        w.append(" AND ").append("students").append(".").append("_id")
                .append(" != ? ");

        List args = buildStudentBaseArgs(excludeClause, item2, roleMask);
        args.add(String.valueOf(excludeId));

        return queryStudentsWithTalks(coApprovedClause, w, args, methodId, false, false, false, 0L);
    }

    public boolean updateTaskParticipantFrequency(long taskId, long participantId, int frequency) {
        String table = "tasks_participants";
        String whereClause = "idTask" + "=? AND " + "idParticipant" + "=?";
        ContentValues v = new ContentValues();

        v.put("Frequency", Integer.valueOf(frequency));

        return updateWhereArgs(table, v, whereClause, String.valueOf(taskId), String.valueOf(participantId));
    }

    public void deleteTaskBrother(long assignmentId, long taskId) {
        String where = "idAssignment=? And idTask=?";
        String[] args = {String.valueOf(assignmentId), String.valueOf(taskId)};
        deleteWhere("tasks_assignments_brothers", where, args);
    }

    public List getPickerItems() {
        List result = new ArrayList();
        // The fixed entries use ids -2 (all), 0 (local congregation), -5 (non-congregated) and, at
        // the end, -3. Favorite congregations use their own _id in between.
        result.add(new GroupItem(-2L, context.getString(R.string.todos)));

        String name = LocalCongregationPreference.getCongregationName(context);

        if (StringUtils.isEmpty(name))
            name = context.getString(R.string.conCongName);
        result.add(new GroupItem(0L, name, true));
        result.add(new GroupItem(-5L, context.getString(R.string.non_congregated)));
        Cursor c = null;

        try {

            String sql = selectSql("congregation", false, false, false, false, 0, 0, 0, "", "");
            StringBuilder sb = new StringBuilder(sql);

            sb.append(" WHERE ").append("Favorite").append("=? ")
                    .append(" ORDER BY ").append("idGroup").append(",").append("Name");

            String[] filterArgs = {"1"};
            c = selectCursor(sb.toString(), filterArgs);

            if (c != null && c.moveToFirst()) {
                boolean isFirst = true;
                long idGroup;
                String groupName;
                GroupItem part;

                do {
                    idGroup = c.getLong(c.getColumnIndex("_id"));
                    groupName = c.getString(c.getColumnIndex("Name"));
                    // The third argument is true only for the first favorite row.
                    part = new GroupItem(idGroup, groupName, isFirst);
                    result.add(part);
                    isFirst = false;
                } while (c.moveToNext());
            }

        } finally {
            if (c != null)
                c.close();
        }

        result.add(new GroupItem(-3L, context.getString(R.string.desconhecido), true));
        return result;
    }

    public Cursor getServiceGroupsByWeek(long taskId, DateUtils.CivilDate date, String notificationText, CharSequence hour) {
        // An empty selection becomes "0", so the IN list is never empty.
        String checkedIds = StringUtils.isEmpty(notificationText) ? "0" : toIdList(notificationText);

        OrderBuilder o = new OrderBuilder("tasks_assignments", false);
        o.addDefaultOrder();

        StringBuilder s = new StringBuilder();

        // Subquery: latest task assignment of this task for each service group
        s.append("(Select ").append("tasks_assignments").append(".").append("_id")
                .append(" From ").append("tasks_assignments")
                .append(innerJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                .append(" Where ").append(dateClause("tasks_assignments"))
                .append("   And ").append("tasks_assignments_brothers").append(".").append("idTask").append("=?")
                .append("   And ").append("tasks_assignments_brothers").append(".").append("idGroup").append("=").append("service_groups").append(".").append("_id")
                .append(" Order by ").append(o)
                .append(" Limit 1)");

        StringBuilder q = new StringBuilder();

        SelectBuilder s2 = new SelectBuilder("service_groups");
        s2.addColumn("_id");
        s2.addColumn("Name");
        s2.addExpression(" Case When ".concat("service_groups").concat(".").concat("_id").concat(" In (").concat(checkedIds).concat(")").concat(" Then 1 Else 0 End"), "Checked");
        s2.addSubquery(s, "IdLast");

        q.append(" SELECT ")
        .append("service_groups").append(".")
        .append("*").append(" ").append(",").append(" ").append("TableLast").append(".")
        .append("Year").append(" AS ").append(yearLast).append(",").append(" ").append("TableLast").append(".")
        .append("Month").append(" AS ").append("Month").append("Last").append(",").append(" ").append("TableLast").append(".")
        .append("Day").append(" AS ").append("Day").append("Last").append(", ")
        .append("ABS(").append(date.toTimestamp()).append(" - ").append(timestampExpr("TableLast"))
        .append(") AS ").append("TimeLast")
        .append(" FROM ").append("(").append(" SELECT ")
        .append(s2)
        .append(" FROM ").append("service_groups");

        StringBuilder w = new StringBuilder();
        w.append(searchFilter((String) hour, "Name"));

        // The argument order must follow the placeholder order. The subquery's date clause comes
        // first, then its idTask, so searchFilter must not add placeholders of its own.
        List whereArgs = new ArrayList();
        whereArgs.addAll(Arrays.asList(BaseDatabase.dateArgs(date)));
        whereArgs.add(String.valueOf(taskId));

        // This WHERE sits inside the derived table, so the name filter limits which groups get a
        // last-assignment lookup at all.
        if (w.length() > 0)
            q.append(" WHERE ").append(nonEmptyWhere(w));

        String TABLE = "TableLast";

        // The left join keeps groups whose IdLast is null; their Last columns then come back null.
        q.append(" ) AS ").append("service_groups").append(leftJoinAs("service_groups", "tasks_assignments", TABLE, "IdLast", "_id"));

        // Groups with no earlier assignment of this task get a null TimeLast. SQLite treats null
        // as smaller than any value, so these groups sort after all dated groups in DESC order.
        q.append(" ORDER BY ").append("TimeLast").append(" DESC,").append("Name");

        return rawQuery(q.toString(), whereArgs);
    }

    public Cursor getTaskAssignmentsSorted(long studentId) {
        return queryByIdColumns("tasks_assignments", createTaskAssignmentsQuery().toColumnArray(), studentId);
    }

    /**
     * Every part is trimmed and parsed to a long, so only numbers and commas reach the SQL text.
     * The result can therefore be spliced straight into an IN (...) list, e.g. " 4, 9" becomes
     * "4,9".
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String part : ids.split(",")) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(CommonHelper.parseLongOrZero(part.trim()));
        }
        return sb.toString();
    }


    public static class ScheduleRow extends BaseItem {

        int status;

        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }

        String name2;
        String description;

        /**
         * Fields keep their defaults of -1, "" and 0 until the cursor overrides them.
         */
        ScheduleRow(Context context, Cursor c, int idxIdStudent, int idxNameStudent, int idxInactiveStudent, int idxName2, int idxInactive2, int idxStatus, int idxPrivilege, boolean detailedDescription) {
            super(-1L, "", 0);

            status = c.getInt(idxStatus);
            int deleted = c.getInt(idxPrivilege);
            // When the idxPrivilege column is 1, the row shows a fixed label and id stays -1.
            // Name2 and the inactive flags are not read.
            if (deleted == 1) {
                name = context.getString(R.string.excluido);
            } else {
                id = c.getLong(idxIdStudent);
                name = c.getString(idxNameStudent);

                name2 = c.getString(idxName2);

                // An empty second name is replaced by a label built with local_congregation, but
                // only for statuses where needsCongregationLabel is true.
                if (StringUtils.isEmpty(name2) && PersonUtils.needsCongregationLabel(status))
                    name2 = CommonHelper.getStringFormatted(context, R.string.suspended, context.getString(R.string.local_congregation));

                deleted = c.getInt(idxInactiveStudent);

                // code becomes 1 when either inactive column is 1. The student column is checked
                // first.
                if (deleted == 1)
                    code = 1;
                else {
                    deleted = c.getInt(idxInactive2);
                    if (deleted == 1) {
                        code = 1;
                    }
                }
            }

            // The description is computed from the status column in both branches, including for
            // rows carrying the deleted label.
            if (detailedDescription)
                description = PersonUtils.describeStatusDetailed(context, c, idxStatus, "");
            else
                description = PersonUtils.describeStatus(context, c, idxStatus);
        }
    }
}
