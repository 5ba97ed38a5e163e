/*
 * Shows publishers in a cursor-backed list and exports their data. PublisherListLoader reads the
 * display state from a Bundle and picks one of three database queries on a background thread.
 * buildAdapter then chooses the row layout, the column-to-view pairs and a ViewBinder from the
 * same state. The fields item, groupBy, period and listMode drive both steps. applyDisplayState
 * compares the closed-period and group-header flags before and after a change to decide whether
 * the adapter must be rebuilt before loading restarts. The static methods fill workbook sheets,
 * build a report file, or format single cells for the binders.
 */
package app.export;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import app.core.ContentLoader;
import app.core.CursorListFragment;
import app.db.CursorAdapter;
import app.db.CursorConstants;
import app.db.ImageLoader;
import app.db.SimpleCursorAdapter;
import app.pdf.PdfSettingsPreference;
import util.ErrorReporter;
import util.StringUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DateUtils.Tally;
import com.service.common.DialogUtils;
import com.service.common.DialogUtils.GroupItem;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;
import data.CellCallback;
import data.CursorColumns;
import data.Workbook;
import data.Workbook.Sheet;
import data.Workbook.Sheet.Cell;
import data.Workbook.Sheet.Row;
import file.export.FileHelper;
import file.export.FileHelper.DocumentFile;
import file.export.FileHelper.ExportAction;
import support.EnumValues;
import java.util.ArrayList;

/**
 * The four display fields below are written by readArguments and applyDisplayState. They are read
 * by buildAdapter, onActivityCreated and the click handlers, and they go back to the loader
 * through saveState.
 */
public class PublisherListFragment extends CursorListFragment
{
    /**
     * Numeric list kind. It selects the query in the loader and feeds isPeriodClosed and
     * isGroupHeaderShown. The click and ReportLast code also compare it against fixed codes.
     */
    public int item;
    public boolean groupBy;
    /**
     * Month and year the list reports on. The month is zero-based, as the export adds one to it
     * before writing.
     */
    public ServiceDate period;
    /**
     * Values 3 and 4 pick the share layouts in buildAdapter. Value 4 also turns on group headers
     * in isGroupHeaderShown.
     */
    public int listMode;

    // ListView
    public ImageLoader photoLoader;
    /**
     * Adapter currently bound to the list. It is replaced wholesale by onPrepareList and
     * rebuildAdapter, never edited in place.
     */
    public CursorAdapter publisherAdapter;

    /**
     * Copies every argument into its own fields in the constructor, so the background query works
     * from a snapshot and not from the fragment's live fields.
     */
    public static final class PublisherListLoader extends ContentLoader
    {
        public String sortOrder;
        public String searchText;
        public long groupId;
        public int item;
        public ServiceDate period;
        public boolean groupBy;
        public int listMode;
        public Context context;

        /**
         * Reads Item, GroupBy, ListMode and the period under the same keys writeArguments uses.
         * Sort, Search and idGroup are read from the same bundle.
         */
        public PublisherListLoader(Context context, Bundle args)
        {
            super(context);

            this.context = context;

            sortOrder = args.getString("Sort");
            searchText = args.getString("Search");
            groupId = args.getLong("idGroup");
            item = args.getInt("Item");
            period = new ServiceDate(args, "");
            groupBy = args.getBoolean("GroupBy");
            listMode = EnumValues.fromOrdinal(args.getInt("ListMode"));
        }

        /**
         * Opens the database, runs one query chosen by item and period, and returns the open
         * cursor or null. The helper is closed on every exit path, including when a query throws.
         */
        @Override
        public Object loadInBackground()
        {
            PublisherDatabase dbHelper = new PublisherDatabase(context, true);

            Cursor cursor = null;
            try
            {
                dbHelper.open();

                // The selected group is rebuilt from its id, so only the long travels through the
                // Bundle.
                GroupItem group = new GroupItem(groupId);

                boolean plainQuery = false;

                // These item codes always take the plain publisher query, whether or not the
                // period is closed. Every other code goes through isPeriodClosed below.
                switch (item)
                {
                case 60:
                case 61:
                case 63:
                case 64:
                case 65:
                case 66:
                    plainQuery = true;
                    break;
                }

                if (plainQuery)
                {
                    cursor = dbHelper.queryPublishersPlain(sortOrder, searchText, group, item, period, groupBy, false);
                }
                else
                {
                    // A closed period lists stored reports, with the filter clause and its
                    // arguments both built from the same search text, group and item so they stay
                    // paired. An open period lists publishers according to listMode.
                    if (isPeriodClosed(this.item, period))
                    {
                        cursor = dbHelper.getReports(sortOrder, searchText, group, item, period, groupBy, false, false,
                                dbHelper.buildPublisherFilter(searchText, group, item), dbHelper.buildPublisherArgs(searchText, group, item));
                    }
                    else
                    {
                        cursor = dbHelper.queryPublishers(sortOrder, searchText, group, item, period, groupBy, listMode);
                    }
                }

                // A failed or empty query gives the loader a null result instead of a cursor.
                if (cursor == null) return null;

                // When group headers are shown, the cursor is handed back wrapped and returns
                // before the getCount call below.
                if (isGroupHeaderShown(this.item, this.groupBy, this.listMode)) return new CursorWrapper(cursor);

                // Calling getCount makes a lazily run SQLite cursor execute its query here on the
                // loader thread, instead of on the UI thread when the list first reads it.
                cursor.getCount();

                return cursor;
            }
            finally
            {
                dbHelper.closeOpenHelper();
            }
        }
    }

