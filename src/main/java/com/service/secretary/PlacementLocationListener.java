package com.service.secretary;

import util.StringUtils;

/**
 * The hours field is editable only while the minutes field has no text. Otherwise it is cleared and
 * locked. Without a pioneer choice, the publisher option is selected.
 */
public class PlacementLocationListener implements EditPlacement.ChangeListener
{
    public final ServiceDetailSave activity;

    public PlacementLocationListener(ServiceDetailSave activity)
    {
        this.activity = activity;
    }

    @Override
    public void onChanged(EditPlacement minutes)
    {
        activity.updateCreditText();

        if(!activity.hasPioneerSelection()) activity.publisherRadio.setChecked(true);

        if(!StringUtils.hasText(minutes.valueText))
        {
            activity.hoursField.setTextReadonly(false);
        }
        else
        {
            activity.hoursField.clearValue();
            activity.hoursField.setTextReadonly(true);
        }
    }
}
