package com.service.meetingschedule;

import android.content.DialogInterface;

/**
 * OK handler of the clear prompt. It keeps the parent listener to reach that listener's
 * activity, date, checkboxes, list and outer dialog.
 */
class SelectionConfirmOkListener implements DialogInterface.OnClickListener {
    final SelectionConfirmClickListener parent;

    SelectionConfirmOkListener(SelectionConfirmClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Checkbox states are read when OK is pressed, in applyChanges' parameter order.
        this.parent.activity.applyChanges(this.parent.date, this.parent.option1.isChecked(), this.parent.option2.isChecked(), this.parent.option3.isChecked(), this.parent.option4.isChecked(), this.parent.option5.isChecked(), this.parent.option6.isChecked(), this.parent.option7.isChecked(), this.parent.option8.isChecked(), this.parent.option9.isChecked(), this.parent.option10.isChecked(), this.parent.option11.isChecked(), this.parent.option12.isChecked(), this.parent.option13.isChecked(), this.parent.option14.isChecked(), this.parent.items);
        this.parent.dialog.dismiss();
    }
}
