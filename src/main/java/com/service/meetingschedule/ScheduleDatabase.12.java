package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.TimeOfDay;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor column aliases produced by buildStudentsQuery, such as "DayOfWeekLast" and "YearPrev".
 * Code that reads the cursor should use these constants rather than retyping the names.
 */
public class ScheduleDatabase extends BaseDatabase {

    public static final String DAY_OF_WEEK_LAST = "DayOfWeek".concat("Last");
    public static final String DAY_OF_WEEK_PREV = "DayOfWeek".concat("Prev");
    public static final String DAY_OF_WEEK_NEXT = "DayOfWeek".concat("Next");
    public static final String YEAR_LAST = "Year".concat("Last");
    public static final String YEAR_PREV = "Year".concat("Prev");
    public static final String YEAR_NEXT = "Year".concat("Next");

    private enum JoinType {
        NoJoin,
        LeftJoin,
        InnerJoin
    }

    /**
     * One list entry read from the current cursor row. The int arguments are column indexes into
     * that cursor, not values.
     */
    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;

        ScheduleRow(Context context, Cursor cursor, int idPublisher, int full_name, int sex, int congregation, int group_assistant, int publisher_status, int full_name_generated, boolean showPublisherMode) {
            super(-1L, "", 0);
            this.status = cursor.getInt(publisher_status);

            // A row flagged as generated keeps the id -1 passed to super and gets only the
            // resource name. It never gets name2 or code.
            if (cursor.getInt(full_name_generated) == 1) {
                this.name = context.getString(2131755827);
            } else {
                this.id = cursor.getLong(idPublisher);
                this.name = cursor.getString(full_name);
                this.name2 = cursor.getString(congregation);

                // A local-status row with no congregation gets the formatted resource text instead
                // of an empty second line.
                if (StringUtils.isEmpty(name2) && PersonUtils.isLocalStatus(status)) {
                    this.name2 = CommonHelper.formatColoredTextFromRes(context, 2131755825, context.getString(2131755050));
                }
                // code becomes 1 when either column holds 1. Otherwise it keeps the 0 passed to
                // super.
                if (cursor.getInt(sex) == 1 || cursor.getInt(group_assistant) == 1) {
                    this.code = 1;
                }
            }

            if (showPublisherMode) {
                this.description = PersonUtils.getStatusText(context, cursor, publisher_status, "");
            } else {
                this.description = PersonUtils.getStatusShortText(context, cursor, publisher_status);
            }
        }

        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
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
        orderBuilder.addDateColumns();
        OrderBuilder orderBuilder3 = new OrderBuilder("service_assignments", false);
        orderBuilder3.addDateColumns();

        // Latest earlier assignment of the conductor on the same weekday, near the requested hour
        StringBuilder stringBuilder5 = new StringBuilder();
        stringBuilder5.append("(Select ").append("_id").append(" From ").append("service_assignments");
        stringBuilder5.append(" Where ").append(beforeDateCondition("service_assignments"));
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
        stringBuilder2.append(" Where ").append(beforeDateCondition("service_assignments"));
        stringBuilder2.append("   And ").append("service_assignments").append(".").append("idConductor").append("=").append("students").append(".").append("_id");

        if (containsId) {
            stringBuilder2.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
        }

        stringBuilder2.append(" Order by ").append(orderBuilder3).append(" Limit 1)");

        // First later assignment of the conductor
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append("(Select ").append("_id").append(" From ").append("service_assignments");
        stringBuilder3.append(" Where ").append(afterDateCondition("service_assignments"));
        stringBuilder3.append("   And ").append("service_assignments").append(".").append("idConductor").append("=").append("students").append(".").append("_id");

        if (containsId) {
            stringBuilder3.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
        }

