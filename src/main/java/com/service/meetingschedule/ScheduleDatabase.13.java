package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
  /**
   * Column aliases shared between the queries that produce them and the code that reads the
   * cursors by name. Renaming one breaks both sides.
   */
  public static final String dayOfWeekPrev = "DayOfWeek" + "Prev";
  public static final String dayOfWeekNext = "DayOfWeek" + "Next";
  public static final String yearWeek =  "Year" +  "Week";
  public static final String dayWeek = "Day" + "Week";
  public static final String monthWeek = "Month" + "Week";
  public static final String yearPrev = "Year" + "Prev";
  public static final String yearNext = "Year" + "Next";


  public static class ScheduleItem extends BaseItem {
    String name2;
    int status;
    String description;

    ScheduleItem(Context context, Cursor cursor, int idColumnIndex, int nameColumnIndex,
                 int firstFlagColumnIndex, int notesColumnIndex,
                 int secondFlagColumnIndex, int statusColumnIndex, int isEmptyColumnIndex,
                 boolean showStatusString) {
      // Defaults for an empty slot. When the row is flagged empty, id stays -1, name comes from a
      // resource, name2 stays null and code stays 0.
      super(-1, "", 0);

      status = cursor.getInt(statusColumnIndex);
      if (cursor.getInt(isEmptyColumnIndex) == 1) {
        name = context.getString(R.string.no_one_available);
      } else {
        id = cursor.getLong(idColumnIndex);
        name = cursor.getString(nameColumnIndex);
        name2 = cursor.getString(notesColumnIndex);

        // The locked note is shown only when the notes are empty and the status is special.
        // Otherwise the stored notes are kept as they are, even if empty.
        if (StringUtils.isEmpty(name2)
                && PersonUtils.isSpecialStatus(status)) {
          name2 = CommonHelper.formatColoredTextFromRes(context,
                  R.string.notes_parenthesis, context.getString(R.string.note_locked));
        }

        // code becomes 1 if either flag column is 1, and otherwise keeps its default of 0.
        if (cursor.getInt(firstFlagColumnIndex) == 1
                || cursor.getInt(secondFlagColumnIndex) == 1) {
          code = 1;
        }
      }

      // The status text is read for every row, including empty slots.
      if (showStatusString) {
        description = PersonUtils.getStatusText(context, cursor, statusColumnIndex, "");
      } else {
        description = PersonUtils.getStatusLabel(context, cursor, statusColumnIndex);
      }
    }

    boolean isName2Empty() {
      return StringUtils.isEmpty(name2);
    }
  }


  private StringBuilder buildAssignmentQuery(int period_start, DateUtils.PeriodSpec period, boolean bOrdered, List<String> params, boolean added) {
    StringBuilder stringBuilderFilter = new StringBuilder();
    SelectBuilder scheduleSelectBuilder = createAssignmentSelect();
    scheduleSelectBuilder.addExpression("1", "GroupSort");
    scheduleSelectBuilder.addColumnAs("tasks_congregation", "_id", "idTask");
    scheduleSelectBuilder.addColumnAs("tasks_congregation", "Name", "Task");
    scheduleSelectBuilder.addColumnAs("students", "_id", "idAssigned");
    scheduleSelectBuilder.addExpression(nameExpression(context, "students"), "AssignedName");
    scheduleSelectBuilder.addColumnAs("students", "Favorite", "Favorite");
    scheduleSelectBuilder.addColumnAs("service_groups", "Name", "GroupDesc");
    scheduleSelectBuilder.addColumnAs("specialweeks", "WeekType", "WeekType");
    scheduleSelectBuilder.addColumnAs("specialweeks", "_id", "idSpecialEvent");



    StringBuilder stringBuilderQuery = new StringBuilder()
            .append(" SELECT ").append(scheduleSelectBuilder)
            .append(" FROM ").append("tasks_assignments")
            .append(joinTables("tasks_assignments", "tasks_assignments_brothers",
                    "_id", "idAssignment"))
            .append(joinTables("tasks_assignments_brothers", "students",
                    "idAssigned", "_id"))
            .append(joinTables("tasks_assignments_brothers", "tasks_congregation",
                    "idTask", "_id"))
            .append(joinTables("tasks_assignments_brothers", "service_groups",
                    "idGroup", "_id"))
            .append(joinTablesAs("tasks_assignments", "specialweeks",
                    null, yearWeek, yearWeek,
                    new String[]{monthWeek, monthWeek, dayWeek, dayWeek}));


    // Type -10 ignores the date range and keeps only rows whose special week has WeekType 1. That
    // branch binds exactly one argument.
    if (period.type == -10) {
      stringBuilderFilter.append(" AND ")
              .append("specialweeks").append(".").append("WeekType").append("=?");
      params.add(String.valueOf(1));
    } else {
      // With added set, the period condition is applied to the Week-prefixed date columns instead
      // of the plain date columns.
      stringBuilderFilter.append(periodCondition("tasks_assignments", added ? "Week" : "", period));
      items_add(params, periodArgs(period));
    }

    stringBuilderQuery.append(" WHERE ").append(whereClause(stringBuilderFilter));

    OrderBuilder orderStudentsBuilder = new OrderBuilder("tasks_assignments", bOrdered);
    orderStudentsBuilder.orderByDate();

    // The final tie-break on the assignment link id keeps rows for the same date and task in a
    // stable order.
    stringBuilderQuery.append(" ORDER BY ").append(orderStudentsBuilder)
            .append(",").append("tasks_congregation").append(".").append("Number")
            .append(",").append("tasks_congregation").append(".").append("Name")
            .append(",").append("tasks_assignments_brothers").append(".").append("_id");

    return stringBuilderQuery;
  }



  private SelectBuilder assignmentQuery(boolean new_) {
    SelectBuilder selectMeetingBuilder = new SelectBuilder("service_assignments");
    selectMeetingBuilder.addColumn("_id");
    selectMeetingBuilder.addColumn("idLocation");
    selectMeetingBuilder.addDateColumns();
    selectMeetingBuilder.addColumn("HourStart");
    selectMeetingBuilder.addColumn("HourEnd");
    selectMeetingBuilder.addColumn("publishers");
    selectMeetingBuilder.addColumn("idConductor");
    selectMeetingBuilder.addColumn("Notes");

    // The joined location and conductor columns are only valid when the caller's query joins
    // locations and students.
    if (new_) {
      selectMeetingBuilder.addColumnAs("locations", "Name", "LocationName");
      selectMeetingBuilder.addColumnAs("locations", "idGroup", "idGroup");
      selectMeetingBuilder.addExpressionBuilder(buildLocationGroupLabel(), "GroupDesc");

      selectMeetingBuilder.addColumnAs("students", "_id", "idConductor");
      selectMeetingBuilder.addExpression(getDefaultStudentName(), "ConductorName");
      selectMeetingBuilder.addColumnAs("students", "Favorite", "ConductorFavorite");
    }
    return selectMeetingBuilder;
  }



  /**
   * endTimeFlag takes precedence. (1, 1) and (0, 1) both give 4, (1, 0) gives 3, and (0, 0) gives
   * 2.
   */
  public static int pickInterval(int dayFlag, int endTimeFlag) {
    return endTimeFlag == 1 ? 4 : (dayFlag == 1 ? 3 : 2);
  }

  private static SelectBuilder studentQuery(Context context) {
    SelectBuilder selectStudentBuilder = new SelectBuilder("students");
    selectStudentBuilder.addColumn("_id");
    selectStudentBuilder.addColumnAs(null, getStudentName(context), "FullName");
    selectStudentBuilder.addColumn("FirstName");
    selectStudentBuilder.addColumn("LastName");
    selectStudentBuilder.addColumn("Approved");
    selectStudentBuilder.addColumn("Visiting");
    selectStudentBuilder.addColumn("Symposium");
    selectStudentBuilder.addColumn("Disabled");
    selectStudentBuilder.addColumn("IdContact");
    selectStudentBuilder.addColumn("thumbnailUri");
    selectStudentBuilder.addColumn("ListTalks");
    selectStudentBuilder.addColumn("Rating");
    selectStudentBuilder.addColumn("idCongregation");
    selectStudentBuilder.addColumn("Status");
    selectStudentBuilder.addColumn("Pioneer");
    selectStudentBuilder.addColumn("Favorite");
    selectStudentBuilder.addColumn("PhoneMobile");
    selectStudentBuilder.addColumn("Email");
    selectStudentBuilder.addColumn("Notes");
    return selectStudentBuilder;
  }

  private static SelectBuilder studentSummaryQuery(Context context, boolean detailed) {
    SelectBuilder selectStudentBuilder = new SelectBuilder("students");
    selectStudentBuilder.addColumn("_id");
    selectStudentBuilder.addColumnAs(null, getStudentName(context), "FullName");
    selectStudentBuilder.addColumn("FirstName");
    selectStudentBuilder.addColumn("LastName");
    selectStudentBuilder.addColumn("Favorite");
    selectStudentBuilder.addColumn("IdContact");
    selectStudentBuilder.addColumn("thumbnailUri");
    selectStudentBuilder.addColumn("ListTalks");
    selectStudentBuilder.addColumn("Rating");
    selectStudentBuilder.addColumn("Symposium");
    selectStudentBuilder.addColumn("idCongregation");
    selectStudentBuilder.addColumn("Status");
    selectStudentBuilder.addColumn("Pioneer");

    // Without detailed, the contact, approval and visiting columns are absent from the cursor, so
    // callers must not ask for them.
    if(detailed) {
      selectStudentBuilder.addColumn("Approved");
      selectStudentBuilder.addColumn("Visiting");
      selectStudentBuilder.addColumn("Disabled");
      selectStudentBuilder.addColumn("PhoneMobile");
      selectStudentBuilder.addColumn("Email");
      selectStudentBuilder.addColumn("Notes");
    }
    return selectStudentBuilder;
  }

  private void insertDefaultMeetingTimes(SQLiteDatabase db) {
    int meetingWeekday = ScheduleActivity.getSavedMeetingIndex(context, -1);

    // A negative index means no meeting day is saved, and then no row is inserted.
    if (meetingWeekday >= 0) {
      // The index is an offset from Monday, so index 0 gives Monday's ordinal.
      int meetingDayOfWeek = CivilDate.DayOfWeek.monday.ordinal() + meetingWeekday;

      ContentValues cv = buildMeetingValues(false, new CivilDate(2022, 0, 1), meetingDayOfWeek, null, null);
      insertValues(db, "meetingtimes", cv);
    }
  }

  private int findInsertIndex(List<AssignmentRecord> studentEventList, CivilDate assignmentDate, CivilDate date, boolean findClosest) {
    for (int i = 0; i < studentEventList.size(); i++) {
      AssignmentRecord e = studentEventList.get(i);

      // Returns -1 when the date is already present, or when an entry shares the assignment date
      // and the same weekend or weekday kind. Otherwise it returns the insertion index.
      if (e.date.isSameDate(date)) {
        return -1;
      } else if (e.assignmentDate.isSameDate(assignmentDate)) {
        if (e.date.isWeekend() == date.isWeekend()) {
          return -1;
        } else if (findClosest ^ date.isWeekend()) {
          return i;
        }
      } else if (findClosest && e.assignmentDate.isAfter(assignmentDate)) {
        return i;
      } else if (!findClosest && assignmentDate.isAfter(e.assignmentDate)) {
        return i;
      }
    }
    // An empty list, or no earlier stopping point, means the item is appended at the end.
    return studentEventList.size();
  }


  private void updateWithBuilder(long assignmentId, StringBuilder publishers) {
    // An empty builder means no publishers, and then no groups are written.
    if (publishers.length() > 0) {
      // drop the leading separator
      insertAssignmentGroups(assignmentId, true, publishers.substring(1));
    }
  }

  private SelectBuilder specialWeeksQuery() {
    SelectBuilder builder = new SelectBuilder("specialweeks");
    builder.addColumn("_id");
    builder.addDateColumns();
    builder.addPrefixedDateColumns("Week");
    builder.addColumn("WeekType");
    builder.addColumn("Notes");
    return builder;
  }

  private Cursor queryAssignmentNeighbors(String pubFilter, long thisDateMillis, int dayOfWeekIndex,
                                          boolean showLocation, Bundle user,
                                          boolean unused1, boolean unused2,
                                          StringBuilder selectionBuilder, String[] selectionArgs) {
    StringBuilder stringBuilder = new StringBuilder();

    CivilDate currentDate = filterFromBundle(user);
    long currentDateTime = currentDate.toTimestamp();


    long userId = 0;
    boolean hasUserId = user.containsKey("_id");
    if (hasUserId) {
      userId = user.getLong("_id");
    }

    final OrderBuilder orderBuilderPrev = new OrderBuilder("service_assignments", false);
    orderBuilderPrev.orderByDate();

    final OrderBuilder orderBuilderNext = new OrderBuilder("service_assignments", true);
    orderBuilderNext.orderByDate();

    StringBuilder builderPrev = new StringBuilder();
    StringBuilder builderNext = new StringBuilder();

    // A correlated subquery. students._id refers to the row of the inner select it is embedded in.
    builderPrev.append("(Select ").append("service_assignments_publishers").append(".").append("_id")
            .append(" From ").append("service_assignments")
            .append(joinTablesOn("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
            .append(" Where ").append(beforeDateCondition("service_assignments"))
            .append("   And ").append("service_assignments_publishers").append(".").append("idPublisher")
            .append("=").append("students").append(".").append("_id");
            // Leaves out the assignment being edited, so a record is never reported as its own
            // neighbour.
            if (hasUserId) {
              builderPrev.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
            }
            // Prev and Next sort with opposite flags, and each uses Limit 1, so each subquery
            // yields at most one publisher row id: the closest one on its side of the date.
            builderPrev.append(" Order by ").append(orderBuilderPrev).append(" Limit 1)");

    builderNext.append("(Select ").append("service_assignments_publishers").append(".").append("_id")
            .append(" From ").append("service_assignments")
            .append(joinTablesOn("service_assignments", "service_assignments_publishers", "_id", "idAssignment"))
            .append(" Where ").append(afterDateCondition("service_assignments"))
            .append("   And ").append("service_assignments_publishers").append(".").append("idPublisher")
            .append("=").append("students").append(".").append("_id");
            if (hasUserId) {
              builderNext.append("   And ").append("service_assignments").append(".").append("_id").append(" <> ? ");
            }
            builderNext.append(" Order by ").append(orderBuilderNext).append(" Limit 1)");

    ArrayList<String> params = new ArrayList<>();

    SelectBuilder innerSelectStudentBuilder = new SelectBuilder("students");
    innerSelectStudentBuilder.addColumn("_id");
    innerSelectStudentBuilder.addColumnAs(null, getStudentDisplayName(context), "FullName");
    innerSelectStudentBuilder.addColumn("FirstName");
    innerSelectStudentBuilder.addColumn("LastName");
    innerSelectStudentBuilder.addColumn("IdContact");
    innerSelectStudentBuilder.addColumn("thumbnailUri");
    innerSelectStudentBuilder.addColumn("Status");
    innerSelectStudentBuilder.addColumn("SexMF");
    innerSelectStudentBuilder.addColumn("Pioneer");
    innerSelectStudentBuilder.addColumn("Transport");
    innerSelectStudentBuilder.addPrefixedDateColumns("Bapt");
    innerSelectStudentBuilder.addPrefixedDateColumns("Birth");
    innerSelectStudentBuilder.addColumnWithDefault("students", "PublicWitnessingFrequency", "100", "Frequency");
    innerSelectStudentBuilder.addExpression(builderPrev.toString(), "IdPrev");
    innerSelectStudentBuilder.addExpression(builderNext.toString(), "IdNext");

    // Time distances to the previous and next assignment, weighted by the witnessing frequency
    stringBuilder.append(" SELECT ").append("students").append(".* ")
            .append(", ").append("AssignmentPrev").append(".").append("Year").append(" AS ").append(yearPrev)
            .append(", ").append("AssignmentPrev").append(".").append("Month").append(" AS ").append("Month" + "Prev")
            .append(", ").append("AssignmentPrev").append(".").append("Day").append(" AS ").append("Day" + "Prev")
            .append(", ").append("AssignmentPrev").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekPrev)
            .append(", ").append("AssignmentShiftPrev").append(".").append("HourStart").append(" AS ").append("HourStart" + "Prev")

                    .append(", ").append("AssignmentShiftPrev").append(".").append("_id").append(" AS ").append("_id" + "Prev")

            .append(", ").append("AssignmentNext").append(".").append("Year").append(" AS ").append(yearNext)
            .append(", ").append("AssignmentNext").append(".").append("Month").append(" AS ").append("Month" + "Next")
            .append(", ").append("AssignmentNext").append(".").append("Day").append(" AS ").append("Day" + "Next")
            .append(", ").append("AssignmentNext").append(".").append("DayOfWeek").append(" AS ").append(dayOfWeekNext)
            .append(", ").append("AssignmentShiftNext").append(".").append("HourStart").append(" AS ").append("HourStart" + "Next")

                    .append(", ").append("AssignmentShiftNext").append(".").append("_id").append(" AS ").append("_id" + "Next")

            .append(", Case When ").append("AssignmentPrev").append(".").append("DayOfWeek").append("=").append(currentDate.getWeekday())
                    .append(" Then -2*24*60*60 Else 0 End ")
            .append(" + ABS(").append(currentDateTime).append(" - ").append(dateToEpochSql("AssignmentPrev"))
                                             .append(") * ").append("Frequency").append(" / 100 AS ").append("TimePrev")
            .append(", ABS(").append(currentDateTime).append(" - ").append(dateToEpochSql("AssignmentNext"))
                                             .append(") * ").append("Frequency").append(" / 100 AS ").append("TimeNext")
            .append(" FROM (").append(" SELECT ").append(innerSelectStudentBuilder)
            .append(" FROM ").append("students")
            .append(" WHERE ").append(selectionBuilder)
            .append(" ) AS ").append("students")
            .append(joinTablesAs("students", "service_assignments_publishers", "AssignmentShiftPrev", "IdPrev", "_id"))
            .append(joinTablesAs("students", "service_assignments_publishers", "AssignmentShiftNext", "IdNext", "_id"))
            .append(joinTablesAs("AssignmentShiftPrev", "service_assignments", "AssignmentPrev", "idAssignment", "_id"))
            .append(joinTablesAs("AssignmentShiftNext", "service_assignments", "AssignmentNext", "idAssignment", "_id"));

    // pubFilter is appended verbatim as the ORDER BY clause. An empty or null value leaves the
    // rows unordered.
    if (!StringUtils.isEmpty(pubFilter)) {
      stringBuilder.append(" ORDER BY ");
      stringBuilder.append(pubFilter);
    }

    // Arguments are added in the order their placeholders appear in the text: the
    // previous-assignment subquery first, then the next-assignment subquery, then the outer
    // selection. Reordering any step misaligns every later binding.
    String[] dateParams = dateArgs(currentDate);
    items_add(params, dateParams);

    // The user id is bound only when the matching "<> ?" was added to the subquery, so the
    // argument count always equals the placeholder count.
    if (hasUserId) {
      params.add(String.valueOf(userId));
    }

    items_add(params, dateParams);

    if (hasUserId) {
      params.add(String.valueOf(userId));
    }

    items_add(params, selectionArgs);
    return runQuery(stringBuilder.toString(), params);
  }
}
