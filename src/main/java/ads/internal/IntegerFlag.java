/*
 * Integer flag read from JSON, from a Bundle under the prefixed key, or from SharedPreferences
 * under the bare key. Each source falls back to getValue().
 */
package ads.internal;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

final class IntegerFlag extends Flag {
    IntegerFlag(int dataType, String key, Integer defaultValue, Integer testValue) {
        super(1, key, defaultValue, testValue, null);
    }

    @Override // ads.internal.Flag
    public final Object fromJson(JSONObject json) {
        return Integer.valueOf(json.optInt(getKey(), ((Integer) getValue()).intValue()));
    }

    @Override // ads.internal.Flag
    public final Object fromBundle(Bundle bundle) {
        // This check comes first since Bundle.getInt returns 0 for a missing key, which would be
        // indistinguishable from a stored 0.
        if (bundle.containsKey("com.google.android.gms.ads.flag.".concat(getKey()))) {
            return Integer.valueOf(bundle.getInt("com.google.android.gms.ads.flag.".concat(getKey())));
        }
        return (Integer) getValue();
    }

    @Override // ads.internal.Flag
    public final Object fromPrefs(SharedPreferences prefs) {
        // getValue() is auto-unboxed here, so it must not be null.
        return Integer.valueOf(prefs.getInt(getKey(), (Integer) getValue()));
    }
}