        stringBuilder3.append(" Order by ").append(orderBuilder).append(" Limit 1)");
        SelectBuilder selectBuilder = new SelectBuilder("students");
        selectBuilder.addColumn("_id");
        selectBuilder.addExpression(null, studentNameSql(this.context), "FullName");
        selectBuilder.addColumn("FirstName");
        selectBuilder.addColumn("LastName");
        selectBuilder.addColumn("IdContact");
        selectBuilder.addColumn("thumbnailUri");
        selectBuilder.addColumn("Status");
        selectBuilder.addColumn("Pioneer");
        selectBuilder.addDateColumn("Bapt");
        selectBuilder.addDateColumn("Birth");
        // A missing frequency counts as 100, which leaves the distances below unscaled.
        selectBuilder.addTableColumnWithDefault("students", "FieldServiceMeetingFrequency", "100", "Frequency");
        selectBuilder.addAliased(stringBuilder5.toString(), "IdLast");
        selectBuilder.addAliased(stringBuilder2.toString(), "IdPrev");
        selectBuilder.addAliased(stringBuilder3.toString(), "IdNext");
        stringBuilder.append(" SELECT ").append("students").append(".* ");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Year").append(" AS ").append(YEAR_LAST);
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Month").append(" AS ").append("MonthLast");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("Day").append(" AS ").append("DayLast");
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("DayOfWeek").append(" AS ").append(DAY_OF_WEEK_LAST);
        stringBuilder.append(", ").append("AssignmentLast").append(".").append("HourStart").append(" AS ").append("HourStartLast");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Year").append(" AS ").append(YEAR_PREV);
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Month").append(" AS ").append("MonthPrev");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("Day").append(" AS ").append("DayPrev");
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("DayOfWeek").append(" AS ").append(DAY_OF_WEEK_PREV);
        stringBuilder.append(", ").append("AssignmentPrev").append(".").append("HourStart").append(" AS ").append("HourStartPrev");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Year").append(" AS ").append(YEAR_NEXT);
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Month").append(" AS ").append("MonthNext");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("Day").append(" AS ").append("DayNext");
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("DayOfWeek").append(" AS ").append(DAY_OF_WEEK_NEXT);
        stringBuilder.append(", ").append("AssignmentNext").append(".").append("HourStart").append(" AS ").append("HourStartNext");
        // The date is inlined as a number, not bound, so it adds no placeholder. Distance is
        // weighted by Frequency as a percentage. For example, a distance of 14 with Frequency 50
        // gives 7.
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateExpression("AssignmentLast")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimeLast");
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateExpression("AssignmentPrev")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimePrev");
        stringBuilder.append(", ABS(").append(time).append(" - ").append(dateExpression("AssignmentNext")).append(") * ").append("Frequency").append(" / 100 AS ").append("TimeNext");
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
        String[] dateSelection = dateArgs(date);
        addArgs(selectionArgs, dateSelection);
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

        addArgs(selectionArgs, dateSelection);

        if (containsId) {
            selectionArgs.add(String.valueOf(id));
        }

        addArgs(selectionArgs, dateSelection);

        if (containsId) {
            selectionArgs.add(String.valueOf(id));
        }

        // extraArgs belong to extraWhere, whose placeholders come after all the subquery ones.
        addArgs(selectionArgs, extraArgs);
        return rawQuery(stringBuilder.toString(), selectionArgs);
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
        select.append(" SELECT ").append(midweekAssignmentsQuery(hasAssistant)).append(", ").append(fullNameExpression(context, "chairman")).append(" AS ").append("ChairmanLAMMName");
        select.append(", ").append("chairman").append(".").append("Favorite").append(" AS ").append("ChairmanLAMMFavorite");
        select.append(", ").append(fullNameExpression(context, "prayer_o")).append(" AS ").append("PrayerName_O");
        select.append(", ").append("prayer_o").append(".").append("Favorite").append(" AS ").append("PrayerFavorite_O");
        select.append(", ").append(fullNameExpression(context, "treasures")).append(" AS ").append("TreasuresName");
        select.append(", ").append("treasures").append(".").append("Favorite").append(" AS ").append("TreasuresFavorite");
        select.append(", ").append(fullNameExpression(context, "gems")).append(" AS ").append("GemsName");
        select.append(", ").append("gems").append(".").append("Favorite").append(" AS ").append("GemsFavorite");

