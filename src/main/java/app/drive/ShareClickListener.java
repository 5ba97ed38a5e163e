/*
 * Negative-button handler for a finished download. It closes the in-memory stream and dismisses
 * the progress dialog, discarding the bytes without restoring them.
 */
package app.drive;

import android.view.View;

import file.export.FileHelper;

import java.io.ByteArrayOutputStream;

public class ShareClickListener implements View.OnClickListener {

    public final DownloadResultHandler owner;
    public final ByteArrayOutputStream stream;

    public ShareClickListener(DownloadResultHandler owner, ByteArrayOutputStream stream) {
        this.owner = owner;
        this.stream = stream;
    }

    @Override
    public void onClick(View v) {
        FileHelper.closeQuietly(stream);
        owner.controller.dismissProgress();
    }
}
