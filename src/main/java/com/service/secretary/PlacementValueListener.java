package com.service.secretary;

/**
 * A nonzero hours value clears and locks the minutes field, and zero unlocks it. Without a
 * pioneer choice, the publisher option is selected.
 */
public class PlacementValueListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave activity;

    public PlacementValueListener(ServiceDetailSave activity)
    {
        this.activity = activity;
    }

    @Override
    public void onChanged(EditPlacement hours)
    {
        activity.updateCreditText();

        if(!activity.hasPioneerSelection()) activity.publisherRadio.setChecked(true);

        if(hours.getValue() == 0)
        {
            activity.minutesField.setTextReadonly(false);
        }
        else
        {
            activity.minutesField.clearValue();
            activity.minutesField.setTextReadonly(true);
        }
    }
}
