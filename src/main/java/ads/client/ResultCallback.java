package ads.client;

import ads.internal.ResultsCallbackStub;
import completion.CompletionListener;
import completion.CompletionStatus;

import java.util.ArrayList;
import java.util.List;

final class ResultCallback extends ResultsCallbackStub
{

    ResultCallback(AdManagerService AdManagerService1, ConstantsHolder holder)
    {
        super();
        AdManagerService = AdManagerService1;
    }

    @Override
    public final void onResultsLoaded(List list)
    {
        List pending;
        // Take and clear the pending listeners under the lock, then notify them outside it.
        synchronized (AdManagerService.getLock(AdManagerService))
        {
            // Both flags change together under the lock, so a reader holding it never sees both
            // set.
            AdManagerService.setInitializing(AdManagerService, false);
            AdManagerService.setInitialized(AdManagerService, true);
            pending = new ArrayList(AdManagerService.getPendingListeners(AdManagerService));
            AdManagerService.getPendingListeners(AdManagerService).clear();
        }
        // Status is built outside the lock. Listeners added after the clear are not part of this
        // snapshot.
        CompletionStatus status = AdManagerService.toCompletionStatus(list);
        int count = pending.size();
        for (int i = 0; i < count; i++)
        {
            ((CompletionListener)pending.get(i)).onComplete(status);
        }
    }

    final AdManagerService AdManagerService;
}
