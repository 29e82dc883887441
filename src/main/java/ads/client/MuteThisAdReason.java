/*
 * Binder interface with a single call that returns a mute reason string and may fail with
 * RemoteException.
 */
package ads.client;

import android.os.IInterface;
import android.os.RemoteException;

public interface MuteThisAdReason extends IInterface {
    String getReason() throws RemoteException;
}
