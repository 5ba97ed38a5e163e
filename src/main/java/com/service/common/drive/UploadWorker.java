/*
 * Uploads backup files from the app's internal files directory to Google Drive as a WorkManager
 * job, then deletes each local copy once its upload finishes. doWork scans the directory for names
 * starting with "backup@" and passes each one to uploadBackupFile. That method takes the Gmail
 * account from the file name, checks Play services, sets up the Drive service with the app-data
 * scope, and uploads. If any file fails, the job reports failure, but the remaining files are
 * still tried.
 */
package com.service.common.drive;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.api.services.drive.DriveScopes;

import app.drive.DriveBackupManager;
import file.export.FileHelper;
import util.ErrorReporter;

import java.io.File;
import java.io.IOException;

public class UploadWorker extends Worker {
    public UploadWorker(@NonNull Context context,
                        @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static boolean uploadBackupFile(final Context context, final File file) {
        // A missing file counts as success, so a file removed after the directory was listed does
        // not fail the job.
        if (!file.exists()) return true;

        // backup file names carry the account name after the '@'
        final String s = file.getName();
        final String[] tokens = s.split("@");
        final String email = tokens[1] + "@gmail.com";
        final DriveBackupManager driveBackupManager = new DriveBackupManager(context, email);

        try {
            // Returning false leaves the file in place, so a later run can retry it.
            if (!driveBackupManager.ensurePlayServices()) return false;

            final Account account = driveBackupManager.getAccount();
            final boolean isInitialized = driveBackupManager.initDriveService(account, DriveScopes.DRIVE_APPDATA);
            if (!isInitialized) return false;

            // The local file is deleted only after uploadFile returns without throwing, so a
            // failed upload keeps the backup on disk.
            if (file.exists()) {
                driveBackupManager.uploadFile(file);
                FileHelper.deleteFile(driveBackupManager.context, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            final String s1 = e.getMessage();
            if (s1 != null) Log.e("Error", s1);
            return false;
        }

        return true;
    }

    /**
     * Returns success when every file uploads or when the directory is absent or unlistable. An
     * exception stops the scan, is reported, and yields failure.
     */
    @NonNull @Override public Result doWork() {
        final Context context = getApplicationContext();
        try {
            boolean success = true;
            final File dir = context.getFilesDir();
            if (dir != null) {
                final File[] files = dir.listFiles();
                if (files != null)
                    for (final File file : files)
                        if (file.getName().startsWith("backup@")) {
                            if (!uploadBackupFile(context, file)) success = false;
                        }
            }
            if (success) return Result.success();
        } catch (Exception e) {
            ErrorReporter.reportError(e, context);
        }
        return Result.failure();
    }
}
