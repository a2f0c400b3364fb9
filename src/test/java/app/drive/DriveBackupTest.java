/*
 * Runs the Online backup settings screen under Robolectric against a GoogleApiStandIn server and
 * the PlayServicesStandIn availability and token shadows. Each test first writes that server's
 * root URL into the default preferences, because the app reads its Drive calls' base from there.
 * Drive replies reach the main looper from a worker thread, so the tests wait on them through
 * await, which alternates short sleeps with idling the looper. The cases are: sign-in switching on
 * automatic backup, then backup, restore of a chosen file and deletion; a full quota; and two
 * database handles saving into one automatic slot.
 */
package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;
import com.service.meetingschedule.ScheduleDatabase;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.BaseDatabase;
import core.AppApplication;

import static com.service.common.security.SecurityTest.click;
import static com.service.common.security.SecurityTest.openSettings;

/** Settings → Online backup, against the stand-ins for Google sign-in, its token service and Drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Availability.class, PlayServicesStandIn.TokenService.class})
public class DriveBackupTest {
    // Account name handed back by the sign-in result and stored as the default account in the
    // tests that skip sign-in.
    static final String ACCOUNT = "ann@example.com";
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
    // Created before each test and stopped after it, so files added in one test never reach the
    // next.
    private GoogleApiStandIn google;

    @Before
    public void startGoogle() throws Exception {
        google = new GoogleApiStandIn();
        // Points Drive calls at this test's server and keeps local automatic backup off during the
        // test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefGoogleApiRootUrl", google.rootUrl())
                .putBoolean("prefDBLocalBackupAuto", false).commit();
    }

    @After
    public void stopGoogle() {
        // Stops the server started for this test.
        google.stop();
    }

    /** Runs the main looper until done holds: Drive calls answer there from a worker thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds 10 ms apart, about five seconds in all; idling the main looper each
        // round lets posted Drive callbacks run, and the final assertTrue fails the test if done
        // never came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Reads the Title column of the first row returned for talk number 1, closing the cursor
    // before returning.
    private static String talkTitle(ScheduleDatabase db) {
        Cursor talk = db.loadPublicTalkByNumber(1);
        talk.moveToFirst();
        String title = talk.getString(talk.getColumnIndexOrThrow("Title"));
        talk.close();
        return title;
    }

    @Test
    public void changeIsBackedUpChosenRestoredAndBackupsDeleted() throws Exception {
        // Seeds an older backup so restore later has two files to offer.
        google.addFile("appDataFolder", "datas", "application/octet-stream", new byte[]{1});
        // Moves the seeded file's modified time back one day (86400000 ms), so the backup made
        // below is the newer one and lists first.
        google.appDataFiles().get(0).modified -= 86400000L;
        // Choosing the account starts sign-in for a result; feeding RESULT_OK back with the
        // sign-in result finishes it as a user would.
        MainPreferencesBase online = openSettings(PreferenceBase.ACTION_PREFS_ONLINEBD);
        click(online, "prefDBOnlineAccountDefault");
        ShadowActivity.IntentForResult signIn = shadowOf(online).getNextStartedActivityForResult();
        shadowOf(online).receiveResult(signIn.intent, Activity.RESULT_OK, PlayServicesStandIn.signInResult(online, ACCOUNT));
        // Drive access granted: automatic backup comes on.
        await(((CheckBoxPreference) online.findPreference("prefDBOnlineBackupAuto"))::isChecked);

        // Saving a talk should trigger the automatic backup; idling two seconds lets any delayed
        // work posted by the save run, and await waits for the upload to become the second file.
        ScheduleDatabase db = (ScheduleDatabase) app.openDatabase(app, false);
        db.savePublicTalk(1, "Before");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> google.appDataFiles().size() == 2);
        // The new backup carries the name of the local database file.
        assertEquals(BaseDatabase.getDatabaseFile(app).getName(), google.appDataFiles().get(1).name);
        // Changed after the backup, so reading "Before" after the restore proves the backup's
        // content came back.
        db.savePublicTalk(1, "After");

        click(online, "prefDBOnlineRestore");
        // The progress dialog, then the choice of the two backups, newest first.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        // Dialog 0 is the progress dialog and dialog 1 the list of backups.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(2, chooser.getListView().getCount());
        // Position 0 is the newest file, the backup made above.
        chooser.getListView().performItemClick(null, 0, 0);
        // The progress dialog's positive button becomes visible only once the restore has ended;
        // clicking it must close the dialog.
        Button ok = progress.getButton(ProgressDialog.BUTTON_POSITIVE);
        await(() -> ok.getVisibility() == View.VISIBLE);
        ok.performClick();
        assertFalse(progress.isShowing());
        // Opened again so the restored file is what gets read.
        db = (ScheduleDatabase) app.openDatabase(app, false);
        assertEquals("Before", talkTitle(db));
        db.close();

        // Delete asks for confirmation first; its positive button starts the deletion, and the
        // toast marks its end.
        click(online, "prefDBOnlineDelete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.backupsDeleted).equals(ShadowToast.getTextOfLatestToast()));
        // Both the seeded file and the new backup are gone.
        assertTrue(google.appDataFiles().isEmpty());
    }

    @Test
    public void fullDriveStopsTheBackupWithItsMessage() throws Exception {
        // An account is already marked as chosen, so the manual backup starts without a sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", ACCOUNT).commit();
        // Opening and closing the database creates its file, giving the backup something to
        // upload.
        app.openDatabase(app, false).close();
        // With setQuota(100) the upload must fail: the error dialog carries the quota message and
        // no file is stored.
        google.setQuota(100);
        click(openSettings(PreferenceBase.ACTION_PREFS_ONLINEBD), "prefDBOnlineBackup");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.storageQuotaExceeded)));
        assertTrue(google.appDataFiles().isEmpty());
    }

    /**
     * Each screen's database has its own manager: two automatic backups of one slot made at once
     * leave one file, beside the manual backup.
     */
    @Test
    public void automaticBackupsOfOneSlotShareOneFileBesideTheManualOne() throws Exception {
        // Account preset and automatic backup already on, so saves upload without passing through
        // sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", ACCOUNT).putBoolean("prefDBOnlineBackupAuto", true).commit();
        // Two separate handles to one database, each with its own backup manager.
        ScheduleDatabase db = (ScheduleDatabase) app.openDatabase(app, false);
        ScheduleDatabase other = (ScheduleDatabase) app.openDatabase(app, false);
        MainPreferencesBase online = openSettings(PreferenceBase.ACTION_PREFS_ONLINEBD);
        // A manual backup first, so the folder holds exactly one file before the automatic ones.
        click(online, "prefDBOnlineBackup");
        await(() -> google.appDataFiles().size() == 1);
        // Both handles save one after the other; after the two-second idle their automatic backups
        // must have landed in a single file.
        db.savePublicTalk(1, "First");
        other.savePublicTalk(1, "Second");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Restore lists the folder: two entries, the manual backup and the one automatic file.
        click(online, "prefDBOnlineRestore");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // File 0 is the manual backup, marked AutoSave false; file 1, the automatic one, must hold
        // exactly the current local database bytes, so it carries the later of the two saves.
        assertEquals("false", google.appDataFiles().get(0).appProperties.get("AutoSave"));
        assertArrayEquals(Files.readAllBytes(BaseDatabase.getDatabaseFile(app).toPath()), google.appDataFiles().get(1).content);
    }
}
