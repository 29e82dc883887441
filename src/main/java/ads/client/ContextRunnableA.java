package ads.client;

import android.content.Context;

/**
 * Defers the service's context-based start to whichever thread or executor runs it.
 */
public final class ContextRunnableA
    implements Runnable
{

    public ContextRunnableA(AdManagerService adservice, Context context, String s)
    {
        AdManagerService = adservice;
        this.context = context;
    }

    @Override
    public final void run()
    {
        AdManagerService.startWithContext(AdManagerService, context, null);
    }

    public final Context context;
    public final AdManagerService AdManagerService;
}
