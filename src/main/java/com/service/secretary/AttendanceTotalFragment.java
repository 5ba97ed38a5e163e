/*
 * Shows an attendance summary card and a bar chart for one group, period and option. The data
 * comes from an AttendanceLoader that runs on a database this fragment opens lazily and closes in
 * onDestroy. onCreate registers the fragment as loader callbacks, and onCreateView starts the
 * loader with the saved-state bundle; onLoadFinished then fills both cards. Card and bar clicks go
 * to the host activity through Callbacks, which falls back to a no-op implementation while
 * detached. Group, period and option round-trip through a Bundle in onSaveState and
 * onRestoreState.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BaseDataSet;
import com.service.common.DateUtils;
import com.service.common.DialogUtils;

import app.core.ContentLoader;
import app.core.LoaderTabFragment;
import chart.ChartFormatters;
import app.db.DrawerAdapter.ChartDataSet;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class AttendanceTotalFragment extends LoaderTabFragment implements LoaderManager.LoaderCallbacks {
    /**
     * No-op callbacks used before attach and after detach, so clicks then do nothing instead of
     * reaching a detached activity.
     */
    public static Callbacks emptyCallbacks = new Callbacks() {

        @Override
        public void onDaySelected(DateUtils.DayReport day) {
        }

        @Override
        public void onCardClicked() {
        }
    };
    
    public DateUtils.ServiceDate dateRange;

    public ChartDataSet groupInfo;
    public int option; 
    
    /**
     * Shared by every loader this fragment creates; null until the first onCreateLoader and again
     * after onDestroy.
     */
    public PublisherDatabase database;
    public Callbacks callbacks = emptyCallbacks;
    
    public CardAttendance reportCard;
    public CardAttendanceGraph graphCard;
    
    public interface Callbacks {

        void onDaySelected(DateUtils.DayReport day);
        
        void onCardClicked();
    }

    public AttendanceTotalFragment() {
        super();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The host activity must implement Callbacks; any other activity makes onAttach throw
        // IllegalStateException.
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = emptyCallbacks;
    }
    
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        PublisherDatabase.ChartData result = (PublisherDatabase.ChartData) data;
        
        // Only loader id 0 updates the views; results from other ids are ignored.
        if (loader.getId() == 0) {
            reportCard.setData(result);
            
            CardAttendanceGraph graph = graphCard;
            // The day list is kept on the graph so the axis formatter set below can label each bar
            // position.
            graph.dates = result.days;
            graph.date = result.period;
            try {
                // Clears any highlighted bar before the new data replaces the old.
                graph.chart.highlightValues(null);
                ArrayList list = new ArrayList<>();
                
                List<BarEntry> midweek = result.midweekEntries;
                // Each series is added only when it has entries, so the chart ends up with zero,
                // one or two data sets.
                if (midweek != null && midweek.size() > 0) {
                    BaseDataSet<BarEntry> set = new BarDataSet(result.midweekEntries, graph.context.getString(2131624534));
                    set.setColor(DialogUtils.getCompatColor(graph.context, R.color.loc_meeting_midweek));
                    set.setValueTextColor(DialogUtils.getCompatColor(graph.context, R.color.com_secundary_text_dark));
                    set.setValueFormatter(graph.new AttendanceValueFormatter());
                    // Value labels shrink from size 7 to 6 once a series has 10 or more bars.
                    if (result.midweekEntries.size() < 10) {
                        set.setValueTextSize(7.0F);
                    } else {
                        set.setValueTextSize(6.0F);
                    }
                    list.add(set);
                }
                
                List<BarEntry> weekend = result.weekendEntries;
                if (weekend != null && weekend.size() > 0) {
                    BaseDataSet<BarEntry> set = new BarDataSet(result.weekendEntries, graph.context.getString(2131624535));
                    set.setColor(DialogUtils.getCompatColor(graph.context, R.color.loc_meeting_weekend));
                    set.setValueTextColor(DialogUtils.getCompatColor(graph.context, R.color.com_secundary_text_dark));
                    set.setValueFormatter(graph.new AttendanceValueFormatter());
                    if (result.weekendEntries.size() < 10) {
                        set.setValueTextSize(7.0F);
                    } else {
                        set.setValueTextSize(6.0F);
                    }
                    list.add(set);
                }
                
                int visibility;
                if (list.size() > 0) {
                    BarData barData = new BarData(list);
                    if (list.size() > 1) {
                        // midweek and weekend bars are shown side by side
                        barData.setBarWidth(0.42F);
                        // Each group spans (0.42 + 0.0) × 2 + 0.16 = 1.0 x units, so starting at
                        // -0.5 puts each pair of bars on its own integer x position.
                        barData.groupBars(-0.5F, 0.16F, 0.0F);
                    }
                    graph.chart.setData(barData);
                    graph.chart.getXAxis().setValueFormatter(
                            new ChartFormatters.DateAxisFormatter(graph.context, graph.dates, graph.getLabelStyle()));
                    graph.chart.invalidate();
                    visibility = View.VISIBLE;
                } else {
                    // With no entries at all, the whole graph card is hidden rather than showing
                    // an empty chart.
                    visibility = View.GONE;
                }
                graph.setVisibility(visibility);
                // Resets any zoom or pan left from the previous data.
                graph.chart.fitScreen();
            } catch (Exception e) {
                // The report card is filled before this try block, so a chart failure still leaves
                // its data shown.
                ErrorReporter.handleException(e, graph.context);
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader loader) {

    }
    
    @Override
    public void onRestoreState(Bundle savedState) {
        // Group info is always rebuilt from the bundle; the period and option are replaced only
        // when their keys are present, otherwise the current values stay.
        this.groupInfo = new ChartDataSet(savedState);
        
        if (savedState.containsKey("Day"))
            dateRange = new DateUtils.ServiceDate(savedState, "");
        if (savedState.containsKey("Option"))
            option = savedState.getInt("Option");
    }
    
    @Override
    public Loader<PublisherDatabase.ChartData> onCreateLoader(int id, Bundle args) {
        // The database is opened once and reused by later loaders. onDestroy closes it and clears
        // the field, so the next call reopens it.
        if (database == null) {
            database = new PublisherDatabase(context, true);
            database.open();
        }
        
        // Each loader gets the fragment's shared database and reads group, period and option from
        // args.
        return new AttendanceLoader(context, database, args);
    }

    /**
     * Background loader for the chart data. The result is cached, so repeated calls to
     * loadInBackground query the database only once.
     */
    public static final class AttendanceLoader extends ContentLoader {
        public PublisherDatabase database;
        public PublisherDatabase.ChartData cachedResult;
        public DateUtils.ServiceDate dateRange;
        public ChartDataSet groupInfo;
        public int option;
        
        public AttendanceLoader(Context context, PublisherDatabase database, Bundle args) {
            super(context);
            
            this.database = database;
            cachedResult = null;
            
            groupInfo = new ChartDataSet(args);
            dateRange = new DateUtils.ServiceDate(args, "");
            option = args.getInt("Option");
        }
        
        @Override
        public Object loadInBackground() {
            // cachedResult is set only here and never cleared, so the same loader keeps returning
            // its first result.
            if (cachedResult == null)
                cachedResult = database.buildSummary(groupInfo, dateRange, option);
            
            return cachedResult;
        }
    }
    
    @Override
    public void onSaveState(Bundle outState) {
        // These keys must match what onRestoreState and AttendanceLoader read: "Option" directly
        // and the period through saveToBundle with the same empty prefix the ServiceDate
        // constructors use.
        outState.putInt("idGroup", groupInfo.id);
        outState.putString("GroupDesc", groupInfo.name);
        
        dateRange.saveToBundle(outState, "");
        outState.putInt("Option", option);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment registers itself as loader callbacks before onCreateView starts the loader.
        loaderCallbacks = this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.attendance_total_fragment, container, false);
        
        reportCard = result.findViewById(R.id.ReportAttendance);
        graphCard = result.findViewById(R.id.GraphAttendance);
        
        // Both listeners go through the callbacks field, so after detach they reach the no-op
        // implementation.
        reportCard.setOnClickCardListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                callbacks.onCardClicked();
            }
        });
        
        graphCard.setOnClickDataListener(new ChartFormatters.OnClickDataListener() {
            
            @Override
            public void onClickData(View dataView, DateUtils.DayReport day, int index) {
                callbacks.onDaySelected(day);
            }
        });

        // The loader starts only once the views exist, because onLoadFinished writes into
        // reportCard and graphCard.
        initLoader(createSaveBundle());
        
        return result;
    }
    
    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeOpenHelper();
            database = null;
        }
        
        super.onDestroy();
    }
}
