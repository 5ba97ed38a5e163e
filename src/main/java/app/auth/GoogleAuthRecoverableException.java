package app.auth;

import app.googleauth.UserRecoverableAuthException;

/**
 * Also a GoogleAuthNetworkException, so its handlers catch this too; catch this type first to
 * handle it separately.
 */
public class GoogleAuthRecoverableException extends GoogleAuthNetworkException {
    public GoogleAuthRecoverableException(UserRecoverableAuthException typedCause) {
        super(typedCause);
    }

    @Override
    public UserRecoverableAuthException getTypedCause() {
        return (UserRecoverableAuthException) super.getTypedCause();
    }
    
    
    @Override
    public Throwable getCause() {
        return getTypedCause();
    }
}
