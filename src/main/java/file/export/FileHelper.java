package file.export;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.service.common.R;

import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.notification.NotificationHelper;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook;

/**
 * Where exported files go and how they leave the app. Targets are folders or files given either as
 * a path or as a content URI (a persisted document tree for folders), as the export settings
 * store them. Every export ends in one deliver step chosen by an ExportAction.
 */
public class FileHelper {

    private static final String TAG = "FileHelper";

    public static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** Request codes that ask for storage access are this base plus the action's ordinal. */
    private static final int REQUEST_CODE_BASE = 8460;

    /** Column widths in CursorColumns are in inches; sheet widths are in characters. */
    private static final float CHARS_PER_INCH = 12f;

    /**
     * Export keeps the file in its folder and shows a notification that opens it, Share offers it
     * to any app, and Send offers it to mail apps as an attachment.
     */
    public enum ExportAction {
        Export, Share, Send
    }

    /**
     * A file or folder given as a content URI or as a path. Only one of uri and path is set; both
     * null means nothing was picked.
     */
    public static class DocumentFile {
        public Uri uri;
        public String path;
        public String fileName;
        /** The file written by the last openOutputStream, as a URI other apps can read. */
        public Uri outputUri;
        /** The last written file once scanTempFile has run, ready to attach to a mail. */
        public Uri attachment;
        private File outputFile;

        public DocumentFile(Uri uri) {
            this.uri = uri;
        }

        public DocumentFile(String path) {
            setPath(path);
        }

        /** Reads the state written under "PickUri" or "PickFile". */
        public DocumentFile(Bundle state) {
            String pickUri = state.getString("PickUri");
            if (pickUri != null) {
                uri = Uri.parse(pickUri);
            } else {
                setPath(state.getString("PickFile"));
            }
        }

        /** The location stored in the preferences: a URI under uriKey, else a path under fileKey. */
        public DocumentFile(Context context, String uriKey, String fileKey) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String uriString = prefs.getString(uriKey, null);
            if (uriString != null && uriString.length() > 0) {
                uri = Uri.parse(uriString);
            } else {
                setPath(prefs.getString(fileKey, null));
            }
        }

        private void setPath(String path) {
            this.path = path;
            this.fileName = (path == null) ? null : new File(path).getName();
        }

        public boolean isEmpty() {
            return uri == null && (path == null || path.length() == 0);
        }

        public File getFile() {
            return (path == null) ? null : new File(path);
        }

        /** The path, or the last segment of the URI. */
        public String getFileName() {
            return (uri != null) ? uri.getLastPathSegment() : path;
        }

        public String getDisplayName(Context context) {
            return (uri != null) ? queryDisplayName(context, uri) : getFile().getName();
        }

        public String getDisplayPath(Context context) {
            return (uri != null) ? queryDisplayName(context, uri) : path;
        }

