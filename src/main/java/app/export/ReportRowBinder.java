/*
 * Formats the rows of a monthly report export as the workbook writer walks a cursor: onCell runs
 * on header cells, isSkipped on each data cell, and onRow fills a totals row. The header callback
 * for column 0 must run before any data cell, since it creates every number style the other two
 * use and, on the first cursor row, decides whether the report spans more than one September-based
 * service year. When it does, isSkipped watches for a year change after each row and inserts a
 * totals row, an averages row and a new header row, so each service year becomes its own block.
 * The block state in nextRow, monthCount and lastYear is shared by all three callbacks.
 */
package app.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.service.common.DateUtils;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;

import data.CellCallback;
import data.CursorColumns;
import data.Workbook;

import java.util.Calendar;

public class ReportRowBinder implements CellCallback {
    public final Context context;
    public final CursorColumns columns;
    public Workbook.CellFormat decimalStyle;
    public Workbook.CellFormat hoursStyle;
    public Workbook.CellFormat timeCellStyle;
    public Workbook.CellFormat timeStyle;
    public Workbook.CellFormat monthStyle;
    /**
     * Set once any Hours or HoursLDC data cell holds a fraction, after which totals in those
     * columns use decimalStyle instead of the title style; it is never cleared, so it carries
     * across year blocks.
     */
    public boolean fractionSet;
    /**
     * First data row of the current block and the start of every sum formula onRow writes: 6 at
     * first, then the row after each inserted header.
     */
    public int nextRow;
    /**
     * Months counted in the current block, used as the divisor of the averages row; with zero or
     * one month no averages row is written.
     */
    public int monthCount;
    public int lastYear;

    public ReportRowBinder(Context context, CursorColumns columns) {
        this.context = context;
        this.columns = columns;

        this.fractionSet = false;
        this.nextRow = 6;
        this.monthCount = 0;
        // Stays -1 unless onCell finds the first and last rows in different service years.
        // That alone enables the per-year blocks in isSkipped.
        this.lastYear = -1;
    }

    @Override
    public void onRow(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, int excelColumn, Workbook.Sheet.Row row) {
        // onRow reads only column indexes from the cursor, never its values, so it gives the same
        // result while isSkipped has moved the cursor one row ahead.
        if (excelColumn == 0) {
            String columnTitle = context.getString(R.string.label_totals);
            Workbook.Sheet.Cell cell = row.addCell(excelColumn);
            cell.setSharedString(columnTitle);
            cell.style = sheet.getTitleStyle();
        } else {
            if (cursorColumn == cursor.getColumnIndex("Hours") ||
                    cursorColumn == cursor.getColumnIndex("HoursLDC")) {
                // Sums the block from nextRow down to the row just above, e.g. a totals row 19
                // with nextRow 6 sums rows 6 to 18; the decimal style is used only once a
                // fractional hours value has been written.
                Workbook.Sheet.Cell cell = row.addSumFormula(excelColumn, nextRow, row.index - 1);
                cell.style = fractionSet ? this.decimalStyle : sheet.getTitleStyle();
            } else if (cursorColumn == cursor.getColumnIndex("Minutes")) {
                // Column D over column G, divided by 24 so the time format reads a day fraction as
                // hours, e.g. 30 / 4 = 7.5 gives 7.5/24, displayed as 7:30.
                String hoursColumnAddress = sheet.joinRef("D", row.index);
                String minutesColumnAddress = sheet.joinRef("G", row.index);
                String formula = "=" + hoursColumnAddress + "/" + minutesColumnAddress;
                Workbook.Sheet.Cell cell = row.addFormula(excelColumn, formula + "/24");
                cell.style = timeStyle;
            } else if (cursorColumn == cursor.getColumnIndex("Video") ||
                    cursorColumn == cursor.getColumnIndex("Placements") ||
                    cursorColumn == cursor.getColumnIndex("ReturnVisits") ||
                    cursorColumn == cursor.getColumnIndex("BibleStudies") ||
                    cursorColumn == cursor.getColumnIndex("Hours") ||
                    cursorColumn == cursor.getColumnIndex("Miles") ||
                    cursorColumn == cursor.getColumnIndex("ReportCount")) {
                // Miles and the count columns are summed over the block the same way, always in
                // the title style.
                Workbook.Sheet.Cell cell = row.addSumFormula(excelColumn, nextRow, row.index - 1);
                cell.style = sheet.getTitleStyle();
            } else if (cursorColumn == cursor.getColumnIndex("Notes")) {
                Workbook.Sheet.Cell cell = row.addCell(excelColumn);
                cell.style = sheet.getTitleStyle();
                // With more than one month, the row below the totals gets averages: each listed
                // column divides the totals cell directly above it by monthCount, e.g. with 12
                // months the formula is that cell's address followed by /12.
                if (monthCount > 1) {
                    /* Averages row */
                    Workbook.Sheet.Row avgRow = sheet.getOrCreateRow(row.index + 1);
                    avgRow.style = monthStyle;
                    int avgIndex = 0;
                    for (CursorColumns.ColumnEntry aColumn : columns.entries) {
                        if (aColumn.index == cursor.getColumnIndex("Month")) {
                            avgRow.addString(avgIndex, context.getString(R.string.label_average));
                        } else if (aColumn.index == cursor.getColumnIndex("Video") ||
                                aColumn.index == cursor.getColumnIndex("Placements") ||
                                aColumn.index == cursor.getColumnIndex("ReturnVisits") ||
                                aColumn.index == cursor.getColumnIndex("BibleStudies") ||
                                aColumn.index == cursor.getColumnIndex("Hours") ||
                                aColumn.index == cursor.getColumnIndex("ReportCount") ||
                                aColumn.index == cursor.getColumnIndex("Hours") ||
                                aColumn.index == cursor.getColumnIndex("HoursLDC")) {

                            String divisorAddress = sheet.cellRef(avgIndex, avgRow.index - 1);
                            avgRow.addFormula(avgIndex, divisorAddress.concat("/").concat(String.valueOf(monthCount)));

                        }
                        // avgIndex tracks the workbook column, so it advances for every entry,
                        // including those that get no average cell.
                        avgIndex++;
                    }
                }
            } else {
                Workbook.Sheet.Cell cell = row.addCell(excelColumn);
                cell.style = sheet.getTitleStyle();
            }
        }
    }

