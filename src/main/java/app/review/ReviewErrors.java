/*
 * Holds two lookup tables keyed by the same two negative error codes: one maps each code to a
 * readable message, the other to the constant's name. Any other code maps to null in both.
 */
package app.review;

import java.util.HashMap;
import java.util.Map;

public final class ReviewErrors {

    /**
     * An error Play Store is not installed or not the official version.
     */
    private static final int
            PLAY_STORE_NOT_FOUND = -1;

    /**
     * An error the ReviewInfo is invalid.
     */
    private static final int
            INVALID_REQUEST = -2;

    public final static Map<Integer, String> messages =
            new HashMap<Integer, String>();

    static {
        messages.put(PLAY_STORE_NOT_FOUND
                , "The Play Store app is either not installed or not the official version.");
        messages.put(INVALID_REQUEST
                , "Call first requestReviewFlow to get the ReviewInfo.");
    }

    public final static Map<Integer, String> codeNames =
            new HashMap<Integer, String>();

    static {
        codeNames.put(PLAY_STORE_NOT_FOUND, "PLAY_STORE_NOT_FOUND");
        codeNames.put(INVALID_REQUEST, "INVALID_REQUEST");
    }
}
