/*
 * Applies the name typed in a group dialog when OK is pressed: a new group goes to onNewGroup, an
 * existing one goes to onEditGroup with its id.
 */
package com.service.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public class GroupNameOkListener implements DialogInterface.OnClickListener {
    public final TextView nameField;
    public final long groupId;
    public final boolean isNewGroup;
    public final DialogUtils.NewGroupListener callback;
    public final View anchorView;
    public final Activity activity;

    public GroupNameOkListener(
            TextView nameField,
            boolean isNewGroup,
            DialogUtils.NewGroupListener callback,
            View anchorView,
            long groupId,
            Activity activity) {
        this.nameField = nameField;
        this.isNewGroup = isNewGroup;
        this.callback = callback;
        this.anchorView = anchorView;
        this.groupId = groupId;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so it holds the field's final contents, and it is passed
        // on as typed, even when empty.
        String inputText = nameField.getText().toString();
        if (isNewGroup) {
            callback.onNewGroup(inputText, anchorView);
        } else if (callback instanceof DialogUtils.GroupEditListener) {
            ((DialogUtils.GroupEditListener)callback).onEditGroup(groupId, inputText, anchorView);
        }
        // onDone runs whichever branch was taken, including when an edit was skipped because the
        // callback has no GroupEditListener.
        if (activity instanceof DialogUtils.DoneCallback) ((DialogUtils.DoneCallback) activity).onDone();
    }
}//GroupNameOkListener
