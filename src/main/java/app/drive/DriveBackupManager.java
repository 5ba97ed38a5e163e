/*
 * Backs up and restores the app database through the Drive app data folder for one account. When
 * online, backup uploads the database on a single-thread executor. When offline, it copies the
 * database to a per-account file and queues an UploadWorker. start lists the backups, and
 * downloadFile with restoreFromStream brings one back. initDriveService must succeed before any
 * Drive call because it builds the shared drive client. Results arrive through task listeners that
 * read the manager's fields, such as manual, the progress dialog and the date formats.
 */
package app.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.FileListFragment;
import com.service.common.drive.UploadWorker;
import com.service.common.preferences.LocalBDPreference;

import app.auth.GoogleAuthInterceptor;
import app.auth.GoogleAuthNetworkException;
import app.core.BaseAppDelegate;
import app.db.DbAdapter;
import app.json.JsonCodecFactory;

import file.export.FileHelper;

import standin.PlayServicesStandIn;

import text.StringBuilders;

import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    /**
     * Prefix of the per-account local backup file name built by getBackupFile.
     */
    private final static String BD_BACKUP_PREFIX = "backup@";

    public static final String SCOPE_APP_FOLDER = "https://www.googleapis.com/auth/drive.appdata";

    /**
     * Length of one upload slot, 10,800,000 ms; uploadFile updates the newest backup modified
     * within the current slot instead of creating another.
     */
    private final static long THREE_HOURS_MS = 3 * 60 * 60 * 1000L;

    /**
     * One worker thread, so the listing, upload, trim and download tasks sent here through
     * Tasks.call run one after another, never at the same time.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();

    public Context context;
    public Activity activity = null;
    /**
     * Set by initDriveService; every Drive call in this class goes through it, so it stays null
     * until that method succeeds.
     */
    public Drive drive;
    /**
     * Passed to the application's migrateCredentials after a restore has written the database
     * file.
     */
    public DbAdapter.DataListener listener;
    /**
     * Created by showProgressDialog; downloadFile attaches a progress listener only when this is
     * non-null.
     */
    public ProgressDialog progressDialog;

    /**
     * Filled by start; formatDate reads both, so it must not run before start has set them.
     */
    public DateFormat dateFormat, timeFormat;
    /**
     * Kept in a field because backup's success and failure listeners read it later, when the task
     * completes.
     */
    public boolean manual;
    /**
     * Used both for the Drive account and for the local backup file name; the default from
     * preferences may be empty.
     */
    public String accountName;
    public List<String> mimeTypes;

    /**
     * Uses the default account from preferences and leaves activity null, so a Play Services
     * problem shows a message rather than a dialog.
     */
    public DriveBackupManager(Context baseContext) {
        this(baseContext, getDefaultAccount(baseContext));
    }

    public DriveBackupManager(Context baseContext, String accountName) {
        this.context = baseContext;
        this.accountName = accountName;
    }

    /**
     * The Activity constructors also set activity, which startResolution, restoreFromStream and
     * the Play Services dialog need.
     */
    public DriveBackupManager(Activity activity) {
        this((Context) activity, getDefaultAccount(activity));
        this.activity = activity;
    }

    public DriveBackupManager(Activity activity, String accountName) {
        this.activity = activity;
        this.context = activity;
        this.accountName = accountName;
    }

    /// ==============================================================================
    /// Google Drive Services
    /// ==============================================================================

    public static String getDefaultAccount(Context context) {
        // Empty unless the default-account flag is on; with the flag on, a missing stored name
        // still gives an empty string.
        String account = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("prefDBOnlineAccountDefault", false)) {
            account = preferences.getString("prefAccounDefault", "");
        }
        return account;
    }

    public final void showProgressDialog() {
        // Any earlier dialog is dismissed first, so only one progress dialog is tracked at a time.
        dismissProgress();

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(DialogUtils.getDownloadIcon(this.context));
        progressDialog.setTitle(2131624301);
        progressDialog.setMessage(this.context.getString(2131624043));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // The positive button is added without a listener and hidden after show, because getButton
        // only returns the buttons once the dialog is shown. Since the dialog is not cancelable,
        // only the cancel button or dismissProgress closes it.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(android.R.string.cancel), new DismissDialogListener(this));
        progressDialog.show();

        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    public final void dismissProgress() {
        // Does nothing when no dialog is showing, and skips the dismiss when ErrorReporter reports
        // the activity as finishing.
        if (null != progressDialog && progressDialog.isShowing()) {
            if (!ErrorReporter.isActivityFinishing(this.activity)) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Passes the activity when one is set, so a resolvable problem can show the Play Services
     * dialog.
     */
    public final boolean ensurePlayServices() {
        return checkPlayServices(this.context, activity);
    }

    /**
     * Returns true only when Play Services meets GOOGLE_PLAY_SERVICES_VERSION_CODE. Otherwise it
     * shows the resolution dialog (request code 1010) when there is an activity and the status is
     * resolvable, or else an error message. Both of these paths return false.
     */
    public static boolean checkPlayServices(Context context, Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Under the Play services stand-in the services count as available.
        int statusCode = PlayServicesStandIn.isOn() ? ConnectionResult.SUCCESS : googleAPI.isGooglePlayServicesAvailable(context);

        if (statusCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // Any exception while building or showing the dialog falls through to the error message
        // below.
        try {
            // Show default dialog
            if (activity != null && googleAPI.isUserResolvableError(statusCode)) {
                googleAPI.getErrorDialog(activity, statusCode, 1010).show();
                return false;
            }
        } catch (Exception e) {
            // Silent here.
        }

        // No dialog can be shown, show the message.
        ErrorReporter.showErrorMessage(context, "Latest version of Google Play Service not found!");
        return false;
    }

    /**
     * Builds a fresh account of type com.google from accountName on every call.
     */
    public final Account getAccount() {
        return new Account(this.accountName, "com.google");
    }

    /**
     * Builds the Drive client with a credential for the account and scope and stores it in drive.
     * On any exception it reports the error and returns false, and drive keeps its previous value.
     */
    public final boolean initDriveService(Account account, String scope) {
        try {
            // Build a new authorized API client service.
            Drive.Builder builder = new Drive.Builder(
                    new NetHttpTransport()
                    , new JsonCodecFactory()
                    , createCredential(account, scope));
            // The drive.rootUrl setting points the client at the Drive stand-in on this machine.
            String rootUrl = System.getProperty("drive.rootUrl");
            if (rootUrl != null) {
                builder.setRootUrl(rootUrl);
            }

            // The application name is the app's label, read from its resources.
            this.drive = builder.setApplicationName(context.getString(context.getApplicationInfo().labelRes)).build();
            return true;

        } catch (Exception e) {
            ErrorReporter.handleException(e, context);
        }
        return false;
    }

    public static Intent signInIntent(Context context, String scope) {
        // Default sign-in plus the requested scope and the e-mail address.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, options);

        // sign out of the current account first. The intent is built without waiting for it.
        client.signOut();
        return client.getSignInIntent();
    }

    /**
     * Reads the signed-in account from the returned intent. A null intent, or one with neither
     * extra, becomes a failed task just like a failed sign-in. Failures are logged and reported.
     */
    public static String getAccountEmail(final Context context, Intent intent) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("ContentValues", "Unable to sign in.", e);
                ErrorReporter.handleException(e, context);
            }
        });
        GoogleSignInAccount account = task.isSuccessful() ? task.getResult() : null;
        if (account == null) {
            return null;
        }
        return account.getEmail();
    }

    /**
     * The last account signed in on this device, or null when there is none.
     */
    public GoogleSignInAccount getSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(this.context);
    }

    /**
     * True when account has been granted scope and the Drive service for it is ready. A null
     * account has no permission.
     */
    public boolean hasPermission(GoogleSignInAccount account, String scope) {
        // Short-circuits, so initDriveService, which replaces drive, runs only when the scope is
        // already granted.
        return account != null && GoogleSignIn.hasPermissions(account, new Scope(scope))
                && initDriveService(account.getAccount(), scope);
    }

    /**
     * Makes the credential string from the prefix followed by the space-joined scopes; with the
     * single scope here, that is the prefix plus the scope. A null account leaves the credential's
     * account name null.
     */
    public final GoogleAuthInterceptor createCredential(Account account, String scope) {
        Set<String> scopes = Collections.singleton(scope);
        // Always passes here because scopes is a one-element set.
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        StringBuilder builder = new StringBuilder().append("oauth2: ");

        // join the scopes with a space
        String joined = Joiner.on(' ').join(scopes);

        GoogleAuthInterceptor credential;
        credential = new GoogleAuthInterceptor(context, builder.append(joined).toString());
        credential.accountName = account == null ? null : account.name;
        return credential;
    }

    public final void startResolution(final GoogleAuthNetworkException exception, final int requestCode) {
        UserRecoverableAuthException resolution = exception.getTypedCause();
        // Launches a copy of the recovery intent. The activity must be set, and requestCode comes
        // back with the activity result.
        Intent intent = resolution.getIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    /// ==============================================================================
    /// Backups
    /// ==============================================================================

    /**
     * Pull latest backups from GoogleDrive
     */
    public void start() {
        // The steps run in order: Play Services and network checks, the progress dialog, then the
        // Drive client. The listing runs only if every step succeeds, and anything thrown along
        // the way is reported.
        try {
            if (ensurePlayServices()
                    && DialogUtils.isNetworkAvailable(this.context, true)) {

                showProgressDialog();
                Account account = getAccount();

                if (initDriveService(account, SCOPE_APP_FOLDER)) {
                    // Set before the listing task is queued, so they are ready when its results
                    // are formatted.
                    this.dateFormat = DateUtils.getDateFormat(this.context);
                    this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);

                    // Runs the listing on the executor; FileListHandler receives the result and
                    // FailureHandler any exception.
                    Task task = Tasks.call(executor, new ListBackupsTask(this));
                    task.addOnSuccessListener(new FileListHandler(this));
                    task.addOnFailureListener(new FailureHandler(this));
                }
            }
        } catch (Exception ex) {
            ErrorReporter.handleException(ex, this.context);
        }
    }

    /**
     * Backup to GoogleDrive
     */
    public void backup(boolean manual) {
        // Without Play Services nothing runs, and manual keeps its earlier value.
        if (!ensurePlayServices()) {
            return;
        }
        this.manual = manual;
        Account account;
        // Online: upload now. Offline: call DbAdapter.copyDatabaseTo with the per-account file,
        // then schedule an UploadWorker run.
        if (DialogUtils.isNetworkAvailable(this.context, false)) {
            account = getAccount();
            if (initDriveService(account, SCOPE_APP_FOLDER)) {
                // Online path: BackupCallable uploads the database file on the executor.
                Task<File> task = Tasks.call(executor, new BackupCallable(this));
                task.addOnSuccessListener(new OnSuccessListener<File>() {
                    @Override
                    public void onSuccess(File file) {
                        Log.i("ContentValues", "Backup drive Success!");
                        // After a successful upload, any per-account copy left by an earlier
                        // offline backup is deleted.
                        FileHelper.deleteFile(context, getBackupFile());

                        // Only a non-manual backup shows a message naming the account. The trim
                        // task is then queued on the same executor after this upload.
                        if (!DriveBackupManager.this.manual) {
                            ErrorReporter.showMessage(context, StringUtils.concatLines(
                                    context.getString(2131624036)
                                    , "My App Drive (".concat(accountName).concat(")"))
                            );
                        }
                        Tasks.call(executor, new TrimFilesTask(DriveBackupManager.this));
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Auth failures branch on manual. A non-manual backup launches the
                        // recovery intent with request code 1006. A manual one shows the error and
                        // turns off the automatic backup preference, which commit writes
                        // synchronously.
                        if (e instanceof GoogleAuthNetworkException) {
                            if (!DriveBackupManager.this.manual) {
                                startResolution((GoogleAuthNetworkException) e, 1006);
                            } else {
                                ErrorReporter.showMessage(context, StringUtils.concatLines(
                                        context.getString(2131624096)
                                        , e.getMessage())
                                );
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putBoolean("prefDBOnlineBackupAuto", false);
                                edit.commit();
                            }

                        } else {
                            e.printStackTrace();
                            String errorMessageString = e.getMessage();
                            if (errorMessageString != null) {
                                Log.e("Error", errorMessageString);
                            }

                            String errorMessage = null;
                            // The error text is chosen in order: a storageQuotaExceeded reason in
                            // the first error gives a combined resource message, then the JSON
                            // details message, then the exception's own message.
                            if (e instanceof GoogleJsonResponseException) {
                                GoogleJsonResponseException jsonError = (GoogleJsonResponseException) e;
                                List<GoogleJsonError.ErrorInfo> errors = jsonError.getDetails().getErrors();
                                if (errors.size() > 0) {
                                    Object value = errors.get(0).get("reason");
                                    if (value instanceof String && StringUtils.areEqual((String) value
                                            , "storageQuotaExceeded")) {
                                        errorMessage = StringUtils.combineStrings(
                                                context
                                                , 2131624030
                                                , 2131624031
                                        );
                                    }
                                }
                                if (StringUtils.isEmpty(errorMessage)) {
                                    Object value = jsonError.getDetails().get("message");
                                    if (value instanceof String) {
                                        errorMessage = (String) value;
                                    }
                                }
                            }
                            if (StringUtils.isEmpty(errorMessage)) {
                                errorMessage = e.getMessage();
                            }
                            ErrorReporter.showErrorMessage(context, StringUtils.concatLines(
                                    context.getString(2131624029).concat(context.getString(2131624026))
                                    , errorMessage)
                            );
                        }
                    }
                });
            }

        } else {
            // Cancelling by tag before enqueueing leaves at most one UploadWorker request from
            // this method waiting; it runs once a network connection is available.
            LocalBDPreference.BackupResult target = new LocalBDPreference.BackupResult();
            target.backupFile = getBackupFile();

            DbAdapter.copyDatabaseTo(this.context, true, false, target);

            // queue backup for later, cancelling any pending backup work first
            WorkManager workManager = WorkManager.getInstance(this.context);

            workManager.cancelAllWorkByTag("Backup");

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadWorker.class);
            requestBuilder.setConstraints(constraints);
            requestBuilder.addTag("Backup");

            workManager.enqueue(requestBuilder.build());
        }
    }

    /**
     * Writes the downloaded bytes over the database file through the manager's activity, which
     * must be set. Write errors are shown with showException and still let the stream be closed;
     * anything thrown outside that inner block goes to handleException.
     */
    public static void restoreFromStream(DriveBackupManager manager, ByteArrayOutputStream stream) {
        try {
            Activity activity = manager.activity;
            DbAdapter.DataListener listener = manager.listener;
            try {
                // The application context must be a BaseAppDelegate; otherwise the cast throws and
                // the error is shown.
                BaseAppDelegate application = (BaseAppDelegate) activity.getApplicationContext();
                if (FileHelper.writeToFile(stream, DbAdapter.getDatabaseFile(activity), activity, true)) {
                    ErrorReporter.showToast(activity, 2131624033);
                    // The reload happens only after a successful write, with the manager's
                    // listener.
                    application.migrateCredentials(activity, listener);
                }
            } catch (Exception e) {
                ErrorReporter.showException(e, activity);
            }
            FileHelper.closeQuietly(stream);
        } catch (Exception e) {
            ErrorReporter.handleException(e, manager.context);
        }
    }

    /**
     * Lists one page of files in the app data folder, oldest modified first, with only their ids
     * filled in.
     */
    public static FileList listBackups(DriveBackupManager manager) throws IOException {
        return manager.drive.files().list().setSpaces("appDataFolder").setFields("files(id)").setOrderBy("modifiedTime")
                .execute();
    }

    /**
     * Starts a download of the file on the executor; DownloadResultHandler gets the result and
     * ErrorDialogHandler any failure. A progress listener is attached only when a progress dialog
     * exists, and an exception closes the dialog and is reported.
     */
    public static void downloadFile(DriveBackupManager manager, File file) {
        DriveFileHolder progressListener = manager.progressDialog != null ? new DriveFileHolder(manager, file) : null;
        try {
            Context context = manager.context;
            if (DialogUtils.isNetworkAvailable(context, true)) {
                Drive.Files.Get request = manager.drive.files().get(file.getId());
                MediaHttpDownloader downloader = request.getMediaHttpDownloader();

                // chunk size chosen from the file size
                long size = file.getSize();
                // The chunk size depends on the file size. For example, 200,000 bytes gives
                // 100,001 (two chunks), 800,000 gives 200,001 (four) and 1,500,000 gives 250,001
                // (six). Anything over 2,097,152 uses 419,430. Files up to 104,857.6 bytes get a
                // chunk larger than themselves, so they arrive in one request.
                double sizeValue = size;
                int chunkSize;
                if (sizeValue <= 104857.6) {
                    chunkSize = 33554432;
                } else if (sizeValue <= 262144.0) {
                    chunkSize = (int) (size / 2L) + 1;
                } else if (sizeValue <= 524288.0) {
                    chunkSize = (int) (size / 3L) + 1;
                } else if (size <= 1048576L) {
                    chunkSize = (int) (size / 4L) + 1;
                } else if (size > 2097152L) {
                    chunkSize = 419430;
                } else {
                    chunkSize = (int) (size / 6L) + 1;
                }
                downloader.setChunkSize(chunkSize);
                downloader.setProgressListener(progressListener);

                Task task = Tasks.call(manager.executor, new DownloadTask(manager, request));
                task.addOnSuccessListener(new DownloadResultHandler(manager));
                task.addOnFailureListener(new ErrorDialogHandler(manager));
            }
        } catch (Exception e) {
            manager.dismissProgress();
            ErrorReporter.handleException(e, manager.context);
        }
    }

    /**
     * Joins the date and the time with a bullet when bullet is true, and with a comma otherwise;
     * dateFormat and timeFormat must already be set.
     */
    public static String formatDate(DriveBackupManager manager, DateTime time, boolean bullet) {
        Date date = new Date(time.getValue());
        return manager.dateFormat.format(date).concat(bullet ? "  \u2022  " : ",  ").concat(manager.timeFormat.format(date));
    }

    /**
     * Upload a File to Google Drive.
     */
    public File uploadFile(java.io.File file) throws IOException {
        // Look for a backup already made in the current three-hour slot.
        DateTime slotStart = new DateTime(System.currentTimeMillis() / THREE_HOURS_MS * THREE_HOURS_MS);
        // The slot start is the current time rounded down to a multiple of three hours since the
        // epoch, in UTC: at 10:45 UTC it is 09:00 UTC. The query returns at most the single newest
        // app data file modified since then.
        Drive.Files.List query = drive.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id, description,size,modifiedTime)")
                .setPageSize(1)
                .setQ(StringBuilders.create("modifiedTime >= '").append(slotStart.toStringRfc3339()).append("'").toString())
                .setOrderBy("modifiedTime desc");
        FileList filesList = query.execute();

        /*
         * Prepare the backup file as content.
         */
        String fileType = "application/".concat(((BaseAppDelegate) context.getApplicationContext()).getDatabaseName());
        FileContent mediaContent = new FileContent(fileType, file);
        DriveRequest<File> request;

        // With no backup in this slot, a new file is created in the app data folder, named after
        // the local file and described by the device brand and model.
        if (filesList.getFiles().size() == 0) {
            File metadata = new File();
            metadata.setParents(Collections.singletonList("appDataFolder"));
            metadata.setName(file.getName());
            metadata.setDescription(Build.BRAND.concat(" - ").concat(Build.MODEL));

            /*
             * Create a file with metadata and content using the Drive API.
             */
            request = this.drive.files().create(metadata, mediaContent);

        } else {
            /*
             * Update existing file with metadata and content using the Drive API.
             */
            File backupFile = filesList.getFiles().get(0);
            // The newest file in the slot gets the new content and a fresh modified time, so
            // repeated uploads within one slot keep replacing that file.
            File body = new File();
            body.setModifiedTime(new DateTime(System.currentTimeMillis()));

            request = this.drive.files().update(backupFile.getId(), body, mediaContent);
        }
        /*
         * Send the request to the API.
         */
        return request.execute();
    }

    public java.io.File getBackupFile() {
        // Keeps the account name up to its first @: for a name whose local part is abc, the file
        // is backup@abc in the app's files directory. A name without @ is used whole.
        String accountUser = accountName.split("@")[0];
        StringBuilder buffer = new StringBuilder();
        buffer.append(BD_BACKUP_PREFIX).append(accountUser);

        return new java.io.File(this.context.getFilesDir(), buffer.toString());
    }

    public class BackupListing {
        public String title;
        public List<FileListFragment.FileListItem> items;
    }

    /**
     * Counts from one delete run; DeleteResultCallback compares deletedCount and failedCount with
     * requestedCount to choose its message.
     */
    public class DeleteResult {
        public int requestedCount, deletedCount, failedCount;
    }

    /**
     * Auth errors launch the recovery intent with requestCode, which needs activity to be set; all
     * other errors go to ErrorReporter.handleException.
     */
    public void handleError(final Exception e, int requestCode) {
        if (e instanceof GoogleAuthNetworkException) {
            startResolution((GoogleAuthNetworkException) e, requestCode);
        } else {
            ErrorReporter.handleException(e, this.context);
        }
    }
}
