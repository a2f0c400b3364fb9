package com.service.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.service.meetingschedule.R;

import app.drive.DriveBackupManager;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Picks a file from the device storage, or with "FilterTypeFile" -1 a folder, where
 * FileExportUtils does not use the system pickers. The list opens in "DefaultFolder" and the path
 * picked comes back in the "FileName" extra. A file can also be picked from Google Drive, after a
 * read-only sign-in (SIGN_IN); a Drive consent screen comes back with 1020, which lists Drive again.
 * A Drive file comes back as the path of its download in the app's own storage.
 */
public class FileListActivity extends AppCompatActivity implements FileListFragment.OnEntryOpenListener
{
    /**
     * The orders of FileListFragment.EntryComparator: name, size, date.
     */
    public enum SortKey
    {
        NOME, TAMANHO, DATA
    }

    private static final int SIGN_IN = 1008;

    private FileListFragment fragment;
    private FileListFragment.FileEntry folder;
    private String driveAccount;
    private DriveBackupManager drive;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        CommonHelper.applySavedLanguage(this);
        super.onCreate(savedInstanceState);

        this.fragment = new FileListFragment();
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.fragment).commitNow();
        this.fragment.setFilter(this.getIntent().getIntExtra("FilterTypeFile", 0), null, false, false, null);

        // ".." leads up from the default folder as far as the storage root.
        FileListFragment.FileEntry root = FileListFragment.fromPath(Environment.getExternalStorageDirectory().getPath());
        String path = this.getIntent().getStringExtra("DefaultFolder");
        this.folder = StringUtils.isEmpty(path) ? root : FileListFragment.fromPath(path);
        this.fragment.setDirectoryWithRoot(this.folder, root);
    }

    @Override
    public void onEntryOpened(FileListFragment fragment, FileListFragment.FileEntry root, FileListFragment.FileEntry entry)
    {
        // entry is null for ".." above the top folder.
        if (entry == null)
            return;

        // The Drive list's last entry loads its next page.
        if (entry.isPlaceholder)
        {
            fragment.refresh();
        }
        else if (entry.isDirectory)
        {
            this.folder = entry;
            fragment.setDirectory(entry);
        }
        else if (this.drive != null)
        {
            // A Drive file is downloaded first, so the path handed back opens as a device pick's.
            this.drive.downloadFile(entry.documentId, entry.name).addOnSuccessListener(this, new OnSuccessListener<String>()
            {
                @Override
                public void onSuccess(String path)
                {
                    FileListActivity.this.finishWithPath(path);
                }
            }).addOnFailureListener(this, new OnFailureListener()
            {
                @Override
                public void onFailure(Exception ex)
                {
                    ErrorReporter.reportError(ex, FileListActivity.this);
                }
            });
        }
        else
        {
            this.finishWithPath(entry.getPath());
        }
    }

    /**
     * A folder pick has an OK button that takes the folder on screen; a file pick has Google Drive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (this.getIntent().getIntExtra("FilterTypeFile", 0) == -1)
        {
            menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            menu.add(Menu.NONE, android.R.id.button2, Menu.NONE, R.string.google_drive).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.button1)
        {
            this.finishWithPath(this.folder.getPath());
            return true;
        }
        if (item.getItemId() == android.R.id.button2)
        {
            if (DriveBackupManager.canUsePlayServices(this))
                this.startActivityForResult(DriveBackupManager.getReadOnlySignInIntent(this), SIGN_IN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The signed-in account's Drive is listed from its top folder, showing the folders and the
     * types of "FilterTypeFile".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == SIGN_IN)
            this.driveAccount = DriveBackupManager.getAccountNameFromIntent(this, data);
        else if (requestCode != 1020)
            return;
        DriveBackupManager drive = new DriveBackupManager(this, this.driveAccount);
        if (this.driveAccount != null && drive.hasReadOnlyAccess())
        {
            drive.setMimeFilter(this.getIntent().getIntExtra("FilterTypeFile", 0));
            this.fragment.setDriveService(drive);
            this.fragment.setRootPath(this.driveAccount);
            this.drive = drive;
        }
    }

    private void finishWithPath(String path)
    {
        this.setResult(Activity.RESULT_OK, new Intent().putExtra("FileName", path));
        this.finish();
    }
}
