/*
 * Handles a choice from a contact-action dialog for the single row held in the activity's
 * selectedRow. The tapped position indexes items, and the ChartDataSet id at that position picks
 * the action: 101 texts the PhoneMobile value, 102 emails the Email value, 103 shares the message,
 * and 104 sends it through WhatsApp to PhoneMobile. Each action carries the reminder message from
 * GeneralPreference.
 */
package app.export;

import android.content.DialogInterface;

import com.service.common.DialogUtils;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import java.util.List;

import util.ErrorReporter;
import app.db.DrawerAdapter;

public class ContactActionListener implements DialogInterface.OnClickListener {
    public final PublisherListActivity activity;
    public final List items;

    public ContactActionListener(PublisherListActivity activity, List chartList) {
        this.activity = activity;
        this.items = chartList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PublisherListActivity activity = this.activity;
        String message = GeneralPreference.GetMessageRemind(activity);
        // An id outside 101 to 104 does nothing, and which must be a valid index into items.
        switch (((DrawerAdapter.ChartDataSet) this.items.get(which)).id) {
            case 101:
                ErrorReporter.sendSms(activity, activity.selectedRow.getString("PhoneMobile"), message);
                break;
            case 102:
                ErrorReporter.sendEmail(activity, activity.selectedRow.getString("Email"), activity.getString(R.string.title_pronounce), message);
                break;
            case 103:
                ErrorReporter.shareMessage(activity, R.string.message_no_vcf, activity.getString(R.string.title_pronounce), GeneralPreference.GetMessageRemind(activity));
                break;
            case 104:
                String phone = activity.selectedRow.getString("PhoneMobile");
                // Only the WhatsApp path catches its exceptions, passing them to ErrorReporter so
                // they do not leave the dialog callback.
                try {
                    DialogUtils.shareViaWhatsApp(activity, phone, GeneralPreference.GetMessageRemind(activity));
                } catch (Exception e) {
                    ErrorReporter.report(e, activity);
                }
                break;
        }
    }
}
