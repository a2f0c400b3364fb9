package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import app.db.BaseDatabase;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

// Query and value-building helpers for meeting, assignment, talk and publisher data,
// plus the ScheduleRow type.
public class ScheduleDatabase
  extends BaseDatabase
{
  public static final String yearWeek = "Year".concat("Week");
  public static final String YEAR_END = "Year".concat("End");

  public ContentValues buildNumberedValues(int number, String name, int status, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("Number", number);
    values.put("Title", name);
    values.put("Disabled", status);
    values.put("Notes", notes);
    return values;
  }

  public Cursor queryPublishers(String query, String mode, CommonHelper.GroupItem groupItem,
      int position, boolean arg4, boolean arg5)
  {
    String sql = buildLocationQuery(groupItem, mode);
    List args = collectItems(groupItem, mode);
    return queryGroupedArrangements(query, sql, args, position, arg4, arg5);
  }

  public Cursor queryLocations(String ids, CommonHelper.GroupItem group)
  {
    SelectBuilder builder = new SelectBuilder("locations");
    builder.addColumn("_id");
    builder.addColumn("Name");
    builder.addAddressColumns();

    StringBuilder sql = new StringBuilder();
    List args = new ArrayList();
    // A non-empty ids is spliced into the SQL text as written, so it must already be a
    // comma-separated id list such as "3,5,9". In that case the group filter and its arguments are
    // not used.
    if(!StringUtils.isEmpty(ids))
    {
      sql.append(" WHERE ");
      sql.append("_id");
      sql.append(" IN (");
      sql.append(ids);
      sql.append(")");
    }
    else
    {
      sql.append(" WHERE ");
      sql.append(buildLocationWhere(group, null));
      addAllArgs(args, buildSelectedList(group, null));
    }
    // Appended after both branches. It relies on each branch having opened the WHERE clause, and
    // it drops locations whose dbl_NE_Latitude is NULL.
    sql.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");

    String fullSql = " SELECT " + builder + " FROM " + "locations" + sql;
    return rawQueryList(fullSql, args);
  }

  public Cursor querySpecialWeeks(DateUtils.CivilDate date)
  {
    return queryTable(
        "specialweeks",
        specialWeeksQuery().toColumnArray(),
        toSelection(weekFilter("specialweeks", "Week", date, 1)),
        weekFilterArgs(date, 1),
        null,
        null,
        buildOrderBy("specialweeks", "Week", true));
  }

  public boolean updateArrangement(long id, ContentValues values)
  {
    return updateById("arrangements", values, id);
  }

  /**
   * Same fields as buildNumberedValues, plus an optional group.
   */
  public ContentValues buildGroupedValues(int number, String name, long groupId, int status, String notes)
  {
    ContentValues values = buildNumberedValues(number, name, status, notes);
    // A groupId of 0 means no group and is stored as NULL rather than 0.
    if(groupId == 0L)
    {
      values.putNull("idGroup");
    }
    else
    {
      values.put("idGroup", groupId);
    }
    return values;
  }

  public boolean updateCongregation(long id, String name, View view)
  {
    return updateById("congregation", buildCongregationValues(name, view), id);
  }

  public ContentValues buildAvailabilityValues(long studentId, DateUtils.CivilDate iniDate,
      DateUtils.CivilDate endDate, int availability, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("idPublisher", studentId);
    // Start and end dates are written under the Ini and End prefixes respectively.
    iniDate.putValues(values, "Ini");
    endDate.putValues(values, "End");
    values.put("availability", availability);
    // Empty notes are stored as NULL.
    values.put("Notes", nullIfEmpty(notes));
    return values;
  }

  public Cursor queryAssignmentStudents(long id)
  {
    String sql = " SELECT "
        + assignmentProjection()
        + ", "
        + getDefaultStudentName()
        + " AS "
        + "StudentName"
        + ", "
        + BaseDatabase.fullNameExpression(context, "assistant")
        + " AS "
        + "AssistantName"
        + ", "
        + "students"
        + "."
        + "Favorite"
        + " AS "
        + "StudentFavorite"
        + ", "
        + "assistant"
        + "."
        + "Favorite"
        + " AS "
        + "AssistantFavorite"
        + " FROM "
        + "assignments"
        + BaseDatabase.joinOn("assignments", "students", "idStudent", "_id")
        + BaseDatabase.leftJoinAs(
            "assignments", "students", "assistant", "idAssistant", "_id")
        + " WHERE "
        + "assignments"
        + "."
        + "_id"
        + "=?";
    // The id is passed as a bound argument, not spliced into the SQL text.
    return rawQuery(sql, new String[]
      { String.valueOf(id) });
  }

  public Cursor queryAssignmentDates(DateUtils.CivilDate date, boolean flag)
  {
    return queryAssignmentDatesFrom(database, date, flag);
  }

  public Bundle findOrCreateTask(String name)
  {
    Cursor c = queryColumns(
        "tasks_congregation",
        new String[]
        { "_id", "ServiceGroups" }, "Name".concat(" = ?"),
        new String[]
        { name }, null, null);
    // The cursor is closed in finally on both paths. The bundle from the first row is built before
    // the close runs.
    try
    {
      if(c.moveToFirst())
      {
        return CommonHelper.firstRowToBundle(c);
      }
      else
      {
        // The new task is numbered one past the current highest Number. For example, if the
        // highest is 7, the new task gets 8.
        String sql = "Select Max(Number) From " + "tasks_congregation";
        long tmp = queryInt(sql, null);
        ContentValues values = buildTaskValues(
            name, (int)(tmp + 1L),
            1, false, true, true, true, true, false, false, true, true);
        tmp = insertCongregationTask(values);
        // The bundle carries the same two keys as the queried columns, so callers read _id and
        // ServiceGroups the same way whether the task was found or created.
        Bundle item = new Bundle();
        item.putLong("_id", tmp);
        item.putBoolean("ServiceGroups", false);
        return item;
      }
    } finally
    {
      c.close();
    }
  }

  public void saveTaskAssignment(long assignmentId, long taskId, boolean isGroup, long slotId)
  {
    ContentValues values = new ContentValues();
    values.put("idAssignment", assignmentId);
    values.put("idTask", taskId);
    // A slotId of 0 or less leaves both idGroup and idAssigned unset. Otherwise isGroup decides
    // which of the two columns receives it.
    if(slotId > 0L)
    {
      values.put(isGroup ? "idGroup" : "idAssigned", slotId);
    }
    insertRow("tasks_assignments_brothers", values);
  }

  public boolean hasStudentInCongregation(String name, long congregationId)
  {
    return existsName("students", name, congregationId, "idCongregation");
  }

  public ContentValues buildLocationScheduleValues(
      long locationId, long scheduleType, DateUtils.CivilDate date,
      String hourStart, String hourEnd, int publishers, long conductorId, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("idLocation", locationId);
    date.putDate(values);
    // DayOfWeek is derived from the same date that is stored, so the two cannot disagree.
    values.put("DayOfWeek", date.getWeekday());
    values.put("HourStart", hourStart);
    // Schedule type 1 stores a conductor and clears HourEnd and publishers. Any other type stores
    // HourEnd and publishers and clears idConductor, so the two column sets never hold values
    // together.
    if(scheduleType == 1L)
    {
      values.putNull("HourEnd");
      values.putNull("publishers");
      values.put("idConductor", conductorId);
    }
    else
    {
      values.put("HourEnd", hourEnd);
      values.put("publishers", publishers);
      values.putNull("idConductor");
    }
    values.put("Notes", nullIfEmpty(notes));
    return values;
  }

  public Cursor queryServiceAssignmentPublishers(long assignmentId)
  {
    SelectBuilder builder = new SelectBuilder("service_assignments_publishers");
    builder.addColumn("HourStart");
    builder.addColumn("HourEnd");
    builder.addColumn("idPublisher");
    builder.addExpression(null, getDefaultStudentName(), "PublisherName");

    String sql = " SELECT "
        + builder
        + " FROM "
        + "service_assignments_publishers"
        + BaseDatabase.joinOn("service_assignments_publishers", "students",
            "idPublisher", "_id") + " WHERE " + "service_assignments_publishers"
        + "." + "idAssignment" + "=?" + " ORDER BY " + "HourStart" + ","
        + "PublisherName";
    return rawQueryArgs(
        sql,
        new String[]
        { String.valueOf(assignmentId) });
  }

  public boolean updateTask(long id, ContentValues values)
  {
    return updateById("tasks_congregation", values, id);
  }

  public ContentValues buildPublisherValues(String firstName, String lastName, String idContact,
      String thumbnailUri, int approved, int symposium, int visiting, int disabled,
      int rating, String listTalks, String externalTalks, long congregationId,
      int active, int servant, int pioneer, int favorite, String phone, String email, String notes)
  {
    ContentValues values = new ContentValues();
    values.put("FirstName", nullIfEmpty(firstName));
    values.put("LastName", nullIfEmpty(lastName));
    values.put("IdContact", idContact);
    values.put("thumbnailUri", thumbnailUri);
    // Approved is put first on purpose. The branches below may overwrite it with NULL or 0,
    // because a later put on the same ContentValues key replaces the earlier value.
    values.put("Approved", approved);
    values.put("Disabled", disabled);
    values.put("Frequency", 100);
    // A congregationId of 0 stores NULL. Symposium is kept only when active is 1. When both active
    // and servant are 0, Approved and Visiting are cleared; otherwise Visiting is stored.
    if(congregationId == 0L)
    {
      values.putNull("idCongregation");
      if(active == 1)
      {
        values.put("Symposium", symposium);
      }
      else
      {
        values.put("Symposium", 0);
      }

      if((active == 0) && (servant == 0))
      {
        values.putNull("Approved");
        values.putNull("Visiting");
      }
      else
      {
        values.put("Visiting", visiting);
      }
    }
    else
    {
      // With a congregation set, Symposium is always 0 and Visiting always NULL. Approved is
      // forced to 0 only when both active and servant are 0.
      values.put("idCongregation", congregationId);
      values.put("Symposium", 0);
      values.putNull("Visiting");
      if((active == 0) && (servant == 0))
      {
        values.put("Approved", 0);
      }
    }
    // Only ratings 1 to 10 are stored; for example 0 or 11 become NULL.
    if(rating > 0 && rating <= 10)
    {
      values.put("Rating", rating);
    }
    else
    {
      values.putNull("Rating");
    }
    // When listTalks equals externalTalks, the ListTalks key is left out entirely, so an update
    // using these values does not touch that column.
    if(!StringUtils.isEqual(listTalks, externalTalks))
    {
      values.put("ListTalks", nullIfEmpty(listTalks));
    }
    values.put("Status", pickInterval(active, servant));
    values.put("Pioneer", pioneer);
    values.put("Favorite", favorite);
    values.put("PhoneMobile", nullIfEmpty(phone));
    values.put("Email", nullIfEmpty(email));
    values.put("Notes", nullIfEmpty(notes));
    return values;
  }

  public long insertCongregation(String name, int favorite)
  {
    ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("Favorite", favorite);
    return insertRow("congregation", values);
  }

  public Cursor queryAssignmentsByHall(DateUtils.CivilDate date, int hallId)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append("assignments").append(".").append("idStudent");
    sql.append(", ");
    sql.append("assignments").append(".").append("idAssistant");
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(" AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpression(context, "assistant"));
    sql.append(" AS ");
    sql.append("AssistantName");
    sql.append(", ");
    sql.append("students").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("StudentFavorite");
    sql.append(", ");
    sql.append("assistant").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("AssistantFavorite");
    sql.append(" FROM ");
    sql.append("assignments");
    sql.append(BaseDatabase.joinOn("assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoinAs(
        "assignments", "students", "assistant",
        "idAssistant", "_id"));
    sql.append(" WHERE ");
    sql.append(weekCondition("assignments", "Week"));
    sql.append("   AND ");
    sql.append("assignments").append(".").append("Hall");
    sql.append("=?");
    sql.append(" ORDER BY ").append("Assignment");

    // The week arguments are added before the hall because weekCondition precedes Hall=? in the
    // SQL.
    List args = new ArrayList();
    addArgs(args, BaseDatabase.nameFieldsShort(date));
    args.add(String.valueOf(hallId));
    return rawQueryList(sql.toString(), args);
  }

  public Cursor queryMeetingTimes(boolean flag)
  {
    return queryTable(
        "meetingtimes",
        meetingTimesQuery().toColumnArray(),
        buildMeetingTimesWhere(flag).toString(),
        toFlagArgs(flag),
        null,
        null,
        buildOrderBy("meetingtimes", "", false));
  }

  public ContentValues buildAssignmentValues(
      long congregationId, DateUtils.CivilDate date, int weekType,
      long studentId, long talkId, String notes)
  {
    ContentValues values = buildContentValues(date, weekType, notes);
    // An id of 0 is stored as NULL for congregation, student and talk.
    if(congregationId == 0L)
    {
      values.putNull("idCongregation");
    }
    else
    {
      values.put("idCongregation", congregationId);
    }
    if(studentId == 0L)
    {
      values.putNull("idStudent");
    }
    else
    {
      values.put("idStudent", studentId);
    }
    if(talkId == 0L)
    {
      values.putNull("idTalk");
    }
    else
    {
      values.put("idTalk", talkId);
    }
    return values;
  }

  public long insertCongregationFromView(String name, View view)
  {
    return insertRow("congregation", buildCongregationValues(name, view));
  }

  public Cursor queryAssignmentsForList(DateUtils.CivilDate date, List assignments)
  {
    StringBuilder where = new StringBuilder();
    List args = new ArrayList();
    appendWeekFilter(date, 1, assignments, where, args);

    SelectBuilder columns = new SelectBuilder("assignments");
    columns.addColumn("_id");
    columns.addColumn("idStudent");
    columns.addColumn("Assignment");
    columns.addDateColumns();
    String filter = where.toString();
    return queryTableList("assignments", columns.toColumnArray(), filter, args, "", "", "");
  }

  public Cursor queryStudentWithGroup(long id)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(buildStudentColumns(context));
    sql.append(",");
    sql.append("service_groups").append(".").append("Name");
    sql.append(" AS ");
    sql.append("GroupDesc");
    sql.append(" FROM ");
    sql.append("students");
    appendGroupJoin(sql);
    return queryById("students", sql, id);
  }

  /**
   * exclude lets a talk keep its own number when it is edited.
   */
  public boolean isTalkNumberTaken(EditText value, long exclude)
  {
    return isNumberTaken("publictalks", "Number", value, CommonHelper.getIntText(value), exclude);
  }

  public boolean updateLocation(long id, ContentValues values)
  {
    return updateById("locations", values, id);
  }

  public ContentValues buildTimedValues(long studentId, String studentName, long assistantId,
      String assistantName, long classroom,
      int assignment, int talkNumber, long duration, int weekly)
  {
    ContentValues values = new ContentValues();
    fillAssignmentValues(values, studentId, studentName, assistantId, assistantName,
        classroom, assignment, talkNumber, duration, weekly);
    return values;
  }

  public long getPublicTalkId(String number)
  {
    return getOrInsertName("publictalks_subjects", number);
  }

  public Cursor queryVideoAssignments(DateUtils.CivilDate date, int classroomId, String mode)
  {
    SelectBuilder fields = new SelectBuilder("assignments");
    fields.addDateColumns();
    fields.addColumn("StudyPoint");
    fields.addColumn("StudyPointTxt");
    fields.addColumn("Number");
    fields.addColumn("Assignment");
    fields.addColumn("OtherTxt");
    fields.addColumn("Hall");

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(fields);
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(" AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpression(context, "assistant"));
    sql.append(" AS ");
    sql.append("AssistantName");
    sql.append(" FROM ");
    sql.append("assignments");
    sql.append(BaseDatabase.joinOn(
        "assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoinAs(
        "assignments", "students", "assistant",
        "idAssistant", "_id"));
    sql.append(" WHERE ");
    sql.append("assignments").append(".").append("Video");
    sql.append("=?");

    // Argument order must follow placeholder order: "0" for Video first, then the week values,
    // then the hall.
    List args = new ArrayList();
    args.add("0");
    // An empty mode filters by week and hall through bound arguments. Otherwise mode is spliced in
    // as an id list, and week and hall are ignored.
    if(StringUtils.isEmpty(mode))
    {
      sql.append("   AND ");
      sql.append(weekCondition("assignments", "Week"));
      sql.append("   AND ");
      sql.append("assignments").append(".").append("Hall");
      sql.append("=?");
      addArgs(args, BaseDatabase.nameFieldsShort(date));
      args.add(String.valueOf(classroomId));
    }
    else
    {
      sql.append("  AND ");
      sql.append("assignments").append(".").append("_id");
      sql.append(" IN (");
      sql.append(mode);
      sql.append(")");
    }
    OrderBuilder order = new OrderBuilder("assignments", true);
    order.addAscending("Hall");
    order.addDefault("Week");
    order.addAscending("Assignment");
    order.addAscending("Number");
    order.addQualified("assignments", "_id");
    sql.append(" ORDER BY ").append(order);
    return rawQueryList(sql.toString(), args);
  }

  public Cursor searchByFullName(CharSequence name)
  {
    // name must be a String instance; any other CharSequence fails the cast.
    return searchPersons("FullName", (String)name, -2L, 0, false, null);
  }

  public boolean updateMeetingTime(long id, ContentValues values)
  {
    return updateById("meetingtimes", values, id);
  }

  public long insertServiceGroup(String name)
  {
    return getOrInsertName("service_groups", name);
  }

  public Cursor queryPublicTalkAssignments(DateUtils.CivilDate date, int weekType, boolean flag)
  {
    SelectBuilder query = buildPublicTalksQuery();
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append(query);
    sql.append(", ");
    sql.append("publictalks").append(".").append("Number");
    sql.append(" AS ");
    sql.append("Number");
    sql.append(", ");
    // A title or speaker name stored on the assignment itself takes precedence. The catalogue
    // title and the joined student name are only fallbacks when those columns are NULL.
    sql.append("IFNULL(");
    sql.append("publictalks_assignments").append(".").append("Title");
    sql.append(", ");
    sql.append("publictalks").append(".").append("Title");
    sql.append(")");
    sql.append(" AS ");
    sql.append("Title");
    sql.append(", ");
    sql.append("IFNULL(");
    sql.append("publictalks_assignments").append(".").append("StudentName");
    sql.append(", ");
    sql.append(getDefaultStudentName());
    sql.append(") AS ");
    sql.append("StudentName");
    sql.append(", ");
    sql.append("students").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("StudentFavorite");
    sql.append(", ");
    sql.append("congregation").append(".").append("Name");
    sql.append(" AS ");
    sql.append("Congregation");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpression(context, "symposium"));
    sql.append(" AS ");
    sql.append("SymposiumName");
    sql.append(", ");
    sql.append("symposium").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("SymposiumFavorite");
    sql.append(", ");
    sql.append(BaseDatabase.fullNameExpression(context, "chairman"));
    sql.append(" AS ");
    sql.append("ChairmanName");
    sql.append(", ");
    sql.append("chairman").append(".").append("Favorite");
    sql.append(" AS ");
    sql.append("ChairmanFavorite");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Year");
    sql.append(" AS ");
    sql.append("Year").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Month");
    sql.append(" AS ");
    sql.append("Month").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("Day");
    sql.append(" AS ");
    sql.append("Day").append("Special");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("WeekType");
    sql.append(" AS ");
    sql.append("WeekType");
    sql.append(", ");
    sql.append("specialweeks").append(".").append("_id");
    sql.append(" AS ");
    sql.append("idSpecialEvent");
    // Correlated subquery that counts invitations_dates rows sharing this assignment's YearWeek,
    // MonthWeek and DayWeek. It yields 0 rather than NULL when there are none.
    sql.append(", (");
    sql.append("Select Count(").append("invitations_dates").append(".")
        .append("_id");
    sql.append(")");
    sql.append(" From ").append("invitations_dates");
    sql.append(" Where ").append("Year").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Year")
        .append("Week");
    sql.append("   And ").append("Month").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Month")
        .append("Week");
    sql.append("   And ").append("Day").append("Week");
    sql.append("=").append("publictalks_assignments").append(".")
        .append("Day")
        .append("Week");
    sql.append(") AS ");
    sql.append("Invitations");

    sql.append(" FROM ");
    sql.append("publictalks_assignments");
    // Left join on the three week columns, so a talk week with no specialweeks row is still
    // returned, with null special-week columns.
    sql.append(BaseDatabase.leftJoinAs(
        "publictalks_assignments", "specialweeks", null,
        "Year".concat("Week"), "Year".concat("Week"),
        "Month".concat("Week"), "Month".concat("Week"),
        "Day".concat("Week"), "Day".concat("Week")));
    sql.append(BaseDatabase.joinOn(
        "publictalks_assignments", "students", "idStudent", "_id"));
    sql.append(BaseDatabase.leftJoinAs(
        "publictalks_assignments", "students", "chairman",
        "idChairman", "_id"));
    sql.append(BaseDatabase.leftJoinAs(
        "publictalks_assignments", "students", "symposium",
        "idSymposium", "_id"));
    sql.append(BaseDatabase.joinOn(
        "students", "congregation", "idCongregation", "_id"));
    sql.append(BaseDatabase.joinOn(
        "publictalks_assignments", "publictalks", "idTalk", "_id"));

    sql.append(" WHERE ");
    sql.append(BaseDatabase.weekRangeCondition("publictalks_assignments", "Week"));
    sql.append("   AND ");
    sql.append("publictalks_assignments").append(".").append("idCongregation");
    // Only assignments without an idCongregation are listed here.
    sql.append(" Is Null ");
    // Shifts date to the start of its week before nameFields reads it, so the bound week arguments
    // and the date given to runPublicTalksQuery both refer to that start day, not the day passed
    // in.
    date.backToMonday();
    List args = new ArrayList();
    addArgs(args, BaseDatabase.nameFields(date));

    OrderBuilder order = publicTalksAssignmentsSelection(flag);
    sql.append(" ORDER BY ").append(order.toString());
    String text = sql.toString();
    return runPublicTalksQuery(date, text, args, flag);
  }

  public Cursor queryTalkAssignments(DateUtils.CivilDate date, boolean flag)
  {
    if(flag)
    {
      return queryMeetingTimesFiltered(date, true);
    }
    return queryMeetingTimesAll(date, true);
  }

  public boolean updateMidweekAssignment(long id, ContentValues values)
  {
    return updateById("midweek_assignments", values, id);
  }

  public ContentValues buildMidweekAssignmentValues(DateUtils.CivilDate date, long chairmanId,
      int assignment, long studentId, String studentName,
      long assistantId, String assistantName, long classroom,
      int talkNumber, int weekType, long readerId, long videoId, String notes)
  {
    ContentValues values = buildContentValues(date, weekType, notes);
    fillAssignmentValues(values, studentId, studentName, assistantId, assistantName,
        classroom, weekType, talkNumber, videoId, assignment);
    // As with the other ids, 0 for chairman or reader is stored as NULL.
    if(chairmanId == 0L)
    {
      values.putNull("idChairman");
    }
    else
    {
      values.put("idChairman", chairmanId);
    }
    if(readerId == 0L)
    {
      values.putNull("idReader");
    }
    else
    {
      values.put("idReader", readerId);
    }
    return values;
  }

  public Cursor queryMidweekAssignment(long id)
  {
    return queryById("midweek_assignments", buildMidweekSelect(-5, JoinType.NoJoin, true), id);
  }

  public Cursor searchPersons(String field, String text, long classroom, int weekType, boolean flag,
      Bundle options)
  {
    return searchPersonsWithFlag(field, text, classroom, weekType, flag, options, false);
  }

  public boolean updateMidweekAssignmentForWeek(DateUtils.CivilDate date, int weekType, ContentValues values)
  {
    // Every midweek_assignments row matching the week and weekType receives the same values.
    String where = toSelection(weekFilter("midweek_assignments", "Week", date, weekType));
    String[] whereArgs = weekFilterArgs(date, weekType);
    return updateWhere("midweek_assignments", values, where, whereArgs);
  }

  public ContentValues buildSpecialWeekValues(DateUtils.CivilDate date, int weekType, String notes)
  {
    ContentValues values = new ContentValues();
    // The Week columns hold the start of the week containing date, while the plain date columns
    // hold date itself. For a mid-week date the two differ.
    DateUtils.CivilDate monday = DateUtils.startOfWeek(date);
    monday.putValues(values, "Week");
    date.putDate(values);
    values.put("WeekType", weekType);
    values.put("Notes", notes);
    return values;
  }

  public boolean hasAbsence(long classroom)
  {
    return existsById("absences", classroom);
  }

  public Cursor queryMidweekAssignments(long classroom, DateUtils.CivilDate date, int flag,
      String filter)
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT ");
    sql.append("midweek_assignments").append(".").append("_id");
    sql.append(",");
    sql.append("Year");
    sql.append(",");
    sql.append("Month");
    sql.append(",");
    sql.append("Day");
    sql.append(" FROM ");
    sql.append("midweek_assignments");
    // The specialweeks join is added only when flag is -10; other flags read midweek_assignments
    // alone.
    if(flag == -10)
    {
      sql.append(BaseDatabase.leftJoinAs(
          "midweek_assignments", "specialweeks", null,
          "Year".concat("Week"), "Year".concat("Week"),
          "Month".concat("Week"), "Month".concat("Week"),
          "Day".concat("Week"), "Day".concat("Week")));
    }
    // filter is a column name placed before =?. Its argument, classroom, is therefore bound first,
    // ahead of the week arguments from buildTaskArgs.
    sql.append(" WHERE ");
    sql.append(filter);
    sql.append("=?");
    String where = buildMidweekWeekClause(date, flag);
    sql.append(where);

    List args = new ArrayList();
    args.add(String.valueOf(classroom));
    List weekArgs = buildTaskArgs(date, flag);
    args.addAll(weekArgs);
    return rawQueryList(sql.toString(), args);
  }

  public Cursor queryRecordById(long id)
  {
    return queryRecordByColumn("_id", String.valueOf(id));
  }

  public Cursor searchPersonsWithFlag(String field, String text, long groupId, int weekType, boolean flag,
      Bundle options, boolean extra)
  {
    return searchPersonsInGroup(field, text, new CommonHelper.GroupItem(groupId), weekType, flag, options, extra);
  }

  public boolean updatePublicTalk(long id, ContentValues values)
  {
    return updateById("publictalks", values, id);
  }

  @Override
  public boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    return true;
  }

