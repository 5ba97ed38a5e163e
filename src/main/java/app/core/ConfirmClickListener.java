/*
 * Dialog button handler that sets the preference named by pref to true through
 * DialogUtils.markPrefTrue when clicked. The dialog and the index of the button pressed are not
 * consulted.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.service.common.DialogUtils;

public class ConfirmClickListener implements OnClickListener {

    public final Activity activity;
    public final String pref;

    public ConfirmClickListener(Activity activity, String pref) {
        this.activity = activity;
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.markPrefTrue(activity, pref);
    }
}
