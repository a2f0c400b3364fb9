/*
 * Checks the date and hour fields directly on the application context, outside any activity.
 * dateField stores the date-format preference and only then builds the field, so each field reads
 * the format in force when it is created. The tests cover reading typed dates in each format,
 * refusing invalid or empty input, saving and restoring a date under a key prefix, and normalizing
 * typed hours.
 */
package com.service.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.service.common.CommonHelper;
import com.service.common.DateUtils.CivilDate;
import com.service.meetingschedule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Date and time fields of the editors: typed text is read and shown in the date format of the settings. */
@RunWith(RobolectricTestRunner.class)
public class DateHourInputTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private EditTextDate dateField(String format) {
        // commit writes synchronously, so the field built on the next line already sees the new
        // format.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", format).commit();
        return new EditTextDate(context, null);
    }

    private static String error(EditText field) {
        // Gives null when the field has no error, and the error text otherwise.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void dateIsReadAndShownInTheChosenOrder() {
        // Each case is a format, a typed text and the expected display, and all three texts read
        // as 5 March 2024. Format "1" reads day/month, "2" year-month-day and "3" month.day.year.
        // All are shown as slashed, zero-padded dates with four-digit years.
        String[][] cases = {{"1", "5/3/24", "05/03/2024"}, {"2", "2024-3-5", "2024/03/05"}, {"3", "3.5.2024", "03/05/2024"}};
        for (String[] c : cases) {
            EditTextDate field = dateField(c[0]);
            field.setDate(c[1]);
            CivilDate date = field.getDate();
            // The month is zero-based, so March is 2. The typed text is the message, so a failure
            // names its case.
            assertEquals(c[1], "2024 2 5", date.year + " " + date.month + " " + date.day);
            assertEquals(c[2], field.toString());
            assertTrue(field.validate(false, true));
        }
        TextView shown = new TextView(context);
        // A set date is bound as the label, ": " and the date, and the call returns true.
        assertTrue(CommonHelper.bindDateOrHide(shown, new CivilDate(2024, 11, 31), context, R.string.day));
        assertEquals(context.getString(R.string.day) + ": 12/31/2024", shown.getText().toString());
        // An empty CivilDate makes the call return false and hides the view.
        assertFalse(CommonHelper.bindDateOrHide(shown, new CivilDate(), context, R.string.day));
        assertEquals(View.GONE, shown.getVisibility());
    }

    @Test
    public void invalidOrMissingDateIsRefused() {
        EditTextDate field = dateField("1");
        EditText text = field.findViewById(R.id.input_date);
        // Month 13 is out of range, so the date is refused with MUST_CONTAIN_VALID_VALUE.
        field.setDate("31/13/2024");
        assertFalse(field.validate(false, false));
        assertEquals(context.getString(R.string.MUST_CONTAIN_VALID_VALUE), error(text));
        // After that refusal the field's date is empty.
        assertTrue(field.getDate().isEmpty());
        assertEquals("", field.toString());
        // When the second argument is false an empty field passes. When it is true the field is
        // refused as empty.
        assertTrue(field.validate(false, false));
        assertFalse(field.validate(false, true));
        assertEquals(context.getString(R.string.MUST_NOT_BE_EMPTY), error(text));
    }

    /** Editors keep the loaded date in their state and compare it on save to see whether it changed. */
    @Test
    public void savedDateComesBackAndChangesAreSeen() {
        EditTextDate field = dateField("1");
        field.setDate("05/03/2024");
        Bundle state = new Bundle();
        // The date is saved under the prefix "From", and the same prefix is needed to compare or
        // restore it.
        field.saveStateWithPrefix(state, "From");
        assertFalse(CommonHelper.isDateChangedIn(field, "From", state));
        // (2024, 2, 6) is 6 March, a day after the saved 5 March, so it counts as changed.
        field.setDate(new CivilDate(2024, 2, 6));
        assertTrue(CommonHelper.isDateChangedIn(field, "From", state));
        field.restoreStateWithPrefix(state, "From");
        assertEquals("05/03/2024", field.toString());
        assertFalse(CommonHelper.isDateChangedIn(field, "From", state));
    }

    @Test
    public void hourIsNormalizedOrRefused() {
        EditTextHour hour = new EditTextHour(context, null);
        // "930" becomes 09:30, "7" becomes 07:00 and a dot is replaced by a colon. Text that is
        // already normal stays as it is.
        String[][] cases = {{"930", "09:30"}, {"7", "07:00"}, {"19.45", "19:45"}, {"23:59", "23:59"}};
        for (String[] c : cases) {
            hour.setText(c[0]);
            assertTrue(c[0], hour.validate(false, true));
            assertEquals(c[1], hour.getText().toString());
        }
        // An hour of 24, minute 75 and text that is not digits are all refused with
        // MUST_CONTAIN_VALID_VALUE.
        for (String bad : new String[]{"24:00", "9:75", "nine"}) {
            hour.setText(bad);
            assertFalse(bad, hour.validate(false, true));
            assertEquals(context.getString(R.string.MUST_CONTAIN_VALID_VALUE), error(hour));
        }
        hour.setText("");
        assertFalse(hour.validate(false, true));
        assertEquals(context.getString(R.string.MUST_NOT_BE_EMPTY), error(hour));
    }
}
