/*
 * List fragment that shows one publisher's monthly service reports and can export them to a file.
 * readArguments and writeArguments keep the publisher id, name, date and option in a Bundle.
 * onPrepareList installs an adapter with no cursor and starts ServiceReportLoader, which reads the
 * same keys and queries the database off the main thread. The static bind helpers turn cursor
 * values into row text and visibility for createAdapter's ViewBinder, buildServiceReport runs its
 * own query and writes the result through FileHelper, and startReportTask runs the share work on
 * its own thread.
 */
package app.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.core.CursorListFragment;
import app.db.CursorConstants;
import com.service.common.DateUtils;
import com.service.secretary.CardGoal;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import com.service.secretary.ReportExporter;
import com.service.secretary.preferences.GeneralPreference;
import data.CursorColumns;
import file.export.FileHelper;
import util.ErrorReporter;
import util.StringUtils;

public class ServiceReportFragment extends CursorListFragment {

    public static final int DEFAULT_OPTION = 0;
    public long publisherId;
    public String publisherName;
    public DateUtils.ServiceDate publisherArgs;
    /**
     * option selects the query variant; the value 10 selects the pioneer layout with header rows
     * (see isPioneerOption).
     */
    public int option;

    @SuppressLint("Range")
    public static boolean bindHoursMinutes(Context context, View v, Cursor c, int index, String minutesColumn, String prefix) {
        int hours = c.getInt(index);
        int minutes = c.getInt(c.getColumnIndex(minutesColumn));
        bindDuration(context, v, new DateUtils.Tally(hours, minutes, 0, 0), false, prefix);
        return true;
    }

    /**
     * Hides the view only when the duration is zero and visible is false; otherwise it shows the
     * formatted duration, with the prefix applied when it is non-null. It always returns true, so
     * the adapter does not also bind the raw value.
     */
    public static boolean bindDuration(Context context, View view, DateUtils.Tally duration, boolean visible, String prefix) {
        if (duration.isZero() && !visible)
            view.setVisibility(View.GONE);
        else {
            TextView text = (TextView) view;
            text.setVisibility(View.VISIBLE);
            text.setText((prefix == null) ? duration.format(context, true)
                    : StringUtils.withPrefix(context, prefix, duration.format(context, true)));
        }
        return true;
    }

    /**
     * The column value becomes the Tally's first field, with the other fields zero, and the text
     * gets a resource prefix. A zero value hides the view.
     */
    public static boolean bindHours(Context context, View view, Cursor cursor, int idx) {
        int minutes = cursor.getInt(idx);
        bindDuration(context, view, new DateUtils.Tally(minutes, 0, 0, 0),
                false, context.getString(2131624463));
        return true;
    }

    public static boolean bindCursorCountWithLabelRes(Context context, View view, Cursor cursor, int columnIndex, int resIdLabel) {
        String label = context.getString(resIdLabel);
        bindCountWithLabel(context, view, cursor.getInt(columnIndex), label);
        return true;
    }

    public static boolean bindCountWithLabelRes(Context context, View view, int count, int resIdLabel) {
        bindCountWithLabel(context, view, count, context.getString(resIdLabel));
        return true;
    }

    /**
     * A zero count hides the view. Otherwise the text is the label, a resource separator, a space
     * and the count, so a count of 3 ends in " 3".
     */
    public static boolean bindCountWithLabel(Context context, View view, int count, String label) {
        if (count == 0)
            view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);

