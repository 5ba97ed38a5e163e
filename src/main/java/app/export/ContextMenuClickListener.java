/*
 * Forwards a popup-menu item click to the activity's onContextItemSelected, so popup choices run
 * the same handling as context-menu items and its boolean result reports whether the click was
 * consumed.
 */
package app.export;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.service.secretary.PublisherListActivity;

public class ContextMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final PublisherListActivity activity;

    public ContextMenuClickListener(PublisherListActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.onContextItemSelected(item);
    }
}
