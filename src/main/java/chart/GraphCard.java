package chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.service.common.DateUtils.ServiceDate;
import com.service.secretary.R;

import java.util.List;

/**
 * A card with a title and a chart. dates holds the date of each x position (x is the index in
 * the list); a tap on a value is passed on to the listener by the subclass.
 */
public class GraphCard extends LinearLayout {

    public Context context;
    public TextView titleText;
    public CombinedChart chart;

    public List<ServiceDate> dates;
    /** Set once the legend entries have been reordered, so it is done only on the first data. */
    public boolean legendSorted = false;

    public ChartFormatters.OnClickDataListener onDataClickListener;

    public GraphCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.card_graph, this, true);
        titleText = (TextView) findViewById(R.id.txtTitle);
        chart = (CombinedChart) findViewById(R.id.chart);
    }

    public void setOnClickDataListener(ChartFormatters.OnClickDataListener listener) {
        onDataClickListener = listener;
    }

    /**
     * How the x labels are written: day numbers when all dates lie in one month, month names
     * otherwise.
     */
    public int getLabelStyle() {
        if (dates != null) {
            for (ServiceDate date : dates) {
                if (!date.isSameMonth(dates.get(0)))
                    return ChartFormatters.LABEL_MONTH;
            }
        }
        return ChartFormatters.LABEL_DAY;
    }
}