    /**
     * Writes the cells that need formatting and returns true for them; for Miles and the count
     * columns the result is only whether the value is zero, and nothing is written here for them.
     */
    @Override
    @SuppressLint("Range")
    public boolean isSkipped(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, int excelColumn, Workbook.Sheet.Row row) {
        boolean bound = false;
        boolean summaryCell = false;
        if (cursorColumn == cursor.getColumnIndex("Video") ||
                cursorColumn == cursor.getColumnIndex("Placements") ||
                cursorColumn == cursor.getColumnIndex("ReturnVisits") ||
                cursorColumn == cursor.getColumnIndex("BibleStudies") ||
                cursorColumn == cursor.getColumnIndex("Miles")) {
            boolean emptyValue = cursor.getInt(cursorColumn) == 0;
            return emptyValue;
        }

        if (cursorColumn == cursor.getColumnIndex("DayofWeek")) {
            String dayText = "";

            String dayColumn = "Day".concat("");
            int columnIndexDay = cursor.getColumnIndex(dayColumn);
            String monthColumn = "Month".concat("");
            int columnIndexMonth = cursor.getColumnIndex(monthColumn);
            String yearColumn = "Year".concat("");
            int columnIndexYear = cursor.getColumnIndex(yearColumn);

            int year = cursor.getInt(columnIndexYear);
            int month = cursor.getInt(columnIndexMonth);
            int day = cursor.getInt(columnIndexDay);

            // A month-only record (day 0) counts as the 1st for the weekday; a year of 1870 or
            // earlier means no date, and the cell gets an empty string.
            if (day == 0 && year > 1870)
                day = 1;
            boolean emptyDate = (day == 1 && month == 0 && year == 1870) || year <= 1870;
            if (!emptyDate) {
                CharSequence[] dayNames = context.getResources().getTextArray(R.array.array_weekDaysShort);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Calendar.MONTH is zero-based like the stored Month, and DAY_OF_WEEK runs from 1
                // (Sunday) to 7, hence the minus one: year 2023, month 0, day 0 becomes 1 January
                // 2023, a Sunday, giving dayNames[0].
                int weekday = cal.get(Calendar.DAY_OF_WEEK);
                dayText = (String) dayNames[weekday - 1];

            }
            Workbook.Sheet.Cell cell = row.addCell(excelColumn);
            cell.setSharedString(dayText);
            return true;
        } else if (cursorColumn == cursor.getColumnIndex("Hours")) {
            // Hours and Minutes are merged and normalised, e.g. 2 h and 90 min give 210 minutes,
            // so 3 h and 30 min.
            int minutes = cursor.getInt(cursorColumn) * 60 +
                    cursor.getInt(cursor.getColumnIndex("Minutes"));
            int hours = minutes / 60;
            minutes = minutes % 60;
            // A leftover part is written as decimal hours, minutes/60 plus hours, so 3 h 30 min
            // becomes 3.5, and fractionSet switches the Hours totals to the decimal style.
            if (minutes != 0) {
                float hoursFraction = minutes == 0 ? hours : minutes * 100f / 6000f + hours;
                Workbook.Sheet.Cell cell = row.addNumber(excelColumn, hoursFraction);
                cell.style = hoursStyle;
                this.fractionSet = true;
            } else {
                // Whole hours are written as integers; zero stays unwritten unless PioneerReport
                // is -1.
                boolean emptyHours = hours == 0 && minutes == 0;
                if (!emptyHours || cursor.getInt(cursor.getColumnIndex("PioneerReport")) == -1)
                    row.addInteger(excelColumn, hours);
            }
            return true;
        } else if (cursorColumn == cursor.getColumnIndex("HoursLDC")) {
            // Whole HoursLDC values are written as integers when non-zero; zero leaves the cell
            // unwritten.
            int minutes = cursor.getInt(cursorColumn) * 60;
            int hours = minutes / 60;
            minutes = minutes % 60;
            if (minutes != 0) {
                float hoursFraction = minutes == 0 ? hours : minutes * 100f / 6000f + hours;
                Workbook.Sheet.Cell cell = row.addNumber(excelColumn, hoursFraction);
                cell.style = hoursStyle;
                this.fractionSet = true;
            } else if (hours != 0)
                row.addInteger(excelColumn, hours);
            return true;
        } else if (cursorColumn == cursor.getColumnIndex("Month")) {
            int monthIndex = cursor.getInt(cursorColumn);
            String monthName;
            // Month 0, January, is labelled with its year too, where the calendar year changes.
            if (monthIndex == 0) {
                int year = cursor.getInt(cursor.getColumnIndex("Year"));
                monthName = DateUtils.getTotalsLabel(context, monthIndex, year);
            } else
                monthName = DateUtils.getMonthName(context, monthIndex);
            Workbook.Sheet.Cell totalsCell = row.addCell(excelColumn);
            totalsCell.setSharedString(monthName);
            // Each data row passes through the Month column once, so this counts the months in the
            // current block.
            this.monthCount += 1;
            return true;
        } else if (cursorColumn == cursor.getColumnIndex("PioneerReport")) {
            // The period label comes from ServiceLauncher; the method does not return here, but
            // summaryCell stays false, so no year check follows.
            int parValue = cursor.getInt(cursorColumn);
            String parName = ServiceLauncher.getPeriodLabel(parValue, context);
            Workbook.Sheet.Cell parCell = row.addCell(excelColumn);
            parCell.setSharedString(parName);
            bound = true;
        } else if (cursorColumn == cursor.getColumnIndex("Notes")) {
            int parColumn = cursor.getColumnIndex("PioneerReport");
            int columnIndexHours = cursor.getColumnIndex("Hours");
            int columnIndexMinutes = cursor.getColumnIndex("Minutes");
            int columnIndexLDC = cursor.getColumnIndex("HoursLDC");
            int columnIndexMiles = cursor.getColumnIndex("Miles");

            // Notes become a summary text built from the note together with the row's
            // PioneerReport, Hours, Minutes, HoursLDC and Miles values.
            String summaryText = ReportExporter.buildSummaryText(context,
                    cursor.getString(cursorColumn),
                    cursor.getInt(parColumn),
                    cursor.getInt(columnIndexHours),
                    cursor.getInt(columnIndexMinutes),
                    cursor.getInt(columnIndexLDC),
                    cursor.getInt(columnIndexMiles));
            Workbook.Sheet.Cell totalsCell = row.addCell(excelColumn);
            totalsCell.setSharedString(summaryText);

            summaryCell = true;
            bound = true;
        } else if (cursorColumn == cursor.getColumnIndex("Minutes")) {
            // The same D over G over 24 formula as the totals row, but with the plain time style
            // instead of the title-based one.
            String hoursColumnAddress = sheet.joinRef("D", row.index);
            String minutesColumnAddress = sheet.joinRef("G", row.index);
            String formula = "=" + hoursColumnAddress + "/" + minutesColumnAddress;
            Workbook.Sheet.Cell cell = row.addFormula(excelColumn, formula + "/24");
            cell.style = timeCellStyle;
            summaryCell = true;
            bound = true;
        }

        // After a Notes or Minutes cell of a multi-year report, the next row is peeked to see
        // whether the service year changes; the last row has nothing to peek at.
        if (summaryCell && this.lastYear != -1 && !cursor.isLast()) {
            cursor.moveToNext();
            int nextYear = cursor.getInt(cursor.getColumnIndex("Year"));
            int nextMonth = cursor.getInt(cursor.getColumnIndex("Month"));
            // Calendar.SEPTEMBER is 8, matching the zero-based Month: September 2023 is service
            // year 2023, and March 2024 is still 2023.
            boolean lastMonth = nextMonth >= Calendar.SEPTEMBER;
            int nextServiceYear = lastMonth ? nextYear : nextYear - 1;
            if (this.lastYear != nextServiceYear) {
                // lastYear is updated first, so a second summary column in the same row finds no
                // change and adds no second block.
                this.lastYear = nextMonth >= Calendar.SEPTEMBER ? nextYear : nextYear - 1;

                // The totals row goes right below the block's last data row, the averages row (if
                // any) below that, then one empty row before the new header three rows down.
                int dataEnd = row.index + 1;

                /* Totals row */
                Workbook.Sheet.Row totalsRow = sheet.getOrCreateRow(dataEnd);
                int totalsIndex = 0;
                for (CursorColumns.ColumnEntry aColumn : columns.entries) {
                    onRow(sheet, cursor, aColumn.index, totalsIndex, totalsRow);
                    totalsIndex++;
                }

                /* Header row */
                Workbook.Sheet.Row headerRow = sheet.getOrCreateRow(totalsRow.index + 3);
                int headerIndex = 0;
                for (CursorColumns.ColumnEntry aColumn : columns.entries) {
                    Workbook.Sheet.Cell headerCell = headerRow.addString(headerIndex, aColumn.name);
                    headerCell.style = sheet.getHeaderStyle();
                    // onCell sees the cursor on the next row here, not the first, so column 0 gets
                    // the new service year's label and the styles are rebuilt.
                    onCell(sheet, cursor, aColumn.index, headerCell, headerRow);
                    headerIndex++;
                }
                // The new block's sums start under its header, and its month count restarts.
                this.nextRow = headerRow.index + 1;
                this.monthCount = 0;
            }
            // The peek must be undone so the writer keeps reading from the current row.
            cursor.moveToPrevious();
        }

        return bound;
    }

