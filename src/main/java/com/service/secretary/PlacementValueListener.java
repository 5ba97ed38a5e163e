package com.service.secretary;

/**
 * A nonzero placement value clears and locks the minutes field, and zero unlocks it. Without a
 * pioneer choice, the publisher option is selected.
 */
public class PlacementValueListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave save;

    public PlacementValueListener(ServiceDetailSave save)
    {
        this.save = save;
    }

    @Override
    public void onChanged(EditPlacement placement)
    {
        save.updateCreditText();

        if(!save.hasPioneerSelection()) save.publisherRadio.setChecked(true);

        if(placement.getValue() == 0)
        {
            save.minutesField.setTextReadonly(false);
        }
        else
        {
            save.minutesField.clearValue();
            save.minutesField.setTextReadonly(true);
        }
    }
}
