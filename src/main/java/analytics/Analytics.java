package analytics;

import android.content.Context;
import android.util.Log;

/** Records which parts of the app are used. */
public final class Analytics {
	public static void logEvent(Context context, String event) {
		Log.i("Analytics", event);
	}
}
