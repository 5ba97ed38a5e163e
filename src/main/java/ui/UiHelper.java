package ui;

import android.content.Context;

import java.util.Locale;

import util.StringUtils;

/**
 * Texts shown by the report cards.
 */
public final class UiHelper {

    /**
     * The progress as a percentage ("75%"), or, with a total other than -1, as a count over the
     * total ("3/12"). A label, when given, is put before the value.
     */
    public static String formatProgress(int progress, int total, String label, Context context) {
        String value = total == -1 ? String.format(Locale.getDefault(), "%d%%", progress)
                : progress + "/" + total;
        return label == null ? value : StringUtils.formatLabel(context, label, value);
    }
}
