/*
 * Passes a list dialog choice to a CardReportCongregationTotal: the clicked position selects an
 * element of items, which is cast to DialogUtils.ListItem, and its titleResId goes to
 * onActionSelected; a position out of range or an element of another type throws.
 */
package app.export;

import android.content.DialogInterface;

import com.service.common.DialogUtils;
import com.service.secretary.CardReportCongregationTotal;

import java.util.List;

public class ReportChoiceListener implements DialogInterface.OnClickListener {
    public final CardReportCongregationTotal total;
    public final List items;

    @Override
    public void onClick
            (DialogInterface dialog, int which) {
        DialogUtils.ListItem item = (DialogUtils.ListItem)
                items.get(which);
        total.onActionSelected
                (item.titleResId);
    }

    public ReportChoiceListener
            (CardReportCongregationTotal total, List items) {
        this.total = total;
        this.items = items;
    }
}
