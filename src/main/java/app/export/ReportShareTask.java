/*
 * Builds and shares a service-report spreadsheet as a Runnable. It resolves the export target, and
 * only if permission for the chosen export action is granted does it show a progress message, load
 * the thumbnail for timestamp from the database, build the report file and hand it to
 * FileHelper.completeExport with the title, emails and a notification. Any exception along the way
 * goes to ErrorReporter instead of being thrown.
 */
package app.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;

import file.export.FileHelper;
import util.ErrorReporter;

public class ReportShareTask implements Runnable {
    public final Activity activity;
    public final FileHelper.ExportAction listener;
    public final long timestamp;
    public final int reportType;
    public final String title;
    public final String[] emails;
    public final DateUtils.ServiceDate publisher;

    public ReportShareTask(Activity activity, FileHelper.ExportAction listener, long timestamp, DateUtils.ServiceDate serviceDate, int reportType, String title, String[] emails) {
        this.activity = activity;
        this.listener = listener;
        this.timestamp = timestamp;
        this.publisher = serviceDate;
        this.reportType = reportType;
        this.title = title;
        this.emails = emails;
    }

    @Override
    public void run() {
        try {
            FileHelper.DocumentFile targetFile = FileHelper.getExportXlsTarget(activity);
            // Without the permission nothing is built and no message is shown.
            if (targetFile.ensurePermission(activity, FileHelper.permissionFor(listener))) {
                ErrorReporter.showMessage(activity, activity.getString(R.string.message_extracting));

                // The thumbnail is read from an opened database that is always closed again
                PublisherDatabase database = new PublisherDatabase(activity, true);
                Bitmap icon;
                // If the thumbnail load fails, finally still closes the database and the exception
                // then reaches the outer catch, so no file is built.
                try {
                    database.open();
                    icon = PublisherDetailActivity.loadThumbnail(timestamp, database, activity);
                } finally {
                    database.closeAll();
                }

                // The same report name is used as the file's base name and again in the completion
                // step.
                String baseName = ReportExporter.getReportTitle(activity, this.publisher, reportType);
                Uri fileUri = ServiceReportFragment.buildServiceReport(activity, timestamp, title, baseName, this.publisher, reportType, targetFile, false);
                int notificationId = DialogUtils.makeNotificationId(timestamp, 10000);
                // Runs once the file exists and before completeExport.
                ServiceLauncher.registerS21Tab(activity);
                FileHelper.completeExport(listener, fileUri, activity, title, baseName, notificationId, R.drawable.ic_inbox_full_white_24dp, icon, "S21", emails);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        }
    }
}
