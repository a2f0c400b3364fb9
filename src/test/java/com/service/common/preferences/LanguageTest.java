/*
 * Drives the Language settings screen and checks what its choices change: how dates are shown, the
 * calendar's first weekday, the app's locale and the translator workbook export. The helpers
 * choose, shown and firstWeekday each act on the screen passed in. shown and firstWeekday build a
 * fresh date field on every call, so they read whatever the latest choose stored. The first test
 * has to rebuild the screen from the restart intent that the language change starts, and keep
 * using that new instance. The second test captures the exported workbook in memory and searches
 * its zip entries as text.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import app.export.FileExportUtils;

import com.service.common.DateUtils.CivilDate;
import com.service.common.security.SecurityTest;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings → Language: the app's language, the date format and first weekday, the strings for translators. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /** Picks item index of the list shown by the entry key. */
    private static void choose(MainPreferencesBase screen, String key, int index) {
        // SecurityTest.click idles the main looper before and after clicking, so the list dialog
        // already exists when getLatestAlertDialog is read.
        SecurityTest.click(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // This idle lets the preference's change handling run before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * CivilDate takes a zero-based month, as the expected texts show: (2024, 11, 31) is 31
     * December 2024, shown as "12/31/24" with the default format.
     */
    private static String shown(MainPreferencesBase screen) {
        // A new field on each call reads the date format that is stored now, so a format chosen
        // earlier in the test is picked up.
        EditTextDate field = new EditTextDate(screen, null);
        field.setDate(new CivilDate(2024, 11, 31));
        return ((EditText) field.findViewById(R.id.input_date)).getText().toString();
    }

    private static int firstWeekday(MainPreferencesBase screen) {
        // Clicking the calendar button opens a DatePickerDialog, and the latest dialog is read
        // right after that click.
        new EditTextDate(screen, null).findViewById(R.id.btn_calendar).performClick();
        return ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getFirstDayOfWeek();
    }

    @Test
    public void languageDateFormatAndFirstWeekdayChangeTheDatesShown() {
        MainPreferencesBase screen = SecurityTest.openSettings(PreferenceBase.ACTION_PREFS_LANGUAGES);
        assertEquals("12/31/24", shown(screen));
        assertEquals(Calendar.MONDAY, firstWeekday(screen));
        // Entry 1 of the date format list switches to day/month and a four-digit year, as the next
        // assertion shows.
        choose(screen, "prefDateFormat", 1);
        assertEquals("31/12/2024", shown(screen));
        // Entry 0 of the first-day list is Sunday, as the next assertion confirms.
        choose(screen, "prefDateFirstDay", 0);
        assertEquals(Calendar.SUNDAY, firstWeekday(screen));

        // Entry 4 is the language that the restarted screen reports as "de". Choosing it finishes
        // the screen with KEY_RESTART_ACTIVITY set in its result.
        choose(screen, LanguagePreference.KeyPrefConflanguage, 4);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        // The restart intent has to be built into a new activity by hand. From here on, every
        // check goes to that new instance.
        screen = Robolectric.buildActivity(MainPreferencesBase.class, restart).setup().get();
        assertEquals("de", screen.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Dezember 2024", new CivilDate(2024, 11, 31).formatMonthYear(screen));
        // The date format chosen before the restart is still in force after the language change.
        assertEquals("31/12/2024", shown(screen));
    }

    @Test
    public void stringsAreExportedAsWorkbook() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainPreferencesBase screen = SecurityTest.openSettings(PreferenceBase.ACTION_PREFS_LANGUAGES);
        // From Android 11 on the workbook is a new row of the system's MediaStore: its first row takes it here.
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        Uri row = Uri.withAppendedPath(FileExportUtils.getExternalFilesUri(), "1");
        // Without this registration the shadow resolver has no stream for the row. With it, every
        // byte the export writes ends up in workbook.
        shadowOf(screen.getContentResolver()).registerOutputStream(row, workbook);
        // The translate entry's list is answered with entry 0, then item 3 of the next dialog,
        // before confirming. The file name checked below shows that the target language became de.
        choose(screen, "prefLanguageTranslate", 0);
        AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(to).clickOnItem(3);
        to.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The export runs in a thread of its own and ends by opening the workbook.
        Intent view = shadowOf(screen).peekNextStartedActivity();
        // Polls at most 200 times, 50 ms apart (about 10 s). Each pass idles the main looper so
        // the completion that the export thread posts can start the view activity. peek leaves the
        // intent in place.
        for (int i = 0; i < 200 && !Intent.ACTION_VIEW.equals(view.getAction()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            view = shadowOf(screen).peekNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent opens the same MediaStore row that the stream was registered on.
        assertEquals(row, view.getData());
        assertEquals("Strings_from_en_to_de.xlsx", shadowOf(screen.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        String sheet = "";
        // An xlsx file is a zip archive. All entries are joined, so the search does not depend on
        // which part holds the text.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(workbook.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                sheet += new String(zip.readAllBytes(), "UTF-8");
        }
        assertTrue(sheet.contains("Key String"));
    }
}
