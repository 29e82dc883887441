/*
 * Compares two Bundles deeply: equal sizes, the same keys, and per key equal values, with nested
 * Bundles compared recursively and arrays compared element by element.
 */
package app.ads2;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.Objects;

/** Utility class to compare bundles. */
public final class BundleComparator {
  /** Checks whether two bundles are equal. Compares both keys and values. */
  public static boolean bundlesEqual(Bundle b1, Bundle b2) {
    if (b1 == null || b2 == null) {
      return b1 == null && b2 == null;
    }

    // With equal sizes, finding every key of b1 in b2 proves the key sets are the same, so b2's
    // keys need no separate pass.
    if (b1.size() != b2.size()) {
      return false;
    }

    for (String key : b1.keySet()) {
      if (!b2.containsKey(key)) {
        return false;
      }

      Object value1 = b1.get(key);
      Object value2 = b2.get(key);
      if (value1 == null || value2 == null) {
        if (value1 != value2) {
          return false;
        }
        continue;
      }

      if (value1 instanceof Bundle) {
        if (!(value2 instanceof Bundle) || !bundlesEqual((Bundle) value1, (Bundle) value2)) {
          return false;
        }
      } else if (value1.getClass().isArray()) {
        // Arrays are read through reflection, so primitive arrays work, but elements are boxed:
        // int[]{1} against long[]{1L} gives Integer 1 and Long 1, which are not equal.
        int value1Length = Array.getLength(value1);
        if (!value2.getClass().isArray() || value1Length != Array.getLength(value2)) {
          return false;
        }

        for (int i = 0; i < value1Length; ++i) {
          // Elements that are themselves arrays or Bundles go through Objects.equals, not this
          // method.
          if (!Objects.equals(Array.get(value1, i), Array.get(value2, i))) {
            return false;
          }
        }
      } else if (!value1.equals(value2)) {
        return false;
      }
    }

    return true;
  }
}
