/*
 * Base for typed configuration values: each flag carries a type code, a key and two fallback
 * values, and registers itself with FlagManager as pending as soon as it is constructed. getValue
 * picks the test value when the manager's settings report test mode and the default otherwise;
 * subclasses read the same key from JSON, a Bundle or SharedPreferences. The static factories
 * build concrete flags, and the experiment-id factory also adds its flag to the manager's regular
 * list.
 */
package ads.internal;

import ads.client.FlagManager;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class Flag {
    private final int type;
    private final String key;
    private final Object defaultValue;
    private final Object testValue;

    Flag(int type, String key, Object defaultValue, Object testValue, ConstructorMarker marker) {
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
        this.testValue = testValue;
        // Registration happens in the constructor, so creating any subclass instance enrolls it
        // with no separate register step.
        FlagManager.getInstance().addPendingFlag(this);
    }

    public static Flag createFloatFlag(int i, String key, float defaultValue, float testValue) {
        return new FloatFlag(1, key, defaultValue, testValue);
    }

    public static Flag createIntFlag(int i, String key, int defaultValue, int testValue) {
        return new IntegerFlag(1, key, defaultValue, testValue);
    }

    public static Flag createLongFlag(int i, String key, long defaultValue, long testValue) {
        return new LongFlag(1, key, defaultValue, testValue);
    }

    public static Flag createExperimentIdFlag(int i, String str) {
        StringFlag stringFlag = new StringFlag(1, "gads:sdk_core_constants:experiment_id", null, null);
        FlagManager.getInstance().addFlag(stringFlag);
        return stringFlag;
    }

    public final int getType() {
        return this.type;
    }

    protected abstract Object fromJson(JSONObject json);

    public abstract Object fromBundle(Bundle bundle);

    protected abstract Object fromPrefs(SharedPreferences sharedPreferences);

    public final Object getValue() {
        if (!FlagManager.getSettings().isTestMode()) {
            return this.defaultValue;
        }
        return this.testValue;
    }

    public final String getKey() {
        return this.key;
    }
}
