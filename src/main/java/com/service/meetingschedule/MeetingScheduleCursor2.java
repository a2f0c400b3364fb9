/*
 * Exposes an in-memory list of ScheduleDatabase.MeetingRow objects through the Android Cursor API
 * as 28 columns whose names are set in the constructor. Every read uses the row at the inherited
 * position field, rows.get(position). Integer columns can be read with getInt, getLong and
 * getString, and text columns only with getString. getType reports a fixed kind for each index,
 * and isNull treats an empty string or a zero count in some columns as missing. A column's index
 * is its place in the constructor, and every switch below depends on it, so a new or moved column
 * must be changed in all of them together.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import cursors.ListCursor;

/**
 * Read-only cursor over a list of meeting rows; column indexes follow the order of the column names.
 */
public class MeetingScheduleCursor2
extends ListCursor
{
    /**
     * The same list handed to the superclass, kept with a raw type, so every read casts the
     * element to MeetingRow, and an element of any other type throws ClassCastException when it is
     * read.
     */
    private List rows;

    public MeetingScheduleCursor2(List list)
    {
        super(list);
        // Only the reference is stored, so later changes to the caller's list show up in this
        // cursor.
        rows = list;
        // The list is rebuilt here after super(list) has run, and each name's place in it is its
        // column index: "_id" is 0, "HourStart" is 8 and "ConductorListNames" is 27.
        columnNames = new ArrayList();
        columnNames.add("_id");
        columnNames.add("idLocation");
        columnNames.add("LocationName");
        columnNames.add("idGroup");
        columnNames.add("GroupDesc");
        columnNames.add("Disabled");
        columnNames.add("DayOfWeek");
        columnNames.add("Option");
        columnNames.add("HourStart");
        columnNames.add("HourEnd");
        columnNames.add("shifts");
        columnNames.add("publishers");
        columnNames.add("Transport");
        columnNames.add("Pioneer");
        columnNames.add("Elder");
        columnNames.add("Servant");
        columnNames.add("BaptizedBrother");
        // Columns 17 to 22 take their names from ScheduleDatabase constants. Their indexes
        // depend only on this position, whatever the constants hold.
        columnNames.add(ScheduleDatabase.dayIni);
        columnNames.add(ScheduleDatabase.monthIni);
        columnNames.add(ScheduleDatabase.yearIni);
        columnNames.add(ScheduleDatabase.DAY_END);
        columnNames.add(ScheduleDatabase.monthEnd);
        columnNames.add(ScheduleDatabase.YEAR_END);
        // Columns 23 to 27 hold text only, so getInt and getLong return 0 for them and only
        // getString gives their values.
        columnNames.add("Notes");
        columnNames.add("GroupListIds");
        columnNames.add("GroupListNames");
        columnNames.add("ConductorListIds");
        columnNames.add("ConductorListNames");
    }

    @Override
    public byte[] getBlob(int columnIndex)
    {
        // No column holds binary data, so every index gives an empty array rather than null.
        return new byte[0];
    }

    /**
     * Leaves the buffer untouched for every column, so callers that need text should use
     * getString.
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
    {
    }

    @Override
    public double getDouble(int columnIndex)
    {
        // Every column reads as 0 through this method, and integer values are read through getInt
        // or getLong.
        return 0.0D;
    }

    @Override
    public float getFloat(int columnIndex)
    {
        // Every column reads as 0 here as well.
        return 0.0F;
    }

    @Override
    public int getInt(int columnIndex)
    {
        // Text columns 2, 4, 8 and 9, and any index outside 0 to 22 (including 23 to 27 and
        // negatives), return 0 without reading the list, so they cannot throw even when position
        // is out of range.
        switch (columnIndex)
        {
        case 2: 
        case 4: 
        case 8: 
        case 9: 
        default: 
            return 0;
        case 0: 
            // The (int) cast narrows the field, and getLong returns the same field uncast. A value
            // beyond the int range keeps only its low 32 bits, so 4294967301 reads as 5.
            return (int)((ScheduleDatabase.MeetingRow)rows.get(position)).id;
        case 1: 
            return (int)((ScheduleDatabase.MeetingRow)rows.get(position)).idLocation;
        case 3: 
            // These fields are returned without a cast, so they already fit in an int.
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).idGroup;
        case 5: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).disabled;
        case 6: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayOfWeek;
        case 7: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).option;
        case 10: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).shifts;
        case 11: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).publishers;
        case 12: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).transport;
        case 13: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).pioneer;
        case 14: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).elder;
        case 15: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).servant;
        case 16: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).baptizedBrother;
        case 17: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayIni;
        case 18: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).monthIni;
        case 19: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).yearIni;
        case 20: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayEnd;
        case 21: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).monthEnd;
        case 22: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).yearEnd;
        }
    }

    @Override
    public long getLong(int columnIndex)
    {
        // Follows the same index-to-field mapping as getInt but without narrowing, so the two
        // switches must be kept in step.
        switch (columnIndex)
        {
        case 2: 
        case 4: 
        case 8: 
        case 9: 
        default: 
            return 0L;
        case 0: 
            // id is returned at full width here, unlike the cast in getInt.
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).id;
        case 1: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).idLocation;
        case 3: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).idGroup;
        case 5: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).disabled;
        case 6: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayOfWeek;
        case 7: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).option;
        case 10: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).shifts;
        case 11: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).publishers;
        case 12: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).transport;
        case 13: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).pioneer;
        case 14: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).elder;
        case 15: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).servant;
        case 16: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).baptizedBrother;
        case 17: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayIni;
        case 18: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).monthIni;
        case 19: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).yearIni;
        case 20: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).dayEnd;
        case 21: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).monthEnd;
        case 22: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).yearEnd;
        }
    }

    @Override
    public short getShort(int columnIndex)
    {
        // Always 0, whatever the column or row holds.
        return 0;
    }

    @Override
    public String getString(int columnIndex)
    {
        // Checking isNull first means its zero and empty rules become null strings here. For
        // example, a row with shifts == 0 gives null for column 10, while getInt(10) still returns
        // 0.
        if (isNull(columnIndex))
        {
            return null;
        }
        else
        switch (columnIndex)
        {
        // An index outside 0 to 27 gives null.
        default: 
            return null;
        case 0: 
            // Integer columns are turned to text with String.valueOf, so a dayOfWeek of 3 reads as
            // "3".
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).id);
        case 1: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).idLocation);
        case 2: 
            // Text fields are returned as stored. Because isNull checks only columns 9 and 23 to
            // 27, an empty locationName, groupDesc or hourStart comes back as an empty string, not
            // null.
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).locationName;
        case 3: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).idGroup);
        case 4: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).groupDesc;
        case 5: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).disabled);
        case 6: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).dayOfWeek);
        case 7: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).option);
        case 8: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).hourStart;
        case 9: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).hourEnd;
        case 10: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).shifts);
        case 11: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).publishers);
        case 12: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).transport);
        case 13: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).pioneer);
        case 14: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).elder);
        case 15: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).servant);
        case 16: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).baptizedBrother);
        case 17: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).dayIni);
        case 18: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).monthIni);
        case 19: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).yearIni);
        case 20: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).dayEnd);
        case 21: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).monthEnd);
        case 22: 
            return String.valueOf(((ScheduleDatabase.MeetingRow)rows.get(position)).yearEnd);
        case 23: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).notes;
        case 24: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).groupListIds;
        case 25: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).groupListNames;
        case 26: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).conductorListIds;
        case 27: 
            return ((ScheduleDatabase.MeetingRow)rows.get(position)).conductorListNames;
        }
    }

    @Override
    public int getType(int columnIndex)
    {
        // The kind is fixed for each column and does not consult isNull, so column 10 reports
        // FIELD_TYPE_INTEGER even for a row where isNull(10) is true.
        switch (columnIndex)
        {
            case 2: 
            case 4: 
            case 8: 
            case 9: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
                return Cursor.FIELD_TYPE_STRING;
            case 0: 
            case 1: 
            case 3: 
            case 5: 
            case 6: 
            case 7: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
                return Cursor.FIELD_TYPE_INTEGER;
        }
        // Any index outside 0 to 27 falls through to FIELD_TYPE_NULL.
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public boolean isNull(int columnIndex)
    {
        // bool stays true, and each case returns it when the current row's value counts as
        // missing.
        boolean bool = true;
        switch (columnIndex)
        {
        // hourEnd counts as null when StringUtils.isEmpty accepts it, while hourStart (column 8)
        // has no case here and is never reported null.
        case 9:
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).hourEnd))
            {
                return bool;
            }
            else
            {
                return false;
            }
        // Only exactly zero counts as missing, so a negative shifts value is not null.
        case 10: 
            if (((ScheduleDatabase.MeetingRow)rows.get(position)).shifts == 0)
            {
                return bool;
            }
            else
            {
                return false;
            }
        // publishers follows the same zero rule as shifts.
        case 11: 
            if (((ScheduleDatabase.MeetingRow)rows.get(position)).publishers == 0)
            {
                return bool;
            }
            else
            {
                return false;
            }
        // Columns 23 to 27 apply the same empty-text test as column 9, each to its own field.
        case 23: 
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).notes))
            {
                return bool;
            }
            else
            {
                return false;
            }
        case 24: 
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).groupListIds))
            {
                return bool;
            }
            else
            {
                return false;
            }
        case 25: 
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).groupListNames))
            {
                return bool;
            }
            else
            {
                return false;
            }
        case 26: 
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).conductorListIds))
            {
                return bool;
            }
            else
            {
                return false;
            }
        case 27: 
            if (StringUtils.isEmpty(((ScheduleDatabase.MeetingRow)rows.get(position)).conductorListNames))
            {
                return bool;
            }
            else
            {
                return false;
            }
        // Every other column, including indexes outside 0 to 27, is never null, and the row is not
        // read for it.
        default:
            return false;
        }
    }
}
