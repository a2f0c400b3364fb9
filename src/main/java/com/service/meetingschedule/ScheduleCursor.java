/*
 * Turns an in-memory list of schedule items into a read-only Android Cursor, so cursor-based
 * adapters can show them like database rows. Each getter switches on the column index and reads
 * the matching field of the item at the current position. Numeric columns answer getInt, getLong
 * and getString, text columns answer only getString, and isNull decides for most columns whether
 * getString returns a value at all. getType gives a fixed type per index and does not consult
 * isNull.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import java.util.ArrayList;
import java.util.List;

import cursors.ListCursor;
import util.StringUtils;

/**
 * Exposes a list of ScheduleDatabase.ScheduleItem objects as a 24-column cursor, with indices 0
 * to 23. Every getter reads the element at this.position. The list must therefore hold only
 * ScheduleItem instances, and the position must lie inside the list, or the cast or List.get
 * throws.
 */
public class ScheduleCursor extends ListCursor {
    /**
     * Holds the list also handed to the superclass; every getter reads items from this field at
     * the inherited position.
     */
    private List rows;

    /**
     * The order of the names added here sets the indices the getters switch on: "WeekType" is the
     * sixth name, so it is column 5, and "HoursList" is the last, column 23.
     */
    public ScheduleCursor(List list) {
        super(list);
        this.rows = list;
        ArrayList arrayList = new ArrayList();
        // columnNames is inherited and is replaced here with a fresh list before the names are
        // added.
        this.columnNames = arrayList;
        arrayList.add("_id");
        this.columnNames.add("idLocation");
        this.columnNames.add("LocationName");
        this.columnNames.add("idGroup");
        this.columnNames.add("GroupDesc");
        this.columnNames.add("WeekType");
        this.columnNames.add("Year");
        this.columnNames.add("Month");
        this.columnNames.add("Day");
        this.columnNames.add("HourStart");
        this.columnNames.add("HourEnd");
        this.columnNames.add("shifts");
        this.columnNames.add("publishers");
        this.columnNames.add("idConductor");
        this.columnNames.add("ConductorName");
        this.columnNames.add("ConductorFavorite");
        this.columnNames.add("Notes");
        this.columnNames.add("GroupListIds");
        this.columnNames.add("GroupListNames");
        this.columnNames.add("ConductorListIds");
        this.columnNames.add("ConductorListNames");
        this.columnNames.add("PublisherListIds");
        this.columnNames.add("PublisherListNames");
        this.columnNames.add("HoursList");
    }

