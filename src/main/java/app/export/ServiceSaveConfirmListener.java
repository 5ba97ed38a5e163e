/*
 * Dialog button handler that decides whether the service detail screen can close. It prepares an
 * adjustment listener and a close listener, then calls confirmUnsavedChanges with them. A true
 * result finishes the screen at once with its record id; on false, this method returns without
 * finishing.
 */
package app.export;

import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.ServiceDetailSave;

public class ServiceSaveConfirmListener implements DialogInterface.OnClickListener {
    public final ServiceDetailSave serviceDetail;

    public ServiceSaveConfirmListener(ServiceDetailSave detailActivity) {
        serviceDetail = detailActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogInterface.OnClickListener adjustSaveConfirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the adjustment screen from the activity's extras and its isNew flag, and
                // the result comes back under request code 5.
                Intent intent = ServiceDetailSave.createAdjustmentIntent(serviceDetail, serviceDetail.extras, serviceDetail.isNew);
                serviceDetail.startActivityForResult(intent, 5);
            }
        };

        DialogInterface.OnClickListener closeConfirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                serviceDetail.finishWithRecordId();
            }
        };

        if (serviceDetail.confirmUnsavedChanges(adjustSaveConfirmListener, closeConfirmListener)) {
            serviceDetail.finishWithRecordId();
        }
    }
}
