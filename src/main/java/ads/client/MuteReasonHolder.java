/*
 * Fetches a mute reason string once at construction from a MuteThisAdReason, keeps the source
 * object, and returns the string from toString.
 */
package ads.client;

import android.os.RemoteException;

import app.ads2.AdLog;

public final class MuteReasonHolder {
    private final MuteThisAdReason muteThisAdReason;
    private final String reason;

    public MuteReasonHolder(MuteThisAdReason muteThisAdReason) {
        String reason;
        this.muteThisAdReason = muteThisAdReason;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            reason = muteThisAdReason.getReason();
        } catch (RemoteException e) {
            AdLog.errorThrowable("", e);
            reason = null;
        }
        this.reason = reason;
    }

    @Override
    public final String toString() {
        return this.reason;
    }
}
