package com.service.meetingschedule;

import android.content.Context;

/**
 * Texts shared by the meeting lists and editors.
 */
public class MeetingTexts {

    /**
     * The week_types entry of a special-week type, 0 to 6. Other values give "".
     */
    public static String getWeekTypeText(Context context, int weekType) {
        String[] names = context.getResources().getStringArray(R.array.week_types);
        return weekType >= 0 && weekType < names.length ? names[weekType] : "";
    }
}
