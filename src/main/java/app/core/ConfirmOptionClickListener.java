/*
 * Dialog button handler that passes a key and an int value, both fixed at construction, to
 * DialogUtils.storePromptTime when clicked. It ignores which button was pressed, so separate
 * instances carry different values.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.service.common.DialogUtils;

public class ConfirmOptionClickListener implements OnClickListener {

    public final Activity activity;
    public final String key;
    public final int value;

    public ConfirmOptionClickListener(Activity activity, String key, int value) {
        this.activity = activity;
        this.key = key;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogUtils.storePromptTime(activity, key, value);
    }
}
