package geocoder;

import android.content.Context;

import com.service.placepicker.EditTextPlace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reverse geocoding through the web geocoding service. The service address is read from the
 * "geocoder.url" setting (a system property), so the requests can be pointed at another server;
 * without it the public service is used.
 */
public class GeocoderHelper {

    public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    public static class Address {
        public String street;
        public String city;
    }

    /**
     * Puts the service address in front of the query, which starts with "?".
     */
    public static StringBuilder buildRequestUrl(StringBuilder query) {
        return query.insert(0, System.getProperty("geocoder.url", DEFAULT_URL));
    }

    /**
     * Runs on a background thread. Returns the body of the answer, or throws.
     */
    public static String download(String requestUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The results of an answer, or null when there is no answer or its status is not OK (for
     * example ZERO_RESULTS).
     */
    public static JSONArray fetchAddresses(Context context, String response) throws Exception {
        if (response == null)
            return null;
        JSONObject answer = new JSONObject(response);
        if (!"OK".equals(answer.optString("status")))
            return null;
        return answer.getJSONArray("results");
    }

    /**
     * Splits the one-line address the same way as the addresses of the device geocoder, with the
     * postal code of the result.
     */
    public static Address parseAddress(JSONObject result) throws Exception {
        String postalCode = null;
        JSONArray components = result.optJSONArray("address_components");
        for (int i = 0; components != null && i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            JSONArray types = component.optJSONArray("types");
            for (int j = 0; types != null && j < types.length(); j++) {
                if ("postal_code".equals(types.getString(j)))
                    postalCode = component.optString("long_name");
            }
        }
        EditTextPlace.ParsedAddress parsed = new EditTextPlace.ParsedAddress(result.getString("formatted_address"), postalCode);
        Address address = new Address();
        address.street = parsed.Street;
        address.city = parsed.City;
        return address;
    }
}
