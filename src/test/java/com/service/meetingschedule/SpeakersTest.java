/*
 * Tests the speaker screens on a database seeded before each test: Adam and Sam of the own
 * congregation, and Victor of North, shown with four stars and talk 12. Each test walks the
 * screens as a user would, through the Screens helpers. It picks a group in the action-bar
 * spinner, clicks rows, menu items and the floating button, fills fields and hands results back
 * with returnTo, then asserts list rows as rendered text. The checks cover lists by congregation,
 * symposium and talk, adding and editing speakers, congregations created, given speakers and
 * deleted, and invitations with their reminder.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speakers: listed by congregation, by talk and for a symposium; added, viewed, edited; the congregations; invitations. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * The application is the context for seeding and for the ActionUtils loaders the tests call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The ids seed stores: North's congregation and Adam, used later to pick a group and to build
     * the symposium list.
     */
    private long north, adam;

    /** Two speakers of the congregation (one of them for symposiums) and one of North, with talks 3 and 12. */
    @Before
    public void seed() {
        // The schema is created once here; closeHelper below releases the connection before the
        // screens open their own.
        ScheduleDatabase db = new ScheduleDatabase(context, false).initialize();
        // insertCongregation takes its fields from a freshly inflated congregation dialog layout
        // and returns the new id.
        north = ActionUtils.insertCongregation("North", CommonHelper.inflateLayout(context, R.layout.congregation_dialog), db);
        // Adam's talks "3,12" are the text his rows show after his name.
        adam = db.insertMaleStudent(db.buildPublisherValues("Adam", "Local", null, null, 1, 0, 0, 0, 0, "3,12", null, 0, 1, 0, 0, 0, null, null, null));
        db.insertMaleStudent(db.buildPublisherValues("Sam", "Panel", null, null, 1, 1, 0, 0, 0, null, null, 0, 1, 0, 0, 0, null, null, null));
        // Victor is the only speaker given north, and his 4 is what the rows show as four stars.
        db.insertMaleStudent(db.buildPublisherValues("Victor", "Guest", null, null, 1, 0, 0, 0, 4, "12", null, north, 1, 0, 0, 0, null, null, null));
        db.closeHelper();
    }

    @Test
    public void speakersListByCongregationSymposiumAndTalk() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's speakers menu item starts the speaker list.
        shadowOf(main).clickMenuItem(R.id.menu_main_speakers);
        SpeakerListActivity speakers = next(main, SpeakerListActivity.class);
        assertRows(speakers, "Adam Local 3,12 Local congregation • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
        // Group 0 lists only Adam and Sam and drops the congregation from their rows. Group -5
        // lists only Victor, and -2 brings back the full list.
        select(groups(speakers), 0);
        assertRows(speakers, "Adam Local 3,12 Servants", "Sam Panel Servants");
        select(groups(speakers), -5);
        assertRows(speakers, "Victor Guest ★★★★ 12 North • Servants");
        select(groups(speakers), -2);
        Menu menu = menu(speakers);
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("vic", false);
        // The query "vic" matches "Victor Guest", so a lower-case query finds a capitalised name.
        assertRows(speakers, "Victor Guest ★★★★ 12 North • Servants");
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("", false);

        // The partner of a symposium is any other speaker.
        SpeakerListActivity symposium = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()
                .putExtra("SelectOption", SpeakerListActivity.SpeakerType.symposium.ordinal()).putExtra("idStudent", adam)).setup().get();
        // For Adam's symposium the list leaves Adam out and shows neither talks nor congregations.
        assertRows(symposium, "Sam Panel Servants", "Victor Guest ★★★★ Servants");

        // Menu item 5 regroups the list under congregation headers: "Local congregation" above
        // Adam and Sam, "North" above Victor.
        speakers.onOptionsItemSelected(menu.findItem(5));
        assertRows(speakers, "Local congregation", "Adam Local 3,12 Local congregation Servants", "Sam Panel Local congregation Servants",
                "North", "Victor Guest ★★★★ 12 North Servants");

        // loadGroupBundle(12) gives talk 12. Its detail's menu item 4 lists the speakers with talk
        // 12, Adam and Victor, but not Sam.
        Bundle talk = ActionUtils.loadGroupBundle(12, context);
        PublicTalkDetailActivity detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, new Intent().putExtras(talk)).setup().get();
        shadowOf(detail).clickMenuItem(4);
        assertRows(next(detail, SpeakerListActivity.class), "Adam Local 3,12 Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
    }

    @Test
    public void visitingSpeakerAddedWithCongregationAndTalkViewedEdited() throws Exception {
        // Built with no extras, the list shows every speaker, as the main menu opens it.
        SpeakerListActivity speakers = Robolectric.buildActivity(SpeakerListActivity.class).setup().get();
        // With North selected, a new speaker's form starts with North as its congregation.
        select(groups(speakers), north);
        speakers.findViewById(R.id.fab).performClick();
        SpeakerDetailSave save = next(speakers, SpeakerDetailSave.class);
        assertEquals(north, ((Spinner) save.findViewById(R.id.speaker_congregation)).getSelectedItemId());
        setText(save, R.id.speaker_first_name, "Paul");
        setText(save, R.id.speaker_last_name, "Visitor");
        setText(save, R.id.speaker_talks, "12");
        ((CheckBox) save.findViewById(R.id.speaker_elder)).setChecked(true);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(speakers, save);
        // Back in the North group, Paul and Victor are listed, each with talk 12.
        assertRows(speakers, "Paul Visitor 12 Servants", "Victor Guest ★★★★ 12 Servants");

        clickRow(speakers, 0);
        // The first row is Paul, whose card opens next.
        SpeakerDetailActivity card = next(speakers, SpeakerDetailActivity.class);
        assertRows(card, "12");
        assertEquals("Paul Visitor", card.getSupportActionBar().getTitle());
        // The card joins the congregation, the Elder label and the talks section into one text.
        assertEquals("North Elder Talks 12", texts(card.findViewById(android.R.id.content)));
        // Menu item 2 opens the edit form for this speaker.
        shadowOf(card).clickMenuItem(2);
        save = next(card, SpeakerDetailSave.class);
        setText(save, R.id.speaker_notes, "Needs a ride");
        ((Spinner) save.findViewById(R.id.speaker_rating)).setSelection(5);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(card, save);
        // Rating position 5 comes back as five stars in the card's subtitle.
        assertEquals("★★★★★", card.getSupportActionBar().getSubtitle());
        assertRows(card, "12");
        // The notes appear between the Elder label and the talks.
        assertEquals("North Elder Needs a ride Talks 12", texts(card.findViewById(android.R.id.content)));
    }

    @Test
    public void symposiumSpeakerAddedFromTheSymposiumList() throws Exception {
        SpeakerListActivity symposium = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()
                .putExtra("SelectOption", SpeakerListActivity.SpeakerType.symposium.ordinal())).setup().get();
        // The floating button of the symposium list opens a form with Symposium already checked.
        symposium.findViewById(R.id.fab).performClick();
        SpeakerDetailSave save = next(symposium, SpeakerDetailSave.class);
        assertTrue(((CheckBox) save.findViewById(R.id.speaker_symposium)).isChecked());
        setText(save, R.id.speaker_first_name, "Tom");
        setText(save, R.id.speaker_last_name, "Own");
        ((CheckBox) save.findViewById(R.id.speaker_elder)).setChecked(true);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        // The new speaker's id comes back as the "_id" extra of the result intent.
        Bundle tom = ActionUtils.loadSpeakerBundle(shadowOf(save).getResultIntent().getLongExtra("_id", 0), context);
        assertEquals(1, tom.getInt("Symposium"));
        // No congregation is chosen in this form, and idCongregation reads back as 0.
        assertEquals(0, tom.getLong("idCongregation"));
        returnTo(symposium, save);
        // Without an idStudent extra, the symposium list excludes nobody and now includes Tom.
        assertRows(symposium, "Adam Local Servants", "Sam Panel Servants", "Tom Own Servants", "Victor Guest ★★★★ Servants");
    }

    @Test
    public void congregationAddedGivenSpeakersAndDeletedThroughItsList() throws Exception {
        SpeakerListActivity speakers = Robolectric.buildActivity(SpeakerListActivity.class).setup().get();
        // Group -3 opens a dialog whose neutral button opens an empty congregation dialog, which
        // is given the name South and "Carl" in one more field.
        select(groups(speakers), -3);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog congregation = dialog();
        ((TextView) congregation.findViewById(R.id.name)).setText("South");
        ((TextView) congregation.findViewById(R.id.id_7f090221)).setText("Carl");
        congregation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // South's speakers are picked in the speaker list.
        select(groups(speakers), -3);
        // Position 1 opens South, whose dialog still shows "Carl".
        dialog().getListView().performItemClick(null, 1, 0);
        congregation = dialog();
        assertEquals("Carl", ((TextView) congregation.findViewById(R.id.id_7f090221)).getText().toString());
        // The search button opens a speaker picker. Clicking Adam's row and then the floating
        // button hands him back to South.
        congregation.findViewById(R.id.searchButton).performClick();
        SpeakerListActivity picker = next(speakers, SpeakerListActivity.class);
        assertRows(picker, "Adam Local 3,12 Local congregation • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
        clickRow(picker, 0);
        picker.findViewById(R.id.fab).performClick();
        returnTo(speakers, picker);
        select(groups(speakers), -2);
        assertRows(speakers, "Adam Local 3,12 South • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");

        select(groups(speakers), -3);
        // Position 0 opens North; neutral then positive deletes it, and Victor falls back to the
        // local congregation.
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRows(speakers, "Adam Local 3,12 South • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 Local congregation • Servants");
    }

    /** The speaker's screen opens a new invitation: hour 10:00, the talk numbers and the weeks checked (0 is this week). */
    private static InvitationDetailSave invite(SpeakerDetailActivity card, String talks, int... weeks) {
        // Menu item 3 of the speaker's card opens a new invitation form.
        shadowOf(card).clickMenuItem(3);
        InvitationDetailSave invitation = next(card, InvitationDetailSave.class);
        setText(invitation, R.id.invitation_hour, "10:00");
        setText(invitation, R.id.invitation_talks, talks);
        for (int week : weeks)
            ((ListView) invitation.findViewById(R.id.invitation_weeks)).setItemChecked(week, true);
        return invitation;
    }

    @Test
    public void invitationsShowOnTheSpeakerListWeekAndReminderUntilDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_speakers);
        SpeakerListActivity speakers = next(main, SpeakerListActivity.class);
        assertRows(speakers, "Adam Local 3,12 Local congregation • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
        clickRow(speakers, 0);
        SpeakerDetailActivity card = next(speakers, SpeakerDetailActivity.class);
        // Two weeks are checked, this one and the next, and the date is then cleared.
        InvitationDetailSave invitation = invite(card, "3, 12", 0, 1);
        ((EditTextDate) invitation.findViewById(R.id.invitation_date)).setDate("");
        shadowOf(invitation).clickMenuItem(R.id.save_record);
        // Saving without a date keeps the form open and sets the MUST_NOT_BE_EMPTY error on the
        // date input.
        assertFalse(invitation.isFinishing());
        assertEquals(context.getString(R.string.MUST_NOT_BE_EMPTY), ((TextView) invitation.findViewById(R.id.input_date)).getError().toString());
        ((EditTextDate) invitation.findViewById(R.id.invitation_date)).resetToToday();
        shadowOf(invitation).clickMenuItem(R.id.save_record);
        returnTo(card, invitation);
        // A second invitation covers only this week.
        invitation = invite(card, "12", 0);
        shadowOf(invitation).clickMenuItem(R.id.save_record);
        returnTo(card, invitation);

        // Each invitation renders its date and hour line, then one line per checked week. texts
        // joins the header and the two invitations with spaces, and the second invitation ends
        // without a trailing newline.
        String day = DateUtils.today().formatDate(context) + " • 10:00\n", week0 = DateUtils.today().formatWeek(context) + "\n";
        DateUtils.CivilDate next = DateUtils.today();
        next.addDays(7);
        ViewGroup invitations = card.findViewById(R.id.speaker_invitations);
        assertEquals("Invitations " + day + week0 + next.formatWeek(context) + " " + day + week0.trim(), texts(invitations));
        // Child 0 is the "Invitations" header, so child 1 is the first invitation.
        invitations.getChildAt(1).performClick();
        InvitationDetailSave opened = next(card, InvitationDetailSave.class);
        assertEquals("3, 12", ((TextView) opened.findViewById(R.id.invitation_talks)).getText().toString());
        // Both checked weeks, 0 and 1, come back with the invitation.
        assertEquals("{0=true, 1=true}", ((ListView) opened.findViewById(R.id.invitation_weeks)).getCheckedItemPositions().toString());

        returnTo(speakers, card);
        speakers.onOptionsItemSelected(menu(speakers).findItem(R.id.speakers_invitations));
        // The invitations menu item leaves only Adam, with his count of invitations.
        assertRows(speakers, "Adam Local 3,12 2 invitations Local congregation • Servants");
        shadowOf(main).clickMenuItem(R.id.menu_main_weekend);
        // The weekend list shows the same count on today's week.
        assertEquals("2 invitations", MainActivityTest.names(main.findViewById(android.R.id.list), DateUtils.today()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Running AlarmReceiver directly posts a reminder that names Adam.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Adam Local", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The second invitation is deleted.
        invitations.getChildAt(2).performClick();
        // Child 2 is the second invitation; deleting it needs the confirmation dialog's positive
        // button.
        opened = next(card, InvitationDetailSave.class);
        shadowOf(opened).clickMenuItem(R.id.delete_record);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        returnTo(card, opened);
        // Only the first invitation is left, with its two weeks.
        assertEquals("Invitations " + day + week0 + next.formatWeek(context), texts(invitations));
        returnTo(speakers, card);
        // With one invitation left, the count is written in the singular.
        assertRows(speakers, "Adam Local 3,12 1 invitation Local congregation • Servants");
        shadowOf(main).clickMenuItem(R.id.menu_main_weekend);
        assertEquals("1 invitation", MainActivityTest.names(main.findViewById(android.R.id.list), DateUtils.today()));
    }
}
