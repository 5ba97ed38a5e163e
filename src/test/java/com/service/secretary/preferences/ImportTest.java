/*
 * Drives the import paths end to end under Robolectric. Most tests build a spreadsheet, or export
 * one from seeded rows, and hand the file to importFile. importFile runs the same ready-to-import
 * check and confirmation the screen uses, then pumps the main looper until the summary toast
 * shows. Results are read back through count, which opens PublisherDatabase, runs one scalar query
 * and closes it again, so each assertion sees what the background import committed. The other
 * tests start the file picker with a type filter, ask the package manager which receiver takes
 * each broadcast action, and click the companion-import preference against a receiver registered
 * with a copied database file.
 */
package com.service.secretary.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;

import com.service.common.DateUtils.ServiceDate;
import com.service.common.FileListActivity;
import com.service.common.FileListFragment;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.MainPreferencesBase;
import com.service.reports.AlarmReceiver;
import com.service.secretary.PublisherDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db.DbAdapter;
import app.export.ImportTask;
import data.Workbook;
import file.export.FileHelper;
import file.export.FileHelper.ExportAction;

/**
 * Settings > Import: a spreadsheet in the layout the export writes is imported in the background
 * (the ready-to-import export comes back as it was written), a row without a date is left out, the
 * file picker lists what its filter allows, the sister app's request reaches the exported receiver,
 * and the companion app's database, asked for from its preference, replaces this one.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed name
	 * import.xlsx can be created again in every test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Grants contacts and storage read before building the activity, as the import flow may ask
	 * for them; setup() takes the activity through create, start and resume.
	 */
	static Activity activity() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Returns the int in the first column of the first row, so callers pass an aggregate or a
	 * single-row select. The database is always closed in finally, even when the query yields no
	 * row and getInt throws.
	 */
	static int count(String sql) {
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), true);
		db.open();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			db.closeOpenHelper();
		}
	}

	/**
	 * Fills columns from index 0 in argument order: an Integer becomes a numeric cell and anything
	 * else is cast to String, so another type throws ClassCastException. For example, row(sheet,
	 * 7, "Ann") puts the number 7 in column 0 and the text Ann in column 1.
	 */
	static Workbook.Sheet.Row row(Workbook.Sheet sheet, Object... cells) {
		Workbook.Sheet.Row row = sheet.createNextRow();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof Integer) row.addInteger(i, (Integer) cells[i]);
			else row.addString(i, (String) cells[i]);
		}
		return row;
	}

	/** Picks the file as the Import entry does: OK on the sheets found, then the summary toast. */
	String importFile(Workbook book) throws Exception {
		// write reports success as a boolean, so a failed write stops the test here rather than
		// showing up later as an odd import result.
		File file = tmp.newFile("import.xlsx");
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(book.write(out));
		}
		return importFile(file);
	}

	String importFile(File file) throws Exception {
		Activity activity = activity();
		List<ImportPreferenceBase.ImportItem> items = new ArrayList<>();
		// CheckReadyToImport fills items from the file's sheets and must return true, which shows
		// the confirmation dialog clicked next.
		assertTrue(ImportPreferenceBase.CheckReadyToImport(activity, items, new FileHelper.DocumentFile(file.getPath()),
				ImportPreference.getItemsToImportBase(), ImportPreference.GetImportListenerBase(activity), true));
		// getLatestAlertDialog is null if no dialog was shown, so the test fails here with a
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each round moves the main looper's clock on by 20 ms, so results posted from the worker
		// are delivered, then sleeps 5 ms of real time. After 300 rounds, about 6 s of looper
		// time, it returns whatever toast exists, null if none.
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void readyToImportWorkbookImportsPublishersReportsAndAttendance() throws Exception {
		Workbook book = new Workbook();
		// As the export writes them: a title row whose name column is empty, then the rows
		Workbook.Sheet publishers = book.addNamedSheet(ImportPreference.IMPORT_PUBLISHERS);
		row(publishers, "Number", "", "Middle name", "Last name", "Group");
		// column 13 is the gender: "M" a man (1), "F" and "W" a woman (0)
		row(publishers, 7, "Ann", "", "Lee", "North", 0, 0, 0, 0, 0, 0, "", "", "W");
		// Bob has no number and no group, yet he is still one of the two publishers counted below.
		row(publishers, "", "Bob", "", "Ray", "", 0, 0, 0, 0, 0, 0, "", "", "M");
		Workbook.Sheet reports = book.addNamedSheet(ImportPreference.IMPORT_REPORTS);
		// A heading row with an empty first cell; it is not counted among the imported rows.
		row(reports, "", "Year", "Month", "Placements", "Video", "Hours");
		row(reports, "Ann Lee", 2024, 3, 1, 0, 10);
		// Empty name and year carry on from the row above, so these 12 hours count as Ann's in
		// 2024 and the sum below is 10 + 12 = 22.
		row(reports, "", "", 4, 0, 0, 12);
		Workbook.Sheet attendance = book.addNamedSheet(ImportPreference.IMPORT_ATTENDANCE);
		row(attendance, 20240307, "North", 41, 5);
		row(attendance, 20240310, "", 60);

		// Six is two publishers, two reports and two attendance rows; the title and heading rows
		// are not counted.
		assertEquals("6 rows imported", importFile(book));
		assertEquals(2, count("SELECT Count(*) FROM publishers"));
		assertEquals(0, count("SELECT SexMF FROM publishers WHERE FirstName='Ann'"));
		assertEquals(1, count("SELECT SexMF FROM publishers WHERE FirstName='Bob'"));
		// Ann's two months went to the Ann of the publishers sheet, who is in the North group
		assertEquals(22, count("SELECT Sum(Hours) FROM reports r JOIN publishers p ON r.idPublisher=p._id"
				+ " JOIN publishers_groups g ON p.idGroup=g._id WHERE g.Name='North' AND r.Year=2024"));
		// Months are stored from zero, so March is 2. The total 101 is 41 + 60 from the two March
		// rows, and the fourth column's 5 is not added to Attendance.
		assertEquals(101, count("SELECT Sum(Attendance) FROM attendance WHERE Year=2024 AND Month=2"));
	}

	@Test
	public void readyToImportExportComesBackAsItWasWritten() throws Exception {
		Activity activity = activity();
		PublisherDatabase db = new PublisherDatabase(activity, false);
		db.open();
		ContentValues ann = new ContentValues();
		ann.put("FirstName", "Ann");
		ann.put("YearBirth", 1980);
		ann.put("MonthBirth", 2);
		ann.put("DayBirth", 15);
		// Month 2 is March, counted from zero as in the database; MonthBirth 2 above is read back
		// as 03 in the packed check below.
		ServiceDate march = new ServiceDate(2024, 2, 1);
		// 3 LDC hours, 4 return visits, 5 bible studies, type 2 (regular pioneer)
		db.insertReport(db.buildReportValues(march, 10, 0, 3, 0, 0, 4, 5, 0, 2, 0, 0, null), db.insertPublisher(ann));
		db.closeOpenHelper();
		// the publisher list menu's ready-to-import export, then the database emptied
		new ImportTask(null, activity, ExportAction.Export, 0, null, 10, march, false, "Import", "March", "tag").run();
		db.open();
		// With every table dropped, each row counted afterwards came back from the exported file.
		db.dropAllTables();
		db.closeOpenHelper();
		// Clears any toast the export showed, or importFile's loop would see it at once and return
		// before the import finished.
		ShadowToast.reset();

		// Takes the first file in the export folder, the one the task above just wrote; the 2 rows
		// are the publisher and the report.
		assertEquals("2 rows imported", importFile(FileHelper.getExportXlsTarget(activity).getFile().listFiles()[0]));
		// Packs the birth date into one number: 1980*10000 + (2+1)*100 + 15 = 19800315, so year,
		// zero-based month and day all survive the round trip.
		assertEquals(19800315, count("SELECT YearBirth*10000+(MonthBirth+1)*100+DayBirth FROM publishers"));
		// LDC, return visits, bible studies, type and no miles, digit by digit
		assertEquals(34520, count("SELECT HoursLDC*10000+ReturnVisits*1000+BibleStudies*100+PioneerReport*10+IfNull(Miles,0)"
				+ " FROM reports"));
	}

	@Test
	public void publisherAfterOneWithoutAGroupKeepsTheSameGroup() throws Exception {
		Workbook book = new Workbook();
		Workbook.Sheet publishers = book.addNamedSheet(ImportPreference.IMPORT_PUBLISHERS);
		// No title row here: all three rows are data, as the count of 3 below shows.
		row(publishers, "", "Ann", "", "Lee", "North");
		row(publishers, "", "Bob", "", "Ray", "");
		row(publishers, "", "Cy", "", "Fox", "North");

		assertEquals("3 rows imported", importFile(book));
		// Ann and Cy are in North and Bob is not, so the count is 2: Bob's empty group cell does
		// not stop Cy's group from being stored.
		assertEquals(2, count("SELECT Count(*) FROM publishers p JOIN publishers_groups g ON p.idGroup=g._id WHERE g.Name='North'"));
	}

	@Test
	public void publisherNamedAgainAfterAHeadingRowGetsTheFollowingReports() throws Exception {
		Workbook book = new Workbook();
		Workbook.Sheet reports = book.addNamedSheet(ImportPreference.IMPORT_REPORTS);
		row(reports, "Ann Lee", 2024, 3, 1, 0, 10);
		// the next month's heading ends Ann's rows
		row(reports, "", 2024, 4);
		row(reports, "Ann Lee", "", "", 0, 0, 12);

		// The heading row between Ann's two rows is not among the 2 imported rows, yet both report
		// rows still go to Ann.
		assertEquals("2 rows imported", importFile(book));
		assertEquals(22, count("SELECT Sum(Hours) FROM reports"));
	}

	@Test
	public void rowWithoutDateIsLeftOutAndTheRestImported() throws Exception {
		Workbook book = new Workbook();
		Workbook.Sheet attendance = book.addNamedSheet(ImportPreference.IMPORT_ATTENDANCE);
		row(attendance, 20240307, "", 41);
		// Its date cell is text, not a yyyymmdd number, so only this row is skipped: 2 rows are
		// imported and 41 + 45 = 86.
		row(attendance, "not a date", "", 99);
		row(attendance, 20240314, "", 45);

		assertEquals("2 rows imported", importFile(book));
		assertEquals(86, count("SELECT Sum(Attendance) FROM attendance"));
	}

	@Test
	public void filePickerListsTheFilterTypesAndReturnsTheChosenFile() throws Exception {
		// under the app's external files, which lie below whichever root the picker finds
		File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Import");
		// sub is created so the list must show folders next to the files the filter lets through.
		new File(folder, "sub").mkdirs();
		for (String name : new String[]{"a.xlsx", "b.pdf", "c.txt"}) {
			Files.write(new File(folder, name).toPath(), new byte[]{1});
		}
		// Called only for its permission grants; the activity it returns is not needed.
		activity();
		// With FilterTypeFile 64, only a.xlsx of the three files is listed and b.pdf and c.txt are
		// hidden, as the assertion below shows.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class)
				.putExtra("FilterTypeFile", 64).putExtra("DefaultFolder", folder.getPath());
		ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class, intent).setup();
		FileListFragment list = controller.get().fragment;

		List<String> names = new ArrayList<>();
		for (FileListFragment.FileListItem item : list.items) names.add(item.name);
		// The parent entry comes first, then the folder, then the matching file.
		assertEquals("[.., sub, a.xlsx]", names.toString());
		// Position 2 is a.xlsx; the click sets a result intent whose FileName extra holds the
		// chosen file.
		list.onItemClick(list.listView, null, 2, 2);
		Intent result = shadowOf(controller.get()).getResultIntent();
		// Compared as a canonical path, the form in which the picker returns it.
		assertEquals(new File(folder, "a.xlsx").getCanonicalPath(), result.getStringExtra("FileName"));
	}

	@Test
	public void sisterAppsRequestAndTheAppsOwnActionsReachTheExportedAlarmReceiver() {
		Context app = RuntimeEnvironment.getApplication();
		for (String action : new String[]{"com.service.import", Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_REBOOT,
				"com.htc.intent.action.QUICKBOOT_POWERON", AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
				"com.service.newlybaptized.notify", "com.service.newlybaptized.delay", "com.service.newlybaptized.turnoff",
				"com.service.stop.congregationfile", "com.service.stop.s21"}) {
			// setPackage limits the query to this app, so each action must resolve to exactly one
			// receiver, AlarmReceiver, and it must be exported so other apps' broadcasts can reach
			// it.
			List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0);
			// The action is the assertion message, so a failure names the action that did not
			// resolve.
			assertEquals(action, 1, receivers.size());
			assertEquals(action, "com.service.secretary.AlarmReceiver", receivers.get(0).activityInfo.name);
			assertTrue(action, receivers.get(0).activityInfo.exported);
		}
	}

	@Test
	public void companionImportFromItsPreferenceReplacesTheDatabaseWithTheOneItReturns() throws Exception {
		Activity activity = activity();
		PublisherDatabase db = new PublisherDatabase(activity, false);
		db.open();
		db.insertPublisher("Zoe Companion");
		// Closed before copying, so the file on disk holds Zoe's row when it is copied to
		// companion.db.
		db.closeOpenHelper();
		File companion = tmp.newFile("companion.db");
		Files.copy(DbAdapter.getDatabaseFile(activity).toPath(), companion.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		db.open();
		// With publishers cleared, Zoe can only come back from the copied file.
		db.clearTable("publishers");
		db.closeOpenHelper();
		// the companion installed with its launcher screen, and its receiver
		ComponentName main = new ComponentName("com.service.reports", "com.service.reports.MainActivity");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		// The reports app's AlarmReceiver, given the copied file to hand back when
		// com.service.import arrives.
		activity.registerReceiver(new AlarmReceiver(companion), new IntentFilter("com.service.import"), Context.RECEIVER_EXPORTED);

		// Opens the preference screen with the PREFS_IMPORT action, on which prefImportReport must
		// be found.
		MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class,
				new Intent(activity, MainPreferencesBase.class).setAction("PREFS_IMPORT")).setup().get();
		Preference preference = screen.mPreference.findPreference("prefImportReport");
		// Runs the click listener directly rather than through a view, then confirms the dialog it
		// shows.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs the broadcast and the work it posts on the main looper before the count is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();

		// Zoe comes back only if the copy returned by the receiver took the place of the cleared
		// table.
		assertEquals(1, count("SELECT Count(*) FROM publishers WHERE FirstName='Zoe'"));
	}
}
