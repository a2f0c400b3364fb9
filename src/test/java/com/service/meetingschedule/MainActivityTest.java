/*
 * Drives the launcher activity against a ScheduleDatabase filled by the test, reading the rows of
 * its week list by matching each row's title against a week's formatted date. The static helpers
 * here are reused by the other meeting tests, so their results are relied on there too. Seeding
 * opens, fills and closes the database before Start.launch, and each test launches the screen
 * again after a change to see the new state. The week dialog test clears chosen parts through two
 * confirmations, then checks both the stored rows and the list row.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's week list, its menu and the week dialog that clears parts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Wednesday of the w-th week from this one, or from the next when this one began last month
     * (the list shows the weeks that begin in this month or later).
     */
    static DateUtils.CivilDate week(int w) {
        // If the current week began in the previous month, the month check differs and every index
        // moves one week ahead. For example, week(1) is then startOfWeek plus 7*2+2 = 16 days,
        // instead of 9.
        DateUtils.CivilDate day = DateUtils.startOfWeek(DateUtils.today());
        day.addDays(7 * (day.month != DateUtils.today().month ? w + 1 : w) + 2);
        return day;
    }

    /**
     * Every privilege column listed below is set to 1, so each seeded person can be chosen for
     * those parts. The method returns the new row id.
     */
    static long person(ScheduleDatabase db, String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", 1);
        values.put("Status", 2);
        values.put("Disabled", 0);
        values.put("Favorite", 0);
        values.put("Frequency", 100);
        for (String privilege : new String[]{"ChairmanLAMM", "Prayers", "Chairman", "ReaderW", "BibleReading", "InitialCall", "Assistant"})
            values.put(privilege, 1);
        return db.insertStudent(values);
    }

    /** Two weeks of assignments: chairman, prayer, reading and a ministry part with assistant. */
    static long[] seedTwoWeeks() {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).open();
        // p[0], p[1] and p[2] are the ids in insertion order; the tests compare query results
        // against them as strings.
        long[] p = {person(db, "Adam", "Abel"), person(db, "Boaz", "Bell"), person(db, "Caleb", "Cole")};
        for (int w = 0; w < 2; w++) {
            // For each week there is one midweek row naming p[0] and p[1], with every other slot
            // -1. After it come an Assignment 10 part for p[2] with assistant 0 and an Assignment
            // 20 part for p[1] with p[2] as assistant.
            db.addMidweekAssignment(db.buildMidweekValues(week(w), p[0], p[1], -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, null));
            db.insertAssignment(db.buildAssignmentValues(p[2], 0, week(w), "4", "", "", "3", 0, 10, null, 0, 0, null));
            db.insertAssignment(db.buildAssignmentValues(p[1], p[2], week(w), "3", "", "", "4", 0, 20, null, 0, 0, null));
        }
        // The database is closed before returning, ahead of any activity launch that reads the
        // seeded rows.
        db.closeHelper();
        return p;
    }

    static int position(ListView list, DateUtils.CivilDate date) {
        for (int i = 0; i < list.getCount(); i++) {
            // A row matches when its text1 equals the week's formatWeek text, so if two weeks were
            // formatted alike the first would be returned.
            if (text(list, i, android.R.id.text1).equals(date.formatWeek(list.getContext())))
                return i;
        }
        // Failing here makes a missing week show up as a clear assertion instead of a wrong index
        // later.
        throw new AssertionError("No row for " + date.formatWeek(list.getContext()));
    }

    static String text(ListView list, int position, int id) {
        // Each call has the adapter build a new row view, with no view to recycle, so rows outside
        // the visible area can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The persons shown for the week holding date. */
    static String names(ListView list, DateUtils.CivilDate date) {
        return text(list, position(list, date), android.R.id.text2);
    }

    @Test
    public void weekListOnFreshInstallAndWithTwoWeeks() throws Exception {
        Activity main = Start.launch("start-fresh");
        ListView list = main.findViewById(android.R.id.list);
        // On a fresh install the list has no rows and its empty view is visible.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

        seedTwoWeeks();
        main = Start.launch("start-two-weeks");
        list = main.findViewById(android.R.id.list);
        // With two seeded weeks there are exactly two rows, and both show the same three names in
        // the same order.
        assertEquals(2, list.getAdapter().getCount());
        for (int w = 0; w < 2; w++)
            assertEquals("Adam Abel • Caleb Cole • Boaz Bell", names(list, week(w)));
        // The overview shows the student parts, the weekend view this week without a meeting yet.
        shadowOf(main).clickMenuItem(R.id.menu_main_overview);
        // In the overview the row holds the two student parts, the second written as student +
        // assistant.
        assertEquals("Caleb Cole • Boaz Bell + Caleb Cole", names(list, week(1)));
        shadowOf(main).clickMenuItem(R.id.menu_main_weekend);
        // The weekend view has a row for the current week, but it has no names because the seed
        // adds no weekend meeting.
        assertEquals("", names(list, DateUtils.today()));
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        Activity main = Start.launch("main");
        // Each pair is a menu id and the screen it must start. The settings target comes from the
        // intent CommonHelper builds, so it is stored as a class-name String rather than a Class.
        Object[][] entries = {{R.id.menu_main_programme, ScheduleActivity.class}, {R.id.menu_main_new_assignment, AssignmentDetailSave.class},
                {R.id.menu_main_people, StudentListActivity.class},
                {R.id.menu_main_speakers, SpeakerListActivity.class}, {R.id.menu_main_public_talks, PublicTalkListActivity.class},
                {R.id.menu_main_locations, LocationListActivity.class}, {R.id.menu_main_arrangements, ArrangementListActivity.class},
                {R.id.menu_main_service_meeting, ServiceScheduleActivity.class}, {R.id.menu_main_absence, AbsenceListActivity.class},
                {R.id.menu_main_tasks, TaskAssignmentDetailSave.class},
                {R.id.menu_main_settings, CommonHelper.createSettingsIntent(main, null).getComponent().getClassName()}};
        for (Object[] entry : entries) {
            // clickMenuItem must return true, so a menu entry that is missing fails here.
            assertTrue(shadowOf(main).clickMenuItem((Integer) entry[0]));
            Intent started = shadowOf(main).getNextStartedActivity();
            String name = entry[1] instanceof Class ? ((Class<?>) entry[1]).getName() : (String) entry[1];
            assertEquals(name, started.getComponent().getClassName());
            // Each started screen is also built with its own intent and must not be finishing
            // right after setup.
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), started).setup().get();
            assertFalse(name, screen.isFinishing());
        }
    }

    static AlertDialog latestDialog() {
        // Idling the main looper first lets dialogs posted to it appear before getLatestDialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** One value of the first row of sql, null for NULL. */
    static String query(String sql, String... args) {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), true).open();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // With no row at all the result is the text none, which is distinct from the null that
            // an SQL NULL gives.
            return cursor.moveToFirst() ? cursor.getString(0) : "none";
        } finally {
            db.closeHelper();
        }
    }

    @Test
    public void weekDialogClearsCheckedPartsOnly() throws Exception {
        long[] p = seedTwoWeeks();
        Activity main = Start.launch("main");
        ListView list = main.findViewById(android.R.id.list);
        // Long-pressing week 0's row opens its context menu; entry 0 opens the dialog listing that
        // week's parts.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position(list, week(0)))));
        ListView menu = latestDialog().getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // The fourteen parts: check the chairman and the student parts, then Clear and the warning.
        AlertDialog dialog = latestDialog();
        ViewGroup boxes = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        // The checkboxes sit some levels below the custom view. Descending through first children
        // until child 0 is a CheckBox finds their parent without assuming the depth.
        while (!(boxes.getChildAt(0) instanceof CheckBox))
            boxes = (ViewGroup) boxes.getChildAt(0);
        assertEquals(14, boxes.getChildCount());
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ((CheckBox) boxes.getChildAt(5)).setChecked(true);
        // Clear is pressed first, then the positive button of the warning that follows; both are
        // needed before anything is cleared.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        String week = "SELECT %s FROM %s WHERE YearWeek=? AND MonthWeek=? AND DayWeek=?";
        String[] w0 = ScheduleActivity.weekArgs(week(0)), w1 = ScheduleActivity.weekArgs(week(1));
        // Box 0 cleared only week 0's chairman and left its prayer set. Box 5 cleared both student
        // and assistant of week 0's Assignment 20 part. The Assignment 10 part and all of week 1
        // stay as seeded.
        assertNull(query(String.format(week, "idChairmanLAMM", "midweek_assignments"), w0));
        assertEquals(String.valueOf(p[1]), query(String.format(week, "idPrayerO", "midweek_assignments"), w0));
        assertEquals(String.valueOf(p[0]), query(String.format(week, "idChairmanLAMM", "midweek_assignments"), w1));
        assertEquals("null null", query(String.format(week, "IfNull(idStudent, 'null') || ' ' || IfNull(idAssistant, 'null')", "assignments") + " AND Assignment=20", w0));
        assertEquals(String.valueOf(p[2]), query(String.format(week, "idStudent", "assignments") + " AND Assignment=10", w0));
        assertEquals(String.valueOf(p[1]), query(String.format(week, "idStudent", "assignments") + " AND Assignment=20", w1));
        // The list was not relaunched, yet week 0's row already names only p[2], even though the
        // prayer still holds p[1].
        assertEquals("Caleb Cole", names(list, week(0)));
    }
}
