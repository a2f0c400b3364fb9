/*
 * Provides the form screen for adding or editing one public talk: its number, title, subject
 * group, a disabled flag and notes. The "_id" intent extra decides between insert and update. The
 * extras bundle also prefills the fields on first creation and is the baseline that hasChanges
 * compares against before leaving. The group spinner is filled by loader 0, whose cursor
 * GroupCursorLoader builds off the main thread; onGroupsLoaded then selects the group remembered
 * in groupId. The save action validates, checks the number against other talks, writes the row and
 * returns its id, number and title with RESULT_OK, while back and the other menu action go through
 * confirmExit.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;

import app.db.BaseListAdapter;

import util.ErrorReporter;
import util.StringUtils;

public class PublicTalkDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Points at this activity once setupSpinner runs; showNewGroupDialog passes it when restarting
     * loader 0 so the new subject shows up in the spinner.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    /**
     * Set once in onCreate from talkId == -1; it picks insert or update in saveTalk and the action
     * bar title.
     */
    private boolean isNew = false;
    /**
     * Talk ID or -1 if new
     */
    private long talkId = -1L;

    /**
     * Temporarily save the ID of selected group
     */
    private long groupId = -1L;

    /**
     * Never null after onCreate, because a missing intent bundle is replaced by an empty one, so
     * later reads fall back to Bundle defaults instead of failing.
     */
    private Bundle extras;
    private EditText numberInput;
    private EditText titleInput;
    private Context context;
    private EditText notesInput;
    private Spinner groupSpinner;
    private CheckBox disabledCheck;
    private BaseListAdapter groupAdapter;

    /**
     * Loads the public talk subject list for the group spinner; the args bundle is accepted but
     * not used.
     */
    public static final class GroupCursorLoader extends CursorLoader {

        private final Context context;

        public GroupCursorLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
        }

        @Override
        public Cursor loadInBackground() {
            ScheduleDatabase data = new ScheduleDatabase(this.context, true);
            Cursor cursor = null;
            try {
                data.open();
                cursor = data.getPublicTalkSubjectList();
                if (cursor != null) {
                    // Fill the cursor while still in the background
                    cursor.getCount();
                }
            } finally {
                // Runs whether or not the query succeeded; an exception from open or the query
                // still propagates out of loadInBackground after the helper is closed.
                data.closeHelper();
            }
            return cursor;
        }
    }

    /**
     * The listener inserts the typed name as a public talk subject, stores the new id in groupId,
     * restarts loader 0 and returns the id, so onGroupsLoaded selects the new row when the
     * refreshed cursor arrives.
     */
    private void showNewGroupDialog() {
        CommonHelper.promptNewGroup(this, new CommonHelper.GroupCreateListener() {
            @Override
            public long onNewGroup(String name, View view) {
                ScheduleDatabase data = new ScheduleDatabase(PublicTalkDetailSave.this, false);
                try {
                    data.open();
                    groupId = ActionUtils.insertPublicTalkSubject(name, data);
                    // groupId must already hold the new id here, because onGroupsLoaded reads it
                    // to choose which row to select.
                    CommonHelper.initOrRestartLoader(PublicTalkDetailSave.this, 0, null, loaderCallbacks, false);
                    return groupId;
                } finally {
                    data.closeHelper();
                }
            }
        });
        // Clears the spinner selection once promptNewGroup returns, so the create-new entry used
        // to open the prompt is not left selected.
        groupSpinner.setSelection(-1);
    }

    /**
     * Returns false when there are unsaved changes and the dialog is shown, so the screen stays
     * open until the close button is pressed; returns true after finishing at once when nothing
     * changed. The negative button has no listener and only dismisses the dialog.
     */
    private boolean confirmExit() {
        if (hasChanges()) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(CommonHelper.getDialogIcon(this))
                    .setMessage(R.string.alert_message_exit)
                    .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeScreen();
                        }
                    })
                    .setNegativeButton(2131755285, null)
                    .show();
            return false;
        } else {
            closeScreen();
            return true;
        }
    }

    /**
     * Opens the talk that already uses the entered number
     */
    private void addFromSelector() {
        // When loadGroupBundle returns null nothing is opened; otherwise its _id, Number and Title
        // values are passed to openPublicTalkDetail.
        Bundle fields = ActionUtils.loadGroupBundle(CommonHelper.getIntValue(numberInput), this);
        if (fields != null) {
            ActionUtils.openPublicTalkDetail(this, fields.getLong("_id"),
                    fields.getInt("Number"), fields.getString("Title"), 0);
        }
    }

    /**
     * Returns true only when validation passes, the number is free, and either the insert gives an
     * id other than -1 or the update reports success. Failed validation, a failed write and any
     * exception all end at showError below. The finally block closes the helper on every path,
     * even when validation failed and open was never called.
     */
    private boolean saveTalk() {
        ScheduleDatabase data = new ScheduleDatabase(this, false);
        try {
            if (validateInputs()) {
                data.open();

                // The number is already used by another talk: offer to open that talk instead
                if (!data.isTalkNumberFree(numberInput, talkId)) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(numberInput.getText())
                            .setIcon(CommonHelper.getDialogIcon(this))
                            .setMessage(StringUtils.joinStrings(this,
                                    R.string.validation_fail_group_number_used,
                                    R.string.quickly_add_group_values))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    addFromSelector();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    // Returns before anything is written; the finally block still closes the
                    // helper, and no generic error is shown because the dialog already explains
                    // the failure.
                    return false;
                }

                // Built only after the number check passes; the group id comes from the spinner
                // selection and the disabled flag from the check box.
                ContentValues values = data.buildGroupedValues(CommonHelper.getIntValue(numberInput),
                        titleInput.getText().toString(),
                        CommonHelper.getSelectedId(groupSpinner),
                        CommonHelper.getCheckedValue(disabledCheck),
                        notesInput.getText().toString());

                if (isNew) {
                    // talkId takes the new row id so onOptionsItemSelected can return it to the
                    // caller; a result of -1 falls through to showError.
                    talkId = data.addPublicTalk(values);
                    if (talkId != -1) {
                        return true;
                    }
                } else if (data.updatePublicTalk(talkId, values)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, this);
        } finally {
            data.closeHelper();
        }

        // Reached after failed validation, a failed insert or update, or a reported exception.
        ErrorReporter.showError(this);
        return false;
    }

    /**
     * Bundle.getLong yields 0 when "idGroup" is absent, and onGroupsLoaded treats 0 as no group
     * and clears the selection.
     */
    private void restoreGroupId(Bundle savedInstanceState) {
        groupId = savedInstanceState.getLong("idGroup");
    }

    /**
     * The title check sits before && valid, so it runs even when the number is missing and both
     * fields are marked in one pass; writing valid && first would skip the title check.
     */
    private boolean validateInputs() {
        boolean valid = CommonHelper.validateRequired(numberInput, this, true);
        valid = CommonHelper.validateRequired(titleInput, this, valid) && valid;
        return valid;
    }

    /**
     * Reports RESULT_CANCELED before finishing, so the caller receives no talk data when the
     * screen is left through confirmExit.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void closeScreen() {
        cancelAndFinish();
    }

    /**
     * The adapter starts with no cursor, and loader 0 supplies one through onLoadFinished. Any
     * exception here is reported and the screen stays open with an unfilled spinner.
     */
    private void setupSpinner() {
        try {
            groupAdapter = CommonHelper.createGroupAdapter(this, null);
            groupSpinner.setAdapter(groupAdapter);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    if (id == -2L) { // If it was "CREATE NEW"
                        showNewGroupDialog();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView parent) {

                }
            });

            loaderCallbacks = this;
            getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } catch (Exception ex) {
            ErrorReporter.report(ex, this);
        }
    }

    /**
     * Swaps in the new cursor, then walks it from the first row looking for the _id equal to
     * groupId. For example, with groupId 7 stored in the third row, the spinner is set to position
     * 2. When groupId is 0 or the cursor is null or empty, the selection is cleared; when no row
     * matches, the selection is left as it was.
     */
    public void onGroupsLoaded(Loader loader, Cursor cursor) {
        if (loader.getId() == 0) {
            groupAdapter.swapCursor(cursor);

            // Select the remembered group
            if (groupId != 0 && cursor != null && cursor.moveToFirst()) {
                int id = cursor.getColumnIndex("_id");
                do {
                    if (groupId == cursor.getLong(id)) {
                        groupSpinner.setSelection(cursor.getPosition());
                        break;
                    }
                } while (cursor.moveToNext());
            } else {
                groupSpinner.setSelection(-1);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor from the adapter when the loader's data is reset.
        groupAdapter.swapCursor(null);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new GroupCursorLoader(this, args);
    }

    /**
     * Views are looked up before the extras are written into them. Fields and groupId are
     * prefilled only when savedInstanceState is null, that is on first creation; after recreation
     * groupId comes from onRestoreInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonHelper.initActivity(this, R.string.title_save_public_talk);
        setContentView(R.layout.public_talk_detail_save);

        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        context = this;
        numberInput = (EditText) findViewById(R.id.inputNumber);
        titleInput = (EditText) findViewById(R.id.inputTitle);
        disabledCheck = (CheckBox) findViewById(R.id.check_disabled);
        groupSpinner = (Spinner) findViewById(R.id.groupSpinner);
        notesInput = (EditText) findViewById(R.id.InputNotes);

        //Obtenemos el ID de la conferencia
        if (extras.containsKey("_id")) {
            talkId = extras.getLong("_id");
        }
        // A missing "_id" extra leaves talkId at -1, so the screen treats it as a new talk.
        isNew = talkId == -1;

        if (savedInstanceState == null) {
            if (isNew) {
                // For a new talk only the group and title are prefilled; a missing "idGroup" gives
                // 0, which means no group is selected.
                groupId = extras.getLong("idGroup");
                titleInput.setText(extras.getString("Title"));
            } else {
                restoreGroupId(extras);
                // getInt gives 0 when "Number" is missing, which would put "0" in the field;
                // Disabled is stored as an int and converted to the check state.
                numberInput.setText(String.valueOf(extras.getInt("Number")));
                titleInput.setText(extras.getString("Title"));
                disabledCheck.setChecked(CommonHelper.toBoolean(extras.getInt("Disabled")));
                notesInput.setText(extras.getString("Notes"));

                CommonHelper.hideKeyboard(this);
            }
        }

        setupSpinner();

        if (isNew) {
            getSupportActionBar().setTitle(2131755283);
        } else {
            getSupportActionBar().setTitle(getResources().getString(
                    R.string.text_action_save_public_talk, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through confirmExit, and its result is returned as whether the key was
        // handled; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return confirmExit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The base class gets the first chance at the item, and only items it does not handle
        // reach the switch.
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }

        switch (menuItem.getItemId()) {
            case R.id.action_save_close:
                // RESULT_OK with id, number and title is set only after a successful save; a
                // failed save keeps the screen open, and true is returned either way because the
                // item was handled.
                if (saveTalk()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("_id", talkId);
                    returnIntent.putExtra("Number", CommonHelper.getIntValue(numberInput));
                    returnIntent.putExtra("Title", titleInput.getText().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                return true;
            case 2131296471:
                confirmExit();
                return true;
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the groupId taken from extras in onCreate with the id saved before
            // recreation.
            restoreGroupId(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected group id under the same "idGroup" key that restoreGroupId reads, so
        // the choice survives recreation of the activity.
        outState.putLong("idGroup", CommonHelper.getSelectedId(groupSpinner));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are raw, so the data arrives as Object and is cast to the Cursor that
        // GroupCursorLoader returns.
        onGroupsLoaded(loader, (Cursor) data);
    }

    /**
     * Compares each field with its value in extras, in order, and stops at the first difference;
     * the result decides whether confirmExit asks before closing.
     */
    public boolean hasChanges() {
        return CommonHelper.isNumberChanged(numberInput, "Number", extras)
                || CommonHelper.isTextChanged(titleInput, "Title", extras)
                || CommonHelper.isCheckChanged(disabledCheck, "Disabled", extras)
                || CommonHelper.isSelectionChanged(groupSpinner, "idGroup", extras)
                || CommonHelper.isTextChanged(notesInput, "Notes", extras);
    }
}
