// Stand-in for Google Play Billing's ProductDetails: the asked product with one offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // One fixed offer; the library gives one-time products null.
        return Collections.singletonList(new SubscriptionOfferDetails());
    }

    public static final class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer";
        }
    }
}
