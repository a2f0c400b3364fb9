/*
 * Exercises ScheduleDatabase against a fresh SQLite file under Robolectric. Before each test it is
 * opened with initialize, and after each test its helper is closed. Rows are written through the
 * same insert, build and save methods the screens use, then read back through ActionUtils bundle
 * loaders or through raw cursors turned into bundles by row. The checks cover the created tables,
 * round trips of students, talks and midweek weeks, the rule that a talk number is unique, and how
 * the Bible-reading picker filters and orders students by assignments, absences and special weeks.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.service.common.CommonHelper;
import com.service.common.DateUtils.CivilDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database as MyApplication.createDatabase opens it, through the methods the screens call. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseTest {
    /**
     * The application is the context for both the database and the ActionUtils loaders, so both
     * read the same database file.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ScheduleDatabase db;

    @Before
    public void open() {
        // initialize, not the bare constructor, is what the schema check relies on; each test gets
        // a new instance.
        db = new ScheduleDatabase(context, false).initialize();
    }

    @After
    public void close() {
        // Releases the connection that open created, so the next test starts with its own.
        db.closeHelper();
    }

    /** The first row, as the screens read it. */
    private static Bundle row(Cursor cursor) {
        // The finally closes the cursor whether or not the conversion succeeds, so a test can pass
        // a fresh query inline without keeping a reference to it.
        try {
            cursor.moveToFirst();
            return CommonHelper.firstRowToBundle(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Status, Favorite and Disabled start at 0 and Frequency at 100. SexMF takes the third
     * argument, which is 1 for every student the picker test adds. Returns the row id from
     * insertStudent.
     */
    private long addStudent(String first, String last, int male) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", male);
        values.put("Status", 0);
        values.put("Favorite", 0);
        values.put("Disabled", 0);
        values.put("Frequency", 100);
        return db.insertStudent(values);
    }

    @Test
    public void freshDatabaseHasTheSchema() {
        // group_concat returns every table name in one comma-separated string. Wrapping it in
        // commas makes each check match a whole name, so "publictalks" is not satisfied by
        // "publictalks_assignments" alone.
        Cursor cursor = db.rawQuery("SELECT group_concat(name) FROM sqlite_master WHERE type='table'", null);
        cursor.moveToFirst();
        String tables = "," + cursor.getString(0) + ",";
        cursor.close();
        for (String table : new String[]{"students", "family", "assignments", "midweek_assignments", "specialweeks",
                "publictalks", "publictalks_assignments", "absences", "publishers_schedules", "publishers_schedules_hours",
                "locations", "arrangements", "service_assignments", "tasks_congregation", "tasks_participants"})
            assertTrue(table, tables.contains("," + table + ","));
    }

    @Test
    public void studentIsSavedAndReadBack() {
        // First and last name are stored apart; the loader's FullName puts the first name, a
        // space, then the last name.
        long id = addStudent("Ann", "Lee", 0);
        Bundle student = ActionUtils.loadStudentBundle(id, context);
        assertEquals("Ann", student.getString("FirstName"));
        assertEquals("Ann Lee", student.getString("FullName"));

        // Only the changed columns are passed. FirstName survives, since FullName then reads "Ann
        // Smith".
        ContentValues values = new ContentValues();
        values.put("LastName", "Smith");
        values.put("Favorite", 1);
        assertTrue(db.saveStudent(id, values));
        student = ActionUtils.loadStudentBundle(id, context);
        assertEquals("Ann Smith", student.getString("FullName"));
        assertEquals(1, student.getInt("Favorite"));
    }

    @Test
    public void publicTalkIsSavedAndReadBack() {
        // The number 612 is the key that loadGroupBundle uses below: looking up 612 must return
        // this talk's _id.
        long id = db.addPublicTalk(db.buildGroupedValues(612, "A talk", 0L, 0, "n"));
        Bundle talk = ActionUtils.loadPublicTalkBundle(id, context);
        assertEquals(612, talk.getInt("Number"));
        assertEquals("A talk", talk.getString("Title"));
        assertEquals(id, ActionUtils.loadGroupBundle(612, context).getLong("_id"));

        // A number belongs to one talk: the talk itself may keep it, another may not take it.
        EditText number = new EditText(context);
        // isTalkNumberFree reads the number from the EditText. Passing the talk's own id lets it
        // keep 612; passing -1 excludes nothing, so the stored 612 makes the number taken.
        number.setText("612");
        assertTrue(db.isTalkNumberFree(number, id));
        assertFalse(db.isTalkNumberFree(number, -1L));
    }

    @Test
    public void weekAssignmentIsSavedAndReadBack() {
        long chairman = addStudent("Bob", "Ray", 1);
        CivilDate wednesday = new CivilDate(2025, 2, 12);
        // Only the chairman slot gets a student id and the other slots take -1; the 2 near the end
        // is read back as livings.
        ContentValues values = db.buildMidweekValues(wednesday, chairman, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, "x");
        long id = db.addMidweekAssignment(values);
        // WEEK_CLAUSE with weekArgs of a date two days later still finds the row, so the match is
        // by week, not by exact day.
        Cursor cursor = db.rawQuery("SELECT _id FROM midweek_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE,
                ScheduleActivity.weekArgs(new CivilDate(2025, 2, 14)));
        assertEquals(id, row(cursor).getLong("_id"));
        // queryMidweekAssignment adds the chairman's name, built from the student row as "Bob
        // Ray".
        Bundle week = row(db.queryMidweekAssignment(id));
        assertEquals(chairman, week.getLong("idChairmanLAMM"));
        assertEquals("Bob Ray", week.getString("ChairmanLAMMName"));
        assertEquals(2, week.getInt("livings"));
    }

    /** The names the student picker of a week's Bible reading offers. */
    private List<String> pickForReading(CivilDate date) {
        Bundle part = new Bundle();
        // Part 10 is the same part given to Bob through buildAssignmentValues in the picker test.
        // The date goes into the bundle so that getStudents can filter by that week.
        part.putInt("Assignment", 10);
        date.putIntoBundle(part);
        // getStudents receives the part bundle, and the cursor's order is the order the picker
        // shows, which the test checks.
        Cursor cursor = db.getStudents(GroupingSettings.buildSelectColumns(context, 6, true, -2000,
                false, GroupingSettings.ListType.Students, false), "", -2L, -2000, false, part);
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext())
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("FullName")));
        cursor.close();
        return names;
    }

    /**
     * A part's picker offers who may take the part, is free that week and is not away then; a
     * special week is stored under its Monday and found from any day of it.
     */
    @Test
    public void pickerRestsOnWeeksPeriodsAndFilters() {
        // Four men are added, but Ed never gets BibleReading, so he is never offered.
        long bob = addStudent("Bob", "Ray", 1), carl = addStudent("Carl", "Moss", 1), dan = addStudent("Dan", "Ng", 1);
        addStudent("Ed", "Fox", 1);
        ContentValues reads = new ContentValues();
        reads.put("BibleReading", 1);
        for (long id : new long[]{bob, carl, dan})
            db.saveStudent(id, reads);
        CivilDate thursday = new CivilDate(2025, 2, 13);
        // Bob takes part 10 in the same week, so he is busy that week.
        db.insertAssignment(db.buildAssignmentValues(bob, 0, thursday, "", "", "", "1", 0, 10, null, 0, 0, ""));
        ContentValues absence = new ContentValues();
        absence.put("idPublisher", carl);
        // Carl's absence runs from Ini to End, a span that contains the thursday.
        new CivilDate(2025, 2, 1).putValues(absence, "Ini");
        new CivilDate(2025, 2, 16).putValues(absence, "End");
        db.insertAbsence(absence);
        // In the thursday's week Bob is assigned, Carl is away and Ed is not a reader, which
        // leaves only Dan.
        assertEquals(Arrays.asList("Dan Ng"), pickForReading(thursday));
        // The week after, whoever waited longest comes first.
        assertEquals(Arrays.asList("Carl Moss", "Dan Ng", "Bob Ray"), pickForReading(new CivilDate(2025, 2, 20)));

        // Type 2 is stored from the thursday. A later day of the same week returns 2, while the
        // day after, already in the next week, returns 0, the value for no special week.
        db.insertSpecialWeek(db.buildSpecialWeekValues(thursday, 2, null));
        assertEquals(2, db.getSpecialWeekType(new CivilDate(2025, 2, 16)));
        assertEquals(0, db.getSpecialWeekType(new CivilDate(2025, 2, 17)));
    }
}
