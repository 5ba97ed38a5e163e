/*
 * Shows one group's attendance figures in a card, split into a midweek block and a weekend block
 * filled by setData from a PublisherDatabase.ChartData. The second-count rows appear when the
 * preference enables them; otherwise setData shows each block's rows only when its sum is above
 * zero. The share button builds export options keyed by title resource id and passes the choice to
 * onShareItemClicked. That method runs the export with the card's current data, so setData must
 * come before sharing.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DialogUtils;
import com.service.secretary.preferences.GeneralPreference;

import java.util.ArrayList;

import app.export.AttendanceChoiceListener;
import app.export.AttendanceReportFragment;
import file.export.FileHelper;

public class CardAttendance extends LinearLayout {
	
	public Context context;
	public Activity activity;
	public TextView hallMeetingView;
	public TextView meetingsMidWeekView;
	public TextView attendanceMidWeekView;
	public TextView averageMidWeekView;
	public TextView attendance2MidWeekView;
	public TextView average2MidWeekView;
	public TextView meetingsWeekEndView;
	public TextView attendanceWeekEndView;
	public TextView averageWeekEndView;
	public TextView attendance2WeekEndView;
	public TextView average2WeekEndView;
	
	public PublisherDatabase.ChartData data;
	public boolean attendance2Enabled;
	public String attendance2Title;
	public View.OnClickListener onCardClickListener = null;
	public Button shareButton;

	public CardAttendance(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		// The context must be an Activity, since the cast throws otherwise; the exports run on
		// this activity.
		activity = (Activity) context;
        LayoutInflater.from(context).inflate(R.layout.attendance_card, this, true);
        
        hallMeetingView = findViewById(R.id.txtHallMeeting);
        // Only taps on the hall meeting label reach the card click listener, which receives the
        // card itself as the view.
        hallMeetingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClickListener listener = onCardClickListener;
				if (listener != null) {
					listener.onClick(CardAttendance.this);
				}
			}
		});
        
        meetingsMidWeekView = findViewById(R.id.txtMeetingsMidWeek);
        attendanceMidWeekView = findViewById(R.id.txtAttendanceMidWeek);
        averageMidWeekView = findViewById(R.id.txtAverageMidWeek);
        attendance2MidWeekView = findViewById(R.id.txtAttendance2MidWeek);
        average2MidWeekView = findViewById(R.id.txtAverage2MidWeek);
        meetingsWeekEndView = findViewById(R.id.txtMeetingsWeekEnd);
        attendanceWeekEndView = findViewById(R.id.txtAttendanceWeekEnd);
        averageWeekEndView = findViewById(R.id.txtAverageWeekEnd);
        attendance2WeekEndView = findViewById(R.id.txtAttendance2WeekEnd);
        average2WeekEndView = findViewById(R.id.txtAverage2WeekEnd);
        
        // The preference and title are read once here, so later preference changes need a new
        // card.
        SharedPreferences tempPref = PreferenceManager.getDefaultSharedPreferences(context);
        attendance2Enabled = GeneralPreference.getAttendance2Enabled(tempPref);
        attendance2Title = GeneralPreference.getAttendance2Title(context);
        
        attendance2WeekEndView.setText(attendance2Title);
        attendance2MidWeekView.setText(attendance2Title);
        
        // With the preference on, the second-count rows are shown here and setData leaves their
        // visibility alone.
        if (attendance2Enabled) {
        	setAttendanceWeekEndVisible(VISIBLE);
        	setAttendanceMidWeekVisible(VISIBLE);
        }
        
        shareButton = findViewById(R.id.btnShare);
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<DialogUtils.ListItem> options = new ArrayList<DialogUtils.ListItem>();
				
				// Each option is keyed by a title resource id, which onShareItemClicked switches
				// on; the middle option is added only when data.attendance is 1.
				options.add(new DialogUtils.ListItem(2131624530, context.getString(2131624509)));
				if (data.attendance == 1) {
					options.add(new DialogUtils.ListItem(2131624454, context.getString(2131624509)));
				}		
				options.add(new DialogUtils.ListItem(2131624456, context.getString(2131624560)));
				
				// A single option would run at once; otherwise a chooser dialog lists them, with
				// AttendanceChoiceListener as its click listener.
				if (options.size() == 1) {
					onShareItemClicked(options.get(0).titleResId);
				} else {
					new AlertDialog.Builder(context)
					.setTitle(shareButton.getText())
					.setIcon(R.drawable.ic_share_grey400_24dp)
					.setAdapter(DialogUtils.createGroupAdapter(context, options), 
							new AttendanceChoiceListener(CardAttendance.this, options))
					.setCancelable(true)
			        .setNegativeButton(android.R.string.cancel, null)
					.show();
				}
			}
		});
	}
	
	/**
	 * titleResId is the title resource id of the chosen share option; ids not listed do nothing. The S88
	 * export runs on a new plain thread, and the other two go through AttendanceReportFragment.
	 */
	public final void onShareItemClicked(int titleResId) {
		FileHelper.ExportAction action = FileHelper.ExportAction.Export;
		switch (titleResId) {
		case 2131624456:
			ExportS88Task s88 = new ExportS88Task(activity, action, data.chart, data.date);
			new Thread(s88).start();
			break;
		case 2131624530:
			AttendanceReportFragment.runInBackground(action, activity, data.chart, data.date, data.attendance, true);
			break;
		case 2131624454:
			AttendanceReportFragment.runWithPermission(action, activity, data.chart, data.date, data.attendance);
			break;

		default:
			break;
		}
		
	}

	/**
	 * A null value shows the label followed by blank padding instead of a number.
	 */
	public final String formatNullableLabel(int labelId, Integer value) {
		if (value == null) {
			return BaseReportCard.buildLabel(context, context.getString(labelId), "  ");
		} else {			
			return BaseReportCard.formatCountLabel(context, labelId, value);
		}
	}
	
	public final String formatLabel(int labelId, int value) {
		return BaseReportCard.formatCountLabel(context, labelId, value);
	}

	private void setAttendanceMidWeekVisible(int visible) {
		attendance2MidWeekView.setVisibility(visible);
		average2MidWeekView.setVisibility(visible);
	}
	
	private void setAttendanceWeekEndVisible(int visible) {
		attendance2WeekEndView.setVisibility(visible);
		average2WeekEndView.setVisibility(visible);
	}

	public void setData(PublisherDatabase.ChartData data) {
		this.data = data;
		// The card becomes visible even for null data, in which case the texts keep their previous
		// values.
		setVisibility(View.VISIBLE);
		
		if (data != null) {   		
			// Chart id 0 has no hall meeting, so its label is hidden.
			if (data.chart.id == 0) {
				hallMeetingView.setVisibility(View.GONE);
			} else {
				hallMeetingView.setText(data.chart.name);
				hallMeetingView.setVisibility(View.VISIBLE);
			}

			// data.hours feeds the midweek block and data.minutes the weekend block. In each block
			// the count, sum and average use the same label resources, and only the averages may
			// be null.
			meetingsMidWeekView.setText(formatLabel(2131624536, data.hours.count));
			attendanceMidWeekView.setText(formatLabel(2131624484, data.hours.sumHours()));
			averageMidWeekView.setText(formatNullableLabel(2131624673, data.hours.averageHours()));

			meetingsWeekEndView.setText(formatLabel(2131624536, data.minutes.count));
			attendanceWeekEndView.setText(formatLabel(2131624484, data.minutes.sumHours()));
			averageWeekEndView.setText(formatNullableLabel(2131624673, data.minutes.averageHours()));
			attendance2WeekEndView.setText(BaseReportCard.buildLabel(context, attendance2Title, 
					String.valueOf(data.minutes.sumMinutes())));
			average2WeekEndView.setText(formatNullableLabel(2131624673, data.minutes.averageMinutes()));

			attendance2MidWeekView.setText(BaseReportCard.buildLabel(context, attendance2Title, 
					String.valueOf(data.hours.sumMinutes())));
			average2MidWeekView.setText(formatNullableLabel(2131624673, data.hours.averageMinutes()));

			// Without the preference, each block shows its pair only when its sum is positive; for
			// example, a weekend sumMinutes of 0 hides that pair while a midweek value of 12 shows
			// its own.
			if (!attendance2Enabled) {
				if (data.minutes.sumMinutes() > 0) {
					setAttendanceWeekEndVisible(VISIBLE);
				} else {
					setAttendanceWeekEndVisible(GONE);
				}
				if (data.hours.sumMinutes() > 0) {
					setAttendanceMidWeekVisible(VISIBLE);
				} else {
					setAttendanceMidWeekVisible(GONE);
				}
			}
		}
	}
	
	/**
	 * Called from the hall meeting label's tap handler set up in the constructor.
	 */
	public void setOnClickCardListener(OnClickListener onClick) {
		onCardClickListener = onClick;
	}
}
