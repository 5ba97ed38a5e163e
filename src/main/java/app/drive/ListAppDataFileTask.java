/*
 * Asks Drive for at most one file in the app data folder, fetching only its id, and returns the
 * FileList. An empty file list means the folder holds no file.
 */
package app.drive;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.concurrent.Callable;

public class ListAppDataFileTask implements Callable {

    public final DriveBackupManager controller;

    public ListAppDataFileTask(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public Object call() throws IOException {
        return controller.drive.files().list()
            .setSpaces("appDataFolder")
            .setFields("files(id)")
            .setPageSize(1)
            .execute();

    }
}
