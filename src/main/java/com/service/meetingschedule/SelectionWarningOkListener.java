/*
 * Runs when the user accepts the assignment-change warning. It reads the fourteen checkboxes from
 * its parent listener, passes their states with the date and items to MainActivity.applyChanges,
 * and then closes the owning dialog.
 */
package com.service.meetingschedule;

import android.content.DialogInterface;

class SelectionWarningOkListener implements DialogInterface.OnClickListener {
    final SelectionWarningClickListener parent;

    SelectionWarningOkListener(SelectionWarningClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Checkbox states are read now, at confirmation time, in order option1 through option14,
        // matching the parameter order of applyChanges.
        this.parent.activity.applyChanges(this.parent.date, this.parent.option1.isChecked(), this.parent.option2.isChecked(), this.parent.option3.isChecked(), this.parent.option4.isChecked(), this.parent.option5.isChecked(), this.parent.option6.isChecked(), this.parent.option7.isChecked(), this.parent.option8.isChecked(), this.parent.option9.isChecked(), this.parent.option10.isChecked(), this.parent.option11.isChecked(), this.parent.option12.isChecked(), this.parent.option13.isChecked(), this.parent.option14.isChecked(), this.parent.items);
        // The owning dialog is dismissed only after applyChanges returns, so it stays open if that
        // call throws.
        this.parent.dialog.dismiss();
    }
}
