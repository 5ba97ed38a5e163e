package app.auth;

import com.google.android.gms.auth.UserRecoverableAuthException;

import app.update.LazyCauseException;

/**
 * Wraps a UserRecoverableAuthException so it can pass through code that throws LazyCauseException.
 */
public class GoogleAuthNetworkException extends LazyCauseException {
    public GoogleAuthNetworkException(UserRecoverableAuthException typedCause) {
        super(typedCause);
    }

    /**
     * The cast holds because the constructor only accepts a UserRecoverableAuthException.
     */
    @Override
    public UserRecoverableAuthException getTypedCause() {
        return (UserRecoverableAuthException) super.getTypedCause();
    }

    /**
     * Gets the cause for this throwable.
     *
     * @return The typed cause returned by {@link #getTypedCause()}.
     */
    @Override
    public Throwable getCause() {
        return getTypedCause();
    }
}
