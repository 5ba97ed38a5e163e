/*
 * Builds the attendance spreadsheet by pairing a CursorColumns layout with a CellCallback whose
 * hooks the export calls as it walks the cursor. In the per-meeting branch, isSkipped writes
 * section headers, weekday numbers and notes itself, keeps running totals and distinct weekdays
 * per section, and appends totals through AttendanceReportFragment.fillAttendanceRows when a
 * section spans more than one weekday. In the monthly branch, isSkipped writes month names,
 * meeting counts and per-row average formulas, onCell builds the formats and the row 4 section
 * titles, and onRow writes a totals row of sums and ratios. Each callback keeps its formats and
 * counters in its own fields, so one callback serves one export.
 */
package app.export;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import app.db.DrawerAdapter.ChartDataSet;
import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook.CellAlignment;
import data.Workbook.CellFormat;
import data.Workbook.Color;
import data.Workbook.Fill;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;
import file.export.FileHelper;
import file.export.FileHelper.ExportAction;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Runs one attendance export: opens the database, queries the attendance list and hands the cursor
 * to FileHelper.exportCursorToFile. reportType 1 gives a per-meeting list split into sections; any other
 * value gives a monthly summary.
 */
public class ReportTableTask implements Runnable {
    public final ServiceDate period;
    public final int reportType;
    /**
     * Used only to choose what the query returns; the callbacks don't read it.
     */
    public final boolean showDetails;
    public final Activity activity;
    public final ExportAction exporter;
    /**
     * Passed to the query and to computeSlot; an id other than 0 makes options.name the column
     * label, and only id 0 makes notes carry the group description.
     */
    public final ChartDataSet options;