    /**
     * Leaves the buffer untouched for every column.
     */
    @Override // cursors.ListCursor
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer charArrayBuffer) {
    }

    /**
     * Returns a new empty array for every index.
     */
    @Override // cursors.ListCursor
    public byte[] getBlob(int columnIndex) {
        return new byte[0];
    }

    /**
     * Returns 0.0 for every index, as getFloat and getShort also return fixed zeros.
     */
    @Override // cursors.ListCursor
    public double getDouble(int columnIndex) {
        return 0.0d;
    }

    @Override // cursors.ListCursor
    public float getFloat(int columnIndex) {
        return 0.0f;
    }

    /**
     * Numeric columns are 0, 1, 3, 5, 6 to 8, 11 to 13 and 15, and every other index gives 0.
     * Columns 6 to 8, 13 and 15 return 0 when isNull reports the date or conductor missing,
     * which keeps the field access from throwing. Columns 3, 5, 11 and 12 are read without that
     * check, so a stored zero and a null look the same.
     */
    @Override // cursors.ListCursor
    public int getInt(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // id is narrowed to int here, so an id beyond int range keeps its value only
                // through getLong.
                return (int) ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).id;
            case 1:
                return (int) ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).locationId;
            case 2:
            case 4:
            case 9:
            case 10:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                return 0;
            case 3:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupId;
            case 5:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).weekType;
            case 6:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.year;
                }
                break;
            case 7:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.month;
                }
                break;
            case 8:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.day;
                }
                break;
            case 11:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).slotCount;
            case 12:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publishers;
            case 13:
                if (!isNull(columnIndex)) {
                    return (int) ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.id;
                }
                break;
            case 15:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.favorite;
                }
                break;
        }
        // Reached only through the break in the date and conductor cases.
        return 0;
    }

    /**
     * Uses the same column mapping as getInt, but id, locationId and conductor.id come back at
     * full width; text and unknown columns give 0L, and a missing date or conductor also gives 0L
     * through the break.
     */
    @Override // cursors.ListCursor
    public long getLong(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).id;
            case 1:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).locationId;
            case 2:
            case 4:
            case 9:
            case 10:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            default:
                return 0L;
            case 3:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupId;
            case 5:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).weekType;
            case 6:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.year;
                }
                break;
            case 7:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.month;
                }
                break;
            case 8:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.day;
                }
                break;
            case 11:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).slotCount;
            case 12:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publishers;
            case 13:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.id;
                }
                break;
            case 15:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.favorite;
                }
                break;
        }
        return 0L;
    }

    @Override // cursors.ListCursor
    public short getShort(int columnIndex) {
        return (short) 0;
    }

    /**
     * Every column goes through isNull first. Zero weekType, slotCount and publishers come back as
     * null rather than "0", and so do empty strings. Columns 0 to 4 and 9 are never reported null,
     * so a null field in them is returned as it is.
     */
    @Override // cursors.ListCursor
    public String getString(int columnIndex) {
        if (isNull(columnIndex)) {
            return null;
        }
        switch (columnIndex) {
            case 0:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).id);
            case 1:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).locationId);
            case 2:
                // isNull does not test columns 2, 4 or 9, so an empty locationName, groupDesc or
                // hourStart comes back as an empty string, not null.
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).locationName;
            case 3:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupId);
            case 4:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupDesc;
            case 5:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).weekType);
            case 6:
                // The test at the top already ruled out a null date, so date is non-null whenever
                // this case runs.
                if (!isNull(columnIndex)) {
                    return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.year);
                }
                return null;
            case 7:
                if (!isNull(columnIndex)) {
                    return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.month);
                }
                return null;
            case 8:
                if (!isNull(columnIndex)) {
                    return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date.day);
                }
                return null;
            case 9:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).hourStart;
            case 10:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).hourEnd;
            case 11:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).slotCount);
            case 12:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publishers);
            case 13:
                // This is reached only when conductor is not null, because isNull(13) checks
                // exactly that before the switch.
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.id);
            // Columns 14 and 15 share the conductor test in isNull, so conductor is non-null here
            // as well; a null name is still returned as null.
            case 14:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.name;
            case 15:
                return String.valueOf(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor.favorite);
            case 16:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).notes;
            case 17:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupListIds;
            case 18:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupListNames;
            case 19:
                if (!isNull(columnIndex)) {
                    // Columns 19 to 23 read arrangementText, arrangementDetails, publisherIds,
                    // witnessingText and witnessingPlainText, which the constructor lists as
                    // ConductorListIds, ConductorListNames, PublisherListIds, PublisherListNames
                    // and HoursList.
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).arrangementText;
                }
                return null;
            case 20:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).arrangementDetails;
                }
                return null;
            case 21:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publisherIds;
                }
                return null;
            case 22:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).witnessingText;
                }
                return null;
            case 23:
                if (!isNull(columnIndex)) {
                    return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).witnessingPlainText;
                }
                return null;
            // An index outside 0 to 23 gives null, and neither isNull nor this branch reads the
            // list for it.
            default:
                return null;
        }
    }

    /**
     * Returns 1 for integer columns, 3 for text columns and 0 for any other index, the values of
     * Cursor.FIELD_TYPE_INTEGER, FIELD_TYPE_STRING and FIELD_TYPE_NULL. The answer never depends
     * on the row, so getType(13) is 1 even when the conductor is null. Trace for 13: it fails
     * every outer test, breaks out of case 13 in the switch and reaches return 1.
     */
    @Override // cursors.ListCursor
    public int getType(int columnIndex) {
        if (columnIndex != 0 && columnIndex != 1) {
            if (columnIndex != 3) {
                if (columnIndex != 5) {
                    if (columnIndex != 6 && columnIndex != 7 && columnIndex != 8) {
                        if (columnIndex != 11) {
                            if (columnIndex != 12) {
                                switch (columnIndex) {
                                    case 13:
                                    case 15:
                                        break;
                                    case 2:
                                    case 4:
                                    case 9:
                                    case 10:
                                    case 14:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                        return 3;
                                    default:
                                        return 0;
                                }
                            }
                        }
                    }
                }
            }
            // Reached by columns 3, 5, 6 to 8, 11 and 12, and by the break for 13 and 15.
            return 1;
        }
        // Columns 0 and 1.
        return 1;
    }

    /**
     * Zero numbers and empty strings count as null. weekType, slotCount and publishers are null at
     * 0, and columns 10 and 16 to 23 are null when StringUtils.isEmpty holds. Columns 6 to 8
     * follow the date and 13 to 15 follow the conductor. Columns 0 to 4, 9 and unknown
     * indices are never null.
     */
    @Override // cursors.ListCursor
    public boolean isNull(int columnIndex) {
        switch (columnIndex) {
            case 5:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).weekType == 0;
            case 6:
            case 7:
            case 8:
                // One null date makes year, month and day null together; a partly missing date
                // cannot be reported.
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).date == null;
            case 10:
                // hourEnd is tested with StringUtils.isEmpty while hourStart in column 9 is not,
                // so only the end hour can read as null.
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).hourEnd);
            case 11:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).slotCount == 0;
            case 12:
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publishers == 0;
            case 13:
            case 14:
            case 15:
                // One null conductor makes columns 13, 14 and 15 null at once, which lets
                // getString read conductor fields for 14 and 15 without its own check.
                return ((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).conductor == null;
            case 16:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).notes);
            case 17:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupListIds);
            case 18:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).groupListNames);
            case 19:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).arrangementText);
            case 20:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).arrangementDetails);
            case 21:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).publisherIds);
            case 22:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).witnessingText);
            case 23:
                return StringUtils.isEmpty(((ScheduleDatabase.ScheduleItem) this.rows.get(this.position)).witnessingPlainText);
            default:
                return false;
        }
    }
}
