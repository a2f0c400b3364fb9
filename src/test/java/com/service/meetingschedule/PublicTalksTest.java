/*
 * Tests the public talk screens under Robolectric: the list in each order and subject filter, the
 * editor, the detail view and subject management. Before each test the table of talks is emptied
 * straight through SQLite and refilled with three talks under two subjects. Each test drives the
 * screens through helpers imported from `Screens` and compares the rows or texts shown with
 * expected strings.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Public talks: the list in each order and by subject, a talk added, found by its number, viewed, edited; the subjects. */
@RunWith(RobolectricTestRunner.class)
public class PublicTalksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Row ids of the two seeded subjects, used to pick spinner entries by id.
     */
    private long faith, family;

    /** Three talks of two subjects in place of the numbered talks a new database holds. */
    @Before
    public void seed() {
        ScheduleDatabase db = new ScheduleDatabase(context, false).initialize();
        // Opens the database file by its resource name to clear the talks the new database holds,
        // so only the three below exist.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getDatabasePath(context.getString(R.string.databaseName)).getPath(), null, 0);
        file.execSQL("DELETE FROM publictalks");
        file.close();
        faith = db.insertPublicTalkSubject("Faith");
        family = db.insertPublicTalkSubject("Family");
        // The arguments are number, title, subject id, a flag and notes. Talk 7's flag of 1 shows
        // as "(Disabled)", and talk 12's notes "Marriage" show in its row.
        db.addPublicTalk(db.buildGroupedValues(3, "Why pray?", faith, 0, null));
        db.addPublicTalk(db.buildGroupedValues(7, "Be courageous", faith, 1, null));
        db.addPublicTalk(db.buildGroupedValues(12, "A happy home", family, 0, "Marriage"));
        db.closeHelper();
    }

    /**
     * Collects a spinner's entries as strings in display order.
     */
    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            entries.add(spinner.getItemAtPosition(i).toString());
        return entries;
    }

    @Test
    public void talksListByNumberTitleSubjectAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_public_talks);
        PublicTalkListActivity talks = next(main, PublicTalkListActivity.class);
        assertRows(talks, "3 Why pray? Faith", "7 Be courageous Faith (Disabled)", "12 A happy home Family Marriage");
        Menu menu = menu(talks);
        // Menu item 6 reverses the list to descending numbers, and item 7 groups the talks under
        // subject header rows.
        talks.onOptionsItemSelected(menu.findItem(6));
        assertRows(talks, "12 A happy home Family Marriage", "7 Be courageous Faith (Disabled)", "3 Why pray? Faith");
        talks.onOptionsItemSelected(menu.findItem(7));
        assertRows(talks, "Faith", "3 Why pray? Faith", "7 Be courageous Faith (Disabled)", "Family", "12 A happy home Family Marriage");
        // Choosing a subject's id keeps only its header and talks.
        select(groups(talks), family);
        assertRows(talks, "Family", "12 A happy home Family Marriage");
        select(groups(talks), -2);
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("pray", false);
        // The search view is the menu's last item, and "pray" leaves only talk 3 under its subject
        // header.
        assertRows(talks, "Faith", "3 Why pray? Faith");
    }

    @Test
    public void talkAddedFoundByNumberViewedEditedAndDisabled() throws Exception {
        PublicTalkListActivity talks = Robolectric.buildActivity(PublicTalkListActivity.class).setup().get();
        talks.findViewById(R.id.fab).performClick();
        PublicTalkDetailSave save = next(talks, PublicTalkDetailSave.class);
        setText(save, R.id.inputNumber, "20");
        setText(save, R.id.inputTitle, "Walk with God");
        select(save.findViewById(R.id.groupSpinner), faith);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(talks, save);
        // The new talk 20 joins the list in number order with its chosen subject.
        assertRows(talks, "3 Why pray? Faith", "7 Be courageous Faith (Disabled)", "12 A happy home Family Marriage", "20 Walk with God Faith");

        // A number in use offers the talk that has it.
        talks.findViewById(R.id.fab).performClick();
        save = next(talks, PublicTalkDetailSave.class);
        setText(save, R.id.inputNumber, "12");
        setText(save, R.id.inputTitle, "Another");
        // Number 12 is already used, so saving shows a dialog, and its positive button opens the
        // talk that has that number.
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PublicTalkDetailActivity existing = next(save, PublicTalkDetailActivity.class);
        assertEquals("No. 12 A happy home Theme Family Notes Marriage", texts(existing.findViewById(android.R.id.content)));

        // Row 0 is talk 3, the lowest number.
        clickRow(talks, 0);
        PublicTalkDetailActivity detail = next(talks, PublicTalkDetailActivity.class);
        assertEquals("No. 3 Why pray? Theme Faith", texts(detail.findViewById(android.R.id.content)));
        shadowOf(detail).clickMenuItem(1);
        save = next(detail, PublicTalkDetailSave.class);
        setText(save, R.id.inputTitle, "Why pray to God?");
        ((CheckBox) save.findViewById(R.id.check_disabled)).setChecked(true);
        Spinner subjects = save.findViewById(R.id.groupSpinner);
        // Waits until the subject spinner shows the talk's saved subject; saving earlier could
        // store whatever entry the spinner held before it loaded.
        waitFor(() -> subjects.getSelectedItemId() == faith);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(detail, save);
        // The detail view shows the new title and the disabled mark once the editor's result
        // returns.
        assertEquals("No. 3 Why pray to God? (Disabled) Theme Faith", texts(detail.findViewById(android.R.id.content)));
        returnTo(talks, detail);
        assertRows(talks, "3 Why pray to God? Faith (Disabled)", "7 Be courageous Faith (Disabled)", "12 A happy home Family Marriage", "20 Walk with God Faith");
    }

    @Test
    public void subjectAddedAndRenamedThroughItsList() throws Exception {
        PublicTalkListActivity talks = Robolectric.buildActivity(PublicTalkListActivity.class).setup().get();
        // Selecting entry id -3 opens a dialog listing the two subjects.
        select(groups(talks), -3);
        AlertDialog subjects = dialog();
        assertEquals(2, subjects.getListView().getCount());
        // The neutral button opens a name dialog for a new subject.
        subjects.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog subject = dialog();
        ((TextView) subject.findViewById(R.id.name)).setText("Hope");
        subject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        select(groups(talks), -3);
        // Clicking the first subject opens it for renaming with its current name filled in.
        dialog().getListView().performItemClick(null, 0, 0);
        subject = dialog();
        assertEquals("Faith", ((TextView) subject.findViewById(R.id.name)).getText().toString());
        ((TextView) subject.findViewById(R.id.name)).setText("Faith and trust");
        subject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The spinner shows the renamed and added subjects after two entries at the top and one at
        // the end.
        assertEquals(Arrays.asList("All", "No group", "Faith and trust", "Family", "Hope", "Manage groups…"), entries(groups(talks)));
    }
}
