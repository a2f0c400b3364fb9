/*
 * Static helpers that the schedule screens call to read single database rows into Bundles, start
 * detail and save activities with the right extras, build list ordering, compute integer keys and
 * format display text. Each database helper opens its own ScheduleDatabase and closes it in a
 * finally block. The exceptions are the insert methods, which use a database the caller has
 * already opened. pendingListIds is state shared between handleSelectionResult and those insert
 * methods: ids picked in a list stay there until a parent row is linked to them. SelectionState
 * keeps a chosen set as two parallel strings, comma-joined ids and "; "-joined names, and
 * ProfileFlags stores four profile switches in the "meeting" preferences.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

public abstract class ActionUtils {

	public static String sortAscKey = "SortAsc";
	public static final String KEY_INCLUDE_HIDDEN = "IncludeHidden";
	public static long noneIdSentinel = -10L;
	// Ids picked in a list screen, linked to the next parent that gets inserted.
	public static String pendingListIds = "";
	public static int minusFiveFlag = -5;
	public static int fourSentinel = -4;
	public static int fiveSentinel = -5;
	public static int sevenSentinel = -7;
	public static int eightSentinel = -8;

	/**
	 * An idStudent of 0 opens the blank save form built from status, status89 and idTask. Any
	 * other id loads the student row, and on success opens the detail screen with the row's
	 * FullName and Favorite. If the load fails it gets null back and opens nothing.
	 */
	public static void openStudentForEdit(Activity activity, long idStudent,
			int status, String status89, long idTask, int requestCode) {
		if (idStudent == 0L)
			openStudentSaveWithStatus(activity, status, status89, idTask,
					requestCode);
		else {
			Bundle student = loadStudentBundle(idStudent, activity);
			if (student != null)
				openStudentDetail(activity, idStudent,
						student.getString("FullName"),
						student.getInt("Favorite"), requestCode);
		}
	}

	/**
	 * Each label getter passes a tag, two resource ids and a negative number to
	 * CommonHelper.logEventAndReturn and returns the string it gives back.
	 */
	public static String getMeetingsLabel(Context context) {
		return CommonHelper.logEventAndReturn(context, "meetings",
				2131755596, 2131230954, -5);
	}

	public static String getPublishersLabel(Context context) {
		return CommonHelper.logEventAndReturn(context, "publishers",
				2131755875, 2131230942, -8);
	}

	public static String getOutlinesLabel(Context context) {
		return CommonHelper.logEventAndReturn(context, "Outlines",
				2131755739, 2131230958, -7);
	}

	public static String getImportLabel(Context context) {
		return CommonHelper.logEventAndReturn(context, "import",
				2131755773, 2131230844, -8);
	}

	public static String getS89Label(Context context) {
		return CommonHelper.logEventAndReturn(context, "S89",
				2131755435, 2131230935, -6);
	}

	/**
	 * The builder is created for the table with true, and then the default name ordering is
	 * appended, so rows come back sorted by name.
	 */
	public static String buildTableQuery(Context context, String table) {
		BaseDatabase.OrderBuilder query = new BaseDatabase.OrderBuilder(table, true);
		query.addNameOrderDefault(context, false);
		return query.toString();
	}

	public static String buildStudentQuery(Context ctx) {
		return buildTableQuery(ctx, "students");
	}

	/**
	 * Orders by idCongregation ascending first and only then by name, so students of one
	 * congregation sit together and are alphabetical within it.
	 */
	public static String buildStudentsByCongregationQuery(Context ctx) {
		BaseDatabase.OrderBuilder query = new BaseDatabase.OrderBuilder("students", true);
		query.addAscending("idCongregation");
		query.addNameOrderDefault(ctx, false);
		return query.toString();
	}

	/**
	 * A null result Intent does nothing. Otherwise the "ListIds" extra is passed with id and flags
	 * to syncFamilyLinks on a database opened with false, as the writing helpers here do.
	 * Exceptions propagate to the caller after the helper is closed.
	 */
	public static void importListIds(Context ctx, long id, Intent data,
			boolean flags) {
		if (data != null) {
			ScheduleDatabase db = new ScheduleDatabase(ctx, false);
			try {
				String ids = data.getExtras().getString("ListIds");
				db.open();
				db.syncFamilyLinks(id, ids, flags);
			} finally {
				db.closeHelper();
			}
		}
	}

	/**
	 * Adds one menu item per student returned for excludeName, and adds nothing when excludeName
	 * is empty. The item's group is the Favorite column and its item id is the negated row id cast
	 * to int, so a handler recovers the row id by negating it again. Order numbers start at 5 and
	 * rise by one per row. Errors are logged rather than thrown, and the cursor and database are
	 * closed either way.
	 */
	public static void populateStudentMenu(Context context, ContextMenu menu,
			String excludeName) {
		if (!StringUtils.isEmpty(excludeName)) {
			ScheduleDatabase db = new ScheduleDatabase(context, true);
			Cursor cursor = null;
			try {
				db.open();
				cursor = db.getStudentsSortedByName(excludeName);
				if (cursor != null && cursor.moveToFirst()) {
					int idxId = cursor.getColumnIndex("_id");
					int idxName = cursor.getColumnIndex("FullName");
					int idxFavorite = cursor.getColumnIndex("Favorite");
					int i = 5;
					do {
						int group = cursor.getInt(idxFavorite);
						// Negating keeps student items apart from any positive item ids; for
						// example, row 42 becomes item id -42.
						int id = (int) -cursor.getLong(idxId);
						String name = cursor.getString(idxName);
						menu.add(group, id, i, name);
						i++;
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				ErrorReporter.logError(ex, context);
			} finally {
				if (cursor != null)
					cursor.close();
				db.closeHelper();
			}
		}
	}

	/**
	 * Reads "ListIds" into pendingListIds before anything else. When IdParent is -2 nothing is
	 * linked, and the ids stay pending for the next insertPublicTalkSubject, insertServiceGroup or
	 * insertCongregation call.
	 */
	public static void handleSelectionResult(int requestCode, int resultCode,
			Intent data, Activity activity) {
		pendingListIds = data.getExtras().getString("ListIds");
		long idParent = data.getExtras().getLong("IdParent");
		if (idParent != -2L) {
			ScheduleDatabase db = new ScheduleDatabase(activity, false);
			try {
				db.open();
				// The request code chooses which link call is made. If the call returns false the
				// method returns at once: the finally block still closes the database, but no
				// message is shown and pendingListIds is left as it is. After a successful link,
				// the matching list screen is opened.
				switch (requestCode) {
				case 1015:
					if (!db.existsPublicTalk(pendingListIds, idParent)) {
						return;
					}
					GeneralPreference.OpenListPublicTalkSubject(activity);
					break;
				case 1016:
					if (!db.linkServiceGroup(pendingListIds, idParent)) {
						return;
					}
					LocalCongregationPreference.OpenListGroupsService(activity);
					break;
				case 1025:
					if (!db.hasStudentInCongregation(pendingListIds, idParent)) {
						return;
					}
					GeneralPreference.OpenListCongregation(activity);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ErrorReporter.showError(ex, activity);
			} finally {
				db.closeHelper();
			}
			ErrorReporter.showMessage(activity, 2131755139);
			pendingListIds = "";
		}
	}

	/**
	 * The caller owns db and must have opened it. The pending ids are linked only when there are
	 * some and the insert did not return -1. They are cleared only in that case, so a failed
	 * insert keeps them for the next attempt.
	 */
	public static long insertPublicTalkSubject(String name, ScheduleDatabase db) {
		long id = db.insertPublicTalkSubject(name);
		if (pendingListIds.length() != 0 && id != -1L) {
			db.existsPublicTalk(pendingListIds, id);
			pendingListIds = "";
		}
		return id;
	}

	/**
	 * Same pattern as insertPublicTalkSubject: link the pending ids to the new group row, then
	 * clear them, only when the insert succeeded.
	 */
	public static long insertServiceGroup(String name, ScheduleDatabase db) {
		long id = db.insertServiceGroup(name);
		if (pendingListIds.length() != 0 && id != -1L) {
			db.linkServiceGroup(pendingListIds, id);
			pendingListIds = "";
		}
		return id;
	}

	/**
	 * Same pattern again, with the view passed through to insertCongregation; pending ids are
	 * linked to the new congregation and cleared only if its id is not -1.
	 */
	public static long insertCongregation(String name, View view,
			ScheduleDatabase db) {
		long id = db.insertCongregation(name, view);
		if (pendingListIds.length() != 0 && id != -1L) {
			db.hasStudentInCongregation(pendingListIds, id);
			pendingListIds = "";
		}
		return id;
	}

	/**
	 * Read pattern shared by the load*Bundle helpers below: open a database with true, fetch the
	 * row by id, and copy its first row into a Bundle. Any exception is logged and turned into a
	 * null result. The finally block closes the cursor and helper even after the return value has
	 * been computed.
	 */
	public static Bundle loadCongregationBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getCongregation(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadLocationBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getLocation(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	/**
	 * Takes an int id, unlike the long ids of the other loaders, and otherwise follows the same
	 * open, read, close pattern.
	 */
	public static Bundle loadGroupBundle(int id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getGroup(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadMidweekBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getMidweekAssignment(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadWeekendBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getWeekendAssignment(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadArrangementBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getArrangement(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadPublicTalkBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getPublicTalk(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadAssignmentBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getAssignment(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadPublisherBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getPublisherSchedule(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadStudentBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getStudent(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	/**
	 * Returns the first row of the unassigned public talks for the date with excludeId left out,
	 * or null after a logged error.
	 */
	public static Bundle loadBundleForSelection(DateUtils.CivilDate date,
			long excludeId, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getUnassignedPublicTalksExcluding(date, excludeId);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	/**
	 * Returns the first row of the special-week query for the date, or null when the read fails.
	 */
	public static Bundle loadBundleForStudents(DateUtils.CivilDate date,
			Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.querySpecialWeek(date);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadLocationDetailBundle(long locationId, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getLocationDetail(locationId);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	/**
	 * Builds each string with a leading separator and then strips it: the first character of ids
	 * and the first two of names. For example, rows (4, "A") and (9, "B; C") give ids "4,9" and
	 * names "A; B, C". Any "; " inside a name becomes ", " so that removeAt can later split the
	 * two strings in step. idsPrev is set equal to ids, so a fresh state reports no changes. The
	 * cursor is always closed here, including when getColumnIndexOrThrow throws.
	 */
	public static SelectionState readSelectionFromCursor(Cursor cursor) {
		SelectionState state = new SelectionState();
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int idxId = cursor.getColumnIndexOrThrow("_id");
				int idxName = cursor.getColumnIndexOrThrow("Name");
				do {
					ids.append(",");
					ids.append(cursor.getLong(idxId));
					names.append("; ");
					names.append(cursor.getString(idxName).replace("; ", ", "));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (ids.length() == 0)
			state.ids = "";
		else
			state.ids = ids.substring(1);
		state.idsPrev = state.ids;
		if (names.length() == 0)
			state.names = "";
		else
			state.names = names.substring(2);
		return state;
	}

	/**
	 * A null input gives null. A blank input gives a new SelectionState whose three fields are
	 * left unset, without opening the database. Otherwise the names are looked up for the id list,
	 * and the cursor is closed by readSelectionFromCursor. A failure is logged and returns null.
	 */
	public static SelectionState parseSelection(Context context,
			String idsString) {
		if (idsString == null)
			return null;
		if (idsString.trim().length() == 0)
			return new SelectionState();
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			return readSelectionFromCursor(db.getStudentNames(idsString));
		} catch (Exception ex) {
			ErrorReporter.logError(ex, context);
			return null;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * Starts from 0 and keeps that value if opening or querying fails, so callers get type 0 on
	 * error.
	 */
	public static int getInitialSelectionType(DateUtils.CivilDate date,
			Context context) {
		int result = 0;
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			result = db.getSpecialWeekType(date);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, context);
		} finally {
			db.closeHelper();
		}
		return result;
	}

	/**
	 * Returns false when the query throws, which looks the same to the caller as having no entry
	 * for the date.
	 */
	public static boolean hasEntryForDate(DateUtils.CivilDate date,
			long excludeId, Context context) {
		ScheduleDatabase db = new ScheduleDatabase(context, true);
		try {
			db.open();
			return db.hasEntryForDate(date, excludeId);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, context);
			return false;
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * Visiting and symposium types each add their own flag extra set to 1, and the none type adds
	 * neither. A speakerId of -5 leaves out the idCongregation extra; any other value, including
	 * 0, is passed as idCongregation.
	 */
	public static void openSpeakerDetailForType(Activity activity,
			SpeakerListActivity.SpeakerType type, long speakerId,
			int requestCode) {
		Intent intent = new Intent(activity, SpeakerDetailSave.class);
		if (type == SpeakerListActivity.SpeakerType.visiting)
			intent.putExtra("Visiting", 1);
		else if (type == SpeakerListActivity.SpeakerType.symposium) {
			intent.putExtra("Symposium", 1);
		}
		if (speakerId != -5L)
			intent.putExtra("idCongregation", speakerId);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openSpeakerForId(Activity activity, long id,
			int requestCode) {
		openSpeakerDetailForType(activity, SpeakerListActivity.SpeakerType.none,
				id, requestCode);
	}

	/**
	 * An id of 0 opens the save form with the given type and 0L, so an idCongregation extra of 0
	 * is attached. Any other id loads the speaker row and opens its detail screen. It does nothing
	 * if the row cannot be loaded.
	 */
	public static void openSpeakerForEdit(Activity activity, long id,
			SpeakerListActivity.SpeakerType type, int requestCode) {
		if (id == 0L)
			openSpeakerDetailForType(activity, type, 0L, requestCode);
		else {
			Bundle speaker = loadSpeakerBundle(id, activity);
			if (speaker != null)
				openSpeakerDetail(activity, id,
						speaker.getString("FullName"),
						speaker.getInt("Favorite"), requestCode);
		}
	}

	/**
	 * A null bundle, such as one from a failed loadSpeakerBundle, starts nothing. Otherwise every
	 * key in the bundle becomes an extra of the save screen.
	 */
	public static void openSpeakerSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle == null)
			return;
		Intent intent = new Intent(activity, SpeakerDetailSave.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openSpecialEventSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, SpecialEventsDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * The detail screens for speakers and students receive the same three extras: _id, FullName
	 * and Favorite.
	 */
	public static void openSpeakerDetail(Activity activity, long id,
			String fullName, int favorite, int requestCode) {
		Intent intent = new Intent(activity, SpeakerDetailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("FullName", fullName);
		intent.putExtra("Favorite", favorite);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openStudentDetail(Activity activity, long id,
			String fullName, int favorite, int requestCode) {
		Intent intent = new Intent(activity, StudentDetailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("FullName", fullName);
		intent.putExtra("Favorite", favorite);
		activity.startActivityForResult(intent, requestCode);
	}

	public static Bundle loadAbsenceBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getAbsence(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadSpecialEventBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getSpecialEvent(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	public static Bundle loadSpeakerBundle(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		Cursor cursor = null;
		try {
			db.open();
			cursor = db.getSpeaker(id);
			return CommonHelper.firstRowToBundle(cursor);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			db.closeHelper();
		}
	}

	/**
	 * Expects the menu info of an AdapterView item, and the cast throws for any other kind.
	 * info.id is the row id of the pressed list item, which is then loaded like any other id.
	 */
	public static Bundle loadAbsenceFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadAbsenceBundle(info.id, ctx);
	}

	public static Bundle loadArrangementFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadArrangementBundle(info.id, ctx);
	}

	public static Bundle loadAssignmentFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadAssignmentBundle(info.id, ctx);
	}

	public static Bundle loadStudentFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadStudentBundle(info.id, ctx);
	}

	public static Bundle loadMidweekFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadMidweekBundle(info.id, ctx);
	}

	public static Bundle loadLocationFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadLocationBundle(info.id, ctx);
	}

	public static Bundle loadSpecialEventFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadSpecialEventBundle(info.id, ctx);
	}

	public static Bundle loadSpeakerFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadSpeakerBundle(info.id, ctx);
	}

	public static Bundle loadPublicTalkFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadPublicTalkBundle(info.id, ctx);
	}

	public static Bundle loadPublisherFromMenu(ContextMenu.ContextMenuInfo menuInfo,
			Context ctx) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		return loadPublisherBundle(info.id, ctx);
	}

	/**
	 * Writes through a database opened with false. An exception from clearFamilyOperation reaches
	 * the caller after the helper is closed.
	 */
	public static void deleteById(Context ctx, long id) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, false);
		try {
			db.open();
			db.clearFamilyOperation(id);
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * The count helpers below catch nothing: database errors propagate to the caller, although the
	 * finally block still closes the helper first.
	 */
	public static long countByTitle(Context ctx, CharSequence title) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		try {
			db.open();
			return db.countMatchingTitles(title.toString());
		} finally {
			db.closeHelper();
		}
	}

	public static long countBySequence(Context ctx, CharSequence value) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		try {
			db.open();
			return db.countMatchingValues(value.toString());
		} finally {
			db.closeHelper();
		}
	}

	public static long countByNameAndId(Context ctx, CharSequence fullName,
			long id) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		try {
			db.open();
			return db.countStudentsForTask(fullName.toString(), id);
		} finally {
			db.closeHelper();
		}
	}

	public static long countByName0To(Context ctx, CharSequence name,
			String excludeValue) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		try {
			db.open();
			return db.countStudents(name.toString(), excludeValue);
		} finally {
			db.closeHelper();
		}
	}

	/**
	 * Unlike the other counters, this one logs any exception and returns 0 instead of throwing.
	 * The finally block runs before either return.
	 */
	public static long queryCountById(long id, Context ctx) {
		ScheduleDatabase db = new ScheduleDatabase(ctx, true);
		try {
			db.open();
			return db.countCongregationStudents(id);
		} catch (Exception ex) {
			ErrorReporter.logError(ex, ctx);
		} finally {
			db.closeHelper();
		}
		return 0L;
	}

	public static void openAbsenceSave(Activity activity, Bundle bundle,
			int requestCode) {
		Intent intent = new Intent(activity, AbsenceDetailSave.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openArrangementSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, ArrangementDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * The group id is attached only when it is positive, so 0 or a negative value opens a save
	 * form with no preset group.
	 */
	public static void openArrangementForGroup(Activity activity, long groupId,
			int requestCode) {
		Intent intent = new Intent(activity, ArrangementDetailSave.class);
		if (groupId > 0L)
			intent.putExtra("idGroup", groupId);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openAssignmentSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, AssignmentDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openLocationSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, LocationDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openLocationForGroup(Activity activity, long groupId,
			int requestCode) {
		Intent intent = new Intent(activity, LocationDetailSave.class);
		if (groupId > 0L)
			intent.putExtra("idGroup", groupId);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openLocationDetail(Activity activity, long id,
			String name, int requestCode) {
		Intent intent = new Intent(activity, LocationDetailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("Name", name);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openMidweekAssignmentSave(Activity activity,
			Bundle bundle, int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, MidweekAssignmentDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openTaskAssignmentSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, TaskAssignmentDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openPublicTalkSave(Activity activity, Bundle bundle,
			int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, PublicTalkDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Delegates with an empty title. Unlike openArrangementForGroup, the idGroup extra is always
	 * attached, even when it is not positive.
	 */
	public static void openPublicTalkForGroup(Activity activity, long groupId,
			int requestCode) {
		openPublicTalkForGroupTitled(activity, "", groupId, requestCode);
	}

	public static void openPublicTalkForGroupTitled(Activity activity,
			String title, long groupId, int requestCode) {
		Intent intent = new Intent(activity, PublicTalkDetailSave.class);
		intent.putExtra("idGroup", groupId);
		intent.putExtra("Title", title);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openPublicTalkDetail(Activity activity, long id,
			int number, String title, int requestCode) {
		Intent intent = new Intent(activity, PublicTalkDetailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("Number", number);
		intent.putExtra("Title", title);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openPublisherScheduleSave(Activity activity,
			Bundle bundle, int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openPublisherScheduleForPublisher(Activity activity, 
			long publisherId, String publisherName, int requestCode) {
		Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
		intent.putExtra("idPublisher", publisherId);
		intent.putExtra("PublisherName", publisherName);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openServiceAssignmentSave(Activity activity, 
			Bundle bundle, int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, ServiceAssignmentDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openServiceAssignmentNew(Activity activity, 
			int requestCode) {
		Intent intent = new Intent(activity, ServiceAssignmentDetailSave.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Both select helpers open the student list with one distinguishing flag and then hand over to
	 * startStudentSelection for the shared extras.
	 */
	public static void openStudentSelectForPublisher(Activity activity, 
			Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, StudentListActivity.class);
		intent.putExtra("SelectToPublisher", true);
		startStudentSelection(intent, activity, bundle, requestCode);
	}

	public static void openStudentSelectForOther(Activity activity, 
			Bundle bundle, int requestCode) {
		Intent intent = new Intent(activity, StudentListActivity.class);
		intent.putExtra("SelectToOther", true);
		startStudentSelection(intent, activity, bundle, requestCode);
	}

	/**
	 * Marks the list as a selection screen, sets IdItem to -2000 and nests the caller's bundle
	 * under the "Assistant" key before starting it for a result.
	 */
	private static void startStudentSelection(Intent intent, Activity activity, 
			Bundle bundle, int requestCode) {
		intent.putExtra("ForSelection", true);
		intent.putExtra("IdItem", -2000);
		intent.putExtra("Assistant", bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Always uses request code 184, so the caller's result handler must match that code. The
	 * filter is switched off here while the filter value is still passed along.
	 */
	public static void openStudentMultiSelect(Activity activity,
			long idStudent, String fullName, boolean filterValue) {
		Intent intent = new Intent(activity, StudentListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra("idStudent", idStudent);
		intent.putExtra("FullName", fullName);
		intent.putExtra(GroupingSettings.ExtraFilterEnabled, false);
		intent.putExtra(GroupingSettings.ExtraFilterValue, filterValue);
		activity.startActivityForResult(intent, 184);
	}

	public static void openStudentSave(Activity activity, Bundle bundle,
			int requestCode) {
		Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openStudentSaveWithDefaults(Activity activity,
			long idStudent, int status, String status89, int requestCode) {
		openStudentForEdit(activity, idStudent, status, status89, 0L,
				requestCode);
	}

	/**
	 * Status 5 is turned into Status 2 plus a Pioneer extra of 1; any other status is passed
	 * through unchanged. A non-empty status89 is used as the name of an extra whose value is 1.
	 * idTask is attached only when it is not 0.
	 */
	public static void openStudentSaveWithStatus(Activity activity, int status,
			String status89, long idTask, int requestCode) {
		Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
		if (status == 5) {
			intent.putExtra("Status", 2);
			intent.putExtra("Pioneer", 1);
		} else
			intent.putExtra("Status", status);
		if (!StringUtils.isEmpty(status89))
			intent.putExtra(status89, 1);
		if (idTask != 0L)
			intent.putExtra("idTask", idTask);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Status 0 with a null key name, so the form opens with only the Status extra.
	 */
	public static void openNewStudent(Activity activity, int requestCode) {
		openStudentWithStatus(activity, 0, requestCode);
	}

	public static void openStudentWithStatus(Activity activity, int status,
			int requestCode) {
		openStudentWithStatusName(activity, status, null, requestCode);
	}

	/**
	 * The fullName argument arrives in openStudentSaveWithStatus as its status89 parameter, so a
	 * non-empty value becomes an extra key set to 1.
	 */
	public static void openStudentWithStatusName(Activity activity, int status,
			String fullName, int requestCode) {
		openStudentSaveWithStatus(activity, status, fullName, 0L, requestCode);
	}

	public static void openAbsenceNew(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, AbsenceDetailSave.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openAssignmentNew(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, AssignmentDetailSave.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openAssignmentForStudent(Activity activity, long idStudent,
			String studentName, int requestCode) {
		Intent intent = new Intent(activity, AssignmentDetailSave.class);
		intent.putExtra("idStudent", idStudent);
		intent.putExtra("StudentName", studentName);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openWeekendAssignmentSave(Activity activity,
			Bundle bundle, int requestCode) {
		if (bundle != null) {
			Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static void openWeekendAssignmentForStudent(Activity activity,
			long idStudent, String studentName, int requestCode) {
		putStudentAndStart(activity, idStudent, studentName, requestCode,
				new Intent(activity, WeekendAssignmentDetailSave.class));
	}

	public static void openWeekendTalk(Activity activity, long idTalk,
			int number, String title, int requestCode) {
		Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
		intent.putExtra("idTalk", idTalk);
		intent.putExtra("Number", number);
		intent.putExtra("Title", title);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openWeekendForCongregation(Activity activity, 
			boolean hasCongregation, int requestCode) {
		Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
		intent.putExtra("idCongregation", -1L);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Fills in the caller's intent with the student id and name and starts it, so any target
	 * activity can be reused with these two extras.
	 */
	public static void putStudentAndStart(Activity activity, long idStudent,
			String studentName, int requestCode, Intent intent) {
		intent.putExtra("idStudent", idStudent);
		intent.putExtra("StudentName", studentName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the start date from the cursor, with fallback passed to the CivilDate constructor,
	 * and formats it with formatServiceYears.
	 */
	public static String formatServiceYearsFromCursor(Context ctx, int labelResId,
			Cursor cursor, String fallback) {
		return formatServiceYears(ctx, labelResId, new DateUtils.CivilDate(cursor, fallback));
	}

	/**
	 * An empty start date gives null. Otherwise whole years and months up to today are counted,
	 * and the month is reduced once more when today's day is earlier than the start day.
	 */
	public static String formatServiceYears(Context ctx, 
			int labelResId, DateUtils.CivilDate start) {
		if (start.isEmpty())
			return null;
		DateUtils.CivilDate now = DateUtils.today();
		int year = now.year - start.year;
		int month = now.month - start.month;
		// Borrowing a year when the month difference is negative, or zero but not yet reached,
		// keeps month in range. For example, from 2020-05-20 to 2024-03-10: year 4 and month -2
		// become 3 and 10, and the day check below makes the month 9.
		if (month < 0 || month == 0 && now.day < start.day) {
			year--;
			month += 12;
		}
		// This check also runs after the borrow above. For example, from 2024-03-20 to 2025-03-10:
		// year 1 and month 0 become 0 and 12, and then 11, which is the correct whole-month count.
		if (now.day < start.day)
			month--;
		String info;
		// Under a year, the month count drives the plural form. From a year up, the value shown is
		// fractional, e.g. 3 years 9 months gives 3 + 9/12 = 3.75, and the plural form follows the
		// whole years.
		if (year == 0) {
			info = ctx.getResources().getQuantityString(2131689472, month,
					Integer.valueOf(month));
		} else {
			float toDisplay = (float) year + (float) month / 12.0F;
			info = ctx.getResources().getQuantityString(2131689473, year,
					Float.valueOf(toDisplay));
		}
		return StringUtils.formatResource(ctx, labelResId, info);
	}

	/**
	 * Shifts baseKey by one, multiplies itemId by 100 when there is no number, and adds the two.
	 * For example, baseKey 2, itemId 3 and no number give 3 * 4000 + 300 = 12300.
	 */
	public static int computeWeightedKey(long baseKey, long itemId, boolean hasNumber) {
		long normalized = baseKey + 1L;
		long scaled = itemId;
		if (!hasNumber)
			scaled = scaled * 100L;
		return addIdToOffset(normalized * 4000L, (int) scaled);
	}

	/**
	 * The date-based rank keys below differ only in the base passed to computeHashForDate.
	 * alternateRankKey110000 passes the same base as this method and therefore returns the same
	 * key for the same arguments.
	 */
	public static int rankKey110000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(110_000, date, rank);
	}

	public static int alternateRankKey110000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(110_000, date, rank);
	}

	public static int rankKey120000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(120_000, date, rank);
	}

	public static int rankKey130000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(130_000, date, rank);
	}

	public static int rankKey140000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(140_000, date, rank);
	}

	public static int rankKey150000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(150_000, date, rank);
	}

	public static int rankKey160000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(160_000, date, rank);
	}

	public static int rankKey100000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(100_000, date, rank);
	}

	public static int rankKey200000(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(200_000, date, rank);
	}

	/**
	 * Folds the task into the number before hashing: idTask 2 with number 3 passes 3 + 2 * 100 =
	 * 203 along with idAssignment.
	 */
	public static int rankKey180000(long idTask, long idAssignment, int number) {
		return CommonHelper.computeHash(180_000, idAssignment, number + (int) idTask * 100);
	}

	public static int rankKey190000(long idTask, long idItem) {
		return CommonHelper.computeHash(190_000, idTask, (int) idItem);
	}

	public static int rankKey900(long id, int rank) {
		return CommonHelper.computeHash(900, id, rank);
	}

	/**
	 * Plain arithmetic rather than a hash: id 3 with rank 2 gives 3 * 1000 + 2 = 3002.
	 */
	public static int rankKey1000(long id, int rank) {
		return addIdToOffset(id * 1000L, rank);
	}

	/**
	 * The id is shifted by 7000 here, and by 6000 in rankKey300, before mixing with the base. Each
	 * sum is narrowed to int.
	 */
	public static int rankKey400(long id) {
		return CommonHelper.mixHash(400L, (int) (id + 7000L));
	}

	public static int rankKey300(long id) {
		return CommonHelper.mixHash(300L, (int) (id + 6000L));
	}

	public static int rankKey700(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(700, date, rank);
	}

	public static int rankKey600(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(600, date, rank);
	}

	public static int rankKey800(DateUtils.CivilDate date, int rank) {
		return CommonHelper.computeHashForDate(800, date, rank);
	}

	public static int rankKey0() {
		return CommonHelper.mixHash(0L, 388_000);
	}

	/**
	 * Both argument orders of addIdToOffset appear below. Here the id is the long that gets cast
	 * and 800000 is the offset, so id 5 gives 800005; keyForBase8000 swaps the roles, and id 5
	 * gives 8005.
	 */
	public static int keyForBase800000(long id) {
		return addIdToOffset(id, 800_000);
	}

	public static int keyForBase8000(long id) {
		return addIdToOffset(8000L, (int) id);
	}

	public static int keyForBase500000(long id) {
		return addIdToOffset(id, 500_000);
	}

	public static int keyForBase6000(long id) {
		return addIdToOffset(6000L, (int) id);
	}

	/**
	 * Returns offset plus id after narrowing id to int. Any long outside the int range is
	 * truncated before the addition, and the int sum can overflow.
	 */
	private static int addIdToOffset(long id, int offset) {
		return offset + (int) id;
	}

	public static int keyForBase7000(long id) {
		return addIdToOffset(7000L, (int) id);
	}

	/**
	 * Each index step is 200 wide above 5000. For example, index 2 with offset 7 gives 2 * 200 +
	 * 5000 + 7 = 5407.
	 */
	public static int rankKey5000IndexedByLetter(int index, int offset) {
		return addIdToOffset(index * 200 + 5000, offset);
	}

	/**
	 * Brothers add 100 and Publishers add 200 to the id before mixing; any other type keeps the id
	 * as it is. For example, Brothers with id 5 mixes 105 with base + offset.
	 */
	public static int rankKeyForListType(GroupingSettings.ListType type,
			long id, int base, int offset) {
		long number = id;
		if (type == GroupingSettings.ListType.Brothers)
			number += 100L;
		else if (type == GroupingSettings.ListType.Publishers)
			number += 200L;
		return CommonHelper.mixHash(number, base + offset);
	}

	/**
	 * Same idea with wider steps of 1500 and 3000, and a fixed 5000 added to the rank.
	 */
	public static int rankKey5000ForListType(GroupingSettings.ListType type,
			long id, int rank) {
		long number = id;
		if (type == GroupingSettings.ListType.Brothers)
			number += 1500L;
		else if (type == GroupingSettings.ListType.Publishers)
			number += 3000L;
		return CommonHelper.mixHash(number, rank + 5000);
	}

	public static int keyByDensity140(DateUtils.CivilDate date, int fallback) {
		return addIdToOffset(date.year * 140, fallback);
	}

	/**
	 * The id is scaled by 2000 and the year is shifted by 1234. For example, id 3 in 2024 gives
	 * 6000 + 3258 = 9258.
	 */
	public static int keyForBase2000(long id, DateUtils.CivilDate date) {
		return addIdToOffset(id * 2000L, date.year + 1234);
	}

	public static int keyForYear100(DateUtils.CivilDate date, int offset) {
		return addIdToOffset(date.year * 100, offset);
	}

	// Subtracts the sum of the comma-separated values from the offset.
	public static int keyForYearLessIds(DateUtils.CivilDate date, int offset,
			String ids) {
		String[] parts = ids.split(",");
		int total = 0;
		for (String part : parts) {
			total += CommonHelper.toInt(part);
		}
		return keyForYear100(date, offset - total);
	}

	/**
	 * The year is scaled by 248 and the month added, e.g. March 2024 gives 2024 * 248 + 3 =
	 * 501955.
	 */
	public static int keyForYearMonth(DateUtils.CivilDate date) {
		return addIdToOffset(date.year * 248, date.month);
	}

	// -2 stands for "use the year of the given date".
	public static int resolveYear(long value, DateUtils.CivilDate date) {
		if (value == -2L)
			return date.year;
		// Any value other than -2 is narrowed to int unchanged.
		return (int) value;
	}

	public static int keyFromHolder7000(CommonHelper.GroupItem item) {
		return addIdToOffset(7000L, (int) item.id);
	}

	/**
	 * When both parts are empty, only the resource text is appended. Otherwise the text is first,
	 * then the arrow, then second, e.g. "A" and "B" give "A➝ B". If only one part is empty, the
	 * arrow is still written.
	 */
	public static StringBuilder appendArrowPair(Context ctx, StringBuilder sb, 
			String first, String second) {
		if (StringUtils.isEmpty(first) && StringUtils.isEmpty(second)) {
			sb.append(ctx.getString(2131755405));
			return sb;
		}
		return appendWithArrow(sb, first).append(second);
	}

	/**
	 * Uses the same " ★" text and colour resource as appendFavoriteMark, but returns a new String
	 * instead of appending to a builder.
	 */
	public static String appendStar(String text, Context ctx) {
		return text.concat(CommonHelper.formatColoredTextWithColorRes(ctx, " \u2605", 2131099761));
	}

	public static StringBuilder appendFavoriteMark(StringBuilder sb, Context ctx) {
		sb.append(CommonHelper.formatColoredTextWithColorRes(ctx, " \u2605", 2131099761));
		return sb;
	}

	public static StringBuilder appendUnassigned(StringBuilder sb, Context ctx) {
		sb.append(CommonHelper.formatColoredTextFromRes(ctx, 2131755825, ctx.getString(2131755050)));
		return sb;
	}

	/**
	 * Appends the arrow and a trailing space right after the text and returns the same builder, so
	 * calls can be chained.
	 */
	public static StringBuilder appendWithArrow(StringBuilder sb, String text) {
		sb.append(text);
		sb.append("\u279d ");
		return sb;
	}

	/**
	 * For example, 42 gives "42%"; negative values keep their sign.
	 */
	public static String formatPercent(int value) {
		return String.valueOf(value).concat("%");
	}

	/**
	 * Four profile switches kept under fixed keys in the "meeting" preferences file, opened with
	 * mode 0, which is Context.MODE_PRIVATE.
	 */
	public static class ProfileFlags {
		public boolean profileCbe;
		public boolean profilePtc;
		public boolean profileLmmo;
		public boolean profileSo;

		/**
		 * Reading through a Context defaults every missing key to false.
		 */
		public ProfileFlags(Context context) {
			this(context.getSharedPreferences("meeting", 0), false);
		}

		public ProfileFlags(SharedPreferences prefs, boolean defaultValue) {
			profileCbe = prefs.getBoolean("PROFILE_CBE", defaultValue);
			profilePtc = prefs.getBoolean("PROFILE_PTC", defaultValue);
			profileLmmo = prefs.getBoolean("PROFILE_LMMO", defaultValue);
			profileSo = prefs.getBoolean("PROFILE_SO", defaultValue);
		}

		/**
		 * Writes all four switches in one editor. Because commit is synchronous, the return value
		 * tells whether the write reached storage.
		 */
		public boolean save(Context context) {
			SharedPreferences.Editor editor = context.getSharedPreferences("meeting", 0).edit();
			editor.putBoolean("PROFILE_CBE", profileCbe);
			editor.putBoolean("PROFILE_PTC", profilePtc);
			editor.putBoolean("PROFILE_LMMO", profileLmmo);
			editor.putBoolean("PROFILE_SO", profileSo);
			return editor.commit();
		}

		/**
		 * True as soon as at least one of the four switches is set.
		 */
		public boolean anyEnabled() {
			return profileCbe || profilePtc || profileLmmo || profileSo;
		}
	}

	/**
	 * ids and names are parallel lists, one comma-joined and one "; "-joined, so entry i of each
	 * describes the same item. idsPrev holds the ids as first loaded, which is how changes are
	 * detected.
	 */
	public static class SelectionState {
		protected String ids;
		protected String idsPrev;
		protected String names;

		public SelectionState() {
		}

		/**
		 * Reads the three values under prefix + "Ids", "IdsPrev" and "Names", the same keys
		 * saveToBundle writes. Every " ★" sequence is removed from the names, which is the text
		 * appendStar and appendFavoriteMark pass for colouring.
		 */
		public SelectionState(Bundle bundle,  String prefix) {
			ids = bundle.getString(prefix + "Ids");
			idsPrev = bundle.getString(prefix + "IdsPrev");
			String nm = bundle.getString(prefix + "Names");
			names = nm;
			if (nm != null)
				names = nm.replace(" \u2605", "");
		}

		protected boolean hasSelection() {
			return !StringUtils.isEmpty(ids);
		}

		/**
		 * Empties ids and names but leaves idsPrev, so a cleared state that once had ids reports
		 * hasChanges as true.
		 */
		protected void clear() {
			ids = "";
			names = "";
		}

		protected boolean hasChanges() {
			return !StringUtils.areEqual(ids, idsPrev);
		}

		protected boolean isChanged() {
			return hasChanges();
		}

		/**
		 * Splits both strings, copies every entry except the one at index, and joins the rest
		 * again with trimmed names. For example, ids "4,9,12" and names "A; B; C" with index 1
		 * become "4,12" and "A; C". An index out of range removes nothing. names must hold at
		 * least as many entries as ids.
		 */
		protected void removeAt(int index) {
			String[] idArray = ids.split(",");
			String[] nameArray = names.split("; ");
			StringBuilder newIds = new StringBuilder();
			StringBuilder newNames = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				if (i != index) {
					newIds.append(",");
					newIds.append(idArray[i]);
					newNames.append("; ");
					newNames.append(nameArray[i].trim());
				}
			}
			if (newIds.length() == 0)
				ids = "";
			else
				ids = newIds.substring(1);
			if (newNames.length() == 0)
				names = "";
			else
				names = newNames.substring(2);
		}

		/**
		 * Writes under the same three prefixed keys the Bundle constructor reads, so a state
		 * survives a save and restore round trip.
		 */
		protected void saveToBundle(Bundle bundle, String prefix) {
			bundle.putString(prefix + "Ids", ids);
			bundle.putString(prefix + "IdsPrev", idsPrev);
			bundle.putString(prefix + "Names", names);
		}
	}
}
