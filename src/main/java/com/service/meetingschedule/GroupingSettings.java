/*
 * Shows a checkable list of people (students, brothers, publishers or assignment recipients) whose
 * sort order, row layout and database query all follow from one set of fields: listType, option,
 * sortMenuId, sortAscending, groupBy, familyId and assignmentArgs. The setXxxArgs and updateArgs
 * methods write those fields. buildSelectColumns turns the sort fields into order-by text, and
 * buildAdapter picks a row layout and a ViewBinder from the same fields. ScheduleCursorLoader
 * reads them back from a Bundle to pick a ScheduleDatabase query on a background thread, while
 * static bind helpers turn flag and frequency columns into row text, often small HTML. The export
 * paths each build an xlsx workbook on a new thread: exportToSheet writes an import sheet,
 * createGroupsExportRunnable lays publishers out in blocks per group, and ReportLoaderTask with
 * ColumnRenderer writes a shared report with header rows and column sums.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.ImportPreference;

import app.db.BaseDatabase;
import app.db.BaseListAdapter;
import app.db.ContactPhotoLoader;
import app.db.CursorListAdapter;
import app.db.GroupedCursorAdapter;
import app.export.FileExportUtils;
import lists.CheckableListFragment;
import lists.LayoutChooser;
import xlsx.Border;
import xlsx.BorderSide;
import xlsx.StyleSheet;
import xlsx.StyleSheet.Alignment;
import xlsx.StyleSheet.BorderPr;
import xlsx.StyleSheet.CellXf;
import xlsx.StyleSheet.Sheet;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * LoaderManager callbacks are implemented further down (onCreateLoader, onLoadFinished). The
 * fields context, listView, groupId, sortColumn, filterText, multipleChoice and the key constants
 * come from CheckableListFragment and are used here without being declared.
 */
