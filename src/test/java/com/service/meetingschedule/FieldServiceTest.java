/*
 * Tests the field service and congregation screens end to end, driving them as a user would, from
 * the start screen's menu through editors and pickers. seed writes people, the service group North
 * and locations straight into the database before any screen opens, and returns the id of the
 * first person, who is used as a task participant. Each child screen is taken with next from the
 * activity that started it, and its result is given back with returnTo. clickRow waits until a
 * list's cursor holds the value before clicking it. pickPeople and pickFirstGroup answer the
 * pickers that editors open. sharedSheet captures an exported workbook as text.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.Screens.dialog;
import static com.service.meetingschedule.Screens.list;
import static com.service.meetingschedule.Screens.menu;
import static com.service.meetingschedule.Screens.next;
import static com.service.meetingschedule.Screens.returnTo;
import static com.service.meetingschedule.Screens.rows;
import static com.service.meetingschedule.Screens.setText;
import static com.service.meetingschedule.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.PeriodSpec;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.security.SecurityTest;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.export.FileExportUtils;

import geocoding.GeoApi;
import geocoding.GeoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Field service and congregation tasks, from the start screen's menu, on a database made for each test. */
@RunWith(RobolectricTestRunner.class)
public class FieldServiceTest {

    static <T extends Activity> T fromStart(int item, Class<T> type) {
        // Each call builds a new start screen and returns the activity of the given type that the
        // menu item started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return next(main, type);
    }

