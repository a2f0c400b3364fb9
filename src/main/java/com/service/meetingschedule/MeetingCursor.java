/*
 * Presents a list of ScheduleCard rows as an Android Cursor with 36 fixed columns, so list code
 * can read schedule entries by column index. The constructor names the columns in a fixed order,
 * and that order is the index that getInt, getLong, getString, getType and isNull switch on. Each
 * of these reads the card at the inherited position. isNull decides emptiness from the card's own
 * data, such as a null date, a zero id or empty text, and getString and the date columns of getInt
 * and getLong check it before reading. getType reports a fixed type per column whatever the row
 * holds.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.service.meetingschedule.ScheduleDatabase.ScheduleCard;
import cursors.ListCursor;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetingCursor extends ListCursor {
	/**
	 * Holds the same list handed to the superclass; every element is cast to ScheduleCard on read,
	 * so an element of any other type throws ClassCastException.
	 */
	private List rows;
	
	public MeetingCursor(List cursor) {
		super(cursor);
		rows = cursor;
		// Assigns the inherited column list; position in this list is the column index (0 is _id,
		// 12 is StudentName, 35 is Invitations), so inserting or reordering a name here shifts
		// every case label in the getters below.
		columnNames = new ArrayList();
		columnNames.add("_id");
		columnNames.add("Year");
		columnNames.add("Month");
		columnNames.add("Day");
		columnNames.add(ScheduleDatabase.yearWeek);
		columnNames.add(ScheduleDatabase.monthWeek);
		columnNames.add(ScheduleDatabase.dayWeek);
		columnNames.add("Confirmed");
		columnNames.add("Prayer");
		columnNames.add("WeekType");
		columnNames.add("idSpecialEvent");
		columnNames.add("idStudent");
		columnNames.add("StudentName");
		columnNames.add("StudentFavorite");
		columnNames.add("idCongregation");
		columnNames.add("Congregation");
		columnNames.add("Coordinator");
		columnNames.add("Contact");
		columnNames.add("idSymposium");
		columnNames.add("SymposiumName");
		columnNames.add("SymposiumFavorite");
		columnNames.add("idChairman");
		columnNames.add("ChairmanName");
		columnNames.add("ChairmanFavorite");
		columnNames.add("idReader");
		columnNames.add("ReaderName");
		columnNames.add("ReaderFavorite");
		columnNames.add("idPrayerC");
		columnNames.add("PrayerName_C");
		columnNames.add("PrayerFavorite_C");
		columnNames.add("idTalk");
		columnNames.add("Title");
		columnNames.add("Number");
		columnNames.add("Song");
		columnNames.add("Notes");
		columnNames.add("Invitations");
	}

	/**
	 * Leaves the buffer untouched for every column.
	 */
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		
	}

	/**
	 * Returns a new zero-length array for every column and row; getDouble, getFloat and getShort
	 * below likewise return 0 without reading the row.
	 */
	@Override
	public byte[] getBlob(int columnIndex) {
		return new byte[0];
	}

	@Override
	public double getDouble(int columnIndex) {
		return 0;
	}

	@Override
	public float getFloat(int columnIndex) {
		return 0;
	}

	/**
	 * Maps each column index to a numeric field of the current card. Text columns (12, 15, 16, 17,
	 * 19, 22, 25, 28, 31, 34) break out and return 0, as do indices outside 0 to 35. Id fields are
	 * narrowed by the (int) cast, while getLong returns them without it.
	 */
	@Override
	public int getInt(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return (int) ((ScheduleCard) rows.get(position)).id;
		case 1:
			// Cases 1 to 3 have no break after the guarded return. With a null date, isNull is
			// true for all three, so getInt(2) falls from case 2 into case 3, fails that guard too
			// and reaches the break, giving 0. With a date set, the first case reached returns its
			// own part.
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.year;
		case 2:
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.month;
		case 3:
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.day;
			break;
		case 4:
			return ((ScheduleCard) rows.get(position)).weekDate.year;
		case 5:
			return ((ScheduleCard) rows.get(position)).weekDate.month;
		case 6:
			return ((ScheduleCard) rows.get(position)).weekDate.day;
		case 7:
			return ((ScheduleCard) rows.get(position)).confirmed;
		case 8:
			return ((ScheduleCard) rows.get(position)).prayer;
		case 9:
			return ((ScheduleCard) rows.get(position)).weekType;
		case 10:
			return (int) ((ScheduleCard) rows.get(position)).specialEventId;
		case 11:
			return (int) ((ScheduleCard) rows.get(position)).studentId;
		case 12:
			break;
		case 13:
			return ((ScheduleCard) rows.get(position)).studentFavorite;
		case 14:
			return (int) ((ScheduleCard) rows.get(position)).congregationId;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 18:
			return (int) ((ScheduleCard) rows.get(position)).symposiumId;
		case 19:
			break;
		case 20:
			return ((ScheduleCard) rows.get(position)).symposiumFavorite;
		case 21:
			return (int) ((ScheduleCard) rows.get(position)).chairmanId;
		case 22:
			break;
		case 23:
			return ((ScheduleCard) rows.get(position)).chairmanFavorite;
		case 24:
			return (int) ((ScheduleCard) rows.get(position)).readerId;
		case 25:
			break;
		case 26:
			return ((ScheduleCard) rows.get(position)).readerFavorite;
		case 27:
			return (int) ((ScheduleCard) rows.get(position)).prayerCId;
		case 28:
			break;
		case 29:
			return ((ScheduleCard) rows.get(position)).prayerFavoriteC;
		case 30:
			return (int) ((ScheduleCard) rows.get(position)).talkId;
		case 31:
			break;
		case 32:
			return ((ScheduleCard) rows.get(position)).number;
		case 33:
			return ((ScheduleCard) rows.get(position)).song;
		case 34:
			break;
		case 35:
			return ((ScheduleCard) rows.get(position)).invitations;
		}
		return 0;
	}

	/**
	 * Same mapping as getInt, but the id fields are returned without narrowing. The same
	 * fall-through gives 0 for columns 1 to 3 when the date is null, and text columns give 0.
	 */
	@Override
	public long getLong(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ((ScheduleCard) rows.get(position)).id;
		case 1:
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.year;
		case 2:
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.month;
		case 3:
			if (!isNull(columnIndex))
				return ((ScheduleCard) rows.get(position)).date.day;
			break;
		case 4:
			return ((ScheduleCard) rows.get(position)).weekDate.year;
		case 5:
			return ((ScheduleCard) rows.get(position)).weekDate.month;
		case 6:
			return ((ScheduleCard) rows.get(position)).weekDate.day;
		case 7:
			return ((ScheduleCard) rows.get(position)).confirmed;
		case 8:
			return ((ScheduleCard) rows.get(position)).prayer;
		case 9:
			return ((ScheduleCard) rows.get(position)).weekType;
		case 10:
			return ((ScheduleCard) rows.get(position)).specialEventId;
		case 11:
			return ((ScheduleCard) rows.get(position)).studentId;
		case 12:
			break;
		case 13:
			return ((ScheduleCard) rows.get(position)).studentFavorite;
		case 14:
			return ((ScheduleCard) rows.get(position)).congregationId;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		case 18:
			return ((ScheduleCard) rows.get(position)).symposiumId;
		case 19:
			break;
		case 20:
			return ((ScheduleCard) rows.get(position)).symposiumFavorite;
		case 21:
			return ((ScheduleCard) rows.get(position)).chairmanId;
		case 22:
			break;
		case 23:
			return ((ScheduleCard) rows.get(position)).chairmanFavorite;
		case 24:
			return ((ScheduleCard) rows.get(position)).readerId;
		case 25:
			break;
		case 26:
			return ((ScheduleCard) rows.get(position)).readerFavorite;
		case 27:
			return ((ScheduleCard) rows.get(position)).prayerCId;
		case 28:
			break;
		case 29:
			return ((ScheduleCard) rows.get(position)).prayerFavoriteC;
		case 30:
			return ((ScheduleCard) rows.get(position)).talkId;
		case 31:
			break;
		case 32:
			return ((ScheduleCard) rows.get(position)).number;
		case 33:
			return ((ScheduleCard) rows.get(position)).song;
		case 34:
			break;
		case 35:
			return ((ScheduleCard) rows.get(position)).invitations;
		}
		return 0;
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		// The outer guard makes any column that isNull reports as empty return null. For example,
		// StudentFavorite (13) returns null whenever studentId is 0, whatever the favorite value.
		// Numeric columns otherwise come back as their decimal text.
		if (!isNull(columnIndex))
			switch (columnIndex) {
			case 0:
				return String.valueOf(((ScheduleCard) rows.get(position)).id);
			case 1:
				// The outer guard has already checked the date, so for columns 1 to 3 it is
				// non-null here and each case returns before it can fall through.
				if (!isNull(columnIndex))
					return String
							.valueOf(((ScheduleCard) rows.get(position)).date.year);
			case 2:
				if (!isNull(columnIndex))
					return String
							.valueOf(((ScheduleCard) rows.get(position)).date.month);
			case 3:
				if (!isNull(columnIndex))
					return String
							.valueOf(((ScheduleCard) rows.get(position)).date.day);
			case 4:
				return String.valueOf(((ScheduleCard) rows.get(position)).weekDate.year);
			case 5:
				return String.valueOf(((ScheduleCard) rows.get(position)).weekDate.month);
			case 6:
				return String.valueOf(((ScheduleCard) rows.get(position)).weekDate.day);
			case 7:
				return String.valueOf(((ScheduleCard) rows.get(position)).confirmed);
			case 8:
				return String.valueOf(((ScheduleCard) rows.get(position)).prayer);
			case 9:
				return String.valueOf(((ScheduleCard) rows.get(position)).weekType);
			case 10:
				return String.valueOf(((ScheduleCard) rows.get(position)).specialEventId);
			case 11:
				return String.valueOf(((ScheduleCard) rows.get(position)).studentId);
			// Text columns return the card's field itself rather than a converted value.
			case 12:
				return ((ScheduleCard) rows.get(position)).studentName;
			case 13:
				return String.valueOf(((ScheduleCard) rows.get(position)).studentFavorite);
			case 14:
				return String.valueOf(((ScheduleCard) rows.get(position)).congregationId);
			case 15:
				return ((ScheduleCard) rows.get(position)).congregation;
			case 16:
				return ((ScheduleCard) rows.get(position)).coordinator;
			case 17:
				return ((ScheduleCard) rows.get(position)).contact;
			case 18:
				return String.valueOf(((ScheduleCard) rows.get(position)).symposiumId);
			case 19:
				return ((ScheduleCard) rows.get(position)).symposiumName;
			case 20:
				return String.valueOf(((ScheduleCard) rows.get(position)).symposiumFavorite);
			case 21:
				return String.valueOf(((ScheduleCard) rows.get(position)).chairmanId);
			case 22:
				return ((ScheduleCard) rows.get(position)).chairmanName;
			case 23:
				return String.valueOf(((ScheduleCard) rows.get(position)).chairmanFavorite);
			case 24:
				return String.valueOf(((ScheduleCard) rows.get(position)).readerId);
			case 25:
				return ((ScheduleCard) rows.get(position)).readerName;
			case 26:
				return String.valueOf(((ScheduleCard) rows.get(position)).readerFavorite);
			case 27:
				return String.valueOf(((ScheduleCard) rows.get(position)).prayerCId);
			case 28:
				return ((ScheduleCard) rows.get(position)).prayerNameC;
			case 29:
				return String.valueOf(((ScheduleCard) rows.get(position)).prayerFavoriteC);
			case 30:
				return String.valueOf(((ScheduleCard) rows.get(position)).talkId);
			case 31:
				return ((ScheduleCard) rows.get(position)).title;
			case 32:
				return String.valueOf(((ScheduleCard) rows.get(position)).number);
			case 33:
				return String.valueOf(((ScheduleCard) rows.get(position)).song);
			case 34:
				return ((ScheduleCard) rows.get(position)).notes;
			case 35:
				return String.valueOf(((ScheduleCard) rows.get(position)).invitations);
			}
		// Reached for columns that isNull reports as empty and for indices outside 0 to 35, since
		// isNull's default is false and no case matches them.
		return null;
	}

	/**
	 * Type depends only on the index. The ten name, title and notes columns are STRING, the other
	 * 26 of 0 to 35 are INTEGER, and any other index gives FIELD_TYPE_NULL. A column that isNull
	 * reports as empty still reports its fixed type.
	 */
	@Override
	public int getType(int columnIndex) {
		switch (columnIndex) {
		case 12:
		case 15:
		case 16:
		case 17:
		case 19:
		case 22:
		case 25:
		case 28:
		case 31:
		case 34:
			return Cursor.FIELD_TYPE_STRING;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 13:
		case 14:
		case 18:
		case 20:
		case 21:
		case 23:
		case 24:
		case 26:
		case 27:
		case 29:
		case 30:
		case 32:
		case 33:
		case 35:
			return Cursor.FIELD_TYPE_INTEGER;
		}
		return Cursor.FIELD_TYPE_NULL;
	}

	/**
	 * Emptiness comes from the card rather than a stored flag. A null date empties columns 1 to 3.
	 * A zero id empties the columns grouped with it, e.g. chairmanId 0 empties 21, 22 and 23.
	 * StudentName (12) is checked on its own text, while StudentFavorite (13) follows studentId.
	 * Columns 0 and 4 to 10, and unknown indices, are never null.
	 */
	@Override
	public boolean isNull(int columnIndex) {
		switch (columnIndex) {
		case 1:
		case 2:
		case 3:
			return ((ScheduleCard) rows.get(position)).date == null;
		case 12:
			return StringUtils
					.isEmpty(((ScheduleCard) rows.get(position)).studentName);
		case 13:
		case 11:
			return ((ScheduleCard) rows.get(position)).studentId == 0;
		case 14:
			return ((ScheduleCard) rows.get(position)).congregationId == 0;
		case 15:
			return StringUtils
					.isEmpty(((ScheduleCard) rows.get(position)).congregation);
		case 16:
			return StringUtils
					.isEmpty(((ScheduleCard) rows.get(position)).coordinator);
		case 17:
			return StringUtils.isEmpty(((ScheduleCard) rows.get(position)).contact);
		case 19:
		case 20:
		case 18:
			return ((ScheduleCard) rows.get(position)).symposiumId == 0;
		case 22:
		case 23:
		case 21:
			return ((ScheduleCard) rows.get(position)).chairmanId == 0;
		case 25:
		case 26:
		case 24:
			return ((ScheduleCard) rows.get(position)).readerId == 0;
		case 28:
		case 29:
		case 27:
			return ((ScheduleCard) rows.get(position)).prayerCId == 0;
		// Number counts as empty whenever talkId is 0, even if number itself holds a value.
		case 32:	
		case 30:
			return ((ScheduleCard) rows.get(position)).talkId == 0;
		case 31:
			return StringUtils.isEmpty(((ScheduleCard) rows.get(position)).title);
		// Song and Invitations are judged on their own value, so a 0 there reads as null.
		case 33:
			return ((ScheduleCard) rows.get(position)).song == 0;
		case 34:
			return StringUtils.isEmpty(((ScheduleCard) rows.get(position)).notes);
		case 35:
			return ((ScheduleCard) rows.get(position)).invitations == 0;
			
		default:
			return false;
		}
	}

}
