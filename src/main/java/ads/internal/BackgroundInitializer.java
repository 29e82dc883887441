/*
 * A lazily created shared instance; each instance starts at most one background thread, which runs
 * a ThreadTask given the instance, context and key.
 */
package ads.internal;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundInitializer {

    private static BackgroundInitializer instance = null;
    private final AtomicBoolean started = new AtomicBoolean(false);

    BackgroundInitializer(){}

    public static BackgroundInitializer getInstance() {
        if(BackgroundInitializer.instance == null) {
            BackgroundInitializer.instance = new BackgroundInitializer();
        }
        return BackgroundInitializer.instance;
    }

    public final Thread start(Context context, String key) {
        // compareAndSet lets only the first start call through. Every later call returns null
        // instead of a thread.
        if(!started.compareAndSet(false, true)) {
            return null;
        }

        Thread thread = new Thread(new ThreadTask(this, context, key));
        thread.start();
        return thread;
    }
}
