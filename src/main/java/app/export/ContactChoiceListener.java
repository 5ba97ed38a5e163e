/*
 * Handles a choice from a dialog that acts on several contacts at once, the ids held in the
 * activity's checkedIds. The ChartDataSet id at the tapped position selects SMS (101) to the
 * PhoneMobile values or email (102) to the Email values that activity.getValues gathers for those
 * ids. Each carries the reminder message, and any other id does nothing.
 */
package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import java.util.List;

import util.ErrorReporter;
import app.db.DrawerAdapter;

public class ContactChoiceListener implements DialogInterface.OnClickListener {
    public final PublisherListActivity activity;
    public final List items;

    public ContactChoiceListener(PublisherListActivity activity, List chartList) {
        this.activity = activity;
        this.items = chartList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int command = ((DrawerAdapter.ChartDataSet) this.items.get(which)).id;
        switch (command) {
            case 101:
                PublisherListActivity activity = this.activity;
                String contactIds = activity.checkedIds;
                String data = "PhoneMobile";
                String message = GeneralPreference.GetMessageRemind(activity);
                ErrorReporter.sendSms(activity, activity.getValues(contactIds, data), message);
                break;
            case 102:
                // The locals declared under case 101 stay in scope here but are unassigned when
                // 102 is chosen, so each one is set again before use.
                activity = this.activity;
                contactIds = activity.checkedIds;
                data = "Email";
                String subject = activity.getString(R.string.title_pronounce);
                message = GeneralPreference.GetMessageRemind(activity);
                ErrorReporter.sendEmail(activity, activity.getValues(contactIds, data), subject, message);
                break;
        }
    }
}
