package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import java.util.ArrayList;
import java.util.List;
import utils.ErrorReporter;
import utils.StringUtils;

public class ScheduleDatabase extends BaseDatabase {

    /**
     * Column names for date parts. The "Week" forms match CivilDate.putValuesSuffixed(..., "Week")
     * and the specialweeks join.
     */
    public static final String yearBirth = "Year" + "Birth";
    public static final String yearBapt = "Year" + "Bapt";
    public static final String yearWeek = "Year" + "Week";
    public static final String dayWeek = "Day" + "Week";
    public static final String monthWeek = "Month" + "Week";
    public static final String yearLast = "Year" + "Last";
    public static final String yearPrev = "Year" + "Prev";
    public static final String yearNext = "Year" + "Next";
    public static final String dayIni = "Day" + "Ini";
    public static final String monthIni = "Month" + "Ini";
    public static final String yearIni = "Year" + "Ini";
    public static final String DAY_END = "Day" + "End";
    public static final String monthEnd = "Month" + "End";
    public static final String YEAR_END = "Year" + "End";
    public static final String dayOfWeekLast = "DayOfWeek" + "Last";
    public static final String dayOfWeekPrev = "DayOfWeek" + "Prev";
    public static final String dayOfWeekNext = "DayOfWeek" + "Next";

    public ScheduleDatabase(Context context, boolean writable) {
        super(context, writable);
    }

    /**
     * getAsInteger yields null for a missing key, and the unboxing then throws
     * NullPointerException. WeekType, Year, Month and Day must be present.
     */
    private boolean isRestrictedWeek(ContentValues rowData) {
        int weekType = rowData.getAsInteger("WeekType");
        DateUtils.CivilDate weekDate = new DateUtils.CivilDate(rowData.getAsInteger("Year"), rowData.getAsInteger("Month"), rowData.getAsInteger("Day"));
        return isWeekTypeRestricted(weekType, weekDate);
    }

    public static boolean isWeekTypeSupported(int weekType, DateUtils.CivilDate weekDate) {
        return weekType == 1 || weekType == 5 || weekType == 6 || !isAssignmentAllowed(weekType, weekDate);
    }

    /**
     * Type 1 is always allowed even though isWeekTypeRestricted reports it as restricted.
     */
    public static boolean isWeekTypeAllowed(int weekType, DateUtils.CivilDate weekDate) {
        return weekType == 1 || !isWeekTypeRestricted(weekType, weekDate);
    }

    /**
     * Type 2 is restricted only off midweek days. Types 3 and 4 are never restricted. Every other
     * type, including 1, is restricted.
     */
    public static boolean isWeekTypeRestricted(int weekType, DateUtils.CivilDate weekDate) {
        return weekType == 2 ? !isMidweekDay(weekDate) : (weekType != 3 && weekType != 4);
    }

    /**
     * Marks the row as a special-event placeholder: WeekType 3 is stored as Assignment -3.
     * WeekType is removed before the insert. The caller's ContentValues is modified.
     */
    private void linkSpecialEvent(ContentValues rowData, long specialEventId) {
        rowData.put("idSpecialEvent", specialEventId);
        rowData.put("Assignment", -rowData.getAsInteger("WeekType"));
        rowData.remove("WeekType");
        insertRow("assignments", rowData);
    }

    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;

        ScheduleRow(Context context, Cursor cursor, int idColumn, int nameColumn, int favoriteColumn, int coordinatorColumn, int contactColumn, int statusColumn, int includeTimeColumn, boolean schedulePublisher) {
            // Starts with id -1, empty name and code 0. The include-time branch keeps the id at
            // -1.
            super(-1L, "", 0);

            status = cursor.getInt(statusColumn);
            if (cursor.getInt(includeTimeColumn) == 1) {
                name = context.getString(2131755827);
            } else {
                id = cursor.getLong(idColumn);
                name = cursor.getString(nameColumn);

                name2 = cursor.getString(coordinatorColumn);
                // An empty coordinator is replaced by a formatted default note only for statuses
                // that need one.
                if (StringUtils.isEmpty(name2) && PersonUtils.needsDefaultNote(status)) {
                    name2 = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
                }

                // code 1 marks a row whose favorite or contact flag is 1.
                if (cursor.getInt(favoriteColumn) == 1 || cursor.getInt(contactColumn) == 1)
                    code = 1;
            }

            if (schedulePublisher) {
                description = PersonUtils.formatStatus(context, cursor, statusColumn, "");
            } else {
                description = PersonUtils.describeStatus(context, cursor, statusColumn);
            }
        }

