/*
 * Shows a dialog of export choices, stores them as defaults for next time, and on OK starts an
 * ExportTask on a new thread. The hosting activity must implement ExportListener. It gets
 * onConfirm when the export starts and progress and finish calls from the task through the static
 * notify helpers. The listener is cleared on detach, and those helpers skip a null listener. The
 * static cancelled flag is shared with ExportTask: the dialog resets it, and the task sets it and
 * checks it to stop early. addFileToZip copies one content Uri into the archive under a name that
 * no earlier entry of the same export has used.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.preferences.ExportPreference;

import file.export.FileHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.export.ServiceLauncher;

public class ExportFragment extends Fragment {

    /**
     * Static, so it is shared by every instance and by ExportTask. It is reset each time the
     * dialog is shown, set by the task when a report cannot be built, and checked by the task to
     * stop.
     */
    public static boolean cancelled = false;
    public ExportListener listener;

    /**
     * Takes the fragment as an argument because ExportTask calls it from its worker thread, so the
     * listener runs on that thread. After onDetach the listener is null and the call is dropped.
     */
    public static void notifyFinished(final ExportFragment fragment) {
        if (fragment.listener != null) {
            fragment.listener.onFinished();
        }
    }

    public static void notifyProgress(final ExportFragment fragment, final int current, final int total) {
        if (fragment.listener != null) {
            fragment.listener.onProgress(current, total);
        }
    }

    /**
     * usedFiles must be the same set for every entry of one archive, so that names stay unique
     * across calls. The caller must have an open archive. The entry is left open and is closed by
     * the next putNextEntry or by closing the zip.
     */
    public static void addFileToZip(final ContentResolver resolver, final Uri source, final ZipOutputStream zip, final String path, final String name,
                                    final String extension, final HashSet usedFiles) throws IOException {
        byte buffer[] = new byte[4096];
        int count;

        String fileName = path + FileHelper.sanitizeFileName(name) + extension;
        // On a clash, a counter starting at 2 is put before the last dot until the name is free.
        // For example, with "Reps/Smith.pdf" taken, the code tries "Reps/Smith_2.pdf", then
        // "Reps/Smith_3.pdf". With no dot, or a dot at index 0, the suffix goes at the end
        // instead.
        if (usedFiles.contains(fileName)) {
            int counter = 2;
            int pos = fileName.lastIndexOf(".");
            String newFileName;

            do {
                StringBuilder newName = new StringBuilder();
                if (pos > 0) {
                    newName.append(fileName.substring(0, pos));
                    newName.append("_");
                    newName.append(counter);
                    newName.append(fileName.substring(pos));
                } else {
                    newName.append(fileName);
                    newName.append("_");
                    newName.append(counter);
                }
                newFileName = newName.toString();
                counter++;
            } while (usedFiles.contains(newFileName));
            fileName = newFileName;
        }
        usedFiles.add(fileName);

        // The entry header is written before the source is opened. The content is then copied in
        // 4096-byte chunks until read returns -1.
        zip.putNextEntry(new ZipEntry(fileName));

        InputStream input = null;
        BufferedInputStream origin = null;
        try {
            input = resolver.openInputStream(source);
            origin = new BufferedInputStream(input, 4096);
            while ((count = origin.read(buffer, 0, 4096)) != -1) {
                zip.write(buffer, 0, count);
            }
        } finally {
            // Runs even when the copy throws. The IOException still propagates to ExportTask,
            // whose catch reports it.
            FileHelper.closeQuietly(origin);
            FileHelper.closeQuietly(input);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement ExportListener.
        this.listener = (ExportListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the instance survives configuration changes while the export thread still
        // holds a reference to it. The dialog is shown from onCreate, so it is shown once per
        // fragment creation.
        setRetainInstance(true);

        showExportDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void showExportDialog() {
        cancelled = false;
        final Context context = getContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final View view = DialogUtils.inflateThemed(context, R.layout.dialog_congregation_file);

        final RadioButton activityLast6 = view.findViewById(R.id.rdoActivityLast6),
                activityLast24 = view.findViewById(R.id.rdoActivityLast24),
                activityLast36 = view.findViewById(R.id.rdoActivityLast36),
                inactiveLast6 = view.findViewById(R.id.rdoInactiveLast6),
                inactiveLast12 = view.findViewById(R.id.rdoInactiveLast12),
                inactiveAll = view.findViewById(R.id.rdoInactiveAll),
                pdfRadio = view.findViewById(R.id.rdoPdf),
                excelRadio = view.findViewById(R.id.rdoExcel );
        final CheckBox s88Check = view.findViewById(R.id.chkS88);
        // With nothing stored, "Activity" defaults to 24 and "Inactives" to 0. Any stored value
        // other than the listed cases selects the last option, so 0 maps to "all inactives" and,
        // for example, 36 selects the 36-month button.
        switch (pref.getInt("Activity", 24)) {
            case 6:
                activityLast6.setChecked(true);
                break;
            case 24:
                activityLast24.setChecked(true);
                break;
            default:
                activityLast36.setChecked(true);
                break;
        }
        switch (pref.getInt("Inactives", 0)) {
            case 6:
                inactiveLast6.setChecked(true);
                break;
            case 12:
                inactiveLast12.setChecked(true);
                break;
            default: inactiveAll.setChecked(true);
                break;
        }
        // When S21 export is disabled, the PDF choice is disabled and Excel is forced. The saved
        // UsePdf preference is then ignored.
        if (ExportPreference.GetS21Enabled(context)) {
            final boolean usePdf = pref.getBoolean("UsePdf", true);
            pdfRadio.setChecked(usePdf);
            excelRadio.setChecked(!usePdf);
        } else {
            pdfRadio.setEnabled(false);
            excelRadio.setChecked(true);
        }
        if (ExportPreference.GetS88Enabled(context)) {
            final boolean useS88 = pref.getBoolean("UseS88", true);
            s88Check.setChecked(useS88);
        } else {
            // Only disabled; its checked state stays whatever the layout gives it, and that state
            // is still read into useS88 on OK.
            s88Check.setEnabled(false);
        }
        // Not cancelable, so only OK or Cancel closes it. Cancel sends onFinished without an
        // earlier onConfirm.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_briefcase_clock_outline)
                .setTitle(R.string.title_export_service_group)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ExportOptions options = new ExportOptions();
                        options.limit = 10;

                        int activityMonths;
                        if (activityLast6.isChecked()) {
                            activityMonths = 6;
                        } else if (activityLast24.isChecked()) {
                            activityMonths = 24;
                        } else {
                            activityMonths = 36;
                        }
                        // The chosen month count becomes the period object stored in
                        // options.folder, which every report call receives.
                        options.folder = ServiceLauncher.createPeriod(activityMonths);

                        // When "all" is chosen, inactiveMonths keeps its field default of 0. That
                        // 0 is what gets saved, and it selects "all" again next time.
                        if (inactiveLast6.isChecked()) {
                            options.inactiveMonths = 6;
                        } else if (inactiveLast12.isChecked()) {
                            options.inactiveMonths = 12;
                        }

                        options.usePdf = pdfRadio.isChecked();
                        options.useS88 = s88Check.isChecked();

                        // Saved before the export starts, so the next dialog opens with these
                        // choices whether or not the export succeeds.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putInt("Activity", activityMonths)
                                .putInt("Inactives", options.inactiveMonths)
                                .putBoolean("UsePdf", pdfRadio.isChecked())
                                .putBoolean("UseS88", s88Check.isChecked())
                                .apply();

                        if (ExportFragment.this.listener != null) {
                            ExportFragment.this.listener.onConfirm();
                        }
                        // Runs on a plain thread, off the UI thread. The task holds this fragment
                        // to reach the activity and the listener.
                        new Thread(new ExportTask(ExportFragment.this, options)).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyFinished(ExportFragment.this))
                .setCancelable(false)
                .show();
    }

    public interface ExportListener {
        void onConfirm();
        void onProgress(final int current, final int total);
        void onFinished();
    }

    /**
     * Plain holder, filled in onClick and read by ExportTask and by the database query for active
     * rows.
     */
    public static class ExportOptions {
        public int inactiveMonths;
        public int limit;
        public DateUtils.ServiceDate folder;
        public boolean usePdf;
        public boolean useS88;
    }
}
