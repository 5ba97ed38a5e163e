/*
 * Backs up the app's default shared preferences, along with several extra preference files,
 * through the Android backup framework. After a restore it removes two stored URI entries from the
 * defaults. Both callbacks catch Exception and Error and report them instead of letting them
 * escape.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import util.ErrorReporter;

@TargetApi(8)
public class PrefsBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        try {
            String name = getPrefsName();
            // The second name is an empty string and the rest are built from the files2x prefix;
            // all are backed up under the single helper key prefhelper.
            BackupHelper helper = new SharedPreferencesBackupHelper(PrefsBackupAgent.this, name, "",
                    "files2x",
                    "files2x" + 0,
                    "files2x" + (-1),
                    "files2x" + 2,
                    "files2x" + 4,
                    "files2x" + 8,
                    "files2x" + 16,
                    "files2x" + 32,
                    "files2x" + 64,
                    "files2x" + 72);
            addHelper("prefhelper", helper);
        } catch (Exception e) {
            ErrorReporter.reportException(e, PrefsBackupAgent.this);
        } catch (Error err) {
            ErrorReporter.reportError(err, PrefsBackupAgent.this);
        }
    }

    @Override
    public void onRestoreFinished() {
        try {
            super.onRestoreFinished();
            Log.w("TAG **************", "onRestoreFinished: ");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // URIs held under these two keys are removed after every restore, so the restored
            // preferences keep no folder or export URI; apply writes the change asynchronously.
            final String KEY_PREF_DB_LOCAL_URI_TREE = "prefDBLocalUriTree";
            edit.remove(KEY_PREF_DB_LOCAL_URI_TREE);
            final String KEY_PREF_EXPORT_XLS_URI = "prefExportXlsUri";
            edit.remove(KEY_PREF_EXPORT_XLS_URI);
            edit.apply();
        } catch (Error err) {
            ErrorReporter.reportError(err, PrefsBackupAgent.this);
        } catch (Exception e) {
            ErrorReporter.reportException(e, PrefsBackupAgent.this);
        }
    }

    public final String getPrefsName() {
        // From API 24 the platform supplies the default name; older versions build it by hand, so
        // package a.b yields a.b_preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return PreferenceManager.getDefaultSharedPreferencesName(PrefsBackupAgent.this);
        } else {
            return getPackageName() + "_preferences";
        }
    }
}