    @Override
    public void onCell(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, Workbook.Sheet.Cell headerCell, Workbook.Sheet.Row row) {
        // Only the column 0 header does anything; on the first cursor row it also compares the
        // service years of the first and last rows, moving to the last row and back, and sets
        // lastYear only when they differ.
        if (headerCell.column == 0) {
            String columnMonth = "Month".concat("");
            int columnIndexMonth = cursor.getColumnIndex(columnMonth);
            String columnYear = "Year".concat("");
            int columnIndexYear = cursor.getColumnIndex(columnYear);
            int year = cursor.getInt(columnIndexYear);
            int month = cursor.getInt(columnIndexMonth);
            if (cursor.isFirst()) {
                cursor.moveToLast();
                int endYear = cursor.getInt(columnIndexYear);
                boolean firstLast = month >= Calendar.SEPTEMBER;
                int beginYear = firstLast ? year : year - 1;
                boolean lastLast = cursor.getInt(columnIndexMonth) >= Calendar.SEPTEMBER;
                int finishYear = lastLast ? endYear : endYear - 1;
                if (beginYear != finishYear)
                    this.lastYear = month >= Calendar.SEPTEMBER ? year : year - 1;
                cursor.moveToFirst();
            }
            // With several service years each block header reads like 2023 - 2024, which covers
            // September 2023 to August 2024.
            if (this.lastYear > 0) {
                // A service year starts in September
                int serviceYear = month >= Calendar.SEPTEMBER ? year : year - 1;
                String header = String.valueOf(serviceYear).concat(" - ");
                headerCell.setSharedString(header.concat(String.valueOf(serviceYear + 1)));
            }

            // Each column 0 header call adds new formats to the sheet: the title-based copies
            // serve totals cells and the plain ones data cells, with decimal hours shown as 0.00
            // and times as [h]:mm.
            this.decimalStyle = sheet.copyCellFormat(sheet.getTitleStyle());
            this.decimalStyle.numFormat = sheet.addNumberFormat("0.00");

            this.hoursStyle = sheet.addCellFormat();
            this.hoursStyle.numFormat = this.decimalStyle.numFormat;

            this.timeStyle = sheet.copyCellFormat(sheet.getTitleStyle());
            this.timeStyle.numFormat = sheet.addNumberFormat("[h]:mm");

            this.timeCellStyle = sheet.addCellFormat();
            this.timeCellStyle.numFormat = this.timeStyle.numFormat;

            // monthStyle formats the averages row in bold with two decimals.
            this.monthStyle = sheet.addCellFormat();
            this.monthStyle.font = sheet.workbook.getBoldFont();
            this.monthStyle.numFormat = this.decimalStyle.numFormat;
        }
    }
}
