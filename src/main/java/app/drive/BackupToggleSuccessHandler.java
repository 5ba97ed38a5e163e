/*
 * Success callback for the backup checkbox's Drive request, which expects a FileList result. It
 * re-enables the preference, ticks it and restores its off-summary text; nothing it does depends
 * on the files that were listed.
 */
package app.drive;

import android.preference.CheckBoxPreference;

import com.google.api.services.drive.model.FileList;
import com.service.secretary.R;

import com.google.android.gms.tasks.OnSuccessListener;

public class BackupToggleSuccessHandler implements OnSuccessListener {

    public final DriveBackupManager outer;
    public final CheckBoxPreference preference;

    public BackupToggleSuccessHandler(DriveBackupManager outer, CheckBoxPreference preference) {
        this.outer = outer;
        this.preference = preference;
    }

    @Override
    public void onSuccess(Object result) {
        FileList fl = (FileList) result;
        preference.setEnabled(true);
        preference.setChecked(true);
        preference.setSummaryOff(R.string.create_backup_description);
    }
}
