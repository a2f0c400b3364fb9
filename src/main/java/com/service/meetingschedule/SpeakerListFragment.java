/*
 * Shows the speaker list in a checkable list fragment and exports speaker data to spreadsheets.
 * The query arguments live in fields. putArguments writes them to a bundle, and
 * SpeakerCursorLoader reads that bundle back and picks one of several ScheduleDatabase queries on
 * a background thread. createSpeakerAdapter chooses columns, layout and a view binder from the
 * same arguments, so the adapter's columns must match the loader's cursor, including when
 * isGrouped wraps that cursor. updateFilter rebuilds the adapter only when the column choice could
 * change, but it always reloads the list. runExport starts a thread for one of three jobs: an
 * import-format workbook built by exportSpeakers, a sheet laid out row by row in createExportTask,
 * or a column-based SpeakerListTask export.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.db.ContactPhotoLoader;
import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import app.export.FileExportUtils;
import lists.CheckableListFragment;
import lists.LayoutChooser;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * setTalkArgs, setStudentArgs and setStudentInfo only store values and never reload.
 * setFilterText, restoreTalkId and updateFilter call reloadList themselves.
 */
public class SpeakerListFragment extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        /**
         * Starts in speaker mode rather than contact mode, with no symposium header inflated yet.
         */
        public SpeakerListFragment()
        {
            contactMode = false;
            headerView = null;
        }
        
        /**
         * Runs the speaker query off the main thread. It uses a snapshot of the arguments taken in
         * its constructor, so changes to the fragment's fields reach the list only through a new
         * loader.
         */
        public static final class SpeakerCursorLoader extends AsyncTaskLoader<Cursor>
        {
            /**
             * Reads the same keys that putArguments writes, plus the filter, second filter and
             * group keys of the list base class. A missing key reads as 0, false or null, and 0
             * makes toSelectOption return SpeakerType.none.
             */
            public SpeakerCursorLoader(Context context, Bundle bundle)
            {
                super(context);
                this.context = context;
                filter = bundle.getString(CheckableListFragment.KEY_FILTER);
                secondFilter = bundle.getString(CheckableListFragment.KEY_SECOND_FILTER);
                groupId = bundle.getLong(CheckableListFragment.KEY_GROUP_ID);
                itemType = bundle.getInt(SpeakerListFragment.itemKey);
                menuSort = bundle.getInt(SpeakerListFragment.idMenuSortKey);
                talkId = bundle.getLong("idTalk");
                assignment = bundle.getBoolean("Assignment");
                selectOption = SpeakerListFragment.toSelectOption(bundle.getInt("SelectOption"));
                studentId = bundle.getLong("idStudent");
                studentInfo = new DateUtils.CivilDate(bundle);
            }

            /**
             * Picks one query. Assignment lists get the assigned speakers of the talk. A speaker
             * selection on a talk-carrying group id gets that talk's speakers. Otherwise it
             * chooses symposium, visiting, all speakers when there is no talk, or the speakers of
             * the talk.
             */
            @Override
            public Cursor loadInBackground()
            {
                ScheduleDatabase scheduledatabase = new ScheduleDatabase(context, true);
                Cursor cursor;
                try
                {
                    scheduledatabase.openDatabase();
                    if (SpeakerListFragment.isInvalidId(groupId))
                    {
                        // The talk id is recovered by integer division, so a group id of k times
                        // the sentinel gives talk id k. Assignment is switched off for this load
                        // so that the talk query is used.
                        talkId = groupId / ActionUtils.noneIdSentinel;
                        assignment = false;
                    }
                    if (assignment)
                        cursor = scheduledatabase.queryAssignedSpeakers(filter, talkId);
                    else if (selectOption == SpeakerListActivity.SpeakerType.speaker && SpeakerListFragment.isInvalidId(groupId))
                        cursor = scheduledatabase.querySpeakersByTalk(filter, talkId, false);
                    else
                    {
                        // Symposium queries use the group, item type, sort and student id.
                        // Visiting queries use the student date and the talk id instead.
                        if (selectOption == SpeakerListActivity.SpeakerType.symposium)
                            cursor = scheduledatabase.querySymposiumSpeakers(filter, secondFilter, groupId, itemType, menuSort, studentId);
                        else if (selectOption == SpeakerListActivity.SpeakerType.visiting)
                            cursor = scheduledatabase.queryVisitingSpeakers(filter, secondFilter, studentInfo, talkId);
                        else
                        if(talkId == 0L)
                            cursor = scheduledatabase.querySpeakers(filter, secondFilter, groupId, itemType, menuSort, false, false);
                        else
                            cursor = scheduledatabase.querySpeakersByTalk(filter, talkId, false);
                    }
                    if (cursor == null)
                        return null;
                    // Grouped sort orders are returned wrapped in GroupedCursor. The plain cursor is
                    // counted first instead.
                    if (SpeakerListActivity.isGrouped(menuSort, talkId))
                        return new CheckableListFragment.GroupedCursor(cursor);
                    // runs the query while still on the background thread
                    cursor.getCount();
                } finally
                {
                    // closeDatabase runs on every exit, including the early grouped return and the
                    // null return.
                    scheduledatabase.closeDatabase();
                }
                return cursor;
            }

            private final Context context;
            private final String filter;
            private final String secondFilter;
            private final long groupId;
            private final int itemType;
            private final int menuSort;
            /**
             * Not final, because loadInBackground overwrites these two when the group id carries a
             * talk.
             */
            private long talkId;
            private boolean assignment;
            private final SpeakerListActivity.SpeakerType selectOption;
            private final long studentId;
            private final DateUtils.CivilDate studentInfo;
        }
    
        /**
         * Maps the int stored by putArguments back to a SpeakerType. 1, 2 and 3 give speaker,
         * symposium and visiting. Any other value, including 0 from a missing key, gives none.
         */
        private static SpeakerListActivity.SpeakerType toSelectOption(int n)
        {
            switch (n)
            {
            default:
                return SpeakerListActivity.SpeakerType.none;

            case 1:
                return SpeakerListActivity.SpeakerType.speaker;

            case 2:
                return SpeakerListActivity.SpeakerType.symposium;

            case 3:
                return SpeakerListActivity.SpeakerType.visiting;
            }
        }

        /**
         * Starts a row's text from the date in the cursor's "Last"-suffixed columns. With no date
         * the view is hidden (8 is View.GONE) and the builder comes back empty. Otherwise the view
         * is shown (0 is View.VISIBLE) and coloured by whether the date is today or later.
         */
        private static StringBuilder appendLastName(Context context, View view, Cursor cursor, int n, long g)
        {
            StringBuilder stringbuilder;
            DateUtils.CivilDate civildate;
            TextView textview;
            stringbuilder = new StringBuilder();
            civildate = new DateUtils.CivilDate(cursor, "Last");
            if (civildate.isEmpty())
            {
                view.setVisibility(8);
            }
            else
            {
                view.setVisibility(0);
                stringbuilder.append(civildate.formatDate(context));
                textview = (TextView)view;
                if (civildate.isAfterOrEqual(DateUtils.today())) 
                {
                    textview.setTextColor(CommonHelper.getColorCompat(context, 2131099763));
                } else
                {
                    textview.setTextColor(CommonHelper.getColorCompat(context, 2131099782));
                }
            }

            return stringbuilder;
        }

        // group ids at or below the sentinel carry a talk id
        private static boolean isInvalidId(long id)
        {
            return id <= ActionUtils.noneIdSentinel;
        }

        /**
         * Returns true for group ids -5, -3 and -2, compared after narrowing to int, and for any
         * id that isInvalidId accepts. The default binder uses it to decide whether the
         * congregation name appears, and updateFilter compares it before and after a change.
         */
        private static boolean isSpecialId(long id)
        {
            int i = (int)id;
            if (i != -5 && i != -3 && i != -2)
                return isInvalidId(id);
            else
                return true;
        }

        /**
         * Fills the "IMPORT_SPEAKERS_MS" sheet of the given StyleSheet, querying by the ids string
         * when it is not empty and by the group otherwise. It returns false after reporting any
         * Error or Exception, and it closes the cursor and database on both paths.
         */
        public static boolean exportSpeakers(StyleSheet style, final Activity activity, String idString, String filter, CommonHelper.GroupItem groupItem, int groupId, int menuSort)
        {
            ScheduleDatabase scheduledatabase;
            boolean flag;
            scheduledatabase = new ScheduleDatabase(activity, true);
            flag = true;
            Cursor cursor = null;
            try
            {
                BorderSide cellHandler;
                Border col;
                scheduledatabase.openDatabase();
                if (!StringUtils.isEmpty(idString))
                    cursor = scheduledatabase.querySpeakersByIds(filter, idString, menuSort, false, true, true);
                else
                    cursor = scheduledatabase.querySpeakersByGroup(filter, "", groupItem, groupId, menuSort, false, true, true);
                // Returning true leaves the cell as this handler left it, and false lets the fill
                // write the raw value. Status 3 becomes 1 and any other status stays blank. The
                // flag columns stay blank when they are 0. Congregation stays blank when
                // idCongregation is null.
                cellHandler = new BorderSide() {
                    @Override
                    public boolean writeCell(StyleSheet.Sheet sheet, Cursor cursor, int columnIndex, int outColumn, StyleSheet.Sheet.Row row)
                    {
                        if (columnIndex == cursor.getColumnIndex("Status"))
                        {
                            if (cursor.getInt(columnIndex) == 3)
                                row.setInteger(outColumn, 1);
                            return true;
                        }
                        // A non-zero flag falls through to return false, so for example a Rating
                        // of 4 is written as 4.
                        if (columnIndex == cursor.getColumnIndex("Rating") || columnIndex == cursor.getColumnIndex("Pioneer") || columnIndex == cursor.getColumnIndex("Approved") || columnIndex == cursor.getColumnIndex("Visiting") || columnIndex == cursor.getColumnIndex("Symposium") || columnIndex == cursor.getColumnIndex("Disabled"))
                        {
                            if (cursor.getInt(columnIndex) == 0)
                                return true;
                        } else
                        if (columnIndex == cursor.getColumnIndex("Congregation") && cursor.isNull(cursor.getColumnIndexOrThrow("idCongregation")))
                            return true;
                        return false;
                    }

                    // No total header and no totals are added to this sheet.
                    @Override
                    public void writeTotalHeader(StyleSheet.Sheet sheet, Cursor cursor, int columnIndex, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row)
                    {
                    }

                    @Override
                    public void writeTotal(StyleSheet.Sheet sheet, Cursor cursor, int columnIndex, int outColumn, StyleSheet.Sheet.Row row)
                    {
                    }

                };

                // The Border maps each cursor column to a sheet column with a header and a width.
                // FirstName gets an empty header string, and forImport is set before any column is
                // added.
                col = new Border(activity, cursor);
                col.forImport = true;
                col.addColumn("FirstName", "", 2.5F);
                col.addColumn("LastName", 2131755274, 2.5F);
                col.addColumn("ListTalks", 2131755549, 4F);
                col.addColumn("Rating", 2131755495, 1.5F);
                col.addColumn("Congregation", 2131755619, 2.9F);
                col.addColumn("Pioneer", 2131755482, 1.2F);
                col.addColumn("Status", 2131755557, 1.2F);
                col.addColumn("Approved", 2131755564, 1.2F);
                col.addColumn("Visiting", 2131755567, 1.2F);
                col.addColumn("Symposium", 2131755574, 1.2F);
                col.addColumn("Disabled", 2131755197, 1.2F);
                col.addColumn("PhoneMobile", 2131755745, 2.0F);
                col.addColumn("Email", 2131755636, 3.8F);
                col.addColumn("Notes", 2131755291, 5F);
                StyleSheet.Sheet sh = style.getSheet("IMPORT_SPEAKERS_MS");
                sh.lastRow--;

                FileExportUtils.fillSheetFromCursor(activity, sh, cursor, col, cellHandler);
            } catch (Error e) {
                ErrorReporter.reportError(e, activity);
                flag = false;
            } catch (Exception ex) {
                ErrorReporter.reportException(ex, activity);
                flag = false;
            } finally {
                FileExportUtils.closeCursor(cursor);
                scheduledatabase.closeDatabase();
            }

            return flag;
        }

        /**
         * Shared binder for the list columns. Rating and Status go to their own helpers. Number
         * and the yearLast column show the last date. Invitations shows a plural count. Any other
         * column is shown only when it has text, and false is returned so SimpleCursorAdapter
         * writes the text itself.
         */
        private static boolean bindSpeakerCell(Context context, View view, Cursor cursor, int columnIndex, long filterId)
        {
            int numIndex = 8;
            if (columnIndex == cursor.getColumnIndex("Rating"))
                return bindRatingCell(context, view, cursor, columnIndex);
            if (columnIndex == cursor.getColumnIndex("Number"))
            {
                // When the number is not zero, " • n" follows the last date, so date D with number
                // 12 gives "D • 12". A zero number leaves only the date, or an empty text on a
                // view already hidden.
                StringBuilder stringbuilder1 = appendLastName(context, view, cursor, columnIndex, filterId);
                int num = cursor.getInt(columnIndex);
                if (num != 0)
                {
                    stringbuilder1.append(" \u2022 ");
                    stringbuilder1.append(num);
                }
                ((TextView)view).setText(stringbuilder1.toString());
                return true;
            }
            if (columnIndex == cursor.getColumnIndex(ScheduleDatabase.yearLast))
            {
                StringBuilder stringbuilder = appendLastName(context, view, cursor, columnIndex, filterId);
                ((TextView)view).setText(stringbuilder.toString());
                return true;
            }
            if (columnIndex == cursor.getColumnIndex("Status"))
                return bindStatusCell(context, view, cursor, columnIndex);
            if (columnIndex == cursor.getColumnIndex("Invitations"))
            {
                // Zero hides and clears the view. Otherwise the count both picks the plural form
                // and fills the format argument, so 3 selects the form for 3 and shows 3.
                int i = cursor.getInt(columnIndex);
                TextView textview = (TextView)view;
                if (i == 0)
                {
                    textview.setVisibility(8);
                    textview.setText("");
                } else
                {
                    textview.setVisibility(0);
                    textview.setText(context.getResources().getQuantityString(2131689480, i, new Object[] {
                        Integer.valueOf(i)
                    }));
                }
                return true;
            }
            // Stays 8 (View.GONE) unless the column has text, in which case it becomes 0
            // (View.VISIBLE).
            if (!StringUtils.isEmpty(cursor.getString(columnIndex)))
                numIndex = 0;
            view.setVisibility(numIndex);
            return false;
        }

        /**
         * Shows "<date> ➔ <congregation>" from the date columns with the given suffix, and hides
         * the view when that date is empty. It always returns true, so the adapter never writes
         * the raw congregation.
         */
        private static boolean bindCongregationDiff(Context context, View view, Cursor cursor, int columnIndex, DateUtils.CivilDate date, String suffix)
        {
            DateUtils.CivilDate civildate = new DateUtils.CivilDate(cursor, suffix);
            if (civildate.isEmpty())
                view.setVisibility(8);
            else
            {
                view.setVisibility(0);
                StringBuilder stringbuilder = new StringBuilder(civildate.formatDate(context));
                stringbuilder.append(" \u2794 ");
                stringbuilder.append(cursor.getString(columnIndex));
                TextView textview = (TextView)view;
                textview.setText(stringbuilder.toString());
                // Math.abs makes the 30-day window symmetric around the reference date. A date 25
                // days before or 25 days after gets the first colour; 31 days either way gets the
                // second.
                if (Math.abs(civildate.daysUntil(date)) <= 30)
                {
                    textview.setTextColor(CommonHelper.getColorCompat(context, 2131099695));
                } else
                {
                    textview.setTextColor(CommonHelper.getColorCompat(context, 2131099723));
                }
            }
            return true;
        }

        /**
         * A rating of 0 hides and clears the view. Any other value shows the text from
         * SpeakerDetailSave.getRatingText.
         */
        private static boolean bindRatingCell(Context context, View view, Cursor cursor, int columnIndex)
        {
            int i = cursor.getInt(columnIndex);
            TextView textview = (TextView)view;
            if (i == 0)
            {
                textview.setVisibility(8);
                textview.setText("");
            } else
            {
                textview.setVisibility(0);
                textview.setText(SpeakerDetailSave.getRatingText(i));
            }
            return true;
        }

        /**
         * appendStatusDetails puts the 3-character " • " before each part, so substring(3) drops
         * only the leading separator. A pioneer with status 3 builds " • A • B" and shows "A • B".
         * With neither part the view is hidden.
         */
        private static boolean bindStatusCell(Context context, View view, Cursor cursor, int columnIndex)
        {
            StringBuilder stringbuilder = new StringBuilder();
            appendStatusDetails(context, cursor, stringbuilder, columnIndex);
            if (stringbuilder.length() == 0)
            {
                view.setVisibility(8);
            } else
            {
                TextView textview = (TextView)view;
                textview.setVisibility(0);
                textview.setText(stringbuilder.toString().substring(3));
            }
            return true;
        }

        /**
         * Passes secondFilter, not filter, as the adapter's filter argument, together with the
         * current fields. The adapter therefore has to be rebuilt whenever those fields change the
         * column set.
         */
        private BaseListAdapter buildAdapter()
        {
            return createSpeakerAdapter(context, this, speakerHelper, contactMode, groupId, itemType, secondFilter, menuSort, assignment, talkId, studentInfo, selectOption);
        }

        private static BaseListAdapter createSpeakerAdapter(final Context context, final CheckableListFragment list, final ContactPhotoLoader speakerHelper, boolean contactMode, final long filterId, int itemType, String filter, int menuSort, boolean assignment, long talkId, final DateUtils.CivilDate studentInfo, SpeakerListActivity.SpeakerType selectOption)
        {
            BaseListAdapter listAdapter;
			int layoutId;
            // cols and viewIds are parallel lists: the column at each index binds to the view id
            // at the same index, so every addition must be made to both lists in step.
            List<String> cols = new ArrayList<>();
			List<Integer> viewIds = new ArrayList<>();
			cols.add("IdContact");
			viewIds.add(2131296640);
			cols.add("FullName");
			viewIds.add(2131296834);
			// The permission is read once per adapter. A permission granted later only enables
			// photos after refreshAdapter builds a new adapter.
			final boolean hasContacts = CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS");
			// Contact mode uses its own layout with phone and email. Its binder only loads the
			// contact photo and leaves every other column to the adapter.
			if (contactMode)
			{
				cols.add("PhoneMobile");
				viewIds.add(2131296903);
				cols.add("Email");
				viewIds.add(2131296824);
				listAdapter = new CursorListAdapter(context, 2131493046, null, cols, viewIds, 0, filter);
				listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Cursor cursor, int columnIndex)
						{
							if (columnIndex == cursor.getColumnIndex("IdContact"))
							{
								if (hasContacts)
									speakerHelper.bind(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
								return true;
							} else
							{
								return false;
							}
						}
					});
			} else
			{
				// Repeats the loader's talk recovery on the local copies, so that the chosen
				// columns match the query that the loader runs for the same group id.
				if (isInvalidId(filterId))
				{
					talkId = filterId / ActionUtils.noneIdSentinel;
					assignment = false;
				}
				cols.add("Rating");
				viewIds.add(2131296918);
				// ListTalks is added only for lists not tied to one talk: not symposium, not
				// assignment, and not a talk-carrying group id.
				if (selectOption != SpeakerListActivity.SpeakerType.symposium && !assignment && !isInvalidId(filterId))
				{
					cols.add("ListTalks");
					viewIds.add(2131296860);
				}
				// Assignment lists show Confirmed and Year. Every other list except visiting shows
				// Invitations and Number.
				if (assignment)
				{
					cols.add("Confirmed");
					viewIds.add(2131296797);
					cols.add("Year");
					viewIds.add(2131296808);
				} else
				if (selectOption != SpeakerListActivity.SpeakerType.visiting)
				{
					cols.add("Invitations");
					viewIds.add(2131296854);
					cols.add("Number");
					viewIds.add(2131296856);
				}
				// Grouped sort orders add Congregation and Status. Otherwise the option decides:
				// symposium adds Status, visiting adds Status plus the Prev, Next and Recent
				// columns, and the rest bind Congregation to the same view id the other branches
				// give to Status.
				if (SpeakerListActivity.isGrouped(menuSort, talkId))
				{
					cols.add("Congregation");
					viewIds.add(2131296841);
					cols.add("Status");
					viewIds.add(2131296798);
				} else
				if (selectOption == SpeakerListActivity.SpeakerType.symposium)
				{
					cols.add("Status");
					viewIds.add(2131296798);
				} else
				if (selectOption == SpeakerListActivity.SpeakerType.visiting)
				{
					cols.add("Status");
					viewIds.add(2131296944);
					// The concatenations form the column names that the visiting binder looks up
					// with the same expressions, so both places must change together.
					cols.add("Congregation".concat("Prev"));
					viewIds.add(2131296771);
					cols.add("Congregation".concat("Next"));
					viewIds.add(2131296770);
					cols.add("Year".concat("Recent"));
					viewIds.add(2131296772);
				} else
				{
					cols.add("Congregation");
					viewIds.add(2131296798);
				}
				// Assignment takes precedence. SpeakerType.none lets LayoutChooser pick one of
				// three layouts. Visiting has its own layout. Speaker and symposium share the
				// remaining one.
				if (assignment)
					layoutId = 2131493010;
				else if (selectOption == SpeakerListActivity.SpeakerType.none)
					layoutId = LayoutChooser.getItemLayout(context, list, 2131493014, 2131493013, 2131493011);
				else if (selectOption == SpeakerListActivity.SpeakerType.visiting)
					layoutId = 2131493015;
				else
					layoutId = 2131493013;
				// Grouped lists use GroupedCursorAdapter with an extra layout id. This matches the
				// GroupedCursor that the loader returns under the same isGrouped test.
				if (SpeakerListActivity.isGrouped(menuSort, talkId))
				{
					listAdapter = new GroupedCursorAdapter(context, layoutId, 2131492941, null, cols, viewIds);
					listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Cursor cursor, int columnIndex)
							{
								if (columnIndex == cursor.getColumnIndex("IdContact"))
								{
									if (hasContacts)
										speakerHelper.bind(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
									return true;
								} else
								{
									return bindSpeakerCell(context, view, cursor, columnIndex, filterId);
								}
							}
						});
				} else
				if (selectOption == SpeakerListActivity.SpeakerType.visiting)
				{
					listAdapter = new CursorListAdapter(context, layoutId, null, cols, viewIds, 0, filter);
					listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Cursor cursor, int columnIndex)
							{
								// Starts as 8 (View.GONE) and becomes 0 (View.VISIBLE) only in the
								// Confirmed case and the fallback case below.
								int idDayShow = 8;
								if (columnIndex == cursor.getColumnIndex("IdContact"))
								{
									if (hasContacts)
										speakerHelper.bind(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
									return true;
								}
								// Both congregation-change columns are measured against
								// studentInfo, the date set by setPerson.
								if (columnIndex == cursor.getColumnIndex("Congregation".concat("Prev")))
									return bindCongregationDiff(context, view, cursor, columnIndex, studentInfo, "Prev");
								if (columnIndex == cursor.getColumnIndex("Congregation".concat("Next")))
									return bindCongregationDiff(context, view, cursor, columnIndex, studentInfo, "Next");
								if (columnIndex == cursor.getColumnIndex("Year".concat("Recent")))
								{
									// Shows the recent date as "<date> (<label>)", or hides the
									// view when the date is empty.
									DateUtils.CivilDate civildate = new DateUtils.CivilDate(cursor, "Recent");
									if (civildate.isEmpty())
									{
										view.setVisibility(8);
									} else
									{
										view.setVisibility(0);
										StringBuilder stringbuilder = new StringBuilder(civildate.formatDate(context));
										stringbuilder.append(" (");
										stringbuilder.append(context.getString(2131755622));
										stringbuilder.append(")");
										((TextView)view).setText(stringbuilder.toString());
									}
									return true;
								}
								if (columnIndex == cursor.getColumnIndex("Confirmed"))
								{
									// A Confirmed value of 1 keeps the indicator hidden; any other
									// value shows it.
									if (cursor.getInt(columnIndex) != 1)
										idDayShow = 0;
									view.setVisibility(idDayShow);
									return true;
								}
								if (columnIndex == cursor.getColumnIndex("Rating"))
									return bindRatingCell(context, view, cursor, columnIndex);
								if (columnIndex == cursor.getColumnIndex("Status"))
									return bindStatusCell(context, view, cursor, columnIndex);
								if (!StringUtils.isEmpty(cursor.getString(columnIndex)))
									idDayShow = 0;
								view.setVisibility(idDayShow);
								return false;
							}
						});
				} else
				{
					listAdapter = new CursorListAdapter(context, layoutId, null, cols, viewIds, 0, filter);
					listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Cursor cursor, int columnIndex)
							{
								if (columnIndex == cursor.getColumnIndex("IdContact"))
								{
									if (hasContacts)
										speakerHelper.bind(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
									return true;
								}
								// Binds from the cursor's default date columns and colours the
								// text by whether the date is today or later. Unlike
								// appendLastName, this view is never hidden.
								if (columnIndex == cursor.getColumnIndex("Year"))
								{
									DateUtils.CivilDate civildate1 = new DateUtils.CivilDate(cursor);
									TextView textview1 = (TextView)view;
									textview1.setText(civildate1.formatDate(context));
									if (civildate1.isAfterOrEqual(DateUtils.today()))
										textview1.setTextColor(CommonHelper.getColorCompat(context, 2131099763));
									else
										textview1.setTextColor(CommonHelper.getColorCompat(context, 2131099723));
									return true;
								}
								if (columnIndex == cursor.getColumnIndex("Confirmed"))
								{
									view.setVisibility(cursor.getInt(columnIndex) == 1 ? 8 : 0);
									return true;
								}
								if (columnIndex == cursor.getColumnIndex("Congregation"))
								{
									StringBuilder stringbuilder1 = new StringBuilder();
									// The congregation name appears only for special group ids,
									// and the status parts follow it. substring(3) again removes
									// the leading " • ", so congregation C with a pioneer shows "C
									// • P".
									if (isSpecialId(filterId))
									{
										stringbuilder1.append(" \u2022 ");
										stringbuilder1.append(cursor.getString(columnIndex));
									}
									appendStatus(context, cursor, stringbuilder1);
									if (stringbuilder1.length() == 0)
									{
										view.setVisibility(8);
									} else
									{
										TextView textview = (TextView)view;
										textview.setVisibility(0);
										textview.setText(stringbuilder1.toString().substring(3));
									}
									return true;
								}
								// Anything not handled above goes to the shared binder, which also
								// covers Rating, Number, Invitations and Status.
								return SpeakerListFragment.bindSpeakerCell(context, view, cursor, columnIndex, filterId);
							}
						});
				}
			}
			return listAdapter;
        }

        /**
         * Builds the adapter without a fragment. It uses no contact mode, group id -2 (which
         * isSpecialId accepts, so congregation names show), filter "FullName", sort 2, no talk and
         * no assignment. The given date is the reference for congregation changes.
         */
        public static BaseListAdapter createAdapterFor(Context context, ContactPhotoLoader speakerHelper, DateUtils.CivilDate date, SpeakerListActivity.SpeakerType selectOption)
        {
            return createSpeakerAdapter(context, null, speakerHelper, false, -2L, 0, "FullName", 2, false, 0L, date, selectOption);
        }

        /**
         * Runnable for the import-format export. It continues only when the export folder has
         * write permission for the mode's request code. It then shows a message and passes the
         * workbook to ImportPreference.sendReadyToImport only if exportSpeakers returned true.
         */
        private Runnable createImportTask(final FileExportUtils.ExportMode mode, int requestCode, final Activity activity, final String fileName, final String sheetName, final String idString, final String filter, final long groupId, final int groupId2, final int sortMode)
        {
            return new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        FileExportUtils.ExportTarget exporttarget = FileExportUtils.getExportXlsFolder(activity);
                        if (exporttarget.hasWritePermission(activity, FileExportUtils.getRequestCode(mode)))
                        {
                            ErrorReporter.showMessage(activity, activity.getString(2131755282));
                            StyleSheet stylesheet = new StyleSheet();
                            // groupId becomes the GroupItem, and groupId2 (the fragment's itemType
                            // when called from runExport) becomes exportSpeakers' int group
                            // argument.
                            if (SpeakerListFragment.exportSpeakers(stylesheet, activity, idString, filter, new CommonHelper.GroupItem(groupId), groupId2, sortMode))
                                ImportPreference.sendReadyToImport(mode, activity, stylesheet, exporttarget, ActionUtils.rankKey300(groupId), activity.getString(2131755565), sheetName, groupId);
                        }
                    }
                    catch (Error error)
                    {
                        ErrorReporter.reportError(error, activity);
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.reportException(e, activity);
                    }
                }
            };
        }

        /**
         * When called from runExport, the fragment's assignment flag arrives here as contactMode,
         * and its itemType arrives as groupId2, which SpeakerListTask stores as statusFilter.
         */
        private Runnable createSpeakerTask(FileExportUtils.ExportMode mode, int requestCode, Activity activity, String fileName, String sheetName, String idString, String filter, long groupId, int groupId2, int sortMode, boolean contactMode, long talkId)
        {
            return new SpeakerListTask(this, activity, contactMode, talkId, requestCode, groupId2, idString, filter, sortMode, groupId, mode, fileName, sheetName);
        }

        /**
         * Lays out the sheet cell by cell instead of through a Border. It writes a header row,
         * then for each speaker a name row, a status and email row, and one row per talk. Cursor
         * rows with id 0 become congregation header rows.
         */
        private Runnable createExportTask(final FileExportUtils.ExportMode mode, int requestCode, final Activity activity, final String fileName, final String sheetName, final String idString, final String filter, final long groupId, final int groupId2, final int sortMode)
        {
            return new Runnable()
            {
                @Override
                public void run()
                {
                    ScheduleDatabase scheduledatabase = new ScheduleDatabase(activity, true);
                    Cursor cursor = null;
                    try
                    {
                        FileExportUtils.ExportTarget exporttarget = FileExportUtils.getExportXlsFolder(activity);
                        if (exporttarget.hasWritePermissionFor(activity, mode))
                        {
                            ErrorReporter.showMessage(activity, activity.getString(2131755282));
                            // a fourth column shows the congregation
                            boolean flag1 = sortMode != 5 && (groupId == -5L || groupId == -2L);
                            float af[];
                            String as[];
                            StyleSheet style = new StyleSheet();
                            StyleSheet.Sheet s = style.addSheet();
                            s.addTitleRow2(fileName);
                            s.addTitleRow(sheetName);
                            // Both layouts total 75.2 width units. The 48 of the third column
                            // becomes 24 and 24 when the fourth column is added.
                            if (flag1)
                            {
                                as = new String[] {
                                    context.getString(2131755560), "", context.getString(2131755173), context.getString(2131755619)
                                };
                                af = (new float[] {
                                    18.4F, 8.8F, 24F, 24F
                                });
                            } else
                            {
                                as = new String[] {
                                    context.getString(2131755560), "", context.getString(2131755173)
                                };
                                af = (new float[] {
                                    18.4F, 8.8F, 48F
                                });
                            }
                            StyleSheet.CellXf headerText = s.getTotalFormat();
                            // The column header row is placed at index 5. Every later row is
                            // inserted at row.rowNumber + 1 or after it, so row always points at
                            // the newest row.
                            StyleSheet.Sheet.Row row = s.insertRow(5);
                            for (int k = 0; k < as.length; k++)
                            {
                                s.addColumnWithWidth(af[k]);
                                row.setString(k, as[k]).setStyle(headerText);
                            }

                            int rowIndex = row.rowNumber;
                            // Registers columns 0 and 1 of the header row as one format range; the
                            // header text of column 1 is empty.
                            s.addFormatRange(0, rowIndex, 1, rowIndex);
                            StyleSheet.CellXf legendText = s.newCellFormat();
                            (legendText.font = s.workbook.newFont()).bold = true;
                            StyleSheet.CellXf cellText = s.newCellFormat();
                            cellText.fill = s.newSolidFill("E9E9E9");
                            // A single Border with all four sides set to none is shared by
                            // cellText, statusText and defaultText, along with the grey fill.
                            StyleSheet.Border border = style.newBorder();
                            cellText.border = border;
                            StyleSheet.BorderPr.BorderStyle none = StyleSheet.BorderPr.BorderStyle.none;
                            border.left.style = none;
                            border.right.style = none;
                            border.top.style = none;
                            border.bottom.style = none;
                            StyleSheet.CellXf statusText = s.newCellFormat();
                            statusText.font = legendText.font;
                            statusText.fill = cellText.fill;
                            statusText.border = cellText.border;
                            StyleSheet.CellXf defaultText = s.newCellFormat();
                            defaultText.font = style.getDefaultFont();
                            defaultText.fill = cellText.fill;
                            defaultText.border = cellText.border;
                            StyleSheet.CellXf congregation = s.newCellFormat();
                            congregation.font = style.getDefaultFont();
                            congregation.fill = s.newSolidFill("CCCCFF");
                            congregation.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Center);

                            scheduledatabase.openDatabase();
                            if (idString == null) {
                                cursor = scheduledatabase.querySpeakers(filter, "", groupId, groupId2, sortMode, true, true);
                            } else {
                                cursor = scheduledatabase.querySpeakersByIds(filter, idString, sortMode, true, true, false);
                            }
                            // With a null or empty cursor nothing is written, saved or shared.
                            if (cursor != null && cursor.moveToFirst()) {

                            int idColumn = cursor.getColumnIndex("_id");
                            int fullNameColumn = cursor.getColumnIndex("FullName");
                            int isApprovedColumn = cursor.getColumnIndex("Status");
                            int pioneerColumn = cursor.getColumnIndex("Pioneer");
                            int emailColumn = cursor.getColumnIndex("Email");
                            int phoneColumn = cursor.getColumnIndex("PhoneMobile");
                            int numberColumn = cursor.getColumnIndex("Number");
                            int titleColumn = cursor.getColumnIndex("Title");
                            int congregationColumn = cursor.getColumnIndex("Congregation");
                            // previousId holds the last speaker written. Consecutive cursor rows
                            // with the same id add only talk rows under that speaker.
                            long previousId = 0L;

                            do {
                                if (cursor.getLong(idColumn) == 0L) {
                                    // congregation header row
                                    row = s.insertRow(row.rowNumber + 1);
                                    row.setString(0, cursor.getString(congregationColumn)).setStyle(congregation);
                                    rowIndex = row.rowNumber;
                                    s.addFormatRange(0, rowIndex, 2, rowIndex);
                                } else if (previousId != cursor.getLong(idColumn)) {
                                    previousId = cursor.getLong(idColumn);
                                    StyleSheet.Sheet.Row nameRow = s.insertRow(row.rowNumber + 1);
                                    nameRow.setString(0, cursor.getString(fullNameColumn)).setStyle(defaultText);
                                    // The builder starts with three spaces, so length() > 3 means
                                    // the pioneer label was added. Pioneer with status 3 gives "
                                    // P, S", status 3 alone gives the other status string followed
                                    // by a space, and neither leaves only the spaces.
                                    StringBuilder builder = new StringBuilder("   ");
                                    if (cursor.getInt(pioneerColumn) == 1)
                                        builder.append(context.getString(2131755482));
                                    if (cursor.getInt(isApprovedColumn) == 3) {
                                        if (builder.length() > 3) {
                                            builder.append(", ");
                                            builder.append(context.getString(2131755557));
                                        } else {
                                            builder.append(context.getString(2131755556));
                                            builder.append(" ");
                                        }
                                    }
                                    nameRow.createCell(1).setStyle(cellText);
                                    nameRow.setString(2, cursor.getString(phoneColumn)).setStyle(cellText);
                                    if (flag1)
                                        nameRow.setString(3, cursor.getString(congregationColumn)).setStyle(cellText);
                                    StyleSheet.Sheet.Row detailRow = s.insertRow(nameRow.rowNumber + 1);
                                    detailRow.setString(0, builder.toString()).setStyle(statusText);
                                    detailRow.createCell(1).setStyle(cellText);
                                    detailRow.setString(2, cursor.getString(emailColumn)).setStyle(cellText);
                                    if (flag1)
                                        detailRow.createCell(3).setStyle(cellText);
                                    row = s.insertRow(detailRow.rowNumber + 1);
                                    if (!cursor.isNull(numberColumn)) {
                                        row.adjustHeight(5.0F);
                                        row.setString(1, context.getString(2131755765)).setStyle(legendText);
                                        row = s.insertRow(row.rowNumber + 1);
                                    }
                                }
                                // Every cursor row, congregation headers included, writes its
                                // number and title into the current row when it has a number and
                                // then opens the next row. A row without a number therefore leaves
                                // one blank row.
                                if (!cursor.isNull(numberColumn)) {
                                    row.setInteger(0, cursor.getInt(numberColumn));
                                    row.setString(1, cursor.getString(titleColumn));
                                }
                                row = s.insertRow(row.rowNumber + 1);
                            } while (cursor.moveToNext());

                            s.insertRow(row.rowNumber + 4);

                            Uri uri;
                            uri = exporttarget.saveSheetWithName(activity, style, fileName, sheetName);
                            if (uri != null)
                                FileExportUtils.shareXlsxSimple(FileExportUtils.ExportMode.Export, uri, activity, fileName, sheetName, ActionUtils.fourSentinel, 2131230913);
                            }
                        }
                    }
                    catch (Error error)
                    {
                        ErrorReporter.reportError(error, activity);
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.reportException(e, activity);
                    } finally
                    {
                        // The cursor is closed and the database released on every exit, including
                        // the permission-denied path where no query ran.
                        if (cursor != null)
                            cursor.close();
                        scheduledatabase.closeDatabase();
                    }
                }
            };
        }

        /**
         * Same as appendStatusDetails, with the Status column looked up by name.
         */
        private static void appendStatus(Context context, Cursor cursor, StringBuilder stringbuilder)
        {
            appendStatusDetails(context, cursor, stringbuilder, cursor.getColumnIndex("Status"));
        }

        /**
         * Appends " • " plus a label when Pioneer is 1, then another " • " plus a label when the
         * status value is 3, in that order. Callers strip the first separator with substring(3).
         */
        private static void appendStatusDetails(Context context, Cursor cursor, StringBuilder stringbuilder, int columnIndex)
        {
            if (cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1)
            {
                stringbuilder.append(" \u2022 ");
                stringbuilder.append(context.getString(2131755482));
            }
            if (cursor.getInt(columnIndex) == 3)
            {
                stringbuilder.append(" \u2022 ");
                stringbuilder.append(context.getString(2131755556));
            }
        }

        /**
         * Only stores the values. ids becomes secondFilter, and nothing is reloaded or rebuilt
         * here.
         */
        public void setTalkArgs(String filter, int menuSort, String ids, long groupId, int itemType, boolean talkMode, boolean contactMode, SpeakerListActivity.SpeakerType selectOption)
        {
            this.filter = filter;
            this.menuSort = menuSort;
            secondFilter = ids;
            this.groupId = groupId;
            this.itemType = itemType;
            this.talkMode = talkMode;
            this.contactMode = contactMode;
            this.selectOption = selectOption;
        }

    
        /**
         * Fixes the group id at -2 and the option at SpeakerType.none, and stores the assignment
         * flag and talk id that the loader and adapter read.
         */
        public void setStudentArgs(String filter, int menuSort, String ids, boolean assignment, long talkId)
        {
            this.filter = filter;
            this.menuSort = menuSort;
            secondFilter = ids;
            groupId = -2L;
            this.assignment = assignment;
            this.talkId = talkId;
            selectOption = SpeakerListActivity.SpeakerType.none;        }
        public void setStudentInfo(long studentId, String studentName, DateUtils.CivilDate studentInfo)
        {
            this.studentId = studentId;
            this.studentName = studentName;
            this.studentInfo = studentInfo;        }
        /**
         * An empty date is replaced by today, so bindCongregationDiff always has a non-empty
         * reference date for adapters built after this call.
         */
        public void setPerson(DateUtils.CivilDate date)
        {
            studentInfo = date;
            if (studentInfo.isEmpty())
                studentInfo = DateUtils.today();        }
        /**
         * Reloads only when the text differs, so setting the same search text again does not
         * restart the loader.
         */
        public void setFilterText(String text)
        {
            if (!searchText.equals(text))
            {
                searchText = text;
                reloadList();
            }        }
        /**
         * Each call starts a new thread. Two item ids choose the import task and two choose the
         * row-by-row sheet. Any other id runs SpeakerListTask, which also uses itemId as its
         * requestId to pick columns.
         */
        public void runExport(FileExportUtils.ExportMode mode, int itemId, CharSequence fileName, CharSequence sheetName, String ids) {
            Thread thread = null;

            switch (itemId) {
            case 2131296574:
            case 2131296606:
                thread = new Thread(createImportTask(mode, itemId, getActivity(), (String)fileName, (String)sheetName, ids, filter, groupId, itemType, menuSort));
                break;
            case 2131296582:
            case 2131296614:
                thread = new Thread(createExportTask(mode, itemId, getActivity(), (String)fileName, (String)sheetName, ids, filter, groupId, itemType, menuSort));
                break;
            default:
                thread = new Thread(createSpeakerTask(mode, itemId, getActivity(), (String)fileName, (String)sheetName, ids, filter, groupId, itemType, menuSort, assignment, talkId));
                break;
            }
            thread.start();
        }
        public void reloadList()
        {
            restartLoader(false, getLoaderArgs());
        }
        
        /**
         * Takes the talk id from the bundle's "_id" and reloads only when it differs from the
         * current one.
         */
        public void restoreTalkId(Bundle bundle)
        {
            if (talkId != bundle.getLong("_id")) {
                talkId = bundle.getLong("_id");
                reloadList();
            }
        }
        
        /**
         * A plain speaker list: group -2 and itemType 0, applied through updateFilter.
         */
        public void setSpeakerArgs(String filter, int menuSort, String ids)
        {
            updateFilter(filter, menuSort, ids, -2L, 0);
        }

        /**
         * The old group id is tested before it is overwritten. The adapter is rebuilt only when
         * the id moves into or out of the special or invalid ranges, the sort changes, or the
         * filter text changes, since those decide the columns, layout and binders. The list
         * reloads every time.
         */
        public void updateFilter(String filter, int menuSort, String ids, long groupId, int itemType) {
            boolean changed = isSpecialId(this.groupId) != isSpecialId(groupId);
            changed |= isInvalidId(this.groupId) != isInvalidId(groupId);
            changed |= this.menuSort != menuSort;
            this.groupId = groupId;
            this.menuSort = menuSort;
            secondFilter = ids;
            if (!this.filter.equals(filter)) {
                this.filter = filter;
                changed = true;
            }
            this.itemType = itemType;
            if (changed) {
                refreshAdapter();
            }
            reloadList();
        }

        /**
         * Clears pending photo loads before the old adapter is dropped. The new adapter starts
         * with no cursor until the next load delivers one.
         */
        public void refreshAdapter()
        {
            speakerHelper.clear();
            setAdapter(listAdapter = buildAdapter());        }
        @Override
        public void onActivityCreated(Bundle bundle)
        {
            super.onActivityCreated(bundle);        }
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
        {
            // Every load gets a new loader holding a snapshot of the bundle, so later field
            // changes need another load before they show.
            return new SpeakerCursorLoader(context, bundle);        }
        @Override
        public void onCreate(Bundle bundle) {
            // Creates the photo loader that buildAdapter passes to every binder. A talk list
            // outside assignment mode gets its own empty-list text.
            super.onCreate(bundle);
            menuEnabled = true;
            speakerHelper = new ContactPhotoLoader(context);
            if (!assignment && talkId != 0L)
                emptyTextId = 2131755085;
        }
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            speakerHelper.clear();        }
        @Override
        public void loadArguments(Bundle bundle)
        {
            // Reads back what putArguments writes, under the same keys. The filter, second filter
            // and group id are not read here.
            menuSort = bundle.getInt(idMenuSortKey);
            itemType = bundle.getInt(itemKey);
            talkId = bundle.getLong("idTalk");
            assignment = bundle.getBoolean("Assignment");
            selectOption = SpeakerListFragment.toSelectOption(bundle.getInt("SelectOption"));
            studentId = bundle.getLong("idStudent");
            studentName = bundle.getString("StudentName");
            studentInfo = new DateUtils.CivilDate(bundle);
            
        }
        @Override
        public void initList()
        {
            // Only a symposium list with a student name adds a header. Because headerView stays
            // set after the first inflate, repeated initList calls never add a second header.
            switch (selectOption)
            {
            case symposium:
                if (!StringUtils.isEmpty(studentName) && headerView == null)
                {
                    LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService("layout_inflater");
                    View view = layoutinflater.inflate(2131492934, null);
                    headerView = (TextView)view.findViewById(2131296841);
                    addHeaderView(view);
                    if (studentInfo == null || studentInfo.isEmpty())
                        headerView.setText(studentName);
                    else
                        headerView.setText(StringUtils.join(studentName, studentInfo.formatDate(context)));
                }
                break;
            default:
                break;
            }
            // The adapter is set before the loader is started, so the first cursor already has an
            // adapter to bind to.
            setAdapter(listAdapter = buildAdapter());
            initLoader(getLoaderArgs());
        }
        
        @Override
        public void putArguments(Bundle bundle)
        {
            bundle.putInt(idMenuSortKey, menuSort);
            bundle.putInt(itemKey, itemType);
            bundle.putLong("idTalk", talkId);
            bundle.putBoolean("Assignment", assignment);
            // Stored by ordinal and read back by toSelectOption, so ordinals 1, 2 and 3 must stay
            // speaker, symposium and visiting.
            bundle.putInt("SelectOption", selectOption.ordinal());
            bundle.putLong("idStudent", studentId);
            bundle.putString("StudentName", studentName);
            // A null studentInfo writes no date keys; on reading, CivilDate is then built from a
            // bundle that lacks them.
            if (studentInfo != null)
                studentInfo.putIntoBundle(bundle);
        }

        /**
         * Package-private because SpeakerListTask reads it through its fragment reference at the
         * moment it runs.
         */
        int menuSort;
        private boolean contactMode;
        private boolean talkMode;
        private boolean assignment;
        /**
         * Either given directly or recovered from a talk-carrying group id when the adapter and
         * loader are built.
         */
        private long talkId;
        private SpeakerListActivity.SpeakerType selectOption;
        private long studentId;
        private String studentName;
        /**
         * Reference date for the visiting list's congregation-change colours and the symposium
         * header; setPerson replaces an empty one with today.
         */
        private DateUtils.CivilDate studentInfo;
        /**
         * Loads contact photos into the IdContact views; it is cleared on every adapter rebuild
         * and on destroy.
         */
        private ContactPhotoLoader speakerHelper;
        private BaseListAdapter listAdapter;
        private int itemType;
        /**
         * Set once the symposium header is added, which stops initList from adding it twice.
         */
        private TextView headerView;
        /**
         * Bundle keys shared by putArguments, loadArguments and SpeakerCursorLoader.
         */
        private static String itemKey = "Item";
        private static String idMenuSortKey = "IdMenuSort";
    }