public class GroupingSettings extends CheckableListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * These three keys are written by saveState, read by restoreState and read again by
	 * ScheduleCursorLoader's constructor, so a renamed key must change in all three places.
	 */
	public static String FilerParentKey = "FilerParent";
	public static String EditingModeKey = "EditingMode";
	public static String ListModeKey = "ListMode";
	/** Extras of the family picker: they become filerParent and editingMode. */
	public static String ExtraFilterEnabled = "FilterEnabled";
	public static String ExtraFilterValue = "FilterValue";
	/**
	 * The option value is saved under this key and the loader reads it back under the same key.
	 */
	private static String ItemKey = "Item";
	private BaseListAdapter listAdapter;
	private ContactPhotoLoader imageLoader;
	/**
	 * The chosen sort menu id and its direction. buildQueryArgs turns them into order-by text, and
	 * getSortColumn turns them into a single column name for the adapters.
	 */
	private int sortMenuId;
	private boolean sortAscending;
	/**
	 * Grouping takes effect only through isGroupDescShown, which also requires option to differ
	 * from -2000 and, in the visible form, editing mode to be off.
	 */
	boolean groupBy;
	private String familyName;
	/**
	 * filerParent forces the edit cell layout in buildAdapter and hides the family subtitle in
	 * updateTitle. Both flags go to the family member query.
	 */
	private boolean filerParent;
	private boolean editingMode;
	/**
	 * Picks the query, layout, binder and export columns. setArgs resets it to Students, so each
	 * per-type setter assigns it after calling setArgs.
	 */
	ListType listType;
	/**
	 * Passed to every query. The value -2000 switches buildAdapter to assignment-date layouts,
	 * enables the time-based sorts in buildSelectColumns and turns group headers off.
	 */
	int option;
	/**
	 * Optional bundle that carries the Option, AssignmentAssistant, ListIds, HourStart, idStudent,
	 * StudentName, Assignment and Hint keys plus a date. hasOption and isAssistantBundle treat
	 * null as false.
	 */
	Bundle assignmentArgs;
	/**
	 * A nonzero value makes the loader and the share report use the family member queries ahead of
	 * any list type, and makes updateTitle show the family filter subtitle unless filerParent is
	 * set.
	 */
	long familyId = 0L;
	/**
	 * Set by updateArgs when a change needs a different adapter and cleared only by reloadAdapter.
	 * It stays set when updateArgs runs before the loader is ready.
	 */
	boolean reloadRequired = false;
	private boolean refreshing;
	private boolean refreshingSet;
	
	/**
	 * saveState stores each constant's numeric value under ListModeKey, and restoreState and the
	 * loader map it back with fromValue.
	 */
	public enum ListType
	{
		Students(0),
		Publishers(1),
		Brothers(2),
		Assignments(3);
		
	    private final int value;
	    
	    ListType(int value) {
	        this.value = value;
	    }

	    /**
	     * Linear search over the four constants. An unknown value such as 7 falls back to Students
	     * instead of failing.
	     */
	    public static ListType fromValue(int value) {
	        for (ListType type : values()) {
	            if (type.getValue() == value) {
	                return type;
	            }
	        }
	        return Students;
	    }

	    public int getValue() {
	        return value;
	    }
	}

	// sort menu entries that show birth and baptism dates
	private static boolean isGroupedType(int idMenu)
	{
		// updateArgs compares this result for the old and the new menu to decide whether the
		// adapter must be rebuilt, because buildAdapter picks the dates layout from it.
		return idMenu == 13 || idMenu == 21;
	}
	
	/**
	 * Editing mode is treated as off here. buildAdapter, updateArgs and the loader all use this
	 * form.
	 */
	public static boolean isGroupDescShown(int option, boolean groupingEnabled)
	{
		return isGroupDescVisible(option, groupingEnabled, false);
	}

	public static boolean isGroupDescVisible(int option, boolean groupingEnabled, boolean editingMode)
	{
		// Headers appear only outside editing mode, with grouping on, and with an option other
		// than -2000. For example, option -2000 with grouping on gives false.
		return !editingMode && groupingEnabled && option != -2000;
	}

	/**
	 * Returns order-by text, not a column list. Most menus add their own terms and fall through to
	 * addNameOrderDefault, so names break ties. Menu 12 and unlisted menus return early with a
	 * name-only order. candidates is unboxed in menu 8, so callers must pass a non-null Boolean;
	 * buildQueryArgs passes isOptionSet().
	 */
	public static String buildSelectColumns(Context context, int idMenuSort, boolean ascending, int option, boolean groupBy, ListType listType, Boolean candidates)
	{
		BaseDatabase.OrderBuilder orderBuilder = new BaseDatabase.OrderBuilder("students", ascending);

		switch(idMenuSort)
		{
		// Menus 5 to 8 add time-based terms only when option is -2000. Otherwise they add nothing
		// and end with the default name order.
		case 5:
			if(option != -2000)
				break;
			// The assistant flag leads with a fixed direction that does not follow ascending, so
			// it splits the rows before any time term applies.
			orderBuilder.addTermWithOrder(null, "AssignmentAssistant", false);
			// The time terms take the inverse of ascending. The earlier of TimeNext and TimePrev
			// decides first, then each one alone breaks ties.
			orderBuilder.addTermWithOrder(null, "MIN(TimeNext, TimePrev)", !ascending);
			orderBuilder.addTermWithOrder(null, "TimeNext", !ascending);
			orderBuilder.addTermWithOrder(null, "TimePrev", !ascending);
			break;
		case 6:
			if(option == -2000)
			{
				orderBuilder.addTermWithOrder(null, "MIN(TimeNext, TimePrev)", !ascending);
				orderBuilder.addTermWithOrder(null, "TimeNext", !ascending);
				orderBuilder.addTermWithOrder(null, "TimePrev", !ascending);
			}
			break;
		case 7:
			if(option != -2000)
				break;
			// The last assignment time comes first, then the assignment number in the chosen
			// direction.
			orderBuilder.addTermWithOrder(null, "TimeLast", !ascending);
			orderBuilder.addTermWithOrder(null, "AssignmentNumber", ascending);
			break;
		case 8:
			if(option != -2000)
				break;
			// With the option set (candidates), the last time leads. Without it, the next and
			// previous row ids are the final tie-breakers before names.
			if(candidates)
				orderBuilder.addTermWithOrder(null, "TimeLast", !ascending);
			orderBuilder.addTermWithOrder(null, "MIN(TimeNext, TimePrev)", !ascending);
			orderBuilder.addTermWithOrder(null, "TimeNext", !ascending);
			orderBuilder.addTermWithOrder(null, "TimePrev", !ascending);
			orderBuilder.addTermWithOrder(null, "HourStartNext", ascending);
			orderBuilder.addTermWithOrder(null, "HourStartPrev", ascending);
			if(!candidates)
			{
				orderBuilder.addTermWithOrder(null, "_idNext", ascending);
				orderBuilder.addTermWithOrder(null, "_idPrev", ascending);
			}
			break;
		case 12:
			// Name-first order alone; returning here skips the default name terms appended at the
			// end.
			orderBuilder.addNameFirstOrder(false);
			return orderBuilder.toString();
		case 13:
			// The Birth prefix selects the birth date columns. Menu 21 does the same with the Bapt
			// prefix.
			orderBuilder.addDefault("Birth");
			break;
		case 21:
			orderBuilder.addDefault("Bapt");
			break;
		case 22:
			// Menu 22 orders by frequency. Students and option -2000 use the single Frequency
			// column; brothers and publishers use their own columns below.
			if(listType == ListType.Students)
			{
				orderBuilder.addRawOrder("Frequency");
				break;
			}
			if(option == -2000)
			{
				orderBuilder.addRawOrder("Frequency");
				break;
			}
			if(listType == ListType.Brothers)
			{
				// ProfileFlags is read from the context on each call, so the order follows the
				// current profile settings.
				ActionUtils.ProfileFlags profileFlags = new ActionUtils.ProfileFlags(context);
				// With headers shown, each frequency column becomes its own order term. Without
				// headers, the columns are summed into one expression below.
				if(isGroupDescShown(option, groupBy))
				{
					// In the Ptc-only profile, only the chairman frequency counts.
					if(profileFlags.profilePtc && !profileFlags.profileCbe && !profileFlags.profileLmmo)
					{
						orderBuilder.addRawOrder("ChairmanFrequency");
						break;
					}

					orderBuilder.addRawOrder("PrayersFrequency");
					if(profileFlags.profileLmmo)
					{
						orderBuilder.addRawOrder("ChairmanLAMMFrequency");
						orderBuilder.addRawOrder("TreasuresFrequency");
						orderBuilder.addRawOrder("GemsFrequency");
						orderBuilder.addRawOrder("DiscussionFrequency");
						orderBuilder.addRawOrder("CounselorFrequency");
						orderBuilder.addRawOrder("LivingFrequency");
						orderBuilder.addRawOrder("CongregationBSFrequency");
						orderBuilder.addRawOrder("ReaderBSFrequency");
					}

					// The chairman and weekend reader terms apply only when Cbe or Ptc is on.
					if(!profileFlags.profileCbe && !profileFlags.profilePtc)
						break;

					orderBuilder.addRawOrder("ChairmanFrequency");
					orderBuilder.addRawOrder("ReaderWFrequency");
					break;
				}

				// Builds one sum in which each null frequency counts as 100. Example: with only
				// Lmmo on, a row with PrayersFrequency 40 and the other eight columns null gets 40
				// + 8 × 100 = 840.
				String sort;
				if(profileFlags.profilePtc && !profileFlags.profileCbe && !profileFlags.profileLmmo)
					sort = " IfNull(ChairmanFrequency, 100)";
				else
				{
					sort = "IfNull(PrayersFrequency, 100)";
					if(profileFlags.profileLmmo)
					{
						sort = sort + "+ IfNull(ChairmanLAMMFrequency, 100)"
							+ "+ IfNull(TreasuresFrequency, 100)"
							+ "+ IfNull(GemsFrequency, 100)"
							+ "+ IfNull(DiscussionFrequency, 100)"
							+ "+ IfNull(CounselorFrequency, 100)"
							+ "+ IfNull(LivingFrequency, 100)"
							+ "+ IfNull(CongregationBSFrequency, 100)"
							+ "+ IfNull(ReaderBSFrequency, 100)";
					}

					if(profileFlags.profileCbe || profileFlags.profilePtc)
					{
						sort = sort + "+ IfNull(ChairmanFrequency, 100)"
							+ "+ IfNull(ReaderWFrequency, 100)";
					}
				}

				orderBuilder.addRawOrder(sort);
				break;
			}
			// Publishers follow the same pattern with two columns, either as two terms or as one
			// sum that counts null as 100.
			if(listType == ListType.Publishers)
			{
				if(isGroupDescShown(option, groupBy))
				{
					orderBuilder.addRawOrder("PublicWitnessingFrequency");
					orderBuilder.addRawOrder("FieldServiceMeetingFrequency");
				}
				else
				{
					orderBuilder.addRawOrder("IfNull(PublicWitnessingFrequency, 100)"
						+ "+ IfNull(FieldServiceMeetingFrequency, 100)");
				}
			}
			// Other list types add nothing for menu 22 and get only the default name order.
			break;
		case 23:
			// Menu 23 adds no terms of its own, leaving only the default name order.
			// setStudentArgs and buildAdapterFor use this menu.
			break;
		default:
			// Unlisted menus, including 11, return last-name order without the default name terms.
			orderBuilder.addNameLastOrder(false);
			return orderBuilder.toString();
		}
		// Every case that reached break ends here, so names always follow its own terms.
		orderBuilder.addNameOrderDefault(context, false);
		return orderBuilder.toString();
	}

	/**
	 * Status 3 shows the not-baptized label, 4 the new label, and any other value the baptism
	 * prefix. Pioneer 1 joins the pioneer label on. Returning TRUE makes SimpleCursorAdapter skip
	 * its own binding.
	 */
	public static Boolean bindStatusText(Context context, View v, Cursor cursor, int i)
	{
		int status = cursor.getInt(i);
		String text = context.getString(status != 3 ? (status != 4 ? R.string.date_simple_baptism_prefix : R.string.status_new) : R.string.status_not_baptized);

		String label = cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer")) == 1
				? StringUtils.join(text, context.getString(R.string.status_pioneer)) : text;

		TextView textView = (TextView)v;
		textView.setText(label);
		return Boolean.TRUE;
	}

	/**
	 * Formats service years from the columns with the given prefix (Birth or Bapt). An empty
	 * result hides the view and clears its text, so no earlier text stays on a reused row.
	 */
	private static Boolean bindNamedText(Context context, View v, Cursor cursor, int labelId, String prefix)
	{
		TextView textView = (TextView)v;
		String text = ActionUtils.formatServiceYearsFromCursor(context, labelId, cursor, prefix);
		if(StringUtils.isEmpty(text))
		{
			textView.setVisibility(View.GONE);
			textView.setText(null);
		}
		else
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
		return Boolean.TRUE;
	}

	/**
	 * Null or 100 hides the view, 0 shows the unknown-frequency hint, and other values show a
	 * percentage. The isNull check matters because getInt returns 0 for a null column, which would
	 * otherwise show the unknown hint.
	 */
	private static Boolean bindFrequencyText(View v, Cursor cursor, int i)
	{
		int frequency = cursor.getInt(i);
		TextView textView = (TextView)v;
		if(frequency != 100 && !cursor.isNull(i))
		{
			textView.setVisibility(View.VISIBLE);
			if(frequency == 0)
				textView.setText(R.string.hint_unknown_frequency);
			else
				textView.setText(ActionUtils.formatPercent(frequency));
		}
		else
		{
			textView.setVisibility(View.GONE);
			textView.setText("");
		}
		
		return Boolean.TRUE;
	}

	/**
	 * The prefix (Prev, Next or Recent) picks the columns of one assignment: HallX, AssistantX and
	 * the date columns. A null assignment hides the view.
	 */
	private static Boolean bindAssignmentText(Context context, View v, Cursor cursor, int i, String prefix)
	{
		if(cursor.isNull(i))
			v.setVisibility(View.GONE);
		else
		{
			v.setVisibility(View.VISIBLE);
			DateUtils.CivilDate date = new DateUtils.CivilDate(cursor, prefix);
			int hall = cursor.getInt(cursor.getColumnIndex("Hall".concat(prefix)));
			// Assistant 1 shows the assistant label. Otherwise hall 0 uses the regular assignment
			// text and any other hall the hall form. The formatted date is joined on in both
			// cases.
			String text = StringUtils.joinWithDate(context,
					cursor.getInt(cursor.getColumnIndex("Assistant".concat(prefix))) == 1
					? context.getString(R.string.assignment_assistant)
					: (hall == 0 ? PersonUtils.getAssignmentText(context, cursor, i, date, prefix)
					: PersonUtils.getHallAssignmentText(context, cursor, i, prefix)), date.format(context));

			// Halls 1 and 2 add a suffix: hall 2 appends " (" + the hall B prefix + ")". Other
			// hall values add nothing.
			if(hall == 1)
				text = text.concat(" (").concat(context.getString(R.string.neck_sort_position_hall_a_prefix)).concat(")");
			else if(hall == 2)
				text = text.concat(" (").concat(context.getString(R.string.neck_sort_position_hall_b_prefix)).concat(")");

			TextView textView = (TextView)v;
			textView.setText(text);
		}
		
		return Boolean.TRUE;
	}

	/**
	 * Gives the same mapping as bindFrequencyText as a string: 100 gives an empty string, 0 the
	 * unknown hint, and anything else a percentage.
	 */
	public static String formatFrequency(Context context, int frequency)
	{
		switch(frequency)
		{
		case 100:
			return "";
		case 0:
			return context.getString(R.string.hint_unknown_frequency);
		default:
			return ActionUtils.formatPercent(frequency);
		}
	}
	
	/**
	 * Appends ", label" only when person is 1, then the frequency in parentheses unless it is 100.
	 * A frequency of 0 shows the unknown hint in red HTML. Callers remove the leading comma with
	 * substring(1).
	 */
	private static void appendFrequency(Context context, StringBuilder text, int person, int frequency, int labelId)
	{
		if(person == 1)
		{
    		text.append(", ");
    		text.append(context.getString(labelId));
    		
    		switch(frequency)
			{
    		case 100:
    			break;
    		case 0:
    			text.append(" (");
    			text.append("<font color=\"#C0392B\">");
    			text.append(context.getString(R.string.hint_unknown_frequency));
    			text.append("</font>");
    			text.append(")");
    			break;
			default:
			    text.append(" (");
				text.append(ActionUtils.formatPercent(frequency));
				text.append(")");
				break;
			}
		}
	}
	
	/**
	 * Adds one grey bullet line when the flag at iPerson is 1, with an HTML break before it unless
	 * it is the first line. A null or 100 frequency adds nothing after the label. A null
	 * colFrequency skips the frequency part.
	 */
	private static void appendPersonLine(Context context, StringBuilder text, Cursor cursor, int iPerson,
			String colFrequency, int labelId)
	{
		if(cursor.getInt(iPerson) == 1)
		{
    		if(text.length() > 0)
    			text.append("<br></br>");
    		text.append("<font color=\"#404040\">");
    		text.append("\u2022 ");
    		text.append(context.getString(labelId));
    		text.append("</font>");
    		
    		if(colFrequency != null)
    		{
        		int iFrequency = cursor.getColumnIndexOrThrow(colFrequency);
        		if(!cursor.isNull(iFrequency))
        		{
        			int frequency = cursor.getInt(iFrequency);
            		switch(frequency)
        			{
            		case 100:
            			break;
            		case 0:
            			text.append(" (");
            			text.append("<font color=\"#C0392B\">");
            			text.append(context.getString(R.string.hint_unknown_frequency));
            			text.append("</font>");
            			text.append(")");
            			break;
        			default:
        				text.append(" (");
    					text.append(ActionUtils.formatPercent(frequency));
    					text.append(")");
    					break;
        			}
    			}
    		}
		}
	}
	
	private static void appendPersonFrequency(Context context, StringBuilder text, Cursor cursor, String colPerson,
			String colFrequency, int labelId)
	{
		// getColumnIndexOrThrow makes a missing flag column fail at once instead of reading index
		// -1.
		int iPerson = cursor.getColumnIndexOrThrow(colPerson);
		appendPersonLine(context, text, cursor, iPerson, colFrequency, labelId);
	}
	
	/**
	 * Builds the whole service summary into the FieldServiceMeeting view. For GroupDesc it only
	 * sets visibility and returns false, so SimpleCursorAdapter still sets the text. Every other
	 * column also returns false.
	 */
	private static boolean bindServiceMeetingText(Context context, View v, Cursor cursor, int i)
	{
		if(i == cursor.getColumnIndex("FieldServiceMeeting"))
		{
			TextView textView = (TextView)v;
			StringBuilder text = new StringBuilder();
			// Lines come in a fixed order: field service, public witnessing, metropolitan,
			// transport. The last two have no frequency column.
			appendPersonLine(context, text, cursor, i, "FieldServiceMeetingFrequency", R.string.hint_field_service);
			appendPersonFrequency(context, text, cursor, "PublicWitnessing", "PublicWitnessingFrequency", R.string.hint_public_witnessing);
			appendPersonFrequency(context, text, cursor, "PublicMetropolitan", null, R.string.brief_public_metropolitan);
			appendPersonFrequency(context, text, cursor, "Transport", null, R.string.hint_public_transport);

			// With no flag set, the view shows the free-service hint instead of staying empty.
			if(text.length() == 0)
				textView.setText(R.string.hint_free_service);
			else
				textView.setText(Html.fromHtml(text.toString()));
			
			return true;
		}
		else if(i == cursor.getColumnIndex("GroupDesc"))
    		v.setVisibility(StringUtils.isEmpty(cursor.getString(i)) ? View.GONE : View.VISIBLE);

		return false;
	}

	/**
	 * Builds the Prayers summary from the profile flags: a chairman line for the Ptc-only profile,
	 * otherwise a midweek line for Lmmo and a weekend line for Cbe or Ptc. For GroupDesc it only
	 * changes visibility and keeps default binding, as in bindServiceMeetingText.
	 */
	private static boolean bindPrayersText(Context context, View v, Cursor cursor, int i, ActionUtils.ProfileFlags profileFlags)
	{
		if(i == cursor.getColumnIndex("Prayers"))
		{
			TextView textView = (TextView)v;
			StringBuilder text = new StringBuilder();

			if(profileFlags.profilePtc && !profileFlags.profileCbe && !profileFlags.profileLmmo)
			{
				int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
				int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));

				StringBuilder lineText = new StringBuilder();
				// appendFrequency writes ", Chairman..." only when Chairman is 1. substring(1)
				// drops the comma after the bullet.
				appendFrequency(context, lineText, chairman, chairmanFrequency, R.string.hint_chairman);

				if(lineText.length() > 0)
				{
					text.append("\u2022 ");
					text.append(lineText.substring(1));
				}
			}
			else
			{
				if(profileFlags.profileLmmo)
				{
					int prayers = cursor.getInt(i);
					int prayersFrequency = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
					int chairman = cursor.getInt(cursor.getColumnIndex("ChairmanLAMM"));
					int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanLAMMFrequency"));
					int treasures = cursor.getInt(cursor.getColumnIndex("Treasures"));
					int treasuresFrequency = cursor.getInt(cursor.getColumnIndex("TreasuresFrequency"));
					int gems = cursor.getInt(cursor.getColumnIndex("Gems"));
					int gemsFrequency = cursor.getInt(cursor.getColumnIndex("GemsFrequency"));
					int discussion = cursor.getInt(cursor.getColumnIndex("discussion"));
					int discussionFrequency = cursor.getInt(cursor.getColumnIndex("DiscussionFrequency"));
					int counselor = cursor.getInt(cursor.getColumnIndex("Counselor"));
					int counselorFrequency = cursor.getInt(cursor.getColumnIndex("CounselorFrequency"));
					int living = cursor.getInt(cursor.getColumnIndex("Living"));
					int livingFrequency = cursor.getInt(cursor.getColumnIndex("LivingFrequency"));
					int congregationBS = cursor.getInt(cursor.getColumnIndex("CongregationBS"));
					int congregationBSFrequency = cursor.getInt(cursor.getColumnIndex("CongregationBSFrequency"));
					int readerBS = cursor.getInt(cursor.getColumnIndex("ReaderBS"));
					int readerBSFrequency = cursor.getInt(cursor.getColumnIndex("ReaderBSFrequency"));
					
					// With 0/1 flags the sum counts the assigned parts out of nine. allFrequent
					// holds when every assigned part has frequency 100, so no frequency would be
					// shown.
					int countAssigned = chairman + prayers + treasures + gems + discussion + counselor + living + congregationBS + readerBS;
					boolean allFrequent = (chairman == 0 || chairmanFrequency == 100) 
							&& (prayers == 0 || prayersFrequency == 100)
							&& (treasures == 0 || treasuresFrequency == 100)
							&& (gems == 0 || gemsFrequency == 100)
							&& (discussion == 0 || discussionFrequency == 100)
							&& (counselor == 0 || counselorFrequency == 100)
							&& (living == 0 || livingFrequency == 100)
							&& (congregationBS == 0 || congregationBSFrequency == 100)
							&& (readerBS == 0 || readerBSFrequency == 100);

					text.append("<font color=\"#404040\">\u2022 " + StringUtils.getLabel(context, profileFlags.profileCbe || profileFlags.profilePtc ? R.string.hint_midweek_meeting : R.string.hint_assignments) + "</font>");
					// All nine parts with nothing to show gives the all label; none gives the none
					// label. Eight of nine with nothing to show names the single missing part
					// after the exclude label. Example: prayers 0 and the other eight 1 at
					// frequency 100 gives exclude + prayers.
					if(countAssigned == 9 && allFrequent)
					{
						text.append(" ");
						text.append(context.getString(R.string.frequency_all));
					}
					else if(countAssigned == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.frequency_none));
					}
					else if(countAssigned == 8 && allFrequent)
					{
						text.append(" ");
						text.append(context.getString(R.string.frequency_exclude));
						text.append(" ");
						
						// The chain stops at the first part that is 0. With eight of nine set
						// there is exactly one.
						if(prayers == 0)
							text.append(context.getString(R.string.brief_prayers));
						else if(chairman == 0)
							text.append(context.getString(R.string.brief_chairman));
						else if(treasures == 0)
							text.append(context.getString(R.string.topic_treasures));
						else if(gems == 0)
							text.append(context.getString(R.string.topic_gems));
						else if(discussion == 0)
							text.append(context.getString(R.string.topic_discussion));
						else if(counselor == 0)
							text.append(context.getString(R.string.brief_counselor));
						else if(living == 0)
							text.append(context.getString(R.string.topic_living));
						else if(congregationBS == 0)
							text.append(context.getString(R.string.brief_congregationBS));
						else if(readerBS == 0)
							text.append(context.getString(R.string.assignment_reader_bible_study));
					}
					else
					{
						// Any other mix lists each assigned part with its frequency. substring(1)
						// removes the first comma and keeps its space as the gap after the label.
						StringBuilder lineText = new StringBuilder();
						appendFrequency(context, lineText, prayers, prayersFrequency, R.string.brief_prayers);
						appendFrequency(context, lineText, chairman, chairmanFrequency, R.string.brief_chairman);
						appendFrequency(context, lineText, treasures, treasuresFrequency, R.string.topic_treasures);
						appendFrequency(context, lineText, gems, gemsFrequency, R.string.topic_gems);
						appendFrequency(context, lineText, discussion, discussionFrequency, R.string.topic_discussion);
						appendFrequency(context, lineText, counselor, counselorFrequency, R.string.brief_counselor);
						appendFrequency(context, lineText, living, livingFrequency, R.string.topic_living);
						appendFrequency(context, lineText, congregationBS, congregationBSFrequency, R.string.brief_congregationBS);
						appendFrequency(context, lineText, readerBS, readerBSFrequency, R.string.assignment_reader_bible_study);
						
						if(lineText.length() > 0)
							text.append(lineText.substring(1));
					}
				}
	
				// The weekend line uses three flags with the same all, none and list rules, but it
				// has no exclude case.
				if(profileFlags.profileCbe || profileFlags.profilePtc)
				{
					int chairman = cursor.getInt(cursor.getColumnIndex("Chairman"));
					int chairmanFrequency = cursor.getInt(cursor.getColumnIndex("ChairmanFrequency"));
					int readerW = cursor.getInt(cursor.getColumnIndex("ReaderW"));
					int readerWFrequency = cursor.getInt(cursor.getColumnIndex("ReaderWFrequency"));
					int prayers = cursor.getInt(cursor.getColumnIndex("Prayers"));
					int prayersFrequency = cursor.getInt(cursor.getColumnIndex("PrayersFrequency"));
	
					int countAssigned = chairman + readerW + prayers;
					boolean allFrequent = 
							(chairman == 0 || chairmanFrequency == 100) && 
							(prayers == 0 || prayersFrequency == 100) &&
							(readerW == 0 || readerWFrequency == 100);
	
					// With Lmmo also on, this line gets the weekend meeting label beside the
					// midweek line above. Otherwise it gets the assignments label.
					int classroomMain = profileFlags.profileLmmo ? R.string.hint_weekend_meeting : R.string.hint_assignments;
					if(text.length() > 0)
						text.append("<br></br>");
					text.append("<font color=\"#404040\">\u2022 "
							+ StringUtils.getLabel(context, classroomMain)
							+ "</font>");
					if(countAssigned == 3 && allFrequent)
					{
						text.append(" ");
						text.append(context.getString(R.string.frequency_all));
					}
					else if(countAssigned == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.frequency_none));
					}
					else
					{
						StringBuilder lineText = new StringBuilder();
						appendFrequency(context, lineText, prayers, prayersFrequency, R.string.brief_prayers);
						appendFrequency(context, lineText, chairman, chairmanFrequency, R.string.brief_chairman);
						appendFrequency(context, lineText, readerW, readerWFrequency, R.string.assignment_reader_w);
	
						if(lineText.length() > 0)
							text.append(lineText.substring(1));
					}
				}
			}
			
			// The view is hidden when no line was built, for example in the Ptc-only profile with
			// Chairman 0.
			if(text.length() > 0)
			{
				textView.setText(Html.fromHtml(text.toString()));
				textView.setVisibility(View.VISIBLE);
			}
			else
				textView.setVisibility(View.GONE);
			
			return true;
		}
		else if(i == cursor.getColumnIndex("GroupDesc"))
    		v.setVisibility(StringUtils.isEmpty(cursor.getString(i)) ? View.GONE : View.VISIBLE);
		
		return false;
	}

    /**
     * Frequency goes to bindFrequencyText, and the Assistant column gets a summary of all part
     * flags. SexMF 1 has seven flags, including BibleReading and Talk; other rows have five. Other
     * columns return false so the default binding applies.
     */
    private static boolean bindAssistantText(Context context, View v, Cursor cursor, int i)
    {
		if(i == cursor.getColumnIndex("Frequency"))
			return bindFrequencyText(v, cursor, i);
		
		if(i == cursor.getColumnIndex("Assistant"))
		{
			TextView textView = (TextView)v;
			
			int assistant = cursor.getInt(i);
			int initialCall = cursor.getInt(cursor.getColumnIndex("InitialCall"));
			int returnVisits = cursor.getInt(cursor.getColumnIndex("ReturnVisits"));
			int bibleStudy = cursor.getInt(cursor.getColumnIndex("BibleStudy"));
			int explaining = cursor.getInt(cursor.getColumnIndex("Explaining"));
			
			if(cursor.getInt(cursor.getColumnIndex("SexMF")) == 1)
			{
				int reading = cursor.getInt(cursor.getColumnIndex("BibleReading"));
				int talk = cursor.getInt(cursor.getColumnIndex("Talk"));

				if(assistant == 1 && initialCall == 1 && returnVisits == 1 && bibleStudy == 1 && explaining == 1 && reading == 1
						&& talk == 1)
					textView.setText(R.string.frequency_all);
				else if(assistant == 1 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && explaining == 0 && reading == 0
						&& talk == 0)
					textView.setText(R.string.frequency_assistant_only);
				else if(assistant == 0 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && explaining == 0 && reading == 0
						&& talk == 0)
					textView.setText(R.string.frequency_none);
				else if((reading + initialCall + returnVisits + bibleStudy + explaining + talk + assistant) == 6)
				{
					// Reached when six of the seven 0/1 flags are set, so exactly one is 0; the
					// all-set case is caught earlier. Example: Talk 0 with the rest 1 gives
					// exclude + public talk.
					StringBuilder text = new StringBuilder(context.getString(R.string.frequency_exclude));
					if(reading == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_bible_reader));
					}
					else if(initialCall == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_initial_call));
					}
					else if(returnVisits == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_return_visits));
					}
					else if(bibleStudy == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_bible_study));
					}
					else if(explaining == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_explaining));
					}
					else if(talk == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_public_talk));
					}
					else if(assistant == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.assignment_assistant));
					}
					
					textView.setText(text.toString());
				}
				else 
				{
					// The fallback lists every set part joined by ", ", and substring(2) drops the
					// leading separator.
					StringBuilder text = new StringBuilder();
					if(reading == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_bible_reader));
					}
					if(initialCall == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_initial_call));
					}
					if(returnVisits == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_return_visits));
					}
					if(bibleStudy == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_bible_study));
					}
					if(explaining == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_explaining));
					}
					if(talk == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_public_talk));
					}
					if(assistant == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.assignment_assistant));
					}
					if(text.length() > 0)
						textView.setText(text.substring(2));
					else
						textView.setText("");
				}
			}
			else
			{
				// Same rules with five flags. Here a sum of 4 means exactly one part is missing.
				if(assistant == 1 && initialCall == 1 && returnVisits == 1 && bibleStudy == 1 && explaining == 1)
					textView.setText(R.string.frequency_all);
				else if(assistant == 1 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && explaining == 0)
					textView.setText(R.string.frequency_assistant_only);
				else if(assistant == 0 && initialCall == 0 && returnVisits == 0 && bibleStudy == 0 && explaining == 0)
					textView.setText(R.string.frequency_none);
				else if((initialCall + returnVisits + bibleStudy + explaining + assistant) == 4)
				{
					// Example: Explaining 0 with the other four 1 gives exclude + explaining.
					StringBuilder text = new StringBuilder(context.getString(R.string.frequency_exclude));
					if(initialCall == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_initial_call));
					}
					else if(returnVisits == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_return_visits));
					}
					else if(bibleStudy == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_bible_study));
					}
					else if(explaining == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.brief_explaining));
					}
					else if(assistant == 0)
					{
						text.append(" ");
						text.append(context.getString(R.string.assignment_assistant));
					}
					
					textView.setText(text.toString());
				}
				else 
				{
					StringBuilder text = new StringBuilder();
					if(initialCall == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_initial_call));
					}
					if(returnVisits == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_return_visits));
					}
					if(bibleStudy == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_bible_study));
					}
					if(explaining == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.brief_explaining));
					}
					if(assistant == 1)
					{
						text.append(", ");
						text.append(context.getString(R.string.assignment_assistant));
					}
					if(text.length() > 0)
						textView.setText(text.substring(2));
					else
						textView.setText("");
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true in every case, so the default adapter never writes the raw IdContact value as
	 * text. The photo is loaded from that id and the thumbnailUri column only when permission is
	 * held.
	 */
	public static boolean loadContactPhoto(ContactPhotoLoader imageLoader, boolean hasContactsPermission, View v,
			Cursor cursor, int i)
	{
		if(hasContactsPermission)
			imageLoader.loadPhoto(v, cursor.getString(i), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
		return true;
	}

	private BaseListAdapter createAdapter()
	{
        // Uses the instance fields. reloadAdapter and updateTitle install the result as the list
        // adapter.
        return buildAdapter(context, this, imageLoader, groupId, option, groupBy, sortColumn, sortMenuId, filerParent, assignmentArgs, listType);
	}
		
	/**
	 * from and to are parallel lists: the column at each index binds to the view id at the same
	 * index, so each pair of adds must stay together. Branches are tested in order: option -2000,
	 * the Assignments type, a birth/baptism sort menu, then default cells per type. The checks in
	 * updateArgs mirror these same conditions. The adapter starts with no cursor.
	 */
	private static BaseListAdapter buildAdapter(Context context, CheckableListFragment container, ContactPhotoLoader imageLoader, long groupId, int option, boolean groupBy, String sortMode, int idMenuSort,
			boolean filerParent, Bundle assignmentArgs, ListType listType)
	{
		List<String> from = new ArrayList<String>();
		List<Integer> to = new ArrayList<Integer>();

		from.add("IdContact");
		to.add(R.id.details_action);

		from.add("FullName");
		to.add(R.id.name);

		// The permission is checked once per adapter. A permission granted later takes effect only
		// when a new adapter is built.
		final boolean hasContactsPermission = CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS");
		Integer detailsId = R.id.details;

		BaseListAdapter listAdapter;
		SimpleCursorAdapter.ViewBinder viewBinder;

		// Assignment-date mode: each type gets a layout of last, previous or next assignment
		// dates.
		if(option == -2000)
		{
			if(listType == ListType.Brothers)
			{
				from.add("Status");
				to.add(R.id.status);

				from.add(ScheduleDatabase.colDateLast);
				to.add(R.id.last_date);

				// _id binds to the details view. The brothers binder turns it into text from the
				// arguments bundle plus the assignment text.
				from.add("_id");
				to.add(detailsId);
				
				listAdapter = new CursorListAdapter(context, R.layout.brother_cell_start, null, from, to, 0, sortMode);
				viewBinder = createBrothersViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
			}
			else if(listType == ListType.Publishers)
			{
				from.add("Status");
				to.add(R.id.status);

				from.add(ScheduleDatabase.colDatePrev);
				to.add(R.id.date_prev);

				from.add(ScheduleDatabase.colDateNext);
				to.add(R.id.date_next);

				// With Option -220 in the arguments, publishers get a last-date column and the
				// last-date binder. Otherwise they get a transport indicator.
				if(hasOption(assignmentArgs))
				{
					from.add(ScheduleDatabase.colDateLast);
					to.add(R.id.date_last);
					
				    listAdapter = new CursorListAdapter(context, R.layout.publisher_cell_start_last, null, from, to, 0, sortMode);
					viewBinder = createPublishersViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				}
				else
				{
					from.add("Transport");
					to.add(R.id.transport);
				    listAdapter = new CursorListAdapter(context, R.layout.publisher_cell_start, null, from, to, 0, sortMode);
					viewBinder = createTransportViewBinder(context, assignmentArgs, imageLoader, hasContactsPermission);
				}
			}
			else
			{
				from.add("AssignmentPrev");
				to.add(R.id.date_prev);

				from.add("AssignmentNext");
				to.add(R.id.date_next);

				from.add("AssignmentRecent");
				to.add(R.id.date_recent);

				// Assistant requests show the assistant count. Other requests show the person's
				// other midweek parts through idChairmanLAMM.
				if(isAssistantBundle(assignmentArgs))
				{
					from.add("AssignmentAssistant");
					to.add(R.id.assistant_count);
				}
				else
				{
					from.add("idChairmanLAMM");
					to.add(R.id.other_assignments);
				}
				
			    listAdapter = new CursorListAdapter(context, R.layout.student_cell_assignment, null, from, to, 0, sortMode);
				viewBinder = createAssignmentViewBinder(context, imageLoader, hasContactsPermission);
			}
		}
		else if(listType == ListType.Assignments)
		{
			// Mail-recipient cells. GroupDesc is bound, and headers are built, only when group
			// headers are shown.
			from.add("PhoneMobile");
			to.add(R.id.phone);

			from.add("Email");
			to.add(R.id.email);

            if(isGroupDescShown(option, groupBy))
            {
                from.add("GroupDesc");
                to.add(R.id.member_group);
                
                listAdapter = new GroupedCursorAdapter(context, R.layout.student_cell_assignment_mail, 
                        R.layout.student_cell_group_header, null, from, to);
            }
            else
            {
                listAdapter = new CursorListAdapter(context, R.layout.student_cell_assignment_mail, null, from, to, 0, sortMode);
            }
			
			viewBinder = new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View v, Cursor cursor, int i)
				{
					if(i == cursor.getColumnIndex("IdContact"))
						return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
					// Each column other than the photo is hidden when empty and returns false, so
					// the adapter still sets its text.
					v.setVisibility(StringUtils.isEmpty(cursor.getString(i)) ? View.GONE
							: View.VISIBLE);
					return false;
				}
			};
		}
		else if(isGroupedType(idMenuSort))
		{
			// Birth/baptism sort menus use the dates layout, with the two date columns plus a
			// summary binder per type.
			from.add(ScheduleDatabase.colDateBirth);
			to.add(R.id.date_birth);

			from.add(ScheduleDatabase.colDateBaptism);
			to.add(R.id.date_baptism);

			if(listType == ListType.Students)
			{
    			from.add("Assistant");
    			to.add(R.id.summary);
    
    			from.add("Frequency");
    			to.add(R.id.frequency);
    			
    			viewBinder = new SimpleCursorAdapter.ViewBinder()
    			{
					@Override
					public boolean setViewValue(View v, Cursor cursor, int i)
					{
						// Each binder in this branch tests the two dates first, then the photo,
						// then hands the column to the type's summary helper.
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBirth))
							return bindNamedText(context, v, cursor, R.string.prefix_birth, "Birth");
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBaptism))
							return bindNamedText(context, v, cursor, R.string.prefix_baptism, "Bapt");
						if(i == cursor.getColumnIndex("IdContact"))
							return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
						return bindAssistantText(context, v, cursor, i);
					}
				};
			}
			else if(listType == ListType.Brothers)
			{
				from.add("Prayers");
				to.add(R.id.summary);
				
				final ActionUtils.ProfileFlags profileFlags = new ActionUtils.ProfileFlags(context);
				viewBinder = new SimpleCursorAdapter.ViewBinder()
				{
					@Override
					public boolean setViewValue(View v, Cursor cursor, int i)
					{
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBirth))
							return bindNamedText(context, v, cursor, R.string.prefix_birth, "Birth");
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBaptism))
							return bindNamedText(context, v, cursor, R.string.prefix_baptism, "Bapt");
						if(i == cursor.getColumnIndex("IdContact"))
							return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
						return bindPrayersText(context, v, cursor, i, profileFlags);
					}
				};
			}
			else
			{
				viewBinder = new SimpleCursorAdapter.ViewBinder()
				{
					@Override
					public boolean setViewValue(View v, Cursor cursor, int i)
					{
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBirth))
							return bindNamedText(context, v, cursor, R.string.prefix_birth, "Birth");
						if(i == cursor.getColumnIndex(ScheduleDatabase.colDateBaptism))
							return bindNamedText(context, v, cursor, R.string.prefix_baptism, "Bapt");
						if(i == cursor.getColumnIndex("IdContact"))
							return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
						return bindServiceMeetingText(context, v, cursor, i);
					}
				};
			}

			// LayoutChooser picks one of three sizes of the dates cell.
			int resourceItem = LayoutChooser.getItemLayout(context, container,
					R.layout.person_cell_dates_large,
					R.layout.person_cell_dates,
					R.layout.person_cell_dates_compact);
			// GroupDesc is added last, only with headers, so it binds to the header's member_group
			// view.
			if(isGroupDescShown(option, groupBy))
			{
				from.add("GroupDesc");
				to.add(R.id.member_group);
				listAdapter = new GroupedCursorAdapter(context, resourceItem, 
				        R.layout.student_cell_group_header, null, from, to);
			}
			else
				listAdapter = new CursorListAdapter(context, resourceItem, null, from, to, 0, sortMode);
		}
		else
		{
			// Default cells: each type binds its summary column. Assignments lists never reach
			// this branch because of the branch above.
			if(listType == ListType.Students)
			{
				from.add("Assistant");
				to.add(R.id.summary);

				from.add("Frequency");
				to.add(R.id.frequency);
			}
			else if(listType == ListType.Brothers)
			{
				from.add("Prayers");
				to.add(detailsId);
			}
			else if(listType == ListType.Publishers)
			{
				from.add("FieldServiceMeeting");
				to.add(detailsId);
			}
				
			int resourceItem;
			// filerParent forces the edit cell layout for every type.
			if(filerParent)
				resourceItem = R.layout.student_cell_edit;
			else if(listType == ListType.Students)
				resourceItem = LayoutChooser.getCompactLayout(context, container,
					R.layout.student_cell_large, R.layout.student_cell_compact);
			else 
			    resourceItem = R.layout.student_cell;
            
            if(isGroupDescShown(option, groupBy))
            {
                from.add("GroupDesc");
                to.add(R.id.member_group);
                listAdapter = new GroupedCursorAdapter(context, resourceItem, 
                    R.layout.student_cell_group_header, null, from, to);
            }
            else
            {
            	// Without headers, non-student rows show GroupDesc inline in group_name.
            	if(listType != ListType.Students)
            	{
            		from.add("GroupDesc");
            		to.add(R.id.group_name);
            	}
                listAdapter = new CursorListAdapter(context, resourceItem, null, from, to, 0, sortMode);
            }
            
    		if(listType == ListType.Students)
    			viewBinder = new SimpleCursorAdapter.ViewBinder() {
    				@Override
    				public boolean setViewValue(View v, Cursor cursor, int i)
    				{
    					if(i == cursor.getColumnIndex("IdContact"))
    						return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
    					return bindAssistantText(context, v, cursor, i);
    				}
    			};
    		else if(listType == ListType.Brothers)
    		{
    			final ActionUtils.ProfileFlags profileFlags = new ActionUtils.ProfileFlags(context);
    			viewBinder = new SimpleCursorAdapter.ViewBinder() {
    				@Override
    				public boolean setViewValue(View v, Cursor cursor, int i)
    				{
    					if(i == cursor.getColumnIndex("IdContact"))
    						return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
    					return bindPrayersText(context, v, cursor, i, profileFlags);
    				}
    			};
    		}
    		else
    			viewBinder = new SimpleCursorAdapter.ViewBinder() {
    				@Override
    				public boolean setViewValue(View v, Cursor cursor, int i)
    				{
    					if(i == cursor.getColumnIndex("IdContact"))
    						return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
    					return bindServiceMeetingText(context, v, cursor, i);
    				}
    			};
		}
		
		// Every branch above assigns both listAdapter and viewBinder, so the binder is attached
		// last.
		listAdapter.setViewBinder(viewBinder);
		return listAdapter;
	}
	
	private static BaseListAdapter buildAdapterFor(Context context, ContactPhotoLoader imageLoader, ListType listType)
	{
		// The fixed arguments (groupId -2, option 0, no grouping, menu 23, no bundle) send
		// buildAdapter to its default-cells branch with a plain CursorListAdapter. The container
		// is null.
		return buildAdapter(context, null, imageLoader, -2L, 0, false, "FullName", 23, false, null, listType);
	}
	
	private boolean isAssignmentAssistant()
	{
		return isAssistantBundle(assignmentArgs);
	}
	
	private static boolean isAssistantBundle(Bundle bundle)
	{
	    if(bundle == null)
	        return false;
	    // getBoolean returns false when the key is absent, so only an explicit true marks an
	    // assistant request.
	    return bundle.getBoolean("AssignmentAssistant");
	}
	
	public static BaseListAdapter createStudentsAdapter(Context context,
					ContactPhotoLoader imageLoader)
	{
		return buildAdapterFor(context, imageLoader, ListType.Students);
	}
	
	public static BaseListAdapter createPublishersAdapter(Context context,
					ContactPhotoLoader imageLoader)
	{
		return buildAdapterFor(context, imageLoader, ListType.Publishers);
	}

	public static BaseListAdapter createBrothersAdapter(Context context,
					ContactPhotoLoader imageLoader)
	{		
		return buildAdapterFor(context, imageLoader, ListType.Brothers);
	}

	/**
	 * Group-leader cells show name and GroupDesc, sorted by FullName. Only the photo column has
	 * custom binding.
	 */
	public static BaseListAdapter createGroupAdapter(Context context,
					ContactPhotoLoader imageLoader)
	{
		List<String> from = new ArrayList<String>();
		List<Integer> to = new ArrayList<Integer>();

		from.add("IdContact");
		to.add(R.id.details_action);

		from.add("FullName");
		to.add(R.id.name);

		from.add("GroupDesc");
		to.add(R.id.group_name);

		final boolean hasContactsPermission = CommonHelper.hasPermission(context,
						"android.permission.READ_CONTACTS");
		
		CursorListAdapter listAdapter = new CursorListAdapter(context,
						R.layout.student_cell_group_leader, null, from, to, 0,
						"FullName");
		listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{
		    @Override
		    public boolean setViewValue(View v, Cursor cursor, int i)
		    {
		        if(i == cursor.getColumnIndex("IdContact"))
		            return loadContactPhoto(imageLoader, hasContactsPermission, v, cursor, i);
		        return false;
		    }
		});
		
		return listAdapter;
	}

	/**
	 * Writes one import sheet for the list type into workbook. Returns false when the cursor is
	 * null or when an Error or Exception was reported, otherwise true. Columns appear on the sheet
	 * in the order they are added.
	 */
	public static boolean exportToSheet(StyleSheet workbook, Activity activity, ListType listType, String orderBy,
					CommonHelper.GroupItem groupItem, int option, Bundle assignmentArgs)
	{
		ScheduleDatabase dbHelper = new ScheduleDatabase(activity, true);
		Cursor cursor = null;
		try
		{
			dbHelper.open();

			if(listType == ListType.Brothers)
				cursor = dbHelper.getBrothersForExport(orderBy, "", groupItem,
								option, false, assignmentArgs, true, true);
			else if(listType == ListType.Publishers)
				cursor = dbHelper.getPublishersForExport(orderBy, "", groupItem,
							option, false, assignmentArgs, true, true);
			else
				cursor = dbHelper.getStudentsForExport(orderBy, "", groupItem,
							option, false, assignmentArgs, true);
			// Returning here still runs the finally block, which closes the helper.
			if(cursor == null)
				return false;

			// cells that are left empty, and the status columns that are marked with 1
			BorderSide sheetStyler = new BorderSide()
			{
				// Returning true marks the cell as handled here, either left empty or set
				// directly. Returning false leaves it to the default write in fillSheetFromCursor.
				@Override
				public boolean writeCell(StyleSheet.Sheet sheet, Cursor cursor1, int column, int
								columnIndex, StyleSheet.Sheet.Row row)
				{
					// Flag columns are left empty when 0, so only set flags appear in the sheet.
					if(column == cursor1.getColumnIndex("BibleReading")
							|| column == cursor1.getColumnIndex("Assistant")
							|| column == cursor1.getColumnIndex("InitialCall")
							|| column == cursor1.getColumnIndex("ReturnVisits")
							|| column == cursor1.getColumnIndex("Explaining")
							|| column == cursor1.getColumnIndex("BibleStudy")
							|| column == cursor1.getColumnIndex("Talk")
							|| column == cursor1.getColumnIndex("Pioneer")
							|| column == cursor1.getColumnIndex("Disabled"))
					{
						if(cursor1.getInt(column) == 0)
							return true;
					}
					else if(column == cursor1.getColumnIndex("Prayers")
							|| column == cursor1.getColumnIndex("ChairmanLAMM")
							|| column == cursor1.getColumnIndex("Treasures")
							|| column == cursor1.getColumnIndex("Gems")
							|| column == cursor1.getColumnIndex("discussion")
							|| column == cursor1.getColumnIndex("Counselor")
							|| column == cursor1.getColumnIndex("Living")
							|| column == cursor1.getColumnIndex("CongregationBS")
							|| column == cursor1.getColumnIndex("ReaderBS")
							|| column == cursor1.getColumnIndex("Chairman")
							|| column == cursor1.getColumnIndex("ReaderW"))
					{
						if(cursor1.getInt(column) == 0)
							return true;
					}
					else if(column == cursor1.getColumnIndex("FieldServiceMeeting")
							|| column == cursor1.getColumnIndex("PublicWitnessing")
							|| column == cursor1.getColumnIndex("PublicMetropolitan"))
					{
						if(cursor1.getInt(column) == 0)
							return true;
					}
					else if(column == cursor1.getColumnIndex("Frequency")
							|| column == cursor1.getColumnIndex("PublicWitnessingFrequency")
							|| column == cursor1.getColumnIndex("FieldServiceMeetingFrequency"))
					{
						// Frequency cells are left empty for null or 100, matching what the list
						// hides.
						if(cursor1.isNull(column) || cursor1.getInt(column) == 100)
							return true;
					}
					else if(column == cursor1.getColumnIndex("Day".concat("Birth")))
					{
						// The four status columns act as one-hot markers. DayBirth gets 1 for
						// Status 1, DayBapt for 2, Status for 3 and MonthBapt for 4; otherwise
						// each stays empty. Example: Status 4 writes 1 only in the MonthBapt
						// column.
						if(cursor1.getInt(cursor1.getColumnIndex("Status")) == 1)
							row.setInteger(columnIndex, 1);
						return true;
					}
					else if(column == cursor1.getColumnIndex("Day".concat("Bapt")))
					{
						if(cursor1.getInt(cursor1.getColumnIndex("Status")) == 2)
							row.setInteger(columnIndex, 1);
						return true;
					}
					else if(column == cursor1.getColumnIndex("Status"))
					{
						if(cursor1.getInt(column) == 3)
							row.setInteger(columnIndex, 1);
						return true;
					}
					else if(column == cursor1.getColumnIndex("Month".concat("Bapt")))
					{
						if(cursor1.getInt(cursor1.getColumnIndex("Status")) == 4)
							row.setInteger(columnIndex, 1);
						return true;
					}
					else if(column == cursor1.getColumnIndex("GroupDesc")
							&& cursor1.isNull(cursor1.getColumnIndexOrThrow("idGroup")))
						return true;
					
					// GroupDesc is left empty when idGroup is null. All other columns take the
					// default write.
					return false;
				}

				// The import sheet has no totals, so both total hooks do nothing.
				@Override
				public void writeTotalHeader(StyleSheet.Sheet sheet, Cursor cursor1, int column, StyleSheet.Sheet.Cell cell, StyleSheet.Sheet.Row row)
				{
				}

				@Override
				public void writeTotal(StyleSheet.Sheet sheet, Cursor cursor1, int column, int
				rowIndex, StyleSheet.Sheet.Row row)
				{
				}
			};
			
			Border export = new Border(activity, cursor);
			
			export.forImport = true;
			
			// FirstName gets an empty header. The other columns take string resource headers and a
			// width factor.
			export.addTextColumn("FirstName", "", 2.5f);
			export.addColumn("LastName", R.string.field_last_name, 2.5f);
			
			if(listType == ListType.Brothers)
			{
				export.addColumn("Prayers", R.string.brief_prayers, 1.5f);
				
				ActionUtils.ProfileFlags profileFlags = new ActionUtils.ProfileFlags(activity);
				// Brother part columns follow the same profile flags as bindPrayersText.
				if(profileFlags.profileLmmo)
				{
					export.addColumn("ChairmanLAMM", R.string.hint_chairman_lamm, 1.5f);
					export.addColumn("Treasures", R.string.topic_treasures, 1.5f);
					export.addColumn("Gems", R.string.topic_gems, 1.5f);
					export.addColumn("discussion", R.string.topic_discussion, 1.5f);
					export.addColumn("Counselor", R.string.assignment_counselor, 1.5f);
					export.addColumn("Living", R.string.topic_living, 1.5f);
					export.addColumn("CongregationBS", R.string.assignment_congregation_bible_study, 1.5f);
					export.addColumn("ReaderBS", R.string.assignment_reader_bible_study, 1.5f);
				}
				if(profileFlags.profileCbe || profileFlags.profilePtc)
				{
					export.addColumn("Chairman", R.string.hint_chairman, 1.5f);
					export.addColumn("ReaderW", R.string.assignment_reader_w, 1.5f);
				}
			}
			else if(listType == ListType.Publishers)
			{
				export.addColumn("GroupDesc", R.string.prefix_group_my, 2.7f);
				export.addColumn("FieldServiceMeeting", R.string.hint_field_service, 1.5f);
				export.addColumn("FieldServiceMeetingFrequency", R.string.brief_frequency, 1.5f);
				export.addColumn("PublicWitnessing", R.string.hint_public_witnessing, 1.5f);
				export.addColumn("PublicWitnessingFrequency", R.string.brief_frequency, 1.5f);
				export.addColumn("PublicMetropolitan", R.string.hint_public_metropolitan, 1.5f);
				export.addColumn("SexMF", R.string.sex_male, 1.5f);
				export.addColumn("Day".concat("Bapt"), R.string.date_simple_baptism_prefix, 1.7f);
			}
			else
			{
				export.addColumn("SexMF", R.string.sex_male, 1.5f);
				export.addColumn("BibleReading", R.string.hint_bible_reading, 1.5f);
				export.addColumn("Assistant", R.string.assignment_assistant, 1.5f);
				export.addColumn("InitialCall", R.string.hint_initial_call, 1.5f);
				export.addColumn("ReturnVisits", R.string.brief_return_visits, 1.5f);
				export.addColumn("Explaining", R.string.hint_explaining, 1.5f);
				export.addColumn("BibleStudy", R.string.hint_bible_study, 1.5f);
				export.addColumn("Talk", R.string.hint_public_talk, 1.5f);
				export.addColumn("Frequency", R.string.brief_frequency, 1.5f);
				export.addColumn("Day".concat("Birth"), R.string.date_simple_birth_prefix, 1.7f);
				export.addColumn("Day".concat("Bapt"), R.string.date_simple_baptism_prefix, 1.7f);
			}
			
			// Every type ends with the same columns: status markers, dates, contact fields and
			// notes.
			export.addColumn("Pioneer", R.string.status_pioneer, 1.2f);
			export.addColumn("Status", R.string.field_status, 2f);
			export.addColumn("Month".concat("Bapt"), R.string.status_new, 2f);
			export.addColumn("Disabled", R.string.hint_disabled, 2f);
			
			export.addColumn(ScheduleDatabase.colDateBirth, R.string.status_year_birth, 1.7f);
			export.addColumn(ScheduleDatabase.colDateBaptism, R.string.status_year_baptism, 1.7f);

			export.addColumn("PhoneMobile", R.string.phone_mobile_prefix, 2.2f);
			export.addColumn("Email", R.string.contact_email, 3.8f);

			export.addColumn("Notes", R.string.phone_note_prefix, 5f);

			// The sheet name depends only on the list type. Assignments lists get the students
			// name.
			StyleSheet.Sheet sheet = workbook.addSheet(listType == ListType.Brothers ? "IMPORT_BROTHERS_MS"
					: listType == ListType.Publishers ? "IMPORT_PUBLISHERS_MS" : "IMPORT_STUDENTS_MS");
			sheet.lastRow --;
			FileExportUtils.fillSheetFromCursor(activity, sheet, cursor, export, sheetStyler);
		}
		catch(Error e)
		{
			ErrorReporter.reportError(e, activity);
			return false;
		}
		catch(Exception e)
		{
			ErrorReporter.reportException(e, activity);
			return false;
		}
		finally
		{
			dbHelper.close();
			FileExportUtils.closeCursor(cursor);
		}
		return true;
	}

	/**
	 * Runs on the thread startExport creates. Without write permission for the target nothing
	 * happens. Otherwise it shows a wait toast, builds the import sheet, and hands it to
	 * sendReadyToImport with a title chosen by list type.
	 */
	private Runnable createExportRunnable(FileExportUtils.ExportMode target, int menuId, Activity activity,
			String subject, String body, String account)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					FileExportUtils.ExportTarget exporter = FileExportUtils.getExportXlsFolder(activity);
					if(exporter.hasWritePermissionFor(activity, target))
					{
						ErrorReporter.showToast(activity, activity.getString(R.string.msg_please_wait));
						StyleSheet workbook = new StyleSheet();
						// buildQueryArgs and the fields passed here are read when the thread runs,
						// not when the runnable was created.
						if(exportToSheet(workbook, activity, listType, buildQueryArgs(), new CommonHelper.GroupItem(groupId),
								option, assignmentArgs))
						{
							String title = listType == ListType.Brothers ? activity.getString(R.string.spreadsheet_brothers)
									: listType == ListType.Students ? activity.getString(R.string.spreadsheet_students)
									: activity.getString(R.string.spreadsheet_publishers);
							ImportPreference.sendReadyToImport(target, activity, workbook, exporter,
									ActionUtils.rankKey5000ForListType(listType, groupId, option), title, body, groupId);
						}
					}
				}
				catch(Error e)
				{
					ErrorReporter.reportError(e, activity);
				}
				catch(Exception e)
				{
					ErrorReporter.reportException(e, activity);
				}
			}
		};
	}

	private Runnable createShareRunnable(FileExportUtils.ExportMode target, int menuId, Activity activity, String subject,
			String body, String footer, String account)
	{
		// Following the constructor's parameter order, account becomes the task's personName,
		// footer its title, subject its subtitle and body its footer.
		return new ReportLoaderTask(this, activity, account, menuId, footer, target, subject, body);
	}

	// sheet of publishers listed by group
	private Runnable createGroupsExportRunnable(FileExportUtils.ExportMode target, Activity activity, String orderBy)
	{
		// Needs write permission for the target. Queries every publisher ordered by GroupDesc,
		// then by the current order, and writes nothing when the cursor is empty.
		return new Runnable()
		{
			@Override
			public void run()
			{
				FileExportUtils.ExportTarget exporter = FileExportUtils.getExportXlsFolder(activity);
				if(exporter.hasWritePermissionFor(activity, target))
				{
					ScheduleDatabase dbHelper = new ScheduleDatabase(activity, true);
					Cursor cursor = null;
					try
					{
						// Putting GroupDesc first keeps each group's rows together, and the block
						// layout below depends on that: a group seen again after another group
						// would open a second block.
						String groupOrder = "GroupDesc," + orderBy;
						dbHelper.open();
						cursor = dbHelper.getPublishers(groupOrder, "", -2L, 0, false, null);
						if(cursor != null && cursor.moveToFirst())
						{
							int colGroupDesc = cursor.getColumnIndex("GroupDesc");
							int colIdGroup = cursor.getColumnIndex("idGroup");
							int colFullName = cursor.getColumnIndex("FullName");
							int colStatus = cursor.getColumnIndex("Status");
							int colPioneer = cursor.getColumnIndex("Pioneer");
							String title = activity.getString(R.string.spreadsheet_groups);

							StyleSheet workbook = new StyleSheet();
							StyleSheet.Sheet sheet = workbook.createSheet();

							StyleSheet.CellXf titleStyle = sheet.createCellStyle();
							StyleSheet.Font titleFont = sheet.workbook.createFont();
							titleStyle.font = titleFont;
							titleFont.bold = true;
							titleFont.size = 14;
							StyleSheet.Alignment.VerticalAlignment vertical;
							StyleSheet.Alignment.HorizontalAlignment horizontal;
							// vertical and horizontal are captured here and reused by the group
							// and mark styles.
							titleStyle.alignment = new StyleSheet.Alignment(vertical = StyleSheet.Alignment.VerticalAlignment.Center,
									horizontal = StyleSheet.Alignment.HorizontalAlignment.Center);
							titleStyle.fill = sheet.createFill("#A4C2F4");

							StyleSheet.Sheet.Row titleRow = sheet.getFirstRow();
							titleRow.setHeight(30.0F);
							titleRow.setText(0, title).setStyle(titleStyle);
							sheet.addRows(3).setHeight(48.0F);

							StyleSheet.CellXf groupStyle = sheet.createCellStyle();
							StyleSheet.Font groupFont = sheet.workbook.createFont();
							groupStyle.font = groupFont;
							groupFont.bold = true;
							groupFont.size = 12;
							groupStyle.alignment = new StyleSheet.Alignment(vertical, horizontal);
							groupStyle.fill = sheet.createFill("#C9DAF8");

							StyleSheet.CellXf markStyle = sheet.createCellStyle();
							StyleSheet.Font markFont = sheet.workbook.createFont();
							markStyle.font = markFont;
							markFont.italic = true;
							markFont.color = new StyleSheet.Color("#999999");
							markStyle.alignment = new StyleSheet.Alignment(horizontal);
							markStyle.fill = sheet.createFill("#F3F3F3");

							// Each mark is the first character of a localized label, so every
							// label must be non-empty.
							String newMark = activity.getString(R.string.status_new).substring(0, 1);
							String notBaptizedMark = activity.getString(R.string.status_not_baptized).substring(0, 1);
							String pioneerMark = activity.getString(R.string.status_pioneer).substring(0, 1);

							StyleSheet.Sheet.Row groupRow = sheet.addRows(4);
							groupRow.setHeight(20.0F);
							int rowIndex = groupRow.rowNumber;
							// Starting at -3 puts the first group's block at column 0 (-3 + 3).
							int column = -3;
							String lastGroup = null;
							while(true)
							{
								String group;
								// A null idGroup goes under the no-group label, whatever GroupDesc
								// holds.
								if(cursor.isNull(colIdGroup))
									group = activity.getString(R.string.no_group);
								else
									group = StringUtils.clean(cursor.getString(colGroupDesc));

								int groupColumn;
								// A new group writes its header in groupColumn, merged with the
								// name column, sets three widths (mark, name, spacer) and resets
								// rowIndex so members list under it. Example: group A with two
								// members, then group B: A uses columns 0 to 1, B uses 3 to 4, and
								// both lists start one row below the group row.
								if(!StringUtils.areEqual(lastGroup, group))
								{
									// each group gets its own block of three columns
									groupColumn = column + 3;
									groupRow.setText(groupColumn, group).setStyle(groupStyle);
									int groupRowIndex = groupRow.rowNumber;
									int nameColumn = column + 4;
									sheet.mergeCells(groupColumn, groupRowIndex, nameColumn, groupRowIndex);
									sheet.setColumnWidth(groupColumn, 2.96F);
									sheet.setColumnWidth(nameColumn, 21.92F);
									sheet.setColumnWidth(column + 5, 2.22F);
									rowIndex = groupRow.rowNumber;
								}
								else
								{
									// Same group: keep the current block's column.
									group = lastGroup;
									groupColumn = column;
								}

								// Each person takes the next row in the current block.
								rowIndex++;
								StyleSheet.Sheet.Row row = sheet.getRow(rowIndex);
								String mark;
								// Status 4 gives the new mark and 3 the not-baptized mark. The
								// pioneer mark is appended, so a pioneer with Status 3 gets two
								// characters.
								if(cursor.getInt(colStatus) == 4)
									mark = newMark;
								else if(cursor.getInt(colStatus) == 3)
									mark = notBaptizedMark;
								else
									mark = "";
								if(cursor.getInt(colPioneer) == 1)
									mark = mark.concat(pioneerMark);
								row.setText(groupColumn, mark).setStyle(markStyle);
								int nameColumn = groupColumn + 1;
								row.setText(nameColumn, cursor.getString(colFullName));

								// The loop exits only here, after the last row. It merges row 1
								// from column 0 through the last name column, adds a right-aligned
								// italic footer with today's date, saves the workbook, and shares
								// it when saving returns a URI.
								if(!cursor.moveToNext())
								{
									sheet.mergeCells(0, 1, nameColumn, 1);
									StyleSheet.CellXf footerStyle = sheet.createCellStyle();
									(footerStyle.font = sheet.workbook.createFont()).italic = true;
									footerStyle.alignment = new StyleSheet.Alignment(StyleSheet.Alignment.HorizontalAlignment.Right);
									StyleSheet.Sheet.Row footerRow = sheet.addRows(2);
									footerRow.setText(nameColumn, DateUtils.today().format(activity)).setStyle(footerStyle);
									footerRow.setSpan(groupColumn + 2);

									Uri uri = exporter.saveSheetAs(activity, workbook, title);
									if(uri != null)
									{
										FileExportUtils.shareXlsxWithText(target, uri, activity,
												activity.getString(R.string.spreadsheet_publishers), title,
												ActionUtils.eightSentinel, R.drawable.ic_spreadsheet, null,
												ActionUtils.getPublishersLabel(activity));
									}
									break;
								}
								// Remembers the current group and block for the next row's
								// comparison.
								lastGroup = group;
								column = groupColumn;
							}
						}
					}
					catch(Error e)
					{
						ErrorReporter.reportError(e, activity);
					}
					catch(Exception e)
					{
						ErrorReporter.reportException(e, activity);
					}
					finally
					{
						dbHelper.close();
						if(cursor != null)
							cursor.close();
					}
				}
			}
		};
	}

	/**
	 * Returns the comma-joined _id of checked rows that have an Email. Checked rows without one
	 * are unchecked and named in one message. Example: checked ids 4 and 9 with email and 7
	 * without give "4,9", and row 7 ends up unchecked.
	 */
	public String getSelectedIds()
	{
		StringBuilder idSet = new StringBuilder();
		StringBuilder namesNoEmail = new StringBuilder();
		
		int iIdContact = -1;
		int iEmail = -1;
		int iFullName = -1;
		for(int i = 0; i < listView.getCount(); i ++)
		{
			if(listView.isItemChecked(i))
			{
				Object item = listView.getItemAtPosition(i);
				
	    		// Only cursor items are data rows; other items, such as headers, are skipped.
	    		if(item instanceof Cursor)
	    		{
	    			Cursor row = (Cursor)item;
	    			// Column indexes are looked up once, from the first checked row, because every
	    			// row comes from the same cursor.
	    			if(iIdContact == -1)
		    		{
	    				iIdContact = row.getColumnIndexOrThrow("_id");
	    				iEmail = row.getColumnIndexOrThrow("Email");
	    				iFullName = row.getColumnIndexOrThrow("FullName");
		    		}
	    				
	    			if(!row.isNull(iEmail))
	    			{
	    				idSet.append(",");
	                    idSet.append(row.getLong(iIdContact));
	    			}
	    			else
	    			{
	    				namesNoEmail.append(", ");
	    				namesNoEmail.append(row.getString(iFullName));
	    				listView.setItemChecked(i, false);
	    			}
				}
			}
		}
		
		if(namesNoEmail.length() > 0)
		{
			Context context = this.context;
			ErrorReporter.showMessage(context,
                    StringUtils.format(context, R.string.error_no_email,
			    	namesNoEmail.substring(2)));
		}

		// substring(1) drops the leading comma. When no row qualifies, the result is an empty
		// string.
		if(idSet.length() > 0)
			return idSet.substring(1);
		return "";
	}
	
	public String buildQueryArgs()
	{
        // candidates is true when assignmentArgs carries Option -220.
        return buildSelectColumns(context, sortMenuId, sortAscending, option, groupBy, listType, isOptionSet());
	}

    private static String formatDayOfWeek(Context context, Cursor cursor, String colDayOfWeek)
    {
        // The column name is DayOfWeek plus the prefix, e.g. DayOfWeekPrev.
        return DateUtils.getDayOfWeekName(context, cursor.getInt(cursor.getColumnIndexOrThrow(colDayOfWeek)));
    }
    
    /**
     * Builds "date (weekday hour)" from the prefixed columns, leaving the hour out when
     * timeVisible is false. When frequencyVisible is set and Frequency is not 100, it appends a
     * bullet and the frequency. Example: prefix Next reads DayOfWeekNext and HourStartNext.
     */
    private static String formatScheduleLine(Context context, DateUtils.CivilDate date, View view, Cursor mCursor, String dayPrefix, boolean timeVisible, boolean frequencyVisible)
    {
        StringBuilder resultText = new StringBuilder(date.format(context));
        
        resultText.append(" (");
        resultText.append(formatDayOfWeek(context, mCursor, "DayOfWeek" + dayPrefix));

        if(timeVisible)
        {
            resultText.append(" ");
            resultText.append(mCursor.getString(mCursor.getColumnIndexOrThrow("HourStart" + dayPrefix)));
        }
        
        resultText.append(")");
        
        if(frequencyVisible)
        {
            int frequency = mCursor.getInt(mCursor.getColumnIndexOrThrow("Frequency"));
            if(frequency != 100)
            {
                resultText.append(" \u2022 ");
                resultText.append(formatFrequency(context, frequency));
            }
        }

        return resultText.toString();
    }

	/**
	 * Brother cells in assignment-date mode show the photo, status, last date with frequency, and
	 * details text built from the _id column.
	 */
	private static SimpleCursorAdapter.ViewBinder createBrothersViewBinder(Context context, Bundle arguments,
	        ContactPhotoLoader imageLoader, boolean hasContactsPermission)
	{
		return new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View v, Cursor mCursor, int columnIndex)
			{
				if(columnIndex == mCursor.getColumnIndex("IdContact"))
					return loadContactPhoto(imageLoader, hasContactsPermission, v, mCursor, columnIndex);
				if(columnIndex == mCursor.getColumnIndex("Status"))
					return bindStatusText(context, v, mCursor, columnIndex);
				if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDateLast))
				{
					// The date comes from the Last-prefixed columns. An empty date hides the view.
					DateUtils.CivilDate date = new DateUtils.CivilDate(mCursor, "Last");
					if(date.isEmpty())
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						int frequency = mCursor.getInt(mCursor.getColumnIndex("Frequency"));
						String frequencyText = formatFrequency(context, frequency);
						((TextView)v).setText(StringUtils.join(date.format(context), frequencyText));
					}
					return true;
				}
				if(columnIndex == mCursor.getColumnIndex("_id"))
				{
					String text;
					// The arguments bundle maps each person id, as a string, to text shown in the
					// details view.
					if(arguments != null)
						text = arguments.getString(String.valueOf(mCursor.getLong(columnIndex)));
					else
						text = null;

					int colAssignment = mCursor.getColumnIndex("Assignment");
					// colAssignment > 0 also rejects a missing column (-1). The assignment date
					// comes from the arguments, or from today when there are none.
					if(colAssignment > 0 && !mCursor.isNull(colAssignment))
					{
						DateUtils.CivilDate date = arguments != null ? new DateUtils.CivilDate(arguments)
								: DateUtils.today();
						String assignment = PersonUtils.getAssignmentText(context, mCursor, colAssignment, date, "");
						if(assignment != null)
							text = StringUtils.concatNullable(text, " \u2022 ".concat(assignment));
					}

					if(StringUtils.isEmpty(text))
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						((TextView)v).setText(text);
					}
					return true;
				}
				return false;
			}
		};
	}
 
	/**
	 * Publisher cells without Option -220 show the previous date with time and frequency, the next
	 * date with time only, and the transport icon when Transport is 1.
	 */
	private static SimpleCursorAdapter.ViewBinder createTransportViewBinder(Context context, Bundle arguments,
            ContactPhotoLoader imageLoader, boolean hasContactsPermission)
    {
        return new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View v, Cursor mCursor, int columnIndex)
            {
                if(columnIndex == mCursor.getColumnIndex("IdContact"))
                    return loadContactPhoto(imageLoader, hasContactsPermission, v, mCursor, columnIndex);
                if(columnIndex == mCursor.getColumnIndex("Status"))
                    return bindStatusText(context, v, mCursor, columnIndex);
                if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDatePrev))
                {
					DateUtils.CivilDate date = new DateUtils.CivilDate(mCursor, "Prev");
					if(date.isEmpty())
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						((TextView)v).setText(formatScheduleLine(context, date, v, mCursor, "Prev", true, true));
					}
                    return true;
                }
                if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDateNext))
                {
					DateUtils.CivilDate date = new DateUtils.CivilDate(mCursor, "Next");
					if(date.isEmpty())
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						((TextView)v).setText(formatScheduleLine(context, date, v, mCursor, "Next", true, false));
                    }
                    return true;
                }
                if(columnIndex == mCursor.getColumnIndex("Transport"))
                {
                    if(mCursor.getInt(columnIndex) == 1)
                        v.setVisibility(View.VISIBLE);
                    else
                        v.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        };
    }
    
	/**
	 * Used only when hasOption holds, so arguments is non-null where CivilDate(arguments) is
	 * built. Shows the last date with frequency, the previous date unless it falls on the same
	 * day, and the next date, coloring dates near the meeting date.
	 */
	private static SimpleCursorAdapter.ViewBinder createPublishersViewBinder(Context context, Bundle arguments,
	        ContactPhotoLoader imageLoader, boolean hasContactsPermission)
	{
		return new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View v, Cursor mCursor, int columnIndex)
			{
				if(columnIndex == mCursor.getColumnIndex("IdContact"))
					return loadContactPhoto(imageLoader, hasContactsPermission, v, mCursor, columnIndex);
				if(columnIndex == mCursor.getColumnIndex("Status"))
					return bindStatusText(context, v, mCursor, columnIndex);
				if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDateLast))
				{
					DateUtils.CivilDate date = new DateUtils.CivilDate(mCursor, "Last");
					if(date.isEmpty())
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						((TextView)v).setText(formatScheduleLine(context, date, v, mCursor, "Last", true, true));
					}
					return true;
				}
				if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDatePrev))
				{
					DateUtils.CivilDate datePrev = new DateUtils.CivilDate(mCursor, "Prev");
					DateUtils.CivilDate dateLast = new DateUtils.CivilDate(mCursor, "Last");
					// The previous date shows its frequency only when there is no last date;
					// otherwise the last-date line already carries it.
					if(!datePrev.isEmpty() && !datePrev.isSameDay(dateLast))
					{
						v.setVisibility(View.VISIBLE);
						TextView textView = (TextView)v;
						// A previous date within three days of the arguments date, on either side,
						// gets the bad color (e.g. two days apart). Otherwise it is ok when there
						// is no last date, and off when there is one.
						textView.setText(formatScheduleLine(context, datePrev, v, mCursor, "Prev", true, dateLast.isEmpty()));

						// highlight dates within three days of the meeting
						if(Math.abs(datePrev.daysBetween(new DateUtils.CivilDate(arguments))) <= 3)
							textView.setTextColor(CommonHelper.getColor(context, R.color.color_feedback_bad));
						else if(dateLast.isEmpty())
							textView.setTextColor(CommonHelper.getColor(context, R.color.color_feedback_ok));
						else
							textView.setTextColor(CommonHelper.getColor(context, R.color.color_feedback_off));
					}
					else
						v.setVisibility(View.GONE);
					return true;
				}
				if(columnIndex == mCursor.getColumnIndex(ScheduleDatabase.colDateNext))
				{
					DateUtils.CivilDate date = new DateUtils.CivilDate(mCursor, "Next");
					if(date.isEmpty())
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						TextView textView = (TextView)v;
						textView.setText(formatScheduleLine(context, date, v, mCursor, "Next", true, false));
	
						// The next date uses the same three-day window, with no ok case.
						if(Math.abs(new DateUtils.CivilDate(arguments).daysBetween(date)) <= 3)
							textView.setTextColor(CommonHelper.getColor(context, R.color.color_feedback_bad));
						else
							textView.setTextColor(CommonHelper.getColor(context, R.color.color_feedback_off));
					}
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Assignment cells show up to three assignment lines, an assistant count, and the person's
	 * other midweek parts.
	 */
	private static SimpleCursorAdapter.ViewBinder createAssignmentViewBinder(Context context,
			ContactPhotoLoader imageLoader, boolean hasContactsPermission)
	{
		return new SimpleCursorAdapter.ViewBinder()
		{
			@Override
			public boolean setViewValue(View v, Cursor mCursor, int columnIndex)
			{
				if(columnIndex == mCursor.getColumnIndex("IdContact"))
					return loadContactPhoto(imageLoader, hasContactsPermission, v, mCursor, columnIndex);
				if(columnIndex == mCursor.getColumnIndex("AssignmentPrev"))
					return bindAssignmentText(context, v, mCursor, columnIndex, "Prev");
				if(columnIndex == mCursor.getColumnIndex("AssignmentNext"))
					return bindAssignmentText(context, v, mCursor, columnIndex, "Next");
				if(columnIndex == mCursor.getColumnIndex("AssignmentRecent"))
					return bindAssignmentText(context, v, mCursor, columnIndex, "Recent");
				if(columnIndex == mCursor.getColumnIndex("AssignmentAssistant"))
				{
					// A count of 0 hides the view. Other counts pick the plural form of
					// assistant_pattern for that number.
					int assistantCount = mCursor.getInt(columnIndex);
					if(assistantCount == 0)
						v.setVisibility(View.GONE);
					else
					{
						v.setVisibility(View.VISIBLE);
						((TextView)v).setText(context.getResources().getQuantityString(R.plurals.assistant_pattern, assistantCount, Integer.valueOf(assistantCount)));
					}
					return true;
				}
				if(columnIndex == mCursor.getColumnIndex("idChairmanLAMM"))
				{
                    // Lists the midweek parts whose id column equals this row's _id. Counselor
                    // checks two id columns and living checks three. With no match the view is
                    // hidden.
                    long personId = mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
                    StringBuilder assignmentsText = new StringBuilder();
					if(mCursor.getLong(columnIndex) == personId)
					{
					    assignmentsText.append(", ");
					    assignmentsText.append(context.getString(R.string.brief_chairman));
					}
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idTreasures")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.topic_treasures));
                    }
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idGems")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.topic_gems));
                    }
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idCounselor1")) == personId
                    		|| mCursor.getLong(mCursor.getColumnIndexOrThrow("idCounselor2")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.assignment_counselor));
                    }
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idLiving1")) == personId
                    		|| mCursor.getLong(mCursor.getColumnIndexOrThrow("idLiving2")) == personId
                    		|| mCursor.getLong(mCursor.getColumnIndexOrThrow("idLiving3")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.topic_living));
                    }
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idCongregationBS")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.brief_congregationBS));
                    }
                    if(mCursor.getLong(mCursor.getColumnIndexOrThrow("idReaderBS")) == personId)
                    {
                        assignmentsText.append(", ");
                        assignmentsText.append(context.getString(R.string.assignment_reader_bible_study));
                    }
                    
                    if(assignmentsText.length() == 0)
                    	v.setVisibility(View.GONE);
                    else
                    {
                    	v.setVisibility(View.VISIBLE);
                    	((TextView)v).setText(" \u2022 " + assignmentsText.substring(2));
                    }
					return true;
				}
				return false;
			}
		};
	}

	public void setFilter(String constraint)
	{
		// Reloads only when the text changes. filterText must be non-null, since equals is called
		// on it.
		if(!filterText.equals(constraint))
		{
			filterText = constraint;
			reloadList();
		}
	}

	private String getSortColumn()
	{
		// Only menus 11 and 12 map to a column name; every other menu gives null.
		int sortMenuId = this.sortMenuId;
		if(sortMenuId == 11)
			return "FullName";
		if(sortMenuId == 12)
			return "LastName";
		return null;
	}

	/**
	 * Every sort change goes through here, so sortColumn stays in step with sortMenuId.
	 */
	private void setSortColumn(int sortMenuId, boolean sortAscending, int option)
	{
		this.option = option;
		this.sortMenuId = sortMenuId;
		this.sortAscending = sortAscending;

		sortColumn = getSortColumn();
	}

	/**
	 * The two spreadsheet menu ids build the import workbook; every other id builds a shared
	 * report. Each call starts a new thread. The CharSequence arguments are cast to String, so
	 * they must be String instances or null.
	 */
	public void startExport(FileExportUtils.ExportMode target, int menuId, CharSequence subject, CharSequence body,
			CharSequence footer, String account)
	{
		(menuId != R.id.export_spreadsheet && menuId != R.id.share_spreadsheet
				? new Thread(createShareRunnable(target, menuId, getActivity(), (String)subject, (String)body, (String)footer, account))
				: new Thread(createExportRunnable(target, menuId, getActivity(), (String)subject, (String)body, account))).start();
	}

	public void exportGroups(FileExportUtils.ExportMode target)
	{
		FragmentActivity activity = getActivity();
		// The order-by text is built now, on the calling thread, and passed to the runnable.
		new Thread(createGroupsExportRunnable(target, activity, buildQueryArgs())).start();
	}

	public void setArgs(long groupId, int idMenuSort, boolean ascending, int option, boolean groupBy,
			boolean multipleChoice, long familyId, String familyName, boolean filerParent,
			boolean editingMode, Bundle assignmentArgs)
	{
		// Sets every field that the adapter and loader read. listType is reset to Students; the
		// per-type setters overwrite it after this call.
		setSortColumn(idMenuSort, ascending, option);
		this.groupId = groupId;
		this.groupBy = groupBy;
		this.multipleChoice = multipleChoice;
		this.familyId = familyId;
		this.familyName = familyName;
		this.filerParent = filerParent;
		this.editingMode = editingMode;
		this.assignmentArgs = assignmentArgs;
		
		listType = ListType.Students;
	}
	
	public static boolean hasOption(Bundle assignmentArgs)
	{
		if(assignmentArgs == null)
			return false;
		// getInt gives 0 for a missing Option key, so only an explicit -220 counts.
		return assignmentArgs.getInt("Option") == -220;
	}
	
	public void setStudentArgs(long familyId, String familyName,
			boolean filerParent, boolean editingMode)
	{
		// Uses groupId -2, menu 23, ascending order, option 0, no grouping, single choice and no
		// bundle.
		setArgs(-2L, 23, true, 0, false,
				false, familyId, familyName, filerParent, editingMode, null);
	}

	private boolean isOptionSet()
	{
		return hasOption(assignmentArgs);
	}
	
	/**
	 * Marks a new adapter as needed when group headers toggle, the sort moves into or out of the
	 * birth/baptism menus, or option enters or leaves -2000, since buildAdapter picks layouts on
	 * exactly these. Example: changing the sort from 13 to 5 sets reloadRequired.
	 */
	public void updateArgs(long groupId, int idMenuSort, boolean ascending, int option, boolean groupBy)
	{
		if(isGroupDescShown(this.option, this.groupBy) != isGroupDescShown(option, groupBy))
			reloadRequired = true;
		else if(isGroupedType(this.sortMenuId) != isGroupedType(idMenuSort))
			reloadRequired = true;
		else if((this.option == -2000) != (option == -2000))
			reloadRequired = true;
		
		this.groupId = groupId;
		this.groupBy = groupBy;
		setSortColumn(idMenuSort, ascending, option);
		
		// Before the loader is ready only the fields change, and the flag stays set for a later
		// call.
		if(isLoaderReady())
		{
			// The old adapter is removed before the reload and the new one is built after it, so
			// no old-layout adapter is attached while the new query runs.
			if(reloadRequired)
				setAdapter(null);
			reloadList();
			if(reloadRequired)
				reloadAdapter();
		}
	}
	
	public void refresh(long groupId)
	{
	    // Each of these setters re-runs updateArgs with one value changed and the rest taken from
	    // the current fields.
	    updateArgs(groupId, sortMenuId, sortAscending, option, groupBy);
	}

	public void setGroupBy(boolean groupBy)
	{
		updateArgs(groupId, sortMenuId, sortAscending, option, groupBy);
	}

	public void setOption(int option)
	{
		updateArgs(groupId, sortMenuId, sortAscending, option, groupBy);
	}

	public void setSort(int idMenuSort, boolean ascending)
	{
		updateArgs(groupId, idMenuSort, ascending, option, groupBy);
	}

	public void setBrothersArgs(long groupId, int idMenuSort, boolean ascending, int option,
					boolean groupBy, boolean multipleChoice, Bundle meeting)
	{
		setArgs(groupId, idMenuSort, ascending, option, groupBy,
				multipleChoice, 0L, null, false, false, meeting);
		// Set after setArgs, which resets it.
		listType = ListType.Brothers;
	}
	
	public void setPublishersArgs(long groupId, int idMenuSort, boolean ascending, int option,
	                boolean groupBy, boolean multipleChoice, Bundle meeting)
	{
	    setArgs(groupId, idMenuSort, ascending, option, groupBy,
	                    multipleChoice, 0L, null, false, false, meeting);
		listType = ListType.Publishers;
	}
	
	public void setAssignmentArgs(long groupId, int idMenuSort, boolean ascending, int option,
			boolean groupBy, Bundle meeting)
	{
		// Assignment lists always allow multiple choice.
		setArgs(groupId, idMenuSort, ascending, option, groupBy,
						true, 0L, null, false, false, meeting);
		listType = ListType.Assignments;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		hasOptionsMenu = true;
		// imageLoader must exist before reloadAdapter or onDestroy use it.
		imageLoader = new ContactPhotoLoader(context);
		if(assignmentArgs != null)
			titleResId = R.string.action_assignment_meeting;
	}

	public void reloadList()
	{
	    restartLoader(false, getLoaderArgs());
	}

	public void reloadAdapter()
	{
		// Clears cached photos, installs a new adapter from the current fields and clears
		// reloadRequired.
		imageLoader.clear();
		setAdapter(listAdapter = createAdapter());
		reloadRequired = false;
	}

	public void setRefreshing(boolean refreshing)
	{
		this.refreshing = refreshing;
		refreshingSet = true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		imageLoader.clear();
	}
	
	@Override
	public void restoreState(Bundle state)
	{
		// Reads the same keys saveState writes. A missing ListModeKey reads as 0, which is
		// Students.
		sortMenuId = state.getInt("IdMenuSort");
		sortAscending = state.getBoolean("sortASC");
		groupBy = state.getBoolean("GroupBy");
		option = state.getInt(ItemKey);
		familyId = state.getLong("idFamily");
		familyName = state.getString("FamilyName");
		filerParent = state.getBoolean(FilerParentKey);
		editingMode = state.getBoolean(EditingModeKey);
		listType = ListType.fromValue(state.getInt(ListModeKey));
		assignmentArgs = state.getBundle("Assignment");
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor data)
	{
		restoreCheckedItems(loader, (Cursor)data);
	}

	@Override
	public void restoreCheckedItems(Loader loader, Cursor cursor)
	{
		// After the base restore, if the bundle has ListIds and nothing is checked yet, checks
		// each row whose Checked column is 1. The header count shifts positions: with one header,
		// cursor row 2 maps to list position 3.
		super.restoreCheckedItems(loader, cursor);
		Bundle assignmentArgs = this.assignmentArgs;
		if(assignmentArgs != null && assignmentArgs.containsKey("ListIds") 
				&& CommonHelper.getCheckedItemCount(listView) == 0 && cursor != null && cursor.moveToFirst())
		{
			int colChecked = cursor.getColumnIndexOrThrow("Checked");
			int headerCount = getHeaderCount();
			int i = 0;
			do
			{
				if(cursor.getInt(colChecked) == 1)
					listView.setItemChecked(i + headerCount, true);
				// The loop ends when moveToPosition fails after the last row.
				i++;
			} while(cursor.moveToPosition(i));
		}
	}

	@Override
	public void updateTitle()
	{
	    // The family filter subtitle comes first. Otherwise, with a bundle, an option other than
	    // -2020 and a list type other than Assignments, the subtitle shows the date (today if
	    // empty), the weekday and start time for publishers, and an assignment label. The adapter
	    // is then always rebuilt and the loader started.
	    if(familyId != 0L && !filerParent)
    	{
    		if(canShowSubtitle())
		    	setSubtitle(true,
		    			StringUtils.format(context, R.string.prefix_filter,
		    					familyName));
    	}
    	else if(assignmentArgs != null && option != -2020
    			&& listType != ListType.Assignments && canShowSubtitle())
    	{
    		DateUtils.CivilDate date = new DateUtils.CivilDate(assignmentArgs);
    		if(date.isEmpty())
    			date = DateUtils.today();
			StringBuilder subtitle = new StringBuilder(date.format(context));
			if(listType == ListType.Publishers)
			{
				subtitle.append(" (");
				subtitle.append(date.getDayOfWeek(context));
				
				String time = assignmentArgs.getString("HourStart");
				if(!StringUtils.isEmpty(time))
				{
					subtitle.append(" ");
					subtitle.append(time);
				}
				subtitle.append(")");
			}
			String assignment;
			// Assistant requests name the student when idStudent is present. Otherwise the label
			// comes from the assignment number, then from a Hint string, and is null when neither
			// exists.
			if(isAssignmentAssistant())
			{
				if(assignmentArgs.containsKey("idStudent"))
					assignment = context.getString(R.string.assignment_assistant_for,
							assignmentArgs.getString("StudentName"));
				else
					assignment = context.getString(R.string.assignment_assistant);
			}
			else if(assignmentArgs.containsKey("Assignment"))
				assignment = PersonUtils.getAssignmentName(context, assignmentArgs.getInt("Assignment"), date);
			else if(assignmentArgs.containsKey("Hint"))
				assignment = assignmentArgs.getString("Hint");
			else
				assignment = null;
				
			setSubtitle(true, StringUtils.join(subtitle.toString(), assignment));
    	}

	    setAdapter(listAdapter = createAdapter());
	    initLoader(getLoaderArgs());
	}
	
	@Override
	public void saveState(Bundle state)
	{
		// Besides the fields restoreState reads, stores the order-by text under KEY_ORDER_BY,
		// which the loader reads.
		state.putInt("IdMenuSort", sortMenuId);
		state.putBoolean("sortASC", sortAscending);
		state.putBoolean("GroupBy", groupBy);
		state.putInt(ItemKey, option);
		state.putLong("idFamily", familyId);
		state.putString("FamilyName", familyName);
		state.putBoolean(FilerParentKey, filerParent);
		state.putBoolean(EditingModeKey, editingMode);
		state.putInt(ListModeKey, listType.getValue());
		state.putBundle("Assignment", assignmentArgs);
		state.putString(KEY_ORDER_BY, buildQueryArgs());
	}

	@Override
	public Loader onCreateLoader(int id, Bundle state)
	{
        return new ScheduleCursorLoader(context, state);
	}

	/**
	 * Copies all query arguments from the bundle at construction, so a field change takes effect
	 * only through a restart with a new bundle.
	 */
	public static final class ScheduleCursorLoader extends CursorLoader
    {
        private final Context context;
        private final String sortKey;
        private final String filterKey;
        /**
         * Read from KEY_GROUP_ID and passed as the group argument to every query.
         */
        private final long assignmentKey;
        private final int option;
        private final long familyId;
        private final boolean filerParent;
        private final boolean editingMode;
        private boolean groupBy;
        private final ListType listType;
        private final Bundle assignmentArgs;

        public ScheduleCursorLoader(Context context, Bundle state)
        {
            super(context);
            this.context = context;
            sortKey = state.getString(KEY_ORDER_BY);
            filterKey = state.getString(ARG_FILTER_TEXT);
            assignmentKey = state.getLong(KEY_GROUP_ID);
            option = state.getInt(ItemKey);
            familyId = state.getLong("idFamily");
            filerParent = state.getBoolean(FilerParentKey);
            editingMode = state.getBoolean(EditingModeKey);
            groupBy = state.getBoolean("GroupBy");
            listType = ListType.fromValue(state.getInt(ListModeKey));
            assignmentArgs = state.getBundle("Assignment");
        }

        @Override
		public Cursor loadInBackground()
		{
        	ScheduleDatabase databaseHelper = new ScheduleDatabase(context, true);
            Cursor c;
            try
            {
            	databaseHelper.open();
            	
            	long familyId = this.familyId;
                if(familyId != 0L)
                    c = databaseHelper.getFamilyMembers(sortKey, filterKey, assignmentKey, option, groupBy, familyId, filerParent, editingMode);
                else if(listType == ListType.Brothers)
    	            c = databaseHelper.getBrothers(sortKey, filterKey, assignmentKey, option, groupBy, assignmentArgs);
                else if(listType == ListType.Publishers)
                    c = databaseHelper.getPublishers(sortKey, filterKey, assignmentKey, option, groupBy, assignmentArgs);
                else if(listType == ListType.Assignments)
    	            c = databaseHelper.getAssignmentRecipients(sortKey, filterKey, assignmentKey, option, groupBy, assignmentArgs);
                else
	                c = databaseHelper.getStudents(sortKey, filterKey, assignmentKey, option, groupBy, assignmentArgs);
	            
                if(c == null)
                    return null;
                
    			if(isGroupDescShown(option, groupBy))
    				return new CheckableListFragment.GroupedCursor(c);
                // getCount makes the cursor run its query here on the background thread, before
                // finally closes the helper.
                c.getCount();
            }
            finally
            {
            	databaseHelper.close();
            }
            return c;
		}
    }

