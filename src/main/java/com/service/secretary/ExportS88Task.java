package com.service.secretary;

import android.app.Activity;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.preferences.ExportPreference;

import app.db.DrawerAdapter;
import app.export.ServiceLauncher;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Runnable that exports the S88 report for group and period into the S88 folder, then shows
 * an export notification.
 */
public class ExportS88Task implements Runnable
{
    public final Activity activity;
    public final FileHelper.ExportAction exportMode;
    public final DrawerAdapter.ChartDataSet group;
    public final DateUtils.ServiceDate period;

    public ExportS88Task(Activity activity, FileHelper.ExportAction mode, DrawerAdapter.ChartDataSet group, DateUtils.ServiceDate period)
    {
        this.activity = activity;
        exportMode = mode;
        this.group = group;
        this.period = period;
    }

    @Override
    public void run()
    {
        // When S88 export is disabled only an error is shown and nothing is written.
        if(!ExportPreference.GetS88Enabled(activity))
        {
            ErrorReporter.showError(activity, 2131624611);
        }
        else
        {
            // make sure folder is configured
            FileHelper.DocumentFile outputFolder = ExportPreference.GetExportS88Folder(activity);
            int requestCode;

            // Share and the other modes pass different numbers to ensurePermission.
            if(exportMode == FileHelper.ExportAction.Share)
            {
                requestCode = 8661;
            }
            else
            {
                requestCode = 8660;
            }

            if(!outputFolder.ensurePermission(activity, requestCode)) return;

            ErrorReporter.showMessage(activity, 2131624278);

            // exportS88Report fills weekRange, which is read afterwards for the subtitle and the
            // notification id.
            ReportExporter.WeekRange weekRange = new ReportExporter.WeekRange(); // receives the exported years
            Uri resultFile = ReportExporter.exportS88Report(activity, group, period, outputFolder, false, weekRange);

            String subtitle = weekRange.startYear + " - " + weekRange.endYear;
            // A group id of 0 leaves the subtitle as just the week range.
            if(group.id != 0) subtitle = StringUtils.appendName(subtitle, group.name);

            String title = activity.getString(2131624456);
            // The id combines the group id with startYear + endYear, so different ranges get
            // separate notifications.
            int notificationId = DialogUtils.makeNotificationId(group.id, weekRange.startYear + weekRange.endYear);
            ServiceLauncher.registerAttendanceTab(activity);
            FileHelper.completeExport(exportMode, resultFile, activity, title,
                subtitle, notificationId, R.drawable.ic_sofa_white_24dp, null, "attendance");
        }
    }
}
