package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of one week's midweek programme: the meeting day, the halls, the living parts with their
 * minutes and titles, the songs and the student parts (MeetingPartFragment). MeetingDetailFragment
 * browses the same week of other months. Extras Year/Month/Day choose the week, else today's.
 */
public class ScheduleActivity extends AppCompatActivity {
    /** The week columns of a table, bound by weekArgs. */
    static final String WEEK_CLAUSE = "YearWeek=? AND MonthWeek=? AND DayWeek=?";
    private static final String PREFS = "ScheduleActivity";
    private static final String PREF_MEETING_INDEX = "MeetingIndex";
    private static final int[] LIVING_TIME_IDS = {R.id.schedule_living1_time, R.id.schedule_living2_time, R.id.schedule_living3_time};
    private static final int[] LIVING_TITLE_IDS = {R.id.schedule_title_living1, R.id.schedule_title_living2, R.id.schedule_title_living3};
    private static final int[] SONG_IDS = {R.id.schedule_song_first, R.id.schedule_song_middle, R.id.schedule_song_last};
    private static final String[] SONG_COLUMNS = {"SongS", "SongM", "SongE"};

    private DateUtils.CivilDate meetingDate;
    private ScheduleDatabase database;
    private MeetingDetailFragment detailFragment;
    private MeetingPartFragment partFragment;
    private TextView weekText;
    private Spinner hallsSpinner;
    private Spinner livingsSpinner;
    private EditText[] livingTimes = new EditText[3];
    private EditText[] livingTitles = new EditText[3];
    private EditText[] songs = new EditText[3];
    private EditText bibleReadingTitle;
    private EditText treasuresTitle;

    /**
     * The Monday-based index (0 Monday ... 6 Sunday) of the meeting day of the week holding date:
     * the day of the week's stored programme, else the configured meeting day.
     */
    public static int findMeetingIndex(Activity activity, DateUtils.CivilDate date) {
        ScheduleDatabase db = new ScheduleDatabase(activity, true);
        Cursor cursor = null;
        try {
            db.open();
            cursor = db.rawQuery("SELECT Year, Month, Day FROM midweek_assignments WHERE " + WEEK_CLAUSE, weekArgs(date));
            int weekday = cursor.moveToFirst() ? new DateUtils.CivilDate(cursor).getWeekday() : db.getMeetingSlot(date, false).slot.getWeekday();
            return (weekday + 6) % 7;
        } finally {
            if (cursor != null)
                cursor.close();
            db.closeHelper();
        }
    }

