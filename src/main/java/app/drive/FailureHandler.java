/*
 * Failure callback that closes the progress dialog and then passes the exception to
 * DriveBackupManager.handleError with code 1007.
 */
package app.drive;

import com.google.android.gms.tasks.OnFailureListener;

public class FailureHandler implements OnFailureListener {

    public final DriveBackupManager controller;

    public FailureHandler(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure(Exception e) {
        controller.dismissProgress();
        controller.handleError(e, 1007);

    }
}
