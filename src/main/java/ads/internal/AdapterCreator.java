/*
 * Binder interface of four lookups, each keyed by a class name string.
 */
package ads.internal;

import android.os.IInterface;

public interface AdapterCreator extends IInterface {
    IMediationAdapterService getAdapter(String className);

    boolean isSupportedClass(String className);

    AdRequestService getAdapterInfo(String className);

    boolean hasAdapterClass(String className);
}
