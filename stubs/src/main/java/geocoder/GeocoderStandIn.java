// Stand-in for the web geocoding service, which is not reachable from here. A small HTTP server on
// this machine that answers reverse-geocoding requests (?latlng=LAT,LNG...) with the addresses it
// is given, in the service's JSON form; unknown places get ZERO_RESULTS. Point the app at it with
// the "geocoder.url" setting (system property), e.g. System.setProperty("geocoder.url", standIn.url()).
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderStandIn implements HttpHandler {

    private final HttpServer server;
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();

    private GeocoderStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of the loopback address. */
    public static GeocoderStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        GeocoderStandIn standIn = new GeocoderStandIn(server);
        server.createContext("/", standIn);
        server.start();
        return standIn;
    }

    /** The request URL to give the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json";
    }

    /** The address answered for the point, as the app writes it in the request. */
    public void put(double latitude, double longitude, String formattedAddress, String postalCode) {
        try {
            JSONObject result = new JSONObject().put("formatted_address", formattedAddress);
            JSONArray components = new JSONArray();
            if (postalCode != null)
                components.put(new JSONObject().put("long_name", postalCode).put("short_name", postalCode)
                        .put("types", new JSONArray().put("postal_code")));
            results.put(latitude + "," + longitude, result.put("address_components", components));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String latlng = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("latlng="))
                latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
        }
        byte[] body;
        try {
            JSONObject result = latlng == null ? null : results.get(latlng);
            JSONObject answer = new JSONObject()
                    .put("status", result == null ? "ZERO_RESULTS" : "OK")
                    .put("results", result == null ? new JSONArray() : new JSONArray().put(result));
            body = answer.toString().getBytes("UTF-8");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
