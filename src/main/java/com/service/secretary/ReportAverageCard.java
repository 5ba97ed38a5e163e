/*
 * Report card that adds an averages column next to the base card's totals. inflateLayout first
 * runs the base inflation, then caches the average views and sets the column header. bindHeader
 * fills the report count and hours rows and calls bindData. bindAverages copies the row visibility
 * that bindData set, so it must run after bindHeader to stay in line with the totals.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.secretary.preferences.GeneralPreference;

import util.StringUtils;

public class ReportAverageCard extends BaseReportCard
{
	public TextView reports;
	public TextView reportsAvg;
	public TextView placementsAvg;
	public TextView videoAvg;
	public TextView timeAvg;
	public TextView returnVisitsAvg;
	public TextView bibleStudiesAvg;
	public TextView milesAvg;
	public TextView timeLdcAvg;
	
	public ReportAverageCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private String getAverageEmpty()
	{
		// Gives the reports row just the separator with no value, because a report count has no
		// average.
		return formatAverageText("");
	}
	
	private String getAverageZero()
	{
		// Used for every average row when no summary is available.
		return formatAverage(0.0f);
	}
	
	@Override
	public void inflateLayout(int layoutId)
	{
		super.inflateLayout(layoutId);

		TextView header = (TextView) findViewById(R.id.txtAverage);
		header.setText(formatAverageText(context.getString(2131624673)));
		
		reports = (TextView) findViewById(R.id.txtReports);
		reportsAvg = (TextView) findViewById(R.id.txtReportsAvg);
		placementsAvg = (TextView) findViewById(R.id.txtPlacementsAvg);
		videoAvg = (TextView) findViewById(R.id.txtVideoAvg);
		timeAvg = (TextView) findViewById(R.id.txtTimeAvg);
		returnVisitsAvg = (TextView) findViewById(R.id.txtReturnVisitsAvg);
		bibleStudiesAvg = (TextView) findViewById(R.id.txtBibleStudiesAvg);
		milesAvg = (TextView) findViewById(R.id.txtMilesAvg);
		timeLdcAvg = (TextView) findViewById(R.id.txtTimeLDCAvg);
	}

	public final String formatAverage(float value)
	{
		String valueText = CardAverage.formatDecimal(value);
		// For example, 2.5f becomes "  |  " followed by the one-decimal text from formatDecimal.
		return formatAverageText(valueText);
	}
	
	public final String formatAverageText(String value)
	{
		return StringUtils.concat("  |  ", value);
	}
	
	public void bindAverages(PublisherDatabase.ReportSummary averages)
	{
		// Hidden base rows keep their average hidden too, so the two columns stay aligned.
		timeLdcAvg.setVisibility(timeLdc.getVisibility());
		milesAvg.setVisibility(miles.getVisibility());
		
		reportsAvg.setText(getAverageEmpty());
		
		if (averages != null)
		{
			placementsAvg.setText(formatAverage(averages.placements));
			videoAvg.setText(formatAverage(averages.videos));
			timeAvg.setText(formatAverageText(averages.hours.format(context)));
			returnVisitsAvg.setText(formatAverage(averages.returnVisits));
			bibleStudiesAvg.setText(formatAverage(averages.bibleStudies));

			// When ldcTotals is empty the view keeps its previous text instead of being given a
			// new one.
			if (!averages.ldcTotals.isEmpty())
				timeLdcAvg.setText(formatAverageText(averages.ldcTotals.format(context)));
			
			milesAvg.setText(formatAverage(averages.miles));
		}
		else
		{
			placementsAvg.setText(getAverageZero());
			videoAvg.setText(getAverageZero());
			timeAvg.setText(getAverageZero());
			returnVisitsAvg.setText(getAverageZero());
			bibleStudiesAvg.setText(getAverageZero());
			timeLdcAvg.setText(getAverageZero());
			milesAvg.setText(getAverageZero());
		}
	}
	
	public void bindHeader(PublisherDatabase.ChartMode summary)
	{
		// The reports and time rows are set here because bindData fills neither of them.
		reports.setText(formatCount(2131624440, summary.reportCount)); 
		time.setText(buildCaption(context.getString(2131624339), summary.hours));
		
		bindData(summary, GeneralPreference.getPrefDistance(context));
	}
}
