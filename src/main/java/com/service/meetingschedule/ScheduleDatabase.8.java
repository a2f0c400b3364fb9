package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.CommonHelper;
import com.service.common.CivilDate;
import com.service.common.TimeOfDay;

import java.util.ArrayList;
import java.util.List;

import app.db.BaseDatabase;
import utils.ErrorHandler;
import utils.StringUtils;

public class ScheduleDatabase extends BaseDatabase
{
	/**
	 * These build the column names YearWeek, DayWeek, YearPrev and YearEnd used in the SQL.
	 */
	public static final String KEY_YEAR_WEEK = "Year".concat("Week");
	public static final String KEY_DAY_WEEK = "Day".concat("Week");
	public static final String KEY_YEAR_PREV = "Year".concat("Prev");
	public static final String KEY_YEAR_END = "Year".concat("End");

	public static class NamedSlot {

		String label;
		CivilDate slot;

	}

	public static class WeekSchedule {

		public long id;
		public CivilDate slot;
		public int type;
		public int weekType;
		public int hall;

		public List<AssignmentDetail> assignments = new ArrayList<>();

		WeekSchedule() {

		}

		public static class AssignmentDetail {

			public int assignmentType;
			public String note;
			public String name;
			public String assistantName;
			public int favorite;

		}

	}

	public static class BaseItem
	{
		long id;
		String name;
		int code;

		BaseItem(Cursor c, int idColumn, int nameColumn, int codeColumn)
		{
			this(c.getLong(idColumn), c.getString(nameColumn), c.getInt(codeColumn));
		}

		/**
		 * Only id 0 counts as unset; the -1 used by ScheduleRow does not.
		 */
		boolean isUnset()
		{
			return id == 0L;
		}

		BaseItem(long id, String name, int code)
		{
			this.id = id;
			this.name = name;
			this.code = code;
		}
	}

	public static class ScheduleRow
		extends ScheduleDatabase.BaseItem
	{
		int assignmentType;
		String assistantName;
		String description;

		ScheduleRow(Context context, Cursor c, int idColumn, int nameColumn, int favoriteColumn, int assistantNameColumn, int assistantFavoriteColumn, int assignmentColumn, int videoColumn, boolean full)
		{
			// Id -1 is kept for open-arrangement rows. Since isUnset tests for 0, those rows count
			// as set, and their assistant name stays null.
			super(-1L, "", 0);
			assignmentType = c.getInt(assignmentColumn);

			if (c.getInt(videoColumn)==1) 
				this.name = context.getString(R.string.open_arrangement);
			else
			{
				this.id = c.getLong(idColumn);
				this.name = c.getString(nameColumn);

				// Without an assistant name, show the unassigned placeholder when the assignment needs one
				assistantName = c.getString(assistantNameColumn);
				if (StringUtils.isEmpty(assistantName) && PersonUtils.hasAssistant(assignmentType)) 
					assistantName = CommonHelper.formatColoredTextFromRes(context, R.string.status_concat, 
								context.getString(R.string.unassigned));
				// code stays 0 unless the student or the assistant is a favorite.
				if (c.getInt(favoriteColumn)==1 || c.getInt(assistantFavoriteColumn)==1)
					code = 1;
			}

			if (full)
				description = PersonUtils.getFullDescription(context, c, assignmentColumn, "");
			else
				description = PersonUtils.getDescription(context, c, assignmentColumn);
		}

		boolean isAssistantEmpty()
		{
			return StringUtils.isEmpty(assistantName);
		}
	}

	public static class MeetingRow
	{
		public String groupNames;
		public String congregationName;
		public long id;
		public long groupId;
		public String assignment;
		public int confirmed;
		public String firstName;
		public int hour;
		public int bibleStudy;
		public int assignment2;
		public String lastName;
		public String firstName2;
		public int chairman;
		public int chairmanId;
		public int discussion;
		public int elder;
		public int baptizedBrother;
		public int count;
		public int congregationId;
		public int dayIni;
		public int absent;
		public int chairmanFavorite;
		public int monthIni;
		public int yearIni;
		public int hall;
		public String lastName2;
		public String notes;
		public String address;
	}

