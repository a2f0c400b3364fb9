package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String YEAR_BIRTH = "Year" + "Birth";
    public static final String YEAR_BAPT = "Year" + "Bapt";
    public static final String YEAR_WEEK = "Year" + "Week";
    public static final String DAY_WEEK = "Day" + "Week";
    public static final String YEAR_PREV = "Year" + "Prev";
    public static final String DAY_END = "Day" + "End";
    public static final String YEAR_END = "Year" + "End";

    private enum JoinType {
        NoJoin,
        LeftJoin,
        InnerJoin
    }

    public static class MeetingEntry {
        public int bookCount;
        public DateUtils.CivilDate startDate;
        public DateUtils.CivilDate endDate;
        public BaseItem brotherItem;
        public BaseItem sisterItem;
        public ScheduleRow firstSlot;
        public ScheduleRow secondSlot;
        public ScheduleRow thirdSlot;
        public ScheduleRow fourthSlot;
        public ScheduleRow fifthSlot;
        public ScheduleRow sixthSlot;
        public ScheduleRow seventhSlot;
        public ScheduleRow eighthSlot;
        public ScheduleRow ninthSlot;
        public ScheduleRow tenthSlot;
        public ScheduleRow eleventhSlot;
        public ScheduleRow twelfthSlot;
        public BaseItem reader;
        public BaseItem hourItem;
        public BaseItem dayItem;
        public BaseItem locationItem;
        public BaseItem timeItem;
        public BaseItem chairman;
        public String locationName;
        public String address;
        public String city;
        public String phone;
        public BaseItem congregationItem;
        public BaseItem groupItem;
        public BaseItem elderItem;
        public BaseItem dayFirst;
        public BaseItem dayLast;
        public BaseItem dayExtra;
        public BaseItem assistantItem;
        public long entryId;
        public long sortKey;
        public int weekType;
        public String notes;
        public int wordCount;
        public int personCount;
        public int sessionCount;
        public int pioneerCount;
        public int totalCount;
        public String roomName;
        public int publisherCount;
        public int roomCount;
        public int weekdayIndex;
        public int monthIndex;
        public int startHour;
        public int endHour;
        public int rowOrder;

        public MeetingEntry(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this.startDate = weekStart.copy();
            this.endDate = weekEnd.copy();
            this.sortKey = sortByWeekStart;
        }

        public MeetingEntry() {
        }

        public MeetingEntry(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, Cursor cursor, boolean scanForward, int rowOrder2) {
            // The sort key is the negated toSortKey() of the week start, so an ascending sort on
            // sortKey runs in the reverse of toSortKey order.
            this(weekStart, weekEnd, -weekStart.toSortKey());
            this.rowOrder = rowOrder2;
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
                        this.endDate = endDate2;
                    }
                    this.weekType = weekType2;
                    this.entryId = entryId2;
                    this.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                }
            }
        }
    }

    public static class MeetingRow {
        public long id;
        public long congregationId;
        public int status;
        public int approved;
        public int frequency;
        public String firstName;
        public String lastName;
        public String thumbnailUri;
        public String idContact;
        public String phoneMobile;
        public String email;
        public String notes;
        public String congregation;
        public String listTalks;
        public int sexMf;
        public int prayers;
        public int discussion;
        public int counselor;
        public int living;
        public int congregationBs;
        public int readerBs;
        public int chairman;
        public int chairmanLamm;
        public int treasures;
        public int gems;
        public int readerW;
        public int pioneer;
        public int disabled;
    }

    public static class ScheduleCard {
        public long id;
        public DateUtils.CivilDate startDate;
        public DateUtils.CivilDate endDate;
        public long sessionId;
        public String sessionLabel;
        public int sessionCount;
        public long extraId;
        public String notes;
        public long hourId;
        public String hourLabel;
        public int hourCount;
        public long assignId;
        public String assignLabel;
        public int assignCount;
        public long personId;
        public String personName;
        public int personCount;
        public int weekType;
        public int invitations;
        public long lastId;
        public String lastTitle;
        public int lastCount;
        public int lastFlag;
        public long entryId;
        public String locationLabel;
        public String groupLabel;
        public String roomLabel;
        public long groupId;
        public String groupName;
        public int groupCount;
        public int dayIndex;
        public int monthIndex;

        public ScheduleCard() {
        }

        public ScheduleCard(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this.startDate = weekStart.copy();
            this.endDate = weekEnd.copy();
            this.id = sortByWeekStart;
        }

        public ScheduleCard(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart, long extraId2) {
            this(weekStart, weekEnd, sortByWeekStart);
            this.extraId = extraId2;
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
                            this.endDate = endDate2;
                        }
                        this.weekType = weekType2;
                        this.entryId = entryId2;
                        this.notes = cursor.getString(cursor.getColumnIndex("Notes"));
                    }
                }
            }
        }

        public void loadWeek(Cursor cursor, boolean scanForward) {
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                // Same scan as the constructor, but the date is read through the "Week"-named
                // columns. Only invitations is taken on a match.
                DateUtils.CivilDate end = new DateUtils.CivilDate(cursor, "Week");
                while (isEligiblePair(this.startDate, end, scanForward) && cursor.moveToNext()) {
                    end = new DateUtils.CivilDate(cursor, "Week");
                }
                if (this.startDate.isSameDate(end)) {
                    this.invitations = cursor.getInt(cursor.getColumnIndex("Invitations"));
                }
            }
        }
    }

    public static class AssignmentRecord3 {
        public String title;
        public String notes;
        public int hasEvents;
        public int weekType;
        public long entryId;
        public String tasksHtml;
        public String tasksText;
        public long sortKey;
        public DateUtils.CivilDate startDate;
        public DateUtils.CivilDate endDate;

        public AssignmentRecord3(DateUtils.CivilDate period) {
            // A single date serves as both start and end, with sort key 0.
            this(period, period, 0);
        }

        public AssignmentRecord3(DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, long sortByWeekStart) {
            this();
            this.sortKey = sortByWeekStart;
            this.startDate = weekStart.copy();
            this.endDate = weekEnd.copy();
        }

        public AssignmentRecord3(Context context, DateUtils.CivilDate weekStart, DateUtils.CivilDate weekEnd, boolean hasEvents, Cursor cursor, List<CongregationTasksPreference.Task> tasks, boolean scanForward, boolean textAndHtml, boolean textOnly) {
            // Unlike MeetingEntry and ScheduleCard, this sort key is built from the week end,
            // negated.
            this(weekStart, weekEnd, -weekEnd.toSortKey());
            this.hasEvents = hasEvents ? 1 : 0;
            if (findLastMatch(weekStart, cursor, scanForward)) {
                this.weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                this.entryId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            // Task text is built only for non-talk week types. For talk weeks, tasksHtml and
            // tasksText stay null.
            if (!isTalkType(this.weekType)) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder assignTextBuilder = null;
                if (textOnly) {
                    assignTextBuilder = new StringBuilder();
                }
                for (CongregationTasksPreference.Task task : tasks) {
                    // In HTML mode, tasks after the first are separated by a line-break element,
                    // so no break leads the list.
                    if (stringBuilder.length() > 0) {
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
                        stringBuilder.append(CommonHelper.colorize(context, StringUtils.localize(context, task.name), R.color.red));
                    }
                }
                // tasksHtml is assigned in both modes. Only tasksText depends on textOnly.
                this.tasksHtml = stringBuilder.toString();
                if (textOnly) {
                    this.tasksText = assignTextBuilder.toString();
                }
            }
        }

        public AssignmentRecord3() {
        }
    }

    public static class AssignmentRecord2 {
        public long id;
        public long studentId;
        public String studentName;
        public DateUtils.CivilDate date;
        public String notes;
        public String assistantName;
        public int partType;
        public int lesson;
        public String partName;
        public int status;
        public int hall;
        public BaseItem room;
        public String theme;
        public String source;
        public String reference;
        public String setting;
        public String counsel;
        public String remarks;
        public String studyPoint;
        public String result;
    }

    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;

        ScheduleRow(Context context, Cursor scheduleCursor, int idIndex, int chairmanNameIndex, int isChairmanIndex, int readerNameIndex, int isReaderIndex, int statusIndex, int isAbsentIndex, boolean includeType) {
            // The defaults id -1, empty name and flag 0 stay in place for an absent person, apart
            // from the name.
            super(-1, "", 0);
            this.status = scheduleCursor.getInt(statusIndex);
            // An absent row shows the localized "absent" text. It reads neither the id nor the two
            // names, so name2 stays null.
            boolean isAbsent = scheduleCursor.getInt(isAbsentIndex) == 1;
            if (isAbsent) {
                this.name = context.getString(R.string.absent);
            } else {
                this.id = scheduleCursor.getLong(idIndex);
                this.name = scheduleCursor.getString(chairmanNameIndex);
                this.name2 = scheduleCursor.getString(readerNameIndex);
                // An empty second name is replaced by the audio announcement text when the status
                // uses announcements.
                if (StringUtils.isEmpty(this.name2) && PersonUtils.usesAnnouncement(this.status)) {
                    this.name2 = CommonHelper.formatString(context, R.string.announcement_name, context.getString(R.string.audio));
                }
                // The flag is set when either the chairman or the reader column holds 1.
                if (scheduleCursor.getInt(isChairmanIndex) == 1 || scheduleCursor.getInt(isReaderIndex) == 1) {
                    this.flag = 1;
                }
            }
            // includeType chooses between the fuller status description and the plain status text.
            if (includeType) {
                this.description = PersonUtils.describeStatus(context, scheduleCursor, statusIndex, "");
            } else {
                this.description = PersonUtils.statusText(context, scheduleCursor, statusIndex);
            }
        }

        /**
         * This checks name2, not name. An absent row therefore always counts as having no name.
         */
        boolean hasNoName() {
            return StringUtils.isEmpty(this.name2);
        }
    }

    public static class BaseItem {
        long id;
        int flag;
        String name;

        BaseItem(Cursor cursor, int index, int index2, int index3) {
            this(cursor.getLong(index), cursor.getString(index2), cursor.getInt(index3));
        }

        /**
         * Only 0 counts as no id. A ScheduleRow built for an absent person keeps id -1, so it does
         * not match.
         */
        boolean hasNoId() {
            return this.id == 0;
        }

        BaseItem(long id2, String name2, int archive) {
            this.id = id2;
            this.name = name2;
            this.flag = archive;
        }
    }

    public static class NamedSlot {
        DateUtils.CivilDate slot;
        String label;
    }

    public static class AssignmentRecord {
        public long id;
        public DateUtils.CivilDate startDate;
        public DateUtils.CivilDate endDate;
        public int weekType;
        public String title;
        public String notes;
    }

    public static class WeekSchedule {
        public long id;
        public DateUtils.CivilDate slot;
        public int elderCount;
        public int maxCount;
        public int midweekCount;
        public List<ArrangementDetail> assignments = new ArrayList<>();

        public static class ArrangementDetail {
            public int order;
            public String name;
            public String note;
            public String assistantName;
            public int assignmentType;
        }

        WeekSchedule() {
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
        selection.append(dateEqualsClause("absences", "Ini")).append(" AND ").append("absences").append(".").append("idPublisher").append(" =? ");
        List<String> selectionArgs = new ArrayList<>();
        // Arguments bind in order: first the start-date values for dateEqualsClause, then the
        // publisher id for the last placeholder.
        addArgs(selectionArgs, nameFieldsShort(start));
        selectionArgs.add(String.valueOf(studentId));
        long id = findRowId("absences", selection.toString(), selectionArgs);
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
        return insertRow("publictalks", values);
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
        return queryLookupWithColumns("congregation", 2131755166, 2131755622, 2131755623, selectedFilter, selectionArgs.toString());
    }

    public Cursor getStudentsByCongregation(long idCongregation) {
        StringBuilder sql = new StringBuilder();
        // The left join keeps students with no congregation. For them the Congregation column is
        // null.
        sql.append(" SELECT ").append(studentQuery(this.context).toString()).append(", ").append("congregation").append(".").append("Name").append(" AS ").append("Congregation").append(" FROM ").append("students");
        sql.append(leftJoin("students", "congregation", "idCongregation", "_id"));
        return queryRowById("students", sql, idCongregation);
    }

    public Cursor getTaskAssignments(long assignmentRow) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("tasks_congregation").append(".").append("_id").append(" AS ").append("idTask");
        sql.append(",").append("tasks_congregation").append(".").append("Name").append(" AS ").append("Task");
        sql.append(",").append("tasks_congregation").append(".").append("Number").append(" AS ").append("Number");
        sql.append(",").append("tasks_congregation").append(".").append("ServiceGroups").append(" AS ").append("ServiceGroups");
        sql.append(",").append("students").append(".").append("_id").append(" AS ").append("idAssigned");
        sql.append(",").append(fullNameExpression(this.context, "students")).append(" AS ").append("AssignedName");
        sql.append(",").append("service_groups").append(".").append("_id").append(" AS ").append("idGroup");
        sql.append(",").append("service_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        sql.append(" FROM ").append("tasks_assignments_brothers");
        // The inner join drops assignment rows whose task is missing. The left joins keep rows
        // with no assigned student or group, with nulls in those columns.
        sql.append(innerJoin("tasks_assignments_brothers", "tasks_congregation", "idTask", "_id"));
        sql.append(leftJoin("tasks_assignments_brothers", "students", "idAssigned", "_id"));
        sql.append(leftJoin("tasks_assignments_brothers", "service_groups", "idGroup", "_id"));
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
        values.put("FirstName", formatName(firstName));
        values.put("LastName", formatName(lastName));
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
        long success = queryLong("students", "_id", where.toString(), whereArgs, -1L);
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
        long insertedId = insertRow("students", values);
        return insertedId != -1;
    }

    public void applyBrotherRecord(DateUtils.CivilDate brother) {
        // Moves the given date in place, like applyCongregationRecord.
        brother.moveToWeekday(getSchedulePeriod(brother));
    }

    public long addPublisherSchedule(ContentValues values) {
        return insertRow("publishers_schedules", values);
    }

    public boolean disableArrangement(long id) {
        // The row is flagged as disabled, not deleted.
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateRow("arrangements", values, id);
    }

    public Cursor getCongregationNames() {
        return queryLookup("congregation", 2131755166, 2131755622, 2131755623);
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
        sql.append(leftJoin("students", "congregation", "idCongregation", "_id"));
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
        return rawQueryArgs(sql.toString(), selectionArgs);
    }

    public Cursor getStudentAssignmentCursor(int idPublisher, DateUtils.CivilDate startDate2, int weeks, boolean includeField, boolean columnSummary) {
        // The start date and the week count are combined into one PeriodSpec for the query.
        return queryStudentAssignments(idPublisher, new DateUtils.PeriodSpec(startDate2, weeks), includeField, columnSummary);
    }

    public String getListTalks(long studentId) {
        return queryString("students", "ListTalks", studentId);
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
}
