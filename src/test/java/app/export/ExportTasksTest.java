/*
 * Runs each spreadsheet, KML and share export task through run() against the data setUp writes,
 * then reads back the single file left in the export folder. setUp fills the database and closes
 * it, so a test that adds rows opens a new PublisherDatabase and closes it before starting a task.
 * written() requires exactly one file per extension, so a test that exports twice deletes the
 * first file. Cells are read with sheet() and text() by spreadsheet row number and by column
 * counted from 0 for column A, so cell (6, 1) is B6.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils.GroupItem;
import com.service.secretary.AttendanceExportTask;
import com.service.secretary.CardReportCongregationTotal;
import com.service.secretary.ExportReportTask;
import com.service.secretary.MainActivity;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.ReportExportTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import app.db.DrawerAdapter.ChartDataSet;
import data.Workbook;
import file.export.FileHelper;
import file.export.FileHelper.ExportAction;

/**
 * Each export run from its task over two publishers (Ann, a regular pioneer with a place, and
 * Bob), their reports of March 2024 and two attendance entries; the written file is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExportTasksTest {
    /**
     * ServiceDate months count from 0, as the January test shows with month 0, so (2024, 2, 1) is
     * 1 March 2024, the month every task here exports.
     */
    static final ServiceDate MARCH = new ServiceDate(2024, 2, 1);
    Activity activity;
    /**
     * Ann's row id is kept for tests that add her reports later; Bob's id stays local to setUp.
     */
    long ann;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The database is closed again at the end of setUp, before any task reads the data.
        PublisherDatabase db = new PublisherDatabase(activity, true);
        db.open();
        ContentValues values = new ContentValues();
        values.put("FirstName", "Ann");
        values.put("LastName", "Example");
        // This value makes Ann the regular pioneer named in the class comment, whom the
        // pioneer-only exports below select.
        values.put("Pioneer", 2);
        values.put("Street", "1 Main St");
        values.put("City", "Springfield");
        // The four corners bound Ann's place, and the KML test expects their centre: longitude (20
        // + 20.4) / 2 = 20.2 and latitude (10 + 10.2) / 2 = 10.1.
        values.put("dbl_SW_Latitude", 10.0);
        values.put("dbl_SW_Longitude", 20.0);
        values.put("dbl_NE_Latitude", 10.2);
        values.put("dbl_NE_Longitude", 20.4);
        ann = db.insertPublisher(values);
        // Bob gets only a name, with no address or place, so the KML export has no Placemark for
        // him.
        long bob = db.insertPublisher("Bob Sample");
        // Ann reports 50 hours 30 minutes, which the sheets write as 50.5 and the shared text as
        // 50:30. The leading 4, like Bob's 2 below, is the placement count the totals test reads.
        db.saveReport(ann, MARCH, 4, 1, 50, 30, 6, 2, 0, 2, 0, "note");
        db.saveReport(bob, MARCH, 2, 0, 10, 0, 3, 1, 0, 0, 0, null);
        // The Wednesday value of 80 is a midweek meeting and the Sunday value of 95 is a weekend
        // one.
        db.saveAttendance(0, new ServiceDate(2024, 2, 6), 80, null, null); // Wednesday
        db.saveAttendance(0, new ServiceDate(2024, 2, 10), 95, null, null); // Sunday
        db.closeAll();
    }

    /** The only file of the extension in the export folder. */
    File written(String extension) {
        // Only names with the given extension are matched, so KML and spreadsheet outputs don't
        // collide. A second match fails the count assertion.
        File[] files = FileHelper.getExportXlsTarget(activity).getFile().listFiles((d, n) -> n.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Loads the single xlsx file and returns sheet 1. Sheets are numbered from 1, and the import
     * workbook test reads reports at 1 and publishers at 2.
     */
    Workbook.Sheet sheet() throws Exception {
        Workbook book = new Workbook();
        try (FileInputStream in = new FileInputStream(written(".xlsx"))) {
            book.load(in);
        }
        return book.getSheet(1);
    }

    /**
     * A cell that was never written yields the null default, which the list tests assert to show
     * that no further name was written.
     */
    static String text(Workbook.Sheet sheet, int row, int column) {
        return sheet.getOrCreateRow(row).getStringValue(column, null);
    }

    @Test
    public void pioneerReportWritesDecimalHoursAndYearlyGoal() throws Exception {
        // GroupItem(0) with Export writes the month's pioneer report, and the file is read right
        // after run() returns.
        new ReportExportTask(activity, MARCH, new GroupItem(0), ExportAction.Export).run();
        Workbook.Sheet sheet = sheet();
        assertEquals("Ann Example", text(sheet, 6, 0));
        // Row 6 is the first data row, so B6 holds Ann's 50 hours 30 minutes as 50.5.
        assertEquals("50.5", text(sheet, 6, 1));
        // C6 holds the yearly goal of 840.
        assertEquals("840", text(sheet, 6, 2));
        // D6 holds the remaining hours, C6 - B6 = 840 - 50.5, with the IF flooring it at 0. The
        // less-than sign is stored in its XML-escaped form.
        assertEquals("IF(C6-B6&lt;0, 0 ,C6-B6)", sheet.getOrCreateRow(6).findCell(3).formula.formulaText);
        // getNotificationChannel returns null for an unknown channel, so the assertion fails
        // unless the notification posted under id -12 names a channel that was created.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // posted on a channel that exists
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getNotification(-12).getChannelId()));
    }

    @Test
    public void pioneerReportCountsTheYearsLdcHoursOnce() throws Exception {
        PublisherDatabase db = new PublisherDatabase(activity, true);
        db.open();
        // This is Ann's March report again, with 5 where setUp's report had 0.
        db.saveReport(ann, MARCH, 4, 1, 50, 30, 6, 2, 5, 2, 0, "note"); // with 5 LDC hours
        db.closeAll();
        new ReportExportTask(activity, MARCH, new GroupItem(0), ExportAction.Export).run();
        Workbook.Sheet sheet = sheet();
        // the year's LDC hours follow the month's, and the remainder takes off hours and LDC hours
        assertEquals("Year LDC hours", text(sheet, 5, 3));
        // The inserted column D holds 5, the LDC hours of the single March report.
        assertEquals("5", text(sheet, 6, 3));
        // Because column D is now taken, the goal moves to E and the remainder to F, so LDC hours
        // also reduce the hours still needed.
        assertEquals("IF(E6-B6-D6&lt;0, 0 ,E6-B6-D6)", sheet.getOrCreateRow(6).findCell(5).formula.formulaText);
    }

    @Test
    public void namesExportListsBothPublishers() throws Exception {
        // Item 0 with the names menu id lists every publisher, one per row from row 6, with the
        // first name in column A and the last name in column B.
        new ContactExportTask(new PublisherListFragment(), activity, 0, null, null, 0, MARCH, "List",
                R.id.menu_export_names, ExportAction.Export, "Publishers").run();
        Workbook.Sheet sheet = sheet();
        assertEquals("Ann", text(sheet, 6, 0));
        assertEquals("Example", text(sheet, 6, 1));
        assertEquals("Bob", text(sheet, 7, 0));

        // the auxiliary pioneers' list (item 32) exports only Bob, who applied for the month
        written(".xlsx").delete();
        PublisherDatabase db = new PublisherDatabase(activity, true);
        db.open();
        // ann + 1 is Bob's id because he was inserted right after Ann, and this call records him
        // for March.
        db.addPublishers(MARCH, String.valueOf(ann + 1));
        db.closeAll();
        // The call is the same except for item 32, so the list item alone changes who is selected.
        new ContactExportTask(new PublisherListFragment(), activity, 0, null, null, 32, MARCH, "List",
                R.id.menu_export_names, ExportAction.Export, "Publishers").run();
        sheet = sheet();
        assertEquals("Bob", text(sheet, 6, 0));
        // An empty row 7 shows that Ann was left out.
        assertEquals(null, text(sheet, 7, 0));

        // the regular pioneers' card of a past month (item 15) exports only Ann, who reported as one
        written(".xlsx").delete();
        new ContactExportTask(new PublisherListFragment(), activity, 0, null, null, 15, MARCH, "List",
                R.id.menu_export_names, ExportAction.Export, "Publishers").run();
        sheet = sheet();
        assertEquals("Ann", text(sheet, 6, 0));
        assertEquals(null, text(sheet, 7, 0));
    }

    @Test
    public void kmlHasAPlacemarkForThePublisherWithAPlace() throws Exception {
        // Only Ann has a bounding box, so a single Placemark is expected.
        new GpsKmlTask(null, activity, 0, null, 0, MARCH, ExportAction.Export).run();
        Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(written(".kml"));
        NodeList placemarks = kml.getElementsByTagName("Placemark");
        assertEquals(1, placemarks.getLength());
        assertEquals("Ann Example", kml.getElementsByTagName("name").item(0).getTextContent());
        // KML coordinates are longitude, latitude and altitude, so this is the centre of Ann's box
        // at altitude 0.
        assertEquals("20.2,10.1,0", kml.getElementsByTagName("coordinates").item(0).getTextContent());
    }

    @Test
    public void attendanceListWritesEachMeeting() throws Exception {
        // One entry is written per saved attendance, the 6 March meeting before the 10 March one,
        // with attendance in column C.
        new ReportTableTask(activity, new ChartDataSet(0, "", ""), MARCH, 1, true, ExportAction.Export).run();
        Workbook.Sheet sheet = sheet();
        // each after its meeting's section row
        assertEquals("80", text(sheet, 7, 2));
        assertEquals("95", text(sheet, 9, 2));
    }

    @Test
    public void attendanceTableSumsWeeks() throws Exception {
        // The export folder is passed in directly, and it is the same folder written() searches.
        new AttendanceExportTask(activity, MARCH, new ChartDataSet(0, "", ""), 1,
                FileHelper.getExportXlsTarget(activity), ExportAction.Export).run();
        Workbook.Sheet sheet = sheet();
        // the midweek meeting of week 1 on the first row, the weekend meeting of week 2 below
        assertEquals("80", text(sheet, 6, 1));
        assertEquals("95", text(sheet, 7, 2));
    }

    /** The month's totals card over the month's reports. */
    CardReportCongregationTotal totalsCard() {
        // The card has no parent view and is bound to the month's data bundle from loadBundle.
        CardReportCongregationTotal card = new CardReportCongregationTotal(activity, null);
        PublisherDatabase db = new PublisherDatabase(activity, true);
        db.open();
        card.bind(db.loadBundle(MARCH, 1, 0, false));
        db.closeAll();
        // Both card tests use the total over all kinds as the card's data.
        card.data = card.report.total;
        return card;
    }

    @Test
    public void congregationTotalsCountReportsPerKind() throws Exception {
        CardReportCongregationTotal card = totalsCard();
        // The task receives nothing but the card.
        new ExportReportTask(card).run();
        Workbook.Sheet sheet = sheet();
        // publishers (Bob), then regular pioneers (Ann): report count and placements
        assertEquals("1", text(sheet, 4, 1));
        assertEquals("2", text(sheet, 4, 2));
        assertEquals("4", text(sheet, 5, 2));
        // Cell B8 adds up the report counts of the kind rows 4 to 7.
        assertEquals("SUM(B4:B7)", sheet.getOrCreateRow(8).findCell(1).formula.formulaText);
    }

    @Test
    public void congregationTotalsAreSharedAsText() throws Exception {
        CardReportCongregationTotal card = totalsCard();
        card.findViewById(R.id.btnShare).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Text message
        // The share wraps the send intent in a chooser, and the chooser's EXTRA_INTENT carries the
        // text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Hours are shown as hours:minutes, so Ann's 50 h 30 min becomes 50:30, and the text must
        // contain no '<'.
        assertTrue(text, text.contains("50:30\n") && !text.contains("<"));
    }

    @Test
    public void s1SheetCountsPublishersAndRegularPioneers() throws Exception {
        // The S-1 sheet for March is written by the static helper without a task object.
        MainActivity.exportS1Report(activity, MARCH);
        Workbook.Sheet sheet = sheet();
        // Row 6 holds Bob's 1 and 2, and row 8 holds Ann's 1 and 4.
        assertEquals("1", text(sheet, 6, 1));
        assertEquals("2", text(sheet, 6, 2));
        assertEquals("1", text(sheet, 8, 1));
        assertEquals("4", text(sheet, 8, 2));
        assertEquals("Active publishers: 2", text(sheet, 11, 0));
        // The average of 95 is the single Sunday meeting. If the Wednesday 80 were included, it
        // would be (80 + 95) / 2 = 87.5.
        assertEquals("Average: 95", text(sheet, 11, 6));
    }

    @Test
    public void groupReportSumsTheMonthAndIsShared() throws Exception {
        // The Share action writes the file and then starts a chooser, which the last assertion
        // checks.
        new ShareTask(activity, "Group", new GroupItem(0), MARCH, 1, 0, ExportAction.Share).run();
        Workbook.Sheet sheet = sheet();
        // kind 0: the publishers' reports (Bob), without the regular pioneer's
        assertEquals("2", text(sheet, 6, 1));
        // The columns follow Bob's saveReport values: B = 2, D = 10 hours and G = 1.
        assertEquals("10", text(sheet, 6, 3));
        assertEquals("1", text(sheet, 6, 6));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void publisherReportIsSharedAsXlsx() throws Exception {
        PublisherDatabase db = new PublisherDatabase(activity, true);
        db.open();
        // A January 2024 report gives the card a month 0, which lands on row 6 before March.
        db.saveReport(ann, new ServiceDate(2024, 0, 1), 1, 0, 5, 0, 0, 0, 0, 2, 0, null);
        db.closeAll();
        new ReportShareTask(activity, ExportAction.Share, ann, MARCH, 5, "Ann Example", null).run();
        Workbook.Sheet sheet = sheet();
        // January, month 0, is a month like the others
        assertTrue(text(sheet, 6, 0).startsWith(DateUtils.getMonthName(activity, 0)));
        // March follows on row 7, with 4 placements in column B and 50.5 hours in column D.
        assertEquals("4", text(sheet, 7, 1));
        assertEquals("50.5", text(sheet, 7, 3));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void readyToImportPublishersAreSent() throws Exception {
        // The Send action writes the publishers' import sheet and starts an activity for it; only
        // that some activity started is checked.
        new ImportSendTask(null, activity, ExportAction.Send, 0, null, 0, MARCH, "Import", "March").run();
        Workbook.Sheet sheet = sheet();
        // Row 1 holds the headers, so publishers start on row 2 with the first name in column B.
        assertEquals("IMPORT_PUBLISHERS_CS", sheet.name);
        assertEquals("Ann", text(sheet, 2, 1));
        assertEquals("Bob", text(sheet, 3, 1));
        // The headers in columns 15 and 16 fix where the phone numbers sit.
        assertEquals("Home phone", text(sheet, 1, 15));
        assertEquals("Work phone", text(sheet, 1, 16));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readyToImportWorkbookHoldsReportsThenPublishers() throws Exception {
        // Item 10, the false flag and the tag produce a two-sheet workbook.
        new ImportTask(null, activity, ExportAction.Send, 0, null, 10, MARCH, false, "Import", "March",
                "tag").run();
        Workbook book = new Workbook();
        try (FileInputStream in = new FileInputStream(written(".xlsx"))) {
            book.load(in);
        }
        Workbook.Sheet reports = book.getSheet(1);
        assertEquals("IMPORT_REPORTS_CS", reports.name);
        // Report rows start below the header, with the publisher's full name in column A.
        assertEquals("Ann Example", text(reports, 2, 0));
        assertEquals("3", text(reports, 2, 2));
        assertEquals("IMPORT_PUBLISHERS_CS", book.getSheet(2).name);
    }
}
