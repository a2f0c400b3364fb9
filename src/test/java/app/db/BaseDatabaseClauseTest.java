/*
 * Checks the SQL fragments BaseDatabase builds for filtering by period, checking week uniqueness,
 * computing timestamps and formatting names, run through Robolectric on a small database built by
 * a stub subclass. Each test opens a new database, which fills the day table, one week row and
 * three people. matched() appends periodClause to a query over the day table, binds periodFields
 * and checks the matched span against DateUtils. Name tests read the name order preference, so the
 * preference must be written before the expression or NameParts it should affect is built.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.PeriodSpec;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SQL the lists and reports are filtered and shown with, run on a table holding every day of
 * 2022-2025: periods (months are 0-based, service years start in September), weeks, dates, names.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDatabaseClauseTest {
    /** BaseDatabase is abstract; this one only creates the test tables. */
    static class Db extends BaseDatabase {
        Db(Context context) { super(context, true); }
        /**
         * The remaining abstract methods are stubbed with constant results, so only onCreateDb
         * does any work.
         */
        public boolean isValid() { return true; }
        public void setModified(boolean modified) { }
        public boolean isModified() { return false; }
        public void trimShortcuts() { }
        public boolean updateShortcuts() { return false; }
        public boolean upgradeDatabase() { return false; }
        public boolean needsUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { return false; }
        public void onDowngradeDb(SQLiteDatabase db, int version) { }
        public void onCreateDb(SQLiteDatabase db) {
            // Month is stored 0-based, as CivilDate uses it, so February is 1.
            db.execSQL("CREATE TABLE T (_id INTEGER PRIMARY KEY, Year INTEGER, Month INTEGER, Day INTEGER)");
            db.execSQL("CREATE TABLE Week (_id INTEGER PRIMARY KEY, Year INTEGER, Month INTEGER, Day INTEGER)");
            db.execSQL("INSERT INTO Week VALUES (7, 2024, 5, 10)"); // Monday 10 June 2024
            db.execSQL("CREATE TABLE P (_id INTEGER PRIMARY KEY, FirstName TEXT, MiddleName TEXT, LastName TEXT)");
            // Rui has no middle name and the third person has only a last name, which exercises
            // the NULL handling in the name expressions.
            db.execSQL("INSERT INTO P VALUES (1, 'Ana', 'Maria', 'Silva'), (2, 'Rui', NULL, 'Costa'), (3, NULL, NULL, 'Sá')");
            // One row per calendar day from 1 January 2022 until the year reaches 2026, giving
            // 365+365+366+365 = 1461 rows.
            for (CivilDate d = new CivilDate(2022, 0, 1); d.year < 2026; d.addDays(1))
                db.execSQL("INSERT INTO T (Year, Month, Day) VALUES (?, ?, ?)", new Object[]{d.year, d.month, d.day});
        }
    }

    /**
     * Both fields are reassigned by open() before every test.
     */
    private Context context;
    private Db db;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        // open returns the database object, which is cast back to Db so the test can reach its
        // database field.
        db = (Db) new Db(context).open(1);
    }

    @After
    public void close() {
        db.close();
    }

    /** First and last day matched (as year*10000+month*100+day) and the number of days. */
    private String matched(PeriodSpec spec) {
        // Days are encoded as Year*10000+Month*100+Day with the 0-based month, so 29 February 2024
        // is 20240129. The 1=1 gives the appended period clause a condition to join onto.
        Cursor c = db.database.rawQuery("SELECT min(Year*10000+Month*100+Day), max(Year*10000+Month*100+Day), count(*)"
                + " FROM T t WHERE 1=1" + db.periodClause("t", spec), db.periodFields(spec));
        try {
            c.moveToFirst();
            String found = c.getLong(0) + ".." + c.getLong(1) + " " + c.getInt(2);
            // The DateUtils check is skipped only for a spec with an empty end and a type of 10 or
            // more. substring(0, 18) keeps the "start..end" part, which is 8+2+8 characters.
            if (!spec.end.isEmpty() || spec.type < 10)
                assertEquals("DateUtils range of type " + spec.type, found.substring(0, 18),
                        DateUtils.getRangeStart(spec).toLong() + ".." + DateUtils.getRangeEnd(spec).toLong());
            return found;
        } finally {
            // The cursor is closed even when the assertion above fails.
            c.close();
        }
    }

    private String matched(int type, int year, int month, int day) {
        return matched(new PeriodSpec(new CivilDate(year, month, day), type));
    }

    @Test
    public void periodsCoverTheirDays() {
        assertEquals("20240129..20240129 1", matched(0, 2024, 1, 29));
        // Type 1 on 15 February 2024 matches the whole month, 29 days in a leap year.
        assertEquals("20240101..20240129 29", matched(1, 2024, 1, 15));
        // Type 2 covers the three months ending with the given one: 31+31+29 = 91 days.
        assertEquals("20231101..20240129 91", matched(2, 2024, 1, 15));
        // Type 3 covers six months, September 2023 to February 2024: 30+31+30+31+31+29 = 182.
        assertEquals("20230801..20240129 182", matched(3, 2024, 1, 15));
        // Type 8 on 10 January covers December and January, 31+31 = 62 days.
        assertEquals("20231101..20240031 62", matched(8, 2024, 0, 10));
        assertEquals("20240001..20241131 366", matched(4, 2024, 6, 4));
        // Service year: September to August; 1 September starts the next one.
        assertEquals("20230801..20240731 366", matched(5, 2024, 2, 10));
        assertEquals("20240801..20250731 365", matched(5, 2024, 8, 1));
        // Type 9 spans two service years, September 2022 to August 2024: 365+366 = 731.
        assertEquals("20220801..20240731 731", matched(9, 2024, 2, 10));
        // A week from its Monday, across the new year.
        assertEquals("20241130..20250005 7", matched(6, 2024, 11, 30));
        // Type 10 on 15 November 2025 matches 1 November through 31 December, the last day the
        // table holds, 30+31 = 61 days.
        assertEquals("20251001..20251131 61", matched(10, 2025, 10, 15));
        // An explicit range from 27 February to 2 March 2024 includes both ends: 27, 28, 29, 1, 2.
        assertEquals("20240127..20240202 5", matched(new PeriodSpec(new CivilDate(2024, 1, 27), new CivilDate(2024, 2, 2))));
        // With an empty end, only 30 and 31 December 2025 remain in the table.
        assertEquals("20251130..20251131 2", matched(new PeriodSpec(new CivilDate(2025, 11, 30), new CivilDate())));
    }

    /** A date typed in any day of a week finds the record stored under that week's Monday. */
    @Test
    public void weekRunsFromMondayToSunday() {
        // The date format preference is written before the EditTextDate is created, because the
        // dates below are typed day/month/year.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "1").commit();
        EditTextDate date = new EditTextDate(context, null);
        date.setDate("16/06/2024"); // Sunday
        // Sunday 16 June falls in the week whose Monday, 10 June, is already stored as row 7.
        assertFalse(db.validateUniqueDateWithSuffix("Week", date, "", -1));
        EditText field = date.findViewById(R.id.input_date);
        // The error is shown on the inner input field, not on the compound widget.
        assertEquals(context.getString(R.string.alreadyExists), field.getError().toString());
        // Passing 7 as the record being edited excludes that row, so its own week is accepted.
        assertTrue(db.validateUniqueDateWithSuffix("Week", date, "", 7));
        date.setDate("10/06/2024");
        assertFalse(db.validateUniqueDateWithSuffix("Week", date, "", -1));
        date.setDate("17/06/2024");
        // 17 June is the next Monday, which starts a week with no row.
        assertTrue(db.validateUniqueDateWithSuffix("Week", date, "", -1));
        date.setDate("09/06/2024"); // the Sunday before
        assertTrue(db.validateUniqueDateWithSuffix("Week", date, "", -1));
    }

    /** Suggestions rank people by the distance between CivilDate.toTimestamp and the stored dates. */
    @Test
    public void timestampsAgreeWithTheDateColumns() {
        // These dates are the start of a year, the end of a year and a leap day.
        for (CivilDate date : new CivilDate[]{new CivilDate(2024, 0, 5), new CivilDate(2024, 11, 31), new CivilDate(2024, 1, 29)}) {
            // The expression is concatenated between "SELECT" and "FROM", so it must carry its own
            // surrounding spaces. nameFieldsShort supplies the year, month and day as bind
            // arguments.
            Cursor c = db.database.rawQuery("SELECT" + BaseDatabase.dateTimestampExpr("t") + "FROM T t WHERE Year=? AND Month=? AND Day=?",
                    BaseDatabase.nameFieldsShort(date));
            c.moveToFirst();
            assertEquals(date.toLong(), date.toTimestamp(), c.getLong(0));
            c.close();
        }
    }

    @Test
    public void namesFollowTheNameOrderSetting() {
        // By default the first name precedes the last name, the middle name is left out, and a
        // NULL first name leaves only the last name.
        assertEquals("Ana Silva|Rui Costa|Sá", names(BaseDatabase.fullNameExpr(context, "p")));
        assertEquals("Ana Silva|Rui Costa|Sá", names(BaseDatabase.firstLastNameExpr(context, "p")));
        assertEquals("Ana|Maria|Silva", parts(new BaseDatabase.NameParts(context, "Ana Maria Silva", true)));
        // Surrounding spaces are trimmed, and the four words split into two first names and two
        // last names with no middle part.
        assertEquals("Ana Maria|null|Silva Costa", parts(new BaseDatabase.NameParts(context, " Ana Maria Silva Costa ")));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefConfLastNameFirst", true).commit();
        assertEquals("Silva Ana|Costa Rui|Sá", names(BaseDatabase.fullNameExpr(context, "p")));
        assertEquals("Silva Ana|Costa Rui|Sá", names(BaseDatabase.firstLastNameExpr(context, "p")));
        // With last-name-first set, "Silva Ana" is read as last name Silva and first name Ana.
        assertEquals("Ana|null|Silva", parts(new BaseDatabase.NameParts(context, "Silva Ana")));
        assertEquals("Silva Ana", CommonHelper.formatName(context, "Ana", "Silva"));
    }

    private String names(String expression) {
        // The subquery orders rows by _id before group_concat joins them with '|'.
        Cursor c = db.database.rawQuery("SELECT group_concat(name, '|') FROM (SELECT " + expression + " AS name FROM P p ORDER BY _id)", null);
        c.moveToFirst();
        String names = c.getString(0);
        c.close();
        return names;
    }

    private static String parts(BaseDatabase.NameParts name) {
        // A null part prints as "null", which the expected strings rely on.
        return name.firstPart + "|" + name.middlePart + "|" + name.lastPart;
    }
}
