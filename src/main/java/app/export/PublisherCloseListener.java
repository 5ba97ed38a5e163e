/*
 * Dialog button handler that calls deleteRecord on the publisher detail activity it was built
 * with, whichever button index is passed.
 */
package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherDetailActivity;

public class PublisherCloseListener implements DialogInterface.OnClickListener {
    public final PublisherDetailActivity publisherActivity;

    public PublisherCloseListener(PublisherDetailActivity detailActivity) {
        publisherActivity = detailActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        publisherActivity.deleteRecord();
    }
}
