/*
 * Edits one service assignment: a location, date, start and end hour and notes, plus either a
 * conductor with selected groups (group id 1) or a list of time slots that each hold publishers
 * (group id 2). Values come from intent extras or saved state into the input views. Pickers
 * started with startActivityForResult send changes back through onActivityResult, routed by
 * request code. The groupId field decides which rows are shown and which branches of validation,
 * saving, sharing and loading run. DetailLoader reads related groups, conductors or slots in the
 * background, and static helpers turn cursors into SelectionState and AssignmentSlot lists and
 * check slot publishers against the roles the location's arrangement needs.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;
import com.service.common.ShareMessageBuilder;
import com.service.common.DateUtils.CivilDate;
import com.service.common.DateUtils.TimeOfDay;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.meetingschedule.ActionUtils.SelectionState;

import app.db.ContactPhotoLoader;
import app.db.BaseListAdapter;
import base.DropDownMenu;
import app.export.FileExportUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks so the activity itself receives the AssignmentData that
 * DetailLoader produces, through onLoadFinished and applyLoadedData.
 */
public class ServiceAssignmentDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    private TextView headerText;
    private EditTextAutoComplete locationInput;
    private EditTextDate dateInput;
    private TextView dateSuffix;
    private EditTextHour startInput;
    private EditTextHour endInput;
    private Spinner publisherSpinner;
    private EditText notesInput;
    private View publisherRow;
    private LinearLayout slotContainer;
    private EditTextAutoComplete conductorInput;
    private TextView summaryView;
    private Button actionButton;
    /**
     * Set in onCreate from assignmentId == -1 and used to pick insert or update, hide the delete
     * item and force saving groups.
     */
    private boolean isNew = false;
    /**
     * Zero means no location is chosen; setGroup hides every optional row in that state and
     * validateInputs rejects it.
     */
    private long locationId;
    /**
     * 1 selects the conductor and groups form, 2 the multi-slot form; any other value leaves
     * neither branch active in saving, sharing or loading.
     */
    private long groupId;
    private View.OnClickListener itemClickListener;
    /**
     * Kept in the same order as the children of slotContainer, because applySlotResult and
     * startPublisherPicker look up a slot and its row by the same list position.
     */
    private List slots = new ArrayList();
    private TableRow slotRow;
    private View transportRow;
    private View pioneerRow;
    private View statusRow;
    private TextView groupSummary;
    private TextView hourStartLabel;
    private TextView hourEndLabel;
    private TextView conductorLabel;
    /**
     * Zero means no conductor; written by the adapter's converter, the filter, the validator,
     * onActivityResult and restoreFields.
     */
    private long conductorId;
    private AssignmentData assignmentData;
    /**
     * Stays -1 for a new assignment until insertServiceAssignment returns the new row id.
     */
    private long assignmentId = -1;
    /**
     * Intent extras, replaced by an empty Bundle when absent so reads never hit null; hasChanges
     * uses it as the unchanged baseline.
     */
    private Bundle arguments;
    private ContactPhotoLoader dialogHelper;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    private TextView groupLabel;
    /**
     * Read session shared by autocomplete filter queries; opened lazily by getDatabase and closed
     * by releaseSession in onDestroy.
     */
    private ScheduleDatabase database;

    /**
     * Static so DetailLoader can classify a group on its background thread without the activity.
     */
    private static boolean isSingleTypeId(long groupId) {
        return groupId == 1;
    }

    private static boolean isMultiSlotTypeId(long groupId) {
        return groupId == 2;
    }

    /**
     * Stores the group and reconfigures the form into one of three layouts. The first test is
     * locationId, not the group, so callers must set locationId before calling; with no location
     * every optional row is hidden, group 1 shows the transport and pioneer rows, and any other
     * group shows the slot row, publisher spinner and status row.
     */
    private void setGroup(long groupId) {
        this.groupId = groupId;
        if (isSingleType()) groupLabel.setText(StringUtils.formatLabel(this, R.string.hour_start));
        else groupLabel.setText(StringUtils.formatLabel(this, R.string.students));
        // The summary copies the label text just chosen, so it must follow the label update.
        groupSummary.setText(groupLabel.getText());
        if (locationId == 0L) {
            headerText.setText(R.string.input_required);
            slotRow.setVisibility(View.GONE);
            publisherRow.setVisibility(View.GONE);
            transportRow.setVisibility(View.GONE);
            pioneerRow.setVisibility(View.GONE);
            statusRow.setVisibility(View.GONE);
            hourStartLabel.setVisibility(View.GONE);
            hourEndLabel.setVisibility(View.GONE);
            conductorLabel.setVisibility(View.GONE);
        } else if (isSingleType()) {
            headerText.setText(R.string.same_group);
            slotRow.setVisibility(View.GONE);
            publisherRow.setVisibility(View.GONE);
            transportRow.setVisibility(View.VISIBLE);
            pioneerRow.setVisibility(View.VISIBLE);
            statusRow.setVisibility(View.GONE);
            hourStartLabel.setVisibility(View.GONE);
            hourEndLabel.setVisibility(View.GONE);
            conductorLabel.setVisibility(View.INVISIBLE);
        } else {
            headerText.setText(2131755488);
            slotRow.setVisibility(View.VISIBLE);
            publisherRow.setVisibility(View.VISIBLE);
            transportRow.setVisibility(View.GONE);
            pioneerRow.setVisibility(View.GONE);
            statusRow.setVisibility(View.VISIBLE);
            hourStartLabel.setVisibility(View.INVISIBLE);
            hourEndLabel.setVisibility(View.INVISIBLE);
            conductorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Runs inside saveAssignment's open helper after the main row exists. When the group differs
     * from the original "idGroup" extra, the rows written for the other form are deleted first.
     * Group 1 saves groups, forcing the write for a new assignment or changed selection; group 2
     * rewrites every slot; any other group writes nothing related.
     */
    private void saveRelated(ScheduleDatabase helper) {
        boolean isGroupChanged = (this.groupId != arguments.getLong("idGroup"));
        if (isSingleType()) {
            if (isGroupChanged) helper.deleteAssignmentHours(assignmentId);
            helper.saveAssignmentGroups(
                    assignmentId, assignmentData, isNew || assignmentData.groups.hasChanges());
        } else if (isMultiSlotType()) {
            if (isGroupChanged) helper.deleteServiceGroupAssignment(assignmentId);
            helper.saveAssignmentHours(assignmentId, slots, true);
        }
    }

    /**
     * Appends a slot whose index is the current child count, adds its row and opens the publisher
     * picker for it with request code 3. When it is the first slot it also fills empty main hour
     * inputs and then generates more slots of the same length up to the main end hour; only the
     * first slot opens the picker.
     */
    private void addSlot(String startTime, String endTime) {
        boolean firstSlot = (slots.size() == 0);
        AssignmentSlot slot = new AssignmentSlot(slotContainer.getChildCount(), startTime, endTime);
        slots.add(slot);
        assignPublishers(addSlotView(slot));

        if (firstSlot) {
            if (StringUtils.isEmptyInput(startInput)) startInput.setText(startTime);
            if (StringUtils.isEmptyInput(endInput)) endInput.setText(endTime);
            // Read after the fill above, so when the end input was empty lastEnd equals this
            // slot's end and the loop adds nothing.
            TimeOfDay lastEnd = new TimeOfDay(endInput.getText().toString());

            // Fill the rest of the range with slots of the same length
            TimeOfDay nextStart = new TimeOfDay(startTime);
            TimeOfDay nextEnd = new TimeOfDay(endTime);
            // Example: slot 09:00–10:00 with main end 12:00 gives 60; the loop then adds
            // 10:00–11:00 and 11:00–12:00 and stops when the next start, 12:00, is no longer
            // before 12:00.
            int duration = nextEnd.totalMinutes() - nextStart.totalMinutes();
            nextStart.addMinutes(0, duration);
            nextEnd.addMinutes(0, duration);
            // The duration > 0 test stops the loop from never ending when a slot's end is not
            // after its start.
            while (duration > 0 && lastEnd.isAfter(nextStart)) {
                slot = new AssignmentSlot(
                        slotContainer.getChildCount(),
                        nextStart.toHourMinuteString(),
                        nextEnd.toHourMinuteString());
                slots.add(slot);
                addSlotView(slot);
                nextStart.addMinutes(0, duration);
                nextEnd.addMinutes(0, duration);
            }
        }
    }

    /**
     * Every slot row shares itemClickListener, so setupListeners must run before any row is built;
     * onCreate keeps that order.
     */
    private AssignmentRowView2 addSlotView(AssignmentSlot slot) {
        AssignmentRowView2 view = new AssignmentRowView2(this);
        view.setData(slot);
        slotContainer.addView(view);
        view.setOnClickListener(itemClickListener);
        return view;
    }

    /**
     * Finishes without sending data, so the caller sees a cancelled edit.
     */
    private void cancelResult() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Used after a delete; unlike saveAndFinish it puts no "_id" in the result.
     */
    private void finishOk() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Uses its own helper built with false, not the shared read session, and closes it in every
     * case. An exception is reported and turns into false, so confirmDelete leaves the screen
     * open.
     */
    private boolean deleteAssignment() {
        ScheduleDatabase helper = new ScheduleDatabase(this, false);
        try {
            helper.open();
            return helper.deleteServiceAssignment(assignmentId);
        } catch (Exception e) {
            ErrorReporter.reportError(e, this);
            return false;
        } finally {
            helper.closeHelper();
        }
    }

    /**
     * Nulling the field lets getDatabase open a fresh session if a query runs again.
     */
    private void releaseSession() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
    }

    /**
     * Filter queries may run many times while typing; reusing one open helper avoids reopening it
     * for each keystroke.
     */
    private ScheduleDatabase getDatabase() {
        if (database == null) {
            database = new ScheduleDatabase(this, true);
            database.open();
        }
        return database;
    }

    /**
     * The dialog shows buildTitle so the user sees which assignment will go; the activity finishes
     * only when deleteAssignment reports success.
     */
    private void confirmDelete() {
        CommonHelper.showConfirmDialog(this, buildTitle(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deleteAssignment()) finishOk();
            }
        });
    }

    /**
     * With unsaved changes it asks first and returns false, leaving the screen open until "yes";
     * otherwise it cancels at once and returns true. onKeyDown passes this value on for the back
     * key.
     */
    private boolean confirmExit() {
        if (hasChanges()) {
            new AlertDialog.Builder(this).setTitle(getTitle())
                    .setIcon(CommonHelper.getDialogIcon(this))
                    .setMessage(R.string.message_discard_changes)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelEdit();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return false;
        } else {
            cancelEdit();
            return true;
        }
    }

    /**
     * Compares the current state to the intent extras. Location, group, start hour and notes
     * always count; end hour and the spinner value against getShiftCount count only for group 2;
     * conductor and group selection count only for group 1.
     */
    private boolean hasChanges() {
        return locationId != arguments.getLong("idLocation", 0) ||
                groupId != arguments.getLong("idGroup") ||
                CommonHelper.isTextChanged(startInput, "HourStart", arguments) ||
                isMultiSlotType() && (CommonHelper.isTextChanged(endInput, "HourEnd", arguments) || getPublisherCount() != getShiftCount()) ||
                isSingleType() && (conductorId != arguments.getLong("idConductor", 0) || assignmentData.groups.hasChanges()) ||
                CommonHelper.isTextChanged(notesInput, "Notes", arguments);
    }

    /**
     * Request codes: 1 comes from the location pickers, 2 from conductor search or student
     * screens, 3 from picking publishers for a slot (merged), 4 from the slot menu's select item
     * (replacing the slot's publishers).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                switch (requestCode) {
                    case 1:
                        // locationId is set before setGroup because setGroup decides the layout
                        // from it.
                        locationId = bundle.getLong("_id");
                        setGroup(bundle.getLong("idGroup"));
                        locationInput.setText(bundle.getString("Name"));
                        break;
                    case 2:
                        conductorId = bundle.getLong("_id");
                        conductorInput.setText(bundle.getString("FullName"));
                        break;
                    case 3:
                        applySlotResult(bundle, false);
                        break;
                    case 4:
                        applySlotResult(bundle, true);
                        break;
                }
            }
        }
    }

    /**
     * "IdParent" is the slot's list position sent by startPublisherPicker. An index outside the current list
     * is dropped so a result that arrives after its slot was removed does nothing.
     */
    private void applySlotResult(Bundle bundle, boolean replace) {
        String ids = bundle.getString("ListIds");
        int index = (int) bundle.getLong("IdParent");
        if (index < 0 || index >= slots.size()) return;
        AssignmentSlot slot = (AssignmentSlot) slots.get(index);
        // The row is found by the same index as the slot, relying on slots and slotContainer
        // staying in step.
        AssignmentRowView2 view = (AssignmentRowView2) slotContainer.getChildAt(index);
        // With replace the old publishers are cleared first, so the merge below leaves only the
        // new selection.
        if (replace) clearPublishers(view);
        slot.mergePublishers(ActionUtils.parseSelection(this, ids));
        view.refresh();
    }

    /**
     * Wires the conductor autocomplete. Converting a suggestion to text also stores its id, a null
     * constraint resets the id, and queries run on the shared session with the same arguments the
     * search screen gets. The validator resolves typed text by name against the
     * "FieldServiceMeeting" list and is valid only for a non-zero id; fixText returns the text
     * unchanged.
     */
    private void setupConductorInput() {
        final BaseListAdapter adapter = GroupingSettings.createPublishersAdapter(this, dialogHelper);
        adapter.setNameFormatter(new BaseListAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor c) {
                conductorId = c.getLong(c.getColumnIndex("_id"));
                return c.getString(c.getColumnIndex("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint means the field was cleared, so the stored conductor is
                // dropped as well.
                if (constraint == null) {
                    conductorId = 0;
                    return null;
                }
                return getDatabase().searchStudents(constraint.toString(), buildSearchArgs());
            }
        });
        conductorInput.setAdapter(adapter);
        conductorInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                conductorId = resolveConductorId(text, "FieldServiceMeeting");
                return (conductorId != 0L);
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                return invalidText;
            }
        });
        // Tap opens the search screen with request code 2 so its result lands in onActivityResult.
        conductorInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(buildSearchArgs(), 2);
            }
        });
        conductorInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long tap with no conductor opens the student screen filtered by that status
                // name; with one chosen it opens that student's detail, but only if
                // loadStudentBundle returns data.
                if (conductorId == 0) {
                    ActionUtils.openStudentWithStatusName(ServiceAssignmentDetailSave.this, 2, "FieldServiceMeeting", 2);
                } else {
                    final Bundle bundle = ActionUtils.loadStudentBundle(conductorId, ServiceAssignmentDetailSave.this);
                    if (bundle != null) {
                        ActionUtils.openStudentDetail(
                                ServiceAssignmentDetailSave.this, conductorId, bundle.getString("FullName"),
                                bundle.getInt("Favorite"), 2);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Returns whatever id ActionUtils.countByName0To resolves for the text within the given list;
     * zero is treated as no match by callers.
     */
    private long resolveConductorId(CharSequence editable, String list) {
        return ActionUtils.countByName0To(this, editable, list);
    }

    /**
     * Wires the location autocomplete the same way as the conductor field: a converted suggestion
     * sets locationId and the group through applyLocationCursor, and a null constraint clears
     * both.
     */
    private void setupLocationInput() {
        final BaseListAdapter adapter = LocationListFragment.createLocationsAdapter(this);
        adapter.setNameFormatter(new BaseListAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor c) {
                applyLocationCursor(c);
                return c.getString(c.getColumnIndexOrThrow("Name"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null) {
                    clearSelection();
                    return null;
                }
                return LocationListFragment.searchLocations(getDatabase(), constraint);
            }
        });
        locationInput.setAdapter(adapter);
        locationInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // The validator opens and closes its own helper on each call, separate from the
                // shared filter session.
                ScheduleDatabase helper = new ScheduleDatabase(ServiceAssignmentDetailSave.this, true);
                Cursor c = null;
                try {
                    helper.open();
                    c = helper.getLocationByName(text.toString());
                    // Only a cursor already on its first row counts as a match; with no match
                    // the location and group are cleared.
                    if (c != null && c.isFirst()) {
                        applyLocationCursor(c);
                    } else {
                        clearSelection();
                    }
                } finally {
                    if (c != null) c.close();
                    helper.closeHelper();
                }
                // Valid only when a location row was applied above.
                return locationId != 0L;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                // Returning null here together with clearing the ids leaves no location selected
                // after invalid text.
                clearSelection();
                return null;
            }
        });
        locationInput.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationPicker(1);
            }
        });
        locationInput.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long tap with no location opens the location screen for the current group;
                // otherwise it opens the chosen location's detail with request code 1.
                if (locationId == 0) ActionUtils.openLocationForGroup(ServiceAssignmentDetailSave.this, groupId, 1);
                else {
                    Bundle b = ActionUtils.loadLocationBundle(locationId, ServiceAssignmentDetailSave.this);
                    ActionUtils.openLocationDetail(ServiceAssignmentDetailSave.this, locationId, b.getString("Name"), 1);
                }
                return true;
            }
        });
    }

    /**
     * Order matters: views are bound before setupActionButton and updateSummary touch them,
     * setupListeners runs before any slot row is built, and dialogHelper exists before
     * setupConductorInput uses it. On first start the form is either empty or filled from extras;
     * on recreation only assignmentData comes from saved state here, and fields and slots follow
     * in onRestoreInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonHelper.setupTitle(this, R.string.ministry_assistant);
        setContentView(R.layout.assignment_save_2);
        arguments = getIntent().getExtras();
        // Keeps every later arguments read free of null checks.
        if (arguments == null) arguments = new Bundle();
        headerText = (TextView) findViewById(R.id.description);
        locationInput = (EditTextAutoComplete) findViewById(R.id.location);
        StringUtils.bindViews(this, 2131296813, 2131296848, 2131296845, 2131296916, 2131296794, 2131296849, 2131296846, 2131296917, 2131296795);
        dateInput = (EditTextDate) findViewById(R.id.date);
        dateSuffix = (TextView) findViewById(R.id.date_day);
        startInput = (EditTextHour) findViewById(R.id.hour_start);
        endInput = (EditTextHour) findViewById(R.id.hour_end);
        publisherRow = findViewById(R.id.publisher);
        publisherSpinner = (Spinner) publisherRow.findViewById(R.id.list);
        initSpinner();
        groupLabel = (TextView) findViewById(R.id.group);
        slotRow = (TableRow) findViewById(R.id.slots);
        transportRow = findViewById(R.id.transport);
        pioneerRow = findViewById(R.id.pioneer);
        statusRow = findViewById(R.id.status);
        slotContainer = (LinearLayout) findViewById(R.id.slot_container);
        groupSummary = (TextView) findViewById(R.id.group_summary);
        hourStartLabel = (TextView) findViewById(R.id.hour_start_label);
        hourEndLabel = (TextView) findViewById(R.id.hour_end_label);
        conductorLabel = (TextView) findViewById(R.id.conductor_label);
        conductorInput = (EditTextAutoComplete) findViewById(R.id.conductor);
        summaryView = (TextView) findViewById(R.id.conductor_summary);
        actionButton = (Button) findViewById(R.id.group_member);
        notesInput = (EditText) findViewById(R.id.notes);
        TextView slotHint = (TextView) findViewById(R.id.slot_hint);
        slotHint.setText("  / ".concat(getString(2131755791)));
        if (arguments.containsKey("_id")) this.assignmentId = arguments.getLong("_id");
        dateInput.setOnChangedListener(new CommonHelper.ViewCallback() {
            @Override
            public void onChanged(View view) {
                if (getResources().getBoolean(R.bool.date_day_long))
                    dateSuffix.setText("(".concat(dateInput.getDate().getWeekdayLongName(ServiceAssignmentDetailSave.this)).concat(")"));
                else
                    dateSuffix.setText("(".concat(dateInput.getDate().getWeekdayShortName(ServiceAssignmentDetailSave.this)).concat(")"));
            }
        });
        assignmentData = new AssignmentData();
        setupActionButton();
        updateSummary();
        setupListeners();
        // Computed after assignmentId is read from "_id", so an intent without "_id" means a new
        // assignment.
        this.isNew = (assignmentId == -1);
        if (savedInstanceState == null) {
            // A new assignment without an "_id" extra starts blank, with no location, rows hidden
            // and the spinner at getShiftCount minus one. Extras that carry "_id" as -1 still
            // count as new but are used to prefill the form.
            if (this.isNew && !arguments.containsKey("_id")) {
                setGroup(0);
                CommonHelper.setSpinnerSelection(publisherSpinner, getShiftCount() - 1);
                locationInput.requestFocus();
            } else {
                restoreFields(arguments);
                startInput.setText(arguments.getString("HourStart"));
                endInput.setText(arguments.getString("HourEnd"));
                // A positive "shifts" splits the main hour range evenly; zero makes a group 2
                // assignment load its stored slots instead.
                createSlotsFromCount(arguments.getInt("shifts"));
                notesInput.setText(arguments.getString("Notes"));
                CommonHelper.setKeyboardHidden(this);
            }
            // When the caller already passed the group and conductor lists they are used directly,
            // and idsPrev is set to the same ids so hasChanges sees them as unchanged.
            if (arguments.containsKey("GroupListIds")) {
                loadAssignmentData(arguments);
                assignmentData.groups.idsPrev = assignmentData.groups.ids;
                assignmentData.conductors.idsPrev = assignmentData.conductors.ids;
            } else {
                // Otherwise group 1 reads its groups and conductors through the loader.
                if (isSingleType()) startLoader();
            }
        } else {
            loadAssignmentData(savedInstanceState);
        }
        dialogHelper = new ContactPhotoLoader(this);
        setupLocationInput();
        setupConductorInput();
        if (isNew) getSupportActionBar().setTitle(R.string.new_schedule_arranged);
        else getSupportActionBar().setTitle(getResources().getString(R.string.edit_action_custom, ""));
    }

    /**
     * Adds the field's hint to the assignment bundle so the search screen can show it.
     */
    private Bundle buildSearchArgs() {
        Bundle b = buildAssignmentArgs(
                dateInput.getDate(), assignmentId, conductorId, startInput.getText().toString(),
                assignmentData);
        b.putString("Hint", (String) conductorInput.getHint());
        return b;
    }

    /**
     * The button opens the group picker seeded with the current group ids.
     */
    private void setupActionButton() {
        updateActionText();
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArrangement(assignmentData.groups.ids);
            }
        });
    }

    /**
     * Request code 3 makes the result merge into the slot's existing publishers.
     */
    private void assignPublishers(AssignmentRowView2 targetSlot) {
        startPublisherPicker(targetSlot, 3);
    }

    /**
     * "IdParent" carries the slot's position in the list and comes back in the result for applySlotResult.
     */
    private void startPublisherPicker(AssignmentRowView2 targetSlot, int requestCode) {
        // Guards callers that may pass no row.
        if (targetSlot == null) return;
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("ForSelection", true);
        intent.putExtra("IdItem", -2000);
        intent.putExtra("Assistant", buildSlotArgs(targetSlot));
        intent.putExtra("IdParent", (long) slots.indexOf(targetSlot.getAssignment()));
        startActivityForResult(intent, requestCode);
    }

    /**
     * Passes every slot so the picker gets all publishers already chosen in any slot as
     * "PublisherListIds". The hint shows the slot's time pair, for example start and end joined by
     * an arrow.
     */
    private Bundle buildSlotArgs(AssignmentRowView2 targetSlot) {
        TimeRange time = slotTimeRange(targetSlot);
        Bundle b = buildPublisherArgs(dateInput.getDate(), assignmentId, time.startTime, time.endTime, slots);
        StringBuilder hint = new StringBuilder();
        ActionUtils.appendArrowPair(this, hint, time.startTime, time.endTime);
        b.putString("Hint", hint.toString());
        return b;
    }

    /**
     * The callback only updates assignmentData and the button text; nothing is written until save.
     */
    private void pickArrangement(String arrangementIds) {
        ArrangementDetailSave.showGroupPicker(
                this, arrangementIds, new ArrangementDetailSave.GroupSelectionCallback() {
                    @Override
                    public void onGroupSelected(SelectionState selection) {
                        assignmentData.groups.ids = selection.ids;
                        assignmentData.groups.names = selection.names;
                        updateActionText();
                    }
                });
    }

    /**
     * Opens the location list in selection mode; its "_id", "idGroup" and "Name" come back through
     * onActivityResult.
     */
    private void openLocationPicker(int requestCode) {
        Intent intent = new Intent(this, LocationListActivity.class);
        intent.putExtra("ForSelection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The add button opens the slot dialog with no target, which means a new slot.
     */
    private void setupListeners() {
        ((Button) findViewById(R.id.add_slot)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputErrors();
                showSlotEditDialog(null);
            }
        });
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputErrors();
                // The clicked view's parent is cast to the slot row, and its slot decides the
                // menu.
                final AssignmentRowView2 clickedSlot = (AssignmentRowView2) v.getParent();
                // A slot whose publishers were never set goes straight to the picker; otherwise a
                // menu offers edit, delete, select and one clear item per publisher.
                if (clickedSlot.getAssignment().publishers == null) assignPublishers(clickedSlot);
                else {
                    DropDownMenu menu = new DropDownMenu(ServiceAssignmentDetailSave.this, clickedSlot, R.menu.schedule_assignment_save,
                            Gravity.START);
                    String slot = getString(R.string.slot);
                    menu.getMenu().findItem(R.id.edit).setTitle(getString(R.string.edit_action_custom, slot));
                    menu.getMenu().findItem(2131296563).setTitle(getString(R.string.delete_action_custom, slot));
                    Menu itemMenu = menu.getMenu();
                    addPublisherMenuItems(itemMenu, clickedSlot.getAssignment().publishers.ids);
                    menu.setOnItemClick(new DropDownMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.edit:
                                    showSlotEditDialog(clickedSlot);
                                    return true;
                                case 2131296563:
                                    removeSlot(clickedSlot);
                                    return true;
                                case R.id.select:
                                    startPublisherPicker(clickedSlot, 4);
                                    return true;
                                case R.id.clear:
                                    assignPublishers(clickedSlot);
                                    return true;
                                default:
                                    // Any other item is a publisher item added with a negative id
                                    // by addPublisherMenuItems.
                                    removePublisher(clickedSlot, item);
                                    return true;
                            }
                        }
                    });
                    menu.show();
                }
            }
        };
    }

    /**
     * Edits the given slot, or creates one when the target is null. Fields are prefilled from
     * slotTimeRange, and the delete button appears only when editing.
     */
    private void showSlotEditDialog(final AssignmentRowView2 targetSlot) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.assignment_slot_edit_save, null);
        final EditTextHour startField = (EditTextHour) layout.findViewById(R.id.hour_start);
        final EditTextHour endField = (EditTextHour) layout.findViewById(R.id.hour_end);
        StringUtils.setupDialogFields(this, layout, 2131296848, 2131296845);
        TimeRange range = slotTimeRange(targetSlot);
        startField.setText(range.startTime);
        endField.setText(range.endTime);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);
        if (targetSlot != null) {
            builder.setNeutralButton(getString(R.string.delete_action_custom, ""), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeSlot(targetSlot);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show(), so the check is attached here, after the
        // dialog is on screen.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replaces the default listener so the dialog stays open on invalid input
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = startField.validate(true, true);
                // End is validated even when start failed, so both fields can show errors at once.
                if (!endField.validate(valid, true)) valid = false;
                // An end equal to the start passes this check; only an earlier end is rejected.
                if (valid && !StringUtils.isOnOrAfter(endField.getText().toString(), startField.getText().toString())) {
                    endField.setError(getString(R.string.hour_end_invalid));
                    endField.requestFocus();
                    valid = false;
                }
                if (valid) {
                    if (targetSlot != null) {
                        targetSlot.getAssignment().startTime = startField.getText().toString();
                        targetSlot.getAssignment().endTime = endField.getText().toString();
                        targetSlot.refresh();
                    } else addSlot(startField.getText().toString(), endField.getText().toString());
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Picks the times to prefill or to send to the picker. An existing slot gives its own times.
     * With no slots it gives the main range capped at 120 minutes: 09:00–13:00 becomes
     * 09:00–11:00. Otherwise the next slot starts at the last slot's end and keeps its length:
     * after 10:00–11:30 it gives 11:30–13:00.
     */
    private TimeRange slotTimeRange(AssignmentRowView2 targetSlot) {
        TimeRange time = new TimeRange();
        if (targetSlot != null) {
            time.startTime = targetSlot.getAssignment().startTime;
            time.endTime = targetSlot.getAssignment().endTime;
        } else if (slots.size() == 0) {
            time.startTime = startInput.getText().toString();
            time.endTime = endInput.getText().toString();
            TimeOfDay start = new TimeOfDay(time.startTime);
            TimeOfDay end = new TimeOfDay(time.endTime);
            if (end.totalMinutes() - start.totalMinutes() > 120) {
                start.addMinutes(0, 120);
                time.endTime = start.toHourMinuteString();
            }
        } else {
            AssignmentSlot lastSlot = (AssignmentSlot) slots.get(slots.size() - 1);
            time.startTime = lastSlot.endTime;
            TimeOfDay time2 = new TimeOfDay(lastSlot.startTime);
            TimeOfDay start = new TimeOfDay(lastSlot.endTime);
            // start holds the last slot's end, so adding the last slot's length gives the new end.
            start.addMinutes(0, start.totalMinutes() - time2.totalMinutes());
            time.endTime = start.toHourMinuteString();
            // A proposed end at or after "23:59" is cleared, leaving the end field empty for the
            // user.
            if (StringUtils.isOnOrAfter(time.endTime, "23:59")) time.endTime = "";
        }
        return time;
    }

    /**
     * Turns the menu id back into the student id by negating it, finds that id's position in the
     * comma list and removes that position through removeAt. Only the first matching position is
     * removed, and a slot with no selection is left unchanged.
     */
    private void removePublisher(AssignmentRowView2 targetSlot, MenuItem item) {
        SelectionState slotPublishers = targetSlot.getAssignment().publishers;
        if (slotPublishers == null || !slotPublishers.hasSelection()) return;
        String studentId = String.valueOf(-item.getItemId());
        String[] ids = slotPublishers.ids.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (studentId.equals(ids[i])) {
                slotPublishers.removeAt(i);
                targetSlot.refresh();
                return;
            }
        }
    }

    /**
     * Removes from both the list and the container to keep their positions aligned; the remaining
     * slots keep their original index values.
     */
    private void removeSlot(AssignmentRowView2 targetSlot) {
        slots.remove(targetSlot.getAssignment());
        slotContainer.removeView(targetSlot);
    }

    /**
     * Does nothing when no publishers are selected, so the row is refreshed only when something
     * changed.
     */
    private void clearPublishers(AssignmentRowView2 targetSlot) {
        SelectionState slotPublishers = targetSlot.getAssignment().publishers;
        if (slotPublishers == null || !slotPublishers.hasSelection()) return;
        slotPublishers.clear();
        targetSlot.refresh();
    }

    /**
     * Adds one clear item per publisher, sorted by name, in menu group 1 and order positions from
     * 5 upward. The select item is made visible only when at least one publisher row was found. An
     * empty id list returns without opening the database.
     */
    private void addPublisherMenuItems(Menu menu, String publisherIds) {
        if (StringUtils.isEmpty(publisherIds)) return;
        ScheduleDatabase helper = new ScheduleDatabase(this, true);
        Cursor c = null;
        try {
            helper.open();
            c = helper.getStudentsSortedByName(publisherIds);
            if (c != null && c.moveToFirst()) {
                int idIndex = c.getColumnIndex("_id");
                int nameIndex = c.getColumnIndex("FullName");
                int index = 5;
                do {
                    // Negative ids keep the publisher items apart from the fixed menu items
                    int menuId = (int) -c.getLong(idIndex);
                    menu.add(1, menuId, index++, getString(R.string.clear_action_custom, c.getString(nameIndex)))
                            .setIcon(R.drawable.ic_clear_dark_16dp);
                } while (c.moveToNext());
                menu.findItem(R.id.select).setVisible(true);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, this);
        } finally {
            if (c != null) c.close();
            helper.closeHelper();
        }
    }

    /**
     * The result carries the saved row id, which is the new id after an insert.
     */
    private void saveAndFinish() {
        if (saveAssignment()) {
            Intent intent = new Intent();
            intent.putExtra("_id", assignmentId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Writes the main row, then the related rows through the same open helper. An insert returning
     * -1 or an update returning false shows a generic error and returns false; an exception is
     * reported and also returns false. The helper is closed in every case.
     */
    private boolean saveAssignment() {
        ScheduleDatabase helper = new ScheduleDatabase(this, false);
        try {
            helper.open();
            ContentValues values = helper.buildLocationScheduleValues(
                    locationId, groupId, dateInput.getDate(),
                    startInput.getText().toString(), endInput.getText().toString(),
                    getPublisherCount(), conductorId, notesInput.getText().toString());

            if (isNew) {
                if (isMultiSlotType()) openArrangementPicker();
                assignmentId = helper.insertServiceAssignment(values);
                // saveRelated runs only after the insert gave a real id, since it writes rows
                // keyed by assignmentId.
                if (assignmentId != -1) saveRelated(helper);
                else {
                    ErrorReporter.showGenericError(this);
                    return false;
                }
            } else {
                if (helper.updateServiceAssignment(assignmentId, values)) saveRelated(helper);
                else {
                    ErrorReporter.showGenericError(this);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.reportError(e, this);
            ErrorReporter.showGenericError(this);
            return false;
        } finally {
            helper.closeHelper();
        }
    }

    /**
     * The delete item is hidden for a new assignment, which has no stored row yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_assignment, menu);
        menu.findItem(R.id.share).setVisible(true);
        menu.findItem(R.id.send).setVisible(true);
        MenuItem itemDelete = menu.findItem(R.id.delete);
        if (isNew) itemDelete.setVisible(false);
        else itemDelete.setTitle(getString(R.string.delete_action_custom, getString(R.string.ministry_assistant)));
        return true;
    }

    /**
     * Back goes through confirmExit so unsaved changes are not lost silently; other keys keep
     * their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return confirmExit();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items the base class handles are not processed again here.
        if (super.onOptionsItemSelected(menuItem)) return true;
        switch (menuItem.getItemId()) {
            case R.id.done:
                onSaveClicked();
                return true;
            case R.id.delete:
                confirmDelete();
                return true;
            case R.id.cancel:
                confirmExit();
                return true;
            case R.id.send:
                showShareOptions(FileExportUtils.ExportMode.Send);
                return true;
            case R.id.share:
                showShareOptions(FileExportUtils.ExportMode.Share);
                return true;
            default:
                return false;
        }
    }

    /**
     * validateRoles runs only after the inputs pass; when it returns false it has already shown a
     * dialog that can save anyway.
     */
    private void onSaveClicked() {
        try {
            if (validateInputs()) {
                if (validateRoles()) saveAndFinish();
            } else ErrorReporter.showGenericError(this);
        } catch (Exception e) {
            ErrorReporter.reportError(e, this);
        }
    }

    /**
     * Reads the same keys from intent extras and from saved state, so both sources must use the
     * names onSaveInstanceState writes. A missing "publishers" defaults to 1, which selects
     * spinner position 0.
     */
    private void restoreFields(Bundle savedInstanceState) {
        restoreLocation(savedInstanceState);
        CommonHelper.setSpinnerSelection(publisherSpinner, savedInstanceState.getInt("publishers", 1) - 1);
        dateInput.setDate(savedInstanceState);
        conductorId = savedInstanceState.getLong("idConductor");
        conductorInput.setText(savedInstanceState.getString("ConductorName"));
    }

    /**
     * Conductor names are rendered as HTML and the view is hidden when there are none.
     */
    private void updateSummary() {
        if (StringUtils.isEmpty(assignmentData.conductors.names)) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(Html.fromHtml(assignmentData.conductors.names));
        }
    }

    /**
     * Every key written here is read back by restoreFields, loadAssignmentData or restoreSlots.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("idLocation", locationId);
        outState.putLong("idGroup", groupId);
        outState.putString("LocationName", locationInput.getText().toString());
        dateInput.saveState(outState);
        outState.putInt("publishers", getPublisherCount());
        outState.putLong("idConductor", conductorId);
        outState.putString("ConductorName", conductorInput.getText().toString());
        assignmentData.saveTo(outState);
        saveSlots(outState);
    }

    /**
     * Runs after onCreate, which already read assignmentData from the same bundle, so only fields
     * and slots are restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFields(savedInstanceState);
            // Appends to the slots list, which is empty after recreation.
            restoreSlots(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        dialogHelper.destroy();
        releaseSession();
        // Loader 0 is the one startLoader creates.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    /**
     * Group 2 shares the date and one line per slot with its time pair and publisher names; any
     * other group shares date, start hour, conductor and, when selected, the group names.
     */
    public void showShareOptions(FileExportUtils.ExportMode mode) {
        ShareMessageBuilder helper = new ShareMessageBuilder(this);
        helper.setHeader(headerText.getText().toString(), true);
        helper.addLine(locationInput.getText().toString());
        if (isMultiSlotType()) {
            helper.addField(R.string.date, dateInput.toString());
            helper.addSection(R.string.ministry_assistants);
            for (Object slot : slots) {
                AssignmentSlot assignmentSlot = (AssignmentSlot) slot;
                String text = StringUtils.formatPublisherLine(this, assignmentSlot.describe(this), assignmentSlot.publisherNames());
                helper.addLine(text);
            }
        } else {
            helper.addField(R.string.slot, dateInput.toString());
            helper.addValue(R.string.hour_start, startInput.getText().toString());
            helper.addValue(R.string.publisher, conductorInput.getText().toString());
            if (assignmentData.groups.hasSelection()) {
                helper.addFlag(R.string.count, true);
                helper.addLine(assignmentData.groups.names);
            }
        }
        helper.setNotes(notesInput.getText().toString());
        helper.build(mode, buildTitle());
    }

    /**
     * Falls back to the location text while the date or start hour is empty. Otherwise group 2
     * gives the date with the hour range, group 1 the date with the start hour, and other groups a
     * fixed label.
     */
    private String buildTitle() {
        if (dateInput.isEmptyDate() || StringUtils.isEmptyInput(startInput)) return locationInput.getText().toString();
        if (isMultiSlotType()) {
            return StringUtils.joinLabel(
                    dateInput.toString(), StringUtils.joinWith(startInput.getText().toString(), " - ", endInput.getText().toString()));
        } else if (isSingleType()) {
            return StringUtils.joinLabel(dateInput.toString(), startInput.getText().toString());
        } else {
            return getString(R.string.ministry_assistant);
        }
    }

    private void openSearch(Bundle arguments, int requestCode) {
        ActionUtils.openStudentSelectForPublisher(this, arguments, requestCode);
    }

    private void initSpinner() {
        publisherSpinner.setAdapter(CommonHelper.createArrayAdapter(this, R.array.spinner_count));
    }

    /**
     * Reads the number chosen in the spinner, which is what gets saved and put in saved state.
     */
    private int getPublisherCount() {
        return ArrangementDetailSave.getSpinnerValue(publisherSpinner);
    }

    /**
     * The expected publisher count; onCreate uses it to preselect the spinner and hasChanges
     * compares the spinner against it.
     */
    private int getShiftCount() {
        return ArrangementDetailSave.getPublishersCount(this, isNew, arguments);
    }

    /**
     * Location and date are required for every group. For group 2 the main hours are first
     * replaced by the first slot's start and the last slot's end, then the end must be later than
     * the start. Other groups require a chosen conductor. The start hour is always validated last.
     */
    private boolean validateInputs() {
        locationInput.validateIfEdited();
        boolean valid = locationInput.validateRowIdRequired(true, locationId);
        if (!dateInput.validate(valid, true)) valid = false;
        if (isMultiSlotType()) {
            if (startInput.isValidInput() && slots.size() > 0)
                startInput.setText(((AssignmentSlot) slots.get(0)).startTime);
            if (endInput.isValidInput() && slots.size() > 0)
                endInput.setText(((AssignmentSlot) slots.get(slots.size() - 1)).endTime);
            if (!endInput.validate(valid, true)) valid = false;
            if (valid) {
                // The hours are compared as text, which orders them like times only while both use
                // the same zero-padded hour and minute form.
                if (endInput.getText().toString().compareTo(startInput.getText().toString()) <= 0) {
                    endInput.setError(getString(R.string.hour_end_invalid));
                    endInput.requestFocus();
                    valid = false;
                } else endInput.setError(null);
            }
            if (valid) {
                arguments.getString("");
            }
        } else {
            conductorInput.validateIfEdited();
            if (!conductorInput.validateSelectionId(valid, conductorId)) valid = false;
        }
        return startInput.validate(valid, true) && valid;
    }

    private void clearInputErrors() {
        startInput.setError(null);
        endInput.setError(null);
    }

    /**
     * Resets only the ids; the layout keeps its last state until setGroup runs again.
     */
    private void clearSelection() {
        locationId = 0L;
        groupId = 0L;
    }

    /**
     * locationId is set first because setGroup bases the layout on it.
     */
    private void applyLocationCursor(Cursor c) {
        locationId = c.getLong(c.getColumnIndexOrThrow("_id"));
        setGroup(c.getLong(c.getColumnIndexOrThrow("idGroup")));
    }

    private void restoreLocation(Bundle savedInstanceState) {
        locationId = savedInstanceState.getLong("idLocation");
        setGroup(savedInstanceState.getLong("idGroup"));
        locationInput.setText(savedInstanceState.getString("LocationName"));
    }

    /**
     * Passes the id and group to DetailLoader; with no "idArrangement" in the bundle the loader
     * reads 0 for it. forceLoad is needed because an AsyncTaskLoader does not start loading on its
     * own after initLoader.
     */
    private void startLoader() {
        loaderCallbacks = this;
        Bundle args = new Bundle();
        args.putLong("_id", assignmentId);
        args.putLong("idGroup", groupId);
        getSupportLoaderManager().initLoader(0, args, loaderCallbacks).forceLoad();
    }

    private boolean isSingleType() {
        return isSingleTypeId(groupId);
    }

    private boolean isMultiSlotType() {
        return isMultiSlotTypeId(groupId);
    }

    private void openArrangementPicker() {
        ArrangementDetailSave.savePublishers(this, publisherSpinner);
    }

    private void cancelEdit() {
        cancelResult();
    }

    /**
     * For group 2 it asks which roles the location's arrangement needs for this date and hour
     * range, then checks each slot separately: matched flags are reset, the slot's publishers mark
     * what they fill, and each unmatched role becomes a bullet line. Any gap shows a dialog whose
     * confirm button saves anyway, and the method returns false so the caller does not save too.
     */
    private boolean validateRoles() {
        if (isMultiSlotType()) {
            StringBuilder errorMessage = new StringBuilder();
            ScheduleDatabase helper = new ScheduleDatabase(this, true);
            try {
                helper.open();
                List roles = queryPublisherRoles(
                        helper, locationId, dateInput.getDate(), startInput.getText().toString(), endInput.getText().toString());
                if (!roles.isEmpty()) {
                    for (AssignmentSlot slot : (List<AssignmentSlot>) slots) {
                        // Reset for each slot because every slot must fill the roles on its own.
                        for (PublisherRole role : (List<PublisherRole>) roles) role.matched = false;
                        markPublisherRoles(helper, roles, slot);
                        StringBuilder roleList = new StringBuilder();
                        for (PublisherRole role : (List<PublisherRole>) roles) {
                            if (!role.matched) {
                                roleList.append("\n");
                                roleList.append(" \u2022 ");
                                if (role.isTransport) roleList.append(getString(R.string.trans));
                                else if (role.isPioneer) roleList.append(getString(R.string.publisher_pioneer));
                                else {
                                    String roleName = null;
                                    // Role code 3 maps to the servant label, 4 to the elder label
                                    // and anything else to the baptized label.
                                    switch (role.roleCode) {
                                        case 3:
                                            roleName = getString(R.string.service_servant);
                                            break;
                                        case 4:
                                            roleName = getString(R.string.publisher_elder);
                                            break;
                                        default:
                                            roleName = getString(R.string.publisher_baptized);
                                            break;
                                    }
                                    roleList.append(roleName);
                                }
                            }
                        }
                        if (roleList.length() > 0) {
                            errorMessage.append(getString(R.string.assignment_slot_insufficient_roles, slot.describe(this)));
                            errorMessage.append(roleList);
                            errorMessage.append("\n");
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.reportError(e, this);
            } finally {
                helper.closeHelper();
            }
            if (errorMessage.length() > 0) {
                errorMessage = errorMessage.append("\n").append(getString(R.string.message_save_question));
                CommonHelper.showMessageDialog(
                        this, getString(R.string.publishers), errorMessage.toString()
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveAndFinish();
                            }
                        });
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the main range into count slots and builds their rows; a zero or negative count makes
     * group 2 load stored slots instead.
     */
    private void createSlotsFromCount(int count) {
        if (count > 0) {
            splitTimeRange(count, startInput.getText().toString(), endInput.getText().toString(), slots);
            for (Object slot : slots) {
                addSlotView((AssignmentSlot) slot);
            }
        } else {
            if (isMultiSlotType()) startLoader();
        }
    }

    /**
     * Cuts the range into count equal parts using integer minutes, so any remainder is dropped
     * from the end. Example: 09:00–12:00 with 3 gives 09:00–10:00, 10:00–11:00, 11:00–12:00;
     * 09:00–10:00 with 7 gives 8-minute parts ending at 09:56. count must not be zero, which would
     * divide by zero.
     */
    public static void splitTimeRange(int count, String hourStart, String hourEnd, List slots) {
        TimeOfDay time = new TimeOfDay(hourStart);
        int duration = (new TimeOfDay(hourEnd).totalMinutes() - time.totalMinutes()) / count;
        for (int i = 0; i < count; i++) {
            String slotStart = time.toHourMinuteString();
            time.addMinutes(0, duration);
            slots.add(new AssignmentSlot(i, slotStart, time.toHourMinuteString()));
        }
    }

    /**
     * A bundle-built AssignmentData has no slots, so the slot list is left as it is.
     */
    private void loadAssignmentData(Bundle data) {
        assignmentData = new AssignmentData(data);
        updateActionText();
        updateSummary();
    }

    /**
     * Adopts the loaded list as the activity's slot list, so later edits change the loaded
     * objects.
     */
    private void addSlotViews() {
        slots = assignmentData.slots;
        for (Object slot : slots) {
            addSlotView((AssignmentSlot) slot);
        }
    }

    private void updateActionText() {
        if (StringUtils.isEmpty(assignmentData.groups.names)) {
            actionButton.setText(R.string.select_groups);
        } else {
            actionButton.setText(assignmentData.groups.names);
        }
    }

    /**
     * Writes copies numbered by list position, so the keys run "_0" up to "_n-1" even after slots
     * were removed. The copies share the same publishers object.
     */
    private void saveSlots(Bundle outState) {
        outState.putInt("Count", slots.size());
        for (int i = 0; i < slots.size(); i++) {
            AssignmentSlot slot = (AssignmentSlot) slots.get(i);
            AssignmentSlot copy = new AssignmentSlot(i, slot.startTime, slot.endTime);
            copy.publishers = slot.publishers;
            copy.saveTo(outState);
        }
    }

    /**
     * Rebuilds slots from the "_i" keys in order, giving each list position the same index.
     */
    private void restoreSlots(Bundle savedInstanceState) {
        int count = savedInstanceState.getInt("Count", 0);
        for (int i = 0; i < count; i++) {
            AssignmentSlot slot = new AssignmentSlot(savedInstanceState, i);
            slots.add(slot);
            addSlotView(slot);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id argument is ignored; only loader 0 is ever created.
        return new DetailLoader(this, args);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Replaces assignmentData, refreshes the button and summary, and builds slot rows only for
     * group 2.
     */
    public void applyLoadedData(Loader loader, AssignmentData data) {
        assignmentData = data;
        updateActionText();
        updateSummary();
        if (isMultiSlotType()) addSlotViews();
    }

    @Override
    public void onLoadFinished(Loader loader, Object assignmentData) {
        applyLoadedData(loader, (AssignmentData) assignmentData);
    }

    /**
     * Argument bundle for the conductor search. "_id" is added only for a stored assignment, so a
     * new one with -1 is left out, and the date only when set.
     */
    public static Bundle buildAssignmentArgs(CivilDate date, long assignmentId, long conductorId,
                                             String hourStart, AssignmentData data) {
        Bundle b = new Bundle();
        b.putInt("Option", -220);
        if (assignmentId > 0) b.putLong("_id", assignmentId);
        if (!date.isEmpty()) date.putIntoBundle(b);
        b.putLong("idStudent", conductorId);
        b.putString("HourStart", hourStart);
        b.putString("GroupListIds", data.groups.ids);
        b.putString("ConductorListIds", data.conductors.ids);
        return b;
    }

    /**
     * Joins the publisher ids of all slots into one list. Example: slots holding "3,5", nothing
     * and "8" give ",3,5,8", stored as "3,5,8" after the leading comma is dropped. With no
     * selected publishers the key is not written.
     */
    public static Bundle buildPublisherArgs(
            CivilDate date, long assignmentId, String hourStart, String hourEnd, List slots) {
        Bundle b = new Bundle();
        b.putInt("Option", -200);
        if (assignmentId > 0) b.putLong("_id", assignmentId);
        if (!date.isEmpty()) date.putIntoBundle(b);
        if (slots != null) {
            StringBuilder ids = new StringBuilder();
            for (Object slot : slots) {
                AssignmentSlot assignmentSlot = (AssignmentSlot) slot;
                if (assignmentSlot.publishers != null && assignmentSlot.publishers.hasSelection()) {
                    ids.append(",");
                    ids.append(assignmentSlot.publishers.ids);
                }
            }
            if (ids.length() > 0) b.putString("PublisherListIds", ids.substring(1));
        }
        b.putString("HourStart", hourStart);
        b.putString("HourEnd", hourEnd);
        return b;
    }

    /**
     * Collects every row's id and name and closes the cursor itself, so callers must not reuse it.
     * A null or empty cursor yields empty strings.
     */
    public static SelectionState readPublisherNames(Cursor c) {
        StringBuilder idListString = new StringBuilder();
        StringBuilder nameListString = new StringBuilder();
        if (c != null) {
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndexOrThrow("_id");
                int nameIndex = c.getColumnIndexOrThrow("Name");
                do {
                    idListString.append(",");
                    idListString.append(c.getLong(idIndex));
                    nameListString.append("; ");
                    nameListString.append(c.getString(nameIndex));
                } while (c.moveToNext());
            }
            c.close();
        }
        return buildPublisherInfo(idListString, nameListString);
    }

    /**
     * Each entry was written with a leading separator, so the first one is stripped: ",4,9"
     * becomes "4,9" and "; A; B" becomes "A; B". idsPrev equals ids so freshly read data does not
     * look changed.
     */
    private static SelectionState buildPublisherInfo(StringBuilder idListString, StringBuilder nameListString) {
        SelectionState info = new SelectionState();
        info.ids = (idListString.length() == 0 ? "" : idListString.substring(1));
        info.idsPrev = info.ids;
        info.names = (nameListString.length() == 0 ? "" : nameListString.substring(2));
        return info;
    }

    /**
     * Expects rows ordered by start hour; a change of start hour begins a new slot, whose end hour
     * comes from that group's first row. Rows with a null publisher id still create their slot but
     * add no publisher. Example: rows (09:00, 1), (09:00, 2), (10:00, null) give slot 09:00 with
     * ids "1,2" and slot 10:00 with none. The last slot's publishers are filled after the loop.
     */
    public static List readSlots(Cursor c) {
        List slots = new ArrayList();
        if (c != null) {
            if (c.moveToFirst()) {
                int startIndex = c.getColumnIndexOrThrow("HourStart");
                int endIndex = c.getColumnIndexOrThrow("HourEnd");
                int idIndex = c.getColumnIndexOrThrow("idPublisher");
                int nameIndex = c.getColumnIndexOrThrow("PublisherName");
                StringBuilder idListString = new StringBuilder();
                StringBuilder nameListString = new StringBuilder();
                String startHour = null;
                AssignmentSlot slot = null;
                // Rows come ordered by start hour; a new start hour begins a new slot
                do {
                    if (!StringUtils.isSameText(startHour, c.getString(startIndex))) {
                        if (slot != null) {
                            slot.publishers = buildPublisherInfo(idListString, nameListString);
                            idListString.setLength(0);
                            nameListString.setLength(0);
                        }
                        startHour = c.getString(startIndex);
                        slot = new AssignmentSlot(slots.size(), startHour, c.getString(endIndex));
                        slots.add(slot);
                    }
                    if (!c.isNull(idIndex)) {
                        idListString.append(",");
                        idListString.append(c.getLong(idIndex));
                        nameListString.append("; ");
                        nameListString.append(c.getString(nameIndex));
                    }
                } while (c.moveToNext());
                slot.publishers = buildPublisherInfo(idListString, nameListString);
            }
            c.close();
        }
        return slots;
    }

    /**
     * Only the first row of the arrangement query is used. It can produce up to three roles:
     * transport, pioneer and one status role taking the highest of elder (4), servant (3) and
     * baptized brother (2). A null hour returns an empty list without querying.
     */
    public static List queryPublisherRoles(
            ScheduleDatabase helper, long locationId, CivilDate targetDate,
            String hourStart, String hourEnd) {
        List roles = new ArrayList();
        if (hourStart == null || hourEnd == null) return roles;
        Cursor c = null;
        try {
            c = helper.getArrangementsByLocation(locationId, targetDate, hourStart, hourEnd);
            if (c != null && c.moveToFirst()) {
                int transport = c.getInt(c.getColumnIndexOrThrow("Transport"));
                int pioneer = c.getInt(c.getColumnIndexOrThrow("Pioneer"));
                int elder = c.getInt(c.getColumnIndexOrThrow("Elder"));
                int servant = c.getInt(c.getColumnIndexOrThrow("Servant"));
                int baptized = c.getInt(c.getColumnIndexOrThrow("BaptizedBrother"));
                if (transport == 1) roles.add(new PublisherRole(true, false));
                if (pioneer == 1) roles.add(new PublisherRole(false, true));
                if (elder == 1) roles.add(new PublisherRole(4));
                else if (servant == 1) roles.add(new PublisherRole(3));
                else if (baptized == 1) roles.add(new PublisherRole(2));
            }
        } finally {
            FileExportUtils.closeCursor(c);
        }
        return roles;
    }

    /**
     * Marks every role that at least one of the slot's publishers fills. A slot without
     * publishers marks nothing.
     */
    public static void markPublisherRoles(ScheduleDatabase helper, List roles, AssignmentSlot slot) {
        if (slot.publishers != null && slot.publishers.hasSelection()) {
            Cursor c = null;
            try {
                c = helper.queryServiceAssignmentPublishers(slot.publishers.ids);
                if (c != null && c.moveToFirst()) {
                    int transport = c.getColumnIndexOrThrow("Transport");
                    int pioneer = c.getColumnIndexOrThrow("Pioneer");
                    int status = c.getColumnIndexOrThrow("Status");
                    int sexMF = c.getColumnIndexOrThrow("SexMF");
                    do {
                        // Each publisher row is tested against every role, so one publisher can
                        // fill several roles.
                        for (Object role : roles) {
                            PublisherRole slotRole = (PublisherRole) role;
                            if (matchesRole(slotRole, c, transport, pioneer, status, sexMF)) {
                                slotRole.matched = true;
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                FileExportUtils.closeCursor(c);
            }
        }
    }

    /**
     * A role already matched returns false, so a later row never changes it. Transport and pioneer
     * roles need a 1 in their column. A status role matches when the publisher's status is at
     * least the role code, and status 2 also needs SexMF 1. Example: code 3 with status 4 matches;
     * code 2 with status 2 and SexMF 0 does not.
     */
    public static boolean matchesRole(PublisherRole role, Cursor c,
                                       int transport, int pioneer, int status, int sexMF) {
        if (!role.matched) {
            if (role.isTransport) {
                if (c.getInt(transport) == 1) return true;
            } else if (role.isPioneer) {
                if (c.getInt(pioneer) == 1) return true;
            } else if (role.roleCode > 0) {
                if (role.roleCode == c.getInt(status) && c.getInt(status) == 2 &&
                        c.getInt(sexMF) == 1) return true;
                if (role.roleCode <= c.getInt(status) &&
                        (c.getInt(status) != 2 || c.getInt(sexMF) == 1)) return true;
            }
        }
        return false;
    }

    /**
     * Exactly one of transport, pioneer or a positive roleCode describes the role; matched is
     * reset for each slot by validateRoles.
     */
    public static class PublisherRole {
        boolean isTransport;
        boolean isPioneer;
        int roleCode;
        boolean matched;

        public PublisherRole(boolean transport, boolean pioneer) {
            isTransport = transport;
            isPioneer = pioneer;
            roleCode = 0;
            matched = false;
        }

        public PublisherRole(int roleCode) {
            isTransport = false;
            isPioneer = false;
            this.roleCode = roleCode;
            matched = false;
        }
    }

    /**
     * Copies the ids from the bundle in the constructor so the background thread does not read the
     * bundle later.
     */
    private static final class DetailLoader extends AsyncTaskLoader {
        private final long assignmentId;
        private final long groupId;
        private final long arrangementId;
        private final Context context;

        public DetailLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.assignmentId = args.getLong("_id");
            this.groupId = args.getLong("idGroup");
            this.arrangementId = args.getLong("idArrangement");
        }

        /**
         * Group 1 reads the arrangement groups and the conductors; group 2 reads the slot rows. An
         * exception is reported as a warning and the partly filled data is still returned. The
         * helper is closed in every case.
         */
        @Override
        public AssignmentData loadInBackground() {
            AssignmentData data = new AssignmentData();
            ScheduleDatabase helper = new ScheduleDatabase(context, true);
            try {
                helper.open();
                if (ServiceAssignmentDetailSave.isSingleTypeId(groupId)) {
                    data.groups = ServiceAssignmentDetailSave.readPublisherNames(helper.getArrangementGroups(assignmentId));
                    data.conductors = ServiceAssignmentDetailSave.readPublisherNames(helper.getConductors(arrangementId));
                } else if (ServiceAssignmentDetailSave.isMultiSlotTypeId(groupId)) {
                    data.slots = ServiceAssignmentDetailSave.readSlots(helper.getAssignmentHours(assignmentId));
                }
            } catch (Exception e) {
                ErrorReporter.reportWarning(e, context);
            } finally {
                helper.closeHelper();
            }
            return data;
        }
    }

    /**
     * slots is set only by DetailLoader; both constructors leave it null.
     */
    public static class AssignmentData {
        protected SelectionState groups;
        protected SelectionState conductors;
        protected List slots;

        public AssignmentData() {
            groups = new SelectionState();
            conductors = new SelectionState();
        }

        public AssignmentData(Bundle data) {
            groups = new SelectionState(data, "GroupList");
            conductors = new SelectionState(data, "ConductorList");
        }

        protected void saveTo(Bundle outState) {
            groups.saveToBundle(outState, "GroupList");
            conductors.saveToBundle(outState, "ConductorList");
        }
    }

    /**
     * index names the bundle keys this slot uses; publishers stays null until a picker result or
     * stored rows set it.
     */
    public static class AssignmentSlot {
        final int index;
        String startTime;
        String endTime;
        SelectionState publishers;

        protected AssignmentSlot(Bundle savedInstanceState, int index) {
            this.index = index;
            String suffix = suffixFor(index);
            startTime = savedInstanceState.getString("HourStart".concat(suffix));
            endTime = savedInstanceState.getString("HourEnd".concat(suffix));
            // Publishers are restored only when the key made from the suffix and "Ids" exists, for
            // example "_2Ids" for index 2.
            if (savedInstanceState.containsKey(suffix + "Ids"))
                publishers = new SelectionState(savedInstanceState, suffix);
        }

        public AssignmentSlot(int index, String startTime, String endTime) {
            this.index = index;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        private String suffixFor(int index) {
            return "_".concat(String.valueOf(index));
        }

        public void saveTo(Bundle outState) {
            String suffix = suffixFor(index);
            outState.putString("HourStart".concat(suffix), startTime);
            outState.putString("HourEnd".concat(suffix), endTime);
            if (publishers != null) publishers.saveToBundle(outState, suffix);
        }

        /**
         * Appends a new selection to the existing one, ids with "," and names with "; ", without
         * checking for ids already present. A null selection leaves the slot unchanged.
         */
        public void mergePublishers(SelectionState selection) {
            if (selection != null) {
                if (publishers == null) {
                    publishers = selection;
                } else {
                    publishers.ids = StringUtils.joinWith(publishers.ids, ",", selection.ids);
                    publishers.names = StringUtils.joinWith(publishers.names, "; ", selection.names);
                }
            }
        }

        public String describe(Context context) {
            return ActionUtils.appendArrowPair(
                    context, new StringBuilder(), startTime, endTime).toString();
        }

        public String publisherNames() {
            return publishers != null ? publishers.names : "";
        }
    }

    /**
     * endTime can be an empty string when slotTimeRange finds no room before the end of the day.
     */
    private static class TimeRange {
        String startTime;
        String endTime;
    }
}
