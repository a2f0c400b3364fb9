package com.service.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import util.StringUtils;

/**
 * Picks a file from the device storage, or with "FilterTypeFile" -1 a folder, where
 * FileExportUtils does not use the system pickers. The list opens in "DefaultFolder" and the path
 * picked comes back in the "FileName" extra.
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

    private FileListFragment fragment;
    private FileListFragment.FileEntry folder;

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

        if (entry.isDirectory)
        {
            this.folder = entry;
            fragment.setDirectory(entry);
        }
        else
        {
            this.finishWithPath(entry.getPath());
        }
    }

    /**
     * A folder pick has an OK button that takes the folder on screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (this.getIntent().getIntExtra("FilterTypeFile", 0) == -1)
        {
            menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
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
        return super.onOptionsItemSelected(item);
    }

    private void finishWithPath(String path)
    {
        this.setResult(Activity.RESULT_OK, new Intent().putExtra("FileName", path));
        this.finish();
    }
}
