// Stand-in for the chart library, which is not served by the Maven registry here. Written from
// what the app calls; it holds the values given and draws them as plain bars and lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;

/**
 * A chart of bars with lines drawn over them.
 */
public class CombinedChart extends Chart {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(CombinedData data) {
        setChartData(data.getBarData(), data.getLineData());
    }

    /** Bars alone, for the cards that draw no lines. */
    public void setData(BarData data) {
        setChartData(data, null);
    }
}
