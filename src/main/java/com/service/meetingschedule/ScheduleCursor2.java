/*
 * Adapts a list of assignment records to a column-based cursor with fourteen fixed columns: record
 * id, week type, special event id, the week date split into year, month and day, the record date
 * split the same way, meeting type, and four text fields. The constructor fixes the column order,
 * and getInt, getLong, getString, isNull and getType all switch on that same index, so the column
 * list and every switch must be changed together. Each getter reads the list element at the
 * inherited position and casts it to an assignment record on every access.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import cursors.ListCursor;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a list of assignment records as a cursor, one row per record.
 */
public class ScheduleCursor2 extends ListCursor {
    /**
     * The same list handed to the superclass, kept here so the getters can cast its elements to
     * assignment records.
     */
    private List items;

    /**
     * Every element must be an assignment record, because each getter casts without checking.
     */
    public ScheduleCursor2(List items) {
        super(items);
        this.items = items;

        // Position in this list is the index every getter switches on; for example, "Caption" is
        // added eleventh, so it is read as column 10.
        columnNames = new ArrayList<>();
        columnNames.add("_id");
        columnNames.add("WeekType");
        columnNames.add("idSpecialEvent");
        columnNames.add(ScheduleDatabase.yearWeek);
        columnNames.add(ScheduleDatabase.monthWeek);
        columnNames.add(ScheduleDatabase.dayWeek);
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");
        columnNames.add("Meeting");
        columnNames.add("Caption");
        columnNames.add("Assignment");
        columnNames.add("Notes");
        columnNames.add("AttendantListIds");
    }

    @Override
    public int getInt(int columnIndex) {
        // Integer view of columns 0 to 9, where id and special event id are cast to int; text
        // columns 10 to 13 and unknown indices give 0. It does not consult isNull, so an unset
        // date still returns whatever numbers it holds.
        switch(columnIndex) {
            case 0: return (int)((ScheduleDatabase.AssignmentRecord3)items.get(position)).id;
            case 1: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekType;
            case 2: return (int)((ScheduleDatabase.AssignmentRecord3)items.get(position)).specialEventId;
            case 3: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.year;
            case 4: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.month;

            case 5: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.day;

            case 6: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.year;
            case 7: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.month;

            case 8: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.day;

            case 9: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).meetingType;
            default: return 0;
        }
    }

    @Override
    public long getLong(int columnIndex) {
        // Same mapping as getInt, but id and special event id are returned without the int cast,
        // so they keep their full range here.
        switch(columnIndex) {
            case 0: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).id;
            case 1: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekType;
            case 2: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).specialEventId;
            case 3: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.year;
            case 4: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.month;
            case 5: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.day;

            case 6: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.year;
            case 7: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.month;
            case 8: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.day;
            case 9: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).meetingType;
            default: return 0L;
        }
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        // Null cells give null instead of text; for example, a record with weekType 0 returns null
        // for columns 1 and 2 rather than "0". Indices outside 0 to 13 fall through to the final
        // null.
        if (!isNull(columnIndex))
            switch(columnIndex) {
                case 0: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).id);
                case 1: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekType);
                case 2: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).specialEventId);
                case 3: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.year);
                case 4: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.month);
                case 5: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.day);
                case 6: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.year);
                case 7: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.month);
                case 8: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.day);
                case 9: return String.valueOf(((ScheduleDatabase.AssignmentRecord3)items.get(position)).meetingType);
                case 10: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).caption;
                case 11: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).assignment;
                case 12: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).notes;
                case 13: return ((ScheduleDatabase.AssignmentRecord3)items.get(position)).attendantIds;
            }
        return null;
    }

    @Override
    public boolean isNull(int index) {
        boolean isNull = false;
        switch (index) {
            case 1:
            case 2:
                // The special event id is judged null by the week type, not by its own value, so
                // both columns go null together.
                isNull = (((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekType == 0);
                break;
            case 3:
            case 4:
            case 5:
                // The null check comes first so that isUnset is never called on a missing week
                // date.
                isNull = ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate == null || ((ScheduleDatabase.AssignmentRecord3)items.get(position)).weekDate.isUnset();
                break;
            case 6:
            case 7:
            case 8:
                isNull = ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date == null || ((ScheduleDatabase.AssignmentRecord3)items.get(position)).date.isUnset();
                break;

            case 10:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.AssignmentRecord3)items.get(position)).caption);
                break;
            case 11:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.AssignmentRecord3)items.get(position)).assignment);
                break;
            case 12:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.AssignmentRecord3)items.get(position)).notes);
                break;
            case 13:
                isNull = StringUtils.isNullOrEmpty(((ScheduleDatabase.AssignmentRecord3)items.get(position)).attendantIds);
                break;
        }
        return isNull;
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0;
    }

    @Override
    public float getFloat(int columnIndex) {
        return 0;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return new byte[0];
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    }

    @Override
    public int getType(int columnIndex) {
        // Columns 0 to 9 report integer and 10 to 13 report string, matching getInt and getString.
        // The reported type stays the same for null cells, and any other index reports the null
        // type.
        switch (columnIndex) {
            case 0: //    _id
            case 1: //    WeekType
            case 2: //    idSpecialEvent
            case 3: //    yearWeek
            case 4: //    monthWeek
            case 5: //    dayWeek

            case 6: //    Year
            case 7: //    Month
            case 8: //    Day
            case 9: //    Meeting
                return FIELD_TYPE_INTEGER;
            case 10: //    Caption
            case 11: //    Assignment
            case 12: //    Notes
            case 13: //    AttendantListIds
                return FIELD_TYPE_STRING;
        }
        return FIELD_TYPE_NULL;
    }
}
