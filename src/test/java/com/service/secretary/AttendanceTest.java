/*
 * Tests attendance entries from end to end. save opens AttendanceDetailSave with date extras,
 * types a count and chooses save. start opens AttendanceListActivity on the month and waits until
 * the list cursor and the calendar totals have loaded, because both arrive later. The tests then
 * read list rows, chart totals, the exported sheet, and entries loaded by id through
 * ServiceLauncher. Entries on days 6 and 13 fall in one meeting section, and those on weekend days
 * 9, 10 and 17 in the other.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.service.common.DateUtils.ServiceDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.db.CursorConstants;
import app.db.DrawerAdapter.ChartDataSet;
import app.export.ServiceLauncher;
import data.Workbook;
import file.export.FileHelper;

/**
 * Attendance entries saved through the edit screen, shown in the list and the month's totals of
 * the attendance screen (March 2024: the 6th is a Wednesday, the 9th and 10th a weekend).
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest
{
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 300 times. Each round advances the main looper 20 ms and sleeps 5 ms so
		// background loading can finish. The final assert fails the test if the condition never
		// held.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the edit screen on the extras, types the count and saves; true when it closed saved */
	static boolean save(Intent extras, String attendance)
	{
		// The extras carry the date and, for an edit, the fields of the loaded entry.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceDetailSave.class).putExtras(extras);
		AttendanceDetailSave screen = Robolectric.buildActivity(AttendanceDetailSave.class, intent).setup().get();
		screen.attendance.setText(attendance);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_save));
		// Both conditions must hold. A refused duplicate must make this false.
		return screen.isFinishing() && shadowOf(screen).getResultCode() == Activity.RESULT_OK;
	}

	static boolean add(int day, String attendance)
	{
		Intent extras = new Intent();
		// Month 2 is Calendar.MARCH, since months are zero-based as in DateUtilsTest.
		new ServiceDate(2024, 2, day).putInto(extras);
		return save(extras, attendance);
	}

	static AttendanceListActivity start() throws InterruptedException
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceListActivity.class);
		new ServiceDate(2024, 2, 1).putInto(intent);
		AttendanceListActivity activity = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
		// The fragments, the adapter's cursor and the report card's data are each created or
		// loaded later, so every part is checked before a test reads them.
		waitFor(() -> activity.pagerAdapter.reportFragment != null && activity.pagerAdapter.reportFragment.adapter != null
				&& activity.pagerAdapter.reportFragment.adapter.getCursor() != null
				&& activity.pagerAdapter.calendarFragment != null && activity.pagerAdapter.calendarFragment.reportCard.data != null);
		return activity;
	}

	/** The attendance of the list's rows, headers left out */
	static List<Integer> rows(AttendanceListActivity activity)
	{
		CursorConstants adapter = (CursorConstants)activity.pagerAdapter.reportFragment.adapter;
		List<Integer> rows = new ArrayList<>();
		for(int i = 0; i < adapter.getCount(); i++)
		{
			Cursor cursor = (Cursor)adapter.getItem(i);
			// Header rows separate the meeting sections. They are skipped, so only entry counts
			// are compared, in list order.
			if(!adapter.isHeader(i))
				rows.add(cursor.getInt(cursor.getColumnIndex("Attendance")));
		}
		return rows;
	}

	static void shows(AttendanceListActivity activity, Integer... rows) throws InterruptedException
	{
		// Waits because the list reloads on its own schedule after a change.
		waitFor(() -> rows(activity).equals(Arrays.asList(rows)));
	}

	static long idOf(AttendanceListActivity activity, int position)
	{
		return ((CursorConstants)activity.pagerAdapter.reportFragment.adapter).getItemId(position);
	}

	static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void entriesShowInTheListAndInTheMonthTotalsOfTheirMeeting() throws Exception
	{
		assertTrue(add(6, "80"));
		assertTrue(add(9, "100"));
		assertTrue(add(10, "121"));
		AttendanceListActivity activity = start();
		// The midweek section comes first, then the weekend section with the later day first: day
		// 10 (121) before day 9 (100).
		shows(activity, 80, 121, 100);
		PublisherDatabase.ChartData totals = activity.pagerAdapter.calendarFragment.reportCard.data;
		// The midweek entry is counted in hours: one meeting, 80. The weekend entries are counted
		// in minutes: 100 + 121 = 221, and 110.5 is reported as 111.
		assertEquals(1, totals.hours.count);
		assertEquals(80, totals.hours.sumHours());
		assertEquals(2, totals.minutes.count);
		assertEquals(221, totals.minutes.sumHours());
		assertEquals(Integer.valueOf(111), totals.minutes.averageHours());
		assertTrue(activity.pagerAdapter.calendarFragment.reportCard.averageWeekEndView.getText().toString().contains("111"));
	}

	@Test
	public void tappingABarOpensItsMeetingDate() throws Exception
	{
		assertTrue(add(10, "121"));
		AttendanceListActivity activity = start();
		View chart = activity.pagerAdapter.calendarFragment.graphCard.chart;
		waitFor(() -> chart.getWidth() > 0);
		// A down and an up at the chart's centre tap the only entry's bar, which moves the
		// activity's date to day 10.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
		assertEquals(10, activity.monthDate.day);
	}

	@Test
	public void theSpreadsheetHasASectionPerMeetingWithItsTotals() throws Exception
	{
		assertTrue(add(6, "80"));
		assertTrue(add(13, "90"));
		assertTrue(add(9, "100"));
		assertTrue(add(17, "120"));
		AttendanceListActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_excel));
		// The export ends with two notifications, so both are awaited before the file is read.
		waitFor(() -> shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 2);
		Workbook book = new Workbook();
		// Loads the first file in the export folder. Rows 6 to 15 of column 2 span both sections:
		// 90 + 80 = 170 with average 85, and 120 + 100 = 220 with average 110.
		assertTrue(new FileHelper.DocumentFile(FileHelper.getExportXlsTarget(activity).getFile().listFiles()[0].getPath()).loadWorkbook(activity, book));
		Workbook.Sheet sheet = book.getSheet(1);
		List<String> attendance = new ArrayList<>();
		for(int row = 6; row <= 15; row++)
			attendance.add(sheet.getOrCreateRow(row).getStringValue(2, ""));
		// each meeting: its header row, its entries, then its totals and average
		assertEquals(Arrays.asList("", "90", "80", "170", "85", "", "120", "100", "220", "110"), attendance);
		// Column 0 of each section's header row holds its label.
		assertEquals(activity.getString(R.string.list_morning), sheet.getOrCreateRow(6).getStringValue(0, ""));
		assertEquals(activity.getString(R.string.list_evening), sheet.getOrCreateRow(11).getStringValue(0, ""));
	}

	@Test
	public void aSecondEntryOnTheSameDateIsRefused() throws Exception
	{
		assertTrue(add(6, "80"));
		// The same date again: save reports false and the list keeps only the first entry.
		assertFalse(add(6, "90"));
		shows(start(), 80);
	}

	@Test
	public void editsAndDeletesEntries() throws Exception
	{
		assertTrue(add(6, "80"));
		assertTrue(add(9, "100"));
		AttendanceListActivity activity = start();
		shows(activity, 80, 100);
		// Position 0 is a section header, so position 1 is the first entry, the one with 80.
		long midweek = idOf(activity, 1);
		Bundle entry = ServiceLauncher.loadServiceBundle(midweek, activity);
		// Saving with the loaded bundle updates the same id to 85 instead of adding a row.
		assertTrue(save(new Intent().putExtras(entry), "85"));
		assertEquals(85, ServiceLauncher.loadServiceBundle(midweek, activity).getInt("Attendance"));

		AttendanceDetailSave screen = Robolectric.buildActivity(AttendanceDetailSave.class,
				new Intent(activity, AttendanceDetailSave.class).putExtras(entry)).setup().get();
		// Delete asks for confirmation, and after the confirmation the entry cannot be loaded by
		// its id.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.com_menu_delete));
		confirm();
		assertTrue(screen.isFinishing());
		assertNull(ServiceLauncher.loadServiceBundle(midweek, activity));

		// The context-menu handler acts on groupArgs, so it is set to the entry at position 3
		// before item 12 is chosen and confirmed.
		activity.groupArgs = ServiceLauncher.loadServiceBundle(idOf(activity, 3), activity);
		activity.onContextItemSelected(new RoboMenuItem(12));
		confirm();
		shows(activity);
	}

	@Test
	public void theSortToggleReversesTheList() throws Exception
	{
		assertTrue(add(6, "80"));
		assertTrue(add(13, "90"));
		AttendanceListActivity activity = start();
		shows(activity, 90, 80);
		// The sort item exists only once the options menu has been built.
		waitFor(() -> activity.sortAscItem != null);
		activity.onOptionsItemSelected(activity.sortAscItem);
		shows(activity, 80, 90);
		activity.onOptionsItemSelected(activity.sortAscItem);
		shows(activity, 90, 80);
	}

	@Test
	public void nextMonthAndTheYearViewShowTheirPeriod() throws Exception
	{
		assertTrue(add(9, "100"));
		assertTrue(add(10, "121"));
		AttendanceListActivity activity = start();
		// The following month holds no entries. Item 5 of the group list then shows one summary
		// row for the period: two weekend meetings, whose average is 111.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_next));
		shows(activity);
		activity.groupAdapter.selectItem(5, false);
		waitFor(() -> activity.pagerAdapter.reportFragment.adapter.getCount() == 1);
		Cursor month = (Cursor)activity.pagerAdapter.reportFragment.adapter.getItem(0);
		assertEquals(2, month.getInt(month.getColumnIndex("MeetingsWeekEnd")));
		assertEquals(111, month.getInt(month.getColumnIndex("AverageWeekEnd")));
	}

	@Test
	public void aLongPressOnAGroupRenamesOrDeletesIt() throws Exception
	{
		PublisherDatabase db = new PublisherDatabase(RuntimeEnvironment.getApplication(), false);
		db.open();
		long north = db.insertGroup("North");
		AttendanceListActivity activity = start();
		// Id 0 is refused, so only a real group offers rename or delete.
		assertFalse(activity.onDrawerItemLongClicked(new ChartDataSet(0, "", "")));
		assertTrue(activity.onDrawerItemLongClicked(new ChartDataSet((int)north, "North", "")));
		((TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtInput)).setText("South");
		confirm();
		Cursor groups = db.queryPublisherGroups();
		assertTrue(groups.moveToFirst());
		assertEquals("South", groups.getString(1));
		activity.onDrawerItemLongClicked(new ChartDataSet((int)north, "South", ""));
		// The neutral button of the same dialog leads to a delete confirmation. Confirming removes
		// the group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		assertEquals(0, db.queryPublisherGroups().getCount());
		db.closeAll();
	}
}
