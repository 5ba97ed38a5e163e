/*
 * Each test starts a fresh DriveStandIn, points the app at it through two system properties and
 * builds a live activity, then drives DriveBackupManager or the settings fragment and checks the
 * outcome by reading the files the server holds. Work the manager hands to its executor and back
 * to the main thread is pumped by settle, and publisher reads or writes the local database
 * directly, so a test can seed data before a backup and check it after a restore. tearDown stops
 * the server and clears both properties so the next test starts from nothing.
 */
package app.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.android.gms.tasks.Tasks;
import com.service.common.drive.UploadWorker;
import com.service.common.preferences.OnlineBDPreferenceFragment;
import com.service.secretary.PublisherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.DriveStandIn;
import standin.PlayServicesStandIn;

/**
 * Google Drive backups of the database against the Drive stand-in on this machine, signed in
 * through the Play services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * The account each manager is built for; the settings test expects it saved as the default
     * account.
     */
    static final String EMAIL = "tester@gmail.com";
    DriveStandIn drive;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStandIn(0);
        // Set before the activity and any manager exist; tearDown clears both.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        System.setProperty("playservices.standin", "on");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server before the properties are cleared, so no request can follow them.
        drive.stop();
        System.clearProperty("drive.rootUrl");
        System.clearProperty("playservices.standin");
    }

    /** Runs the manager's executor and the main looper until the chain of tasks has ended. */
    static void settle(DriveBackupManager manager) throws Exception {
        // Each round waits on a no-op task, which returns only once the executor has picked it up,
        // then idles the main looper to run what was posted back; a chain that hops between the
        // two threads more than eight times would not finish here. The executor must be an
        // ExecutorService or the cast throws.
        for (int i = 0; i < 8; i++) {
            ((ExecutorService) manager.executor).submit(() -> null).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static long publisher(String name, boolean add) {
        // Opens the database, does one insert or lookup and closes it again, so the manager works
        // on a closed database between calls.
        PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), true);
        db.open();
        // The lookup gives -1 for a publisher that is not there, which the restore test relies on.
        long id = add ? db.insertPublisher(name) : db.findPublisherId(name);
        db.closeAll();
        return id;
    }

    List<DriveStandIn.StoredFile> backups() {
        List<DriveStandIn.StoredFile> result = new ArrayList<>();
        for (DriveStandIn.StoredFile file : drive.files.values()) {
            // Only files whose first parent is appDataFolder count as backups; a file under root
            // is left out.
            if (file.meta.getAsJsonArray("parents").get(0).getAsString().equals("appDataFolder")) result.add(file);
        }
        return result;
    }

    @Test
    public void choosingTheDefaultAccountTurnsOnAutomaticBackup() throws Exception {
        OnlineBDPreferenceFragment settings = new OnlineBDPreferenceFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        CheckBoxPreference account = (CheckBoxPreference) settings.findPreference("prefDBOnlineAccountDefault");
        CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference("prefDBOnlineBackupAuto");
        // ticking the box starts Google sign-in; the stand-in answers it for EMAIL
        assertFalse(account.getOnPreferenceChangeListener().onPreferenceChange(account, true));
        // The sign-in request must have been started for a result by the activity.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));
        // The sign-in result is handed to the fragment by hand, as the activity would pass it on.
        settings.onActivityResult(1005, Activity.RESULT_OK, PlayServicesStandIn.signInResult(activity, EMAIL, DriveBackupManager.SCOPE_APP_FOLDER));
        // The automatic-backup box is ticked asynchronously, so the loop polls for up to 300
        // rounds of 10 ms and stops as soon as it is ticked.
        for (int i = 0; i < 300 && !auto.isChecked(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The key is spelled "prefAccounDefault" as the settings code writes it.
        assertEquals(EMAIL, PreferenceManager.getDefaultSharedPreferences(activity).getString("prefAccounDefault", null));
        assertTrue(account.isChecked() && auto.isChecked());
    }

    @Test
    public void backupThenRestoreGivesTheDataBack() throws Exception {
        publisher("Ann Lee", true);
        DriveBackupManager manager = new DriveBackupManager(activity, EMAIL);
        manager.backup(true);
        settle(manager);
        // The first backup leaves exactly one file in the app folder.
        assertEquals(1, backups().size());

        // This publisher exists only after the backup, so a real restore must remove it.
        publisher("Bob Ray", true);
        manager = new DriveBackupManager(activity, EMAIL);
        manager.start();
        settle(manager);
        // the downloaded backup is written over the database once OK is pressed
        manager.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(manager);
        assertTrue(publisher("Ann Lee", false) > 0);
        assertEquals(-1L, publisher("Bob Ray", false));
    }

    @Test
    public void trimmingKeepsTheEightNewest() throws Exception {
        // Nine files start from a day ago, one minute apart, so old0 is the oldest and old8 the
        // newest; with the new backup there are ten, and keeping eight drops old0 and old1.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        for (int i = 0; i < 9; i++) {
            drive.put("old" + i, "application/octet-stream", "appDataFolder", yesterday + i * 60000L, new byte[]{(byte) i});
        }
        publisher("Ann Lee", true);
        DriveBackupManager manager = new DriveBackupManager(activity, EMAIL);
        manager.backup(true);
        settle(manager);
        List<String> names = new ArrayList<>();
        for (DriveStandIn.StoredFile file : backups()) names.add(file.meta.get("name").getAsString());
        assertEquals(8, names.size());
        assertFalse(names.contains("old0") || names.contains("old1"));
        assertTrue(names.contains("old8"));
    }

    @Test
    public void deleteAllLeavesNone() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three app-folder files at times 0, 1000 and 2000 ms, all meant to be deleted.
            drive.put("backup" + i, "application/octet-stream", "appDataFolder", 1000L * i, new byte[]{1});
        }
        // A file outside the app folder, which deletion must leave alone.
        drive.put("own.xls", "application/vnd.ms-excel", "root", 1000L, new byte[]{2});
        // as the clear-backups setting runs it
        DriveBackupManager manager = new DriveBackupManager(activity, EMAIL);
        // The Drive service must be set up before the delete task runs on the executor.
        manager.initDriveService(manager.getAccount(), DriveBackupManager.SCOPE_APP_FOLDER);
        Tasks.call(manager.executor, new DeleteFilesTask(manager)).addOnSuccessListener(new DeleteResultCallback(manager));
        settle(manager);
        assertEquals(0, backups().size());
        // Only the root file is left on the server.
        assertEquals(1, drive.files.size());
    }

    @Test
    public void offlineBackupIsKeptAndTheWorkerUploadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // With the permission granted and no active network, the manager sees the device as
        // offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        publisher("Ann Lee", true);

        DriveBackupManager manager = new DriveBackupManager(activity, EMAIL);
        manager.backup(true);
        File kept = manager.getBackupFile();
        // The kept file's bytes are read now, because the worker deletes the file after uploading.
        byte[] keptBytes = Files.readAllBytes(kept.toPath());
        assertEquals(0, backups().size());
        // WorkManager as the app started it for the backup
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        Configuration configuration = work.getConfiguration();
        // One enqueued work item tagged "Backup" is expected, still waiting for a network.
        List<WorkInfo> queued = work.getWorkInfosByTag("Backup").get();
        assertEquals(1, queued.size());
        assertEquals(WorkInfo.State.ENQUEUED, queued.get(0).getState());
        String id = queued.get(0).getId().toString();
        // Read on a separate thread, since Room refuses queries on the main thread, which the test
        // runs on.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> work.getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());

        // the worker as WorkManager makes it, run once the network is back
        Worker worker = (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(context, spec.workerClassName,
                new WorkerParameters(queued.get(0).getId(), Data.EMPTY, queued.get(0).getTags(), new WorkerParameters.RuntimeExtras(),
                        0, Runnable::run, work.getWorkTaskExecutor(), configuration.getWorkerFactory(), null, null));
        assertTrue(worker instanceof UploadWorker);
        // doWork runs synchronously, so the upload has finished when it returns.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertFalse(kept.exists());
        assertEquals(1, backups().size());
        // The uploaded backup matches the kept file byte for byte.
        assertArrayEquals(keptBytes, backups().get(0).content);
    }
}