            StringBuilder text = new StringBuilder(label)
                    .append(context.getString(2131624324))
                    .append(" ")
                    .append(count);
            ((TextView) view).setText(text.toString());
        }
        return true;
    }

    @Override
    public void readArguments(Bundle args) {
        this.publisherId = args.getLong("idPublisher");
        this.publisherName = args.getString("FullName");
        this.publisherArgs = new DateUtils.ServiceDate(args, "");
        this.option = args.getInt("Option");
    }

    @Override
    public void writeArguments(Bundle outState) {
        outState.putLong("idPublisher", this.publisherId);
        outState.putString("FullName", this.publisherName);
        this.publisherArgs.writeToBundle(outState, "");
        outState.putInt("Option", this.option);
    }

    @SuppressLint("Range")
    public static boolean bindReportedTime(Context context, View view, Cursor cursor, int columnIndex) {
        boolean wasReported = !cursor.isNull(cursor.getColumnIndex("Hours"));
        // A null Hours column means no report exists for the month, so the view shows a fixed
        // resource text in red.
        if (!wasReported) {
            TextView textView = (TextView) view;
            textView.setText(2131624596);
            textView.setVisibility(View.VISIBLE);
            textView.setTextColor(context.getResources().getColor(R.color.com_accent_red));
        } else {
            // This value holds total minutes: 2 hours and 30 minutes give 2 * 60 + 30 = 150.
            int hours = cursor.getInt(cursor.getColumnIndex("Hours")) * 60
                    + cursor.getInt(cursor.getColumnIndex("Minutes"));
            String reported = ServiceLauncher.getPioneerLabel(cursor.getInt(columnIndex), hours, null, context);
            // An empty label hides the view. A non-empty label is shown and coloured by CardGoal
            // from the same column value.
            if (StringUtils.isNullOrEmpty(reported))
                view.setVisibility(View.GONE);
            else {
                TextView textView = (TextView) view;
                textView.setText(reported);
                textView.setVisibility(View.VISIBLE);
                CardGoal.setStatusColor(textView, cursor.getInt(columnIndex), context);
            }
        }
        return true;
    }

    /**
     * Opens its own database and queries the adjusted report, with option != 1 as one of the
     * flags. It then declares the exported columns with relative widths (Notes is widest at 5.0),
     * builds a file name and exports the cursor through ReportRowBinder. It returns the exported
     * file's Uri, or null after reporting any exception.
     */
    public static Uri buildServiceReport(Activity context, long idPublisher, String fullName, String title, DateUtils.ServiceDate date,
                                         int option, FileHelper.DocumentFile exportDir, boolean parentFrame) {
        PublisherDatabase database = new PublisherDatabase(context, true);
        Cursor cursor = null;

        try {
            database.open();
            cursor = database.queryReportCursorAdjusted(idPublisher, date, option, true, option != 1, true);
            CursorColumns fields = new CursorColumns(context, cursor);
            fields.addColumn("Month", context.getString(2131624265), 1.8f);
            fields.addColumn("Placements", fields.context.getString(2131624429), 1.2f);
            fields.addColumn("Video", fields.context.getString(2131624465), 1.2f);
            fields.addColumn("Hours", fields.context.getString(2131624339), 1.1f);
            fields.addColumn("ReturnVisits", fields.context.getString(2131624444), 1.2f);
            fields.addColumn("BibleStudies", fields.context.getString(2131624399), 1.2f);
            fields.addColumn("PioneerReport", fields.context.getString(2131624427), 0.8f);
            fields.addColumn("Notes", fields.context.getString(2131624289), 5.0f);

            String fileName = ReportExporter.buildFileName(fullName, date, option, parentFrame);

            Uri uri = FileHelper.exportCursor(context, null, fullName, title, cursor,
                    fields, new ReportRowBinder(context, fields), fileName, exportDir);

            return uri;
        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return null;
        } finally {
            // The cursor and database are closed on success and failure alike, after exportCursor
            // has finished reading.
            if (cursor != null) cursor.close();
            database.closeAll();
        }
    }

    /**
     * Derives the title from the date and option, then hands off to buildServiceReport.
     */
    public static Uri buildServiceReportUri(Activity context, long idPublisher, String fullName, DateUtils.ServiceDate date,
                                            int option, FileHelper.DocumentFile exportDir,
                                            boolean isFrame) {
        String title = ReportExporter.getReportTitle(context, date, option);
        return buildServiceReport(context, idPublisher, fullName, title, date, option, exportDir, isFrame);
    }

    /**
     * Runs a ReportShareTask on a new plain thread so the file is built off the calling thread;
     * extras are passed on unchanged.
     */
    public static void startReportTask(FileHelper.ExportAction action,
                                       CharSequence optionTitle, Activity context,
                                       long idPublisher, DateUtils.ServiceDate date, int option,
                                       String... extras) {

        ReportShareTask task = new ReportShareTask(context, action, idPublisher, date, option, (String) optionTitle, extras);
        new Thread(task).start();
    }

    public void shareReport(FileHelper.ExportAction action, CharSequence optionTitle) {
        // Uses the fragment's current arguments and passes no extras.
        startReportTask(action, optionTitle, getActivity(), this.publisherId, this.publisherArgs, this.option);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareList() {
        // The adapter starts without a cursor. The loader started next supplies one, using the
        // Bundle from saveState as its arguments.
        swapCursor(createAdapter(this.context, this.option));

        startInitialLoad(saveState());
    }

    public static boolean isPioneerOption(int option) {
        // Only option 10 uses the header-row adapter and the wrapped cursor.
        return option == 10;
    }

    public static SimpleCursorAdapter createAdapter(final Context context, int option) {
        // The preference is read once, when the adapter is built, so a later change takes effect
        // only with a new adapter.
        final boolean isKm = (GeneralPreference.getPrefDistance(context) == 1);

        // from and to are parallel arrays of 12 entries, and the column at each index is bound to
        // the view id at the same index.
        final String[] from = new String[]{
                "Month",
                PublisherDatabase.REPORT_YEAR,
                "Hours",
                "HoursLDC",
                "Miles",
                "Placements",
                "Video",
                "ReturnVisits",
                "BibleStudies",
                "PioneerReport",
                "OtherCongregation",
                "Notes"
        };

        final int[] to = new int[]{
                R.id.txtMonth,
                R.id.txtHeader,
                R.id.txtTime,
                R.id.txtTheocraticProjects,
                R.id.txtMiles,
                R.id.txtPlacements,
                R.id.txtVideo,
                R.id.txtReturnVisits,
                R.id.txtBibleStudies,
                R.id.txtPioneer,
                R.id.txtOtherCongregation,
                R.id.txtNotes
        };

        SimpleCursorAdapter adapter;

        // The pioneer option uses CursorConstants with an extra header layout, which matches the
        // CursorWrapper the loader returns for the same option.
        if (isPioneerOption(option))
            adapter = new CursorConstants(
                    context,
                    R.layout.service_row_month,
                    R.layout.service_row_month_header,
                    null,
                    from,
                    to);
        else
            adapter = new SimpleCursorAdapter(context, R.layout.service_row_month, null, from, to, 0);

        final boolean displayKm = isKm;

        // Each branch compares the column being bound with one named column. An absent column has
        // index -1, which never equals a real column index, so its branch is skipped. Returning
        // true means the view was fully handled; returning false lets the adapter set the text
        // itself.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            @SuppressLint("Range")
            public boolean setViewValue(View view, Cursor cursor,
                             int columnIndex) {

                int idx = cursor.getColumnIndex("Month");
                if (columnIndex == idx) {
                    ((TextView) view).setText(DateUtils.formatMonthYear(context, cursor.getInt(columnIndex),
                            cursor.getInt(cursor.getColumnIndex("Year"))));
                    return true;
                }

                idx = cursor.getColumnIndex(PublisherDatabase.REPORT_YEAR);
                if (columnIndex == idx) {
                    ((TextView) view).setText(StringUtils.formatResource(context, 2131624326,
                            String.valueOf(cursor.getInt(columnIndex))));
                    return true;
                }

                idx = cursor.getColumnIndex("Hours");
                if (columnIndex == idx) {
                    return bindHoursMinutes(context, view, cursor, columnIndex, "Minutes", null);
                }

                idx = cursor.getColumnIndex("HoursLDC");
                if (columnIndex == idx) {
                    return bindHours(context, view, cursor, columnIndex);
                }

                idx = cursor.getColumnIndex("Miles");
                if (columnIndex == idx) {
                    // The unit label follows the distance preference read when the adapter was
                    // built.
                    return bindCursorCountWithLabelRes(context, view, cursor, columnIndex,
                            displayKm ? 2131623947 : 2131623945);
                }

                idx = cursor.getColumnIndex("Placements");
                if (columnIndex == idx) {
                    return bindCursorCountWithLabelRes(context, view, cursor, columnIndex, 2131623949);
                }

                idx = cursor.getColumnIndex("Video");
                if (columnIndex == idx) {
                    return bindCursorCountWithLabelRes(context, view, cursor, columnIndex, 2131623953);
                }

                idx = cursor.getColumnIndex("ReturnVisits");
                if (columnIndex == idx) {
                    return bindCursorCountWithLabelRes(context, view, cursor, columnIndex, 2131623951);
                }

                idx = cursor.getColumnIndex("BibleStudies");
                if (columnIndex == idx) {
                    return bindCursorCountWithLabelRes(context, view, cursor, columnIndex, 2131623937);
                }

                idx = cursor.getColumnIndex("Notes");
                if (columnIndex == idx) {
                    String text = cursor.getString(columnIndex);
                    view.setVisibility(!StringUtils.isNullOrEmpty(text) ? View.VISIBLE : View.GONE);
                    // the text itself is bound by the adapter
                    return false;
                }

                idx = cursor.getColumnIndex("PioneerReport");
                if (columnIndex == idx) {
                    return bindReportedTime(context, view, cursor, columnIndex);
                }

                idx = cursor.getColumnIndex("OtherCongregation");
                if (columnIndex == idx) {
                    // Any non-zero value shows the view and zero hides it; no text is set, so the
                    // layout's text is shown.
                    view.setVisibility(cursor.getInt(columnIndex) != 0 ? View.VISIBLE : View.GONE);
                    return true;
                }


                // Columns with no branch fall back to the adapter's default text binding.
                return false;
            }
        });
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the Bundle that onPrepareList passed to startInitialLoad.
        return new ServiceReportLoader(this.context, args);
    }


    /**
     * Loads the report cursor in the background using the keys that writeArguments writes, and
     * closes its database before returning.
     */
    public static final class ServiceReportLoader extends CursorLoader {

        public Context context;
        public long publisherId;
        public DateUtils.ServiceDate publisherArgs;
        public int option;

        public ServiceReportLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.publisherId = args.getLong("idPublisher");
            this.publisherArgs = new DateUtils.ServiceDate(args, "");
            this.option = args.getInt("Option");
        }

        @Override
        public Cursor loadInBackground() {
            PublisherDatabase database = new PublisherDatabase(this.context, true);
            try {
                database.open();
                // The flags passed here differ from those used by the export query in
                // buildServiceReport.
                Cursor cursor = database.queryReportCursorAdjusted(this.publisherId, this.publisherArgs, option,
                        false, false, true);

                // make sure Cursor is populated
                // would be usually populated lazily at this point
                if (cursor != null)
                    cursor.getCount();

                // The count above is forced before the finally block calls closeAll. Non-pioneer
                // options get the cursor as it is, and the pioneer option gets it wrapped for the
                // header adapter.
                if (!isPioneerOption(option))
                    return cursor;

                return new CursorListFragment.CursorWrapper(cursor);
            } finally {
                database.closeAll();
            }
        }

    }
}
