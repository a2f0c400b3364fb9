/*
 * Lists a publisher's availability assignments and exports them to a spreadsheet. A background
 * loader opens ScheduleDatabase and queries assignments by publisher id, filter text and schedule
 * id, then hands the cursor to the CheckableListFragment base. The setters restart the loader only
 * when a value actually changes. The adapter turns the start-year column into date-range text and
 * availability into one of two labels. Sharing runs on a new thread: fillDocument writes a header
 * block per assignment and a bulleted line per cursor row, and exportToFile saves the workbook
 * through the chosen target.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import app.db.BaseListAdapter;
import app.export.FileExportUtils;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;
import lists.CheckableListFragment;
import xlsx.StyleSheet;

public class ScheduleFragment extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  private BaseListAdapter adapter;
  /**
   * Sent to the loader and saved in state under "idPublisher".
   */
  private long publisherId = 0L;

  boolean reloadPending = false;

  /**
   * Builds the cursor off the main thread from the filter text, schedule id and publisher id in
   * the args bundle, and closes the database before returning.
   */
  public static final class ScheduleCursorLoader extends AsyncTaskLoader
  {
    private final Context context;
    private final String filter;

    private final long scheduleId;
    private final long publisherId;

    public ScheduleCursorLoader(Context context, Bundle args)
    {
      super(context);
      this.context = context;
      filter = args.getString(ARG_FILTER_TEXT);
      scheduleId = args.getLong(ARG_FILTER_ID);
      publisherId = args.getLong("idPublisher");
    }

    @Override
    public Cursor loadInBackground()
    {
      ScheduleDatabase db = new ScheduleDatabase(context, true);
      try
      {
        db.open();

        Cursor cursor = db.getAssignments(publisherId, filter, scheduleId, false);
        if (cursor == null)
          return null;

        // Runs the query while the database is still open
        cursor.getCount();
        return cursor;
      }
      finally
      {
        db.close();
      }
    }
  }

  public void setMeetingId(long scheduleId)
  {
    // An unchanged id keeps the current cursor and starts no reload.
    if (filterId != scheduleId)
    {
      filterId = scheduleId;
      restartLoader();
    }
  }

  public void restorePublisherId(Bundle savedInstanceState)
  {
    // Reads the publisher id from the "_id" key, unlike saveState and restoreState, and reloads
    // only when it differs.
    if (publisherId != savedInstanceState.getLong("_id"))
    {
      publisherId = savedInstanceState.getLong("_id");
      restartLoader();
    }
  }

  public void setFilter(String titleFilter, long scheduleId)
  {
    // A change in either the text or the id updates both and triggers one reload.
    if ((!StringUtils.areEqual(filterText, titleFilter)) ||
      (filterId != scheduleId))
    {
      filterId = scheduleId;
      filterText = titleFilter;
      restartLoader();
    }
  }

  public void restartLoader()
  {
    reload(false, getLoaderArgs());
  }

  public void setState(long publisherId, long scheduleId, String titleFilter)
  {
    // Unlike the other setters, this restarts nothing; the values take effect on the next load.
    this.publisherId = publisherId;
    filterId = scheduleId;
    filterText = titleFilter;
  }

  @Override
  public Loader onCreateLoader(int arg0, Bundle arg1)
  {
    // The bundle's filter text, filter id and "idPublisher" entries become the loader's query
    // parameters.
    return new ScheduleCursorLoader(context, arg1);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    autoLoad = true;
  }

  @Override
  public void onLoadFinished(Loader arg0, Cursor arg1)
  {
    onCursorLoaded(arg0, (Cursor)arg1);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void saveState(Bundle outState)
  {
    outState.putLong("idPublisher", publisherId);
  }

  @Override
  public void restoreState(Bundle savedInstanceState)
  {
    publisherId = savedInstanceState.getLong("idPublisher");
  }

  private BaseListAdapter createAdapter()
  {
    return buildAdapter(context);
  }

  private static BaseListAdapter buildAdapter(final Context context)
  {
    // Parallel lists: each column name binds to the view id at the same index, so their orders
    // must match.
    List groupKeys = new ArrayList();
    List groupLabels = new ArrayList();

    groupKeys.add(ScheduleDatabase.yearIni);
    groupLabels.add(2131296819);

    groupKeys.add("availability");
    groupLabels.add(2131296779);

    groupKeys.add("HoursList");
    groupLabels.add(2131296850);

    groupKeys.add("Notes");
    groupLabels.add(2131296895);

    int layoutItem = 2131492984;
    BaseListAdapter adapter = new BaseListAdapter(context, layoutItem, null,
      BaseListAdapter.toStringArray(groupKeys),
      BaseListAdapter.toIntArray(groupLabels), 0);

    adapter.setViewBinder(
      new BaseListAdapter.ViewBinder()
      {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex)
        {
          if (columnIndex == cursor.getColumnIndex(ScheduleDatabase.yearIni))
          {
            // Reads the start date from columns 1-3 and the end date from 4-6 by position, so the
            // cursor must keep the date columns there.
            DateUtils.CivilDate startIni = new DateUtils.CivilDate(cursor, 1, 2, 3);
            DateUtils.CivilDate startEnd = new DateUtils.CivilDate(cursor, 4, 5, 6);

            TextView textView = (TextView) view;
            textView.setText(buildTimeRangeText(context, startIni, startEnd).toString());
            return true;
          }
          else if (columnIndex == cursor.getColumnIndex("availability"))
          {
            TextView textView = (TextView) view;
            // Exactly 1 selects the first string; any other value, including 0, selects the
            // second.
            int availability = cursor.getInt(columnIndex);
            String value = StringUtils.formatWithResource(context, 
              2131755442, 
              (availability == 1) ? 2131755359 : 2131755285);

            textView.setText(value);
            return true;
          }

          // Other columns are hidden when null, and returning false leaves the text to the
          // adapter's default binding.
          view.setVisibility(cursor.isNull(columnIndex) ? View.GONE : View.VISIBLE);
          return false;
        }
      });

    return adapter;
  }

  public static Uri exportToFile(Activity activity, String caption, long publisherId,
    String filter, long scheduleId, FileExportUtils.ExportTarget target)
  {
    try
    {
      // Resource text, "_" and the publisher id, e.g. publisher 42 ends the name with "_42".
      String fileName = activity.getString(2131755494).concat("_").concat(String.valueOf(publisherId));
      StyleSheet stylesheet = new StyleSheet();
      fillDocument(activity, caption, publisherId, filter, scheduleId, stylesheet.addSheet());
      // fillDocument reports its own failures instead of throwing, so the sheet is saved with
      // whatever rows were written.
      return target.saveSheetAs(activity, stylesheet, fileName);
    }
    catch (Error e)
    {
      ErrorReporter.reportError(e, activity);
    }
    catch (Exception e)
    {
      ErrorReporter.reportException(e, activity);
    }
    // Reached only after a reported failure, so callers get a null Uri.
    return null;
  }

  /**
   * filterId, filterText and publisherId are read when the task runs on the worker thread, not
   * when it is created.
   */
  private Runnable createShareTask(final FileExportUtils.ExportMode mode, final Activity owner, final String caption)
  {
    return new Runnable()
    {
      public void run()
      {
        try
        {
          FileExportUtils.ExportTarget target = FileExportUtils.getExportXlsFolder(owner);
          // Without write permission for this mode, nothing is exported or shared.
          if (target.hasWritePermissionFor(owner, mode))
          {
            ErrorReporter.showMessage(owner, owner.getString(2131755282));

            String documentCaption = caption;
            // Schedule ids 2 and 3 prefix the caption with their own resource string; any other id
            // keeps the caption as given.
            switch ((int) filterId)
            {
              case 2:
                documentCaption = StringUtils.join(owner.getString(2131755493), caption);
                break;
              case 3:
                documentCaption = StringUtils.join(owner.getString(2131755492), caption);
                break;
            }

            Uri uri = exportToFile(owner, documentCaption, publisherId, filterText, filterId, target);

            FileExportUtils.shareXlsxWithText(mode, uri, owner, owner.getString(2131755491), documentCaption,
              ActionUtils.rankKey190000(filterId, publisherId),
              2131230954, null,
              ActionUtils.getMeetingsLabel(owner));
          }
        }
        catch (Error e)
        {
          ErrorReporter.reportError(e, owner);
        }
        catch (Exception e)
        {
          ErrorReporter.reportException(e, owner);
        }
      }
    };
  }

  public void shareInBackground(FileExportUtils.ExportMode mode, String caption)
  {
    // The activity is captured on the caller's thread before the new thread starts.
    Runnable shareTask = createShareTask(mode, getActivity(), caption);
    new Thread(shareTask).start();
  }

  public static StringBuilder buildTimeRangeText(Context context,
    DateUtils.CivilDate startIni, DateUtils.CivilDate startEnd)
  {
    StringBuilder builder = new StringBuilder();
    // The start date is always written; the end date follows after a space only when it is not
    // empty.
    builder.append(context.getString(2131755188, startIni.format(context)));

    if (!startEnd.isEmpty())
    {
      builder.append(" ");
      builder.append(context.getString(2131755189, startEnd.format(context)));
    }

    return builder;
  }

  public static void fillDocument(Activity activity, String caption, long publisherId,
    String filter, long scheduleId, StyleSheet.Sheet sheet)
  {
    ScheduleDatabase db = new ScheduleDatabase(activity, true);
    Cursor cursor = null;
    try
    {
      db.open();

      cursor = db.getAssignments(publisherId, filter, scheduleId, true);

      String sheetName = activity.getString(2131755491);

      // Four styles: a bold font for the date-range header, an italic font for the availability
      // line, right alignment for bullets, and wrapping for the day, hours and notes text.
      StyleSheet.CellXf headerStyle = sheet.addStyle();
      headerStyle.font = sheet.workbook.addBoldFont();

      StyleSheet.CellXf bodyStyle = sheet.addStyle();
      bodyStyle.font = sheet.workbook.addFont();
      bodyStyle.font.italic = true;

      StyleSheet.CellXf bulletStyle = sheet.addStyle();
      bulletStyle.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Right);
      StyleSheet.CellXf textStyle = sheet.addStyle();
      textStyle.alignment = new StyleSheet.Alignment();
      textStyle.alignment.wrapText = 1;

      sheet.setName(sheetName);

      sheet.setTitle(caption);
      sheet.setColumnWidth(0, 2.4F);
      sheet.setColumnWidth(2, 16);
      sheet.setColumnWidth(1, 16);

      if (cursor.moveToFirst())
      {
        // Columns are resolved by name; besides the assignment columns, the cursor must carry
        // DayOfWeek, HourStart and HourEnd.
        int assignmentIdCol = cursor.getColumnIndex("_id");
        int startYearCol = cursor.getColumnIndex(ScheduleDatabase.yearIni);
        int startMonthCol = cursor.getColumnIndex("Month".concat("Ini"));
        int startDayCol = cursor.getColumnIndex("Day".concat("Ini"));
        int endYearCol = cursor.getColumnIndex(ScheduleDatabase.yearEnd);
        int endMonthCol = cursor.getColumnIndex("Month".concat("End"));
        int endDayCol = cursor.getColumnIndex("Day".concat("End"));
        int availabilityCol = cursor.getColumnIndex("availability");
        int notesCol = cursor.getColumnIndex("Notes");
        int dayweekCol = cursor.getColumnIndex("DayOfWeek");
        int startHourCol = cursor.getColumnIndex("HourStart");
        int endHourCol = cursor.getColumnIndex("HourEnd");

        // Each new assignment advances the row before writing, so the first header lands on row 5
        // and row 4 stays empty.
        StyleSheet.Sheet.Row row = sheet.getRow(4);

        // The -1 start makes the first cursor row open a group. Groups are detected only by an id
        // change, so rows of one assignment must be adjacent, or its header is written again.
        long examinedAssignmentId = -1;
        String notes = null;
        do
        {
          // A new assignment: write the notes of the previous one, then its header rows
          if (examinedAssignmentId != cursor.getLong(assignmentIdCol))
          {
            if (!StringUtils.isEmpty(notes))
            {
              // Notes belong to the group just finished, so they are written when the next group
              // starts, across columns 1 and 2. E.g. one assignment with two hour rows and notes
              // fills row 5 header, row 6 availability, rows 7-8 bullets and row 9 notes.
              sheet.mergeCells(1, row.rowNumber, 2, row.rowNumber);
              row.setCell(1, notes).setStyle(textStyle);
              row = sheet.getRow(row.rowNumber + 1);
            }

            examinedAssignmentId = cursor.getLong(assignmentIdCol);
            notes = cursor.getString(notesCol);

            row = sheet.getRow(row.rowNumber + 1);
            row.adjustHeight(6.0F);
            row.setCell(0, StringUtils.capitalizeFirst(activity, buildTimeRangeText(
              activity,
              new DateUtils.CivilDate(cursor, startYearCol, startMonthCol, startDayCol),
              new DateUtils.CivilDate(cursor, endYearCol, endMonthCol, endDayCol)).toString())).setStyle(headerStyle);

            row = sheet.getRow(row.rowNumber + 1);
            int availability = cursor.getInt(availabilityCol);
            String text = StringUtils.formatWithResource(activity, 2131755442, (availability == 1) ?
              2131755359 :
              2131755285);

            row.setCell(0, text).setStyle(bodyStyle);
            row = sheet.getRow(row.rowNumber + 1);
          }

          // One line per cursor row: a bullet, the weekday name plus a resource suffix, and the
          // start and end hours joined by appendArrowPair.
          row.setCell(0, "•").setStyle(bulletStyle);
          row.setCell(1, DateUtils.getDayOfWeekName(activity,
            cursor.getInt(dayweekCol)).concat(activity.getString(2131755335))).setStyle(textStyle);
          StringBuilder timeRange = new StringBuilder();
          ActionUtils.appendArrowPair(activity,
            timeRange,
            cursor.getString(startHourCol),
            cursor.getString(endHourCol));
          row.setCell(2, timeRange.toString()).setStyle(textStyle);
          row = sheet.getRow(row.rowNumber + 1);
        } while (cursor.moveToNext());

        // The last group's notes are still pending after the loop and go on the current row.
        if (!StringUtils.isEmpty(notes))
        {
          sheet.mergeCells(1, row.rowNumber, 2, row.rowNumber);
          row.setCell(1, notes).setStyle(textStyle);
        }
      }
    }
    catch (Error e)
    {
      ErrorReporter.reportError(e, activity);
    }
    catch (Exception e)
    {
      ErrorReporter.reportException(e, activity);
    }
    finally
    {
      // The cursor and database are closed even after a failure, and errors are reported rather
      // than rethrown.
      if (cursor != null)
        cursor.close();

      db.close();
    }
  }

  @Override
  public void setupList()
  {
    // The adapter starts with no cursor; the loader supplies one once it finishes.
    adapter = createAdapter();
    setListAdapter(adapter);
    initLoader(getLoaderArgs());
  }

  @Override
  public void onCursorLoaded(Loader arg0, Cursor arg1)
  {
    super.onCursorLoaded(arg0, arg1);
  }
}