private enum JoinType
{
NoJoin, LeftJoin, InnerJoin
}

/**
 * A list row built from a cursor through column indexes passed in by the caller.
 */
public static class ScheduleRow extends BaseItem
{
    int status;
    String name2;
    String description;

    ScheduleRow(Context context, Cursor cursor, int id1, int name1, int disabled1,
        int name3, int disabled3, int status_col, int cong_disabled, boolean obfuscate)
    {
        super(-1L, "", 0);
        status = cursor.getInt(status_col);
        // When cong_disabled is 1, the row shows the group_other label. In that case id stays -1,
        // name2 stays null, and the disabled flags are not checked.
        if (cursor.getInt(cong_disabled) == 1)
        {
            name = context.getString(R.string.group_other);
        }
        else
        {
            id = cursor.getLong(id1);
            name = cursor.getString(name1);
            name2 = cursor.getString(name3);
            // A placeholder replaces an empty second name only when showsPlaceholder accepts the
            // status.
            if (StringUtils.isEmpty(name2) && PersonUtils.showsPlaceholder(status))
            {
                name2 = CommonHelper.formatColoredTextFromRes(
                    context, R.string.placeholder_too_many_publishers,
                    context.getString(R.string.ellipsis));
            }
            // code becomes 1 if either of the two disabled columns is 1.
            if ((cursor.getInt(disabled1) == 1) || (cursor.getInt(disabled3) == 1))
            {
                code = 1;
            }
        }
        if (obfuscate)
        {
            description = PersonUtils.getStatusDetails(context, cursor, status_col, "");
        }
        else
        {
            description = PersonUtils.getStatusText(context, cursor, status_col);
        }
    }

    /**
     * Also true for the group_other row, whose name2 is never set.
     */
    boolean isNameEmpty()
    {
        return StringUtils.isEmpty(this.name2);
    }
}
}
