package app.drive;

import com.google.api.services.drive.model.File;

import download.DriveFileItem;

/**
 * Pairs the manager with the Drive file being downloaded, so progress callbacks can reach both.
 */
public class DriveFileHolder implements DriveFileItem {

    public final DriveBackupManager controller;
    public final File file;

    public DriveFileHolder(DriveBackupManager controller, File file) {
        this.controller = controller;
        this.file = file;
    }
}
