/*
 * Lists one student's assignments, filtered by group and a search query and optionally in
 * assistant mode, and exports the same rows as a spreadsheet. The filter state lives in the
 * fragment, and each setter that changes a value restarts the list loader. onCreateLoader hands
 * the loader args to ScheduleCursorLoader, which queries ScheduleDatabase in the background.
 * buildAdapter binds cursor columns to the item layout through a ViewBinder that hides or
 * reformats cells depending on whether AssignmentAssistant is null. bindCommonView covers the
 * shared Time, Hall and WeekType cells. startReport runs createReportTask on a new thread, which
 * reruns the query with the current filter and writes the columns that assistantMode selects.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.db.BaseListAdapter;
import com.service.common.DateUtils;
import lists.CheckableListFragment;
import app.export.FileExportUtils;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;
import xlsx.StyleSheet.Sheet;
import xlsx.StyleSheet.Sheet.Cell;
import xlsx.StyleSheet.Sheet.Row;
import util.ErrorReporter;
import util.StringUtils;

public class ScheduleFragment2 extends CheckableListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Takes its whole filter from the bundle keys "idStudent", "idGroup", KEY_QUERY and
	 * "AssignmentAssistant".
	 */
	public static final class ScheduleCursorLoader extends AsyncTaskLoader<Cursor>
	{
		/**
		 * Copied once from the bundle in the constructor, so a changed filter needs a new load,
		 * which restartLoader requests.
		 */
		private Context context;
		private long studentId, groupId;
		private String query;
		private boolean assistantMode;

		public ScheduleCursorLoader(Context c, Bundle queryBundle)
		{
			super(c);
			context = c;
			studentId = queryBundle.getLong("idStudent");
			groupId = queryBundle.getLong("idGroup");
			query = queryBundle.getString(KEY_QUERY);
			assistantMode = queryBundle.getBoolean("AssignmentAssistant");
		}

		@Override public Cursor loadInBackground()
		{
			ScheduleDatabase db = new ScheduleDatabase(context, true);

			Cursor cursor = null;
			try {
				db.open();
				cursor = db.getAssignmentsForStudent(
							studentId, groupId, query, assistantMode);

				// Runs the query here, while still on the loader thread
				if (cursor != null)
					cursor.getCount();


			} finally {
				// The database is closed even when the query throws, in which case the exception
				// leaves loadInBackground and nothing is returned.
				db.close();
			}

			return cursor;
		}
	}

	private BaseListAdapter buildAdapter()
	{

		// cols and ids are parallel arrays: entry k of cols binds to view k of ids, e.g. "Time" to
		// text_prayer, so reordering one without the other mismatches every later cell.
		String[] cols = new String[]{
					"Year",
					"Hall",
					"WeekType",
					"Assignment",
					"Time",
					"StudyPointTxt",
					"StudentName",
					"AssistantName",
					"AssignmentAssistant",
					"Notes",
					"AssignmentNotes",
				};

		int[] ids = new int[]{
					R.id.text_week_caption,
					R.id.text_moderator,
					R.id.text_weekend,
					R.id.text_assignment_1,
					R.id.text_prayer,
					R.id.text_assignment_2,
					R.id.text_assignment_3,
					R.id.text_moderator_small,
					R.id.text_assignment_2_assistant,
					R.id.text_notes,
					R.id.text_assignment_3_notes,
				};

		// Starts with no cursor; the loader's result is supplied later.
		BaseListAdapter adapter = new BaseListAdapter(context,
				R.layout.item_show_assignment, null, cols, ids, 0);

		adapter.setViewBinder(new BaseListAdapter.ViewBinder() {
				@Override public boolean setViewValue(View v, Cursor c, int i)
				{
					// A non-null AssignmentAssistant marks a row where the student assisted: the
					// Assignment cell is hidden and the AssignmentAssistant cell shows the
					// formatted assignment instead.
					if (i == c.getColumnIndex("Assignment")) {

						if (!c.isNull(c.getColumnIndexOrThrow("AssignmentAssistant"))) {
							((TextView) v).setText("");
							v.setVisibility(View.GONE);
						} else {
							((TextView) v).setText(
								AssignmentRows.formatAssignmentCell(context, c, i));
							v.setVisibility(View.VISIBLE);
						}

						return true;
					}
					else
					if (i == c.getColumnIndex("AssignmentAssistant")) {
						if (!c.isNull(i))
							((TextView) v).setText(
								AssignmentRows.formatAssignmentCell(context, c, i));
						else
							((TextView) v).setText("");

						return true;
					}
					else
					if (i == c.getColumnIndex("Year")) {
						((TextView) v).setText(new DateUtils.CivilDate(c).formatDate(context));
						return true;
					}
					else
					if (i == c.getColumnIndex("AssistantName")) {
						// Assistant rows show the fixed assistant label; other rows hide an empty
						// name or prefix it with an arrow.
						if (!c.isNull(c.getColumnIndexOrThrow("AssignmentAssistant"))) {
							v.setVisibility(View.VISIBLE);
							((TextView) v).setText(
								context.getString(R.string.title_icon_assignment_assistant));
						} else {
							if (StringUtils.isEmpty(c.getString(i)))
								v.setVisibility(View.GONE);
							else {
								v.setVisibility(View.VISIBLE);
								((TextView) v).setText("\u2794 " + c.getString(i));
							}
						}
						return true;
					}
					else
					if (i == c.getColumnIndex("StudentName")) {
						if (StringUtils.isEmpty(c.getString(i)))
							v.setVisibility(View.GONE);
						else {
							v.setVisibility(View.VISIBLE);
							((TextView) v).setText("\u25c0 " + c.getString(i));
						}
						return true;
					}
					else
					if (i == c.getColumnIndex("Notes")
							|| i == c.getColumnIndex("AssignmentNotes")) {
						// Only the visibility is set; the adapter still binds the text
						v.setVisibility(StringUtils.isEmpty(c.getString(i)) ?
							View.GONE : View.VISIBLE);
						return false;
					}
					else
					if (i == c.getColumnIndex("StudyPointTxt")) {
						// Hidden in assistant rows; otherwise shows the text, or falls back to the
						// numeric StudyPoint, e.g. text null and StudyPoint 7 gives the
						// study-point label, a space and "7"; hidden when both are null.
						if (!c.isNull(c.getColumnIndexOrThrow("AssignmentAssistant")))
							v.setVisibility(View.GONE);
						else if (!c.isNull(i)) {
							((TextView) v).setText(c.getString(i));
							v.setVisibility(View.VISIBLE);
						}

						else {
							int sp = c.getColumnIndexOrThrow("StudyPoint");
							if (!c.isNull(sp)) {
								((TextView) v).setText(
									context.getString(R.string.title_icon_study_point_1)
									+ " " + String.valueOf(c.getInt(sp)));
								v.setVisibility(View.VISIBLE);
							} else
								v.setVisibility(View.GONE);
						}

						return true;
					}
					else
						return bindCommonView(context, v, c, i, "AssignmentAssistant");
				}
			});

		return adapter;
	}

	private long studentId;
	private boolean assistantMode;

	/**
	 * The Runnable reads studentId, groupId, query and assistantMode when it runs, not when it is
	 * created, so later setter calls change what it exports.
	 */
	private Runnable createReportTask(
		final FileExportUtils.ExportMode mode,
		final Activity activity,
		final String exportPath)
	{
		return new Runnable()
			{
				@Override public void run()
				{
					final Context context = activity;
					ScheduleDatabase db = new ScheduleDatabase(context, true);
					Cursor cursor = null;
					try {
						db.open();
						cursor = db.getAssignmentsForStudent(
							studentId, groupId, query, assistantMode);

						String filename;
						// groupId picks one of three string resources for the file name: one for
						// 1, one for 2, and one for any other value.
						switch ((int) groupId) {
						case 1:
							filename = activity.getString(2131755437);
							break;
						case 2:
							filename = activity.getString(2131755438);
							break;
						default:
							filename = activity.getString(2131755435);
						}

						BorderSide sideCallbacks = new BorderSide() {

							StyleSheet.CellXf boldFormat, redFormat;

							@Override public void writeTotalHeader(Sheet sheet,
									Cursor cursor, int index, Cell cell, Row r)
							{
								// The formats are built only when the Hall column is visited, and
								// writeCell applies them. Until that happens they are null.
								if (index == cursor.getColumnIndex("Hall")) {
									redFormat = sheet.newCellFormat();
									redFormat.font = sheet.workbook.createFont();
									redFormat.font.color =
										new StyleSheet.Color("C0392B");

									boldFormat = sheet.newCellFormat();
									boldFormat.font = sheet.workbook.createFont();
									boldFormat.font.bold = true;
								}
							}

							@Override public boolean writeCell(Sheet sheet,
									Cursor cursor, int index, int row, Row r)
							{
								// Returning true means the cell was written here; false leaves the
								// cell to the default writer.
								if (index == cursor.getColumnIndex("Assignment")) {
									r.setString(row,
										AssignmentRows.formatAssignmentCellForExport(
											context, cursor, index));
									return true;
								}
								else
								if (index == cursor.getColumnIndex("Hall")) {
									// Weekend weeks (WeekType 1) show the weekend label in red in
									// place of the hall name.
									if (cursor.getInt(cursor.getColumnIndexOrThrow("WeekType")) == 1) {
										r.setString(row,
											context.getString(R.string.title_weekend))
											.setStyle(redFormat);
									} else
										r.setString(row, AssignmentRows.getHallName(
												context, cursor.getInt(index)));

									return true;
								}
								else
								if (index == cursor.getColumnIndex("StudyPointTxt")) {
									// Assistant rows get the bold assistant label; a null text
									// with a non-zero StudyPoint writes that integer; any other
									// case falls through to false, e.g. null text with StudyPoint
									// 0.
									if (!cursor.isNull(cursor.getColumnIndexOrThrow("AssignmentAssistant"))) {
										r.setString(row,
											context.getString(R.string.title_icon_assignment_assistant))
											.setStyle(boldFormat);
										return true;
									} else if (cursor.isNull(index)) {
										int sp = cursor.getColumnIndexOrThrow("StudyPoint");
										if (cursor.getInt(sp) != 0) {
											r.setInteger(row, cursor.getInt(sp));
											return true;
										}
									}
								}
								else
								if (index == cursor.getColumnIndex("StudentName")) {
									r.setString(row, cursor.getString(index))
										.setStyle(boldFormat);
									return true;
								}

								return false;
							}

							@Override public void writeTotal(Sheet sheet,
									Cursor cursor, int index, int row, Row r)
							{
							}
						};

						// Sheet columns appear in addColumn order; assistant mode widens the
						// study-point column from 0.7 to 1.4 and adds a StudentName column.
						Border border = new Border(activity, cursor);
						border.addColumn("Year",
							activity.getString(R.string.title_date), 1.5f);
						border.addColumn("Assignment",
							activity.getString(R.string.title_assignment), 3);

						if (assistantMode) {
							border.addColumn("StudyPointTxt",
								activity.getString(R.string.title_icon_study_point_1), 1.4f);
							border.addColumn("AssistantName",
								activity.getString(R.string.title_icon_assignment_assistant), 2.5f);
							border.addColumn("StudentName",
								activity.getString(R.string.title_icon_student_name), 2.5f);
						} else {
							border.addColumn("StudyPointTxt",
								activity.getString(R.string.title_icon_study_point_1), 0.7f);
							border.addColumn("AssistantName",
								activity.getString(R.string.title_icon_assignment_assistant), 2.5f);
						}

						border.addColumn("Hall",
							activity.getString(R.string.title_hall), 2.5f);
						border.addColumn("Notes",
							activity.getString(R.string.title_notes), 3);

						FileExportUtils.shareSheetForMode(
							mode, cursor, border, context.getString(R.string.file_suggestions),
							sideCallbacks, activity, filename, exportPath,
							ActionUtils.rankKey1000(studentId, (int) groupId),
							2131230917,
							null, ActionUtils.getPublishersLabel(activity));

					} catch (Exception e) {
						// Any failure while querying or exporting is reported instead of thrown,
						// and the finally block still closes the cursor and the database.
						ErrorReporter.report(e, activity);
					} finally {
						FileExportUtils.closeCursor(cursor);
						db.close();
					}
				}
			};
	}

	/**
	 * Returns true when it bound the column. Time shows only when it is non-zero and either no
	 * hide column is given or that column is null. For example, Time 5 with AssignmentAssistant
	 * null is formatted through value_prayer with "5".
	 */
	public static boolean bindCommonView(
		Context context, View v, Cursor c, int i, String columnHideIfNotNull)
	{
		if (i == c.getColumnIndex("Time")) {
			if (c.getInt(i) != 0 &&
					(columnHideIfNotNull == null
							|| c.isNull(c.getColumnIndexOrThrow(columnHideIfNotNull)))) {
				((TextView) v).setText(
					context.getString(R.string.value_prayer,
							String.valueOf(c.getInt(i))));
				v.setVisibility(View.VISIBLE);
			} else
				v.setVisibility(View.GONE);

			return true;
		}
		else
		if (i == c.getColumnIndex("Hall")) {
			// Weekend weeks leave the hall blank.
			if (c.getInt(c.getColumnIndexOrThrow("WeekType")) == 1)
				((TextView) v).setText("");
			else
				((TextView) v).setText(AssignmentRows.formatHallName(
						context, c, i));

			return true;
		}
		else
		if (i == c.getColumnIndex("WeekType")) {
			// INVISIBLE rather than GONE keeps the marker's layout space on non-weekend rows.
			v.setVisibility(c.getInt(i) == 1 ?
					View.VISIBLE : View.INVISIBLE);
			return true;
		}

		return false;
	}

	public void startReport(FileExportUtils.ExportMode mode, String path)
	{
		// getActivity is read once on the calling thread, and the task uses that activity
		// throughout on its own thread.
		new Thread(
			createReportTask(mode, getActivity(), path))
			.start();
	}

	public void restartLoader()
	{
		restartListLoader(false, getLoaderArgs());
	}

	@Override public void restoreState(Bundle savedInstanceState)
	{
		// Only studentId and assistantMode are round-tripped through saveState, under the same
		// keys the loader reads.
		studentId = savedInstanceState.getLong("idStudent");
		assistantMode = savedInstanceState.getBoolean("AssignmentAssistant");
	}

	public void setGroupId(long id)
	{
		// Each setter restarts only on a real change, so repeating the current value does not
		// reload.
		if (groupId != id) {
			groupId = id;
			restartLoader();
		}
	}

	public void setStudentIdFromBundle(Bundle args)
	{
		// The student id comes from "_id" here, not from "idStudent".
		if (studentId != args.getLong("_id")) {
			studentId = args.getLong("_id");
			restartLoader();
		}
	}

	public void setAssistantMode(Boolean assistantMode)
	{
		// The Boolean parameter is unboxed for the comparison, so passing null throws
		// NullPointerException.
		if (this.assistantMode != assistantMode) {
			this.assistantMode = assistantMode;
			restartLoader();
		}
	}

	public void setFilter(String query, long groupId)
	{
		if (!StringUtils.isEqual(this.query, query) || this.groupId != groupId) {
			this.groupId = groupId;
			this.query = query;
			restartLoader();
		}
	}

	/**
	 * Unlike the setters, this does not restart the loader, so the values take effect at the next
	 * load.
	 */
	public void setQuery(long studentId, long groupId, String query,
			boolean assistantMode)
	{
		this.studentId = studentId;
		this.groupId = groupId;
		this.query = query;
		this.assistantMode = assistantMode;
	}

	@Override public void loadContent()
	{
		// The adapter is set before the loader starts.
		setCursorAdapter(buildAdapter());
		initListLoader(getLoaderArgs());
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new ScheduleCursorLoader(context, args);
	}

	@Override public void saveState(Bundle outState)
	{
		outState.putLong("idStudent", studentId);
		outState.putBoolean("AssignmentAssistant", assistantMode);
	}

}
