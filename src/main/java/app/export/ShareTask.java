/*
 * Produces one report file and finishes its export. run gets the XLS export target and goes on
 * only if ensurePermission, called with request code 6429, returns true; otherwise run ends
 * without exporting. It then builds the report Uri with PublisherListFragment.buildReportUri,
 * formats the file type text with the period, computes a notification id and calls
 * FileHelper.completeExport.
 */
package app.export;

import android.app.Activity;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.R;
import file.export.FileHelper;
import util.StringUtils;

public class ShareTask implements Runnable {
    public final Activity activity;
    public final String name;
    public final DialogUtils.GroupItem keyParams;
    public final DateUtils.ServiceDate period;
    public final int index, kind;
    public final FileHelper.ExportAction listener;

    public ShareTask(Activity activity, String name, DialogUtils.GroupItem keyParams,
              DateUtils.ServiceDate period, int index,
              int kind, FileHelper.ExportAction listener)
    {
        this.activity = activity;
        this.name = name;
        this.keyParams = keyParams;
        this.period = period;
        this.index = index;
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        FileHelper.DocumentFile doc = FileHelper.getExportXlsTarget(activity);

        if (doc.ensurePermission(activity, 6429))
        {
            Uri receipt = PublisherListFragment.buildReportUri(activity, name, keyParams, period, index, kind, doc, false);

            // The string resource is formatted with the period text from DateUtils.formatPeriod
            // for this period and index.
            String fileType = StringUtils.format(activity.getString(2131624452),
                    DateUtils.formatPeriod(activity, period, index));
            // Example: year 2024 and index 3 give 2024 * 100 + 200003 = 402403 as the second
            // argument, with kind as the first.
            int notificationId = DialogUtils.makeNotificationId(kind,
                    period.getYear() * 100 + (index + 200000));
            // Registers the "secretary" name before completeExport, which receives the same name.
            ServiceLauncher.registerSecretaryTab(activity);
            FileHelper.completeExport(listener, receipt, activity,
                    name, fileType, notificationId,
                    R.drawable.ic_person_white_24px, null,
                    "secretary");
        }
    }
}
