package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import app.db.BaseDatabase;
import java.util.List;
import util.ErrorReporter;
import util.StringUtils;

public class ScheduleDatabase extends BaseDatabase {
    public static final String monthWeek = "Month".concat("Week");
    public static final String monthIni = "Month".concat("Ini");

    public static class ScheduleRow extends ScheduleDatabase.BaseItem {
        String name2;
        String description;
        int status;

        /**
         * A row whose colIni column is 1 is a block row. Its name comes from a string resource,
         * and id is left as passed to super. Other rows take id and names from the cursor. code
         * becomes 1 when either the colName2 or the colBlockSister column is 1. description is
         * built from colBlockMother in both cases.
         */
        ScheduleRow(Context context, Cursor cursor, int colIdx, int colName, int colName2, int colBlock,
                     int colBlockSister, int colBlockMother, int colIni, boolean isSchedule) {
            super(-1L, "", 0);
            boolean isBlock;
            status = cursor.getInt(colBlockMother);
            isBlock = cursor.getInt(colIni) == 1;
            if (isBlock) {
                name = context.getString(2131755827);
            } else {
                id = cursor.getLong(colIdx);
                name = cursor.getString(colName);
                name2 = cursor.getString(colBlock);
                if (StringUtils.isEmpty(name2) && PersonUtils.needsDefaultName(status)) {
                    name2 = CommonHelper.formatString(context,
                            2131755825,
                            context.getString(2131755050));
                }
                if (cursor.getInt(colName2) == 1 || cursor.getInt(colBlockSister) == 1) {
                    code = 1;
                }
            }
            if (isSchedule) {
                description = PersonUtils.getScheduleText(context, cursor, colBlockMother, "");
            } else {
                description = PersonUtils.getStatusText(context, cursor, colBlockMother);
            }
        }

        boolean hasName() {
            return StringUtils.isEmpty(name2);
        }
    }

