/*
 * Dialog button handler that starts a prepared intent and then forwards the click to an optional
 * second listener. The listener runs only when startActivity succeeds. A SecurityException shows a
 * fixed message resource and any other exception is only logged, so the click never throws.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import util.ErrorReporter;

public class IntentClickListener implements OnClickListener {

    public final Context context;
    public final Intent intent;
    public final OnClickListener listener;

    public IntentClickListener(Context context, Intent intent, OnClickListener listener) {
        this.context = context;
        this.intent = intent;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            context.startActivity(intent);
            if (listener != null)
                listener.onClick(dialog, which);
        } catch (SecurityException e) {
            ErrorReporter.showMessage(context, 2131624148);
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }
}
