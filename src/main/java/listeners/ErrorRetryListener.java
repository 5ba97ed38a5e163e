package listeners;

import android.content.DialogInterface;

import com.service.placepicker.EditTextPlace;

/**
 * OK button of the no-connection dialog: tries the same map request again, checking the
 * connection again.
 */
public class ErrorRetryListener implements DialogInterface.OnClickListener {
    public final EditTextPlace place;
    public final int handleMaps;

    public ErrorRetryListener(EditTextPlace place, int handleMaps) {
        this.place = place;
        this.handleMaps = handleMaps;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        place.handleMapRequest(handleMaps, true);
    }
}
