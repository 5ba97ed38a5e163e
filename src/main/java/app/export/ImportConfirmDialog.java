/*
 * Shows a dialog that offers to import congregation data from the app with package name
 * com.service.reports, and starts that import when OK is pressed. Every resource, the dialog's
 * host and the import's Activity come from secretary.context. The dialog can't be cancelled, so
 * only OK, which calls ImportPreferenceBase.callImport, or Cancel, which just dismisses, closes
 * it.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.service.common.DialogUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;

public class ImportConfirmDialog implements Runnable {
    public final PublisherDatabase secretary;

    @Override
    public void run() {
        // The body view combines the label of the com.service.reports app with the
        // folder_congregation_import text.
        new AlertDialog.Builder(secretary.context).setIcon
                (DialogUtils.getDownloadIcon(secretary.context))
                .setTitle(R.string.prefs_congregation_import).setView
                (DialogUtils.createNewAppView(secretary.context,
                        4, DialogUtils.getAppLabel
                                (secretary.context, "com.service.reports"),
                        secretary.context.getString
                                (R.string.folder_congregation_import)))
                .setCancelable(false).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // context must be an Activity, or this cast throws.
                        ImportPreferenceBase.callImport((Activity)
                                secretary.context, "com.service.reports");
                    }
                }).setNegativeButton
                (android.R.string.cancel, null).show();
    }

    public ImportConfirmDialog(PublisherDatabase secretary) {
        this.secretary = secretary;
    }
}
