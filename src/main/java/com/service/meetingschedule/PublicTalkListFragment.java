/*
 * Lists public talks through a CursorLoader, and builds export or re-import spreadsheets of the
 * same data on worker threads. The fragment holds the filter text, filter column, filter id, sort
 * index, student id and mode flags. The setters change these and then call refreshList or
 * rebuildAdapter. onSaveInstanceState and restoreState carry four of these fields across
 * recreation. TalkCursorLoader reads the same keys from a Bundle and picks one of three queries,
 * and createListAdapter picks one of three adapter shapes from the same sort index, student id and
 * mode.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import app.export.FileExportUtils;
import util.ErrorReporter;
import util.StringUtils;
import lists.CheckableListFragment;
import lists.LayoutChooser;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;

public class PublicTalkListFragment extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Holds the adapter most recently built by rebuildAdapter or onActivityCreated; it is always
	 * the same object passed to setListAdapter.
	 */
	private BaseListAdapter mAdapter;

	/**
	 * Bundle key for the sort index, shared by onSaveInstanceState, restoreState and the
	 * TalkCursorLoader constructor, so all three must use the same key.
	 */
	private static String sortKey = "IdMenuSort";
	/**
	 * Zero means the list is not tied to one speaker; a nonzero id switches the loader to speaker
	 * talks or to that speaker's assignments.
	 */
	private long studentId;

	/**
	 * Set only by setAssignmentArgs and cleared by initArgs; when true, rows show date,
	 * congregation and confirmation instead of subject and notes.
	 */
	private boolean assignmentMode;
	/**
	 * Passed to queryStudentRows by both the loader and the export task; it stays true unless
	 * setAvailabilityArgs or restoreState change it.
	 */
	private boolean showAvailability = true;
	private boolean availabilityFlag;
	private int sortIndex;

	/**
	 * Fills a sheet with Number, Title, Subject, Disabled and Notes columns for later re-import.
	 * Any Error or Exception is reported and turns the result to false, and createImportTask sends
	 * the workbook only on true.
	 */
	public static boolean prepareImportTalks(StyleSheet wb, Activity activity, String familyName, long idAssignment, int seq) {
		boolean success = true;
		ScheduleDatabase db = new ScheduleDatabase(activity, true);
		Cursor cursor = null;
		try {
			// -2 is the id setFilterArgs stores and means no group filter, so the query gets a
			// null GroupItem; every other id is wrapped.
			CommonHelper.GroupItem gi = idAssignment == -2L ? null : new CommonHelper.GroupItem(idAssignment);
			db.open();
			cursor = db.queryStudentRowsByRef(familyName, "", gi, seq, true);
			StyleSheet.Sheet ws = wb.addSheet("IMPORT_PUBLIC_TALKS_MS");
			Border border = new Border(activity, cursor);
			// For a Disabled value of 0, writeCell reports the cell as handled without writing
			// anything to the row. Every other cell returns false and is left to
			// fillSheetFromCursor.
			BorderSide styler = new BorderSide() {

				@Override
				public void writeTotalHeader(StyleSheet.Sheet ws, Cursor cursor, int col, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {
					// do nothing
				}

				@Override
				public boolean writeCell(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
					if (col == cursor.getColumnIndex("Disabled") && cursor.getInt(col) == 0) {
						return true;
					}
					return false;
				}

				@Override
				public void writeTotal(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
					// do nothing
				}

			};

			border.forImport = true;
			border.addColumn("Number", R.string.theocraticNbrColumnTitle, (float) 1.1);
			border.addColumn("Title", R.string.lesson, (float) 6.5);
			border.addColumn("Subject", R.string.subject, (float) 3.9);
			border.addColumn("Disabled", R.string.disabledTitle, (float) 1.2);
			border.addColumn("Notes", R.string.myNotes, (float) 5.0);
			--ws.lastRow;
			FileExportUtils.fillSheetFromCursor(activity, ws, cursor, border, styler);
		} catch (Error re) {
			ErrorReporter.reportError(re, activity);
			success = false;
		} catch (Exception ex) {
			ErrorReporter.reportException(ex, activity);
			success = false;
		} finally {
			// The cursor and helper are closed whether or not the sheet was filled.
			FileExportUtils.closeCursor(cursor);
			db.closeHelper();
		}
		return success;
	}

	/**
	 * Shared cell binder for the grouped and default list layouts. A true result means the view
	 * was fully set here. False lets SimpleCursorAdapter apply its default text, which is why
	 * Notes returns false after only changing visibility.
	 */
	private static boolean bindPublicTalkCell(Context context, View view, Cursor cursor, int columnIndex) {
		if (columnIndex == cursor.getColumnIndex("StudentName")) {
			// An empty speaker name hides the whole line instead of showing a lone date.
			if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
				view.setVisibility(View.GONE);
			} else {
				StringBuilder builder = new StringBuilder();
				builder.append(cursor.getString(columnIndex));
				// The date comes from the "Last" column; a name with a date renders as "Name •
				// date", while a name with no date renders as the name alone.
				DateUtils.CivilDate civilDate = new DateUtils.CivilDate(cursor, "Last");
				if (!civilDate.isEmpty()) {
					builder.append(" ").append("\u2022").append(" ").append(civilDate.formatDate(context));
				}
				view.setVisibility(View.VISIBLE);
				TextView textView = (TextView) view;
				textView.setText(builder.toString());
				// A date of today or later gets one colour and an earlier date gets the other,
				// matching the rule in the assignment-mode Year binder.
				if (civilDate.isAfterOrEqual(DateUtils.today())) {
					textView.setTextColor(CommonHelper.getColorCompat(context, R.color.meetingTimeOuterText));
				} else {
					textView.setTextColor(CommonHelper.getColorCompat(context, R.color.partTimingNoWarning));
				}
			}
			return true;
		} else if (columnIndex == cursor.getColumnIndex("Notes")) {
			// Only visibility is decided here; falling through to return false lets the default
			// binder fill in the notes text.
			view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
		} else if (columnIndex == cursor.getColumnIndex("Disabled")) {
			// 0 hides the marker; any other value shows the disabled label wrapped in parentheses.
			if (cursor.getInt(columnIndex) == 0) {
				view.setVisibility(View.GONE);
			} else {
				((TextView) view).setText("(".concat(context.getString(R.string.disabled)).concat(")"));
				view.setVisibility(View.VISIBLE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads the fragment's current fields, so those fields must be set before the call. Passing
	 * this lets LayoutChooser pick the layout for this fragment, and the adapter starts with no
	 * cursor.
	 */
	private BaseListAdapter buildAdapter() {
		return createListAdapter(context, this, filterColumn, sortIndex, assignmentMode, studentId, null);
	}

	public static BaseListAdapter newAdapter(Context context) {
		return newAdapterWithCursor(context, null);
	}

	/**
	 * Uses sort index 5, student id 0, no assignment mode and the Number filter column. Unless
	 * isGroupedView accepts (5, 0), this path always yields a SectionedCursorAdapter.
	 */
	public static BaseListAdapter newAdapterWithCursor(Context context, Cursor cursor) {
		return createListAdapter(context, null, "Number", 5, false, 0, cursor);
	}

	/**
	 * The grouped check comes first, so a grouped view wins even in assignment mode. In the two
	 * other branches, sort index 5 selects the sectioned adapter and any other value selects the
	 * plain one.
	 */
	private static BaseListAdapter createListAdapter(final Context context, CheckableListFragment fragment, String filterColumn, int sortIndex, boolean assignmentMode, long studentId, Cursor cursor) {
		BaseListAdapter adapter;
		if (PublicTalkListActivity.isGroupedView(sortIndex, studentId)) {
			// Unlike the ungrouped branch, Subject is bound to listSubjectLabel here, and no
			// Subject visibility rule is applied.
			String[] from = new String[]{"Number", "Title", "Subject", "StudentName", "Disabled", "Notes"};
			int templateLayout = LayoutChooser.getItemLayout(context, fragment, R.layout.publictalk_line_expanded, R.layout.publictalk_line_expanded_wide, R.layout.publictalk_line_expanded_narrow);
			adapter = new GroupedCursorAdapter(context, templateLayout, R.layout.account_item_header, cursor, from, new int[]{R.id.listPublicTalkNbr, R.id.listTalkTitle, R.id.listSubjectLabel, R.id.listStudentName, R.id.listDisabled, R.id.listPublicTalkNotes});
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					return bindPublicTalkCell(context, view, cursor, columnIndex);
				}
			});
		} else if (assignmentMode) {
			final String[] from = {"Number", "Title", "Year", "Confirmed"};
			final int[] mapTo = new int[]{R.id.listPublicTalkNbr, R.id.listTalkTitle, R.id.listAssignmentInfo, R.id.listAssignmentConfirmed};
			if (sortIndex == 5) {
				adapter = new SectionedCursorAdapter(context, R.layout.publictalk_line_condensed, cursor, from, mapTo, 0, filterColumn);
			} else {
				adapter = new CursorListAdapter(context, R.layout.publictalk_line_condensed, cursor, from, mapTo, 0, filterColumn);
			}
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// Shows the assignment date, followed by " ➔ " and the congregation name when
					// idCongregation is nonzero; a zero id leaves the date alone.
					if (columnIndex == cursor.getColumnIndex("Year")) {
						DateUtils.CivilDate civilDate = new DateUtils.CivilDate(cursor);
						StringBuilder builder = new StringBuilder(civilDate.formatDate(context));
						if (cursor.getLong(cursor.getColumnIndex("idCongregation")) != 0) {
							builder.append(" ").append("\u2794").append(" ").append(cursor.getString(cursor.getColumnIndex("Congregation")));
						}
						TextView textView = (TextView) view;
						textView.setText(builder.toString());
						if (civilDate.isAfterOrEqual(DateUtils.today())) {
							textView.setTextColor(CommonHelper.getColorCompat(context, R.color.meetingTimeOuterText));
						} else {
							textView.setTextColor(CommonHelper.getColorCompat(context, R.color.partTimingNoWarning));
						}
						return true;
					} else if (columnIndex == cursor.getColumnIndex("Confirmed")) {
						// A Confirmed value of exactly 1 hides the marker; any other value,
						// including 0, shows it.
						view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.GONE : View.VISIBLE);
						return true;
					} else if (columnIndex == cursor.getColumnIndex("Number")) {
						// A talk number of 0 shows "?" and an empty title shows the not-available
						// text. Other values return false so the default text binding applies.
						if (cursor.getInt(columnIndex) == 0) {
							((TextView) view).setText("?");
							return true;
						}
					} else if (columnIndex == cursor.getColumnIndex("Title")) {
						if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
							((TextView) view).setText(R.string.talkNotAvailable);
							return true;
						}
					}
					return false;
				}
			});
		} else {
			String[] from = new String[]{"Number", "Title", "Subject", "StudentName", "Disabled", "Notes"};
			int[] mapTo = new int[]{R.id.listPublicTalkNbr, R.id.listTalkTitle, R.id.listSubject, R.id.listStudentName, R.id.listDisabled, R.id.listPublicTalkNotes};
			int templateLayout = LayoutChooser.getItemLayout(context, fragment, R.layout.publictalk_line_expanded, R.layout.publictalk_line_expanded_wide, R.layout.publictalk_line_expanded_narrow);
			if (sortIndex == 5) {
				adapter = new SectionedCursorAdapter(context, templateLayout, cursor, from, mapTo, 0, filterColumn);
			} else {
				adapter = new CursorListAdapter(context, templateLayout, cursor, from, mapTo, 0, filterColumn);
			}
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// Subject is outside bindPublicTalkCell, so its visibility is decided here,
					// and false still lets the default binder set its text.
					if (columnIndex == cursor.getColumnIndex("Subject")) {
						view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
						return false;
					}
					return bindPublicTalkCell(context, view, cursor, columnIndex);
				}
			});
		}
		return adapter;
	}

	/**
	 * Runs on the thread started by startImport. If the export folder lacks write permission for
	 * the mode's request code, nothing further happens. Errors are reported rather than thrown, so
	 * they never escape run().
	 */
	private Runnable createImportTask(FileExportUtils.ExportMode exportMode, Activity activity, String title, String name, long idAssignment, int seq) {
		return new Runnable() {
			public void run() {
				try {
					FileExportUtils.ExportTarget etFinal = FileExportUtils.getExportXlsFolder(activity);
					if (etFinal.hasWritePermission(activity, FileExportUtils.getRequestCode(exportMode))) {
						ErrorReporter.showMessage(activity, activity.getString(R.string.msgPreparingImportFile));
						StyleSheet wb = new StyleSheet();
						// The workbook is sent only when every step of building the sheet
						// succeeded.
						if (prepareImportTalks(wb, activity, name, idAssignment, seq)) {
							ImportPreference.sendReadyToImport(exportMode, activity, wb, etFinal,
									ActionUtils.rankKey400(idAssignment), activity.getString(R.string.PublicTalks), title, idAssignment);
						}
					}
				} catch (Error re) {
					ErrorReporter.reportError(re, activity);
				} catch (Exception ex) {
					ErrorReporter.reportException(ex, activity);
				}
			}
		};
	}

	/**
	 * The query is chosen in this order: a non-empty title selects getPublicTalksByIds; otherwise
	 * student id 0 selects queryStudentRows, assignment mode selects assignments, and anything
	 * else selects the speaker's talks. The query's sort order reads the fragment field when the
	 * task runs, while the captured sortIndex decides the columns.
	 */
	private Runnable createLoadTask(final FileExportUtils.ExportMode exportMode, final Activity activity, final String statusMessage, final String title,
																	final String familyName, final long idAssignment, final int sortIndex, final boolean assignmentMode,
																	final long studentId, final boolean showAvailability) {
		return new Runnable() {
			public void run() {
				Cursor cursor = null;
				ScheduleDatabase db = new ScheduleDatabase(activity, true);
				try {
					db.open();
					if (!StringUtils.isEmpty(title)) {
						cursor = db.getPublicTalksByIds(familyName, title, PublicTalkListFragment.this.sortIndex);
					} else {
						if (studentId == 0) {
							cursor = db.queryStudentRows(familyName, "", idAssignment, PublicTalkListFragment.this.sortIndex, showAvailability);
						} else if (assignmentMode) {
							cursor = db.getPublicTalkAssignmentsForPublisher(familyName, studentId, idAssignment);
						} else {
							cursor = db.getSpeakerTalks(familyName, studentId);
						}
					}
					// The assignment styler creates its bold style only when writeTotalHeader sees
					// the Number column, so writeCell relies on that header call happening first.
					// A Congregation cell with idCongregation 0 is written as the
					// local-congregation label.
					BorderSide styler = assignmentMode ? new BorderSide() {

						StyleSheet.CellXf cellStyle;

						@Override
						public void writeTotalHeader(StyleSheet.Sheet ws, Cursor cursor, int col, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {
							if (col == cursor.getColumnIndex("Number")) {
								cellStyle = ws.newCellFormat();
								cellStyle.font = ws.workbook.createFont();
								cellStyle.font.bold = true;
							}
						}

						@Override
						public boolean writeCell(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
							if (col == cursor.getColumnIndex("Congregation") && cursor.getLong(cursor.getColumnIndex("idCongregation")) == 0) {
								r.setString(outColumn, activity.getString(R.string.meLocal)).setStyle(cellStyle);
								return true;
							}
							return false;
						}

						@Override
						public void writeTotal(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
							// do nothing
						}

					} : new BorderSide() {
						// cellStyle uses the default font, and titleStyle wraps text; both are
						// created on the Number header call.
						StyleSheet.CellXf cellStyle;
						StyleSheet.CellXf titleStyle;

						@Override
						public void writeTotalHeader(StyleSheet.Sheet ws, Cursor cursor, int col, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row) {
							if (col == cursor.getColumnIndex("Number")) {
								cellStyle = ws.newCellFormat();
								cellStyle.font = ws.workbook.getDefaultFont();
								titleStyle = ws.newCellFormat();
								titleStyle.alignment = new StyleSheet.Alignment();
								titleStyle.alignment.wrapText = 1;
							}
						}

						@Override
						public boolean writeCell(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
							if (col == cursor.getColumnIndex("Number")) {
								// A row with a null Number writes its Subject text into the number
								// column instead.
								if (cursor.isNull(col)) {
									r.setString(outColumn, cursor.getString(cursor.getColumnIndex("Subject"))).setStyle(cellStyle);
									return true;
								}
							} else if (col == cursor.getColumnIndex("Title")) {
								String talk = cursor.getString(col);
								// For example, a non-empty title on a row with Disabled 1 gets "
								// (" plus the disabled label plus ")" appended; an empty title is
								// written as it is.
								if (!StringUtils.isEmpty(talk) && cursor.getInt(cursor.getColumnIndex("Disabled")) == 1) {
									talk = talk.concat(" (").concat(PublicTalkListFragment.this.context.getString(R.string.disabled)).concat(")");
								}
								r.setString(outColumn, talk).setStyle(titleStyle);
								return true;
							} else if (col == cursor.getColumnIndex("Notes")) {
								r.setString(outColumn, cursor.getString(col)).setStyle(titleStyle);
								return true;
							}
							return false;
						}

						@Override
						public void writeTotal(StyleSheet.Sheet ws, Cursor cursor, int col, int outColumn, StyleSheet.Sheet.Row r) {
							// do nothing
						}

					};
					Border border = new Border(activity, cursor);
					if (assignmentMode) {
						border.addColumn("Year", R.string.schedule, (float) 1.5);
						border.addColumn("Congregation", R.string.roleChairman, (float) 2.7);
					}
					border.addColumn("Number", R.string.theocraticNbrColumnTitle, (float) 1.1);
					border.addColumn("Title", R.string.lesson, (float) 6.5);
					// Subject becomes a column only outside assignment mode and outside grouped
					// views, and only when the list is unfiltered (-2) or a title was given.
					if (!assignmentMode && (idAssignment == -2L || title != null) && !PublicTalkListActivity.isGroupedView(sortIndex, studentId)) {
						border.addColumn("Subject", R.string.subject, (float) 3.9);
					}
					border.addColumn("Notes", R.string.myNotes, (float) 5.0);
					String subtitle = statusMessage;
					String description;
					if (assignmentMode) {
						description = activity.getString(R.string.publicTalkAssignments);
						// in assignment mode the filter id holds the assignment state
						switch ((int) idAssignment) {
							case 1:
								subtitle = StringUtils.joinWith(subtitle, activity.getString(R.string.refused));
								break;
							case 2:
								subtitle = StringUtils.joinWith(subtitle, activity.getString(R.string.waiting));
								break;
						}
					} else {
						description = activity.getString(R.string.PublicTalks);
					}
					FileExportUtils.shareSheetForMode(exportMode, cursor, border, null, styler, activity, description, subtitle,
							ActionUtils.computeWeightedKey(studentId, idAssignment, assignmentMode), R.drawable.ic_speaker, null, ActionUtils.getMeetingsLabel(activity));
				} catch (Error re) {
					ErrorReporter.reportError(re, activity);
				} catch (Exception ex) {
					ErrorReporter.reportException(ex, activity);
				} finally {
					FileExportUtils.closeCursor(cursor);
					db.closeHelper();
				}
			}
		};
	}

	/**
	 * Refreshes only when the query changes; searchQuery must be non-null, because equals is
	 * called on it.
	 */
	public void setSearchQuery(String query) {
		if (!this.searchQuery.equals(query)) {
			this.searchQuery = query;
			refreshList();
		}
	}

	/**
	 * The title becomes the sheet subtitle and familyName fills the task's title slot, so a
	 * non-empty familyName selects getPublicTalksByIds. The filter text is passed as the family
	 * name.
	 */
	public void startLoading(FileExportUtils.ExportMode exportMode, CharSequence title, String familyName) {
		new Thread(createLoadTask(exportMode, getActivity(), (String) title, familyName, this.filterText,
				this.filterId, this.sortIndex, this.assignmentMode, this.studentId, this.showAvailability)).start();
	}

	public void startImport(FileExportUtils.ExportMode exportMode, CharSequence title) {
		// The filter text, filter id and sort index become the import's name, group id and
		// sequence.
		new Thread(createImportTask(exportMode, getActivity(), (String) title, this.filterText, this.filterId, this.sortIndex)).start();
	}

	public void refreshList() {
		updateListView(false, getListAdapter());
	}

	/**
	 * Always refreshes, even when the value is unchanged.
	 */
	public void setFilterId(long value) {
		filterId = value;
		refreshList();
	}

	public void setStudentFromBundle(Bundle args) {
		// A Bundle without "_id" yields 0, which switches back to the unfiltered list.
		if (studentId != args.getLong("_id")) {
			studentId = args.getLong("_id");
			refreshList();
		}
	}

	public void setFilterArgs(String familyName, int seq, String filterKey) {
		// -2 is the no-group value that prepareImportTalks and the export column rule also check.
		updateFilter(familyName, seq, filterKey,	-2L);
	}

	/**
	 * The filter id and sort index are applied on every call. The filter column and the adapter
	 * change only when the filter text differs, because the column is tied to that text.
	 */
	public void updateFilter(String familyName, int seq, String filterKey, long convId) {
		filterId = convId;
		sortIndex = seq;
		if (!this.filterText.equals(familyName)) {
			this.filterText = familyName;
			this.filterColumn = filterKey;
			rebuildAdapter();
		}
		refreshList();
	}

	/**
	 * Needed whenever the sort index, student id or mode changes the adapter shape, since that
	 * shape is fixed when the adapter is built.
	 */
	public void rebuildAdapter() {
		setListAdapter(mAdapter = buildAdapter());
	}

	/**
	 * Resets assignment mode and leaves filterId and showAvailability untouched; intended to run
	 * before the adapter is built.
	 */
	public void initArgs(String familyName, int seq, String filterKey, long studentId) {
		this.assignmentMode = false;
		this.filterText = familyName;
		this.sortIndex = seq;
		this.filterColumn = filterKey;
		this.studentId = studentId;
	}
	
	@Override
	public Loader onCreateLoader(int loaderId, Bundle args) {
		// The args Bundle must carry every key that TalkCursorLoader reads, or those values
		// default to null, 0 or false.
		return new TalkCursorLoader(context, args);
	}

	public void setAssignmentArgs(String familyName, int seq, String filterKey, long id, long studentId) {
		// initArgs clears assignmentMode, so the flag must be set after that call.
		initArgs(familyName, seq, filterKey, studentId);
		this.assignmentMode = true;
		this.filterId = id;
	}

	/**
	 * Leaves studentId and assignmentMode as they were.
	 */
	public void setAvailabilityArgs(String familyName, int seq, String filterKey, long id, boolean exclusive, boolean availability) {
		this.filterText = familyName;
		this.sortIndex = seq;
		this.filterColumn = filterKey;
		this.filterId = id;
		this.availabilityFlag = exclusive;
		this.showAvailability = availability;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment's fields across configuration changes, alongside the Bundle path
		// below.
		setRetainInstance(true);
	}

	@Override
	public void restoreState(Bundle state) {
		sortIndex = state.getInt(sortKey);
		studentId = state.getLong("idStudent");
		assignmentMode = state.getBoolean("Assignment");
		showAvailability = state.getBoolean("availability");
	}

	@Override
	public void onActivityCreated() {
		// Builds from fields already set by the init methods or by restoreState.
		setListAdapter(mAdapter = buildAdapter());
		ensureListShown(getListAdapter());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(sortKey, sortIndex);
		outState.putLong("idStudent", studentId);
		outState.putBoolean("Assignment", assignmentMode);
		outState.putBoolean("availability", showAvailability);
	}

	/**
	 * Copies its arguments from the Bundle once. studentId and assignmentMode stay mutable because
	 * loadInBackground may override them from the filter id.
	 */
	static public final class TalkCursorLoader extends CursorLoader {

		private final Context context;
		private final String filterText;
		private final String filterColumn;
		private final long filterId;
		private final int sortIndex;
		private long studentId;
		private boolean assignmentMode;
		private boolean showAvailability;

		public TalkCursorLoader(Context context, Bundle bundle) {
			super(context);
			this.context = context;
			this.filterText = bundle.getString(ARG_FILTER_TEXT);
			this.filterColumn = bundle.getString(ARG_FILTER_COLUMN);
			this.filterId = bundle.getLong(ARG_FILTER_ID);
			this.sortIndex = bundle.getInt(sortKey);
			this.studentId = bundle.getLong("idStudent");
			this.assignmentMode = bundle.getBoolean("Assignment");
			this.showAvailability = bundle.getBoolean("availability");
		}

		@Override
		public Cursor loadInBackground() {
			ScheduleDatabase db = new ScheduleDatabase(context, true);
			try {
				Cursor cursor;
				db.open();
				// filter ids at or below the sentinel carry an encoded student id
				if (this.filterId <= ActionUtils.noneIdSentinel) {
					this.studentId = this.filterId / ActionUtils.noneIdSentinel;
					this.assignmentMode = false;
				}
				if (this.studentId == 0) {
					cursor = db.queryStudentRows(filterText, this.filterColumn, this.filterId, this.sortIndex, showAvailability);
				} else if (this.assignmentMode) {
					cursor = db.getPublicTalkAssignmentsForPublisher(filterText, this.studentId, this.filterId);
				} else {
					cursor = db.getSpeakerTalks(filterText, this.studentId);
				}
				// A null result from the database is passed on as-is without grouping.
				if (cursor == null) return null;
				if (PublicTalkListActivity.isGroupedView(this.sortIndex, this.studentId)) {
					// The grouped check uses the student id possibly decoded above, so an encoded
					// filter id can change whether results are grouped.
					return new CheckableListFragment.GroupedCursor(cursor);
				} else {
					// Calling getCount makes a lazily executed cursor run its query here on the
					// loader thread, not later on the UI thread.
					cursor.getCount();
				}
				return cursor;
			} finally {
				db.closeHelper();
			}
		}
	}
}
