/*
 * Dialog button handler that checks whether the month held in the activity's detailBundle is
 * locked. If it is, the handler shows the locked-month dialog with an adjustment path and a close
 * path; if not, it calls deleteRecord directly.
 */
package app.export;

import android.content.DialogInterface;

import com.service.common.DateUtils;
import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.ServiceDetailSave;

public class PublisherSaveListener implements DialogInterface.OnClickListener {
    public final PublisherDetailActivity publisherActivity;

    public PublisherSaveListener(PublisherDetailActivity detailActivity) {
        publisherActivity = detailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean saved = true;

        // adjust locked months, confirm overwrite
        DateUtils.ServiceDate adjustDate = new DateUtils.ServiceDate(publisherActivity.detailBundle, "");
        boolean locked = publisherActivity.getDatabase().isMonthLocked(adjustDate);

        // Both listeners are built on every click, but they reach the dialog only when the month
        // is locked.
        DialogInterface.OnClickListener overwriteConfirmListener = new PublisherPickerListener(publisherActivity);

        DialogInterface.OnClickListener closeConfirmListener = new PublisherCloseListener(publisherActivity);

        if (locked) {
            saved = false;
            ServiceDetailSave.showLockedMonthDialog(publisherActivity, adjustDate, overwriteConfirmListener, closeConfirmListener);
        }
        if (saved)
            publisherActivity.deleteRecord();
    }
}
