/*
 * Shows one ChartMode's header and per-report averages in the detail layout, and hides the card
 * when there is nothing to show.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;

import com.service.secretary.PublisherDatabase.ChartMode;

public class CardReportCongregationDetail extends ReportAverageCard {

    public CardReportCongregationDetail(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(R.layout.main_card_detail);
    }

    public void setReport(ChartMode item) {

        // Hidden for null, or for an active item with zero reports; an inactive item with zero
        // reports is still bound.
        if(item == null || (item.active && item.reportCount == 0)) {
            setVisibility(GONE);
        }
        else {
            bindHeader(item);
            bindAverages(item.toAverages());
        }
    }
}
