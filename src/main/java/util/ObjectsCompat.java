/*
 * Helpers for null-tolerant equality and for hashing several values at once.
 */
package util;

import android.os.Build;

import java.util.Arrays;

public class ObjectsCompat {

  public static boolean areEqual(Object lhs, Object rhs) {
    if (Build.VERSION.SDK_INT >= 19) {
      // Two nulls are equal; a null lhs never calls equals.
      return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }

    return lhs == rhs || (lhs != null && lhs.equals(rhs));
  }

  public static int hash(Object... objects) {
    return Arrays.hashCode(objects);
  }
}
