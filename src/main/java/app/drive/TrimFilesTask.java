/*
 * Trims the listing from DriveBackupManager.listBackups down to eight files, deleting one file per
 * request, and returns how many it deleted.
 */
package app.drive;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.concurrent.Callable;

public class TrimFilesTask implements Callable {

    public final DriveBackupManager controller;

    public TrimFilesTask(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public Object call() throws IOException {
        FileList fl = DriveBackupManager.listBackups(controller);
        int trimmed = 0;
        // Deletes every listed backup except the last eight.
        for (int i = 0; i < fl.getFiles().size() - 8; ++i) {
            // With 11 listed files, indices 0 to 2 are deleted and 3 is returned; with eight or
            // fewer, nothing is deleted. A failed delete throws and ends the loop.
            controller.drive.files().delete(fl.getFiles().get(i).getId()).execute();
            ++trimmed;
        }

        return trimmed;
    }
}
