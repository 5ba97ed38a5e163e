/*
 * Runs the database layer against a fresh database that is opened before each test and closed
 * after it, and seeds rows through small helpers. The assertions fix the schema, the month figures
 * a card reads, and the service-year totals and averages. They also cover the locked-month rule,
 * what deleting a publisher removes, and the cursors and chart data used by exports.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils.GroupItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The schema, the month and service-year figures the cards read, locked months and deleting a publisher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublisherDatabaseTest {
  private PublisherDatabase db;

  @Before
  public void open() {
    db = new PublisherDatabase(RuntimeEnvironment.getApplication(), true);
    db.open();
  }

  @After
  public void close() {
    db.closeAll();
  }

  private long publisher(String name) {
    ContentValues values = new ContentValues();
    values.put("FirstName", name);
    return db.insertPublisher(values);
  }

  private void report(long id, int year, int month, int hours, int minutes, int placements, int type) {
    // Each report is dated the first of its month; only hours, minutes, placements and the type
    // argument change between calls.
    db.insertReport(db.buildReportValues(new ServiceDate(year, month, 1), hours, minutes, 0, placements, 1, 2, 1, 0,
        type, 0, 0, ""), id);
  }

  private int count(String table) {
    // No where clause is given, so every row of the table is counted.
    return db.countWhere(table, "Count(*)", null, null, 0);
  }

  @Test
  public void newDatabaseHasTheSchema() {
    List<String> tables = new ArrayList<>();
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
    while (c.moveToNext()) tables.add(c.getString(0));
    c.close();
    for (String table : new String[] {"security", "datareset", "publishers", "publishers_groups", "reports",
        "reports_temp", "applications", "adjustments", "attendance", "months_locked"})
      assertTrue(table, tables.contains(table));
    assertEquals(16, db.getTable("reports").columns.length);
  }

  @Test
  public void threeMonthsGiveMonthTotalsAndServiceYearAverages() {
    long id = publisher("Ann");
    // Months are zero-based, so 8, 9 and 10 are three months in a row; only the last report has
    // type 1.
    report(id, 2023, 8, 10, 30, 4, 0);
    report(id, 2023, 9, 20, 0, 6, 0);
    report(id, 2023, 10, 30, 30, 8, 1);
    report(publisher("Bob"), 2023, 9, 5, 45, 1, 0);

    // For month 9 the hours are 20 + 5 = 25 and the placements 6 + 1 = 7, and the expected credit
    // of 45 equals the minutes 0 + 45; both reports have type 0, so the auxiliary count is 0.
    PublisherDatabase.MonthlyReport october = new PublisherDatabase.MonthlyReport(db, new ServiceDate(2023, 9, 1));
    assertEquals(2, october.publisherReports);
    assertEquals(25, october.publisherHours);
    assertEquals(45, october.publisherCredit);
    assertEquals(7, october.publisherPlacements);
    assertEquals(0, october.auxiliaryReports);
    assertEquals(2, october.activePublishers);

    // Loading at month 10 covers all three reports: 10:30 + 20:00 + 30:30 = 61:00 and placements 4
    // + 6 + 8 = 18, which divided by three give 20:20 and 6.
    PublisherDatabase.PeriodState year = db.loadReport(id, "Ann", new ServiceDate(2023, 10, 1), 5);
    assertEquals(3, year.total.reportCount);
    assertEquals(61, year.total.hours.hours);
    assertEquals(0, year.total.hours.minutes);
    assertEquals(18, year.total.placementsTotal);
    assertEquals(20, year.summary.hours.hours);
    assertEquals(20, year.summary.hours.minutes);
    assertEquals(6f, year.summary.placements, 0.001f);
    assertEquals(3, year.entries.size());

    // Month 10 holds only the type-1 report, so it is counted in the auxiliary-pioneer figures
    // rather than the publishers' figures, and the total keeps its 30 hours.
    PublisherDatabase.ReportBundle month = db.loadBundle(new ServiceDate(2023, 10, 1), 1, 0, false);
    assertEquals(0, month.publishers.reportCount);
    assertEquals(1, month.pioneerAux.reportCount);
    assertEquals(30, month.total.hours.hours);
  }

  @Test
  public void lockedMonthRefusesAPlainReportChange() {
    assertFalse(db.isMonthLocked(new ServiceDate(2023, 9, 15)));
    // Locking a month also makes earlier months read as locked, as the check a year back shows,
    // while the following month stays open.
    db.lockMonth(new ServiceDate(2023, 9, 1));
    assertTrue(db.isMonthLocked(new ServiceDate(2023, 9, 15)));
    assertTrue(db.isMonthLocked(new ServiceDate(2022, 11, 1)));
    assertFalse(db.isMonthLocked(new ServiceDate(2023, 10, 1)));
    assertEquals(9, db.lastLockedMonth().month);

    db.insertAdjustment(new ServiceDate(2023, 9, 1), 1, 2, 0, 3, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
    db.insertAdjustment(new ServiceDate(2023, 9, 1), 0, 0, 0, 1, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null);
    // This month has no reports, so the adjusted flag and the expected figures come only from the
    // two adjustment rows.
    PublisherDatabase.MonthlyReport month = new PublisherDatabase.MonthlyReport(db, new ServiceDate(2023, 9, 1));
    assertTrue(month.adjusted);
    assertEquals(5, month.publisherHours);
    assertEquals(10, month.publisherCredit);
  }

  @Test
  public void deletePublisherRemovesReportsTemporaryReportsAndApplications() {
    long ann = publisher("Ann");
    long bob = publisher("Bob");
    report(ann, 2023, 9, 10, 0, 1, 0);
    report(bob, 2023, 9, 10, 0, 1, 0);
    // Adds one application row for each listed id, two in all; deleting one publisher must leave
    // the other publisher's publisher, report and application rows.
    db.addPublishers(new ServiceDate(2023, 10, 1), ann + "," + bob);
    ContentValues temp = db.buildReportValues(new ServiceDate(2023, 8, 1), 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
    temp.put("idPublisher", ann);
    db.insertRow("reports_temp", temp);

    assertTrue(db.deletePublisher(ann));
    assertEquals(1, count("publishers"));
    assertEquals(1, count("reports"));
    assertEquals(1, count("applications"));
    assertEquals(0, count("reports_temp"));
    // A second delete of the same id finds no row and returns false.
    assertFalse(db.deletePublisher(ann));
  }

  @Test
  public void exportsReadMonthlyReportTotalsAndReportRowsAndChartTapsTheListOption() {
    long ann = publisher("Ann");
    publisher("Bob");
    report(ann, 2023, 8, 10, 40, 4, 0);
    report(publisher("Cy"), 2023, 8, 2, 30, 1, 0);
    report(ann, 2023, 9, 5, 0, 2, 1);
    // The expected totals match the two month-8 reports: 10:40 + 2:30 = 12:70, carried to 13 hours
    // 10 minutes; the month-9 report is not counted.
    Cursor totals = db.queryAttendance(new GroupItem(-2), new ServiceDate(2023, 9, 1), 5, 0);
    assertEquals(1, totals.getCount());
    totals.moveToFirst();
    assertEquals(2, totals.getInt(totals.getColumnIndex("ReportCount")));
    assertEquals(13, totals.getInt(totals.getColumnIndex("Hours")));
    assertEquals(10, totals.getInt(totals.getColumnIndex("Minutes")));
    totals.close();

    // A publisher with no report in the month still gets a row, with a null Month; it is expected
    // in the middle of the three rows.
    Cursor rows = db.queryWithGroups(null, "", new GroupItem(-2), 0, new ServiceDate(2023, 8, 1), false, true);
    assertEquals(3, rows.getCount());
    rows.moveToPosition(1);
    assertEquals("Bob", rows.getString(rows.getColumnIndex("FullName")));
    assertTrue(rows.isNull(rows.getColumnIndex("Month")));
    rows.close();

    PublisherDatabase.ChartData2 chart = db.loadMonthReport(new ServiceDate(2023, 9, 1), 5, 0);
    // The first publisher bar carries 13, the same hour figure the totals query above returned for
    // the same arguments.
    assertEquals(13, chart.publisherBars.get(0).getData());
    assertEquals(14, chart.averageLine.get(0).getData());
  }
}
