/*
 * A preference that shows a popup menu anchored to its bound view. The view is saved on each bind,
 * and getSimpleMenu builds a popup on it. The listener setter and show both use that popup, so
 * getSimpleMenu must run first.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import widget.SimplePopupMenu;

public class SimpleMenuPreference extends Preference {
	private Context context;
	private SimplePopupMenu popup;
	private View view;

	public SimpleMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SimpleMenuPreference(Context context) {
		super(context);
		this.context = context;
	}

	public Menu getSimpleMenu() {
		// If this runs before onBindView, view is still null. Each call replaces the previous
		// popup along with its listener.
		popup = new SimplePopupMenu(context, view, 0);
		return popup.menu;
	}

	public void setOnMenuItemClickListener(SimplePopupMenu.MenuItemClickListener menuItemClickListener) {
		popup.menuItemClickListener = menuItemClickListener;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		this.view = view;
	}

	public void showSimpleMenu() {
		popup.popupHelper.show();
	}

}
