/*
 * Keeps lists of flags and, in collectValues, gathers the current string values of the regular
 * flags followed by the experiment ids.
 */
package ads.internal;

import ads.client.FlagManager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class FlagRegistry {

    private final List<Flag> loggedFlags = new ArrayList();
    private final List<Flag> flags = new ArrayList();
    private final List<Flag> pendingFlags = new ArrayList();

    public final List<String> collectValues() {
        List values = new ArrayList();
        for (Flag flag : this.flags) {
            String value = (String) FlagManager.getSettings().getFlagValue(flag);
            // TextUtils.isEmpty treats null and zero length alike, so a flag with no value or an
            // empty one adds nothing; the cast expects every flag added through addFlag to hold a
            // String.
            if (!TextUtils.isEmpty(value)) {
                values.add(value);
            }
        }
        values.addAll(ExperimentIds.getIds());
        return values;
    }

    public final void addFlag(Flag flag) {
        this.flags.add(flag);
    }

    public final void addPendingFlag(Flag flag) {
        this.loggedFlags.add(flag);
    }
}
