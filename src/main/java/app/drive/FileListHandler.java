/*
 * Chooses a backup from the listing it receives and starts restoring it. A null or empty listing
 * shows a message naming the account's Drive and closes the progress dialog. Several backups open
 * a chooser dialog, and exactly one is downloaded straight away through
 * DriveBackupManager.downloadFile. In both download paths the progress dialog stays open for the
 * download that follows.
 */
package app.drive;

import android.app.AlertDialog;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.DialogUtils;
import com.service.secretary.R;

import com.google.android.gms.tasks.OnSuccessListener;

import util.ErrorReporter;
import util.StringUtils;

import java.util.List;

public class FileListHandler implements OnSuccessListener {

    public final DriveBackupManager controller;

    public FileListHandler(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(Object result) {

        FileList fl = (FileList) result;

        // The null check comes first, so getFiles is called only on a real listing.
        if (fl == null || fl.getFiles().size() == 0) {
            ErrorReporter.showMessage(
                controller.context,
                StringUtils.formatMessage(
                    controller.context.getString(R.string.backup_file_does_not_exist),
                    "My App Drive (".concat(controller.accountName).concat(")"),
                    controller.context.getString(R.string.title_my_drive)
                )
            );
            controller.dismissProgress();
        }
        else
        if (fl.getFiles().size() > 1) {
            List<File> files = fl.getFiles();
            // setAdapter passes the clicked row's position to FileClickListener, which is given
            // the same list that the adapter displays.
            FileListAdapter adapter = new FileListAdapter(controller, controller.context,
                R.layout.com_simple_list_item_2, android.R.id.text1, files, files);

            // The chooser is skipped when ErrorReporter reports the activity as finishing. The
            // dialog cannot be cancelled, so it closes only when the user picks a backup or
            // presses Cancel.
            if (!ErrorReporter.isActivityFinishing(controller.activity)) {
                new AlertDialog.Builder(controller.context)
                    .setIcon(DialogUtils.getDownloadIcon(controller.context))
                    .setTitle(R.string.select_backup)
                    .setAdapter(adapter, new FileClickListener(controller, files))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DismissDialogListener(controller))
                    .show();
            }
        } else {
            File backup = fl.getFiles().get(0);
            DriveBackupManager.downloadFile(controller, backup);
        }
    }
}
