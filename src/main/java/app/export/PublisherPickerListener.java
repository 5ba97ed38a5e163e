/*
 * Dialog button handler that builds an adjustment intent from the publisher activity's
 * detailBundle, with false as the last argument, and starts it for a result.
 */
package app.export;

import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.ServiceDetailSave;

public class PublisherPickerListener implements DialogInterface.OnClickListener {
    public final PublisherDetailActivity publisherActivity;

    public PublisherPickerListener(PublisherDetailActivity detailActivity) {
        publisherActivity = detailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = ServiceDetailSave.createAdjustmentIntent(publisherActivity, publisherActivity.detailBundle, false);
        // The result comes back to the activity under request code 3.
        publisherActivity.startActivityForResult(intent, 3);
    }
}
