/*
 * Closes an AdClient unless the latch is counted down within timeoutMillis. The constructor starts
 * the thread itself, so counting down latch is how another party cancels the timeout. Only a weak
 * reference to the client is kept, so a client that has been collected is not closed and timedOut
 * stays false.
 */
package app.ads;

import com.google.android.gms.common.util.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@VisibleForTesting
final class TimeoutWatchdog extends Thread {
    final CountDownLatch latch;
    private final long timeoutMillis;
    private final WeakReference<AdClient> clientRef;
    boolean timedOut;

    public TimeoutWatchdog(AdClient client, long timeoutMillis) {
        this.clientRef = new WeakReference<>(client);
        this.timeoutMillis = timeoutMillis;
        this.latch = new CountDownLatch(1);
        this.timedOut = false;
        start();
    }

    private final void fireTimeout() {
        AdClient client = this.clientRef.get();
        if (client != null) {
            client.close();
            this.timedOut = true;
        }
    }

    @Override
    public final void run() {
        try {
            // await returns false once the time runs out; an interrupt is handled the same way as
            // a timeout.
            if (!this.latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
                fireTimeout();
            }
        } catch (InterruptedException e) {
            fireTimeout();
        }
    }
}
