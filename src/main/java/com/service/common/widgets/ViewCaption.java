/*
 * A caption row inflated from a layout, whose title text and margins come from XML attributes at
 * construction; setTitle replaces the text later, only when the title view exists.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.secretary.R;

import app.core.StyleableIds;

public class ViewCaption extends RelativeLayout {
	private TextView titleView = null;
	
	public ViewCaption(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		LayoutInflater.from(context).inflate(R.layout.com_view_caption, this, true);
		
		titleView = (TextView) findViewById(R.id.txtCaption);
		// Without attributes the title keeps what the layout gives it.
		if(attrs == null) return;
		
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.pairAttrs);
		
		if(titleView != null) {
			titleView.setText(a.getString(0));
			
			// When the boolean at index 1 is true, all margins of the title are cleared; it
			// defaults to false.
			boolean hasValue = a.getBoolean(1, false);
			if(hasValue) {
				MarginLayoutParams ml = (MarginLayoutParams) titleView.getLayoutParams();
				ml.setMargins(0, 0, 0, 0);
				
				titleView.setLayoutParams(ml);
			}
		}
		
		a.recycle();
	}
	
	public void setTitle(String title) {
		if(titleView != null)
			titleView.setText(title);
	}
	
	public void setTitle(int title) {
		if(titleView != null)
			titleView.setText(title);
	}

}
