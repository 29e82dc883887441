/*
 * Binder-facing contract for app-wide ad settings such as volume, mute state, app identity and
 * initialization. MobileAdsSettingManagerProxy implements it on the calling side by sending each
 * call across a binder, and MobileAdsSettingManagerStub implements the receiving side by turning
 * transaction codes back into these methods.
 */
package ads.client;

import android.os.IInterface;

import java.util.List;

import ads.internal.AdapterCreator;
import ads.internal.InitializationListener;
import dynamic.WrappedObject;

public interface MobileAdsSettingManager extends IInterface {
    void setAppMuted(boolean muted);

    void setAdInspectorClosedListener(AdInspectorClosedListener adInspectorClosedListener);

    void showAdInspector(WrappedObject wrapper, String string);

    void setAppVolume(float volume);

    /**
     * Kept apart from setAppMuted; the proxy sends the two under different transaction codes, 17
     * and 4.
     */
    void setAdsMuted(boolean muted);

    void setAppSettings(AdapterCreator adapterCreator);

    void setPackageName(String packageName);

    void setAdDimensions(DimensionsParcel dimensionsParcel);

    void setAppVersion(String appVersion);

    void setAppIdListener(String string, WrappedObject wrapper);

    float getAppVolume();

    String getVersionString();

    void resetState();

    void setAppIdentifier(String appIdentifier);

    List getEntries();

    void initialize();

    boolean isMuted();

    void setInitializationListener(InitializationListener initializationListener);
}
