package app.drive;

import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Restores the downloaded bytes over the database, then closes the progress dialog.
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
        DriveBackupManager.restoreFromStream(owner.controller, stream);
        owner.controller.dismissProgress();
    }
}
