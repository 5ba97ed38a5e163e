/*
 * Failure listener for a Drive task that passes any exception, with the manager's context, to
 * ErrorReporter.handleException.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;
import util.ErrorReporter;

public class BackupErrorCallback implements OnFailureListener {

    public final DriveBackupManager owner;

    public BackupErrorCallback(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception e) {
        ErrorReporter.handleException(e, owner.context);
    }
}