    /** Clicks the first list row whose column holds value, once the list has loaded it. */
    static void clickRow(ListView list, String column, String value) throws InterruptedException {
        // A one-element array lets the lambda record the position. The assignment inside the
        // return is always at least 0, so a match ends waitFor.
        int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                // Each list item is the Cursor moved to that row. getColumnIndexOrThrow fails the
                // test if the column name is wrong.
                Cursor row = (Cursor) list.getItemAtPosition(i);
                if (value.equals(row.getString(row.getColumnIndexOrThrow(column))))
                    return (position[0] = i) >= 0;
            }
            return false;
        });
        // The row's own id is passed, so the screen sees the database id of the clicked row.
        list.performItemClick(null, position[0], list.getItemIdAtPosition(position[0]));
        Screens.idle();
    }

    /** Answers the people list the screen opened with these persons checked. */
    static void pickPeople(Activity from, String... names) throws InterruptedException {
        StudentListActivity people = next(from, StudentListActivity.class);
        // Rows are clicked in the order given, each one once it has loaded.
        for (String name : names)
            clickRow(list(people), "FullName", name);
        // If the clicks already finished the people list, the confirm button is not pressed.
        if (!people.isFinishing())
            people.findViewById(R.id.fab).performClick();
        returnTo(from, people);
    }

    /** Checks the first entry of the group picker the button opens. */
    static void pickFirstGroup(View button) {
        // The button opens a dialog with checkboxes. Item 0 is checked, and the positive button
        // confirms it.
        button.performClick();
        AlertDialog groups = dialog();
        shadowOf(groups).clickOnItem(0);
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /**
     * Builds the row's context menu as a long press would, selects the item with the given id and
     * confirms the dialog that follows. Positions count the header row at 0.
     */
    static void rowAction(LocationListActivity activity, int position, int item) {
        ListView list = list(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateRowContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, list.getItemIdAtPosition(position)));
        activity.onContextItemSelected(menu.findItem(item));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    /**
     * Sets the text of the inner text view only. Nothing is picked from the suggestions, so the
     * screen has to match the typed name itself.
     */
    static void type(Activity activity, int id, String text) {
        ((EditTextAutoComplete) activity.findViewById(id)).getTextView().setText(text);
    }

    /**
     * Every person is stored as not a favorite, not disabled, and taking part in both the service
     * meeting and public witnessing. Sex and status come from the caller. Returns the id that
     * insertStudent gives.
     */
    static long addPerson(ScheduleDatabase db, String first, String last, int sex, int status) {
        ContentValues person = new ContentValues();
        person.put("FirstName", first);
        person.put("LastName", last);
        person.put("SexMF", sex);
        person.put("Status", status);
        person.put("Favorite", 0);
        person.put("Disabled", 0);
        person.put("FieldServiceMeeting", 1);
        person.put("PublicWitnessing", 1);
        return db.insertStudent(person);
    }

    /** An elder (the first id), two publishers, the service group North and locations given as name and type. */
    static long seed(String... locations) {
        // initialize readies the database for inserting. John Baker is added first, and his id is
        // the value returned.
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication(), false).initialize();
        long elder = addPerson(db, "John", "Baker", 1, 4);
        addPerson(db, "Mary", "Smith", 0, 2);
        addPerson(db, "Paul", "Green", 1, 1);
        db.insertServiceGroup("North");
        // Locations come in name and group-id pairs, for example ("Hall", "1", "Square", "2"). An
        // odd count throws an ArrayIndexOutOfBoundsException, and a group id that is not a number
        // throws a NumberFormatException.
        for (int i = 0; i < locations.length; i += 2) {
            ContentValues location = new ContentValues();
            location.put("Name", locations[i]);
            location.put("idGroup", Long.parseLong(locations[i + 1]));
            location.put("Disabled", 0);
            db.addLocation(location);
        }
        // Closed before any screen opens, so the screens open the database themselves.
        db.closeHelper();
        return elder;
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void locationsAreAddedListedSortedShownEditedAndDeleted() throws Exception {
        GeoStandIn geo = new GeoStandIn(List.of(new GeoStandIn.Place(40.0, -3.0, "Alpha St 9, 28001 Madrid", "28001"))).start();
        LocationListActivity list = fromStart(R.id.menu_main_locations, LocationListActivity.class);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString(GeoApi.KEY_BASE_URL, geo.baseUrl()).commit();
        for (String name : new String[]{"Park", "Hall"}) {
            list.findViewById(R.id.fab).performClick();
            LocationDetailSave save = next(list, LocationDetailSave.class);
            setText(save, R.id.name, name);
            save.findViewById(R.id.type_witnessing).performClick();
            TextView street = save.findViewById(R.id.street);
            if (name.equals("Park")) {
                // The map app answers with an area; the geocoding service gives its address.
                save.onActivityResult(627, Activity.RESULT_OK, new Intent().putExtra("dbl_SW_Latitude", 39.99)
                        .putExtra("dbl_SW_Longitude", -3.01).putExtra("dbl_NE_Latitude", 40.01).putExtra("dbl_NE_Longitude", -2.99));
                // The address arrives asynchronously, so the test waits until the street is
                // filled.
                waitFor(() -> street.length() > 0);
                assertEquals("28001 Madrid", ((TextView) save.findViewById(R.id.city)).getText().toString());
            } else
                street.setText("Zeta Rd 1");
            shadowOf(save).clickMenuItem(R.id.action_save_close);
            returnTo(list, save);
        }
        geo.stop();
        // The rows are the "Public witnessing" header, then Hall, then Park.
        Screens.assertRows(list, "Public witnessing", "Hall Zeta Rd 1", "Park Alpha St 9 28001 Madrid");
        // Sorted by street, then the same again for descending.
        list.onOptionsItemSelected(menu(list).findItem(7));
        // "Alpha St 9" sorts before "Zeta Rd 1", so Park now comes first.
        Screens.assertRows(list, "Public witnessing", "Park Alpha St 9 28001 Madrid", "Hall Zeta Rd 1");
        list.onOptionsItemSelected(menu(list).findItem(7));
        Screens.assertRows(list, "Public witnessing", "Hall Zeta Rd 1", "Park Alpha St 9 28001 Madrid");

        clickRow(list(list), "Name", "Park");
        assertEquals("Park", ((TextView) list.findViewById(R.id.text_name)).getText().toString());
        list.getDetailToolbar().getMenu().performIdentifierAction(R.id.edit, 0);
        LocationDetailSave edit = next(list, LocationDetailSave.class);
        // The GPS view is visible for this location, the one that got coordinates from the map
        // area.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.gps).getVisibility());
        setText(edit, R.id.name, "Park West");
        shadowOf(edit).clickMenuItem(R.id.action_save_close);
        returnTo(list, edit);
        assertEquals("Park West", ((TextView) list.findViewById(R.id.text_name)).getText().toString());
        // The new name appears both in the detail pane and in the list row.
        Screens.assertRows(list, "Public witnessing", "Hall Zeta Rd 1", "Park West Alpha St 9 28001 Madrid");

        // Removed, a location moves to the disabled ones (the last group), where it is deleted.
        rowAction(list, 2, 14);
        Screens.assertRows(list, "Public witnessing", "Hall Zeta Rd 1");
        Screens.select(Screens.groups(list), -3);
        Screens.assertRows(list, "Public witnessing", "Park West Alpha St 9 28001 Madrid");
        // Position 1 is the only row under the header in the disabled group. After this action the
        // list holds no rows.
        rowAction(list, 1, 12);
        Screens.assertRows(list);
    }

    @Test
    public void locationPickerReturnsTheCheckedRows() throws Exception {
        // Two locations are seeded, in groups 1 and 2.
        seed("Hall", "1", "Square", "2");
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        LocationListActivity.launchMultiSelect(start, 7);
        LocationListActivity picker = next(start, LocationListActivity.class);
        // The test waits until the picker's list shows both seeded locations.
        waitFor(() -> rows(list(picker)).size() == 2);
        Menu menu = menu(picker);
        picker.onOptionsItemSelected(menu.findItem(R.id.select_all));
        // Checked ids come back as a comma-separated string: two ids after select all, an empty
        // string after deselect all.
        assertEquals(2, picker.listFragment.getCheckedIds().split(",").length);
        picker.onOptionsItemSelected(menu.findItem(R.id.deselect_all));
        assertEquals("", picker.listFragment.getCheckedIds());
        list(picker).performItemClick(null, 1, list(picker).getItemIdAtPosition(1));
        picker.findViewById(R.id.fab).performClick();
        // Clicking row 1 checks it. The button returns only that row's id, as text, in ListIds.
        assertEquals(String.valueOf(list(picker).getItemIdAtPosition(1)), shadowOf(picker).getResultIntent().getStringExtra("ListIds"));
    }

    @Test
    public void arrangementIsAddedWithLocationGroupAndConductorAndListed() throws Exception {
        seed("Hall", "1", "Square", "2");
        ArrangementListActivity list = fromStart(R.id.menu_main_arrangements, ArrangementListActivity.class);
        list.findViewById(R.id.fab).performClick();
        ArrangementDetailSave save = next(list, ArrangementDetailSave.class);
        ((EditTextAutoComplete) save.findViewById(R.id.location)).triggerSearch();
        LocationListActivity locations = next(save, LocationListActivity.class);
        clickRow(list(locations), "Name", "Hall");
        returnTo(save, locations);
        // A name that matches no location takes the picked one away, so the save is refused.
        type(save, R.id.location, "Nowhere");
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        assertEquals(save.getString(R.string.MUST_NOT_BE_EMPTY), ((EditTextAutoComplete) save.findViewById(R.id.location)).getTextView().getError().toString());
        assertFalse(save.isFinishing());
        // Typing the exact name Hall again is accepted, because the later save succeeds.
        type(save, R.id.location, "Hall");
        // Index 3 of the weekday selector is Wednesday, as the row below shows. Index 5 is Friday.
        Screens.select(save.findViewById(R.id.day_of_week), 3);
        setText(save, R.id.hour_start, "09:30");
        pickFirstGroup(save.findViewById(R.id.group_member));
        save.findViewById(R.id.conductors).performClick();
        pickPeople(save, "John Baker");
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(list, save);
        // A row shows the location, weekday, start hour, group and conductor.
        Screens.assertRows(list, "Groups", "Hall Wednesday 09:30 • North • John Baker");

        // A witnessing arrangement that began in the past has its column in the shared workbook.
        list.findViewById(R.id.fab).performClick();
        save = next(list, ArrangementDetailSave.class);
        type(save, R.id.location, "Square");
        Screens.select(save.findViewById(R.id.day_of_week), 5);
        setText(save, R.id.hour_start, "08:00");
        setText(save, R.id.hour_end, "10:00");
        ((EditTextDate) save.findViewById(R.id.date_ini)).setDate(new CivilDate(2025, 0, 6));
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(list, save);
        String sheet = sharedSheet(list, 14);
        // The workbook column names the weekday and then the hours, on two lines.
        assertTrue(sheet, sheet.contains("Friday\n08:00-10:00"));
    }

    /** Runs the menu item that shares a workbook and gives the text of its parts. */
    static String sharedSheet(Activity screen, int item) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        // Whatever the export writes to the first new MediaStore row is collected in workbook.
        shadowOf(screen.getContentResolver()).registerOutputStream(Uri.withAppendedPath(FileExportUtils.getExternalFilesUri(), "1"), workbook);
        screen.onOptionsItemSelected(menu(screen).findItem(item));
        Intent[] shared = {null};
        // getNextStartedActivity takes the oldest start that has not been consumed. Any earlier
        // start still waiting would be returned here and fail the SEND check.
        waitFor(() -> (shared[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        String sheet = "";
        // The workbook is a zip, so all its entries are joined and searched as text.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(workbook.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                sheet += new String(zip.readAllBytes(), "UTF-8");
        }
        return sheet;
    }

    @Test
    public void serviceMeetingAndWitnessingShiftAreScheduledAndListed() throws Exception {
        seed("Hall", "1", "Square", "2");
        ServiceScheduleActivity schedule = fromStart(R.id.menu_main_service_meeting, ServiceScheduleActivity.class);
        // Without a location the editor refuses with the field's own error and stays open.
        schedule.findViewById(R.id.fab).performClick();
        ServiceAssignmentDetailSave save = next(schedule, ServiceAssignmentDetailSave.class);
        // With the location empty, done is refused on the location field.
        shadowOf(save).clickMenuItem(R.id.done);
        EditTextAutoComplete location = save.findViewById(R.id.location);
        assertEquals(save.getString(R.string.MUST_NOT_BE_EMPTY), location.getTextView().getError().toString());
        assertFalse(save.isFinishing());

        // The meeting: location and conductor typed, a group picked.
        CivilDate day = DateUtils.today();
        type(save, R.id.location, "Hall");
        ((EditTextDate) save.findViewById(R.id.date)).setDate(day);
        setText(save, R.id.hour_start, "09:30");
        type(save, R.id.conductor, "John Baker");
        // The conductor is typed by name and the group is picked from the dialog.
        pickFirstGroup(save.findViewById(R.id.group_member));
        shadowOf(save).clickMenuItem(R.id.done);
        returnTo(schedule, save);

        // The shift from 08:00 to 12:00 in slots of two hours; the first one gets two publishers.
        schedule.findViewById(R.id.fab).performClick();
        save = next(schedule, ServiceAssignmentDetailSave.class);
        type(save, R.id.location, "Square");
        ((EditTextDate) save.findViewById(R.id.date)).setDate(day);
        setText(save, R.id.hour_start, "08:00");
        setText(save, R.id.hour_end, "12:00");
        save.findViewById(R.id.add_slot).performClick();
        // The slot dialog is accepted as shown. The people picked next fill the first slot.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pickPeople(save, "Mary Smith", "Paul Green");
        shadowOf(save).clickMenuItem(R.id.done);
        returnTo(schedule, save);
        assertTrue(save.isFinishing());
        // Under the day's header: the shift, with its second slot open, and the meeting.
        waitFor(() -> rows(list(schedule)).size() == 3);
        List<String> rows = rows(list(schedule));
        assertTrue(rows.get(1), rows.get(1).startsWith("Square") && rows.get(1).contains("08:00➝ 10:00: Mary Smith; Paul Green"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Hall") && rows.get(2).contains("09:30") && rows.get(2).contains("John Baker\n• North"));
        // Shared, the meeting assignments are a workbook that lists both.
        String sheet = sharedSheet(schedule, Menu.FIRST + 20);
        assertTrue(sheet.contains("Square") && sheet.contains("Mary Smith") && sheet.contains("John Baker"));
    }

    @Test
    public void taskIsDefinedAndAssignedForADate() throws Exception {
        long elder = seed();
        TaskAssignmentDetailSave save = fromStart(R.id.menu_main_tasks, TaskAssignmentDetailSave.class);
        // The editor's menu opens the task settings, where the task is defined.
        save.onOptionsItemSelected(menu(save).findItem(1));
        MainPreferencesBase settings = next(save, MainPreferencesBase.class);
        // The entry task_0 opens a dialog where the new task is named.
        SecurityTest.click(settings, "task_0");
        AlertDialog task = dialog();
        ((TextView) task.findViewById(R.id.txtName)).setText("Sound");
        task.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is finished by hand so that returnTo can bring control back to the
        // editor.
        settings.finish();
        returnTo(save, settings);
        // John takes part in the new task (8), as his person card would say.
        ScheduleDatabase db = new ScheduleDatabase(save, false).initialize();
        ContentValues participant = new ContentValues();
        participant.put("idTask", 8);
        participant.put("idParticipant", elder);
        db.insertTaskParticipant(participant);

        ((EditTextDate) save.findViewById(R.id.start_date)).setDate(new CivilDate(2025, 2, 10));
        ViewGroup tasks = save.findViewById(R.id.tasks_container);
        // The new task is the last child of the container. Its label shows its id and name.
        ViewGroup sound = (ViewGroup) tasks.getChildAt(tasks.getChildCount() - 1);
        assertEquals("8. Sound", ((TextView) sound.findViewById(R.id.task_name)).getText().toString());
        ((EditTextAutoComplete) sound.getChildAt(1)).triggerSearch();
        pickPeople(save, "John Baker");
        shadowOf(save).clickMenuItem(R.id.save_record);
        assertTrue(save.isFinishing());
        // The assignments from that start date are joined as Task:AssignedName pairs, each
        // followed by a space.
        Cursor rows = db.getTaskAssignments(new PeriodSpec(new CivilDate(2025, 2, 10), 6), true);
        String assigned = "";
        while (rows.moveToNext())
            assigned += rows.getString(rows.getColumnIndexOrThrow("Task")) + ":" + rows.getString(rows.getColumnIndexOrThrow("AssignedName")) + " ";
        db.closeHelper();
        assertTrue(assigned, assigned.contains("Sound:John Baker"));
    }

    @Test
    public void sharedAssignmentOpensAndClosesWithThePredefinedTexts() {
        seed();
        MainPreferencesBase texts = SecurityTest.openSettings("PREFS_PREDEFINED_TEXTS");
        // Each text is typed into the preference's edit box and saved with the dialog's positive
        // button.
        for (String[] text : new String[][]{{"prefTextHeader", "Dear brothers,"}, {"prefTextFooter", "Thank you!"}}) {
            SecurityTest.click(texts, text[0]);
            ((EditTextPreference) texts.findPreference(text[0])).getEditText().setText(text[1]);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ServiceScheduleActivity schedule = fromStart(R.id.menu_main_service_meeting, ServiceScheduleActivity.class);
        schedule.findViewById(R.id.fab).performClick();
        ServiceAssignmentDetailSave save = next(schedule, ServiceAssignmentDetailSave.class);
        type(save, R.id.location, "Hall");
        shadowOf(save).clickMenuItem(R.id.share);
        // The share is wrapped in another intent, and EXTRA_INTENT carries the actual message.
        Intent share = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        // The header comes first, followed by a line break, and the footer comes last, after a
        // line break.
        assertTrue(message, message.startsWith("Dear brothers,\n") && message.contains("Hall") && message.endsWith("\nThank you!"));
    }

    @Test
    public void serviceGroupIsRenamedInTheSettings() {
        seed();
        MainPreferencesBase settings = fromStart(R.id.menu_main_settings, MainPreferencesBase.class);
        SecurityTest.click(settings, "PREFS_LOCALCONGREGATION");
        MainPreferencesBase local = next(settings, MainPreferencesBase.class);
        SecurityTest.click(local, "prefServiceGroups");
        // Item 0 of the service group list is North, the only seeded group. Clicking it opens its
        // editor.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog group = dialog();
        TextView name = group.findViewById(R.id.name);
        assertEquals("North", name.getText().toString());
        name.setText("North East");
        group.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SecurityTest.click(local, "prefServiceGroups");
        // Opening the list again shows its first row renamed to North East.
        assertEquals("North East", ((TextView) dialog().getListView().getAdapter().getView(0, null, null)).getText().toString());
    }
}
