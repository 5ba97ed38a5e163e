/*
 * Failure listener for a Play services Task that ignores the exception and falls back to
 * DialogUtils.rateApp, as ResultHandler does when no update is available.
 */
package app.core;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.service.common.DialogUtils;

public class ErrorHandler implements OnFailureListener {
    public final Activity activity;

    public ErrorHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        DialogUtils.rateApp(activity);
    }
}
