/*
 * Imports spreadsheet rows into the schedule database, one item kind per sheet. getItemsToImport
 * names the eight items and their sheets, getHowToImport builds the matching column help, and
 * GetImportListener returns a callback that reads the chosen workbook, walks its rows from row 2
 * and sends each one to importRow, which maps cells to a database call by item id. Every cell goes
 * through text, yes or isMale, so blanks, marks and sex values are read the same way everywhere.
 * The brothers layout depends on the profile flags, which both the help text and importBrother
 * read.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.meetingschedule.ActionUtils;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.export.FileExportUtils;
import xlsx.StyleSheet;

/**
 * Settings -> Import: reads the IMPORT_*_MS sheets that the lists export as importable
 * workbooks (sendReadyToImport), with the columns in the order those exports write them.
 */
public class ImportPreference extends ImportPreferenceBase {

	/**
	 * Item ids, also the positions in getItemsToImport and getHowToImport.
	 */
	private static final int ITEM_STUDENTS = 0, ITEM_PUBLISHERS = 1, ITEM_BROTHERS = 2, ITEM_ABSENCES = 3,
			ITEM_PUBLIC_TALKS = 4, ITEM_SPEAKERS = 5, ITEM_SERVICE_MEETINGS = 6, ITEM_PUBLIC_WITNESSING = 7;

	/**
	 * Groups of locations (locations.idGroup) that the two service sheets create their locations in.
	 */
	private static final int LOCATION_SERVICE_MEETING = 1, LOCATION_PUBLIC_WITNESSING = 2;

	/**
	 * Hours of one weekday of a publisher's availability schedule. ScheduleDatabase fills rowId
	 * with the schedule the hours belong to.
	 */
	public static class Times {
		public final int index;
		public final int dayOfWeek;
		/**
		 * Hours are kept as the strings given, not parsed.
		 */
		public final String hourStart;
		public final String hourEnd;
		/**
		 * The only field that is not final, so the schedule's row id can be set after the hours
		 * are built.
		 */
		public long rowId;

		public Times(int index, int dayOfWeek, String hourStart, String hourEnd) {
			this.index = index;
			this.dayOfWeek = dayOfWeek;
			this.hourStart = hourStart;
			this.hourEnd = hourEnd;
		}
	}

