package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String yearBirth = "Year".concat("Birth");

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
        return "(" + getString(R.string.label_week) + ")";
    }

    public static class MeetingRow {
        public long id;
        public long groupId;
        public String notes;
        public String lastName;
        public String firstName;
        public int dayIni;
        public int chairman;
        public int bibleReading;
        public int assistant;
        public int baptizedBrother;
        public int discussion;
        public int assignment;
        public int assignment2;
        public int count;
        public int bibleStudy;
        public int elder;
        public int absent;
        public int confirmed;
        public int congregationId;
        public int hour;
        public int chairmanId;
        public int chairmanFavorite;
        public String congregationName;
        public String address;
        public String email;
        public String firstName2;
        public String coordinatorName;
        public String groupNames;
    }

    public static class NamedSlot {
        DateUtils.CivilDate slot;
        String label;
    }

    public static class BaseItem {
        long id;
        String name;
        int code;
        BaseItem(long id, String name, int code) {
            this.id = id;
            this.name = name;
            this.code = code;
        }
        BaseItem(Cursor cursor, int idIndex, int nameIndex, int codeIndex) {
            this(cursor.getLong(idIndex), cursor.getString(nameIndex), cursor.getInt(codeIndex));
        }

        /**
         * Only id 0 counts as unset, so a ScheduleRow left at -1 is not unset.
         */
        boolean isUnset() {
            return id == 0;
        }
    }

    public static class ScheduleRow extends BaseItem {
        String name2;
        int status;
        String description;
        /**
         * Starts from id -1 and code 0. An "others" row keeps both, takes its name from a
         * resource, and leaves name2 null, so isNameMissing is true for it.
         */
        ScheduleRow(Context context, Cursor cursor, int idIndex, int nameIndex, int absentIndex, int coordinatorNameIndex, int elderIndex, int statusIndex, int isOtherIndex, boolean includeGroups) {
            super(-1, "", 0);

            status = cursor.getInt(statusIndex);
            if (cursor.getInt(isOtherIndex) == 1) {
                name = context.getString(R.string.title_others);
            } else {
                id = cursor.getLong(idIndex);
                name = cursor.getString(nameIndex);
                name2 = cursor.getString(coordinatorNameIndex);
                if (StringUtils.isEmpty(name2) && PersonUtils.needsDefaultName(status)) {
                    name2 = CommonHelper.getFormattedString(context, R.string.daysBefore, context.getString(R.string.title_data_get));
                }
                // Code becomes 1 when either the absent or the elder flag is set.
                if (cursor.getInt(absentIndex) == 1 || cursor.getInt(elderIndex) == 1) {
                    code = 1;
                }
            }
            // The description is built for every row, including the "others" row.
            if (includeGroups) {
                description = PersonUtils.describeWithGroups(context, cursor, statusIndex, "");
            } else {
                description = PersonUtils.describe(context, cursor, statusIndex);
            }
        }
        boolean isNameMissing()
        {
            return StringUtils.isEmpty(this.name2);
        }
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
        return loadAssignments(period, isThursday, query.toString(), args, isDesc, fuseMeetings);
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
                .append(BaseDatabase.innerJoin("tasks_assignments", "tasks_assignments_brothers", "_id", "idAssignment"))
                .append(BaseDatabase.innerJoin("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        if (scope == -10)builder.append(BaseDatabase.joinOnColumns("tasks_assignments", "specialweeks", null, "Year", "Year".concat("Week"), "Month", "Month".concat("Week"), "Day", "Day".concat("Week")));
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
        return rawQuery(builder.toString(), args);
    }
    public long insertServiceAssignment(ContentValues values) {
        return insert("service_assignments", values);
    }
    public Cursor queryFavoriteStudentList() {
        return ScheduleDatabase.queryFavoriteStudents(this.context, this.database, "20", true);
    }

    private boolean hasStudentsTable(Context context, SQLiteDatabase database) {
        return hasTable(context, database, "students");
    }

    // Selection arguments for the given filter type.
    private List<String> buildFilterArgs(String selection, CommonHelper.SelectionFilter filter, int filterType) {
        List<String> args = new ArrayList<>();
        if (filter != null && filter.id != -5L) {
            filter.addSelectionArgs(args);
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
    private ScheduleResult2 loadPublicTalkCards(DateUtils.CivilDate date, String selection, List args, boolean weekend) {
        List cards = new ArrayList<>();
        Cursor cursor = null;
        Cursor specialWeeks = null;
        Cursor invitationDates = null;
        Cursor meetingDays = null;
        try {
            cursor = rawQuery(selection, args);
            if (cursor != null) {
                String specialSelection = " AND " + BaseDatabase.dateCondition("specialweeks", "");
                // The same single date argument list is reused for both the special weeks and the
                // invitation dates queries, so both are filtered from the same start date.
                ArrayList dateArgs = new ArrayList<>();
                addDateArg(dateArgs, BaseDatabase.dateValue(date));
                specialWeeks = querySpecialWeeks(specialSelection, dateArgs, weekend);
                if (specialWeeks != null) {
                    // Both helper cursors are positioned on their first row before the cards start
                    // reading from them.
                    specialWeeks.moveToFirst();
                    invitationDates = queryInvitationDates(" AND " + BaseDatabase.dateCondition("invitations_dates", "Week"), dateArgs, weekend);
                    if (invitationDates != null) {
                        invitationDates.moveToFirst();
                        DateUtils.CivilDate lastMonth = new DateUtils.CivilDate();
                        DateUtils.CivilDate.Weekday weekday = getMeetingWeekday(date);
                        meetingDays = queryMeetingDays(date, weekend);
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
                                while (!date.isSameDate(weekDate) && isBeforeWeek(date, weekDate, weekend)) {
                                    DateUtils.CivilDate meetingDate = date.copy();
                                    weekday = nextMeetingWeekday(weekday, meetingDate, meetingDays, weekend);
                                    meetingDate.setWeekday(weekday);
                                    ScheduleCard card = new ScheduleCard(date, meetingDate, specialWeeks, weekend);
                                    if (card.type == 0) {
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
                                            return new ScheduleResult2(cards);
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
                                        card.type = 0;
                                        card.invitationDateId = 0L;
                                        card.id = cursor.getLong(idIndex);
                                        card.weekDate = weekDate;
                                        card.date = meetingDate;
                                        card.confirmed = cursor.getInt(confirmedIndex);
                                        card.prayer = cursor.getInt(prayerIndex);
                                        card.studentId = cursor.getLong(studentIdIndex);
                                        card.studentName = cursor.getString(studentNameIndex);
                                        card.studentFavorite = cursor.getInt(studentFavoriteIndex);
                                        card.congregationId = cursor.getLong(congregationIdIndex);
                                        card.congregationName = cursor.getString(congregationIndex);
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
                                            return new ScheduleResult2(cards);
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
                            weekday = nextMeetingWeekday(weekday, meetingDate, meetingDays, weekend);
                            meetingDate.setWeekday(weekday);
                            ScheduleCard card = new ScheduleCard(date, meetingDate, specialWeeks, weekend);
                            if (card.type == 0) {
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
        return new ScheduleResult2(cards);
    }

    /**
     * && binds tighter than ||, so type 0 is always a public talk week, type 2 only when the
     * special date falls on a midweek day, and every other type never is.
     */
    public static boolean isPublicTalkWeek(int weekType, DateUtils.CivilDate specialDate) {
        return weekType == 0 || weekType == 2 && isMidweekDay(specialDate);
    }

    public static String buildClause(String column, String value, boolean flag) {
        BaseDatabase.WhereClause clause = new BaseDatabase.WhereClause(column, flag);
        clause.add(value);
        return clause.toString();
    }

    /**
     * Adds 15 arguments in a fixed order that must match the placeholders of the query they feed.
     * In the first group of eight, the flag is "1" and the day of week, task and meeting follow.
     * In the second group of seven, the flag is "0" and the same trailing values are repeated.
     */
    private void addTaskArgs(List args, DateUtils.CivilDate date, String meeting, String taskId) {
        addDateArg(args, BaseDatabase.dateValue(date));
        addDateArg(args, BaseDatabase.dateValue(date));
        args.add("1");
        args.add(String.valueOf(date.getDayOfWeek()));
        args.add(taskId);
        args.add(meeting);
        addDateArg(args, BaseDatabase.dateValue(date));
        addDateArg(args, BaseDatabase.dateValue(date));
        args.add("1");
        addDateArg(args, BaseDatabase.dateValue(date));
        addDateArg(args, BaseDatabase.dateValue(date));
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
        return update("locations", values, id);
    }

    public Cursor queryCongregationTasks() {
        return query("tasks_congregation",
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
            cursor = queryMeetingTime(date, weekend);
            // isFirst is true only if the cursor is already on its first row. A cursor that was
            // never moved, or that is empty, falls back to the default branch.
            if (cursor != null && cursor.isFirst()) {
                namedSlot.label = cursor.getString(cursor.getColumnIndex("Hour"));
                namedSlot.slot.setDayOfWeek(cursor.getInt(cursor.getColumnIndex("DayOfWeek")));
            } else if (weekend) {
                namedSlot.slot.setWeekday(DateUtils.CivilDate.Weekday.saturday);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return namedSlot;
    }
}
