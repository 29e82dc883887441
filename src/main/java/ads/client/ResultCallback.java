/*
 * Completion hook for initialization. When results arrive, it marks the AdManagerService as no
 * longer initializing and as initialized, and drains its pending CompletionListener list. It
 * converts the results once to a CompletionStatus and passes that same status to every drained
 * listener.
 */
package ads.client;

import ads.internal.ResultsCallbackStub;
import completion.CompletionListener;
import completion.CompletionStatus;

import java.util.ArrayList;
import java.util.List;

final class ResultCallback extends ResultsCallbackStub
{

    ResultCallback(AdManagerService service, ConstantsHolder holder)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onResultsLoaded(List list)
    {
        List pending;
        // Take and clear the pending listeners under the lock, then notify them outside it.
        synchronized (AdManagerService.getLock(service))
        {
            AdManagerService.setInitializing(service, false);
            AdManagerService.setInitialized(service, true);
            // Because the loop works on a copy, listeners added to the service after this block go
            // into the cleared list and are not reached by this loop.
            pending = new ArrayList(AdManagerService.getPendingListeners(service));
            AdManagerService.getPendingListeners(service).clear();
        }
        CompletionStatus status = AdManagerService.toCompletionStatus(list);
        int count = pending.size();
        for (int i = 0; i < count; i++)
        {
            ((CompletionListener)pending.get(i)).onComplete(status);
        }
    }

    final AdManagerService service;
}
