/*
 * Wraps an appcompat MenuBuilder and MenuPopupHelper so callers can fill a menu and receive item
 * clicks through one small listener.
 */
package widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu anchored to a view: callers fill menu, set menuItemClickListener and show it
 * through popupHelper.
 */
public class SimplePopupMenu implements MenuBuilder.Callback {
	public final Menu menu;
	public final MenuPopupHelper popupHelper;
	public MenuItemClickListener menuItemClickListener;

	public SimplePopupMenu(Context context, View anchor, int gravity) {
		MenuBuilder builder = new MenuBuilder(context);
		// Registering this object as callback routes every item selection to onMenuItemSelected
		// below.
		builder.setCallback(this);
		menu = builder;
		popupHelper = new MenuPopupHelper(context, builder, anchor);
		popupHelper.setGravity(gravity);
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// Without a listener every selection is reported as unhandled.
		return menuItemClickListener != null && menuItemClickListener.onMenuItemClick(item);
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
	}

	public interface MenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}
}
