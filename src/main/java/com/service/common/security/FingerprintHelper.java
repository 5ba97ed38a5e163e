/*
 * Shows the progress of a fingerprint check beside the PIN keypad and finishes the host screen
 * when a finger is recognised. AuthenticationActivity creates it, starts FingerprintManager
 * listening in onResume with a CancellationSignal stored here, and cancels it in onPause after
 * setting cancelled. Errors, help hints and failed matches show a warning that resetHintTask turns
 * back into the neutral prompt after 1600 ms. A success shows a confirmation and, 600 ms later,
 * records the validation time and closes the host with RESULT_OK.
 */
package com.service.common.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.secretary.R;

@TargetApi(value=23)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback
{
    public final FingerprintManager fingerprintManager;
    public final ImageView iconView;
    public final TextView statusView;
    public final FingerprintHost host;
    /**
     * Owned by AuthenticationActivity: set in onResume, then cancelled and cleared in onPause.
     */
    public CancellationSignal cancellationSignal;
    /**
     * True while a cancellation from onPause is in progress, so the resulting error is not shown.
     */
    public boolean cancelled;
    /**
     * Restores the neutral prompt text, colour and icon after a warning.
     */
    public Runnable resetHintTask;
    
    public FingerprintHelper(final FingerprintManager fingerprintManager, final ImageView iconView, final TextView statusView, final FingerprintHost host) {
        this.resetHintTask = new Runnable() {
            @Override
            public void run() {
                FingerprintHelper.this.statusView.setTextColor(FingerprintHelper.this.statusView.getResources().getColor(R.color.com_tertiary_text_dark, null));
                FingerprintHelper.this.statusView.setText(R.string.com_securiy_touchfingerprint);
                FingerprintHelper.this.iconView.setImageResource(R.drawable.com_ic_fingerprint);
            }
        };
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.host = host;
    }
    
    /**
     * True only when the device has fingerprint hardware and at least one enrolled fingerprint;
     * any exception is logged and counts as unavailable.
     */
    public boolean isFingerprintAvailable() {
        try {
            return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Log.e("Error", ex.getMessage());
            }
            return false;
        }
    }
    
    public final void showErrorStatus(final CharSequence text) {
        this.iconView.setImageResource(R.drawable.com_ic_fingerprint_error);
        this.statusView.setText(text);
        this.statusView.setTextColor(this.statusView.getResources().getColor(R.color.com_warning_color, null));
        // Removing the pending reset first leaves one reset scheduled, so each new message stays
        // up a full 1600 ms.
        this.statusView.removeCallbacks(this.resetHintTask);
        this.statusView.postDelayed(this.resetHintTask, 1600L);
    }
    
    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
        if (this.cancelled) {
            return;
        }
        this.showErrorStatus(errString);
        this.iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The host takes no action after a fingerprint error.
            }
        }, 1600L);
    }
    
    /**
     * The status shows the not-recognised text and the wrong-PIN text on two lines.
     */
    public void onAuthenticationFailed() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.iconView.getResources().getText(R.string.com_securiy_fingerprintnotrecognized));
        sb.append("\n");
        sb.append(this.iconView.getResources().getText(R.string.sec_txt_wrongpin));
        this.statusView.setText(sb.toString());
        this.showErrorStatus(sb.toString());
    }
    
    public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
        this.showErrorStatus(helpString);
    }
    
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult authenticationResult) {
        // Cancels a pending reset so that the neutral prompt does not replace the success state.
        this.statusView.removeCallbacks(this.resetHintTask);
        this.iconView.setImageResource(R.drawable.com_ic_fingerprint_success);
        this.statusView.setTextColor(this.statusView.getResources().getColor(R.color.com_success_color, null));
        this.statusView.setText(R.string.com_securiy_fingerprintrecognized);
        this.statusView.setText(R.string.com_securiy_fingerprintrecognized);
        this.iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The host must be an AuthenticationActivity because of this cast; the 600 ms
                // delay leaves the success state on screen before the host closes.
                final AuthenticationActivity activity = (AuthenticationActivity)FingerprintHelper.this.host;
                activity.updateValidateTime();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }, 600L);
    }
    
    /**
     * Declares no methods; the host's only requirement is the cast in onAuthenticationSucceeded.
     */
    public interface FingerprintHost
    {
    }
}