    @Override
    public void run() {
        Activity activity = this.activity;
        PublisherDatabase secretary = new PublisherDatabase(activity, true);
        Cursor cursor = null;

        try {
            secretary.open();

            // The columns returned depend on reportType: the per-meeting layout reads _id,
            // DayofWeek, Meeting, Attendance, Attendance2, Day, Notes and GroupDesc, while the
            // monthly layout reads Month and the MidWeek and WeekEnd column sets.
            cursor = secretary.queryAttendanceSections(options, period, reportType, showDetails);
            String title = activity.getString(R.string.report_congregation);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            // This flag decides whether Attendance2 columns exist and, with them, the widths of
            // merged header cells in both branches.
            boolean attendance2Enabled = GeneralPreference.getAttendance2Enabled(settings);
            String attendanceLabel2 = GeneralPreference.getAttendance2Title(activity);

            // reportType 1 gives the per-meeting list; every other value, including 0, takes the
            // monthly branch.
            if (reportType == 1) {
                CellCallback callback = new CellCallback() {
                    // Both formats stay null until onCell styles a DayofWeek cell; isSkipped
                    // assigns them to header cells and passes headerFormat on.
                    CellFormat rowFormat;
                    CellFormat headerFormat;
                    // These counters cover the current meeting section only and are reset whenever
                    // a new header row is met.
                    int attendanceTotal;
                    int attendance2Total;
                    int meetingCount;
                    boolean[] dayAttendance;

                    {
                        attendanceTotal = 0;
                        attendance2Total = 0;
                        meetingCount = 0;
                        // One slot per weekday, indexed by getWeekday(cursor) - 1, so every row
                        // with an Attendance value must give a weekday from 1 to 5, or the index
                        // throws.
                        dayAttendance = new boolean[]{false, false, false, false, false};
                    }

                    @Override
                    public void onCell
                    (Sheet sheet, Cursor cursor, int field, Cell cell, Row row) {
                        // The formats are created only when the DayofWeek cell is styled.
                        // isSkipped uses rowFormat and headerFormat, so they stay null until then.
                        if (field == cursor.getColumnIndex("DayofWeek")) {
                            // The header format is bold, and the row format shares that font and
                            // adds a solid light fill, used for section header cells.
                            headerFormat = sheet.addCellFormat();
                            headerFormat.font = sheet.workbook.getBoldFont();
                            rowFormat = sheet.addCellFormat();
                            rowFormat.font = headerFormat.font;
                            rowFormat.fill = sheet.workbook.addSolidFill
                                    (new Color("#e4dfef"));
                        }
                    }

                    @Override
                    public boolean isSkipped
                    (Sheet sheet, Cursor cursor, int field, int column, Row row) {
                        // rows with id 0 start a new meeting section
                        if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                            if (field == cursor.getColumnIndex
                                    ("Meeting")) {
                                // Totals for the previous section are written only when it covered
                                // more than one distinct weekday; for example, attendance on days
                                // 2 and 4 gives meetingCount 2 and a totals block, while a single
                                // day gives none. The new header is then placed two rows further
                                // down.
                                if (meetingCount > 1) {
                                    AttendanceReportFragment.fillAttendanceRows
                                            (sheet, column, row, activity, headerFormat,
                                                    attendance2Enabled, attendanceTotal,
                                                    attendance2Total, meetingCount);
                                    row = sheet.getOrCreateRow(row.index + 2);
                                }

                                // Reset so the new section counts only its own meetings and
                                // attendance.
                                attendanceTotal = 0;
                                attendance2Total = 0;
                                meetingCount = 0;
                                dayAttendance = new boolean[]{
                                        false, false, false, false, false};

                                // The Meeting value picks the label: 0 gives the morning text and
                                // any other value the evening text.
                                int mode = cursor.getInt(field);
                                int resId = (mode == 0) ?
                                        R.string.list_morning : R.string.list_evening;
                                // The header covers every visible column: with Attendance2
                                // enabled, cells 0 to 5 are filled and merged; without it, cells 0
                                // to 4.
                                int columnCount = attendance2Enabled ? 5 : 4;

                                String label = activity.getString(resId);
                                Cell cell = row.addString(0, label);
                                cell.style = rowFormat;

                                for (int c = 1; c <= columnCount; c++) {
                                    cell = row.addCell(c);
                                    cell.style = rowFormat;
                                }

                                // The extra height and the merge make the section label one wide
                                // row across the table.
                                row.setHeightOffset(15f);
                                sheet.addMergeCell(0, row.index, columnCount, row.index);
                            }
                        } else if (field == cursor.getColumnIndex("DayofWeek")) {
                            // The stored DayofWeek value is replaced by the weekday number from
                            // getWeekday.
                            row.addInteger(column, AttendanceReportFragment.getWeekday(cursor));
                        } else if (field == cursor.getColumnIndex
                                ("Meeting")) {
                            // the meeting is shown in the section header row
                        } else if (field == cursor.getColumnIndex("Attendance")) {
                            // The sum grows on every row, but each weekday counts once toward
                            // meetingCount; two rows on weekday 3 add one meeting. Returning false
                            // lets the exporter still write the value.
                            attendanceTotal += cursor.getInt(field);
                            int day = AttendanceReportFragment.getWeekday(cursor) - 1;
                            if (!dayAttendance[day]) {
                                meetingCount++;
                                dayAttendance[day] = true;
                            }
                            return false;
                        } else if (field == cursor.getColumnIndex("Attendance2")) {
                            // Attendance2 is only summed; weekday counting is done by the
                            // Attendance branch alone.
                            attendance2Total += cursor.getInt(field);
                            return false;
                        } else if (field == cursor.getColumnIndex("Notes")
                                && options.id == 0) {
                            String group = cursor.getString
                                    (cursor.getColumnIndex("GroupDesc"));
                            String note = cursor.getString(field);
                            String value = StringUtils.formatNote(activity, group, note);
                            Cell cell = row.addCell(column);
                            cell.setSharedString(value);
                        } else {
                            return false;
                        }

                        // Returning true tells the exporter that this field was handled or left
                        // empty here.
                        return true;
                    }

                    @Override
                    public void onRow(Sheet sheet, Cursor cursor, int field, int column, Row row) {
                        // isSkipped writes totals only when the next section header arrives. This
                        // uses the current section's counts under the same more-than-one-weekday
                        // rule.
                        if (meetingCount > 1 && field == cursor.getColumnIndex
                                ("Meeting")) {
                            AttendanceReportFragment.fillAttendanceRows(sheet, column, row, activity, headerFormat,
                                    attendance2Enabled, attendanceTotal, attendance2Total, meetingCount);
                        }
                    }
                };

                // The order of addColumn calls fixes the column positions; Meeting has an empty
                // title and zero width but is still read by isSkipped to pick the section label.
                CursorColumns columns = new CursorColumns(activity, cursor);
                columns.addColumn("DayofWeek",
                        activity.getString(R.string.list_day), 1.5f);
                columns.addColumn("Meeting", "", 0f);
                columns.addColumn("Attendance",
                        columns.context.getString(R.string.list_attendance), 1.8f);
                if (attendance2Enabled) {
                    columns.addColumn("Attendance2",
                            attendanceLabel2, 1.8f);
                }
                columns.addColumn("Day",
                        columns.context.getString(R.string.list_day_date), 1.5f);
                columns.addColumn("Notes",
                        columns.context.getString(R.string.note_tab), 4.0f);

                // The per-meeting sheet uses period.getTitle(activity), while the monthly branch
                // uses getDefaultTitle.
                String sheetName = period.getTitle(activity);

                if (options.id != 0) {
                    columns.label = options.name;
                }
                {
                    // The slot comes from the options and period with 106 here, against 107 in the
                    // monthly branch, and registerAttendanceTab runs before the export starts.
                    int slot = ServiceLauncher.computeSlot(options, period, 106);
                    ServiceLauncher.registerAttendanceTab(activity);
                    FileHelper.exportCursorToFile
                            (exporter, cursor, columns, null, callback,
                                    activity, title, sheetName, slot,
                                    R.drawable.ic_sofa_white_24dp, null, "attendance");
                }
            } else {
                CellCallback callback = new CellCallback() {
                    // All six formats are null until onCell meets the Month field; the other
                    // branches of onCell, onRow and isSkipped read them afterwards.
                    CellFormat sectionStyle;
                    CellFormat valueStyle;
                    CellFormat monthStyle;
                    CellFormat averageStyle;
                    CellFormat decimalStyle;
                    CellFormat decimalAverageStyle;

                    @Override
                    public void onRow
                    (Sheet sheet, Cursor cursor, int field, int column, Row row) {
                        if (field == cursor.getColumnIndex
                                ("Month")) {
                            // The Month column of the totals row holds the total label instead of
                            // a month name.
                            String total = activity.getString
                                    (R.string.button_total);
                            Cell cell = row.addCell(column);
                            cell.setSharedString(total);
                            cell.style = decimalStyle;
                        } else if (field == cursor.getColumnIndex("Meetings".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                            // Meeting counts are summed from row 5 to the row above; with the
                            // totals row at index 17 the sum covers 5 to 16.
                            Cell cell = row.addSumFormula
                                    (column, 5, row.index - 1);
                            cell.style = averageStyle;
                        } else if (field == cursor.getColumnIndex("Average".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                            Cell cell;
                            // The average is the column to the left over the one two to the left,
                            // that is Attendance divided by Meetings; with Meetings at column 1
                            // and Average at 3 the formula divides column 2 by column 1.
                            String ref = row.cellRef(column - 1);
                            ref += "/";
                            ref += row.cellRef(column - 2);
                            cell = row.addFormula(column, ref);
                            cell.style = decimalStyle;
                        } else if (field == cursor.getColumnIndex("Average2".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                            Cell cell;
                            // Average2 sits four columns after Meetings in the order Meetings,
                            // Attendance, Average, Attendance2, Average2, so it divides column - 1
                            // by column - 4.
                            String ref = row.cellRef(column - 1);
                            ref += "/";
                            ref += row.cellRef(column - 4);
                            cell = row.addFormula(column, ref);
                            cell.style = decimalStyle;
                        } else {
                            // Every other column, that is Attendance and Attendance2, gets the
                            // same 5-to-previous-row sum.
                            Cell cell = row.addSumFormula
                                    (column, 5, row.index - 1);
                            cell.style = decimalStyle;
                        }
                    }

                    @Override
                    public void onCell
                    (Sheet sheet, Cursor cursor, int field, Cell cell, Row row) {
                        if (field == cursor.getColumnIndex
                                ("Month")) {
                            // All summary formats are built once, when the Month cell is styled.
                            // The Meetings branches below and isSkipped rely on them already
                            // existing.
                            Fill fill = sheet.getHeaderStyle().fill;
                            // The month style is bold, has a left border, uses the header fill and
                            // serves as the style of the section titles in row 4.
                            monthStyle = sheet.addCellFormat();
                            monthStyle.font = sheet.workbook.getBoldFont();
                            monthStyle.border = sheet.addBorder();
                            monthStyle.border.left.style = 4;
                            monthStyle.alignment = new CellAlignment
                                    (3);
                            monthStyle.fill = fill;

                            // The value style shares the month style's border object, so meeting
                            // counts get the same left edge.
                            valueStyle = sheet.addCellFormat();
                            valueStyle.border = monthStyle.border;

                            // The decimal style starts from the sheet's title style and takes a
                            // whole-number format; the per-row average style reuses that number
                            // format.
                            decimalStyle = sheet.getTitleStyle();
                            decimalStyle.numFormat = sheet.addNumberFormat("0");
                            decimalAverageStyle = sheet.addCellFormat();
                            decimalAverageStyle.numFormat = decimalStyle.numFormat;

                            // The section style copies the header style with left and bottom
                            // borders for the Meetings header cells; the average style copies the
                            // decimal style with left and top borders for the totals of meeting
                            // counts.
                            sectionStyle = sheet.copyCellFormat(sheet.getHeaderStyle());
                            sectionStyle.border = sheet.addBorder();
                            sectionStyle.border.left.style = 4;
                            sectionStyle.border.bottom.style = 4;
                            sectionStyle.fill = fill;

                            averageStyle = sheet.copyCellFormat(decimalStyle);
                            averageStyle.border = sheet.addBorder();
                            averageStyle.border.left.style = 4;
                            averageStyle.border.top.style = 4;
                        } else if (field == cursor.getColumnIndex("Meetings".concat("MidWeek"))) {
                            // The MidWeek title goes into row 4 above the Meetings column and is
                            // merged over colSpan further columns: 2 covers Meetings, Attendance
                            // and Average, while 4 also takes in the Attendance2 columns; with
                            // Meetings at column 1 and Attendance2 disabled, columns 1 to 3 are
                            // merged.
                            Row header = sheet.getOrCreateRow(4);
                            String title = activity.getString
                                    (R.string.list_morning);
                            Cell head = header.addString(cell.column, title);
                            head.style = monthStyle;
                            int colSpan = attendance2Enabled ? 4 : 2;
                            sheet.addMergeCell
                                    (cell.column, 4, cell.column + colSpan, 4);
                            cell.style = sectionStyle;
                        } else if (field == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                            // The same layout as the MidWeek title, with the evening text over the
                            // WeekEnd columns.
                            Row header = sheet.getOrCreateRow(4);
                            String title = activity.getString
                                    (R.string.list_evening);
                            Cell head = header.addString(cell.column, title);
                            head.style = monthStyle;
                            int colSpan = attendance2Enabled ? 4 : 2;
                            sheet.addMergeCell
                                    (cell.column, 4, cell.column + colSpan, 4);
                            cell.style = sectionStyle;
                        }
                    }

                    @Override
                    public boolean isSkipped
                    (Sheet sheet, Cursor cursor, int field, int column, Row row) {
                        if (field == cursor.getColumnIndex
                                ("Month")) {
                            // The month number from the cursor is written as its name from
                            // DateUtils.getMonthName.
                            String month = DateUtils.getMonthName(activity, cursor.getInt(field));
                            Cell cell = row.addCell(column);
                            cell.setSharedString(month);
                            return true;
                        } else if (field == cursor.getColumnIndex("Meetings".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                            // Meeting counts are written as integers with the bordered value
                            // style.
                            Cell cell = row.addInteger(column, cursor.getInt(field));
                            cell.style = valueStyle;
                            return true;
                        } else if (field == cursor.getColumnIndex("Average".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                            // field - 2 is the Meetings field, so the cursor must return Meetings,
                            // Attendance and Average in that order; a month with 0 meetings leaves
                            // the average empty instead of dividing by zero, and 4 meetings with
                            // attendance 120 gives 30.
                            int meetings = cursor.getInt(field - 2);
                            if (meetings != 0) {
                                int formulaColumn = column - 1;
                                String ref = row.cellRef(column - 1);
                                ref += "/";
                                // formulaColumn - 1 is column - 2, so the formula divides
                                // Attendance by Meetings in the same row.
                                ref += row.cellRef(formulaColumn - 1);
                                Cell cell = row.addFormula(column, ref);
                                cell.style = decimalAverageStyle;
                            }
                            return true;
                        } else if (field == cursor.getColumnIndex("Average2".concat("MidWeek")) ||
                                field == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                            // field - 4 is again the Meetings field, and formulaColumn - 1 is
                            // column - 4, so Attendance2 is divided by the same meeting count.
                            int meetings = cursor.getInt(field - 4);
                            if (meetings != 0) {
                                int formulaColumn = column - 3;
                                String ref = row.cellRef(column - 1);
                                ref += "/";
                                ref += row.cellRef(formulaColumn - 1);
                                Cell cell = row.addFormula(column, ref);
                                cell.style = decimalAverageStyle;
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                };

                // The monthly layout is Month and then, for MidWeek and WeekEnd in turn, Meetings,
                // Attendance and Average, with Attendance2 and Average2 added when enabled; the
                // column offsets used by the formulas depend on this order.
                CursorColumns columns = new CursorColumns(activity, cursor);
                columns.addColumn("Month",
                        columns.context.getString(R.string.report_month), 1.7f);

                columns.addColumnFromRow
                        ("Meetings".concat("MidWeek"),
                                R.string.report_meetings, 1.5f);
                columns.addColumnFromRow
                        ("Attendance".concat("MidWeek"),
                                R.string.list_attendance, 1.5f);
                columns.addColumnFromRow
                        ("Average".concat("MidWeek"),
                                R.string.list_average, 1.5f);
                if (attendance2Enabled) {
                    // Attendance2 columns take the user-set title string instead of a resource id.
                    columns.addColumn
                            ("Attendance2".concat("MidWeek"),
                                    attendanceLabel2, 1.5f);
                    columns.addColumnFromRow
                            ("Average2".concat("MidWeek"),
                                    R.string.list_average, 1.5f);
                }

                columns.addColumnFromRow
                        ("Meetings".concat("WeekEnd"),
                                R.string.report_meetings, 1.5f);
                columns.addColumnFromRow
                        ("Attendance".concat("WeekEnd"),
                                R.string.list_attendance, 1.5f);
                columns.addColumnFromRow
                        ("Average".concat("WeekEnd"),
                                R.string.list_average, 1.5f);
                if (attendance2Enabled) {
                    columns.addColumn
                            ("Attendance2".concat("WeekEnd"),
                                    attendanceLabel2, 1.5f);
                    columns.addColumnFromRow
                            ("Average2".concat("WeekEnd"),
                                    R.string.list_average, 1.5f);
                }

                String sheetName = period.getDefaultTitle();

                if (options.id != 0) {
                    columns.label = options.name;
                }
                {
                    int slot = ServiceLauncher.computeSlot(options, period, 107);
                    ServiceLauncher.registerAttendanceTab(activity);
                    FileHelper.exportCursorToFile
                            (exporter, cursor, columns, null, callback,
                                    activity, title, sheetName, slot,
                                    R.drawable.ic_sofa_white_24dp, null, "attendance");
                }
            }
        } catch (Exception e) {
            // Any failure, including from open or the query, is reported; finally closes the
            // cursor if one was created and always closes the helper.
            ErrorReporter.reportError(e, activity);
        } finally {
            if (cursor != null) cursor.close();
            secretary.closeOpenHelper();
        }
    }

    /**
     * Only stores the values; the database is opened when run is called.
     */
    public ReportTableTask
            (Activity activity, ChartDataSet options, ServiceDate period,
             int reportType, boolean showDetails, ExportAction exporter) {
        this.activity = activity;
        this.options = options;
        this.period = period;
        this.reportType = reportType;
        this.showDetails = showDetails;
        this.exporter = exporter;
    }
}
