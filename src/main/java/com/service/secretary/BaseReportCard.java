/*
 * Abstract LinearLayout base for report cards that show one ChartMode as labelled count rows.
 * inflateLayout inflates a layout into the card and caches the shared TextViews, and bindData then
 * fills them. Because bindData calls setText on those cached views, inflateLayout must run first.
 * The static helpers build each label in one shape: the label text, a fixed string resource, a
 * space, then the value. Subclasses and other classes reuse those helpers for their own rows.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.HtmlMessageBuilder;
import com.service.secretary.preferences.GeneralPreference;

import text.StringBuilders;
import util.StringUtils;

public abstract class BaseReportCard extends LinearLayout
{
	public Activity activity;
	public Context context;
	
	/**
	 * Stays null until bindData stores the ChartMode it last displayed.
	 */
	public PublisherDatabase.ChartMode data = null;
	
	public TextView caption;
	public TextView time;
	public TextView timeLdc;
	public TextView miles;
	public TextView placements;
	public TextView video;
	public TextView returnVisits;
	public TextView bibleStudies;
	
	public BaseReportCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// The cast throws ClassCastException unless the card is created with an Activity context.
		this.activity = (Activity) context;
	}
	
	public String formatCount(int stringId, int count)
	{
		// For a count of 7 the result is the label, the fixed string resource, a space and "7".
		return formatCountLabel(context, stringId, count);
	}
	
	/**
	 * The label and an average shown to one decimal.
	 */
	public String formatCount(int stringId, float average)
	{
		return buildLabel(context, context.getString(stringId), CardAverage.formatDecimal(average));
	}
	
	/**
	 * Shared by both formatCount overloads and formatCountLabel, so every count row keeps the same
	 * label, string resource, space and value order.
	 */
	public static String buildLabel(Context context, String label, String value)
	{
		StringBuilder builder = StringBuilders.create(label);
		builder.append(context.getString(2131624324));
		builder.append(" ");
		builder.append(value);
		return builder.toString();
	}
	
	public static String formatCountLabel(Context context, int countLabelResId, int count)
	{
		String value = String.valueOf(count);
		return buildLabel(context, context.getString(countLabelResId), value);
	}
	
	/**
	 * Uses the same shape as buildLabel, but the value comes from tally.format(context), which
	 * lets hour totals reuse the row format.
	 */
	public String buildCaption(String prefix, DateUtils.Tally tally)
	{
		StringBuilder builder = StringBuilders.create(prefix);
		builder.append(context.getString(2131624324));
		builder.append(" ");
		builder.append(tally.format(context));
		return builder.toString();
	}
	
	public void inflateLayout(int layoutId)
	{
		// Attaching to this card lets the findViewById calls below search the newly inflated
		// views. An id missing from the layout leaves its field null.
		LayoutInflater.from(context).inflate(layoutId, this, true);
		
		caption = findViewById(R.id.txtCaption);
		
		time = findViewById(R.id.txtTime);
		timeLdc = findViewById(R.id.txtTimeLDC);
		miles = findViewById(R.id.txtMiles);

		placements = findViewById(R.id.txtPlacements);
		video = findViewById(R.id.txtVideo);
		returnVisits = findViewById(R.id.txtReturnVisits);
		bibleStudies = findViewById(R.id.txtBibleStudies);
	}
	
	/**
	 * Makes the card visible and remembers current. The row from hoursLdc appears only when that
	 * tally is not empty, and the miles row depends on the distance preference.
	 */
	public void bindData(PublisherDatabase.ChartMode current, int prefDistance)
	{
		this.setVisibility(View.VISIBLE);
		
		data = current;
		caption.setText(current.label);
		
		if (!current.hoursLdc.isEmpty())
		{
			timeLdc.setText(buildCaption(context.getString(2131624463), current.hoursLdc));
			timeLdc.setVisibility(View.VISIBLE);
		}
		else
		{
			timeLdc.setVisibility(View.GONE);
		}
		
		// A preference of 0 hides the miles row. Any other value picks the row title through
		// getPrefDistanceTitle.
		if (prefDistance == 0)
		{
			miles.setVisibility(View.GONE);
		}
		else
		{
			miles.setVisibility(View.VISIBLE);
			int milesTitle = GeneralPreference.getPrefDistanceTitle(prefDistance);
			miles.setText(formatCount(milesTitle, current.milesTotal));
		}
		
		placements.setText(formatCount(2131624428, current.placementsTotal));
		video.setText(formatCount(2131624464, current.videosTotal));
		returnVisits.setText(formatCount(2131624443, current.returnVisitCount));
		bibleStudies.setText(formatCount(2131624401, current.bibleStudies));
	}
	
	public void setCountText(HtmlMessageBuilder message, int countLabelResId, int count)
	{
		// Zero and negative counts add no bullet, so the message lists only nonzero items.
		if (count > 0)
		{
			String value = String.valueOf(count);
			message.appendBullet(StringUtils.formatLabel(context, countLabelResId, value));
		}
	}
	
	public void setAverageText(HtmlMessageBuilder message, int countLabelResId, float average)
	{
		// Averages of zero or below add nothing. NaN also fails this test and is left out.
		if (average > 0)
		{
			String value = CardAverage.formatDecimal(average);
			message.appendBullet(StringUtils.formatLabel(context, countLabelResId, value));
		}
	}
}