    /**
     * Writes publishers for the group, item and period into a new sheet of the given workbook. It
     * returns false when the query gives null or when any Error or Exception is caught and
     * reported, and true otherwise. Writing the workbook to a file is left to the caller.
     */
    public static boolean exportPublishersCsv(Workbook workbook, final Activity activity, String sortOrder, GroupItem group, int item, ServiceDate period)
    {
        Cursor cursor = null;

        PublisherDatabase publisherDb = new PublisherDatabase(activity, true);
        try
        {
            publisherDb.open();

            // This query takes no search text, so the sheet holds every publisher matching group,
            // item and period.
            cursor = publisherDb.queryByCondition(sortOrder, group, item, period, false, true);
            if (cursor == null) return false;

            String sheetName = "IMPORT_PUBLISHERS_CS";

            // Only isSkipped does any work. Returning true there tells fillCursorSheet the cell
            // has been handled or must stay empty; false lets the default writing run.
            CellCallback cellCallback = new CellCallback()
            {
                @Override
                public void onCell(Sheet sheet, Cursor cursor, int idx, Cell cell, Row row)
                {
                }

                @Override
                public boolean isSkipped(Sheet sheet, Cursor cursor, int idx, int colIndex, Row row)
                {
                    // Yes/no flag columns are left blank when zero and written normally otherwise,
                    // so the sheet only marks set flags.
                    if (idx == cursor.getColumnIndex("Number") ||
                        idx == cursor.getColumnIndex("Pioneer") ||
                        idx == cursor.getColumnIndex("Servant") ||
                        idx == cursor.getColumnIndex("Elder") ||
                        idx == cursor.getColumnIndex("Anointed") ||
                        idx == cursor.getColumnIndex("disfellowshipped") ||
                        idx == cursor.getColumnIndex("Disabled"))
                    {
                        return cursor.getInt(idx) == 0;
                    }
                    else if (idx == cursor.getColumnIndex(PublisherDatabase.birthYearKey) || idx == cursor.getColumnIndex(PublisherDatabase.yearBapt))
                    {
                        // The whole date as yyyymmdd, which the import reads back (Month is zero-based)
                        String suffix = cursor.getColumnName(idx).substring(4);
                        // Example: year 1985, Month 2 and Day 7 give 1985*10000 + 3*100 + 7 =
                        // 19850307. The suffix after the first four characters of the year
                        // column's name picks the matching Month and Day columns. A null year
                        // writes nothing.
                        if (!cursor.isNull(idx))
                            row.addInteger(colIndex, cursor.getInt(idx) * 10000
                                    + (cursor.getInt(cursor.getColumnIndex("Month" + suffix)) + 1) * 100 + cursor.getInt(cursor.getColumnIndex("Day" + suffix)));
                        // Returning true even when the date is null stops the raw year from also
                        // being written into the cell.
                        return true;
                    }

                    // Every other column is written by fillCursorSheet as it comes from the
                    // cursor.
                    return false;
                }

                @Override
                public void onRow(Sheet sheet, Cursor cursor, int idx, int colIndex, Row row)
                {
                }

            };

            // Export file
            CursorColumns exportCursor = new CursorColumns(activity, cursor);
            exportCursor.dirty = true;

            // Each flag and date column that isSkipped treats specially is registered here. A
            // column missing from this list never reaches the callback in the sheet.
            exportCursor.addColumn("Number", activity.getString(R.string.publisherNumber), 1.2f);
            exportCursor.addColumn("FirstName", "", 3.0f);
            exportCursor.addColumn("MiddleName", exportCursor.context.getString(R.string.middleName), 3.0f);
            exportCursor.addColumn("LastName", exportCursor.context.getString(R.string.lastName), 3.0f);
            exportCursor.addColumn("GroupDesc", exportCursor.context.getString(R.string.group), 3.0f);
            exportCursor.addColumn("Pioneer", exportCursor.context.getString(R.string.pioneer), 1.2f);
            exportCursor.addColumn("Servant", exportCursor.context.getString(R.string.servant), 1.2f);
            exportCursor.addColumn("Elder", exportCursor.context.getString(R.string.elder), 1.2f);
            exportCursor.addColumn("Anointed", exportCursor.context.getString(R.string.anointed), 1.2f);
            exportCursor.addColumn("disfellowshipped", exportCursor.context.getString(R.string.disfellowshipped), 1.2f);
            exportCursor.addColumn("Disabled", exportCursor.context.getString(R.string.disabled), 1.2f);
            // Both date columns take a string resource id rather than a resolved string, unlike
            // the calls around them.
            exportCursor.addColumnFromRow(PublisherDatabase.birthYearKey, R.string.birthYearDate, 1.7f);
            exportCursor.addColumnFromRow(PublisherDatabase.yearBapt, R.string.baptismDate, 1.7f);
            exportCursor.addColumn("SexMF", exportCursor.context.getString(R.string.gender), 1.2f);
            exportCursor.addColumn("PhoneMobile", exportCursor.context.getString(R.string.phone), 2.0f);
            exportCursor.addColumn("PhoneHome", exportCursor.context.getString(R.string.homePhone), 2.0f);
            exportCursor.addColumn("PhoneWork", exportCursor.context.getString(R.string.workPhone), 2.0f);
            exportCursor.addColumn("Email", exportCursor.context.getString(R.string.email), 2.5f);
            exportCursor.addColumn("Street", exportCursor.context.getString(R.string.address), 5.0f);
            exportCursor.addColumn("City", exportCursor.context.getString(R.string.city), 2.5f);
            exportCursor.addColumn("Notes", exportCursor.context.getString(R.string.comments), 4.0f);

            Sheet exportSheet = workbook.addNamedSheet(sheetName);
            exportSheet.currentRow--;

            // Walks the cursor and fills the named sheet, consulting cellCallback for each cell.
            FileHelper.fillCursorSheet(activity, exportSheet, cursor, exportCursor, cellCallback);
        }
        catch (Error e)
        {
            // Errors are caught as well as Exceptions, so any failure during export is reported
            // and becomes a false result rather than escaping to the caller.
            ErrorReporter.reportError(e, activity);
            return false;
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e, activity);
            return false;
        }
        finally
        {
            // Runs on every path, including the early return false when the query gives null.
            if (cursor != null) cursor.close();
            publisherDb.closeOpenHelper();
        }

