// Stand-in for the Play Billing Library's Purchase: b() products, c() state, d() token, f() acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final List<String> products;
    private final int state;
    private final String token;
    /**
     * Set later by acknowledgePurchase; the library's Purchase objects never change.
     */
    boolean acknowledged;

    Purchase(String product, int state, String token) {
        this.products = Collections.singletonList(product);
        this.state = state;
        this.token = token;
    }

    public List<String> b() {
        return products;
    }

    public int c() {
        return state;
    }

    public String d() {
        return token;
    }

    public boolean f() {
        return acknowledged;
    }
}
