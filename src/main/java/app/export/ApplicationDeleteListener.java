/*
 * Deletes the selected publisher's application record once the dialog is confirmed. Each click
 * opens its own PublisherDatabase and closes it in finally. The delete is limited to the selected
 * row's _id and the activity's current service date through the clause and argument builders.
 */
package app.export;

import android.content.DialogInterface;

import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

import util.ErrorReporter;

public class ApplicationDeleteListener implements DialogInterface.OnClickListener
{
    public final PublisherListActivity activity;

    public ApplicationDeleteListener(PublisherListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PublisherDatabase db = new PublisherDatabase(activity, false);
        boolean deleted = false;
        try {
            db.open();
            ServiceDate currentPosition = activity.serviceDate;
            long rowId = activity.selectedRow.getLong("_id");
            String where = db.buildPublisherIdClause("applications", currentPosition, 1);
            String[] args = db.buildArgsWithId(currentPosition, 1, rowId);
            deleted = db.deleteRows("applications", where, args);
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        } finally {
            db.closeAll();
        }

        if (deleted) {
            activity.setRefreshResult();
        } else {
            ErrorReporter.showToast(activity, R.string.app_error_delete);
        }
    }
}
