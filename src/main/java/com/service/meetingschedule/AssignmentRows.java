package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.DateUtils;
import util.StringUtils;

/**
 * Texts of the assignment rows in the schedule lists and their exports.
 */
public class AssignmentRows {

    /**
     * The period a list shows, by the period types of BaseDatabase.buildPeriodClause: a day (0),
     * a month (1), the two, three or six months up to the date's (8, 2, 3), a year (4), the
     * service year from September (5; 9 also takes the year before), a week (6) or from the month
     * on (10, 11). Other types give "".
     */
    public static String getSubtitle(Context context, DateUtils.CivilDate date, int option) {
        switch (option) {
            case 0:
                return date.formatDate(context);
            case 1:
                return date.formatMonthYear(context);
            case 2:
            case 3:
            case 8:
                DateUtils.CivilDate start = date.copy();
                start.addMonths(option == 8 ? -1 : option == 2 ? -2 : -5);
                return StringUtils.joinWith(start.formatMonthYear(context), " - ", date.formatMonthYear(context));
            case 4:
                return String.valueOf(date.year);
            case 5:
                return date.year + "/" + (date.year + 1);
            case 9:
                return (date.year - 1) + "/" + (date.year + 1);
            case 6:
                return date.formatWeek(context);
            case 10:
            case 11:
                return context.getString(R.string.txt_starting_date_format, date.formatMonthYear(context));
            default:
                return "";
        }
    }

    public static String formatAssignmentCell(Context context, Cursor cursor, int i) {
        return PersonUtils.getAssignmentText(context, cursor, i);
    }

    public static String formatAssignmentCellForExport(Context context, Cursor cursor, int i) {
        return formatAssignmentCell(context, cursor, i);
    }

    /**
     * Halls 1 and 2 are the two extra halls; the main hall, 0, has no name.
     */
    public static String getHallName(Context context, int hall) {
        if (hall == 1)
            return context.getString(R.string.neck_sort_position_hall_a_prefix);
        if (hall == 2)
            return context.getString(R.string.neck_sort_position_hall_b_prefix);
        return "";
    }

    public static String formatHallName(Context context, Cursor cursor, int i) {
        return getHallName(context, cursor.getInt(i));
    }
}
