/*
 * An abstract type with no members.
 */
package com.service.meetingschedule;

public abstract class ScheduleBase
{
}
