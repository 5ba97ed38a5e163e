/*
 * Checked-change handler that shows the hours LDC field, and the credit text when it has content,
 * only while the button is checked.
 */
package app.export;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.service.secretary.ServiceDetailSave;

import util.StringUtils;

public class ServiceVisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ServiceDetailSave serviceDetail;

    public ServiceVisibilityToggleListener(ServiceDetailSave detailActivity) {
        serviceDetail = detailActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        serviceDetail.hoursLdcField.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        TextView creditText = serviceDetail.creditText;
        // The credit text also needs content, so a checked button with empty text still hides it,
        // and unchecking hides both views whatever they hold.
        creditText.setVisibility(isChecked && !StringUtils.isTextEmpty(creditText)
                ? View.VISIBLE : View.GONE);
    }
}
