/*
 * Appends a string resource, then the prefix, then the suffix, in that order.
 */
package app.db;

import android.content.Context;

public final class ResourceTextUtil {

	public static void appendResourceString(Context context, int resId, StringBuilder builder, String prefix, String suffix) {
		String title = context.getString(resId);
		builder.append(title);
		builder.append(prefix);
		builder.append(suffix);
	}
}
