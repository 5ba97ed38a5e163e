/*
 * Routes a dialog button click to one of two actions chosen by constructor. An import preference
 * gets type 0, so the click, dialog and button index go to ImportPreferenceBase.onDialogClick. An
 * activity gets type 1, which opens the store page for a fixed package.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.common.DialogUtils;
import com.service.placepicker.EditTextPlace;

public final class DialogClickListener
		implements DialogInterface.OnClickListener {
    // Selects which handler the click is forwarded to
    public final int type;
    /**
     * Holds the import preference or the activity, and its class must match type, because onClick
     * casts it without a check.
     */
    public final Object target;

    public DialogClickListener(Activity activity) {
        type = 1;
        target = activity;
    }

    public DialogClickListener(ImportPreferenceBase importPreferenceBase) {
        type = 0;
        target = importPreferenceBase;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0:
                ImportPreferenceBase.onDialogClick(
                        ((ImportPreferenceBase) target),
                        dialog, which);
                return;
            default: {
                Activity activity = (Activity) target;
                int hintText = EditTextPlace.ZERO_VALUE;
                DialogUtils.openPlayStoreFor(
                        activity,
                        "com.service.fullscreenmaps");
                return;
            }
        }
    }
}
