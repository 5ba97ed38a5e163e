/*
 * An editable street and city pair plus a picker button, which together track an optional
 * coordinate bounds for a place. The button appears only when the host context is an Activity and
 * the device reports OpenGL ES 2.0 or later; its clicks go to a PlaceClickListener built with this
 * view. handleMapRequest starts an external maps app for a result, passing the current bounds as
 * extras. reverseGeocode runs a lookup on a background thread, and handleGeocodeResponse passes
 * the first address found to applyAddress, which fills the fields or asks the user which street to
 * keep. placeBounds and the attribution view's visibility change together through setPlaceGPS.
 */
package com.service.placepicker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.service.common.DialogUtils;
import com.service.common.preferences.DialogClickListener;
import com.service.common.preferences.DialogDispatchListener;
import com.service.secretary.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import geo.LatLng;
import geo.LatLngBounds;
import geocoder.GeocoderHelper;
import listeners.ErrorRetryListener;
import listeners.PlaceClickListener;
import listeners.ReverseGeocodeTask;
import util.ErrorReporter;
import util.StringUtils;

public class EditTextPlace extends RelativeLayout {
    
    /**
     * Used to build dialogs, reach system services and report errors; activity is assigned only
     * when the picker is supported, so it stays null otherwise.
     */
    final public Context context;
    public EditText streetText;
    public EditText cityText;
    public ImageButton pickerButton;
    public View poweredByGoogleView;
    public Activity activity;
    /**
     * Null means no coordinates are attached; the attribution view is shown only while this is
     * non-null.
     */
    public LatLngBounds placeBounds = null;
    
    public EditTextPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflator = (LayoutInflater) LayoutInflater.from(context);
        inflator.inflate(R.layout.com_edittext_placepicker, this, true);
        streetText = (EditText) findViewById(R.id.txtStreet);
        cityText = (EditText) findViewById(R.id.txtCity);
        pickerButton = (ImageButton) findViewById(R.id.btnPicker);
        poweredByGoogleView = findViewById(R.id.viewPoweredByGoogle);
        
        //The picker needs an activity and OpenGL ES 2.0 or higher
        
