/*
 * Deletes a group only after a second confirmation: the first click opens an alert titled with the
 * group name, and its OK button asks the callback to delete the stored id. Cancel just closes the
 * alert.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Handles choice of deleting groups.
 */
public class GroupDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String groupName;
    public final DialogUtils.NewGroupListener callback;
    public final long groupId;

    /**
     * @param activity The activity
     * @param title    The dialog title
     * @param callback The group listener that performs the deletion
     * @param groupId  The group to delete
     */
    public GroupDeleteConfirmListener(
            Activity activity,
            String title,
            DialogUtils.NewGroupListener callback,
            long groupId) {
        this.activity = activity;
        // The title parameter is kept as the group name and becomes the confirmation alert's
        // title.
        this.groupName = title;
        this.callback = callback;
        this.groupId = groupId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Confirm deletion
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(groupName)
                .setIcon(DialogUtils.getAlertIcon(activity))
                .setMessage(2131624178)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The callback must also implement GroupEditListener, because deletion goes
                    // through onDeleteGroup; onDone runs only when that call returns true and the
                    // activity implements DoneCallback.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Do the deletion
                        if (((DialogUtils.GroupEditListener)callback).onDeleteGroup(groupId) &&
                                (activity instanceof DialogUtils.DoneCallback)) {
                            ((DialogUtils.DoneCallback)activity).onDone();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