        if (hasCounselor1) {
            select.append(", ").append(fullNameExpression(context, "counselor1")).append(" AS ").append("Counselor1Name");
            select.append(", ").append("counselor1").append(".").append("Favorite").append(" AS ").append("Counselor1Favorite");
        }
        if (hasCounselor2) {
            select.append(", ").append(fullNameExpression(context, "counselor2")).append(" AS ").append("Counselor2Name");
            select.append(", ").append("counselor2").append(".").append("Favorite").append(" AS ").append("Counselor2Favorite");
        }

        select.append(", ").append(fullNameExpression(context, "living1")).append(" AS ").append("Living1Name");
        select.append(", ").append("living1").append(".").append("Favorite").append(" AS ").append("Living1Favorite");
        select.append(", ").append(fullNameExpression(context, "living2")).append(" AS ").append("Living2Name");
        select.append(", ").append("living2").append(".").append("Favorite").append(" AS ").append("Living2Favorite");
        select.append(", ").append(fullNameExpression(context, "living3")).append(" AS ").append("Living3Name");
        select.append(", ").append("living3").append(".").append("Favorite").append(" AS ").append("Living3Favorite");
        select.append(", ").append(fullNameExpression(context, "congregation_bs")).append(" AS ").append("CongregationBSName");
        select.append(", ").append("congregation_bs").append(".").append("Favorite").append(" AS ").append("CongregationBSFavorite");
        select.append(", ").append(fullNameExpression(context, "reader_bs")).append(" AS ").append("ReaderBSName");
        select.append(", ").append("reader_bs").append(".").append("Favorite").append(" AS ").append("ReaderBSFavorite");
        select.append(", ").append(fullNameExpression(context, "prayer_c")).append(" AS ").append("PrayerName_C");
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

        updateOrInsert("family", values, "idStudent", -1L);
        seedFamilyOperations();
    }

    private SelectBuilder buildPublicTalksQuery() {
        SelectBuilder builder = new SelectBuilder("publictalks_assignments");

        builder.addColumn("_id");
        builder.addDateColumn("Week");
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
        return findFirstId("students", builder, selection);
    }

    private StringBuilder buildPublisherSchedulesQuery(String sort_field, boolean show_sex, StringBuilder studentClause) {
        SelectBuilder builder = buildScheduleColumns(show_sex);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" SELECT ").append(builder);
        stringBuilder.append(" FROM ").append("publishers_schedules");

        // The students join is added under the same flag that makes buildScheduleColumns add
        // FullName. Keep the two in step.
        if (show_sex) {
            stringBuilder.append(joinOn("publishers_schedules", "students", "idPublisher", "_id"));
        }

        return stringBuilder.append(" WHERE ").append(studentClause).append(" ORDER BY ").append(sort_field);
    }

    private static SelectBuilder buildStudentListQuery(Context context, boolean show_photo) {
        SelectBuilder builder = buildStudentListColumns(context, show_photo);
        builder.addColumn("SexMF");
        builder.addColumn("FieldServiceMeeting");
        // Frequencies default to 100, the same neutral value buildStudentsQuery uses for its
        // weighting.
        builder.addColumnWithDefault("FieldServiceMeetingFrequency", "100");
        builder.addColumn("PublicWitnessing");
        builder.addColumnWithDefault("PublicWitnessingFrequency", "100");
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
        builder.addDateColumn("Ini");
        builder.addDateColumn("End");
        builder.addColumn("availability");
        builder.addColumn("Notes");

        if (show_sex) {
            builder.addAliased(getDefaultStudentName(), "FullName");
        }
        return builder;
    }
}
