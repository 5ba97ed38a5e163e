/*
 * Broadcast receiver that reads territory counts from the result extras of a broadcast and shows
 * them on a CardS10 card. Each of the two keys is handled on its own: its value is stored in the
 * card's model and its view is made visible with a formatted label. Nothing happens while the
 * model is null, and a missing key or null view leaves that value unchanged.
 */
package com.service.secretary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class TerritoryResultReceiver extends BroadcastReceiver
{
	public final CardS10 card;
	
	public TerritoryResultReceiver(CardS10 card)
	{
		this.card = card;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (card.model != null)
		{
			// Passing true makes getResultExtras create an empty Bundle if none exists, so the
			// containsKey calls never run on null.
			Bundle extras = getResultExtras(true);
			if (extras.containsKey("S10_TERRITORIES_TOTAL"))
			{
				if (card.territoriesTotalView != null)
				{
					// The model is updated only when the matching view exists, so the stored value
					// and the displayed value stay in step.
					card.model.territoriesTotal = extras.getInt("S10_TERRITORIES_TOTAL");
					card.territoriesTotalView.setVisibility(View.VISIBLE);
					card.territoriesTotalView.setText(
						BaseReportCard.formatCountLabel(
							card.context, 
							2131624448, 
							card.model.territoriesTotal));
				}
			}
			
			if (extras.containsKey("S10_TERRITORIES_NOTWORKED"))
			{
				if (card.territoriesNotWorkedView != null)
				{
					card.model.territoriesNotWorked = extras.getInt("S10_TERRITORIES_NOTWORKED");
					card.territoriesNotWorkedView.setVisibility(View.VISIBLE);
					card.territoriesNotWorkedView.setText(
							BaseReportCard.formatCountLabel(
								card.context, 
								2131624447, 
								card.model.territoriesNotWorked));
				}
			}
		}
	}
}
