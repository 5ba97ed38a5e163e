/*
 * Dialog button handler that marks a preference true and then starts the intent
 * DialogUtils.playStoreIntent builds for the given package. Any failure, such as no activity being
 * able to handle the intent, is shown through ErrorReporter.showError. The preference stays set
 * even when starting the activity fails.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import com.service.common.DialogUtils;

import util.ErrorReporter;

public class ConfirmAndOpenListener implements OnClickListener {

    public final Activity activity;
    public final String pref;
    public final String packageName;

    public ConfirmAndOpenListener(Activity activity, String pref, String packageName) {
        this.activity = activity;
        this.pref = pref;
        this.packageName = packageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            DialogUtils.markPrefTrue(activity, pref);
            Intent intent = DialogUtils.playStoreIntent(packageName);
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
    }
}
