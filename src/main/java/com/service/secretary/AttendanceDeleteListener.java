/*
 * Deletes the attendance record whose id is stored under "_id" in the activity's group arguments.
 * The activity's pager fragments are refreshed only if the database reports a deletion.
 */
package com.service.secretary;

import android.content.DialogInterface;

import util.ErrorReporter;

public class AttendanceDeleteListener implements DialogInterface.OnClickListener {

    public final AttendanceListActivity activity;
    
    public AttendanceDeleteListener(AttendanceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = false;
        PublisherDatabase db = new PublisherDatabase(activity, false);
        try {
            db.open();
            deleted = db.deleteById("attendance", activity.groupArgs.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
        } finally {
            // Runs even when open or delete throws, so the helper is closed in every case.
            db.closeOpenHelper();
        }
        
        if (deleted) {
            activity.pagerAdapter.refreshFragments();
        }
    }
}
