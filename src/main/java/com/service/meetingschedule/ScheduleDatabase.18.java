package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.placepicker.EditTextPlace;
import app.db.BaseDatabase;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String YEAR_INI = "Year".concat("Ini");
    public static final String YEAR_END = "Year".concat("End");

    public static class ScheduleRow extends CommonItem {
        int status;
        String name2;
        String description;

        /**
         * Builds one list row from a cursor whose column indexes are passed in. When column i8 is
         * 1 the row is the "others" entry: id stays -1, code stays 0 and name2 stays null. Only
         * status and description come from the cursor then. Otherwise code becomes 1 when column
         * i4 or column i6 is 1.
         */
        ScheduleRow(Context context, Cursor cursor, int i2, int i3, int i4, int i5, int i6, int i7, int i8, boolean z2) {
            super(-1L, "", 0);
            this.status = cursor.getInt(i7);
            if (cursor.getInt(i8) == 1) {
                this.name = context.getString(R.string.label_others);
            } else {
                this.id = cursor.getLong(i2);
                this.name = cursor.getString(i3);
                this.name2 = cursor.getString(i5);
                // The placeholder label is used only for statuses where
                // PersonUtils.usesDefaultName is true.
                if (StringUtils.isEmpty(this.name2) && PersonUtils.usesDefaultName(this.status)) {
                    this.name2 = CommonHelper.formatString(context, R.string.label_no_name2, context.getString(R.string.label_student));
                }
                if (cursor.getInt(i4) == 1 || cursor.getInt(i6) == 1) {
                    this.code = 1;
                }
            }
            // z2 selects describeStatus over the shorter statusLabel.
            if (z2) {
                this.description = PersonUtils.describeStatus(context, cursor, i7, "");
            } else {
                this.description = PersonUtils.statusLabel(context, cursor, i7);
            }
        }

        boolean hasName() {
            return StringUtils.isEmpty(this.name2);
        }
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
        contentValues.put("Notes", normalizeText(str3));
        return contentValues;
    }

    public long insertSpecialWeek(ContentValues contentValues) {
        long insertedId = insert("specialweeks", contentValues);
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
        sb.append(BaseDatabase.joinClause("absences", "students", "idPublisher", "_id"));
        sb.append(" WHERE ");
        sb.append("absences");
        sb.append(".");
        sb.append("_id");
        sb.append("=?");
        return rawQuery(sb.toString(), new String[]{String.valueOf(j)});
    }

    public Cursor getInvitationDates(DateUtils.CivilDate civilDate) {
        return queryInvitations(betweenClause("invitations_dates", "Week").toString(), BaseDatabase.nameFieldsShort(civilDate));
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
        sb.append(betweenClause("publishers_schedules", "Ini"));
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
        List<Object> arrayList = new ArrayList<>();
        addArgs(arrayList, BaseDatabase.nameFieldsShort(civilDate));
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
            if (!update("publishers_schedules", contentValues, rowId)) {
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
        long insertedId = insert("students", contentValues);
        setFamilyStudentId(insertedId);
        updateShortcut(insertedId, contentValues, true);
        return insertedId;
    }

    public Cursor getAbsencesByStudent(long j) {
        return query("absences", absenceProjection(false).getColumns(), "idStudent".concat("=?"), new String[]{String.valueOf(j)}, null, null, dateOrderClause("absences", "Ini", false));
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
            insert("service_assignments_publishers", contentValues);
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
        execute(sb.toString(), new String[]{String.valueOf(j), String.valueOf(j), String.valueOf(j)});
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
        return insert("assignments", contentValues);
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
        sb2.append(scheduleClause("service_assignments"));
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
        List<Object> arrayList = new ArrayList<>();
        addArgs(arrayList, BaseDatabase.nameFieldsShort(civilDate));
        arrayList.add(String.valueOf(j));
        arrayList.add(str);
        // An existing assignment is matched by date, location and start hour. The group ids are
        // applied after the row is updated or inserted, using its row id.
        long rowId = findId("service_assignments", sb2.toString(), arrayList);
        if (rowId != 0) {
            if (!update("service_assignments", contentValues, rowId)) {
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
        return queryAbsences(str, z, groupFilter(str2, groupItem, i2), groupFilterArgs(str2, groupItem, i2));
    }

    public Cursor getLocation(long j) {
        return queryById("locations", locationsQuery(true).getColumns(), j);
    }

    public Cursor queryStudentsWithFilters(String str, String str2, CommonHelper.GroupItem groupItem, int i2, int i3, boolean z, boolean z2, boolean z3) {
        return queryStudentsWithTalks(str, buildStudentFilter(str2, groupItem, i2), buildStudentWhere(str2, groupItem, i2), i3, z, z2, z3, 0);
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
            str18 = nameParts.lastName;
            str17 = nameParts.firstName;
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
        contentValues.put("FirstName", normalizeText(str17));
        contentValues.put("LastName", normalizeText(str18));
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
        long studentId = queryLong("students", "_id", sb.toString(), arrayList2, -1);
        if (studentId == -1) {
            contentValues.put("Frequency", Integer.valueOf(100));
            long insertedId = insert("students", contentValues);
            if (insertedId != -1) {
                saveListTalks(insertedId, contentValues, true);
                return true;
            }
        } else if (update("students", contentValues, studentId)) {
            saveListTalks(studentId, contentValues, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpenForWrite() {
        // Returns true only when checkTable confirms both tables.
        return checkTable("students") && checkTable("specialweeks");
    }

    public ContentValues buildLocationValues(String str, long j, int i2, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", str);
        contentValues.put("idGroup", Long.valueOf(j));
        contentValues.put("Disabled", Integer.valueOf(i2));
        contentValues.put("Notes", normalizeText(str2));
        return contentValues;
    }

    public long insertTaskAssignment(ContentValues contentValues) {
        return insert("tasks_assignments", contentValues);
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
        List<Object> arrayList = new ArrayList<>();
        arrayList.add(str);
        SelectBuilder selectBuilder = new SelectBuilder("locations");
        selectBuilder.addColumn("_id");
        selectBuilder.addColumn("idGroup");
        return queryWithList("locations", selectBuilder.getColumns(), sb.toString(), arrayList, "Name", "1");
    }

    public boolean saveSpecialWeek(DateUtils.CivilDate civilDate, int i2) {
        ContentValues buildSpecialWeekValues = buildSpecialWeekValues(civilDate, i2, null);
        StringBuilder sb = new StringBuilder();
        sb.append(betweenClause("specialweeks", "Week"));
        // The date is moved to the start of its week before the lookup, so every date in one week
        // finds the same special-week row.
        long weekId = findIdWithArgs("specialweeks", sb.toString(), BaseDatabase.nameFieldsShort(DateUtils.startOfWeek(civilDate)));
        if (weekId == 0) {
            if (insertSpecialWeek(buildSpecialWeekValues) == -1) {
                return false;
            }
            return true;
        } else if (!updateSpecialWeek(weekId, buildSpecialWeekValues)) {
            return false;
        } else {
            return true;
        }
    }

    public ContentValues buildPlaceValues(String str, long j, EditTextPlace editTextPlace, int i2, String str2) {
        ContentValues buildLocationValues = buildLocationValues(str, j, i2, str2);
        editTextPlace.fillValues(buildLocationValues);
        return buildLocationValues;
    }

    public long insertTaskParticipant(ContentValues contentValues) {
        return insert("tasks_participants", contentValues);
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
        return rawQuery(sb.toString(), new String[]{String.valueOf(j)});
    }

    public Cursor searchByName(CharSequence charSequence) {
        // The cast needs the argument to be a String. Any other CharSequence throws
        // ClassCastException.
        return queryRowsForCongregation("Name", (String) charSequence, -2, 6, false, false);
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
        selectBuilder.addColumnAs("publictalks_assignments", "_id", "_id");
        selectBuilder.addColumn("IdContact");
        selectBuilder.addColumn("thumbnailUri");
        selectBuilder.addColumn("Rating");
        selectBuilder.addColumn("Status");
        selectBuilder.addColumn("Pioneer");
        selectBuilder.addColumn("PhoneMobile");
        selectBuilder.addColumn("Email");
        selectBuilder.addTableColumns("publictalks_assignments", "");
        selectBuilder.addColumnAs("publictalks_assignments", "Confirmed", "Confirmed");
        selectBuilder.addColumnAs("publictalks_assignments", "Prayer", "Prayer");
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
        sb2.append(BaseDatabase.leftJoinClause("publictalks_assignments", "students", "idStudent", "_id"));
        sb2.append(BaseDatabase.leftJoinClause("students", str2, "idCongregation", "_id"));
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
        return rawQueryWithList(sb2.toString(), arrayList);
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
        contentValues.put("FirstName", normalizeText(str));
        contentValues.put("LastName", normalizeText(str2));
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
        contentValues.put("PhoneMobile", normalizeText(str5));
        contentValues.put("Email", normalizeText(str6));
        if (!StringUtils.isEmpty(str7)) {
            contentValues.put("Notes", str7);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList arrayList = new ArrayList();
        sb.append(localClause(scopedStudentClause(str, str2)));
        long studentId = queryLong("students", "_id", sb.toString(), arrayList, -1);
        if (studentId == -1) {
            // Chairman is set to 0 only on insert. Updates leave it unchanged.
            contentValues.put("Chairman", num);
            return insert("students", contentValues) != -1;
        } else if (update("students", contentValues, studentId)) {
            return true;
        } else {
            return false;
        }
    }

    public ContentValues buildMeetingValues(boolean z, DateUtils.CivilDate civilDate, int i2, String str, String str2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("WeekendMeeting", CommonHelper.boolToInt(Boolean.valueOf(z)));
        // The week columns hold the start of the week containing the date. The date columns hold
        // the date itself.
        DateUtils.startOfWeek(civilDate).putValues(contentValues, "Week");
        civilDate.putDate(contentValues);
        contentValues.put("DayOfWeek", Integer.valueOf(i2));
        contentValues.put("Hour", str);
        contentValues.put("Notes", normalizeText(str2));
        return contentValues;
    }

    public boolean addTaskParticipants(long j, String str) {
        // Inserts one link for each student in the comma-separated id list str that is not yet
        // linked to task j. Repeating the call with the same ids adds nothing. j is written into
        // the SQL text, and the single parameter is the task id for the NOT IN check.
        return execute("INSERT INTO tasks_participants (idParticipant, idTask)  SELECT _id," + j + " FROM students WHERE _id" + " IN (" + str + ")    AND _id" + " NOT IN (Select " + "idParticipant" + " From " + "tasks_participants" + " Where " + "idTask" + "=?   And " + "idParticipant" + " IN (" + str + ")) ", new Object[]{String.valueOf(j)});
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
        return queryLocationsWhere(str, sb.toString(), arrayList, i2, false, z);
    }
}
