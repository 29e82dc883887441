/*
 * Sends one ping on its own thread: each entry of the map given at construction becomes a query
 * parameter on a fixed reporting URL, and the finished URL string goes to PingSender.sendPing.
 */
package app.ads;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

final class BeaconThread extends Thread {
    final Map queryParams;

    BeaconThread(AdClient client, Map map) {
        this.queryParams = map;
    }

    @Override
    public final void run() {
        Map queryParam = this.queryParams;
        Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
        for (String key : (Set<String>) queryParam.keySet()) {
            // Each value is cast to String, so a non-String value in the map throws
            // ClassCastException and no ping is sent.
            String value = (String) queryParam.get(key);
            builder.appendQueryParameter(key, value);
        }
        PingSender.sendPing(builder.build().toString());
    }
}
