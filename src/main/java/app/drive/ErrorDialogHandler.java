package app.drive;

import tasks.FailureCallback;

import util.ErrorReporter;

/**
 * Unlike FailureHandler, this handler sends the error to ErrorReporter.reportError instead of
 * handleError.
 */
public class ErrorDialogHandler implements FailureCallback {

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
