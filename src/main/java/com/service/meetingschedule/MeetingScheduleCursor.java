/*
 * Presents a list of MeetingEntry objects as a cursor with 137 fixed columns, indexes 0 to 136.
 * Each column index maps to one field of the entry at the inherited position, or to a field of one
 * of that entry's BaseItem or ScheduleRow members. The constructor fixes the column order. getInt,
 * getLong, getString, getType and isNull each switch on that same index, so all five must agree
 * whenever a column is added or moved. getString asks isNull first and returns null for a null
 * column; getInt and getLong read the entry directly and ask isNull only for columns 1-3. Float,
 * double, short and blob reads never look at the rows.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import java.util.ArrayList;
import java.util.List;

import cursors.ListCursor;
import util.StringUtils;

/**
 * Read-only cursor over an in-memory list of meeting schedule entries.
 */
public class MeetingScheduleCursor extends ListCursor {
    /**
     * The entries that every accessor indexes with the inherited position. Each accessor calls
     * rows.get(position) without checking the range, so position must point at an existing entry
     * or List.get throws IndexOutOfBoundsException.
     */
    private List<ScheduleDatabase.MeetingEntry> rows;

    /**
     * Builds the column name list. The order of the adds fixes every column index used by the
     * switches below: counting from zero, the k-th name added is column k. For example "_id" is 0,
     * "Year" is 1, "idChairmanLAMM" is 9 and "Student2Ministry4Assistant" is 136. Inserting or
     * removing a name here shifts every later index, and each shifted case in getInt, getLong,
     * getString, getType and isNull must move with it.
     */
    public MeetingScheduleCursor(List<ScheduleDatabase.MeetingEntry> list) {
        super(list);
        // The new list goes into the inherited columnNames after super(list) has returned,
        // replacing any value the superclass constructor left there. arrayList and
        // this.columnNames are one object, so the first add through arrayList and the later adds
        // through this.columnNames fill the same list.
        ArrayList arrayList = new ArrayList();
        this.columnNames = arrayList;
        // rows holds the same list reference that was passed to super(list). Entries later added
        // to or removed from that list change what each position index finds here.
        this.rows = list;
        arrayList.add("_id");
        this.columnNames.add("Year");
        this.columnNames.add("Month");
        this.columnNames.add("Day");
        // Columns 4 to 6 take their names from ScheduleDatabase constants and are read from
        // weekDate. Column 4 has no case of its own in the getters: it breaks out to the final
        // weekDate.year return.
        this.columnNames.add(ScheduleDatabase.yearWeek);
        this.columnNames.add(ScheduleDatabase.monthWeek);
        this.columnNames.add(ScheduleDatabase.dayWeek);
        // Columns 7 and 8 are plain entry fields, weekType and specialEventId. isNull has no case
        // for them, so they are never reported null.
        this.columnNames.add("WeekType");
        this.columnNames.add("idSpecialEvent");
        // Columns 9 to 44 form twelve triples, one per BaseItem member: the id, the name, then the
        // Favorite column, which the getters fill from the item's code field. A column is 9 + 3*k
        // + offset. For example readerBS is k = 10, giving columns 39, 40 and 41. isNull treats
        // all three columns of a triple alike.
        this.columnNames.add("idChairmanLAMM");
        this.columnNames.add("ChairmanLAMMName");
        this.columnNames.add("ChairmanLAMMFavorite");
        this.columnNames.add("idPrayerO");
        this.columnNames.add("PrayerName_O");
        this.columnNames.add("PrayerFavorite_O");
        this.columnNames.add("idTreasures");
        this.columnNames.add("TreasuresName");
        this.columnNames.add("TreasuresFavorite");
        this.columnNames.add("idGems");
        this.columnNames.add("GemsName");
        this.columnNames.add("GemsFavorite");
        this.columnNames.add("idCounselor1");
        this.columnNames.add("Counselor1Name");
        this.columnNames.add("Counselor1Favorite");
        this.columnNames.add("idCounselor2");
        this.columnNames.add("Counselor2Name");
        this.columnNames.add("Counselor2Favorite");
        this.columnNames.add("idLiving1");
        this.columnNames.add("Living1Name");
        this.columnNames.add("Living1Favorite");
        this.columnNames.add("idLiving2");
        this.columnNames.add("Living2Name");
        this.columnNames.add("Living2Favorite");
        this.columnNames.add("idLiving3");
        this.columnNames.add("Living3Name");
        this.columnNames.add("Living3Favorite");
        this.columnNames.add("idCongregationBS");
        this.columnNames.add("CongregationBSName");
        this.columnNames.add("CongregationBSFavorite");
        this.columnNames.add("idReaderBS");
        this.columnNames.add("ReaderBSName");
        this.columnNames.add("ReaderBSFavorite");
        this.columnNames.add("idPrayerC");
        this.columnNames.add("PrayerName_C");
        this.columnNames.add("PrayerFavorite_C");
        // halls and livings, columns 45 and 46, are returned as stored by every getter, and isNull
        // never reports them null.
        this.columnNames.add("halls");
        this.columnNames.add("livings");
        // Columns 47 to 54 hold the times. isNull reports each one as null when its field is 0. So
        // a stored 0 reads as 0 from getInt but as null from getString.
        this.columnNames.add("living1Time");
        this.columnNames.add("living2Time");
        this.columnNames.add("living3Time");
        this.columnNames.add("ReaderTime");
        this.columnNames.add("Ministry1Time");
        this.columnNames.add("Ministry2Time");
        this.columnNames.add("Ministry3Time");
        this.columnNames.add("Ministry4Time");
        // Columns 55 to 58 read the status of student0's four ministry slots through
        // getSlotIdOrMinusOne. Only student0's slots feed these four columns; the other students'
        // slots have no such columns.
        this.columnNames.add("Ministry1Assignment");
        this.columnNames.add("Ministry2Assignment");
        this.columnNames.add("Ministry3Assignment");
        this.columnNames.add("Ministry4Assignment");
        // Song columns 59 to 61 follow the same rule as the time columns: a value of 0 is reported
        // null.
        this.columnNames.add("SongS");
        this.columnNames.add("SongM");
        this.columnNames.add("SongE");
        // Columns 62 to 67 hold text only. getString returns the field as stored, getInt and
        // getLong fall to their default 0, and isNull defers to StringUtils.isEmpty.
        this.columnNames.add("titleBibleReading");
        this.columnNames.add("titleTreasures");
        this.columnNames.add("titleLiving1");
        this.columnNames.add("titleLiving2");
        this.columnNames.add("titleLiving3");
        this.columnNames.add("Notes");
        // From column 68 on, each of three students has a three-column Reader block (id, name,
        // code) followed by four five-column Ministry blocks: id, name, code, Assignment taken
        // from description, and Assistant taken from name2. That is 23 columns per student, and
        // student s starts at 68 + 23*s. For example student 2's Ministry3 block starts at 68 + 46
        // + 3 + 2*5 = 127.
        this.columnNames.add("Student0ReaderId");
        this.columnNames.add("Student0ReaderName");
        this.columnNames.add("Student0ReaderFavorite");
        this.columnNames.add("Student0Ministry1Id");
        this.columnNames.add("Student0Ministry1Name");
        this.columnNames.add("Student0Ministry1Favorite");
        this.columnNames.add("Student0Ministry1Assignment");
        this.columnNames.add("Student0Ministry1Assistant");
        this.columnNames.add("Student0Ministry2Id");
        this.columnNames.add("Student0Ministry2Name");
        this.columnNames.add("Student0Ministry2Favorite");
        this.columnNames.add("Student0Ministry2Assignment");
        this.columnNames.add("Student0Ministry2Assistant");
        this.columnNames.add("Student0Ministry3Id");
        this.columnNames.add("Student0Ministry3Name");
        this.columnNames.add("Student0Ministry3Favorite");
        this.columnNames.add("Student0Ministry3Assignment");
        this.columnNames.add("Student0Ministry3Assistant");
        this.columnNames.add("Student0Ministry4Id");
        this.columnNames.add("Student0Ministry4Name");
        this.columnNames.add("Student0Ministry4Favorite");
        this.columnNames.add("Student0Ministry4Assignment");
        this.columnNames.add("Student0Ministry4Assistant");
        // Student1's block starts here at column 91, which is 68 + 23, and uses the same layout as
        // student0.
        this.columnNames.add("Student1ReaderId");
        this.columnNames.add("Student1ReaderName");
        this.columnNames.add("Student1ReaderFavorite");
        this.columnNames.add("Student1Ministry1Id");
        this.columnNames.add("Student1Ministry1Name");
        this.columnNames.add("Student1Ministry1Favorite");
        this.columnNames.add("Student1Ministry1Assignment");
        this.columnNames.add("Student1Ministry1Assistant");
        this.columnNames.add("Student1Ministry2Id");
        this.columnNames.add("Student1Ministry2Name");
        this.columnNames.add("Student1Ministry2Favorite");
        this.columnNames.add("Student1Ministry2Assignment");
        this.columnNames.add("Student1Ministry2Assistant");
        this.columnNames.add("Student1Ministry3Id");
        this.columnNames.add("Student1Ministry3Name");
        this.columnNames.add("Student1Ministry3Favorite");
        this.columnNames.add("Student1Ministry3Assignment");
        this.columnNames.add("Student1Ministry3Assistant");
        this.columnNames.add("Student1Ministry4Id");
        this.columnNames.add("Student1Ministry4Name");
        this.columnNames.add("Student1Ministry4Favorite");
        this.columnNames.add("Student1Ministry4Assignment");
        this.columnNames.add("Student1Ministry4Assistant");
        // Student2's block starts at column 114. Its last name, Student2Ministry4Assistant, is
        // column 136, the highest index any switch in this class handles.
        this.columnNames.add("Student2ReaderId");
        this.columnNames.add("Student2ReaderName");
        this.columnNames.add("Student2ReaderFavorite");
        this.columnNames.add("Student2Ministry1Id");
        this.columnNames.add("Student2Ministry1Name");
        this.columnNames.add("Student2Ministry1Favorite");
        this.columnNames.add("Student2Ministry1Assignment");
        this.columnNames.add("Student2Ministry1Assistant");
        this.columnNames.add("Student2Ministry2Id");
        this.columnNames.add("Student2Ministry2Name");
        this.columnNames.add("Student2Ministry2Favorite");
        this.columnNames.add("Student2Ministry2Assignment");
        this.columnNames.add("Student2Ministry2Assistant");
        this.columnNames.add("Student2Ministry3Id");
        this.columnNames.add("Student2Ministry3Name");
        this.columnNames.add("Student2Ministry3Favorite");
        this.columnNames.add("Student2Ministry3Assignment");
        this.columnNames.add("Student2Ministry3Assistant");
        this.columnNames.add("Student2Ministry4Id");
        this.columnNames.add("Student2Ministry4Name");
        this.columnNames.add("Student2Ministry4Favorite");
        this.columnNames.add("Student2Ministry4Assignment");
        this.columnNames.add("Student2Ministry4Assistant");
    }

