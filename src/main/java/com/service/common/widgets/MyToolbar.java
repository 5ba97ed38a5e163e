package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/** The toolbar of the screens' layouts, set as their action bar. */
public class MyToolbar extends Toolbar {
	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
