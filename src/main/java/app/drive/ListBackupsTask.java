/*
 * Lists up to eight files from the app data folder, most recently modified first, with only the
 * id, description, size and modification time of each, and returns the FileList.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public class ListBackupsTask implements Callable {

    public final DriveBackupManager controller;

    public ListBackupsTask(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public Object call() throws IOException {
        return controller.drive.files().list()
            .setSpaces("appDataFolder")
            .setFields("files(id, description,size,modifiedTime)")
            .setPageSize(8)
            .setOrderBy("modifiedTime desc")
            .execute();

    }
}
