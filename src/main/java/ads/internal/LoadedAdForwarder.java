package ads.internal;

import android.os.RemoteException;
import mediation.LoadResultCallback;
import results.ResultHolder;
import app.ads2.AdLog;

/**
 * Passes a load result to the delegate; a RemoteException from the delegate is logged and
 * swallowed. Owner and listener are only stored.
 */
final class LoadedAdForwarder implements LoadResultCallback {

    final AdHost owner;

    final LoadedAdCallback delegate;
    final MediationAdapterListener listener;

    LoadedAdForwarder(AdHost owner, LoadedAdCallback delegate, MediationAdapterListener listener) {
        this.delegate = delegate;
        this.listener = listener;
        this.owner = owner;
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
