/*
 * Base for binder services. It registers itself as the local interface for its descriptor and
 * routes incoming calls to handleTransaction, which subclasses override.
 */
package ads.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class StubBase extends Binder implements IInterface {

    protected StubBase(String descriptor) {
        // Registering here makes queryLocalInterface return this object, so same-process callers
        // use it directly.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes past the last user transaction go to Binder first
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface checks the descriptor token at the front of data before
            // handleTransaction reads any arguments.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handleTransaction(code, data, reply, flags);
    }

    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }
}
