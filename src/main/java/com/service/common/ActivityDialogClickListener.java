package com.service.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Click listener that opens the dialog for entering a new group.
 */
public class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final DialogUtils.NewGroupListener callback;
    public final int messageRes;

    public ActivityDialogClickListener(
            Activity activity,
            int messageRes,
            DialogUtils.NewGroupListener callback) {
        this.activity = activity;
        this.messageRes = messageRes;
        this.callback = callback;
    }

    /**
     * Opens the input dialog with an empty name and group id -2L; the message resource is read
     * only when the click happens.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Show dialog to create new group
        DialogUtils.showGroupInputDialog("", -2L, activity, activity.getString(messageRes), callback);
    }
}
