package listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.service.common.DialogUtils;
import com.service.placepicker.EditTextPlace;
import com.service.secretary.R;

/**
 * Picker button of the place view. Without a map location it opens the picker; with one it offers
 * to pick again (1), to look up the street of the location (2) or to remove the location (3).
 */
public class PlaceClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final EditTextPlace place;

    public PlaceClickListener(EditTextPlace place) {
        this.place = place;
    }

    @Override
    public void onClick(View v) {
        if (place.placeBounds == null) {
            place.handleMapRequest(1, true);
            return;
        }
        CharSequence[] choices = {place.context.getString(R.string.map_select_location),
                place.context.getString(R.string.place_find_street),
                place.context.getString(R.string.place_remove_location)};
        new AlertDialog.Builder(place.context)
                .setTitle(R.string.label_map_location)
                .setIcon(DialogUtils.getInfoIcon(place.context))
                .setItems(choices, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 1)
            place.reverseGeocode(place.placeBounds);
        else
            place.handleMapRequest(which + 1, which == 0);
    }
}
