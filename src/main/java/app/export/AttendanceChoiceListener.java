/*
 * Forwards a choice from a list dialog to a CardAttendance: the clicked position picks an entry
 * from items, and that entry's title resource id tells the card which share action was chosen.
 */
package app.export;

import android.content.DialogInterface;

import com.service.common.DialogUtils;
import com.service.secretary.CardAttendance;

import java.util.List;

public class AttendanceChoiceListener implements DialogInterface.OnClickListener {
    public final CardAttendance attendance;
    public final List items;

    @Override
    public void onClick
            (DialogInterface dialog, int which) {
        CardAttendance attendance = this.attendance;
        // which must be a valid index into items, and the element there must be a ListItem, or
        // this line throws.
        DialogUtils.ListItem item = (DialogUtils.ListItem)
                items.get(which);
        attendance.onShareItemClicked
                (item.titleResId);
    }

    public AttendanceChoiceListener
            (CardAttendance attendance, List items) {
        this.attendance = attendance;
        this.items = items;
    }
}
