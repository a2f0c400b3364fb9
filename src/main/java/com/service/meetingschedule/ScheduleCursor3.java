/*
 * Presents an in-memory list of WeekEntry objects as a read-only cursor with 26 fixed columns.
 * These are the entry id; the week's year, month and day; four groups of five per-assignment
 * columns (type, joined names, favorite, note); then hall and week type. Each getter reads the row
 * at the current position. For a grouped column it subtracts the group's first index to pick one
 * of up to five assignments through getAssignment. Columns past the end of a week's assignments
 * read as null in isNull and getString, and as 0 in the numeric getters.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import com.service.meetingschedule.ScheduleDatabase.WeekEntry;
import com.service.meetingschedule.ScheduleDatabase.WeekEntry.ArrangementDetail;

import cursors.ListCursor;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleCursor3 extends ListCursor {

	/**
	 * The same list handed to ListCursor; every element must be a WeekEntry or the getters throw
	 * ClassCastException.
	 */
	private List rows;

	public ScheduleCursor3(List rows)
	{
		super(rows);
		this.rows = rows;
		// The order of these columns defines the indexes used by the getters below
		columnNames = new ArrayList<>();

		// Indexes: _id 0, year 1, month 2, day 3, types 4-8, names 9-13, favorites 14-18, others
		// 19-23, hall 24, week type 25; getType, getInt, getLong, getString and isNull hard-code
		// these numbers.
		columnNames.add("_id");
		columnNames.add(ScheduleDatabase.yearWeek);
		columnNames.add(ScheduleDatabase.monthWeek);
		columnNames.add(ScheduleDatabase.dayWeek);

		columnNames.add("Assignment1Type");
		columnNames.add("Assignment2Type");
		columnNames.add("Assignment3Type");
		columnNames.add("Assignment4Type");
		columnNames.add("Assignment5Type");

		columnNames.add("Assignment1Names");
		columnNames.add("Assignment2Names");
		columnNames.add("Assignment3Names");
		columnNames.add("Assignment4Names");
		columnNames.add("Assignment5Names");

		columnNames.add("Assignment1Favorite");
		columnNames.add("Assignment2Favorite");
		columnNames.add("Assignment3Favorite");
		columnNames.add("Assignment4Favorite");
		columnNames.add("Assignment5Favorite");

		columnNames.add("Assignment1Other");
		columnNames.add("Assignment2Other");
		columnNames.add("Assignment3Other");
		columnNames.add("Assignment4Other");
		columnNames.add("Assignment5Other");

		columnNames.add("Hall");
		columnNames.add("WeekType");
	}

	@Override public byte[] getBlob(int column)
	{
		return new byte[0];
	}

	@Override public double getDouble(int column)
	{
		isNull(column);
		return 0;
	}

	@Override public float getFloat(int column)
	{
		isNull(column);
		return 0;
	}

	@Override public short getShort(int column)
	{
		return 0;
	}

	/**
	 * Names and notes are strings and the rest are integers; any index outside 0-25 returns 0,
	 * which is Cursor.FIELD_TYPE_NULL.
	 */
	@Override public int getType(int column)
	{
		switch (column) {
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			return FIELD_TYPE_STRING;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 24:
		case 25:
			return FIELD_TYPE_INTEGER;
		default:
			return 0;
		}
	}

	/**
	 * Returns assignment s of row i, or null when the week has no more than s assignments, e.g. a
	 * list of size 3 with s 3; i must be a valid row index or rows.get throws.
	 */
	private ArrangementDetail getAssignment(int i, int s)
	{
		if (s < ((WeekEntry) rows.get(i)).assignments.size())
			return (ArrangementDetail) ((WeekEntry) rows.get(i)).assignments.get(s);
		else
			return null;
	}

	@Override public void copyStringToBuffer(int column, CharArrayBuffer buffer)
	{

	}

	@Override public int getInt(int column)
	{
		switch (column) {
		case 0:
			// The long id is narrowed to int here; getLong returns it unnarrowed.
			return (int) ((WeekEntry) rows.get(position)).id;

		case 1:
			return ((WeekEntry) rows.get(position)).slot.year;

		case 2:
			return ((WeekEntry) rows.get(position)).slot.month;

		case 3:
			return ((WeekEntry) rows.get(position)).slot.day;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			// Column 6 gives 6 - 4 = assignment 2; a missing assignment returns 0, so callers must
			// use isNull to tell it from a real type 0.
			ArrangementDetail ad = getAssignment(position, column - 4);
			if (ad != null)
				return ad.assignmentType;
			else
				return 0;
		}

		case 14:
		case 15:
		case 16:
		case 17:
		case 18: {
			// Columns 14-18 return the assignment's favorite field, offset the same way (column 14 is
			// assignment 0).
			ArrangementDetail ad = getAssignment(position, column - 14);
			if (ad != null)
				return ad.favorite;
			else
				return 0;
		}

		// Column 24 returns the hall and column 25 the week type.
		case 24:
			return ((WeekEntry) rows.get(position)).hall;
			
		case 25:
			return ((WeekEntry) rows.get(position)).weekType;

		default:
			return 0;
		}
	}

	@Override public long getLong(int column)
	{
		switch (column) {
		case 0:
			return ((WeekEntry) rows.get(position)).id;

		case 1:
			return ((WeekEntry) rows.get(position)).slot.year;

		case 2:
			return ((WeekEntry) rows.get(position)).slot.month;

		case 3:
			return ((WeekEntry) rows.get(position)).slot.day;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			ArrangementDetail ad = getAssignment(position, column - 4);
			if (ad != null)
				return ad.assignmentType;
			else
				return 0;
		}

		case 14:
		case 15:
		case 16:
		case 17:
		case 18: {
			ArrangementDetail ad = getAssignment(position, column - 14);
			if (ad != null)
				return ad.favorite;
			else
				return 0;
		}

		case 24:
			return ((WeekEntry) rows.get(position)).hall;
			
		case 25:
			return ((WeekEntry) rows.get(position)).weekType;

		default:
			return 0;
		}
	}

	@Override public String getString(int column)
	{
		// Because isNull runs first, a grouped column whose assignment is missing returns null
		// before the switch; columns 0-3, 24 and 25 always reach their branch.
		if (isNull(column)) return null;

		if (column == 0)
			return String.valueOf(((WeekEntry) rows.get(position)).id);

		else if (column == 1)
			return String.valueOf(((WeekEntry) rows.get(position)).slot.year);

		else if (column == 2)
			return String.valueOf(((WeekEntry) rows.get(position)).slot.month);

		else if (column == 3)
			return String.valueOf(((WeekEntry) rows.get(position)).slot.day);

		switch (column) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			ArrangementDetail ad = getAssignment(position, column - 4);
			if (ad != null)
				return String.valueOf(ad.assignmentType);
			else
				return null;
		}
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: {
			// Joins the student name and the assistant name with " + ".
			ArrangementDetail ad = getAssignment(position, column - 9);
			if (ad != null)
				return StringUtils.joinWithSeparator(
							ad.name, " + ", ad.assistantName);
			else
				return null;
		}
		case 14:
		case 15:
		case 16:
		case 17:
		case 18: {
			ArrangementDetail ad = getAssignment(position, column - 14);
			if (ad != null)
				return String.valueOf(ad.favorite);
			else
				return null;
		}
		case 19:
		case 20:
		case 21:
		case 22:
		case 23: {
			// Columns 19-23 expose the note field of assignments 0-4.
			ArrangementDetail ad = getAssignment(position, column - 19);
			if (ad != null)
				return ad.note;
			else
				return null;
		}
		case 24:
			// Hall and week type are returned as decimal strings of their int values.
			return String.valueOf(((WeekEntry) rows.get(position)).hall);
		
		case 25:
			return String.valueOf(((WeekEntry) rows.get(position)).weekType);

		default:
			return null;
		}
	}

	@Override public boolean isNull(int column)
	{
		// Only the grouped columns 4-23 can be null, and only when their assignment index is past
		// the end of the row's list; with 3 assignments, column 22 (index 3) is null and column 21
		// (index 2) is not.
		switch (column) {
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			if (getAssignment(position, column - 19) == null)
				return true;
			else
				return false;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			if (getAssignment(position, column - 9) == null)
				return true;
			else
				return false;

		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			if (getAssignment(position, column - 14) == null)
				return true;
			else
				return false;
				
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			if (getAssignment(position, column - 4) == null)
				return true;
			else
				return false;
		}
		// Id, date, hall and week-type columns are never null.
		return false;
	}
}
