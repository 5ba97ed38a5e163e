/*
 * Uploads the app's database file to Drive when run, so the upload can be handed to Tasks.call on
 * the manager's executor; an IOException fails the resulting task.
 */
package app.drive;

import app.db.DbAdapter;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;

public class BackupCallable implements Callable<File> {

    public final DriveBackupManager owner;

    public BackupCallable(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public File call() throws IOException {
        java.io.File backupFile = DbAdapter.getDatabaseFile(owner.context);
        return owner.uploadFile(backupFile);
    }
}
