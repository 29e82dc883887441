package ads.client;

import android.content.Context;

public final class ContextRunnableB
    implements Runnable
{

    /**
     * Defers the service's context-based preparation to whichever thread or executor runs it.
     */
    public ContextRunnableB(AdManagerService AdManagerService, Context context, String s)
    {
        this.AdManagerService = AdManagerService;
        this.context = context;
    }

    @Override
    public final void run()
    {
        AdManagerService.prepareWithContext(AdManagerService, context, null);
    }

    public final Context context;
    public final AdManagerService AdManagerService;
}
