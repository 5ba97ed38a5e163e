/*
 * Exports the publishers selected by exportSettings for one service period to a spreadsheet file,
 * as a Runnable. run opens PublisherDatabase, queries the publishers and scans the rows to decide
 * whether the LDC columns are needed. It then lays out the columns and passes the cursor to
 * FileHelper.exportCursor. A CellCallback writes hours as decimal numbers and turns two columns
 * into spreadsheet formulas. The cursor and database are closed in finally, and any error is shown
 * through ErrorReporter.
 */
package com.service.secretary;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;

import app.export.ServiceLauncher;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

public class ReportExportTask implements Runnable
{
    public final Activity                  activity;
    public final DateUtils.ServiceDate     reportParams;
    public final DialogUtils.GroupItem     exportSettings;
    public final FileHelper.ExportAction   exporter;

    public ReportExportTask(Activity activity, DateUtils.ServiceDate reportParams, DialogUtils.GroupItem exportSettings, FileHelper.ExportAction exporter)
    {
        this.activity       = activity;
        this.reportParams   = reportParams;
        this.exportSettings = exportSettings;
        this.exporter       = exporter;
    }

    @Override
    public void run()
    {
        final PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        try
        {
            DateUtils.ServiceDate today = DateUtils.today();
            // months elapsed in the current service year
            int months = today.month >= 8 ? today.month - 7 : today.month + 5;
            // For example, months = 4 gives "/12 * 3)". The closing parenthesis ends the one
            // opened in the _ID column formula, and the value is multiplied by 3.
            String ldcFactor = "/12 * " + (months - 1) + ")";
            // The LDC balance column is added only for the current service year and only when
            // months - 1 is at least 1, so not when months is 1.
            final boolean ldcValid = reportParams.getServiceYear() == today.getServiceYear() && (months - 1) > 0;

            db.open();

            cursor = db.queryPublishers(exportSettings, reportParams);
            boolean hasLDC = false;
            // The whole result is scanned once; a single row with HoursLDC above 0 adds both LDC
            // columns for every publisher.
            if (cursor != null & cursor.moveToFirst())
            {
                int iLDC = cursor.getColumnIndex("HoursLDC");
                do
                {
                    if (!cursor.isNull(iLDC) && cursor.getInt(iLDC) > 0) hasLDC = true;
                } while (cursor.moveToNext());
            }
            CursorColumns columns = new CursorColumns(activity, cursor);
            columns.addColumn("FullName", activity.getString(R.string.service_Name), 2.7f);
            columns.addColumn("Hours", columns.context.getString(R.string.service_Hours), 1.3f);
            int c_HoursLDC = -1;
            if (hasLDC)
            {
                columns.addColumn("HoursLDC", columns.context.getString(R.string.service_HoursLDC), 1.3f);
                // c_HoursLDC records entries.size() right after HoursLDC is added. Without LDC it
                // stays -1, so the formulas below add the LDC cell only when it is above 0.
                c_HoursLDC = columns.entries.size();
                columns.addColumn("MinutesLDC2", columns.context.getString(R.string.service_MinutesLDC), 1.3f);
            }
            // Column order matters to the formulas: Minutes reads the column just left of it,
            // which is the one added here, and the _ID column reads the one two places to its
            // left.
            columns.addColumnFromRow(PublisherDatabase.AUX_SUFFIX, R.string.service_Aux, 1.3f);
            columns.addColumn("Minutes", columns.context.getString(R.string.service_Minutes), 1.3f);
            if (ldcValid) columns.addColumn(BaseColumns._ID, columns.context.getString(R.string.action_ldc_title), 1.3f);

            final int f_HoursLDC = c_HoursLDC;
            CellCallback callback = new CellCallback()
            {
                @Override
                public void onRow(Workbook.Sheet sheet, Cursor c, int colIndex, int sheetCol, Workbook.Sheet.Row row)
                {}

                @Override
                public boolean isSkipped(Workbook.Sheet sheet, Cursor c, int colIndex, int sheetCol, Workbook.Sheet.Row row)
                {
                    if (colIndex == c.getColumnIndex("Hours"))
                    {
                        int colM = c.getColumnIndex("Minutes");
                        // A row with both Hours and Minutes null gets no cell in this column.
                        if (c.isNull(colIndex) && c.isNull(colM)) return true;
                        // Hours and minutes are merged into decimal hours. For example, 2 h and 90
                        // min give 210 min, which becomes 3 + 30 * 100 / 6000 = 3.5. A leftover of
                        // 20 min gives 0.333, which goes to roundFloat with 2.
                        int totalMinutes = c.getInt(colIndex) * 60 + c.getInt(colM);
                        int minutes = totalMinutes % 60;
                        float toVal = totalMinutes / 60 + (minutes != 0 ? (float) minutes * 100 / 6000 : 0);
                        if (minutes != 0) toVal = DialogUtils.roundFloat(toVal, 2);
                        row.addNumber(sheetCol, toVal);
                        return true;
                    }
                    else if (colIndex == c.getColumnIndex("HoursLDC"))
                    {
                        if (!c.isNull(colIndex))
                        {
                            // Only whole hours are read here, so minutes is always 0 and the hour
                            // count is written as it is; a null value leaves the cell empty.
                            int totalMinutes = 0 + c.getInt(colIndex) * 60;
                            int minutes = totalMinutes % 60;
                            float toVal = totalMinutes / 60 + (minutes != 0 ? (float) minutes * 100 / 6000 : 0);
                            if (minutes != 0) toVal = DialogUtils.roundFloat(toVal, 2);
                            row.addNumber(sheetCol, toVal);
                        }
                        return true;
                    }
                    else if (colIndex == c.getColumnIndex("MinutesLDC2"))
                    {
                        // A separate database is opened for each row to sum that publisher's
                        // LDC time of the service year, and it is closed in finally.
                        PublisherDatabase db = new PublisherDatabase(activity, true);
                        try
                        {
                            db.open();
                            long userId = c.getLong(c.getColumnIndex(BaseColumns._ID));

                            // The summed LDC minutes are converted the same way as Hours; for
                            // example, 150 min becomes 2.5.
                            int totalMinutes = db.sumLdcMinutes(userId, reportParams);

                            int minutes = totalMinutes % 60;
                            float toVal = totalMinutes / 60 + (minutes != 0 ? (float) minutes * 100 / 6000 : 0);
                            if (minutes != 0) toVal = DialogUtils.roundFloat(toVal, 2);
                            row.addNumber(sheetCol, toVal);
                        }
                        finally
                        {
                            db.closeAll();
                        }
                        return true;
                    }
                    else if (colIndex == c.getColumnIndex(PublisherDatabase.AUX_SUFFIX))
                    {
                        // A null in this column is written as the integer 840. A non-null value
                        // falls through to return false and is left to exportCursor.
                        if (c.isNull(colIndex))
                        {
                            row.addInteger(sheetCol, 840);
                            return true;
                        }
                    }
                    else if (colIndex == c.getColumnIndex("Minutes"))
                    {
                        // The formula is the left neighbour minus column B, minus the LDC cell
                        // when present, and IF keeps it from going below 0. For example, 840 in
                        // the neighbour and 200 in B give 640.
                        String formula = sheet.cellRef(sheetCol - 1, row.index).concat("-").concat(sheet.joinRef("B", row.index));
                        if (f_HoursLDC > 0) formula = formula.concat("-").concat(sheet.cellRef(f_HoursLDC, row.index));

                        formula = "IF(" + formula + "<0, 0 ," + formula + ")";
                        row.addFormula(sheetCol, formula);
                        return true;
                    }
                    else if (colIndex == c.getColumnIndex(BaseColumns._ID))
                    {
                        // the id column is exported as the LDC balance formula
                        String formula = sheet.joinRef("B", row.index);
                        // Column B plus the LDC cell, minus the column two places left scaled by
                        // ldcFactor. For example, 300 in B, 840 two columns left and months = 4
                        // give 300 - 840/12*3 = 90.
                        if (f_HoursLDC > 0) formula = formula.concat("+").concat(sheet.cellRef(f_HoursLDC, row.index));

                        formula = formula + "-" + "(" + sheet.cellRef(sheetCol - 2, row.index) + ldcFactor;

                        row.addFormula(sheetCol, formula);
                        return true;
                    }

                    // Returning false leaves every other column to the default export in
                    // exportCursor.
                    return false;
                }

                @Override
                public void onCell(Workbook.Sheet sheet, Cursor c, int colIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row)
                {}
            };

            String subject = activity.getString(R.string.com_app_name);

            // With no group chosen, the congregation name in the file name comes from a shared
            // preference, which defaults to an empty string.
            String congregation = exportSettings.isNoneItem() == true
                                ? PreferenceManager.getDefaultSharedPreferences(activity).getString("prefExportS1ConfCongregationName", "")
                                : exportSettings.name;
            String fileName = StringUtils.buildFileName(activity, congregation, reportParams.format());

            ServiceLauncher.registerSecretaryTab(activity);
            FileHelper.exportCursor(exporter, cursor, columns, null, callback, activity, 3429, subject, fileName, -12, R.drawable.ic_note_search_outline_white_24dp, null, "secretary");
        }
        catch (Exception ex) { ErrorReporter.showError(ex, activity); }
        finally
        {
            // The cursor and database are closed on success and on failure; db.open sits inside
            // the try, so closeAll also runs when open throws.
            if (cursor != null) cursor.close();
            db.closeAll();
        }
    }
}
