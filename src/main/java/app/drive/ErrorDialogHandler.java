/*
 * Failure callback that first closes the manager's progress dialog and then reports the exception
 * through ErrorReporter, using the manager's context.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

import util.ErrorReporter;

public class ErrorDialogHandler implements OnFailureListener {

    public final DriveBackupManager controller;

    public ErrorDialogHandler(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure(Exception e) {
        controller.dismissProgress();
        ErrorReporter.reportError(e, controller.context);
    }
}
