/*
 * Forwards a button click to the callback's search handler with the stored id, then cancels the
 * dialog unless keepOpen is set.
 */
package com.service.common;

import android.app.AlertDialog;
import android.view.View;

public class SearchClickListener implements View.OnClickListener {
    public final DialogUtils.NewGroupListener callback;
    public final long searchId;
    public final AlertDialog dialog;
    public final boolean keepOpen;

    public SearchClickListener(
            DialogUtils.NewGroupListener callback,
            long searchId,
            boolean keepOpen,
            AlertDialog dialog) {
        this.callback = callback;
        this.searchId = searchId;
        this.keepOpen = keepOpen;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((DialogUtils.GroupSearchListener) callback).onSearchClick(searchId);
        if (! keepOpen) {
            if (dialog != null) dialog.cancel();
        }
    }
}
