/*
 * Turns a tap on a row of a cursor-backed dialog list into the group input dialog, filled in with
 * that row's name and id. The cursor is held by reference, so it must stay open and keep the
 * dialog's row order until the click arrives.
 */
package com.service.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;

public class CursorItemClickListener implements DialogInterface.OnClickListener {
    public final Cursor cursor;
    public final Activity activity;
    public final CharSequence title;
    public final DialogUtils.NewGroupListener callback;

    /**
     * @param cursor  The data
     * @param activity The owner
     * @param title    The dialog title
     * @param callback The item handler
     */
    public CursorItemClickListener(
            Cursor cursor,
            Activity activity,
            CharSequence title,
            DialogUtils.NewGroupListener callback) {
        this.cursor = cursor;
        this.activity = activity;
        this.title = title;
        this.callback = callback;
    }

    @SuppressLint("Range")
	@Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's item index is used directly as the cursor row, so list position and row
        // order must match; the name and id below come from this row.
        cursor.moveToPosition(which);
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        DialogUtils.showGroupInputDialog(name, id, activity, title.toString(), callback);
    }
}
