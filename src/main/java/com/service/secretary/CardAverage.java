/*
 * Shows averaged service figures from a PublisherDatabase.ReportSummary. bindData fills the text
 * views, hides the whole card for null data, and hides the LDC time and distance lines when they
 * don't apply. Numeric lines share formatLabel, which prints one decimal in the default locale.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.secretary.preferences.GeneralPreference;

import java.util.Locale;

public class CardAverage extends LinearLayout {
	
	public Context context;
	public TextView timeView;
	public TextView timeLdcView;
	public TextView milesView;
	public TextView placementsView;
	public TextView videoView;
	public TextView returnVisitsView;
	public TextView bibleStudiesView;
	public TextView notesView;

	public CardAverage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        LayoutInflater.from(context).inflate(R.layout.service_card_average, this, true);
        this.context = context;
        
        timeView = findViewById(R.id.txtTime);
        timeLdcView = findViewById(R.id.txtTimeLDC);
        milesView = findViewById(R.id.txtMiles);
        placementsView = findViewById(R.id.txtPlacements);
        videoView = findViewById(R.id.txtVideo);
        returnVisitsView = findViewById(R.id.txtReturnVisits);
        bibleStudiesView = findViewById(R.id.txtBibleStudies);
        notesView = findViewById(R.id.txtNotes);
	}

	public void bindData(PublisherDatabase.ReportSummary data) {
		if (data == null) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			timeView.setText(data.hours.format(context));
			// The LDC time line appears only when its totals are not empty.
			if (data.ldcTotals.isEmpty()) {
				timeLdcView.setVisibility(View.GONE);
			} else {
				timeLdcView.setText(new StringBuilder(context.getString(2131624462))
				.append(context.getString(2131624324))
				.append(" ")
				.append(data.ldcTotals.format(context))
				.toString());
				timeLdcView.setVisibility(View.VISIBLE);
			}

			// Distance setting 0 hides the line; any other value picks the title resource through
			// getPrefDistanceTitle.
			int measureType = GeneralPreference.getPrefDistance(context);
			if (measureType == 0) {
				milesView.setVisibility(View.GONE);
			} else {
				milesView.setVisibility(View.VISIBLE);
				int distanceTitle = GeneralPreference.getPrefDistanceTitle(measureType);
				milesView.setText(formatLabel(distanceTitle, data.miles));
			}
			placementsView.setText(formatLabel(2131624428, data.placements));
			videoView.setText(formatLabel(2131624464, data.videos));
			returnVisitsView.setText(formatLabel(2131624443, data.returnVisits));
			bibleStudiesView.setText(formatLabel(2131624401, data.bibleStudies));
			
			notesView.setText(data.note);
		}
	}
	
	/**
	 * One decimal using the default locale's separator, so 4f gives "4.0" and 2.5f gives "2.5" in
	 * an English locale.
	 */
	public static String formatDecimal(float value) {
		return String.format(Locale.getDefault(), "%.1f", value);
	}
	
	/**
	 * Joins the label, a separator resource, a space and the one-decimal value.
	 */
	public final String formatLabel(int labelId, float value) {
		return context.getString(labelId) + context.getString(2131624324) 
				+ " " + formatDecimal(value);
	}

}
