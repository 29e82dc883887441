package ads.client;

import android.os.IInterface;

import java.util.List;

import ads.internal.AdapterCreator;
import ads.internal.InitializationListener;
import dynamic.WrappedObject;

/**
 * Settings calls made across a binder. The method order here carries no meaning; the transaction
 * codes live in the proxy and in the stub's switch.
 */
public interface MobileAdsSettingManager extends IInterface {
    void setAppMuted(boolean booleanValue);

    void setAdInspectorClosedListener(AdInspectorClosedListener adInspectorClosedListener);

    void showAdInspector(WrappedObject wrapper, String string);

    void setAppVolume(float floatValue);

    void setAdsMuted(boolean booleanValue);

    void setAppSettings(AdapterCreator adapterCreator);

    void setPackageName(String string);

    void setAdDimensions(DimensionsParcel dimensionsParcel);

    void setAppVersion(String string);

    void setAppIdListener(String string, WrappedObject wrapper);

    float getAppVolume();

    String getVersionString();

    void resetState();

    void setAppIdentifier(String string);

    /**
     * Holds EntryParcel items when it comes through the proxy.
     */
    List getEntries();

    void initialize();

    boolean isMuted();

    void setInitializationListener(InitializationListener initializationListener);
}
