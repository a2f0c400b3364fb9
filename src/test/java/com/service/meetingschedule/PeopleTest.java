/*
 * Drives the people screens end to end under Robolectric against a schedule database seeded with
 * four people before each test. Each test acts as a user would: it clicks menus, buttons and rows,
 * and then follows the intent the screen started with `next`. When the child screen finishes,
 * `returnResult` hands its result back to the parent. Lists fill from loaders off the main thread,
 * so `assertList` polls until the expected rows appear. The helpers keep no state of their own.
 * After each action they idle the main looper, so queued work has run before the next assertion.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import com.android.internal.view.menu.ContextMenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.common.DateUtils.CivilDate;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The people screens from the start: list, picker, person, editor, family links, absences, availability. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private Context context;
    private ScheduleDatabase db;
    /**
     * Row ids of three of the seeded people, kept because picker results, links and saved rows are
     * checked against ids rather than names.
     */
    private long bob, carl, dana;

    @Before
    public void seed() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts from the same four people, inserted straight into the database before
        // any screen opens.
        db = new ScheduleDatabase(context, false).initialize();
        // The sex and status values differ so the list's type filter gives different subsets. The
        // list test expects type 1 to drop Ann (the only status 0) and type 2 to keep only Bob and
        // Carl.
        person("Ann", "Lee", 0, 0);
        bob = person("Bob", "Ray", 1, 2);
        carl = person("Carl", "Moss", 1, 4);
        dana = person("Dana", "Vale", 0, 2);
    }

    /**
     * Inserts one person, not favourite and not disabled, and returns the row id that
     * `insertStudent` gives back.
     */
    private long person(String first, String last, int male, int status) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", male);
        values.put("Status", status);
        values.put("Favorite", 0);
        values.put("Disabled", 0);
        return db.insertStudent(values);
    }

    /** Runs the main thread until the list shows these values (its loader works in the background), then compares. */
    private static void assertList(Supplier<Fragment> list, String column, String... expected) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Stops as soon as the rows match, or after 1000 rounds of about 10 ms each. A list that
        // never settles therefore fails after roughly ten seconds instead of hanging.
        for (int i = 0; i < 1000 && !shown.equals(Arrays.asList(expected)); i++) {
            // Idling runs work queued on the main thread, such as a loader delivering its cursor.
            // The sleep gives the background load time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            shown.clear();
            // The supplier is asked again on each round because the fragment may not exist or have
            // a view yet on early rounds.
            Fragment fragment = list.get();
            // A missing fragment or one without a view counts as an empty list, so polling goes on
            // instead of throwing.
            ListAdapter adapter = fragment == null || fragment.getView() == null ? null : ((ListFragment) fragment).getListView().getAdapter();
            for (int row = 0; adapter != null && row < adapter.getCount(); row++) {
                Cursor cursor = (Cursor) adapter.getItem(row);
                shown.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        // Reached either with a match or after the last round, so a failure reports the rows last
        // seen.
        assertEquals(Arrays.asList(expected), shown);
    }

    /**
     * Reads the `FullName` column of the fragment in the screen's list container.
     */
    private static void assertNames(AppCompatActivity screen, String... expected) throws InterruptedException {
        assertList(() -> list(screen), "FullName", expected);
    }

    /** A tab's fragment, under the tag FragmentPagerAdapter gives it. */
    private static Fragment tab(AppCompatActivity screen, int position) {
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static ListFragment list(AppCompatActivity activity) {
        // Idles first so pending fragment transactions have committed. Otherwise the lookup could
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    /**
     * Finds the row whose `FullName` matches and clicks it with its adapter id, so the screen
     * receives the row's database id as on a real tap.
     */
    private static void click(ListFragment list, String name) {
        ListView view = list.getListView();
        for (int row = 0; row < view.getCount(); row++) {
            Cursor cursor = (Cursor) view.getItemAtPosition(row);
            if (name.equals(cursor.getString(cursor.getColumnIndexOrThrow("FullName")))) {
                view.performItemClick(view.getChildAt(row), row, view.getItemIdAtPosition(row));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test with the missing name rather than clicking nothing.
        throw new AssertionError(name + " not shown");
    }

    /** The activity the screen started next, created as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeking leaves the intent queued; `returnResult` later takes it with
        // `getNextStartedActivity`, so each `next` must be matched by one `returnResult` on the
        // same parent.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the very intent the screen started, so its extras reach the child; `setup`
        // runs it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        // The child must already have called `finish` (for example after a save); otherwise there
        // is no result to hand back.
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // Delivers the child's result code and data to the parent for the request that `next`
        // peeked, which also removes that intent from the queue.
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown dialog, such as a delete
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StudentListActivity openPeople() {
        // Reaches the people list the way a user does, from the main screen's menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_people);
        return next(main, StudentListActivity.class);
    }

    @Test
    public void listShowsEachTypeAndSearchNarrows() throws Exception {
        StudentListActivity people = openPeople();
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        // The action bar's custom view is the spinner that picks which type of people the list
        // shows.
        Spinner types = (Spinner) people.getSupportActionBar().getCustomView();
        types.setSelection(1);
        assertNames(people, "Bob Ray", "Carl Moss", "Dana Vale");
        types.setSelection(2);
        assertNames(people, "Bob Ray", "Carl Moss");
        Menu menu = shadowOf(people).getOptionsMenu();
        // The search view is found by scanning the menu for its action view. `setQuery` with
        // submit false filters as typed, and "car" leaves only Carl Moss.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getActionView() instanceof SearchView)
                ((SearchView) menu.getItem(i).getActionView()).setQuery("car", false);
        assertNames(people, "Carl Moss");
    }

    @Test
    public void personIsAddedViewedEditedMarkedFavouriteAndDeleted() throws Exception {
        StudentListActivity people = openPeople();
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        people.findViewById(R.id.fab).performClick();
        StudentDetailSaveActivity editor = next(people, StudentDetailSaveActivity.class);
        EditText first = editor.findViewById(R.id.people_first_name);
        // Saving with an empty first name sets the required-field error and keeps the editor open.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(context.getString(R.string.requiredField), first.getError().toString());
        assertFalse(editor.isFinishing());
        first.setText("Eve");
        ((EditText) editor.findViewById(R.id.people_last_name)).setText("Ng");
        // The flag check boxes are found by tag inside the flags group rather than by id.
        for (String flag : new String[]{"BibleReading", "discussion"})
            ((CheckBox) editor.findViewById(R.id.people_flags).findViewWithTag(flag)).setChecked(true);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        returnResult(people, editor);
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale", "Eve Ng");
        // The picker of a Bible reading offers her.
        Bundle reading = new Bundle();
        // A picker started with these extras offers only Eve, the one person with the two flags
        // just checked.
        reading.putInt("Assignment", 10);
        assertNames(Robolectric.buildActivity(StudentListActivity.class, new Intent(context, StudentListActivity.class)
                .putExtra("ForSelection", true).putExtra("IdItem", -2000).putExtra("Assistant", reading)).setup().get(), "Eve Ng");

        click(list(people), "Eve Ng");
        StudentDetailActivity person = next(people, StudentDetailActivity.class);
        PagerAdapter tabs = ((ViewPager) person.findViewById(R.id.pager)).getAdapter();
        // The person screen has three tabs, the third of them for absences.
        assertEquals(3, tabs.getCount());
        assertEquals(context.getString(R.string.people_absences), tabs.getPageTitle(2).toString());
        shadowOf(person).clickMenuItem(R.id.people_edit);
        StudentDetailSaveActivity edit = next(person, StudentDetailSaveActivity.class);
        // The editor opened from the person screen reloads the saved name and flags.
        assertEquals("Eve", ((EditText) edit.findViewById(R.id.people_first_name)).getText().toString());
        for (String flag : new String[]{"BibleReading", "discussion"})
            assertTrue(flag, ((CheckBox) edit.findViewById(R.id.people_flags).findViewWithTag(flag)).isChecked());
        ((EditText) edit.findViewById(R.id.people_last_name)).setText("Nash");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        returnResult(person, edit);
        // The person screen's title follows the edit once the editor's result comes back.
        assertEquals("Eve Nash", person.getSupportActionBar().getTitle().toString());
        // Marking her favourite stores 1 in `Favorite` and publishes a dynamic launcher shortcut
        // whose id is her row id.
        shadowOf(person).clickMenuItem(R.id.people_favorite);
        // The person screen got the row id as the `_id` extra from the list click.
        long id = person.getIntent().getLongExtra("_id", 0);
        assertEquals(1, ActionUtils.loadStudentBundle(id, context).getInt("Favorite"));
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        assertEquals(String.valueOf(id), shortcuts.getDynamicShortcuts().get(0).getId());

        shadowOf(person).clickMenuItem(R.id.people_delete);
        // Delete asks first; only the positive answer removes her and finishes the person screen.
        confirm();
        returnResult(people, person);
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        // The last favourite's launcher shortcut went with her.
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void pickerReturnsTheIdsItsCallersRead() throws Exception {
        // One person, for the absence editor: "_id" and "FullName".
        StudentListActivity people = openPeople();
        shadowOf(people).clickMenuItem(R.id.people_absences);
        AbsenceListActivity absences = next(people, AbsenceListActivity.class);
        absences.findViewById(R.id.fab).performClick();
        AbsenceDetailSave absence = next(absences, AbsenceDetailSave.class);
        EditTextAutoComplete person = absence.findViewById(R.id.absence_student);
        AutoCompleteTextView typed = person.findViewById(R.id.item_name);
        // Typing "car" narrows the autocomplete to a single suggestion, whose cursor row carries
        // the full name.
        typed.setText("car");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, typed.getAdapter().getCount());
        Cursor offered = (Cursor) typed.getAdapter().getItem(0);
        assertEquals("Carl Moss", offered.getString(offered.getColumnIndexOrThrow("FullName")));
        // `triggerSearch` opens the full people list as a picker, and the person picked there
        // fills the field.
        person.triggerSearch();
        StudentListActivity picker = next(absence, StudentListActivity.class);
        assertNames(picker, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        click(list(picker), "Carl Moss");
        returnResult(absence, picker);
        // The field now holds Carl's row id as well as his name.
        assertEquals(carl, person.getRowId());
        assertEquals("Carl Moss", person.getText().toString());

        // Several publishers, for a slot of a public witnessing assignment: "ListIds" and its "IdParent".
        ContentValues witnessing = new ContentValues();
        // Only Bob and Dana get the public witnessing flag, and the publisher picker below lists
        // just those two.
        witnessing.put("PublicWitnessing", 1);
        db.saveStudent(bob, witnessing);
        db.saveStudent(dana, witnessing);
        // Multi-selection with an `IdParent` of 7 and publisher arguments built for one date and
        // time slot.
        Intent intent = new Intent(context, StudentListActivity.class).putExtra("SelectToPublisher", true)
                .putExtra("ForMultiSelection", true).putExtra("ForSelection", true).putExtra("IdItem", -2000).putExtra("IdParent", 7L)
                .putExtra("Assistant", ServiceAssignmentDetailSave.buildPublisherArgs(new CivilDate(2025, 2, 12), 0, "09:00", "11:00", null));
        StudentListActivity multi = Robolectric.buildActivity(StudentListActivity.class, intent).setup().get();
        assertNames(multi, "Bob Ray", "Dana Vale");
        // In this mode each click toggles a person into the selection instead of returning at
        // once.
        click(list(multi), "Bob Ray");
        click(list(multi), "Dana Vale");
        // The floating button ends the selection and sets the result.
        multi.findViewById(R.id.fab).performClick();
        // The picked ids come back as one comma-joined string, here Bob then Dana.
        assertEquals(bob + "," + dana, shadowOf(multi).getResultIntent().getStringExtra("ListIds"));
        // `IdParent` is passed back unchanged so the caller knows which slot the people belong to.
        assertEquals(7L, shadowOf(multi).getResultIntent().getLongExtra("IdParent", 0));
    }

    @Test
    public void familyLinkIsSavedAndShown() throws Exception {
        // Saves the profile flags with the second argument true before any screen opens, so the
        // screens built afterwards read them.
        new ActionUtils.ProfileFlags(context.getSharedPreferences("meeting", 0), true).save(context);
        StudentListActivity people = openPeople();
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        click(list(people), "Bob Ray");
        StudentDetailActivity person = next(people, StudentDetailActivity.class);
        shadowOf(person).clickMenuItem(R.id.people_edit);
        StudentDetailSaveActivity editor = next(person, StudentDetailSaveActivity.class);
        ((ViewPager) editor.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.fab_button).performClick();
        // The link picker is started for a result with request code 184.
        assertEquals(184, shadowOf(editor).peekNextStartedActivityForResult().requestCode);
        StudentListActivity picker = next(editor, StudentListActivity.class);
        // Bob himself is left out of the people he can be linked to.
        assertNames(picker, "Ann Lee", "Carl Moss", "Dana Vale");
        click(list(picker), "Dana Vale");
        picker.findViewById(R.id.fab).performClick();
        returnResult(editor, picker);
        // The link shows in the tab as soon as it is picked, before the editor saves.
        assertList(() -> tab(editor, 1), "FullName", "Dana Vale");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        returnResult(person, editor);

        // A new editor shows the link read back from the database, so it was stored on save.
        shadowOf(person).clickMenuItem(R.id.people_edit);
        StudentDetailSaveActivity again = next(person, StudentDetailSaveActivity.class);
        assertList(() -> tab(again, 1), "FullName", "Dana Vale");

        // On Dana's side, Bob taken off and picked again is still the one link.
        click(list(people), "Dana Vale");
        StudentDetailActivity other = next(people, StudentDetailActivity.class);
        shadowOf(other).clickMenuItem(R.id.people_edit);
        StudentDetailSaveActivity otherEditor = next(other, StudentDetailSaveActivity.class);
        ((ViewPager) otherEditor.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertList(() -> tab(otherEditor, 1), "FullName", "Bob Ray");
        ListView links = ((ListFragment) tab(otherEditor, 1)).getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(otherEditor);
        // Builds the row's context menu as a long press would, for position 0 with Bob's id, and
        // selecting its item 12 leaves the tab empty.
        otherEditor.onCreateRowContextMenu(menu, links, new AdapterView.AdapterContextMenuInfo(null, 0, bob));
        otherEditor.onContextItemSelected(menu.findItem(12));
        assertList(() -> tab(otherEditor, 1), "FullName");
        otherEditor.findViewById(R.id.fab_button).performClick();
        StudentListActivity otherPicker = next(otherEditor, StudentListActivity.class);
        click(list(otherPicker), "Bob Ray");
        otherPicker.findViewById(R.id.fab).performClick();
        returnResult(otherEditor, otherPicker);
        shadowOf(otherEditor).clickMenuItem(R.id.menu_save);
        // The family table still has exactly one row, so removing Bob and picking him again did
        // not store a second link.
        assertEquals("1", MainActivityTest.query("select count(*) from family"));
    }

    @Test
    public void absenceAndAvailabilityAreAddedAndListed() throws Exception {
        StudentListActivity people = openPeople();
        assertNames(people, "Ann Lee", "Bob Ray", "Carl Moss", "Dana Vale");
        click(list(people), "Bob Ray");
        StudentDetailActivity person = next(people, StudentDetailActivity.class);
        ViewPager pager = person.findViewById(R.id.pager);

        // Tab 2 is the absences; its floating button opens a new absence for this person.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        person.findViewById(R.id.fab_button).performClick();
        AbsenceDetailSave absence = next(person, AbsenceDetailSave.class);
        ((EditTextDate) absence.findViewById(R.id.absence_ini)).setDate(new CivilDate(2025, 6, 1));
        ((EditTextDate) absence.findViewById(R.id.absence_end)).setDate(new CivilDate(2025, 6, 20));
        // Saves the absence for the first to the twentieth of the month.
        shadowOf(absence).clickMenuItem(R.id.save_record);
        returnResult(person, absence);
        // Bob's absence tab now lists his new absence, one row under his full name.
        assertList(() -> tab(person, 2), "FullName", "Bob Ray");

        // Tab 1 is the availability periods. The same floating button now opens the period editor
        // because tab 1 is showing.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        person.findViewById(R.id.fab_button).performClick();
        PublisherScheduleDetailSave period = next(person, PublisherScheduleDetailSave.class);
        ((EditTextDate) period.findViewById(R.id.schedule_ini)).setDate(new CivilDate(2025, 8, 1));
        ((CheckBox) ((ViewGroup) period.findViewById(R.id.schedule_days)).getChildAt(0).findViewById(R.id.schedule_day)).setChecked(true);
        ((EditText) period.findViewById(R.id.schedule_notes)).setText("mornings");
        // The period starts on the first of a month, has its first weekday checked and carries the
        // note "mornings".
        shadowOf(period).clickMenuItem(R.id.save_record);
        returnResult(person, period);
        assertList(() -> tab(person, 1), "Notes", "mornings");
        ListView periods = ((ListFragment) tab(person, 1)).getListView();
        // Clicking the saved period opens it in the editor with its note and checked day loaded.
        periods.performItemClick(periods.getChildAt(0), 0, periods.getItemIdAtPosition(0));
        PublisherScheduleDetailSave opened = next(person, PublisherScheduleDetailSave.class);
        assertEquals("mornings", ((EditText) opened.findViewById(R.id.schedule_notes)).getText().toString());
        assertTrue(((CheckBox) ((ViewGroup) opened.findViewById(R.id.schedule_days)).getChildAt(0).findViewById(R.id.schedule_day)).isChecked());

        // The absence list opened from the people menu shows every person's absences, here only
        // Bob's.
        shadowOf(people).clickMenuItem(R.id.people_absences);
        AbsenceListActivity all = next(people, AbsenceListActivity.class);
        assertNames(all, "Bob Ray");
        click(list(all), "Bob Ray");
        // The end date survives the round trip, compared as `CivilDate` longs.
        assertEquals(new CivilDate(2025, 6, 20).toLong(), ((EditTextDate) next(all, AbsenceDetailSave.class).findViewById(R.id.absence_end)).getDate().toLong());
    }
}
