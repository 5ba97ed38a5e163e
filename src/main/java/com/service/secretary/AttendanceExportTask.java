/*
 * Builds a one-sheet spreadsheet of weekly attendance for one period and exports it. run() first
 * lays out the title and link rows, the cell styles, the header rows and the column widths. It
 * then opens the database and sums the queried rows per weekday slot into two ReportTotals, split
 * on the Meeting column being 0 or not. Weeks 1 to 5 are written as cells, and
 * AttendanceReportFragment adds the total and average formulas. A second block of rows for the
 * second attendance figure is built only when that preference is on, and the workbook goes to
 * uriWriter and then, if a Uri comes back, to FileHelper.completeExport with sender.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;
import com.service.secretary.preferences.GeneralPreference;

import data.Workbook;
import data.Workbook.Border;
import data.Workbook.CellAlignment;
import data.Workbook.CellFormat;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;
import app.db.DrawerAdapter.ChartDataSet;
import file.export.FileHelper;
import app.export.AttendanceReportFragment;
import app.export.ServiceLauncher;
import util.ErrorReporter;
import util.StringUtils;

/**
 * All inputs are final fields; run() does the whole export in one pass and owns the database and
 * cursor it opens.
 */
public class AttendanceExportTask implements Runnable {
    public final Activity activity;
    public final DateUtils.ServiceDate dateRange;
    public final ChartDataSet groupInfo;
    public final int option;
    
    public final FileHelper.DocumentFile uriWriter;
    public final FileHelper.ExportAction sender;
    
    public AttendanceExportTask(Activity activity, DateUtils.ServiceDate dateRange,
            ChartDataSet groupInfo, int option, FileHelper.DocumentFile uriWriter,
            FileHelper.ExportAction sender) {
        this.activity = activity;
        this.dateRange = dateRange;
        this.groupInfo = groupInfo;
        this.option = option;
        
        this.uriWriter = uriWriter;
        this.sender = sender;
    }

