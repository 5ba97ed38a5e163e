/*
 * Builds one publisher's S-21 PDF and passes it on for sharing or saving. run first checks
 * permission on the S-21 folder and shows a progress message. It then opens the publisher database
 * to load the thumbnail and the publisher's row, and fills the template through ReportExporter.
 * Next it closes the cursor and the database, then hands the resulting Uri to
 * FileHelper.completeExport with a notification id built from the publisher id. Any exception
 * along the way goes to ErrorReporter.report instead of propagating.
 */
package ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;
import com.service.secretary.preferences.ExportPreference;

import app.export.ServiceLauncher;
import file.export.FileHelper;
import util.ErrorReporter;

/**
 * Fills the S-21 PDF template for one publisher into the S-21 folder and hands the file to the
 * export listener (the PDF counterpart of ReportShareTask). Errors are reported, never thrown.
 */
public class PublisherExportRunnable implements Runnable {
    public final Activity activity;
    public final FileHelper.ExportAction listener;
    public final long publisherId;
    public final String title;
    public final DateUtils.ServiceDate date;
    public final int type;
    public final String[] emails;

    public PublisherExportRunnable(Activity activity, FileHelper.ExportAction listener, long publisherId, String title, DateUtils.ServiceDate date, int type, String[] emails) {
        this.activity = activity;
        this.listener = listener;
        this.publisherId = publisherId;
        this.title = title;
        this.date = date;
        this.type = type;
        this.emails = emails;
    }

    @Override
    public void run() {
        try {
            FileHelper.DocumentFile outputFolder = ExportPreference.GetExportS21Folder(activity);
            // When this returns false, run ends with nothing exported;
            // FileHelper.permissionFor(listener) supplies the code passed with the check.
            if (outputFolder.ensurePermission(activity, FileHelper.permissionFor(listener))) {
                ErrorReporter.showMessage(activity, activity.getString(R.string.export_creating));

                PublisherDatabase database = new PublisherDatabase(activity, true);
                Cursor publisher = null;
                Bitmap icon;
                Uri fileUri;
                try {
                    database.open();
                    // The icon is loaded before the row is queried and is still used after the
                    // database closes, for the notification below.
                    icon = PublisherDetailActivity.loadThumbnail(publisherId, database, activity);
                    // The card's header is read from the publisher's row, which stays open while
                    // the pages are filled.
                    publisher = database.queryPublisherRows(publisherId, false);
                    fileUri = ReportExporter.exportS21Report(activity, publisherId, title, date, type, publisher,
                            ExportPreference.GetS21File(activity), outputFolder, false);
                } finally {
                    // Closing in finally releases the cursor and the database even when the export
                    // throws; the cursor is closed first because it reads from that database.
                    if (publisher != null)
                        publisher.close();
                    database.closeAll();
                }

                // Without a file exportS21Report has already told the user.
                if (fileUri != null) {
                    String subtitle = ReportExporter.getReportTitle(activity, date, type);
                    int notificationId = DialogUtils.makeNotificationId(publisherId, 10000);
                    FileHelper.completeExport(listener, fileUri, activity, title, subtitle, notificationId,
                            R.drawable.ic_inbox_full_white_24dp, icon, ServiceLauncher.registerS21Tab(activity), emails);
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps a failed export from escaping the thread this runs on; the
            // error is passed to ErrorReporter instead.
            ErrorReporter.report(e, activity);
        }
    }
}
