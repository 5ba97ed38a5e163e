package app.export;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.service.common.DialogUtils;
import com.service.secretary.PublisherSaveActivity;

/**
 * Group spinner of the publisher screen. The row with id -2 asks for a new group name; the
 * spinner goes back to the group chosen before, and the new group is selected once the activity
 * has inserted it and the group loader has reloaded.
 */
public class PublisherSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final PublisherSaveActivity saveActivity;
    public int lastPosition = 0;

    public PublisherSpinnerListener(PublisherSaveActivity activity) {
        saveActivity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (id != -2) {
            lastPosition = position;
            return;
        }
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String title = cursor.getString(cursor.getColumnIndex("Caption"));
        parent.setSelection(lastPosition);
        DialogUtils.showGroupInputDialog("", -2, saveActivity, title, saveActivity);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
