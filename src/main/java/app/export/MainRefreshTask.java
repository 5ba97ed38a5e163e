/*
 * Packages one export request as a Runnable so it can be scheduled and run later. Both fields are
 * final and set at construction, so run uses exactly the activity and period given then.
 */
package app.export;

import android.app.Activity;

import com.service.common.DateUtils;
import com.service.secretary.MainActivity;

/**
 * Runs MainActivity.exportS1Report with the activity and period captured at construction.
 */
public class MainRefreshTask implements Runnable
{
    public final Activity activity;
    public final DateUtils.ServiceDate period;

    public MainRefreshTask(Activity activity, DateUtils.ServiceDate period)
    {
        this.activity = activity;
        this.period = period;
    }

    @Override
    public void run()
    {
        MainActivity.exportS1Report(activity, period);
    }
}
