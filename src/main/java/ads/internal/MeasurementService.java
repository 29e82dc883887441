/*
 * Declares the measurement binder interface: user properties, conditional properties, ad unit
 * exposure timing, screen tracking, event logging, consent and generic bundle actions. Read
 * methods return strings, lists, maps or bundles, and write methods return nothing.
 */
package ads.internal;

import android.os.Bundle;
import android.os.IInterface;

import java.util.List;
import java.util.Map;

import wrapper.ObjectWrapper;

public interface MeasurementService extends IInterface {
    void setUserProperty(String p0, String p1, ObjectWrapper p2);

    void setConditionalUserProperty(Bundle p0);

    /**
     * beginAdUnitExposure and endAdUnitExposure each take one string and are meant to be called as
     * a pair.
     */
    void beginAdUnitExposure(String p0);

    int getMaxUserProperties(String p0);

    void endAdUnitExposure(String p0);

    List getConditionalUserProperties(String p0, String p1);

    void setCurrentScreen(ObjectWrapper p0, String p1, String p2);

    Map getUserProperties(String p0, String p1, boolean p2);

    String getCurrentScreenName();

    String getCurrentScreenClass();

    long generateEventId();

    String getGmpAppId();

    String getAppInstanceId();

    /**
     * performActionWithResult returns a Bundle, while performAction below sends one and returns
     * nothing.
     */
    Bundle performActionWithResult(Bundle p0);

    void setConsent(Bundle p0);

    String getAppIdOrigin();

    void logEvent(String p0, String p1, Bundle p2);

    void clearConditionalUserProperty(String p0, String p1, Bundle p2);

    void performAction(Bundle p0);
}
