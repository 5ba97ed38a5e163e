package app.drive;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;

/**
 * Without a progress dialog the download is restored immediately. With one, the user chooses
 * through the dialog buttons, and both buttons share the same stream.
 */
public class DownloadResultHandler implements OnSuccessListener {

    public final DriveBackupManager controller;

    public DownloadResultHandler(DriveBackupManager controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(Object result) {

        final ByteArrayOutputStream stream = (ByteArrayOutputStream) result;

        if (controller.progressDialog == null) {
            DriveBackupManager.restoreFromStream(controller, stream);
        } else{
            Button btn = controller.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new SaveClickListener(this, stream));

            controller.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
                new ShareClickListener(this, stream)
            );
        }
    }
}
