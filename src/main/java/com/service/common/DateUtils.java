package com.service.common;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.preferences.LanguagePreference;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.StringUtils;

/**
 * Calendar dates without a time of day, times of day and period ranges.
 * Weeks run from Monday to Sunday. Weekday numbers are those of the DayOfWeek columns:
 * 0 Sunday, 1 Monday ... 6 Saturday. Months are zero-based, as in Calendar and DatePicker.
 */
public abstract class DateUtils {

    public static CivilDate today() {
        return new CivilDate(System.currentTimeMillis());
    }

    /**
     * The Monday of the week holding date, as a new object.
     */
    public static CivilDate startOfWeek(CivilDate date) {
        CivilDate monday = date.copy();
        monday.backToMonday();
        return monday;
    }

    /**
     * The Sunday that ends the week holding date, as a new object.
     */
    public static CivilDate periodEnd(CivilDate date) {
        CivilDate sunday = date.copy();
        sunday.toWeekEnd();
        return sunday;
    }

    public static CivilDate copyOf(CivilDate date) {
        return date.copy();
    }

    /**
     * Seconds since 1970.
     */
    public static long currentUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static String formatTimestamp(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * The date format chosen in the language settings, or the system's short date format.
     */
    public static DateFormat getDateFormat(Context context) {
        String pattern = LanguagePreference.getDateFormatPattern(context);
        if (pattern == null)
            return android.text.format.DateFormat.getDateFormat(context);
        return new SimpleDateFormat(pattern, locale(context));
    }

    /**
     * Full weekday name for a DayOfWeek value (0 Sunday ... 6 Saturday).
     */
    public static String getWeekdayName(Context context, int dayOfWeek) {
        return DateFormatSymbols.getInstance(locale(context)).getWeekdays()[Calendar.SUNDAY + dayOfWeek % 7];
    }

    public static String getDayOfWeekName(Context context, int dayOfWeek) {
        return getWeekdayName(context, dayOfWeek);
    }

    /**
     * Stand-alone month name for a zero-based month.
     */
    public static String getMonthName(Context context, int month) {
        return new CivilDate(2000, month, 1).format(context, "LLLL");
    }

    public static int getDaysInMonth(int year, int month) {
        return new CivilDate(year, month, 1).utc().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The current time as "HH:mm".
     */
    public static String getCurrentTime(Context context) {
        Calendar now = Calendar.getInstance();
        return new TimeOfDay(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).toHourMinuteString();
    }

    /**
     * Returns the typed time as "HH:mm", or null when it is not a time. Accepts "9", "930",
     * "9:30", "09.30" and the like.
     */
    public static String parseTime(String text, Context context) {
        int minutes = TimeOfDay.parseMinutes(text);
        return minutes < 0 ? null : new TimeOfDay(0, minutes).toHourMinuteString();
    }

    /**
     * Opens a date picker on date, starting its weeks on the day chosen in the settings.
     */
    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, CivilDate date) {
        DatePickerDialog dialog = new DatePickerDialog(context, listener, date.year, date.month, date.day);
        dialog.getDatePicker().setFirstDayOfWeek(LanguagePreference.getFirstDayOfWeek(context));
        dialog.show();
    }

    /**
     * First day of the period, by the period types of BaseDatabase.buildPeriodClause.
     */
    public static CivilDate getRangeStart(PeriodSpec period) {
        CivilDate date = period.start.copy();
        switch (period.type) {
            case 2:
                date.addMonths(-2);
                date.day = 1;
                break;
            case 3:
                date.addMonths(-5);
                date.day = 1;
                break;
            case 8:
                date.addMonths(-1);
                date.day = 1;
                break;
            case 1:
            case 10:
            case 11:
                date.day = 1;
                break;
            case 4:
                return new CivilDate(date.year, 0, 1);
            case 5:
                return new CivilDate(date.getAcademicYear(), 8, 1);
            case 9:
                return new CivilDate(date.getAcademicYear() - 1, 8, 1);
        }
        return date;
    }

    /**
     * Last day of the period; empty for the open-ended types 10 and 11.
     */
    public static CivilDate getRangeEnd(PeriodSpec period) {
        CivilDate date = period.start.copy();
        switch (period.type) {
            case 1:
            case 2:
            case 3:
            case 8:
                date.moveToMonthEnd();
                break;
            case 4:
                date.moveToYearEnd();
                break;
            case 5:
            case 9:
                return new CivilDate(date.getAcademicYear() + 1, 7, 31);
            case 6:
                date.addDays(6);
                break;
            case 10:
            case 11:
                return new CivilDate();
            case 101:
            case 102:
                return period.end.copy();
        }
        return date;
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * A period: a date with a period type (BaseDatabase.buildPeriodClause), or a range from start
     * to end (type 101).
     */
    public static class PeriodSpec {
        public CivilDate start;
        public CivilDate end;
        public int type;

        public PeriodSpec(CivilDate date, int type) {
            this.start = date;
            this.end = new CivilDate();
            this.type = type;
        }

        public PeriodSpec(CivilDate start, CivilDate end) {
            this.start = start;
            this.end = end;
            this.type = 101;
        }
    }

    /**
     * A time of day kept as minutes. Sums may pass midnight; the text form wraps to 00:00-23:59.
     */
    public static class TimeOfDay {
        private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?:[:.h ]?(\\d{2}))?");

        private int minutes;

        public TimeOfDay(int hours, int minutes) {
            this.minutes = hours * 60 + minutes;
        }

        /**
         * Text that is not a time gives zero.
         */
        public TimeOfDay(String text) {
            this(0, Math.max(parseMinutes(text), 0));
        }

        static int parseMinutes(String text) {
            Matcher m = TIME.matcher(text == null ? "" : text.trim());
            if (!m.matches())
                return -1;
            int hours = Integer.parseInt(m.group(1));
            int minutes = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            return hours > 23 || minutes > 59 ? -1 : hours * 60 + minutes;
        }

        public int totalMinutes() {
            return minutes;
        }

        public int getTotalMinutes() {
            return totalMinutes();
        }

        public void addMinutes(int hours, int minutes) {
            this.minutes += hours * 60 + minutes;
        }

        public void add(int hours, int minutes) {
            addMinutes(hours, minutes);
        }

        public boolean isAfter(TimeOfDay other) {
            return minutes > other.minutes;
        }

        public boolean isZero() {
            return minutes == 0;
        }

        public String toHourMinuteString() {
            int dayMinutes = (minutes % (24 * 60) + 24 * 60) % (24 * 60);
            return String.format(Locale.US, "%02d:%02d", dayMinutes / 60, dayMinutes % 60);
        }

        public String format() {
            return toHourMinuteString();
        }
    }

    /**
     * A calendar date. Year, month and day all 0 is the empty date: addDays and addMonths leave it
     * empty, and it is stored as NULL.
     */
    public static class CivilDate {

        /**
         * Ordinals are the DayOfWeek column values.
         */
        public enum DayOfWeek {sunday, monday, tuesday, wednesday, thursday, friday, saturday}

        public int year;
        public int month;
        public int day;

        public CivilDate() {
        }

        public CivilDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * The local date at the given time.
         */
        public CivilDate(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            set(calendar);
        }

        public CivilDate(Date date) {
            this(date.getTime());
        }

        /**
         * Reads three numbers in the order of the date format setting, e.g. "31/12/2024" or
         * "2024-12-31". A two-digit year is taken as 20yy. Other text gives the empty date; numbers
         * out of range are kept for the caller to check.
         */
        public CivilDate(String text, Context context) {
            String[] parts = text.trim().split("\\D+");
            char[] order = LanguagePreference.getDateFormatOrder(context);
            if (parts.length != 3 || order.length != 3)
                return;
            int[] values = new int[3];
            for (int i = 0; i < 3; i++) {
                if (parts[i].length() == 0 || parts[i].length() > 4)
                    return;
                values[i] = Integer.parseInt(parts[i]);
            }
            for (int i = 0; i < 3; i++) {
                if (order[i] == 'd')
                    day = values[i];
                else if (order[i] == 'M')
                    month = values[i] - 1;
                else
                    year = parts[i].length() <= 2 ? 2000 + values[i] : values[i];
            }
        }

        /**
         * Reads the Year, Month and Day columns.
         */
        public CivilDate(Cursor cursor) {
            this(cursor, "");
        }

        /**
         * Reads the columns "Year" + suffix, "Month" + suffix and "Day" + suffix.
         */
        public CivilDate(Cursor cursor, String suffix) {
            this(cursor, cursor.getColumnIndex("Year" + suffix), cursor.getColumnIndex("Month" + suffix),
                    cursor.getColumnIndex("Day" + suffix));
        }

        /**
         * A missing column or a NULL year gives the empty date.
         */
        public CivilDate(Cursor cursor, int yearColumn, int monthColumn, int dayColumn) {
            if (yearColumn >= 0 && !cursor.isNull(yearColumn)) {
                year = cursor.getInt(yearColumn);
                month = cursor.getInt(monthColumn);
                day = cursor.getInt(dayColumn);
            }
        }

        public CivilDate(Bundle bundle) {
            this(bundle, "");
        }

        /**
         * Reads "Year" + suffix, "Month" + suffix and "Day" + suffix, as numbers or as text.
         */
        public CivilDate(Bundle bundle, String suffix) {
            year = intValue(bundle.get("Year" + suffix));
            month = intValue(bundle.get("Month" + suffix));
            day = intValue(bundle.get("Day" + suffix));
        }

        private static int intValue(Object value) {
            if (value instanceof Number)
                return ((Number) value).intValue();
            return value instanceof String ? Integer.parseInt((String) value) : 0;
        }

        public static DayOfWeek weekdayOf(int dayOfWeek) {
            return DayOfWeek.values()[dayOfWeek % 7];
        }

        public CivilDate copy() {
            return new CivilDate(year, month, day);
        }

        public boolean isEmpty() {
            return year == 0 && month == 0 && day == 0;
        }

        public boolean isUnset() {
            return isEmpty();
        }

        public boolean isSameDate(CivilDate other) {
            return year == other.year && month == other.month && day == other.day;
        }

        public boolean isSameDay(CivilDate other) {
            return isSameDate(other);
        }

        public boolean isSameMonth(CivilDate other) {
            return year == other.year && month == other.month;
        }

        public boolean isSameGroup(CivilDate other) {
            return isSameMonth(other);
        }

        public boolean isAfter(CivilDate other) {
            return toLong() > other.toLong();
        }

        public boolean isAfterOrEqual(CivilDate other) {
            return !other.isAfter(this);
        }

        public boolean isNotBefore(CivilDate other) {
            return isAfterOrEqual(other);
        }

        public boolean isSameOrAfter(CivilDate other) {
            return isAfterOrEqual(other);
        }

        /**
         * Days from this date to other, negative when other is earlier.
         */
        public int daysUntil(CivilDate other) {
            return (int) (other.epochDay() - epochDay());
        }

        public int daysBetween(CivilDate other) {
            return daysUntil(other);
        }

        /**
         * 0 Sunday, 1 Monday ... 6 Saturday.
         */
        public int getWeekday() {
            return utc().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        }

        public int getDayOfWeek() {
            return getWeekday();
        }

        public int getWeekdayNumber() {
            return getWeekday();
        }

        public boolean isWeekday(DayOfWeek dayOfWeek) {
            return getWeekday() == dayOfWeek.ordinal();
        }

        public boolean isWeekend() {
            int weekday = getWeekday();
            return weekday == DayOfWeek.saturday.ordinal() || weekday == DayOfWeek.sunday.ordinal();
        }

        /**
         * The service year, which starts in September: the year itself from September, the year
         * before until August.
         */
        public int getAcademicYear() {
            return month >= 8 ? year : year - 1;
        }

        public void addDays(int days) {
            if (isEmpty())
                return;
            Calendar calendar = utc();
            calendar.add(Calendar.DAY_OF_MONTH, days);
            set(calendar);
        }

        public void advance(int days) {
            addDays(days);
        }

        public void shift(int days) {
            addDays(days);
        }

        /**
         * A day past the end of the new month becomes its last day: 31 Mar - 1 month is 29 Feb.
         */
        public void addMonths(int months) {
            if (isEmpty())
                return;
            Calendar calendar = utc();
            calendar.add(Calendar.MONTH, months);
            set(calendar);
        }

        public void move(int months) {
            addMonths(months);
        }

        /**
         * Carries days and months out of range over, e.g. 32 January becomes 1 February.
         */
        public void normalize() {
            addDays(0);
        }

        /**
         * Moves to the given day of the same Monday-to-Sunday week.
         */
        public void moveToWeekday(DayOfWeek dayOfWeek) {
            addDays(mondayBased(dayOfWeek.ordinal()) - mondayBased(getWeekday()));
        }

        public void setPeriod(DayOfWeek dayOfWeek) {
            moveToWeekday(dayOfWeek);
        }

        /**
         * Moves forward to the next date on the given weekday, or stays when it is one.
         */
        public void setDayOfWeek(int dayOfWeek) {
            addDays((dayOfWeek - getWeekday() + 7) % 7);
        }

        public void setWeekday(DayOfWeek dayOfWeek) {
            setDayOfWeek(dayOfWeek.ordinal());
        }

        /**
         * Moves forward to the given weekday, or stays when it is that day.
         */
        public void moveToWeekdayIndex(int dayOfWeek) {
            setDayOfWeek(dayOfWeek);
        }

        /**
         * Moves back to the given weekday, or stays when it is that day.
         */
        public void backToWeekdayIndex(int dayOfWeek) {
            addDays(-((getWeekday() - dayOfWeek + 7) % 7));
        }

        public void backToWeekday(DayOfWeek dayOfWeek) {
            backToWeekdayIndex(dayOfWeek.ordinal());
        }

        public void backToMonday() {
            moveToWeekday(DayOfWeek.monday);
        }

        public void moveToWeekStart() {
            backToMonday();
        }

        public void toWeekStart() {
            backToMonday();
        }

        public void toWeekEnd() {
            moveToWeekday(DayOfWeek.sunday);
        }

        public void advanceToMonday() {
            setWeekday(DayOfWeek.monday);
        }

        public void moveToMonthEnd() {
            day = DateUtils.getDaysInMonth(year, month);
        }

        public void moveToYearEnd() {
            month = 11;
            day = 31;
        }

        /**
         * Seconds since 1970 at midnight UTC, like strftime('%s') on the date columns.
         */
        public long toTimestamp() {
            return utc().getTimeInMillis() / 1000;
        }

        public long getTimeValue() {
            return toTimestamp();
        }

        /**
         * year * 10000 + month * 100 + day, which sorts like the dates.
         */
        public long toLong() {
            return year * 10000L + month * 100 + day;
        }

        public long toKey() {
            return toLong();
        }

        public long toSortKey() {
            return toLong();
        }

        /**
         * Local midnight of the date.
         */
        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        /**
         * In the date format of the settings; the empty date gives "".
         */
        public String formatDate(Context context) {
            return isEmpty() ? "" : DateUtils.getDateFormat(context).format(toCalendar().getTime());
        }

        public String format(Context context) {
            return formatDate(context);
        }

        public CharSequence formatWithLabel(Context context, int labelRes) {
            return StringUtils.getLabel(context, labelRes).concat(formatDate(context));
        }

        /**
         * The week holding the date, Monday to Sunday, e.g. "3/6/24 - 9/6/24".
         */
        public String formatWeek(Context context) {
            return StringUtils.joinWith(DateUtils.startOfWeek(this).formatDate(context), " - ",
                    DateUtils.periodEnd(this).formatDate(context));
        }

        public String formatMonthYear(Context context) {
            return format(context, "LLLL yyyy");
        }

        public String getWeekdayLongName(Context context) {
            return format(context, "EEEE");
        }

        public String getDayOfWeek(Context context) {
            return getWeekdayLongName(context);
        }

        public String getWeekdayShortName(Context context) {
            return format(context, "EEE");
        }

        String format(Context context, String pattern) {
            return new SimpleDateFormat(pattern, locale(context)).format(toCalendar().getTime());
        }

        public void putIntoBundle(Bundle bundle) {
            putIntoBundle(bundle, "");
        }

        public void putIntoBundle(Bundle bundle, String suffix) {
            bundle.putInt("Year" + suffix, year);
            bundle.putInt("Month" + suffix, month);
            bundle.putInt("Day" + suffix, day);
        }

        public void saveState(Bundle bundle) {
            putIntoBundle(bundle);
        }

        public void putValues(ContentValues values) {
            putValuesSuffixed(values, "");
        }

        public void putDate(ContentValues values) {
            putValues(values);
        }

        public void writeTo(ContentValues values) {
            putValues(values);
        }

        /**
         * Fills "Year" + suffix, "Month" + suffix and "Day" + suffix; NULL for the empty date.
         */
        public void putValuesSuffixed(ContentValues values, String suffix) {
            if (isEmpty()) {
                values.putNull("Year" + suffix);
                values.putNull("Month" + suffix);
                values.putNull("Day" + suffix);
            } else {
                values.put("Year" + suffix, year);
                values.put("Month" + suffix, month);
                values.put("Day" + suffix, day);
            }
        }

        public void putValues(ContentValues values, String suffix) {
            putValuesSuffixed(values, suffix);
        }

        public void putValuesAs(ContentValues values, String suffix) {
            putValuesSuffixed(values, suffix);
        }

        public void putValuesWithSuffix(ContentValues values, String suffix) {
            putValuesSuffixed(values, suffix);
        }

        public void putPrefixedValues(ContentValues values, String suffix) {
            putValuesSuffixed(values, suffix);
        }

        private static int mondayBased(int dayOfWeek) {
            return (dayOfWeek + 6) % 7;
        }

        private long epochDay() {
            return utc().getTimeInMillis() / (24L * 60 * 60 * 1000);
        }

        Calendar utc() {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        private void set(Calendar calendar) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }
}
