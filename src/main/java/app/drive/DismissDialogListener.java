/*
 * Click handler for the progress dialog's cancel button; it only asks the manager to dismiss the
 * dialog and does nothing to any task that is running.
 */
package app.drive;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    public final DriveBackupManager owner;

    public DismissDialogListener(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dismissProgress();
    }
}
