/*
 * Adapts an AppEventCallback to the AppEventListenerStub type. Each onAppEvent call passes the
 * name and info unchanged to the source.
 */
package ads.internal;

import ads.client.AppEventListenerStub;
import events.AppEventCallback;

public final class ForwardingListener extends AppEventListenerStub {

    private final AppEventCallback source;

    public ForwardingListener(AppEventCallback source) {
        this.source = source;
    }

    @Override
    public final void onAppEvent(String name, String info) {
        this.source.onAppEvent(name, info);
    }
}
