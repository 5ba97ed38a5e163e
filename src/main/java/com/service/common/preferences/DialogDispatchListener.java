/*
 * Carries four constructor arguments into a dialog click and hands them, with the dialog and
 * clicked index, to one of three static handlers. Type 0 sends a file-list click from an import
 * preference and type 1 the same click from an activity. Type 2 sends an address choice from a
 * place editor, with map bounds and two strings. The fields have no fixed types, so onClick casts
 * each one back by its position.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.placepicker.EditTextPlace;

import file.export.FileHelper;
import geo.LatLngBounds;

import java.util.List;

public final class DialogDispatchListener
		implements DialogInterface.OnClickListener {
    // Selects which handler the click is forwarded to
    public final int type;
    /**
     * These are positional slots: their meaning and class depend on which constructor set type,
     * and a mismatch would make onClick throw ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DialogDispatchListener(Activity activity, List list, FileHelper.DocumentFile file,
                                  ImportPreferenceBase.OnClickImportListener listener) {
        type = 1;
        first = activity;
        second = list;
        third = file;
        fourth = listener;
    }

    public DialogDispatchListener(ImportPreferenceBase importPreferenceBase, List list, FileHelper.DocumentFile file,
                                  ImportPreferenceBase.OnClickImportListener listener) {
        type = 0;
        first = importPreferenceBase;
        second = list;
        third = file;
        fourth = listener;
    }

    public DialogDispatchListener(EditTextPlace editTextPlace, LatLngBounds bounds, String text1, String text2) {
        type = 2;
        first = editTextPlace;
        second = bounds;
        third = text1;
        fourth = text2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0:
                ImportPreferenceBase.onFileListClick(
                        ((ImportPreferenceBase) first),
                        ((List) second),
                        (FileHelper.DocumentFile) third,
                        ((ImportPreferenceBase.OnClickImportListener) fourth),
                        dialog, which);
                return;
            case 1:
                ImportPreferenceBase.onActivityFileListClick(
                        ((Activity) first),
                        ((List) second),
                        (FileHelper.DocumentFile) third,
                        ((ImportPreferenceBase.OnClickImportListener) fourth),
                        dialog, which);
                return;
            // Type 2 lands here, as would any value other than 0 or 1, but only the place
            // constructor sets a type outside those two.
            default:
                EditTextPlace.onAddressChosen(
                        ((EditTextPlace) first),
                        ((LatLngBounds) second),
                        ((String) third),
                        ((String) fourth),
                        dialog, which);
                return;
        }
    }
}
