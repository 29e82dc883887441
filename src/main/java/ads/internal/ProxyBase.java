/*
 * Base for binder client proxies. It keeps the remote IBinder and its descriptor, and it builds
 * request parcels that start with the descriptor token. Calls are sent synchronously:
 * transactForReply hands the reply back to the caller, and transactVoid discards it.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        // The token goes first so the stub's enforceInterface can check it before any arguments.
        // Callers append their arguments after it.
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    /**
     * The data parcel is recycled in the finally block. On success, the returned reply belongs to
     * the caller, who must read and recycle it.
     */
    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, data, reply, 0);
                // readException rethrows any exception the remote wrote into the reply, so an
                // error never comes back as a normal result.
                reply.readException();
                return reply;
            } catch (RuntimeException exception) {
                reply.recycle();
                throw exception;
            }
        } finally {
            data.recycle();
        }
    }

    protected final void transactVoid(int code, Parcel data) throws RemoteException {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
            }
        } finally {
            data.recycle();
        }
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }
}
