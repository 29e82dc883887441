/*
 * Binder interface that exposes an ad's attribution text and an untyped list of attribution
 * entries; either call may throw RemoteException.
 */
package ads.internal;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AttributionInfo extends IInterface {
    String getAttributionText() throws RemoteException;
    List getAttributionList() throws RemoteException;
}
