/*
 * Deletes every backup returned by DriveBackupManager.listBackups, sending one Drive request per
 * file, and returns a DeleteResult counting the files requested, deleted and failed. A failed
 * delete is logged and counted but does not stop the loop, so afterwards requestedCount equals
 * deletedCount plus failedCount.
 */
package app.drive;

import android.util.Log;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.concurrent.Callable;

public class DeleteFilesTask implements Callable {

    public final DriveBackupManager controller;

    public DeleteFilesTask(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public Object call() throws IOException {
        DriveBackupManager.DeleteResult info = controller.new DeleteResult();
        info.deletedCount = 0;
        info.failedCount = 0;
        info.requestedCount = 0;
        FileList fl = DriveBackupManager.listBackups(controller);
        if (fl != null && fl.getFiles().size() > 0) {
            info.requestedCount = fl.getFiles().size();
            for (File backup : fl.getFiles()) {
                try {
                    controller.drive.files().delete(backup.getId()).execute();
                    info.deletedCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    final String msg = e.getMessage();
                    if (msg != null) Log.e("Error", msg);
                    info.failedCount++;
                }
            }
        }
        return info;
    }
}
