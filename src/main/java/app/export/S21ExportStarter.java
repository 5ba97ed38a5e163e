/*
 * Keeps the export arguments that were captured when the dialog was built. On a click of any
 * button it builds the export task from ReportExporter.createExportTask and runs it on a new
 * thread.
 */
package app.export;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.ReportExporter;

/**
 * Carried by the recommended-form dialog of the S-21 export: starts the export with the arguments
 * the list gave when the dialog was shown.
 */
public class S21ExportStarter implements DialogInterface.OnClickListener {
    /**
     * Each field is stored as given and passed unchanged, in this order, to createExportTask.
     */
    public final Activity activity;
    public final DateUtils.ServiceDate date;
    public final int type;
    public final String orderBy;
    public final DialogUtils.GroupItem group;
    public final int option;
    public final String ids;
    public final boolean enabled;

    public S21ExportStarter(Activity activity, DateUtils.ServiceDate date, int type, String orderBy,
                            DialogUtils.GroupItem group, int option, String ids, boolean enabled) {
        this.activity = activity;
        this.date = date;
        this.type = type;
        this.orderBy = orderBy;
        this.group = group;
        this.option = option;
        this.ids = ids;
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every click starts its own thread, so the export stays off the main thread, and a second
        // click starts a second export.
        new Thread(ReportExporter.createExportTask(activity, date, type, orderBy, group, option, ids, enabled)).start();
    }
}
