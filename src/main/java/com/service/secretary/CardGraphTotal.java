/*
 * Turns a tap on a plotted point into a day report. The point's x value, made an int, becomes the
 * day in a copy of period. The point's attached data, an Integer, goes to onDataClickListener as
 * the count, together with a DayReport built from that date and seriesIndex. IntegerValueFormatter
 * labels the plotted values as whole numbers.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.service.common.DialogUtils;
import com.service.common.DateUtils.DayReport;
import com.service.common.DateUtils.ServiceDate;

import chart.GraphCard;

public class CardGraphTotal extends GraphCard {

    /**
     * The month a tap's day is set into; each tap works on a copy, so this value keeps its own
     * day.
     */
    public ServiceDate period;
    /**
     * Passed unchanged into every DayReport this card builds.
     */
    public int seriesIndex;

    public CardGraphTotal(Context context, AttributeSet attrs) {
        super(context, attrs);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                // setDay is applied to the result of copy(), not to period itself. period
                // must be set before the first tap.
                ServiceDate date = period.copy();
                // The x coordinate carries the day number, so the float is converted to an int
                // before it is used as a day.
                date.setDay(DialogUtils.roundToInt(e.getX()));
                DayReport report = new DayReport(date, seriesIndex);

                // Each entry's data must be an Integer. Other data makes the cast throw
                // ClassCastException, and a null value makes the unboxing throw
                // NullPointerException.
                int count = (Integer) e.getData();
                // With no listener set, the tap builds the report and then does nothing with it.
                if(onDataClickListener != null) {
                    onDataClickListener.onClickData(CardGraphTotal.this, report, count);
                }
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: ");
            }
        });
    }

    public boolean loaded = false;

    public static class IntegerValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // The cast truncates toward zero, so 3.9 is shown as "3" and -2.7 as "-2".
            return String.valueOf((int) value);
        }
    }
}
