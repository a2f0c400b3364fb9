/*
 * Seeds a schedule database with four students and one midweek week, runs FormExport for the S-89
 * PDF, S-89 Excel and S-140 Excel outputs, and reads the files back to check names, dates and
 * checkbox states. Form PDFs are built with iText inside a per-test temporary folder. The static
 * root holds that folder's path so that the Files provider and serve can map content uris onto its
 * files. setUp must run first in each test: it sets root, registers the provider and writes the
 * students and assignments. Helpers store a picked form in preferences, run the export, and turn
 * PDF annotations or workbook cells into plain strings for the assertions.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.security.SecurityTest;
import com.service.meetingschedule.preferences.ExportPreference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.drive.DriveBackupTest;
import app.drive.GoogleApiStandIn;
import app.drive.PlayServicesStandIn;
import app.export.FileExportUtils;
import xlsx.StyleSheet;

/**
 * A midweek week with a Bible reading (Ana) and a starting-a-conversation part (Bea with Cris)
 * made into S-89 slips (PDF and Excel) and the S-140 schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class FormExportTest {
    /** The 15th of next month: its week is listed on the start screen whatever today is. */
    private static final DateUtils.CivilDate DATE = new DateUtils.CivilDate(DateUtils.today().year, DateUtils.today().month, 15);
    static {
        // The date is first built in the current month and then moved one month ahead here; day 15
        // exists in every month.
        DATE.addMonths(1);
    }
    /**
     * Static because Robolectric, not the test, creates the provider instances, and the static
     * helpers need the current test's folder too; setUp reassigns it for each test.
     */
    private static File root;
    /**
     * A fresh directory for each test, deleted afterwards, so files exported by one test can never
     * satisfy another test's existence checks.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Built in setUp and used as the context for the database, preferences, resources and
     * resolver.
     */
    private Activity activity;

    /**
     * Stands in for the document and media providers: the last segment of a uri names a file in
     * root, and an insert makes the uri of its display name. The files' streams are handed out by
     * the resolver (serve).
     */
    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(root, uri.getLastPathSegment());
            // A missing file yields no cursor at all rather than an empty one.
            if (!file.isFile())
                return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Any column whose name ends in "size" gets the file length and every other column
            // gets the file name; for a 1200-byte form.pdf, a projection of display name and size
            // gives the row {"form.pdf", 1200L}.
            for (int i = 0; i < row.length; i++)
                row[i] = projection[i].endsWith("size") ? (Object) file.length() : file.getName();
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The display name becomes the new uri's last segment, so later queries and streams on
            // that uri resolve to root/<display name>; every other value is ignored.
            Uri row = Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Streams are registered at insert time, so the exporter can open an output stream on
            // the returned uri straight away and write into root.
            return serve(getContext().getContentResolver(), row, new File(root, row.getLastPathSegment()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deleting and updating change nothing and report zero rows.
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

    /** Hands out file's streams for uri. */
    public static Uri serve(ContentResolver resolver, Uri uri, File file) {
        // The supplier runs on each open, so every reader gets a new stream from the start of the
        // file; the checked IOException is wrapped because a supplier cannot throw it.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Each open creates the file or truncates it before writing.
        shadowOf(resolver).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    @Before
    public void setUp() {
        // This must happen before the providers are used or any form is written, since both
        // resolve files against root.
        root = folder.getRoot();
        // One provider class serves both authorities, so exported media and picked forms share the
        // same folder.
        Robolectric.setupContentProvider(Files.class, "media");
        Robolectric.setupContentProvider(Files.class, "forms");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so that posting notifications is permitted during the exports.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScheduleDatabase db = new ScheduleDatabase(activity, false);
        db.open();
        // ids follows the order of names, so ids[2] is the third student and ids[3] the fourth.
        long[] ids = new long[4];
        String[] names = {"Ana", "Bea", "Cris", "Davi"};
        for (int i = 0; i < ids.length; i++) {
            ContentValues student = new ContentValues();
            student.put("FirstName", names[i]);
            student.put("Favorite", 0);
            ids[i] = db.insertStudent(student);
        }
        // The fourth student's id is passed twice and the third's once; the S-140 test later
        // expects the fourth student alone in one cell and paired with the third in another.
        db.addMidweekAssignment(db.buildMidweekValues(DATE, ids[3], 0, 0, 0, 0, 0, 0, 0, 0, ids[3], ids[2], 0, 1, 1, null));
        // These two rows produce, in this order, the two slips that the S-89 tests read with the
        // suffixes _1 and _2.
        db.saveAssignment("Ana", null, DATE, 1, 4, null, 10, null, 0, 0, 0, null);
        db.saveAssignment("Bea", "Cris", DATE, 2, 3, null, 20, null, 0, 0, 0, null);
        // The helper is closed so that the export opens the database on its own.
        db.closeHelper();
    }

    /** The S-89 PDF: one page per slip of the picked one-slip form, its fields filled by their names. */
    @Test
    public void s89PdfFillsTheForm() throws Exception {
        // The exported PDF suffixes each field with its slip's page number, so name_v2023 on page
        // 2 becomes name_v2023_2; the checkbox names decide which boxes are ticked, which is why
        // header_title_v2023 reads /Yes on slip 1 and /Off on slip 2.
        pickForm(new String[]{"name_v2023", "message_v2023", "caption_v2023"}, "label_v2023", "header_title_v2023", "subtitle_default",
                "empty_text_default");

        // Two assignments mean two slips, and so two pages.
        Map<String, String> values = exportSlips(2);
        assertEquals("Ana", values.get("name_v2023_1"));
        assertEquals("/Yes", values.get("header_title_v2023_1"));
        assertEquals("Bea", values.get("name_v2023_2"));
        assertEquals("Cris", values.get("message_v2023_2"));
        assertEquals(DATE.formatDate(activity), values.get("caption_v2023_2"));
        assertEquals("/Yes", values.get("subtitle_default_2"));
        assertEquals("/Yes", values.get("empty_text_default_2"));
        assertEquals("/Off", values.get("header_title_v2023_2"));
    }

    /** With the four-slip form on, both slips share one page, each in its card's fields. */
    @Test
    public void s89PdfFourPerPageFillsTheCards() throws Exception {
        // Here the form's fields already carry card suffixes _1 and _2; the export adds the page
        // suffix, so name_v2023_2 on page 1 becomes name_v2023_2_1.
        pickForm(new String[]{"name_v2023_1", "name_v2023_2", "message_v2023_2", "caption_v2023_2"}, "header_v2023_1",
                "empty_default_2", "subtitle_default_2");
        // This box makes the export use the four-slip uri instead of the one-slip uri.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefExportS89x4", true).commit();

        Map<String, String> values = exportSlips(1);
        assertEquals("Ana", values.get("name_v2023_1_1"));
        assertEquals("/Yes", values.get("header_v2023_1_1"));
        assertEquals("Bea", values.get("name_v2023_2_1"));
        assertEquals("Cris", values.get("message_v2023_2_1"));
        assertEquals(DATE.formatDate(activity), values.get("caption_v2023_2_1"));
        assertEquals("/Yes", values.get("empty_default_2_1"));
        assertEquals("/Yes", values.get("subtitle_default_2_1"));
    }

    /** A PDF without fields shows the filler's "no form fields" message; one without markers is reported. */
    @Test
    public void pdfThatIsNoFormOrUnknownMakesNoSlips() throws Exception {
        // No texts and no checks give a PDF with a page but not a single field.
        pickForm(new String[0]);
        FormExport.export(activity, FormExport.S89_PDF, DATE);
        assertEquals(activity.getString(R.string.noFormFields), message());

        // Fields named "Name" and "Date" carry none of the names the filler expects, so the test
        // expects a NotRecognized copy in root, a formNotRecognized message and no slips file.
        pickForm(new String[]{"Name", "Date"});
        FormExport.export(activity, FormExport.S89_PDF, DATE);
        assertTrue(new File(root, "NotRecognized_formpdf.pdf").isFile());
        assertTrue(message().startsWith(activity.getString(R.string.formNotRecognized)));
        assertFalse(new File(root, output(FormExport.S89_PDF, ".pdf")).exists());
    }

    /**
     * On Android 10 the four-slip form entry picks in the app's own list: a form PDF from a Drive folder is downloaded,
     * turns the box on and is filled by the export; a Drive PDF without fields is refused.
     */
    @Test
    @Config(shadows = {PlayServicesStandIn.Availability.class, PlayServicesStandIn.TokenService.class})
    public void fourSlipFormPickedFromDriveIsDownloadedAndFilled() throws Exception {
        // Forces the Android 10 branch of the settings screen; the finally block resets the value
        // so that later tests do not run at this level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        GoogleApiStandIn google = new GoogleApiStandIn();
        try {
            // Points the app's Drive API calls at the local server for the rest of the test.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefGoogleApiRootUrl", google.rootUrl()).commit();
            // The listing is expected to show the folder at row 0 and, inside it, Blank.pdf at row
            // 1 and S-89-4.pdf at row 2, which pickFromDrive relies on.
            String forms = google.addFile("root", "Forms", null, null);
            google.addFile(forms, "S-89-4.pdf", "application/pdf", java.nio.file.Files.readAllBytes(form("drive.pdf",
                    new String[]{"name_v2023_1", "name_v2023_2", "message_v2023_2"}, "header_v2023_1").toPath()));
            google.addFile(forms, "Blank.pdf", "application/pdf", java.nio.file.Files.readAllBytes(form("blank.pdf", new String[0]).toPath()));
            PreferenceActivity screen = SecurityTest.openSettings("PREFS_EXPORT");
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("prefExportS89x4");

            // Row 2 is S-89-4.pdf, the form that has fields.
            pickFromDrive(screen, 2);
            assertTrue(box.isChecked());
            assertTrue(box.getSummaryOn().toString().endsWith("S-89-4.pdf"));
            FormExport.export(activity, FormExport.S89_PDF, DATE);
            // The file is written to the export folder from the preferences rather than to root,
            // so its path is built from that folder.
            File slips = new File(ExportPreference.GetExportS89PdfFolder(activity).getFile(), output(FormExport.S89_PDF, ".pdf"));
            Map<String, String> values = fieldValues(new PdfReader(slips.getAbsolutePath()));
            assertEquals("Ana", values.get("name_v2023_1_1"));
            assertEquals("Cris", values.get("message_v2023_2_1"));

            // The box is still on from the first pick, so this click turns it off; the click
            // inside pickFromDrive then turns it on again and reopens the list.
            SecurityTest.click(screen, "prefExportS89x4");
            pickFromDrive(screen, 1);
            assertEquals(activity.getString(R.string.noFormFields), message());
            assertFalse(box.isChecked());
        } finally {
            // Runs even when an assertion fails, so the server is stopped and the SDK level is
            // reset.
            google.stop();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /** Turns the four-slip box on, signs in to Drive in the list it opens and takes the entry at row of "Forms". */
    private static void pickFromDrive(PreferenceActivity screen, int row) throws Exception {
        SecurityTest.click(screen, "prefExportS89x4");
        // Clicking the box starts the file list for a result; its intent is replayed to build that
        // activity.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, pick.intent).setup().get();
        // This menu item starts the sign-in, whose result is then fed straight back.
        shadowOf(files).clickMenuItem(android.R.id.button2);
        ShadowActivity.IntentForResult signIn = shadowOf(files).getNextStartedActivityForResult();
        shadowOf(files).receiveResult(signIn.intent, Activity.RESULT_OK, PlayServicesStandIn.signInResult(files, "ann@example.com"));
        ListView list = files.findViewById(android.R.id.list);
        // The listing loads asynchronously, so the test polls until the folder appears at row 0.
        DriveBackupTest.await(() -> String.valueOf(list.getItemAtPosition(0)).equals("Forms"));
        list.performItemClick(null, 0, 0);
        // Blank.pdf at row 1 shows that the folder's contents have loaded before a row is clicked.
        DriveBackupTest.await(() -> String.valueOf(list.getItemAtPosition(1)).equals("Blank.pdf"));
        list.performItemClick(null, row, row);
        // The list finishes only after the chosen file has been handled, so its result is ready
        // once this returns.
        DriveBackupTest.await(files::isFinishing);
        // Hands the list's result code and intent back to the settings screen as if the picker had
        // returned normally.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    /** S-89 Excel: the slips on the cards of the template, at the cells of the settings. */
    @Test
    public void s89ExcelWritesTheCards() throws Exception {
        // No form is picked here; this export writes onto its own template.
        FormExport.export(activity, FormExport.S89_EXCEL, DATE);

        // cell takes the column, then the row, so the second slip sits five columns to the right
        // of the first on the same rows.
        StyleSheet.Sheet sheet = sheet(output(FormExport.S89_EXCEL, ".xlsx"));
        assertEquals("Ana", cell(sheet, 1, 1));
        assertEquals(activity.getString(R.string.colDayCbs_StudentReading), cell(sheet, 1, 4));
        assertEquals("X", cell(sheet, 2, 14));
        assertEquals("Bea", cell(sheet, 6, 1));
        assertEquals("Cris", cell(sheet, 6, 2));
        assertEquals(DATE.formatDate(activity), cell(sheet, 6, 3));
        assertEquals(activity.getString(R.string.colDayMS_StudentStart), cell(sheet, 6, 4));
    }

    /**
     * S-140 Excel from the week's menu on the start screen: the week's persons and the parts by
     * hall on the first card of the template.
     */
    @Test
    public void s140ExcelWritesTheWeek() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The menu id is 2 plus the form index, and the anonymous item supplies the menu info that
        // RoboMenuItem lacks, pointing at list position 1, the row this test uses for the week.
        assertTrue(main.onContextItemSelected(new RoboMenuItem(2 + FormExport.S140_EXCEL) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, list.getItemIdAtPosition(1));
            }
        }));

        StyleSheet.Sheet sheet = sheet(output(FormExport.S140_EXCEL, ".xlsx"));
        assertEquals(DATE.formatDate(activity), cell(sheet, 1, 3));
        assertEquals("Davi", cell(sheet, 10, 3));
        assertEquals("Ana", cell(sheet, 10, 13));
        // A part with two persons is written as the two names joined by a slash.
        assertEquals("Bea/Cris", cell(sheet, 10, 16));
        assertEquals("Davi/Cris", cell(sheet, 10, 26));
    }

    /** The file name of form (as the menu names it) for the week. */
    private String output(int form, String extension) {
        // The name is the form's menu entry, a space, then the formatted week date, run through
        // sanitizeFileName; every export check locates its file this way.
        String title = activity.getResources().getStringArray(R.array.forms_menu)[form] + " " + DATE.formatDate(activity);
        return FileExportUtils.sanitizeFileName(title) + extension;
    }

    /**
     * Picks as the one-slip and the four-slip form a PDF with a page, a text field for each of texts and a checkbox
     * for each of checks.
     */
    private void pickForm(String[] texts, String... checks) throws Exception {
        File file = form("form.pdf", texts, checks);
        Uri uri = serve(activity.getContentResolver(), Uri.parse("content://forms/" + file.getName()), file);
        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Both form preferences point to the same file, so the prefExportS89x4 box alone decides
        // which one the export reads.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefExportS89x1Uri", uri.toString())
                .putString("prefExportS89x4Uri", uri.toString()).commit();
    }

    /** Writes to root, under name, a PDF with a page, a text field for each of texts and a checkbox for each of checks. */
    private static File form(String fileName, String[] texts, String... checks) throws Exception {
        File file = new File(root, fileName);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // iText will not close a document that has no content, so this paragraph gives the form
        // its single page.
        document.add(new Paragraph("S-89"));
        // Each field first lowers y by 30, and since arguments are evaluated left to right the box
        // spans y to y + 20: the first field gets 730 to 750, the second 700 to 720, and the
        // checkboxes continue below the text fields.
        int y = 760;
        for (String name : texts)
            writer.addAnnotation(new TextField(writer, new Rectangle(100, y -= 30, 300, y + 20), name).getTextField());
        for (String name : checks)
            writer.addAnnotation(new RadioCheckField(writer, new Rectangle(100, y -= 30, 120, y + 20), name, "Yes").getCheckField());
        document.close();
        return file;
    }

    /** Exports the week's S-89 PDF, checks its page count and gives its fields' values. */
    private Map<String, String> exportSlips(int pages) throws Exception {
        FormExport.export(activity, FormExport.S89_PDF, DATE);
        PdfReader reader = new PdfReader(new File(root, output(FormExport.S89_PDF, ".pdf")).getAbsolutePath());
        assertEquals(pages, reader.getNumberOfPages());
        Map<String, String> values = fieldValues(reader);
        // The reader is closed only after every value has been copied into the map.
        reader.close();
        return values;
    }

    /**
     * Maps each annotation's /T name to String.valueOf of its /V: a text field gives its string, a
     * checkbox a name such as /Yes or /Off, and a field without a value gives "null"; a name
     * repeated on later pages overwrites the earlier value.
     */
    private static Map<String, String> fieldValues(PdfReader reader) {
        Map<String, String> values = new HashMap<>();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
            for (int i = 0; i < annots.size(); i++) {
                PdfDictionary field = annots.getAsDict(i);
                values.put(field.getAsString(PdfName.T).toUnicodeString(), String.valueOf(field.get(PdfName.V)));
            }
        }
        return values;
    }

    private static String message() {
        // Reads the latest alert dialog, which is how the export reports why it made no slips.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static StyleSheet.Sheet sheet(String name) throws Exception {
        StyleSheet book = new StyleSheet();
        // The assertion fails the test if the workbook cannot be loaded, so a missing or broken
        // export is not read as empty cells.
        assertTrue(book.loadFromPath(new File(root, name).getAbsolutePath()));
        return book.findSheetById(1);
    }

    private static String cell(StyleSheet.Sheet sheet, int col, int row) {
        // getOrCreateRow never returns null for an empty row, and an empty cell gives the null
        // default, so an absent value fails assertEquals with a clear message.
        return sheet.getOrCreateRow(row).getString(col, null);
    }
}
