package app.update;

import java.io.IOException;

import com.google.android.gms.auth.GoogleAuthException;

/**
 * IOException that carries either a message or a typed cause.
 */
public class LazyCauseException extends IOException
{

    /** 1 when built around a typed cause, 0 when built from a message. */
    public final int variant;

    public LazyCauseException(String detailMessage)
    {
        super(detailMessage);
        variant = 0;
    }

    /**
     * A null cause throws NullPointerException. initCause works only once, so the cause cannot be
     * replaced afterward.
     */
    public LazyCauseException(GoogleAuthException cause)
    {
        super();
        variant = 1;
        if (cause == null)
            throw new NullPointerException();
        initCause(cause);
    }

    @Override
    public Throwable getCause()
    {
        // Both getCause and getTypedCause return the same stored object.
        if (variant == 1)
            return getTypedCause();
        return super.getCause();
    }

    public GoogleAuthException getTypedCause()
    {
        return (GoogleAuthException) super.getCause();
    }

}
