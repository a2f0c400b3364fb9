package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    public static final String monthIni = "Month".concat("Ini"), YEAR_END ="Year".concat("End");

    public static class ScheduleRow extends BaseItem {
        int status;
        String name2;
        String description;
        ScheduleRow(final Context context, final Cursor cursor, final int idColumn, final int nameColumn, final int flagColumn, final int name2Column, final int otherFlagColumn, final int statusColumn, final int voidColumn, final boolean fullDescription){
            super(-1L, "", 0);
            status = cursor.getInt( statusColumn );
            // A void row keeps id -1, code 0 and a null name2, and gets only the void label as its
            // name. The description below is still filled in for void rows.
            if(cursor.getInt( voidColumn ) == 1){
                name = context.getString(R.string.void_);
            } else {
                id = cursor.getLong( idColumn );
                name = cursor.getString( nameColumn );
                name2 = cursor.getString( name2Column );
                // without a second name, some statuses show a default label
                if ( StringUtils.isEmpty(name2) && PersonUtils.usesCongregationLabel(status)) {
                    name2 = CommonHelper.formatColoredTextFromRes(context, R.string.text_was_string_within_congregation, context.getString(R.string.prefix_brother));
                }
                // code becomes 1 when either flag column is 1. Otherwise it stays at 0.
                if ( cursor.getInt( flagColumn ) == 1 || cursor.getInt( otherFlagColumn ) == 1) {
                    code = 1;
                }
            }
            if( fullDescription ){
                description = PersonUtils.getStatusText(context, cursor, statusColumn, "");
            } else {
                description = PersonUtils.getShortStatusText(context, cursor, statusColumn);
            }
        }
        boolean isName2Empty(){
            return StringUtils.isEmpty( name2 );
        }
    }
    private Cursor queryMeetingTimes(final DateUtils.CivilDate date, final boolean flag ){
        // The flag arguments come before the date arguments, matching the order of the two
        // conditions. The date is moved back to the start of its week first.
        final StringBuilder selection =  weekendMeetingWhere( flag ).append(" AND ").append(BaseDatabase.dateCondition("meetingtimes"));
        return queryTable(
            "meetingtimes",
            meetingTimesQuery().toColumnArray(),
            selection.toString(),
            concatArrays(toFlagArgs(flag), nameFields(DateUtils.startOfWeek( date )) ),
            buildOrderBy( "meetingtimes", "", true),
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
                addArgs( args, nameFields(DateUtils.today() ) );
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
        values.put("Notes", nullIfEmpty(notes));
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
            nextOrder.orderByDate();
            final BaseDatabase.OrderBuilder prevOrder = new BaseDatabase.OrderBuilder( "assignments", false );
            prevOrder.orderByDate();
            final StringBuilder prevQuery = new StringBuilder();
            prevQuery.append("(Select ").append( "_id" ).append(" From ").append( "assignments" ).append(" Where ")
                .append(BaseDatabase.dateBeforeCondition("assignments"))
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
                .append(BaseDatabase.dateCondition("assignments"))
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
                .append(BaseDatabase.dateCondition("assignments"))
                .append("   And ").append( BaseDatabase.dateLimitCondition("assignments") );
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
            recentQuery.append(" Order by ").append(" ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateToEpochSql("assignments")).append(") ").append(" Limit 1)");
            final List<String> args = new ArrayList<>();
            final BaseDatabase.SelectBuilder studentColumns = new BaseDatabase.SelectBuilder( "students" );
            studentColumns.addColumn( "_id" );
            studentColumns.addExpression( null, studentNameSql(context), "FullName" );
            studentColumns.addColumn( "FirstName" );
            studentColumns.addColumn( "LastName" );
            studentColumns.addColumn( "IdContact" );
            studentColumns.addColumn( "thumbnailUri" );
            studentColumns.addDateColumn( "Bapt" );
            studentColumns.addDateColumn( "Birth" );
            studentColumns.addColumnWithDefault("students", "Frequency", "100", "Frequency");
            studentColumns.addSubquery( prevQuery.toString(), "IdPrev" );
            studentColumns.addSubquery( nextQuery.toString(), "IdNext" );
            studentColumns.addSubquery( recentQuery.toString(), "IdRecent" );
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
                .append(", ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateToEpochSql("AssignmentPrev")).append(") * ").append( "Frequency" ).append(" / 100 AS ").append( "TimePrev" )
                .append(", ABS(").append(timestamp).append(" - ").append(BaseDatabase.dateToEpochSql("AssignmentNext")).append(") * ").append( "Frequency" ).append(" / 100 AS ").append( "TimeNext" );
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
                sql.append(" LEFT OUTER JOIN ").append( "midweek_assignments" ).append(" ON ").append( joinOnWeek( "midweek_assignments", "Week" ) );
            }
            if(!StringUtils.isEmpty( orderBy )) {
                sql.append(" ORDER BY ").append( orderBy );
            }
            // arguments follow the order of the placeholders in the subqueries
            final String[] weekArgs = nameFields(date);
            addArgs(args, weekArgs);
            args.add("0");
            if(hasId) {
                args.add(String.valueOf(excludedId));
            }
            addArgs(args, weekArgs);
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
            addArgs( args, nameFields( fromDate ) );
            addArgs( args, nameFields( toDate ) );
            addArgs( args, whereArgs );
            if( !assistant ) {
                final DateUtils.CivilDate monday = date.copy();
                monday.backToMonday();
                addArgs( args, nameFieldsShort( monday ) );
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
            if( GroupingSettings.groupsByStatus(filter, grouped,false) ){
                appendUnionNulls(sql, "Status", showAll);
                sql.append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null").append(", Null")
                    .append(", Null")
                    .append(", 0 AS ").append( "GroupSort").append( groupDesc )
                    .append(" FROM ").append( "students" ).append(" WHERE ").append( where );
                return rawQuery( sql.append(" ORDER BY ").append("Status").append(", ").append("GroupSort").append(", ").append(orderBy).toString(), repeatArgs(whereArgs) );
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
                        addHourArgs(args, date,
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
        selection.append(searchCondition("students", search,false))
            .append(" AND ").append( "idCongregation" ).append(" IS NULL ");
        // A disabled group, group id 5 and any group other than "all" each add one placeholder. No
        // group, or the "all" group, adds none, so the arguments must follow the same rule.
        if(group != null){
            if (group.isDisabled()){
                selection.append(" AND ").append( "students" ).append(".").append( "Disabled" ).append("=?");
            } else if(group.id == 5L) {
                selection.append(" AND ").append( "students" ).append(".").append( "Pioneer" ).append("=?");
            } else if(!group.isAll()) {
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
        return wrapSelection( selection.append(" AND ").append( "students" ).append(".").append( "_id" )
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
}
