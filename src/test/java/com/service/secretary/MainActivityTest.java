/*
 * Drives the main activity under Robolectric over a database seeded with one publisher and one
 * report for the default period. Each test seeds first, then starts the activity with the
 * package's launch intent and polls the main looper until the loaders have filled the menu data
 * and the totals card. The started controller is kept in a static field so that the teardown can
 * end it after every test.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.service.common.DateUtils.ServiceDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.db.DrawerAdapter.ChartDataSet;
import app.export.ServiceLauncher;

/** The main screen: started as the launcher starts it, over a database with a report. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Polls up to 500 rounds, each one running pending main-looper tasks and then sleeping 10 ms,
	 * which gives a background load about five seconds; the final assertion fails the test if the
	 * condition never held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// The loaders read the database on background threads and post back to the main thread
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The database is closed before the activity opens it; the returned month lets a test compare
	 * against the card or step it forward.
	 */
	static ServiceDate seedReport(int hours)
	{
		Context context = RuntimeEnvironment.getApplication();
		ServiceDate month = ServiceLauncher.defaultPeriod();
		PublisherDatabase db = new PublisherDatabase(context, true);
		db.open();
		long publisher = db.insertPublisher("Ann Example");
		db.saveReport(publisher, month, 4, 0, hours, 0, 2, 1, 0, 0, 0, null);
		db.closeAll();
		return month;
	}

	/**
	 * Set by start and cleared by finish, so only the current test's activity is torn down.
	 */
	static ActivityController<MainActivity> started;

	/** Ends the screen, so that no loader of it delivers into the next test. */
	@After
	public void finish()
	{
		if(started != null)
			started.pause().stop().destroy();
		started = null;
	}

	static MainActivity start() throws InterruptedException
	{
		Context context = RuntimeEnvironment.getApplication();
		// Uses the intent the launcher sends, so the activity takes its normal startup path with
		// no test extras.
		started = Robolectric.buildActivity(MainActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		MainActivity activity = started.get();
		// The card's report is the last of the four to be filled, after the pager has built the
		// months page and the card.
		waitFor(() -> activity.menuData != null && activity.pagerAdapter.monthsPage != null
				&& activity.pagerAdapter.monthsPage.reportTotalCard != null
				&& activity.pagerAdapter.monthsPage.reportTotalCard.report != null);
		return activity;
	}

	@Test
	public void startsOnTheMonthTotalsWithTheReport() throws Exception
	{
		ServiceDate month = seedReport(23);
		MainActivity activity = start();
		CardReportCongregationTotal card = activity.pagerAdapter.monthsPage.reportTotalCard;
		assertEquals(0, activity.pagerAdapter.getCurrentPage());
		assertTrue(card.data.date.isSameMonth(month));
		assertTrue(card.time.getText().toString().contains("23"));
	}

	@Test
	public void pickerDrawerAndShareSubjectReadRight() throws Exception
	{
		ServiceDate month = seedReport(23);
		MainActivity activity = start();
		waitFor(() -> activity.groups != null);
		assertEquals("All publishers", activity.groups.get(0).name);
		Map<Integer, ChartDataSet> items = new HashMap<>();
		for(ChartDataSet item : activity.menuData.items)
			items.put(item.id, item);
		assertEquals("Update the app", items.get(-1).name);
		assertEquals("All publishers", items.get(-14).subtitle);
		activity.pagerAdapter.monthsPage.reportTotalCard.findViewById(R.id.btnShare).performClick();
		// Picks the first share option; the started activity is a chooser, so the send intent is
		// read from its EXTRA_INTENT extra.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String title = "Service reports: " + month.getDisplayName(activity);
		assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(title));
	}

	@Test
	public void nextMonthShowsAndLoadsTheNextMonth() throws Exception
	{
		ServiceDate month = seedReport(23);
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next));
		// Moves the returned month forward in place, so the lambda waits for the card to show the
		// next month, which holds none of the seeded 23 hours.
		month.addMonths(1);
		CardReportCongregationTotal card = activity.pagerAdapter.monthsPage.reportTotalCard;
		waitFor(() -> card.data.date.isSameMonth(month));
		assertFalse(card.time.getText().toString().contains("23"));
	}

	@Test
	public void lockingAMonthMarksItLockedInTheDatabase() throws Exception
	{
		ServiceDate month = seedReport(23);
		MainActivity activity = start();
		// The month reads as locked after action -5 and unlocked after -6; one open handle sees
		// both states, so each isMonthLocked call reads the current rows.
		activity.handleMenuAction(-5);
		PublisherDatabase db = new PublisherDatabase(activity, true);
		db.open();
		assertTrue(db.isMonthLocked(month));
		activity.handleMenuAction(-6);
		assertFalse(db.isMonthLocked(month));
		db.closeAll();
		assertFalse(activity.menuData.locked);
	}
}
