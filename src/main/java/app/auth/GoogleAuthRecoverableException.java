/*
 * Narrows the wrapped cause to GooglePlayServicesAvailabilityException. The casts in getTypedCause
 * hold because the only constructor takes that type, and getCause returns the same typed cause.
 */
package app.auth;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

public class GoogleAuthRecoverableException extends GoogleAuthNetworkException {
    public GoogleAuthRecoverableException(GooglePlayServicesAvailabilityException typedCause) {
        super(typedCause);
    }

    @Override
    public GooglePlayServicesAvailabilityException getTypedCause() {
        return (GooglePlayServicesAvailabilityException) super.getTypedCause();
    }
    
    
    @Override
    public Throwable getCause() {
        return getTypedCause();
    }
}
