/*
 * Edits one availability period of a person and hands the result back to the caller. onCreate
 * reads the extras and calls loadHours to fill loadedHours with the stored weekday hours. It then
 * builds seven weekday rows from those hours, or from the saved instance state after recreation.
 * save checks the dates and hours, inserts or updates the period row, writes its hours, and
 * finishes with RESULT_OK and "_id". The back key and the cancel item call hasChanges, which
 * compares the inputs with the extras and with loadedHours before asking whether to leave.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit screen of one availability period of a person: start, end, available or not, the weekdays
 * with their hours, and notes. The extras are the period's row, or "idPublisher" and
 * "PublisherName" for a new period.
 */
public class PublisherScheduleDetailSave extends AppCompatActivity {

    /**
     * One weekday of a period, as ScheduleDatabase.saveScheduleHours stores it. Empty hours stand
     * for the whole day.
     */
    public static class HourItem {
        /**
         * Uses the WEEKDAYS numbering, 0 for Sunday to 6 for Saturday; readHours sets an hour to
         * null when its input is empty.
         */
        public int dayOfWeek;
        public String hourStart;
        public String hourEnd;

        public HourItem(int dayOfWeek, String hourStart, String hourEnd) {
            this.dayOfWeek = dayOfWeek;
            this.hourStart = hourStart;
            this.hourEnd = hourEnd;
        }
    }

    /** Rows from Monday to Sunday, as DayOfWeek values (0 is Sunday). */
    private static final int[] WEEKDAYS = { 1, 2, 3, 4, 5, 6, 0 };

    private Bundle extras;
    /**
     * -1 marks a period not yet stored: save then inserts and keeps the new id here, and the
     * delete item stays hidden.
     */
    private long scheduleId = -1L;
    private EditTextDate iniInput;
    private EditTextDate endInput;
    private RadioButton availableRadio;
    private RadioButton unavailableRadio;
    private EditText notesInput;
    private ViewGroup daysContainer;
    /** The hours as loaded, to tell whether they must be written again. */
    private final List<HourItem> loadedHours = new ArrayList<>();

