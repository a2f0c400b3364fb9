/*
 * Reaches each meeting editor the way a user does: through the launcher menu, a week row or its
 * context menu, or a person, talk or speaker screen. It then saves or deletes and checks the
 * outcome in the database through query and in the week list after relaunching. Several tests
 * first save an incomplete form and assert the editor stays open, then complete it and assert it
 * finishes. The Screens helpers carry each test from a screen to the one it started, so each step
 * that starts a screen is followed by next before the new screen is used.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.MainActivityTest.latestDialog;
import static com.service.meetingschedule.MainActivityTest.names;
import static com.service.meetingschedule.MainActivityTest.position;
import static com.service.meetingschedule.MainActivityTest.query;
import static com.service.meetingschedule.MainActivityTest.week;
import static com.service.meetingschedule.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.ListFragment;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The meeting editors reached from the person, talk and speaker screens and from the week list. */
@RunWith(RobolectricTestRunner.class)
public class MeetingEditorsTest {

    /** The start screen, in the view of this menu item. */
    static Activity main(int view) throws Exception {
        // Each call relaunches the start screen, so the view chosen by the menu item shows
        // everything saved so far.
        Activity main = Start.launch("main");
        shadowOf(main).clickMenuItem(view);
        // Idled so the change the menu item makes is done before the caller reads the list.
        idle();
        return main;
    }

