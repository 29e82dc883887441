package V3;

import java.util.EventListener;

/**
 * Receives the RichEditor page's events; called on the WebView's script bridge thread.
 */
public interface JsListener extends EventListener {
    /**
     * This runs off the main thread, so any work that touches views has to be posted to it.
     */
    void onJsEvent(JsEvent event);
}
