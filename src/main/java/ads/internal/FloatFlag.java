/*
 * Float flag read from JSON, from a Bundle under the prefixed key, or from SharedPreferences under
 * the bare key. Each source falls back to getValue() when the key is absent.
 */
package ads.internal;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

final class FloatFlag extends Flag {
    FloatFlag(int dataType, String key, Float defaultValue, Float testValue) {
        super(1, key, defaultValue, testValue, null);
    }

    @Override // ads.internal.Flag
    public final Object fromJson(JSONObject json) {
        // optDouble yields a double, which is narrowed to float, so very precise JSON numbers lose
        // digits.
        return Float.valueOf((float) json.optDouble(getKey(), ((Float) getValue()).floatValue()));
    }

    @Override // ads.internal.Flag
    public final Object fromBundle(Bundle bundle) {
        // containsKey is checked first because Bundle.getFloat returns 0 for a missing key, which
        // would hide the fallback value.
        if (bundle.containsKey("com.google.android.gms.ads.flag.".concat(getKey()))) {
            return Float.valueOf(bundle.getFloat("com.google.android.gms.ads.flag.".concat(getKey())));
        }
        return (Float) getValue();
    }

    @Override // ads.internal.Flag
    public final Object fromPrefs(SharedPreferences prefs) {
        return Float.valueOf(prefs.getFloat(getKey(), ((Float) getValue()).floatValue()));
    }
}
