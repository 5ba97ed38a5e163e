package com.service.common;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import util.ErrorReporter;

/**
 * Handles the update information delivered to an activity.
 */
public class ActivityEventHandler implements OnSuccessListener {
    public final Activity activity;

    @Override
    public void onSuccess(Object data) {
        AppUpdateInfo info = (AppUpdateInfo) data;
        if (info.updateAvailability() == 2) {
            Integer days = info.clientVersionStalenessDays();
            // The update flow is skipped when the staleness days are null or below 7 and the
            // available version code exceeds the installed one by less than 5, or when a flexible
            // update is not allowed. For example, version 105 against 102 with 3 days skips it.
            if (((days == null || days < 7) &&
                    info.availableVersionCode() - DialogUtils.getVersionCode(activity) < 5) ||
                    !info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(0))) {
                // No update flow: just refresh the activity
                if (activity instanceof DialogUtils.Refreshable) {
                    // The refresh runs only for activities implementing Refreshable and only when
                    // ErrorReporter.isUnavailable is false.
                    if (! ErrorReporter.isUnavailable(activity)) ((DialogUtils.Refreshable)activity).refresh();
                }
            } else {
                DialogUtils.startAppUpdate(activity, info, 0);
            }
        } else if (info.installStatus() == 11) {
            DialogUtils.getAppUpdateManager(activity).completeUpdate();
        }
    }

    /**
     * Constructor
     * @param activity The owning activity.
     */
    public ActivityEventHandler(Activity activity) {
        this.activity = activity;
    }
}