        boolean isMapSupported = false;
        // The check runs only for an Activity context; any other context leaves isMapSupported
        // false and the button hidden.
        if (context instanceof Activity) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
            // lower, so 0x00020000 is 2.0: 0x00030001 (3.1) passes, 0x00010001 (1.1) fails.
            isMapSupported = configurationInfo.reqGlEsVersion >= 0x00020000;
        }
        if (!isMapSupported) {
            //Hide Places Button
            pickerButton.setVisibility(View.GONE);
        } else {
            // This cast is reached only after the instanceof check above has passed.
            activity = (Activity) context;
            
            pickerButton.setOnClickListener(new PlaceClickListener(this));
    }

   
    }

    /**
     * Only the first result (index 0) is used. A null result or any exception, including one from
     * an empty array, falls through to setPlaceGPSOnly, so the bounds are still stored and the
     * user still gets a message.
     */
    public static void handleGeocodeResponse(EditTextPlace place, String request, LatLngBounds gpsBounds) {
        try {
            JSONArray addresses = GeocoderHelper.fetchAddresses(place.context, request);
            if (addresses != null) {
                GeocoderHelper.Address address = GeocoderHelper.parseAddress(addresses.getJSONObject(0));
                place.applyAddress(address.street, address.city, gpsBounds);
                return;
            }
        } catch (Exception e) {
            ErrorReporter.handleException(e, place.context);
        }
        place.setPlaceGPSOnly(gpsBounds);
    }

    /**
     * The bounds are stored whatever is chosen; the fields are overwritten only when index 1, the
     * geocoded street, is checked, and index 0 keeps the typed text.
     */
    public static void onAddressChosen(EditTextPlace place, LatLngBounds gpsBounds, String street, String city, DialogInterface dialog, int which) {
        place.setPlaceGPS(gpsBounds);
        //Second choice is the street found by the geocoder
        if (DialogUtils.getCheckedPosition(dialog) == 1) {
            place.streetText.setText(street);
            place.cityText.setText(city);
        }
    }

    public final void applyAddress(String street, String city, LatLngBounds gpsBounds) {
        // Nothing happens when the context is an Activity that ErrorReporter.isFinishing reports
        // as finishing; non-Activity contexts go ahead.
        if (!(context instanceof Activity) || !ErrorReporter.isFinishing((Activity) context)) {
            // The dialog appears only when the user has typed a street that isSameText says
            // differs from the found one, for example typed "Main St 5" and found "Main Street 5";
            // an empty field or matching text is overwritten directly.
            if (!StringUtils.isTextEmpty(streetText) && !StringUtils.isSameText(street, streetText.getText().toString())) {
                //Let the user choose between the typed and the found street
                CharSequence[] choices = {streetText.getText().toString(), street};
                // The found street (index 1) is preselected; on OK, DialogDispatchListener
                // receives the bounds, street and city, and Cancel leaves the fields and
                // placeBounds untouched.
                new AlertDialog.Builder(context)
                        .setTitle(2131624149)
                        .setIcon(DialogUtils.getInfoIcon(context))
                        .setSingleChoiceItems(choices, 1, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogDispatchListener(this, gpsBounds, street, city))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                streetText.setText(street);
                cityText.setText(city);
                setPlaceGPS(gpsBounds);
            }
        }
    }

    public void restoreState(Bundle bundle) {
        
        // A bundle without coordinates yields null here, which clears any earlier bounds.
        placeBounds = readBounds(bundle);
        
        poweredByGoogleView.setVisibility(placeBounds==null? View.GONE:View.VISIBLE);
        
    }
    
    /**
     * Presence is tested only on the NE latitude key; the other three are read with getDouble,
     * which gives 0.0 for a missing key. The keys match the extras handleMapRequest writes.
     */
    public static LatLngBounds readBounds(Bundle bundle) {
        
        LatLngBounds bounds = null;
        
        if (bundle.containsKey("dbl_NE_Latitude")) { 
          LatLng southwestGPS = new LatLng(bundle.getDouble("dbl_SW_Latitude"), bundle.getDouble("dbl_SW_Longitude"));
          LatLng northeastGPS = new LatLng(bundle.getDouble("dbl_NE_Latitude"), bundle.getDouble("dbl_NE_Longitude"));
          bounds = new LatLngBounds(southwestGPS, northeastGPS);
        }
        
        
        return bounds;
    }

  /**
   * With no network the bounds are kept and the GPS-only message shown, with no lookup. Otherwise
   * the query holds the bounds' center and asks only for rooftop street addresses: center (48.2,
   * 16.37) gives "?latlng=48.2,16.37&location_type=ROOFTOP&result_type=street_address", which is
   * passed to buildRequestUrl.
   */
  public void reverseGeocode(final LatLngBounds gpsBounds) {
     
      
     try {
        
        
        if (!DialogUtils.isNetworkAvailable(context, false)) {
           setPlaceGPSOnly(gpsBounds);
        } else {
            
            StringBuilder placeURL = GeocoderHelper.buildRequestUrl(new StringBuilder()
            .append("?latlng=").append(gpsBounds.getCenter().latitude)
            .append(",").append(gpsBounds.getCenter().longitude)
            .append("&location_type=ROOFTOP")
            .append("&result_type=street_address")
            );
            
            // A new single-thread executor runs this one task, and shutdown right after it still
            // lets the queued task finish before the thread ends; the main-looper Handler lets the
            // task post back to the UI thread.
            ExecutorService myExecutor = Executors.newSingleThreadExecutor();
            Handler myHandler = new Handler(Looper.getMainLooper());
            myExecutor.execute(new ReverseGeocodeTask(this, placeURL, myHandler, gpsBounds));
            myExecutor.shutdown();
        }
     } catch (Exception e) {
         ErrorReporter.handleException(e, context);
     }
  }
    
    
    /**
     * Within this class, the only writer of placeBounds besides restoreState, so the attribution
     * view stays in step with it.
     */
    private void setPlaceGPS(LatLngBounds bounds) {
        this.placeBounds = bounds;
        poweredByGoogleView.setVisibility(placeBounds==null? View.GONE:View.VISIBLE);
    }
    
    /**
     * Used when coordinates are kept without an address: the bounds are stored, then an
     * informational message is shown.
     */
    public void setPlaceGPSOnly(LatLngBounds placeBounds) {
        setPlaceGPS(placeBounds);
        ErrorReporter.showMessage(context, 2131624393);
      }

    public static class ParsedAddress {
        public String Street;
        public String City;

        public ParsedAddress(String Location, String postStreet) {
            Street = Location;
            City = "";
            if (StringUtils.isBlank(Location)) return;

            // A " - " after position 0 splits at once: "Main St 5 - Springfield" gives Street
            // "Main St 5" and City "Springfield".
            int dashPos = Location.indexOf(" - ");
            int zipLen;

            if (dashPos > 0) {
                Street = Location.substring(0, dashPos).trim();
                City = Location.substring(dashPos+3).trim();
                return;
            }

            String[] zipcodesUS = null;

            zipLen = 5;
            // postStreet, when given, acts as a regex for split and its length becomes zipLen.
            // Each fallback (5 digits, 4 digits, NN-NNN with length 6) is tried only while the
            // previous split left one piece. Because split drops trailing empty strings, a code at
            // the very end also leaves one piece.
            if(!StringUtils.isBlank(postStreet)) {
                zipcodesUS = Location.split(postStreet);
                zipLen = postStreet.length();
            }
            if (zipcodesUS == null || (zipcodesUS.length == 1)) {
                zipcodesUS = Location.split("\\d{5}");
                zipLen = 5;
            }
            if (zipcodesUS.length == 1) {
                zipcodesUS = Location.split("\\d{4}");
                zipLen = 4;
            }
            if (zipcodesUS.length == 1) {
                zipcodesUS = Location.split("\\d{2}-\\d{3}");
                zipLen = 6;
            }

            // No pattern split the text, so Street keeps the whole Location and City stays empty.
            if (zipcodesUS.length <= 1) {
                City = "";
                return;
            } else if (zipcodesUS.length == 2 && (Location.substring(zipcodesUS[0].length()).length() <= zipLen)){
                //Non-conventional PostStreet Nr
                //We assume that the Post Street Nr is 1 Digit
                String[] zipcodes1 = Location.split("\\d{1}");
                // Reached when exactly two pieces remain and the text from the end of the first
                // piece is no longer than zipLen; a comma is then looked for after the first
                // single digit.
                dashPos = -1;
                if (zipcodes1.length > 1) {
                    //Try to find a later comma
                    dashPos = Location.indexOf(",", zipcodes1[0].length() + 1);
                }
            }

            // Without a comma from that search, the last comma before the code marks the
            // street/city boundary.
            if (dashPos <= 0) {
                //City String extraction
                dashPos = zipcodesUS[0].lastIndexOf(",");
            }

            // The comma is used only when the text after it is not a postal code. "Oak Rd 3,
            // Springfield 12345 North" gives Street "Oak Rd 3" and City "Springfield 12345 North"
            // if isPostalCode rejects "Springfield"; otherwise the split falls at the code.
            if ((dashPos > 0) && !StringUtils.isPostalCode(zipcodesUS[0].substring(dashPos + 1).trim())) {
                Street = Location.substring(0, dashPos).trim();
                City = Location.substring(dashPos + 1).trim();
            } else {
                Street = zipcodesUS[0].trim();
                City = Location.substring(zipcodesUS[0].length()).trim();
            }
        }
    }

    /**
     * handleMaps 1 opens the picker and 3 clears the bounds with a message; other values do
     * nothing. With checkConnection set and no network, a retry dialog whose ErrorRetryListener
     * carries the mode is shown instead. The result is false on every path.
     */
    public final boolean handleMapRequest(final int handleMaps, boolean checkConnection ) {
        try {
        if (checkConnection && !DialogUtils.isNetworkAvailable(context, false)) {
            new AlertDialog.Builder(context)
            .setTitle(2131624390)
            .setIcon(DialogUtils.getAlertIcon(context))
            .setMessage(StringUtils.buildMessage(context, 2131624065,
                        2131624165))
                   .setPositiveButton(android.R.string.ok,
                     new ErrorRetryListener(this, handleMaps))
                   .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (handleMaps==1) {
          
            // Uses the activity field, which is null when the picker was not supported. A null
            // intent means createMapIntent has already shown its own dialog.
            Intent intent = createMapIntent(activity, 2131624390);
            if (intent != null) {
               ErrorReporter.showMessage(context, 2131624242);
              
               intent.putExtra("PLACEPICKER", true);

               // The bounds go out under the same four keys readBounds reads.
               if (placeBounds != null) {
                intent.putExtra("dbl_SW_Latitude", placeBounds.southWest.latitude);
                intent.putExtra("dbl_SW_Longitude", placeBounds.southWest.longitude);
                intent.putExtra("dbl_NE_Latitude", placeBounds.northEast.latitude);
                intent.putExtra("dbl_NE_Longitude", placeBounds.northEast.longitude);
               }
               

               // The result arrives in the host activity's onActivityResult with request code 627.
               activity.startActivityForResult(intent, 627);

           }
        } else if (handleMaps==3) {
           ErrorReporter.showMessage(context, 2131624392);
           
           setPlaceGPS(null);
           
        }
        } catch (Exception e) {
              ErrorReporter.handleException(e, context);
        }
        return false;
    }
    

        /**
         * Fills both fields from "Street" and "City" and replaces the bounds via readBounds, which
         * also updates the attribution view.
         */
        public void setText(Bundle b){
        streetText.setText(b.getString("Street"));
        cityText.setText(b.getString("City"));
        
        setPlaceGPS(readBounds(b));
        
        }
       /**
        * Returns null after showing a dialog, whose OK goes to DialogClickListener, when the maps
        * package has no launch intent. setFlags replaces the launch intent's existing flags with
        * FLAG_ACTIVITY_SINGLE_TOP alone.
        */
       public static Intent createMapIntent(Activity activity, int oidTitle) {


           Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.service.fullscreenmaps");
           if (intent==null) {

               new AlertDialog.Builder(activity)
                       .setTitle(oidTitle)
                       .setIcon(DialogUtils.getInfoIcon(activity))
                       .setMessage(StringUtils.buildMessage(activity, 2131624389,
                               2131624165))
                               .setPositiveButton(android.R.string.ok,
                                       new DialogClickListener(activity))
                                       .setNegativeButton(android.R.string.cancel, null)
                                       .show();
               intent = null;
               
           } else {
           
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

           }

           return intent;
       }
       
       public static final int ZERO_VALUE = 0;
       

     
        }
