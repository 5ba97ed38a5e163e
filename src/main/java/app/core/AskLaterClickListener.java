/*
 * Dialog button handler that, on any click, stores a prompt time under the key
 * "AskToEnabledLastTime3" with the value 7 through DialogUtils.storePromptTime.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.service.common.DialogUtils;

public class AskLaterClickListener implements OnClickListener {
    public final Activity activity;

    public AskLaterClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.storePromptTime(activity, "AskToEnabledLastTime3", 7);
    }
}
