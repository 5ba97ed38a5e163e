package app.export;

import android.view.MenuItem;

import com.service.secretary.PublisherListActivity;

public class ContextMenuClickListener implements g.j0_2.a_2 {
    public final PublisherListActivity activity;

    public ContextMenuClickListener(PublisherListActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Forwards every item to the activity's context-menu handler and returns its result.
        return activity.onContextItemSelected(item);
    }
}
