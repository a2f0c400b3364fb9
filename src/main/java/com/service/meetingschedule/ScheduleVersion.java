/*
 * Lists the form layouts the resource lookups switch on, plus notRecognized.
 */
package com.service.meetingschedule;

public enum ScheduleVersion
{
    normal,
    v2019, en2019, br2019, v2020, v2020B, normalFR, normalPT, normalZH, normalRO, normalRU, normalBR, v2021,
    v2023,
    notRecognized
}
