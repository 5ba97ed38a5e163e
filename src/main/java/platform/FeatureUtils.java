package platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Utility methods for checking which Android features are supported.
 */
public final class FeatureUtils {

  public static Boolean watchCache; // NULL means cached value hasn't been computed yet
  public static Boolean cnGoogleCache; // NULL means cached value hasn't been computed yet
  public static Boolean thirdCache; // NULL means cached value hasn't been computed yet

  /**
   * Determines if the device is Android Wear.
   */
  @TargetApi(20) // We check the SDK so it's okay.
  public static boolean isWatch(Context context) {
    // The result is computed once and then reused for the life of the process, so the context is
    // only consulted on the first call.
    if (watchCache == null) {
      watchCache =
          Build.VERSION.SDK_INT >= 20
              && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    return watchCache;
  }

  /**
   * Returns whether the device is a watch running below API level 24, or a watch with the
   * "cn.google" system feature for which {@link PlatformVersion#isAtLeastO()} is false.
   */
  @TargetApi(26) // We check the SDK so it's okay.
  public static boolean isSupportedWatch(Context context) {
    if (isWatch(context)) {
      // Check device SDK.
      if (Build.VERSION.SDK_INT >= 24) {
        if (cnGoogleCache == null) {
          // This cache is filled only on the path for watches at API 24 or higher.
          cnGoogleCache =
              Build.VERSION.SDK_INT >= 21 && context.getPackageManager().hasSystemFeature("cn.google");
        }
        // At API 24 or higher, a watch counts only if it has "cn.google" and isAtLeastO() is
        // false.
        if (!cnGoogleCache || PlatformVersion.isAtLeastO()) {
          return false;
        }
      }
      // Watches below API 24 pass without further checks.
      return true;
    } else {
      return false;
    }
  }
}
