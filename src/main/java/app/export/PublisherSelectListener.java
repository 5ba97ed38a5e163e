/*
 * Turns a pick in a publisher choice dialog into a share action. which is used as a position in
 * publishers, whose items must be ChartDataSet objects. The chosen id is stored in lastIdMenu
 * before onShareOption is called with it.
 */
package app.export;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;

import java.util.List;

import app.db.DrawerAdapter.ChartDataSet;

public class PublisherSelectListener implements DialogInterface.OnClickListener
{

    public final PublisherListActivity activity;
    public final List publishers;

    public PublisherSelectListener(PublisherListActivity activity, List publishers) {
        this.activity = activity;
        this.publishers = publishers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChartDataSet selectedPub = (ChartDataSet) publishers.get(which);
        activity.lastIdMenu = selectedPub.id;
        activity.onShareOption(activity.lastIdMenu);
    }

}
