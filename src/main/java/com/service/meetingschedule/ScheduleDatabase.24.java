package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import app.db.BaseDatabase;
import db.Entities;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String YEAR_WEEK = "Year".concat("Week");
    public static final String MONTH_WEEK = "Month".concat("Week");
    public static final String YEAR_LAST = "Year".concat("Last");
    public static final String DAY_INI = "Day".concat("Ini");
    public static final String MONTH_INI = "Month".concat("Ini");
    public static final String YEAR_INI = "Year".concat("Ini");
    public static final String YEAR_END = "Year".concat("End");

    /** Item read from an assignment row, with its type, detail text and display label. */
    public static class AssignmentItem extends ScheduleDatabase.BaseItem {
        int type;
        String detail;
        String label;

        AssignmentItem(Context context, Cursor cursor, int idColumn, int nameColumn, int firstFlagColumn,
                int detailColumn, int secondFlagColumn, int typeColumn, int placeholderColumn, boolean fullLabel) {
            super(-1L, "", 0);
            type = cursor.getInt(typeColumn);
            if (cursor.getInt(placeholderColumn) == 1) {
                name = context.getString(2131755827);
            } else {
                id = cursor.getLong(idColumn);
                name = cursor.getString(nameColumn);
                if (StringUtils.isEmpty(detail = cursor.getString(detailColumn)) && AssignmentTypes.requiresDetail(type)) {
                    detail = CommonHelper.formatString(context, 2131755825, context.getString(2131755050));
                }
                if (cursor.getInt(firstFlagColumn) == 1 || cursor.getInt(secondFlagColumn) == 1) {
                    code = 1;
                }
            }
            if (fullLabel) {
                label = AssignmentTypes.getFullLabel(context, cursor, typeColumn, "");
            } else {
                label = AssignmentTypes.getShortLabel(context, cursor, typeColumn);
            }
        }

        boolean isDetailEmpty() {
            return StringUtils.isEmpty(detail);
        }
    }

    public ContentValues buildMeetingValues(DateUtils.DayNum civilDate, int meetingNumber, String notes) {
        ContentValues contentValues = new ContentValues();
        civilDate.putValues(contentValues);
        contentValues.put("Meeting", Integer.valueOf(meetingNumber));
        DateUtils.startOfWeek(civilDate).putValuesWithSuffix(contentValues, "Week");
        contentValues.put("Notes", toNullIfEmpty(notes));
        return contentValues;
    }

    public boolean deleteCongregationTask(long id) {
        return deleteById("tasks_congregation", id);
    }

    public Cursor getSpeakerAssignments(Entities.EntityItem dayNames, DateUtils.DayNum civilDate, int number, boolean useHall, boolean showManageSymposium, boolean hall2, boolean fullTiming, boolean excludeTimed) {
        return getSpeakerAssignmentsForGroup(dayNames.getGroupId(), civilDate, number, useHall, showManageSymposium, hall2, fullTiming, excludeTimed);
    }

    public Cursor getSpeakerTalks(String orderBy, long courseId) {
        StringBuilder where = new StringBuilder();
        where.append("publictalks_speakers").append(".").append("idStudent");
        where.append(" = ? ");
        where.append(" AND ");
        where.append("publictalks").append(".").append("Disabled");
        where.append(" = ? ");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(courseId));
        args.add("0");
        return publicTalkQuery(orderBy, where.toString(), args, 5, courseId);
    }

    public Cursor getStudentsByGroup(String orderBy, String groupName, long groupValue, int groupDesc, boolean showGroups, Bundle providerArgs) {
        SelectBuilder select = new SelectBuilder("students");
        CommonHelper.GroupItem group = new CommonHelper.GroupItem(groupValue);
        select.addColumn("_id");
        select.addExpression(null, studentNameSql(context), "FullName");
        select.addColumn("FirstName");
        select.addColumn("LastName");
        select.addColumn("Favorite");
        select.addColumn("IdContact");
        select.addColumn("thumbnailUri");
        select.addColumn("Status");
        select.addColumn("SexMF");
        select.addRawOrder("Bapt");
        select.addRawOrder("Birth");
        select.addColumn("PhoneMobile");
        select.addColumn("Email");
        StringBuilder where = buildStudentSelection(groupName, group, groupDesc, buildArgsFilter(providerArgs));
        String[] args = buildWhereArgs2(groupName, group, groupDesc);
        boolean groupByCategory = GroupingSettings.isGroupDescVisible(0, showGroups, false);
        StringBuilder selectedGroup = new StringBuilder();
        if (groupByCategory) {
            selectedGroup.append(", Case ").append("Status");
            selectedGroup.append(" When ").append(4);
            selectedGroup.append(" Then '").append(getResourceString(2131755463)).append("' ");
            selectedGroup.append(" When ").append(3);
            selectedGroup.append(" Then '").append(getResourceString(2131755559)).append("' ");
            selectedGroup.append(" Else Case When ").append("SexMF").append("=0 then '").append(getResourceString(2131755606));
            selectedGroup.append("' Else '").append(getResourceString(2131755605));
            selectedGroup.append("' End End AS ").append("GroupDesc");
        } else {
            selectedGroup.append(", Case ").append("Status");
            selectedGroup.append(" When ").append(4);
            selectedGroup.append(" Then '").append(getResourceString(2131755462)).append("' ");
            selectedGroup.append(" When ").append(3);
            selectedGroup.append(" Then '").append(getResourceString(2131755556)).append("' ");
            selectedGroup.append(" Else '").append(getResourceString(2131755446));
            selectedGroup.append("' End AS ").append("GroupDesc");
        }
        StringBuilder concatString = new StringBuilder();
        String orderPrefix = "";
        concatString.append(" SELECT ").append(select).append(", 1 AS ").append("GroupSort").append(selectedGroup);
        concatString.append(" FROM ").append("students").append(" WHERE ").append(where);
        if (groupByCategory) {
            // header rows, one per status and gender
            concatString.append(" UNION ALL SELECT DISTINCT ").append(0).append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null");
            concatString.append(", ").append("Status");
            concatString.append(", ").append("SexMF");
            concatString.append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null").append(", Null");
            concatString.append(", 0 AS ").append("GroupSort").append(selectedGroup);
            concatString.append(" FROM ").append("students").append(" WHERE ").append(where);
            args = duplicateArgArray(args);
            orderPrefix = "Status".concat(" Desc, ").concat("SexMF").concat(" Desc, ").concat("GroupSort").concat(", ");
        }
        concatString.append(" ORDER BY ").append(orderPrefix).append(orderBy);
        return rawQueryArray(concatString.toString(), args);
    }

    public boolean updatePublisherSchedule(long id, ContentValues con) {
        return updateById("publishers_schedules", con, id);
    }

    public ContentValues buildTaskParticipantValues(long taskId, long participantId, int frequency) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idTask", taskId);
        contentValues.put("idParticipant", participantId);
        contentValues.put("Frequency", frequency);
        return contentValues;
    }

    public void deleteAssignmentPublishers(long assignmentId, String rangeStart, String rangeEnd) {
        StringBuilder where = new StringBuilder();
        where.append("service_assignments_publishers").append(".").append("idAssignment");
        where.append(" =? ");
        where.append(" AND ");
        where.append("service_assignments_publishers").append(".").append("HourStart");
        where.append(" <? ");
        where.append(" AND ");
        where.append("service_assignments_publishers").append(".").append("HourEnd");
        where.append(" >? ");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(assignmentId));
        args.add(rangeEnd);
        args.add(rangeStart);
        deleteWhere("service_assignments_publishers", where.toString(), args);
    }

    public Cursor getAssignmentCursor(int weekNum, DateUtils.DayNum date, int currentFlag, boolean sortFlag, boolean loadRows, boolean withWeekHeaders) {
        String where = trimWhere(buildHallWhere(weekNum, date, currentFlag));
        List<String> args = buildWeekArgs(weekNum, date, currentFlag);
        StringBuilder builder = new StringBuilder();
        builder.append(", Case When Assignment=0 Then Assignment + IfNull(Number, 0) ");
        builder.append(" Else Assignment End").append(" AS AssignmentNumber");
        String order = assignmentsSelection(sortFlag).toString();
        if (loadRows) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(" SELECT ").append(assignmentProjection());
            sb2.append(", ").append(getDefaultStudentName()).append(" AS ").append("StudentName");
            sb2.append(", ").append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite");
            sb2.append(", ").append(BaseDatabase.personNameSql(context, "assistant")).append(" AS ").append("AssistantName");
            sb2.append(", ").append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite");
            sb2.append(", ").append("specialweeks").append(".").append("WeekType");
            sb2.append(", 0 AS ").append("GroupSort");
            sb2.append(builder);
            sb2.append(" FROM ").append("assignments");
            sb2.append(BaseDatabase.leftJoin("assignments", "students", "idStudent", "_id"));
            sb2.append(BaseDatabase.leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"));
            sb2.append(BaseDatabase.leftJoinAs("assignments", "specialweeks", null, YEAR_WEEK, YEAR_WEEK, MONTH_WEEK, MONTH_WEEK, "Day".concat("Week"), "Day".concat("Week")));
            sb2.append(" WHERE ").append(where);
            sb2.append(" ORDER BY ").append(order);
            return loadAssignments(date, currentFlag, sb2.toString(), args);
        }
        StringBuilder builder2 = new StringBuilder();
        builder2.append(" SELECT ").append(assignmentProjection());
        builder2.append(", ").append(getDefaultStudentName()).append(" AS ").append("StudentName");
        builder2.append(", ").append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite");
        builder2.append(", ").append(BaseDatabase.personNameSql(context, "assistant")).append(" AS ").append("AssistantName");
        builder2.append(", ").append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite");
        builder2.append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType");
        builder2.append(", 1 AS ").append("GroupSort");
        builder2.append(builder);
        builder2.append(" FROM ").append("assignments");
        builder2.append(BaseDatabase.leftJoin("assignments", "students", "idStudent", "_id"));
        builder2.append(BaseDatabase.leftJoinAs("assignments", "students", "assistant", "idAssistant", "_id"));
        builder2.append(BaseDatabase.leftJoinAs("assignments", "specialweeks", null, YEAR_WEEK, YEAR_WEEK, MONTH_WEEK, MONTH_WEEK, "Day".concat("Week"), "Day".concat("Week")));
        builder2.append(" WHERE ").append(where);
        if (withWeekHeaders) {
            // one header row per week and hall
            builder2.append(" UNION ALL");
            builder2.append(" SELECT DISTINCT ");
            builder2.append(" 0, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("assignments").append(".").append("Year").append("Week").append(",");
            builder2.append("assignments").append(".").append("Month").append("Week").append(",");
            builder2.append("assignments").append(".").append("Day").append("Week").append(",");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("Hall").append(", ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("  Null, ");
            builder2.append("specialweeks").append(".").append("WeekType");
            builder2.append(", 0 AS ").append("GroupSort").append(", Null ");
            builder2.append(" FROM ").append("assignments");
            builder2.append(BaseDatabase.leftJoinAs("assignments", "specialweeks", null, YEAR_WEEK, YEAR_WEEK, MONTH_WEEK, MONTH_WEEK, "Day".concat("Week"), "Day".concat("Week")));
            builder2.append(" WHERE ").append(where);
            duplicateArgs(args);
        }
        builder2.append(" ORDER BY ").append(order);
        return rawQuery(builder2.toString(), args);
    }

    public Cursor getPublicTalks(String number, String excludeNumber) {
        StringBuilder where = new StringBuilder();
        where.append("publictalks");
        where.append(".");
        where.append("_id");
        where.append(" IN (");
        where.append(number);
        where.append(") ");
        if (!StringUtils.isEmpty(excludeNumber)) {
            where.append(" AND Not ");
            where.append("publictalks");
            where.append(".");
            where.append("Number");
            where.append(" IN (");
            where.append(excludeNumber);
            where.append(") ");
        }
        ArrayList<String> whereArgs = new ArrayList<>();
        return publicTalkQuery("Number", where.toString(), whereArgs, 5, 0L);
    }

    public Cursor searchStudents(CharSequence search, int optionId, Bundle providerArgs) {
        return queryStudentRowsFull("FullName", (String) search, -2L, optionId, false, providerArgs, false, false);
    }

    public boolean updateServiceAssignment(long id, ContentValues con) {
        return updateById("service_assignments", con, id);
    }

    public boolean hasFamilyLink(long studentId) {
        StringBuilder where = new StringBuilder();
        where.append(" Not ").append("operation").append(" Is Null ");
        where.append(" AND ");
        where.append("(");
        where.append("idFamily");
        where.append(" = ? OR ");
        where.append("idStudent");
        where.append(" = ?) ");
        String[] args = {String.valueOf(studentId), String.valueOf(studentId)};
        return queryFirstLong("family", "_id", where.toString(), args) != 0;
    }

    public boolean deleteInvitation(long id) {
        return deleteById("invitations", id);
    }

    public Cursor getAssignments(Entities.EntityItem groupItem, DateUtils.DayNum date, int currentFlag, boolean sortFlag, boolean loadRows, boolean withWeekHeaders) {
        return getAssignmentCursor(groupItem.getGroupId(), date, currentFlag, sortFlag, loadRows, withWeekHeaders);
    }

    public Cursor getPublicTalksByIds(String orderBy, String numbers, int optionId) {
        ArrayList whereArgs = new ArrayList();
        return publicTalkQuery(orderBy, "publictalks._id IN (" + numbers + ")", whereArgs, optionId, 0L);
    }

    public boolean updateServiceAssignmentSlots(DateUtils.DayNum date, int currentFlag, ContentValues con) {
        return updateWhere("service_assignments", con, trimWhere(dateWhere("service_assignments", date, currentFlag)), dateArgs(date, currentFlag));
    }

    public boolean deleteLocation(long id) {
        return deleteById("locations", id);
    }

    public Cursor getPublicTalkAssignments(DateUtils.DayNum date, int currentFlag, boolean sortFlag, boolean withHeaders) {
        ArrayList whereArgs = new ArrayList();
        StringBuilder where = new StringBuilder();
        SelectBuilder builder = buildPublicTalksQuery();
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append(builder);
        query.append(", ").append("publictalks").append(".").append("Number").append(" AS ").append("Number");
        query.append(", IFNULL(").append("publictalks_assignments").append(".").append("Title").append(", ").append("publictalks").append(".").append("Title").append(") AS ").append("Title");
        query.append(", ").append(getDefaultStudentName()).append(" AS ").append("StudentName");
        query.append(", ").append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite");
        query.append(", ").append("congregation").append(".").append("Name").append(" AS ").append("Congregation");
        query.append(", ").append("congregation").append(".").append("Coordinator").append(" AS ").append("Coordinator");
        query.append(", ").append("congregation").append(".").append("Contact").append(" AS ").append("Contact");
        query.append(", Null AS ").append("SymposiumName");
        query.append(", 0  AS ").append("SymposiumFavorite");
        query.append(", Null AS ").append("ChairmanName");
        query.append(", 0  AS ").append("ChairmanFavorite");
        query.append(", ").append("specialweeks").append(".").append("Year").append(" AS ").append("Year").append("Special");
        query.append(", ").append("specialweeks").append(".").append("Month").append(" AS ").append("Month").append("Special");
        query.append(", ").append("specialweeks").append(".").append("Day").append(" AS ").append("Day").append("Special");
        query.append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType");
        query.append(", ").append("specialweeks").append(".").append("_id").append(" AS ").append("idSpecialEvent");
        query.append(" FROM ").append("publictalks_assignments");
        query.append(BaseDatabase.leftJoinAs("publictalks_assignments", "specialweeks", null, YEAR_WEEK, YEAR_WEEK, MONTH_WEEK, MONTH_WEEK, "Day".concat("Week"), "Day".concat("Week")));
        where.append(dateCondition("publictalks_assignments", "", date, currentFlag));
        addArgs(whereArgs, dateArgs(date, currentFlag));
        query.append(BaseDatabase.innerJoin("publictalks_assignments", "students", "idStudent", "_id"));
        query.append(BaseDatabase.leftJoin("publictalks_assignments", "congregation", "idCongregation", "_id"));
        query.append(BaseDatabase.leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id"));
        where.append(" AND (Not ").append("publictalks_assignments").append(".").append("idCongregation");
        where.append(" Is Null Or ").append("students").append(".").append("idCongregation").append(" Is Null) ");
        query.append(" WHERE ").append(trimWhereBuilder(where));
        query.append(" ORDER BY ").append(publicTalksAssignmentsSelection(sortFlag));
        return loadScheduleRows(query.toString(), whereArgs, withHeaders);
    }

    public Cursor queryStudentRows(String orderBy, String groupName, long value, int groupValues, boolean activeOnly) {
        return queryStudentRowsByRef(orderBy, groupName, new CommonHelper.GroupItem(value), groupValues, activeOnly);
    }

    public Cursor searchStudentRows(String orderBy, String groupName, long value, int groupValues, boolean activeOnly, Bundle providerArgs) {
        return queryStudentRowsFull(orderBy, groupName, value, groupValues, activeOnly, providerArgs, false, false);
    }

    public boolean updateFamilyLink(long studentId, long familyId, boolean creating) {
        StringBuilder where = new StringBuilder();
        where.append("((");
        where.append("idStudent");
        where.append("=? AND ");
        where.append("idFamily");
        where.append("=?) ");
        where.append(" OR (");
        where.append("idStudent");
        where.append("=? AND ");
        where.append("idFamily");
        where.append("=?)) ");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(studentId));
        args.add(String.valueOf(familyId));
        args.add(String.valueOf(familyId));
        args.add(String.valueOf(studentId));
        if (creating) {
            StringBuilder deleteWhere = new StringBuilder(where);
            deleteWhere.append(" AND ").append("operation").append(" = ? ");
            List<String> deleteArgs = copyArgs(args);
            deleteArgs.add(String.valueOf(1));
            deleteWhere("family", deleteWhere.toString(), deleteArgs);
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("operation", 2);
            updateWhereList("family", contentValues2, where.toString(), args);
            return true;
        }
        return deleteWhere("family", where.toString(), args);
    }

    public boolean updateAssignmentPublishers(DateUtils.DayNum date, int currentFlag, ContentValues con) {
        return updateWhere("service_assignments_publishers", con, "idAssignment IN (Select _id From service_assignments Where " + trimWhere(dateWhere("service_assignments", date, currentFlag)) + ")", dateArgs(date, currentFlag));
    }

    public boolean talkNumbersExist(String numbers) {
        try {
            Cursor cursor = query(false, "publictalks", new String[]{"_id"}, "Number".concat(" IN (").concat(numbers).concat(")"), null, null, null, null, "0");
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean deleteMeetingTime(long id) {
        return deleteById("meetingtimes", id);
    }

    public Cursor getPublisherAssignments(long publisherId, DateUtils.DayNum date, int currentFlag) {
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ");
        query.append("service_assignments").append(".").append("Year");
        query.append(",").append("service_assignments").append(".").append("Month");
        query.append(",").append("service_assignments").append(".").append("Day");
        query.append(",").append("service_assignments_publishers").append(".").append("idAssignment");
        query.append(",").append("service_assignments_publishers").append(".").append("HourStart");
        query.append(",").append("service_assignments_publishers").append(".").append("HourEnd");
        query.append(",").append("locations").append(".").append("Name").append(" AS ").append("LocationName");
        query.append(" FROM ").append("service_assignments");
        query.append(BaseDatabase.innerJoin("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
        query.append(BaseDatabase.leftJoin("service_assignments", "locations", "idLocation", "_id"));
        if (currentFlag == -10) {
            query.append(BaseDatabase.leftJoinAs("publictalks_assignments", "specialweeks", null, YEAR_WEEK, YEAR_WEEK, MONTH_WEEK, MONTH_WEEK, "Day".concat("Week"), "Day".concat("Week")));
        }
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append("idPublisher").append("=?");
        where.append(dateWhere("service_assignments", date, currentFlag));
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(publisherId));
        addArgs(args, dateArgs(date, currentFlag));
        query.append(where);
        return rawQuery(query.toString(), args);
    }

    public Cursor queryStudentRowsByRef(String orderBy, String groupName, CommonHelper.GroupItem groupItem, int groupValues, boolean activeOnly) {
        return publicTalkQuery(orderBy, buildOptionalWhere(groupItem, groupName, activeOnly), buildOptionalList(groupItem, groupName, activeOnly), groupValues, 0L);
    }

    public Cursor queryStudentRowsFull(String orderBy, String groupName, long value, int groupValues, boolean activeOnly, Bundle providerArgs, boolean extraRows, boolean withHeaders) {
        return queryStudentRowsWithOptions(orderBy, groupName, new CommonHelper.GroupItem(value), groupValues, activeOnly, providerArgs, extraRows, withHeaders);
    }

    public boolean updateServiceGroup(long id, String name) {
        return updateName("service_groups", id, name);
    }

    public boolean deleteMidweekAssignment(long id) {
        return deleteById("midweek_assignments", id);
    }

    public Cursor queryMeetingSchedule(int dayNameId, DateUtils.DayNum date, int currentFlag, boolean useHall, boolean showManageSymposium, boolean hall2, boolean fullTiming, boolean excludeTimed) {
        return getServiceAssignments(dayNameId, new DateUtils.PeriodSpec(date, currentFlag), useHall, showManageSymposium, hall2, fullTiming, excludeTimed);
    }

    public Cursor queryStudentRowsWithOptions(String orderBy, String groupName, CommonHelper.GroupItem groupItem, int groupValues, boolean activeOnly, Bundle providerArgs, boolean extraRows, boolean withHeaders) {
        long groupId = groupItem != null ? groupItem.id : -2L;
        int option = groupValues == -2000 ? providerArgs.getInt("Option") : groupValues;
        ScheduleIntents.ProfileFlags mode = new ScheduleIntents.ProfileFlags(this.context);
        StringBuilder selection = appendStudentFilter(groupName, groupItem, groupValues, providerArgs, option, mode);
        String[] args = buildTaskArgs(groupName, groupItem, groupValues, providerArgs, option, mode);
        return buildGroupQuery(orderBy, groupId, groupValues, activeOnly, providerArgs, extraRows, withHeaders, mode, selection, args);
    }

    public void saveArrangement(long id, ArrangementDetailSave.SelectionState selectionState) {
        if (selectionState.groupSelection.isChanged()) {
            deleteByColumn("arrangements_groups", "idArrangement", id);
            if (selectionState.groupSelection.hasSelection()) {
                execSql(" INSERT INTO arrangements_groups (idArrangement,idGroup) SELECT " + id + ",_id FROM service_groups WHERE _id IN (" + selectionState.groupSelection.ids + ")", null);
            }
        }
        if (selectionState.conductorSelection.isChanged()) {
            deleteByColumn("arrangements_conductors", "idArrangement", id);
            if (selectionState.conductorSelection.hasSelection()) {
                execSql(" INSERT INTO arrangements_conductors (idArrangement,idConductor) SELECT " + id + ",_id FROM students WHERE _id IN (" + selectionState.conductorSelection.ids + ")", null);
            }
        }
    }

    public boolean deletePublicTalk(long id) {
        return deleteById("publictalks", id);
    }
}
