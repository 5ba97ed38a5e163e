/*
 * Builds one zip archive of report files for the selected rows plus summary reports, then shares
 * it. It runs on the worker thread started by ExportFragment. It checks folder permission and, for
 * PDF output, whether the source file can be used. It then writes one report per cursor row into a
 * zip folder chosen from that row's columns. After that it adds up to five extra reports, closes
 * the archive, shows how many files it holds and hands it to the share action. Progress goes
 * through ExportFragment's static helpers. The shared cancelled flag ends the row loop and skips
 * the remaining reports. The finally block closes every resource and always sends the finished
 * notification once the try block is entered.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.service.common.DialogUtils;
import com.service.secretary.preferences.ExportPreference;

import app.db.DrawerAdapter;
import app.export.PublisherListFragment;
import app.export.ServiceLauncher;
import app.export.ServiceReportFragment;
import app.pdf.PdfFormFiller;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportTask implements Runnable {

    /**
     * Used for its activity and for the listener behind the static notify helpers.
     */
    public final ExportFragment fragment;
    public final ExportFragment.ExportOptions options;

    public ExportTask(final ExportFragment fragment, final ExportFragment.ExportOptions options) {
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public void run() {
        final Activity activity = this.fragment.getActivity();
        final FileHelper.DocumentFile folder = ExportPreference.GetExportS21Folder(activity);
        // This return happens before the try block, so notifyFinished is not sent for it even
        // though onConfirm was.
        if (!folder.ensurePermission(activity, 3429)) {
            return;
        }
        Cursor cursor = null;
        OutputStream output = null;
        ZipOutputStream zip = null;
        // Passed only to the PDF branches and to the canUseSource check.
        final FileHelper.DocumentFile s21File = ExportPreference.GetS21File(activity);
        final PublisherDatabase db = new PublisherDatabase(activity, true);
        try {
            // This return is inside the try, so the finally block still closes the database and
            // sends notifyFinished.
            if (options.usePdf && !PdfFormFiller.canUseSource(activity, s21File)) return;
            db.open();
            cursor = db.getActivePublishers(options);
            // A null or empty cursor creates no archive and shares nothing. The finally block
            // still runs.
            if (cursor != null) {
                Uri uri = null;
                int fileCount = 0;
                if (cursor.moveToFirst()) {
                    // The archive name is fixed, so each export writes the same file name in the
                    // chosen folder. outputUri is read right after opening, because the share step
                    // uses it.
                    output = folder.openOutputStream(activity, FileHelper.sanitizeFileName("S21") + ".zip");
                    Uri outputUri = folder.outputUri;
                    zip = new ZipOutputStream(new BufferedOutputStream(output));
                    final HashSet usedFiles = new HashSet();
                    final String fieldFolder = activity.getString(R.string.label_field_reps_plural) + "/",
                            irregularFolder = activity.getString(R.string.caption_irregular_publishers) + "/",
                            pioneerFolder = fieldFolder + activity.getString(R.string.label_pioneers) + "/",
                            groupsFolder = fieldFolder + activity.getString(R.string.label_group_reps) + "/";
                    String lastFolder = "";
                    // Names ending in "/" are directory entries. These four are written up front,
                    // so they appear in the archive even when no file lands in them.
                    zip.putNextEntry(new ZipEntry(fieldFolder));
                    zip.putNextEntry(new ZipEntry(pioneerFolder));
                    zip.putNextEntry(new ZipEntry(groupsFolder));
                    zip.putNextEntry(new ZipEntry(irregularFolder));
                    // Looked up once before the loop, because the same indexes serve every row.
                    final int idColumn = cursor.getColumnIndex("_id"),
                            firstNameColumn = cursor.getColumnIndex("FirstName"),
                            lastNameColumn = cursor.getColumnIndex("LastName"),
                            irregularCol = cursor.getColumnIndex("Irregular"),
                            pioneerCol = cursor.getColumnIndex("Pioneer"),
                            groupCol = cursor.getColumnIndex("GroupDesc");
                    final ContentResolver contentResolver = activity.getContentResolver();
                    String extension = options.usePdf ? ".pdf" : ".xlsx";
                    int counter = 0;
                    // Three fixed reports follow the rows, plus one for each optional report. For
                    // example, 40 rows with multiple groups and S88 enabled give 40 + 3 + 1 + 1 =
                    // 45 steps.
                    int count = cursor.getCount() + 3;
                    boolean multipleDeafGroups = db.hasMultipleDeafPublishers();
                    if (multipleDeafGroups) count++;
                    if (options.useS88) count++;
                    ExportFragment.notifyProgress(fragment, 0, count);
                    do {
                        final String name = DialogUtils.joinNames(activity, cursor.getString(firstNameColumn), cursor.getString(lastNameColumn));
                        if (cursor.getLong(idColumn) == 51) {
                            Log.i("TAG", "run: ");
                        }
                        if (options.usePdf) {
                            uri = ReportExporter.exportS21Report(activity, cursor.getLong(idColumn), name, options.folder, options.limit, cursor, s21File, folder, true);
                        } else {
                            uri = ServiceReportFragment.buildServiceReportUri(activity, cursor.getLong(idColumn), name, options.folder, options.limit, folder, true);
                        }
                        // A null uri means the report was not produced. It sets the shared
                        // cancelled flag, which ends the loop and skips the later reports, but the
                        // files added so far are still zipped and shared.
                        if (uri != null) {
                            ++fileCount;
                            final String targetFolder;
                            // Checks are in order: Irregular of 6 or more wins, then Pioneer of 2
                            // or more, then the group folder. A row with Irregular 6 and Pioneer 3
                            // goes to the irregular folder.
                            if (cursor.getInt(irregularCol) >= 6) {
                                targetFolder = irregularFolder;
                            } else if (cursor.getInt(pioneerCol) >= 2) {
                                targetFolder = pioneerFolder;
                            } else {
                                // The group subfolder uses GroupDesc, or the no-group label when
                                // the column is null.
                                targetFolder = groupsFolder +
                                        (cursor.isNull(groupCol)
                                                ? activity.getString(R.string.label_no_group)
                                                : cursor.getString(groupCol)) + "/";
                                // Create folder in Zip
                                if (StringUtils.isDifferent(lastFolder, targetFolder)) {
                                    zip.putNextEntry(new ZipEntry(targetFolder));
                                    lastFolder = targetFolder;
                                }
                            }
                            ExportFragment.addFileToZip(contentResolver, uri, zip, targetFolder, name, extension, usedFiles);
                        } else {
                            ExportFragment.cancelled = true;
                        }
                        // Checked before the progress update, so a stopped row is not counted as
                        // done.
                        if (ExportFragment.cancelled) break;
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    } while (cursor.moveToNext());
                    // The reports folder entry is written even after a cancellation.
                    final String reportsFolder = activity.getString(R.string.title_reports) + "/";
                    zip.putNextEntry(new ZipEntry(reportsFolder));
                    final DialogUtils.GroupItem allGroups = new DialogUtils.GroupItem(-2L);
                    // Each extra report repeats the same pattern, changing only its name and the
                    // numeric argument. Unlike in the row loop, a null uri here leaves cancelled
                    // unset and the step is still counted.
                    if (!ExportFragment.cancelled) {
                        final String name = activity.getString(R.string.title_public_witnessing);
                        if (options.usePdf) {
                            uri = ReportExporter.exportPdf(activity, name, allGroups, options.folder, options.limit, 0, s21File, folder, true);
                        } else {
                            uri = PublisherListFragment.buildReportUri(activity, name, allGroups, options.folder, options.limit, 0, folder, true);
                        }
                        if (uri != null) {
                            ++fileCount;
                            ExportFragment.addFileToZip(contentResolver, uri, zip, reportsFolder, name, extension, usedFiles);
                        }
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    }
                    if (!ExportFragment.cancelled) {
                        final String name = activity.getString(R.string.label_AC);
                        if (options.usePdf) {
                            uri = ReportExporter.exportPdf(activity, name, allGroups, options.folder, options.limit, 1, s21File, folder, true);
                        } else {
                            uri = PublisherListFragment.buildReportUri(activity, name, allGroups, options.folder, options.limit, 1, folder, true);
                        }
                        if (uri != null) {
                            ++fileCount;
                            ExportFragment.addFileToZip(contentResolver, uri, zip, reportsFolder, name, extension, usedFiles);
                        }
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    }
                    if (!ExportFragment.cancelled) {
                        final String name = activity.getString(R.string.label_pioneers);
                        if (options.usePdf) {
                            uri = ReportExporter.exportPdf(activity, name, allGroups, options.folder, options.limit, 4, s21File, folder, true);
                        } else {
                            uri = PublisherListFragment.buildReportUri(activity, name, allGroups, options.folder, options.limit, 4, folder, true);
                        }
                        if (uri != null) {
                            ++fileCount;
                            ExportFragment.addFileToZip(contentResolver, uri, zip, reportsFolder, name, extension, usedFiles);
                        }
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    }
                    if (!ExportFragment.cancelled && multipleDeafGroups) {
                        final String name = activity.getString(R.string.title_deaf_publishers);
                        if (options.usePdf) {
                            uri = ReportExporter.exportPdf(activity, name, allGroups, options.folder, options.limit, 5, s21File, folder, true);
                        } else {
                            uri = PublisherListFragment.buildReportUri(activity, name, allGroups, options.folder, options.limit, 5, folder, true);
                        }
                        if (uri != null) {
                            ++fileCount;
                            ExportFragment.addFileToZip(contentResolver, uri, zip, reportsFolder, name, extension, usedFiles);
                        }
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    }
                    if (!ExportFragment.cancelled && options.useS88) {
                        // Always written as a PDF at the archive root, whatever usePdf says.
                        uri = ReportExporter.exportS88Report(activity, new DrawerAdapter.ChartDataSet(0, "", ""), ServiceLauncher.defaultPeriod(), folder, true, new ReportExporter.WeekRange());
                        if (uri != null) {
                            ++fileCount;
                            ExportFragment.addFileToZip(contentResolver, uri, zip, "", "S88", ".pdf", usedFiles);
                        }
                        ExportFragment.notifyProgress(this.fragment, ++counter, count);
                    }
                    // The archive must be finished before it is shared. Because ZipOutputStream
                    // wraps the buffered output, closing it also flushes and closes the file
                    // stream.
                    zip.close();
                    usedFiles.clear();
                    //Display counter
                    ErrorReporter.showMessage(activity, activity.getResources().getQuantityString(R.plurals.plurals_file_Result, fileCount, fileCount));
                    // Share ZIP file
                    ServiceLauncher.registerSecretaryTab(activity);
                    // Shares the archive through the outputUri captured when the stream was
                    // opened.
                    FileHelper.doExportAction(FileHelper.ExportAction.Share, outputUri,
                            activity,
                            activity.getString(R.string.title_export_service_group), activity.getString(R.string.alert_share),
                            -14,
                            R.drawable.ic_briefcase_clock_outline_white_24dp,
                            null, "zip", "secretary");
                }
            }
        } catch (final Exception ex) {
            // Any failure is reported here, and the share step after it is skipped.
            ErrorReporter.showError(ex, activity);
        } finally {
            // Closes the zip first, then the raw stream, so buffered data is written before the
            // file stream closes. It then closes the cursor and the database, and the listener
            // always hears onFinished last.
            if (zip != null) try { zip.close(); } catch (final Exception ignored) { }
            if (output != null) try { output.close(); } catch (final Exception ignored) { }
            if (cursor != null) cursor.close();
            db.closeAll();
            ExportFragment.notifyFinished(this.fragment);
        }
    }
}
