/*
 * Implements LoadResultCallback by handing the value inside each ResultHolder to an
 * AdEventListener. A RemoteException thrown by the delegate is logged with an empty message and
 * does not reach the caller of onResult.
 */
package ads.internal;

import android.os.RemoteException;
import mediation.LoadResultCallback;
import results.ResultHolder;
import app.ads2.AdLog;

final class AdEventForwarder implements LoadResultCallback {

    final AdEventListener delegate;
    final MediationAdapterListener listener;

    AdEventForwarder(AdHost owner, AdEventListener delegate, MediationAdapterListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public final void onResult(ResultHolder result) {
        try {
            delegate.deliver(result.getValue());
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
        }
    }
}
