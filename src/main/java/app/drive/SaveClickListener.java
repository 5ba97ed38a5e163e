package app.drive;

import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Uploads the downloaded bytes as a backup, then closes the progress dialog.
 */
public class SaveClickListener implements View.OnClickListener {

    public final DownloadResultHandler owner;
    public final ByteArrayOutputStream stream;

    public SaveClickListener(DownloadResultHandler owner, ByteArrayOutputStream stream) {
        this.owner = owner;
        this.stream = stream;
    }

    @Override
    public void onClick(View v) {
        DriveBackupManager.uploadBackup(owner.controller, stream);
        owner.controller.dismissProgress();
    }
}
