/*
 * Most public methods here are aliases that reduce to a few working ones: the three-argument join,
 * joinResources, formatTitle and formatLabel, and the context-aware format. Label text is built
 * from the R.string.label_separator resource, so a label's look changes with the app's strings and
 * locale. The methods keep no state and can be used from any thread that may read resources.
 */
package util;

import android.content.Context;
import android.widget.TextView;

import com.service.secretary.R;

import java.util.Locale;

/**
 * String helpers shared by the screens. Null counts as empty everywhere, and the joins leave out
 * empty parts, so no separator is left dangling.
 */
public final class StringUtils {

    /**
     * Static helpers only; no instance is made.
     */
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        // Only null or length zero count; a text of spaces is not empty here.
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    /**
     * Unlike isEmpty, text made of spaces only counts as blank too.
     */
    public static boolean isBlank(CharSequence text) {
        // trim drops every leading and trailing character up to the space character, so tabs and
        // newlines count as blank too.
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isTextEmpty(TextView view) {
        return isEmpty(view.getText());
    }

    public static boolean hasText(TextView view) {
        return !isTextEmpty(view);
    }

    /**
     * Digits only; an empty text is not numeric.
     */
    public static boolean isNumeric(String text) {
        // matches must cover the whole string, and \d without flags accepts ASCII digits only, so
        // "12a" and "" are false.
        return text != null && text.matches("\\d+");
    }

    /**
     * Digits, optionally split by spaces or dashes, such as "12345" or "12-345".
     */
    public static boolean isPostalCode(String text) {
        // The text must start with a digit; after that digits, spaces and dashes may follow in any
        // order, so "1 -" passes as well.
        return text != null && text.matches("\\d[\\d -]*");
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal; null and any string are not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean isDifferent(String a, String b) {
        return !equals(a, b);
    }

    /**
     * Ignores case.
     */
    public static boolean equalsText(String a, String b) {
        // Null equals only null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Ignores case and surrounding spaces.
     */
    public static boolean isSameText(String a, String b) {
        // Trims both sides first, so " Abc " and "abc" are the same text.
        return equalsText(a == null ? null : a.trim(), b == null ? null : b.trim());
    }

    /**
     * A filter such as "image/*" matches every subtype; otherwise the types must be equal,
     * ignoring case.
     */
    public static boolean matchesMimeType(String mimeType, String filter) {
        // A null on either side never matches.
        if (mimeType == null || filter == null)
            return false;
        if (filter.endsWith("/*"))
            return mimeType.toLowerCase(Locale.ROOT).startsWith(filter.substring(0, filter.length() - 1).toLowerCase(Locale.ROOT));
        return mimeType.equalsIgnoreCase(filter);
    }

    public static String withFallback(String text, String fallback) {
        // An empty or null text gives the fallback.
        return isEmpty(text) ? fallback : text;
    }

    /**
     * Joins the non-empty parts with the separator: ("a", ", ", "") gives "a".
     */
    public static String join(String first, String separator, String second) {
        // With an empty first part the second is returned as is, and null or empty both give "",
        // so ("", "-", "b") gives "b" with no separator.
        if (isEmpty(first))
            return isEmpty(second) ? "" : second;
        if (isEmpty(second))
            return first;
        // Only reached with both parts non-empty, so the separator always sits between two real
        // values.
        return first.concat(separator).concat(second);
    }

    public static String join(String first, String second) {
        return join(first, " ", second);
    }

    /**
     * The label, the label separator, then the text as it is.
     */
    public static String join(Context context, String label, String text) {
        // The separator is appended with no space after it, unlike formatLabel, and the parts are
        // not checked for empty.
        return label.concat(context.getString(R.string.label_separator)).concat(text);
    }

    public static String join(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String joinLines(String first, String second) {
        return join(first, "\n", second);
    }

    public static String concatLines(String first, String second) {
        return joinLines(first, second);
    }

    public static String joinParagraphs(String first, String second) {
        return join(first, "\n\n", second);
    }

    public static String joinText(String first, String second) {
        return join(first, " ", second);
    }

    /**
     * Plain concatenation; null parts are left out.
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null)
                builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The resource strings in order, separated by a space.
     */
    public static String joinResources(Context context, int... resIds) {
        // Starting from "" lets the first string stand without a leading space; resources that
        // resolve to empty strings are skipped, so no double spaces appear.
        String text = "";
        for (int resId : resIds)
            text = join(text, " ", context.getString(resId));
        return text;
    }

    public static String formatMessage(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String getMessage(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String getResourceText(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String getString(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String getStrings(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String concatResources(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String combineStrings(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String joinResourceStrings(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String buildMessage(Context context, int... resIds) {
        return joinResources(context, resIds);
    }

    public static String format(String format, Object... args) {
        // Uses the default locale, unlike the context overload below.
        return String.format(format, args);
    }

    /** format filled with args; a label without a placeholder is joined with its one value, as formatLabel does. */
    public static String format(Context context, String format, Object... args) {
        // A single argument and a format with no '%' is taken as a label: ("Hours", 5) gives
        // "Hours" + separator + " 5" instead of dropping the value.
        if (args.length == 1 && format.indexOf('%') < 0)
            return formatLabel(context, format, String.valueOf(args[0]));
        // Numbers are formatted in the locale of the app's resource configuration.
        return String.format(context.getResources().getConfiguration().locale, format, args);
    }

    public static String format(Context context, int resId, Object... args) {
        // Goes straight to getString, so the label fallback above does not apply here, unlike
        // formatResource.
        return context.getString(resId, args);
    }

    public static String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    public static String formatText(Context context, String format, String value) {
        return format(context, format, value);
    }

    public static String formatResource(Context context, int resId, Object... args) {
        // Resolves the resource first, then takes the label-aware path above.
        return format(context, context.getString(resId), args);
    }

    public static String formatRes(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * "label" + separator + " " + value, for example "Hours: 5".
     */
    public static String formatLabel(Context context, String label, String value) {
        // The separator comes from formatTitle, then a space, then the value.
        return formatTitle(context, label).concat(" ").concat(value);
    }

    public static String formatLabel(Context context, int labelResId, String value) {
        return formatLabel(context, context.getString(labelResId), value);
    }

    public static String joinWithLabel(Context context, String label, String value) {
        return formatLabel(context, label, value);
    }

    public static String withPrefix(Context context, String prefix, String value) {
        return formatLabel(context, prefix, value);
    }

    public static String formatLabelValue(String label, String value) {
        // No separator resource here, just a space, and empty parts are left out.
        return join(label, " ", value);
    }

    public static String formatTitle(Context context, String title) {
        // A null title throws here, as concat is called on it.
        return title.concat(context.getString(R.string.label_separator));
    }

    public static String formatTitle(Context context, String title, String detail) {
        return formatLabel(context, title, detail);
    }

    public static String formatTitle(String title, String detail) {
        // " - " between title and detail; either may be empty without leaving the dash.
        return join(title, " - ", detail);
    }

    public static String formatTitleRes(Context context, int titleResId, String detail) {
        return formatTitle(context, context.getString(titleResId), detail);
    }

    public static String localize(Context context, String label) {
        return formatTitle(context, label);
    }

    /**
     * The group as a label in front of the note; without a group the note alone.
     */
    public static String formatNote(Context context, String group, String note) {
        // With both parts the result matches formatLabel; with only a group, the group stands
        // alone without a separator.
        return join(group, context.getString(R.string.label_separator).concat(" "), note);
    }

    public static String appendName(String text, String name) {
        return join(text, " - ", name);
    }

    public static String buildSubject(String group, String name) {
        return join(group, " - ", name);
    }

    public static String buildFileName(Context context, String congregation, String period) {
        return join(congregation, " ", period);
    }
}
