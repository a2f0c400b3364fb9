package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {

    public static final String dayOfWeekLast = "DayOfWeek" + "Last";
    public static final String dayOfWeekPrev = "DayOfWeek" + "Prev";
    public static final String dayOfWeekNext = "DayOfWeek" + "Next";
    public static final String yearBirth = "Year" + "Birth";
    public static final String yearBapt = "Year" + "Bapt";
    public static final String yearWeek = "Year" + "Week";
    public static final String dayWeek = "Day" + "Week";
    public static final String monthWeek = "Month" + "Week";
    public static final String yearLast = "Year" + "Last";
    public static final String yearPrev = "Year" + "Prev";
    public static final String yearNext = "Year" + "Next";
    /**
     * The Ini and End names are also the column labels that loadMeetingRows reads the period
     * bounds from.
     */
    public static final String dayIni = "Day" + "Ini";
    public static final String monthIni = "Month" + "Ini";
    public static final String yearIni = "Year" + "Ini";
    public static final String DAY_END = "Day" + "End";
    public static final String monthEnd = "Month" + "End";
    public static final String YEAR_END = "Year" + "End";

    public static class LabeledDate {
        String label;
        DateUtils.CivilDate date;
    }

    public static class ScheduleWeek {
        public long id;
        public DateUtils.CivilDate date;
        public int kind;
        public int state;
        public int count;
        public List items = new ArrayList<>();

        ScheduleWeek() {}

        public static class Item {
            public int number;
            public String title;
            public String name;
            public String notes;
            public int status;
        }
    }

    private enum JoinType {
        NoJoin,
        LeftJoin,
        InnerJoin
    }

    public static class Participant {
        long id;
        String name;
        int highlighted;

        Participant(Cursor cursor, int idColumn, int nameColumn, int highlightedColumn) {
            this(cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getInt(highlightedColumn));
        }

        /**
         * Only id 0 counts as none. -1 is used for placeholders.
         */
        boolean isNone() {
            return id == 0L;
        }

        Participant(long id, String name, int highlighted) {
            this.id = id;
            this.name = name;
            this.highlighted = highlighted;
        }
    }

    public static class AssignedParticipant extends ScheduleDatabase.Participant {
        int assignment;
        String note;
        String assignmentName;

        AssignedParticipant(Context context, Cursor cursor, int idColumn, int nameColumn, int flagColumn, int noteColumn,
                            int secondFlagColumn, int assignmentColumn, int placeholderColumn, boolean detailed) {
            // Starts with id -1, not 0, so a placeholder row is never reported as none by isNone.
            super(-1L, "", 0);
            assignment = cursor.getInt(assignmentColumn);
            // A placeholder row only gets a fixed name. Its id stays -1, it is never highlighted,
            // and its note stays null, so hasNoNote is true.
            if (cursor.getInt(placeholderColumn) == 1) {
                name = context.getString(2131755827);
            } else {
                id = cursor.getLong(idColumn);
                name = cursor.getString(nameColumn);
                // An empty note on a student assignment is replaced by a formatted default text,
                // so hasNoNote is false for those rows.
                if (StringUtils.isEmpty(note = cursor.getString(noteColumn)) && AssignmentHelper.isStudentAssignment(assignment)) {
                    note = CommonHelper.formatString(context, 2131755825, context.getString(2131755050));
                }
                // Either flag column set to 1 is enough to highlight the participant.
                if (cursor.getInt(flagColumn) == 1 || cursor.getInt(secondFlagColumn) == 1) {
                    highlighted = 1;
                }
            }
            if (detailed) {
                assignmentName = AssignmentHelper.getAssignmentDescription(context, cursor, assignmentColumn, "");
            } else {
                assignmentName = AssignmentHelper.getAssignmentName(context, cursor, assignmentColumn);
            }
        }

        boolean hasNoNote() {
            return StringUtils.isEmpty(note);
        }
    }

    public static class MeetingRow {
        public String conductorIds;
        public String conductorNames;
        public long id;
        public long locationId;
        public String locationName;
        public int groupId;
        public String groupDesc;
        public int disabled;
        public int dayOfWeek;
        public int option;
        public String hourStart;
        public String hourEnd;
        public int shifts;
        public int publishers;
        public int transport;
        public int pioneer;
        public int elder;
        public int servant;
        public int baptizedBrother;
        public int dayIni;
        public int monthIni;
        public int yearIni;
        public int dayEnd;
        public int monthEnd;
        public int yearEnd;
        public String notes;
        public String groupListIds;
        public String groupListNames;
    }

    private Cursor queryMidweekAssignments(int mode, DateUtils.CivilDate date, int filter, boolean ascending, boolean withDetails) {
        try {
            // Filter -10 uses an inner join, so only rows with a match in the joined tables are
            // returned. Every other filter keeps unmatched rows through a left join.
            StringBuilder builder = buildMidweekSelect(mode, filter == -10 ? ScheduleDatabase.JoinType.InnerJoin : ScheduleDatabase.JoinType.LeftJoin, withDetails);
            String where = normalizeWhere(buildMidweekWeekClause(date, filter));
            List args = buildTaskArgs(date, filter);
            return queryList(builder.append(" WHERE ").append(where).append(" ORDER BY ")
                    .append(BaseDatabase.orderByDate("midweek_assignments", "", ascending)).toString(), args);
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return null;
        }
    }

    private List buildMeetingTypeArgs(int type, DateUtils.CivilDate date, String search) {
        List args = new ArrayList<>();
        // Types 1, 2 and 6 bind the type itself. Type 10 binds the three values 3, 4 and 5. Every
        // other type binds the year of the date.
        if (type != 1 && type != 2 && type != 6) {
            if (type != 10) {
                args.add(String.valueOf(date.year));
            } else {
                args.add(String.valueOf(3));
                args.add(String.valueOf(4));
                args.add(String.valueOf(5));
            }
        } else {
            args.add(String.valueOf(type));
        }
        return args;
    }

    private StringBuilder buildStudentWhere(String search, CommonHelper.GroupItem group, int mode, Bundle bundle, int filter, StudentHelper.Options options) {
        StringBuilder builder = new StringBuilder();
        builder.append(searchFilter("students", search, false));
        builder.append(" AND ");
        builder.append("idCongregation");
        builder.append(" IS NULL ");
        if (mode == -2000) {
            appendAbsenceFilter(builder);
            // The absence filter is appended a second time when a task id is present and tasks are
            // scheduled weekly, so its arguments must also be supplied twice.
            if (bundle.getLong("idTask") > 0L && CongregationTasksPreference.isTasksScheduleWeekly(context)) {
                appendAbsenceFilter(builder);
            }
        }
        // Cases that leave this block with "break sexFilter" skip the final SexMF condition.
        sexFilter: {
            switch (filter) {
                case -450:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("_id");
                        builder.append(" IN (Select ");
                        builder.append("idParticipant");
                        builder.append(" From ");
                        builder.append("tasks_participants");
                        builder.append(")");
                        break sexFilter;
                    }
                case -440:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("ReaderW");
                        builder.append("=?");
                        break sexFilter;
                    }
                case -430:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Chairman");
                        builder.append("=?");
                        // A plain break leaves the switch but stays inside the labelled block, so
                        // the trailing SexMF=? is still appended. The same holds for -410, -400
                        // and -300 to -250.
                        break;
                    }
                case -420:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("ReaderBS");
                        builder.append("=?");
                        break sexFilter;
                    }
                case -410:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("CongregationBS");
                        builder.append("=?");
                        break;
                    }
                case -400:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Living");
                        builder.append("=?");
                        break;
                    }
                case -300:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("discussion");
                        builder.append("=?");
                        break;
                    }
                case -290:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Counselor");
                        builder.append("=?");
                        break;
                    }
                case -280:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Gems");
                        builder.append("=?");
                        break;
                    }
                case -270:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Treasures");
                        builder.append("=?");
                        break;
                    }
                case -260:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("ChairmanLAMM");
                        builder.append("=?");
                        break;
                    }
                case -250:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Prayers");
                        builder.append("=?");
                        break;
                    }
                // There is no break here: the Favorite condition falls through into case 0 and
                // also takes its sex/reader condition.
                case -10:
                    {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("Favorite");
                        builder.append("=?");
                    }
                case 0:
                    {
                        // This form binds two values (sex, then the minimum status). The form
                        // below binds four (sex, sex, ReaderBS, ReaderW). The caller's argument
                        // list must follow whichever form is built.
                        if (options.enabled && !options.includeReaderW && !options.includeReaderBS) {
                            builder.append(" AND (");
                            builder.append("students");
                            builder.append(".");
                            builder.append("SexMF");
                            builder.append("=? ");
                            builder.append(" OR ");
                            builder.append("students");
                            builder.append(".");
                            builder.append("Status");
                            builder.append(">=? ");
                            builder.append(")");
                            break sexFilter;
                        }
                        builder.append(" AND (");
                        builder.append("students");
                        builder.append(".");
                        builder.append("SexMF");
                        builder.append("=? ");
                        builder.append(" OR (");
                        builder.append("students");
                        builder.append(".");
                        builder.append("SexMF");
                        builder.append("=? ");
                        builder.append(" AND (");
                        builder.append("students");
                        builder.append(".");
                        builder.append("ReaderBS");
                        builder.append("=? ");
                        builder.append(" OR ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("ReaderW");
                        builder.append("=?");
                        builder.append(")))");
                        break sexFilter;
                    }
                default:
                    if (StudentListActivity.isTaskFilter(filter)) {
                        builder.append(" AND ");
                        builder.append("students");
                        builder.append(".");
                        builder.append("_id");
                        builder.append(" IN (Select ");
                        builder.append("idParticipant");
                        builder.append(" FROM ");
                        builder.append("tasks_congregation");
                        builder.append(BaseDatabase.innerJoin("tasks_congregation", "tasks_participants", "_id", "idTask"));
                        builder.append(BaseDatabase.innerJoin("tasks_participants", "students", "idParticipant", "_id"));
                        builder.append(" WHERE ");
                        builder.append("idTask");
                        builder.append("=?");
                        builder.append(elderTaskClause());
                        builder.append(")");
                        break sexFilter;
                    }
                    // Filters with no case of their own, and that are not task filters, also end
                    // up with the trailing SexMF=? condition.
                    break;
            }
            builder.append(" AND ");
            builder.append("students");
            builder.append(".");
            builder.append("SexMF");
            builder.append("=? ");
        }
        return appendStudentFilter(group, builder);
    }

    // Walks the remaining cursor rows (date in columns 1-3, type in column 4) to decide whether the date is still free.
    private static boolean isWeekFree(DateUtils.CivilDate date, Cursor cursor, int type) {
        // The cursor must hold rows in ascending date order and is read from its current row, not
        // from the start. It is left on the row that settled the answer, so repeated calls with
        // rising dates can share one cursor. A cursor still before its first row is not read at
        // all and gives true.
        boolean beforeFirst = cursor.isBeforeFirst();
        boolean result = true;
        if (!beforeFirst && !cursor.isAfterLast()) {
            do {
                DateUtils.CivilDate rowDate = new DateUtils.CivilDate(cursor, 1, 2, 3);
                if (rowDate.isSameDay(date)) {
                    // A row on the same day blocks the date. The one exception is a row of type 1
                    // when the requested type is 2, which leaves the date free.
                    return cursor.getInt(4) != 1 || type != 2 ? false : result;
                }
                // Because rows are sorted, the first row past the date ends the search with
                // nothing found.
                if (rowDate.isAfter(date)) {
                    return true;
                }
                int rowType = cursor.getInt(4);
                if (rowType != 1) {
                    // Types 4 and 5 block the date only when the row's week start equals the date
                    // itself and that date is a Friday, Saturday or Sunday. Other row types never
                    // block a date that lies after them.
                    if (rowType == 4 || rowType == 5) {
                        rowDate.moveToWeekStart();
                        if (rowDate.isSameDay(DateUtils.copyOf(date)) && (date.isWeekday(DateUtils.CivilDate.Weekday.friday)
                                || date.isWeekday(DateUtils.CivilDate.Weekday.saturday)
                                || date.isWeekday(DateUtils.CivilDate.Weekday.sunday))) {
                            return false;
                        }
                    }
                } else {
                    // A type 1 row covers its whole week: its date is pushed forward to that
                    // week's Sunday. Any requested date up to that Sunday then gets the same
                    // answer as a same-day match.
                    rowDate.moveToWeekday(DateUtils.CivilDate.Weekday.sunday);
                    if (rowDate.isSameOrAfter(date)) {
                        return cursor.getInt(4) != 1 || type != 2 ? false : result;
                    }
                }
            } while (cursor.moveToNext());
        }
        return true;
    }

    /**
     * Each value must appear in the same order as the ? placeholders in the matching WHERE text. A
     * missing or extra value shifts every later binding. Search arguments are added last by
     * withFilterArgs.
     */
    private String[] buildStudentArgs(String search, CommonHelper.GroupItem group, int mode, Bundle bundle) {
        List args = new ArrayList<>();
        switch (mode) {
            case -2000:
                {
                    String otherId;
                    if (bundle.getBoolean("AssignmentAssistant")) {
                        args.add("1");
                        if (bundle.containsKey("idStudent")) {
                            otherId = String.valueOf(bundle.getLong("idStudent"));
                            args.add(otherId);
                        } else {
                            otherId = null;
                        }
                    } else {
                        if (bundle.containsKey("Assignment")) {
                            int assignment = bundle.getInt("Assignment");
                            // These assignment codes bind one extra "1" ahead of the assistant id.
                            // Other codes add nothing here.
                            if (assignment == 5 || assignment == 10 || assignment == 20 || assignment == 30 || assignment == 40
                                    || assignment == 50 || assignment == 60 || assignment == 70 || assignment == 65 || assignment == 66) {
                                args.add("1");
                            }
                        }
                        if (bundle.containsKey("idAssistant")) {
                            otherId = String.valueOf(bundle.getLong("idAssistant"));
                            args.add(otherId);
                        } else {
                            otherId = null;
                        }
                    }
                    if (bundle.containsKey("SexMF")) {
                        args.add(String.valueOf(bundle.getInt("SexMF")));
                        // Assignment 20 binds the other participant's id twice after the sex
                        // value. That id is null when the bundle holds neither idStudent nor
                        // idAssistant.
                        if (bundle.getInt("Assignment") == 20) {
                            args.add(otherId);
                            args.add(otherId);
                        }
                    }
                    args.add("0");
                    String[] dateArgs = BaseDatabase.dateArgs(DateUtils.copyOf(filterFromBundle(bundle)));
                    // When an _id is in the bundle it is bound right after the date arguments,
                    // ahead of the week arguments.
                    addArgs(args, bundle.containsKey("_id") ? BaseDatabase.appendArg(dateArgs, String.valueOf(bundle.getLong("_id"))) : dateArgs);
                    addWeekArgs(args, filterFromBundle(bundle));
                    break;
                }
            case -150:
                {
                    args.add("100");
                    break;
                }
            case -140:
                {
                    args.add("100");
                    break;
                }
            case -130:
                {
                    args.add("0");
                    args.add("100");
                    break;
                }
            case -120:
                {
                    args.add("0");
                    break;
                }
            case -110:
                {
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("1");
                    break;
                }
            case -100:
            case -90:
            case -85:
            case -80:
            case -70:
            case -60:
            case -50:
                {
                    args.add("1");
                    break;
                }
            case -40:
                {
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    args.add("0");
                    break;
                }
            case -30:
                {
                    args.add("0");
                    break;
                }
            case -20:
                {
                    args.add("1");
                    break;
                }
            case -10:
                {
                    args.add("1");
                    break;
                }
            default:
                break;
        }
        // Group arguments: "1" for the unassigned group. Otherwise "0", followed by "1" for group
        // id 5 or by the group's id, unless the group is "all".
        if (group != null) {
            if (group.isUnassigned()) {
                args.add("1");
            } else {
                args.add("0");
                if (group.id == 5L) {
                    args.add("1");
                } else if (!group.isAll()) {
                    args.add(String.valueOf(group.id));
                }
            }
        }
        return withFilterArgs(search, BaseDatabase.toArray(args));
    }

    private String buildLocationWhere(CommonHelper.GroupItem group, String search) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterByColumn("locations", search, "Name"));
        if (group != null) {
            group.appendGroupFilter(builder, "locations");
        }
        return normalizeWhere(builder.toString());
    }

    // Moves the start and end dates of a period according to the chosen period type.
    public static void applyPeriod(DateUtils.CivilDate start, DateUtils.CivilDate end, int period) {
        // Period 1 ends at the end of the month. 2 spans three whole months, for example start 15
        // Aug becomes 1 Jun and end becomes 31 Aug. 3 spans six months (15 Aug gives 1 Mar). 4
        // ends at the end of the year. 6 adds six days to the end. 8 starts on the 1st of the
        // previous month. Any other value leaves both dates unchanged.
        if (period != 1) {
            if (period != 2) {
                if (period != 3) {
                    if (period != 4) {
                        if (period != 6) {
                            if (period == 8) {
                                start.addMonths(-1);
                                start.day = 1;
                                end.moveToMonthEnd();
                            }
                        } else {
                            end.addDays(6);
                        }
                    } else {
                        end.moveToYearEnd();
                    }
                } else {
                    start.addMonths(-5);
                    // The day is set after the month shift, so the start is the 1st whatever
                    // addMonths does with a late day such as the 31st.
                    start.day = 1;
                    end.moveToMonthEnd();
                }
            } else {
                start.addMonths(-2);
                start.day = 1;
                end.moveToMonthEnd();
            }
        } else {
            end.moveToMonthEnd();
        }
    }

    private StringBuilder studentSearch(String search) {
        return searchFilterBuilder("students", search, false);
    }

    private Cursor queryPublicTalksBy(String column, String value) {
        // The column name is written into the SQL text as given, while only the value is bound as
        // a parameter.
        return rawQuery(new StringBuilder().append(" SELECT ").append(publicTalksQuery()).append(", ").append("publictalks_subjects")
                .append(".").append("Name").append(" AS ").append("Subject").append(" FROM ").append("publictalks")
                .append(BaseDatabase.leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id")).append(" WHERE ")
                .append("publictalks").append(".").append(column).append("=?").toString(), new String[]{value});
    }

    private List buildPublisherArgs() {
        // Thirteen fixed values. Their order must match the placeholders of the query they are
        // bound to.
        List args = new ArrayList<>();
        args.add("1");
        args.add(String.valueOf(4));
        args.add("1");
        args.add(String.valueOf(3));
        args.add("1");
        args.add(String.valueOf(2));
        args.add("1");
        args.add("1");
        args.add(String.valueOf(1));
        args.add("1");
        args.add("1");
        args.add(String.valueOf(2));
        args.add("0");
        return args;
    }

    private static StringBuilder weekendMeetingClause(boolean weekend) {
        return new StringBuilder("WeekendMeeting").append(" =? ");
    }

    private static void applySelection(DateUtils.CivilDate start, DateUtils.CivilDate end, DateUtils.PeriodChoice choice) {
        int type = choice.type;
        // For 101 and 102 only the end is moved, to the chosen date. The start keeps its value.
        if (type != 101 && type != 102) {
            applyPeriod(start, end, type);
        } else {
            DateUtils.CivilDate chosen = choice.date;
            end.year = chosen.year;
            end.month = chosen.month;
            end.day = chosen.day;
        }
    }

    private StringBuilder combinedStudentSearch(String first, String second) {
        return studentSearch(CommonHelper.combineFilter(context, first, second));
    }

    // Joined rows repeat per group and conductor; rows with the same id are merged into one MeetingRow.
    private Cursor loadMeetingRows(String sql, List args, boolean plainNames) {
        List rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = queryList(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int locationIdColumn = cursor.getColumnIndex("idLocation");
                int locationNameColumn = cursor.getColumnIndex("LocationName");
                int groupIdColumn = cursor.getColumnIndex("idGroup");
                int groupDescColumn = cursor.getColumnIndex("GroupDesc");
                int disabledColumn = cursor.getColumnIndex("Disabled");
                int dayOfWeekColumn = cursor.getColumnIndex("DayOfWeek");
                int optionColumn = cursor.getColumnIndex("Option");
                int hourStartColumn = cursor.getColumnIndex("HourStart");
                int hourEndColumn = cursor.getColumnIndex("HourEnd");
                int shiftsColumn = cursor.getColumnIndex("shifts");
                int publishersColumn = cursor.getColumnIndex("publishers");
                int transportColumn = cursor.getColumnIndex("Transport");
                int pioneerColumn = cursor.getColumnIndex("Pioneer");
                int elderColumn = cursor.getColumnIndex("Elder");
                int servantColumn = cursor.getColumnIndex("Servant");
                int baptizedBrotherColumn = cursor.getColumnIndex("BaptizedBrother");
                int dayIniColumn = cursor.getColumnIndex(dayIni);
                int monthIniColumn = cursor.getColumnIndex(monthIni);
                int yearIniColumn = cursor.getColumnIndex(yearIni);
                int dayEndColumn = cursor.getColumnIndex(DAY_END);
                int monthEndColumn = cursor.getColumnIndex(monthEnd);
                int yearEndColumn = cursor.getColumnIndex(YEAR_END);
                int notesColumn = cursor.getColumnIndex("Notes");
                int groupListIdsColumn = cursor.getColumnIndex("GroupListIds");
                int groupListNamesColumn = cursor.getColumnIndex("GroupListNames");
                int conductorIdColumn = cursor.getColumnIndex("idConductor");
                int conductorNameColumn = cursor.getColumnIndex("ConductorName");
                int conductorFavoriteColumn = cursor.getColumnIndex("ConductorFavorite");
                List groupIds = new ArrayList<>();
                List conductorIds = new ArrayList<>();
                MeetingRow row = new MeetingRow();
                // -1 matches no real id, so the first cursor row always starts a new row. This
                // placeholder is never added to the list.
                row.id = -1L;
                do {
                    // Rows with id 0 are never merged: each becomes its own MeetingRow carrying
                    // only location and group fields. Its label strings stay unset.
                    if (cursor.getLong(idColumn) == 0L) {
                        trimLabels(row);
                        row = new MeetingRow();
                        rows.add(row);
                        row.id = cursor.getLong(idColumn);
                        row.locationId = cursor.getLong(locationIdColumn);
                        row.groupId = cursor.getInt(groupIdColumn);
                        row.groupDesc = cursor.getString(groupDescColumn);
                    } else {
                        // Merging relies on rows with the same _id being adjacent. A repeated id
                        // after a different one starts a second MeetingRow.
                        if (row.id != cursor.getLong(idColumn)) {
                            trimLabels(row);
                            row = new MeetingRow();
                            rows.add(row);
                            row.id = cursor.getLong(idColumn);
                            row.locationId = cursor.getLong(locationIdColumn);
                            row.locationName = cursor.getString(locationNameColumn);
                            row.groupId = cursor.getInt(groupIdColumn);
                            row.groupDesc = cursor.getString(groupDescColumn);
                            row.disabled = cursor.getInt(disabledColumn);
                            row.dayOfWeek = cursor.getInt(dayOfWeekColumn);
                            row.option = cursor.getInt(optionColumn);
                            row.hourStart = cursor.getString(hourStartColumn);
                            row.hourEnd = cursor.getString(hourEndColumn);
                            row.shifts = cursor.getInt(shiftsColumn);
                            row.publishers = cursor.getInt(publishersColumn);
                            row.transport = cursor.getInt(transportColumn);
                            row.pioneer = cursor.getInt(pioneerColumn);
                            row.elder = cursor.getInt(elderColumn);
                            row.servant = cursor.getInt(servantColumn);
                            row.baptizedBrother = cursor.getInt(baptizedBrotherColumn);
                            row.dayIni = cursor.getInt(dayIniColumn);
                            row.monthIni = cursor.getInt(monthIniColumn);
                            row.yearIni = cursor.getInt(yearIniColumn);
                            row.dayEnd = cursor.getInt(dayEndColumn);
                            row.monthEnd = cursor.getInt(monthEndColumn);
                            row.yearEnd = cursor.getInt(yearEndColumn);
                            row.notes = cursor.getString(notesColumn);
                            row.groupListIds = "";
                            row.groupListNames = "";
                            row.conductorIds = "";
                            row.conductorNames = "";
                            groupIds.clear();
                            conductorIds.clear();
                        }
                        // The join yields one row per group × conductor pair, so each group and
                        // conductor repeats. These id lists keep each one only once per meeting,
                        // and they are cleared whenever a new meeting starts. Every appended entry
                        // is prefixed with a separator, for example ",3,7" and "; A; B".
                        if (!cursor.isNull(groupListIdsColumn) && !groupIds.contains(cursor.getLong(groupListIdsColumn))) {
                            groupIds.add(Long.valueOf(cursor.getLong(groupListIdsColumn)));
                            row.groupListIds = row.groupListIds.concat(",").concat(String.valueOf(cursor.getLong(groupListIdsColumn)));
                            row.groupListNames = row.groupListNames.concat("; ").concat(cursor.getString(groupListNamesColumn));
                        }
                        if (!cursor.isNull(conductorIdColumn) && !conductorIds.contains(cursor.getLong(conductorIdColumn))) {
                            conductorIds.add(Long.valueOf(cursor.getLong(conductorIdColumn)));
                            row.conductorIds = row.conductorIds.concat(",").concat(String.valueOf(cursor.getLong(conductorIdColumn)));
                            row.conductorNames = row.conductorNames.concat("; ").concat(cursor.getString(conductorNameColumn));
                            // markFavorite is applied to the whole accumulated names string, right
                            // after a favourite conductor's name is appended.
                            if (!plainNames && cursor.getInt(conductorFavoriteColumn) == 1) {
                                row.conductorNames = StudentHelper.markFavorite(row.conductorNames, context);
                            }
                        }
                    }
                } while (cursor.moveToNext());
                // The last row never meets a changed id inside the loop, so it is finished here.
                trimLabels(row);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new MeetingScheduleCursor2(rows);
    }

    private String buildPublicTalksWhere(CommonHelper.GroupItem group, String search, boolean skipWhenAll) {
        StringBuilder builder = new StringBuilder();
        builder.append(filterByColumns("publictalks", search, "Number", "Title"));
        // With skipWhenAll set, the "all" group adds no group filter.
        if (group != null && (!skipWhenAll || !group.isAll())) {
            group.appendGroupFilter(builder, "publictalks");
        }
        return normalizeWhere(builder.toString());
    }
}
