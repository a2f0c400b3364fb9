package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.PeriodSpec;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {

    /**
     * Resolves to "DayIni".
     */
    public static final String dayIni = "Day".concat("Ini");

    public static class NamedSlot {
        String label;
        CivilDate slot;
    }

    public static class WeekSchedule {
        public long id;
        public CivilDate slot;
        public int midweekCount;
        public int maxCount;
        public int elderCount;
        public List<ArrangementDetail> assignments;

        /**
         * assignments is never null after construction.
         */
        WeekSchedule() {
            this.assignments = new ArrayList<>();
        }

        public static class ArrangementDetail {
            public int order;
            public int assignmentType;
            public String name;
            public String assistantName;
            public String note;
        }
    }

    public static class BaseItem {
        long id;
        String name;
        int code;

        BaseItem(Cursor cursor, int idIndex, int nameIndex, int codeIndex) {
            this(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(codeIndex));
        }

        /**
         * An id of 0 marks an item with no stored row.
         */
        boolean isUnset() {
            return id == 0;
        }

        BaseItem(long id, String name, int code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
    }

    public static class ScheduleRow extends BaseItem {
        String description;
        String name2;
        int status;

        /**
         * Rows whose notes flag is 1 keep id -1 and a fixed resource label instead of names, so
         * isUnset() is false for them.
         */
        ScheduleRow(Context context, Cursor cursor, int idIndex, int nameIndex, int codeIndex, int name2Index, int code2Index, int statusIndex, int notesIndex, boolean _public) {
            super(-1, "", 0);
            this.status = cursor.getInt(statusIndex);
            if (cursor.getInt(notesIndex) == 1) {
                this.name = context.getString(2131755827);
            } else {
                this.id = cursor.getLong(idIndex);
                this.name = cursor.getString(nameIndex);
                this.name2 = cursor.getString(name2Index);
                // An empty second name gets a formatted placeholder only when the status allows a
                // pair.
                if (StringUtils.isEmpty(this.name2) && PersonUtils.isEligiblePair(this.status)) {
                    this.name2 = CommonHelper.formatColoredTextFromRes(context, 2131755825, context.getString(2131755050));
                }
                // code becomes 1 if either code column is 1; otherwise it stays 0 from the
                // constructor call.
                if (cursor.getInt(codeIndex) == 1 || cursor.getInt(code2Index) == 1) {
                    this.code = 1;
                }
            }
            if (_public) {
                this.description = PersonUtils.describeFull(context, cursor, statusIndex, "");
            } else {
                this.description = PersonUtils.describe(context, cursor, statusIndex);
            }
        }

        boolean isName2Empty() {
            return StringUtils.isEmpty(this.name2);
        }
    }

    public static class MeetingRow {
        public String address;
        public int assignment;
        public int elder;
        public String firstName;
        public long groupId;
        public long id;
        public int hour;
        public int count;
        public String lastName;
        public String email;
        public int chairmanFavorite;
        public int assistant;
        public int confirmed;
        public int bibleStudy;
        public String coordinatorName;
        public int assignment2;
        public int discussion;
        public String firstName2;
        public int baptizedBrother;
        public int chairman;
        public int dayIni;
        public String congregationName;
        public int congregationId;
        public int chairmanId;
        public String notes;
        public int bibleReading;
        public int absent;
        public String groupNames;
    }

    /**
     * Field codes pick absence filters: -610 absences starting after today, -605 absences already
     * begun whose end is not before today or has no end year, -600 absences that ended before
     * today, -10 favourites only. Any other code adds no extra condition.
     */
    private StringBuilder buildStudentWhere(String search, GroupItem group, int field) {
        StringBuilder sb = new StringBuilder();
        sb.append("idCongregation").append(" IS NULL ");
        sb.append(searchCondition("students", search, false));
        if (field != -610) {
            if (field != -605) {
                if (field == -600) {
                    sb.append(" AND ").append(BaseDatabase.beforeTodayCondition("absences", "End"));
                } else if (field == -10) {
                    sb.append(" AND ").append("students").append(".").append("Favorite").append("=?");
                }
            } else {
                sb.append(" AND ").append(BaseDatabase.notAfterTodayCondition("absences", "Ini"));
                sb.append(" AND (").append(BaseDatabase.notBeforeTodayCondition("absences", "End"));
                sb.append(" OR ").append("absences").append(".").append("Year").append("End").append(" Is Null ");
                sb.append(")");
            }
        } else {
            sb.append(" AND ").append(BaseDatabase.afterTodayCondition("absences", "Ini"));
        }
        if (group != null) {
            sb.append(" AND ").append("students").append(".").append("Disabled").append("=?");
            if (!group.isAllGroups()) {
                if (group.id == 5) {
                    sb.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
                } else if (group.id == 2) {
                    sb.append(" AND ").append("students").append(".").append("Status").append(">=?");
                } else if (!group.isNewGroup()) {
                    sb.append(" AND ").append("students").append(".").append("Status").append("=?");
                }
            }
        }
        return sb;
    }

    /**
     * The slot is changed in place. If it is not on the requested weekday, the day stored in the
     * database for that week wins: when it matches, the slot takes the moved date; otherwise the
     * slot moves to the stored day and that day is returned.
     */
    private CivilDate.DayOfWeek resolveTalkSlot(CivilDate slot, CivilDate.DayOfWeek day, boolean useLegacySlots) {
        if (!slot.isWeekday(day)) {
            CivilDate date = slot.copy();
            date.moveToWeekday(day);
            CivilDate.DayOfWeek existingDay = findDayOfWeekInDatabase(date, useLegacySlots);
            if (day == existingDay) {
                slot.year = date.year;
                slot.month = date.month;
                slot.day = date.day;
            } else {
                // When the slot already falls on the stored day, it is shifted one day before the
                // move, so the result is computed from the following date.
                if (slot.isWeekday(existingDay)) {
                    slot.addDays(1);
                }
                slot.moveToWeekday(existingDay);
                day = existingDay;
            }
        }
        return day;
    }

    /**
     * Each argument here must line up with a ? placeholder in the where built from the same
     * inputs; group arguments are added before the favourite flag, then combined with the search
     * arguments.
     */
    private String[] buildStudentWhereArgs(String search, GroupItem group, int field) {
        List<String> args = new ArrayList<>();
        if (group != null) {
            // All groups and group 5 both bind "1"; other non-new groups bind their own id; a new
            // group binds nothing.
            if (group.isAllGroups()) {
                args.add("1");
            } else if (group.id == 5) {
                args.add("1");
            } else if (!group.isNewGroup()) {
                args.add(String.valueOf(group.id));
            }
        }
        if (field == -10) {
            args.add("1");
        }
        return withSearchArgs(search, BaseDatabase.toStringArray(args));
    }

    /**
     * Disabled is tested on arrangements while idGroup is tested on locations; new and all-groups
     * selections add no idGroup filter.
     */
    private String buildLocationQuery(GroupItem group, String search) {
        StringBuilder sb = new StringBuilder();
        sb.append(columnSearchCondition("locations", search, "Name"));
        if (group != null) {
            sb.append(" AND ").append("arrangements").append(".").append("Disabled").append("=?");
            if (!(group.isNewGroup() || group.isAllGroups())) {
                sb.append(" AND ").append("locations").append(".").append("idGroup").append("=?");
            }
        }
        return normalizeWhere(sb.toString());
    }

    /**
     * Placeholder student with id -1, an empty first name and Disabled set.
     */
    private void insertDefaultStudent(SQLiteDatabase wdb) {
        wdb.execSQL("Insert into students (_id, FirstName, Disabled) Values (-1,'',1);");
    }

    /**
     * The slot is first rewritten to the given weekday of its own week, so the caller's date
     * changes. Legacy mode accepts source <= slot <= target; otherwise the bounds are reversed,
     * target <= slot <= source. Both ends are inclusive.
     */
    private boolean canSwapSlots(CivilDate slot, CivilDate source, CivilDate target, CivilDate.DayOfWeek day, boolean useLegacySlots) {
        slot.backToMonday();
        slot.moveToWeekday(day);
        if (useLegacySlots) {
            if (slot.isAfterOrEqual(source) && target.isAfterOrEqual(slot)) {
                return true;
            }
            return false;
        } else if (source.isAfterOrEqual(slot) && slot.isAfterOrEqual(target)) {
            return true;
        } else {
            return false;
        }
    }

    private Cursor queryGroupedArrangements(String orderBy, String selection, List<String> params, int groupId, boolean includePublic, boolean includeLocations) {
        BaseDatabase.SelectBuilder b = arrangementProjection(true);
        b.addExpression("1", "GroupSort");
        // DayOfWeek 0 sorts as 7, after 6 instead of before 1; values 1 to 6 sort as stored.
        b.addExpression("Case When " + "DayOfWeek" + "=0 Then 7 Else " + "DayOfWeek" + " End", "DayOfWeekSort");
        b.addTableColumn("service_groups", "_id", "GroupListIds");
        b.addTableColumn("service_groups", "Name", "GroupListNames");
        b.addTableColumn("students", "_id", "idConductor");
        b.addExpression(getDefaultStudentName(), "ConductorName");
        b.addTableColumn("students", "Favorite", "ConductorFavorite");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(b);
        sql.append(" FROM ").append("arrangements");
        appendLocationJoin(sql);
        sql.append(joinClause("arrangements", "arrangements" + "_groups", "_id", "idArrangement"));
        sql.append(joinClause("arrangements" + "_groups", "service_groups", "idGroup", "_id"));
        sql.append(joinClause("arrangements", "arrangements" + "_conductors", "_id", "idArrangement"));
        sql.append(joinClause("arrangements" + "_conductors", "students", "idConductor", "_id"));
        if (!StringUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        String sortBy = "";
        if (ArrangementListActivity.identity(includePublic)) {
            // one header row per location group
            sql.append(" UNION ALL ");
            // This select must return as many columns, in the same order, as the projection above,
            // or SQLite rejects the union. The six trailing Nulls line up with DayOfWeekSort,
            // GroupListIds, GroupListNames, idConductor, ConductorName and ConductorFavorite.
            sql.append(" SELECT DISTINCT ");
            sql.append("0");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null");
            sql.append(", Null, Null, Null");
            sql.append(", Null, Null, Null");
            sql.append(", Null");
            sql.append(", Null");
            sql.append(", ").append("locations").append(".").append("idGroup");
            sql.append(", ").append(buildLocationGroupLabel());
            // Header rows get GroupSort 0 and data rows get 1, so ordering by idGroup then
            // GroupSort puts each header directly before its group's rows.
            sql.append(", 0 AS ").append("GroupSort");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(", Null").append(", Null");
            sql.append(" FROM ").append("arrangements");
            appendLocationJoin(sql);
            if (!StringUtils.isEmpty(selection)) {
                sql.append(" WHERE ").append(selection);
            }
            // The selection text appears twice in the statement, so its arguments must be supplied
            // twice, in the same order.
            repeatArgs(params);
            sortBy = "idGroup" + ", " + "GroupSort" + ", ";
        }
        sql.append(" ORDER BY ").append(sortBy).append(orderBy).append(",").append("GroupListNames").append(",").append("ConductorName");
        return loadWeeks(sql.toString(), params, includeLocations);
    }

    /**
     * Limit "1" returns at most the first meeting time in the given order; the date flag binds
     * before the week-start fields, matching the placeholder order.
     */
    private Cursor queryMeetingTimesForWeek(SQLiteDatabase wdb, CivilDate week, boolean date) {
        StringBuilder sql = weekendMeetingWhere(date);
        sql.append(" AND ").append(BaseDatabase.startedByDateCondition("meetingtimes"));
        String[] whereArgs = BaseDatabase.concatArgs(toFlagArgs(date), BaseDatabase.nameFields(DateUtils.startOfWeek(week)));
        return queryDatabase(wdb, "meetingtimes", meetingTimesQuery().toColumnArray(), sql.toString(), whereArgs, BaseDatabase.buildOrderBy("meetingtimes", "", false), "1");
    }

    /**
     * WeekType values 1, 4 and 3 bind in that order to the three placeholders, then the period
     * arguments. The period condition is appended directly, so its text must begin with its own
     * connector.
     */
    private Cursor querySpecialWeeksInRange(CivilDate from, CivilDate to, boolean date) {
        BaseDatabase.SelectBuilder b = new BaseDatabase.SelectBuilder("specialweeks");
        b.addColumn("_id");
        b.addDefaultColumns();
        b.addColumn("WeekType");
        PeriodSpec period = new PeriodSpec(from, to);
        String where = periodCondition("specialweeks", "Week", period);
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(1));
        params.add(String.valueOf(4));
        params.add(String.valueOf(3));
        addArgs(params, periodArgs(period));
        return queryWithArgs("specialweeks", b.toColumnArray(), "(WeekType=? Or WeekType=? Or WeekType=?) " + where, params, null, null, weekOrderBy("specialweeks", null, date));
    }

    /**
     * Argument order: week bounds first, only for category -2000, then the flags chosen by
     * arrangementId, then whatever buildWhereArgs adds for the table and group.
     */
    private String[] buildTaskArgs(String table, GroupItem group, int categoryId, Bundle fields, int arrangementId, ProfileSettings.ProfileFlags profiles) {
        List<String> args = new ArrayList<>();
        if (categoryId == -2000) {
            CivilDate week = filterFromBundle(fields);
            // A weekly task schedule with idTask above zero binds two week ranges, from the two
            // slots findWeekSlot returns for the filter week; every other case binds one.
            if (fields.getLong("idTask") <= 0 || !CongregationTasksPreference.isTasksScheduleWeekly(this.context)) {
                addWeekArgs(args, week);
            } else {
                NamedSlot filterWeeks = findWeekSlot(week, false);
                NamedSlot filterToWeeks = findWeekSlot(week, true);
                addWeekArgs(args, filterWeeks.slot);
                addWeekArgs(args, filterToWeeks.slot);
            }
        }
        switch (arrangementId) {
            case -450:
                break;
            case -440:
            case -420:
                args.add("1");
                break;
            case -430:
            case -410:
            case -400:
            case -300:
            case -290:
            case -280:
            case -270:
            case -260:
            case -250:
                args.add("1");
                args.add("1");
                break;
            // -10 adds its own flag and then falls through, so it binds one more argument than
            // case 0.
            case -10:
                args.add("1");
                //Fallthrough
            case 0:
                // Four flags unless Cbe is set and neither So nor Lmmo is, in which case two, the
                // second being "2".
                if (!profiles.profileCbe || profiles.profileSo || profiles.profileLmmo) {
                    args.add("1");
                    args.add("0");
                    args.add("1");
                    args.add("1");
                    break;
                } else {
                    args.add("1");
                    args.add(String.valueOf(2));
                    break;
                }
            default:
                if (StudentListActivity.isFilterWithValue(arrangementId)) {
                    args.add(String.valueOf(StudentListActivity.getFilterValue(arrangementId)));
                    args.addAll(defaultFlags());
                    break;
                } else {
                    args.add("1");
                    break;
                }
        }
        // The last value is 1 unless profilePtc is set and profileCbe is not, then 2.
        return buildWhereArgs(table, group, args, (!profiles.profilePtc || profiles.profileCbe) ? 1 : 2);
    }

    /**
     * With type -10 and a specific hall, Hall=? appears twice, so two hall arguments follow the
     * week type. Hall -5 adds no hall condition of its own.
     */
    private String buildHallWhere(int hall, CivilDate week, int type) {
        StringBuilder sb = new StringBuilder();
        if (type != -10) {
            sb.append(weekCondition("assignments", "Week", week, type));
        } else {
            sb.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
            sb.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
        }
        if (hall != -5) {
            sb.append(" AND ").append("assignments").append(".").append("Hall").append("=?");
        }
        return sb.toString();
    }

    /**
     * Talk 1 is inserted with a title; 2 to 194 follow without one. A failed insert is only
     * printed, so the loop goes on with the next number.
     */
    private void insertPublicTalks(SQLiteDatabase wdb) {
        ContentValues values = new ContentValues();
        values.put("Number", 1);
        values.put("Disabled", 0);
        values.put("Title", this.context.getString(2131755681));
        try {
            wdb.insert("publictalks", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One ContentValues is reused for every number, so Notes has to be removed in the default
        // branch or a note would carry over to later talks.
        values = new ContentValues();
        for (int i = 2; i <= 194; i++) {
            values.put("Number", i);
            int disabled = 1;
            switch (i) {
                // Numbers 47, 82, 112 and 131 are stored disabled with a note; all others are
                // enabled.
                case 47:
                    values.put("Notes", "S-147 2019/03");
                    break;
                case 82:
                    values.put("Notes", "S-147 2022/10");
                    break;
                case 112:
                case 131:
                    values.put("Notes", "S-147 2023/03");
                    break;
                default:
                    values.remove("Notes");
                    disabled = 0;
                    break;
            }
            values.put("Disabled", Integer.valueOf(disabled));
            try {
                wdb.insert("publictalks", null, values);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Direction flips with useLegacySlots: legacy is true when second is on or after first,
     * otherwise when first is on or after second. Equal dates give true either way.
     */
    private boolean isSlotAfter(CivilDate first, CivilDate second, boolean useLegacySlots) {
        if (useLegacySlots) {
            return second.isAfterOrEqual(first);
        }
        return first.isAfterOrEqual(second);
    }

    /**
     * Excludes WeekType 2 and 6; those two bind first, then the period arguments.
     */
    private Cursor queryNonSpecialWeeks(PeriodSpec period, boolean date) {
        BaseDatabase.SelectBuilder b = new BaseDatabase.SelectBuilder("specialweeks");
        b.addColumn("_id");
        b.addDefaultColumns();
        b.addDateColumns("Week");
        b.addColumn("WeekType");
        String where = periodCondition("specialweeks", "Week", period);
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(2));
        params.add(String.valueOf(6));
        addArgs(params, periodArgs(period));
        return queryWithArgs("specialweeks", b.toColumnArray(), " Not WeekType=?  And Not WeekType=? " + where, params, null, null, weekOrderBy("specialweeks", null, date));
    }

    private String buildWeekClause(CivilDate week, int type, String table) {
        return buildWeekFilter(week, type, table, "Week");
    }

    /**
     * Same direction flip as isSlotAfter with the arguments in opposite roles; equal dates give
     * true in both modes.
     */
    private static boolean compareSlots(CivilDate last, CivilDate slot, boolean useLegacySlots) {
        if (useLegacySlots) {
            return last.isAfterOrEqual(slot);
        }
        return slot.isAfterOrEqual(last);
    }

    /**
     * fetchAll true uses queryMeetingTimes; false uses queryMeetingTimesAll.
     */
    private Cursor queryMeetingTimesByMode(CivilDate week, boolean date, boolean fetchAll) {
        if (fetchAll) {
            return queryMeetingTimes(week, date);
        }
        return queryMeetingTimesAll(week, date);
    }

    /**
     * Copies are moved back to Monday so the caller's dates stay unchanged and both ends are
     * compared at week level.
     */
    private Cursor querySpecialWeeksRange(CivilDate from, CivilDate to, boolean date) {
        CivilDate from2 = from.copy();
        CivilDate to2 = to.copy();
        from2.backToMonday();
        to2.backToMonday();
        PeriodSpec period = new PeriodSpec(from2, to2);
        String where = periodCondition("specialweeks", "Week", period);
        List<String> whereArgs = new ArrayList<>();
        addArgs(whereArgs, periodArgs(period));
        return queryUnassignedSpecialWeeks(where, whereArgs, date);
    }

    private List<String> buildSelectedList(GroupItem group, String table) {
        List<String> selected = new ArrayList<>();
        if (group != null) {
            group.addParams(selected);
        }
        return selected;
    }

    private String buildWeekFilter(CivilDate week, int type, String table, String column) {
        StringBuilder sb = new StringBuilder();
        if (type != -10) {
            sb.append(weekCondition(table, column, week, type));
        } else {
            sb.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
        }
        return sb.toString();
    }

    /**
     * Seven rows with fixed ids 1 to 7. Resource text is escaped because it is spliced into SQL
     * string literals. Rows 3 and 5 have two participants; rows 3 to 6 also set PublishersMale;
     * row 7 alone clears Weekend and the role flags and sets ServiceGroups.
     */
    private static void insertDefaultTasks(Context context, SQLiteDatabase wdb) {
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 1 + ", '" + BaseDatabase.escapedString(context, 2131755810) + "', 1, 0, 1, 1, 1 , 1, 1, 1, 0, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 2 + ", '" + BaseDatabase.escapedString(context, 2131755809) + "', 2, 0, 1, 1, 1 , 1, 1, 1, 0, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 3 + ", '" + BaseDatabase.escapedString(context, 2131755806) + "', 3, 0, 2, 1, 1 , 1, 1, 1, 1, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 4 + ", '" + BaseDatabase.escapedString(context, 2131755808) + "', 4, 0, 1, 1, 1 , 1, 1, 1, 1, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 5 + ", '" + BaseDatabase.escapedString(context, 2131755804) + "', 5, 0, 2, 1, 1 , 1, 1, 1, 1, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 6 + ", '" + BaseDatabase.escapedString(context, 2131755807) + "', 6, 0, 1, 1, 1 , 1, 1, 1, 1, 0, 0)");
        wdb.execSQL("INSERT INTO tasks_congregation (_id, Name, Number, Disabled, Participants, Midweek, Weekend, Elders, Assistants, BaptizedBrothers, PublishersMale, BaptizedSisters, ServiceGroups) VALUES(" + 7 + ", '" + BaseDatabase.escapedString(context, 2131755803) + "', 7, 0, 1, 1, 0 , 0, 0, 0, 0, 0, 1)");
    }

    /**
     * Keeps special weeks whose joined public-talk assignment id is null, matched on the year,
     * month and day of the week. where follows the null test, so it must start with AND or be
     * empty.
     */
    private Cursor queryUnassignedSpecialWeeks(String where, List<String> params, boolean date) {
        BaseDatabase.SelectBuilder b = new BaseDatabase.SelectBuilder("specialweeks");
        b.addColumn("_id");
        b.addDefaultColumns();
        b.addDateColumns("Week");
        b.addColumn("WeekType");
        b.addColumn("Notes");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(b);
        sql.append(" FROM ").append("specialweeks");
        sql.append(joinOnColumns("specialweeks", "publictalks_assignments", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
        sql.append(" WHERE ").append("publictalks_assignments").append(".").append("_id").append(" Is Null ").append(where);
        sql.append(" ORDER BY ").append(weekOrderBy("specialweeks", "", date));
        return rawQuery(sql.toString(), params);
    }

    private static String[] toFlagArgs(boolean date) {
        return date ? new String[]{"1"} : new String[]{"0"};
    }

    private String buildMidweekWeekClause(CivilDate week, int type) {
        return buildWeekClause(week, type, "midweek_assignments");
    }

    /**
     * True only for weekday values 1 to 5; any other value, including 0 and 6, gives false.
     */
    public static boolean isMidweekDay(CivilDate date) {
        int day = date.getWeekday();
        if (day == 1 || day == 2) {
            return true;
        }
        if (day == 3 || day == 4 || day == 5) {
            return true;
        }
        return false;
    }

    // Fills in DayOfWeek from the stored date where it is missing
    private static void fillDayOfWeek(SQLiteDatabase sqlDb) {
        Cursor c = null;
        try {
            // Only rows with a null DayOfWeek are read, so running this again skips rows already
            // filled.
            c = sqlDb.query("service_assignments", new String[]{
                            "_id", "Year", "Month", "Day"},
                    "DayOfWeek".concat(" Is Null"), null, null, null, null);

            if (c != null && c.moveToFirst()) {
                int rowId = c.getColumnIndex("_id");
                int ci = c.getColumnIndex("Year");
                int mi = c.getColumnIndex("Month");
                int di = c.getColumnIndex("Day");

                do {
                    CivilDate date = new CivilDate(c, ci, mi, di);

                    ContentValues valD = new ContentValues();
                    valD.put("DayOfWeek", date.getWeekday());

                    sqlDb.update("service_assignments", valD, "_id".concat("=?"), new String[]{String.valueOf(c.getLong(rowId))});
                } while (c.moveToNext());

            }
        } catch (Exception e) {
            // Failures are reported and swallowed; rows updated before the failure keep their new
            // value.
            ErrorReporter.report(e);
        }

        // Closed outside the try, so the cursor is released whether or not the loop failed.
        if (c != null)
            c.close();
    }

    /**
     * Same filter shape as queryMeetingTimesForWeek, but with the active-on-date condition and no
     * row limit.
     */
    private Cursor queryMeetingTimesAll(CivilDate week, boolean date) {
        StringBuilder sql = weekendMeetingWhere(date);
        sql.append(" AND ").append(BaseDatabase.activeOnDateCondition("meetingtimes"));
        String[] whereArgs = BaseDatabase.concatArgs(toFlagArgs(date), BaseDatabase.nameFields(DateUtils.startOfWeek(week)));
        return queryTable("meetingtimes", meetingTimesQuery().toColumnArray(), sql.toString(), whereArgs, BaseDatabase.buildOrderBy("meetingtimes", "", false), "");
    }

    /**
     * With keepAllGroups, a new group contributes no parameters; any other non-null group adds its
     * own.
     */
    private List<String> buildOptionalList(GroupItem group, String table, boolean keepAllGroups) {
        List<String> selected = new ArrayList<>();
        if (!(group == null || (keepAllGroups && group.isNewGroup()))) {
            group.addParams(selected);
        }
        return selected;
    }

    private String buildTasksWeekClause(CivilDate week, int type) {
        return buildWeekFilter(week, type, "tasks_assignments", "");
    }
}
