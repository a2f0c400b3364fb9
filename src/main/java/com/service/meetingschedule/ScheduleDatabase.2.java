package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.StringUtils;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schedule queries and row models. Several queries add group header rows with UNION ALL, and those
 * header rows must match the main SELECT column for column.
 */
public class ScheduleDatabase extends BaseDatabase {

    public static final String dayIni = "Day".concat("Ini");
    public static final String monthIni = "Month".concat("Ini");

    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;

        ScheduleRow(Context context, Cursor cursor, int idColumn, int nameColumn, int fieldsColumn, int fieldsColumn2,
              int atendedColumn2, int statusColumn, int availableColumn, boolean description2) {
            // Defaults that remain when the row is flagged available: id -1, name from the
            // "available" string, code 0.
            super(-1L, "", 0);
            this.status = cursor.getInt(statusColumn);
            if (cursor.getInt(availableColumn) == 1) {
                this.name = context.getString(R.string.available);
            } else {
                this.id = cursor.getLong(idColumn);
                this.name = cursor.getString(nameColumn);
                this.name2 = cursor.getString(fieldsColumn2);
                // A placeholder is shown only when the second name is empty and the status
                // requires a name.
                if (StringUtils.isEmpty(this.name2) &&
                        AssignmentRows.requiresName(this.status)) {
                    this.name2 = CommonHelper.formatColoredTextFromRes(context, R.string.null_value_twice_row,
                            context.getString(R.string.null_value));
                }
                // code becomes 1 if either flag column equals 1, otherwise it keeps 0 from the
                // constructor.
                if (cursor.getInt(fieldsColumn) == 1 || cursor.getInt(atendedColumn2) == 1) {
                    this.code = 1;
                }
            }
            if (description2) {
                this.description = AssignmentRows.formatDetails(context, cursor, statusColumn, "");
            } else {
                this.description = AssignmentRows.formatSummary(context, cursor, statusColumn);
            }
        }

        /**
         * Returns true when name2 is empty, so a caller gets true for a row with no second name.
         */
        boolean hasName() {
            return StringUtils.isEmpty(this.name2);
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
        q.addCount("_id", "Invitations");
        q.addDateColumns("Week");

        // The dates are matched on the year, month and day column pairs, and grouped on the same
        // three columns so each date gives one row.
        String tableClause = " SELECT " + q +
                " FROM " + tableDates +
                leftJoinAs(tableDates, tableInvites, null, "Year".concat("Week"),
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
    private String[] buildSelectionArgs(DateUtils.CivilDate date, int code) {
        List list = new ArrayList();
        DateUtils.PeriodSpec period = new DateUtils.PeriodSpec(date, code);
        addSelectionArgs(list, nameFields(DateUtils.getRangeEnd(period)));
        addSelectionArgs(list, nameFields((DateUtils.getRangeStart(period))));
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
                addRangeArgs(list, nameFields(DateUtils.today()));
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
        return combineArgs(whereClause, arr);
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
        sb.append(join("absences", "students", "idPublisher", "_id"));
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
            sb.append(join("absences", "students", "idPublisher", "_id"));
            sb.append(" WHERE ");
            sb.append(whereClause2);

            // whereClause2 appears twice once the header part is added, so the arguments must be
            // doubled to fill both sets of placeholders.
            selectionArgs2 = duplicateArgs(selectionArgs2);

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
        q.addExpression("(Select _id " +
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
            str = getDefaultCongregationName();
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
            sb.append(join("students", "publictalks_speakers", "_id", "idStudent"));
        if (whereClause.length() > 0)
            sb.append(" WHERE " + whereClause);
        sb.append(" ) AS " + "students" +
                leftJoinAs("students", "publictalks_assignments", "TableLast", "IdLast", "_id") +
                leftJoinAs("TableLast",
                        "publictalks", "TableLastTalk", "idTalk", "_id") +
                leftJoin("students", "congregation", "idCongregation", "_id"));
        if (activityList2) {
            sb.append(join("students", "publictalks_speakers", "_id", "idStudent") +
                    join("publictalks_speakers", "publictalks", "idTalk", "_id"));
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
                    "students" + leftJoin("students", "congregation", "idCongregation", "_id"));
            if (activityList2) {
                sb.append(join("students", "publictalks_speakers", "_id", "idStudent") +
                        join("publictalks_speakers", "publictalks", "idTalk", "_id"));
            }
            if (whereClause.length() > 0) {
                sb.append(" WHERE " + whereClause);
            }
            // The WHERE text now occurs twice, so the argument list is doubled in place.
            duplicateArgList(selectionArgs);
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
}
