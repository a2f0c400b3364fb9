/*
 * Drives the settings screens end to end under Robolectric. settings starts MainActivity, asks
 * CommonHelper to open Settings or one of its screens, and builds whichever preference activity
 * the resulting intent names: MainPreferencesBase or MainPreferencesBaseHeader. Tests then click
 * preferences and follow the effects into shared preferences, the backup agent, the alarm and
 * notification managers, the database file with its MediaStore backup, and the import path.
 * talkTitle opens the database again on each call to read talk 1, so it sees what a restore or an
 * import wrote to disk.
 */
package com.service.meetingschedule;

import static com.service.common.security.SecurityTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.QueuedWork;
import android.app.backup.BackupHelper;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.db.BaseDatabase;
import app.export.FileExportUtils;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.preferences.PreferenceBase;
import com.service.common.security.SecurityTest;

import core.AppApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Settings and its screens, the talk reminder, the local backup and the import from a sibling app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The cast gives access to openDatabase and getPrivacyPolicyUrl.
     */
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();

    /** The start screen opens Settings (action null) or one of its screens through CommonHelper. */
    private static PreferenceActivity settings(String action) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (action == null)
            CommonHelper.openSettings(main);
        else
            CommonHelper.openSettingsActivity(main, action);
        // Settings is opened for a result, so its intent is taken from the queue of activities
        // started for a result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The class named in the intent decides which activity is built; the phone and tablet
        // checks below get different ones.
        if (intent.getComponent().getClassName().equals(MainPreferencesBase.class.getName()))
            return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        return Robolectric.buildActivity(MainPreferencesBaseHeader.class, intent).setup().get();
    }

    private static List<String> keys(PreferenceScreen screen) {
        // Keys come back in the order the top-level screen lists them.
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            keys.add(screen.getPreference(i).getKey());
        return keys;
    }

    private String talkTitle() {
        ScheduleDatabase db = (ScheduleDatabase) app.openDatabase(app, false);
        // try-with-resources closes the cursor, and the finally closes the database even when
        // reading the title throws.
        try (Cursor talk = db.loadPublicTalkByNumber(1)) {
            talk.moveToFirst();
            return talk.getString(talk.getColumnIndexOrThrow("Title"));
        } finally {
            db.close();
        }
    }

    @Test
    public void settingsListsItsScreens() {
        PreferenceActivity main = settings(null);
        // A phone shows eleven screens as preferences of one screen, ending with PREFS_ABOUT.
        assertEquals(Arrays.asList("PREFS_GENERAL", "PREFS_LOCALCONGREGATION", "PREFS_CONGREGATION_TASKS", "PREFS_PREDEFINED_TEXTS",
                "PREFS_LANGUAGES", "PREFS_ONLINEBD", "PREFS_LOCALBD", "PREFS_IMPORT", "PREFS_EXPORT", "PREFS_SECURITY", "PREFS_ABOUT"),
                keys(main.getPreferenceScreen()));
        // On a tablet the screens are headers, each naming the fragment that shows it.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        // Rebuilding after the qualifier change yields a header list of ten entries, and About is
        // not among them.
        main = settings(null);
        List<String> fragments = new ArrayList<>();
        for (int i = 0; i < main.getListAdapter().getCount(); i++)
            fragments.add(((PreferenceActivity.Header) main.getListAdapter().getItem(i)).fragment.replaceAll(".*\\.", ""));
        assertEquals(Arrays.asList("GeneralPreferenceFragment", "LocalCongregationPreferenceFragment", "CongregationTasksPreferenceFragment",
                "PredefinedTextsPreferenceFragment", "LanguagePreferenceFragment", "OnlineBDPreferenceFragment", "LocalBDPreferenceFragment",
                "ImportPreferenceFragment", "ExportPreferenceFragment", "SecurityPreferenceFragment"), fragments);
    }

    @Test
    public void eachRegisteredActionOpensItsScreenOnPhoneAndTablet() {
        // The list also holds export sub-screens that the top-level screen does not list.
        String[] actions = {"PREFS_GENERAL", "PREFS_LOCALCONGREGATION", "PREFS_CONGREGATION_TASKS", "PREFS_PREDEFINED_TEXTS", "PREFS_IMPORT",
                "PREFS_EXPORT", "PREFS_EXPORT_S89_PDF", "PREFS_EXPORT_S89_EXCEL", "PREFS_EXPORT_S99", "PREFS_EXPORT_S140_EXCEL"};
        // Each action is tried under both a phone-sized and a tablet-sized configuration.
        for (String qualifiers : new String[]{"w320dp-h470dp", "w1024dp-h768dp"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            for (String action : actions) {
                PreferenceActivity screen = settings(action);
                // MainPreferencesBase shows its own screen, while the header activity shows the
                // screen inside its first fragment.
                PreferenceScreen shown = screen instanceof MainPreferencesBase ? screen.getPreferenceScreen()
                        : ((PreferenceFragment) screen.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
                // The message names the qualifiers and the action, so a failure points at the
                // exact combination.
                assertTrue(qualifiers + " " + action, shown.getPreferenceCount() > 0);
            }
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePrivacyPolicy() {
        // The screen is opened through SecurityTest's helper instead of settings.
        PreferenceActivity about = SecurityTest.openSettings(PreferenceBase.ACTION_PREFS_ABOUT);
        assertEquals("Version 1.0", about.findPreference("prefAboutVersion").getSummary().toString());
        click(about, "prefAboutPrivacy");
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy entry must start a VIEW intent whose data is exactly the application's
        // privacy policy URL.
        assertEquals(app.getPrivacyPolicyUrl(app), privacy.getDataString());
    }

    /** The system backup keeps the default preferences file; on a new device it writes it back and reloads, then onRestoreFinished. */
    @Test
    public void nameOrderIsInTheSystemBackupAndComesBack() throws Exception {
        // Toggles last-name-first once. changed is the opposite of the resource default, which is
        // the value expected after one click from a fresh install.
        click(settings("PREFS_GENERAL"), "prefConfLastNameFirst");
        boolean changed = !app.getResources().getBoolean(R.bool.lastNameFirstDefault);
        assertEquals(changed, BaseDatabase.isLastNameFirst(app));
        // The controller runs the agent's onCreate, which registers its helpers.
        MyBackupAgentLocal agent = BackupAgentController.of(new MyBackupAgentLocal()).create().get();
        // Reflection reaches the helper registered under "prefDefault" and the preference groups
        // it backs up; files[0] is the first of them.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("prefDefault"), "mPrefGroups");
        // waitToFinish flushes pending apply() writes, so the XML on disk holds the toggled value
        // before it is copied.
        QueuedWork.waitToFinish();
        File file = new File(app.getDataDir(), "shared_prefs/" + files[0] + ".xml");
        byte[] backup = Files.readAllBytes(file.toPath());
        // Deleting the file stands for a new device, and the value falls back to the default.
        app.deleteSharedPreferences(files[0]);
        assertEquals(!changed, BaseDatabase.isLastNameFirst(app));
        Files.write(file.toPath(), backup);
        // The context is made to read its preferences from disk again; without this the deleted
        // state would stay in memory.
        ReflectionHelpers.callInstanceMethod(app.getBaseContext(), "reloadSharedPreferences");
        // The system calls onRestoreFinished after a restore, so the test calls it too.
        agent.onRestoreFinished();
        assertEquals(changed, BaseDatabase.isLastNameFirst(app));
    }

    @Test
    public void reminderArmsAnAlarmWhoseReceiverPostsTheNotification() throws Exception {
        ScheduleDatabase db = new ScheduleDatabase(app, false).open();
        ContentValues invitation = new ContentValues();
        // MainActivityTest.person inserts a person and returns the id used as idStudent.
        invitation.put("idStudent", MainActivityTest.person(db, "Silas", "Stone"));
        invitation.put("Hour", "10:00");
        DateUtils.today().putValues(invitation);
        // The invitation has a single date, today, so a reminder run finds it.
        db.addInvitation(invitation, Collections.singletonList(DateUtils.today()), null);
        db.closeHelper();
        // With the permission granted, the receiver is allowed to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Turning on the talk reminder is what schedules the alarm.
        click(settings("PREFS_GENERAL"), "prefPublicTalkReminder");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // FLAG_NO_CREATE only finds a pending intent that already exists, so equality proves the
        // alarm uses the receiver's own one; it repeats every seven days.
        assertEquals(AlarmReceiver.findPendingIntent(app, PendingIntent.FLAG_NO_CREATE), alarm.operation);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Alarms are lost with a new device: a restore of the settings arms it again.
        alarms.cancel(alarm.operation);
        // A new agent attached to the app context by reflection, then created and told the restore
        // has finished, stands in for a real restore.
        MyBackupAgentLocal agent = new MyBackupAgentLocal();
        ReflectionHelpers.callInstanceMethod(agent, "attach", ReflectionHelpers.ClassParameter.from(Context.class, app));
        agent.onCreate();
        agent.onRestoreFinished();
        // Sending the operation of the newly scheduled alarm broadcasts to AlarmReceiver, and the
        // idle delivers it.
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("invitations_talks", notification.getChannelId());
        // The notification text is the invited person's full name, first name then last name.
        assertEquals("Silas Stone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void changeIsBackedUpRestoredAndSent() throws Exception {
        // Turns on automatic local backup before the database is changed.
        click(settings(PreferenceBase.ACTION_PREFS_LOCALBD), LocalBDPreference.KeyPrefDBLocalBackupAuto);
        ((ScheduleDatabase) app.openDatabase(app, false)).savePublicTalk(1, "Before");
        // Two seconds of looper time let the delayed automatic backup run after the change to
        // "Before".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // From Android 11 on the backup is a row of the system's MediaStore (Robolectric's stand-in for it).
        Uri backup = LocalBDPreference.GetRestoreUri(app).backupUri;
        // Not closed: closing a MediaStore stream needs java.io opened to Robolectric.
        assertArrayEquals(Files.readAllBytes(BaseDatabase.getDatabaseFile(app).toPath()),
                app.getContentResolver().openInputStream(backup).readAllBytes());

        ((ScheduleDatabase) app.openDatabase(app, false)).savePublicTalk(1, "After");
        // The title is now "After", and no backup has been taken since the change.
        PreferenceActivity local = settings(PreferenceBase.ACTION_PREFS_LOCALBD);
        // Restore asks for confirmation; the positive button and an idle complete it from the
        // backup.
        click(local, "prefDBLocalRestore");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored file brings back the title that was backed up.
        assertEquals("Before", talkTitle());

        click(local, "prefDBLocalSend");
        // The started activity carries the share intent as its EXTRA_INTENT, which streams the
        // same backup uri.
        Intent send = shadowOf(local).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(backup, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void importScreenTakesASiblingAppsAnswer() throws InterruptedException {
        ((ScheduleDatabase) app.openDatabase(app, false)).savePublicTalk(1, "Sibling");
        PreferenceActivity screen = settings("PREFS_IMPORT");
        // Idling lets the import screen finish its start-up before the import is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // This app's own package name stands as the sibling app the import asks.
        ImportPreferenceBase.callImport(screen, screen.getPackageName());
        // The sibling's AlarmReceiver (this app's here) answers with a copy of its data; a later change is gone once it is imported.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ((ScheduleDatabase) app.openDatabase(app, false)).savePublicTalk(1, "Here");
        // Polls for the toast up to 100 times with a 30 ms sleep, idling between tries so the
        // import's answer can arrive.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        assertEquals(app.getString(R.string.importDone), ShadowToast.getTextOfLatestToast());
        // "Sibling" wins over "Here" because the answer was taken before the later change, and
        // importing it replaces that change.
        assertEquals("Sibling", talkTitle());
    }
}