    /**
     * Appends to loadedHours rather than replacing it, so it runs once per onCreate; a new period
     * leaves the list empty, and an exception is reported and leaves whatever rows were read so
     * far.
     */
    private void loadHours() {
        if (scheduleId == -1L)
            return;
        ScheduleDatabase db = new ScheduleDatabase(this, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.getScheduleHours(scheduleId);
            // Columns are read by position as weekday, start hour and end hour.
            while (cursor != null && cursor.moveToNext())
                loadedHours.add(new HourItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
        } catch (Exception e) {
            ErrorReporter.report(e, this);
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeHelper();
        }
    }

    /**
     * One row per weekday. The rows share their view ids, so their state is kept by
     * onSaveInstanceState under "Day", "HourStart" and "HourEnd" with the weekday appended.
     */
    private void buildDayRows(List<HourItem> hours) {
        LayoutInflater inflater = getLayoutInflater();
        for (int day : WEEKDAYS) {
            // The rows are added in WEEKDAYS order, so child i of daysContainer is weekday
            // WEEKDAYS[i]; readHours and onSaveInstanceState both rely on this position mapping.
            View row = inflater.inflate(R.layout.publisher_schedule_hour_row, daysContainer, false);
            // Keeps these rows out of the activity's automatic view-state saving;
            // onSaveInstanceState stores them instead.
            row.setSaveFromParentEnabled(false);
            CheckBox dayCheck = (CheckBox) row.findViewById(R.id.schedule_day);
            dayCheck.setText(DateUtils.getWeekdayName(this, day));
            // A weekday listed more than once ends up with the hours of its last item; for
            // example, an item with dayOfWeek 1 checks the Monday row.
            for (HourItem hour : hours)
                if (hour.dayOfWeek == day) {
                    dayCheck.setChecked(true);
                    ((EditText) row.findViewById(R.id.schedule_hour_start)).setText(hour.hourStart);
                    ((EditText) row.findViewById(R.id.schedule_hour_end)).setText(hour.hourEnd);
                }
            daysContainer.addView(row);
        }
    }

    /**
     * The checked weekdays; null when an hour is not valid.
     */
    private List<HourItem> readHours() {
        List<HourItem> hours = new ArrayList<>();
        for (int i = 0; i < WEEKDAYS.length; i++) {
            View row = daysContainer.getChildAt(i);
            EditTextHour start = (EditTextHour) row.findViewById(R.id.schedule_hour_start);
            EditTextHour end = (EditTextHour) row.findViewById(R.id.schedule_hour_end);
            // Unchecked rows are validated too, so one invalid hour in any row makes the whole
            // read fail.
            if (!start.validate(true, false) || !end.validate(true, false))
                return null;
            if (((CheckBox) row.findViewById(R.id.schedule_day)).isChecked())
                hours.add(new HourItem(WEEKDAYS[i], emptyToNull(start), emptyToNull(end)));
        }
        return hours;
    }

    /**
     * An empty input becomes null, which stands for the whole day.
     */
    private static String emptyToNull(EditText input) {
        return StringUtils.isEmptyView(input) ? null : input.getText().toString();
    }

    /**
     * The order of the items does not matter: [Mon 09:00-12:00, Wed whole day] equals [Wed whole
     * day, Mon 09:00-12:00]. The method needs equal sizes, and each item of a must have an equal
     * item somewhere in b.
     */
    private static boolean isSameHours(List<HourItem> a, List<HourItem> b) {
        if (a.size() != b.size())
            return false;
        for (HourItem hour : a) {
            boolean found = false;
            for (HourItem other : b)
                found |= hour.dayOfWeek == other.dayOfWeek && StringUtils.areEqual(hour.hourStart, other.hourStart)
                        && StringUtils.areEqual(hour.hourEnd, other.hourEnd);
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Compared with the "availability" extra, where 1 selects the available radio in onCreate.
     */
    private int getAvailability() {
        return CommonHelper.toInt(availableRadio.isChecked());
    }

    /**
     * An invalid hour counts as a change, so leaving still asks for confirmation; readHours runs
     * before the date checks, even when those would already decide the result.
     */
    private boolean hasChanges() {
        List<HourItem> hours = readHours();
        return CommonHelper.isDateChangedIn(iniInput, "Ini", extras)
                || CommonHelper.isDateChangedIn(endInput, "End", extras)
                || getAvailability() != extras.getInt("availability", 1)
                || CommonHelper.isTextChanged(notesInput, "Notes", extras)
                || hours == null || !isSameHours(hours, loadedHours);
    }

    /**
     * The returned value is also what onKeyDown reports as handled.
     */
    private boolean confirmExit() {
        return CommonHelper.confirmExit(this, hasChanges(), R.string.confirm_exit_message, R.string.discard, R.string.cancel, false);
    }

    /**
     * The start is required; the end, when given, may not come before it.
     */
    private void save() {
        boolean valid = iniInput.validate(true, true);
        // The end date is validated first and the start result is added afterwards, so both fields
        // show their errors in a single pass.
        valid = endInput.validate(valid, false) && valid;
        // Order is checked only when an end is given; for example, a start of 10 March with an end
        // of 5 March puts the error on the end field.
        if (valid && !endInput.isEmptyDate() && iniInput.getDate().isAfter(endInput.getDate())) {
            endInput.setError(getString(R.string.MUST_CONTAIN_VALID_VALUE));
            valid = false;
        }
        // The hours are read even when the dates failed, so their errors show up as well.
        List<HourItem> hours = readHours();
        if (!valid || hours == null)
            return;

        ContentValues values = new ContentValues();
        iniInput.getDate().putValues(values, "Ini");
        endInput.getDate().putValues(values, "End");
        values.put("availability", getAvailability());
        values.put("Notes", notesInput.getText().toString());
        boolean saved = false;
        ScheduleDatabase db = new ScheduleDatabase(this, false);
        try {
            db.open();
            // idPublisher is written only when inserting; a failed insert leaves scheduleId at -1,
            // which marks saved as false.
            if (scheduleId == -1L) {
                values.put("idPublisher", extras.getLong("idPublisher"));
                scheduleId = db.addPublisherSchedule(values);
                saved = scheduleId != -1L;
            } else
                saved = db.updatePublisherSchedule(scheduleId, values);
            // Hours are written only after the period row exists; the last argument says whether
            // they differ from the hours loaded.
            if (saved)
                db.saveScheduleHours(scheduleId, hours, !isSameHours(hours, loadedHours));
        } catch (Exception e) {
            // An exception turns the result into an error message, even if the insert had already
            // given scheduleId a new id.
            saved = false;
            ErrorReporter.report(e, this);
        } finally {
            db.closeHelper();
        }
        if (saved)
            finishWithOk();
        else
            ErrorReporter.showError(this);
    }

    private void finishWithOk() {
        Intent data = new Intent();
        // Callers receive the new or existing id of the period.
        data.putExtra("_id", scheduleId);
        setResult(RESULT_OK, data);
        finish();
    }

    private void confirmDelete() {
        CommonHelper.showConfirmDialog(this, getString(R.string.people_availability), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each delete opens its own database; if the delete returns false, the screen
                // stays open.
                ScheduleDatabase db = new ScheduleDatabase(PublisherScheduleDetailSave.this, false);
                try {
                    db.open();
                    if (db.deletePublisherSchedule(scheduleId))
                        finishWithOk();
                } catch (Exception e) {
                    ErrorReporter.report(e, PublisherScheduleDetailSave.this);
                } finally {
                    db.closeHelper();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.initActivity(this, R.string.people_availability);
        setContentView(R.layout.publisher_schedule_detail_save);

        // With no extras, an empty bundle makes every lookup fall back to its default: a new
        // period that is available.
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        scheduleId = extras.getLong("_id", -1L);
        iniInput = (EditTextDate) findViewById(R.id.schedule_ini);
        endInput = (EditTextDate) findViewById(R.id.schedule_end);
        availableRadio = (RadioButton) findViewById(R.id.schedule_available);
        unavailableRadio = (RadioButton) findViewById(R.id.schedule_unavailable);
        notesInput = (EditText) findViewById(R.id.schedule_notes);
        daysContainer = (ViewGroup) findViewById(R.id.schedule_days);
        // Runs in both branches, so loadedHours always holds the stored hours that hasChanges and
        // save compare against.
        loadHours();

        if (savedInstanceState == null) {
            iniInput.setDate(new DateUtils.CivilDate(extras, "Ini"));
            endInput.setDate(new DateUtils.CivilDate(extras, "End"));
            // A new period is one of availability.
            (extras.getInt("availability", 1) == 1 ? availableRadio : unavailableRadio).setChecked(true);
            notesInput.setText(extras.getString("Notes"));
            buildDayRows(loadedHours);
        } else {
            // Only the dates and the day rows are restored here; the radios and the notes are left
            // to their own saved view state.
            iniInput.restoreStateWithPrefix(savedInstanceState, "Ini");
            endInput.restoreStateWithPrefix(savedInstanceState, "End");
            List<HourItem> hours = new ArrayList<>();
            // For example, "Day1" true with "HourStart1" set to "09:00" rebuilds the Monday row
            // checked, with 09:00 as its start.
            for (int day : WEEKDAYS)
                if (savedInstanceState.getBoolean("Day" + day))
                    hours.add(new HourItem(day, savedInstanceState.getString("HourStart" + day),
                            savedInstanceState.getString("HourEnd" + day)));
            buildDayRows(hours);
        }
        // FullName, when present, takes precedence over PublisherName.
        getSupportActionBar().setSubtitle(extras.containsKey("FullName") ? extras.getString("FullName")
                : extras.getString("PublisherName"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        iniInput.saveStateWithPrefix(outState, "Ini");
        endInput.saveStateWithPrefix(outState, "End");
        for (int i = 0; i < WEEKDAYS.length; i++) {
            View row = daysContainer.getChildAt(i);
            outState.putBoolean("Day" + WEEKDAYS[i], ((CheckBox) row.findViewById(R.id.schedule_day)).isChecked());
            // Empty inputs are stored as empty strings, which restore as empty text.
            outState.putString("HourStart" + WEEKDAYS[i], ((EditText) row.findViewById(R.id.schedule_hour_start)).getText().toString());
            outState.putString("HourEnd" + WEEKDAYS[i], ((EditText) row.findViewById(R.id.schedule_hour_end)).getText().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_record, menu);
        // Deleting is offered only for a stored period.
        menu.findItem(R.id.delete_record).setVisible(scheduleId != -1L);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case R.id.save_record:
                save();
                return true;
            case R.id.delete_record:
                confirmDelete();
                return true;
            case R.id.cancel_record:
                // Cancel goes through the same confirmation as the back key.
                confirmExit();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return confirmExit();
        return super.onKeyDown(keyCode, event);
    }
}
