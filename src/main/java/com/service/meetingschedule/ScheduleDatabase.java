package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.annotation.NonNull;

import app.db.BaseDatabase;
import app.db.MenuAdapter;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupItem;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.CivilDate.DayOfWeek;
import com.service.common.DateUtils.PeriodSpec;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.placepicker.EditTextPlace;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Schedule queries and row models. Several queries add group header rows with UNION ALL, and those
 * header rows must match the main SELECT column for column.
 * Bind arguments are collected in lists whose order must match the order of the "?" placeholders in
 * the SQL text as it is assembled.
 */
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
    /**
     * The names the lists and exports use for some of the date columns above.
     */
    public static final String colDateBirth = yearBirth, colDateBaptism = yearBapt, colDateLast = yearLast,
            colDatePrev = yearPrev, colDateNext = yearNext, assign_effectiveYear = yearIni, yearEnd = YEAR_END;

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
        insertInto("assignments", rowData);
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
                if (StringUtils.isEmpty(name2) && PersonUtils.hasAssistant(status)) {
                    name2 = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
                }

                // code 1 marks a row whose favorite or contact flag is 1.
                if (cursor.getInt(favoriteColumn) == 1 || cursor.getInt(contactColumn) == 1)
                    code = 1;
            }

            if (schedulePublisher) {
                description = PersonUtils.getAssignmentText(context, cursor, statusColumn, null, "");
            } else {
                description = PersonUtils.getAssignmentName(context, cursor.getInt(statusColumn), null);
            }
        }

        /**
         * True when name2 is empty as StringUtils.isEmpty defines it.
         */
        boolean hasNoName() {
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

        builder.addOrdered("Hall", true);
        builder.addTermWithOrder(null, "GroupSort", true);
        builder.addOrdered("Number", true);
        builder.addTermWithOrder("", "AssignmentNumber", true);

        builder.addOrdered("_id", true);
        builder.addOrdered("StudyPoint", true);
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
            addShortcut(shortcutInfo);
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
            columnsBuilder.addYearMonthDay();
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
        builder.addEmptyDefault();
        return builder;
    }

    private String getDefaultStudentName() {
        return studentNameSql(context);
    }

    public static String getStudentName(Context context) {
        return studentNameSql(context);
    }

    public static String studentNameSql(Context context) {
        return BaseDatabase.fullNameExpr(context, "students");
    }

    /**
     * Returns favorite students only. A null limit returns all of them. Participants holds some
     * idParticipant from tasks_participants, or NULL when the student has none.
     */
    private static Cursor queryFavoriteStudents(Context context, SQLiteDatabase db, String limit, boolean withParticipants) {
        SelectBuilder columnsBuilder = new SelectBuilder("students");
        columnsBuilder.addColumn("_id");
        columnsBuilder.addFrom(null, studentNameSql(context), "FullName");
        columnsBuilder.addColumn("thumbnailUri");
        columnsBuilder.addColumn("Approved");
        columnsBuilder.addColumn("idCongregation");
        columnsBuilder.addColumn("Status");
        if (withParticipants) {
            columnsBuilder.addRaw("(Select idParticipant From tasks_participants Where idParticipant=students._id Limit 1)",
                    "Participants");
        }

        OrderBuilder orderBuilder = new OrderBuilder("students", true);
        orderBuilder.addAscending("idCongregation");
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
    private void appendAvailableStudentsClause(StringBuilder whereClauseBuilder) {
        // Bind order follows the text: availability, DayOfWeek, hour, hour, then availability,
        // then availability, DayOfWeek, hour, hour. Any placeholders from the start and end date
        // conditions sit between them. Both hour tests are strict: with HourStart 9 and HourEnd
        // 12, hour 10 matches and hour 9 does not.
        String yearIniColumn = yearIni;
        String yearEndColumn = YEAR_END;

        whereClauseBuilder.append(" AND (").append("students").append(".").append("_id")
                .append(" IN (Select ").append("idPublisher").append(" From ").append("publishers_schedules")
                .append(BaseDatabase.leftJoinSimple("publishers_schedules", "publishers_schedules_hours", "_id", "idSchedule"))
                .append(" Where (").append(BaseDatabase.dateBeforeOrEqualWithSuffix("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.dateAfterOrEqualWithSuffix("publishers_schedules", "End"))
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
                .append(" Where (").append(BaseDatabase.dateBeforeOrEqualWithSuffix("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.dateAfterOrEqualWithSuffix("publishers_schedules", "End"))
                .append("        Or ").append(yearEndColumn).append(" Is Null)")
                .append("   And ").append("publishers_schedules").append(".").append("availability").append("=?")
                .append("))");

        whereClauseBuilder.append(" AND ").append("students").append(".").append("_id")
                .append(" NOT IN (Select ").append("idPublisher").append(" From ").append("publishers_schedules")
                .append(BaseDatabase.leftJoinSimple("publishers_schedules", "publishers_schedules_hours", "_id", "idSchedule"))
                .append(" Where (").append(BaseDatabase.dateBeforeOrEqualWithSuffix("publishers_schedules", "Ini"))
                .append("        Or ").append(yearIniColumn).append(" Is Null)")
                .append("   And (").append(BaseDatabase.dateAfterOrEqualWithSuffix("publishers_schedules", "End"))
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
        columnsBuilder.addYearMonthDay();
        columnsBuilder.addColumn("Hour");
        columnsBuilder.addRaw(getDefaultStudentName(), "StudentName");
        columnsBuilder.addDatePartsFrom("invitations_dates", "Week");

        String sql = " SELECT " + columnsBuilder + " FROM " + "invitations" +
                BaseDatabase.leftJoinSimple("invitations", "invitations_dates", "_id", "idInvitation") +
                BaseDatabase.leftJoinSimple("invitations", "students", "idStudent", "_id") +
                " WHERE " + selection + " ORDER BY " + dateOrderBy("invitations", "", true) +
                "," + "invitations" + "." + "Hour" +
                "," + dateOrderBy("invitations_dates", "Week", true);

        return rawQuery(sql, args);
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

        String weekClause = periodClauseWithSuffix("assignments", "Week", weekOfSelectedDate, weekType);

        if (whereClauseBuilder.length() > 0) {
            // replaces the leading " OR " with an opening parenthesis
            whereClauseBuilder.delete(0, 4).insert(0, "(");
            whereClauseBuilder.append(") ").append(weekClause);
        } else
            whereClauseBuilder.append(removeLeadingAnd(weekClause));

        addAllArray(bindValues, periodFieldsFor(weekOfSelectedDate, weekType));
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
                ", " + BaseDatabase.fullNameExpr(context, "symposium") + " AS " + "SymposiumName" +
                ", " + "symposium" + "." + "Favorite" + " AS " + "SymposiumFavorite" +
                ", " + BaseDatabase.fullNameExpr(context, "chairman") + " AS " + "ChairmanName" +
                ", " + "chairman" + "." + "Favorite" + " AS " + "ChairmanFavorite" +
                ", " + BaseDatabase.fullNameExpr(context, "reader") + " AS " + "ReaderName" +
                ", " + "reader" + "." + "Favorite" + " AS " + "ReaderFavorite" +
                ", " + BaseDatabase.fullNameExpr(context, "prayer_C") + " AS " + "PrayerName_C" +
                ", " + "prayer_C" + "." + "Favorite" + " AS " + "PrayerFavorite_C" +
                ", " + "publictalks" + "." + "Number" + " AS " + "Number" +
                ", IFNULL(" + "publictalks_assignments" + "." + "Title" + ", " + "publictalks" + "." + "Title" + ") AS " + "Title" +
                ", " + "specialweeks" + "." + "Year" + " AS " + "Year" + "Special" +
                ", " + "specialweeks" + "." + "Month" + " AS " + "Month" + "Special" +
                ", " + "specialweeks" + "." + "Day" + " AS " + "Day" + "Special" +
                ", " + "specialweeks" + "." + "WeekType" + " AS " + "WeekType" +
                ", " + "specialweeks" + "." + "_id" + " AS " + "idSpecialEvent" +
                " FROM " + "publictalks_assignments" +
                BaseDatabase.leftJoinSimple("publictalks_assignments", "students", "idStudent", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "students", "chairman", "idChairman", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "students", "symposium", "idSymposium", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "students", "reader", "idReader", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "students", "prayer_C", "idPrayerC", "_id") +
                BaseDatabase.leftJoinSimple("students", "congregation", "idCongregation", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "congregation", "congregation_to", "idCongregation", "_id") +
                BaseDatabase.leftJoinSimple("publictalks_assignments", "publictalks", "idTalk", "_id") +
                BaseDatabase.leftJoin("publictalks_assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek) +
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
            columnsBuilder.addYearMonthDay();
            cursor = db.query("tasks_assignments", columnsBuilder.toColumnArray(), "", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int yearColumn = cursor.getColumnIndex("Year");
                int monthColumn = cursor.getColumnIndex("Month");
                int dayColumn = cursor.getColumnIndex("Day");
                do {
                    ContentValues rowContentValues = new ContentValues();
                    DateUtils.CivilDate stringDate = new DateUtils.CivilDate(cursor, yearColumn, monthColumn, dayColumn);
                    rowContentValues.put("Meeting", isWeekendDay(stringDate));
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

    /**
     * The left join plus "_id Is Null" keeps only dates with no matching assignment. queryWhere is
     * appended straight after that test, so it must be empty or start with " AND".
     */
    private Cursor queryUnassignedInvitationDates(final String queryWhere, final List whereConditions,
                                  boolean orderDescending) {
        final String tableDates = "invitations_dates";
        final String tableInvites = "publictalks_assignments";
        SelectBuilder q = new SelectBuilder(tableDates);
        q.addCountDistinct("_id", "Invitations");
        q.addDateParts("Week");

        // The dates are matched on the year, month and day column pairs, and grouped on the same
        // three columns so each date gives one row.
        String tableClause = " SELECT " + q +
                " FROM " + tableDates +
                leftJoin(tableDates, tableInvites, null, "Year".concat("Week"),
                        "Year".concat("Week"), "Month".concat("Week"),
                        "Month".concat("Week"), "Day".concat("Week"),
                        "Day".concat("Week")) +
                " WHERE " + tableInvites + "." +
                "_id" + " Is Null " +
                queryWhere +
                " GROUP BY " + tableDates + "." +
                "Year" + "Week" + "," +
                tableDates + "." +
                "Month" + "Week" + "," +
                tableDates + "." +
                "Day" + "Week" +
                " ORDER BY " + dateOrderBy("invitations_dates", "Week", orderDescending);

        return rawQueryList(tableClause, whereConditions);
    }

    /**
     * The argument order must match the placeholders: range end fields, then range start fields,
     * then "0".
     */
    private String[] dateFilterArgs(DateUtils.CivilDate date, int code) {
        List list = new ArrayList();
        DateUtils.PeriodSpec period = new DateUtils.PeriodSpec(date, code);
        addAllArray(list, nameFields(DateUtils.getRangeEnd(period)));
        addAllArray(list, nameFields((DateUtils.getRangeStart(period))));
        list.add("0");
        return toStringArray(list);
    }

    /**
     * Type 2 is allowed only on a midweek date, 3 and 4 never, and every other type always.
     */
    public static boolean isAssignmentAllowed(int type, DateUtils.CivilDate date) {
        if (type != 2)
            return type != 3 && type != 4;
        return isMidweekDay(date);
    }

    /**
     * field and frequency are pasted into the SQL text, so they must be a column name and an SQL
     * value. One row is inserted per student whose field equals 1.
     */
    private static void insertTaskParticipants(SQLiteDatabase db, int taskId, String field, String frequency) {
        db.execSQL(
                "INSERT INTO tasks_participants (idParticipant, idTask, Frequency) " +
                        " SELECT _id," + taskId + "," + frequency +
                        " FROM students" +
                        " WHERE " + field + "=1");
    }

    /**
     * limit picks the date arguments. -600 and -610 add the same fields, and any other value adds
     * none. Group arguments follow: "1" for all groups, otherwise "0" and then either "1" for
     * group 5, the group id, or nothing for a new group.
     */
    private String[] buildWhereArgs(String  whereClause, CommonHelper.GroupItem param, int limit) {
        List list = new ArrayList();
        String[] arr;
        switch (limit) {
            default:
                break;
            case -10:
                list.add("1");
                break;
            case -600:
                list.addAll(Arrays.asList(nameFields(DateUtils.today())));
                break;
            case -605:
                addAllTwice(list, nameFields(DateUtils.today()));
                break;
            case -610:
                list.addAll(Arrays.asList(nameFields(DateUtils.today())));
                break;
        }
        if (param != null) {
            if (param.isAllGroups())
                list.add("1");
            else {
                list.add("0");
                if (param.id == 5L) {
                    list.add("1");
                } else if (!param.isNewGroup())
                    list.add(String.valueOf(param.id));
            }
        }
        arr = toStringArray(list);
        return buildArgs(whereClause, arr);
    }

    public static boolean isTalkType(int type) {
        return type == 3 || type == 4 || type == 5;
    }

    /**
     * The null column count in the header SELECT must equal the columns from
     * absenceProjection(true), or the UNION fails.
     */
    private Cursor queryAbsences(String tableClause, boolean filterCongregation, StringBuilder whereClause2, String[] selectionArgs) {
        StringBuilder b2 = ScheduleDatabase.this.buildGroupDescSelect();
        b2.append(", ");
        b2.append("students");
        b2.append(".");
        b2.append("Status");
        b2.append(" AS ");
        b2.append("Status");

        SelectBuilder q = ScheduleDatabase.this.absenceProjection(true);

        StringBuilder  sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(q);
        sb.append(", 1 AS ");
        sb.append("GroupSort");
        sb.append(b2);
        sb.append(" FROM ");
        sb.append("absences");
        sb.append(leftJoinSimple("absences", "students", "idPublisher", "_id"));
        sb.append(" WHERE ");
        sb.append(whereClause2);

        String[] selectionArgs2 = selectionArgs;
        if (StudentListFragment.isGroupEnabled(filterCongregation, false)) {
            // group header rows, sorted before the absences by GroupSort
            sb.append(" UNION ALL SELECT DISTINCT ");
            sb.append(" 0");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null, Null, Null");
            sb.append(", ");
            sb.append("Null, Null, Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("Null");
            sb.append(", ");
            sb.append("0");
            sb.append(" AS ");
            sb.append("GroupSort");
            sb.append(b2);
            sb.append(" FROM ");
            sb.append("absences");
            sb.append(leftJoinSimple("absences", "students", "idPublisher", "_id"));
            sb.append(" WHERE ");
            sb.append(whereClause2);

            // whereClause2 appears twice once the header part is added, so the arguments must be
            // doubled to fill both sets of placeholders.
            selectionArgs2 = doubleArray(selectionArgs2);

            // Within each status, headers (GroupSort 0) sort before absences (GroupSort 1).
            sb.append(" ORDER BY ");
            sb.append("Status");
            sb.append(", ");
            sb.append("GroupSort");
            sb.append(", ");
            sb.append(tableClause);
        } else {
            sb.append(" ORDER BY ");
            sb.append(tableClause);
        }

        return rawQuery(sb.toString(), selectionArgs2);
    }

    /**
     * IdLast is the student's first assignment in lastOrder order. TableLast and TableLastTalk
     * read its date and talk number.
     */
    private Cursor queryStudentsWithTalks(String activityList, StringBuilder whereClause, List selectionArgs, int mode,
                                          boolean activityList2, boolean filterItemList, boolean filterItemList2, long talkId) {
        String lastOrder = dateOrderBy("TableLast", "", false);
        SelectBuilder q = studentSummaryQuery(this.context, filterItemList);
        q.addRaw("(Select _id " +
                " From " + "publictalks_assignments" + " AS " + "TableLast" +
                "  Where TableLast." + "idStudent" + "=students." + "_id" +
                "  Order by " + lastOrder +
                "  Limit 1)", "IdLast");

        String str;
        if (filterItemList2) {
            str = LocalCongregationPreference.getCongregationName(this.context);
        } else
            str = null;
        // Falls back to the default name when the preference is off or holds an empty name.
        if (StringUtils.isEmpty(str))
            str = context.getString(R.string.localCongregation);
        // the name goes into an SQL string literal
        if (str != null)
            str = str.replace("'", "''");

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append((("students" + ".* ") +
                ", 1 AS " + "GroupSort") +
                ", ifnull(" + "congregation" + "." + "Name" + ", '" +
                str + "') AS " + "Congregation" + ", " +
                "TableLastTalk" + "." + "Number" + " AS " +
                "Number" + ", TableLast" + "." +
                "Year" + " AS " + "Year" + "Last" + ", " +
                "TableLast" + "." + "Month" + " AS " +
                "Month" + "Last" + ", " + "TableLast" + "." +
                "Day" + " AS " + "Day" + "Last" + ", " +
                "(Select Count(" + "invitations" + "." + "_id" + ")" +
                " From " + "invitations" + " Where " + "invitations" + "." + "idStudent" + "=" +
                "students" + "." + "_id" + ") AS " + "Invitations");
        if (activityList2) {
            sb.append(", " +
                    "publictalks" + "." + "Number" + " AS " + "Number" +
                    ", " +
                    "publictalks" + "." + "Title" + " AS " + "Title");
        }
        sb.append(" FROM ( SELECT " +
                q +
                " FROM " + "students");
        // The inner join keeps only students with a publictalks_speakers row.
        if (talkId != 0)
            sb.append(leftJoinSimple("students", "publictalks_speakers", "_id", "idStudent"));
        if (whereClause.length() > 0)
            sb.append(" WHERE " + whereClause);
        sb.append(" ) AS " + "students" +
                leftJoin("students", "publictalks_assignments", "TableLast", "IdLast", "_id") +
                leftJoin("TableLast",
                        "publictalks", "TableLastTalk", "idTalk", "_id") +
                leftJoinSimple("students", "congregation", "idCongregation", "_id"));
        if (activityList2) {
            sb.append(join("students", "publictalks_speakers", "_id", "idStudent") +
                    leftJoinSimple("publictalks_speakers", "publictalks", "idTalk", "_id"));
        }
        if (SpeakerListActivity.isGrouped(mode, talkId, filterItemList2)) {
            // group header rows, sorted before the speakers by GroupSort
            sb.append(" UNION ALL " + " SELECT DISTINCT " +
                    "0" + ", Null, Null, Null, Null, Null, Null, Null" +
                    ", Null, Null, Null, Null, Null");
            // These six nulls match the extra columns that studentSummaryQuery adds when
            // filterItemList is set.
            if (filterItemList) {
                sb.append(", Null, Null, Null, Null, Null, Null");
            }
            sb.append(", Null, 0 AS " + "GroupSort" + ", ifnull(" +
                    "congregation" + "." + "Name" + ", '" + str + "') AS "
                    + "Congregation" + ", Null, Null, Null, Null, Null");
            // These match the Number and Title columns added above.
            if (activityList2) {
                sb.append(", Null "
                        + ", Null ");
            }
            sb.append(" FROM " +
                    "students" + leftJoinSimple("students", "congregation", "idCongregation", "_id"));
            if (activityList2) {
                sb.append(join("students", "publictalks_speakers", "_id", "idStudent") +
                        leftJoinSimple("publictalks_speakers", "publictalks", "idTalk", "_id"));
            }
            if (whereClause.length() > 0) {
                sb.append(" WHERE " + whereClause);
            }
            // The WHERE text now occurs twice, so the argument list is doubled in place.
            duplicateList(selectionArgs);
        }
        sb.append(" ORDER BY " + activityList);

        return rawQueryList(sb.toString(), selectionArgs);
    }

   /**
    * whereClause is not read. The list is empty when param is null.
    */
   private List collectItems(CommonHelper.GroupItem param, String whereClause) {
        ArrayList arrayList = new ArrayList();
        if (param != null)
            param.addParams(arrayList);
        return arrayList;
    }

    /**
     * Merges the query rows with filler cards for weeks that have no row, and optionally adds
     * month header cards, within the given period.
     */
    private Cursor loadCards(PeriodSpec period, boolean asc, String sqlFrom, List<String> fromPerms, boolean isShowNavigationDates, boolean keepInMonth) {
        List<ScheduleCard> cardDataList = new ArrayList<>();
        Cursor cFrom = null;
        Cursor cSpecial = null;
        Cursor cDayWeek = null;
        Cursor cInvitations = null;
        try {
            cFrom = rawQueryList(sqlFrom, fromPerms);
            if (cFrom != null) {

                CivilDate dateS1 = period.start.copy();
                CivilDate dateS2 = period.start.copy();

                setDateRange(dateS1, dateS2, period);

                // Для периода с типом -10 особые недели не запрашиваются
                boolean isWeekSpecial = period.type != -10;
                if (isWeekSpecial) {
                    cSpecial = querySpecialWeeksRange(dateS1, dateS2, asc);
                }

                if (cSpecial != null) {
                    cSpecial.moveToFirst();
                    // The weeks without a row take their invitations from here, the rows from their
                    // Invitations column.
                    cInvitations = queryUnassignedInvitationDates("", new ArrayList(), asc);
                    cInvitations.moveToFirst();

                    DayOfWeek dayWeek1 = getPeriodRange(dateS1);

                    cDayWeek = queryTalkAssignments(dateS1, asc);

                    // Установить день недели
                    DayOfWeek dayOfWeekSpecial = resolveTalkSlot(dateS1, dayWeek1, true);
                    // The month is taken before backing to Monday, so a crossing into the previous
                    // month can be detected.
                    int month1 = dateS1.month;
                    dateS1.backToMonday();
                    int step = 7;
                    if (keepInMonth) {
                        // With keepInMonth, a Monday that falls in the previous month moves on one
                        // week. For example, a start on the 2nd whose Monday is in the prior month
                        // begins the walk 7 days later.
                        if (month1 != dateS1.month) dateS1.addDays(7);
                    }

                    // Both bounds are aligned to Mondays, so stepping by 7 always lands on week
                    // starts that compare against the row week dates.
                    dateS2.backToWeekday(resolveDayOfWeek(dayOfWeekSpecial, dateS2, cDayWeek, asc));
                    dateS2.backToMonday();

                    // Positioned at the first row before the week walk, after its use for the end
                    // bound.
                    if (cDayWeek != null) cDayWeek.moveToFirst();

                    // При обратном порядке идём от конца диапазона к началу
                    if (!asc) {
                        // For descending order the bounds are swapped, and dateS1 walks back from
                        // the end one week at a time.
                        CivilDate swap = dateS2.copy();
                        dateS2 = dateS1.copy();
                        step = -7;
                        dateS1 = swap;
                    }

                    // Holds the month of the last header. It starts empty, so the first row or
                    // filler always starts a month.
                    CivilDate dateS0 = new CivilDate();

                    if (cFrom.moveToFirst()) {

                        int idx_Id = cFrom.getColumnIndex("_id");
                        int idxYearWeek = cFrom.getColumnIndex("Year".concat("Week"));
                        int idxMonthWeek = cFrom.getColumnIndex("Month".concat("Week"));
                        int idxDayWeek = cFrom.getColumnIndex("Day".concat("Week"));

                        int idxY = cFrom.getColumnIndex("Year");
                        int idxM = cFrom.getColumnIndex("Month");
                        int idxD = cFrom.getColumnIndex("Day");

                        int idx_Confirmed = cFrom.getColumnIndex("Confirmed");
                        int idx_Praying = cFrom.getColumnIndex("Prayer");
                        int idx_type = cFrom.getColumnIndex("WeekType");
                        int idx_SpecialId = cFrom.getColumnIndex("idSpecialEvent");
                        int idx_TypeYear = cFrom.getColumnIndex("Year".concat("Special"));
                        int idx_TypeMonth = cFrom.getColumnIndex("Month".concat("Special"));
                        int idx_TypeDay = cFrom.getColumnIndex("Day".concat("Special"));

                        // Остальные поля
                        int idxStudent = cFrom.getColumnIndex("idStudent");
                        int idxStudentName = cFrom.getColumnIndex("StudentName");
                        int idxStudentFavorited = cFrom.getColumnIndex("StudentFavorite");
                        int idxStudent1Nkr = cFrom.getColumnIndex("idCongregation");
                        int idxStudentNkr = cFrom.getColumnIndex("Congregation");
                        int idxAssistant = cFrom.getColumnIndex("idSymposium");
                        int idxAssistantName = cFrom.getColumnIndex("SymposiumName");
                        int idxAssistantFavorited = cFrom.getColumnIndex("SymposiumFavorite");
                        int idxChairman = cFrom.getColumnIndex("idChairman");
                        int idxChairmanName = cFrom.getColumnIndex("ChairmanName");
                        int idxChairmanFavorited = cFrom.getColumnIndex("ChairmanFavorite");
                        int idxReader = cFrom.getColumnIndex("idReader");
                        int idxReaderName = cFrom.getColumnIndex("ReaderName");
                        int idxReaderFavorited = cFrom.getColumnIndex("ReaderFavorite");
                        int idxPraying = cFrom.getColumnIndex("idPrayerC");
                        int idxPrayingName = cFrom.getColumnIndex("PrayerName_C");
                        int idxPrayingFavorite = cFrom.getColumnIndex("PrayerFavorite_C");
                        int idxTalk = cFrom.getColumnIndex("idTalk");
                        int idxTitle = cFrom.getColumnIndex("Title");
                        int idxNumber = cFrom.getColumnIndex("Number");
                        int idxSong = cFrom.getColumnIndex("Song");
                        int idxNotes = cFrom.getColumnIndex("Notes");

                        do {
                            CivilDate dateColumnScheme = new CivilDate(cFrom, idxYearWeek, idxMonthWeek, idxDayWeek);
                            CivilDate dateCurrentRange = new CivilDate(cFrom, idxY, idxM, idxD);

                            if (isWeekSpecial) {

                                // Заполняем пустые недели. Начала периода просмотра
                                while (true) {
                                    // A row closes the filler loop once the walk reaches its week
                                    // or has passed it, so a second row for the same week gets no
                                    // filler cards before it.
                                    if (dateS1.isSameDate(dateColumnScheme)
                                            || !isBeforeOrder(dateS1, dateColumnScheme, asc)) {

                                        // A month header is added only when the month changes.
                                        // dateS0 is updated even when headers are off, so month
                                        // tracking stays consistent.
                                        if (!dateS0.isSameMonth(dateCurrentRange)) {
                                            if (isShowNavigationDates)
                                                cardDataList.add(new ScheduleCard(dateColumnScheme, dateCurrentRange, 0L));
                                            dateS0 = dateCurrentRange.copy();
                                        }

                                        break;
                                    } else {
                                        // Filler card for a week with no row. Its date is the
                                        // walk's Monday moved to the weekday resolved for that
                                        // week, and that weekday carries forward to later weeks.
                                        CivilDate date = dateS1.copy();
                                        dayOfWeekSpecial = resolveDayOfWeek(dayOfWeekSpecial, date, cDayWeek, asc);
                                        date.moveToWeekday(dayOfWeekSpecial);

                                        if (!dateS0.isSameMonth(date)) {
                                            if (isShowNavigationDates)
                                                cardDataList.add(new ScheduleCard(dateS1, date, 0L));
                                            dateS0 = date.copy();
                                        }

                                        ScheduleCard filler = new ScheduleCard(dateS1, date, cSpecial, asc);
                                        filler.loadInvitationDate(cInvitations, asc);
                                        cardDataList.add(filler);

                                        dateS1.addDays(step);
                                    }
                                }
                            } else {
                                if (isShowNavigationDates && !dateS0.isSameMonth(dateColumnScheme)) {
                                    cardDataList.add(new ScheduleCard(dateColumnScheme, dateCurrentRange, 0L));
                                    dateS0 = dateColumnScheme.copy();
                                }
                            }

                            ScheduleCard d = new ScheduleCard();

                            d.id = cFrom.getLong(idx_Id);
                            d.weekDate = dateColumnScheme;
                            d.date = dateCurrentRange;
                            d.confirmed = cFrom.getInt(idx_Confirmed);
                            d.prayer = cFrom.getInt(idx_Praying);

                            int typeSpecial = cFrom.getInt(idx_type);
                            long idSpecialEvent = cFrom.getLong(idx_SpecialId);

                            int typeYear = cFrom.getInt(idx_TypeYear);
                            int typeMonth = cFrom.getInt(idx_TypeMonth);
                            int typeDay = cFrom.getInt(idx_TypeDay);

                            // Устанавливаем тип недели, если он есть
                            if (isWeekTypeSupported(typeSpecial, new CivilDate(typeYear, typeMonth, typeDay))) {
                                d.weekType = typeSpecial;
                                d.specialEventId = idSpecialEvent;
                            }

                            d.studentId = cFrom.getLong(idxStudent);
                            d.studentName = cFrom.getString(idxStudentName);
                            d.studentFavorite = cFrom.getInt(idxStudentFavorited);
                            d.congregationId = cFrom.getLong(idxStudent1Nkr);
                            d.congregation = cFrom.getString(idxStudentNkr);
                            d.symposiumId = cFrom.getLong(idxAssistant);
                            d.symposiumName = cFrom.getString(idxAssistantName);
                            d.symposiumFavorite = cFrom.getInt(idxAssistantFavorited);
                            d.chairmanId = cFrom.getLong(idxChairman);
                            d.chairmanName = cFrom.getString(idxChairmanName);
                            d.chairmanFavorite = cFrom.getInt(idxChairmanFavorited);
                            d.readerId = cFrom.getLong(idxReader);
                            d.readerName = cFrom.getString(idxReaderName);
                            d.readerFavorite = cFrom.getInt(idxReaderFavorited);
                            d.prayerCId = cFrom.getLong(idxPraying);
                            d.prayerNameC = cFrom.getString(idxPrayingName);
                            d.prayerFavoriteC = cFrom.getInt(idxPrayingFavorite);
                            d.talkId = cFrom.getLong(idxTalk);
                            d.title = cFrom.getString(idxTitle);
                            d.number = cFrom.getInt(idxNumber);
                            d.song = cFrom.getInt(idxSong);
                            d.notes = cFrom.getString(idxNotes);
                            d.invitations = cFrom.getInt(cFrom.getColumnIndex("Invitations"));

                            cardDataList.add(d);

                            // Advances past the row's week, so the next row's week is compared
                            // with the week after this one.
                            dateS1.addDays(step);
                        } while (cFrom.moveToNext());
                    }

                    Log.i("TAG", "getPublicTalkAssignmentsCardData: ");

                    if (isWeekSpecial) {

                        // Заполняем пустые недели. Конечные дни месяца
                        while (cardDataList.size() == 0 || isBeforeOrder(dateS1, dateS2, asc)) {
                            CivilDate dateCheckWeekly = dateS1.copy();
                            dayOfWeekSpecial = resolveDayOfWeek(dayOfWeekSpecial, dateCheckWeekly, cDayWeek, asc);
                            dateCheckWeekly.moveToWeekday(dayOfWeekSpecial);

                            // dateS0 starts as an empty date, so the first tail week always opens
                            // a new month.
                            if (dateS0.isEmpty() || !dateS0.isSameMonth(dateCheckWeekly)) {
                                if (isShowNavigationDates)
                                    cardDataList.add(new ScheduleCard(dateS1, dateCheckWeekly, 0L));
                                dateS0 = dateCheckWeekly.copy();
                            }

                            if (dateS0.isSameMonth(dateCheckWeekly)) {
                                ScheduleCard filler = new ScheduleCard(dateS1, dateCheckWeekly, cSpecial, asc);
                                filler.loadInvitationDate(cInvitations, asc);
                                cardDataList.add(filler);
                            }

                            dateS1.addDays(step);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is reported and the cards built so far are still returned.
            ErrorReporter.report(e, context);
        } finally {
            if (cFrom != null) cFrom.close();
            if (cSpecial != null) cSpecial.close();
            if (cDayWeek != null) cDayWeek.close();
            if (cInvitations != null) cInvitations.close();
        }
        // The result is a cursor over the in-memory card list, with navigation headers, filler
        // weeks and rows in walk order.
        return new MeetingCursor(cardDataList);
    }
  
  /**
   * Builds the other side of a family link. With paramBoolean2 set it lists the students of family
   * paramLong; otherwise it lists the families of student paramLong. It adds exactly two arguments
   * to paramList, in placeholder order, and leaves the builder open so the caller can append more.
   */
  private StringBuilder buildFamilyQuery(long paramLong, boolean paramBoolean1, boolean paramBoolean2, List<String> paramList)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("  Select ");
    if (paramBoolean2) {
      localStringBuilder.append("idStudent");
    } else {
      localStringBuilder.append("idFamily");
    }
    localStringBuilder.append(" From ");
    localStringBuilder.append("family");
    localStringBuilder.append(" Where ");
    if (paramBoolean2) {
      localStringBuilder.append("idFamily");
    } else {
      localStringBuilder.append("idStudent");
    }
    localStringBuilder.append(" = ? ");
    paramList.add(String.valueOf(paramLong));
    // A plain "<>" is never true when operation is NULL, so the explicit IS NULL test keeps rows
    // that have no operation recorded.
    localStringBuilder.append(" And (").append("operation").append(" <> ? ").append(" Or ").append("operation").append(" Is null) ");
    // The operation value excluded is 2 when paramBoolean1 is set and 1 otherwise.
    if (paramBoolean1) {
      paramList.add(String.valueOf(2));
    } else {
      paramList.add(String.valueOf(1));
    }
    return localStringBuilder;
  }
  
  /**
   * Appends a UNION ALL branch of placeholder rows. It must yield as many columns as the SELECT it
   * is joined to: 15, or 19 when paramBoolean is set. The first column is 0 and paramString fills
   * the eighth column.
   */
  private static void appendUnionNulls(StringBuilder paramStringBuilder, String paramString, boolean paramBoolean)
  {
    paramStringBuilder.append(" UNION ALL SELECT DISTINCT ");
    paramStringBuilder.append(0);
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", ");
    paramStringBuilder.append(paramString);
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    if (paramBoolean)
    {
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
    }
  }
  
  /**
   * The old tables are renamed first so the new ones can take their names. Data is then copied
   * with the original _id values so the assignment links still match.
   */
  private static void migrateTasksTables(Context paramContext, SQLiteDatabase paramSQLiteDatabase)
  {
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_congregation RENAME TO tasks_congregation_2");
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_assignments RENAME TO tasks_assignments_2");
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_assignments_brothers RENAME TO tasks_assignments_brothers_2");
    paramSQLiteDatabase.execSQL("create table tasks_congregation(_id integer primary key autoincrement, Name text not null collate nocase,Number int null,Disabled int,Participants int,Elders int,Assistants int,BaptizedBrothers int,PublishersMale int,BaptizedSisters int,ServiceGroups int,Midweek int,Weekend int)");
    // Rows of tasks_congregation_2 are not copied. The new table gets the default tasks instead.
    insertDefaultTasks(paramContext, paramSQLiteDatabase);
    paramSQLiteDatabase.execSQL("create table tasks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Notes text) ");
    paramSQLiteDatabase.execSQL("create table tasks_assignments_brothers(_id integer primary key autoincrement, idAssignment integer, idAssigned integer, idTask integer,FOREIGN KEY(idAssignment) REFERENCES tasks_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idAssigned) REFERENCES students(_id) ON DELETE SET NULL) ");
    paramSQLiteDatabase.execSQL("INSERT INTO tasks_assignments (_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes)  SELECT _id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes FROM tasks_assignments_2");
    paramSQLiteDatabase.execSQL("INSERT INTO tasks_assignments_brothers (_id, idAssignment, idAssigned, idTask)  SELECT _id, idAssignment, idAssigned, idTask FROM tasks_assignments_brothers_2");
    // The table that holds the foreign keys is dropped before the tables it references.
    dropTable(paramSQLiteDatabase, "tasks_assignments_brothers_2");
    dropTable(paramSQLiteDatabase, "tasks_assignments_2");
    dropTable(paramSQLiteDatabase, "tasks_congregation_2");
  }
  
  /**
   * With period -10, the period arguments are replaced by "1" and "0". The week type filter then
   * adds one more argument: -8 maps to "2", -7 to "1" and -6 to "0". Any other week type adds
   * nothing, so the query must not carry that placeholder.
   */
  private List<String> buildWeekArgs(int paramInt1, CivilDate paramCivilDate, int paramInt2)
  {
    List<String> localList = new ArrayList<>();
    if (paramInt2 != -10)
    {
      addAllArray(localList, periodFieldsFor(paramCivilDate, paramInt2));
    }
    else
    {
      localList.add(String.valueOf(1));
      localList.add("0");
    }
    if (paramInt1 == -8) {
      localList.add("2");
    } else if (paramInt1 == -7) {
      localList.add("1");
    } else if (paramInt1 == -6) {
      localList.add("0");
    }
    return localList;
  }
  
  /**
   * Period -10 yields the single argument "1"; any other period yields the arguments from
   * getPeriodArgs.
   */
  private List<String> buildDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    List<String> localList = new ArrayList<>();
    if (paramInt != -10) {
      addAllArray(localList, periodFieldsFor(paramCivilDate, paramInt));
    } else {
      localList.add(String.valueOf(1));
    }
    return localList;
  }
  
  private List<String> buildTalkDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  private List<String> buildTaskArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  private List<String> buildLocationArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  /**
   * Absences that overlap the period: begun by its end and not ended before its start, of
   * students with Disabled 0. The arguments come from dateFilterArgs.
   */
  private StringBuilder dateFilter(CivilDate paramCivilDate, int paramInt)
  {
    return new StringBuilder().append(dateBeforeOrEqualWithSuffix("absences", "Ini"))
        .append(" AND (").append(dateAfterOrEqualWithSuffix("absences", "End"))
        .append(" OR ").append("absences").append(".").append(YEAR_END).append(" Is Null)")
        .append(" AND ").append("students").append(".").append("Disabled").append("=?");
  }
  
  /**
   * Turns the joined schedule rows into cards. Rows must arrive grouped by month, because a header
   * card is emitted whenever the month changes. On any exception the error is reported and the
   * cards read so far are still returned. The cursor is always closed.
   */
  private Cursor loadSchedule(String paramString, List<String> paramList, boolean paramBoolean)
  {
    List localList = new ArrayList();
    Cursor localCursor = null;
    try
    {
      localCursor = rawQueryList(paramString, paramList);
      if ((localCursor != null) && (localCursor.moveToFirst()))
      {
        // Column indexes are looked up once, before the loop, not once per row.
        int idColumn = localCursor.getColumnIndex("_id");
        int yearWeekColumn = localCursor.getColumnIndex("Year".concat("Week"));
        int monthWeekColumn = localCursor.getColumnIndex("Month".concat("Week"));
        int dayWeekColumn = localCursor.getColumnIndex("Day".concat("Week"));
        int yearColumn = localCursor.getColumnIndex("Year");
        int monthColumn = localCursor.getColumnIndex("Month");
        int dayColumn = localCursor.getColumnIndex("Day");
        int confirmedColumn = localCursor.getColumnIndex("Confirmed");
        int prayerColumn = localCursor.getColumnIndex("Prayer");
        int weekTypeColumn = localCursor.getColumnIndex("WeekType");
        int idSpecialEventColumn = localCursor.getColumnIndex("idSpecialEvent");
        int yearSpecialColumn = localCursor.getColumnIndex("Year".concat("Special"));
        int monthSpecialColumn = localCursor.getColumnIndex("Month".concat("Special"));
        int daySpecialColumn = localCursor.getColumnIndex("Day".concat("Special"));
        int notesSpecialColumn = localCursor.getColumnIndex("Notes".concat("Special"));
        int idStudentColumn = localCursor.getColumnIndex("idStudent");
        int studentNameColumn = localCursor.getColumnIndex("StudentName");
        int studentFavoriteColumn = localCursor.getColumnIndex("StudentFavorite");
        int idCongregationColumn = localCursor.getColumnIndex("idCongregation");
        int congregationColumn = localCursor.getColumnIndex("Congregation");
        int idSymposiumColumn = localCursor.getColumnIndex("idSymposium");
        int symposiumNameColumn = localCursor.getColumnIndex("SymposiumName");
        int symposiumFavoriteColumn = localCursor.getColumnIndex("SymposiumFavorite");
        int idChairmanColumn = localCursor.getColumnIndex("idChairman");
        int chairmanNameColumn = localCursor.getColumnIndex("ChairmanName");
        int chairmanFavoriteColumn = localCursor.getColumnIndex("ChairmanFavorite");
        int idTalkColumn = localCursor.getColumnIndex("idTalk");
        int titleColumn = localCursor.getColumnIndex("Title");
        int numberColumn = localCursor.getColumnIndex("Number");
        int songColumn = localCursor.getColumnIndex("Song");
        int notesColumn = localCursor.getColumnIndex("Notes");
        CivilDate localCivilDate = new CivilDate();
        do
        {
          ScheduleCard localCard = new ScheduleCard();
          if (localCursor.getLong(idColumn) == 0L)
          {
            // Special event row: no assignment id, the id is derived from the event date
            CivilDate localSpecialDate = new CivilDate(localCursor, yearSpecialColumn, monthSpecialColumn, daySpecialColumn);
            // The negated date key is used as the id so it stays apart from real assignment ids.
            // For example, a key of 20240315 becomes -20240315.
            localCard.id = (-localSpecialDate.toKey());
            localCard.weekDate = DateUtils.startOfWeek(localSpecialDate);
            // A special event's week is the start of the week holding its date, and its period is
            // widened to the range from getPeriodRange.
            localSpecialDate.setPeriod(getPeriodRange(localSpecialDate));
            localCard.date = localSpecialDate;
            localCard.notes = localCursor.getString(notesSpecialColumn);
          }
          else
          {
            CivilDate localWeekDate = new CivilDate(localCursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
            localCard.id = localCursor.getLong(idColumn);
            localCard.weekDate = localWeekDate;
            localCard.date = new CivilDate(localCursor, yearColumn, monthColumn, dayColumn);
            localCard.notes = localCursor.getString(notesColumn);
          }
          // A header card with id 0 goes before the first card of each new month. The tracked date
          // starts as a fresh CivilDate, so the first row is compared against that default.
          if (localCivilDate.month != localCard.date.month)
          {
            localList.add(new ScheduleCard(localCard.weekDate, localCard.date, 0L));
            localCivilDate = localCard.date.copy();
          }
          localCard.confirmed = localCursor.getInt(confirmedColumn);
          localCard.prayer = localCursor.getInt(prayerColumn);
          localCard.weekType = localCursor.getInt(weekTypeColumn);
          localCard.specialEventId = localCursor.getLong(idSpecialEventColumn);
          localCard.studentId = localCursor.getLong(idStudentColumn);
          localCard.studentName = localCursor.getString(studentNameColumn);
          localCard.studentFavorite = localCursor.getInt(studentFavoriteColumn);
          localCard.congregationId = localCursor.getLong(idCongregationColumn);
          localCard.congregation = localCursor.getString(congregationColumn);
          localCard.symposiumId = localCursor.getLong(idSymposiumColumn);
          localCard.symposiumName = localCursor.getString(symposiumNameColumn);
          localCard.symposiumFavorite = localCursor.getInt(symposiumFavoriteColumn);
          localCard.chairmanId = localCursor.getLong(idChairmanColumn);
          localCard.chairmanName = localCursor.getString(chairmanNameColumn);
          localCard.chairmanFavorite = localCursor.getInt(chairmanFavoriteColumn);
          localCard.talkId = localCursor.getLong(idTalkColumn);
          localCard.title = localCursor.getString(titleColumn);
          localCard.number = localCursor.getInt(numberColumn);
          localCard.song = localCursor.getInt(songColumn);
          localList.add(localCard);
        } while (localCursor.moveToNext());
      }
    }
    catch (Exception localException)
    {
      ErrorReporter.report(localException, context);
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    // A MeetingCursor is always returned, even when the query failed or found no rows.
    return new MeetingCursor(localList);
  }
  
  /**
   * Works like loadSchedule but has no special event rows. When paramBoolean is set, it also
   * inserts a separator wherever rows with and without a congregation meet inside one month.
   */
  private Cursor loadScheduleRows(String paramString, List<String> paramList, boolean paramBoolean)
  {
    List localList = new ArrayList();
    Cursor localCursor = null;
    try
    {
      localCursor = rawQueryList(paramString, paramList);
      if ((localCursor != null) && (localCursor.moveToFirst()))
      {
        int idColumn = localCursor.getColumnIndex("_id");
        int yearWeekColumn = localCursor.getColumnIndex("Year".concat("Week"));
        int monthWeekColumn = localCursor.getColumnIndex("Month".concat("Week"));
        int dayWeekColumn = localCursor.getColumnIndex("Day".concat("Week"));
        int yearColumn = localCursor.getColumnIndex("Year");
        int monthColumn = localCursor.getColumnIndex("Month");
        int dayColumn = localCursor.getColumnIndex("Day");
        int confirmedColumn = localCursor.getColumnIndex("Confirmed");
        int prayerColumn = localCursor.getColumnIndex("Prayer");
        int weekTypeColumn = localCursor.getColumnIndex("WeekType");
        int idSpecialEventColumn = localCursor.getColumnIndex("idSpecialEvent");
        int idStudentColumn = localCursor.getColumnIndex("idStudent");
        int studentNameColumn = localCursor.getColumnIndex("StudentName");
        int studentFavoriteColumn = localCursor.getColumnIndex("StudentFavorite");
        int idCongregationColumn = localCursor.getColumnIndex("idCongregation");
        int congregationColumn = localCursor.getColumnIndex("Congregation");
        int coordinatorColumn = localCursor.getColumnIndex("Coordinator");
        int contactColumn = localCursor.getColumnIndex("Contact");
        int idTalkColumn = localCursor.getColumnIndex("idTalk");
        int titleColumn = localCursor.getColumnIndex("Title");
        int numberColumn = localCursor.getColumnIndex("Number");
        int notesColumn = localCursor.getColumnIndex("Notes");
        CivilDate localCivilDate = new CivilDate();
        boolean lastHasCongregation = true;
        do
        {
          ScheduleCard localCard = new ScheduleCard();
          CivilDate localWeekDate = new CivilDate(localCursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
          boolean hasCongregation = localCursor.getLong(idCongregationColumn) != 0L;
          localCard.id = localCursor.getLong(idColumn);
          localCard.weekDate = localWeekDate;
          localCard.date = new CivilDate(localCursor, yearColumn, monthColumn, dayColumn);
          localCard.notes = localCursor.getString(notesColumn);
          if (!localCivilDate.isSameMonth(localCard.date))
          {
            localList.add(new ScheduleCard(localCard.weekDate, localCard.date, 0L, localCursor.getLong(idCongregationColumn)));
            localCivilDate = localCard.date.copy();
            // Each month header resets the congregation state, so a month's first row never
            // triggers a separator.
            lastHasCongregation = localCursor.getLong(idCongregationColumn) != 0L;
          }
          else if ((hasCongregation != lastHasCongregation) && (paramBoolean))
          {
            // Separator row where rows with and without a congregation meet
            localList.add(new ScheduleCard(new CivilDate(), new CivilDate(), 0L, localCursor.getLong(idCongregationColumn)));
            lastHasCongregation = hasCongregation;
          }
          localCard.confirmed = localCursor.getInt(confirmedColumn);
          localCard.prayer = localCursor.getInt(prayerColumn);
          localCard.weekType = localCursor.getInt(weekTypeColumn);
          localCard.specialEventId = localCursor.getLong(idSpecialEventColumn);
          localCard.studentId = localCursor.getLong(idStudentColumn);
          localCard.studentName = localCursor.getString(studentNameColumn);
          localCard.studentFavorite = localCursor.getInt(studentFavoriteColumn);
          localCard.congregationId = localCursor.getLong(idCongregationColumn);
          localCard.congregation = localCursor.getString(congregationColumn);
          localCard.coordinator = localCursor.getString(coordinatorColumn);
          localCard.contact = localCursor.getString(contactColumn);
          localCard.talkId = localCursor.getLong(idTalkColumn);
          localCard.title = localCursor.getString(titleColumn);
          localCard.number = localCursor.getInt(numberColumn);
          localList.add(localCard);
        } while (localCursor.moveToNext());
      }
    }
    catch (Exception localException)
    {
      ErrorReporter.report(localException, context);
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return new MeetingCursor(localList);
  }
  
  /**
   * paramString2 is spliced into the SQL as raw text, and its placeholders are bound from
   * paramList. paramString1 follows " ORDER BY " directly when grouping is off, so it must never
   * be empty.
   */
  private Cursor queryLocations(String paramString1, String paramString2, List<String> paramList, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(" SELECT ");
    localStringBuilder.append(locationsQuery(paramBoolean2));
    localStringBuilder.append(", 1 AS ");
    localStringBuilder.append("GroupSort");
    localStringBuilder.append(" FROM ");
    localStringBuilder.append("locations");
    if (!StringUtils.isEmpty(paramString2))
    {
      localStringBuilder.append(" WHERE ");
      localStringBuilder.append(paramString2);
    }
    String localOrder;
    if (LocationListActivity.checkedValue(paramBoolean1))
    {
      // One header row per group, sorted before the group's locations
      localStringBuilder.append(" UNION ALL ");
      localStringBuilder.append(" SELECT DISTINCT ");
      localStringBuilder.append("0");
      localStringBuilder.append(", Null");
      localStringBuilder.append(", ");
      localStringBuilder.append("idGroup");
      localStringBuilder.append(", ");
      localStringBuilder.append(buildLocationGroupLabel());
      localStringBuilder.append(", Null");
      localStringBuilder.append(", Null");
      if (paramBoolean2)
      {
        localStringBuilder.append(", Null, Null, Null, Null");
        localStringBuilder.append(", Null");
      }
      localStringBuilder.append(", Null");
      localStringBuilder.append(", 0 AS ");
      localStringBuilder.append("GroupSort");
      localStringBuilder.append(" FROM ");
      localStringBuilder.append("locations");
      if (!StringUtils.isEmpty(paramString2))
      {
        localStringBuilder.append(" WHERE ");
        localStringBuilder.append(paramString2);
      }
      // The WHERE text now appears twice, so its arguments are repeated to fill the second set of
      // placeholders in the same order.
      duplicateList(paramList);
      // Sorting by idGroup and then GroupSort puts each header (GroupSort 0) just before that
      // group's locations (GroupSort 1).
      localOrder = "idGroup".concat(", ").concat("GroupSort").concat(", ");
    }
    else
    {
      localOrder = "";
    }
    return rawQueryList(localStringBuilder.append(" ORDER BY ").append(localOrder).append(paramString1).toString(), paramList);
  }
  
  /**
   * Removes the first character of groupListIds and publisherIds and the first two of
   * groupListNames, and only when they are non-empty. Each list must start with a separator of
   * exactly that length, or real text is cut.
   */
  private void applyWitnessingText(ScheduleItem paramAssignmentRecord2, StringBuilder paramStringBuilder1, StringBuilder paramStringBuilder2)
  {
    if (!StringUtils.isEmpty(paramAssignmentRecord2.groupListIds)) {
      paramAssignmentRecord2.groupListIds = paramAssignmentRecord2.groupListIds.substring(1);
    }
    if (!StringUtils.isEmpty(paramAssignmentRecord2.groupListNames)) {
      paramAssignmentRecord2.groupListNames = paramAssignmentRecord2.groupListNames.substring(2);
    }
    if (!StringUtils.isEmpty(paramAssignmentRecord2.publisherIds)) {
      paramAssignmentRecord2.publisherIds = paramAssignmentRecord2.publisherIds.substring(1);
    }
    paramAssignmentRecord2.witnessingText = paramStringBuilder1.toString();
    if (paramStringBuilder2 != null) {
      paramAssignmentRecord2.witnessingPlainText = paramStringBuilder2.toString();
    }
  }
  
  private void applySummary(AssignmentRecord3 paramAssignmentRecord3, StringBuilder paramStringBuilder1, StringBuilder paramStringBuilder2)
  {
    if (!StringUtils.isEmpty(paramAssignmentRecord3.attendantIds)) {
      paramAssignmentRecord3.attendantIds = paramAssignmentRecord3.attendantIds.substring(1);
    }
    paramAssignmentRecord3.assignment = paramStringBuilder1.toString();
    if (paramStringBuilder2 != null) {
      paramAssignmentRecord3.caption = paramStringBuilder2.toString();
    }
  }
  
  private void setQuery(AssignmentRecord paramAssignmentRecord, StringBuilder paramStringBuilder)
  {
    paramAssignmentRecord.query = paramStringBuilder.toString();
  }
  
  /**
   * Same rule as applyWitnessingText: email and firstName lose one leading character, while groupNames and
   * lastName lose two.
   */
  private void trimLabels(MeetingRow paramMeetingRow)
  {
    if (!StringUtils.isEmpty(paramMeetingRow.groupListIds)) {
      paramMeetingRow.groupListIds = paramMeetingRow.groupListIds.substring(1);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.groupListNames)) {
      paramMeetingRow.groupListNames = paramMeetingRow.groupListNames.substring(2);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.conductorListIds)) {
      paramMeetingRow.conductorListIds = paramMeetingRow.conductorListIds.substring(1);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.conductorListNames)) {
      paramMeetingRow.conductorListNames = paramMeetingRow.conductorListNames.substring(2);
    }
  }
  
  /**
   * The week type is stored negated in the Assignment column, so WeekType 3 becomes Assignment -3.
   * WeekType must be present in the values, since its null would fail on intValue(). It is removed
   * so no WeekType column is written. The rows updated are those keyed by idSpecialEvent.
   */
  private boolean updateAssignmentWeek(ContentValues paramContentValues, long paramLong)
  {
    paramContentValues.put("Assignment", Integer.valueOf(-paramContentValues.getAsInteger("WeekType").intValue()));
    paramContentValues.remove("WeekType");
    return updateRowColumn("assignments", paramContentValues, "idSpecialEvent", paramLong);
  }

  public static class MeetingRow
  {
    public long id;
    public long groupId;
    public String congregationName;
    public int dayIni;
    public String coordinatorName;
    public int assistant;
    public int baptizedBrother;
    public int discussion;
    public String address;
    public String notes;
    public int congregationId;
    public int absent;
    public int chairmanFavorite;
    public int bibleStudy;
    public int elder;
    public int assignment2;
    public int hour;
    public int chairman;
    public int count;
    public int assignment;
    public int bibleReading;
    public int chairmanId;
    public int confirmed;
    public String firstName2;

        public String conductorListIds;
        public String conductorListNames;
        public long idLocation;
        public String locationName;
        public int idGroup;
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
        public int servant;
        public int monthIni;
        public int yearIni;
        public int dayEnd;
        public int monthEnd;
        public int yearEnd;
        public String groupListIds;
        public String groupListNames;
		public int hall;
        public int status;
        public int frequency;
        public String congregation;
        public int prayers;
        public int counselor;
        public int living;
        public int treasures;
        public int gems;
  }
  
  public static class AssignmentRecord2
  {
    public long rowId;
    public long groupId;
    public String groupDesc;
    public int weekType;
    public String day;
    public int count;
    public CivilDate conductor;
    public String address;
    public String nameKey;
    public int congregationId;
    public int confirmed;
    public ScheduleDatabase.BaseItem assistant;
    public String city;
    public String dayLabel;
    public String groupNames;
    public String endHour;
    public String locationName;
    public String dayText;
    public String query;
    public String countQuery;
        public String email;

        public long id;
        public long studentId;
        public String studentName;
        public DateUtils.CivilDate date;
        public String notes;
        public String assistantName;
        public int lesson;
        public int status;
        public int hall;
        public String studyPoint;
  }
  
  public static class AssignmentRecord
  {
    public long id;
    public CivilDate startDate;
    public CivilDate endDate;
    public int availability;
    public String notes;
    public String query;
		public long locationId;
		public String name;
		public int weekType;
		public String address;
		public int count;
		public CivilDate date;
		public String hourStart;
		public String hourEnd;
		public int confirmed;
		public int congregationId;
		public ScheduleDatabase.BaseItem conductor;
		public String groupDesc;
		public String city;
		public String dayText;
		public String day;
		public String groupNames;
		public String email;
		public String dayLabel;
		public String locationName;
        public String title;
  }

    public static class NamedSlot {
        String label;
        CivilDate slot;
    }

    public static class WeekEntry {
        public long id;
        public CivilDate slot;
        public int midweekCount;
        public int maxCount;
        public int elderCount;
        public List<ArrangementDetail> assignments;

        /**
         * assignments is never null after construction.
         */
        WeekEntry() {
            this.assignments = new ArrayList<>();
        }

        public static class ArrangementDetail {
            public int order;
            public int assignmentType;
            public String name;
            public String assistantName;
            public String note;
			public int favorite;
        }
		public int type;
		public int weekType;
		public int hall;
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

        /**
         * Only 0 counts as no id. A ScheduleRow built for an absent person keeps id -1, so it does
         * not match.
         */
        boolean hasNoId() {
            return this.id == 0;
        }
    }

    /**
     * Field codes pick absence filters: -610 absences starting after today, -605 absences already
     * begun whose end is not before today or has no end year, -600 absences that ended before
     * today, -10 favourites only. Any other code adds no extra condition.
     */
    private StringBuilder buildStudentWhere(String search, GroupItem group, int field) {
        StringBuilder sb = new StringBuilder();
        sb.append("idCongregation").append(" IS NULL ");
        sb.append(nameSearchFor("students", search, false));
        if (field != -610) {
            if (field != -605) {
                if (field == -600) {
                    sb.append(" AND ").append(BaseDatabase.dateBeforeWithSuffix("absences", "End"));
                } else if (field == -10) {
                    sb.append(" AND ").append("students").append(".").append("Favorite").append("=?");
                }
            } else {
                sb.append(" AND ").append(BaseDatabase.dateBeforeOrEqualWithSuffix("absences", "Ini"));
                sb.append(" AND (").append(BaseDatabase.dateAfterOrEqualWithSuffix("absences", "End"));
                sb.append(" OR ").append("absences").append(".").append("Year").append("End").append(" Is Null ");
                sb.append(")");
            }
        } else {
            sb.append(" AND ").append(BaseDatabase.dateAfterWithSuffix("absences", "Ini"));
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
        return buildArgs(search, BaseDatabase.toStringArray(args));
    }

    /**
     * Disabled is tested on arrangements while idGroup is tested on locations; new and all-groups
     * selections add no idGroup filter.
     */
    private String buildLocationQuery(GroupItem group, String search) {
        StringBuilder sb = new StringBuilder();
        sb.append(nameSearchOn("locations", search, "Name"));
        if (group != null) {
            sb.append(" AND ").append("arrangements").append(".").append("Disabled").append("=?");
            if (!(group.isNewGroup() || group.isAllGroups())) {
                sb.append(" AND ").append("locations").append(".").append("idGroup").append("=?");
            }
        }
        return removeLeadingAnd(sb.toString());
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
        b.addRaw("1", "GroupSort");
        // DayOfWeek 0 sorts as 7, after 6 instead of before 1; values 1 to 6 sort as stored.
        b.addRaw("Case When " + "DayOfWeek" + "=0 Then 7 Else " + "DayOfWeek" + " End", "DayOfWeekSort");
        b.addFrom("service_groups", "_id", "GroupListIds");
        b.addFrom("service_groups", "Name", "GroupListNames");
        b.addFrom("students", "_id", "idConductor");
        b.addRaw(getDefaultStudentName(), "ConductorName");
        b.addFrom("students", "Favorite", "ConductorFavorite");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(b);
        sql.append(" FROM ").append("arrangements");
        appendLocationJoin(sql);
        sql.append(leftJoinSimple("arrangements", "arrangements" + "_groups", "_id", "idArrangement"));
        sql.append(leftJoinSimple("arrangements" + "_groups", "service_groups", "idGroup", "_id"));
        sql.append(leftJoinSimple("arrangements", "arrangements" + "_conductors", "_id", "idArrangement"));
        sql.append(leftJoinSimple("arrangements" + "_conductors", "students", "idConductor", "_id"));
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
            duplicateList(params);
            sortBy = "idGroup" + ", " + "GroupSort" + ", ";
        }
        sql.append(" ORDER BY ").append(sortBy).append(orderBy).append(",").append("GroupListNames").append(",").append("ConductorName");
        return loadMeetingRows(sql.toString(), params, includeLocations);
    }

    /**
     * Limit "1" returns at most the first meeting time in the given order; the date flag binds
     * before the week-start fields, matching the placeholder order.
     */
    private Cursor queryMeetingTimesForWeek(SQLiteDatabase wdb, CivilDate week, boolean date) {
        StringBuilder sql = weekendMeetingWhere(date);
        sql.append(" AND ").append(BaseDatabase.dateBeforeOrEqual("meetingtimes"));
        String[] whereArgs = BaseDatabase.concatArrays(toFlagArgs(date), BaseDatabase.nameFields(DateUtils.startOfWeek(week)));
        return queryFirstRow(wdb, "meetingtimes", meetingTimesQuery().toColumnArray(), sql.toString(), whereArgs, BaseDatabase.dateOrderBy("meetingtimes", "", false), "1");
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
        String where = buildPeriodClause("specialweeks", "Week", period);
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(1));
        params.add(String.valueOf(4));
        params.add(String.valueOf(3));
        addAllArray(params, periodFields(period));
        return queryWithArgList("specialweeks", b.toColumnArray(), "(WeekType=? Or WeekType=? Or WeekType=?) " + where, params, null, null, dateOrderBy("specialweeks", null, date));
    }

    /**
     * Argument order: week bounds first, only for category -2000, then the flags chosen by
     * arrangementId, then whatever buildWhereArgs adds for the table and group.
     */
    private String[] buildTaskArgs(String table, GroupItem group, int categoryId, Bundle fields, int arrangementId, ActionUtils.ProfileFlags profiles) {
        List<String> args = new ArrayList<>();
        if (categoryId == -2000) {
            CivilDate week = filterFromBundle(fields);
            // A weekly task schedule with idTask above zero binds two week ranges, from the two
            // slots findWeekSlot returns for the filter week; every other case binds one.
            if (fields.getLong("idTask") <= 0 || !CongregationTasksPreference.isTasksScheduleWeekly(this.context)) {
                addWeekArgs(args, week);
            } else {
                NamedSlot filterWeeks = getMeetingSlot(week, false);
                NamedSlot filterToWeeks = getMeetingSlot(week, true);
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
            sb.append(periodClauseWithSuffix("assignments", "Week", week, type));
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
        b.addDateParts("Week");
        b.addColumn("WeekType");
        String where = buildPeriodClause("specialweeks", "Week", period);
        List<String> params = new ArrayList<>();
        params.add(String.valueOf(2));
        params.add(String.valueOf(6));
        addAllArray(params, periodFields(period));
        return queryWithArgList("specialweeks", b.toColumnArray(), " Not WeekType=?  And Not WeekType=? " + where, params, null, null, dateOrderBy("specialweeks", null, date));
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
        String where = buildPeriodClause("specialweeks", "Week", period);
        List<String> whereArgs = new ArrayList<>();
        addAllArray(whereArgs, periodFields(period));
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
            sb.append(periodClauseWithSuffix(table, column, week, type));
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
        b.addDateParts("Week");
        b.addColumn("WeekType");
        b.addColumn("Notes");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append(b);
        sql.append(" FROM ").append("specialweeks");
        sql.append(leftJoin("specialweeks", "publictalks_assignments", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
        sql.append(" WHERE ").append("publictalks_assignments").append(".").append("_id").append(" Is Null ").append(where);
        sql.append(" ORDER BY ").append(dateOrderBy("specialweeks", "", date));
        return rawQueryList(sql.toString(), params);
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
        sql.append(" AND ").append(BaseDatabase.dateBeforeOrEqual("meetingtimes"));
        String[] whereArgs = BaseDatabase.concatArrays(toFlagArgs(date), BaseDatabase.nameFields(DateUtils.startOfWeek(week)));
        return queryTableRows("meetingtimes", meetingTimesQuery().toColumnArray(), sql.toString(), whereArgs, BaseDatabase.dateOrderBy("meetingtimes", "", false), "");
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

    private Cursor queryMeetingTimes(final DateUtils.CivilDate date, final boolean flag ){
        // The flag arguments come before the date arguments, matching the order of the two
        // conditions. The date is moved back to the start of its week first.
        final StringBuilder selection =  weekendMeetingWhere( flag ).append(" AND ").append(BaseDatabase.dateAfterOrEqual("meetingtimes"));
        return queryTableRows(
            "meetingtimes",
            meetingTimesQuery().toColumnArray(),
            selection.toString(),
            concatArrays(toFlagArgs(flag), nameFields(DateUtils.startOfWeek( date )) ),
            dateOrderBy( "meetingtimes", "", true),
            ""
        );
    }
    private String[] buildMeetingArgs( final long id, final long type ){
        final List<String> args = new ArrayList<>();
        args.add( String.valueOf( id ) );
        // Only types 2 and 3 take today's date fields after the id. All other types bind just the
        // id.
        switch ( (int) type ) {
            case 2:
            case 3:
                addAllArray( args, nameFields(DateUtils.today() ) );
                break;
        }
        return BaseDatabase.toStringArray( args );
    }
    private String buildPublicTalkClause(final DateUtils.CivilDate date, final int filter ){
        return buildWeekFilter(date, filter, "publictalks_assignments", "" );
    }
    /**
     * Columns 17 to 19 form the start date and 20 to 22 the end date. A bound whose column 19 or
     * 22 is not above zero is treated as open. Both bounds are inclusive: a date equal to the
     * start or end still counts as in range.
     */
    private boolean isDateInRange( final DateUtils.CivilDate date, final Cursor cursor ){
        if(cursor.getInt(19) > 0){
            if(new DateUtils.CivilDate(cursor, 19, 18, 17).isAfter(date)){
                return false;
            }
        }
        return cursor.getInt(22) <= 0 || !date.isAfter(new DateUtils.CivilDate(cursor, 22, 21, 20));
    }
    private ContentValues buildContentValues( final DateUtils.CivilDate date, final int confirmed, final String notes ) {
        final ContentValues values = new ContentValues();
        date.putValues( values);
        // The week columns are written with the prefix "Week" from the start of the week
        // containing date, next to the date's own fields.
        DateUtils.startOfWeek( date).putPrefixedValues( values, "Week");
        values.put("Confirmed", confirmed);
        values.put("Notes", trimOrNull(notes));
        return values;
    }
    private Cursor queryStudents(
        final String orderBy,
        final int filter,
        final boolean grouped,
        final Bundle bundle,
        final boolean showAll,
        final StringBuilder where,
        final String[] whereArgs
    ){
        final StringBuilder sql = new StringBuilder();
        // Filter -2000 builds the assignment-aware list, with previous, next and recent
        // assignments joined per student. Every other filter uses the plain grouped list below.
        if(filter == -2000){
            final DateUtils.CivilDate date = filterFromBundle(bundle);
            final long timestamp = date.toTimestamp();
            final boolean assistant = bundle.getBoolean("AssignmentAssistant");
            final boolean hasId = bundle.containsKey( "_id" );
            final long excludedId = hasId ? bundle.getLong("_id") : 0L;
            final BaseDatabase.OrderBuilder nextOrder = new BaseDatabase.OrderBuilder( "assignments", true );
            nextOrder.addEmptyDefault();
            final BaseDatabase.OrderBuilder prevOrder = new BaseDatabase.OrderBuilder( "assignments", false );
            prevOrder.addEmptyDefault();
            final StringBuilder prevQuery = new StringBuilder();
            prevQuery.append("(Select ").append( "_id" ).append(" From ").append( "assignments" ).append(" Where ")
                .append(BaseDatabase.dateBefore("assignments"))
                .append("   And ").append( "assignments" ).append(".").append( "Absent" ).append("=? ");
            if(assistant) {
                prevQuery.append("   And ").append( "assignments" ).append(".").append( "idAssistant" ).append("=").append( "students" ).append(".").append( "_id" );
            } else {
                prevQuery.append("   And ").append( "assignments" ).append(".").append( "idStudent" ).append("=").append( "students" ).append(".").append( "_id" );
            }
            // The assignment with the bundle's _id is left out of the previous lookup. Its
            // argument is added only when the key is present, which keeps placeholders and
            // arguments in step.
            if(hasId){
                prevQuery.append("   And ").append( "assignments" ).append(".").append( "_id" ).append(" <> ? ");
            }
            prevQuery.append(" Order by ").append( prevOrder.toString() ).append(" Limit 1)");
            final StringBuilder nextQuery = new StringBuilder();
            nextQuery.append("(Select ").append( "_id" ).append(" From ").append( "assignments" ).append(" Where ")
                .append(BaseDatabase.dateAfterOrEqual("assignments"))
                .append("   And ").append( "assignments" ).append(".").append( "Absent" ).append("=? ");
            if(assistant) {
                nextQuery.append("   And ").append( "assignments" ).append(".").append( "idAssistant" ).append("=").append( "students" ).append(".").append( "_id" );
            } else {
                nextQuery.append("   And ").append( "assignments" ).append(".").append( "idStudent" ).append("=").append( "students" ).append(".").append( "_id" );
            }
            if(hasId){
                nextQuery.append("   And ").append( "assignments" ).append(".").append( "_id" ).append(" <> ? ");
            }
            nextQuery.append(" Order by ").append( nextOrder.toString() ).append(" Limit 1)");
            final StringBuilder recentQuery = new StringBuilder();
            recentQuery.append("(Select ").append( "_id" ).append(" From ").append( "assignments" ).append(" Where ")
                .append(BaseDatabase.dateAfterOrEqual("assignments"))
                .append("   And ").append( BaseDatabase.dateBeforeOrEqual("assignments") );
            if(assistant) {
                // The roles are swapped here. When picking an assistant, the recent assignment is
                // one where the student was the main participant, and the reverse when picking a
                // main participant.
                recentQuery.append("   And ").append( "assignments" ).append(".").append( "idStudent" ).append("=").append( "students" ).append(".").append( "_id" );
            } else {
                recentQuery.append("   And ").append( "assignments" ).append(".").append( "idAssistant" ).append("=").append( "students" ).append(".").append( "_id" );
            }
            // The recent subquery picks the assignment nearest the date in either direction, not
            // only the latest past one.
            recentQuery.append(" Order by ").append(" ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateTimestampExpr("assignments")).append(") ").append(" Limit 1)");
            final List<String> args = new ArrayList<>();
            final BaseDatabase.SelectBuilder studentColumns = new BaseDatabase.SelectBuilder( "students" );
            studentColumns.addColumn( "_id" );
            studentColumns.addFrom( null, studentNameSql(context), "FullName" );
            studentColumns.addColumn( "FirstName" );
            studentColumns.addColumn( "LastName" );
            studentColumns.addColumn( "IdContact" );
            studentColumns.addColumn( "thumbnailUri" );
            studentColumns.addDateParts( "Bapt" );
            studentColumns.addDateParts( "Birth" );
            studentColumns.addIfNullWith("students", "Frequency", "100", "Frequency");
            studentColumns.addRaw( prevQuery.toString(), "IdPrev" );
            studentColumns.addRaw( nextQuery.toString(), "IdNext" );
            studentColumns.addRaw( recentQuery.toString(), "IdRecent" );
            sql.append(" SELECT ").append( "students" ).append(".* ")
                .append(", ").append("AssignmentPrev").append(".").append("Assignment").append(" AS ").append("AssignmentPrev")
                .append(", ").append("AssignmentPrev").append(".").append("OtherTxt").append(" AS ").append("OtherTxt").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Year").append(" AS ").append("Year").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Month").append(" AS ").append("Month").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Day").append(" AS ").append("Day").append("Prev")
                .append(", ").append("AssignmentPrev").append(".").append("Hall").append(" AS ").append("Hall").append("Prev")
                .append(", Case when ").append("AssignmentPrev").append(".").append( "idAssistant" ).append(" = ").append( "students" ).append(".").append( "_id" ).append(" Then 1 Else 0 End AS ").append( "Assistant" ).append("Prev")
                .append(", ").append("AssignmentNext").append(".").append("Assignment").append(" AS ").append("AssignmentNext")
                .append(", ").append("AssignmentNext").append(".").append("OtherTxt").append(" AS ").append("OtherTxt").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Year").append(" AS ").append("Year").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Month").append(" AS ").append("Month").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Day").append(" AS ").append("Day").append("Next")
                .append(", ").append("AssignmentNext").append(".").append("Hall").append(" AS ").append("Hall").append("Next")
                .append(", Case when ").append("AssignmentNext").append(".").append( "idAssistant" ).append(" = ").append( "students" ).append(".").append( "_id" ).append(" Then 1 Else 0 End AS ").append( "Assistant" ).append("Next")
                .append(", ").append("AssignmentRecent").append(".").append("Assignment").append(" AS ").append("AssignmentRecent")
                .append(", ").append("AssignmentRecent").append(".").append("OtherTxt").append(" AS ").append("OtherTxt").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Year").append(" AS ").append("Year").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Month").append(" AS ").append("Month").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Day").append(" AS ").append("Day").append("Recent")
                .append(", ").append("AssignmentRecent").append(".").append("Hall").append(" AS ").append("Hall").append("Recent")
                .append(", Case when ").append("AssignmentRecent").append(".").append( "idAssistant" ).append(" = ").append( "students" ).append(".").append( "_id" ).append(" Then 1 Else 0 End AS ").append( "Assistant" ).append("Recent")
                .append(", ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateTimestampExpr("AssignmentPrev")).append(") * ").append( "Frequency" ).append(" / 100 AS ").append( "TimePrev" )
                .append(", ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateTimestampExpr("AssignmentNext")).append(") * ").append( "Frequency" ).append(" / 100 AS ").append( "TimeNext" );
            if(assistant){
                sql.append(", (Select Count(").append( "_id" ).append(") ")
                    .append(" From ").append( "assignments" ).append(" Where ")
                    .append("assignments").append(".").append( "idStudent" ).append("=? ")
                    .append("   And ").append("assignments").append(".").append( "idAssistant" ).append("=").append( "students" ).append(".").append( "_id" )
                    .append("   And ").append("assignments").append(".").append( "Absent" ).append("=? ")
                    .append(") AS ").append( "AssignmentAssistant" );
                // These two values fill the idStudent and Absent placeholders of the count
                // subquery. That subquery is earlier in the text than the inner select, so these
                // arguments must be added before any others.
                args.add( String.valueOf( bundle.getLong("idStudent") ) );
                args.add( "0" );
                // Both branches expose idChairmanLAMM and AssignmentAssistant, so readers can look
                // up the same column names either way.
                sql.append(", 0 AS ").append( "idChairmanLAMM" );
            } else {
                sql.append(", 0 AS ").append("AssignmentAssistant")
                    .append(", ").append("midweek_assignments").append(".").append("idChairmanLAMM").append(" AS ").append("idChairmanLAMM")
                    .append(", ").append("midweek_assignments").append(".").append("idTreasures")
                    .append(", ").append("midweek_assignments").append(".").append("idGems")
                    .append(", ").append("midweek_assignments").append(".").append("idCounselor1")
                    .append(", ").append("midweek_assignments").append(".").append("idCounselor2")
                    .append(", ").append("midweek_assignments").append(".").append("idLiving1")
                    .append(", ").append("midweek_assignments").append(".").append("idLiving2")
                    .append(", ").append("midweek_assignments").append(".").append("idLiving3")
                    .append(", ").append("midweek_assignments").append(".").append("idCongregationBS")
                    .append(", ").append("midweek_assignments").append(".").append("idReaderBS");
            }
            sql.append(" FROM (")
                .append(" SELECT ").append(studentColumns).append(" FROM ").append( "students" ).append(" WHERE ")
                    .append( where ).append( " ) AS students")
                .append(BaseDatabase.leftJoin("students", "assignments", "AssignmentPrev", "IdPrev", "_id")).append(BaseDatabase.leftJoin("students", "assignments", "AssignmentNext", "IdNext", "_id")).append(BaseDatabase.leftJoin("students", "assignments", "AssignmentRecent", "IdRecent", "_id"));
            // The midweek join and its columns exist only outside assistant mode. Its Monday date
            // arguments are added last to match.
            if(!assistant){
                sql.append(" LEFT OUTER JOIN ").append( "midweek_assignments" ).append(" ON ").append( dateEquals( "midweek_assignments", "Week" ) );
            }
            if(!StringUtils.isEmpty( orderBy )) {
                sql.append(" ORDER BY ").append( orderBy );
            }
            // arguments follow the order of the placeholders in the subqueries
            final String[] weekArgs = nameFields(date);
            addAllArray(args, weekArgs);
            args.add("0");
            if(hasId) {
                args.add(String.valueOf(excludedId));
            }
            addAllArray(args, weekArgs);
            args.add("0");
            if(hasId) {
                args.add(String.valueOf(excludedId));
            }
            // The recent subquery looks at assignments from 21 days before to 21 days after the
            // date. For the 10th of a 30-day month, that is the 19th of the month before through
            // the 1st of the month after. Copies are taken so the date that built weekArgs is left
            // unchanged.
            final DateUtils.CivilDate fromDate = date.copy();
            final DateUtils.CivilDate toDate = date.copy();
            fromDate.addDays( -21 );
            toDate.addDays( 21 );
            addAllArray( args, nameFields( fromDate ) );
            addAllArray( args, nameFields( toDate ) );
            addAllArray( args, whereArgs );
            if( !assistant ) {
                final DateUtils.CivilDate monday = date.copy();
                monday.backToMonday();
                addAllArray( args, nameFieldsShort( monday ) );
            }
            return rawQueryList( sql.toString(), args );
        } else {
            final StringBuilder groupDesc = buildGroupDescSelect();
            final BaseDatabase.SelectBuilder columns = createFieldFilter(context, showAll);
            sql.append(" SELECT ").append(columns).append(", 1 AS ").append("GroupSort").append(groupDesc)
                .append(" FROM ").append( "students" ).append(" WHERE ").append( where );
            // The second select adds one row of Nulls per status, with GroupSort 0. Sorting by
            // Status and then GroupSort puts each such row directly before the members of its
            // status. The WHERE clause appears twice, so its arguments are repeated.
            if( GroupingSettings.isGroupDescVisible(filter, grouped,false) ){
                appendUnionNulls(sql, "Status", showAll);
                sql.append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null")
                    .append(", 0 AS ").append( "GroupSort").append( groupDesc )
                    .append(" FROM ").append( "students" ).append(" WHERE ").append( where );
                return rawQuery( sql.append(" ORDER BY ").append("Status").append(", ").append("GroupSort").append(", ").append(orderBy).toString(), doubleArray(whereArgs) );
            } else {
                return rawQuery( sql.append(" ORDER BY ").append(orderBy).toString(), whereArgs );
            }
        }
    }
    private String[] buildFilterArgs(
        final String search, final CommonHelper.GroupItem group,
        final int filter, final Bundle bundle
    ){
        final List<String> args = new ArrayList<>();
        // A positive filter is passed on as the argument itself. The negative codes map to a 1 or
        // 0 flag, and 0 or an unlisted code adds no argument.
        if(filter > 0){
            args.add(String.valueOf( filter ));
        } else {
            switch (filter){
                case -2020:
                    args.add("1");
                    break;
                case -2000:
                    final int option = bundle.getInt("Option");
                    final DateUtils.CivilDate date = filterFromBundle(bundle);
                    args.add("1");
                    // For -2000 the order is the flag, then the hour range only when Option is
                    // -200, then the week fields.
                    if(option == -200){
                        appendAvailabilityArgs(args, date,
                            bundle.getString("HourStart"),
                            bundle.getString("HourEnd"));
                    }
                    addWeekArgs(args, date);
                    break;
                case -230:
                    args.add("0");
                    break;
                case -220:
                    args.add("1");
                    break;
                case -30:
                    args.add("0");
                    break;
                case -20:
                    args.add("1");
                    break;
                case -10:
                    args.add("1");
                    break;
                case -203:
                case -202:
                case -200:
                    args.add("1");
                    break;
                case -201:
                    args.add("0");
                    break;
            }
        }
        return buildWhereArgs(search, group, args, 1);
    }
    private StringBuilder buildStudentSelection(
        final String search, final CommonHelper.GroupItem group,
        final int filter, final StringBuilder ids
    ){
        final StringBuilder selection = new StringBuilder();
        selection.append(nameSearchFor("students", search,false))
            .append(" AND ").append( "idCongregation" ).append(" IS NULL ");
        // A disabled group, group id 5 and any group other than "all" each add one placeholder. No
        // group, or the "all" group, adds none, so the arguments must follow the same rule.
        if(group != null){
            if (group.isAllGroups()){
                selection.append(" AND ").append( "students" ).append(".").append( "Disabled" ).append("=?");
            } else if(group.id == 5L) {
                selection.append(" AND ").append( "students" ).append(".").append( "Pioneer" ).append("=?");
            } else if(!group.isNewGroup()) {
                selection.append(" AND ").append( "students" ).append(".").append( "Status" ).append("=?");
            }
        }
        if(filter == -10){
            selection.append(" AND ").append( "students" ).append(".").append( "Favorite" ).append("=?");
        }
        // ids holds a comma-prefixed list; keep the IN clause valid when it is empty
        if(ids.length() == 0){
            ids.append(",0");
        }
        return nonEmptyWhere( selection.append(" AND ").append( "students" ).append(".").append( "_id" )
            .append(" IN (").append( ids.substring(1) ).append(")") );
    }
    /**
     * Filters 1 and 2 keep the first seven days or the end of the month. Filters 3 and 4 are their
     * complements, and any other value matches every date. In a 31-day month, filter 2 accepts day
     * 24 (31 - 24 = 7) but not day 23 (8), which spans eight days.
     */
    private static boolean matchesFilter(final DateUtils.CivilDate date, final int filter){
        switch (filter){
            case 1: return date.day <= 7;
            case 2: return DateUtils.getDaysInMonth(date.year, date.month) - date.day <= 7;
            case 3: return date.day > 7;
            case 4: return DateUtils.getDaysInMonth(date.year, date.month) - date.day > 7;
        }
        return true;
    }
    /**
     * SQLite enforces the cascades only while foreign key support is on for the connection. The
     * inserts below need the table to exist, so they must follow the create.
     */
    private static void createTasksParticipantsTable(final SQLiteDatabase database ){
        database.execSQL("create table tasks_participants(" +
            "_id integer primary key autoincrement" +
            ", idTask integer" +
            ",idParticipant integer" +
            ", Frequency int" +
            ",FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE" +
            ", FOREIGN KEY(idParticipant) REFERENCES students(_id) ON DELETE CASCADE" +
            ") ");
        insertTaskParticipants(database, 1, "AttendantReception", "AttendantReceptionFrequency");
        insertTaskParticipants( database, 2, "AttendantHall", "AttendantHallFrequency");
        insertTaskParticipants( database, 3, "AttendantSoundVideo", "AttendantSoundVideoFrequency");
        insertTaskParticipants( database,4, "AttendantVideoconference", "AttendantVideoconferenceFrequency");
        insertTaskParticipants( database,5, "AttendantMicrophones", "AttendantMicrophonesFrequency");
        insertTaskParticipants( database,6, "AttendantStage", "AttendantStageFrequency");
    }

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
                if (StringUtils.isEmpty(note = cursor.getString(noteColumn)) && PersonUtils.hasAssistant(assignment)) {
                    note = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
                }
                // Either flag column set to 1 is enough to highlight the participant.
                if (cursor.getInt(flagColumn) == 1 || cursor.getInt(secondFlagColumn) == 1) {
                    highlighted = 1;
                }
            }
            if (detailed) {
                assignmentName = PersonUtils.getAssignmentText(context, cursor, assignmentColumn, null, "");
            } else {
                assignmentName = PersonUtils.getAssignmentName(context, cursor.getInt(assignmentColumn), null);
            }
        }

        boolean hasNoNote() {
            return StringUtils.isEmpty(note);
        }
    }

    private Cursor queryMidweekAssignments(int mode, DateUtils.CivilDate date, int filter, boolean ascending, boolean withDetails) {
        try {
            // Filter -10 uses an inner join, so only rows with a match in the joined tables are
            // returned. Every other filter keeps unmatched rows through a left join.
            StringBuilder builder = buildMidweekSelect(mode, filter == -10 ? ScheduleDatabase.JoinType.InnerJoin : ScheduleDatabase.JoinType.LeftJoin, withDetails);
            String where = removeLeadingAnd(buildMidweekWeekClause(date, filter));
            List args = buildTaskArgs(date, filter);
            return rawQueryList(builder.append(" WHERE ").append(where).append(" ORDER BY ")
                    .append(BaseDatabase.dateOrderBy("midweek_assignments", "", ascending)).toString(), args);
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

    private StringBuilder buildStudentWhere(String search, CommonHelper.GroupItem group, int mode, Bundle bundle, int filter, ActionUtils.ProfileFlags options) {
        StringBuilder builder = new StringBuilder();
        builder.append(nameSearchFor("students", search, false));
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
                        if (options.profileCbe && !options.profileSo && !options.profileLmmo) {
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
                        builder.append(BaseDatabase.innerJoinSimple("tasks_congregation", "tasks_participants", "_id", "idTask"));
                        builder.append(BaseDatabase.innerJoinSimple("tasks_participants", "students", "idParticipant", "_id"));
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
                        if (rowDate.isSameDay(DateUtils.copyOf(date)) && (date.isWeekday(DateUtils.CivilDate.DayOfWeek.friday)
                                || date.isWeekday(DateUtils.CivilDate.DayOfWeek.saturday)
                                || date.isWeekday(DateUtils.CivilDate.DayOfWeek.sunday))) {
                            return false;
                        }
                    }
                } else {
                    // A type 1 row covers its whole week: its date is pushed forward to that
                    // week's Sunday. Any requested date up to that Sunday then gets the same
                    // answer as a same-day match.
                    rowDate.moveToWeekday(DateUtils.CivilDate.DayOfWeek.sunday);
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
                    String[] dateArgs = BaseDatabase.nameFieldsShort(DateUtils.startOfWeek(filterFromBundle(bundle)));
                    // When an _id is in the bundle it is bound right after the week arguments of
                    // each of the two same-week subqueries, ahead of the absence arguments.
                    addAllArray(args, bundle.containsKey("_id") ? BaseDatabase.appendArgs(dateArgs, String.valueOf(bundle.getLong("_id"))) : dateArgs);
                    addAllArray(args, bundle.containsKey("_id") ? BaseDatabase.appendArgs(dateArgs, String.valueOf(bundle.getLong("_id"))) : dateArgs);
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
            if (group.isAllGroups()) {
                args.add("1");
            } else {
                args.add("0");
                if (group.id == 5L) {
                    args.add("1");
                } else if (!group.isNewGroup()) {
                    args.add(String.valueOf(group.id));
                }
            }
        }
        return buildArgs(search, BaseDatabase.toStringArray(args));
    }

    private String buildLocationWhere(CommonHelper.GroupItem group, String search) {
        StringBuilder builder = new StringBuilder();
        builder.append(nameSearchOn("locations", search, "Name"));
        if (group != null) {
            group.appendGroupFilter(builder, "locations");
        }
        return removeLeadingAnd(builder.toString());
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
        return nameGlobClause("students", search, false);
    }

    private Cursor queryPublicTalksBy(String column, String value) {
        // The column name is written into the SQL text as given, while only the value is bound as
        // a parameter.
        return rawQueryFirst(new StringBuilder().append(" SELECT ").append(publicTalksQuery()).append(", ").append("publictalks_subjects")
                .append(".").append("Name").append(" AS ").append("Subject").append(" FROM ").append("publictalks")
                .append(BaseDatabase.leftJoinSimple("publictalks", "publictalks_subjects", "idGroup", "_id")).append(" WHERE ")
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

    private static StringBuilder weekendMeetingWhere(boolean weekend) {
        return new StringBuilder("WeekendMeeting").append(" =? ");
    }

    private static void setDateRange(DateUtils.CivilDate start, DateUtils.CivilDate end, DateUtils.PeriodSpec choice) {
        int type = choice.type;
        // For 101 and 102 only the end is moved, to the chosen date. The start keeps its value.
        if (type != 101 && type != 102) {
            applyPeriod(start, end, type);
        } else {
            DateUtils.CivilDate chosen = choice.end;
            end.year = chosen.year;
            end.month = chosen.month;
            end.day = chosen.day;
        }
    }

    private StringBuilder combinedStudentSearch(String first, String second) {
        return studentSearch(StringUtils.combine(first, second));
    }

    // Joined rows repeat per group and conductor; rows with the same id are merged into one MeetingRow.
    private Cursor loadMeetingRows(String sql, List args, boolean plainNames) {
        List rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = rawQueryList(sql, args);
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
                        row.idLocation = cursor.getLong(locationIdColumn);
                        row.idGroup = cursor.getInt(groupIdColumn);
                        row.groupDesc = cursor.getString(groupDescColumn);
                    } else {
                        // Merging relies on rows with the same _id being adjacent. A repeated id
                        // after a different one starts a second MeetingRow.
                        if (row.id != cursor.getLong(idColumn)) {
                            trimLabels(row);
                            row = new MeetingRow();
                            rows.add(row);
                            row.id = cursor.getLong(idColumn);
                            row.idLocation = cursor.getLong(locationIdColumn);
                            row.locationName = cursor.getString(locationNameColumn);
                            row.idGroup = cursor.getInt(groupIdColumn);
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
                            row.conductorListIds = "";
                            row.conductorListNames = "";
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
                            row.conductorListIds = row.conductorListIds.concat(",").concat(String.valueOf(cursor.getLong(conductorIdColumn)));
                            row.conductorListNames = row.conductorListNames.concat("; ").concat(cursor.getString(conductorNameColumn));
                            // markFavorite is applied to the whole accumulated names string, right
                            // after a favourite conductor's name is appended.
                            if (!plainNames && cursor.getInt(conductorFavoriteColumn) == 1) {
                                row.conductorListNames = ActionUtils.appendStar(row.conductorListNames, context);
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
        builder.append(nameSearchColumns("publictalks", search, "Number", "Title"));
        // With skipWhenAll set, the "all" group adds no group filter.
        if (group != null && (!skipWhenAll || !group.isNewGroup())) {
            group.appendGroupFilter(builder, "publictalks");
        }
        return removeLeadingAnd(builder.toString());
    }

	/**
	 * These build the column names YearWeek, DayWeek, YearPrev and YearEnd used in the SQL.
	 */

	private void createTables( SQLiteDatabase database )
	{
		try
		{
			database.execSQL("create table congregation(_id integer primary key autoincrement, Name text not null collate nocase, Favorite int, Coordinator text,Contact text) ");
			database.execSQL("create table service_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
			database.execSQL("create table meetingtimes(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int, DayOfWeek int, WeekendMeeting int, Hour text, Notes text)");
			database.execSQL("create table students(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text collate nocase,SexMF int,thumbnailUri text,IdContact text,Disabled int,BibleReading int,InitialCall int,ReturnVisits int,Explaining int,BibleStudy int,Talk int,Assistant int,Frequency int,Prayers int,PrayersFrequency int,ChairmanLAMM int,ChairmanLAMMFrequency int,Treasures int,TreasuresFrequency int,Gems int,GemsFrequency int,Discussion int,DiscussionFrequency int,Counselor int,CounselorFrequency int,Living int,LivingFrequency int,CongregationBS int,CongregationBSFrequency int,ReaderBS int,ReaderBSFrequency int,Chairman int,ChairmanFrequency  int,ReaderW int,ReaderWFrequency int,Status int,DayBirth int,MonthBirth int,YearBirth int,DayBapt int,MonthBapt int,YearBapt int,Pioneer int,Favorite int,idCongregation integer,Rating int,Approved int,Visiting int,ListTalks text,Symposium int,idGroup int, FieldServiceMeeting int,FieldServiceMeetingFrequency int,PublicWitnessing int,PublicWitnessingFrequency int,PublicMetropolitan int,Transport int,PhoneMobile text, Email text, Notes text, FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE SET NULL) ");
			database.execSQL("create table family(_id integer primary key autoincrement, idStudent integer,idFamily integer, operation integer, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idFamily) REFERENCES students(_id) ON DELETE CASCADE) ");
			// This references specialweeks before that table is created. SQLite checks foreign
			// keys when rows are written, not when tables are created, so this order works.
			database.execSQL("create table assignments(_id integer primary key autoincrement, idStudent integer,idAssistant integer,DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Time int,StudyPointTxt text,StudyPoint int,Assignment int,Number int,OtherTxt text,Hall int,Absent int,Video int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");
			database.execSQL("create table specialweeks(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,WeekType int,Day int,Month int,Year int, Notes text)");
			database.execSQL("create table publictalks_subjects(_id integer primary key autoincrement, Name text not null collate nocase)");
			database.execSQL("create table publictalks(_id integer primary key autoincrement, Number int,Title text collate nocase,idGroup integer, Disabled int,Notes text, FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");
			database.execSQL("create table publictalks_speakers(_id integer primary key autoincrement, idTalk integer,idStudent integer, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,Title text collate nocase,idStudent integer, StudentName text collate nocase,idSymposium integer, Confirmed int,idChairman integer, Song int,idCongregation integer, idReader integer, idPrayerC integer, Prayer int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
			database.execSQL("create table midweek_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idChairmanLAMM integer, idPrayerO integer, idTreasures integer, idGems integer, idDiscussion0 integer, idDiscussion1 integer, idDiscussion2 integer, idCounselor1 integer, idCounselor2 integer, idLiving1 integer, idLiving2 integer, idLiving3 integer, idCongregationBS integer, idReaderBS integer, idPrayerC integer, halls int, discussion int, discussionTime int, livings int, living1Time int, living2Time int, living3Time int, SongS int, SongM int, SongE int, titleBibleReading text,titleTreasures text,titleDiscussion text,titleLiving1 text,titleLiving2 text,titleLiving3 text,Notes text,FOREIGN KEY(idChairmanLAMM) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerO) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTreasures) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idGems) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion0) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCounselor1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCounselor2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving3) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCongregationBS) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReaderBS) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL) ");
			database.execSQL("create table invitations(_id integer primary key autoincrement, idStudent integer, Day int,Month int,Year int,Hour text, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table invitations_dates(_id integer primary key autoincrement, idInvitation integer,DayWeek int,MonthWeek int,YearWeek int,FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table invitations_talks(_id integer primary key autoincrement, idInvitation integer,idTalk integer,FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table locations(_id integer primary key autoincrement, Name text collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer, Disabled int,Notes text) ");
			database.execSQL("create table arrangements(_id integer primary key autoincrement, idLocation integer, DayOfWeek int, Option int,HourStart text, HourEnd text, shifts int,publishers int,Transport int,Pioneer int,Elder int,Servant int,BaptizedBrother int,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,Disabled int,Notes text,FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table arrangements_groups(_id integer primary key autoincrement, idArrangement integer, idGroup integer, FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");
			database.execSQL("create table arrangements_conductors(_id integer primary key autoincrement, idArrangement integer, idConductor integer, Frequency int,FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE, FOREIGN KEY(idConductor) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments(_id integer primary key autoincrement, idLocation integer, Day int,Month int,Year int,DayOfWeek int,HourStart text, HourEnd text, shifts int,publishers int,idConductor integer, Notes text,FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments_groups(_id integer primary key autoincrement, idAssignment integer, idGroup integer, FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments_publishers(_id integer primary key autoincrement, idAssignment integer, idPublisher integer, HourStart text, HourEnd text, FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table absences(_id integer primary key autoincrement, idPublisher integer,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publishers_schedules(_id integer primary key autoincrement, idPublisher integer,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,availability int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publishers_schedules_hours(_id integer primary key autoincrement, idSchedule integer, dayOfWeek integer, HourStart text, HourEnd text, FOREIGN KEY(idSchedule) REFERENCES publishers_schedules(_id) ON DELETE CASCADE) ");
			database.execSQL("create table tasks_congregation(_id integer primary key autoincrement, Name text not null collate nocase,Number int null,Disabled int,Participants int,Elders int,Assistants int,BaptizedBrothers int,PublishersMale int,BaptizedSisters int,ServiceGroups int,Midweek int,Weekend int)");

			// Must run after tasks_congregation is created, since it fills that table.
			insertDefaultTasks(context, database);

			database.execSQL("create table tasks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Meeting int not null, Notes text) ");
			database.execSQL("create table tasks_assignments_brothers(_id integer primary key autoincrement, idAssignment integer, idTask integer,idAssigned integer, idGroup integer, FOREIGN KEY(idAssignment) REFERENCES tasks_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idAssigned) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE SET NULL) ");
			database.execSQL("create table tasks_participants(_id integer primary key autoincrement, idTask integer,idParticipant integer, Frequency int,FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idParticipant) REFERENCES students(_id) ON DELETE CASCADE) ");

			// The default rows are inserted only after every table they may reference exists.
			insertDefaultStudent(database);

			insertPublicTalks(database);

		} catch (SQLException e) {
			// A failing statement skips every later one, including the default inserts. The
			// exception is only printed, so the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first record with the same location and date whose start hour lies inside the
	 * window, or null when none does.
	 */
	private static ScheduleDatabase.ScheduleItem findScheduleItem(List list, long locationId, CivilDate weekDate, String hour)
	{
		// Accept start hours up to 45 minutes before or after the given one
		TimeOfDay time = new TimeOfDay(hour);
		time.add(0, -45);
		String hour1 = time.toHourMinuteString();
		// The time was already moved back 45 minutes, so adding 90 gives the upper bound. For
		// "10:00" the window is "09:15" to "10:45".
		time.add(0, 90);
		String hour2 = time.toHourMinuteString();
		for (ScheduleDatabase.ScheduleItem record : (List<ScheduleDatabase.ScheduleItem>) list) {
			// hourStart is compared with the bounds as strings, so it must use the same form
			// toHourMinuteString produces for the window to match by time.
			if (record.locationId==locationId && record.date.isSameDate(weekDate)
					&& StringUtils.isGreaterOrEqual(record.hourStart, hour1) && StringUtils.isGreaterOrEqual(hour2, record.hourStart)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * The first placeholder binds idPublisher. Types other than 2 and 3 add no date condition and
	 * so match all of the publisher's schedules.
	 */
	private StringBuilder buildScheduleFilter(long idPublisher, long type)
	{
		StringBuilder s = new StringBuilder();
		s.append("publishers_schedules").append(".").append("idPublisher").append(" =? ");
		switch ((int)type)
		{
		case 2:
			// Schedules already ended
			s.append(" AND ").append(
				BaseDatabase.dateBeforeWithSuffix("publishers_schedules", "End"));
			break;
		case 3:
			// Schedules not ended yet or without an end date
			s.append(" AND (").append(
				BaseDatabase.dateAfterOrEqualWithSuffix("publishers_schedules", "End"));
			// This closes the parenthesis opened for type 3. A null YearEnd marks a schedule with
			// no end date.
			s.append(" OR ").append("publishers_schedules").append(".").append(YEAR_END).append(" IS NULL) ");
			break;
		}

		return s;
	}

	/**
	 * Passes append as false, so the notes are cleared only when they equal the given note.
	 */
	private void updateTalkNotesOnly(SQLiteDatabase database, String talkNumber, String note)
	{
		updateTalkNotes(database, talkNumber, note, false);
	}

	private StringBuilder buildLocationGroupLabel()
	{
		StringBuilder s = new StringBuilder();
		// Locations with idGroup 2 get the interCong label and all others the groups label. Both
		// texts are placed between single quotes in the SQL, so they must not contain a single
		// quote.
		s.append("Case When ").append("locations").append(".")
			.append("idGroup").append(" = ").append(2).append(" Then '")
			.append(escapedResString( R.string.interCong )).append(
				"' Else '").append(escapedResString( R.string.groups ))
			.append("' End ");
		return s;
	}

	/**
	 * Rows must arrive ordered by week date and then by hall, because entries are grouped only by
	 * comparing each row with the one before it. Unordered rows would split one week into several
	 * entries.
	 */
	private Cursor queryWeekAssignments(CivilDate date, int type, String sql, List args)
	{
		List<WeekEntry> weeks = new ArrayList<>();
		WeekEntry week = new WeekEntry();
		Cursor cursor = null;
		try
		{
			cursor = rawQueryList(sql, args);
			if (cursor != null && cursor.moveToFirst())
			{
				int yearWeekColumn = cursor.getColumnIndex("Year".concat("Week"));
				int monthWeekColumn = cursor.getColumnIndex("Month".concat("Week"));
				int dayWeekColumn = cursor.getColumnIndex("Day".concat("Week"));
				int weekTypeColumn = cursor.getColumnIndex("WeekType");
				int assignmentColumn = cursor.getColumnIndex("Assignment");
				int otherTextColumn = cursor.getColumnIndex("OtherTxt");
				int videoColumn = cursor.getColumnIndex("Video");
				int hallColumn = cursor.getColumnIndex("Hall");
				int studentNameColumn = cursor.getColumnIndex("StudentName");
				int studentFavoriteColumn = cursor.getColumnIndex("StudentFavorite");
				int assistantNameColumn = cursor.getColumnIndex("AssistantName");
				int assistantFavoriteColumn = cursor.getColumnIndex("AssistantFavorite");
				int notesColumn = cursor.getColumnIndex("Notes");
				CivilDate previousDate = new CivilDate();
				// Starting at -1 makes the first row open a week entry for any non-negative hall.
				int previousHall = -1;
				do
				{
					CivilDate weekDate = new CivilDate(cursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
					int hall = cursor.getInt(hallColumn);
					// Header entry when the month changes
					if (!previousDate.isSameMonth(weekDate))
					{
						week = new WeekEntry();
						// A header entry has id 0 and no week type or hall. It leaves previousDate
						// unchanged, so the week block below still runs for the same row.
						week.id = 0L;
						week.slot = weekDate;
						week.type = type;
						weeks.add(week);
					}
					// New week entry for each week and hall
					if (!previousDate.isSameDate(weekDate) || previousHall != hall)
					{
						week = new WeekEntry();
						// The id comes from the date alone, so every hall of the same week gets
						// the same id.
						week.id = weekDate.toLong();
						week.slot = weekDate;
						week.type = type;
						week.weekType = cursor.getInt(weekTypeColumn);
						week.hall = hall;
						weeks.add(week);
						previousHall = hall;
						previousDate = weekDate;
					}
					WeekEntry.ArrangementDetail detail = new WeekEntry.ArrangementDetail();
					detail.assignmentType = cursor.getInt(assignmentColumn);
					detail.note = cursor.getString(otherTextColumn);
					detail.favorite = 0;
					// Video is checked first, so an open-arrangement row shows the placeholder
					// even when its assignment value is negative.
					if (cursor.getInt(videoColumn) == 1)
					{
						detail.name = context.getString(R.string.open_arrangement);
					}
					else if (cursor.getInt(assignmentColumn) < 0)
					{
						// A negative assignment marks a row shown by its date instead of a person.
						// Its notes, if any, follow on a second line.
						detail.name = new CivilDate(cursor).format(context);
						if (!StringUtils.isEmpty(cursor.getString(notesColumn)))
						{
							detail.name = detail.name.concat("<br></br>").concat(cursor.getString(notesColumn));
						}
					}
					else
					{
						if (StringUtils.isEmpty(detail.name = cursor.getString(studentNameColumn)) && PersonUtils.hasStudent(detail.assignmentType))
						{
							detail.name = CommonHelper.formatColoredTextFromRes(context, R.string.status_concat, context.getString(R.string.unassigned));
						}
						if (StringUtils.isEmpty(detail.assistantName = cursor.getString(assistantNameColumn)) && PersonUtils.hasAssistant(detail.assignmentType))
						{
							detail.assistantName = CommonHelper.formatColoredTextFromRes(context, R.string.status_concat, context.getString(R.string.unassigned));
						}
						// Favorite ends as 0 for video and date rows, -1 for person rows, and 1
						// when the student or the assistant is a favorite.
						detail.favorite = -1;
						if (cursor.getInt(studentFavoriteColumn) == 1)
						{
							detail.favorite = 1;
						}
						if (cursor.getInt(assistantFavoriteColumn) == 1)
						{
							detail.favorite = 1;
						}
					}
					week.assignments.add(detail);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			ErrorReporter.handle(e, context);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// The cursor is already closed here, so the result is built from the in-memory list. After
		// an error, the entries read up to that point are still returned.
		return new ScheduleCursor3(weeks);
	}

	/**
	 * Each branch adds a different set of placeholders, and the caller must bind arguments in this
	 * order. A null or all filter binds Disabled and then Status>=. Filter id 5 binds Disabled,
	 * Pioneer and Status>=. Any other non-default filter binds Disabled and Status= and returns
	 * early. A default filter binds Disabled and Status>=.
	 */
	private StringBuilder appendStudentFilter(CommonHelper.GroupItem filter, StringBuilder builder)
	{
		if (filter != null)
		{
			builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");
			if (!filter.isNewGroup())
			{
				if (filter.id == 5L)
				{
					builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
				}
				else if (!filter.isNoGroup())
				{
					builder.append(" AND ").append("students").append(".").append("Status").append("=?");
					return nonEmptyWhere(builder);
				}
			}
		}
		builder.append(" AND ").append("students").append(".").append("Status").append(">=? ");
		return nonEmptyWhere(builder);
	}

	/**
	 * Only disabled talks with the given number are matched, and every match is enabled again.
	 * With append, the note is added to the existing notes. Without it, the notes are cleared only
	 * when they equal the note and are otherwise left as they are.
	 */
	private void updateTalkNotes(SQLiteDatabase database, String talkNumber, String note, boolean append)
	{
		String where = "Number".concat(" =? And ").concat("Disabled").concat(" =? ");
		String[] whereArgs = {talkNumber, "1"};
		String notes = BaseDatabase.queryString(database, "publictalks", "Notes", where, whereArgs);
		ContentValues values = new ContentValues();
		if (append)
		{
			values.put("Notes", StringUtils.append(notes, note));
		}
		else if (StringUtils.isEqual(notes, note))
		{
			values.putNull("Notes");
		}
		values.put("Disabled", Integer.valueOf(0));
		database.update("publictalks", values, where, whereArgs);
	}

    private BaseDatabase.SelectBuilder absenceProjection(boolean withNames) {
        BaseDatabase.SelectBuilder projection = new BaseDatabase.SelectBuilder("absences");
        projection.addColumn("_id");
        projection.addColumn("idPublisher");
        projection.addDateParts("Ini");
        projection.addDateParts("End");
        projection.addColumn("Notes");
        if (withNames) {
            projection.addRaw(getDefaultStudentName(), "FullName");
            projection.addFrom("students", "FirstName", "FirstName");
            projection.addFrom("students", "LastName", "LastName");
            projection.addFrom("students", "IdContact", "IdContact");
            projection.addFrom("students", "thumbnailUri", "thumbnailUri");
            projection.addFrom("students", "Pioneer", "Pioneer");
        }
        return projection;
    }

    /**
     * Builds the student list, optionally adding the rows of a second SELECT over the same filter.
     * Preference -2000 is handed to studentBasedQuery unchanged. Otherwise studentFilter is the
     * WHERE clause of each SELECT, so studentArgs must hold one value per "?" in it, in order.
     */
    private Cursor buildGroupQuery(String mode, long weekBase, int preference,
                                   boolean includeInactive, Bundle cachedFilter,
                                   boolean removeDisabled,
                                   boolean withAbsence,
                                   ActionUtils.ProfileFlags profile,
                                   StringBuilder studentFilter,
                                   String[] studentArgs) {
        if (preference == -2000) {
            return buildStudentQuery(mode, weekBase, preference, includeInactive,
                    cachedFilter, removeDisabled,
                    withAbsence,
                    studentFilter,
                    studentArgs);
        }
        boolean showBlocks = GroupingSettings.isGroupDescVisible(preference, includeInactive, withAbsence);
        StringBuilder query = new StringBuilder();

        StringBuilder groupDesc = new StringBuilder();
        // With showBlocks, statuses other than 4, 3 and 1 are split into two labels by SexMF.
        // Without it they share one label. The quoted texts are read from string resources each
        // time the query is built.
        if (showBlocks) {
            groupDesc.append(", Case ");
            groupDesc.append("Status");
            groupDesc.append(" When ");
            groupDesc.append(4);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755463));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(3);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755559));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(1);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755875));
            groupDesc.append("' ");
            groupDesc.append(" Else Case When ");
            groupDesc.append("SexMF");
            groupDesc.append("=0 then '");
            groupDesc.append(escapedResString(2131755606));
            groupDesc.append("' Else '");
            groupDesc.append(escapedResString(2131755605));
            groupDesc.append("' End End AS ");
            groupDesc.append("GroupDesc");
        } else {
            groupDesc.append(", Case ");
            groupDesc.append("Status");
            groupDesc.append(" When ");
            groupDesc.append(4);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755462));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(3);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755556));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(1);
            groupDesc.append(" Then '");
            groupDesc.append(escapedResString(2131755875));
            groupDesc.append("' ");
            groupDesc.append(" Else '");
            groupDesc.append(escapedResString(2131755446));
            groupDesc.append("' End AS ");
            groupDesc.append("GroupDesc");
        }

        // Holds one ", Null" per column added to columnsSql after SexMF. The second SELECT lists
        // SexMF, then these Nulls, then GroupSort and GroupDesc. A column added below without its
        // matching Null leaves the two SELECTs with different column counts. For example, Prayers
        // adds 2 columns and 2 Nulls, and the LMMO block adds 16 of each.
        StringBuilder extraNull = new StringBuilder();

        SelectBuilder columnsSql = buildStudentListColumns(context, removeDisabled);
        columnsSql.addColumn("SexMF");

        // Column Prayers ---------------------------------------------------------------------
        columnsSql.addColumn("Prayers");
        columnsSql.addIfNullOfColumn("PrayersFrequency", "100");
        extraNull.append(", Null");
        extraNull.append(", Null");


        // Columns from Chairman to CBE / PTC Readers --------------------------------------------------
        if (profile.profilePtc && !profile.profileCbe && !profile.profileLmmo) {
            columnsSql.addColumn("Chairman");
            columnsSql.addIfNullOfColumn("ChairmanFrequency", "100");
            extraNull.append(", Null");
            extraNull.append(", Null");
        } else {
            if (profile.profileLmmo) {
                columnsSql.addColumn("ChairmanLAMM");
                columnsSql.addIfNullOfColumn("ChairmanLAMMFrequency", "100");
                columnsSql.addColumn("Treasures");
                columnsSql.addIfNullOfColumn("TreasuresFrequency", "100");
                columnsSql.addColumn("Gems");
                columnsSql.addIfNullOfColumn("GemsFrequency", "100");
                columnsSql.addColumn("discussion");
                columnsSql.addIfNullOfColumn("DiscussionFrequency", "100");
                columnsSql.addColumn("Counselor");
                columnsSql.addIfNullOfColumn("CounselorFrequency", "100");
                columnsSql.addColumn("Living");
                columnsSql.addIfNullOfColumn("LivingFrequency", "100");
                columnsSql.addColumn("CongregationBS");
                columnsSql.addIfNullOfColumn("CongregationBSFrequency", "100");
                columnsSql.addColumn("ReaderBS");
                columnsSql.addIfNullOfColumn("ReaderBSFrequency", "100");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
            }
            if(profile.profileCbe || profile.profilePtc) {
                columnsSql.addColumn("Chairman");
                columnsSql.addIfNullOfColumn("ChairmanFrequency", "100");
                columnsSql.addColumn("ReaderW");
                columnsSql.addIfNullOfColumn("ReaderWFrequency", "100");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
                extraNull.append(", Null");
            }
        }

        // Complete query -----------------------------------------------------------------------
        query.append(" SELECT ");
        query.append(columnsSql);
        query.append(", 1 AS ");
        query.append("GroupSort");
        query.append(groupDesc);
        query.append(" FROM ");
        query.append("students");
        query.append(" WHERE ");
        query.append(studentFilter);
        String[] finalArgs = studentArgs;
        String groupBy = "";
        // Student rows carry GroupSort 1 and rows from the second SELECT carry 0. Among rows with
        // equal Status and SexMF, the 0 rows therefore sort first, and mode orders what is left.
        // Without showBlocks only mode decides the order.
        if (showBlocks) {
            groupBy = "Status".concat(" Desc, ").concat("SexMF")
                    .concat(" Desc, ").concat("GroupSort").concat(", ");
            appendUnionNulls(query, "Status", removeDisabled);

            query.append(", ");
            query.append("SexMF");
            query.append(extraNull);
            query.append(", 0 AS ");
            query.append("GroupSort");
            query.append(groupDesc);
            query.append(" FROM ");
            query.append("students");
            query.append(" WHERE ");
            query.append(studentFilter);
            // studentFilter now appears in both SELECTs, so its arguments are needed twice.
            // Passing studentArgs alone would leave the second set of placeholders unbound. For
            // example, a filter with 2 '?' gives 4 placeholders here, and finalArgs must hold 4
            // values.
            finalArgs = doubleArray(studentArgs);
        }

        query.append(" ORDER BY ").append(groupBy).append(mode);

        return rawQuery(query.toString(), finalArgs);
    }

    /**
     * Uses the same Status codes as the GroupDesc column, but adds a label for Status 2. Every
     * other value, including null Status, gets the Else label.
     */
    private StringBuilder groupDescCase() {
        return new StringBuilder().append(" Case ")
                .append("Status")
                .append(" When ")
                .append(4)
                .append(" Then '")
                .append(escapedResString(2131755463))
                .append("' ")
                .append(" When ")
                .append(3)
                .append(" Then '")
                .append(escapedResString(2131755559))
                .append("' ")
                .append(" When ")
                .append(2)
                .append(" Then '")
                .append(escapedResString(2131755447))
                .append("' ")
                .append(" When ")
                .append(1)
                .append(" Then '")
                .append(escapedResString(2131755872))
                .append("' ")
                .append(" Else '")
                .append(escapedResString(2131755573))
                .append("' End ");
    }

    /**
     * Every "?" appended here is a placeholder the caller must bind in the same order. An option
     * above 0 binds a group id, option 0 adds no selection clause, and -240 adds no placeholder.
     * Rows with a non-null idCongregation are always excluded.
     */
    private StringBuilder buildStudentFilter(String groupId,
                                             CommonHelper.GroupItem group,
                                             int option,
                                             Bundle cachedFilter) {
        StringBuilder result = new StringBuilder();
        result.append(buildTableFilter("students", groupId, false));
        result.append(" AND ");
        result.append("idCongregation");
        result.append(" IS NULL ");
        // student selection ----------------------------------------------------------------------
        if (option > 0) {
            result.append(" AND ");
            result.append("students");
            result.append(".");
            result.append("idGroup");
            result.append("=? ");
        } else {
            switch (option) {
                case -10:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("Favorite");
                    result.append("=?");
                    break;
                case -201:
                case -200:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("PublicWitnessing");
                    result.append("=?");
                    break;
                case -202:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("PublicMetropolitan");
                    result.append("=?");
                    break;
                case -203:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("Transport");
                    result.append("=?");
                    break;
                case -30:
                case -20:
                    result.append(" AND ");
                    result.append("SexMF");
                    result.append("=?");
                    break;
                case -220:
                case -230:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("FieldServiceMeeting");
                    result.append("=?");
                    break;
                case -240:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("idGroup");
                    result.append(" Is Null ");
                    break;
                case -2000:
                    // cachedFilter must be non-null for -2000 and -2020, because values are read
                    // from it. appendAbsenceFilter is applied for every sub-option, including the
                    // default, which adds no clause of its own.
                    int subOption = cachedFilter.getInt("Option");
                    switch(subOption) {
                        case (-220):
                            result.append(" AND ");
                            result.append("students");
                            result.append(".");
                            result.append("FieldServiceMeeting");
                            result.append("=?");

                            // The id lists are written between the parentheses as given, not
                            // bound. They must therefore already be comma-separated ids. An empty
                            // list leaves groups or conductors unrestricted.
                            String groupIds = cachedFilter.getString("GroupListIds");
                            if (!StringUtils.isEmpty(groupIds)) {
                                result.append(" AND ");
                                result.append("students");
                                result.append(".");
                                result.append("idGroup");
                                result.append(" IN (");
                                result.append(groupIds);
                                result.append(")");
                            }
                            String conductorIds = cachedFilter.getString("ConductorListIds");
                            if (!StringUtils.isEmpty(conductorIds)) {
                                result.append(" AND ");
                                result.append("students");
                                result.append(".");
                                result.append("_id");
                                result.append(" IN (");
                                result.append(conductorIds);
                                result.append(")");
                            }
                            break;
                        case(-200):
                            result.append(" AND ");
                            result.append("students");
                            result.append(".");
                            result.append("PublicWitnessing");
                            result.append("=?");

                            // Here the listed publishers are excluded rather than selected.
                            String publisherListIds = cachedFilter.getString("PublisherListIds");
                            if (!StringUtils.isEmpty(publisherListIds)) {
                                result.append(" AND NOT ");
                                result.append("students");
                                result.append(".");
                                result.append("_id");
                                result.append(" IN (");
                                result.append(publisherListIds);
                                result.append(")");
                            }
                            appendAvailableStudentsClause(result);
                            break;
                        default:
                            break;
                    }
                    appendAbsenceFilter(result);
                    break;
                case -2020:
                    result.append(" AND ");
                    result.append("students");
                    result.append(".");
                    result.append("FieldServiceMeeting");
                    result.append("=?");
                    String groupIds = cachedFilter.getString("idGroup");
                    // An empty idGroup or the value -2 adds no group restriction.
                    if (!StringUtils.isEmpty(groupIds) && !groupIds.equals(String.valueOf(-2))) {
                        result.append(" AND ");
                        result.append("students");
                        result.append(".");
                        result.append("idGroup");
                        result.append(" IN (");
                        result.append(groupIds);
                        result.append(")");
                    }
                    break;
                default:
                    break;
            }
        }
        return appendStudentFilter(group, result);
    }

    /**
     * Appends every non-null value of every column in every row to target, skipping ids already
     * present. Values are read with getLong, so each column must hold an integer id. A null or
     * empty cursor leaves target unchanged. Errors are reported and swallowed, and target keeps
     * what was appended before the failure.
     */
    private void collectIdList(StringBuilder target,
                               StringBuilder query,
                               List filterArgs) {
        Cursor cursor = null;
        try {
            cursor = rawQueryList(query.toString(), filterArgs);
            if (cursor != null && cursor.moveToFirst()) {
                int cols = cursor.getColumnCount();
                do {
                    for (int col = 0; col < cols; col++) {
                        if (!cursor.isNull(col)) {
                            // Each id is stored as ",<id> " so the membership test matches whole
                            // ids only. For example, with ",123 " in target, adding 12 looks for
                            // ",12 ", which is not found, so 12 is appended. Without the trailing
                            // space, ",12" would match inside ",123". A non-empty result always
                            // begins with a comma.
                            String assignmentIds = ",".concat(String.valueOf(cursor.getLong(col))).concat(" ");
                            if (target.indexOf(assignmentIds) < 0) {
                                target.append(assignmentIds);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private SelectBuilder arrangementProjection(boolean withLocationName) {
        SelectBuilder projection = new BaseDatabase.SelectBuilder("arrangements");
        projection.addColumn("_id");
        projection.addColumn("idLocation");
        projection.addColumn("Disabled");
        projection.addColumn("DayOfWeek");
        projection.addColumn("Option");
        projection.addColumn("HourStart");
        projection.addColumn("HourEnd");
        projection.addColumn("shifts");
        projection.addColumn("publishers");
        projection.addColumn("Transport");
        projection.addColumn("Pioneer");
        projection.addColumn("Elder");
        projection.addColumn("Servant");
        projection.addColumn("BaptizedBrother");
        projection.addDateParts("Ini");
        projection.addDateParts("End");
        projection.addColumn("Notes");
        if (withLocationName) {
            projection.addFrom("locations", "Name", "LocationName");
            projection.addFrom("locations", "idGroup", "idGroup");

            projection.addRawBuilder(buildLocationGroupLabel(),
                    "GroupDesc");
        }
        return projection;
    }

    /**
     * Copies discussion assignments from midweek_assignments into assignments. It writes one row
     * per non-null hall id, each with Assignment 5. Only the weeks listed in the selection are
     * copied.
     */
    private void insertMidweekAssignments(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.query("midweek_assignments",
                        new String[] {
                                "YearWeek",
                                "MonthWeek",
                                "DayWeek",
                                "Year",
                                "Month",
                                "Day",
                                "idDiscussion0",
                                "idDiscussion1",
                                "idDiscussion2",
                                "discussionTime",
                                "titleDiscussion"
                        },
                    "(Not idDiscussion0 Is Null Or Not idDiscussion1 Is Null Or Not idDiscussion2 Is Null)  And ((YearWeek = 2021 and MonthWeek=3 and DayWeek=19)   Or (YearWeek = 2021 and MonthWeek=4 and DayWeek=17)   Or (YearWeek = 2021 and MonthWeek=5 and DayWeek=7)   Or (YearWeek = 2021 and MonthWeek=6 and DayWeek=5)   Or (YearWeek = 2021 and MonthWeek=7 and DayWeek=2)   Or (YearWeek = 2021 and MonthWeek=8 and DayWeek=20)   Or (YearWeek = 2021 and MonthWeek=9 and DayWeek=11)   Or (YearWeek = 2021 and MonthWeek=10 and DayWeek=22)   Or (YearWeek = 2021 and MonthWeek=11 and DayWeek=27)   Or (YearWeek = 2022 and MonthWeek=0 and DayWeek=31)   Or (YearWeek = 2022 and MonthWeek=1 and DayWeek=28)   Or (YearWeek = 2022 and MonthWeek=2 and DayWeek=28)   Or (YearWeek = 2022 and MonthWeek=3 and DayWeek=25))",
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int colYearWeek = cursor.getColumnIndex("YearWeek");
                int colMonthWeek = cursor.getColumnIndex("MonthWeek");
                int colDayWeek = cursor.getColumnIndex("DayWeek");
                int colYear = cursor.getColumnIndex("Year");
                int colMonth = cursor.getColumnIndex("Month");
                int colDay = cursor.getColumnIndex("Day");
                int colAssignmentHall0 = cursor.getColumnIndex("idDiscussion0");
                int colAssignmentHall1 = cursor.getColumnIndex("idDiscussion1");
                int colAssignmentHall2 = cursor.getColumnIndex("idDiscussion2");
                int colDiscussionTime = cursor.getColumnIndex("discussionTime");
                int colDiscussionTitle = cursor.getColumnIndex("titleDiscussion");
                do {
                    // A fresh ContentValues per source row keeps one week's Time and Notes out of
                    // the next week's rows. Those two keys are only put when non-null.
                    ContentValues assignment = new ContentValues();
                    assignment.put("Assignment", Integer.valueOf(5));
                    new DateUtils.CivilDate(cursor, colYear, colMonth, colDay)
                            .putValues(assignment);
                    new DateUtils.CivilDate(cursor, colYearWeek, colMonthWeek, colDayWeek)
                            .putPrefixedValues(assignment, "Week");
                    if(!cursor.isNull(colDiscussionTime)) {
                        assignment.put("Time", Integer.valueOf(cursor.getInt(colDiscussionTime)));
                    }
                    if(!cursor.isNull(colDiscussionTitle)) {
                        assignment.put("Notes", cursor.getString(colDiscussionTitle));
                    }

                    // The same values object is inserted up to three times. Each insert overwrites
                    // idStudent and Hall and keeps the shared date, week, time and notes. A source
                    // row with all three ids null inserts nothing.
                    if(!cursor.isNull(colAssignmentHall0)) {
                        assignment.put("idStudent", Long.valueOf(cursor.getLong(colAssignmentHall0)));
                        assignment.put("Hall", Integer.valueOf(0));
                        insertRow(db, "assignments", assignment);
                    }
                    if(!cursor.isNull(colAssignmentHall1)) {
                        assignment.put("idStudent", Long.valueOf(cursor.getLong(colAssignmentHall1)));
                        assignment.put("Hall", Integer.valueOf(1));
                        insertRow(db, "assignments", assignment);
                    }
                    if(!cursor.isNull(colAssignmentHall2)) {
                        assignment.put("idStudent", Long.valueOf(cursor.getLong(colAssignmentHall2)));
                        assignment.put("Hall", Integer.valueOf(2));
                        insertRow(db, "assignments", assignment);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, and the loop stops at the failing row. The
            // cursor is still closed below, because the catch does not return.
            ErrorReporter.logException(e);
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * A bundle with no date falls back to today, so callers always receive a date.
     */
    private DateUtils.CivilDate filterFromBundle(Bundle bundle) {
        DateUtils.CivilDate filter = new DateUtils.CivilDate(bundle);
        return filter.isEmpty() ? DateUtils.today() : filter;
    }

    /**
     * The placeholder count depends on weekType: one for 1, 2, 6 and the YearWeek default, and
     * three for 10. Callers must pass matching arguments, plus any the search filter adds.
     */
    private String weekFilter(int weekType, String xId) {
        StringBuilder result = new StringBuilder();
        switch (weekType) {
            case 1:
            case 2:
            case 6:
                result.append("WeekType");
                result.append("=?");
                break;
            case 10:
                result.append("(");
                result.append("WeekType");
                result.append("=? Or ");
                result.append("WeekType");
                result.append("=? Or ");
                result.append("WeekType");
                result.append("=?)");
                break;
            default:
                result.append("Year");
                result.append("Week");
                result.append("=?");
                break;
        }
        result.append(nameSearchOn("specialweeks", xId, "Notes"));
        return result.toString();
    }

    private SelectBuilder assignmentProjection() {
        SelectBuilder projection = new BaseDatabase.SelectBuilder("assignments");
        projection.addColumn("_id");
        projection.addColumn("idStudent");
        projection.addColumn("idAssistant");
        projection.addDateParts("Week");
        projection.addStandardColumns();
        projection.addColumn("Time");
        projection.addColumn("StudyPoint");
        projection.addColumn("StudyPointTxt");
        projection.addColumn("Number");
        projection.addColumn("Assignment");
        projection.addColumn("OtherTxt");
        projection.addColumn("Hall");
        projection.addColumn("Video");
        projection.addColumn("Absent");
        projection.addColumn("Notes");
        projection.addColumn("idSpecialEvent");
        return projection;
    }

    private StringBuilder sqlBuilderFor(String studentTable) {
        return nonEmptyWhere(new StringBuilder(studentClause(studentTable)));
    }

    private StringBuilder buildAssignmentFilter(String searchTerm, CommonHelper.GroupItem group, int dialogType, Bundle args) {
        StringBuilder builder = new StringBuilder();

        builder.append(nameSearchFor("students", searchTerm, false));

        // This keeps only students that belong to no congregation.
        builder.append(" AND ").append("idCongregation").append(" IS NULL ");

        // Placeholders are appended in a fixed order: search, then this switch, then the group
        // clauses. The caller's arguments must follow the same order. An unlisted dialogType or
        // Assignment value adds no clause and no placeholder.
        switch (dialogType) {
            case -2000:
                if (args.getBoolean("AssignmentAssistant")) {
                    builder.append(" AND ").append("Assistant").append("=?");

                    if (args.containsKey("idStudent"))
                        builder.append(" AND ").append("_id").append("<>?");
                }
                else {
                    if (args.containsKey("Assignment")) {
                        switch (args.getInt("Assignment")) {
                            case 66:
                                builder.append(" AND ").append("Talk").append("=?");
                                break;

                            case 65:
                                builder.append(" AND ").append("Explaining").append("=?");
                                break;

                            case 20:
                                builder.append(" AND ").append("InitialCall").append("=?");
                                break;

                            // Codes 30, 40 and 50 all filter on ReturnVisits, and 66 and 70 both
                            // filter on Talk.
                            case 30:
                            case 40:
                            case 50:
                                builder.append(" AND ").append("ReturnVisits").append("=?");
                                break;

                            case 5:
                                builder.append(" AND ").append("discussion").append("=?");
                                break;

                            case 10:
                                builder.append(" AND ").append("BibleReading").append("=?");
                                break;

                            case 60:
                                builder.append(" AND ").append("BibleStudy").append("=?");
                                break;

                            case 70:
                                builder.append(" AND ").append("Talk").append("=?");
                                break;
                        }
                    }

                    if (args.containsKey("idAssistant"))
                        builder.append(" AND ").append("students").append(".").append("_id").append("<>?");
                }

                if (args.containsKey("SexMF")) {
                    // Bundle.getInt returns 0 when the key is absent, so without "Assignment" the
                    // single-placeholder branch runs. This branch adds three placeholders in
                    // order: sex, then the idFamily match, then the idStudent match.
                    if (args.getInt("Assignment") == 20) {
                        // same sex, or a family member of the student
                        builder.append(" AND (");
                        builder.append("SexMF").append("=? ");
                        builder.append(" Or ");
                        builder.append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("family").append(" Where ").append("idFamily").append(" = ?)");
                        builder.append(" Or ");
                        builder.append("students").append(".").append("_id").append(" IN (Select ").append("idFamily").append(" From ").append("family").append(" Where ").append("idStudent").append(" = ?)");
                        builder.append(")");
                    }
                    else builder.append(" AND ").append("SexMF").append("=? ");
                }

                builder.append(" AND ").append("Frequency").append(" > ? ");

                // When an assignment is being swapped, each NOT IN subquery gets one extra
                // placeholder. It leaves that assignment out, so the person currently on it is not
                // excluded by their own slot.
                boolean swapMain = args.containsKey("_id");

                // exclude students already assigned in the same week
                builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idStudent").append(" From ").append("assignments").append(" Where ").append(dateEquals("assignments", "Week")).append("   And Not ").append("idStudent").append(" Is Null ");
                if (swapMain) builder.append("   And ").append("_id").append(" <> ? ");
                builder.append(")");

                builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idAssistant").append(" From ").append("assignments").append(" Where ").append(dateEquals("assignments", "Week")).append("   And Not ").append("idAssistant").append(" Is Null ");
                if (swapMain) builder.append("   And ").append("_id").append(" <> ? ");
                builder.append(")");

                appendAbsenceFilter(builder);
                break;

            case -150:
                builder.append(" AND ").append("Frequency").append(" > ? ");
                break;

            case -140:
            case -120:
                builder.append(" AND ").append("Frequency").append(" = ? ");
                break;

            case -130:
                builder.append(" AND ").append("Frequency").append(" > ? ");
                builder.append(" AND ").append("Frequency").append(" < ? ");
                break;

            case -110:
            case -40:
                // This adds six placeholders, plus one more for Assistant below. A NULL
                // BibleReading or Talk passes as well as a match.
                builder.append(" AND (")
                        .append("BibleReading").append(" = ? Or ").append("BibleReading").append(" Is Null) ")
                        .append(" AND ").append("InitialCall").append(" = ? ")
                        .append(" AND ").append("ReturnVisits").append(" = ? ")
                        .append(" AND ").append("Explaining").append(" = ? ")
                        .append(" AND ").append("BibleStudy").append(" = ? ")
                        .append(" AND (").append("Talk").append(" = ? Or ").append("Talk").append(" Is Null) ");

                builder.append(" AND ").append("Assistant").append(" = ? ");
                break;

            case -100:
                builder.append(" AND ").append("Assistant").append(" = ? ");
                break;

            case -90:
                builder.append(" AND ").append("Talk").append(" = ? ");
                break;

            case -85:
                builder.append(" AND ").append("Explaining").append(" = ? ");
                break;

            case -80:
                builder.append(" AND ").append("BibleStudy").append(" = ? ");
                break;

            case -70:
                builder.append(" AND ").append("ReturnVisits").append(" = ? ");
                break;

            case -60:
                builder.append(" AND ").append("InitialCall").append(" = ? ");
                break;

            case -50:
                builder.append(" AND ").append("BibleReading").append(" = ? ");
                break;

            case -30:
            case -20:
                builder.append(" AND ").append("SexMF").append("=?");
                break;

            case -10:
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=?");
                break;
        }

        // A non-null group always adds the Disabled placeholder. A second one is added unless the
        // group is all groups or a new group, as the Pioneer test for id 5, Status >= for id 2, or
        // Status = otherwise.
        if (group != null) {
            builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");

            if (group.isAllGroups() == false) {
                if (group.id == 5L)
                    builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
                else
                if (group.id == 2L)
                    builder.append(" AND ").append("students").append(".").append("Status").append(">=?");
                else
                if (group.isNewGroup() == false)
                    builder.append(" AND ").append("students").append(".").append("Status").append("=?");
            }
        }

        return nonEmptyWhere(builder);
    }

    private void updateListTalks(SQLiteDatabase db) {
        Cursor c = null;
        try {
            SelectBuilder select = new SelectBuilder("students");
            select.addColumn("_id");
            select.addColumn("ListTalks");

            // An empty selection reads every student. An exception in any update ends the loop, so
            // the students after it are not processed.
            c = db.query("students", select.toColumnArray(), "", null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idCol = c.getColumnIndex("_id"),
                    listTalksCol = c.getColumnIndex("ListTalks");

                do {
                    updateTalkSpeakers(db, c.getLong(idCol), c.getString(listTalksCol), false);
                }
                while (c.moveToNext());
            }
        }
        catch (Exception error) {
            ErrorReporter.report(error, context);
        }
        finally {
            if (c != null) c.close();
        }
    }

    private SelectBuilder midweekAssignmentsQuery(boolean details) {
        SelectBuilder select = new SelectBuilder("midweek_assignments");

        select.addColumn("_id");

        select.addDateParts("Week");
        select.addTimeColumns();

        select.addColumn("idChairmanLAMM");
        select.addColumn("idPrayerO");

        select.addColumn("idTreasures");
        select.addColumn("idGems");

        select.addColumn("idCounselor1");
        select.addColumn("idCounselor2");

        select.addColumn("idLiving1");
        select.addColumn("idLiving2");
        select.addColumn("idLiving3");

        select.addColumn("idCongregationBS");
        select.addColumn("idReaderBS");

        select.addColumn("idPrayerC");

        select.addColumn("halls");
        select.addColumn("livings");

        if (details) {
            select.addColumn("living1Time");
            select.addColumn("living2Time");
            select.addColumn("living3Time");

            select.addColumn("SongS");
            select.addColumn("SongM");
            select.addColumn("SongE");

            select.addColumn("titleBibleReading");
            select.addColumn("titleTreasures");
            select.addColumn("titleLiving1");
            select.addColumn("titleLiving2");
            select.addColumn("titleLiving3");
        }

        select.addColumn("Notes");

        return select;
    }

    private static boolean isEligiblePair(DateUtils.CivilDate a, DateUtils.CivilDate b, boolean ineligible) {
		// With ineligible false this is true only when a is before b; with ineligible true, only
		// when a is after b. Equal dates always give false. For example, a = the 3rd and b = the
		// 5th gives true with ineligible false and false with ineligible true.
		return a.isSameDate(b) == false && (a.isAfter(b) ^ ineligible) == false;
	}

    private Cursor publicTalkQuery(String sql, String filter, List filterArgs, int groupTalkID, long excludedSpeakerID) {
        String orderTableLast = dateOrderBy("TableLast", "", false).toString();

        SelectBuilder select = publicTalksQuery();
        // id of the most recent assignment of each talk
        select.addRaw("(Select _id  From publictalks_assignments AS TableLast  Where TableLast.idTalk=publictalks._id    And TableLast.idCongregation Is Null   Order by " + orderTableLast +
                "  Limit 1)", "IdLast");

        StringBuilder select2nd = new StringBuilder();

        select2nd.append(" SELECT ").append("publictalks").append(".* ").
                append(", 1 AS ").append("GroupSort").
                append(", ").
                append("publictalks_subjects").append(".").append("Name").
                append(" AS ").append("Subject").
                append(", ").append(getDefaultStudentName()).
                append(" AS ").append("StudentName").
                append(", ").
                append("TableLast").append(".").append("Year").
                append(" AS ").append("Year").append("Last").
                append(", ").append("TableLast").append(".").append("Month").
                append(" AS ").append("Month").append("Last").
                append(", ").append("TableLast").append(".").append("Day").
                append(" AS ").append("Day").append("Last");

        select2nd.append(" FROM (");

        select2nd.append(" SELECT ").append(select).append(" FROM ").append("publictalks");

        // Being an inner join, this drops talks that have no speaker row and repeats a talk once
        // per matching speaker row.
        if (excludedSpeakerID != 0)
            select2nd.append(BaseDatabase.innerJoinSimple("publictalks", "publictalks_speakers", "_id", "idTalk"));

        if (StringUtils.isEmpty(filter) == false)
            select2nd.append(" WHERE ").append(filter);

        // The derived table keeps the name publictalks so the outer publictalks.* and the joins
        // below still resolve.
        select2nd.append(" ) AS ").append("publictalks").
                append(BaseDatabase.leftJoin("publictalks", "publictalks_assignments", "TableLast", "IdLast", "_id")).
                append(BaseDatabase.leftJoinSimple("TableLast", "students", "idStudent", "_id")).
                append(BaseDatabase.leftJoinSimple("publictalks", "publictalks_subjects", "idGroup", "_id"));

        boolean withGroupRows = PublicTalkListActivity.isGroupedView(groupTalkID, excludedSpeakerID);

        if (withGroupRows) {
            // one header row per subject group
            select2nd.append(" UNION ALL ");

            // UNION ALL pairs columns by position, so this row must list exactly as many columns
            // as the talk SELECT, in the same order. GroupSort is 0 here and 1 for talk rows,
            // which lets the sort tell headers from talks.
            select2nd.append(" SELECT DISTINCT ").
                    append("0").
                    append(", Null").
                    append(", Null, ").
                    append("idGroup").
                    append(", Null, Null, ").
                    append("Null").
                    append(", 0 AS ").append("GroupSort").
                    append(", ifnull(").append("publictalks_subjects").append(".").append("Name").append(", '").
                    append(context.getString(R.string.talk_group_default)).
                    append("') AS ").append("Subject").
                    append(", Null, Null, Null, Null");

            select2nd.append(" FROM ").
                    append("publictalks").
                    append(BaseDatabase.leftJoinSimple("publictalks", "publictalks_subjects", "idGroup", "_id"));

            if (StringUtils.isEmpty(filter) == false)
                select2nd.append(" WHERE ").append(filter);

            // The filter is written a second time in the header SELECT, so its placeholders occur
            // twice, and the argument list has to cover both copies in order.
            duplicateList(filterArgs);
        }

        select2nd.append(" ORDER BY ").append(sql);

        return rawQueryList(select2nd.toString(), filterArgs);
    }

    private StringBuilder buildStudentFilter(String searchTerm, CommonHelper.GroupItem group, int dialogType) {
        StringBuilder builder = new StringBuilder();

        builder.append(nameSearchFor("students", searchTerm, false));

        if (group != null) {
            // Group -5 adds no placeholder and keeps only students that belong to a congregation.
            if (group.id != -5L)
                group.appendFilterClause(builder, "students", "idCongregation");
            else
                builder.append(" AND NOT ").append("students").append(".").append("idCongregation").append(" IS NULL ");
        }

        switch (dialogType) {
            case -1:
                builder.append(" And ")
                        .append("Status").append(">=? ")
                        .append(" And ")
                        .append("SexMF").append(" =? ");
                break;

            case 0:
                builder.append(approvedClause());
                break;

            case 1:
                builder.append(" AND ").append("Approved").append("=? ");
                break;

            case 2:
                builder.append(" AND ").append("Visiting").append("=? ");
                break;

            case 3:
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=? ");

                // The values 3 and 4 are literals here, so this part takes no argument.
                builder.append(" AND (").append("Status").append(" IN (3,4) ")
                        .append(" Or not ").append("idCongregation").append(" Is Null) ");
                break;

            case 4:
                builder.append(" AND ").append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("invitations").append(")");
                break;

            case 7:
                builder.append(approvedClause());
                builder.append(" AND ").append("Rating").append(" Is Null ");
                break;

            case 8:
            case 9:
                builder.append(approvedClause());
                builder.append(" AND ").append("Status").append("=? ");
                break;

            case 10:
                builder.append(approvedClause());
                builder.append(" AND ").append("Pioneer").append("=? ");
                break;

            case 11:
            case 12:
            case 13:
            case 14:
                builder.append(approvedClause());
                builder.append(" AND ").append("Rating").append(">=? ");
                break;
        }

        return nonEmptyWhere(builder);
    }

    /**
     * This adds one placeholder. A row with NULL Approved passes only when its Status is 3 or 4.
     */
    private StringBuilder approvedClause() {
        return new StringBuilder().append(" AND (").
                append("Approved").append("=? ").append(" Or (").append("Approved").append(" Is Null ")
                .append(" And ").append("Status").append(" IN (3,4))) ");
    }

    /**
     * This adds thirteen placeholders: two each for Elders and Assistants, then three each for
     * BaptizedBrothers, PublishersMale and BaptizedSisters, in that order.
     */
    private StringBuilder elderTaskClause() {
        return new StringBuilder().
                append(" AND (").
                append("(").append("tasks_congregation").append(".").append("Elders").append(" =? And ").append("students").append(".").append("Status").append(" =?) ").
                append(" Or (").append("tasks_congregation").append(".").append("Assistants").append(" =? And ").append("students").append(".").append("Status").append(" =?) ").
                append(" Or  (").append("tasks_congregation").append(".").append("BaptizedBrothers").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(" Or (").append("tasks_congregation").append(".").append("PublishersMale").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(" Or (").append("tasks_congregation").append(".").append("BaptizedSisters").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(") ");
    }

    private static void updateShortcuts(Context context, SQLiteDatabase db) {
        Cursor c = null;
        try {
            // ShortcutManager exists only from API 25, and older devices skip the whole update.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                // dynamic shortcuts fill the slots the manifest shortcuts leave free
                int layoutShortcutsMaxCount = shortcutManager.getMaxShortcutCountPerActivity();
                int manifestShortcutsCount = shortcutManager.getManifestShortcuts().size();
                // Dynamic shortcuts may only use the slots the manifest shortcuts leave. For
                // example, 5 slots with 2 manifest shortcuts gives "3".
                String count = String.valueOf(layoutShortcutsMaxCount - manifestShortcutsCount);

                c = queryFavoriteStudents(context, db, count, false);
                if (c != null && c.moveToFirst()) {
                    int idCol = c.getColumnIndex("_id"),
                            nameCol = c.getColumnIndex("FullName"),
                            uriCol = c.getColumnIndex("thumbnailUri"),
                            approvedCol = c.getColumnIndex("Approved"),
                            idCongregationCol = c.getColumnIndex("idCongregation");

                    List<ShortcutInfo> shortcutList = new ArrayList<ShortcutInfo>();

                    do {
                        ShortcutInfo shortcut = buildShortcut(
                                context, c.getLong(idCol),
                                c.getString(nameCol),
                                c.getString(uriCol),
                                c.isNull(idCongregationCol) && c.getInt(approvedCol) == 0);

                        shortcutList.add(shortcut);
                    }
                    while (c.moveToNext());

                    // setDynamicShortcuts replaces the whole dynamic set. It runs only when at
                    // least one favorite was read, so an empty result leaves the previous
                    // shortcuts in place.
                    shortcutManager.setDynamicShortcuts(shortcutList);
                }
            }
        }
        catch (Exception error) {
            ErrorReporter.report(error, context);
        }
        if (c != null) c.close();
    }

    private SelectBuilder locationsQuery(boolean details) {
        SelectBuilder select = new SelectBuilder("locations");

        select.addColumn("_id");
        select.addColumn("Name");
        select.addColumn("idGroup");

        select.addRawBuilder(buildLocationGroupLabel(), "GroupDesc");

        // Without details only Street and City are read, not the full address columns or Disabled.
        if (details) {
            select.addAddressColumns();

            select.addColumn("Disabled");
        }
        else {
            select.addColumn("Street");
            select.addColumn("City");
        }

        select.addColumn("Notes");

        return select;
    }

    private void fillAssignmentValues(ContentValues values,
                                      long talkId, String talkTitle,
                                      long studentId, String studentName,
                                      long symposiumId, int meetingID, int blockType, long idPrayer,
                                      int song) {
        values.put("Confirmed", meetingID);
        values.put("Prayer", blockType);

        // Block type 1 or a zero prayer id stores NULL instead of an id.
        if (blockType != 1 && idPrayer != 0)
            values.put("idPrayerC", idPrayer);
        else
            values.putNull("idPrayerC");

        // A zero id means there is no linked row, and the free-text name is stored instead.
        // Exactly one of idStudent and StudentName is non-null, and idTalk and Title follow the
        // same rule.
        if (studentId == 0) {
            values.putNull("idStudent");
            values.put("StudentName", trimOrNull(studentName));
        }
        else {
            values.put("idStudent", studentId);
            values.putNull("StudentName");
        }

        if (symposiumId == 0)
            values.putNull("idSymposium");
        else
            values.put("idSymposium", symposiumId);

        if (talkId == 0) {
            values.putNull("idTalk");
            values.put("Title", talkTitle);
        }
        else {
            values.put("idTalk", talkId);
            values.putNull("Title");
        }

        // Song 0 is stored as NULL.
        if (song == 0)
            values.putNull("Song");
        else
            values.put("Song", song);
    }

  
  public static class DatedText
  {
    String text;
    DateUtils.CivilDate date;
  }
  
  public static class Person
  {
    long id;
    String name;
    int favorite;
    
    Person(Cursor cursor, int idColumn, int nameColumn, int favoriteColumn)
    {
      this(cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getInt(favoriteColumn));
    }
    
    /**
     * An id of 0 means no person is set.
     */
    boolean isUnset()
    {
      return id == 0L;
    }
    
    Person(long id, String name, int favorite)
    {
      this.id = id;
      this.name = name;
      this.favorite = favorite;
    }
  }
  
  public static class AssignedPerson
    extends ScheduleDatabase.Person
  {
    int meetingType;
    String caption;
    String typeDescription;
    
    AssignedPerson(Context context, Cursor cursor, int idColumn, int nameColumn, int favoriteColumn, int captionColumn, int otherFavoriteColumn, int typeColumn, int unassignedColumn, boolean fullDescription)
    {
      super(-1L, "", 0);
      meetingType = cursor.getInt(typeColumn);
      // Unassigned rows keep id -1 and only get the placeholder name. Caption and favorite are
      // read only for assigned rows.
      if (cursor.getInt(unassignedColumn) == 1) {
        name = context.getString(2131755827);
      } else {
        id = cursor.getLong(idColumn);
        name = cursor.getString(nameColumn);
        caption = cursor.getString(captionColumn);
        // An assignable meeting type with no caption of its own gets a formatted default caption.
        if (StringUtils.isNullOrEmpty(caption) && PersonUtils.hasAssistant(meetingType)) {
          caption = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
        }
        // The person counts as favorite if either favorite column is 1.
        if ((cursor.getInt(favoriteColumn) == 1) || (cursor.getInt(otherFavoriteColumn) == 1)) {
          favorite = 1;
        }
      }
      if (fullDescription) {
        typeDescription = PersonUtils.getAssignmentText(context, cursor, typeColumn, null, "");
      } else {
        typeDescription = PersonUtils.getAssignmentName(context, cursor.getInt(typeColumn), null);
      }
    }
    
    boolean hasNoCaption()
    {
      return StringUtils.isNullOrEmpty(caption);
    }
  }
  
  public static class ScheduleRecord
  {
    public String groupListNames;
    public String publisherNames;
    public long id;
    public long locationId;
    public String locationName;
    public int groupId;
    public String groupDesc;
    public int year;
    public int month;
    public int day;
    public String hourStart;
    public String hourEnd;
    public int publishers;
    public int january;
    public int february;
    public int march;
    public int april;
    public int may;
    public int june;
    public int july;
    public int august;
    public int september;
    public int october;
    public int november;
    public int december;
    public String conductorName;
    public String notes;
    public String groupListIds;
  }
  
  /**
   * The id tells the kinds of entry apart: a positive id is a stored schedule entry, -1 is an
   * entry generated from an arrangement, the negated id of a special week marks that week, and 0
   * is a date or week header row.
   */
  public static class ScheduleItem
  {
    public long id;
    public long locationId;
    public String locationName;
    public int groupId;
    public String groupDesc;
    public int weekType;
    public DateUtils.CivilDate date;
    public String hourStart;
    public String hourEnd;
    public int slotCount;
    public int publishers;
    public ScheduleDatabase.Person conductor;
    public String notes;
    public String groupListIds;
    public String groupListNames;
    public String arrangementText;
    public String arrangementDetails;
    public String publisherIds;
    public String witnessingText;
    public String witnessingPlainText;
  }
  
  private Cursor loadSchedule(DateUtils.PeriodSpec range, boolean descending, boolean groupByWeek, CommonHelper.GroupItem options, String selection, List selectionArgs, boolean addHeaders, boolean scheduleOnly, boolean plainText)
  {
    List<ScheduleItem> items = new ArrayList<>();
    Cursor cursor = null;
    Cursor specialWeeks = null;
    try
    {
      cursor = rawQueryList(selection, selectionArgs);
      if ((cursor != null) && (cursor.moveToFirst()))
      {
        int idColumn = cursor.getColumnIndex("_id");
        int locationIdColumn = cursor.getColumnIndex("idLocation");
        int locationNameColumn = cursor.getColumnIndex("LocationName");
        int groupIdColumn = cursor.getColumnIndex("idGroup");
        int groupDescColumn = cursor.getColumnIndex("GroupDesc");
        int yearColumn = cursor.getColumnIndex("Year");
        int monthColumn = cursor.getColumnIndex("Month");
        int dayColumn = cursor.getColumnIndex("Day");
        int hourStartColumn = cursor.getColumnIndex("HourStart");
        int hourEndColumn = cursor.getColumnIndex("HourEnd");
        int publishersColumn = cursor.getColumnIndex("publishers");
        int conductorIdColumn = cursor.getColumnIndex("idConductor");
        int conductorNameColumn = cursor.getColumnIndex("ConductorName");
        int conductorFavoriteColumn = cursor.getColumnIndex("ConductorFavorite");
        int notesColumn = cursor.getColumnIndex("Notes");
        int groupListIdsColumn = cursor.getColumnIndex("GroupListIds");
        int groupListNamesColumn = cursor.getColumnIndex("GroupListNames");
        int witnessingColumn = cursor.getColumnIndex("PublicWitnessing");
        int hourStartPWColumn = cursor.getColumnIndex("HourStartPW");
        int hourEndPWColumn = cursor.getColumnIndex("HourEndPW");
        int publisherIdColumn = cursor.getColumnIndex("idPublisher");
        int publisherNameColumn = cursor.getColumnIndex("PublisherName");
        int publisherFavoriteColumn = cursor.getColumnIndex("PublisherFavorite");
        List<Long> groupIds = new ArrayList<>();
        List<Long> witnessingIds = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        StringBuilder plain;
        if (plainText) {
          plain = new StringBuilder();
        } else {
          plain = null;
        }
        ScheduleItem item = new ScheduleItem();
        item.id = -1L;
        String lastHourStart = null;
        // The query yields one row per joined group and witnessing slot, so an entry spans
        // consecutive rows with the same _id. The -1 sentinel makes the first row open an entry,
        // and flushing the sentinel first is harmless because the buffers are still empty.
        do
        {
          // Rows of one schedule entry are joined; a new id starts a new entry
          if (item.id != cursor.getLong(idColumn))
          {
            applyWitnessingText(item, text, plain);
            item = new ScheduleItem();
            items.add(item);
            item.id = cursor.getLong(idColumn);
            item.locationId = cursor.getLong(locationIdColumn);
            item.locationName = cursor.getString(locationNameColumn);
            item.groupId = cursor.getInt(groupIdColumn);
            item.groupDesc = cursor.getString(groupDescColumn);
            item.date = new DateUtils.CivilDate(cursor, yearColumn, monthColumn, dayColumn);
            item.hourStart = cursor.getString(hourStartColumn);
            item.hourEnd = cursor.getString(hourEndColumn);
            item.publishers = cursor.getInt(publishersColumn);
            item.notes = cursor.getString(notesColumn);
            if (!cursor.isNull(conductorIdColumn)) {
              item.conductor = new ScheduleDatabase.Person(cursor, conductorIdColumn, conductorNameColumn, conductorFavoriteColumn);
            }
            item.groupListIds = "";
            item.groupListNames = "";
            item.publisherIds = "";
            item.witnessingText = "";
            groupIds.clear();
            witnessingIds.clear();
            text.setLength(0);
            if (plain != null) {
              plain.setLength(0);
            }
            lastHourStart = null;
          }
          // The joins repeat each group once per witnessing row, so the id list skips duplicates.
          // Both lists keep a leading separator, for example ",3,7" and "; North; East".
          if ((!cursor.isNull(groupListIdsColumn)) && (!groupIds.contains(cursor.getLong(groupListIdsColumn))))
          {
            groupIds.add(Long.valueOf(cursor.getLong(groupListIdsColumn)));
            item.groupListIds = item.groupListIds.concat(",").concat(String.valueOf(cursor.getLong(groupListIdsColumn)));
            item.groupListNames = item.groupListNames.concat("; ").concat(cursor.getString(groupListNamesColumn));
          }
          if ((!cursor.isNull(witnessingColumn)) && (!witnessingIds.contains(cursor.getLong(witnessingColumn))))
          {
            witnessingIds.add(Long.valueOf(cursor.getLong(witnessingColumn)));
            // Consecutive slots with the same start hour share one line, joined by "; ". A new
            // start hour opens a new line with its own time range. In plain text, text gets the
            // names and plain gets the matching time ranges, one line each.
            if (!StringUtils.equalsNullSafe(lastHourStart, cursor.getString(hourStartPWColumn)))
            {
              lastHourStart = cursor.getString(hourStartPWColumn);
              if (plainText)
              {
                if (text.length() > 0) {
                  text.append("\n");
                }
                if (plain.length() > 0) {
                  plain.append("\n");
                }
                plain.append(cursor.getString(hourStartPWColumn));
                plain.append("-");
                plain.append(cursor.getString(hourEndPWColumn));
              }
              else
              {
                if (text.length() > 0) {
                  text.append("<br></br>");
                }
                text.append(" \u2022 ");
                ActionUtils.appendArrowPair(context, text, cursor.getString(hourStartPWColumn), cursor.getString(hourEndPWColumn));
                text.append(context.getString(2131755335));
                text.append(" ");
              }
            }
            else
            {
              text.append("; ");
            }
            if (cursor.isNull(publisherIdColumn))
            {
              if (plainText) {
                text.append(context.getString(2131755825));
              } else {
                ActionUtils.appendUnassigned(text, context);
              }
            }
            else
            {
              // Like the group ids, publisherIds keeps a leading comma, for example ",12,15".
              item.publisherIds = item.publisherIds.concat(",").concat(String.valueOf(cursor.getLong(publisherIdColumn)));
              text.append(cursor.getString(publisherNameColumn));
              if ((!plainText) && (cursor.getInt(publisherFavoriteColumn) == 1)) {
                ActionUtils.appendFavoriteMark(text, context);
              }
            }
          }
        } while (cursor.moveToNext());
        applyWitnessingText(item, text, plain);
      }
      if (!scheduleOnly)
      {
        // The schedule cursor is closed here because the variable is reused for the arrangements.
        // The finally block only closes whatever cursor it holds last.
        if (cursor != null) {
          cursor.close();
        }
        cursor = queryArrangementsByGroup(ArrangementListActivity.buildSortQuery(7, true), null, options, 7, false, plainText);
        if (cursor != null)
        {
          // Entries generated from the recurring arrangements
          List<ScheduleItem> generated = new ArrayList<>();
          // Both ends start from the base date and are widened to the requested range before
          // special weeks are read.
          DateUtils.CivilDate startDate = range.start.copy();
          DateUtils.CivilDate endDate = range.start.copy();
          setDateRange(startDate, endDate, range);
          specialWeeks = querySpecialWeeksInRange(startDate, endDate, descending);
          if (specialWeeks != null)
          {
            if (cursor.moveToFirst())
            {
              do
              {
                // The special weeks cursor is rewound for every arrangement, so each arrangement
                // checks against the full list.
                specialWeeks.moveToFirst();
                // Arrangement columns are read by position, so the select list must keep this
                // order.
                int dayOfWeek = cursor.getInt(6);
                int weekRule = cursor.getInt(7);
                DateUtils.CivilDate date = startDate.copy();
                date.setDayOfWeek(dayOfWeek);
                // The walk starts on the first matching weekday on or after the range start and
                // steps a week at a time until it passes the end date.
                while (endDate.isNotBefore(date))
                {
                  if ((matchesFilter(date, weekRule)) && (isDateInRange(date, cursor)))
                  {
                    int groupId = cursor.getInt(3);
                    if (isWeekFree(date, specialWeeks, groupId))
                    {
                      long locationId = cursor.getLong(1);
                      String hourStart = cursor.getString(8);
                      // An entry already stored for this location, date and start hour wins over
                      // the generated one. It still receives the arrangement text.
                      ScheduleItem item = findScheduleItem(items, locationId, date, hourStart);
                      if (item == null)
                      {
                        item = new ScheduleItem();
                        generated.add(item);
                        item.id = -1L;
                        item.locationId = locationId;
                        item.locationName = cursor.getString(2);
                        item.groupId = groupId;
                        item.groupDesc = cursor.getString(4);
                        item.date = date.copy();
                        item.hourStart = hourStart;
                        item.hourEnd = cursor.getString(9);
                        item.slotCount = cursor.getInt(10);
                        item.publishers = cursor.getInt(11);
                        item.groupListIds = cursor.getString(24);
                        item.groupListNames = cursor.getString(25);
                        if ((item.groupId == 2) && (item.slotCount > 0))
                        {
                          // Split the time span into equal slots
                          DateUtils.TimeOfDay time = new DateUtils.TimeOfDay(item.hourStart);
                          // Integer division drops any remainder, so 09:00 to 11:00 in 3 slots
                          // gives 40-minute slots. An end at or before the start gives zero or
                          // fewer minutes, and then no slot text is built.
                          int slotMinutes = (new DateUtils.TimeOfDay(item.hourEnd).getTotalMinutes() - time.getTotalMinutes()) / item.slotCount;
                          if (slotMinutes > 0)
                          {
                            StringBuilder text = new StringBuilder();
                            StringBuilder plain;
                            if (plainText) {
                              plain = new StringBuilder();
                            } else {
                              plain = null;
                            }
                            for (int slot = 1; slot <= item.slotCount; slot++)
                            {
                              if (plainText)
                              {
                                text.append("\n");
                                plain.append("\n");
                                plain.append(time.format());
                                time.add(0, slotMinutes);
                                plain.append("-");
                                plain.append(time.format());
                              }
                              else
                              {
                                text.append("<br></br>");
                                text.append(" \u2022 ");
                                ActionUtils.appendWithArrow(text, time.format());
                                time.add(0, slotMinutes);
                                text.append(time.format());
                                text.append(context.getString(2131755335));
                                text.append(" ");
                                ActionUtils.appendUnassigned(text, context);
                              }
                            }
                            if (plainText)
                            {
                              // Every slot line starts with a separator, so the first one is cut
                              // off here: "\n" in plain text, "<br></br>" in HTML.
                              item.witnessingText = text.substring(1);
                              item.witnessingPlainText = plain.substring(1);
                            }
                            else
                            {
                              item.witnessingText = text.substring("<br></br>".length());
                            }
                          }
                        }
                      }
                      item.arrangementText = cursor.getString(26);
                      item.arrangementDetails = cursor.getString(27);
                    }
                  }
                  date.addDays(7);
                }
              } while (cursor.moveToNext());
            }
            if (specialWeeks.moveToFirst())
            {
              int idColumn = specialWeeks.getColumnIndex("_id");
              int yearColumn = specialWeeks.getColumnIndex("Year");
              int monthColumn = specialWeeks.getColumnIndex("Month");
              int dayColumn = specialWeeks.getColumnIndex("Day");
              int weekTypeColumn = specialWeeks.getColumnIndex("WeekType");
              do
              {
                ScheduleItem item = new ScheduleItem();
                generated.add(item);
                // Negating the id keeps special weeks apart from stored entries and from headers.
                // The fixed start hour still gives the row a time of day.
                item.id = -specialWeeks.getLong(idColumn);
                item.weekType = specialWeeks.getInt(weekTypeColumn);
                item.date = new DateUtils.CivilDate(specialWeeks, yearColumn, monthColumn, dayColumn);
                item.hourStart = "00:00";
              } while (specialWeeks.moveToNext());
            }
            // Each generated entry is inserted into the already ordered list one at a time, so the
            // order holds after every insert.
            for (ScheduleItem item : generated) {
              items.add(findInsertPosition(items, item, descending, plainText), item);
            }
          }
        }
      }
      if ((addHeaders) && (!items.isEmpty()))
      {
        // Header rows separate the entries of different dates (or weeks)
        DateUtils.CivilDate headerDate = items.get(items.size() - 1).date.copy();
        if (!groupByWeek)
        {
          // Walking backwards means inserting at i + 1 never shifts an index that is still to be
          // visited. A header goes in wherever the date changes from the entry below.
          for (int i = items.size() - 2; i >= 0; i--)
          {
            ScheduleItem item = items.get(i);
            if (!item.date.isSameDate(headerDate))
            {
              ScheduleItem header = new ScheduleItem();
              header.id = 0L;
              header.date = headerDate;
              items.add(i + 1, header);
              headerDate = item.date.copy();
            }
          }
        }
        else
        {
          // In week mode, dates are compared by the start of their week, so all entries of one
          // week share a single header.
          headerDate.moveToWeekStart();
          for (int i = items.size() - 2; i >= 0; i--)
          {
            DateUtils.CivilDate itemDate = items.get(i).date.copy();
            itemDate.moveToWeekStart();
            if (!itemDate.isSameDate(headerDate))
            {
              ScheduleItem header = new ScheduleItem();
              header.id = 0L;
              header.date = headerDate;
              items.add(i + 1, header);
              headerDate = itemDate;
            }
          }
        }
        // The loop only inserts headers between groups, so the topmost group gets its header here.
        ScheduleItem header = new ScheduleItem();
        header.id = 0L;
        header.date = headerDate;
        items.add(0, header);
      }
    }
    catch (Exception e)
    {
      // The error is reported and whatever was collected so far is still returned.
      ErrorReporter.showError(e, context);
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
      if (specialWeeks != null) {
        specialWeeks.close();
      }
    }
    return new ScheduleCursor(items);
  }
  
  private SelectBuilder meetingTimesQuery()
  {
    SelectBuilder table = new SelectBuilder("meetingtimes");
    table.addColumn("_id");
    table.addYearMonthDay();
    // Week is the key column of this table.
    table.addDateParts("Week");
    table.addColumn("DayOfWeek");
    table.addColumn("Hour");
    table.addColumn("Notes");
    return table;
  }
  
  private boolean isBeforeOrder(DateUtils.CivilDate date, DateUtils.CivilDate other, boolean reversed)
  {
    // With reversed set, the comparison is swapped. Equal dates count as valid either way.
    if (reversed) {
      return other.isNotBefore(date);
    }
    return date.isNotBefore(other);
  }
  
  private int normalizePercent(int value)
  {
    // Only 0 to 200 in steps of 25 are accepted. Anything else, for example 60 or 300, falls back
    // to 100, while 0 is kept.
    if ((value != 0) && (value != 25) && (value != 50) && (value != 75) && (value != 100) && (value != 125) && (value != 150) && (value != 175) && (value != 200)) {
      return 100;
    }
    return value;
  }
  
  private static ShortcutInfo buildShortcut(Context context, long id, String fullName, String contactKey, boolean student)
  {
    Intent listIntent;
    if (student) {
      listIntent = new Intent(context, StudentListActivity.class);
    } else {
      listIntent = new Intent(context, SpeakerListActivity.class);
    }
    listIntent.setAction("android.intent.action.VIEW");
    // 32768 is Intent.FLAG_ACTIVITY_CLEAR_TASK, so launching the shortcut replaces any existing
    // task.
    listIntent.setFlags(32768);
    Intent detailIntent;
    if (student) {
      detailIntent = new Intent(context, StudentDetailActivity.class);
    } else {
      detailIntent = new Intent(context, SpeakerDetailActivity.class);
    }
    detailIntent.setAction("android.intent.action.VIEW");
    detailIntent.setFlags(32768);
    detailIntent.putExtra("_id", id);
    detailIntent.putExtra("FullName", fullName);
    detailIntent.putExtra("Favorite", 1);
    // The intents are launched as a back stack: the detail screen opens on top of its list, and
    // Back returns to the list.
    Intent[] intents = { listIntent, detailIntent };
    Icon icon = null;
    try
    {
      // The contact photo is used only when a contact key exists and the contacts permission is
      // held. Any failure is logged and the resource icon is used instead.
      if (!StringUtils.isNullOrEmpty(contactKey))
      {
        Bitmap bitmap;
        if (CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
          bitmap = ButtonContact.getContactPhoto(context, contactKey);
        } else {
          bitmap = null;
        }
        if (bitmap != null) {
          icon = Icon.createWithBitmap(bitmap);
        }
      }
    }
    catch (Exception e)
    {
      ErrorReporter.logError(e);
    }
    Icon shortcutIcon = icon == null ? Icon.createWithResource(context, 2131230909) : icon;
    // The person id is the shortcut id, so shortcuts for the same id share one identity.
    return new ShortcutInfo.Builder(context, String.valueOf(id)).setShortLabel(fullName).setIcon(shortcutIcon).setIntents(intents).build();
  }
  
  private void seedFamilyOperations()
  {
    ContentValues values = new ContentValues();
    values.putNull("operation");
    // Rows marked 1 keep their data and only lose the marker, while rows marked 2 are deleted.
    updateRowColumn("family", values, "operation", 1L);
    deleteByColumn("family", "operation", 2L);
  }
  
  private SelectBuilder publicTalksQuery()
  {
    SelectBuilder table = new SelectBuilder("publictalks");
    table.addColumn("_id");
    table.addColumn("Number");
    table.addColumn("Title");
    table.addColumn("idGroup");
    table.addColumn("Disabled");
    table.addColumn("Notes");
    return table;
  }


    /**
     * Inserts one AssignmentRecord3 per slot into outList, stepping `weeks` at a time from
     * dateFrom. dateFrom is copied, so the caller's date is not moved.
     */
    private void addAssignments(CivilDate dateFrom, CivilDate dateTo, int weeks, boolean special, List outList, List schedules, Cursor cursorWeek, boolean showName, boolean showBranch, boolean isBiweekly) {
        CivilDate date = dateFrom.copy();
        // Both lookups take the date before normalize() runs below.
        CivilDate.DayOfWeek last_day = findDayOfWeekInDatabase(date, isBiweekly);
        Cursor cursor = queryMeetingTimesByMode(date, isBiweekly, special);

        try {
            date.normalize();

            // For regular weeks the loop runs to the end of the period that holds dateTo. Special
            // weeks stop at dateTo itself.
            CivilDate dateToExtended = special ? dateTo : DateUtils.periodEnd(dateTo);

            // do/while means the first slot is always evaluated, even when dateFrom already lies
            // past the end date.
            do {
                CivilDate dateNext = date.copy();
                last_day = resolveDayOfWeek(last_day, dateNext, cursor, special);

                if (canSwapSlots(dateNext, dateFrom, dateTo, last_day, special)) {
                    int index = findInsertIndex(outList, date, dateNext, special);

                    // -1 means no insert position was found, and the slot is skipped.
                    if (index != -1) {
                        Context context = this.context;
                        outList.add(index, new AssignmentRecord3(context, date, dateNext, isBiweekly, cursorWeek, schedules, special, showName, showBranch));
                    }
                }
                // The loop ends only through isSlotAfter. The date must move forward each pass for
                // that to happen.
                date.advance(weeks);
            } while (isSlotAfter(date, dateToExtended, special));
        } finally {
            // The meeting-times cursor is closed even when building a record throws. It is opened
            // before the try, so a failed query leaves nothing to close.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Lists students with the three conductor assignments nearest the bundle's date. Placeholders
     * are bound in the order they appear in the SQL, so the arguments built at the end must follow
     * the three subqueries and then extraWhere.
     */
    private Cursor buildStudentsQuery(String groupField, long order, int includeFilter, boolean withDayOfWeek, Bundle bundle, boolean withIds, boolean extraJoins, StringBuilder extraWhere, String[] extraArgs) {
        StringBuilder stringBuilder = new StringBuilder();
        List selectionArgs = new ArrayList();
        CivilDate date = filterFromBundle(bundle);
        long time = date.getTimeValue();
        String hourStart = bundle.getString("HourStart");
        boolean isEmptyHour = StringUtils.isEmpty(hourStart);
        boolean containsId = bundle.containsKey("_id");
        // The id defaults to 0 but is bound only when "_id" is present. The assignment being
        // edited is then left out of all three lookups.
        long id = containsId ? bundle.getLong("_id") : 0L;
        // The two builders differ only in their flag. The earlier-date subqueries sort with
        // orderBuilder3 and the later-date one with orderBuilder, so each "Limit 1" takes the row
        // closest to the date.
        OrderBuilder orderBuilder = new OrderBuilder("service_assignments", true);
        orderBuilder.addEmptyDefault();
        OrderBuilder orderBuilder3 = new OrderBuilder("service_assignments", false);
        orderBuilder3.addEmptyDefault();

        // Latest earlier assignment of the conductor on the same weekday, near the requested hour
        StringBuilder stringBuilder5 = new StringBuilder();
        stringBuilder5.append("(Select ").append("_id").append(" From ").append("service_assignments");
        stringBuilder5.append(" Where ").append(dateBefore("service_assignments"));
        stringBuilder5.append("   And ").append("service_assignments").append(".").append("DayOfWeek").append("= ? ");
        stringBuilder5.append("   And ").append("service_assignments").append(".").append("idConductor").append("=").append("students").append(".").append("_id");

        // The hour window is applied only to IdLast. Without an hour, those two placeholders are
        // neither written nor bound.
        if (!isEmptyHour) {
            stringBuilder5.append("   And ").append("service_assignments").append(".").append("HourStart").append(">= ? ");
            stringBuilder5.append("   And ").append("service_assignments").append(".").append("HourStart").append("<= ? ");
        }
        if (containsId) {
            stringBuilder5.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
        }

        stringBuilder5.append(" Order by ").append(orderBuilder3).append(" Limit 1)");

        // Latest earlier assignment of the conductor
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("(Select ").append("_id").append(" From ").append("service_assignments");
        stringBuilder2.append(" Where ").append(dateBefore("service_assignments"));
        stringBuilder2.append("   And ").append("service_assignments").append(".").append("idConductor").append("=").append("students").append(".").append("_id");

        if (containsId) {
            stringBuilder2.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
        }

        stringBuilder2.append(" Order by ").append(orderBuilder3).append(" Limit 1)");

        // First later assignment of the conductor
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append("(Select ").append("_id").append(" From ").append("service_assignments");
        stringBuilder3.append(" Where ").append(dateAfter("service_assignments"));
        stringBuilder3.append("   And ").append("service_assignments").append(".").append("idConductor").append("=").append("students").append(".").append("_id");

        if (containsId) {
            stringBuilder3.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
        }

        stringBuilder3.append(" Order by ").append(orderBuilder).append(" Limit 1)");
        SelectBuilder selectBuilder = new SelectBuilder("students");
        selectBuilder.addColumn("_id");
        selectBuilder.addFrom(null, studentNameSql(this.context), "FullName");
        selectBuilder.addColumn("FirstName");
        selectBuilder.addColumn("LastName");
        selectBuilder.addColumn("IdContact");
        selectBuilder.addColumn("thumbnailUri");
        selectBuilder.addColumn("Status");
        selectBuilder.addColumn("Pioneer");
        selectBuilder.addDateParts("Bapt");
        selectBuilder.addDateParts("Birth");
        // A missing frequency counts as 100, which leaves the distances below unscaled.
        selectBuilder.addIfNullWith("students", "FieldServiceMeetingFrequency", "100", "Frequency");
        selectBuilder.addRaw(stringBuilder5.toString(), "IdLast");
        selectBuilder.addRaw(stringBuilder2.toString(), "IdPrev");
        selectBuilder.addRaw(stringBuilder3.toString(), "IdNext");
        stringBuilder.append(" SELECT ").append("students").append(".* ");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Year").append(" AS ").append(yearLast);
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Month").append(" AS ").append("MonthLast");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Day").append(" AS ").append("DayLast");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekLast);
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("HourStart").append(" AS ").append("HourStartLast");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Year").append(" AS ").append(yearPrev);
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Month").append(" AS ").append("MonthPrev");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Day").append(" AS ").append("DayPrev");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekPrev);
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("HourStart").append(" AS ").append("HourStartPrev");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Year").append(" AS ").append(yearNext);
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Month").append(" AS ").append("MonthNext");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Day").append(" AS ").append("DayNext");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekNext);
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("HourStart").append(" AS ").append("HourStartNext");
        // The date is inlined as a number, not bound, so it adds no placeholder. Distance is
        // weighted by Frequency as a percentage. For example, a distance of 14 with Frequency 50
        // gives 7.
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateTimestampExpr("AssignmentLast")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimeLast");
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateTimestampExpr("AssignmentPrev")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimePrev");
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateTimestampExpr("AssignmentNext")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimeNext");
        // The filtered students subquery is aliased back to "students" so the outer joins and
        // "students.*" resolve against it. extraWhere must hold a condition, or the WHERE clause
        // is left empty.
        stringBuilder.append(" FROM (").append(" SELECT ").append(selectBuilder).append(" FROM ").append("students").append(" WHERE ").append(extraWhere).append(" ) AS ").append("students");
        // Left joins keep students with no earlier or later assignment. Their Last, Prev and Next
        // columns come back null.
        stringBuilder.append(leftJoin("students", "service_assignments", "AssignmentLast", "IdLast", "_id"));
        stringBuilder.append(leftJoin("students", "service_assignments", "AssignmentPrev", "IdPrev", "_id"));
        stringBuilder.append(leftJoin("students", "service_assignments", "AssignmentNext", "IdNext", "_id"));

        if (!StringUtils.isEmpty(groupField)) {
            stringBuilder.append(" ORDER BY ").append(groupField);
        }

        // Arguments follow the order of the placeholders in the three subqueries
        String[] dateSelection = nameFields(date);
        addAllArray(selectionArgs, dateSelection);
        selectionArgs.add(String.valueOf(date.getWeekdayNumber()));

        if (!isEmptyHour) {
            TimeOfDay timeOfDay = new TimeOfDay(hourStart);
            // The window spans 45 minutes either side of the start. For example, a start of 10:00
            // binds 9:15 and 10:45.
            timeOfDay.add(0, -45);
            selectionArgs.add(timeOfDay.format());
            timeOfDay.add(0, 90);
            selectionArgs.add(timeOfDay.format());
        }
        if (containsId) {
            selectionArgs.add(String.valueOf(id));
        }

        addAllArray(selectionArgs, dateSelection);

        if (containsId) {
            selectionArgs.add(String.valueOf(id));
        }

        addAllArray(selectionArgs, dateSelection);

        if (containsId) {
            selectionArgs.add(String.valueOf(id));
        }

        // extraArgs belong to extraWhere, whose placeholders come after all the subquery ones.
        addAllArray(selectionArgs, extraArgs);
        return rawQueryList(stringBuilder.toString(), selectionArgs);
    }

    /**
     * The counselor columns and the counselor joins are switched by the same flags. A column
     * without its join would name an unknown alias.
     */
    private StringBuilder buildMidweekSelect(int status, JoinType join, boolean hasAssistant) {
        // -5 includes both counselors, -7 only the first, -8 only the second
        boolean hasCounselor1 = status == -5 || status == -7;
        boolean hasCounselor2 = status == -5 || status == -8;

        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append(midweekAssignmentsQuery(hasAssistant)).append(", ").append(fullNameExpr(context, "chairman")).append(" AS ").append("ChairmanLAMMName");
        select.append(", ").append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanLAMMFavorite");
        select.append(", ").append(fullNameExpr(context, "prayer_o")).append(" AS ").append("PrayerName_O");
        select.append(", ").append("prayer_o").append(".").append("Favorite").append(" AS ").append("PrayerFavorite_O");
        select.append(", ").append(fullNameExpr(context, "treasures")).append(" AS ").append("TreasuresName");
        select.append(", ").append("treasures").append(".").append("Favorite").append(" AS ").append("TreasuresFavorite");
        select.append(", ").append(fullNameExpr(context, "gems")).append(" AS ").append("GemsName");
        select.append(", ").append("gems").append(".").append("Favorite").append(" AS ").append("GemsFavorite");

        if (hasCounselor1) {
            select.append(", ").append(fullNameExpr(context, "counselor1")).append(" AS ").append("Counselor1Name");
            select.append(", ").append("counselor1").append(".").append("Favorite").append(" AS ").append("Counselor1Favorite");
        }
        if (hasCounselor2) {
            select.append(", ").append(fullNameExpr(context, "counselor2")).append(" AS ").append("Counselor2Name");
            select.append(", ").append("counselor2").append(".").append("Favorite").append(" AS ").append("Counselor2Favorite");
        }

        select.append(", ").append(fullNameExpr(context, "living1")).append(" AS ").append("Living1Name");
        select.append(", ").append("living1").append(".").append("Favorite").append(" AS ").append("Living1Favorite");
        select.append(", ").append(fullNameExpr(context, "living2")).append(" AS ").append("Living2Name");
        select.append(", ").append("living2").append(".").append("Favorite").append(" AS ").append("Living2Favorite");
        select.append(", ").append(fullNameExpr(context, "living3")).append(" AS ").append("Living3Name");
        select.append(", ").append("living3").append(".").append("Favorite").append(" AS ").append("Living3Favorite");
        select.append(", ").append(fullNameExpr(context, "congregation_bs")).append(" AS ").append("CongregationBSName");
        select.append(", ").append("congregation_bs").append(".").append("Favorite").append(" AS ").append("CongregationBSFavorite");
        select.append(", ").append(fullNameExpr(context, "reader_bs")).append(" AS ").append("ReaderBSName");
        select.append(", ").append("reader_bs").append(".").append("Favorite").append(" AS ").append("ReaderBSFavorite");
        select.append(", ").append(fullNameExpr(context, "prayer_c")).append(" AS ").append("PrayerName_C");
        select.append(", ").append("prayer_c").append(".").append("Favorite").append(" AS ").append("PrayerFavorite_C");

        // This relies on the declaration order of JoinType. LeftJoin and InnerJoin both add the
        // special-week columns and NoJoin adds none, so reordering the enum changes which queries
        // get them.
        if (join.ordinal() >= JoinType.LeftJoin.ordinal()) {
            select.append(", ").append("specialweeks").append(".").append("Year").append(" AS ").append("Year" + "Special");
            select.append(", ").append("specialweeks").append(".").append("Month").append(" AS ").append("Month" + "Special");
            select.append(", ").append("specialweeks").append(".").append("Day").append(" AS ").append("Day" + "Special");
            select.append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType");
            select.append(", ").append("specialweeks").append(".").append("_id").append(" AS ").append("idSpecialEvent");
        }

        select.append(" FROM ").append("midweek_assignments");
        select.append(leftJoin("midweek_assignments", "students", "chairman", "idChairmanLAMM", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "prayer_o", "idPrayerO", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "treasures", "idTreasures", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "gems", "idGems", "_id"));

        if (hasCounselor1) {
            select.append(leftJoin("midweek_assignments", "students", "counselor1", "idCounselor1", "_id"));
        }
        if (hasCounselor2) {
            select.append(leftJoin("midweek_assignments", "students", "counselor2", "idCounselor2", "_id"));
        }

        select.append(leftJoin("midweek_assignments", "students", "living1", "idLiving1", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "living2", "idLiving2", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "living3", "idLiving3", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "congregation_bs", "idCongregationBS", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "reader_bs", "idReaderBS", "_id"));
        select.append(leftJoin("midweek_assignments", "students", "prayer_c", "idPrayerC", "_id"));

        // LeftJoin keeps every week, with null special-week columns where nothing matches.
        // InnerJoin keeps only weeks matched on YearWeek, MonthWeek and DayWeek.
        if (join == JoinType.LeftJoin) {
            select.append(leftJoin("midweek_assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
        } else if (join == JoinType.InnerJoin) {
            select.append(innerJoin("midweek_assignments", "specialweeks", null, "Year".concat("Week"), "Year".concat("Week"), "Month".concat("Week"), "Month".concat("Week"), "Day".concat("Week"), "Day".concat("Week")));
        }

        return select;
    }

    private void setFamilyStudentId(long studentId) {
        ContentValues values = new ContentValues();
        values.put("idStudent", studentId);

        updateRowColumn("family", values, "idStudent", -1L);
        seedFamilyOperations();
    }

    private SelectBuilder buildPublicTalksQuery() {
        SelectBuilder builder = new SelectBuilder("publictalks_assignments");

        builder.addColumn("_id");
        builder.addDateParts("Week");
        builder.addDerivedColumns();
        builder.addColumn("idStudent");
        builder.addColumn("idSymposium");
        builder.addColumn("idTalk");
        builder.addColumn("Confirmed");
        builder.addColumn("Prayer");
        builder.addColumn("idChairman");
        builder.addColumn("Song");
        builder.addColumn("idCongregation");
        builder.addColumn("idReader");
        builder.addColumn("idPrayerC");
        builder.addColumn("Notes");
        return builder;
    }

    /**
     * An empty congregation name returns 0, not null. Otherwise this returns the first student
     * with SexMF 1, Status at least 2 and no idCongregation, further limited by studentClause.
     */
    private Long findFirstAvailableStudent(String congregationName, int status_min) {
        if (StringUtils.isEmpty(congregationName)) {
            return 0L;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("SexMF").append(" = ? ").append(" AND ").append("Status").append(" >= ? ").append(" AND ").append("idCongregation").append(" Is Null ").append(studentClause(congregationName));
        List selection = new ArrayList();
        selection.add("1");
        selection.add(String.valueOf(2));
        return readFirstIdMatching("students", builder, selection);
    }

    private StringBuilder buildPublisherSchedulesQuery(String sort_field, boolean show_sex, StringBuilder studentClause) {
        SelectBuilder builder = buildScheduleColumns(show_sex);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" SELECT ").append(builder);
        stringBuilder.append(" FROM ").append("publishers_schedules");

        // The students join is added under the same flag that makes buildScheduleColumns add
        // FullName. Keep the two in step.
        if (show_sex) {
            stringBuilder.append(leftJoinSimple("publishers_schedules", "students", "idPublisher", "_id"));
        }

        return stringBuilder.append(" WHERE ").append(studentClause).append(" ORDER BY ").append(sort_field);
    }

    private static SelectBuilder buildStudentListQuery(Context context, boolean show_photo) {
        SelectBuilder builder = buildStudentListColumns(context, show_photo);
        builder.addColumn("SexMF");
        builder.addColumn("FieldServiceMeeting");
        // Frequencies default to 100, the same neutral value buildStudentsQuery uses for its
        // weighting.
        builder.addIfNullOfColumn("FieldServiceMeetingFrequency", "100");
        builder.addColumn("PublicWitnessing");
        builder.addIfNullOfColumn("PublicWitnessingFrequency", "100");
        builder.addColumn("PublicMetropolitan");
        builder.addColumn("Transport");
        return builder;
    }

    private StringBuilder buildGroupDescSelect() {
        StringBuilder caseString = groupDescCase();
        // The leading ", " lets the result be appended directly after an existing column list.
        caseString.insert(0, ", ");
        return caseString.append(" AS ").append("GroupDesc");
    }

    private SelectBuilder buildScheduleColumns(boolean show_sex) {
        SelectBuilder builder = new SelectBuilder("publishers_schedules");
        builder.addColumn("_id");
        builder.addColumn("idPublisher");
        builder.addDateParts("Ini");
        builder.addDateParts("End");
        builder.addColumn("availability");
        builder.addColumn("Notes");

        if (show_sex) {
            builder.addRaw(getDefaultStudentName(), "FullName");
        }
        return builder;
    }


  private StringBuilder buildAssignmentQuery(int period_start, DateUtils.PeriodSpec period, boolean bOrdered, List<String> params, boolean added) {
    StringBuilder stringBuilderFilter = new StringBuilder();
    SelectBuilder scheduleSelectBuilder = buildTaskAssignmentColumns();
    scheduleSelectBuilder.addRaw("1", "GroupSort");
    scheduleSelectBuilder.addFrom("tasks_congregation", "_id", "idTask");
    scheduleSelectBuilder.addFrom("tasks_congregation", "Name", "Task");
    scheduleSelectBuilder.addFrom("students", "_id", "idAssigned");
    scheduleSelectBuilder.addRaw(fullNameExpr(context, "students"), "AssignedName");
    scheduleSelectBuilder.addFrom("students", "Favorite", "Favorite");
    scheduleSelectBuilder.addFrom("service_groups", "Name", "GroupDesc");
    scheduleSelectBuilder.addFrom("specialweeks", "WeekType", "WeekType");
    scheduleSelectBuilder.addFrom("specialweeks", "_id", "idSpecialEvent");



    StringBuilder stringBuilderQuery = new StringBuilder()
            .append(" SELECT ").append(scheduleSelectBuilder)
            .append(" FROM ").append("tasks_assignments")
            .append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers",
                    "_id", "idAssignment"))
            .append(leftJoinSimple("tasks_assignments_brothers", "students",
                    "idAssigned", "_id"))
            .append(leftJoinSimple("tasks_assignments_brothers", "tasks_congregation",
                    "idTask", "_id"))
            .append(leftJoinSimple("tasks_assignments_brothers", "service_groups",
                    "idGroup", "_id"))
            .append(leftJoin("tasks_assignments", "specialweeks",
                    null, yearWeek, yearWeek,
                    new String[]{monthWeek, monthWeek, dayWeek, dayWeek}));


    // Type -10 ignores the date range and keeps only rows whose special week has WeekType 1. That
    // branch binds exactly one argument.
    if (period.type == -10) {
      stringBuilderFilter.append(" AND ")
              .append("specialweeks").append(".").append("WeekType").append("=?");
      params.add(String.valueOf(1));
    } else {
      // With added set, the period condition is applied to the Week-prefixed date columns instead
      // of the plain date columns.
      stringBuilderFilter.append(buildPeriodClause("tasks_assignments", added ? "Week" : "", period));
      addAllArray(params, periodFields(period));
    }

    stringBuilderQuery.append(" WHERE ").append(nonEmptyWhere(stringBuilderFilter));

    OrderBuilder orderStudentsBuilder = new OrderBuilder("tasks_assignments", bOrdered);
    orderStudentsBuilder.addEmptyDefault();

    // The final tie-break on the assignment link id keeps rows for the same date and task in a
    // stable order.
    stringBuilderQuery.append(" ORDER BY ").append(orderStudentsBuilder)
            .append(",").append("tasks_congregation").append(".").append("Number")
            .append(",").append("tasks_congregation").append(".").append("Name")
            .append(",").append("tasks_assignments_brothers").append(".").append("_id");

    return stringBuilderQuery;
  }



  private SelectBuilder assignmentQuery(boolean new_) {
    SelectBuilder selectMeetingBuilder = new SelectBuilder("service_assignments");
    selectMeetingBuilder.addColumn("_id");
    selectMeetingBuilder.addColumn("idLocation");
    selectMeetingBuilder.addYearMonthDay();
    selectMeetingBuilder.addColumn("HourStart");
    selectMeetingBuilder.addColumn("HourEnd");
    selectMeetingBuilder.addColumn("publishers");
    selectMeetingBuilder.addColumn("idConductor");
    selectMeetingBuilder.addColumn("Notes");

    // The joined location and conductor columns are only valid when the caller's query joins
    // locations and students.
    if (new_) {
      selectMeetingBuilder.addFrom("locations", "Name", "LocationName");
      selectMeetingBuilder.addFrom("locations", "idGroup", "idGroup");
      selectMeetingBuilder.addRawBuilder(buildLocationGroupLabel(), "GroupDesc");

      selectMeetingBuilder.addFrom("students", "_id", "idConductor");
      selectMeetingBuilder.addRaw(getDefaultStudentName(), "ConductorName");
      selectMeetingBuilder.addFrom("students", "Favorite", "ConductorFavorite");
    }
    return selectMeetingBuilder;
  }



  /**
   * endTimeFlag takes precedence. (1, 1) and (0, 1) both give 4, (1, 0) gives 3, and (0, 0) gives
   * 2.
   */
  public static int pickInterval(int dayFlag, int endTimeFlag) {
    return endTimeFlag == 1 ? 4 : (dayFlag == 1 ? 3 : 2);
  }

  private static SelectBuilder studentQuery(Context context) {
    SelectBuilder selectStudentBuilder = new SelectBuilder("students");
    selectStudentBuilder.addColumn("_id");
    selectStudentBuilder.addFrom(null, getStudentName(context), "FullName");
    selectStudentBuilder.addColumn("FirstName");
    selectStudentBuilder.addColumn("LastName");
    selectStudentBuilder.addColumn("Approved");
    selectStudentBuilder.addColumn("Visiting");
    selectStudentBuilder.addColumn("Symposium");
    selectStudentBuilder.addColumn("Disabled");
    selectStudentBuilder.addColumn("IdContact");
    selectStudentBuilder.addColumn("thumbnailUri");
    selectStudentBuilder.addColumn("ListTalks");
    selectStudentBuilder.addColumn("Rating");
    selectStudentBuilder.addColumn("idCongregation");
    selectStudentBuilder.addColumn("Status");
    selectStudentBuilder.addColumn("Pioneer");
    selectStudentBuilder.addColumn("Favorite");
    selectStudentBuilder.addColumn("PhoneMobile");
    selectStudentBuilder.addColumn("Email");
    selectStudentBuilder.addColumn("Notes");
    return selectStudentBuilder;
  }

  private static SelectBuilder studentSummaryQuery(Context context, boolean detailed) {
    SelectBuilder selectStudentBuilder = new SelectBuilder("students");
    selectStudentBuilder.addColumn("_id");
    selectStudentBuilder.addFrom(null, getStudentName(context), "FullName");
    selectStudentBuilder.addColumn("FirstName");
    selectStudentBuilder.addColumn("LastName");
    selectStudentBuilder.addColumn("Favorite");
    selectStudentBuilder.addColumn("IdContact");
    selectStudentBuilder.addColumn("thumbnailUri");
    selectStudentBuilder.addColumn("ListTalks");
    selectStudentBuilder.addColumn("Rating");
    selectStudentBuilder.addColumn("Symposium");
    selectStudentBuilder.addColumn("idCongregation");
    selectStudentBuilder.addColumn("Status");
    selectStudentBuilder.addColumn("Pioneer");

    // Without detailed, the contact, approval and visiting columns are absent from the cursor, so
    // callers must not ask for them.
    if(detailed) {
      selectStudentBuilder.addColumn("Approved");
      selectStudentBuilder.addColumn("Visiting");
      selectStudentBuilder.addColumn("Disabled");
      selectStudentBuilder.addColumn("PhoneMobile");
      selectStudentBuilder.addColumn("Email");
      selectStudentBuilder.addColumn("Notes");
    }
    return selectStudentBuilder;
  }

  private void insertDefaultMeetingTimes(SQLiteDatabase db) {
    int meetingWeekday = ScheduleActivity.getSavedMeetingIndex(context, -1);

    // A negative index means no meeting day is saved, and then no row is inserted.
    if (meetingWeekday >= 0) {
      // The index is an offset from Monday, so index 0 gives Monday's ordinal.
      int meetingDayOfWeek = CivilDate.DayOfWeek.monday.ordinal() + meetingWeekday;

      ContentValues cv = buildMeetingValues(false, new CivilDate(2022, 0, 1), meetingDayOfWeek, null, null);
      insertRow(db, "meetingtimes", cv);
    }
  }

  private int findInsertIndex(List<AssignmentRecord3> studentEventList, CivilDate assignmentDate, CivilDate date, boolean findClosest) {
    for (int i = 0; i < studentEventList.size(); i++) {
      AssignmentRecord3 e = studentEventList.get(i);

      // Returns -1 when the date is already present, or when an entry shares the assignment date
      // and the same weekend or weekday kind. Otherwise it returns the insertion index.
      if (e.date.isSameDate(date)) {
        return -1;
      } else if (e.weekDate.isSameDate(assignmentDate)) {
        if (e.date.isWeekend() == date.isWeekend()) {
          return -1;
        } else if (findClosest ^ date.isWeekend()) {
          return i;
        }
      } else if (findClosest && e.weekDate.isAfter(assignmentDate)) {
        return i;
      } else if (!findClosest && assignmentDate.isAfter(e.weekDate)) {
        return i;
      }
    }
    // An empty list, or no earlier stopping point, means the item is appended at the end.
    return studentEventList.size();
  }


  private void updateWithBuilder(long assignmentId, StringBuilder publishers) {
    // An empty builder means no publishers, and then no groups are written.
    if (publishers.length() > 0) {
      // drop the leading separator
      insertAssignmentGroups(assignmentId, true, publishers.substring(1));
    }
  }

  private SelectBuilder specialWeeksQuery() {
    SelectBuilder builder = new SelectBuilder("specialweeks");
    builder.addColumn("_id");
    builder.addYearMonthDay();
    builder.addDateParts("Week");
    builder.addColumn("WeekType");
    builder.addColumn("Notes");
    return builder;
  }

  private Cursor queryAssignmentNeighbors(String pubFilter, long thisDateMillis, int dayOfWeekIndex,
                                          boolean showLocation, Bundle user,
                                          boolean unused1, boolean unused2,
                                          StringBuilder selectionBuilder, String[] selectionArgs) {
    StringBuilder stringBuilder = new StringBuilder();

    CivilDate currentDate = filterFromBundle(user);
    long currentDateTime = currentDate.toTimestamp();


    long userId = 0;
    boolean hasUserId = user.containsKey("_id");
    if (hasUserId) {
      userId = user.getLong("_id");
    }

    final OrderBuilder orderBuilderPrev = new OrderBuilder("service_assignments", false);
    orderBuilderPrev.addEmptyDefault();

    final OrderBuilder orderBuilderNext = new OrderBuilder("service_assignments", true);
    orderBuilderNext.addEmptyDefault();

    StringBuilder builderPrev = new StringBuilder();
    StringBuilder builderNext = new StringBuilder();

    // A correlated subquery. students._id refers to the row of the inner select it is embedded in.
    builderPrev.append("(Select ").append("service_assignments_publishers").append(".").append("_id")
            .append(" From ").append("service_assignments")
            .append(leftJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
            .append(" Where ").append(dateBefore("service_assignments"))
            .append("   And ").append("service_assignments_publishers").append(".").append("idPublisher")
            .append("=").append("students").append(".").append("_id");
            // Leaves out the assignment being edited, so a record is never reported as its own
            // neighbour.
            if (hasUserId) {
              builderPrev.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
            }
            // Prev and Next sort with opposite flags, and each uses Limit 1, so each subquery
            // yields at most one publisher row id: the closest one on its side of the date.
            builderPrev.append(" Order by ").append(orderBuilderPrev).append(" Limit 1)");

    builderNext.append("(Select ").append("service_assignments_publishers").append(".").append("_id")
            .append(" From ").append("service_assignments")
            .append(leftJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
            .append(" Where ").append(dateAfter("service_assignments"))
            .append("   And ").append("service_assignments_publishers").append(".").append("idPublisher")
            .append("=").append("students").append(".").append("_id");
            if (hasUserId) {
              builderNext.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
            }
            builderNext.append(" Order by ").append(orderBuilderNext).append(" Limit 1)");

    ArrayList<String> params = new ArrayList<>();

    SelectBuilder innerSelectStudentBuilder = new SelectBuilder("students");
    innerSelectStudentBuilder.addColumn("_id");
    innerSelectStudentBuilder.addFrom(null, studentNameSql(context), "FullName");
    innerSelectStudentBuilder.addColumn("FirstName");
    innerSelectStudentBuilder.addColumn("LastName");
    innerSelectStudentBuilder.addColumn("IdContact");
    innerSelectStudentBuilder.addColumn("thumbnailUri");
    innerSelectStudentBuilder.addColumn("Status");
    innerSelectStudentBuilder.addColumn("SexMF");
    innerSelectStudentBuilder.addColumn("Pioneer");
    innerSelectStudentBuilder.addColumn("Transport");
    innerSelectStudentBuilder.addDateParts("Bapt");
    innerSelectStudentBuilder.addDateParts("Birth");
    innerSelectStudentBuilder.addIfNullWith("students", "PublicWitnessingFrequency", "100", "Frequency");
    innerSelectStudentBuilder.addRaw(builderPrev.toString(), "IdPrev");
    innerSelectStudentBuilder.addRaw(builderNext.toString(), "IdNext");

    // Time distances to the previous and next assignment, weighted by the witnessing frequency
    stringBuilder.append(" SELECT ").append("students").append(".* ")
            .append(", ").append("AssignmentPrev").append(".").append("Year").append(" AS ").append(yearPrev)
            .append(", ").append("AssignmentPrev").append(".").append("Month").append(" AS ").append("Month" + "Prev")
            .append(", ").append("AssignmentPrev").append(".").append("Day").append(" AS ").append("Day" + "Prev")
            .append(", ").append("AssignmentPrev").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekPrev)
            .append(", ").append("AssignmentShiftPrev").append(".").append("HourStart").append(" AS ").append("HourStart" + "Prev")

                    .append(", ").append("AssignmentShiftPrev").append(".").append("_id").append(" AS ").append("_id" + "Prev")

            .append(", ").append("AssignmentNext").append(".").append("Year").append(" AS ").append(yearNext)
            .append(", ").append("AssignmentNext").append(".").append("Month").append(" AS ").append("Month" + "Next")
            .append(", ").append("AssignmentNext").append(".").append("Day").append(" AS ").append("Day" + "Next")
            .append(", ").append("AssignmentNext").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekNext)
            .append(", ").append("AssignmentShiftNext").append(".").append("HourStart").append(" AS ").append("HourStart" + "Next")

                    .append(", ").append("AssignmentShiftNext").append(".").append("_id").append(" AS ").append("_id" + "Next")

            .append(", Case When ").append("AssignmentPrev").append(".").append("DayOfWeek").append("=").append(currentDate.getWeekday())
                    .append(" Then -2*24*60*60 Else 0 End ")
            .append(" + ABS(").append(currentDateTime).append(" - ").append(dateTimestampExpr("AssignmentPrev"))
                                             .append(") * ").append("Frequency").append(" / 100 AS ").append("TimePrev")
            .append(", ABS(").append(currentDateTime).append(" - ").append(dateTimestampExpr("AssignmentNext"))
                                             .append(") * ").append("Frequency").append(" / 100 AS ").append("TimeNext")
            .append(" FROM (").append(" SELECT ").append(innerSelectStudentBuilder)
            .append(" FROM ").append("students")
            .append(" WHERE ").append(selectionBuilder)
            .append(" ) AS ").append("students")
            .append(leftJoin("students", "service_assignments_publishers", "AssignmentShiftPrev", "IdPrev", "_id"))
            .append(leftJoin("students", "service_assignments_publishers", "AssignmentShiftNext", "IdNext", "_id"))
            .append(leftJoin("AssignmentShiftPrev", "service_assignments", "AssignmentPrev", "idAssignment", "_id"))
            .append(leftJoin("AssignmentShiftNext", "service_assignments", "AssignmentNext", "idAssignment", "_id"));

    // pubFilter is appended verbatim as the ORDER BY clause. An empty or null value leaves the
    // rows unordered.
    if (!StringUtils.isEmpty(pubFilter)) {
      stringBuilder.append(" ORDER BY ");
      stringBuilder.append(pubFilter);
    }

    // Arguments are added in the order their placeholders appear in the text: the
    // previous-assignment subquery first, then the next-assignment subquery, then the outer
    // selection. Reordering any step misaligns every later binding.
    String[] dateParams = nameFields(currentDate);
    addAllArray(params, dateParams);

    // The user id is bound only when the matching "<> ?" was added to the subquery, so the
    // argument count always equals the placeholder count.
    if (hasUserId) {
      params.add(String.valueOf(userId));
    }

    addAllArray(params, dateParams);

    if (hasUserId) {
      params.add(String.valueOf(userId));
    }

    addAllArray(params, selectionArgs);
    return rawQueryList(stringBuilder.toString(), params);
  }

    /**
     * Builds in-memory records from the assignment query and fills in weeks with no assignment. A
     * header record is inserted before each date group. Both cursors are always closed.
     */
    private Cursor loadWeekAssignments(DateUtils.PeriodSpec period, boolean forward, String sql, List args,
            boolean plainText, boolean fillWeeks) {
        boolean richText = !plainText;
        // A period type of -10 skips the week pass below, so only weeks that hold rows are listed.
        boolean noWeeks = period.type == -10;
        List<AssignmentRecord3> records = new ArrayList<>();
        Cursor cursor = null;
        Cursor weeksCursor = null;
        try {
            cursor = rawQueryList(sql, args);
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
                        record.weekDate = new DateUtils.CivilDate(cursor, yearWeekIndex, monthWeekIndex, dayWeekIndex);
                        record.date = new DateUtils.CivilDate(cursor, yearIndex, monthIndex, dayIndex);
                        record.meetingType = cursor.getInt(meetingIndex);
                        record.weekType = cursor.getInt(weekTypeIndex);
                        record.specialEventId = cursor.getInt(specialEventIndex);
                        record.assignment = "";
                        record.caption = "";
                        record.notes = cursor.getString(notesIndex);
                        record.attendantIds = "";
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
                        record.attendantIds = record.attendantIds.concat(",")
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
                DateUtils.CivilDate currentWeek = period.start.copy();
                DateUtils.CivilDate lastWeek = period.start.copy();
                int dayStep;
                if (forward) {
                    setDateRange(currentWeek, lastWeek, period);
                    if (fillWeeks) {
                        // Both ends are moved onto a Monday so that steps of 7 days from
                        // currentWeek land exactly on lastWeek. The do-while below ends on that match,
                        // or once it has passed lastWeek.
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
                    setDateRange(lastWeek, currentWeek, period);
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
                            if (index >= records.size() || !records.get(index).weekDate.isSameDate(currentWeek)) {
                                records.add(index, new AssignmentRecord3(context, currentWeek, currentWeek, false,
                                        weeksCursor, tasks, forward, richText, plainText));
                            }
                            index++;
                            currentWeek.addDays(dayStep);
                        } while (!currentWeek.isSameDate(lastWeek) && isBeforeOrder(currentWeek, lastWeek, forward));
                    }
                }
            }
            // insert a header row before each new group of dates
            DateUtils.CivilDate lastHeader = new DateUtils.CivilDate();
            for (int index = 0; index < records.size(); index++) {
                DateUtils.CivilDate headerDate;
                if (fillWeeks) {
                    headerDate = records.get(index).weekDate;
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
        return new ScheduleCursor2(records);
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
        statement.addFrom(null, studentNameSql(context), "FullName");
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
        statement.addDateParts("Bapt");
        statement.addDateParts("Birth");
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
        return insertInto(table, values);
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
        select.addFrom("publishers_schedules_hours", "DayOfWeek", "DayOfWeek");
        select.addFrom("publishers_schedules_hours", "HourStart", "HourStart");
        select.addFrom("publishers_schedules_hours", "HourEnd", "HourEnd");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(select);
        sql.append(" FROM ");
        sql.append("publishers_schedules");

        if (hasIdPublisher) {
            sql.append(BaseDatabase.innerJoinSimple(
                    "publishers_schedules", "students",
                    "idPublisher",
                    "_id"));
        }
        // A left join, so a schedule with no hour rows still yields one row. Its DayOfWeek is
        // null, and it gets an empty summary below.
        sql.append(BaseDatabase.leftJoinSimple(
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
            sqlBuilder.addRaw(" Case When " + "students" + "." + "_id" + " In (" +
                    toIdList(queryBundle.getString("ListIds")) + ")" +
                            " Then 1 Else 0 End" , "Checked");
        }

        // Students with no group, or a missing group row from the left join, are labelled with the
        // ungrouped text. This lets them sort and head a group like any other.
        String groupDesc = "ifnull(" + "service_groups" + "." + "Name" + ", '"
                + escapedResString(R.string.groups_ungrouped) + "') ";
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
            selectionArgs = doubleArray(selectionArgs);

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

    private static BaseDatabase.SelectBuilder buildStudentListColumns(Context context, boolean withDetails) {
        BaseDatabase.SelectBuilder statement = new BaseDatabase.SelectBuilder("students");
        statement.addColumn("_id");
        statement.addFrom(null, studentNameSql(context), "FullName");
        statement.addColumn("FirstName");
        statement.addColumn("LastName");
        statement.addColumn("Favorite");
        statement.addColumn("IdContact");
        statement.addColumn("thumbnailUri");
        statement.addColumn("Status");
        statement.addDateParts("Bapt");
        statement.addDateParts("Birth");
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

    /**
     * A missing ListTalks key leaves the speaker's talks untouched. A present but empty value
     * removes all of them unless onlyCurrentTalks is set.
     */
    private void saveListTalks(long idStudent, ContentValues values, boolean onlyCurrentTalks) {
        if (values.containsKey("ListTalks")) {
            String talks = values.getAsString("ListTalks");
            updateTalkSpeakers(database, idStudent, talks, onlyCurrentTalks);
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
        qry.addIfNullOfColumn("Frequency", "100");

        return qry;
    }

    private void appendLocationJoin(StringBuilder adress) {
        adress.append(innerJoinSimple("arrangements", "locations", "idLocation", "_id"));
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
                    .append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                    .append(" Where ").append(dateBefore("tasks_assignments"))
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
                    .append(" From ").append(table).append(" Where ").append(dateBefore(table))
                    .append("   And (").append(cond).append(") ");

            if (hasId)
                sbLastAssignment.append("   And ").append(table).append(".").append("_id").append(" <> ? ");
            sbLastAssignment.append(" Order by ").append(ord).append(" Limit 1)");
        }
        SelectBuilder qryInner = new SelectBuilder("students");
        qryInner.addColumn("_id");
        qryInner.addFrom(null, studentNameSql(context), "FullName");
        qryInner.addColumn("FirstName");
        qryInner.addColumn("LastName");
        qryInner.addColumn("IdContact");
        qryInner.addColumn("thumbnailUri");
        qryInner.addColumn("Status");
        qryInner.addColumn("Pioneer");
        qryInner.addDateParts("Bapt");
        qryInner.addDateParts("Birth");
        if (filterTaskId > 0)
            qryInner.addRaw("(Select " + "Frequency" + " From " + "tasks_participants" + " Where " + "idParticipant" + "=" + "students" + "." + "_id"
                    + "   And " + "idTask" + "=? Limit 1)", "Frequency");
        else
            qryInner.addIfNullWith("students", filter.getString("Frequency"), "100", "Frequency");
        qryInner.addRaw(sbLastAssignment.toString(), "IdLast");
        // ListIds is inserted as literal text into the IN list. Listed students get Checked 1,
        // others 0.
        if (filter.containsKey("ListIds"))
            qryInner.addRaw(" Case When " + "students" + "." + "_id" + " In (" + filter.getString("ListIds") + ")"
                    + " Then 1 Else 0 End", "Checked");

        if (isMidWeek) {
            qryInner.addRaw("(Select " + "_id"
                    + " From " + "assignments"
                    + " Where " + dateEqualsDefault("assignments")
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
                .append(", ABS(").append(timeDate).append(" - ").append(dateTimestampExpr(tableLast)).append(")")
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
        sbSql.append(leftJoin("students", table, tableLast, "IdLast", "_id"));

        if (isMidWeek) {
            // A brother without a student part on the date keeps his row, with no Assignment.
            sbSql.append(leftJoinSimple("students", "assignments", "IdRecent", "_id"));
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
        addAllArray(args, nameFields(selectedDate));
        if (filterTaskId > 0)
            args.add(String.valueOf(filterTaskId));
        if (hasId)
            args.add(String.valueOf(filterId));
        if (isMidWeek)
            addAllArray(args, nameFieldsShort(selectedDate));

        addAllArray(args, columnsArgs);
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
                    .append("publictalks").append(leftJoinSimple("publictalks", "publictalks_speakers", "_id", "idTalk"))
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
        qry.addDateParts("Week");
        qry.addYearMonthDay();
        qry.addColumn("Meeting");
        qry.addColumn("Notes");
        return qry;
    }

    /**
     * Appends the same date arguments twice, for a statement whose text holds that group of
     * placeholders two times.
     */
    private void addWeekArgs(List<String> args, CivilDate date) {
        addAllArray(args, nameFields(date));
        addAllArray(args, nameFields(date));
    }

    /**
     * Returns 1 for Saturday or Sunday and 0 for the other days.
     */
    public static int isWeekendDay(CivilDate date) {
        Calendar cal = date.toCalendar();
        int dw = cal.get(Calendar.DAY_OF_WEEK);
        return dw == Calendar.SUNDAY || dw == Calendar.SATURDAY ? 1 : 0;
    }

    /**
     * Collects the ids of everyone assigned in the selected week, adding one id query per enabled
     * profile. Week type -10 matches rows through specialweeks instead of the plain date.
     */
    private StringBuilder buildAssignmentQuery(Bundle filter) {
        CivilDate selectedDate = new CivilDate(filter);
        int weekType = filter.getInt("Option");
        ActionUtils.ProfileFlags flags = new ActionUtils.ProfileFlags(context);

        StringBuilder query = new StringBuilder();

        if (flags.profileLmmo) {
            StringBuilder qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idStudent");
            qryAssigned.append(",");
            qryAssigned.append("idAssistant");
            qryAssigned.append(" From ").append("assignments");
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.leftJoin("assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wMidweek = buildHallWhere(-5, selectedDate, weekType);
            qryAssigned.append(" Where ").append(trimWhere(wMidweek));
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
                qryAssigned.append(BaseDatabase.leftJoin("midweek_assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wMeeting = buildMidweekWeekClause(selectedDate, weekType);
            qryAssigned.append(" Where ").append(trimWhere(wMeeting));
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
                qryAssigned.append(BaseDatabase.leftJoin("publictalks_assignments", "specialweeks", null, "Year" + "Week", "Year" + "Week", "Month" + "Week", "Month" + "Week", "Day" + "Week", "Day" + "Week"));
            String wGroup = buildPublicTalkClause(selectedDate, weekType);
            qryAssigned.append(" WHERE ").append(trimWhere(wGroup));
            collectIdList(query, qryAssigned, buildTalkDateArgs(selectedDate, weekType));
        }
        if (flags.profileCbe) {
            StringBuilder qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("idAssigned");
            qryAssigned.append(" From  ").append("tasks_assignments");
            qryAssigned.append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.leftJoin("tasks_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
            String wLocation = buildTasksWeekClause(selectedDate, weekType);
            qryAssigned.append(" Where ").append(trimWhere(wLocation));
            collectIdList(query, qryAssigned, buildLocationArgs(selectedDate, weekType));

            // members of the groups assigned to a task
            qryAssigned = new StringBuilder();
            qryAssigned.append("Select Distinct ");
            qryAssigned.append("students").append(".").append("_id");
            qryAssigned.append(" From  ").append("tasks_assignments");
            qryAssigned.append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
            qryAssigned.append(leftJoinSimple("tasks_assignments_brothers", "students", "idGroup", "idGroup"));
            if (weekType == -10)
                qryAssigned.append(BaseDatabase.leftJoin("tasks_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
            qryAssigned.append(" Where ").append(trimWhere(buildTasksWeekClause(selectedDate, weekType)));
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
            sql.append(innerJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
            if (weekType == -10) {
                sql.append(BaseDatabase.leftJoin("service_assignments", "specialweeks", null, "Year", "Year" + "Week", "Month", "Month" + "Week", "Day", "Day" + "Week"));
                // For special weeks this block filters only on WeekType 1 and passes no date
                // arguments.
                sql.append(" Where ").append("specialweeks").append(".").append("WeekType").append("=?");
                args.add(String.valueOf(1));
            } else {
                sql.append(" Where ").append(trimWhere(periodClauseFor("service_assignments", selectedDate, weekType)));
                addAllArray(args, periodFieldsFor(selectedDate, weekType));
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
                .append(" Where ").append(BaseDatabase.dateBeforeOrEqualWithSuffix("absences", "Ini"))
                .append("   And (").append(BaseDatabase.dateAfterOrEqualWithSuffix("absences", "End"))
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
        return buildArgs(columnName, BaseDatabase.toStringArray(args));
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
    private static int findInsertPosition(List<ScheduleItem> list, ScheduleItem row
            , boolean colDateAfterName, boolean colLocationAfterName) {
        int i = 0;
        if (colDateAfterName) {
            if (colLocationAfterName) {
                for (; i < list.size(); i++) {
                    ScheduleItem rec = list.get(i);
                    if (rec.date.isAfter(row.date))
                        return i;
                    if (rec.date.isSameDate(row.date) && rec.locationName.compareTo(row.locationName) > 0)
                        return i;
                    if (rec.date.isSameDate(row.date) && rec.locationName.compareTo(row.locationName) == 0
                            && rec.hourStart.compareTo(row.hourStart) >= 0)
                        return i;
                }
            } else {
                for (; i < list.size(); i++) {
                    ScheduleItem rec = list.get(i);
                    if (rec.date.isAfter(row.date))
                        return i;
                    if (rec.date.isSameDate(row.date) && rec.hourStart.compareTo(row.hourStart) > 0)
                        return i;
                    if (rec.date.isSameDate(row.date) && rec.hourStart.compareTo(row.hourStart) == 0
                            && rec.locationName.compareTo(row.locationName) >= 0)
                        return i;
                }
            }
        } else if (colLocationAfterName) {
            for (; i < list.size(); i++) {
                ScheduleItem rec = list.get(i);
                if (row.date.isAfter(rec.date))
                    return i;
                if (row.date.isSameDate(rec.date) && row.locationName.compareTo(rec.locationName) > 0)
                    return i;
                if (row.date.isSameDate(rec.date) && row.locationName.compareTo(rec.locationName) == 0
                        && row.hourStart.compareTo(rec.hourStart) >= 0)
                    return i;
            }
        } else {
            for (; i < list.size(); i++) {
                ScheduleItem rec = list.get(i);
                if (row.date.isAfter(rec.date))
                    return i;
                if (row.date.isSameDate(rec.date) && row.hourStart.compareTo(rec.hourStart) > 0)
                    return i;
                if (row.date.isSameDate(rec.date) && row.hourStart.compareTo(rec.hourStart) == 0
                        && row.locationName.compareTo(rec.locationName) >= 0)
                    return i;
            }
        }
        // No entry sorts after row, so it is appended at the end.
        return list.size();
    }

    /**
     * Returns 0 for a null or empty name without touching the table. The name is trimmed before
     * lookup, so the lookup and any insert use the same trimmed value. For an existing location,
     * the given addressId is not applied.
     */
    public long getOrInsertLocation(String name, int addressId) {
        long id = 0;
        if (StringUtils.isEmpty(name))return id;
        name = name.trim();
        id = findIdByName("locations", name);
        if (id == 0)id = addLocation(buildLocationValues(name, addressId, 0, null));

        return id;
    }

    public String getParenthesizedLabel() {
        return "(" + escapedResString(R.string.label_week) + ")";
    }

    public Cursor queryPublicTalkAssignmentById(long id) {
        // Filters on the qualified id column, publictalks_assignments._id, bound to the given id.
        return queryPublicTalkAssignments("publictalks_assignments".concat(".").concat("_id").concat("=?"), new String[]{String.valueOf(id)});
    }
    public Cursor getAssignmentsByPeriod(int filterStatus, DateUtils.PeriodSpec period, boolean isThursday, boolean isDesc) {
        List<String> args = new ArrayList<>();
        // The preference is read once and passed to both the query builder and the loader, so the
        // query and how its rows are read agree.
        boolean fuseMeetings = CongregationTasksPreference.isTasksScheduleWeekly(this.context);
        StringBuilder query = buildAssignmentQuery(filterStatus, period, isThursday, args, fuseMeetings);
        return loadWeekAssignments(period, isThursday, query.toString(), args, isDesc, fuseMeetings);
    }

    /**
     * The student id is bound twice: once for tasks assigned directly to the student, and once for
     * tasks of the student's group found through the students table. Scope -10 also joins
     * specialweeks on the week date columns.
     */
    public Cursor getTaskAssignments(long studentId, DateUtils.CivilDate date, int scope) {
        StringBuilder builder = new StringBuilder();

        builder.append(" SELECT ").append("Year").append(",")
                .append("Month").append(",").append("Day").append(",")
                .append("Meeting").append(",").append("tasks_congregation")
                .append(".").append("Name").append(" AS ").append("Task")
                .append(" FROM ").append("tasks_assignments")
                .append(BaseDatabase.innerJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                .append(BaseDatabase.innerJoinSimple("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        if (scope == -10)builder.append(BaseDatabase.leftJoin("tasks_assignments", "specialweeks", null, "Year", "Year".concat("Week"), "Month", "Month".concat("Week"), "Day", "Day".concat("Week")));
        builder.append(" WHERE (").append("idAssigned").append("=? Or ")
                .append("idGroup").append(" IN (Select ").append("idGroup")
                .append(" From ").append("students").append(" Where ")
                .append("_id").append("=?))").append(buildTasksWeekClause(date, scope))
                .append(" ORDER BY ").append("tasks_congregation").append(".").append("Number");

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(studentId));
        args.add(String.valueOf(studentId));
        // The week clause and these location arguments are built from the same date and scope, so
        // their placeholders stay in step.
        args.addAll(buildLocationArgs(date, scope));
        return rawQueryList(builder.toString(), args);
    }
    public long insertServiceAssignment(ContentValues values) {
        return insertInto("service_assignments", values);
    }
    public Cursor queryFavoriteStudentList() {
        return ScheduleDatabase.queryFavoriteStudents(this.context, this.database, "20", true);
    }

    private boolean hasStudentsTable(Context context, SQLiteDatabase database) {
        return tableExists(database, "students");
    }

    // Selection arguments for the given filter type, in the placeholder order of
    // buildStudentFilter(search, group, dialogType).
    private List<String> buildFilterArgs(String selection, CommonHelper.GroupItem filter, int filterType) {
        List<String> args = new ArrayList<>();
        if (filter != null && filter.id != -5L) {
            filter.addParams(args);
        }
        switch (filterType) {
            case -1:
                args.add(String.valueOf(2));
                args.add("1");
                break;
            case 0:
            case 2:
            case 3:
            case 7:
                args.add("1");
                break;
            case 1:
                args.add("0");
                break;
            case 8:
                args.add("1");
                args.add(String.valueOf(3));
                break;
            case 9:
                args.add("1");
                args.add(String.valueOf(4));
                break;
            case 10:
                args.add("1");
                args.add("1");
                break;
            case 11:
                args.add("1");
                args.add("9");
                break;
            case 12:
                args.add("1");
                args.add("7");
                break;
            case 13:
                args.add("1");
                args.add("5");
                break;
            case 14:
                args.add("1");
                args.add("3");
                break;
            default:
                break;
        }
        return args;
    }

    // Collects up to 24 week cards, filling the weeks that have no assignment row.
    private Cursor loadPublicTalkCards(DateUtils.CivilDate date, String selection, List args, boolean weekend) {
        List cards = new ArrayList<>();
        Cursor cursor = null;
        Cursor specialWeeks = null;
        Cursor invitationDates = null;
        Cursor meetingDays = null;
        try {
            cursor = rawQueryList(selection, args);
            if (cursor != null) {
                String specialSelection = " AND " + BaseDatabase.dateAfterOrEqualWithSuffix("specialweeks", "");
                // The same single date argument list is reused for both the special weeks and the
                // invitation dates queries, so both are filtered from the same start date.
                ArrayList dateArgs = new ArrayList<>();
                addAllArray(dateArgs, nameFields(date));
                specialWeeks = queryUnassignedSpecialWeeks(specialSelection, dateArgs, weekend);
                if (specialWeeks != null) {
                    // Both helper cursors are positioned on their first row before the cards start
                    // reading from them.
                    specialWeeks.moveToFirst();
                    invitationDates = queryUnassignedInvitationDates(" AND " + BaseDatabase.dateAfterOrEqualWithSuffix("invitations_dates", "Week"), dateArgs, weekend);
                    if (invitationDates != null) {
                        invitationDates.moveToFirst();
                        DateUtils.CivilDate lastMonth = new DateUtils.CivilDate();
                        DateUtils.CivilDate.DayOfWeek weekday = getPeriodRange(date);
                        meetingDays = queryTalkAssignments(date, weekend);
                        int count = 0;
                        if (cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex("_id");
                            int yearWeekIndex = cursor.getColumnIndex("Year".concat("Week"));
                            int monthWeekIndex = cursor.getColumnIndex("Month".concat("Week"));
                            int dayWeekIndex = cursor.getColumnIndex("Day".concat("Week"));
                            int yearIndex = cursor.getColumnIndex("Year");
                            int monthIndex = cursor.getColumnIndex("Month");
                            int dayIndex = cursor.getColumnIndex("Day");
                            int confirmedIndex = cursor.getColumnIndex("Confirmed");
                            int prayerIndex = cursor.getColumnIndex("Prayer");
                            int weekTypeIndex = cursor.getColumnIndex("WeekType");
                            int specialEventIndex = cursor.getColumnIndex("idSpecialEvent");
                            int yearSpecialIndex = cursor.getColumnIndex("Year".concat("Special"));
                            int monthSpecialIndex = cursor.getColumnIndex("Month".concat("Special"));
                            int daySpecialIndex = cursor.getColumnIndex("Day".concat("Special"));
                            int studentIdIndex = cursor.getColumnIndex("idStudent");
                            int studentNameIndex = cursor.getColumnIndex("StudentName");
                            int studentFavoriteIndex = cursor.getColumnIndex("StudentFavorite");
                            int congregationIdIndex = cursor.getColumnIndex("idCongregation");
                            int congregationIndex = cursor.getColumnIndex("Congregation");
                            int symposiumIdIndex = cursor.getColumnIndex("idSymposium");
                            int symposiumNameIndex = cursor.getColumnIndex("SymposiumName");
                            int symposiumFavoriteIndex = cursor.getColumnIndex("SymposiumFavorite");
                            int chairmanIdIndex = cursor.getColumnIndex("idChairman");
                            int chairmanNameIndex = cursor.getColumnIndex("ChairmanName");
                            int chairmanFavoriteIndex = cursor.getColumnIndex("ChairmanFavorite");
                            int talkIdIndex = cursor.getColumnIndex("idTalk");
                            int titleIndex = cursor.getColumnIndex("Title");
                            int numberIndex = cursor.getColumnIndex("Number");
                            int songIndex = cursor.getColumnIndex("Song");
                            int notesIndex = cursor.getColumnIndex("Notes");
                            int invitationsIndex = cursor.getColumnIndex("Invitations");
                            do {
                                DateUtils.CivilDate weekDate = new DateUtils.CivilDate(cursor, yearWeekIndex, monthWeekIndex, dayWeekIndex);
                                // Before handling a row, each week between the current date and
                                // the row's week gets a generated card. Only cards whose type is 0
                                // are kept and counted, but the date still moves on for skipped
                                // weeks.
                                while (!date.isSameDate(weekDate) && isBeforeOrder(date, weekDate, weekend)) {
                                    DateUtils.CivilDate meetingDate = date.copy();
                                    weekday = resolveDayOfWeek(weekday, meetingDate, meetingDays, weekend);
                                    meetingDate.setWeekday(weekday);
                                    ScheduleCard card = new ScheduleCard(date, meetingDate, specialWeeks, weekend);
                                    if (card.weekType == 0) {
                                        if (!lastMonth.isSameMonth(meetingDate)) {
                                            cards.add(new ScheduleCard(date, meetingDate, 0L));
                                            lastMonth = meetingDate.copy();
                                        }
                                        card.loadInvitationDate(invitationDates, weekend);
                                        cards.add(card);
                                        count++;
                                        // Returning here still runs the finally block, so all four
                                        // cursors are closed.
                                        if (count >= 24) {
                                            return new MeetingCursor(cards);
                                        }
                                    }
                                    date.addDays(7);
                                }
                                // Only unconfirmed rows become cards. A confirmed row or a week
                                // that is not a public talk week adds nothing, but the date still
                                // advances one week at the end of the loop.
                                if (cursor.getInt(confirmedIndex) == 0) {
                                    int weekType = cursor.getInt(weekTypeIndex);
                                    if (weekType == 2) {
                                        Log.w("TAG", "PublicTalkAssignmentsCardData: ");
                                    }
                                    cursor.getLong(specialEventIndex);
                                    // The special date columns are only consulted when the week
                                    // type is 2; see isPublicTalkWeek.
                                    if (isPublicTalkWeek(weekType,
                                            new DateUtils.CivilDate(cursor.getInt(yearSpecialIndex),
                                                    cursor.getInt(monthSpecialIndex),
                                                    cursor.getInt(daySpecialIndex)))) {
                                        DateUtils.CivilDate meetingDate = new DateUtils.CivilDate(cursor, yearIndex, monthIndex, dayIndex);
                                        if (!lastMonth.isSameMonth(meetingDate)) {
                                            cards.add(new ScheduleCard(weekDate, meetingDate, 0L));
                                            lastMonth = meetingDate.copy();
                                        }
                                        ScheduleCard card = new ScheduleCard();
                                        card.weekType = 0;
                                        card.id = cursor.getLong(idIndex);
                                        card.weekDate = weekDate;
                                        card.date = meetingDate;
                                        card.confirmed = cursor.getInt(confirmedIndex);
                                        card.prayer = cursor.getInt(prayerIndex);
                                        card.studentId = cursor.getLong(studentIdIndex);
                                        card.studentName = cursor.getString(studentNameIndex);
                                        card.studentFavorite = cursor.getInt(studentFavoriteIndex);
                                        card.congregationId = cursor.getLong(congregationIdIndex);
                                        card.congregation = cursor.getString(congregationIndex);
                                        card.symposiumId = cursor.getLong(symposiumIdIndex);
                                        card.symposiumName = cursor.getString(symposiumNameIndex);
                                        card.symposiumFavorite = cursor.getInt(symposiumFavoriteIndex);
                                        card.chairmanId = cursor.getLong(chairmanIdIndex);
                                        card.chairmanName = cursor.getString(chairmanNameIndex);
                                        card.chairmanFavorite = cursor.getInt(chairmanFavoriteIndex);
                                        card.talkId = cursor.getLong(talkIdIndex);
                                        card.title = cursor.getString(titleIndex);
                                        card.number = cursor.getInt(numberIndex);
                                        card.song = cursor.getInt(songIndex);
                                        card.notes = cursor.getString(notesIndex);
                                        card.invitations = cursor.getInt(invitationsIndex);
                                        cards.add(card);
                                        count++;
                                        if (count >= 24) {
                                            return new MeetingCursor(cards);
                                        }
                                    }
                                }
                                // One week is consumed per row, whether or not a card was added.
                                date.addDays(7);
                            } while (cursor.moveToNext());
                        }
                        // After the rows run out, generated weeks are added until 24 cards of type
                        // 0 exist. Only type 0 cards raise the count, so weeks of other types make
                        // the loop run longer.
                        while (count < 24) {
                            DateUtils.CivilDate meetingDate = date.copy();
                            weekday = resolveDayOfWeek(weekday, meetingDate, meetingDays, weekend);
                            meetingDate.setWeekday(weekday);
                            ScheduleCard card = new ScheduleCard(date, meetingDate, specialWeeks, weekend);
                            if (card.weekType == 0) {
                                if (!lastMonth.isSameMonth(meetingDate)) {
                                    cards.add(new ScheduleCard(date, meetingDate, 0L));
                                    lastMonth = meetingDate.copy();
                                }
                                card.loadInvitationDate(invitationDates, weekend);
                                cards.add(card);
                                count++;
                            }
                            date.addDays(7);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (specialWeeks != null) {
                specialWeeks.close();
            }
            if (invitationDates != null) {
                invitationDates.close();
            }
            if (meetingDays != null) {
                meetingDays.close();
            }
        }
        return new MeetingCursor(cards);
    }

    /**
     * && binds tighter than ||, so type 0 is always a public talk week, type 2 only when the
     * special date falls on a midweek day, and every other type never is.
     */
    public static boolean isPublicTalkWeek(int weekType, DateUtils.CivilDate specialDate) {
        return weekType == 0 || weekType == 2 && isMidweekDay(specialDate);
    }


    /**
     * The arguments of appendAvailableStudentsClause, in its placeholder order: each of its three
     * subqueries takes the date twice (start and end of the schedule), then availability 1, 1
     * and 0, and the first and last the weekday and the two hours.
     */
    private void appendAvailabilityArgs(List args, DateUtils.CivilDate date, String meeting, String taskId) {
        addAllArray(args, nameFields(date));
        addAllArray(args, nameFields(date));
        args.add("1");
        args.add(String.valueOf(date.getDayOfWeek()));
        args.add(taskId);
        args.add(meeting);
        addAllArray(args, nameFields(date));
        addAllArray(args, nameFields(date));
        args.add("1");
        addAllArray(args, nameFields(date));
        addAllArray(args, nameFields(date));
        args.add("0");
        args.add(String.valueOf(date.getDayOfWeek()));
        args.add(taskId);
        args.add(meeting);
    }

    /**
     * Marks the location as disabled instead of deleting it; the row stays in the table.
     */
    public boolean disableLocation(long id) {
        ContentValues values = new ContentValues();
        values.put("Disabled", Integer.valueOf(1));
        return updateRow("locations", values, id);
    }

    public Cursor queryCongregationTasks() {
        return database.query("tasks_congregation",
                new String[]{"_id", "Name", "Number", "Disabled", "Participants", "Elders", "Assistants",
                "BaptizedBrothers", "PublishersMale", "BaptizedSisters", "ServiceGroups", "Midweek", "Weekend"}, "",
                null, "", "", "Number");
    }

    /**
     * The slot always starts as a copy, so the caller's date is not changed. The label stays null
     * when no meeting time row is found. A midweek date without a row is returned unchanged, and a
     * weekend date is moved to Saturday.
     */
    public NamedSlot getMeetingSlot(DateUtils.CivilDate date, boolean weekend) {
        NamedSlot namedSlot = new NamedSlot();
        namedSlot.slot = date.copy();
        Cursor cursor = null;
        try {
            cursor = queryMeetingTimesForWeek(database, date, weekend);
            // isFirst is true only if the cursor is already on its first row. A cursor that was
            // never moved, or that is empty, falls back to the default branch.
            if (cursor != null && cursor.isFirst()) {
                namedSlot.label = cursor.getString(cursor.getColumnIndex("Hour"));
                namedSlot.slot.setDayOfWeek(cursor.getInt(cursor.getColumnIndex("DayOfWeek")));
            } else if (weekend) {
                namedSlot.slot.setWeekday(DateUtils.CivilDate.DayOfWeek.saturday);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return namedSlot;
    }


    // Every given name must resolve to a student, otherwise nothing is saved
    public boolean importMidweekAssignment( DateUtils.CivilDate week, String chairman, String tProspectors
            , String t1, String t2
            , String e1, String e2, String e3
            , String e4, String e5, String e6
            , String tTalk, String TMS
            , String ME ) {

        // Every name is resolved before anything is written, so one unknown name returns false and
        // leaves the week untouched. The chairman, treasures and ministry parts are looked up with
        // 3; prayer, talk and TMS are looked up with 2.
        long idChairman = 0;
        if( !StringUtils.isEmpty(chairman) ) {
            idChairman = findFirstAvailableStudent(chairman.trim(), 3);
            if (idChairman == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idPrayer = 0;
        if( !StringUtils.isEmpty(tProspectors) ) {
            idPrayer = findFirstAvailableStudent(tProspectors.trim(), 2);
            if (idPrayer == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTreasures34 = 0;
        if( !StringUtils.isEmpty(t1) ) {
            idTreasures34 = findFirstAvailableStudent(t1.trim(), 3);
            if (idTreasures34 == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idGems = 0;
        if( !StringUtils.isEmpty(t2) ) {
            idGems = findFirstAvailableStudent(t2.trim(), 3);
            if (idGems == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        // chairmanID ends as 2 when e2 is given, else 1 when only e1 is given, else 0. The later
        // assignment wins, so with both e1 and e2 present the value is 2.
        int chairmanID = 0;
        long idReading = 0;
        if( !StringUtils.isEmpty(e1) ) {
            idReading = findFirstAvailableStudent(e1.trim(), 3);
            if (idReading == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            chairmanID = 1;
        }

        long idInitialCall = 0;
        if( !StringUtils.isEmpty(e2) ) {
            idInitialCall = findFirstAvailableStudent(e2.trim(), 3);
            if (idInitialCall == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            chairmanID = 2;
        }

        long idFirstReturnVisit = 0;
        if( !StringUtils.isEmpty(e3) ) {
            idFirstReturnVisit = findFirstAvailableStudent(e3.trim(), 3);
            if (idFirstReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        // studyTitle follows the same last-wins rule: 3 when e5 is given, else 2 when e4 is given,
        // else 0. e6 does not change it.
        int studyTitle = 0;
        long idSecondReturnVisit = 0;
        if( !StringUtils.isEmpty(e4) ) {
            idSecondReturnVisit = findFirstAvailableStudent(e4.trim(), 3);
            if (idSecondReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            studyTitle = 2;
        }

        long idThirdReturnVisit = 0;
        if( !StringUtils.isEmpty(e5) ) {
            idThirdReturnVisit = findFirstAvailableStudent(e5.trim(), 3);
            if (idThirdReturnVisit == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
            studyTitle = 3;
        }

        long idStudy = 0;
        if( !StringUtils.isEmpty(e6) ) {
            idStudy = findFirstAvailableStudent(e6.trim(), 3);
            if (idStudy == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTalk = 0;
        if( !StringUtils.isEmpty(tTalk) ) {
            idTalk = findFirstAvailableStudent(tTalk.trim(), 2);
            if (idTalk == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        long idTmsConductor = 0;
        if( !StringUtils.isEmpty(TMS) ) {
            TMS = TMS.trim();
            idTmsConductor = findFirstAvailableStudent(TMS, 2);
            if (idTmsConductor == 0) {
                Log.w("IMPORTING ", ("importMidweekAssignment: " + TMS));
                return false;
            }
        }

        ContentValues assignment = buildMidweekAssignmentValues( week
                , idChairman, idPrayer
                , idTreasures34, idGems
                , idReading, idInitialCall, idFirstReturnVisit, idSecondReturnVisit, idThirdReturnVisit, idStudy
                , idTalk, idTmsConductor
                , chairmanID, studyTitle, ME );

        StringBuilder args = new StringBuilder();
        args.append( dateEquals("midweek_assignments", "Week") );

        List<String> l = new ArrayList<>();
        // The row is matched on the start of the week, so any day inside that week updates the
        // same row.
        DateUtils.CivilDate start = DateUtils.startOfWeek(week);
        String[] st = nameFieldsShort(start);
        addAllArray(l, st);
        // A re-import of a week overwrites the existing row instead of adding a second one. An
        // insert happens only when the update matched nothing.
        if( updateWhereList("midweek_assignments", assignment, args.toString(), l) ) {
            return true;
        }

        long assignmentId = addMidweekAssignment(assignment);
        return assignmentId != -1;
    }


    public boolean disablePublicTalk(long id) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);
        boolean ok = updateRow( "publictalks", cs, id );
        return ok;
    }

    public Cursor getUnassignedPublicTalks( DateUtils.CivilDate week ) {
        StringBuilder where = dateEquals("publictalks_assignments", "Week");

        where.append( " AND  " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), nameFieldsShort(week) );
    }

    public Cursor getTaskAssignments( DateUtils.CivilDate date, int meeting ) {
        SelectBuilder cols = new SelectBuilder("tasks_congregation");
        cols.addColumn("_id");
        cols.addColumn("Name");

        StringBuilder select = new StringBuilder();
        // DISTINCT lists a task once even when several brothers share it in the period. A meeting
        // of -1 means any meeting.
        select.append(" SELECT DISTINCT ").append(cols.toString());
        select.append(" FROM ").append("tasks_assignments");
        // The inner join to tasks_congregation drops assignments that have no brother row, even
        // though the first join is a left join.
        select.append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
        select.append(innerJoinSimple("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));

        DateUtils.PeriodSpec periods = new DateUtils.PeriodSpec(date, 1);

        StringBuilder args = new StringBuilder();
        args.append(periodClause("tasks_assignments", periods));
        List<String> l = new ArrayList<>();
        addAllArray(l, periodFields(periods));

        if (meeting != -1) {
            args.append(" AND ");
            args.append("tasks_assignments").append(".").append("Meeting").append("=?");
            l.add(CommonHelper.integerToString(meeting));
        }

        select.append( " WHERE " ).append( nonEmptyWhere(args) );

        OrderBuilder cols2 = new OrderBuilder( "tasks_congregation", true );
        cols2.addAscending( "Number" );
        cols2.addAscending( "Name" );

        select.append( " ORDER BY " ).append( cols2.toString() );
        return rawQueryList( select.toString(), l );
    }


    public boolean savePublicTalk(int number, String subject ) {
        // A null subject stays null and is stored that way.
        subject = (null != subject) ? subject.trim() : subject;

        ContentValues cs = new ContentValues();
        cs.put("Number", number );
        cs.put("Title", subject);

        // Update first, insert when no row matched
        final String where = "Number".concat("=?");
        if( !updateWhereArgs("publictalks", cs, where, CommonHelper.integerToString(number)) ) {
            // Disabled is set only when a new talk is inserted. Updating an existing number keeps
            // its current flag.
            cs.put("Disabled", 0);
            return addPublicTalk(cs) != -1;
        }

        return true;
    }

    public boolean disableStudent( long studentId ) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);

        boolean ok = updateRow( "students", cs, studentId );
        return ok;
    }


    public Cursor getInvitation(long idInvitation) {
        SelectBuilder cols = new SelectBuilder("invitations");
        cols.addColumn("_id");
        cols.addFrom("students", "_id", "idStudent");
        cols.addRaw( getDefaultStudentName(), "StudentName" );
        cols.addFrom("students", "idCongregation", "idCongregation");
        // The left join gives one row per invitation date, ordered by week. An invitation without
        // dates still yields one row with a null Week.
        cols.addDatePartsFrom("invitations_dates", "Week");

        String id = String.valueOf(idInvitation);
        String sql = " SELECT " + cols.toString() +
                " FROM " + "invitations" +
                innerJoinSimple("invitations", "students", "idStudent", "_id") +
                leftJoinSimple("invitations", "invitations_dates", "_id", "idInvitation") +
                " WHERE " + "invitations" + "." + "_id" +  " = ? " +
                " ORDER BY " + dateOrderBy("invitations_dates", "Week", true);

        return rawQuery(sql, new String[]{id});
    }

    public Cursor getUnassignedPublicTalksExcept( DateUtils.CivilDate week, long idExcluded ) {
        StringBuilder where = dateEquals("publictalks_assignments", "Week");
        List<String> l = new ArrayList<>();
        addAllArray(l, nameFieldsShort(DateUtils.startOfWeek(week)));

        // -1 means nothing is excluded. The week arguments are added before the id to match the
        // placeholder order.
        if (idExcluded != -1) {
            where.append(" AND NOT ");
            where.append("publictalks_assignments").append(".").append("_id").append("=?");
            l.add(String.valueOf(idExcluded));
        }

        where.append( " AND  " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), toStringArray(l));
    }

    public Cursor getTaskAssignmentDetails( DateUtils.PeriodSpec periods, int meeting ) {
        SelectBuilder cols = new SelectBuilder("tasks_assignments");
        cols.addDateParts("Week");
        cols.addFrom("tasks_congregation", "_id", "idTask");
        cols.addRaw(fullNameExpr(context, "students"), "AssignedName");
        cols.addFrom("service_groups", "Name", "GroupDesc");
        cols.addColumn("Notes");

        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append(cols.toString());
        select.append(" FROM ").append("tasks_assignments");
        select.append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"));
        select.append(innerJoinSimple("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        // One row comes back per brother row. The left joins keep rows that have only a person or
        // only a group.
        select.append(leftJoinSimple("tasks_assignments_brothers", "students", "idAssigned", "_id"));
        select.append(leftJoinSimple("tasks_assignments_brothers", "service_groups", "idGroup", "_id"));

        StringBuilder args = new StringBuilder();
        args.append(periodClause("tasks_assignments", periods));
        List<String> l = new ArrayList<>();
        addAllArray(l, periodFields(periods));

        if (meeting != -1) {
            args.append(" AND ");
            args.append("tasks_assignments").append(".").append("Meeting").append("=?");
            l.add(CommonHelper.integerToString(meeting));
        }

        select.append( " WHERE " ).append( nonEmptyWhere(args) );

        OrderBuilder order = new OrderBuilder( "tasks_assignments", true );
        order.addEmptyDefault();
        order.addTerm( "tasks_congregation", "Number" );
        order.addTerm( "tasks_congregation", "Name" );
        // Sorting last by the brother row id keeps rows within one task in ascending id order.
        order.addTerm( "tasks_assignments_brothers", "_id" );

        select.append( " ORDER BY " ).append( order.toString() );
        return rawQueryList( select.toString(), l );
    }

    public boolean importPublicTalk(int number, String subject, long idGroup, int disabled, String notes) {
        subject = (null != subject) ? subject.trim() : subject;

        ContentValues cs = new ContentValues();
        cs.put("Number", number);
        cs.put("Title", subject);
        cs.put("Disabled", disabled);
        // Notes and group are written only when given, so an update keeps the stored values.
        // Disabled is always overwritten.
        if (!StringUtils.isEmpty(notes)) {
            cs.put("Notes", notes);
        }
        if (idGroup != 0) {
            cs.put("idGroup", idGroup);
        }

        if( updateWhereArgs("publictalks", cs, "Number".concat("=?"), CommonHelper.integerToString(number)) ) {
            return true;
        }

        return addPublicTalk(cs) != -1;
    }

    public ContentValues buildTimeSlotValues( long idPerson, DateUtils.CivilDate start, DateUtils.CivilDate end, String options) {
        ContentValues cv = new ContentValues();
        cv.put("idPublisher", idPerson);
        start.putValues(cv, "Ini");
        end.putValues(cv, "End");
        cv.put("Notes", trimOrNull(options));
        return cv;
    }

    public long insertPublicTalkAssignment(ContentValues cs) {
        return insertInto("publictalks_assignments", cs);
    }

    public long insertMaleStudent(ContentValues cs) {
        // The caller's ContentValues is changed in place. The same object, with SexMF set, is
        // handed to the follow-up calls.
        cs.put( "SexMF", 1 );
        long id = insertInto("students", cs);

        saveListTalks(id, cs, true);
        updateShortcut(id, cs, false);

        return id;
    }

    public boolean deactivateStudent( long studentId ) {
        ContentValues cs = new ContentValues();
        cs.put("Disabled", 1);

        boolean ok = updateRow( "students", cs, studentId );
        return ok;
    }

    public Cursor getInvitationTalks(long idInvitation) {
        String sql = " SELECT " + "invitations_talks" + "." + "idTalk" +
                " FROM " + "invitations" +
                innerJoinSimple("invitations", "invitations_talks", "_id", "idInvitation") +
                " WHERE " + "invitations" + "." + "_id" + " = ? ";

        return rawQuery(sql, new String[]{String.valueOf(idInvitation)});
    }

    public Cursor getOtherCongregationPublicTalks( DateUtils.CivilDate week ) {
        StringBuilder where = dateEquals("publictalks_assignments", "Week");

        where.append( " AND NOT " )
             .append( "publictalks_assignments" ).append(".")
             .append( "idCongregation" ).append(" Is Null ");

        return queryPublicTalkAssignments(where.toString(), nameFieldsShort(week) );
    }

    public Cursor getParticipantTasks(long idParticipant) {
        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append("tasks_congregation").append(".").append("_id").append(" AS ").append("idTask").append(",");
        select.append("tasks_congregation").append(".").append("Name").append(",");
        select.append("tasks_congregation").append(".").append("Elders").append(",");
        select.append("tasks_congregation").append(".").append("Assistants").append(",");
        select.append("tasks_congregation").append(".").append("BaptizedBrothers").append(",");
        select.append("tasks_congregation").append(".").append("PublishersMale").append(",");
        select.append("tasks_congregation").append(".").append("BaptizedSisters").append(",");
        select.append("tasks_participants").append(".").append("idParticipant").append(",");
        // A task without a row for this participant counts as frequency 100.
        select.append("IfNull(").append("tasks_participants").append(".").append("Frequency").append(", 100) AS ").append("Frequency");
        select.append(" FROM ").append("tasks_congregation");

        // The participant filter is part of the join so tasks without a row still show up
        select.append(leftJoinSimple("tasks_congregation", "tasks_participants", "_id", "idTask"));
        select.append(" AND ").append("tasks_participants").append(".").append("idParticipant").append("=? ");
        select.append(" WHERE ").append("tasks_congregation").append(".").append("Disabled").append(" =? ");

        select.append(" ORDER BY ").append("tasks_congregation").append(".").append("Number").append(",");
        select.append("tasks_congregation").append(".").append("Name");

        // Arguments follow placeholder order: the participant id for the join, then "0" for
        // Disabled.
        return rawQuery(select.toString(), new String[]{String.valueOf(idParticipant), "0"});
    }

    public boolean importServiceAssignment(long idLocation, DateUtils.CivilDate date, String hourStart, String hourEnd
            , String publishers, String notes) {
        String start = hourStart;
        String end = hourEnd;
        // Without a location and both hours nothing is read or written and the import reports
        // false.
        if (idLocation != 0 && !StringUtils.isEmpty(hourStart) && !StringUtils.isEmpty(hourEnd)) {
            // Look for an existing slot at this location that overlaps the given hours
            StringBuilder where = new StringBuilder();
            where.append(dateEqualsDefault("service_assignments"));
            where.append(" AND ").append("service_assignments").append(".").append("idLocation").append(" =? ");
            where.append(" AND ").append("service_assignments").append(".").append("HourStart").append(" <=? ");
            where.append(" AND ").append("service_assignments").append(".").append("HourEnd").append(" >=? ");

            List<String> l = new ArrayList<>();
            addAllArray(l, nameFieldsShort(date));
            l.add(String.valueOf(idLocation));
            // Binding follows placeholder order, so hourEnd goes before hourStart. A slot matches
            // when its start <= the new end and its end >= the new start. For example, stored
            // 09:00-11:00 and new 10:30-12:00 overlap because 09:00 <= 12:00 and 11:00 >= 10:30.
            // The comparison is textual, so hours need the same zero-padded format.
            l.add(hourEnd);
            l.add(hourStart);

            long existingId = 0;
            Cursor cursor = null;
            try {
                cursor = queryListArgs("service_assignments", new String[]{"_id", "HourStart", "HourEnd"}
                        , where.toString(), l, null, null);
                // Only the first overlapping slot is merged with the new hours. Any other
                // overlapping slots are left as they are.
                if (cursor != null && cursor.moveToFirst()) {
                    existingId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    start = StringUtils.mergeStart(hourStart, cursor.getString(cursor.getColumnIndexOrThrow("HourStart")));
                    end = StringUtils.mergeEnd(hourEnd, cursor.getString(cursor.getColumnIndexOrThrow("HourEnd")));
                }
            } catch (Exception e) {
                ErrorReporter.report(e, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            List<Long> attendants = new ArrayList<>();
            if (!StringUtils.isEmpty(publishers)) {
                // Names may be separated by ';' or ','. Blank entries are skipped. One unknown
                // name returns false before any slot is written.
                for (String name : publishers.replace(";", ",").split(",")) {
                    if (!StringUtils.isEmpty(name)) {
                        Long idPublisher = findStudentIdByName(name.trim());
                        if (idPublisher.longValue() == 0) {
                            return false;
                        }
                        attendants.add(idPublisher);
                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("HourStart", start);
            values.put("HourEnd", end);
            if (!StringUtils.isEmpty(notes)) {
                values.put("Notes", notes);
            }

            if (existingId != 0) {
                if (!updateRow("service_assignments", values, existingId)) {
                    return false;
                }
                // Attendants are saved with the hours as passed in, not the merged start and end
                // written to the slot.
                saveAssignmentPublishers(existingId, hourStart, hourEnd, attendants);
            } else {
                // Location, date and weekday are set only on insert. An update leaves them as
                // stored.
                values.put("idLocation", idLocation);
                date.writeTo(values);
                values.put("DayOfWeek", date.getDayOfWeek());
                long newId = insertServiceAssignment(values);
                if (newId == -1) {
                    return false;
                }
                saveAssignmentPublishers(newId, hourStart, hourEnd, attendants);
            }
            return true;
        }
        return false;
    }

    public Cursor getStudentAssignments( long idStudent ) {
        return queryInvitations( "idStudent".concat("=?"), new String[] { String.valueOf(idStudent) });
    }


    public Cursor getPublicTalkSpeakers(String criteria, long idTalk, boolean option) {
        StringBuilder query = new StringBuilder();
        query.append("publictalks_speakers").append(".").append("idTalk").append("=? ");
        query.append(" AND ").append("students").append(".").append("Disabled").append("=? ");
        query.append(" AND ").append("students").append(".").append("Approved").append("=? ");

        // Arguments follow placeholder order: talk id, then Disabled = 0, then Approved = 1.
        List<String> l = new ArrayList<>();
        l.add( String.valueOf(idTalk) );
        l.add("0");
        l.add("1");

        return queryStudentsWithTalks(criteria, query, l, 2, false, option, false, idTalk);
    }

    public Cursor getParticipantTaskFrequencies(long idParticipant) {

        StringBuilder select = new StringBuilder();
        select.append(" SELECT ").append("tasks_congregation").append(".").append("Name").append(",");
        select.append("IfNull(").append("tasks_participants").append(".").append("Frequency").append(", 100) AS ").append("Frequency");
        select.append(" FROM ").append("tasks_congregation");

        // The inner joins return only tasks that have a row for this participant. IfNull still
        // covers a stored null Frequency.
        select.append(innerJoinSimple("tasks_congregation", "tasks_participants", "_id", "idTask"));
        select.append(innerJoinSimple("tasks_participants", "students", "idParticipant", "_id"));
        select.append(" WHERE ").append("tasks_participants").append(".").append("idParticipant").append("=? AND ");
        select.append("tasks_congregation").append(".").append("Disabled").append(" =? ");
        select.append(elderTaskClause());

        select.append(" ORDER BY ").append("tasks_congregation").append(".").append("Number").append(",");
        select.append("tasks_congregation").append(".").append("Name");

        List<String> l = new ArrayList<>();
        l.add(String.valueOf(idParticipant));
        l.add("0");
        // The flags from defaultFlags are appended last and must line up with the placeholders
        // added by elderTaskClause.
        l.addAll(defaultFlags());

        return rawQueryList(select.toString(), l);
    }

    public boolean saveStudent(Long studentId, String fname1, String lname1, String fname2, String picture1
            , boolean sex, int participateInAss, int participateInAssFrequency
            , int participateInSchool, int participateInSchoolFrequency
            , int participateInBothWitnessing
            , int transportation, long idGroup
            , int isPioneerTemp, int isPioneer, int isMinisterial, int isElder, int disabled
            , DateUtils.CivilDate birth, DateUtils.CivilDate baptism, String phone, String email, String description) {

        // The highest flag wins: elder 4, ministerial 3, temporary pioneer 2, otherwise 1. For
        // example, isMinisterial = 1 with isPioneerTemp = 1 gives 3. isPioneer does not affect the
        // status and is stored on its own.
        int status = isElder == 1 ? 4 : ( isMinisterial == 1 ? 3 : ( isPioneerTemp == 1 ? 2 : 1 ) );

        ContentValues cv = new ContentValues();
        cv.put("FirstName", trimOrNull(fname1));
        cv.put("LastName", trimOrNull(lname1));
        cv.put("IdContact", fname2);
        cv.put("thumbnailUri", picture1);
        cv.put("FieldServiceMeeting", participateInAss);
        cv.put("FieldServiceMeetingFrequency", normalizePercent(participateInAssFrequency));
        cv.put("PublicWitnessing", participateInSchool);
        cv.put("PublicWitnessingFrequency", normalizePercent(participateInSchoolFrequency));
        cv.put("PublicMetropolitan", participateInBothWitnessing);
        cv.put("Transport", transportation);
        cv.put("Disabled", disabled);
        cv.put("SexMF", sex);
        cv.put("Status", status);
        cv.put("Pioneer", isPioneer);
        // A group of 0 is not written, so an update keeps the current group.
        if (idGroup != 0) {
            cv.put("idGroup", idGroup);
        }

        // Empty dates are not written, so an update keeps the stored birth and baptism.
        if (!birth.isEmpty()) {
            birth.putValues(cv, "Birth");
        }

        if (!baptism.isEmpty()) {
            baptism.putValues(cv, "Bapt");
        }

        // Phone, email and notes are written only when given, so blank input never clears a stored
        // value.
        if (!StringUtils.isEmpty(phone)) {
            cv.put("PhoneMobile", phone);
        }
        if (!StringUtils.isEmpty(email)) {
            cv.put("Email", email);
        }

        if (!StringUtils.isEmpty(description)) {
            cv.put("Notes", description);
        }

        // Match an existing student by name, insert a new one otherwise
        StringBuilder query = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();

        query.append(trimWhere(scopedStudentClause(fname1, lname1)));
        long id = readLongWithListDefault("students", "_id", query.toString(), args, -1);
        if (-1 == id) {
            // Chairman starts at 0 only for new students. An update leaves it unchanged.
            cv.put("Chairman", 0);
            long newID = insertInto("students", cv);
            return newID != -1;
        }

        return updateRow("students", cv, id);
    }


    /**
     * A j2 of 1 stores HourEnd and all shift and count columns as null, ignoring str2 and i4 to
     * i10. Any other value stores them as given. j2 itself is not stored. The two dates are
     * written with the column suffixes "Ini" and "End".
     */
    public ContentValues buildScheduleValues(long j, long j2, int i2, int i3, String str, String str2, int i4, int i5, int i6, int i7, int i8, int i9, int i10, DateUtils.CivilDate civilDate, DateUtils.CivilDate civilDate2, int i11, String str3) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idLocation", Long.valueOf(j));
        contentValues.put("DayOfWeek", Integer.valueOf(i2));
        contentValues.put("Option", Integer.valueOf(i3));
        contentValues.put("HourStart", str);
        if (j2 == 1) {
            contentValues.putNull("HourEnd");
            contentValues.putNull("shifts");
            contentValues.putNull("publishers");
            contentValues.putNull("Transport");
            contentValues.putNull("Pioneer");
            contentValues.putNull("Elder");
            contentValues.putNull("Servant");
            contentValues.putNull("BaptizedBrother");
        } else {
            contentValues.put("HourEnd", str2);
            contentValues.put("shifts", Integer.valueOf(i4));
            contentValues.put("publishers", Integer.valueOf(i5));
            contentValues.put("Transport", Integer.valueOf(i6));
            contentValues.put("Pioneer", Integer.valueOf(i7));
            contentValues.put("Elder", Integer.valueOf(i8));
            contentValues.put("Servant", Integer.valueOf(i9));
            contentValues.put("BaptizedBrother", Integer.valueOf(i10));
        }
        civilDate.putValues(contentValues, "Ini");
        civilDate2.putValues(contentValues, "End");
        contentValues.put("Disabled", Integer.valueOf(i11));
        contentValues.put("Notes", trimOrNull(str3));
        return contentValues;
    }

    public long insertSpecialWeek(ContentValues contentValues) {
        long insertedId = insertInto("specialweeks", contentValues);
        // The event is linked only when the insert succeeded (-1 means it failed) and
        // isRestrictedWeek is false for the values.
        if (insertedId != -1 && !isRestrictedWeek(contentValues)) {
            linkSpecialEvent(contentValues, insertedId);
        }
        return insertedId;
    }

    public Cursor getAbsence(long j) {
        SelectBuilder absenceProjection = absenceProjection(true);
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(absenceProjection);
        sb.append(" FROM ");
        sb.append("absences");
        sb.append(BaseDatabase.leftJoinSimple("absences", "students", "idPublisher", "_id"));
        sb.append(" WHERE ");
        sb.append("absences");
        sb.append(".");
        sb.append("_id");
        sb.append("=?");
        return rawQueryFirst(sb.toString(), new String[]{String.valueOf(j)});
    }

    public Cursor getInvitationDates(DateUtils.CivilDate civilDate) {
        return queryInvitations(dateEquals("invitations_dates", "Week").toString(), BaseDatabase.nameFieldsShort(civilDate));
    }

    public Cursor getStudentsByIds(String str, String str2, int i2, boolean z, boolean z2, boolean z3) {
        StringBuilder sb = new StringBuilder();
        sb.append("students");
        sb.append(".");
        sb.append("_id");
        sb.append(" IN (");
        // str2 goes into the SQL text unquoted, so it must be a comma-separated list of ids such
        // as "4,9,12".
        sb.append(str2);
        sb.append(")");
        return queryStudentsWithTalks(str, sb, null, i2, z, z2, z3, 0);
    }

    public boolean savePublisherSchedule(String str, DateUtils.CivilDate civilDate, DateUtils.CivilDate civilDate2, int i2, int i3, String str2, String str3, String str4, List<ImportPreference.Times> list) {
        if (StringUtils.isEmpty(str) || civilDate.isEmpty()) {
            return false;
        }
        if (i3 < 1 || i3 > 7) {
            return false;
        }
        // The day is accepted as 1 to 7 and passed on zero-based, so 1 becomes 0 and 7 becomes 6.
        int i4 = i3 - 1;
        Long findStudentIdWithHour = findStudentIdWithHour(str.trim(), 0);
        // An id of 0 means no publisher matched. The method returns before anything is written.
        if (findStudentIdWithHour.longValue() == 0) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        civilDate2.putValues(contentValues, "End");
        if (!StringUtils.isEmpty(str4)) {
            contentValues.put("Notes", str4);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dateEquals("publishers_schedules", "Ini"));
        sb.append(" AND ");
        sb.append("publishers_schedules");
        sb.append(".");
        sb.append("idPublisher");
        sb.append(" =? ");
        sb.append(" AND ");
        sb.append("publishers_schedules");
        sb.append(".");
        sb.append("availability");
        sb.append(" =? ");
        List<String> arrayList = new ArrayList<>();
        addAllArray(arrayList, BaseDatabase.nameFieldsShort(civilDate));
        arrayList.add(String.valueOf(findStudentIdWithHour));
        arrayList.add(String.valueOf(i2));
        // list.size() is read before the add below, so it equals the index this entry will get.
        // With two entries already listed it is 2, and the entry lands at index 2. The entry is
        // added only after its row was written.
        ImportPreference.Times times = new ImportPreference.Times(list.size(), i4, str2, str3);
        // A row matches on start period, publisher and availability. An update changes only the
        // end period and, when given, the notes, so an empty value keeps the existing notes.
        long rowId = findId("publishers_schedules", sb.toString(), arrayList);
        if (rowId != 0) {
            if (!updateRow("publishers_schedules", contentValues, rowId)) {
                return false;
            }
            times.rowId = rowId;
            list.add(times);
        } else {
            // No schedule for this publisher and period yet: create one
            contentValues.put("idPublisher", findStudentIdWithHour);
            civilDate.putValues(contentValues, "Ini");
            contentValues.put("availability", Integer.valueOf(i2));
            long addPublisherSchedule = addPublisherSchedule(contentValues);
            if (addPublisherSchedule == -1) {
                return false;
            }
            times.rowId = addPublisherSchedule;
            list.add(times);
        }
        return true;
    }

    public long insertStudent(ContentValues contentValues) {
        long insertedId = insertInto("students", contentValues);
        setFamilyStudentId(insertedId);
        updateShortcut(insertedId, contentValues, true);
        return insertedId;
    }

    /**
     * With the person's name, photo and status, which the absence rows show.
     */
    public Cursor getAbsencesByStudent(long j) {
        return rawQuery(" SELECT " + absenceProjection(true) + ", students.Status AS Status FROM absences"
                + leftJoinSimple("absences", "students", "idPublisher", "_id") + " WHERE absences.idPublisher=?"
                + " ORDER BY " + dateOrderBy("absences", "Ini", false), new String[]{String.valueOf(j)});
    }

    public Cursor getStudentList(String str, String str2, long j, int i2, int i3, boolean z, boolean z2) {
        return queryStudentsByParams(str, str2, j, i2, i3, z, z2, false);
    }

    public String getHour(DateUtils.CivilDate civilDate, boolean z) {
        String str = null;
        Cursor queryAssignmentDates = queryAssignmentDates(civilDate, z);
        if (queryAssignmentDates != null) {
            try {
                // isFirst is false for an empty cursor, so no rows yields null. The cursor is
                // closed on both the normal path and the exception path.
                if (queryAssignmentDates.isFirst()) {
                    str = queryAssignmentDates.getString(queryAssignmentDates.getColumnIndex("Hour"));
                }
            } catch (Throwable th) {
                if (queryAssignmentDates != null) {
                    queryAssignmentDates.close();
                }
                throw th;
            }
        }
        if (queryAssignmentDates != null) {
            queryAssignmentDates.close();
        }
        return str;
    }

    public void saveAssignmentPublishers(long j, String str, String str2, List<Long> list) {
        deleteAssignmentPublishers(j, str, str2);
        // Without publishers, two empty slots are stored
        if (list.size() == 0) {
            // The zeros are added to the caller's own list. A zero id leaves idPublisher out of
            // the values, so those rows hold only the hours.
            list.add(Long.valueOf(0));
            list.add(Long.valueOf(0));
        }
        for (Long longValue : list) {
            long longValue2 = longValue.longValue();
            ContentValues contentValues = new ContentValues();
            contentValues.put("idAssignment", Long.valueOf(j));
            if (longValue2 != 0) {
                contentValues.put("idPublisher", Long.valueOf(longValue2));
            }
            contentValues.put("HourStart", str);
            contentValues.put("HourEnd", str2);
            insertInto("service_assignments_publishers", contentValues);
        }
        StringBuilder sb = new StringBuilder();
        // Both counts are recomputed from every row stored for the assignment after the inserts
        // above, so this must run last. All three parameters are the assignment id.
        sb.append(" UPDATE ");
        sb.append("service_assignments");
        sb.append(" Set ");
        sb.append("shifts");
        sb.append(" = ");
        sb.append(" (Select Count(Distinct ");
        sb.append("HourStart");
        sb.append(") From ");
        sb.append("service_assignments_publishers");
        sb.append("  Where ");
        sb.append("idAssignment");
        sb.append("=?)");
        sb.append(" ,  ");
        sb.append("publishers");
        sb.append(" = ");
        // Count(IfNull(idPublisher, 0)) counts every row, empty slots included, so the two
        // placeholder rows of an empty list count as two publishers. The value is the row count of
        // the busiest start hour. For example, 3 rows at 09:00 and 2 at 11:00 give publishers 3
        // and shifts 2.
        sb.append(" (Select Count(IfNull(");
        sb.append("idPublisher");
        sb.append(", 0)) AS Cnt From ");
        sb.append("service_assignments_publishers");
        sb.append("  Where ");
        sb.append("idAssignment");
        sb.append("=? Group By ");
        sb.append("HourStart");
        sb.append(" Order by Cnt Desc Limit 1)");
        sb.append(" WHERE ");
        sb.append("_id");
        sb.append("=?");
        execSql(sb.toString(), new String[]{String.valueOf(j), String.valueOf(j), String.valueOf(j)});
    }

    public ContentValues buildCongregationValues(String str, int i2, int i3, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", str);
        contentValues.put("Number", Integer.valueOf(i2));
        contentValues.put("Participants", Integer.valueOf(i3));
        contentValues.put("Disabled", Boolean.valueOf(z));
        contentValues.put("Elders", Boolean.valueOf(z2));
        contentValues.put("Assistants", Boolean.valueOf(z3));
        contentValues.put("BaptizedBrothers", Boolean.valueOf(z4));
        contentValues.put("PublishersMale", Boolean.valueOf(z5));
        contentValues.put("BaptizedSisters", Boolean.valueOf(z6));
        contentValues.put("ServiceGroups", Boolean.valueOf(z7));
        contentValues.put("Midweek", Boolean.valueOf(z8));
        contentValues.put("Weekend", Boolean.valueOf(z9));
        return contentValues;
    }

    public long insertAssignment(ContentValues contentValues) {
        return insertInto("assignments", contentValues);
    }

    public Cursor getScheduleCursor(String str, DateUtils.CivilDate civilDate, int i2, boolean z) {
        return queryAbsences(str, z, dateFilter(civilDate, i2), dateFilterArgs(civilDate, i2));
    }

    public Cursor queryStudentsByParams(String str, String str2, long j, int i2, int i3, boolean z, boolean z2, boolean z3) {
        return queryStudentsWithFilters(str, str2, new CommonHelper.GroupItem(j), i2, i3, z, z2, z3);
    }

    public DateUtils.CivilDate.DayOfWeek getSchedulePeriod(DateUtils.CivilDate civilDate) {
        return findDayOfWeekInDatabase(civilDate, false);
    }

    public boolean saveServiceAssignment2(long j, DateUtils.CivilDate civilDate, String str, String str2, String str3, String str4) {
        // Returns false, writing nothing, when the location id is 0 or the start hour is empty.
        if (j == 0 || StringUtils.isEmpty(str)) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        if (!StringUtils.isEmpty(str2)) {
            // A conductor name that matches no student aborts the save. With no name, idConductor
            // is left out of the values, so an update keeps the current conductor.
            Long findStudentIdWithHour = findStudentIdWithHour(str2.trim(), 0);
            if (findStudentIdWithHour.longValue() == 0) {
                return false;
            }
            contentValues.put("idConductor", findStudentIdWithHour);
        }
        // Collect the ids of the listed service groups, creating missing ones
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(str4)) {
            // Semicolons and commas both separate group names, so "A; B,C" yields A, B and C. Each
            // id is prefixed with a comma, so the builder reads like ",3,7". Names that neither
            // resolve nor insert (id 0) are skipped.
            for (String trim : str4.replace(";", ",").split(",")) {
                if (!StringUtils.isEmpty(trim)) {
                    String trim2 = trim.trim();
                    long serviceGroupId = getServiceGroupId(trim2);
                    if (serviceGroupId == 0) {
                        serviceGroupId = insertServiceGroup(trim2);
                    }
                    if (serviceGroupId != 0) {
                        sb.append(",");
                        sb.append(serviceGroupId);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(str3)) {
            contentValues.put("Notes", str3);
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(dateEqualsDefault("service_assignments"));
        sb2.append(" AND ");
        sb2.append("service_assignments");
        sb2.append(".");
        sb2.append("idLocation");
        sb2.append(" =? ");
        sb2.append(" AND ");
        sb2.append("service_assignments");
        sb2.append(".");
        sb2.append("HourStart");
        sb2.append(" =? ");
        List<String> arrayList = new ArrayList<>();
        addAllArray(arrayList, BaseDatabase.nameFieldsShort(civilDate));
        arrayList.add(String.valueOf(j));
        arrayList.add(str);
        // An existing assignment is matched by date, location and start hour. The group ids are
        // applied after the row is updated or inserted, using its row id.
        long rowId = findId("service_assignments", sb2.toString(), arrayList);
        if (rowId != 0) {
            if (!updateRow("service_assignments", contentValues, rowId)) {
                return false;
            }
            updateWithBuilder(rowId, sb);
            return true;
        }
        // Only a new row gets location, date, weekday and start hour. An update leaves these
        // unchanged.
        contentValues.put("idLocation", Long.valueOf(j));
        civilDate.putDate(contentValues);
        contentValues.put("DayOfWeek", Integer.valueOf(civilDate.getWeekday()));
        contentValues.put("HourStart", str);
        long insertedId = insertServiceAssignment(contentValues);
        if (insertedId == -1) {
            return false;
        }
        updateWithBuilder(insertedId, sb);
        return true;
    }

    public ContentValues buildAbsenceValues(long j) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idStudent", Long.valueOf(j));
        DateUtils.today().putDate(contentValues);
        contentValues.put("Hour", DateUtils.getCurrentTime(this.context));
        return contentValues;
    }

    public Cursor getScheduleForDay(String str, String str2, long j, int i2, boolean z) {
        CommonHelper.GroupItem groupItem = new CommonHelper.GroupItem(j);
        return queryAbsences(str, z, buildStudentWhere(str2, groupItem, i2), buildWhereArgs(str2, groupItem, i2));
    }

    public Cursor getLocation(long j) {
        return queryById("locations", locationsQuery(true).toColumnArray(), j);
    }

    public Cursor queryStudentsWithFilters(String str, String str2, CommonHelper.GroupItem groupItem, int i2, int i3, boolean z, boolean z2, boolean z3) {
        return queryStudentsWithTalks(str, buildStudentFilter(str2, groupItem, i2), buildFilterArgs(str2, groupItem, i2), i3, z, z2, z3, 0);
    }

    public DateUtils.CivilDate.DayOfWeek getPeriodRange(DateUtils.CivilDate civilDate) {
        return findDayOfWeekInDatabase(civilDate, true);
    }

    public boolean saveStudent(Long l, String str, String str2, String str3, String str4, String str5, int i2, long j, int i3, int i4, int i5, int i6, int i7, int i8, String str6, String str7, String str8) {
        String str9;
        String str10;
        String str17 = str;
        String str18 = str2;
        if (str17 != null) {
            str17 = str17.trim();
        }
        if (str18 != null) {
            str18 = str18.trim();
        }
        // Without a last name, the first name field holds the full name
        if (StringUtils.isEmpty(str18)) {
            if (str17 == null) {
                str17 = "";
            }
            // NameParts splits the single field into first and last name. A null first name is
            // turned into "" before the split.
            NameParts nameParts = new NameParts(this.context, str17);
            str18 = nameParts.lastPart;
            str17 = nameParts.firstPart;
        }
        if (str5 == null) {
            str9 = "";
        } else {
            str9 = str5;
        }
        if (!StringUtils.isEmpty(str9)) {
            // Semicolons become commas. The list is stored only when talkNumbersExist accepts it;
            // otherwise ListTalks is left out, so an update keeps the old list.
            str9 = str9.replace(";", ",");
        }
        if (talkNumbersExist(str9)) {
            str10 = str9;
        } else {
            str10 = "";
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("FirstName", trimOrNull(str17));
        contentValues.put("LastName", trimOrNull(str18));
        if (!StringUtils.isEmpty(str3)) {
            contentValues.put("IdContact", str3);
        }
        if (!StringUtils.isEmpty(str4)) {
            contentValues.put("thumbnailUri", str4);
        }
        // A congregation id of 0 means none: idCongregation is null and Symposium and Visiting
        // come from the arguments. With a congregation, Symposium is forced to 0 and Visiting to
        // null.
        if (j == 0) {
            contentValues.putNull("idCongregation");
            contentValues.put("Symposium", Integer.valueOf(i7));
            contentValues.put("Visiting", Integer.valueOf(i6));
        } else {
            contentValues.put("idCongregation", Long.valueOf(j));
            contentValues.put("Symposium", (Integer) 0);
            contentValues.putNull("Visiting");
        }
        // Ratings outside 1 to 10 are not written, so an update keeps the previous rating.
        if (i2 > 0 && i2 <= 10) {
            contentValues.put("Rating", Integer.valueOf(i2));
        }
        if (!StringUtils.isEmpty(str10)) {
            contentValues.put("ListTalks", str10);
        }
        contentValues.put("Approved", Integer.valueOf(i5));
        contentValues.put("Disabled", Integer.valueOf(i8));
        // Only i3 == 1 maps to status 3. Every other value, including 0, gives 4.
        contentValues.put("Status", Integer.valueOf(i3 == 1 ? 3 : 4));
        contentValues.put("Pioneer", Integer.valueOf(i4));
        if (!StringUtils.isEmpty(str6)) {
            contentValues.put("PhoneMobile", str6);
        }
        if (!StringUtils.isEmpty(str7)) {
            contentValues.put("Email", str7);
        }
        if (!StringUtils.isEmpty(str8)) {
            contentValues.put("Notes", str8);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList2 = new ArrayList();
        appendCongregationClause(sb, arrayList2, j);
        // The lookup uses the names after trimming and after any split above.
        sb.append(scopedStudentClause(str17, str18));
        // -1 is the not-found default. A new student gets Frequency 100, and saveListTalks is told
        // whether the row is new.
        long studentId = readLongWithListDefault("students", "_id", sb.toString(), arrayList2, -1);
        if (studentId == -1) {
            contentValues.put("Frequency", Integer.valueOf(100));
            long insertedId = insertInto("students", contentValues);
            if (insertedId != -1) {
                saveListTalks(insertedId, contentValues, true);
                return true;
            }
        } else if (updateRow("students", contentValues, studentId)) {
            saveListTalks(studentId, contentValues, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean isValid() {
        // Returns true only when checkTable confirms both tables.
        return checkTable("students") && checkTable("specialweeks");
    }

    public ContentValues buildLocationValues(String str, long j, int i2, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", str);
        contentValues.put("idGroup", Long.valueOf(j));
        contentValues.put("Disabled", Integer.valueOf(i2));
        contentValues.put("Notes", trimOrNull(str2));
        return contentValues;
    }

    public long insertTaskAssignment(ContentValues contentValues) {
        return insertInto("tasks_assignments", contentValues);
    }

    public Cursor getLocationByName(String str) {
        // An empty name returns null instead of a cursor, so callers must check for it. Otherwise
        // at most one row is returned, the first by Name.
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Name");
        sb.append("=?");
        List<String> arrayList = new ArrayList<>();
        arrayList.add(str);
        SelectBuilder selectBuilder = new SelectBuilder("locations");
        selectBuilder.addColumn("_id");
        selectBuilder.addColumn("idGroup");
        return queryFirstRow(database, "locations", selectBuilder.toColumnArray(), sb.toString(), toStringArray(arrayList), "Name", "1");
    }

    public boolean saveSpecialWeek(DateUtils.CivilDate civilDate, int i2) {
        ContentValues buildSpecialWeekValues = buildSpecialWeekValues(civilDate, i2, null);
        StringBuilder sb = new StringBuilder();
        sb.append(dateEquals("specialweeks", "Week"));
        // The date is moved to the start of its week before the lookup, so every date in one week
        // finds the same special-week row.
        long weekId = findFirstId("specialweeks", sb.toString(), BaseDatabase.nameFieldsShort(DateUtils.startOfWeek(civilDate)));
        if (weekId == 0) {
            if (insertSpecialWeek(buildSpecialWeekValues) == -1) {
                return false;
            }
            return true;
        } else if (!updateRow("specialweeks", buildSpecialWeekValues, weekId)) {
            return false;
        } else {
            return true;
        }
    }

    public ContentValues buildPlaceValues(String str, long j, EditTextPlace editTextPlace, int i2, String str2) {
        ContentValues buildLocationValues = buildLocationValues(str, j, i2, str2);
        editTextPlace.putValues(buildLocationValues);
        return buildLocationValues;
    }

    public long insertTaskParticipant(ContentValues contentValues) {
        return insertInto("tasks_participants", contentValues);
    }

    public Cursor getArrangement(long j) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(arrangementProjection(true));
        sb.append(" FROM ");
        sb.append("arrangements");
        appendLocationJoin(sb);
        sb.append(" WHERE ");
        sb.append("arrangements");
        sb.append(".");
        sb.append("_id");
        sb.append("=?");
        return rawQueryFirst(sb.toString(), new String[]{String.valueOf(j)});
    }

    public Cursor searchByName(CharSequence charSequence) {
        // The cast needs the argument to be a String. Any other CharSequence throws
        // ClassCastException.
        return queryLocations("Name", buildLocationWhere(new GroupItem(-2L), (String) charSequence), buildSelectedList(new GroupItem(-2L), "locations"), 6, false, false);
    }

    public Cursor getPublicTalkAssignments(String str, long j) {
        StringBuilder sb = new StringBuilder();
        sb.append("publictalks_assignments");
        sb.append(".");
        sb.append("idTalk");
        sb.append(" = ? ");
        ArrayList arrayList = new ArrayList();
        arrayList.add(String.valueOf(j));
        SelectBuilder selectBuilder = new SelectBuilder("students");
        selectBuilder.addFrom("publictalks_assignments", "_id", "_id");
        selectBuilder.addColumn("IdContact");
        selectBuilder.addColumn("thumbnailUri");
        selectBuilder.addColumn("Rating");
        selectBuilder.addColumn("Status");
        selectBuilder.addColumn("Pioneer");
        selectBuilder.addColumn("PhoneMobile");
        selectBuilder.addColumn("Email");
        selectBuilder.addTableColumns("publictalks_assignments", "");
        selectBuilder.addFrom("publictalks_assignments", "Confirmed", "Confirmed");
        selectBuilder.addFrom("publictalks_assignments", "Prayer", "Prayer");
        String str2 = "congregation";
        String str3 = "'";
        StringBuilder sb2 = new StringBuilder();
        sb2.append(" SELECT ");
        sb2.append(selectBuilder);
        // The assignment's own StudentName wins over the name built from the joined student. The
        // left joins keep assignments that have no student or no congregation.
        sb2.append(", ifnull(");
        sb2.append("publictalks_assignments");
        sb2.append(".");
        sb2.append("StudentName");
        sb2.append(", ");
        sb2.append(getStudentName(this.context));
        sb2.append(") AS ");
        sb2.append("FullName");
        sb2.append(", ifnull(");
        sb2.append(str2);
        sb2.append(".");
        sb2.append("Name");
        sb2.append(", ");
        sb2.append(str3);
        // When no congregation joins, the localized label is returned as a quoted string literal.
        sb2.append(this.context.getString(R.string.label_talk_without_congregation));
        sb2.append(str3);
        sb2.append(") AS ");
        sb2.append("Congregation");
        sb2.append(" FROM ");
        sb2.append("publictalks_assignments");
        sb2.append(BaseDatabase.leftJoinSimple("publictalks_assignments", "students", "idStudent", "_id"));
        sb2.append(BaseDatabase.leftJoinSimple("students", str2, "idCongregation", "_id"));
        sb2.append(" WHERE ");
        sb2.append(sb);
        sb2.append("   AND ");
        sb2.append("publictalks_assignments");
        sb2.append(".");
        sb2.append("idCongregation");
        // Only assignments without their own idCongregation are returned.
        sb2.append(" Is Null ");
        sb2.append(" ORDER BY ");
        // str is appended as the ORDER BY text, so it must be a valid ordering expression.
        sb2.append(str);
        return rawQueryList(sb2.toString(), arrayList);
    }

    public boolean savePublisher(Long l, String str, String str2, String str3, String str4, boolean z, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12, int i13, int i14, int i15, DateUtils.CivilDate civilDate, DateUtils.CivilDate civilDate2, String str5, String str6, String str7) {
        Integer num = 0;
        // The last set flag decides the status
        int i16;
        // Later checks override earlier ones. For example, i10 and i13 both 1 give 3, and i14 of 1
        // always gives 4. With no flag set the status is 0.
        if (i10 == 1) {
            i16 = 1;
        } else {
            i16 = 0;
        }
        if (i11 == 1) {
            i16 = 2;
        }
        if (i13 == 1) {
            i16 = 3;
        }
        if (i14 == 1) {
            i16 = 4;
        }
        int normalizePercent = normalizePercent(i9);
        ContentValues contentValues = new ContentValues();
        contentValues.put("FirstName", trimOrNull(str));
        contentValues.put("LastName", trimOrNull(str2));
        contentValues.put("IdContact", str3);
        contentValues.put("thumbnailUri", str4);
        contentValues.put("Disabled", Integer.valueOf(i15));
        // Only when z is true (SexMF 1) are BibleReading and Talk kept. Otherwise both are cleared
        // to null.
        if (z) {
            contentValues.put("SexMF", (Integer) 1);
            contentValues.put("BibleReading", Integer.valueOf(i2));
            contentValues.put("Talk", Integer.valueOf(i8));
        } else {
            contentValues.put("SexMF", num);
            contentValues.putNull("BibleReading");
            contentValues.putNull("Talk");
        }
        contentValues.put("InitialCall", Integer.valueOf(i4));
        contentValues.put("ReturnVisits", Integer.valueOf(i5));
        contentValues.put("BibleStudy", Integer.valueOf(i6));
        contentValues.put("Explaining", Integer.valueOf(i7));
        contentValues.put("Assistant", Integer.valueOf(i3));
        // A negative result from normalizePercent is stored as 100.
        if (normalizePercent < 0) {
            normalizePercent = 100;
        }
        contentValues.put("Frequency", Integer.valueOf(normalizePercent));
        contentValues.put("Status", Integer.valueOf(i16));
        // The pioneer value is kept only for status 2 or higher. Statuses 0 and 1 clear it.
        if (i16 < 2) {
            contentValues.putNull("Pioneer");
        } else {
            contentValues.put("Pioneer", Integer.valueOf(i12));
        }
        civilDate.putValues(contentValues, "Birth");
        civilDate2.putValues(contentValues, "Bapt");
        contentValues.put("PhoneMobile", trimOrNull(str5));
        contentValues.put("Email", trimOrNull(str6));
        if (!StringUtils.isEmpty(str7)) {
            contentValues.put("Notes", str7);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList = new ArrayList();
        sb.append(trimWhere(scopedStudentClause(str, str2)));
        long studentId = readLongWithListDefault("students", "_id", sb.toString(), arrayList, -1);
        if (studentId == -1) {
            // Chairman is set to 0 only on insert. Updates leave it unchanged.
            contentValues.put("Chairman", num);
            return insertInto("students", contentValues) != -1;
        } else if (updateRow("students", contentValues, studentId)) {
            return true;
        } else {
            return false;
        }
    }

    public ContentValues buildMeetingValues(boolean z, DateUtils.CivilDate civilDate, int i2, String str, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("WeekendMeeting", CommonHelper.booleanToInt(z));
        // The week columns hold the start of the week containing the date. The date columns hold
        // the date itself.
        DateUtils.startOfWeek(civilDate).putValues(contentValues, "Week");
        civilDate.putDate(contentValues);
        contentValues.put("DayOfWeek", Integer.valueOf(i2));
        contentValues.put("Hour", str);
        contentValues.put("Notes", trimOrNull(str2));
        return contentValues;
    }

    public boolean addTaskParticipants(long j, String str) {
        // Inserts one link for each student in the comma-separated id list str that is not yet
        // linked to task j. Repeating the call with the same ids adds nothing. j is written into
        // the SQL text, and the single parameter is the task id for the NOT IN check.
        return execSql("INSERT INTO tasks_participants (idParticipant, idTask)  SELECT _id," + j + " FROM students WHERE _id" + " IN (" + str + ")    AND _id" + " NOT IN (Select " + "idParticipant" + " From " + "tasks_participants" + " Where " + "idTask" + "=?   And " + "idParticipant" + " IN (" + str + ")) ", new Object[]{String.valueOf(j)});
    }

    public Cursor getArrangementsByLocation(long j, DateUtils.CivilDate civilDate, String str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT ");
        sb.append(arrangementProjection(true));
        sb.append(" FROM ");
        sb.append("arrangements");
        appendLocationJoin(sb);
        sb.append(" WHERE ");
        sb.append("idLocation");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("DayOfWeek");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("HourStart");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("HourEnd");
        sb.append("=?");
        // All four values must match exactly. The weekday is taken from the given date.
        return rawQuery(sb.toString(), new String[]{String.valueOf(j), String.valueOf(civilDate.getWeekday()), str, str2});
    }

    public Cursor queryLocations(String str, String str2, int i2, boolean z) {
        ArrayList arrayList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        // str2 is inserted unquoted and must be a comma-separated id list.
        sb.append("locations._id IN (");
        sb.append(str2);
        sb.append(")");
        return queryLocations(str, sb.toString(), arrayList, i2, false, z);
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
        values.put("OtherTxt", trimOrNull(notes));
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
        values.put("Notes", trimOrNull(commentNotes));
        StringBuilder whereClause = new StringBuilder();
        // The bound arguments are positional and must follow this clause's order: the week fields
        // from nameFieldsShort(week) first, then Assignment, then Hall, then Number or StudyPoint.
        whereClause.append(dateEquals("assignments", "Week"));
        whereClause.append(" AND ");
        whereClause.append("Assignment");
        whereClause.append("=? ");
        whereClause.append(" AND ");
        whereClause.append("Hall");
        whereClause.append("=? ");
        List whereArgs = new ArrayList();
        addAllArray(whereArgs, nameFieldsShort(week));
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
        if (updateWhereList("assignments", values, whereClause.toString(), whereArgs)) {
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
        previousAssignmentQuery.append(dateBefore("publictalks_assignments"));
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
        previousAssignmentQuery.append(dateOrderBy("publictalks_assignments", "", false));
        previousAssignmentQuery.append(" Limit 1)");

        // Subquery for the next assignment that has a congregation set
        StringBuilder nextAssignmentQuery = new StringBuilder();
        nextAssignmentQuery.append("(Select ");
        nextAssignmentQuery.append("_id");
        nextAssignmentQuery.append(" From ");
        nextAssignmentQuery.append("publictalks_assignments");
        nextAssignmentQuery.append(" Where ");
        nextAssignmentQuery.append(dateAfterOrEqual("publictalks_assignments"));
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
        nextAssignmentQuery.append(dateOrderBy("publictalks_assignments", "", true));
        nextAssignmentQuery.append(" Limit 1)");

        // Subquery for the most recent assignment without a congregation
        StringBuilder recentAssignmentQuery = new StringBuilder();
        recentAssignmentQuery.append("(Select ");
        recentAssignmentQuery.append("_id");
        recentAssignmentQuery.append(" From ");
        recentAssignmentQuery.append("publictalks_assignments");
        recentAssignmentQuery.append(" Where ");
        recentAssignmentQuery.append(dateAfterOrEqual("publictalks_assignments"));
        recentAssignmentQuery.append("   And ");
        recentAssignmentQuery.append(dateBeforeOrEqual("publictalks_assignments"));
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
        recentAssignmentQuery.append(dateOrderBy("publictalks_assignments", "", true));
        recentAssignmentQuery.append(" Limit 1)");

        // The arguments go in placeholder order: the date fields and "0" for the previous-talk
        // subquery, then the same for the next-talk subquery, then the two shifted dates. Each "0"
        // binds the idCongregation != ? of its subquery.
        String[] dateFields = nameFields(dateOrToday);
        addAllArray(args, dateFields);
        addAllArray(args, "0");
        addAllArray(args, dateFields);
        addAllArray(args, "0");

        // Shifting copies keeps dateOrToday unchanged.
        CivilDate earlierDate = dateOrToday.copy();
        CivilDate laterDate = dateOrToday.copy();
        earlierDate.shift(-2);
        laterDate.shift(15);
        addAllArray(args, nameFields(earlierDate));
        addAllArray(args, nameFields(laterDate));

        SelectBuilder selectBuilder = studentSummaryQuery(context, false);
        selectBuilder.addRaw(previousAssignmentQuery.toString(), "IdPrev");
        selectBuilder.addRaw(nextAssignmentQuery.toString(), "IdNext");
        selectBuilder.addRaw(recentAssignmentQuery.toString(), "IdRecent");

        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append("students");
        sql.append(".* ");
        // The reference timestamp is written into the SQL literally, not bound. TimePrev and
        // TimeNext come out NULL when the left join finds no assignment.
        sql.append(", ABS(");
        sql.append(timestamp);
        sql.append(" - ");
        sql.append(dateTimestampExpr("AssignmentPrev"));
        sql.append(") AS ");
        sql.append("TimePrev");
        sql.append(", ABS(");
        sql.append(timestamp);
        sql.append(" - ");
        sql.append(dateTimestampExpr("AssignmentNext"));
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
        args.addAll(buildFilterArgs(nameFilter, groupItem, 2));

        // A talkId of 0 means no talk restriction. Any other value inner-joins the speakers table,
        // so only students listed for that talk remain.
        if (talkId != 0) {
            sql.append(leftJoinSimple("students", "publictalks_speakers", "_id", "idStudent"));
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
        sql.append(leftJoin("students", "publictalks_assignments", "AssignmentPrev", "IdPrev", "_id"));
        sql.append(leftJoin("students", "publictalks_assignments", "AssignmentNext", "IdNext", "_id"));
        sql.append(leftJoin("students", "publictalks_assignments", "AssignmentRecent", "IdRecent", "_id"));
        // Only previous and next talks get a congregation join. The recent subquery requires
        // idCongregation to be NULL, so it has none.
        sql.append(leftJoin("AssignmentPrev", "congregation", "CongregationPrev", "idCongregation", "_id"));
        sql.append(leftJoin("AssignmentNext", "congregation", "CongregationNext", "idCongregation", "_id"));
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
                .append(leftJoinSimple("service_groups", "arrangements_groups", "_id", "idGroup")).append(" WHERE ")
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
        return queryTableRows("specialweeks", specialWeeksQuery().toColumnArray(), dateEquals("specialweeks", "Week").toString(),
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
        startOfWeek.putValues(values, "Week");
        values.put("Meeting", isWeekendDay(date));
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(dateEquals("tasks_assignments", "Week"));
        List args = new ArrayList();
        addAllArray(args, nameFieldsShort(startOfWeek));
        // A result of 0 means no week row exists yet, so one is inserted.
        long idAssignments = countWhereList("tasks_assignments", whereClause.toString(), args);
        if (idAssignments != 0) {
            if (!updateRow("tasks_assignments", values, idAssignments)) {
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
            if (countWhereList("tasks_assignments_brothers", whereClause.toString(), args) != 0) {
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
        long idTemp = countWhereList("tasks_assignments_brothers", whereClause.toString(), args);
        if (idTemp == 0) {
            saveTaskAssignment(idAssignments, taskId, byGroup, idStudent);
        } else if (idStudent != 0) {
            ContentValues cv = new ContentValues();
            cv.put(column, idStudent);
            return updateRow("tasks_assignments_brothers", cv, idTemp);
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
        values.put("titleBibleReading", trimOrNull(titleBibleReading));
        values.put("titleTreasures", trimOrNull(titleTreasures));
        values.put("titleLiving1", trimOrNull(titleLiving1));
        values.put("titleLiving2", trimOrNull(titleLiving2));
        values.put("titleLiving3", trimOrNull(titleLiving3));
        return values;
    }

    public Cursor queryArrangementsByIds(String orderBy, String arrangementIds, int sortMode, boolean showInactive) {
        ArrayList args = new ArrayList<>();
        return queryGroupedArrangements(orderBy, "arrangements._id IN (" + arrangementIds + ")", args, sortMode, false, showInactive);
    }

    public Cursor queryArrangementsByGroup(String orderBy, String nameFilter, GroupItem group, int sortMode, boolean showHidden, boolean showInactive) {
        return queryGroupedArrangements(orderBy, buildGroupWhere(group, nameFilter), buildGroupArgs(group, nameFilter), sortMode, showHidden, showInactive);
    }

    public Cursor querySpecialWeeks(int week, CivilDate date, String text, String orderBy) {
        return queryWithArgList("specialweeks", specialWeeksQuery().toColumnArray(), weekFilter(week, text), buildMeetingTypeArgs(week, date, text), null, null, orderBy);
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
        StringBuilder whereClause = new StringBuilder().append(dateEquals("publictalks_assignments", "Week")).append(" AND ")
                .append("publictalks_assignments").append(".").append("idCongregation").append(" Is Null ");
        ArrayList args = new ArrayList<>();
        addAllArray(args, nameFieldsShort(week));
        if (updateWhereList("publictalks_assignments", values, whereClause.toString(), args)) {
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
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    /**
     * Rows with operation 2 get operation cleared, and rows with operation 1 are deleted.
     */
    public void resetFamilyOperations(long familyId) {
        ContentValues values = new ContentValues();
        values.putNull("operation");
        updateRowColumn("family", values, "operation", 2L);
        deleteByColumn("family", "operation", 1L);
    }

    public Cursor queryPublishersByGroupId(String orderBy, String nameFilter, long groupId, int sortMode, boolean showHidden, boolean showInactive) {
        return queryPublishers(orderBy, nameFilter, new GroupItem(groupId), sortMode, showHidden, showInactive);
    }

    public Cursor querySpecialWeekById(long id) {
        return queryById("specialweeks", specialWeeksQuery().toColumnArray(), id);
    }

    public long insertMeetingTime(ContentValues contentValues) {
        return insertInto("meetingtimes", contentValues);
    }

    public boolean updateAbsence(long id, ContentValues values) {
        return updateRow("absences", values, id);
    }

  public ContentValues buildNumberedValues(int number, String name, int status, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("Number", number);
    values.put("Title", name);
    values.put("Disabled", status);
    values.put("Notes", notes);
    return values;
  }

  public Cursor queryPublishers(String query, String mode, CommonHelper.GroupItem groupItem,
      int position, boolean arg4, boolean arg5)
  {
    String sql = buildLocationQuery(groupItem, mode);
    List args = collectItems(groupItem, mode);
    return queryGroupedArrangements(query, sql, args, position, arg4, arg5);
  }

  public Cursor queryLocations(String ids, CommonHelper.GroupItem group)
  {
    SelectBuilder builder = new SelectBuilder("locations");
    builder.addColumn("_id");
    builder.addColumn("Name");
    builder.addAddressColumns();

    StringBuilder sql = new StringBuilder();
    List args = new ArrayList();
    // A non-empty ids is spliced into the SQL text as written, so it must already be a
    // comma-separated id list such as "3,5,9". In that case the group filter and its arguments are
    // not used.
    if(!StringUtils.isEmpty(ids))
    {
      sql.append(" WHERE ");
      sql.append("_id");
      sql.append(" IN (");
      sql.append(ids);
      sql.append(")");
    }
    else
    {
      sql.append(" WHERE ");
      sql.append(buildLocationWhere(group, null));
      addAllList(args, buildSelectedList(group, null));
    }
    // Appended after both branches. It relies on each branch having opened the WHERE clause, and
    // it drops locations whose dbl_NE_Latitude is NULL.
    sql.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");

    String fullSql = " SELECT " + builder + " FROM " + "locations" + sql;
    return rawQueryList(fullSql, args);
  }

  public Cursor querySpecialWeeks(DateUtils.CivilDate date)
  {
    return queryTable(
        "specialweeks",
        specialWeeksQuery().toColumnArray(),
        trimWhere(periodClauseWithSuffix("specialweeks", "Week", date, 1)),
        periodFieldsFor(date, 1),
        null,
        null,
        dateOrderBy("specialweeks", "Week", true));
  }

  public boolean updateArrangement(long id, ContentValues values)
  {
    return updateRow("arrangements", values, id);
  }

  /**
   * Same fields as buildNumberedValues, plus an optional group.
   */
  public ContentValues buildGroupedValues(int number, String name, long groupId, int status, String notes)
  {
    ContentValues values = buildNumberedValues(number, name, status, notes);
    // A groupId of 0 means no group and is stored as NULL rather than 0.
    if(groupId == 0L)
    {
      values.putNull("idGroup");
    }
    else
    {
      values.put("idGroup", groupId);
    }
    return values;
  }

  public boolean updateCongregation(long id, String name, View view)
  {
    return updateRow("congregation", buildCongregationValues(name, view), id);
  }

  public ContentValues buildAvailabilityValues(long studentId, DateUtils.CivilDate iniDate,
      DateUtils.CivilDate endDate, int availability, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("idPublisher", studentId);
    // Start and end dates are written under the Ini and End prefixes respectively.
    iniDate.putValues(values, "Ini");
    endDate.putValues(values, "End");
    values.put("availability", availability);
    // Empty notes are stored as NULL.
    values.put("Notes", trimOrNull(notes));
    return values;
  }

  public Cursor queryAssignmentStudents(long id)
  {
    String sql = " SELECT "
        + assignmentProjection()
        + ", "
        + getDefaultStudentName()
        + " AS "
        + "StudentName"
        + ", "
        + BaseDatabase.fullNameExpr(context, "assistant")
        + " AS "
        + "AssistantName"
        + ", "
        + "students"
        + "."
        + "Favorite"
        + " AS "
        + "StudentFavorite"
        + ", "
        + "assistant"
        + "."
        + "Favorite"
        + " AS "
        + "AssistantFavorite"
        + " FROM "
        + "assignments"
        + BaseDatabase.leftJoinSimple("assignments", "students", "idStudent", "_id")
        + BaseDatabase.leftJoin(
            "assignments", "students", "assistant", "idAssistant", "_id")
        + " WHERE "
        + "assignments"
        + "."
        + "_id"
        + "=?";
    // The id is passed as a bound argument, not spliced into the SQL text.
    return rawQuery(sql, new String[]
      { String.valueOf(id) });
  }

  public Cursor queryAssignmentDates(DateUtils.CivilDate date, boolean flag)
  {
    return queryMeetingTimesForWeek(database, date, flag);
  }

  public Bundle findOrCreateTask(String name)
  {
    Cursor c = queryTableRows(
        "tasks_congregation",
        new String[]
        { "_id", "ServiceGroups" }, "Name".concat(" = ?"),
        new String[]
        { name }, null, null);
    // The cursor is closed in finally on both paths. The bundle from the first row is built before
    // the close runs.
    try
    {
      if(c.moveToFirst())
      {
        return CommonHelper.firstRowToBundle(c);
      }
      else
      {
        // The new task is numbered one past the current highest Number. For example, if the
        // highest is 7, the new task gets 8.
        String sql = "Select Max(Number) From " + "tasks_congregation";
        long tmp = countWithList(sql, null);
        ContentValues values = buildCongregationValues(
            name, (int)(tmp + 1L),
            1, false, true, true, true, true, false, false, true, true);
        tmp = insertCongregationTask(values);
        // The bundle carries the same two keys as the queried columns, so callers read _id and
        // ServiceGroups the same way whether the task was found or created.
        Bundle item = new Bundle();
        item.putLong("_id", tmp);
        item.putBoolean("ServiceGroups", false);
        return item;
      }
    } finally
    {
      c.close();
    }
  }

  public void saveTaskAssignment(long assignmentId, long taskId, boolean isGroup, long slotId)
  {
    ContentValues values = new ContentValues();
    values.put("idAssignment", assignmentId);
    values.put("idTask", taskId);
    // A slotId of 0 or less leaves both idGroup and idAssigned unset. Otherwise isGroup decides
    // which of the two columns receives it.
    if(slotId > 0L)
    {
      values.put(isGroup ? "idGroup" : "idAssigned", slotId);
    }
    insertInto("tasks_assignments_brothers", values);
  }

  public boolean hasStudentInCongregation(String name, long congregationId)
  {
    return updateIdsColumn("students", name, congregationId, "idCongregation");
  }

  public ContentValues buildLocationScheduleValues(
      long locationId, long scheduleType, DateUtils.CivilDate date,
      String hourStart, String hourEnd, int publishers, long conductorId, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("idLocation", locationId);
    date.putDate(values);
    // DayOfWeek is derived from the same date that is stored, so the two cannot disagree.
    values.put("DayOfWeek", date.getWeekday());
    values.put("HourStart", hourStart);
    // Schedule type 1 stores a conductor and clears HourEnd and publishers. Any other type stores
    // HourEnd and publishers and clears idConductor, so the two column sets never hold values
    // together.
    if(scheduleType == 1L)
    {
      values.putNull("HourEnd");
      values.putNull("publishers");
      values.put("idConductor", conductorId);
    }
    else
    {
      values.put("HourEnd", hourEnd);
      values.put("publishers", publishers);
      values.putNull("idConductor");
    }
    values.put("Notes", trimOrNull(notes));
    return values;
  }

  public Cursor queryServiceAssignmentPublishers(long assignmentId)
  {
    SelectBuilder builder = new SelectBuilder("service_assignments_publishers");
    builder.addColumn("HourStart");
    builder.addColumn("HourEnd");
    builder.addColumn("idPublisher");
    builder.addFrom(null, getDefaultStudentName(), "PublisherName");

    String sql = " SELECT "
        + builder
        + " FROM "
        + "service_assignments_publishers"
        + BaseDatabase.leftJoinSimple("service_assignments_publishers", "students",
            "idPublisher", "_id") + " WHERE " + "service_assignments_publishers"
        + "." + "idAssignment" + "=?" + " ORDER BY " + "HourStart" + ","
        + "PublisherName";
    return rawQuery(
        sql,
        new String[]
        { String.valueOf(assignmentId) });
  }

  public boolean updateTask(long id, ContentValues values)
  {
    return updateRow("tasks_congregation", values, id);
  }

  public ContentValues buildPublisherValues(String firstName, String lastName, String idContact,
      String thumbnailUri, int approved, int symposium, int visiting, int disabled,
      int rating, String listTalks, String externalTalks, long congregationId,
      int active, int servant, int pioneer, int favorite, String phone, String email, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("FirstName", trimOrNull(firstName));
    values.put("LastName", trimOrNull(lastName));
    values.put("IdContact", idContact);
    values.put("thumbnailUri", thumbnailUri);
    // Approved is put first on purpose. The branches below may overwrite it with NULL or 0,
    // because a later put on the same ContentValues key replaces the earlier value.
    values.put("Approved", approved);
    values.put("Disabled", disabled);
    values.put("Frequency", 100);
    // A congregationId of 0 stores NULL. Symposium is kept only when active is 1. When both active
    // and servant are 0, Approved and Visiting are cleared; otherwise Visiting is stored.
    if(congregationId == 0L)
    {
      values.putNull("idCongregation");
      if(active == 1)
      {
        values.put("Symposium", symposium);
      }
      else
      {
        values.put("Symposium", 0);
      }

      if((active == 0) && (servant == 0))
      {
        values.putNull("Approved");
        values.putNull("Visiting");
      }
      else
      {
        values.put("Visiting", visiting);
      }
    }
    else
    {
      // With a congregation set, Symposium is always 0 and Visiting always NULL. Approved is
      // forced to 0 only when both active and servant are 0.
      values.put("idCongregation", congregationId);
      values.put("Symposium", 0);
      values.putNull("Visiting");
      if((active == 0) && (servant == 0))
      {
        values.put("Approved", 0);
      }
    }
    // Only ratings 1 to 10 are stored; for example 0 or 11 become NULL.
    if(rating > 0 && rating <= 10)
    {
      values.put("Rating", rating);
    }
    else
    {
      values.putNull("Rating");
    }
    // When listTalks equals externalTalks, the ListTalks key is left out entirely, so an update
    // using these values does not touch that column.
    if(!StringUtils.isEqual(listTalks, externalTalks))
    {
      values.put("ListTalks", trimOrNull(listTalks));
    }
    values.put("Status", pickInterval(active, servant));
    values.put("Pioneer", pioneer);
    values.put("Favorite", favorite);
    values.put("PhoneMobile", trimOrNull(phone));
    values.put("Email", trimOrNull(email));
    values.put("Notes", trimOrNull(notes));
    return values;
  }

  public long insertCongregation(String name, int favorite)
  {
    ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("Favorite", favorite);
    return insertInto("congregation", values);
  }

  public Cursor queryAssignmentsByHall(DateUtils.CivilDate date, int hallId)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append("assignments").append(".").append("idStudent");
    sql.append(", ");
    sql.append("assignments").append(".").append("idAssistant");
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(" AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpr(context, "assistant"));
    sql.append(" AS ");
    sql.append("AssistantName");
    sql.append(", ");
    sql.append("students").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("StudentFavorite");
    sql.append(", ");
    sql.append("assistant").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("AssistantFavorite");
    sql.append(" FROM ");
    sql.append("assignments");
    sql.append(BaseDatabase.leftJoinSimple("assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoin(
        "assignments", "students", "assistant",
        "idAssistant", "_id"));
    sql.append(" WHERE ");
    sql.append(dateEquals("assignments", "Week"));
    sql.append("   AND ");
    sql.append("assignments").append(".").append("Hall");
    sql.append("=?");
    sql.append(" ORDER BY ").append("Assignment");

    // The week arguments are added before the hall because weekCondition precedes Hall=? in the
    // SQL.
    List args = new ArrayList();
    addAllArray(args, BaseDatabase.nameFieldsShort(date));
    args.add(String.valueOf(hallId));
    return rawQueryList(sql.toString(), args);
  }

  public Cursor queryMeetingTimes(boolean flag)
  {
    return queryTable(
        "meetingtimes",
        meetingTimesQuery().toColumnArray(),
        weekendMeetingWhere(flag).toString(),
        toFlagArgs(flag),
        null,
        null,
        dateOrderBy("meetingtimes", "", false));
  }

  public ContentValues buildAssignmentValues(
      long congregationId, DateUtils.CivilDate date, int weekType,
      long studentId, long talkId, String notes)
  {
    ContentValues values = buildContentValues(date, weekType, notes);
    // An id of 0 is stored as NULL for congregation, student and talk.
    if(congregationId == 0L)
    {
      values.putNull("idCongregation");
    }
    else
    {
      values.put("idCongregation", congregationId);
    }
    if(studentId == 0L)
    {
      values.putNull("idStudent");
    }
    else
    {
      values.put("idStudent", studentId);
    }
    if(talkId == 0L)
    {
      values.putNull("idTalk");
    }
    else
    {
      values.put("idTalk", talkId);
    }
    return values;
  }

  public long insertCongregationFromView(String name, View view)
  {
    return insertInto("congregation", buildCongregationValues(name, view));
  }

  public Cursor queryAssignmentsForList(DateUtils.CivilDate date, List assignments)
  {
    StringBuilder where = new StringBuilder();
    List args = new ArrayList();
    appendWeekFilter(date, 1, assignments, where, args);

    SelectBuilder columns = new SelectBuilder("assignments");
    columns.addColumn("_id");
    columns.addColumn("idStudent");
    columns.addColumn("Assignment");
    columns.addYearMonthDay();
    String filter = where.toString();
    return queryWithArgList("assignments", columns.toColumnArray(), filter, args, "", "", "");
  }

  public Cursor queryStudentWithGroup(long id)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(buildStudentColumns(context));
    sql.append(",");
    sql.append("service_groups").append(".").append("Name");
    sql.append(" AS ");
    sql.append("GroupDesc");
    sql.append(" FROM ");
    sql.append("students");
    appendGroupJoin(sql);
    return queryByIdWhere("students", sql, id);
  }

  /**
   * exclude lets a talk keep its own number when it is edited.
   */
  public boolean isTalkNumberFree(EditText value, long exclude)
  {
    return validateUniqueInt("publictalks", "Number", value, CommonHelper.getIntText(value), exclude);
  }

  public boolean updateLocation(long id, ContentValues values)
  {
    return updateRow("locations", values, id);
  }

  public ContentValues buildTimedValues(long studentId, String studentName, long assistantId,
      String assistantName, long classroom,
      int assignment, int talkNumber, long duration, int weekly)
  {
    ContentValues values = new ContentValues();
    fillAssignmentValues(values, studentId, studentName, assistantId, assistantName,
        classroom, assignment, talkNumber, duration, weekly);
    return values;
  }

  public long getPublicTalkId(String number)
  {
    return getOrInsertName("publictalks_subjects", number);
  }

  public Cursor queryVideoAssignments(DateUtils.CivilDate date, int classroomId, String mode)
  {
    SelectBuilder fields = new SelectBuilder("assignments");
    fields.addYearMonthDay();
    fields.addColumn("StudyPoint");
    fields.addColumn("StudyPointTxt");
    fields.addColumn("Number");
    fields.addColumn("Assignment");
    fields.addColumn("OtherTxt");
    fields.addColumn("Hall");

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(fields);
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(" AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpr(context, "assistant"));
    sql.append(" AS ");
    sql.append("AssistantName");
    sql.append(" FROM ");
    sql.append("assignments");
    sql.append(BaseDatabase.leftJoinSimple(
        "assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoin(
        "assignments", "students", "assistant",
        "idAssistant", "_id"));
    sql.append(" WHERE ");
    sql.append("assignments").append(".").append("Video");
    sql.append("=?");

    // Argument order must follow placeholder order: "0" for Video first, then the week values,
    // then the hall.
    List args = new ArrayList();
    args.add("0");
    // An empty mode filters by week and hall through bound arguments. Otherwise mode is spliced in
    // as an id list, and week and hall are ignored.
    if(StringUtils.isEmpty(mode))
    {
      sql.append("   AND ");
      sql.append(dateEquals("assignments", "Week"));
      sql.append("   AND ");
      sql.append("assignments").append(".").append("Hall");
      sql.append("=?");
      addAllArray(args, BaseDatabase.nameFieldsShort(date));
      args.add(String.valueOf(classroomId));
    }
    else
    {
      sql.append("  AND ");
      sql.append("assignments").append(".").append("_id");
      sql.append(" IN (");
      sql.append(mode);
      sql.append(")");
    }
    OrderBuilder order = new OrderBuilder("assignments", true);
    order.addAscending("Hall");
    order.addDefault("Week");
    order.addAscending("Assignment");
    order.addAscending("Number");
    order.addTerm("assignments", "_id");
    sql.append(" ORDER BY ").append(order);
    return rawQueryList(sql.toString(), args);
  }

  public Cursor searchByFullName(CharSequence name)
  {
    // name must be a String instance; any other CharSequence fails the cast.
    return searchPersons("FullName", (String)name, -2L, 0, false, null);
  }

  public boolean updateMeetingTime(long id, ContentValues values)
  {
    return updateRow("meetingtimes", values, id);
  }

  public long insertServiceGroup(String name)
  {
    return getOrInsertName("service_groups", name);
  }

  public Cursor queryPublicTalkAssignments(DateUtils.CivilDate date, int weekType, boolean flag)
  {
    SelectBuilder query = buildPublicTalksQuery();
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(query);
    sql.append(", ");
    sql.append("publictalks").append(".").append("Number");
    sql.append(" AS ");
    sql.append("Number");
    sql.append(", ");
    // A title or speaker name stored on the assignment itself takes precedence. The catalogue
    // title and the joined student name are only fallbacks when those columns are NULL.
    sql.append("IFNULL(");
    sql.append("publictalks_assignments").append(".").append("Title");
    sql.append(", ");
    sql.append("publictalks").append(".").append("Title");
    sql.append(")");
    sql.append(" AS ");
    sql.append("Title");
    sql.append(", ");
    sql.append("IFNULL(");
    sql.append("publictalks_assignments").append(".").append("StudentName");
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(") AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append("students").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("StudentFavorite");
    sql.append(", ");
    sql.append("congregation").append(".").append("Name");
    sql.append(" AS ");
    sql.append("Congregation");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpr(context, "symposium"));
    sql.append(" AS ");
    sql.append("SymposiumName");
    sql.append(", ");
    sql.append("symposium").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("SymposiumFavorite");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpr(context, "chairman"));
    sql.append(" AS ");
    sql.append("ChairmanName");
    sql.append(", ");
    sql.append("chairman").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("ChairmanFavorite");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Year");
    sql.append(" AS ");
    sql.append("Year").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Month");
    sql.append(" AS ");
    sql.append("Month").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Day");
    sql.append(" AS ");
    sql.append("Day").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("WeekType");
    sql.append(" AS ");
    sql.append("WeekType");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("_id");
    sql.append(" AS ");
    sql.append("idSpecialEvent");
    // Correlated subquery that counts invitations_dates rows sharing this assignment's YearWeek,
    // MonthWeek and DayWeek. It yields 0 rather than NULL when there are none.
    sql.append(", (");
    sql.append("Select Count(").append("invitations_dates").append(".")
        .append("_id");
    sql.append(")");
    sql.append(" From ").append("invitations_dates");
    sql.append(" Where ").append("Year").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Year")
        .append("Week");
    sql.append("   And ").append("Month").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Month")
        .append("Week");
    sql.append("   And ").append("Day").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Day")
        .append("Week");
    sql.append(") AS ");
    sql.append("Invitations");

    sql.append(" FROM ");
    sql.append("publictalks_assignments");
    // Left join on the three week columns, so a talk week with no specialweeks row is still
    // returned, with null special-week columns.
    sql.append(BaseDatabase.leftJoin(
        "publictalks_assignments", "specialweeks", null,
        "Year".concat("Week"), "Year".concat("Week"),
        "Month".concat("Week"), "Month".concat("Week"),
        "Day".concat("Week"), "Day".concat("Week")));
    sql.append(BaseDatabase.leftJoinSimple(
        "publictalks_assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoin(
        "publictalks_assignments", "students", "chairman",
        "idChairman", "_id"));
    sql.append(BaseDatabase.leftJoin(
        "publictalks_assignments", "students", "symposium",
        "idSymposium", "_id"));
    sql.append(BaseDatabase.leftJoinSimple(
        "students", "congregation", "idCongregation", "_id"));
    sql.append(BaseDatabase.leftJoinSimple(
        "publictalks_assignments", "publictalks", "idTalk", "_id"));

    sql.append(" WHERE ");
    sql.append(BaseDatabase.dateAfterOrEqualWithSuffix("publictalks_assignments", "Week"));
    sql.append("   AND ");
    sql.append("publictalks_assignments").append(".").append("idCongregation");
    // Only assignments without an idCongregation are listed here.
    sql.append(" Is Null ");
    // Shifts date to the start of its week before nameFields reads it, so the bound week arguments
    // and the date given to runPublicTalksQuery both refer to that start day, not the day passed
    // in.
    date.backToMonday();
    List args = new ArrayList();
    addAllArray(args, BaseDatabase.nameFields(date));

    OrderBuilder order = publicTalksAssignmentsSelection(flag);
    sql.append(" ORDER BY ").append(order.toString());
    String text = sql.toString();
    return loadPublicTalkCards(date, text, args, flag);
  }

  public Cursor queryTalkAssignments(DateUtils.CivilDate date, boolean flag)
  {
    if(flag)
    {
      return queryMeetingTimes(date, true);
    }
    return queryMeetingTimesAll(date, true);
  }

  public boolean updateMidweekAssignment(long id, ContentValues values)
  {
    return updateRow("midweek_assignments", values, id);
  }

  public ContentValues buildMidweekAssignmentValues(DateUtils.CivilDate date, long chairmanId,
      int assignment, long studentId, String studentName,
      long assistantId, String assistantName, long classroom,
      int talkNumber, int weekType, long readerId, long videoId, String notes)
  {
    ContentValues values = buildContentValues(date, weekType, notes);
    fillAssignmentValues(values, studentId, studentName, assistantId, assistantName,
        classroom, weekType, talkNumber, videoId, assignment);
    // As with the other ids, 0 for chairman or reader is stored as NULL.
    if(chairmanId == 0L)
    {
      values.putNull("idChairman");
    }
    else
    {
      values.put("idChairman", chairmanId);
    }
    if(readerId == 0L)
    {
      values.putNull("idReader");
    }
    else
    {
      values.put("idReader", readerId);
    }
    return values;
  }

  public Cursor queryMidweekAssignment(long id)
  {
    return queryByIdWhere("midweek_assignments", buildMidweekSelect(-5, JoinType.NoJoin, true), id);
  }

  public Cursor searchPersons(String field, String text, long classroom, int weekType, boolean flag,
      Bundle options)
  {
    return searchPersonsWithFlag(field, text, classroom, weekType, flag, options, false);
  }

  public boolean updateMidweekAssignmentForWeek(DateUtils.CivilDate date, int weekType, ContentValues values)
  {
    // Every midweek_assignments row matching the week and weekType receives the same values.
    String where = trimWhere(periodClauseWithSuffix("midweek_assignments", "Week", date, weekType));
    String[] whereArgs = periodFieldsFor(date, weekType);
    return updateWhereArgs("midweek_assignments", values, where, whereArgs);
  }

  public ContentValues buildSpecialWeekValues(DateUtils.CivilDate date, int weekType, String notes)
  {
    ContentValues values = new ContentValues();
    // The Week columns hold the start of the week containing date, while the plain date columns
    // hold date itself. For a mid-week date the two differ.
    DateUtils.CivilDate monday = DateUtils.startOfWeek(date);
    monday.putValues(values, "Week");
    date.putDate(values);
    values.put("WeekType", weekType);
    values.put("Notes", notes);
    return values;
  }

  public boolean hasAbsence(long classroom)
  {
    return deleteById("absences", classroom);
  }

  public Cursor queryMidweekAssignments(long classroom, DateUtils.CivilDate date, int flag,
      String filter)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append("midweek_assignments").append(".").append("_id");
    sql.append(",");
    sql.append("Year");
    sql.append(",");
    sql.append("Month");
    sql.append(",");
    sql.append("Day");
    sql.append(" FROM ");
    sql.append("midweek_assignments");
    // The specialweeks join is added only when flag is -10; other flags read midweek_assignments
    // alone.
    if(flag == -10)
    {
      sql.append(BaseDatabase.leftJoin(
          "midweek_assignments", "specialweeks", null,
          "Year".concat("Week"), "Year".concat("Week"),
          "Month".concat("Week"), "Month".concat("Week"),
          "Day".concat("Week"), "Day".concat("Week")));
    }
    // filter is a column name placed before =?. Its argument, classroom, is therefore bound first,
    // ahead of the week arguments from buildTaskArgs.
    sql.append(" WHERE ");
    sql.append(filter);
    sql.append("=?");
    String where = buildMidweekWeekClause(date, flag);
    sql.append(where);

    List args = new ArrayList();
    args.add(String.valueOf(classroom));
    List weekArgs = buildTaskArgs(date, flag);
    args.addAll(weekArgs);
    return rawQueryList(sql.toString(), args);
  }

  public Cursor queryRecordById(long id)
  {
    return queryPublicTalksBy("_id", String.valueOf(id));
  }

  public Cursor searchPersonsWithFlag(String field, String text, long groupId, int weekType, boolean flag,
      Bundle options, boolean extra)
  {
    return searchSchedule(field, text, new CommonHelper.GroupItem(groupId), weekType, flag, options, extra);
  }

  public boolean updatePublicTalk(long id, ContentValues values)
  {
    return updateRow("publictalks", values, id);
  }

  @Override
  public boolean needsUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    return true;
  }

    public ContentValues buildPersonValues(String _first, String _last, String idContact, String thumbnail, boolean sex, Integer Disability, int bibleReading, int i_assistants, int i_body, int i_return, int i_studies, int i_explaining, int Talk, int i_frequency, int Prayers, int ChairmanLAMM, int Treasures, int Gems, int discussion, int Counselor, int Living, int CongregationBS, int ReaderBS, int Chairman, int ReaderW, int PrayersFrequency, int ChairmanLAMMFrequency, int TreasuresFrequency, int GemsFrequency, int DiscussionFrequency, int CounselorFrequency, int LivingFrequency, int CongregationBSFrequency, int ReaderBSFrequency, int ChairmanFrequency, int ReaderWFrequency,
                                           int _status, DateUtils.CivilDate _birth, DateUtils.CivilDate Bapt, int i_pioneer, long idGroup, int FieldServiceMeeting, int FieldServiceMeetingFrequency, int PublicWitnessing, int PublicWitnessingFrequency, int PublicMetropolitan, int Transport, int Favorite, String phone, String Email, String Notes) {
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(_first));
        values.put("LastName", trimOrNull(_last));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnail);
        // Only when sex is true are these parts written. Otherwise every one of them and its
        // frequency is set to NULL, so switching a person to 0 clears the earlier values instead
        // of leaving them in place. The reader parts below are stored for both.
        if (sex) {
            values.put("SexMF", 1);
            values.put("BibleReading", bibleReading);
            values.put("Talk", Talk);
            values.put("Prayers", Prayers);
            values.put("ChairmanLAMM", ChairmanLAMM);
            values.put("Treasures", Treasures);
            values.put("Gems", Gems);
            values.put("discussion", discussion);
            values.put("Counselor", Counselor);
            values.put("Living", Living);
            values.put("CongregationBS", CongregationBS);
            values.put("Chairman", Chairman);
            values.put("PrayersFrequency", PrayersFrequency);
            values.put("ChairmanLAMMFrequency", ChairmanLAMMFrequency);
            values.put("TreasuresFrequency", TreasuresFrequency);
            values.put("GemsFrequency", GemsFrequency);
            values.put("DiscussionFrequency", DiscussionFrequency);
            values.put("CounselorFrequency", CounselorFrequency);
            values.put("LivingFrequency", LivingFrequency);
            values.put("CongregationBSFrequency", CongregationBSFrequency);
            values.put("ChairmanFrequency", ChairmanFrequency);
        } else {
            values.put("SexMF", 0);
            values.putNull("BibleReading");
            values.putNull("Talk");
            values.putNull("Prayers");
            values.putNull("ChairmanLAMM");
            values.putNull("Treasures");
            values.putNull("Gems");
            values.putNull("discussion");
            values.putNull("Counselor");
            values.putNull("Living");
            values.putNull("CongregationBS");
            values.putNull("Chairman");

            values.putNull("PrayersFrequency");
            values.putNull("ChairmanLAMMFrequency");
            values.putNull("TreasuresFrequency");
            values.putNull("GemsFrequency");
            values.putNull("DiscussionFrequency");
            values.putNull("CounselorFrequency");
            values.putNull("LivingFrequency");
            values.putNull("CongregationBSFrequency");
            values.putNull("ChairmanFrequency");
        }
        values.put("ReaderBS", ReaderBS);
        values.put("ReaderBSFrequency", ReaderBSFrequency);
        values.put("ReaderW", ReaderW);
        values.put("ReaderWFrequency", ReaderWFrequency);

        values.put("Disabled", Disability);
        values.put("InitialCall", i_body);
        values.put("ReturnVisits", i_return);
        values.put("BibleStudy", i_studies);
        values.put("Explaining", i_explaining);
        values.put("Assistant", i_assistants);
        // A negative frequency is stored as 100 rather than as given, so -1 becomes 100; zero and
        // positive values pass through unchanged.
        values.put("Frequency", i_frequency<0?100:i_frequency);
        values.put("Status", _status);
        // Pioneer is kept only from status 2 upward; for 0 or 1 it is cleared even if i_pioneer is
        // set.
        if(_status<2){
            values.putNull("Pioneer");
        }else{
            values.put("Pioneer",i_pioneer);
        }
        // Approved is nulled only for status below 3. At 3 or above it is left out of the values,
        // so an update keeps whatever the row already holds.
        if (_status < 3) {
            values.putNull("Approved");
        }
        // An idGroup of 0 means no group and is stored as NULL, not as 0.
        if(idGroup==0L){
            values.putNull("idGroup");
        }else{
            values.put("idGroup",idGroup);
        }

        values.put("FieldServiceMeeting", FieldServiceMeeting);
        values.put("FieldServiceMeetingFrequency", FieldServiceMeetingFrequency);
        values.put("PublicWitnessing", PublicWitnessing);
        values.put("PublicWitnessingFrequency", PublicWitnessingFrequency);
        values.put("PublicMetropolitan", PublicMetropolitan);
        values.put("Transport", Transport);
        values.put("Favorite", Favorite);

        // Both dates are written under their column prefixes, "Birth" and "Bapt".
        _birth.putValues(values, "Birth");
        Bapt.putValues(values, "Bapt");

        values.put("PhoneMobile", trimOrNull(phone));
        values.put("Email", trimOrNull(Email));
        values.put("Notes", trimOrNull(Notes));
        return values;
    }

    public ContentValues buildAssignmentValues(long idStudent, long idAssistant, DateUtils.CivilDate date, String Time, String StudyPoint, String TXTStudyPoint, String Number, int Absent, int Assignment, String other, int Video, int Hall, String notes) {
        ContentValues values = new ContentValues();

        // A zero id means no student or assistant and becomes NULL in the column.
        if (idStudent == 0L) {
            values.putNull("idStudent");
        } else {
            values.put("idStudent", idStudent);
        }
        if (idAssistant == 0L) {
            values.putNull("idAssistant");
        } else {
            values.put("idAssistant", idAssistant);
        }

        date.putValues(values);
        // the week the assignment falls in is stored beside its own date
        DateUtils.startOfWeek(date).putValues(values, "Week");

        values.put("Absent", Absent);
        // Time, StudyPoint and Number arrive as text and are stored as integers through
        // putIntOrNull.
        putIntOrNull(values, "Time", CommonHelper.parseIntOrZero(Time));
        putIntOrNull(values, "StudyPoint", CommonHelper.parseIntOrZero(StudyPoint));
        values.put("StudyPointTxt", trimOrNull(TXTStudyPoint));

        putIntOrNull(values, "Number", CommonHelper.parseIntOrZero(Number));
        values.put("Assignment", Assignment);
        // An empty other text is stored as NULL rather than as an empty string.
        if (StringUtils.isEmpty(other)) {
            values.putNull("OtherTxt");
        } else {
            values.put("OtherTxt", other);
        }
        values.put("Video", Video);
        values.put("Hall", Hall);
        values.put("Notes", trimOrNull(notes));
        return values;
    }


    public boolean hasArrangement(long i_id) {
        return deleteById("arrangements", i_id);
    }

    public boolean hasCongregation(long i_id) {
        return deleteById("congregation", i_id);
    }

    public boolean hasPublicTalkSubject(long i_id, String i_subject) {
        return updateName("publictalks_subjects", i_id, i_subject);
    }

    @Override
    public void onCreateDb(SQLiteDatabase db) {
        createTables(db);
    }

    public Cursor searchSchedule(String c_keywords, String c_congregation, CommonHelper.GroupItem modelCongregation, int day, boolean order, Bundle lookupOptions, boolean adminOptions) {
        // The filter and its arguments are built from the same inputs so their placeholders and
        // values line up.
        return queryStudents(c_keywords, day, order, lookupOptions, adminOptions,
            buildAssignmentFilter(c_congregation,modelCongregation,day,lookupOptions),
            buildStudentArgs(c_congregation,modelCongregation,day,lookupOptions));
    }

	/**
	 * Builds the meeting list for a range. It has month headers with id 0 when withHeaders is set,
	 * one entry per stored week, optional synthetic entries for weeks without a row, and then the
	 * student parts from a second cursor.
	 */
	public Cursor loadMeetingEntries(int id, CivilDate yearDate, int position, boolean shouldInclude, boolean withHeaders, boolean fillEmptyWeeks, boolean withAssignments, boolean withDetails) {
		List<MeetingEntry> entries = new ArrayList<>();
		Cursor crusor = null;
		Cursor specialWeeks = null;
		try {
			int numHalls = LocalCongregationPreference.getHalls(context);
			// id -7 forces one hall and -8 forces two. Any other id uses the hall count from
			// preferences.
			if (id == -7) numHalls = 1;
			else if (id == -8) numHalls = 2;
			// Counselor columns are read only for -5 (both), -7 (counselor 1) and -8 (counselor
			// 2). For other ids the counselor fields stay unset.
			boolean withCounselor1 = id == -5 || id == -7;
			boolean withCounselor2 = id == -5 || id == -8;
			crusor = queryMidweekAssignments(id, yearDate, position, shouldInclude, withDetails);
			if (crusor != null) {
				CivilDate result = yearDate.copy(), alt = yearDate.copy();
				applyPeriod(result, alt, position);
				// Position -10 turns filling off and opens no special-weeks cursor. The week loop
				// below runs only when that cursor is non-null.
				if (position == -10) fillEmptyWeeks = false;
				else specialWeeks = querySpecialWeeksRange(result, alt, shouldInclude);
				if (specialWeeks != null) {
					int by;
					specialWeeks.moveToFirst();
					// Backwards: result starts at the end of the week holding the range end, alt
					// marks the start of the week holding the range start, and the step is -7
					// days.
					if (!shouldInclude) {
						// walk the weeks backwards, from the end of the range to its start
						CivilDate start = alt.copy();
						start.toWeekEnd();
						alt = result.copy();
						alt.toWeekStart();
						result = start;
						by = -7;
					} else {
						// Forwards: result starts at the week start of the range start, and alt is
						// the day before the week start of the range end. The step is +7 days.
						result.toWeekStart();
						alt.toWeekStart();
						alt.addDays(-1);
						by = 7;
					}
					// last holds the month of the latest header and starts as an empty date.
					CivilDate last = new CivilDate();
					if (crusor.moveToFirst()) {
						int idCol = crusor.getColumnIndex("_id");
						int yearWeekCol = crusor.getColumnIndex(yearWeek);
						int monthWeekCol = crusor.getColumnIndex(monthWeek);
						int dayWeekCol = crusor.getColumnIndex(dayWeek);
						int yearCol    = crusor.getColumnIndex("Year");
						int monthCol   = crusor.getColumnIndex("Month");
						int dayCol     = crusor.getColumnIndex("Day");
						int weekTypeCol = crusor.getColumnIndex("WeekType");
						int idSpecialEventCol = crusor.getColumnIndex("idSpecialEvent");
						int yearSpecialCol  = crusor.getColumnIndex("Year".concat("Special"));
						int monthSpecialCol = crusor.getColumnIndex("Month".concat("Special"));
						int daySpecialCol   = crusor.getColumnIndex("Day".concat("Special"));
						int idChairmanLAMMCol       = crusor.getColumnIndex("idChairmanLAMM");
						int ChairmanLAMMNameCol     = crusor.getColumnIndex("ChairmanLAMMName");
						int ChairmanLAMMFavoriteCol = crusor.getColumnIndex("ChairmanLAMMFavorite");
						int idPrayerOratorCol         = crusor.getColumnIndex("idPrayerO");
						int PrayerNameOratorCol       = crusor.getColumnIndex("PrayerName_O");
						int PrayerFavoriteOratorCol   = crusor.getColumnIndex("PrayerFavorite_O");
						int idTreasuresCol         = crusor.getColumnIndex("idTreasures");
						int TreasuresNameCol       = crusor.getColumnIndex("TreasuresName");
						int TreasuresFavoriteCol   = crusor.getColumnIndex("TreasuresFavorite");
						int idGemsCol         = crusor.getColumnIndex("idGems");
						int GemsNameCol       = crusor.getColumnIndex("GemsName");
						int GemsFavoriteCol   = crusor.getColumnIndex("GemsFavorite");
						// These indexes stay -1 unless the flag is set, and they are read only
						// under the same flags further down.
						int idCounselor1Col         = -1;
						int Counselor1NameCol       = -1;
						int Counselor1FavoriteCol   = -1;
						if (withCounselor1) {
							idCounselor1Col         = crusor.getColumnIndex("idCounselor1");
							Counselor1NameCol       = crusor.getColumnIndex("Counselor1Name");
							Counselor1FavoriteCol   = crusor.getColumnIndex("Counselor1Favorite");
						}
						int idCounselor2Col         = -1;
						int Counselor2NameCol       = -1;
						int Counselor2FavoriteCol   = -1;
						if (withCounselor2) {
							idCounselor2Col         = crusor.getColumnIndex("idCounselor2");
							Counselor2NameCol       = crusor.getColumnIndex("Counselor2Name");
							Counselor2FavoriteCol   = crusor.getColumnIndex("Counselor2Favorite");
						}
						int idLiving1Col         = crusor.getColumnIndex("idLiving1");
						int Living1NameCol       = crusor.getColumnIndex("Living1Name");
						int Living1FavoriteCol   = crusor.getColumnIndex("Living1Favorite");
						int idLiving2Col         = crusor.getColumnIndex("idLiving2");
						int Living2NameCol       = crusor.getColumnIndex("Living2Name");
						int Living2FavoriteCol   = crusor.getColumnIndex("Living2Favorite");
						int idLiving3Col         = crusor.getColumnIndex("idLiving3");
						int Living3NameCol       = crusor.getColumnIndex("Living3Name");
						int Living3FavoriteCol   = crusor.getColumnIndex("Living3Favorite");
						int idCongregationBSCol         = crusor.getColumnIndex("idCongregationBS");
						int CongregationBSNameCol       = crusor.getColumnIndex("CongregationBSName");
						int CongregationBSFavoriteCol   = crusor.getColumnIndex("CongregationBSFavorite");
						int idReaderBSCol         = crusor.getColumnIndex("idReaderBS");
						int ReaderBSNameCol       = crusor.getColumnIndex("ReaderBSName");
						int ReaderBSFavoriteCol   = crusor.getColumnIndex("ReaderBSFavorite");
						int idPrayerConcludingCol         = crusor.getColumnIndex("idPrayerC");
						int PrayerNameConcludingCol       = crusor.getColumnIndex("PrayerName_C");
						int PrayerFavoriteConcludingCol   = crusor.getColumnIndex("PrayerFavorite_C");
						int hallsCol   = crusor.getColumnIndex("halls");
						int livingsCol = crusor.getColumnIndex("livings");

						// Detail indexes stay -1 unless withDetails is set, and they are read only
						// under that same flag.
						int living1TimeCol = -1;
						int living2TimeCol = -1;
						int living3TimeCol = -1;
						int SongSCol = -1;
						int SongMCol = -1;
						int SongECol = -1;
						int titleBibleReadingCol = -1;
						int titleTreasuresCol = -1;
						int titleLiving1Col = -1;
						int titleLiving2Col = -1;
						int titleLiving3Col = -1;
						if (withDetails) {
							living1TimeCol = crusor.getColumnIndex("living1Time");
							living2TimeCol = crusor.getColumnIndex("living2Time");
							living3TimeCol = crusor.getColumnIndex("living3Time");
							SongSCol = crusor.getColumnIndex("SongS");
							SongMCol = crusor.getColumnIndex("SongM");
							SongECol = crusor.getColumnIndex("SongE");
							titleBibleReadingCol = crusor.getColumnIndex("titleBibleReading");
							titleTreasuresCol = crusor.getColumnIndex("titleTreasures");
							titleLiving1Col = crusor.getColumnIndex("titleLiving1");
							titleLiving2Col = crusor.getColumnIndex("titleLiving2");
							titleLiving3Col = crusor.getColumnIndex("titleLiving3");
						}
						int NotesCol = crusor.getColumnIndex("Notes");
						while (true) {
							CivilDate ini = new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol);
							CivilDate end = new CivilDate(crusor, yearCol, monthCol, dayCol);
							// Without filling, a header (id 0) is added only when the week start
							// moves into a new month.
							if (!fillEmptyWeeks) {
								if (withHeaders && !last.isSameMonth(ini)) {
									entries.add(new MeetingEntry(ini, end, 0L));
									last = ini.copy();
								}
							} else {
								// add the weeks without a stored meeting up to this row
								while (true) {
									// Stop once result reaches or passes this row's week. A header
									// added here takes the stored row's dates, not result.
									if (result.isSameDate(ini) || !isBeforeOrder(result, ini, shouldInclude)) {
										if (!last.isSameMonth(result)) {
											if (withHeaders) {
												entries.add(new MeetingEntry(ini, end, 0L));
											}
											last = result.copy();
										}
										break;
									}
									CivilDate meetingDay = result.copy();
									// Move the week start to the meeting weekday configured for
									// that date.
									meetingDay.setDayOfWeek(ScheduleActivity.getMeetingDayIndex(context, meetingDay));
									if (!last.isSameMonth(result)) {
										if (withHeaders) entries.add(new MeetingEntry(result, meetingDay, 0L));
										last = result.copy();
									}
									entries.add(new MeetingEntry(result, meetingDay, specialWeeks, shouldInclude, numHalls));
									result.addDays(by);
								}
							}
							MeetingEntry entry = new MeetingEntry();
							entry.id = crusor.getLong(idCol);
							entry.weekDate = ini;
							entry.date = end;
							int weekType = crusor.getInt(weekTypeCol);
							long idSpecialEvent = crusor.getLong(idSpecialEventCol);
							// Week type and special event are kept only if isWeekTypeAllowed
							// accepts them for the special date. Otherwise the entry keeps its
							// defaults.
							if (isWeekTypeAllowed(weekType, new CivilDate(crusor.getInt(yearSpecialCol), crusor.getInt(monthSpecialCol), crusor.getInt(daySpecialCol)))) {
								entry.weekType = weekType;
								entry.specialEventId = idSpecialEvent;
							}
							entry.chairmanLAMM = new BaseItem(crusor, idChairmanLAMMCol, ChairmanLAMMNameCol, ChairmanLAMMFavoriteCol);
							entry.prayerOpening = new BaseItem(crusor, idPrayerOratorCol, PrayerNameOratorCol, PrayerFavoriteOratorCol);
							entry.treasures = new BaseItem(crusor, idTreasuresCol, TreasuresNameCol, TreasuresFavoriteCol);
							entry.gems = new BaseItem(crusor, idGemsCol, GemsNameCol, GemsFavoriteCol);
							entry.living1 = new BaseItem(crusor, idLiving1Col, Living1NameCol, Living1FavoriteCol);
							entry.living2 = new BaseItem(crusor, idLiving2Col, Living2NameCol, Living2FavoriteCol);
							entry.living3 = new BaseItem(crusor, idLiving3Col, Living3NameCol, Living3FavoriteCol);
							// Week type 1 gets no halls and no counselor or study parts. For id -6
							// the halls are zero, but the other parts are still read.
							if (weekType == 1) {
								entry.halls = 0;
							} else {
								if (id == -6) {
									entry.halls = 0;
								} else {
									entry.halls = crusor.getInt(hallsCol);
								}
								if (withCounselor1) entry.counselor1 = new BaseItem(crusor, idCounselor1Col, Counselor1NameCol, Counselor1FavoriteCol);
								if (withCounselor2) entry.counselor2 = new BaseItem(crusor, idCounselor2Col, Counselor2NameCol, Counselor2FavoriteCol);
								entry.congregationBS = new BaseItem(crusor, idCongregationBSCol, CongregationBSNameCol, CongregationBSFavoriteCol);
								entry.readerBS = new BaseItem(crusor, idReaderBSCol, ReaderBSNameCol, ReaderBSFavoriteCol);
							}
							entry.prayerClosing = new BaseItem(crusor, idPrayerConcludingCol, PrayerNameConcludingCol, PrayerFavoriteConcludingCol);
							entry.livings = crusor.getInt(livingsCol);
							if (withDetails) {
								entry.living1Time = crusor.getInt(living1TimeCol);
								entry.living2Time = crusor.getInt(living2TimeCol);
								entry.living3Time = crusor.getInt(living3TimeCol);
								entry.songStart = crusor.getInt(SongSCol);
								entry.songMiddle = crusor.getInt(SongMCol);
								entry.songEnd = crusor.getInt(SongECol);
								entry.titleBibleReading = crusor.getString(titleBibleReadingCol);
								entry.titleTreasures = crusor.getString(titleTreasuresCol);
								entry.titleLiving1 = crusor.getString(titleLiving1Col);
								entry.titleLiving2 = crusor.getString(titleLiving2Col);
								entry.titleLiving3 = crusor.getString(titleLiving3Col);
							}
							entry.notes = crusor.getString(NotesCol);
							entries.add(entry);
							// Step past the stored week so the next fill does not repeat it.
							result.addDays(by);
							if (!crusor.moveToNext()) {
								break;
							}
						}
					}
					if (fillEmptyWeeks) {
						// add the remaining weeks of the range
						while (entries.size() == 0 || isBeforeOrder(result, alt, shouldInclude)) {
							CivilDate end = result.copy();
							end.setDayOfWeek(ScheduleActivity.getMeetingDayIndex(context, end));
							// last starts empty, so the first synthetic week always opens a
							// header.
							if (last.isEmpty() || !last.isSameMonth(result)) {
								if (withHeaders) {
									entries.add(new MeetingEntry(result, end, 0L));
								}
								last = result.copy();
							}
							if (last.isSameMonth(result)) {
								entries.add(new MeetingEntry(result, end, specialWeeks, shouldInclude, numHalls));
							}
							result.addDays(by);
						}
					}
				}
			}
			// Assignments are attached only to existing entries. The first cursor is closed before
			// the variable is reused so it is not left open.
			if (withAssignments && entries.size() > 0) {
				if (crusor != null) {
					crusor.close();
					crusor = null;
				}
				crusor = getAssignmentCursor(id, yearDate, position, shouldInclude, false, false);
				if (crusor != null) {
					if (crusor.moveToFirst()) {
						int yearWeekCol   = crusor.getColumnIndex(yearWeek);
						int monthWeekCol  = crusor.getColumnIndex(monthWeek);
						int dayWeekCol    = crusor.getColumnIndex(dayWeek);
						int assignmentCol = crusor.getColumnIndex("Assignment");
						int timeCol  = crusor.getColumnIndex("Time");
						int hallCol  = crusor.getColumnIndex("Hall");

						int idStudentCol   = crusor.getColumnIndex("idStudent");
						int StudentNameCol = crusor.getColumnIndex("StudentName");
						int StudentFavoriteCol = crusor.getColumnIndex("StudentFavorite");
						int AssistantNameCol = crusor.getColumnIndex("AssistantName");
						int AssistantFavoriteCol = crusor.getColumnIndex("AssistantFavorite");
						int VideoCol = crusor.getColumnIndex("Video");
						CivilDate previousDate = new CivilDate();
						int previousHall = 0;
						int index = 0;
						int count = 0;
						while (true) {
							// count numbers the non-reading parts of one hall in one week, 1 to 4.
							// It restarts whenever the hall or the week start changes, and a fifth
							// part or later is dropped.
							if (previousHall != crusor.getInt(hallCol) || !previousDate.isSameDate(new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol))) {
								count = 0;
							}
							previousDate = new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol);
							previousHall = crusor.getInt(hallCol);
							// find the entry of this week; entries with id 0 are headers
							MeetingEntry entry = null;
							// Scan forward from index for this row's week, skipping headers (id
							// 0). Stop on a match, or when compareSlots says the candidate has
							// passed the row's week, so the row has no entry. index is never
							// reset, so this cursor must be sorted in the same direction as
							// entries.
							while (true) {
								MeetingEntry candidate = entries.get(index);
								if (candidate.id != 0L) {
									if (candidate.weekDate.isSameDate(previousDate)) {
										entry = candidate;
										break;
									}
									if (compareSlots(candidate.weekDate, previousDate, shouldInclude)) {
										break;
									}
								}
								index++;
								if (index >= entries.size()) {
									break;
								}
							}
							if (entry != null) {
								// Hall 1 fills the hall2 fields, hall 2 the hall3 fields, and any
								// other value the main hall. Only the main hall stores times.
								switch (previousHall) {
									case 1:
										// Assignment code 10 fills the reading slot and does not
										// use up a part number.
										if (crusor.getInt(assignmentCol) == 10) entry.student1Reader = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
										else {
											switch (++count) {
												case 1:
													// The full status description is shown only when
													// empty weeks are not filled.
													entry.student1Ministry1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 2:
													entry.student1Ministry2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 3:
													entry.student1Ministry3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 4:
													entry.student1Ministry4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
											}
										}
										break;
									case 2:
										if (crusor.getInt(assignmentCol) == 10) entry.student2Reader = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
										else {
											switch (++count) {
												case 1:
													entry.student2Ministry1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 2:
													entry.student2Ministry2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 3:
													entry.student2Ministry3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 4:
													entry.student2Ministry4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
											}
										}
										break;
									default:
										if (crusor.getInt(assignmentCol) == 10) {
											entry.student0Reader = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
											entry.readerTime = crusor.getInt(timeCol);
										} else {
											switch (++count) {
												case 1:
													entry.student0Ministry1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.ministry1Time = crusor.getInt(timeCol);
													break;
												case 2:
													entry.student0Ministry2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.ministry2Time = crusor.getInt(timeCol);
													break;
												case 3:
													entry.student0Ministry3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.ministry3Time = crusor.getInt(timeCol);
													break;
												case 4:
													entry.student0Ministry4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.ministry4Time = crusor.getInt(timeCol);
													break;
											}
										}
										break;
								}
							}
							// The loop ends when either the cursor or the entries run out, so
							// entries.get(index) above stays in range.
							if (!crusor.moveToNext() || !(index < entries.size())) break;
						}
					}
				}
			}
		} catch (Exception exception) {
			ErrorReporter.report(exception, context);
		} finally {
			if (crusor != null) crusor.close();
			if (specialWeeks != null) specialWeeks.close();
		}
		return new MeetingScheduleCursor(entries);
	}

	public Cursor loadPublicTalkByNumber(int talkNumber) {
		return queryPublicTalksBy("Number", String.valueOf(talkNumber));
	}

	public Cursor loadStudentsByIds(String selection, String student_ids, GroupingSettings.ListType listType, boolean assignments, boolean onlyNames) {
		StringBuilder where = new StringBuilder();
		where.append("students").append(".").append("_id").append(" IN (").append(student_ids).append(")");
		// Brothers lists go through the group query with group -2 and the profile flags. Other
		// list types use the plain student query.
		if (listType == GroupingSettings.ListType.Brothers) {
			return buildGroupQuery(selection, -2L, 0, false, null, assignments, onlyNames, new ActionUtils.ProfileFlags(context), where, null);
		}
		return queryStudents(selection, 0, false, null, assignments, where, null);
	}

	public ScheduleDatabase open() {
		open(103);
		return this;
	}

	/**
	 * Opens the file, creating or upgrading the schema, as MyApplication.createDatabase needs.
	 */
	public ScheduleDatabase initialize() {
		return open();
	}

	/**
	 * The lookup is always against the students table.
	 */
	public boolean hasRowFor(String name, long recordId) {
		return setGroupFor("students", name, recordId);
	}

    /**
     * Applies the single upgrade step for outOldVersion and returns. Every case ends in break, so
     * nothing falls through to the next version. Versions with no case, such as 1, 4, 6, 8 or 90,
     * change nothing here. A later step can only rely on an earlier step having run if that
     * earlier version was also passed in.
     */
    @Override
    public void onDowngradeDb(final SQLiteDatabase sqLiteDatabase, int outOldVersion) {
        switch (outOldVersion) {
            case 2:
                // Sets a null Video to 0, so readers that compare Video against 0 or 1 also match
                // the older rows.
                sqLiteDatabase.execSQL("Update assignments Set Video=0 " + " Where Video Is Null");
                break;

            case 3: {
                this.addNullableText(sqLiteDatabase, "specialweeks", "Notes");
                break;
            }

            // idSpecialEvent appears in neither copy list, so rows carried over get no value for
            // it. Deleting a student deletes that student's assignments, while deleting the
            // assistant only clears idAssistant. Deleting a special week deletes the assignments
            // linked to it.
            case 5:
                // rebuild the assignments table with the idSpecialEvent column
                this.rebuildTable(sqLiteDatabase, "assignments",
                        "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes",
                        "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes",
                        "(_id integer primary key autoincrement, "
                                + "idStudent integer,"
                                + "idAssistant integer,"
                                + "DayWeek int,"
                                + "MonthWeek int,"
                                + "YearWeek int,"
                                + "Day int,"
                                + "Month int,"
                                + "Year int,"
                                + "StudyPoint int,"
                                + "Assignment int,"
                                + "OtherTxt text,"
                                + "Hall int,"
                                + "Absent int,"
                                + "Video int,"
                                + "Notes text,"
                                + "idSpecialEvent integer,"
                                + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                                + " FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL,"
                                + " FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");

                break;

            case 7:
                // create public talks table
                sqLiteDatabase.execSQL("create table publictalks_subjects(" +
                        "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");

                // Deleting a subject leaves its talks in place with idGroup set to null.
                sqLiteDatabase.execSQL("create table publictalks("
                        + "_id integer primary key autoincrement, "
                        + "Number int,"
                        + "Title text collate nocase,"
                        + "idGroup integer,"
                        + " Disabled int,"
                        + "Notes text,"
                        + " FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");

                break;

            case 11: {
                sqLiteDatabase.execSQL("create table congregation(" +
                        "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");

                break;
            }

            case 14:
                // Both copy lists leave out idCongregation and Rating, so every carried-over
                // student starts with null in both. The congregation table must already exist,
                // which case 11 provides, for the foreign key to have a target.
                this.rebuildTable(sqLiteDatabase, "students",
                        "FirstName, LastName, SexMF, thumbnailUri, IdContact, Disabled, BibleReading, InitialCall, ReturnVisits, BibleStudy, Talk, Assistant, Frequency, Status , DayBirth, MonthBirth, YearBirth, DayBapt, MonthBapt, YearBapt, Pioneer, Favorite, PhoneMobile, Email, Notes",

                        "FirstName, LastName, SexMF, thumbnailUri, IdContact, Disabled, BibleReading, InitialCall, ReturnVisits, BibleStudy, Talk, Assistant, Frequency, Status , DayBirth, MonthBirth, YearBirth, DayBapt, MonthBapt, YearBapt, Pioneer, Favorite, PhoneMobile, Email, Notes",

                        "(_id integer primary key autoincrement, "
                                + "FirstName text not null collate nocase,"
                                + "LastName text collate nocase,"
                                + "SexMF int,"
                                + "thumbnailUri text,"
                                + "IdContact text,"
                                + "Disabled int,"
                                + "BibleReading int,"
                                + "InitialCall int,"
                                + "ReturnVisits int,"
                                + "BibleStudy int,"
                                + "Talk int,"
                                + "Assistant int,"
                                + "Frequency int,"
                                + "Status int,"
                                + "DayBirth int,"
                                + "MonthBirth int,"
                                + "YearBirth int,"
                                + "DayBapt int,"
                                + "MonthBapt int,"
                                + "YearBapt int,"
                                + "Pioneer int,"
                                + "Favorite int,"
                                + "idCongregation integer,"
                                + "Rating int,"
                                + "PhoneMobile text, "
                                + "Email text, "
                                + "Notes text,"
                                + " FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL) ");

                break;

            case 16:
                // Approved is added without any value. Case 18 later sets it to 0 for every row.
                this.addNullableInteger(sqLiteDatabase, "students", "Approved");
                break;

            case 17: {
                sqLiteDatabase.execSQL("create table publictalks_speakers(" +
                        "_id integer primary key autoincrement, "
                        + "idTalk integer,"
                        + "idStudent integer,"
                        + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");

                break;
            }

            case 18:
                // A null where clause matches every row, so all students get Approved = 0, not
                // only those that are null.
                ContentValues cv18 = new ContentValues();
                cv18.put("Approved", 0);
                sqLiteDatabase.update("students", cv18, null, null);
                break;

            case 19:
                this.addNullableText(sqLiteDatabase, "students", "ListTalks");
                break;

            case 20:
                ContentValues cv20 = new ContentValues();
                // Clears idCongregation on every student, whatever it held before.
                cv20.putNull("idCongregation");
                sqLiteDatabase.update("students", cv20, null, null);
                break;

            case 21:
                sqLiteDatabase.execSQL("create table publictalks_assignments(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "idTalk integer,"
                        + "idStudent integer, "
                        + "idChairman integer, "
                        + "Song int,"
                        + "Notes text,"
                        + "idSpecialEvent integer,"
                        + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");

                break;

            case 22:
                // The column name is used exactly as written. Case 49 tests for this same spelling
                // before it rebuilds the table.
                this.addNullableInteger(sqLiteDatabase, "publictalks_assignments", "Confimed");
                break;

            case 24:
                this.addNullableInteger(sqLiteDatabase, "students", "Chairman");
                break;

            case 25:
                ContentValues cv25 = new ContentValues();
                cv25.put("Chairman", 0);
                sqLiteDatabase.update("students", cv25, null, null);
                break;

            case 26:
                this.addNullableInteger(sqLiteDatabase, "publictalks_assignments", "idSymposium");
                this.addColumnDef(sqLiteDatabase, "publictalks_assignments", "Title", "text collate nocase");
                break;

            // Case 28 comes before 27 in the source. Because each call runs one case only, source
            // order has no effect on the order in which they are applied.
            case 28:
                this.addColumnDef(sqLiteDatabase, "publictalks_assignments", "StudentName", "text collate nocase");
                break;

            case 27: {
                this.addNullableInteger(sqLiteDatabase, "students", "Symposium");
                break;
            }

            case 29: {
                this.addNullableInteger(sqLiteDatabase, "congregation", "Favorite");
                // The new Favorite column is set to 1 for every congregation that exists at this
                // point. Rows inserted later do not get it.
                ContentValues cv97 = new ContentValues();
                cv97.put("Favorite", 1);
                sqLiteDatabase.update("congregation", cv97, null, null);
                break;
            }

            case 31: {
                sqLiteDatabase.execSQL("create table invitations(" +
                        "_id integer primary key autoincrement, "
                        + "idStudent integer, "
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "Hour text,"
                        + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table invitations_dates(" +
                        "_id integer primary key autoincrement, "
                        + "idInvitation integer,"
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table invitations_talks(" +
                        "_id integer primary key autoincrement, "
                        + "idInvitation integer,"
                        + "idTalk integer,"
                        + "FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                break;
            }

            case 32: {
                sqLiteDatabase.execSQL("create table meetingtimes(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int, "
                        + "DayOfWeek int, "
                        + "Hour text, "
                        + "Notes text)");

                break;
            }

            case 34: {
                // Case 31 may already have created these tables. This guard prevents a "table
                // already exists" failure. insertPublicTalks runs only when the tables were
                // missing, so a database that got them from case 31 does not get the talks
                // inserted a second time.
                if (!this.tableExists(sqLiteDatabase, "invitations")) {
                    sqLiteDatabase.execSQL("create table invitations(" +
                            "_id integer primary key autoincrement, "
                            + "idStudent integer, "
                            + "Day int,"
                            + "Month int,"
                            + "Year int,"
                            + "Hour text,"
                            + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

                    sqLiteDatabase.execSQL("create table invitations_dates(" +
                            "_id integer primary key autoincrement, "
                            + "idInvitation integer,"
                            + "DayWeek int,"
                            + "MonthWeek int,"
                            + "YearWeek int,"
                            + "FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                    sqLiteDatabase.execSQL("create table invitations_talks(" +
                            "_id integer primary key autoincrement, "
                            + "idInvitation integer,"
                            + "idTalk integer,"
                            + "FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE,"
                            + " FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                    insertPublicTalks(sqLiteDatabase);
                }

                break;
            }

            case 35:
                // Runs once the ListTalks column from case 19 and the publictalks_speakers table
                // from case 17 exist.
                updateListTalks(sqLiteDatabase);
                break;

            case 36: {
                ContentValues cv = new ContentValues();
                cv.putNull("Approved");

                // Students with a congregation, and students whose Status is 3 or 4, keep their
                // Approved value. A null Status makes "Not Status IN (3,4)" null, so those rows
                // are left unchanged as well.
                final String where = "idCongregation" + " Is Null AND Not " + "Status" + " IN (3,4)";
                sqLiteDatabase.update("students", cv, where, null);
                break;
            }

            case 38: {
                insertDefaultStudent(sqLiteDatabase);
                break;
            }

            case 39:
                addNullableInteger(sqLiteDatabase, "publictalks_assignments", "idCongregation");
                break;

            case 40: {
                addNullableInteger(sqLiteDatabase, "students", "Visiting");

                final ContentValues cv = new ContentValues();
                cv.put("Visiting", 1);

                // Only students that have no congregation, Status 4 and Approved 1 get Visiting =
                // 1. Every other row leaves the new column null. The numbers are passed as
                // strings, and SQLite compares them against the int columns by value.
                final String where = "idCongregation" + " Is Null AND " + "Status" + "=? And " + "Approved" + "=?";
                sqLiteDatabase.update("students", cv, where, new String[]{String.valueOf(4), "1"});
                break;
            }

            case 41: {
                addNullableInteger(sqLiteDatabase, "assignments", "Number");
                break;
            }

            case 43: {
                // Deletes the stored export file before its four row settings are removed below.
                ExportPreference.DeleteCurrentS89x4Excel(context);
                PreferenceManager.getDefaultSharedPreferences(context).edit()

                        .remove("prefExport89SepRow")
                        .remove("prefExport89Hall0Row")
                        .remove("prefExport89Hall1Row")
                        .remove("prefExport89Hall2Row")
                        .apply();
                break;
            }

            case 44:{
                ScheduleDatabase.updateShortcuts(context, sqLiteDatabase);
                break;
            }

            case 45:
                this.addNullableInteger(sqLiteDatabase, "students", "Prayers");
                this.addNullableInteger(sqLiteDatabase, "students", "PrayersFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "ChairmanLAMM");
                this.addNullableInteger(sqLiteDatabase, "students", "ChairmanLAMMFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "Treasures");
                this.addNullableInteger(sqLiteDatabase, "students", "TreasuresFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "Gems");
                this.addNullableInteger(sqLiteDatabase, "students", "GemsFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "Living");
                this.addNullableInteger(sqLiteDatabase, "students", "LivingFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "CongregationBS");
                this.addNullableInteger(sqLiteDatabase, "students", "CongregationBSFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "ReaderBS");
                this.addNullableInteger(sqLiteDatabase, "students", "ReaderBSFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "ChairmanFrequency");

                this.addNullableInteger(sqLiteDatabase, "students", "ReaderW");
                this.addNullableInteger(sqLiteDatabase, "students", "ReaderWFrequency");

                break;

            case 46:
                ContentValues cv46 = new ContentValues();
                // Only students with Chairman = 1 get ChairmanFrequency = 100. All others keep
                // null.
                cv46.put("ChairmanFrequency", 100);
                sqLiteDatabase.update("students", cv46, "Chairman" + " =? ", new String[]{"1"});
                break;

            case 47:
                this.addNullableInteger(sqLiteDatabase, "students", "Counselor");
                this.addNullableInteger(sqLiteDatabase, "students", "CounselorFrequency");
                break;

            // The hasColumn check makes this step run only while the old column name is still
            // present, so repeating it does not rebuild the table twice.
            case 49:
                // rebuild the table to rename the misspelled Confimed column to Confirmed
                if (this.tableSqlContains(sqLiteDatabase, "publictalks_assignments", "Confimed")) {
                    // The two copy lists match position for position except the 18th entry, so old
                    // Confimed values end up in Confirmed. _id is copied, so any row that refers
                    // to an assignment by id still finds it. idReader, idPrayerC and Prayer are
                    // new and start null. idStudent now uses ON DELETE SET NULL, where the table
                    // from case 21 used CASCADE.
                    this.rebuildTable(sqLiteDatabase, "publictalks_assignments",
                            "_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent"
                                    + ", Confimed",
                            "_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent"
                                    + ", Confirmed",

                            "(_id integer primary key autoincrement, "
                                    + "DayWeek int,"
                                    + "MonthWeek int,"
                                    + "YearWeek int,"
                                    + "Day int,"
                                    + "Month int,"
                                    + "Year int,"
                                    + "idTalk integer,"
                                    + "Title text collate nocase,"
                                    + "idStudent integer, "
                                    + "StudentName text collate nocase,"
                                    + "idSymposium integer, "
                                    + "Confirmed int,"
                                    + "idChairman integer, "
                                    + "Song int,"
                                    + "idCongregation integer, "
                                    + "idReader integer, "
                                    + "idPrayerC integer, "
                                    + "Prayer int,"
                                    + "Notes text,"
                                    + "idSpecialEvent integer,"
                                    + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                }

                break;

            case 50:
                ContentValues cv50 = new ContentValues();
                cv50.put("SexMF", 1);
                // Fills in only SexMF values that are null, setting them to 1. The empty argument
                // array matches the where clause, which has no "?" placeholders.
                sqLiteDatabase.update("students", cv50, "SexMF" + " Is Null ", new String[0]);
                break;

            case 51:
                // Each role column is a nullable student reference. Deleting a student clears that
                // student's roles here and leaves the week row in place.
                sqLiteDatabase.execSQL("create table "
                        + "midweek_assignments" + "(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "idChairmanLAMM integer, "
                        + "idPrayerO integer, "
                        + "idTreasures integer, "
                        + "idGems integer, "
                        + "idDiscussion0 integer, "
                        + "idDiscussion1 integer, "
                        + "idDiscussion2 integer, "
                        + "idCounselor1 integer, "
                        + "idCounselor2 integer, "
                        + "idLiving1 integer, "
                        + "idLiving2 integer, "
                        + "idLiving3 integer, "
                        + "idCongregationBS integer, "
                        + "idReaderBS integer, "
                        + "idPrayerC integer, "
                        + "halls int, "
                        + "discussion int, "
                        + "livings int, "
                        + "Notes text,"
                        + "FOREIGN KEY(idChairmanLAMM) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idPrayerO) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idTreasures) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idGems) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion0) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCounselor1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCounselor2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving3) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCongregationBS) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idReaderBS) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL"
                        + ") ");

                break;

            case 52:
                this.addNullableInteger(sqLiteDatabase, "students", "discussion");
                this.addNullableInteger(sqLiteDatabase, "students", "DiscussionFrequency");
                break;

            case 53:
                this.addNullableInteger(sqLiteDatabase, "students", "FieldServiceMeeting");
                this.addNullableInteger(sqLiteDatabase, "students", "FieldServiceMeetingFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "PublicWitnessing");
                this.addNullableInteger(sqLiteDatabase, "students", "PublicWitnessingFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "PublicMetropolitan");
                break;

            case 54:
                sqLiteDatabase.execSQL("create table " + "service_groups" + "("
                        + "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");
                break;

            case 55:
                // The column is added with a REFERENCES clause and no default. SQLite only accepts
                // an added column with a REFERENCES clause, while foreign keys are on, if its
                // default is NULL.
                this.addColumnDef(sqLiteDatabase, "students", "idGroup",
                        " INTEGER REFERENCES " + "service_groups" + "(_id) ON DELETE SET NULL ");
                break;

            case 56:
                // Resets PublicWitnessing and PublicMetropolitan to 0 on every student.
                sqLiteDatabase.execSQL("Update " + "students" + " Set PublicWitnessing = 0, PublicMetropolitan = 0 ");
                // With the next statement, this splits students at Status 3: 0, 1 and 2 get 0, and
                // 3 or more get 1. A null Status matches neither comparison, so
                // FieldServiceMeeting stays null for those rows.
                sqLiteDatabase.execSQL("Update " + "students" + " Set FieldServiceMeeting = 0 " + " Where " + "Status" + " < " + 3);

                sqLiteDatabase.execSQL("Update " + "students" + " Set FieldServiceMeeting = 1 "
                        + " Where " + "Status" + " >= " + 3);
                break;

            case 57: {
                sqLiteDatabase.execSQL("create table " + "locations" + "("
                        + "_id" + " integer primary key autoincrement, "
                        + "Name text collate nocase,"
                        + "Street text null collate nocase,"
                        + "City text null collate nocase,"
                        + "dbl_NE_Latitude real null, "
                        + "dbl_NE_Longitude real null, "
                        + "dbl_SW_Latitude real null, "
                        + "dbl_SW_Longitude real null, "
                        + "idGroup" + " integer, "

                        + "Disabled" + " int,"
                        + "Notes" + " text)");
                break;
            }

            case 58: {

                sqLiteDatabase.execSQL("create table "
                        + "arrangements" + "("
                        + "_id" + " integer primary key autoincrement, "
                        + "idLocation" + " integer, "
                        + "DayOfWeek" + " int, "
                        + "Option" + " int,"
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "shifts" + " int,"
                        + "Disabled" + " int,"
                        + "Notes" + " text,"
                        + "FOREIGN KEY(idLocation) REFERENCES "
                        + "locations" + "(_id) ON DELETE CASCADE"
                        + ") ");

                // Linking rows are removed together with either the arrangement or the group they
                // point to.
                sqLiteDatabase.execSQL("create table arrangements_groups(" +
                        "_id integer primary key autoincrement, "
                        + "idArrangement integer, "
                        + "idGroup integer,"
                        + " FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table arrangements_conductors("
                        + "_id integer primary key autoincrement, "
                        + "idArrangement integer, "
                        + "idConductor integer, "
                        + "Frequency int,"
                        + "FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idConductor) REFERENCES students(_id) ON DELETE CASCADE) ");
                break;
            }

            case 59: {
                // Deleting a location deletes its service assignments, and through the tables
                // below, their group and publisher links as well.
                sqLiteDatabase.execSQL("create table service_assignments("
                        + "_id integer primary key autoincrement, "
                        + "idLocation integer, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "shifts int,"
                        + "idConductor integer, "
                        + "Notes" + " text,"
                        + "FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE"
                        + ") ");

                sqLiteDatabase.execSQL("create table service_assignments_groups("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment integer, "
                        + "idGroup integer, "
                        + "FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table service_assignments_publishers("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment integer, "
                        + "idPublisher integer, "
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
                break;
            }

            case 60:
                addNullableInteger(sqLiteDatabase, "arrangements", "publishers");
                break;

            case 61:
                addNullableInteger(sqLiteDatabase, "service_assignments", "publishers");
                break;

            case 62: {
                ExportPreference.DeleteCurrentS140Excel(context);
                insertDefaultMeetingTimes(sqLiteDatabase);
                break;
            }

            case 63: {

                addNullableInteger(sqLiteDatabase, "assignments", "Time");

                addNullableInteger(sqLiteDatabase, "midweek_assignments", "discussionTime");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "living1Time");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "living2Time");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "living3Time");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "SongS");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "SongM");
                addNullableInteger(sqLiteDatabase, "midweek_assignments", "SongE");

                break;
            }

            case 64: {
                addNullableInteger(sqLiteDatabase, "service_assignments", "DayOfWeek");

                break;
            }

            case 65: {
                // Fills the DayOfWeek column that case 64 added, so it depends on that column
                // already being present.
                fillDayOfWeek(sqLiteDatabase);
                break;
            }

            case 66: {
                addNullableInteger(sqLiteDatabase, "students", "Transport");
                break;
            }

            case 67: {
                sqLiteDatabase.execSQL("create table absences("
                        + "_id integer primary key autoincrement, "
                        + "idPublisher integer, "
                        + "DayIni int null,"
                        + "MonthIni" + " int null,"
                        + "YearIni" + " int null,"
                        + "DayEnd int null,"
                        + "MonthEnd" + " int null,"
                        + "YearEnd" + " int null,"
                        + "Notes" + " text null,"
                        + "FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE"
                        + ") ");

                break;
            }

            case 68: {
                // commit() writes the removal synchronously before the upgrade moves on. The
                // "meeting" file is separate from the default preferences cleared in case 43.
                context.getSharedPreferences("meeting", Context.MODE_PRIVATE)
                        .edit().remove("idGroupMidweek").commit();
                break;
            }

            case 69: {
                sqLiteDatabase.execSQL("create table "
                        + "publishers_schedules"
                        + "(_id integer primary key autoincrement, "
                        + "idPublisher integer,"
                        + "DayIni int null,"
                        + "MonthIni" + " int null,"
                        + "YearIni" + " int null,"
                        + "DayEnd int null,"
                        + "MonthEnd" + " int null,"
                        + "YearEnd" + " int null,"
                        + "Notes" + " text null,"
                        + "FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE"
                        + ") ");

                sqLiteDatabase.execSQL("create table " + "publishers_schedules_hours"
                        + "(_id integer primary key autoincrement, "
                        + "idSchedule" + " integer, "
                        + "dayOfWeek integer, "
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "FOREIGN KEY(" + "idSchedule" + ") REFERENCES "
                        + "publishers_schedules" + "(_id) ON DELETE CASCADE) ");

                break;
            }

            case 70: {
                addNullableInteger(sqLiteDatabase, "publishers_schedules", "availability");
                break;
            }

            case 71: {
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleTreasures");
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleDiscussion");
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleLiving1");
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleLiving2");
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleLiving3");
                break;
            }

            case 72: {
                addNullableInteger(sqLiteDatabase, "meetingtimes", "WeekendMeeting");
                break;
            }

            case 73: {
                // Days 1 to 5 become WeekendMeeting = 0, and 0 and 6 become 1. Rows whose
                // DayOfWeek is null or outside 0..6 keep a null WeekendMeeting.
                sqLiteDatabase.execSQL("Update " + "meetingtimes" + " Set " + "WeekendMeeting"
                        + " = 0 Where " + "DayOfWeek" + " IN (1,2,3,4,5) ");


                sqLiteDatabase.execSQL("Update " + "meetingtimes" + " Set " + "WeekendMeeting"
                        + " = 1 Where " + "DayOfWeek" + " IN (0,6) ");
                break;
            }

            case 74: {
                addNullableText(sqLiteDatabase, "midweek_assignments", "titleBibleReading");
                break;
            }

            case 77: {
                final ContentValues cv77 = new ContentValues();
                cv77.putNull("HourStart");
                // Turns empty-string hours into null, so code that checks for null also catches
                // them. HourEnd gets the same treatment separately just below.
                sqLiteDatabase.update("publishers_schedules_hours", cv77, "HourStart" + " ='' ", new String[0]);

                final ContentValues cv77b = new ContentValues();
                cv77b.putNull("HourEnd");
                sqLiteDatabase.update("publishers_schedules_hours", cv77b, "HourEnd" + " ='' ", new String[0]);

                break;
            }

            case 78: {
                ContentValues cv78 = new ContentValues();
                cv78.put("DayOfWeek", 0);
                // Rewrites DayOfWeek 7 to 0 in schedule hours. Other values are left as they are.
                sqLiteDatabase.update("publishers_schedules_hours",
                        cv78, "DayOfWeek" + " =? ", new String[]{"7"});
                break;
            }

            case 79: {
                sqLiteDatabase.execSQL("Update " + "students" + " Set Disabled = 0 "
                        + " Where Disabled is null");
                break;
            }

            case 80: {
                addNullableInteger(sqLiteDatabase, "students", "Explaining");
                // Copies each student's own ReturnVisits value into the new Explaining column,
                // including nulls.
                sqLiteDatabase.execSQL("Update " + "students" + " Set Explaining = ReturnVisits ");
                break;
            }

            case 81: {
                // Scales every stored Assignment code by ten, so 3 becomes 30. A second run would
                // turn 30 into 300, so this step must run only once. Null codes stay null.
                sqLiteDatabase.execSQL("Update " + "assignments" + " Set Assignment = Assignment * 10 ");
                break;
            }

            case 82: {
                // Runs after the midweek_assignments table from case 51 and the extra columns from
                // cases 63, 71 and 74 exist.
                insertMidweekAssignments(sqLiteDatabase);
                break;
            }

            case 83: {
                addNullableText(sqLiteDatabase, "assignments", "StudyPointTxt");
                break;
            }

            case 84: {
                this.addNullableInteger(sqLiteDatabase, "arrangements", "DayIni");
                this.addNullableInteger(sqLiteDatabase, "arrangements", "MonthIni");
                this.addNullableInteger(sqLiteDatabase, "arrangements", "YearIni");
                this.addNullableInteger(sqLiteDatabase, "arrangements", "DayEnd");
                this.addNullableInteger(sqLiteDatabase, "arrangements", "MonthEnd");
                this.addNullableInteger(sqLiteDatabase, "arrangements", "YearEnd");
                break;
            }

            case 85: {
                ExportPreference.DeleteCurrentS89x4Excel(context);
                break;
            }

            case 87: {
                // The talk number and note are passed as strings.
                enablePublicTalk(sqLiteDatabase, "70", "S-147 2024/01");
                break;
            }

            case 88: {
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantReception");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantReceptionFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantHall");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantHallFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantSoundVideo");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantSoundVideoFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantVideoconference");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantVideoconferenceFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantMicrophones");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantMicrophonesFrequency");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantStage");
                this.addNullableInteger(sqLiteDatabase, "students", "AttendantStageFrequency");
                break;
            }


            case 89: {
                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments" + " ("
                        + "_id integer primary key autoincrement, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "Notes text) ");

                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments_brothers" + " ("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idBrother" + " integer, "
                        + "AttendantType" + " int,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "attendants_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idBrother" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                break;

            }
            case 91: {
                disablePublicTalk(sqLiteDatabase, "82", "S-147 2022/10");
                disablePublicTalk(sqLiteDatabase, "112", "S-147 2023/03");
                disablePublicTalk(sqLiteDatabase, "131", "S-147 2023/03");
                disablePublicTalk(sqLiteDatabase, "132", "S-147 2023/08");

                updateTalkNotesOnly(sqLiteDatabase, "26", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "34", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "40", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "56", "S-147 2019/08");
                updateTalkNotesOnly(sqLiteDatabase, "140", "");
                break;
            }

            case 92: {
                // The child table is dropped before its parent, so its foreign key never points at
                // a table that no longer exists. All data entered since case 89 is lost, and both
                // tables are recreated empty with the same layout.
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments_brothers");
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments");

                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments" + " ("
                        + "_id integer primary key autoincrement, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "Notes text) ");

                sqLiteDatabase.execSQL("create table "
                + "attendants_assignments_brothers" + "("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idBrother" + " integer, "
                        + "AttendantType" + " int,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "attendants_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idBrother" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                break;
            }

            case 93: {
                addNullableText(sqLiteDatabase, "congregation", "Coordinator");
                addNullableText(sqLiteDatabase, "congregation", "Contact");
                disablePublicTalk(sqLiteDatabase, "123", "S-147 2024/02");
                break;
            }

            case 94: {
                // Adds the DayWeek, MonthWeek and YearWeek columns from the class constants. They
                // must exist before the update below fills them.
                addNullableInteger(sqLiteDatabase, "attendants_assignments", dayWeek);
                addNullableInteger(sqLiteDatabase, "attendants_assignments", monthWeek);
                addNullableInteger(sqLiteDatabase, "attendants_assignments", yearWeek);
                updateAttendantsAssignmentWeeks(sqLiteDatabase);
                break;
            }

            case 95: {
                sqLiteDatabase.execSQL("create table "
                        + "tasks_congregation" + "("
                        + "_id integer primary key autoincrement, "
                        + "Name" + " text not null collate nocase,"
                        + "Number" + " int null,"
                        + "Disabled" + " int,"
                        + "Participants" + " int,"
                        + "Elders" + " int,"
                        + "Assistants" + " int,"
                        + "BaptizedBrothers" + " int,"
                        + "PublishersMale" + " int,"
                        + "BaptizedSisters" + " int,"
                        + "ServiceGroups" + " int,"
                        + "Midweek" + " int,"
                        + "Weekend" + " int)");

                sqLiteDatabase.execSQL("create table "
                        + "tasks_assignments" + "("
                        + "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "Notes" + " text) ");

                sqLiteDatabase.execSQL("create table "
                        + "tasks_assignments_brothers" + "("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idAssigned integer, "
                        + "idTask" + " integer,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "tasks_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idTask" + ") REFERENCES " + "tasks_congregation"
                        + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idAssigned" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                // Fills tasks_congregation with defaults.
                insertDefaultTasks(context, sqLiteDatabase);
                break;
            }

            case 96:
                // Parents are copied before children, and _id is kept, so each copied idAssignment
                // still points at its parent row. Old AttendantType codes become idTask values.
                // They are only valid references if tasks_congregation has rows with those same
                // ids.
                sqLiteDatabase.execSQL("INSERT INTO " + "tasks_assignments" + " (_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes)"
                        + "  SELECT _id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes FROM " + "attendants_assignments");
                sqLiteDatabase.execSQL("INSERT INTO " + "tasks_assignments_brothers"
                        + " (_id, idAssignment, idAssigned, idTask)  "
                        + "SELECT _id, idAssignment, idBrother, AttendantType FROM "
                        + "attendants_assignments_brothers");

                // The old tables are dropped only after both copies have finished, child table
                // first.
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments_brothers");
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments");
                break;

            case 97: {
                migrateTasksTables(context, sqLiteDatabase);
                break;
            }

            case 98: {
                createTasksParticipantsTable(sqLiteDatabase);
                break;
            }

            case 99: {
                addNullableInteger(sqLiteDatabase, "tasks_assignments", "Meeting");
                // Fills the Meeting column added just above, so the two calls must stay in this
                // order.
                updateTasksAssignmentMeetings(sqLiteDatabase);
                break;
            }

            case 100:
                // Only idAssignment, idTask and idAssigned are carried over, so the new idGroup
                // starts null in every row. Deleting a service group clears idGroup and keeps the
                // row.
                rebuildTableWithColumns(sqLiteDatabase, "tasks_assignments_brothers",
                        "idAssignment" + ", " + "idTask"  + ", idAssigned",

                        "(_id integer primary key autoincrement, "
                                + "idAssignment" + " integer, "
                                + "idTask" + " integer,"
                                + "idAssigned integer, "
                                + "idGroup" + " integer, "
                                + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                                + "tasks_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                                + "idTask" + ") REFERENCES " + "tasks_congregation"
                                + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                                + "idAssigned" + ") REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY("
                                + "idGroup" + ") REFERENCES service_groups(_id) ON DELETE SET NULL) ");


                break;

            case 101: {
                ExportPreference.DeleteCurrentS140Excel(context);
                break;
            }

            case 102: {
                addNullableInteger(sqLiteDatabase, "arrangements", "Transport");
                addNullableInteger(sqLiteDatabase, "arrangements", "Pioneer");
                addNullableInteger(sqLiteDatabase, "arrangements", "Elder");
                addNullableInteger(sqLiteDatabase, "arrangements", "Servant");
                addNullableInteger(sqLiteDatabase, "arrangements", "BaptizedBrother");
                break;
            }

            case 103: {
                updateTalkNotes(sqLiteDatabase, "103", "S-147 2025/01", true);
                updateTalkNotes(sqLiteDatabase, "132", "S-147 2025/01", true);
                break;
            }
        }
    }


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
                if (StringUtils.isEmpty(detail = cursor.getString(detailColumn)) && PersonUtils.hasAssistant(type)) {
                    detail = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
                }
                if (cursor.getInt(firstFlagColumn) == 1 || cursor.getInt(secondFlagColumn) == 1) {
                    code = 1;
                }
            }
            if (fullLabel) {
                label = PersonUtils.getAssignmentText(context, cursor, typeColumn, null, "");
            } else {
                label = PersonUtils.getAssignmentName(context, cursor.getInt(typeColumn), null);
            }
        }

        boolean isDetailEmpty() {
            return StringUtils.isEmpty(detail);
        }
    }

    public ContentValues buildMeetingValues(DateUtils.CivilDate civilDate, int meetingNumber, String notes) {
        ContentValues contentValues = new ContentValues();
        civilDate.putValues(contentValues);
        contentValues.put("Meeting", Integer.valueOf(meetingNumber));
        DateUtils.startOfWeek(civilDate).putValuesWithSuffix(contentValues, "Week");
        contentValues.put("Notes", trimOrNull(notes));
        return contentValues;
    }

    public boolean deleteCongregationTask(long id) {
        return deleteById("tasks_congregation", id);
    }

    public Cursor getSpeakerAssignments(CommonHelper.GroupItem dayNames, DateUtils.CivilDate civilDate, int number, boolean useHall, boolean showManageSymposium, boolean hall2, boolean fullTiming, boolean excludeTimed) {
        return loadMeetingEntries((int) dayNames.id, civilDate, number, useHall, showManageSymposium, hall2, fullTiming, excludeTimed);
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
        select.addFrom(null, studentNameSql(context), "FullName");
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
            selectedGroup.append(" Then '").append(escapedResString(2131755463)).append("' ");
            selectedGroup.append(" When ").append(3);
            selectedGroup.append(" Then '").append(escapedResString(2131755559)).append("' ");
            selectedGroup.append(" Else Case When ").append("SexMF").append("=0 then '").append(escapedResString(2131755606));
            selectedGroup.append("' Else '").append(escapedResString(2131755605));
            selectedGroup.append("' End End AS ").append("GroupDesc");
        } else {
            selectedGroup.append(", Case ").append("Status");
            selectedGroup.append(" When ").append(4);
            selectedGroup.append(" Then '").append(escapedResString(2131755462)).append("' ");
            selectedGroup.append(" When ").append(3);
            selectedGroup.append(" Then '").append(escapedResString(2131755556)).append("' ");
            selectedGroup.append(" Else '").append(escapedResString(2131755446));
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
            args = doubleArray(args);
            orderPrefix = "Status".concat(" Desc, ").concat("SexMF").concat(" Desc, ").concat("GroupSort").concat(", ");
        }
        concatString.append(" ORDER BY ").append(orderPrefix).append(orderBy);
        return rawQuery(concatString.toString(), args);
    }

    public boolean updatePublisherSchedule(long id, ContentValues con) {
        return updateRow("publishers_schedules", con, id);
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
        deleteWhereList("service_assignments_publishers", where.toString(), args);
    }

    public Cursor getAssignmentCursor(int weekNum, DateUtils.CivilDate date, int currentFlag, boolean sortFlag, boolean loadRows, boolean withWeekHeaders) {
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
            sb2.append(", ").append(BaseDatabase.fullNameExpr(context, "assistant")).append(" AS ").append("AssistantName");
            sb2.append(", ").append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite");
            sb2.append(", ").append("specialweeks").append(".").append("WeekType");
            sb2.append(", 0 AS ").append("GroupSort");
            sb2.append(builder);
            sb2.append(" FROM ").append("assignments");
            sb2.append(BaseDatabase.leftJoinSimple("assignments", "students", "idStudent", "_id"));
            sb2.append(BaseDatabase.leftJoin("assignments", "students", "assistant", "idAssistant", "_id"));
            sb2.append(BaseDatabase.leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")));
            sb2.append(" WHERE ").append(where);
            sb2.append(" ORDER BY ").append(order);
            return queryWeekAssignments(date, currentFlag, sb2.toString(), args);
        }
        StringBuilder builder2 = new StringBuilder();
        builder2.append(" SELECT ").append(assignmentProjection());
        builder2.append(", ").append(getDefaultStudentName()).append(" AS ").append("StudentName");
        builder2.append(", ").append("students").append(".").append("Favorite").append(" AS ").append("StudentFavorite");
        builder2.append(", ").append(BaseDatabase.fullNameExpr(context, "assistant")).append(" AS ").append("AssistantName");
        builder2.append(", ").append("assistant").append(".").append("Favorite").append(" AS ").append("AssistantFavorite");
        builder2.append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType");
        builder2.append(", 1 AS ").append("GroupSort");
        builder2.append(builder);
        builder2.append(" FROM ").append("assignments");
        builder2.append(BaseDatabase.leftJoinSimple("assignments", "students", "idStudent", "_id"));
        builder2.append(BaseDatabase.leftJoin("assignments", "students", "assistant", "idAssistant", "_id"));
        builder2.append(BaseDatabase.leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")));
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
            builder2.append(BaseDatabase.leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")));
            builder2.append(" WHERE ").append(where);
            duplicateList(args);
        }
        builder2.append(" ORDER BY ").append(order);
        return rawQueryList(builder2.toString(), args);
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
        return queryStudentRowsFull("FullName", search == null ? null : search.toString(), -2L, optionId, false, providerArgs, false, false);
    }

    public boolean updateServiceAssignment(long id, ContentValues con) {
        return updateRow("service_assignments", con, id);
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
        return readLongWhere("family", "_id", where.toString(), args) != 0;
    }

    public boolean deleteInvitation(long id) {
        return deleteById("invitations", id);
    }

    public Cursor getAssignments(CommonHelper.GroupItem groupItem, DateUtils.CivilDate date, int currentFlag, boolean sortFlag, boolean loadRows, boolean withWeekHeaders) {
        return getAssignmentCursor((int) groupItem.id, date, currentFlag, sortFlag, loadRows, withWeekHeaders);
    }

    public Cursor getPublicTalksByIds(String orderBy, String numbers, int optionId) {
        ArrayList whereArgs = new ArrayList();
        return publicTalkQuery(orderBy, "publictalks._id IN (" + numbers + ")", whereArgs, optionId, 0L);
    }

    public boolean updateServiceAssignmentSlots(DateUtils.CivilDate date, int currentFlag, ContentValues con) {
        return updateWhereArgs("service_assignments", con, trimWhere(periodClauseFor("service_assignments", date, currentFlag)), periodFieldsFor(date, currentFlag));
    }

    public boolean deleteLocation(long id) {
        return deleteById("locations", id);
    }

    public Cursor getPublicTalkAssignments(DateUtils.CivilDate date, int currentFlag, boolean sortFlag, boolean withHeaders) {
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
        query.append(BaseDatabase.leftJoin("publictalks_assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")));
        where.append(periodClauseWithSuffix("publictalks_assignments", "", date, currentFlag));
        addAllArray(whereArgs, periodFieldsFor(date, currentFlag));
        query.append(BaseDatabase.innerJoinSimple("publictalks_assignments", "students", "idStudent", "_id"));
        query.append(BaseDatabase.leftJoinSimple("publictalks_assignments", "congregation", "idCongregation", "_id"));
        query.append(BaseDatabase.leftJoinSimple("publictalks_assignments", "publictalks", "idTalk", "_id"));
        where.append(" AND (Not ").append("publictalks_assignments").append(".").append("idCongregation");
        where.append(" Is Null Or ").append("students").append(".").append("idCongregation").append(" Is Null) ");
        query.append(" WHERE ").append(stripLeadingAnd(where));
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
            List<String> deleteArgs = copyList(args);
            deleteArgs.add(String.valueOf(1));
            deleteWhereList("family", deleteWhere.toString(), deleteArgs);
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("operation", 2);
            updateWhereList("family", contentValues2, where.toString(), args);
            return true;
        }
        return deleteWhereList("family", where.toString(), args);
    }

    public boolean updateAssignmentPublishers(DateUtils.CivilDate date, int currentFlag, ContentValues con) {
        return updateWhereArgs("service_assignments_publishers", con, "idAssignment IN (Select _id From service_assignments Where " + trimWhere(periodClauseFor("service_assignments", date, currentFlag)) + ")", periodFieldsFor(date, currentFlag));
    }

    public boolean talkNumbersExist(String numbers) {
        try {
            Cursor cursor = database.query(false, "publictalks", new String[]{"_id"}, "Number".concat(" IN (").concat(numbers).concat(")"), null, null, null, null, "0");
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

    public Cursor getPublisherAssignments(long publisherId, DateUtils.CivilDate date, int currentFlag) {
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
        query.append(BaseDatabase.innerJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
        query.append(BaseDatabase.leftJoinSimple("service_assignments", "locations", "idLocation", "_id"));
        if (currentFlag == -10) {
            query.append(BaseDatabase.leftJoin("service_assignments", "specialweeks", null, "Year", yearWeek, "Month", monthWeek, "Day", "Day".concat("Week")));
        }
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ").append("idPublisher").append("=?");
        where.append(periodClauseFor("service_assignments", date, currentFlag));
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(publisherId));
        addAllArray(args, periodFieldsFor(date, currentFlag));
        query.append(where);
        return rawQueryList(query.toString(), args);
    }

    public Cursor queryStudentRowsByRef(String orderBy, String groupName, CommonHelper.GroupItem groupItem, int groupValues, boolean activeOnly) {
        return publicTalkQuery(orderBy, buildPublicTalksWhere(groupItem, groupName, activeOnly), buildOptionalList(groupItem, groupName, activeOnly), groupValues, 0L);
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

    public Cursor queryMeetingSchedule(int dayNameId, DateUtils.CivilDate date, int currentFlag, boolean useHall, boolean showManageSymposium, boolean hall2, boolean fullTiming, boolean excludeTimed) {
        return getServiceAssignments(dayNameId, new DateUtils.PeriodSpec(date, currentFlag), useHall, showManageSymposium, hall2, fullTiming, excludeTimed);
    }

    public Cursor queryStudentRowsWithOptions(String orderBy, String groupName, CommonHelper.GroupItem groupItem, int groupValues, boolean activeOnly, Bundle providerArgs, boolean extraRows, boolean withHeaders) {
        long groupId = groupItem != null ? groupItem.id : -2L;
        int option = groupValues == -2000 ? providerArgs.getInt("Option") : groupValues;
        ActionUtils.ProfileFlags mode = new ActionUtils.ProfileFlags(this.context);
        StringBuilder selection = buildStudentWhere(groupName, groupItem, groupValues, providerArgs, option, mode);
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
        SelectBuilder selectBuilder = assignmentQuery(true);
        selectBuilder.addRaw("1", "GroupSort");
        selectBuilder.addFrom("service_groups", "_id", "GroupListIds");
        selectBuilder.addFrom("service_groups", "Name", "GroupListNames");
        selectBuilder.addFrom("service_assignments_publishers", "_id", "PublicWitnessing");
        selectBuilder.addFrom("service_assignments_publishers", "HourStart", "HourStartPW");
        selectBuilder.addFrom("service_assignments_publishers", "HourEnd", "HourEndPW");
        selectBuilder.addFrom("publishers", "_id", "idPublisher");
        selectBuilder.addRaw(fullNameExpr(this.context, "publishers"), "PublisherName");
        selectBuilder.addFrom("publishers", "Favorite", "PublisherFavorite");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ");
        sqlBuilder.append(selectBuilder);
        sqlBuilder.append(" FROM ");
        sqlBuilder.append("service_assignments");
        sqlBuilder.append(leftJoinSimple("service_assignments", "locations", "idLocation", "_id"));
        sqlBuilder.append(leftJoinSimple("service_assignments", "students", "idConductor", "_id"));
        sqlBuilder.append(leftJoinSimple("service_assignments", "service_assignments_groups", "_id", "idAssignment"));
        sqlBuilder.append(leftJoinSimple("service_assignments_groups", "service_groups", "idGroup", "_id"));
        sqlBuilder.append(leftJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"));
        sqlBuilder.append(leftJoin("service_assignments_publishers", "students", "publishers", "idPublisher", "_id"));
        // The period condition comes first, so its arguments must be added before the group id
        // below.
        sb.append(periodClause("service_assignments", periodSpec));
        addAllArray(arrayList, periodFields(periodSpec));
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
        sqlBuilder.append(nonEmptyWhere(sb));
        OrderBuilder order = new OrderBuilder("service_assignments", sortAscending);
        order.addEmptyDefault();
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
            sqlBuilder.append(",").append(dateOrderBy("specialweeks", "", sortAscending));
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
        selectBuilder.addDatePartsFrom(talks, "");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ");
        sqlBuilder.append(selectBuilder);
        sqlBuilder.append(" FROM ");
        sqlBuilder.append(talks);
        // The inner join drops assignments whose talk row does not exist.
        sqlBuilder.append(innerJoinSimple(talks, "publictalks", "idTalk", "_id"));
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append(sb);
        // Rows sort ascending by talk number first, then by date.
        OrderBuilder order = new OrderBuilder(talks, true);
        order.addTerm("publictalks", "Number");
        order.addEmptyDefault();
        sqlBuilder.append(" ORDER BY ").append(order.toString());
        return queryWithArgs(sqlBuilder.toString(), arrayList);
    }


    /**
     * ids is a comma-separated list of student ids placed directly into the SQL text.
     */
    public Cursor getStudentsByIds(String ids, String extra) {
        SelectBuilder builder = new SelectBuilder();
        // extra is passed both before and after the default name expression.
        builder.addRaw(getDefaultStudentName(), extra);
        return queryTable("students", builder.toColumnArray(), "students._id IN (" + ids + ")", null, null, null, null);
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
        updateWhereArgs("family", values, "operation = ?  AND ((idFamily = ? AND idStudent IN (" + idFamily + "))  OR (idStudent = ? AND idFamily IN (" + idFamily + ")))", operation ? String.valueOf(2) : String.valueOf(1), String.valueOf(idStudent), String.valueOf(idStudent));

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
        execSql(sqlBuilder.toString(), new String[]{String.valueOf(idStudent), String.valueOf(idStudent)});

    }


    /**
     * Talks and shortcuts are touched only when the update changed a row; on false, nothing else
     * is done.
     */
    public boolean updateStudent(long studentId, ContentValues values) {
        if (updateRow("students", values, studentId)) {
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
        selectBuilder.addFrom("publictalks_assignments", "_id", "_id");
        selectBuilder.addColumn("Number");
        selectBuilder.addColumn("Title");
        selectBuilder.addDatePartsFrom("publictalks_assignments", "");
        selectBuilder.addFrom("publictalks_assignments", "Confirmed", "Confirmed");
        selectBuilder.addFrom("publictalks_assignments", "Prayer", "Prayer");
        selectBuilder.addFrom("publictalks_subjects", "Name", "Subject");
        selectBuilder.addFrom("congregation", "_id", "idCongregation");
        selectBuilder.addFrom("congregation", "Name", "Congregation");
        selectBuilder.addFrom("publictalks_assignments", "Notes", "Notes");

        StringBuilder query = new StringBuilder();
        // All joins are left joins, so an assignment without a talk, subject or congregation still
        // appears with null columns.
        query.append(" SELECT ").append(selectBuilder)
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoinSimple("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(leftJoinSimple("publictalks", "publictalks_subjects", "idGroup", "_id"))
                .append(leftJoinSimple("publictalks_assignments", "congregation", "idCongregation", "_id"))
                .append(" WHERE ");
        query.append(whereClause);

        // The long is cast to int before matching, so only exact values 1 and 2 add a condition.
        switch ((int) timeFilter) {
            case 1:
                query.append(" AND ").append(dateAfterOrEqual("publictalks_assignments"));
                addAllArray(bindArgs, nameFields(DateUtils.today()));
                break;
            case 2:
                query.append(" AND ").append(dateBefore("publictalks_assignments"));
                addAllArray(bindArgs, nameFields(DateUtils.today()));
                break;
        }

        query.append(" ORDER BY ").append(orderDescriptor);
        return queryWithArgs(query.toString(), bindArgs);
    }



    public Cursor searchStudents(String orderDescriptor, Bundle extras) {
        return queryStudentsFull("FullName", orderDescriptor, -2, -220, false, extras, false, false);
    }


    /**
     * favorite must not be null, because the comparison below unboxes it after the update has
     * already run. Any value other than 1 counts as removal and drops the student's shortcut.
     */
    public boolean setStudentFavorite(long studentId, Integer favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", favorite);
        if (updateRow("students", values, studentId)) {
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
                .append("service_assignments").append(".").append("Year").append(",")
                .append("service_assignments").append(".").append("Month").append(",")
                .append("service_assignments").append(".").append("Day").append(",")
                .append("HourStart").append(",")
                .append("locations").append(".")
                .append("Name").append(" AS ")
                .append("LocationName")
                .append(" FROM ").append("service_assignments")
                .append(leftJoinSimple("service_assignments", "locations", "idLocation", "_id"));

        // The special weeks join is added only for kind -10.
        if (kind == -10) {
            String yearPrefix = "Year".concat("Week");
            String monthPrefix = "Month".concat("Week");
            String dayPrefix = "Day".concat("Week");
            query.append(leftJoin("service_assignments", "specialweeks", null,
                    "Year", yearPrefix, "Month", monthPrefix, "Day", dayPrefix));
        }

        query.append(" WHERE ")
                .append("idConductor").append("=?")
                .append(periodClauseFor("service_assignments", date, kind));

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(conductorId));
        addAllArray(args, periodFieldsFor(date, kind));
        return rawQueryList(query.toString(), args);
    }



    public Cursor getPublicTalkSubjects() {
        return queryGroupItemsDefault("publictalks_subjects", 2131755166, 2131755801);
    }

    /**
     * -1 is the fallback value handed to the lookup.
     */
    public int getStudentSex(long studentId) {
        return readIntWhereId("students", "SexMF", studentId, -1);
    }


    public boolean updatePublicTalkAssignment(long talkId, ContentValues values) {
        return updateRow("publictalks_assignments", values, talkId);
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
                dateClause.append(" AND ").append(dateAfterOrEqual("assignments"));
                dateRange = nameFields(DateUtils.today());
                break;
            case 2:
                dateClause.append(" AND ").append(dateBefore("assignments"));
                dateRange = nameFields(DateUtils.today());
                break;
        }

        SelectBuilder selectBuilder = new SelectBuilder("assignments");
        selectBuilder.addColumn("_id");
        selectBuilder.addDateParts("Week");
        selectBuilder.addYearMonthDay();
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
                .append(", ").append(fullNameExpr(context, "assistant")).append(" AS ").append("AssistantName")
                .append(", ").append("specialweeks").append(".").append("WeekType").append(" AS ").append("WeekType")
                .append(", Null AS ").append("AssignmentAssistant")
                .append(", ").append("assignments").append(".").append("Notes").append(" AS ").append("Notes")
                .append(", Null AS ").append("AssignmentNotes")
                .append(" FROM ").append("assignments")
                .append(leftJoin("assignments", "students", "assistant", "idAssistant", "_id"))
                .append(leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")))
                .append(" WHERE ").append("assignments").append(".").append("idStudent").append("=?");

        // Bind order is: student id, date arguments, then the same again for the second half. For
        // example, an upcoming filter with assistants gives id, today's date, id, today's date.
        bindArgs.add(String.valueOf(studentId));

        if (dateRange != null) {
            query.append(dateClause);
            addAllArray(bindArgs, dateRange);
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
                    .append(leftJoinSimple("assignments", "students", "idStudent", "_id"))
                    .append(leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, "Day".concat("Week"), "Day".concat("Week")))
                    .append(" WHERE ").append("assignments").append(".").append("idAssistant").append("=?");

            bindArgs.add(String.valueOf(studentId));

            if (dateRange != null) {
                query.append(dateClause);
                addAllArray(bindArgs, dateRange);
            }
        }

        // The ORDER BY applies to the combined result, so orderDescriptor must refer to its
        // columns.
        query.append(" ORDER BY ").append(orderDescriptor);
        return rawQueryList(query.toString(), bindArgs);
    }


    public Cursor getPublicTalkSubjectList() {
        return queryGroupItemsWithNone("publictalks_subjects", 2131755166, 2131755802, 2131755801);
    }


    public Cursor getStudentAssignments2(long studentId) {
        return queryStudentSchedule(getStudentName(context), "", -2, 0, false, studentId, true, false);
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
                putTextOrNull(values, "HourStart", hour.hourStart);
                putTextOrNull(values, "HourEnd", hour.hourEnd);
                insertInto("publishers_schedules_hours", values);
            }
        }
    }


    /**
     * Updates every talk assignment matching the date and slot type, not a single row by id.
     */
    public boolean updateAssignment(DateUtils.CivilDate date, int slotType, ContentValues values) {
        return updateWhereArgs("publictalks_assignments", values,
                trimWhere(periodClauseFor("publictalks_assignments", date, slotType)),
                periodFieldsFor(date, slotType));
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
                .append(leftJoinSimple("assignments", "students", "idAssistant", "_id"));

        // Both halves add the special weeks join under the same condition, so each half has the
        // same tables.
        if (slotType == -10) {
            String yearWeek = "Year".concat("Week");
            String monthWeek = "Month".concat("Week");
            String dayWeek = "Day".concat("Week");
            firstQuery.append(leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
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
                .append(leftJoinSimple("assignments", "students", "idStudent", "_id"));

        if (slotType == -10) {
            String yearWeek = "Year".concat("Week");
            String monthWeek = "Month".concat("Week");
            String dayWeek = "Day".concat("Week");
            secondQuery.append(leftJoin("assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
        }

        secondQuery.append(" WHERE ").append("idAssistant").append("=?")
                .append(buildHallWhere(-5, date, slotType));

        // The second half of the union needs the same arguments again
        duplicateList(args);

        firstQuery.append(secondQuery);
        return rawQueryList(firstQuery.toString(), args);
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
        selectBuilder.addFrom("locations", "Name", "LocationName");
        selectBuilder.addYearMonthDay();
        selectBuilder.addColumn("HourStart");

        selectBuilder.addFrom("service_assignments_publishers", "_id", "PublicWitnessing");
        selectBuilder.addFrom("service_assignments_publishers", "HourStart", "HourStartPW");
        selectBuilder.addFrom("service_assignments_publishers", "HourEnd", "HourEndPW");

        selectBuilder.addRaw(fullNameExpr(this.context, "publishers"), "PublisherName");
        selectBuilder.addColumn("Notes");

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" SELECT ").append(selectBuilder)
                .append(" FROM ").append("service_assignments")
                .append(leftJoinSimple("service_assignments", "locations", "idLocation", "_id"))
                .append(leftJoinSimple("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
                .append(leftJoin("service_assignments_publishers", "students", "publishers", "idPublisher", "_id"));

        where.append(periodClause("service_assignments", periodSpec));
        // The period arguments are added before the group id to match placeholder order.
        addAllArray(args, periodFields(periodSpec));
        where.append(" AND ").append("locations").append(".").append("idGroup").append("=?");
        args.add(String.valueOf(2));

        sqlBuilder.append(" WHERE ").append(nonEmptyWhere(where));

        OrderBuilder orderBuilder = new OrderBuilder("service_assignments", sortAscending);
        orderBuilder.addEmptyDefault();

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

            putTextOrNull(cv, "HourStart", time.hourStart);
            putTextOrNull(cv, "HourEnd", time.hourEnd);

            insertInto("publishers_schedules_hours", cv);
        }
    }

    /**
     * Assignment changes happen only when the special week row was updated. A restricted week
     * removes its linked assignments; otherwise the linked assignment is updated or inserted with
     * idSpecialEvent. The caller's cv is changed by that put.
     */
    public boolean saveSpecialWeek(long id, ContentValues cv)
    {
        if (updateRow("specialweeks", cv, id)){
            boolean isUnavailable = isRestrictedWeek(cv);
            if (!isUnavailable) {
                // add assignment
                if (!updateAssignmentWeek(cv, id)) {
                    cv.put("idSpecialEvent", id);
                    insertInto("assignments", cv);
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
        return insertInto("absences", cv);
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
                .append(",").append(fullNameExpr(context, "Symposium")).append(" AS ").append("SymposiumName")
                .append(" FROM ").append("publictalks_assignments")
                .append(leftJoinSimple("publictalks_assignments", "publictalks", "idTalk", "_id"))
                .append(leftJoinSimple("publictalks_assignments", "students", "idStudent", "_id"))
                .append(leftJoinSimple("students", "congregation", "idCongregation", "_id"))
                .append(leftJoin("publictalks_assignments", "students", "Symposium", "idSymposium", "_id"));

        if (hall == -10){
            sb.append(leftJoin("publictalks_assignments", "specialweeks", null, yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
        }

        // talkId is bound first, then the group arguments, matching the order of the placeholders
        // in this clause.
        sb.append(" WHERE ").append(fldTalkID).append("=?").append(buildPublicTalkClause(date, hall));

        List<String> params = new ArrayList<>();
        params.add(String.valueOf(talkId));
        params.addAll(buildTalkDateArgs(date, hall));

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
                .append(innerJoinSimple("service_assignments_publishers", "students", "idPublisher", "_id"))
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
        addAllArray(query_params, buildStudentArgs(fieldValue, group, fieldType, null));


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
            duplicateList(query_params);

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
        putIntOrNull(values, "living1Time", weekData.living1Time);
        putIntOrNull(values, "living2Time", weekData.living2Time);
        putIntOrNull(values, "living3Time", weekData.living3Time);
        putIntOrNull(values, "SongS", weekData.songFirst);
        putIntOrNull(values, "SongM", weekData.songMiddle);
        putIntOrNull(values, "SongE", weekData.songLast);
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

        where.append(dateEquals("midweek_assignments", "Week"));

        List<String> args = new ArrayList<>();

        // The week-start values fill the placeholders of dateClause in order; if no row is
        // updated, a new row is added.
        addAllArray(args, nameFieldsShort(weekStart));

        boolean exists = updateWhereList("midweek_assignments", values, where.toString(), args);

        if (!exists) {
            addMidweekAssignment(values);
        }
    }

    public boolean saveStudent(long studentId, ContentValues cv)
    {
        // Family data and shortcuts are refreshed only after a successful update.
        if (updateRow("students", cv, studentId)) {
            seedFamilyOperations();
            updateShortcuts();
            return true;
        }
        return false;
    }

    public long insertArrangement(ContentValues cv) {
        return insertInto("arrangements", cv);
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
        sb.addFrom(null, getDefaultStudentName(), "Name");

        String sql = " SELECT " + sb + " FROM students WHERE _id IN (" + studentIdsString + ") ORDER BY Name";

        Cursor result = rawQueryNoArgs(sql);

        return result;
    }

    public long countCongregationStudents(long logicId)
    {
        return countWhere("students", "idCongregation", logicId);
    }

    public void saveAssignment(@NonNull DateUtils.CivilDate date,
                               @NonNull MeetingPartFragment.AssignmentEntry assignment,
                               int hall)
    {
        DateUtils.CivilDate week = DateUtils.startOfWeek(date);

        StringBuilder whereClause = new StringBuilder();

        whereClause.append(dateEquals("assignments", "Week"))
                .append(" AND ").append("Hall").append("=? ")
                .append(" AND ").append("Assignment").append("=? ")
                .append(" AND ").append("Video").append("=? ");

        List<String> args = new ArrayList<>();

        addAllArray(args, nameFieldsShort(week));

        args.add(String.valueOf(hall));
        args.add(String.valueOf(assignment.typeId));
        args.add(CommonHelper.booleanToString(assignment.optional));

        // Row key: week start, hall, assignment type and video flag. Non-video rows also match on
        // Number when it is non-zero, otherwise on StudyPoint from 2019 on, with 0 matching a null
        // StudyPoint.
        if (!assignment.optional) {
            if (assignment.number != 0) {
                whereClause.append(" AND ").append("Number").append("=? ");
                args.add(String.valueOf(assignment.number));
            } else if (week.year >= 2019) {
                if (assignment.count == 0) {
                    whereClause.append(" AND ").append("StudyPoint").append(" Is Null ");
                } else {
                    whereClause.append(" AND ").append("StudyPoint").append("=? ");
                    args.add(String.valueOf(assignment.count));
                }
            }
        }

        ContentValues values = new ContentValues();
        date.putValues(values);
        week.putValuesWithSuffix(values, "Week");
        putIntOrNull(values, "Time", assignment.minutes);
        putIntOrNull(values, "Number", assignment.number);
        putIntOrNull(values, "StudyPoint", assignment.count);
        values.put("StudyPointTxt", trimOrNull(assignment.note));
        values.put("Assignment", assignment.typeId);
        values.put("OtherTxt", trimOrNull(assignment.customTitle));
        values.put("Video", assignment.optional);
        values.put("Hall", hall);

        // Updates the row matched by the key; an insert follows only when no row was updated.
        boolean t = updateWhereList("assignments", values, whereClause.toString(), args);
        if (!t) {
            insertInto("assignments", values);
        }
    }

    public boolean setStudentFavorite2(long studentId, Integer favorite) {
        ContentValues cv = new ContentValues();
        cv.put("Favorite", favorite);

        boolean result = updateRow("students", cv, studentId);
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
        return insertInto("tasks_congregation", cv);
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
        return rawQueryFirst(buildPublisherSchedulesQuery(null, true, whereClause).toString(), new String[]{String.valueOf(pubId)});
    }

    public Cursor getStudentsSortedByName(String fields)
    {
        SelectBuilder computedColumns = new SelectBuilder();
        computedColumns.addColumn("_id");
        computedColumns.addFrom(null, getDefaultStudentName(), "FullName"); // computed columns
        computedColumns.addColumn("Favorite");

        return queryTable("students", computedColumns.toColumnArray(),
                "students._id IN (" + fields + ")", null, null, null, "FullName");
    }

    public Long findPublicTalkId(int talkNumber)
    {
        return readLongWhere("publictalks", "_id", "Number".concat("=?"), new String[]{String.valueOf(talkNumber)});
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

        count = countWithList(sb.toString(), args);

        return count;
    }

    public void updateServiceAssignment(long id, ServiceAssignmentDetailSave.AssignmentData assignmentData, boolean multiple)
    {
        if (multiple) {
            insertAssignmentGroups(id, assignmentData.groups.hasSelection(), assignmentData.groups.ids);
        }
    }

    public boolean updateStudentsField(String field, int value, String fields) {
        ContentValues cv = new ContentValues();
        cv.put(field, value);

        // field is used as a column name and fields as a comma-separated id list.
        return updateWhereArgs("students", cv, "_id".concat(" IN (").concat(fields).concat(")"));
    }

    public boolean deleteStudent(long studentId)
    {
        boolean result = deleteById("students", studentId);
        if (result)
            removeShortcut(studentId);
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

        SelectBuilder sbMain = buildPublicTalksQuery();

        if (arg.type == -10) {
            sbMain.addFrom("specialweeks", "Notes", "Notes".concat("Special"));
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
                .append(fullNameExpr(context, "symposium")).append(" AS ").append("SymposiumName")
                .append(", ")
                .append("symposium").append(".").append("Favorite").append(" AS ").append("SymposiumFavorite")
                .append(", ")
                .append(fullNameExpr(context, "chairman")).append(" AS ").append("ChairmanName")
                .append(", ")
                .append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanFavorite")
                .append(", ")
                .append(fullNameExpr(context, "reader")).append(" AS ").append("ReaderName")
                .append(", ")
                .append("reader").append(".").append("Favorite").append(" AS ").append("ReaderFavorite")
                .append(", ")
                .append(fullNameExpr(context, "prayer_C")).append(" AS ").append("PrayerName_C")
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
        // The invitation dates of the row's week, as queryPublicTalkAssignments counts them.
        sb.append(", (Select Count(invitations_dates._id) From invitations_dates Where YearWeek=publictalks_assignments.YearWeek")
                .append(" And MonthWeek=publictalks_assignments.MonthWeek And DayWeek=publictalks_assignments.DayWeek) AS Invitations");

        if (arg.type != -10) {
            sb.append(" FROM ").append("publictalks_assignments")
                    .append(leftJoin("publictalks_assignments", "specialweeks", null,
                            yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));
            // showCodeField chooses whether the period is matched on the week columns (suffix
            // "Week") or on the plain date columns.
            whereClause.append(buildPeriodClause("publictalks_assignments", !showCodeField ? "" : "Week", arg));
            addAllArray(args, periodFields(arg));
        } else {
            // special weeks: the talks are read from the special weeks table
            sb.append(" FROM ").append("specialweeks")
                    .append(leftJoin("specialweeks", "publictalks_assignments", null,
                            yearWeek, yearWeek, monthWeek, monthWeek, dayWeek, dayWeek));

            whereClause.append(" AND ").append("specialweeks").append(".").append("WeekType").append("=?");
            args.add(String.valueOf(1));
        }

        // The aliases chairman, symposium, reader and prayer_C must match the names used in the
        // column list above.
        sb
                .append(leftJoinSimple("publictalks_assignments", "students", "idStudent", "_id"))

                .append(leftJoin("publictalks_assignments", "students", "chairman", "idChairman", "_id"))
                .append(leftJoin("publictalks_assignments", "students", "symposium", "idSymposium", "_id"))
                .append(leftJoin("publictalks_assignments", "students", "reader", "idReader", "_id"))
                .append(leftJoin("publictalks_assignments", "students", "prayer_C", "idPrayerC", "_id"))
                .append(leftJoinSimple("students", "congregation", "idCongregation", "_id"))
                .append(leftJoinSimple("publictalks_assignments", "publictalks", "idTalk", "_id"));

        sb.append(" WHERE ").append(stripLeadingAnd(whereClause))
                .append(" ORDER BY ")
                .append(publicTalksAssignmentsSelection(forSchedule));

        if (arg.type != -10) {
            return loadCards(arg, forSchedule, sb.toString(), args, allContent, showCodeField);
        }
        // The special-weeks date order is appended after the regular ORDER BY terms, so it only
        // breaks ties.
        return loadSchedule(sb.append(",").append(dateOrderBy("specialweeks", "", forSchedule)).toString(), args, allContent);
    }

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
        return database.query("publishers_schedules_hours", s.toColumnArray(), "idSchedule".concat("=?"), new String[]{String.valueOf(schedId)}, null, null,
                "Case When ".concat(DAY_OF_WEEK).concat("=0 Then 7 Else ").concat(DAY_OF_WEEK).concat(" End ")
                        .concat(",").concat(HOUR_START).concat(",").concat(HOUR_END));
    }

    public Cursor getStudentsByFilter(String name) {
        // -2 is the same id the "all" entry uses in getPickerItems.
        GroupItem item1 = new GroupItem(-2L);
        StringBuilder w = buildAssignmentFilter(name, item1, 0, null);

        String[] args = buildStudentArgs(name, item1, 0, null);

        String _ID = "_id";
        String FULL_NAME = "FullName";

        SelectBuilder s = new SelectBuilder("students");
        s.addColumn(_ID);
        s.addFrom(null, studentNameSql(context), FULL_NAME);
        s.addColumn("IdContact");
        s.addColumn("thumbnailUri");

        s.addRawBuilder(groupDescCase(), "GroupDesc");

        return database.query("students", s.toColumnArray(), w.toString(), args, null, null, FULL_NAME);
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
        return updateRow("assignments", v, id);
    }

    @Override
    public void setModified(boolean p1) {
        GeneralPreference.scheduleNotificationReminder(context);
    }

    public long addInvitation(ContentValues invitation, List dates, String subjects) {
        long id = insertInto("invitations", invitation);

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
        return deleteById("publictalks_assignments", id);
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
        sb.addFrom("tasks_congregation", "Name", TASK);

        String SG_BR_DESC = "IfNull(".concat("service_groups").concat(".").concat("Name").concat(", ")
                .concat(fullNameExpr(context, "students")).concat(")");
        sb.addRaw(SG_BR_DESC, ASSIGNED_NAME);
        sb.addFrom("service_groups", "Name", GROUP_DESC);
        sb.addColumn("Notes");

        StringBuilder subQSQL = new StringBuilder();
        subQSQL.append(" SELECT ").append(sb)
                .append(" FROM ").append("tasks_assignments")
                .append(leftJoinSimple("tasks_assignments", "tasks_assignments_brothers", _ID, "idAssignment"))

                .append(leftJoinSimple("tasks_assignments_brothers", "students", "idAssigned", _ID))
                .append(leftJoinSimple("tasks_assignments_brothers", "service_groups", "idGroup", _ID))
                .append(innerJoinSimple("tasks_assignments_brothers", "tasks_congregation", "idTask", _ID));

        w.append(periodClause("tasks_assignments", period));
        addAllArray(args, periodFields(period));

        StringBuilder q = new StringBuilder();

        q.append(subQSQL)
        .append(" WHERE ").append(nonEmptyWhere(w));

        OrderBuilder o = new OrderBuilder("tasks_assignments", sortAsc);
        o.addEmptyDefault();
        o.addTerm("tasks_congregation", NO);
        o.addTerm("tasks_assignments_brothers", _ID);

        q.append(" ORDER BY ").append(o);

        return rawQueryList(q.toString(), args);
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
        return updateWhereList("assignments", v, where.toString(), whereArgs);
    }

    @Override
    public boolean isModified() {
        return !isTableEmpty("students");
    }

    public boolean deleteSpecialWeek(long id) {
        return deleteById("specialweeks", id);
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
                 .append(dateAfterOrEqualWithSuffix("arrangements", "End"))
             .append(")")
             .append("   AND (").append("arrangements")
                 .append(".").append(yearIni).append(" Is Null Or ")
                 .append(dateBeforeOrEqualWithSuffix("arrangements", "Ini"))
             .append(")");

        addAllArray(args, nameFields(DateUtils.today()));
        addAllArray(args, nameFields(DateUtils.today()));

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

        return rawQueryList(query.toString(), args);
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
                    insertInto("service_assignments_publishers", v);
                }
            } else {
                // A slot with no publisher selection is still stored, as a single row without
                // idPublisher.
                insertInto("service_assignments_publishers", v);
            }
        }
    }

    public boolean existsPublicTalk(String name, long idSubject) {
        return setGroupFor("publictalks", name, idSubject);
    }

    @Override
    public void trimShortcuts() {
        updateShortcuts(context, database);
    }

    @Override
    public boolean updateShortcuts() {
        updateShortcuts(context, database);
        return true;
    }

    public boolean deleteStudent2(long id) {
        return deleteById("students", id);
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

        return rawQueryList(q.toString(), args);
    }

    public Cursor getConductors(long meetingId) {
        String _ID = "_id";
        String NAME = "Name";

        SelectBuilder s = new SelectBuilder("students");
        s.addColumn(_ID);
        s.addFrom(null, getDefaultStudentName(), NAME);

        StringBuilder q = new StringBuilder();

        q.append(" SELECT ")
            .append(s)
        .append(" FROM ")
            .append("students")
            .append(innerJoinSimple("students", "arrangements_conductors", _ID, "idConductor"))
         .append(" WHERE ").append("arrangements_conductors").append(".").append("idArrangement").append("=?")
         .append(" ORDER BY ").append(NAME);

        return rawQuery(q.toString(), new String[]{String.valueOf(meetingId)});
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
        return queryStringWhere("students", "thumbnailUri", "_id".concat("=?"), new String[]{CommonHelper.longToString(id)});
    }

    public boolean updateTaskAssignment(long id, ContentValues v) {
        return updateRow("tasks_assignments", v, id);
    }

    @Override
    public boolean upgradeDatabase() {
        // Shortcuts are refreshed only after a successful migration.
        if (updateThumbnails(context, database, "students")) {
            updateShortcuts(context, database);
            return true;
        }

        return false;
    }

    public boolean deleteAssignment(long id) {
        return deleteById("assignments", id);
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
        s.addFrom(null, "1", GROUP_SORT);
        s.addRaw(" Case When ".concat("service_groups").concat(".").concat("_id").concat(" In (").concat(toIdList(checkedIds)).concat(")").concat(" Then 1 Else 0 End"), CHECKED);

        // The appended "all" row has id -2 and GroupSort 0. Real groups have GroupSort 1, so the
        // "all" row always sorts first.
        q.append(" SELECT ")
        .append(s)
        .append(" FROM ").append("service_groups")
        .append(" UNION ALL SELECT ")
        .append(-2).append(", ")
        .append("'").append(escapedResString(R.string.todos)).append("',")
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

        return rawQueryNoArgs(q.toString());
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
        return readIntOrZero("specialweeks", "WeekType", dateEquals("specialweeks", "Week").toString(), nameFieldsShort(DateUtils.startOfWeek(dateDate)));
    }

    public boolean updateTaskBrothers(DateUtils.CivilDate date, int day, long taskId, ContentValues v) {
        String w = trimWhere(periodClauseFor("tasks_assignments", date, day));
        List whereArgs = new ArrayList();

        // The week and day arguments bind the subquery's clause; taskId comes last for the
        // trailing idTask placeholder.
        addAllArray(whereArgs, periodFieldsFor(date, day));
        whereArgs.add(String.valueOf(taskId));

        // Brothers rows are matched through their assignment's week and day, not by a direct key.
        return updateWhereList("tasks_assignments_brothers", v, "idAssignment IN (Select _id From tasks_assignments Where ".concat(w).concat(") AND idTask =? "), whereArgs);
    }

    public long addLocation(ContentValues c) {
        return insertInto("locations", c);
    }

    public boolean countHallAssignments(DateUtils.CivilDate date, int day) {
        String HALL = "Hall";

        StringBuilder w = new StringBuilder();
        List whereArgs = new ArrayList();

        w.append(dateEquals("assignments", "Week")).append(" AND ")
                .append("assignments").append(".").append(HALL).append("=?");

        // The date is passed to weekArgs as given, with no move to the start of its week.
        addAllArray(whereArgs, nameFieldsShort(date));
        // day is bound to the Hall column.
        whereArgs.add(String.valueOf(day));

        return countWhereList("assignments", w.toString(), whereArgs) != 0;
    }

    public Cursor getCongregation(long id) {
        return queryRowById("congregation", id);
    }

    public Cursor getServiceGroups() {
        return queryTable("service_groups", null, null, null, null, null, null);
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

        StringBuilder sb = dateEquals("midweek_assignments", "Week");
        List whereArgs = new ArrayList();

        addAllArray(whereArgs, nameFieldsShort(DateUtils.startOfWeek(date)));

        // -1 means nothing to exclude. Any other id leaves that row out, so a record being edited
        // does not count against itself.
        if (excludeId != -1L) {
            sb.append(" AND NOT ").append("midweek_assignments").append(".").append("_id").append("=?");
            whereArgs.add(String.valueOf(excludeId));

        }

        return countWhereList("midweek_assignments", sb.toString(), whereArgs) != 0L;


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

        updateRow("tasks_assignments_brothers", cLast, readLongWithList("tasks_assignments_brothers", "_id", whereClause, whereArgs));
    }

    public long addMidweekAssignment(ContentValues v) {
        return insertInto("midweek_assignments", v);
    }

    public boolean deleteTaskAssignment(long id) {
        return deleteById("tasks_assignments", id);
    }

    public Cursor getCongregationsByName(String name) {
        StringBuilder w = new StringBuilder();
        w.append(nameSearchOn("congregation", name, "Name"));

        return queryTable("congregation", new String[]{"_id",
                        "Name",
                        "Favorite",
                        "Coordinator",
                        "Contact"},
                nonEmptyWhere(w).toString(),
                null, null, null, "Name");
    }

    public Cursor getAllServiceGroups() {
        return queryTable("service_groups", null, null, null, null, null, "Name");
    }

    public Cursor queryStudentsExcluding(String coApprovedClause, String excludeClause, long groupId, int roleMask, int methodId, long excludeId) {
        GroupItem item2 = new GroupItem(groupId);
        StringBuilder w = buildStudentFilter(excludeClause, item2, roleMask);
        // The given student id is left out of the result.
        w.append(" AND ").append("students").append(".").append("_id")
                .append(" != ? ");

        List args = buildFilterArgs(excludeClause, item2, roleMask);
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
        deleteRows("tasks_assignments_brothers", where, args);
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

            String sql = buildGroupSelect("congregation", false, false, false, false, 0, 0, 0, "", "");
            StringBuilder sb = new StringBuilder(sql);

            sb.append(" WHERE ").append("Favorite").append("=? ")
                    .append(" ORDER BY ").append("idGroup").append(",").append("Name");

            String[] filterArgs = {"1"};
            c = rawQuery(sb.toString(), filterArgs);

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
        o.addEmptyDefault();

        StringBuilder s = new StringBuilder();

        // Subquery: latest task assignment of this task for each service group
        s.append("(Select ").append("tasks_assignments").append(".").append("_id")
                .append(" From ").append("tasks_assignments")
                .append(innerJoinSimple("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                .append(" Where ").append(dateEqualsDefault("tasks_assignments"))
                .append("   And ").append("tasks_assignments_brothers").append(".").append("idTask").append("=?")
                .append("   And ").append("tasks_assignments_brothers").append(".").append("idGroup").append("=").append("service_groups").append(".").append("_id")
                .append(" Order by ").append(o)
                .append(" Limit 1)");

        StringBuilder q = new StringBuilder();

        SelectBuilder s2 = new SelectBuilder("service_groups");
        s2.addColumn("_id");
        s2.addColumn("Name");
        s2.addRaw(" Case When ".concat("service_groups").concat(".").concat("_id").concat(" In (").concat(checkedIds).concat(")").concat(" Then 1 Else 0 End"), "Checked");
        s2.addRawBuilder(s, "IdLast");

        q.append(" SELECT ")
        .append("service_groups").append(".")
        .append("*").append(" ").append(",").append(" ").append("TableLast").append(".")
        .append("Year").append(" AS ").append(yearLast).append(",").append(" ").append("TableLast").append(".")
        .append("Month").append(" AS ").append("Month").append("Last").append(",").append(" ").append("TableLast").append(".")
        .append("Day").append(" AS ").append("Day").append("Last").append(", ")
        .append("ABS(").append(date.toTimestamp()).append(" - ").append(dateTimestampExpr("TableLast"))
        .append(") AS ").append("TimeLast")
        .append(" FROM ").append("(").append(" SELECT ")
        .append(s2)
        .append(" FROM ").append("service_groups");

        StringBuilder w = new StringBuilder();
        w.append(buildNameSearch(hour != null ? hour.toString() : null, "Name"));

        // The argument order must follow the placeholder order. The subquery's date clause comes
        // first, then its idTask, so searchFilter must not add placeholders of its own.
        List whereArgs = new ArrayList();
        whereArgs.addAll(Arrays.asList(BaseDatabase.nameFieldsShort(date)));
        whereArgs.add(String.valueOf(taskId));

        // This WHERE sits inside the derived table, so the name filter limits which groups get a
        // last-assignment lookup at all.
        if (w.length() > 0)
            q.append(" WHERE ").append(nonEmptyWhere(w));

        String TABLE = "TableLast";

        // The left join keeps groups whose IdLast is null; their Last columns then come back null.
        q.append(" ) AS ").append("service_groups").append(leftJoin("service_groups", "tasks_assignments", TABLE, "IdLast", "_id"));

        // Groups with no earlier assignment of this task get a null TimeLast. SQLite treats null
        // as smaller than any value, so these groups sort after all dated groups in DESC order.
        q.append(" ORDER BY ").append("TimeLast").append(" DESC,").append("Name");

        return rawQueryList(q.toString(), whereArgs);
    }

    public Cursor getTaskAssignmentsSorted(long studentId) {
        return queryById("tasks_assignments", buildTaskAssignmentColumns().toColumnArray(), studentId);
    }

    /**
     * One midweek meeting week for MeetingScheduleCursor. Hall 0 parts are student0*, the second
     * and third halls student1* and student2*.
     */
    public static class MeetingEntry {
        public long id;
        public DateUtils.CivilDate weekDate;
        public DateUtils.CivilDate date;
        public int weekType;
        public long specialEventId;
        public BaseItem chairmanLAMM, prayerOpening, treasures, gems, counselor1, counselor2;
        public BaseItem living1, living2, living3, congregationBS, readerBS, prayerClosing;
        public int halls, livings, living1Time, living2Time, living3Time, readerTime;
        public int ministry1Time, ministry2Time, ministry3Time, ministry4Time;
        public int songStart, songMiddle, songEnd;
        public String titleBibleReading, titleTreasures, titleLiving1, titleLiving2, titleLiving3;
        public String notes;
        public BaseItem student0Reader, student1Reader, student2Reader;
        public ScheduleRow student0Ministry1, student0Ministry2, student0Ministry3, student0Ministry4;
        public ScheduleRow student1Ministry1, student1Ministry2, student1Ministry3, student1Ministry4;
        public ScheduleRow student2Ministry1, student2Ministry2, student2Ministry3, student2Ministry4;

        public MeetingEntry(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this.weekDate = weekStart.copy();
            this.date = weekEnd.copy();
            this.id = sortByWeekStart;
        }

        public MeetingEntry() {
        }

        public MeetingEntry(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, Cursor cursor, boolean scanForward, int halls) {
            // The sort key is the negated toSortKey() of the week start, so an ascending sort on
            // sortKey runs in the reverse of toSortKey order.
            this(weekStart, weekEnd, -weekStart.toSortKey());
            this.halls = halls;
            // The row fields are read only when findLastMatch reports a match for this week.
            // Otherwise weekType and entryId stay 0, notes stays null and the week's own dates are
            // kept.
            if (findLastMatch(weekStart, cursor, scanForward)) {
                int weekType2 = cursor.getInt(cursor.getColumnIndex("WeekType"));
                long entryId2 = cursor.getLong(cursor.getColumnIndex("_id"));
                DateUtils.CivilDate endDate2 = new DateUtils.CivilDate(cursor);
                if (isWeekTypeAllowed(weekType2, endDate2)) {
                    // Week type 1 keeps the week end passed in. Every other accepted type takes
                    // its end date from the matched row.
                    if (weekType2 != 1) {
                        this.date = endDate2;
                    }
                    this.weekType = weekType2;
                    this.specialEventId = entryId2;
                    this.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                }
            }
        }
    }

    /**
     * One weekend meeting week (public talk) for MeetingCursor.
     */
    public static class ScheduleCard {
        public long id;
        public DateUtils.CivilDate weekDate;
        public DateUtils.CivilDate date;
        public int confirmed, prayer, weekType;
        public long specialEventId;
        public long studentId, congregationId, symposiumId, chairmanId, readerId, prayerCId, talkId;
        public String studentName, congregation, coordinator, contact, symposiumName, chairmanName, readerName, prayerNameC;
        public int studentFavorite, symposiumFavorite, chairmanFavorite, readerFavorite, prayerFavoriteC;
        public String title;
        public int number, song;
        public String notes;
        public int invitations;

        public ScheduleCard() {
        }

        public ScheduleCard(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this.weekDate = weekStart.copy();
            this.date = weekEnd.copy();
            this.id = sortByWeekStart;
        }

        public ScheduleCard(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart, long extraId2) {
            this(weekStart, weekEnd, sortByWeekStart);
            this.congregationId = extraId2;
        }

        public ScheduleCard(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, Cursor cursor, boolean scanForward) {
            // Same negated start-date sort key as MeetingEntry, so both kinds order alike.
            this(weekStart, weekEnd, -weekStart.toSortKey());
            // A cursor outside its rows leaves every row field at its default.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                // Columns 4, 5 and 6 are read by position, so the query feeding this cursor must
                // keep the end-date parts in those slots.
                DateUtils.CivilDate end = new DateUtils.CivilDate(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
                // This advances the shared cursor and never rewinds it. A caller walking weeks in
                // order continues from where the last week stopped.
                while (isEligiblePair(weekStart, end, scanForward) && cursor.moveToNext()) {
                    end = new DateUtils.CivilDate(cursor.getInt(4), cursor.getInt(5), cursor.getInt(6));
                }
                // Only an exact date match fills the row fields. A row the scan passed over is not
                // revisited for this week.
                if (weekStart.isSameDate(end)) {
                    int weekType2 = cursor.getInt(cursor.getColumnIndex("WeekType"));
                    long entryId2 = cursor.getLong(cursor.getColumnIndex("_id"));
                    DateUtils.CivilDate endDate2 = new DateUtils.CivilDate(cursor);
                    if (isWeekTypeSupported(weekType2, endDate2)) {
                        if (weekType2 != 1) {
                            this.date = endDate2;
                        }
                        this.weekType = weekType2;
                        this.specialEventId = entryId2;
                        this.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    }
                }
            }
        }

        public void loadInvitationDate(Cursor cursor, boolean scanForward) {
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                // Same scan as the constructor, but the date is read through the "Week"-named
                // columns. Only invitations is taken on a match.
                DateUtils.CivilDate end = new DateUtils.CivilDate(cursor, "Week");
                while (isEligiblePair(this.weekDate, end, scanForward) && cursor.moveToNext()) {
                    end = new DateUtils.CivilDate(cursor, "Week");
                }
                if (this.weekDate.isSameDate(end)) {
                    this.invitations = cursor.getInt(cursor.getColumnIndex("Invitations"));
                }
            }
        }
    }

    /**
     * One week's congregation tasks for ScheduleCursor2. assignment holds the tasks with their
     * assignees (HTML unless plain text was asked for), caption the plain task names.
     */
    public static class AssignmentRecord3 {
        public long id;
        public DateUtils.CivilDate weekDate;
        public DateUtils.CivilDate date;
        public int meetingType;
        public int weekType;
        public long specialEventId;
        public String caption;
        public String assignment;
        public String notes;
        public String attendantIds;

        public AssignmentRecord3(DateUtils.CivilDate period) {
            // A single date serves as both start and end, with sort key 0.
            this(period, period, 0);
        }

        public AssignmentRecord3(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this();
            this.id = sortByWeekStart;
            this.weekDate = weekStart.copy();
            this.date = weekEnd.copy();
        }

        public AssignmentRecord3(Context context, DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, boolean hasEvents, Cursor cursor, List<CongregationTasksPreference.Task> tasks, boolean scanForward, boolean textAndHtml, boolean textOnly) {
            // Unlike MeetingEntry and ScheduleCard, this sort key is built from the week end,
            // negated.
            this(weekStart, weekEnd, -weekEnd.toSortKey());
            this.meetingType = hasEvents ? 1 : 0;
            if (findLastMatch(weekStart, cursor, scanForward)) {
                this.weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                this.specialEventId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            // Task text is built only for non-talk week types. For talk weeks, assignment and
            // caption stay null.
            if (!isTalkType(this.weekType)) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder assignTextBuilder = null;
                if (textOnly) {
                    assignTextBuilder = new StringBuilder();
                }
                for (CongregationTasksPreference.Task task : tasks) {
                    // Tasks after the first are separated by a newline in text mode and by a
                    // line-break element in HTML mode, so no break leads the list.
                    if ((textOnly ? assignTextBuilder : stringBuilder).length() > 0) {
                        if (textOnly) {
                            stringBuilder.append("\n");
                            assignTextBuilder.append("\n");
                        } else {
                            stringBuilder.append("<br></br>");
                        }
                    }
                    if (textOnly) {
                        assignTextBuilder.append(StringUtils.localize(context, task.name));
                    } else {
                        // HTML mode wraps each localized task name in the red colour.
                        stringBuilder.append(CommonHelper.formatColoredTextWithColorRes(context, StringUtils.localize(context, task.name), R.color.red));
                    }
                }
                // assignment is set in both modes. Only caption depends on textOnly.
                this.assignment = stringBuilder.toString();
                if (textOnly) {
                    this.caption = assignTextBuilder.toString();
                }
            }
        }

        public AssignmentRecord3() {
        }
    }

    /**
     * Returns false for an empty name or an unknown student. An existing absence with the same
     * start date for that student is updated; otherwise a new one is inserted.
     */
    public boolean saveAbsence(String studentName, DateUtils.CivilDate start, DateUtils.CivilDate end, String notes) {
        if (StringUtils.isEmpty(studentName)) {
            return false;
        }
        Long studentId = findStudentIdWithHour(studentName.trim(), 0L);
        if (studentId == 0) {
            return false;
        }
        ContentValues values = new ContentValues();

        end.putValues(values, "End");
        // Notes are written only when non-empty, so an update with empty notes leaves the stored
        // notes unchanged.
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        StringBuilder selection = new StringBuilder();
        selection.append(dateEquals("absences", "Ini")).append(" AND ").append("absences").append(".").append("idPublisher").append(" =? ");
        List<String> selectionArgs = new ArrayList<>();
        // Arguments bind in order: first the start-date values for dateEqualsClause, then the
        // publisher id for the last placeholder.
        addAllArray(selectionArgs, nameFieldsShort(start));
        selectionArgs.add(String.valueOf(studentId));
        long id = countWhereList("absences", selection.toString(), selectionArgs);
        // The update changes only End and Notes. The student id and start date stay as they were,
        // because they matched.
        if (id != 0) {
            return updateRow("absences", values, id);
        }
        // The student id and start date are added only on insert, after the update path has
        // returned.
        values.put("idPublisher", studentId);
        start.putValues(values, "Ini");
        if (insertAbsence(values) != -1) {
            return true;
        }
        return false;
    }

    public void applyCongregationRecord(DateUtils.CivilDate schedule) {
        // Moves the given date in place; the caller's object is changed.
        schedule.moveToWeekday(getPeriodRange(schedule));
    }

    public long addPublicTalk(ContentValues values) {
        return insertInto("publictalks", values);
    }

    public boolean removeTaskParticipant(long idTask, long idAssigned) {
        String where = ("idTask" + "=? AND ") + "idParticipant" + "=?";
        return deleteRows("tasks_participants", where, new String[]{String.valueOf(idTask), String.valueOf(idAssigned)});
    }

    public Cursor getCongregationList() {
        String selectedFilter = "," + "" + "Favorite";
        selectedFilter += "," + "Coordinator" + "," + "Contact";
        StringBuilder selectionArgs = new StringBuilder();
        selectionArgs.append(",null,null,null");
        return queryGroupItemsOrdered("congregation", 2131755166, 2131755622, 2131755623, selectedFilter, selectionArgs.toString());
    }

    public Cursor getStudentsByCongregation(long idCongregation) {
        StringBuilder sql = new StringBuilder();
        // The left join keeps students with no congregation. For them the Congregation column is
        // null.
        sql.append(" SELECT ").append(studentQuery(this.context).toString()).append(", ").append("congregation").append(".").append("Name").append(" AS ").append("Congregation").append(" FROM ").append("students");
        sql.append(leftJoinSimple("students", "congregation", "idCongregation", "_id"));
        return queryByIdWhere("students", sql, idCongregation);
    }

    public Cursor getTaskAssignments(long assignmentRow) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("tasks_congregation").append(".").append("_id").append(" AS ").append("idTask");
        sql.append(",").append("tasks_congregation").append(".").append("Name").append(" AS ").append("Task");
        sql.append(",").append("tasks_congregation").append(".").append("Number").append(" AS ").append("Number");
        sql.append(",").append("tasks_congregation").append(".").append("ServiceGroups").append(" AS ").append("ServiceGroups");
        sql.append(",").append("students").append(".").append("_id").append(" AS ").append("idAssigned");
        sql.append(",").append(fullNameExpr(this.context, "students")).append(" AS ").append("AssignedName");
        sql.append(",").append("service_groups").append(".").append("_id").append(" AS ").append("idGroup");
        sql.append(",").append("service_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        sql.append(" FROM ").append("tasks_assignments_brothers");
        // The inner join drops assignment rows whose task is missing. The left joins keep rows
        // with no assigned student or group, with nulls in those columns.
        sql.append(innerJoinSimple("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        sql.append(leftJoinSimple("tasks_assignments_brothers", "students", "idAssigned", "_id"));
        sql.append(leftJoinSimple("tasks_assignments_brothers", "service_groups", "idGroup", "_id"));
        sql.append(" WHERE ").append("tasks_assignments_brothers").append(".").append("idAssignment").append("=? ");
        sql.append(" ORDER BY ").append("tasks_congregation").append(".").append("Number").append(",").append("tasks_congregation").append(".").append("Name");
        // Ordering falls back to the assignment row id so that tasks with equal Number and Name
        // keep a fixed order.
        sql.append(",").append("tasks_assignments_brothers").append(".").append("_id");
        return rawQuery(sql.toString(), new String[]{String.valueOf(assignmentRow)});
    }

    /**
     * Parameters are stored in the columns named in the puts below, whatever the parameter names
     * say.
     */
    public boolean addStudent(String firstName, String lastName, String lastTalk, String thumbnailUri, int talkType, int qualifyMr, int qualifyAtv, int qualifyAsh, int qualifyRpm, int isParty, int sex, int qualifyRog, int qualifySob, int isPartyOne, int sizeAcross, int isPartyTwo, int status04, int isPartyThree, int isPartyFour, DateUtils.CivilDate birthday, DateUtils.CivilDate baptism, String notes2, String pin, String name) {
        int status;
        int status4;
        // Status is 4 when isPartyThree is 1, else 3 when status04 is 1, else 2.
        if (status04 == 1) {
            status4 = 3;
        } else {
            status4 = 2;
        }
        if (isPartyThree == 1) {
            status = 4;
        } else {
            status = status4;
        }
        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", lastTalk);
        values.put("thumbnailUri", thumbnailUri);
        values.put("Prayers", Integer.valueOf(talkType));
        values.put("ChairmanLAMM", Integer.valueOf(qualifyMr));
        values.put("Treasures", Integer.valueOf(qualifyAtv));
        values.put("Gems", Integer.valueOf(qualifyAsh));
        values.put("discussion", Integer.valueOf(qualifyRpm));
        values.put("Counselor", Integer.valueOf(isParty));
        values.put("Living", Integer.valueOf(sex));
        values.put("CongregationBS", Integer.valueOf(qualifyRog));
        values.put("ReaderBS", Integer.valueOf(qualifySob));
        values.put("Chairman", Integer.valueOf(isPartyOne));
        values.put("ReaderW", Integer.valueOf(sizeAcross));
        values.put("Disabled", Integer.valueOf(isPartyFour));
        values.put("Status", Integer.valueOf(status));
        values.put("Pioneer", Integer.valueOf(isPartyTwo));
        // Approved is cleared only for status 2, the one value below 3 this method produces.
        if (status < 3) {
            values.putNull("Approved");
        }
        // Empty birth and baptism dates are not written, so an update never clears dates already
        // stored.
        if (!birthday.isEmpty()) {
            birthday.putValues(values, "Birth");
        }
        if (!baptism.isEmpty()) {
            baptism.putValues(values, "Bapt");
        }
        if (!StringUtils.isEmpty(notes2)) {
            values.put("PhoneMobile", notes2);
        }
        if (!StringUtils.isEmpty(pin)) {
            values.put("Email", pin);
        }
        if (!StringUtils.isEmpty(name)) {
            values.put("Notes", name);
        }
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        where.append("idCongregation").append(" IS NULL ").append(scopedStudentClause(firstName, lastName));
        long success = readLongWithListDefault("students", "_id", where.toString(), whereArgs, -1L);
        // The update path keeps the existing SexMF and frequency values. The defaults below are
        // applied only to new rows.
        if (success != -1) {
            return updateRow("students", values, success);
        }
        // New students start with SexMF 1 and every frequency at 100.
        values.put("SexMF", 1);
        values.put("Frequency", 100);
        values.put("PrayersFrequency", 100);
        values.put("ChairmanLAMMFrequency", 100);
        values.put("TreasuresFrequency", 100);
        values.put("GemsFrequency", 100);
        values.put("DiscussionFrequency", 100);
        values.put("CounselorFrequency", 100);
        values.put("LivingFrequency", 100);
        values.put("CongregationBSFrequency", 100);
        values.put("ReaderBSFrequency", 100);
        values.put("ChairmanFrequency", 100);
        values.put("ReaderWFrequency", 100);
        long insertedId = insertInto("students", values);
        return insertedId != -1;
    }

    public void applyBrotherRecord(DateUtils.CivilDate brother) {
        // Moves the given date in place, like applyCongregationRecord.
        brother.moveToWeekday(getSchedulePeriod(brother));
    }

    public long addPublisherSchedule(ContentValues values) {
        return insertInto("publishers_schedules", values);
    }

    public boolean disableArrangement(long id) {
        // The row is flagged as disabled, not deleted.
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateRow("arrangements", values, id);
    }

    public Cursor getCongregationNames() {
        return queryGroupItemsWithNone("congregation", 2131755166, 2131755622, 2131755623);
    }

    public Cursor searchStudents(String searchWords, long idCongregation) {
        // An empty search returns null, not an empty cursor.
        if (StringUtils.isEmpty(searchWords)) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        sql.append(" SELECT ");
        sql.append(studentQuery(this.context).toString());
        sql.append(", ").append("congregation").append(".").append("Name").append(" AS ").append("Congregation");
        sql.append(" FROM ").append("students");
        sql.append(leftJoinSimple("students", "congregation", "idCongregation", "_id"));
        sql.append(" WHERE ");
        sql.append(sqlBuilderFor(searchWords));
        sql.append(approvedClause());
        // Arguments bind by position. "1" comes first, ahead of the optional congregation id.
        selectionArgs.add("1");
        // A congregation id of 0 selects students with no congregation, through IS NULL rather
        // than a bound argument.
        if (idCongregation == 0) {
            sql.append("  AND ").append("idCongregation").append(" IS NULL ");
        } else {
            sql.append("  AND ").append("idCongregation").append("=? ");
            selectionArgs.add(String.valueOf(idCongregation));
        }
        return rawQueryList(sql.toString(), selectionArgs);
    }

    public Cursor getStudentAssignmentCursor(int idPublisher, DateUtils.CivilDate startDate2, int weeks, boolean includeField, boolean columnSummary) {
        // The start date and the week count are combined into one PeriodSpec for the query.
        return getAssignmentsByPeriod(idPublisher, new DateUtils.PeriodSpec(startDate2, weeks), includeField, columnSummary);
    }

    public String getListTalks(long studentId) {
        return queryStringById("students", "ListTalks", studentId);
    }

    public long getCongregationId(String congregation2) {
        long idCongregation = 0;
        // An empty name returns 0 without a lookup. A name not found is inserted with flag 1, and
        // the new id is returned.
        if (!StringUtils.isEmpty(congregation2)) {
            idCongregation = findIdByName("congregation", congregation2);
            if (idCongregation == 0) {
                idCongregation = insertCongregation(congregation2, 1);
            }
        }
        return idCongregation;
    }

    /**
     * The join as text, for callers that concatenate it with +.
     */
    private static String join(String alias1, String tableName, String key1, String key2) {
        return leftJoinSimple(alias1, tableName, key1, key2).toString();
    }

    /**
     * First matching _id, or 0 when no row matches.
     */
    private long findId(String tableName, CharSequence where, List whereArgs) {
        return countWhereList(tableName, where.toString(), whereArgs);
    }

    private boolean checkTable(String tableName) {
        return tableExists(database, tableName);
    }

    /**
     * Drops the leading " AND " of a condition built from " AND ..." pieces, so it can follow
     * WHERE; an empty condition matches every row.
     */
    private static StringBuilder nonEmptyWhere(StringBuilder where) {
        if (where.length() >= 5 && where.substring(0, 5).equalsIgnoreCase(" AND "))
            where.delete(0, 5);
        else if (where.toString().trim().length() == 0)
            where.setLength(0);
        return where.length() == 0 ? where.append("1=1") : where;
    }

    private static String trimWhere(String where) {
        return nonEmptyWhere(new StringBuilder(where)).toString();
    }

    /**
     * " AND " followed by the match of the full name, accents and case ignored.
     */
    private String studentClause(String fullName) {
        return nameGlobClause("students", fullName, true).toString();
    }

    private String scopedStudentClause(String firstName, String lastName) {
        // The name in the order and with the space firstLastFor gives it.
        return nameGlobClause("students", isLastNameFirst(context) ? StringUtils.join(lastName, " ", firstName)
                : StringUtils.join(firstName, " ", lastName), false).toString();
    }

    /**
     * A condition that holds for every row of the table, narrowed by the name search.
     */
    private String buildTableFilter(String table, String search, boolean fullName) {
        return table + "." + "_id" + " Is Not Null" + nameSearchFor(table, search, fullName);
    }

    private long countWhere(String table, String column, long id) {
        return readCount("SELECT Count(*) FROM " + table + " WHERE " + column + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The id of the row with this Name, inserted when missing; 0 for an empty name.
     */
    private long getOrInsertName(String table, String name) {
        if (StringUtils.isEmpty(name))
            return 0L;
        long id = findIdByName(table, name.trim());
        return id != 0 ? id : insertName(table, name.trim());
    }

    /**
     * Arguments of buildStudentSelection(search, group, filter, ids), in placeholder order.
     */
    private String[] buildWhereArgs2(String search, GroupItem group, int filter) {
        List<String> args = new ArrayList<>();
        if (group != null) {
            if (group.isAllGroups() || group.id == 5L)
                args.add("1");
            else if (!group.isNewGroup())
                args.add(String.valueOf(group.id));
        }
        if (filter == -10)
            args.add("1");
        return buildArgs(search, BaseDatabase.toStringArray(args));
    }

    /**
     * The comma-prefixed id list buildStudentSelection takes, from the bundle's ListIds.
     */
    private static StringBuilder buildArgsFilter(Bundle bundle) {
        StringBuilder ids = new StringBuilder();
        if (bundle != null && !StringUtils.isEmpty(bundle.getString("ListIds")))
            ids.append(",").append(bundle.getString("ListIds"));
        return ids;
    }

    /**
     * Arrangements whose location name matches, in the group; arguments from buildGroupArgs.
     */
    private String buildGroupWhere(GroupItem group, String nameFilter) {
        // The group is the location's (arrangements have none).
        return buildLocationQuery(group, nameFilter);
    }

    private List<String> buildGroupArgs(GroupItem group, String nameFilter) {
        List<String> args = new ArrayList<>();
        if (group != null)
            group.addParams(args);
        return args;
    }

    /**
     * Values of the thirteen elderTaskClause placeholders, with the Status codes of the person
     * card: elders (4), ministerial servants (3), baptized brothers (2), unbaptized brothers (1),
     * baptized sisters (2); SexMF 1 is a brother and 0 a sister.
     */
    private static List<String> defaultFlags() {
        return Arrays.asList("1", "4", "1", "3", "1", "2", "1", "1", "1", "1", "1", "2", "0");
    }

    private long addPublicTalk(int number, String title) {
        ContentValues values = new ContentValues();
        values.put("Number", number);
        values.put("Title", trimOrNull(title));
        return addPublicTalk(values);
    }

    /**
     * One imported midweek_assignments row: the persons of its parts (0 stored as NULL), how many
     * discussion and living parts it has, and the notes.
     */
    private ContentValues buildMidweekAssignmentValues(CivilDate week, long chairman, long prayerOpening,
            long treasures, long gems, long discussion1, long discussion2, long living1, long living2,
            long living3, long bibleStudy, long reader, long prayerClosing, int discussions, int livings, String notes) {
        ContentValues values = new ContentValues();
        week.putValues(values);
        DateUtils.startOfWeek(week).putValues(values, "Week");
        String[] columns = {"idChairmanLAMM", "idPrayerO", "idTreasures", "idGems", "idDiscussion1", "idDiscussion2",
                "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS", "idPrayerC"};
        long[] ids = {chairman, prayerOpening, treasures, gems, discussion1, discussion2, living1, living2, living3,
                bibleStudy, reader, prayerClosing};
        for (int i = 0; i < columns.length; i++) {
            if (ids[i] == 0)
                values.putNull(columns[i]);
            else
                values.put(columns[i], ids[i]);
        }
        values.put("discussion", discussions);
        values.put("livings", livings);
        values.put("Notes", trimOrNull(notes));
        return values;
    }

    // The names the screens call these queries by.

    public ScheduleDatabase openDatabase() {
        return open();
    }

    public ScheduleDatabase openReadable() {
        return open();
    }

    public void closeDatabase() {
        closeHelper();
    }

    public Cursor getGroup(int number) {
        return loadPublicTalkByNumber(number);
    }

    public Cursor getPublicTalk(long id) {
        return queryRecordById(id);
    }

    public Cursor getMidweekAssignment(long id) {
        return queryMidweekAssignment(id);
    }

    public Cursor getWeekendAssignment(long id) {
        return firstRow(queryPublicTalkAssignmentById(id));
    }

    public Cursor getAssignment(long id) {
        return firstRow(queryAssignmentStudents(id));
    }

    public Cursor getStudent(long id) {
        return queryStudentWithGroup(id);
    }

    public Cursor getSpeaker(long id) {
        return getStudentsByCongregation(id);
    }

    public Cursor getLocationDetail(long id) {
        return getLocation(id);
    }

    public Cursor getSpecialEvent(long id) {
        return querySpecialWeekById(id);
    }

    public Cursor getUnassignedPublicTalksExcluding(CivilDate week, long excludedId) {
        return firstRow(getUnassignedPublicTalksExcept(week, excludedId));
    }

    public boolean hasEntryForDate(CivilDate date, long excludedId) {
        return countMidweekAssignments(date, excludedId);
    }

    public void clearFamilyOperation(long familyId) {
        resetFamilyOperations(familyId);
    }

    public long countMatchingTitles(String name) {
        return getServiceGroupId(name);
    }

    public long countMatchingValues(String number) {
        return findPublicTalkId(number);
    }

    public long insertPublicTalkSubject(String name) {
        return getPublicTalkId(name);
    }

    public boolean linkServiceGroup(String ids, long groupId) {
        return hasRowFor(ids, groupId);
    }

    public boolean removeLocation(long id) {
        return disableLocation(id);
    }

    /**
     * The service groups of a dated service assignment, as queryArrangementGroups gives them for
     * an arrangement.
     */
    public Cursor getArrangementGroups(long assignmentId) {
        return rawQuery(" SELECT service_groups._id, service_groups.Name FROM service_groups"
                + leftJoinSimple("service_groups", "service_assignments_groups", "_id", "idGroup")
                + " WHERE service_assignments_groups.idAssignment=? ORDER BY Name", new String[]{String.valueOf(assignmentId)});
    }

    public Cursor getAssignmentHours(long assignmentId) {
        return queryServiceAssignmentPublishers(assignmentId);
    }

    public void saveAssignmentGroups(long id, ServiceAssignmentDetailSave.AssignmentData data, boolean multiple) {
        updateServiceAssignment(id, data, multiple);
    }

    public boolean isUniqueByWeek(String table, EditTextDate date, String suffix, long id) {
        return validateUniqueDateWithSuffix(table, date, suffix, id);
    }

    public boolean isUniqueByDate(String table, EditTextDate date, long id) {
        return validateUniqueDate(table, date, id);
    }

    public Cursor queryRowsForTalk(String orderBy, String nameFilter, long groupId, int sortMode, boolean showHidden, boolean showInactive) {
        return queryArrangementsByGroupId(orderBy, nameFilter, groupId, sortMode, showHidden, showInactive);
    }

    public Cursor getStudents(String orderBy, String filter, long groupId, int option, boolean groupBy, Bundle args) {
        return searchPersons(orderBy, filter, groupId, option, groupBy, args);
    }

    public Cursor getStudentsForExport(String orderBy, String filter, GroupItem group, int option, boolean groupBy, Bundle args, boolean full) {
        return searchSchedule(orderBy, filter, group, option, groupBy, args, full);
    }

    public Cursor getBrothers(String orderBy, String filter, long groupId, int option, boolean groupBy, Bundle args) {
        return searchStudentRows(orderBy, filter, groupId, option, groupBy, args);
    }

    public Cursor getBrothersForExport(String orderBy, String filter, GroupItem group, int option, boolean groupBy, Bundle args, boolean extraRows, boolean withHeaders) {
        return queryStudentRowsWithOptions(orderBy, filter, group, option, groupBy, args, extraRows, withHeaders);
    }

    public Cursor getPublishers(String orderBy, String filter, long groupId, int option, boolean groupBy, Bundle args) {
        return queryStudents(orderBy, filter, groupId, option, groupBy, args);
    }

    public Cursor getPublishersForExport(String orderBy, String filter, GroupItem group, int option, boolean groupBy, Bundle args, boolean includeAction, boolean isMidweek) {
        return queryStudentsForHelper(orderBy, filter, group, option, groupBy, args, includeAction, isMidweek);
    }

    public Cursor getAssignmentRecipients(String orderBy, String filter, long groupId, int option, boolean groupBy, Bundle args) {
        return getStudentsByGroup(orderBy, filter, groupId, option, groupBy, args);
    }

    public Cursor getFamilyMembers(String orderBy, String filter, long groupId, int option, boolean groupBy, long familyId, boolean parent, boolean editing) {
        return queryStudentSchedule(orderBy, filter, groupId, option, groupBy, familyId, parent, editing);
    }

    public Cursor queryStudentsByName(String selection, String ids, GroupingSettings.ListType listType, boolean assignments, boolean onlyNames) {
        return loadStudentsByIds(selection, ids, listType, assignments, onlyNames);
    }

    /**
     * The speaker list names the congregations, so the congregation order brings their header rows.
     */
    public Cursor querySpeakers(String orderBy, String filter, long groupId, int type, int sort, boolean grouped, boolean withTalks) {
        return queryStudentsByParams(orderBy, filter, groupId, type, sort, grouped, withTalks, true);
    }

    public Cursor querySpeakersByIds(String orderBy, String ids, int type, boolean grouped, boolean withTalks, boolean withCongregation) {
        return getStudentsByIds(orderBy, ids, type, grouped, withTalks, withCongregation);
    }

    public Cursor querySpeakersByGroup(String orderBy, String filter, GroupItem group, int type, int sort, boolean grouped, boolean withTalks, boolean withCongregation) {
        return queryStudentsWithFilters(orderBy, filter, group, type, sort, grouped, withTalks, withCongregation);
    }

    public Cursor querySpeakersByTalk(String orderBy, long talkId, boolean option) {
        return getPublicTalkSpeakers(orderBy, talkId, option);
    }

    public Cursor queryAssignedSpeakers(String orderBy, long talkId) {
        return getPublicTalkAssignments(orderBy, talkId);
    }

    public Cursor querySymposiumSpeakers(String orderBy, String filter, long groupId, int type, int sort, long excludedId) {
        return queryStudentsExcluding(orderBy, filter, groupId, type, sort, excludedId);
    }

    public Cursor queryVisitingSpeakers(String orderBy, String filter, CivilDate date, long talkId) {
        return queryStudentsWithTalkHistory(orderBy, filter, date, talkId);
    }

    public long insertCongregation(String name, View view) {
        return insertCongregationFromView(name, view);
    }

    public Cursor queryServiceAssignmentPublishers(String studentIds) {
        return getStudentDetails(studentIds);
    }
}