    /**
     * The meeting index last made the default here (see saveMeetingDay), or defaultIndex.
     */
    public static int getSavedMeetingIndex(Context context, int defaultIndex) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_MEETING_INDEX, defaultIndex);
    }

    /**
     * The weekday (0 Sunday ... 6 Saturday) of the midweek meeting in force on date, from the
     * meeting times; without one, the weekday of date itself.
     */
    public static int getMeetingDayIndex(Context context, DateUtils.CivilDate date) {
        ScheduleDatabase db = new ScheduleDatabase(context, true);
        try {
            db.open();
            return db.getMeetingSlot(date, false).slot.getWeekday();
        } finally {
            db.closeHelper();
        }
    }

    /**
     * Asks before a midweek meeting is saved on a weekend date; OK runs listener.
     */
    public static void confirmMidweekOnWeekend(Activity activity, DialogInterface.OnClickListener listener) {
        CommonHelper.showConfirmDialog(activity, activity.getString(R.string.meetings_midweek_on_weekend), listener);
    }

    public static void confirmWeekendOnWeekday(Activity activity, DialogInterface.OnClickListener listener) {
        CommonHelper.showConfirmDialog(activity, activity.getString(R.string.meetings_weekend_on_weekday), listener);
    }

    /**
     * Year, month and day of the Monday of date's week, for WEEK_CLAUSE.
     */
    static String[] weekArgs(DateUtils.CivilDate date) {
        DateUtils.CivilDate week = DateUtils.startOfWeek(date);
        return new String[]{String.valueOf(week.year), String.valueOf(week.month), String.valueOf(week.day)};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_schedule);
        setContentView(R.layout.activity_schedule);
        weekText = (TextView) findViewById(R.id.schedule_week);
        hallsSpinner = (Spinner) findViewById(R.id.schedule_halls);
        livingsSpinner = (Spinner) findViewById(R.id.schedule_livings);
        for (int i = 0; i < 3; i++) {
            livingTimes[i] = (EditText) findViewById(LIVING_TIME_IDS[i]);
            livingTimes[i].setHint(getString(R.string.meetings_living_minutes, i + 1));
            livingTitles[i] = (EditText) findViewById(LIVING_TITLE_IDS[i]);
            livingTitles[i].setHint(getString(R.string.meetings_living_title, i + 1));
            songs[i] = (EditText) findViewById(SONG_IDS[i]);
        }
        bibleReadingTitle = (EditText) findViewById(R.id.schedule_title_bible_reading);
        treasuresTitle = (EditText) findViewById(R.id.schedule_title_treasures);

        // After recreation the fragments, and the parts of the retained MeetingPartFragment, are
        // back already; the views keep their own state.
        if (savedInstanceState == null) {
            detailFragment = new MeetingDetailFragment();
            partFragment = new MeetingPartFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.schedule_month, detailFragment)
                    .add(R.id.schedule_parts, partFragment).commitNow();
            DateUtils.CivilDate date = new DateUtils.CivilDate(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            if (date.isEmpty())
                date = DateUtils.today();
            int index = findMeetingIndex(this, date);
            detailFragment.setMeeting(date.copy(), index);
            setMeetingDate(date);
            selectMeeting(index);
        } else {
            detailFragment = (MeetingDetailFragment) getSupportFragmentManager().findFragmentById(R.id.schedule_month);
            partFragment = (MeetingPartFragment) getSupportFragmentManager().findFragmentById(R.id.schedule_parts);
            meetingDate = new DateUtils.CivilDate(savedInstanceState, "Meeting");
            showMeetingDate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        meetingDate.putIntoBundle(outState, "Meeting");
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
        super.onDestroy();
    }

    private ScheduleDatabase ensureDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, false);
            database.open();
        }
        return database;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_record, menu);
        menu.findItem(R.id.delete_record).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_record) {
            if (saveWeek()) {
                setResult(RESULT_OK);
                ErrorReporter.showMessage(this, R.string.meetings_saved);
            } else {
                ErrorReporter.showNotSaved(this);
            }
            return true;
        } else if (item.getItemId() == R.id.cancel_record) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the week holding date with its stored programme; a week without one starts with one
     * hall, one living part and no parts. Unsaved changes of the week shown before are dropped.
     */
    public void setMeetingDate(DateUtils.CivilDate date) {
        meetingDate = date.copy();
        Cursor cursor = null;
        try {
            cursor = ensureDatabase().rawQuery("SELECT * FROM midweek_assignments WHERE " + WEEK_CLAUSE, weekArgs(meetingDate));
            boolean stored = cursor.moveToFirst();
            hallsSpinner.setSelection(stored ? Math.max(cursor.getInt(cursor.getColumnIndex("halls")), 1) - 1 : 0);
            livingsSpinner.setSelection(stored ? Math.max(cursor.getInt(cursor.getColumnIndex("livings")), 1) - 1 : 0);
            for (int i = 0; i < 3; i++) {
                livingTimes[i].setText(stored ? cursor.getString(cursor.getColumnIndex("living" + (i + 1) + "Time")) : "");
                livingTitles[i].setText(stored ? cursor.getString(cursor.getColumnIndex("titleLiving" + (i + 1))) : "");
                songs[i].setText(stored ? cursor.getString(cursor.getColumnIndex(SONG_COLUMNS[i])) : "");
            }
            bibleReadingTitle.setText(stored ? cursor.getString(cursor.getColumnIndex("titleBibleReading")) : "");
            treasuresTitle.setText(stored ? cursor.getString(cursor.getColumnIndex("titleTreasures")) : "");
            partFragment.setParts(loadParts(ensureDatabase(), meetingDate), meetingDate);
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        showMeetingDate();
    }

    /**
     * Moves the meeting to the day index (0 Monday ... 6 Sunday) of the same week.
     */
    public void selectMeeting(int index) {
        meetingDate = DateUtils.startOfWeek(meetingDate);
        meetingDate.addDays(index);
        partFragment.setParts(partFragment.getParts(), meetingDate);
        showMeetingDate();
    }

    private void showMeetingDate() {
        weekText.setText(StringUtils.join(meetingDate.getWeekdayLongName(this), meetingDate.formatDate(this)));
    }

    /**
     * The parts of the first hall; every hall has the same programme.
     */
    private static List<MeetingPartFragment.AssignmentEntry> loadParts(ScheduleDatabase db, DateUtils.CivilDate date) {
        List<MeetingPartFragment.AssignmentEntry> parts = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT Assignment, OtherTxt, Number, Time, Video, StudyPointTxt, StudyPoint FROM assignments WHERE "
                + WEEK_CLAUSE + " AND Hall=0 AND Assignment>=0 ORDER BY Number, Assignment", weekArgs(date));
        try {
            while (cursor.moveToNext()) {
                MeetingPartFragment.AssignmentEntry entry = new MeetingPartFragment.AssignmentEntry();
                entry.typeId = cursor.getInt(0);
                entry.customTitle = cursor.getString(1);
                entry.number = cursor.getInt(2);
                entry.minutes = cursor.getInt(3);
                entry.optional = cursor.getInt(4) == 1;
                entry.note = cursor.getString(5);
                entry.count = cursor.getInt(6);
                parts.add(entry);
            }
        } finally {
            cursor.close();
        }
        return parts;
    }

    /**
     * Saves the week row, then the parts in every hall. Part rows nobody is assigned to are
     * rewritten, so parts removed or changed here leave no empty rows behind. Titles are passed
     * only while "titles" is checked; saveMidweekMeeting keeps the stored ones otherwise.
     */
    private boolean saveWeek() {
        try {
            ScheduleDatabase db = ensureDatabase();
            boolean titles = detailFragment.isTitlesChecked();
            WeekData data = new WeekData();
            data.classCount = hallsSpinner.getSelectedItemPosition() + 1;
            data.livingCount = livingsSpinner.getSelectedItemPosition() + 1;
            data.living1Time = CommonHelper.getIntText(livingTimes[0]);
            data.living2Time = CommonHelper.getIntText(livingTimes[1]);
            data.living3Time = CommonHelper.getIntText(livingTimes[2]);
            data.songFirst = CommonHelper.getIntText(songs[0]);
            data.songMiddle = CommonHelper.getIntText(songs[1]);
            data.songLast = CommonHelper.getIntText(songs[2]);
            if (titles) {
                data.titleBibleReading = bibleReadingTitle.getText().toString().trim();
                data.titleTreasures = treasuresTitle.getText().toString().trim();
                data.titleLiving1 = livingTitles[0].getText().toString().trim();
                data.titleLiving2 = livingTitles[1].getText().toString().trim();
                data.titleLiving3 = livingTitles[2].getText().toString().trim();
            }
            db.saveMidweekMeeting(meetingDate, data);
            if (detailFragment.isOptionChecked())
                saveMeetingDay(db);

            Cursor cursor = db.rawQuery("SELECT _id FROM assignments WHERE " + WEEK_CLAUSE
                    + " AND Assignment>=0 AND idStudent Is Null AND idAssistant Is Null", weekArgs(meetingDate));
            try {
                while (cursor.moveToNext())
                    db.deleteAssignment(cursor.getLong(0));
            } finally {
                cursor.close();
            }
            for (MeetingPartFragment.AssignmentEntry entry : partFragment.getParts()) {
                for (int hall = 0; hall < data.classCount; hall++)
                    db.saveAssignment(meetingDate, entry, hall);
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    /**
     * Makes the meeting day the default from this week on: a midweek meeting-times row for the
     * week (its hour taken from the time in force) and the saved meeting index.
     */
    private void saveMeetingDay(ScheduleDatabase db) {
        DateUtils.CivilDate week = DateUtils.startOfWeek(meetingDate);
        ContentValues values = db.buildMeetingValues(false, week, meetingDate.getWeekday(), db.getMeetingSlot(meetingDate, false).label, null);
        Cursor cursor = db.rawQuery("SELECT _id FROM meetingtimes WHERE WeekendMeeting=0 AND " + WEEK_CLAUSE, weekArgs(week));
        try {
            if (cursor.moveToFirst())
                db.updateMeetingTime(cursor.getLong(0), values);
            else
                db.insertMeetingTime(values);
        } finally {
            cursor.close();
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(PREF_MEETING_INDEX, (meetingDate.getWeekday() + 6) % 7).apply();
    }

    /**
     * A week's programme as ScheduleDatabase.saveMidweekMeeting stores it. Numbers 0 mean not
     * given (NULL); empty or null titles leave the stored titles unchanged.
     */
    public static class WeekData {
        public int classCount;
        public int livingCount;
        public int living1Time;
        public int living2Time;
        public int living3Time;
        public int songFirst;
        public int songMiddle;
        public int songLast;
        public String titleBibleReading;
        public String titleTreasures;
        public String titleLiving1;
        public String titleLiving2;
        public String titleLiving3;
    }
}
