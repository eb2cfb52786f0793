// Stand-in for the Play Billing Library's BillingFlowParams: made by its builders; the stand-in's billing flow needs nothing of them.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    public static final class ProductDetailsParams {

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private final ProductDetailsParams params = new ProductDetailsParams();

            /**
             * Ignores its argument, as setOfferToken below does; the real builder keeps both for
             * the billing flow.
             */
            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams a() {
                return params;
            }
        }
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams a() {
            return params;
        }
    }
}
