package com.service.secretary;

/**
 * Refreshes only the credit text on any placement change.
 */
public class PlacementRefreshListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave save;

    public PlacementRefreshListener(ServiceDetailSave save)
    {
        this.save = save;
    }

    @Override
    public void onChanged(EditPlacement holder)
    {
        save.updateCreditText();
    }
}
