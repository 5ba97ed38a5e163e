/*
 * Inflates the goal card layout and keeps its text views and a GoalState in public fields. The
 * static helpers colour a TextView from a status code or a progress percentage. formatLabel joins
 * a label and an already formatted value with the same separator resource the other cards use.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardGoal extends LinearLayout {
	
	public Context context;
	public TextView txtProgress;
	public TextView txtGoal;
	public TextView txtDueHours;
	public TextView txtDueDays;
	public TextView txtDueMonths;
	public TextView txtDueAverageMonth;
	public TextView txtBalance;
	public TextView txtCreditHours;
	public TextView txtNote;
	public PublisherDatabase.GoalState goal;

	public CardGoal(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        LayoutInflater.from(context).inflate(R.layout.service_card_goal, this, true);
        
        this.context = context;
        // txtProgress and txtBalance are bound to layout ids whose names differ from the fields.
        txtProgress = findViewById(R.id.txtTime);
        txtGoal = findViewById(R.id.txtGoal);
        txtDueHours = findViewById(R.id.txtDueHours);
        txtDueDays = findViewById(R.id.txtDueDays);
        txtDueMonths = findViewById(R.id.txtDueMonths);
        txtDueAverageMonth = findViewById(R.id.txtDueAverageMonth);
        txtBalance = findViewById(R.id.txtAdvanceTime);
        txtCreditHours = findViewById(R.id.txtCreditHours);
        txtNote = findViewById(R.id.txtNotes);
        
        setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity activity = (Activity) CardGoal.this.context;
				long goalHours = goal.target.hours;
			}
        });
	}
	
	/**
	 * Maps status -1, 1, 2 and 3 to their colour resources; any other value, including 0, uses the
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
	
	/**
	 * A reached goal (100 percent) shows in the regular pioneer colour, any lower progress in the
	 * secondary dark text colour.
	 */
	public static void styleProgress(TextView textView, int progress, Context context) {
		textView.setTextColor(context.getResources().getColor(progress >= 100 ? R.color.loc_pioneerReg : R.color.com_secundary_text_dark));
	}
	
	/**
	 * The value is already text; only the label and the separator resource are added in front of
	 * it.
	 */
	public final String formatLabel(int labelId, String value) {
		return context.getString(labelId) + context.getString(2131624324) 
				+ " " + value;
	}
}
