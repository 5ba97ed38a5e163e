/*
 * A Runnable that fillForm posts when a PDF has no form fields. It shows a dialog titled with the
 * source's display name for a content uri, or its file name otherwise. The dialog cannot be
 * cancelled, so OK is the only way to close it.
 */
package app.pdf;

import android.app.AlertDialog;

import com.service.common.DialogUtils;

import file.export.FileHelper;

public class PdfResultNotifier implements Runnable {
    public final FileHelper.DocumentFile source;
    public final PdfFormFiller owner;

    public PdfResultNotifier(final PdfFormFiller owner, final FileHelper.DocumentFile source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(owner.activity)
                .setTitle(source.uri != null? FileHelper.queryDisplayName(owner.activity, source.uri): source.getFile().getName())
                .setIcon(DialogUtils.getAlertIcon(owner.activity))
                .setMessage(2131624610)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
