/*
 * Exercises local backup against a real database file. backupNow writes the file named by the
 * folder preference. A picked content URI is restored through LocalBDPreference.RestoringFile and
 * its confirmation dialog. Automatic backup follows a database change only when its preference is
 * on, and the send entry mails a new backup. setUp forces SDK 28 so the folder-path storage is
 * used, and grants both storage permissions so no permission request interrupts the flow.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.service.secretary.PublisherDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import app.db.DbAdapter;

/** Local backup to a folder path (storage before Android 10): back up, restore, automatic backup, send. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(app.getFilesDir(), "backups");
	private final File backup = new File(dir, "bss.bk");
	/**
	 * Saved so tearDown can put the real level back. SDK_INT is a static field, so a changed value
	 * would otherwise carry into later tests in the same process.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	private Activity activity;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		setPrefs(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	private void setPrefs(boolean auto) {
		// commit rather than apply, so the values are written before the next statement runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocalBDPreference.KeyPrefDBLocalFolder, dir.getPath())
				.putBoolean(LocalBDPreference.KeyPrefDBLocalBackupAuto, auto).commit();
	}

	private void addPublisher(String name, boolean noPrefs) {
		// Only the automatic-backup test passes false for noPrefs; every other call passes true.
		PublisherDatabase db = new PublisherDatabase(app, noPrefs);
		db.open();
		db.insertPublisher(name);
		db.closeAll();
	}

	private int publishers() {
		// Opens a new connection for each count, so the count reads whatever file is on disk after
		// a restore has replaced it.
		PublisherDatabase db = new PublisherDatabase(app, true);
		db.open();
		int count = db.countWhere("publishers", "Count(*)", null, null, 0);
		db.closeAll();
		return count;
	}

	/** Opens the file as the user's pick and confirms the restore. */
	private void restorePicked(Uri uri) {
		// RestoringFile returns true when it accepts the pick. The restore itself waits for the
		// positive button. The main looper is idled so the work posted by that click finishes
		// before the caller counts rows.
		assertTrue(LocalBDPreference.RestoringFile(activity, new Intent().setData(uri)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backupChangeRestoreBringsTheDataBack() throws Exception {
		addPublisher("Ann Example", true);
		// The backup holds one publisher. Restoring it must drop the one added afterwards: two
		// rows before the restore, one after.
		assertTrue(DbAdapter.backupNow(activity, LocalBDPreference.PERMISSION_BACKUP_REQUEST, false, false));
		assertTrue(backup.length() > 0);
		addPublisher("Bob Example", true);
		assertEquals(2, publishers());

		Uri picked = Uri.parse("content://picker/backup");
		// Simulates a document picker by serving the backup file's bytes under a content URI.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(backup));
		restorePicked(picked);
		assertEquals(1, publishers());
	}

	@Test
	public void aFileThatIsNotThisAppsDatabaseIsRefused() {
		addPublisher("Ann Example", true);
		Uri picked = Uri.parse("content://picker/notes");
		// Plain text is not a database, so the restore must show the invalid-backup toast and
		// leave the one existing publisher in place.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("not a database".getBytes()));
		restorePicked(picked);
		assertEquals(app.getString(com.service.secretary.R.string.com_backup_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(1, publishers());
	}

	@Test
	public void automaticBackupFollowsAChangeOnlyWhenOn() {
		addPublisher("Ann Example", false);
		// Three seconds of main-looper time lets any delayed automatic backup run. With the flag
		// off, no file may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(backup.exists());

		setPrefs(true);
		addPublisher("Bob Example", false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(backup.length() > 0);
	}

	@Test
	public void sendMailsAFreshBackup() {
		addPublisher("Ann Example", true);
		LocalBDPreferenceFragment fragment = new LocalBDPreferenceFragment();
		// commitNow attaches the fragment synchronously, so its preferences and their listeners
		// exist before findPreference runs.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		Preference send = fragment.findPreference("prefDBLocalSend");
		send.getOnPreferenceClickListener().onPreferenceClick(send);

		assertTrue(backup.length() > 0);
		// The started activity carries the send intent inside EXTRA_INTENT, the way a chooser
		// does. The mail must be a send with an attached stream.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
