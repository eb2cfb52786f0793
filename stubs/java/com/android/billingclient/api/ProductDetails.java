// Stand-in for the Play Billing Library's ProductDetails: b() the product id, d() its offers, each with a() its offer token.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {

    public static final class Offer {

        private final String offerToken;

        Offer(String offerToken) {
            this.offerToken = offerToken;
        }

        public String a() {
            return offerToken;
        }
    }

    private final String productId;
    private final List<Offer> offers;

    ProductDetails(String productId, List<Offer> offers) {
        this.productId = productId;
        this.offers = offers;
    }

    public String b() {
        return productId;
    }

    public List<Offer> d() {
        return offers;
    }
}