	public ImportPreference(PreferenceActivity activity) {
		super(activity);
	}

	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
	}

	/**
	 * Saves the workbook in target as "title subtitle" and shares, sends or opens it as mode says;
	 * key is the request code of its notification. Runs on the callers' worker threads.
	 */
	public static void sendReadyToImport(FileExportUtils.ExportMode mode, Activity activity, StyleSheet workbook,
			FileExportUtils.ExportTarget target, int key, String title, String subtitle, long groupId) {
		// Saving comes first because the share step needs the Uri of the written file.
		Uri uri = target.saveSheetWithName(activity, workbook, title, subtitle);
		FileExportUtils.shareXlsxWithText(mode, uri, activity, title, subtitle, key, R.drawable.ic_spreadsheet, null,
				ActionUtils.getImportLabel(activity));
	}

	@Override
	public List<ImportItem> getItemsToImport() {
		// Must stay in ITEM order, since each id is also the item's position; the third argument
		// names the sheet to read.
		List<ImportItem> items = new ArrayList<>();
		items.add(new ImportItem(ITEM_STUDENTS, R.string.spreadsheet_students, "IMPORT_STUDENTS_MS"));
		items.add(new ImportItem(ITEM_PUBLISHERS, R.string.spreadsheet_publishers, "IMPORT_PUBLISHERS_MS"));
		items.add(new ImportItem(ITEM_BROTHERS, R.string.spreadsheet_brothers, "IMPORT_BROTHERS_MS"));
		items.add(new ImportItem(ITEM_ABSENCES, R.string.importAbsences, "IMPORT_ABSENCES_MS"));
		items.add(new ImportItem(ITEM_PUBLIC_TALKS, R.string.PublicTalks, "IMPORT_PUBLIC_TALKS_MS"));
		items.add(new ImportItem(ITEM_SPEAKERS, R.string.importSpeakers, "IMPORT_SPEAKERS_MS"));
		items.add(new ImportItem(ITEM_SERVICE_MEETINGS, R.string.hint_field_service, "IMPORT_SERVICE_MEETINGS_MS"));
		items.add(new ImportItem(ITEM_PUBLIC_WITNESSING, R.string.hint_public_witnessing, "IMPORT_PUBLIC_WITNESSING_MS"));
		return items;
	}

	/**
	 * Runs from the base constructor, so it reads no field of this class.
	 */
	@Override
	public List<iStringBuilder> getHowToImport() {
		// Entries follow the ITEM order so each help text sits at its item's position, and each
		// lists its columns from the first sheet column on.
		List<iStringBuilder> list = new ArrayList<>();
		list.add(howTo(R.string.spreadsheet_students, R.string.colFirstName, R.string.field_last_name, R.string.sex_male)
				.appendManWoman().appendColumn(R.string.hint_bible_reading).appendYesNo()
				.appendColumn(R.string.assignment_assistant).appendColumn(R.string.hint_initial_call)
				.appendColumn(R.string.brief_return_visits).appendColumn(R.string.hint_explaining)
				.appendColumn(R.string.hint_bible_study).appendColumn(R.string.hint_public_talk)
				.appendColumn(R.string.brief_frequency).appendColumn(R.string.date_simple_birth_prefix)
				.appendColumn(R.string.date_simple_baptism_prefix).appendColumn(R.string.status_pioneer)
				.appendColumn(R.string.field_status).appendColumn(R.string.status_new)
				.appendColumn(R.string.hint_disabled).appendColumn(R.string.status_year_birth)
				.appendColumn(R.string.status_year_baptism).appendColumn(R.string.phone_mobile_prefix)
				.appendColumn(R.string.contact_email).appendColumn(R.string.phone_note_prefix));
		list.add(howTo(R.string.spreadsheet_publishers, R.string.colFirstName, R.string.field_last_name,
				R.string.prefix_group_my, R.string.hint_field_service).appendYesNo()
				.appendColumn(R.string.brief_frequency).appendColumn(R.string.hint_public_witnessing)
				.appendColumn(R.string.brief_frequency).appendColumn(R.string.hint_public_metropolitan)
				.appendColumn(R.string.sex_male).appendManWoman().appendColumn(R.string.date_simple_baptism_prefix)
				.appendColumn(R.string.status_pioneer).appendColumn(R.string.field_status)
				.appendColumn(R.string.status_new).appendColumn(R.string.hint_disabled)
				.appendColumn(R.string.status_year_birth).appendColumn(R.string.status_year_baptism)
				.appendColumn(R.string.phone_mobile_prefix).appendColumn(R.string.contact_email)
				.appendColumn(R.string.phone_note_prefix));
		iStringBuilder brothers = howTo(R.string.spreadsheet_brothers, R.string.colFirstName, R.string.field_last_name,
				R.string.brief_prayers).appendYesNo();
		// importBrother reads these same flags to place its columns, so the help and the import
		// must change together; the LMMO columns here match its privilege list one for one.
		ActionUtils.ProfileFlags profiles = new ActionUtils.ProfileFlags(mContext);
		if (profiles.profileLmmo)
			brothers.appendColumn(R.string.hint_chairman_lamm).appendColumn(R.string.topic_treasures)
					.appendColumn(R.string.topic_gems).appendColumn(R.string.topic_discussion)
					.appendColumn(R.string.assignment_counselor).appendColumn(R.string.topic_living)
					.appendColumn(R.string.assignment_congregation_bible_study)
					.appendColumn(R.string.assignment_reader_bible_study);
		// Cbe and Ptc add the same two columns once, even when both are on.
		if (profiles.profileCbe || profiles.profilePtc)
			brothers.appendColumn(R.string.hint_chairman).appendColumn(R.string.assignment_reader_w);
		list.add(brothers.appendColumn(R.string.status_pioneer).appendColumn(R.string.field_status)
				.appendColumn(R.string.status_new).appendColumn(R.string.hint_disabled)
				.appendColumn(R.string.status_year_birth).appendColumn(R.string.status_year_baptism)
				.appendColumn(R.string.phone_mobile_prefix).appendColumn(R.string.contact_email)
				.appendColumn(R.string.phone_note_prefix));
		list.add(howTo(R.string.importAbsences, R.string.txt_students, R.string.txt_starting_date,
				R.string.txt_ending_date, R.string.txt_description));
		list.add(howTo(R.string.PublicTalks, R.string.theocraticNbrColumnTitle, R.string.lesson, R.string.subject,
				R.string.disabledTitle).appendYesNo().appendColumn(R.string.myNotes));
		list.add(howTo(R.string.importSpeakers, R.string.colFirstName, R.string.field_last_name,
				R.string.importColTalks, R.string.importColRating, R.string.importColCongregation,
				R.string.status_pioneer).appendYesNo().appendColumn(R.string.importColServant)
				.appendColumn(R.string.importColApproved).appendColumn(R.string.importColVisiting)
				.appendColumn(R.string.importColSymposium).appendColumn(R.string.hint_disabled)
				.appendColumn(R.string.phone_mobile_prefix).appendColumn(R.string.contact_email)
				.appendColumn(R.string.phone_note_prefix));
		list.add(howTo(R.string.hint_field_service, R.string.location, R.string.date, R.string.start_time,
				R.string.conductor, R.string.groups_list, R.string.notes));
		list.add(howTo(R.string.hint_public_witnessing, R.string.location, R.string.date, R.string.start_time,
				R.string.end_time, R.string.publishers, R.string.notes));
		return list;
	}

	private iStringBuilder howTo(int title, int... columns) {
		// Title first, then one column per id in the order given; callers chain further columns
		// onto the returned builder.
		iStringBuilder how = new iStringBuilder(mContext).appendTitle(title);
		for (int column : columns)
			how.appendColumn(column);
		return how;
	}

	/**
	 * Row 1 holds the column names. Rows whose first two cells are empty are skipped, every other
	 * row counts as imported or failed.
	 */
	@Override
	public OnClickImportListener GetImportListener() {
		final Activity activity = mActivity;
		return (target, itemId, sheetId, progress) -> {
			StyleSheet book = new StyleSheet();
			// A workbook that cannot be read ends the import with nothing counted.
			if (!target.writeTo(activity, book))
				return;
			// getSheet takes sheetId - 1, so sheetId counts from 1.
			StyleSheet.Sheet sheet = book.getSheet(sheetId - 1);
			// The database is opened inside try, so the finally closes the helper even if open or
			// a row throws.
			ScheduleDatabase db = new ScheduleDatabase(activity, false);
			try {
				db.open();
				// Rows count from 1: n starts past the header at 2 and includes getRowCount, so a
				// sheet with only the header imports nothing.
				for (int n = 2; n <= sheet.getRowCount(); n++) {
					StyleSheet.Sheet.Row row = sheet.getRow(n);
					// Only the first two cells decide; a row with data only from column 2 on is
					// skipped without being reported.
					if (text(row, 0) != null || text(row, 1) != null) {
						if (importRow(activity, db, itemId, row))
							progress.Imported++;
						else
							progress.addRowFailed(row);
					}
					// Progress steps once per row, skipped rows included.
					progress.Performstep();
				}
			} finally {
				db.closeHelper();
			}
		};
	}

	private static boolean importRow(Context context, ScheduleDatabase db, int itemId, StyleSheet.Sheet.Row row) {
		// One database call per row, chosen by itemId; an id matching no case returns false, so
		// the row is reported as failed.
		switch (itemId) {
			case ITEM_STUDENTS:
				// Students: columns 0 and 1 are the names, 2 the sex, and the marks follow, with
				// column 8 passed before 7; column 10 is read as an integer with 100 as its
				// default, and 17 and 18 as dates.
				return db.savePublisher(null, text(row, 0), text(row, 1), null, null, isMale(row, 2), yes(row, 3),
						yes(row, 4), yes(row, 5), yes(row, 6), yes(row, 8), yes(row, 7), yes(row, 9),
						row.getInteger(10, 100), yes(row, 11), yes(row, 12), yes(row, 13), yes(row, 14), yes(row, 15),
						yes(row, 16), getValueDate(context, row, 17), getValueDate(context, row, 18),
						getPhoneNumber(text(row, 19)), text(row, 20), text(row, 21));
			case ITEM_PUBLISHERS:
				// An empty group cell passes 0; otherwise insertServiceGroup gives the group id to
				// store.
				String group = text(row, 2);
				// Here the sex is column 8, after the field service mark and frequency (3, 4), the
				// public witnessing mark and frequency (5, 6) and the metropolitan mark (7).
				return db.saveStudent(null, text(row, 0), text(row, 1), null, null, isMale(row, 8), yes(row, 3),
						row.getInteger(4, 100), yes(row, 5), row.getInteger(6, 100), yes(row, 7), 0,
						group == null ? 0 : db.insertServiceGroup(group), yes(row, 9), yes(row, 10), yes(row, 11),
						yes(row, 12), yes(row, 13), getValueDate(context, row, 14), getValueDate(context, row, 15),
						getPhoneNumber(text(row, 16)), text(row, 17), text(row, 18));
			case ITEM_BROTHERS:
				return importBrother(context, db, row);
			case ITEM_ABSENCES:
				return db.saveAbsence(text(row, 0), getValueDate(context, row, 1), getValueDate(context, row, 2),
						text(row, 3));
			case ITEM_PUBLIC_TALKS:
				String subject = text(row, 2);
				// The subject is stored before the number is checked; Math.max turns a negative
				// subject id into 0.
				long idSubject = subject == null ? 0 : ActionUtils.insertPublicTalkSubject(subject, db);
				// The default is 0, so it fails the row through number > 0; a cell of 12 imports
				// talk 12.
				int number = row.getInteger(0, 0);
				return number > 0 && db.importPublicTalk(number, text(row, 1), Math.max(idSubject, 0), yes(row, 3),
						text(row, 4));
			case ITEM_SPEAKERS:
				// Speakers: column 2 is the talk list passed as text, 3 the rating with 0 as
				// default and 4 a congregation name turned into an id; the servant mark (6) is
				// passed before the pioneer mark (5).
				return db.saveStudent(null, text(row, 0), text(row, 1), null, null, text(row, 2),
						row.getInteger(3, 0), db.getCongregationId(text(row, 4)), yes(row, 6), yes(row, 5),
						yes(row, 7), yes(row, 8), yes(row, 9), yes(row, 10), getPhoneNumber(text(row, 11)),
						text(row, 12), text(row, 13));
			case ITEM_SERVICE_MEETINGS:
				// Locations are found or created in group LOCATION_SERVICE_MEETING; after the
				// conductor (3), the notes (5) are passed before the groups (4).
				return db.saveServiceAssignment2(db.getOrInsertLocation(text(row, 0), LOCATION_SERVICE_MEETING),
						getValueDate(context, row, 1), getValueTime(row, 2), text(row, 3), text(row, 5), text(row, 4));
			case ITEM_PUBLIC_WITNESSING:
				// Public witnessing rows carry a start (2) and an end time (3), then publishers
				// (4) and notes (5), in their locations group.
				return db.importServiceAssignment(db.getOrInsertLocation(text(row, 0), LOCATION_PUBLIC_WITNESSING),
						getValueDate(context, row, 1), getValueTime(row, 2), getValueTime(row, 3), text(row, 4),
						text(row, 5));
		}
		return false;
	}

	/**
	 * The brothers sheet carries the privilege columns of the profiles in use, as the export
	 * writes them; only the status marks 3 and 4 exist there, so other statuses are kept.
	 */
	private static boolean importBrother(Context context, ScheduleDatabase db, StyleSheet.Sheet.Row row) {
		// The list order is the column order after the two name cells: Prayers sits in column 2,
		// then the LMMO and Cbe/Ptc privileges follow as the flags allow.
		List<String> privileges = new ArrayList<>(Collections.singletonList("Prayers"));
		ActionUtils.ProfileFlags profiles = new ActionUtils.ProfileFlags(context);
		if (profiles.profileLmmo)
			Collections.addAll(privileges, "ChairmanLAMM", "Treasures", "Gems", "discussion", "Counselor", "Living",
					"CongregationBS", "ReaderBS");
		if (profiles.profileCbe || profiles.profilePtc)
			Collections.addAll(privileges, "Chairman", "ReaderW");

		String firstName = text(row, 0), lastName = text(row, 1);
		ContentValues values = new ContentValues();
		values.put("FirstName", firstName);
		values.put("LastName", lastName);
		// column walks the privilege cells and ends on the pioneer cell: 11 with only LMMO
		// (Prayers plus eight at 2 to 10), 13 with every profile, 3 with none.
		int column = 2;
		for (String privilege : privileges)
			values.put(privilege, yes(row, column++));
		values.put("Pioneer", yes(row, column));
		// The new mark (column + 2) wins: it gives 4 even when the status mark (column + 1) is set
		// too; with neither, Status is left out of values.
		if (yes(row, column + 2) == 1)
			values.put("Status", 4);
		else if (yes(row, column + 1) == 1)
			values.put("Status", 3);
		values.put("Disabled", yes(row, column + 3));
		// Empty birth and baptism dates put nothing into values.
		DateUtils.CivilDate birth = getValueDate(context, row, column + 4);
		if (!birth.isEmpty())
			birth.putValues(values, "Birth");
		DateUtils.CivilDate baptism = getValueDate(context, row, column + 5);
		if (!baptism.isEmpty())
			baptism.putValues(values, "Bapt");
		// Blank cells put nothing into values, as with the dates.
		String phone = getPhoneNumber(text(row, column + 6)), email = text(row, column + 7), notes = text(row, column + 8);
		if (phone != null)
			values.put("PhoneMobile", phone);
		if (email != null)
			values.put("Email", email);
		if (notes != null)
			values.put("Notes", notes);

		// The brother is matched by the full name as CommonHelper formats it; 0 means no match and
		// a new one is inserted, where -1 counts as failure.
		long id = db.findStudentIdWithHour(CommonHelper.formatFullName(context, firstName, null, lastName), 0);
		return id == 0 ? db.insertMaleStudent(values) != -1 : db.updateStudent(id, values);
	}

	/**
	 * The trimmed text of a cell, null when it is empty.
	 */
	private static String text(StyleSheet.Sheet.Row row, int column) {
		// Trims before the empty test, so a cell of spaces counts as empty; "" is the default
		// passed to getString.
		String value = row.getString(column, "").trim();
		return value.isEmpty() ? null : value;
	}

	/**
	 * 1 for a mark (the exports write 1, people write Y or X), 0 for an empty cell, 0 or N.
	 */
	private static int yes(StyleSheet.Sheet.Row row, int column) {
		String value = text(row, column);
		// Examples: an empty cell, "0", "no" and "N" give 0; "1", "Y", "X" and any other text such
		// as "2" give 1.
		return value == null || value.equals("0") || value.toUpperCase().startsWith("N") ? 0 : 1;
	}

	/**
	 * The exports write SexMF as 1 for men; people write M.
	 */
	private static boolean isMale(StyleSheet.Sheet.Row row, int column) {
		String value = text(row, column);
		// Examples: "1", "M" and "male" give true; "2", "F", "0" and an empty cell give false.
		return value != null && (value.equals("1") || value.toUpperCase().startsWith("M"));
	}
}
