package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.CommonHelper;
import com.service.common.DateHelper;
import com.service.common.DateHelper.CivilDate;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase
  extends BaseDatabase
{
  public static final String dayIni = "Day".concat("Ini");
  
  /**
   * Builds the other side of a family link. With paramBoolean2 set it lists the students of family
   * paramLong; otherwise it lists the families of student paramLong. It adds exactly two arguments
   * to paramList, in placeholder order, and leaves the builder open so the caller can append more.
   */
  private StringBuilder buildFamilyQuery(long paramLong, boolean paramBoolean1, boolean paramBoolean2, List<String> paramList)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("  Select ");
    if (paramBoolean2) {
      localStringBuilder.append("idStudent");
    } else {
      localStringBuilder.append("idFamily");
    }
    localStringBuilder.append(" From ");
    localStringBuilder.append("family");
    localStringBuilder.append(" Where ");
    if (paramBoolean2) {
      localStringBuilder.append("idFamily");
    } else {
      localStringBuilder.append("idStudent");
    }
    localStringBuilder.append(" = ? ");
    paramList.add(String.valueOf(paramLong));
    // A plain "<>" is never true when operation is NULL, so the explicit IS NULL test keeps rows
    // that have no operation recorded.
    localStringBuilder.append(" And (").append("operation").append(" <> ? ").append(" Or ").append("operation").append(" Is null) ");
    // The operation value excluded is 2 when paramBoolean1 is set and 1 otherwise.
    if (paramBoolean1) {
      paramList.add(String.valueOf(2));
    } else {
      paramList.add(String.valueOf(1));
    }
    return localStringBuilder;
  }
  
  /**
   * Appends a UNION ALL branch of placeholder rows. It must yield as many columns as the SELECT it
   * is joined to: 15, or 19 when paramBoolean is set. The first column is 0 and paramString fills
   * the eighth column.
   */
  private static void appendUnionNulls(StringBuilder paramStringBuilder, String paramString, boolean paramBoolean)
  {
    paramStringBuilder.append(" UNION ALL SELECT DISTINCT ");
    paramStringBuilder.append(0);
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", ");
    paramStringBuilder.append(paramString);
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    paramStringBuilder.append(", Null");
    if (paramBoolean)
    {
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
      paramStringBuilder.append(", Null");
    }
  }
  
  /**
   * The old tables are renamed first so the new ones can take their names. Data is then copied
   * with the original _id values so the assignment links still match.
   */
  private static void migrateTasksTables(Context paramContext, SQLiteDatabase paramSQLiteDatabase)
  {
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_congregation RENAME TO tasks_congregation_2");
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_assignments RENAME TO tasks_assignments_2");
    paramSQLiteDatabase.execSQL(" ALTER TABLE tasks_assignments_brothers RENAME TO tasks_assignments_brothers_2");
    paramSQLiteDatabase.execSQL("create table tasks_congregation(_id integer primary key autoincrement, Name text not null collate nocase,Number int null,Disabled int,Participants int,Elders int,Assistants int,BaptizedBrothers int,PublishersMale int,BaptizedSisters int,ServiceGroups int,Midweek int,Weekend int)");
    // Rows of tasks_congregation_2 are not copied. The new table gets the default tasks instead.
    insertDefaultTasks(paramContext, paramSQLiteDatabase);
    paramSQLiteDatabase.execSQL("create table tasks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Notes text) ");
    paramSQLiteDatabase.execSQL("create table tasks_assignments_brothers(_id integer primary key autoincrement, idAssignment integer, idAssigned integer, idTask integer,FOREIGN KEY(idAssignment) REFERENCES tasks_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idAssigned) REFERENCES students(_id) ON DELETE SET NULL) ");
    paramSQLiteDatabase.execSQL("INSERT INTO tasks_assignments (_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes)  SELECT _id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes FROM tasks_assignments_2");
    paramSQLiteDatabase.execSQL("INSERT INTO tasks_assignments_brothers (_id, idAssignment, idAssigned, idTask)  SELECT _id, idAssignment, idAssigned, idTask FROM tasks_assignments_brothers_2");
    // The table that holds the foreign keys is dropped before the tables it references.
    dropTable(paramSQLiteDatabase, "tasks_assignments_brothers_2");
    dropTable(paramSQLiteDatabase, "tasks_assignments_2");
    dropTable(paramSQLiteDatabase, "tasks_congregation_2");
  }
  
  /**
   * With period -10, the period arguments are replaced by "1" and "0". The week type filter then
   * adds one more argument: -8 maps to "2", -7 to "1" and -6 to "0". Any other week type adds
   * nothing, so the query must not carry that placeholder.
   */
  private List<String> buildWeekTypeArgs(int paramInt1, CivilDate paramCivilDate, int paramInt2)
  {
    List<String> localList = new ArrayList<>();
    if (paramInt2 != -10)
    {
      addAllArgs(localList, getPeriodArgs(paramCivilDate, paramInt2));
    }
    else
    {
      localList.add(String.valueOf(1));
      localList.add("0");
    }
    if (paramInt1 == -8) {
      localList.add("2");
    } else if (paramInt1 == -7) {
      localList.add("1");
    } else if (paramInt1 == -6) {
      localList.add("0");
    }
    return localList;
  }
  
  /**
   * Period -10 yields the single argument "1"; any other period yields the arguments from
   * getPeriodArgs.
   */
  private List<String> buildDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    List<String> localList = new ArrayList<>();
    if (paramInt != -10) {
      addAllArgs(localList, getPeriodArgs(paramCivilDate, paramInt));
    } else {
      localList.add(String.valueOf(1));
    }
    return localList;
  }
  
  private List<String> buildTalkDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  private List<String> buildTaskDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  private List<String> buildLocationDateArgs(CivilDate paramCivilDate, int paramInt)
  {
    return buildDateArgs(paramCivilDate, paramInt);
  }
  
  private StringBuilder buildDefaultSelectQuery(CivilDate paramCivilDate, int paramInt)
  {
    return buildSelectQuery(null, new CommonHelper.ItemId(-2L), -605);
  }
  
  /**
   * Turns the joined schedule rows into cards. Rows must arrive grouped by month, because a header
   * card is emitted whenever the month changes. On any exception the error is reported and the
   * cards read so far are still returned. The cursor is always closed.
   */
  private Cursor loadSchedule(String paramString, List<String> paramList, boolean paramBoolean)
  {
    List localList = new ArrayList();
    Cursor localCursor = null;
    try
    {
      localCursor = runQuery(paramString, paramList);
      if ((localCursor != null) && (localCursor.moveToFirst()))
      {
        // Column indexes are looked up once, before the loop, not once per row.
        int idColumn = localCursor.getColumnIndex("_id");
        int yearWeekColumn = localCursor.getColumnIndex("Year".concat("Week"));
        int monthWeekColumn = localCursor.getColumnIndex("Month".concat("Week"));
        int dayWeekColumn = localCursor.getColumnIndex("Day".concat("Week"));
        int yearColumn = localCursor.getColumnIndex("Year");
        int monthColumn = localCursor.getColumnIndex("Month");
        int dayColumn = localCursor.getColumnIndex("Day");
        int confirmedColumn = localCursor.getColumnIndex("Confirmed");
        int prayerColumn = localCursor.getColumnIndex("Prayer");
        int weekTypeColumn = localCursor.getColumnIndex("WeekType");
        int idSpecialEventColumn = localCursor.getColumnIndex("idSpecialEvent");
        int yearSpecialColumn = localCursor.getColumnIndex("Year".concat("Special"));
        int monthSpecialColumn = localCursor.getColumnIndex("Month".concat("Special"));
        int daySpecialColumn = localCursor.getColumnIndex("Day".concat("Special"));
        int notesSpecialColumn = localCursor.getColumnIndex("Notes".concat("Special"));
        int idStudentColumn = localCursor.getColumnIndex("idStudent");
        int studentNameColumn = localCursor.getColumnIndex("StudentName");
        int studentFavoriteColumn = localCursor.getColumnIndex("StudentFavorite");
        int idCongregationColumn = localCursor.getColumnIndex("idCongregation");
        int congregationColumn = localCursor.getColumnIndex("Congregation");
        int idSymposiumColumn = localCursor.getColumnIndex("idSymposium");
        int symposiumNameColumn = localCursor.getColumnIndex("SymposiumName");
        int symposiumFavoriteColumn = localCursor.getColumnIndex("SymposiumFavorite");
        int idChairmanColumn = localCursor.getColumnIndex("idChairman");
        int chairmanNameColumn = localCursor.getColumnIndex("ChairmanName");
        int chairmanFavoriteColumn = localCursor.getColumnIndex("ChairmanFavorite");
        int idTalkColumn = localCursor.getColumnIndex("idTalk");
        int titleColumn = localCursor.getColumnIndex("Title");
        int numberColumn = localCursor.getColumnIndex("Number");
        int songColumn = localCursor.getColumnIndex("Song");
        int notesColumn = localCursor.getColumnIndex("Notes");
        CivilDate localCivilDate = new CivilDate();
        do
        {
          ScheduleCard localCard = new ScheduleCard();
          if (localCursor.getLong(idColumn) == 0L)
          {
            // Special event row: no assignment id, the id is derived from the event date
            CivilDate localSpecialDate = new CivilDate(localCursor, yearSpecialColumn, monthSpecialColumn, daySpecialColumn);
            // The negated date key is used as the id so it stays apart from real assignment ids.
            // For example, a key of 20240315 becomes -20240315.
            localCard.id = (-localSpecialDate.toKey());
            localCard.weekDate = DateHelper.startOfWeek(localSpecialDate);
            // A special event's week is the start of the week holding its date, and its period is
            // widened to the range from getPeriodRange.
            localSpecialDate.setPeriod(getPeriodRange(localSpecialDate));
            localCard.date = localSpecialDate;
            localCard.notes = localCursor.getString(notesSpecialColumn);
          }
          else
          {
            CivilDate localWeekDate = new CivilDate(localCursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
            localCard.id = localCursor.getLong(idColumn);
            localCard.weekDate = localWeekDate;
            localCard.date = new CivilDate(localCursor, yearColumn, monthColumn, dayColumn);
            localCard.notes = localCursor.getString(notesColumn);
          }
          // A header card with id 0 goes before the first card of each new month. The tracked date
          // starts as a fresh CivilDate, so the first row is compared against that default.
          if (localCivilDate.month != localCard.date.month)
          {
            localList.add(new ScheduleCard(localCard.weekDate, localCard.date, 0L));
            localCivilDate = localCard.date.copy();
          }
          localCard.confirmed = localCursor.getInt(confirmedColumn);
          localCard.prayer = localCursor.getInt(prayerColumn);
          localCard.weekType = localCursor.getInt(weekTypeColumn);
          localCard.idSpecialEvent = localCursor.getLong(idSpecialEventColumn);
          localCard.idStudent = localCursor.getLong(idStudentColumn);
          localCard.studentName = localCursor.getString(studentNameColumn);
          localCard.studentFavorite = localCursor.getInt(studentFavoriteColumn);
          localCard.idCongregation = localCursor.getLong(idCongregationColumn);
          localCard.congregation = localCursor.getString(congregationColumn);
          localCard.idSymposium = localCursor.getLong(idSymposiumColumn);
          localCard.symposiumName = localCursor.getString(symposiumNameColumn);
          localCard.symposiumFavorite = localCursor.getInt(symposiumFavoriteColumn);
          localCard.idChairman = localCursor.getLong(idChairmanColumn);
          localCard.chairmanName = localCursor.getString(chairmanNameColumn);
          localCard.chairmanFavorite = localCursor.getInt(chairmanFavoriteColumn);
          localCard.idTalk = localCursor.getLong(idTalkColumn);
          localCard.title = localCursor.getString(titleColumn);
          localCard.number = localCursor.getInt(numberColumn);
          localCard.song = localCursor.getInt(songColumn);
          localList.add(localCard);
        } while (localCursor.moveToNext());
      }
    }
    catch (Exception localException)
    {
      ErrorReporter.report(localException, mContext);
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    // A MeetingCursor is always returned, even when the query failed or found no rows.
    return new MeetingCursor(localList);
  }
  
  /**
   * Works like loadSchedule but has no special event rows. When paramBoolean is set, it also
   * inserts a separator wherever rows with and without a congregation meet inside one month.
   */
  private Cursor loadScheduleRows(String paramString, List<String> paramList, boolean paramBoolean)
  {
    List localList = new ArrayList();
    Cursor localCursor = null;
    try
    {
      localCursor = runQuery(paramString, paramList);
      if ((localCursor != null) && (localCursor.moveToFirst()))
      {
        int idColumn = localCursor.getColumnIndex("_id");
        int yearWeekColumn = localCursor.getColumnIndex("Year".concat("Week"));
        int monthWeekColumn = localCursor.getColumnIndex("Month".concat("Week"));
        int dayWeekColumn = localCursor.getColumnIndex("Day".concat("Week"));
        int yearColumn = localCursor.getColumnIndex("Year");
        int monthColumn = localCursor.getColumnIndex("Month");
        int dayColumn = localCursor.getColumnIndex("Day");
        int confirmedColumn = localCursor.getColumnIndex("Confirmed");
        int prayerColumn = localCursor.getColumnIndex("Prayer");
        int weekTypeColumn = localCursor.getColumnIndex("WeekType");
        int idSpecialEventColumn = localCursor.getColumnIndex("idSpecialEvent");
        int idStudentColumn = localCursor.getColumnIndex("idStudent");
        int studentNameColumn = localCursor.getColumnIndex("StudentName");
        int studentFavoriteColumn = localCursor.getColumnIndex("StudentFavorite");
        int idCongregationColumn = localCursor.getColumnIndex("idCongregation");
        int congregationColumn = localCursor.getColumnIndex("Congregation");
        int coordinatorColumn = localCursor.getColumnIndex("Coordinator");
        int contactColumn = localCursor.getColumnIndex("Contact");
        int idTalkColumn = localCursor.getColumnIndex("idTalk");
        int titleColumn = localCursor.getColumnIndex("Title");
        int numberColumn = localCursor.getColumnIndex("Number");
        int notesColumn = localCursor.getColumnIndex("Notes");
        CivilDate localCivilDate = new CivilDate();
        boolean lastHasCongregation = true;
        do
        {
          ScheduleCard localCard = new ScheduleCard();
          CivilDate localWeekDate = new CivilDate(localCursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
          boolean hasCongregation = localCursor.getLong(idCongregationColumn) != 0L;
          localCard.id = localCursor.getLong(idColumn);
          localCard.weekDate = localWeekDate;
          localCard.date = new CivilDate(localCursor, yearColumn, monthColumn, dayColumn);
          localCard.notes = localCursor.getString(notesColumn);
          if (!localCivilDate.isSameMonth(localCard.date))
          {
            localList.add(new ScheduleCard(localCard.weekDate, localCard.date, 0L, localCursor.getLong(idCongregationColumn)));
            localCivilDate = localCard.date.copy();
            // Each month header resets the congregation state, so a month's first row never
            // triggers a separator.
            lastHasCongregation = localCursor.getLong(idCongregationColumn) != 0L;
          }
          else if ((hasCongregation != lastHasCongregation) && (paramBoolean))
          {
            // Separator row where rows with and without a congregation meet
            localList.add(new ScheduleCard(new CivilDate(), new CivilDate(), 0L, localCursor.getLong(idCongregationColumn)));
            lastHasCongregation = hasCongregation;
          }
          localCard.confirmed = localCursor.getInt(confirmedColumn);
          localCard.prayer = localCursor.getInt(prayerColumn);
          localCard.weekType = localCursor.getInt(weekTypeColumn);
          localCard.idSpecialEvent = localCursor.getLong(idSpecialEventColumn);
          localCard.idStudent = localCursor.getLong(idStudentColumn);
          localCard.studentName = localCursor.getString(studentNameColumn);
          localCard.studentFavorite = localCursor.getInt(studentFavoriteColumn);
          localCard.idCongregation = localCursor.getLong(idCongregationColumn);
          localCard.congregation = localCursor.getString(congregationColumn);
          localCard.coordinator = localCursor.getString(coordinatorColumn);
          localCard.contact = localCursor.getString(contactColumn);
          localCard.idTalk = localCursor.getLong(idTalkColumn);
          localCard.title = localCursor.getString(titleColumn);
          localCard.number = localCursor.getInt(numberColumn);
          localList.add(localCard);
        } while (localCursor.moveToNext());
      }
    }
    catch (Exception localException)
    {
      ErrorReporter.report(localException, mContext);
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return new MeetingCursor(localList);
  }
  
  /**
   * paramString2 is spliced into the SQL as raw text, and its placeholders are bound from
   * paramList. paramString1 follows " ORDER BY " directly when grouping is off, so it must never
   * be empty.
   */
  private Cursor queryLocations(String paramString1, String paramString2, List<String> paramList, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(" SELECT ");
    localStringBuilder.append(getLocationColumns(paramBoolean2));
    localStringBuilder.append(", 1 AS ");
    localStringBuilder.append("GroupSort");
    localStringBuilder.append(" FROM ");
    localStringBuilder.append("locations");
    if (!StringUtils.isEmpty(paramString2))
    {
      localStringBuilder.append(" WHERE ");
      localStringBuilder.append(paramString2);
    }
    String localOrder;
    if (LocationListActivity.isGroupingEnabled(paramBoolean1))
    {
      // One header row per group, sorted before the group's locations
      localStringBuilder.append(" UNION ALL ");
      localStringBuilder.append(" SELECT DISTINCT ");
      localStringBuilder.append("0");
      localStringBuilder.append(", Null");
      localStringBuilder.append(", ");
      localStringBuilder.append("idGroup");
      localStringBuilder.append(", ");
      localStringBuilder.append(buildGroupNameColumn());
      localStringBuilder.append(", Null");
      localStringBuilder.append(", Null");
      if (paramBoolean2)
      {
        localStringBuilder.append(", Null, Null, Null, Null");
        localStringBuilder.append(", Null");
      }
      localStringBuilder.append(", Null");
      localStringBuilder.append(", 0 AS ");
      localStringBuilder.append("GroupSort");
      localStringBuilder.append(" FROM ");
      localStringBuilder.append("locations");
      if (!StringUtils.isEmpty(paramString2))
      {
        localStringBuilder.append(" WHERE ");
        localStringBuilder.append(paramString2);
      }
      // The WHERE text now appears twice, so its arguments are repeated to fill the second set of
      // placeholders in the same order.
      duplicateArgs(paramList);
      // Sorting by idGroup and then GroupSort puts each header (GroupSort 0) just before that
      // group's locations (GroupSort 1).
      localOrder = "idGroup".concat(", ").concat("GroupSort").concat(", ");
    }
    else
    {
      localOrder = "";
    }
    return runQuery(localStringBuilder.append(" ORDER BY ").append(localOrder).append(paramString1).toString(), paramList);
  }
  
  /**
   * Removes the first character of dayLabel and dayText and the first two of groupNames, and only
   * when they are non-empty. Each list must start with a separator of exactly that length, or real
   * text is cut.
   */
  private void setQueries(AssignmentRecord2 paramAssignmentRecord2, StringBuilder paramStringBuilder1, StringBuilder paramStringBuilder2)
  {
    if (!StringUtils.isEmpty(paramAssignmentRecord2.dayLabel)) {
      paramAssignmentRecord2.dayLabel = paramAssignmentRecord2.dayLabel.substring(1);
    }
    if (!StringUtils.isEmpty(paramAssignmentRecord2.groupNames)) {
      paramAssignmentRecord2.groupNames = paramAssignmentRecord2.groupNames.substring(2);
    }
    if (!StringUtils.isEmpty(paramAssignmentRecord2.dayText)) {
      paramAssignmentRecord2.dayText = paramAssignmentRecord2.dayText.substring(1);
    }
    paramAssignmentRecord2.query = paramStringBuilder1.toString();
    if (paramStringBuilder2 != null) {
      paramAssignmentRecord2.countQuery = paramStringBuilder2.toString();
    }
  }
  
  private void setItemQueries(AssignmentRecord3 paramAssignmentRecord3, StringBuilder paramStringBuilder1, StringBuilder paramStringBuilder2)
  {
    if (!StringUtils.isEmpty(paramAssignmentRecord3.whereClause)) {
      paramAssignmentRecord3.whereClause = paramAssignmentRecord3.whereClause.substring(1);
    }
    paramAssignmentRecord3.query = paramStringBuilder1.toString();
    if (paramStringBuilder2 != null) {
      paramAssignmentRecord3.countQuery = paramStringBuilder2.toString();
    }
  }
  
  private void setQuery(AssignmentRecord paramAssignmentRecord, StringBuilder paramStringBuilder)
  {
    paramAssignmentRecord.query = paramStringBuilder.toString();
  }
  
  /**
   * Same rule as setQueries: email and firstName lose one leading character, while groupNames and
   * lastName lose two.
   */
  private void trimLabels(MeetingRow paramMeetingRow)
  {
    if (!StringUtils.isEmpty(paramMeetingRow.email)) {
      paramMeetingRow.email = paramMeetingRow.email.substring(1);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.groupNames)) {
      paramMeetingRow.groupNames = paramMeetingRow.groupNames.substring(2);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.firstName)) {
      paramMeetingRow.firstName = paramMeetingRow.firstName.substring(1);
    }
    if (!StringUtils.isEmpty(paramMeetingRow.lastName)) {
      paramMeetingRow.lastName = paramMeetingRow.lastName.substring(2);
    }
  }
  
  /**
   * The week type is stored negated in the Assignment column, so WeekType 3 becomes Assignment -3.
   * WeekType must be present in the values, since its null would fail on intValue(). It is removed
   * so no WeekType column is written. The rows updated are those keyed by idSpecialEvent.
   */
  private boolean updateAssignmentWeek(ContentValues paramContentValues, long paramLong)
  {
    paramContentValues.put("Assignment", Integer.valueOf(-paramContentValues.getAsInteger("WeekType").intValue()));
    paramContentValues.remove("WeekType");
    return updateRow("assignments", paramContentValues, "idSpecialEvent", paramLong);
  }

  public static class ScheduleRow
    extends ScheduleDatabase.BaseItem
  {
    int status;
    String name2;
    String description;
    
    /**
     * When the column at paramInt7 is 1, the row shows a fixed resource string and keeps id -1.
     * Otherwise it reads id, name and name2 from the cursor.
     */
    ScheduleRow(Context paramContext, Cursor paramCursor, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, boolean paramBoolean)
    {
      super(-1L, "", 0);
      status = paramCursor.getInt(paramInt6);
      if (paramCursor.getInt(paramInt7) == 1)
      {
        name = paramContext.getString(2131755827);
      }
      else
      {
        id = paramCursor.getLong(paramInt1);
        name = paramCursor.getString(paramInt2);
        name2 = paramCursor.getString(paramInt4);
        // An empty name2 gets placeholder text only when the status allows a pair.
        if ((StringUtils.isEmpty(name2)) && (AssignmentRows.isEligiblePair(status))) {
          name2 = CommonHelper.formatColoredTextFromRes(paramContext, 2131755825, paramContext.getString(2131755050));
        }
        // code becomes 1 when either of the columns at paramInt3 or paramInt5 is 1.
        if ((paramCursor.getInt(paramInt3) == 1) || (paramCursor.getInt(paramInt5) == 1)) {
          code = 1;
        }
      }
      // The description is built from the status column either way; paramBoolean only picks the
      // format.
      if (paramBoolean) {
        description = AssignmentRows.buildMeetingValues(paramContext, paramCursor, paramInt6, "");
      } else {
        description = AssignmentRows.buildMeetingSummary(paramContext, paramCursor, paramInt6);
      }
    }
    
    boolean hasName()
    {
      return StringUtils.isEmpty(name2);
    }
  }

  public static class MeetingRow
  {
    public String firstName;
    public String lastName;
    public long id;
    public long groupId;
    public String congregationName;
    public int dayIni;
    public String coordinatorName;
    public int assistant;
    public int baptizedBrother;
    public int discussion;
    public String address;
    public String notes;
    public int congregationId;
    public int absent;
    public int chairmanFavorite;
    public int bibleStudy;
    public int elder;
    public int assignment2;
    public int hour;
    public int chairman;
    public int count;
    public int assignment;
    public int bibleReading;
    public int chairmanId;
    public int confirmed;
    public String firstName2;
    public String email;
    public String groupNames;
  }
  
  public static class AssignmentRecord2
  {
    public long rowId;
    public long groupId;
    public String groupDesc;
    public int weekType;
    public String day;
    public int count;
    public CivilDate conductor;
    public String address;
    public String nameKey;
    public int congregationId;
    public int confirmed;
    public ScheduleDatabase.BaseItem assistant;
    public String city;
    public String dayLabel;
    public String groupNames;
    public String endHour;
    public String locationName;
    public String dayText;
    public String query;
    public String countQuery;
  }
  
  public static class AssignmentRecord
  {
    public long id;
    public CivilDate startDate;
    public CivilDate endDate;
    public int availability;
    public String notes;
    public String query;
  }
}
