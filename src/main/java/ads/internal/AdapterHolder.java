/*
 * An AdapterCallback that holds the SignalsCallback passed at construction.
 */
package ads.internal;

import adapters.AdapterCallback;

final class AdapterHolder implements AdapterCallback {

    final SignalsCallback value;

    AdapterHolder(AdHost owner, SignalsCallback value) {
        this.value = value;
    }
}
