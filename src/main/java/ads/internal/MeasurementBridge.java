/*
 * Adapts the MeasurementBase API onto a MeasurementDelegate. Each call is forwarded with the same
 * arguments, and the delegate's result is returned unchanged. The only translation is for
 * WrappedObject parameters: they are unwrapped through ObjectUnwrapper before the delegate sees
 * them, and a null wrapper is passed on as null rather than being unwrapped. The bridge keeps no
 * state besides the delegate, so the ordering and threading rules are the delegate's own.
 */
package ads.internal;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import wrapper.WrappedObject;
import wrapper.ObjectUnwrapper;
import analytics.MeasurementDelegate;

public final class MeasurementBridge extends MeasurementBase {

    private final MeasurementDelegate delegate;

    MeasurementBridge(MeasurementDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void setUserProperty(String origin, String key, WrappedObject value) {
        // The delegate receives the unwrapped object itself, so the value's type is whatever the
        // calling side wrapped.
        delegate.setUserProperty(origin, key, value != null ? ObjectUnwrapper.unwrap(value) : null);
    }

    @Override
    public final void setConditionalUserProperty(Bundle bundle) {
        delegate.setConditionalUserProperty(bundle);
    }

    @Override
    public final void beginSession(String origin) {
        delegate.beginSession(origin);
    }

    @Override
    public final int getMaxUserProperties(String origin) {
        return delegate.getMaxUserProperties(origin);
    }

    @Override
    public final void endSession(String origin) {
        delegate.endSession(origin);
    }

    @Override
    public final List getConditionalUserProperties(String origin, String filter) {
        return delegate.getConditionalUserProperties(origin, filter);
    }

    @Override
    public final void setCurrentScreen(WrappedObject activity, String name, String clazz) {
        // The unwrapped object is cast to Activity, so wrapping anything else throws
        // ClassCastException here before the delegate is reached. A null wrapper yields a null
        // activity.
        Activity activity_unwrapped = (Activity) (activity != null ? ObjectUnwrapper.unwrap(activity) : null);
        delegate.setCurrentScreen(activity_unwrapped, name, clazz);
    }

    @Override
    public final Map getUserProperties(String origin, String filter, boolean includeAll) {
        return delegate.getUserProperties(origin, filter, includeAll);
    }

    @Override
    public final String getAppInstanceId() {
        return delegate.getAppInstanceId();
    }

    @Override
    public final String getGmpAppId() {
        return delegate.getGmpAppId();
    }

    @Override
    public final long getCurrentTimeMillis() {
        return delegate.getCurrentTimeMillis();
    }

    @Override
    public final String getCurrentScreenName() {
        return delegate.getCurrentScreenName();
    }

    @Override
    public final String getCurrentScreenClass() {
        return delegate.getCurrentScreenClass();
    }

    @Override
    public final Bundle performAction(Bundle bundle) {
        // The Bundle returned is the delegate's own result, with no copying or checks added here.
        return delegate.performAction(bundle);
    }

    @Override
    public final void setDefaultEventParameters(Bundle bundle) {
        delegate.setDefaultEventParameters(bundle);
    }

    @Override
    public final String getAppName() {
        return delegate.getAppName();
    }

    @Override
    public final void logEvent(String origin, String name, Bundle params) {
        delegate.logEvent(origin, name, params);
    }

    @Override
    public final void clearConditionalUserProperty(String origin, String name, Bundle params) {
        delegate.clearConditionalUserProperty(origin, name, params);
    }

    @Override
    public final void setConsent(Bundle params) {
        delegate.setConsent(params);
    }
}
