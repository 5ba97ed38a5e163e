package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherSaveActivity;

/**
 * Carried by both buttons of the background-restrictions prompt shown after a save; either button
 * closes the screen with the saved publisher as its result.
 */
public class PublisherSaveDialogListener implements DialogInterface.OnClickListener {
    public final PublisherSaveActivity saveActivity;

    public PublisherSaveDialogListener(PublisherSaveActivity activity) {
        saveActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        saveActivity.finishWithResult();
    }
}
