/*
 * Applies one download progress event to the manager's progress dialog. While bytes are arriving
 * it sets the bar from the downloader's completed fraction. On completion it sets the bar to 100
 * and replaces the message with a summary of the downloaded backup. Any other download state
 * leaves the dialog unchanged.
 */
package app.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.service.secretary.R;

import file.export.FileHelper;

import util.StringUtils;

public class ProgressUpdater implements Runnable {

    public final MediaHttpDownloader downloader;
    public final DriveFileHolder holder;

    public ProgressUpdater(DriveFileHolder holder, MediaHttpDownloader downloader) {
        this.holder = holder;
        this.downloader = downloader;
    }

    @Override
    public void run() {
        // 1: download running, 2: download finished
        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                holder.controller.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getProgress returns a fraction from 0 to 1, so 0.457 times 100 becomes
                        // 45 after the int cast truncates it.
                        holder.controller.progressDialog.setProgress((int) (downloader.getProgress() * 100));
                    }
                });
                break;
            case MEDIA_COMPLETE:
                StringBuilder details = new StringBuilder(holder.controller.context.getString(R.string.last_backup_details))
                    .append(holder.controller.context.getString(R.string.backup_local_storage));

                // The description bullet is left out when the description is exactly "Backup"; the
                // date and size bullets always follow.
                if (!StringUtils.equals(holder.file.getDescription(), "Backup")) {
                    details.append("\n   \u2022 ").append(holder.file.getDescription());
                }
                details.append("\n   \u2022 ").append(DriveBackupManager.formatDate(holder.controller, holder.file.getModifiedTime(), false))
                    .append("\n   \u2022 ").append(
                        FileHelper.formatFileSize(
                            holder.file.getSize(),
                            true
                        )
                    );

                holder.controller.progressDialog.setProgress(100);
                holder.controller.progressDialog.setMessage(details.toString());
                break;
        }
    }
}
