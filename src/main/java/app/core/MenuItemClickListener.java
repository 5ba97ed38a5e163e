/*
 * Forwards item selections from a popup menu to the owning PopupMenuHolder's callback.
 */
package app.core;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class MenuItemClickListener implements MenuBuilder.Callback {

    public final PopupMenuHolder owner;

    public MenuItemClickListener(PopupMenuHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
        // Without a callback the selection returns false and stays unconsumed; the callback is
        // read on every selection, so it may be set after construction.
        boolean consumed = false;
        if (owner.callback != null) {
            consumed = owner.callback.onMenuItemSelected(menuItem);
        }
        return consumed;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // no op
    }

}
