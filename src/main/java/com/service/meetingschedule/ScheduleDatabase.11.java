package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import app.db.BaseDatabase;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.ButtonContact;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase
  extends BaseDatabase
{
  public static final String DAY_OF_WEEK_LAST = "DayOfWeek".concat("Last");
  public static final String DAY_OF_WEEK_PREV = "DayOfWeek".concat("Prev");
  public static final String DAY_OF_WEEK_NEXT = "DayOfWeek".concat("Next");
  public static final String YEAR_BIRTH = "Year".concat("Birth");
  public static final String YEAR_BAPT = "Year".concat("Bapt");
  public static final String YEAR_WEEK = "Year".concat("Week");
  public static final String DAY_WEEK = "Day".concat("Week");
  public static final String MONTH_WEEK = "Month".concat("Week");
  public static final String YEAR_LAST = "Year".concat("Last");
  public static final String YEAR_PREV = "Year".concat("Prev");
  
  public static class DatedText
  {
    String text;
    DateUtils.CivilDate date;
  }
  
  private enum JoinType
  {
    NoJoin,
    LeftJoin,
    InnerJoin
  }
  
  public static class Person
  {
    long id;
    String name;
    int favorite;
    
    Person(Cursor cursor, int idColumn, int nameColumn, int favoriteColumn)
    {
      this(cursor.getLong(idColumn), cursor.getString(nameColumn), cursor.getInt(favoriteColumn));
    }
    
    /**
     * An id of 0 means no person is set.
     */
    boolean isUnset()
    {
      return id == 0L;
    }
    
    Person(long id, String name, int favorite)
    {
      this.id = id;
      this.name = name;
      this.favorite = favorite;
    }
  }
  
  public static class AssignedPerson
    extends ScheduleDatabase.Person
  {
    int meetingType;
    String caption;
    String typeDescription;
    
    AssignedPerson(Context context, Cursor cursor, int idColumn, int nameColumn, int favoriteColumn, int captionColumn, int otherFavoriteColumn, int typeColumn, int unassignedColumn, boolean fullDescription)
    {
      super(-1L, "", 0);
      meetingType = cursor.getInt(typeColumn);
      // Unassigned rows keep id -1 and only get the placeholder name. Caption and favorite are
      // read only for assigned rows.
      if (cursor.getInt(unassignedColumn) == 1) {
        name = context.getString(2131755827);
      } else {
        id = cursor.getLong(idColumn);
        name = cursor.getString(nameColumn);
        caption = cursor.getString(captionColumn);
        // An assignable meeting type with no caption of its own gets a formatted default caption.
        if (StringUtils.isNullOrEmpty(caption) && MeetingTypes.isAssignable(meetingType)) {
          caption = CommonHelper.getFormattedString(context, 2131755825, context.getString(2131755050));
        }
        // The person counts as favorite if either favorite column is 1.
        if ((cursor.getInt(favoriteColumn) == 1) || (cursor.getInt(otherFavoriteColumn) == 1)) {
          favorite = 1;
        }
      }
      if (fullDescription) {
        typeDescription = MeetingTypes.getFullDescription(context, cursor, typeColumn, "");
      } else {
        typeDescription = MeetingTypes.getDescription(context, cursor, typeColumn);
      }
    }
    
    boolean hasNoCaption()
    {
      return StringUtils.isNullOrEmpty(caption);
    }
  }
  
  public static class ScheduleRecord
  {
    public String groupListNames;
    public String publisherNames;
    public long id;
    public long locationId;
    public String locationName;
    public int groupId;
    public String groupDesc;
    public int year;
    public int month;
    public int day;
    public String hourStart;
    public String hourEnd;
    public int publishers;
    public int january;
    public int february;
    public int march;
    public int april;
    public int may;
    public int june;
    public int july;
    public int august;
    public int september;
    public int october;
    public int november;
    public int december;
    public String conductorName;
    public String notes;
    public String groupListIds;
  }
  
  /**
   * The id tells the kinds of entry apart: a positive id is a stored schedule entry, -1 is an
   * entry generated from an arrangement, the negated id of a special week marks that week, and 0
   * is a date or week header row.
   */
  public static class ScheduleItem
  {
    public long id;
    public long locationId;
    public String locationName;
    public int groupId;
    public String groupDesc;
    public int weekType;
    public DateUtils.CivilDate date;
    public String hourStart;
    public String hourEnd;
    public int slotCount;
    public int publishers;
    public ScheduleDatabase.Person conductor;
    public String notes;
    public String groupListIds;
    public String groupListNames;
    public String arrangementText;
    public String arrangementDetails;
    public String publisherIds;
    public String witnessingText;
    public String witnessingPlainText;
  }
  
  private Cursor loadSchedule(DateUtils.DateRange range, boolean descending, boolean groupByWeek, CommonHelper.SearchOptions options, String selection, List selectionArgs, boolean addHeaders, boolean scheduleOnly, boolean plainText)
  {
    List<ScheduleItem> items = new ArrayList<>();
    Cursor cursor = null;
    Cursor specialWeeks = null;
    try
    {
      cursor = rawQuery(selection, selectionArgs);
      if ((cursor != null) && (cursor.moveToFirst()))
      {
        int idColumn = cursor.getColumnIndex("_id");
        int locationIdColumn = cursor.getColumnIndex("idLocation");
        int locationNameColumn = cursor.getColumnIndex("LocationName");
        int groupIdColumn = cursor.getColumnIndex("idGroup");
        int groupDescColumn = cursor.getColumnIndex("GroupDesc");
        int yearColumn = cursor.getColumnIndex("Year");
        int monthColumn = cursor.getColumnIndex("Month");
        int dayColumn = cursor.getColumnIndex("Day");
        int hourStartColumn = cursor.getColumnIndex("HourStart");
        int hourEndColumn = cursor.getColumnIndex("HourEnd");
        int publishersColumn = cursor.getColumnIndex("publishers");
        int conductorIdColumn = cursor.getColumnIndex("idConductor");
        int conductorNameColumn = cursor.getColumnIndex("ConductorName");
        int conductorFavoriteColumn = cursor.getColumnIndex("ConductorFavorite");
        int notesColumn = cursor.getColumnIndex("Notes");
        int groupListIdsColumn = cursor.getColumnIndex("GroupListIds");
        int groupListNamesColumn = cursor.getColumnIndex("GroupListNames");
        int witnessingColumn = cursor.getColumnIndex("PublicWitnessing");
        int hourStartPWColumn = cursor.getColumnIndex("HourStartPW");
        int hourEndPWColumn = cursor.getColumnIndex("HourEndPW");
        int publisherIdColumn = cursor.getColumnIndex("idPublisher");
        int publisherNameColumn = cursor.getColumnIndex("PublisherName");
        int publisherFavoriteColumn = cursor.getColumnIndex("PublisherFavorite");
        List<Long> groupIds = new ArrayList<>();
        List<Long> witnessingIds = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        StringBuilder plain;
        if (plainText) {
          plain = new StringBuilder();
        } else {
          plain = null;
        }
        ScheduleItem item = new ScheduleItem();
        item.id = -1L;
        String lastHourStart = null;
        // The query yields one row per joined group and witnessing slot, so an entry spans
        // consecutive rows with the same _id. The -1 sentinel makes the first row open an entry,
        // and flushing the sentinel first is harmless because the buffers are still empty.
        do
        {
          // Rows of one schedule entry are joined; a new id starts a new entry
          if (item.id != cursor.getLong(idColumn))
          {
            applyWitnessingText(item, text, plain);
            item = new ScheduleItem();
            items.add(item);
            item.id = cursor.getLong(idColumn);
            item.locationId = cursor.getLong(locationIdColumn);
            item.locationName = cursor.getString(locationNameColumn);
            item.groupId = cursor.getInt(groupIdColumn);
            item.groupDesc = cursor.getString(groupDescColumn);
            item.date = new DateUtils.CivilDate(cursor, yearColumn, monthColumn, dayColumn);
            item.hourStart = cursor.getString(hourStartColumn);
            item.hourEnd = cursor.getString(hourEndColumn);
            item.publishers = cursor.getInt(publishersColumn);
            item.notes = cursor.getString(notesColumn);
            if (!cursor.isNull(conductorIdColumn)) {
              item.conductor = new ScheduleDatabase.Person(cursor, conductorIdColumn, conductorNameColumn, conductorFavoriteColumn);
            }
            item.groupListIds = "";
            item.groupListNames = "";
            item.publisherIds = "";
            item.witnessingText = "";
            groupIds.clear();
            witnessingIds.clear();
            text.setLength(0);
            if (plain != null) {
              plain.setLength(0);
            }
            lastHourStart = null;
          }
          // The joins repeat each group once per witnessing row, so the id list skips duplicates.
          // Both lists keep a leading separator, for example ",3,7" and "; North; East".
          if ((!cursor.isNull(groupListIdsColumn)) && (!groupIds.contains(cursor.getLong(groupListIdsColumn))))
          {
            groupIds.add(Long.valueOf(cursor.getLong(groupListIdsColumn)));
            item.groupListIds = item.groupListIds.concat(",").concat(String.valueOf(cursor.getLong(groupListIdsColumn)));
            item.groupListNames = item.groupListNames.concat("; ").concat(cursor.getString(groupListNamesColumn));
          }
          if ((!cursor.isNull(witnessingColumn)) && (!witnessingIds.contains(cursor.getLong(witnessingColumn))))
          {
            witnessingIds.add(Long.valueOf(cursor.getLong(witnessingColumn)));
            // Consecutive slots with the same start hour share one line, joined by "; ". A new
            // start hour opens a new line with its own time range. In plain text, text gets the
            // names and plain gets the matching time ranges, one line each.
            if (!StringUtils.equalsNullSafe(lastHourStart, cursor.getString(hourStartPWColumn)))
            {
              lastHourStart = cursor.getString(hourStartPWColumn);
              if (plainText)
              {
                if (text.length() > 0) {
                  text.append("\n");
                }
                if (plain.length() > 0) {
                  plain.append("\n");
                }
                plain.append(cursor.getString(hourStartPWColumn));
                plain.append("-");
                plain.append(cursor.getString(hourEndPWColumn));
              }
              else
              {
                if (text.length() > 0) {
                  text.append("<br></br>");
                }
                text.append(" \u2022 ");
                HtmlHelper.appendTimeRange(context, text, cursor.getString(hourStartPWColumn), cursor.getString(hourEndPWColumn));
                text.append(context.getString(2131755335));
                text.append(" ");
              }
            }
            else
            {
              text.append("; ");
            }
            if (cursor.isNull(publisherIdColumn))
            {
              if (plainText) {
                text.append(context.getString(2131755825));
              } else {
                HtmlHelper.appendUnassigned(text, context);
              }
            }
            else
            {
              // Like the group ids, publisherIds keeps a leading comma, for example ",12,15".
              item.publisherIds = item.publisherIds.concat(",").concat(String.valueOf(cursor.getLong(publisherIdColumn)));
              text.append(cursor.getString(publisherNameColumn));
              if ((!plainText) && (cursor.getInt(publisherFavoriteColumn) == 1)) {
                HtmlHelper.appendFavorite(text, context);
              }
            }
          }
        } while (cursor.moveToNext());
        applyWitnessingText(item, text, plain);
      }
      if (!scheduleOnly)
      {
        // The schedule cursor is closed here because the variable is reused for the arrangements.
        // The finally block only closes whatever cursor it holds last.
        if (cursor != null) {
          cursor.close();
        }
        cursor = selectArrangements(ArrangementListActivity.getSelection(7, true), null, options, 7, false, plainText);
        if (cursor != null)
        {
          // Entries generated from the recurring arrangements
          List<ScheduleItem> generated = new ArrayList<>();
          // Both ends start from the base date and are widened to the requested range before
          // special weeks are read.
          DateUtils.CivilDate startDate = range.baseDate.copy();
          DateUtils.CivilDate endDate = range.baseDate.copy();
          setDateRange(startDate, endDate, range);
          specialWeeks = selectSpecialWeeks(startDate, endDate, descending);
          if (specialWeeks != null)
          {
            if (cursor.moveToFirst())
            {
              do
              {
                // The special weeks cursor is rewound for every arrangement, so each arrangement
                // checks against the full list.
                specialWeeks.moveToFirst();
                // Arrangement columns are read by position, so the select list must keep this
                // order.
                int dayOfWeek = cursor.getInt(6);
                int weekRule = cursor.getInt(7);
                DateUtils.CivilDate date = startDate.copy();
                date.setDayOfWeek(dayOfWeek);
                // The walk starts on the first matching weekday on or after the range start and
                // steps a week at a time until it passes the end date.
                while (endDate.isNotBefore(date))
                {
                  if ((matchesWeekRule(date, weekRule)) && (matchesArrangement(date, cursor)))
                  {
                    int groupId = cursor.getInt(3);
                    if (isAllowedBySpecialWeeks(date, specialWeeks, groupId))
                    {
                      long locationId = cursor.getLong(1);
                      String hourStart = cursor.getString(8);
                      // An entry already stored for this location, date and start hour wins over
                      // the generated one. It still receives the arrangement text.
                      ScheduleItem item = findScheduleItem(items, locationId, date, hourStart);
                      if (item == null)
                      {
                        item = new ScheduleItem();
                        generated.add(item);
                        item.id = -1L;
                        item.locationId = locationId;
                        item.locationName = cursor.getString(2);
                        item.groupId = groupId;
                        item.groupDesc = cursor.getString(4);
                        item.date = date.copy();
                        item.hourStart = hourStart;
                        item.hourEnd = cursor.getString(9);
                        item.slotCount = cursor.getInt(10);
                        item.publishers = cursor.getInt(11);
                        item.groupListIds = cursor.getString(24);
                        item.groupListNames = cursor.getString(25);
                        if ((item.groupId == 2) && (item.slotCount > 0))
                        {
                          // Split the time span into equal slots
                          DateUtils.TimeOfDay time = new DateUtils.TimeOfDay(item.hourStart);
                          // Integer division drops any remainder, so 09:00 to 11:00 in 3 slots
                          // gives 40-minute slots. An end at or before the start gives zero or
                          // fewer minutes, and then no slot text is built.
                          int slotMinutes = (new DateUtils.TimeOfDay(item.hourEnd).getTotalMinutes() - time.getTotalMinutes()) / item.slotCount;
                          if (slotMinutes > 0)
                          {
                            StringBuilder text = new StringBuilder();
                            StringBuilder plain;
                            if (plainText) {
                              plain = new StringBuilder();
                            } else {
                              plain = null;
                            }
                            for (int slot = 1; slot <= item.slotCount; slot++)
                            {
                              if (plainText)
                              {
                                text.append("\n");
                                plain.append("\n");
                                plain.append(time.format());
                                time.add(0, slotMinutes);
                                plain.append("-");
                                plain.append(time.format());
                              }
                              else
                              {
                                text.append("<br></br>");
                                text.append(" \u2022 ");
                                HtmlHelper.appendStartTime(text, time.format());
                                time.add(0, slotMinutes);
                                text.append(time.format());
                                text.append(context.getString(2131755335));
                                text.append(" ");
                                HtmlHelper.appendUnassigned(text, context);
                              }
                            }
                            if (plainText)
                            {
                              // Every slot line starts with a separator, so the first one is cut
                              // off here: "\n" in plain text, "<br></br>" in HTML.
                              item.witnessingText = text.substring(1);
                              item.witnessingPlainText = plain.substring(1);
                            }
                            else
                            {
                              item.witnessingText = text.substring("<br></br>".length());
                            }
                          }
                        }
                      }
                      item.arrangementText = cursor.getString(26);
                      item.arrangementDetails = cursor.getString(27);
                    }
                  }
                  date.addDays(7);
                }
              } while (cursor.moveToNext());
            }
            if (specialWeeks.moveToFirst())
            {
              int idColumn = specialWeeks.getColumnIndex("_id");
              int yearColumn = specialWeeks.getColumnIndex("Year");
              int monthColumn = specialWeeks.getColumnIndex("Month");
              int dayColumn = specialWeeks.getColumnIndex("Day");
              int weekTypeColumn = specialWeeks.getColumnIndex("WeekType");
              do
              {
                ScheduleItem item = new ScheduleItem();
                generated.add(item);
                // Negating the id keeps special weeks apart from stored entries and from headers.
                // The fixed start hour still gives the row a time of day.
                item.id = -specialWeeks.getLong(idColumn);
                item.weekType = specialWeeks.getInt(weekTypeColumn);
                item.date = new DateUtils.CivilDate(specialWeeks, yearColumn, monthColumn, dayColumn);
                item.hourStart = "00:00";
              } while (specialWeeks.moveToNext());
            }
            // Each generated entry is inserted into the already ordered list one at a time, so the
            // order holds after every insert.
            for (ScheduleItem item : generated) {
              items.add(findInsertPosition(items, item, descending, plainText), item);
            }
          }
        }
      }
      if ((addHeaders) && (!items.isEmpty()))
      {
        // Header rows separate the entries of different dates (or weeks)
        DateUtils.CivilDate headerDate = items.get(items.size() - 1).date.copy();
        if (!groupByWeek)
        {
          // Walking backwards means inserting at i + 1 never shifts an index that is still to be
          // visited. A header goes in wherever the date changes from the entry below.
          for (int i = items.size() - 2; i >= 0; i--)
          {
            ScheduleItem item = items.get(i);
            if (!item.date.isSameDate(headerDate))
            {
              ScheduleItem header = new ScheduleItem();
              header.id = 0L;
              header.date = headerDate;
              items.add(i + 1, header);
              headerDate = item.date.copy();
            }
          }
        }
        else
        {
          // In week mode, dates are compared by the start of their week, so all entries of one
          // week share a single header.
          headerDate.moveToWeekStart();
          for (int i = items.size() - 2; i >= 0; i--)
          {
            DateUtils.CivilDate itemDate = items.get(i).date.copy();
            itemDate.moveToWeekStart();
            if (!itemDate.isSameDate(headerDate))
            {
              ScheduleItem header = new ScheduleItem();
              header.id = 0L;
              header.date = headerDate;
              items.add(i + 1, header);
              headerDate = itemDate;
            }
          }
        }
        // The loop only inserts headers between groups, so the topmost group gets its header here.
        ScheduleItem header = new ScheduleItem();
        header.id = 0L;
        header.date = headerDate;
        items.add(0, header);
      }
    }
    catch (Exception e)
    {
      // The error is reported and whatever was collected so far is still returned.
      ErrorReporter.showError(e, context);
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
      if (specialWeeks != null) {
        specialWeeks.close();
      }
    }
    return new ScheduleCursor(items);
  }
  
  private BaseDatabase.TableDefinition getMeetingTimesTable()
  {
    BaseDatabase.TableDefinition table = new BaseDatabase.TableDefinition("meetingtimes");
    table.addColumn("_id");
    table.addStandardColumns();
    // Week is the key column of this table.
    table.addKeyColumn("Week");
    table.addColumn("DayOfWeek");
    table.addColumn("Hour");
    table.addColumn("Notes");
    return table;
  }
  
  private boolean isDateOrderValid(DateUtils.CivilDate date, DateUtils.CivilDate other, boolean reversed)
  {
    // With reversed set, the comparison is swapped. Equal dates count as valid either way.
    if (reversed) {
      return other.isNotBefore(date);
    }
    return date.isNotBefore(other);
  }
  
  private int normalizeScale(int value)
  {
    // Only 0 to 200 in steps of 25 are accepted. Anything else, for example 60 or 300, falls back
    // to 100, while 0 is kept.
    if ((value != 0) && (value != 25) && (value != 50) && (value != 75) && (value != 100) && (value != 125) && (value != 150) && (value != 175) && (value != 200)) {
      return 100;
    }
    return value;
  }
  
  private static ShortcutInfo createPersonShortcut(Context context, long id, String fullName, String contactKey, boolean student)
  {
    Intent listIntent;
    if (student) {
      listIntent = new Intent(context, StudentListActivity.class);
    } else {
      listIntent = new Intent(context, SpeakerListActivity.class);
    }
    listIntent.setAction("android.intent.action.VIEW");
    // 32768 is Intent.FLAG_ACTIVITY_CLEAR_TASK, so launching the shortcut replaces any existing
    // task.
    listIntent.setFlags(32768);
    Intent detailIntent;
    if (student) {
      detailIntent = new Intent(context, StudentDetailActivity.class);
    } else {
      detailIntent = new Intent(context, SpeakerDetailActivity.class);
    }
    detailIntent.setAction("android.intent.action.VIEW");
    detailIntent.setFlags(32768);
    detailIntent.putExtra("_id", id);
    detailIntent.putExtra("FullName", fullName);
    detailIntent.putExtra("Favorite", 1);
    // The intents are launched as a back stack: the detail screen opens on top of its list, and
    // Back returns to the list.
    Intent[] intents = { listIntent, detailIntent };
    Icon icon = null;
    try
    {
      // The contact photo is used only when a contact key exists and the contacts permission is
      // held. Any failure is logged and the resource icon is used instead.
      if (!StringUtils.isNullOrEmpty(contactKey))
      {
        Bitmap bitmap;
        if (CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
          bitmap = ButtonContact.getContactPhoto(context, contactKey);
        } else {
          bitmap = null;
        }
        if (bitmap != null) {
          icon = Icon.createWithBitmap(bitmap);
        }
      }
    }
    catch (Exception e)
    {
      ErrorReporter.logError(e);
    }
    Icon shortcutIcon = icon == null ? Icon.createWithResource(context, 2131230909) : icon;
    // The person id is the shortcut id, so shortcuts for the same id share one identity.
    return new ShortcutInfo.Builder(context, String.valueOf(id)).setShortLabel(fullName).setIcon(shortcutIcon).setIntents(intents).build();
  }
  
  private void resetFamilyOperations()
  {
    ContentValues values = new ContentValues();
    values.putNull("operation");
    // Rows marked 1 keep their data and only lose the marker, while rows marked 2 are deleted.
    updateByColumn("family", values, "operation", 1L);
    deleteByColumn("family", "operation", 2L);
  }
  
  private BaseDatabase.TableDefinition getPublicTalksTable()
  {
    BaseDatabase.TableDefinition table = new BaseDatabase.TableDefinition("publictalks");
    table.addColumn("_id");
    table.addColumn("Number");
    table.addColumn("Title");
    table.addColumn("idGroup");
    table.addColumn("Disabled");
    table.addColumn("Notes");
    return table;
  }
}
