package com.service.meetingschedule;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * View helpers for the schedule lists.
 */
public class ScheduleViews {

    /**
     * Bold for today's row, normal otherwise, so a recycled row loses the mark.
     */
    public static void markToday(Context context, View view, boolean today) {
        ((TextView) view).setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
    }
}
