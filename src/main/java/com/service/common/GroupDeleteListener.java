/*
 * Keeps the group's id and name from construction until the confirmation's callback runs. The
 * deletion itself is left to the listener, and only to one that is also a GroupEditListener.
 */
package com.service.common;

import com.service.meetingschedule.R;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Delete button of the group dialog: asks for confirmation, then lets a GroupEditListener delete
 * the group and refreshes the activity when it did.
 */
public class GroupDeleteListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String name;
    private final CommonHelper.GroupCreateListener listener;
    private final long id;

    public GroupDeleteListener(Activity activity, String name, CommonHelper.GroupCreateListener listener, long id) {
        this.activity = activity;
        this.name = name;
        this.listener = listener;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name fills the deleteItem text, and nothing is deleted until showConfirmDialog calls
        // back the inner listener.
        CommonHelper.showConfirmDialog(activity, activity.getString(R.string.deleteItem, name), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A create-only listener, or a false result from onDeleteGroup, leaves the
                // activity without a refresh.
                if (listener instanceof CommonHelper.GroupEditListener && ((CommonHelper.GroupEditListener) listener).onDeleteGroup(id))
                    CommonHelper.refreshIfRefreshable(activity);
            }
        });
    }
}
