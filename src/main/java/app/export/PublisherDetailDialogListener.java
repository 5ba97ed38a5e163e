package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherDetailActivity;

import util.ErrorReporter;

/**
 * Confirm button of the publisher's delete dialog on the detail screen: deletes the publisher with
 * their reports and closes the screen with an OK result. A failed delete is reported and the
 * screen stays open.
 */
public class PublisherDetailDialogListener implements DialogInterface.OnClickListener {
    public final PublisherDetailActivity publisherActivity;

    public PublisherDetailDialogListener(PublisherDetailActivity detailActivity) {
        publisherActivity = detailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted;
        try {
            deleted = publisherActivity.getDatabase().deletePublisher(publisherActivity.publisherId);
        } catch (Exception e) {
            ErrorReporter.report(e, publisherActivity);
            deleted = false;
        }
        if (deleted) {
            publisherActivity.finishWithResult();
            publisherActivity.finish();
        }
    }
}
