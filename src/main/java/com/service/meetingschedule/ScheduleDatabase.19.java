package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;

import app.db.BaseDatabase;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;

        /**
         * When the state column is 1, the row shows only a fixed resource label and keeps id -1,
         * code 0 and a null name2. The description is filled in either case.
         */
        ScheduleRow(Context context, Cursor cursor, int idColumn, int nameColumn, int flagColumnA, int textColumnB, int flagColumnB, int statusColumn, int stateColumn, boolean nameOnly) {
            super(-1L, "", 0);
            this.status = cursor.getInt(statusColumn);
            if (cursor.getInt(stateColumn) == 1) {
                this.name = context.getString(2131755827);
            } else {
                this.id = cursor.getLong(idColumn);
                this.name = cursor.getString(nameColumn);
                this.name2 = cursor.getString(textColumnB);
                // The formatted fallback applies only when name2 is empty and the status is
                // eligible.
                if (StringUtils.isEmpty(this.name2) && PersonUtils.isEligiblePerson(this.status)) {
                    this.name2 = CommonHelper.formatColoredTextFromRes(context, 2131755825, context.getString(2131755050));
                }
                // Either flag column being 1 sets code to 1. Otherwise it stays 0.
                if (cursor.getInt(flagColumnA) == 1 || cursor.getInt(flagColumnB) == 1) {
                    this.code = 1;
                }
            }
            // nameOnly uses an empty default where personName might produce other text.
            if (nameOnly) {
                this.description = PersonUtils.personNameWithDefault(context, cursor, statusColumn, "");
            } else {
                this.description = PersonUtils.personName(context, cursor, statusColumn);
            }
        }

        boolean hasName() {
            return StringUtils.isEmpty(this.name2);
        }
    }

    /**
     * Saves one meeting part for the week containing date. It returns true without writing when
     * assignment is 0 and no student is named. It returns false when a non-empty name resolves to
     * id 0 or the write fails.
     */
    public boolean saveAssignment(String studentName, String assistantName, CivilDate date, int number, int time, String studyPoint, int assignment, String notes, int video, int hall, int flagSpecialWeek, String commentNotes) {
        long idStudent = 0;
        long idAssistant = 0;
        if (assignment == 0 && StringUtils.isEmpty(studentName)) {
            return true;
        }
        // Both names are resolved before any value is built, so an unknown name never leaves a
        // partial row.
        if (!StringUtils.isEmpty(studentName)) {
            idStudent = findStudentIdByName(studentName);
            if (idStudent == 0) {
                return false;
            }
        }
        if (!StringUtils.isEmpty(assistantName)) {
            idAssistant = findStudentIdByName(assistantName);
            if (idAssistant == 0) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        // An id of 0 means no person and is stored as NULL, not 0.
        if (idStudent == 0) {
            values.putNull("idStudent");
        } else {
            values.put("idStudent", idStudent);
        }
        if (idAssistant == 0) {
            values.putNull("idAssistant");
        } else {
            values.put("idAssistant", idAssistant);
        }
        date.putValues(values);
        CivilDate week = DateUtils.startOfWeek(date);
        week.putValuesAs(values, "Week");
        // StudyPoint and StudyPointTxt are never both set. Text weeks keep the raw string. Other
        // weeks keep the parsed integer and NULL the text column.
        if (StringUtils.isEmpty(studyPoint)) {
            values.putNull("StudyPoint");
            values.putNull("StudyPointTxt");
        } else if (AssignmentDetailSave.usesStudyPointText(week)) {
            values.putNull("StudyPoint");
            values.put("StudyPointTxt", studyPoint);
        } else {
            values.put("StudyPoint", CommonHelper.parseIntOrZero(studyPoint));
            values.putNull("StudyPointTxt");
        }
        // Weeks that store study-point text require a number. Returning here comes before
        // saveSpecialWeek and before any write, so a rejected save changes nothing. Those weeks
        // therefore never reach the StudyPoint match below.
        if (number == 0) {
            values.putNull("Number");
            if (AssignmentDetailSave.usesStudyPointText(week)) {
                return false;
            }
        } else {
            values.put("Number", number);
        }
        // When the time is not positive, the key is left out, so an update keeps the stored Time.
        if (time > 0) {
            values.put("Time", time);
        }
        values.put("Assignment", assignment);
        values.put("OtherTxt", emptyToNull(notes));
        values.put("Video", video);
        // The special-week flag is saved before the assignment write and stays saved even if that
        // write fails.
        if (flagSpecialWeek == 1) {
            saveSpecialWeek(date, 1);
        }
        // An out-of-range hall is forced to 0 before it is used in both the stored values and the
        // where arguments, so the two always agree. For example, hall 5 is stored and matched as
        // 0.
        if (hall < 0 || hall > 2) {
            hall = 0;
        }
        values.put("Hall", hall);
        // Absent is reset to 0 on every save of the part.
        values.put("Absent", 0);
        values.put("Notes", emptyToNull(commentNotes));
        StringBuilder whereClause = new StringBuilder();
        // The bound arguments are positional and must follow this clause's order: the week fields
        // from nameFieldsShort(week) first, then Assignment, then Hall, then Number or StudyPoint.
        whereClause.append(weekCondition("assignments", "Week"));
        whereClause.append(" AND ");
        whereClause.append("Assignment");
        whereClause.append("=? ");
        whereClause.append(" AND ");
        whereClause.append("Hall");
        whereClause.append("=? ");
        List whereArgs = new ArrayList();
        addArgs(whereArgs, nameFieldsShort(week));
        whereArgs.add(String.valueOf(assignment));
        whereArgs.add(String.valueOf(hall));
        // The row key is Number when it is positive. Otherwise, from 2019 on, it is StudyPoint,
        // and a zero StudyPoint matches a NULL one. Before 2019 with no number, any row of this
        // assignment and hall in the week matches.
        if (number > 0) {
            whereClause.append(" AND ");
            whereClause.append("Number");
            whereClause.append("=? ");
            whereArgs.add(String.valueOf(number));
        } else if (week.year >= 2019) {
            int intValue = CommonHelper.parseIntOrZero(studyPoint);
            if (intValue == 0) {
                whereClause.append(" AND ");
                whereClause.append("StudyPoint");
                whereClause.append(" Is Null ");
            } else {
                whereClause.append(" AND ");
                whereClause.append("StudyPoint");
                whereClause.append("=? ");
                whereArgs.add(String.valueOf(intValue));
            }
        }
        // A matching row is updated in place. An insert happens only when nothing matched, and -1
        // from the insert means failure.
        if (updateExisting("assignments", values, whereClause.toString(), whereArgs)) {
            return true;
        }
        return insertAssignment(values) != -1;
    }

    /**
     * Lists students with their nearest previous and next away talks and their latest home talk.
     * An empty date means today.
     */
    public Cursor queryStudentsWithTalkHistory(String orderBy, String nameFilter, CivilDate civilDate, long talkId) {
        CivilDate dateOrToday = civilDate.isEmpty() ? DateUtils.today() : civilDate;
        long timestamp = dateOrToday.toTimestamp();
        StringBuilder conditions = new StringBuilder();
        List args = new ArrayList();

        // Subquery for the previous assignment that has a congregation set
        StringBuilder previousAssignmentQuery = new StringBuilder();
        previousAssignmentQuery.append("(Select ");
        previousAssignmentQuery.append("_id");
        previousAssignmentQuery.append(" From ");
        previousAssignmentQuery.append("publictalks_assignments");
        previousAssignmentQuery.append(" Where ");
        previousAssignmentQuery.append(activeFilter("publictalks_assignments"));
        previousAssignmentQuery.append("   And  ");
        previousAssignmentQuery.append("idCongregation");
        previousAssignmentQuery.append("!=?");
        previousAssignmentQuery.append("   And  ");
        previousAssignmentQuery.append("idStudent");
        previousAssignmentQuery.append("=");
        previousAssignmentQuery.append("students");
        previousAssignmentQuery.append(".");
        previousAssignmentQuery.append("_id");
        previousAssignmentQuery.append(" Order by ");
        previousAssignmentQuery.append(orderClause("publictalks_assignments", "", false));
        previousAssignmentQuery.append(" Limit 1)");

        // Subquery for the next assignment that has a congregation set
        StringBuilder nextAssignmentQuery = new StringBuilder();
        nextAssignmentQuery.append("(Select ");
        nextAssignmentQuery.append("_id");
        nextAssignmentQuery.append(" From ");
        nextAssignmentQuery.append("publictalks_assignments");
        nextAssignmentQuery.append(" Where ");
        nextAssignmentQuery.append(currentFilter("publictalks_assignments"));
        nextAssignmentQuery.append("   And  ");
        nextAssignmentQuery.append("idCongregation");
        nextAssignmentQuery.append("!= ?");
        nextAssignmentQuery.append("   And ");
        nextAssignmentQuery.append("idStudent");
        nextAssignmentQuery.append("=");
        nextAssignmentQuery.append("students");
        nextAssignmentQuery.append(".");
        nextAssignmentQuery.append("_id");
        nextAssignmentQuery.append(" Order by ");
        nextAssignmentQuery.append(orderClause("publictalks_assignments", "", true));
        nextAssignmentQuery.append(" Limit 1)");

        // Subquery for the most recent assignment without a congregation
        StringBuilder recentAssignmentQuery = new StringBuilder();
        recentAssignmentQuery.append("(Select ");
        recentAssignmentQuery.append("_id");
        recentAssignmentQuery.append(" From ");
        recentAssignmentQuery.append("publictalks_assignments");
        recentAssignmentQuery.append(" Where ");
        recentAssignmentQuery.append(currentFilter("publictalks_assignments"));
        recentAssignmentQuery.append("   And ");
        recentAssignmentQuery.append(sharedFilter("publictalks_assignments"));
        recentAssignmentQuery.append("   And  ");
        recentAssignmentQuery.append("idCongregation");
        recentAssignmentQuery.append(" Is null");
        recentAssignmentQuery.append("   And ");
        recentAssignmentQuery.append("idStudent");
        recentAssignmentQuery.append("=");
        recentAssignmentQuery.append("students");
        recentAssignmentQuery.append(".");
        recentAssignmentQuery.append("_id");
        recentAssignmentQuery.append(" Order by ");
        recentAssignmentQuery.append(orderClause("publictalks_assignments", "", true));
        recentAssignmentQuery.append(" Limit 1)");

        // The arguments go in placeholder order: the date fields and "0" for the previous-talk
        // subquery, then the same for the next-talk subquery, then the two shifted dates. Each "0"
        // binds the idCongregation != ? of its subquery.
        String[] dateFields = nameFields(dateOrToday);
        addArgs(args, dateFields);
        addArgs(args, "0");
        addArgs(args, dateFields);
        addArgs(args, "0");

        // Shifting copies keeps dateOrToday unchanged.
        CivilDate earlierDate = dateOrToday.copy();
        CivilDate laterDate = dateOrToday.copy();
        earlierDate.shift(-2);
        laterDate.shift(15);
        addArgs(args, nameFields(earlierDate));
        addArgs(args, nameFields(laterDate));

        SelectBuilder selectBuilder = studentSummaryQuery(context, false);
        selectBuilder.addSubquery(previousAssignmentQuery.toString(), "IdPrev");
        selectBuilder.addSubquery(nextAssignmentQuery.toString(), "IdNext");
        selectBuilder.addSubquery(recentAssignmentQuery.toString(), "IdRecent");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append("students");
        sql.append(".* ");
        // The reference timestamp is written into the SQL literally, not bound. TimePrev and
        // TimeNext come out NULL when the left join finds no assignment.
        sql.append(", ABS(");
        sql.append(timestamp);
        sql.append(" - ");
        sql.append(dateToEpochSql("AssignmentPrev"));
        sql.append(") AS ");
        sql.append("TimePrev");
        sql.append(", ABS(");
        sql.append(timestamp);
        sql.append(" - ");
        sql.append(dateToEpochSql("AssignmentNext"));
        sql.append(") AS ");
        sql.append("TimeNext");
        sql.append(", ");
        sql.append("AssignmentPrev");
        sql.append(".");
        sql.append("Year");
        sql.append(" AS ");
        sql.append("Year");
        sql.append("Prev");
        sql.append(", ");
        sql.append("AssignmentPrev");
        sql.append(".");
        sql.append("Month");
        sql.append(" AS ");
        sql.append("Month");
        sql.append("Prev");
        sql.append(", ");
        sql.append("AssignmentPrev");
        sql.append(".");
        sql.append("Day");
        sql.append(" AS ");
        sql.append("Day");
        sql.append("Prev");
        sql.append(", ");
        sql.append("CongregationPrev");
        sql.append(".");
        sql.append("Name");
        sql.append(" AS ");
        sql.append("Congregation");
        sql.append("Prev");
        sql.append(", ");
        sql.append("AssignmentNext");
        sql.append(".");
        sql.append("Year");
        sql.append(" AS ");
        sql.append("Year");
        sql.append("Next");
        sql.append(", ");
        sql.append("AssignmentNext");
        sql.append(".");
        sql.append("Month");
        sql.append(" AS ");
        sql.append("Month");
        sql.append("Next");
        sql.append(", ");
        sql.append("AssignmentNext");
        sql.append(".");
        sql.append("Day");
        sql.append(" AS ");
        sql.append("Day");
        sql.append("Next");
        sql.append(", ");
        sql.append("CongregationNext");
        sql.append(".");
        sql.append("Name");
        sql.append(" AS ");
        sql.append("Congregation");
        sql.append("Next");
        sql.append(", ");
        sql.append("AssignmentRecent");
        sql.append(".");
        sql.append("Year");
        sql.append(" AS ");
        sql.append("Year");
        sql.append("Recent");
        sql.append(", ");
        sql.append("AssignmentRecent");
        sql.append(".");
        sql.append("Month");
        sql.append(" AS ");
        sql.append("Month");
        sql.append("Recent");
        sql.append(", ");
        sql.append("AssignmentRecent");
        sql.append(".");
        sql.append("Day");
        sql.append(" AS ");
        sql.append("Day");
        sql.append("Recent");
        sql.append(" FROM (");
        sql.append(" SELECT ");
        sql.append(selectBuilder);
        sql.append(" FROM ");
        sql.append("students");

        // The student filter arguments follow the subquery arguments because the inner WHERE comes
        // after the select list in the SQL.
        GroupItem groupItem = new GroupItem(0L);
        conditions.append(buildStudentFilter(nameFilter, groupItem, 2));
        args.addAll(buildStudentArgs(nameFilter, groupItem, 2));

        // A talkId of 0 means no talk restriction. Any other value inner-joins the speakers table,
        // so only students listed for that talk remain.
        if (talkId != 0) {
            sql.append(joinOn("students", "publictalks_speakers", "_id", "idStudent"));
            conditions.append(" AND ");
            conditions.append("publictalks_speakers");
            conditions.append(".");
            conditions.append("idTalk");
            conditions.append(" = ? ");
            args.add(String.valueOf(talkId));
        }

        sql.append(" WHERE ");
        sql.append(conditions);
        // The filtered inner select is aliased as students, so students.* and the outer joins see
        // only the filtered rows.
        sql.append(" ) AS ");
        sql.append("students");
        sql.append(leftJoinAs("students", "publictalks_assignments", "AssignmentPrev", "IdPrev", "_id"));
        sql.append(leftJoinAs("students", "publictalks_assignments", "AssignmentNext", "IdNext", "_id"));
        sql.append(leftJoinAs("students", "publictalks_assignments", "AssignmentRecent", "IdRecent", "_id"));
        // Only previous and next talks get a congregation join. The recent subquery requires
        // idCongregation to be NULL, so it has none.
        sql.append(leftJoinAs("AssignmentPrev", "congregation", "CongregationPrev", "idCongregation", "_id"));
        sql.append(leftJoinAs("AssignmentNext", "congregation", "CongregationNext", "idCongregation", "_id"));
        sql.append(" ORDER BY ");
        // orderBy is appended as given and must be a valid ORDER BY over the outer columns.
        sql.append(orderBy);

        return rawQueryList(sql.toString(), args);
    }

    /**
     * Fills the date and week-start columns, then the person ids. Callers add the remaining
     * midweek columns.
     */
    public ContentValues buildMidweekIds(CivilDate date, long chairmanId, long openingPrayerId, long treasuresId, long gemsId,
            long counselor1Id, long counselor2Id, long living1Id, long living2Id, long living3Id, long congregationBsId,
            long readerBsId, long closingPrayerId) {
        ContentValues values = new ContentValues();
        date.putValues(values);
        DateUtils.startOfWeek(date).putValuesAs(values, "Week");
        // 0 clears the column, -1 leaves it untouched
        if (chairmanId == 0L) {
            values.putNull("idChairmanLAMM");
        } else if (chairmanId != -1L) {
            values.put("idChairmanLAMM", Long.valueOf(chairmanId));
        }
        if (openingPrayerId == 0L) {
            values.putNull("idPrayerO");
        } else if (openingPrayerId != -1L) {
            values.put("idPrayerO", Long.valueOf(openingPrayerId));
        }
        if (treasuresId == 0L) {
            values.putNull("idTreasures");
        } else if (treasuresId != -1L) {
            values.put("idTreasures", Long.valueOf(treasuresId));
        }
        if (gemsId == 0L) {
            values.putNull("idGems");
        } else if (gemsId != -1L) {
            values.put("idGems", Long.valueOf(gemsId));
        }
        if (counselor1Id == 0L) {
            values.putNull("idCounselor1");
        } else if (counselor1Id != -1L) {
            values.put("idCounselor1", Long.valueOf(counselor1Id));
        }
        if (counselor2Id == 0L) {
            values.putNull("idCounselor2");
        } else if (counselor2Id != -1L) {
            values.put("idCounselor2", Long.valueOf(counselor2Id));
        }
        if (living1Id == 0L) {
            values.putNull("idLiving1");
        } else if (living1Id != -1L) {
            values.put("idLiving1", Long.valueOf(living1Id));
        }
        if (living2Id == 0L) {
            values.putNull("idLiving2");
        } else if (living2Id != -1L) {
            values.put("idLiving2", Long.valueOf(living2Id));
        }
        if (living3Id == 0L) {
            values.putNull("idLiving3");
        } else if (living3Id != -1L) {
            values.put("idLiving3", Long.valueOf(living3Id));
        }
        if (congregationBsId == 0L) {
            values.putNull("idCongregationBS");
        } else if (congregationBsId != -1L) {
            values.put("idCongregationBS", Long.valueOf(congregationBsId));
        }
        if (readerBsId == 0L) {
            values.putNull("idReaderBS");
        } else if (readerBsId != -1L) {
            values.put("idReaderBS", Long.valueOf(readerBsId));
        }
        if (closingPrayerId == 0L) {
            values.putNull("idPrayerC");
        } else if (closingPrayerId != -1L) {
            values.put("idPrayerC", Long.valueOf(closingPrayerId));
        }
        return values;
    }

    /**
     * Lists the groups linked to one arrangement, sorted by name.
     */
    public Cursor queryArrangementGroups(long arrangementId) {
        SelectBuilder selectBuilder = new SelectBuilder("service_groups");
        selectBuilder.addColumn("_id");
        selectBuilder.addColumn("Name");
        return rawQuery(new StringBuilder().append(" SELECT ").append(selectBuilder).append(" FROM ").append("service_groups")
                .append(joinOn("service_groups", "arrangements_groups", "_id", "idGroup")).append(" WHERE ")
                .append("arrangements_groups").append(".").append("idArrangement").append("=?").append(" ORDER BY ")
                .append("Name").toString(), new String[]{String.valueOf(arrangementId)});
    }

    public Cursor queryArrangementsByGroupId(String orderBy, String nameFilter, long groupId, int sortMode, boolean showHidden, boolean showInactive) {
        return queryArrangementsByGroup(orderBy, nameFilter, new GroupItem(groupId), sortMode, showHidden, showInactive);
    }

    /**
     * Matches the special-week row of the week containing date.
     */
    public Cursor querySpecialWeek(CivilDate date) {
        return query("specialweeks", specialWeeksQuery().columns(), weekCondition("specialweeks", "Week").toString(),
                nameFieldsShort(DateUtils.startOfWeek(date)), null, null);
    }

    /**
     * Ensures a week row in tasks_assignments, then links the task to a person or a service group.
     * byGroup picks the idGroup column and resolves the name as a group. assigneeName must not be
     * null because it is trimmed unconditionally.
     */
    public boolean saveTaskAssignment(CivilDate date, long taskId, boolean byGroup, String assigneeName, String notes) {
        if (date.isEmpty()) {
            return false;
        }
        if (taskId == 0) {
            return false;
        }
        long idStudent = 0;
        String column = byGroup ? "idGroup" : "idAssigned";
        String trimmedStudent = assigneeName.trim();
        if (!StringUtils.isEmpty(trimmedStudent)) {
            idStudent = byGroup ? getServiceGroupId(trimmedStudent) : findStudentIdWithHour(trimmedStudent, 0L);
            if (idStudent == 0) {
                return false;
            }
        }
        ContentValues values = new ContentValues();
        date.putValues(values);
        CivilDate startOfWeek = DateUtils.startOfWeek(date);
        startOfWeek.putValues(values);
        values.put("Meeting", isWeekendDay(date));
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(keyWhere("tasks_assignments"));
        List args = new ArrayList();
        addArgs(args, nameFieldsShort(startOfWeek));
        // A result of 0 means no week row exists yet, so one is inserted.
        long idAssignments = findIdWhere("tasks_assignments", whereClause.toString(), args);
        if (idAssignments != 0) {
            if (!updateById("tasks_assignments", values, idAssignments)) {
                return false;
            }
        } else {
            idAssignments = insertTaskAssignment(values);
            if (idAssignments == -1) {
                return false;
            }
        }
        // An assignee already linked to this task and week is left as is, so no duplicate row is
        // added.
        if (idStudent != 0) {
            whereClause.setLength(0);
            whereClause.append("idAssignment");
            whereClause.append("=? And ");
            whereClause.append("idTask");
            whereClause.append("=? And ");
            whereClause.append(column);
            whereClause.append("=?");
            args.clear();
            args.add(String.valueOf(idAssignments));
            args.add(String.valueOf(taskId));
            args.add(String.valueOf(idStudent));
            if (findIdWhere("tasks_assignments_brothers", whereClause.toString(), args) != 0) {
                return true;
            }
        }
        // An empty slot for this task is filled before a new one is added. If a slot exists and no
        // assignee is given, nothing changes.
        whereClause.setLength(0);
        whereClause.append("idAssignment");
        whereClause.append("=? And ");
        whereClause.append("idTask");
        whereClause.append("=? And ");
        whereClause.append(column);
        whereClause.append(" Is Null ");
        args.clear();
        args.add(String.valueOf(idAssignments));
        args.add(String.valueOf(taskId));
        long idTemp = findIdWhere("tasks_assignments_brothers", whereClause.toString(), args);
        if (idTemp == 0) {
            addTaskAssignee(idAssignments, taskId, byGroup, idStudent);
        } else if (idStudent != 0) {
            ContentValues cv = new ContentValues();
            cv.put(column, idStudent);
            return updateById("tasks_assignments_brothers", cv, idTemp);
        }
        return true;
    }

    public ContentValues buildMidweekScheduleValues(CivilDate date, long chairmanId, long openingPrayerId, long treasuresId,
            long gemsId, long counselor1Id, long counselor2Id, long living1Id, long living2Id, long living3Id,
            long congregationBsId, long readerBsId, long closingPrayerId, int halls, int livings, int songStart,
            int songMiddle, int songEnd, int living1Time, int living2Time, int living3Time, String titleBibleReading,
            String titleTreasures, String titleLiving1, String titleLiving2, String titleLiving3, String notes) {
        ContentValues values = buildMidweekValues(date, chairmanId, openingPrayerId, treasuresId, gemsId, counselor1Id,
                counselor2Id, living1Id, living2Id, living3Id, congregationBsId, readerBsId, closingPrayerId, halls,
                livings, notes);
        BaseDatabase.putIntOrNull(values, "SongS", songStart);
        BaseDatabase.putIntOrNull(values, "SongM", songMiddle);
        BaseDatabase.putIntOrNull(values, "SongE", songEnd);
        BaseDatabase.putIntOrNull(values, "living1Time", living1Time);
        BaseDatabase.putIntOrNull(values, "living2Time", living2Time);
        BaseDatabase.putIntOrNull(values, "living3Time", living3Time);
        values.put("titleBibleReading", emptyToNull(titleBibleReading));
        values.put("titleTreasures", emptyToNull(titleTreasures));
        values.put("titleLiving1", emptyToNull(titleLiving1));
        values.put("titleLiving2", emptyToNull(titleLiving2));
        values.put("titleLiving3", emptyToNull(titleLiving3));
        return values;
    }

    public Cursor queryArrangementsByIds(String orderBy, String arrangementIds, int sortMode, boolean showInactive) {
        ArrayList args = new ArrayList<>();
        return queryArrangements(orderBy, "arrangements._id IN (" + arrangementIds + ")", args, sortMode, false, showInactive);
    }

    public Cursor queryArrangementsByGroup(String orderBy, String nameFilter, GroupItem group, int sortMode, boolean showHidden, boolean showInactive) {
        return queryGroupedArrangements(orderBy, buildGroupWhere(group, nameFilter), buildGroupArgs(group, nameFilter), sortMode, showHidden, showInactive);
    }

    public Cursor querySpecialWeeks(int week, CivilDate date, String text, String orderBy) {
        return queryOrdered("specialweeks", specialWeeksQuery().columns(), weekFilter(week, text), dayValues(week, date, text), null, null, orderBy);
    }

    /**
     * Saves the home public-talk row of the week, the one whose idCongregation is NULL. Any
     * non-empty name that resolves to id 0 returns false before anything is written.
     */
    public boolean savePublicTalkAssignment(CivilDate date, String chairmanName, int song, int talkNumber, String title,
            String speakerName, long speakerScopeId, String symposiumName, String readerName, String prayerName, String notes) {
        ContentValues values = new ContentValues();
        date.putValues(values);
        CivilDate week = DateUtils.startOfWeek(date);
        week.putValuesAs(values, "Week");
        boolean noChairman = StringUtils.isEmpty(chairmanName);
        if (!noChairman) {
            Long chairmanId = findStudentIdWithHour(chairmanName.trim(), 0L);
            if (chairmanId.longValue() == 0L) {
                return false;
            }
            values.put("idChairman", chairmanId);
        }
        String speaker;
        if (!StringUtils.isEmpty(speakerName)) {
            speaker = speakerName.trim();
            // A trailing "!" marks a speaker stored by name only
            if (speaker.endsWith("!")) {
                values.put("StudentName", speaker);
            } else {
                Long speakerId = findStudentIdWithHour(speaker, speakerScopeId);
                if (speakerId.longValue() == 0L) {
                    return false;
                }
                values.put("idStudent", speakerId);
            }
        } else {
            speaker = speakerName;
        }
        if (!StringUtils.isEmpty(symposiumName)) {
            Long symposiumId = findStudentIdWithHour(symposiumName.trim(), 0L);
            if (symposiumId.longValue() == 0L) {
                return false;
            }
            values.put("idSymposium", symposiumId);
        }
        String talkTitle;
        if (title != null) {
            talkTitle = title.trim();
        } else {
            talkTitle = title;
        }
        // An unknown talk number is added with the trimmed title. Title is stored on the row only
        // when no number is given.
        if (talkNumber != 0) {
            long talkId = findPublicTalkId(talkNumber);
            values.put("idTalk", Long.valueOf(talkId == 0L ? addPublicTalk(talkNumber, talkTitle) : talkId));
        } else if (!StringUtils.isEmpty(talkTitle)) {
            values.put("Title", talkTitle);
        }
        if (song != 0) {
            values.put("Song", Integer.valueOf(song));
        }
        if (!StringUtils.isEmpty(readerName)) {
            Long readerId = findStudentIdWithHour(readerName.trim(), 0L);
            if (readerId.longValue() == 0L) {
                return false;
            }
            values.put("idReader", readerId);
        }
        if (!StringUtils.isEmpty(prayerName)) {
            String prayer = prayerName.trim();
            // A prayer by the speaker is recorded as the Prayer flag, and idPrayerC is cleared.
            // The comparison is against the trimmed speaker name.
            if (StringUtils.sameText(prayer, speaker)) {
                values.put("Prayer", Integer.valueOf(1));
                values.putNull("idPrayerC");
            } else {
                Long prayerId = findStudentIdWithHour(prayer, 0L);
                if (prayerId.longValue() == 0L) {
                    return false;
                }
                values.put("Prayer", Integer.valueOf(0));
                values.put("idPrayerC", prayerId);
            }
        }
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        StringBuilder whereClause = new StringBuilder().append(weekCondition("publictalks_assignments", "Week")).append(" AND ")
                .append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        ArrayList args = new ArrayList<>();
        addArgs(args, nameFieldsShort(week));
        if (updateExisting("publictalks_assignments", values, whereClause.toString(), args)) {
            return true;
        }
        // Confirmed is added only after the update attempt, so updating a row never changes its
        // Confirmed value.
        values.put("Confirmed", Integer.valueOf(1));
        return insertPublicTalkAssignment(values) != -1L;
    }

    public ContentValues buildMidweekValues(CivilDate date, long chairmanId, long openingPrayerId, long treasuresId, long gemsId,
            long counselor1Id, long counselor2Id, long living1Id, long living2Id, long living3Id, long congregationBsId,
            long readerBsId, long closingPrayerId, int halls, int livings, String notes) {
        ContentValues values = buildMidweekIds(date, chairmanId, openingPrayerId, treasuresId, gemsId, counselor1Id,
                counselor2Id, living1Id, living2Id, living3Id, congregationBsId, readerBsId, closingPrayerId);
        values.put("halls", Integer.valueOf(halls));
        values.put("livings", Integer.valueOf(livings));
        values.put("Notes", emptyToNull(notes));
        return values;
    }

    /**
     * Rows with operation 2 get operation cleared, and rows with operation 1 are deleted.
     */
    public void resetFamilyOperations(long familyId) {
        ContentValues values = new ContentValues();
        values.putNull("operation");
        updateWhereEquals("family", values, "operation", 2L);
        deleteWhereEquals("family", "operation", 1L);
    }

    public Cursor queryPublishersByGroupId(String orderBy, String nameFilter, long groupId, int sortMode, boolean showHidden, boolean showInactive) {
        return queryPublishers(orderBy, nameFilter, new GroupItem(groupId), sortMode, showHidden, showInactive);
    }

    public Cursor querySpecialWeekById(long id) {
        return queryById("specialweeks", specialWeeksQuery().columns(), id);
    }

    public long insertMeetingTime(ContentValues contentValues) {
        return insertRow("meetingtimes", contentValues);
    }

    public boolean updateAbsence(long id, ContentValues values) {
        return updateById("absences", values, id);
    }

    public static final String monthWeek = "Month".concat("Week");
    public static final String YEAR_END = "Year".concat("End");
}
