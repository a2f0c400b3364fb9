/*
 * Builds a small database in setUp, runs each list screen's export from its options menu, and
 * reads the written workbook back with StyleSheet to check captions, values, cell types, formulas,
 * merged cells and column widths. Files are written through the Media ContentProvider registered
 * under the "media" authority: insert records a display name in names and hands back a Uri whose
 * last segment is that row's 1-based id, so file(Uri) finds the bytes under root again. export
 * waits, through finished, for the VIEW or SEND intent the export thread ends with and stores its
 * Uri in written. The import test exports the importable workbooks, deletes the database, imports
 * every file through Settings → Import and expects each re-export to read the same.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CivilDate;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.security.SecurityTest;
import com.service.meetingschedule.AbsenceListActivity;
import com.service.meetingschedule.FormExportTest;
import com.service.meetingschedule.ActionUtils;
import com.service.meetingschedule.ArrangementListActivity;
import com.service.meetingschedule.PublicTalkListActivity;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;
import com.service.meetingschedule.ServiceScheduleActivity;
import com.service.meetingschedule.SpeakerListActivity;
import com.service.meetingschedule.StudentDetailActivity;
import com.service.meetingschedule.StudentListActivity;
import com.service.meetingschedule.preferences.ImportPreference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import app.db.BaseDatabase;
import xlsx.StyleSheet;

/** The lists' spreadsheets written, read back, shared, and imported through Settings → Import. */
@RunWith(RobolectricTestRunner.class)
public class ListExportTest {
    /**
     * Display names in insert order; a row's id is its index plus one, so ids start at 1 and 0
     * means not found. Static because the provider instance Robolectric creates and the helpers
     * share it; cleared in setUp.
     */
    private static final List<String> names = new ArrayList<>();
    /**
     * This test's temporary folder, set in setUp, holding one file per inserted name.
     */
    private static File root;
    /** The file the last export wrote. */
    private static Uri written;
    /**
     * Gives each test a new empty folder for root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Stands in for the system's MediaStore: a row per file name, its data in a file of root. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With selection args the lookup is by name: "%." in args[0] becomes "." before
            // searching names, and indexOf's -1 turns into id 0. Without args the id is the Uri's
            // last segment. Example: names [a.xlsx] and args {"a%.xlsx"} give id 1.
            int id = args != null ? names.indexOf(args[0].replace("%.", ".")) + 1 : Integer.parseInt(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // _id gets the id and every other projected column the name; with id 0 the loop never
            // runs and no row is added, so the caller gets an empty cursor.
            for (int i = 0; i < row.length && id > 0; i++)
                row[i] = projection[i].equals("_id") ? (Object) id : names.get(id - 1);
            if (id > 0)
                cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is the list size after the add, matching the index file(Uri) takes
            // as that id minus one.
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri row = Uri.withAppendedPath(uri, String.valueOf(names.size()));
            // Returns what FormExportTest.serve gives for the new row's Uri and its file under
            // root.
            return FormExportTest.serve(getContext().getContentResolver(), row, file(row));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File file(Uri uri) {
        // The Uri's last segment must be a numeric 1-based id: a non-numeric segment throws
        // NumberFormatException and an id past the list throws IndexOutOfBoundsException.
        return new File(root, names.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
    }

    /** Two people (in the list, Ana before Rui), an absence, two talks, a visiting speaker, two arrangements, an availability, a meeting, a shift, an assignment. */
    @Before
    public void setUp() {
        // Reset before anything is written, so ids restart at 1 in each test.
        root = folder.getRoot();
        names.clear();
        // Registers Media for the "media" authority so exports write into root.
        Robolectric.setupContentProvider(Media.class, "media");
        // Granted so sharing can post its notification, which shareOffersTheFileToSend counts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Rows go in directly through ScheduleDatabase; closeHelper at the end leaves the screens
        // opened later to read them.
        ScheduleDatabase db = new ScheduleDatabase(app, false);
        db.open();
        ContentValues ana = new ContentValues();
        ana.put("FirstName", "Ana");
        ana.put("LastName", "Silva");
        ana.put("SexMF", 0);
        ana.put("InitialCall", 1);
        ana.put("Status", 2);
        ana.put("Pioneer", 1);
        ana.put("PublicWitnessing", 1);
        // CivilDate takes a zero-based month: (1990, 2, 5) appears as 3/5/90 in the importable
        // student sheet.
        new CivilDate(1990, 2, 5).putValues(ana, "Birth");
        ana.put("PhoneMobile", "555 1");
        ana.put("Email", "ana@x.org");
        ana.put("Notes", "n1");
        ContentValues rui = new ContentValues();
        rui.put("FirstName", "Rui");
        rui.put("LastName", "Costa");
        rui.put("SexMF", 1);
        rui.put("Talk", 1);
        rui.put("Status", 4);
        rui.put("Approved", 1);
        // Inserted in the reverse of the order the lists show, so the exported order has to come
        // from the list's sorting.
        for (ContentValues person : new ContentValues[]{rui, ana}) {
            person.put("Favorite", 0);
            person.put("Disabled", 0);
            db.insertStudent(person);
        }
        // Exported as 3/3/25 to 3/10/25, again with the zero-based month.
        db.saveAbsence("Ana Silva", new CivilDate(2025, 2, 3), new CivilDate(2025, 2, 10), "trip");
        db.importPublicTalk(1, "How well do you know God?", ActionUtils.insertPublicTalkSubject("God", db), 0, "note one");
        // Talk 2 is exported with "(Disabled)" after its title and without subject or notes.
        db.importPublicTalk(2, "Are you living in the last days?", 0, 1, null);
        db.saveStudent(null, "Paulo", "Reis", null, null, "1,2", 5, db.getCongregationId("Norte"), 1, 0, 1, 0, 0, 0, "555 9", "p@x.org", "speaks well");
        List<ImportPreference.Times> times = new ArrayList<>();
        // The same times list is passed to savePublisherSchedule and then to replaceScheduleHours.
        db.savePublisherSchedule("Ana Silva", new CivilDate(2025, 0, 1), new CivilDate(2026, 0, 1), 1, 3, "09:00", "12:00", "mornings", times);
        db.replaceScheduleHours(times);
        long hall = db.getOrInsertLocation("Kingdom Hall", 1), square = db.getOrInsertLocation("Square", 2);
        // One ContentValues serves both arrangements: the second changes only location, day and
        // start, so it keeps HourEnd 11:00 and Disabled 0, and the square's column reads
        // 09:00-11:00.
        ContentValues arrangement = new ContentValues();
        arrangement.put("idLocation", hall);
        arrangement.put("DayOfWeek", 1);
        arrangement.put("HourStart", "09:30");
        arrangement.put("HourEnd", "11:00");
        arrangement.put("Disabled", 0);
        db.insertArrangement(arrangement);
        arrangement.put("idLocation", square);
        arrangement.put("DayOfWeek", 2);
        arrangement.put("HourStart", "09:00");
        db.insertArrangement(arrangement);
        // Dated today, so the current month's schedule export includes both service assignments.
        db.saveServiceAssignment2(hall, DateUtils.today(), "09:30", "Rui Costa", "meet early", "G1");
        db.importServiceAssignment(square, DateUtils.today(), "10:00", "12:00", "Ana Silva", "cart");
        db.saveAssignment("Ana Silva", "Rui Costa", new CivilDate(2025, 1, 13), 1, 4, null, 10, "first", 0, 0, 0, null);
        db.closeHelper();
    }