	public static class AssignmentRecord
	{
		public long id;
		public long locationId;
		public String name;
		public int weekType;
		public String address;
		public int count;
		public CivilDate date;
		public String hourStart;
		public String hourEnd;
		public int confirmed;
		public int congregationId;
		public ScheduleDatabase.BaseItem conductor;
		public String groupDesc;
		public String city;
		public String dayText;
		public String day;
		public String groupNames;
		public String email;
		public String dayLabel;
		public String locationName;
	}

	private void createTables( SQLiteDatabase database )
	{
		try
		{
			database.execSQL("create table congregation(_id integer primary key autoincrement, Name text not null collate nocase, Favorite int, Coordinator text,Contact text) ");
			database.execSQL("create table service_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
			database.execSQL("create table meetingtimes(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int, DayOfWeek int, WeekendMeeting int, Hour text, Notes text)");
			database.execSQL("create table students(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text collate nocase,SexMF int,thumbnailUri text,IdContact text,Disabled int,BibleReading int,InitialCall int,ReturnVisits int,Explaining int,BibleStudy int,Talk int,Assistant int,Frequency int,Prayers int,PrayersFrequency int,ChairmanLAMM int,ChairmanLAMMFrequency int,Treasures int,TreasuresFrequency int,Gems int,GemsFrequency int,Discussion int,DiscussionFrequency int,Counselor int,CounselorFrequency int,Living int,LivingFrequency int,CongregationBS int,CongregationBSFrequency int,ReaderBS int,ReaderBSFrequency int,Chairman int,ChairmanFrequency  int,ReaderW int,ReaderWFrequency int,Status int,DayBirth int,MonthBirth int,YearBirth int,DayBapt int,MonthBapt int,YearBapt int,Pioneer int,Favorite int,idCongregation integer,Rating int,Approved int,Visiting int,ListTalks text,Symposium int,idGroup int, FieldServiceMeeting int,FieldServiceMeetingFrequency int,PublicWitnessing int,PublicWitnessingFrequency int,PublicMetropolitan int,Transport int,PhoneMobile text, Email text, Notes text, FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE SET NULL) ");
			database.execSQL("create table family(_id integer primary key autoincrement, idStudent integer,idFamily integer, operation integer, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idFamily) REFERENCES students(_id) ON DELETE CASCADE) ");
			// This references specialweeks before that table is created. SQLite checks foreign
			// keys when rows are written, not when tables are created, so this order works.
			database.execSQL("create table assignments(_id integer primary key autoincrement, idStudent integer,idAssistant integer,DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Time int,StudyPointTxt text,StudyPoint int,Assignment int,Number int,OtherTxt text,Hall int,Absent int,Video int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");
			database.execSQL("create table specialweeks(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,WeekType int,Day int,Month int,Year int, Notes text)");
			database.execSQL("create table publictalks_subjects(_id integer primary key autoincrement, Name text not null collate nocase)");
			database.execSQL("create table publictalks(_id integer primary key autoincrement, Number int,Title text collate nocase,idGroup integer, Disabled int,Notes text, FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");
			database.execSQL("create table publictalks_speakers(_id integer primary key autoincrement, idTalk integer,idStudent integer, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publictalks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idTalk integer,Title text collate nocase,idStudent integer, StudentName text collate nocase,idSymposium integer, Confirmed int,idChairman integer, Song int,idCongregation integer, idReader integer, idPrayerC integer, Prayer int,Notes text,idSpecialEvent integer,FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
			database.execSQL("create table midweek_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,idChairmanLAMM integer, idPrayerO integer, idTreasures integer, idGems integer, idDiscussion0 integer, idDiscussion1 integer, idDiscussion2 integer, idCounselor1 integer, idCounselor2 integer, idLiving1 integer, idLiving2 integer, idLiving3 integer, idCongregationBS integer, idReaderBS integer, idPrayerC integer, halls int, discussion int, discussionTime int, livings int, living1Time int, living2Time int, living3Time int, SongS int, SongM int, SongE int, titleBibleReading text,titleTreasures text,titleDiscussion text,titleLiving1 text,titleLiving2 text,titleLiving3 text,Notes text,FOREIGN KEY(idChairmanLAMM) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerO) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idTreasures) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idGems) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion0) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idDiscussion2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCounselor1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCounselor2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving1) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving2) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idLiving3) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idCongregationBS) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idReaderBS) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL) ");
			database.execSQL("create table invitations(_id integer primary key autoincrement, idStudent integer, Day int,Month int,Year int,Hour text, FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table invitations_dates(_id integer primary key autoincrement, idInvitation integer,DayWeek int,MonthWeek int,YearWeek int,FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table invitations_talks(_id integer primary key autoincrement, idInvitation integer,idTalk integer,FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE, FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table locations(_id integer primary key autoincrement, Name text collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer, Disabled int,Notes text) ");
			database.execSQL("create table arrangements(_id integer primary key autoincrement, idLocation integer, DayOfWeek int, Option int,HourStart text, HourEnd text, shifts int,publishers int,Transport int,Pioneer int,Elder int,Servant int,BaptizedBrother int,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,Disabled int,Notes text,FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table arrangements_groups(_id integer primary key autoincrement, idArrangement integer, idGroup integer, FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");
			database.execSQL("create table arrangements_conductors(_id integer primary key autoincrement, idArrangement integer, idConductor integer, Frequency int,FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE, FOREIGN KEY(idConductor) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments(_id integer primary key autoincrement, idLocation integer, Day int,Month int,Year int,DayOfWeek int,HourStart text, HourEnd text, shifts int,publishers int,idConductor integer, Notes text,FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments_groups(_id integer primary key autoincrement, idAssignment integer, idGroup integer, FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");
			database.execSQL("create table service_assignments_publishers(_id integer primary key autoincrement, idAssignment integer, idPublisher integer, HourStart text, HourEnd text, FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table absences(_id integer primary key autoincrement, idPublisher integer,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publishers_schedules(_id integer primary key autoincrement, idPublisher integer,DayIni int null,MonthIni int null,YearIni int null,DayEnd int null,MonthEnd int null,YearEnd int null,availability int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
			database.execSQL("create table publishers_schedules_hours(_id integer primary key autoincrement, idSchedule integer, dayOfWeek integer, HourStart text, HourEnd text, FOREIGN KEY(idSchedule) REFERENCES publishers_schedules(_id) ON DELETE CASCADE) ");
			database.execSQL("create table tasks_congregation(_id integer primary key autoincrement, Name text not null collate nocase,Number int null,Disabled int,Participants int,Elders int,Assistants int,BaptizedBrothers int,PublishersMale int,BaptizedSisters int,ServiceGroups int,Midweek int,Weekend int)");

			// Must run after tasks_congregation is created, since it fills that table.
			insertDefaultTasks(context, database);

			database.execSQL("create table tasks_assignments(_id integer primary key autoincrement, DayWeek int,MonthWeek int,YearWeek int,Day int,Month int,Year int,Meeting int not null, Notes text) ");
			database.execSQL("create table tasks_assignments_brothers(_id integer primary key autoincrement, idAssignment integer, idTask integer,idAssigned integer, idGroup integer, FOREIGN KEY(idAssignment) REFERENCES tasks_assignments(_id) ON DELETE CASCADE, FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idAssigned) REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE SET NULL) ");
			database.execSQL("create table tasks_participants(_id integer primary key autoincrement, idTask integer,idParticipant integer, Frequency int,FOREIGN KEY(idTask) REFERENCES tasks_congregation(_id) ON DELETE CASCADE, FOREIGN KEY(idParticipant) REFERENCES students(_id) ON DELETE CASCADE) ");

			// The default rows are inserted only after every table they may reference exists.
			insertDefaultStudent(database);

			insertPublicTalks(database);

		} catch (SQLException e) {
			// A failing statement skips every later one, including the default inserts. The
			// exception is only printed, so the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first record with the same location and date whose start hour lies inside the
	 * window, or null when none does.
	 */
	private static ScheduleDatabase.AssignmentRecord findSlot(List list, long locationId, CivilDate weekDate, String hour)
	{
		// Accept start hours up to 45 minutes before or after the given one
		TimeOfDay time = new TimeOfDay(hour);
		time.add(0, -45);
		String hour1 = time.toHourMinuteString();
		// The time was already moved back 45 minutes, so adding 90 gives the upper bound. For
		// "10:00" the window is "09:15" to "10:45".
		time.add(0, 90);
		String hour2 = time.toHourMinuteString();
		for (ScheduleDatabase.AssignmentRecord record : (List<ScheduleDatabase.AssignmentRecord>) list) {
			// hourStart is compared with the bounds as strings, so it must use the same form
			// toHourMinuteString produces for the window to match by time.
			if (record.locationId==locationId && record.date.isSameDate(weekDate)
					&& StringUtils.isGreaterOrEqual(record.hourStart, hour1) && StringUtils.isGreaterOrEqual(hour2, record.hourStart)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * The first placeholder binds idPublisher. Types other than 2 and 3 add no date condition and
	 * so match all of the publisher's schedules.
	 */
	private StringBuilder buildScheduleFilter(long idPublisher, long type)
	{
		StringBuilder s = new StringBuilder();
		s.append("publishers_schedules").append(".").append("idPublisher").append(" =? ");
		switch ((int)type)
		{
		case 2:
			// Schedules already ended
			s.append(" AND ").append(
				BaseDatabase.filterDatePast("publishers_schedules", "End"));
			break;
		case 3:
			// Schedules not ended yet or without an end date
			s.append(" AND (").append(
				BaseDatabase.filterDateNotPast("publishers_schedules", "End"));
			// This closes the parenthesis opened for type 3. A null YearEnd marks a schedule with
			// no end date.
			s.append(" OR ").append("publishers_schedules").append(".").append(KEY_YEAR_END).append(" IS NULL) ");
			break;
		}

		return s;
	}

	/**
	 * Passes append as false, so the notes are cleared only when they equal the given note.
	 */
	private void updateTalkNotesOnly(SQLiteDatabase database, String talkNumber, String note)
	{
		updateTalkNotes(database, talkNumber, note, false);
	}

	private StringBuilder buildLocationGroupLabel()
	{
		StringBuilder s = new StringBuilder();
		// Locations with idGroup 2 get the interCong label and all others the groups label. Both
		// texts are placed between single quotes in the SQL, so they must not contain a single
		// quote.
		s.append("Case When ").append("locations").append(".")
			.append("idGroup").append(" = ").append(2).append(" Then '")
			.append(getText( R.string.interCong )).append(
				"' Else '").append(getText( R.string.groups ))
			.append("' End ");
		return s;
	}

	/**
	 * Rows must arrive ordered by week date and then by hall, because entries are grouped only by
	 * comparing each row with the one before it. Unordered rows would split one week into several
	 * entries.
	 */
	private Cursor queryWeekAssignments(CivilDate date, int type, String sql, List args)
	{
		List<WeekSchedule> weeks = new ArrayList<>();
		WeekSchedule week = new WeekSchedule();
		Cursor cursor = null;
		try
		{
			cursor = rawQuery(sql, args);
			if (cursor != null && cursor.moveToFirst())
			{
				int yearWeekColumn = cursor.getColumnIndex("Year".concat("Week"));
				int monthWeekColumn = cursor.getColumnIndex("Month".concat("Week"));
				int dayWeekColumn = cursor.getColumnIndex("Day".concat("Week"));
				int weekTypeColumn = cursor.getColumnIndex("WeekType");
				int assignmentColumn = cursor.getColumnIndex("Assignment");
				int otherTextColumn = cursor.getColumnIndex("OtherTxt");
				int videoColumn = cursor.getColumnIndex("Video");
				int hallColumn = cursor.getColumnIndex("Hall");
				int studentNameColumn = cursor.getColumnIndex("StudentName");
				int studentFavoriteColumn = cursor.getColumnIndex("StudentFavorite");
				int assistantNameColumn = cursor.getColumnIndex("AssistantName");
				int assistantFavoriteColumn = cursor.getColumnIndex("AssistantFavorite");
				int notesColumn = cursor.getColumnIndex("Notes");
				CivilDate previousDate = new CivilDate();
				// Starting at -1 makes the first row open a week entry for any non-negative hall.
				int previousHall = -1;
				do
				{
					CivilDate weekDate = new CivilDate(cursor, yearWeekColumn, monthWeekColumn, dayWeekColumn);
					int hall = cursor.getInt(hallColumn);
					// Header entry when the month changes
					if (!previousDate.isSameMonth(weekDate))
					{
						week = new WeekSchedule();
						// A header entry has id 0 and no week type or hall. It leaves previousDate
						// unchanged, so the week block below still runs for the same row.
						week.id = 0L;
						week.slot = weekDate;
						week.type = type;
						weeks.add(week);
					}
					// New week entry for each week and hall
					if (!previousDate.isSameDate(weekDate) || previousHall != hall)
					{
						week = new WeekSchedule();
						// The id comes from the date alone, so every hall of the same week gets
						// the same id.
						week.id = weekDate.toLong();
						week.slot = weekDate;
						week.type = type;
						week.weekType = cursor.getInt(weekTypeColumn);
						week.hall = hall;
						weeks.add(week);
						previousHall = hall;
						previousDate = weekDate;
					}
					WeekSchedule.AssignmentDetail detail = new WeekSchedule.AssignmentDetail();
					detail.assignmentType = cursor.getInt(assignmentColumn);
					detail.note = cursor.getString(otherTextColumn);
					detail.favorite = 0;
					// Video is checked first, so an open-arrangement row shows the placeholder
					// even when its assignment value is negative.
					if (cursor.getInt(videoColumn) == 1)
					{
						detail.name = context.getString(R.string.open_arrangement);
					}
					else if (cursor.getInt(assignmentColumn) < 0)
					{
						// A negative assignment marks a row shown by its date instead of a person.
						// Its notes, if any, follow on a second line.
						detail.name = new CivilDate(cursor).format(context);
						if (!StringUtils.isEmpty(cursor.getString(notesColumn)))
						{
							detail.name = detail.name.concat("<br></br>").concat(cursor.getString(notesColumn));
						}
					}
					else
					{
						if (StringUtils.isEmpty(detail.name = cursor.getString(studentNameColumn)) && PersonUtils.hasStudent(detail.assignmentType))
						{
							detail.name = CommonHelper.formatColoredTextFromRes(context, R.string.status_concat, context.getString(R.string.unassigned));
						}
						if (StringUtils.isEmpty(detail.assistantName = cursor.getString(assistantNameColumn)) && PersonUtils.hasAssistant(detail.assignmentType))
						{
							detail.assistantName = CommonHelper.formatColoredTextFromRes(context, R.string.status_concat, context.getString(R.string.unassigned));
						}
						// Favorite ends as 0 for video and date rows, -1 for person rows, and 1
						// when the student or the assistant is a favorite.
						detail.favorite = -1;
						if (cursor.getInt(studentFavoriteColumn) == 1)
						{
							detail.favorite = 1;
						}
						if (cursor.getInt(assistantFavoriteColumn) == 1)
						{
							detail.favorite = 1;
						}
					}
					week.assignments.add(detail);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			ErrorHandler.handle(e, context);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// The cursor is already closed here, so the result is built from the in-memory list. After
		// an error, the entries read up to that point are still returned.
		return new WeeksCursor(weeks);
	}

	/**
	 * Each branch adds a different set of placeholders, and the caller must bind arguments in this
	 * order. A null or all filter binds Disabled and then Status>=. Filter id 5 binds Disabled,
	 * Pioneer and Status>=. Any other non-default filter binds Disabled and Status= and returns
	 * early. A default filter binds Disabled and Status>=.
	 */
	private StringBuilder appendStudentFilter(CommonHelper.FilterItem filter, StringBuilder builder)
	{
		if (filter != null)
		{
			builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");
			if (!filter.isAll())
			{
				if (filter.id == 5L)
				{
					builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
				}
				else if (!filter.isDefault())
				{
					builder.append(" AND ").append("students").append(".").append("Status").append("=?");
					return completeFilter(builder);
				}
			}
		}
		builder.append(" AND ").append("students").append(".").append("Status").append(">=? ");
		return completeFilter(builder);
	}

	/**
	 * Only disabled talks with the given number are matched, and every match is enabled again.
	 * With append, the note is added to the existing notes. Without it, the notes are cleared only
	 * when they equal the note and are otherwise left as they are.
	 */
	private void updateTalkNotes(SQLiteDatabase database, String talkNumber, String note, boolean append)
	{
		String where = "Number".concat(" =? And ").concat("Disabled").concat(" =? ");
		String[] whereArgs = {talkNumber, "1"};
		String notes = BaseDatabase.queryString(database, "publictalks", "Notes", where, whereArgs);
		ContentValues values = new ContentValues();
		if (append)
		{
			values.put("Notes", StringUtils.append(notes, note));
		}
		else if (StringUtils.isEqual(notes, note))
		{
			values.putNull("Notes");
		}
		values.put("Disabled", Integer.valueOf(0));
		database.update("publictalks", values, where, whereArgs);
	}
}
