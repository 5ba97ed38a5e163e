/*
 * Builds a workbook of publishers for one group and period and passes it to
 * ImportPreference.sendReadyToImport for delivery to the export target. run first gets the target
 * and asks for permission with a request code derived from the export action. If ensurePermission
 * returns false, run ends without building anything. Otherwise it shows a loading message, fills
 * the workbook, and sends it only when exportPublishersCsv reports success. Any exception is
 * reported to the activity instead of being thrown.
 */
package app.export;

import android.app.Activity;

import com.service.common.DialogUtils.GroupItem;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.R;
import com.service.secretary.preferences.ImportPreference;
import data.Workbook;
import file.export.FileHelper;
import file.export.FileHelper.DocumentFile;
import file.export.FileHelper.ExportAction;
import util.ErrorReporter;

public class ImportSendTask implements Runnable {
    public final long timestamp;
    public final int reportType;
    public final ServiceDate period;
    public final String fileName, title, message;
    public final Activity activity;
    public final ExportAction exporter;

    @Override
    public void run() {
        try {
            DocumentFile port =
                    FileHelper.getExportXlsTarget(activity);
            // The request code is derived from the exporter, so the permission request is tied to
            // the action the user chose.
            int request = FileHelper.getRequestCode(exporter);

            if (port.ensurePermission(activity, request)) {
                ErrorReporter.showMessage(activity, activity.getString(R.string.message_loading));
                GroupItem group = new GroupItem(timestamp);
                Workbook workbook = new Workbook();

                // A false result leaves the workbook unsent and shows nothing more than the
                // loading message.
                if (PublisherListFragment.exportPublishersCsv(workbook, activity, fileName, group, reportType, period)) {
                    // The row key is computed from the same group, type and period used to fill
                    // the workbook, and goes along with the timestamp.
                    int rowKey = ServiceLauncher.computeRowKey
                            (group, reportType, period);
                    ImportPreference.sendReadyToImport
                            (exporter, activity, workbook, port,
                                    rowKey, title, message, timestamp);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
    }

    public ImportSendTask(PublisherListFragment host, Activity activity,
                   ExportAction exporter, long timestamp, String fileName,
                   int reportType, ServiceDate period, String title, String message) {
        this.activity = activity;
        this.exporter = exporter;
        this.timestamp = timestamp;
        this.fileName = fileName;
        this.reportType = reportType;
        this.period = period;
        this.title = title;
        this.message = message;
    }
}
