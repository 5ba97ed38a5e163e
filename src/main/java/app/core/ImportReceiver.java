/*
 * Reacts to two kinds of broadcast. After a reboot, a boot completion or an exact-alarm permission
 * change, it turns database sync off through the application's BaseAppDelegate. On the import
 * action, it copies the database into a cache file and returns a content URI for that file as the
 * broadcast result. Failures on either path are reported as messages and not rethrown.
 */
package app.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.service.common.preferences.LocalBDPreference;

import app.db.DbAdapter;
import util.ErrorReporter;
import file.export.FileHelper;

import java.io.File;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class ImportReceiver extends BroadcastReceiver {

    public static final int NONE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here and ends in the catch below, so such an intent only
            // produces a report.
            if (action.equals(Intent.ACTION_REBOOT)
                    || action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")
                    || action.equals(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                BaseAppDelegate app = (BaseAppDelegate) context.getApplicationContext();
                app.setSyncEnabled(context, false);
            } else if (action.equals("com.service.import")) {
                shareBackup(context, intent);
            }
        } catch (Exception e) {
            ErrorReporter.reportMessage(context, e.getMessage());
        }
    }

    public final void shareBackup(Context context, Intent intent) {
        String result = "";
        try {
            File backupTo = new File(context.getCacheDir(), "ImportData.imp");
            final LocalBDPreference.BackupResult importResult = new LocalBDPreference.BackupResult();
            importResult.backupFile = backupTo;
            // On success the package named by the fromPackage extra gets read access to the copied
            // file's URI.
            if (DbAdapter.copyDatabaseTo(context, false, false, importResult)) {
                Uri contentUri = FileHelper.getFileUri(context, backupTo);
                result = contentUri.toString();
                String toPackage = intent.getStringExtra("fromPackage");
                context.grantUriPermission(toPackage, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            ErrorReporter.reportMessage(context, e.getMessage());
        }
        // Always sets RESULT_OK; the data is the URI string on success and an empty string when
        // the copy fails or throws, so the sender must check for empty data.
        setResult(Activity.RESULT_OK, result, null);
    }

}
