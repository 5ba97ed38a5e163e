package app.core;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.service.common.DialogUtils;

public class ResultHandler implements OnSuccessListener {
    public final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        AppUpdateInfo info = (AppUpdateInfo) result;
        // Only updateAvailability equal to 2 starts the update flow; every other value falls back to rateApp.
        if (info.updateAvailability() == 2)
            DialogUtils.startAppUpdate(activity, info, 1);
        else DialogUtils.rateApp(activity);
    }
}
