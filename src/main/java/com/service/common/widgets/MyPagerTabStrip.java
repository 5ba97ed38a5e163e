/*
 * Tab strip for a ViewPager, coloured at construction: the indicator uses the accent colour, and
 * background and text come from fixed colour resources.
 */
package com.service.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;

import com.service.common.DialogUtils;
import com.service.secretary.R;

public class MyPagerTabStrip extends PagerTabStrip {
	public MyPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The context must be an Activity; any other context throws ClassCastException at this
		// cast.
		setTabIndicatorColor(DialogUtils.getAccentColor((Activity) context));
		setBackgroundColor(context.getResources().getColor(R.color.com_background_PagerTabStrip));
		setTextColor(context.getResources().getColor(R.color.com_textcolor_PagerTabStrip));
	}
}
