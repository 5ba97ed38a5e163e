package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Card showing goal figures. The tap handler reads goal, so goal must be set before the card can
 * be tapped.
 */
public class CardGoal extends LinearLayout {
	
	public Context context;
	public TextView timeView;
	public TextView goalView;
	public TextView dueHoursView;
	public TextView dueDaysView;
	public TextView dueMonthsView;
	public TextView dueAverageMonthView;
	public TextView advanceTimeView;
	public TextView creditHoursView;
	public TextView notesView;
	public PublisherDatabase.GoalState goal;

	public CardGoal(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        LayoutInflater.from(context).inflate(R.layout.service_card_goal, this, true);
        
        this.context = context;
        timeView = (TextView) findViewById(R.id.txtTime);
        goalView = (TextView) findViewById(R.id.txtGoal);
        dueHoursView = (TextView) findViewById(R.id.txtDueHours);
        dueDaysView = (TextView) findViewById(R.id.txtDueDays);
        dueMonthsView = (TextView) findViewById(R.id.txtDueMonths);
        dueAverageMonthView = (TextView) findViewById(R.id.txtDueAverageMonth);
        advanceTimeView = (TextView) findViewById(R.id.txtAdvanceTime);
        creditHoursView = (TextView) findViewById(R.id.txtCreditHours);
        notesView = (TextView) findViewById(R.id.txtNotes);
        
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity activity = (Activity) CardGoal.this.context;
				long goalHours = goal.summary.total;
			}
        });
	}
	
	/**
	 * Status -1, 1, 2 and 3 each have their own text colour; every other status falls back to the
	 * secondary dark text colour.
	 */
	public static void setStatusColor(TextView textView, int status, Context context) {
		int colorID;
		switch (status) {
		case -1:
			colorID = R.color.loc_irregular;
			break;
		case 1:
			colorID = R.color.loc_pioneerAux;
			break;
		case 2:
			colorID = R.color.loc_pioneerReg;
			break;
		case 3:
			colorID = R.color.loc_pioneerSpe;
			break;
		default:
			colorID = R.color.com_secundary_text_dark;
			break;
		}
		textView.setTextColor(context.getResources().getColor(colorID));
	}
	
	public final String formatLabel(int labelId, String value) {
		// Label text, then the separator string, a space and the value as given.
		return context.getString(labelId) + context.getString(2131624324) 
				+ " " + value;
	}
}
