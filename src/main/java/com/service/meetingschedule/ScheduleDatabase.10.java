package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import app.db.BaseDatabase;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import utils.ErrorReporter;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ScheduleDatabase extends BaseDatabase {
    /**
     * This equals the alias built in publicTalkQuery from TableLast.Year ("Year" + "Last"), so a
     * change to one needs the same change to the other.
     */
    public static final String yearLast = "Year".concat("Last");
	public static final String YEAR_END = "Year".concat("End");

	public static final String dayIni = "Day".concat("Ini");

    public static class ScheduleRow extends BaseItem {
        String name2;
		int status;
		String description;

		/**
		 * A deleted row only gets the label as its name. Its id stays -1, code stays 0 and name2
		 * stays null, so hasName is true. Status and description are still read for it.
		 */
		ScheduleRow(Context context, Cursor c, int idCol, int nameCol, int chairmanCol, int readerCol, int prayerCol, int statusCol, int deletedCol, boolean swapAssistant) {
			super(-1L, "", 0);

			status = c.getInt(statusCol);

			if (c.getInt(deletedCol) == 1) {
				name = context.getString(R.string.label_student_deleted);
			}
			else {
				id = c.getLong(idCol);

				name = c.getString(nameCol);
				name2 = c.getString(readerCol);

				// An empty reader on a special status is filled with display text, so hasName
				// turns false for such rows.
				if (StringUtils.isEmpty(name2) && PersonUtils.isSpecialStatus(status)) {
					name2 = CommonHelper.formatResource(
						context,
						R.string.pattern_with_suspended,
						context.getString(R.string.label_assigned_pioneer));
				}

				// Code 1 marks a row flagged as chairman or prayer. Every other row keeps 0.
				if (c.getInt(chairmanCol) == 1 || c.getInt(prayerCol) == 1)
					code = 1;
			}

			if (swapAssistant)
				description =
						PersonUtils.getStatusLine(context, c, statusCol, "");
			else
				description =
						PersonUtils.getStatusText(context, c, statusCol);
		}

		// true when no second name is set
		boolean hasName() {return StringUtils.isEmpty(name2);}
	}

    private StringBuilder buildAssignmentFilter(String searchTerm, CommonHelper.GroupItem group, int dialogType, Bundle args) {
        StringBuilder builder = new StringBuilder();

        builder.append(buildSearchFilter("students", searchTerm, false));

        // This keeps only students that belong to no congregation.
        builder.append(" AND ").append("idCongregation").append(" IS NULL ");

        // Placeholders are appended in a fixed order: search, then this switch, then the group
        // clauses. The caller's arguments must follow the same order. An unlisted dialogType or
        // Assignment value adds no clause and no placeholder.
        switch (dialogType) {
            case -2000:
                if (args.getBoolean("AssignmentAssistant")) {
                    builder.append(" AND ").append("Assistant").append("=?");

                    if (args.containsKey("idStudent"))
                        builder.append(" AND ").append("_id").append("<>?");
                }
                else {
                    if (args.containsKey("Assignment")) {
                        switch (args.getInt("Assignment")) {
                            case 66:
                                builder.append(" AND ").append("Talk").append("=?");
                                break;

                            case 65:
                                builder.append(" AND ").append("Explaining").append("=?");
                                break;

                            case 20:
                                builder.append(" AND ").append("InitialCall").append("=?");
                                break;

                            // Codes 30, 40 and 50 all filter on ReturnVisits, and 66 and 70 both
                            // filter on Talk.
                            case 30:
                            case 40:
                            case 50:
                                builder.append(" AND ").append("ReturnVisits").append("=?");
                                break;

                            case 5:
                                builder.append(" AND ").append("discussion").append("=?");
                                break;

                            case 10:
                                builder.append(" AND ").append("BibleReading").append("=?");
                                break;

                            case 60:
                                builder.append(" AND ").append("BibleStudy").append("=?");
                                break;

                            case 70:
                                builder.append(" AND ").append("Talk").append("=?");
                                break;
                        }
                    }

                    if (args.containsKey("idAssistant"))
                        builder.append(" AND ").append("students").append(".").append("_id").append("<>?");
                }

                if (args.containsKey("SexMF")) {
                    // Bundle.getInt returns 0 when the key is absent, so without "Assignment" the
                    // single-placeholder branch runs. This branch adds three placeholders in
                    // order: sex, then the idFamily match, then the idStudent match.
                    if (args.getInt("Assignment") == 20) {
                        // same sex, or a family member of the student
                        builder.append(" AND (");
                        builder.append("SexMF").append("=? ");
                        builder.append(" Or ");
                        builder.append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("family").append(" Where ").append("idFamily").append(" = ?)");
                        builder.append(" Or ");
                        builder.append("students").append(".").append("_id").append(" IN (Select ").append("idFamily").append(" From ").append("family").append(" Where ").append("idStudent").append(" = ?)");
                        builder.append(")");
                    }
                    else builder.append(" AND ").append("SexMF").append("=? ");
                }

                builder.append(" AND ").append("Frequency").append(" > ? ");

                // When an assignment is being swapped, each NOT IN subquery gets one extra
                // placeholder. It leaves that assignment out, so the person currently on it is not
                // excluded by their own slot.
                boolean swapMain = args.containsKey("_id");

                // exclude students already assigned in the same week
                builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idStudent").append(" From ").append("assignments").append(" Where ").append(qualify("assignments", "Week")).append("   And Not ").append("idStudent").append(" Is Null ");
                if (swapMain) builder.append("   And ").append("_id").append(" <> ? ");
                builder.append(")");

                builder.append(" AND ").append("students").append(".").append("_id").append(" NOT IN (Select ").append("idAssistant").append(" From ").append("assignments").append(" Where ").append(qualify("assignments", "Week")).append("   And Not ").append("idAssistant").append(" Is Null ");
                if (swapMain) builder.append("   And ").append("_id").append(" <> ? ");
                builder.append(")");

                appendAbsenceFilter(builder);
                break;

            case -150:
                builder.append(" AND ").append("Frequency").append(" > ? ");
                break;

            case -140:
            case -120:
                builder.append(" AND ").append("Frequency").append(" = ? ");
                break;

            case -130:
                builder.append(" AND ").append("Frequency").append(" > ? ");
                builder.append(" AND ").append("Frequency").append(" < ? ");
                break;

            case -110:
            case -40:
                // This adds six placeholders, plus one more for Assistant below. A NULL
                // BibleReading or Talk passes as well as a match.
                builder.append(" AND (")
                        .append("BibleReading").append(" = ? Or ").append("BibleReading").append(" Is Null) ")
                        .append(" AND ").append("InitialCall").append(" = ? ")
                        .append(" AND ").append("ReturnVisits").append(" = ? ")
                        .append(" AND ").append("Explaining").append(" = ? ")
                        .append(" AND ").append("BibleStudy").append(" = ? ")
                        .append(" AND (").append("Talk").append(" = ? Or ").append("Talk").append(" Is Null) ");

                builder.append(" AND ").append("Assistant").append(" = ? ");
                break;

            case -100:
                builder.append(" AND ").append("Assistant").append(" = ? ");
                break;

            case -90:
                builder.append(" AND ").append("Talk").append(" = ? ");
                break;

            case -85:
                builder.append(" AND ").append("Explaining").append(" = ? ");
                break;

            case -80:
                builder.append(" AND ").append("BibleStudy").append(" = ? ");
                break;

            case -70:
                builder.append(" AND ").append("ReturnVisits").append(" = ? ");
                break;

            case -60:
                builder.append(" AND ").append("InitialCall").append(" = ? ");
                break;

            case -50:
                builder.append(" AND ").append("BibleReading").append(" = ? ");
                break;

            case -30:
            case -20:
                builder.append(" AND ").append("SexMF").append("=?");
                break;

            case -10:
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=?");
                break;
        }

        // A non-null group always adds the Disabled placeholder. A second one is added unless the
        // group is all groups or a new group, as the Pioneer test for id 5, Status >= for id 2, or
        // Status = otherwise.
        if (group != null) {
            builder.append(" AND ").append("students").append(".").append("Disabled").append("=?");

            if (group.isAllGroups() == false) {
                if (group.id == 5L)
                    builder.append(" AND ").append("students").append(".").append("Pioneer").append("=?");
                else
                if (group.id == 2L)
                    builder.append(" AND ").append("students").append(".").append("Status").append(">=?");
                else
                if (group.isNewGroup() == false)
                    builder.append(" AND ").append("students").append(".").append("Status").append("=?");
            }
        }

        return finishFilter(builder);
    }

    private void updateListTalks(SQLiteDatabase db) {
        Cursor c = null;
        try {
            SelectBuilder select = new SelectBuilder("students");
            select.addColumn("_id");
            select.addColumn("ListTalks");

            // An empty selection reads every student. An exception in any update ends the loop, so
            // the students after it are not processed.
            c = db.query("students", select.toColumnArray(), "", null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idCol = c.getColumnIndex("_id"),
                    listTalksCol = c.getColumnIndex("ListTalks");

                do {
                    updateTalkSpeakers(db, c.getLong(idCol), c.getString(listTalksCol), false);
                }
                while (c.moveToNext());
            }
        }
        catch (Exception error) {
            ErrorReporter.report(error, context);
        }
        finally {
            if (c != null) c.close();
        }
    }

    private SelectBuilder midweekAssignmentsQuery(boolean details) {
        SelectBuilder select = new SelectBuilder("midweek_assignments");

        select.addColumn("_id");

        select.addDateColumns("Week");
        select.addTimeColumns();

        select.addColumn("idChairmanLAMM");
        select.addColumn("idPrayerO");

        select.addColumn("idTreasures");
        select.addColumn("idGems");

        select.addColumn("idCounselor1");
        select.addColumn("idCounselor2");

        select.addColumn("idLiving1");
        select.addColumn("idLiving2");
        select.addColumn("idLiving3");

        select.addColumn("idCongregationBS");
        select.addColumn("idReaderBS");

        select.addColumn("idPrayerC");

        select.addColumn("halls");
        select.addColumn("livings");

        if (details) {
            select.addColumn("living1Time");
            select.addColumn("living2Time");
            select.addColumn("living3Time");

            select.addColumn("SongS");
            select.addColumn("SongM");
            select.addColumn("SongE");

            select.addColumn("titleBibleReading");
            select.addColumn("titleTreasures");
            select.addColumn("titleLiving1");
            select.addColumn("titleLiving2");
            select.addColumn("titleLiving3");
        }

        select.addColumn("Notes");

        return select;
    }

    private static boolean isEligiblePair(DateUtils.CivilDate a, DateUtils.CivilDate b, boolean ineligible) {
		// With ineligible false this is true only when a is before b; with ineligible true, only
		// when a is after b. Equal dates always give false. For example, a = the 3rd and b = the
		// 5th gives true with ineligible false and false with ineligible true.
		return a.isSameDate(b) == false && (a.isAfter(b) ^ ineligible) == false;
	}

    private Cursor publicTalkQuery(String sql, String filter, List filterArgs, int groupTalkID, long excludedSpeakerID) {
        String orderTableLast = buildTableOrder("TableLast", "", false).toString();

        SelectBuilder select = publicTalksQuery();
        // id of the most recent assignment of each talk
        select.addSubqueryColumn("(Select _id  From publictalks_assignments AS TableLast  Where TableLast.idTalk=publictalks._id    And TableLast.idCongregation Is Null   Order by " + orderTableLast +
                "  Limit 1)", "IdLast");

        StringBuilder select2nd = new StringBuilder();

        select2nd.append(" SELECT ").append("publictalks").append(".* ").
                append(", 1 AS ").append("GroupSort").
                append(", ").
                append("publictalks_subjects").append(".").append("Name").
                append(" AS ").append("Subject").
                append(", ").append(getDefaultStudentName()).
                append(" AS ").append("StudentName").
                append(", ").
                append("TableLast").append(".").append("Year").
                append(" AS ").append("Year").append("Last").
                append(", ").append("TableLast").append(".").append("Month").
                append(" AS ").append("Month").append("Last").
                append(", ").append("TableLast").append(".").append("Day").
                append(" AS ").append("Day").append("Last");

        select2nd.append(" FROM (");

        select2nd.append(" SELECT ").append(select).append(" FROM ").append("publictalks");

        // Being an inner join, this drops talks that have no speaker row and repeats a talk once
        // per matching speaker row.
        if (excludedSpeakerID != 0)
            select2nd.append(BaseDatabase.innerJoin("publictalks", "publictalks_speakers", "_id", "idTalk"));

        if (StringUtils.isEmpty(filter) == false)
            select2nd.append(" WHERE ").append(filter);

        // The derived table keeps the name publictalks so the outer publictalks.* and the joins
        // below still resolve.
        select2nd.append(" ) AS ").append("publictalks").
                append(BaseDatabase.leftJoinAs("publictalks", "publictalks_assignments", "TableLast", "IdLast", "_id")).
                append(BaseDatabase.leftJoin("TableLast", "students", "idStudent", "_id")).
                append(BaseDatabase.leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id"));

        boolean withGroupRows = PublicTalkListActivity.showsGroupHeaders(groupTalkID, excludedSpeakerID);

        if (withGroupRows) {
            // one header row per subject group
            select2nd.append(" UNION ALL ");

            // UNION ALL pairs columns by position, so this row must list exactly as many columns
            // as the talk SELECT, in the same order. GroupSort is 0 here and 1 for talk rows,
            // which lets the sort tell headers from talks.
            select2nd.append(" SELECT DISTINCT ").
                    append("0").
                    append(", Null").
                    append(", Null, ").
                    append("idGroup").
                    append(", Null, Null, ").
                    append("Null").
                    append(", 0 AS ").append("GroupSort").
                    append(", ifnull(").append("publictalks_subjects").append(".").append("Name").append(", '").
                    append(context.getString(R.string.talk_group_default)).
                    append("') AS ").append("Subject").
                    append(", Null, Null, Null, Null");

            select2nd.append(" FROM ").
                    append("publictalks").
                    append(BaseDatabase.leftJoin("publictalks", "publictalks_subjects", "idGroup", "_id"));

            if (StringUtils.isEmpty(filter) == false)
                select2nd.append(" WHERE ").append(filter);

            // The filter is written a second time in the header SELECT, so its placeholders occur
            // twice, and the argument list has to cover both copies in order.
            duplicateArgs(filterArgs);
        }

        select2nd.append(" ORDER BY ").append(sql);

        return rawQuery(select2nd.toString(), filterArgs);
    }

    private StringBuilder buildStudentFilter(String searchTerm, CommonHelper.GroupItem group, int dialogType) {
        StringBuilder builder = new StringBuilder();

        builder.append(buildSearchFilter("students", searchTerm, false));

        if (group != null) {
            // Group -5 adds no placeholder and keeps only students that belong to a congregation.
            if (group.id != -5L)
                group.appendFilterClause(builder, "students", "idCongregation");
            else
                builder.append(" AND NOT ").append("students").append(".").append("idCongregation").append(" IS NULL ");
        }

        switch (dialogType) {
            case -1:
                builder.append(" And ")
                        .append("Status").append(">=? ")
                        .append(" And ")
                        .append("SexMF").append(" =? ");
                break;

            case 0:
                builder.append(approvedClause());
                break;

            case 1:
                builder.append(" AND ").append("Approved").append("=? ");
                break;

            case 2:
                builder.append(" AND ").append("Visiting").append("=? ");
                break;

            case 3:
                builder.append(" AND ").append("students").append(".").append("Favorite").append("=? ");

                // The values 3 and 4 are literals here, so this part takes no argument.
                builder.append(" AND (").append("Status").append(" IN (3,4) ")
                        .append(" Or not ").append("idCongregation").append(" Is Null) ");
                break;

            case 4:
                builder.append(" AND ").append("students").append(".").append("_id").append(" IN (Select ").append("idStudent").append(" From ").append("invitations").append(")");
                break;

            case 7:
                builder.append(approvedClause());
                builder.append(" AND ").append("Rating").append(" Is Null ");
                break;

            case 8:
            case 9:
                builder.append(approvedClause());
                builder.append(" AND ").append("Status").append("=? ");
                break;

            case 10:
                builder.append(approvedClause());
                builder.append(" AND ").append("Pioneer").append("=? ");
                break;

            case 11:
            case 12:
            case 13:
            case 14:
                builder.append(approvedClause());
                builder.append(" AND ").append("Rating").append(">=? ");
                break;
        }

        return finishFilter(builder);
    }

    /**
     * This adds one placeholder. A row with NULL Approved passes only when its Status is 3 or 4.
     */
    private StringBuilder approvedClause() {
        return new StringBuilder().append(" AND (").
                append("Approved").append("=? ").append(" Or (").append("Approved").append(" Is Null ")
                .append(" And ").append("Status").append(" IN (3,4))) ");
    }

    /**
     * This adds thirteen placeholders: two each for Elders and Assistants, then three each for
     * BaptizedBrothers, PublishersMale and BaptizedSisters, in that order.
     */
    private StringBuilder elderTaskClause() {
        return new StringBuilder().
                append(" AND (").
                append("(").append("tasks_congregation").append(".").append("Elders").append(" =? And ").append("students").append(".").append("Status").append(" =?) ").
                append(" Or (").append("tasks_congregation").append(".").append("Assistants").append(" =? And ").append("students").append(".").append("Status").append(" =?) ").
                append(" Or  (").append("tasks_congregation").append(".").append("BaptizedBrothers").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(" Or (").append("tasks_congregation").append(".").append("PublishersMale").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(" Or (").append("tasks_congregation").append(".").append("BaptizedSisters").append(" =? And ").append("students").append(".").append("Status").append(" =? And ").append("students").append(".").append("SexMF").append(" =? ) ").
                append(") ");
    }

    private static void updateShortcuts(Context context, SQLiteDatabase db) {
        Cursor c = null;
        try {
            // ShortcutManager exists only from API 25, and older devices skip the whole update.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

                // dynamic shortcuts fill the slots the manifest shortcuts leave free
                int layoutShortcutsMaxCount = shortcutManager.getMaxShortcutCountPerActivity();
                int manifestShortcutsCount = shortcutManager.getManifestShortcuts().size();
                // Dynamic shortcuts may only use the slots the manifest shortcuts leave. For
                // example, 5 slots with 2 manifest shortcuts gives "3".
                String count = String.valueOf(layoutShortcutsMaxCount - manifestShortcutsCount);

                c = queryFavoriteStudents(context, db, count, false);
                if (c != null && c.moveToFirst()) {
                    int idCol = c.getColumnIndex("_id"),
                            nameCol = c.getColumnIndex("FullName"),
                            uriCol = c.getColumnIndex("thumbnailUri"),
                            approvedCol = c.getColumnIndex("Approved"),
                            idCongregationCol = c.getColumnIndex("idCongregation");

                    List<ShortcutInfo> shortcutList = new ArrayList<ShortcutInfo>();

                    do {
                        ShortcutInfo shortcut = buildShortcut(
                                context, c.getLong(idCol),
                                c.getString(nameCol),
                                c.getString(uriCol),
                                c.isNull(idCongregationCol) && c.getInt(approvedCol) == 0);

                        shortcutList.add(shortcut);
                    }
                    while (c.moveToNext());

                    // setDynamicShortcuts replaces the whole dynamic set. It runs only when at
                    // least one favorite was read, so an empty result leaves the previous
                    // shortcuts in place.
                    shortcutManager.setDynamicShortcuts(shortcutList);
                }
            }
        }
        catch (Exception error) {
            ErrorReporter.report(error, context);
        }
        if (c != null) c.close();
    }

    private SelectBuilder locationsQuery(boolean details) {
        SelectBuilder select = new SelectBuilder("locations");

        select.addColumn("_id");
        select.addColumn("Name");
        select.addColumn("idGroup");

        select.addExpressionColumn(buildLocationGroupLabel(), "GroupDesc");

        // Without details only Street and City are read, not the full address columns or Disabled.
        if (details) {
            select.addAddressColumns();

            select.addColumn("Disabled");
        }
        else {
            select.addColumn("Street");
            select.addColumn("City");
        }

        select.addColumn("Notes");

        return select;
    }

    private void fillAssignmentValues(ContentValues values,
                                      long talkId, String talkTitle,
                                      long studentId, String studentName,
                                      long symposiumId, int meetingID, int blockType, long idPrayer,
                                      int song) {
        values.put("Confirmed", meetingID);
        values.put("Prayer", blockType);

        // Block type 1 or a zero prayer id stores NULL instead of an id.
        if (blockType != 1 && idPrayer != 0)
            values.put("idPrayerC", idPrayer);
        else
            values.putNull("idPrayerC");

        // A zero id means there is no linked row, and the free-text name is stored instead.
        // Exactly one of idStudent and StudentName is non-null, and idTalk and Title follow the
        // same rule.
        if (studentId == 0) {
            values.putNull("idStudent");
            values.put("StudentName", normalizeName(studentName));
        }
        else {
            values.put("idStudent", studentId);
            values.putNull("StudentName");
        }

        if (symposiumId == 0)
            values.putNull("idSymposium");
        else
            values.put("idSymposium", symposiumId);

        if (talkId == 0) {
            values.putNull("idTalk");
            values.put("Title", talkTitle);
        }
        else {
            values.put("idTalk", talkId);
            values.putNull("Title");
        }

        // Song 0 is stored as NULL.
        if (song == 0)
            values.putNull("Song");
        else
            values.put("Song", song);
    }

}