        public boolean exists(Context context) {
            if (uri == null) {
                return !isEmpty() && getFile().exists();
            }
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                return cursor != null && cursor.moveToFirst();
            } catch (Exception e) {
                return false;
            } finally {
                closeCursor(cursor);
            }
        }

        public long getSize(Context context) {
            return (uri != null) ? querySize(context, uri) : getFile().length();
        }

        /**
         * True when the file can be read. Otherwise, with showMessage, the user is told the form
         * file was not found.
         */
        public boolean checkAccessible(Context context, boolean showMessage) {
            boolean accessible;
            if (uri != null) {
                try {
                    closeQuietly(context.getContentResolver().openFileDescriptor(uri, "r"));
                    accessible = true;
                } catch (Exception e) {
                    accessible = false;
                }
            } else {
                accessible = !isEmpty() && getFile().canRead();
            }
            if (!accessible && showMessage) {
                showToast(context, context.getString(R.string.pdf_form_file_not_found));
            }
            return accessible;
        }

        /**
         * A folder outside the app's own storage needs the storage write permission. When it is
         * missing it is requested with requestCode, and false tells the caller to write nothing
         * until the permission result comes back.
         */
        public boolean ensurePermission(Activity activity, int requestCode) {
            if (uri != null || isEmpty() || isAppStorage(activity, getFile())) {
                return true;
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        /**
         * Opens name inside this folder for writing, replacing a file of the same name, and sets
         * outputUri to the new file.
         */
        public OutputStream openOutputStream(Context context, String name) throws FileNotFoundException {
            outputFile = null;
            outputUri = null;
            if (uri != null) {
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
                outputUri = findChild(context, folder, name);
                if (outputUri == null) {
                    outputUri = DocumentsContract.createDocument(context.getContentResolver(), folder,
                            getMimeTypeFromName(name), name);
                    if (outputUri == null) {
                        throw new FileNotFoundException(name);
                    }
                }
                return context.getContentResolver().openOutputStream(outputUri, "wt");
            }
            File dir = getFile();
            ensureDirectory(dir);
            outputFile = new File(dir, name);
            OutputStream out = new FileOutputStream(outputFile);
            outputUri = getFileUri(context, outputFile);
            return out;
        }

        private Uri findChild(Context context, Uri folder, String name) {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(folder));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(children, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    if (name.equals(cursor.getString(1))) {
                        return DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                    }
                }
            } finally {
                closeCursor(cursor);
            }
            return null;
        }

        /** Lets the media index see the file just written and keeps it as the mail attachment. */
        public void scanTempFile(Context context) {
            if (outputFile != null) {
                MediaScannerConnection.scanFile(context, new String[]{outputFile.getPath()}, null, null);
            }
            attachment = outputUri;
        }

        /** Saves the workbook as name.xlsx in this folder. Returns its URI, or null on failure. */
        public Uri saveXlsx(Context context, Workbook workbook, String name) {
            OutputStream out = null;
            try {
                out = openOutputStream(context, sanitizeFileName(name) + ".xlsx");
                if (!workbook.write(out)) {
                    return null;
                }
                out.close();
                scanTempFile(context);
                return outputUri;
            } catch (IOException e) {
                Log.e(TAG, "saveXlsx", e);
                return null;
            } finally {
                closeQuietly(out);
            }
        }

        /** The file is named from name and subtitle. */
        public Uri saveExport(Context context, Workbook workbook, String name, String subtitle) {
            return saveXlsx(context, workbook, buildFileName(name, subtitle));
        }

        /** Reads this .xlsx file into workbook; false when it holds no sheet. */
        public boolean loadWorkbook(Context context, Workbook workbook) throws IOException, XmlPullParserException {
            ParcelFileDescriptor pfd = null;
            FileInputStream in = null;
            try {
                if (uri != null) {
                    pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                    in = new FileInputStream(pfd.getFileDescriptor());
                } else {
                    in = new FileInputStream(getFile());
                }
                return workbook.load(in);
            } finally {
                closeQuietly(in);
                closeQuietly(pfd);
            }
        }
    }

    public static boolean supportsScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean supportsDocumentTree() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The folder stored by the export settings: a still granted document tree under uriKey, else
     * the path under folderKey, else the download directory.
     */
    public static DocumentFile getExportTarget(Context context, String uriKey, String folderKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (supportsDocumentTree()) {
            Uri tree = findPersistedUri(context, prefs.getString(uriKey, null));
            if (tree != null) {
                return new DocumentFile(tree);
            }
        }
        String folder = prefs.getString(folderKey, null);
        if (folder == null || folder.length() == 0) {
            File download = getDownloadDirectory(context);
            folder = (download != null ? download : context.getFilesDir()).getPath();
        }
        return new DocumentFile(folder);
    }

    /** The spreadsheet export folder; the keys are the ones the export settings save. */
    public static DocumentFile getExportXlsTarget(Context context) {
        return getExportTarget(context, "prefExportXlsUri", "prefExportXlsFolder");
    }

    /** With scoped storage the app's own download folder, before it the shared one. */
    public static File getDownloadDirectory(Context context) {
        return supportsScopedStorage()
                ? context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    static boolean isAppStorage(Context context, File file) {
        String path = file.getAbsolutePath() + File.separator;
        File external = context.getExternalFilesDir(null);
        return path.startsWith(context.getFilesDir().getParentFile().getAbsolutePath() + File.separator)
                || (external != null && path.startsWith(external.getParentFile().getAbsolutePath() + File.separator));
    }

    /**
     * A document tree picker, or before document trees the app's file list in folder mode. The
     * current pick is the starting point. The result is stored by saveSettingsFolderWrite.
     */
    public static Intent createFolderPickIntent(Context context, String uriKey, String folderKey, String title) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent;
        if (supportsDocumentTree()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            putInitialUri(intent, prefs.getString(uriKey, null));
        } else {
            intent = createFileListIntent(context, -1, prefs.getString(folderKey, ""));
        }
        intent.putExtra(Intent.EXTRA_TITLE, title);
        return intent;
    }

    /** Picks a PDF form file; the result is stored by saveSettingsFile. */
    public static Intent createFilePickIntent(Context context, String uriKey, String fileKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent;
        if (supportsScopedStorage()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(getMimeTypeForFilter(8));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            putInitialUri(intent, prefs.getString(uriKey, null));
        } else {
            intent = createFileListIntent(context, 8, prefs.getString(fileKey, ""));
        }
        return intent;
    }

    /** Picks a file of the given filter types (the file list's filter bits); see fromIntent. */
    public static Intent createPickIntent(Context context, int... filters) {
        Intent intent;
        if (supportsScopedStorage()) {
            String[] mimeTypes = new String[filters.length];
            for (int i = 0; i < filters.length; i++) {
                mimeTypes[i] = getMimeTypeForFilter(filters[i]);
            }
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            int filter = 0;
            for (int f : filters) {
                filter |= f;
            }
            intent = createFileListIntent(context, filter, "");
        }
        return intent;
    }

    private static Intent createFileListIntent(Context context, int filter, String defaultFolder) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.service.common.FileListActivity");
        intent.putExtra("FilterTypeFile", filter);
        intent.putExtra("DefaultFolder", defaultFolder);
        return intent;
    }

    private static void putInitialUri(Intent intent, String uriString) {
        if (uriString != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uriString));
        }
    }

    /** The picked file: the document URI, or the path the file list returns as "FileName". */
    public static DocumentFile fromIntent(Intent data) {
        if (data.getData() != null) {
            return new DocumentFile(data.getData());
        }
        return new DocumentFile(data.getStringExtra("FileName"));
    }

    public static void takePersistable(Context context, Uri uri, int flags, boolean showError) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (SecurityException e) {
            failed(e, context, showError);
        }
    }

    /** The URI of uriString if the app still holds a persisted grant on it, else null. */
    public static Uri findPersistedUri(Context context, String uriString) {
        if (uriString == null || uriString.length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (uri.equals(permission.getUri())) {
                return uri;
            }
        }
        return null;
    }

    /** The MIME type of one filter bit of the file list: 2 images, 4 xls, 8 pdf, 16 kml, 32 data, 64 xlsx. */
    public static String getMimeTypeForFilter(int filter) {
        switch (filter) {
            case 2:
                return "image/*";
            case 4:
                return "application/vnd.ms-excel";
            case 8:
                return "application/pdf";
            case 16:
                return "application/vnd.google-earth.kml+xml";
            case 32:
                return "application/octet-stream";
            case 64:
                return MIME_XLSX;
            default:
                return "*/*";
        }
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return (mimeType != null) ? mimeType : getMimeTypeFromName(uri.getLastPathSegment());
    }

    private static String getMimeTypeFromName(String name) {
        String extension = getExtension(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null && extension.equals("xlsx")) {
            mimeType = MIME_XLSX;
        }
        return (mimeType != null) ? mimeType : "application/octet-stream";
    }

    /** The lower-case text after the last dot of the name, or "". */
    public static String getExtension(String name) {
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** Replaces the characters file systems reject, for example "S-21 1/2" gives "S-21 1_2". */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /** Joins the non-empty parts with "_", for example ("Report", "Ann") gives "Report_Ann". */
    public static String buildFileName(String first, String second) {
        if (first == null || first.length() == 0) {
            return second;
        }
        if (second == null || second.length() == 0) {
            return first;
        }
        return first + "_" + second;
    }

    public static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "queryDisplayName", e);
        } finally {
            closeCursor(cursor);
        }
        return uri.getLastPathSegment();
    }

    private static long querySize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "querySize", e);
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

    /** A content URI other apps can be granted to read the file through. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The MediaStore collection that takes documents on external storage. */
    public static Uri getExternalFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    public static ContentValues buildContentValues(Context context, String fileName, String title, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        return values;
    }

    public static boolean ensureDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** The copy and write helpers return false on failure and, with showError, tell the user why. */
    public static boolean copyFile(File source, File target, Context context, boolean showError) {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            return writeInputToFile(in, target, context, showError);
        } catch (IOException e) {
            return failed(e, context, showError);
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean copyToUri(File source, Uri target, Context context, boolean showError) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = context.getContentResolver().openOutputStream(target, "wt");
            copyStream(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            return failed(e, context, showError);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean copyUriToFile(Uri source, File target, Context context, boolean showError) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(source);
            return writeInputToFile(in, target, context, showError);
        } catch (IOException e) {
            return failed(e, context, showError);
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean writeInputToFile(InputStream in, File target, Context context, boolean showError) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copyStream(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            return failed(e, context, showError);
        } finally {
            closeQuietly(out);
        }
    }

    /** Writes the bytes collected in stream to target. */
    public static boolean writeToFile(ByteArrayOutputStream stream, File target, Context context, boolean showError) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            stream.writeTo(out);
            out.close();
            return true;
        } catch (IOException e) {
            return failed(e, context, showError);
        } finally {
            closeQuietly(out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static boolean failed(Exception e, Context context, boolean showError) {
        Log.e(TAG, e.toString(), e);
        if (showError) {
            showToast(context, e.getLocalizedMessage());
        }
        return false;
    }

    private static void showToast(final Context context, final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /** Deletes the file and drops it from the media index. */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = file.delete();
        if (deleted) {
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        }
        return deleted;
    }

    /** For example 1536 gives "1.5 kB" with si and "1.5 KiB" without. */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** 8460 for Export, 8461 for Share, 8462 for Send; the screens replay the action on this code. */
    public static int getRequestCode(ExportAction action) {
        return REQUEST_CODE_BASE + action.ordinal();
    }

    public static int permissionFor(ExportAction action) {
        return getRequestCode(action);
    }

    /**
     * The deliver step. Export leaves the file where it was saved and posts a notification that
     * opens it on the "Document" channel, created as showDocumentNotification creates it; Share
     * starts a chooser with a send intent carrying the file; Send does the same for mail apps,
     * addressed to emails. Nothing happens without a uri.
     */
    private static void deliver(final ExportAction action, final Uri uri, final Activity activity, String title,
                                String text, int notificationId, int icon, Bitmap largeIcon, String channel,
                                String mimeType, String[] emails) {
        if (uri == null) {
            return;
        }
        if (mimeType == null) {
            mimeType = getMimeType(activity, uri);
        }
        if (action == ExportAction.Export) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, mimeType);
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent open = PendingIntent.getActivity(activity, notificationId, view,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper.createChannel(activity, "Document", R.string.app_name);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "Document")
                    .setSmallIcon(icon)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(open)
                    .setAutoCancel(true);
            NotificationManagerCompat.from(activity).notify(notificationId, builder.build());
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (action == ExportAction.Send) {
            if (emails != null && emails.length > 0) {
                send.putExtra(Intent.EXTRA_EMAIL, emails);
            }
            send.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        final Intent chooser = Intent.createChooser(send, title);
        activity.runOnUiThread(() -> activity.startActivity(chooser));
    }

    /** The deliver step per action (Export, Share, Send); Send addresses the mail to emails. */
    public static void completeExport(ExportAction action, Uri uri, Activity activity, String title, String text,
                                      int notificationId, int icon, Bitmap largeIcon, String channel, String... emails) {
        deliver(action, uri, activity, title, text, notificationId, icon, largeIcon, channel, null, emails);
    }

    /** As completeExport, with the MIME type taken from extension, for example "zip" or "kml". */
    public static void doExportAction(ExportAction action, Uri uri, Activity activity, String title, String text,
                                      int notificationId, int icon, Bitmap largeIcon, String extension, String channel) {
        deliver(action, uri, activity, title, text, notificationId, icon, largeIcon, channel,
                getMimeTypeFromName("." + extension), null);
    }

    public static void sendText(Context context, String subject, String body) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
        context.startActivity(Intent.createChooser(send, subject));
    }

    /**
     * Writes the cursor into sheet: a header row of the column names two rows below
     * sheet.currentRow, one row per cursor row, then a totals row. For every column the callback
     * sees each header cell (onCell), may write a value itself (isSkipped returns true) and fills
     * the totals row (onRow); the totals row is dropped when it stays empty. Data rows always go
     * below the last row of the sheet, so rows the callback adds are kept.
     */
    public static void fillCursorSheet(Context context, Workbook.Sheet sheet, Cursor cursor, CursorColumns columns,
                                       CellCallback callback) {
        List<CursorColumns.ColumnEntry> entries = columns.entries;
        for (int i = 0; i < entries.size(); i++) {
            sheet.addColumn(i, entries.get(i).weight * CHARS_PER_INCH);
        }
        boolean hasRows = cursor.moveToFirst();
        Workbook.Sheet.Row header = sheet.createRow(sheet.currentRow + 2);
        for (int i = 0; i < entries.size(); i++) {
            Workbook.Sheet.Cell cell = header.addString(i, entries.get(i).name);
            cell.style = sheet.getHeaderStyle();
            if (hasRows) {
                callback.onCell(sheet, cursor, entries.get(i).index, cell, header);
            }
        }
        if (!hasRows) {
            return;
        }
        do {
            Workbook.Sheet.Row row = sheet.createRow(lastRowIndex(sheet) + 1);
            for (int i = 0; i < entries.size(); i++) {
                int index = entries.get(i).index;
                if (!callback.isSkipped(sheet, cursor, index, i, row) && index >= 0) {
                    addValue(row, i, cursor, index);
                }
            }
        } while (cursor.moveToNext());
        cursor.moveToLast();
        Workbook.Sheet.Row totals = sheet.createRow(lastRowIndex(sheet) + 1);
        for (int i = 0; i < entries.size(); i++) {
            callback.onRow(sheet, cursor, entries.get(i).index, i, totals);
        }
        if (totals.cells.isEmpty()) {
            sheet.rows.remove(totals);
        }
    }

    private static int lastRowIndex(Workbook.Sheet sheet) {
        return sheet.rows.get(sheet.rows.size() - 1).index;
    }

    private static void addValue(Workbook.Sheet.Row row, int column, Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                row.addNumber(column, cursor.getLong(index));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                row.addNumber(column, cursor.getDouble(index));
                break;
            case Cursor.FIELD_TYPE_STRING:
                row.addString(column, cursor.getString(index));
                break;
            default:
                // null and blob values stay empty
                break;
        }
    }

    /**
     * Adds a sheet named sheetName to workbook (a new one when null) with title and the columns'
     * label on row 3, fills it from the cursor and saves the workbook as fileName.xlsx in folder.
     * Returns the saved file, or null.
     */
    public static Uri exportCursor(Context context, Workbook workbook, String title, String sheetName, Cursor cursor,
                                   CursorColumns columns, CellCallback callback, String fileName, DocumentFile folder) {
        Workbook book = (workbook != null) ? workbook : new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet(toSheetName(sheetName));
        sheet.addTitleRowWithNote(title, columns.label, columns.entries.size() - 1);
        fillCursorSheet(context, sheet, cursor, columns, callback);
        return folder.saveXlsx(context, book, fileName);
    }

    /** Sheet names may not hold []:*?/\ and have at most 31 characters. */
    private static String toSheetName(String name) {
        if (name == null) {
            return null;
        }
        name = name.replaceAll("[\\[\\]:*?/\\\\]", "_");
        return (name.length() > 31) ? name.substring(0, 31) : name;
    }

    /**
     * Exports the cursor to the spreadsheet export folder as fileName and delivers it per action.
     * Without write access the permission is requested with requestCode and nothing is written.
     */
    public static void exportCursor(ExportAction action, Cursor cursor, CursorColumns columns, Workbook workbook,
                                    CellCallback callback, Activity activity, int requestCode, String title,
                                    String fileName, int notificationId, int icon, Bitmap largeIcon, String channel) {
        export(action, cursor, columns, workbook, callback, activity, requestCode, title, fileName, fileName,
                notificationId, icon, largeIcon, channel);
    }

    /** As exportCursor, named from title and text, asking for access with the action's request code. */
    public static void exportCursorToFile(ExportAction action, Cursor cursor, CursorColumns columns, Workbook workbook,
                                          CellCallback callback, Activity activity, String title, String text,
                                          int notificationId, int icon, Bitmap largeIcon, String channel) {
        export(action, cursor, columns, workbook, callback, activity, getRequestCode(action), title, text,
                buildFileName(title, text), notificationId, icon, largeIcon, channel);
    }

    private static void export(ExportAction action, Cursor cursor, CursorColumns columns, Workbook workbook,
                               CellCallback callback, Activity activity, int requestCode, String title, String text,
                               String fileName, int notificationId, int icon, Bitmap largeIcon, String channel) {
        DocumentFile folder = getExportXlsTarget(activity);
        if (folder.ensurePermission(activity, requestCode)) {
            Uri uri = exportCursor(activity, workbook, title, text, cursor, columns, callback, fileName, folder);
            deliver(action, uri, activity, title, text, notificationId, icon, largeIcon, channel, MIME_XLSX, null);
        }
    }
}
