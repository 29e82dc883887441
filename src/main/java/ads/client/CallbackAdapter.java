/*
 * Adapts AdCallbackBase callbacks onto an optional ValueCallback, delivering a fixed value on
 * success and a parcel's payload on result.
 */
package ads.client;

import sdk.ValueCallback;

public final class CallbackAdapter extends AdCallbackBase {
    private final ValueCallback listener;
    private final Object value;

    public CallbackAdapter(ValueCallback valueCallback, Object obj) {
        this.listener = valueCallback;
        this.value = obj;
    }

    @Override
    public final void notifySuccess() {
        ValueCallback valueCallback = this.listener;
        if (valueCallback != null) {
            Object obj = this.value;
            // Success is reported only when both the callback and the stored value are non-null;
            // otherwise the call is dropped without notice.
            if (obj != null) {
                valueCallback.onSuccess(obj);
            }
        }
    }

    @Override
    public final void notifyResult(AdRequestParcel adRequestParcel) {
        ValueCallback valueCallback = this.listener;
        if (valueCallback != null) {
            // Unlike notifySuccess, the payload is passed on without a null check of its own.
            valueCallback.onResult(adRequestParcel.getPayload());
        }
    }
}
