/*
 * Shows one assignment slot as a row inflated from assignment_row_2, with the slot's described
 * hours on top and its selected publishers' names or a "none selected" text below. setData must
 * run before refresh, since refresh reads the stored slot. Click listeners and programmatic clicks
 * on the row are handed to the inner container view.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AssignmentRowView2 extends RelativeLayout {
    private RelativeLayout container;
    private TextView hoursView;
    private TextView noteView;
    private ServiceAssignmentDetailSave.AssignmentSlot assignment;
    private Context context;

    public AssignmentRowView2(Context context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = LayoutInflater
                .from(context);
        inflater.inflate(R.layout.assignment_row_2, this,
                true);

        container = findViewById(R.id.container);
        hoursView = findViewById(R.id.hours);
        noteView = findViewById(R.id.note);
    }

    public void refresh() {
        // The hours text comes from the slot's own describe method, so refresh picks up any change
        // made to the slot since the last call.
        hoursView.setText(assignment.describe(context));

        // The fallback text is used both when the slot has no publishers object and when that
        // object reports no selection.
        if ((assignment.publishers != null) &&
                assignment.publishers.hasSelection())
            noteView.setText(assignment.publishers.names);
        else
            noteView.setText(R.string.noneSelected);
    }

    public ServiceAssignmentDetailSave.AssignmentSlot getAssignment() {
        return assignment;
    }

    public String getHours() {
        return hoursView.getText().toString();
    }

    /**
     * Forwarding to container means a programmatic click reaches the same listener that
     * setOnClickListener installed there.
     */
    @Override
    public boolean performClick() {
        return container.performClick();
    }

    public void setData(ServiceAssignmentDetailSave.AssignmentSlot assignment) {
        this.assignment = assignment;

        // The view id is the negated slot index, so a slot with index 3 gives the row id -3.
        setId(-assignment.index);

        refresh();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }
}
