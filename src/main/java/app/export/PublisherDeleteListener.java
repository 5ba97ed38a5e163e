/*
 * Deletes the publisher selected in the list activity once the dialog is confirmed, calling
 * deletePublisher with the selected row's _id. Each click opens its own PublisherDatabase and
 * closes it in finally, whether the delete succeeds, fails or throws. A false result without an
 * exception gives the user no message.
 */
package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherListActivity;

import util.ErrorReporter;

public class PublisherDeleteListener implements DialogInterface.OnClickListener
{
    public final PublisherListActivity activity;

    public PublisherDeleteListener(PublisherListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PublisherDatabase db = new PublisherDatabase(activity, false);
        boolean deleted = false;
        try {
            db.open();
            deleted = db.deletePublisher(activity.selectedRow.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        } finally {
            db.closeAll();
        }

        // Refreshes only when the delete reported success; after an exception the error is
        // reported instead.
        if (deleted) {
            activity.setRefreshResult();
        }
    }
}
