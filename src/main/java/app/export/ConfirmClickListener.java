/*
 * Dialog button handler that starts a service report export with values fixed at construction.
 * onClick ignores both the dialog and the button index, so every button it is attached to calls
 * ServiceReportFragment.startReportTask with the same stored listener, filename, activity,
 * publisher id, period, report type and title.
 */
package app.export;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.common.DateUtils;
import file.export.FileHelper;

public class ConfirmClickListener implements DialogInterface.OnClickListener
{
    public final FileHelper.ExportAction listener;
    public final String filename, title;
    public final Activity activity;
    public final long publisherId;
    public final DateUtils.ServiceDate period;
    public final int reportType;

    public ConfirmClickListener(PublisherListFragment owner, FileHelper.ExportAction listener,
            String filename, Activity activity, long publisherId,
            DateUtils.ServiceDate period, int reportType, String title)
    {
        this.listener = listener;
        this.filename = filename;
        this.activity = activity;
        this.publisherId = publisherId;
        this.period = period;
        this.reportType = reportType;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ServiceReportFragment.startReportTask(listener, filename, activity, publisherId, period, reportType, title);
    }
}
