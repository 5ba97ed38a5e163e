package app.core;

import android.app.Activity;

import com.service.common.DialogUtils;

public class ResultHandler implements p2.c_2 {
    public final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void c(Object result) {
        e2.a_2 info = (e2.a_2) result;
        // Only b equal to 2 starts the update flow; every other value falls back to rateApp.
        if (info.b == 2)
            DialogUtils.startUpdateFlow(activity, info, 1);
        else DialogUtils.rateApp(activity);
    }
}
