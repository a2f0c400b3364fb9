/*
 * Handles the clear button of a selection dialog that holds a date, fourteen checkboxes, an item
 * list and the dialog itself. A click only opens a second confirmation dialog. Its OK button
 * passes this listener to SelectionConfirmOkListener, so the fields are package-visible for that
 * listener to read. Cancel closes only the confirmation and leaves the owning dialog open.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;

import java.util.List;

import util.StringUtils;

class SelectionConfirmClickListener implements View.OnClickListener {
    /**
     * The fields hold references, not states, so whoever reads the checkboxes later sees their
     * state at that moment rather than at construction.
     */
    final MainActivity activity;
    final DateUtils.CivilDate date;
    final CheckBox option1;
    final CheckBox option2;
    final CheckBox option3;
    final CheckBox option4;
    final CheckBox option5;
    final CheckBox option6;
    final CheckBox option7;
    final CheckBox option8;
    final CheckBox option9;
    final CheckBox option10;
    final CheckBox option11;
    final CheckBox option12;
    final CheckBox option13;
    final CheckBox option14;
    final List items;
    final AlertDialog dialog;

    SelectionConfirmClickListener(MainActivity activity, DateUtils.CivilDate date,
                                  CheckBox option1, CheckBox option2, CheckBox option3, CheckBox option4, CheckBox option5, CheckBox option6, CheckBox option7, CheckBox option8, CheckBox option9, CheckBox option10, CheckBox option11, CheckBox option12, CheckBox option13, CheckBox option14, List items, AlertDialog dialog) {
        this.activity = activity;
        this.date = date;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.option5 = option5;
        this.option6 = option6;
        this.option7 = option7;
        this.option8 = option8;
        this.option9 = option9;
        this.option10 = option10;
        this.option11 = option11;
        this.option12 = option12;
        this.option13 = option13;
        this.option14 = option14;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        (new AlertDialog.Builder(this.activity))
                .setIcon(CommonHelper.getThemedIcon(this.activity, R.drawable.ic_action_remove_trash_light))
                .setTitle(R.string.app_name)
                .setMessage(StringUtils.combineStrings(this.activity, R.string.actionClear, R.string.answerYes))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new SelectionConfirmOkListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
