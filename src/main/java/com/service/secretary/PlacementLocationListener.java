package com.service.secretary;

import util.StringUtils;

/**
 * The hours field is editable only while the location has no text. Otherwise it is cleared and
 * locked. Without a pioneer choice, the publisher option is selected.
 */
public class PlacementLocationListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave save;

    public PlacementLocationListener(ServiceDetailSave save)
    {
        this.save = save;
    }

    @Override
    public void onChanged(EditPlacement location)
    {
        save.updateCreditText();

        if(!save.hasPioneerSelection()) save.publisherRadio.setChecked(true);

        if(!StringUtils.hasText(location.valueText))
        {
            save.hoursField.setTextReadonly(false);
        }
        else
        {
            save.hoursField.clearValue();
            save.hoursField.setTextReadonly(true);
        }
    }
}
