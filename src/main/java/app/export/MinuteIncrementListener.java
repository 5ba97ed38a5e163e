/*
 * Click handler that raises the service detail screen's minutes field by 15 and wraps past the
 * hour.
 */
package app.export;

import android.view.View;

import com.service.secretary.ServiceDetailSave;

public class MinuteIncrementListener implements View.OnClickListener {
    public final ServiceDetailSave serviceDetail;

    public MinuteIncrementListener(ServiceDetailSave detailActivity) {
        serviceDetail = detailActivity;
    }

    @Override
    public void onClick(View v) {
        // jump minutes at 15min intervals
        int newValue = ((serviceDetail.minutesField.getValue() + 15) % 60);
        // The modulo keeps the result in 0..59 for inputs in that range, so 50 gives 65 % 60 = 5.
        serviceDetail.minutesField.setValue(newValue);
    }
}
