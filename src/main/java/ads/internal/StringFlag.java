/*
 * String-valued flag whose three readers look up its key and fall back to getValue, the default or
 * test value, when the key is absent.
 */
package ads.internal;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

final class StringFlag extends Flag {

    StringFlag(int i, String key, String defaultVal, String testVal) {
        super(1, key, defaultVal, testVal, null);
    }

    @Override
    public final Object fromJson(JSONObject json) {
        return json.optString(getKey(), (String) getValue());
    }

    @Override
    public final Object fromBundle(Bundle bundle) {
        // Bundle keys carry a fixed prefix, so key "k" is looked up as
        // com.google.android.gms.ads.flag.k; a present key mapped to null returns null, not the
        // fallback.
        if (bundle.containsKey("com.google.android.gms.ads.flag.".concat(getKey()))) {
            return bundle.getString("com.google.android.gms.ads.flag.".concat(getKey()));
        }
        return (String) getValue();
    }

    @Override
    public final Object fromPrefs(SharedPreferences prefs) {
        return prefs.getString(getKey(), (String) getValue());
    }
}
