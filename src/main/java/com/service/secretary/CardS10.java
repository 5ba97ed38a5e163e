/*
 * A LinearLayout card that inflates its layout into itself and keeps references to the text views
 * for the month's meeting, publisher, territory, pioneer and note figures. model holds the
 * MonthInfo whose monthDate getDate returns. Both formatText overloads delegate to BaseReportCard
 * helpers, one for whole counts and one for averages shown to one decimal. Nothing in this class
 * writes text into the views; it only looks them up.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.DateUtils.ServiceDate;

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
    public TextView baptizedText;
    public TextView unbaptizedText;
    public TextView averageText;
    public TextView auxText;
    public TextView regText;
    public TextView speText;
    public TextView misText;
    public TextView requiredText;

    /**
     * Null until assigned; getDate dereferences it.
     */
    public PublisherDatabase.MonthInfo model = null;

    public CardS10(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot true adds the inflated views as children of this card, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.main_card_s10, this, true);
        this.context = context;

        weekEndView = findViewById(R.id.txtWeekEnd);
        midWeekView = findViewById(R.id.txtMidWeek);
        publishersActiveView = findViewById(R.id.txtPublishersActive);
        publishersInactiveView = findViewById(R.id.txtPublishersInactive);
        publishersReactivatedView = findViewById(R.id.txtPublishersReactivated);
        publishersDeafView = findViewById(R.id.txtPublishersDeaf);
        publishersBlindView = findViewById(R.id.txtPublishersBlind);
        territoriesTotalView = findViewById(R.id.txtTerritoriesTotal);
        territoriesNotWorkedView = findViewById(R.id.txtTerritoriesNotWorked);
        TextView txtTitle = findViewById(R.id.txtTitle);
        notesView = findViewById(R.id.txtNotes);
        baptizedText = findViewById(R.id.txtBaptized);
        unbaptizedText = findViewById(R.id.txtUnbaptized);
        averageText = findViewById(R.id.txtAveragePublishers);
        auxText = findViewById(R.id.txtPioneersAux);
        regText = findViewById(R.id.txtPioneersReg);
        speText = findViewById(R.id.txtPioneersSpe);
        misText = findViewById(R.id.txtMissionaries);
        requiredText = findViewById(R.id.txtRequired);
    }

    public final String formatText(int labelId, int count)
    {
        // Java selects this overload for an int argument and the float one for a float argument,
        // so passing an average as an int would lose its decimal.
        return BaseReportCard.formatCountLabel(context, labelId, count);
    }

    /**
     * The same with a value shown to one decimal, for averages.
     */
    public final String formatText(int labelId, float average)
    {
        return BaseReportCard.buildLabel(context, context.getString(labelId), CardAverage.formatDecimal(average));
    }

    public ServiceDate getDate()
    {
        // Throws NullPointerException if model has not been assigned.
        return model.monthDate;
    }

}
