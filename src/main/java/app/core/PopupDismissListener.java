/*
 * Receives the dismiss event of a PopupMenuHolder's popup and ignores it.
 */
package app.core;

import android.widget.PopupWindow;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final PopupMenuHolder owner;

    public PopupDismissListener(PopupMenuHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        // nothing to do when the popup closes
    }

}
