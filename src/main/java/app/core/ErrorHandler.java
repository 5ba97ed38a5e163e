package app.core;

import android.app.Activity;

import com.service.common.DialogUtils;

public class ErrorHandler implements p2.b_2 {
    public final Activity activity;

    public ErrorHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Exception e) {
        // Any reported exception falls back to DialogUtils.rateApp.
        DialogUtils.rateApp(activity);
    }
}
