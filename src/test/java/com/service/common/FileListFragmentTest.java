package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import org.robolectric.annotation.Config;

import app.drive.DriveBackupManager;
import app.drive.DriveBackupTest;
import app.drive.GoogleApiStandIn;
import app.drive.PlayServicesStandIn;

/** The file list: a folder of the device, then a Drive folder through the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.TokenService.class)
public class FileListFragmentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static List<String> names(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.listView.getCount(); i++)
            if (list.listView.getItemAtPosition(i) instanceof FileListFragment.FileEntry)
                names.add(((FileListFragment.FileEntry) list.listView.getItemAtPosition(i)).name);
        return names;
    }

    @Test
    public void listsALocalFolderAndADriveFolder() throws Exception {
        File folder = temp.newFolder("exports");
        new File(folder, "old").mkdir();
        new File(folder, "s89.pdf").createNewFile();
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent().putExtra("DefaultFolder", folder.getPath())).setup().get();
        FileListFragment list = (FileListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("..", "old", "s89.pdf"), names(list));

        GoogleApiStandIn google = new GoogleApiStandIn();
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefGoogleApiRootUrl", google.rootUrl()).commit();
            String reports = google.addFile("root", "Reports", null, null);
            google.addFile(reports, "s89.pdf", "application/pdf", new byte[20]);
            google.addFile(reports, "S140.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new byte[30]);
            google.addFile("root", "notes.txt", "text/plain", new byte[5]);
            list.setDriveService(new DriveBackupManager(activity, "ann@example.com"));
            list.setRootPath("ann@example.com");
            DriveBackupTest.await(() -> names(list).contains("Reports"));
            assertEquals(Arrays.asList("Reports", "notes.txt"), names(list));

            list.listView.performItemClick(null, 0, 0);
            DriveBackupTest.await(() -> names(list).contains("s89.pdf"));
            assertEquals(Arrays.asList("..", "S140.xlsx", "s89.pdf"), names(list));
        } finally {
            google.stop();
        }
    }
}
