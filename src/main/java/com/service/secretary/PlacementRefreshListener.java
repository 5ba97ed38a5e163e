/*
 * Change listener for an EditPlacement field; every change only asks the owning ServiceDetailSave
 * to recompute its credit text.
 */
package com.service.secretary;

public class PlacementRefreshListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave activity;

    public PlacementRefreshListener(ServiceDetailSave activity)
    {
        this.activity = activity;
    }

    @Override
    public void onChanged(EditPlacement field)
    {
        activity.updateCreditText();
    }
}
