package com.service.meetingschedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonHelper;

import util.ErrorReporter;

/**
 * The edit screen of one row: the save/delete/cancel menu (delete once the row exists), the back
 * key and cancel asking before changes are dropped, and the database kept open until the screen
 * closes. Saving and deleting close it with RESULT_OK and the row's "_id".
 */
public abstract class RecordEditActivity extends AppCompatActivity {
    protected long recordId = -1L;
    private ScheduleDatabase database;

    /** The title of the delete question. */
    protected abstract int getDeleteTitle();

    protected abstract boolean hasChanges();

    protected abstract boolean validate();

    protected abstract boolean save();

    /** Deletes the row recordId. */
    protected abstract boolean delete();

    protected ScheduleDatabase ensureDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, false);
            database.open();
        }
        return database;
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
        super.onDestroy();
    }

    /** Saves a valid row and closes. */
    protected void saveRecord() {
        if (validate() && save())
            finishOk();
        else
            ErrorReporter.showNotSaved(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_record, menu);
        menu.findItem(R.id.delete_record).setVisible(recordId > 0L);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save_record) {
            saveRecord();
            return true;
        } else if (id == R.id.delete_record) {
            CommonHelper.showConfirmDialog(this, getString(getDeleteTitle()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delete())
                        finishOk();
                }
            });
            return true;
        } else if (id == R.id.cancel_record) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return confirmExit();
        return super.onKeyDown(keyCode, event);
    }

    private boolean confirmExit() {
        return CommonHelper.confirmExit(this, hasChanges(), R.string.msg_any_changes_in_this_record_will_be_lost, R.string.caption_yes,
                R.string.caption_no, false);
    }

    protected void finishOk() {
        Intent data = new Intent();
        data.putExtra("_id", recordId);
        setResult(RESULT_OK, data);
        finish();
    }
}
