/*
 * Resources subclass whose formatted getString recovers from a mismatch between a format
 * conversion and its argument. It retries after replacing the failing conversion with %s.
 */
package app.core;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import text.StringBuilders;

import java.util.IllegalFormatConversionException;

public class FormatFixResources extends Resources {
  public FormatFixResources(ResourcesWrapperContext context,
      AssetManager assets, DisplayMetrics metrics, Configuration config) {
    super(assets, metrics, config);
  }

  @Override
  @SuppressWarnings("deprecation")
  public String getString(int id, Object... formatArgs) {
    try {
      return super.getString(id, formatArgs);
    } catch (IllegalFormatConversionException ex) {
      Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", ex);
      // Builds the pattern "%" plus the failing conversion character and rewrites every match to
      // %s. For example, "%d" given a String argument fails with conversion 'd' and becomes "%s",
      // which formats the argument through toString.
      String fixedFormat = getString(id).replaceAll(StringBuilders.create("%").append(ex.getConversion()).toString(), "%s");
      // Formats with the locale from this object's own configuration, so the output follows that
      // configuration.
      return String.format(getConfiguration().locale, fixedFormat, formatArgs);
    }
  }
}