        return true;
    }


    /**
     * Same flow as exportPublishersCsv, but for monthly report rows in a sheet of its own. groupBy
     * is passed to the query, and the result follows the same true/false rules.
     */
    public static boolean exportReportsCsv(Workbook workbook, final Activity activity, String sortOrder, GroupItem group, int item, ServiceDate period, boolean groupBy)
    {
        Cursor cursor = null;

        PublisherDatabase publisherDb = new PublisherDatabase(activity, true);
        try
        {
            publisherDb.open();

            // An empty group name is passed to the query in place of a name.
            String groupName = "";
            cursor = publisherDb.queryWithGroups(sortOrder, groupName, group, item, period, groupBy, true);

            if (cursor == null) return false;

            String sheetName = "IMPORT_REPORTS_CS";

            CellCallback cellCallback = new CellCallback()
            {
                @Override
                public void onCell(Sheet sheet, Cursor cursor, int idx, Cell cell, Row row)
                {
                }

                @Override
                public boolean isSkipped(Sheet sheet, Cursor cursor, int idx, int colIndex, Row row)
                {
                    // Report counters are left blank when zero, so only nonzero values appear in
                    // the sheet.
                    if (               idx == cursor.getColumnIndex("Video")
                            || 		   idx == cursor.getColumnIndex("Placements")
                            || 	 	   idx == cursor.getColumnIndex("ReturnVisits")
                            || 		   idx == cursor.getColumnIndex("BibleStudies")
                            || 		   idx == cursor.getColumnIndex("Minutes")
                            || 		   idx == cursor.getColumnIndex("HoursLDC")
                            || 	       idx == cursor.getColumnIndex("OtherCongregation")
                    )
                    {
                        return cursor.getInt(idx) == 0;
                    }
                    else if (idx == cursor.getColumnIndex("Year"))
                    {
                        // A row with no stored year (read as 0) gets the exported period's year,
                        // so every row carries a year.
                        int year = cursor.getInt(idx);
                        row.addInteger(colIndex, year == 0 ? period.year : year);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Month"))
                    {
                        // A null month falls back to the period's month. The zero-based value is
                        // then written one-based, so a stored 11 becomes 12 and a stored 0 becomes
                        // 1.
                        int month = cursor.isNull(idx) ? period.month : cursor.getInt(idx);
                        row.addInteger(colIndex, month + 1);
                        return true;
                    }

                    return false;
                }

                @Override
                public void onRow(Sheet sheet, Cursor cursor, int idx, int colIndex, Row row)
                {
                }

            };

            // Export file
            CursorColumns exportCursor = new CursorColumns(activity, cursor);
            exportCursor.dirty = true;

            // The full name is the first column of the report sheet and has an empty header.
            String keyName = "FullName";

            exportCursor.addColumn(keyName, "", 2.7f);
            exportCursor.addColumn("Year", exportCursor.context.getString(R.string.year), 1.2f);
            exportCursor.addColumn("Month", exportCursor.context.getString(R.string.month), 1.2f);
            exportCursor.addColumn("Placements", exportCursor.context.getString(R.string.placements), 1.2f);
            exportCursor.addColumn("Video", exportCursor.context.getString(R.string.video), 1.2f);
            exportCursor.addColumn("Hours", exportCursor.context.getString(R.string.hours), 1.1f);
            exportCursor.addColumn("Minutes", exportCursor.context.getString(R.string.minutes), 1.1f);
            exportCursor.addColumn("HoursLDC", exportCursor.context.getString(R.string.hoursLDC), 1.1f);
            exportCursor.addColumn("ReturnVisits", exportCursor.context.getString(R.string.returnVisits), 1.2f);
            exportCursor.addColumn("BibleStudies", exportCursor.context.getString(R.string.bibleStudies), 1.2f);
            exportCursor.addColumn("PioneerReport", exportCursor.context.getString(R.string.pioneerReports), 0.8f);
            exportCursor.addColumn("OtherCongregation", exportCursor.context.getString(R.string.otherCongregation), 0.8f);
            exportCursor.addColumn("Notes", exportCursor.context.getString(R.string.comments), 5.0f);

            Sheet exportSheet = workbook.addNamedSheet(sheetName);
            exportSheet.currentRow--;

            FileHelper.fillCursorSheet(activity, exportSheet, cursor, exportCursor, cellCallback);
        }
        catch (Error e)
        {
            ErrorReporter.reportError(e, activity);
            return false;
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e, activity);
            return false;
        }
        finally
        {
            if (cursor != null) cursor.close();
            publisherDb.closeOpenHelper();
        }

        return true;
    }

    /**
     * Builds a report file from attendance totals for the group, period, item and listMode, and
     * returns its Uri from FileHelper.exportCursor. Only Exception is caught, which returns null
     * after reporting; an Error propagates to the caller.
     */
    public static Uri buildReportUri(
            final Activity activity, String title, GroupItem group, ServiceDate period, int item, int listMode,
            DocumentFile exportDir, boolean groupBy)
    {
        Cursor attendanceCursor = null;

        PublisherDatabase publisherDb = new PublisherDatabase(activity, true);
        try
        {
            publisherDb.open();

            attendanceCursor = publisherDb.queryAttendance(group, period, item, listMode);

            // Export file
            CursorColumns exportColumns = new CursorColumns(activity, attendanceCursor);

            // Format
            exportColumns.addColumn("Month", activity.getString(R.string.month), 1.7f);
            exportColumns.addColumn("Placements", exportColumns.context.getString(R.string.placements), 1.2f);
            exportColumns.addColumn("Video", exportColumns.context.getString(R.string.video), 1.2f);
            exportColumns.addColumn("Hours", exportColumns.context.getString(R.string.hours), 1.1f);
            exportColumns.addColumn("ReturnVisits", exportColumns.context.getString(R.string.returnVisits), 1.2f);
            exportColumns.addColumn("BibleStudies", exportColumns.context.getString(R.string.bibleStudies), 1.2f);
            exportColumns.addColumn("ReportCount", exportColumns.context.getString(R.string.reports), 1.2f);
            exportColumns.addColumn("Minutes", exportColumns.context.getString(R.string.minute), 1.1f);

            // The label is the period formatted for the item, so the file shows which months it
            // covers.
            exportColumns.label = DateUtils.formatPeriod(activity, period, item);

            // A grouped export uses the title as the file name as-is. Otherwise the report tag is
            // combined with the title through buildFileName.
            String filename = groupBy ? title : FileHelper.buildFileName(activity.getString(R.string.tag_report), title);

            return FileHelper.exportCursor(activity, null, title, activity.getString(R.string.label_myReports), attendanceCursor,
                    exportColumns, new ReportRowBinder(activity, exportColumns), filename, exportDir);
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e, activity);
            return null;
        }
        finally
        {
            // The cursor and helper are closed after exportCursor has finished reading, on success
            // and on failure alike.
            if (attendanceCursor != null) attendanceCursor.close();
            publisherDb.closeOpenHelper();
        }
    }


    public static boolean setUnitText(PublisherListFragment fragment, View view, Cursor cursor, int index, int res)
    {
        // Always returns true so the caller treats the view as bound. res is a plural, so the
        // label is its form for the count.
        int count = cursor.getInt(index);
        // Example: a count of 1 gives the singular form of the plural resource and 3 the plural
        // form, following the rules of the device locale.
        ServiceReportFragment.bindCountWithLabel(fragment.context, view, count, fragment.context.getResources().getQuantityString(res, count));
        return true;
    }

    /**
     * Colours the view by pioneer type through getPioneerColor. Types 1 to 3 get their colours and
     * any other value gets transparent. It always returns true.
     */
    public static boolean setPioneerBackground(PublisherListFragment fragment, View view, Cursor cursor, int index)
    {
        int pioneer = cursor.getInt(index);

        view.setBackgroundColor(fragment.context.getResources().getColor(fragment.getPioneerColor(pioneer, android.R.color.transparent)));

        return true;
    }

    /**
     * Shows an age such as years and months since the date stored in the Year, Month and Day
     * columns with the given suffix, labelled with resourceId. It hides the view when no age can
     * be shown.
     */
    public static boolean setAgeText(PublisherListFragment fragment, View view, Cursor cursor, int resourceId, String prefix)
    {
        TextView text = (TextView) view;

        Context context = fragment.context;

        int yearIndex = cursor.getColumnIndex("Year" + prefix);
        int monthIndex = cursor.getColumnIndex("Month" + prefix);
        int dayIndex = cursor.getColumnIndex("Day" + prefix);

        int year = cursor.getInt(yearIndex);
        int month = cursor.getInt(monthIndex);
        int day = cursor.getInt(dayIndex);

        String ageText = null;

        // A missing day with a usable year is read as the first of the month, so the comparisons
        // below have a day to work with.
        if (day == 0 && year > 1870) day = 1;

        // The exact combination day 1, month 0, year 1870, and any year not above 1870, produce no
        // text, and the view is hidden below.
        if (day != 1 || month != 0 || year != 1870)
        {
            if (year > 1870)
            {
                ServiceDate today = DateUtils.today();
                // Example: today is month 5, day 10, and the date is month 7, day 20, thirty years
                // back. That gives 30 years and -2 months. The month check below turns it into 29
                // years and 10 months, and the day check into 29 years and 9 months. The output is
                // 29 + 9/12 = 29.75.
                int numberYears = today.year - year;
                int numberMonths = (today.month - month);

                if (today.month < month || (today.month == month && today.day < day))
                {
                    numberYears--;
                    numberMonths += 12;
                }

                // An anniversary day not yet reached this month takes one month off.
                if (today.day < day)
                {
                    numberMonths--;
                }

                Resources resources = context.getResources();

                String ageString;

                // Under one year only months are shown. Otherwise the plural form is chosen by the
                // whole years but the text shows the fractional years.
                if (numberYears == 0)
                {
                    ageString = resources.getQuantityString(R.plurals.plurals_ageMonth, numberMonths, numberMonths);
                }
                else
                {
                    float numberOfYears = (float) numberYears + (float) (numberMonths) / 12f;
                    ageString = resources.getQuantityString(R.plurals.plurals_ageYear, numberYears, numberOfYears);
                }

                ageText = StringUtils.joinWithLabel(context, context.getString(resourceId), ageString);
            }
        }

        // Blank text hides the view and clears it, so a recycled row never shows the previous age.
        if (StringUtils.isBlank(ageText))
        {
            text.setVisibility(View.GONE);
            text.setText(null);
        }
        else
        {
            text.setVisibility(View.VISIBLE);
            text.setText(ageText);
        }

        return true;
    }

    /**
     * Items 10, 12, 18 and 19 are always closed. Items 13 to 16 are closed only for a month before
     * the current one. Every other item is open. Example: today in month 4 of the current year,
     * period month 3 is closed, month 4 is open, and any month of an earlier year is closed.
     */
    public static boolean isPeriodClosed(int item, ServiceDate period)
    {
        switch (item)
        {
        case 10:
        case 12:
        case 18:
        case 19:
            return true;

        case 13:
        case 14:
        case 15:
        case 16:
            {
                ServiceDate today = DateUtils.today();

                // .. or the period is in the past
                return period.year < today.year || (period.year == today.year && period.month < today.month);
            }

        default:
            return false;
        }
    }

    /**
     * For a closed period the empty-list text is swapped to a message saying reports cannot be
     * entered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (isPeriodClosed(this.item, this.period))
        {
            TextView empty = (TextView) getView().findViewById(android.R.id.empty);
            empty.setText(R.string.service_cannot_enter);
        }
    }

    /**
     * Builds the adapter from two parallel lists, where column i is bound to view i, so every add
     * below must keep both lists in step. IdContact is always first and is bound to the contact
     * photo background.
     */
    public final CursorAdapter buildAdapter()
    {
        CursorAdapter adapter;

        ArrayList<String> columnNames = new ArrayList<>();
        ArrayList<Integer> layoutIds = new ArrayList<>();

        columnNames.add("IdContact");
        layoutIds.add(R.id.quickContactBg);

        int rowLayoutId;
        // Mode 3 shows name, mobile phone and email. Mode 4 shows name and email with the
        // share-export layout. Any other mode takes the default branch.
        switch (this.listMode)
        {
        case 3:
            columnNames.add("FullName");
            layoutIds.add(R.id.txtFullName);
            columnNames.add("PhoneMobile");
            layoutIds.add(R.id.txtPhoneMobile);
            columnNames.add("Email");
            layoutIds.add(R.id.txtEmail);
            rowLayoutId = R.layout.publisher_row_share;
            break;

        case 4:
            columnNames.add("FullName");
            layoutIds.add(R.id.txtFullName);
            columnNames.add("Email");
            layoutIds.add(R.id.txtEmail);
            rowLayoutId = R.layout.publisher_row_share_export;
            break;

        default:
            boolean closedPeriod = isPeriodClosed(this.item, this.period);

            columnNames.add("FullName");
            layoutIds.add(R.id.txtFullName);

            // A closed period shows the stored report fields with the service row layout.
            if (closedPeriod)
            {
                columnNames.add("Hours");
                layoutIds.add(R.id.txtTime);

                columnNames.add("HoursLDC");
                layoutIds.add(R.id.txtTheocraticProjects);

                columnNames.add("Miles");
                layoutIds.add(R.id.txtMiles);

                columnNames.add("Placements");
                layoutIds.add(R.id.txtPlacements);

                columnNames.add("Video");
                layoutIds.add(R.id.txtVideo);

                columnNames.add("ReturnVisits");
                layoutIds.add(R.id.txtReturnVisits);

                columnNames.add("BibleStudies");
                layoutIds.add(R.id.txtBibleStudies);

                columnNames.add("PioneerReport");
                layoutIds.add(R.id.txtPioneer);

                columnNames.add("PioneerApp");
                layoutIds.add(R.id.viewPioneer);

                columnNames.add("OtherCongregation");
                layoutIds.add(R.id.txtOtherCongregation);

                columnNames.add("Notes");
                layoutIds.add(R.id.txtNotes);

                rowLayoutId = R.layout.publisher_row_service;
            }
            else
            {
                // On layouts flagged as large, the FullName3 column is bound to the name view.
                boolean isLarge = context.getResources().getBoolean(R.bool.com_isLarge);

                columnNames.add(isLarge ? "FullName3" : "FullName");
                layoutIds.add(R.id.txtFullName);

                columnNames.add("Favorite");
                layoutIds.add(R.id.ImageFavorite);

                columnNames.add("ReportAvg");
                layoutIds.add(R.id.txtHoursAverage);

                columnNames.add(PublisherDatabase.birthYearKey);
                layoutIds.add(R.id.txtBirthday);

                columnNames.add("ReportLast");
                layoutIds.add(R.id.txtHoursLast);

                columnNames.add(PublisherDatabase.yearBapt);
                layoutIds.add(R.id.txtBaptism);

                columnNames.add("PioneerApp");
                layoutIds.add(R.id.viewPioneer);

                rowLayoutId = R.layout.publisher_row;
            }

            break;
        }

        // With group headers, GroupDesc is appended and bound to the header view. A
        // CursorConstants adapter with a clickable header row layout is used. Otherwise a
        // SimpleCursorAdapter indexed by indexKey is used.
        if (isGroupHeaderShown(this.item, this.groupBy, this.listMode))
        {
            columnNames.add("GroupDesc");
            layoutIds.add(R.id.txtHeader);

            adapter = new CursorConstants(context, rowLayoutId, R.layout.com_row_header_clickable, null,
                    columnNames.toArray(new String[0]), CursorAdapter.toIntArray(layoutIds));
        }
        else
        {
            adapter = new SimpleCursorAdapter(context, rowLayoutId, null, columnNames,
                    layoutIds, 0, indexKey);
        }

        ViewBinder cellBinder;

        // Checked once when the adapter is built. A permission granted later only takes effect
        // after the adapter is rebuilt.
        final boolean hasContacts = DialogUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
        // One of three binders is picked with the same conditions as the layout above, so each
        // binder only sees the columns that branch added.
        if (this.listMode == 3 || this.listMode == 4)
        {
            cellBinder = new ViewBinder()
            {
                @Override
                @SuppressLint("Range")
                public boolean setViewValue(View view, Cursor cursor, int idx)
                {
                    // With contacts permission, the photo is loaded from the lookup key and the
                    // thumbnailUri column. Returning true in both cases keeps the adapter from
                    // writing the raw key into the view.
                    if (idx == cursor.getColumnIndex("IdContact"))
                    {
                        if (hasContacts)
                        {
                            String lookupKey = cursor.getString(idx);

                            idx = cursor.getColumnIndex("thumbnailUri");

                            photoLoader.displayContact(view, lookupKey, cursor.getString(idx));
                        }

                        return true;
                    }

                    // Hide empty values
                    view.setVisibility(StringUtils.isBlank(cursor.getString(idx)) ? View.GONE : View.VISIBLE);

                    // Returning false lets the adapter set the text itself after the visibility
                    // has been set above.
                    return false;
                }

            };
        }
        else if (isPeriodClosed(this.item, this.period))
        {
            // A distance preference of 1 picks kilometre plurals for Miles; any other value picks
            // miles.
            final boolean metric = GeneralPreference.getPrefDistance(context) == 1;

            cellBinder = new ViewBinder()
            {
                @Override
                @SuppressLint("Range")
                public boolean setViewValue(View view, Cursor cursor, int idx)
                {
                    if (idx == cursor.getColumnIndex("IdContact"))
                    {
                        if (hasContacts)
                        {
                            String lookupKey = cursor.getString(idx);

                            idx = cursor.getColumnIndex("thumbnailUri");

                            photoLoader.displayContact(view, lookupKey, cursor.getString(idx));
                        }

                        return true;
                    }

                    // Hours are bound together with the Minutes column of the same row.
                    if (idx == cursor.getColumnIndex("Hours"))
                    {
                        ServiceReportFragment.bindHoursMinutes(context, view, cursor, idx, "Minutes", context.getString(R.string.hours));
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("HoursLDC"))
                    {
                        ServiceReportFragment.bindHours(context, view, cursor, idx);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Miles"))
                    {
                        setUnitText(PublisherListFragment.this, view, cursor, idx, metric ? R.plurals.plurals_distanceKm : R.plurals.plurals_distanceMil);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Placements"))
                    {
                        setUnitText(PublisherListFragment.this, view, cursor, idx, R.plurals.plurals_placement);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Video"))
                    {
                        setUnitText(PublisherListFragment.this, view, cursor, idx, R.plurals.plurals_video);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("ReturnVisits"))
                    {
                        setUnitText(PublisherListFragment.this, view, cursor, idx, R.plurals.plurals_returnVisit);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("BibleStudies"))
                    {
                        setUnitText(PublisherListFragment.this, view, cursor, idx, R.plurals.plurals_bibleStudy);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Notes"))
                    {
                        // This branch only sets visibility and then reaches the final return
                        // false, so the adapter still binds the note text.
                        view.setVisibility(StringUtils.isBlank(cursor.getString(idx)) ? View.GONE : View.VISIBLE);
                    }
                    else if (idx == cursor.getColumnIndex("OtherCongregation"))
                    {
                        // The view is only a marker, shown when the value is nonzero.
                        view.setVisibility(cursor.getInt(idx) != 0 ? View.VISIBLE : View.GONE);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("PioneerReport"))
                    {
                        ServiceReportFragment.bindReportedTime(context, view, cursor, idx);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("PioneerApp"))
                    {
                        setPioneerBackground(PublisherListFragment.this, view, cursor, idx);
                        return true;
                    }

                    return false;
                }

            };
        }
        else
        {
            cellBinder = new ViewBinder()
            {
                @Override
                @SuppressLint("Range")
                public boolean setViewValue(View view, Cursor cursor, int idx)
                {
                    if (idx == cursor.getColumnIndex("IdContact"))
                    {
                        if (hasContacts)
                        {
                            String lookupKey = cursor.getString(idx);

                            idx = cursor.getColumnIndex("thumbnailUri");

                            photoLoader.displayContact(view, lookupKey, cursor.getString(idx));
                        }
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("Favorite"))
                    {
                        ((ImageView) view).setImageResource(cursor.getInt(idx) == 0 ? R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px);
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex(PublisherDatabase.birthYearKey))
                    {
                        // The Birth suffix reads the YearBirth, MonthBirth and DayBirth columns,
                        // with the same rules as the baptism branch below.
                        setAgeText(PublisherListFragment.this, view, cursor, 2131624402, "Birth");
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex(PublisherDatabase.yearBapt))
                    {
                        setAgeText(PublisherListFragment.this, view, cursor, 2131624396, "Bapt");
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("ReportLast"))
                    {
                        // Picks the text and colour for the last report. A publisher with
                        // Irregular of 6 or more, or with disfellowshipped set to 1, shows the
                        // month and year of their last activity. Otherwise, when ReportCount is
                        // positive, a null value shows a never-reported or pioneer message, and a
                        // non-null value shows the period month with the formatted tally.
                        String lastService = "";
                        int lastServiceColor = R.color.com_secundary_text_dark;

                        int irregular = cursor.getInt(cursor.getColumnIndex("Irregular"));
                        if (irregular >= 6 ||
                            cursor.getInt(cursor.getColumnIndex("disfellowshipped")) == 1)
                        {
                            String lastColumnName = "Last";
                            int yearIndex = cursor.getColumnIndex("Year" + lastColumnName);
                            int monthIndex = cursor.getColumnIndex("Month" + lastColumnName);
                            int dayIndex = cursor.getColumnIndex("Day" + lastColumnName);

                            int year = cursor.getInt(yearIndex);
                            int month = cursor.getInt(monthIndex);
                            int day = cursor.getInt(dayIndex);

                            // Same date rules as setAgeText: a missing day counts as 1, and the
                            // same combination and years give no text.
                            if (day == 0 && year > 1870) day = 1;

                            if (day != 1 || month != 0 || year != 1870)
                            {
                                if (year > 1870)
                                {
                                    lastService = DateUtils.getMonthName(context, month) + " " + year;
                                }
                            }
                        }
                        else if (cursor.getInt(cursor.getColumnIndex("ReportCount")) > 0)
                        {
                            if (cursor.isNull(idx))
                            {
                                // For items 50 and 51, a null value on a pioneer shows the
                                // pioneers-reporting text in the auxiliary colour. For
                                // non-pioneers and for other items it shows a never-reported
                                // message in a muted or red colour.
                                if (item == 50 || item == 51)
                                {
                                    if (cursor.getInt(cursor.getColumnIndex("Pioneer")) == 1)
                                    {
                                        lastService = context.getString(R.string.pioneersReporting);
                                        lastServiceColor = R.color.loc_pioneerAux;
                                    }
                                    else
                                    {
                                        lastService = context.getString(R.string.serviceNeverReported);
                                        lastServiceColor = R.color.com_tertiary_text_dark;
                                    }
                                }
                                else
                                {
                                    lastService = context.getString(R.string.serviceNeverReported);
                                    lastServiceColor = R.color.com_vermelho;
                                }
                            }
                            else
                            {
                                // The pioneer type sets the colour, and the grey default stays for
                                // types other than 1 to 3.
                                lastServiceColor = PublisherListFragment.this.getPioneerColor(cursor.getInt(cursor.getColumnIndex("PioneerApp")), lastServiceColor);

                                // The stored value goes in as Tally's second argument and is
                                // formatted by Tally itself.
                                Tally tally = new Tally(0, cursor.getInt(idx), 0, 0);
                                lastService = StringUtils.joinWithLabel(context, DateUtils.getMonthName(context, period.month), tally.format(context));
                            }
                        }

                        // Blank text hides the view; otherwise the colour and text are both set,
                        // so a recycled row keeps neither from the previous one.
                        if (StringUtils.isBlank(lastService))
                        {
                            view.setVisibility(View.GONE);
                        }
                        else
                        {
                            view.setVisibility(View.VISIBLE);
                            TextView text = (TextView) view;
                            text.setTextColor(context.getResources().getColor(lastServiceColor));
                            text.setText(lastService);
                        }
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("ReportAvg"))
                    {
                        // Integer division: a total of 250 over 3 reports gives 83, and the
                        // remainder is dropped. A count of zero hides the view and never divides.
                        String monthsText = "";
                        int numberReports = cursor.getInt(cursor.getColumnIndex("ReportCount"));
                        if (numberReports > 0)
                        {
                            Tally tally = new Tally(0, cursor.getInt(idx) / numberReports, 0, 0);
                            String value = tally.format(context);
                            monthsText = StringUtils.joinWithLabel(context, context.getString(R.string.minute), value);

                            ((TextView) view).setText(monthsText);
                            view.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            view.setVisibility(View.GONE);
                        }
                        return true;
                    }
                    else if (idx == cursor.getColumnIndex("PioneerApp"))
                    {
                        setPioneerBackground(PublisherListFragment.this, view, cursor, idx);
                        return true;
                    }

                    return false;
                }

            };
        }

        // The chosen binder handles the special columns. A false return from it lets the adapter
        // do the default text binding.
        adapter.viewBinder = cellBinder;

        return adapter;
    }

    /**
     * Maps pioneer types 1, 2 and 3 to their colour resources, and returns defaultColor for any
     * other value, including 0.
     */
    public final int getPioneerColor(int type, int defaultColor)
    {
        switch (type)
        {
        case 1:
            return R.color.loc_pioneerAux;
        case 2:
            return R.color.loc_pioneerReg;
        case 3:
            return R.color.loc_pioneerSpe;

        default:
            return defaultColor;
        }
    }

    /**
     * Clears all check marks, reads Email, _id and FullName from the clicked row's cursor, and
     * starts an export or share for it. Only Error is caught here; Exceptions reach the caller.
     */
    @SuppressLint("Range")
    public final void onRowClick(final ExportAction action, View parentView, GroupItem group, ServiceDate period, int listMode)
    {
        try
        {
            setAllChecked(false);

            // The row is found from the clicked view, so parentView must belong to a row that is
            // currently in the list.
            int position = this.listView.getPositionForView(parentView);
            Cursor cursor = getCursorAt(position);

            // Extract the contact information
            int idx = cursor.getColumnIndex("Email");
            final String email = cursor.getString(idx);

            idx = cursor.getColumnIndex("_id");
            final long idPublisher = cursor.getLong(idx);

            idx = cursor.getColumnIndex("FullName");
            final String fullName = cursor.getString(idx);

            final FragmentActivity activity = getActivity();

            // A negative id marks a row that is not a single publisher. Adding 100 gives the item
            // code passed to the task, for example -90 becomes 10. The task runs on its own
            // thread, picked by the export preference.
            if (idPublisher < 0)
            {
                int itemId = (int) (idPublisher + 100L);

                if (ExportPreference.GetS21Enabled(activity))
                {
                    (new Thread(new S21FileExportTask(activity, action, fullName, group, period, listMode, itemId)))
                            .start();
                }
                else
                {
                    final int finalItemId = itemId;
                    (new Thread(new ShareTask(activity, fullName, group, period, listMode, finalItemId, action)))
                            .start();
                }
            }
            else
            {
                // For a real publisher, the export thread starts directly when the preference is
                // on. Otherwise the recommended-form dialog is offered with a listener holding the
                // same arguments, and the report task starts directly only when the dialog call
                // returns false.
                if (ExportPreference.GetS21Enabled(activity))
                {
                    ReportExporter.startExportThread(action, activity, idPublisher, fullName, period, listMode, email);
                }
                else
                {
                    if (!PdfSettingsPreference.showDialogRecommendedForm(activity, R.string.dialog_s21Desc, "formS21",
                                    new ConfirmClickListener(this, action, fullName, activity, idPublisher, period, listMode, email)))
                    {
                        ServiceReportFragment.startReportTask(action, fullName, activity, idPublisher, period, listMode, email);
                    }
                }
            }
        }
        catch (Error r)
        {
            ErrorReporter.reportError(r, getActivity());
        }
    }

    /**
     * A reload is needed when the closed-period flag or the group-header flag changes, because
     * both change the row layout and the adapter type. Loading restarts every time, so the new
     * state is queried even without a rebuild.
     */
    public final void applyDisplayState(int changedItem, boolean changedGroupBy, ServiceDate changedPeriod)
    {
        boolean reload = isPeriodClosed(this.item, this.period) != isPeriodClosed(changedItem, changedPeriod);

        boolean currentGroupBy = isGroupHeaderShown(this.item, this.groupBy, listMode);
        boolean changedIsGroupByShown = isGroupHeaderShown(changedItem, changedGroupBy, listMode);

        if (currentGroupBy != changedIsGroupByShown) reload = true;

        this.item = changedItem;
        this.groupBy = changedGroupBy;
        // The fields are assigned before rebuildAdapter, because buildAdapter reads item, groupBy
        // and period. A copy of changedPeriod is stored instead of the caller's object.
        this.period = changedPeriod.copy();

        if (reload)
        {
            // Clearing the cursor and hiding the list before the rebuild keeps rows bound by the
            // old binder off screen until the new load arrives.
            clearCursor();
            setAllChecked(false);

            listView.setVisibility(View.GONE);
        }

        if (reload) rebuildAdapter();

        restartLoading(false, false, this.saveState());
    }

    /**
     * The group id is always taken. The sort order and index key change only when the sort order
     * differs, and the adapter is told the new key. viewMode becomes the new item code. The
     * current sortOrder must be non-null, since equals is called on it.
     */
    public void applyFilter(String sortOrder, String indexKey, long idGroup, int viewMode, boolean groupBy, ServiceDate period)
    {
        this.groupId = idGroup;

        if (!this.sortOrder.equals(sortOrder))
        {
            this.sortOrder = sortOrder;
            this.indexKey = indexKey;

            // The adapter can still be null before onPrepareList has run, so the notification is
            // skipped in that case.
            if (publisherAdapter != null) publisherAdapter.onResult(indexKey);
        }

        this.applyDisplayState(viewMode, groupBy, period);
    }

    /**
     * Restores the four display fields under the keys writeArguments uses. The period is read from
     * the same bundle with an empty prefix.
     */
    @Override
    public void readArguments(Bundle arguments)
    {
        this.groupBy = arguments.getBoolean("GroupBy");
        this.item = arguments.getInt("Item");
        this.period = new ServiceDate(arguments, "");
        this.listMode = EnumValues.fromOrdinal(arguments.getInt("ListMode"));
    }

    @Override
    public void writeArguments(Bundle arguments)
    {
        arguments.putBoolean("GroupBy", this.groupBy);
        arguments.putInt("Item", this.item);

        arguments.putInt("Item", this.item);
        this.period.writeToBundle(arguments, "");
        // Written with EnumValues.ordinal and read back with EnumValues.fromOrdinal in readArguments
        // and in the loader constructor. Keep the pair matched or the mode will not survive a save
        // and restore.
        arguments.putInt("ListMode", EnumValues.ordinal(this.listMode));
    }

    /**
     * Headers are shown when grouping is on, for item 10 or 60, or in listMode 4. For example,
     * item 60 with groupBy false still shows them.
     */
    public static boolean isGroupHeaderShown(int item, boolean groupBy, int listMode)
    {
        return groupBy || item == 10 || item == 60 || listMode == 4;
    }

    /**
     * fastScroll is set and photoLoader is created here, before onPrepareList builds binders that
     * call photoLoader.displayContact.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fastScroll = true;

        this.photoLoader = new ImageLoader(context);
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cached photos are dropped with the view, because the views they were loaded for are
        // gone.
        photoLoader.clearCache();
    }

    /**
     * The photo cache is cleared along with the adapter swap, so images bound to old rows are not
     * reused by the new layout.
     */
    public void rebuildAdapter()
    {
        photoLoader.clearCache();

        publisherAdapter = buildAdapter();

         swapCursor(publisherAdapter);
    }

    /**
     * The Bundle passed in is the one from saveState, read back by the loader's constructor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new PublisherListLoader(context, args);
    }

    /**
     * The adapter is swapped in before the first load starts, so the first cursor delivered
     * already has an adapter and binder to go to.
     */
    @Override
    public void onPrepareList()
    {
        publisherAdapter = buildAdapter();

        swapCursor(publisherAdapter);

        startInitialLoad(this.saveState());
    }

}
