package text;

/**
 * Small StringBuilder helpers.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    /**
     * A builder that already holds the given text.
     */
    public static StringBuilder create(String text) {
        return new StringBuilder(text);
    }

    /**
     * Appends the parts in order and returns the same builder.
     */
    public static StringBuilder appendAll(StringBuilder builder, String... parts) {
        for (String part : parts)
            builder.append(part);
        return builder;
    }
}
