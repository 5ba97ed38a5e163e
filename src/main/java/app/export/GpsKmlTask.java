/*
 * Writes a KML file with one placemark for each publisher that has stored coordinates, then shows
 * a notification and runs the chosen export action on the file. run opens a PublisherDatabase and
 * queries rows that match the address, a group built from the timestamp, the report type and the
 * period. It resolves column indexes once from the first row and then turns every row into a
 * placemark whose box runs from the SW corner to the NE corner. An empty result shows a not-found
 * message and stops. The finally block closes the writer, the cursor and the database helper on
 * every path, including the early returns.
 */
package app.export;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.service.common.DateUtils.ServiceDate;
import com.service.common.DialogUtils;
import com.service.common.DialogUtils.GroupItem;
import com.service.secretary.PublisherDatabase;
import com.service.secretary.R;
import file.export.FileHelper;
import file.export.FileHelper.ExportAction;
import geo.LatLng;
import kml.KmlWriter;
import util.ErrorReporter;

public class GpsKmlTask implements Runnable {
    /**
     * Turned into a GroupItem in run; that group filters the query and its id feeds the
     * notification id.
     */
    public final long timestamp;
    public final int reportType;
    public final ServiceDate period;
    public final String address;
    public final ExportAction exporter;
    public final Activity activity;

    @Override
    public void run() {
        PublisherDatabase secretary =
                new PublisherDatabase(activity, true);
        Cursor cursor = null;
        KmlWriter writer = null;

        try {
            secretary.open();

            GroupItem group = new GroupItem(timestamp);
            cursor = secretary.getPublishersWithCoordinates
                    (address, group, reportType, period);
            // All indexes stay -1 unless the cursor has a first row; the else branch returns in
            // that case, so the loop never reads a -1 index.
            int nameIndex = -1, addressIndex = -1;
            int cityIndex = -1, neLatIndex = -1, neLonIndex = -1;
            int swLatIndex = -1, swLonIndex = -1;

            // A null or empty cursor shows the not-found message and returns; finally still
            // releases the helper.
            if (cursor != null && cursor.moveToFirst()) {
                nameIndex = cursor.getColumnIndex
                        ("FullName");
                addressIndex = cursor.getColumnIndex
                        ("Street");
                cityIndex = cursor.getColumnIndex
                        ("City");
                neLatIndex = cursor.getColumnIndex
                        ("dbl_NE_Latitude");
                neLonIndex = cursor.getColumnIndex
                        ("dbl_NE_Longitude");
                swLatIndex = cursor.getColumnIndex
                        ("dbl_SW_Latitude");
                swLonIndex = cursor.getColumnIndex
                        ("dbl_SW_Longitude");
            } else {
                ErrorReporter.showMessageResource(activity, R.string.not_found);
                return;
            }

            writer = new KmlWriter();
            // When start fails the task ends with no file and no notification; finally still
            // closes the writer.
            if (!writer.start(exporter, activity)) {
                return;
            }

            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row; testing moveToNext first would drop that row.
            do {
                double swLat, swLon, neLat, neLon;
                // The SW values become the lower-left corner and the NE values the upper-right
                // corner of each placemark's box.
                swLat = cursor.getDouble(swLatIndex);
                swLon = cursor.getDouble(swLonIndex);
                LatLng lowerLeft = new LatLng(swLat, swLon);
                neLat = cursor.getDouble(neLatIndex);
                neLon = cursor.getDouble(neLonIndex);
                LatLng upperRight = new LatLng(neLat, neLon);
                String name = cursor.getString(nameIndex);
                String address = cursor.getString(addressIndex);
                String city = cursor.getString(cityIndex);

                writer.addPlacemark
                        (name, address, city, lowerLeft, upperRight);
            } while (cursor.moveToNext());

            // The notification and export action run only when at least one placemark was
            // recorded.
            if (writer.hasPlacemarks()) {
                String title = activity.getString(R.string.title_gps);
                String message = activity.getString(R.string.action_export);
                // The uri is read from the writer's output after all rows are written, so it
                // points at the finished file.
                Uri uri = writer.output.uri;
                // The id is (group.id + 100) × period.year + 400000 + period.month, cast to int.
                // For example, id 2, year 12 and month 3 give 102 × 12 + 400000 + 3 = 401227.
                int notificationId = DialogUtils.makeNotificationId(reportType,
                        (int) ((group.id + 100L) *
                                period.year + 400000L + period.month)
                );
                DialogUtils.showDocumentNotification
                        (activity, "gps", R.string.action_export,
                                R.drawable.ic_person_pin_circle_white_24px, -6);
                // The export action receives the written file's uri, the computed notification id
                // and the same icon as the notification shown just before.
                FileHelper.doExportAction(exporter, uri, activity, title,
                        message, notificationId, R.drawable.ic_person_pin_circle_white_24px, null, "kml", "gps");
            }
        } catch (Exception e) {
            // Any failure, from opening the database to running the export, is reported here, and
            // finally still runs.
            ErrorReporter.reportError(e, activity);
        } finally {
            // The writer is closed before the cursor, and the helper is closed on both branches,
            // so the database is released whether or not the query returned a cursor.
            if (writer != null) {
                writer.close();
            }
            if (cursor != null) {
                cursor.close();
                secretary.closeOpenHelper();
            } else {
                secretary.closeOpenHelper();
            }
        }
    }

    /**
     * Only stores the values; nothing touches the database until run is called.
     */
    public GpsKmlTask(PublisherListFragment host, Activity activity,
               long timestamp, String address, int reportType,
               ServiceDate period, ExportAction exporter) {
        this.activity = activity;
        this.timestamp = timestamp;
        this.address = address;
        this.reportType = reportType;
        this.period = period;
        this.exporter = exporter;
    }
}
