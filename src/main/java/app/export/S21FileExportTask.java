package app.export;

import android.app.Activity;
import android.net.Uri;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;
import com.service.secretary.preferences.ExportPreference;
import file.export.FileHelper;
import util.StringUtils;

/**
 * The S-21 PDF counterpart of ShareTask: fills the S-21 template with the totals of a list item
 * (a group or a pioneer kind) into the S-21 folder and shares the file.
 */
public class S21FileExportTask implements Runnable {
    public final Activity activity;
    public final FileHelper.ExportAction listener;
    public final String name;
    public final DialogUtils.GroupItem group;
    public final DateUtils.ServiceDate period;
    public final int index, kind;

    public S21FileExportTask(Activity activity, FileHelper.ExportAction listener, String name,
                             DialogUtils.GroupItem group, DateUtils.ServiceDate period, int index, int kind)
    {
        this.activity = activity;
        this.listener = listener;
        this.name = name;
        this.group = group;
        this.period = period;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        FileHelper.DocumentFile folder = ExportPreference.GetExportS21Folder(activity);

        if (folder.ensurePermission(activity, FileHelper.permissionFor(listener)))
        {
            Uri receipt = ReportExporter.exportPdf(activity, name, group, period, index, kind,
                    ExportPreference.GetS21File(activity), folder, false);

            String fileType = StringUtils.format(activity.getString(2131624452),
                    DateUtils.formatPeriod(activity, period, index));
            // Same id scheme as ShareTask, so the PDF replaces the notification of the sheet.
            int notificationId = DialogUtils.makeNotificationId(kind,
                    period.getYear() * 100 + (index + 200000));
            ServiceLauncher.registerSecretaryTab(activity);
            FileHelper.completeExport(listener, receipt, activity, name, fileType, notificationId,
                    R.drawable.ic_person_white_24px, null, "secretary");
        }
    }
}
