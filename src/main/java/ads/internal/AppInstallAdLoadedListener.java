/*
 * Binder interface adding no methods to IInterface; only a type.
 */
package ads.internal;

import android.os.IInterface;

public interface AppInstallAdLoadedListener extends IInterface {
}
