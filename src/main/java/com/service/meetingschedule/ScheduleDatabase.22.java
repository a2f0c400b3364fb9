package com.service.meetingschedule;
import android.content.Context;
import android.database.Cursor;
import com.service.common.CivilDate;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import app.db.BaseDatabase;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
	/**
	 * Column names are built from two parts, for example "Year" and "Week" give "YearWeek".
	 */
	public static final String dayOfWeekLast = String.format("%s%s", "DayOfWeek", "Last"), dayOfWeekPrev = String.format("%s%s", "DayOfWeek", "Prev"), dayOfWeekNext = String.format("%s%s", "DayOfWeek", "Next");
	public static final String yearBirth = String.format("%s%s", "Year", "Birth"), yearBapt = String.format("%s%s", "Year", "Bapt"), yearWeek = String.format("%s%s", "Year", "Week");
	public static final String dayWeek = String.format("%s%s", "Day", "Week"), monthWeek = String.format("%s%s", "Month", "Week"), yearLast = String.format("%s%s", "Year", "Last"), yearPrev = String.format("%s%s", "Year", "Prev"), yearNext = String.format("%s%s", "Year", "Next");
	public static final String dayIni = String.format("%s%s", "Day", "Ini"), monthIni = String.format("%s%s", "Month", "Ini"), yearIni = String.format("%s%s", "Year", "Ini"), DAY_END = String.format("%s%s", "Day", "End"), monthEnd = String.format("%s%s", "Month", "End"), YEAR_END = String.format("%s%s", "Year", "End");

	/**
	 * Builds the meeting list for a range. It has month headers with id 0 when withHeaders is set,
	 * one entry per stored week, optional synthetic entries for weeks without a row, and then the
	 * student parts from a second cursor.
	 */
	public Cursor loadMeetingEntries(int id, CivilDate yearDate, int position, boolean shouldInclude, boolean withHeaders, boolean fillEmptyWeeks, boolean withAssignments, boolean withDetails) {
		List<MeetingEntry> entries = new ArrayList<>();
		Cursor crusor = null;
		Cursor specialWeeks = null;
		try {
			int numHalls = LocalCongregationPreference.getHalls(context);
			// id -7 forces one hall and -8 forces two. Any other id uses the hall count from
			// preferences.
			if (id == -7) numHalls = 1;
			else if (id == -8) numHalls = 2;
			// Counselor columns are read only for -5 (both), -7 (counselor 1) and -8 (counselor
			// 2). For other ids the counselor fields stay unset.
			boolean withCounselor1 = id == -5 || id == -7;
			boolean withCounselor2 = id == -5 || id == -8;
			crusor = queryAssignments(id, yearDate, position, shouldInclude, withDetails);
			if (crusor != null) {
				CivilDate result = yearDate.copy(), alt = yearDate.copy();
				applyChoice(result, alt, position);
				// Position -10 turns filling off and opens no special-weeks cursor. The week loop
				// below runs only when that cursor is non-null.
				if (position == -10) fillEmptyWeeks = false;
				else specialWeeks = querySpecialWeeksRange(result, alt, shouldInclude);
				if (specialWeeks != null) {
					int by;
					specialWeeks.moveToFirst();
					// Backwards: result starts at the end of the week holding the range end, alt
					// marks the start of the week holding the range start, and the step is -7
					// days.
					if (!shouldInclude) {
						// walk the weeks backwards, from the end of the range to its start
						CivilDate start = alt.copy();
						start.toWeekEnd();
						alt = result.copy();
						alt.toWeekStart();
						result = start;
						by = -7;
					} else {
						// Forwards: result starts at the week start of the range start, and alt is
						// the day before the week start of the range end. The step is +7 days.
						result.toWeekStart();
						alt.toWeekStart();
						alt.addDays(-1);
						by = 7;
					}
					// last holds the month of the latest header and starts as an empty date.
					CivilDate last = new CivilDate();
					if (crusor.moveToFirst()) {
						int idCol = crusor.getColumnIndex("_id");
						int yearWeekCol = crusor.getColumnIndex(yearWeek);
						int monthWeekCol = crusor.getColumnIndex(monthWeek);
						int dayWeekCol = crusor.getColumnIndex(dayWeek);
						int yearCol    = crusor.getColumnIndex("Year");
						int monthCol   = crusor.getColumnIndex("Month");
						int dayCol     = crusor.getColumnIndex("Day");
						int weekTypeCol = crusor.getColumnIndex("WeekType");
						int idSpecialEventCol = crusor.getColumnIndex("idSpecialEvent");
						int yearSpecialCol  = crusor.getColumnIndex("Year".concat("Special"));
						int monthSpecialCol = crusor.getColumnIndex("Month".concat("Special"));
						int daySpecialCol   = crusor.getColumnIndex("Day".concat("Special"));
						int idChairmanLAMMCol       = crusor.getColumnIndex("idChairmanLAMM");
						int ChairmanLAMMNameCol     = crusor.getColumnIndex("ChairmanLAMMName");
						int ChairmanLAMMFavoriteCol = crusor.getColumnIndex("ChairmanLAMMFavorite");
						int idPrayerOratorCol         = crusor.getColumnIndex("idPrayerO");
						int PrayerNameOratorCol       = crusor.getColumnIndex("PrayerName_O");
						int PrayerFavoriteOratorCol   = crusor.getColumnIndex("PrayerFavorite_O");
						int idTreasuresCol         = crusor.getColumnIndex("idTreasures");
						int TreasuresNameCol       = crusor.getColumnIndex("TreasuresName");
						int TreasuresFavoriteCol   = crusor.getColumnIndex("TreasuresFavorite");
						int idGemsCol         = crusor.getColumnIndex("idGems");
						int GemsNameCol       = crusor.getColumnIndex("GemsName");
						int GemsFavoriteCol   = crusor.getColumnIndex("GemsFavorite");
						// These indexes stay -1 unless the flag is set, and they are read only
						// under the same flags further down.
						int idCounselor1Col         = -1;
						int Counselor1NameCol       = -1;
						int Counselor1FavoriteCol   = -1;
						if (withCounselor1) {
							idCounselor1Col         = crusor.getColumnIndex("idCounselor1");
							Counselor1NameCol       = crusor.getColumnIndex("Counselor1Name");
							Counselor1FavoriteCol   = crusor.getColumnIndex("Counselor1Favorite");
						}
						int idCounselor2Col         = -1;
						int Counselor2NameCol       = -1;
						int Counselor2FavoriteCol   = -1;
						if (withCounselor2) {
							idCounselor2Col         = crusor.getColumnIndex("idCounselor2");
							Counselor2NameCol       = crusor.getColumnIndex("Counselor2Name");
							Counselor2FavoriteCol   = crusor.getColumnIndex("Counselor2Favorite");
						}
						int idLiving1Col         = crusor.getColumnIndex("idLiving1");
						int Living1NameCol       = crusor.getColumnIndex("Living1Name");
						int Living1FavoriteCol   = crusor.getColumnIndex("Living1Favorite");
						int idLiving2Col         = crusor.getColumnIndex("idLiving2");
						int Living2NameCol       = crusor.getColumnIndex("Living2Name");
						int Living2FavoriteCol   = crusor.getColumnIndex("Living2Favorite");
						int idLiving3Col         = crusor.getColumnIndex("idLiving3");
						int Living3NameCol       = crusor.getColumnIndex("Living3Name");
						int Living3FavoriteCol   = crusor.getColumnIndex("Living3Favorite");
						int idCongregationBSCol         = crusor.getColumnIndex("idCongregationBS");
						int CongregationBSNameCol       = crusor.getColumnIndex("CongregationBSName");
						int CongregationBSFavoriteCol   = crusor.getColumnIndex("CongregationBSFavorite");
						int idReaderBSCol         = crusor.getColumnIndex("idReaderBS");
						int ReaderBSNameCol       = crusor.getColumnIndex("ReaderBSName");
						int ReaderBSFavoriteCol   = crusor.getColumnIndex("ReaderBSFavorite");
						int idPrayerConcludingCol         = crusor.getColumnIndex("idPrayerC");
						int PrayerNameConcludingCol       = crusor.getColumnIndex("PrayerName_C");
						int PrayerFavoriteConcludingCol   = crusor.getColumnIndex("PrayerFavorite_C");
						int hallsCol   = crusor.getColumnIndex("halls");
						int livingsCol = crusor.getColumnIndex("livings");

						// Detail indexes stay -1 unless withDetails is set, and they are read only
						// under that same flag.
						int living1TimeCol = -1;
						int living2TimeCol = -1;
						int living3TimeCol = -1;
						int SongSCol = -1;
						int SongMCol = -1;
						int SongECol = -1;
						int titleBibleReadingCol = -1;
						int titleTreasuresCol = -1;
						int titleLiving1Col = -1;
						int titleLiving2Col = -1;
						int titleLiving3Col = -1;
						if (withDetails) {
							living1TimeCol = crusor.getColumnIndex("living1Time");
							living2TimeCol = crusor.getColumnIndex("living2Time");
							living3TimeCol = crusor.getColumnIndex("living3Time");
							SongSCol = crusor.getColumnIndex("SongS");
							SongMCol = crusor.getColumnIndex("SongM");
							SongECol = crusor.getColumnIndex("SongE");
							titleBibleReadingCol = crusor.getColumnIndex("titleBibleReading");
							titleTreasuresCol = crusor.getColumnIndex("titleTreasures");
							titleLiving1Col = crusor.getColumnIndex("titleLiving1");
							titleLiving2Col = crusor.getColumnIndex("titleLiving2");
							titleLiving3Col = crusor.getColumnIndex("titleLiving3");
						}
						int NotesCol = crusor.getColumnIndex("Notes");
						while (true) {
							CivilDate ini = new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol);
							CivilDate end = new CivilDate(crusor, yearCol, monthCol, dayCol);
							// Without filling, a header (id 0) is added only when the week start
							// moves into a new month.
							if (!fillEmptyWeeks) {
								if (withHeaders && !last.isSameMonth(ini)) {
									entries.add(new MeetingEntry(ini, end, 0L));
									last = ini.copy();
								}
							} else {
								// add the weeks without a stored meeting up to this row
								while (true) {
									// Stop once result reaches or passes this row's week. A header
									// added here takes the stored row's dates, not result.
									if (result.isSameDate(ini) || !isBeforeOrder(result, ini, shouldInclude)) {
										if (!last.isSameMonth(result)) {
											if (withHeaders) {
												entries.add(new MeetingEntry(ini, end, 0L));
											}
											last = result.copy();
										}
										break;
									}
									CivilDate meetingDay = result.copy();
									// Move the week start to the meeting weekday configured for
									// that date.
									meetingDay.setDayOfWeek(ScheduleActivity.getMeetingDayIndex(context, meetingDay));
									if (!last.isSameMonth(result)) {
										if (withHeaders) entries.add(new MeetingEntry(result, meetingDay, 0L));
										last = result.copy();
									}
									entries.add(new MeetingEntry(result, meetingDay, specialWeeks, shouldInclude, numHalls));
									result.addDays(by);
								}
							}
							MeetingEntry entry = new MeetingEntry();
							entry.id = crusor.getLong(idCol);
							entry.weekDate = ini;
							entry.date = end;
							int weekType = crusor.getInt(weekTypeCol);
							long idSpecialEvent = crusor.getLong(idSpecialEventCol);
							// Week type and special event are kept only if isWeekTypeAllowed
							// accepts them for the special date. Otherwise the entry keeps its
							// defaults.
							if (isWeekTypeAllowed(weekType, new CivilDate(crusor.getInt(yearSpecialCol), crusor.getInt(monthSpecialCol), crusor.getInt(daySpecialCol)))) {
								entry.weekType = weekType;
								entry.specialEventId = idSpecialEvent;
							}
							entry.chairman = new BaseItem(crusor, idChairmanLAMMCol, ChairmanLAMMNameCol, ChairmanLAMMFavoriteCol);
							entry.openingPrayer = new BaseItem(crusor, idPrayerOratorCol, PrayerNameOratorCol, PrayerFavoriteOratorCol);
							entry.treasures = new BaseItem(crusor, idTreasuresCol, TreasuresNameCol, TreasuresFavoriteCol);
							entry.gems = new BaseItem(crusor, idGemsCol, GemsNameCol, GemsFavoriteCol);
							entry.living1 = new BaseItem(crusor, idLiving1Col, Living1NameCol, Living1FavoriteCol);
							entry.living2 = new BaseItem(crusor, idLiving2Col, Living2NameCol, Living2FavoriteCol);
							entry.living3 = new BaseItem(crusor, idLiving3Col, Living3NameCol, Living3FavoriteCol);
							// Week type 1 gets no halls and no counselor or study parts. For id -6
							// the halls are zero, but the other parts are still read.
							if (weekType == 1) {
								entry.halls = 0;
							} else {
								if (id == -6) {
									entry.halls = 0;
								} else {
									entry.halls = crusor.getInt(hallsCol);
								}
								if (withCounselor1) entry.counselor1 = new BaseItem(crusor, idCounselor1Col, Counselor1NameCol, Counselor1FavoriteCol);
								if (withCounselor2) entry.counselor2 = new BaseItem(crusor, idCounselor2Col, Counselor2NameCol, Counselor2FavoriteCol);
								entry.bibleStudyConductor = new BaseItem(crusor, idCongregationBSCol, CongregationBSNameCol, CongregationBSFavoriteCol);
								entry.bibleStudyReader = new BaseItem(crusor, idReaderBSCol, ReaderBSNameCol, ReaderBSFavoriteCol);
							}
							entry.closingPrayer = new BaseItem(crusor, idPrayerConcludingCol, PrayerNameConcludingCol, PrayerFavoriteConcludingCol);
							entry.livings = crusor.getInt(livingsCol);
							if (withDetails) {
								entry.living1Time = crusor.getInt(living1TimeCol);
								entry.living2Time = crusor.getInt(living2TimeCol);
								entry.living3Time = crusor.getInt(living3TimeCol);
								entry.songStart = crusor.getInt(SongSCol);
								entry.songMiddle = crusor.getInt(SongMCol);
								entry.songEnd = crusor.getInt(SongECol);
								entry.titleBibleReading = crusor.getString(titleBibleReadingCol);
								entry.titleTreasures = crusor.getString(titleTreasuresCol);
								entry.titleLiving1 = crusor.getString(titleLiving1Col);
								entry.titleLiving2 = crusor.getString(titleLiving2Col);
								entry.titleLiving3 = crusor.getString(titleLiving3Col);
							}
							entry.notes = crusor.getString(NotesCol);
							entries.add(entry);
							// Step past the stored week so the next fill does not repeat it.
							result.addDays(by);
							if (!crusor.moveToNext()) {
								break;
							}
						}
					}
					if (fillEmptyWeeks) {
						// add the remaining weeks of the range
						while (entries.size() == 0 || isBeforeOrder(result, alt, shouldInclude)) {
							CivilDate end = result.copy();
							end.setDayOfWeek(ScheduleActivity.getMeetingDayIndex(context, end));
							// last starts empty, so the first synthetic week always opens a
							// header.
							if (last.isEmpty() || !last.isSameMonth(result)) {
								if (withHeaders) {
									entries.add(new MeetingEntry(result, end, 0L));
								}
								last = result.copy();
							}
							if (last.isSameMonth(result)) {
								entries.add(new MeetingEntry(result, end, specialWeeks, shouldInclude, numHalls));
							}
							result.addDays(by);
						}
					}
				}
			}
			// Assignments are attached only to existing entries. The first cursor is closed before
			// the variable is reused so it is not left open.
			if (withAssignments && entries.size() > 0) {
				if (crusor != null) {
					crusor.close();
					crusor = null;
				}
				crusor = getAssignmentCursor(id, yearDate, position, shouldInclude, false, false);
				if (crusor != null) {
					if (crusor.moveToFirst()) {
						int yearWeekCol   = crusor.getColumnIndex(yearWeek);
						int monthWeekCol  = crusor.getColumnIndex(monthWeek);
						int dayWeekCol    = crusor.getColumnIndex(dayWeek);
						int assignmentCol = crusor.getColumnIndex("Assignment");
						int timeCol  = crusor.getColumnIndex("Time");
						int hallCol  = crusor.getColumnIndex("Hall");

						int idStudentCol   = crusor.getColumnIndex("idStudent");
						int StudentNameCol = crusor.getColumnIndex("StudentName");
						int StudentFavoriteCol = crusor.getColumnIndex("StudentFavorite");
						int AssistantNameCol = crusor.getColumnIndex("AssistantName");
						int AssistantFavoriteCol = crusor.getColumnIndex("AssistantFavorite");
						int VideoCol = crusor.getColumnIndex("Video");
						CivilDate previousDate = new CivilDate();
						int previousHall = 0;
						int index = 0;
						int count = 0;
						while (true) {
							// count numbers the non-reading parts of one hall in one week, 1 to 4.
							// It restarts whenever the hall or the week start changes, and a fifth
							// part or later is dropped.
							if (previousHall != crusor.getInt(hallCol) || !previousDate.isSameDate(new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol))) {
								count = 0;
							}
							previousDate = new CivilDate(crusor, yearWeekCol, monthWeekCol, dayWeekCol);
							previousHall = crusor.getInt(hallCol);
							// find the entry of this week; entries with id 0 are headers
							MeetingEntry entry = null;
							// Scan forward from index for this row's week, skipping headers (id
							// 0). Stop on a match, or when compareSlots says the candidate has
							// passed the row's week, so the row has no entry. index is never
							// reset, so this cursor must be sorted in the same direction as
							// entries.
							while (true) {
								MeetingEntry candidate = entries.get(index);
								if (candidate.id != 0L) {
									if (candidate.weekDate.isSameDate(previousDate)) {
										entry = candidate;
										break;
									}
									if (compareSlots(candidate.weekDate, previousDate, shouldInclude)) {
										break;
									}
								}
								index++;
								if (index >= entries.size()) {
									break;
								}
							}
							if (entry != null) {
								// Hall 1 fills the hall2 fields, hall 2 the hall3 fields, and any
								// other value the main hall. Only the main hall stores times.
								switch (previousHall) {
									case 1:
										// Assignment code 10 fills the reading slot and does not
										// use up a part number.
										if (crusor.getInt(assignmentCol) == 10) entry.hall2BibleReading = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
										else {
											switch (++count) {
												case 1:
													// The full status description is shown only when
													// empty weeks are not filled.
													entry.hall2Part1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 2:
													entry.hall2Part2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 3:
													entry.hall2Part3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 4:
													entry.hall2Part4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
											}
										}
										break;
									case 2:
										if (crusor.getInt(assignmentCol) == 10) entry.hall3BibleReading = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
										else {
											switch (++count) {
												case 1:
													entry.hall3Part1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 2:
													entry.hall3Part2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 3:
													entry.hall3Part3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
												case 4:
													entry.hall3Part4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													break;
											}
										}
										break;
									default:
										if (crusor.getInt(assignmentCol) == 10) {
											entry.bibleReading = new BaseItem(crusor, idStudentCol, StudentNameCol, StudentFavoriteCol);
											entry.bibleReadingTime = crusor.getInt(timeCol);
										} else {
											switch (++count) {
												case 1:
													entry.part1 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.part1Time = crusor.getInt(timeCol);
													break;
												case 2:
													entry.part2 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.part2Time = crusor.getInt(timeCol);
													break;
												case 3:
													entry.part3 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.part3Time = crusor.getInt(timeCol);
													break;
												case 4:
													entry.part4 = new ScheduleRow(context, crusor, idStudentCol, StudentNameCol, StudentFavoriteCol, AssistantNameCol, AssistantFavoriteCol, assignmentCol, VideoCol, !fillEmptyWeeks);
													entry.part4Time = crusor.getInt(timeCol);
													break;
											}
										}
										break;
								}
							}
							// The loop ends when either the cursor or the entries run out, so
							// entries.get(index) above stays in range.
							if (!crusor.moveToNext() || !(index < entries.size())) break;
						}
					}
				}
			}
		} catch (Exception exception) {
			ErrorReporter.report(exception, context);
		} finally {
			if (crusor != null) crusor.close();
			if (specialWeeks != null) specialWeeks.close();
		}
		return new ScheduleResult(entries);
	}

	public Cursor loadPublicTalkByNumber(int talkNumber) {
		return queryPublicTalkSubject("Number", String.valueOf(talkNumber));
	}

	public Cursor loadStudentsByIds(String selection, String student_ids, GroupingSettings.ListType listType, boolean assignments, boolean onlyNames) {
		StringBuilder where = new StringBuilder();
		where.append("students").append(".").append("_id").append(" IN (").append(student_ids).append(")");
		// Brothers lists go through the group query with group -2 and the profile flags. Other
		// list types use the plain student query.
		if (listType == GroupingSettings.ListType.Brothers) {
			return buildGroupQuery(selection, -2L, 0, false, null, assignments, onlyNames, new ScheduleIntents.ProfileFlags(context), where, null);
		}
		return queryStudents(selection, 0, false, null, assignments, where, null);
	}

	public ScheduleDatabase configure() {
		open(103);
		return this;
	}

	/**
	 * The lookup is always against the students table.
	 */
	public boolean hasRowFor(String name, long recordId) {
		return recordExists("students", name, recordId);
	}

	public static class NamedSlot {
		String label;
		CivilDate slot;
	}

	public static class MeetingRow {
		public String  groupNames, notes;
		public long    id, groupId;
		public String  firstName;
		public int     dayIni;
		public String  lastName;
		public int     personId, count, elder;
		public String  firstName2, assistant;
		public int     baptizedBrother, absent, bibleReading, chairman, chairmanId, chairmanFavorite, assignment, assignment2, hour;
		public int     confirmed, bibleStudy, discussion, hall;
		public String  congregationName, coordinatorName, email;
	}

	public static class BaseItem {
		long   id;
		String name;
		int    code;

		/**
		 * Callers pass a Favorite column as codeCol.
		 */
		BaseItem(Cursor cursor, int idCol, int nameCol, int codeCol) {
			this(cursor.getLong(idCol), cursor.getString(nameCol), cursor.getInt(codeCol));
		}

		/**
		 * An id of 0 means nothing is assigned.
		 */
		boolean isUnset() {
			return id == 0;
		}

		BaseItem(long id, String name, int code) {
			this.id     = id;
			this.name   = name;
			this.code = code;
		}
	}

	public static class ScheduleRow extends BaseItem {
		String description;
		int status;

		String name2;

		/**
		 * A row starts with id -1, an empty name and code 0. A video row gets only its resource
		 * label, so id stays -1 and name2 stays null.
		 */
		ScheduleRow(Context context, Cursor cursor, int idCol, int nameCol, int eagerCol, int nameCol2, int eagerCol2, int statusCol, int videoCol, boolean showStatus) {
			super(-1, "", 0);

			status = cursor.getInt(statusCol);

			if (cursor.getInt(videoCol) == 1) {
				name = context.getString(2131755827);
			} else {
				id   = cursor.getLong(idCol);
				name = cursor.getString(nameCol);
				name2   = cursor.getString(nameCol2);

				// An empty assistant name is replaced by a formatted placeholder only when the
				// assignment status requires an assistant.
				if (StringUtils.isEmpty(name2) && PersonUtils.requiresAssistant(status)) {
					name2 = com.service.common.CommonHelper.formatColoredTextFromRes(context, 2131755825, context.getString(2131755050));
				}

				// code becomes 1 if either the student or the assistant flag is 1.
				if (cursor.getInt(eagerCol) == 1 || cursor.getInt(eagerCol2) == 1) {
					code = 1;
				}
			}
			if (showStatus)
				description = PersonUtils.describeAssignment(context, cursor, statusCol, "");
			else
				description = PersonUtils.assignmentLabel(context, cursor, statusCol);
		}

		/**
		 * This is also true for video rows, which never set name2.
		 */
		boolean hasNoName2() {
			return StringUtils.isEmpty(name2);
		}
	};
}
