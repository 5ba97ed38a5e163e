package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils.ServiceDate;

/**
 * Card that inflates its layout into itself and holds the views for one MonthInfo.
 */
public class CardS10 extends LinearLayout {

    public Context context;
    public TextView weekEndView;
    public TextView midWeekView;
    public TextView publishersActiveView;
    public TextView publishersInactiveView;
    public TextView publishersReactivatedView;
    public TextView publishersDeafView;
    public TextView publishersBlindView;
    public TextView territoriesTotalView;
    public TextView territoriesNotWorkedView;
    public TextView notesView;

    public PublisherDatabase.MonthInfo model = null;

    public CardS10(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot is true, so the layout's views become children of this LinearLayout and
        // findViewById on this finds them.
        LayoutInflater.from(context).inflate(R.layout.main_card_s10, this, true);
        this.context = context;

        weekEndView = (TextView) findViewById(R.id.txtWeekEnd);
        midWeekView = (TextView) findViewById(R.id.txtMidWeek);
        publishersActiveView = (TextView) findViewById(R.id.txtPublishersActive);
        publishersInactiveView = (TextView) findViewById(R.id.txtPublishersInactive);
        publishersReactivatedView = (TextView) findViewById(R.id.txtPublishersReactivated);
        publishersDeafView = (TextView) findViewById(R.id.txtPublishersDeaf);
        publishersBlindView = (TextView) findViewById(R.id.txtPublishersBlind);
        territoriesTotalView = (TextView) findViewById(R.id.txtTerritoriesTotal);
        territoriesNotWorkedView = (TextView) findViewById(R.id.txtTerritoriesNotWorked);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        notesView = (TextView) findViewById(R.id.txtNotes);
    }

    public final String formatText(int format, int param)
    {
        // Uses the same count formatting as BaseReportCard.
        return BaseReportCard.formatCountLabel(context, format, param);
    }

    public ServiceDate getDate()
    {
        // model starts as null, so this throws NullPointerException until a model is assigned.
        return model.monthDate;
    }

}
