/*
 * Drives the publisher detail activity, and the editor it opens, over a publisher with a mobile
 * number and three reports: two in the current service year and one twelve months back. Each test
 * starts the activity on a tab, polls the main looper until its loaders deliver, and then checks
 * the screen or the intent it started. The dates are taken from today, so the setup places the
 * second report where both stay in one service year whatever the current month is.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.db.CursorConstants;
import app.export.PublisherDetailFragment;
import app.export.ServiceLauncher;
import app.export.ServiceReportFragment;

/**
 * The publisher detail screen over a publisher with reports this service year (10:30 and 6:00)
 * and one a year earlier (2:00).
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherDetailTest
{
	/**
	 * Row id of the seeded publisher, set in setUp and passed to the activity as its _id extra.
	 */
	long id;
	/**
	 * thisMonth is today's month; lastYear is the same month twelve months earlier, which falls in
	 * the previous service year.
	 */
	ServiceDate thisMonth, lastYear;

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Up to 300 rounds, each advancing the main looper's clock by 20 ms so that delayed tasks
		// run, then sleeping 5 ms for background work; the assertion fails the test on timeout.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Sets only the period, the time and OtherCongregation; no other report column is given.
	 */
	static void report(PublisherDatabase db, long id, ServiceDate month, int hours, int minutes)
	{
		ContentValues values = new ContentValues();
		values.put("Year", month.year);
		values.put("Month", month.month);
		values.put("Hours", hours);
		values.put("Minutes", minutes);
		values.put("OtherCongregation", 0);
		db.insertReport(values, id);
	}

	@Before
	public void setUp()
	{
		thisMonth = DateUtils.today();
		// For month 8 the second report goes to 9, and for any other month, for example 3, it goes
		// to the month before, here 2.
		ServiceDate earlier = thisMonth.copy();
		// A second report in the same service year: the month before, or the next one in September
		earlier.addMonths(thisMonth.month == 8 ? 1 : -1);
		lastYear = thisMonth.copy();
		lastYear.addMonths(-12);
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		ContentValues values = new ContentValues();
		values.put("FirstName", "Ann");
		values.put("LastName", "Lee");
		values.put("PhoneMobile", "555-0101");
		id = db.insertPublisher(values);
		report(db, id, thisMonth, 10, 30);
		report(db, id, earlier, 6, 0);
		report(db, id, lastYear, 2, 0);
		db.closeAll();
	}

	PublisherDetailActivity start(int tab) throws InterruptedException
	{
		// The activity gets the name and the favourite flag as extras along with the row id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublisherDetailActivity.class)
				.putExtra("_id", id).putExtra("FullName", "Ann Lee").putExtra("Favorite", 0);
		PublisherDetailActivity activity = Robolectric.buildActivity(PublisherDetailActivity.class, intent).setup().get();
		// The tab is switched before idling, so that tab's page is created and starts loading
		// before any test polls it.
		activity.tabs.setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The months of the report rows the report tab lists, group headers left out */
	static List<Integer> months(ServiceReportFragment page)
	{
		List<Integer> months = new ArrayList<>();
		// An adapter with no cursor gives an empty list, so polling before the load finishes keeps
		// waiting instead of failing.
		for(int i = 0; page.adapter.getCursor() != null && i < page.adapter.getCount(); i++)
		{
			// Header rows are skipped only when the adapter implements CursorConstants.
			if(!(page.adapter instanceof CursorConstants) || !((CursorConstants)page.adapter).isHeader(i))
			{
				Cursor cursor = (Cursor)page.adapter.getItem(i);
				months.add(cursor.getInt(cursor.getColumnIndex("Month")));
			}
		}
		return months;
	}

	@Test
	public void openingShowsDetailsAndReports() throws InterruptedException
	{
		PublisherDetailActivity activity = start(0);
		assertEquals("Ann", activity.tabs.detailPage.firstNameText.getText().toString());
		// Only a mobile number was seeded, so the mobile line shows and the home line is gone.
		assertEquals(View.VISIBLE, activity.tabs.detailPage.mobileContact.getVisibility());
		assertEquals(View.GONE, activity.tabs.detailPage.homeContact.getVisibility());
		ServiceReportFragment page = activity.tabs.reportPage;
		waitFor(() -> months(page).size() == 3);
	}

	@Test
	public void detailsShowTheirValuesOnScreenAndInTheSharedText() throws InterruptedException
	{
		ContentValues values = new ContentValues();
		values.put("PhoneHome", "555-0102");
		values.put("Email", "ann@example.org");
		values.put("YearBapt", 2010);
		values.put("MonthBapt", 4);
		values.put("DayBapt", 15);
		values.put("SexMF", 1);
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		db.updateRowById("publishers", values, id);
		db.closeAll();
		PublisherDetailActivity activity = start(0);
		PublisherDetailFragment detail = activity.tabs.detailPage;
		String baptism = "Baptism date: " + new ServiceDate(2010, 4, 15).format(activity);
		assertEquals("Mobile: 555-0101", detail.mobileContact.getText().toString());
		assertEquals("Home phone: 555-0102", detail.homeContact.getText().toString());
		assertEquals("Email: ann@example.org", detail.emailContact.getText().toString());
		assertEquals(baptism, detail.baptismDateText.getText().toString());
		// SexMF 1 is expected to read as Male.
		assertEquals("Male", detail.genderText.getText().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_share));
		// The started activity is a chooser, and the send intent it wraps is in its EXTRA_INTENT
		// extra.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		for(String shown : new String[]{"Mobile: 555-0101", "Home phone: 555-0102", baptism, "Male"})
			assertTrue(shown, text.contains(shown));
	}

	@Test
	public void previousAndNextChangeThePeriod() throws InterruptedException
	{
		PublisherDetailActivity activity = start(1);
		ServiceReportFragment page = activity.tabs.reportPage;
		waitFor(() -> months(page).size() == 3);
		// Item 3 steps back one period, which leaves only the report from twelve months ago; item
		// 4 steps forward to the current period with its two reports.
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		waitFor(() -> months(page).size() == 1);
		assertEquals(lastYear.month, (int)months(page).get(0));
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		waitFor(() -> months(page).size() == 2 && months(page).contains(thisMonth.month));
	}

	@Test
	public void totalsTabShowsHoursAndAverage() throws InterruptedException
	{
		PublisherDetailActivity activity = start(2);
		waitFor(() -> activity.tabs.totalPage != null && activity.tabs.totalPage.reportTotal != null
				&& activity.tabs.totalPage.reportTotal.data != null);
		// Only this service year counts: 10:30 + 6:00 = 16:30, and 16:30 / 2 = 8:15; the 2:00 from
		// a year back is left out.
		assertEquals("16:30", activity.tabs.totalPage.reportTotal.time.getText().toString());
		assertEquals("8:15", activity.tabs.totalPage.reportAverage.timeView.getText().toString());
	}

	@Test
	public void tappingAGraphBarOpensTheReportOfItsMonth() throws InterruptedException
	{
		PublisherDetailActivity activity = start(2);
		waitFor(() -> activity.tabs.totalPage != null && activity.tabs.totalPage.reportTotal != null
				&& activity.tabs.totalPage.reportTotal.data != null);
		View chart = activity.tabs.totalPage.reportGraph.chart;
		// The chart needs a measured size before it can map a touch to a bar; at 1000 px wide, x =
		// 750 lies in the right half.
		chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 1000, 500);
		// The right bar of the two: the later month
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 750, 250, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 750, 250, 0));
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServiceDetailSave.class.getName(), report.getComponent().getClassName());
		// The later month is the next one when thisMonth is 8, and thisMonth itself otherwise.
		assertEquals(thisMonth.month == 8 ? 9 : thisMonth.month, report.getIntExtra("Month", -1));
	}

	@Test
	public void leavingTheEditorUnchangedWithAMapLocationAsksNothing() throws InterruptedException
	{
		ContentValues values = new ContentValues();
		values.put("dbl_NE_Latitude", 10.2);
		values.put("dbl_NE_Longitude", 20.4);
		values.put("dbl_SW_Latitude", 10.0);
		values.put("dbl_SW_Longitude", 20.0);
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		db.updateRowById("publishers", values, id);
		db.closeAll();
		PublisherDetailActivity activity = start(0);
		activity.floatingButton.performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		PublisherSaveActivity editor = Robolectric.buildActivity(PublisherSaveActivity.class, edit).setup().get();
		// With no change made, back must finish the editor at once even though map bounds are
		// stored.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void deleteRemovesThePublisherAndReturns() throws InterruptedException
	{
		PublisherDetailActivity activity = start(0);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_delete));
		// Confirms the delete; after idling, the activity must finish with RESULT_OK and the
		// publisher's bundle must be gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(ServiceLauncher.loadPublisherBundle(id, activity));
	}
}