    /**
     * Returns a new zero-length array for every column. It reads neither rows nor position, so
     * unlike the other getters it does not depend on the current entry existing.
     */
    @Override
    public byte[] getBlob(int i) {
        return new byte[0];
    }

    /**
     * Reads the slot's status field, or returns -1 when the slot is absent. It is used only for
     * columns 55 to 58. ScheduleRow values are also passed to helpers that take a BaseItem, so
     * ScheduleRow is a BaseItem subtype, and the same slot supplies id, name and code columns as
     * well.
     */
    private static int getSlotIdOrMinusOne(ScheduleDatabase.ScheduleRow scheduleRow) {
        if (scheduleRow == null) {
            return -1;
        }
        return scheduleRow.status;
    }

    /**
     * Source of every Assistant column (75, 80, and so on up to 136): the slot's name2, or null
     * when the slot is absent. isNull tests these columns with isEmptySlot. So getString returns
     * null whenever hasNoName() is true, even if name2 holds a value.
     */
    private static String getSlotName(ScheduleDatabase.ScheduleRow scheduleRow) {
        return scheduleRow == null ? null : scheduleRow.name2;
    }


    /**
     * Feeds every Favorite column from the item's code field, and gives 0 when the item is absent.
     * getInt and getLong return that 0 for an absent item. getString never reaches it, because
     * isNull has already reported the whole triple as null.
     */
    private static int getCountOrZero(ScheduleDatabase.BaseItem baseItem) {
        return baseItem == null ? 0 : baseItem.code;
    }

    /**
     * Returns the item's id as a long, or 0 when the item is absent. The id columns of getLong and
     * getString use it directly, and getInt uses it through getIntValue.
     */
    private static long getLongValueOrZero(ScheduleDatabase.BaseItem baseItem) {
        if (baseItem == null) {
            return 0;
        }
        return baseItem.id;
    }


    /**
     * Narrows the id to int by a cast, which keeps only the low 32 bits. For example an id of
     * 4294967297, which is 2^32 + 1, reads as 1 from getInt, while getLong returns the full value.
     * An absent item gives 0.
     */
    private static int getIntValue(ScheduleDatabase.BaseItem baseItem) {
        return (int) getLongValueOrZero(baseItem);
    }


