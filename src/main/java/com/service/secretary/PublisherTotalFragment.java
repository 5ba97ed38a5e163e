/*
 * Tab fragment that shows one publisher's totals, goal progress, average and bar chart for a
 * period. Its state (publisher id, name, period and option) goes through fixed bundle keys in
 * onSaveState and onRestoreState, and is handed to the loader through initLoader. ReportLoader
 * reads a PeriodState from PublisherDatabase in the background and caches it, and onLoadFinished
 * binds that state to the four cards. Taps on chart bars are forwarded to the host activity, which
 * must implement OnReportClickListener.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.secretary.preferences.GeneralPreference;

import chart.ChartFormatters;
import app.core.ContentLoader;
import app.core.LoaderTabFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import ui.UiHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.util.List;

public class PublisherTotalFragment extends LoaderTabFragment implements LoaderManager.LoaderCallbacks<PublisherDatabase.PeriodState>
{
    /**
     * Implemented by the host activity to receive the day report behind a tapped chart bar.
     */
    public interface OnReportClickListener
    {
        void onReportClicked(DateUtils.DayReport report);
    }

    /**
     * No-op callback used before attach and after detach, so a chart click never calls through a
     * null listener.
     */
    public static OnReportClickListener EMPTY_LISTENER = new OnReportClickListener()
    {
        @Override
        public void onReportClicked(DateUtils.DayReport report)
        {
        }
    };

    /**
     * Runs the report query off the main thread for the arguments it is built with.
     */
    public static final class ReportLoader extends ContentLoader
    {
        public Context context;

        public long publisherId;
        public String fullName;
        public int option;
        public DateUtils.ServiceDate settings;

        /**
         * Once set, this result is returned on every later load without querying again, so fresh
         * data needs a new loader.
         */
        public PublisherDatabase.PeriodState cachedResult;

        public ReportLoader(Context context, Bundle args)
        {
            super(context);
            this.context = context;
            cachedResult = null;

            // Reads the same keys and empty ServiceDate prefix that onSaveState writes.
            publisherId = args.getLong("idPublisher");
            fullName = args.getString("FullName");
            settings = new DateUtils.ServiceDate(args, "");
            option = args.getInt("Option");
        }

        @Override
        public Object loadInBackground()
        {
            if(cachedResult == null)
            {
                PublisherDatabase db = new PublisherDatabase(context, true);

                try
                {
                    db.open();

                    cachedResult = db.loadReport(publisherId, fullName, settings, option);
                }
                finally
                {
                    // Runs even if open or loadReport throws; the exception still leaves
                    // loadInBackground, and cachedResult stays null so a later load retries.
                    db.closeOpenHelper();
                }
            }

            return cachedResult;
        }
    }

    public long publisherId;
    public String fullName;
    public int option;
    public DateUtils.ServiceDate reportSettings;

    public CardReportPublisher reportTotal;
    public CardGoal reportGoal;
    public CardAverage reportAverage;
    public CardGraphPublisher reportGraph;

    public OnReportClickListener listener = EMPTY_LISTENER;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Attaching to an activity that lacks the callback fails at once rather than on the first
        // chart tap.
        if (activity instanceof OnReportClickListener)
        {
            listener = (OnReportClickListener)activity;
        }
        else
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    @Override public void onDetach() {
        super.onDetach();

        // Drops the activity reference so the fragment does not hold a detached host.
        listener = EMPTY_LISTENER;
    }

    /**
     * Keys and order must stay in step with onRestoreState and the ReportLoader constructor.
     */
    @Override public void onSaveState(Bundle outState)
    {
        outState.putLong("idPublisher", publisherId);
        outState.putString("FullName", fullName);
        reportSettings.saveState(outState, "");
        outState.putInt("Option", option);
    }

    @Override public void onRestoreState(Bundle savedInstanceState)
    {
        publisherId = savedInstanceState.getLong("idPublisher");
        fullName = savedInstanceState.getString("FullName");
        reportSettings = new DateUtils.ServiceDate(savedInstanceState, "");
        option = savedInstanceState.getInt("Option");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onCreateView calls initLoader.
        loaderCallbacks = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.publisher_fragment_total, container, false);

        reportTotal = (CardReportPublisher)root.findViewById(R.id.ReportTotal);
        reportGoal = (CardGoal)root.findViewById(R.id.ReportGoal);
        reportGraph = (CardGraphPublisher)root.findViewById(R.id.ReportGraph);
        reportAverage = (CardAverage)root.findViewById(R.id.ReportAvg);

        // The listener field is read at click time, so taps after detach go to the no-op listener.
        reportGraph.setOnClickDataListener(new ChartFormatters.OnClickDataListener() {
            @Override
            public void onClickData(View view, DateUtils.DayReport report, int dataSetIndex)
            {
                listener.onReportClicked(report);
            }
        });

        initLoader(createSaveBundle());

        return root;
    }

    @Override
    public Loader<PublisherDatabase.PeriodState> onCreateLoader(int id, Bundle args)
    {
        return new ReportLoader(context, args);
    }

    @Override public void onLoadFinished(Loader<PublisherDatabase.PeriodState> loader, PublisherDatabase.PeriodState data)
    {
        // Only the loader with id 0 is bound; results with other ids are ignored.
        if(loader.getId() == 0)
        {
            CardReportPublisher totalCard = reportTotal;
            totalCard.report = data.goal;
            totalCard.extraReport = data.summary;
            // The total card takes the goal as its report and the summary as its extra report
            // before binding, and its time text is formatted from its bound hours.
            totalCard.bindData(data.total, GeneralPreference.getPrefDistance(totalCard.context));
            totalCard.time.setText(totalCard.data.hours.format(totalCard.context));

            CardGoal goalCard = reportGoal;
            goalCard.goal = data.goal;
            // Without a goal the whole goal card is hidden and none of its rows are touched.
            if(data.goal.hasGoal())
            {
                goalCard.setVisibility(View.VISIBLE);
                goalCard.txtGoal.setText(data.goal.target.format(goalCard.context));
                goalCard.txtDueHours = (TextView)goalCard.findViewById(R.id.txtDueHours);
                goalCard.txtDueDays = (TextView)goalCard.findViewById(R.id.txtDueDays);
                goalCard.txtDueMonths = (TextView)goalCard.findViewById(R.id.txtDueMonths);
                goalCard.txtDueAverageMonth = (TextView)goalCard.findViewById(R.id.txtDueAverageMonth);
                goalCard.txtCreditHours = (TextView)goalCard.findViewById(R.id.txtCreditHours);
                goalCard.txtDueHours.setText(goalCard.formatLabel(2131624505, data.goal.dueHours.format(goalCard.context)));

                int monthCount = data.goal.monthCount;
                int monthsVisibility;
                // The months row appears only when the goal spans more than one month, e.g. a
                // monthCount of 3 ends the text with " 3"; otherwise it is hidden.
                if(monthCount > 1)
                {
                    goalCard.txtDueMonths.setText(goalCard.context.getString(2131624507) + goalCard.context.getString(2131624324) + " " + monthCount);
                    monthsVisibility = View.VISIBLE;
                }
                else
                {
                    monthsVisibility = View.GONE;
                }

                DateUtils.Tally averageMonth = data.goal.averageMonth;
                int averageVisibility;
                if(averageMonth != null)
                {
                    goalCard.txtDueAverageMonth.setText(goalCard.formatLabel(2131624504, averageMonth.format(goalCard.context)));
                    averageVisibility = View.VISIBLE;
                }
                else
                {
                    averageVisibility = View.GONE;
                }

                DateUtils.Tally creditHours = data.goal.creditHours;
                int creditVisibility;
                // The credit row is hidden when the credit is null or zero.
                if(creditHours != null && !creditHours.isZero())
                {
                    goalCard.txtCreditHours.setText(goalCard.formatLabel(2131624497, data.goal.creditHours.format(goalCard.context)));
                    creditVisibility = View.VISIBLE;
                }
                else
                {
                    creditVisibility = View.GONE;
                }

                DateUtils.Tally balance = data.goal.balance;
                int balanceVisibility;
                if(balance != null)
                {
                    // The label resource is chosen by the sign of the balance, and a null balance
                    // hides the row.
                    goalCard.txtBalance.setText(goalCard.formatLabel(balance.isNegative() ? 2131624697 : 2131624696, data.goal.balance.format(goalCard.context)));
                    balanceVisibility = View.VISIBLE;
                }
                else
                {
                    balanceVisibility = View.GONE;
                }

                // Visibilities are applied together after the texts are set; the due-days row is
                // always hidden on this screen.
                goalCard.txtCreditHours.setVisibility(creditVisibility);
                goalCard.txtDueDays.setVisibility(View.GONE);
                goalCard.txtDueMonths.setVisibility(monthsVisibility);
                goalCard.txtDueAverageMonth.setVisibility(averageVisibility);
                goalCard.txtBalance.setVisibility(balanceVisibility);

                goalCard.txtProgress.setText(UiHelper.formatProgress(data.goal.progress, -1, null, goalCard.context));
                CardGoal.styleProgress(goalCard.txtProgress, data.goal.progress, goalCard.context);

                goalCard.txtNote.setText(null);
                goalCard.txtNote.setVisibility(StringUtils.isEmpty(null) ? View.GONE : View.VISIBLE);
            }
            else
            {
                goalCard.setVisibility(View.GONE);
            }

            reportAverage.bindData(data.summary);

            CardGraphPublisher graph = reportGraph;
            graph.dates = data.axisData;
            graph.mode = data.total.mode;
            // Defaults to hidden, so the chart only shows when the data below is bound.
            int graphVisibility = View.GONE;
            try
            {
                // Clears any old highlight before the data is replaced.
                graph.chart.highlightValues(null);
                List<BarEntry> entries = data.entries;
                // A chart needs at least two entries; a null or single-entry list leaves the graph
                // hidden.
                if(entries != null && entries.size() > 1)
                {
                    BarDataSet set = new BarDataSet(data.entries, graph.context.getString(2131624339));
                    set.setColor(DialogUtils.getAccentColor(graph.context));
                    set.setValueTextColor(DialogUtils.getCompatColor(graph.context, R.color.com_secundary_text_dark));
                    set.setValueFormatter(new CardGraphPublisher.PublisherValueFormatter(graph.context, true));

                    // smaller labels when there are many bars
                    int size = data.entries.size();
                    // Label size shrinks as bars increase, e.g. 15 entries gives 6.0 and 25 gives
                    // 5.0.
                    if(size < 10)
                    {
                        set.setValueTextSize(7.0F);
                    }
                    else if(size < 20)
                    {
                        set.setValueTextSize(6.0F);
                    }
                    else
                    {
                        set.setValueTextSize(5.0F);
                    }

                    graph.chart.setData(new BarData(set));
                    graph.chart.getXAxis().setValueFormatter(new ChartFormatters.DateAxisFormatter(graph.context, graph.dates, graph.getLabelStyle()));
                    graph.chart.invalidate();
                    graphVisibility = View.VISIBLE;
                }
                // fitScreen resets any zoom, so new data is first seen at full width.
                graph.setVisibility(graphVisibility);
                graph.chart.fitScreen();
            }
            catch (Exception e)
            {
                // Chart errors are only logged; the total, goal and average cards are already
                // bound by then.
                ErrorReporter.logException(e, graph.context);
            }
        }
    }
    /**
     * Nothing is held from the loaded data that would need to be cleared.
     */
    @Override public void onLoaderReset(Loader<PublisherDatabase.PeriodState> loader) { }
}
