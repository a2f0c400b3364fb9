/*
 * Exercises each editor by building it from the Intent its caller just started, filling its
 * fields, saving, and checking the stored rows through query and the week list. Person fields are
 * filled through pick, which runs the person list as a result-returning picker and hands its
 * result back, so a picked name is stored as an id while typed text stays text. addPart fills the
 * programme's part dialog. The last two tests check that cancel closes an unchanged editor at
 * once, while a changed one stays open until the discard warning is confirmed.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.MainActivityTest.latestDialog;
import static com.service.meetingschedule.MainActivityTest.person;
import static com.service.meetingschedule.MainActivityTest.query;
import static com.service.meetingschedule.MainActivityTest.names;
import static com.service.meetingschedule.MainActivityTest.position;
import static com.service.meetingschedule.MainActivityTest.week;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The midweek programme, midweek, student and weekend assignments, special weeks. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /**
     * Searches depth-first for the first ListView under view. A view that is not a ViewGroup ends
     * the loop at once, and null means none was found.
     */
    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** Opens the screen host started (the last started activity) and returns it. */
    static <T extends Activity> T open(Activity host, Class<T> type) {
        // The activity is built with the very intent the host started, so it receives the extras
        // the host passed.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Picks name for field in the person list its search opens, and hands the result back. */
    static void pick(Activity host, EditTextAutoComplete field, String name) throws InterruptedException {
        // triggerSearch makes the editor start the person list for a result, and the request is
        // read back so the picker is built with the same intent.
        field.triggerSearch();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(StudentListActivity.class, request.intent).setup().get();
        // Waits until the picker has a ListView with rows before scanning it.
        Screens.waitFor(() -> findList(picker.getWindow().getDecorView()) != null
                && findList(picker.getWindow().getDecorView()).getCount() > 0);
        ListView list = findList(picker.getWindow().getDecorView());
        // Every row whose FullName equals name is clicked, so duplicates are each clicked.
        // Afterwards the picker must be finishing, or the name was not found.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (name.equals(row.getString(row.getColumnIndex("FullName"))))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        }
        assertTrue(name, picker.isFinishing());
        // The picker's result code and intent are handed to the host as its activity result.
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void addPart(Activity schedule, int typeIndex, String number, String minutes) {
        // parts_add opens the part dialog, whose type index, number and minutes are set before OK.
        schedule.findViewById(R.id.parts_add).performClick();
        AlertDialog dialog = latestDialog();
        ((Spinner) dialog.findViewById(R.id.part_type)).setSelection(typeIndex);
        ((EditText) dialog.findViewById(R.id.part_number)).setText(number);
        ((EditText) dialog.findViewById(R.id.part_minutes)).setText(minutes);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the part added on OK is in place before the next addPart or the save.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void programmeIsSetAndItsAssignmentsGiven() throws Exception {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).open();
        // Only people are inserted here; the programme and its parts are created through the
        // editor.
        long[] p = {person(db, "Adam", "Abel"), person(db, "Boaz", "Bell"), person(db, "Caleb", "Cole")};
        db.closeHelper();
        // The week's programme, in the editor the menu opens (on that week): a reading and a ministry part.
        Activity main = Start.launch("main");
        shadowOf(main).clickMenuItem(R.id.menu_main_programme);
        Bundle date = new Bundle();
        week(0).putIntoBundle(date);
        // The programme screen is built from the intent the menu started, with week 0's date
        // added, so it opens on that week.
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class,
                shadowOf(main).getNextStartedActivity().putExtras(date)).setup().get();
        // Type index 0 is stored as Assignment 10 and index 1 as Assignment 20, as the assertion
        // below shows. Each part reads Assignment/Number/Time, for example 10/3/4.
        addPart(schedule, 0, "3", "4");
        addPart(schedule, 1, "4", "3");
        ((EditText) schedule.findViewById(R.id.schedule_song_first)).setText("12");
        shadowOf(schedule).clickMenuItem(R.id.save_record);
        String[] w0 = ScheduleActivity.weekArgs(week(0));
        String week = " WHERE YearWeek=? AND MonthWeek=? AND DayWeek=?";
        assertEquals("12", query("SELECT SongS FROM midweek_assignments" + week, w0));
        assertEquals("10/3/4 20/4/3", query("SELECT group_concat(Assignment || '/' || Number || '/' || Time, ' ') FROM assignments" + week, w0));

        main = Start.launch("main");
        ListView list = main.findViewById(android.R.id.list);
        // Week 0 now has a row because it has a programme, but no names yet.
        assertEquals("", names(list, week(0)));
        list.performItemClick(list.getChildAt(position(list, week(0))), position(list, week(0)), list.getItemIdAtPosition(position(list, week(0))));
        MidweekAssignmentDetailSave midweek = open(main, MidweekAssignmentDetailSave.class);
        // The person fields are found by numeric view ids. The four picks become the chairman and
        // the part people asserted below.
        pick(midweek, (EditTextAutoComplete) midweek.findViewById(1), "Adam Abel");
        pick(midweek, (EditTextAutoComplete) midweek.findViewById(100), "Caleb Cole");
        pick(midweek, (EditTextAutoComplete) midweek.findViewById(102), "Boaz Bell");
        pick(midweek, (EditTextAutoComplete) midweek.findViewById(103), "Adam Abel");
        shadowOf(midweek).clickMenuItem(R.id.save_record);
        assertTrue(midweek.isFinishing());
        assertEquals(p[0] + "", query("SELECT idChairmanLAMM FROM midweek_assignments" + week, w0));
        // Assignment 10 has no assistant, hence the empty text after its slash; Assignment 20 has
        // p[1] with p[0] assisting.
        assertEquals(p[2] + "/ " + p[1] + "/" + p[0], query("SELECT group_concat(idStudent || '/' || IfNull(idAssistant, ''), ' ') FROM assignments" + week, w0));
        main = Start.launch("main");
        assertEquals("Adam Abel • Caleb Cole • Boaz Bell", names((ListView) main.findViewById(android.R.id.list), week(0)));
    }

    /**
     * The first seeded student part (Assignment 20) as a week's list hands it to the editor.
     */
    private static Bundle firstStudentPart(Activity main) {
        ScheduleDatabase db = new ScheduleDatabase(main, true).open();
        // StudentName and AssistantName are added as fixed columns so the bundle carries display
        // names next to the ids. ORDER BY _id takes week 0's row, which was inserted first.
        Cursor cursor = db.rawQuery("SELECT *, 'Boaz Bell' AS StudentName, 'Caleb Cole' AS AssistantName FROM assignments WHERE Assignment=20 ORDER BY _id", null);
        cursor.moveToFirst();
        Bundle row = CommonHelper.firstRowToBundle(cursor);
        cursor.close();
        db.closeHelper();
        return row;
    }

    @Test
    public void studentAssignmentEditedAndEmptyStudentRefused() throws Exception {
        long[] p = MainActivityTest.seedTwoWeeks();
        Activity main = Start.launch("main");
        Bundle row = firstStudentPart(main);
        // The helper starts the editor for the existing part, and open then builds it from that
        // intent.
        ActionUtils.openAssignmentSave(main, row, 1);
        AssignmentDetailSave editor = open(main, AssignmentDetailSave.class);
        EditTextAutoComplete student = editor.findViewById(R.id.assignment_student);
        assertEquals("Boaz Bell", student.getText().toString());
        // Without a student the save is refused and nothing changes.
        student.clearText();
        // Saving with the student cleared is refused: the editor stays open and the field shows
        // the not-empty error.
        shadowOf(editor).clickMenuItem(R.id.save_record);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.MUST_NOT_BE_EMPTY), student.getTextView().getError().toString());
        // After another student is picked and the time changed, the save passes. The untouched
        // assistant stays p[2].
        pick(editor, student, "Adam Abel");
        ((EditText) editor.findViewById(R.id.assignment_time)).setText("5");
        shadowOf(editor).clickMenuItem(R.id.save_record);
        assertTrue(editor.isFinishing());
        assertEquals(p[0] + "/" + p[2] + "/5", query("SELECT idStudent || '/' || idAssistant || '/' || Time FROM assignments WHERE _id=?", row.getLong("_id") + ""));
    }

    @Test
    public void weekendMeetingGetsTalkSpeakerAndChairman() throws Exception {
        long[] p = MainActivityTest.seedTwoWeeks();
        // The week's Saturday, as a week of the weekend view opens it.
        Activity main = Start.launch("main");
        Bundle saturday = new Bundle();
        // Moving week 0 on by three days gives saturday(0).
        DateUtils.CivilDate date = week(0);
        date.addDays(3);
        date.putIntoBundle(saturday);
        ActionUtils.openWeekendAssignmentSave(main, saturday, 1);
        WeekendAssignmentDetailSave weekend = open(main, WeekendAssignmentDetailSave.class);
        ((EditText) weekend.findViewById(R.id.weekend_talk_number)).setText("1");
        ((EditTextAutoComplete) weekend.findViewById(R.id.weekend_speaker)).setText("Dan Dell");
        // The speaker is typed rather than picked, so it is stored as text in StudentName; the
        // chairman is picked and stored as an id.
        pick(weekend, (EditTextAutoComplete) weekend.findViewById(R.id.weekend_chairman), "Adam Abel");
        shadowOf(weekend).clickMenuItem(R.id.save_record);
        assertTrue(weekend.isFinishing());
        String talk = query("SELECT _id || '/' || Title FROM publictalks WHERE Number=1");
        // No WHERE is needed because the seed adds no weekend rows, so this is the only one. The
        // talk query joins _id and Title with a slash, and split gives the id at [0] and the title
        // at [1].
        assertEquals(talk.split("/")[0] + "/Dan Dell/" + p[0], query("SELECT idTalk || '/' || StudentName || '/' || idChairman FROM publictalks_assignments"));
        main = Start.launch("main");
        shadowOf(main).clickMenuItem(R.id.menu_main_weekend);
        // The weekend row lists title, speaker and chairman in that order.
        assertEquals(talk.split("/")[1] + " • Dan Dell • Adam Abel", names((ListView) main.findViewById(android.R.id.list), week(0)));
    }

    @Test
    public void specialWeekSavedShowsInTheWeekList() throws Exception {
        MainActivityTest.seedTwoWeeks();
        Activity main = Start.launch("main");
        Bundle week = new Bundle();
        week(0).putIntoBundle(week);
        // Opened with only the week's date, the editor creates a new record.
        ActionUtils.openSpecialEventSave(main, week, 1);
        SpecialEventsDetailSave special = open(main, SpecialEventsDetailSave.class);
        ((Spinner) special.findViewById(R.id.special_type)).setSelection(3);
        ((EditText) special.findViewById(R.id.special_notes)).setText("Circuit assembly");
        shadowOf(special).clickMenuItem(R.id.save_record);
        assertTrue(special.isFinishing());
        // Spinner position 3 is stored as WeekType 3.
        assertEquals("3", query("SELECT WeekType FROM specialweeks WHERE YearWeek=? AND MonthWeek=? AND DayWeek=?", ScheduleActivity.weekArgs(week(0))));
        // The overview shows the event, with its date and notes, in its week only.
        main = Start.launch("main");
        shadowOf(main).clickMenuItem(R.id.menu_main_overview);
        ListView list = main.findViewById(android.R.id.list);
        // The prefix carries week(0)'s own date, as given in the bundle; week 1 gets no prefix.
        assertEquals(week(0).formatDate(main) + "\nCircuit assembly • Caleb Cole • Boaz Bell + Caleb Cole", names(list, week(0)));
        assertEquals("Caleb Cole • Boaz Bell + Caleb Cole", names(list, week(1)));
        // Deleted once the user confirms.
        week.putLong("_id", Long.parseLong(query("SELECT _id FROM specialweeks")));
        ActionUtils.openSpecialEventSave(main, week, 1);
        special = open(main, SpecialEventsDetailSave.class);
        shadowOf(special).clickMenuItem(R.id.delete_record);
        // The row is removed only after the confirmation's positive button is pressed.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(special.isFinishing());
        assertEquals("0", query("SELECT COUNT(*) FROM specialweeks"));
    }

    /** An editor closes at once when nothing changed, else only after the user agrees to lose the changes. */
    @Test
    public void editorAsksBeforeDroppingChanges() throws Exception {
        // Nothing is seeded, because the editor needs only a date to open.
        Activity main = Start.launch("main");
        Bundle week = new Bundle();
        week(0).putIntoBundle(week);
        ActionUtils.openSpecialEventSave(main, week, 1);
        SpecialEventsDetailSave special = open(main, SpecialEventsDetailSave.class);
        // With nothing changed, cancel closes the editor at once and shows no dialog.
        shadowOf(special).clickMenuItem(R.id.cancel_record);
        assertTrue(special.isFinishing());

        ActionUtils.openSpecialEventSave(main, week, 1);
        special = open(main, SpecialEventsDetailSave.class);
        ((EditText) special.findViewById(R.id.special_notes)).setText("Circuit assembly");
        shadowOf(special).clickMenuItem(R.id.cancel_record);
        AlertDialog dialog = latestDialog();
        // Once a field has changed, cancel shows the loss warning, and the editor stays open until
        // the warning is confirmed.
        assertEquals(special.getString(R.string.msg_any_changes_in_this_record_will_be_lost), shadowOf(dialog).getMessage().toString());
        assertFalse(special.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(special.isFinishing());
    }

    @Test
    public void partAndWeekendEditorsAskBeforeDroppingAnEditedTimeOrSong() throws Exception {
        MainActivityTest.seedTwoWeeks();
        Activity main = Start.launch("main");
        // The same seeded part is opened twice: once untouched, then with only the time changed.
        Bundle row = firstStudentPart(main);
        ActionUtils.openAssignmentSave(main, row, 1);
        AssignmentDetailSave part = open(main, AssignmentDetailSave.class);
        shadowOf(part).clickMenuItem(R.id.cancel_record);
        assertTrue(part.isFinishing());
        ActionUtils.openAssignmentSave(main, row, 1);
        part = open(main, AssignmentDetailSave.class);
        ((EditText) part.findViewById(R.id.assignment_time)).setText("5");
        shadowOf(part).clickMenuItem(R.id.cancel_record);
        assertFalse(part.isFinishing());
        // Changing the time alone is enough to bring up the warning.
        assertEquals(part.getString(R.string.msg_any_changes_in_this_record_will_be_lost), shadowOf(latestDialog()).getMessage().toString());

        Bundle saturday = new Bundle();
        // Here the bundle holds week(0) itself rather than its Saturday, and only the song is
        // changed.
        week(0).putIntoBundle(saturday);
        ActionUtils.openWeekendAssignmentSave(main, saturday, 1);
        WeekendAssignmentDetailSave weekend = open(main, WeekendAssignmentDetailSave.class);
        ((EditText) weekend.findViewById(R.id.weekend_song)).setText("12");
        shadowOf(weekend).clickMenuItem(R.id.cancel_record);
        // A changed song likewise keeps the weekend editor open.
        assertFalse(weekend.isFinishing());
    }
}
