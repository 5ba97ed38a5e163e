package support;

/**
 * Enum values kept as ints: a value is its ordinal plus one, so 0 never stands for a value.
 */
public final class EnumValues {

    /**
     * Value 1 gives ordinal 0, value 2 gives 1 and so on.
     */
    public static int ordinal(int value) {
        return value - 1;
    }

    /**
     * The inverse of ordinal: a stored ordinal 0..7 gives the value 1..8.
     */
    public static int fromOrdinal(int ordinal) {
        return ordinal + 1;
    }
}
