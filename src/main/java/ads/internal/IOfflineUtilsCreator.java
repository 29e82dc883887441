/*
 * Binder factory interface producing OfflineUtils from a wrapped context, an adapter creator and a
 * version number.
 */
package ads.internal;

import android.os.IInterface;

import wrapper.IObjectWrapper;

public interface IOfflineUtilsCreator extends IInterface {

    OfflineUtils createOfflineUtils(IObjectWrapper originalContext, AdapterCreator adapterCreator, int version);
}