/**
 * Builds a shared report sheet from the fragment's fields at run time. The query is chosen by
 * family first, then personName, then list type. The menu id sets the sheet title, which column
 * groups appear, and the sort key passed to rankKeyForListType.
 */
static class ReportLoaderTask implements Runnable {
    final GroupingSettings settings;
    final Activity activity;
    final int menuId;
    final String title;
    final String subtitle;
    final FileExportUtils.ExportMode exportMode;
    final String personName;
    final String footer;

    ReportLoaderTask(GroupingSettings s, Activity activity, String personName, int cat, String subtitle1, FileExportUtils.ExportMode mode, String subtitle, String footer) {
        this.settings = s;
        this.activity = activity;
        this.personName = personName;
        this.menuId = cat;
        this.title = subtitle1;
        this.exportMode = mode;
        this.subtitle = subtitle;
        this.footer = footer;
    }

    @Override
    public void run () {
        Cursor cursor = null;
        ScheduleDatabase database = new ScheduleDatabase(activity, true);

        try {
            database.open();

            if (settings.familyId != 0L)
                cursor = database.getEligibleStudents(settings.buildQueryArgs(), "", settings.groupId, settings.option, settings.groupBy, settings.familyId, true, false, true);
            else if (personName != null)
                cursor = database.queryStudentsByName(settings.buildQueryArgs(), personName, settings.listType, true, false);
            else if (settings.listType == GroupingSettings.ListType.Brothers)
                cursor = database.queryStudentRowsFull(settings.buildQueryArgs(), "", settings.groupId, settings.option, settings.groupBy, settings.assignmentArgs, true, false);
            else if (settings.listType == GroupingSettings.ListType.Publishers)
                cursor = database.queryStudentsFull(settings.buildQueryArgs(), "", settings.groupId, settings.option, settings.groupBy, settings.assignmentArgs, true, false);
            else cursor = database.searchPersonsWithFlag(settings.buildQueryArgs(), "", settings.groupId, settings.option, settings.groupBy, settings.assignmentArgs, true);

            // Defaults for menus not listed below: no title, the full name column only, and sort
            // key 500.
            String publisherTitle = null;
            int sortKey = 500;
            boolean hasOptions = false;
            boolean complicated = false;
            boolean useFullName = true;
            boolean businessContact = false;

            // Cbe menus add part columns (hasOptions) with key 502. Lmmo menus add part columns
            // plus status, dates, contact and notes (complicated) with key 503. Brother-info menus
            // add contact columns with key 501. Publisher menus split the name into first and
            // last.
            switch (menuId) {
                case R.id.cbe_menu_item_sub_print_cbe:
                case R.id.schedule_menu_item_sub_cbe:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolCbe);
                    hasOptions = true;
                    sortKey = 502;
                    break;
                case R.id.cbe_menu_item_sub_print_lmmo:
                case R.id.schedule_menu_item_sub_lmmo:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolLmmo);
                    complicated = true;
                    sortKey = 503;
                    break;
                case R.id.cbe_menu_item_sub_print_brother_info:
                case R.id.schedule_menu_item_sub_brother_info:
                    publisherTitle = activity.getString(R.string.brotherreport_menu);
                    businessContact = true;
                    sortKey = 501;
                    break;
                case R.id.cbe_menu_item_sub_print_publishers:
                case R.id.schedule_menu_item_sub_publishers:
                    publisherTitle = activity.getString(R.string.shareMeetingSchedulesToolMinistry_Publisher);
                    useFullName = false;
                    break;

                default:
                    break;
            }

