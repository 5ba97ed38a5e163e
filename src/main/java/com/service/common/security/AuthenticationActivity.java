/*
 * Runs a four-digit PIN keypad whose behaviour depends on the operation code taken from its launch
 * intent. It can check the stored PIN, create a lock or data-reset PIN from two matching entries,
 * or clear the lock PIN. Each digit press goes to clickPin, which acts once four digits are in: a
 * match sets RESULT_OK and finishes, while a miss starts PinVerifyTask, which blocks input behind
 * a dialog for delayMillis and then resets the entry. PINs are kept as CryptoUtils.encryptPassword
 * output with a random salt, in the PREF_SECURITY or PREF_DATARESET preferences and again in the
 * database. During verification on API 23 and later, FingerprintHelper listens between onResume
 * and onPause and can finish the screen instead, and requireAuthentication decides from the last
 * validation time whether another screen must launch this one.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.DialogUtils;
import com.service.common.preferences.SecurityPreference;
import com.service.secretary.R;

import util.CellTypes;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.core.BaseAppDelegate;
import crypto.CryptoUtils;
import app.db.DbAdapter;
import util.ErrorReporter;
import util.StringUtils;

public class AuthenticationActivity extends Activity implements FingerprintHelper.FingerprintHost
{
    /**
     * Digits typed so far, from zero to four characters; clickPin appends to it, the delete button
     * trims it, resetPin empties it, and updatePinIndicators mirrors its length.
     */
    public String enteredPin;
    /**
     * Assigned in onCreate only when the screen starts in operation 2 or 6; the repeat steps 3 and
     * 7 that clickPin moves to from those, and PinVerifyTask's return from them, write to it.
     */
    public TextView instructionText;
    public View pinView1;
    public View pinView2;
    public View pinView3;
    public View pinView4;
    /**
     * Current step code. clickPin moves 2 to 3 and 6 to 7 after a first entry, and PinVerifyTask
     * moves 3 back to 2 and 7 back to 6 after a mismatch; no shown code changes the other codes.
     */
    public int operation;
    /**
     * First entry of a new PIN, held until the repeat entry is compared with it; PinVerifyTask
     * empties it again after a mismatch.
     */
    public String firstPin = "";
    /**
     * Keypad container, disabled while a complete PIN is handled and enabled again when a new
     * entry may begin.
     */
    public View keyboardLayout;
    /**
     * Wait in milliseconds before a wrong PIN can be retried; starts at 2000 in the constructor
     * and is restored from the "milliseconds" state key in onCreate.
     */
    public int delayMillis;
    /**
     * Stays null unless onCreate sets up fingerprint sign-in, so onPause and onResume check it
     * before use.
     */
    public FingerprintHelper fingerprintHelper;
    /**
     * Dialog of the PinVerifyTask in progress, stored here by its constructor so
     * onSaveInstanceState and onDestroy can see whether it is showing.
     */
    public ProgressDialog progressDialog;
    
    public AuthenticationActivity() {
        enteredPin = "";
        delayMillis = 2000;
        fingerprintHelper = null;
    }
    
    /**
     * Removes the data-reset PIN from both of its stores: the PREF_DATARESET preferences and the
     * datareset table. Failures are logged, not thrown; if opening the database throws, dbAdapter
     * stays null and the finally block has nothing to close.
     */
    public static void clearDataResetPrefs(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_DATARESET", 0);
        DbAdapter dbAdapter = null;
        try {
            sharedPreferences.edit().clear().commit();
            dbAdapter = ((BaseAppDelegate)context.getApplicationContext()).openDatabase(context, false);
            dbAdapter.deleteRows("datareset", null, null);
        }
        catch (Exception ex) {
            ErrorReporter.logException(ex, context);
        }
        finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
    }
    
    /**
     * Same as clearDataResetPrefs, but for the lock PIN in "PREF_SECURITY" and the "security"
     * table. Afterwards isPasswordSet returns false.
     */
    public void clearSecurityPrefs() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("PREF_SECURITY", 0);
        DbAdapter dbAdapter = null;
        try {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.clear();
            edit.commit();
            dbAdapter = ((BaseAppDelegate)this.getApplicationContext()).openDatabase(this, false);
            dbAdapter.deleteRows("security", null, null);
        }
        catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        }
        finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
    }
    
    /**
     * Called with a keypad button whose label is the digit to add. Presses after the fourth digit
     * are ignored. The fourth digit triggers the switch, whose cases either break to finish the
     * activity, move to a repeat step, or start PinVerifyTask and return with the screen still
     * open.
     */
    public void clickPin(final View view) {
        if (this.enteredPin.length() < 4) {
            this.enteredPin += ((Button)view).getText().toString();
            this.updatePinIndicators();
            if (this.enteredPin.length() == 4) {
                try {
                    // Blocks further input while this PIN is handled; the first-entry cases below
                    // and PinVerifyTask.onPostExecute enable it again.
                    this.keyboardLayout.setEnabled(false);
                    switch (this.operation) {
                        // Operation 4: a correct lock PIN clears PREF_SECURITY and the security
                        // table, so isPasswordSet turns false, then the screen finishes with
                        // RESULT_OK.
                        case 4: {
                            if (this.enteredPin.equals(getStoredPasswordHash(this))) {
                                this.clearSecurityPrefs();
                                this.setResult(RESULT_OK);
                                break;
                            }
                            new PinVerifyTask(this, this.delayMillis).execute();
                            return;
                        }
                        // Second entry of a new lock PIN: only when it equals firstPin is the PIN
                        // saved; a mismatch goes through PinVerifyTask, which sends the screen
                        // back to step 2 without lengthening the delay.
                        case 3: {
                            if (this.enteredPin.equals(this.firstPin)) {
                                this.saveSecurityPassword(this.firstPin);
                                this.setResult(RESULT_OK);
                                break;
                            }
                            new PinVerifyTask(this, this.delayMillis).execute();
                            return;
                        }
                        // First entry of a new lock PIN: it is kept in firstPin, and the screen
                        // switches to step 3 and clears the dots for the repeat without finishing.
                        case 2: {
                            this.instructionText.setText(R.string.sec_txt_repeatpin);
                            this.firstPin = this.enteredPin;
                            this.operation = 3;
                            this.resetPin();
                            this.keyboardLayout.setEnabled(true);
                            return;
                        }
                        // Same as step 3, but the PIN goes to the data-reset stores, and a
                        // mismatch returns to step 6.
                        case 7: {
                            if (this.enteredPin.equals(this.firstPin)) {
                                this.saveDataResetPassword(this.firstPin);
                                this.setResult(RESULT_OK);
                                break;
                            }
                            new PinVerifyTask(this, this.delayMillis).execute();
                            return;
                        }
                        // First entry of a new data-reset PIN, handled like step 2 but leading to
                        // step 7.
                        case 6: {
                            this.instructionText.setText(R.string.sec_txt_repeatpin);
                            this.firstPin = this.enteredPin;
                            this.operation = 7;
                            this.resetPin();
                            this.keyboardLayout.setEnabled(true);
                            return;
                        }
                        // The entry is checked first against the lock PIN, then against the
                        // data-reset PIN. A lock PIN match refreshes validateLastTime, clears
                        // needFirstPin and finishes with RESULT_OK. A data-reset match clears both
                        // PINs, calls dropAllTables, and finishes with the DataReset extra set to
                        // true; a miss on both starts the delay.
                        case 1:
                        case 5: {
                            if (!this.enteredPin.equals(getStoredPasswordHash(this))) {
                                final SharedPreferences sharedPreferences = this.getSharedPreferences("PREF_DATARESET", 0);
                                // The data-reset PIN is read the same way getStoredPasswordHash
                                // reads the lock PIN, but from PREF_DATARESET.
                                if (!this.enteredPin.equals(CryptoUtils.deriveHash(sharedPreferences.getString("salt", null), sharedPreferences.getString("password", null)))) {
                                    new PinVerifyTask(this, this.delayMillis).execute();
                                    return;
                                }
                                clearDataResetPrefs(this);
                                this.clearSecurityPrefs();
                                DbAdapter openDatabase = null;
                                try {
                                    openDatabase = ((BaseAppDelegate)this.getApplicationContext()).openDatabase(this, false);
                                    openDatabase.dropAllTables();
                                }
                                catch (Exception ex2) {
                                    ErrorReporter.reportException(ex2, this);
                                }
                                finally {
                                    if (openDatabase != null) {
                                        openDatabase.closeAll();
                                    }
                                }
                                final Intent intent = new Intent();
                                intent.putExtra("DataReset", true);
                                this.setResult(RESULT_OK, intent);
                            }
                            else {
                                this.updateValidateTime();
                                this.getSharedPreferences("PREF_SECURITY", 0).edit().putBoolean("needFirstPin", false).apply();
                                this.setResult(RESULT_OK);
                                break;
                            }
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached only through a break, and each break follows a setResult call.
                    this.finish();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Stores a new data-reset PIN in PREF_DATARESET and, through storeResetCredentials, in the
     * database. The salt is a random 130-bit number written in base 32, so it has at most 26
     * characters, since each digit carries 5 bits. commit writes the preferences synchronously
     * before the database copy is made.
     */
    public final void saveDataResetPassword(final String pin) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("PREF_DATARESET", 0);
        DbAdapter dbAdapter = null;
        try {
            final String salt = new BigInteger(130, new SecureRandom()).toString(32);
            final String encryptPassword = CryptoUtils.encryptPassword(salt, pin);
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("password", encryptPassword);
            edit.putString("salt", salt);
            edit.commit();
            dbAdapter = ((BaseAppDelegate)this.getApplicationContext()).openDatabase(this, false);
            dbAdapter.storeResetCredentials(encryptPassword, salt);
        }
        catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        }
        finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
    }
    
    /**
     * Same steps as saveDataResetPassword, but into PREF_SECURITY and storeSecurityCredentials;
     * the password key written here is what isPasswordSet checks.
     */
    public final void saveSecurityPassword(final String pin) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("PREF_SECURITY", 0);
        DbAdapter dbAdapter = null;
        try {
            final String salt = new BigInteger(130, new SecureRandom()).toString(32);
            final String encryptPassword = CryptoUtils.encryptPassword(salt, pin);
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("password", encryptPassword);
            edit.putString("salt", salt);
            edit.commit();
            dbAdapter = ((BaseAppDelegate)this.getApplicationContext()).openDatabase(this, false);
            dbAdapter.storeSecurityCredentials(encryptPassword, salt);
        }
        catch (Exception ex) {
            ErrorReporter.reportException(ex, this);
        }
        finally {
            if (dbAdapter != null) {
                dbAdapter.closeAll();
            }
        }
    }
    
    /**
     * Builds the keypad for the operation in the launch intent and wires the delete button. It
     * then prepares either fingerprint sign-in (operations 1 and 5) or the create prompt
     * (operations 2 and 6). A saved delayMillis is read back, so the growing wrong-PIN delay
     * carries over when the activity is recreated.
     */
    public void onCreate(Bundle savedInstanceState) {
        final Bundle extras = this.getIntent().getExtras();
        super.onCreate(savedInstanceState);
        DialogUtils.applyLanguage(this);
        this.setTitle(this.getApplicationInfo().labelRes);
        this.setContentView(R.layout.ref_activity_authentication);
        // The intent passes an index; the table maps it to the operation code
        this.operation = CellTypes.operationValues()[extras.getInt("operation", 0)];
        this.pinView1 = this.findViewById(R.id.viewPin1);
        this.pinView2 = this.findViewById(R.id.viewPin2);
        this.pinView3 = this.findViewById(R.id.viewPin3);
        this.pinView4 = this.findViewById(R.id.viewPin4);
        ((TextView)this.findViewById(R.id.txtTitle)).setText(this.getApplicationInfo().labelRes);
        this.keyboardLayout = this.findViewById(R.id.LayoutKeyboard);
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.btnDelete);
        imageButton.setOnClickListener(new View.OnClickListener() {
            // A tap removes the last digit; with no digits typed it does nothing.
            public void onClick(final View view) {
                if (AuthenticationActivity.this.enteredPin.length() > 0) {
                    AuthenticationActivity.this.enteredPin = AuthenticationActivity.this.enteredPin.substring(0, AuthenticationActivity.this.enteredPin.length() - 1);
                    AuthenticationActivity.this.updatePinIndicators();
                }
            }
        });
        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            // A long press clears the whole entry; returning false leaves the event unconsumed.
            public boolean onLongClick(final View view) {
                AuthenticationActivity.this.resetPin();
                return false;
            }
        });
        final ImageView imageView = (ImageView)this.findViewById(R.id.ImgFingerprint);
        final TextView textView = (TextView)this.findViewById(R.id.TxtFingerprintStatus);
        switch (this.operation) {
            case 1:
            case 5: {
                // Fingerprint sign-in is offered only on API 23 or later, when the fingerprint
                // setting is on, and while PREF_SECURITY's needFirstPin is not true; a correct PIN
                // in clickPin sets that flag to false.
                if (Build.VERSION.SDK_INT < 23 || !com.service.common.preferences.SecurityPreference.GetFingerprintEnabled(this) || this.getSharedPreferences("PREF_SECURITY", 0).getBoolean("needFirstPin", false)) {
                    break;
                }
                // The helper is kept even when no fingerprint is usable; its views stay hidden
                // then, and onResume checks availability again before listening.
                this.fingerprintHelper = new FingerprintHelper(this.getSystemService(FingerprintManager.class), imageView, textView, this);
                if (this.fingerprintHelper.isFingerprintAvailable()) {
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                (this.instructionText = (TextView)this.findViewById(R.id.txtInsertPin)).setText(R.string.sec_txt_createpin);
                break;
            }
        }
        // onSaveInstanceState may already have added a pending increase to this value.
        if (savedInstanceState != null) {
            this.delayMillis = savedInstanceState.getInt("milliseconds", this.delayMillis);
        }
    }
    
    /**
     * Stops listening for fingerprints. cancelled is set before cancel() so that
     * onAuthenticationError ignores the error the cancellation produces instead of showing it.
     */
    public void onPause() {
        super.onPause();
        if (this.fingerprintHelper != null) {
            final CancellationSignal cancellationSignal = this.fingerprintHelper.cancellationSignal;
            if (cancellationSignal != null) {
                this.fingerprintHelper.cancelled = true;
                cancellationSignal.cancel();
                this.fingerprintHelper.cancellationSignal = null;
            }
        }
    }
    
    /**
     * Starts a new fingerprint listen each time the screen comes to the front, with a fresh
     * CancellationSignal that onPause can cancel, and resets the icon to the neutral image.
     */
    public void onResume() {
        super.onResume();
        if (this.fingerprintHelper != null && this.fingerprintHelper.isFingerprintAvailable()) {
            final CancellationSignal cancellationSignal = new CancellationSignal();
            this.fingerprintHelper.cancellationSignal = cancellationSignal;
            this.fingerprintHelper.cancelled = false;
            this.fingerprintHelper.fingerprintManager.authenticate(null, cancellationSignal, 0, this.fingerprintHelper, null);
            this.fingerprintHelper.iconView.setImageResource(R.drawable.com_ic_fingerprint);
        }
    }
    
    /**
     * Returns true at once when no lock PIN is stored, or when an exception is caught. Otherwise,
     * once the selected time limit has passed since validateLastTime, it launches a verification
     * screen and returns timeLimit < 10. Within the limit, the timestamp is moved to now, so the
     * window slides with each call.
     */
    public static boolean requireAuthentication(final Activity activity) {
        try {
            if (isPasswordSet(activity)) {
                final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // A missing setting, read as -1, falls back to index 2 of TimeLimitValues.
                int timeoutIndex = defaultSharedPreferences.getInt("prefSecurityTimeoutIndex", -1);
                if (timeoutIndex == -1) {
                    timeoutIndex = 2;
                }
                final int timeLimit = DialogUtils.parseIntSafe(activity.getResources().getStringArray(R.array.TimeLimitValues)[timeoutIndex]);
                final long lastValidated = defaultSharedPreferences.getLong("validateLastTime", 0L);
                final long nowMillis = DateUtils.nowMillis();
                // Example with a limit of 60000: validated at 100000, a check at 150000 is within
                // 160000, so the timestamp moves to 150000; a later check at 210001 passes 210000
                // and launches the screen.
                if (nowMillis > lastValidated + timeLimit) {
                    final Intent intent = new Intent(activity, AuthenticationActivity.class);
                    intent.putExtra("operation", 0);
                    // Single top, so repeated checks do not stack several PIN screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivityForResult(intent, 7667);
                    return timeLimit < 10;
                }
                defaultSharedPreferences.edit().putLong("validateLastTime", nowMillis).commit();
            }
        }
        catch (Exception ex) {
            ErrorReporter.reportException(ex, activity);
        }
        return true;
    }
    
    /**
     * Empties the entry and repaints the dots to match.
     */
    public final void resetPin() {
        this.enteredPin = "";
        this.updatePinIndicators();
    }
    
    /**
     * Records now as the last successful verification, the point requireAuthentication measures
     * its time limit from.
     */
    public final void updateValidateTime() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("validateLastTime", DateUtils.nowMillis()).commit();
    }
    
    /**
     * Fills one dot per typed digit. Lengths 0 to 3 leave the switch and clear the fourth dot
     * after it, length 4 fills all four and returns, and any other length changes nothing. For
     * example, with two digits the first two dots are filled and the last two are empty.
     */
    public final void updatePinIndicators() {
        switch (this.enteredPin.length()) {
            case 0: {
                this.pinView1.setBackgroundResource(R.drawable.com_security_unpin);
                this.pinView2.setBackgroundResource(R.drawable.com_security_unpin);
                this.pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            }
            case 1: {
                this.pinView1.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView2.setBackgroundResource(R.drawable.com_security_unpin);
                this.pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            }
            case 2: {
                this.pinView1.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView2.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            }
            case 3: {
                this.pinView1.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView2.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView3.setBackgroundResource(R.drawable.com_security_pin);
                break;
            }
            case 4: {
                this.pinView1.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView2.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView3.setBackgroundResource(R.drawable.com_security_pin);
                this.pinView4.setBackgroundResource(R.drawable.com_security_pin);
                return;
            }
            default: {
                return;
            }
        }
        this.pinView4.setBackgroundResource(R.drawable.com_security_unpin);
    }
    
    /**
     * In operation 1, Back opens the home screen instead of closing this screen, so no result is
     * returned and the activity is not finished.
     */
    public void onBackPressed() {
        if (this.operation == 1) {
            final Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        else {
            super.onBackPressed();
        }
    }
    
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back is routed through onBackPressed so the same rule applies.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.onBackPressed();
        return true;
    }
    
    /**
     * While a wrong-PIN dialog shows in an operation other than 3 or 7, the saved delay includes
     * the 1500 ms that PinVerifyTask.onPostExecute would add, since that task's reference points
     * at the activity being destroyed. For example, a delay of 3500 is saved as 5000. In 3 and 7
     * the task adds nothing, so neither does this.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        int savedDelay = this.delayMillis;
        if (this.progressDialog != null && this.progressDialog.isShowing() && this.operation != 3 && this.operation != 7) {
            savedDelay += 1500;
        }
        bundle.putInt("milliseconds", savedDelay);
    }
    
    /**
     * A dialog still showing when its activity is destroyed would leak its window; PinVerifyTask
     * skips the dismiss when the activity is gone and relies on this.
     */
    public void onDestroy() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    /**
     * True when PREF_SECURITY holds a non-empty password; any exception is logged and counts as no
     * password.
     */
    public static boolean isPasswordSet(final Context context) {
        try {
            return !StringUtils.isEmpty(context.getSharedPreferences("PREF_SECURITY", 0).getString("password", null));
        }
        catch (Exception ex) {
            ErrorReporter.logException(ex, context);
            return false;
        }
    }
    
    /**
     * The result is compared directly with the typed PIN. It throws whatever
     * CryptoUtils.deriveHash throws, and gives null when no salt or password is stored.
     */
    public static String getStoredPasswordHash(final Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_SECURITY", 0);
        return CryptoUtils.deriveHash(sharedPreferences.getString("salt", null), sharedPreferences.getString("password", null));
    }
    
    /**
     * Enforces the wait after a wrong PIN. The constructor shows a blocking dialog, so it must run
     * on the main thread. The background step only sleeps, and onPostExecute clears the entry and
     * enables the keypad again.
     */
    public static class PinVerifyTask extends AsyncTask
    {
        /**
         * Weak, so a waiting task does not keep a finished activity reachable.
         */
        public final WeakReference<AuthenticationActivity> activityRef;
        public final int delay;
        public final ProgressDialog progressDialog;
        
        public PinVerifyTask(final AuthenticationActivity authenticationActivity, final int delay) {
            this.activityRef = new WeakReference<AuthenticationActivity>(authenticationActivity);
            this.delay = delay;
            // Indeterminate and not cancelable, so the user cannot close it and type during the
            // wait.
            this.progressDialog = ProgressDialog.show(authenticationActivity, authenticationActivity.getString(R.string.app_txt_wait), authenticationActivity.getString(R.string.sec_txt_wrongpin), true, false);
            authenticationActivity.progressDialog = this.progressDialog;
        }
        
        /**
         * onPostExecute does not read the result; an interruption only shortens the wait.
         */
        public Object doInBackground(final Object[] array) {
            try {
                Thread.sleep(this.delay);
                return true;
            }
            catch (InterruptedException ex) {
                return false;
            }
        }
        
        public void onPostExecute(final Object o) {
            if (this.activityRef != null) {
                final AuthenticationActivity authenticationActivity = this.activityRef.get();
                if (!ErrorReporter.isActivityGone(authenticationActivity)) {
                    this.progressDialog.dismiss();
                    switch (authenticationActivity.operation) {
                        // A mismatched repeat entry restarts creation from the first entry.
                        case 3: {
                            authenticationActivity.instructionText.setText(R.string.sec_txt_createpin);
                            authenticationActivity.firstPin = "";
                            authenticationActivity.operation = 2;
                            break;
                        }
                        case 7: {
                            authenticationActivity.instructionText.setText(R.string.sec_txt_createpin);
                            authenticationActivity.firstPin = "";
                            authenticationActivity.operation = 6;
                            break;
                        }
                        default: {
                            // Each wrong PIN lengthens the next wait
                            // 2000 ms, then 3500, then 5000, and so on, until the activity is
                            // created again without a saved state.
                            authenticationActivity.delayMillis += 1500;
                            break;
                        }
                    }
                    authenticationActivity.resetPin();
                    authenticationActivity.keyboardLayout.setEnabled(true);
                }
            }
        }
    }
}
