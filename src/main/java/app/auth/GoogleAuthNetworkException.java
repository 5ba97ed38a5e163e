package app.auth;

import app.googleauth.GoogleAuthIOException;

import app.update.LazyCauseException;

/**
 * Wraps a GoogleAuthIOException so it can pass through code that throws LazyCauseException.
 */
public class GoogleAuthNetworkException extends LazyCauseException {
    public GoogleAuthNetworkException(GoogleAuthIOException typedCause) {
        super(typedCause);
    }

    /**
     * The cast holds because the constructor only accepts a GoogleAuthIOException.
     */
    @Override
    public GoogleAuthIOException getTypedCause() {
        return (GoogleAuthIOException) super.getTypedCause();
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
