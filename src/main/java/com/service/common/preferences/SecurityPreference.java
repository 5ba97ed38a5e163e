/*
 * Drives the security settings page: an app PIN checkbox, a fingerprint checkbox, an auto-lock
 * timeout list and a data-reset PIN option. Turning on the PIN, the fingerprint or the reset PIN
 * never ticks the box directly; the listener starts AuthenticationActivity with an operation code
 * and the box is ticked in onActivityResult only on RESULT_OK, so the host must forward results
 * here. Turning the PIN off also goes through AuthenticationActivity, while turning fingerprint or
 * reset PIN off takes effect at once. Whether a PIN exists decides if the other security options
 * are enabled and if the data-reset category is on the screen.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.service.common.DialogUtils;
import com.service.common.R;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintHelper;
import util.ErrorReporter;
import util.StringUtils;

@SuppressWarnings("deprecation")
public class SecurityPreference extends PreferenceBase {

    /**
     * Key of the category added to or removed from the screen as the PIN is set or removed.
     */
    public static final String Key_prefDataReset = "prefDataReset";
    public static final String Key_prefDataResetPin = "prefDataResetPin";
    public static final String Key_prefSecurityPin = "prefSecurityPin";
    /**
     * Holds the position of the chosen timeout entry, written every time the summary is refreshed.
     */
    public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";

    private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
    private static final String Key_prefSecurityTimeout= "prefSecurityTimeout";

    /**
     * Request codes for AuthenticationActivity; onActivityResult switches on them.
     */
    private static final int DEFINE_PIN=2;
    private static final int REMOVE_PIN=3;
    private static final int ENABLED_FINGERPRINT=4;
    private static final int DEFINE_RESETPIN=5;
    private PreferenceCategory prefDataReset;

    private CheckBoxPreference prefDataResetPin;

    private CheckBoxPreference prefSecurityPin;
    private CheckBoxPreference prefSecurityFingerprint;
    private ListPreference prefSecurityTimeout;

    /**
     * The lookups below are dereferenced without null checks, so the host must have loaded the
     * preference XML before constructing this.
     */
    public SecurityPreference(PreferenceActivity aPreference) {
        super(aPreference);
        LoadPreferences();
    }

    public SecurityPreference(PreferenceFragment fPreference) {
        super(fPreference);
        LoadPreferences();
    }

    private void LoadPreferences() {
        prefSecurityPin = (CheckBoxPreference) findPreference(Key_prefSecurityPin);
        prefSecurityFingerprint = (CheckBoxPreference) findPreference(Key_prefSecurityFingerprint);
        prefSecurityTimeout = (ListPreference) findPreference(Key_prefSecurityTimeout);

        prefDataResetPin = (CheckBoxPreference) findPreference(Key_prefDataResetPin);
        prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);

        // Eleven labels are built in code: positions 0 to 3 from one template with 1, 15, 30 and
        // 60, positions 4 to 10 from the hours template with 2 through 60. Only the entries are
        // set here, so the entry values from the XML must line up with them by position.
        CharSequence[] timeout = new CharSequence[11];
        timeout[0]=mContext.getResources().getString(R.string.pref_security_timeout_items,1);
        timeout[1]=mContext.getResources().getString(R.string.pref_security_timeout_items,15);
        timeout[2]=mContext.getResources().getString(R.string.pref_security_timeout_items,30);
        timeout[3]=mContext.getResources().getString(R.string.pref_security_timeout_items,60);
        timeout[4]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,2);
        timeout[5]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,3);
        timeout[6]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,5);
        timeout[7]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,10);
        timeout[8]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,15);
        timeout[9]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,30);
        timeout[10]=mContext.getResources().getString(R.string.pref_security_timeout_items_hours,60);

        prefSecurityTimeout.setEntries(timeout);
        // Also runs on load, so the stored index is written even if the user never touches the
        // list.
        setSummarySecurityTimeout();

        // Returning true lets the list persist the new value after the summary and index are
        // updated.
        prefSecurityTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setSummarySecurityTimeout((String) newValue);
                backupManagerDataChanged();
                return true;
            }
        });

        if (AuthenticationActivity.isPasswordSet(mContext)) {
            prefSecurityPin.setChecked(true);
            setEnabledPreferenceSecurity(true);
        } else {
            prefSecurityPin.setChecked(false);
            setEnabledPreferenceSecurity(false);
        }

        // The reset PIN lives in its own private file "PREF_DATARESET"; if reading it fails, the
        // error is logged and the box stays unchecked.
        boolean hasResetPin = false;
        try {
            hasResetPin = !StringUtils.isNullOrEmpty(mContext.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE)
                    .getString("password", null));
        } catch (Exception ex) {
            ErrorReporter.logError(ex, mContext);
        }
        prefDataResetPin.setChecked(hasResetPin);

        // Operation 1 defines a PIN and 3 removes it; returning false keeps the box unchanged
        // until onActivityResult confirms the outcome.
        prefSecurityPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue.equals(true)){
                    Intent activityEnter = new Intent(mActivity, AuthenticationActivity.class);

                    activityEnter.putExtra("operation", 1);
                    startActivityForResult(activityEnter, DEFINE_PIN);
                }else{
                    Intent activityEnter = new Intent(mActivity, AuthenticationActivity.class);

                    activityEnter.putExtra("operation", 3);
                    startActivityForResult(activityEnter, REMOVE_PIN);
                }
                return false;
            }
        });

        // Where fingerprints can be used, enabling requires authentication (operation 4) while
        // disabling is persisted right away; elsewhere the checkbox is removed from the
        // "prefSecurity" category so it never shows.
        if(IsFingerPrintAvailable()) {
            prefSecurityFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.equals(true)){
                        Intent activityEnter = new Intent(mActivity, AuthenticationActivity.class);

                        activityEnter.putExtra("operation", 4);
                        startActivityForResult(activityEnter, ENABLED_FINGERPRINT);
                        return false;
                    }

                    backupManagerDataChanged();
                    return true;
                }
            });
        }else{
            Preference pFingerPrint = findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory pSecurity = (PreferenceCategory)findPreference("prefSecurity");

            pSecurity.removePreference(pFingerPrint);
        }

        // Enabling first shows a warning; only the positive button starts operation 5, and
        // cancelling leaves the box unchecked. Disabling clears the stored reset data and is
        // persisted at once.
        prefDataResetPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue.equals(true)){
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.warning)
                            .setIcon(DialogUtils.getAlertIcon(mContext))
                            .setMessage(StringUtils.getMessage(mContext, R.string.message_datareset_pin, R.string.message_altpass))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent activityDataReset = new Intent(mActivity, AuthenticationActivity.class);

                                            activityDataReset.putExtra("operation", 5);
                                            startActivityForResult(activityDataReset, DEFINE_RESETPIN);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null)
                            .show();
                    return false;
                }
                AuthenticationActivity.clearDataResetPrefs(mContext);
                backupManagerDataChanged();
                return true;
            }
        });
    }

    /**
     * A key never written reads as false, so fingerprint unlock is off by default.
     */
    public static boolean GetFingerprintEnabled(Context context){
        SharedPreferences preference =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context);
       return preference.getBoolean(Key_prefSecurityFingerprint, false);
    }

    /**
     * FingerprintManager exists from API 23, so older devices return false; any exception while
     * checking is reported and also gives false.
     */
    private boolean IsFingerPrintAvailable(){
        FingerprintManager mFingerprintManager;
        try{
            if(Build.VERSION.SDK_INT >= 23){ //Android 6.0
                mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
                FingerprintHelper helper = new FingerprintHelper(mFingerprintManager, null, null, null);
                return helper.isFingerprintAvailable();
            }

        }catch (Exception ex){
            ErrorReporter.reportError(ex, mActivity);
        }

        return false;
    }

    /**
     * Without a PIN the dependent options are greyed out and the data-reset category is taken off
     * the screen; setting a PIN enables them and puts the category back.
     */
    private void setEnabledPreferenceSecurity(boolean value){
        prefSecurityFingerprint.setEnabled(value);
        prefSecurityTimeout.setEnabled(value);
        prefDataResetPin.setEnabled(value);

        if(value){
            addPreference(prefDataReset);
        }else{
            removePreference(prefDataReset);
        }
    }

    private void setSummarySecurityTimeout(){
        setSummarySecurityTimeout(prefSecurityTimeout.getValue());
    }

    /**
     * An unknown value, such as null before anything is stored, gives index -1 and falls back to
     * 2, the entry built with 30. Example: value not in the list leads to index 2 being saved and
     * that label shown.
     */
    private void setSummarySecurityTimeout(String newValue){
        int index = prefSecurityTimeout.findIndexOfValue(newValue);
        if(index==-1){
            index = 2;
        }
        saveSettings(Key_prefSecurityTimeoutIndex, index);
        prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
    }

    /**
     * Cancelled or failed authentication leaves every checkbox as it was; unknown request codes
     * return before the backup notice, and exceptions while updating are reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try{
                switch (requestCode) {
                    case DEFINE_PIN:
                        prefSecurityPin.setChecked(true);
                        setEnabledPreferenceSecurity(true);
                        break;
                    case REMOVE_PIN:
                        prefSecurityPin.setChecked(false);
                        setEnabledPreferenceSecurity(false);
                        break;
                    case ENABLED_FINGERPRINT:
                        prefSecurityFingerprint.setChecked(true);
                        break;
                    case DEFINE_RESETPIN:
                        prefDataResetPin.setChecked(true);
                        break;
                    default:
                        return;
                }

                backupManagerDataChanged();
            }catch (Exception ex){
                ErrorReporter.reportError(ex, mActivity);
            }

        }
    }

}
