/*
 * Deletes one attendance row, chosen by the detail screen's id, when the dialog is confirmed; on
 * success the screen finishes with RESULT_OK, and if the delete throws or returns false it stays
 * open.
 */
package app.export;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.secretary.AttendanceDetailSave;

import util.ErrorReporter;

public class AttendanceDeleteListener implements DialogInterface.OnClickListener {

    public final AttendanceDetailSave save;

    public AttendanceDeleteListener(AttendanceDetailSave save) {
        this.save = save;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted = false;
        try {
            deleted = save.getDatabase().deleteById("attendance", save.id);
        } catch (Exception e) {
            ErrorReporter.report(e, save);
        }
        if (deleted) {
            save.setResult(Activity.RESULT_OK);
            save.finish();
        }
    }

}
