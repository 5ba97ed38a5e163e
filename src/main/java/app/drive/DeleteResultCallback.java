/*
 * Turns the counts of a finished delete into one message on the manager's context. Nothing
 * requested, everything deleted and everything failed each get their own info message, and a mixed
 * outcome gets an error message.
 */
package app.drive;

import android.content.Context;
import android.content.res.Resources;

import com.service.secretary.R;

import com.google.android.gms.tasks.OnSuccessListener;
import util.ErrorReporter;
import util.StringUtils;

public class DeleteResultCallback implements OnSuccessListener<DriveBackupManager.DeleteResult> {

    public final DriveBackupManager owner;

    public DeleteResultCallback(DriveBackupManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(DriveBackupManager.DeleteResult result) {
        int resId;
        Context context = owner.context;

        if (result.requestedCount == 0) {
            resId = 2131624087;

        } else if (result.deletedCount == result.requestedCount) {
            resId = 2131624123;

        } else if (result.failedCount == result.requestedCount) {
            resId = 2131624037;

        } else {
            // Mixed outcome, e.g. 3 requested, 1 deleted, 2 failed: the text is a fixed line plus
            // the plural string for a count of 2. The method returns here so the info message
            // below is not shown as well.
            ErrorReporter.showMessage(context, StringUtils.concatLines(
                    context.getString(2131624192)
                    , context.getResources().getQuantityString(R.plurals.plurals_delete_Failed
                            , result.failedCount, result.failedCount)));
            return;
        }
        ErrorReporter.showInfoMessage(context, resId);
    }
}