    /** Runs the menu item as a tap does (items in a group need the menu's own item). */
    private static void choose(Activity screen, int id) {
        // Items inside a group are taken from the screen's own options menu and passed to
        // onOptionsItemSelected; when there is no menu or no such item, Robolectric's
        // clickMenuItem runs instead.
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        if (item == null)
            shadowOf(screen).clickMenuItem(id);
        else
            screen.onOptionsItemSelected(item);
    }

    /** The intent the export's thread ends with: opening (Export) or sending (Share) the file. */
    private static Intent finished(Activity screen) throws InterruptedException {
        // Up to 300 rounds 20 ms apart: each idles the main looper, then drains every started
        // activity, skipping intents that are neither VIEW nor SEND.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(started.getAction()) || Intent.ACTION_SEND.equals(started.getAction()))
                    return started;
            Thread.sleep(20);
        }
        // About six seconds passed without the export opening or sharing a file.
        throw new AssertionError("nothing exported");
    }

    /** Runs an export from the screen's menu and reads the workbook written back. */
    private static StyleSheet export(Activity screen, int id) throws Exception {
        choose(screen, id);
        Intent view = finished(screen);
        // Export ends by opening the file; its data Uri is saved in written for part() and for the
        // import test.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        StyleSheet book = new StyleSheet();
        // The written bytes must load as a workbook.
        assertTrue(book.loadFromPath(file(written = view.getData()).getPath()));
        return book;
    }

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The screen of an export: the people list shows the type (0 students, 1 publishers, 2 brothers) last chosen. */
    private static Activity open(Object[] export) {
        // A third element is the people type, stored as idGroupStudents before the screen opens so
        // its list starts on that type; the Integer widens to the long the preference holds.
        if (export.length > 2)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putLong("idGroupStudents", (Integer) export[2]).commit();
        // Unchecked cast: the first element of each export entry is an Activity class.
        return open((Class<? extends Activity>) export[0]);
    }

    /** The text of one part of the file, as a spreadsheet program reads it. */
    private static String part(Uri uri, String name) throws IOException {
        // Reads one XML entry of the xlsx zip, such as a sheet, to check markup StyleSheet doesn't
        // expose.
        try (ZipFile zip = new ZipFile(file(uri))) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts of a row's cells, "|" between them, from column 0 to the last one set. */
    private static String line(StyleSheet.Sheet sheet, int row) {
        StringBuilder text = new StringBuilder();
        // Reads columns 0 to 23 with unset cells as "", then strips the trailing separators; cells
        // "a", "", "b" and nothing after give "a||b".
        for (int c = 0; c < 24; c++)
            text.append(c == 0 ? "" : "|").append(sheet.getRow(row).getString(c, ""));
        return text.toString().replaceAll("\\|+$", "");
    }

    /** Every row of every sheet, to compare two workbooks. */
    private static String text(StyleSheet book) {
        StringBuilder text = new StringBuilder();
        // Rows run from 1 through getRowCount, each prefixed by its sheet name and row number,
        // e.g. "Sheet5: a|b", so two workbooks compare as one string.
        for (int s = 0; s < book.getSheetCount(); s++)
            for (int r = 1; r <= book.getSheet(s).getRowCount(); r++)
                text.append(book.getSheet(s).name).append(r).append(": ").append(line(book.getSheet(s), r)).append('\n');
        return text.toString();
    }

    @Test
    public void everyListExportsItsRows() throws Exception {
        // Rows 5 and 6 hold the two people; column 3 must be a number cell, and row 7 sums column
        // H (index 7) over those two rows.
        StyleSheet.Sheet sheet = export(open(StudentListActivity.class), R.id.cbe_menu_item_sub_print_cbe).getSheet(0);
        assertEquals("Congregation Bible study", sheet.name);
        assertEquals("Ana Silva|||1", line(sheet, 5));
        assertEquals(StyleSheet.CellType.Number, sheet.getRow(5).getType(3));
        assertEquals("Rui Costa|||||||1", line(sheet, 6));
        assertEquals("SUM(H5:H6)", sheet.getRow(7).getCell(7).formula);

        // Row 4 holds the captions and the talks start on row 5.
        sheet = export(open(PublicTalkListActivity.class), R.id.talks_export_list).getSheet(0);
        assertEquals("No.|Title|Subject|My notes", line(sheet, 4));
        assertEquals("1|How well do you know God?|God|note one", line(sheet, 5));
        assertEquals("2|Are you living in the last days? (Disabled)", line(sheet, 6));

        // Name, talks, phone, email, a status text, an empty column, congregation and notes of the
        // visiting speaker.
        sheet = export(open(SpeakerListActivity.class), R.id.id_7f09013a).getSheet(0);
        assertEquals("Paulo Reis|1,2|555 9|p@x.org|Publisher||Norte|speaks well", line(sheet, 5));

        sheet = export(open(AbsenceListActivity.class), R.id.export_spreadsheet).getSheet(0);
        assertEquals("Ana Silva|3/3/25|3/10/25|trip", line(sheet, 4));

        // The publishers who witness in public, one column per arrangement of the square.
        sheet = export(open(ArrangementListActivity.class), 12).getSheet(0);
        // Row 4 starts with the weekday caption, then one column per arrangement of the square,
        // its day and times split by a newline.
        assertEquals("Weekday|Tuesday\n09:00-11:00", line(sheet, 4));
        assertEquals("  Without group", line(sheet, 5));
        // The group caption on row 5 is merged over columns A and B in the sheet's XML.
        assertTrue(part(written, "xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"A5:B5\"/>"));
        // The publisher follows the group caption with a 1 under the arrangement, and row 7 sums
        // that column over rows 5 and 6.
        assertEquals("Ana Silva|1", line(sheet, 6));
        assertEquals("SUM(B5:B6)", sheet.getRow(7).getCell(1).formula);
        // Column widths as StyleSheet reads them back: 32 for the names and 16 for each
        // arrangement.
        assertEquals(32f, sheet.getColumn(0).getWidth(), 0);
        assertEquals(16f, sheet.getColumn(1).getWidth(), 0);

        // The month's meetings by person: the dated one and the weekly arrangement.
        String month = text(export(open(ServiceScheduleActivity.class), Menu.FIRST + 11));
        // The text must name the assigned person and mention the hall on more than three rows:
        // more than four split pieces means at least four occurrences.
        assertTrue(month, month.contains("|Rui Costa") && month.split("\\|Kingdom Hall").length > 4);

        // Opens the detail screen of person _id 2 with the full name it shows.
        Intent person = new Intent(RuntimeEnvironment.getApplication(), StudentDetailActivity.class)
                .putExtra("_id", 2L).putExtra("FullName", "Ana Silva");
        StudentDetailActivity detail = Robolectric.buildActivity(StudentDetailActivity.class, person).setup().get();
        // The first page exports the person's assignments, with the date as 2/13/25.
        assertEquals("2/13/25|Bible reading||Rui Costa", line(export(detail, R.id.export_spreadsheet).getSheet(0), 4));
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        // After switching the pager to page 1, the same menu item exports the availability, its
        // Tuesday hours on row 7.
        assertEquals("•|Tuesday:|09:00➝ 12:00", line(export(detail, R.id.export_spreadsheet).getSheet(0), 7));
    }

    /** Picks the file in Settings → Import, confirms its sheets, and waits for the import. */
    private static void importFile(Uri uri) throws InterruptedException {
        // Opens Settings → Import and taps the import preference, which starts a file picker for a
        // result.
        MainPreferencesBase screen = SecurityTest.openSettings("PREFS_IMPORT");
        SecurityTest.click(screen, "prefImportTables");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Feeding the Uri back as the picker's result makes the screen read that file.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // Confirms the sheet choice dialog with its positive button, which starts the import and
        // its progress dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits up to 300 rounds of 20 ms, idling the looper, while the progress dialog stays
        // shown.
        for (int i = 0; i < 300 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void importableWorkbooksGoBackIntoAnEmptyDatabase() throws Exception {
        // Each entry holds the screen class, its menu id and, for the people list, the type 0, 1
        // or 2 it opens on.
        Object[][] exports = {{StudentListActivity.class, R.id.export_spreadsheet, 0}, {StudentListActivity.class, R.id.export_spreadsheet, 1},
                {StudentListActivity.class, R.id.export_spreadsheet, 2}, {PublicTalkListActivity.class, R.id.talks_export_importable},
                {SpeakerListActivity.class, R.id.id_7f09013e}, {AbsenceListActivity.class, R.id.menu_import_file},
                {ServiceScheduleActivity.class, Menu.FIRST + 13}};
        String[] before = new String[exports.length];
        List<Uri> files = new ArrayList<>();
        for (int i = 0; i < exports.length; i++) {
            // Each workbook's text and Uri are kept before the database goes away.
            StyleSheet book = export(open(exports[i]), (Integer) exports[i][1]);
            before[i] = text(book);
            files.add(written);
        }
        // The birth date reads 3/5/90 from CivilDate(1990, 2, 5), and phone, email and notes close
        // the row.
        assertTrue(before[0], before[0].contains("IMPORT_STUDENTS_MS2: Ana|Silva|0|||1|||||||1|1||||3/5/90||555 1|ana@x.org|n1"));

        // Deletes the database file, so each import writes into an empty database.
        app.deleteDatabase(BaseDatabase.getDatabaseFile(app).getName());
        for (Uri uri : files)
            importFile(uri);
        // Every re-export must read exactly like the first export, sheet by sheet and row by row.
        for (int i = 0; i < exports.length; i++)
            assertEquals(before[i], text(export(open(exports[i]), (Integer) exports[i][1])));
    }

    @Test
    public void shareOffersTheFileToSend() throws Exception {
        Activity screen = open(PublicTalkListActivity.class);
        // Share runs the same export but ends with SEND instead of VIEW.
        choose(screen, R.id.talks_share_list);
        Intent send = finished(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is named from the list title and the filter, with the .xlsx extension.
        assertEquals("Public talks_All.xlsx", file(uri).getName());
        assertTrue(new StyleSheet().loadFromPath(file(uri).getPath()));
        // The notification offers to open the file and to share it again.
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification only, for the shared file.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // Files of plain folders (before Android 11) are offered through the app's FileProvider.
        assertEquals("content://com.service.meetingschedule.provider/files/x.xlsx",
                FileExportUtils.getFileProviderUri(screen, new File(screen.getFilesDir(), "x.xlsx")).toString());
    }
}
