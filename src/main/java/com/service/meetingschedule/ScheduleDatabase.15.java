package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils.CivilDate;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String YEAR_END = "Year" + "End";
    /**
     * A missing ListTalks key leaves the speaker's talks untouched. A present but empty value
     * removes all of them unless onlyCurrentTalks is set.
     */
    private void saveListTalks(long idStudent, ContentValues values, boolean onlyCurrentTalks) {
        if (values.containsKey("ListTalks")) {
            String talks = values.getAsString("ListTalks");
            updateTalkSpeakers(db, idStudent, talks, onlyCurrentTalks);
        }
    }

    /**
     * Frequency defaults to 100, which leaves TimeLast unscaled.
     */
    private static SelectBuilder createFieldFilter(Context context, boolean onlyPublic) {
        SelectBuilder qry = buildStudentListColumns(context, onlyPublic);
        qry.addColumn("SexMF");
        qry.addColumn("BibleReading");
        qry.addColumn("Assistant");
        qry.addColumn("InitialCall");
        qry.addColumn("ReturnVisits");
        qry.addColumn("BibleStudy");
        qry.addColumn("Explaining");
        qry.addColumn("Talk");
        qry.addColumnWithDefault("Frequency", "100");

        return qry;
    }

    private void appendLocationJoin(StringBuilder adress) {
        adress.append(innerJoin("arrangements", "locations", "idLocation", "_id"));
    }

    private Cursor buildStudentQuery(String order, long idClass, int min, boolean filterGroup, Bundle filter,
                                     boolean withAssistantInfo, boolean includeNoClassData,
                                     StringBuilder where, String[] columnsArgs) {
        StringBuilder sbSql = new StringBuilder();
        CivilDate selectedDate = filterFromBundle(filter);
        long timeDate = selectedDate.toTimestamp();

        boolean hasId = filter.containsKey("_id");
        long filterId = hasId ? filter.getLong("_id") : 0;
        // Bundle.getLong yields 0 for a missing key, so a filter without idTask takes the meeting
        // branch.
        long filterTaskId = filter.getLong("idTask");

        boolean isMidWeek = false;
        String table;
        StringBuilder sbLastAssignment = new StringBuilder();
        if (filterTaskId > 0) {
            OrderBuilder ord = new OrderBuilder("tasks_assignments", false);
            ord.finish();

            table = "tasks_assignments";
            sbLastAssignment.append("(")
                    .append("Select ")
                    .append("tasks_assignments").append(".").append("_id")
                    .append(" From ").append("tasks_assignments")
                    .append(leftJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                    .append(" Where ").append(validWeekClause("tasks_assignments"))
                    .append("   And ").append("tasks_assignments_brothers").append(".").append("idTask").append("=?")
                    .append("   And ").append("tasks_assignments_brothers").append(".").append("idAssigned")
                    .append("=").append("students").append(".").append("_id");
            // When the filter carries an _id, that row is left out of the candidates for the last
            // assignment.
            if (hasId)
                sbLastAssignment.append("   And ").append("tasks_assignments").append(".").append("_id").append(" <> ? ");

            // Limit 1 keeps only the first row in this ordering, so the subquery yields at most
            // one id per student.
            sbLastAssignment.append(" Order by ").append(ord)
                    .append(" Limit 1)");
        } else {
            // Week 1 selects the midweek table. Any other value, including a missing key, selects
            // the public talk table.
            isMidWeek = filter.getInt("Week") == 1;
            table = isMidWeek ? "midweek_assignments" : "publictalks_assignments";
            OrderBuilder ord = new OrderBuilder(table, false);
            ord.finish();

            StringBuilder cond = new StringBuilder();
            // IdLast, IdLast2 and IdLast3 are column names spliced into the text, not bound
            // values. A row matches when any of them holds the student's id.
            cond.append(table).append(".").append(filter.getString("IdLast")).append("=").append("students").append(".").append("_id");
            if (filter.containsKey("IdLast2"))
                cond.append(" Or ").append(table).append(".").append(filter.getString("IdLast2")).append("=").append("students").append(".").append("_id");
            if (filter.containsKey("IdLast3"))
                cond.append(" Or ").append(table).append(".").append(filter.getString("IdLast3")).append("=").append("students").append(".").append("_id");

            sbLastAssignment.append("(").append("Select ").append("_id")
                    .append(" From ").append(table).append(" Where ").append(validWeekClause(table))
                    .append("   And (").append(cond).append(") ");

            if (hasId)
                sbLastAssignment.append("   And ").append(table).append(".").append("_id").append(" <> ? ");
            sbLastAssignment.append(" Order by ").append(ord).append(" Limit 1)");
        }
        SelectBuilder qryInner = new SelectBuilder("students");
        qryInner.addColumn("_id");
        qryInner.addExpressionColumn(null, studentNameSql(context), "FullName");
        qryInner.addColumn("FirstName");
        qryInner.addColumn("LastName");
        qryInner.addColumn("IdContact");
        qryInner.addColumn("thumbnailUri");
        qryInner.addColumn("Status");
        qryInner.addColumn("Pioneer");
        qryInner.addNumericColumn("Bapt");
        qryInner.addNumericColumn("Birth");
        if (filterTaskId > 0)
            qryInner.addSubqueryColumn("(Select " + "Frequency" + " From " + "tasks_participants" + " Where " + "idParticipant" + "=" + "students" + "." + "_id"
                    + "   And " + "idTask" + "=? Limit 1)", "Frequency");
        else
            qryInner.addCoalesceColumn("students", filter.getString("Frequency"), "100", "Frequency");
        qryInner.addSubqueryColumn(sbLastAssignment.toString(), "IdLast");
        // ListIds is inserted as literal text into the IN list. Listed students get Checked 1,
        // others 0.
        if (filter.containsKey("ListIds"))
            qryInner.addSubqueryColumn(" Case When " + "students" + "." + "_id" + " In (" + filter.getString("ListIds") + ")"
                    + " Then 1 Else 0 End", "Checked");

        if (isMidWeek) {
            qryInner.addSubqueryColumn("(Select " + "_id"
                    + " From " + "assignments"
                    + " Where " + validRowClause("assignments")
                    + "   And " + "assignments" + "." + "idStudent" + "=" + "students" + "." + "_id"
                    + " Limit 1)", "IdRecent");
        }

        String tableLast = "TableLast";
        // TimeLast is the distance between the selected date and the last assignment, scaled by
        // Frequency percent. A distance of 1000 with Frequency 50 gives 500, and with 200 gives
        // 2000. A Frequency of 100 leaves the distance unchanged. A NULL Frequency makes TimeLast
        // NULL.
        sbSql.append(" SELECT ").append("students").append(".* ")
                .append(", ").append(tableLast).append(".").append("Year")
                .append(" AS ").append("Year").append("Last")
                .append(", ").append(tableLast).append(".").append("Month")
                .append(" AS ").append("Month").append("Last")
                .append(", ").append(tableLast).append(".").append("Day")
                .append(" AS ").append("Day").append("Last")
                .append(", ABS(").append(timeDate).append(" - ").append(dateToEpochSql(tableLast)).append(")")
                .append(" * ").append("Frequency").append(" / 100 AS ").append("TimeLast");
        // numbers the assignment column of the last assignment in which the student appears
        if (filter.containsKey("IdLast2")) {
            // Each matching column adds its weight: 1 for IdLast, 2 for IdLast2 and 3 for IdLast3.
            // Without IdLast2 the value is always 1.
            sbSql.append(", Case When ").append(tableLast).append(".").append(filter.getString("IdLast")).append("=").append("students").append(".").append("_id").append(" Then 1 Else 0 End")
                    .append(" + Case When ").append(tableLast).append(".").append(filter.getString("IdLast2")).append("=").append("students").append(".").append("_id").append(" Then 2 Else 0 End");
            if (filter.containsKey("IdLast3"))
                sbSql.append(" + Case When ").append(tableLast).append(".").append(filter.getString("IdLast3")).append("=").append("students").append(".").append("_id").append(" Then 3 Else 0 End");
        } else {
            sbSql.append(", 1");
        }
        sbSql.append(" AS ").append("AssignmentNumber");
        if (isMidWeek) {
            sbSql.append(", ").append("assignments").append(".").append("Assignment").append(" AS ").append("Assignment")
                    .append(", ").append("assignments").append(".").append("OtherTxt").append(" AS ").append("OtherTxt");
        }

        // The inner select is aliased back to "students", so the outer columns and joins can read
        // its computed Frequency and IdLast as students.Frequency and students.IdLast.
        sbSql.append(" FROM (");
        sbSql.append(" SELECT ").append(qryInner);
        sbSql.append(" FROM ").append("students");
        sbSql.append(" WHERE ").append(where);
        sbSql.append(" ) AS ").append("students");
        sbSql.append(joinWeekTable("students", table, tableLast, "IdLast", "_id"));

        if (isMidWeek) {
            // Because this is an inner join on IdRecent, a student whose IdRecent subquery returns
            // NULL has no match and drops out of the midweek result.
            sbSql.append(innerJoin("students", "assignments", "IdRecent", "_id"));
        }
        // An empty order adds no ORDER BY, so row order is then unspecified.
        if (!StringUtils.isEmpty(order))
            sbSql.append(" ORDER BY ").append(order);

        // Arguments are appended in the order their placeholders appear in the SQL text: the task
        // id for the Frequency subquery, the date fields and the task id (plus the excluded _id)
        // for the last-assignment subquery, the short date fields for the IdRecent subquery, then
        // the caller's WHERE arguments. Reordering either side shifts every later value onto the
        // wrong placeholder.
        List<String> args = new ArrayList<>();
        if (filterTaskId > 0)
            args.add(String.valueOf(filterTaskId));
        addAllArgs(args, nameFields(selectedDate));
        if (filterTaskId > 0)
            args.add(String.valueOf(filterTaskId));
        if (hasId)
            args.add(String.valueOf(filterId));
        if (isMidWeek)
            addAllArgs(args, nameFieldsShort(selectedDate));

        addAllArgs(args, columnsArgs);
        return queryWithArgs(sbSql.toString(), args);
    }

    /**
     * With insertOnly, existing links are kept and only the insert runs. Otherwise links not in
     * the list are deleted first.
     */
    private static void updateTalkSpeakers(SQLiteDatabase database, long idStudent, String talkNumbers, boolean insertOnly) {
        String[] args = {String.valueOf(idStudent)};
        // An empty or null list yields no numbers, so the delete removes every talk of the student
        // and the insert is skipped.
        String[] numbers = StringUtils.isEmpty(talkNumbers) ? new String[0] : splitTalkNumbers(talkNumbers);
        String[] listArgs = new String[numbers.length + 1];
        // listArgs starts with the student id, followed by the talk numbers. That matches the
        // single idStudent placeholder that precedes the IN list in both statements.
        listArgs[0] = String.valueOf(idStudent);
        System.arraycopy(numbers, 0, listArgs, 1, numbers.length);
        String placeholders = inPlaceholders(numbers.length);
        if (!insertOnly) {
            // removes the speaker's talks that are not in the given list of talk numbers
            StringBuilder sql = new StringBuilder();
            sql.append(" DELETE FROM ");
            sql.append("publictalks_speakers");
            sql.append(" WHERE ");
            sql.append("idStudent");
            sql.append("=?");
            if (!StringUtils.isEmpty(talkNumbers)) {
                sql.append(" AND NOT ");
                sql.append("idTalk");
                sql.append(" IN (");
                sql.append("Select ");
                sql.append("_id");
                sql.append(" From ");
                sql.append("publictalks");
                sql.append(" Where ");
                sql.append("Number");
                sql.append(" IN (");
                sql.append(placeholders);
                sql.append(")");
                sql.append(")");
                database.execSQL(sql.toString(), listArgs);
            } else {
                database.execSQL(sql.toString(), args);
            }
        }
        if (!StringUtils.isEmpty(talkNumbers)) {
            // links the listed talks that the speaker doesn't have yet
            database.execSQL(new StringBuilder().append(" INSERT INTO ").append("publictalks_speakers").append(" (")
                    .append("idTalk").append(",").append("idStudent").append(")").append(" SELECT ")
                    .append("publictalks").append(".").append("_id").append(",").append(idStudent).append(" FROM ")
                    .append("publictalks").append(innerJoin("publictalks", "publictalks_speakers", "_id", "idTalk"))
                    .append("   AND ").append("publictalks_speakers").append(".").append("idStudent").append(" =? ")
                    .append(" WHERE ").append("Number").append(" IN (").append(placeholders).append(")").append("   AND ")
                    .append("publictalks_speakers").append(".").append("idTalk").append(" IS NULL ").toString(), listArgs);
        }
    }

    /**
     * Splits on commas, trims, and drops blank parts: "12, ,7" gives {"12","7"}.
     */
    private static String[] splitTalkNumbers(String talkNumbers) {
        List<String> numbers = new ArrayList<>();
        for (String part : talkNumbers.split(",")) {
            String number = part.trim();
            if (!number.isEmpty())
                numbers.add(number);
        }
        return numbers.toArray(new String[0]);
    }

    /**
     * Gives one "?" per value joined by commas: 3 gives "?,?,?", 0 gives "".
     */
    private static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    private SelectBuilder buildTaskAssignmentColumns() {
        SelectBuilder qry = new SelectBuilder("tasks_assignments");
        qry.addColumn("_id");
        qry.addNumericColumn("Week");
        qry.addDateColumns();
        qry.addColumn("Meeting");
        qry.addColumn("Notes");
        return qry;
    }

    /**
     * Appends the same date arguments twice, for a statement whose text holds that group of
     * placeholders two times.
     */
    private void addNameFieldArgsTwice(List<String> args, CivilDate date) {
        addAllArgs(args, nameFields(date));
        addAllArgs(args, nameFields(date));
    }

    /**
     * An auxiliary midweek row keeps id -1 and gets the label as its name. Other rows take the
     * student id and names. Code becomes 1 when either assistant flag is 1.
     */
    public static class ScheduleRow extends BaseItem {
        int status;
        String name2, description;

        ScheduleRow(Context context, Cursor cur, int columnIdStudent, int columnFirstName, int columnFirstAssistant, int columnSecondName,
                    int columnSecondAssistant, int columnStatus,
                    int columnAuxiliaryMidweek, boolean showBirthDate) {
            super(-1L, "", 0);
            status = cur.getInt(columnStatus);
            if (cur.getInt(columnAuxiliaryMidweek) == 1) {
                name = context.getString(R.string.auxiliary_midweek);
            } else {
                id = cur.getLong(columnIdStudent);
                this.name = cur.getString(columnFirstName);
                name2 = cur.getString(columnSecondName);
                // An empty second name of an eligible student is replaced by a warning text, so
                // name2 stays empty only for ineligible students.
                if (StringUtils.isEmpty(name2) && PersonUtils.isStatusEligible(status))
                    name2 = CommonHelper.formatColoredTextFromRes(context, R.string.missing_data_warning, context.getString(R.string.student_name_warning));
                if (cur.getInt(columnFirstAssistant) == 1 || cur.getInt(columnSecondAssistant) == 1)
                    code = 1;
            }
            if (showBirthDate)
                description = PersonUtils.formatNameWithSuffix(context, cur, columnStatus, "");
            else
                description = PersonUtils.formatNameFromCursor(context, cur, columnStatus);
        }

        /**
         * Returns true when name2 is empty.
         */
        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
    }
    /**
     * Returns 1 for Saturday or Sunday and 0 for the other days.
     */
    public static int isWeekendDay(CivilDate date) {
        Calendar cal = date.toCalendar();
        int dw = cal.get(Calendar.DAY_OF_WEEK);
        return dw == Calendar.SUNDAY || dw == Calendar.SATURDAY ? 1 : 0;
    }

    public static class AssignmentRecord2 {
        public long rowId;
        public long groupId;
        public String locationName;
        public int weekType;
        public String groupDesc;
        public int confirmed;
        public CivilDate conductor;
        public String nameKey;
        public String address;
        public int count;
        public int congregationId;
        public BaseItem assistant;
        public String email;
        public String countQuery;
        public String day;
        public String dayText;
        public String dayLabel;
        public String groupNames;
        public String city;
        public String endHour;
    }

    /**
     * Collects the ids of everyone assigned in the selected week, adding one id query per enabled
     * profile. Week type -10 matches rows through specialweeks instead of the plain date.
     */
    private StringBuilder buildAssignmentQuery(Bundle filter) {
        CivilDate selectedDate = new CivilDate(filter);
        int weekType = filter.getInt("Option");
        ProfileSettings.ProfileFlags flags = new ProfileSettings.ProfileFlags(context);

        StringBuilder query = new StringBuilder();

        if (flags.profileLmmo) {
            StringBuilder qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idStudent");
            qryAssigned.append(",");
            qryAssigned.append("idAssistant");
            qryAssigned.append(" From ").append("assignments");
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.joinWeekTable("assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wMidweek = buildHallWhere(-5, selectedDate, weekType);
            qryAssigned.append(" Where ").append(wrapClause(wMidweek));
            collectIdList(query, qryAssigned, buildWeekArgs(-5, selectedDate, weekType));

            qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idChairmanLAMM");
            qryAssigned.append(",");
            qryAssigned.append("idPrayerO");
            qryAssigned.append(",");
            qryAssigned.append("idTreasures");
            qryAssigned.append(",");
            qryAssigned.append("idGems");
            qryAssigned.append(",");
            qryAssigned.append("idCounselor1");
            qryAssigned.append(",");
            qryAssigned.append("idCounselor2");
            qryAssigned.append(",");
            qryAssigned.append("idLiving1");
            qryAssigned.append(",");
            qryAssigned.append("idLiving2");
            qryAssigned.append(",");
            qryAssigned.append("idLiving3");
            qryAssigned.append(",");
            qryAssigned.append("idCongregationBS");
            qryAssigned.append(",");
            qryAssigned.append("idReaderBS");
            qryAssigned.append(",");
            qryAssigned.append("idPrayerC");
            qryAssigned.append(" From ").append("midweek_assignments");
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.joinWeekTable("midweek_assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wMeeting = buildMidweekWeekClause(selectedDate, weekType);
            qryAssigned.append(" Where ").append(wrapClause(wMeeting));
            collectIdList(query, qryAssigned, buildTaskArgs(selectedDate, weekType));
        }
        if (flags.profileCbe || flags.profilePtc) {
            StringBuilder qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idStudent");
            qryAssigned.append(",");
            qryAssigned.append("idSymposium");
            qryAssigned.append(",");
            qryAssigned.append("idChairman");
            qryAssigned.append(",");
            qryAssigned.append("idReader");
            qryAssigned.append(",");
            qryAssigned.append("idPrayerC");
            qryAssigned.append(" From ").append("publictalks_assignments");
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.joinWeekTable("publictalks_assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wGroup = buildPublicTalkClause(selectedDate, weekType);
            qryAssigned.append(" WHERE ").append(wrapClause(wGroup));
            collectIdList(query, qryAssigned, buildGroupArgs(selectedDate, weekType));
        }
        if (flags.profileCbe) {
            StringBuilder qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idAssigned");
            qryAssigned.append(" From  ").append("tasks_assignments");
            qryAssigned.append(leftJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.joinWeekTable("tasks_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
            String wLocation = buildTasksWeekClause(selectedDate, weekType);
            qryAssigned.append(" Where ").append(wrapClause(wLocation));
            collectIdList(query, qryAssigned, buildLocationArgs(selectedDate, weekType));

            // members of the groups assigned to a task
            qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("students").append(".").append("_id");
            qryAssigned.append(" From  ").append("tasks_assignments");
            qryAssigned.append(leftJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
            qryAssigned.append(leftJoin("tasks_assignments_brothers", "students", "idGroup", "idGroup"));
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.joinWeekTable("tasks_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
            qryAssigned.append(" Where ").append(wrapClause(buildTasksWeekClause(selectedDate, weekType)));
            qryAssigned.append("   And ").append("students").append(".").append("Status").append(">=?");

            List<String> args = buildLocationArgs(selectedDate, weekType);
            // Only group members with Status 3 or higher are counted.
            args.add(String.valueOf(3));
            collectIdList(query, qryAssigned, args);
        }
        if (flags.profileSo) {
            StringBuilder sql = new StringBuilder();
            List<String> args = new ArrayList<>();
            sql.append("Select Distinct ");
            sql.append("idConductor");
            sql.append(",");
            sql.append("idPublisher");
            sql.append(" From  ");
            sql.append("service_assignments");
            sql.append(innerJoin("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
            if (weekType == -10) {
                sql.append(BaseDatabase.joinWeekTable("service_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
                // For special weeks this block filters only on WeekType 1 and passes no date
                // arguments.
                sql.append(" Where ").append("specialweeks").append(".").append("WeekType").append("=?");
                args.add(String.valueOf(1));
            } else {
                sql.append(" Where ").append(wrapClause(buildServiceClause("service_assignments", selectedDate, weekType)));
                addAllArgs(args, buildServiceArgs(selectedDate, weekType));
            }
            collectIdList(query, sql, args);
        }
        return query;
    }

    /**
     * Reads the date from columns 4, 5 and 6 and advances the cursor while isEligiblePair holds.
     * It returns whether the row it stops on has the given date. The cursor is left moved. A null
     * cursor, or one before the first or after the last row, gives false.
     */
    private static boolean findLastMatch(CivilDate date, Cursor cur, boolean calcAllTrios) {
        if (cur != null) {
            if (cur.isBeforeFirst() || cur.isAfterLast())
                return false;

            CivilDate lastSunday = new CivilDate(cur.getInt(4), cur.getInt(5), cur.getInt(6));
            // If moveToNext fails, the date of the last row is kept for the comparison.
            while (isEligiblePair(date, lastSunday, calcAllTrios) && cur.moveToNext())
                lastSunday = new CivilDate(cur.getInt(4), cur.getInt(5), cur.getInt(6));

            return date.isSameDate(lastSunday);
        }

        return false;
    }
    /**
     * A student is excluded when an absence has started by the date and has either not ended
     * before it or has a null YearEnd column, so an open-ended absence keeps excluding the
     * student.
     */
    private void appendAbsenceFilter(StringBuilder where) {
        where.append(" AND ").append("students").append(".").append("_id")
                .append(" NOT IN (Select ").append("idPublisher")
                .append(" From ").append("absences")
                .append(" Where ").append(BaseDatabase.dateBeforeClause("absences", "Ini"))
                .append("   And (").append(BaseDatabase.dateAfterClause("absences", "End"))
                .append(" Or ").append(YEAR_END).append(" Is Null)")
                .append(")");
    }

    /**
     * The caller's list is filled and also returned through toArgs. All groups adds "1" and the
     * status. A specific group adds "0", then "1" and the status for group 5, the group id for an
     * existing group, or the status for a new one. Without a group, only the status is added.
     */
    private String[] buildWhereArgs(String columnName, CommonHelper.GroupItem group, List<String> args, int status) {
        if (group != null) {
            if (group.isAllGroups()) {
                args.add("1");
                args.add(String.valueOf(status));
            } else {
                args.add("0");
                if (group.id == 5) {
                    args.add("1");
                    args.add(String.valueOf(status));
                } else if (!group.isNewGroup())
                    args.add(String.valueOf(group.id));
                else
                    args.add(String.valueOf(status));
            }
        } else {
            args.add(String.valueOf(status));
        }
        return toArgs(columnName, BaseDatabase.toStringArray(args));
    }

    /**
     * Builds values with number 0 and returns whatever addPublicTalk returns for them.
     */
    private long queryLongResult(int type, String name) {
        ContentValues cv = buildNumberedValues(type, name, 0, null);
        return addPublicTalk(cv);
    }

    /**
     * Returns where row goes to keep the list ordered. With colDateAfterName, dates ascend,
     * otherwise every key descends. colLocationAfterName compares location before name, otherwise
     * name before location. A row equal on all keys goes before the first equal entry. An empty
     * list gives 0.
     */
    private static int findInsertIndex(List<AssignmentRecord2> list, AssignmentRecord2 row
            , boolean colDateAfterName, boolean colLocationAfterName) {
        int i = 0;
        if (colDateAfterName) {
            if (colLocationAfterName) {
                for (; i < list.size(); i++) {
                    AssignmentRecord2 rec = list.get(i);
                    if (rec.conductor.isAfter(row.conductor))
                        return i;
                    if (rec.conductor.isSameDate(row.conductor) && rec.locationName.compareTo(row.locationName) > 0)
                        return i;
                    if (rec.conductor.isSameDate(row.conductor) && rec.locationName.compareTo(row.locationName) == 0
                            && rec.nameKey.compareTo(row.nameKey) >= 0)
                        return i;
                }
            } else {
                for (; i < list.size(); i++) {
                    AssignmentRecord2 rec = list.get(i);
                    if (rec.conductor.isAfter(row.conductor))
                        return i;
                    if (rec.conductor.isSameDate(row.conductor) && rec.nameKey.compareTo(row.nameKey) > 0)
                        return i;
                    if (rec.conductor.isSameDate(row.conductor) && rec.nameKey.compareTo(row.nameKey) == 0
                            && rec.locationName.compareTo(row.locationName) >= 0)
                        return i;
                }
            }
        } else if (colLocationAfterName) {
            for (; i < list.size(); i++) {
                AssignmentRecord2 rec = list.get(i);
                if (row.conductor.isAfter(rec.conductor))
                    return i;
                if (row.conductor.isSameDate(rec.conductor) && row.locationName.compareTo(rec.locationName) > 0)
                    return i;
                if (row.conductor.isSameDate(rec.conductor) && row.locationName.compareTo(rec.locationName) == 0
                        && row.nameKey.compareTo(rec.nameKey) >= 0)
                    return i;
            }
        } else {
            for (; i < list.size(); i++) {
                AssignmentRecord2 rec = list.get(i);
                if (row.conductor.isAfter(rec.conductor))
                    return i;
                if (row.conductor.isSameDate(rec.conductor) && row.nameKey.compareTo(rec.nameKey) > 0)
                    return i;
                if (row.conductor.isSameDate(rec.conductor) && row.nameKey.compareTo(rec.nameKey) == 0
                        && row.locationName.compareTo(rec.locationName) >= 0)
                    return i;
            }
        }
        // No entry sorts after row, so it is appended at the end.
        return list.size();
    }
}
