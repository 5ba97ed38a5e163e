/*
 * Click handler for a dialog listing backups: the clicked index picks the matching entry of files
 * and hands it to DriveBackupManager.downloadFile, so files must be in the same order as the
 * dialog's items.
 */
package app.drive;

import android.content.DialogInterface;

import com.google.api.services.drive.model.File;

import java.util.List;

public class FileClickListener implements DialogInterface.OnClickListener {
    public final DriveBackupManager owner;
    public final List<File> files;

    public FileClickListener(DriveBackupManager owner, List<File> files) {
        this.owner = owner;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DriveBackupManager.downloadFile(owner, this.files.get(which));
    }
}
