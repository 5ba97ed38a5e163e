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

import chart.ChartFormatters;
import chart.GraphCard;

/**
 * Chart card for attendance. A tapped point opens the report for the meeting date of its entry,
 * using mode.
 */
public class CardAttendanceGraph extends GraphCard {

	public int mode;
	public ServiceDate date;
	
	public CardAttendanceGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// Works on a copy of the meeting date the entry carries; grouped bars have their x
				// moved, so x tells no day.
				ServiceDate eDate = ((ServiceDate) e.getData()).copy();
				DayReport report = new DayReport(eDate, mode);
				// The index of the tapped data set is passed on as the data type.
				int type = h.getDataSetIndex();
				ChartFormatters.OnClickDataListener listener = onDataClickListener;
				if (listener != null) {
					listener.onClickData(CardAttendanceGraph.this, report, type);
				}
			}
			
			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: ");
			}
		});
	}
	
	public class AttendanceValueFormatter implements IValueFormatter {

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			// Zero values get no label, so empty days stay blank. Other values drop their
			// fraction: 12.7 shows as "12".
			if (value == 0) {
				return "";
			}
			return String.valueOf((int) value);
		}		
	}

}