            ColumnRenderer renderer = null;
            // ColumnRenderer is created only when part columns are added; otherwise null goes to
            // the share call.
            if (hasOptions || complicated)
                renderer = new ColumnRenderer(this);

            Border wb = new Border(activity, cursor);
            wb.title = this.title;

            if (useFullName)
                wb.addColumn("FullName", R.string.colName, 3.0F);
            else {
                wb.addColumn("FirstName", R.string.colFirstName, 2.5F);
                wb.addColumn("LastName", R.string.colLastName, 2.5F);
            }

            if (hasOptions || complicated) {

                ActionUtils.ProfileFlags profile = new ActionUtils.ProfileFlags(activity);

                // Brother columns: Prayers for Cbe or Lmmo, the eight Lmmo parts, Chairman for Cbe
                // or Ptc, and ReaderW for Cbe only.
                if (settings.listType == GroupingSettings.ListType.Brothers) {
                    if (profile.profileCbe || profile.profileLmmo)
                        wb.addColumn("Prayers", R.string.prayers, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("ChairmanLAMM", R.string.chairmanLAMM, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Treasures", R.string.treasures, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Gems", R.string.gems, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("discussion", R.string.discussion, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Counselor", R.string.counselor, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("Living", R.string.living, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("CongregationBS", R.string.colConductor, 1.6F);
                    if (profile.profileLmmo)
                        wb.addColumn("ReaderBS", R.string.colReader, 1.6F);

                    if (profile.profileCbe || profile.profilePtc)
                        wb.addColumn("Chairman", R.string.chairman, 1.6F);

                    if (profile.profileCbe)
                        wb.addColumn("ReaderW", R.string.weekend_meeting_reader, 1.6F);
                } else if (settings.listType == GroupingSettings.ListType.Publishers) {
                    // ColumnRenderer depends on this order: FieldServiceMeeting's header spans it
                    // and the next column, and PublicWitnessing's spans it and the next two.
                    wb.addColumn("FieldServiceMeeting", R.string.fieldServiceMeeting, 1.6F);
                    wb.addColumn("FieldServiceMeetingFrequency", R.string.colFrequency, 1.5F);
                    wb.addColumn("PublicWitnessing", R.string.type_public_witness, 1.6F);
                    wb.addColumn("PublicWitnessingFrequency", R.string.colFrequency, 1.5F);
                    wb.addColumn("PublicMetropolitan", R.string.colCircuit, 1.6F);
                    wb.addColumn("GroupDesc", R.string.lblGroup, 2.7F);

                } else {
                    wb.addColumn("BibleReading", R.string.colDayCbs_StudentReading, 1.6F);
                    wb.addColumn("Assistant", R.string.colDayMS_Assistant, 1.6F);
                    wb.addColumn("InitialCall", R.string.colDayMS_StudentStart, 1.6F);
                    wb.addColumn("ReturnVisits", R.string.colDayMS_ReturnRevisit, 1.6F);
                    wb.addColumn("Explaining", R.string.colDayMS_StudentExplain, 1.6F);
                    wb.addColumn("BibleStudy", R.string.colDayMS_BibleStudy, 1.6F);
                    wb.addColumn("Talk", R.string.colDayMS_Talk, 1.6F);
                    wb.addColumn("Frequency", R.string.colFrequency, 1.5F);
                }
            }

            if (complicated) {
                wb.addColumn("Status", R.string.colPersonStatus, 2.2F);
                wb.addColumn("Pioneer", R.string.abbrev_pioneer, 1.2F);
                wb.addColumn("SexMF", R.string.prompt_sex, 1.3F);
                wb.addColumn(ScheduleDatabase.yearBirth, R.string.prompt_lbl_birth, 1.7F);
                wb.addColumn(ScheduleDatabase.yearBapt, R.string.prompt_lbl_baptism, 1.7F);
            }

            if ((businessContact || complicated)) {
                wb.addColumn("PhoneMobile", R.string.colPhoneMobile, 2.2F);
                wb.addColumn("Email", R.string.usr_registration_email, 3.8F);
            }

            if (
                    complicated
            )
                wb.addColumn("Notes", R.string.lblNotes, 5.0F);

            // The menu-derived sort key goes to rankKeyForListType together with the list type,
            // group and option.
            FileExportUtils.shareSheetForMode(exportMode, cursor, wb, publisherTitle, renderer, activity, subtitle, footer, ActionUtils.rankKeyForListType(settings.listType, settings.groupId, settings.option, sortKey), R.drawable.ic_action_mail, null, ActionUtils.getMeetingsLabel(activity));
        } catch (Error ex) {
            ErrorReporter.reportError(ex, activity);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, activity);
        }
        finally {
            database.closeHelper();
            FileExportUtils.closeCursor(cursor);
        }
    }


/**
 * Report hooks. writeCell returns true for cells it handled. writeTotalHeader at column 0 may
 * insert a header row and records resumeIndex. writeTotal uses resumeIndex as the start of each
 * column SUM, so it depends on the column 0 header call having run.
 */
static class ColumnRenderer implements BorderSide {
    final ReportLoaderTask task;
    /**
     * Index of the first data row, set by writeTotalHeader at column 0.
     */
    int resumeIndex;
    /**
     * Set at column 0 from the menu and list type, and read by the later columns.
     */
    public boolean publisherView = false;
    /**
     * The inserted header row; set only when publisherView is true.
     */
    Sheet.Row currentCell;
    /**
     * Bordered, centered style used for the inserted header cells.
     */
    CellXf cellStyle;

