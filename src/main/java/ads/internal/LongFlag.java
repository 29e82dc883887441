/*
 * Long flag read from JSON, from a Bundle under the prefixed key, or from SharedPreferences under
 * the bare key. Each source falls back to getValue().
 */
package ads.internal;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

final class LongFlag extends Flag {
    LongFlag(int dataType, String key, Long defaultValue, Long testValue) {
        super(1, key, defaultValue, testValue, null);
    }

    @Override // ads.internal.Flag
    public final Object fromJson(JSONObject json) {
        // optLong falls back to the unboxed getValue(), so that value must be non-null.
        return Long.valueOf(json.optLong(getKey(), ((Long) getValue()).longValue()));
    }

    @Override // ads.internal.Flag
    public final Object fromBundle(Bundle bundle) {
        // This check comes first since Bundle.getLong returns 0 for a missing key, which would
        // mask the fallback.
        if (bundle.containsKey("com.google.android.gms.ads.flag.".concat(getKey()))) {
            return Long.valueOf(bundle.getLong("com.google.android.gms.ads.flag.".concat(getKey())));
        }
        return (Long) getValue();
    }

    @Override // ads.internal.Flag
    public final Object fromPrefs(SharedPreferences prefs) {
        return Long.valueOf(prefs.getLong(getKey(), ((Long) getValue()).longValue()));
    }
}
