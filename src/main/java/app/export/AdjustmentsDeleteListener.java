/*
 * Handles confirmation of an adjustments delete: it removes the adjustments rows whose Year and
 * Month come from the detail screen's report parameters, then closes that screen. On success
 * hasData becomes false and goes back under the HasData extra with RESULT_OK; after an exception
 * the error is reported and the screen stays open.
 */
package app.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.AdjustmentsDetailSave;
import com.service.secretary.PublisherDatabase;

import util.ErrorReporter;

public class AdjustmentsDeleteListener implements DialogInterface.OnClickListener {

    public final AdjustmentsDetailSave save;

    public AdjustmentsDeleteListener(AdjustmentsDetailSave save) {
        this.save = save;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = false;
        try {
            PublisherDatabase db = save.getDatabase();
            deleted = db.deleteRows("adjustments", "Year=? AND Month=?", db.buildArgs(save.reportParams, 1));
        } catch (Exception e) {
            ErrorReporter.report(e, save);
        }
        if (deleted) {
            save.hasData = false;
            Intent intent = new Intent();
            intent.putExtra("HasData", save.hasData);
            save.setResult(Activity.RESULT_OK, intent);
            save.finish();
        }
    }

}
