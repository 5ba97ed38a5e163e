/*
 * Runs a GraphCard chart whose selection listener turns a tapped entry into a DayReport and passes
 * it to onDataClickListener when one is set. The data set index goes along with the report so the
 * listener knows which series was hit. PublisherValueFormatter prints entry values as whole
 * numbers or as hours and minutes.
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

import com.service.common.DateUtils.DayReport;
import com.service.common.DateUtils.ServiceDate;
import com.service.common.DateUtils.Tally;
import com.service.common.DialogUtils;

import chart.ChartFormatters;
import chart.GraphCard;

/**
 * Chart card for publisher figures. A tapped bar opens the report of its month in dates, using
 * mode.
 */
public class CardGraphPublisher extends GraphCard {

	/**
	 * Passed to each DayReport created on a tap.
	 */
	public int mode;
	public ServiceDate date;
	
	public CardGraphPublisher(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// Works on a copy so the card's dates stay unchanged. The x value is the bar's index
				// in dates.
				ServiceDate eDate = dates.get(DialogUtils.roundToInt(e.getX())).copy();
				DayReport report = new DayReport(eDate, mode);
				// Tells the listener which series the tapped value belongs to.
				int type = h.getDataSetIndex();
				ChartFormatters.OnClickDataListener listener = onDataClickListener;
				if (listener != null) {
					listener.onClickData(CardGraphPublisher.this, report, type);
				}
			}
			
			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: ");
			}
		});
	}
	
	/**
	 * Static, so it can be built without a card; showZero decides whether zero values get a label.
	 */
	public static class PublisherValueFormatter implements IValueFormatter {

		public Context context;
		public boolean showZero;
		
		public PublisherValueFormatter(Context context, boolean showZero) {
			this.context = context;
			this.showZero = showZero;
		}
		
		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			// Zero prints as an empty label unless showZero is set.
			if (value == 0 && !showZero) {
				return "";
			}
			// Whole values print as integers. A fraction is read as hours, so 2.5 becomes 2 hours
			// and 30 minutes, formatted through Tally.formatLabeled.
			if (value % 1 == 0) {
				return String.valueOf((int) value);
			} else {
				int hours = (int) value;
				int minutes = DialogUtils.roundToInt((value - hours) * 60);
				Tally time = new Tally(hours, minutes, 0, 0);
				return time.formatLabeled(context, true);
			}
		}		
	}

}