    private BaseDatabase.SelectBuilder absenceProjection(boolean withNames) {
        BaseDatabase.SelectBuilder projection = new BaseDatabase.SelectBuilder("absences");
        projection.addColumn("_id");
        projection.addColumn("idPublisher");
        projection.addDateColumns("Ini");
        projection.addDateColumns("End");
        projection.addColumn("Notes");
        if (withNames) {
            projection.addExpression(getDefaultStudentName(), "FullName");
            projection.addJoinedColumn("students", "FirstName", "FirstName");
            projection.addJoinedColumn("students", "LastName", "LastName");
            projection.addJoinedColumn("students", "IdContact", "IdContact");
            projection.addJoinedColumn("students", "thumbnailUri", "thumbnailUri");
            projection.addJoinedColumn("students", "Pioneer", "Pioneer");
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
                                   MeetingProfiles.Flags profile,
                                   StringBuilder studentFilter,
                                   String[] studentArgs) {
        if (preference == -2000) {
            return studentBasedQuery(mode, weekBase, preference, includeInactive,
                    cachedFilter, removeDisabled,
                    withAbsence,
                    studentFilter,
                    studentArgs);
        }
        boolean showBlocks = GroupingSettings.groupsByStatus(preference, includeInactive, withAbsence);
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
            groupDesc.append(getResourceString(2131755463));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(3);
            groupDesc.append(" Then '");
            groupDesc.append(getResourceString(2131755559));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(1);
            groupDesc.append(" Then '");
            groupDesc.append(getResourceString(2131755875));
            groupDesc.append("' ");
            groupDesc.append(" Else Case When ");
            groupDesc.append("SexMF");
            groupDesc.append("=0 then '");
            groupDesc.append(getResourceString(2131755606));
            groupDesc.append("' Else '");
            groupDesc.append(getResourceString(2131755605));
            groupDesc.append("' End End AS ");
            groupDesc.append("GroupDesc");
        } else {
            groupDesc.append(", Case ");
            groupDesc.append("Status");
            groupDesc.append(" When ");
            groupDesc.append(4);
            groupDesc.append(" Then '");
            groupDesc.append(getResourceString(2131755462));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(3);
            groupDesc.append(" Then '");
            groupDesc.append(getResourceString(2131755556));
            groupDesc.append("' ");
            groupDesc.append(" When ");
            groupDesc.append(1);
            groupDesc.append(" Then '");
            groupDesc.append(getResourceString(2131755875));
            groupDesc.append("' ");
            groupDesc.append(" Else '");
            groupDesc.append(getResourceString(2131755446));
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
        columnsSql.addColumnOrDefault("PrayersFrequency", "100");
        extraNull.append(", Null");
        extraNull.append(", Null");


        // Columns from Chairman to CBE / PTC Readers --------------------------------------------------
        if (profile.profilePtc && !profile.profileCbe && !profile.profileLmmo) {
            columnsSql.addColumn("Chairman");
            columnsSql.addColumnOrDefault("ChairmanFrequency", "100");
            extraNull.append(", Null");
            extraNull.append(", Null");
        } else {
            if (profile.profileLmmo) {
                columnsSql.addColumn("ChairmanLAMM");
                columnsSql.addColumnOrDefault("ChairmanLAMMFrequency", "100");
                columnsSql.addColumn("Treasures");
                columnsSql.addColumnOrDefault("TreasuresFrequency", "100");
                columnsSql.addColumn("Gems");
                columnsSql.addColumnOrDefault("GemsFrequency", "100");
                columnsSql.addColumn("discussion");
                columnsSql.addColumnOrDefault("DiscussionFrequency", "100");
                columnsSql.addColumn("Counselor");
                columnsSql.addColumnOrDefault("CounselorFrequency", "100");
                columnsSql.addColumn("Living");
                columnsSql.addColumnOrDefault("LivingFrequency", "100");
                columnsSql.addColumn("CongregationBS");
                columnsSql.addColumnOrDefault("CongregationBSFrequency", "100");
                columnsSql.addColumn("ReaderBS");
                columnsSql.addColumnOrDefault("ReaderBSFrequency", "100");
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
                columnsSql.addColumnOrDefault("ChairmanFrequency", "100");
                columnsSql.addColumn("ReaderW");
                columnsSql.addColumnOrDefault("ReaderWFrequency", "100");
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
            finalArgs = duplicateArgs(studentArgs);
        }

        query.append(" ORDER BY ").append(groupBy).append(mode);

        return runQuery(query.toString(), finalArgs);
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
                .append(getResourceString(2131755463))
                .append("' ")
                .append(" When ")
                .append(3)
                .append(" Then '")
                .append(getResourceString(2131755559))
                .append("' ")
                .append(" When ")
                .append(2)
                .append(" Then '")
                .append(getResourceString(2131755447))
                .append("' ")
                .append(" When ")
                .append(1)
                .append(" Then '")
                .append(getResourceString(2131755872))
                .append("' ")
                .append(" Else '")
                .append(getResourceString(2131755573))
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
            cursor = runListQuery(query.toString(), filterArgs);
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
        projection.addDateColumns("Ini");
        projection.addDateColumns("End");
        projection.addColumn("Notes");
        if (withLocationName) {
            projection.addJoinedColumn("locations", "Name", "LocationName");
            projection.addJoinedColumn("locations", "idGroup", "idGroup");

            projection.addBuilderExpression(buildLocationGroupLabel(),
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
        result.append(buildSearchFilter("specialweeks", xId, "Notes"));
        return result.toString();
    }

    private SelectBuilder assignmentProjection() {
        SelectBuilder projection = new BaseDatabase.SelectBuilder("assignments");
        projection.addColumn("_id");
        projection.addColumn("idStudent");
        projection.addColumn("idAssistant");
        projection.addDateColumns("Week");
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
        return completeFilter(studentBaseFilter(studentTable));
    }
}
