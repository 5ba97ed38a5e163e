package listeners;

import android.os.Handler;

import com.service.placepicker.EditTextPlace;

import geo.LatLngBounds;
import geocoder.GeocoderHelper;
import util.ErrorReporter;

/**
 * Asks the geocoding service for the address at the centre of the bounds on a background thread,
 * then hands the answer to the place view on the handler's (UI) thread. A failed request hands
 * over no answer, so only the bounds are kept.
 */
public class ReverseGeocodeTask implements Runnable {
    public final EditTextPlace place;
    public final StringBuilder requestUrl;
    public final Handler handler;
    public final LatLngBounds gpsBounds;

    public ReverseGeocodeTask(EditTextPlace place, StringBuilder requestUrl, Handler handler, LatLngBounds gpsBounds) {
        this.place = place;
        this.requestUrl = requestUrl;
        this.handler = handler;
        this.gpsBounds = gpsBounds;
    }

    @Override
    public void run() {
        String response = null;
        try {
            response = GeocoderHelper.download(requestUrl.toString());
        } catch (Exception e) {
            ErrorReporter.logError(e, place.context);
        }
        final String answer = response;
        handler.post(new Runnable() {
            @Override
            public void run() {
                EditTextPlace.handleGeocodeResponse(place, answer, gpsBounds);
            }
        });
    }
}
