/*
 * Binder-capable callback interface reporting a custom click on a template ad, together with a
 * name string.
 */
package ads.internal;

import android.os.IInterface;

public interface CustomClickListener extends IInterface {
    void onCustomClick(NativeCustomTemplateAd ad, String name);
}
