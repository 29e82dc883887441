/*
 * Captures a service and a context so AdManagerService.startWithContext can run later on whatever
 * thread executes this Runnable; the third argument of that call is always null.
 */
package ads.client;

import android.content.Context;

public final class StartWithContextRunnable
    implements Runnable
{

    public StartWithContextRunnable(AdManagerService service, Context context, String s)
    {
        this.service = service;
        this.context = context;
    }

    @Override
    public final void run()
    {
        AdManagerService.startWithContext(service, context, null);
    }

    public final Context context;
    public final AdManagerService service;
}
