/*
 * Shows congregation totals for one service date and group in four cards: totals, S10 summary,
 * chart and monthly averages, all filled from one PublisherDatabase.ChartData2 result. The date,
 * option and group id are saved into a bundle that also serves as the args for loader 0.
 * TotalReportLoader reads that bundle and runs loadMonthReport, and onLoadFinished binds every
 * card from the result. setGroup reloads when the date or group changes. Taps on the cards and on
 * chart data open PublisherListActivity in different list modes, each with request code 510.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import chart.ChartFormatters;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import app.core.ContentLoader;
import app.core.LoaderTabFragment;
import util.ErrorReporter;
import util.StringUtils;

public class CongregationTotalFragment extends LoaderTabFragment implements LoaderManager.LoaderCallbacks
{
    public DateUtils.ServiceDate   reportParams;
    public int                     option = 1;
    public long                    groupId;

    public CardReportCongregationTotal reportTotalCard;
    public CardS10                     s10Card;
    public CardGraphTotal  graphCard;
    public CardAverage     averageCard;

    @Override
    public void onRestoreState(Bundle bundle)
    {
        // "Day" and "Option" are restored only when present; idGroup falls back to 0 when the
        // bundle lacks it.
        if (bundle.containsKey("Day")) reportParams = new DateUtils.ServiceDate(bundle, "");
        if (bundle.containsKey("Option")) option = bundle.getInt("Option");
        groupId = bundle.getLong("idGroup");
    }

    @Override
    public void onSaveState(Bundle bundle)
    {
        // The keys written here are the ones TotalReportLoader's constructor reads, so both places
        // must stay in step.
        reportParams.saveTo(bundle, "");
        bundle.putInt("Option", option);
        bundle.putLong("idGroup", groupId);
    }

    @Override
    public Loader<PublisherDatabase.ChartData2> onCreateLoader(int id, Bundle args)
    {
        // Each call builds a new loader from the args, so the loader works on the state as it was
        // when loading started.
        return new TotalReportLoader(context, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        PublisherDatabase.ChartData2 result = (PublisherDatabase.ChartData2) data;

        // Only loader 0 is handled; results from other ids are ignored.
        if (loader.getId() == 0)
        {
            s10Card.model = result.s10;
            // Without S10 data the whole card is hidden, and none of its texts and no broadcast
            // are touched. A later result that has data makes it visible again.
            if (result.s10 == null)
                s10Card.setVisibility(View.GONE);
            else
            {
                s10Card.setVisibility(View.VISIBLE);

                // The baptized and unbaptized lines are shown or hidden one by one, depending on
                // whether their value is null. The other S10 lines are set on every load that has
                // S10 data.
                if (result.s10.baptized == null)
                    s10Card.baptizedText.setVisibility(View.GONE);
                else
                {
                    s10Card.baptizedText.setVisibility(View.VISIBLE);
                    s10Card.baptizedText.setText(s10Card.formatText(R.string.service_totalS10Baptized, result.s10.baptized));
                }
                if (result.s10.unbaptized == null)
                    s10Card.unbaptizedText.setVisibility(View.GONE);
                else
                {
                    s10Card.unbaptizedText.setVisibility(View.VISIBLE);
                    s10Card.unbaptizedText.setText(s10Card.formatText(R.string.service_totalS10Unbaptized, result.s10.unbaptized));
                }
                s10Card.averageText.setText(s10Card.formatText(R.string.com_avg_label, result.s10.averagePublishers));
                s10Card.auxText.setText(s10Card.formatText(R.string.service_totalPublishersS10Aux, result.s10.auxPioneers));
                s10Card.regText.setText(s10Card.formatText(R.string.service_totalPublishersS10Reg, result.s10.regPioneers));
                s10Card.speText.setText(s10Card.formatText(R.string.service_totalPublishersS10Spe, result.s10.specialPioneers));
                s10Card.misText.setText(s10Card.formatText(R.string.service_totalPublishersS10Mis, result.s10.missionaries));

                s10Card.requiredText.setText(result.s10.getRequired());
                s10Card.requiredText.setText(StringUtils.format(s10Card.context, R.string.service_totalS10Required, result.s10.getRequired()));
                // The territory views are hidden on every load. The ordered broadcast below names
                // TerritoryResultReceiver, built on this card, as its final receiver, with
                // RESULT_OK as the initial result code.
                s10Card.territoriesTotalView.setVisibility(View.GONE);
                s10Card.territoriesNotWorkedView.setVisibility(View.GONE);

                // Send the service year to the territories app
                Intent intentTT = new Intent();
                // The intent names an explicit receiver class in another package, so only that
                // component can receive it. Android still calls the final receiver of an ordered
                // broadcast when no other receiver runs.
                intentTT.setClassName("com.servico.territorios", "com.servico.territorios.AlarmReceiver");
                intentTT.setAction("com.servico.territorios.S10");
                intentTT.putExtra("ServiceYear", s10Card.model.serviceYear);
                intentTT.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                s10Card.context.sendOrderedBroadcast(intentTT, null, new TerritoryResultReceiver(s10Card), null, Activity.RESULT_OK, null, null);
            }

            // The title is set on the total before bind, so the card shows the title of the
            // current reportParams.
            result.total.title = reportParams.getTitle(context);

            reportTotalCard.data = result.total.total;
            reportTotalCard.groupId = groupId;
            reportTotalCard.bind(result.total);
            reportTotalCard.setTotals(result.total.count);
            reportTotalCard.publishersActiveAvgView.setVisibility(View.VISIBLE);
            reportTotalCard.publishersActiveAvgView.setText(reportTotalCard.formatCount(R.string.com_avg_label, result.average));
            // publishersActiveView copies the visibility just given to the average view, which is
            // VISIBLE, so both rows show together.
            reportTotalCard.publishersActiveView.setVisibility(reportTotalCard.publishersActiveAvgView.getVisibility());
            reportTotalCard.refresh();
            reportTotalCard.adjustmentsView.setVisibility(View.GONE);

            averageCard.bindData(result.monthlyAverages);

            // The graph card keeps the dates and period because the x-axis formatter built below
            // reads graphCard.dates.
            graphCard.dates = result.dates;
            graphCard.period = reportParams;
            graphCard.titleText.setText(2131624487);
            // An exception while building the chart is logged through ErrorReporter and stops only
            // the chart update. The S10, total and average cards are already bound above.
            try
            {
                // Clearing highlights first drops any selection left from the previous data.
                graphCard.chart.highlightValues(null);
                int colorFirst = DialogUtils.getCompatColor(graphCard.context, R.color.loc_colorTest1);
                int colorSecond = DialogUtils.getCompatColor(graphCard.context, R.color.loc_colorTest2);
                int colorLine = DialogUtils.getCompatColor(graphCard.context, R.color.loc_accent2);
                ArrayList list = new ArrayList<>();
                // visibility decides whether the chart is drawn. It is first set from
                // publisherBars, and pioneerBars or averageLine can only switch it to VISIBLE,
                // never back to GONE. A series with one point does not count: sizes 1, 1 and 3
                // give VISIBLE, while 1, 1 and 1 give GONE.
                int visibility;
                if (result.publisherBars != null && result.publisherBars.size() > 0)
                {
                    BaseDataSet<BarEntry> barSet = new BarDataSet(result.publisherBars, graphCard.context.getString(2131624654));
                    barSet.setColor(colorFirst);
                    barSet.setValueTextColor(DialogUtils.getCompatColor(graphCard.context, R.color.com_secundary_text_dark));
                    barSet.setValueFormatter(new CardGraphPublisher.PublisherValueFormatter(graphCard.context, false));
                    // Value labels shrink from 7 to 6 once a series has 10 or more bars; for
                    // example, 12 bars use size 6.
                    if (result.publisherBars.size() < 10)
                        barSet.setValueTextSize(7.0F);
                    else
                        barSet.setValueTextSize(6.0F);
                    list.add(barSet);
                    if (result.publisherBars.size() > 1)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.GONE;
                }
                else
                    visibility = View.GONE;

                if (result.pioneerBars != null && result.pioneerBars.size() > 0)
                {
                    BaseDataSet<BarEntry> barSet = new BarDataSet(result.pioneerBars, graphCard.context.getString(2131624424));
                    barSet.setColor(colorSecond);
                    barSet.setValueTextColor(DialogUtils.getCompatColor(graphCard.context, R.color.com_secundary_text_dark));
                    barSet.setValueFormatter(new CardGraphPublisher.PublisherValueFormatter(graphCard.context, false));
                    if (result.pioneerBars.size() < 10)
                        barSet.setValueTextSize(7.0F);
                    else
                        barSet.setValueTextSize(6.0F);
                    list.add(barSet);
                    if (result.pioneerBars.size() > 1) visibility = View.VISIBLE;
                }

                // lineSet stays null when there are no average points, and then only bar data goes
                // into the combined chart.
                LineDataSet lineSet;
                if (result.averageLine != null && result.averageLine.size() > 0)
                {
                    lineSet = new LineDataSet(result.averageLine, graphCard.context.getString(2131624421));
                    lineSet.setColor(colorLine);
                    lineSet.setLineWidth(2.0F);
                    lineSet.setCircleColor(colorLine);
                    lineSet.setCircleRadius(4.0F);
                    lineSet.setFillColor(colorLine);
                    lineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    lineSet.setDrawValues(true);
                    lineSet.setValueTextSize(7.0F);
                    lineSet.setValueTextColor(-5084672);
                    lineSet.setValueFormatter(new CardGraphTotal.IntegerValueFormatter());
                    lineSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    if (result.averageLine.size() > 1) visibility = View.VISIBLE;
                }
                else
                    lineSet = null;

                BarData barData;
                // barData stays null when neither bar series has points; the chart can still show
                // the line alone.
                if (list.size() > 0)
                {
                    barData = new BarData(list);
                    // With two bar sets the bars are grouped side by side. MPAndroidChart spans a
                    // group over (barWidth + barSpace) * 2 + groupSpace = (0.37 + 0.06) * 2 + 0.14
                    // = 1.0 x units, so each group fills exactly one x step, starting from -0.5.
                    if (list.size() > 1)
                    {
                        barData.setBarWidth(0.37F);
                        barData.groupBars(-0.5F, 0.14F, 0.06F);
                    }
                }
                else
                    barData = null;

                // When the chart is hidden, setData is not called, so the chart keeps whatever
                // data it had and only the card's visibility changes below.
                if (visibility == View.VISIBLE)
                {
                    CombinedData combinedData = new CombinedData();
                    if (barData != null) combinedData.setData(barData);
                    if (lineSet != null) combinedData.setData(new LineData(lineSet));
                    graphCard.chart.setData(combinedData);
                    // legendSorted is set before the length check, so reordering is tried once per
                    // card. If the legend does not have exactly three entries at that moment,
                    // later loads do not try again.
                    if (!graphCard.legendSorted)
                    {
                        graphCard.legendSorted = true;
                        // Move the first legend entry to the end and draw it as a circle
                        LegendEntry[] entries = graphCard.chart.getLegend().getEntries();
                        if (entries.length == 3)
                        {
                            LegendEntry entry = entries[0];
                            entry.form = Legend.LegendForm.CIRCLE;
                            graphCard.chart.getLegend().setCustom(new LegendEntry[]{entries[1], entries[2], entry});
                        }
                    }
                    // The axis labels map x values to graphCard.dates with the card's label style,
                    // which is why dates is assigned before the try block.
                    graphCard.chart.getXAxis().setValueFormatter(new ChartFormatters.DateAxisFormatter(graphCard.context, graphCard.dates, graphCard.getLabelStyle()));
                    graphCard.chart.invalidate();
                }
                graphCard.setVisibility(visibility);
                // fitScreen resets any zoom or pan left from earlier data, whether or not the
                // chart is shown.
                graphCard.chart.fitScreen();
            }
            catch (Exception ex) { ErrorReporter.logError(ex, graphCard.context); }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    /**
     * Opens PublisherListActivity in ListMode 7 with option 60 for the given date rather than
     * reportParams; the S10 card passes its own date.
     */
    public void openServiceList(DateUtils.ServiceDate day)
    {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, PublisherListActivity.class);
        intent.putExtra("ListMode", 7);
        day.putTo(intent);
        intent.putExtra("Option", 60);
        intent.putExtra("idGroup", groupId);
        activity.startActivityForResult(intent, 510);
    }

    public void setGroup(long group, DateUtils.ServiceDate day)
    {
        // A reload happens only when the date or group actually differs from the current state.
        if (!reportParams.isSameDate(day) || groupId != group)
        {
            reportParams = day.copy();
            groupId = group;

            // This relies on loaderCallbacks having been set to this fragment in onCreate.
            DialogUtils.initSupportLoader(this, 0, createSaveBundle(), loaderCallbacks, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate because setGroup hands loaderCallbacks, not this, to initSupportLoader.
        loaderCallbacks = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.main_fragment_total, container, false);

        // The cards are bound before initLoader, so a result delivered from that call finds every
        // card assigned.
        reportTotalCard = root.findViewById(R.id.ReportTotal);
        s10Card = root.findViewById(R.id.ReportS10);
        graphCard = root.findViewById(R.id.ReportGraph);
        averageCard = root.findViewById(R.id.ReportAvg);

        reportTotalCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The total card opens the list for the fragment's own period with option 10. A
                // chart tap instead passes the date and option of the tapped data point.
                openPublisherList(CongregationTotalFragment.this, reportParams, 10);
            }
        });

        s10Card.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openServiceList(s10Card.getDate());
            }
        });

        graphCard.setOnClickDataListener(new ChartFormatters.OnClickDataListener()
        {
            public void onClickData(View view, DateUtils.DayReport data, int option)
            {
                openPublisherList(CongregationTotalFragment.this, data.date, option);
            }
        });

        initLoader(createSaveBundle());

        return root;
    }

    /**
     * Takes the date as a parameter, so chart taps can open a period other than reportParams. It
     * always uses ListMode 1 and the fragment's group id.
     */
    public static void openPublisherList(CongregationTotalFragment fragment, DateUtils.ServiceDate date, int option)
    {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PublisherListActivity.class);
        intent.putExtra("ListMode", 1);
        date.putTo(intent);
        intent.putExtra("Option", option);
        intent.putExtra("idGroup", fragment.groupId);
        activity.startActivityForResult(intent, 510);
    }

    /**
     * Loader that runs loadMonthReport once for the date, option and group read from its args,
     * then caches the ChartData2 in data.
     */
    public static final class TotalReportLoader extends ContentLoader
    {
        public final Context                        context;
        public PublisherDatabase.ChartData2         data;
        public final DateUtils.ServiceDate          reportParams;
        public final int                            option;
        public final long                           groupId;

        public TotalReportLoader(Context context, Bundle bundle)
        {
            super(context);

            this.context = context;
            this.data = null;

            this.reportParams = new DateUtils.ServiceDate(bundle, "");
            this.option = bundle.getInt("Option");
            this.groupId = bundle.getLong("idGroup");
        }

        @Override
        public Object loadInBackground()
        {
            // Later calls return the cached result without opening the database again.
            if (this.data == null)
            {
                final PublisherDatabase db = new PublisherDatabase(this.context, true);
                try
                {
                    db.open();

                    this.data = db.loadMonthReport(reportParams, option, groupId);
                }
                finally
                {
                    // closeAll runs in finally, so the database is released even when open or
                    // loadMonthReport throws.
                    db.closeAll();
                }
            }
            return this.data;
        }
    }
}
