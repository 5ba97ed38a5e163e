/*
 * Runs in the background over every publisher that has an IdContact. For each one it looks up the
 * contact's thumbnail and writes its URI text, or null, into thumbnailUri. Afterwards, on the main
 * thread, it calls onPhotosUpdated if the activity still exists, implements PhotosCallback, and
 * the pass finished without an exception.
 */
package com.service.common;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.service.common.widgets.ButtonContact;

import java.lang.ref.WeakReference;

import app.core.BaseAppDelegate;
import app.db.DbAdapter;
import util.ErrorReporter;

/**
 * Reads again the photo of every publisher linked to a contact and stores its thumbnail, then
 * tells the activity (a PhotosCallback) to show them. Needs the contacts permission.
 */
public class ContactPhotosTask extends AsyncTask<Void, Void, Boolean> {

    public interface PhotosCallback {
        /** False when the screen is gone and nothing was shown */
        boolean onPhotosUpdated();
    }

    /**
     * The reference is weak, so the task does not keep a closed activity alive, and both stages
     * check it for null.
     */
    public final WeakReference<Activity> activityRef;

    public ContactPhotosTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        Activity activity = activityRef.get();
        // The activity was collected before the work began, so nothing is read and FALSE
        // suppresses the callback.
        if (activity == null) {
            return Boolean.FALSE;
        }
        DbAdapter database = null;
        Cursor cursor = null;
        try {
            database = ((BaseAppDelegate) activity.getApplicationContext()).openDatabase(activity, false);
            cursor = database.rawQuery("SELECT _id, IdContact FROM publishers WHERE IdContact IS NOT NULL", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // IdContact holds the contact URI as text. A null thumbnail stores null,
                    // clearing any earlier value.
                    Uri thumbnail = ButtonContact.queryThumbnailUri(activity, Uri.parse(cursor.getString(1)));
                    ContentValues values = new ContentValues();
                    values.put("thumbnailUri", thumbnail == null ? null : thumbnail.toString());
                    database.updateRowById("publishers", values, cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // An exception stops the loop and leaves the rows already written updated. FALSE then
            // skips the callback.
            ErrorReporter.logError(e, activity);
            return Boolean.FALSE;
        } finally {
            // The cursor and the database are closed on both the success and the failure path.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.closeAll();
            }
        }
    }

    @Override
    public void onPostExecute(Boolean updated) {
        Activity activity = activityRef.get();
        if (updated && activity instanceof PhotosCallback) {
            ((PhotosCallback) activity).onPhotosUpdated();
        }
    }
}
