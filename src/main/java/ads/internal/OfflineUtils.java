/*
 * Binder interface to initialize with a wrapper and OfflineParams, pass an Intent, and destroy.
 */
package ads.internal;

import android.content.Intent;
import android.os.IInterface;

import offline.OfflineParams;
import wrapper.ObjectWrapper;

public interface OfflineUtils extends IInterface {
    void initialize(ObjectWrapper wrapper, OfflineParams params);

    void handleIntent(Intent intent);

    void destroy();
}
