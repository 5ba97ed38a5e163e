/*
 * Builds a popup menu anchored to a view, inflates the given menu resource into it and routes item
 * selections to a callback that callers assign afterwards.
 */
package app.core;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.service.secretary.R;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class PopupMenuHolder {

    public interface ItemSelectedCallback {
        boolean onMenuItemSelected(MenuItem menuItem);
    }
    public final Context context;
    public final MenuBuilder menu;
    public final MenuPopupHelper menuHelper;
    // Null until set; while null, selections are reported as not consumed.
    public ItemSelectedCallback callback;

    public PopupMenuHolder(Context context, View displayAnchor, int menuRes, int gravity) {
        this.context = context;
        this.menu = new MenuBuilder(context);
        menu.setCallback(new MenuItemClickListener(this));
        this.menuHelper = new MenuPopupHelper(context, menu, displayAnchor, false, R.attr.popupMenuStyle, 0);
        menuHelper.setGravity(gravity);
        menuHelper.setOnDismissListener(new PopupDismissListener(this));
        menuHelper.setForceShowIcon(true);
        // The constructor does not display the popup; the public menuHelper is used for that.
        new SupportMenuInflater(context).inflate(menuRes, menu);
    }

}
