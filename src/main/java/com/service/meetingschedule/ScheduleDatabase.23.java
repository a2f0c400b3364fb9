package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import app.db.BaseDatabase;
import com.service.common.CommonHelper;
import utils.StringUtils;
import com.service.meetingschedule.preferences.ExportPreference;

/**
 * Schema upgrades for the schedule database, plus the row type used to show schedule entries.
 * Column names in the SQL below must match the exact spellings used when reading and writing these
 * tables elsewhere.
 */
public class ScheduleDatabase extends BaseDatabase {
    /**
     * Column name "DayOfWeekPrev", set in the static block. These constants are assigned there
     * rather than from a constant expression, so they are not compile-time constants and cannot
     * serve as switch case labels.
     */
    public static final String dayOfWeekPrev;
    
    /**
     * "YearWeek", matching the YearWeek columns of the tables created below.
     */
    public static final String yearWeek;
    /**
     * "DayWeek"; case 94 uses it to add this column to attendants_assignments.
     */
    public static final String dayWeek;
    /**
     * "MonthWeek", the third of the week columns case 94 adds.
     */
    public static final String monthWeek;

    /**
     * Applies the single upgrade step for outOldVersion and returns. Every case ends in break, so
     * nothing falls through to the next version. Versions with no case, such as 1, 4, 6, 8 or 90,
     * change nothing here. A later step can only rely on an earlier step having run if that
     * earlier version was also passed in.
     */
    @Override
    public void onUpgradeDb(final SQLiteDatabase sqLiteDatabase, int outOldVersion) {
        switch (outOldVersion) {
            case 2:
                // Sets a null Video to 0, so readers that compare Video against 0 or 1 also match
                // the older rows.
                sqLiteDatabase.execSQL("Update assignments Set Video=0 " + " Where Video Is Null");
                break;

            case 3: {
                this.addTextColumn(sqLiteDatabase, "specialweeks", "Notes");
                break;
            }

            // idSpecialEvent appears in neither copy list, so rows carried over get no value for
            // it. Deleting a student deletes that student's assignments, while deleting the
            // assistant only clears idAssistant. Deleting a special week deletes the assignments
            // linked to it.
            case 5:
                // rebuild the assignments table with the idSpecialEvent column
                this.recreateTable(sqLiteDatabase, "assignments",
                        "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes",
                        "idStudent,idAssistant,DayWeek,MonthWeek,YearWeek,Day,Month,Year,StudyPoint,Assignment,OtherTxt,Hall,Absent,Video,Notes",
                        "(_id integer primary key autoincrement, "
                                + "idStudent integer,"
                                + "idAssistant integer,"
                                + "DayWeek int,"
                                + "MonthWeek int,"
                                + "YearWeek int,"
                                + "Day int,"
                                + "Month int,"
                                + "Year int,"
                                + "StudyPoint int,"
                                + "Assignment int,"
                                + "OtherTxt text,"
                                + "Hall int,"
                                + "Absent int,"
                                + "Video int,"
                                + "Notes text,"
                                + "idSpecialEvent integer,"
                                + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                                + " FOREIGN KEY(idAssistant) REFERENCES students(_id) ON DELETE SET NULL,"
                                + " FOREIGN KEY(idSpecialEvent) REFERENCES specialweeks(_id) ON DELETE CASCADE) ");

                break;

            case 7:
                // create public talks table
                sqLiteDatabase.execSQL("create table publictalks_subjects(" +
                        "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");

                // Deleting a subject leaves its talks in place with idGroup set to null.
                sqLiteDatabase.execSQL("create table publictalks("
                        + "_id integer primary key autoincrement, "
                        + "Number int,"
                        + "Title text collate nocase,"
                        + "idGroup integer,"
                        + " Disabled int,"
                        + "Notes text,"
                        + " FOREIGN KEY(idGroup) REFERENCES publictalks_subjects(_id) ON DELETE SET NULL) ");

                break;

            case 11: {
                sqLiteDatabase.execSQL("create table congregation(" +
                        "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");

                break;
            }

            case 14:
                // Both copy lists leave out idCongregation and Rating, so every carried-over
                // student starts with null in both. The congregation table must already exist,
                // which case 11 provides, for the foreign key to have a target.
                this.recreateTable(sqLiteDatabase, "students",
                        "FirstName, LastName, SexMF, thumbnailUri, IdContact, Disabled, BibleReading, InitialCall, ReturnVisits, BibleStudy, Talk, Assistant, Frequency, Status , DayBirth, MonthBirth, YearBirth, DayBapt, MonthBapt, YearBapt, Pioneer, Favorite, PhoneMobile, Email, Notes",

                        "FirstName, LastName, SexMF, thumbnailUri, IdContact, Disabled, BibleReading, InitialCall, ReturnVisits, BibleStudy, Talk, Assistant, Frequency, Status , DayBirth, MonthBirth, YearBirth, DayBapt, MonthBapt, YearBapt, Pioneer, Favorite, PhoneMobile, Email, Notes",

                        "(_id integer primary key autoincrement, "
                                + "FirstName text not null collate nocase,"
                                + "LastName text collate nocase,"
                                + "SexMF int,"
                                + "thumbnailUri text,"
                                + "IdContact text,"
                                + "Disabled int,"
                                + "BibleReading int,"
                                + "InitialCall int,"
                                + "ReturnVisits int,"
                                + "BibleStudy int,"
                                + "Talk int,"
                                + "Assistant int,"
                                + "Frequency int,"
                                + "Status int,"
                                + "DayBirth int,"
                                + "MonthBirth int,"
                                + "YearBirth int,"
                                + "DayBapt int,"
                                + "MonthBapt int,"
                                + "YearBapt int,"
                                + "Pioneer int,"
                                + "Favorite int,"
                                + "idCongregation integer,"
                                + "Rating int,"
                                + "PhoneMobile text, "
                                + "Email text, "
                                + "Notes text,"
                                + " FOREIGN KEY(idCongregation) REFERENCES congregation(_id) ON DELETE SET NULL) ");

                break;

            case 16:
                // Approved is added without any value. Case 18 later sets it to 0 for every row.
                this.addColumn(sqLiteDatabase, "students", "Approved");
                break;

            case 17: {
                sqLiteDatabase.execSQL("create table publictalks_speakers(" +
                        "_id integer primary key autoincrement, "
                        + "idTalk integer,"
                        + "idStudent integer,"
                        + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE) ");

                break;
            }

            case 18:
                // A null where clause matches every row, so all students get Approved = 0, not
                // only those that are null.
                ContentValues cv18 = new ContentValues();
                cv18.put("Approved", 0);
                sqLiteDatabase.update("students", cv18, null, null);
                break;

            case 19:
                this.addTextColumn(sqLiteDatabase, "students", "ListTalks");
                break;

            case 20:
                ContentValues cv20 = new ContentValues();
                // Clears idCongregation on every student, whatever it held before.
                cv20.putNull("idCongregation");
                sqLiteDatabase.update("students", cv20, null, null);
                break;

            case 21:
                sqLiteDatabase.execSQL("create table publictalks_assignments(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "idTalk integer,"
                        + "idStudent integer, "
                        + "idChairman integer, "
                        + "Song int,"
                        + "Notes text,"
                        + "idSpecialEvent integer,"
                        + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");

                break;

            case 22:
                // The column name is used exactly as written. Case 49 tests for this same spelling
                // before it rebuilds the table.
                this.addColumn(sqLiteDatabase, "publictalks_assignments", "Confimed");
                break;

            case 24:
                this.addColumn(sqLiteDatabase, "students", "Chairman");
                break;

            case 25:
                ContentValues cv25 = new ContentValues();
                cv25.put("Chairman", 0);
                sqLiteDatabase.update("students", cv25, null, null);
                break;

            case 26:
                this.addColumn(sqLiteDatabase, "publictalks_assignments", "idSymposium");
                this.addColumnWithDefinition(sqLiteDatabase, "publictalks_assignments", "Title", "text collate nocase");
                break;

            // Case 28 comes before 27 in the source. Because each call runs one case only, source
            // order has no effect on the order in which they are applied.
            case 28:
                this.addColumnWithDefinition(sqLiteDatabase, "publictalks_assignments", "StudentName", "text collate nocase");
                break;

            case 27: {
                this.addColumn(sqLiteDatabase, "students", "Symposium");
                break;
            }

            case 29: {
                this.addColumn(sqLiteDatabase, "congregation", "Favorite");
                // The new Favorite column is set to 1 for every congregation that exists at this
                // point. Rows inserted later do not get it.
                ContentValues cv97 = new ContentValues();
                cv97.put("Favorite", 1);
                sqLiteDatabase.update("congregation", cv97, null, null);
                break;
            }

            case 31: {
                sqLiteDatabase.execSQL("create table invitations(" +
                        "_id integer primary key autoincrement, "
                        + "idStudent integer, "
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "Hour text,"
                        + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table invitations_dates(" +
                        "_id integer primary key autoincrement, "
                        + "idInvitation integer,"
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table invitations_talks(" +
                        "_id integer primary key autoincrement, "
                        + "idInvitation integer,"
                        + "idTalk integer,"
                        + "FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                break;
            }

            case 32: {
                sqLiteDatabase.execSQL("create table meetingtimes(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int, "
                        + "DayOfWeek int, "
                        + "Hour text, "
                        + "Notes text)");

                break;
            }

            case 34: {
                // Case 31 may already have created these tables. This guard prevents a "table
                // already exists" failure. insertPublicTalks runs only when the tables were
                // missing, so a database that got them from case 31 does not get the talks
                // inserted a second time.
                if (!this.tableExists(sqLiteDatabase, "invitations")) {
                    sqLiteDatabase.execSQL("create table invitations(" +
                            "_id integer primary key autoincrement, "
                            + "idStudent integer, "
                            + "Day int,"
                            + "Month int,"
                            + "Year int,"
                            + "Hour text,"
                            + " FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE CASCADE) ");

                    sqLiteDatabase.execSQL("create table invitations_dates(" +
                            "_id integer primary key autoincrement, "
                            + "idInvitation integer,"
                            + "DayWeek int,"
                            + "MonthWeek int,"
                            + "YearWeek int,"
                            + "FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                    sqLiteDatabase.execSQL("create table invitations_talks(" +
                            "_id integer primary key autoincrement, "
                            + "idInvitation integer,"
                            + "idTalk integer,"
                            + "FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE CASCADE,"
                            + " FOREIGN KEY(idInvitation) REFERENCES invitations(_id) ON DELETE CASCADE) ");

                    insertPublicTalks(sqLiteDatabase);
                }

                break;
            }

            case 35:
                // Runs once the ListTalks column from case 19 and the publictalks_speakers table
                // from case 17 exist.
                updateListTalks(sqLiteDatabase);
                break;

            case 36: {
                ContentValues cv = new ContentValues();
                cv.putNull("Approved");

                // Students with a congregation, and students whose Status is 3 or 4, keep their
                // Approved value. A null Status makes "Not Status IN (3,4)" null, so those rows
                // are left unchanged as well.
                final String where = "idCongregation" + " Is Null AND Not " + "Status" + " IN (3,4)";
                sqLiteDatabase.update("students", cv, where, null);
                break;
            }

            case 38: {
                insertDefaultStudent(sqLiteDatabase);
                break;
            }

            case 39:
                addColumn(sqLiteDatabase, "publictalks_assignments", "idCongregation");
                break;

            case 40: {
                addColumn(sqLiteDatabase, "students", "Visiting");

                final ContentValues cv = new ContentValues();
                cv.put("Visiting", 1);

                // Only students that have no congregation, Status 4 and Approved 1 get Visiting =
                // 1. Every other row leaves the new column null. The numbers are passed as
                // strings, and SQLite compares them against the int columns by value.
                final String where = "idCongregation" + " Is Null AND " + "Status" + "=? And " + "Approved" + "=?";
                sqLiteDatabase.update("students", cv, where, new String[]{String.valueOf(4), "1"});
                break;
            }

            case 41: {
                addColumn(sqLiteDatabase, "assignments", "Number");
                break;
            }

            case 43: {
                // Deletes the stored export file before the preference reset below.
                ExportPreference.DeleteCurrentS89x4Excel(context);
                // clear() wipes the whole default preference file when the edit is applied,
                // whatever order the calls are made in. Every default preference goes, not only
                // the four named keys.
                PreferenceManager.getDefaultSharedPreferences(context).edit()

                        .remove("prefExport89SepRow")
                        .remove("prefExport89Hall0Row")
                        .remove("prefExport89Hall1Row")
                        .remove("prefExport89Hall2Row")
                        .clear().apply();
                break;
            }

            case 44:{
                ScheduleDatabase.updateShortcuts(context, sqLiteDatabase);
                break;
            }

            case 45:
                this.addColumn(sqLiteDatabase, "students", "Prayers");
                this.addColumn(sqLiteDatabase, "students", "PrayersFrequency");

                this.addColumn(sqLiteDatabase, "students", "ChairmanLAMM");
                this.addColumn(sqLiteDatabase, "students", "ChairmanLAMMFrequency");

                this.addColumn(sqLiteDatabase, "students", "Treasures");
                this.addColumn(sqLiteDatabase, "students", "TreasuresFrequency");

                this.addColumn(sqLiteDatabase, "students", "Gems");
                this.addColumn(sqLiteDatabase, "students", "GemsFrequency");

                this.addColumn(sqLiteDatabase, "students", "Living");
                this.addColumn(sqLiteDatabase, "students", "LivingFrequency");

                this.addColumn(sqLiteDatabase, "students", "CongregationBS");
                this.addColumn(sqLiteDatabase, "students", "CongregationBSFrequency");

                this.addColumn(sqLiteDatabase, "students", "ReaderBS");
                this.addColumn(sqLiteDatabase, "students", "ReaderBSFrequency");

                this.addColumn(sqLiteDatabase, "students", "ChairmanFrequency");

                this.addColumn(sqLiteDatabase, "students", "ReaderW");
                this.addColumn(sqLiteDatabase, "students", "ReaderWFrequency");

                break;

            case 46:
                ContentValues cv46 = new ContentValues();
                // Only students with Chairman = 1 get ChairmanFrequency = 100. All others keep
                // null.
                cv46.put("ChairmanFrequency", 100);
                sqLiteDatabase.update("students", cv46, "Chairman" + " =? ", new String[]{"1"});
                break;

            case 47:
                this.addColumn(sqLiteDatabase, "students", "Counselor");
                this.addColumn(sqLiteDatabase, "students", "CounselorFrequency");
                break;

            // The hasColumn check makes this step run only while the old column name is still
            // present, so repeating it does not rebuild the table twice.
            case 49:
                // rebuild the table to rename the misspelled Confimed column to Confirmed
                if (this.hasColumn(sqLiteDatabase, "publictalks_assignments", "Confimed")) {
                    // The two copy lists match position for position except the 18th entry, so old
                    // Confimed values end up in Confirmed. _id is copied, so any row that refers
                    // to an assignment by id still finds it. idReader, idPrayerC and Prayer are
                    // new and start null. idStudent now uses ON DELETE SET NULL, where the table
                    // from case 21 used CASCADE.
                    this.recreateTable(sqLiteDatabase, "publictalks_assignments",
                            "_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent"
                                    + ", Confimed",
                            "_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, idTalk, Title, idStudent, StudentName, idSymposium, idChairman, Song, idCongregation, Notes, idSpecialEvent"
                                    + ", Confirmed",

                            "(_id integer primary key autoincrement, "
                                    + "DayWeek int,"
                                    + "MonthWeek int,"
                                    + "YearWeek int,"
                                    + "Day int,"
                                    + "Month int,"
                                    + "Year int,"
                                    + "idTalk integer,"
                                    + "Title text collate nocase,"
                                    + "idStudent integer, "
                                    + "StudentName text collate nocase,"
                                    + "idSymposium integer, "
                                    + "Confirmed int,"
                                    + "idChairman integer, "
                                    + "Song int,"
                                    + "idCongregation integer, "
                                    + "idReader integer, "
                                    + "idPrayerC integer, "
                                    + "Prayer int,"
                                    + "Notes text,"
                                    + "idSpecialEvent integer,"
                                    + "FOREIGN KEY(idStudent) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idChairman) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idReader) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL,"
                                    + " FOREIGN KEY(idTalk) REFERENCES publictalks(_id) ON DELETE SET NULL) ");
                }

                break;

            case 50:
                ContentValues cv50 = new ContentValues();
                cv50.put("SexMF", 1);
                // Fills in only SexMF values that are null, setting them to 1. The empty argument
                // array matches the where clause, which has no "?" placeholders.
                sqLiteDatabase.update("students", cv50, "SexMF" + " Is Null ", new String[0]);
                break;

            case 51:
                // Each role column is a nullable student reference. Deleting a student clears that
                // student's roles here and leaves the week row in place.
                sqLiteDatabase.execSQL("create table "
                        + "midweek_assignments" + "(" +
                        "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "idChairmanLAMM integer, "
                        + "idPrayerO integer, "
                        + "idTreasures integer, "
                        + "idGems integer, "
                        + "idDiscussion0 integer, "
                        + "idDiscussion1 integer, "
                        + "idDiscussion2 integer, "
                        + "idCounselor1 integer, "
                        + "idCounselor2 integer, "
                        + "idLiving1 integer, "
                        + "idLiving2 integer, "
                        + "idLiving3 integer, "
                        + "idCongregationBS integer, "
                        + "idReaderBS integer, "
                        + "idPrayerC integer, "
                        + "halls int, "
                        + "discussion int, "
                        + "livings int, "
                        + "Notes text,"
                        + "FOREIGN KEY(idChairmanLAMM) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idPrayerO) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idTreasures) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idGems) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion0) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idDiscussion2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCounselor1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCounselor2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving1) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving2) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idLiving3) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idCongregationBS) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idReaderBS) REFERENCES students(_id) ON DELETE SET NULL,"
                        + " FOREIGN KEY(idPrayerC) REFERENCES students(_id) ON DELETE SET NULL"
                        + ") ");

                break;

            case 52:
                this.addColumn(sqLiteDatabase, "students", "discussion");
                this.addColumn(sqLiteDatabase, "students", "DiscussionFrequency");
                break;

            case 53:
                this.addColumn(sqLiteDatabase, "students", "FieldServiceMeeting");
                this.addColumn(sqLiteDatabase, "students", "FieldServiceMeetingFrequency");
                this.addColumn(sqLiteDatabase, "students", "PublicWitnessing");
                this.addColumn(sqLiteDatabase, "students", "PublicWitnessingFrequency");
                this.addColumn(sqLiteDatabase, "students", "PublicMetropolitan");
                break;

            case 54:
                sqLiteDatabase.execSQL("create table " + "service_groups" + "("
                        + "_id integer primary key autoincrement, "
                        + "Name text not null collate nocase)");
                break;

            case 55:
                // The column is added with a REFERENCES clause and no default. SQLite only accepts
                // an added column with a REFERENCES clause, while foreign keys are on, if its
                // default is NULL.
                this.addColumnWithDefinition(sqLiteDatabase, "students", "idGroup",
                        " INTEGER REFERENCES " + "service_groups" + "(_id) ON DELETE SET NULL ");
                break;

            case 56:
                // Resets PublicWitnessing and PublicMetropolitan to 0 on every student.
                sqLiteDatabase.execSQL("Update " + "students" + " Set PublicWitnessing = 0, PublicMetropolitan = 0 ");
                // With the next statement, this splits students at Status 3: 0, 1 and 2 get 0, and
                // 3 or more get 1. A null Status matches neither comparison, so
                // FieldServiceMeeting stays null for those rows.
                sqLiteDatabase.execSQL("Update " + "students" + " Set FieldServiceMeeting = 0 " + " Where " + "Status" + " < " + 3);

                sqLiteDatabase.execSQL("Update " + "students" + " Set FieldServiceMeeting = 1 "
                        + " Where " + "Status" + " >= " + 3);
                break;

            case 57: {
                sqLiteDatabase.execSQL("create table " + "locations" + "("
                        + "_id" + " integer primary key autoincrement, "
                        + "Name text collate nocase,"
                        + "Street text null collate nocase,"
                        + "City text null collate nocase,"
                        + "dbl_NE_Latitude real null, "
                        + "dbl_NE_Longitude real null, "
                        + "dbl_SW_Latitude real null, "
                        + "dbl_SW_Longitude real null, "
                        + "idGroup" + " integer, "

                        + "Disabled" + " int,"
                        + "Notes" + " text)");
                break;
            }

            case 58: {

                sqLiteDatabase.execSQL("create table "
                        + "arrangements" + "("
                        + "_id" + " integer primary key autoincrement, "
                        + "idLocation" + " integer, "
                        + "DayOfWeek" + " int, "
                        + "Option" + " int,"
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "shifts" + " int,"
                        + "Disabled" + " int,"
                        + "Notes" + " text,"
                        + "FOREIGN KEY(idLocation) REFERENCES "
                        + "locations" + "(_id) ON DELETE CASCADE"
                        + ") ");

                // Linking rows are removed together with either the arrangement or the group they
                // point to.
                sqLiteDatabase.execSQL("create table arrangements_groups(" +
                        "_id integer primary key autoincrement, "
                        + "idArrangement integer, "
                        + "idGroup integer,"
                        + " FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table arrangements_conductors("
                        + "_id integer primary key autoincrement, "
                        + "idArrangement integer, "
                        + "idConductor integer, "
                        + "Frequency int,"
                        + "FOREIGN KEY(idArrangement) REFERENCES arrangements(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idConductor) REFERENCES students(_id) ON DELETE CASCADE) ");
                break;
            }

            case 59: {
                // Deleting a location deletes its service assignments, and through the tables
                // below, their group and publisher links as well.
                sqLiteDatabase.execSQL("create table service_assignments("
                        + "_id integer primary key autoincrement, "
                        + "idLocation integer, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "shifts int,"
                        + "idConductor integer, "
                        + "Notes" + " text,"
                        + "FOREIGN KEY(idLocation) REFERENCES locations(_id) ON DELETE CASCADE"
                        + ") ");

                sqLiteDatabase.execSQL("create table service_assignments_groups("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment integer, "
                        + "idGroup integer, "
                        + "FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

                sqLiteDatabase.execSQL("create table service_assignments_publishers("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment integer, "
                        + "idPublisher integer, "
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "FOREIGN KEY(idAssignment) REFERENCES service_assignments(_id) ON DELETE CASCADE,"
                        + " FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE) ");
                break;
            }

            case 60:
                addColumn(sqLiteDatabase, "arrangements", "publishers");
                break;

            case 61:
                addColumn(sqLiteDatabase, "service_assignments", "publishers");
                break;

            case 62: {
                ExportPreference.DeleteCurrentS140Excel(context);
                insertDefaultMeetingTimes(sqLiteDatabase);
                break;
            }

            case 63: {

                addColumn(sqLiteDatabase, "assignments", "Time");

                addColumn(sqLiteDatabase, "midweek_assignments", "discussionTime");
                addColumn(sqLiteDatabase, "midweek_assignments", "living1Time");
                addColumn(sqLiteDatabase, "midweek_assignments", "living2Time");
                addColumn(sqLiteDatabase, "midweek_assignments", "living3Time");
                addColumn(sqLiteDatabase, "midweek_assignments", "SongS");
                addColumn(sqLiteDatabase, "midweek_assignments", "SongM");
                addColumn(sqLiteDatabase, "midweek_assignments", "SongE");

                break;
            }

            case 64: {
                addColumn(sqLiteDatabase, "service_assignments", "DayOfWeek");

                break;
            }

            case 65: {
                // Fills the DayOfWeek column that case 64 added, so it depends on that column
                // already being present.
                fillDayOfWeek(sqLiteDatabase);
                break;
            }

            case 66: {
                addColumn(sqLiteDatabase, "students", "Transport");
                break;
            }

            case 67: {
                sqLiteDatabase.execSQL("create table absences("
                        + "_id integer primary key autoincrement, "
                        + "idPublisher integer, "
                        + "DayIni int null,"
                        + "MonthIni" + " int null,"
                        + "YearIni" + " int null,"
                        + "DayEnd int null,"
                        + "MonthEnd" + " int null,"
                        + "YearEnd" + " int null,"
                        + "Notes" + " text null,"
                        + "FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE"
                        + ") ");

                break;
            }

            case 68: {
                // commit() writes the removal synchronously before the upgrade moves on. The
                // "meeting" file is separate from the default preferences cleared in case 43.
                context.getSharedPreferences("meeting", Context.MODE_PRIVATE)
                        .edit().remove("idGroupMidweek").commit();
                break;
            }

            case 69: {
                sqLiteDatabase.execSQL("create table "
                        + "publishers_schedules"
                        + "(_id integer primary key autoincrement, "
                        + "idPublisher integer,"
                        + "DayIni int null,"
                        + "MonthIni" + " int null,"
                        + "YearIni" + " int null,"
                        + "DayEnd int null,"
                        + "MonthEnd" + " int null,"
                        + "YearEnd" + " int null,"
                        + "Notes" + " text null,"
                        + "FOREIGN KEY(idPublisher) REFERENCES students(_id) ON DELETE CASCADE"
                        + ") ");

                sqLiteDatabase.execSQL("create table " + "publishers_schedules_hours"
                        + "(_id integer primary key autoincrement, "
                        + "idSchedule" + " integer, "
                        + "dayOfWeek integer, "
                        + "HourStart text, "
                        + "HourEnd text, "
                        + "FOREIGN KEY(" + "idSchedule" + ") REFERENCES "
                        + "publishers_schedules" + "(_id) ON DELETE CASCADE) ");

                break;
            }

            case 70: {
                addColumn(sqLiteDatabase, "publishers_schedules", "availability");
                break;
            }

            case 71: {
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleTreasures");
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleDiscussion");
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleLiving1");
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleLiving2");
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleLiving3");
                break;
            }

            case 72: {
                addColumn(sqLiteDatabase, "meetingtimes", "WeekendMeeting");
                break;
            }

            case 73: {
                // Days 1 to 5 become WeekendMeeting = 0, and 0 and 6 become 1. Rows whose
                // DayOfWeek is null or outside 0..6 keep a null WeekendMeeting.
                sqLiteDatabase.execSQL("Update " + "meetingtimes" + " Set " + "WeekendMeeting"
                        + " = 0 Where " + "DayOfWeek" + " IN (1,2,3,4,5) ");


                sqLiteDatabase.execSQL("Update " + "meetingtimes" + " Set " + "WeekendMeeting"
                        + " = 1 Where " + "DayOfWeek" + " IN (0,6) ");
                break;
            }

            case 74: {
                addTextColumn(sqLiteDatabase, "midweek_assignments", "titleBibleReading");
                break;
            }

            case 77: {
                final ContentValues cv77 = new ContentValues();
                cv77.putNull("HourStart");
                // Turns empty-string hours into null, so code that checks for null also catches
                // them. HourEnd gets the same treatment separately just below.
                sqLiteDatabase.update("publishers_schedules_hours", cv77, "HourStart" + " ='' ", new String[0]);

                final ContentValues cv77b = new ContentValues();
                cv77b.putNull("HourEnd");
                sqLiteDatabase.update("publishers_schedules_hours", cv77b, "HourEnd" + " ='' ", new String[0]);

                break;
            }

            case 78: {
                ContentValues cv78 = new ContentValues();
                cv78.put("DayOfWeek", 0);
                // Rewrites DayOfWeek 7 to 0 in schedule hours. Other values are left as they are.
                sqLiteDatabase.update("publishers_schedules_hours",
                        cv78, "DayOfWeek" + " =? ", new String[]{"7"});
                break;
            }

            case 79: {
                sqLiteDatabase.execSQL("Update " + "students" + " Set Disabled = 0 "
                        + " Where Disabled is null");
                break;
            }

            case 80: {
                addColumn(sqLiteDatabase, "students", "Explaining");
                // Copies each student's own ReturnVisits value into the new Explaining column,
                // including nulls.
                sqLiteDatabase.execSQL("Update " + "students" + " Set Explaining = ReturnVisits ");
                break;
            }

            case 81: {
                // Scales every stored Assignment code by ten, so 3 becomes 30. A second run would
                // turn 30 into 300, so this step must run only once. Null codes stay null.
                sqLiteDatabase.execSQL("Update " + "assignments" + " Set Assignment = Assignment * 10 ");
                break;
            }

            case 82: {
                // Runs after the midweek_assignments table from case 51 and the extra columns from
                // cases 63, 71 and 74 exist.
                insertMidweekAssignments(sqLiteDatabase);
                break;
            }

            case 83: {
                addTextColumn(sqLiteDatabase, "assignments", "StudyPointTxt");
                break;
            }

            case 84: {
                this.addColumn(sqLiteDatabase, "arrangements", "DayIni");
                this.addColumn(sqLiteDatabase, "arrangements", "MonthIni");
                this.addColumn(sqLiteDatabase, "arrangements", "YearIni");
                this.addColumn(sqLiteDatabase, "arrangements", "DayEnd");
                this.addColumn(sqLiteDatabase, "arrangements", "MonthEnd");
                this.addColumn(sqLiteDatabase, "arrangements", "YearEnd");
                break;
            }

            case 85: {
                ExportPreference.DeleteCurrentS89x4Excel(context);
                break;
            }

            case 87: {
                // The talk number and note are passed as strings.
                enablePublicTalk(sqLiteDatabase, "70", "S-147 2024/01");
                break;
            }

            case 88: {
                this.addColumn(sqLiteDatabase, "students", "AttendantReception");
                this.addColumn(sqLiteDatabase, "students", "AttendantReceptionFrequency");
                this.addColumn(sqLiteDatabase, "students", "AttendantHall");
                this.addColumn(sqLiteDatabase, "students", "AttendantHallFrequency");
                this.addColumn(sqLiteDatabase, "students", "AttendantSoundVideo");
                this.addColumn(sqLiteDatabase, "students", "AttendantSoundVideoFrequency");
                this.addColumn(sqLiteDatabase, "students", "AttendantVideoconference");
                this.addColumn(sqLiteDatabase, "students", "AttendantVideoconferenceFrequency");
                this.addColumn(sqLiteDatabase, "students", "AttendantMicrophones");
                this.addColumn(sqLiteDatabase, "students", "AttendantMicrophonesFrequency");
                this.addColumn(sqLiteDatabase, "students", "AttendantStage");
                this.addColumn(sqLiteDatabase, "students", "AttendantStageFrequency");
                break;
            }


            case 89: {
                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments" + " ("
                        + "_id integer primary key autoincrement, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "Notes text) ");

                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments_brothers" + " ("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idBrother" + " integer, "
                        + "AttendantType" + " int,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "attendants_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idBrother" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                break;

            }
            case 91: {
                disablePublicTalk(sqLiteDatabase, "82", "S-147 2022/10");
                disablePublicTalk(sqLiteDatabase, "112", "S-147 2023/03");
                disablePublicTalk(sqLiteDatabase, "131", "S-147 2023/03");
                disablePublicTalk(sqLiteDatabase, "132", "S-147 2023/08");

                updateTalkNotesOnly(sqLiteDatabase, "26", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "34", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "40", "S-147 2019/03");
                updateTalkNotesOnly(sqLiteDatabase, "56", "S-147 2019/08");
                updateTalkNotesOnly(sqLiteDatabase, "140", "");
                break;
            }

            case 92: {
                // The child table is dropped before its parent, so its foreign key never points at
                // a table that no longer exists. All data entered since case 89 is lost, and both
                // tables are recreated empty with the same layout.
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments_brothers");
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments");

                sqLiteDatabase.execSQL("create table "
                        + "attendants_assignments" + " ("
                        + "_id integer primary key autoincrement, "
                        + "Day int,"
                        + "Month int,"
                        + "Year" + " int,"
                        + "Notes text) ");

                sqLiteDatabase.execSQL("create table "
                + "attendants_assignments_brothers" + "("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idBrother" + " integer, "
                        + "AttendantType" + " int,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "attendants_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idBrother" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                break;
            }

            case 93: {
                addTextColumn(sqLiteDatabase, "congregation", "Coordinator");
                addTextColumn(sqLiteDatabase, "congregation", "Contact");
                disablePublicTalk(sqLiteDatabase, "123", "S-147 2024/02");
                break;
            }

            case 94: {
                // Adds the DayWeek, MonthWeek and YearWeek columns from the class constants. They
                // must exist before the update below fills them.
                addColumn(sqLiteDatabase, "attendants_assignments", dayWeek);
                addColumn(sqLiteDatabase, "attendants_assignments", monthWeek);
                addColumn(sqLiteDatabase, "attendants_assignments", yearWeek);
                updateAttendantsAssignmentWeeks(sqLiteDatabase);
                break;
            }

            case 95: {
                sqLiteDatabase.execSQL("create table "
                        + "tasks_congregation" + "("
                        + "_id integer primary key autoincrement, "
                        + "Name" + " text not null collate nocase,"
                        + "Number" + " int null,"
                        + "Disabled" + " int,"
                        + "Participants" + " int,"
                        + "Elders" + " int,"
                        + "Assistants" + " int,"
                        + "BaptizedBrothers" + " int,"
                        + "PublishersMale" + " int,"
                        + "BaptizedSisters" + " int,"
                        + "ServiceGroups" + " int,"
                        + "Midweek" + " int,"
                        + "Weekend" + " int)");

                sqLiteDatabase.execSQL("create table "
                        + "tasks_assignments" + "("
                        + "_id integer primary key autoincrement, "
                        + "DayWeek int,"
                        + "MonthWeek int,"
                        + "YearWeek int,"
                        + "Day int,"
                        + "Month int,"
                        + "Year int,"
                        + "Notes" + " text) ");

                sqLiteDatabase.execSQL("create table "
                        + "tasks_assignments_brothers" + "("
                        + "_id integer primary key autoincrement, "
                        + "idAssignment" + " integer, "
                        + "idAssigned integer, "
                        + "idTask" + " integer,"
                        + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                        + "tasks_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idTask" + ") REFERENCES " + "tasks_congregation"
                        + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                        + "idAssigned" + ") REFERENCES students(_id) ON DELETE SET NULL) ");

                // Fills tasks_congregation with defaults.
                insertDefaultTasks(context, sqLiteDatabase);
                break;
            }

            case 96:
                // Parents are copied before children, and _id is kept, so each copied idAssignment
                // still points at its parent row. Old AttendantType codes become idTask values.
                // They are only valid references if tasks_congregation has rows with those same
                // ids.
                sqLiteDatabase.execSQL("INSERT INTO " + "tasks_assignments" + " (_id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes)"
                        + "  SELECT _id, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Notes FROM " + "attendants_assignments");
                sqLiteDatabase.execSQL("INSERT INTO " + "tasks_assignments_brothers"
                        + " (_id, idAssignment, idAssigned, idTask)  "
                        + "SELECT _id, idAssignment, idBrother, AttendantType FROM "
                        + "attendants_assignments_brothers");

                // The old tables are dropped only after both copies have finished, child table
                // first.
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments_brothers");
                BaseDatabase.dropTable(sqLiteDatabase, "attendants_assignments");
                break;

            case 97: {
                migrateTasksTables(context, sqLiteDatabase);
                break;
            }

            case 98: {
                createTasksParticipantsTable(sqLiteDatabase);
                break;
            }

            case 99: {
                addColumn(sqLiteDatabase, "tasks_assignments", "Meeting");
                // Fills the Meeting column added just above, so the two calls must stay in this
                // order.
                updateTasksAssignmentMeetings(sqLiteDatabase);
                break;
            }

            case 100:
                // Only idAssignment, idTask and idAssigned are carried over, so the new idGroup
                // starts null in every row. Deleting a service group clears idGroup and keeps the
                // row.
                recreateTableWithKeys(sqLiteDatabase, "tasks_assignments_brothers",
                        "idAssignment" + ", " + "idTask"  + ", idAssigned",

                        "(_id integer primary key autoincrement, "
                                + "idAssignment" + " integer, "
                                + "idTask" + " integer,"
                                + "idAssigned integer, "
                                + "idGroup" + " integer, "
                                + "FOREIGN KEY(" + "idAssignment" + ") REFERENCES "
                                + "tasks_assignments" + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                                + "idTask" + ") REFERENCES " + "tasks_congregation"
                                + "(_id) ON DELETE CASCADE, FOREIGN KEY("
                                + "idAssigned" + ") REFERENCES students(_id) ON DELETE SET NULL, FOREIGN KEY("
                                + "idGroup" + ") REFERENCES service_groups(_id) ON DELETE SET NULL) ");


                break;

            case 101: {
                ExportPreference.DeleteCurrentS140Excel(context);
                break;
            }

            case 102: {
                addColumn(sqLiteDatabase, "arrangements", "Transport");
                addColumn(sqLiteDatabase, "arrangements", "Pioneer");
                addColumn(sqLiteDatabase, "arrangements", "Elder");
                addColumn(sqLiteDatabase, "arrangements", "Servant");
                addColumn(sqLiteDatabase, "arrangements", "BaptizedBrother");
                break;
            }

            case 103: {
                updateTalkNotes(sqLiteDatabase, "103", "S-147 2025/01", true);
                updateTalkNotes(sqLiteDatabase, "132", "S-147 2025/01", true);
                break;
            }
        }
    }

    /**
     * A schedule list row built from one cursor position. The column indexes are passed in by the
     * caller, so the same constructor works with any projection that includes these columns.
     */
    public static class ScheduleRow extends BaseItem {
        String name2, description;
        int status;

        ScheduleRow(Context context, Cursor cursor, int colId, int colName,
                    int colName2, int colDescription, int colNote, int colType,
                    int colCongregation, boolean fullContent) {

            // Starts with id -1 and an empty name. A row whose congregation flag is 1 keeps id -1,
            // takes its name from a string resource and leaves name2 null.
            super(-1L, "", 0);

            // Status is read before the branch because the description text and the required-field
            // check below both depend on it.
            this.status = cursor.getInt(colType);

            if (cursor.getInt(colCongregation) == 1) {
                name = context.getString(R.string.add_congregation);

            } else {
                this.id = cursor.getLong(colId);
                this.name = cursor.getString(colName);

                this.name2 = cursor.getString(colDescription);
                // A missing description is replaced with a coloured "required" text, but only for
                // a status that PersonUtils treats as active.
                if (StringUtils.isNullOrEmpty(name2) && PersonUtils.isActiveStatus(status)) {
                    final String title = context.getString(R.string.year_week);
                    name2 = CommonHelper.formatColoredTextFromRes(context, R.string.required_param,
                            title);
                }

                // Either flag being 1 sets code to 1. Otherwise code keeps whatever the super
                // constructor set.
                if (cursor.getInt(colName2) == 1 || cursor.getInt(colNote) == 1) {
                    this.code = 1;
                }

            }

            // The only difference is the extra "" argument, which selects the fuller
            // buildRowValues overload.
            if (fullContent) {
                this.description = PersonUtils.buildRowValues(
                        context, cursor, colType, "");
            } else {
                this.description = PersonUtils.buildRowValues(
                        context, cursor, colType);
            }
        }

        /**
         * Returns true only when name2 is null or empty. That includes the congregation
         * placeholder row, which never sets name2.
         */
        boolean hasName() {

            return StringUtils.isNullOrEmpty(name2);
        }
    }

    static {
        // Runs once, when the class initialises, before any upgrade step can read these names. The
        // results are "DayOfWeekPrev", "YearWeek", "DayWeek" and "MonthWeek".
        dayOfWeekPrev = "DayOfWeek".concat("Prev");

        yearWeek = "Year".concat("Week");
        dayWeek = "Day".concat("Week");

        monthWeek = "Month".concat("Week");
    }
}
