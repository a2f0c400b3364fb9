/*
 * Opens FileListActivity with the intent FileExportUtils.getPickerIntent builds and checks the
 * entries FileListFragment lists. First a temporary device folder, named by the prefExportS99File
 * preference, must list once, its ".." entry first; then the menu switches to Drive, and after
 * sign-in the Drive folder tree served by GoogleApiStandIn is listed and opened. Waits for Drive
 * use DriveBackupTest.await, since replies come back on the main looper.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.drive.DriveBackupTest;
import app.drive.GoogleApiStandIn;
import app.drive.PlayServicesStandIn;
import app.export.FileExportUtils;

/**
 * The in-app file list, opened with the app's own picker intent: a folder of the device, then a
 * Drive folder through the sign-in and Drive stand-ins. FormExportTest picks a form from Drive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Availability.class, PlayServicesStandIn.TokenService.class})
public class FileListFragmentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // Only FileEntry items are counted; any other list rows are skipped.
    private static List<String> names(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++)
            if (list.listView.getItemAtPosition(i) instanceof FileListFragment.FileEntry)
                names.add(((FileListFragment.FileEntry) list.listView.getItemAtPosition(i)).name);
        return names;
    }

    /** How many texts on screen read text. */
    private static int shown(View view, String text) {
        // Counts visible TextViews whose text equals text, walking down view groups; a hidden view
        // adds nothing, together with everything inside it.
        if (!view.isShown())
            return 0;
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        int count = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            count += shown(((ViewGroup) view).getChildAt(i), text);
        return count;
    }

    @Test
    public void listsALocalFolderOnceThenADriveFolder() throws Exception {
        // A subfolder and one file, so folders and files both show up in the list.
        File folder = temp.newFolder("exports");
        new File(folder, "old").mkdir();
        new File(folder, "s89.pdf").createNewFile();
        Context app = RuntimeEnvironment.getApplication();
        // The picker intent takes its folder from prefExportS99File.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefExportS99File", folder.getPath()).commit();
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                FileExportUtils.getPickerIntent(app, null, "prefExportS99File", 8, 64)).setup().get();
        FileListFragment list = (FileListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Idles 200 ms of looper time so the folder listing can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("..", "old", "s89.pdf"), names(list));
        // "old" must appear on screen once, not repeated elsewhere in the window.
        assertEquals(1, shown(activity.getWindow().getDecorView(), "old"));

        GoogleApiStandIn google = new GoogleApiStandIn();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefGoogleApiRootUrl", google.rootUrl()).commit();
            // addFile returns the new folder's id, used below as parent of the two files.
            String reports = google.addFile("root", "Reports", null, null);
            google.addFile(reports, "s89.pdf", "application/pdf", new byte[20]);
            google.addFile(reports, "S140.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new byte[30]);
            google.addFile("root", "notes.txt", "text/plain", new byte[5]);
            // This menu item switches the list to Drive and starts sign-in for a result.
            shadowOf(activity).clickMenuItem(android.R.id.button2);
            ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                    PlayServicesStandIn.signInResult(activity, "ann@example.com"));
            // The Drive root lists only the folder; the root's text file is not among the entries.
            DriveBackupTest.await(() -> names(list).contains("Reports"));
            assertEquals(Arrays.asList("Reports"), names(list));

            // Opening Reports lists ".." and then both files.
            list.listView.performItemClick(null, 0, 0);
            DriveBackupTest.await(() -> names(list).contains("s89.pdf"));
            assertEquals(Arrays.asList("..", "S140.xlsx", "s89.pdf"), names(list));
        } finally {
            // Stopped in finally, so the server ends even when an assertion fails.
            google.stop();
        }
    }
}
