/*
 * Builds the monthly reports spreadsheet as a Runnable. It opens the publisher database and asks
 * getReports for the group, list item and period, passing a filter and arguments built from that
 * same group and item. It then names nine columns and passes cursor and columns to
 * FileHelper.exportCursorToFile. A CellCallback leaves zero figures blank. Any exception goes to
 * ErrorReporter, and the cursor and database are closed whatever happens.
 */
package app.export;

import android.app.Activity;
import android.database.Cursor;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Exports the month's stored reports of the group and list item shown (the monthly-report list)
 * as a spreadsheet. ids is not read: the reports list always covers the whole group.
 */
public class ExportReportsTask implements Runnable
{
    public final PublisherListFragment owner;
    public final Activity activity;
    public final long groupId;
    public final String ids;
    public final String sortOrder;
    /**
     * The list item shown; it selects the filter and the query, and it forms the first part of the
     * notification id.
     */
    public final int item;
    public final DateUtils.ServiceDate period;
    public final boolean groupBy;
    public final String groupName;
    public final FileHelper.ExportAction listener;
    public final String title;
    public final String groupTitle;

    public ExportReportsTask(PublisherListFragment owner, Activity activity, long groupId, String ids, String sortOrder,
                             int item, DateUtils.ServiceDate period, boolean groupBy, String groupName,
                             FileHelper.ExportAction listener, String title, String groupTitle)
    {
        this.owner = owner;
        this.activity = activity;
        this.groupId = groupId;
        this.ids = ids;
        this.sortOrder = sortOrder;
        this.item = item;
        this.period = period;
        this.groupBy = groupBy;
        this.groupName = groupName;
        this.listener = listener;
        this.title = title;
        this.groupTitle = groupTitle;
    }

    @Override
    public void run()
    {
        CellCallback callback = new CellCallback()
        {
            @Override
            public void onRow(Workbook.Sheet sheet, Cursor cursor, int rowType, int cellCount, Workbook.Sheet.Row row)
            {
            }

            @Override
            public void onCell(Workbook.Sheet sheet, Cursor cursor, int rowType, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row)
            {
            }

            // Zero figures are left empty
            @Override
            public boolean isSkipped(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, int excelColumn, Workbook.Sheet.Row row)
            {
                // Every column except the name and the notes is read as an int, so an Hours value
                // of 0 gives an empty cell while 3 is written; the notes, a text column, is never
                // read as a number.
                return cursorColumn != cursor.getColumnIndex("FullName") && cursorColumn != cursor.getColumnIndex("ReportNotes")
                        && cursor.getInt(cursorColumn) == 0;
            }
        };

        PublisherDatabase pub_db = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        try
        {
            pub_db.open();
            DialogUtils.GroupItem group = new DialogUtils.GroupItem(groupId);
            // The filter and its arguments are built from the same null, group and item, so the
            // placeholders and the values line up.
            cursor = pub_db.getReports(sortOrder, null, group, item, period, groupBy, false, false,
                    pub_db.buildPublisherFilter(null, group, item), pub_db.buildPublisherArgs(null, group, item));
            CursorColumns sheet = new CursorColumns(activity, cursor);
            // The sheet's label takes the group name, and the name column below gets an empty
            // header text.
            sheet.label = groupName;
            sheet.addColumn("FullName", "", 2.7f);
            sheet.addColumn("Hours", activity.getString(R.string.hours), 1.1f);
            sheet.addColumn("Minutes", activity.getString(R.string.minutes), 1.1f);
            sheet.addColumn("HoursLDC", activity.getString(R.string.hoursLDC), 1.1f);
            sheet.addColumn("Placements", activity.getString(R.string.placements), 1.2f);
            sheet.addColumn("Video", activity.getString(R.string.video), 1.2f);
            sheet.addColumn("ReturnVisits", activity.getString(R.string.returnVisits), 1.2f);
            sheet.addColumn("BibleStudies", activity.getString(R.string.bibleStudies), 1.2f);
            sheet.addColumn("ReportNotes", activity.getString(R.string.comments), 5.0f);
            String fileType = StringUtils.join(groupTitle, DateUtils.formatPeriod(activity, period, 1));
            // Both parts vary with the export. For item 2 and groupId 5, the first part is 22, and
            // the second is 105 times the year plus 250000 plus the month, computed as a long and
            // cast to int.
            int notificationId = DialogUtils.makeNotificationId(item * 10 + 2,
                    (int) ((groupId + 100L) * period.year + 250000L + period.month));
            ServiceLauncher.registerPublishersTab(activity);
            FileHelper.exportCursorToFile(listener, cursor, sheet, null, callback, activity,
                    title, fileType, notificationId, R.drawable.ic_group_white_24px, null, "publishers");
        }
        catch (Exception exc)
        {
            ErrorReporter.reportError(exc, activity);
        }
        finally
        {
            // The cursor is closed only when the query returned; closeAll runs even if open threw.
            if (cursor != null) cursor.close();
            pub_db.closeAll();
        }
    }
}