    /** Opens the editor that the first (or last) entry of the week's context menu starts. */
    static <T extends Activity> T fromWeekMenu(Activity main, DateUtils.CivilDate date, boolean last, Class<T> type) {
        ListView list = main.findViewById(android.R.id.list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position(list, date))));
        ListView menu = latestDialog().getListView();
        // With last set, the final entry of the week's context menu is chosen, which these tests
        // use for the special week editor; otherwise entry 0 is chosen.
        int item = last ? menu.getCount() - 1 : 0;
        menu.performItemClick(menu.getChildAt(item), item, 0);
        return next(main, type);
    }

    /** The Saturday of the w-th week. */
    static DateUtils.CivilDate saturday(int w) {
        // The result is three days after week(w), so five days after the week start. For example,
        // saturday(0) is startOfWeek plus 5, or plus 12 when the current week began last month.
        DateUtils.CivilDate day = week(w);
        day.addDays(3);
        return day;
    }

    @Test
    public void historyRowOpensItsAssignmentAndPersonGetsANewOne() throws Exception {
        long[] p = MainActivityTest.seedTwoWeeks();
        Activity main = Start.launch("main");
        shadowOf(main).clickMenuItem(R.id.menu_main_people);
        StudentListActivity people = next(main, StudentListActivity.class);
        // The seed makes exactly three people, and row 1 of the list is expected to be p[1].
        waitFor(() -> rows(list(people)).size() == 3);
        assertTrue(rows(list(people)).get(1).startsWith("Boaz Bell"));
        clickRow(people, 1);
        StudentDetailActivity person = next(people, StudentDetailActivity.class);
        // The history tab is the pager's fragment at position 0, found by the tag that
        // FragmentPagerAdapter gives its fragments.
        ListView history = ((ListFragment) person.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
        // After the two-week seed, p[1]'s history is expected to hold exactly two rows.
        waitFor(() -> history.getCount() == 2);
        // A null view is enough here, since the click handler is given position 0 and that row's
        // id.
        history.performItemClick(null, 0, history.getItemIdAtPosition(0));
        AssignmentDetailSave editor = next(person, AssignmentDetailSave.class);
        assertEquals("Boaz Bell", ((EditTextAutoComplete) editor.findViewById(R.id.assignment_student)).getText().toString());
        setText(editor, R.id.assignment_notes, "Practise the opening");
        shadowOf(editor).clickMenuItem(R.id.save_record);
        // Back on the person screen, waitFor holds until the edited row carries the new note
        // before the assertion reads it.
        returnTo(person, editor);
        waitFor(() -> rows(history).get(0).contains("Practise the opening"));
        assertTrue(rows(history).get(0), rows(history).get(0).contains("Practise the opening"));

        // The button of the history tab starts an assignment of this person; the date is required.
        person.findViewById(R.id.fab_button).performClick();
        AssignmentDetailSave added = next(person, AssignmentDetailSave.class);
        assertEquals("Boaz Bell", ((EditTextAutoComplete) added.findViewById(R.id.assignment_student)).getText().toString());
        setText(added, R.id.assignment_number, "5");
        // Saved without a date, the editor stays open even though a number is set, so the date is
        // required.
        shadowOf(added).clickMenuItem(R.id.save_record);
        assertFalse(added.isFinishing());
        ((EditTextDate) added.findViewById(R.id.assignment_date)).setDate(week(2));
        shadowOf(added).clickMenuItem(R.id.save_record);
        returnTo(person, added);
        // The part added on week 2 grows the history from two rows to three, and the stored row
        // with Number 5 belongs to p[1].
        waitFor(() -> history.getCount() == 3);
        assertEquals(3, history.getCount());
        assertEquals(p[1] + "", query("SELECT idStudent FROM assignments WHERE Number=5"));
    }

    @Test
    public void specialWeekAddedEditedAndDeletedFromTheWeekList() throws Exception {
        MainActivityTest.seedTwoWeeks();
        // In the overview view, the last context entry for week 0 opens the special week editor.
        SpecialEventsDetailSave special = fromWeekMenu(main(R.id.menu_main_overview), week(0), true, SpecialEventsDetailSave.class);
        // A regular week is no special week.
        shadowOf(special).clickMenuItem(R.id.save_record);
        // Only the editor staying open is checked for this refusal; no message is asserted.
        assertFalse(special.isFinishing());
        ((Spinner) special.findViewById(R.id.special_type)).setSelection(3);
        setText(special, R.id.special_notes, "Circuit assembly");
        shadowOf(special).clickMenuItem(R.id.save_record);
        // With spinner position 3 and notes set, the save goes through and the editor finishes.
        assertTrue(special.isFinishing());
        Activity main = main(R.id.menu_main_overview);
        String parts = "Caleb Cole • Boaz Bell + Caleb Cole";
        // The row gains a prefix: the formatted date of the week start, a newline, then the notes,
        // all ahead of the usual two parts.
        assertEquals(DateUtils.startOfWeek(week(0)).formatDate(main) + "\nCircuit assembly • " + parts, names(main.findViewById(android.R.id.list), week(0)));

        special = fromWeekMenu(main, week(0), true, SpecialEventsDetailSave.class);
        // Reopening from the same entry loads the saved record, so the notes field holds the
        // earlier text.
        assertEquals("Circuit assembly", ((EditText) special.findViewById(R.id.special_notes)).getText().toString());
        setText(special, R.id.special_notes, "Convention");
        shadowOf(special).clickMenuItem(R.id.save_record);
        main = main(R.id.menu_main_overview);
        // endsWith checks the new notes and the parts and leaves the date prefix out.
        assertTrue(names(main.findViewById(android.R.id.list), week(0)).endsWith("Convention • " + parts));

        special = fromWeekMenu(main, week(0), true, SpecialEventsDetailSave.class);
        shadowOf(special).clickMenuItem(R.id.delete_record);
        // Delete asks for confirmation; the positive button confirms it, and idle lets the editor
        // close.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(special.isFinishing());
        // After the delete, the overview row is back to the two parts with no prefix.
        assertEquals(parts, names(main(R.id.menu_main_overview).findViewById(android.R.id.list), week(0)));
    }

    @Test
    public void weekendViewListsComingWeeksAndOneThreeWeeksAheadGetsATalk() throws Exception {
        MainActivityTest.seedTwoWeeks();
        Activity main = main(R.id.menu_main_weekend);
        ListView list = main.findViewById(android.R.id.list);
        // week(3) lies past both seeded weeks, yet the weekend view still has a row for it.
        int row = position(list, week(3));
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        WeekendAssignmentDetailSave weekend = next(main, WeekendAssignmentDetailSave.class);
        EditTextDate date = weekend.findViewById(R.id.weekend_date);
        DateUtils.CivilDate day = date.getDate();
        // The editor opens on a date inside the clicked row's week. Only the weeks are compared,
        // not the day.
        assertEquals(DateUtils.startOfWeek(week(3)).toLong(), DateUtils.startOfWeek(day).toLong());
        setText(weekend, R.id.weekend_talk_number, "1");
        // With the date replaced by a default-constructed CivilDate the save is refused; restoring
        // the row's date lets the next save pass.
        date.setDate(new DateUtils.CivilDate());
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertFalse(weekend.isFinishing());
        date.setDate(day);
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertTrue(weekend.isFinishing());
        // The weekend row then shows the title of talk Number 1, read from publictalks rather than
        // written out here.
        assertEquals(query("SELECT Title FROM publictalks WHERE Number=1"), names(main(R.id.menu_main_weekend).findViewById(android.R.id.list), week(3)));
    }

    @Test
    public void weekendEditorOpensFromATalkAndFromASpeaker() throws Exception {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).initialize();
        // adam is the id of the only person inserted, and it is later expected as the speaker
        // stored for saturday(3).
        long adam = db.insertMaleStudent(db.buildPublisherValues("Adam", "Local", null, null, 1, 0, 0, 0, 0, "1", null, 0, 1, 0, 0, 0, null, null, null));
        db.closeHelper();
        Activity main = main(R.id.menu_main_public_talks);
        PublicTalkListActivity talks = next(main, PublicTalkListActivity.class);
        // Waits until the talk list has at least one row before clicking the first.
        waitFor(() -> !rows(list(talks)).isEmpty());
        clickRow(talks, 0);
        PublicTalkDetailActivity talk = next(talks, PublicTalkDetailActivity.class);
        // Menu item 5 of the talk screen must start the weekend editor, as the next call checks.
        shadowOf(talk).clickMenuItem(5);
        WeekendAssignmentDetailSave weekend = next(talk, WeekendAssignmentDetailSave.class);
        String title = query("SELECT Title FROM publictalks WHERE Number=1");
        // Number and title are filled in from the clicked talk, which this assertion ties to
        // Number 1.
        assertEquals("1 " + title, ((EditText) weekend.findViewById(R.id.weekend_talk_number)).getText() + " "
                + ((EditText) weekend.findViewById(R.id.weekend_talk_title)).getText());
        // The date is required.
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertFalse(weekend.isFinishing());
        ((EditTextDate) weekend.findViewById(R.id.weekend_date)).setDate(saturday(2));
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertTrue(weekend.isFinishing());

        main = main(R.id.menu_main_speakers);
        SpeakerListActivity speakers = next(main, SpeakerListActivity.class);
        waitFor(() -> !rows(list(speakers)).isEmpty());
        clickRow(speakers, 0);
        SpeakerDetailActivity speaker = next(speakers, SpeakerDetailActivity.class);
        shadowOf(speaker).clickMenuItem(5);
        weekend = next(speaker, WeekendAssignmentDetailSave.class);
        // Opened from the speaker screen, the speaker field holds that person's full name.
        assertEquals("Adam Local", ((EditTextAutoComplete) weekend.findViewById(R.id.weekend_speaker)).getText().toString());
        ((EditTextDate) weekend.findViewById(R.id.weekend_date)).setDate(saturday(3));
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertTrue(weekend.isFinishing());
        String[] w2 = ScheduleActivity.weekArgs(saturday(2)), w3 = ScheduleActivity.weekArgs(saturday(3));
        // Each week's row is rendered as idTalk/idStudent with an empty string for NULL. Week 2
        // holds only the talk, and week 3 only the speaker.
        String row = "SELECT IfNull(idTalk, '') || '/' || IfNull(idStudent, '') FROM publictalks_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE;
        assertEquals(query("SELECT _id FROM publictalks WHERE Number=1") + "/", query(row, w2));
        assertEquals("/" + adam, query(row, w3));
    }

    @Test
    public void talkGivenAwayIsSavedAndShowsInItsWeek() throws Exception {
        MainActivityTest.seedTwoWeeks();
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).open();
        // The congregation is inserted beforehand so that the name typed into the congregation
        // field below can be found.
        ActionUtils.insertCongregation("North", CommonHelper.inflateLayout(RuntimeEnvironment.getApplication(), R.layout.congregation_dialog), db);
        db.closeHelper();
        Activity main = main(R.id.menu_main_talk_away);
        WeekendAssignmentDetailSave away = next(main, WeekendAssignmentDetailSave.class);
        ((EditTextDate) away.findViewById(R.id.weekend_date)).setDate(saturday(1));
        setText(away, R.id.weekend_talk_number, "1");
        ((EditTextAutoComplete) away.findViewById(R.id.weekend_speaker)).setText("Adam Abel");
        // Away, the congregation is required.
        shadowOf(away).clickMenuItem(R.id.save_record);
        assertFalse(away.isFinishing());
        EditTextAutoComplete congregation = away.findViewById(R.id.weekend_congregation);
        // The text is set on the widget, then validated on its inner item_name view so it is
        // accepted before the save.
        congregation.setText("North");
        ((AutoCompleteTextView) congregation.findViewById(R.id.item_name)).performValidation();
        shadowOf(away).clickMenuItem(R.id.save_record);
        assertTrue(away.isFinishing());

        // The week's context menu lists it and opens it; the home meeting of the week stays empty.
        main = main(R.id.menu_main_weekend);
        assertEquals("", names(main.findViewById(android.R.id.list), week(1)));
        ListView list = main.findViewById(android.R.id.list);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position(list, week(1)))));
        // Context entry 0 is labelled with the speaker and the congregation of the talk given
        // away.
        assertEquals("Adam Abel • North", latestDialog().getListView().getAdapter().getItem(0).toString());
        // The context menu is opened again and entry 0 is taken, which reopens the saved record
        // with its congregation filled in.
        away = fromWeekMenu(main, week(1), false, WeekendAssignmentDetailSave.class);
        assertEquals("North", ((EditTextAutoComplete) away.findViewById(R.id.weekend_congregation)).getText().toString());
    }

    @Test
    public void midweekWeekIsDeleted() throws Exception {
        MainActivityTest.seedTwoWeeks();
        Activity main = Start.launch("main");
        ListView list = main.findViewById(android.R.id.list);
        int row = position(list, week(0));
        // A plain click on a week row in the default view opens the midweek editor for that week.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        MidweekAssignmentDetailSave midweek = next(main, MidweekAssignmentDetailSave.class);
        // For a week that already has a midweek row, the delete entry is visible.
        assertTrue(menu(midweek).findItem(R.id.delete_record).isVisible());
        shadowOf(midweek).clickMenuItem(R.id.delete_record);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(midweek.isFinishing());
        // Only week 0's midweek row is gone. After a relaunch the list has one row, and week 1
        // keeps its names.
        assertEquals("0", query("SELECT COUNT(*) FROM midweek_assignments WHERE " + ScheduleActivity.WEEK_CLAUSE, ScheduleActivity.weekArgs(week(0))));
        list = Start.launch("main").findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Adam Abel • Caleb Cole • Boaz Bell", names(list, week(1)));
    }
}