    /**
     * Source of every Name column: the item's name, or null when the item is absent. getInt and
     * getLong have no case for Name columns and return their default 0 for them.
     */
    private static String getTextOrNull(ScheduleDatabase.BaseItem baseItem) {
        return baseItem == null ? null : baseItem.name;
    }

    /**
     * Null test for every column of a BaseItem triple, for the id, name and code columns of the
     * student blocks, and for columns 55 to 58. It is true when the member is absent or its
     * isUnset() returns true. An unset but present item therefore reads as null from getString,
     * while getInt still returns its id and code.
     */
    private static boolean isUnsetOrNull(ScheduleDatabase.BaseItem baseItem) {
        return baseItem == null || baseItem.isUnset();
    }

    /**
     * True for an absent slot or when hasNoName() returns true. This is the null test for the
     * Assistant columns, so a present slot whose hasNoName() is false reports its name2 as a value.
     */
    private static boolean isEmptySlot(ScheduleDatabase.ScheduleRow scheduleRow) {
        return scheduleRow == null || scheduleRow.hasNoName();
    }

    /**
     * Source of every student Assignment column (74, 79, and so on up to 135): the slot's
     * description, or null when the slot is absent. isNull tests these columns only for an absent
     * slot, never isUnset(). So an unset slot still reports its description.
     */
    private static String getSlotLabel(ScheduleDatabase.ScheduleRow scheduleRow) {
        return scheduleRow == null ? null : scheduleRow.description;
    }

