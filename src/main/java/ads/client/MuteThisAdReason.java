package ads.client;

import android.os.IInterface;

/**
 * A single binder call that returns the reason text, possibly null.
 */
public interface MuteThisAdReason extends IInterface {
    String getReason();
}
