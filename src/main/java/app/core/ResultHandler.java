/*
 * Success listener for an app update lookup that treats the task result as AppUpdateInfo. It picks
 * between an immediate in-app update and the rating prompt, both through DialogUtils. ErrorHandler
 * gives the same rating fallback when the lookup fails.
 */
package app.core;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.service.common.DialogUtils;

public class ResultHandler implements OnSuccessListener {
    public final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        // A result of any other type throws ClassCastException here.
        AppUpdateInfo info = (AppUpdateInfo) result;
        // Only UPDATE_AVAILABLE starts the update flow; every other value falls back to rateApp.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
            DialogUtils.startAppUpdate(activity, info, AppUpdateType.IMMEDIATE);
        else DialogUtils.rateApp(activity);
    }
}