    ColumnRenderer(ReportLoaderTask task) {
        this.task = task;
    }

    @Override
    public boolean writeCell(Sheet sheet, Cursor cursor, int sourceColumn, int destinationColumn, Sheet.Row dataRow) {
        // Sex is written as a localized word rather than a number.
        if (sourceColumn == cursor.getColumnIndex("SexMF")) {
            // 1 = male
            int sex = cursor.getInt(sourceColumn);
            dataRow.setString(destinationColumn, sex == 1 ? task.activity.getString(R.string.male) : task.activity.getString(R.string.female));
            return true;
        }
        else if (
            (sourceColumn == cursor.getColumnIndex("BibleReading") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Assistant") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("InitialCall") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReturnVisits") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Explaining") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("BibleStudy") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Talk") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Pioneer") && (cursor.getInt(sourceColumn) == 0)) ||

                    (sourceColumn == cursor.getColumnIndex("Prayers") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ChairmanLAMM") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Treasures") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Gems") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("discussion") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Counselor") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Living") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("CongregationBS") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReaderBS") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Chairman") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("ReaderW") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("FieldServiceMeeting") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicWitnessing") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicMetropolitan") && (cursor.getInt(sourceColumn) == 0)) ||
                    (sourceColumn == cursor.getColumnIndex("Frequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100)) ||
                    (sourceColumn == cursor.getColumnIndex("PublicWitnessingFrequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100)) ||
                    (sourceColumn == cursor.getColumnIndex("FieldServiceMeetingFrequency") && (cursor.isNull(sourceColumn) || cursor.getInt(sourceColumn) == 100))
            ) return true;

        else if (sourceColumn == cursor.getColumnIndex("Status")) {
            // Status indexes the status_labels array. An out-of-range value leaves the cell empty
            // but still counts as handled.
            int status = cursor.getInt(sourceColumn);
            String[] labels = task.activity.getResources().getStringArray(R.array.status_labels);
            if (status >= 0 && status < labels.length)
                dataRow.setString(destinationColumn, labels[status]);

            return true;
        }

        return false;
    }

    @Override
    public void writeTotalHeader(Sheet sheet, Cursor cursor, int sourceColumn, Sheet.Cell cell, Sheet.Row dataRow) {

        // Column 0 comes first and sets the state the later columns read: publisherView,
        // cellStyle, currentCell and resumeIndex.
        if (cell.column == 0) {
            ReportLoaderTask currentTask = task;
            // Only Cbe and Lmmo menus can set publisherView, and only for publisher lists. Other
            // menus keep its current value, false on a new renderer.
            switch (currentTask.menuId) {
                case R.id.cbe_menu_item_sub_print_cbe:
                case R.id.cbe_menu_item_sub_print_lmmo:
                case R.id.schedule_menu_item_sub_cbe:
                case R.id.schedule_menu_item_sub_lmmo:
                    publisherView = currentTask.settings.listType == GroupingSettings.ListType.Publishers;
                    break;
                default:
                    break;
            }
            if (publisherView) {
                // The header cell's border side is set to thin, and the same style value is
                // applied to the new header style below.
                BorderPr.BorderStyle borderStyle = cell.getStyle().border.side.style = BorderPr.BorderStyle.thin;
                (cellStyle = sheet.registerFormat(cell.getStyle())).border = sheet.createBorder();
                CellXf style = cellStyle;
                style.border.side.style = borderStyle;
                style.alignment = new Alignment(Alignment.VerticalAlignment.Center, Alignment.HorizontalAlignment.Center);

                // insert a header row above the data
                Sheet.Row headerRow = currentCell = sheet.insertRow(dataRow.rowNumber);
                // The data row moves down by one and lastRow follows it. For example, dataRow 4
                // becomes 5 and lastRow is set to 5.
                int nextRow = dataRow.rowNumber + 1;
                dataRow.rowNumber = nextRow;
                sheet.lastRow = nextRow;
                int column = cell.column;
                // Column 0's range runs from the inserted row down to the moved data row.
                sheet.addFormatRange(
                        column,
                        headerRow.rowNumber,
                        column,
                        nextRow);
            } else {
                // Without the publisher layout no row is inserted; the header row's height is
                // adjusted and total cells wrap text.
                dataRow.adjustHeight(12.0F);
                sheet.getTotalFormat().alignment.wrapText = 1;
            }

            // save this row, to use with the total of every column's row beneath it.
            resumeIndex = dataRow.rowNumber + 1;
        } else if (sourceColumn == cursor.getColumnIndex("PublicWitnessing")) {
            if (publisherView) {
                // The PublicWitnessing label spans three columns: itself, its frequency and
                // PublicMetropolitan.
                currentCell.setString(cell.column, task.settings.context.getString(R.string.meetingDayOfWeekPubTalk)).setStyle(cellStyle);
                int column = cell.column;
                int headerRowNumber = currentCell.rowNumber;
                sheet.addFormatRange(
                        column,
                        headerRowNumber,
                        column + 2,
                        headerRowNumber);
            }
        } else if (sourceColumn == cursor.getColumnIndex("FieldServiceMeeting")) {
            if (publisherView) {
                // The FieldServiceMeeting label spans itself and its frequency.
                currentCell.setString(cell.column, task.settings.context.getString(R.string.scheduleTime)).setStyle(cellStyle);
                int column = cell.column;
                int headerRowNumber = currentCell.rowNumber;
                sheet.addFormatRange(
                        column,
                        headerRowNumber,
                        column + 1,
                        headerRowNumber);
            }
        } else if (
                sourceColumn != cursor.getColumnIndex("FieldServiceMeetingFrequency") &&
                        sourceColumn != cursor.getColumnIndex("PublicWitnessingFrequency") &&
                        sourceColumn != cursor.getColumnIndex("PublicMetropolitan")) {
            // Every column outside the three covered by the two spans above merges vertically from
            // the inserted row down to the data row.
            if (publisherView) {
                // merge the header cell down to the data row
                int column = cell.column;
                sheet.addFormatRange(
                        column,
                        currentCell.rowNumber,
                        column,
                        dataRow.rowNumber);
            }
        }
    }

    @Override
    public void writeTotal(Sheet sheet, Cursor cursor, int sourceColumn, int destinationColumn, Sheet.Row dataRow) {
        // Column 0 gets the number-sign label. Flag columns get a SUM from resumeIndex to the row
        // just above the total row: resumeIndex 5 with the total on row 12 sums rows 5 to 11.
        // Other columns get an empty bordered cell.
        if (destinationColumn == 0) {
            dataRow.setString(destinationColumn, task.activity.getString(R.string.workbookNumberSign)).setStyle(sheet.getBorderedFormat());
        } else if (
                sourceColumn == cursor.getColumnIndex("BibleReading") || sourceColumn == cursor.getColumnIndex("Assistant") ||
                        sourceColumn == cursor.getColumnIndex("InitialCall") || sourceColumn == cursor.getColumnIndex("ReturnVisits") ||
                        sourceColumn == cursor.getColumnIndex("Explaining") || sourceColumn == cursor.getColumnIndex("BibleStudy") ||
                        sourceColumn == cursor.getColumnIndex("Talk") || sourceColumn == cursor.getColumnIndex("Pioneer") ||

                        sourceColumn == cursor.getColumnIndex("Prayers") || sourceColumn == cursor.getColumnIndex("ChairmanLAMM") ||
                        sourceColumn == cursor.getColumnIndex("Treasures") || sourceColumn == cursor.getColumnIndex("Gems") ||
                        sourceColumn == cursor.getColumnIndex("discussion") || sourceColumn == cursor.getColumnIndex("Counselor") ||
                        sourceColumn == cursor.getColumnIndex("Living") || sourceColumn == cursor.getColumnIndex("CongregationBS") ||
                        sourceColumn == cursor.getColumnIndex("ReaderBS") || sourceColumn == cursor.getColumnIndex("Chairman") ||
                        sourceColumn == cursor.getColumnIndex("ReaderW") || sourceColumn == cursor.getColumnIndex("PublicWitnessing") ||
                        sourceColumn == cursor.getColumnIndex("FieldServiceMeeting")) {
            // column total
            dataRow.setSum(destinationColumn, resumeIndex, dataRow.rowNumber - 1).setStyle(sheet.getBorderedFormat());
        } else {
            dataRow.createCell(destinationColumn).setStyle(sheet.getBorderedFormat());
        }
    }
}
}
}
