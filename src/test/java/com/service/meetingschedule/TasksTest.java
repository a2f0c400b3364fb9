/*
 * Drives the tasks screens as a user would on an empty database and checks the stored rows through
 * query. The helpers chain into each other: participant saves a brother from the people list with
 * the sound task ticked, edit and person reopen him by name, and editor opens the tasks editor on
 * a date so that the record stored for that date is loaded. Participant fields have the id task id
 * times 100 plus the slot, so the sound task's slots start at 301 and the tables are read for task
 * 3. threeFields changes the database directly and is called before the editor is opened.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.FieldServiceTest.clickRow;
import static com.service.meetingschedule.FieldServiceTest.fromStart;
import static com.service.meetingschedule.FieldServiceTest.pickPeople;
import static com.service.meetingschedule.MainActivityTest.query;
import static com.service.meetingschedule.Screens.dialog;
import static com.service.meetingschedule.Screens.list;
import static com.service.meetingschedule.Screens.menu;
import static com.service.meetingschedule.Screens.next;
import static com.service.meetingschedule.Screens.returnTo;
import static com.service.meetingschedule.Screens.setText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.service.common.DateUtils.CivilDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Congregation tasks on a fresh install: participants on the person form, assignments by date. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * The label matched against the task boxes, the shared message and the person screen's
     * subtitle.
     */
    static final String SOUND = "Sound and video";
    /**
     * The date the assignment tests save under and reopen; the editor shows the record stored for
     * the date it is set to.
     */
    static final CivilDate MONDAY = new CivilDate(2025, 2, 10);

    /** The box of the task on the person form; the task's frequency is the view after it. */
    static CheckBox task(StudentDetailSaveActivity form, String name) {
        ViewGroup tasks = form.findViewById(R.id.people_tasks);
        // Children alternate between box and frequency view, so only even positions are read and
        // cast to CheckBox.
        for (int i = 0; i < tasks.getChildCount(); i += 2)
            if (name.equals(((CheckBox) tasks.getChildAt(i)).getText().toString()))
                return (CheckBox) tasks.getChildAt(i);
        // A label with no box fails the test, with the name as the message.
        throw new AssertionError(name);
    }

    /** A brother of this status added in the people list, taking part in the sound task. */
    static void participant(String first, String last, int status) {
        StudentListActivity people = fromStart(R.id.menu_main_people, StudentListActivity.class);
        people.findViewById(R.id.fab).performClick();
        StudentDetailSaveActivity form = next(people, StudentDetailSaveActivity.class);
        setText(form, R.id.people_first_name, first);
        setText(form, R.id.people_last_name, last);
        form.findViewById(R.id.people_male).performClick();
        // The task is offered once the status opens it.
        assertEquals(View.GONE, task(form, SOUND).getVisibility());
        ((Spinner) form.findViewById(R.id.people_status)).setSelection(status);
        // Lets the status selection reach its listener, so the sound box is shown before it is
        // clicked.
        Screens.idle();
        task(form, SOUND).performClick();
        shadowOf(form).clickMenuItem(R.id.menu_save);
        // The form closing is how these tests tell that a save went through; a refused save leaves
        // it open.
        assertTrue(form.isFinishing());
    }

    /** The person screen, from the people list. */
    static StudentDetailActivity person(String name) throws InterruptedException {
        StudentListActivity people = fromStart(R.id.menu_main_people, StudentListActivity.class);
        // The row is matched on its FullName column, so "John Baker" opens John.
        clickRow(list(people), "FullName", name);
        return next(people, StudentDetailActivity.class);
    }

    /** The person's form, from the person screen. */
    static StudentDetailSaveActivity edit(String name) throws InterruptedException {
        StudentDetailActivity person = person(name);
        shadowOf(person).clickMenuItem(R.id.people_edit);
        return next(person, StudentDetailSaveActivity.class);
    }

    /** The tasks editor from the main menu, on the date given. */
    static TaskAssignmentDetailSave editor(CivilDate date) {
        TaskAssignmentDetailSave save = fromStart(R.id.menu_main_tasks, TaskAssignmentDetailSave.class);
        ((EditTextDate) save.findViewById(R.id.start_date)).setDate(date);
        return save;
    }

    static EditTextAutoComplete soundField(TaskAssignmentDetailSave save, int participant) {
        // Slot 1 of task 3 is 3 * 100 + 1 = 301, and slot 2 is 302.
        return save.findViewById(3 * 100 + participant);
    }

    /** Gives the tasks three participant fields, and adds the service groups North and South. */
    static void threeFields(long... tasks) {
        // Edits go to the database directly, not through the screens; closeHelper ends that
        // session once they are done.
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).initialize();
        ContentValues values = new ContentValues();
        // Each task id given gets three slots, so threeFields(3, 7) gives the sound task fields
        // 301 to 303 and the hall cleaning 701 to 703.
        values.put("Participants", 3);
        for (long task : tasks)
            db.updateTask(task, values);
        db.insertServiceGroup("North");
        db.insertServiceGroup("South");
        db.closeHelper();
    }

    /** Taps the field and toggles the service groups at these rows of its picker. */
    static void pickGroups(TaskAssignmentDetailSave save, int field, int... rows) {
        ((EditTextAutoComplete) save.findViewById(field)).triggerSearch();
        // triggerSearch has opened the group picker; each clicked row toggles its group, the
        // positive button applies the choice, and idle lets the result reach the fields.
        AlertDialog groups = Screens.dialog();
        for (int row : rows)
            shadowOf(groups).clickOnItem(row);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /** John and Paul, both picked for the sound task of the Monday. */
    static void assignSound() throws InterruptedException {
        // Both statuses open the sound task, as participant asserts before ticking it.
        participant("John", "Baker", 4);
        participant("Paul", "Green", 2);
        TaskAssignmentDetailSave save = editor(MONDAY);
        soundField(save, 1).triggerSearch();
        pickPeople(save, "John Baker", "Paul Green");
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertTrue(save.isFinishing());
    }

    @Test
    public void participantsAreAddedTheirFrequencyChangedAndRemoved() throws Exception {
        participant("John", "Baker", 4);
        participant("Paul", "Green", 2);
        // Both brothers now take part in task 3, so it has 2 participant rows.
        assertEquals("2", query("select count(*) from tasks_participants where idTask=3"));

        StudentDetailSaveActivity john = edit("John Baker");
        assertTrue(task(john, SOUND).isChecked());
        ViewGroup tasks = john.findViewById(R.id.people_tasks);
        // The frequency view is the box's next sibling; progress 2 on its bar is 2 steps of 25,
        // which is stored below as 50.
        View frequency = tasks.getChildAt(tasks.indexOfChild(task(john, SOUND)) + 1);
        ((SeekBar) frequency.findViewById(R.id.seekBarFrequency)).setProgress(2);
        shadowOf(john).clickMenuItem(R.id.menu_save);
        assertTrue(john.isFinishing());

        StudentDetailSaveActivity paul = edit("Paul Green");
        // His box is ticked, so this click unticks it and saving removes Paul's participant row.
        task(paul, SOUND).performClick();
        shadowOf(paul).clickMenuItem(R.id.menu_save);
        assertTrue(paul.isFinishing());

        // With Paul gone, only John's row is left for task 3, which gives the single group
        // "John:50".
        assertEquals("John:50", query("select FirstName || ':' || tasks_participants.Frequency from tasks_participants"
                + " join students on students._id=idParticipant where idTask=3 group by idTask"));
        // Nothing else is left for Paul in the table as a whole.
        assertEquals("1", query("select count(*) from tasks_participants"));
        // The person screen names the tasks with their frequency.
        assertEquals(SOUND + " 50%", person("John Baker").getSupportActionBar().getSubtitle().toString());
        // With no task left, Paul's subtitle is empty.
        assertEquals("", person("Paul Green").getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void taskIsAssignedByPickingItsParticipants() throws Exception {
        participant("John", "Baker", 4);
        participant("Paul", "Green", 2);
        TaskAssignmentDetailSave save = fromStart(R.id.menu_main_tasks, TaskAssignmentDetailSave.class);
        // Without a date the editor refuses and stays open.
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertFalse(save.isFinishing());
        ((EditTextDate) save.findViewById(R.id.start_date)).setDate(MONDAY);
        soundField(save, 1).triggerSearch();
        // Both names are ticked in the picker opened from slot 1, and they fill slots 1 and 2 in
        // that order.
        pickPeople(save, "John Baker", "Paul Green");
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertTrue(save.isFinishing());
        // Both picks are stored as assigned rows of task 3, which the query joins to their names.
        assertEquals("John Baker, Paul Green", query("select group_concat(FirstName || ' ' || LastName, ', ')"
                + " from tasks_assignments_brothers join students on students._id=idAssigned where idTask=3"));
    }

    @Test
    public void assignmentIsFoundByItsDateEditedAndDeleted() throws Exception {
        assignSound();
        TaskAssignmentDetailSave save = editor(MONDAY);
        assertEquals("John Baker", soundField(save, 1).getText().toString());
        assertEquals("Paul Green", soundField(save, 2).getText().toString());
        // The editor has loaded the stored record, and its delete item is shown.
        assertTrue(menu(save).findItem(R.id.delete_record).isVisible());
        // The picker opens with both checked: Paul is taken off.
        soundField(save, 1).triggerSearch();
        pickPeople(save, "Paul Green");
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertTrue(save.isFinishing());

        save = editor(MONDAY);
        assertEquals("John Baker", soundField(save, 1).getText().toString());
        // Paul's slot is left empty.
        assertEquals("", soundField(save, 2).getText().toString());
        shadowOf(save).clickMenuItem(R.id.delete_record);
        // Delete asks first; the positive button confirms, and idle lets the deletion finish
        // before the checks run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(save.isFinishing());
        // No assignment record is left for any date.
        assertEquals("0", query("select count(*) from tasks_assignments"));
    }

    @Test
    public void fewerPicksFromALaterFieldClearTheFieldsBeforeIt() throws Exception {
        participant("John", "Baker", 4);
        participant("Paul", "Green", 2);
        // Three slots each for tasks 3 and 7, plus the groups North and South to pick for task 7.
        threeFields(3, 7);
        TaskAssignmentDetailSave save = editor(MONDAY);
        soundField(save, 1).triggerSearch();
        pickPeople(save, "John Baker", "Paul Green");
        // From the second field, with John taken off, only Paul is left, in that field.
        soundField(save, 2).triggerSearch();
        pickPeople(save, "John Baker");
        // One pick made from slot 2 fills slot 2: slot 1 is cleared and slot 3 stays empty.
        assertEquals("", soundField(save, 1).getText().toString());
        assertEquals("Paul Green", soundField(save, 2).getText().toString());
        assertEquals("", soundField(save, 3).getText().toString());

        // The same with the service groups of the hall cleaning.
        pickGroups(save, 701, 0, 1);
        // Rows 0 and 1 tick both groups from slot 701, and North lands in 701.
        assertEquals("North", ((EditTextAutoComplete) save.findViewById(701)).getText().toString());
        // From slot 702, row 0 unticks North and leaves South alone, which moves into 702 while
        // 701 is cleared.
        pickGroups(save, 702, 0);
        assertEquals("", ((EditTextAutoComplete) save.findViewById(701)).getText().toString());
        assertEquals("South", ((EditTextAutoComplete) save.findViewById(702)).getText().toString());
        assertEquals("", ((EditTextAutoComplete) save.findViewById(703)).getText().toString());
        // Typed, a group's name is offered.
        AutoCompleteTextView typed = (AutoCompleteTextView) ((EditTextAutoComplete) save.findViewById(703)).getTextView();
        typed.setText("Sou");
        // The suggestions are filtered on a worker thread, so the count is polled until it
        // settles; "Sou" matches South only.
        Screens.waitFor(() -> typed.getAdapter().getCount() == 1);
        assertEquals(1, typed.getAdapter().getCount());
    }

    @Test
    public void tasksOfTheOtherMeetingAreNeitherSharedNorSaved() throws Exception {
        // commit writes the setting at once, so the editor opened next reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("prefAttendantsSchedule", 1).commit();
        TaskAssignmentDetailSave save = editor(MONDAY);
        // A Saturday makes it a weekend record, which hides the midweek-only hall cleaning.
        ((EditTextDate) save.findViewById(R.id.start_date)).setDate(new CivilDate(2025, 2, 15));
        shadowOf(save).clickMenuItem(R.id.share_record);
        // Sharing starts a chooser, and the message is in the intent it wraps under EXTRA_INTENT.
        Intent share = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        // The message is passed as the failure text, so a failing run shows what was shared.
        assertTrue(message, message.contains(SOUND) && !message.contains("Hall cleaning"));
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertTrue(save.isFinishing());
        // Task 7, hidden on this date, gets no assigned rows when the record is saved.
        assertEquals("0", query("select count(*) from tasks_assignments_brothers where idTask=7"));
    }
}
