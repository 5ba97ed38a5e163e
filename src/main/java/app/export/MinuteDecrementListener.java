/*
 * Click handler that lowers the service detail screen's minutes field by 15 and wraps values below
 * zero back into the hour.
 */
package app.export;

import android.view.View;

import com.service.secretary.ServiceDetailSave;

public class MinuteDecrementListener implements View.OnClickListener {
    public final ServiceDetailSave serviceDetail;

    public MinuteDecrementListener(ServiceDetailSave detailActivity) {
        serviceDetail = detailActivity;
    }

    @Override
    public void onClick(View v) {
        // jump minutes at 15min intervals
        int newValue = (serviceDetail.minutesField.getValue() - 15);
        // Values under 15 wrap around: 10 gives -5, which becomes 55, while 15 gives 0 and stays
        // 0.
        if (newValue < 0)
            newValue += 60;
        serviceDetail.minutesField.setValue(newValue);
    }
}
