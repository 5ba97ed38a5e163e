/*
 * Builds a two-part workbook, reports first and then publishers, and passes it to
 * ImportPreference.sendReadyToImport. As in the publishers-only export, run gets the export target
 * and needs ensurePermission to succeed before it shows a loading message and builds a GroupItem
 * from the timestamp. Only the reports export's result decides whether anything is sent; the
 * publishers part is added afterwards with its own ordering and reportType -1, and its result is
 * not checked. The text sent depends on the report type, and the tag goes along as the label.
 * Exceptions are reported to the activity.
 */
package app.export;

import android.app.Activity;

import com.service.common.DialogUtils.GroupItem;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.ImportPreference;
import data.Workbook;
import file.export.FileHelper;
import file.export.FileHelper.DocumentFile;
import file.export.FileHelper.ExportAction;
import util.ErrorReporter;
import util.StringUtils;

public class ImportTask implements Runnable {
    public final long timestamp;
    public final int reportType;
    public final ServiceDate period;
    public final boolean showDetails;
    public final String fileName, title, message, tag;
    public final Activity activity;
    public final ExportAction exporter;

    @Override
    public void run() {
        try {
            DocumentFile port =
                    FileHelper.getExportXlsTarget(activity);
            int request = FileHelper.getRequestCode(exporter);

            if (port.ensurePermission(activity, request)) {
                ErrorReporter.showMessage(activity, activity.getString(R.string.message_loading));
                GroupItem group = new GroupItem(timestamp);
                Workbook workbook = new Workbook();

                // If the reports part fails, no publishers are added and nothing is sent.
                if (PublisherListFragment.exportReportsCsv(workbook, activity, fileName, group, reportType, period, showDetails)) {
                    // The ordering built here is passed in the position where other callers pass a
                    // file name.
                    String query = PublisherListActivity.buildOrderBy
                            (activity, 7, true, null);

                    PublisherListFragment.exportPublishersCsv(workbook, activity, query,
                            group, -1, period);
                    // With reportType 10 the text is the title alone; for any other value, for
                    // example 3, it is StringUtils.joinText(title, message).
                    String text = (reportType != 10) ?
                            StringUtils.joinText(title, message) : title;
                    // The row key comes from the same group, type and period used for the reports
                    // part.
                    int rowKey = ServiceLauncher.computeRowKey
                            (group, reportType, period);
                    ImportPreference.sendReadyToImport
                            (exporter, activity, workbook, port,
                                    rowKey, tag, text, true);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, activity);
        }
    }

    public ImportTask(PublisherListFragment host, Activity activity,
               ExportAction exporter, long timestamp, String fileName,
               int reportType, ServiceDate period, boolean showDetails,
               String title, String message, String tag) {
        this.activity = activity;
        this.exporter = exporter;
        this.timestamp = timestamp;
        this.fileName = fileName;
        this.reportType = reportType;
        this.period = period;
        this.showDetails = showDetails;
        this.title = title;
        this.message = message;
        this.tag = tag;
    }
}
