package com.service.meetingschedule;

import static com.service.meetingschedule.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.service.common.CommonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speakers: listed by congregation, by talk and for a symposium; added, viewed, edited; the congregations. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private long north, adam;

    /** Two speakers of the congregation (one of them for symposiums) and one of North, with talks 3 and 12. */
    @Before
    public void seed() {
        ScheduleDatabase db = new ScheduleDatabase(context, false).initialize();
        north = ActionUtils.insertCongregation("North", CommonHelper.inflateLayout(context, R.layout.congregation_dialog), db);
        adam = db.insertMaleStudent(db.buildPublisherValues("Adam", "Local", null, null, 1, 0, 0, 0, 0, "3,12", null, 0, 1, 0, 0, 0, null, null, null));
        db.insertMaleStudent(db.buildPublisherValues("Sam", "Panel", null, null, 1, 1, 0, 0, 0, null, null, 0, 1, 0, 0, 0, null, null, null));
        db.insertMaleStudent(db.buildPublisherValues("Victor", "Guest", null, null, 1, 0, 0, 0, 4, "12", null, north, 1, 0, 0, 0, null, null, null));
        db.closeHelper();
    }

    @Test
    public void speakersListByCongregationSymposiumAndTalk() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_speakers);
        SpeakerListActivity speakers = next(main, SpeakerListActivity.class);
        assertRows(speakers, "Adam Local 3,12 Local congregation • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
        select(groups(speakers), 0);
        assertRows(speakers, "Adam Local 3,12 Servants", "Sam Panel Servants");
        select(groups(speakers), -5);
        assertRows(speakers, "Victor Guest ★★★★ 12 North • Servants");
        select(groups(speakers), -2);
        Menu menu = menu(speakers);
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("vic", false);
        assertRows(speakers, "Victor Guest ★★★★ 12 North • Servants");
        ((SearchView) menu.getItem(menu.size() - 1).getActionView()).setQuery("", false);

        // The partner of a symposium is any other speaker.
        SpeakerListActivity symposium = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()
                .putExtra("SelectOption", SpeakerListActivity.SpeakerType.symposium.ordinal()).putExtra("idStudent", adam)).setup().get();
        assertRows(symposium, "Sam Panel Servants", "Victor Guest ★★★★ Servants");

        speakers.onOptionsItemSelected(menu.findItem(5));
        assertRows(speakers, "Local congregation", "Adam Local 3,12 Local congregation Servants", "Sam Panel Local congregation Servants",
                "North", "Victor Guest ★★★★ 12 North Servants");

        Bundle talk = ActionUtils.loadGroupBundle(12, context);
        PublicTalkDetailActivity detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, new Intent().putExtras(talk)).setup().get();
        shadowOf(detail).clickMenuItem(4);
        assertRows(next(detail, SpeakerListActivity.class), "Adam Local 3,12 Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
    }

    @Test
    public void visitingSpeakerAddedWithCongregationAndTalkViewedEdited() throws Exception {
        SpeakerListActivity speakers = Robolectric.buildActivity(SpeakerListActivity.class).setup().get();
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
        assertRows(speakers, "Paul Visitor 12 Servants", "Victor Guest ★★★★ 12 Servants");

        clickRow(speakers, 0);
        SpeakerDetailActivity card = next(speakers, SpeakerDetailActivity.class);
        assertRows(card, "12");
        assertEquals("Paul Visitor", card.getSupportActionBar().getTitle());
        assertEquals("North Elder Talks 12", texts(card.findViewById(android.R.id.content)));
        shadowOf(card).clickMenuItem(2);
        save = next(card, SpeakerDetailSave.class);
        setText(save, R.id.speaker_notes, "Needs a ride");
        ((Spinner) save.findViewById(R.id.speaker_rating)).setSelection(5);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        returnTo(card, save);
        assertEquals("★★★★★", card.getSupportActionBar().getSubtitle());
        assertRows(card, "12");
        assertEquals("North Elder Needs a ride Talks 12", texts(card.findViewById(android.R.id.content)));
    }

    @Test
    public void symposiumSpeakerAddedFromTheSymposiumList() throws Exception {
        SpeakerListActivity symposium = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()
                .putExtra("SelectOption", SpeakerListActivity.SpeakerType.symposium.ordinal())).setup().get();
        symposium.findViewById(R.id.fab).performClick();
        SpeakerDetailSave save = next(symposium, SpeakerDetailSave.class);
        assertTrue(((CheckBox) save.findViewById(R.id.speaker_symposium)).isChecked());
        setText(save, R.id.speaker_first_name, "Tom");
        setText(save, R.id.speaker_last_name, "Own");
        ((CheckBox) save.findViewById(R.id.speaker_elder)).setChecked(true);
        shadowOf(save).clickMenuItem(R.id.action_save_close);
        Bundle tom = ActionUtils.loadSpeakerBundle(shadowOf(save).getResultIntent().getLongExtra("_id", 0), context);
        assertEquals(1, tom.getInt("Symposium"));
        assertEquals(0, tom.getLong("idCongregation"));
        returnTo(symposium, save);
        assertRows(symposium, "Adam Local Servants", "Sam Panel Servants", "Tom Own Servants", "Victor Guest ★★★★ Servants");
    }

    @Test
    public void congregationAddedGivenSpeakersAndDeletedThroughItsList() throws Exception {
        SpeakerListActivity speakers = Robolectric.buildActivity(SpeakerListActivity.class).setup().get();
        select(groups(speakers), -3);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog congregation = dialog();
        ((TextView) congregation.findViewById(R.id.name)).setText("South");
        ((TextView) congregation.findViewById(R.id.id_7f090221)).setText("Carl");
        congregation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // South's speakers are picked in the speaker list.
        select(groups(speakers), -3);
        dialog().getListView().performItemClick(null, 1, 0);
        congregation = dialog();
        assertEquals("Carl", ((TextView) congregation.findViewById(R.id.id_7f090221)).getText().toString());
        congregation.findViewById(R.id.searchButton).performClick();
        SpeakerListActivity picker = next(speakers, SpeakerListActivity.class);
        assertRows(picker, "Adam Local 3,12 Local congregation • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");
        clickRow(picker, 0);
        picker.findViewById(R.id.fab).performClick();
        returnTo(speakers, picker);
        select(groups(speakers), -2);
        assertRows(speakers, "Adam Local 3,12 South • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 North • Servants");

        select(groups(speakers), -3);
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRows(speakers, "Adam Local 3,12 South • Servants", "Sam Panel Local congregation • Servants", "Victor Guest ★★★★ 12 Local congregation • Servants");
    }
}