    /**
     * Reads column i of the entry at position as an int by switching on the layout fixed in the
     * constructor. Some indexes have no case here: every Name, student Assignment and Assistant
     * column, the titles and notes, and any index outside 0-136. Those return 0. Apart from
     * columns 1-3, isNull is not consulted, so a column reported null still yields its stored
     * number. For example a zero time returns 0, and an unset item returns its id.
     */
    @Override
    public int getInt(int i) {
        switch (i) {
            case 0:
                // The id is cast to int here, with the same low-32-bit narrowing that getIntValue
                // applies.
                return (int) this.rows.get(this.position).id;
            // without a date, columns 1-3 fall through to the week date's year
            case 1:
                // isNull(1), isNull(2) and isNull(3) all test the same date field. So once the
                // check in case 1 fails, the checks in cases 2 and 3 fail as well. No path reads
                // part of date and then falls back to weekDate.
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.year;
                }
            case 2:
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.month;
                }
            case 3:
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.day;
                }
                break;
            // Column 4 has no value of its own. The break leads to the final return of
            // weekDate.year, the same value that columns 1-3 reach when the entry has no date.
            case 4:
                break;
            // Columns 5 and 6, and the final return, read weekDate with no null check, so those
            // reads need weekDate to be set on the entry.
            case 5:
                return this.rows.get(this.position).weekDate.month;
            case 6:
                return this.rows.get(this.position).weekDate.day;
            case 7:
                return this.rows.get(this.position).weekType;
            case 8:
                return (int) this.rows.get(this.position).specialEventId;
            // For columns 9 to 44, the first column of each triple returns the narrowed id and the
            // third returns the code. The middle Name column has no case and drops to the default
            // 0.
            case 9:
                return getIntValue(this.rows.get(this.position).chairmanLAMM);
            case 11:
                return getCountOrZero(this.rows.get(this.position).chairmanLAMM);
            case 12:
                return getIntValue(this.rows.get(this.position).prayerOpening);
            case 14:
                return getCountOrZero(this.rows.get(this.position).prayerOpening);
            case 15:
                return getIntValue(this.rows.get(this.position).treasures);
            case 17:
                return getCountOrZero(this.rows.get(this.position).treasures);
            case 18:
                return getIntValue(this.rows.get(this.position).gems);
            case 20:
                return getCountOrZero(this.rows.get(this.position).gems);
            case 21:
                return getIntValue(this.rows.get(this.position).counselor1);
            case 23:
                return getCountOrZero(this.rows.get(this.position).counselor1);
            case 24:
                return getIntValue(this.rows.get(this.position).counselor2);
            case 26:
                return getCountOrZero(this.rows.get(this.position).counselor2);
            case 27:
                return getIntValue(this.rows.get(this.position).living1);
            case 29:
                return getCountOrZero(this.rows.get(this.position).living1);
            case 30:
                return getIntValue(this.rows.get(this.position).living2);
            case 32:
                return getCountOrZero(this.rows.get(this.position).living2);
            case 33:
                return getIntValue(this.rows.get(this.position).living3);
            case 35:
                return getCountOrZero(this.rows.get(this.position).living3);
            case 36:
                return getIntValue(this.rows.get(this.position).congregationBS);
            case 38:
                return getCountOrZero(this.rows.get(this.position).congregationBS);
            case 39:
                return getIntValue(this.rows.get(this.position).readerBS);
            case 41:
                return getCountOrZero(this.rows.get(this.position).readerBS);
            case 42:
                return getIntValue(this.rows.get(this.position).prayerClosing);
            case 44:
                return getCountOrZero(this.rows.get(this.position).prayerClosing);
            // Columns 45 to 54 are int fields returned as stored. That includes the 0 held by a
            // time column that isNull reports as null.
            case 45:
                return this.rows.get(this.position).halls;
            case 46:
                return this.rows.get(this.position).livings;
            case 47:
                return this.rows.get(this.position).living1Time;
            case 48:
                return this.rows.get(this.position).living2Time;
            case 49:
                return this.rows.get(this.position).living3Time;
            case 50:
                return this.rows.get(this.position).readerTime;
            case 51:
                return this.rows.get(this.position).ministry1Time;
            case 52:
                return this.rows.get(this.position).ministry2Time;
            case 53:
                return this.rows.get(this.position).ministry3Time;
            case 54:
                return this.rows.get(this.position).ministry4Time;
            // Columns 55 to 58 return the status of student0's ministry slots, or -1 when a slot
            // is absent. This is the only place in getInt where an absent member yields -1 rather
            // than 0.
            case 55:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry1);
            case 56:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry2);
            case 57:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry3);
            case 58:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry4);
            case 59:
                return this.rows.get(this.position).songStart;
            case 60:
                return this.rows.get(this.position).songMiddle;
            case 61:
                return this.rows.get(this.position).songEnd;
            // From column 68 on, only the first (id) and third (code) column of each student block
            // has an int case. For example Student1Ministry2 spans 99 to 103: 99 returns its id,
            // 101 returns its code, and 100, 102 and 103 return 0.
            case 68:
                return getIntValue(this.rows.get(this.position).student0Reader);
            case 70:
                return getCountOrZero(this.rows.get(this.position).student0Reader);
            case 71:
                return getIntValue(this.rows.get(this.position).student0Ministry1);
            case 73:
                return getCountOrZero(this.rows.get(this.position).student0Ministry1);
            case 76:
                return getIntValue(this.rows.get(this.position).student0Ministry2);
            case 78:
                return getCountOrZero(this.rows.get(this.position).student0Ministry2);
            case 81:
                return getIntValue(this.rows.get(this.position).student0Ministry3);
            case 83:
                return getCountOrZero(this.rows.get(this.position).student0Ministry3);
            case 86:
                return getIntValue(this.rows.get(this.position).student0Ministry4);
            case 88:
                return getCountOrZero(this.rows.get(this.position).student0Ministry4);
            case 91:
                return getIntValue(this.rows.get(this.position).student1Reader);
            case 93:
                return getCountOrZero(this.rows.get(this.position).student1Reader);
            case 94:
                return getIntValue(this.rows.get(this.position).student1Ministry1);
            case 96:
                return getCountOrZero(this.rows.get(this.position).student1Ministry1);
            case 99:
                return getIntValue(this.rows.get(this.position).student1Ministry2);
            case 101:
                return getCountOrZero(this.rows.get(this.position).student1Ministry2);
            case 104:
                return getIntValue(this.rows.get(this.position).student1Ministry3);
            case 106:
                return getCountOrZero(this.rows.get(this.position).student1Ministry3);
            case 109:
                return getIntValue(this.rows.get(this.position).student1Ministry4);
            case 111:
                return getCountOrZero(this.rows.get(this.position).student1Ministry4);
            case 114:
                return getIntValue(this.rows.get(this.position).student2Reader);
            case 116:
                return getCountOrZero(this.rows.get(this.position).student2Reader);
            case 117:
                return getIntValue(this.rows.get(this.position).student2Ministry1);
            case 119:
                return getCountOrZero(this.rows.get(this.position).student2Ministry1);
            case 122:
                return getIntValue(this.rows.get(this.position).student2Ministry2);
            case 124:
                return getCountOrZero(this.rows.get(this.position).student2Ministry2);
            case 127:
                return getIntValue(this.rows.get(this.position).student2Ministry3);
            case 129:
                return getCountOrZero(this.rows.get(this.position).student2Ministry3);
            case 132:
                return getIntValue(this.rows.get(this.position).student2Ministry4);
            case 134:
                return getCountOrZero(this.rows.get(this.position).student2Ministry4);
            // Any other index returns 0 instead of throwing. That covers the text-only columns and
            // any index below 0 or above 136.
            default:
                return 0;
        }
        // Reached only through a break: from columns 1-3 when the entry has no date, or from
        // column 4.
        return this.rows.get(this.position).weekDate.year;
    }

    /**
     * Follows getInt case for case, including the fall-through of columns 1-4 to weekDate.year.
     * Ids are returned without the int cast: case 0 returns id directly, and the id columns use
     * getLongValueOrZero instead of getIntValue. The other columns give the same int results as
     * getInt, widened to long.
     */
    @Override
    public long getLong(int i) {
        switch (i) {
            case 0:
                return this.rows.get(this.position).id;
            case 1:
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.year;
                }
            case 2:
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.month;
                }
            case 3:
                if (!isNull(i)) {
                    return this.rows.get(this.position).date.day;
                }
                break;
            case 4:
                break;
            case 5:
                return this.rows.get(this.position).weekDate.month;
            case 6:
                return this.rows.get(this.position).weekDate.day;
            case 7:
                return this.rows.get(this.position).weekType;
            case 8:
                // specialEventId is returned here without the int cast that getInt applies to it.
                return this.rows.get(this.position).specialEventId;
            case 9:
                return getLongValueOrZero(this.rows.get(this.position).chairmanLAMM);
            case 11:
                return getCountOrZero(this.rows.get(this.position).chairmanLAMM);
            case 12:
                return getLongValueOrZero(this.rows.get(this.position).prayerOpening);
            case 14:
                return getCountOrZero(this.rows.get(this.position).prayerOpening);
            case 15:
                return getLongValueOrZero(this.rows.get(this.position).treasures);
            case 17:
                return getCountOrZero(this.rows.get(this.position).treasures);
            case 18:
                return getLongValueOrZero(this.rows.get(this.position).gems);
            case 20:
                return getCountOrZero(this.rows.get(this.position).gems);
            case 21:
                return getLongValueOrZero(this.rows.get(this.position).counselor1);
            case 23:
                return getCountOrZero(this.rows.get(this.position).counselor1);
            case 24:
                return getLongValueOrZero(this.rows.get(this.position).counselor2);
            case 26:
                return getCountOrZero(this.rows.get(this.position).counselor2);
            case 27:
                return getLongValueOrZero(this.rows.get(this.position).living1);
            case 29:
                return getCountOrZero(this.rows.get(this.position).living1);
            case 30:
                return getLongValueOrZero(this.rows.get(this.position).living2);
            case 32:
                return getCountOrZero(this.rows.get(this.position).living2);
            case 33:
                return getLongValueOrZero(this.rows.get(this.position).living3);
            case 35:
                return getCountOrZero(this.rows.get(this.position).living3);
            case 36:
                return getLongValueOrZero(this.rows.get(this.position).congregationBS);
            case 38:
                return getCountOrZero(this.rows.get(this.position).congregationBS);
            case 39:
                return getLongValueOrZero(this.rows.get(this.position).readerBS);
            case 41:
                return getCountOrZero(this.rows.get(this.position).readerBS);
            case 42:
                return getLongValueOrZero(this.rows.get(this.position).prayerClosing);
            case 44:
                return getCountOrZero(this.rows.get(this.position).prayerClosing);
            case 45:
                return this.rows.get(this.position).halls;
            case 46:
                return this.rows.get(this.position).livings;
            case 47:
                return this.rows.get(this.position).living1Time;
            case 48:
                return this.rows.get(this.position).living2Time;
            case 49:
                return this.rows.get(this.position).living3Time;
            case 50:
                return this.rows.get(this.position).readerTime;
            case 51:
                return this.rows.get(this.position).ministry1Time;
            case 52:
                return this.rows.get(this.position).ministry2Time;
            case 53:
                return this.rows.get(this.position).ministry3Time;
            case 54:
                return this.rows.get(this.position).ministry4Time;
            // As in getInt, an absent student0 ministry slot gives -1 for columns 55 to 58.
            case 55:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry1);
            case 56:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry2);
            case 57:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry3);
            case 58:
                return getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry4);
            case 59:
                return this.rows.get(this.position).songStart;
            case 60:
                return this.rows.get(this.position).songMiddle;
            case 61:
                return this.rows.get(this.position).songEnd;
            case 68:
                return getLongValueOrZero(this.rows.get(this.position).student0Reader);
            case 70:
                return getCountOrZero(this.rows.get(this.position).student0Reader);
            case 71:
                return getLongValueOrZero(this.rows.get(this.position).student0Ministry1);
            case 73:
                return getCountOrZero(this.rows.get(this.position).student0Ministry1);
            case 76:
                return getLongValueOrZero(this.rows.get(this.position).student0Ministry2);
            case 78:
                return getCountOrZero(this.rows.get(this.position).student0Ministry2);
            case 81:
                return getLongValueOrZero(this.rows.get(this.position).student0Ministry3);
            case 83:
                return getCountOrZero(this.rows.get(this.position).student0Ministry3);
            case 86:
                return getLongValueOrZero(this.rows.get(this.position).student0Ministry4);
            case 88:
                return getCountOrZero(this.rows.get(this.position).student0Ministry4);
            case 91:
                return getLongValueOrZero(this.rows.get(this.position).student1Reader);
            case 93:
                return getCountOrZero(this.rows.get(this.position).student1Reader);
            case 94:
                return getLongValueOrZero(this.rows.get(this.position).student1Ministry1);
            case 96:
                return getCountOrZero(this.rows.get(this.position).student1Ministry1);
            case 99:
                return getLongValueOrZero(this.rows.get(this.position).student1Ministry2);
            case 101:
                return getCountOrZero(this.rows.get(this.position).student1Ministry2);
            case 104:
                return getLongValueOrZero(this.rows.get(this.position).student1Ministry3);
            case 106:
                return getCountOrZero(this.rows.get(this.position).student1Ministry3);
            case 109:
                return getLongValueOrZero(this.rows.get(this.position).student1Ministry4);
            case 111:
                return getCountOrZero(this.rows.get(this.position).student1Ministry4);
            case 114:
                return getLongValueOrZero(this.rows.get(this.position).student2Reader);
            case 116:
                return getCountOrZero(this.rows.get(this.position).student2Reader);
            case 117:
                return getLongValueOrZero(this.rows.get(this.position).student2Ministry1);
            case 119:
                return getCountOrZero(this.rows.get(this.position).student2Ministry1);
            case 122:
                return getLongValueOrZero(this.rows.get(this.position).student2Ministry2);
            case 124:
                return getCountOrZero(this.rows.get(this.position).student2Ministry2);
            case 127:
                return getLongValueOrZero(this.rows.get(this.position).student2Ministry3);
            case 129:
                return getCountOrZero(this.rows.get(this.position).student2Ministry3);
            case 132:
                return getLongValueOrZero(this.rows.get(this.position).student2Ministry4);
            case 134:
                return getCountOrZero(this.rows.get(this.position).student2Ministry4);
            // Text-only columns and out-of-range indexes give 0 here, exactly as in getInt.
            default:
                return 0;
        }
        // As in getInt, this is reached only from columns 1-3 without a date or from column 4.
        return this.rows.get(this.position).weekDate.year;
    }

    /**
     * Returns 0 for every column without reading the entry. Within this class, the entry's numeric
     * values are only available through getInt and getLong.
     */
    @Override
    public float getFloat(int i) {
        return 0.0f;
    }

    @Override
    public double getDouble(int i) {
        return 0.0d;
    }

    /**
     * Like getFloat and getDouble, this returns 0 for every column. A short read of column 45, for
     * example, does not see halls.
     */
    @Override
    public short getShort(int i) {
        return 0;
    }

    /**
     * Returns null for any column that isNull reports null, before the switch runs. Otherwise it
     * renders numbers with String.valueOf and returns text fields as stored. This guard makes
     * getString stricter than getInt and getLong: with a living1Time of 0, getInt(47) gives 0 but
     * getString(47) gives null. For indexes outside 0-136, isNull returns false and the switch
     * default returns null.
     */
    @Override
    public String getString(int i) {
        if (isNull(i)) {
            return null;
        }
        switch (i) {
            case 0:
                return String.valueOf(this.rows.get(this.position).id);
            case 1:
                // By this point isNull(i) has returned false, so for columns 1-3 date is non-null
                // and each case returns its date part. The fall-through to weekDate.year can only
                // come from column 4.
                if (!isNull(i)) {
                    return String.valueOf(this.rows.get(this.position).date.year);
                }
            case 2:
                if (!isNull(i)) {
                    return String.valueOf(this.rows.get(this.position).date.month);
                }
            case 3:
                if (!isNull(i)) {
                    return String.valueOf(this.rows.get(this.position).date.day);
                }
                break;
            case 4:
                break;
            case 5:
                return String.valueOf(this.rows.get(this.position).weekDate.month);
            case 6:
                return String.valueOf(this.rows.get(this.position).weekDate.day);
            case 7:
                return String.valueOf(this.rows.get(this.position).weekType);
            case 8:
                return String.valueOf(this.rows.get(this.position).specialEventId);
            // Each BaseItem triple yields three strings: the id, the name as stored, and the code.
            // isNull has already filtered out absent and unset items for all three columns, so the
            // zero and null defaults of the helpers are not reached here.
            case 9:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).chairmanLAMM));
            case 10:
                return getTextOrNull(this.rows.get(this.position).chairmanLAMM);
            case 11:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).chairmanLAMM));
            case 12:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).prayerOpening));
            case 13:
                return getTextOrNull(this.rows.get(this.position).prayerOpening);
            case 14:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).prayerOpening));
            case 15:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).treasures));
            case 16:
                return getTextOrNull(this.rows.get(this.position).treasures);
            case 17:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).treasures));
            case 18:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).gems));
            case 19:
                return getTextOrNull(this.rows.get(this.position).gems);
            case 20:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).gems));
            case 21:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).counselor1));
            case 22:
                return getTextOrNull(this.rows.get(this.position).counselor1);
            case 23:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).counselor1));
            case 24:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).counselor2));
            case 25:
                return getTextOrNull(this.rows.get(this.position).counselor2);
            case 26:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).counselor2));
            case 27:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).living1));
            case 28:
                return getTextOrNull(this.rows.get(this.position).living1);
            case 29:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).living1));
            case 30:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).living2));
            case 31:
                return getTextOrNull(this.rows.get(this.position).living2);
            case 32:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).living2));
            case 33:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).living3));
            case 34:
                return getTextOrNull(this.rows.get(this.position).living3);
            case 35:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).living3));
            case 36:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).congregationBS));
            case 37:
                return getTextOrNull(this.rows.get(this.position).congregationBS);
            case 38:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).congregationBS));
            case 39:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).readerBS));
            case 40:
                return getTextOrNull(this.rows.get(this.position).readerBS);
            case 41:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).readerBS));
            case 42:
                return String.valueOf(getLongValueOrZero(this.rows.get(this.position).prayerClosing));
            case 43:
                return getTextOrNull(this.rows.get(this.position).prayerClosing);
            case 44:
                return String.valueOf(getCountOrZero(this.rows.get(this.position).prayerClosing));
            case 45:
                return String.valueOf(this.rows.get(this.position).halls);
            case 46:
                return String.valueOf(this.rows.get(this.position).livings);
            case 47:
                return String.valueOf(this.rows.get(this.position).living1Time);
            case 48:
                return String.valueOf(this.rows.get(this.position).living2Time);
            case 49:
                return String.valueOf(this.rows.get(this.position).living3Time);
            case 50:
                return String.valueOf(this.rows.get(this.position).readerTime);
            case 51:
                return String.valueOf(this.rows.get(this.position).ministry1Time);
            case 52:
                return String.valueOf(this.rows.get(this.position).ministry2Time);
            case 53:
                return String.valueOf(this.rows.get(this.position).ministry3Time);
            case 54:
                return String.valueOf(this.rows.get(this.position).ministry4Time);
            // The guard tests these columns with isUnsetOrNull on the slot. So the -1 from
            // getSlotIdOrMinusOne never reaches getString; a present, set slot gives its status as
            // text.
            case 55:
                return String.valueOf(getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry1));
            case 56:
                return String.valueOf(getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry2));
            case 57:
                return String.valueOf(getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry3));
            case 58:
                return String.valueOf(getSlotIdOrMinusOne(this.rows.get(this.position).student0Ministry4));
            case 59:
                return String.valueOf(this.rows.get(this.position).songStart);
            case 60:
                return String.valueOf(this.rows.get(this.position).songMiddle);
            case 61:
                return String.valueOf(this.rows.get(this.position).songEnd);
            // Titles and notes are returned as stored. The guard has already returned null for any
            // of them that StringUtils.isEmpty reported as empty.
            case 62:
                return this.rows.get(this.position).titleBibleReading;
            case 63:
                return this.rows.get(this.position).titleTreasures;
            case 64:
                return this.rows.get(this.position).titleLiving1;
            case 65:
                return this.rows.get(this.position).titleLiving2;
            case 66:
                return this.rows.get(this.position).titleLiving3;
            case 67:
                return this.rows.get(this.position).notes;
            case 69:
                return getTextOrNull(this.rows.get(this.position).student0Reader);
            case 72:
                return getTextOrNull(this.rows.get(this.position).student0Ministry1);
            // Assignment columns take the slot's description, and Assistant columns take its
            // name2. For example column 74 returns description whenever student0Ministry1 exists,
            // even if it is unset. Column 75 returns name2 only when the slot exists and
            // hasNoName() is false.
            case 74:
                return getSlotLabel(this.rows.get(this.position).student0Ministry1);
            case 75:
                return getSlotName(this.rows.get(this.position).student0Ministry1);
            case 77:
                return getTextOrNull(this.rows.get(this.position).student0Ministry2);
            case 79:
                return getSlotLabel(this.rows.get(this.position).student0Ministry2);
            case 80:
                return getSlotName(this.rows.get(this.position).student0Ministry2);
            case 82:
                return getTextOrNull(this.rows.get(this.position).student0Ministry3);
            case 84:
                return getSlotLabel(this.rows.get(this.position).student0Ministry3);
            case 85:
                return getSlotName(this.rows.get(this.position).student0Ministry3);
            case 87:
                return getTextOrNull(this.rows.get(this.position).student0Ministry4);
            case 89:
                return getSlotLabel(this.rows.get(this.position).student0Ministry4);
            case 90:
                return getSlotName(this.rows.get(this.position).student0Ministry4);
            case 92:
                return getTextOrNull(this.rows.get(this.position).student1Reader);
            case 95:
                return getTextOrNull(this.rows.get(this.position).student1Ministry1);
            case 97:
                return getSlotLabel(this.rows.get(this.position).student1Ministry1);
            case 98:
                return getSlotName(this.rows.get(this.position).student1Ministry1);
            case 100:
                return getTextOrNull(this.rows.get(this.position).student1Ministry2);
            case 102:
                return getSlotLabel(this.rows.get(this.position).student1Ministry2);
            case 103:
                return getSlotName(this.rows.get(this.position).student1Ministry2);
            case 105:
                return getTextOrNull(this.rows.get(this.position).student1Ministry3);
            case 107:
                return getSlotLabel(this.rows.get(this.position).student1Ministry3);
            case 108:
                return getSlotName(this.rows.get(this.position).student1Ministry3);
            case 110:
                return getTextOrNull(this.rows.get(this.position).student1Ministry4);
            case 112:
                return getSlotLabel(this.rows.get(this.position).student1Ministry4);
            case 113:
                return getSlotName(this.rows.get(this.position).student1Ministry4);
            case 115:
                return getTextOrNull(this.rows.get(this.position).student2Reader);
            case 118:
                return getTextOrNull(this.rows.get(this.position).student2Ministry1);
            case 120:
                return getSlotLabel(this.rows.get(this.position).student2Ministry1);
            case 121:
                return getSlotName(this.rows.get(this.position).student2Ministry1);
            case 123:
                return getTextOrNull(this.rows.get(this.position).student2Ministry2);
            case 125:
                return getSlotLabel(this.rows.get(this.position).student2Ministry2);
            case 126:
                return getSlotName(this.rows.get(this.position).student2Ministry2);
            case 128:
                return getTextOrNull(this.rows.get(this.position).student2Ministry3);
            case 130:
                return getSlotLabel(this.rows.get(this.position).student2Ministry3);
            case 131:
                return getSlotName(this.rows.get(this.position).student2Ministry3);
            case 133:
                return getTextOrNull(this.rows.get(this.position).student2Ministry4);
            case 135:
                return getSlotLabel(this.rows.get(this.position).student2Ministry4);
            case 136:
                return getSlotName(this.rows.get(this.position).student2Ministry4);
            // Columns with no case here fall to this null. That covers indexes outside 0-136, and
            // every column shown in the switch is handled above.
            default:
                return null;
        }
        return String.valueOf(this.rows.get(this.position).weekDate.year);
    }

    @Override
    public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {
    }

    /**
     * Reports a fixed code per column, independent of the entry and of isNull. It returns 1 for
     * every column that getInt and getLong have a value for, including 1-4 through the
     * fall-through. It returns 3 for every column that only getString fills: Name, title, notes,
     * student Assignment and Assistant. Indexes outside 0-136 get 0. A column that isNull reports
     * null keeps its code; for example getType(47) stays 1 when living1Time is 0.
     */
    @Override
    public int getType(int i) {
        switch (i) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            // Within columns 9 to 44 the codes repeat every three columns as 1, 3, 1, matching the
            // id, Name and Favorite columns of each triple.
            case 10:
                return 3;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 3;
            case 14:
                return 1;
            case 15:
                return 1;
            case 16:
                return 3;
            case 17:
                return 1;
            case 18:
                return 1;
            case 19:
                return 3;
            case 20:
                return 1;
            case 21:
                return 1;
            case 22:
                return 3;
            case 23:
                return 1;
            case 24:
                return 1;
            case 25:
                return 3;
            case 26:
                return 1;
            case 27:
                return 1;
            case 28:
                return 3;
            case 29:
                return 1;
            case 30:
                return 1;
            case 31:
                return 3;
            case 32:
                return 1;
            case 33:
                return 1;
            case 34:
                return 3;
            case 35:
                return 1;
            case 36:
                return 1;
            case 37:
                return 3;
            case 38:
                return 1;
            case 39:
                return 1;
            case 40:
                return 3;
            case 41:
                return 1;
            case 42:
                return 1;
            case 43:
                return 3;
            case 44:
                return 1;
            case 45:
                return 1;
            case 46:
                return 1;
            case 47:
                return 1;
            case 48:
                return 1;
            case 49:
                return 1;
            case 50:
                return 1;
            case 51:
                return 1;
            case 52:
                return 1;
            case 53:
                return 1;
            case 54:
                return 1;
            case 55:
                return 1;
            case 56:
                return 1;
            case 57:
                return 1;
            case 58:
                return 1;
            case 59:
                return 1;
            case 60:
                return 1;
            case 61:
                return 1;
            case 62:
                return 3;
            case 63:
                return 3;
            case 64:
                return 3;
            case 65:
                return 3;
            case 66:
                return 3;
            case 67:
                return 3;
            // The student blocks use 1, 3, 1 for each Reader triple and 1, 3, 1, 3, 3 for each
            // Ministry block. This mirrors which columns getInt can read and which only getString
            // fills.
            case 68:
                return 1;
            case 69:
                return 3;
            case 70:
                return 1;
            case 71:
                return 1;
            case 72:
                return 3;
            case 73:
                return 1;
            case 74:
                return 3;
            case 75:
                return 3;
            case 76:
                return 1;
            case 77:
                return 3;
            case 78:
                return 1;
            case 79:
                return 3;
            case 80:
                return 3;
            case 81:
                return 1;
            case 82:
                return 3;
            case 83:
                return 1;
            case 84:
                return 3;
            case 85:
                return 3;
            case 86:
                return 1;
            case 87:
                return 3;
            case 88:
                return 1;
            case 89:
                return 3;
            case 90:
                return 3;
            case 91:
                return 1;
            case 92:
                return 3;
            case 93:
                return 1;
            case 94:
                return 1;
            case 95:
                return 3;
            case 96:
                return 1;
            case 97:
                return 3;
            case 98:
                return 3;
            case 99:
                return 1;
            case 100:
                return 3;
            case 101:
                return 1;
            case 102:
                return 3;
            case 103:
                return 3;
            case 104:
                return 1;
            case 105:
                return 3;
            case 106:
                return 1;
            case 107:
                return 3;
            case 108:
                return 3;
            case 109:
                return 1;
            case 110:
                return 3;
            case 111:
                return 1;
            case 112:
                return 3;
            case 113:
                return 3;
            case 114:
                return 1;
            case 115:
                return 3;
            case 116:
                return 1;
            case 117:
                return 1;
            case 118:
                return 3;
            case 119:
                return 1;
            case 120:
                return 3;
            case 121:
                return 3;
            case 122:
                return 1;
            case 123:
                return 3;
            case 124:
                return 1;
            case 125:
                return 3;
            case 126:
                return 3;
            case 127:
                return 1;
            case 128:
                return 3;
            case 129:
                return 1;
            case 130:
                return 3;
            case 131:
                return 3;
            case 132:
                return 1;
            case 133:
                return 3;
            case 134:
                return 1;
            case 135:
                return 3;
            case 136:
                return 3;
            // Indexes outside 0-136 get 0, the same fallback value getInt and getLong use.
            default:
                return 0;
        }
    }

    /**
     * Decides nullness per column from the entry at position, with a different test for each
     * group. Columns 1-3 test for a null date. Columns 9-44, the student id, name and code
     * columns, and 55-58 test for an absent or unset item. Columns 47-54 and 59-61 test for a zero
     * number, and 62-67 for empty text. The student Assignment columns test only for an absent
     * slot, and the Assistant columns use isEmptySlot. Columns 0, 4-8, 45, 46 and any index
     * outside 0-136 return false.
     */
    @Override
    public boolean isNull(int i) {
        // z starts false, and only the single-condition cases set it before returning it.
        boolean z = false;
        switch (i) {
            case 1:
            case 2:
            case 3:
                // All three date columns share this one test, so from isNull's view an entry has
                // all of Year, Month and Day or none of them.
                if (this.rows.get(this.position).date == null) {
                    z = true;
                }
                return z;
            case 9:
            case 10:
            case 11:
                return isUnsetOrNull(this.rows.get(this.position).chairmanLAMM);
            case 12:
            case 13:
            case 14:
                return isUnsetOrNull(this.rows.get(this.position).prayerOpening);
            case 15:
            case 16:
            case 17:
                return isUnsetOrNull(this.rows.get(this.position).treasures);
            case 18:
            case 19:
            case 20:
                return isUnsetOrNull(this.rows.get(this.position).gems);
            case 21:
            case 22:
            case 23:
                return isUnsetOrNull(this.rows.get(this.position).counselor1);
            case 24:
            case 25:
            case 26:
                return isUnsetOrNull(this.rows.get(this.position).counselor2);
            case 27:
            case 28:
            case 29:
                return isUnsetOrNull(this.rows.get(this.position).living1);
            case 30:
            case 31:
            case 32:
                return isUnsetOrNull(this.rows.get(this.position).living2);
            case 33:
            case 34:
            case 35:
                return isUnsetOrNull(this.rows.get(this.position).living3);
            case 36:
            case 37:
            case 38:
                return isUnsetOrNull(this.rows.get(this.position).congregationBS);
            case 39:
            case 40:
            case 41:
                return isUnsetOrNull(this.rows.get(this.position).readerBS);
            case 42:
            case 43:
            case 44:
                return isUnsetOrNull(this.rows.get(this.position).prayerClosing);
            // Time and song columns treat 0 as no value. living1Time 0 gives true; any other
            // value, including a negative one, gives false.
            case 47:
                if (this.rows.get(this.position).living1Time == 0) {
                    z = true;
                }
                return z;
            case 48:
                if (this.rows.get(this.position).living2Time == 0) {
                    z = true;
                }
                return z;
            case 49:
                if (this.rows.get(this.position).living3Time == 0) {
                    z = true;
                }
                return z;
            case 50:
                if (this.rows.get(this.position).readerTime == 0) {
                    z = true;
                }
                return z;
            case 51:
                if (this.rows.get(this.position).ministry1Time == 0) {
                    z = true;
                }
                return z;
            case 52:
                if (this.rows.get(this.position).ministry2Time == 0) {
                    z = true;
                }
                return z;
            case 53:
                if (this.rows.get(this.position).ministry3Time == 0) {
                    z = true;
                }
                return z;
            case 54:
                if (this.rows.get(this.position).ministry4Time == 0) {
                    z = true;
                }
                return z;
            // Columns 55 to 58 share the null test of student0's ministry slots with those slots'
            // id, name and code columns. So an unset slot makes its status column null too.
            case 55:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry1);
            case 56:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry2);
            case 57:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry3);
            case 58:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry4);
            case 59:
                if (this.rows.get(this.position).songStart == 0) {
                    z = true;
                }
                return z;
            case 60:
                if (this.rows.get(this.position).songMiddle == 0) {
                    z = true;
                }
                return z;
            case 61:
                if (this.rows.get(this.position).songEnd == 0) {
                    z = true;
                }
                return z;
            // Text columns are null exactly when util.StringUtils.isEmpty returns true for the
            // field. getString then returns null instead of the stored text.
            case 62:
                return StringUtils.isEmpty(this.rows.get(this.position).titleBibleReading);
            case 63:
                return StringUtils.isEmpty(this.rows.get(this.position).titleTreasures);
            case 64:
                return StringUtils.isEmpty(this.rows.get(this.position).titleLiving1);
            case 65:
                return StringUtils.isEmpty(this.rows.get(this.position).titleLiving2);
            case 66:
                return StringUtils.isEmpty(this.rows.get(this.position).titleLiving3);
            case 67:
                return StringUtils.isEmpty(this.rows.get(this.position).notes);
            // Each student Reader block is a plain id, name and code triple, and all three columns
            // share one isUnsetOrNull test.
            case 68:
            case 69:
            case 70:
                return isUnsetOrNull(this.rows.get(this.position).student0Reader);
            case 71:
            case 72:
            case 73:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry1);
            // The Assignment column checks only for an absent slot and skips isUnset(). So it can
            // be non-null while the id, name and code columns of the same slot are null.
            case 74:
                if (this.rows.get(this.position).student0Ministry1 == null) {
                    z = true;
                }
                return z;
            // The Assistant column is null when the slot is absent or hasNoName() returns true,
            // following isEmptySlot.
            case 75:
                return isEmptySlot(this.rows.get(this.position).student0Ministry1);
            // The same split repeats for each remaining ministry block: three columns tested with
            // isUnsetOrNull, the Assignment column with a null check, and the Assistant column
            // with isEmptySlot.
            case 76:
            case 77:
            case 78:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry2);
            case 79:
                if (this.rows.get(this.position).student0Ministry2 == null) {
                    z = true;
                }
                return z;
            case 80:
                return isEmptySlot(this.rows.get(this.position).student0Ministry2);
            case 81:
            case 82:
            case 83:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry3);
            case 84:
                if (this.rows.get(this.position).student0Ministry3 == null) {
                    z = true;
                }
                return z;
            case 85:
                return isEmptySlot(this.rows.get(this.position).student0Ministry3);
            case 86:
            case 87:
            case 88:
                return isUnsetOrNull(this.rows.get(this.position).student0Ministry4);
            case 89:
                if (this.rows.get(this.position).student0Ministry4 == null) {
                    z = true;
                }
                return z;
            case 90:
                return isEmptySlot(this.rows.get(this.position).student0Ministry4);
            // Student1's tests start at column 91 and follow student0's layout shifted by 23.
            case 91:
            case 92:
            case 93:
                return isUnsetOrNull(this.rows.get(this.position).student1Reader);
            case 94:
            case 95:
            case 96:
                return isUnsetOrNull(this.rows.get(this.position).student1Ministry1);
            case 97:
                if (this.rows.get(this.position).student1Ministry1 == null) {
                    z = true;
                }
                return z;
            case 98:
                return isEmptySlot(this.rows.get(this.position).student1Ministry1);
            case 99:
            case 100:
            case 101:
                return isUnsetOrNull(this.rows.get(this.position).student1Ministry2);
            case 102:
                if (this.rows.get(this.position).student1Ministry2 == null) {
                    z = true;
                }
                return z;
            case 103:
                return isEmptySlot(this.rows.get(this.position).student1Ministry2);
            case 104:
            case 105:
            case 106:
                return isUnsetOrNull(this.rows.get(this.position).student1Ministry3);
            case 107:
                if (this.rows.get(this.position).student1Ministry3 == null) {
                    z = true;
                }
                return z;
            case 108:
                return isEmptySlot(this.rows.get(this.position).student1Ministry3);
            case 109:
            case 110:
            case 111:
                return isUnsetOrNull(this.rows.get(this.position).student1Ministry4);
            case 112:
                if (this.rows.get(this.position).student1Ministry4 == null) {
                    z = true;
                }
                return z;
            case 113:
                return isEmptySlot(this.rows.get(this.position).student1Ministry4);
            // Student2's tests start at column 114, and its last Assistant column is 136.
            case 114:
            case 115:
            case 116:
                return isUnsetOrNull(this.rows.get(this.position).student2Reader);
            case 117:
            case 118:
            case 119:
                return isUnsetOrNull(this.rows.get(this.position).student2Ministry1);
            case 120:
                if (this.rows.get(this.position).student2Ministry1 == null) {
                    z = true;
                }
                return z;
            case 121:
                return isEmptySlot(this.rows.get(this.position).student2Ministry1);
            case 122:
            case 123:
            case 124:
                return isUnsetOrNull(this.rows.get(this.position).student2Ministry2);
            case 125:
                if (this.rows.get(this.position).student2Ministry2 == null) {
                    z = true;
                }
                return z;
            case 126:
                return isEmptySlot(this.rows.get(this.position).student2Ministry2);
            case 127:
            case 128:
            case 129:
                return isUnsetOrNull(this.rows.get(this.position).student2Ministry3);
            case 130:
                if (this.rows.get(this.position).student2Ministry3 == null) {
                    z = true;
                }
                return z;
            case 131:
                return isEmptySlot(this.rows.get(this.position).student2Ministry3);
            case 132:
            case 133:
            case 134:
                return isUnsetOrNull(this.rows.get(this.position).student2Ministry4);
            case 135:
                if (this.rows.get(this.position).student2Ministry4 == null) {
                    z = true;
                }
                return z;
            case 136:
                return isEmptySlot(this.rows.get(this.position).student2Ministry4);
            // Columns without a case, including 0, 4-8, 45, 46 and any index outside 0-136, are
            // never null, so getString always passes them to its switch.
            default:
                return false;
        }
    }
}
