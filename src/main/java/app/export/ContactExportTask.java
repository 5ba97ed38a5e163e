/*
 * Exports a list of publishers to a spreadsheet file. run opens a PublisherDatabase and picks one
 * of three queries from filter and owner.listMode. It then declares the exported columns on a
 * CursorColumns sheet according to menuId and hands the cursor, sheet and a CellCallback to
 * FileHelper.exportCursorToFile. The callback writes the "Pioneer" column itself, composing
 * comma-separated text from several columns of the current row. The cursor and database are closed
 * in finally, whether the export succeeds or throws.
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

public class ContactExportTask implements Runnable
{
    public final PublisherListFragment owner;
    public final Activity activity;
    public final long publisherId;
    public final String filter;
    public final String searchName;
    public final int tabIndex;
    public final DateUtils.ServiceDate period;
    public final String header;
    public final int menuId;
    public final FileHelper.ExportAction listener;
    public final String title;

    public ContactExportTask(PublisherListFragment owner, Activity activity, long publisherId, String filter,
                      String searchName, int tabIndex, DateUtils.ServiceDate period, String header, int menuId,
                      FileHelper.ExportAction listener, String title)
    {
        this.owner = owner;
        this.activity = activity;
        this.publisherId = publisherId;
        this.filter = filter;
        this.searchName = searchName;
        this.tabIndex = tabIndex;
        this.period = period;
        this.header = header;
        this.menuId = menuId;
        this.listener = listener;
        this.title = title;
    }

    @Override
    public void run()
    {
        // Only isSkipped does work here; onRow and onCell are left empty.
        CellCallback callback = new CellCallback()
        {
            @Override
            public void onRow(Workbook.Sheet sheet, Cursor cursor, int orient, int col, Workbook.Sheet.Row row)
            {
            }

            @Override
            public void onCell(Workbook.Sheet sheet, Cursor cursor, int pages, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row)
            {
            }

            // Writes the Pioneer cell itself and returns true for that column; every other column
            // returns false.
            @Override
            public boolean isSkipped(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int cellIndex, Workbook.Sheet.Row row)
            {
                // The index is looked up again on every call; getColumnIndex gives -1 when the
                // cursor has no such column.
                String columnName = "Pioneer";
                int index = cursor.getColumnIndex(columnName);

                if (columnIndex == index)
                {
                    StringBuilder pioneer = new StringBuilder();
                    // Values 1, 2 and 3 each add their own string resource; any other value adds
                    // nothing at this step.
                    switch (cursor.getInt(columnIndex))
                    {
                        case 1:
                            pioneer.append(", ").append(activity.getString(2131624656));
                            break;
                        case 2:
                            pioneer.append(", ").append(activity.getString(2131624657));
                            break;
                        case 3:
                            pioneer.append(", ").append(activity.getString(2131624658));
                            break;
                    }
                    // Servant is checked before Elder, so when both are 1 only the Servant text is
                    // added.
                    if ((cursor.getInt(cursor.getColumnIndex("Servant"))) == 1)
                        pioneer.append(", ").append(activity.getString(2131624457));
                    else if ((cursor.getInt(cursor.getColumnIndex("Elder"))) == 1)
                        pioneer.append(", ").append(activity.getString(2131624409));
                    if ((cursor.getInt(cursor.getColumnIndex("Anointed"))) == 1)
                        pioneer.append(", ").append(activity.getString(2131624395));
                    // An Irregular value of 6 or more adds a label and, when the stored year
                    // allows it, a date built from YearLast, MonthLast and DayLast.
                    if ((cursor.getInt(cursor.getColumnIndex("Irregular"))) >= 6)
                    {
                        pioneer.append(", ").append(activity.getString(2131624520));
                        // last year month day field names
                        int lastYearIndex = cursor.getColumnIndex("Year".concat("Last"));
                        int lastMonthIndex = cursor.getColumnIndex("Month".concat("Last"));
                        int lastDayIndex = cursor.getColumnIndex("Day".concat("Last"));
                        int lastYearVal = cursor.getInt(lastYearIndex);
                        int lastMonthVal = cursor.getInt(lastMonthIndex);
                        int lastDayVal = cursor.getInt(lastDayIndex);
                        // A zero day is raised to 1 only for years after 1870.
                        if (lastDayVal == 0 && lastYearVal > 1870)
                            lastDayVal = 1;
                        // Taken together, the two clauses hide the date exactly when YearLast is
                        // 1870 or less. For example, YearLast 2020 with MonthLast 3 shows the
                        // month name for 3 followed by "2020".
                        if ((lastDayVal == 1 && lastMonthVal == 0 && lastYearVal == 1870) ||
                                lastYearVal <= 1870)
                        {
                            // don't show date
                        }
                        else
                        {
                            // toLowerCase applies to the whole formatted resource string, not only
                            // to the month name.
                            pioneer.append(" ")
                                    .append(activity.getString(2131624328,
                                            DateUtils.monthName(activity, lastMonthVal).concat(" ")
                                                    .concat(String.valueOf(lastYearVal))).toLowerCase());
                        }
                    }
                    // Every part starts with ", ", so substring(2) drops the first separator:
                    // parts A and B give ", A, B" and then "A, B". With no parts, no cell is added
                    // but true is still returned, so the column stays empty for that row.
                    if (pioneer.length() > 0)
                    {
                        String text = pioneer.toString().substring(2);
                        row.addCell(cellIndex).setSharedString(text);
                    }
                    return true;
                }
                else
                    return false;
            }
        };

        // Created before the try so that finally can always call closeAll on it.
        PublisherDatabase pub_db = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        try
        {
            // The group item built from publisherId scopes the unfiltered queries and also feeds
            // the notification id below.
            DialogUtils.GroupItem tree = new DialogUtils.GroupItem(publisherId);
            pub_db.open();
            // A non-null filter takes precedence over listMode. Otherwise listMode 8 selects
            // queryPublishersFiltered with an empty second argument, and any other mode uses
            // queryByCondition.
            if (filter != null)
            {
                cursor = pub_db.queryPublisherIds(searchName, filter, owner.groupBy, false);
            }
            else
            {
                cursor = owner.listMode == 8 ?
                        pub_db.queryPublishersFiltered(searchName, "", tree, tabIndex, period,
                                owner.groupBy, true) :
                        pub_db.queryByCondition(searchName, tree, tabIndex, period,
                                owner.groupBy, false);
            }
            // The sheet reads from the same cursor; the columns added below decide which cursor
            // columns are exported, in what order and under which labels.
            CursorColumns sheet = new CursorColumns(activity, cursor);
            sheet.label = header;
            String fileType;
            // default is written first but still only catches menu ids other than the four listed.
            // It is the only set that declares the Pioneer column the callback rewrites, and the
            // only one with the birth and baptism columns taken through addColumnFromRow.
            switch (menuId)
            {
                default:
                    fileType = activity.getString(2131624541);
                    sheet.addColumn("FirstName",
                            sheet.context.getString(2131624269), 3);
                    sheet.addColumn("MiddleName",
                            sheet.context.getString(2131624273), 3);
                    sheet.addColumn("LastName",
                            sheet.context.getString(2131624270), 3);
                    sheet.addColumnFromRow(PublisherDatabase.birthYearKey, 2131624404, 1.7f);
                    sheet.addColumnFromRow(PublisherDatabase.yearBapt, 2131624398, 1.7f);
                    sheet.addColumn("GroupDesc",
                            sheet.context.getString(2131624459), 3);
                    sheet.addColumn("Pioneer",
                            sheet.context.getString(2131624651), 3.2f);
                    sheet.addColumn("PhoneMobile",
                            sheet.context.getString(2131624562), 2);
                    sheet.addColumn("PhoneHome",
                            sheet.context.getString(2131624561), 2);
                    sheet.addColumn("PhoneWork",
                            sheet.context.getString(2131624564), 2);
                    sheet.addColumn("Email",
                            sheet.context.getString(2131624675), 2.5f);
                    sheet.addColumn("Street",
                            sheet.context.getString(2131624330), 5);
                    sheet.addColumn("City",
                            sheet.context.getString(2131624158), 2.5f);
                    sheet.addColumn("Notes",
                            sheet.context.getString(2131624289), 4);
                    break;
                // Both contact menu ids share one set of columns: names, phones, email, street and
                // city.
                case R.id.menu_export_contacts:
                case R.id.menu_share_contacts:
                    fileType = activity.getString(2131624542);
                    sheet.addColumn("FirstName",
                            sheet.context.getString(2131624269), 3);
                    sheet.addColumn("LastName",
                            sheet.context.getString(2131624270), 3);
                    sheet.addColumn("PhoneMobile",
                            sheet.context.getString(2131624562), 2);
                    sheet.addColumn("PhoneHome",
                            sheet.context.getString(2131624561), 2);
                    sheet.addColumn("PhoneWork",
                            sheet.context.getString(2131624564), 2);
                    sheet.addColumn("Email",
                            sheet.context.getString(2131624675), 2.5f);
                    sheet.addColumn("Street",
                            sheet.context.getString(2131624330), 5);
                    sheet.addColumn("City",
                            sheet.context.getString(2131624158), 2.5f);
                    break;
                // Both name menu ids export only the first and last name.
                case R.id.menu_export_names:
                case R.id.menu_share_names:
                    fileType = activity.getString(2131624544);
                    sheet.addColumn("FirstName",
                            sheet.context.getString(2131624269), 3);
                    sheet.addColumn("LastName",
                            sheet.context.getString(2131624270), 3);
                    break;
            }
            // Worked example: tabIndex 1, group id 5, year 2023, month 4 gives a first argument of
            // 10 + menuId and a second of (5 + 100) * 2023 + 200000 + 4 = 412419.
            int notificationId = DialogUtils.makeNotificationId(tabIndex * 10 + menuId,
                    (int) ((tree.id + 100L) * period.year + 200000L + period.month));
            // Registers the "publishers" document notification, the same tag passed as the last
            // argument to exportCursorToFile.
            ServiceLauncher.registerPublishersTab(activity);
            FileHelper.exportCursorToFile(listener, cursor, sheet,
                    null, callback, activity,
                    title, fileType, notificationId,
                    R.drawable.ic_group_white_24px, null,
                    "publishers");
        }
        catch (Exception exc)
        {
            // Any failure in opening, querying or exporting is reported through ErrorReporter and
            // not rethrown.
            ErrorReporter.reportError(exc, activity);
        }
        finally
        {
            // cursor is still null when open or the query threw, hence the check.
            if (cursor != null) cursor.close();
            pub_db.closeAll();
        }
    }
}
