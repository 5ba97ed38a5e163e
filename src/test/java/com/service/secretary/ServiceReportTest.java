/*
 * Checks how report entry changes the March 2023 totals by running the report screen and the
 * adjustments screen under Robolectric and reading the results back from PublisherDatabase.
 * reported creates a publisher and saves a report through the screen. open builds the screen with
 * the period extras and, for an edit, the stored report. menu and confirm press a menu item or the
 * positive dialog button and then drain the main looper, and totals and stored read the month
 * back. A locked month spans two screens, and the test carries the adjustments result back to the
 * report screen by hand.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.service.common.DateUtils.ServiceDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.export.ServiceLauncher;

/** Reports entered, refused, edited, changed in a locked month and deleted, and adjustments, seen in March 2023's totals. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReportTest
{
	/**
	 * Months count from zero here: 2 is March, matching the Month extra in open and the 3 used for
	 * April; day 31 is March's last day.
	 */
	static final ServiceDate MARCH = new ServiceDate(2023, 2, 31);

	/**
	 * Returns an open database; the caller must call closeAll.
	 */
	static PublisherDatabase db()
	{
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		return db;
	}

	static PublisherDatabase.MonthlyReport totals()
	{
		PublisherDatabase db = db();
		try
		{
			// The totals are read after the finally block has closed the database, so
			// MonthlyReport must load them in its constructor.
			return new PublisherDatabase.MonthlyReport(db, MARCH);
		}
		finally
		{
			db.closeAll();
		}
	}

	static Bundle stored(long publisherId)
	{
		// Null when the publisher has no March report, which the delete test relies on.
		return ServiceLauncher.loadBundleWithPeriod(publisherId, MARCH, RuntimeEnvironment.getApplication());
	}

	/** The report screen for March; stored is the report being edited, null for a new one */
	static ServiceDetailSave open(long publisherId, Bundle stored)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailSave.class)
				.putExtra("idPublisher", publisherId).putExtra("Year", 2023).putExtra("Month", 2);
		if(stored != null)
		{
			// The stored report's extras open the screen on that report for editing; without them
			// it starts a new one.
			intent.putExtras(stored);
		}
		return Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
	}

	static void menu(Activity activity, int id)
	{
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		// Idling runs posted work, such as the save and any dialog it shows, before the test
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm()
	{
		// Needs a dialog already shown; the latest one is the one the last action opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new publisher with a March report of the hours */
	static long reported(int hours)
	{
		PublisherDatabase db = db();
		long id = db.insertPublisher("Ann Zed");
		db.closeAll();
		ServiceDetailSave activity = open(id, null);
		// Marks the report as a publisher report, the kind counted in publisherReports and
		// publisherHours.
		activity.publisherRadio.setChecked(true);
		activity.hoursField.setValue(hours);
		menu(activity, R.id.com_menu_save);
		return id;
	}

	@Test
	public void newReportCountsInTheMonth()
	{
		reported(10);
		assertEquals(1, totals().publisherReports);
		assertEquals(10, totals().publisherHours);
	}

	@Test
	public void secondReportForTheMonthIsRefused()
	{
		long id = reported(10);
		// A second new report for the same publisher and month is refused: the screen stays open
		// and the first report's 1 report and 10 hours stand.
		ServiceDetailSave second = open(id, null);
		second.publisherRadio.setChecked(true);
		second.hoursField.setValue(3);
		menu(second, R.id.com_menu_save);
		assertFalse(second.isFinishing());
		assertEquals(1, totals().publisherReports);
		assertEquals(10, totals().publisherHours);
	}

	@Test
	public void editedHoursAreSavedAsTyped()
	{
		PublisherDatabase db = db();
		long id = db.insertPublisher("Ann Zed");
		// The report is written straight to the database so the screen opens on an existing row.
		db.saveReport(id, MARCH, 0, 0, 9, 30, 0, 0, 0, 0, 0, null);
		db.closeAll();
		ServiceDetailSave edit = open(id, stored(id));
		edit.hoursField.setValue(11);
		menu(edit, R.id.com_menu_save);
		assertEquals(11, stored(id).getInt("Hours"));
	}

	@Test
	public void backAfterChangingTheReportTypeAsksBeforeDiscarding()
	{
		PublisherDatabase db = db();
		long id = db.insertPublisher("Ann Zed");
		db.saveReport(id, MARCH, 0, 0, 9, 30, 0, 0, 0, 0, 0, null);
		db.closeAll();
		ServiceDetailSave edit = open(id, stored(id));
		edit.auxPioneerRadio.setChecked(true);
		// Back after changing the type does not close the screen; it asks first.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(edit.isFinishing());
	}

	@Test
	public void hoursEnteredAfterMinutesAreKept()
	{
		PublisherDatabase db = db();
		long id = db.insertPublisher("Ann Zed");
		db.closeAll();
		ServiceDetailSave activity = open(id, null);
		// Minutes are set before hours, and the hours must survive the save: 5 is read back.
		activity.minutesField.setValue(45);
		activity.hoursField.setValue(5);
		menu(activity, R.id.com_menu_save);
		assertEquals(5, stored(id).getInt("Hours"));
	}

	@Test
	public void creditLineShowsTheLdcCreditHours()
	{
		PublisherDatabase db = db();
		long id = db.insertPublisher("Ann Zed");
		db.closeAll();
		ServiceDetailSave activity = open(id, null);
		activity.hoursField.setValue(70);
		activity.hoursLdcField.setValue(10);
		// The credit line updates as the fields change, with no save: 70 hours with 10 LDC hours
		// must read 5 credit hours.
		assertEquals("Credit hours: 5", activity.creditText.getText().toString());
	}

	@Test
	public void changeInLockedMonthLandsAsAdjustment()
	{
		long id = reported(10);
		PublisherDatabase db = db();
		// Locking March after the report of 10 hours makes the edit go through the locked-month
		// dialog.
		db.lockMonth(MARCH);
		db.closeAll();
		ServiceDetailSave edit = open(id, stored(id));
		edit.hoursField.setValue(12);
		menu(edit, R.id.com_menu_save);
		assertEquals("March 2023 is locked.\nYes opens the adjustments to enter the change in the month's totals;"
				+ " No goes ahead without an adjustment. The month stays locked.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Yes starts the adjustments screen for a result; it is saved without anything typed, so
		// it must arrive already filled with the change.
		confirm();
		Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
		AdjustmentsDetailSave adjustments = Robolectric.buildActivity(AdjustmentsDetailSave.class, request).setup().get();
		menu(adjustments, R.id.com_menu_save);
		// Hands the adjustments result back to the report screen as Android would, which completes
		// the edit.
		shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(adjustments).getResultIntent());
		assertEquals(12, stored(id).getInt("Hours"));
		// March itself shows the edited 12 hours and still only one report.
		assertEquals(12, totals().publisherHours);
		assertEquals(1, totals().publisherReports);
		// filed once, in the month after the locked one
		PublisherDatabase.MonthlyReport april = new PublisherDatabase.MonthlyReport(RuntimeEnvironment.getApplication(), new ServiceDate(2023, 3, 1));
		// The 2 hours are the difference 12 minus 10, and no report is added because the report
		// was already counted.
		assertEquals(2, april.adjustment.publisherHours);
		assertEquals(0, april.adjustment.publisherReports);
	}

	@Test
	public void groupTotalsCountOnlyItsActivePublishers()
	{
		long ann = reported(10);
		reported(5);
		PublisherDatabase db = db();
		long north = db.insertGroup("North");
		// Only ann joins the group while the other reported publisher stays outside, so the
		// group's bundle counts 1.
		db.updateGroup(String.valueOf(ann), north);
		assertEquals(1, db.loadBundle(MARCH, 1, north, false).count);
		db.closeAll();
	}

	@Test
	public void deletingReportRemovesIt()
	{
		long id = reported(10);
		ServiceDetailSave edit = open(id, stored(id));
		// Delete asks for confirmation first, and confirm answers yes.
		menu(edit, R.id.com_menu_delete);
		confirm();
		assertNull(stored(id));
		assertEquals(0, totals().publisherReports);
	}

	@Test
	public void adjustmentsChangeTheMonthTotals()
	{
		reported(10);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdjustmentsDetailSave.class);
		// Puts the March period into the intent as extras for the adjustments screen.
		MARCH.putExtras(intent);
		AdjustmentsDetailSave adjustments = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
		adjustments.reportCount.setValue(1);
		adjustments.hours.setValue(-4);
		menu(adjustments, R.id.com_menu_save);
		// One report plus an adjustment of 1 gives 2; 10 hours minus 4 gives 6.
		assertEquals(2, totals().publisherReports);
		assertEquals(6, totals().publisherHours);
	}
}
