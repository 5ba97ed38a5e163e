package app.drive;

import tasks.FailureCallback;
import util.ErrorReporter;

/**
 * Passes every failure to ErrorReporter with the manager's context.
 */
public class BackupErrorCallback implements FailureCallback {

    public final DriveBackupManager owner;

    public BackupErrorCallback(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        ErrorReporter.handleException(e, owner.context);
    }
}
