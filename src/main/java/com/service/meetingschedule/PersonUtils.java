package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;

import com.service.common.DateUtils;
import util.StringUtils;

/**
 * Names of the parts people are assigned to, from the Assignment codes of the assignments table:
 * 0 a part with its own title (OtherTxt), 5 discussion, 10 Bible reading, 20 starting a
 * conversation, 30, 40 and 50 return visits, 60 Bible study, 65 explaining, 66 and 70 talk. A
 * negative code marks a special week, as minus its WeekType.
 */
public class PersonUtils {

    /**
     * Unknown codes give null. The names are the same for every date.
     */
    public static String getAssignmentName(Context context, int assignment, DateUtils.CivilDate date) {
        if (assignment < 0)
            return MeetingTexts.getWeekTypeText(context, -assignment);
        switch (assignment) {
            case 0:
                return context.getString(R.string.other);
            case 5:
                return context.getString(R.string.discussion);
            case 10:
                return context.getString(R.string.colDayCbs_StudentReading);
            case 20:
                return context.getString(R.string.colDayMS_StudentStart);
            case 30:
            case 40:
            case 50:
                return context.getString(R.string.colDayMS_ReturnRevisit);
            case 60:
                return context.getString(R.string.colDayMS_BibleStudy);
            case 65:
                return context.getString(R.string.colDayMS_StudentExplain);
            case 66:
            case 70:
                return context.getString(R.string.colDayMS_Talk);
            default:
                return null;
        }
    }

    /**
     * Every coded part is given to a student; 0 (own title) and special weeks need not be.
     */
    public static boolean hasStudent(int assignment) {
        return assignment > 0;
    }

    /**
     * The demonstrations (20 to 65) are the parts with an assistant.
     */
    public static boolean hasAssistant(int assignment) {
        return assignment >= 20 && assignment <= 65;
    }

    public static String getPartTitle(Context context, int typeId, DateUtils.CivilDate date) {
        return getAssignmentName(context, typeId, date);
    }

    /**
     * The code is read from column i. Code 0 gives the text of the "OtherTxt" column with the same
     * suffix, e.g. "OtherTxtPrev" for "AssignmentPrev".
     */
    public static String getAssignmentText(Context context, Cursor cursor, int i, DateUtils.CivilDate date, String prefix) {
        int assignment = cursor.getInt(i);
        int other = cursor.getColumnIndex("OtherTxt".concat(prefix));
        if (assignment == 0 && other >= 0 && !StringUtils.isEmpty(cursor.getString(other)))
            return cursor.getString(other);
        return getAssignmentName(context, assignment, date);
    }

    public static String getHallAssignmentText(Context context, Cursor cursor, int i, String prefix) {
        return getAssignmentText(context, cursor, i, null, prefix);
    }

    public static String getAssignmentText(Context context, Cursor cursor, int i) {
        return getAssignmentText(context, cursor, i, null, "");
    }
}
