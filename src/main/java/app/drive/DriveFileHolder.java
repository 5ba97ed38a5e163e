/*
 * Holds the manager together with the Drive file being downloaded and acts as the downloader's
 * progress listener. Each progress event is wrapped in a ProgressUpdater, which reads this
 * holder's file metadata to fill in the dialog once the download completes.
 */
package app.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.model.File;

public class DriveFileHolder implements MediaHttpDownloaderProgressListener {

    public final DriveBackupManager controller;
    public final File file;

    public DriveFileHolder(DriveBackupManager controller, File file) {
        this.controller = controller;
        this.file = file;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloader) {
        // The dialog belongs to the UI thread, the download runs on the executor.
        controller.activity.runOnUiThread(new ProgressUpdater(this, downloader));
    }
}
