/*
 * Hides a publisher instead of deleting it. On confirmation it sets the Disabled column to 1 on
 * the publishers row with the selected _id, so the row stays in the table. A PublisherDatabase is
 * opened for the click and closed in finally. After an exception the error is reported and the
 * list is not refreshed.
 */
package app.export;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.service.secretary.PublisherDatabase;
import com.service.secretary.PublisherListActivity;

import util.ErrorReporter;

public class PublisherDisableListener implements DialogInterface.OnClickListener {

    public final PublisherListActivity activity;

    public PublisherDisableListener(PublisherListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PublisherDatabase db = new PublisherDatabase(activity, false);
        boolean updated = false;

        try {
            db.open();

            long id = activity.selectedRow.getLong("_id");
            ContentValues values = new ContentValues();
            values.put("Disabled", 1);
            updated = db.updateRowById("publishers", values, id);
        } catch (Exception e) {
            ErrorReporter.report(e, activity);
        } finally {
            db.closeAll();
        }

        // Refreshes only when the update succeeded.
        if (updated) {
            activity.setRefreshResult();
        }
    }
}
