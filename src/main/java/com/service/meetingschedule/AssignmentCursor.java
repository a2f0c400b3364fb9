/*
 * Exposes an in-memory list of assignment records through Android's Cursor interface, so list
 * adapters can bind them the same way as database rows. The constructor fixes ten column names.
 * getInt, getLong and getString read the record at the inherited position field by column index.
 * isNull reports a missing start or end date and empty query or notes text. getDouble, getFloat,
 * getShort and getBlob return zero or an empty array, and copyStringToBuffer leaves the buffer
 * untouched.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import cursors.ListCursor;
import util.StringUtils;

/**
 * Cursor over an in-memory list of ScheduleDatabase.AssignmentRecord (availability periods). Columns are addressed by index
 * everywhere, so getType, getInt, getLong, getString and isNull must stay in step with the order
 * built in the constructor.
 */
public class AssignmentCursor extends ListCursor
{
  /**
   * The list passed to the superclass, kept typed here so the getters can read record fields
   * without casting; it is indexed by the position field inherited from ListCursor.
   */
  private List<ScheduleDatabase.AssignmentRecord> assignments;

  public AssignmentCursor(List assignments)
  {
    super(assignments);
    this.assignments = assignments;

    // The order here defines the indexes: 0 _id, 1-3 start year, month and day, 4-6 end year,
    // month and day, 7 availability, 8 HoursList (served from the record's query field), 9 Notes.
    columnNames = new ArrayList();
    columnNames.add("_id");
    columnNames.add(ScheduleDatabase.yearIni);
    columnNames.add("Month".concat("Ini"));
    columnNames.add("Day".concat("Ini"));
    columnNames.add(ScheduleDatabase.YEAR_END);
    columnNames.add("Month".concat("End"));
    columnNames.add("Day".concat("End"));
    columnNames.add("availability");
    columnNames.add("HoursList");
    columnNames.add("Notes");
  }

  public int getType(int columnIndex)
  {
    switch (columnIndex)
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        return Cursor.FIELD_TYPE_INTEGER;
      case 8:
      case 9:
        return Cursor.FIELD_TYPE_STRING;
    }
    // Any index outside 0..9 reports FIELD_TYPE_NULL.
    return Cursor.FIELD_TYPE_NULL;
  }

  public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
  {
  }

  public byte[] getBlob(int columnIndex)
  {
    return new byte[] {};
  }

  public double getDouble(int columnIndex)
  {
    return 0;
  }

  public float getFloat(int columnIndex)
  {
    return 0;
  }

  public int getInt(int columnIndex)
  {
    // A missing start or end date falls through to the availability value
    switch (columnIndex)
    {
      case 0:
        return (int) assignments.get(position).id;

      case 1:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.year;

      case 2:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.month;

      case 3:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.day;

      case 4:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.year;

      case 5:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.month;

      case 6:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.day;

      case 7:
        return assignments.get(position).availability;

    }
    // Columns 8 and 9 and any out-of-range index yield 0.
    return 0;
  }

  public long getLong(int columnIndex)
  {
    // Follows getInt case by case, including a null date falling through to availability; only
    // column 0 returns the id without an int cast, and date parts are cast to int and then
    // widened.
    switch (columnIndex)
    {
      case 0:
        return assignments.get(position).id;

      case 1:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.year;

      case 2:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.month;

      case 3:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).startDate.day;

      case 4:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.year;

      case 5:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.month;

      case 6:
        if (!isNull(columnIndex))
          return (int) assignments.get(position).endDate.day;

      case 7:
        return assignments.get(position).availability;

    }
    return 0;
  }

  public short getShort(int columnIndex)
  {
    return 0;
  }

  public String getString(int columnIndex)
  {
    // The switch is entered only for non-null columns, so the per-case checks below always pass.
    // The date cases therefore return their own field here, instead of falling through to
    // availability as in getInt.
    if (!isNull(columnIndex))
      switch (columnIndex)
      {
        case 0:
          return String.valueOf(assignments.get(position).id);

        case 1:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).startDate.year);

        case 2:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).startDate.month);

        case 3:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).startDate.day);

        case 4:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).endDate.year);

        case 5:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).endDate.month);

        case 6:
          if (!isNull(columnIndex))
            return String.valueOf(assignments.get(position).endDate.day);

        case 7:
          return String.valueOf(assignments.get(position).availability);

        case 8:
          return assignments.get(position).query;

        case 9:
          return assignments.get(position).notes;

      }
    // Reached for null columns and for indexes outside 0..9.
    return null;
  }

  public boolean isNull(int columnIndex)
  {
    // A date is null as a whole, so all three parts of the start date, or of the end date, agree.
    // The text columns count as null when StringUtils.isEmpty holds, so empty text is hidden like
    // absent text.
    switch(columnIndex)
    {
      case 1:
      case 2:
      case 3:
        return assignments.get(position).startDate == null;
      case 4:
      case 5:
      case 6:
        return assignments.get(position).endDate == null;
      case 8:
        return StringUtils.isEmpty(assignments.get(position).query);
      case 9:
        return StringUtils.isEmpty(assignments.get(position).notes);
    }
    // Columns 0 and 7 and any other index are never null.
    return false;
  }
}
