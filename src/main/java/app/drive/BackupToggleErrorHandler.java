/*
 * Failure callback for the backup checkbox's Drive request. It re-enables the preference, restores
 * its off-summary text and passes the exception to DriveBackupManager.handleError with code 1009,
 * leaving the checked state unchanged.
 */
package app.drive;

import android.preference.CheckBoxPreference;

import com.service.secretary.R;

import com.google.android.gms.tasks.OnFailureListener;

public class BackupToggleErrorHandler implements OnFailureListener {

    public final DriveBackupManager outer;
    public final CheckBoxPreference preference;


    public BackupToggleErrorHandler(DriveBackupManager outer, CheckBoxPreference preference) {
        this.outer = outer;
        this.preference = preference;
    }

    @Override
    public void onFailure(Exception e) {
        preference.setEnabled(true);
        preference.setSummaryOff(R.string.create_backup_description);
        outer.handleError(e, 1009);
    }
}
