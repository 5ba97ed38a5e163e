package com.service.common;

import android.app.Activity;

import util.ErrorReporter;

/**
 * Handles the update information delivered to an activity.
 */
public class ActivityEventHandler implements p2.c_2 {
    public final Activity activity;

    @Override
    public void c(Object data) {
        e2.a_2 info = (e2.a_2) data;
        if (info.b == 2) {
            Integer days = info.d;
            // The update flow is skipped when info.d is null or below 7 and info.a exceeds the
            // installed version code by less than 5, or when the info.a lookup returns null. For
            // example, info.a 105 against version 102 with info.d 3 skips it.
            if (((days == null || days < 7) &&
                    info.a - DialogUtils.getVersionCode(activity) < 5) ||
                    info.a(e2.c_2.c(0)) == null) {
                // No update flow: just refresh the activity
                if (activity instanceof DialogUtils.Refreshable) {
                    // The refresh runs only for activities implementing Refreshable and only when
                    // ErrorReporter.isUnavailable is false.
                    if (! ErrorReporter.isUnavailable(activity)) ((DialogUtils.Refreshable)activity).refresh();
                }
            } else {
                DialogUtils.startUpdateFlow(activity, info, 0);
            }
        } else if (info.c == 11) {
            DialogUtils.getReviewManager(activity).c();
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
