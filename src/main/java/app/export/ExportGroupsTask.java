/*
 * Builds the groups spreadsheet as a Runnable. It opens the publisher database, queries the
 * publishers for the owner's period, names four cursor columns with header text from string
 * resources, and hands the cursor and columns to FileHelper.exportCursorToFile with the export
 * action it was given. Any exception is passed to ErrorReporter. The cursor and database are
 * closed in every case.
 */
package app.export;

import android.app.Activity;
import android.database.Cursor;

import com.service.common.DialogUtils;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook;
import file.export.FileHelper;
import util.ErrorReporter;

/**
 * Exports every service group with its publishers (all groups, in group order and then in the
 * list's sort order) as a spreadsheet.
 */
public class ExportGroupsTask implements Runnable
{
    public final PublisherListFragment owner;
    public final Activity activity;
    public final FileHelper.ExportAction listener;
    public final String sortOrder;

    public ExportGroupsTask(PublisherListFragment owner, Activity activity, FileHelper.ExportAction listener, String sortOrder)
    {
        this.owner = owner;
        this.activity = activity;
        this.listener = listener;
        this.sortOrder = sortOrder;
    }

    @Override
    public void run()
    {
        // This callback changes no row or cell and skips no cell, so every value is written as the
        // cursor holds it.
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

            @Override
            public boolean isSkipped(Workbook.Sheet sheet, Cursor cursor, int cursorColumn, int excelColumn, Workbook.Sheet.Row row)
            {
                return false;
            }
        };

        PublisherDatabase pub_db = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        try
        {
            pub_db.open();
            cursor = pub_db.queryPublishersPlain(sortOrder, null, new DialogUtils.GroupItem(-2L), 0, owner.period, true, false);
            CursorColumns sheet = new CursorColumns(activity, cursor);
            String fileType = activity.getString(R.string.title_service_groups);
            sheet.addColumn("GroupDesc", activity.getString(R.string.label_service_group), 3);
            sheet.addColumn("FullName", activity.getString(R.string.label_name), 4);
            sheet.addColumn("PhoneMobile", activity.getString(R.string.label_mobile_phone), 2);
            sheet.addColumn("Email", activity.getString(R.string.label_email), 2.5f);
            ServiceLauncher.registerPublishersTab(activity);
            // fileType serves as both the title and the file type; the notification id is made
            // from the export-groups menu id and a fixed number, with no group or period in it.
            FileHelper.exportCursorToFile(listener, cursor, sheet, null, callback, activity,
                    fileType, fileType, DialogUtils.makeNotificationId(R.id.menu_export_groups, 300000),
                    R.drawable.ic_group_white_24px, null, "publishers");
        }
        catch (Exception exc)
        {
            ErrorReporter.reportError(exc, activity);
        }
        finally
        {
            // The cursor is still null when open or the query threw, so it is only closed once
            // made; closeAll runs in either case.
            if (cursor != null) cursor.close();
            pub_db.closeAll();
        }
    }
}
