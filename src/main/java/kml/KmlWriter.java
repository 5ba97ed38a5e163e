package kml;

import android.app.Activity;
import android.util.Log;

import com.service.secretary.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import data.XmlWriter;
import file.export.FileHelper;
import geo.LatLng;
import geo.LatLngBounds;

/**
 * Writes a KML document of placemarks to a file in the export folder. start opens the file,
 * addPlacemark adds one place as a point in the middle of its area, and close writes the document
 * and closes the file.
 */
public class KmlWriter {
    /** The written file, set by start. */
    public FileHelper.DocumentFile output;
    public XmlWriter xml;
    public OutputStream stream;
    public int placemarkCount;

    /**
     * Opens the file in the export folder. False when the folder still needs the storage
     * permission, which is then requested with the action's request code.
     */
    public boolean start(FileHelper.ExportAction action, Activity activity) throws IOException {
        FileHelper.DocumentFile folder = FileHelper.getExportXlsTarget(activity);
        if (!folder.ensurePermission(activity, FileHelper.getRequestCode(action))) {
            return false;
        }
        String name = FileHelper.sanitizeFileName(activity.getString(R.string.title_gps)) + ".kml";
        stream = folder.openOutputStream(activity, name);
        output = new FileHelper.DocumentFile(folder.outputUri);
        xml = new XmlWriter(true);
        xml.startNamespaceElement("kml", "http://www.opengis.net/kml/2.2");
        xml.beginElement("Document");
        return true;
    }

    public void addPlacemark(String name, String address, String city, LatLng lowerLeft, LatLng upperRight) {
        LatLng center = new LatLngBounds(lowerLeft, upperRight).getCenter();
        xml.beginElement("Placemark");
        xml.writeTextElement("name", escape(name));
        xml.writeTextElement("address", escape(joinAddress(address, city)));
        xml.beginElement("Point");
        xml.writeTextElement("coordinates", center.longitude + "," + center.latitude + ",0");
        xml.endElement(true);
        xml.endElement(true);
        placemarkCount++;
    }

    public boolean hasPlacemarks() {
        return placemarkCount > 0;
    }

    /** Ends the document, writes it to the file and closes it. Does nothing before start. */
    public void close() {
        if (stream == null) {
            return;
        }
        try {
            xml.endElement(true);
            xml.endElement(true);
            stream.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("KmlWriter", "close", e);
        } finally {
            FileHelper.closeQuietly(stream);
            stream = null;
        }
    }

    /** Street and city joined with ", ", leaving out an empty part. */
    private static String joinAddress(String address, String city) {
        if (address == null || address.length() == 0) {
            return (city == null) ? "" : city;
        }
        return (city == null || city.length() == 0) ? address : address + ", " + city;
    }

    private static String escape(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