        /**
         * True when name2 is empty as StringUtils.isEmpty defines it.
         */
        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
    }

    /**
     * The Week default sorts first, then Hall, GroupSort, Number, AssignmentNumber, _id and
     * StudyPoint in call order.
     */
    private static OrderBuilder assignmentsSelection(boolean state) {
        OrderBuilder builder = new OrderBuilder("assignments", state);
        builder.addDefault("Week");

        builder.orderBy("Hall", true);
        builder.orderByPrefixed(null, "GroupSort", true);
        builder.orderBy("Number", true);
        builder.orderByPrefixed("", "AssignmentNumber", true);

        builder.orderBy("_id", true);
        builder.orderBy("StudyPoint", true);
        return builder;
    }

    private void updateShortcut(long cardUserId, ContentValues rowData, boolean updateBadge) {
        // App shortcuts need API 25. Only favorites get a shortcut, and this method never removes
        // one. Favorite must be present in rowData, or unboxing throws.
        if (Build.VERSION.SDK_INT >= 25 && cardUserId != -1) {
            String firstName = rowData.getAsString("FirstName");
            String lastName = rowData.getAsString("LastName");
            int isFavorite = rowData.getAsInteger("Favorite");
            if (isFavorite == 1)
                addShortcut(cardUserId, CommonHelper.formatName(context, firstName, lastName), rowData.getAsString("thumbnailUri"), updateBadge);
        }
    }

    private void addShortcut(long id, String name, String photoUri, boolean updateBadge) {
        // ShortcutInfo exists only from API 25, so it is touched only behind this check.
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutInfo shortcutInfo = buildShortcut(context, id, name, photoUri, updateBadge);
            pushShortcut(shortcutInfo);
        }
    }

    /**
     * Rewrites every attendants_assignments row: the stored date becomes the week key, and
     * Year/Month/Day become that week's midweek meeting day, or Monday when none is found. An
     * exception ends the loop after reporting, and rows already updated stay changed.
     */
    private void updateAttendantsAssignmentWeeks(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            SelectBuilder columnsBuilder = new SelectBuilder("attendants_assignments");
            columnsBuilder.addColumn("_id");
            columnsBuilder.addDateColumns();
            cursor = db.query("attendants_assignments", columnsBuilder.toColumnArray(), "", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int yearColumn = cursor.getColumnIndex("Year");
                int monthColumn = cursor.getColumnIndex("Month");
                int dayColumn = cursor.getColumnIndex("Day");
                do {
                    ContentValues rowData = new ContentValues();

                    DateUtils.CivilDate weekDate = new DateUtils.CivilDate(cursor, yearColumn, monthColumn, dayColumn);
                    // The original date goes into YearWeek/MonthWeek/DayWeek before the date is
                    // moved. Swapping these two steps would store the meeting day in both column
                    // sets.
                    weekDate.putValuesSuffixed(rowData, "Week");
                    weekDate.moveToWeekday(queryDayOfWeek(db, weekDate, false));
                    weekDate.putValues(rowData);

                    long id = cursor.getLong(idColumn);
                    BaseDatabase.updateById(db, "attendants_assignments", rowData, id);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Without a meeting row, falls back to Saturday when searching the weekend and to Monday
     * otherwise. The cursor is always closed.
     */
    private DateUtils.CivilDate.DayOfWeek queryDayOfWeek(SQLiteDatabase db, DateUtils.CivilDate weekDate, boolean searchWeekend) {
        DateUtils.CivilDate.DayOfWeek dayOfWeek;
        Cursor midweekMeeting = null;
        try {
            midweekMeeting = queryMeetingTimesForWeek(db, weekDate, searchWeekend);
            // isFirst does not move the cursor, so only a cursor already on its first row counts.
            // Otherwise the weekend flag picks the fallback day.
            if (midweekMeeting != null && midweekMeeting.isFirst()) {
                dayOfWeek = DateUtils.CivilDate.weekdayOf(midweekMeeting.getInt(midweekMeeting.getColumnIndex("DayOfWeek")));
            } else if (searchWeekend) {
                dayOfWeek = DateUtils.CivilDate.DayOfWeek.saturday;
            } else {
                dayOfWeek = DateUtils.CivilDate.DayOfWeek.monday;
            }
        } finally {
            if (midweekMeeting != null)
                midweekMeeting.close();
        }
        return dayOfWeek;
    }

    /**
     * Types 2 and above are non-regular; 1 and below are regular.
     */
    public static boolean isNonRegularWeekType(int weekType) {
        return weekType >= 2;
    }

    private static OrderBuilder publicTalksAssignmentsSelection(boolean state) {
        OrderBuilder builder = new OrderBuilder("publictalks_assignments", state);
        builder.orderByDate();
        return builder;
    }

    private String getDefaultStudentName() {
        return studentNameSql(context);
    }

    public static String getStudentName(Context context) {
        return studentNameSql(context);
    }

    public static String studentNameSql(Context context) {
        return BaseDatabase.nameExpression(context, "students");
    }

    /**
     * Returns favorite students only. A null limit returns all of them. Participants holds some
     * idParticipant from tasks_participants, or NULL when the student has none.
     */
    private static Cursor queryFavoriteStudents(Context context, SQLiteDatabase db, String limit, boolean withParticipants) {
        SelectBuilder columnsBuilder = new SelectBuilder("students");
        columnsBuilder.addColumn("_id");
        columnsBuilder.addQualifiedAlias(null, studentNameSql(context), "FullName");
        columnsBuilder.addColumn("thumbnailUri");
        columnsBuilder.addColumn("Approved");
        columnsBuilder.addColumn("idCongregation");
        columnsBuilder.addColumn("Status");
        if (withParticipants) {
            columnsBuilder.addAlias("(Select idParticipant From tasks_participants Where idParticipant=students._id Limit 1)",
                    "Participants");
        }

        OrderBuilder orderBuilder = new OrderBuilder("students", true);
        orderBuilder.orderFirstBy("idCongregation");
        orderBuilder.setByLastName(false);
        orderBuilder.setDescending(false);

        StringBuilder whereClauseBuilder = new StringBuilder().append("Favorite").append("=?");
        List<String> bindValues = new ArrayList<>();
        bindValues.add(CommonHelper.booleanToString(Boolean.TRUE));

        return db.query("students", columnsBuilder.toColumnArray(), whereClauseBuilder.toString(), BaseDatabase.toStringArray(bindValues), null, null, orderBuilder.toString(), limit);
    }

    /**
     * Congregation 0 means no congregation and is matched with Is Null without a bind value, so
     * the placeholder count stays equal to bindValues. No connector is added before the condition.
     */
    private void appendCongregationClause(StringBuilder whereClauseBuilder, List<String> bindValues, long congregationId) {
        if (congregationId != 0) {
            whereClauseBuilder.append("idCongregation").append("=?");
        } else {
            whereClauseBuilder.append("idCongregation").append(" Is Null ");
        }

        if (congregationId != 0)
            bindValues.add(String.valueOf(congregationId));
    }

    // Keeps students available on the given day and hour: scheduled within the hours, without any schedule,
    // and never excluded by a matching schedule.
    private void appendAvailabilityFilter(StringBuilder whereClauseBuilder) {
        // Bind order follows the text: availability, DayOfWeek, hour, hour, then availability,
        // then availability, DayOfWeek, hour, hour. Any placeholders from the start and end date
        // conditions sit between them. Both hour tests are strict: with HourStart 9 and HourEnd
        // 12, hour 10 matches and hour 9 does not.
        String yearIniColumn = yearIni;
        String yearEndColumn = YEAR_END;

        whereClauseBuilder.append(" AND (").append("students").append(".").append("_id")
                .append(" IN (Select ").append("idPublisher").append(" From ").append("publishers_schedules")
                .append(BaseDatabase.leftJoin("publishers_schedules", "publishers_schedules_hours", "_id", "idSchedule"))
                .append(" Where (").append(BaseDatabase.startDateCondition("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.endDateCondition("publishers_schedules", "End"))
                .append("        Or ").append(yearEndColumn).append(" Is Null)")
                .append("   And ").append("publishers_schedules").append(".").append("availability").append("=?")
                .append("   And ").append("publishers_schedules_hours").append(".").append("DayOfWeek").append("=?")
                .append("   And (").append("publishers_schedules_hours").append(".").append("HourStart").append(" Is Null ")
                .append("   Or ").append("publishers_schedules_hours").append(".").append("HourStart").append("<?) ")
                .append("   And (").append("publishers_schedules_hours").append(".").append("HourEnd").append(" Is Null ")
                .append("   Or ").append("publishers_schedules_hours").append(".").append("HourEnd").append(">?)")
                .append(")");

        whereClauseBuilder.append(" OR ").append("students").append(".").append("_id")
                .append(" NOT IN (Select ").append("idPublisher").append(" From ").append("publishers_schedules")
                .append(" Where (").append(BaseDatabase.startDateCondition("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.endDateCondition("publishers_schedules", "End"))
                .append("        Or ").append(yearEndColumn).append(" Is Null)")
                .append("   And ").append("publishers_schedules").append(".").append("availability").append("=?")
                .append("))");

        whereClauseBuilder.append(" AND ").append("students").append(".").append("_id")
                .append(" NOT IN (Select ").append("idPublisher").append(" From ").append("publishers_schedules")
                .append(BaseDatabase.leftJoin("publishers_schedules", "publishers_schedules_hours", "_id", "idSchedule"))
                .append(" Where (").append(BaseDatabase.startDateCondition("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.endDateCondition("publishers_schedules", "End"))
                .append("        Or ").append(yearEndColumn).append(" Is Null)")
                .append("   And ").append("publishers_schedules").append(".").append("availability").append("=?")
                .append("   And ").append("publishers_schedules_hours").append(".").append("DayOfWeek").append("=?")
                .append("   And (").append("publishers_schedules_hours").append(".").append("HourStart").append(" Is Null ")
                .append("   Or ").append("publishers_schedules_hours").append(".").append("HourStart").append("<?) ")
                .append("   And (").append("publishers_schedules_hours").append(".").append("HourEnd").append(" Is Null ")
                .append("   Or ").append("publishers_schedules_hours").append(".").append("HourEnd").append(">?)")
                .append(")");
    }

    /**
     * Left joins keep invitations that have no dates or no student, and there is one row per
     * invitations_dates row. selection must be a non-empty condition. Rows are sorted by
     * invitation date, then Hour, then week date.
     */
    private Cursor queryInvitations(String selection, String[] args) {
        SelectBuilder columnsBuilder = new SelectBuilder("invitations");
        columnsBuilder.addColumn("_id");
        columnsBuilder.addDateColumns();
        columnsBuilder.addColumn("Hour");
        columnsBuilder.addAlias(getDefaultStudentName(), "StudentName");
        columnsBuilder.addPrefixedDateColumns("invitations_dates", "Week");

        String sql = " SELECT " + columnsBuilder + " FROM " + "invitations" +
                BaseDatabase.leftJoin("invitations", "invitations_dates", "_id", "idInvitation") +
                BaseDatabase.leftJoin("invitations", "students", "idStudent", "_id") +
                " WHERE " + selection + " ORDER BY " + dateOrderColumns("invitations", "", true) +
                "," + "invitations" + "." + "Hour" +
                "," + dateOrderColumns("invitations_dates", "Week", true);

        return executeQuery(sql, args);
    }

    /**
     * Values for a congregation row, read from the dialog's favorite box and coordinator and
     * contact fields.
     */
    private ContentValues buildCongregationValues(String name, View view) {
        CheckBox favoriteBox = (CheckBox) view.findViewById(2131296427);
        EditText coordinatorText = (EditText) view.findViewById(2131296801);
        EditText contactText = (EditText) view.findViewById(2131296800);

        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Favorite", CommonHelper.checkedValue(favoriteBox));
        values.put("Coordinator", coordinatorText.getText().toString());
        values.put("Contact", contactText.getText().toString());
        return values;
    }

    /**
     * Builds "(assignments.Assignment=? OR assignments.Assignment=?) " followed by the week
     * clause, so the week clause must begin with its own connector. For ids [3, 7] the binds are
     * "3", "7" and then the week arguments. delete(0, 4) removes the leading " OR ", so the
     * builder must be empty on entry.
     */
    private void appendWeekFilter(DateUtils.CivilDate weekOfSelectedDate, int weekType, List<Integer> assignmentIds, StringBuilder whereClauseBuilder, List<String> bindValues) {
        for (int assignment : assignmentIds) {
            whereClauseBuilder.append(" OR ").append("assignments").append(".").append("Assignment").append("=?");
            bindValues.add(String.valueOf(assignment));
        }

        String weekClause = weekCondition("assignments", "Week", weekOfSelectedDate, weekType);

        if (whereClauseBuilder.length() > 0) {
            // replaces the leading " OR " with an opening parenthesis
            whereClauseBuilder.delete(0, 4).insert(0, "(");
            whereClauseBuilder.append(") ").append(weekClause);
        } else
            whereClauseBuilder.append(trimCondition(weekClause));

        addArgs(bindValues, weekArgs(weekOfSelectedDate, weekType));
    }

    /**
     * Matches only talks with Disabled 0, so an already disabled talk gets no further notes.
     */
    private void disablePublicTalk(SQLiteDatabase db, String number, String notes) {
        String clause = "Number" + " =? " + "And" + " " + "Disabled" + " =? ";
        String[] args = new String[]{number, "0"};

        String previousNotes = BaseDatabase.queryString(db, "publictalks", "Notes", clause, args);

        ContentValues values = new ContentValues();
        values.put("Notes", StringUtils.appendText(previousNotes, notes));
        values.put("Disabled", 1);

        db.update("publictalks", values, clause, args);
    }

    /**
     * Matches by number alone, whatever the current Disabled value.
     */
    private void enablePublicTalk(SQLiteDatabase db, String number, String notes) {
        String clause = "Number" + " =? ";
        String[] args = new String[]{number};

        String previousNotes = BaseDatabase.queryString(db, "publictalks", "Notes", clause, args);

        ContentValues values = new ContentValues();
        values.put("Notes", StringUtils.appendText(previousNotes, notes));
        values.put("Disabled", 0);

        db.update("publictalks", values, clause, args);
    }

    /**
     * Students are joined under several aliases, one per role. Assignment-level StudentName, Title
     * and congregation win over the talk's and student's values. specialweeks is matched on the
     * assignment's YearWeek/MonthWeek/DayWeek. selection follows WHERE directly and must not be
     * empty.
     */
    private Cursor queryPublicTalkAssignments(String selection, String[] args) {
        String sql = " SELECT " + buildPublicTalksQuery() +
                ", IFNULL(" + "publictalks_assignments" + "." + "StudentName" + ", " + getDefaultStudentName() + ") AS " + "StudentName" +
                ", " + "students" + "." + "Favorite" + " AS " + "StudentFavorite" +
                ", " + "publictalks_assignments" + "." + "idCongregation" + " AS " + "idCongregation" +
                ", IFNULL(" + "congregation_to" + "." + "Name" + ", " + "congregation" + "." + "Name" + ") AS " + "Congregation" +
                ", " + BaseDatabase.nameExpression(context, "symposium") + " AS " + "SymposiumName" +
                ", " + "symposium" + "." + "Favorite" + " AS " + "SymposiumFavorite" +
                ", " + BaseDatabase.nameExpression(context, "chairman") + " AS " + "ChairmanName" +
                ", " + "chairman" + "." + "Favorite" + " AS " + "ChairmanFavorite" +
                ", " + BaseDatabase.nameExpression(context, "reader") + " AS " + "ReaderName" +
                ", " + "reader" + "." + "Favorite" + " AS " + "ReaderFavorite" +
                ", " + BaseDatabase.nameExpression(context, "prayer_C") + " AS " + "PrayerName_C" +
                ", " + "prayer_C" + "." + "Favorite" + " AS " + "PrayerFavorite_C" +
                ", " + "publictalks" + "." + "Number" + " AS " + "Number" +
                ", IFNULL(" + "publictalks_assignments" + "." + "Title" + ", " + "publictalks" + "." + "Title" + ") AS " + "Title" +
                ", " + "specialweeks" + "." + "Year" + " AS " + "Year" + "Special" +
                ", " + "specialweeks" + "." + "Month" + " AS " + "Month" + "Special" +
                ", " + "specialweeks" + "." + "Day" + " AS " + "Day" + "Special" +
                ", " + "specialweeks" + "." + "WeekType" + " AS " + "WeekType" +
                ", " + "specialweeks" + "." + "_id" + " AS " + "idSpecialEvent" +
                " FROM " + "publictalks_assignments" +
                BaseDatabase.leftJoin("publictalks_assignments", "students", "idStudent", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "students", "chairman", "idChairman", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "students", "symposium", "idSymposium", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "students", "reader", "idReader", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "students", "prayer_C", "idPrayerC", "_id") +
                BaseDatabase.leftJoin("students", "congregation", "idCongregation", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "congregation", "congregation_to", "idCongregation", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "publictalks", "idTalk", "_id") +
                BaseDatabase.leftJoinAs("publictalks_assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek) +
                " WHERE " + selection;

        return rawQuery(sql, args);
    }

    /**
     * Recomputes Meeting for every tasks_assignments row from its date. An exception ends the loop
     * after reporting.
     */
    private void updateTasksAssignmentMeetings(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            SelectBuilder columnsBuilder = new SelectBuilder("tasks_assignments");
            columnsBuilder.addColumn("_id");
            columnsBuilder.addDateColumns();
            cursor = db.query("tasks_assignments", columnsBuilder.toColumnArray(), "", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int yearColumn = cursor.getColumnIndex("Year");
                int monthColumn = cursor.getColumnIndex("Month");
                int dayColumn = cursor.getColumnIndex("Day");
                do {
                    ContentValues rowContentValues = new ContentValues();
                    DateUtils.CivilDate stringDate = new DateUtils.CivilDate(cursor, yearColumn, monthColumn, dayColumn);
                    rowContentValues.put("Meeting", getMeetingType(stringDate));
                    long id = cursor.getLong(idColumn);
                    BaseDatabase.updateById(db, "tasks_assignments", rowContentValues, id);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * beginningOfWeek is passed on as the weekend-search flag, which selects the Saturday
     * fallback.
     */
    private DateUtils.CivilDate.DayOfWeek findDayOfWeekInDatabase(DateUtils.CivilDate date, boolean beginningOfWeek) {
        return queryDayOfWeek(database, date, beginningOfWeek);
    }

    // Advances through the cursor rows while their dates are not after the week day reached so far.
    private DateUtils.CivilDate.DayOfWeek findDayOfWeekWhile(DateUtils.CivilDate.DayOfWeek dayOfWeek, DateUtils.CivilDate date, Cursor cursor) {
        // Resumes from the cursor's current row unless it is before the first. Rows are consumed
        // while their date is on or before the chosen day, so later calls continue where this one
        // stopped. Dates therefore need to come in ascending order.
        if (cursor != null && (!cursor.isBeforeFirst() || cursor.moveToFirst())) {
            DateUtils.CivilDate temp = date.copy();
            temp.moveToWeekday(dayOfWeek);
            // The target day is recomputed from each consumed row's DayOfWeek, so the last row not
            // after the target decides the result.
            while (!cursor.isAfterLast() && temp.isAfterOrEqual(new DateUtils.CivilDate(cursor))) {
                dayOfWeek = DateUtils.CivilDate.weekdayOf(cursor.getInt(cursor.getColumnIndex("DayOfWeek")));
                temp = date.copy();
                temp.moveToWeekday(dayOfWeek);
                cursor.moveToNext();
            }
        }
        return dayOfWeek;
    }

    // Takes the week day of each row and moves on while the row's date is after that day in the given week.
    private DateUtils.CivilDate.DayOfWeek findDayOfWeekDoWhile(DateUtils.CivilDate.DayOfWeek dayOfWeek, DateUtils.CivilDate date, Cursor cursor) {
        // An empty or exhausted cursor returns the given day unchanged. The loop stops on the
        // first row not after its own weekday and leaves the cursor on that row, so the next call
        // reads it again.
        if (cursor != null && !cursor.isAfterLast() && (!cursor.isBeforeFirst() || cursor.moveToFirst())) {
            DateUtils.CivilDate temp;
            do {
                dayOfWeek = DateUtils.CivilDate.weekdayOf(cursor.getInt(cursor.getColumnIndex("DayOfWeek")));
                temp = date.copy();
                temp.moveToWeekday(dayOfWeek);
            } while (new DateUtils.CivilDate(cursor).isAfter(temp) && cursor.moveToNext());
        }
        return dayOfWeek;
    }

    private DateUtils.CivilDate.DayOfWeek resolveDayOfWeek(DateUtils.CivilDate.DayOfWeek dayOfWeek, DateUtils.CivilDate date, Cursor cursor, boolean selectFirstAvailable) {
        if (selectFirstAvailable) {
            return findDayOfWeekWhile(dayOfWeek, date, cursor);
        } else {
            return findDayOfWeekDoWhile(dayOfWeek, date, cursor);
        }
    }
}
