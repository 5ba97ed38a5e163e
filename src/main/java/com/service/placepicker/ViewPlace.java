/*
 * A read-only counterpart to EditTextPlace that shows a place's street and city, with a caption, a
 * map button and an attribution view. setText fills it from the same Bundle keys, using
 * EditTextPlace.readBounds for the coordinates. Tapping the street, the city or the button calls
 * openInMaps, which builds a geo: URI and starts an ACTION_VIEW activity.
 */
package com.service.placepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.DialogUtils;
import com.service.common.widgets.ViewCaption;
import com.service.secretary.R;

import geo.LatLngBounds;
import util.ErrorReporter;
import util.StringUtils;

public class ViewPlace extends RelativeLayout {
    
    public Context context;
    public TextView streetView;
    public TextView cityView;
    public ViewCaption caption;
    public View poweredByGoogleView;
    public ImageButton pickerButton;
    public LatLngBounds placeBounds = null;
    
    /**
     * With bounds: "geo:lat,lng" at the center, plus "?q=lat,lng(label)" when there is an address.
     * Without bounds: "geo:0,0?q=address". With neither, nothing is launched. Center (48.2, 16.37)
     * and "Main St 5\nSpringfield" give geo:48.2,16.37?q=48.2,16.37(Main%20St%205%0ASpringfield).
     */
    public static void openInMaps(ViewPlace pThis) {
        try {
          // trim drops the joining newline when either field is empty, so two empty fields leave a
          // blank string.
          final String fullAddress = pThis.streetView
                   .getText().toString()
                   .concat("\n")
                   .concat(pThis.cityView.getText().toString()).trim();
          // Build a geo: URI from the coordinates and/or the address
          StringBuilder urlBuilder = new StringBuilder();

          if (pThis.placeBounds != null) {
              urlBuilder.append("geo:").append(String.valueOf(pThis.placeBounds.getCenter().latitude)).append(",").append(String.valueOf(pThis.placeBounds.getCenter().longitude));
              if (!StringUtils.isBlank(fullAddress)) {
                  urlBuilder.append("?q=").append(String.valueOf(pThis.placeBounds.getCenter().latitude))
                          .append(",").append(String.valueOf(pThis.placeBounds.getCenter().longitude))
                          .append("(").append(Uri.encode(fullAddress)).append(")");
              }
          } else if (!StringUtils.isBlank(fullAddress)) {
              urlBuilder.append("geo:0,0").append("?q=").append(Uri.encode(fullAddress));
          }
          if (urlBuilder.length() > 0) {

              final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuilder.toString()));
              pThis.context.startActivity(intent);
          }
      } catch (Error e) {
          // Errors are caught separately from Exceptions and go to handleError.
          ErrorReporter.handleError(e, pThis.context);
      } catch (Exception e) {
          ErrorReporter.handleException(e, pThis.context);
      }
    }
    
    public ViewPlace(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflator = (LayoutInflater) LayoutInflater.from(context);
        inflator.inflate(R.layout.com_view_placepicker, this, true);
        caption = (ViewCaption) findViewById(R.id.ViewAddressCaption);
        streetView = (TextView) findViewById(R.id.txtStreet);
        cityView = (TextView) findViewById(R.id.txtCity);
        pickerButton = (ImageButton) findViewById(R.id.btnPicker);
        poweredByGoogleView = findViewById(R.id.viewPoweredByGoogle);

        // One listener shared by all three views.
        OnClickListener openListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openInMaps(ViewPlace.this);
            }
        };
        
        streetView.setOnClickListener(openListener);
        cityView.setOnClickListener(openListener);
        pickerButton.setOnClickListener(openListener);
        
    }
    
    
    
    public void setText(Bundle b) {

        boolean hasValue = false;
        
        placeBounds = EditTextPlace.readBounds(b);
        
        // The button shows only with coordinates, though tapping the text can still open an
        // address-only place.
        pickerButton.setVisibility(placeBounds==null? View.GONE:View.VISIBLE);
        poweredByGoogleView.setVisibility(placeBounds==null? View.GONE:View.VISIBLE);

        // hasValue sits after the call so that setTextOrHide runs for both fields; with it first,
        // short-circuiting would skip the city.
        hasValue = DialogUtils.setTextOrHide(streetView, b.getString("Street")) || hasValue;
        hasValue = DialogUtils.setTextOrHide(cityView, b.getString("City")) || hasValue;

        // With coordinates but no text, the street view shows a fixed string resource, so there is
        // still a visible, tappable line.
        if (!hasValue && placeBounds != null) {
            hasValue = true;
            streetView.setText(2131624390);
            streetView.setVisibility(View.VISIBLE);
        }
        // The caption is hidden when neither text nor coordinates are present.
        caption.setVisibility(hasValue ? View.VISIBLE : View.GONE);

    }
    
    
}
