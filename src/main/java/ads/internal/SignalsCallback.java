/*
 * Binder interface with no methods, used as the callback type passed to initialize.
 */
package ads.internal;

import android.os.IInterface;

public interface SignalsCallback extends IInterface {}