    @Override
    public void run() {
        PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor reportData = null;
        
        try {
            ErrorReporter.showMessage(activity, activity.getString(R.string.com_export_wait));
            
            String baseName = dateRange.buildDisplayName(activity);
            final String fileName = activity.getString(R.string.att_total_export_title);
            
            Workbook wb = new Workbook();
            Workbook.Sheet sheet = wb.addSheet();
            
            sheet.addTitleRow(fileName);
            
            String congregation, subject;
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            
            // Group id 0 is the whole-congregation case: the subject is just the period name and
            // the congregation name comes from the shared preference, defaulting to an empty
            // string. Any other id uses the group name for both.
            if (groupInfo.id == 0) {
                subject = baseName;
                congregation = sharedPrefs.getString("prefExportS1ConfCongregationName", "");
            } else {
                congregation = groupInfo.name;
                subject = StringUtils.buildSubject(groupInfo.name, baseName);
            }
            
            sheet.addLinkRow(baseName, congregation, 7);
            
            final boolean enabledAttendance2 = GeneralPreference.getAttendance2Enabled(sharedPrefs);
            final String titleAttendance2 = GeneralPreference.getAttendance2Title(activity);
            
            //----------- Create cell styles -----------
            final CellFormat headerTitleStyle = sheet.copyCellFormat(sheet.getHeaderStyle());

            // Header style for column 0: a copy of the sheet's header style with alignment 1 and a
            // freshly added border, right and bottom style 4, so the border object it was copied
            // with is not the one changed.
            headerTitleStyle.alignment = new CellAlignment(1);
            Border border = sheet.addBorder();
            headerTitleStyle.border = border;
            border.right.style = 4;
            border.bottom.style = 4;

            final CellFormat headerStyle = sheet.copyCellFormat(sheet.getHeaderStyle());
            
            headerStyle.alignment = new CellAlignment(3);
            headerStyle.alignment.wrapText = 1;
            headerStyle.border.left.style = 3;
            
            // The total header copies headerStyle, then gets its own border (left and bottom style
            // 4) and a light grey solid fill.
            final CellFormat monthTotalStyle = sheet.copyCellFormat(headerStyle);
            border = sheet.addBorder();
            monthTotalStyle.border = border;
            border.left.style = 4;
            border.bottom.style = 4;
            monthTotalStyle.fill = sheet.addSolidFill("#EFEFEF");
            
            // The average header shares the total header's fill object but keeps the border copied
            // from headerStyle, not the total column's left and bottom border.
            CellFormat monthAverageStyle = sheet.copyCellFormat(headerStyle);
            monthAverageStyle.fill = monthTotalStyle.fill;
            
            CellFormat headerFormat = sheet.addCellFormat();
            headerFormat.alignment = new CellAlignment();
            headerFormat.alignment.wrapText = 1;
            headerFormat.border = sheet.addBorder();
            headerFormat.border.right.style = 4;
            
            // Number format "0" shows the summed counts as whole numbers.
            CellFormat valueStyle = sheet.addCellFormat();
            valueStyle.alignment = new CellAlignment(3);
            valueStyle.border = sheet.addBorder();
            valueStyle.border.left.style = 3;
            valueStyle.numFormat = sheet.addNumberFormat("0");
            
            // Styles later handed to setTotalFormulas: the total cell is a bold copy of valueStyle
            // with the grey fill, and the average cell copies that but takes a new border with
            // left style 4.
            CellFormat monthHourTotalStyle = sheet.copyCellFormat(valueStyle);
            monthHourTotalStyle.font = sheet.workbook.getBoldFont();
            monthHourTotalStyle.fill = monthTotalStyle.fill;
            
            CellFormat monthHourAverageStyle = sheet.copyCellFormat(monthHourTotalStyle);
            monthHourAverageStyle.border = sheet.addBorder();
            monthHourAverageStyle.border.left.style = 4;
            
            //---------- Create all needed rows -----------
            Row headerRow = sheet.getOrCreateRow(5);
            
            // The header row sits at index 5 and is made taller by an offset of 15; the meeting
            // and attendance rows follow at 6 and 7.
            headerRow.setHeightOffset(15);
            
            final Row meetingsRow = sheet.getOrCreateRow(headerRow.index + 1);
            final Row attendanceRow = sheet.getOrCreateRow(meetingsRow.index + 1);
            
            AttendanceReportFragment.setHeaderRows(activity, meetingsRow, attendanceRow, headerFormat);
            
            Row meetings2Row = null;
            Row attendance2Row = null;
            Row headerRow2 = null;
            
            if (enabledAttendance2) {
                // The second block starts two rows below: with attendance at row 7 it uses header
                // 9, meetings 10 and attendance 11, leaving row 8 empty between the blocks.
                headerRow2 = sheet.getOrCreateRow(attendanceRow.index + 2);
            
                headerRow2.setHeightOffset(15);
                
                meetings2Row = sheet.getOrCreateRow(headerRow2.index + 1);
                attendance2Row = sheet.getOrCreateRow(meetings2Row.index + 1);
                
                AttendanceReportFragment.setHeaderRows(activity, meetings2Row, attendance2Row, headerFormat);
            }
            
            //---------- Create headers and column widths ----------
            sheet.addNextColumn(16);
            // Column 0 is added first with width 16; its header cell stays blank in the first
            // block and carries the second attendance title in the second.
            headerRow.addString(0, "").setStyle(headerTitleStyle);
            
            if (enabledAttendance2)
                headerRow2.addString(0, titleAttendance2).setStyle(headerTitleStyle);
            
            // Five week columns are always laid out; the loop leaves i at 6, which becomes the
            // total column, and i + 1 = 7 is the average column.
            final int weeksMonth = 5;
            int i = 1;
            
            // Each week, total and average column is 8 × 1.2 = 9.6 wide.
            final float columnWidth = 8f * 1.2f;
            
            //week labels
            for (i = 1; i <= weeksMonth; i++) {
                // Columns are appended in order, so this call sizes column i.
                sheet.addNextColumn(columnWidth);
                final String weekLabel = activity.getString(R.string.com_column_week1, i);
                headerRow.addString(i, weekLabel).setStyle(headerStyle);
                
                if (enabledAttendance2)
                    headerRow2.addString(i, weekLabel).setStyle(headerStyle);
            }
            
            //total label
            sheet.addNextColumn(columnWidth);
            headerRow.addString(i, activity.getString(R.string.col_total)).setStyle(monthTotalStyle);
            
            if (enabledAttendance2)
                headerRow2.addString(i, activity.getString(R.string.col_total)).setStyle(monthTotalStyle);
            
            //average label
            sheet.addNextColumn(columnWidth);
            headerRow.addString(i + 1, activity.getString(R.string.col_average)).setStyle(monthAverageStyle);
            
            if (enabledAttendance2)
                headerRow2.addString(i + 1, activity.getString(R.string.col_average)).setStyle(monthAverageStyle);
            
            // The database is opened only after the layout is built; if the query returns null or
            // no rows, the sheet is still saved with headers but no values or formulas.
            db.open();
            reportData = db.queryAttendanceList(groupInfo, dateRange, option, true, false);
            
            Cell theCell;
            
            if (reportData != null) {
                boolean hasNext = reportData.moveToFirst();
                
                if (hasNext) {
                    PublisherDatabase.ReportTotals attendanceSummary = new PublisherDatabase.ReportTotals();
                    PublisherDatabase.ReportTotals meetingSummary = new PublisherDatabase.ReportTotals();
                    
                    final int idxMeeting = reportData.getColumnIndex("Meeting");
                    final int idxAttendance = reportData.getColumnIndex("Attendance");
                    final int idxAttendance2 = reportData.getColumnIndex("Attendance2");
                    int value, aux;
                    
                    PublisherDatabase.ReportTotals total;
                    
                    do {
                        // Rows with Meeting 0 are summed into meetingSummary, which feeds
                        // meetingsRow; any other value goes to attendanceSummary and
                        // attendanceRow.
                        if (reportData.getInt(idxMeeting) == 0)
                            total = meetingSummary;
                        else
                            total = attendanceSummary;
                        
                        // getWeekday gives the slot index; only slots 1 to 5 are written out
                        // later, so sums in any other slot never reach the sheet.
                        int day = AttendanceReportFragment.getWeekday(reportData);
                        
                        // A null slot means no row has hit it yet; it becomes 0 only on first use,
                        // so a slot that stays null later gets an empty cell instead of a 0.
                        if (total.hours[day] == null)
                            total.hours[day] = 0;
                        
                        // Example: two rows with Meeting 1 in slot 2 and Attendance 40 and 35
                        // leave attendanceSummary.hours[2] at 75, which lands in column 2 of
                        // attendanceRow.
                        aux = total.hours[day];
                        aux += reportData.getInt(idxAttendance);
                        total.hours[day] = aux;
                        
                        // The minutes array holds the Attendance2 sums and is filled only when the
                        // second block exists.
                        if (enabledAttendance2) {
                            if (total.minutes[day] == null)
                                total.minutes[day] = 0;
                            
                            aux = total.minutes[day];
                            aux += reportData.getInt(idxAttendance2);
                            total.minutes[day] = aux;
                        }
                        
                        hasNext = reportData.moveToNext();
                    } while (hasNext);
                    
                    for (i = 1; i <= weeksMonth; i ++) {
                        aux = i;
                        
                        if (attendanceSummary.hours[aux] != null) {
                            value = attendanceSummary.hours[aux];
                            theCell = attendanceRow.addInteger(aux, value);
                        } else {
                            // A week without data still gets a cell, so the value style and its
                            // border run across the whole row.
                            theCell = attendanceRow.addCell(aux);
                        }
                        
                        theCell.setStyle(valueStyle);
                        
                        if (meetingSummary.hours[aux] != null) {
                            value = meetingSummary.hours[aux];
                            theCell = meetingsRow.addInteger(aux, value);
                        } else {
                            theCell = meetingsRow.addCell(aux);
                        }
                        
                        theCell.setStyle(valueStyle);
                        
                        if (enabledAttendance2) {
                            if (attendanceSummary.minutes[aux] != null) {
                                value = attendanceSummary.minutes[aux];
                                theCell = attendance2Row.addInteger(aux, value);
                            } else {
                                theCell = attendance2Row.addCell(aux);
                            }
                            
                            theCell.setStyle(valueStyle);
                            
                            if (meetingSummary.minutes[aux] != null) {
                                value = meetingSummary.minutes[aux];
                                theCell = meetings2Row.addInteger(aux, value);
                            } else {
                                theCell = meetings2Row.addCell(aux);
                            }
                            
                            theCell.setStyle(valueStyle);
                        }
                    }
                    
                    // Formulas are added only when the query returned rows; the average style is
                    // passed before the total style.
                    AttendanceReportFragment.setTotalFormulas(meetingsRow, attendanceRow, 
                            monthHourAverageStyle, monthHourTotalStyle);
                    
                    if (enabledAttendance2) {
                        AttendanceReportFragment.setTotalFormulas(meetings2Row, attendance2Row, 
                                monthHourAverageStyle, monthHourTotalStyle);
                    }
                }
            }
            
            // A null Uri from saveExport skips registering the tab and completing the export.
            final Uri fullUri = uriWriter.saveExport(activity, wb, fileName, dateRange.getSubject());
            
            if (fullUri != null) {
                final int slot = ServiceLauncher.computeDefaultSlot(groupInfo, dateRange);
                ServiceLauncher.registerAttendanceTab(activity);
                
                FileHelper.completeExport(sender, fullUri, activity, 
                        fileName, subject, slot, R.drawable.ic_sofa_white_24dp, null, 
                        "attendance");
            }
        } catch (Error err) {
            // Errors are caught separately from exceptions and passed to reportError, so neither
            // propagates out of run().
            ErrorReporter.reportError(err, activity);
        } catch (Exception ex) {
            ErrorReporter.reportException(ex, activity);
        } finally {
            // reportData is still null if anything failed before the query returned, hence the
            // check.
            if (reportData != null)
                reportData.close();
            
            db.closeOpenHelper();
        }
    }
}
