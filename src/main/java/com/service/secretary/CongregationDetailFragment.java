/*
 * Shows a breakdown of a congregation's service report for one service date and group in five
 * report cards. The fragment keeps the date, option and group id as its state. onCreateView binds
 * the cards and starts loader 0 with a bundle of that state. DetailReportLoader reads the bundle
 * and queries PublisherDatabase in the background, and onLoadFinished gives each part of the
 * ReportBundle to its card. setGroup restarts the loader when the date or group changes, and
 * tapping a card opens PublisherListActivity for that card.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;

import app.core.ContentLoader;
import app.core.LoaderTabFragment;

public class CongregationDetailFragment extends LoaderTabFragment implements LoaderManager.LoaderCallbacks
{
    public DateUtils.ServiceDate   reportParams;
    public int                     option = 1;
    public long                    groupId;

    public CardReportCongregationDetail publishersCard;
    public CardReportCongregationDetail pioneerAuxCard;
    public CardReportCongregationDetail pioneerRegCard;
    public CardReportCongregationDetail pioneerSpeCard;
    public CardReportCongregationDetail deafCard;

    @Override
    public void onRestoreState(Bundle bundle)
    {
        // "Day" and "Option" are restored only when the bundle holds them, so a bundle without
        // them keeps the current values. idGroup is read every time and becomes 0 when it is
        // absent.
        if (bundle.containsKey("Day")) reportParams = new DateUtils.ServiceDate(bundle, "");
        if (bundle.containsKey("Option")) option = bundle.getInt("Option");
        groupId = bundle.getLong("idGroup");
    }

    @Override
    public void onSaveState(Bundle bundle)
    {
        // These are the keys DetailReportLoader's constructor reads back from its args bundle, so
        // a renamed key must change in both places.
        reportParams.saveTo(bundle, "");
        bundle.putInt("Option", option);
        bundle.putLong("idGroup", groupId);
    }

    @Override
    public Loader<PublisherDatabase.ReportBundle> onCreateLoader(int id, Bundle args)
    {
        // Each call builds a new loader from the args bundle, so the loader works on the date,
        // option and group as they were when it was started.
        return new DetailReportLoader(context, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        PublisherDatabase.ReportBundle result = (PublisherDatabase.ReportBundle) data;

        // Only loader id 0 is used here; a result from any other id is ignored.
        if (loader.getId() == 0)
        {
            publishersCard.setReport(result.publishers);
            pioneerAuxCard.setReport(result.pioneerAux);
            pioneerRegCard.setReport(result.pioneerReg);
            pioneerSpeCard.setReport(result.pioneerSpe);
            deafCard.setReport(result.deaf);
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    public void setGroup(long group, DateUtils.ServiceDate day)
    {
        // A reload happens only when the date or the group differs from the current one; repeated
        // calls with the same values do nothing.
        if (!reportParams.isSameDate(day) || groupId != group)
        {
            reportParams = day.copy();
            groupId = group;

            // This passes loaderCallbacks, which onCreate has already pointed at this fragment.
            DialogUtils.initSupportLoader(this, 0, createSaveBundle(), loaderCallbacks, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set in onCreate because setGroup hands loaderCallbacks to initSupportLoader rather than
        // passing this.
        loaderCallbacks = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.main_fragment_detail, container, false);

        // The cards are assigned before initLoader below, so a result delivered from that call
        // already finds them bound.
        publishersCard = root.findViewById(R.id.ReportPublishers);
        pioneerAuxCard = root.findViewById(R.id.ReportPioneerAux);
        pioneerRegCard = root.findViewById(R.id.ReportPioneerReg);
        pioneerSpeCard = root.findViewById(R.id.ReportPioneerSpe);
        deafCard       = root.findViewById(R.id.ReportDeaf);

        publishersCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openPublisherList(CongregationDetailFragment.this, 13);
            }
        });

        pioneerAuxCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openPublisherList(CongregationDetailFragment.this, 14);
            }
        });

        pioneerRegCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openPublisherList(CongregationDetailFragment.this, 15);
            }
        });

        pioneerSpeCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                openPublisherList(CongregationDetailFragment.this, 16);
            }
        });

        deafCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The deaf card does not use openPublisherList. It sends ListMode 0 and option 40
                // instead of ListMode 1, with the same date, group and request code 510.
                Activity activity = getActivity();
                Intent intent = new Intent(activity, PublisherListActivity.class);
                intent.putExtra("ListMode", 0);
                intent.putExtra("Option", 40);
                reportParams.putTo(intent);
                intent.putExtra("idGroup", groupId);
                activity.startActivityForResult(intent, 510);
            }
        });

        initLoader(createSaveBundle());

        return root;
    }

    /**
     * Starts PublisherListActivity in ListMode 1 with the given option plus the fragment's current
     * date and group. The result comes back to the activity under request code 510.
     */
    public static void openPublisherList(CongregationDetailFragment fragment, int option)
    {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, PublisherListActivity.class);
        intent.putExtra("ListMode", 1);
        intent.putExtra("Option", option);
        fragment.reportParams.putTo(intent);
        intent.putExtra("idGroup", fragment.groupId);
        activity.startActivityForResult(intent, 510);
    }

    /**
     * Loader that fetches the ReportBundle once for the date, option and group read from its args,
     * then caches it in data.
     */
    public static final class DetailReportLoader extends ContentLoader
    {
        public final Context                        context;
        public PublisherDatabase.ReportBundle       data;
        public final DateUtils.ServiceDate          reportParams;
        public final int                            option;
        public final long                           groupId;

        public DetailReportLoader(Context context, Bundle bundle)
        {
            super(context);
            this.context = context;
            this.data = null;

            this.reportParams = new DateUtils.ServiceDate(bundle, "");
            this.option = bundle.getInt("Option");
            this.groupId = bundle.getLong("idGroup");
        }

        @Override
        public Object loadInBackground()
        {
            // Later calls return the cached result, so the database is opened at most once per
            // loader instance.
            if (this.data == null)
            {
                final PublisherDatabase db = new PublisherDatabase(this.context, true);
                try
                {
                    db.open();

                    this.data = db.loadBundle(reportParams, option, groupId, false);
                }
                finally
                {
                    // closeAll runs even when open or loadBundle throws, so the connection is
                    // released while the exception still reaches the loader.
                    db.closeAll();
                }
            }
            return this.data;
        }
    }
}
