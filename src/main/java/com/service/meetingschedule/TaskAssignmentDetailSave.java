/*
 * Edits one record of congregation task assignments for a date. It loads the record and its
 * assigned participants from ScheduleDatabase, shows one row per task with one auto-complete field
 * per participant, and writes the record and its changed task rows back on save. Rows (TaskSlot)
 * come from two places: refreshTaskSlots builds them from CongregationTasksPreference, and
 * loadAssignments builds them from stored rows. Both look a slot up by task id before adding one,
 * so a task never gets two rows. A field is filled by typing, by a multi-choice dialog of service
 * groups, or by StudentListActivity, whose result returns through onActivityResult with the
 * field's id as the request code. Each field's rowChanged flag tracks changes, and both the exit
 * prompt and the save path read it.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;
import app.db.ContactPhotoLoader;
import app.db.BaseListAdapter;
import app.db.CursorListAdapter;
import app.export.FileExportUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.ShareMessageBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskAssignmentDetailSave extends AppCompatActivity {
    /**
     * Task list last read from the preferences by refreshTaskSlots; it is replaced on every
     * refresh.
     */
    List tasks;
    /**
     * Set by updateHeader from the preferences. When true, the meeting-type choice is hidden,
     * duplicates are checked per week instead of per date, and every task counts as applicable.
     */
    private boolean weekly;
    /**
     * -1 means no stored record. It is replaced by the "_id" extra, by the id returned on insert,
     * or by loadRecordOfDate when it takes over a stored record.
     */
    private long recordId = -1L;
    private boolean isNew = false;
    private EditTextDate dateField;
    private TextView weekTypeText;
    private RadioGroup meetingTypeGroup;
    private LinearLayout groupsContainer;
    private EditText notesField;
    private TextView titleText;
    private ScheduleDatabase database;
    /**
     * Passed to every students adapter built in setupAutoComplete and released in onDestroy.
     */
    private ContactPhotoLoader adapter;
    private LayoutInflater inflater;
    /**
     * Baseline that hasChanges compares the date, meeting type and notes against. It starts as the
     * intent extras, or an empty bundle when there are none, and loadRecordOfDate replaces it with
     * the stored row.
     */
    private Bundle arguments;
    /**
     * Result reported when leaving without saving. It stays 0 unless request 0 returns in
     * onActivityResult, which sets it to RESULT_OK. It survives recreation under the "ResultOk"
     * key.
     */
    private int resultCode = 0;
    /**
     * One TaskSlot per task row, in the order the rows were added to groupsContainer.
     */
    private List taskSlots;
    /**
     * Created once by getFieldParams and shared by every participant field.
     */
    private LinearLayout.LayoutParams slotLayoutParams = null;
    /**
     * 0 when the date has no supported week type, which also hides weekTypeText.
     */
    private int weekType = 0;

    /**
     * The date, the notes, or (for an existing record only) the meeting type differs from
     * arguments, or any field is flagged. refreshTaskSlots flags every field of a slot it creates,
     * so a new slot alone counts as a change.
     */
    private boolean hasChanges() {
        return CommonHelper.isDateChanged(dateField, arguments) ||
                !isNew && getMeetingType() != arguments.getInt("Meeting") ||
                CommonHelper.isTextChanged(notesField, "Notes", arguments) ||
                hasAssignedSlot();
    }

    /**
     * -2 is WRAP_CONTENT for both sizes, with an 8dp top margin between stacked participant
     * fields.
     */
    private LinearLayout.LayoutParams getFieldParams() {
        if (slotLayoutParams == null) {
            slotLayoutParams = new LinearLayout.LayoutParams(-2, -2);
            slotLayoutParams.setMargins(0, (int) CommonHelper.dpToPx(this, 8.0F), 0, 0);
        }
        return slotLayoutParams;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. Views are found before updateHeader reads the weekly setting, and
        // weekly must be set before refreshTaskSlots decides which tasks apply.
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.title_activity_congregation_tasks);
        setContentView(R.layout.activity_weekly_congregation_task_detail_save);
        Intent intent = getIntent();
        arguments = intent.getExtras();
        // Without extras an empty bundle is used, so later getInt/getString calls read defaults: 0
        // gives a midweek meeting and the notes stay empty.
        if (arguments == null) {
            arguments = new Bundle();
        }

        titleText = (TextView) findViewById(R.id.text_title);
        dateField = (EditTextDate) findViewById(R.id.start_date);
        weekTypeText = (TextView) findViewById(R.id.type);
        meetingTypeGroup = (RadioGroup) findViewById(R.id.general_type);
        groupsContainer = (LinearLayout) findViewById(R.id.tasks_container);
        notesField = (EditText) findViewById(R.id.notes);
        updateHeader();
        // On a date change, the meeting type follows the new date's weekday, the week-type label
        // is refreshed, and a new record may take over a record already stored for that date.
        // Checking a radio button here also runs refreshTaskSlots through the listener registered
        // below.
        dateField.setOnChangedListener(new CommonHelper.ViewCallback() {
            @Override
            public void onChanged(View view) {
                restoreMeetingType();
                updateWeekTypeLabel();
                loadRecordOfDate();
            }
        });
        adapter = new ContactPhotoLoader(this);

        taskSlots = new ArrayList();
        inflater = LayoutInflater.from(this);
        if (arguments.containsKey("_id")) {
            recordId = arguments.getLong("_id");
        }

        // With no "_id" extra, recordId keeps -1 and the screen creates a new record.
        isNew = recordId == -1;
        // On recreation the date, meeting type and fields come back in onRestoreInstanceState
        // instead.
        if (savedInstanceState == null) {
            restoreState(arguments);
            if (!isNew) {
                notesField.setText(arguments.getString("Notes"));
                CommonHelper.setKeyboardHidden(this);
                // Stored assignments are loaded before refreshTaskSlots, so that refresh reuses
                // their slots rather than creating new, flagged ones.
                loadAssignments();
            }
        }

        refreshTaskSlots();
        // Registered after the initial selection, so that selection does not rebuild the rows;
        // later changes show or hide rows for the other meeting type.
        meetingTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshTaskSlots();
            }
        });

        if (isNew) {
            getSupportActionBar().setTitle(R.string.caption_title_save_record);
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.caption_title_edit_record, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Inflate the optionsMenu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_record, optionsMenu);
        // Share and send are always shown. Delete is hidden for a new record and reappears after
        // loadRecordOfDate invalidates the menu once isNew is false. Item id 1, at order 200,
        // opens the task settings in onOptionsItemSelected.
        MenuItem item = optionsMenu.findItem(R.id.share_record);
        item.setVisible(true);
        item = optionsMenu.findItem(R.id.send_record);
        item.setVisible(true);
        item = optionsMenu.findItem(R.id.delete_record);
        if (isNew) {
            item.setVisible(false);
        } else {
            item.setTitle(getString(R.string.caption_delete_item, getString(R.string.title_activity_congregation_tasks)));
        }
        item = optionsMenu.add(Menu.NONE, 1, 200, R.string.menu_weekly_congregation_tasks);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    /**
     * Opens the connection on first use and reuses it until releaseDatabase. pickFromList opens
     * its own instance instead.
     */
    private ScheduleDatabase ensureDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, false);
            database.open();
        }
        return database;
    }

    private void releaseDatabase() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
    }

    /**
     * Closes the shared database and releases the photo loader before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
        releaseDatabase();
        adapter.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through confirmExit so that unsaved changes are asked about; super
        // never sees it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return confirmExit();

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that super handles stop here, before the ids below are checked.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        switch (id) {
            case R.id.save_record:
                validateAndSave();
                return true;
            case R.id.delete_record:
                confirmDelete();
                return true;
            // Id 1 is the item added in onCreateOptionsMenu.
            case 1:
                CommonHelper.openSettingsActivity(this, "PREFS_CONGREGATION_TASKS");
                return true;
            case R.id.cancel_record:
                confirmExit();
                return true;
            case R.id.send_record:
                shareAssignments(FileExportUtils.ExportMode.Send);
                return true;
            case R.id.share_record:
                shareAssignments(FileExportUtils.ExportMode.Share);
                return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 rereads the weekly setting and the task list, rebuilds the rows, and records
        // RESULT_OK for the caller even if this record is never saved.
        if (requestCode == 0) {
            updateHeader();
            refreshTaskSlots();
            this.resultCode = RESULT_OK;
            setResultOk();
        }

        if (resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            // Codes of 100 and up are participant field ids sent by openSearch. For example, 305
            // is decoded by applySelection as task 3, participant 5.
            if (extras != null && requestCode >= 100) {
                applySelection(requestCode, extras);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // This runs after onCreate has rebuilt the slots, so every field exists to receive its
        // saved state. Checking a different meeting type here also runs refreshTaskSlots through
        // the listener.
        super.onRestoreInstanceState(savedState);
        if (savedState != null) {
            restoreState(savedState);
            Iterator iter = taskSlots.iterator();
            while (iter.hasNext()) {
                TaskSlot slot = (TaskSlot) iter.next();
                restoreFields(savedState, slot.fields);
            }
            resultCode = savedState.getInt("ResultOk");
            // Re-applies the OK result, because a recreated activity starts with no result set.
            if (resultCode == RESULT_OK) {
                setResultOk();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys "ResultOk" and "Meeting", together with the date and field states, are read
        // back in onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        dateField.saveState(outState);
        outState.putInt("Meeting", getMeetingType());
        saveAllFields(outState);
    }

    private void finishNow() {
        finishWithResult();
    }

    /**
     * Reports resultCode: 0 unless request 0 returned, RESULT_OK otherwise.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        setResult(resultCode, data);
        finish();
    }

    /**
     * Sets the result without finishing, so any later way out reports it.
     */
    private void setResultOk() {
        Intent data = new Intent();
        setResult(resultCode, data);
    }

    private void saveFieldList(Bundle outState, List fields) {
        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            EditTextAutoComplete field = (EditTextAutoComplete) iter.next();
            field.saveState(outState);
        }
    }

    private void restoreFields(Bundle savedState, List fields) {
        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            EditTextAutoComplete field = (EditTextAutoComplete) iter.next();
            field.restoreState(savedState);
        }
    }

    private void saveAllFields(Bundle outState) {
        Iterator iter = taskSlots.iterator();
        while (iter.hasNext()) {
            TaskSlot slot = (TaskSlot) iter.next();
            saveFieldList(outState, slot.fields);
        }
    }

    /**
     * Called with either the extras or the saved state. A missing "Meeting" reads as 0, which
     * selects midweek.
     */
    private void restoreState(Bundle savedState) {
        dateField.setDate(savedState);
        selectMeetingType(savedState.getInt("Meeting"));
    }

    private void selectMeetingType(int option) {
        // 1 checks weekend; every other value checks midweek.
        if (option == 1) {
            meetingTypeGroup.check(R.id.general_type_weekend);
        } else {
            meetingTypeGroup.check(R.id.general_type_midweek);
        }

    }

    /**
     * Same encoding as selectMeetingType and the "Meeting" key: 1 for weekend, 0 otherwise,
     * including when nothing is checked.
     */
    private int getMeetingType() {
        if (meekendTypeSelected()) {
            return 1;
        }
        return 0;
    }

    /**
     * Checks run in order: field validation, then duplicate check, then weekday versus meeting
     * type. The method returns true only when the save happens at once. When a confirmation dialog
     * is shown it returns false, and the dialog's OK button saves. Exceptions are reported, not
     * thrown.
     */
    private boolean validateAndSave() {
        try {
            if (!validateFields()) {
                ErrorReporter.showNotSaved(this);
            } else if (isUpdatable()) {
                if (confirmMeetingChange()) {
                    saveAndFinish();
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    private boolean isUpdatable() {
        // Weekly records must be unique by their "Week" column; otherwise by date. recordId is
        // passed along as -1 for a new record.
        if (weekly) {
            if (!ensureDatabase().isUniqueByWeek("tasks_assignments", dateField, "Week", recordId)) {
                ErrorReporter.showMessage(this, R.string.errmsg_cannot_update_record_duplied);
                return false;
            }
        } else if (!ensureDatabase().isUniqueByDate("tasks_assignments", dateField, recordId)) {
            ErrorReporter.showMessage(this, R.string.errmsg_cannot_update_cong_task_duplied);
            return false;
        }
        return true;
    }

    private boolean confirmMeetingChange() {
        // Weekly schedules have no meeting type, so there is nothing to confirm.
        if (weekly) {
            return true;
        }
        boolean weekendDate = dateField.getDate().isWeekend();
        boolean weekendSelected = meekendTypeSelected();
        // A weekend date with midweek selected, or a weekday with weekend selected, asks first; a
        // matching pair saves directly.
        if (weekendDate && !weekendSelected) {
            ScheduleActivity.confirmMidweekOnWeekend(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    saveAndFinish();
                }

            });
            return false;
        } else if (!weekendDate && weekendSelected) {
            ScheduleActivity.confirmWeekendOnWeekday(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    saveAndFinish();
                }
            });
            return false;
        }
        return true;
    }

    private void saveAndFinish() {
        if (saveRecord()) {
            finishOk();
        } else {
            ErrorReporter.showNotSaved(this);
        }
    }

    /**
     * This uses the database field directly. It was opened by ensureDatabase in isUpdatable, which
     * every path here passes through first.
     */
    private boolean saveRecord() {
        try {

            ContentValues cv = database.buildMeetingValues(dateField.getDate(), getMeetingType(), notesField.getText().toString());
            if (isNew) {
                // An insert returns -1 on failure. Otherwise recordId takes the new id before
                // saveAssignments writes rows under it. isNew stays true, so every slot is
                // written.
                recordId = database.insertTaskAssignment(cv);
                if (recordId != -1L) {
                    saveAssignments(database);
                    return true;
                }
            } else if (database.updateTaskAssignment(recordId, cv)) {
                saveAssignments(database);
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    private boolean validateFields() {
        boolean success = false;
        // The date must validate. A non-weekly record also needs a meeting type; the error is
        // shown on titleText and cleared first, so an earlier error does not linger.
        if (dateField.validate(true, true)) {
            if (!weekly) {
                titleText.setError(null);
                if (meetingTypeGroup.getCheckedRadioButtonId() == -1) {
                    titleText.setError(getString(R.string.errmsg_meeting_type_not_selected));
                } else {
                    success = true;
                }
            } else {
                success = true;
            }
        }

        if (success) {
            Iterator iter = taskSlots.iterator();
            while (iter.hasNext()) {
                TaskSlot slot = (TaskSlot) iter.next();
                // Empty fields of a disabled task are flagged so that saveAssignments deletes that
                // task's stored rows and rewrites only filled fields. Any empty rows the task had
                // stored are thereby dropped.
                if (!slot.enabled) {
                    Iterator iterField = slot.fields.iterator();
                    while (iterField.hasNext()) {
                        EditTextAutoComplete field = (EditTextAutoComplete) iterField.next();
                        if (!field.hasRowId()) {
                            field.rowChanged = true;
                        }
                    }
                }
            }

        }
        return success;
    }

    private void shareAssignments(FileExportUtils.ExportMode what) {
        // The message holds a title with the date, then the meeting type (non-weekly only), then
        // each shown task with its shown participants, then the notes.
        ShareMessageBuilder msgBuilder = new ShareMessageBuilder(this);
        if (weekly) {
            msgBuilder.addTitle(R.string.caption_tasks_weekly_schedule, dateField.toString());
        } else {
            msgBuilder.addTitle(R.string.caption_tasks_assignment, dateField.toString());
            msgBuilder.addLine(getString(meekendTypeSelected() ? R.string.caption_weekly_weekend_task_type : R.string.caption_weekly_midweek_task_type));
        }
        Iterator iter = taskSlots.iterator();
        while (iter.hasNext()) {
            TaskSlot slot = (TaskSlot) iter.next();
            // Only visible fields of visible rows are listed, so participants hidden after the
            // task's count was lowered, and tasks of the other meeting type, are not shared.
            if (!slot.fields.isEmpty() && slot.rowView.getVisibility() == View.VISIBLE) {
                msgBuilder.addGroup(slot.taskName);
                Iterator nameIter = slot.fields.iterator();
                while (nameIter.hasNext()) {
                    EditTextAutoComplete field = (EditTextAutoComplete) nameIter.next();
                    if (field.getVisibility() == View.VISIBLE) {
                        msgBuilder.addLine(field.getText().toString());
                    }
                }
            }
        }

        msgBuilder.addNotes(notesField.getText().toString());
        msgBuilder.share(what, getTitleString());
    }

    private void restoreMeetingType() {
        // The day type of the date is fed straight to selectMeetingType, where 1 means weekend.
        selectMeetingType(ScheduleDatabase.isWeekendDay(dateField.getDate()));
    }

    private boolean confirmExit() {
        // Returns true only when the activity finished at once. With changes, a dialog asks first
        // and false is returned; "No" keeps the screen open.
        if (hasChanges()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);

            bld.setTitle(getTitle()).
                    setIcon(CommonHelper.getDialogIcon(this)).
                    setMessage(R.string.msg_any_changes_in_this_record_will_be_lost).
                    setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int btn) {
                            finishNow();
                        }
                    }).
                    setNegativeButton(R.string.caption_no, null).
                    show();

        } else {
            finishNow();
            return true;
        }
        return false;
    }

    /**
     * Service groups are picked here in a multi-choice dialog rather than in another activity. The
     * dialog reads its initial check marks from the cursor's "Checked" column and its labels from
     * "Name".
     */
    private void pickFromList(final EditTextAutoComplete field, final TaskSlot slot) {

        ScheduleDatabase db = new ScheduleDatabase(this, true);
        try {
            db.open();

            // Ids of the slot's filled fields, comma separated: for example "12,40", or "" when
            // none is filled.
            StringBuilder ids = new StringBuilder();
            Iterator iter = slot.fields.iterator();
            EditTextAutoComplete other;
            while (iter.hasNext()) {
                other = (EditTextAutoComplete) iter.next();
                if (other.hasRowId()) {
                    ids.append(",");
                    ids.append(other.getRowId());
                }
            }
            final String idsForSort = ids.length() > 0 ? ids.substring(1) : "";

            final Cursor cursor = db.getServiceGroupsByWeek(slot.taskId, dateField.getDate(), idsForSort, null);
            // An empty list is closed at once and reported. Otherwise the cursor stays open for
            // the dialog and its OK handler.
            if (cursor.getCount() == 0) {
                cursor.close();
                ErrorReporter.showMessage(this, R.string.err_list_empty_student);
            } else {
                BaseListAdapter adapter = createCursorAdapter(cursor);
                new AlertDialog.Builder(this).
                        setTitle(slot.taskName).
                        setIcon(CommonHelper.getThemedIcon(this, R.drawable.ic_dialog_list)).
                        setMultiChoiceItems(cursor, "Checked", "Name", null).
                        setAdapter(adapter, null).
                        setCancelable(false).
                        setNegativeButton(android.R.string.cancel, null).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    int colParticIn = cursor.getColumnIndexOrThrow("_id");
                                    int colParticName = cursor.getColumnIndexOrThrow("Name");
                                    int pos;

                                    AlertDialog dlgThis = (AlertDialog) dlg;
                                    ListView listView = dlgThis.getListView();
                                    SparseBooleanArray checked = listView.getCheckedItemPositions();

                                    // Filling starts at the tapped field. If that field is not in
                                    // the slot, filling starts at field 0.
                                    pos = slot.fields.indexOf(field);
                                    if (pos == -1) {
                                        pos = 0;
                                    }

                                    int initPos = pos;
                                    EditTextAutoComplete target;
                                    int posItem;
                                    // Checked rows are taken in cursor order and written from the
                                    // tapped field on, and getFieldAt wraps past the end. Example
                                    // with 2 fields, field 1 tapped and rows A and B checked:
                                    // field 1 gets A and field 0 gets B.
                                    do {
                                        posItem = cursor.getPosition();
                                        if (checked.get(posItem, false)) {
                                            target = TaskAssignmentDetailSave.this.getFieldAt(slot, pos++);
                                            if (target != null) {
                                                target.setRowIdChanged(cursor.getLong(colParticIn));
                                                target.setText(cursor.getString(colParticName));
                                            }
                                        }

                                    } while (cursor.moveToNext());

                                    // With fewer rows checked than fields, the fields after the
                                    // last filled one are cleared, wrapping past the last field,
                                    // up to the tapped field. Example with 3 fields, field 1
                                    // tapped and 1 row checked: field 1 is filled, pos is 2, so
                                    // fields 2 and 0 are cleared and the loop stops at 1.
                                    if (listView.getCheckedItemCount() < slot.fields.size()) {
                                        for (int pos2 = pos % slot.fields.size(); pos2 != initPos; pos2 = (pos2 + 1) % slot.fields.size()) {
                                            target = (EditTextAutoComplete) slot.fields.get(pos2);
                                            target.clearRowId();
                                            target.setText(null);
                                        }
                                    }
                                }
                            }
                        }).
                        show();
            }
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        } finally {
            db.closeHelper();
        }

    }

    /**
     * Used after both save and delete, so the caller always sees RESULT_OK after either.
     */
    private void finishOk() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    private boolean deleteRecord() {
        try {
            // Returns the delete call's result; an exception is reported and counts as not
            // deleted.
            return ensureDatabase().deleteTaskAssignment(recordId);
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        }
        return false;
    }

    private void confirmDelete() {
        // Only a confirmed deletion that succeeds closes the screen.
        CommonHelper.showConfirmDialog(this, getTitleString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                if (deleteRecord()) {
                    finishOk();
                }
            }
        });
    }

    /**
     * Builds a two-line list: "Name" in text1 and the yearLast column in text2. setupAutoComplete
     * passes a null cursor, and the filter supplies the cursors later.
     */
    private BaseListAdapter createCursorAdapter(Cursor cursor) {
        ArrayList colNames = new ArrayList();
        ArrayList viewIds = new ArrayList();

        colNames.add("Name");
        viewIds.add(android.R.id.text1);

        colNames.add(ScheduleDatabase.yearLast);
        viewIds.add(android.R.id.text2);

        BaseListAdapter.ViewBinder viewBinder = new BaseListAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The yearLast column shows the date read from the "Last" columns, or is hidden
                // when that date is empty. Returning true stops the adapter's own binding. Other
                // columns are only hidden when empty, and false lets the adapter set their text.
                int colLastUpdate = cursor.getColumnIndex(ScheduleDatabase.yearLast);
                if (columnIndex == colLastUpdate) {
                    DateUtils.CivilDate last = new DateUtils.CivilDate(cursor, "Last");
                    if (last.isEmpty()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(last.formatDate(TaskAssignmentDetailSave.this));
                    }
                    return true;
                } else {
                    view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                }
                return false;
            }

        };
        CursorListAdapter adapter = new CursorListAdapter(this,
                R.layout.list_item_with_third_line, cursor, colNames, viewIds, 0, null);
        adapter.setColumnBinder(viewBinder);
        return adapter;
    }

    private boolean meekendTypeSelected() {
        // False when no button is checked, so getMeetingType then gives 0.
        return meetingTypeGroup.getCheckedRadioButtonId() == R.id.general_type_weekend;
    }

    /**
     * Weekly schedules use every task. Otherwise the task's weekend or midweek flag decides,
     * according to the selected meeting type.
     */
    private boolean isTaskApplicable(CongregationTasksPreference.Task task) {
        if (weekly) {
            return true;
        }
        if (meekendTypeSelected()) {
            return task.weekend;
        }
        return task.midweek;
    }

    private void updateHeader() {
        // Called from onCreate and again when request 0 returns, so a changed setting switches
        // between the weekly and per-meeting layouts.
        weekly = CongregationTasksPreference.isTasksScheduleWeekly(this);
        meetingTypeGroup.setVisibility(weekly ? View.GONE : View.VISIBLE);
        if (weekly) {
            titleText.setText(R.string.caption_tasks_weekly_schedule);
        } else {
            titleText.setText(R.string.caption_tasks_assignment);
        }
    }

    /**
     * True when any field of any slot is flagged rowChanged, whether or not that field is filled.
     */
    private boolean hasAssignedSlot() {
        Iterator iter = taskSlots.iterator();
        while (iter.hasNext()) {
            TaskSlot slot = (TaskSlot) iter.next();
            if (anyFlagged(slot.fields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills fields from the record's stored rows. fieldPos restarts at 0 whenever the task id
     * differs from the previous row's, so the rows of one task must arrive together; a second run
     * of the same task would write over fields from index 0.
     */
    private void loadAssignments() {
        Cursor cursor = null;
        try {
            cursor = ensureDatabase().getTaskAssignments(recordId);
            if (cursor != null && cursor.moveToFirst()) {
                final int colTaskId = cursor.getColumnIndexOrThrow("idTask");
                final int colTaskName = cursor.getColumnIndexOrThrow("Task");
                final int colTaskNum = cursor.getColumnIndexOrThrow("Number");
                final int colTaskGroups = cursor.getColumnIndexOrThrow("ServiceGroups");
                final int colAssignedStudent = cursor.getColumnIndexOrThrow("idAssigned");
                final int colAssignedName = cursor.getColumnIndexOrThrow("AssignedName");
                final int colAssignedSG = cursor.getColumnIndexOrThrow("idGroup");
                final int colAssignedSGName = cursor.getColumnIndexOrThrow("GroupDesc");

                long currentTaskId = 0;
                int fieldPos = 0;
                do {
                    long taskId = cursor.getLong(colTaskId);
                    if (currentTaskId != taskId) {
                        currentTaskId = taskId;
                        fieldPos = 0;
                    }
                    // A stored task without a slot gets one with a single field and enabled false.
                    // refreshTaskSlots later sets enabled from the preferences and adds fields up
                    // to the participant count.
                    TaskSlot slot = findSlot(taskId);
                    if (slot == null) {
                        String taskName = CongregationTasksPreference.Task.getName(cursor.getInt(colTaskNum), cursor.getString(colTaskName));
                        boolean groups = CommonHelper.isOne(cursor.getInt(colTaskGroups));
                        slot = addTaskSlot(taskId, taskName, groups, 1, false);
                    }

                    // Each stored row takes the next position, adding a field when needed. A row
                    // with a null id still takes a position: rows [A, null, B] give fields A,
                    // empty, B.
                    final EditTextAutoComplete field = getOrCreateField(slot, fieldPos++);
                    int colId;
                    int colDesc;
                    // ServiceGroups equal to 1 reads the group id and description; any other value
                    // reads the student columns.
                    if (cursor.getInt(colTaskGroups) == 1) {
                        colId = colAssignedSG;
                        colDesc = colAssignedSGName;
                    } else {
                        colId = colAssignedStudent;
                        colDesc = colAssignedName;
                    }
                    if (!cursor.isNull(colId)) {
                        field.setRowId(cursor.getLong(colId));
                        field.setText(cursor.getString(colDesc));
                    }
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A new record takes over the record already saved for the chosen date (for its week when the
     * schedule is weekly): its id, notes and assignments load as when it is opened with its "_id".
     */
    private void loadRecordOfDate() {
        // Only a new record with a date takes over a stored record; an existing record keeps its
        // own id.
        if (!isNew || dateField.isEmptyDate()) {
            return;
        }
        DateUtils.CivilDate date = dateField.getDate();
        Cursor cursor = null;
        try {
            // A weekly schedule searches from the start of the date's week to its period end;
            // otherwise only the single date is searched.
            cursor = ensureDatabase().getTaskAssignments(weekly ? new DateUtils.PeriodSpec(DateUtils.startOfWeek(date),
                    DateUtils.periodEnd(date)) : new DateUtils.PeriodSpec(date, 0), true);
            if (cursor.moveToFirst()) {
                arguments = CommonHelper.firstRowToBundle(cursor);
                // The current selection is written into the baseline, so the meeting type does not
                // count as a change right after the takeover.
                arguments.putInt("Meeting", getMeetingType());
                recordId = arguments.getLong("_id");
                isNew = false;
                notesField.setText(arguments.getString("Notes"));
                // Slots built for the new record, all of them flagged, are dropped first.
                // Otherwise loadAssignments would reuse them, and every task would be rewritten on
                // save.
                taskSlots.clear();
                groupsContainer.removeAllViews();
                loadAssignments();
                refreshTaskSlots();
                invalidateOptionsMenu();
                getSupportActionBar().setTitle(getResources().getString(R.string.caption_title_edit_record, ""));
            }
        } catch (Exception e) {
            ErrorReporter.showException(e, this);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Syncs the rows with the configured tasks. A slot is created only for an enabled, applicable
     * task, and each of its fields is flagged. An existing slot takes the task's name and enabled
     * state, is hidden when the task does not apply or is disabled with no filled field, and is
     * resized to the participant count. A stored task missing from the list keeps its slot as it
     * is.
     */
    private void refreshTaskSlots() {
        TaskSlot slot;
        tasks = CongregationTasksPreference.getTasks(this, false);
        Iterator iter = tasks.iterator();
        while (iter.hasNext()) {
            CongregationTasksPreference.Task task = (CongregationTasksPreference.Task) iter.next();
            slot = findSlot(task.id);
            if (slot == null) {
                if (!task.disabled && isTaskApplicable(task)) {
                    slot = addTaskSlot(task.id, task.getName(), task.serviceGroups, task.participants, true);
                    Iterator nameIter = slot.fields.iterator();
                    while (nameIter.hasNext()) {
                        EditTextAutoComplete field = (EditTextAutoComplete) nameIter.next();
                        field.rowChanged = true; // Newly added slot, so all its values count as changed
                    }
                }
            } else {
                slot.taskName = task.getName();
                slot.titleView.setText(task.getName());
                slot.enabled = !task.disabled;
                LinearLayout layout = slot.rowView;
                layout.setVisibility(View.VISIBLE);
                if (!isTaskApplicable(task)) {
                    layout.setVisibility(View.GONE);
                } else if (task.disabled && !slot.hasFilledField()) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                }

                // When the count grows, every existing field is shown and fields are added
                // numbered from size+1. Example: 1 stored field and 3 participants shows field 1
                // and adds fields 2 and 3.
                if (slot.fields.size() < task.participants) {
                    for (int i = 1; i <= slot.fields.size(); i++) {
                        EditTextAutoComplete field = (EditTextAutoComplete) slot.fields.get(i - 1);
                        field.setVisibility(View.VISIBLE);
                    }
                    for (int i = slot.fields.size() + 1; i <= task.participants; i++) {
                        addParticipantField(slot, i);
                    }
                } else {
                    // When the count shrinks, extra fields are hidden, not removed, and flagged.
                    // Saving then deletes the task's rows and writes only the shown fields.
                    // Raising the count again brings the hidden fields back with their contents.
                    for (int i = 1; i <= task.participants; i++) {
                        EditTextAutoComplete field = (EditTextAutoComplete) slot.fields.get(i - 1);
                        field.setVisibility(View.VISIBLE);
                    }
                    for (int i = task.participants + 1; i <= slot.fields.size(); i++) {
                        EditTextAutoComplete field = (EditTextAutoComplete) slot.fields.get(i - 1);
                        field.setVisibility(View.GONE);
                        field.rowChanged = true;
                    }
                }
            }

        }
    }

    /**
     * The slot goes to both taskSlots and the container. Row order is therefore creation order:
     * stored tasks first, then new ones in preference order. Participant numbers start at 1.
     */
    private TaskSlot addTaskSlot(long taskId, String taskName, boolean usesServiceGroups, int participants, boolean enabled) {
        TaskSlot slot = new TaskSlot();
        taskSlots.add(slot);
        slot.taskId = taskId;
        slot.taskName = taskName;
        slot.usesServiceGroups = usesServiceGroups;
        slot.enabled = enabled;
        slot.fields = new ArrayList();
        slot.rowView = (LinearLayout) inflater.inflate(R.layout.activity_weekly_congregation_task_detail_item, null);
        slot.titleView = (TextView) slot.rowView.findViewById(R.id.task_name);
        slot.titleView.setText(taskName);
        groupsContainer.addView(slot.rowView);
        for (int i = 1; i <= participants; i++) {
            addParticipantField(slot, i);
        }
        return slot;
    }

    private EditTextAutoComplete addParticipantField(TaskSlot slot, int participant) {
        EditTextAutoComplete field;
        field = new EditTextAutoComplete(this, null);
        // The view id encodes task and participant through makeFieldId; it later comes back as the
        // request code from StudentListActivity.
        field.setId(makeFieldId(slot.taskId, participant));
        field.setHint(getString(R.string.hint_task_participant_name, participant));
        field.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
        field.setLayoutParams(getFieldParams());

        // The search and validation callbacks are set before the field is shown and added to its
        // slot.
        setupAutoComplete(field, slot);
        slot.rowView.addView(field);
        slot.fields.add(field);
        return field;
    }

    private void setupAutoComplete(final EditTextAutoComplete field, final TaskSlot slot) {
        BaseListAdapter adapter;
        // Service-group slots list groups; other slots list students through GroupingSettings.
        if (slot.usesServiceGroups) {
            adapter = createCursorAdapter(null);
        } else {
            adapter = GroupingSettings.createBrothersAdapter(this, this.adapter);
        }
        adapter.setTextConverter(new BaseListAdapter.TextConverter() {
            @Override
            public CharSequence convert(Cursor cursor) {
                // Choosing a suggestion stores its id with the changed flag set, then shows "Name"
                // for a group or "FullName" for a student.
                field.setRowIdChanged(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                if (slot.usesServiceGroups) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                } else {
                    return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
                }
            }

        });
        adapter.setFilterProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence filerBy) {
                // A null constraint clears the id and yields no suggestions; any other text is
                // queried through queryParticipants.
                if (filerBy == null) {
                    field.clearRowId();
                    return null;
                }
                return queryParticipants(filerBy, slot);
            }
        });
        field.setAdapter(adapter);
        field.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence filterBy) {
                // Validation looks the typed text up through lookupId and stores the result as the
                // row id, flagged. The text is valid only when an id resulted. fixText leaves
                // invalid text as it is.
                field.setRowIdChanged(lookupId(filterBy, slot));
                return field.hasRowId();
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }

        });
        field.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearch(field, slot);
            }
        });
        field.setOnLongClickSearchListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                onLongSearch(field, slot);
                return true;
            }
        });
    }

    /**
     * Does nothing for an empty field. For a service group, a dialog renames it, and both the
     * field and the stored group take the new name. For a student, the student opens for editing
     * with the task id and the negated field id.
     */
    private void onLongSearch(final EditTextAutoComplete field, TaskSlot slot) {
        if (field.hasRowId()) {
            if (slot.usesServiceGroups) {
                CommonHelper.showTextDialogRes(field.getText().toString(), R.string.caption_edit_service_group, R.string.hint_service_group_name, this, 0, new CommonHelper.OkCallback() {
                    @Override
                    public void onOkClicked(int which, String text) {
                        field.setText(text);
                        LocalCongregationPreference.UpdateServiceGroup(TaskAssignmentDetailSave.this, field.getRowId(), text);
                    }
                });
            } else {
                ActionUtils.openStudentForEdit(this, field.getRowId(), 2, null, slot.taskId, -field.getId());
            }
        }
    }

    private int makeFieldId(long taskId, int participantIndex) {
        // Multiplies the task id by 100 and adds the 1-based participant number: task 3,
        // participant 2 gives 302. applySelection splits the id with /100 and %100, so participant
        // numbers must stay below 100.
        return (int) taskId * 100 + participantIndex;
    }

    private Cursor queryParticipants(CharSequence filterBy, TaskSlot slot) {
        // Groups are searched by the task and the week of the date. Students are searched with the
        // option StudentListActivity derives from the task.
        if (slot.usesServiceGroups) {
            return getDatabase().getServiceGroupsByWeek(slot.taskId, dateField.getDate(), null, filterBy);
        }
        int option = StudentListActivity.getOptionForTask(slot.taskId);
        return getDatabase().searchStudents(filterBy, option, null);
    }

    private ScheduleDatabase getDatabase() {
        return ensureDatabase();
    }

    /**
     * The date is added only when not empty and the id only when positive, so a new record's -1 is
     * left out. The option derived from the task and "idTask" are always included.
     */
    public static Bundle newArguments(long id, DateUtils.CivilDate date, long taskId) {
        Bundle assitant = new Bundle();
        if (!date.isEmpty()) {
            date.putIntoBundle(assitant);
        }
        if (id > 0) {
            assitant.putLong("_id", id);
        }
        assitant.putInt("Option", StudentListActivity.getOptionForTask(taskId));
        assitant.putLong("idTask", taskId);
        return assitant;
    }

    /**
     * "Hint" carries the task name and "ListIds" the slot's filled ids, left out when there are
     * none. Every field of the other slots goes through MidweekAssignmentDetailSave under its task
     * name.
     */
    private Bundle buildListArgs(TaskSlot slot) {
        Bundle assitant = newArguments(recordId, dateField.getDate(), slot.taskId);

        assitant.putString("Hint", slot.taskName);

        StringBuilder ids = new StringBuilder();
        Iterator iter = slot.fields.iterator();
        EditTextAutoComplete other;
        while (iter.hasNext()) {
            other = (EditTextAutoComplete) iter.next();

            if (other.hasRowId()) {
                ids.append(",");
                ids.append(other.getRowId());
            }
        }
        if (ids.length() > 0) {
            assitant.putString("ListIds", ids.substring(1));
        }

        ArrayList slotsNotEmpty = new ArrayList();
        iter = taskSlots.iterator();
        TaskSlot othersSlot;
        while (iter.hasNext()) {
            othersSlot = (TaskSlot) iter.next();
            if (othersSlot != slot) {
                Iterator iter2 = othersSlot.fields.iterator();
                EditTextAutoComplete fieldOther;
                while (iter2.hasNext()) {
                    fieldOther = (EditTextAutoComplete) iter2.next();
                    MidweekAssignmentDetailSave.addAssignedStudent(slotsNotEmpty, null, fieldOther, othersSlot.taskName);
                }

            }
        }
        MidweekAssignmentDetailSave.putAssignedStudents(assitant, slotsNotEmpty);
        return assitant;
    }

    private void openSearch(EditTextAutoComplete field, TaskSlot slot) {
        // Service groups use the in-screen dialog. Students open StudentListActivity, in single
        // selection for a one-field slot and in multi-selection otherwise. The field's id is the
        // request code.
        if (slot.usesServiceGroups) {
            pickFromList(field, slot);
        } else {
            Intent intent = new Intent(this, StudentListActivity.class);

            if (slot.fields == null || slot.fields.size() <= 1) {
                intent.putExtra("ForSelection", true);
            } else {
                intent.putExtra("ForMultiSelection", true);
            }
            intent.putExtra("SelectToOther", true);
            intent.putExtra("IdItem", -2000);
            intent.putExtra("Assistant", buildListArgs(slot));
            startActivityForResult(intent, field.getId());
        }
    }

    /**
     * Decodes the field id: 302 gives task 3 and position 1. An unknown task is ignored.
     */
    private void applySelection(int idTarget, Bundle data) {

        long taskId = idTarget / 100;
        int participantIndex = idTarget % 100;
        String studentIds;
        TaskSlot slot = findSlot(taskId);
        if (slot != null) {

            studentIds = data.getString("ListIds");
            int position = participantIndex - 1;
            // An empty "ListIds" means a single pick: its "_id" and "FullName" go into the picked
            // field.
            if (StringUtils.isEmpty(studentIds)) {
                EditTextAutoComplete target = getFieldAt(slot, position);
                if (target != null) {
                    target.setRowIdChanged(data.getLong("_id"));
                    target.setText(data.getString("FullName"));
                }
            } else {
                Cursor cursor = null;
                try {
                    // Several picks are loaded by id and written from the picked field onward,
                    // with getFieldAt wrapping past the end as in pickFromList.
                    cursor = ensureDatabase().getStudentNames(studentIds);
                    EditTextAutoComplete target;
                    if (cursor != null && cursor.moveToFirst()) {
                        final int colStudentId = cursor.getColumnIndexOrThrow("_id");
                        final int colStudentName = cursor.getColumnIndexOrThrow("Name");
                        do {
                            target = getFieldAt(slot, position++);
                            if (target != null) {
                                target.setRowIdChanged(cursor.getLong(colStudentId));
                                target.setText(cursor.getString(colStudentName));
                            }
                        } while (cursor.moveToNext());

                        // As in pickFromList, fewer picks than fields clears the fields after the
                        // last filled one, wrapping past the last field, stopping at the picked
                        // field.
                        if (cursor.getCount() < slot.fields.size()) {
                            for (int pos = position % slot.fields.size(); pos != (participantIndex - 1) % slot.fields.size(); pos = (pos + 1) % slot.fields.size()) {
                                target = (EditTextAutoComplete) slot.fields.get(pos);
                                target.clearRowId();
                                target.setText(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.showException(e, this);
                } finally {
                    if (cursor != null) {
                        cursor.close();

                    }
                }

            }

        }
    }

    /**
     * Service groups are looked up by title; students by name, together with the task id.
     */
    private long lookupId(CharSequence filterBy, TaskSlot slot) {
        if (slot.usesServiceGroups) {
            return ActionUtils.countByTitle(this, filterBy);
        }
        return ActionUtils.countByNameAndId(this, filterBy, slot.taskId);
    }

    /**
     * Returns the first slot with this task id, or null when none exists.
     */
    private TaskSlot findSlot(long taskId) {
        if (taskSlots != null) {
            Iterator iter = taskSlots.iterator();
            TaskSlot slot;
            while (iter.hasNext()) {
                slot = (TaskSlot) iter.next();
                if (slot.taskId == taskId) {
                    return slot;
                }
            }
        }
        return null;
    }

    private String getTitleString() {
        return getString(R.string.title_activity_congregation_tasks);
    }

    /**
     * Positions past the end wrap around: with 3 fields, position 4 gives field 1.
     */
    private EditTextAutoComplete getFieldAt(TaskSlot slot, int position) {
        if (position < slot.fields.size()) {
            return (EditTextAutoComplete) slot.fields.get(position);
        }
        return (EditTextAutoComplete) slot.fields.get(position % slot.fields.size());
    }

    /**
     * Any index past the end appends exactly one field, numbered size+1. loadAssignments asks for
     * positions in order, so there the index always equals the size.
     */
    private EditTextAutoComplete getOrCreateField(TaskSlot slot, int index) {
        if (index < slot.fields.size()) {
            return (EditTextAutoComplete) slot.fields.get(index);
        }
        return this.addParticipantField(slot, slot.fields.size() + 1);
    }

    /**
     * Stops at the first flagged field.
     */
    private boolean anyFlagged(List fields) {
        Iterator iter = fields.iterator();
        EditTextAutoComplete field;
        while (iter.hasNext()) {
            field = (EditTextAutoComplete) iter.next();
            if (field.rowChanged) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new record writes every slot. An existing record rewrites only slots with a flagged field,
     * deleting that task's rows first. Hidden fields and the fields of hidden rows are never
     * written; empty fields are written only while the task is enabled.
     */
    private void saveAssignments(ScheduleDatabase db) {
        Iterator iter = taskSlots.iterator();
        while (iter.hasNext()) {
            TaskSlot slot = (TaskSlot) iter.next();
            boolean slotHasAssigned = anyFlagged(slot.fields);
            // The delete does not depend on visibility. A flagged slot whose row is hidden
            // therefore loses its stored rows and gets none back.
            if (!isNew && (slotHasAssigned)) {
                db.deleteTaskBrother(recordId, slot.taskId);
            }
            if ((isNew || slotHasAssigned) && slot.rowView.getVisibility() == View.VISIBLE) {
                Iterator nameIter = slot.fields.iterator();
                while (nameIter.hasNext()) {
                    EditTextAutoComplete field = (EditTextAutoComplete) nameIter.next();
                    if (field.getVisibility() == View.VISIBLE) {
                        // An empty field is written only while the task is enabled; a disabled
                        // task keeps only its filled fields.
                        if (slot.enabled || field.hasRowId()) {
                            db.saveTaskAssignment(recordId, slot.taskId, slot.usesServiceGroups, field.getRowId());
                        }
                    }
                }
            }
        }
    }

    private void updateWeekTypeLabel() {
        // Starts at 0 so that an empty date, a date without week data, or an unsupported week type
        // hides the label.
        weekType = 0;
        if (!dateField.isEmptyDate()) {
            Bundle bundle = ActionUtils.loadBundleForStudents(dateField.getDate(), this);
            if (bundle != null) {
                weekType = bundle.getInt("WeekType");
                if (!ScheduleDatabase.isWeekTypeSupported(weekType, new DateUtils.CivilDate(bundle))) {
                    weekType = 0;
                }

            }
        }
        weekTypeText.setText(MeetingTexts.getWeekTypeText(this, weekType));
        weekTypeText.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * One task row: its participant fields in order, the task's id and name, whether it picks
     * service groups instead of students, its enabled state (false for slots built from stored
     * rows until refreshTaskSlots runs), and its views.
     */
    private static class TaskSlot {
        private List fields;
        private long taskId;
        private String taskName;
        private boolean usesServiceGroups;
        private boolean enabled;
        private LinearLayout rowView;
        private TextView titleView;

        /**
         * Keeps a disabled task's row visible in refreshTaskSlots while any of its fields still
         * has an id.
         */
        boolean hasFilledField() {
            Iterator iter = fields.iterator();
            EditTextAutoComplete field;
            while (iter.hasNext()) {
                field = (EditTextAutoComplete) iter.next();
                if (field.hasRowId()) {
                    return true;
                }
            }
            return false;
        }

    }

}
