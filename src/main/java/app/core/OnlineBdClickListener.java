/*
 * Dialog button handler that calls DialogUtils.openSettings with the "PREFS_ONLINEBD" key for the
 * activity. The dialog and the button index are not used.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.service.common.DialogUtils;

public class OnlineBdClickListener implements OnClickListener {
    public final Activity activity;

    public OnlineBdClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.openSettings(activity, "PREFS_ONLINEBD");
    }
}
