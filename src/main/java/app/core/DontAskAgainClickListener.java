/*
 * Dialog button handler that marks the "DontAskToEnabled" preference true. AskLaterClickListener
 * stores a prompt time instead.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.service.common.DialogUtils;

public class DontAskAgainClickListener implements OnClickListener {
    public final Activity activity;

    public DontAskAgainClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.markPrefTrue(activity, "DontAskToEnabled");
    }
}
